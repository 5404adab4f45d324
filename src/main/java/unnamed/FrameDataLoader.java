/*
 * Parses a little-endian binary table of sprite descriptors into SpriteInfo records and returns
 * them through getters that call copy on the stored record. load reads the whole stream and takes
 * a 16-bit entry count. For each entry it then reads two length-prefixed byte strings, a run of
 * 16-bit fields (four of them multiplied by 6554) and four single bytes. The constructor fills
 * four static six-element ID tables that all instances share. The getters need a prior successful
 * load, because entries stays null until then.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a table of entries from a binary resource stream.
 */
public final class FrameDataLoader {

    /**
     * Assigned only by load; before that any getter throws NullPointerException.
     */
    private SpriteInfo[] entries;

    /** Primary group IDs. */
    public static short[] primaryIds = new short[6];
    /** Secondary group IDs. */
    public static short[] secondaryIds = new short[6];
    /** Tertiary group IDs. */
    public static short[] tertiaryIds = new short[6];
    /** Quaternary group IDs. */
    public static short[] quaternaryIds = new short[6];

    /**
     * Every construction writes the same constants into the shared static arrays, so creating
     * further instances rewrites identical values.
     */
    public FrameDataLoader() {
        // Primary group IDs
        primaryIds[0] = (short) 1074;
        primaryIds[1] = (short) 1075;
        primaryIds[2] = (short) 1076;
        primaryIds[3] = (short) 1077;
        primaryIds[4] = (short) 1078;
        primaryIds[5] = (short) 1079;

        // Secondary group IDs
        secondaryIds[0] = (short) 1037;
        secondaryIds[1] = (short) 1038;
        secondaryIds[2] = (short) 1039;
        secondaryIds[3] = (short) 1040;
        secondaryIds[4] = (short) 1041;
        secondaryIds[5] = (short) 1042;

        // Tertiary group IDs
        tertiaryIds[0] = (short) 1068;
        tertiaryIds[1] = (short) 1069;
        tertiaryIds[2] = (short) 1070;
        tertiaryIds[3] = (short) 1071;
        tertiaryIds[4] = (short) 1072;
        tertiaryIds[5] = (short) 1073;

        // Quaternary group IDs
        quaternaryIds[0] = (short) 1004;
        quaternaryIds[1] = (short) 1005;
        quaternaryIds[2] = (short) 1006;
        quaternaryIds[3] = (short) 1007;
        quaternaryIds[4] = (short) 1008;
        quaternaryIds[5] = (short) 1009;
    }

    /**
     * Reads the descriptor from {@code stream}.
     *
     * @param stream  binary resource stream
     * @return {@code true} on success
     */
    public final boolean load(InputStream stream) {
        try {
            byte[] buf = ResourceLoader.readAll(stream);

            // ptr is a byte cursor that each field advances by its width, so the read order below
            // must match the stream layout exactly.
            int ptr = 0;
            // Low byte first: bytes 0x34, 0x12 give 0x1234. The short cast turns values of 0x8000
            // and above negative.
            short count = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
            ptr += 2;

            // A count of zero yields an empty array, for which getMaxIndex returns -1.
            entries = new SpriteInfo[count];

            for (int i = 0; i < entries.length; ++i) {
                entries[i] = new SpriteInfo();

                short tok = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                // Each byte becomes one char in the range 0 to 255, with no multi-byte decoding;
                // tok only sets the initial capacity.
                StringBuffer sb = new StringBuffer(tok);
                for (int ch = 0; ch < tok; ++ch) {
                    sb.append((char)(buf[ptr] & 0xFF));
                    ++ptr;
                }
                entries[i].setText(sb.toString());

                tok = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                sb = new StringBuffer(tok);
                for (int ch = 0; ch < tok; ++ch) {
                    sb.append((char)(buf[ptr] & 0xFF));
                    ++ptr;
                }
                entries[i].setName(sb.toString());

                entries[i].width = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                entries[i].height = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                entries[i].flags = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                entries[i].originX = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;

                // stored in tenths, scaled to 16.16 fixed point
                tok = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                // Example: a stored 15 gives 15 * 6554 = 98310, slightly above 1.5 in 16.16
                // (98304), because 6554 rounds 65536 / 10 up.
                entries[i].dataOffset = tok * 6554;

                tok = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                entries[i].length = tok * 6554;

                entries[i].originY = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                entries[i].frameCount = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                entries[i].frameWidth = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                entries[i].frameHeight = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                entries[i].actionDelay = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                entries[i].pivotY = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                entries[i].tileIndex = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;

                tok = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                entries[i].startTime = tok * 6554;

                tok = (short)((buf[ptr] & 0xFF) | ((buf[ptr + 1] & 0xFF) << 8));
                ptr += 2;
                entries[i].endTime = tok * 6554;

                // These bytes keep their sign, so 0xFF is stored as -1.
                entries[i].paletteIndex = (byte) buf[ptr++];
                entries[i].colorIndex = (byte) buf[ptr++];
                entries[i].groupIndex = (byte) buf[ptr++];
                entries[i].layer = (byte) buf[ptr++];
            }

            return true;
        } catch (IOException e) {
            // Only an IOException from readAll lands here; a buffer shorter than the counts imply
            // throws ArrayIndexOutOfBoundsException, which propagates to the caller.
            return false;
        }
    }

    public final short getMaxIndex()             { return (short)(entries.length - 1); }
    /**
     * Valid indices run from 0 to getMaxIndex; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public final SpriteInfo getEntry(int i)      { return entries[i].copy(); }
    /**
     * With zero entries this indexes -1 and throws ArrayIndexOutOfBoundsException.
     */
    public final SpriteInfo getLastEntry()       { return entries[entries.length - 1].copy(); }
}
