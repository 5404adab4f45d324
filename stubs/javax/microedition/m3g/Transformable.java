// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

/** Keeps translation T, orientation R, scale S and matrix M; the composite is T R S M. */
public abstract class Transformable extends Object3D {
	float tx, ty, tz, sx = 1, sy = 1, sz = 1, angle, ax, ay, az;
	Transform matrix = new Transform();

	public void setTranslation(float tx, float ty, float tz) { this.tx = tx; this.ty = ty; this.tz = tz; }

	public void setScale(float sx, float sy, float sz) { this.sx = sx; this.sy = sy; this.sz = sz; }

	public void setOrientation(float angle, float ax, float ay, float az) {
		if (angle != 0 && ax == 0 && ay == 0 && az == 0) throw new IllegalArgumentException();
		this.angle = angle; this.ax = ax; this.ay = ay; this.az = az;
	}

	public void setTransform(Transform transform) {
		if (transform == null) matrix.setIdentity(); else matrix.set(transform);
	}

	void composite(Transform t) {
		t.setIdentity();
		t.postTranslate(tx, ty, tz);
		t.postRotate(angle, ax, ay, az);
		t.postScale(sx, sy, sz);
		t.postMultiply(matrix);
	}

	void copied() { matrix = new Transform(matrix); }
}
