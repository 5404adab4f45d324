package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drives frame-by-frame playback of a {@link FrameSource} sequence.
 *
 * <p>Call {@link #advance(int)} once per game tick and {@link #draw} to render.
 * State queries are available through the getter methods.</p>
 */
public final class AnimationPlayer {

    /**
     * index stays -1 until the first play, and draw checks that value.
     */
    private FrameSource source;
    private int         index   = -1;
    private int         frame   = 0;
    private int         tick    = 0;
    private boolean     active  = false;
    private boolean     loop    = false;
    private boolean     reverse = false;

    public AnimationPlayer(FrameSource src) {
        source = src;
    }

    // ------------------------------------------------------------------
    // Playback
    // ------------------------------------------------------------------

    /**
     * Adds time to the tick counter and steps forward (or backward) by one
     * frame once the current frame's duration is exceeded.
     *
     * @param unused  time to add to the tick counter
     */
    public final void advance(int unused) {
        if (!active || source == null) {
            return;
        }
        tick += unused;
        // A frame ends only once tick strictly exceeds its duration. The excess carries over:
        // duration 100 and tick 130 advance one frame and leave tick at 30.
        if (tick > source.getFrameDuration(index, frame)) {
            if (reverse) {
                tick -= source.getFrameDuration(index, frame);
                if (tick < 0) tick = 0;
                --frame;
                // In reverse, reaching frame 0 either wraps to the last frame when looping or
                // stops at frame 0.
                if (frame <= 0) {
                    if (loop) {
                        frame = source.getFrameCount(index) - 1;
                    } else {
                        frame  = 0;
                        active = false;
                    }
                }
            } else {
                tick -= source.getFrameDuration(index, frame);
                if (tick < 0) tick = 0;
                ++frame;
                // Forward playback without looping holds the last frame and clears active.
                if (frame >= source.getFrameCount(index)) {
                    if (loop) {
                        frame = 0;
                    } else {
                        frame  = source.getFrameCount(index) - 1;
                        active = false;
                    }
                }
            }
        }
    }

    /**
     * Starts playing a new sequence.
     *
     * @param seq         sequence or animation index
     * @param forceRestart {@code false} to resume if the same sequence is already playing
     * @param loopAnim    {@code true} to loop continuously
     */
    public final void play(int seq, boolean forceRestart, boolean loopAnim) {
        // A new or forced sequence rewinds to the start for its direction. Playing the same
        // sequence again resumes, clamping only an out-of-range frame.
        if (forceRestart || index != seq) {
            index = seq;
            if (reverse) {
                frame = source.getFrameCount(index) - 1;
            } else {
                frame = 0;
            }
            tick = 0;
        } else if (frame >= source.getFrameCount(index)) {
            frame = 0;
        } else if (frame < 0) {
            frame = source.getFrameCount(index) - 1;
        }
        active = true;
        loop   = loopAnim;
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    public final void draw(Graphics g, int x, int y) {
        // Nothing is drawn before the first play, because index is still -1.
        if (source != null && index >= 0) {
            source.drawFrame(g, index, frame, x, y);
        }
    }

    // ------------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------------

    public final void setForward(boolean v) { reverse = false; }
    public final void stop(boolean reset)   { active  = false; }

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    /** @return index of the currently playing sequence */
    public final int     getIndex()     { return index; }
    /** @return current frame within the sequence */
    public final int     getFrame()     { return frame; }
    /** @return {@code true} when the animation is running */
    public final boolean isPlaying()    { return active; }
}
