/*
 * Each test reaches free play with MidletRunner.startGame, then drives the pause screen with keys,
 * or pauses the MIDlet through MicroEmulator's MIDletAccess as the platform would. Results come
 * from GameCanvas statics and the Actor.player reference, and every runner is stopped in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** The pause menu (screen 12) and interruptions. */
public class PauseTest {
    /** Right soft key pauses; Resume (row 0) and the right soft key return to the same game. */
    @Test
    public void pausesAndResumes() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            Class<?> actor = game.game.getClassLoader().loadClass("Actor");
            // The player is kept so that, after Resume, an identity check shows the world was not
            // rebuilt.
            Object player = MidletRunner.member(actor, "player");
            game.press(MidletRunner.RIGHT_SOFT);
            game.waitFor("screenId", 12, 2000);
            int minutes = ((int[]) game.get("clock"))[1];
            // Twenty frames, about 1.2 s at 62 ms a frame, must leave the minutes unchanged while
            // paused.
            game.frames(20);
            assertEquals("the clock stands", minutes, ((int[]) game.get("clock"))[1]);
            game.press(MidletRunner.FIRE);
            game.waitFor("screenId", 10, 2000);
            assertSame("the same world", player, MidletRunner.member(actor, "player"));
            game.press(MidletRunner.RIGHT_SOFT);
            game.waitFor("screenId", 12, 2000);
            game.press(MidletRunner.RIGHT_SOFT);
            game.waitFor("screenId", 10, 2000);
        } finally {
            game.stop();
        }
    }

    /** Sound toggles in place; Main menu asks first: no stays, yes goes to screen 6. */
    @Test
    public void soundAndMainMenuRows() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            game.press(MidletRunner.RIGHT_SOFT);
            game.waitFor("screenId", 12, 2000);
            game.press(MidletRunner.DOWN);
            game.press(MidletRunner.FIRE);
            game.frames(8);
            // startGame answered the sound prompt with off, so one toggle must read true.
            assertEquals(true, game.get("soundEnabled"));
            assertEquals(12, game.getInt("screenId"));
            game.press(MidletRunner.DOWN);
            game.press(MidletRunner.FIRE);
            game.waitFor("promptOpen", 1, 2000);
            game.press(MidletRunner.RIGHT_SOFT);
            game.waitFor("promptOpen", 0, 2000);
            // Two frames after the prompt closes let the screen settle before it is read.
            game.frames(2);
            assertEquals(12, game.getInt("screenId"));
            game.press(MidletRunner.FIRE);
            game.waitFor("promptOpen", 1, 2000);
            game.press(MidletRunner.LEFT_SOFT);
            game.waitFor("screenId", 6, 2000);
        } finally {
            game.stop();
        }
    }

    /** The platform pauses the MIDlet (and hides the canvas): the loop stops; back, it is paused. */
    @Test
    public void interruptionFreezesAndComesBackPaused() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            MIDletAccess access = MIDletBridge.getMIDletAccess(game.midlet);
            // Both platform calls are made, pauseApp and then hideNotify, because together they
            // stand for an interruption.
            access.pauseApp();
            game.game.getMethod("hideNotify").invoke(game.canvas);
            // The first sleep lets a frame already running finish; the next 300 ms, about five
            // frames, must not start one.
            Thread.sleep(200);
            long frame = ((Long) game.get("frameStartTime")).longValue();
            Thread.sleep(300);
            assertEquals("no frame while paused", frame, ((Long) game.get("frameStartTime")).longValue());
            access.startApp();
            game.waitFor("screenId", 12, 2000);
            game.press(MidletRunner.RIGHT_SOFT);
            game.waitFor("screenId", 10, 2000);
        } finally {
            game.stop();
        }
    }
}
