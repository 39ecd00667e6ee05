import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet GloftCANI in MicroEmulator's Headless, inside the test JVM, and drives it
 * through its canvas. The game's classes live in the MIDlet's class loader, so GameCanvas statics
 * are read and written by reflection on that loader's class. Each start gets fresh statics and an
 * empty record store. Methods are called through method handles: Method.invoke, after a few
 * calls, makes a class in the MIDlet's loader, which that loader cannot link.
 */
public final class MidletRunner {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final MIDlet midlet;
    /** GameCanvas as the MIDlet's class loader has it. */
    public final Class<?> game;
    public final Object canvas;
    private final MethodHandle keyToButton, keyPressed, keyReleased;

    private MidletRunner(MIDlet midlet, Object canvas) throws Exception {
        this.midlet = midlet;
        this.canvas = canvas;
        game = canvas.getClass();
        Method m = game.getDeclaredMethod("keyToButton", int.class);
        m.setAccessible(true);
        keyToButton = MethodHandles.lookup().unreflect(m);
        keyPressed = MethodHandles.lookup().unreflect(game.getMethod("keyPressed", int.class)).bindTo(canvas);
        keyReleased = MethodHandles.lookup().unreflect(game.getMethod("keyReleased", int.class)).bindTo(canvas);
    }

    /** Starts the game; args go after the MIDlet class name (e.g. "--propertiesjad", path). */
    public static MidletRunner start(String... args) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] all = new String[6 + args.length];
        String[] head = {"--resizableDevice", "352", "416", "--rms", "memory", "GloftCANI"};
        System.arraycopy(head, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        Headless.main(all);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before) {
                Field f = m.getClass().getDeclaredField("canvas");
                f.setAccessible(true);
                Object canvas = f.get(m);
                if (canvas != null) {
                    return new MidletRunner(m, canvas);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** From the start to the main menu: the sound prompt answered (left soft = sound on), the title passed. */
    public void toMainMenu(boolean sound) throws Throwable {
        waitFor("screenId", 2, 20000);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("screenId", 5, 2000);
        press(FIRE);
        waitFor("screenId", 6, 2000);
        waitFor("stage", 2, 2000);
    }

    /** On the location load (screen 8): waits for its key prompt, presses a key, waits for play. */
    public void enterLocation() throws Throwable {
        waitFor("screenId", 8, 2000);
        waitFor("stage", 7, 5000);
        press(FIRE);
        waitFor("screenId", 10, 2000);
    }

    /**
     * Starts the game and plays into a new game as a user does: sound off, title, main menu New
     * game, the setup confirmed with its defaults (left soft key), a key on the load screen. Returns
     * in free play once the intro cutscene and the fade-in are over.
     */
    public static MidletRunner startGame() throws Throwable {
        MidletRunner game = start();
        game.toMainMenu(false);
        game.press(FIRE);
        game.waitFor("screenId", 7, 2000);
        game.waitFor("stage", 3, 2000);
        game.press(LEFT_SOFT);
        game.enterLocation();
        game.waitFor("cutsceneId", 0, 5000);
        game.waitFor("transitionType", 0, 2000);
        return game;
    }

    /**
     * Waits until no frame still holds the last press (keysHeld 0, else that sample passes for a
     * new one), input is open (inputBlockFrames 0) and the last release is spent (keysReleased 0, else
     * that frame's end drops a new press).
     */
    private void waitInputFree() throws Exception {
        waitFor("keysHeld", 0, 5000);
        waitFor("inputBlockFrames", 0, 5000);
        waitFor("keysReleased", 0, 5000);
    }

    /** Holds a MIDP key down for n frames, then releases it. */
    public void hold(int key, int n) throws Throwable {
        waitInputFree();
        keyPressed.invoke(key);
        frames(n);
        keyReleased.invoke(key);
        frames(1);
    }

    /** Field `name` of a game object (an Actor, say), or a static one when obj is a Class. */
    public static Object member(Object obj, String name) throws Exception {
        Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj instanceof Class ? null : obj);
    }

    private Field field(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A GameCanvas static (arrays come back as they are: byte[][] etc.). */
    public Object get(String name) throws Exception {
        return field(name).get(null);
    }

    public int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** Waits until the int static reaches value; fails after timeoutMs. */
    public void waitFor(String name, int value, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (getInt(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + getInt(name) + ", waited for " + value);
            }
            Thread.sleep(5);
        }
    }

    /** Waits until n more frames have begun (a frame is about 62 ms). */
    public void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            long t = ((Long) get("frameStartTime")).longValue();
            long end = System.currentTimeMillis() + 5000;
            while (((Long) get("frameStartTime")).longValue() == t) {
                // Screen 0 ends the loop: no frame follows.
                if (getInt("screenId") == 0) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no frame for 5 s");
                }
                Thread.sleep(2);
            }
        }
    }

    /**
     * Presses and releases a MIDP key code through the canvas, so that one frame sees it: waits
     * until input is free, presses, waits until a frame has sampled the key, releases, and waits
     * for that frame to end, so that the key's effect can be read on return.
     */
    public void press(int key) throws Throwable {
        int bit = (int) keyToButton.invoke(key);
        waitInputFree();
        keyPressed.invoke(key);
        long end = System.currentTimeMillis() + 2000;
        while ((getInt("keysHeld") & bit) == 0 && (getInt("keysPressed") & bit) != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        keyReleased.invoke(key);
        frames(1);
    }

    /**
     * Ends the game loop (screen 0), which destroys the MIDlet, and waits for that and for the
     * emulator's launcher screen that follows, so that the next start races neither (a canvas
     * shown before the launcher's screen can paint out of the display's bounds and stop).
     */
    public void stop() throws Exception {
        set("screenId", 0);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        MIDletAccess launcher;
        while (((launcher = MIDletBridge.getMIDletAccess()) == null || launcher.getDisplayAccess() == null
                || launcher.getDisplayAccess().getCurrent() == null) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }
}
