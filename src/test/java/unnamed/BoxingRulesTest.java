package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.Test;

import bundle.Device;

/**
 * The rules the fight rests on, through the real fight (MenuLevel) and its two Fighters: scoring,
 * the knockdown and the count, the round end and the judges, the AI's choices. Each test starts a
 * fresh exhibition fight, then holds the view's lock so the game thread waits, and steps the real
 * objects in 40 ms ticks itself. a is the player, b the AI.
 */
public class BoxingRulesTest {
	/**
	 * Static, so boxing is entered once for the whole class and later tests start new fights on
	 * the same view.
	 */
	private static GameView view;
	private MenuLevel fight;
	private Fighter a, b;

	@Test
	public void aPunchLandsIsBlockedOrIsDodged() throws Exception {
		// The view's lock stays held for the whole test, so the game thread cannot tick the fight
		// between the test's own steps.
		synchronized (startFight()) {
			// landed: full damage off the health, a hit to the puncher, at half the usual cost
			b.unguard();
			int health = health(b), speed = a.getSpeed();
			int damage = punch(a, 0);
			assertEquals(health - damage, health(b));
			assertEquals(damage, b.getTally(-1, 6));
			assertEquals(1, a.getTally(0, 0));
			// This is what the landed punch took from the puncher's speed. The blocked one below
			// must cost twice this, within 1 for rounding.
			int landedCost = speed - a.getSpeed();
			// blocked: (100 - originY) / 200 of it, block recoil, no hit scored
			a.clearState();
			b.guard();
			health = health(b);
			speed = a.getSpeed();
			damage = punch(a, 0);
			// Only part of the damage gets through a guard. With damage 20 and originY 40, 20 * 60
			// / 200 = 6 comes off, and integer division rounds down.
			assertEquals(health - damage * (100 - stat(b, "originY")) / 200, health(b));
			assertEquals(2, b.getState());
			assertEquals(1, a.getTally(0, 0));
			assertEquals(2 * landedCost, speed - a.getSpeed(), 1);
			// dodged: inside the counter window both swap to the counter moves, nothing taken
			a.clearState();
			b.clearState();
			b.setState(59);
			// Waits, at most 1 s, until the counter window of b's animation opens, so a's punch
			// falls inside it.
			for (int t = 0; !AnimController.isInAnyRange((AnimController) get(b, "anim")) && t < 1000; t += 40) {
				b.update(40);
			}
			health = health(b);
			punch(a, 0);
			assertEquals(health, health(b));
			assertEquals(60, b.getState());
			assertEquals(61, a.getState());
		}
	}

	@Test
	public void aHurtBoxerGoesDownAndGetsUpInTheCount() throws Exception {
		synchronized (startFight()) {
			floor(b, a);
			assertEquals(1, b.getHitCount());
			// One tick lets the fight see the knockdown: state 4, with the fallen boxer as
			// activeRacer.
			fight.tick(40);
			assertEquals(4, fight.getState());
			assertSame(b, get(fight, "activeRacer"));
			toTheCount();
			assertEquals(26, b.getState());
			// little damage taken: he is up before ten, rested, and the round goes on
			runUntil(3, 8000);
			assertEquals(0, b.getState());
			assertTrue(health(b) > 50);
		}
	}

	@Test
	public void thePlayerDownMustCentreTheCrosshairOrIsCountedOut() throws Exception {
		synchronized (startFight()) {
			floor(a, b);
			fight.tick(40);
			toTheCount();
			int centreX = view.getWidth() >> 1, centreY = view.getHeight() >> 1;
			// Steers the crosshair toward the screen centre with one key mask per tick. The loop
			// ends once the count state 6 is left, or after 10 s.
			for (int t = 0; fight.getState() == 6 && t < 10000; t += 40) {
				// The camera position is shifted down by 8 bits to compare it with the screen
				// pixels.
				int x = ((Integer) get(fight, "cameraX")).intValue() >> 8;
				int y = ((Integer) get(fight, "cameraY")).intValue() >> 8;
				fight.onKey((x > centreX ? 0x8000 : x < centreX ? 0x10000 : 0)
						| (y > centreY ? 0x2000 : y < centreY ? 0x4000 : 0), 0);
				step(40);
			}
			assertEquals(7, fight.getState());
			runUntil(3, 3000);
			assertEquals(0, a.getState());
			assertEquals(null, get(fight, "lastWinner"));
			// down again, and no key: counted out after about 11 s, the AI wins by KO
			floor(a, b);
			fight.tick(40);
			toTheCount();
			runUntil(15, 13000);
			assertSame(b, get(fight, "lastWinner"));
		}
	}

