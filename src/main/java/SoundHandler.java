import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound thread: plays one requested sound id at a time through MMAPI into GameCanvas.player.
 */
public final class SoundHandler implements Runnable
  {

    // The sound id waiting for the thread, or -1.
    private static int requestId = -1;

    public static void play(int id)
    {
        requestId = id;
        GameCanvas.lastSoundTime = System.currentTimeMillis();
    }

    public static synchronized void stop()
    {
        requestId = -1;
        closePlayer();
    }

    public static boolean isBusy()
    {
        Player current = GameCanvas.player;
        return requestId >= 0 || current != null && current.getState() == Player.STARTED;
    }

    private static void closePlayer()
    {
        Player current = GameCanvas.player;
        GameCanvas.player = null;
        if(current != null)
        {
            try
            {
                current.stop();
            }
            catch(Exception exception) { }
            // Closed even when stopping failed; a player without a MIDI device may fail here too.
            try
            {
                current.close();
            }
            catch(Exception exception) { }
        }
    }

    public void run()
    {
        while(true)
        {
            // Held for the whole start, so that stop() cannot miss a player being made; the
            // request stays pending until then, which keeps isBusy() true.
            synchronized(SoundHandler.class)
            {
                int id = requestId;
                if(id >= 0)
                {
                    closePlayer();
                    // A machine without a MIDI device fails here and plays nothing.
                    try
                    {
                        ByteArrayInputStream stream = GameCanvas.soundStreams[id];
                        if(stream != null)
                        {
                            stream.reset();
                            GameCanvas.player = Manager.createPlayer(stream, GameCanvas.mimeTypes[GameCanvas.soundFormats[id]]);
                            GameCanvas.player.realize();
                            GameCanvas.player.prefetch();
                            GameCanvas.player.start();
                        }
                    }
                    catch(Exception exception) { }
                    requestId = -1;
                }
            }
            try
            {
                Thread.sleep(50L);
            }
            catch(InterruptedException exception)
            {
                // The platform interrupts the MIDlet's threads when it ends.
                return;
            }
        }
    }
}
