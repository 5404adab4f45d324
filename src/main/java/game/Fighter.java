package game;

import unnamed.FixedMath2;

public final class Fighter {

    public int ratings[];
    public int combo;
    public int scale;
    public int hitsLanded;
    public int hitsTaken;
    public int power;
    public int fatigue;
    public int guard;
    public int stamina;
    public int timer;
    public byte levelCount;
    public boolean isBlocking;
    public boolean isAttacking;
    public boolean isDefending;
    public boolean isExhausted;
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
    public int decayScale;
    public int pressure;
    public int minValues[];
    public int maxValues[];
    private int levelMax;
    public int recoveryLevels[];
    public int holdTicks;
    private byte targetLevel;

    /**
     * Advances fatigue and gear level by elapsedTime in 16.16 fixed point; returns true when the
     * level changed.
     */
    public final boolean update(int elapsedTime) {
        if (this.isRecovering) {
            recoveryTimer -= elapsedTime;
            if (recoveryTimer <= 0) {
                // Recovery lasts 3.0 units, then ends and the timer is refilled for the next use.
                recoveryTimer = 0x30000;
                this.resetRecovery();
            }
        }
        // update fatigue based on activity
        int vbudget = elapsedTime;  // budget for fatigue change (use raw)
        Fighter fighter = this;
        int rate = 0;
        int cap = 0;
        if (fighter.isRecovering) {
            rate = FixedMath2.mul(fighter.powerLevel, 0x30000);  // powerLevel * 3.0
            cap = FixedMath2.mul(fighter.levelMax, 0x16666);  // levelMax * 1.4
        } else if (fighter.isAttacking) {
            rate = fighter.powerLevel;
            cap = fighter.levelMax;
        }
        if (rate > 0 && fighter.fatigue < cap) {
            if (fighter.level > 0) {
                // While levelTicks is below recoveryLimit the gain ramps up, so a freshly changed
                // level builds fatigue slowly.
                if (fighter.levelTicks < fighter.recoveryLimit) {
                    int ramp = FixedMath2.interpolate(0, fighter.recoveryLimit, fighter.levelTicks);
                    rate = FixedMath2.mul(rate, ramp);
                }
            }
            int delta =  FixedMath2.mul(FixedMath2.mul(rate, fighter.accelScale), vbudget);
            fighter.fatigue += delta;
            // Fatigue is clamped to the cap, so a large elapsedTime cannot overshoot it.
            if (fighter.fatigue > cap) {
              fighter.fatigue = cap;
            }
        }

        // subtract fatigue when defending or exhausted
        vbudget = elapsedTime;  // budget for fatigue change (use raw)
        fighter = this;
        // Defending drains 3.0 x decayScale per unit of time, being exhausted about 2.4.
        if (fighter.isDefending) {
            rate = FixedMath2.mul(fighter.attackDamage, fighter.decayScale);
            int delta = FixedMath2.mul(rate, vbudget);
            fighter.fatigue -= delta;
            if (fighter.fatigue < 0) {
                fighter.fatigue = 0;
            }
        } else if (fighter.isExhausted) {
            rate = fighter.defenseDamage;
            int delta = FixedMath2.mul(rate, vbudget);
            fighter.fatigue -= delta;
            if (fighter.fatigue < 0) {
                fighter.fatigue = 0;
            }
        }

        // raise or lower the level
        vbudget = elapsedTime;
        fighter = this;
        boolean changed = false;
        if (fighter.isBlocking
                && fighter.fatigue >= fighter.levelMax && fighter.level < fighter.targetLevel) {
            // move to next level (only when not holding)
            // or stay when holding
            if (fighter.holdTicks != 0 && fighter.holdCounter < 0x4000) {
                // when holding, wait
                if (fighter.holdTicks != 0) {
                    fighter.holdCounter += vbudget;
                }
            } else {
                // do transition
                cap = fighter.levelCount;
                rate = fighter.level;
                // The level never passes levelCount - 1, yet holdCounter resets and a change is
                // reported even at the top.
                if (rate < cap - 1) {
                    fighter.setLevel((byte) (rate + 1));
                }
                fighter.holdCounter = 0;
                changed = true;
            }
        } else if (fighter.isBlocking && fighter.fatigue < fighter.levelLimit
                && fighter.level > 0) {
            // go down a level unless holding
            if (fighter.level > 0) {
                fighter.setLevel((byte) (fighter.level - 1));
            }
            // set holdCounter to 0
            if (fighter.holdTicks != 0) {
                fighter.holdCounter = 0;
            }
            changed = true;
        } else if (!(fighter.holdTicks != 0 && fighter.holdCounter != 0)) {
            // add level time
            fighter.levelTicks += vbudget;
        } else {
            // reset hold tick counter when not blocking
            fighter.holdCounter = 0;
        }
        // reduce fatigue when above the level max and not recovering
        if (fighter.fatigue > fighter.levelMax && !fighter.isRecovering) {
            rate = 0x30000; // 3.0
            int delta = rate;
            delta = FixedMath2.mul(rate, vbudget);
            fighter.fatigue -= delta;
        }
        return changed;
    }

