package game;

import unnamed.FixedMath2;

public final class Fighter {

    public int ratings[];
    public int combo;
    public int scale;
    public int hitsLanded;
    public int hitsTaken;
    public int power;
    public int speed;
    public int guard;
    public int stamina;
    public int finishTime;
    public byte gearCount;
    public boolean autoShift;
    public boolean throttle;
    public boolean braking;
    public boolean coasting;
    public int lastAction;
    public int targetAction;
    public boolean isDown;
    public int pendingHits;
    public int weightScale;
    public boolean canMove;
    public int lastRound;
    public byte mode;
    public boolean canAct;
    public int speedScale;
    public int accelScale;
    public int brakeScale;
    public int pressure;
    public int minValues[];
    public int maxValues[];
    private int gearTopSpeed;
    public int gearTopSpeeds[];
    public int holdTicks;
    private byte gearLimit;

    /**
     * Advances speed and gear by elapsedTime in 16.16 fixed point; returns true when the gear
     * changed.
     */
    public final boolean update(int elapsedTime) {
        if (this.nitroOn) {
            nitroTimer -= elapsedTime;
            if (nitroTimer <= 0) {
                // Nitro lasts 3.0 units, then ends and the timer is refilled for the next use.
                nitroTimer = 0x30000;
                this.endNitro();
            }
        }
        // update speed based on throttle or nitro
        int rate = 0;
        int cap = 0;
        if (nitroOn) {
            rate = FixedMath2.mul(gearPower, 0x30000);  // gearPower * 3.0
            cap = FixedMath2.mul(gearTopSpeed, 0x16666);  // gearTopSpeed * 1.4
        } else if (throttle) {
            rate = gearPower;
            cap = gearTopSpeed;
        }
        if (rate > 0 && speed < cap) {
            if (gear > 0) {
                // While gearTime is below powerRampTime the gain ramps up, so a freshly changed
                // gear builds speed slowly.
                if (gearTime < powerRampTime) {
                    int ramp = FixedMath2.interpolate(0, powerRampTime, gearTime);
                    rate = FixedMath2.mul(rate, ramp);
                }
            }
            speed += FixedMath2.mul(FixedMath2.mul(rate, accelScale), elapsedTime);
            // Speed is clamped to the cap, so a large elapsedTime cannot overshoot it.
            if (speed > cap) {
              speed = cap;
            }
        }

        // subtract speed when braking or coasting
        // Braking drains 3.0 x brakeScale per unit of time, coasting about 2.4.
        if (braking) {
            rate = FixedMath2.mul(brakeRate, brakeScale);
            speed -= FixedMath2.mul(rate, elapsedTime);
            if (speed < 0) {
                speed = 0;
            }
        } else if (coasting) {
            speed -= FixedMath2.mul(coastRate, elapsedTime);
            if (speed < 0) {
                speed = 0;
            }
        }

        // raise or lower the gear
        boolean changed = false;
        if (autoShift
                && speed >= gearTopSpeed && gear < gearLimit) {
            // move to next gear (only when not holding)
            // or stay when holding
            if (holdTicks != 0 && holdCounter < 0x4000) {
                // when holding, wait
                if (holdTicks != 0) {
                    holdCounter += elapsedTime;
                }
            } else {
                // do transition
                // The gear never passes gearCount - 1, yet holdCounter resets and a change is
                // reported even at the top.
                if (gear < gearCount - 1) {
                    setGear((byte) (gear + 1));
                }
                holdCounter = 0;
                changed = true;
            }
        } else if (autoShift && speed < shiftDownSpeed
                && gear > 0) {
            // go down a gear unless holding
            if (gear > 0) {
                setGear((byte) (gear - 1));
            }
            // set holdCounter to 0
            if (holdTicks != 0) {
                holdCounter = 0;
            }
            changed = true;
        } else if (!(holdTicks != 0 && holdCounter != 0)) {
            // add gear time
            gearTime += elapsedTime;
        } else {
            // reset hold tick counter when not shifting
            holdCounter = 0;
        }
        // reduce speed when above the gear's top speed and without nitro
        if (speed > gearTopSpeed && !nitroOn) {
            speed -= FixedMath2.mul(0x30000, elapsedTime); // 3.0
        }
        return changed;
    }

    public final int getSpeedFraction() {
      return FixedMath2.mul(speed, topSpeedInverse);
    }

