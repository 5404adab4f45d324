package game;

import javax.microedition.lcdui.Graphics;

/**
 * Runs update() once on its own thread per start(); isReady() turns true only after update()
 * returns.
 */
abstract class GameLoop implements Runnable {
    private volatile boolean finished = false;
    private volatile Thread thread = null;
    protected int fade = 0;

    public byte startPage = -1;

    public final boolean isReady() {
        return this.finished;
    }

    public final void start() {
        this.finished = false;
        this.fade = 0;
        this.thread = new Thread(this);
        this.thread.start();
    }

    protected abstract void update();

    public abstract void onEnter();

    public abstract void onExit();

    public abstract void render(Graphics g);

    public abstract void onKey(int keyCode);

    /**
     * Synchronized, so a second start() before the first run ends waits for it instead of
     * overlapping. Only the run of the latest start() marks the screen ready.
     */
    public synchronized void run() {
        update();
        if (thread == Thread.currentThread()) {
            finished = true;
        }
    }

    public abstract void onPointer(int x, int y);
}
