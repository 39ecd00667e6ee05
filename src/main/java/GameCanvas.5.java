import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state sits in static fields, and every draw call here assumes a fixed 176x208 screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static boolean needsRedraw;
    public static Random random = new Random();
    public static int charInputFlag;
    public static int stage;
    public static long blinkTimer;
    public static int spare;
    
    public static Sprite[] sprites = new Sprite[306];
    public static Actor[] actors = new Actor[64];
    public static byte[] actorTypes = new byte[64];
    public static byte[] actorFlags = new byte[64];
    public static byte[] actorStates = new byte[64];
    public static long activeMask;
    public static int inputX;
    public static int energy;
    public static int coins;
    public static byte[][] dataChunks = new byte[2][];
    
    public static Actor currentMenu = null;
    public static Actor lastNode = null;
    public static Actor overlayMenu = null;
    
    public static int cameraX2;
    public static int cameraY2;
    public static int gameMode;
    public static int redrawFlags;
    public static boolean paused;
    
    public static int page;
    public static int chapter;
    public static byte[] buttonCodes = new byte[2];
    public static short[] playerStats = new short[6];
    public static byte[] itemSlots = new byte[20];
    public static int cursorX;
    public static int cursorY;
    
    public static Sprite textRenderer;
    public static byte[] spriteIndexTable;
    public static byte[] frameFlags = new byte[306];
    public static short[] frameCounts = new short[306];
    public static byte[][] dialogText = new byte[100][2];
    public static int bonusCount;
    
    public static Actor dialogMenu;
    public static int hudTimer;
    public static byte[][] mapData;
    public static byte[][] eventData;
    public static boolean isNight;
    public static int eventFlags;
    public static int coinCount;
    public static int bonus;
    public static int hitCount;
    public static int hudAlpha;
    public static int animTimer;
    public static short[][] enemyStats = new short[47][3];
    
    public static int[][] viewRects = new int[4][4];
    public static int variant = 0;
    public static byte[] labelBytes = { (byte) 33 };
    
    public static byte[] bonusData;
    public static byte[][] dayData = new byte[3][];
    public static byte[][] mapTiles;
    public static byte[][] entryTable;
    public static byte[] clockPositions;
    public static int currentLevel;
    public static int cursorX2;
    public static int cursorY2;
    public static byte hoverIndex;
    public static int clockBaseY;
    public static byte clockMode = 0;
    
    public static int[][] clipRects = new int[20][4];
    public static int clipCount;
    public static int bannerX;
    public static int balance;
    public static int keysHeld;
    public static byte[][] currentResources;

    // ---- Title ----
    private static void drawTitleScreen() {
        if (stage == 0) {
            resetLevel();
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);

        sprites[136].drawFrame(screenGraphics, 0, 88, 104, 0, 0, 0);

        textRenderer.fontStyle = 0;
        textRenderer.drawString(screenGraphics, new StringBuffer()
                .append(new String(labelBytes)).append(" ")
                .append(getResourceString(2, 47)).toString(),
                88, 84, 17);

        playSound(0);

        setTextLines(200, 204, 1, 0);

        redrawFlags |= 6;
        drawTextLines();

        if ((keysHeld & 0x14020) != 0) {
            cameraX2 = 19;
            startTransition(1);
        }
    }

    private static void drawLoadScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);

        textRenderer.fontStyle = 1;
        textRenderer.drawTextBox(screenGraphics,
                getResourceBytes(1, 249),
                0, 88, 104,
                132, 156, 3);

        setTextLines(200, 204, 1, 0);

        redrawFlags |= 6;
        drawTextLines();

        if ((keysHeld & 0x14020) != 0) {
            startTransition(1);

            for (int idx = 0; idx < itemSlots.length; idx++) {
                itemSlots[idx] = -1;
            }

            hudTimer = 0;
            chapter = 16777215;

            for (int idx = 0; idx < 6; idx++) {
                playerStats[idx] = 0;
            }

            for (int idx = 0; idx < 47; idx++) {
                for (int col = 0; col < 3; col++) {
                    enemyStats[idx][col] = 0;
                }
            }

            for (int idx = 0; idx < buttonCodes.length; idx++) {
                buttonCodes[idx] = 0;
            }

            loadGameState(true);
            stopSound();
            System.gc();

            offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setClip(0, 0, 176, 208);
            offscreenGraphics.clipRect(0, 0, 176, 208);
            offscreenGraphics.setColor(16777215);
            offscreenGraphics.fillRect(0, 0, 176, 208);

            if (Config.hasSavedGame) {
                setScreen(15, 0, 0);
                clockMode = 1;
                loadGameState(true);
            } else {
                setScreen(13, 0, 0);
            }
        }
    }

    /**
     * The table holds up to bonusCount (code, value & 127) pairs. The result is the index of this
     * value among the entries with the same code. Example: with (5,3) and (5,7) stored,
     * countRef(5,9) appends (5,9), sets frameCounts[5] to 3 and returns 2, while countRef(5,3)
     * returns 0.
     */
    public static int countRef(int code, int value) {
        int count = 1;
        int idx;
        for (idx = 0; idx < bonusCount; idx++) {
            if ((dialogText[idx][0] & 255) == code) {
                if (dialogText[idx][1] == (value & 127)) {
                    break;
                }
                count++;
            }
        }

        if (idx == bonusCount) {
            frameCounts[code] = (short) count;
            dialogText[bonusCount][0] = (byte) code;
            dialogText[bonusCount++][1] = (byte) (value & 127);
        }

        // -126 is 0x82: a low nibble of 2 plus bit 128. This is exactly the test flushFrameRefs
        // applies.
        frameFlags[code] = -126;
        return count - 1;
    }

    // ---- Sprite loading ----
    private static void flushFrameRefs() {
        for (int id = 0; id < 306; id++) {
            if ((frameFlags[id] & 15) == 2 && sprites[id].imageData != null && (frameFlags[id] & 128) != 0) {
                sprites[id].paletteCount = frameCounts[id];

                int slot = 0;
                for (int idx = 0; idx < bonusCount; idx++) {
                    if ((dialogText[idx][0] & 255) == id) {
                        int low = dialogText[idx][1] & 15;
                        int high = (dialogText[idx][1] & 112) >> 4;

                        // Slot 0 is patched in place. Later slots start as copies of palette 0 and
                        // have the same two ranges overwritten.
                        if (slot != 0
                                && sprites[id].palettes[slot] == null) {
                            sprites[id].palettes[slot] =
                                new short[sprites[id].palettes[0].length];
                            System.arraycopy(sprites[id].palettes[0], 0,
                                             sprites[id].palettes[slot], 0,
                                             sprites[id].palettes[slot].length);
                        }

                        // Colours from sprites 3 and 4 are copied into this sprite's palette
                        System.arraycopy(sprites[3].palettes[low], 0,
                                         sprites[id].palettes[slot], 3, 3);
                        System.arraycopy(sprites[4].palettes[high], 0,
                                         sprites[id].palettes[slot], 10, 6);
                        slot++;
                    }

                    if (slot == sprites[id].paletteCount) {
                        break;
                    }
                }
            }
        }

        // Emptying the table means the same references must be recorded again before the next
        // flush.
        bonusCount = 0;
    }

    private static void loadSpriteSets() {
        System.gc();

        // Each bank file "/s0" to "/s13" is opened once. spriteIndexTable holds a (bank, resource
        // index) pair per sprite, and sprites already loaded are left untouched.
        for (int bank = 0; bank < 14; bank++) {
            loadResourceFile(new StringBuffer().append("/s").append(bank).toString(), true);

            for (int id = 0; id < 306; id++) {
                if (spriteIndexTable[id << 1] == bank
                        && sprites[id] == null) {
                    sprites[id] = new Sprite();

                    int flag = 0;
                    if ((frameFlags[id] & 64) != 0
                            && (id < 3 || id > 123)) {
                        flag = 1;
                    }

                    // An absent or empty resource leaves the Sprite object allocated but with
                    // nothing loaded.
                    if (currentResources[spriteIndexTable[(id << 1) + 1]] != null
                            && currentResources[spriteIndexTable[(id << 1) + 1]].length > 0) {
                        sprites[id].load(currentResources[spriteIndexTable[(id << 1) + 1]], 0, flag);
                    }
                }
            }

            closeResourceFile();
        }

        bonusCount = 0;
    }

    /**
     * The first node becomes both currentMenu and overlayMenu. Each later node is inserted
     * directly after overlayMenu, so the newest node comes right after the first one.
     */
    public static void addNode(Actor actor) {
        if (currentMenu == null) {
            currentMenu = actor;
            overlayMenu = actor;
            actor.next = null;
            actor.prev = null;
        } else {
            actor.prev = overlayMenu;
            actor.next = overlayMenu.next;
            overlayMenu.next = actor;
        }
        lastNode = actor;
    }

    private static void clearNodes() {
        if (currentMenu != null) {
            for (Actor node = currentMenu.next; node != null; node = node.next) {
                node.prev.animIds = null;
                node.prev.animStates = null;
                node.prev.attributes = null;
                node.prev.behaviors = null;
                node.prev.pathData = null;
                node.prev.posX = null;
                node.prev.posY = null;
                node.prev = null;
            }

            // With all three anchors cleared, the next addNode starts a new list.
            overlayMenu = null;
            currentMenu = null;
            lastNode = null;
        }
    }

    // ---- Actor draw list (sorted, doubly linked, with an occupancy mask) ----
    public static void insertActor(Actor actor, int type) {
        // The actor draw list is a doubly linked list over 64 slots, sorted by ascending posY from
        // head to tail. actorStates holds each slot's next link and actorFlags its previous link,
        // with -1 as the end marker. inputX is the head, coins is the tail, and energy is the
        // scratch insertion point. Probing for a free slot starts just after the tail. With an
        // empty list, coins is -1, so (-1 + 1) % 64 = 0 is tried first.
        energy = coins;
        int slot = energy;
        do {
            slot = (slot + 1) % 64;
        } while ((activeMask & (1L << slot)) != 0L);

        actor.slot = (byte) slot;
        actors[slot] = actor;
        actorTypes[slot] = (byte) type;
        // Walking back from the tail places the new actor after the last actor with a strictly
        // smaller posY, so it lands before any actors with an equal posY.
        reheapActor(slot, false);
        linkActor(slot);
    }

    /**
     * On return, energy is the slot the actor should follow, or -1 for the head. With up set, the
     * walk goes forward through next links, so it can only move an actor toward the tail.
     * Otherwise it walks backward through previous links.
     */
    private static void reheapActor(int slot, boolean up) {
        byte[] links = up ? actorStates : actorFlags;
        int dir = up ? 1 : -1;
        
        for (int cur = energy; cur != -1; cur = links[cur]) {
            if (!up) {
                energy = cur;
            }
            
            // dir flips the comparison so one test serves both directions. The search stops at the
            // first actor that breaks the order.
            if (dir * actors[slot].posY[actorTypes[slot] & 255] < dir * actors[cur].posY[actorTypes[cur] & 255]) {
                return;
            }
            
            if (up) {
                energy = cur;
            }
        }
        
        if (!up) {
            energy = -1;
        }
    }

    /**
     * Precondition: energy holds the predecessor chosen by reheapActor. The slot is spliced in
     * after it, and the tail is updated when nothing follows.
     */
    private static void linkActor(int slot) {
        if (energy != -1) {
            actorStates[slot] = actorStates[energy];
            actorStates[energy] = (byte) slot;
        } else {
            actorStates[slot] = (byte) inputX;
            inputX = slot;
        }

        if (actorStates[slot] != -1) {
            actorFlags[actorStates[slot]] = (byte) slot;
        } else {
            coins = (byte) slot;
        }

        actorFlags[slot] = (byte) energy;
        // The mask bit makes the slot look occupied to insertActor's probe. unlinkActor clears it
        // again.
        activeMask |= 1L << slot;
    }

    private static void resetLists() {
        activeMask = 0L;
        inputX = -1;
        energy = -1;
        coins = -1;
    }

    private static void unlinkActor(int slot) {
        if (slot == inputX) {
            inputX = actorStates[slot];
        } else if (slot == coins) {
            coins = actorFlags[slot];
        }

        if (actorStates[slot] != -1) {
            actorFlags[actorStates[slot]] = actorFlags[slot];
        }

        if (actorFlags[slot] != -1) {
            actorStates[actorFlags[slot]] = actorStates[slot];
        }

        activeMask &= ~(1L << slot);
    }

    public static void updateActor(int slot, boolean up) {
        // Seeding energy with the slot itself lets updateActor tell whether the actor has to move
        // at all. Callers pass up=true after posY grew and false after it shrank, because each
        // direction only searches one way.
        energy = slot;
        reheapActor(slot, up);

        if (energy != slot) {
            unlinkActor(slot);
            linkActor(slot);
        }
    }

    // ---- Actor update and drawing ----
    private static void updateActors() {
        if (Actor.background != null) {
            for (int p = Actor.bakedCount; p < Actor.background.count; p++) {
                if (Actor.background.behaviors[p] >= 0) {
                    Actor.background.update(p);
                }
            }
        }

        for (int slot = inputX; slot != -1; slot = actorStates[slot]) {
            actors[slot].update(actorTypes[slot] & 255);
        }
    }

    private static void drawActors(Graphics graphics, int offsetX, int offsetY) {
        if (Actor.background != null) {
            for (int p = Actor.bakedCount; p < Actor.background.count - 2; p++) {
                if ((Actor.background.flags[p] & 128) == 0
                        && Actor.intersects(Actor.background.bounds(p), viewRects[1])
                        && ((!isNight
                                && (Actor.background.flags[Actor.bakedCount] & 32) == 0)
                                || (isNight
                                        && (Actor.background.flags[Actor.bakedCount] & 64) == 0))) {
                    if ((Actor.background.animIds[p] == 250
                            || Actor.background.animIds[p] == 167)
                            && Actor.background.animStates[p] >= 0
                            && Actor.player.animStates[0] >= 70
                            && Actor.player.animStates[0] <= 72) {
                        dialogMenu = Actor.player;
                        Actor.player.parts[0].drawAnimFrame(graphics, 69, 0, Actor.player.posX[0]
                                + offsetX - viewRects[1][0], Actor.player.posY[0] + offsetY - viewRects[1][1],
                                Actor.player.flags[0], 0, 0);
                    }
                    Actor.background.draw(graphics, p, offsetX - viewRects[1][0], offsetY - viewRects[1][1]);
                }
            }
        }

        for (int slot = inputX; slot != -1; slot = actorStates[slot]) {
            if (Actor.intersects(actors[slot].bounds(actorTypes[slot] & 255), viewRects[1])) {
                if ((actors[slot].animIds[actorTypes[slot] & 255] == 250
                        || actors[slot].animIds[actorTypes[slot] & 255] == 167)
                        && actors[slot].animStates[actorTypes[slot] & 255] >= 0
                        && Actor.player.animStates[0] >= 70
                        && Actor.player.animStates[0] <= 72) {
                    dialogMenu = Actor.player;
                    Actor.player.parts[0].drawAnimFrame(graphics, 69, 0, Actor.player.posX[0] + offsetX - viewRects[1][0],
                            Actor.player.posY[0] + offsetY - viewRects[1][1], Actor.player.flags[0], 0, 0);
                }
                actors[slot].draw(graphics, actorTypes[slot] & 255, offsetX - viewRects[1][0], offsetY - viewRects[1][1]);
            }
        }
    }

    // ---- Background and clipped blits ----
    private static void scrollView() {
        // viewRects[0] holds the world limits, [1] the visible view, [2] the area held in the
        // offscreen image and [3] the target view, each as (left, top, right, bottom). When the
        // view crosses an edge of the cached area, the cache is realigned to the view's opposite
        // edge, which gives the most room in the direction of travel. Example: span 240, view
        // 100..276 and left limit 60 give 36..276, which clamps to 60..300.
        for (int axis = 0; axis < 4; axis++) {
            int dir;
            if ((dir = axis < 2 ? 1 : -1) * viewRects[1][axis] < dir * viewRects[2][axis]) {
                int span = viewRects[2][(axis % 2) + 2] - viewRects[2][axis % 2];
                if (dir * (viewRects[1][(axis + 2) % 4] - dir * span) >= dir
                        * viewRects[0][axis]) {
                    viewRects[2][(axis + 2) % 4] = viewRects[1][(axis + 2) % 4];
                    viewRects[2][axis] = viewRects[1][(axis + 2) % 4] - dir * span;
                } else {
                    viewRects[2][(axis + 2) % 4] = viewRects[0][axis] + dir * span;
                    viewRects[2][axis] = viewRects[0][axis];
                }
                needsRedraw = true;
            }
        }

        if (needsRedraw) {
            // Bake the leading static background objects into the offscreen image
            if (Actor.background != null) {
                // Only the leading run of objects is baked: those not flagged 128 and with a
                // negative behavior. bakedCount then marks where per-frame updating and drawing
                // begin.
                Actor.bakedCount = 0;
                for (;
                        Actor.bakedCount < Actor.background.count
                                && (Actor.background.flags[Actor.bakedCount] & 128) == 0
                                && Actor.background.behaviors[Actor.bakedCount] < 0; Actor.bakedCount++) {
                    // Bit 32 hides an object by day and bit 64 hides it at night. Bits 512 and 256
                    // hide it on player layers 0 and 1.
                    if (((!isNight
                            && (Actor.background.flags[Actor.bakedCount] & 32) == 0) || (isNight
                            && (Actor.background.flags[Actor.bakedCount] & 64) == 0))
                            && (Actor.player.layer == 0
                            && (Actor.background.flags[Actor.bakedCount] & 512) == 0 || Actor.player.layer == 1
                            && (Actor.background.flags[Actor.bakedCount] & 256) == 0)
                            && Actor.intersects(Actor.background.bounds(Actor.bakedCount), viewRects[1])) {
                        Actor.background.draw(offscreenGraphics, Actor.bakedCount, -viewRects[2][0], -viewRects[2][1]);
                    }
                }
            }

            needsRedraw = false;
        }
    }

    private static void drawImageClipped(int srcX, int srcY, int width, int height, int x, int y) {
        // The offscreen region is blitted directly only in these two cases. Otherwise the
        // arguments are ignored, and the queued clip rectangles are repainted when bit 1 is set.
        if (redrawFlags == -1 || cameraX2 == 10) {
            screenGraphics.setClip(x, y, width, height);
            screenGraphics.clipRect(x, y, width, height);
            screenGraphics.drawImage(offscreenImage, x - srcX, y - srcY, 0);
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
        } else {
            if ((redrawFlags & 1) != 0) {
                restoreClips();
            }
        }
    }

    private static void restoreClips() {
        // Entries are stored as (left, top, right, bottom) and converted to width and height here.
        // The image is drawn at 0,0, so this relies on the offscreen image lining up with the
        // screen.
        for (int idx = 0; idx < clipCount; idx++) {
            screenGraphics.setClip(clipRects[idx][0], clipRects[idx][1], clipRects[idx][2]
                    - clipRects[idx][0], clipRects[idx][3] - clipRects[idx][1]);
            screenGraphics.clipRect(clipRects[idx][0], clipRects[idx][1], clipRects[idx][2]
                    - clipRects[idx][0], clipRects[idx][3] - clipRects[idx][1]);
            screenGraphics.drawImage(offscreenImage, 0, 0, 0);
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
        }

        clipCount = 0;
    }

    private static void easeViewRects() {
        for (int axis = 0; axis < 2; axis++) {
            int delta;
            if (abs(delta = viewRects[3][axis] - viewRects[1][axis]) >= 1) {
                // Dividing by 1 moves the view fully onto the target in one step. Both edges shift
                // together, so the size is kept. Example: view 10..186 with target 30 becomes
                // 30..206.
                viewRects[1][axis] += delta / 1;
                viewRects[1][axis + 2] += delta / 1;
            } else if (delta != 0) {
                viewRects[3][axis] = viewRects[1][axis];
                viewRects[3][axis + 2] = viewRects[1][axis + 2];
            }
        }
    }

    // ---- Menus and panels ----
    public static void setPanel(int level, int x, int y) {
        currentLevel = level;
        cursorX2 = x;
        cursorY2 = y;
        hoverIndex = -1;
    }

    private static void drawWeekStrip(Graphics graphics) {
        int todayIndex = 0;
        for (int day = 0; day < 7; day++) {
            // Position 0 always shows today, and the other positions follow in weekday order.
            // Example: today 5 at position 2 gives (2 + 5) % 7 = 0.
            int dayIndex = (day + entryTable[2][1]) % 7;
            if (entryTable[2][1] != dayIndex) {
                sprites[124].drawFrame(graphics, 132, clockPositions[(day << 1) + 0] & 255,
                        clockPositions[(day << 1) + 1] & 255, 0, 0, 0);
                sprites[124].drawFrame(graphics, dayIndex + 0, clockPositions[(day << 1) + 0] & 255,
                        clockPositions[(day << 1) + 1] & 255, 0, 0, 0);
            } else {
                todayIndex = dayIndex + 7;
            }
        }

        sprites[124].drawFrame(graphics, 14, clockPositions[0] & 255, clockPositions[1] & 255, 0, 0, 0);
        sprites[124].drawFrame(graphics, todayIndex, clockPositions[0] & 255, clockPositions[1] & 255, 0, 0, 0);

        if ((entryTable[2][3] & (1 << entryTable[2][1])) != 0) {
            textRenderer.fontStyle = 0;
        } else {
            textRenderer.fontStyle = 1;
        }

        textRenderer.drawText(graphics, getResourceBytes(1, mapTiles[2][entryTable[2][1]] & 255),
                106, 41, 33);
    }

    private static void drawStageMenu(Graphics graphics) {
        int rows = 0;
        int maxWidth = 0;

        for (int row = 0; row < entryTable[currentLevel][0]; row++) {
            if ((entryTable[currentLevel][3] & (1 << row)) != 0) {
                rows++;
                textRenderer.layoutText(graphics, getResourceBytes(1, mapTiles[currentLevel][row] & 255), cursorX2, cursorY2, 0);
                if (maxWidth < Sprite.textBounds[2] - Sprite.textBounds[0]) {
                    maxWidth = Sprite.textBounds[2] - Sprite.textBounds[0];
                }
            }
        }

        // 15 px are added to the widest visible label. The dark fill is offset 3 px as a shadow,
        // and the border is one pixel larger than the panel.
        maxWidth += 15;

        graphics.setColor(3158064);
        graphics.fillRect(cursorX2 - 5, cursorY2 - 1, maxWidth, rows * 12 + 2);

        graphics.setColor(16732447);
        graphics.fillRect(cursorX2 - 8, cursorY2 - 4, maxWidth, rows * 12 + 2);

        graphics.setColor(12190471);
        graphics.drawRect(cursorX2 - 9, cursorY2 - 5, maxWidth + 1, rows * 12 + 3);

        drawTextRows(graphics, 0, 12, -1, -1, maxWidth - 2, true, 1, 0);

        redrawFlags |= 8;

        balance = 0;
        if (cameraX2 == 10) {
            bannerX = 0;

            int tileIndex = mapData[Actor.mapRow][Actor.mapColumn + 1 + entryTable[currentLevel][1]] & 255;
            short flags;
            // Flag 1024 set means there is no balance field, so the time is read from offset 3
            // instead of offset 5. Flag 512 set leaves the time at 0.
            if (((flags = readShort(eventData[tileIndex], 1)) & 1024) == 0) {
                balance = readShort(eventData[tileIndex], 3);
            }

            if ((flags & 512) == 0) {
                bannerX = readShort(eventData[tileIndex], (flags & 1024) == 0 ? 5 : 3);
            }
        }

        String minutesRaw;
        // Prefixing "0" and keeping the last two characters zero-pads the value. Example: 125 s
        // gives "02:05". Only two digits are kept, so 6000 s shows "00:00".
        String minutes = (minutesRaw = new StringBuffer().append("0").append(bannerX / 60).toString()).substring(minutesRaw.length() - 2);
        String secondsRaw;
        String seconds = (secondsRaw = new StringBuffer().append("0").append(bannerX % 60).toString()).substring(secondsRaw.length() - 2);

        int rowY = clockBaseY + 12;

        sprites[124].drawFrame(graphics, 162 + (balance != 0 ? 1 : 0), cursorX2 - 10, rowY - 12, 0, 0, 0);

        textRenderer.drawString(graphics, new StringBuffer()
                .append(minutes).append(":").append(seconds).toString(),
                cursorX2 - 13, rowY - 10, 24);

        if (balance != 0) {
            textRenderer.drawString(graphics, new StringBuffer().append("").append(balance).toString(), cursorX2 - 13, rowY + 2, 24);
        }
    }

    private static void drawTimeCard(Graphics graphics) {
        int row;
        for (row = 0; row < entryTable[currentLevel][0]; row++) {
            sprites[124].drawFrame(graphics, 15, cursorX2 - 5, cursorY2 + row * 13 - 3, 0, 0, 0);
        }

        sprites[124].drawFrame(graphics, 17, cursorX2 - 5, cursorY2 + row * 13 - 3, 0, 0, 0);
        drawTextRows(graphics, 0, 13, 16, 124, -1, false, 1, 5);

        redrawFlags |= 8;

        balance = 0;
        bannerX = 0;

        if (currentLevel <= 6) {
            // Precondition: levels up to 6 index bonusData from level 3 upward, so currentLevel
            // must be at least 3 here.
            bannerX = bonusData[(currentLevel - 3) * 2 + 1];
        } else {
            // Skip the preceding entries, each a count followed by code/value pairs
            int offset = 0;
            for (int idx = 0; idx < entryTable[currentLevel][1]; idx++) {
                int skip = (dayData[currentLevel - 7][offset++]) * 2;
                offset += skip;
            }

            // Example: bytes [2,a,b,c,d, 1,12,5] with entry index 1 skip to offset 5, read a count
            // of 1, then read code 12 with value 5, giving a balance of 5. Values are signed
            // bytes, so a time from this path never exceeds 127 s.
            byte count = dayData[currentLevel - 7][offset++];
            for (int idx = 0; idx < count; idx++) {
                byte code = dayData[currentLevel - 7][offset++];
                byte value = dayData[currentLevel - 7][offset++];
                if (code == 12) {
                    balance = value;
                    // -12 alone is scaled by 100, giving -1200.
                    if (balance == -12) {
                        balance *= 100;
                    }
                } else if (code == 13) {
                    bannerX = value;
                }
            }
        }

        String minutesRaw;
        String minutes = (minutesRaw = new StringBuffer().append("0").append(bannerX / 60).toString()).substring(minutesRaw.length() - 2);
        String secondsRaw;
        String seconds = (secondsRaw = new StringBuffer().append("0").append(bannerX % 60).toString()).substring(secondsRaw.length() - 2);

        int rowY = clockBaseY + 13;

        sprites[124].drawFrame(graphics, 162 + (balance != 0 ? 1 : 0), cursorX2 - 5, rowY - 13, 0, 0, 0);

        textRenderer.drawString(graphics, new StringBuffer()
                .append(minutes).append(":").append(seconds).toString(),
                cursorX2 - 8, rowY - 11, 24);

        if (balance != 0) {
            textRenderer.drawString(graphics, new StringBuffer().append("").append(balance).toString(), cursorX2 - 8, rowY + 1, 24);
        }
    }
}
