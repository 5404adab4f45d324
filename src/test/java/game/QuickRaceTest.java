package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/**
 * Quick race: a car from the showroom, a track from the list, the race, the result list and its
 * details, a retry of the same track and back to the main menu; first a duel, whose results have
 * no details.
 */
public class QuickRaceTest {

	@Test
	public void quickRacesWithRetryAndBack() throws Exception {
		RaceCanvas game = Racing.start();
		int cash = game.getMoney();
		Racing.key(Device.FIRE, 5);
		Racing.keys(new int[] {Device.RIGHT, Device.FIRE}, 6);
		assertEquals(1, game.getLoadedCar());
		// State -1 waits until a screen other than the front end runs, here the race.
		Racing.keys(new int[] {Device.DOWN, Device.DOWN, Device.FIRE}, -1);
		Racing.win();
		// Two Downs chose the third track of the list.
		assertEquals(game.getQuickTrack(2), game.getLastTrack());
		// The duel has two racers, so two finish times.
		assertEquals(2, game.getFinishTimes().length);
		Racing.key(Device.FIRE, 31);
		Racing.key(Device.FIRE, 4);
		Racing.key(Device.FIRE, 5);
		Racing.key(Device.FIRE, 6);
		Racing.keys(new int[] {Device.DOWN, Device.FIRE}, -1);
		int track = game.getQuickTrack(1);
		assertEquals(track, game.getLastTrack());
		Racing.win();
		assertEquals(0, game.getPlace());
		assertTrue(game.getFinishTimes().length > 2);
		assertTrue(game.getBestTime(track) > 0);
		Racing.key(Device.FIRE, 26);
		Racing.key(Device.FIRE, 31);
		Racing.keys(new int[] {Device.DOWN, Device.FIRE}, -1);
		Racing.win();
		assertEquals(track, game.getLastTrack());
		Racing.key(Device.FIRE, 26);
		Racing.key(Device.FIRE, 31);
		Racing.key(Device.FIRE, 4);
		// Quick races leave the money as it was.
		assertEquals(cash, game.getMoney());
	}
}
