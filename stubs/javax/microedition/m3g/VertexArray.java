// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
	int count, components, size;
	short[] values;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		if (numVertices < 1 || numComponents < 2 || numComponents > 4 || componentSize < 1 || componentSize > 2)
			throw new IllegalArgumentException();
		count = numVertices;
		components = numComponents;
		size = componentSize;
		values = new short[count * components];
	}

	/**
	 * Short data is taken here whatever the component size, while JSR-184 throws
	 * IllegalStateException when that size is 1.
	 */
	public void set(int firstVertex, int numVertices, short[] values) {
		System.arraycopy(values, 0, this.values, firstVertex * components, numVertices * components);
	}

	void copied() { values = (short[]) values.clone(); }
}
