package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** The boxing game's sounds: a sound cut off by a pause goes on from there at the resume. */
public class SoundPlayerTest {

	@Test
	public void aSoundPausedWhilePlayingGoesOnAtTheResume() throws Exception {
		System.setProperty("supports.mixing", "false");
		SoundPlayer sounds = new SoundPlayer();
		int bump = java.util.Arrays.asList(Resources.resourcePaths).indexOf("/car_bump.amr"); // lasts 2 s
		sounds.load(bump, new ResourceLoader("/unnamed/sp"), 0, 1);
		sounds.play(bump);
		Player player = ((Player[]) Boxing.field(sounds, "players"))[0];
		// 300 ms in, so the paused position is well past the start.
		Thread.sleep(300);
		sounds.pauseAll();
		assertEquals(Player.PREFETCHED, player.getState());
		long at = player.getMediaTime();
		sounds.resumeAll();
		assertEquals(Player.STARTED, player.getState());
		// Media time is in microseconds. The resume must pick up within 100 ms of where the pause
		// left it.
		assertEquals(at, player.getMediaTime(), 100000);
	}
}
