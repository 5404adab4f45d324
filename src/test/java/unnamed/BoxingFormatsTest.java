package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

import org.junit.Test;

import bundle.Device;

/**
 * The boxing game's card, font and texture formats read back what was written: DataBank's cards and
 * AnimData, TextFont's glyph and kerning tables, TextureBuilder's indexed pieces and palettes.
 */
public class BoxingFormatsTest {

	/**
	 * Each out() starts a new buffer, and written() reads the one out() started last, so writes
	 * and reads must not interleave.
	 */
	private static ByteArrayOutputStream buf;

	private static DataOutputStream out() {
		buf = new ByteArrayOutputStream();
		return new DataOutputStream(buf);
	}

	private static InputStream written() {
		return new ByteArrayInputStream(buf.toByteArray());
	}

	@Test
	public void cardsAndAnimDataReadBack() throws Exception {
		DataOutputStream o = out();
		// Layout: card count, then name and skin id per card; model count, then per model its id
		// and sequence count; per sequence its start, end and range count, then start and end of
		// each range.
		o.writeShort(2);
		o.writeUTF("Career Guy"); o.writeShort(301);
		o.writeUTF("Zo\u00eb"); o.writeShort(302);
		o.writeShort(2);
		o.writeShort(1090); o.writeShort(1); // model 0: one sequence, no ranges
		o.writeShort(0); o.writeShort(10); o.writeByte(0);
		// model 1: sequences 5..9 and 20..30, the second with ranges 22..24 and 27..27
		o.writeShort(1091); o.writeShort(2);
		o.writeShort(5); o.writeShort(9); o.writeByte(0);
		o.writeShort(20); o.writeShort(30); o.writeByte(2);
		o.writeShort(22); o.writeShort(24); o.writeShort(27); o.writeShort(27);
		DataBank bank = new DataBank();
		bank.load(written());
		// Names match exactly. writeUTF keeps the 'ë', so "Zoe" is not found.
		assertEquals(1, bank.indexOf("Zo\u00eb"));
		assertEquals(-1, bank.indexOf("Zoe"));
		assertEquals(302, bank.getSkinId(1));
		assertEquals(1091, bank.getModelId(1));

		// model 1's controller plays its own sequence 1 (40 ticks a frame) and finds its ranges; it has
		// only two sequences, so sequence 2 is refused
		AnimController c = bank.createAnimController(1, null);
		AnimController.setSequence(c, 1, true, false);
		// Sequence 1 covers frames 20..30, which is 10 frames of 40 ticks, so 400. Seeking to 80
		// is frame 22, inside range 0 (22..24); seeking to 280 is frame 27, inside range 1
		// (27..27).
		assertEquals(10 * 40, AnimController.getDuration(c));
		AnimController.seek(c, 2 * 40);
		assertTrue(AnimController.isInRange(c, 0) && !AnimController.isInRange(c, 1));
		AnimController.seek(c, 7 * 40);
		assertTrue(!AnimController.isInRange(c, 0) && AnimController.isInRange(c, 1));
		// Sequence 2 does not exist, so the controller keeps sequence 1.
		AnimController.setSequence(c, 2, true, false);
		assertEquals(1, AnimController.getSequence(c));

		// the game's own cards (1098) fill the reader to their last byte, name the card the game asks
		// for, and each card's skin is a part in the parts group (16) of the model the fighters load
		ResourceLoader res = new ResourceLoader("/");
		InputStream in = res.openStream(1098);
		o = out();
		// Copied to a byte array so that available() can show every byte was read.
		for (int b = in.read(); b >= 0; b = in.read()) o.write(b);
		ByteArrayInputStream cards = (ByteArrayInputStream) written();
		bank.load(cards);
		assertEquals(0, cards.available());
		assertTrue(bank.indexOf("Career Guy") >= 0);
		World model = (World) res.loadObjects(bank.getModelId(0))[0];
		Group parts = (Group) ((Group) model.getChild(0)).find(16);
		short[] skins = (short[]) Boxing.field(bank, "skinIds");
		for (int i = 0; i < skins.length; i++) {
			assertNotNull("skin of card " + i, parts.find(skins[i]));
		}
	}

