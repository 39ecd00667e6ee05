/*
 * Drives a started game through MidletRunner and checks play in the dorm by reading and writing
 * the game's fields by name. The helpers actor, part0 and depth read player state and draw order.
 * closeDialog, talkToAlex, openDesk and plan are key sequences from the start position, and
 * MapTravelTest reuses the first two. The clock and variables arrays are fetched once and read
 * again later, which relies on the game changing those arrays in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Gameplay (screen 10) in the dorm: walking, talking, the desk hotspot, the planner. */
public class GameplayTest {
    private static final int UP = MidletRunner.UP, RIGHT = MidletRunner.RIGHT, FIRE = MidletRunner.FIRE;
    private static final int LEFT = MidletRunner.LEFT, DOWN = MidletRunner.DOWN;

    /**
     * Loads Actor through the class loader of game.game, so the static member read is the one the
     * running game uses.
     */
    static Object actor(MidletRunner game, String name) throws Exception {
        return MidletRunner.member(game.game.getClassLoader().loadClass("Actor"), name);
    }

    /**
     * posX, posY and flags are read as element 0, whether the game keeps them as int[] or short[].
     */
    private static int part0(Object actor, String field) throws Exception {
        Object v = MidletRunner.member(actor, field);
        return v instanceof int[] ? ((int[]) v)[0] : ((short[]) v)[0];
    }

    /** Place of the actor in the draw list (drawn back to front). */
    private static int depth(MidletRunner game, Object actor) throws Exception {
        // Follows nextLinks from drawListHead to the actor's slot, so a larger count means the
        // actor is drawn over more of the others; the actor must be in the list for the walk to
        // stop.
        byte[] next = (byte[]) game.get("nextLinks");
        int n = 0;
        for (int s = game.getInt("drawListHead"); s != (Integer) MidletRunner.member(actor, "slot"); s = next[s]) {
            n++;
        }
        return n;
    }

    /** Pages until the dialog closes (a key on its first frame shows page 0 again). */
    static void closeDialog(MidletRunner game) throws Throwable {
        // Gives up after 10 presses; a dialog still open then is caught by the caller's next
        // waitFor.
        for (int i = 0; i < 10 && game.getInt("screenState") == 4; i++) {
            game.press(FIRE);
        }
    }

    /** Walks from the start (88, 150) to Alex and talks: returns with the dialog open. */
    static void talkToAlex(MidletRunner game) throws Throwable {
        // These counts fit the start at (88, 150); if the walking speed or start position changes,
        // the player ends out of reach and the waitFor times out.
        game.hold(UP, 8);
        game.hold(RIGHT, 5);
        game.press(FIRE);
        game.waitFor("screenState", 4, 2000);
    }

    /** Walks from the start (88, 150) into reach of the desk hotspot (40, 96) and opens its menu. */
    static void openDesk(MidletRunner game) throws Throwable {
        // The same holds for these counts and the desk hotspot.
        game.hold(LEFT, 12);
        game.hold(UP, 14);
        game.press(FIRE);
        game.waitFor("screenState", 3, 2000);
    }

