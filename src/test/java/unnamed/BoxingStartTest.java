package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Device;

/** From the launcher: the splash, the title, and the choice of both fighters that starts a fight. */
public class BoxingStartTest {

	@Test
	public void splashTitleThenFighterSelectionStartsTheFight() throws Exception {
		Device.boot();
		Device.press(Device.FIRE);
		assertTrue(Device.current() instanceof GameView);
		assertTrue(((Boolean) Boxing.field(Boxing.view(), "splashActive")).booleanValue());
		Device.press(-8); // the clear key, before any level is there
		Device.paint();
		assertTrue("title after the splash", Boxing.waitLevel(0, 0, 15000));
		Device.paint();
		synchronized (Boxing.view()) {
			// a flash from white fades out in its 5 steps, one a paint
			Boxing.view().startFadeTo(0xFFFFFF, 5, 65);
			Device.paint();
			// Five steps from 255 take 51 each, so one paint leaves 204.
			assertEquals(255 - 51, ((byte[]) Boxing.field(Boxing.view(), "fadeFrom"))[0] & 0xFF);
			// a word wider than the line fills all 85 characters of it
			char[] word = new char[90];
			java.util.Arrays.fill(word, 'W');
			assertEquals(1, Boxing.view().wrapText(word, 0, word.length, Boxing.view().fontLarge, 20));
		}

		// The first start leads from the title to the training; its menu offers a new fight.
		Device.press(Device.FIRE);
		assertTrue(Boxing.waitLevel(7, 0, 15000));
		// Item 1 is the new fight, taken with the left soft key.
		Boxing.menuItem(1);
		Device.press(Device.SOFT_LEFT);
		assertTrue("choose your boxer", Boxing.waitLevel(0, 7, 15000));

		// The defaults are roster entries 6 and 7; stepping skips the one the other side holds.
		UpdateLoop select = Boxing.level();
		// Right from 6 skips 7, held by the opponent side, and lands on 8. Left twice goes from 8
		// past 7 to 6, then to 5.
		Device.press(Device.RIGHT);
		assertEquals(8, ((Integer) Boxing.field(select, "leftIndex")).intValue());
		Device.press(Device.LEFT);
		Device.press(Device.LEFT);
		assertEquals(5, ((Integer) Boxing.field(select, "leftIndex")).intValue());
		// Fire is pressed only once the chosen model has loaded and been painted.
		waitForModel(select, "leftPet");
		Device.paint();
		Device.press(Device.FIRE);
		assertTrue("choose the opponent", Boxing.waitLevel(0, 9, 5000));
		// The opponent starts at 7. Right from it reaches 8, as 5 is not in the way.
		Device.press(Device.RIGHT);
		assertEquals(8, ((Integer) Boxing.field(select, "rightIndex")).intValue());
		waitForModel(select, "rightPet");
		Device.paint();
		Device.press(Device.FIRE);

		assertTrue("the fight loads", Device.waitFor(new Device.Condition() {
			public boolean holds() {
				// Level 1 is the fight itself.
				return Boxing.levelId() == 1;
			}
		}, 15000));
		assertEquals(5, Boxing.view().settings.leftIndex);
		assertEquals(8, Boxing.view().settings.rightIndex);
	}

	private static void waitForModel(final UpdateLoop select, final String side) throws InterruptedException {
		assertTrue(side, Device.waitFor(new Device.Condition() {
			public boolean holds() {
				return Boxing.field(select, side) != null;
			}
		}, 5000));
	}
}
