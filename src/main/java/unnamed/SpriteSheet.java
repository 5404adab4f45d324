package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite-sheet engine.
 *
 * <h3>Data layout inside {@code data}</h3>
 * <pre>
 *  For each of the 45 sequences, starting at seqRelOff[seq]:
 *    [0]  numFrameGroups
 *    For each frame group:
 *      [0]  groupId
 *      [1]  numSpriteRects
 *      For each sprite rect:
 *        [0]  rectIndex
 *        [1]  relDx
 *        [2]  relDy
 * </pre>
 */
public final class SpriteSheet {

    // --- Sprite-sheet data ---
    private short[][]   frameRects;
    /**
     * Offset into data of each sequence's first short, its group count.
     */
    private short[]     seqRelOff;
    private short[]     data;
    private Image[]     textures;
    /**
     * Counts how many loaded rect references use each texture. A texture is loaded on the first
     * reference and nulled when the count returns to zero. Being a byte, the count wraps past 127.
     */
    private byte[]      refCounts;
    private boolean[]   isLoaded;

    /** Simple animation slot helpers. */
    private Animation[] slots = new Animation[10];

    // --- Offset cache (avoids repeated linear scan) ---
    private static int cachedSeq = -1;
    private static int cachedFrm = -1;
    private static int cachedOff = -1;

    // -----------------------------------------------------------------------
    //  Construction
    // -----------------------------------------------------------------------

    public SpriteSheet() {
        // Fixed sizes: 19 textures, 45 sequences, 10 animation slots.
        textures  = new Image[19];
        refCounts = new byte[19];
        isLoaded  = new boolean[45];
        for (int i = 0; i < 10; ++i) {
            slots[i] = new Animation(this);
        }
        for (int i = 0; i < 19; ++i) {
            refCounts[i] = 0;
        }
        for (int i = 0; i < 45; ++i) {
            isLoaded[i] = false;
        }
    }

    // -----------------------------------------------------------------------
    //  Frame rect table
    // -----------------------------------------------------------------------

