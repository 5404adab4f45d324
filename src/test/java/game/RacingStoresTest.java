/*
 * Sets settings and career values directly on a fresh game, saves both record stores and keeps
 * their first records. It then builds a second game over the same MIDlet, which loads the stores.
 * The test checks the values read back and that saving again writes byte-for-byte the same
 * records.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import bundle.BundleMidlet;
import bundle.Device;

/**
 * Both stores, settings "gamesett" and game data "gamedata", come back as saved when the racing
 * game loads again: the values read back, and saving them again writes the same records.
 */
public class RacingStoresTest {

	/**
	 * Opening with false throws if the store was never created, so a missing save fails here.
	 */
	private static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void savedSettingsAndCareerLoadAgain() throws Exception {
		BundleMidlet midlet = (BundleMidlet) Device.boot();
		new MonkeyApp(midlet);
		RaceCanvas game = RaceCanvas.getInstance();
		game.setSoundEnabled(true);
		game.setVibrationOn(false);
		game.tipsOn = false;
		game.setSettingLevel(2);
		game.setUnlocked(true);
		game.assignSlot((byte) 3);
		game.setCurrentCar((byte) 3);
		game.loadCarModel(3);
		game.setSlotLevel(3, 1, (byte) 2);
		game.addCash(50000);
		game.setLastTrack(4);
		game.updateBestTime(1000);
		game.updateBestLap(500);
		game.updateBestScore(700);
		// the player wins every event of the first league
		for (byte event = 0; event < game.getEventSize((byte) 0); event++) {
			// Every event of league 0 is marked won and its outcome applied, which later reads
			// back as league 1.
			game.setChampionship(true, (byte) 0, event);
			game.applyOutcome(0);
		}
		assertTrue(game.saveSettings());
		assertTrue(game.saveGameData());
		byte[] settings = record("gamesett");
		byte[] career = record("gamedata");

		// A second MonkeyApp brings a new instance, and assertNotSame shows the values come from
		// the stores, not the old object.
		new MonkeyApp(midlet);
		RaceCanvas again = RaceCanvas.getInstance();
		assertNotSame(game, again);
		assertTrue(again.isSoundEnabled());
		assertFalse(again.isVibrationEnabled());
		assertFalse(again.tipsOn);
		assertEquals(2, again.getSettingLevel());
		assertTrue(again.hasSavedCareer());
		assertEquals(game.getMoney(), again.getMoney());
		assertEquals(1, again.getOwnedCarCount());
		assertEquals(3, again.getOwnedCar((byte) 0));
		assertEquals(2, again.getUpgradeLevel(3, 1));
		assertTrue(again.isOwned((byte) 0, (byte) 2));
		assertEquals(1, again.getLeague());
		// The best time 1000 is read back for track 4, the last track set before it was recorded.
		assertEquals(1000, again.getBestTime(4));
		assertTrue(again.saveSettings());
		assertTrue(again.saveGameData());
		// Equal bytes show that loading and saving again lose or reorder nothing.
		assertArrayEquals(settings, record("gamesett"));
		assertArrayEquals(career, record("gamedata"));
	}
}
