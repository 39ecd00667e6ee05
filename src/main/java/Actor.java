import javax.microedition.lcdui.Graphics;

/**
 * Every character, the scene of a location and the small screen widgets (HUD, setup decoration,
 * map marker). An actor is a list of parts; a part has a sprite, a position, flags, an animation
 * and a step. A character has one part (part 0) drawn as its body plus its outfit layers.
 *
 * Records (u8 unsigned, s8 signed, s16 little endian). Byte 0 is the kind: 0 widget, 1 player,
 * 2 scene, 3 other character, 4 HUD.
 *
 * Character (kind 1 or 3; /d0 entry 8 is the template that loadActors fills in):
 *   [0] kind            [1] idle anim     [2] walk anim
 *   [3] bits 0-2 layer (player floor layer, from the actor's p1), bits 3-7 walk speed in px/frame
 *   [4] talk anim       [5] body sprite   [6] flags of part 0 (the actor's p2: 1 faces left, 4 hidden)
 *   [7..8] s16 x        [9..10] s16 y     [11] activity anim (planner activity, state 3)
 *   [12+3k], [13+3k], [14+3k], k = 0..6: outfit layer k: sprite (0 = none), option (bits 0-3 shade,
 *       bits 4-6 colour; bit 7 marks a wardrobe preset), unused. Layer k is drawn as slots[k + 1]
 *       with palette values[k + 1] = countRef(sprite, option); slots[0] is the body.
 *   [33] reach: px within which FIRE/5 engages a character or opens a hotspot
 *
 * Scene, widget and HUD (kind 2, 0, 4):
 *   [0] kind  [1] n parts
 *   scene only: [2..9] s16 left, top, right, bottom of the world (viewRects[0]);
 *               [10..17] s16 left, top, right, bottom of the floor the player walks on
 *               (kept in x, y, targetX, targetY)
 *   n x 10 bytes: s16 sprite, s16 x, s16 y, u8 anim, s16 flags, s8 behavior
 *   The last two parts of a scene are its back and front layers (flag 128 keeps them out of the
 *   baked background). behavior < 0 is a static part; otherwise update(part) steps its animation.
 *
 * Part flags: 1 mirror, 4 hidden, 32 hidden by day, 64 hidden at night, 128 not baked, 256/512
 * hidden while the player is on layer 1/0.
 *
 * Hotspot (hotspots row h of the location pack):
 *   [0] object menu (entry of /d0 2)  [1] menu x  [2] x/2  [3] y/2 (where the player stands)
 *   [4] menu y  [5 + row] eventData index of menu row `row` (mapColumn is 4)
 *
 * Event (eventData row): [0] n effects, [1..2] s16 flags, s16 money unless flags & 1024, s16
 * minutes unless flags & 512, n x (s8 code, s8 value) effects (0..11 stat variables[0][code],
 * 12 money (-12 means -1200), 13 minutes); flags & 1: then u8 text (table 2) and s8 actor code of
 * a planner dialog; flags & 2: opens the wardrobe.
 *
 * Planner (state 3, panel targetLevel, row r = its selection): panels 3..6 apply tableData record
 * bonusData[2(L-3)] + r and bonusData[2(L-3)+1] minutes; panels 7..9 apply dayData[L-7] record r.
 * tableData (/d0 entry 32) holds records like dayData: s8 n, then n x (code, value).
 *
 * paletteA and paletteB of a location pack are not used here.
 */
public class Actor {
    // The player actor, the character being talked to, and the scene of the location.
    public static Actor player;
    public static Actor target;
    public static Actor background;
    // Leading scene parts baked into the offscreen image.
    public static int bakedCount;
    // Characters walking in this frame; counted again every frame.
    public static int busyCount;
    // Frames a scripted walk (states 7, 8, 9) may take before the walker arrives at once.
    public static int delay;
    public static boolean dialogActive;
    public static byte[] savedAnims = new byte[2];
    // Actors that spoke in a dialog at this location.
    public static long activeMask;
    // Frames for which the HUD repaints both bars (set when a cutscene starts or ends).
    public static int fadeSteps;
    public static int targetLevel;
    // Hotspot the player stands at (-1: none) and the column of its event list.
    public static int mapIndex = -1;
    public static int mapColumn;
    public static byte[] tableData;

    private static final int[] box = new int[4];

