import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas on the first start and resumes it on later ones.
 */
public final class GloftCANI extends MIDlet
  {

    public static GloftCANI midlet;
    private GameCanvas canvas;

    protected void startApp()
    {
        if(canvas == null)
        {
            // Set first: the canvas constructor shows itself on this MIDlet's display.
            midlet = this;
            canvas = new GameCanvas();
            return;
        }
        canvas.resume();
    }

    protected void pauseApp()
    {
        GameCanvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional)
    {
        // Opens the link chosen on the Config screen, if any, before the MIDlet ends.
        GameCanvas.launchUrl();
        notifyDestroyed();
    }
}
