package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/**
 * The career from the menu: a new boxer is named, meets the opponent of his rank and wins; the
 * progress shows after the fight, is kept, and the title continues the career after a restart.
 */
public class BoxingCareerTest {

	@Test
	public void createFightProgressContinue() throws Exception {
		Boxing.enter();
		Device.press(Device.FIRE);
		assertTrue(Boxing.waitLevel(7, 0, 20000));
		// Menu item 2 and then the left soft key start a new career boxer.
		Boxing.menuItem(2);
		Device.press(Device.SOFT_LEFT);
		assertTrue("name entry", Boxing.waitLevel(6, 0, 20000));
		Settings settings = Boxing.view().settings;
		Device.paint();

		// up turns the first letter from blank to A; fire takes the name
		Boxing.press(Device.UP, new Device.Condition() {
			public boolean holds() {
				return Boxing.view().settings.careerName[0] == 'A';
			}
		});
		// Fire takes the name and moves the career level to state 7.
		Boxing.press(Device.FIRE, state(6, 7));
		assertTrue(settings.careerGuy);
		UpdateLoop career = Boxing.level();
		// A new career starts in mode 1 at rank 3.
		assertEquals(1, ((Integer) Boxing.field(career, "mode")).intValue());
		assertEquals(3, ((Integer) Boxing.field(career, "rank")).intValue());
		Device.paint();

		// the fight against the rank-3 opponent; it is made short: the last round, won on points
		Boxing.press(Device.FIRE, new Device.Condition() {
			public boolean holds() {
				// The press has taken effect once a fade starts or the fight level is already
				// loaded.
				return Boxing.view().isFading() || Boxing.levelId() == 1;
			}
		});
		assertTrue("the fight", Boxing.waitLevel(1, 2, 20000));
		final UpdateLoop fight = Boxing.level();
		assertTrue(Boxing.view().modelPair.isCareer());
		assertEquals(4, Boxing.view().modelPair.getRoundCount());
		Boxing.press(Device.FIRE, state(1, 21));
		assertTrue(Boxing.waitLevel(1, 3, 10000));
		// The fight has 4 rounds, so roundIndex 3 is the last. Three wins and one second left end
		// it on points.
		Boxing.set(fight, "roundIndex", new Byte((byte) 3));
		Boxing.set(fight, "winCount", new Byte((byte) 3));
		Boxing.set(fight, "timeLeft", new Long(1000));
		assertTrue("result", Boxing.waitLevel(1, 15, 10000));
		assertEquals(Boxing.field(fight, "playerA"), Boxing.field(fight, "lastWinner"));
		Device.paint();
		Boxing.press(Device.FIRE, state(1, 16));
		Device.paint();
		Thread.sleep(1200);

		// the statistics lead back to the career, which records the win and picks the rank-2 man
		Boxing.press(Device.FIRE, new Device.Condition() {
			public boolean holds() {
				return Boxing.view().isFading() || Boxing.levelId() != 1;
			}
		});
		// After the one won fight the settings hold these counts, and the career moves on to rank
		// 2.
		assertTrue("progress", Boxing.waitLevel(6, 7, 20000));
		assertEquals(1, settings.winsA);
		assertEquals(3, settings.score);
		assertEquals(5, settings.total);
		assertEquals(35, settings.careerStats[0]);
		assertEquals(2, ((Integer) Boxing.field(Boxing.level(), "rank")).intValue());
		Device.paint();

		// kept: after leaving and starting again, the title goes straight back to the career
		Boxing.menuItem(6);
		Device.press(Device.SOFT_LEFT);
		Device.relaunch();
		Device.press(Device.FIRE);
		assertTrue(Boxing.waitLevel(0, 0, 20000));
		settings = Boxing.view().settings;
		// With continueGame set, fire on the title goes straight to the career level in state 7.
		assertTrue(settings.continueGame);
		assertEquals(1, settings.winsA);
		Device.press(Device.FIRE);
		assertTrue("continued", Boxing.waitLevel(6, 7, 20000));
		assertEquals(2, ((Integer) Boxing.field(Boxing.level(), "rank")).intValue());
	}

	/**
	 * Both level and state are checked, since state numbers repeat across levels; state 0 is used
	 * by levels 0, 6 and 7.
	 */
	private static Device.Condition state(final int level, final int state) {
		return new Device.Condition() {
			public boolean holds() {
				return Boxing.levelId() == level && Boxing.level().getState() == state;
			}
		};
	}
}