    public Actor next;
    public Actor prev;
    // Slot in the draw list.
    public int slot;
    public int[] posX;
    public int[] posY;
    // Home position.
    public int x;
    public int y;
    // Walk target.
    public int targetX;
    public int targetY;
    // 0 idle, 3 planner activity (player, for `timer` frames), 4 talking to the player, 7 walking
    // out (hidden on arrival), 8 walking home, 9 walking to targetX/targetY.
    public int state;
    public int timer;
    public short[] flags;
    public int partCount;
    // Animation of each part.
    public byte[] animStates;
    // Sprite id of each part.
    public short[] spriteIds;
    public byte[] behaviors;
    // Step of each part's animation.
    public int[] animSteps;
    // 1 once a part's animation has shown its last step.
    public byte[] animDone;
    public Sprite[] parts;
    public int layer;
    public int backLayer = -1;
    public int frontLayer = -1;
    // Actor code and its typeThresholds class (set by loadActors).
    public int typeId;
    public int type;
    // Scroll position of the talk card's description (HUD).
    public int scrollPos;
    public short[] slots = new short[8];
    public byte[] values = new byte[8];
    // Copy of the record (the template is reused for every character).
    private byte[] record;

    public Actor(byte[] data) {
        record = new byte[data.length];
        System.arraycopy(data, 0, record, 0, data.length);
        int n = data[0] == 1 || data[0] == 3 ? 1 : data[1];
        partCount = n;
        posX = new int[n];
        posY = new int[n];
        flags = new short[n];
        animStates = new byte[n];
        spriteIds = new short[n];
        behaviors = new byte[n];
        animSteps = new int[n];
        animDone = new byte[n];
        parts = new Sprite[n];
        if (data[0] == 1 || data[0] == 3) {
            x = targetX = posX[0] = GameCanvas.readShort(data, 7);
            y = targetY = posY[0] = GameCanvas.readShort(data, 9);
            layer = data[3] & 7;
            flags[0] = data[6];
            animStates[0] = data[1];
            behaviors[0] = -1;
            slots[0] = spriteIds[0] = (short) (data[5] & 255);
            parts[0] = GameCanvas.sprites[slots[0]];
            for (int k = 0; k < 7; k++) {
                slots[k + 1] = (short) (data[12 + 3 * k] & 255);
                if (slots[k + 1] != 0) {
                    values[k + 1] = (byte) GameCanvas.countRef(slots[k + 1], data[13 + 3 * k]);
                }
            }
            if (data[0] == 1) {
                player = this;
            }
            GameCanvas.insertActor(this, 0);
            GameCanvas.addNode(this);
            return;
        }
        int pos = data[0] == 2 ? 18 : 2;
        for (int p = 0; p < n; p++, pos += 10) {
            spriteIds[p] = GameCanvas.readShort(data, pos);
            parts[p] = GameCanvas.sprites[spriteIds[p]];
            posX[p] = GameCanvas.readShort(data, pos + 2);
            posY[p] = GameCanvas.readShort(data, pos + 4);
            animStates[p] = data[pos + 6];
            flags[p] = GameCanvas.readShort(data, pos + 7);
            behaviors[p] = data[pos + 9];
        }
        if (data[0] == 2) {
            background = this;
            backLayer = n - 2;
            frontLayer = n - 1;
            x = GameCanvas.readShort(data, 10);
            y = GameCanvas.readShort(data, 12);
            targetX = GameCanvas.readShort(data, 14);
            targetY = GameCanvas.readShort(data, 16);
            // The world limits, and a view at its top left corner for the view, the cached area
            // and the camera target.
            for (int i = 0; i < 4; i++) {
                GameCanvas.viewRects[0][i] = GameCanvas.readShort(data, 2 + 2 * i);
                for (int r = 1; r < 4; r++) {
                    GameCanvas.viewRects[r][i] = GameCanvas.viewRects[0][i & 1] + (i < 2 ? 0 : 176);
                }
            }
            GameCanvas.addNode(this);
        }
    }

