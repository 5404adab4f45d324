/*
 * Plays frame ranges from an AnimData on an M3G node by keeping a position in ticks and passing it
 * to the node's animate after each change. setSequence turns a sequence's start and end frames
 * into a tick range and starts playback. update then moves the position forward or backward each
 * call and either wraps or stops at the range edge. The query methods read the position back as
 * progress, or convert it to a frame and test it against the sequence's lists of frame windows. A
 * controller made with the no-argument constructor has no data and stays inactive, and the methods
 * that check active return early for it.
 */
package unnamed;

import javax.microedition.m3g.Node;

final class AnimController {
    /**
     * False only for the no-argument constructor, whose data and target stay null; the checks on
     * it keep those methods from reading the null data.
     */
    private boolean active;

    private AnimData data;
    private Node target;

    private short sequence; // current sequence

    /**
     * Converts AnimData frame numbers to ticks; with 40, frame 5 starts at tick 200.
     */
    private int ticksPerFrame;

    private int position; // current position, in ticks

    private int rangeStart; // playback range, in ticks
    private int rangeEnd;

    /**
     * Fixed-point rate with seven fraction bits, so 128 is normal speed and 64 is half speed.
     */
    private int speed; // play speed
    private int carry; // the part of a tick not yet moved, in 1/128 ticks

    private boolean playing;
    private boolean looping;
    private boolean reversed;

    public AnimController() {
        sequence = -1; // undefined
        ticksPerFrame = 40;
        speed = 128;
        active = false;
    }

    public AnimController(AnimData _data, Node _target) {
        sequence = -1; // undefined
        ticksPerFrame = 40;
        speed = 128;
        data = _data;
        target = _target;
        active = true;
    }

    /**
     * Advances by n*speed/128 ticks; at speed 128, n=40 moves one frame. The part of a tick left
     * over is carried to the next call, so short frames at low speeds still move.
     */
    public static final void update(AnimController animPlayer, long n) {
        if (!animPlayer.active) {
            return;
        }

        if (animPlayer.playing) {
            // With n=3 and speed 100, step is 300, so position moves 2 ticks and carry keeps 44;
            // the next call gets 344, moves 2 and keeps 88.
            int step = (int)(n * animPlayer.speed) + animPlayer.carry;
            animPlayer.carry = step & 127;
            if (animPlayer.reversed) {
                animPlayer.position -= step >> 7;
                if (animPlayer.position < animPlayer.rangeStart) {
                    if (animPlayer.looping) {
                        // Reverse wrap jumps exactly to rangeEnd and drops the overshoot, while
                        // the forward wrap below keeps it.
                        animPlayer.position = animPlayer.rangeEnd;
                    } else {
                        animPlayer.position = animPlayer.rangeStart;
                        animPlayer.playing = false;
                    }
                }
            } else {
                animPlayer.position += step >> 7;
                if (animPlayer.position > animPlayer.rangeEnd) {
                    if (animPlayer.looping) {
                        // Keeps the overshoot: with range 0 to 400 and position 410, the position
                        // becomes 10.
                        animPlayer.position = animPlayer.position - animPlayer.rangeEnd + animPlayer.rangeStart;
                    } else {
                        animPlayer.position = animPlayer.rangeEnd;
                        animPlayer.playing = false;
                    }
                }
            }
        }
        // Runs even when stopped, so the node always shows the current position.
        if (animPlayer.target != null) {
            animPlayer.target.animate(animPlayer.position);
        }
    }

    public static final void setSequence(AnimController animPlayer, int sequence, boolean force, boolean looping) {
        if (!animPlayer.active) {
            return;
        }
        // An out-of-range sequence is ignored and leaves every field as it was.
        if (sequence >= animPlayer.data.sequenceCount || sequence < 0) {
            return;
        }

        // Asking for the current sequence without force keeps the position and only clamps it into
        // the range, so playback continues without a jump.
        if (force || animPlayer.sequence != sequence) {
            animPlayer.sequence = (short)sequence;

            short start = animPlayer.data.starts[sequence];
            short end = animPlayer.data.ends[sequence];

            animPlayer.rangeStart = start * animPlayer.ticksPerFrame;
            animPlayer.rangeEnd = end * animPlayer.ticksPerFrame;

            // A reversed controller starts at the range end because update counts down.
            if (animPlayer.reversed) {
                animPlayer.position = animPlayer.rangeEnd;
            } else {
                animPlayer.position = animPlayer.rangeStart;
            }
        } else { // seamless continuation
            if (animPlayer.position > animPlayer.rangeEnd) {
                animPlayer.position = animPlayer.rangeEnd;
            } else if (animPlayer.position < animPlayer.rangeStart) {
                animPlayer.position = animPlayer.rangeStart;
            }
        }

        if (animPlayer.target != null) {
            animPlayer.target.animate(animPlayer.position);
        }

        // Set on every accepted call, so re-requesting a finished sequence without force starts it
        // playing again from its clamped position.
        animPlayer.looping = looping;
        animPlayer.playing = true;
    }

