import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN, not this game's own code: a plain stand-in for the outside link-out ("more games")
 * module that the game hosts on screen 15. It offers one link, read from the MIDlet property
 * Config-URL; without that property it stays disabled and the game hides its menu row.
 */
public final class Config
  {

    public static boolean enabled;
    public static boolean ready;
    public static boolean showHints;
    public static boolean hasSavedGame;
    // Non-null once the link was chosen: the game then ends and opens appUrl.
    public static String message;
    public static String appUrl;
    private static String link;
    private static String text;

    public static void init()
    {
        link = GloftCANI.midlet.getAppProperty("Config-URL");
        enabled = ready = showHints = hasSavedGame = link != null;
    }

    public static void showMessage(String newText)
    {
        text = newText;
        message = null;
    }

    /**
     * Takes the screen's key code: 25 (fire or left soft key) chooses the link, 26 (right soft
     * key) returns true to leave.
     */
    public static boolean isKeyPressed(int code)
    {
        if(code == 25)
        {
            message = appUrl = link;
        }
        return code == 26;
    }

    public static void draw(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        graphics.drawString(text, 88, 80, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(link, 88, 104, Graphics.HCENTER | Graphics.TOP);
    }
}
