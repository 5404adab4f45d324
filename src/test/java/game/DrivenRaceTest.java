package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/**
 * A race driven with keys alone: in a new career, the starter car wins the first league's duel
 * with the throttle held, the car steered back to the middle of the road and the nitro fired in
 * top gear; the race clock keeps to the wall clock all the while.
 */
public class DrivenRaceTest {

	@Test
	public void starterCarWinsTheDuelOnTheWallClock() throws Exception {
		// Starts the game with sound off and stops at the main menu.
		RaceCanvas game = Racing.start();
		Racing.newCareer();
		Racing.keys(new int[] {Device.DOWN, Device.DOWN, Device.FIRE}, 15);
		Racing.key(Device.FIRE, 16);
		Racing.keys(new int[] {Device.DOWN, Device.DOWN}, 16);
		Device.press(Device.FIRE);
		RaceScreen race = Racing.race();
		Fighter car = ((Fighter[]) Racing.get(race, "racers"))[0];
		game.keyPressed(Device.UP);
		int steer = 0;
		long start = 0;
		int raceStart = 0;
		int raceTime = 0;
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			int side, time, finish;
			boolean nitro;
			// Read under the lock on game, the same lock that holds the race still, so no frame
			// runs while these are read.
			synchronized (game) {
				side = ((int[]) Racing.get(race, "sides"))[0];
				time = ((Integer) Racing.get(race, "time")).intValue();
				finish = ((Integer) Racing.get(race, "finishTimer")).intValue();
				// Nitro only in top gear, when it is not already on, and within 0x8000 (half a
				// unit in 16.16) of that gear's top speed.
				nitro = car.getGear() == car.gearCount - 1 && !car.isNitroOn() && car.speed > car.getGearTopSpeed() - 0x8000;
			}
			// The first positive race time marks the start on both clocks; before the lights the
			// race time is negative.
			if (start == 0 && time > 0) {
				start = System.currentTimeMillis();
				raceStart = time;
			}
			if (finish > 0) {
				raceTime = time - raceStart;
				break;
			}
			// Beyond half a unit either side of the middle, steer back toward it: a positive side
			// steers Left.
			int want = side > 0x8000 ? Device.LEFT : side < -0x8000 ? Device.RIGHT : 0;
			if (want != steer) {
				if (steer != 0) {
					game.keyReleased(steer);
				}
				if (want != 0) {
					game.keyPressed(want);
				}
				steer = want;
			}
			if (nitro) {
				game.keyPressed(Device.FIRE);
				Thread.sleep(40);
				game.keyReleased(Device.FIRE);
			}
			Thread.sleep(20);
		}
		long wall = System.currentTimeMillis() - start;
		assertTrue("the player finished", raceTime > 0);
		// Race time is 16.16 seconds, so times 1000 and shifted down 16 it is in milliseconds. For
		// example, 0x18000 gives 1500. It must be within 10% of the wall time.
		assertEquals(wall, raceTime * 1000L >> 16, wall * 0.1);
		// Release the held keys before the results.
		game.keyReleased(Device.UP);
		if (steer != 0) {
			game.keyReleased(steer);
		}
		Racing.await(25);
		assertEquals(0, game.getPlace());
		assertTrue(game.isOwned((byte) 0, (byte) 2));
		Racing.key(Device.FIRE, 16);
	}
}
