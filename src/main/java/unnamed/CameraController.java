/*
 * Moves an M3G camera between poses by blending 16.16 fixed-point values and rebuilding a look-at
 * matrix from them. setTargetState snaps the pose and applies it at once. setTargetStateTimed
 * stores the current pose as prev and the new one as start, and each later update call advances
 * blendTime and moves cur from prev toward start until all six values match. The second triple is
 * passed to computeLookAt as the point looked at, not as angles, and it blends on its own duration
 * over the same clock. computeLookAt is static, so applyLookAt can also aim any Camera directly.
 */
package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

public final class CameraController {
    private Camera camera = null;
    private World world = null;
    private Transform cameraTransform = new Transform();
    private int startX = 0;
    private int startY = 0;
    private int startZ = 0;
    private int startRotX = 0;
    private int startRotY = 0;
    private int startRotZ = 0;
    private int curX = 0;
    private int curY = 0;
    private int curZ = 0;
    private int curRotX = 0;
    private int curRotY = 0;
    private int curRotZ = 0;
    private int prevX = 0;
    private int prevY = 0;
    private int prevZ = 0;
    private int prevRotX = 0;
    private int prevRotY = 0;
    private int prevRotZ = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private int offsetZ = 0;
    private int offsetRotX = 0;
    private int offsetRotY = 0;
    private int offsetRotZ = 0;
    private int prevRoll = 0;
    private int roll = 0;
    private int targetRoll = 0;
    private long elapsedTime = 0L;
    private long accumulatedTime = 0L;
    private boolean firstFrame = true;
    private long durationA = 0L;
    private long durationB = 0L;
    /**
     * Time since the last setTargetStateTimed, in the units of the deltas given to update; both
     * durationA and durationB are measured against it.
     */
    private long blendTime = 0L;
    private boolean finished = false;
    private Node nodeA = null;
    private Node nodeB = null;
    private int[] lastPosition = new int[2];
    private int[] lastOrientation = new int[3];
    private int[] currentOrientation = new int[3];
    private int auxValue = 0;
    private int halfScale = 32768;
    private byte mode = 1;
    private int[] lastRotation = new int[2];
    private int auxIndex = 0;
    private static final float[] tmpFloat3 = new float[3];
    private static final int[] tmpInt3 = new int[3];
    private static final float[] tmpFloat4 = new float[4];
    private static final int[] tmpInt4 = new int[4];
    private static final int[] tmpInt3b = new int[3];
    private static final Transform tmpTransform = new Transform();
    private static final int[] tmpInt3c = new int[3];
    private static final int[] tmpInt3d = new int[3];
    /**
     * One buffer reused by every computeLookAt call; it is filled and passed to Transform.set,
     * which copies it, within the same call.
     */
    private static float[] matrixBuffer = new float[16];

    public CameraController() {
        for (int i = 0; i < 2; ++i) {
            this.lastPosition[i] = 0;
            this.lastRotation[i] = 0;
        }
        for (int j = 0; j < 3; ++j) {
            this.currentOrientation[j] = 0;
            this.lastOrientation[j] = 0;
        }
    }

    public final void setCamera(Camera camera) {
        this.camera = camera;
    }

    public final void setWorld(World world) {
        this.world = world;
    }

