import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static boolean needsRedraw;
    public static Random random = new Random();
    public static int charInputFlag;
    public static int stage;
    public static long blinkTimer;
    public static long elapsedTime;
    public static int currencyStyle;
    public static SpriteSheet[] sprites = new SpriteSheet[306];
    public static Actor[] actors = new Actor[64];
    public static byte[] actorFlags = new byte[64];
    public static byte[] actorStates = new byte[64];
    public static int energy;
    public static int coins;
    public static byte[][] dataChunks = new byte[2][];
    public static Actor lastNode = null;
    public static int cameraX2;
    public static int cameraY2;
    public static boolean pendingReset;
    public static int redrawFlags;
    public static int animStep;
    public static int animId;
    public static int levelIndex;
    public static int page;
    public static int chapter;
    public static int bonusTimer;
    public static int cooldown;
    public static byte[] itemSlots = new byte[20];
    public static int animTick;
    public static int chapter2;
    public static int completedMask;
    public static byte[] levelRecords = new byte[5];
    public static boolean soundOn;
    public static int cameraX;
    public static SpriteSheet textRenderer;
    public static byte[] frameFlags = new byte[306];
    public static short[] frameCounts = new short[306];
    public static int bonusCount;
    public static int hudTimer;
    public static byte[][] paletteA;
    public static byte[][] paletteB;
    public static byte[][] mapData;
    public static byte[][] eventData;
    public static boolean isNight;
    public static byte[][][] mapLayers = new byte[2][][];
    public static byte[] coordTable;
    public static int eventFlags;
    public static int coinCount;
    public static int bonus;
    public static int animTimer;
    public static long activeMask2;
    public static byte[] actorParams;
    public static byte[] defaultData;
    public static byte[] keyTable;
    public static Actor[] actorSlots = new Actor[47];
    public static int[][] viewRects = new int[4][4];
    public static int[] clock = new int[2];
    public static int variant = 0;
    public static byte[][] mapTiles;
    public static byte[][] entryTable;
    public static Actor hud;
    public static byte[][] altPathData = new byte[2][];
    public static int bufferPos;
    public static int holdFrames = 0;
    public static byte[][][] packData = new byte[3][][];
    public static int keysHeld;
    public static byte[][] currentResources;

    // Loading screen: each call advances one loading stage, then waits for a key at stage 7.
    private static void drawFrame() {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        int hour;
        // clock[1] counts minutes, so /60 %24 is the hour, e.g. 1500 gives 25 %24 = 1. Night runs
        // from 20:00 up to 06:59.
        if ((hour = clock[1] / 60 % 24) < 20 && hour >= 7) {
            isNight = false;
        } else {
            isNight = true;
        }
        // A pending reset repaints stages 0 and 1 without advancing the stage counter, so loading
        // resumes where it was.
        if (stage == 0 || pendingReset) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            stopSound();
            if (stage == 0) {
                stage++;
            }
        }
        if (stage == 1 || pendingReset) {
            textRenderer.frame = 1;
            if (stage == 1) {
                // Picks one of 50 texts in resource group 3 (0..49). The pick happens once per
                // load; a reset redraw reuses it.
                holdFrames = abs(random.nextInt() % 50);
            }
            textRenderer.draw(screenGraphics, getResourceBytes(3, 0 + holdFrames), 0, 88, 89, 166, 104, 17);
            textRenderer.draw(screenGraphics, getResourceBytes(1, 219), 88, 183, 17);
            pendingReset = false;
            if (stage == 1) {
                stage++;
            }
        }
        if (stage == 2) {
            // With cameraX 0, saved state is reloaded unless both entry-table checks match.
            if (cameraX == 0 && (mapTiles[0][entryTable[0][1]] != 13 || mapTiles[10][entryTable[10][1]] != 18)) {
                loadGameState(true);
            }
            resetLevel();
            stage++;
        } else if (stage == 3) {
            currentResources = packData[2];
            // Each entry has two records: an actor record at 2*hudTimer, then the script and map
            // chunk read below.
            int pos = hudTimer << 1;
            new Actor(currentResources[pos++]);
            int off = 0;
            // The first byte of the chunk is the script count, shared by conditions (layer 0) and
            // actions (layer 1). The off++ below skips it.
            mapLayers[0] = new byte[currentResources[pos][0] & 0xff][];
            byte[][][] layers = mapLayers;
            byte[] chunk = currentResources[pos];
            off++;
            layers[1] = new byte[chunk[0] & 0xff][];
            // Scripts are stored interleaved: condition list, then action list, each prefixed by a
            // signed length byte, so each list holds at most 127 bytes.
            for (int j = 0; j < mapLayers[0].length; j++) {
                for (int k = 0; k < 2; k++) {
                    mapLayers[k][j] = new byte[currentResources[pos][off++]];
                    System.arraycopy(currentResources[pos], off, mapLayers[k][j], 0, mapLayers[k][j].length);
                    off += mapLayers[k][j].length;
                }
            }
            // A fresh entry (cameraX 0, no stored record slot) generates actors from scripts in
            // pass 1 instead of loading them. soundOn records which path was taken and is tested
            // again in runScript.
            if (cameraX == 0 && itemSlots[hudTimer] == -1) {
                soundOn = false;
                completedMask = 0;
                activateScripts(1);
            } else {
                soundOn = true;
            }
            // recordCount 8-byte masks follow. itemSlots[hudTimer] picks which one becomes
            // activeMask2.
            byte recordCount = currentResources[pos][off++];
            if (cameraX != 0 || itemSlots[hudTimer] != -1) {
                activeMask2 = readLong(currentResources[pos], off + itemSlots[hudTimer] * 8);
            }
            // The masks are always skipped, even when none was read, so later offsets stay
            // aligned.
            int idx = off + 8 * recordCount;
            int n = currentResources[pos][idx++] & 0xff;
            if (cameraX != 0 || itemSlots[hudTimer] != -1) {
                // Five bytes per actor, in the layout loadActors expects.
                actorParams = new byte[n * 5];
                System.arraycopy(currentResources[pos], idx, actorParams, 0, actorParams.length);
            }
            int end = idx + n * 5;
            // paletteA and paletteB each start with a count byte. Every element has its own length
            // byte.
            paletteA = new byte[currentResources[pos][end++]][];
            for (int m = 0; m < paletteA.length; m++) {
                paletteA[m] = new byte[currentResources[pos][end++]];
                System.arraycopy(currentResources[pos], end, paletteA[m], 0, paletteA[m].length);
                end += paletteA[m].length;
            }
            paletteB = new byte[currentResources[pos][end++]][];
            for (int m = 0; m < paletteB.length; m++) {
                paletteB[m] = new byte[currentResources[pos][end++]];
                System.arraycopy(currentResources[pos], end, paletteB[m], 0, paletteB[m].length);
                end += paletteB[m].length;
            }
            // mapData has no count byte; it always has as many entries as paletteB.
            mapData = new byte[paletteB.length][];
            for (int m = 0; m < mapData.length; m++) {
                mapData[m] = new byte[currentResources[pos][end++]];
                System.arraycopy(currentResources[pos], end, mapData[m], 0, mapData[m].length);
                end += mapData[m].length;
            }
            eventData = new byte[currentResources[pos][end++]][];
            for (int m = 0; m < eventData.length; m++) {
                eventData[m] = new byte[currentResources[pos][end++]];
                System.arraycopy(currentResources[pos], end, eventData[m], 0, eventData[m].length);
                end += eventData[m].length;
            }
            stage++;
        } else if (stage == 4) {
            currentResources = packData[1];
            loadActors();
            hud = new Actor(currentResources[17]);
            stage++;
        } else if (stage == 5) {
            frameFlags[125] = 2;
            frameCounts[125] = 1;
            for (int i = 0; i < 9; i++) {
                frameFlags[126 + i] = 2;
                frameCounts[126 + i] = 1;
            }
            int value;
            // Takes the second byte of the first alternate pair for the current bufferPos row (10
            // bytes per row). Otherwise it takes the second byte of pair 1 in the variant's
            // 12-byte default row.
            if (bufferPos != 0) {
                value = altPathData[variant][(bufferPos - 1) * 5 * 2 + 1];
            } else {
                value = defaultData[variant * 6 * 2 + 2 + 1] & 0xff;
            }
            countRef(variant == 0 ? 26 : 87, value);
            flushFrameRefs();
            offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setClip(0, 0, 176, 176);
            offscreenGraphics.clipRect(0, 0, 176, 176);
            offscreenGraphics.setColor(16777215);
            offscreenGraphics.fillRect(0, 0, 176, 176);
            needsRedraw = true;
            // Keeps a copy of view rectangle 1 in slot 3 for this scene.
            for (int i = 0; i < viewRects[1].length; i++) {
                viewRects[3][i] = viewRects[1][i];
            }
            if (animTimer == hudTimer) {
                animTimer = 0;
            }
            changeScene(0);
            // Pass 2 runs only on a fresh entry, after the scene exists, so action ops can reach
            // the spawned actors.
            if (cameraX == 0 && itemSlots[hudTimer] == -1) {
                activateScripts(2);
            }
            Actor.input.setPos(Actor.input.posX[0], Actor.input.posY[0]);
            stage++;
        } else if (stage == 6) {
            flushFrameRefs();
            stage++;
        } else if (stage == 7) {
            textRenderer.frame = 1;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 183, 176, 10);
            // Blinks the prompt: shown for 500 ms of each second.
            if (blinkTimer % 1000L < 500L) {
                textRenderer.draw(screenGraphics, getResourceBytes(1, 218), 88, 183, 17);
            }
            if ((keysHeld & 0x14020) != 0) {
                setScreen(10, 0, 0);
                startTransition(3);
                setSubScreen(13);
                setTextLines(200, 200, 1, 0);
            }
        }
        // Clears a reset that arrived during stages 2..7, so a reset redraw happens at most once.
        if (pendingReset) {
            pendingReset = false;
        }
        drawProgressBar(stage, 7);
    }

    // Runs every not yet completed script whose conditions (hour range, chapter range) hold
    // and whose priority tag equals the highest tag seen so far.
    private static void activateScripts(int pass) {
        int maxTag = 0;
        for (int i = 0; i < mapLayers[0].length; i++) {
            // completedMask is an int, so 1 << i repeats after 32 scripts.
            if ((completedMask & 1 << i) == 0) {
                int pos = 0;
                int ok = 1;
                int tag = 0;
                while (pos < mapLayers[0][i].length) {
                    byte op = mapLayers[0][i][pos++];
                    int val = mapLayers[0][i][pos++] & 0xff;
                    if (op == 1) {
                        int end = mapLayers[0][i][pos++] & 0xff;
                        int now = clock[1] / 60 % 24;
                        // Hour ranges may wrap midnight. For start 22, end 3 and now 1: end
                        // becomes 27, now becomes 25, and 22 <= 25 < 27 passes.
                        if (end < val) {
                            end += 24;
                        }
                        if (now < val) {
                            now += 24;
                        }
                        if (val <= now && end > now) {
                            continue;
                        }
                        ok = 0;
                    } else {
                        // Op 3 sets the priority tag; other unknown ops consume only their two
                        // bytes and parsing goes on.
                        if (op != 2) {
                            if (op == 3) {
                                tag = val;
                                if (val > maxTag) {
                                    maxTag = val;
                                }
                            }
                            continue;
                        }
                        // A chapter range val..end is inclusive. Op 2 always ends condition
                        // parsing, whether or not it passes.
                        int end = mapLayers[0][i][pos] & 0xff;
                        if (val > chapter || end < chapter) {
                            ok = 0;
                        }
                    }
                    break;
                }
                // A script without op 3 has tag 0, so it can run only while no tagged script has
                // been seen.
                if (ok != 0 && tag == maxTag) {
                    completedMask |= 1 << i;
                    runScript(i, pass);
                }
            }
        }
    }

    // Executes the action list of a script; mode 1 only handles spawn (4) and random pick (6) ops.
    private static void runScript(int slot, int mode) {
        int pos = 0;
        while (pos < mapLayers[1][slot].length) {
            byte op = mapLayers[1][slot][pos++];
            if (mode == 1) {
                // Any other op hands the script back to a later pass: its completed bit is cleared
                // so it can be picked again.
                if (op != 4 && op != 6) {
                    completedMask &= ~(1 << slot);
                    return;
                }
                switch (op) {
                    case 4:
                        {
                            byte count;
                            // Each spawn entry is code, x, y, then two bytes stored in reverse at
                            // +2 and +1. This matches the 5-byte layout read by loadActors.
                            actorParams = new byte[(count = mapLayers[1][slot][pos++]) * 5];
                            activeMask2 = 0L;
                            for (int j = 0; j < count; j++) {
                                activeMask2 |= (long) (1 << j);
                                byte raw;
                                int code = remapCode(raw = mapLayers[1][slot][pos++]);
                                actorParams[j * 5] = (byte) code;
                                actorParams[j * 5 + 3] = mapLayers[1][slot][pos++];
                                actorParams[j * 5 + 4] = mapLayers[1][slot][pos++];
                                actorParams[j * 5 + 2] = mapLayers[1][slot][pos++];
                                actorParams[j * 5 + 1] = mapLayers[1][slot][pos++];
                            }
                            continue;
                        }
                    case 6:
                        {
                            byte key = mapLayers[1][slot][pos++];
                            byte lo = mapLayers[1][slot][pos++];
                            byte hi = mapLayers[1][slot][pos++];
                            for (int tries = 0; tries < 47; tries++) {
                                int unique = 1;
                                // Draws a value in lo..hi-1, e.g. lo 10 and hi 15 give 10..14. It
                                // retries up to 47 times to differ from records 0..key-1; after
                                // that the last draw stands.
                                levelRecords[key] = (byte) (lo + abs(random.nextInt() % (hi - lo)));
                                for (int k = 0; k < key; k++) {
                                    if (levelRecords[key] == levelRecords[k]) {
                                        unique = 0;
                                    }
                                }
                                if (unique != 0) {
                                    break;
                                }
                            }
                            continue;
                        }
                    default:
                        continue;
                }
            }
            // Modes other than 1, 2 and 3 skip every op.
            if (mode != 2 && mode != 3) {
                continue;
            }
            // Outside a fresh entry actors come from stored data, so spawn and pick scripts are
            // handed back.
            if (soundOn && (op == 4 || op == 6)) {
                completedMask &= ~(1 << slot);
                return;
            }
            switch (op) {
                case 1:
                    {
                        byte rawId;
                        int id;
                        // Ops 1 and 2 take one byte; ops 5, 7 and 8 take three.
                        if ((id = remapCode(rawId = mapLayers[1][slot][pos++])) >= 2 && id < 47 && actorSlots[id] != null
                                && (actorSlots[id].flags[0] & 4) != 0) {
                            if (mode == 3) {
                                actorSlots[id].prevX = actorSlots[id].x;
                                actorSlots[id].prevY = actorSlots[id].y;
                                // Coordinates are stored halved in one unsigned byte. <<1 gives
                                // even values 0..510.
                                actorSlots[id].posX[0] = (coordTable[hudTimer << 1] & 0xff) << 1;
                                int oldY = actorSlots[id].posY[0];
                                actorSlots[id].posY[0] = (coordTable[(hudTimer << 1) + 1] & 0xff) << 1;
                                updateActor(actorSlots[id].moveFlag, actorSlots[id].posY[0] - oldY > 0);
                                Actor.timer = 100;
                                actorSlots[id].state = 8;
                            }
                            actorSlots[id].flags[0] &= ~4;
                        }
                        continue;
                    }
                case 2:
                    {
                        byte rawId;
                        int id;
                        if ((id = remapCode(rawId = mapLayers[1][slot][pos++])) >= 2 && id < 47 && actorSlots[id] != null
                                && (actorSlots[id].flags[0] & 4) == 0) {
                            if (mode == 2) {
                                actorSlots[id].flags[0] |= 4;
                                continue;
                            }
                            // In mode 3 the actor is sent toward the entry point instead of placed
                            // there.
                            actorSlots[id].prevX = (coordTable[hudTimer << 1] & 0xff) << 1;
                            actorSlots[id].prevY = (coordTable[(hudTimer << 1) + 1] & 0xff) << 1;
                            Actor.timer = 100;
                            actorSlots[id].state = 7;
                        }
                        continue;
                    }
                case 3:
                    bonus |= 1;
                    continue;
                // Spawn and pick ops end the action list in modes 2 and 3; mode 3 also switches
                // screen.
                case 4:
                case 6:
                    if (mode == 3) {
                        setScreen(8, 0, 0);
                    }
                    return;
                case 5:
                    {
                        byte rawId;
                        int id;
                        if ((id = remapCode(rawId = mapLayers[1][slot][pos++])) >= 2 && id < 47 && actorSlots[id] != null) {
                            actorSlots[id].posX[0] = (mapLayers[1][slot][pos++] & 0xff) << 1;
                            actorSlots[id].posY[0] = (mapLayers[1][slot][pos++] & 0xff) << 1;
                            continue;
                        }
                        // Skips the two unread bytes so the stream stays aligned when the id is
                        // rejected.
                        pos += 2;
                        continue;
                    }
                case 7:
                    {
                        long tmp = 0L;
                        byte rawId;
                        int id;
                        if ((id = remapCode(rawId = mapLayers[1][slot][pos++])) >= 2 && id < 47 && actorSlots[id] != null) {
                            actorSlots[id].prevX = (mapLayers[1][slot][pos++] & 0xff) << 1;
                            actorSlots[id].prevY = (mapLayers[1][slot][pos++] & 0xff) << 1;
                            actorSlots[id].state = 9;
                            actorSlots[id].flags[0] &= ~4;
                            Actor.timer = 100;
                            continue;
                        }
                        pos += 2;
                        continue;
                    }
                case 8:
                    {
                        byte rawId;
                        int id;
                        if ((id = remapCode(rawId = mapLayers[1][slot][pos++])) >= 2 && id < 47 && actorSlots[id] != null) {
                            actorSlots[id].setFrame(mapLayers[1][slot][pos++] & 0xff);
                            actorSlots[id].flags[0] = (short) mapLayers[1][slot][pos++];
                            continue;
                        }
                        pos += 2;
                        continue;
                    }
                default:
                    continue;
            }
        }
    }

    /**
     * Bit 8 is set outside 8:00..22:59, and bit 0x80000 outside 8:00..19:59.
     */
    private static void updateDayNightFlags() {
        int hour;
        if ((hour = clock[1] / 60 % 24) <= 22 && hour >= 8) {
            bonus &= ~8;
        } else {
            bonus |= 8;
        }
        if (hour <= 19 && hour >= 8) {
            bonus &= ~0x80000;
        } else {
            bonus |= 0x80000;
        }
        // animTick bit 2 is on for hudTimer 3 from 10:00 to 13:59, and until 21:59 when chapter2
        // is 1.
        if (hour >= 10 && hour < 14 && hudTimer == 3) {
            animTick |= 2;
            return;
        }
        if (hour >= 14 && hour < 22 && hudTimer == 3 && chapter2 == 1) {
            animTick |= 2;
            return;
        }
        animTick &= ~2;
    }

    /**
     * Counts leading keyTable entries not above value, stopping at the first larger one.
     */
    private static int countThresholdsBelow(int value) {
        int i;
        for (i = 0; i < keyTable.length && value >= keyTable[i]; i++)
            ;
        return i;
    }

    // Looks up the given bit in a fixed per-variant bit mask.
    public static boolean isFlagSet(int bit) {
        int flag;
        // Bits 0..31 come from one int constant; higher bits come from a second small one.
        if (bit < 32) {
            flag = (variant == 0 ? -634362560 : 630032952) >> bit & 1;
        } else {
            flag = (variant == 0 ? 4 : 8) >> bit - 32 & 1;
        }
        if (flag == 1) {
            return true;
        }
        return false;
    }

    private static int remapCode(int code) {
        // Codes 47..51 are indirect and name the values drawn by script op 6 into levelRecords.
        if (code >= 47 && code <= 51) {
            code = levelRecords[code - 47];
        }
        if ((code == 32 || code == 34 || code == 0) && variant == 1) {
            code++;
        }
        return code;
    }

    private static void loadActors() {
        if (sprites[3] == null) {
            frameFlags[3] = 2;
            // For sprites 3 and 4 the count is 0, or -1 and 63 when cameraX2 is 7.
            frameCounts[3] = cameraX2 != 7 ? (short) 0 : (short) -1;
            frameFlags[4] = 2;
            frameCounts[4] = cameraX2 != 7 ? (short) 0 : (short) 63;
        }
        // One template record is overwritten for every actor built below.
        byte[] data = currentResources[8];
        for (int i = 0; i < 64; i++) {
            if ((activeMask2 & 1L << i) != 0L) {
                int base = i * 5;
                int code = actorParams[base];
                // actorParams read from the pack are not remapped, so the variant shift is applied
                // here. Codes from remapCode are already 1, 33 or 35 and are not shifted twice.
                if (variant == 1 && (code == 0 || code == 32 || code == 34)) {
                    code++;
                }
                data[3] &= ~7;
                data[3] |= actorParams[base + 1];
                data[6] = actorParams[base + 2];
                writeShort(data, 7, (short) ((actorParams[base + 3] & 0xff) << 1));
                writeShort(data, 9, (short) ((actorParams[base + 4] & 0xff) << 1));
                // Six waypoint pairs sit at 12+3k and 13+3k. Pair 0 always comes from the 12-byte
                // default row. For codes 0 and 1 with a nonzero bufferPos, pairs 1..5 come from
                // the alternate row, with the high bit set on the second byte. For example, code
                // 1, bufferPos 2, k 3 read altPathData[1][14] and [15].
                for (int k = 0; k < 6; k++) {
                    if (code != 0 && code != 1 || bufferPos == 0 || k == 0) {
                        data[12 + 3 * k] = defaultData[code * 6 * 2 + (k << 1)];
                        data[13 + 3 * k] = defaultData[code * 6 * 2 + (k << 1) + 1];
                    } else {
                        data[12 + 3 * k] = altPathData[code][(bufferPos - 1) * 5 * 2 + (k - 1 << 1)];
                        data[13 + 3 * k] = (byte) (altPathData[code][(bufferPos - 1) * 5 * 2 + (k - 1 << 1) + 1] | 0x80);
                    }
                }
                // Codes 0 and 1 get type 1 and a variant-based value in byte 5. Other codes get
                // type 3, and byte 5 depends on their first waypoint.
                if (code != 0 && code != 1) {
                    data[5] = (byte) ((data[12] & 0xff) == 7 ? 6 : 74);
                    data[0] = 3;
                } else {
                    data[5] = (byte) (variant == 0 ? 6 : 74);
                    data[0] = 1;
                }
                data[31] = data[13];
                actorSlots[code] = new Actor(data);
                // lastNode is read right after construction to tag the new actor with its code and
                // threshold class.
                lastNode.typeId = code;
                lastNode.type = countThresholdsBelow(code);
            }
        }
    }

    private static void resetLevel() {
        // Links and sprite references are cleared before slots are dropped, so the old level can
        // be collected by the gc call below.
        for (int i = 0; i < 64; i++) {
            if (actors[i] != null) {
                actors[i].next = null;
                actors[i].sprite = null;
                actors[i] = null;
            }
        }
        for (int i = 0; i < 47; i++) {
            actorSlots[i] = null;
        }
        clearNodes();
        resetLists();
        paletteA = (byte[][]) null;
        paletteB = (byte[][]) null;
        mapData = (byte[][]) null;
        eventData = (byte[][]) null;
        Actor.sceneId = -1;
        Actor.ref = null;
        redrawFlags = 0;
        cooldown = 0;
        Actor.seed = 0L;
        SpriteSheet.dirty = false;
        System.gc();
    }
}
