/*
 * Plays frame ranges of an EntityData on an M3G node by passing Node.animate a time equal to frame
 * number times frameRateScale. play chooses a sequence and sets its start and end times; update
 * advances the time by a speed-scaled delta and then either wraps it or stops at the end. Each
 * call to either method re-animates the node at the resulting time.
 */
package unnamed;

import javax.microedition.m3g.Node;

public final class SequenceAnimator {
    private boolean enabled;
    private EntityData sequence;
    private Node animatedNode;
    private short currentIndex;
    private int frameRateScale;
    private int currentTime;
    private int startTime;
    private int endTime;
    private int speed;
    private boolean playing;
    private boolean looping;

    /**
     * With no data or node the animator stays disabled, so update and play return at once.
     */
    public SequenceAnimator() {
        this.currentIndex = -1;
        this.frameRateScale = 40;
        this.speed = 128;
        this.enabled = false;
    }

    public SequenceAnimator(EntityData data, Node target) {
        this.currentIndex = -1;
        this.frameRateScale = 40;
        this.speed = 128;
        this.sequence = data;
        this.animatedNode = target;
        this.enabled = true;
    }

    public final void update(long deltaTime) {
        if (!this.enabled) {
            return;
        }
        if (this.playing) {
            // speed is a 1/128 multiplier on elapsed time
            int usedTime;
            int newTime;
            // Example: speed 64 and delta 50 give usedTime 25.
            if ((newTime = (usedTime = (int) (deltaTime * this.speed) >> 7) + this.currentTime) > this.endTime) {
                // Without looping, play stops at endTime, and the node is still animated at that
                // time on every later update.
                if (!this.looping) {
                    this.playing = false;
                    newTime = this.endTime;
                } else if (usedTime < this.endTime - this.startTime) {
                    newTime = newTime - this.endTime + this.startTime;
                } else {
                    newTime = this.endTime;
                }
            }
            this.currentTime = newTime;
        }
        if (this.animatedNode != null) {
            this.animatedNode.animate(this.currentTime);
        }
    }

    public final void play(int sequenceIndex, boolean forcePlay, boolean loop) {
        // Out-of-range indices are ignored.
        if (!this.enabled || sequenceIndex >= this.sequence.sequenceCount || sequenceIndex < 0) {
            return;
        }
        // Replaying the current sequence without forcePlay keeps its time, clamped into the range,
        // instead of restarting.
        if (!forcePlay && this.currentIndex == sequenceIndex) {
            if (this.currentTime > this.endTime) {
                this.currentTime = this.endTime;
            } else if (this.currentTime < this.startTime) {
                this.currentTime = this.startTime;
            }
        } else {
            this.currentIndex = (short) sequenceIndex;
            short startFrame = this.sequence.startFrames[sequenceIndex];
            short endFrame = this.sequence.endFrames[sequenceIndex];
            // Frame 10 with a frameRateScale of 40 becomes time 400.
            this.endTime = endFrame * this.frameRateScale;
            this.currentTime = this.startTime = startFrame * this.frameRateScale;
        }
        if (this.animatedNode != null) {
            this.animatedNode.animate(this.currentTime);
        }
        this.looping = loop;
        this.playing = true;
    }

    public final short getCurrentIndex() {
        return this.currentIndex;
    }

    public final boolean isPlaying() {
        return this.playing;
    }

    public final void setPlaying(boolean value) {
        this.playing = value;
    }

    public final void setSpeed(int value) {
        this.speed = value;
    }
}