	/** Writes font resource id with glyphs of height 2 at y 1 in image id (row 0 white), one colour each. */
	private static void font(File dir, int id, int imageId, String chars, int[] widths, int[] colours, int[] kern)
			throws Exception {
		DataOutputStream o = out();
		// Layout: image id, glyph height 2, char count; per glyph its char byte, x, y 1 and width.
		// Then the count of kerning triples (first, second, adjustment) and their bytes.
		o.writeShort(imageId); o.writeShort(2); o.writeShort(chars.length());
		// Nine pixels wide holds the widest font here, 2 + 3. Row 0 is white so that a glyph read
		// from the wrong row shows up.
		BufferedImage png = new BufferedImage(9, 3, BufferedImage.TYPE_INT_RGB);
		for (int i = 0, x = 0; i < chars.length(); x += widths[i++]) {
			o.writeByte(chars.charAt(i));
			o.writeShort(x); o.writeShort(1); o.writeShort(widths[i]);
			for (int px = x; px < x + widths[i]; px++) {
				png.setRGB(px, 0, 0xFFFFFF);
				png.setRGB(px, 1, colours[i]);
				png.setRGB(px, 2, colours[i]);
			}
		}
		if (kern != null) {
			o.writeShort(kern.length / 3);
			for (int i = 0; i < kern.length; i++) o.writeByte(kern[i]);
		}
		// Files are named through Resources.resourcePaths, as the loader finds them.
		FileOutputStream f = new FileOutputStream(new File(dir, Resources.resourcePaths[id]));
		f.write(buf.toByteArray());
		f.close();
		ImageIO.write(png, "png", new File(dir, Resources.resourcePaths[imageId]));
	}