    public final int getScaledFatigue() {
      return FixedMath2.mul(fatigue, scaledMax);
    }

    public final int scaleByMax(int value) {
      return FixedMath2.mul(value, scaledMax);
    }

    public final boolean isRecovering() {
        return isRecovering;
    }

    public final void setRecovering(boolean flag) {
        // Recovery can only start while the timer has time left; otherwise it is reset.
        if (flag && recoveryTimer > 0) {
            isRecovering = true;
        } else {
            resetRecovery();
        }
    }

    public final int getRecoveryTimer() {
        return recoveryTimer;
    }

    public final void setRecoveryTimer(int value) {
        recoveryTimer = value;
    }

    private void resetRecovery() {
        recoveryTimer = 0x30000;
        isRecovering = false;
    }

    public Fighter() {
        levelCount = 1;
        lastAction = -1;
        targetAction = -1;
        scale = 0x10000;
        weightScale = 0x10000;
        canMove = true;
        canAct = true;
        speedScale = 0x10000;
        accelScale = 0x10000;
        decayScale = 0x10000;
        recoveryTimer = 0x30000;
        // 0x999A is about 0.6 in 16.16, the time a new level takes to reach full rate.
        recoveryLimit = 0x999A;
        ratings = new int[3];
        minValues = new int[3];
        maxValues = new int[3];
        pendingHits = 0;
        attackDamage = 0x30000;
        defenseDamage = 0x26666;
    }

    public final int getLevelMax() {
      return levelMax;
    }

    public final int getRecoveryLevelMax() {
        // Needs setRecoveryLevels first and levelCount at least 1.
        return recoveryLevels[levelCount - 1];
    }

    public final void setLevelCount(byte count) {
        levelCount = count;
        targetLevel = (byte) (levelCount - 1);
    }

    public final void setPowerLevels(int values[]) {
        powerLevels = new int[values.length];
        for (int i = 0; i < powerLevels.length; i++) {
            powerLevels[i] = values[i];
        }

        // Uses the current level as index, so the array must be longer than level.
        powerLevel = powerLevels[level];
    }

    public final void setLimitLevels(int values[]) {
        limitLevels = new int[values.length];
        for (int i = 0; i < limitLevels.length; i++) {
            limitLevels[i] = values[i];
        }

        levelLimit = limitLevels[level];
    }

    public final void setRecoveryLevels(int values[]) {
        recoveryLevels = new int[values.length];
        for (int i = 0; i < recoveryLevels.length; i++) {
            recoveryLevels[i] = values[i];
        }
        levelMax = recoveryLevels[level];
        // reciprocal of the top recovery level
        int divisor = getRecoveryLevelMax();
        // scaledMax is 1 divided by the top recovery level; with a top level of 2.0, a fatigue of
        // 1.0 scales to 0.5.
        scaledMax = FixedMath2.div(65536, divisor);
    }

    // note: target level is unchanged
    public final void setLevel(byte newLevel) {
        level = newLevel;
        // All three level arrays must be set before this, and each value is scaled by speedScale.
        levelLimit = FixedMath2.mul(limitLevels[level], speedScale);
        levelMax = FixedMath2.mul(recoveryLevels[level], speedScale);
        powerLevel = FixedMath2.mul(powerLevels[level], speedScale);
        // note: levelTicks is reset here
        levelTicks = 0;
    }

    public final byte getLevel() {
        return level;
    }

    public final void setTargetLevelMax() {
        byte maxLevel = (byte) (levelCount - 1);
        setTargetLevel(maxLevel);
    }

    public final void setTargetLevel(byte newTarget) {
        targetLevel = newTarget;
        // Lowering the target below the current level drops the level at once; raising it leaves
        // the level.
        if (targetLevel < level) {
            setLevel(targetLevel);
        }
    }

    public final byte getTargetLevel() {
        return targetLevel;
    }

    public final boolean isAtTargetLevel() {
        if (targetLevel == levelCount - 1) {
            return true;
        }
        return false;
    }

    private int powerLevel;
    private int powerLevels[];
    private int levelLimit;
    private int limitLevels[];
    private byte level;
    private int levelTicks;
    private boolean isRecovering;
    private int recoveryTimer;
    private int recoveryLimit;
    private int holdCounter; // counter to check #ticks of holding up/down
    private int scaledMax;
    private int attackDamage;
    private int defenseDamage;
}
