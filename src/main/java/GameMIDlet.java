/*
 * Starts the game: on the first startApp it makes the canvas the current screen and runs it on its
 * own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and sets its loop going.
 */
public class GameMIDlet extends MIDlet
{
    static Display display;
    private GameCanvas canvas;

    protected void startApp()
    {
        // startApp may run again after a pause; this check keeps a single canvas and a single loop
        // thread.
        if (canvas == null)
        {
            canvas = new GameCanvas();
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