	@Test
	public void theClockEndsTheRoundAndAfterTheLastTheJudgesDecide() throws Exception {
		synchronized (startFight()) {
			// the round goes to the one who took less damage in it, then the next round starts
			b.unguard();
			punch(a, 0);
			// With 1 ms left, the next 40 ms tick runs out the clock.
			Boxing.set(fight, "timeLeft", new Long(1));
			fight.tick(40);
			assertEquals(8, fight.getState());
			// In this round only b took damage, so the round is the player's.
			assertEquals(1, ((Byte) get(fight, "winCount")).intValue());
			runUntil(3, 20000);
			assertEquals(1, ((Byte) get(fight, "roundIndex")).intValue());
			assertEquals(60000L, ((Long) get(fight, "timeLeft")).longValue());
			// The recent tallies start again at zero with the new round.
			assertEquals(0, b.getRecentTally(-1, 6));
			assertEquals(0, a.getRecentTally(-1, 8));
			// the last of 6 rounds lost too: 2 rounds won of 6 lose on points
			Boxing.set(fight, "roundIndex", new Byte((byte) 5));
			Boxing.set(fight, "winCount", new Byte((byte) 2));
			// Stands both at arm's length again before b's punch.
			place();
			a.unguard();
			punch(b, 0);
			Boxing.set(fight, "timeLeft", new Long(1));
			fight.tick(40);
			assertEquals(8, fight.getState());
			runUntil(15, 3000);
			assertSame(b, get(fight, "lastWinner"));
			assertEquals(null, get(fight, "activeRacer"));
		}
	}

	@Test
	public void theAiGoesForAHurtOpponentAndDefendsWhenHurt() throws Exception {
		synchronized (startFight()) {
			// the opponent hurt and within reach: the AI throws
			hurt(a);
			for (int t = 0; b.getTally(-1, 7) == 0 && t < 2000; t += 40) {
				b.updateAi(40);
			}
			assertTrue(b.getTally(-1, 7) > 0);
			// hurt but out of reach: the AI walks in
			b.clearState();
			// Moves b out of a's reach. It must walk in (state 20 or 21) within 2 s.
			b.setPosition(0x80000, 0);
			think(20, 21, 2000);
			// the AI hurt: it throws nothing, and meets a heavy blow with a counter or a clinch
			a.restoreStamina();
			place();
			hurt(b);
			int thrown = b.getTally(-1, 7);
			for (int t = 0; t < 3000 && b.getState() != 53; t += 40) {
				b.updateAi(40);
			}
			assertEquals(thrown, b.getTally(-1, 7));
			b.clearState();
			// A heavy blow from a. The hurt AI has 5 s to answer with a counter (59) or a clinch
			// (53), still throwing nothing.
			a.tryMove((byte) 6, a.getAttack(), true);
			think(59, 53, 5000);
			assertEquals(thrown, b.getTally(-1, 7));
		}
	}

