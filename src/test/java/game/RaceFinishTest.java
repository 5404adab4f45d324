package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/**
 * The race's rules, in the first event of a new career: the grid, progress along the path and lap
 * counting, the finishing order and what the finish hands back to RaceCanvas. The test holds the
 * throttle and moves the player up to the line through the race's own fields; the race's code
 * counts the laps, orders the racers and hands the result back.
 */
public class RaceFinishTest {
	private static RaceCanvas game;
	private static RaceScreen race;

	private static int number(String name) throws Exception {
		return ((Integer) Racing.get(race, name)).intValue();
	}

	private static int[] numbers(String name) throws Exception {
		return (int[]) Racing.get(race, name);
	}

	private static void set(String name, int value) throws Exception {
		Racing.set(race, name, value);
	}

	/** Moves the player to a fraction of the loop, heading along the path there (the jump is no turn). */
	private static void moveTo(int length) throws Exception {
		Spline spline = (Spline) Racing.get(race, "spline");
		spline.setLength(0, length);
		spline.advance(0, 0);
		// Laps are the integer part of progress and the loop fraction is below it. For example,
		// lap 2 at 0x8000 is 0x28000.
		numbers("progress")[0] = (numbers("laps")[0] << 16) + length;
		// Only the tangent's x and z are used, then normalized, so the heading lies flat and has
		// unit length.
		int[] heading = {spline.getOutTangents(0)[0], 0, spline.getOutTangents(0)[2]};
		unnamed.FixedMath2.normalize(heading);
		set("hx0", heading[0]);
		set("hz0", heading[2]);
	}

	/** The player's speed from 100 km/h in top gear after frames of ms each, coasting at the side offset. */
	private static int coast(int side, int frames, int ms) throws Exception {
		Fighter car = ((Fighter[]) Racing.get(race, "racers"))[0];
		car.setGear((byte) (car.gearCount - 1));
		// This is 10 in 16.16, which is 100 km/h: one speed unit is 10 km/h.
		car.speed = 10 << 16;
		for (int k = 0; k < frames; k++) {
			// Held at the offset every frame, so the drive cannot steer it away.
			numbers("sides")[0] = side;
			set("turn", 0);
			// The frame length in 16.16 seconds. For example, 40 ms gives 2621.
			Racing.call(race, "drive", new int[] {0, (ms << 16) / 1000});
		}
		return car.speed;
	}

	/**
	 * Racer 1 just ahead of the player and overlapping it, both at 100 km/h, for frames of ms
	 * each: the player's speed after, and how far apart they were pushed.
	 */
	private static int[] collide(int frames, int ms) throws Exception {
		Fighter[] racers = (Fighter[]) Racing.get(race, "racers");
		Spline spline = (Spline) Racing.get(race, "spline");
		spline.setLength(1, spline.getLength(0));
		spline.advance(1, 0);
		// One more than the player's progress, so racer 1 counts as ahead. It stands on the same
		// spot of the path and 0x4000 to the side, so the two overlap.
		numbers("progress")[1] = numbers("progress")[0] + 1;
		numbers("sides")[0] = 0;
		numbers("sides")[1] = 0x4000;
		Racing.call(race, "placeCar", new int[] {0});
		Racing.call(race, "placeCar", new int[] {1});
		racers[0].speed = racers[1].speed = 10 << 16;
		for (int k = 0; k < frames; k++) {
			Racing.call(race, "collide", new int[] {(ms << 16) / 1000});
		}
		return new int[] {racers[0].speed, numbers("sides")[1] - numbers("sides")[0]};
	}

	/**
	 * Puts the player a little before the line and holds it at 100 km/h until it has crossed it to
	 * the lap, so that an opponent met on the way cannot stop it short of the line.
	 */
	private static void cross(final int lap) throws Exception {
		synchronized (game) {
			// 0xFF00 is 1/256 of the loop short of the line.
			moveTo(0xFF00);
		}
		assertTrue("lap " + lap, Device.waitFor(new Device.Condition() {
			public boolean holds() throws Exception {
				synchronized (game) {
					if (numbers("laps")[0] == lap) {
						return true;
					}
					((Fighter[]) Racing.get(race, "racers"))[0].speed = 10 << 16;
					return false;
				}
			}
		}, 30000));
	}

