// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

import java.util.Vector;

public class Sprite3D extends Node {
	boolean scaled;
	Image2D image;
	Appearance appearance;

	public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
		this.scaled = scaled;
		setImage(image);
		this.appearance = appearance;
	}

	/**
	 * Only the image is stored here, while JSR-184 also resets the crop rectangle to the whole new
	 * image.
	 */
	public void setImage(Image2D image) {
		if (image == null) throw new NullPointerException();
		this.image = image;
	}

	void refs(Vector v) {
		v.addElement(image);
		v.addElement(appearance);
	}
}