    /**
     * Once per frame. A character walks, talks, runs the planner activity or (the player in free
     * play) follows the keys, then steps its animation; the scene restarts the walk count; the HUD
     * repaints its bars; a widget steps its parts.
     */
    public void update() {
        if (record[0] == 2) {
            // The scene is the first node, so the count starts here every frame.
            busyCount = 0;
            if (delay > 0) {
                delay--;
            }
            return;
        }
        if (record[0] == 4) {
            updateHud();
            return;
        }
        if (record[0] == 0) {
            for (int p = 0; p < partCount; p++) {
                update(p);
            }
            return;
        }
        boolean moved = false;
        if (state == 3) {
            setAnimation(record[11]);
            if (--timer <= 0) {
                // The planner row chosen in panel targetLevel.
                int row = GameCanvas.menuHeaders[targetLevel][1];
                if (targetLevel <= 6) {
                    applyRecord(tableData, GameCanvas.bonusData[(targetLevel - 3) * 2] + row);
                    setAttribute(1, 3, GameCanvas.bonusData[(targetLevel - 3) * 2 + 1], false);
                } else {
                    applyRecord(GameCanvas.dayData[targetLevel - 7], row);
                }
                state = 0;
                setAnimation(record[1]);
            }
        } else if (posX[0] != targetX || posY[0] != targetY) {
            int speed = (record[3] & 255) >> 3;
            int dx = targetX - posX[0];
            int dy = targetY - posY[0];
            if (state < 7 || delay > 0) {
                dx = dx > speed ? speed : dx < -speed ? -speed : dx;
                dy = dy > speed ? speed : dy < -speed ? -speed : dy;
            }
            move(dx, dy);
            busyCount++;
            moved = true;
        } else {
            if (state >= 7) {
                // Arrived: state 7 leaves the location, 8 and 9 stay.
                if (state == 7) {
                    flags[0] |= 4;
                }
                state = 0;
            }
            if (this == player) {
                if (GameCanvas.cutsceneId == 0 && GameCanvas.popupKind == 0 && state == 0) {
                    moved = control();
                }
            } else if (state == 4 && (abs(player.posX[0] - posX[0]) > 2 * record[33]
                    || abs(player.posY[0] - posY[0]) > 2 * record[33])) {
                state = 0;
                setAnimation(record[1]);
            }
        }
        if (!moved && animStates[0] == record[2]) {
            setAnimation(record[1]);
        }
        animate(0);
    }

    /**
     * Steps part `part` when it is not static (the scene's animated parts, the map marker).
     */
    public void update(int part) {
        if (behaviors[part] >= 0) {
            animate(part);
        }
    }

    /**
     * One step of a part's animation. After the last step it starts again and counts as done.
     */
    public void animate(int part) {
        short[] steps = parts[part].steps(animStates[part]);
        if (++animSteps[part] >= (steps == null ? 1 : steps.length)) {
            animSteps[part] = 0;
            animDone[part] = 1;
        }
    }

    public void setAnimation(int anim) {
        setAnim(0, anim);
    }

    /**
     * Starts an animation on a part, unless it is already running.
     */
    public void setAnim(int part, int anim) {
        if (animStates[part] != (byte) anim || animDone[part] != 0) {
            animStates[part] = (byte) anim;
            animSteps[part] = 0;
            animDone[part] = 0;
        }
    }

    public boolean isDone(int part) {
        return animDone[part] != 0;
    }

    /**
     * Draws a part at its position plus (offX, offY), unless hidden by its flags.
     */
    public void draw(Graphics g, int part, int offX, int offY) {
        if (part < 0 || part >= partCount) {
            return;
        }
        int f = flags[part];
        if ((f & 32) != 0 && !GameCanvas.isNight || (f & 64) != 0 && GameCanvas.isNight
                || (f & 512) != 0 && player.layer == 0 || (f & 256) != 0 && player.layer == 1) {
            return;
        }
        drawPart(g, part, posX[part] + offX, posY[part] + offY);
    }

    /**
     * Draws a part at (x, y), unless flag 4 hides it. A character draws its body and then its
     * outfit layers, reading slots and values now.
     */
    public void drawPart(Graphics g, int part, int x, int y) {
        if ((flags[part] & 4) != 0) {
            return;
        }
        if (record[0] == 1 || record[0] == 3) {
            for (int k = 0; k < 8; k++) {
                if (k == 0 || slots[k] != 0) {
                    Sprite s = GameCanvas.sprites[slots[k]];
                    s.colorIndex = k == 0 ? 0 : values[k];
                    s.drawAnimFrame(g, animStates[0], animSteps[0], x, y, flags[0] & 1, 0, 0);
                }
            }
            return;
        }
        parts[part].colorIndex = 0;
        parts[part].drawAnimFrame(g, animStates[part], animSteps[part], x, y, flags[part] & 1, 0, 0);
    }

    /**
     * {left, top, right, bottom} of a part in world coordinates (right and bottom exclusive). The
     * array is shared by all calls.
     */
    public int[] bounds(int part) {
        parts[part].getBounds(box, parts[part].frameOf(animStates[part], animSteps[part]), posX[part], posY[part],
                flags[part] & 1, 0, 0);
        return box;
    }

