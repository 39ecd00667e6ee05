import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The map (screens 9 and 11) and its two areas. */
public class MapTravelTest {
    @Test
    public void travelsFromDormToLibrary() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            game.set("unlockedLocations", 3);
            int[] clock = (int[]) game.get("clock");
            game.press(MidletRunner.LEFT_SOFT);
            game.waitFor("screenId", 11, 2000);
            int before = clock[1];
            assertEquals(0, game.getInt("currentLocation"));
            game.press(MidletRunner.FIRE);
            game.waitFor("screenState", 1, 2000);
            assertEquals("two locations listed", 2, ((byte[][]) game.get("menuHeaders"))[1][0]);
            game.press(MidletRunner.DOWN);
            game.press(MidletRunner.FIRE);
            game.waitFor("screenId", 8, 2000);
            assertEquals("travel time of area 0 to 0", before + 15, clock[1]);
            assertEquals(1, game.getInt("currentLocation"));
            game.enterLocation();
        } finally {
            game.stop();
        }
    }

    /**
     * The first talk to Alex unlocks the cafe (location 19, area 1), which is shut from 20:00 to
     * 7:59 (closedLocations bit 19, kept up to date in a fresh place, as the dorm is once the intro is over);
     * Back on the map returns to where it was opened.
     */
    @Test
    public void closedPlaceStaysShutAndBackReturns() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            GameplayTest.talkToAlex(game);
            GameplayTest.closeDialog(game);
            game.waitFor("screenState", 0, 2000);
            ((int[]) game.get("clock"))[1] = 21 * 60;
            long end = System.currentTimeMillis() + 3000;
            while ((game.getInt("closedLocations") & 0x80000) == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            game.press(MidletRunner.LEFT_SOFT);
            game.waitFor("screenId", 11, 2000);
            game.press(MidletRunner.UP);
            assertEquals("the cursor on area 1", 19, game.getInt("currentLocation"));
            game.press(MidletRunner.FIRE);
            game.waitFor("screenState", 1, 2000);
            assertEquals("the cafe", 156, ((byte[][]) game.get("menuRows"))[1][0] & 0xff);
            game.press(MidletRunner.FIRE);
            game.waitFor("screenState", 2, 2000);
            assertEquals(234, game.getInt("messageTextId"));
            game.press(MidletRunner.LEFT_SOFT);
            game.waitFor("screenState", 0, 2000);
            game.press(MidletRunner.RIGHT_SOFT);
            game.waitFor("screenId", 8, 2000);
            assertEquals("back to the dorm", 0, game.getInt("currentLocation"));
        } finally {
            game.stop();
        }
    }
}
