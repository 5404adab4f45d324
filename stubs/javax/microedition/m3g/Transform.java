// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

/** A 4x4 matrix, row-major as JSR-184 gives it. */
public class Transform {
	float[] m = new float[16];

	public Transform() { setIdentity(); }

	public Transform(Transform t) { set(t); }

	public void setIdentity() {
		for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1 : 0;
	}

	public void set(Transform t) { System.arraycopy(t.m, 0, m, 0, 16); }

	public void set(float[] matrix) { System.arraycopy(matrix, 0, m, 0, 16); }

	public void postMultiply(Transform t) {
		float[] r = new float[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				for (int k = 0; k < 4; k++) r[i * 4 + j] += m[i * 4 + k] * t.m[k * 4 + j];
		m = r;
	}

	/**
	 * This method, postScale and invert are package-private here, though JSR-184 makes all three
	 * public.
	 */
	void postTranslate(float tx, float ty, float tz) {
		Transform t = new Transform();
		t.m[3] = tx; t.m[7] = ty; t.m[11] = tz;
		postMultiply(t);
	}

	void postScale(float sx, float sy, float sz) {
		Transform t = new Transform();
		t.m[0] = sx; t.m[5] = sy; t.m[10] = sz;
		postMultiply(t);
	}

	public void postRotate(float angle, float ax, float ay, float az) {
		if (angle == 0) return;
		float l = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (l == 0) throw new IllegalArgumentException();
		double h = Math.toRadians(angle) / 2;
		float s = (float) Math.sin(h) / l;
		postRotateQuat(ax * s, ay * s, az * s, (float) Math.cos(h));
	}

	public void postRotateQuat(float qx, float qy, float qz, float qw) {
		float l = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
		if (l == 0) throw new IllegalArgumentException();
		float x = qx / l, y = qy / l, z = qz / l, w = qw / l;
		Transform t = new Transform();
		t.set(new float[] {
			1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), 0,
			2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), 0,
			2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), 0,
			0, 0, 0, 1 });
		postMultiply(t);
	}

	/** Gauss-Jordan inverse; ArithmeticException if it has none. */
	void invert() {
		float[] a = new float[16], r = new Transform().m;
		System.arraycopy(m, 0, a, 0, 16);
		for (int c = 0; c < 4; c++) {
			int p = c;
			for (int i = c + 1; i < 4; i++) if (Math.abs(a[i * 4 + c]) > Math.abs(a[p * 4 + c])) p = i;
			if (a[p * 4 + c] == 0) throw new ArithmeticException();
			for (int j = 0; j < 4; j++) {
				float t = a[c * 4 + j]; a[c * 4 + j] = a[p * 4 + j]; a[p * 4 + j] = t;
				t = r[c * 4 + j]; r[c * 4 + j] = r[p * 4 + j]; r[p * 4 + j] = t;
			}
			float d = a[c * 4 + c];
			for (int j = 0; j < 4; j++) { a[c * 4 + j] /= d; r[c * 4 + j] /= d; }
			for (int i = 0; i < 4; i++) {
				float f = a[i * 4 + c];
				if (i == c || f == 0) continue;
				for (int j = 0; j < 4; j++) { a[i * 4 + j] -= f * a[c * 4 + j]; r[i * 4 + j] -= f * r[c * 4 + j]; }
			}
		}
		m = r;
	}

	/** Multiplies each 4-element vector in the array by this matrix, in place. */
	public void transform(float[] v) {
		// A trailing partial vector is left unchanged here, while JSR-184 throws
		// IllegalArgumentException when the array length is not a multiple of 4.
		for (int o = 0; o + 3 < v.length; o += 4) {
			float[] r = new float[4];
			for (int i = 0; i < 4; i++)
				for (int k = 0; k < 4; k++) r[i] += m[i * 4 + k] * v[o + k];
			System.arraycopy(r, 0, v, o, 4);
		}
	}
}
