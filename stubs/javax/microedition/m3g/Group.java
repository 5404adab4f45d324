// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	Vector children = new Vector();

	public void addChild(Node child) {
		if (child == null) throw new NullPointerException();
		// Only the group itself and a node with another parent are refused; JSR-184 also refuses
		// an ancestor of this group.
		if (child == this || child instanceof World || child.parent != null && child.parent != this)
			throw new IllegalArgumentException();
		if (child.parent == this) return;
		child.parent = this;
		children.addElement(child);
	}

	public void removeChild(Node child) {
		if (child != null && children.removeElement(child)) child.parent = null;
	}

	public int getChildCount() { return children.size(); }

	public Node getChild(int index) { return (Node) children.elementAt(index); }

	void refs(Vector v) {
		for (int i = 0; i < children.size(); i++) v.addElement(children.elementAt(i));
	}

	void copied() {
		super.copied();
		Vector old = children;
		children = new Vector();
		for (int i = 0; i < old.size(); i++) addChild((Node) ((Node) old.elementAt(i)).duplicate());
	}
}
