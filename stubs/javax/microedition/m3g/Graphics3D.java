// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** Keeps its target, viewport and camera; renders nothing. */
public class Graphics3D {
	public static final int ANTIALIAS = 2;
	public static final int DITHER = 4;
	public static final int TRUE_COLOR = 8;
	public static final int OVERWRITE = 16;

	private static Graphics3D instance;

	Object target;
	boolean depthBuffer;
	int hints, vx, vy, vw, vh;
	Camera camera;
	Transform cameraTransform = new Transform();

	public static synchronized Graphics3D getInstance() {
		if (instance == null) instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target) { bindTarget(target, true, 0); }

	public synchronized void bindTarget(Object target, boolean depthBuffer, int hints) {
		if (target == null) throw new NullPointerException();
		if (this.target != null) throw new IllegalStateException();
		int w, h;
		if (target instanceof Graphics) {
			Graphics g = (Graphics) target;
			w = g.getClipWidth(); h = g.getClipHeight();
			vx = g.getClipX(); vy = g.getClipY();
		} else if (target instanceof Image2D && ((Image2D) target).mutable) {
			w = ((Image2D) target).width; h = ((Image2D) target).height;
			vx = vy = 0;
		} else throw new IllegalArgumentException();
		if ((hints & ~(ANTIALIAS | DITHER | TRUE_COLOR | OVERWRITE)) != 0) throw new IllegalArgumentException();
		this.target = target;
		this.depthBuffer = depthBuffer;
		this.hints = hints;
		vw = w; vh = h;
	}

	public synchronized void releaseTarget() { target = null; }

	public void setViewport(int x, int y, int width, int height) {
		if (width <= 0 || height <= 0) throw new IllegalArgumentException();
		vx = x; vy = y; vw = width; vh = height;
	}

	public void setCamera(Camera camera, Transform transform) {
		this.camera = camera;
		if (transform == null) cameraTransform.setIdentity(); else cameraTransform.set(transform);
	}

	/** Fills the viewport of a bound Graphics with the background colour (black without one). */
	public void clear(Background background) {
		if (target == null) throw new IllegalStateException();
		// A background image is ignored and no depth buffer is cleared, unlike JSR-184, which
		// draws the image into the viewport.
		if (target instanceof Graphics && (background == null || background.colorClear)) {
			Graphics g = (Graphics) target;
			g.setColor(background == null ? 0 : background.color & 0xFFFFFF);
			g.fillRect(vx, vy, vw, vh);
		}
	}

	/**
	 * Draws nothing and checks only for null and a bound target; JSR-184 also throws
	 * IllegalStateException when the world has no active camera.
	 */
	public void render(World world) { check(world); }

	public void render(Node node, Transform transform) { check(node); }

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
		check(vertices);
		check(triangles);
		check(appearance);
	}

	private void check(Object o) {
		if (o == null) throw new NullPointerException();
		if (target == null) throw new IllegalStateException();
	}
}
