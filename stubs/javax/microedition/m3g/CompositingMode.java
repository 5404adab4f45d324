// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int MODULATE = 66;
	public static final int MODULATE_X2 = 67;
	public static final int REPLACE = 68;

	int blending = REPLACE;
	boolean depthTest = true, depthWrite = true;
	float offsetFactor, offsetUnits;

	public void setBlending(int mode) {
		if (mode < ALPHA || mode > REPLACE) throw new IllegalArgumentException();
		blending = mode;
	}

	public int getBlending() { return blending; }

	public void setDepthTestEnable(boolean enable) { depthTest = enable; }

	public void setDepthWriteEnable(boolean enable) { depthWrite = enable; }

	/**
	 * No getters for the offsets exist here, unlike JSR-184's getDepthOffsetFactor and
	 * getDepthOffsetUnits.
	 */
	public void setDepthOffset(float factor, float units) { offsetFactor = factor; offsetUnits = units; }
}
