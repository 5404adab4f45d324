// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
	int[] indices = new int[0];
}
