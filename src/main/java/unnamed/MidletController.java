/*
 * Wraps the midlet's display. show puts GameView's instance on screen full size, starts the game
 * and its thread on the first call only, and resumes the view whenever it reports paused. quit
 * stops the game only if show has run, then ends the midlet.
 */
package unnamed;

import bundle.BundleMidlet;

import javax.microedition.lcdui.Display;

public final class MidletController {
    
    public MidletController(BundleMidlet midlet)
    {
        started = false;
        this.midlet = midlet;
        started = false;
        display = BundleMidlet.display;
        GameView.init(midlet, this);
    }
    
    public final void show()
    {
        canvas = GameView.getInstance();
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
        // started keeps a later show from starting the game or thread again.
        if(!started)
        {
            canvas.startGame();
            started = true;
            canvas.startThread();
        }
        if(canvas.isPaused())
            canvas.resume();
    }

    public final void quit()
    {
        if(canvas != null)
            canvas.stopGame();
        midlet.notifyDestroyed();
    }

    private boolean started;
    private BundleMidlet midlet;
    private GameView canvas;
    private Display display;
}
