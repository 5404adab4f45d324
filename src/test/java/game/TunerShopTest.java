package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/**
 * Tuner shop: in a new career with the first car, buy the first engine upgrade, then meet the
 * next one, which the cash left does not cover.
 */
public class TunerShopTest {

	@Test
	public void buyAnUpgradeThenMeetOneTooDear() throws Exception {
		RaceCanvas game = Racing.start();
		Racing.newCareer();
		int cash = game.getMoney();
		Racing.key(Device.FIRE, 12);
		Racing.key(Device.FIRE, 13);
		Racing.key(Device.FIRE, 14);
		Racing.key(Device.SOFT_LEFT, 13);
		assertEquals(1, game.getUpgradeLevel(0, 0));
		assertEquals(cash - game.getUpgradeCosts()[0][0], game.getMoney());
		assertTrue(game.getMoney() < game.getUpgradeCosts()[0][1]);
		// Fire on the next upgrade, whose cost is over the cash left: the shop stays in state 13,
		// and neither the level nor the money changes.
		Device.press(Device.FIRE);
		Device.paint();
		assertEquals(13, Racing.state());
		assertEquals(1, game.getUpgradeLevel(0, 0));
		assertEquals(cash - game.getUpgradeCosts()[0][0], game.getMoney());
		Racing.key(Device.SOFT_RIGHT, 12);
		Racing.key(Device.SOFT_RIGHT, 11);
	}
}
