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
		// a thread watches the states as they pass, and when the logos begin and end
		final StringBuffer seen = new StringBuffer("1");
		final long[] logos = new long[2];
		Thread watch = new Thread() {
			public void run() {
				try {
					// Loops until the main menu, state 4.
					for (int last = 1; last != 4; Thread.yield()) {
						int state = Racing.state();
						if (state != last && state != -1) {
							// State 2's arrival is kept as the logos' start. Every later state
							// overwrites the end, the main menu last.
							logos[state == 2 ? 0 : 1] = System.currentTimeMillis();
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
		// The left soft key turns sound on.
		Device.press(Device.SOFT_LEFT);
		Racing.await(4);
		// Bounded, so a watcher stuck short of state 4 cannot hang the test.
		watch.join(10000);
		assertEquals("1 2 3 34 4", seen.toString());
		// 3 s, 2 s and 5 s on the wall clock, and the fades between
		assertTrue(logos[1] - logos[0] >= 10000 && logos[1] - logos[0] < 13000);
		assertTrue(game.isSoundEnabled());
		assertEquals(1, game.getSettingLevel());
		// quick race, new career, options, more games, about, help
		assertArrayEquals(new short[] {31, 33, 34, 1, 36, 37}, (short[]) Racing.get(Racing.screen(), "mainMenu"));
		Racing.key(Device.UP, 4);
		// Up from the first entry wraps to the last, index 5.
		assertEquals(5, ((Byte) Racing.get(Racing.screen(), "selection")).intValue());
	}
}
