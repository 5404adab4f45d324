package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws chars from one image, each glyph a rectangle of the font's height. A char the font lacks
 * is drawn and measured with the fallback font; without one it is skipped and measures 0.
 */
public final class TextFont {
    private Image image;
    private int height;
    private int gap;

    // glyph number + 1 per char code 0..255; 0 = not in this font
    private short[] index = new short[256];
    // x, y, width per glyph
    private short[] glyphs;

    // only for fonts loaded with kerning: pairs as (c0 << 8 | c1), and the pen shift of each
    private int[] kernPairs = new int[0];
    private byte[] kernShifts;

    private TextFont fallback;

    private TextFont() {
    }

    public static TextFont load(ResourceLoader resourceLoader, int resourceId, int gap) {
        // No kerning section is read, so kern always gives 0.
        return loadFlagged(resourceLoader, resourceId, gap, false);
    }

    /**
     * Stream order: image resource id, height, glyph count, then per glyph its char code, x, y and
     * width; with kerning, a pair count and per pair both char codes and the shift. Any read error
     * gives null.
     */
    public static TextFont loadFlagged(ResourceLoader resourceLoader, int resourceId, int gap, boolean kerning) {
        try {
            DataInputStream stream = new DataInputStream(resourceLoader.openStream(resourceId));
            TextFont font = new TextFont();
            font.image = resourceLoader.loadImage(stream.readShort());
            font.height = stream.readShort();
            font.gap = gap;
            int count = stream.readShort();
            // Three shorts per glyph: x, y and width.
            font.glyphs = new short[count * 3];
            for (int i = 0; i < count; i++) {
                // The glyph number is stored plus one, so the default 0 marks a code the font
                // lacks; a repeated code keeps the later glyph.
                font.index[stream.readUnsignedByte()] = (short) (i + 1);
                font.glyphs[i * 3] = stream.readShort();
                font.glyphs[i * 3 + 1] = stream.readShort();
                font.glyphs[i * 3 + 2] = stream.readShort();
            }
            if (kerning) {
                count = stream.readShort();
                font.kernPairs = new int[count];
                font.kernShifts = new byte[count];
                for (int i = 0; i < count; i++) {
                    // First char in the high byte: 'A' then 'V' gives 0x4156.
                    font.kernPairs[i] = stream.readUnsignedByte() << 8 | stream.readUnsignedByte();
                    font.kernShifts[i] = stream.readByte();
                }
            }
            stream.close();
            return font;
        } catch (IOException e) {
            return null;
        }
    }

    public final void setFallback(TextFont fallback) {
        this.fallback = fallback;
    }

    public final int getHeight() {
        return height;
    }

    private int glyph(char c) {
        // Chars from 256 up never have a glyph here and go to the fallback.
        return c < 256 ? index[c] - 1 : -1;
    }

    private int kern(char c0, char c1) {
        // Searched from the end, so a pair listed twice uses its last shift.
        for (int i = kernPairs.length - 1; i >= 0; i--) {
            if (kernPairs[i] == (c0 << 8 | c1)) {
                return kernShifts[i];
            }
        }
        return 0;
    }

    public final int charWidth(char c) {
        int i = glyph(c);
        if (i >= 0) {
            return glyphs[i * 3 + 2];
        }
        // Only the width comes from the fallback; gap and kerning are this font's.
        return fallback != null ? fallback.charWidth(c) : 0;
    }

    /**
     * Width without the trailing gap; stops at the first '\0'.
     */
    public final int charsWidth(char[] chars, int offset, int length) {
        int width = 0;
        for (int i = 0; i < length && chars[offset + i] != '\0'; i++) {
            if (i > 0) {
                // Gap and kern fall only between chars, so widths 5 and 6 with gap 1 and no kern
                // give 5 + 1 + 6 = 12.
                width += gap + kern(chars[offset + i - 1], chars[offset + i]);
            }
            width += charWidth(chars[offset + i]);
        }
        return width;
    }

    public final int stringWidth(String s) {
        return charsWidth(s.toCharArray(), 0, s.length());
    }

    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawChars(g, s.toCharArray(), 0, s.length(), x, y, anchor);
    }

    /**
     * Anchors as Graphics: HCENTER/RIGHT move x by the width, VCENTER/BOTTOM/BASELINE move y by
     * the height (the glyphs have no part below the baseline). Stops at the first '\0'.
     */
    public final void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
        // Anchor bits as in Graphics: 8 RIGHT, 1 HCENTER, 2 VCENTER, 32 BOTTOM and 64 BASELINE (96
        // is both).
        if ((anchor & 8) != 0) {
            x -= charsWidth(chars, offset, length);
        } else if ((anchor & 1) != 0) {
            // Half the width, rounded down: a width of 13 moves x by 6.
            x -= charsWidth(chars, offset, length) >> 1;
        }
        if ((anchor & 2) != 0) {
            y -= height >> 1;
        } else if ((anchor & 96) != 0) {
            y -= height;
        }
        for (int i = 0; i < length && chars[offset + i] != '\0'; i++) {
            char c = chars[offset + i];
            if (i > 0) {
                // The kern is added before the char is drawn, as charsWidth counts it, so
                // RIGHT-anchored text ends at the given x.
                x += kern(chars[offset + i - 1], c);
            }
            drawChar(g, c, x, y);
            // The gap also follows the last char, but x is not used after the loop.
            x += charWidth(c) + gap;
        }
    }

    private void drawChar(Graphics g, char c, int x, int y) {
        int i = glyph(c);
        if (i >= 0) {
            // Every glyph is cut at the font's height from its y; the rectangle must lie inside
            // the image.
            g.drawRegion(image, glyphs[i * 3], glyphs[i * 3 + 1], glyphs[i * 3 + 2], height, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
        } else if (fallback != null) {
            // The fallback draws at the same top-left, with its own height.
            fallback.drawChar(g, c, x, y);
        }
    }
}