    /**
     * Advances the blend by time and re-poses the camera only while cur still differs from start;
     * once all six values match, calls leave the camera alone.
     */
    public final void update(long time) {
        // This roll block runs only while firstFrame is false; when its fraction reaches 65536 it
        // zeroes roll and sets firstFrame back to true.
        if (!this.firstFrame) {
            this.accumulatedTime += time;
            int i;
            if ((i = FixedMath2.fractionOf(0, 0, (int) this.accumulatedTime)) == 65536) {
                this.roll = 0;
                this.firstFrame = true;
            } else {
                this.roll = FixedMath2.mul(0, 65536 - i) + FixedMath2.mul(0, i);
            }
        }
        // The test covers all six values, so blendTime keeps growing until both the position and
        // the look point have landed on start.
        if (this.curX != this.startX || this.curY != this.startY || this.curZ != this.startZ || this.curRotX != this.startRotX || this.curRotY != this.startRotY || this.curRotZ != this.startRotZ) {
            this.blendTime += time;
            int i2;
            // Rule: when the fraction reaches 1.0, start is copied into cur, which makes cur equal
            // start and stops the blend. For example, with durationA 500 and blendTime
            // 250, the fraction is 32768, so cur sits halfway between prev and start.
            if ((i2 = FixedMath2.fractionOf(0, (int)this.durationA, (int)this.blendTime)) == 65536) {
                this.curX = this.startX;
                this.curY = this.startY;
                this.curZ = this.startZ;
            } else {
                this.curX = FixedMath2.mul(this.prevX, 65536-i2) + FixedMath2.mul(this.startX, i2);
                this.curY = FixedMath2.mul(this.prevY, 65536-i2) + FixedMath2.mul(this.startY, i2);
                this.curZ = FixedMath2.mul(this.prevZ, 65536-i2) + FixedMath2.mul(this.startZ, i2);
            }
            // The look point uses durationB against the same blendTime, so it can land before or
            // after the position.
            int i3 = FixedMath2.fractionOf(0, (int)this.durationB, (int)this.blendTime);
            if (i3 == 65536) {
                this.curRotX = this.startRotX;
                this.curRotY = this.startRotY;
                this.curRotZ = this.startRotZ;
            } else {
                this.curRotX = FixedMath2.mul(this.prevRotX, 65536-i3) + FixedMath2.mul(this.startRotX, i3);
                this.curRotY = FixedMath2.mul(this.prevRotY, 65536-i3) + FixedMath2.mul(this.startRotY, i3);
                this.curRotZ = FixedMath2.mul(this.prevRotZ, 65536-i3) + FixedMath2.mul(this.startRotZ, i3);
            }
            if (this.camera != null) {
                applyLookAtTransform(this.camera, this.cameraTransform, this.curX, this.curY, this.curZ, this.curRotX, this.curRotY, this.curRotZ, this.roll);
            }
        }
    }

    /**
     * Sets start, cur and prev to one pose and zeroes the durations, so the next update sees cur
     * equal to start and does not blend; the camera is posed here with roll 0.
     */
    public final void setTargetState(int startX, int startY, int startZ, int startRotX, int startRotY, int startRotZ) {
        this.startX = startX;
        this.startY = startY;
        this.startZ = startZ;
        this.startRotX = startRotX;
        this.startRotY = startRotY;
        this.startRotZ = startRotZ;
        this.curX = startX;
        this.curY = startY;
        this.curZ = startZ;
        this.curRotX = startRotX;
        this.curRotY = startRotY;
        this.curRotZ = startRotZ;
        this.prevX = startX;
        this.prevY = startY;
        this.prevZ = startZ;
        this.prevRotX = startRotX;
        this.prevRotY = startRotY;
        this.prevRotZ = startRotZ;
        this.blendTime = 0L;
        this.durationA = 0L;
        this.durationB = 0L;
        if (this.camera != null) {
            applyLookAtTransform(this.camera, this.cameraTransform, this.curX, this.curY, this.curZ, this.curRotX, this.curRotY, this.curRotZ, 0);
        }
    }

    /**
     * result must hold at least three ints; these are the blended values, in the same 16.16 units
     * as passed in.
     */
    public final void getPosition(int[] result) {
        result[0] = this.curX;
        result[1] = this.curY;
        result[2] = this.curZ;
    }
    
    public final void getRotation(int[] result) {
        result[0] = this.curRotX;
        result[1] = this.curRotY;
        result[2] = this.curRotZ;
    }

    /**
     * Copying cur rather than start into prev lets a new blend begin from wherever an unfinished
     * one had reached. Nothing is applied here; the first update call moves the camera.
     * time1Attributes times the position, time2Angle the look point.
     */
    public final void setTargetStateTimed(int endX, int endY, int endZ, int endRotX, int endRotY, int endRotZ, long time1Attributes, long time2Angle) {
        this.prevX = this.curX;
        this.prevY = this.curY;
        this.prevZ = this.curZ;
        this.prevRotX = this.curRotX;
        this.prevRotY = this.curRotY;
        this.prevRotZ = this.curRotZ;
        this.startX = endX;
        this.startY = endY;
        this.startZ = endZ;
        this.startRotX = endRotX;
        this.startRotY = endRotY;
        this.startRotZ = endRotZ;
        this.blendTime = 0;
        this.durationA = time1Attributes;
        this.durationB = time2Angle;
    }

