// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

import java.util.Vector;

public class Background extends Object3D {
	int color;
	boolean colorClear = true, depthClear = true;
	Image2D image;

	public void setColor(int argb) { color = argb; }

	public void setColorClearEnable(boolean enable) { colorClear = enable; }

	public void setDepthClearEnable(boolean enable) { depthClear = enable; }

	/**
	 * Any format passes, unlike JSR-184, which rejects images that are not RGB or RGBA.
	 */
	public void setImage(Image2D image) { this.image = image; }

	void refs(Vector v) { v.addElement(image); }
}
