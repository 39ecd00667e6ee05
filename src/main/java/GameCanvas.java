import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that runs the frame loop on its own thread, steps one screen at a time by id, and shows
 * each 176x208 frame doubled to 352x416.
 */
public final class GameCanvas extends Canvas implements Runnable
  {

    public static Graphics screenGraphics;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static boolean needsRedraw;
    public static Random random = new Random();
    public static int charInputFlag;
    public static int stage;
    public static long blinkTimer;
    public static long elapsedTime;
    public static int pendingCount;
    public static int currencyStyle;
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
    public static int menuDepth;
    public static boolean needsUpdate;
    public static boolean pendingReset;
    public static int redrawFlags;
    public static boolean paused;
    public static int selectedIndex = -1;
    public static int cursorPos;
    public static int animFrame;
    public static int animStep;
    public static int animId;
    public static int levelIndex;
    public static int page;
    public static int chapter;
    public static int bonusTimer;
    public static int cooldown;
    public static byte[] buttonCodes = new byte[2];
    public static short[] playerStats = new short[6];
    public static short[] cooldowns = new short[4];
    public static byte[] itemSlots = new byte[20];
    public static byte[][] levelTiles;
    public static int animTick;
    public static int[] itemCounts = new int[20];
    public static int chapter2;
    public static int mapOffsetY;
    public static int mapWidth;
    public static int completedMask;
    public static byte[] levelRecords = new byte[5];
    public static boolean soundOn;
    public static byte[][][] animFrames;
    public static int cameraX;
    public static int cameraY;
    public static int cursorX;
    public static byte[] healthBars = new byte[3];
    public static int cursorY;
    public static Sprite textRenderer;
    public static byte[] tileData;
    public static byte[] spriteIndexTable;
    public static byte[] frameFlags = new byte[306];
    public static short[] frameCounts = new short[306];
    public static byte[][] dialogText = new byte[100][2];
    public static int bonusCount;
    public static Actor dialogMenu;
    public static int hudTimer;
    public static byte[][] paletteA;
    public static byte[][] paletteB;
    public static byte[][] mapData;
    public static byte[][] eventData;
    public static boolean isNight;
    public static byte[] highlightSlot = new byte[2];
    public static byte[][][] mapLayers = new byte[2][][];
    public static byte[] coordTable;
    public static int eventFlags;
    public static int coinCount;
    public static int bonus;
    public static int hitCount;
    public static int hudAlpha;
    public static byte[] menuLayout;
    public static byte[] colorData;
    public static int animTimer;
    public static byte[] cursorMap;
    public static Actor confirmMenu;
    public static long activeMask2;
    public static byte[] actorParams;
    public static byte[] defaultData;
    public static byte[] keyTable;
    public static byte[] itemIds = new byte[47];
    public static Actor[] actorSlots = new Actor[47];
    public static short[][] enemyStats = new short[47][3];
    public static long elapsedTime2;
    public static boolean fullscreen;
    public static int[][] viewRects = new int[4][4];
    public static byte[][] itemIcons = new byte[3][];
    public static int[] clock = new int[2];
    public static int variant = 0;
    public static byte[] labelBytes = {33};
    public static byte[] menuBytes;
    public static short[][] itemBounds = new short[47][5];
    public static byte[][] itemFlags = new byte[3][47];
    public static byte[] stringBytes;
    public static byte[] bonusData;
    public static byte[][] frameData = new byte[3][];
    public static byte[][] dayData = new byte[3][];
    public static byte[][] mapTiles;
    public static byte[][] entryTable;
    public static byte[] clockPositions;
    public static int currentLevel;
    public static int cursorX2;
    public static int cursorY2;
    public static byte hoverIndex;
    public static int offsetX;
    public static int clockBaseY;
    public static int dialogOffset;
    public static byte clockMode = 0;
    public static int[][] clipRects = new int[20][4];
    public static int[][] boxBounds = new int[20][4];
    public static int clipCount;
    public static int[] colorTable = new int[4];
    public static int listIndex;
    public static byte[] textLineA;
    public static int textIndexB;
    public static byte[] textLineB;
    public static Actor hud;
    public static int bannerX;
    public static int balance;
    public static byte[][] bankA = new byte[2][];
    public static byte[][] bankB = new byte[2][];
    public static byte[][] altPathData = new byte[2][];
    public static int bufferSize = 64;
    public static int bufferPos;
    public static int bufferLength;
    public static int bufferLimit;
    public static int bitPos;
    public static int extraFlag;
    public static int popupCol;
    public static int popupRow;
    public static byte[][] flyPositions = new byte[8][2];
    public static int[] savedAnim = new int[2];
    public static int screenType;
    public static int moveX;
    public static int moveY;
    public static int moveResult;
    public static int busy;
    public static byte[] choices = new byte[10];
    public static int choiceCount;
    public static int dropX;
    public static int choiceIndex;
    public static int chosenSlot;
    public static int shotCount;
    public static int playerIndex;
    public static int choiceRange;
    public static int shotState;
    public static int attemptsLeft;
    public static byte[][] keyMap = new byte[4][4];
    public static byte[] menuText;
    public static int[][] balances = new int[3][2];
    public static int loadStep;
    /**
     * One 176x208 frame: 176 * 208 = 36608 ARGB values.
     */
    public static int[] pixelsSource = new int[36608];
    /**
     * The doubled 352x416 frame: 352 * 416 = 146432, four times the source.
     */
    public static int[] pixelsTarget = new int[146432];
    /**
     * All screens draw into this 176x208 buffer; paint scales it before showing it.
     */
    public Image canvasImage = Image.createImage(176, 208);
    public Graphics canvasGraphics = canvasImage.getGraphics();
    public static boolean debugMode = false;
    public static int hintCounter;
    public static int lastPressed = -1;
    public static int holdFrames = 0;
    public static byte[][][] packData = new byte[3][][];
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static int busyFlag;
    private static byte[][][] menuFrames;
    public static String resourceName;
    public static int resourceCount;
    public static int resourceCursor;
    public static int[] resourceOffsets;
    public static byte[][] currentResources;
    public static InputStream resourceStream;
    public static int[] soundFormats;
    public static String[] mimeTypes;
    public static SoundHandler soundHandler;
    public static ByteArrayInputStream[] soundStreams;
    public static Player player;
    public static boolean soundEnabled;
    public static long lastSoundTime;

    static
    {
        int[] colors = {0xffffff, 0xff0000, 0xffff00, 0xff00ff};
        menuFrames = new byte[13][][];
        soundFormats = new int[24];
        mimeTypes = new String[] {"audio/midi", "audio/x-amr", "audio/x-wav"};
        soundStreams = new ByteArrayInputStream[24];
        soundEnabled = true;
        lastSoundTime = 0L;
    }

    public GameCanvas()
    {
        setFullScreenMode(true);
        // The drawing thread starts only after the canvas is made current.
        Display.getDisplay(GloftCANI.midlet).setCurrent(this);
        (new Thread(this)).start();
    }

    public final void resume()
    {
        // Same as showNotify but without starting a transition.
        needsUpdate = false;
        pendingReset = true;
        Display.getDisplay(GloftCANI.midlet).setCurrent(this);
    }

    public static void pauseGame()
    {
        stopSound();
        needsUpdate = true;
    }

    public static void launchUrl()
    {
        stopSound();
        // A failed platform request is ignored; the display is released either way.
        if(Config.appUrl != null)
        {
            try
            {
                GloftCANI.midlet.platformRequest(Config.appUrl);
            }
            catch(Exception exception) { }
        }
        // In MIDP, setCurrent(null) asks for the MIDlet to be moved to the background.
        Display.getDisplay(GloftCANI.midlet).setCurrent(null);
    }

    public final void hideNotify()
    {
        // Suspends the frame loop and sound while the canvas is off screen.
        needsUpdate = true;
        stopSound();
        startTransition(1);
    }

    public final void showNotify()
    {
        needsUpdate = false;
        // pendingReset makes the current screen redraw fully on its next frame; each screen clears
        // it when done.
        pendingReset = true;
        startTransition(1);
    }

    public final void run()
    {
        // Screen 1 is the splash.
        setScreen(1, 0, 0);
        
        // The loop lives while the screen id is non-zero; setScreen(0, ...) ends it and the MIDlet
        // is destroyed.
        while(cameraX2 != 0) 
        {
            Thread.yield();
            // While needsUpdate is true the thread only yields and nothing is painted.
            if(!needsUpdate)
            {
                if(busyFlag > 0)
                {
                    busyFlag--;
                }
                // elapsedTime keeps the start time of the previous frame, blinkTimer that of the
                // current one.
                elapsedTime = blinkTimer;
                blinkTimer = System.currentTimeMillis();
                repaint();
                // serviceRepaints waits for the pending paint, so each pass of the loop is one
                // drawn frame.
                serviceRepaints();
                Thread.yield();
                // Busy-waits until at least 62 ms have passed since the frame began, capping the
                // rate near 16 frames a second.
                do
                    Thread.yield();
                while(System.currentTimeMillis() - blinkTimer < 62L);
            }
        }
        GloftCANI.midlet.destroyApp(true);
    }

    public final void paint(Graphics graphics)
    {
        if(paused)
        {
            return;
        }
        // Held for the whole paint so a paint call made while one is in progress returns without
        // drawing.
        paused = true;
        drawScene(canvasGraphics);
        if(canvasGraphics != null)
        {
            try
            {
                // Scale the 176x208 back buffer up by two in both directions.
                canvasImage.getRGB(pixelsSource, 0, 176, 0, 0, 176, 208);
                int srcOffset = 0;
                int dstOffset = 0;
                for(int y = 0; y < 208; y++)
                {
                    int srcRow;
                    // dstRow is srcRow times four, i.e. y * 704, because each source row fills two
                    // 352-pixel target rows; for y = 1, srcRow = 176 and dstRow = 704, the start
                    // of target row 2.
                    int dstRow = (srcRow = y * 176) << 2;
                    for(int x = 0; x < 176; x++)
                    {
                        int pixel = pixelsSource[srcRow + x];
                        // Each source pixel lands in columns 2x and 2x+1; x = 175 writes columns
                        // 350 and 351, the last two of the row.
                        pixelsTarget[dstRow + (x << 1)] = pixel;
                        pixelsTarget[dstRow + (x << 1) + 1] = pixel;
                    }

                    // Row 2y is copied whole into row 2y+1, which finishes the vertical doubling
                    // with one copy per row.
                    System.arraycopy(pixelsTarget, dstRow, pixelsTarget, dstRow + 352, 352);
                }

            }
            catch(ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) { }
            // Scan length 352 equals the target row width; the result covers 352x416 on the
            // display.
            graphics.drawRGB(pixelsTarget, 0, 352, 0, 0, 352, 416, false);
        }
        paused = false;
    }

    private static void drawScene(Graphics graphics)
    {
        // Keys are sampled once per frame so every screen sees the same set for the whole frame.
        keysHeld = keysPressed;
        screenGraphics = graphics;
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        // cameraX2 is the screen id; ids with no case draw nothing.
        switch(cameraX2)
        {
        default:
            break;
        case 1: 
            drawSplash();
            break;
        case 2: 
            drawTitle();
            break;
        case 5: // '\005'
            drawLoading();
            break;
        case 6: // '\006'
            updateMainMenu();
            break;
        case 4: // '\004'
            drawLoadStage();
            break;
        case 7: // '\007'
            drawMenu_();
            break;
        case 8: // '\b'
            drawPlayer();
            break;
        case 15: // '\017'
            updateExtraMode();
            break;
        case 10: // '\n'
            updateSettingsMenu();
            break;
        case 16: // '\020'
            drawRecordsMenu();
            break;
        case 19: // '\023'
            updateShopResult();
            break;
        case 13: // '\r'
            updateLevelSelect();
            break;
        case 11: // '\013'
            handleInputBox();
            break;
        case 9: // '\t'
            updateShopMenu();
            break;
        case 12: // '\f'
            updateUpgradeMenu();
            break;
        case 18: // '\022'
            drawSaveSelection();
            break;
        case 17: // '\021'
            returnToMenu();
            break;
        }
        // charInputFlag is a frame countdown shared by the screens; it drops by one each frame and
        // stops at zero.
        charInputFlag--;
        if(charInputFlag < 0)
        {
            charInputFlag = 0;
        }
        // Pressed keys are cleared only once a release was seen, so a held key stays in keysHeld
        // across frames.
        if(keysReleased != 0)
        {
            keysPressed = 0;
        }
        keysReleased = 0;
        // screenGraphics is valid only while drawScene runs.
        screenGraphics = null;
    }

    private static void drawSplash()
    {
        if(stage == 0)
        {
            loadResourceFile("/s0", true);
            sprites[0] = new Sprite();
            sprites[0].load(currentResources[0], 0, 0);
            closeResourceFile();
            // The splash stays for 29 frames, at least about 1.8 s at the 62 ms frame floor.
            charInputFlag = 29;
            stage++;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
        sprites[0].draw(screenGraphics, 0, 88, 104, 0, 0, 0);
        if(stage == 1)
        {
            if(charInputFlag == 0)
            {
                stage = 2;
                // One more frame at stage 2 before the splash sprite is dropped and loading
                // starts.
                charInputFlag = 1;
            }
        } else
        if(stage == 2 && charInputFlag == 0)
        {
            sprites[0] = null;
            setScreen(4, 0, 0);
        }
        if(pendingReset)
        {
            pendingReset = false;
        }
    }

    /**
     * Screen 4 loads resources in steps, one step per frame, drawing the progress bar between
     * them.
     */
    private static void drawLoadStage()
    {
        if(stage == 0)
        {
            // The /t0 tables are loaded only while menuFrames[0] is still unset.
            if(menuFrames[0] == null)
            {
                loadResourceFile("/t0", true);
                loadResourceTable(0, currentResources[0]);
                loadResourceTable(3, currentResources[3]);
                loadResourceTable(1, currentResources[1]);
                loadResourceTable(2, currentResources[2]);
                for(int i = 0; i < 8; i++)
                {
                    loadResourceTable(4 + i, currentResources[4 + i]);
                }

                closeResourceFile();
            }
            loadResourceFile("/d0", true);
            // The /d0 tables stay reachable through packData[1]; stage 1 parses them from there.
            packData[1] = currentResources;
            tileData = currentResources[0];
            spriteIndexTable = currentResources[1];
            closeResourceFile();
            frameCounts[1] = 3;
            loadSpriteSets();
            flushFrameRefs();
            textRenderer = sprites[1];
            textRenderer.data = tileData;
            stage++;
        }
        if(stage == 1 || pendingReset)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            textRenderer.mode = 1;
            textRenderer.draw(screenGraphics, getResourceBytes(0, 198), 0, 88, 104, 132, 156, 3);
        }
        if(stage == 1)
        {
            if(!Config.enabled)
            {
                Config.init();
            }
            currentResources = packData[1];
            int pos = 0;
            // Table 2 is a count byte, then per entry four header bytes followed by as many tile
            // bytes as header byte 0 gives, then a length byte and the clock positions. E.g. 1,
            // 3,a,b,c, t,u,v, 2, p,q gives one entry of three tiles and two clock positions.
            mapTiles = new byte[currentResources[2][0]][];
            byte[] header = currentResources[2];
            // Skips the count byte.
            pos++;
            entryTable = new byte[header[0]][4];
            for(int idx = 0; idx < mapTiles.length; idx++)
            {
                System.arraycopy(currentResources[2], pos, entryTable[idx], 0, 4);
                pos += 4;
                mapTiles[idx] = new byte[entryTable[idx][0]];
                System.arraycopy(currentResources[2], pos, mapTiles[idx], 0, mapTiles[idx].length);
                pos += mapTiles[idx].length;
            }

            if(!Config.enabled)
            {
                // Bit 4 of the current entry's flags is kept only when Config is enabled.
                entryTable[currentLevel][3] &= ~4;
            }
            clockPositions = new byte[currentResources[2][pos++]];
            System.arraycopy(currentResources[2], pos, clockPositions, 0, clockPositions.length);
            int pos2 = 0;
            byte[] header2 = currentResources[6];
            pos2++;
            // Table 6 is an unsigned count byte, then per entry a length byte and that many bytes.
            levelTiles = new byte[header2[0] & 0xff][];
            for(int idx2 = 0; idx2 < levelTiles.length; idx2++)
            {
                levelTiles[idx2] = new byte[currentResources[6][pos2++]];
                System.arraycopy(currentResources[6], pos2, levelTiles[idx2], 0, levelTiles[idx2].length);
                pos2 += levelTiles[idx2].length;
            }

            int pos3 = 0;
            byte[] header3 = currentResources[7];
            pos3++;
            // Table 7 is a count byte, then per entry three blocks, each an unsigned length byte
            // and its data.
            animFrames = new byte[header3[0]][][];
            for(int idx3 = 0; idx3 < animFrames.length; idx3++)
            {
                animFrames[idx3] = new byte[3][];
                for(int idx4 = 0; idx4 < 3; idx4++)
                {
                    animFrames[idx3][idx4] = new byte[currentResources[7][pos3++] & 0xff];
                    System.arraycopy(currentResources[7], pos3, animFrames[idx3][idx4], 0, animFrames[idx3][idx4].length);
                    pos3 += animFrames[idx3][idx4].length;
                }

            }

            keyTable = currentResources[3];
            defaultData = currentResources[4];
            menuBytes = currentResources[5];
            stringBytes = currentResources[22];
            bonusData = currentResources[23];
            frameData[0] = currentResources[24];
            frameData[1] = currentResources[28];
            frameData[2] = currentResources[26];
            dayData[0] = currentResources[25];
            dayData[1] = currentResources[29];
            dayData[2] = currentResources[27];
            dataChunks[0] = currentResources[12];
            dataChunks[1] = currentResources[13];
            altPathData[0] = currentResources[30];
            altPathData[1] = currentResources[31];
            menuText = currentResources[33];
            Actor.tableData = currentResources[32];
            coordTable = currentResources[34];
            stage++;
        } else
        if(stage == 2)
        {
            loadResourceFile("/n0", true);
            // Prepares all 24 sound ids, 0 to 23, matching the 24 slots of soundFormats and
            // soundStreams.
            prepareSound(0, 0);
            prepareSound(16, 0);
            prepareSound(7, 0);
            prepareSound(8, 0);
            prepareSound(9, 0);
            prepareSound(10, 0);
            prepareSound(11, 0);
            prepareSound(12, 0);
            prepareSound(15, 0);
            prepareSound(13, 0);
            prepareSound(14, 0);
            prepareSound(21, 0);
            prepareSound(22, 0);
            prepareSound(23, 0);
            prepareSound(1, 0);
            prepareSound(3, 0);
            prepareSound(2, 0);
            prepareSound(5, 0);
            prepareSound(17, 0);
            prepareSound(18, 0);
            prepareSound(4, 0);
            prepareSound(20, 0);
            prepareSound(19, 0);
            prepareSound(6, 0);
            closeResourceFile();
            stage++;
            System.gc();
        } else
        if(stage == 3)
        {
            loadResourceFile("/r0", true);
            packData[2] = currentResources;
            closeResourceFile();
            frameCounts[2] = 1;
            frameCounts[125] = 1;
            flushFrameRefs();
            stage++;
        } else
        if(stage == 4)
        {
            // The offscreen buffer is created only here, so screens drawing into offscreenGraphics
            // rely on loading having reached stage 4.
            offscreenImage = Image.createImage(176, 208);
            offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setClip(0, 0, 176, 208);
            offscreenGraphics.clipRect(0, 0, 176, 208);
            offscreenGraphics.setColor(0xffffff);
            offscreenGraphics.fillRect(0, 0, 176, 208);
            highlightSlot[0] = -1;
            itemIcons[0] = new byte[12];
            itemIcons[1] = new byte[47];
            itemIcons[2] = new byte[14];
            loadGameState(false);
            setScreen(17, 0, 0);
        }
        // Stages 0 and 1 run in the same frame, then 2, 3 and 4 one frame each, so the bar moves
        // as each file loads.
        drawProgressBar(stage, 4);
        if(pendingReset)
        {
            pendingReset = false;
        }
    }

    private static void returnToMenu()
    {
        currencyStyle = 0;
        // -1 sets every redraw bit so the next screen repaints fully.
        redrawFlags = -1;
        // Screen 17 leads to the main menu when gameMode is 6, otherwise to the title.
        if(gameMode == 6)
        {
            setScreen(6, 0, 0);
            return;
        }
        setScreen(2, 0, 0);
    }

    private static void drawTitle()
    {
        if(stage == 0 || pendingReset)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            setMove(188, 0);
            stage++;
        }
        // Answer 2 turns sound on, 1 turns it off; either answer moves on to screen 5.
        handleInput();
        if(moveResult == 2)
        {
            soundEnabled = true;
        } else
        if(moveResult == 1)
        {
            soundEnabled = false;
        }
        if(moveResult != 0)
        {
            moveResult = 0;
            setScreen(5, 0, 0);
        }
        if(pendingReset)
        {
            pendingReset = false;
        }
    }

    /**
     * Opens a two-choice prompt with text (newY, newX); busy = 1 keeps it open and moveResult 0
     * means no answer yet.
     */
    private static void setMove(int newX, int newY)
    {
        moveX = newX;
        moveY = newY;
        busy = 1;
        moveResult = 0;
    }

    /**
     * Draws the open prompt and reads the answer: key bit 0x8000 gives 1 and 0x10000 gives 2,
     * closing the prompt. With both held, 2 wins as it is tested last.
     */
    private static void handleInput()
    {
        if(busy != 1)
        {
            return;
        }
        sprites[125].draw(screenGraphics, 34, 88, 104, 0, 0, 0);
        textRenderer.mode = 0;
        textRenderer.draw(screenGraphics, getResourceBytes(moveY, moveX), 0, 88, 104, 132, 104, 3);
        // Screen 12 uses a different pair of soft-key labels.
        if(cameraX2 != 12)
        {
            setTextLines(9, 8, 0, 1);
        } else
        {
            setTextLines(210, 209, 1, 1);
        }
        redrawFlags |= 6;
        renderScreen2();
        if((keysHeld & 0x8000) != 0)
        {
            startTransition(1);
            moveResult = 1;
            busy = 0;
        }
        if((keysHeld & 0x10000) != 0)
        {
            startTransition(1);
            moveResult = 2;
            busy = 0;
        }
    }

    private static void drawLoading()
    {
        if(stage == 0)
        {
            sprites[2].draw(offscreenGraphics, 0, 88, 104, 0, 0, 0);
            redrawFlags = -1;
            stage++;
        }
        if(pendingReset)
        {
            pendingReset = false;
        }
        // Forced to -1 every frame, so the full redraw below runs each frame.
        redrawFlags = -1;
        if(redrawFlags == -1)
        {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            drawImageClipped(0, 0, 176, 208, 0, 0);
            // The prompt shows during the first 500 ms of every second, blinking once a second.
            if(blinkTimer % 1000L < 500L)
            {
                screenGraphics.setColor(0xff0000);
                // Centres the red bar in the 176-pixel width; its width is bounds[2] - bounds[0] +
                // 1.
                screenGraphics.fillRect((176 - (Sprite.bounds[2] - Sprite.bounds[0]) - 1) / 2, 133, (Sprite.bounds[2] - Sprite.bounds[0]) + 1, 9);
                textRenderer.mode = 1;
                Sprite.flash = true;
                textRenderer.draw(screenGraphics, getResourceBytes(0, 10), 88, 134, 17);
                Sprite.flash = false;
            }
            playSound(0);
            redrawFlags = 0;
        }
        if((keysHeld & 0x14020) != 0)
        {
            setScreen(6, 1, 0);
            startTransition(1);
        }
    }

    /**
     * Screen 6: main menu; the selected row's action code comes from mapTiles.
     */
    private static void updateMainMenu()
    {
        if(stage == 0)
        {
            resetLevel();
            frameCounts[125] = 1;
            frameCounts[2] = 1;
            flushFrameRefs();
            offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setClip(0, 0, 176, 208);
            offscreenGraphics.clipRect(0, 0, 176, 208);
            offscreenGraphics.setColor(0xffffff);
            offscreenGraphics.fillRect(0, 0, 176, 208);
            sprites[2].draw(offscreenGraphics, 0, 88, 104, 0, 0, 0);
            stage++;
        }
        if(stage == 1)
        {
            setPanel(0, 88, 75);
            sprites[125].draw(offscreenGraphics, 0, 88, 104, 0, 0, 0);
            redrawFlags = -1;
            charInputFlag = 0;
            stage++;
        }
        if(cameraX2 == 6 && currentLevel == 0)
        {
            playSound(0);
        }
        // Entry 0 flag bit 1 and entry 11 flag bit 2 are set while chapter > 0; in chapter 0 they
        // are cleared once and the entries' selected rows reset to 1 and 0.
        if(chapter == 0 && ((entryTable[0][3] & 1) != 0 || (entryTable[11][3] & 2) != 0))
        {
            entryTable[0][3] &= ~1;
            entryTable[0][1] = 1;
            entryTable[11][3] &= ~2;
            entryTable[11][1] = 0;
        } else
        if(chapter > 0)
        {
            entryTable[0][3] |= 1;
            entryTable[11][3] |= 2;
        }
        redrawFlags = -1;
        clipCount = 0;
        drawImageClipped(0, 0, 176, 208, 0, 0);
        drawTextRows(screenGraphics, 17, 12, 1, 125, 0, true, 0, 0);
        // While a prompt is open, menu keys are ignored and only the prompt is handled.
        if(busy != 1)
        {
            if(currentLevel == 0)
            {
                setTextLines(0, 7, 0, 0);
            } else
            {
                setTextLines(4, 7, 0, 0);
            }
            renderScreen2();
            redrawFlags = 0;
            moveSelection(1);
            // Keeps the highlight box redrawn while the selection delay runs.
            if(charInputFlag > 0)
            {
                redrawFlags |= 1;
            }
            if((redrawFlags & 1) != 0)
            {
                clipRects[clipCount++] = boxBounds[2];
            }
            if((keysHeld & 0x14020) != 0)
            {
                startTransition(6);
                // Delays the action: the countdown falls from 6 and the switch below fires when it
                // reads 1, five frames or about 310 ms later.
                charInputFlag = 6;
            }
            if((keysHeld & 0x8000) != 0 && (currentLevel == 10 || currentLevel == 11))
            {
                setPanel(0, 88, 75);
                redrawFlags = -1;
            }
            if(charInputFlag == 1)
            {
                // entryTable[currentLevel][1] is the selected row and mapTiles holds that row's
                // action code.
                switch(mapTiles[currentLevel][entryTable[currentLevel][1]])
                {
                default:
                    break;

                case 24: // '\030'
                    soundEnabled = !soundEnabled;
                    if(!soundEnabled)
                    {
                        stopSound();
                    } else
                    {
                        playSound(23);
                    }
                    break;

                case 11: // '\013'
                    setScreen(8, 0, 0);
                    // -1 means no key was recorded, leaving variant unchanged.
                    if(lastPressed != -1)
                    {
                        variant = lastPressed;
                    }
                    break;

                case 16: // '\020'
                    if(Config.enabled)
                    {
                        stopSound();
                        setScreen(15, 0, 0);
                        clockMode = 1;
                        loadGameState(true);
                    }
                    break;

                case 15: // '\017'
                    stopSound();
                    setScreen(13, 0, 0);
                    break;

                case 14: // '\016'
                    stopSound();
                    setPanel(11, 88, 75);
                    redrawFlags = -1;
                    break;

                case 12: // '\f'
                    // Bit 1 of the entry's flags asks for confirmation with prompt 190 first;
                    // without it screen 7 opens at once.
                    if((entryTable[currentLevel][3] & 1) != 0)
                    {
                        setMove(190, 0);
                    } else
                    {
                        setScreen(7, 0, 0);
                    }
                    break;

                case 17: // '\021'
                    setMove(189, 0);
                    break;

                case 27: // '\033'
                    setMove(190, 0);
                    break;
                }
            }
        } else
        {
            handleInput();
        }
        // Answers are checked every frame for the selected action; a yes to 17 selects screen 0,
        // which ends the run loop.
        if(mapTiles[currentLevel][entryTable[currentLevel][1]] == 17)
        {
            // moveResult is cleared each frame while such an action is selected, so one answer is
            // acted on once.
            if(moveResult == 2)
            {
                setScreen(0, 0, 0);
            }
            moveResult = 0;
        } else
        if(mapTiles[currentLevel][entryTable[currentLevel][1]] == 27)
        {
            // For 27 and 12 a yes resets and reloads the game data; 12 then opens screen 7. Either
            // answer clears the countdown.
            if(moveResult == 2)
            {
                resetGameData();
                loadGameState(true);
                labelBytes = null;
                entryTable[11][3] &= ~2;
                entryTable[11][1] = 0;
                hoverIndex = 1;
                charInputFlag = 0;
            } else
            if(moveResult == 1)
            {
                charInputFlag = 0;
            }
            moveResult = 0;
        } else
        if(mapTiles[currentLevel][entryTable[currentLevel][1]] == 12)
        {
            if(moveResult == 2)
            {
                resetGameData();
                loadGameState(true);
                labelBytes = null;
                entryTable[11][3] &= ~2;
                entryTable[11][1] = 0;
                hoverIndex = 1;
                charInputFlag = 0;
                setScreen(7, 0, 0);
            } else
            if(moveResult == 1)
            {
                charInputFlag = 0;
            }
            moveResult = 0;
        }
        if(pendingReset)
        {
            pendingReset = false;
        }
    }
}
