package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/**
 * Loading, the sound prompt, the two logos, the first-launch notice and the main menu, with
 * every screen painted on the way.
 */
public class RacingMenuTest {

	@Test
	public void soundPromptLogosThenMainMenu() throws Exception {
		RaceCanvas game = Racing.enter();
		// the intro's timers are short on a fast host, so a thread watches the states as they pass
		final StringBuffer seen = new StringBuffer("1");
		Thread watch = new Thread() {
			public void run() {
				try {
					for (int last = 1; last != 4; Thread.yield()) {
						int state = Racing.state();
						if (state != last && state != -1) {
							seen.append(' ').append(state);
							last = state;
							Device.paint();
						}
					}
				} catch (Exception e) {
					seen.append(' ').append(e);
				}
			}
		};
		watch.setDaemon(true);
		watch.start();
		Device.press(Device.SOFT_LEFT);
		Racing.await(4);
		watch.join(10000);
		assertEquals("1 2 3 34 4", seen.toString());
		assertTrue(game.isSoundEnabled());
		assertEquals(1, game.getSettingLevel());
		// quick race, new career, options, more games, about, help
		assertArrayEquals(new short[] {31, 33, 34, 1, 36, 37}, (short[]) Racing.get(Racing.screen(), "mainMenu"));
		Racing.key(Device.UP, 4);
		assertEquals(5, ((Byte) Racing.get(Racing.screen(), "selection")).intValue());
	}
}
