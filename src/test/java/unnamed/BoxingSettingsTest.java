/*
 * Sets every field of a Settings to a distinct value, saves twice and loads a fresh Settings to
 * check which fields persist. A load on a just-booted device is expected to leave quickStart set,
 * while loading the saved record clears it. The round counts, double KOs, lastWinnerA and dirty
 * must come back at their defaults.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/** The options and the career kept in the record store "boxsett" of the running suite. */
public class BoxingSettingsTest {

	@Test
	public void everyKeptFieldComesBackFromTheStoreAndOnlyThose() throws Exception {
		Device.boot();
		Settings none = new Settings();
		none.load();
		assertTrue(none.quickStart);

		Settings s = new Settings();
		s.language = 3;
		s.leftIndex = 4;
		s.rightIndex = 7;
		s.difficulty = 2;
		s.soundOn = false;
		s.vibrationOn = false;
		s.careerGuy = true;
		s.continueGame = true;
		s.careerName = "JO SMITH".toCharArray();
		s.careerStats = new short[] { 31, 42, 53, 64, 75 };
		s.score = 5;
		s.total = 77;
		s.winsA = 6;
		s.winsB = 3;
		s.flagA = true;
		s.flagB = true;
		s.flagC = true;
		s.achieved = new boolean[] { true, false, true };
		s.slot = 2;
		// Fills tallies row by row with 100..117, three per row, so tallies[1][2] is 105; distinct
		// values show any swapped cells.
		for (int i = 0; i < 18; i++) {
			s.tallies[i / 3][i % 3] = 100 + i;
		}
		s.roundsA = 9;
		s.roundsB = 8;
		s.doubleKos = 4;
		s.lastWinnerA = true;
		s.dirty = true;
		s.save();
		// a later save replaces the record
		s.score = 1;
		// Only score differs from the first save, so a loaded score of 1 rather than 5 shows the
		// record was replaced.
		s.save();

		Settings t = new Settings();
		t.load();
		assertFalse(t.quickStart);
		assertArrayEquals(new int[] { 3, 4, 7, 2, 1, 77, 6, 3, 2 }, new int[] { t.language, t.leftIndex,
				t.rightIndex, t.difficulty, t.score, t.total, t.winsA, t.winsB, t.slot });
		assertArrayEquals(new boolean[] { false, false, true, true, true, true, true },
				new boolean[] { t.soundOn, t.vibrationOn, t.careerGuy, t.continueGame, t.flagA, t.flagB, t.flagC });
		assertArrayEquals(s.careerName, t.careerName);
		assertArrayEquals(s.careerStats, t.careerStats);
		assertArrayEquals(s.achieved, t.achieved);
		assertArrayEquals(s.tallies, t.tallies);
		// counted for the session only
		assertArrayEquals(new int[] { 0, 0, 0 }, new int[] { t.roundsA, t.roundsB, t.doubleKos });
		assertFalse(t.lastWinnerA || t.dirty);
	}
}
