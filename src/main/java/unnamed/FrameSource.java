package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The racing game's sprite engine: sub-image rects, frame sequences, a palette, texture sheets
 * loaded by resource index, and ten animation slots.
 *
 * <h3>Data files (big-endian, read through DataInputStream)</h3>
 * <pre>
 *  image.dat     short n; n rects of 5 shorts: sheet slot (position in KeyTable.keyCodes),
 *                srcX, srcY, width, height
 *  animdata.dat  short seqCount; per sequence: short frameCount; per frame: short duration (ms),
 *                short partCount, then per part: short rect, dx, dy. A rect below 0 is an anchor
 *                that is not drawn, only read through frameOffsetX/Y.
 *  color.dat     short n; n ints 0xRRGGBB
 * </pre>
 * A part is drawn with its top-left corner at the frame position plus (dx, dy).
 */
public final class FrameSource {

    /** Per rect: sheet slot, srcX, srcY, width, height. */
    private short[][]   rects;
    /** Per sequence and frame: duration, then (rect, dx, dy) for each part. */
    private short[][][] frames;
    private int[]       colors;
    /**
     * Indexed by the position of a resource index in KeyTable.keyCodes, not by the resource index
     * itself.
     */
    private Image[]     sheets = new Image[KeyTable.keyCodes.length];
    /** Sheets loaded by loadSheet and not unloaded since; load() brings back any that are missing. */
    private boolean[]   wanted = new boolean[KeyTable.keyCodes.length];
    private ResourceLoader loader;
    private AnimationPlayer[] slots = new AnimationPlayer[10];
    /** Set by activate(): the next update does not advance the slots. */
    private boolean     resumed;

    public FrameSource() {
        for (int i = 0; i < slots.length; ++i) {
            slots[i] = new AnimationPlayer(this);
        }
    }

    // -----------------------------------------------------------------------
    //  Loading
    // -----------------------------------------------------------------------

    public final boolean loadSubimages(ResourceLoader loader) {
        try {
            DataInputStream in = new DataInputStream(loader.openStream(11));
            rects = new short[in.readShort()][];
            for (int i = 0; i < rects.length; ++i) {
                rects[i] = readShorts(in, new short[5], 0);
            }
            in.close();
            return true;
        } catch (Exception e) {
            // IOException, or NullPointerException for a missing file
            return false;
        }
    }