	/** Enters boxing once, then starts a fresh fight; returns the lock to hold. */
	private GameView startFight() throws Exception {
		if (view == null) {
			Boxing.enter();
			view = Boxing.view();
		}
		synchronized (view) {
			SpriteInfo left = GameView.messages.getEntry(0), right = GameView.messages.getEntry(1);
			view.modelPair = new MatchSetup(0, GameView.dataBank.indexOf(left.getName()), left,
					GameView.dataBank.indexOf(right.getName()), right, 0, 0, 0, false, 0, 6);
			view.setLevel(1, -1);
			fight = (MenuLevel) Boxing.level();
			// loads with the lock held: the loading screen's paint would skin the same models at once
			for (int t = 0; !fight.isLoaded() && t < 60000; t += 50) {
				Thread.sleep(50);
			}
			// Paints until the fade is over, as fades advance only in paint.
			for (int t = 0; view.isFading() && t < 2000; t += 40) {
				view.finishFade();
				Device.paint();
			}
			// Fire (0x1000) gets past the fight's opening. State 3 is the round under way.
			fight.onKey(0x1000, 0);
			runUntil(3, 5000);
			a = GameView.getModelA();
			b = GameView.getModelB();
			place();
		}
		return view;
	}

	/** Both at arm's length facing each other, standing on guard. */
	private void place() {
		// An odd gap splits unevenly: gap 7 puts a at -3 and b at 4, still exactly 7 apart.
		int gap = a.getRadius() + b.getRadius();
		a.setPosition(-gap / 2, 0);
		b.setPosition(gap - gap / 2, 0);
		a.moveToTarget();
		b.moveToTarget();
		a.clearState();
		b.clearState();
	}

	/** Throws a move and steps the puncher alone until the blow is resolved; returns its damage. */
	private static int punch(Fighter puncher, int move) {
		puncher.tryMove((byte) move, puncher.getAttack(), true);
		// The damage is read right after the move is thrown, before the puncher is stepped.
		int damage = puncher.getMoves().getDuration();
		// Steps only the puncher, for up to 3 s. The victim is never stepped here.
		for (int t = 0; puncher.getMoves().isChanged() && t < 3000; t += 40) {
			puncher.update(40);
		}
		return damage;
	}

	/** A hook on the hurt, open victim puts him down. */
	private void floor(Fighter victim, Fighter puncher) throws Exception {
		place();
		hurt(victim);
		victim.unguard();
		puncher.tryMove((byte) 7, puncher.getAttack(), true);
		for (int t = 0; victim.getState() != 24 && t < 5000; t += 40) {
			puncher.update(40);
		}
		assertEquals(24, victim.getState());
		// A knockdown here means the stamina is down to 0.
		assertEquals(0, health(victim));
	}

	/** From the knockdown cut through the replay (fire skips it) to the count. */
	private void toTheCount() throws Exception {
		runUntil(5, 8000);
		for (int t = 0; fight.getState() == 5 && t < 3000; t += 40) {
			fight.onKey(0x1000, 0);
			step(40);
		}
		runUntil(6, 3000);
	}

	private void think(int state, int orState, int ms) {
		// Fails after ms instead of bounding the loop, so a stuck AI reports its state.
		for (int t = 0; b.getState() != state && b.getState() != orState; t += 40) {
			if (t > ms) {
				fail("AI in state " + b.getState());
			}
			b.updateAi(40);
		}
	}

	private void runUntil(int state, int ms) {
		for (int t = 0; fight.getState() != state; t += 40) {
			if (t > ms) {
				fail("fight in state " + fight.getState() + ", not " + state);
			}
			step(40);
		}
	}

	/** One game-loop pass: the fight's tick, then a paint (fades advance in paint). */
	private void step(int ms) {
		fight.tick(ms);
		Device.paint();
	}

	private static void hurt(Fighter f) throws Exception {
		// Stamina 40 is what these tests treat as hurt. health() reads the same field.
		Boxing.set(f, "stamina", new Integer(40));
	}

	private static int health(Fighter f) throws Exception {
		return ((Integer) get(f, "stamina")).intValue();
	}

	private static int stat(Fighter f, String name) throws Exception {
		return ((Number) get(get(f, "stats"), name)).intValue();
	}

	private static Object get(Object o, String name) {
		return Boxing.field(o, name);
	}
}
