/*
 * Waits 100 ms on its own thread, then loads the race canvas's frame source.
 */
package game;

final class StartThread extends Thread
{

    StartThread(RaceCanvas canvas)
    {
        screen = canvas;
    }

    public final void run()
    {
        try {
            Thread.sleep(100L);
        } catch(InterruptedException exception) { }
        screen.getFrameSource().load();
    }

    private final RaceCanvas screen;
}
