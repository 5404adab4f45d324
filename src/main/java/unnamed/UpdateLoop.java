/*
 * Base for a screen whose setup runs on its own thread. init(state) records the wanted state and
 * starts a thread; its run calls the subclass init, applies that state and then sets ready. Other
 * code can poll isLoaded and getLoadProgress while setup runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class UpdateLoop implements java.lang.Runnable {

    protected int state = 0;
    protected int height = 0;
    protected int loadProgress;
    protected long lastTime = 0L;
    /**
     * volatile, so a thread polling isLoaded sees the write made by the setup thread.
     */
    protected volatile boolean ready = false;
    protected boolean paused = false;
    protected boolean running = false;
    protected boolean disposed = false;
    private int pendingState = -1;
    private Thread thread;

    final int getState() {
        return this.state;
    }

    final boolean isLoaded() {
        return this.ready;
    }

    final int getLoadProgress() {
        return this.loadProgress;
    }

    public final void init(int state) {
        this.pendingState = state;
        this.ready = false;
        (this.thread = new Thread(this)).start();
    }

    protected abstract void init();

    public abstract void onHide();

    public abstract void onStop();

    public abstract void render(Graphics g);

    public abstract void tick(long deltaTime);

    /**
     * run holds this object's monitor for the whole setup, so any synchronized method on it waits
     * until loading ends.
     */
    public synchronized void run() {
        this.init();
        // Passing -1 to init skips setState.
        if (this.pendingState != -1) {
            this.setState(this.pendingState);
        }
        this.ready = true;
        // onHide is called only if the view is already paused when setup ends.
        if (GameView.getInstance().isPaused()) {
            this.onHide();
        }
    }

    public abstract void onKey(int keys, int action);

    public abstract void setState(int state);

    public void shake() {
    }

    public void spawnEffect(int eventType, int param1, int param2) {
    }

    public void onKnockdown(boolean visible, int reason) {
    }
}
