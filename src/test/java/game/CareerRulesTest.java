package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The career's rules, on the running game: car prices and resale, upgrades, league events with
 * their prizes and completion, and record times.
 */
public class CareerRulesTest {
	private static RaceCanvas game;

	@BeforeClass
	public static void enter() throws Exception {
		game = Racing.start();
	}

	@Test
	public void buyingAndSellingCarsAndUpgrades() {
		game.resetGameData();
		game.assignSlot((byte) 0);
		// A new career starts with 10000, less the first car's price.
		assertEquals(10000 - game.getCarPrice(0), game.getMoney());
		assertEquals(1, game.getOwnedCarCount());
		assertEquals(1, game.getUnownedCar((byte) 0));
		// Resale is half the price, by integer division.
		assertEquals(game.getCarPrice(0) / 2, game.getCarPriceSlot(0));
		int cash = game.getMoney();
		// An upgrade costs the price of its level, and the resale value counts that level's cost.
		game.setSlotLevel(0, 2, (byte) 2);
		assertEquals(2, game.getUpgradeLevel(0, 2));
		assertEquals(cash - game.getUpgradeCosts()[2][1], game.getMoney());
		assertEquals((game.getCarPrice(0) + game.getUpgradeCosts()[2][1]) / 2, game.getCarPriceSlot(0));
		// Upgrades tune the car in a career race only.
		game.loadCarModel(0);
		// Quick race: no league or event, so upgrades do not count.
		game.setChampionship(false, (byte) -1, (byte) -1);
		int top = game.getTopSpeed();
		game.setChampionship(true, (byte) 0, (byte) 0);
		assertTrue(game.getTopSpeed() > top);
		// Selling pays the resale value, which includes the upgrade, and clears the car's levels.
		cash = game.getMoney() + game.getCarPriceSlot(0);
		game.releaseSlot((byte) 0);
		assertEquals(cash, game.getMoney());
		assertEquals(0, game.getOwnedCarCount());
		assertEquals(0, game.getUpgradeLevel(0, 2));
		assertEquals(0, game.getUnownedCar((byte) (game.getCarCount() - 1)));
	}

	/** Finishes the event in place of count racers, as the race hands it back. */
	private static void race(int league, int event, int place, int count) {
		game.setChampionship(true, (byte) league, (byte) event);
		// Side 1 marks a duel of two racers, side 0 a race.
		game.setActiveSide((byte) (count == 2 ? 1 : 0));
		Fighter[] order = new Fighter[count];
		for (int i = 0; i < count; i++) {
			order[i] = new Fighter();
			// Finish times 60, 61, 62 ... seconds in 16.16, so the order is also ascending by
			// time.
			order[i].finishTime = (60 + i) << 16;
		}
		game.applyOutcome(place);
		game.setFinishOrder(order);
	}

	@Test
	public void eventsPayPrizesAndCompleteTheLeague() throws Exception {
		// Reward per event of league 0.
		short[] rewards = ((short[][]) Racing.get(game, "eventRewards"))[0];
		game.resetGameData();
		game.assignSlot((byte) 0);
		int quickTracks = game.getQuickTrackCount();
		int cash = game.getMoney();
		// 4th place: no prize, the event stays open.
		race(0, 0, 3, 6);
		assertEquals(0, game.getPrizeMoney());
		assertEquals(cash, game.getMoney());
		assertFalse(game.isOwned((byte) 0, (byte) 0));
		// A podium pays 60, 30 or 10 % of the reward and completes the event.
		race(0, 0, 1, 6);
		// A delta of 1 allows for rounding; the sum below allows 2 for two roundings.
		assertEquals(rewards[0] * 0.3, game.getPrizeMoney(), 1);
		race(0, 1, 2, 6);
		assertEquals(rewards[1] * 0.1, game.getPrizeMoney(), 1);
		assertEquals(cash + rewards[0] * 0.3 + rewards[1] * 0.1, game.getMoney(), 2);
		assertTrue(game.isOwned((byte) 0, (byte) 0) && game.isOwned((byte) 0, (byte) 1));
		assertFalse(game.isLeagueComplete());
		// A duel needs a win; winning the last open event completes the league.
		race(0, 2, 1, 2);
		assertFalse(game.isOwned((byte) 0, (byte) 2));
		assertEquals(0, game.getLeague());
		race(0, 2, 0, 2);
		assertEquals(rewards[2] * 0.6, game.getPrizeMoney(), 1);
		assertTrue(game.isLeagueComplete());
		assertEquals(1, game.getLeague());
		// Completing league 0 adds league 1's event count to the quick race tracks.
		assertEquals(quickTracks + game.getEventSize((byte) 1), game.getQuickTrackCount());
		// Winning a done event again pays but completes nothing more.
		race(0, 0, 0, 6);
		assertFalse(game.isLeagueComplete());
		assertEquals(1, game.getLeague());
	}

	@Test
	public void recordTimesKeepTheBest() {
		// Records are cleared so that earlier tests in the same JVM leave none.
		game.resetScores();
		game.setLastTrack(3);
		// Lower times are better: 80 s is a record, 90 s is not, 70 s is.
		game.updateBestTime(80 << 16);
		assertTrue(game.newBestTime);
		game.updateBestTime(90 << 16);
		assertFalse(game.newBestTime);
		game.updateBestTime(70 << 16);
		assertTrue(game.newBestTime);
		assertEquals(70 << 16, game.getBestTime(3));
		game.updateBestLap(30 << 16);
		game.updateBestLap(35 << 16);
		assertFalse(game.newBestLap);
		assertEquals(30 << 16, game.getBestLap(3));
		// The score is better when higher.
		game.updateBestScore(300);
		game.updateBestScore(250);
		assertFalse(game.newBestScore);
		game.updateBestScore(350);
		assertTrue(game.newBestScore);
		assertEquals(350, game.getBestScore(3));
		// A track without a record reads 0.
		assertEquals(0, game.getBestTime(5));
	}
}
