import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 6: the map (screens 9 and 11). Unlocking by talk to Alex is tested in GameplayTest. */
public class MapTravelTest {
    /** Opens the map and the list of area 0, picks the row `downs` down. */
    private static void travel(MidletRunner game, int downs) throws Throwable {
        game.press(MidletRunner.LEFT_SOFT);
        game.waitFor("cameraX2", 11, 2000);
        game.press(MidletRunner.FIRE);
        game.waitFor("cameraY2", 1, 2000);
        for (int i = 0; i < downs; i++) {
            game.press(MidletRunner.DOWN);
        }
        game.press(MidletRunner.FIRE);
    }

    @Test
    public void travelsFromDormToLibrary() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            game.set("coinCount", 3);
            int[] clock = (int[]) game.get("clock");
            game.press(MidletRunner.LEFT_SOFT);
            game.waitFor("cameraX2", 11, 2000);
            int before = clock[1];
            assertEquals(0, game.getInt("hudTimer"));
            game.press(MidletRunner.FIRE);
            game.waitFor("cameraY2", 1, 2000);
            assertEquals("two locations listed", 2, ((byte[][]) game.get("entryTable"))[1][0]);
            game.press(MidletRunner.DOWN);
            game.press(MidletRunner.FIRE);
            game.waitFor("cameraX2", 8, 2000);
            assertEquals("travel time of area 0 to 0", before + 15, clock[1]);
            assertEquals(1, game.getInt("hudTimer"));
            game.enterLocation();
        } finally {
            game.stop();
        }
    }

    /**
     * Location 3 is too late a week after the last visit (none yet: mapWidth -10080) and shut at
     * night (bonus bit 3, set in a fresh place); Back returns to where the map was opened.
     */
    @Test
    public void closedPlacesStayShutAndBackReturns() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            game.set("coinCount", 0xB);
            int[] clock = (int[]) game.get("clock");
            clock[1] = 23 * 60;
            travel(game, 1);
            game.enterLocation();
            long end = System.currentTimeMillis() + 3000;
            while ((game.getInt("bonus") & 8) == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            travel(game, 2);
            game.waitFor("cameraY2", 2, 2000);
            assertEquals(236, game.getInt("mapOffsetY"));
            game.press(MidletRunner.LEFT_SOFT);
            game.waitFor("cameraY2", 0, 2000);
            game.set("mapWidth", clock[1]);
            game.press(MidletRunner.FIRE);
            game.waitFor("cameraY2", 1, 2000);
            game.press(MidletRunner.DOWN);
            game.press(MidletRunner.DOWN);
            game.press(MidletRunner.FIRE);
            game.waitFor("cameraY2", 2, 2000);
            assertEquals(234, game.getInt("mapOffsetY"));
            game.press(MidletRunner.LEFT_SOFT);
            game.waitFor("cameraY2", 0, 2000);
            int before = clock[1];
            game.press(MidletRunner.RIGHT_SOFT);
            game.waitFor("cameraX2", 8, 2000);
            assertEquals("back to the library", 1, game.getInt("hudTimer"));
            assertEquals(before + 15, clock[1]);
        } finally {
            game.stop();
        }
    }
}
