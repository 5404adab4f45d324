package game;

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
        Sprite sprite = canvas.getSpriteSheet();
        sprite.load();
    }

    private final RaceCanvas screen;
}
