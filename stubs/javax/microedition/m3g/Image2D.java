// Stand-in for JSR-184 (javax.microedition.m3g) for MicroEmulator, which lacks it.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
	public static final int ALPHA = 96;
	public static final int LUMINANCE = 97;
	public static final int LUMINANCE_ALPHA = 98;
	public static final int RGB = 99;
	public static final int RGBA = 100;

	int format, width, height;
	boolean mutable;
	/** Pixels as JSR-184 bytes (mutable images and byte-array images), or the lcdui Image. */
	byte[] pixels;
	Image image;

	/** A mutable image, all zero. */
	public Image2D(int format, int width, int height) {
		this(format, width, height, null);
		mutable = true;
	}

	public Image2D(int format, int width, int height, byte[] image) {
		if (format < ALPHA || format > RGBA || width <= 0 || height <= 0) throw new IllegalArgumentException();
		this.format = format;
		this.width = width;
		this.height = height;
		pixels = new byte[width * height * bpp()];
		// A null array leaves the pixels zero and a short one gives
		// ArrayIndexOutOfBoundsException, where JSR-184 throws NullPointerException and
		// IllegalArgumentException.
		if (image != null) System.arraycopy(image, 0, pixels, 0, pixels.length);
	}

	/** From a javax.microedition.lcdui.Image. */
	public Image2D(int format, Object image) {
		if (format < ALPHA || format > RGBA) throw new IllegalArgumentException();
		this.format = format;
		// A non-Image argument fails here with ClassCastException, where JSR-184 throws
		// IllegalArgumentException.
		this.image = (Image) image;
		width = this.image.getWidth();
		height = this.image.getHeight();
	}

	private int bpp() { return format == RGB ? 3 : format == RGBA ? 4 : format == LUMINANCE_ALPHA ? 2 : 1; }

	public void set(int x, int y, int width, int height, byte[] image) {
		if (!mutable) throw new IllegalStateException();
		if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > this.width || y + height > this.height)
			throw new IllegalArgumentException();
		int b = bpp();
		for (int r = 0; r < height; r++)
			System.arraycopy(image, r * width * b, pixels, ((y + r) * this.width + x) * b, width * b);
	}

	public int getFormat() { return format; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }
}
