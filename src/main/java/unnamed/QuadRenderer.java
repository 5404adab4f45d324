/*
 * Draws one flat, single-colored rectangle over the whole 3D view with M3G, blended with what is
 * already drawn. The constructor builds the geometry, camera and appearance once,
 * setBackgroundColor and setBlendMode change them, and render draws them.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class QuadRenderer {
    private VertexBuffer vertices;
    private IndexBuffer indices;
    private Appearance appearance;
    private Camera camera;

    public QuadRenderer() {
        // These are four corners at x and y of ±1 and z 0, in the order a triangle strip needs to
        // form two triangles. VertexArray(4, 3, 2) holds 4 vertices of 3 two-byte components.
        short[] positions = {-1, 1, 0, -1, -1, 0, 1, 1, 0, 1, -1, 0};
        VertexArray posArray = new VertexArray(4, 3, 2);
        posArray.set(0, 4, positions);
        this.vertices = new VertexBuffer();
        this.vertices.setPositions(posArray, 1, null);
        int[] stripLengths = {4};
        this.indices = new TriangleStripArray(0, stripLengths);
        this.appearance = new Appearance();
        this.appearance.setCompositingMode(new CompositingMode());
        this.camera = new Camera();
        // This parallel view is 1 unit high. The quad spans 2 units at z 0, between near and far,
        // so it covers the whole view.
        this.camera.setParallel(1, 1, -1, 1);
    }

    public final void setBackgroundColor(int color) {
        // The buffer has no per-vertex colors, so this default color fills the whole quad.
        this.vertices.setDefaultColor(color);
    }

    /**
     * The mode argument is ignored. Blending is always MODULATE.
     */
    public final void setBlendMode(int mode) {
        this.appearance.getCompositingMode().setBlending(CompositingMode.MODULATE);
    }

    public final void render(Graphics3D g3d) {
        g3d.setCamera(this.camera, null);
        g3d.render(this.vertices, this.indices, this.appearance, null);
    }
}
