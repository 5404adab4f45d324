// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

public class Camera extends Node {
	public static final int GENERIC = 48;
	public static final int PARALLEL = 49;
	public static final int PERSPECTIVE = 50;

	int type = PARALLEL;
	float[] params = { 2, 1, -1, 1 };
	Transform projection;

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		set(PERSPECTIVE, fovy, aspectRatio, near, far);
	}

	public void setParallel(float fovy, float aspectRatio, float near, float far) {
		set(PARALLEL, fovy, aspectRatio, near, far);
	}

	/**
	 * Values are stored unchecked, unlike JSR-184, which rejects an invalid field of view, aspect
	 * ratio or near and far planes.
	 */
	private void set(int type, float fovy, float aspect, float near, float far) {
		this.type = type;
		params = new float[] { fovy, aspect, near, far };
	}

	/** Sets the projection matrix as JSR-184 defines it and returns the type. */
	public int getProjection(Transform transform) {
		if (transform != null) {
			float a = params[1], n = params[2], f = params[3], d = f - n;
			float[] m = new float[16];
			if (type == PERSPECTIVE) {
				float h = (float) Math.tan(Math.toRadians(params[0]) / 2);
				m[0] = 1 / (a * h); m[5] = 1 / h; m[10] = -(n + f) / d; m[11] = -2 * n * f / d; m[14] = -1;
			} else {
				float h = params[0];
				m[0] = 2 / (a * h); m[5] = 2 / h; m[10] = -2 / d; m[11] = -(n + f) / d; m[15] = 1;
			}
			transform.set(m);
		}
		return type;
	}
}
