/*
 * Drives a fresh MIDlet from the main menu through the new-game setup pages with MidletRunner,
 * checking each key's effect by reading GameCanvas and Actor statics through reflection. The first
 * test follows one path through variant, colour, hair, shade and name, and then checks the saved
 * record and the entry into play. The second covers the overwrite prompt, backing out of setup and
 * the default name. Each test starts its own runner and stops it in finally, so the next start
 * gets new statics and an empty memory record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest {
    /**
     * press returns once the frame that saw the key has ended; the two extra frames let any change
     * made on the following frames land before the caller reads state.
     */
    static void tap(MidletRunner g, int key) throws Throwable {
        g.press(key);
        g.frames(2);
    }

    /**
     * Actor is loaded through the MIDlet's class loader, because the test's own loader would give
     * a separate class with its own statics; a null name returns that Class, and any other name
     * reads that public field of Actor.player.
     */
    static Object player(MidletRunner g, String name) throws Exception {
        Class<?> actor = g.game.getClassLoader().loadClass("Actor");
        return name == null ? actor : actor.getField(name).get(actor.getField("player").get(null));
    }

    /** The colours of the setup preview (Actor.player drawn as the setup screen draws it). */
    static Set<Integer> colours(MidletRunner g) throws Throwable {
        Class<?> actor = (Class<?>) player(g, null);
        Image image = Image.createImage(40, 60);
        MethodHandles.lookup().unreflect(actor.getMethod("drawPart", Graphics.class, int.class, int.class, int.class))
                .invoke(actor.getField("player").get(null), image.getGraphics(), 0, 20, 55);
        // One int per pixel: 40 by 60 is 2400, and a scan length of 40 fills the array row by row.
        int[] rgb = new int[2400];
        image.getRGB(rgb, 0, 40, 0, 0, 40, 60);
        // Only distinct colours are kept, so the comparison in the test notices a palette change
        // wherever the pixels lie.
        Set<Integer> set = new HashSet<>();
        for (int c : rgb) {
            set.add(c);
        }
        return set;
    }

    /** Main menu, setup pages 0..2 with a live preview, confirm, saved record, intro, gameplay. */
    @Test
    public void newGameReachesGameplay() throws Throwable {
        MidletRunner g = MidletRunner.start();
        try {
            g.toMainMenu(false);
            tap(g, MidletRunner.FIRE);
            g.waitFor("screenId", 7, 2000);
            g.waitFor("stage", 3, 4000);
            // RIGHT on the first page moves the variant from 0 to 1; slots keeps the player's
            // array reference, so later checks see the game's writes to it.
            tap(g, MidletRunner.RIGHT);
            short[] slots = (short[]) player(g, "slots");
            assertEquals(1, g.getInt("variant"));
            assertEquals("body of variant 1", 74, slots[0]);
            tap(g, MidletRunner.FIRE);
            Set<Integer> before = colours(g);
            tap(g, MidletRunner.RIGHT);
            byte[] outfit = (byte[]) g.get("outfits");
            // The colour is held in bits 4 to 6 of byte 13: for example, 0x25 gives (0x20) >> 4 =
            // 2.
            assertEquals("colour", 2, (outfit[13] & 0x70) >> 4);
            assertEquals("Alex's outfit stays", 0x21, outfit[25]);
            assertNotEquals("the preview takes the colour", before, colours(g));
            tap(g, MidletRunner.FIRE);
            tap(g, MidletRunner.DOWN);
            byte[] presets = ((byte[][]) g.get("setupPresets"))[1];
            // The byte is masked to 0..255 before the compare; preset 3, for example, reads byte
            // 30 of row 1.
            assertEquals(presets[g.getInt("presetIndex") * 10] & 255, slots[2]);
            tap(g, MidletRunner.FIRE);
            // Hair and shade are taken before UP and LEFT, so the next asserts can compute what
            // those keys should give.
            int hair = slots[2];
            int shade = outfit[15] & 15;
            tap(g, MidletRunner.UP);
            tap(g, MidletRunner.LEFT);
            byte[] parts = ((byte[][]) g.get("partRanges"))[1];
            // Row 1 covers items parts[1] through parts[1]+parts[2]-1; with parts[1]=10 and two
            // items, hair 10 becomes 11 and 11 becomes 10.
            assertEquals("two hair items: UP takes the other", parts[1] + parts[2] - 1 - hair, slots[2]);
            // LEFT lowers the low nibble by one and wraps: 5 gives 4, 0 gives 15.
            assertEquals((shade + 15) % 16, outfit[15] & 15);
            for (int i = 0; i < 5; i++) {
                tap(g, MidletRunner.FIRE);
            }
            assertEquals(2, g.getInt("pageNumber"));
            // Phone-keypad entry: two presses of 5 reach the second letter on that key, and 2
            // starts a new letter; the later check on the single letter shows that the right soft
            // key removed the A.
            tap(g, '5');
            tap(g, '5');
            tap(g, '2');
            assertEquals("KA", new String((byte[]) g.get("playerName"), 0, 2));
            tap(g, MidletRunner.RIGHT_SOFT);
            tap(g, MidletRunner.LEFT_SOFT);
            tap(g, MidletRunner.LEFT_SOFT);
            g.enterLocation();
            assertEquals("K", new String((byte[]) g.get("playerName")));
            assertEquals("the intro sets the chapter", 1, g.getInt("chapter"));
            g.waitFor("cutsceneId", 0, 2000);
            assertEquals("the intro hands the dorm back as a fresh place", -1, ((byte[]) g.get("locationStates"))[0]);
            assertEquals(74, ((short[]) player(g, "slots"))[0]);
            // false opens the existing store without creating one, and the store was new at start,
            // so the first record the enumeration returns is this run's save.
            RecordStore store = RecordStore.openRecordStore("campus", false);
            byte[] record = store.enumerateRecords(null, null, false).nextRecord();
            store.closeRecordStore();
            assertEquals(471, record.length);
            assertEquals("variant", 1, record[16]);
            // Worked offset: if variables held arrays of 10 and 6 bytes, at is 47 + 16 = 63, and
            // the 12 outfit bytes start there.
            int at = 19 + 20 + 8;
            for (byte[] a : (byte[][]) g.get("variables")) {
                at += a.length;
            }
            assertArrayEquals("outfit", Arrays.copyOfRange(outfit, 12, 24), Arrays.copyOfRange(record, at, at + 12));
            assertEquals(1, record[at + 12]);
            assertEquals('K', record[at + 13]);
        } finally {
            // stop runs even after a failed assert, because the next start needs the old MIDlet
            // gone and the launcher screen shown.
            g.stop();
        }
    }

    /** Prompt 190 before a new game over a saved one (no keeps the menu, yes resets), cancel, default name. */
    @Test
    public void promptCancelAndDefaultName() throws Throwable {
        MidletRunner g = MidletRunner.start();
        try {
            g.toMainMenu(false);
            // A non-zero chapter counts as saved progress, so New game raises the prompt; the two
            // frames let the menu run with it before FIRE.
            g.set("chapter", 1);
            g.frames(2);
            tap(g, MidletRunner.FIRE);
            g.waitFor("promptOpen", 1, 2000);
            // No: eight frames pass, and the menu and chapter must be unchanged.
            tap(g, MidletRunner.RIGHT_SOFT);
            g.frames(8);
            assertEquals(6, g.getInt("screenId"));
            assertEquals(1, g.getInt("chapter"));
            tap(g, MidletRunner.FIRE);
            g.waitFor("promptOpen", 1, 2000);
            tap(g, MidletRunner.LEFT_SOFT);
            g.waitFor("screenId", 7, 2000);
            assertEquals("progress reset", 0, g.getInt("chapter"));
            g.waitFor("stage", 3, 4000);
            // The right soft key backs out of setup to the main menu, at the screen and stage that
            // toMainMenu ends on.
            tap(g, MidletRunner.RIGHT_SOFT);
            g.waitFor("screenId", 6, 2000);
            g.waitFor("stage", 2, 2000);
            tap(g, MidletRunner.FIRE);
            g.waitFor("screenId", 7, 2000);
            g.waitFor("stage", 3, 4000);
            // Eight FIREs step over every setup page without typing a name.
            for (int i = 0; i < 8; i++) {
                tap(g, MidletRunner.FIRE);
            }
            tap(g, MidletRunner.RIGHT_SOFT);
            tap(g, MidletRunner.LEFT_SOFT);
            tap(g, MidletRunner.LEFT_SOFT);
            g.waitFor("screenId", 8, 2000);
            assertEquals("an empty name is the default", "EMMA", new String((byte[]) g.get("playerName")));
        } finally {
            g.stop();
        }
    }
}