    @Test
    public void walkingKeepsBoundsFacingDepthAndTime() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            Object player = actor(game, "player");
            Object alex = ((Object[]) game.get("actorSlots"))[2];
            int x = part0(player, "posX"), minute = ((int[]) game.get("clock"))[1];
            // The player starts below Alex and is placed later in the list; at posY 72, above
            // Alex, the order must flip.
            assertTrue("in front of Alex", depth(game, player) > depth(game, alex));
            game.hold(RIGHT, 4);
            assertTrue(part0(player, "posX") > x);
            assertEquals("faces right", 0, part0(player, "flags") & 1);
            x = part0(player, "posX");
            // The number keys move the player too: '4' walks left and, further on, '8' walks down.
            game.hold('4', 4);
            assertTrue(part0(player, "posX") < x);
            assertEquals("faces left", 1, part0(player, "flags") & 1);
            game.hold(UP, 40);
            assertEquals("stops at the floor's top", 72, part0(player, "posY"));
            assertTrue("behind Alex", depth(game, player) < depth(game, alex));
            game.hold('8', 4);
            assertTrue(part0(player, "posY") > 72);
            // With the clock advancing a minute per second, the holds above must add up to at
            // least two minutes.
            assertTrue("a minute a second", ((int[]) game.get("clock"))[1] >= minute + 2);
        } finally {
            game.stop();
        }
    }

    @Test
    public void talkingRunsTheScriptWhenTheDialogCloses() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            int money = ((int[]) game.get("clock"))[0];
            talkToAlex(game);
            Object alex = ((Object[]) game.get("actorSlots"))[2];
            // While the dialog is open the player's target is Alex, in state 4; the script's
            // effects are checked only after the dialog closes.
            assertSame(alex, actor(game, "target"));
            assertEquals(4, MidletRunner.member(alex, "state"));
            closeDialog(game);
            game.waitFor("screenState", 0, 2000);
            assertEquals(2, game.getInt("chapter"));
            assertEquals("locations 0, 1 and 19", 0x80003, game.getInt("unlockedLocations"));
            assertEquals("wardrobe preset 0", 1, game.getInt("unlockedPresets") & 1);
            assertEquals(money + 100, ((int[]) game.get("clock"))[0]);
        } finally {
            game.stop();
        }
    }

    @Test
    public void hotspotActivitySpendsMoneyAndTime() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            int[] clock = (int[]) game.get("clock");
            byte[][] stats = (byte[][]) game.get("variables");
            openDesk(game);
            // Panel 13 is the desk menu; it is closed with RIGHT_SOFT and opened again before the
            // last FIRE chooses the selected activity.
            assertEquals(13, game.getInt("currentPanel"));
            game.press(MidletRunner.RIGHT_SOFT);
            game.waitFor("screenState", 0, 2000);
            game.press(FIRE);
            game.waitFor("screenState", 3, 2000);
            int money = clock[0], minutes = clock[1], stat = stats[0][1];
            game.press(FIRE);
            game.waitFor("screenState", 0, 2000);
            assertEquals(money - 10, clock[0]);
            // One extra minute is allowed for the clock ticking while the test waits.
            assertTrue(clock[1] - minutes >= 60 && clock[1] - minutes <= 61);
            assertEquals(stat + 5, stats[0][1]);
        } finally {
            game.stop();
        }
    }

    /** Desk menu row Plan week (selected), its dialog, day `day` on the week strip, its card. */
    private static void plan(MidletRunner game, int day) throws Throwable {
        // Plan week must already be the selected desk row; the planner test selects it with DOWN
        // before leaving the desk, and the menu keeps that row.
        game.press(FIRE);
        game.waitFor("screenState", 3, 2000);
        game.press(FIRE);
        game.waitFor("screenState", 4, 2000);
        closeDialog(game);
        game.waitFor("currentPanel", 2, 2000);
        // menuHeaders[2][1] is the selected day on the week strip; at most 7 RIGHT presses reach
        // any day, and its card opens as panel 3 + day, for example panel 7 for day 4.
        for (int i = 0; i < 7 && ((byte[][]) game.get("menuHeaders"))[2][1] != day; i++) {
            game.press(RIGHT);
        }
        game.press(FIRE);
        game.waitFor("currentPanel", 3 + day, 2000);
        game.press(FIRE);
    }

    /** Too little money for Friday's party shows text 232; Monday's lecture applies when its time is up. */
    @Test
    public void plannerActivityAppliesWhenItsTimeIsUp() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            int[] clock = (int[]) game.get("clock");
            byte[][] stats = (byte[][]) game.get("variables");
            openDesk(game);
            game.press(DOWN);
            game.press(MidletRunner.RIGHT_SOFT);
            game.waitFor("screenState", 0, 2000);
            // Money is written straight into the game's clock array, which makes Friday's party
            // unaffordable.
            clock[0] = 10;
            plan(game, 4);
            game.waitFor("screenState", 2, 2000);
            assertEquals(232, game.getInt("messageTextId"));
            game.press(FIRE);
            game.waitFor("screenState", 0, 2000);
            int minutes = clock[1], stat = stats[0][1];
            plan(game, 0);
            game.waitFor("screenState", 0, 2000);
            Object player = actor(game, "player");
            assertEquals(3, MidletRunner.member(player, "state"));
            // Player state 3 lasts while the planned activity runs; up to 40 frames are allowed
            // for it to end.
            for (int i = 0; i < 40 && (Integer) MidletRunner.member(player, "state") == 3; i++) {
                game.frames(1);
            }
            assertEquals("Lecture: stat 1 + 3", stat + 3, stats[0][1]);
            assertTrue(clock[1] >= minutes + 90);
            assertEquals(10, clock[0]);
        } finally {
            game.stop();
        }
    }
}
