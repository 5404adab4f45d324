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
		Device.press(Device.SOFT_LEFT);
		// the intro's timers run on while it fades, so its states are caught as they pass
		final int[] states = {2, 3, 34, 4};
		for (int i = 0; i < states.length; i++) {
			final int state = states[i];
			assertTrue("state " + state, Device.waitFor(new Device.Condition() {
				public boolean holds() throws Exception {
					return Racing.state() == state;
				}
			}, 60000));
			Device.paint();
		}
		Racing.await(4);
		assertTrue(game.isSoundEnabled());
		assertEquals(1, game.getSettingLevel());
		// quick race, new career, options, more games, about, help
		assertArrayEquals(new short[] {31, 33, 34, 1, 36, 37}, (short[]) Racing.get(Racing.screen(), "mainMenu"));
		Racing.key(Device.UP, 4);
		assertEquals(5, ((Byte) Racing.get(Racing.screen(), "selection")).intValue());
	}
}
