/*
 * Checks each job of the main menu on MicroEmulator: menu music, the sound option, resetting the
 * saved game, help pages, exit, and the link out. Each test starts a fresh game through menu() and
 * stops it in finally. Sound is watched through the game's player field, the MIDlet's end through
 * MIDletBridge, the saved chapter through the record store "campus", and the opened link through a
 * Message listener that writes url.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The main menu's jobs (rows: 0 Continue, 1 New game, 2 More, 3 Options, 4 Help, 5 Exit). */
public class MenuJobsTest {
    private static final int FIRE = MidletRunner.FIRE, DOWN = MidletRunner.DOWN, LSK = MidletRunner.LEFT_SOFT,
            RSK = MidletRunner.RIGHT_SOFT;
    /**
     * Written by the Message listener from the emulator's thread and polled by linkOutOpensLink.
     */
    private static String url;

    /** Starts the game and answers the sound prompt (LSK = sound on), up to the main menu. */
    private static MidletRunner menu(boolean sound, String... args) throws Throwable {
        MidletRunner game = MidletRunner.start(args);
        game.toMainMenu(sound);
        return game;
    }

    /**
     * Polls the game's player field every 5 ms for up to 3 s; a non-null player only means one was
     * made, since on this machine the MIDI player has no device.
     */
    private static void waitPlayer(MidletRunner game, boolean on) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while ((game.get("player") != null) != on) {
            assertTrue("player " + (on ? "not started" : "not stopped"), System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * The loop treats a null MIDlet context as the MIDlet having ended, allowing 5 s.
     */
    private static void waitDestroyed(MidletRunner game) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(game.midlet) != null) {
            assertTrue("the MIDlet was not destroyed", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    @Test
    public void menuPlaysMusicWithSoundOn() throws Throwable {
        MidletRunner game = menu(true);
        try {
            // On this machine MicroEmulator makes the MIDI player but has no device to sound it.
            waitPlayer(game, true);
            assertEquals("audio/midi", ((Player) game.get("player")).getContentType());
            // Continue is disabled, so the menu opens on New game; one DOWN skips the disabled
            // More and reaches Options (panel 11), where the music must stop.
            game.press(DOWN);
            game.press(FIRE);
            game.waitFor("currentPanel", 11, 2000);
            waitPlayer(game, false);
            game.press(RSK);
            game.waitFor("currentPanel", 0, 2000);
            waitPlayer(game, true);
        } finally {
            game.stop();
        }
    }

    @Test
    public void optionsToggleSound() throws Throwable {
        MidletRunner game = menu(false);
        try {
            game.press(DOWN);
            game.frames(1);
            // Row 3 rather than 2 shows that DOWN skipped the disabled More row.
            assertEquals("More is disabled without Config-URL", 3, ((byte[][]) game.get("menuHeaders"))[0][1]);
            game.frames(20);
            assertEquals("sound off plays nothing", null, game.get("player"));
            game.press(FIRE);
            game.waitFor("currentPanel", 11, 2000);
            // In Options, FIRE turns sound on and starts a player; LSK turns it off and the player
            // must go away.
            game.press(FIRE);
            waitPlayer(game, true);
            assertEquals(true, game.get("soundEnabled"));
            game.press(LSK);
            waitPlayer(game, false);
            assertEquals(false, game.get("soundEnabled"));
            game.press(RSK);
            game.waitFor("currentPanel", 0, 2000);
        } finally {
            game.stop();
        }
    }

    private static int savedChapter() throws Exception {
        RecordStore store = RecordStore.openRecordStore("campus", false);
        try {
            // Opens the store without creating it and reads byte 1, as unsigned, of the first
            // record the enumeration returns; that byte holds the chapter.
            return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())[1] & 0xFF;
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * chapter 1 is set by reflection in place of a played start (a new game's intro sets it, as
     * NewGameTest shows); the game saves it itself on Continue's location load, then is left
     * through the pause menu.
     */
    @Test
    public void resetClearsSavedGame() throws Throwable {
        MidletRunner game = menu(false);
        try {
            game.set("chapter", 1);
            game.frames(2);
            // After the frames above the menu sees chapter 1 and enables Continue, so UP reaches
            // it.
            game.press(MidletRunner.UP);
            game.press(FIRE);
            game.waitFor("screenId", 8, 2000);
            game.waitFor("stage", 7, 10000);
            assertEquals(1, savedChapter());
            game.press(FIRE);
            game.waitFor("screenId", 10, 2000);
            // RSK opens the pause menu (screen 12); its third row with LSK on the prompt returns
            // to the main menu.
            game.press(RSK);
            game.waitFor("screenId", 12, 2000);
            game.press(DOWN);
            game.press(DOWN);
            game.press(FIRE);
            game.waitFor("promptOpen", 1, 2000);
            game.press(LSK);
            game.waitFor("screenId", 6, 2000);
            game.waitFor("stage", 2, 2000);
            game.press(DOWN);
            game.press(DOWN);
            game.press(FIRE);
            game.waitFor("currentPanel", 11, 2000);
            // In Options the second row asks to reset; RSK on the prompt means no and LSK means
            // yes, which clears the chapter and the record.
            game.press(DOWN);
            game.press(FIRE);
            game.waitFor("promptOpen", 1, 2000);
            game.press(RSK);
            game.frames(2);
            assertEquals("no keeps the game", 1, game.getInt("chapter"));
            game.press(FIRE);
            game.waitFor("promptOpen", 1, 2000);
            game.press(LSK);
            game.waitFor("chapter", 0, 2000);
            game.frames(1);
            assertEquals(0, savedChapter());
            game.press(RSK);
            game.waitFor("currentPanel", 0, 2000);
            game.frames(2);
            byte[][] entries = (byte[][]) game.get("menuHeaders");
            assertEquals("Continue greyed out", 0, entries[0][3] & 1);
            // menuHeaders is indexed by panel, so [11] is the Options panel, where bit 1 is the
            // Reset row.
            assertEquals("Reset greyed out", 0, entries[11][3] & 2);
        } finally {
            game.stop();
        }
    }

    @Test
    public void helpTurnsPages() throws Throwable {
        MidletRunner game = menu(false, "--propertiesjad", "target/campus.jad");
        try {
            // The JAD passed to menu supplies MIDlet-Version, which help page 0 shows.
            assertEquals("page 0 shows this version", "1.0.0", game.midlet.getAppProperty("MIDlet-Version"));
            game.press(DOWN);
            game.press(DOWN);
            // Each visit opens Help and turns to page 1 with '5'; the first leaves with RSK, the
            // second turns pages 2 to 9 alternately with FIRE and LSK and then must return to the
            // menu without another key.
            for (int visit = 0; visit < 2; visit++) {
                game.press(FIRE);
                game.waitFor("screenId", 13, 2000);
                game.press('5');
                game.waitFor("pageNumber", 1, 2000);
                if (visit == 0) {
                    game.press(RSK);
                } else {
                    for (int page = 2; page <= 9; page++) {
                        game.press(page % 2 == 0 ? FIRE : LSK);
                        game.waitFor("pageNumber", page, 2000);
                    }
                }
                game.waitFor("screenId", 6, 2000);
            }
        } finally {
            game.stop();
        }
    }

    @Test
    public void exitAsksThenEnds() throws Throwable {
        MidletRunner game = menu(false);
        try {
            // From New game, three DOWN presses reach Exit, the last row.
            for (int i = 0; i < 3; i++) {
                game.press(DOWN);
            }
            game.press(FIRE);
            game.waitFor("promptOpen", 1, 2000);
            game.press(RSK);
            game.frames(3);
            assertEquals("no keeps the menu", 6, game.getInt("screenId"));
            game.press(FIRE);
            game.waitFor("promptOpen", 1, 2000);
            game.press(LSK);
            waitDestroyed(game);
        } finally {
            game.stop();
        }
    }

    @Test
    public void linkOutOpensLink() throws Throwable {
        File jad = File.createTempFile("link", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            // Appends Config-URL to a copy of the JAD, read as ISO-8859-1 so that every byte
            // survives the round trip through a String.
            w.write(new String(Files.readAllBytes(Paths.get("target/campus.jad")), "ISO-8859-1") + "Config-URL: http://localhost/\n");
        }
        Message.addListener((level, title, text, e) -> url = text);
        MidletRunner game = menu(false, "--propertiesjad", jad.getPath());
        try {
            byte[][] entries = (byte[][]) game.get("menuHeaders");
            // With Config-URL present, bit 2 enables More, and linkVisited stays 0 until the
            // screen is first opened.
            assertEquals("More is enabled", 4, entries[0][3] & 4);
            assertEquals("its marker blinks until visited", 0, game.getInt("linkVisited"));
            game.press(DOWN);
            game.press(FIRE);
            game.waitFor("screenId", 15, 2000);
            assertEquals(1, game.getInt("linkVisited"));
            game.waitFor("stage", 1, 2000);
            game.press(RSK);
            game.waitFor("screenId", 6, 2000);
            game.press(FIRE);
            game.waitFor("screenId", 15, 2000);
            game.waitFor("stage", 1, 2000);
            // FIRE on screen 15 ends the MIDlet; destroyApp opens the link through
            // GameCanvas.launchUrl, so the listener's text is checked only after the MIDlet is
            // gone.
            game.press(FIRE);
            waitDestroyed(game);
            long end = System.currentTimeMillis() + 3000;
            while (url == null || !url.endsWith("http://localhost/")) {
                assertTrue("platformRequest got no link", System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
        } finally {
            game.stop();
        }
    }
}
