package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import bundle.Device;

/**
 * The racing game's sprite engine reads back what its data files give it (test data under
 * /unnamed/fs: two rects on a 3x2 sheet, one sequence of two frames, two colours).
 */
public class FrameSourceTest {

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so only RGB is compared.
		return rgb[0] & 0xFFFFFF;
	}

	private static Image blank() {
		// All black, so any pixel a draw did not reach reads 0.
		Image image = Image.createImage(20, 20);
		image.getGraphics().setColor(0);
		image.getGraphics().fillRect(0, 0, 20, 20);
		return image;
	}

	@Test
	public void readsBackRectsSequencesAndColours() throws Exception {
		Device.boot();
		ResourceLoader loader = new ResourceLoader("/unnamed/fs");
		FrameSource source = new FrameSource();
		assertTrue(source.loadSubimages(loader));
		assertTrue(source.loadAnims(loader));
		source.loadColors(loader);
		assertTrue(source.loadSheet(loader, KeyTable.keyCodes[0]));

		// sequences: frame count, durations, extents (the anchor part is not counted), anchor offsets
		assertEquals(2, source.getFrameCount(0));
		assertEquals(100, source.getFrameDuration(0, 0));
		assertEquals(50, source.getFrameDuration(0, 1));
		assertEquals(8, source.frameWidth(0, 0));
		assertEquals(3, source.frameHeight(0, 0));
		assertEquals(7, source.frameOffsetX(0, 0, 2));
		assertEquals(9, source.frameOffsetY(0, 0, 2));

		// colours
		Image image = blank();
		Graphics g = image.getGraphics();
		source.setColor(g, 0);
		assertEquals(0x123456, g.getColor() & 0xFFFFFF);
		source.drawFrame(g, 1);
		assertEquals(0xFF00FF, g.getColor() & 0xFFFFFF);

		// rects: each part shows only its rect of the sheet, at the frame position plus its offset,
		// within the incoming clip, which is given back afterwards
		g.setClip(0, 0, 17, 20);
		source.drawSpriteFrame(g, 0, 0, 10, 10);
		assertEquals(17, g.getClipWidth());
		// The first part covers x 10 and 11 only. At 9 and 12 the image stays black.
		assertEquals(0, pixel(image, 9, 10));
		assertEquals(0x00FF00, pixel(image, 10, 10));
		assertEquals(0x0000FF, pixel(image, 11, 10));
		assertEquals(0, pixel(image, 12, 10));
		// The second part sits lower, at y 12, and covers x 15 and 16.
		assertEquals(0, pixel(image, 15, 11));
		assertEquals(0xFFFF00, pixel(image, 15, 12));
		assertEquals(0x00FFFF, pixel(image, 16, 12));
		assertEquals(0, pixel(image, 17, 12));

		// a slot plays the sequence frame by frame: frame 0 lasts until more than 100 ms have passed
		source.play(0, true, false);
		// 100 ms alone keeps frame 0, whose duration is 100. One more ms moves to frame 1.
		source.update(100);
		image = blank();
		source.drawSprite(image.getGraphics(), 0, 2, 2);
		assertEquals(0x00FF00, pixel(image, 2, 2));
		source.update(1);
		image = blank();
		source.drawSprite(image.getGraphics(), 0, 2, 2);
		assertEquals(0xFFFF00, pixel(image, 2, 2));
	}
}
