/*
 * Entry point that, on its first start only, shows a MenuCanvas and stores the Display in a public
 * static field that game code reads.
 */
package bundle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BundleMidlet extends MIDlet {
	private boolean firstStart = false;

	public BundleMidlet() {
		this.firstStart = true;
	}

	public void startApp() {
		if (firstStart) {
			firstStart = false;
			try {
				screen = new MenuCanvas(this);
				display = Display.getDisplay(this);
				display.setCurrent(screen);

			} catch (Exception e) {
			}
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(final boolean unconditional) {
		notifyDestroyed();
	}

	private MenuCanvas screen;
	/**
	 * Stays null until the first startApp has run.
	 */
	public static Display display;

}
