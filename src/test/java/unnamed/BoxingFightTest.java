package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/**
 * An exhibition fight from the fighter choice: the clock, guard, dodge, clinch and punches; the
 * opponent knocked down and counted out; the result, the statistics and a rematch; then the
 * player knocked down and back up through the count mini-game, the last round ended by the clock,
 * no rematch, and back to the fighter choice.
 */
public class BoxingFightTest {

	private UpdateLoop fight;
	private Fighter a;
	private Fighter b;

	@Test
	public void fightKnockdownsResultRematchAndBack() throws Exception {
		Boxing.enter();
		Boxing.pace();
		Boxing.view().settings.quickStart = false; // past the first start's training
		Device.press(Device.FIRE);
		assertTrue(Boxing.waitLevel(0, 7, 15000));
		// The choice takes the left fighter, then the right one; each field is set before fire can
		// pick it.
		waitFor("leftPet", 10000);
		Boxing.press(Device.FIRE, new Device.Condition() {
			public boolean holds() {
				return Boxing.level().getState() == 9;
			}
		});
		waitFor("rightPet", 10000);
		Boxing.press(Device.FIRE, new Device.Condition() {
			public boolean holds() {
				return ((Boolean) Boxing.field(Boxing.level(), "waiting")).booleanValue();
			}
		});
		assertTrue("intro", Boxing.waitLevel(1, 2, 20000));
		fight = Boxing.level();
		a = (Fighter) Boxing.field(fight, "playerA");
		b = (Fighter) Boxing.field(fight, "playerB");
		Device.paint();

		// FIRE skips the intro; the bell, then the round and its clock run
		Boxing.press(Device.FIRE, state(21));
		assertTrue("round starts", waitState(3, 10000));
		assertTrue("the clock runs", Device.waitFor(new Device.Condition() {
			public boolean holds() {
				// timeLeft is in ms. Below 59500 shows the clock has moved, and above 50000 that
				// the round is still early.
				return time() < 59500 && time() > 50000;
			}
		}, 5000));
		Device.paint();

		// the opponent stands still from here (his AI waits), so that each blow is sure
		Boxing.set(Boxing.field(b, "stats"), "actionDelay", new Short(Short.MAX_VALUE));
		Boxing.set(b, "actionTimer", new Long(0));
		// down drops the guard and up raises it; pressed again while up, it dodges
		idle(a);
		Boxing.stance(a, false);
		Boxing.stance(a, true);
		// UP again with the guard up dodges: the player enters state 59.
		Boxing.press(Device.UP, is(a, 59));
		idle(a);

		// step in; 0 clinches
		approach();
		// The '0' key clinches, and the player enters state 53.
		Boxing.press('0', is(a, 53));
		assertTrue("clinch", Device.waitFor(new Device.Condition() {
			public boolean holds() {
				return b.isInCombat();
			}
		}, 10000));
		idle(a);

		// a jab in the opponent's own stance is blocked; in the other one it lands
		approach();
		int staminaB = b.getStaminaBonus();
		// tally(-1, 7) counts attempts and tally(-1, 8) counts hits. The first jab makes 1 attempt
		// and 0 hits with b's stamina bonus unchanged; the second makes 2 attempts and 1 hit.
		Boxing.stance(a, b.isGuarding());
		Boxing.press(Device.FIRE, attempts(1));
		idle(a);
		assertEquals(0, a.getTally(-1, 8));
		assertEquals(staminaB, b.getStaminaBonus());
		Boxing.stance(a, !b.isGuarding());
		Boxing.press(Device.FIRE, attempts(2));
		idle(a);
		assertEquals(1, a.getTally(-1, 8));
		assertTrue(b.getStaminaBonus() < staminaB);
		Device.paint();

		// dazed and near the end of his strength, a hook to where his guard is not knocks him down
		Boxing.set(b, "stamina", new Integer(30));
		Boxing.set(b, "stunTimer", new Integer(16000));
		// Up to ten hooks. After each one, the test waits until b is down or a stands idle again.
		for (int i = 0; i < 10 && !b.isIdle(); i++) {
			approach();
			// The key picks the hook side from b's guard. The press counts once the attempt tally
			// rises by one.
			Boxing.press(b.isGuarding() ? '9' : '3', attempts(a.getTally(-1, 7) + 1));
			assertTrue(Device.waitFor(new Device.Condition() {
				public boolean holds() {
					return b.isIdle() || a.getState() == 0 || a.getState() == 1;
				}
			}, 15000));
		}
		assertTrue("knockdown", waitState(4, 10000));
		Device.paint();
		assertTrue("replay", waitState(5, 10000));
		Device.paint();
		Boxing.press(Device.FIRE, state(6));
		assertTrue("count", waitState(6, 10000));
		Boxing.set(b, "dodgeLimit", new Integer(20000)); // he stays down
		Device.paint();
		assertTrue("counted out", waitState(15, 25000));
		assertEquals(a, Boxing.field(fight, "lastWinner"));
		Device.paint();

		// the statistics, then a rematch
		Boxing.press(Device.FIRE, state(16));
		assertTrue(waitState(16, 10000));
		Device.paint();
		Thread.sleep(1000);
		Boxing.press(Device.FIRE, state(28));
		Device.paint();
		// The left soft key on the rematch offer (state 28) restarts at state 2, with the attempt
		// tally and the hit count back to 0.
		Boxing.press(Device.SOFT_LEFT, state(2));
		assertEquals(0, a.getTally(-1, 7));
		assertEquals(0, b.getHitCount());

		// the player is knocked down in the rematch and steers the count's crosshair into the ring
		Boxing.press(Device.FIRE, state(21));
		assertTrue(waitState(3, 10000));
		Boxing.set(a, "stamina", new Integer(30));
		Boxing.set(a, "stunTimer", new Integer(16000));
		for (int i = 0; i < 10 && !a.isIdle(); i++) {
			approach();
			idle(b);
			// b's blow is started directly, 8 or 6 depending on a's guard.
			b.tryMove(a.isGuarding() ? (byte) 8 : (byte) 6, b.getAttack(), true);
			assertTrue(Device.waitFor(new Device.Condition() {
				public boolean holds() {
					return a.isIdle() || b.getState() == 0 || b.getState() == 1;
				}
			}, 15000));
		}
		assertTrue("knocked down", waitState(5, 10000));
		Boxing.press(Device.FIRE, state(6));
		assertTrue(waitState(6, 10000));
		// The camera coordinates are fixed point with 8 fraction bits, so >> 8 gives pixels;
		// cameraX 0x5000 is x 80.
		int[] screen = { Boxing.view().getWidth() >> 1, Boxing.view().getHeight() >> 1 };
		for (int i = 0; i < 40 && fight.getState() == 6; i++) {
			int dx = screen[0] - (((Integer) Boxing.field(fight, "cameraX")).intValue() >> 8);
			int dy = screen[1] - (((Integer) Boxing.field(fight, "cameraY")).intValue() >> 8);
			Device.paint();
			// Each step moves along the axis with the larger distance to the screen centre, up to
			// 40 presses.
			Device.press(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Device.RIGHT : Device.LEFT) : (dy > 0 ? Device.DOWN : Device.UP));
		}
		assertTrue("back on his feet", waitState(3, 10000));
		// Back on his feet, the stamina bonus equals the morale delta.
		assertEquals(a.getMoraleDelta(), a.getStaminaBonus());

