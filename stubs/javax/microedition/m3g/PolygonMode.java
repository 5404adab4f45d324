// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
	public static final int WINDING_CCW = 168;
	public static final int WINDING_CW = 169;

	int winding = WINDING_CCW;

	public void setWinding(int mode) {
		if (mode != WINDING_CCW && mode != WINDING_CW) throw new IllegalArgumentException();
		winding = mode;
	}

	public int getWinding() { return winding; }
}
