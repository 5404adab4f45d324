/*
 * Drives an M3G camera toward a target pose and runs a separate roll transition, both as 16.16
 * fixed-point blends advanced by update. setTargetPosition snaps everything and marks the blend
 * finished; setTargetStateTimed starts a blend from the current pose, and startTransition starts a
 * roll change. On each apply the offsets are added to the eye and look point, and applyTransform
 * builds the look-at rotation and sets the camera translation separately. Offsets and roll are
 * never written back into cur, so getPositionInto returns the un-offset pose.
 */
package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

final class CameraFollower {
    private Camera camera = null;
    private int targetX;
    private int targetY;
    private int targetZ;
    private int targetRotX;
    private int targetRotY;
    private int targetRotZ;
    private int prevX;
    private int prevY;
    private int prevZ;
    private int prevRotX;
    private int prevRotY;
    private int prevRotZ;
    private int curX;
    private int curY;
    private int curZ;
    private int curRotX;
    private int curRotY;
    private int curRotZ;
    private int offsetX;
    private int offsetY;
    private int offsetZ;
    private int offsetRotX;
    private int offsetRotY;
    private int offsetRotZ;
    private int prevRoll;
    private int roll;
    private int targetRoll;
    private long elapsedTime;
    private long accumulatedTime;
    /**
     * True while no roll transition runs; startTransition clears it and update sets it again when
     * the roll lands.
     */
    private boolean firstFrame = true;
    private long durationA;
    private long durationB;
    private long blendTime;
    /**
     * True while the pose blend is idle; it starts true, so nothing blends until
     * setTargetStateTimed is called.
     */
    private boolean finished = true;
    private Transform transform = new Transform();

    public final void setCamera(Camera camera) {
        this.camera = camera;
    }

    public final Camera getCamera() {
        return this.camera;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void setOffsets(int offsetX, int offsetY, int offsetZ, int offsetRotX, int offsetRotY, int offsetRotZ) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.offsetZ = 0;
        this.offsetRotX = 0;
        this.offsetRotY = offsetRotY;
        this.offsetRotZ = 0;
    }

