/*
 * Drives a full-screen MIDP game from one canvas. The constructor starts a thread whose loop
 * requests a repaint about every 62 ms. paint renders a 176x208 back buffer through drawScene,
 * which dispatches on screenId to one handler per screen, then doubles every pixel to fill
 * 352x416. Screens advance through setScreen and a per-screen stage counter, and they share a
 * large set of static fields: story progress, menus, the sorted actor draw list, loaded resources
 * and the save record. Key callbacks turn key codes into button bits, drawScene copies them into
 * keysHeld at the start of each frame, and lockKeys clears them and blocks new presses for a
 * number of frames.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * run is the frame loop on the thread the constructor starts; it requests each frame and waits for
 * it with serviceRepaints, while the key callbacks only write keysPressed and keysReleased.
 */
public final class GameCanvas extends Canvas implements Runnable
  {

    /**
     * drawScene sets this to the back-buffer Graphics at the start of each frame and clears it at
     * the end, so handlers may draw through it only while a frame is running.
     */
    public static Graphics screenGraphics;
    /**
     * Created once at load stage 4; it holds the static background (title art, menu art or baked
     * level parts), which drawImageClipped and restoreClips copy onto the screen.
     */
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    /**
     * Raised when the view leaves the baked region, when a popup closes or when a location
     * finishes loading; scrollView then rebakes the static background parts into offscreenImage
     * and lowers it.
     */
    public static boolean needsRedraw;
    public static Random random = new Random();
    /**
     * Screens arm it with 6 when a confirm key is pressed and run the action when it reads 1, so
     * the selection marker blinks for a few frames before anything happens; drawScene decrements
     * it after each handler.
     */
    public static int frameCountdown;
    /**
     * Sub-step of the current screen, reset by setScreen; loading screens do one step per frame
     * and then bump it, so every frame can show progress.
     */
    public static int stage;
    /**
     * Set by run just before each repaint; tick uses the difference from previousFrameStartTime as
     * elapsed wall time, and the blinking effects test frameStartTime % 1000 < 500.
     */
    public static long frameStartTime;
    public static long previousFrameStartTime;
    /**
     * Wall-clock milliseconds not yet turned into game seconds; tick subtracts 1000 for each
     * second it processes.
     */
    public static int pendingMillis;
    public static int currencyStyle;
    /**
     * Filled by loadSpriteSets from the bank and entry pairs in spriteIndexTable; index 1 becomes
     * textRenderer, and drawStatusCard indexes from 126 by portraitIndex.
     */
    public static Sprite[] sprites = new Sprite[306];
    /**
     * Draw-list storage of 64 slots: actors holds the actor in each slot, actorParts holds the
     * part index whose posY orders it, and prevLinks and nextLinks hold slot links, with -1 ending
     * either direction.
     */
    public static Actor[] actors = new Actor[64];
    public static byte[] actorParts = new byte[64];
    public static byte[] prevLinks = new byte[64];
    public static byte[] nextLinks = new byte[64];
    /**
     * One bit per draw-list slot in use. insertActor probes until it finds a clear bit, so at
     * least one of the 64 bits must be clear whenever it is called.
     */
    public static long usedSlotMask;
    /**
     * First slot of the draw list, the one with the lowest posY, or -1 when resetLists has emptied
     * the list.
     */
    public static int drawListHead;
    /**
     * Scratch result of findInsertPoint: the slot that a new or moved actor goes after, with -1
     * meaning the head.
     */
    public static int insertPoint;
    /**
     * Last slot of the draw list, the one with the highest posY, or -1 when the list is empty;
     * insertActor starts probing for a free slot just after it.
     */
    public static int drawListTail;
    public static byte[][] dataChunks = new byte[2][];
    /**
     * Head of the Actor chain built by addNode; tick walks it through next to update actors and to
     * draw their back and front layers, and clearNodes empties it.
     */
    public static Actor firstNode = null;
    public static Actor lastNode = null;
    /**
     * Node after which addNode inserts every later node; it stays the first node ever added until
     * clearNodes.
     */
    public static Actor anchorNode = null;
    /**
     * Current screen handled by drawScene; run leaves its loop and destroys the app once this
     * becomes 0.
     */
    public static int screenId;
    /**
     * Overlay or row within a screen, changed only through setScreenState. In screen 10, 0 is free
     * play, 1 a travel menu, 2 a message box, 3 a list panel and 4 a dialog; the map and setup
     * screens give it their own meanings.
     */
    public static int screenState;
    /**
     * Screen that was current before the last setScreen. tick overwrites it with 10 after the
     * first in-game frame, and several screens branch on it to know where they came from.
     */
    public static int previousScreen;
    public static int previousScreenState;
    public static boolean suspended;
    /**
     * In screen 10, tick turns this flag into a jump to the pause menu rather than a plain redraw.
     */
    public static boolean interrupted;
    /**
     * Bit set of pending redraw work. -1 forces full redraws, bit 1 redraws a moved menu
     * selection, bits 2 and 4 redraw the two soft-key lines, bit 8 redraws every menu row, and the
     * higher bits are read by single screens.
     */
    public static int redrawFlags;
    /**
     * Guards paint against re-entry while a frame is still being drawn.
     */
    public static boolean painting;
    /**
     * Text id of the open dialog: -1 before the first dialog and 0 after one closes.
     */
    public static int dialogTextId = -1;
    /**
     * Set by openDialog. It chooses which text table drawDialogPage reads and what tick does when
     * the dialog closes; 1 comes from popups, 2 from global scripts and 3 from cutscenes.
     */
    public static int dialogMode;
    /**
     * Text offset of the dialog page being shown; advanceDialogPage moves it on to nextPageStart,
     * where -1 marks the last page.
     */
    public static int pageStart;
    public static int nextPageStart;
    /**
     * Remapped actor code of the speaker; it is the row of actorDialogs and the id passed to
     * drawStatusCard.
     */
    public static int speakerIndex;
    /**
     * matchScript scans scripts starting here. Script opcode 0 moves it to the running script when
     * the chapter changes, so earlier scripts are never tried again.
     */
    public static int firstScript;
    /**
     * Script that matchScript chose last; executeScript runs its action list.
     */
    public static int scriptIndex;
    /**
     * Story progress that script conditions of type 0 compare; set by script opcode 0 and cutscene
     * op 10, and saved as a single byte.
     */
    public static int chapter;
    /**
     * Bit flags that conditions of type 1 test and that opcode 1 of action type 0 or 3 sets.
     */
    public static int scriptFlags;
    /**
     * Game seconds to wait, counted down once per second by tick. While it is above 0, matchScript
     * finds nothing and runCutscene pauses; transitions 7 and 8 hold it at 1 while they run.
     */
    public static int cooldown;
    /**
     * Text id and speaker of the last recorded dialog, saved with the game.
     */
    public static byte[] lastDialog = new byte[2];
    /**
     * A repeating notice: [3] is the seconds of display left, [4] the seconds until it shows
     * again, [5] its text id, and [1] and [2] its text arguments. [0] set to 2 arms the notice
     * when a script dialog closes.
     */
    public static short[] playerStats = new short[6];
    /**
     * [1] and [2] are text arguments for dialog mode 4. When [3] equals 2, a closing script dialog
     * stores its text and these arguments in actorDialogs.
     */
    public static short[] cooldowns = new short[4];
    /**
     * One byte per location. -1 means the location has no stored setup, so its scripts spawn the
     * actors; any other value picks which stored spawn mask loadLocation reads.
     */
    public static byte[] locationStates = new byte[20];
    /**
     * Global scripts from resource 6. Byte 0 is the length of the condition block, conditions are
     * four bytes plus type-specific extras, and then come a text id, an alternate text id, an
     * actor code and the action list.
     */
    public static byte[][] scripts;
    /**
     * Bit 2 is kept up to date by updateDayNightFlags and read by conditions of type 26.
     */
    public static int timeFlags;
    /**
     * Counts read by conditions of type 9, indexed by the byte after the condition header.
     */
    public static int[] itemCounts = new int[20];
    /**
     * Picks dialog text table 4 + episode. Cutscene op 20 raises it and skips one value that
     * depends on the variant.
     */
    public static int episode;
    /**
     * Text id in table 1 that drawMessageBox shows.
     */
    public static int messageTextId;
    /**
     * Compared with clock[1] when travelling to location 3; resetGameData sets it one week (10080
     * minutes) before minute 0.
     */
    public static int lastVisitTime;
    /**
     * One bit per location script already run during this entry; runScript clears a bit again when
     * it stops on an op that the current pass does not handle.
     */
    public static int completedMask;
    /**
     * Values drawn by location-script op 6; remapCode turns codes 47 to 51 into these entries.
     */
    public static byte[] pickedCodes = new byte[5];
    /**
     * True when loadLocation used a stored spawn mask instead of running pass 1; runScript then
     * stops on spawn and pick ops.
     */
    public static boolean locationRestored;
    /**
     * Cutscene scripts from resource 7, each with three phases of byte commands. cutsceneId is
     * one-based with 0 meaning none, cutscenePhase selects the phase and cutscenePos the next byte
     * to read.
     */
    public static byte[][][] cutscenes;
    public static int cutsceneId;
    public static int cutscenePos;
    public static int cutscenePhase;
    /**
     * Filled by cutscene op 15; only three entries fit.
     */
    public static byte[] queuedEvents = new byte[3];
    public static int queuedEventCount;
    /**
     * sprites[1] with fontData attached. All on-screen text is drawn through it, and colorIndex
     * picks the text palette for the next call.
     */
    public static Sprite textRenderer;
    public static byte[] fontData;
    /**
     * Two bytes per sprite id: the /sN bank number, then the entry index inside that bank;
     * loadSpriteSets reads them.
     */
    public static byte[] spriteIndexTable;
    /**
     * Indexed in parallel with sprites, so spriteFlags, paletteCounts and sprites must keep the same
     * length of 306.
     */
    public static byte[] spriteFlags = new byte[306];
    /**
     * Number of palettes each sprite needs; countRef raises it and flushFrameRefs copies it into
     * the sprite.
     */
    public static short[] paletteCounts = new short[306];
    /**
     * Pending (sprite id, option) pairs recorded by countRef. flushFrameRefs turns them into
     * palettes and resets paletteRefCount to 0; at most 100 pairs fit between flushes.
     */
    public static byte[][] paletteRefs = new byte[100][2];
    public static int paletteRefCount;
    public static Actor dialogMenu;
    /**
     * Location being played or loaded; it is also the first byte of the save record.
     */
    public static int currentLocation;
    /**
     * Per-location tables read at loadLocation stage 3, each a list of length-prefixed byte
     * arrays.
     */
    public static byte[][] paletteA;
    public static byte[][] paletteB;
    /**
     * One row per map point. tick reads bytes 2 and 3 as half-scale marker coordinates, and the
     * list panels read eventData indexes from byte mapColumn + 1 + row.
     */
    public static byte[][] hotspots;
    public static byte[][] eventData;
    /**
     * Set by loadLocation. drawActors and scrollView skip parts that are flagged as hidden for the
     * current time of day.
     */
    public static boolean isNight;
    /**
     * [0] is the location that shows the quest marker and [1] its hotspot row; [0] equal to -1
     * hides the marker.
     */
    public static byte[] questMarker = new byte[2];
    /**
     * [0] holds each location script's condition bytes and [1] its action bytes; both are loaded
     * together by loadLocation.
     */
    public static byte[][][] locationScripts = new byte[2][][];
    /**
     * Two bytes per location, an x and a y at half scale; doubled, they give the point where
     * actors walk in or out.
     */
    public static byte[] entryPoints;
    /**
     * Location that was current when the map opened. Travel times are measured from its area, and
     * backing out of the map returns there.
     */
    public static int previousLocation;
    /**
     * One bit per location, 20 in all. Unlocked locations can be chosen on the map and closed ones
     * refuse travel with message 234; knownLocations is the unlocked set as of the last map load.
     */
    public static int unlockedLocations;
    public static int closedLocations;
    public static int knownLocations;
    /**
     * One bit per map area (8 areas) whose new-location marker is still showing.
     */
    public static int newAreas;
    /**
     * Three bytes per map area: its first location, then the x and y of its map icon.
     */
    public static byte[] areaTable;
    /**
     * Map area of each location.
     */
    public static byte[] locationAreas;
    /**
     * Location marked on the map, with 0 meaning none; arriving there clears it.
     */
    public static int markedLocation;
    /**
     * Travel cost table of 8 by 8 entries, indexed by from-area * 8 + to-area.
     */
    public static byte[] travelTimes;
    /**
     * Helper actor whose parts are drawn as map markers and as the setup preview; the screens that
     * use it rebuild it and drop it on leaving.
     */
    public static Actor widget;
    /**
     * One bit per actorParams record; loadActors builds an actor for each set bit.
     */
    public static long spawnMask;
    /**
     * Five bytes per spawned actor: code, a 3-bit value, another byte, then x and y at half scale.
     */
    public static byte[] actorParams;
    /**
     * Twelve bytes per actor code, at code * 12, as six (label, option) pairs. Option bits 4-6
     * hold a 0..4 index and bits 0-3 a 0..15 shade.
     */
    public static byte[] outfits;
    /**
     * Ascending thresholds. countThresholdsBelow maps an actor code to a type, and drawStatusCard
     * shows a portrait only when the code equals one of them exactly.
     */
    public static byte[] typeThresholds;
    /**
     * Indexed by remapped actor code, 47 slots: itemIds is set by script opcode 18, actorSlots
     * holds the live actor for each code, and actorDialogs holds the text id and two arguments
     * last stored for that actor.
     */
    public static byte[] itemIds = new byte[47];
    public static Actor[] actorSlots = new Actor[47];
    public static short[][] actorDialogs = new short[47][3];
    /**
     * One bit per actor code sent walking by script opcode 22 or 23.
     */
    public static long walkingActors;
    /**
     * While set, the next closing dialog that has a speaker records itself into lastDialog and
     * clears this flag.
     */
    public static boolean recordDialog;
    /**
     * Four rectangles stored as left, top, right, bottom: [0] bounds the baked area, [1] is the
     * visible view, [2] is the area currently baked into offscreenImage, and [3] is the view
     * target that easeViewRects moves [1] onto.
     */
    public static int[][] viewRects = new int[4][4];
    /**
     * Script variables, sized 12, 47 and 14 at load stage 4. All three are saved, and conditions
     * 12, 7 and 10 read rows 0, 1 and 2.
     */
    public static byte[][] variables = new byte[3][];
    /**
     * [0] is checked against moneyChange before travelling; [1] counts game minutes, so 540 is
     * 09:00 of day 0.
     */
    public static int[] clock = new int[2];
    /**
     * 0 or 1, chosen on the setup screen. It turns codes 0, 32 and 34 into the next code in
     * remapCode and loadActors, and it selects the alternate texts of scripts.
     */
    public static int variant = 0;
    /**
     * The single byte 33 marks a name not yet entered; the setup screen replaces such a name with
     * a default.
     */
    public static byte[] playerName = {33};
    public static byte[] menuBytes;
    public static short[][] itemBounds = new short[47][5];
    /**
     * Read by conditions of type 16 as [row][actor].
     */
    public static byte[][] itemFlags = new byte[3][47];
    public static byte[] stringBytes;
    public static byte[] bonusData;
    /**
     * Tables for panels 7, 8 and 9, read by drawTimeCard as [currentPanel - 7].
     */
    public static byte[][] frameData = new byte[3][];
    public static byte[][] dayData = new byte[3][];
    /**
     * One row array and one 4-byte header per menu panel. Header [0] is the row count, [1] the
     * selected row and [3] a bit mask of enabled rows; rows hold text ids or action codes.
     */
    public static byte[][] menuRows;
    public static byte[][] menuHeaders;
    /**
     * x, y pairs for the seven icons drawn by drawWeekStrip.
     */
    public static byte[] clockPositions;
    /**
     * Menu panel drawn by drawTextRows, drawListPanel and drawTimeCard, placed at panelX, panelY.
     */
    public static int currentPanel;
    public static int panelX;
    public static int panelY;
    /**
     * Row that was selected before the last move; it is redrawn once to erase its marker, and
     * setPanel sets it to -1.
     */
    public static byte previousRow;
    public static int offsetX;
    /**
     * y of the selected row, recorded by drawTextRows and used to place the time and money labels.
     */
    public static int selectedRowY;
    /**
     * Set by script opcode 25. While it is nonzero, tick skips script matching and keeps forcing
     * redraws.
     */
    public static int dialogOffset;
    /**
     * Saved flag. While it is 0, a blinking sprite is drawn beside the panel-0 row whose code is
     * 16.
     */
    public static byte linkVisited = 0;
    /**
     * Rectangles stored as x1, y1, x2, y2 whose offscreen content restoreClips copies back,
     * counted by clipCount. boxBounds[0] and [1] hold the soft-key text bounds and [2] the
     * selection marker bounds.
     */
    public static int[][] clipRects = new int[20][4];
    public static int[][] boxBounds = new int[20][4];
    public static int clipCount;
    /**
     * Scratch bounds written by Sprite.getBounds in drawTextRows.
     */
    public static int[] frameBounds = new int[4];
    /**
     * Text id and bytes of each soft-key line; setSoftKeys reloads them only when an id changes.
     */
    public static int textIndexA;
    public static byte[] textLineA;
    public static int textIndexB;
    public static byte[] textLineB;
    /**
     * Actor whose parts draw the in-game overlays such as the quest marker and popup effects; its
     * timer also paces the status card text.
     */
    public static Actor hud;
    /**
     * Time and money of the highlighted choice, shown by the list and time cards and applied on
     * travel.
     */
    public static int timeCost;
    public static int moneyChange;
    /**
     * Setup tables: partRanges gives each variant's label bounds, setupPresets the preset rows
     * being edited, and wardrobePresets the alternate outfit rows.
     */
    public static byte[][] partRanges = new byte[2][];
    public static byte[][] setupPresets = new byte[2][];
    public static byte[][] wardrobePresets = new byte[2][];
    /**
     * One bit per wardrobe preset that may be chosen. It starts with only bit 6 set, and script
     * opcode 11 unlocks others.
     */
    public static int unlockedPresets = 64;
    /**
     * 0 keeps the default outfit, and n uses wardrobe preset row n - 1.
     */
    public static int wardrobePreset;
    public static int presetIndex;
    /**
     * Index of the name character being edited, from 0 to 11 inside the 12-byte name buffer.
     */
    public static int nameCursor;
    /**
     * Help page number or setup page number, depending on the screen.
     */
    public static int pageNumber;
    /**
     * Popup style drawn over the game, with 0 for none. popupCol and popupRow name an item for
     * Actor.drawItem, or -1 for none.
     */
    public static int popupKind;
    public static int popupCol;
    public static int popupRow;
    /**
     * Random offsets for the eight hud parts that animate in some popups.
     */
    public static byte[][] flyPositions = new byte[8][2];
    /**
     * Player position saved by initPopup and restored by closePopup.
     */
    public static int[] savedPosition = new int[2];
    /**
     * Current screen transition, set by setTransition and advanced by updateTransition.
     */
    public static int transitionType;
    /**
     * Text of the open prompt and its state; promptAnswer stays 1 or 2 until the screen reads it
     * and clears it.
     */
    public static int promptTextId;
    public static int promptTextSet;
    public static int promptAnswer;
    public static int promptOpen;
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
    /**
     * Variant restored when leaving setup from its first row.
     */
    public static int previousVariant;
    /**
     * Source and target buffers for the 2x scale: 176 * 208 = 36608 and 352 * 416 = 146432
     * entries.
     */
    public static int[] pixelsSource = new int[36608];
    public static int[] pixelsTarget = new int[146432];
    /**
     * Back buffer that every screen draws into; paint scales it onto the display.
     */
    public Image canvasImage = Image.createImage(176, 208);
    public Graphics canvasGraphics = canvasImage.getGraphics();
    /**
     * Set while the setup screen shows its loading text; the variant change itself runs on the
     * next call.
     */
    public static boolean changePending = false;
    public static int changeStep;
    /**
     * -1 until the game is saved or loaded; after that, the variant to restore when continuing.
     */
    public static int savedVariant = -1;
    /**
     * Random tip shown on the location loading screen, from 0 to 49.
     */
    public static int tipIndex = 0;
    /**
     * Keeps whole resource files alive after closeResourceFile: [1] from /d0 and [2] from /r0.
     */
    public static byte[][][] packData = new byte[3][][];
    /**
     * Buttons seen by the current frame, copied from keysPressed at the start of drawScene.
     */
    public static int keysHeld;
    /**
     * Latest pressed button bit, written by keyPressed.
     */
    public static int keysPressed;
    /**
     * Buttons released before any frame saw them; drawScene clears keysPressed after such a frame.
     */
    public static int keysReleased;
    /**
     * Frames left during which keyPressed ignores presses; run counts it down once per frame.
     */
    public static int inputBlockFrames;
    /**
     * Thirteen text tables from /t0. Table 3 holds the loading tips, and tables 4 + episode hold
     * dialog texts.
     */
    private static byte[][][] textTables;
    /**
     * Name of the open resource file, so that reopening the same name does nothing.
     */
    public static String resourceName;
    public static int resourceCount;
    public static int resourceCursor;
    /**
     * Start offset of each entry; two neighbouring offsets give an entry's size.
     */
    public static int[] resourceOffsets;
    /**
     * Entries of a file opened with preload, or null while streaming.
     */
    public static byte[][] currentResources;
    public static DataInputStream resourceStream;
    /**
     * Per-sound value stored by prepareSound.
     */
    public static int[] soundFormats;
    public static String[] mimeTypes;
    public static SoundHandler soundHandler;
    /**
     * One stream per sound id from 0 to 23, wrapping that id's resource bytes.
     */
    public static ByteArrayInputStream[] soundStreams;
    public static Player player;
    /**
     * Toggled by the menus and the first prompt; playSound does nothing while it is false.
     */
    public static boolean soundEnabled;
    public static long lastSoundTime;

    /**
     * Sizes the tables for 13 text tables and 24 sounds, and lists the three MIME types known to
     * the sound code.
     */
    static
    {
        textTables = new byte[13][][];
        soundFormats = new int[24];
        mimeTypes = new String[] {"audio/midi", "audio/x-amr", "audio/x-wav"};
        soundStreams = new ByteArrayInputStream[24];
        soundEnabled = true;
        lastSoundTime = 0L;
    }

    /**
     * Makes this canvas current in full-screen mode and starts the frame thread, whose first
     * screen is the splash.
     */
    public GameCanvas()
    {
        setFullScreenMode(true);
        Display.getDisplay(GloftCANI.midlet).setCurrent(this);
        (new Thread(this)).start();
    }

    public final void resume()
    {
        // Same as showNotify but without starting a transition. The canvas stays current through a
        // pause; making it current again would make MicroEmulator hide it after showing it, which
        // would leave the loop idle.
        suspended = false;
        interrupted = true;
    }

    /**
     * Stops sound and halts drawing; frames resume only when resume or showNotify clears
     * suspended.
     */
    public static void pauseGame()
    {
        stopSound();
        suspended = true;
    }

    /**
     * Stops sound and asks the platform to open Config.appUrl when one is set, ignoring any
     * failure, then removes the canvas from the display.
     */
    public static void launchUrl()
    {
        stopSound();
        if(Config.appUrl != null)
        {
            try
            {
                GloftCANI.midlet.platformRequest(Config.appUrl);
            }
            catch(Exception exception) { }
        }
        Display.getDisplay(GloftCANI.midlet).setCurrent(null);
    }

    /**
     * The platform calls this when the canvas is hidden: the frame loop idles, sound stops, and
     * any key held at that moment is dropped.
     */
    public final void hideNotify()
    {
        suspended = true;
        stopSound();
        lockKeys(1);
    }

    public final void showNotify()
    {
        suspended = false;
        // interrupted makes the current screen redraw fully on its next frame; each screen clears
        // it when done.
        interrupted = true;
        lockKeys(1);
    }

    public final void run()
    {
        // Screen 1 starts a chain: splash, load stages, screen 17, the sound prompt, then the
        // title.
        setScreen(1, 0, 0);
        
        while(screenId != 0) 
        {
            Thread.yield();
            // While suspended is true the thread only yields and nothing is painted.
            if(!suspended)
            {
                // Counting down here is what makes lockKeys(n) ignore presses for n frames.
                if(inputBlockFrames > 0)
                {
                    inputBlockFrames--;
                }
                // previousFrameStartTime keeps the start time of the previous frame.
                previousFrameStartTime = frameStartTime;
                frameStartTime = System.currentTimeMillis();
                // repaint followed by serviceRepaints makes paint finish this frame before the
                // loop goes on.
                repaint();
                serviceRepaints();
                Thread.yield();
                // Yields until 62 ms have passed since frameStartTime, which holds the rate near
                // 16 frames per second; a frame that took longer is followed by the next one at
                // once.
                do
                    Thread.yield();
                while(System.currentTimeMillis() - frameStartTime < 62L);
            }
        }
        // Reached only after a handler has set screenId to 0.
        GloftCANI.midlet.destroyApp(true);
    }

    /**
     * Draws the frame into canvasImage through drawScene, then draws a doubled copy through the
     * Graphics passed in; that Graphics is used only for the final blit.
     */
    public final void paint(Graphics graphics)
    {
        // A repaint that arrives while a frame is still being drawn is dropped.
        if(painting)
        {
            return;
        }
        painting = true;
        drawScene(canvasGraphics);
        if(canvasGraphics != null)
        {
            try
            {
                // Scale the 176x208 back buffer up by two in both directions.
                canvasImage.getRGB(pixelsSource, 0, 176, 0, 0, 176, 208);
                // Each 176-pixel source row becomes target row 2y, with every pixel written twice
                // side by side.
                for(int y = 0; y < 208; y++)
                {
                    int srcRow = y * 176;
                    // srcRow << 2 equals y * 704, which is (2y) * 352, the start of target row 2y;
                    // for example y 1 gives 704.
                    int dstRow = srcRow << 2;
                    for(int x = 0; x < 176; x++)
                    {
                        int pixel = pixelsSource[srcRow + x];
                        pixelsTarget[dstRow + (x << 1)] = pixel;
                        pixelsTarget[dstRow + (x << 1) + 1] = pixel;
                    }

                    // Copies the widened row to row 2y + 1, 352 entries later, which doubles the
                    // image vertically.
                    System.arraycopy(pixelsTarget, dstRow, pixelsTarget, dstRow + 352, 352);
                }

            }
            catch(ArrayIndexOutOfBoundsException exception) { }
            // If getRGB failed, the pixels of the previous frame are shown again.
            graphics.drawRGB(pixelsTarget, 0, 352, 0, 0, 352, 416, false);
        }
        painting = false;
    }

    private static void drawScene(Graphics graphics)
    {
        // Freezes the button state for the whole frame, so every handler sees the same keys even
        // while key events arrive on another thread.
        keysHeld = keysPressed;
        screenGraphics = graphics;
        // Clears any clip that the previous frame left behind.
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        // Screen ids with no case draw nothing.
        switch(screenId)
        {
        default:
            break;
        case 1: 
            drawSplash();
            break;
        case 2: 
            updateSoundPrompt();
            break;
        case 5:
            updateTitleScreen();
            break;
        case 6:
            updateMainMenu();
            break;
        case 4:
            drawLoadStage();
            break;
        case 7:
            updateCharacterSetup();
            break;
        case 8:
            loadLocation();
            break;
        case 15:
            updateConfigScreen();
            break;
        case 10:
            tick();
            break;
        case 16:
            updateMainMenu();
            break;
        case 19:
            updateEndingText();
            break;
        case 13:
            updateHelp();
            break;
        case 11:
            updateMap();
            break;
        case 9:
            loadMap();
            break;
        case 12:
            updatePauseMenu();
            break;
        case 18:
            updateEndingPicture();
            break;
        case 17:
            returnToMenu();
            break;
        }
        // frameCountdown is shared by the screens; it drops by one each frame and stops at zero.
        frameCountdown--;
        if(frameCountdown < 0)
        {
            frameCountdown = 0;
        }
        // A tap released before any frame saw it is still seen for exactly one frame, and
        // keysPressed is cleared here after that frame.
        if(keysReleased != 0)
        {
            keysPressed = 0;
        }
        keysReleased = 0;
        screenGraphics = null;
    }

    private static void drawSplash()
    {
        // Stage 0 runs once: it loads the logo from /s0 and shows it for 29 frames, about 1.8 s at
        // 62 ms a frame.
        if(stage == 0)
        {
            loadResourceFile("/s0", true);
            sprites[0] = new Sprite();
            sprites[0].load(currentResources[0], 0, 0);
            closeResourceFile();
            frameCountdown = 29;
            stage++;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
        sprites[0].draw(screenGraphics, 0, 88, 104, 0, 0, 0);
        if(stage == 1)
        {
            if(frameCountdown == 0)
            {
                // Stage 2 waits one more frame before the screen changes.
                stage = 2;
                frameCountdown = 1;
            }
        } else
        if(stage == 2 && frameCountdown == 0)
        {
            // Frees the logo before the loading screen starts.
            sprites[0] = null;
            setScreen(4, 0, 0);
        }
        if(interrupted)
        {
            interrupted = false;
        }
    }

    private static void drawLoadStage()
    {
        // Stage 0 loads the texts, the /d0 data pack and every sprite bank in one frame, then sets
        // up textRenderer; each later stage takes one frame.
        if(stage == 0)
        {
            // The /t0 tables are loaded only while textTables[0] is still unset.
            if(textTables[0] == null)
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
            packData[1] = currentResources;
            fontData = currentResources[0];
            spriteIndexTable = currentResources[1];
            closeResourceFile();
            // Requests three palettes for sprite 1 before the sprite banks are loaded.
            paletteCounts[1] = 3;
            loadSpriteSets();
            flushFrameRefs();
            textRenderer = sprites[1];
            textRenderer.data = fontData;
            stage++;
        }
        // The wait text is drawn at stage 1 and again after the canvas was hidden.
        if(stage == 1 || interrupted)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            textRenderer.colorIndex = 1;
            textRenderer.drawTextBox(screenGraphics, getResourceBytes(0, 198), 0, 88, 104, 132, 156, 3);
        }
        if(stage == 1)
        {
            // Config is set up first because the parsing below tests Config.enabled.
            if(!Config.enabled)
            {
                Config.init();
            }
            // Resource 2 holds a menu count, then for each menu a 4-byte header followed by
            // header[0] row bytes, then a count-prefixed run of clock positions. For example, a
            // header starting with 3 is followed by three row codes.
            currentResources = packData[1];
            int pos = 0;
            menuRows = new byte[currentResources[2][0]][];
            byte[] header = currentResources[2];
            pos++;
            menuHeaders = new byte[header[0]][4];
            for(int idx = 0; idx < menuRows.length; idx++)
            {
                System.arraycopy(currentResources[2], pos, menuHeaders[idx], 0, 4);
                pos += 4;
                menuRows[idx] = new byte[menuHeaders[idx][0]];
                System.arraycopy(currentResources[2], pos, menuRows[idx], 0, menuRows[idx].length);
                pos += menuRows[idx].length;
            }

            if(!Config.enabled)
            {
                // Without Config, row 2 of the panel named by currentPanel (0 unless set earlier)
                // loses its enabled bit, which hides that menu entry.
                menuHeaders[currentPanel][3] &= ~4;
            }
            clockPositions = new byte[currentResources[2][pos++]];
            System.arraycopy(currentResources[2], pos, clockPositions, 0, clockPositions.length);
            int pos2 = 0;
            byte[] header2 = currentResources[6];
            pos2++;
            // Resource 6 is an unsigned script count followed by scripts, each prefixed with a
            // signed length byte, so a script holds at most 127 bytes.
            scripts = new byte[header2[0] & 0xff][];
            for(int idx2 = 0; idx2 < scripts.length; idx2++)
            {
                scripts[idx2] = new byte[currentResources[6][pos2++]];
                System.arraycopy(currentResources[6], pos2, scripts[idx2], 0, scripts[idx2].length);
                pos2 += scripts[idx2].length;
            }

            int pos3 = 0;
            byte[] header3 = currentResources[7];
            pos3++;
            // Resource 7 is a cutscene count followed, for each cutscene, by three phases, each
            // prefixed with an unsigned length byte of up to 255.
            cutscenes = new byte[header3[0]][][];
            for(int idx3 = 0; idx3 < cutscenes.length; idx3++)
            {
                cutscenes[idx3] = new byte[3][];
                for(int idx4 = 0; idx4 < 3; idx4++)
                {
                    cutscenes[idx3][idx4] = new byte[currentResources[7][pos3++] & 0xff];
                    System.arraycopy(currentResources[7], pos3, cutscenes[idx3][idx4], 0, cutscenes[idx3][idx4].length);
                    pos3 += cutscenes[idx3][idx4].length;
                }

            }

            // The remaining tables are taken by fixed entry index from the /d0 pack that
            // packData[1] keeps.
            typeThresholds = currentResources[3];
            outfits = currentResources[4];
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
            wardrobePresets[0] = currentResources[30];
            wardrobePresets[1] = currentResources[31];
            menuText = currentResources[33];
            Actor.tableData = currentResources[32];
            entryPoints = currentResources[34];
            stage++;
        } else
        if(stage == 2)
        {
            // Stage 2 wraps sound entries 0 to 23 of /n0; each call fills the slot of its own id,
            // so the order of the calls does not matter.
            loadResourceFile("/n0", true);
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
            // Stage 3 keeps the /r0 location pack and requests one palette each for sprites 2 and
            // 125.
            loadResourceFile("/r0", true);
            packData[2] = currentResources;
            closeResourceFile();
            paletteCounts[2] = 1;
            paletteCounts[125] = 1;
            flushFrameRefs();
            stage++;
        } else
        if(stage == 4)
        {
            // Stage 4 creates the white offscreen buffer and sizes the script variables (12 + 47 +
            // 14 = 73 bytes, which the save record has room for). It then loads the save, or
            // resets the game data when there is none, and moves to screen 17.
            offscreenImage = Image.createImage(176, 208);
            offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setClip(0, 0, 176, 208);
            offscreenGraphics.clipRect(0, 0, 176, 208);
            offscreenGraphics.setColor(0xffffff);
            offscreenGraphics.fillRect(0, 0, 176, 208);
            questMarker[0] = -1;
            variables[0] = new byte[12];
            variables[1] = new byte[47];
            variables[2] = new byte[14];
            saveOrLoadGame(false);
            setScreen(17, 0, 0);
        }
        // The bar grows a quarter of its 166 px per stage.
        drawProgressBar(stage, 4);
        if(interrupted)
        {
            interrupted = false;
        }
    }

    private static void returnToMenu()
    {
        // Reached only from load stage 4, where previousScreen is 4, so the sound prompt follows.
        currencyStyle = 0;
        redrawFlags = -1;
        // Screen 17 leads to the main menu when previousScreen is 6, otherwise to the title.
        if(previousScreen == 6)
        {
            setScreen(6, 0, 0);
            return;
        }
        setScreen(2, 0, 0);
    }

    private static void updateSoundPrompt()
    {
        if(stage == 0 || interrupted)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            // Opens prompt text 188 on the first frame; after an interruption the prompt is opened
            // and drawn again.
            openPrompt(188, 0);
            stage++;
        }
        updatePrompt();
        // Answer 2 (button 0x10000) turns sound on and answer 1 (button 0x8000) turns it off;
        // either answer moves on to the title.
        if(promptAnswer == 2)
        {
            soundEnabled = true;
        } else
        if(promptAnswer == 1)
        {
            soundEnabled = false;
        }
        if(promptAnswer != 0)
        {
            promptAnswer = 0;
            setScreen(5, 0, 0);
        }
        if(interrupted)
        {
            interrupted = false;
        }
    }

    /**
     * Opens a two-choice prompt with text (textSet, textId); promptOpen = 1 keeps it open and
     * promptAnswer 0 means no answer yet.
     */
    private static void openPrompt(int textId, int textSet)
    {
        promptTextId = textId;
        promptTextSet = textSet;
        promptOpen = 1;
        promptAnswer = 0;
    }

    private static void updatePrompt()
    {
        // Does nothing unless a prompt is open, so callers may run it every frame.
        if(promptOpen != 1)
        {
            return;
        }
        sprites[125].draw(screenGraphics, 34, 88, 104, 0, 0, 0);
        textRenderer.colorIndex = 0;
        textRenderer.drawTextBox(screenGraphics, getResourceBytes(promptTextSet, promptTextId), 0, 88, 104, 132, 104, 3);
        // In the pause menu the labels come from text set 1; elsewhere they come from set 0.
        if(screenId != 12)
        {
            setSoftKeys(9, 8, 0, 1);
        } else
        {
            setSoftKeys(210, 209, 1, 1);
        }
        // Forces both soft-key lines to redraw over the prompt box on every frame.
        redrawFlags |= 6;
        drawSoftKeys();
        // Both keys close the prompt with lockKeys(1), so the same press cannot also act on the
        // screen below in the next frame.
        if((keysHeld & 0x8000) != 0)
        {
            lockKeys(1);
            promptAnswer = 1;
            promptOpen = 0;
        }
        if((keysHeld & 0x10000) != 0)
        {
            lockKeys(1);
            promptAnswer = 2;
            promptOpen = 0;
        }
    }

    private static void updateTitleScreen()
    {
        if(stage == 0)
        {
            // Stage 0 draws the title art into the offscreen image once; every frame then copies
            // it back.
            sprites[2].draw(offscreenGraphics, 0, 88, 104, 0, 0, 0);
            redrawFlags = -1;
            stage++;
        }
        if(interrupted)
        {
            interrupted = false;
        }
        // Forcing -1 makes the block below run on every frame and redraw the whole title.
        redrawFlags = -1;
        if(redrawFlags == -1)
        {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.clipRect(0, 0, 176, 208);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            drawImageClipped(0, 0, 176, 208, 0, 0);
            if(frameStartTime % 1000L < 500L)
            {
                screenGraphics.setColor(0xff0000);
                // The red bar takes its width from Sprite.bounds as the last text drawing left
                // them, centred on x 88.
                screenGraphics.fillRect((176 - (Sprite.bounds[2] - Sprite.bounds[0]) - 1) / 2, 133, (Sprite.bounds[2] - Sprite.bounds[0]) + 1, 9);
                textRenderer.colorIndex = 1;
                Sprite.flash = true;
                textRenderer.drawText(screenGraphics, getResourceBytes(0, 10), 88, 134, 17);
                Sprite.flash = false;
            }
            playSound(0);
            redrawFlags = 0;
        }
        // 0x14020 combines buttons 32, 16384 and 65536, which keyToButton gives for key 53 and
        // codes 5 and 6; stage 1 skips the main menu's reload step.
        if((keysHeld & 0x14020) != 0)
        {
            setScreen(6, 1, 0);
            lockKeys(1);
        }
    }

    /**
     * Screen 6: main menu; the selected row's action code comes from menuRows.
     */
    private static void updateMainMenu()
    {
        // Stage 0 frees the level data, requests palettes and repaints the background art; stage 1
        // opens panel 0 and draws its frame into the background.
        if(stage == 0)
        {
            resetLevel();
            paletteCounts[125] = 1;
            paletteCounts[2] = 1;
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
            frameCountdown = 0;
            stage++;
        }
        if(screenId == 6 && currentPanel == 0)
        {
            playSound(0);
        }
        // With no story progress, row 0 of panel 0 is disabled with row 1 selected, and row 1 of
        // panel 11 is disabled with row 0 selected; once chapter is above 0, both rows are enabled
        // again.
        if(chapter == 0 && ((menuHeaders[0][3] & 1) != 0 || (menuHeaders[11][3] & 2) != 0))
        {
            menuHeaders[0][3] &= ~1;
            menuHeaders[0][1] = 1;
            menuHeaders[11][3] &= ~2;
            menuHeaders[11][1] = 0;
        } else
        if(chapter > 0)
        {
            menuHeaders[0][3] |= 1;
            menuHeaders[11][3] |= 2;
        }
        redrawFlags = -1;
        clipCount = 0;
        drawImageClipped(0, 0, 176, 208, 0, 0);
        drawTextRows(screenGraphics, 17, 12, 1, 125, 0, true, 0, 0);
        // While a prompt is open the menu ignores keys, and only the prompt is updated.
        if(promptOpen != 1)
        {
            if(currentPanel == 0)
            {
                setSoftKeys(0, 7, 0, 0);
            } else
            {
                setSoftKeys(4, 7, 0, 0);
            }
            drawSoftKeys();
            redrawFlags = 0;
            moveSelection(1);
            // Keeps bit 1 set while the countdown runs, so the blinking marker area is restored
            // each frame.
            if(frameCountdown > 0)
            {
                redrawFlags |= 1;
            }
            if((redrawFlags & 1) != 0)
            {
                // Stores the boxBounds[2] array itself, so this clip follows the marker bounds
                // that drawTextRows writes later.
                clipRects[clipCount++] = boxBounds[2];
            }
            // A confirm key arms a 6-frame countdown and blocks input for those frames; the switch
            // below runs the action when the countdown reads 1.
            if((keysHeld & 0x14020) != 0)
            {
                lockKeys(6);
                frameCountdown = 6;
            }
            // Back from panel 10 or 11 returns to panel 0; on panel 0 it does nothing.
            if((keysHeld & 0x8000) != 0 && (currentPanel == 10 || currentPanel == 11))
            {
                setPanel(0, 88, 75);
                redrawFlags = -1;
            }
            if(frameCountdown == 1)
            {
                // menuHeaders[currentPanel][1] is the selected row and menuRows holds that row's
                // action code.
                switch(menuRows[currentPanel][menuHeaders[currentPanel][1]])
                {
                default:
                    break;

                // Toggles sound; turning it on plays sound 23 as feedback.
                case 24:
                    soundEnabled = !soundEnabled;
                    if(!soundEnabled)
                    {
                        stopSound();
                    } else
                    {
                        playSound(23);
                    }
                    break;

                // Continue loads the saved location and restores the saved variant; screenId is 6
                // here, so setScreen does not redirect.
                case 11:
                    setScreen(8, 0, 0);
                    if(savedVariant != -1)
                    {
                        variant = savedVariant;
                    }
                    break;

                // Works only when Config is enabled: it opens screen 15 and saves linkVisited as
                // 1.
                case 16:
                    if(Config.enabled)
                    {
                        stopSound();
                        setScreen(15, 0, 0);
                        linkVisited = 1;
                        saveOrLoadGame(true);
                    }
                    break;

                case 15:
                    stopSound();
                    setScreen(13, 0, 0);
                    break;

                case 14:
                    stopSound();
                    setPanel(11, 88, 75);
                    redrawFlags = -1;
                    break;

                // An enabled row 0 means progress exists, so a confirmation prompt comes first;
                // otherwise the setup screen opens at once.
                case 12:
                    if((menuHeaders[currentPanel][3] & 1) != 0)
                    {
                        openPrompt(190, 0);
                    } else
                    {
                        setScreen(7, 0, 0);
                    }
                    break;

                case 17:
                    openPrompt(189, 0);
                    break;

                case 27:
                    openPrompt(190, 0);
                    break;
                }
            }
        } else
        {
            updatePrompt();
        }
        if(menuRows[currentPanel][menuHeaders[currentPanel][1]] == 17)
        {
            // promptAnswer is cleared each frame while such an action is selected, so one answer is
            // acted on once.
            if(promptAnswer == 2)
            {
                // Screen 0 ends run's loop, which destroys the app.
                setScreen(0, 0, 0);
            }
            promptAnswer = 0;
        } else
        if(menuRows[currentPanel][menuHeaders[currentPanel][1]] == 27)
        {
            // For 27 and 12 a yes resets the game data and saves it; 12 then opens screen 7. Either
            // answer clears the countdown.
            if(promptAnswer == 2)
            {
                resetGameData();
                saveOrLoadGame(true);
                playerName = null;
                menuHeaders[11][3] &= ~2;
                menuHeaders[11][1] = 0;
                previousRow = 1;
                frameCountdown = 0;
            } else
            if(promptAnswer == 1)
            {
                frameCountdown = 0;
            }
            promptAnswer = 0;
        } else
        if(menuRows[currentPanel][menuHeaders[currentPanel][1]] == 12)
        {
            if(promptAnswer == 2)
            {
                resetGameData();
                saveOrLoadGame(true);
                playerName = null;
                menuHeaders[11][3] &= ~2;
                menuHeaders[11][1] = 0;
                previousRow = 1;
                frameCountdown = 0;
                setScreen(7, 0, 0);
            } else
            if(promptAnswer == 1)
            {
                frameCountdown = 0;
            }
            promptAnswer = 0;
        }
        if(interrupted)
        {
            interrupted = false;
        }
    }

    /**
     * Screen 12: in-game pause menu over panel 12; its rows are resume, sound and main menu.
     */
    private static void updatePauseMenu()
    {
        // Opens panel 12 once; the game frame underneath is not redrawn while the menu is shown.
        if(stage == 0)
        {
            setPanel(12, 88, 75);
            frameCountdown = 0;
            stage++;
        }
        redrawFlags = -1;
        // The panel is drawn over the last game frame, which the screen buffer still holds.
        sprites[125].draw(screenGraphics, 0, 88, 104, 0, 0, 0);
        drawTextRows(screenGraphics, 17, 12, 1, 125, 0, true, 1, 0);
        if(promptOpen != 1)
        {
            setSoftKeys(201, 206, 1, 0);
            drawSoftKeys();
            redrawFlags = 0;
            moveSelection(1);
            if((keysHeld & 0x14020) != 0)
            {
                lockKeys(6);
                frameCountdown = 6;
            }
            // Back resumes play directly.
            if((keysHeld & 0x8000) != 0)
            {
                lockKeys(1);
                setScreen(10, 0, 0);
                // Free play shows no soft-key labels; a dialog sets its own again.
                setSoftKeys(200, 200, 1, 0);
            }
            if(frameCountdown == 1)
            {
                // The selected row of panel 12 picks the action.
                switch(menuHeaders[12][1])
                {
                default:
                    break;

                case 0:
                    setScreen(10, 0, 0);
                    setSoftKeys(200, 200, 1, 0);
                    break;

                case 1:
                    soundEnabled = !soundEnabled;
                    if(!soundEnabled)
                    {
                        stopSound();
                    } else
                    {
                        playSound(23);
                    }
                    break;

                case 2:
                    // Text 202 from set 1 asks for confirmation before leaving.
                    openPrompt(202, 1);
                    break;
                }
            }
        } else
        {
            updatePrompt();
        }
        // Only the main-menu row opens a prompt; a yes leaves the game for screen 6.
        if(promptAnswer == 2)
        {
            setScreen(6, 0, 0);
        }
        promptAnswer = 0;
        if(interrupted)
        {
            interrupted = false;
        }
    }

	/**
	 * Help pages: pageNumber is the page number. Page 8 uses a different set of soft-key labels, and
	 * advancing past page 8 leaves the help.
	 */
	private static void updateHelp() {
		int x = 88;
		int y = 104;
		// Empty except on frames that rebuild the page, when it holds the MIDlet-Version
		// application property.
		String version = "";
		// The page is rebuilt on entry and after an interruption.
		if (stage == 0 || interrupted) {
			if (stage == 0) {
				pageNumber = 0;
				stage++;
			}
			version = "V." + GloftCANI.midlet.getAppProperty("MIDlet-Version");
			textRenderer.reset();
			if (pageNumber == 8) {
				setSoftKeys(4, 3, 0, 1);
			} else {
				setSoftKeys(4, 5, 0, 1);
			}
			// Its 0x10000 bit forces the full repaint below on the same call.
			redrawFlags = 0x10006;
			interrupted = false;
		}
		// Bit 0x10000 repaints the page text once, and bits 2 and 4 make drawSoftKeys draw both
		// labels.
		if ((redrawFlags & 0x10000) != 0) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 208);
			textRenderer.colorIndex = 1;
			textRenderer.drawText(screenGraphics, getResourceBytes(0, 28 + pageNumber), x, y, 3);
			if (pageNumber == 0) {
				textRenderer.drawString(screenGraphics, version, x, 64, 3);
			}
			drawSoftKeys();
			redrawFlags &= ~0x10000;
		}
		// Any key in 0x14020 advances one page, while 0x8000 below skips the help entirely.
		if ((keysHeld & 0x14020) != 0) {
			lockKeys(1);
			pageNumber++;
			redrawFlags = 0x10006;
			// Page 8 is the last page, so its right-hand label changes.
			if (pageNumber == 8) {
				redrawFlags = 0x10006;
				setSoftKeys(4, 3, 0, 1);
			}
			if (pageNumber == 9) {
				textRenderer.cursor = 0;
				// When help was opened from the main menu, returning with stage 1 skips the menu's
				// level reset; otherwise the menu starts from stage 0.
				setScreen(6, previousScreen == 6 ? 1 : 0, 0);
			}
		}
		if ((keysHeld & 0x8000) != 0) {
			lockKeys(1);
			textRenderer.cursor = 0;
			setScreen(6, previousScreen == 6 ? 1 : 0, 0);
		}
	}

	/**
	 * Screen 15, the outside link-out module: the first key bit found, in the order tested,
	 * decides which code is passed to Config.isKeyPressed.
	 */
	private static void updateConfigScreen() {
		if (stage == 0) {
			// Stage 0 draws nothing until Config reports ready, then shows text 187 once.
			if (Config.ready) {
				Config.showMessage(getResourceString(0, 187));
				stage++;
				return;
			}
		} else {
			// Only the first matching bit is passed on. 0x400 to 0x2000 give 21 to 24, 0x14000
			// gives 25, 0x8000 gives 26, and the digit buttons 0x1 to 0x200 give 1 to 10; with no
			// key held, 0 is passed.
			int pressedKey = 0;
			if ((keysHeld & 0x400) != 0) {
				pressedKey = 21;
				lockKeys(1);
			} else if ((keysHeld & 0x800) != 0) {
				pressedKey = 32;
				lockKeys(1);
			} else if ((keysHeld & 0x1000) != 0) {
				pressedKey = 23;
				lockKeys(1);
			} else if ((keysHeld & 0x2000) != 0) {
				pressedKey = 24;
				lockKeys(1);
			} else if ((keysHeld & 0x14000) != 0) {
				pressedKey = 25;
				lockKeys(1);
			} else if ((keysHeld & 0x8000) != 0) {
				pressedKey = 26;
				lockKeys(1);
			} else if ((keysHeld & 1) != 0) {
				pressedKey = 1;
				lockKeys(1);
			} else if ((keysHeld & 2) != 0) {
				pressedKey = 2;
				lockKeys(1);
			} else if ((keysHeld & 4) != 0) {
				pressedKey = 3;
				lockKeys(1);
			} else if ((keysHeld & 8) != 0) {
				pressedKey = 4;
				lockKeys(1);
			} else if ((keysHeld & 0x10) != 0) {
				pressedKey = 5;
				lockKeys(1);
			} else if ((keysHeld & 0x20) != 0) {
				pressedKey = 6;
				lockKeys(1);
			} else if ((keysHeld & 0x40) != 0) {
				pressedKey = 7;
				lockKeys(1);
			} else if ((keysHeld & 0x80) != 0) {
				pressedKey = 8;
				lockKeys(1);
			} else if ((keysHeld & 0x100) != 0) {
				pressedKey = 9;
				lockKeys(1);
			} else if ((keysHeld & 0x200) != 0) {
				pressedKey = 10;
				lockKeys(1);
			}
			// A true answer returns to the main menu, and a message from Config ends the game
			// loop.
			if (Config.isKeyPressed(pressedKey)) {
				lockKeys(1);
				redrawFlags = 14;
				setScreen(6, 0, 0);
			}
			if (Config.message != null) {
				setScreen(0, 0, 0);
			}
			Config.draw(screenGraphics);
		}
	}


	/**
	 * Setup screen built in stages: stage 0 draws the wait text, stage 1 loads data, stage
	 * 2 draws the background. After that, each call repaints and handles keys. pageNumber is the page:
	 * 0 model, 1 parts, 2 name entry.
	 */
	private static void updateCharacterSetup() {
		// Scratch values for text ids and soft-key ids.
		int n = 0;
		int r = 0;
		if (interrupted) {
			interrupted = false;
		}
		// changeStep is cleared on every call except while the loading message is pending. That
		// lets a step stored on the previous call be applied on this one.
		if (!changePending) {
			changeStep = 0;
		}
		// Stage 0 only draws the wait text, so the heavy loading of stage 1 happens on the next
		// frame with that text already showing.
		if (stage == 0) {
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.clipRect(0, 0, 176, 208);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 208);
			textRenderer.colorIndex = 1;
			String waitText;
			// Entered from screen 10 it edits the current outfit; entered from anywhere else it
			// builds a new character.
			if (previousScreen != 10) {
				waitText = getResourceString(0, 187);
			} else {
				waitText = getResourceString(1, 219);
			}
			textRenderer.drawString(screenGraphics, waitText, 88, 183, 17);
			stage++;
			return;
		}
		if (stage == 1) {
			currentResources = packData[1];
			actorParams = currentResources[16];
			// A new character spawns only actor record 0, with variant 0; actorSlots[1] points at
			// the same actor, so both variant codes find it.
			if (previousScreen != 10) {
				resetLevel();
				spawnMask = 1L;
				variant = 0;
				loadActors();
				actorSlots[1] = actorSlots[0];
				hud = new Actor(currentResources[17]);
				setupPresets[0] = currentResources[18];
				setupPresets[1] = currentResources[19];
			} else {
				// From the game, the wardrobe rows stand in for the setup presets.
				resetLevel();
				spawnMask = 1L;
				loadActors();
				setupPresets[0] = wardrobePresets[0];
				setupPresets[1] = wardrobePresets[1];
			}
			widget = new Actor(currentResources[9]);
			partRanges[0] = currentResources[10];
			partRanges[1] = currentResources[11];
			if (previousScreen == 10) {
				System.gc();
				offscreenGraphics = offscreenImage.getGraphics();
				offscreenGraphics.setClip(0, 0, 176, 208);
				offscreenGraphics.clipRect(0, 0, 176, 208);
				offscreenGraphics.setColor(0xffffff);
				offscreenGraphics.fillRect(0, 0, 176, 208);
				pageNumber = 1;
				// Maps wardrobePreset to a preset: 0 means preset 6, n means preset n-1. The preset step
				// in the key handling below applies the inverse.
				if (wardrobePreset == 0) {
					presetIndex = 6;
				} else {
					presetIndex = wardrobePreset - 1;
				}
			} else {
				flushFrameRefs();
				pageNumber = 0;
				presetIndex = -1;
			}
			setScreenState(0);
			stage++;
		}
		// Stage 2 draws the static frame of the current page into the offscreen image; going back
		// a page resets stage to 2 so it is redrawn.
		if (stage == 2) {
			offscreenGraphics.setColor(0);
			offscreenGraphics.fillRect(0, 192, 176, 16);
			sprites[125].draw(offscreenGraphics, 2, 88, 104, 0, 0, 0);
			textRenderer.colorIndex = 1;
			int titleId = 41;
			if (previousScreen == 10) {
				titleId = 42;
			}
			textRenderer.drawText(offscreenGraphics, getResourceBytes(0, titleId), 3, 16, 20);
			// The page header is frame 43 in wardrobe mode and 3 + pageNumber otherwise.
			sprites[125].draw(offscreenGraphics, previousScreen == 10 ? 43 : 3 + pageNumber, 88, 104, 0, 0, 0);
			stage++;
		}
		if (!changePending) {
			redrawFlags = -1;
			drawImageClipped(0, 0, 176, 208, 0, 0);
			if ((pageNumber == 0 || pageNumber == 1) && previousScreen != 10) {
				widget.update();
				widget.drawPart(screenGraphics, 0, 142, 46);
			}
			if (pageNumber == 0) {
				if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
					// The highlight sits under tab 0 or tab 1: x = 26 + screenState * 54 gives 26
					// or 80.
					sprites[125].draw(screenGraphics, 6, 26 + screenState * 54, 38, 0, 0, 0);
					textRenderer.colorIndex = 1;
					textRenderer.drawText(screenGraphics, getResourceBytes(0, 51), 56, 44, 17);
					textRenderer.drawText(screenGraphics, getResourceBytes(0, 52), 108, 44, 17);
				}
				// Row 0 of page 0 picks the variant and row 1 picks the shade index.
				if (screenState == 0) {
					drawArrows(70, 108, 82);
					if (redrawFlags == -1 || (redrawFlags & 0x40000) != 0) {
						for (int k = 0; k < 2; k++) {
							if (k == variant) {
								sprites[125].draw(screenGraphics, 32, 72 + variant * 17, 73, 0, 0, 0);
							}
							sprites[125].draw(screenGraphics, 7 + k, 72 + k * 17, 73, 0, 0, 0);
						}
						textRenderer.colorIndex = 0;
						// Text 39 or 40 names the selected variant.
						textRenderer.drawText(screenGraphics, getResourceBytes(0, 39 + variant), 88, 95, 17);
					}
				} else {
					if (redrawFlags == -1 || (redrawFlags & 0x80000) != 0) {
						// Each variant owns 12 bytes of outfits, as 6 pairs of label byte and
						// option byte. Bits 4-6 of an option byte hold a 0..4 index and bits 0-3
						// hold a 0..15 shade. Example: variant 1 starts at byte 12.
						int idx = (outfits[(variant * 6 << 1) + 1] & 0x70) >> 4;
						// Sprite 4 without frames gets its palette counts and a flush before its
						// swatches are drawn.
						if (sprites[4].frames == null) {
							paletteCounts[3] = screenId != 7 ? (short) 0 : (short) -1;
							paletteCounts[4] = screenId != 7 ? (short) 0 : (short) 63;
							flushFrameRefs();
						}
						// Five swatches 8 px apart from x 71; the marker over swatch idx shows the
						// current choice.
						for (int k = 0; k < 5; k++) {
							sprites[4].colorIndex = k;
							sprites[4].draw(screenGraphics, 0, 71 + k * 8, 81, 0, 0, 0);
						}
						sprites[125].draw(screenGraphics, 16, 71 + idx * 8, 81, 0, 0, 0);
						textRenderer.colorIndex = 0;
						textRenderer.drawText(screenGraphics, getResourceBytes(0, 54 + idx), 88, 95, 17);
					}
					drawArrows(67, 113, 80);
				}
			} else if (pageNumber == 1) {
				if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
					sprites[125].draw(screenGraphics, 33, 28 + screenState * 17, 38, 0, 0, 0);
					sprites[125].draw(screenGraphics, 9 + screenState, 28 + screenState * 17, 38, 0, 0, 0);
				}
				// Row 0 of page 1 names the preset; rows 1 to 5 name a part and show its 16
				// shades.
				if (screenState == 0) {
					if (previousScreen != 10) {
						// For example, variant 1 with preset 2 uses text 59 + 5 + 2 = 66.
						n = 59 + 5 * variant + presetIndex;
					} else if (presetIndex == 6) {
						n = 43;
					} else if (presetIndex == 0) {
						n = 44 + variant;
					} else {
						n = 45 + presetIndex;
					}
					textRenderer.colorIndex = 0;
					textRenderer.drawText(screenGraphics, getResourceBytes(0, n), 38, 76, 20);
				} else {
					if (redrawFlags == -1 || (redrawFlags & 0x40000) != 0) {
						// k is the label byte of pair screenState for this variant.
						int k = outfits[(variant * 6 << 1) + (screenState << 1)] & 0xff;
						int textOffset = (variant == 0) ? 69 : 134;
						// The string index is the offset for the variant plus the label, minus the
						// first label of that variant (partRanges[variant][1]).
						n = textOffset + k - (partRanges[variant][1] & 0xff);
						textRenderer.colorIndex = 0;
						textRenderer.drawText(screenGraphics, getResourceBytes(0, n), 38, 76, 20);
					}
					if (redrawFlags == -1 || (redrawFlags & 0x80000) != 0) {
						// Sixteen shade swatches 7 px apart from x 33; the marker shows the pair's
						// shade bits.
						for (int k = 0; k < 16; k++) {
							sprites[3].colorIndex = k;
							sprites[3].draw(screenGraphics, 0, 33 + k * 7, 109, 0, 0, 0);
						}
						int shade = outfits[(variant * 6 << 1) + (screenState << 1) + 1] & 0xf;
						sprites[125].draw(screenGraphics, 16, 33 + shade * 7, 109, 0, 0, 0);
					}
					drawArrows(31, 146, 108);
				}
				// Row 5 shows no up/down arrows.
				if (screenState != 5) {
					drawUpDownArrows(88, 71, 87);
				}
			} else if (pageNumber == 2) {
				if (redrawFlags == -1 || (redrawFlags & 0x20000) != 0) {
					textRenderer.drawText(screenGraphics, getResourceBytes(0, 53), 56, 44, 17);
				}
				if (redrawFlags == -1 || (redrawFlags & 0x100000) != 0) {
					if (screenState == 0) {
						// In state 0 the whole default name is highlighted, since typing replaces
						// it, as the key handling below shows.
						screenGraphics.setColor(153);
						screenGraphics.fillRect(37, 86, nameCursor * 7 + 1, 9);
						textRenderer.colorIndex = 1;
					} else {
						textRenderer.colorIndex = 0;
					}
					// Draws one glyph per 7-px cell: setLimits restricts each drawText call to
					// character k.
					for (int k = 0; k <= nameCursor; k++) {
						Sprite.setLimits(k, k + 1);
						textRenderer.drawText(screenGraphics, playerName, 41 + k * 7, 87, 17);
					}
					// The cursor blinks under the cell being edited, except in the confirm state
					// 2.
					if (((frameStartTime % 1000L) < 500L) && screenState != 2) {
						textRenderer.colorIndex = 0;
						textRenderer.drawString(screenGraphics, "_", 41 + nameCursor * 7, 90, 17);
					}
				}
			}
			// Help text is 182 + pageNumber, 185 while confirming the name, and 186 throughout
			// wardrobe mode.
			if (redrawFlags == -1 || (redrawFlags & 0x10000) != 0) {
				n = 182 + pageNumber;
				if (pageNumber == 2 && screenState == 2) {
					n++;
				}
				if (previousScreen == 10) {
					n = 186;
				}
				textRenderer.colorIndex = 0;
				textRenderer.drawTextBox(screenGraphics, getResourceBytes(0, n), 0, 63, 160, 94, 38, 6);
			}
			drawSoftKeys();
			// The preview idles; each finished animation is replaced by a random one from 27 to
			// 30.
			Actor.player.animate(0);
			if (Actor.player.isDone(0)) {
				Actor.player.setAnimation(27 + abs(random.nextInt() % 4));
			}
			try {
				Actor.player.drawPart(screenGraphics, 0, 24, 181);
			} catch (Exception exception) {
			}
			redrawFlags = 1;
		}

		// Soft-key texts are 1 and 3 while typing; otherwise 4 and 6 for a new character, or 0 and
		// 7 for the wardrobe.
		if (pageNumber == 2 && screenState != 2) {
			n = 3;
			r = 1;
		} else {
			if (previousScreen != 10) {
				n = 6;
				r = 4;
			} else {
				n = 7;
				r = 0;
			}
		}
		setSoftKeys(r, n, 0, 1);
		// On page 1, buttons 0x404 and 0x900 step by ±2, which the change code treats as moving to
		// another preset or part label. Below, 0x1010 and 0x2040 step by ±1, which changes the
		// variant, index or shade; when both kinds are held, the later assignment wins.
		if (pageNumber == 1) {
			if ((keysHeld & 0x404) != 0) {
				changeStep = -2;
			}
			if ((keysHeld & 0x900) != 0) {
				changeStep = 2;
			}
		}
		if (pageNumber == 0 || pageNumber == 1) {
			if ((keysHeld & 0x1010) != 0) {
				changeStep = -1;
			}
			if ((keysHeld & 0x2040) != 0) {
				changeStep = 1;
			}
		}
		// Button 0x10000 finishes. Wardrobe mode returns to the level, typing moves to the confirm
		// state, and in any other case the character is created.
		if ((keysHeld & 0x10000) != 0) {
			lockKeys(1);
			if (previousScreen == 10) {
				setScreen(8, 0, 0);
			} else if (pageNumber == 2 && screenState != 2) {
				setScreenState(2);
			} else {
				// A missing, empty or placeholder name, or finishing before the name page, gives
				// the default text 37 + variant.
				if (playerName == null || playerName.length == 0 || (playerName[0] == 0) || (playerName[0] == 33) || pageNumber == 0 || pageNumber == 1) {
					playerName = getResourceBytes(0, 37 + variant);
				} else {
					// Counts the character under the cursor only when it is filled, then trims
					// playerName to exactly the entered length.
					if (playerName[nameCursor] != 0) {
						nameCursor++;
					}
					byte[] newStr = new byte[nameCursor];
					System.arraycopy(playerName, 0, newStr, 0, nameCursor);
					playerName = newStr;
				}
				// Rebuilds the actors with the final outfit, frees the setup-only tables, resets
				// and saves the game, then starts cutscene 1 on screen 10.
				loadActors();
				widget = null;
				setupPresets[0] = null;
				setupPresets[1] = null;
				partRanges[0] = null;
				partRanges[1] = null;
				setScreenState(0);
				stopSound();
				resetGameData();
				saveOrLoadGame(true);
				// The cutscene's first commands run right away while inputBlockFrames is 1, so a
				// key press that arrives meanwhile is ignored.
				inputBlockFrames = 1;
				startCutscene(1);
				setScreen(10, 0, 0);
				runCutscene();
				inputBlockFrames = 0;
			}
		}
		if ((keysHeld & 0x8000) != 0) {
			lockKeys(1);
			// Back works only for a new character; wardrobe mode leaves only through 0x10000 or
			// 0x4020.
			if (previousScreen != 10) {
				if (pageNumber == 0 && screenState == 0) {
					setScreen(6, 0, 0);
					variant = previousVariant;
				} else if (pageNumber == 2 && screenState == 0) {
					// Back on the highlighted default name clears it and starts typing.
					nameCursor = 0;
					playerName[nameCursor] = 0;
					setScreenState(1);
				} else if (pageNumber == 2 && screenState == 1) {
					// Backspace. With no letter pending (countdown 0) the cursor steps back,
					// unless it sits on a filled last cell; a pending letter only has its
					// countdown cancelled. Either way the cell under the cursor is emptied.
					if (nameCursor > 0) {
						if (frameCountdown == 0 && (nameCursor != 11 || playerName[nameCursor] == 0)) {
							nameCursor--;
						} else {
							frameCountdown = 0;
						}
						playerName[nameCursor] = 0;
					}
				} else {
					// From the confirm state or the first row of a page, the row becomes -1 and
					// the previous page opens at its last row: 2 + 4 * page - 1 gives row 1 on
					// page 0 and row 5 on page 1.
					if (pageNumber != 0 && pageNumber != 1) {
						setScreenState(-1);
					} else {
						setScreenState(screenState - 1);
					}
					if (screenState == -1) {
						pageNumber--;
						setScreenState(2 + 4 * pageNumber - 1);
						stage = 2;
					}
				}
			}
		}
		// A letter is committed when the 25-frame countdown from its last tap reaches 1, which
		// moves the cursor to a cleared cell; the cursor stops at 11.
		if (frameCountdown == 1 && nameCursor < 11) {
			nameCursor++;
			playerName[nameCursor] = 0;
		}
		// 0x3fc covers the buttons of digit keys 2 to 9.
		if (pageNumber == 2 && (keysHeld & 0x3fc) != 0 && screenState != 2) {
			if (screenState == 0) {
				nameCursor = 0;
				playerName[nameCursor] = 0;
				setScreenState(1);
			}
			// Multi-tap entry: each number key cycles through its group of letters starting at 'A'
			byte baseLetter = 'A';
			int mapLength = 0;
			// Keys 2 to 9 map to groups of 3 letters, or 4 letters for keys 7 and 9, starting at
			// A, D, G, J, M, P, T and W. Example: key 3 is j 1, so baseLetter is 'D' with 3
			// letters.
			for (int j = 0; j < 8; j++) {
				mapLength = (j == 5 || j == 7) ? 4 : 3;
				if ((keysHeld & (1 << j + 2)) != 0) {
					break;
				}
				baseLetter += mapLength;
			}
			// An empty cell takes the group's first letter, and a letter of the same group cycles
			// (D, E, F, D). A key of another group moves on to the next cell, unless the buffer is
			// full.
			if (playerName[nameCursor] == 0) {
				playerName[nameCursor] = baseLetter;
			} else if (playerName[nameCursor] >= baseLetter && (playerName[nameCursor] < baseLetter + mapLength)) {
				playerName[nameCursor]++;
				if (playerName[nameCursor] >= baseLetter + mapLength) {
					playerName[nameCursor] = baseLetter;
				}
			} else if (nameCursor < 11) {
				nameCursor++;
				playerName[nameCursor] = baseLetter;
			}
			frameCountdown = 25;
			lockKeys(1);
		} else if ((keysHeld & 0x4020) != 0 && previousScreen != 10) {
			lockKeys(1);
			// Button 0x4020 moves to the next row; passing the last row (1 on page 0, 5 on page 1)
			// opens the next page.
			if (pageNumber == 0 || pageNumber == 1) {
				setScreenState(screenState + 1);
				if (screenState == 2 + (pageNumber * 4)) {
					pageNumber++;
					// The name page starts with the default name in a 12-byte buffer and the
					// cursor on the free cell after it.
					if (pageNumber == 2) {
						byte[] str = getResourceBytes(0, 37 + variant);
						nameCursor = str.length;
						playerName = new byte[12];
						System.arraycopy(str, 0, playerName, 0, str.length);
					}
					// On the first visit to page 1, starting at preset 4 with a step of -2 makes
					// the change code below apply preset 3 in this same call, given more than 3
					// presets.
					if (pageNumber == 1 && presetIndex == -1) {
						presetIndex = 4;
						changeStep = -2;
					}
					setScreenState(0);
					stage = 2;
				}
			}
		} else if (((keysHeld & 0x4020) != 0) && (previousScreen == 10)) {
			// In wardrobe mode, 0x4020 also returns to the level.
			lockKeys(1);
			setScreen(8, 0, 0);
		}
		if (changeStep != 0) {

			lockKeys(1);
			if (pageNumber == 0) {
				// Show the loading text first; the change itself is applied on the next call
				if ((!changePending) && (screenState == 0)) {
					changePending = true;
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 176, 208);
					textRenderer.colorIndex = 1;
					textRenderer.drawString(screenGraphics, "LOADING...", 88, 183, 17);
					return;
				}
				changePending = false;
				if (screenState == 0) {
					// The variant flips between 0 and 1, and the player is rebuilt with the new
					// variant's default outfit.
					variant = variant + 1 & 1;
					Actor.player.typeId = variant;
					for (int k = 0; k < 8; k++) {
						// Slot 0 takes label 6 or 74 with one palette. Slots 1 to 6 take pairs 0
						// to 5, and slot 7 keeps its own label but takes pair 0's option.
						int label = variant != 0 ? 0x4a : 6;
						if (k == 0) {
							spriteFlags[label] = 2;
							paletteCounts[label] = 1;
						} else {
							int slot = k;
							if (k == 7) {
								slot = 1;
								label = Actor.player.slots[k];
							} else {
								label = outfits[((variant * 6) << 1) + ((slot - 1) << 1)] & 255;
							}
							byte opt = outfits[((variant * 6) << 1) + ((slot - 1) << 1) + 1];
							Actor.player.values[k] = (byte) countRef(label, opt);
						}
						Actor.player.slots[k] = (short) label;
					}
					// Resets the preset choice so that page 1 picks a default again.
					presetIndex = -1;
				} else if (screenState == 1) {
					// Changes the 0..4 index in bits 4-6 of pairs 0 to 5 with wraparound: index 4
					// with step +1 gives (4 + 1 + 5) % 5 = 0.
					for (int k = 0; k < 7; k++) {
						// Each affected slot's sprite is flagged for a palette rebuild.
						spriteFlags[Actor.player.slots[k + 1]] = 2;
						if (k != 6) {
							int value = ((outfits[(((variant * 6) << 1) + (k << 1) + 1)] & 0x70) >> 4);
							value = (value + changeStep + 5) % 5;
							outfits[(variant * 6 << 1) + (k << 1) + 1] &= ~0x70;
							outfits[(variant * 6 << 1) + (k << 1) + 1] |= value << 4;
						}
						// Slot k + 1 takes pair k; the last slot (k 6) takes the option byte of the first pair.
						byte vals = outfits[((variant * 6) << 1) + ((k % 6) << 1) + 1];
						Actor.player.values[k + 1] = (byte) countRef(Actor.player.slots[k + 1], vals);
					}
				}
			} else if (pageNumber == 1) {
				// Row 0 with a ±2 step moves to another preset.
				if ((screenState == 0) && (changeStep / 2 != 0)) {
					// setupPresets rows are 10 bytes, i.e. 5 label/option pairs, so count is the number
					// of presets.
					int count = setupPresets[0].length / 10;
					// The wardrobe allows one index more than there are preset rows, and index 6
					// maps back to wardrobePreset 0, as on entry.
					if (previousScreen == 10) {
						count++;
						do {
							// changeStep is ±2 here, so the step is ±1. Adding count twice keeps
							// the sum non-negative even from -1. Example: count 6, index 0, step
							// -1 gives (6+5)%6 = 5. The loop stops only at an index whose bit is
							// set in unlockedPresets, so at least one such bit must lie below count.
							presetIndex = (count + (presetIndex + (changeStep / 2) + count)) % count;
						} while ((unlockedPresets & 1 << presetIndex) == 0);
						if (presetIndex == 6) {
							wardrobePreset = 0;
						} else {
							wardrobePreset = presetIndex + 1;
						}
					} else {
						presetIndex = (count + (presetIndex + (changeStep / 2) + count)) % count;
					}
					// Variant 1 never lands on preset 5: one more step skips it.
					if ((variant == 1) && (presetIndex == 5)) {
						presetIndex = (count + (presetIndex + (changeStep / 2) + count)) % count;
					}
					// Slots 2 to 6 are flagged 7 before their new labels are set.
					for (int k = 2; k < 7; k++) {
						spriteFlags[Actor.player.slots[k]] = 7;
					}
					for (int k = 0; k < 5; k++) {
						int label;
						int v;
						// In the wardrobe, index 6 takes pairs 1 to 5 from the variant's own
						// outfit row.
						if ((previousScreen == 10) && (presetIndex == 6)) {
							int entry = ((variant * 6 << 1) + ((k + 1) << 1));
							label = outfits[entry] & 0xff;
							v = outfits[(entry + 1)] & 15;
						} else {
							// Row presetIndex, pair k: offset presetIndex*10 + k*2.
							int entry = presetIndex * 5 * 2 + k * 2;
							label = setupPresets[variant][entry] & 0xff;
							v = setupPresets[variant][(entry + 1)] & 15;
						}
						spriteFlags[label] = 2;
						Actor.player.slots[k + 2] = (short) label;
						int opt;
						// A new character has the preset's label and shade written into outfits.
						if (previousScreen != 10) {
							outfits[(variant * 6 << 1) + ((k + 1) << 1) + 1] &= ~0xf;
							outfits[(variant * 6 << 1) + ((k + 1) << 1) + 1] |= v;
							outfits[(variant * 6 << 1) + ((k + 1) << 1)] = (byte) label;
							opt = outfits[(variant * 6 << 1) + ((k + 1) << 1) + 1];
						} else {
							// In mode 10 the chosen shade is used for display only and is not
							// written back to outfits.
							opt = outfits[(variant * 6 << 1) + ((k + 1) << 1) + 1] & ~0xf;
							opt |= v;
						}
						Actor.player.values[(k + 2)] = (byte) countRef(label, opt);
					}

				} else if (screenState > 0) {
					// Rows 1 to 5 edit pair screenState of this variant.
					int k = (variant * 6 << 1) + (screenState << 1);
					int label;
					// A ±2 step moves the label through its allowed range and skips labels whose
					// name text is empty, so the range needs at least one non-empty name.
					if (changeStep / 2 != 0) {
						spriteFlags[Actor.player.slots[screenState + 1]] = 7;
						label = outfits[k] & 0xff;
						byte opt = outfits[(k + 1)];
						int listStart = partRanges[variant][screenState] & 0xff;
						int listEnd = partRanges[variant][(screenState + 1)] & 0xff;
						int nameLength;
						// Skip entries whose name string is empty
						do {
							int nameOffset = variant == 0 ? 69 : 134;
							// Wraps within [listStart, listEnd). Example: start 10, end 14,
							// label 10, step -1 gives 10 + (10-1-10+14-10)%4 = 13.
							label = listStart + (label + changeStep / 2 - listStart + listEnd - listStart) % (listEnd - listStart);
							nameLength = getResourceBytes(0, nameOffset + label - (partRanges[variant][1] & 0xff)).length;
						} while (nameLength < 1);
						outfits[k] = (byte) label;
						Actor.player.slots[(screenState + 1)] = (short) label;
						Actor.player.values[(screenState + 1)] = (byte) countRef(label, opt);
					} else {
						// A ±1 step cycles the shade in bits 0-3: 15 with +1 gives (15 + 1 + 16) %
						// 16 = 0.
						label = outfits[k] & 255;
						int index = outfits[(k + 1)] & 15;
						int changedPlaceholder = (index + changeStep + 16) % 16;
						outfits[(k + 1)] &= ~0xf;
						outfits[(k + 1)] |= changedPlaceholder;
						Actor.player.values[(screenState + 1)] = (byte) countRef(label, outfits[(((variant * 6) << 1) + (screenState << 1) + 1)]);
					}
				}
			}
			// Applies the palette pairs that countRef recorded for the sprites now in use.
			flushFrameRefs();
		}
	}

	/**
	 * The first argument over the second sets the width: 2 of 4 gives 83 px of a 1-px line at y
	 * 200.
	 */
	private static void drawProgressBar(int width, int height) {
		screenGraphics.setColor(0xff0000);
		screenGraphics.fillRect(5, 200, width * 166 / height, 1);
	}

	/**
	 * Runs one frame: timers first, then actor updates, then drawing. It returns early unless
	 * screenId is 10, so nothing is drawn in other modes.
	 */
	private static void tick() {
		int secondTicked = 0;
		clipCount = 0;
		// The first frame after the canvas returns opens the pause menu instead of playing.
		if (interrupted) {
			setScreen(12, 0, 0);
			interrupted = false;
			return;
		}
		// Coming back from pause with a travel menu or list panel open closes it and puts the
		// player back at its position.
		if (previousScreen == 12 && (screenState == 1 || screenState == 3)) {
			Actor.player.setPosition(Actor.player.posX[0], Actor.player.posY[0]);
			setScreenState(0);
		}
		if (screenState == 0) {
			int deltaTime = 0;
			int timeDiff;
			// Gaps of a second or more, such as after the app was hidden, are dropped, so game
			// time does not jump.
			if ((timeDiff = (int)(frameStartTime - previousFrameStartTime)) < 1000) {
				pendingMillis += timeDiff;
			}
			// At most one game second is processed per frame; surplus milliseconds stay for later
			// frames.
			if (pendingMillis > 1000) {
				if (cooldown > 0) {
					cooldown--;
				}
				if (playerStats[3] > 0) {
					playerStats[3]--;
				}
				if (playerStats[4] > 0) {
					// When the notice's wait reaches 1, it shows again for 8 seconds.
					if (playerStats[4] == 1) {
						playerStats[3] = 8;
						redrawFlags |= 0x20000;
					}
					playerStats[4]--;
				}
				pendingMillis -= 1000;
				deltaTime = 1;
			}
			// Outside cutscenes the hud gets its per-second update, and button 0x10000 opens the
			// map once any location is unlocked.
			if (cutsceneId == 0) {
				if (deltaTime != 0) {
					hud.onSecond();
					secondTicked = 1;
				}
				// secondTicked is 0 here unless a second elapsed this tick, so the second-tick
				// work wins over key 0x10000 in that frame.
				if ((keysHeld & 0x10000) != 0 && unlockedLocations != 0 && secondTicked == 0) {
					setScreen(9, 0, 0);
					lockKeys(1);
				}
			}
		}
		// Checking secondTicked keeps the back key from acting in the same frame as a second tick.
		if ((keysHeld & 0x8000) != 0 && secondTicked == 0 && (screenState == 0 || screenState == 4)) {
			stopSound();
			setScreen(12, 0, 0);
			lockKeys(1);
		}
		// A location with no stored setup re-runs its scripts in pass 3 every second, and the
		// closing hours are refreshed.
		if (secondTicked != 0 && locationStates[currentLocation] == -1) {
			activateScripts(3);
			updateDayNightFlags();
		}
		// Cutscenes advance only while no dialog is open.
		if (cutsceneId != 0 && screenState != 4) {
			runCutscene();
		}
		// firstNode heads a list linked through next. While an overlay is open, only actors
		// whose first part animation is 4, 6, 10 or 12 keep animating.
		Actor actorPtr = firstNode;
		while (actorPtr != null) {
			if (screenState == 0) {
				actorPtr.update();
			} else if (actorPtr.animStates[0] == 4 || actorPtr.animStates[0] == 6 || actorPtr.animStates[0] == 10 || actorPtr.animStates[0] == 12) {
				actorPtr.animate(0);
			}
			actorPtr = actorPtr.next;
		}
		if (screenState == 0) {
			easeViewRects();
		}
		// scrollView rebakes the background if the view has left the baked area; updateActors then
		// updates everything in the draw list.
		scrollView();
		updateActors();
		// Once per second, with no dialog offset, no transition 12 or 13 and the player in state
		// 0, the first matching global script starts.
		if (secondTicked != 0 && dialogOffset == 0) {
			if (transitionType != 12 && transitionType != 13 && Actor.player.state == 0) {
				matchScript(1);
			}
		}
		if (screenId != 10) {
			return;
		}
		// Popups other than 6 cover the play area, so the world is drawn only for 0 and 6.
		if (popupKind == 0 || popupKind == 6) {
			// Copies the visible part of the baked background: the source offset is the view's
			// position inside the baked region, drawn 16 px down below the top strip.
			drawImageClipped(viewRects[1][0] - viewRects[2][0], viewRects[1][1] - viewRects[2][1], viewRects[1][2] - viewRects[1][0], viewRects[1][3] - viewRects[1][1], 0, 16);
			screenGraphics.setClip(0, 16, viewRects[1][2] - viewRects[1][0], viewRects[1][3] - viewRects[1][1]);
			screenGraphics.clipRect(0, 16, viewRects[1][2] - viewRects[1][0], viewRects[1][3] - viewRects[1][1]);
			// Drawing order is the back layers of the node chain, then the sorted draw list, then
			// the front layers; the node layers are drawn only in free play.
			if (screenState == 0) {
				actorPtr = firstNode;
				while (actorPtr != null) {
					actorPtr.draw(screenGraphics, actorPtr.backLayer, 0 - viewRects[1][0], 16 - viewRects[1][1]);
					actorPtr = actorPtr.next;
				}
			}
			drawActors(screenGraphics, 0, 16);
			if (screenState == 0) {
				actorPtr = firstNode;
				while (actorPtr != null) {
					actorPtr.draw(screenGraphics, actorPtr.frontLayer, 0 - viewRects[1][0], 16 - viewRects[1][1]);
					actorPtr = actorPtr.next;
				}
			}
			// The marker uses animation 5 when the player stands on the marked hotspot and 4
			// otherwise; hotspot bytes are half-scale, so they are doubled, with 16 px added for
			// the top strip.
			if (questMarker[0] == currentLocation && screenState == 0 && cutsceneId == 0 && Actor.player.state != 2 && transitionType != 13 && transitionType != 12) {
				int spriteId = 4;
				if (Actor.mapIndex == questMarker[1]) {
					spriteId = 5;
				}
				hud.setAnim(hud.partCount - 1, spriteId);
				hud.animate(hud.partCount - 1);
				// Flag 4 is cleared only around this draw and set again afterwards.
				hud.flags[hud.partCount - 1] &= ~4;
				hud.drawPart(screenGraphics, hud.partCount - 1, (hotspots[questMarker[1]][2] & 0xFF) << 1, ((hotspots[questMarker[1]][3] & 0xFF) << 1) + 16);
				hud.flags[hud.partCount - 1] |= 4;
			}
			if (popupKind == 6) {
				drawPopup();
			}
			updateTransition(0);
			screenGraphics.setClip(0, 0, 176, 208);
			screenGraphics.clipRect(0, 0, 176, 208);
		} else {
			drawPopup();
		}
		switch (screenState) {
			case 1: {
				// Panels 3 to 9 show a destination list with the week strip and time card; panel 2
				// is the list of categories.
				if (currentPanel != 2) {
					drawWeekStrip(screenGraphics);
					drawTimeCard(screenGraphics);
					moveSelection(1);
					if ((keysHeld & 0x14020) != 0) {
						lockKeys(6);
						frameCountdown = 6;
					}
					if (frameCountdown == 1) {
						// If clock[0] plus moneyChange would go negative, the text at offset 232 is
						// shown instead of travelling.
						if (clock[0] + moneyChange < 0) {
							openMessageBox(232);
						} else {
							// Travel starts by putting the player in state 3 with timer 10 and the
							// panel as the target.
							Actor.targetLevel = currentPanel;
							Actor.player.state = 3;
							Actor.player.timer = 10;
							setScreenState(0);
						}
					}
					// Back from a destination list returns to panel 2.
					if ((keysHeld & 0x8000) != 0) {
						setPanel(2, 0, 0);
						lockKeys(1);
					}
				} else {
					drawWeekStrip(screenGraphics);
					moveSelection(1);
					moveSelection(2);
					if ((keysHeld & 0x14020) != 0) {
						lockKeys(6);
						frameCountdown = 6;
					}
					if (frameCountdown == 1) {
						// Only for destination 9, bit 0x10 of menuHeaders[9][3] is set or cleared
						// before the panel opens. When it is cleared, a value of 4 in
						// menuHeaders[9][1] is lowered to 3.
						final int dest = 3 + menuHeaders[currentPanel][1];
						if (dest == 9) {
							if (variables[0][11] != 0 && Actor.target.typeId != 12) {
								menuHeaders[9][3] |= 0x10;
							} else {
								menuHeaders[9][3] &= ~0x10;
								if (menuHeaders[9][1] == 4) {
									menuHeaders[9][1] = 3;
								}
							}
						}
						// Category row r opens panel 3 + r.
						setPanel(3 + menuHeaders[currentPanel][1], 79, 46);
					}
					// Back from panel 2 closes the menu and puts the player back.
					if ((keysHeld & 0x8000) != 0) {
						Actor.player.setPosition(Actor.player.posX[0], Actor.player.posY[0]);
						setScreenState(0);
						lockKeys(1);
					}
				}
				setSoftKeys(201, 206, 1, 0);
				break;
			}
			case 2: {
				drawMessageBox();
				setSoftKeys(200, 204, 1, 0);
				break;
			}
			case 3: {
				drawListPanel(screenGraphics);
				moveSelection(1);
				if ((keysHeld & 0x14020) != 0) {
					lockKeys(6);
					frameCountdown = 6;
				}
				if (frameCountdown == 1) {
					// Row r of the list picks byte mapColumn + 1 + r of the current hotspot, and
					// the player acts on that entry.
					final int entry = hotspots[Actor.mapIndex][Actor.mapColumn + 1 + menuHeaders[currentPanel][1]] & 0xFF;
					setScreenState(0);
					Actor.player.activate(entry);
				}
				if ((keysHeld & 0x8000) != 0) {
					Actor.player.setPosition(Actor.player.posX[0], Actor.player.posY[0]);
					setScreenState(0);
					lockKeys(1);
				}
				setSoftKeys(201, 206, 1, 0);
				break;
			}
			case 4: {
				// -1 means the menu closes. The choice is applied by dialogMode, and dialogTextId
				// and speakerIndex are reset at the end.
				if (advanceDialogPage() == -1) {
					setScreenState(0);
					if (dialogMode == 1) {
						closePopup();
					} else if (dialogMode == 3) {
						// A cutscene dialog with a speaker is recorded once when recordDialog is
						// set.
						if (speakerIndex >= 0 && recordDialog) {
							lastDialog[0] = (byte)dialogTextId;
							lastDialog[1] = (byte)speakerIndex;
							recordDialog = false;
						}
					} else if (dialogMode == 2) {
						// A script dialog runs its script's actions only after it has been read to
						// the end.
						executeScript();
						if (speakerIndex >= 0) {
							if (cooldowns[3] == 2) {
								actorDialogs[speakerIndex][0] = (short)dialogTextId;
								actorDialogs[speakerIndex][1] = cooldowns[1];
								actorDialogs[speakerIndex][2] = cooldowns[2];
								cooldowns[3] = 0;
								lastDialog[0] = (byte)dialogTextId;
								lastDialog[1] = (byte)speakerIndex;
								for (int idx = 0; idx < playerStats.length; ++idx) {
									playerStats[idx] = 0;
								}
							} else {
								// The chained assignment zeroes both actorDialogs[speakerIndex][1] and
								// [2].
								actorDialogs[speakerIndex][2] = (actorDialogs[speakerIndex][1] = 0);
							}
							if (playerStats[0] == 2) {
								playerStats[5] = (short)dialogTextId;
								playerStats[0] = 0;
								playerStats[3] = 8;
								playerStats[4] = 2;
							}
							if (recordDialog) {
								lastDialog[0] = (byte)dialogTextId;
								lastDialog[1] = (byte)speakerIndex;
								recordDialog = false;
							}
						}
					} else if (dialogMode == 5) {
						setSoftKeys(200, 200, 1, 0);
						setScreenState(1);
						setPanel(2, 0, 0);
					}
					dialogTextId = 0;
					speakerIndex = 0;
				} else {
					if (dialogMode == 5 || dialogMode == 6) {
						drawDialogPage(2, dialogTextId);
					} else if (dialogMode == 7) {
						drawDialogPage(1, dialogTextId);
					} else {
						// The other modes use the dialog table of the current episode.
						drawDialogPage(4 + episode, dialogTextId);
					}
					Actor.dialogActive = false;
				}
				// The last argument is 1 unless cutsceneId and popupKind are both 0.
				setSoftKeys(208, 204, 1, cutsceneId == 0 && popupKind == 0 ? 0 : 1);
				break;
			}
		}
		if (screenState == 0 && cutsceneId == 0) {
			if (Actor.target != null && Actor.target.state == 4 && Actor.player.state != 3 && popupKind == 0) {
				// The status card sits at y 58 when the target is more than 110 px down the view,
				// and at 178 otherwise.
				final int statusY = Actor.target.posY[0] - viewRects[1][1] > 110 ? 58 : 178;
				drawStatusCard(Actor.target.typeId, 88, statusY, false, true);
			} else if ((redrawFlags & 0x20000) != 0) {
				// The notice plays sound 16 while its seconds are 7 or more and draws its text
				// while 1 to 6 remain. When they run out, the next showing is scheduled in 60
				// seconds.
				if (playerStats[3] >= 7) {
					playSound(16);
				} else if (playerStats[3] == 0) {
					playerStats[4] = 60;
					redrawFlags &= ~0x20000;
				} else {
					sprites[124].draw(screenGraphics, 56, 88, 174, 0, 0, 0);
					textRenderer.colorIndex = 0;
					Sprite.setTextArgs(playerStats[1], playerStats[2]);
					textRenderer.drawText(screenGraphics, getResourceBytes(4 + episode, playerStats[5]), 88, 174, 17);
				}
			}
		}
		// previousScreenState holds the previous screenState from setScreenState. A nonzero value forces one full
		// redraw after an overlay closes.
		if (screenState == 0 && previousScreenState != 0) {
			setSoftKeys(200, 200, 1, 0);
			redrawFlags |= 0x180000;
			previousScreenState = 0;
		}
		// previousScreen keeps the mode before the last setScreen. The first frame in mode 10 sets the
		// redraw flags.
		if (screenId == 10 && previousScreen != 10) {
			redrawFlags |= 0xC0000;
			if (screenState == 0) {
				redrawFlags |= 0x100000;
			}
			previousScreen = 10;
		}
		if (dialogOffset != 0 && screenState == 0) {
			redrawFlags |= 0x1C0000;
		}
		if (cutsceneId == 0) {
			// While actors are busy the soft keys are blank and the strips redraw each frame.
			if (Actor.busyCount > 0) {
				setSoftKeys(200, 200, 1, 1);
				redrawFlags |= 0x1C0000;
			} else if (screenState == 0 && (redrawFlags & 0x100000) == 0) {
				redrawFlags |= 0x1000000;
			}
		} else if (Actor.busyCount == 0) {
			if (screenState == 4) {
				setSoftKeys(208, 204, 1, 1);
			} else {
				setSoftKeys(208, 200, 1, 1);
			}
		} else {
			redrawFlags |= 0x1C0000;
		}
		if (screenState == 0 && (transitionType == 12 || transitionType == 13)) {
			redrawFlags |= 0x1C0000;
		}
		// During a cutscene the bottom line shows "0:" plus text 205; button 1 (key 48) skips to
		// the cutscene's last phase in runCutscene.
		if (cutsceneId != 0 && Actor.busyCount == 0) {
			if (screenState != 4) {
				textRenderer.colorIndex = 1;
				textRenderer.drawString(screenGraphics, "0: " + getResourceString(1, 205), 88, 197, 17);
			} else {
				redrawFlags |= 0x80006;
			}
		}
		hud.update();
		drawSoftKeys();
		updateTransition(1);
		// Chapter 147 with no wait left leads to the ending picture.
		if (cooldown == 0 && chapter == 147) {
			setScreen(18, 0, 0);
		}
	}
	
	/**
	 * Shows text offset from set 1 in a box until a confirm key or 0x10000 closes it.
	 */
	public static void openMessageBox(final int offset) {
		messageTextId = offset;
		setSoftKeys(200, 200, 1, 0);
		setScreenState(2);
	}
	
	/**
	 * The box stays up while screenState is 2; both close keys are locked so they do not act again
	 * in the next frame.
	 */
	private static void drawMessageBox() {
		sprites[124].draw(screenGraphics, 40, 88, 104, 0, 0, 0);
		textRenderer.drawTextBox(screenGraphics, getResourceBytes(1, messageTextId), 0, 88, 114, 163, 38, 3);
		if ((keysHeld & 0x4020) != 0 || (keysHeld & 0x10000) != 0) {
			lockKeys(1);
			setScreenState(0);
		}
	}
	
	/**
	 * Returns -1 only when a confirm key is held while nextPageStart is -1. Otherwise the key advances
	 * pageStart to nextPageStart.
	 */
	private static int advanceDialogPage() {
		if ((keysHeld & 0x4020) != 0 || (keysHeld & 0x10000) != 0) {
			lockKeys(1);
			if (nextPageStart == -1) {
				nextPageStart = 0;
				pageStart = 0;
				return -1;
			}
			pageStart = nextPageStart;
		}
		return 0;
	}
	
	private static void drawDialogPage(final int textGroup, final int textId) {
		sprites[124].draw(screenGraphics, 40, 88, 151, 0, 0, 0);
		textRenderer.colorIndex = 0;
		if (dialogMode == 4) {
			Sprite.setTextArgs(cooldowns[1], cooldowns[2]);
		}
		// nextPageStart takes the value returned by drawTextBox, which advanceDialogPage then compares with
		// -1.
		nextPageStart = textRenderer.drawTextBox(screenGraphics, getResourceBytes(textGroup, textId), pageStart, 4, 153, 163, 38, 20);
		// Keeping hud.timer at 15 makes drawStatusCard show the speaker's name rather than the
		// scrolling text.
		hud.timer = 15;
		// The page arrow moves 1 px every half second, between x 169 and 170.
		sprites[125].draw(screenGraphics, 27, 169 + (int)(frameStartTime % 1000L / 500L), 183, 1, 0, 0);
		drawStatusCard(speakerIndex, 88, 151, false, true);
	}
	
	/**
	 * Draws the card for actor id at (x, y): a frame, an icon, the name or scrolling text, a slot
	 * icon and a portrait. It always returns 0.
	 */
	private static int drawStatusCard(final int id, final int x, final int y, final boolean expanded, final boolean showPortrait) {
		int portraitIndex = -1;
		int slotIndex = -1;
		final int offsetX = expanded ? 8 : 0;
		final int portraitShift = expanded ? 15 : 0;
		final int code = remapCode(id);
		int displayCode = code;
		int keyCode = code;
		// Codes 33 and 35 are looked up in the thresholds as 32 and 34.
		if (code == 33 || keyCode == 35) {
			--keyCode;
		}
		if (keyCode > 1) {
			// slotIndex is the index of the last threshold not above the code, and a portrait
			// exists only when the code equals that threshold. With thresholds 2, 5, 9, code 5
			// gives slot 1 with portrait 1, and code 6 gives slot 1 with no portrait.
			if ((slotIndex = countThresholdsBelow(keyCode) - 1) < 9) {
				if (keyCode == typeThresholds[slotIndex]) {
					portraitIndex = slotIndex;
					// For variant 1, codes 32 and 34 shift the portrait by +1 and -1.
					if (keyCode == 32 && variant == 1) {
						++portraitIndex;
					}
					if (keyCode == 34 && variant == 1) {
						--portraitIndex;
					}
				}
			} else {
				slotIndex = -1;
			}
		}
		if (displayCode > 1) {
			int flagBit;
			// frame variant per code, packed as bit tables
			if (displayCode < 32) {
				flagBit = -131056574 >> displayCode & 0x1;
			} else {
				flagBit = 22534 >> displayCode - 32 & 0x1;
			}
			sprites[124].draw(screenGraphics, 42 + flagBit, x - offsetX, y, 0, 0, 0);
			Actor.drawIcon(displayCode, x + 80, y - 16, offsetX);
			textRenderer.colorIndex = 0;
			// While hud.timer is above 2 the name from text set 2 shows. Otherwise, for a target
			// in state 4, text 48 + code - 2 scrolls left 6 px each time hud.timer reads 0 and
			// wraps after length + 10 steps.
			if (hud.timer > 2) {
				if (expanded) {
					final int textOffset = showPortrait && portraitIndex >= 0 ? -25 : -44;
					textRenderer.drawText(screenGraphics, getResourceBytes(2, displayCode), x + textOffset - offsetX, y - 13, 20);
				} else {
					textRenderer.drawText(screenGraphics, getResourceBytes(2, displayCode), x + 28, y - 13, 24);
				}
			} else if (Actor.target != null && Actor.target.state == 4) {
				final byte[] resourceBytes = getResourceBytes(2, 48 + displayCode - 2);
				if (hud.timer == 0) {
					hud.scrollPos++;
					if (hud.scrollPos >= resourceBytes.length + 10) {
						hud.scrollPos = 0;
					}
					hud.timer = 2;
				}
				int extraWidth;
				// The scroll window is 64 px wide, or 74 when no slot icon is shown.
				if (slotIndex >= 0 && slotIndex <= 5) {
					extraWidth = 0;
				} else {
					extraWidth = 10;
				}
				screenGraphics.setClip(x + 28 - 64 - extraWidth, y - 13, 64 + extraWidth, 9);
				screenGraphics.clipRect(x + 28 - 64 - extraWidth, y - 13, 64 + extraWidth, 9);
				textRenderer.drawText(screenGraphics, resourceBytes, x + 28 - hud.scrollPos * 6, y - 13, 20);
				screenGraphics.setClip(0, 0, 176, 208);
				screenGraphics.clipRect(0, 0, 176, 208);
			}
			if (slotIndex >= 0 && slotIndex <= 5) {
				if (!expanded) {
					sprites[124].draw(screenGraphics, 34 + slotIndex, x - 52 - offsetX, y - 20, 0, 0, 0);
				} else if (showPortrait && portraitIndex >= 0) {
					sprites[124].draw(screenGraphics, 157, x + 64 - offsetX, y - 37, 0, 0, 0);
					sprites[124].draw(screenGraphics, 34 + slotIndex, x + 64 - offsetX, y - 37, 0, 0, 0);
					textRenderer.colorIndex = 0;
					textRenderer.drawText(screenGraphics, getResourceBytes(1, 168 + slotIndex), x + 64 - offsetX, y - 31, 24);
				}
			}
			if (expanded) {
				if (showPortrait && portraitIndex >= 0) {
					sprites[125].draw(screenGraphics, 7 + flagBit, x - 27 - offsetX, y - 37, 0, 0, 0);
				} else {
					sprites[125].draw(screenGraphics, 7 + flagBit, x - 66 - offsetX, y - 19, 0, 0, 0);
				}
			}
		}
		// A portrait needs its sprite loaded; an empty slot shows none.
		if (showPortrait && portraitIndex >= 0 && sprites[126 + portraitIndex] != null) {
			sprites[124].draw(screenGraphics, 44, x + portraitShift, y, 0, 0, 0);
			sprites[126 + portraitIndex].draw(screenGraphics, 0, x - 83 + portraitShift, y - 34, 0, 0, 0);
		}
		return 0;
	}
	
	public static void setScreen(final int screenId, final int stage, final int frameCountdown) {
		// A request for screen 8 from mode 10 while cutsceneId is 0 starts transition 12 instead. The
		// current mode is left unchanged.
		if (GameCanvas.screenId == 10 && screenId == 8 && cutsceneId == 0) {
			setTransition(12);
			return;
		}
		// Records the old screen, then resets stage and the countdown to the given values.
		previousScreen = GameCanvas.screenId;
		GameCanvas.screenId = screenId;
		GameCanvas.stage = stage;
		GameCanvas.frameCountdown = frameCountdown;
	}
	
	/**
	 * previousScreenState stores the overlay being left so that tick can react once to the change.
	 */
	public static void setScreenState(final int screenState) {
		previousScreenState = GameCanvas.screenState;
		GameCanvas.screenState = screenState;
	}
	
	/**
	 * Fills a rectangle, then a rounded rectangle of height roundHeight centred on its bottom edge
	 * so the bottom bulges: y 0, height 88 and round 30 span 73 to 103.
	 */
	private static void drawRoundedBox(final Graphics graphics, final int color, final int bottomColor, final int x, final int y, final int width, final int height, final int roundHeight) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(bottomColor);
		graphics.fillRoundRect(x, y + height - (roundHeight >> 1), width, roundHeight, width, roundHeight);
	}
	
	/**
	 * Saves the player's and slot 39's animations and the player position for closePopup to
	 * restore. stage 0 makes drawPopup build its background once.
	 */
	private static void initPopup(final int popupType, final int strip, final int line, final int animation) {
		stage = 0;
		popupKind = popupType;
		popupCol = strip;
		popupRow = line;
		if (animation != -1) {
			openDialog(animation, -1, 1);
		}
		Actor.savedAnims[0] = Actor.player.animStates[0];
		if (actorSlots[39] != null) {
			Actor.savedAnims[1] = actorSlots[39].animStates[0];
		}
		savedPosition[0] = Actor.player.posX[0];
		savedPosition[1] = Actor.player.posY[0];
	}
	
	/**
	 * Undoes initPopup: the saved animations and position come back, and every hud part gets bit
	 * 4. On screen 8 the player's animation is left as loaded.
	 */
	private static void closePopup() {
		needsRedraw = true;
		popupKind = 0;
		for (int i = 0; i < hud.partCount; ++i) {
			hud.flags[i] |= 0x4;
		}
		if (screenId != 8) {
			Actor.player.setAnimation(Actor.savedAnims[0] & 0xFF);
		}
		if (actorSlots[39] != null) {
			actorSlots[39].setAnimation(Actor.savedAnims[1] & 0xFF);
		}
		Actor.player.posX[0] = savedPosition[0];
		Actor.player.posY[0] = savedPosition[1];
	}
	
	private static void drawPopup() {
		// Layout bits: 1 gives a black background and a full player draw, 2 one box, 8 two boxes
		// with the player centred in animation 44, 4 sprite frames 144 and 145 with text 220, 0x10
		// two side boxes, and 0x40 eight random hud animations. Popup 3 gives 108 = 4 + 8 + 32 +
		// 64.
		int layout = 0;
		if (popupKind == 1) {
			layout = 1;
		} else if (popupKind == 2) {
			layout = 3;
		} else if (popupKind == 3) {
			layout = 108;
			playSound(20);
		} else if (popupKind == 4) {
			layout = 76;
			playSound(20);
		} else if (popupKind == 5) {
			layout = 124;
			playSound(20);
		} else if (popupKind == 6) {
			layout = 32;
		}
		// The background goes into the offscreen image once, at the stage 0 that initPopup sets.
		if (stage == 0) {
			if ((layout & 0x1) != 0) {
				offscreenGraphics.setColor(0);
				offscreenGraphics.fillRect(0, 0, 176, 176);
			} else if ((layout & 0x4) != 0) {
				sprites[124].draw(offscreenGraphics, 144, 88, 88, 0, 0, 0);
			}
			if ((layout & 0x2) != 0) {
				drawRoundedBox(offscreenGraphics, 8546346, 16445296, 56, 0, 64, 88, 30);
			}
			if ((layout & 0x8) != 0) {
				drawRoundedBox(offscreenGraphics, 8543073, 7505042, 45, 0, 86, 88, 42);
				drawRoundedBox(offscreenGraphics, 16741397, 16772470, 56, 0, 64, 88, 30);
			}
			if ((layout & 0x10) != 0) {
				drawRoundedBox(offscreenGraphics, 3103937, 7319537, 0, 0, 32, 98, 20);
				drawRoundedBox(offscreenGraphics, 3103937, 7319537, 144, 0, 32, 98, 20);
			}
			if ((layout & 0x4) != 0) {
				sprites[124].draw(offscreenGraphics, 145, 88, 88, 0, 0, 0);
				textRenderer.colorIndex = 1;
				textRenderer.drawString(offscreenGraphics, getResourceString(1, 220), 88, 10, 17);
			}
			++stage;
		}
		// Popup 6 draws over the live world instead of copying the background.
		if (popupKind != 6) {
			drawImageClipped(0, 0, 176, 176, 0, 16);
		}
		if ((layout & 0x1) != 0) {
			Actor.player.animate(0);
			Actor.player.draw(screenGraphics, 0, 0, 0);
		} else if ((layout & 0x8) != 0) {
			Actor.player.setAnimation(44);
			Actor.player.animate(0);
			Actor.player.drawPart(screenGraphics, 0, 88, 104);
		}
		if ((layout & 0x40) != 0) {
			// A part not yet in animation 19 gets it with fresh random offsets and is drawn from
			// the next frame on. x = 10 * (i / 2), shifted by 20 for odd i, plus 0..9, so i 3
			// gives 30 plus 0..9; y = 5 * (i / 2) plus 0..4.
			for (int i = 0; i < 8; ++i) {
				if (hud.animStates[i] != 19) {
					hud.setAnim(i, 19);
					flyPositions[i][0] = (byte)(10 * (i / 2) - sign(i - 4) * 2 * 10 * (i % 2) + abs(random.nextInt() % 10));
					flyPositions[i][1] = (byte)(5 * (i / 2) + abs(random.nextInt() % 5));
				} else {
					hud.flags[i] &= ~4;
					hud.animate(i);
					// Each part is drawn twice, at x 5 and x 131 plus its offset.
					hud.drawPart(screenGraphics, i, 5 + flyPositions[i][0], 135 + (flyPositions[i][1] & 0xFF));
					hud.drawPart(screenGraphics, i, 131 + flyPositions[i][0], 135 + (flyPositions[i][1] & 0xFF));
					// A finished animation resets the part, so it restarts with new offsets.
					if (hud.isDone(i)) {
						hud.animStates[i] = 0;
					}
				}
			}
		}
		// popupCol -1 means no item is shown.
		if (popupCol != -1) {
			Actor.drawItem(popupCol, popupRow, 0, 43, 132, variables[popupRow][popupCol], -1, 1);
		}
	}
	
	/**
	 * Transitions 12 and 13 last 4 frames of frameCountdown; other types set no countdown here.
	 */
	private static void setTransition(final int type) {
		transitionType = type;
		// Transitions 7 to 10 also start a 15-second cooldown.
		if (transitionType == 7 || transitionType == 8 || transitionType == 9 || transitionType == 10) {
			frameCountdown = 15;
			cooldown = 15;
		}
        else if (transitionType == 12 || transitionType == 13) {
			frameCountdown = 4;
		}
	}

    /**
     * tick calls this twice per frame: type 0 after the world is drawn and type 1 at the end of
     * the frame.
     */
    private static void updateTransition(int type) {
        if (type == 1 && (transitionType == 7 || transitionType == 8)) {
            // frameCountdown is expected to run from 10 to 0. Type 7 shrinks the bars as it falls and
            // type 8 grows them. Each bar covers half of the 208-pixel height at full progress,
            // e.g. frameCountdown 3 on type 7 gives 3*104/10 = 31 pixels.
            int progress = transitionType == 7 ? frameCountdown : 10 - frameCountdown;
            int height = progress * 104 / 10;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, height);
            screenGraphics.fillRect(0, 208 - height, 176, height);
            if (frameCountdown == 0) {
                cooldown = 0;
                setTransition(0);
                return;
            }
            // Holding cooldown at 1 keeps scripts and cutscenes from starting while the bars run.
            cooldown = 1;
            return;
        }
        // Type 10 releases the cooldown once its countdown ends; type 9 leaves it alone.
        if (type == 0 && (transitionType == 9 || transitionType == 10)) {
            if (frameCountdown == 0 && transitionType == 10) {
                cooldown = 0;
                return;
            }
        } else if (type == 1 && (transitionType == 12 || transitionType == 13)) {
            cooldown = 1;
            if (frameCountdown == 0) {
                if (transitionType == 12) {
                    // Passing through screen 0 first makes screenId differ from 10, so the
                    // following setScreen(8) reloads the location instead of being turned into
                    // transition 12 again.
                    setScreen(0, 0, 0);
                    setScreen(8, 0, 0);
                }
                setTransition(0);
                setSoftKeys(200, 200, 1, 0);
            }
        }
    }

    /**
     * Prepares a dialog with its text id and speaker: the pages start at 0 and the speaker's bit
     * is set in Actor.activeMask. Except in mode 8, the dialog overlay (state 4) opens with the
     * notice fields cleared.
     */
    public static void openDialog(int id, int actorCode, int mode) {
        dialogTextId = id;
        nextPageStart = 0;
        pageStart = 0;
        speakerIndex = remapCode(actorCode);
        Actor.activeMask |= 1L << speakerIndex;
        if (mode == 2 && speakerIndex > 0) {
            actorDialogs[speakerIndex][2] = 0;
            actorDialogs[speakerIndex][1] = 0;
        }
        dialogMode = mode;
        if (mode != 8) {
            setScreenState(4);
            playerStats[3] = 0;
            playerStats[0] = 0;
            cooldowns[3] = 0;
        }
    }

    // Runs the action list that follows the condition header of the current script.
    private static void executeScript() {
        // Actions start at header length + 5: past the condition bytes, past the three bytes that
        // matchScript reads, and past one more.
        int pos = 1 + (scripts[scriptIndex][0] + 4);
        while (pos < scripts[scriptIndex].length) {
            // Each action is an opcode, a type, a size and a param byte; some opcodes read one or
            // two more bytes.
            byte opcode = scripts[scriptIndex][pos++];
            byte type = scripts[scriptIndex][pos++];
            byte size = scripts[scriptIndex][pos++];
            int param = scripts[scriptIndex][pos++] & 0xff;
            switch (type) {
                case 0:
                    switch (opcode) {
                        case 0:
                            // A new chapter clears every actor's stored dialog and makes this
                            // script the start of later scans.
                            chapter = param;
                            for (int i = 0; i < 47; i++) {
                                for (int j = 0; j < 3; j++) {
                                    actorDialogs[i][j] = 0;
                                }
                            }
                            firstScript = scriptIndex;
                            continue;
                        case 1:
                            scriptFlags = param;
                            continue;
                        case 2:
                            cooldown = param;
                            continue;
                        case 5:
                            startCutscene(param);
                            continue;
                        case 7:
                            variables[1][param] = scripts[scriptIndex][pos++];
                            // By Java precedence this clears itemBounds whenever param is 14, or
                            // when variable 6 is set to 0.
                            if (variables[1][param] == 0 && param == 6 || param == 14) {
                                for (int i = 0; i < itemBounds.length; i++) {
                                    for (int j = 0; j < itemBounds[i].length; j++) {
                                        itemBounds[i][j] = 0;
                                    }
                                }
                            }
                            continue;
                        case 11:
                            unlockedPresets |= 1 << param;
                            continue;
                        case 13:
                            locationStates[param] = scripts[scriptIndex][pos++];
                            break;
                        case 17:
                            break;
                        case 18:
                            itemIds[param] = scripts[scriptIndex][pos++];
                            continue;
                        case 19:
                            questMarker[0] = (byte) param;
                            // A stored byte 255 reads back as -1 and hides the marker.
                            questMarker[1] = (byte) (scripts[scriptIndex][pos++] & 0xff);
                            if (questMarker[1] == -1) {
                                questMarker[0] = -1;
                            }
                            continue;
                        case 20:
                            markedLocation = param;
                            continue;
                        case 22:
                            {
                                int index = remapCode(param);
                                walkingActors |= 1L << index;
                                // Opcode 22 sends the actor to (0, 0), and opcode 23 sends it to
                                // the current location's entry point.
                                actorSlots[index].targetX = 0;
                                actorSlots[index].targetY = 0;
                                Actor.delay = 100;
                                continue;
                            }
                        case 23:
                            {
                                int index = remapCode(param);
                                walkingActors |= 1L << index;
                                // entryPoints holds two bytes per location at half scale. A
                                // stored 0x50 places the actor at 160.
                                actorSlots[index].targetX = (entryPoints[currentLocation << 1] & 0xff) << 1;
                                actorSlots[index].targetY = (entryPoints[(currentLocation << 1) + 1] & 0xff) << 1;
                                continue;
                            }
                        case 25:
                            dialogOffset = param;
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
                            // A 2-byte param is little-endian: bytes 0x34, 0x12 give 0x1234.
                            if (size == 2) {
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
                            // Type 5 passes values as given and type 6 negates them; size 3 makes
                            // a 16-bit value.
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
        // While a wait runs, nothing matches.
        if (cooldown > 0) {
            return false;
        }
        for (int index = firstScript; index < scripts.length; index++) {
            int pos = 1;
            byte headerLength = scripts[index][0];
            boolean matched = true;
            // Each condition is type, op, size and id bytes, and some types read extra bytes; the
            // final id is the value compared.
            while (pos < headerLength + 1) {
                byte type = scripts[index][pos++];
                byte op = scripts[index][pos++];
                byte size = scripts[index][pos++];
                int id = scripts[index][pos++] & 0xff;
                int value = 0;
                switch (type) {
                    case 0:
                        value = chapter;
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
                    // Types 6 and 8 read the current target only in mode 2; in other modes the
                    // value stays 0.
                    case 6:
                        if (mode == 2) {
                            id = remapCode(id);
                            value = Actor.target.typeId;
                        }
                        break;
                    case 7:
                        value = variables[1][id];
                        // For variable conditions the first byte picks the variable, and the next
                        // byte is the value compared.
                        id = scripts[index][pos++] & 0xff;
                        break;
                    case 8:
                        if (mode == 2) {
                            value = Actor.target.state;
                        }
                        break;
                    case 9:
                        value = itemCounts[scripts[index][pos++]];
                        break;
                    case 10:
                        value = variables[2][id];
                        id = scripts[index][pos++] & 0xff;
                        break;
                    case 11:
                        value = wardrobePreset - 1;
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
                            value = itemFlags[row][actorIndex];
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
                        value = timeFlags;
                        break;
                    default:
                        break;
                }
                // Ops: 0 equal, 1 value at least id, 2 value at most id, 3 any common bit, 4 no
                // common bit. For example, type 0, op 1, id 5 holds once chapter is 5 or more.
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
                if (type == 0 && id > chapter + 1) {
                    index = scripts.length;
                }
                break;
            }
            if (matched) {
                scriptIndex = index;
                // The three bytes after the conditions are the text id, an alternate text id for
                // variant 1 and the actor code; 255 in both text ids means the script has no
                // dialog and acts at once.
                int action = scripts[index][pos++] & 0xff;
                int altAction = scripts[index][pos++] & 0xff;
                byte actorCode = scripts[index][pos];
                if (action == 255 && altAction == 255) {
                    executeScript();
                } else if (variant != 0 && altAction != 255) {
                    openDialog(altAction, actorCode, 2);
                } else {
                    openDialog(action, actorCode, 2);
                }
                return true;
            }
        }
        return false;
    }

    private static void startCutscene(int scene) {
        // Sets fadeSteps to 5 unless the scene is 1, cutscene 1 is running, or the cutscene is in
        // phase 2.
        if (scene != 1 && cutsceneId != 1 && cutscenePhase != 2) {
            Actor.fadeSteps = 5;
        }
        setSoftKeys(200, 200, 1, 0);
        cutsceneId = scene;
        cutscenePhase = 0;
        cutscenePos = 0;
        // The player's walk target is pinned to its position, so it stands still.
        Actor.player.targetX = Actor.player.posX[0];
        Actor.player.targetY = Actor.player.posY[0];
    }

    private static void runCutscene() {
        int sceneIndex = cutsceneId - 1;
        // Button 1 (key 48) during phase 1 skips to phase 2 and cancels any wait.
        if ((keysHeld & 1) != 0 && cutscenePhase == 1) {
            lockKeys(1);
            cutscenePhase = 2;
            cutscenePos = 0;
            cooldown = 0;
        }
        if (cooldown > 0) {
            return;
        }
        // Commands run until one of them returns to wait: 7 after setting a walk target, 8 after
        // opening a dialog, 9 after setting a wait in seconds, and 13 after chaining another
        // cutscene.
        while (cutscenePos < cutscenes[sceneIndex][cutscenePhase].length) {
            switch (cutscenes[sceneIndex][cutscenePhase][cutscenePos++]) {
                case 1:
                    currentLocation = cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                    // Op 1 reloads the chosen location; with a cutscene running, setScreen does
                    // not redirect.
                    stage = 0;
                    setScreen(8, 0, 0);
                    continue;
                case 2:
                    {
                        byte value = cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                        byte slot = cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                        // Op 2 reads the value first and the location second.
                        locationStates[slot] = value;
                        continue;
                    }
                case 3:
                    {
                        int index = remapCode(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                        // Op 3 sets an animation, clears flag bit 0 and then ORs in the next byte,
                        // which may set other bits too.
                        actorSlots[index].setAnimation(cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff);
                        actorSlots[index].flags[0] &= ~1;
                        actorSlots[index].flags[0] |= cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                        continue;
                    }
                case 4:
                    cutscenePos++;
                    continue;
                case 5:
                    {
                        int index = remapCode(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                        actorSlots[index].flags[0] |= 4;
                        continue;
                    }
                case 6:
                    {
                        int index = remapCode(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                        actorSlots[index].flags[0] &= ~4;
                        continue;
                    }
                case 7:
                    {
                        int index = remapCode(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                        actorSlots[index].targetX = (cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff) << 1;
                        actorSlots[index].targetY = (cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff) << 1;
                        return;
                    }
                case 8:
                    openDialog(cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff, cutscenes[sceneIndex][cutscenePhase][cutscenePos++], 3);
                    return;
                case 9:
                    cooldown = cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                    return;
                case 10:
                    chapter = cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff;
                    continue;
                case 11:
                    playSound(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                    continue;
                case 12:
                    {
                        byte popup = cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                        if (popup == 0) {
                            closePopup();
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
                        startCutscene(scene);
                        return;
                    }
                case 14:
                    {
                        int index = remapCode(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                        // Op 14 places an actor at doubled coordinates and re-sorts it, toward the
                        // tail if it moved down.
                        actorSlots[index].posX[0] = (cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff) << 1;
                        int oldY = actorSlots[index].posY[0];
                        actorSlots[index].posY[0] = (cutscenes[sceneIndex][cutscenePhase][cutscenePos++] & 0xff) << 1;
                        resortActor(actorSlots[index].slot, actorSlots[index].posY[0] - oldY > 0);
                        continue;
                    }
                case 15:
                    queuedEvents[queuedEventCount++] = cutscenes[sceneIndex][cutscenePhase][cutscenePos++];
                    continue;
                case 16:
                    setTransition(cutscenes[sceneIndex][cutscenePhase][cutscenePos++]);
                    continue;
                case 19:
                    {
                        // skip to 9:00 of the next day (clock counts minutes)
                        int day = clock[1] / 60 / 24 + 1;
                        clock[1] = day * 24 * 60 + 540;
                        continue;
                    }
                case 20:
                    {
                        // Episode 5 is skipped for variant 1 and episode 6 for variant 0: variant
                        // 0 going on from 5 lands on 7.
                        episode++;
                        if (variant == 1 && episode == 5) {
                            episode++;
                        }
                        if (variant == 0 && episode == 6) {
                            episode++;
                        }
                        redrawFlags &= ~0x20000;
                        playerStats[4] = 0;
                        for (int i = 0; i < 47; i++) {
                            actorDialogs[i][2] = 0;
                            actorDialogs[i][1] = 0;
                        }
                        lastDialog[1] = 0;
                        lastDialog[0] = 0;
                        continue;
                    }
                default:
                    continue;
            }
        }
        // Reached only when the phase ran out; after phase 2 the cutscene ends and every actor
        // timer is cleared.
        if (cutscenePos == cutscenes[sceneIndex][cutscenePhase].length) {
            cutscenePos = 0;
            if (cutscenePhase == 2) {
                cutsceneId = 0;
                for (int i = 0; i < 47; i++) {
                    if (actorSlots[i] != null) {
                        actorSlots[i].timer = 0;
                    }
                }
                Actor.fadeSteps = 5;
                cutscenePhase = 0;
                return;
            }
            cutscenePhase++;
        }
    }

    private static void loadMap() {
        if (stage == 0 || interrupted) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            textRenderer.drawString(screenGraphics, getResourceString(1, 219), 88, 183, 17);
            if (stage == 0) {
                stage++;
            }
        }
        if (stage == 1) {
            // Stage 1 builds the map: the area tables, travel times and the marker actor.
            resetLevel();
            currentResources = packData[1];
            areaTable = currentResources[14];
            locationAreas = currentResources[15];
            travelTimes = currentResources[35];
            widget = new Actor(currentResources[21]);
            newAreas = 0;
            if (knownLocations != unlockedLocations) {
                // mark the areas holding newly unlocked locations
                for (int i = 0; i < 20; i++) {
                    // A location unlocked since the last map marks its area: location 5 in area 2
                    // sets bit 2.
                    if ((knownLocations & 1 << i) == 0 && (unlockedLocations & 1 << i) != 0) {
                        newAreas |= 1 << locationAreas[i];
                    }
                }
                // A nonzero frameCountdown keeps the new-area markers from clearing until it reaches 0.
                frameCountdown = 10;
            }
            knownLocations = unlockedLocations;
            previousLocation = currentLocation;
            stage++;
        }
        // Stage 2 hands over to the map screen.
        if (stage == 2) {
            stage = 0;
            setScreenState(0);
            setScreen(11, 0, 0);
        }
        drawProgressBar(stage, 2);
        if (interrupted) {
            interrupted = false;
        }
    }

    private static void updateMap() {
        boolean travel = false;
        sprites[137].draw(screenGraphics, 0, 88, 104, 0, 0, 0);
        int area = locationAreas[currentLocation];
        // The map redraws fully every frame, so an interruption needs nothing more.
        if (interrupted) {
            interrupted = false;
        }
        // The marker uses animation 18 for new areas, 4 when the marked location is in another
        // area, and 5 when it is in the current one.
        if (newAreas != 0 || markedLocation != 0) {
            if (newAreas != 0) {
                widget.setAnim(1, 18);
            } else if (area != locationAreas[markedLocation]) {
                widget.setAnim(1, 4);
            } else {
                widget.setAnim(1, 5);
            }
            widget.update(1);
        }
        // Only areas whose first location is unlocked are drawn; the current area blinks and
        // carries the cursor.
        for (int i = 0; i < 8; i++) {
            if ((unlockedLocations & 1 << areaTable[3 * i]) != 0) {
                if (i == area) {
                    if (frameStartTime % 1000L < 500L) {
                        sprites[137].draw(screenGraphics, 5 + i, 88, 104, 0, 0, 0);
                    }
                    widget.setAnim(0, 0);
                    widget.animate(0);
                    widget.drawPart(screenGraphics, 0, areaTable[3 * i + 1] & 0xff, areaTable[3 * i + 2] & 0xff);
                } else {
                    sprites[137].draw(screenGraphics, 1, areaTable[3 * i + 1] & 0xff, areaTable[3 * i + 2] & 0xff, 0, 0, 0);
                }
                if ((newAreas & 1 << i) != 0) {
                    widget.drawPart(screenGraphics, 1, areaTable[3 * i + 1] & 0xff, areaTable[3 * i + 2] & 0xff);
                    widget.flags[1] |= 1;
                    widget.drawPart(screenGraphics, 1, areaTable[3 * i + 1] & 0xff, areaTable[3 * i + 2] & 0xff);
                    widget.flags[1] &= ~1;
                    // A new-area marker stays until the frameCountdown is 0 and its animation has
                    // finished.
                    if (frameCountdown == 0 && widget.isDone(1)) {
                        newAreas &= ~(1 << i);
                    }
                } else if (markedLocation != 0 && i == locationAreas[markedLocation]) {
                    widget.drawPart(screenGraphics, 1, areaTable[3 * i + 1] & 0xff, (areaTable[3 * i + 2] & 0xff) - 10);
                }
            }
        }
        // From area 2 to area 5 reads entry 2 * 8 + 5 = 21.
        timeCost = travelTimes[locationAreas[previousLocation] * 8 + area];
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 192, 176, 16);
        screenGraphics.fillRect(0, 0, 176, 16);
        textRenderer.colorIndex = 1;
        textRenderer.drawString(screenGraphics, getResourceString(1, 137 + areaTable[3 * area]), 88, 5, 17);
        redrawFlags |= 6;
        drawSoftKeys();
        if (screenState == 0) {
            // Left and right move to the previous or next area with an unlocked first location; at
            // least one must be unlocked, or the search never ends.
            if ((keysHeld & 0x1010) != 0 || (keysHeld & 0x404) != 0) {
                lockKeys(1);
                do {
                    area = (area + 8 - 1) % 8;
                } while ((unlockedLocations & 1 << areaTable[3 * area]) == 0);
            }
            if ((keysHeld & 0x2040) != 0 || (keysHeld & 0x900) != 0) {
                lockKeys(1);
                do {
                    area = (area + 1) % 8;
                } while ((unlockedLocations & 1 << areaTable[3 * area]) == 0);
            }
            // While browsing, the first location of the cursor's area becomes the current
            // location.
            currentLocation = areaTable[3 * area];
            // Confirm lists the area's unlocked locations in panel 1 as text ids 137 + location,
            // with all rows enabled.
            if ((keysHeld & 0x14020) != 0) {
                lockKeys(1);
                int count = 0;
                for (int i = 0; i < 20; i++) {
                    if (locationAreas[i] == area && (unlockedLocations & 1 << i) != 0) {
                        menuRows[1][count++] = (byte) (137 + i);
                    }
                }
                // menuHeaders[1] holds the item count in slot 0 and the selection in slot 1.
                menuHeaders[1][0] = (byte) count;
                menuHeaders[1][3] = -1;
                menuHeaders[1][1] = 0;
                frameCountdown = 0;
                setPanel(1, 68, 104);
                setScreenState(1);
            }
            // Back in state 0 travels to the location the map was opened from.
            if ((keysHeld & 0x8000) != 0) {
                travel = true;
            }
            setSoftKeys(201, 206, 1, 1);
        } else if (screenState == 1) {
            drawListPanel(screenGraphics);
            moveSelection(1);
            if ((keysHeld & 0x14020) != 0) {
                lockKeys(6);
                frameCountdown = 6;
            }
            if ((keysHeld & 0x8000) != 0) {
                lockKeys(1);
                setScreenState(0);
            }
            // After a selection, travel happens on the frame frameCountdown reads 1.
            if (frameCountdown == 1) {
                travel = true;
            }
            setSoftKeys(201, 206, 1, 1);
        } else if (screenState == 2) {
            drawMessageBox();
            setSoftKeys(200, 204, 1, 0);
        }
        if (travel) {
            if (screenState == 1) {
                // The row's text id minus 137 gives the location back.
                currentLocation = (menuRows[1][menuHeaders[1][1]] & 0xff) - 137;
            } else {
                currentLocation = previousLocation;
            }
            // 10080 minutes is one week
            if (currentLocation == 3 && clock[1] - lastVisitTime > 10080) {
                openMessageBox(236);
                return;
            }
            if ((closedLocations & 1 << currentLocation) != 0) {
                openMessageBox(234);
                return;
            }
            spriteFlags[137] = 6;
            // The marker is rebuilt by loadMap on the next map load.
            widget = null;
            frameCountdown = 0;
            stage = 0;
            // The trip's time cost goes to Actor.setAttribute as attribute 3, as script opcode 21
            // does.
            Actor.setAttribute(1, 3, timeCost, false);
            // From screen 11 setScreen does not redirect, so the location loads.
            setScreen(8, 0, 0);
        }
    }

    // ---- Title ----
    private static void updateEndingPicture() {
        // Level data is freed on frames where stage is 0; the picture, name and text are redrawn
        // every frame.
        if (stage == 0) {
            resetLevel();
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);

        sprites[136].draw(screenGraphics, 0, 88, 104, 0, 0, 0);

        textRenderer.colorIndex = 0;
        textRenderer.drawString(screenGraphics, new StringBuffer()
                .append(new String(playerName)).append(" ")
                .append(getResourceString(2, 47)).toString(),
                88, 84, 17);

        playSound(0);

        setSoftKeys(200, 204, 1, 0);

        redrawFlags |= 6;
        drawSoftKeys();

        if ((keysHeld & 0x14020) != 0) {
            // Assigns screenId directly, so stage and previousScreen keep their values.
            screenId = 19;
            lockKeys(1);
        }
    }

    private static void updateEndingText() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);

        textRenderer.colorIndex = 1;
        textRenderer.drawTextBox(screenGraphics,
                getResourceBytes(1, 249),
                0, 88, 104,
                132, 156, 3);

        setSoftKeys(200, 204, 1, 0);

        redrawFlags |= 6;
        drawSoftKeys();

        // Confirm marks every location unset and sets chapter to 16777215, which is saved as byte
        // 0xFF and loads back as 255.
        if ((keysHeld & 0x14020) != 0) {
            lockKeys(1);

            for (int idx = 0; idx < locationStates.length; idx++) {
                locationStates[idx] = -1;
            }

            currentLocation = 0;
            chapter = 16777215;

            for (int idx = 0; idx < 6; idx++) {
                playerStats[idx] = 0;
            }

            for (int idx = 0; idx < 47; idx++) {
                for (int col = 0; col < 3; col++) {
                    actorDialogs[idx][col] = 0;
                }
            }

            for (int idx = 0; idx < lastDialog.length; idx++) {
                lastDialog[idx] = 0;
            }

            saveOrLoadGame(true);
            stopSound();
            System.gc();

            offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setClip(0, 0, 176, 208);
            offscreenGraphics.clipRect(0, 0, 176, 208);
            offscreenGraphics.setColor(0xffffff);
            offscreenGraphics.fillRect(0, 0, 176, 208);

            if (Config.hasSavedGame) {
                setScreen(15, 0, 0);
                linkVisited = 1;
                saveOrLoadGame(true);
            } else {
                setScreen(13, 0, 0);
            }
        }
    }

    /**
     * The table holds up to paletteRefCount (code, value & 127) pairs. The result is the index of this
     * value among the entries with the same code. Example: with (5,3) and (5,7) stored,
     * countRef(5,9) appends (5,9), sets paletteCounts[5] to 3 and returns 2, while countRef(5,3)
     * returns 0.
     */
    public static int countRef(int code, int value) {
        // count starts at 1, so count - 1 is the zero-based index, and on a miss count is the new
        // total for this code.
        int count = 1;
        int idx;
        for (idx = 0; idx < paletteRefCount; idx++) {
            if ((paletteRefs[idx][0] & 255) == code) {
                if (paletteRefs[idx][1] == (value & 127)) {
                    break;
                }
                count++;
            }
        }

        if (idx == paletteRefCount) {
            paletteCounts[code] = (short) count;
            paletteRefs[paletteRefCount][0] = (byte) code;
            paletteRefs[paletteRefCount++][1] = (byte) (value & 127);
        }

        // -126 is the byte 0x82: low nibble 2 plus bit 128, the pattern flushFrameRefs looks for.
        spriteFlags[code] = -126;
        return count - 1;
    }

    // ---- Sprite loading ----
    private static void flushFrameRefs() {
        // For each sprite flagged 0x2 with bit 128 and with image data loaded, the queued pairs
        // for it are applied in order, one palette slot each.
        for (int id = 0; id < 306; id++) {
            if ((spriteFlags[id] & 15) == 2 && sprites[id].imageData != null && (spriteFlags[id] & 128) != 0) {
                sprites[id].paletteCount = paletteCounts[id];

                int slot = 0;
                for (int idx = 0; idx < paletteRefCount; idx++) {
                    if ((paletteRefs[idx][0] & 255) == id) {
                        // The option's low nibble picks a palette of sprite 3 and bits 4-6 pick a
                        // palette of sprite 4; 0x25 gives 5 and 2.
                        int low = paletteRefs[idx][1] & 15;
                        int high = (paletteRefs[idx][1] & 112) >> 4;

                        // Slot 0 is the sprite's own palette; later slots start as copies of it.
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

                    // Stops once slot reaches the sprite's palette count.
                    if (slot == sprites[id].paletteCount) {
                        break;
                    }
                }
            }
        }

        // All queued pairs are dropped here, whether they were applied or not.
        paletteRefCount = 0;
    }

    private static void loadSpriteSets() {
        System.gc();

        // Opens banks /s0 to /s13 in turn and loads every sprite slot that is still empty and
        // whose bank byte matches.
        for (int bank = 0; bank < 14; bank++) {
            loadResourceFile("/s" + bank, true);

            for (int id = 0; id < 306; id++) {
                if (spriteIndexTable[id << 1] == bank
                        && sprites[id] == null) {
                    sprites[id] = new Sprite();

                    int flag = 0;
                    // Load option 1 is used for sprites 0 to 2 and 124 onward that have
                    // spriteFlags bit 64.
                    if ((spriteFlags[id] & 64) != 0
                            && (id < 3 || id > 123)) {
                        flag = 1;
                    }

                    // A missing or empty entry leaves the Sprite object without data.
                    if (currentResources[spriteIndexTable[(id << 1) + 1]] != null
                            && currentResources[spriteIndexTable[(id << 1) + 1]].length > 0) {
                        sprites[id].load(currentResources[spriteIndexTable[(id << 1) + 1]], 0, flag);
                    }
                }
            }

            closeResourceFile();
        }

        paletteRefCount = 0;
    }

    /**
     * The first node becomes both firstNode and anchorNode. Each later node is inserted
     * directly after anchorNode, so the newest node comes right after the first one.
     */
    public static void addNode(Actor actor) {
        if (firstNode == null) {
            firstNode = actor;
            anchorNode = actor;
            actor.next = null;
            actor.prev = null;
        } else {
            actor.prev = anchorNode;
            actor.next = anchorNode.next;
            if (actor.next != null) {
                actor.next.prev = actor;
            }
            anchorNode.next = actor;
        }
        lastNode = actor;
    }

    private static void clearNodes() {
        if (firstNode != null) {
            // For each node that has a successor, its arrays and back link are dropped; the chain
            // ends are then forgotten.
            for (Actor node = firstNode.next; node != null; node = node.next) {
                node.prev.spriteIds = null;
                node.prev.animStates = null;
                node.prev.animSteps = null;
                node.prev.behaviors = null;
                node.prev.animDone = null;
                node.prev.posX = null;
                node.prev.posY = null;
                node.prev = null;
            }

            anchorNode = null;
            firstNode = null;
            lastNode = null;
        }
    }

    // ---- Actor draw list (sorted, doubly linked, with an occupancy mask) ----
    public static void insertActor(Actor actor, int type) {
        // The actor draw list is a doubly linked list over 64 slots, sorted by ascending posY from
        // head to tail. nextLinks holds each slot's next link and prevLinks its previous link,
        // with -1 as the end marker. drawListHead is the head, drawListTail is the tail, and insertPoint is the
        // scratch insertion point. Probing for a free slot starts just after the tail. With an
        // empty list, drawListTail is -1, so (-1 + 1) % 64 = 0 is tried first.
        insertPoint = drawListTail;
        int slot = insertPoint;
        do {
            slot = (slot + 1) % 64;
        } while ((usedSlotMask & (1L << slot)) != 0L);

        actor.slot = (byte) slot;
        actors[slot] = actor;
        actorParts[slot] = (byte) type;
        // The search runs backward from the tail, then the slot is spliced in after insertPoint.
        findInsertPoint(slot, false);
        linkActor(slot);
    }

    /**
     * On return, insertPoint is the slot the actor should follow, or -1 for the head. With up set, the
     * walk goes forward through next links, so it can only move an actor toward the tail.
     * Otherwise it walks backward through previous links.
     */
    private static void findInsertPoint(int slot, boolean up) {
        byte[] links = up ? nextLinks : prevLinks;
        int dir = up ? 1 : -1;
        
        for (int cur = insertPoint; cur != -1; cur = links[cur]) {
            if (!up) {
                insertPoint = cur;
            }
            
            // Example backward: with posY 10, 30, 50, a new 40 stops at 30; a new 30 goes on to
            // 10, so equal values go before the existing ones.
            if (dir * actors[slot].posY[actorParts[slot] & 255] < dir * actors[cur].posY[actorParts[cur] & 255]) {
                return;
            }
            
            // Forward, insertPoint ends at the last slot whose posY is not above the actor's.
            if (up) {
                insertPoint = cur;
            }
        }
        
        if (!up) {
            insertPoint = -1;
        }
    }

    /**
     * Precondition: insertPoint holds the predecessor chosen by findInsertPoint. The slot is spliced in
     * after it, and the tail is updated when nothing follows.
     */
    private static void linkActor(int slot) {
        // An insertPoint of -1 makes the slot the new head.
        if (insertPoint != -1) {
            nextLinks[slot] = nextLinks[insertPoint];
            nextLinks[insertPoint] = (byte) slot;
        } else {
            nextLinks[slot] = (byte) drawListHead;
            drawListHead = slot;
        }

        if (nextLinks[slot] != -1) {
            prevLinks[nextLinks[slot]] = (byte) slot;
        } else {
            drawListTail = (byte) slot;
        }

        prevLinks[slot] = (byte) insertPoint;
        usedSlotMask |= 1L << slot;
    }

    /**
     * Empties the draw list; resetLevel clears the actors array separately.
     */
    private static void resetLists() {
        usedSlotMask = 0L;
        drawListHead = -1;
        insertPoint = -1;
        drawListTail = -1;
    }

    /**
     * Updates the head or the tail, bridges the neighbours, then frees the slot's bit.
     */
    private static void unlinkActor(int slot) {
        if (slot == drawListHead) {
            drawListHead = nextLinks[slot];
        } else if (slot == drawListTail) {
            drawListTail = prevLinks[slot];
        }

        if (nextLinks[slot] != -1) {
            prevLinks[nextLinks[slot]] = prevLinks[slot];
        }

        if (prevLinks[slot] != -1) {
            nextLinks[prevLinks[slot]] = nextLinks[slot];
        }

        usedSlotMask &= ~(1L << slot);
    }

    public static void resortActor(int slot, boolean up) {
        // Seeding insertPoint with the slot itself lets resortActor tell whether the actor has to move
        // at all. Callers pass up=true after posY grew and false after it shrank, because each
        // direction only searches one way.
        insertPoint = slot;
        findInsertPoint(slot, up);

        if (insertPoint != slot) {
            unlinkActor(slot);
            linkActor(slot);
        }
    }

    // ---- Actor update and drawing ----
    private static void updateActors() {
        // Background parts before bakedCount are static and skipped; later parts with a
        // non-negative behaviour are updated.
        if (Actor.background != null) {
            for (int p = Actor.bakedCount; p < Actor.background.partCount; p++) {
                if (Actor.background.behaviors[p] >= 0) {
                    Actor.background.update(p);
                }
            }
        }

        for (int slot = drawListHead; slot != -1; slot = nextLinks[slot]) {
            actors[slot].update(actorParts[slot] & 255);
        }
    }

    private static void drawActors(Graphics graphics, int offsetX, int offsetY) {
        if (Actor.background != null) {
            // The last two background parts are never drawn here.
            for (int p = Actor.bakedCount; p < Actor.background.partCount - 2; p++) {
                // A part is drawn only if flag 128 is clear, it intersects the view, and it is not
                // hidden for the time of day: bit 32 hides it by day and bit 64 at night.
                if ((Actor.background.flags[p] & 128) == 0
                        && Actor.intersects(Actor.background.bounds(p), viewRects[1])
                        && ((!isNight
                                && (Actor.background.flags[p] & 32) == 0)
                                || (isNight
                                        && (Actor.background.flags[p] & 64) == 0))) {
                    // Before a part with sprite 250 or 167, while the player's animation is 70 to
                    // 72, frame 69 of the player's first part is drawn under it.
                    if ((Actor.background.spriteIds[p] == 250
                            || Actor.background.spriteIds[p] == 167)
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

        // The draw list is walked from head to tail, so actors further down the screen are drawn
        // over those above them.
        for (int slot = drawListHead; slot != -1; slot = nextLinks[slot]) {
            if (Actor.intersects(actors[slot].bounds(actorParts[slot] & 255), viewRects[1])) {
                if ((actors[slot].spriteIds[actorParts[slot] & 255] == 250
                        || actors[slot].spriteIds[actorParts[slot] & 255] == 167)
                        && actors[slot].animStates[actorParts[slot] & 255] >= 0
                        && Actor.player.animStates[0] >= 70
                        && Actor.player.animStates[0] <= 72) {
                    dialogMenu = Actor.player;
                    Actor.player.parts[0].drawAnimFrame(graphics, 69, 0, Actor.player.posX[0] + offsetX - viewRects[1][0],
                            Actor.player.posY[0] + offsetY - viewRects[1][1], Actor.player.flags[0], 0, 0);
                }
                actors[slot].draw(graphics, actorParts[slot] & 255, offsetX - viewRects[1][0], offsetY - viewRects[1][1]);
            }
        }
    }

    // ---- Background and clipped blits ----
    private static void scrollView() {
        // Edges 0 and 1 (left, top) compare with dir 1 and edges 2 and 3 with dir -1, so one test
        // covers an edge leaving the baked area on either side.
        for (int axis = 0; axis < 4; axis++) {
            int dir;
            if ((dir = axis < 2 ? 1 : -1) * viewRects[1][axis] < dir * viewRects[2][axis]) {
                // The baked area keeps its size and moves to end at the view's far edge, or clamps
                // to the bound in viewRects[0]. With baked 40..216, view 30..206 and bound 0, the
                // baked area becomes 30..206.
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
                // Baking covers only the leading parts that are visible (flag 128 clear) and have
                // no behaviour; bakedCount ends at the first other part.
                Actor.bakedCount = 0;
                for (;
                        Actor.bakedCount < Actor.background.partCount
                                && (Actor.background.flags[Actor.bakedCount] & 128) == 0
                                && Actor.background.behaviors[Actor.bakedCount] < 0; Actor.bakedCount++) {
                    // A part is baked only if it is not hidden for the time of day, not excluded
                    // for the player's layer (bit 512 on layer 0, bit 256 on layer 1), and inside
                    // the baked area.
                    if (((!isNight
                            && (Actor.background.flags[Actor.bakedCount] & 32) == 0) || (isNight
                            && (Actor.background.flags[Actor.bakedCount] & 64) == 0))
                            && (Actor.player.layer == 0
                            && (Actor.background.flags[Actor.bakedCount] & 512) == 0 || Actor.player.layer == 1
                            && (Actor.background.flags[Actor.bakedCount] & 256) == 0)
                            && Actor.intersects(Actor.background.bounds(Actor.bakedCount), viewRects[2])) {
                        Actor.background.draw(offscreenGraphics, Actor.bakedCount, -viewRects[2][0], -viewRects[2][1]);
                    }
                }
            }

            needsRedraw = false;
        }
    }

    private static void drawImageClipped(int srcX, int srcY, int width, int height, int x, int y) {
        // The whole region is copied when redrawFlags is -1 or in screen 10; otherwise only the
        // recorded clip rectangles are restored, and only when bit 1 is set.
        if (redrawFlags == -1 || screenId == 10) {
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
        // Each x1, y1, x2, y2 rectangle becomes x, y, width, height; the list is emptied
        // afterwards.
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
            // Both edges move by the same delta, so the view keeps its size: a delta of 7 shifts
            // left and right by 7 in one frame.
            if (abs(delta = viewRects[3][axis] - viewRects[1][axis]) >= 1) {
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
        // Moves the menu to panel level at (x, y); previousRow -1 keeps a stale row of the old
        // panel from being redrawn.
        currentPanel = level;
        panelX = x;
        panelY = y;
        previousRow = -1;
    }

    private static void drawWeekStrip(Graphics graphics) {
        int todayIndex = 0;
        // Position 0 always shows the selected entry, with frames 14 and 7 + entry; position d
        // shows entry (d + selected) % 7 with frame 132 and the entry number.
        for (int day = 0; day < 7; day++) {
            int dayIndex = (day + menuHeaders[2][1]) % 7;
            if (menuHeaders[2][1] != dayIndex) {
                sprites[124].draw(graphics, 132, clockPositions[(day << 1) + 0] & 255,
                        clockPositions[(day << 1) + 1] & 255, 0, 0, 0);
                sprites[124].draw(graphics, dayIndex + 0, clockPositions[(day << 1) + 0] & 255,
                        clockPositions[(day << 1) + 1] & 255, 0, 0, 0);
            } else {
                todayIndex = dayIndex + 7;
            }
        }

        sprites[124].draw(graphics, 14, clockPositions[0] & 255, clockPositions[1] & 255, 0, 0, 0);
        sprites[124].draw(graphics, todayIndex, clockPositions[0] & 255, clockPositions[1] & 255, 0, 0, 0);

        // The label uses colour 0 for an enabled entry and colour 1 otherwise.
        if ((menuHeaders[2][3] & (1 << menuHeaders[2][1])) != 0) {
            textRenderer.colorIndex = 0;
        } else {
            textRenderer.colorIndex = 1;
        }

        textRenderer.drawText(graphics, getResourceBytes(1, menuRows[2][menuHeaders[2][1]] & 255),
                106, 41, 33);
    }

    private static void drawListPanel(Graphics graphics) {
        int rows = 0;
        int maxWidth = 0;

        // Only enabled rows count; the panel is the widest row plus 15 px wide, and rows are 12 px
        // high.
        for (int row = 0; row < menuHeaders[currentPanel][0]; row++) {
            if ((menuHeaders[currentPanel][3] & (1 << row)) != 0) {
                rows++;
                textRenderer.layoutText(graphics, getResourceBytes(1, menuRows[currentPanel][row] & 255), panelX, panelY, 0);
                if (maxWidth < Sprite.bounds[2] - Sprite.bounds[0]) {
                    maxWidth = Sprite.bounds[2] - Sprite.bounds[0];
                }
            }
        }

        maxWidth += 15;

        // Draws the shadow, face and outline, each 3 px apart.
        graphics.setColor(3158064);
        graphics.fillRect(panelX - 5, panelY - 1, maxWidth, rows * 12 + 2);

        graphics.setColor(16732447);
        graphics.fillRect(panelX - 8, panelY - 4, maxWidth, rows * 12 + 2);

        graphics.setColor(12190471);
        graphics.drawRect(panelX - 9, panelY - 5, maxWidth + 1, rows * 12 + 3);

        drawTextRows(graphics, 0, 12, -1, -1, maxWidth - 2, true, 1, 0);

        redrawFlags |= 8;

        moneyChange = 0;
        if (screenId == 10) {
            timeCost = 0;

            int tileIndex = hotspots[Actor.mapIndex][Actor.mapColumn + 1 + menuHeaders[currentPanel][1]] & 255;
            short flags;
            // Flag 1024 set means there is no moneyChange field, so the time is read from offset 3
            // instead of offset 5. Flag 512 set leaves the time at 0.
            if (((flags = readShort(eventData[tileIndex], 1)) & 1024) == 0) {
                moneyChange = readShort(eventData[tileIndex], 3);
            }

            if ((flags & 512) == 0) {
                timeCost = readShort(eventData[tileIndex], (flags & 1024) == 0 ? 5 : 3);
            }
        }

        String minutesRaw;
        // Pads each number with a leading 0 and keeps the last two digits, so 75 gives "01" and
        // "15".
        String minutes = (minutesRaw = new StringBuffer().append("0").append(timeCost / 60).toString()).substring(minutesRaw.length() - 2);
        String secondsRaw;
        String seconds = (secondsRaw = new StringBuffer().append("0").append(timeCost % 60).toString()).substring(secondsRaw.length() - 2);

        int rowY = selectedRowY + 12;

        // Uses frame 163 instead of 162 when there is a money change.
        sprites[124].draw(graphics, 162 + (moneyChange != 0 ? 1 : 0), panelX - 10, rowY - 12, 0, 0, 0);

        textRenderer.drawString(graphics, new StringBuffer()
                .append(minutes).append(":").append(seconds).toString(),
                panelX - 13, rowY - 10, 24);

        if (moneyChange != 0) {
            textRenderer.drawString(graphics, String.valueOf(moneyChange), panelX - 13, rowY + 2, 24);
        }
    }

    private static void drawTimeCard(Graphics graphics) {
        int row;
        // One 13-px background row per menu row, then a closing frame under the last.
        for (row = 0; row < menuHeaders[currentPanel][0]; row++) {
            sprites[124].draw(graphics, 15, panelX - 5, panelY + row * 13 - 3, 0, 0, 0);
        }

        sprites[124].draw(graphics, 17, panelX - 5, panelY + row * 13 - 3, 0, 0, 0);
        drawTextRows(graphics, 0, 13, 16, 124, -1, false, 1, 5);

        redrawFlags |= 8;

        moneyChange = 0;
        timeCost = 0;

        if (currentPanel <= 6) {
            // Precondition: levels up to 6 index bonusData from level 3 upward, so currentPanel
            // must be at least 3 here.
            timeCost = bonusData[(currentPanel - 3) * 2 + 1];
        } else {
            // Skip the preceding entries, each a count followed by code/value pairs
            int offset = 0;
            for (int idx = 0; idx < menuHeaders[currentPanel][1]; idx++) {
                int skip = (dayData[currentPanel - 7][offset++]) * 2;
                offset += skip;
            }

            // Example: bytes [2,a,b,c,d, 1,12,5] with entry index 1 skip to offset 5, read a count
            // of 1, then read code 12 with value 5, giving a moneyChange of 5. Values are signed
            // bytes, so a time from this path never exceeds 127 s.
            byte count = dayData[currentPanel - 7][offset++];
            for (int idx = 0; idx < count; idx++) {
                byte code = dayData[currentPanel - 7][offset++];
                byte value = dayData[currentPanel - 7][offset++];
                if (code == 12) {
                    moneyChange = value;
                    // A stored -12 is multiplied by 100, giving -1200.
                    if (moneyChange == -12) {
                        moneyChange *= 100;
                    }
                } else if (code == 13) {
                    timeCost = value;
                }
            }
        }

        String minutesRaw;
        String minutes = (minutesRaw = new StringBuffer().append("0").append(timeCost / 60).toString()).substring(minutesRaw.length() - 2);
        String secondsRaw;
        String seconds = (secondsRaw = new StringBuffer().append("0").append(timeCost % 60).toString()).substring(secondsRaw.length() - 2);

        int rowY = selectedRowY + 13;

        sprites[124].draw(graphics, 162 + (moneyChange != 0 ? 1 : 0), panelX - 5, rowY - 13, 0, 0, 0);

        textRenderer.drawString(graphics, new StringBuffer()
                .append(minutes).append(":").append(seconds).toString(),
                panelX - 8, rowY - 11, 24);

        if (moneyChange != 0) {
            textRenderer.drawString(graphics, String.valueOf(moneyChange), panelX - 8, rowY + 1, 24);
        }
    }

	/**
	 * Arguments: the text anchor, the row height, a marker frame and sprite (or -1 for a filled
	 * bar of fillWidth), compact skipping of disabled rows, the text table and an x offset.
	 */
	private static void drawTextRows(Graphics graphics, int anchor, int rowHeight, int frame, int spriteIndex, int fillWidth, boolean compact, int resourceSet, int textOffset)
	{
		// Runs only when all rows (bit 8) or a moved selection (bit 1) need drawing; with bit 1
		// alone, only previousRow and the selected row are redrawn.
		if ((redrawFlags & 8) != 0 || (redrawFlags & 1) != 0)
		{
			int y = panelY;
			for (int row = 0; row < menuHeaders[currentPanel][0]; row++)
			{
				if (row == menuHeaders[currentPanel][1])
				{
					selectedRowY = y;
					// The selection marker is drawn only while frameCountdown is even.
					if (frameCountdown % 2 == 0)
					{
						if (frame >= 0)
						{
							sprites[spriteIndex].draw(graphics, frame, panelX, y, 0, 0, 0);
							sprites[spriteIndex].getBounds(frameBounds, frame, 0, 0, 0, -panelX, -y);
							System.arraycopy(frameBounds, 0, boxBounds[2], 0, frameBounds.length);
						}
						else if (fillWidth > 0)
						{
							screenGraphics.setColor(16774570);
							screenGraphics.fillRect(panelX - 7, y - 3, fillWidth, 12);
						}
					}
				}
				// The panel-0 row with code 16 is shown only with Config.showHints, gets a
				// coloured band when not selected, and may blink a sprite.
				if (currentPanel == 0 && (menuRows[currentPanel][row] & 0xFF) == 16)
				{
					// hidden rows do not advance the row position
					if (!Config.showHints)
					{
						continue;
					}
					if (row != menuHeaders[currentPanel][1])
					{
						textRenderer.layoutText(graphics, getResourceBytes(resourceSet, menuRows[currentPanel][row] & 0xFF), panelX + textOffset, y, anchor);
						screenGraphics.setColor(16320839);
						screenGraphics.fillRect(Sprite.bounds[0] - 2, Sprite.bounds[1] + 2, Sprite.bounds[2] - Sprite.bounds[0] + 3, Sprite.bounds[3] - Sprite.bounds[1] + 1);
					}
					// Shown during the first half of each second of frameStartTime.
					if (linkVisited == 0 && frameStartTime % 1000L < 500L)
					{
						sprites[125].draw(screenGraphics, 44, 132, y, 0, 0, 0);
					}
				}
				if ((redrawFlags & 8) != 0 || row == previousRow || row == menuHeaders[currentPanel][1])
				{
					// Enabled rows draw with colorIndex 0; disabled rows, and level-0 rows holding
					// 16, draw with 1.
					if ((menuHeaders[currentPanel][3] & 1 << row) != 0 && (currentPanel != 0 || (menuRows[currentPanel][row] & 0xFF) != 16))
					{
						textRenderer.colorIndex = 0;
					}
					else
					{
						textRenderer.colorIndex = 1;
					}
					// This reduces to: a disabled row in compact mode takes no space, since y is
					// lowered here and raised again at the end of the loop; in non-compact mode
					// disabled rows are drawn in colour 1.
					if ((menuHeaders[currentPanel][3] & 1 << row) == 0 && ((menuHeaders[currentPanel][3] & 1 << row) != 0 || compact))
					{
						y -= rowHeight;
					}
					else
					{
						// The sound rows (24 on panel 11, 181 on panel 12) get the on or off text
						// appended: 25 or 26, or 182 or 183.
						if (currentPanel == 11 && (menuRows[currentPanel][row] & 0xFF) == 24 || currentPanel == 12 && (menuRows[currentPanel][row] & 0xFF) == 181)
						{
							String base = new String(getResourceBytes(resourceSet, menuRows[currentPanel][row] & 0xFF));
							String label;
							if (soundEnabled)
							{
								label = base + new String(getResourceBytes(resourceSet, currentPanel == 11 ? 25 : 182));
							}
							else
							{
								label = base + new String(getResourceBytes(resourceSet, currentPanel == 11 ? 26 : 183));
							}
							textRenderer.drawString(graphics, label, panelX + textOffset, y, anchor);
						}
						else
						{
							textRenderer.drawText(graphics, getResourceBytes(resourceSet, menuRows[currentPanel][row] & 0xFF), panelX + textOffset, y, anchor);
						}
						// The pointer sprite goes left of the selected text, using the bounds that
						// drawText left.
						if (row == menuHeaders[currentPanel][1])
						{
							sprites[125].draw(screenGraphics, 27, Sprite.bounds[0] - 4, Sprite.bounds[1] + rowHeight / 2, 1, 0, 0);
						}
					}
				}
				y += rowHeight;
			}
			redrawFlags &= ~8;
		}
	}

	private static void drawArrows(int x1, int x2, int y)
	{
		if (frameStartTime % 1000L < 500L)
		{
			sprites[125].draw(screenGraphics, 27, x1, y, 0, 0, 0);
			sprites[125].draw(screenGraphics, 27, x2, y, 1, 0, 0);
		}
	}

	private static void drawUpDownArrows(int x, int y1, int y2)
	{
		if (frameStartTime % 1000L < 500L)
		{
			sprites[125].draw(screenGraphics, 28, x, y1, 0, 0, 0);
			sprites[125].draw(screenGraphics, 29, x, y2, 0, 0, 0);
		}
	}

	// Moves the menu cursor to the next or previous enabled entry (bit mask in menuHeaders[..][3]).
	private static void moveSelection(int buttons)
	{
		int next;
		// Mask 1 uses buttons 0x900 and 0x404 (keys 56 and 50, codes -2 and -1) for next and
		// previous; mask 2 adds 0x2040 and 0x1010 (keys 54 and 52, codes -4 and -3).
		if (((buttons & 0x1) != 0 && (keysHeld & 2304) != 0) || ((buttons & 0x2) != 0 && (keysHeld & 8256) != 0))
		{
			GameCanvas.lockKeys(1);
			previousRow = menuHeaders[currentPanel][1];
			redrawFlags |= 1;
			// Needs at least one enabled bit among the first menuHeaders[..][0] rows, or this scan
			// never ends. Example: count 4, current 3, mask 0101 wraps to 0.
			for (next = (menuHeaders[currentPanel][1] + 1) % menuHeaders[currentPanel][0]; (menuHeaders[currentPanel][3] & 1 << next) == 0; next = (next + 1) % menuHeaders[currentPanel][0])
			{
			}
			menuHeaders[currentPanel][1] = (byte)next;
		}
		else if (((buttons & 0x1) != 0 && (keysHeld & 1028) != 0) || ((buttons & 0x2) != 0 && (keysHeld & 4112) != 0))
		{
			GameCanvas.lockKeys(1);
			previousRow = menuHeaders[currentPanel][1];
			redrawFlags |= 1;
			// Backward example: count 4, current 0 and mask 0101 step to 3, then to 2, and stop at
			// row 2.
			if ((next = menuHeaders[currentPanel][1] - 1) < 0)
			{
				next += menuHeaders[currentPanel][0];
			}
			while ((menuHeaders[currentPanel][3] & 1 << next) == 0)
			{
				if (--next < 0)
				{
					next += menuHeaders[currentPanel][0];
				}
			}
			menuHeaders[currentPanel][1] = (byte)next;
		}
	}

	public static void setSoftKeys(int indexB, int indexA, int resourceSet, int spare)
	{
		// Both lines reload together when either index changes; 0x80000 is set along with the
		// per-line bits that drawSoftKeys consumes.
		if (textIndexA != indexA || textIndexB != indexB)
		{
			textIndexA = indexA;
			textLineA = getResourceBytes(resourceSet, indexA);
			redrawFlags |= 2 | 0x80000;
			textIndexB = indexB;
			textLineB = getResourceBytes(resourceSet, indexB);
			redrawFlags |= 4 | 0x80000;
		}
	}

	private static void drawSoftKeys()
	{
		textRenderer.colorIndex = 0;
		// A label longer than one byte gets a backing frame (47 at the bottom left, 48 at the
		// bottom right); the text bounds are kept in boxBounds[0] and [1].
		if (textLineA != null && (redrawFlags & 2) != 0)
		{
			if (textLineA.length > 1)
			{
				sprites[125].draw(screenGraphics, 47, 0, 208, 0, 0, 0);
			}
			textRenderer.drawText(screenGraphics, textLineA, 23, 198, 17);
			System.arraycopy(Sprite.bounds, 0, boxBounds[0], 0, Sprite.bounds.length);
			redrawFlags &= ~2;
		}
		if (textLineB != null && (redrawFlags & 4) != 0)
		{
			if (textLineB.length > 1)
			{
				sprites[125].draw(screenGraphics, 48, 176, 208, 0, 0, 0);
			}
			textRenderer.drawText(screenGraphics, textLineB, 153, 198, 17);
			System.arraycopy(Sprite.bounds, 0, boxBounds[1], 0, Sprite.bounds.length);
			redrawFlags &= ~4;
		}
	}

	public static void lockKeys(int state)
	{
		// Also clears the buttons of the current frame, so nothing later in the same frame reacts
		// to the key.
		inputBlockFrames = state;
		keysHeld = 0;
		keysPressed = 0;
	}

	public final void keyPressed(int keyCode)
	{
		if (inputBlockFrames > 0)
		{
			return;
		}
		// Assigns rather than ORs, so only the latest press is kept; presses are dropped while
		// inputBlockFrames is above zero.
		keysPressed = keyToButton(keyCode);
	}

	public final void keyRepeated(int keyCode)
	{
	}

	public final void keyReleased(int keyCode)
	{
		int button = keyToButton(keyCode);
		// If a frame has already seen the button it is cleared now; otherwise it is flagged, and
		// drawScene clears keysPressed after one frame, so a quick tap is still seen once.
		if ((keysHeld & button) != 0)
		{
			keysPressed &= ~button;
		}
		else
		{
			keysReleased |= button;
		}
	}

	// Maps a key code (positive or negative form) to its button bit.
	private static int keyToButton(int keyCode)
	{
		// Digits 1 to 9 give 2 to 512 and 0 gives 1; codes 1 to 5 give 1024 to 16384, 6 gives
		// 65536 and 7 gives 32768; 23, 42 and 35 give the high bits.
		switch (keyCode)
		{
			case -49:
			case 49:
				return 2;

			case -50:
			case 50:
				return 4;

			case -51:
			case 51:
				return 8;

			case -52:
			case 52:
				return 16;

			case -53:
			case 53:
				return 32;

			case -54:
			case 54:
				return 64;

			case -55:
			case 55:
				return 128;

			case -56:
			case 56:
				return 256;

			case -57:
			case 57:
				return 512;

			case -48:
			case 48:
				return 1;

			case -23:
			case 23:
				return 131072;

			case -1:
			case 1:
				return 1024;

			case -2:
			case 2:
				return 2048;

			case -3:
			case 3:
				return 4096;

			case -4:
			case 4:
				return 8192;

			case -5:
			case 5:
				return 16384;

			case -6:
			case 6:
				return 65536;

			case -7:
			case 7:
				return 32768;

			case -42:
			case 42:
				return 262144;

			case -35:
			case 35:
				return 524288;

			default:
				return 0;
		}
	}

	private static void resetGameData()
	{
		// New-game defaults: locations unset, variables, clocks and progress cleared, view
		// rectangles reset, and dialog records emptied.
		for (int i = 0; i < locationStates.length; i++)
		{
			locationStates[i] = -1;
		}
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < variables[i].length; j++)
			{
				variables[i][j] = 0;
			}
		}
		for (int i = 0; i < 2; i++)
		{
			clock[i] = 0;
		}
		unlockedLocations = 0;
		knownLocations = 0;
		episode = 0;
		for (int i = 0; i < viewRects.length; i++)
		{
			for (int j = 0; j < viewRects[0].length; j++)
			{
				// Every view rectangle becomes 0, 0, 176, 176.
				viewRects[i][j] = j < 2 ? 0 : 176;
			}
		}
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				balances[i][j] = 0;
			}
		}
		for (int i = 0; i < 6; i++)
		{
			playerStats[i] = 0;
		}
		for (int i = 0; i < 47; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				actorDialogs[i][j] = 0;
			}
		}
		lastVisitTime = -10080;
		wardrobePreset = 0;
		unlockedPresets = 64;
		chapter = 0;
		firstScript = 0;
		scriptFlags = 0;
		dialogOffset = 0;
		for (int i = 0; i < 20; i++)
		{
			itemCounts[i] = 0;
		}
		// clock[0] starts at 250 and clock[1] at 540 minutes, which is 09:00 of day 0.
		clock[0] = 250;
		clock[1] = 540;
		variables[0][0] = 80;
		variables[0][1] = 40;
		variables[0][2] = 40;
		variables[0][3] = 60;
		variables[0][4] = 100;
		// variables[1] must hold at least 33 + variant entries.
		variables[1][32 + variant] = 60;
		for (int i = 0; i < lastDialog.length; i++)
		{
			lastDialog[i] = 0;
		}
		// currencyStyle is reset only when screenId is 4.
		if (screenId == 4)
		{
			currencyStyle = -1;
		}
	}

	// Writes (save == true) or reads the single 471-byte save record; without a record the data is reset.
	private static void saveOrLoadGame(boolean save)
	{
		byte[] data;
		int i = 0;
		RecordStore store = null;
		try
		{
			// The store is created if missing, and only its first record is used.
			RecordEnumeration enumeration = (store = RecordStore.openRecordStore("campus", true)).enumerateRecords(null, null, false);
			// Layout: 0 location, 1 chapter, 2-5 scriptFlags, 6 firstScript, 7-10 unlocked, 11-14
			// known, 15 episode, 16 variant, 17 wardrobePreset, 18 unlockedPresets, then the 20
			// location states from 19 and the tail below; multi-byte values are little-endian.
			if (save)
			{
				(data = new byte[471])[0] = (byte)currentLocation;
				data[1] = (byte)chapter;
				writeInt(data, 2, scriptFlags);
				data[6] = (byte)firstScript;
				writeInt(data, 7, unlockedLocations);
				writeInt(data, 11, knownLocations);
				data[15] = (byte)episode;
				data[16] = (byte)variant;
				// savedVariant follows variant on both save and load.
				savedVariant = variant;
				data[17] = (byte)wardrobePreset;
				data[18] = (byte)unlockedPresets;
				System.arraycopy(locationStates, 0, data, 19, locationStates.length);
				i = 19 + locationStates.length;
				System.arraycopy(variables[0], 0, data, i, variables[0].length);
				i += variables[0].length;
				for (int j = 0; j < 2; j++)
				{
					writeInt(data, i, clock[j]);
					i += 4;
				}
				System.arraycopy(variables[1], 0, data, i, variables[1].length);
				i += variables[1].length;
				System.arraycopy(variables[2], 0, data, i, variables[2].length);
				i += variables[2].length;
				// Only the 12-byte (six short) slice of outfits for the current variant is
				// saved, starting at variant * 12; loading writes it back into the slice of the
				// loaded variant.
				System.arraycopy(outfits, variant * 6 * 2, data, i, 12);
				i += 12;
				// A length byte plus 12 reserved bytes whatever the name's length, so a name may
				// hold at most 12 bytes.
				data[i++] = (byte)playerName.length;
				System.arraycopy(playerName, 0, data, i, playerName.length);
				i += 12;
				for (int row = 0; row < 3; row++)
				{
					for (int col = 0; col < 2; col++)
					{
						writeInt(data, i, balances[row][col]);
						i += 4;
					}
				}
				for (int j = 0; j < 6; j++)
				{
					writeShort(data, i, playerStats[j]);
					i += 2;
				}
				for (int row = 0; row < 47; row++)
				{
					for (int col = 0; col < 3; col++)
					{
						writeShort(data, i, actorDialogs[row][col]);
						i += 2;
					}
				}
				for (int j = 0; j < 2; j++)
				{
					data[i++] = lastDialog[j];
				}
				data[i++] = (byte)currencyStyle;
				writeInt(data, i, lastVisitTime);
				i += 4;
				// Fixed fields take 398 bytes, so the last byte lands at 397 plus the total length
				// of the three variables arrays, which must stay at most 73 to fit 471.
				data[i] = linkVisited;
				// Overwrites the existing record, or adds the first one.
				if (enumeration.hasNextElement())
				{
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				}
				else
				{
					store.addRecord(data, 0, data.length);
				}
			}
			else if (enumeration.hasNextElement())
			{
				// currentLocation, episode, variant and the two preset fields are read as signed bytes;
				// chapter and firstScript are read unsigned.
				currentLocation = (data = store.getRecord(enumeration.nextRecordId()))[0];
				chapter = data[1] & 0xFF;
				scriptFlags = readInt(data, 2);
				firstScript = data[6] & 0xFF;
				unlockedLocations = readInt(data, 7);
				knownLocations = readInt(data, 11);
				episode = data[15];
				variant = data[16];
				savedVariant = variant;
				wardrobePreset = data[17];
				unlockedPresets = data[18];
				System.arraycopy(data, 19, locationStates, 0, locationStates.length);
				i = 19 + locationStates.length;
				System.arraycopy(data, i, variables[0], 0, variables[0].length);
				i += variables[0].length;
				for (int j = 0; j < 2; j++)
				{
					clock[j] = readInt(data, i);
					i += 4;
				}
				System.arraycopy(data, i, variables[1], 0, variables[1].length);
				i += variables[1].length;
				System.arraycopy(data, i, variables[2], 0, variables[2].length);
				i += variables[2].length;
				System.arraycopy(data, i, outfits, variant * 6 * 2, 12);
				i += 12;
				playerName = new byte[data[i++]];
				System.arraycopy(data, i, playerName, 0, playerName.length);
				i += 12;
				for (int row = 0; row < 3; row++)
				{
					for (int col = 0; col < 2; col++)
					{
						balances[row][col] = readInt(data, i);
						i += 4;
					}
				}
				for (int j = 0; j < 6; j++)
				{
					playerStats[j] = readShort(data, i);
					i += 2;
				}
				for (int row = 0; row < 47; row++)
				{
					for (int col = 0; col < 3; col++)
					{
						actorDialogs[row][col] = readShort(data, i);
						i += 2;
					}

				}
				for (int j = 0; j < 2; j++)
				{
					lastDialog[j] = data[i++];
				}
				currencyStyle = data[i++];
				lastVisitTime = readInt(data, i);
				i += 4;
				linkVisited = data[i];
			}
			else
			{
				// With no record, a new game's defaults are used.
				resetGameData();
			}
			enumeration.destroy();
		}
		catch (Exception ex)
		{
		}
		// Any store error skips the rest of that step, and the store is still closed here.
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		}
		catch (Exception ex)
		{
		}
	}

	// Splits a table of zero-terminated strings, preceded by a 16-bit count, into entries.
	private static void loadResourceTable(int index, byte[] data)
	{
		// A table already loaded is kept, so each /t0 table is parsed at most once.
		if (textTables[index] != null)
		{
			return;
		}
		int offset = 0;
		// The count is little-endian; each string ends at a 0 byte, which is not copied.
		short count = readShort(data, 0);
		offset += 2;
		textTables[index] = new byte[count][];
		for (int i = 0; i < count; i++)
		{
			int len;
			for (len = 0; data[offset + len] != 0; len++)
			{
			}
			textTables[index][i] = new byte[len];
			System.arraycopy(data, offset, textTables[index][i], 0, len);
			offset += len + 1;
		}
	}

	private static String getResourceString(int resourceSet, int index)
	{
		// An out-of-range id gives an empty string; getResourceBytes does no such check.
		if (index >= 0 && index < textTables[resourceSet].length)
		{
			return new String(textTables[resourceSet][index]);
		}
		return "";
	}

	public static byte[] getResourceBytes(int resourceSet, int index)
	{
		return textTables[resourceSet][index];
	}

	// Little-endian helpers for the save record.
	private static int writeShort(byte[] buf, int pos, short value)
	{
		// Low byte first: 0x1234 is stored as 0x34, 0x12, and the position after them is returned.
		buf[pos++] = (byte)(value & 0xFF);
		buf[pos++] = (byte)(value >>> 8 & 0xFF);
		return pos;
	}

	public static short readShort(byte[] buf, int pos)
	{
		// The short cast sign-extends, so 0xFF, 0xFF reads as -1.
		return (short)((buf[pos++] & 0xFF) | (buf[pos] & 0xFF) << 8);
	}

	private static int writeInt(byte[] buf, int pos, int value)
	{
		buf[pos++] = (byte)(value & 0xFF);
		buf[pos++] = (byte)(value >>> 8 & 0xFF);
		buf[pos++] = (byte)(value >>> 16 & 0xFF);
		buf[pos++] = (byte)(value >>> 24 & 0xFF);
		return pos;
	}

	public static int readInt(byte[] buf, int pos)
	{
		return (buf[pos++] & 0xFF) | (buf[pos++] & 0xFF) << 8 | (buf[pos++] & 0xFF) << 16 | (buf[pos] & 0xFF) << 24;
	}

	private static long readLong(byte[] buf, int pos)
	{
		// Eight bytes, low byte first; used for the 64-bit spawn masks.
		long result = 0L;
		for (int i = 0; i < 8; i++)
		{
			result |= (long)(buf[pos++] & 0xFF) << i * 8;
		}
		return result;
	}

	// Opens a packed resource file: a 16-bit entry count, then 32-bit offsets, then the entries.
	// With preload every entry is read at once; otherwise entries are streamed in order.
	public static void loadResourceFile(String name, boolean preload)
	{
		if (name.equals(resourceName))
		{
			return;
		}
		closeResourceFile();
		try
		{
			// getResourceAsStream on the String class resolves the absolute name from the root of
			// the application's resources.
			resourceStream = new DataInputStream("a".getClass().getResourceAsStream(name));
			resourceCount = resourceStream.read() & 0xFF;
			resourceCount += (resourceStream.read() & 0xFF) << 8;
			resourceOffsets = new int[resourceCount];
			for (int i = 0; i < resourceCount; i++)
			{
				// Offsets count from the data after the table, and the last one marks the end:
				// count 3 with offsets 0, 10, 25 gives two entries of 10 and 15 bytes.
				resourceOffsets[i] = resourceStream.read() & 0xFF;
				resourceOffsets[i] += (resourceStream.read() & 0xFF) << 8;
				resourceOffsets[i] += (resourceStream.read() & 0xFF) << 16;
				resourceOffsets[i] += (resourceStream.read() & 0xFF) << 24;
			}
			if (preload)
			{
				currentResources = new byte[resourceCount][];
				for (int i = 0; i < resourceCount - 1; i++)
				{
					int size;
					// Zero-size entries stay null.
					if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0)
					{
						currentResources[i] = new byte[size];
						resourceStream.readFully(currentResources[i]);
					}
				}
				resourceStream.close();
				resourceStream = null;
			}
			else
			{
				resourceCursor = 0;
			}
		}
		catch (Exception ex)
		{
		}
		// The name is recorded even when reading failed.
		resourceName = name;
		System.gc();
	}

	public static void closeResourceFile()
	{
		if (resourceStream != null)
		{
			try
			{
				resourceStream.close();
				resourceStream = null;
			}
			catch (Exception ex)
			{
			}
		}
		resourceName = null;
		resourceOffsets = null;
		currentResources = null;
		resourceCount = 0;
		System.gc();
	}

	public static byte[] getResourceData(int index)
	{
		byte[] data = null;
		// The last offset only marks the end, so valid indexes stop at resourceCount - 2.
		if (index >= 0 && index < resourceCount - 1)
		{
			int size;
			if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0)
			{
				return null;
			}
			if (currentResources == null)
			{
				try
				{
					// streamed entries can only be read forward
					if (index < resourceCursor)
					{
						return null;
					}
					int skip;
					// Skips the bytes of the entries between the cursor and index: cursor 2 and
					// index 5 skip entries 2 to 4.
					if ((skip = resourceOffsets[index] - resourceOffsets[resourceCursor]) > 0)
					{
						resourceStream.skipBytes(skip);
					}
					data = new byte[size];
					resourceStream.readFully(data);
					resourceCursor = index + 1;
				}
				catch (Exception ex)
				{
				}
				System.gc();
			}
			else
			{
				return currentResources[index];
			}
		}
		return data;
	}

	public static int abs(int value)
	{
		// Integer.MIN_VALUE comes back unchanged; the callers here pass remainders of random
		// values, which stay in range.
		if (value >= 0)
		{
			return value;
		}
		return -value;
	}

	public static int sign(int value)
	{
		// Zero counts as positive.
		if (value >= 0)
		{
			return 1;
		}
		return -1;
	}

	private static void prepareSound(int soundId, int volume)
	{
		// Each sound id is prepared once; its mimeTypes index is only stored then.
		if (soundStreams[soundId] == null)
		{
			try
			{
				soundFormats[soundId] = volume;
				byte[] data;
				if ((data = currentResources[soundId]) == null)
				{
					soundStreams[soundId] = null;
				}
				else
				{
					soundStreams[soundId] = new ByteArrayInputStream(data);
				}
			}
			catch (Exception ex)
			{
			}
			System.gc();
			if (soundHandler == null)
			{
				soundHandler = new SoundHandler();
				new Thread(soundHandler).start();
			}
		}
	}

	private static boolean isSoundBusy()
	{
		return SoundHandler.isBusy();
	}

	public static void playSound(int soundId)
	{
		if (!soundEnabled || soundId < 0 || soundId >= 24)
		{
			return;
		}
		if (System.currentTimeMillis() - lastSoundTime < 1000L)
		{
			return;
		}
		if (isSoundBusy())
		{
			return;
		}
		if (soundHandler != null)
		{
			SoundHandler.play(soundId);
		}
	}

	public static void stopSound()
	{
		if (soundHandler != null)
		{
			SoundHandler.stop();
		}
	}

    // Loading screen: each call advances one loading stage, then waits for a key at stage 7.
    private static void loadLocation() {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.clipRect(0, 0, 176, 208);
        int hour;
        if ((hour = clock[1] / 60 % 24) < 20 && hour >= 7) {
            isNight = false;
        } else {
            isNight = true;
        }
        if (stage == 0 || interrupted) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            stopSound();
            if (stage == 0) {
                stage++;
            }
        }
        if (stage == 1 || interrupted) {
            textRenderer.colorIndex = 1;
            if (stage == 1) {
                tipIndex = abs(random.nextInt() % 50);
            }
            textRenderer.drawTextBox(screenGraphics, getResourceBytes(3, tipIndex), 0, 88, 89, 166, 104, 17);
            textRenderer.drawText(screenGraphics, getResourceBytes(1, 219), 88, 183, 17);
            interrupted = false;
            if (stage == 1) {
                stage++;
            }
        }
        if (stage == 2) {
            // With cutsceneId 0 (no cutscene) the game is saved, unless both entry-table checks match.
            if (cutsceneId == 0 && (menuRows[0][menuHeaders[0][1]] != 13 || menuRows[10][menuHeaders[10][1]] != 18)) {
                saveOrLoadGame(true);
            }
            resetLevel();
            stage++;
        } else if (stage == 3) {
            currentResources = packData[2];
            // Each entry has two records: an actor record at 2*currentLocation, then the script and map
            // chunk read below.
            int pos = currentLocation << 1;
            new Actor(currentResources[pos++]);
            int off = 0;
            locationScripts[0] = new byte[currentResources[pos][0] & 0xff][];
            off++;
            locationScripts[1] = new byte[currentResources[pos][0] & 0xff][];
            for (int j = 0; j < locationScripts[0].length; j++) {
                for (int k = 0; k < 2; k++) {
                    locationScripts[k][j] = new byte[currentResources[pos][off++]];
                    System.arraycopy(currentResources[pos], off, locationScripts[k][j], 0, locationScripts[k][j].length);
                    off += locationScripts[k][j].length;
                }
            }
            // A fresh entry (cutsceneId 0, no stored record slot) generates actors from scripts in
            // pass 1 instead of loading them. locationRestored records which path was taken and is tested
            // again in runScript.
            if (cutsceneId == 0 && locationStates[currentLocation] == -1) {
                locationRestored = false;
                completedMask = 0;
                activateScripts(1);
            } else {
                locationRestored = true;
            }
            // recordCount 8-byte masks follow. locationStates[currentLocation] picks which one becomes
            // spawnMask.
            byte recordCount = currentResources[pos][off++];
            if (cutsceneId != 0 || locationStates[currentLocation] != -1) {
                spawnMask = readLong(currentResources[pos], off + locationStates[currentLocation] * 8);
            }
            int idx = off + 8 * recordCount;
            int n = currentResources[pos][idx++] & 0xff;
            if (cutsceneId != 0 || locationStates[currentLocation] != -1) {
                actorParams = new byte[n * 5];
                System.arraycopy(currentResources[pos], idx, actorParams, 0, actorParams.length);
            }
            int end = idx + n * 5;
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
            // hotspots has no count byte; it always has as many entries as paletteB.
            hotspots = new byte[paletteB.length][];
            for (int m = 0; m < hotspots.length; m++) {
                hotspots[m] = new byte[currentResources[pos][end++]];
                System.arraycopy(currentResources[pos], end, hotspots[m], 0, hotspots[m].length);
                end += hotspots[m].length;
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
            spriteFlags[125] = 2;
            paletteCounts[125] = 1;
            for (int i = 0; i < 9; i++) {
                spriteFlags[126 + i] = 2;
                paletteCounts[126 + i] = 1;
            }
            int value;
            // Takes the second byte of the first alternate pair for the current wardrobePreset row (10
            // bytes per row). Otherwise it takes the second byte of pair 1 in the variant's
            // 12-byte default row.
            if (wardrobePreset != 0) {
                value = wardrobePresets[variant][(wardrobePreset - 1) * 5 * 2 + 1];
            } else {
                value = outfits[variant * 6 * 2 + 2 + 1] & 0xff;
            }
            countRef(variant == 0 ? 26 : 87, value);
            flushFrameRefs();
            offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setClip(0, 0, 176, 176);
            offscreenGraphics.clipRect(0, 0, 176, 176);
            offscreenGraphics.setColor(0xffffff);
            offscreenGraphics.fillRect(0, 0, 176, 176);
            needsRedraw = true;
            for (int i = 0; i < viewRects[1].length; i++) {
                viewRects[3][i] = viewRects[1][i];
            }
            if (markedLocation == currentLocation) {
                markedLocation = 0;
            }
            setScreenState(0);
            if (cutsceneId == 0 && locationStates[currentLocation] == -1) {
                activateScripts(2);
            }
            Actor.player.setPosition(Actor.player.posX[0], Actor.player.posY[0]);
            stage++;
        } else if (stage == 6) {
            flushFrameRefs();
            stage++;
        } else if (stage == 7) {
            textRenderer.colorIndex = 1;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 183, 176, 10);
            if (frameStartTime % 1000L < 500L) {
                textRenderer.drawText(screenGraphics, getResourceBytes(1, 218), 88, 183, 17);
            }
            if ((keysHeld & 0x14020) != 0) {
                setScreen(10, 0, 0);
                lockKeys(3);
                setTransition(13);
                setSoftKeys(200, 200, 1, 0);
            }
        }
        if (interrupted) {
            interrupted = false;
        }
        drawProgressBar(stage, 7);
    }

    // Runs every not yet completed script whose conditions (hour range, chapter range) hold
    // and whose priority tag equals the highest tag seen so far.
    private static void activateScripts(int pass) {
        int maxTag = 0;
        for (int i = 0; i < locationScripts[0].length; i++) {
            if ((completedMask & 1 << i) == 0) {
                int pos = 0;
                int ok = 1;
                int tag = 0;
                while (pos < locationScripts[0][i].length) {
                    byte op = locationScripts[0][i][pos++];
                    int val = locationScripts[0][i][pos++] & 0xff;
                    if (op == 1) {
                        int end = locationScripts[0][i][pos++] & 0xff;
                        int now = clock[1] / 60 % 24;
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
                        if (op != 2) {
                            if (op == 3) {
                                tag = val;
                                if (val > maxTag) {
                                    maxTag = val;
                                }
                            }
                            continue;
                        }
                        int end = locationScripts[0][i][pos] & 0xff;
                        if (val > chapter || end < chapter) {
                            ok = 0;
                        }
                    }
                    break;
                }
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
        while (pos < locationScripts[1][slot].length) {
            byte op = locationScripts[1][slot][pos++];
            if (mode == 1) {
                if (op != 4 && op != 6) {
                    completedMask &= ~(1 << slot);
                    return;
                }
                switch (op) {
                    case 4:
                        {
                            byte count;
                            actorParams = new byte[(count = locationScripts[1][slot][pos++]) * 5];
                            spawnMask = 0L;
                            for (int j = 0; j < count; j++) {
                                spawnMask |= 1 << j;
                                int code = remapCode(locationScripts[1][slot][pos++]);
                                actorParams[j * 5] = (byte) code;
                                actorParams[j * 5 + 3] = locationScripts[1][slot][pos++];
                                actorParams[j * 5 + 4] = locationScripts[1][slot][pos++];
                                actorParams[j * 5 + 2] = locationScripts[1][slot][pos++];
                                actorParams[j * 5 + 1] = locationScripts[1][slot][pos++];
                            }
                            continue;
                        }
                    case 6:
                        {
                            byte key = locationScripts[1][slot][pos++];
                            byte lo = locationScripts[1][slot][pos++];
                            byte hi = locationScripts[1][slot][pos++];
                            for (int tries = 0; tries < 47; tries++) {
                                int unique = 1;
                                pickedCodes[key] = (byte) (lo + abs(random.nextInt() % (hi - lo)));
                                for (int k = 0; k < key; k++) {
                                    if (pickedCodes[key] == pickedCodes[k]) {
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
            if (mode != 2 && mode != 3) {
                continue;
            }
            if (locationRestored && (op == 4 || op == 6)) {
                completedMask &= ~(1 << slot);
                return;
            }
            switch (op) {
                case 1:
                    {
                        int id;
                        if ((id = remapCode(locationScripts[1][slot][pos++])) >= 2 && id < 47 && actorSlots[id] != null
                                && (actorSlots[id].flags[0] & 4) != 0) {
                            if (mode == 3) {
                                actorSlots[id].targetX = actorSlots[id].x;
                                actorSlots[id].targetY = actorSlots[id].y;
                                actorSlots[id].posX[0] = (entryPoints[currentLocation << 1] & 0xff) << 1;
                                int oldY = actorSlots[id].posY[0];
                                actorSlots[id].posY[0] = (entryPoints[(currentLocation << 1) + 1] & 0xff) << 1;
                                resortActor(actorSlots[id].slot, actorSlots[id].posY[0] - oldY > 0);
                                Actor.delay = 100;
                                actorSlots[id].state = 8;
                            }
                            actorSlots[id].flags[0] &= ~4;
                        }
                        continue;
                    }
                case 2:
                    {
                        int id;
                        if ((id = remapCode(locationScripts[1][slot][pos++])) >= 2 && id < 47 && actorSlots[id] != null
                                && (actorSlots[id].flags[0] & 4) == 0) {
                            if (mode == 2) {
                                actorSlots[id].flags[0] |= 4;
                                continue;
                            }
                            actorSlots[id].targetX = (entryPoints[currentLocation << 1] & 0xff) << 1;
                            actorSlots[id].targetY = (entryPoints[(currentLocation << 1) + 1] & 0xff) << 1;
                            Actor.delay = 100;
                            actorSlots[id].state = 7;
                        }
                        continue;
                    }
                case 3:
                    closedLocations |= 1;
                    continue;
                case 4:
                case 6:
                    if (mode == 3) {
                        setScreen(8, 0, 0);
                    }
                    return;
                case 5:
                    {
                        int id;
                        if ((id = remapCode(locationScripts[1][slot][pos++])) >= 2 && id < 47 && actorSlots[id] != null) {
                            actorSlots[id].posX[0] = (locationScripts[1][slot][pos++] & 0xff) << 1;
                            actorSlots[id].posY[0] = (locationScripts[1][slot][pos++] & 0xff) << 1;
                            continue;
                        }
                        pos += 2;
                        continue;
                    }
                case 7:
                    {
                        int id;
                        if ((id = remapCode(locationScripts[1][slot][pos++])) >= 2 && id < 47 && actorSlots[id] != null) {
                            actorSlots[id].targetX = (locationScripts[1][slot][pos++] & 0xff) << 1;
                            actorSlots[id].targetY = (locationScripts[1][slot][pos++] & 0xff) << 1;
                            actorSlots[id].state = 9;
                            actorSlots[id].flags[0] &= ~4;
                            Actor.delay = 100;
                            continue;
                        }
                        pos += 2;
                        continue;
                    }
                case 8:
                    {
                        int id;
                        if ((id = remapCode(locationScripts[1][slot][pos++])) >= 2 && id < 47 && actorSlots[id] != null) {
                            actorSlots[id].setAnimation(locationScripts[1][slot][pos++] & 0xff);
                            actorSlots[id].flags[0] = locationScripts[1][slot][pos++];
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

    private static void updateDayNightFlags() {
        int hour;
        if ((hour = clock[1] / 60 % 24) <= 22 && hour >= 8) {
            closedLocations &= ~8;
        } else {
            closedLocations |= 8;
        }
        if (hour <= 19 && hour >= 8) {
            closedLocations &= ~0x80000;
        } else {
            closedLocations |= 0x80000;
        }
        // timeFlags bit 2 is on for currentLocation 3 from 10:00 to 13:59, and until 21:59 when episode
        // is 1.
        if (hour >= 10 && hour < 14 && currentLocation == 3) {
            timeFlags |= 2;
            return;
        }
        if (hour >= 14 && hour < 22 && currentLocation == 3 && episode == 1) {
            timeFlags |= 2;
            return;
        }
        timeFlags &= ~2;
    }

    /**
     * Counts leading typeThresholds entries not above value, stopping at the first larger one.
     */
    private static int countThresholdsBelow(int value) {
        int i;
        for (i = 0; i < typeThresholds.length && value >= typeThresholds[i]; i++)
            ;
        return i;
    }

    // Looks up the given bit in a fixed per-variant bit mask.
    public static boolean isFlagSet(int bit) {
        int flag;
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
        // Codes 47..51 are indirect and name the values drawn by script op 6 into pickedCodes.
        if (code >= 47 && code <= 51) {
            code = pickedCodes[code - 47];
        }
        if ((code == 32 || code == 34 || code == 0) && variant == 1) {
            code++;
        }
        return code;
    }

    private static void loadActors() {
        if (sprites[3] == null) {
            spriteFlags[3] = 2;
            // For sprites 3 and 4 the count is 0, or -1 and 63 when screenId is 7.
            paletteCounts[3] = screenId != 7 ? (short) 0 : (short) -1;
            spriteFlags[4] = 2;
            paletteCounts[4] = screenId != 7 ? (short) 0 : (short) 63;
        }
        byte[] data = currentResources[8];
        for (int i = 0; i < 64; i++) {
            if ((spawnMask & 1L << i) != 0L) {
                int base = i * 5;
                int code = actorParams[base];
                if (variant == 1 && (code == 0 || code == 32 || code == 34)) {
                    code++;
                }
                data[3] &= ~7;
                data[3] |= actorParams[base + 1];
                data[6] = actorParams[base + 2];
                writeShort(data, 7, (short) ((actorParams[base + 3] & 0xff) << 1));
                writeShort(data, 9, (short) ((actorParams[base + 4] & 0xff) << 1));
                // Six waypoint pairs sit at 12+3k and 13+3k. Pair 0 always comes from the 12-byte
                // default row. For codes 0 and 1 with a nonzero wardrobePreset, pairs 1..5 come from
                // the alternate row, with the high bit set on the second byte. For example, code
                // 1, wardrobePreset 2, k 3 read wardrobePresets[1][14] and [15].
                for (int k = 0; k < 6; k++) {
                    if (code != 0 && code != 1 || wardrobePreset == 0 || k == 0) {
                        data[12 + 3 * k] = outfits[code * 6 * 2 + (k << 1)];
                        data[13 + 3 * k] = outfits[code * 6 * 2 + (k << 1) + 1];
                    } else {
                        data[12 + 3 * k] = wardrobePresets[code][(wardrobePreset - 1) * 5 * 2 + (k - 1 << 1)];
                        data[13 + 3 * k] = (byte) (wardrobePresets[code][(wardrobePreset - 1) * 5 * 2 + (k - 1 << 1) + 1] | 0x80);
                    }
                }
                if (code != 0 && code != 1) {
                    data[5] = (byte) ((data[12] & 0xff) == 7 ? 6 : 74);
                    data[0] = 3;
                } else {
                    data[5] = (byte) (variant == 0 ? 6 : 74);
                    data[0] = 1;
                }
                data[31] = data[13];
                actorSlots[code] = new Actor(data);
                lastNode.typeId = code;
                lastNode.type = countThresholdsBelow(code);
            }
        }
    }

    private static void resetLevel() {
        for (int i = 0; i < 64; i++) {
            if (actors[i] != null) {
                actors[i].next = null;
                actors[i].parts = null;
                actors[i] = null;
            }
        }
        for (int i = 0; i < 47; i++) {
            actorSlots[i] = null;
        }
        clearNodes();
        resetLists();
        paletteA = null;
        paletteB = null;
        hotspots = null;
        eventData = null;
        Actor.mapIndex = -1;
        Actor.target = null;
        redrawFlags = 0;
        cooldown = 0;
        Actor.activeMask = 0L;
        Sprite.dirty = false;
        System.gc();
    }
}
