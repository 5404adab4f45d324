package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Static helpers for M3G scenes. They share static scratch transforms, so calls must not overlap,
 * for example from two threads.
 */
public final class SceneHelper
{
  /**
   * Scratch objects are reused on every call so projection allocates nothing per frame. Their
   * contents are valid only within a single call.
   */
  private static Transform viewTransform       = new Transform();
  private static Transform projectionTransform = new Transform();
  private static Transform worldTransform      = new Transform();
  private static Transform nodeTransform       = new Transform();
  private static float[]   tmpVertex           = new float[4];

  /**
   * Projects a 3D coordinate through the camera projection
   * and returns the result in fixed-point normalised screen space.
   *
   * @param  worldCoord  [x,y,z] in fixed-point units, local to modelNode when it is given
   * @param  modelNode   optional node whose transform is applied before the camera (may be null)
   * @param  world       scene root
   * @param  camera      active camera
   * @param  outCoord    [x,y] output in fixed-point NDC, or 268435455 if behind camera
   */
  public static void projectToScreen(int[] worldCoord,
                                      Node modelNode,
                                      World world,
                                      Camera camera,
                                      int[] outCoord)
  {
    Transform vt = viewTransform;
    Transform pt = projectionTransform;
    Transform wt = worldTransform;

    // The composed matrix is projection * worldToCamera * nodeToWorld. A vertex therefore goes
    // node -> world -> camera -> clip space, and this post-multiply order must be kept.
    wt.setIdentity();
    // world.getTransformTo(camera) yields the world-to-camera (view) transform.
    world.getTransformTo(camera, vt);
    camera.getProjection(pt);
    wt.postMultiply(pt);
    wt.postMultiply(vt);

    // Without a node the input is taken to be already in world coordinates.
    if (modelNode != null) {
      Transform nt = nodeTransform;
      modelNode.getTransformTo(world, nt);
      wt.postMultiply(nt);
    }

    float[] v = tmpVertex;
    // Fixed-point input is converted to float because M3G Transform works in floats. w = 1 marks
    // the input as a point.
    v[0] = FixedMath2.fixedToFloat(worldCoord[0]);
    v[1] = FixedMath2.fixedToFloat(worldCoord[1]);
    v[2] = FixedMath2.fixedToFloat(worldCoord[2]);
    v[3] = 1.0F;

    wt.transform(v);

    // A negative w means the point is behind the camera. w == 0 skips the perspective divide to
    // avoid dividing by zero, and x and y are returned unscaled.
    if (v[3] >= 0.0F)
    {
      if (v[3] == 0.0F) {
        outCoord[0] = FixedMath2.floatToFixed(v[0]);
        outCoord[1] = FixedMath2.floatToFixed(v[1]);
      } else {
        // 65536 is fixed-point one, so rw = 1/w. Example: w = 2.0 gives rw = 0.5, and x = 1.0
        // becomes 0.5.
        int rw = FixedMath2.div(65536, FixedMath2.floatToFixed(v[3]));
        outCoord[0] = FixedMath2.mulFixed(FixedMath2.floatToFixed(v[0]), rw);
        outCoord[1] = FixedMath2.mulFixed(FixedMath2.floatToFixed(v[1]), rw);
      }
      return;
    }

    // The 268435455 sentinel flags "not visible". centerOnScreen recognises it and passes it on.
    outCoord[0] = 268435455;
    outCoord[1] = 268435455;
  }

  /**
   * Converts a normalised screen coordinate (-1..1 range) to screen pixels.
   *
   * @param  normCoord  [x,y] in fixed-point normalised device coordinates
   * @param  outPixel   [x,y] output in screen pixels, or 268435455 if the input was marked so
   * @param  screenX    left edge of viewport
   * @param  screenY    top edge of viewport
   * @param  screenW    viewport width
   * @param  screenH    viewport height
   */
  public static void centerOnScreen(int[] normCoord,
                                     int[] outPixel,
                                     int screenX,
                                     int screenY,
                                     int screenW,
                                     int screenH)
  {
    // The sentinel passes through unchanged, so callers test only the final pixel result.
    if ((normCoord[0] == 268435455) || (normCoord[1] == 268435455)) {
      outPixel[0] = 268435455;
      outPixel[1] = 268435455;
    } else {
      // NDC -1..1 spans the viewport around its centre. Example: screenX = 0 and screenW = 240
      // give rw = 120, so x = 0 maps to 120 and x = 1.0 maps to 240. Y is subtracted because NDC y
      // points up while screen y points down.
      int rw = screenW >> 1;
      int rh = screenH >> 1;
      outPixel[0] = screenX + rw + FixedMath2.mulFixed(normCoord[0], rw);
      outPixel[1] = screenY + rh - FixedMath2.mulFixed(normCoord[1], rh);
    }
  }

