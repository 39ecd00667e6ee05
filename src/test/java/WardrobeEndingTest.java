import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** The wardrobe reached from the desk hotspot, and the ending. */
public class WardrobeEndingTest {
    private static final int UP = MidletRunner.UP, DOWN = MidletRunner.DOWN, FIRE = MidletRunner.FIRE;

    /** The palette the player's top (slots[3], an outfit layer) is drawn with. */
    private static short[] colours(MidletRunner game) throws Exception {
        Object player = GameplayTest.actor(game, "player");
        Object sprite = ((Object[]) game.get("sprites"))[((short[]) MidletRunner.member(player, "slots"))[3]];
        return ((short[][]) MidletRunner.member(sprite, "palettes"))[((byte[]) MidletRunner.member(player, "values"))[3]].clone();
    }

    /** Only unlocked presets come up (here 0 and the default 6); the chosen one is worn after the reload. */
    @Test
    public void wardrobeSwitchesToAnUnlockedPreset() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            // Unlocked by the first talk to Alex (GameplayTest).
            game.set("unlockedPresets", game.getInt("unlockedPresets") | 1);
            short[] outfit = colours(game);
            GameplayTest.openDesk(game);
            game.press(UP);
            game.press(FIRE);
            game.waitFor("screenId", 7, 2000);
            assertEquals(10, game.getInt("previousScreen"));
            game.waitFor("stage", 3, 2000);
            game.press(DOWN);
            assertEquals(1, game.getInt("wardrobePreset"));
            game.press(DOWN);
            assertEquals("locked presets 1..5 are skipped", 0, game.getInt("wardrobePreset"));
            game.press(UP);
            assertEquals(1, game.getInt("wardrobePreset"));
            game.press(FIRE);
            game.enterLocation();
            assertEquals(1, game.getInt("wardrobePreset"));
            assertFalse("the preset's colours", Arrays.equals(outfit, colours(game)));
        } finally {
            game.stop();
        }
    }

    /** Talk at chapter 2, the cutscene (key 0 skips its wait and closes the popup), screens 18, 19, 13, 6. */
    @Test
    public void endingRunsToTheMainMenu() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            // Set by the first talk to Alex (GameplayTest).
            game.set("chapter", 2);
            GameplayTest.talkToAlex(game);
            GameplayTest.closeDialog(game);
            game.waitFor("cutsceneId", 2, 2000);
            game.waitFor("popupKind", 3, 2000);
            game.waitFor("cutscenePhase", 1, 2000);
            game.press('0');
            game.waitFor("screenId", 18, 2000);
            assertEquals(0, game.getInt("popupKind"));
            assertEquals(147, game.getInt("chapter"));
            game.press(FIRE);
            game.waitFor("screenId", 19, 2000);
            game.press(FIRE);
            game.waitFor("screenId", 13, 2000);
            for (byte visit : (byte[]) game.get("locationStates")) {
                assertEquals("reset", -1, visit);
            }
            game.press(MidletRunner.RIGHT_SOFT);
            game.waitFor("screenId", 6, 2000);
        } finally {
            game.stop();
        }
    }
}
