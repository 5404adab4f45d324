package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/** Exit from the menu, with its confirm; the settings and the career are still there after a restart. */
public class BoxingExitTest {

	@Test
	public void settingsAndCareerOutliveExit() throws Exception {
		Boxing.enter();
		Device.press(Device.FIRE);
		assertTrue(Boxing.waitLevel(7, 0, 15000));

		// Settings page; its first item, fired, turns the sound off.
		Boxing.menuItem(3);
		Device.press(Device.FIRE);
		assertFalse(Boxing.view().settings.soundOn);
		// The right soft key goes back from settings to the menu's first page.
		Device.press(Device.SOFT_RIGHT);

		// a career boxer named "A"
		Boxing.menuItem(2);
		Device.press(Device.SOFT_LEFT);
		assertTrue(Boxing.waitLevel(6, 0, 15000));
		Device.press(Device.UP);
		assertEquals('A', Boxing.view().settings.careerName[0]);
		Device.press(Device.FIRE);
		assertEquals(7, Boxing.level().getState());
		Device.paint();

		// exit: "no" keeps the game, "yes" ends it
		GameView before = Boxing.view();
		Boxing.menuItem(6);
		// Exit asks first, through a popup.
		assertTrue((Boolean) Boxing.field(before.help, "popupVisible"));
		// The right soft key says no and leaves the menu on page 0. Fire picks exit again, and the
		// left soft key says yes.
		Device.press(Device.SOFT_RIGHT);
		assertEquals(0, Boxing.page());
		Device.press(Device.FIRE);
		Device.press(Device.SOFT_LEFT);
		assertTrue(before.isStopped());

		// the suite has ended to MicroEmulator's launcher; start it again from there
		Device.relaunch();
		Boxing.enter();
		GameView after = Boxing.view();
		// A new GameView, so the settings checked below come from what was kept, not from the old
		// object.
		assertNotSame(before, after);
		assertFalse(after.settings.soundOn);
		assertTrue(after.settings.careerGuy);
		assertEquals('A', after.settings.careerName[0]);
		// the title leads back into the career
		Device.press(Device.FIRE);
		assertTrue(Boxing.waitLevel(6, 7, 15000));
	}
}
