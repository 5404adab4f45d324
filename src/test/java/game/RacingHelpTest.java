/*
 * Starts the racing game and checks that Right and Left move the help page index forward and back
 * by one. It then opens About and looks for the suite's MIDlet-Version among the screen's text
 * lines.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/** Help turns its pages with Left/Right; About shows the suite's MIDlet-Version; Back returns. */
public class RacingHelpTest {

	@Test
	public void helpPagesAndAboutVersion() throws Exception {
		RaceCanvas game = Racing.start();
		// Up from the first main-menu entry wraps to the last one, Help, and state 9 is its page
		// view.
		Racing.keys(new int[] {Device.UP, Device.FIRE}, 9);
		assertTrue(((Integer) Racing.get(game, "pageCount")).intValue() > 1);
		Racing.key(Device.RIGHT, 9);
		assertEquals(1, ((Integer) Racing.get(game, "pageIndex")).intValue());
		Racing.key(Device.LEFT, 9);
		assertEquals(0, ((Integer) Racing.get(game, "pageIndex")).intValue());
		Racing.key(Device.SOFT_RIGHT, 4);

		Racing.keys(new int[] {Device.UP, Device.UP, Device.FIRE}, 10);
		// The version goes through the game's own text encoding, and both sides are read as
		// ISO-8859-1, so each byte becomes one char before the substring search.
		byte[] version = RaceCanvas.encodeChars(Device.boot().getAppProperty("MIDlet-Version"));
		byte[][] lines = (byte[][]) Racing.get(game, "textLines");
		int count = ((Integer) Racing.get(game, "textLineCount")).intValue();
		boolean shown = false;
		// Only the first count rows are searched, and the loop stops at the first line that holds
		// the version.
		for (int i = 0; i < count && !shown; i++) {
			shown = new String(lines[i], "ISO-8859-1").indexOf(new String(version, "ISO-8859-1")) >= 0;
		}
		assertTrue(shown);
		Racing.key(Device.SOFT_RIGHT, 4);
	}
}
