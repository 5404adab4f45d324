package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/**
 * Career: a new career and its first car, the hub, then every event of every league won in turn,
 * with the league screens after each league and the statistics after the last.
 */
public class CareerTest {

	@Test
	public void newCareerWinsEveryLeague() throws Exception {
		RaceCanvas game = Racing.start();
		Racing.newCareer();
		assertTrue(game.hasSavedCareer());
		assertEquals(1, game.getOwnedCarCount());
		assertEquals(0, game.getCurrentCar());
		assertEquals(10000 - game.getCarPrice(0), game.getMoney());
		int leagues = game.getLeagueCount();
		int events = 0;
		for (byte league = 0; league < leagues; league++) {
			Racing.keys(new int[] {Device.DOWN, Device.DOWN, Device.FIRE}, 15);
			// League n is n presses down from the first entry.
			for (int i = 0; i < league; i++) {
				Device.press(Device.DOWN);
			}
			Racing.key(Device.FIRE, 16);
			for (byte event = 0; event < game.getEventSize(league); event++) {
				// Each time, the event list starts again at its first entry.
				for (int i = 0; i < event; i++) {
					Device.press(Device.DOWN);
				}
				Device.press(Device.FIRE);
				int cash = game.getMoney();
				Racing.win();
				assertTrue(game.isOwned(league, event));
				assertTrue(game.getPrizeMoney() > 0);
				// Money grows by exactly the prize plus the bonus.
				assertEquals(cash + game.getPrizeMoney() + game.getBonusMoney(), game.getMoney());
				// A duel's results have no details.
				if (game.getActiveSide() == 0) {
					Racing.key(Device.FIRE, 26);
				}
				Racing.key(Device.FIRE, event < game.getEventSize(league) - 1 ? 16 : league < leagues - 1 ? 27 : 29);
				events++;
			}
			// The league counter advances only after the league's last event.
			assertEquals(league + 1, game.getLeague());
			Racing.key(Device.FIRE, 28);
			if (league < leagues - 1) {
				Racing.key(Device.FIRE, 11);
			}
		}
		Racing.key(Device.FIRE, 30);
		// Every event counts once, as a race or a duel, and every one was won.
		assertEquals(events, game.getRaceTotal() + game.getDuelTotal());
		assertEquals(events, game.getRacesWon() + game.getDuelsWon());
		Racing.key(Device.FIRE, 11);
	}
}