    /**
     * Loads the texture-rectangle table from {@code stream}.
     *
     * @param stream  binary stream
     * @return {@code true} on success
     */
    public final boolean loadFrames(InputStream stream) {
        try {
            byte[] buf = ResourceLoader.readAll(stream);
            // 66 records of 5 little-endian shorts, 660 bytes in total. The accessors below read
            // them as [0] texture index, [1]/[2] source offsets, [3]/[4] width/height.
            frameRects = new short[66][5];
            int ptr = 0;
            for (int i = 0; i < 66; ++i) {
                frameRects[i][0] = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                frameRects[i][1] = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                frameRects[i][2] = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                frameRects[i][3] = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                frameRects[i][4] = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // -----------------------------------------------------------------------
    //  Animation sequence header
    // -----------------------------------------------------------------------

    /**
     * Loads the animation sequence header table from {@code stream}.
     *
     * @param stream  binary stream
     * @return {@code true} on success
     */
    public final boolean loadSequences(InputStream stream) {
        try {
            byte[] buf = ResourceLoader.readAll(stream);
            int len = buf.length;
            seqRelOff = new short[45];
            Vector vec = new Vector(len);
            int ptr = 0;
            for (int seq = 0; seq < 45; ++seq) {
                // Flattens every sequence into data. A group takes 2 shorts and each rect 3 more.
                // Example: one group with 2 rects uses 1 + 2 + 6 = 9 shorts.
                seqRelOff[seq] = (short)vec.size();
                short total = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                vec.addElement(new Short(total));
                ptr += 2;
                for (int grp = 0; grp < total; ++grp) {
                    short gid = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                    vec.addElement(new Short(gid));
                    ptr += 2;
                    short rectCount = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                    vec.addElement(new Short(rectCount));
                    ptr += 2;
                    for (int r = 0; r < rectCount; ++r) {
                        short rIdx = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                        vec.addElement(new Short(rIdx));
                        ptr += 2;
                        vec.addElement(new Short((short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8))));
                        ptr += 2;
                        vec.addElement(new Short((short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8))));
                        ptr += 2;
                    }
                }
            }
            data = new short[vec.size()];
            for (int i = 0; i < data.length; ++i) {
                data[i] = ((Short)vec.elementAt(i)).shortValue();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // -----------------------------------------------------------------------
    //  Texture loading / unloading
    // -----------------------------------------------------------------------

    /**
     * Loads the textures for sequence {@code seq}.
     *
     * @param loader  resource loader
     * @param seq     sequence index
     * @return {@code true} on success
     */
    public final boolean load(ResourceLoader loader, int seq) {
        return loadSequenceFlagged(loader, seq, false);
    }

    /**
     * Loads textures for sequence {@code seq}; unless {@code keepResident}
     * is set, the sequence is marked so that {@link #unloadAll()} frees it.
     */
    public final boolean loadSequenceFlagged(ResourceLoader loader, int seq, boolean keepResident) {
        if (seq < 0 || seq >= seqRelOff.length) {
            return false;
        }

        // The first short of a sequence is its group count. Groups are used as frame indices
        // everywhere else.
        short numGroups = data[seqRelOff[seq]];

        for (int grp = 0; grp < numGroups; ++grp) {
            for (int rec = 0; rec < getFrameTotal(this, seq, grp); ++rec) {
                int ref = getFrameRef(this, seq, grp, rec);
                short texIdx = getRectLeft(ref);
                if (texIdx > -1) {
                    // Each rect reference increments the count, so unloadSequence must walk the
                    // same rects to balance it.
                    if (refCounts[texIdx] <= 0) {
                        textures[texIdx] = loader.loadImage(ResourceLoader.imageIds[texIdx]);
                    }
                    ++refCounts[texIdx];
                }
            }
        }

        // keepResident takes effect only while the sequence is not yet flagged. Once flagged,
        // later calls leave it flagged.
        if (!isLoaded[seq]) {
            isLoaded[seq] = !keepResident;
        }
        return true;
    }

    /**
     * Unloads textures associated with sequence {@code seq}.
     *
     * @param seq  sequence index
     * @return {@code true} on success
     */
    public final boolean unloadSequence(int seq) {
        if (seq < 0 || seq >= seqRelOff.length) {
            return false;
        }

        int numGroups = data[seqRelOff[seq]];
        for (int grp = 0; grp < numGroups; ++grp) {
            for (int rec = 0; rec < getFrameTotal(this, seq, grp); ++rec) {
                int ref = getFrameRef(this, seq, grp, rec);
                int texIdx = getRectLeft(ref);
                if (texIdx > -1 && refCounts[texIdx] > 0) {
                    --refCounts[texIdx];
                    if (refCounts[texIdx] <= 0) {
                        textures[texIdx] = null;
                    }
                }
            }
        }

        isLoaded[seq] = false;
        return true;
    }

    /** Unloads all loaded sequences. */
    public final void unloadAll() {
        for (int i = 0; i < 45; ++i) {
            if (isLoaded[i]) {
                unloadSequence(i);
            }
        }
        // Dropped textures become collectable, so a collection is requested right away.
        GameView.requestGc(false);
    }

    // -----------------------------------------------------------------------
    //  Drawing and queries
    // -----------------------------------------------------------------------

    public final Animation    newSlot()                           { return new Animation(this); }

    public final void drawSprite             (Graphics g, int seq, int frm, int x, int y) {
        drawClipped(g, seq, frm, x, y, true);
    }

    /**
     * Draws a frame with explicit clipping control.
     *
     * @param g            graphics context
     * @param seq          sequence index
     * @param frm          frame index
     * @param x            render X
     * @param y            render Y
     * @param keepClip     {@code true} to intersect each part's clip with the incoming clip
     */
    public final void drawClipped(Graphics g, int seq, int frm, int x, int y, boolean keepClip) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int numRects = getFrameTotal(this, seq, frm);

        for (int i = 0; i < numRects; ++i) {
            int ref    = getFrameRef(this, seq, frm, i);
            int texIdx = getRectLeft(ref);                          // texIdx stored at index 0

            // Shifts the texture by the rect's source offset so the rect lands at the frame
            // position. The clip set below hides the rest of the image.
            int partX  = (x - ((ref >= 0 && ref < frameRects.length) ? frameRects[ref][1] : (short) -1))
                         + getFrameX(this, seq, frm, i);
            int partY  = (y - ((ref >= 0 && ref < frameRects.length) ? frameRects[ref][2] : (short) -1))
                         + getFrameY(this, seq, frm, i);

            // The clip is the rect's on-screen area, its width and height taken from frameRects.
            g.setClip(x + getFrameX(this, seq, frm, i),
                      y + getFrameY(this, seq, frm, i),
                      getRectWidth(ref),
                      getRectHeight(ref));

            // Intersecting with the saved clip keeps parts from drawing outside the caller's
            // region.
            if (keepClip) {
                g.clipRect(clipX, clipY, clipW, clipH);
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT. A rect without texture draws nothing.
            if (texIdx > -1) {
                g.drawImage(textures[texIdx], partX, partY, 20);
            }
        }

        // Restore clip
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Returns -1 for an out-of-range sequence.
     */
    public final short  getFrameCount       (int seq)            { if (seq < 0 || seq >= seqRelOff.length) return -1; return data[seqRelOff[seq]]; }

    /**
     * Spans frame 0 only, ignoring frm. With no rects the result is -19998.
     */
    public final int    getMaxWidth         (int seq, int frm) {
        int minX   = 9999;
        int maxX   = -9999;
        int total  = getFrameTotal(this, seq, 0);
        for (int i = 0; i < total; ++i) {
            int ref = getFrameRef(this, seq, 0, i);
            int fx  = getFrameX(this, seq, 0, i);
            int ex  = fx + getRectWidth(ref);
            if (fx < minX) minX = fx;
            if (ex > maxX) maxX = ex;
        }
        return maxX - minX;
    }

    public final int    getFrameHeight      (int seq, int frm) {
        int minY   = 9999;
        int maxY   = -9999;
        int total  = getFrameTotal(this, seq, 0);
        for (int i = 0; i < total; ++i) {
            int ref = getFrameRef(this, seq, 0, i);
            int fy  = getFrameY(this, seq, 0, i);
            int ey  = fy + getRectHeight(ref);
            if (fy < minY) minY = fy;
            if (ey > maxY) maxY = ey;
        }
        return maxY - minY;
    }

    // -----------------------------------------------------------------------
    //  Private helpers
    // -----------------------------------------------------------------------

    /**
     * Walks the animation-sequence header to compute the data offset of
     * the per-frame-group record for sequence {@code masterSeq}.
     */
    private static int computeOffset(SpriteSheet inst, int masterSeq, int frm) {
        // off starts at group 0's rect count. Each earlier group adds rectCount * 3 + 2, which
        // skips its rects plus the next group's count and id. Example: seqRelOff = 10 and group 0
        // with 2 rects put group 1's count at 12 + 6 + 2 = 20.
        if (cachedSeq != masterSeq || cachedFrm != frm) {
            int off = inst.seqRelOff[masterSeq] + 1 + 1; // skip numGroups, groupId
            for (int k = frm - 1; k >= 0; --k) {
                off += (inst.data[off] * 3) + 2;
            }
            cachedSeq = masterSeq;
            cachedFrm = frm;
            cachedOff = off;
        }
        return cachedOff;
    }

    /**
     * The short just before the rect count is the group id.
     */
    public static short getPrevFrameRef(SpriteSheet inst, int seq, int frm) {
        return inst.data[computeOffset(inst, seq, frm) - 1];
    }

    private static short getFrameTotal    (SpriteSheet inst, int seq, int frm)           { return inst.data[computeOffset(inst, seq, frm)]; }
    private static short getFrameRef      (SpriteSheet inst, int seq, int frm, int rect) { return inst.data[computeOffset(inst, seq, frm) + 1 + (rect * 3)]; }
    private static short getFrameX        (SpriteSheet inst, int seq, int frm, int rect) { return inst.data[computeOffset(inst, seq, frm) + 2 + (rect * 3)]; }
    private static short getFrameY        (SpriteSheet inst, int seq, int frm, int rect) { return inst.data[computeOffset(inst, seq, frm) + 3 + (rect * 3)]; }

    // Rect accessors
    private short getRectLeft  (int i) { return (i < 0 || i >= frameRects.length) ? -1 : frameRects[i][0]; }
    private short getRectWidth (int i) { return (i < 0 || i >= frameRects.length) ? -1 : frameRects[i][3]; }
    private short getRectHeight(int i) { return (i < 0 || i >= frameRects.length) ? -1 : frameRects[i][4]; }

    // -----------------------------------------------------------------------
    //  Animation slot management (ten slots)
    // -----------------------------------------------------------------------

    /**
     * Searches up to 10 slots for a free or matching slot and starts
     * {@code seq} on it.
     *
     * @param seq        sequence to play
     * @param keepClip   not used
     * @param loop       {@code true} to loop
     * @return {@code true} if a slot was obtained
     */
    public final boolean acquireSlot(int seq, boolean keepClip, boolean loop) {
        // A slot already playing seq counts as success. Otherwise the first idle slot is used, and
        // false is returned when all ten are busy.
        int unused = -1;
        for (int i = 0; i < 10; ++i) {
            if (Animation.isPlaying(slots[i])) {
                if (Animation.getCurrentSeq(slots[i]) == seq) return true;
            } else if (unused < 0) {
                unused = i;
            }
        }
        if (unused < 0) return false;

        Animation.start(slots[unused], seq, true, loop);
        Animation.clearReverse(slots[unused], false);
        return true;
    }

    /**
     * Advances every slot by {@code delta}.
     *
     * @param delta  elapsed time
     */
    public final void updateSlots(long delta) {
        for (int i = 0; i < 10; ++i) {
            if (slots[i] != null) {
                Animation.advance(slots[i], delta);
            }
        }
    }

    /**
     * Renders the slot playing {@code seq} at ({@code x}, {@code y}).
     *
     * @param g    graphics context
     * @param seq  sequence to render
     * @param x    render X
     * @param y    render Y
     * @return {@code true} if a matching slot was found
     */
    public final boolean drawSlot(Graphics g, int seq, int x, int y) {
        // Draws only the first slot whose current sequence matches, whether or not it is still
        // playing.
        for (int i = 0; i < 10; ++i) {
            if (slots[i] != null && Animation.getCurrentSeq(slots[i]) == seq) {
                Animation.paint(slots[i], g, x, y);
                return true;
            }
        }
        return false;
    }

    /** Stops all slots. */
    public final void reset() {
        for (int i = 0; i < 10; ++i) {
            Animation.stop(slots[i], false);
        }
    }
}
