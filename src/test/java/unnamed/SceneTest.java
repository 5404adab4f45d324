/*
 * Checks three scene helpers by their visible results: the camera transform CameraFollower writes
 * as it poses and rolls, the 16.16 fixed-point position and rotation CameraController reports
 * while its timed blends run, and the CompositingMode and texture images SceneHelper leaves on a
 * mesh's appearances. Fields without accessors are read through Boxing.field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

import org.junit.Test;

/**
 * The boxing camera's pose and roll (CameraFollower), the racing camera's timed blends
 * (CameraController), and the compositing and textures SceneHelper gives a model's meshes.
 */
public class SceneTest {

	/**
	 * Reads the camera's transform array through its matrix field; the tests check only element 0,
	 * which shows how far the side axis has turned.
	 */
	private static float[] matrix(Camera camera) {
		return (float[]) Boxing.field(Boxing.field(camera, "matrix"), "m");
	}

	@Test
	public void theFollowerRollsAtItsPoseAndLooksStraightDown() throws Exception {
		CameraFollower follower = new CameraFollower();
		Camera camera = new Camera();
		follower.setCamera(camera);
		follower.setTargetPosition(0, 0, 10 << 16, 0, 0, 0); // from z 10 to the origin
		assertEquals(1, matrix(camera)[0], 0.001);
		// the pose stays; half of a 90 degree roll turns the side axis by 45 degrees
		follower.startTransition(90 << 16, 100);
		// Half of the 100 ms transition gives half the roll, 45 degrees, so element 0 becomes cos
		// 45°, about 0.707.
		follower.update(50);
		assertEquals(Math.cos(Math.PI / 4), matrix(camera)[0], 0.01);
		// from above: the side axis is x
		follower.setTargetPosition(0, 10 << 16, 0, 0, 0, 0);
		assertEquals(1, matrix(camera)[0], 0.001);
	}

	@Test
	public void timedBlendsEndOnTheirTargets() {
		CameraController controller = new CameraController();
		controller.setTargetStateTimed(100 << 16, 0, 0, 0, 50 << 16, 0, 500, 300);
		int[] at = new int[3];
		// After 250 of the 500 ms, the position is halfway through its blend: 100 << 16 gives 50
		// << 16.
		controller.update(250);
		controller.getPosition(at);
		assertEquals(50 << 16, at[0]);
		// By 500 ms both blends have ended, so position and rotation sit exactly on their targets.
		controller.update(250);
		controller.getPosition(at);
		assertEquals(100 << 16, at[0]);
		controller.getRotation(at);
		assertEquals(50 << 16, at[1]);
	}

	@Test
	public void compositingReachesEverySubmeshAndAListedMeshCanKeepItsBlending() throws Exception {
		Appearance[] looks = { new Appearance(), new Appearance() };
		Mesh mesh = new Mesh(null, new IndexBuffer[2], looks);
		Group model = new Group();
		model.addChild(mesh);
		SceneHelper.setCompositing(model, CompositingMode.ALPHA_ADD, true, false, 1.5F, 2.0F);
		CompositingMode mode = looks[1].getCompositingMode();
		// Both submesh appearances hold the same CompositingMode object, so the blending checks
		// below on mode cover both.
		assertSame(looks[0].getCompositingMode(), mode);
		assertEquals(1.5F, ((Float) Boxing.field(mode, "offsetFactor")).floatValue(), 0);
		assertEquals(2.0F, ((Float) Boxing.field(mode, "offsetUnits")).floatValue(), 0);

		looks[0].setTexture(0, new Texture2D(new Image2D(Image2D.RGB, 1, 1)));
		Image2D skin = new Image2D(Image2D.RGB, 1, 1);
		// With true the ALPHA_ADD blending already on the shared mode stays; with false it is set
		// to ALPHA.
		SceneHelper.applyTextureToAll(new Object[] { mesh }, skin, true);
		assertSame(skin, looks[0].getTexture(0).getImage());
		assertEquals(CompositingMode.ALPHA_ADD, mode.getBlending());
		SceneHelper.applyTextureToAll(new Object[] { mesh }, skin, false);
		assertEquals(CompositingMode.ALPHA, mode.getBlending());
	}
}
