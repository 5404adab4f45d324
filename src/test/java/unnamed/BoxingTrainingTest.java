package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/**
 * The training, where the first start leads: its twenty goals, reached one after the other with
 * the moves each one asks for while the sparring partner plays along; the last one ends it.
 */
public class BoxingTrainingTest {

	private UpdateLoop training;
	private Fighter a;
	private Fighter partner;

	@Test
	public void goalsInOrder() throws Exception {
		Boxing.enter();
		Device.press(Device.FIRE);
		assertTrue(Boxing.waitLevel(7, 0, 20000));
		training = Boxing.level();
		a = (Fighter) Boxing.field(training, "skater");
		partner = (Fighter) Boxing.field(training, "partner");
		Device.paint();
		// Fire is pressed until the training reaches state 4, where the goals are played.
		Boxing.press(Device.FIRE, new Device.Condition() {
			public boolean holds() {
				return training.getState() == 4;
			}
		});
		// Each goal gets up to 40 s of tries and must advance actionIndex by exactly one.
		for (int goal = 0; goal < 20; goal++) {
			assertEquals(goal, goal());
			Device.paint();
			long end = System.currentTimeMillis() + 40000;
			while (goal() == goal && System.currentTimeMillis() < end) {
				play(goal);
			}
			assertEquals("goal " + goal, goal + 1, goal());
		}
		// After the last goal, playing turns false and the training ends.
		assertFalse(((Boolean) Boxing.field(training, "playing")).booleanValue());
		Device.paint();
	}

	/** One try at the goal. */
	private void play(int goal) throws Exception {
		idle();
		switch (goal) {
		case 0: // a jab; the partner drops his guard
		case 1: // a combination of jabs
			Boxing.stance(a, true);
			Device.press(Device.FIRE);
			break;
		case 2: // a body jab; the partner keeps his guard up
		case 3:
			Boxing.stance(a, false);
			Device.press(Device.FIRE);
			break;
		case 4: // block his body jab: the guard down
		case 5: // block his jab: the guard up
			// A stance argument of true is the guard up: up for goal 5, down for goal 4.
			Boxing.stance(a, goal == 5);
			Thread.sleep(100);
			break;
		case 6: // block ten of his blows: the guard where each one comes
			if (attacking(1500)) {
				// The guard follows the partner's blow: up when isPermanent is true, down
				// otherwise.
				Boxing.stance(a, partner.getMoves().isPermanent());
			}
			break;
		case 7: // the hooks and uppercuts: 3, 1, 9, 7
			Device.press('3');
			break;
		case 8:
			Device.press('1');
			break;
		case 9:
			Device.press('9');
			break;
		case 10:
			Device.press('7');
			break;
		case 11: // dodge his blows as they come: up in the guard against high ones, down against body ones
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			// Odd goals 11, 13 and 15 dodge high blows with the guard up. Even ones dodge low with
			// it down.
			Boxing.stance(a, goal % 2 == 1);
			if (attacking(3000)) {
				Device.press(goal % 2 == 1 ? Device.UP : Device.DOWN);
			}
			break;
		case 17: // clinch
			Device.press('0');
			break;
		case 18: // *
			Device.press('*');
			break;
		case 19: // #
			Device.press('#');
			break;
		}
	}

	/** Waits for the partner's blow to start. */
	private boolean attacking(long ms) throws InterruptedException {
		return Device.waitFor(new Device.Condition() {
			public boolean holds() {
				int s = partner.getState();
				// These partner states count as a blow under way: 4, 10, and 44 to 47.
				return s == 4 || s == 10 || s >= 44 && s <= 47;
			}
		}, ms);
	}

	private int goal() {
		return ((Integer) Boxing.field(training, "actionIndex")).intValue();
	}

	/** Waits until the player stands in his guard or stance again. */
	private void idle() throws InterruptedException {
		// Waits up to 40 s, so a move that never ends fails here with its state.
		assertTrue("player busy in state " + a.getState(), Device.waitFor(new Device.Condition() {
			public boolean holds() {
				return a.getState() <= 1;
			}
		}, 40000));
	}


}