    /**
     * Allocates a new Transform on each call, while update reuses cameraTransform.
     */
    public static void applyLookAt(Camera target, int eyeX, int eyeY, int eyeZ, int centerX, int centerY, int centerZ, int roll) {
        Transform transform;
        computeLookAt(transform = new Transform(), eyeX, eyeY, eyeZ, centerX, centerY, centerZ, roll);
        target.setTransform(transform);
    }

    private static void applyLookAtTransform(Camera camera, Transform transform, int eyeX, int eyeY, int eyeZ, int centerX, int centerY, int centerZ, int roll) {
        CameraController.computeLookAt(transform, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, roll);
        ((Transformable)camera).setTransform(transform);
    }

    /** Builds a look-at matrix from 16.16 fixed-point coordinates, then rolls it around the view axis. */
    public static void computeLookAt(Transform out, int eyeX, int eyeY, int eyeZ, int centerX, int centerY, int centerZ, int roll) {
        // A null out returns before any math, leaving matrixBuffer unchanged.
        if (out == null) {
            return;
        }
        // Forward vector from eye to center, then scaled to unit length: 4294967296 / len is 1/len
        // in 16.16, so a length of 2.0 (131072) gives 32768, which is 0.5.
        int a1 = centerX - eyeX;
        int b1 = centerY - eyeY;
        int c1 = centerZ - eyeZ;
        long len1 = FixedMath2.sqrt(FixedMath2.mul(a1, a1) + FixedMath2.mul(b1, b1) + FixedMath2.mul(c1, c1));
        int a2 = (int)(4294967296L / len1);
        int a3 = FixedMath2.mul(a1, a2);
        int b3 = FixedMath2.mul(b1, a2);
        int c3 = FixedMath2.mul(c1, a2);
        // Right axis is forward crossed with world up (0,1,0), which is (-c3, 0, a3), normalized
        // the same way; e1 is therefore 0.
        int d1 = (int)(4294967296L / FixedMath2.sqrt(FixedMath2.mul((int)(-c3), (int)(-c3)) + FixedMath2.mul(0, 0) + FixedMath2.mul(a3, a3)));
        int d3 = FixedMath2.mul(-c3, d1);
        int e1 = FixedMath2.mul(0, d1);
        int e2 = FixedMath2.mul(a3, d1);

        // Up axis is right crossed with forward; both inputs are unit length and perpendicular, so
        // no further normalizing is needed.
        int d2 = FixedMath2.mul(e1, c3) - FixedMath2.mul(e2, b3);
        int e3 = FixedMath2.mul(e2, a3) - FixedMath2.mul(d3, c3);
        int e4 = FixedMath2.mul(d3, b3) - FixedMath2.mul(e1, a3);


        // Row-major 4x4 for Transform.set, converted from 16.16 to float: the columns hold right,
        // up, minus forward and the eye position, so the camera looks down its local -Z as M3G
        // expects.
        matrixBuffer[0] = 1.5258789E-5F * d3;
        matrixBuffer[1] = 1.5258789E-5F * d2;
        matrixBuffer[2] = 1.5258789E-5F * (-a3);
        matrixBuffer[3] = 1.5258789E-5F * eyeX;
        matrixBuffer[4] = 1.5258789E-5F * e1;
        matrixBuffer[5] = 1.5258789E-5F * e3;
        matrixBuffer[6] = 1.5258789E-5F * (-b3);
        matrixBuffer[7] = 1.5258789E-5F * eyeY;
        matrixBuffer[8] = 1.5258789E-5F * e2;
        matrixBuffer[9] = 1.5258789E-5F * e4;
        matrixBuffer[10] = 1.5258789E-5F * (-c3);
        matrixBuffer[11] = 1.5258789E-5F * eyeZ;
        matrixBuffer[12] = 0.0F;
        matrixBuffer[13] = 0.0F;
        matrixBuffer[14] = 0.0F;
        matrixBuffer[15] = 1.0F;
        out.set(matrixBuffer);
        // Transform.postRotate takes degrees about an axis in camera space; (0,0,-1) is the view
        // direction there, so roll spins the image around the line of sight.
        out.postRotate(FixedMath2.toDegrees(roll), 0.0F, 0.0F, -1.0F);
    }
}