    public final boolean loadAnims(ResourceLoader loader) {
        try {
            DataInputStream in = new DataInputStream(loader.openStream(1));
            frames = new short[in.readShort()][][];
            for (int seq = 0; seq < frames.length; ++seq) {
                frames[seq] = new short[in.readShort()][];
                for (int frm = 0; frm < frames[seq].length; ++frm) {
                    short duration = in.readShort();
                    // The array holds 1 short plus 3 per part, and slot 0 holds the duration, so
                    // part n starts at 1 + 3n. For example, 2 parts give 7 shorts.
                    short[] parts = frames[seq][frm] = new short[1 + in.readShort() * 3];
                    parts[0] = duration;
                    readShorts(in, parts, 1);
                }
            }
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike the other loaders this reports nothing. On failure colors is left null or partly
     * filled.
     */
    public final void loadColors(ResourceLoader loader) {
        try {
            DataInputStream in = new DataInputStream(loader.openStream(6));
            colors = new int[in.readShort()];
            for (int i = 0; i < colors.length; ++i) {
                colors[i] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /** Fills a from index from on. */
    private static short[] readShorts(DataInputStream in, short[] a, int from) throws IOException {
        for (int i = from; i < a.length; ++i) {
            a[i] = in.readShort();
        }
        return a;
    }

    /**
     * Loads the PNG at resource index resIdx into its sheet slot. Returns false only when the file
     * is there but did not load (short of memory), so that the caller's retry can succeed; a
     * missing file gives true and its parts are not drawn.
     */
    public final boolean loadSheet(ResourceLoader loader, int resIdx) {
        int slot = slotOf(resIdx);
        // Kept for load(), which later reloads wanted sheets through this same loader.
        this.loader = loader;
        // Marked wanted before loading, so load() tries again even when this attempt fails.
        wanted[slot] = true;
        // Opening the stream tells a missing file (null) apart from one that exists but whose
        // image did not load.
        if (sheets[slot] == null && (sheets[slot] = loader.loadImage(resIdx)) == null) {
            InputStream in = loader.openStream(resIdx);
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
                return false;
            }
        }
        return true;
    }

    public final void unloadSheet(int resIdx) {
        int slot = slotOf(resIdx);
        wanted[slot] = false;
        sheets[slot] = null;
    }

    /** Reloads every wanted sheet that is not in memory. */
    public final void load() {
        // Uses the loader of the last loadSheet call. When no sheet is wanted, loader is never
        // touched.
        for (int i = 0; i < sheets.length; ++i) {
            if (wanted[i] && sheets[i] == null) {
                sheets[i] = loader.loadImage(KeyTable.keyCodes[i]);
            }
        }
    }

    private static int slotOf(int resIdx) {
        // Loops until a match is found, so a resIdx absent from KeyTable.keyCodes runs past the
        // end and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; ; ++i) {
            if (KeyTable.keyCodes[i] == resIdx) {
                return i;
            }
        }
    }

    // -----------------------------------------------------------------------
    //  Palette and drawing
    // -----------------------------------------------------------------------

    public final void setColor(Graphics g, int idx) {
        g.setColor(colors[idx]);
    }

    /** setColor under the name GameScreen calls. */
    public final void drawFrame(Graphics g, int idx) { setColor(g, idx); }

    /** drawFrame under the name RaceCanvas calls. */
    public final void drawSpriteFrame(Graphics g, int seq, int frm, int x, int y) { drawFrame(g, seq, frm, x, y); }

    /** Draws frame frm of sequence seq, each part clipped to its rect and to the incoming clip. */
    public final void drawFrame(Graphics g, int seq, int frm, int x, int y) {
        // The incoming clip is saved so each part can be intersected with it and it can be
        // restored afterwards.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        short[] parts = frames[seq][frm];
        for (int k = 1; k < parts.length; k += 3) {
            if (parts[k] >= 0) {
                short[] rect = rects[parts[k]];
                if (sheets[rect[0]] != null) {
                    int px = x + parts[k + 1];
                    int py = y + parts[k + 2];
                    // Clipping to the rect's size shows only that sub-image. The whole sheet is
                    // drawn shifted by srcX/srcY so the sub-image lands at px, py.
                    g.setClip(px, py, rect[3], rect[4]);
                    // Intersected with the caller's clip so no part draws outside it.
                    g.clipRect(clipX, clipY, clipW, clipH);
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    g.drawImage(sheets[rect[0]], px - rect[1], py - rect[2], 20);
                }
            }
        }
        // Restores the caller's clip, which the per-part setClip calls replaced.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // -----------------------------------------------------------------------
    //  Metrics
    // -----------------------------------------------------------------------

    public final int getFrameCount(int seq) {
        return frames[seq].length;
    }

    public final int getFrameDuration(int seq, int frm) {
        return frames[seq][frm][0];
    }

    public final int frameWidth(int seq, int frm) {
        return extent(seq, frm, 1, 3);
    }

    /** frameWidth under the name RaceCanvas calls. */
    public final int getFrameWidth(int seq, int frm) { return frameWidth(seq, frm); }

    public final int frameHeight(int seq, int frm) {
        return extent(seq, frm, 2, 4);
    }

    /** The x offset of part n of a frame. */
    public final int frameOffsetX(int seq, int frm, int n) {
        // Part n's dx sits at index 1 + 3n + 1. Anchor parts (rect below 0) count toward n like
        // drawn ones.
        return frames[seq][frm][n * 3 + 2];
    }

    public final int frameOffsetY(int seq, int frm, int n) {
        return frames[seq][frm][n * 3 + 3];
    }

    /** The span of the drawn parts along one axis: offset at part[axis], size at rect[size]. */
    private int extent(int seq, int frm, int axis, int size) {
        short[] parts = frames[seq][frm];
        // With no drawn part, max stays below min and the extent is 0. For example, parts at dx 0
        // and dx 5, both 10 wide, span 0..15, giving 15.
        int min = 9999;
        int max = -9999;
        for (int k = 1; k < parts.length; k += 3) {
            if (parts[k] >= 0) {
                min = Math.min(min, parts[k + axis]);
                max = Math.max(max, parts[k + axis] + rects[parts[k]][size]);
            }
        }
        return max > min ? max - min : 0;
    }

    // -----------------------------------------------------------------------
    //  Animation slots
    // -----------------------------------------------------------------------

    /**
     * Plays seq on the slot that last played it, else on the first idle slot; with every slot busy
     * nothing starts.
     */
    public final void play(int seq, boolean restart, boolean loop) {
        AnimationPlayer idle = null;
        for (int i = 0; i < slots.length; ++i) {
            // A slot whose index is already seq takes it before any idle slot, whatever its
            // playing state.
            if (slots[i].getIndex() == seq) {
                slots[i].play(seq, restart, loop);
                return;
            }
            if (idle == null && !slots[i].isPlaying()) {
                idle = slots[i];
            }
        }
        if (idle != null) {
            idle.play(seq, restart, loop);
        }
    }

    public final void update(int ms) {
        // The first tick after activate() can carry the whole hidden time, so it is dropped
        // instead of played through.
        if (resumed) {
            resumed = false;
            return;
        }
        for (int i = 0; i < slots.length; ++i) {
            slots[i].advance(ms);
        }
    }

    /** Draws the slot that plays seq, if any. */
    public final void drawSprite(Graphics g, int seq, int x, int y) {
        for (int i = 0; i < slots.length; ++i) {
            // Only the first slot holding seq is drawn.
            if (slots[i].getIndex() == seq) {
                slots[i].draw(g, x, y);
                return;
            }
        }
    }

    /** Called after the game was hidden: the time spent hidden is not played through. */
    public final void activate() {
        resumed = true;
    }
}
