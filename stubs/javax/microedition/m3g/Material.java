// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

/**
 * Holds no colours, unlike JSR-184.
 */
public class Material extends Object3D {
}
