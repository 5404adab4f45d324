// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

import java.util.Vector;

public class World extends Group {
	Camera camera;
	Background background;

	public void setActiveCamera(Camera camera) {
		if (camera == null) throw new NullPointerException();
		this.camera = camera;
	}

	public void setBackground(Background background) { this.background = background; }

	void refs(Vector v) {
		super.refs(v);
		v.addElement(background);
	}
}