    public final int scaleByMax(int value) {
      return FixedMath2.mul(value, topSpeedInverse);
    }

    public final boolean isNitroOn() {
        return nitroOn;
    }

    public final void setNitroOn(boolean flag) {
        // Nitro can only start while the timer has time left; otherwise it is reset.
        if (flag && nitroTimer > 0) {
            nitroOn = true;
        } else {
            endNitro();
        }
    }

    public final int getNitroTimer() {
        return nitroTimer;
    }

    public final void setNitroTimer(int value) {
        nitroTimer = value;
    }

    private void endNitro() {
        nitroTimer = 0x30000;
        nitroOn = false;
    }

    public Fighter() {
        gearCount = 1;
        lastAction = -1;
        targetAction = -1;
        scale = 0x10000;
        weightScale = 0x10000;
        canMove = true;
        canAct = true;
        speedScale = 0x10000;
        accelScale = 0x10000;
        brakeScale = 0x10000;
        nitroTimer = 0x30000;
        // 0x999A is about 0.6 in 16.16, the time a new gear takes to reach full rate.
        powerRampTime = 0x999A;
        ratings = new int[3];
        minValues = new int[3];
        maxValues = new int[3];
        pendingHits = 0;
        brakeRate = 0x30000;
        coastRate = 0x26666;
    }

    public final int getGearTopSpeed() {
      return gearTopSpeed;
    }

    public final int getTopSpeed() {
        // Needs setGearTopSpeeds first and gearCount at least 1.
        return gearTopSpeeds[gearCount - 1];
    }

    public final void setGearCount(byte count) {
        gearCount = count;
        gearLimit = (byte) (gearCount - 1);
    }

    public final void setGearPowers(int values[]) {
        gearPowers = new int[values.length];
        for (int i = 0; i < gearPowers.length; i++) {
            gearPowers[i] = values[i];
        }

        // Uses the current gear as index, so the array must be longer than gear.
        gearPower = gearPowers[gear];
    }

    public final void setShiftDownSpeeds(int values[]) {
        shiftDownSpeeds = new int[values.length];
        for (int i = 0; i < shiftDownSpeeds.length; i++) {
            shiftDownSpeeds[i] = values[i];
        }

        shiftDownSpeed = shiftDownSpeeds[gear];
    }

    public final void setGearTopSpeeds(int values[]) {
        gearTopSpeeds = new int[values.length];
        for (int i = 0; i < gearTopSpeeds.length; i++) {
            gearTopSpeeds[i] = values[i];
        }
        gearTopSpeed = gearTopSpeeds[gear];
        // reciprocal of the top gear's top speed
        // topSpeedInverse is 1 divided by the top gear's top speed; with a top speed of 2.0, a
        // speed of 1.0 scales to 0.5.
        topSpeedInverse = FixedMath2.div(65536, getTopSpeed());
    }

    // note: gear limit is unchanged
    public final void setGear(byte newGear) {
        gear = newGear;
        // All three gear arrays must be set before this, and each value is scaled by speedScale.
        shiftDownSpeed = FixedMath2.mul(shiftDownSpeeds[gear], speedScale);
        gearTopSpeed = FixedMath2.mul(gearTopSpeeds[gear], speedScale);
        gearPower = FixedMath2.mul(gearPowers[gear], speedScale);
        // note: gearTime is reset here
        gearTime = 0;
    }

    public final byte getGear() {
        return gear;
    }

    public final void setGearLimitToTop() {
        setGearLimit((byte) (gearCount - 1));
    }

    public final void setGearLimit(byte newLimit) {
        gearLimit = newLimit;
        // Lowering the limit below the current gear drops the gear at once; raising it leaves
        // the gear.
        if (gearLimit < gear) {
            setGear(gearLimit);
        }
    }

    public final byte getGearLimit() {
        return gearLimit;
    }

    public final boolean isGearLimitTop() {
        if (gearLimit == gearCount - 1) {
            return true;
        }
        return false;
    }

    private int gearPower;
    private int gearPowers[];
    private int shiftDownSpeed;
    private int shiftDownSpeeds[];
    private byte gear;
    private int gearTime;
    private boolean nitroOn;
    private int nitroTimer;
    private int powerRampTime;
    private int holdCounter; // counter to check #ticks of holding up/down
    private int topSpeedInverse;
    private int brakeRate;
    private int coastRate;
}
