/*
 * Steps a frame index through one sequence of a sprite sheet over time and draws that frame. start
 * picks the sequence and resets or clamps the frame, advance takes the time since the last call
 * and moves one frame forward or backward, looping or stopping at the end, and paint draws the
 * current frame. The static methods keep all state in the Animation passed to them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animation {
    /**
     * -1 means no sequence has been chosen yet, so a first start with a real sequence resets the
     * frame.
     */
    private int currentSeq = -1;
    private int frame;
    private int elapsed;
    private boolean playing;
    private boolean looping;
    private boolean reversed;

    private SpriteSheet sheet;

    public Animation(SpriteSheet sheet) {
        this.currentSeq = -1;
        this.frame = 0;
        this.elapsed = 0;
        this.playing = false;
        this.looping = false;
        this.reversed = false;
        this.sheet = sheet;
    }

    public static final void advance(Animation anim, long dt) {
        // Advances only while the animation is playing on a sheet.
        if (anim.playing && anim.sheet != null) {
            anim.elapsed += (int) dt;
            // A step happens once the summed time passes the value the sheet returns for this
            // sequence and frame. elapsed then restarts at 0, so leftover time is dropped and at
            // most one frame is stepped per call.
            if (anim.elapsed > SpriteSheet.getPrevFrameRef(anim.sheet, anim.currentSeq, anim.frame)) {
                if (anim.reversed) {
                    Animation e2 = anim;
                    anim.frame--;

                    // With 4 frames played backwards, the frames run 3, 2, 1. On reaching 0, a
                    // looping animation jumps back to 3, while a one-shot animation stays on 0 and
                    // stops.
                    if (e2.frame <= 0) {
                        if (e2.looping) {
                            e2.frame = e2.sheet.getFrameCount(e2.currentSeq) - 1;
                        } else {
                            e2.frame = 0;
                            e2.playing = false;
                        }
                    }

                    e2.elapsed = 0;
                } else {
                    Animation e2 = anim;
                    anim.frame++;

                    // With 4 frames, the frames run 0, 1, 2, 3. Index 4 wraps to 0 when looping,
                    // or is held at 3 and playback stops.
                    if (e2.frame >= e2.sheet.getFrameCount(e2.currentSeq)) {
                        if (e2.looping) {
                            e2.frame = 0;
                        } else {
                            e2.frame = e2.sheet.getFrameCount(e2.currentSeq) - 1;
                            e2.playing = false;
                        }
                    }

                    e2.elapsed = 0;
                }
            }

        }
    }

    /**
     * sheet must be non-null here. Restarting the same sequence without force keeps the frame and
     * the timer, and only pulls an out-of-range frame back to the first or last frame. playing and
     * looping are set in every case.
     */
    public static void start(Animation anim, int seq, boolean force, boolean looping) {
        if (force || anim.currentSeq != seq) {
            anim.currentSeq = seq;

            if (anim.reversed) {
                anim.frame = anim.sheet.getFrameCount(anim.currentSeq) - 1;
            } else {
                anim.frame = 0;
            }

            anim.elapsed = 0;
        } else if (anim.frame >= anim.sheet.getFrameCount(anim.currentSeq)) {
            anim.frame = 0;
        } else if (anim.frame < 0) {
            anim.frame = anim.sheet.getFrameCount(anim.currentSeq) - 1;
        }

        anim.playing = true;
        anim.looping = looping;
    }

    public static void paint(Animation anim, Graphics g, int x, int y) {
        Animation e2 = anim;
        Graphics graphics1 = g;
        int x1 = x;
        int y1 = y;

        if (anim.sheet != null) {
            e2.sheet.drawClipped(graphics1, e2.currentSeq, e2.frame, x1, y1, true);
        }

    }

    public static void clearReverse(Animation anim, boolean flag) {
        anim.reversed = false;
    }

    public static int getCurrentSeq(Animation anim) {
        return anim.currentSeq;
    }

    public static boolean isPlaying(Animation anim) {
        return anim.playing;
    }

    public static void stop(Animation anim, boolean flag) {
        anim.playing = false;
    }
}
