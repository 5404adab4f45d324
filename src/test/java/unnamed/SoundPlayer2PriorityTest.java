package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The racing game's sounds: without device mixing one sound runs at a time, and a new sound
 * replaces the running one only with a smaller priority number (race 99 over menu 100). Test
 * sounds under /unnamed/sp last 2 s each.
 */
public class SoundPlayer2PriorityTest {
	/**
	 * Ids index the private players array. NAVI sits at 10, apart from the race sounds.
	 */
	private static final int BUMP = 0, CRASH = 1, NAVI = 10;

	private static int state(SoundPlayer2 sounds, int id) throws Exception {
		// The players are private, so reflection reads their state directly.
		java.lang.reflect.Field players = SoundPlayer2.class.getDeclaredField("players");
		players.setAccessible(true);
		return ((Player[]) players.get(sounds))[id].getState();
	}

	private static SoundPlayer2 load() {
		SoundPlayer2 sounds = new SoundPlayer2(new ResourceLoader("/unnamed/sp"));
		sounds.load(BUMP, 99);
		sounds.load(CRASH, 99);
		sounds.load(NAVI, 100);
		return sounds;
	}

	@Test
	public void smallerNumberWinsWithoutMixing() throws Exception {
		// Set before load builds the players, so the setting is in place for them.
		System.setProperty("supports.mixing", "false");
		// Each test sound lasts 2 s, so none ends by itself before these checks.
		SoundPlayer2 sounds = load();
		sounds.play(NAVI);
		assertEquals(Player.STARTED, state(sounds, NAVI));
		sounds.play(BUMP); // 99 replaces 100
		assertEquals(Player.STARTED, state(sounds, BUMP));
		// The replaced sound is stopped back to PREFETCHED, not closed, so it can start again
		// later.
		assertEquals(Player.PREFETCHED, state(sounds, NAVI));
		sounds.play(NAVI); // 100 does not replace 99
		sounds.play(CRASH); // nor does an equal number
		assertEquals(Player.STARTED, state(sounds, BUMP));
		assertEquals(Player.PREFETCHED, state(sounds, NAVI));
		assertEquals(Player.PREFETCHED, state(sounds, CRASH));
		sounds.stopAll(); // with nothing running any sound starts
		sounds.play(NAVI);
		assertEquals(Player.STARTED, state(sounds, NAVI));
		sounds.setEnabled(false); // disabled: all stop and none starts
		assertEquals(Player.PREFETCHED, state(sounds, NAVI));
		sounds.play(BUMP);
		assertEquals(Player.PREFETCHED, state(sounds, BUMP));
	}

	@Test
	public void withMixingEverySoundStarts() throws Exception {
		System.setProperty("supports.mixing", "true");
		SoundPlayer2 sounds = load();
		sounds.play(BUMP);
		sounds.play(NAVI);
		assertEquals(Player.STARTED, state(sounds, BUMP));
		assertEquals(Player.STARTED, state(sounds, NAVI));
	}
}
