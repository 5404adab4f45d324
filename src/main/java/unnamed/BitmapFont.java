/*
 * Draws and measures byte strings from a glyph image. The font uses either a grid of equal cells
 * indexed by code, or a table of variable-width glyphs that gives source x, source y and width per
 * code. parse reads a resource stream to choose the layout and build the font. draw trims the text
 * at its first negative byte, measures it for anchoring, then copies each glyph with drawRegion,
 * advancing by cell or glyph width plus gap and any kerning. measure uses the same advance rule,
 * so anchored text lines up with what draw places.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {
    // 0 = fixed-width
    // 1 = variable-width with kerning
    private int layout;

    private Image image;

    private int cellHeight;
    private int gap;

    // only for layout 0
    private int cellWidth;
    private int columns;

    // only for layout 1
    private int[][] glyphs;
    private boolean kerning;

    private BitmapFont(int layout, Image image, int height, int gap, int cellWidth, int cols, int[][] glyphs, boolean hasKerning) {
        this.layout = layout;
        this.image = image;
        this.cellHeight = height;
        this.gap = gap;

        // Case 0 has no break and falls into case 1, so fixed-width fonts also store the glyph
        // table and kerning flag they are given.
        switch (this.layout) {
            case 0:
                this.cellWidth = cellWidth;
                this.columns = cols;
            case 1:
                this.glyphs = glyphs;
                this.kerning = hasKerning;
        }
    }

    public final void draw(Graphics g, byte[] text, int offset, int length, int x, int y, int anchor) {
        int i;
        // Counts leading non-negative bytes, stopping at length, at the end of the array, or at
        // the first negative byte.
        for (i = 0; i < length && offset + i < text.length && text[offset + i] >= 0; i++) {
            continue;
        }

        if (i < length) {
            length = i;
        }

        // i becomes the number of glyphs to draw. With a 10-byte array, offset 6 and length 8, the
        // loop stops at 4, length becomes 4, and i is 10-6 = 4.
        if (offset + length < text.length) {
            i = length;
        } else {
            i = text.length - offset;
        }

        if (offset < 0) {
            offset = 0;
        }

        // Apply horizontal alignment
        if ((anchor & 8) != 0) {
            // Bits 8 and 1 are Graphics.RIGHT and Graphics.HCENTER. A 37-pixel string centred
            // moves left by 18.
            x -= measure(text, offset, i);
        } else if ((anchor & 1) != 0) {
            x -= measure(text, offset, i) >> 1;
        }

        // Apply vertical alignment
        if ((anchor & 2) != 0) {
            // Bits 2 and 32 are Graphics.VCENTER and Graphics.BOTTOM, measured against the cell
            // height.
            y -= cellHeight >> 1;
        } else if ((anchor & 32) != 0) {
            y -= cellHeight;
        }

        if (layout == 0) {
            for (int j = 0; j < i; j++) {
                // Glyph j lands at x + j*(cellWidth+gap); with cells 6 wide and gap 1, the third
                // glyph is at x+14.
                drawGlyph(g, text[offset++], x + j * (cellWidth + gap), y);
            }
        } else {
            // kern stays 0 for the first glyph and whenever kerning is off; otherwise it is
            // recomputed for each pair.
            int kern = 0;
            for (int j = 0; j < i; j++, offset++) {
                byte c1 = text[offset];
                if (j > 0) {
                    byte c0 = text[offset - 1];
                    if (kerning) {
                        kern = getKerning(c0, c1);
                    }
                }
                // The pair's kern shifts this glyph and is also added to the advance, matching the
                // sum in measure.
                drawGlyph(g, c1, x + kern, y);
                x += getCharWidth(c1) + kern + gap;
            }
        }
    }

    private void drawGlyph(Graphics g, int c, int x, int y) {
        int width = layout == 0 ? cellWidth : getCharWidth(c);

        if (layout == 0) {
            // Codes fill the grid row by row: with 16 columns, code 35 is column 3, row 2, read
            // from (3*cellWidth, 2*cellHeight).
            int col = c % columns;
            int row = c / columns;

            g.drawRegion(image, cellWidth * col, cellHeight * row, width, cellHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
        } else if (width > 0) {
            // Codes past the glyph table measure 0 wide and draw nothing.
            g.drawRegion(image, glyphs[c][0], glyphs[c][1], width, cellHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Negative codes measure 0. A fixed layout gives cellWidth for any other code; a variable
     * layout reads the width from the table, or 0 past its end.
     */
    public final int getCharWidth(int c) {
        int width = 0;

        if (c >= 0) {
            if (layout == 0) {
                width = cellWidth;
            } else if (c < glyphs.length) {
                width = glyphs[c][2];
            }
        }

        return width;
    }

    public final int measure(byte[] text, int offset, int length) {
        if (layout == 0) {
            // Fixed layout ignores the bytes: 5 characters of width 6 with gap 1 give 5*7-1 = 34.
            return length * (cellWidth + gap) - gap;
        }

        if (length == 0) {
            return 0;
        }

        int width = 0;
        int kern = 0;

        // Also stops at a negative byte, matching the cutoff in draw.
        for (int i = 0; i < length && text[offset] >= 0; i++, offset++) {
            byte c1 = text[offset];
            if (i > 0) {
                byte c0 = text[offset - 1];
                if (kerning) {
                    kern = getKerning(c0, c1);
                }
            }
            // Widths 4 and 5, gap 1 and a kern of -1 on the second glyph add up to 5+5, and the
            // final subtraction gives 9.
            width += getCharWidth(c1) + kern + gap;
        }

        // Drops the gap counted after the last glyph.
        return width - gap;
    }

    public final int getHeight() {
        return cellHeight;
    }

    public final int getSpacing() {
        return gap;
    }

    private int getKerning(int _c0, int c1) {
        int c0 = _c0;
        int kern;

        // Codes 81 to 106 are shifted down by 49 onto 32 to 57, so both ranges share the pair
        // rules below; only the first code is remapped.
        if (c0 >= 81 && c0 <= 106) {
            c0 -= 49;
        }

        // Fixed-width fonts never kern.
        if (layout == 0) {
            kern = 0;
        } else {
            // The listed pairs pull the second glyph left by 1 or 2 pixels; every other pair gives
            // 0.
            switch (c0) {
                case 32:
                case 43:
                    switch (c1) {
                        case 34:
                        case 38:
                        case 53:
                            kern = -1;
                            break;
                        case 51:
                        case 56:
                            kern = -2;
                            break;
                        default:
                            kern = 0;
                    }
                    break;
                case 35:
                case 50:
                    switch (c1) {
                        case 51:
                        case 53:
                        case 56:
                            kern = -1;
                            break;
                        default:
                            kern = 0;
                    }
                    break;
                case 47:
                case 51:
                case 56:
                    switch (c1) {
                        case 32:
                        case 41:
                        case 21:
                        case 23:
                            kern = -2;
                            break;
                        default:
                            kern = 0;
                    }
                    break;
                default:
                    kern = 0;
            }
        }

        return kern;
    }

    public static final BitmapFont load(ResourceLoader resourceLoader, int resourceId, int gap) {
        int[] dw = {0, 0, 0, 0};
        // Builds the font through parse with a gap of 1 and kerning off.
        return parse(resourceLoader, resourceId, 1, false);
    }

    /**
     * Reads, in order: a short image slot, a short layout, a short cell height, a byte, and a
     * short glyph count. A fixed layout then has two shorts for cell width and columns; a variable
     * layout has three shorts per glyph. Unknown layouts and read errors give null.
     */
    private static BitmapFont parse(ResourceLoader resourceLoader, int resourceId, int gap, boolean useKerning) {
        BitmapFont font;
        DataInputStream stream = null;

        try {
            stream = new DataInputStream(resourceLoader.openStream(resourceId));
            // The first short indexes Callback.slotIndices; a value outside it throws instead of
            // returning null.
            int img_idx = Callback.slotIndices[stream.readShort()];

            int layout = stream.readShort();
            int heightPx = stream.readShort();

            // The image is loaded before the layout is checked, so a bad layout still loads it.
            Image image = resourceLoader.loadImage(img_idx);
            if (layout != 0 && layout != 1) {
                return null;
            }

            int idx = stream.readByte();
            int length = stream.readShort();

            switch (layout) {
                case 0: {
                    int cellWidth = stream.readShort();
                    int cols = stream.readShort();
                    font = new BitmapFont(0, image, heightPx, gap, cellWidth, cols, null, false);
                    break;
                }
                case 1: {
                    // Each glyph is stored as source x, source y and width, the order drawGlyph
                    // and getCharWidth index.
                    int[][] glyphs = new int[length][3];
                    for (int i = 0; i < length; i++) {
                        for (int j = 0; j < 3; j++) {
                            glyphs[i][j] = stream.readShort();
                        }
                    }
                    font = new BitmapFont(1, image, heightPx, gap, -1, -1, glyphs, false);
                    break;
                }
                default: {
                    return null;
                }
            }

            return font;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
