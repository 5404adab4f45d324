package bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The launcher shows two entries; up and down toggle between them, and the left soft key starts
 * the chosen one (every game test starts its game with fire).
 */
public class LauncherTest {

	/** The row of the red highlight box's top edge: 22 for the first entry, 69 for the second. */
	private static int highlightRow() {
		int[] rgb = Device.paint();
		int width = Device.current().getWidth();
		// The number of rows is the pixel count divided by the width.
		for (int y = 0; y < rgb.length / width; y++) {
			// Column 14 must be exact opaque-free red; the mask drops alpha, and the first
			// matching row from the top is the box's top edge.
			if ((rgb[y * width + 14] & 0xFFFFFF) == 0xFF0000) {
				return y;
			}
		}
		return -1;
	}

	@Test
	public void upAndDownToggleTheEntriesAndTheLeftSoftKeyStartsTheChosenGame() throws Exception {
		Device.boot();
		assertTrue(Device.current() instanceof MenuCanvas);
		assertEquals(22, highlightRow());
		Device.press(Device.DOWN);
		assertEquals(69, highlightRow());
		// Down from the second entry wraps back to the first.
		Device.press(Device.DOWN);
		assertEquals(22, highlightRow());
		Device.press(Device.UP);
		assertEquals(69, highlightRow());
		// In the launcher the left soft key, not fire, starts the chosen entry.
		Device.press(Device.SOFT_LEFT);
		assertTrue(Device.waitFor(new Device.Condition() {
			public boolean holds() {
				return Device.current() instanceof game.RaceCanvas;
			}
		}, 30000));
	}
}