    public static final short getSequence(AnimController animPlayer) {
        return animPlayer.sequence;
    }

    public static final boolean isPlaying(AnimController animPlayer) {
        return animPlayer.playing;
    }

    public static final boolean isLooping(AnimController animPlayer) {
        return animPlayer.looping;
    }

    /**
     * Ticks since the range start; 0 when inactive.
     */
    public static final int getProgress(AnimController animPlayer) {
        if (!animPlayer.active) {
            return 0;
        }

        return animPlayer.position - animPlayer.rangeStart;
    }

    public static final int getDuration(AnimController animPlayer) {
        if (!animPlayer.active) {
            return 0;
        }

        // Length of the range in update units at the current speed: 400 ticks at speed 256 gives
        // 400*128/256 = 200.
        return (animPlayer.rangeEnd - animPlayer.rangeStart << 7) / animPlayer.speed;
    }

    /**
     * Call only after setSequence has chosen a sequence, since the field starts at -1 and indexes
     * the frame lists.
     */
    public static final boolean isInAnyRange(AnimController animPlayer) {
        if (!animPlayer.active) {
            return false;
        }

        // Integer division gives the current frame: tick 130 at 40 ticks per frame is frame 3.
        int frame = animPlayer.position / animPlayer.ticksPerFrame;
        int count = 0;

        // A null entry means the sequence has no windows, so count stays 0 and the result is
        // false.
        if (animPlayer.data.startFrames[animPlayer.sequence] != null) {
            count = animPlayer.data.startFrames[animPlayer.sequence].length;
        }

        for (int i = 0; i < count; i++) {
            short start = animPlayer.data.startFrames[animPlayer.sequence][i];
            // Reads endFrames with the same index, so each row of endFrames must be at least as
            // long as the matching startFrames row.
            short end = animPlayer.data.endFrames[animPlayer.sequence][i];

            // Window bounds are inclusive at both ends.
            if (frame >= start && frame <= end) {
                return true;
            }
        }

        return false;
    }

    public static final boolean isInRange(AnimController animPlayer, int whichRange) {
        if (!animPlayer.active) {
            return false;
        }

        int count = 0;
        if (animPlayer.data.startFrames[animPlayer.sequence] != null) {
            count = animPlayer.data.startFrames[animPlayer.sequence].length;
        }

        // A window index outside the sequence's list gives false instead of throwing.
        if (whichRange < 0 || whichRange >= count) {
            return false;
        }

        int frame = animPlayer.position / animPlayer.ticksPerFrame;
        short start = animPlayer.data.startFrames[animPlayer.sequence][whichRange];
        short end = animPlayer.data.endFrames[animPlayer.sequence][whichRange];

        if (frame < start || frame > end) {
            return false;
        }

        return true;
    }

    /**
     * True once the current frame has reached or passed the end frame of window ii; the window
     * count comes from endFrames here.
     */
    public static final boolean isAfterEnd(AnimController animPlayer, int ii) {
        if (!animPlayer.active) {
            return false;
        }

        int count = 0;
        if (animPlayer.data.endFrames[animPlayer.sequence] != null) {
            count = animPlayer.data.endFrames[animPlayer.sequence].length;
        }

        if (ii < 0 || ii >= count) {
            return false;
        }

        int frame = animPlayer.position / animPlayer.ticksPerFrame;
        return !(frame < animPlayer.data.endFrames[animPlayer.sequence][ii]);
    }

    public static final void clearReversed(AnimController animPlayer, boolean b) {
        animPlayer.reversed = false;
    }

    public static final void setPlaying(AnimController animPlayer, boolean f) {
        animPlayer.playing = f;
    }

    /**
     * n is a tick offset from the range start and is not clamped to the range; the node is updated
     * at once.
     */
    public static final void seek(AnimController animPlayer, long n) {
        animPlayer.position = (int)(animPlayer.rangeStart + n);
        if (animPlayer.target != null) {
            animPlayer.target.animate(animPlayer.position);
        }
    }

    public static final void setTicksPerFrame(AnimController animPlayer, int n) {
        animPlayer.ticksPerFrame = 40;
    }

    public static final void setSpeed(AnimController animPlayer, int speed) {
        animPlayer.speed = speed;
    }

    /**
     * Inverse of getDuration: a 400-tick range with n=200 gives speed 400*128/200 = 256.
     */
    public static final void setDuration(AnimController animPlayer, long n) {
        animPlayer.speed = (short)((animPlayer.rangeEnd - animPlayer.rangeStart << 7) / n);
    }
}
