/*
 * Starts the MIDlet and walks from the sound prompt (screen 2, answered with the right soft key,
 * which leaves sound off) through screen 5 to the main menu (screen 6), then checks which rows the
 * selection can reach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    /** Start, sound prompt, title, main menu; no saved game disables Continue. */
    @Test
    public void startReachesMainMenu() throws Throwable {
        MidletRunner game = MidletRunner.start();
        try {
            game.waitFor("screenId", 2, 20000);
            game.press(MidletRunner.RIGHT_SOFT);
            game.waitFor("screenId", 5, 2000);
            assertEquals(false, game.get("soundEnabled"));
            game.press(MidletRunner.FIRE);
            game.waitFor("screenId", 6, 2000);
            game.waitFor("stage", 2, 2000);
            game.frames(2);
            byte[][] entries = (byte[][]) game.get("menuHeaders");
            // menuHeaders[0][3] holds one enable bit per main menu row and [0][1] the selected
            // row; DOWN must land on an enabled row.
            assertEquals("Continue is disabled", 0, entries[0][3] & 1);
            int row = entries[0][1];
            game.press(MidletRunner.DOWN);
            game.frames(2);
            assertNotEquals(row, entries[0][1]);
            assertTrue("the new row is enabled", (entries[0][3] & 1 << entries[0][1]) != 0);
        } finally {
            game.stop();
        }
    }
}