		// the last round runs out: the bell, the result, the statistics, no rematch, the choice
		Boxing.set(fight, "roundIndex", new Byte((byte) 5));
		Boxing.set(fight, "timeLeft", new Long(1000));
		assertTrue("bell", waitState(8, 10000));
		assertTrue(waitState(15, 10000));
		// The clock ends this round, so only a winner of some kind is asserted.
		assertTrue(Boxing.field(fight, "lastWinner") != null);
		Device.paint();
		Boxing.press(Device.FIRE, state(16));
		Thread.sleep(1200);
		Boxing.press(Device.FIRE, state(28));
		Boxing.press(Device.SOFT_RIGHT, new Device.Condition() {
			public boolean holds() {
				return Boxing.view().isFading() || Boxing.levelId() != 1;
			}
		});
		assertTrue("back to the choice", Boxing.waitLevel(0, 7, 15000));
	}

	private long time() {
		return ((Long) Boxing.field(fight, "timeLeft")).longValue();
	}

	private boolean waitState(final int state, long ms) throws InterruptedException {
		return Device.waitFor(new Device.Condition() {
			public boolean holds() {
				return fight.getState() == state && !Boxing.view().isFading();
			}
		}, ms);
	}

	private void waitFor(final String side, long ms) throws InterruptedException {
		assertTrue(side, Device.waitFor(new Device.Condition() {
			public boolean holds() {
				// The choice is made once the level's field of that side is non-null.
				return Boxing.field(Boxing.level(), side) != null;
			}
		}, ms));
	}

	/** Waits until the fighter stands in his guard or stance again. */
	private static void idle(final Fighter f) throws InterruptedException {
		// The message names both fighters' states, for when neither returns to state 0 or 1.
		assertTrue("busy in state " + f.getState() + ", opponent " + f.getOpponent().getState(), Device.waitFor(new Device.Condition() {
			public boolean holds() {
				return f.getState() == 0 || f.getState() == 1;
			}
		}, 15000));
	}

	private Device.Condition state(final int state) {
		return new Device.Condition() {
			public boolean holds() {
				return fight.getState() == state;
			}
		};
	}

	private static Device.Condition is(final Fighter f, final int state) {
		return new Device.Condition() {
			public boolean holds() {
				return f.getState() == state;
			}
		};
	}

	private Device.Condition attempts(final int n) {
		return new Device.Condition() {
			public boolean holds() {
				return a.getTally(-1, 7) == n;
			}
		};
	}

	/** Steps in until the fighters are within 3 units. */
	private void approach() throws Exception {
		int[] off = new int[2];
		for (int i = 0; i < 30; i++) {
			a.getOffsetToOpponent(off);
			// Offsets are fixed point with 16 fraction bits: 3 << 16 = 196608 is 3 units.
			if (Math.abs(off[0]) < 3 << 16) {
				return;
			}
			Device.press(Device.RIGHT);
		}
	}
}
