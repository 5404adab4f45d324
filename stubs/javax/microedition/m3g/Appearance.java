// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

import java.util.Vector;

public class Appearance extends Object3D {
	CompositingMode compositing;
	PolygonMode polygon;
	Material material;
	/**
	 * Exactly two texture units here, whereas JSR-184 sizes them by the implementation's
	 * numTextureUnits property.
	 */
	Texture2D[] textures = new Texture2D[2];

	public void setCompositingMode(CompositingMode mode) { compositing = mode; }

	public CompositingMode getCompositingMode() { return compositing; }

	public void setPolygonMode(PolygonMode mode) { polygon = mode; }

	public PolygonMode getPolygonMode() { return polygon; }

	public void setMaterial(Material material) { this.material = material; }

	public Material getMaterial() { return material; }

	public void setTexture(int index, Texture2D texture) { textures[index] = texture; }

	public Texture2D getTexture(int index) { return textures[index]; }

	void refs(Vector v) {
		v.addElement(compositing);
		v.addElement(polygon);
		v.addElement(material);
		for (int i = 0; i < textures.length; i++) v.addElement(textures[i]);
	}

	void copied() { textures = (Texture2D[]) textures.clone(); }
}
