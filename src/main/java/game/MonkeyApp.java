/*
 * Connects the launcher midlet to the racing game. Construction creates the shared StoreConfig and
 * initialises the shared RaceCanvas, and showCurrentScreen makes that canvas current. The first
 * show resets race state and starts the game thread, and later shows only resume a paused canvas.
 * Exiting, opening URLs and reading properties all go through the stored midlet.
 */
package game;

import bundle.BundleMidlet;
import unnamed.StoreConfig;

import javax.microedition.lcdui.Display;

public final class MonkeyApp {

    public MonkeyApp(BundleMidlet midletApp) {
        initialized = false;
        midlet = midletApp;
        // Read from the static field that BundleMidlet.startApp sets, so this object must be built
        // after startApp has run.
        display = BundleMidlet.display;
        sharedEngine = new StoreConfig(this);
        RaceCanvas.init(midletApp, this);
    }

    public final void showCurrentScreen() {
        screen = RaceCanvas.getInstance();
        screen.setFullScreenMode(true);
        display.setCurrent(screen);
        screen.setFullScreenMode(true);
        if (!initialized) {
            screen.resetRaceState();
            initialized = true;
            screen.startGameThread();
        }

        if (screen.isPaused()) {
            screen.resumeGame();
        }

    }

    public final void exitApp() {
        if (screen != null) {
            screen.shutdown();
        }
        midlet.notifyDestroyed();
    }

    public final String getLanguage() {
        return "en";
    }

    public final void resume() {
        showCurrentScreen();
        screen.startGameThread();
    }

    public final String getProperty(String s) {
        return midlet.getAppProperty(s);
    }

    public final Display getDisplay() {
        return display;
    }

    public final void openUrl(String s) {
        try {
            midlet.platformRequest(s);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The app exits whether or not platformRequest succeeded.
        exitApp();
    }

    /**
     * screen is only set by showCurrentScreen, so both size getters need that call first.
     */
    public final int getScreenWidth() {
        return screen.getWidth();
    }

    public final int getScreenHeight() {
        return screen.getHeight();
    }

    private boolean initialized;
    private RaceCanvas screen;
    private Display display;
    public static StoreConfig sharedEngine = null;
    private BundleMidlet midlet;

}
