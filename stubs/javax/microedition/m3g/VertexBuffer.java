// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

import java.util.Vector;

public class VertexBuffer extends Object3D {
	VertexArray positions;
	float scale = 1;
	float[] bias = new float[3];
	int defaultColor = 0xFFFFFFFF;

	/**
	 * Any component count passes here, while JSR-184 requires positions with exactly 3 components.
	 */
	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
		this.scale = scale;
		this.bias = new float[3];
		if (bias != null) System.arraycopy(bias, 0, this.bias, 0, 3);
	}

	public void setDefaultColor(int argb) { defaultColor = argb; }

	void refs(Vector v) { v.addElement(positions); }
}
