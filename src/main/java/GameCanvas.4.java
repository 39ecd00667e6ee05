import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics g;
    public static Image doubleBuffer;
    public static boolean needsRedraw;
    public static int countdown;
    public static int loadStatus;
    public static long frameTime;
    public static long lastTime;
    public static int frameCount;
    public static Sprite[] sprites = new Sprite[306];
    public static Actor[] objects = new Actor[64];
    public static byte[] objectTypes = new byte[64];
    public static byte[] objectStates = new byte[64];
    public static int screenState;
    public static int nextScreenState;
    public static int screenTimer;
    public static int menuState;
    public static int keyCode;
    public static boolean isInterrupted;
    public static int uiFlags;
    public static boolean paused;
    public static int animationId = -1;
    public static int animationMode;
    public static int animationFrame;
    public static int animationTick;
    public static int animationActor;
    public static int scriptStart;
    public static int scriptIndex;
    public static int scriptStage;
    public static int scriptFlags;
    public static int waitTime;
    public static byte[] pairFlags = new byte[2];
    public static short[] statusValues = new short[6];
    public static short[] timerValues = new short[4];
    public static byte[] sceneValues = new byte[20];
    public static byte[][] scripts;
    public static int scriptCounter;
    public static int[] counters = new int[20];
    public static int episode;
    public static int stageIndex;
    public static int lastVisitTime;
    public static int stageValue;
    public static boolean loaded;
    public static byte[][][] cutscenes;
    public static int cutsceneId;
    public static int cutscenePos;
    public static int cutscenePhase;
    public static byte[] queuedEvents = new byte[3];
    public static int queuedEventCount;
    public static Sprite font;
    public static byte[] spriteStates = new byte[306];
    public static int currentLocation;
    public static byte[] pendingTarget = new byte[2];
    public static byte[] locationCoords;
    public static int previousLocation;
    public static int unlockedLocations;
    public static int closedLocations;
    public static int knownLocations;
    public static int newAreaMask;
    public static byte[] areaTable;
    public static byte[] locationAreas;
    public static int markedLocation;
    public static byte[] travelTimes;
    public static Actor mapMarker;
    public static byte[] actorScriptValues = new byte[47];
    public static Actor[] actors = new Actor[47];
    public static short[][] actorCounters = new short[47][3];
    public static long actorPlacedMask;
    public static byte[][] variables = new byte[3][];
    public static int[] clock = new int[2];
    public static int variant = 0;
    public static short[][] actorStats = new short[47][5];
    public static byte[][] actorRelations = new byte[3][47];
    public static byte[][] listItems;
    public static byte[][] listStates;
    public static int scriptMode;
    public static int travelTime;
    public static int featureFlags = 64;
    public static int level;
    public static int screenType;
    public static byte[][][] resourcePacks = new byte[3][][];
    public static int keysPressed;
    public static byte[][] menuResources;

    private static void updateTransition(int type) {
        if (type == 1 && (screenType == 7 || screenType == 8)) {
            // countdown is expected to run from 10 to 0. Type 7 shrinks the bars as it falls and
            // type 8 grows them. Each bar covers half of the 208-pixel height at full progress,
            // e.g. countdown 3 on type 7 gives 3*104/10 = 31 pixels.
            int progress = screenType == 7 ? countdown : 10 - countdown;
            int height = progress * 104 / 10;
            g.setColor(0);
            g.fillRect(0, 0, 176, height);
            g.fillRect(0, 208 - height, 176, height);
            if (countdown == 0) {
                waitTime = 0;
                setSubScreen(0);
                return;
            }
            // A nonzero wait keeps matchScript from starting scripts until the bars finish.
            waitTime = 1;
            return;
        }
        if (type == 0 && (screenType == 9 || screenType == 10)) {
            if (countdown == 0 && screenType == 10) {
                waitTime = 0;
                return;
            }
        } else if (type == 1 && (screenType == 12 || screenType == 13)) {
            waitTime = 1;
            if (countdown == 0) {
                if (screenType == 12) {
                    setScreen(0, 0, 0);
                    setScreen(8, 0, 0);
                }
                setSubScreen(0);
                setTextLines(200, 200, 1, 0);
            }
        }
    }

    public static void startAnimation(int id, int actorCode, int mode) {
        animationId = id;
        animationTick = 0;
        animationFrame = 0;
        animationActor = remapCode(actorCode);
        Actor.activeMask |= 1L << animationActor;
        // Actor index 0 keeps its counters.
        if (mode == 2 && animationActor > 0) {
            actorCounters[animationActor][2] = 0;
            actorCounters[animationActor][1] = 0;
        }
        animationMode = mode;
        // Mode 8 starts the animation without changing scene or clearing status and timer values.
        if (mode != 8) {
            changeScene(4);
            statusValues[3] = 0;
            statusValues[0] = 0;
            timerValues[3] = 0;
        }
    }

    // Runs the action list that follows the condition header of the current script.
    private static void executeScript() {
        // The action list starts after the header (length byte plus conditions) and four trailer
        // bytes: action, alternate action, actor code and one byte this method does not read. Each
        // action then has a four-byte prefix in the order opcode, type, size, param. This is the
        // reverse of the type, op order used by the conditions.
        int pos = 1 + (scripts[scriptIndex][0] + 4);
        while (pos < scripts[scriptIndex].length) {
            byte opcode = scripts[scriptIndex][pos++];
            byte type = scripts[scriptIndex][pos++];
            byte size = scripts[scriptIndex][pos++];
            int param = scripts[scriptIndex][pos++] & 0xff;
            // Handled opcodes read their own extra bytes. Any unhandled opcode falls to a default
            // that reads nothing more, so a script must not give such an action extra bytes or
            // every later action is misread.
            switch (type) {
                case 0:
                    switch (opcode) {
                        case 0:
                            scriptStage = param;
                            for (int i = 0; i < 47; i++) {
                                for (int j = 0; j < 3; j++) {
                                    actorCounters[i][j] = 0;
                                }
                            }
                            // Later searches begin at this script, so earlier scripts are never
                            // tested again after a stage change.
                            scriptStart = scriptIndex;
                            continue;
                        case 1:
                            scriptFlags = param;
                            continue;
                        case 2:
                            waitTime = param;
                            continue;
                        case 5:
                            startScene(param);
                            continue;
                        case 7:
                            variables[1][param] = scripts[scriptIndex][pos++];
                            if (variables[1][param] == 0 && param == 6 || param == 14) {
                                for (int i = 0; i < actorStats.length; i++) {
                                    for (int j = 0; j < actorStats[i].length; j++) {
                                        actorStats[i][j] = 0;
                                    }
                                }
                            }
                            continue;
                        case 11:
                            featureFlags |= 1 << param;
                            continue;
                        case 13:
                            // The slot index is also the sound id passed to playSound after the
                            // switch.
                            sceneValues[param] = scripts[scriptIndex][pos++];
                            break;
                        case 17:
                            break;
                        case 18:
                            actorScriptValues[param] = scripts[scriptIndex][pos++];
                            continue;
                        case 19:
                            pendingTarget[0] = (byte) param;
                            // The cast makes a stored 0xff read as -1, so that value clears the
                            // whole target.
                            pendingTarget[1] = (byte) (scripts[scriptIndex][pos++] & 0xff);
                            if (pendingTarget[1] == -1) {
                                pendingTarget[0] = -1;
                            }
                            continue;
                        case 20:
                            markedLocation = param;
                            continue;
                        case 22:
                            {
                                int index = remapCode(param);
                                actorPlacedMask |= 1L << index;
                                actors[index].x = 0;
                                actors[index].y = 0;
                                Actor.delay = 100;
                                continue;
                            }
                        case 23:
                            {
                                int index = remapCode(param);
                                actorPlacedMask |= 1L << index;
                                // locationCoords holds two bytes per location at half scale. A
                                // stored 0x50 places the actor at 160.
                                actors[index].x = (locationCoords[currentLocation << 1] & 0xff) << 1;
                                actors[index].y = (locationCoords[(currentLocation << 1) + 1] & 0xff) << 1;
                                continue;
                            }
                        case 25:
                            scriptMode = param;
                            continue;
                        default:
                            continue;
                    }
                    // opcodes 13 and 17 end here
                    playSound(param);
                    continue;
                case 3:
                    switch (opcode) {
                        case 1:
                            if (size == 2) {
                                // The optional second byte is the high byte, little-endian. For
                                // example, 0x2C then 0x01 gives 300.
                                param |= (scripts[scriptIndex][pos++] & 0xff) << 8;
                            }
                            scriptFlags |= param;
                            continue;
                        case 4:
                            unlockedLocations |= 1 << param;
                            continue;
                        default:
                            continue;
                    }
                case 5:
                    switch (opcode) {
                        case 10:
                            Actor.setAttribute(param, 2, scripts[scriptIndex][pos++], false);
                            continue;
                        case 12:
                            Actor.setAttribute(param, 0, scripts[scriptIndex][pos++], false);
                            continue;
                        case 21:
                            {
                                int value = scripts[scriptIndex][pos++] & 0xff;
                                if (size == 3) {
                                    value |= (scripts[scriptIndex][pos++] & 0xff) << 8;
                                }
                                Actor.setAttribute(param, 3, value, false);
                                continue;
                            }
                        default:
                            continue;
                    }
                case 6:
                    switch (opcode) {
                        case 21:
                            {
                                int value = scripts[scriptIndex][pos++] & 0xff;
                                if (size == 3) {
                                    value |= (scripts[scriptIndex][pos++] & 0xff) << 8;
                                }
                                // Same 16-bit encoding as type 5, but the attribute is changed by
                                // the negated value, e.g. -300.
                                Actor.setAttribute(param, 3, -value, false);
                                continue;
                            }
                        default:
                            continue;
                    }
                default:
                    continue;
            }
        }
    }

    // Finds the first script whose conditions all hold and starts it.
    public static boolean matchScript(int mode) {
        // While a wait is pending no script may start. updateTransition holds this at 1 while the
        // bars move.
        if (waitTime > 0) {
            return false;
        }
        for (int index = scriptStart; index < scripts.length; index++) {
            int pos = 1;
            byte headerLength = scripts[index][0];
            boolean matched = true;
            // Each condition is type, op, size, id, plus extra bytes for some types. For types 7,
            // 10, 12, 16 and 21 the first byte only selects the value, and the operand comes from
            // the next byte.
            while (pos < headerLength + 1) {
                byte type = scripts[index][pos++];
                byte op = scripts[index][pos++];
                byte size = scripts[index][pos++];
                int id = scripts[index][pos++] & 0xff;
                int value = 0;
                switch (type) {
                    case 0:
                        value = scriptStage;
                        break;
                    case 1:
                        value = scriptFlags;
                        if (size == 2) {
                            id |= (scripts[index][pos++] & 0xff) << 8;
                        }
                        break;
                    case 3:
                        value = currentLocation;
                        break;
                    case 4:
                        value = unlockedLocations;
                        break;
                    case 6:
                        // Talk-target conditions are only tested in mode 2. In any other mode the
                        // value stays 0 and is compared against 0.
                        if (mode == 2) {
                            id = remapCode(id);
                            value = Actor.talkTarget.id;
                        }
                        break;
                    case 7:
                        value = variables[1][id];
                        id = scripts[index][pos++] & 0xff;
                        break;
                    case 8:
                        if (mode == 2) {
                            value = Actor.talkTarget.state;
                        }
                        break;
                    case 9:
                        value = counters[scripts[index][pos++]];
                        break;
                    case 10:
                        value = variables[2][id];
                        id = scripts[index][pos++] & 0xff;
                        break;
                    case 11:
                        value = level - 1;
                        break;
                    case 12:
                        value = variables[0][id];
                        id = scripts[index][pos++] & 0xff;
                        if (size == 3) {
                            id |= (scripts[index][pos++] & 0xff) << 8;
                        }
                        break;
                    case 14:
                        value = variant;
                        break;
                    case 16:
                        {
                            int actorIndex = remapCode(id);
                            int row = scripts[index][pos++] & 0xff;
                            value = actorRelations[row][actorIndex];
                            id = scripts[index][pos++] & 0xff;
                            break;
                        }
                    case 21:
                        value = clock[id];
                        id = scripts[index][pos++] & 0xff;
                        if (size == 3) {
                            id |= (scripts[index][pos++] & 0xff) << 8;
                        }
                        break;
                    case 26:
                        value = scriptCounter;
                        break;
                    default:
                        break;
                }
                // Ops: 0 needs equality, 1 needs value at least the operand, 2 at most, 3 needs
                // some shared bit, 4 needs no shared bit. An unknown op never fails.
                switch (op) {
                    case 0:
                        if (value != id) {
                            matched = false;
                        }
                        break;
                    case 1:
                        if (value < id) {
                            matched = false;
                        }
                        break;
                    case 2:
                        if (value > id) {
                            matched = false;
                        }
                        break;
                    case 3:
                        if ((value & id) == 0) {
                            matched = false;
                        }
                        break;
                    case 4:
                        if ((value & id) != 0) {
                            matched = false;
                        }
                        break;
                    default:
                        break;
                }
                if (matched) {
                    continue;
                }
                // scripts are sorted by stage, so later ones cannot match either
                if (type == 0 && id > scriptStage + 1) {
                    index = scripts.length;
                }
                // Leaving on the first failed condition is enough, because the next script is
                // parsed from its own byte 1.
                break;
            }
            if (matched) {
                scriptIndex = index;
                int action = scripts[index][pos++] & 0xff;
                int altAction = scripts[index][pos++] & 0xff;
                byte actorCode = scripts[index][pos];
                // Both action bytes set to 255 means the script runs its inline action list
                // instead of an animation. The alternate action is used only when variant is
                // nonzero and it is not 255.
                if (action == 255 && altAction == 255) {
                    executeScript();
                } else if (variant != 0 && altAction != 255) {
                    startAnimation(altAction, actorCode, 2);
                } else {
                    startAnimation(action, actorCode, 2);
                }
                return true;
            }
        }
        return false;
    }

    private static void startScene(int scene) {
        // The fade is skipped for scene 1, and while scene 1 or a closing phase is running.
        if (scene != 1 && cutsceneId != 1 && cutscenePhase != 2) {
            Actor.fadeSteps = 5;
        }
        setTextLines(200, 200, 1, 0);
        cutsceneId = scene;
        cutscenePhase = 0;
        cutscenePos = 0;
        // The player snaps to its first queued position so it does not carry motion into the
        // scene.
        Actor.player.x = Actor.player.nextX[0];
        Actor.player.y = Actor.player.nextY[0];
    }

    private static void runScriptStep() {
        // Scene ids are 1-based; cutsceneId 0 means no scene is running.
        int sceneIndex = cutsceneId - 1;
        // Skipping is allowed only in phase 1. It jumps to the start of phase 2 and clears any
        // wait, so the closing phase still runs.
        if ((keysPressed & 1) != 0 && cutscenePhase == 1) {
            startTransition(1);
            cutscenePhase = 2;
            cutscenePos = 0;
            waitTime = 0;
        }
        if (waitTime > 0) {
            return;
        }
        // Each scene has three phases: 0, 1 and 2. Opcodes 7, 8, 9 and 13 return after reading
        // their operands, ending this frame's work. cutscenePos is already past them, so the next
        // call resumes at the following opcode.
        while (cutscenePos < cutscenes[sceneIndex][cutscenePhase].length) {
            switch (cutscenes[sceneIndex][cutscenePhase][cutscenePos++]) {
                case 1:
                    currentLocation = cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                    loadStatus = 0;
                    setScreen(8, 0, 0);
                    continue;
                case 2:
                    {
                        // The operand order is value then slot, the reverse of script opcode 13.
                        byte value = cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                        byte slot = cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                        sceneValues[slot] = value;
                        continue;
                    }
                case 3:
                    {
                        int index = remapCode(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                        actors[index].setFrame(cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff);
                        // Bit 0 is cleared first so the scene byte fully decides it. Any other
                        // bits in that byte are only ever added.
                        actors[index].flags[0] &= ~1;
                        actors[index].flags[0] |= cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                        continue;
                    }
                case 4:
                    cutscenePos++;
                    continue;
                case 5:
                    {
                        int index = remapCode(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                        actors[index].flags[0] |= 4;
                        continue;
                    }
                case 6:
                    {
                        int index = remapCode(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                        actors[index].flags[0] &= ~4;
                        continue;
                    }
                case 7:
                    {
                        int index = remapCode(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                        actors[index].x = (cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff) << 1;
                        actors[index].y = (cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff) << 1;
                        return;
                    }
                case 8:
                    startAnimation(cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff, cutscenes[sceneIndex][cutscenePhase][cutscenePos++], 3);
                    return;
                case 9:
                    waitTime = cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                    return;
                case 10:
                    scriptStage = cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff;
                    continue;
                case 11:
                    playSound(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                    continue;
                case 12:
                    {
                        byte popup = cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                        if (popup == 0) {
                            resumeGame();
                            needsRedraw = true;
                            continue;
                        }
                        initPopup(popup, -1, -1, -1);
                        continue;
                    }
                case 13:
                    {
                        byte scene = cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                        if (scene == 2 && variant == 1) {
                            scene = 34;
                        }
                        startScene(scene);
                        return;
                    }
                case 14:
                    {
                        int index = remapCode(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                        actors[index].nextX[0] = (cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff) << 1;
                        int oldY = actors[index].nextY[0];
                        actors[index].nextY[0] = (cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff) << 1;
                        // The flag passed is true when the new target lies lower on screen than
                        // the old one.
                        updateActor(actors[index].frame, actors[index].nextY[0] - oldY > 0);
                        continue;
                    }
                case 15:
                    // queuedEvents has room for three entries and the count is not checked here.
                    queuedEvents[queuedEventCount++] = cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                    continue;
                case 16:
                    setSubScreen(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                    continue;
                case 19:
                    {
                        // skip to 9:00 of the next day (clock counts minutes)
                        int day = clock[1] / 60 / 24 + 1;
                        // Example: clock[1] = 2000 gives day 2000/1440+1 = 2, so the clock becomes
                        // 2*1440+540 = 3420.
                        clock[1] = day * 24 * 60 + 540;
                        continue;
                    }
                case 20:
                    {
                        episode++;
                        // These checks run in sequence, so variant 1 goes from episode 4 to 6 and
                        // variant 0 goes from 5 to 7.
                        if (variant == 1 && episode == 5) {
                            episode++;
                        }
                        if (variant == 0 && episode == 6) {
                            episode++;
                        }
                        uiFlags &= ~0x20000;
                        statusValues[4] = 0;
                        for (int i = 0; i < 47; i++) {
                            actorCounters[i][2] = 0;
                            actorCounters[i][1] = 0;
                        }
                        pairFlags[1] = 0;
                        pairFlags[0] = 0;
                        continue;
                    }
                default:
                    continue;
            }
        }
        // The end of a phase is reached only by consuming all of its bytes. After phase 2 the
        // scene ends, actor timers are cleared and a fade starts. Otherwise the next phase begins
        // from position 0.
        if (cutscenePos == cutscenes[sceneIndex][cutscenePhase].length) {
            cutscenePos = 0;
            if (cutscenePhase == 2) {
                cutsceneId = 0;
                for (int i = 0; i < 47; i++) {
                    if (actors[i] != null) {
                        actors[i].timer = 0;
                    }
                }
                Actor.fadeSteps = 5;
                cutscenePhase = 0;
                return;
            }
            cutscenePhase++;
        }
    }

    private static void drawLoadScreen2() {
        // Starting from 0, all three stages run in one call: black screen and text, then resource
        // loading, then the switch to screen 11. An interruption only repaints the black screen.
        if (loadStatus == 0 || isInterrupted) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            font.drawString(g, getResourceString(1, 219), 88, 183, 17);
            if (loadStatus == 0) {
                loadStatus++;
            }
        }
        if (loadStatus == 1) {
            loadResources();
            menuResources = resourcePacks[1];
            areaTable = menuResources[14];
            locationAreas = menuResources[15];
            travelTimes = menuResources[35];
            mapMarker = new Actor(menuResources[21]);
            newAreaMask = 0;
            if (knownLocations != unlockedLocations) {
                // mark the areas holding newly unlocked locations
                for (int i = 0; i < 20; i++) {
                    // Locations are bits 0 to 19 and locationAreas maps each to an area bit. For
                    // example, newly unlocking location 5 in area 2 sets bit 2.
                    if ((knownLocations & 1 << i) == 0 && (unlockedLocations & 1 << i) != 0) {
                        newAreaMask |= 1 << locationAreas[i];
                    }
                }
                // A nonzero countdown keeps the new-area markers from clearing until it reaches 0.
                countdown = 10;
            }
            // The stored mask is updated so each new area is highlighted only once.
            knownLocations = unlockedLocations;
            previousLocation = currentLocation;
            loadStatus++;
        }
        if (loadStatus == 2) {
            loadStatus = 0;
            changeScene(0);
            setScreen(11, 0, 0);
        }
        drawProgressBar(loadStatus, 2);
        if (isInterrupted) {
            isInterrupted = false;
        }
    }

    private static void drawMenu() {
        boolean travel = false;
        sprites[137].draw(g, 0, 88, 104, 0, 0, 0);
        int area = locationAreas[currentLocation];
        if (isInterrupted) {
            isInterrupted = false;
        }
        // Marker priority: a new area comes first, then a marked location in another area, then
        // one in this area.
        if (newAreaMask != 0 || markedLocation != 0) {
            if (newAreaMask != 0) {
                mapMarker.setAnim(1, 18);
            } else if (area != locationAreas[markedLocation]) {
                mapMarker.setAnim(1, 4);
            } else {
                mapMarker.setAnim(1, 5);
            }
            mapMarker.update(1);
        }
        for (int i = 0; i < 8; i++) {
            // areaTable holds three bytes per area: its first location, x and y. An area is shown
            // only when that first location is unlocked.
            if ((unlockedLocations & 1 << areaTable[3 * i]) != 0) {
                if (i == area) {
                    // The current area blinks, drawn during the first half of each second.
                    if (frameTime % 1000L < 500L) {
                        sprites[137].draw(g, 5 + i, 88, 104, 0, 0, 0);
                    }
                    mapMarker.setAnim(0, 0);
                    mapMarker.reset();
                    mapMarker.draw(g, 0, areaTable[3 * i + 1] & 0xff, areaTable[3 * i + 2] & 0xff);
                } else {
                    sprites[137].draw(g, 1, areaTable[3 * i + 1] & 0xff, areaTable[3 * i + 2] & 0xff, 0, 0, 0);
                }
                if ((newAreaMask & 1 << i) != 0) {
                    mapMarker.draw(g, 1, areaTable[3 * i + 1] & 0xff, areaTable[3 * i + 2] & 0xff);
                    mapMarker.flags[1] |= 1;
                    mapMarker.draw(g, 1, areaTable[3 * i + 1] & 0xff, areaTable[3 * i + 2] & 0xff);
                    mapMarker.flags[1] &= ~1;
                    // A new-area marker stays until the countdown is 0 and its animation has
                    // finished.
                    if (countdown == 0 && mapMarker.isDone(1)) {
                        newAreaMask &= ~(1 << i);
                    }
                } else if (markedLocation != 0 && i == locationAreas[markedLocation]) {
                    mapMarker.draw(g, 1, areaTable[3 * i + 1] & 0xff, (areaTable[3 * i + 2] & 0xff) - 10);
                }
            }
        }
        // travelTimes is an 8x8 table indexed by origin area then destination area. From area 2 to
        // area 5 it reads entry 21.
        travelTime = travelTimes[locationAreas[previousLocation] * 8 + area];
        g.setColor(0);
        g.fillRect(0, 192, 176, 16);
        g.fillRect(0, 0, 176, 16);
        font.textStyle = 1;
        font.drawString(g, getResourceString(1, 137 + areaTable[3 * area]), 88, 5, 17);
        uiFlags |= 6;
        drawTextLines();
        if (menuState == 0) {
            if ((keysPressed & 0x1010) != 0 || (keysPressed & 0x404) != 0) {
                startTransition(1);
                // This searches for an area whose first location is unlocked, wrapping both ways.
                // It loops forever if none is. Adding 8 keeps the modulo non-negative.
                do {
                    area = (area + 8 - 1) % 8;
                } while ((unlockedLocations & 1 << areaTable[3 * area]) == 0);
            }
            if ((keysPressed & 0x2040) != 0 || (keysPressed & 0x900) != 0) {
                startTransition(1);
                do {
                    area = (area + 1) % 8;
                } while ((unlockedLocations & 1 << areaTable[3 * area]) == 0);
            }
            // Moving the cursor in state 0 changes currentLocation at once to the area's first
            // location.
            currentLocation = areaTable[3 * area];
            if ((keysPressed & 0x14020) != 0) {
                startTransition(1);
                int count = 0;
                for (int i = 0; i < 20; i++) {
                    if (locationAreas[i] == area && (unlockedLocations & 1 << i) != 0) {
                        // List entries store string id 137 plus location, and the travel code
                        // subtracts 137 again.
                        listItems[1][count++] = (byte) (137 + i);
                    }
                }
                // listStates[1] holds the item count in slot 0 and the selection in slot 1.
                listStates[1][0] = (byte) count;
                listStates[1][3] = -1;
                listStates[1][1] = 0;
                countdown = 0;
                setPanel(1, 68, 104);
                changeScene(1);
            }
            // Backing out of state 0 returns to previousLocation.
            if ((keysPressed & 0x8000) != 0) {
                travel = true;
            }
            setTextLines(201, 206, 1, 1);
        } else if (menuState == 1) {
            drawStageMenu(g);
            moveSelection(1);
            if ((keysPressed & 0x14020) != 0) {
                startTransition(6);
                countdown = 6;
            }
            if ((keysPressed & 0x8000) != 0) {
                startTransition(1);
                changeScene(0);
            }
            // After a selection, travel happens on the frame countdown reads 1.
            if (countdown == 1) {
                travel = true;
            }
            setTextLines(201, 206, 1, 1);
        } else if (menuState == 2) {
            drawIntro();
            setTextLines(200, 204, 1, 0);
        }
        if (travel) {
            if (menuState == 1) {
                currentLocation = (listItems[1][listStates[1][1]] & 0xff) - 137;
            } else {
                currentLocation = previousLocation;
            }
            // 10080 minutes is one week
            if (currentLocation == 3 && clock[1] - lastVisitTime > 10080) {
                enterSubMenu(236);
                return;
            }
            if ((closedLocations & 1 << currentLocation) != 0) {
                enterSubMenu(234);
                return;
            }
            spriteStates[137] = 6;
            // The marker is rebuilt by drawLoadScreen2 on the next map load.
            mapMarker = null;
            countdown = 0;
            loadStatus = 0;
            // The travel time is applied before the new location loads.
            Actor.setAttribute(1, 3, travelTime, false);
            setScreen(8, 0, 0);
        }
    }
}