    public static boolean intersects(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * Places a character, keeps the draw order, stops its walk and returns it to state 0.
     */
    public void setPosition(int x, int y) {
        int oldY = posY[0];
        posX[0] = targetX = x;
        posY[0] = targetY = y;
        state = 0;
        GameCanvas.resortActor(slot, y > oldY);
        if (this == player) {
            follow();
        }
    }

    /**
     * Applies event `event` of the location: money, minutes and effects, then the planner
     * dialog or the wardrobe when the event's flags ask for them.
     */
    public void activate(int event) {
        byte[] e = GameCanvas.eventData[event];
        int f = GameCanvas.readShort(e, 1);
        int pos = 3;
        if ((f & 1024) == 0) {
            setAttribute(0, 3, GameCanvas.readShort(e, pos), false);
            pos += 2;
        }
        if ((f & 512) == 0) {
            setAttribute(1, 3, GameCanvas.readShort(e, pos), false);
            pos += 2;
        }
        for (int i = 0; i < e[0]; i++, pos += 2) {
            effect(e[pos], e[pos + 1]);
        }
        if ((f & 1) != 0) {
            GameCanvas.lockKeys(1);
            GameCanvas.openDialog(e[pos] & 255, e[pos + 1], 5);
        }
        if ((f & 2) != 0) {
            GameCanvas.setScreen(7, 0, 0);
        }
    }

    /**
     * The HUD's clock: one game minute per second of play.
     */
    public void onSecond() {
        GameCanvas.clock[1]++;
    }

    /**
     * Tables 0..2 add delta to variables[table][index]; table 3 adds it to clock[index] (0 money,
     * 1 minutes). Every caller passes flag false.
     */
    public static void setAttribute(int index, int table, int delta, boolean flag) {
        if (table == 3) {
            GameCanvas.clock[index] += delta;
        } else {
            GameCanvas.variables[table][index] += delta;
        }
    }

    /**
     * The relation value of character `code`, then a heart from (x - dx, y).
     */
    public static void drawIcon(int code, int x, int y, int dx) {
        GameCanvas.sprites[166].colorIndex = 0;
        GameCanvas.sprites[166].draw(GameCanvas.screenGraphics, 0, x - dx, y, 0, 0, 0);
        GameCanvas.textRenderer.colorIndex = 0;
        GameCanvas.textRenderer.drawString(GameCanvas.screenGraphics, String.valueOf(GameCanvas.variables[1][code]), x - dx - 2, y, 10);
    }

    /**
     * Item `col` of variables table `row`: icon frame + row * 16 + col of sprite 168 at (x, y),
     * then its value (and "/max" when max >= 0) in text style `style`.
     */
    public static void drawItem(int col, int row, int frame, int x, int y, int value, int max, int style) {
        GameCanvas.sprites[168].colorIndex = 0;
        GameCanvas.sprites[168].draw(GameCanvas.screenGraphics, frame + row * 16 + col, x, y, 0, 0, 0);
        GameCanvas.textRenderer.colorIndex = style;
        GameCanvas.textRenderer.drawString(GameCanvas.screenGraphics, max < 0 ? String.valueOf(value) : value + "/" + max, x + 12, y, 6);
    }

    // Moves a character by (dx, dy), turning it and keeping the draw order.
    private void move(int dx, int dy) {
        posX[0] += dx;
        posY[0] += dy;
        if (dx < 0) {
            flags[0] |= 1;
        } else if (dx > 0) {
            flags[0] &= ~1;
        }
        if (dy != 0) {
            GameCanvas.resortActor(slot, dy > 0);
        }
        setAnimation(record[2]);
        if (this == player) {
            follow();
        }
    }

    // The player in free play: walks with the arrows or 2/4/6/8 on the floor of the scene, then
    // FIRE/5 talks to a character in reach or opens the hotspot the player stands at.
    private boolean control() {
        int keys = GameCanvas.keysHeld;
        int speed = (record[3] & 255) >> 3;
        int dx = (keys & 0x1010) != 0 ? -speed : (keys & 0x2040) != 0 ? speed : 0;
        int dy = (keys & 0x404) != 0 ? -speed : (keys & 0x900) != 0 ? speed : 0;
        if (dx != 0 || dy != 0) {
            dx = max(background.x, min(background.targetX, posX[0] + dx)) - posX[0];
            dy = max(background.y, min(background.targetY, posY[0] + dy)) - posY[0];
            move(dx, dy);
        }
        targetX = posX[0];
        targetY = posY[0];
        int reach = record[33];
        mapIndex = -1;
        for (int h = 0; h < GameCanvas.hotspots.length; h++) {
            if (abs(((GameCanvas.hotspots[h][2] & 255) << 1) - posX[0]) <= reach
                    && abs(((GameCanvas.hotspots[h][3] & 255) << 1) - posY[0]) <= reach) {
                mapIndex = h;
            }
        }
        if ((keys & 0x4020) != 0) {
            for (int i = 0; i < GameCanvas.actorSlots.length; i++) {
                Actor a = GameCanvas.actorSlots[i];
                if (a != null && a != this && (a.flags[0] & 4) == 0 && abs(a.posX[0] - posX[0]) <= reach
                        && abs(a.posY[0] - posY[0]) <= reach) {
                    GameCanvas.lockKeys(1);
                    target = a;
                    a.state = 4;
                    a.setAnimation(a.record[4]);
                    // Both turn to face each other.
                    if (a.posX[0] < posX[0]) {
                        flags[0] |= 1;
                        a.flags[0] &= ~1;
                    } else {
                        flags[0] &= ~1;
                        a.flags[0] |= 1;
                    }
                    // The card shows the name first, then the description scrolls.
                    GameCanvas.hud.timer = 30;
                    GameCanvas.hud.scrollPos = 0;
                    dialogActive = GameCanvas.matchScript(2);
                    return dx != 0 || dy != 0;
                }
            }
            if (mapIndex >= 0) {
                GameCanvas.lockKeys(1);
                byte[] h = GameCanvas.hotspots[mapIndex];
                mapColumn = 4;
                GameCanvas.setPanel(h[0], h[1] & 255, h[4] & 255);
                GameCanvas.setScreenState(3);
            }
        }
        return dx != 0 || dy != 0;
    }

    // Keeps the camera target viewRects[3] on the player, inside the world viewRects[0].
    private void follow() {
        int[][] v = GameCanvas.viewRects;
        int w = v[1][2] - v[1][0];
        int h = v[1][3] - v[1][1];
        int left = max(v[0][0], min(v[0][2] - w, posX[0] - w / 2));
        int top = max(v[0][1], min(v[0][3] - h, posY[0] - 20 - h / 2));
        v[3][0] = left;
        v[3][1] = top;
        v[3][2] = left + w;
        v[3][3] = top + h;
    }

    // The HUD: counts its timer down and repaints the bars the redraw bits ask for: 0x80000 the
    // bottom bar (the soft keys are drawn again on it), 0x40000, 0x100000 and 0x1000000 the top
    // bar (day, time, money). For fadeSteps frames after a cutscene starts or ends it repaints
    // both.
    private void updateHud() {
        if (timer > 0) {
            timer--;
        }
        if (fadeSteps > 0) {
            fadeSteps--;
            GameCanvas.redrawFlags |= 0x1C0000;
        }
        Graphics g = GameCanvas.screenGraphics;
        if ((GameCanvas.redrawFlags & 0x80000) != 0) {
            g.setColor(0);
            g.fillRect(0, 192, 176, 16);
            GameCanvas.redrawFlags |= 6;
        }
        if ((GameCanvas.redrawFlags & 0x1140000) != 0) {
            int day = GameCanvas.clock[1] / 1440;
            int hour = GameCanvas.clock[1] / 60 % 24;
            int minute = GameCanvas.clock[1] % 60;
            g.setColor(0x203048);
            g.fillRect(0, 0, 176, 16);
            Sprite text = GameCanvas.textRenderer;
            text.colorIndex = 1;
            text.drawString(g, new String(GameCanvas.getResourceBytes(1, day % 7)) + " " + (day + 1), 4, 8, 6);
            text.drawString(g, (hour < 10 ? "0" : "") + hour + (minute < 10 ? ":0" : ":") + minute, 88, 8, 3);
            text.drawString(g, "$" + GameCanvas.clock[0], 172, 8, 10);
        }
        GameCanvas.redrawFlags &= ~0x11C0000;
    }

    // Adds the effects of record `index` of a planner table (s8 n, n x (code, value) per record).
    private static void applyRecord(byte[] data, int index) {
        int pos = 0;
        for (int i = 0; i < index; i++) {
            pos += 1 + 2 * data[pos];
        }
        for (int n = data[pos++]; n > 0; n--, pos += 2) {
            effect(data[pos], data[pos + 1]);
        }
    }

    // One (code, value) effect: 0..11 stat, 12 money (-12 means -1200), 13 minutes.
    private static void effect(int code, int value) {
        if (code == 12) {
            setAttribute(0, 3, value == -12 ? -1200 : value, false);
        } else if (code == 13) {
            setAttribute(1, 3, value, false);
        } else {
            setAttribute(code, 0, value, false);
        }
    }

    private static int abs(int v) {
        return v < 0 ? -v : v;
    }

    private static int min(int a, int b) {
        return a < b ? a : b;
    }

    private static int max(int a, int b) {
        return a > b ? a : b;
    }
}