    public final void resetOffsets() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.offsetZ = 0;
        this.offsetRotX = 0;
        this.offsetRotY = 0;
        this.offsetRotZ = 0;
    }

    /**
     * Cancels any roll transition by zeroing all three roll fields, then re-poses the camera at
     * the current offset pose with no roll.
     */
    public final void onTargetReached(int duration) {
        this.roll = (this.prevRoll = (this.targetRoll = 0));
        this.firstFrame = true;
        if (this.camera != null) {
            this.applyTransform(this.curX + this.offsetX, this.curY + this.offsetY, this.curZ + this.offsetZ, 
                    this.curRotX + this.offsetRotX, this.curRotY + this.offsetRotY, this.curRotZ + this.offsetRotZ, this.roll);
        }
    }

    /**
     * Blends roll from its present value, even mid-transition, to targetRoll over duration,
     * restarting accumulatedTime at 0.
     */
    public final void startTransition(int targetRoll, long duration) {
        this.prevRoll = this.roll;
        this.targetRoll = targetRoll;
        this.accumulatedTime = 0L;
        this.elapsedTime = duration;
        this.firstFrame = false;
    }

    /**
     * Puts both clocks at duration, so the next nonzero update computes fractions as if that much
     * time had passed; the update(0) here returns at once.
     */
    public final void startBlend(long duration) {
        this.blendTime = duration;
        this.accumulatedTime = duration;
        this.update(0L);
    }

    public final void update(long deltaTime) {
        // A zero delta returns before any state changes or camera call.
        if (deltaTime == 0L) {
            return;
        }
        if (!this.firstFrame) {
            this.accumulatedTime += deltaTime;
            int i;
            // Example: prevRoll 0, targetRoll 30 degrees, elapsedTime 600; a fraction of 32768 at
            // time 300 gives roll halfway, 15 degrees.
            if ((i = FixedMath.fractionOf(0, (int)this.elapsedTime, (int)this.accumulatedTime)) == 65536) {
                this.roll = this.targetRoll;
                this.firstFrame = true;
            } else {
                this.roll = FixedMath.mul(this.prevRoll, 65536 - i) + FixedMath.mul(this.targetRoll, i);
            }
        }
        // Reaching the target sets finished; the camera is then still updated while the roll runs.
        if (this.curX == this.targetX && this.curY == this.targetY && this.curZ == this.targetZ && this.curRotX == this.targetRotX && this.curRotY == this.targetRotY && this.curRotZ == this.targetRotZ) {
            this.finished = true;
        }
        if (!this.finished) {
            this.blendTime += deltaTime;
            // Position uses durationA and the look point durationB, both against blendTime;
            // nothing clamps here, so finished is set only on a later update once all six values
            // equal the target exactly.
            int i = FixedMath.fractionOf(0, (int)this.durationA, (int)this.blendTime);
            this.curX = FixedMath.mul(this.prevX, 65536 - i) + FixedMath.mul(this.targetX, i);
            this.curY = FixedMath.mul(this.prevY, 65536 - i) + FixedMath.mul(this.targetY, i);
            this.curZ = FixedMath.mul(this.prevZ, 65536 - i) + FixedMath.mul(this.targetZ, i);

            int i2;
            this.curRotX = FixedMath.mul(this.prevRotX, (i2 = 65536 - (i = FixedMath.fractionOf(0, (int)this.durationB, (int)this.blendTime))) ) + FixedMath.mul(this.targetRotX, i);
            this.curRotY = FixedMath.mul(this.prevRotY, i2) + FixedMath.mul(this.targetRotY, i);
            this.curRotZ = FixedMath.mul(this.prevRotZ, i2) + FixedMath.mul(this.targetRotZ, i);
        }
        // The camera is re-posed while either the pose blend or the roll transition is active;
        // when both are idle it is left as it is.
        if (this.camera != null && (!this.finished || !this.firstFrame)) {
            this.applyTransform(this.curX + this.offsetX, this.curY + this.offsetY, this.curZ + this.offsetZ, 
                    this.curRotX + this.offsetRotX, this.curRotY + this.offsetRotY, this.curRotZ + this.offsetRotZ, this.roll);
        }
    }

    /**
     * Snaps target, cur and prev to one pose and marks the blend finished; the camera gets roll 0
     * here, while the roll field keeps its value.
     */
    public final void setTargetPosition(int x, int y, int z, int rotX, int rotY, int rotZ) {
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.targetRotX = rotX;
        this.targetRotY = rotY;
        this.targetRotZ = rotZ;
        this.curX = x;
        this.curY = y;
        this.curZ = z;
        this.curRotX = rotX;
        this.curRotY = rotY;
        this.curRotZ = rotZ;
        this.prevX = x;
        this.prevY = y;
        this.prevZ = z;
        this.prevRotX = rotX;
        this.prevRotY = rotY;
        this.prevRotZ = rotZ;
        this.durationB = (this.durationA = (this.blendTime = 0L));
        this.finished = true;
        if (this.camera != null) {
            this.applyTransform(this.curX + this.offsetX, this.curY + this.offsetY, this.curZ + this.offsetZ, this.curRotX + this.offsetRotX, this.curRotY + this.offsetRotY, this.curRotZ + this.offsetRotZ, 0);
        }
    }

    /**
     * prev takes the current pose, so retargeting mid-blend starts from where the camera is;
     * finished false lets the next nonzero update blend.
     */
    public final void setTargetStateTimed(int targetX, int targetY, int targetZ, int targetRotX, int targetRotY, int targetRotZ, long durationA, long durationB) {
        this.prevRotX = this.curRotX;
        this.prevRotY = this.curRotY;
        this.prevRotZ = this.curRotZ;
        this.prevX = this.curX;
        this.prevY = this.curY;
        this.prevZ = this.curZ;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
        this.targetRotX = targetRotX;
        this.targetRotY = targetRotY;
        this.targetRotZ = targetRotZ;
        this.blendTime = 0L;
        this.durationA = durationA;
        this.durationB = durationB;
        this.finished = false;
    }

    public final void getPositionInto(int[] out) {
        // Only an array of exactly six is filled; any other length is left untouched, with no
        // error.
        if (out.length == 6) {
            out[0] = this.curX;
            out[1] = this.curY;
            out[2] = this.curZ;
            out[3] = this.curRotX;
            out[4] = this.curRotY;
            out[5] = this.curRotZ;
        }
    }

    private void applyTransform(int eyeX, int eyeY, int eyeZ, int centerX, int centerY, int centerZ, int roll) {
        if (this.camera == null) {
            return;
        }
        // degrees to radians in 16.16 fixed point
        roll = FixedMath.mul(roll, 1144);
        // Forward, right and up axes are built as in CameraController.computeLookAt: forward
        // normalized by 4294967296 / length, right as forward crossed with (0,1,0), up as right
        // crossed with forward.
        int a1 = centerX - eyeX;
        int b1 = centerY - eyeY;
        int c1 = centerZ - eyeZ;
        long len1 = FixedMath.sqrt(FixedMath.mul(a1, a1) + FixedMath.mul(b1, b1) + FixedMath.mul(c1, c1));
        int a2 = (int)(4294967296L / len1);
        int a3 = FixedMath.mul(a1, a2);
        int b3 = FixedMath.mul(b1, a2);
        int c3 = FixedMath.mul(c1, a2);
        // A vertical look direction has no horizontal length; its side axis is then x.
        long len2 = FixedMath.sqrt(FixedMath.mul((int)(-c3), (int)(-c3)) + FixedMath.mul(0, 0) + FixedMath.mul(a3, a3));
        int d1 = len2 == 0 ? 0 : (int)(4294967296L / len2);
        // Worked case: eye (0,0,0) and center (0,5,0) give forward (0,1,0) and len2 0, so d1 0
        // makes e1 and e2 0, and d3 65536 yields right (1,0,0) and up (0,0,1).
        int d3 = len2 == 0 ? 65536 : FixedMath.mul(-c3, d1);
        int e1 = FixedMath.mul(0, d1);
        int e2 = FixedMath.mul(a3, d1);

        int d2 = FixedMath.mul(e1, c3) - FixedMath.mul(e2, b3);
        int e3 = FixedMath.mul(e2, a3) - FixedMath.mul(d3, c3);
        int e4 = FixedMath.mul(d3, b3) - FixedMath.mul(e1, a3);

        // The translation column is zero; the eye position goes into the camera's separate
        // translation component below.
        float[] matrix = new float[]{1.5258789E-5F * d3, 1.5258789E-5F * d2, 1.5258789E-5F * (-a3), 0.0F, 
        1.5258789E-5F * e1, 1.5258789E-5F * e3, 1.5258789E-5F * (-b3), 0.0F, 
        1.5258789E-5F * e2, 1.5258789E-5F * e4, 1.5258789E-5F * (-c3), 0.0F, 
        0.0F, 0.0F, 0.0F, 1.0F};
        this.transform.set(matrix);
        // Half-angle quaternion for -roll radians about z, the same as roll about the view axis
        // -z; 90 degrees becomes 102960 after the scale, about 1.571 radians, giving sinHalf
        // -0.707 and cosHalf 0.707.
        float sinHalf = (float) Math.sin(-roll * 1.5258789E-5F / 2.0F);
        float cosHalf = (float) Math.cos(-roll * 1.5258789E-5F / 2.0F);
        if (sinHalf != 0 || cosHalf != 0) {
            this.transform.postRotateQuat(0.0F, 0.0F, sinHalf, cosHalf);
        }

        // M3G composes a node as translation, orientation, scale, then this matrix; scale 1 and a
        // zero-angle orientation leave rotation only in the matrix and position only in the
        // translation.
        this.camera.setTransform(this.transform);
        this.camera.setTranslation(eyeX * 1.5258789E-5F, eyeY * 1.5258789E-5F, eyeZ * 1.5258789E-5F);
        this.camera.setScale(1.0f, 1.0f, 1.0f);
        this.camera.setOrientation(0.0F, 0.0F, 0.0F, 0.0F);
    }
}
