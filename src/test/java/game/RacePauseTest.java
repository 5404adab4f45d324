package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/**
 * The race's pause menu in a quick race (a duel, raced on side 1): the right soft key pauses and
 * the race stands still; in the menu the right soft key continues whatever is chosen; Down then
 * Fire on the second entry quits the race: no result, on the results page.
 */
public class RacePauseTest {
	private static RaceScreen race;

	private static boolean paused() throws Exception {
		return ((Boolean) Racing.get(race, "paused")).booleanValue();
	}

	private static int time() throws Exception {
		return ((Integer) Racing.get(race, "time")).intValue();
	}

	private static void awaitPaused(final boolean on) throws Exception {
		assertTrue(Device.waitFor(new Device.Condition() {
			public boolean holds() throws Exception {
				return paused() == on;
			}
		}, 10000));
	}

	@Test
	public void pauseContinueAndQuit() throws Exception {
		RaceCanvas game = Racing.start();
		Racing.key(Device.FIRE, 5);
		Racing.key(Device.FIRE, 6);
		Racing.keys(new int[] {Device.DOWN, Device.DOWN}, 6);
		Device.press(Device.FIRE); // the third track, a duel
		assertTrue(Device.waitFor(new Device.Condition() {
			public boolean holds() throws Exception {
				return Racing.screen() instanceof RaceScreen && Racing.screen().isReady()
						&& ((Integer) Racing.get(Racing.screen(), "time")).intValue() > 0;
			}
		}, 60000));
		race = (RaceScreen) Racing.screen();
		// a duel is raced on side 1
		assertEquals(2, ((Integer) Racing.get(race, "count")).intValue());
		assertEquals(1, game.getActiveSide());
		Device.press(Device.SOFT_RIGHT);
		awaitPaused(true);
		// The clock, read once paused, must not move in 300 ms.
		final int time = time();
		Thread.sleep(300);
		assertEquals(time, time());
		Device.press(Device.SOFT_RIGHT);
		awaitPaused(false);
		// After continuing, the clock runs again.
		assertTrue(Device.waitFor(new Device.Condition() {
			public boolean holds() throws Exception {
				return time() > time;
			}
		}, 10000));
		// the second entry chosen, the right soft key still continues
		Device.press(Device.SOFT_RIGHT);
		awaitPaused(true);
		Device.press(Device.DOWN);
		assertEquals(1, ((Byte) Racing.get(race, "selection")).intValue());
		Device.press(Device.SOFT_RIGHT);
		awaitPaused(false);
		// Continuing leaves the same race on screen.
		assertTrue(Racing.screen() == race);
		// quit: a result left from an earlier race is dropped
		Device.press(Device.SOFT_RIGHT);
		awaitPaused(true);
		// The pause menu opens on its first entry again.
		assertEquals(0, ((Byte) Racing.get(race, "selection")).intValue());
		Device.press(Device.DOWN);
		// A result from an earlier race and a best-time flag are set by hand, so quitting has
		// something to drop.
		java.lang.reflect.Field finishTimes = RaceCanvas.class.getDeclaredField("finishTimes");
		finishTimes.setAccessible(true);
		finishTimes.set(game, new int[] {0x10000});
		game.newBestTime = true;
		Device.press(Device.FIRE);
		// Quitting lands on the results page, state 25, the same one a finished race reaches.
		Racing.await(25);
		assertNull(game.getFinishTimes());
		assertFalse(game.newBestTime);
		// Quitting still ends the round.
		assertTrue(game.roundDone);
	}
}
