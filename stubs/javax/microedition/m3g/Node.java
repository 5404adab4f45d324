// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
	Node parent;
	boolean rendering = true;

	public Node getParent() { return parent; }

	public void setRenderingEnable(boolean enable) { rendering = enable; }

	public boolean isRenderingEnabled() { return rendering; }

	/** Sets transform to map this node's coordinates into target's; false without a common root. */
	public boolean getTransformTo(Node target, Transform transform) {
		Transform a = toRoot(this), b = toRoot(target);
		if (root(this) != root(target)) return false;
		b.invert();
		b.postMultiply(a);
		transform.set(b);
		return true;
	}

	private static Node root(Node n) {
		while (n.parent != null) n = n.parent;
		return n;
	}

	private static Transform toRoot(Node n) {
		Transform t = new Transform(), c = new Transform();
		for (; n != null; n = n.parent) {
			n.composite(c);
			c.postMultiply(t);
			t.set(c);
		}
		return t;
	}

	void copied() {
		super.copied();
		parent = null;
	}
}