	@Test
	public void lapsFinishingOrderAndWhatTheFinishHandsBack() throws Exception {
		game = Racing.start();
		Racing.newCareer();
		Racing.keys(new int[] {Device.DOWN, Device.DOWN, Device.FIRE}, 15);
		Racing.key(Device.FIRE, 16);
		Device.press(Device.FIRE);
		for (long end = System.currentTimeMillis() + 60000; !(Racing.screen() instanceof RaceScreen)
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(1);
		}
		race = (RaceScreen) Racing.screen();
		final Spline spline;
		final Fighter[] racers;
		int count, lapCount;
		int[] start;
		synchronized (game) { // the race is held before the lights turn green
			assertTrue(Device.waitFor(new Device.Condition() {
				public boolean holds() {
					return race.isReady();
				}
			}, 60000));
			// Before the lights the race clock is negative.
			assertTrue(number("time") < 0);
			spline = (Spline) Racing.get(race, "spline");
			count = number("count");
			lapCount = number("lapCount");
			racers = (Fighter[]) Racing.get(race, "racers");
			int[] sides = numbers("sides");
			start = (int[]) numbers("progress").clone();
			// two abreast behind the line, rows 8 m apart and the first 4 m back, the player last
			for (int i = 0; i < count; i++) {
				assertEquals(0, numbers("laps")[i]);
				// Racer count-1 is 4 m back and every two racers after it add 8 m. With 4 racers,
				// the player (racer 0) is 12 m back.
				int metres = 4 + 8 * ((count - 1 - i) >> 1);
				// The distance behind the line is the loop's unfinished fraction times its length,
				// within 0x1999, about a tenth of a metre.
				assertEquals(metres << 16, unnamed.FixedMath2.mul(0x10000 - start[i], spline.totalLength), 0x1999);
				// Even racers stand on one side and odd ones mirrored on the other.
				assertEquals((i & 1) == 0 ? -sides[1] : sides[1], sides[i]);
			}
			assertTrue(sides[1] > 0);
			// the path: a follower at the end of each segment stands on the next node
			int slot = spline.allocate();
			// The length up to node k ends on node k+1, and the last node wraps to node 0.
			for (int k = 0; k < spline.nodeCount; k++) {
				spline.setLength(slot, spline.getLengthUpTo(k));
				spline.advance(slot, 0);
				for (int axis = 0; axis < 3; axis++) {
					assertEquals(spline.nodes[(k + 1) % spline.nodeCount].point[axis],
							spline.getOutPositions(slot)[axis], 0x4000);
				}
			}
		}
		// after the lights every racer moves on, the player under its throttle (Up)
		game.keyPressed(Device.UP);
		assertTrue(Device.waitFor(new Device.Condition() {
			public boolean holds() throws Exception {
				// One second raced.
				return number("time") > 0x10000;
			}
		}, 30000));
		synchronized (game) {
			for (int i = 0; i < count; i++) {
				assertTrue("racer " + i, numbers("progress")[i] > start[i]);
			}
			assertTrue(racers[0].speed > 0);
			game.keyReleased(Device.UP);
			// the player alone mid-way round the loop, at 60 km/h, coasting
			moveTo(0x8000);
		}
		// a car moves along the path at its speed, however short the frames
		double metres = 0;
		double expected = 0;
		for (int k = 0; k < 20; k++) {
			int time, progress;
			synchronized (game) {
				numbers("sides")[0] = 0;
				// The speed is reset to 60 km/h before each sample, so the expected distance uses
				// the mean of that and the speed 20 ms later.
				racers[0].speed = 6 << 16;
				time = number("time");
				progress = numbers("progress")[0];
			}
			Thread.sleep(20);
			synchronized (game) {
				// Progress gained, as a loop fraction, times the loop's length gives metres.
				metres += (numbers("progress")[0] - progress) / 65536.0 * spline.totalLength / 65536.0;
				// Mean speed in units of 10 km/h, divided by 3.6 to give m/s, times the race
				// seconds passed.
				expected += (6 + racers[0].speed / 65536.0) / 2 * 10 / 3.6 * (number("time") - time) / 65536.0;
			}
		}
		assertEquals(expected, metres, expected * 0.1);
		// the road's edge and a collision slow a car by the time they last, not by the frames
		synchronized (game) {
			int half = number("halfWidth");
			int[] racer1 = {spline.getLength(1), numbers("progress")[1], numbers("sides")[1]};
			// No automatic shifting and no keys, so gear and throttle stay the same between runs.
			racers[0].autoShift = false;
			set("keys", 0);
			// Five frames of 40 ms and ten of 20 ms leave the same speed, within 1/32 of a unit.
			assertEquals(coast(half, 5, 40), coast(half, 10, 20), 0x800);
			assertTrue(coast(half, 5, 40) < coast(0, 5, 40) - 0x2000);
			int[] once = collide(1, 40);
			int[] twice = collide(2, 20);
			assertEquals(once[0], twice[0], 0x2000);
			assertEquals(once[1], twice[1], 0x100);
			// One collision frame brings 100 km/h below 90.
			assertTrue(once[0] < 9 << 16);
			racers[0].autoShift = true;
			// Racer 1 is put back where it was before the collisions.
			spline.setLength(1, racer1[0]);
			spline.advance(1, 0);
			numbers("progress")[1] = racer1[1];
			numbers("sides")[1] = racer1[2];
			numbers("sides")[0] = 0;
			Racing.call(race, "placeCar", new int[] {1});
		}
		// each crossing of the line counts one lap: progress is laps + the fraction of the loop
		int[] lapStarts = new int[lapCount + 2];
		for (int lap = 1; lap <= lapCount; lap++) {
			cross(lap);
			synchronized (game) {
				assertEquals(0, racers[0].finishTime);
				// The crossing adds one lap on top of the fraction left after the line.
				assertEquals((lap << 16) + spline.getLength(0), numbers("progress")[0]);
				lapStarts[lap] = number("lapStart");
			}
		}
		// racer 1 has finished already (at 1 s): the player finishes second on crossing lapCount + 1
		synchronized (game) {
			// 0x10000 is 1 s in 16.16.
			racers[1].finishTime = 0x10000;
		}
		int cash = game.getMoney();
		cross(lapCount + 1);
		int finish = racers[0].finishTime;
		assertEquals(number("lapStart"), finish);
		int bestLap = Integer.MAX_VALUE;
		lapStarts[lapCount + 1] = finish;
		// Lap k's time is the gap between crossings k-1 and k; the first crossing has none before
		// it.
		for (int lap = 2; lap <= lapCount + 1; lap++) {
			bestLap = Math.min(bestLap, lapStarts[lap] - lapStarts[lap - 1]);
		}
		Racing.await(25);

		// the place, and every racer's time by place (racers still driving: time at their speed)
		assertEquals(1, game.getPlace());
		int[] times = game.getFinishTimes();
		assertEquals(count, times.length);
		assertEquals(0x10000, times[0]);
		assertEquals(finish, times[1]);
		for (int i = 2; i < count; i++) {
			assertTrue(times[i] > times[i - 1]);
		}
		// the records, the score paid as bonus with the prize, the time, the side
		int track = game.getLastTrack();
		assertEquals(finish, game.getBestTime(track));
		assertEquals(bestLap, game.getBestLap(track));
		// 100 per clean lap and 50 per racer beyond two. For example, 3 clean laps among 4 racers
		// is 400.
		int score = number("cleanLaps") * 100 + (count - 2) * 50;
		assertEquals(score, game.getBestScore(track));
		assertTrue(game.newBestTime && game.newBestLap && game.newBestScore);
		assertEquals(score, game.getBonusMoney());
		assertTrue(game.getPrizeMoney() > 0);
		assertEquals(cash + game.getPrizeMoney() + score, game.getMoney());
		// The finish time shifted up 7 bits. For example, 1 s (0x10000) gives 0x800000.
		assertEquals(finish << 7, game.getRaceTime());
		// A duel (two racers) is raced on side 1 and other races on side 0.
		assertEquals(count == 2 ? 1 : 0, game.getActiveSide());
		// second place completes the event of the league
		assertTrue(game.isOwned((byte) 0, (byte) 0));
	}
}
