package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Image2D;

/**
 * Composes an RGB texture from indexed pieces. Each piece is coloured by its own palette, then
 * copied into the base; build turns the base into an Image2D of the base's size, which must be a
 * power of two for a texture.
 */
final class TextureBuilder {
    private int width;
    private int height;
    private byte[] indexes;
    private byte[] rgb;
    private Image2D image;

    /** Stream order: width, height, then one palette index per pixel, row by row. */
    public TextureBuilder(InputStream in) {
        try {
            DataInputStream stream = new DataInputStream(in);
            width = stream.readShort();
            height = stream.readShort();
            // One palette index byte per pixel.
            indexes = new byte[width * height];
            stream.readFully(indexes);
            stream.close();
        } catch (IOException e) {
        }
    }

    /** Stream order: colour count, then red, green and blue per colour. */
    public final void loadPalette(InputStream in) {
        try {
            DataInputStream stream = new DataInputStream(in);
            byte[] palette = new byte[stream.readShort() * 3];
            stream.readFully(palette);
            stream.close();
            // rgb exists only after loadPalette; blit and build need it on both the source and
            // this builder.
            rgb = new byte[indexes.length * 3];
            for (int i = 0; i < indexes.length; i++) {
                // The byte is read as unsigned, 0..255: index 200 reads bytes 600..602, so every
                // index must be below the colour count.
                int p = (indexes[i] & 0xFF) * 3;
                rgb[i * 3] = palette[p];
                rgb[i * 3 + 1] = palette[p + 1];
                rgb[i * 3 + 2] = palette[p + 2];
            }
        } catch (IOException e) {
        }
    }

    /** Copies the coloured w x h piece of src to (x, y); it must lie inside this image. */
    public final void blit(TextureBuilder src, int x, int y, int w, int h) {
        for (int row = 0; row < h; row++) {
            // The piece comes from the top-left of src, whose rows are src.width * 3 bytes apart;
            // with width 64, x 8 and y 2 the first row lands at (2 * 64 + 8) * 3 = 408.
            System.arraycopy(src.rgb, row * src.width * 3, rgb, ((y + row) * width + x) * 3, w * 3);
        }
    }

    public final void build() {
        // Image2D.RGB takes three bytes per pixel, row by row, which is the layout of rgb.
        image = new Image2D(Image2D.RGB, width, height, rgb);
    }

    public final Image2D getImage() {
        return image;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
