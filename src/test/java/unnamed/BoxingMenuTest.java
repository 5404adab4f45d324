package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/**
 * The menu on the right soft key: resume, the settings (sound, vibration, language), the help
 * topics, about with the version, and more games.
 */
public class BoxingMenuTest {

	@Test
	public void menuPages() throws Exception {
		Boxing.enter();
		Device.press(Device.FIRE);
		assertTrue(Boxing.waitLevel(7, 0, 15000));
		GameView view = Boxing.view();

		// resume
		Device.press(Device.SOFT_RIGHT);
		// Page 0 is the menu's first page; fire on resume closes the menu.
		assertEquals(0, Boxing.page());
		Device.paint();
		Device.press(Device.FIRE);
		assertEquals(-1, Boxing.page());

		// settings: sound and vibration toggle; the JAD's Force-Locale shows the language list
		Boxing.menuItem(3);
		assertEquals(1, Boxing.page());
		Device.paint();
		Device.press(Device.FIRE);
		assertFalse(view.settings.soundOn);
		Device.press(Device.DOWN);
		Device.press(Device.FIRE);
		assertFalse(view.settings.vibrationOn);
		Device.press(Device.DOWN);
		Device.press(Device.FIRE);
		// The third settings item opens the language list, page 9.
		assertEquals(9, Boxing.page());
		Device.paint();
		String english = view.getText(3);
		// UP then fire picks language 0. Text 3 changes, so the strings were loaded again.
		Device.press(Device.UP);
		Device.press(Device.FIRE);
		assertEquals(0, view.settings.language);
		assertEquals(1, Boxing.page());
		assertFalse(english.equals(view.getText(3)));
		Device.paint();
		Device.press(Device.SOFT_RIGHT);
		assertEquals(0, Boxing.page());

		// help: the four topics and back
		Boxing.menuItem(4);
		assertEquals(3, Boxing.page());
		// Topic i is reached with i DOWN presses, so every return to page 3 puts the cursor back
		// on the first topic.
		for (int topic = 0; topic < 4; topic++) {
			for (int i = 0; i < topic; i++) {
				Device.press(Device.DOWN);
			}
			Device.press(Device.FIRE);
			assertEquals(5 + topic, Boxing.page());
			Device.paint();
			Device.press(Device.FIRE);
			assertEquals(3, Boxing.page());
		}
		Device.press(Device.SOFT_RIGHT);
		assertEquals(0, Boxing.page());

		// about shows the suite's version
		Boxing.menuItem(5);
		assertEquals(4, Boxing.page());
		// The about page shows the suite's MIDlet-Version property.
		assertEquals(Device.boot().getAppProperty("MIDlet-Version"), Boxing.field(view.help, "versionText"));
		Device.paint();
		// About closes with the left soft key, and more games says no with the right one.
		Device.press(Device.SOFT_LEFT);
		assertEquals(0, Boxing.page());

		// more games, with the JAD's WAP address: "no" goes back
		Boxing.menuItem(6);
		assertEquals(2, Boxing.page());
		Device.paint();
		Device.press(Device.SOFT_RIGHT);
		assertEquals(0, Boxing.page());
	}
}
