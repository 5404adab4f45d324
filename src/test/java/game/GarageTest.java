package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import bundle.Device;

/**
 * Garage: my cars, buying a second car and making it current, then selling the first one.
 */
public class GarageTest {

	@Test
	public void myCarsBuyAndSell() throws Exception {
		RaceCanvas game = Racing.start();
		Racing.newCareer();
		// Prize money for the second car, which would take several won races.
		game.addCash(game.getCarPrice(1));
		int cash = game.getMoney();
		Racing.keys(new int[] {Device.DOWN, Device.FIRE}, 17);
		Racing.key(Device.FIRE, 18);
		Racing.key(Device.FIRE, 17);
		Racing.keys(new int[] {Device.DOWN, Device.FIRE}, 21);
		Racing.key(Device.FIRE, 22);
		Racing.key(Device.SOFT_LEFT, 18);
		assertEquals(2, game.getOwnedCarCount());
		// Buying cost exactly the second car's price.
		assertEquals(cash - game.getCarPrice(1), game.getMoney());
		Racing.keys(new int[] {Device.RIGHT, Device.FIRE}, 17);
		assertEquals(1, game.getCurrentCar());
		Racing.keys(new int[] {Device.DOWN, Device.DOWN, Device.FIRE}, 23);
		Racing.key(Device.FIRE, 24);
		Racing.key(Device.SOFT_LEFT, 17);
		assertEquals(1, game.getOwnedCarCount());
		// With the first car sold, the second car is left in slot 0 and stays current.
		assertEquals(1, game.getOwnedCar((byte) 0));
		assertEquals(1, game.getCurrentCar());
		// Selling pays back half the first car's price.
		assertEquals(cash - game.getCarPrice(1) + game.getCarPrice(0) / 2, game.getMoney());
	}
}
