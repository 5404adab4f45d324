package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import bundle.Device;

/**
 * Exit asks first (No stays, Yes leaves the suite); the settings and the career made before are
 * there again when the suite is started anew and the racing game entered.
 */
public class RacingExitTest {

	@Test
	public void exitAsksThenSettingsAndCareerComeBack() throws Exception {
		RaceCanvas game = Racing.start();
		// The options changed here must come back after the restart.
		Racing.keys(new int[] {Device.DOWN, Device.DOWN, Device.FIRE}, 7);
		Racing.keys(new int[] {Device.DOWN, Device.RIGHT, Device.SOFT_RIGHT}, 4);
		Racing.newCareer();
		Racing.key(Device.SOFT_RIGHT, 4);
		int cash = game.getMoney();
		byte car = game.getOwnedCar((byte) 0);

		// At Exit's question, the right soft key (No) returns to the main menu.
		Racing.key(Device.SOFT_RIGHT, 35);
		Racing.key(Device.SOFT_RIGHT, 4);
		Racing.key(Device.SOFT_RIGHT, 35);
		// The left soft key (Yes) leaves the suite for MicroEmulator's launcher.
		Device.press(Device.SOFT_LEFT);
		assertTrue(Device.waitFor(new Device.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
			}
		}, 30000));

		game = Racing.restart();
		// No sound at the prompt, as in Racing.start.
		Racing.key(Device.SOFT_RIGHT, 4);
		assertFalse(game.isVibrationEnabled());
		assertTrue(game.tipsOn);
		assertEquals(2, game.getSettingLevel());
		assertTrue(game.hasSavedCareer());
		assertEquals(cash, game.getMoney());
		assertEquals(1, game.getOwnedCarCount());
		assertEquals(car, game.getOwnedCar((byte) 0));
		// quick race, continue career, new career, options, more games, about, help
		assertArrayEquals(new short[] {31, 32, 33, 34, 1, 36, 37}, (short[]) Racing.get(Racing.screen(), "mainMenu"));
	}
}
