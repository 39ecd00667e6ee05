/*
 * Plays into a new game with a file record store in a temporary folder, forces a location load so
 * the game saves, and stops. A second MIDlet on the same folder then continues the game and checks
 * the variant, chapter, name, clock and outfit. Pointing MicroEmulator's home at the folder
 * through reflection decides where the store files go, so the two runs share them. The finally
 * block restores the home and deletes the folder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

public class SaveContinueTest {
    /** Starts the game with a file record store in folder (MicroEmulator's home, null: ~/.microemulator). */
    static MidletRunner start(File folder) throws Exception {
        // meHome is a private static of MicroEmulator's Config, so reflection sets it; start(null)
        // only resets it and returns null.
        Field home = org.microemu.app.Config.class.getDeclaredField("meHome");
        home.setAccessible(true);
        home.set(null, folder);
        return folder == null ? null : MidletRunner.start("--rms", "file");
    }

    /** A game in progress is saved at a location load; a new start continues it. */
    @Test
    public void continueAfterRestart() throws Throwable {
        File folder = Files.createTempDirectory("rms").toFile();
        MidletRunner g = start(folder);
        int[] clock;
        byte[] outfit;
        try {
            g.toMainMenu(false);
            NewGameTest.tap(g, MidletRunner.FIRE);
            g.waitFor("stage", 3, 4000);
            // RIGHT takes variant 1, which the continued game must report.
            NewGameTest.tap(g, MidletRunner.RIGHT);
            NewGameTest.tap(g, MidletRunner.FIRE);
            NewGameTest.tap(g, MidletRunner.FIRE);
            NewGameTest.tap(g, MidletRunner.LEFT_SOFT);
            g.enterLocation();
            long end = System.currentTimeMillis() + 5000;
            // The clock minute is allowed to move off 540 first, so a restored clock can be told
            // from a fresh one.
            while (((int[]) g.get("clock"))[1] == 540 && System.currentTimeMillis() < end) {
                g.frames(1);
            }
            // A location load outside the intro (as after travel on the map) saves the game.
            g.set("stage", 0);
            g.set("screenId", 8);
            // Stage 7 is the key prompt that enterLocation also waits for, so the load has gone
            // past its save.
            g.waitFor("stage", 7, 4000);
            // Cloned because the game keeps writing to its array.
            clock = ((int[]) g.get("clock")).clone();
            assertNotEquals("the clock went on", 540, clock[1]);
            outfit = Arrays.copyOfRange((byte[]) g.get("outfits"), 12, 24);
        } finally {
            g.stop();
        }
        g = start(folder);
        try {
            g.toMainMenu(false);
            // Bit 0 of byte 3 in menu header 0 must be set once a save exists.
            assertEquals("Continue is enabled", 1, ((byte[][]) g.get("menuHeaders"))[0][3] & 1);
            NewGameTest.tap(g, MidletRunner.UP);
            NewGameTest.tap(g, MidletRunner.FIRE);
            g.waitFor("screenId", 8, 2000);
            g.waitFor("stage", 7, 4000);
            assertEquals(1, g.getInt("variant"));
            assertEquals(1, g.getInt("chapter"));
            assertEquals("JACK", new String((byte[]) g.get("playerName")));
            assertArrayEquals(clock, (int[]) g.get("clock"));
            NewGameTest.tap(g, MidletRunner.FIRE);
            g.waitFor("screenId", 10, 2000);
            short[] slots = (short[]) NewGameTest.player(g, "slots");
            assertEquals(74, slots[0]);
            for (int k = 0; k < 6; k++) {
                // Layer k sits at outfit byte 2k: k=0 compares outfit[0] with slots[1], and k=5
                // compares outfit[10] with slots[6].
                assertEquals("outfit layer " + k, outfit[2 * k] & 255, slots[k + 1]);
            }
            assertArrayEquals(outfit, Arrays.copyOfRange((byte[]) g.get("outfits"), 12, 24));
        } finally {
            g.stop();
            start(null);
            // Reverse order visits files before the folders that hold them, so each folder is
            // empty when it is deleted.
            Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
