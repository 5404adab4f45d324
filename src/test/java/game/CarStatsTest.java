package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/**
 * What the car and its upgrades change in the race: two cars from the showroom, then the career's
 * first car before and after one upgrade of each tuner shop group. Each race is loaded by the
 * game, its player car measured through the race's own drive, and the race quit.
 */
public class CarStatsTest {
	/**
	 * 40 ms as a 16.16 fraction of a second: (40 << 16) / 1000 = 2621.
	 */
	private static final int FRAME = (40 << 16) / 1000;
	private static RaceCanvas game;

	/** Waits for the race, measures its player car, and quits the race to the results. */
	private static int[] measure() throws Exception {
		RaceScreen race = Racing.race();
		int[] drive = new int[4];
		synchronized (game) {
			Fighter car = ((Fighter[]) Racing.get(race, "racers"))[0];
			// frames from standstill to 80 km/h, and the speed after a minute, throttle held
			car.speed = 0;
			car.setGear((byte) 0);
			car.throttle = true;
			// 1500 frames of 40 ms make the minute.
			for (int frame = 0; frame < 1500; frame++) {
				car.update(FRAME);
				// 8 << 16 is the 80 km/h of the comment above; 0 in drive[0] means not reached
				// yet.
				if (drive[0] == 0 && car.speed >= 8 << 16) {
					drive[0] = frame;
				}
			}
			drive[1] = car.speed;
			// frames from 80 km/h to a stop, brake held
			car.speed = 8 << 16;
			car.throttle = false;
			car.braking = true;
			// Counts frames until the speed is 0 or below; this loop ends only once the brake
			// stops the car.
			while (car.speed > 0) {
				car.update(FRAME);
				drive[2]++;
			}
			// the outward push at 80 km/h in one frame of a curve, no key held
			car.braking = false;
			car.speed = 8 << 16;
			((int[]) Racing.get(race, "sides"))[0] = 0;
			Racing.set(race, "turn", 0x800);
			Racing.call(race, "drive", new int[] {0, FRAME});
			drive[3] = ((int[]) Racing.get(race, "sides"))[0];
		}
		Device.press(Device.SOFT_RIGHT);
		Device.press(Device.DOWN);
		Racing.key(Device.FIRE, 25);
		return drive;
	}

	@Test
	public void carsAndEachUpgradeGroupChangeTheDrive() throws Exception {
		game = Racing.start();
		Racing.key(Device.FIRE, 5);
		Racing.key(Device.FIRE, 6);
		Device.press(Device.FIRE);
		int[] first = measure();
		Racing.key(Device.FIRE, 4);
		Racing.key(Device.FIRE, 5);
		Racing.keys(new int[] {Device.RIGHT, Device.FIRE}, 6);
		Device.press(Device.FIRE);
		int[] second = measure();
		Racing.key(Device.FIRE, 4);
		// the second car speeds up sooner, goes faster, stops sooner and is pushed out less
		assertTrue(second[0] < first[0]);
		assertTrue(second[1] > first[1]);
		assertTrue(second[2] < first[2]);
		assertTrue(second[3] < first[3]);

		Racing.newCareer();
		int[][] drives = new int[5][];
		// Group -1 is the run before any upgrade, so drives[g + 1] follows group g's upgrade, and
		// upgrades add up from run to run.
		for (int group = -1; group < 4; group++) {
			if (group >= 0) {
				// The cash for level 1 is added first, because setting the level charges its cost.
				game.addCash(game.getUpgradeCosts()[group][0]);
				game.setSlotLevel(game.getLoadedCar(), group, (byte) 1);
			}
			Racing.keys(new int[] {Device.DOWN, Device.DOWN, Device.FIRE}, 15);
			Racing.key(Device.FIRE, 16);
			Device.press(Device.FIRE);
			drives[group + 1] = measure();
			Racing.key(Device.FIRE, 11);
		}
		// no upgrade yet: the car drives as in the quick race
		assertEquals(first[0], drives[0][0]);
		assertEquals(first[1], drives[0][1]);
		// the gears' tops, the power, the top speed, then a lighter car
		assertTrue(drives[1][1] > drives[0][1]);
		assertTrue(drives[2][0] < drives[1][0]);
		assertTrue(drives[3][1] > drives[2][1]);
		assertTrue(drives[4][0] < drives[3][0]);
		assertTrue(drives[4][2] < drives[3][2]);
	}
}
