package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import bundle.Device;

/**
 * Options: Left/Right toggle sound, vibration and hints, each toggle saved to "gamesett"; Reset
 * asks first, No keeps the career and goes back to its row, Yes clears it.
 */
public class RacingOptionsTest {

	@Test
	public void togglesAreSavedAndResetAsksFirst() throws Exception {
		RaceCanvas game = Racing.start();
		// a career to reset: New career, buy the first car, back to the main menu
		Racing.newCareer();
		Racing.key(Device.SOFT_RIGHT, 4);
		assertTrue(game.hasSavedCareer());

		// main menu: quick race, continue career, new career, options ...
		Racing.keys(new int[] {Device.DOWN, Device.DOWN, Device.DOWN, Device.FIRE}, 7);
		// Left and Right toggle sound, vibration and hints in turn; sound is off after start's
		// prompt.
		Racing.keys(new int[] {Device.LEFT, Device.DOWN, Device.RIGHT, Device.DOWN, Device.LEFT}, 7);
		assertTrue(game.isSoundEnabled());
		assertFalse(game.isVibrationEnabled());
		assertFalse(game.tipsOn);
		RecordStore store = RecordStore.openRecordStore("gamesett", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// The record begins with an int, 19, then sound, vibration and hints as booleans in that
		// order.
		assertEquals(19, in.readInt());
		assertArrayEquals(new boolean[] {true, false, false},
				new boolean[] {in.readBoolean(), in.readBoolean(), in.readBoolean()});

		Racing.keys(new int[] {Device.DOWN, Device.FIRE}, 36);
		// No returns to Options on the Reset row, index 3.
		Racing.key(Device.SOFT_RIGHT, 7);
		assertEquals(3, ((Byte) Racing.get(Racing.screen(), "selection")).intValue());
		assertTrue(game.hasSavedCareer());
		Racing.key(Device.FIRE, 36);
		// Yes clears the career and goes back to the main menu.
		Racing.key(Device.SOFT_LEFT, 4);
		assertFalse(game.hasSavedCareer());
		assertEquals(0, game.getOwnedCarCount());
		// Without a career, Continue career (32) is gone from the menu.
		assertArrayEquals(new short[] {31, 33, 34, 1, 36, 37}, (short[]) Racing.get(Racing.screen(), "mainMenu"));
	}
}
