package game;

import unnamed.FrameSource;

final class StartThread extends Thread
{

    StartThread(RaceCanvas canvas)
    {
        screen = canvas;
    }

    /**
     * Loads the sprite sheet after a short delay off the calling thread; an interrupt just ends
     * the wait.
     */
    public final void run()
    {
        RaceCanvas canvas = screen;
        try {
            Thread.sleep(100L);
        } catch(InterruptedException exception) { }
        FrameSource sprite = canvas.getFrameSource();
        sprite.load();
    }

    private final RaceCanvas screen;
}
