package bundle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Boots the suite once per test JVM in headless MicroEmulator, from its JAD (for the application
 * properties) with the system class loader (so the tests see the suite's own classes), and drives
 * the current screen with the default device's keys.
 */
public final class Device {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static MIDlet midlet;

	public static synchronized MIDlet boot() throws InterruptedException {
		// Synchronized so that concurrent callers in one JVM share a single boot.
		if (midlet == null) {
			Thread device = new Thread() {
				public void run() {
					// With --rms memory the record store lives only in this JVM, so a new JVM
					// starts with none.
					Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad",
							"target/suite.jad", "bundle.BundleMidlet" });
				}
			};
			// A daemon thread, so the emulator does not keep the test JVM alive.
			device.setDaemon(true);
			device.start();
			waitFor(new Condition() {
				public boolean holds() {
					MIDlet m = MIDletBridge.getCurrentMIDlet();
					// The emulator's Launcher is itself a MIDlet, so wait until the suite's own
					// MIDlet shows a screen.
					return m != null && !(m instanceof Launcher) && current(m) != null;
				}
			}, 60000);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	/**
	 * After the suite has exited to MicroEmulator's launcher, starts it again from there, as a user
	 * would; the in-memory RMS stays, as it does within one JVM.
	 */
	public static synchronized MIDlet relaunch() throws InterruptedException {
		final MIDlet old = midlet;
		waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() instanceof Launcher && current(MIDletBridge.getCurrentMIDlet()) != null;
			}
		}, 20000);
		Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
		// Booted by class name, the launcher lists no MIDlet to pick; start it as its Start command
		// would, through the emulator's initMIDlet.
		try {
			java.lang.reflect.Field common = Launcher.class.getDeclaredField("common");
			common.setAccessible(true);
			((org.microemu.app.CommonInterface) common.get(launcher)).initMIDlet(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		waitFor(new Condition() {
			public boolean holds() {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				// The exited instance can still be current for a while, so wait for a different
				// one.
				return m != old && m != null && !(m instanceof Launcher) && current(m) != null;
			}
		}, 20000);
		midlet = MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	private static Displayable current(MIDlet m) {
		// Display.getDisplay makes a Display when the MIDlet has none yet. Made here while startApp
		// makes its own, one of the two is lost with the screen set on it, so wait for the MIDlet's.
		if (MIDletBridge.getMIDletAccess(m).getDisplayAccess() == null) {
			return null;
		}
		return Display.getDisplay(m).getCurrent();
	}

	public static Displayable current() {
		return current(midlet);
	}

	/** Presses and releases a key on the current screen, then gives the game threads time to run. */
	public static void press(int key) throws InterruptedException {
		Canvas canvas = (Canvas) current();
		call(canvas, "keyPressed", Integer.TYPE, new Integer(key));
		// The pauses let the game threads see the press and the release as separate events.
		Thread.sleep(120);
		call(canvas, "keyReleased", Integer.TYPE, new Integer(key));
		Thread.sleep(120);
	}

	/** Calls one of the Canvas's protected callbacks as the device would. */
	private static void call(Canvas canvas, String name, Class type, Object arg) {
		try {
			// Looked up on Canvas, where the protected callback is declared; invoke still runs the
			// subclass's override.
			java.lang.reflect.Method method = Canvas.class.getDeclaredMethod(name, new Class[] { type });
			method.setAccessible(true);
			method.invoke(canvas, new Object[] { arg });
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Paints the current screen into an image of the device's size and returns its pixels. */
	public static int[] paint() {
		Canvas canvas = (Canvas) current();
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		// Painted into an off-screen image, so the pixels can be read back.
		call(canvas, "paint", javax.microedition.lcdui.Graphics.class, image.getGraphics());
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to ms milliseconds for the condition; returns whether it came to hold. */
	public static boolean waitFor(Condition condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked at least once, even with ms 0; an exception counts as not
		// holding yet.
		do {
			try {
				if (condition.holds()) {
					return true;
				}
			} catch (Exception notYet) {
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
