// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {
	int userID;

	public int getUserID() { return userID; }

	public void setUserID(int userID) { this.userID = userID; }

	/** Accepted; the stand-in plays no animation tracks. */
	public int animate(int time) { return 0; }

	/** This object or the first one with the ID among the objects it references. */
	public Object3D find(int userID) {
		if (this.userID == userID) return this;
		Vector v = new Vector();
		refs(v);
		for (int i = 0; i < v.size(); i++) {
			Object3D o = (Object3D) v.elementAt(i);
			if (o != null && (o = o.find(userID)) != null) return o;
		}
		return null;
	}

	/** Adds the objects this one references. */
	void refs(Vector v) {}

	/** A copy keeping the user ID: child nodes are copied, other references shared (as JSR-184 does). */
	public Object3D duplicate() {
		try {
			Object3D o = (Object3D) clone();
			o.copied();
			return o;
		} catch (CloneNotSupportedException e) {
			throw new Error();
		}
	}

	/** Unshares what a copy must not share with its original. */
	void copied() {}
}
