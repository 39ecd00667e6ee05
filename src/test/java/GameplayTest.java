import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 5: gameplay (screen 10) in the dorm: walking, talking, the desk hotspot, the planner. */
public class GameplayTest {
    private static final int UP = MidletRunner.UP, RIGHT = MidletRunner.RIGHT, FIRE = MidletRunner.FIRE;
    private static final int LEFT = MidletRunner.LEFT, DOWN = MidletRunner.DOWN, KEY4 = '4', KEY8 = '8';

    static Object actor(MidletRunner game, String name) throws Exception {
        return MidletRunner.member(game.game.getClassLoader().loadClass("Actor"), name);
    }

    static int part0(Object actor, String field) throws Exception {
        Object v = MidletRunner.member(actor, field);
        return v instanceof int[] ? ((int[]) v)[0] : ((short[]) v)[0];
    }

    /** Position of actor slot `slot` in the draw list (drawn back to front). */
    private static int depth(MidletRunner game, Object actor) throws Exception {
        byte[] next = (byte[]) game.get("actorStates");
        int n = 0;
        for (int s = game.getInt("inputX"); s != (Integer) MidletRunner.member(actor, "slot"); s = next[s]) {
            n++;
        }
        return n;
    }

    /** Walks from the start (88, 150) into reach of the desk hotspot (40, 96) and opens its menu. */
    static void openDesk(MidletRunner game) throws Throwable {
        game.hold(LEFT, 12);
        game.hold(UP, 14);
        game.press(FIRE);
        game.waitFor("cameraY2", 3, 2000);
    }

    @Test
    public void walkingKeepsBoundsFacingDepthAndTime() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            Object player = actor(game, "player");
            Object alex = ((Object[]) game.get("actorSlots"))[2];
            int x = part0(player, "posX"), y = part0(player, "posY"), minute = ((int[]) game.get("clock"))[1];
            assertTrue("in front of Alex", depth(game, player) > depth(game, alex));
            game.hold(RIGHT, 4);
            assertTrue(part0(player, "posX") > x);
            assertEquals("faces right", 0, part0(player, "flags") & 1);
            x = part0(player, "posX");
            game.hold(KEY4, 4);
            assertTrue(part0(player, "posX") < x);
            assertEquals("faces left", 1, part0(player, "flags") & 1);
            game.hold(UP, 40);
            assertEquals("stops at the floor's top", 72, part0(player, "posY"));
            assertTrue("behind Alex", depth(game, player) < depth(game, alex));
            game.hold(KEY8, 4);
            assertTrue(part0(player, "posY") > 72);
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
            game.hold(UP, 8);
            game.hold(RIGHT, 5);
            game.press(FIRE);
            game.waitFor("cameraY2", 4, 2000);
            Object alex = ((Object[]) game.get("actorSlots"))[2];
            assertSame(alex, actor(game, "target"));
            assertEquals(4, MidletRunner.member(alex, "state"));
            for (int i = 0; i < 10 && game.getInt("cameraY2") == 4; i++) {
                System.out.println("DBG talk " + game.getInt("animStep") + " " + game.getInt("animFrame") + " " + game.getInt("busyFlag") + " " + game.getInt("keysPressed") + " " + game.getInt("keysHeld"));
                game.press(FIRE);
            }
            if (game.getInt("cameraY2") == 4) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    System.out.println("DBG THREAD " + e.getKey());
                    for (StackTraceElement el : e.getValue()) System.out.println("DBG    " + el);
                }
            }
            game.waitFor("cameraY2", 0, 2000);
            assertEquals(2, game.getInt("chapter"));
            assertEquals("locations 0 and 1", 3, game.getInt("coinCount"));
            assertEquals("wardrobe preset 0", 1, game.getInt("bufferSize") & 1);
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
            byte[][] stats = (byte[][]) game.get("itemIcons");
            openDesk(game);
            assertEquals(13, game.getInt("currentLevel"));
            game.press(MidletRunner.RIGHT_SOFT);
            game.waitFor("cameraY2", 0, 2000);
            game.press(FIRE);
            game.waitFor("cameraY2", 3, 2000);
            int money = clock[0], minutes = clock[1], stat = stats[0][1];
            game.press(FIRE);
            game.waitFor("cameraY2", 0, 2000);
            assertEquals(money - 10, clock[0]);
            assertTrue(clock[1] - minutes >= 60 && clock[1] - minutes <= 61);
            assertEquals(stat + 5, stats[0][1]);
        } finally {
            game.stop();
        }
    }

    /** Plan week: the dialog, the week strip, a card; too little money shows text 232. */
    @Test
    public void plannerActivityAppliesWhenItsTimeIsUp() throws Throwable {
        MidletRunner game = MidletRunner.startGame();
        try {
            int[] clock = (int[]) game.get("clock");
            byte[][] stats = (byte[][]) game.get("itemIcons");
            byte[][] menus = (byte[][]) game.get("entryTable");
            openDesk(game);
            game.press(DOWN);
            game.press(FIRE);
            game.waitFor("cameraY2", 4, 2000);
            game.press(FIRE);
            game.waitFor("cameraY2", 1, 2000);
            assertEquals("week strip", 2, game.getInt("currentLevel"));
            for (int i = 0; i < 4; i++) {
                game.press(RIGHT);
            }
            System.out.println("DBG sel " + menus[2][1] + " y2 " + game.getInt("cameraY2") + " lvl " + game.getInt("currentLevel"));
            game.press(FIRE);
            game.frames(10);
            System.out.println("DBG sel " + menus[2][1] + " y2 " + game.getInt("cameraY2") + " lvl " + game.getInt("currentLevel") + " cif " + game.getInt("charInputFlag"));
            game.waitFor("currentLevel", 7, 2000);
            clock[0] = 10;
            game.press(FIRE);
            game.waitFor("cameraY2", 2, 2000);
            assertEquals(232, game.getInt("mapOffsetY"));
            game.press(FIRE);
            game.waitFor("cameraY2", 0, 2000);
            game.press(FIRE);
            game.waitFor("cameraY2", 3, 2000);
            game.press(FIRE);
            game.waitFor("cameraY2", 4, 2000);
            game.press(FIRE);
            game.waitFor("cameraY2", 1, 2000);
            for (int i = 0; i < 4; i++) {
                game.press(LEFT);
            }
            assertEquals(0, menus[2][1]);
            game.press(FIRE);
            game.waitFor("currentLevel", 3, 2000);
            int minutes = clock[1], stat = stats[0][1];
            game.press(FIRE);
            game.waitFor("cameraY2", 0, 2000);
            Object player = actor(game, "player");
            assertEquals(3, MidletRunner.member(player, "state"));
            long end = System.currentTimeMillis() + 3000;
            while ((Integer) MidletRunner.member(player, "state") == 3 && System.currentTimeMillis() < end) {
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
