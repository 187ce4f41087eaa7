/*
 * MIDlet entry point: the constructor creates the game canvas, startApp shows it and starts its
 * thread on each launch or resume, pauseApp sets paused and pauses the game, and exit clears the
 * display and tells the platform the MIDlet has ended.
 */
package worms;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WormsForts3D extends MIDlet
{
    private WormsCanvas canvas = null;
    
    public Display display;
    public boolean paused = false;

    public WormsForts3D()
    {
        display = Display.getDisplay(this);
        canvas = new WormsCanvas(this);
    }

    public final void startApp()
    {
        paused = false;
        display.setCurrent(canvas);
        canvas.startThread();
    }

    public final void pauseApp()
    {
        paused = true;
        WormsCanvas.pauseGame();
    }

    public final void exit()
    {
        canvas = null;
        destroyApp(false);
    }

    public final void destroyApp(boolean unconditional)
    {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }
}