  /**
   * Sets compositing state on every mesh in a group subtree.
   */
  public static void setCompositing(Node group,
                                     int blending,
                                     boolean depthTest,
                                     boolean depthWrite,
                                     float depthFactor,
                                     float depthUnits)
  {
    // Nodes that are not a Group are ignored. One CompositingMode instance is shared by every mesh
    // reached, so any later change to it affects all of them.
    if (group instanceof Group) {
      CompositingMode cm = new CompositingMode();
      cm.setBlending(blending);
      cm.setDepthTestEnable(depthTest);
      cm.setDepthWriteEnable(depthWrite);
      cm.setDepthOffset(depthFactor, depthUnits);
      applyCompositing((Group)group, cm);
    }
  }

  /**
   * Depth-first walk over the whole subtree. Nested groups are handled by recursion.
   */
  private static void applyCompositing(Group group, CompositingMode cm)
  {
    for (int i = 0; i < group.getChildCount(); i++) {
      Node child = group.getChild(i);
      if ((child instanceof Group)) {
        applyCompositing((Group)child, cm);
      } else if ((child instanceof Mesh)) {
        Mesh mesh = (Mesh)child;
        for (int s = 0; s < mesh.getSubmeshCount(); s++)
          mesh.getAppearance(s).setCompositingMode(cm);
      }
    }
  }

  /**
   * Replaces the image on texture unit 0 of appearance 0 for every mesh in the subtree.
   * SkinnedMesh is a subclass of Mesh, so the first instanceof test already covers it.
   */
  private static void applyTexture(Group group, Image2D tex)
  {
    for (int i = 0; i < group.getChildCount(); i++) {
      Node child = group.getChild(i);
      Mesh mesh = null;
      if ((child instanceof Group)) {
        applyTexture((Group)child, tex);
      } else {
        if ((child instanceof Mesh))
          mesh = (Mesh)child;
        else if ((child instanceof SkinnedMesh)) {
          mesh = (Mesh)child;
        }
        if (mesh != null) {
          Appearance app = mesh.getAppearance(0);
          Texture2D t = app.getTexture(0);
          t.setImage(tex);
        }
      }
    }
  }

  /**
   * Top-level groups only get the new image. Meshes listed directly in the array also have their
   * compositing blending set to 64, which is CompositingMode.ALPHA, unless preserveBlend is set.
   * Entries of any other type are skipped.
   */
  public static void applyTextureToAll(Object[] tree, Image2D tex, boolean preserveBlend)
  {
    for (int i = 0; i < tree.length; i++) {
      Object obj = tree[i];
      Mesh mesh = null;
      if ((obj instanceof Group)) {
        applyTexture((Group)obj, tex);
      } else { if ((obj instanceof Mesh)) {
          mesh = (Mesh)obj;
        }
        else if ((obj instanceof SkinnedMesh)) {
          mesh = (Mesh)obj;
        }
        if (mesh != null) {
          Appearance app = mesh.getAppearance(0);
          Texture2D t = app.getTexture(0);
          t.setImage(tex);
          if (!preserveBlend) {
            CompositingMode cm = app.getCompositingMode();
            cm.setBlending(CompositingMode.ALPHA);
          }
        }
      }
    }
  }

  /**
   * Flips polygon winding between 168 (WINDING_CCW) and 169 (WINDING_CW) across the subtree.
   * Calling it twice restores the original.
   */
  public static void toggleWinding(Node node)
  {
    if ((node instanceof Group)) {
      Group g = (Group)node;
      for (int i = 0; i < g.getChildCount(); i++)
        toggleWinding(g.getChild(i));
    }
    else if ((node instanceof Mesh))
    {
      Mesh mesh = (Mesh)node;
      // Appearance and PolygonMode are duplicated first, so objects shared with other meshes keep
      // their winding.
      Appearance app = (Appearance)mesh.getAppearance(0).duplicate();
      PolygonMode pm = (PolygonMode)app.getPolygonMode().duplicate();
      pm.setWinding(pm.getWinding() == 169 ? 168 : 169);
      app.setPolygonMode(pm);
      mesh.setAppearance(0, app);
    }
  }
}
