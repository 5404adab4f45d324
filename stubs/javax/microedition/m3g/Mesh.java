// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

import java.util.Vector;

public class Mesh extends Node {
	VertexBuffer vertices;
	IndexBuffer[] submeshes;
	Appearance[] appearances;

	Mesh() {}

	/**
	 * Null vertices and a null submesh are both accepted here, while JSR-184 throws
	 * NullPointerException for either.
	 */
	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		this(vertices, new IndexBuffer[] { submesh }, new Appearance[] { appearance });
	}

	public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
		this.vertices = vertices;
		this.submeshes = submeshes;
		this.appearances = appearances != null ? appearances : new Appearance[submeshes.length];
	}

	public int getSubmeshCount() { return submeshes.length; }

	public Appearance getAppearance(int index) { return appearances[index]; }

	public void setAppearance(int index, Appearance appearance) { appearances[index] = appearance; }

	void refs(Vector v) {
		v.addElement(vertices);
		for (int i = 0; i < submeshes.length; i++) {
			v.addElement(submeshes[i]);
			v.addElement(appearances[i]);
		}
	}

	void copied() {
		super.copied();
		appearances = (Appearance[]) appearances.clone();
	}
}