	/** Draws s into a black 20x10 image; rows y0..y1, a line each, as r(ed), g(reen), b(lue), w(hite), .(black). */
	private static String draw(TextFont font, String s, int x, int y, int anchor, int y0, int y1) {
		Image image = Image.createImage(20, 10);
		// A new Graphics draws in black, so this clears the image to '.'.
		image.getGraphics().fillRect(0, 0, 20, 10);
		font.drawString(image.getGraphics(), s, x, y, anchor);
		int[] rgb = new int[20 * (y1 - y0 + 1)];
		image.getRGB(rgb, 0, 20, 0, y0, 20, y1 - y0 + 1);
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < rgb.length; i++) {
			int c = rgb[i] & 0xFFFFFF;
			b.append(c == 0xFF0000 ? 'r' : c == 0xFF00 ? 'g' : c == 0xFF ? 'b' : c == 0xFFFFFF ? 'w' : c == 0 ? '.' : '?');
			b.append(i % 20 == 19 ? "\n" : "");
		}
		return b.toString();
	}

	@Test
	public void fontsMeasureAndDrawFromTheirGlyphTables() throws Exception {
		Device.boot(); // for lcdui images
		// resources 23..26 (a font and its image each) under a directory of the test classes
		File dir = new File(new File(BoxingFormatsTest.class.getResource("Boxing.class").toURI()).getParentFile(), "formats");
		dir.mkdirs();
		font(dir, 23, 24, "AB", new int[] {2, 3}, new int[] {0xFF0000, 0xFF00}, new int[] {'A', 'B', -1});
		font(dir, 25, 26, "\u00e9", new int[] {4}, new int[] {0xFF}, null);
		ResourceLoader res = new ResourceLoader("/unnamed/formats");
		TextFont font = TextFont.loadFlagged(res, 23, 1, true);

		// widths add up from the glyph table with the gap between chars and the kerning of each pair;
		// a char the font lacks measures 0 until a fallback font gives it its width
		assertEquals(2 + 1 - 1 + 3, font.stringWidth("AB"));
		assertEquals(0, font.charWidth('\u00e9'));
		font.setFallback(TextFont.load(res, 25, 1));
		// A 2 + gap 1 + é 4 + gap 1 + B 3 = 11. Kerning applies only to adjacent A and B.
		assertEquals(2 + 1 + 4 + 1 + 3, font.stringWidth("A\u00e9B"));
		// The result is the width of "AB", so '\0' ends the measuring.
		assertEquals(5, font.charsWidth(new char[] {'A', 'B', '\0', 'A'}, 0, 4));

		// drawn as measured, each glyph from its own rectangle of its own font's image
		String empty = "....................\n";
		// Right and bottom at (15, 6): the 11 pixels span x 4..14 and the 2 rows span y 4..5.
		assertEquals(empty + "....rr.bbbb.ggg.....\n....rr.bbbb.ggg.....\n" + empty,
				draw(font, "A\u00e9B", 15, 6, Graphics.RIGHT | Graphics.BOTTOM, 3, 6));
		// Centred at (10, 2): the 5 pixels span x 8..12 and the rows span y 1..2. With the
		// kerning, A and B touch.
		assertEquals(empty + "........rrggg.......\n........rrggg.......\n" + empty,
				draw(font, "AB", 10, 2, Graphics.HCENTER | Graphics.VCENTER, 0, 3));
	}

	private static InputStream indexed(int w, int h, int[] indexes) throws Exception {
		DataOutputStream o = out();
		o.writeShort(w); o.writeShort(h);
		for (int i = 0; i < indexes.length; i++) o.writeByte(indexes[i]);
		return written();
	}

	/** A palette of count colours, black but for the given (index, colour) pairs. */
	private static InputStream palette(int count, int[] colours) throws Exception {
		byte[] rgb = new byte[count * 3];
		for (int i = 0; i < colours.length; i += 2) {
			// Entry i takes bytes 3i..3i+2, red first; index 1, 0xFF8001, gives FF 80 01.
			rgb[colours[i] * 3] = (byte) (colours[i + 1] >> 16);
			rgb[colours[i] * 3 + 1] = (byte) (colours[i + 1] >> 8);
			rgb[colours[i] * 3 + 2] = (byte) colours[i + 1];
		}
		DataOutputStream o = out();
		o.writeShort(count);
		o.write(rgb);
		return written();
	}

	/** A resource that arrives one byte a read, as a device's stream may give it. */
	private static InputStream trickle(String path) {
		return new java.io.FilterInputStream(BoxingFormatsTest.class.getResourceAsStream(path)) {
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				// At most one byte per read, so a loader must keep reading until its table is
				// full.
				return super.read(b, off, Math.min(1, len));
			}
		};
	}

	@Test
	public void spriteTablesAndFighterCardsReadWholeFromAStreamInParts() throws Exception {
		SpriteSheet whole = new SpriteSheet(), parts = new SpriteSheet();
		whole.loadFrames(BoxingFormatsTest.class.getResourceAsStream("/sprite_rects.bin"));
		parts.loadFrames(trickle("/sprite_rects.bin"));
		assertTrue(java.util.Arrays.deepEquals((Object[]) Boxing.field(whole, "frameRects"), (Object[]) Boxing.field(parts, "frameRects")));
		whole.loadSequences(BoxingFormatsTest.class.getResourceAsStream("/sprite_seqs.bin"));
		parts.loadSequences(trickle("/sprite_seqs.bin"));
		assertTrue(java.util.Arrays.equals((short[]) Boxing.field(whole, "data"), (short[]) Boxing.field(parts, "data")));
		FrameDataLoader cards = new FrameDataLoader(), reference = new FrameDataLoader();
		reference.load(BoxingFormatsTest.class.getResourceAsStream("/fighters.bin"));
		cards.load(trickle("/fighters.bin"));
		assertEquals(reference.getMaxIndex(), cards.getMaxIndex());
		assertEquals(reference.getLastEntry().getName(), cards.getLastEntry().getName());
	}

	/** Little-endian shorts, as the sprite tables hold them. */
	private static InputStream shorts(int[] values, int count) {
		// Low byte first; 100 becomes 64 00. Shorts past values stay 0, so count pads the table.
		byte[] b = new byte[count * 2];
		for (int i = 0; i < values.length; i++) {
			b[i * 2] = (byte) values[i];
			b[i * 2 + 1] = (byte) (values[i] >> 8);
		}
		return new ByteArrayInputStream(b);
	}

	@Test
	public void aSpritePartWithoutTextureLoadsDrawsAndUnloadsAsNothing() throws Exception {
		Device.boot(); // for lcdui images
		SpriteSheet sheet = new SpriteSheet();
		sheet.loadFrames(shorts(new int[0], 66 * 5));
		// sequence 0: one frame of one part, whose rect 100 is past the table; sequences 1..44 empty
		sheet.loadSequences(shorts(new int[] {1, 0, 1, 100, 0, 0}, 6 + 44));
		assertTrue(sheet.load(new ResourceLoader("/"), 0));
		sheet.drawSprite(Image.createImage(8, 8).getGraphics(), 0, 0, 0, 0);
		assertTrue(sheet.unloadSequence(0));
	}

	@Test
	public void texturesTakeEachPixelsColourFromThePaletteByIndex() throws Exception {
		// a 4x2 base (index 129 reads as unsigned) and a 2x2 piece with its own palette copied to (2, 0)
		TextureBuilder base = new TextureBuilder(indexed(4, 2, new int[] {0, 1, 0, 1, 129, 0, 0, 0}));
		base.loadPalette(palette(130, new int[] {0, 0x102030, 1, 0xFF8001, 129, 0x0102FE}));
		TextureBuilder piece = new TextureBuilder(indexed(2, 2, new int[] {1, 0, 0, 1}));
		piece.loadPalette(palette(2, new int[] {0, 0x090909, 1, 0xAABBCC}));
		base.blit(piece, 2, 0, piece.getWidth(), piece.getHeight());
		base.build();
		byte[] rgb = (byte[]) Boxing.field(base.getImage(), "pixels");
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < rgb.length; i++) {
			// 0x100 | keeps a leading zero: 0x09 prints "09".
			s.append(Integer.toHexString(0x100 | rgb[i] & 0xFF).substring(1)).append(i % 3 == 2 ? " " : "");
		}
		// Row 0 is base 0 1 with piece 1 0; row 1 is base 129 0 with piece 0 1. The piece's pixels
		// take the piece's own palette.
		assertEquals("102030 ff8001 aabbcc 090909 0102fe 102030 090909 aabbcc ", s.toString());
	}
}
