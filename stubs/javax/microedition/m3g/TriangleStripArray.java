// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
	int[] stripLengths;

	/** Strips of consecutive indices from firstIndex. */
	public TriangleStripArray(int firstIndex, int[] stripLengths) {
		this(null, firstIndex, stripLengths);
	}

	public TriangleStripArray(int[] indices, int[] stripLengths) {
		this(indices, 0, stripLengths);
	}

	/**
	 * Empty strip lengths and negative first indices pass here, while JSR-184 throws
	 * IllegalArgumentException for them.
	 */
	private TriangleStripArray(int[] indices, int first, int[] stripLengths) {
		int n = 0;
		for (int i = 0; i < stripLengths.length; i++) {
			if (stripLengths[i] < 3) throw new IllegalArgumentException();
			n += stripLengths[i];
		}
		this.stripLengths = (int[]) stripLengths.clone();
		this.indices = new int[n];
		for (int i = 0; i < n; i++) this.indices[i] = indices != null ? indices[i] : first + i;
	}
}
