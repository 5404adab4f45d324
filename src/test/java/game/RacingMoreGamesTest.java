package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import unnamed.Menu;
import bundle.Device;

/**
 * More games: the main-menu entry opens the store list of the JAD's MG_PRODUCTS; its Back
 * returns to the running main menu.
 */
public class RacingMoreGamesTest {

	@Test
	public void storeListFromTheJadAndBack() throws Exception {
		Racing.start();
		// Three Ups from the first entry wrap round to index 3, More games.
		Racing.keys(new int[] {Device.UP, Device.UP, Device.UP}, 4);
		Device.press(Device.FIRE);
		assertTrue(Device.waitFor(new Device.Condition() {
			public boolean holds() {
				return Device.current() instanceof Menu;
			}
		}, 10000));
		Menu menu = (Menu) Device.current();
		// MG_PRODUCTS: TET,BEJ
		assertEquals(2, menu.size());
		// Back is invoked on the menu directly, as its command listener.
		menu.commandAction((Command) Racing.get(menu, "back"), menu);
		assertTrue(Device.waitFor(new Device.Condition() {
			public boolean holds() {
				return Device.current() instanceof RaceCanvas;
			}
		}, 10000));
		Racing.key(Device.DOWN, 4);
		// The main menu kept its selection: Down from 3 gives 4.
		assertEquals(4, ((Byte) Racing.get(Racing.screen(), "selection")).intValue());
	}
}
