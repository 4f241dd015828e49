/*
 * Runs a full-screen MIDP puzzle game on one thread. run() fires any timed state switch, polls
 * keys through Platform, advances the numeric gameState and then repaints; paint() draws the
 * screen for that same state. All game data is static and shared: a byte tile map, a fixed pool of
 * 50 sprites with category lists over it, a stack of scripted actions, and camera, banner and save
 * fields. loadResources, loadImages, loadTileImages and loadUiImages read one after another from a
 * single open stream, so they must run in that order. Progress and the sound setting persist
 * through Platform records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: runs the game loop, handles input, loads resources and
 * draws every screen of the game.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ingame version
    private static String version = "build 0.5";
    /**
     * When set, resetSaveData starts totalScore at 223 and keeps the existing best times instead
     * of zeroing them.
     */
    private static boolean cheatMode = false;
    public static boolean musicEnabled = false;
    public static boolean showDebug = false;

    /**
     * Stored as the first field of the save record. It gates both playSound and playSoundAt, and
     * the pause menu toggles it.
     */
    private static boolean soundEnabled = true;
    /**
     * When set, the gameplay frame target becomes 100 ms instead of 50 ms.
     */
    private static boolean slowMode = false;

    private static int frameCounter = 0;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, no sound cue is played.
     */
    private static boolean hidden = false;

    //*** ANIMATION VARIABLES
    private int waitFrames = 2;   // frames to wait between intro steps
    /**
     * Stays at -1 until the first intro tick loads frame 0. After that it indexes frames.
     */
    private int frameIndex = -1;  // current frame index
    /**
     * Remaining hold steps for the current intro frame. It is loaded from byte 0 of each frame
     * record and counted down once every third tick.
     */
    private int frameTimer;       // frame timer
    /**
     * Intro images. Together with frames, they are released once the intro ends.
     */
    private static Image[] images;
    /**
     * Intro frame records: byte 0 is the hold count, followed by triples of image index, x and y
     * as read by paint state 11.
     */
    private static byte[][] frames;
    /**
     * Set when the last intro frame has expired, so paint state 11 draws nothing while the UI
     * resources load.
     */
    private boolean finished;

    // *** MENU HANDLING ***
    private static int idleCounter = 0;
    /**
     * Set to "en" in loadUiImages and replaced by the language menu. It is part of every text
     * resource name.
     */
    private static String language;
    /**
     * Indexed by fixed ids from the menus, soft keys, dialogs and the result screens.
     */
    private static String[] menuStrings;
    /**
     * Loaded only when an entry of the language menu (menuState 4) is chosen. It is indexed by
     * level number.
     */
    private static String[] levelNames;
    private static PMOrigins app;
    private static Display display;
    /**
     * Rebuilt by showDialog and by the new-game warning menu. Input and paint read it while
     * gameState is 66.
     */
    private static Dialog dialog;
    /**
     * The current MenuList. The back key sets it to null, except in the language menu.
     */
    private static MenuList menu;
    private static Font font;
    /**
     * Top edge of the menu or dialog panel. For a slide-in it starts at 220 and state 12 moves it
     * toward menuTargetY.
     */
    private static int slideY;
    /**
     * Equals 220 minus (panel height + 16), where a panel height of 102 or more counts as 204. For
     * example, a 60-pixel menu rests at y 144.
     */
    private static int menuTargetY;
    /**
     * The mode last passed to showMenu: 0 main, 1 pause, 2 quit, 3 new-game warning, 4 languages.
     */
    private static int menuState;
    private static int dialogType;
    private static String leftLabel;
    private static String rightLabel;
    private static String blank = "";
    // *** GAME STATES ***
    private static long transitionTime = 0;
    /**
     * Start time of the previous paced frame, used by states 6 and 11 to keep each tick near 50
     * ms.
     */
    private static long frameStart;
    /**
     * The banner waits bannerDelay frames, then bannerOffset moves by bannerStep (+7 sliding in,
     * -7 sliding out, 0 stopped), within the range 0 to 63.
     */
    private static int bannerDelay;
    private static int bannerStep;
    private static int bannerOffset;
    /**
     * Counts down from 12. At 0, elapsedTime increases, so one count of time takes 13 frames.
     */
    private static int timeTick; // game clock counter
    private static int gameState;
    /**
     * Target of dialog and menu returns. changeState leaves it unchanged when leaving the slide-in
     * state 12.
     */
    private static int previousState;
    private static int nextState;
    private static boolean needsRepaint;
    private static int repaintCountdown;
    // *** HERO DIRECTION ***
    public static boolean needsAim;       // the player moved, the shadow has to follow
    /**
     * When set, moveHero turns every key direction by 180 degrees.
     */
    public static boolean rotated;
    public static boolean mirrored;
    // *** LEVEL DATA ***
    private static int lastLevel;
    private static int currentLevel;
    /**
     * Byte 0 is the width, byte 1 the height, and the rest is the tile map in row-major order. It
     * is kept unchanged so initLevel can restore the map.
     */
    private static byte[] levelBytes;
    /**
     * Records of seven bytes each: kind, x, y, param, mode, targetX, targetY.
     */
    private static byte[] objectData;
    /**
     * Read from index 1 as triples of x, y and type, spawned by initLevel.
     */
    private static byte[] triggerData;
    private static int levelWidth;
    private static int levelHeight;
    private static byte[] tiles;          // tile map
    /**
     * Holds the tile map from before a change. updateGame swaps it with tiles while undoFrames
     * counts down.
     */
    private static byte[] undoTiles;      // copy used for flashing tile changes
    /**
     * Starts at 6, an even number of swaps, so after the flash tiles again holds the changed map.
     */
    private static int undoFrames;
    // *** GAME STATUS ***
    private static int elapsedTime; // game time used for level
    /**
     * The best time that a new record replaced, shown on the result screen.
     */
    private static int oldBestTime;
    private static int goalTotal;   // number of goals in level
    private static int goalsMet;    // number of successful goals
    private static String hintText; // hint message of the level
    // *** GAME PROGRESS ***
    private static int levelCount = 40;  // total number of levels
    private static int lastTutorial = 39; // last level with a hint text
    /**
     * Index of the hub level. On this level the counter compares totalScore with 223, and doors
     * lead to the other levels.
     */
    private static int firstLevel = 0;
    // *** GAME SAVE DATA ***
    private static int totalScore;
    /**
     * Best time of each level. A value of 0 means the level has not been completed.
     */
    private static int[] bestTimes = new int[levelCount];
    /**
     * Once true, saveGameData returns false without trying to write.
     */
    private static boolean saveFailed;
    private static boolean hasSaveData;
    /**
     * Set by initLevel. While it is set, the main menu offers to continue the loaded level.
     */
    private static boolean levelLoaded;
    // *** ACTION SCRIPT ***
    private static int[] actionX = new int[30];
    private static int[] actionType = new int[30];
    private static int[] actionArg1 = new int[30];
    private static int[] actionArg2 = new int[30];
    private static int actionTop;
    /**
     * Frames to wait before the next action runs. It is counted down by updateGame.
     */
    private static int actionDelay;
    /**
     * While true and a script is running, key 5 skips the script through cleanActionQueue, and
     * drawScene shows the skip cursor.
     */
    private static boolean showCursor = true;
    /**
     * Loaded from the UI resource and run once when a new game first enters play.
     */
    private static byte[] startScript;
    private static boolean newRecord = true;

    //*** TEXT SCROLL ***
    private static int maxTexts = 6;
    private static char[][] textLines = new char[maxTexts][];
    /**
     * Per-character vertical offsets. Each starts at a negative multiple of 8 and rises by 8 per
     * tick until it reaches 0.
     */
    private static int[][] textOffsets = new int[maxTexts][];
    private static int textCount = 0;
    // *** ICONS ***
    private static int[] iconStack = new int[5];
    private static int iconCount = 0;
    // *** TILE DIRECTION HELP ***
    private static final byte[][] directionOffsets = {
        { 0, -1}, {1, 0}, {0, 1}, { -1, 0}
    };
    // *** IMAGES ***
    private static final byte[] excludedTiles = {55};
    private static Image logoTop;
    private static Image logoBottom;
    private static Image tileSheet;
    private static Image[] tileImages;
    private static Image selectorImage;
    private static Image tileOverlay;
    private static Image blinkImage;
    /**
     * Number of repaints between toggles of blinkOn. It is picked again from nextRandom after each
     * toggle.
     */
    private static int blinkInterval = 5;
    private static int blinkCounter = 0;
    private static boolean blinkOn = false;
    public static Image spriteSheet;
    private static Image overlaySheet;
    private static Image markerSheet;
    private static Image iconSheet;
    private static Image leftBanner;
    private static Image rightBanner;
    private static Image leftBannerShadow;
    private static Image rightBannerShadow;
    private static Image cursorImage;
    /**
     * Draws into the mutable leftBanner, where refreshLevelState writes the skull count and
     * drawTimeCounter writes the clock.
     */
    private static Graphics counterGraphics;
    /**
     * Draws into the mutable rightBanner, where drawIconBar paints the collected icons.
     */
    private static Graphics iconGraphics;
    private static Image arrowImage;
    /**
     * A tile map read from the UI resource. Action 115 makes it the live map.
     */
    private static byte[] savedTiles;
    // *** FILE STREAMS ***
    private static InputStream stream;
    private static DataInputStream dataStream;
    // *** LOADING IMAGES ***
    private static Image loadingImage;
    private static Image progressBar;
    /**
     * Progress on a scale of 0 to 64. paint fills loadProgress * 146 >> 6 pixels of the bar.
     */
    private static int loadProgress = 0;
    // *** RANDOM DATA ***
    private static final int[] randomTable = {6, 1, 2, 7, 5, 4, 8, 5, 9, 7, 8, 3, 4, 1, 2, 1, 9, 4, 9, 3};
    /**
     * Starts at -1 so the first nextRandom call returns entry 0.
     */
    private static int randomIndex = -1;
    // *** MINIMAP REGION ***
    private static boolean cursorDirty = false;
    /**
     * Screen position, size in tiles, and first map tile of the minimap window. drawLevel sets
     * them and drawSprite reads them.
     */
    private static int regionX, regionY, regionWidth, regionHeight;
    private static int regionTileX, regionTileY;
    // *** CHARACTER DATA ***
    private static Sprite[] sprites = new Sprite[50];
    private static int spriteCount = 0;
    /**
     * Number of initial objects, which is also the first pool index used by spawned sprites.
     */
    public static int firstActiveSprite;
    /**
     * Spawned kind 9 sprites. spawnSprite also places them in specialSprites.
     */
    public static Sprite[] switchSprites = new Sprite[9];
    public static int switchCount;
    /**
     * Spawned sprites of kinds 10 to 14. moveSprite scans this list for sprites to push.
     */
    public static Sprite[] crates = new Sprite[50];
    public static int crateCount;
    /**
     * Spawned sprites of kinds below 10. updateGame updates them only in states 15 and 16.
     */
    public static Sprite[] specialSprites = new Sprite[25];
    public static int specialCount;
    /**
     * Spawned sprites of kinds above 14, other than the shadow. They are updated every unpaused
     * frame.
     */
    public static Sprite[] markerSprites = new Sprite[10];
    public static int markerCount;
    /**
     * The player and the shadow use ids -1 and -2 and live outside the pool. They are reused on
     * every level.
     */
    public static Sprite player;
    public static Sprite shadow;
    public static boolean hasShadow;

    static {
        // Gives each pooled sprite its slot number as its id. takeSpriteById later reorders the
        // slots, but the ids stay with the objects.
        int i = 50;
        while (--i >= 0) {
            sprites[i] = new Sprite(i);
        }
        player = new Sprite(-1);
        shadow = new Sprite(-2);
    }

    // *** SLIDING BORDERS ***
    private static int borderWidth;
    private static int borderHeight;
    private static int slideDirection;
    // *** CAMERA PARAMETERS ***
    private static int cameraX, cameraY;
    private static int minCameraX, minCameraY;
    private static int maxCameraX, maxCameraY;
    /**
     * A targetCameraX of -1 means no scroll is pending. Otherwise moveCamera steps toward the
     * target by cameraSpeed pixels per frame.
     */
    private static int targetCameraX, targetCameraY;
    private static int cameraSpeed;
    /**
     * While set and no scroll is pending, updateGame recentres the camera on the player each
     * frame. Action 112 toggles it.
     */
    private static boolean showOverlay;
    private static int shakeFrames;
    private static int shakeAmplitude;
    /**
     * Horizontal drawing offset in pixels for the current shake frame. It is 0 when still.
     */
    private static int screenShake;
    // *** CHARACTER ACTIONS ***
    public static Sprite focusSprite;
    /**
     * Toggled by action 105. While set, only the player is updated, and the clock and banner stop.
     */
    private static boolean paused = false;
    /**
     * Whole frames that updateGame skips before running more actions.
     */
    public static int waitTicks;
    // *** SELECTION DATA ***
    private static Sprite selectedSprite;
    private static int selectedPixelX;     // pixel coordinates
    private static int selectedPixelY;
    private static int selectedTile;       // tile map index
    // *** INSTANCES ***
    private static GameCanvas instance;

    /**
     * Loads the save record. If it cannot be read, progress is zeroed and a fresh record is
     * written; if that write fails, saveFailed keeps later saves from trying again. gameState 0
     * makes the first run() pass load every resource.
     */
    public GameCanvas(PMOrigins origins, Display screen) {
        setFullScreenMode(true);
        app = origins;
        display = screen;

        instance = this;

        hasSaveData = loadSaveData();

        if (hasSaveData) {
            saveFailed = false;
        }
        else {
            resetSaveData();
            saveFailed = !saveGameData();
        }

        clearTexts();

        screenShake = 0;
        shakeFrames = 0;
        gameState = 0;
        needsRepaint = false;
        levelLoaded = false;
    }

    /**
     * Clean up and close the game.
     */
    public void exitGame() {
        // Follows the MIDlet shutdown order: cleanup through destroyApp, then notifyDestroyed to
        // tell the runtime the application has ended.
        app.destroyApp(true);
        app.notifyDestroyed();
    }

    /**
     * Set sprite as current selection.
     *
     * @param sprite the sprite which is selected
     */
    public static void selectSprite(Sprite sprite) {
        // Converts the sprite's cell to pixels and to a map index. For example, cell (3,2) gives
        // pixel (72,48) and index 3 + 2 * levelWidth. drawScene then draws that cell separately
        // with the selector.
        selectedSprite = sprite;
        int tx = sprite.cellX;
        int ty = sprite.cellY;
        selectedPixelX = tx * 24;
        selectedPixelY = ty * 24;
        selectedTile = tx + ty * levelWidth;
    }

    /**
     * Remove sprite from selection, if it still was the last selected.
     *
     * @param sprite the sprite to deselect
     */
    public static void deselectSprite(Sprite sprite) {
        // Only clears the selection when the sprite is still the selected one, so a later
        // selection is not lost.
        if (selectedSprite == sprite) {
            selectedSprite = null;
            selectedTile = -1;
        }
    }

    /**
     * Cleans up the action stack, discarding waits, camera moves and shakes.
     */
    private static void cleanActionQueue() {
        // Called when the player skips a script with key 5. It removes waits (102), camera scrolls
        // (104) and shakes (108), turns camera-following triggers (120) into plain ones (110), and
        // sets the camera target to the current position, so the next moveCamera call ends the
        // scroll at once.
        int scriptPtr;

        waitTicks = 0;
        focusSprite = null;
        targetCameraX = cameraX;
        targetCameraY = cameraY;

        // Walks from the top down. A removed entry is closed up by shifting the higher entries one
        // slot lower; those entries were already visited, so none is skipped. For example, types
        // [110,102,104] with top 2 reduce to [110].
        for (scriptPtr = actionTop; scriptPtr >= 0; scriptPtr--) {
            switch (actionType[scriptPtr]) {
                case 102:
                case 104:
                case 108:
                    for (int j = scriptPtr; j < actionTop; j++) {
                        actionX[j] = actionX[j + 1];
                        actionType[j] = actionType[j + 1];
                        actionArg1[j] = actionArg1[j + 1];
                        actionArg2[j] = actionArg2[j + 1];
                    }
                    actionTop--;
                    break;
                case 120: // trigger without camera follow
                    actionType[scriptPtr] = 110;
                    break;
            }
        }
    }

    /** Executes the action on top of the stack. */
    private static boolean runNextAction() {
        // Reads the top entry without popping it. Most cases fall through to the pop at the end
        // and return true, which ends updateGame's frame. actionX carries a tile or cue value, and
        // arg1 and arg2 carry coordinates or counts.
        int ex = actionX[actionTop];
        int mode = actionType[actionTop];
        int x = actionArg1[actionTop];
        int y = actionArg2[actionTop];

        switch (mode) {
            // Places tile actionX at (arg1, arg2). refreshLevelState queues this action to open
            // the goal.
            case 1: // set tile
                setTile(x, y, ex);
                break;
            // Moves the hero one step in direction arg1, with arg2 as the step count. The entry is
            // popped only after the last step; otherwise the stored count is decremented. The
            // 6-frame delay spaces the steps, and returning false lets the rest of the frame run.
            case 100: // walk pattern
                moveHero(x);
                if (--y == 0) {
                    actionTop--;
                }
                else {
                    actionArg2[actionTop]--;
                }
                actionDelay = 6;
                return false;
            // Opens dialog type 2, which formats the total best time into the hint text.
            case 101: // instructions
                showDialog(2, true, 0);
                break;
            case 102: // wait
                // Sets waitTicks to arg1, so updateGame skips that many frames.
                waitTicks = x;
                break;
            case 103: // follow hero
                // Scrolls the camera back to the player's tile, 8 pixels higher than centre, at 6
                // pixels per frame.
                setCameraTarget(player.tileX, player.tileY, 6, -8);
                break;
            case 104:
                // Scrolls the camera to tile (arg1, arg2) at speed 6.
                setCameraTarget(x, y, 6, 0);
                break;
            case 105:
                paused = !paused;
                break;
            case 108:
                // Shakes the screen for arg1 frames with amplitude 2.
                setShake(x, 2);
                break;
            case 110:
                // Triggers the sprite whose id is arg1 without the camera following the effect.
                triggerSprite(findSpriteById(x), false);
                break;
            case 111:
                // Makes every spawned sprite and the shadow disappear, then holds the queue for 10
                // frames.
                for (int i = spriteCount; --i >= firstActiveSprite;) {
                    sprites[i].disappear();
                }
                if (hasShadow) {
                    shadow.disappear();
                }
                actionDelay = 10;
                break;
            case 112:
                showOverlay = !showOverlay;
                break;
            case 113: // stepping dir
                player.setDirection(x);
                break;
            case 114: // jump move
                player.jumpTo(x, y, 2);
                break;
            case 115: // tile restore
                // Installs the savedTiles array itself as the live map, not a copy of it.
                tiles = savedTiles;
                break;
            case 116: // teleport in
                player.teleportIn();
                actionDelay = 25;
                break;
            case 117:
                // Plays cue actionX arg1 times when sound is enabled and the canvas is visible.
                playSound(ex, x);
                break;
            case 120:
                // Triggers the sprite whose id is arg1 with camera follow and tile flashing.
                triggerSprite(findSpriteById(x), true);
                break;
            default:
                break;
        }
        actionTop--;
        // Shows the skip cursor again once the stack is empty, so the next queued script starts
        // skippable unless it says otherwise.
        if (actionTop < 0) {
            showCursor = true;
        }
        return true;
    }

    /**
     * Queues the activation of a sprite. Scrolls to the target first if
     * source or target are off screen, and scrolls back afterwards.
     */
    public static void queueSpriteMove(Sprite sprite) {

        // A sprite in state 14 is triggered right away with no scrolling, and the skip cursor is
        // hidden.
        if (sprite.state == 14) {
            queueAction(0, 110, sprite.id, 0);
            showCursor = false;
            return;
        }
        int sx = sprite.tileX;
        int sy = sprite.tileY;
        int targetX, targetY;

        // Modes 3 and 67 (3 plus the 64 flag) point at a kind 10 sprite whose param equals
        // targetX, so the scroll aims at that sprite's tile instead of the raw target.
        if (sprite.mode != 3 && sprite.mode != 67) {
            targetX = sprite.targetX;
            targetY = sprite.targetY;
        }
        else { // need to find the pit
            Sprite target = findSpriteByKind(10, sprite.targetX);
            targetX = target.tileX;
            targetY = target.tileY;
        }

        boolean sourceVisible = isOnScreen(sx, sy);
        // When the source is off screen, targetVisible is false without checking the target.
        boolean targetVisible = sourceVisible && isOnScreen(targetX, targetY);

        // Pushed in reverse so it runs as: scroll to target, wait 10, trigger with camera follow,
        // wait 10, follow the hero. When the source is off screen as well, the two pushes below
        // run first: scroll to source, then wait 10.
        if (!targetVisible) {
            queueAction(6, 103, 0, 0); // follow
            queueAction(0, 102, 10, 0); // wait
            queueAction(0, 120, sprite.id, 0); // trigger
            queueAction(0, 102, 10, 0); // wait
            queueAction(6, 104, targetX, targetY); // scroll to target
        }
        else {
            queueAction(0, 110, sprite.id, 0); // trigger
        }
        if (!sourceVisible) {
            queueAction(0, 102, 10, 0); // wait
            queueAction(6, 104, sx, sy); // scroll to source
        }
    }

    /**
     * Applies the effect of a sprite on its target.
     * If followCamera is set, the camera follows spawned sprites and
     * tile changes flash.
     */
    private static boolean triggerSprite(Sprite trigger, boolean followCamera) {

        // param is the tile or sprite type to place, and mode (with the 64 flag stripped) chooses
        // the effect at (targetX, targetY). The method returns false when it removes a sprite
        // instead of placing something, which also skips the trigger sound.
        int type = trigger.param;
        int mode = trigger.mode; // target mode
        int xPos = trigger.targetX; // target x/y
        int yPos = trigger.targetY;

        int oldTile;

        if (mode > 63) {
            mode -= 64;
        }

        switch (mode) {
            case 0: { // spawn a sprite at the target, or remove the one there
                // Acts as a toggle. If a sprite of kind below 15 already stands on the target, it
                // disappears; otherwise one is spawned there. The trigger and the spawned sprite
                // store each other's ids in savedValue, which revertSprite and applyTileEffect
                // use.
                Sprite found = findSpriteAtTile(xPos, yPos);
                if (found != null && found.kind < 15) {
                    found.disappear();
                    if (followCamera) {
                        focusSprite = found;
                    }
                    return false;
                }
                Sprite spawned = spawnSprite(type, xPos, yPos);
                if (spawned == null) {
                    // A value of -1 marks a failed spawn (pool or list full), so revertSprite has
                    // nothing to remove.
                    trigger.savedValue = -1;
                    break;
                }
                spawned.appear();
                trigger.savedValue = spawned.id;
                spawned.savedValue = trigger.id;
                if (followCamera) {
                    focusSprite = spawned;
                }
                break;
            }
            case 1: // change a single tile
                // Tile types of 30 and above first clear a sprite standing on the target. If one
                // is found, the tile is left unchanged.
                if (type >= 30) {
                    Sprite found = findSpriteAtTile(xPos, yPos);
                    if (found != null) {
                        found.disappear();
                        if (followCamera) {
                            focusSprite = found;
                        }
                        return false;
                    }
                }
                if (followCamera) {
                    // The snapshot is taken before setTile, so the flash alternates between the
                    // old and the new map.
                    saveUndo();
                }
                // The replaced tile is kept so revertSprite can put it back.
                trigger.savedValue = getTile(xPos, yPos); // last tile
                // A closed goal placed after every skull is collected opens at once as 53.
                if (type == 54 && goalTotal == goalsMet) { // auto-open goals
                    type = 53;
                }
                setTile(xPos, yPos, type);
                playSoundAt(2, xPos, yPos);
                break;
            case 2: // fill area
                // Fills every tile connected to the seed that matches the seed's current tile. If
                // type equals that tile, floodFill changes nothing.
                oldTile = getTile(xPos, yPos);
                trigger.savedValue = oldTile;
                if (followCamera) {
                    saveUndo();
                }
                floodFill(type, xPos, yPos, oldTile);
                break;
            case 3: { // moving floor
                // Gives the pit (kind 10, param equal to targetX) a new targetX taken from the
                // trigger's targetY. The old value is saved for revertSprite.
                Sprite pit = findSpriteByKind(10, xPos);
                trigger.savedValue = pit.targetX;
                pit.targetX = trigger.targetY;
                break;
            }
        }
        // Sound 5 plays only when the trigger's own tile is on screen.
        playSoundAt(5, trigger.tileX, trigger.tileY);

        return true;
    }

    /**
     * Keeps a copy of the tile map so a change flashes for a few frames.
     */
    public static void saveUndo() {
        // Snapshot of the map before a change. The six undo frames swap tiles and undoTiles each
        // frame, ending on the changed map.
        int len = tiles.length;
        undoTiles = null;
        System.gc();
        undoTiles = new byte[len];
        System.arraycopy(tiles, 0, undoTiles, 0, len);
        undoFrames = 6;
    }

    /**
     * Reverts the changes of a previously triggered sprite using the
     * value it saved.
     *
     * @param sprite object to revert
     */
    public static void revertSprite(Sprite sprite) {

        // Uses each mode's savedValue from triggerSprite. mode is used here without removing the
        // 64 flag.
        int type = sprite.mode;

        int targetX = sprite.targetX; // target tile
        int targetY = sprite.targetY;

        switch (type) {
            case 0: // object respawn
                // Removes the spawned sprite only if it still exists. A collected item is no
                // longer in the pool, so the lookup returns null.
                if (sprite.savedValue != -1) { // destroy previous
                    Sprite spawned = findSpriteById(sprite.savedValue);
                    if (spawned != null) {
                        spawned.disappear();
                    }
                }
                break;
            case 1: // single tile
                int oldType = sprite.savedValue;
                setTile(targetX, targetY, oldType);
                // Restoring a goal tile (53 or 54) reruns refreshLevelState, so the counter, the
                // doors and the goal opening are recomputed.
                if (oldType == 53 || oldType == 54) {
                    refreshLevelState();
                }
                break;
            case 2: // flood fill
                // Fills back from the target: the tile now there, which is the earlier fill type,
                // is replaced by the saved original. For example, 12 filled to 20 becomes 12
                // again.
                oldType = getTile(targetX, targetY);
                floodFill(sprite.savedValue, targetX, targetY, oldType);
                break;
            case 3: // move pit
                findSpriteByKind(10, targetX).targetX = sprite.savedValue;
                break;
        }
        playSoundAt(6, sprite.tileX, sprite.tileY);
    }

    /**
     * Adds an action to the queue.
     */
    public static void queueAction(int x, int type, int arg1, int arg2) {
        // Pushes on top, so this entry runs before anything queued earlier. Only 30 slots exist.
        actionTop++;
        actionX[actionTop] = x;
        actionType[actionTop] = type;
        actionArg1[actionTop] = arg1;
        actionArg2[actionTop] = arg2;
    }

    /** Replaces the queue with a script of four bytes per action. */
    public static void loadScript(byte[] script, boolean showCursorFlag) {
        // Replaces the whole queue. The script is read in groups of four bytes (actionX, type,
        // arg1, arg2) from the end, so the first group lands on top and runs first. A 20-byte
        // script gives five entries, with bytes 0 to 3 at index 4.
        int c = script.length;
        actionTop = -1;
        actionDelay = 0;
        showCursor = showCursorFlag;
        while (c > 0) {
            actionTop++;
            // Script bytes are signed, so values above 127 would read back as negative.
            actionArg2[actionTop] = script[--c];
            actionArg1[actionTop] = script[--c];
            actionType[actionTop] = script[--c];
            actionX[actionTop] = script[--c];
        }
    }

    /** Loads the given level. */
    private static void loadLevel(int stageIndex) {
        // Hint files hold ten levels each. Level index 12 reads entry 2 of file _2, and levels
        // above lastTutorial get no hint. Errors are only printed, leaving hintText null.
        int loadIndex = 0;

        hintText = null;
        levelBytes = null;
        triggerData = null;
        objectData = null;
        System.gc();

        try {
            if (stageIndex >= 0 && stageIndex <= 9) {
                hintText = loadStrings("/tutorial_" + language + "_1.dat")[stageIndex];
            }
            else if (stageIndex >= 10 && stageIndex <= 19) {
                hintText = loadStrings("/tutorial_" + language + "_2.dat")[stageIndex - 10];
            }
            else if (stageIndex >= 20 && stageIndex <= 29) {
                hintText = loadStrings("/tutorial_" + language + "_3.dat")[stageIndex - 20];
            }
            else if (stageIndex >= 30 && stageIndex <= lastTutorial) {
                hintText = loadStrings("/tutorial_" + language + "_4.dat")[stageIndex - 30];
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        System.gc();
        // Made one-based. Each lvs file holds five levels of three length-prefixed sections
        // (tiles, triggers, objects). For example, index 12 becomes 13, opens lvs3.dat and skips
        // (13 - 11) * 3 = 6 sections.
        stageIndex++;
        if (stageIndex <= 5) {
            openResource("/lvs1.dat");
            loadIndex = (stageIndex - 1) * 3;
        }
        else if (stageIndex >= 6 && stageIndex <= 10) {
            openResource("/lvs2.dat");
            loadIndex = (stageIndex - 6) * 3;
        }
        else if (stageIndex >= 11 && stageIndex <= 15) {
            openResource("/lvs3.dat");
            loadIndex = (stageIndex - 11) * 3;
        }
        else if (stageIndex >= 16 && stageIndex <= 20) {
            openResource("/lvs4.dat");
            loadIndex = (stageIndex - 16) * 3;
        }
        else if (stageIndex >= 21 && stageIndex <= 25) {
            openResource("/lvs5.dat");
            loadIndex = (stageIndex - 21) * 3;
        }
        else if (stageIndex >= 26 && stageIndex <= 30) {
            openResource("/lvs6.dat");
            loadIndex = (stageIndex - 26) * 3;
        }
        else if (stageIndex >= 31 && stageIndex <= 35) {
            openResource("/lvs7.dat");
            loadIndex = (stageIndex - 31) * 3;
        }
        else if (stageIndex >= 36 && stageIndex <= 40) {
            openResource("/lvs8.dat");
            loadIndex = (stageIndex - 36) * 3;
        }

        // LOAD OBJECT DATA
        try {
            skipSections(loadIndex);
            levelBytes = readByteArray();
            triggerData = readByteArray();
            objectData = readByteArray();
            closeStreams();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            closeStreams();
        }
        // Only the array is allocated here. initLevel copies the tiles in, so a restart can copy
        // them again from levelBytes.
        levelWidth = levelBytes[0];
        levelHeight = levelBytes[1];
        tiles = new byte[levelBytes.length - 2];
        initLevel();
    }

    /**
     * Resets the level to its initial state: copies the tile map, places the
     * sprites from the object data and spawns the triggered objects.
     */
    private static void initLevel() {
        // Runs on first load and on every restart (state 8). It rebuilds the map, the sprites and
        // the counters from the loaded, unchanged level data, so a reset returns the level to its
        // start.
        System.gc();
        undoTiles = null;
        undoFrames = 0;
        System.gc();
        spriteCount = 0;
        markerCount = 0;
        switchCount = 0;
        specialCount = 0;
        crateCount = 0;
        firstActiveSprite = 0;
        iconCount = 0;
        hasShadow = false;
        // LOAD TILE DATA
        System.arraycopy(levelBytes, 2, tiles, 0, tiles.length);
        // LOAD SPRITE DATA
        int j = 0;
        int kind, orientation;
        Sprite sprite;
        // Seven bytes per object. The last four are read as unsigned values from 0 to 255.
        while (j < objectData.length) {
            orientation = 0;
            kind = objectData[j++];
            byte x = objectData[j++];
            byte y = objectData[j++];

            // Kinds from 15 up pack an orientation into the low two bits of kind - 15. For
            // example, raw 22 gives orientation 7 % 4 = 3 and kind 15 + (7 >> 2) = 16. The shift
            // binds after the subtraction.
            if (kind >= 15) { // kinds from 15 on carry an orientation
                orientation = (kind - 15) % 4;
                kind = 15 + (kind - 15 >> 2);
            }

            // Every raw kind from 15 to 18 becomes the player object, whose param is the number of
            // goals in the level. The player takes no pool slot.
            if (kind == 15) { // PLAYER
                sprite = player;
            }
            else {
                sprite = sprites[spriteCount++];
            }

            sprite.init(x, y, orientation, kind);

            // SPRITE PARAMETERS
            sprite.param = objectData[j++] & 0xFF;
            sprite.mode = objectData[j++] & 0xFF;
            sprite.targetX = objectData[j++] & 0xFF;
            sprite.targetY = objectData[j++] & 0xFF;

            if (kind == 15) {
                goalTotal = sprite.param;
                sprite.activate();
                continue;
            }
            // Counts the pooled initial objects, so it ends equal to spriteCount before any
            // trigger spawns.
            firstActiveSprite++;
        }

        // On the hub, the counter measures total progress against 223. Other levels start with no
        // skulls collected.
        if (currentLevel == firstLevel) {
            goalsMet = totalScore;
            goalTotal = 223;
        } else {
           goalsMet = 0;
        }
        // TRIGGERED SPAWNS
        for (j = 1; j < triggerData.length;) {
            byte x = triggerData[j++];
            byte y = triggerData[j++];
            spawnSprite(triggerData[j++], x, y);
        }
        // GAME PARAMETERS
        bannerDelay = 25;
        bannerOffset = 0;
        bannerStep = 7;
        timeTick = 12;
        elapsedTime = 0;
        selectedSprite = null;
        selectedTile = -1;
        mirrored = false;
        rotated = false;
        needsAim = false;
        // START GAME STATE
        drawTimeCounter();
        refreshLevelState();
        drawIconBar();
        // When returning to the hub, the player jumps to one tile below the door (kind 11) whose
        // param is the level just left.
        if (currentLevel == firstLevel && lastLevel > 0) {
            Sprite target = findSpriteByKind(11, lastLevel);
            player.jumpTo(target.tileX, target.tileY + 1, 2);
        }
        showOverlay = true;
        // Clears any pending scroll. The max values let the 176x220 view reach the map's far edge.
        // For example, a 20-tile-wide map gives 20 * 24 - 176 = 304.
        targetCameraX = -1;
        minCameraX = 0;
        minCameraY = 0;
        maxCameraX = levelWidth * 24 - 176;
        maxCameraY = levelHeight * 24 - 220;
        // The offsets 76 = 88 - 12 and 98 = 110 - 12 centre the player's 24-pixel tile on the
        // screen.
        setCameraPosition(player.pixelX - 76, player.pixelY - 98);
        focusSprite = null;
        actionTop = -1; // reset actions
        levelLoaded = true;
    }

    /**
     * Switches to another level with a slide transition.
     */
    public static void changeLevel(int levelIndex) {
        // Covers the screen with the border slide. State 3 then shows the level name and loads the
        // level.
        lastLevel = currentLevel;
        currentLevel = levelIndex;
        startSlideIn();
        nextState = 3;
    }

    /**
     * Finishes the current level, stores the time and saves the game.
     */
    public static void completeLevel() {
        // Only a first completion adds goalTotal to totalScore. newRecord is true only when an
        // earlier time was beaten. For example, a best of 120 and a run of 95 give newRecord true
        // and oldBestTime 120, while a first clear gives false.
        newRecord = false;
        int bestTime = bestTimes[currentLevel];
        if (bestTime == 0) {
            totalScore += goalTotal;
        }
        if (bestTime == 0 || elapsedTime < bestTime) {
            newRecord = bestTime > 0 && elapsedTime < bestTime;
            oldBestTime = bestTimes[currentLevel];
            bestTimes[currentLevel] = elapsedTime;
        }
        saveGameData();
        playSound(11, 1);
        startSlideIn();
        nextState = 9;
    }

    private static void clearTexts() {
        textCount = 0;
    }

    private static void addText(String text) {
        // Each character starts 8 to 72 pixels above its place, picked from nextRandom. State 88
        // lowers it by 8 per tick. For example, a draw of 6 gives -48, which reaches 0 after 6
        // ticks.
        int l = text.length();
        int[] offsets = new int[l];
        for (int i = l; --i >= 0;) {
            offsets[i] = -(nextRandom() * 8);
        }
        textLines[textCount] = text.toCharArray();
        textOffsets[textCount] = offsets;
        textCount++;
    }

    /**
     * Thread entry method. Runs timing, input polling and the updates of
     * every game state, and repaints when needed.
     */
    public void run() {
        try {
            // Each pass fires any due transition, handles input, advances the current state, and
            // repaints when the state asked for it.
            while (!stopRequested) {

                if (transitionTime > 0) {
                    checkTransition();
                }

                handleInput();

                switch (gameState) {
                    // The loading chain reads the resources in stream order and repaints in
                    // between so the splash appears. Sound 12 then plays and the intro state
                    // begins.
                    case 0: // initial loading screen
                        loadResources();
                        repaintScreen();
                        loadImages();
                        loadTileImages();
                        progressBar = null;
                        playSound(12, 1);
                        gameState = 11;
                        break;
                    // The parking state 99 has no handler here and no paint case, so nothing runs
                    // until checkTransition switches to 5 two seconds later. The level loads and
                    // progress is saved meanwhile.
                    case 4: {
                        gameState = 99;
                        scheduleTransition(2000, 5);
                        loadLevel(currentLevel);
                        saveGameData();
                        break;
                    }
                    // Paces frames to 50 ms (100 ms in slow mode) and sleeps only when more than
                    // 20 ms remain. For example, a 12 ms frame sleeps 38 ms.
                    case 6: {
                        long sleep;
                        if (slowMode) {
                            sleep = 100 - (System.currentTimeMillis() - frameStart);
                        }
                        else {
                            sleep = 50 - (System.currentTimeMillis() - frameStart);
                        }

                        if (sleep > 20) {
                            sleep(sleep);
                        }

                        frameStart = System.currentTimeMillis();
                        updateGame();
                        needsRepaint = true;
                        break;
                    }
                    case 11: { // menu intro
                        long sleep = 50 - (System.currentTimeMillis() - frameStart);
                        if (sleep > 20) {
                            sleep(sleep);
                        }
                        frameStart = System.currentTimeMillis();

                        // The intro advances one step every third tick. A frame stays for its hold
                        // count plus one step. For example, hold 2 shows the frame for 3 steps, or
                        // 9 ticks of about 50 ms.
                        if (frameIndex == -1) {                  // FIRST FRAME
                            frameTimer = frames[++frameIndex][0];
                        }
                        else if (waitFrames == 0) {
                            waitFrames = 2;
                            if (frameIndex == frames.length - 1 || frameTimer != 0) {
                                // After the last frame expires, the intro data is freed, the UI
                                // images are read from the still-open stream, and the language
                                // menu appears.
                                if (frameIndex == frames.length - 1 && frameTimer == 0) {
                                    finished = true;
                                    for (int i = 0; i < images.length; i++) {
                                        images[i] = null;
                                    }
                                    images = null;
                                    frames = null;
                                    System.gc();
                                    loadUiImages();
                                    showMenu(4, -1);
                                }
                                else {
                                    frameTimer--;
                                }
                            }
                            else {
                                frameTimer = frames[++frameIndex][0];
                            }
                        }
                        else {
                            waitFrames--;
                        }
                        needsRepaint = true;
                        break;
                    }
                    case 12: { // menu slide in
                        // Raises the panel by at most 3 pixels per pass. For example, 70 pixels
                        // take 24 passes. When it rests, the queued nextState takes over.
                        int offset = slideY - menuTargetY;
                        if (offset > 3) {
                            offset = 3;
                        }
                        slideY -= offset;
                        if (offset == 0) {
                            changeState(nextState);
                        }
                        needsRepaint = true;
                        break;
                    }
                    case 77: // level transition
                        if (updateSlide()) {
                            changeState(nextState);
                        }
                        needsRepaint = true;
                        break;
                    case 88: { // text scroll
                        // Lowers every unfinished character by 8 pixels per 50 ms. When all
                        // offsets are 0, the lines are cleared and nextState starts.
                        sleep(50);
                        boolean end = true;
                        int index = textCount;
                        while (--index >= 0) {
                            int[] offsets = textOffsets[index];
                            int offIndex = offsets.length;
                            while (--offIndex >= 0) {
                                if (offsets[offIndex] != 0) {
                                    end = false;
                                    offsets[offIndex] += 8;
                                }
                            }
                        }
                        if (end) {
                            clearTexts();
                            changeState(nextState);
                        }
                        needsRepaint = true;
                        break;
                    }
                    default:
                        break;
                }
                if (needsRepaint) {
                    repaintScreen();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An interrupted sleep simply returns early.
     */
    public void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Polls the keys: moves the player during the game, and handles the
     * keys of the menus, the game and the dialogs.
     */
    private void handleInput() {
        int key;
        // While a script runs, only key 5 acts, and only when the cursor is shown. Clearing the
        // key states keeps keys held during the script from moving the player afterwards.
        if (gameState == 6) {    // GAMEPLAY CONTROLS
            if (actionTop >= 0) { // script run
                if (showCursor && Platform.isKeyDown(5)) {
                    cleanActionQueue();
                }
                Platform.clearKeyStates();
                return;
            }
            // Movement is polled from held keys only when player.state is below 3. Each direction
            // accepts two key codes, and the else chain allows one move per pass.
            if (player.state < 3) {
                if (Platform.isKeyDown(10) || Platform.isKeyDown(2)) {
                    moveHero(0);
                }
                else if (Platform.isKeyDown(11) || Platform.isKeyDown(8)) {
                    moveHero(2);
                }
                else if (Platform.isKeyDown(12) || Platform.isKeyDown(4)) {
                    moveHero(3);
                }
                else if (Platform.isKeyDown(13) || Platform.isKeyDown(6)) {
                    moveHero(1);
                }
            }
        }
        // Drains the queued key events until the sentinel -66.
        while ((key = Platform.nextKey()) != -66) {
            switch (gameState) {
                case 2: // menu
                    switch (key) {
                        case 2:
                        case 10:
                            menu.moveSelection(0);
                            break;
                        case 5:
                        case 14:
                        case 18:
                            activateMenuItem();
                            break;
                        case 8:
                        case 11:
                            menu.moveSelection(1);
                            break;
                        // Back key: the language menu keeps its menu and does nothing. The main
                        // menu goes to quit, pause resumes play, and the quit and warning menus
                        // return to the main menu.
                        case 15: // back
                            if (menuState != 4) {
                                menu = null;
                                System.gc();
                            }
                            switch (menuState) {
                                case 0:
                                    showMenu(2, -1);
                                    break; // quit
                                case 1:
                                    changeState(6);
                                    break; // resume
                                case 2:
                                case 3:
                                    showMenu(0, -1);
                                    break; // return
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    needsRepaint = true;
                    break;
                case 6: // game
                    switch (key) {
                        // Restarts the banner slide with no delay.
                        case 3:
                            bannerDelay = 0;
                            bannerOffset = 0;
                            bannerStep = 7;
                            break;
                        case 5:
                            showDialog(4, true, 0);
                            break;
                        case 15:
                            showMenu(1, -1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 66: { // view dialog
                    // With buttons (flag 2), key 14 closes the dialog and keys 15 and 18 scroll
                    // it. Without buttons, 15 and 18 close it and 14 does nothing. Closing returns
                    // to previousState.
                    boolean hasButtons = (dialog.getFlags() & 2) > 0;
                    switch (key) {
                        case 14:
                            if (hasButtons) {
                                changeState(previousState);
                            }
                            break;
                        case 15:
                        case 18:
                            if (hasButtons) {
                                dialog.scroll(2);
                                updateSoftkeys();
                                needsRepaint = true;
                                break;
                            }
                            changeState(previousState);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Moves the player one step in the given direction. Picks up icons,
     * shows hints and goal messages when the way is blocked.
     */
    public static void moveHero(int direction) {
        // Turns the key by 180 degrees. For example, up (0) becomes down (2), and left (3) becomes
        // right (1).
        if (rotated) { // rotate key direction
            direction = direction + 2;
            if (direction > 3) {
                direction -= 4;
            }
        }
        // Any move hides the banner and restarts its 25-frame countdown.
        bannerDelay = 25;
        bannerStep = 7;
        bannerOffset = 0;
        player.setDirection(direction);

        int stepX = player.tileX + directionOffsets[direction][0];
        int stepY = player.tileY + directionOffsets[direction][1];
        // Checks the tile above the step target for a placed icon (tiles 60 to 63).
        int targetTile = getTile(stepX, stepY - 1);

        // take back a placed icon
        if (targetTile >= 60 && targetTile <= 63) {
            // Tile 60 + n gives icon n back, turning the tile into 59. If the player does not hold
            // icon n, the step is not tried at all.
            targetTile -= 60; // icon index
            if (hasIcon(targetTile)) {
                removeIcon(targetTile);
                setTile(stepX, stepY - 1, 59);
                player.startAction(5);
                return;
            }
        }
        else if (!tryMove(player, direction)) {
            int skulls = 0;

            // A blocked upward step reports what is in the way: tile 48 opens the hint, tile 44
            // opens dialog 5, and a closed goal (54) or a door (kind 11) shows how many skulls are
            // still missing. For example, a door needing 10 with 7 collected shows 3.
            if (direction == 0) {
                targetTile = getTile(stepX, stepY);
                if (targetTile == 48) { // hint
                    showDialog(0, true, 0);
                    return;
                }
                else if (targetTile == 44) {
                    showDialog(5, true, 0);
                    return;
                }
                else if (targetTile == 54) { // closed goal
                    skulls = goalTotal - goalsMet;
                }
                else {
                    Sprite door = spriteAt(stepX, stepY);
                    if (door != null && door.kind == 11) {
                        skulls = door.targetX - goalsMet;
                    }
                }
            }
            if (skulls != 0) {
                showDialog(1, true, skulls);
            }
            else {
                player.bump();
            }
        }
    }

    /**
     * Moves the sprite if the move is possible.
     *
     * @param sprite the sprite to move
     * @param direction the direction to move to
     */
    public static boolean tryMove(Sprite sprite, int direction) { // returns false if blocked
        // Combines the check and the move. moveSprite itself does no checking, so callers test
        // canMoveTo first.
        if (canMoveTo(sprite.tileX, sprite.tileY, sprite.kind, direction, sprite.raised)) {
            moveSprite(sprite, direction);
            return true;
        }
        return false;
    }

    /**
     * Moves the sprite in the given direction and pushes a crate standing
     * in the way.
     *
     * @param sprite the sprite to move
     * @param direction the direction to move in
     */
    public static void moveSprite(Sprite sprite, int direction) {
        // Assumes canMoveTo already allowed the step. The first crate that blocks the target is
        // moved before the sprite, recursively, and move() is told whether a push happened.
        int sourceX = sprite.tileX;
        int sourceY = sprite.tileY;
        int targetX = sourceX + directionOffsets[direction][0];
        int targetY = sourceY + directionOffsets[direction][1];

        int tile1 = getTile(targetX, targetY);
        int tile2 = getTile(targetX, targetY - 1);
        boolean targetSolid = isSolidTile(tile1, sprite.groundTile, tile2, sprite.raised);
        Sprite crate;
        boolean pushed = false;
        for (int i = crateCount; --i >= 0;) {
            crate = crates[i];
            if (crate.blocks(targetX, targetY, targetSolid, direction)) {
                moveSprite(crate, direction);
                pushed = true;
                break;
            }
        }
        sprite.move(direction, tile1, targetSolid, pushed);
        if (sprite == player) {
            // A player step sets needsAim, so updateGame lets the shadow react on the next frame.
            needsAim = true;
        }
    }

    /**
     * Runs only while the shadow is in state 0. needsAim is cleared even when no move is found.
     */
    public static void updateShadow() {
        if (shadow.state != 0) {
            return;
        }
        needsAim = false;

        int shadowX = shadow.tileX;
        int shadowY = shadow.tileY;

        int playerRelX = player.cellX - shadowX;
        int playerRelY = player.cellY - shadowY;
        int absRelX = playerRelX;
        int absRelY = playerRelY;

        if (absRelX < 0) {
            absRelX = -absRelX;
        }
        if (absRelY < 0) {
            absRelY = -absRelY;
        }

        // Manhattan distance from the shadow's tile to the player's cell. For example, player cell
        // (1,3) with the shadow at (0,0) gives distance 4.
        int distance = absRelX + absRelY;

        boolean towardsMove = false;
        boolean awayMove = false;
        int order[] = null;
        boolean movePossible[] = null;

        // A shadow with param 0 or more always takes the towardsMove branch. Otherwise distance 0
        // chooses by whether icons are held, distance 1 stops, and larger distances take the
        // awayMove branch.
        if (shadow.param >= 0) {
            towardsMove = true;
        }
        else if (distance == 0) {
            if (iconCount > 0) {
                awayMove = true;
            }
            else {
                towardsMove = true;
            }
        }
        else if (distance == 1) {
            return; // stop shadow
        }
        else {
            awayMove = true;
        }

        // In this branch a direction is allowed when it does not reduce the gap on its axis. For
        // example, up (0) requires playerRelY >= 0, so at distance 0 all four are allowed. The
        // order is tried from its last entry: horizontal first when |dx| > |dy|.
        if (towardsMove) { // running towards the player
            movePossible = new boolean[]{
                playerRelY >= 0, playerRelX <= 0, playerRelY <= 0, playerRelX >= 0};

            if (absRelX > absRelY) {
                order = new int[]{2, 0, 3, 1};
            }
            else {
                order = new int[]{3, 1, 2, 0};
            }
        }

        // In this branch a direction is allowed only when it strictly closes the gap on its axis.
        // For example, player at (1,3) and shadow at (0,0) allow right and down; with |dx| < |dy|,
        // right (1) is tried before down (2).
        if (awayMove) { // running away from the player
            movePossible = new boolean[]{
                playerRelY < 0, playerRelX > 0, playerRelY > 0, playerRelX < 0};

            if (absRelX < absRelY) {
                order = new int[]{0, 2, 1, 3};
            }
            else {
                order = new int[]{1, 3, 0, 2};
            }
        }

        // try the directions, returning on success
        int direction, index = 4;
        // The first allowed direction that canMoveTo accepts for kind 16 is taken. If none is
        // accepted, the shadow stays.
        while (--index >= 0) {
            direction = order[index];
            if (movePossible[direction] && canMoveTo(shadowX, shadowY, 16, direction, shadow.raised)) {
                moveSprite(shadow, direction);
                return;
            }
        }
    }

    /**
     * Returns true if a sprite of the given kind can move from the tile in
     * the given direction.
     *
     * @param x the source x
     * @param y the source y
     * @param kind the sprite kind
     * @param dir the direction
     * @param raised the sprite's raised flag
     * @return true if the sprite can move on that tile
     */
    public static boolean canMoveTo(int x, int y, int kind, int dir, boolean raised) {
        // Decides in order: map border, fences on the source, ramps 56 to 58, placed icons above
        // the target, tile groups of the target, and finally sprites on the target. getTile does
        // not check x, so the border test comes before any neighbour read.
        int tile = getTile(x, y); // source tile for fences

        int nextX = x + directionOffsets[dir][0];
        int nextY = y + directionOffsets[dir][1];
        if (nextX < 0 || nextX >= levelWidth || nextY < 0 || nextY >= levelHeight) {
            return false; // BORDER
        }
        // The source tile is always on the map, while the destination is read only after the
        // border test.
        int targetTile = getTile(nextX, nextY); // dest tile

        // The tile above the destination; above the map this reads 59. It decides solidity and
        // blocks any entry when it holds a placed icon (60 to 63).
        int targetFloor = getTile(nextX, nextY - 1); // up tile
        boolean targetSolid = isSolidTile(targetTile, tile, targetFloor, raised);
        boolean playerTest = kind == 15;

        // fences on the source tile
        switch (tile) {
            // Each source fence forbids leaving through its listed sides. For example, tile 24
            // forbids right (1) and down (2). The same tile as a target forbids entering moving up
            // (0) or left (3), the matching opposite sides.
            case 23:
                if (dir == 2) {
                    return false;
                }
                break;
            case 24:
                if (dir == 1 || dir == 2) {
                    return false;
                }
                break;
            case 25:
                if (dir == 3 || dir == 2) {
                    return false;
                }
                break;
            case 26:
            case 27:
                if (dir == 2) {
                    return false;
                }
                break;
            case 28:
                if (dir == 3) {
                    return false;
                }
                break;
            case 29:
                if (dir == 1) {
                    return false;
                }
                break;
            case 30:
            case 31:
                if (dir == 3 || dir == 1) {
                    return false;
                }
                break;
        }
        // On tiles 57 and 58, raised sprites cannot move sideways and grounded ones cannot move
        // vertically. On 56, only raised sprites are barred from vertical moves.
        if (tile == 57 || tile == 58) {
            if (raised) {
                if (dir == 3 || dir == 1) {
                    return false;
                }
            }
            else {
                if (dir == 0 || dir == 2) {
                    return false;
                }
            }
        }
        else if (tile == 56) {
            if (raised && (dir == 0 || dir == 2)) {
                return false;
            }
        }

        if (targetFloor >= 60 && targetFloor <= 63) {
            return false;
        }

        // fences on the target tile
        if (targetTile >= 22 && targetTile < 34) {
            switch (targetTile) {
                case 22:
                    if (dir == 0 || dir == 2) {
                        return false;
                    }
                    break;
                case 23:
                    if (dir == 0) {
                        return false;
                    }
                    break;
                case 24:
                    if (dir == 0 || dir == 3) {
                        return false;
                    }
                    break;
                case 25:
                    if (dir == 0 || dir == 1) {
                        return false;
                    }
                    break;
                case 26:
                case 27:
                    if (dir == 0) {
                        return false;
                    }
                    break;
                case 28:
                    if (dir == 1) {
                        return false;
                    }
                    break;
                case 29:
                    if (dir == 3) {
                        return false;
                    }
                    break;
                case 30:
                case 31:
                    if (dir == 1 || dir == 3) {
                        return false;
                    }
                    break;
                // Tiles 32 and 33 block one side only for sprites that are not raised.
                case 32:
                    if (dir == 3 && !raised) {
                        return false;
                    }
                    break;
                case 33:
                    if (dir == 1 && !raised) {
                        return false;
                    }
            }
        }
        else if (targetTile >= 59 && targetTile <= 63) {
            // A target in 59 to 63 with 59 above it can be entered only moving right from tile 7
            // or left from tile 8. The move also requires the next step beyond it to be possible
            // at ground level.
            if (targetFloor == 59) {
                if (dir == 1) {
                    if (tile == 7) {
                        return canMoveTo(nextX, nextY, kind, dir, false);
                    }
                    return false;
                }
                else if (dir == 3) {
                    if (tile == 8) {
                        return canMoveTo(nextX, nextY, kind, dir, false);
                    }
                    return false;
                }
                return false;
            }
        }
        else if (targetTile >= 34 && targetTile <= 48) {
            // Tiles 34 to 48 can be entered only by the player moving down, and never from tiles
            // 55 or 59 to 63.
            if (tile >= 59 && tile <= 63 || tile == 55) {
                return false;
            }
            if (dir != 2 || !playerTest) {
                return false;
            }
        }
        else if (targetTile >= 49 && targetTile <= 52) {
            // On tiles 49 to 52, a kind 10 sprite can be entered only moving up. The player may
            // always enter; others only when its targetY is 0 and the exit pit allows a step down.
            // A door (kind 11) blocks until goalsMet reaches its targetX.
            Sprite target = spriteAt(nextX, nextY);
            if (target != null) {

                int targetKind = target.kind;
                if (targetKind == 10) {
                    if (dir != 0) {
                        return false;
                    }
                    if (playerTest) {
                        return true;
                    }
                    if (target.targetY == 0) {
                        Sprite exit = findSpriteByKind(10, target.targetX);
                        return canMoveTo(exit.tileX, exit.tileY, kind, 2, false);
                    }
                }
                else if (targetKind == 11) {
                    if (goalsMet < target.targetX) {
                        return false;
                    } else if (target.param > 0) {
                        if (dir == 0) {
                            return true;
                        }
                        return false;
                    }
                }
            }
        }
        else {
            switch (targetTile) {
                case 21:
                    // Tile 21 stops kinds 16 and 17 only and returns at once for others, skipping
                    // the sprite checks. Tile 53 returns true only for upward moves.
                    if (kind != 16 && kind != 17) {
                        return true;
                    }
                    return false;
                case 53:
                    return dir == 0; // open goal
                case 54:
                    return false; // closed goal
            }
        }

        Sprite conflict = null;
        // Looks for a blocker among spawned sprites first, then the player, then the shadow.
        // Initial objects are not checked here.
        for (int i = spriteCount; --i >= firstActiveSprite;) {
            Sprite sprite = sprites[i];
            if (sprite.blocks(nextX, nextY, targetSolid, dir)) {
                conflict = sprite;
                break;
            }
        }
        if (conflict == null) {
            if (player.blocks(nextX, nextY, targetSolid, dir)) {
                conflict = player;
            }
        }
        if (conflict == null && hasShadow) {
            if (shadow.blocks(nextX, nextY, targetSolid, dir)) {
                conflict = shadow;
            }
        }
        if (conflict != null) {
            // Kinds 13 and 14 never push. Kind 13 can be pushed by movers of kind below 18 other
            // than 16, and kind 14 only by the player, both unless in state 3, 15 or 16. The push
            // is checked again as kind 13 or 14 one tile further, so two in a row cannot be
            // pushed.
            if (kind == 13 || kind == 14) {
                return false;
            }
            int conflictKind = conflict.kind;
            int conflictState = conflict.state;
            boolean unpushable = (conflictState == 3 || conflictState == 15 || conflictState == 16);

            switch (conflictKind) {
                case 13:
                    if (!unpushable && kind < 18 && kind != 16) {
                        return canMoveTo(nextX, nextY, 13, dir, targetSolid);
                    }
                    return false;
                case 14:
                    if (playerTest && !unpushable) {
                        return canMoveTo(nextX, nextY, 14, dir, targetSolid);
                    }
                    return false;
                case 15:
                    if (kind == 16) {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    public static void setShake(int frames, int strength) {
        shakeFrames = frames;
        shakeAmplitude = strength;
    }

    // *** REALTIME ROUTINES ***

    /** Updates one game frame: actions, sprites, camera and clock. */
    private static void updateGame() {

        // screen shake
        if (shakeFrames > 0) {
            // Each shaking frame shifts the view by (r - 5) * amplitude, with r from nextRandom.
            // For example, r 8 with amplitude 2 gives 6 pixels. The final frame resets it to 0.
            shakeFrames--;
            if (shakeFrames == 0) {
                screenShake = 0;
            }
            else {
                screenShake = (nextRandom() - 5) * shakeAmplitude;
                Platform.vibrate(10, 200);
            }
        }

        Sprite sprite;
        // Flashing, scrolling, a focused sprite and waits each use up the whole frame. Scripted
        // effects therefore stop sprite updates, the banner and the clock until they finish.
        if (undoFrames > 0) {
            undoFrames--;
            byte[] buffer = tiles;
            tiles = undoTiles;
            undoTiles = buffer;
            return;
        }
        if (targetCameraX != -1) {
            moveCamera();
            return;
        }
        if (focusSprite != null) {
            focusSprite.update();
            return;
        }
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        if (actionDelay > 0) {
            actionDelay--;
        }
        // Actions run only when the delay has expired. Any action except a walk step ends the
        // frame; a walk step returns false, so the sprites, including the player, still update.
        if (actionTop >= 0 && actionDelay == 0) {
            if (runNextAction()) {
                return;
            }
        }
        if (!paused) {

            // Crates update only when out of state 0. Markers and switches update every unpaused
            // frame. Specials update only in states 15 and 16.
            int index = crateCount;
            while (--index >= 0) {
                sprite = crates[index];
                if (sprite.state != 0) {
                    sprite.update();
                }
            }
            index = markerCount;
            while (--index >= 0) {
                markerSprites[index].update();
            }

            index = switchCount;
            while (--index >= 0) {
                switchSprites[index].update();
            }

            int sp = specialCount;
            while (--sp >= 0) {
                sprite = specialSprites[sp];
                int state = sprite.state;
                if (state == 15 || state == 16) {
                    sprite.update();
                }
            }
        }
        player.update();

        if (!paused) {
            if (hasShadow) {
                shadow.update();
            }
            if (needsAim && hasShadow) {
                updateShadow();
            }
        }
        if (showOverlay && targetCameraX == -1) {
            setCameraPosition(player.pixelX - 76, player.pixelY - 98);
        }
        if (paused) {
            return;
        }
        // The hub level has no banner animation, end-of-play check or clock.
        if (currentLevel == 0) {
            return;
        }
        // After its delay, the banner slides in by 7 pixels per frame. It reaches 63 after 9
        // frames, waits 25 more, slides back over 9 frames, and stops at 0.
        if (bannerDelay > 0) {
            bannerDelay--;
        }
        else if (bannerStep != 0) {
            bannerOffset += bannerStep;
            if (bannerOffset >= 63) {
                bannerDelay = 25;
                bannerStep = -7;
            }
            else if (bannerOffset == 0) {
                bannerStep = 0;
            }
        }
        // Player state 6 starts the restart sequence: slide in, reset the level, slide out.
        if (player.state == 6) {
            changeState(7);
            return;
        }
        // A player's update that left play (level done, door taken) ends the clock with it.
        if (gameState != 6) {
            return;
        }
        // The clock counts one unit every 13 frames and stops at 999.
        if (timeTick > 0) {
            timeTick--;
        }
        else {
            timeTick = 12;
            if (elapsedTime < 999) { // 999 max
                elapsedTime++;
                drawTimeCounter();
            }
        }
    }

    /**
     * Replaces tiles in the 3x3 zone around a tile.
     */
    public static void replaceAround(int cx, int cy, int oldTile, int newTile) {
        // Visits all nine cells including the centre.
        int x, y;
        for (x = cx - 1; x <= cx + 1; x++) {
            for (y = cy - 1; y <= cy + 1; y++) {
                replaceTile(x, y, oldTile, newTile);
            }
        }
    }

    public static void replaceTile(int x, int y, int oldTile, int newTile) {
        if (getTile(x, y) == oldTile) {
            setTile(x, y, newTile);
        }
    }

    /**
     * Appends the icon and redraws the bar. iconStack has room for 5 entries.
     */
    public static void pushIcon(int index) {
        iconStack[iconCount++] = index;
        drawIconBar();
    }

    /** Applies the effect of a collected item and removes it. */
    public static void applyTileEffect(Sprite sprite) {

        // Kinds 6, 7 and 8 change the direction flags and kind 9 counts a skull; none of them goes
        // to the icon bar. Kinds 4, 5 and all others are added to it.
        boolean toIconBar = false;

        switch (sprite.kind) {
            case 4:
                toIconBar = true;
                // Tile 15 under the item becomes 13 first, so replaceAround then changes only the
                // eight neighbours holding 15, into 14.
                replaceTile(sprite.tileX, sprite.tileY, 15, 13);
                replaceAround(sprite.tileX, sprite.tileY, 15, 14);
                break;
            case 5:
                toIconBar = true;
                break;
            case 6:
                mirrored = true;
                break;
            case 7:
                rotated = true;
                break;
            case 8:
                mirrored = false;
                rotated = false;
                break;
            case 9: // skull
                goalsMet++;
                playSound(13, 1);
                refreshLevelState();
                break;
            default:
                toIconBar = true;
                break;
        }
        if (toIconBar) {
            pushIcon(sprite.kind);
        }
        // An item spawned by a trigger holds that trigger's id. Setting the trigger's mode to -1
        // makes it match no case in triggerSprite or revertSprite from then on.
        if (sprite.savedValue != -1) {
            Sprite parent = findSpriteById(sprite.savedValue);
            parent.mode = -1;
        }
        destroySprite(sprite.id);
    }

    /**
     * Returns the tile at the given coordinates; above the map 59 is returned,
     * below it 35.
     *
     * @param x the x coordinate on the map
     * @param y the y coordinate on the map
     * @return the tile index
     */
    public static int getTile(int x, int y) {
        // Rows outside the map read as constants, so callers may look one row above or below. x is
        // not range-checked.
        if (y < 0) {
            return 59;
        }
        if (y >= levelHeight) {
            return 35;
        }
        return tiles[x + levelWidth * y];
    }

    /**
     * Sets the tile at the given coordinates.
     */
    public static void setTile(int x, int y, int tile) {
        // Writes without range checks. The value is stored as a byte.
        int address = x + levelWidth * y;
        tiles[address] = (byte) tile;
    }

    /** Calculates the effective solidness of a tile, using the source and upper tiles. */
    public static boolean isSolidTile(int tile, int from, int up, boolean raised) {
        // Decides whether a target counts as solid. Tile 56 is solid when entered from 32 or 33,
        // and 57 when entered from 9; otherwise ramps follow the raised flag. Any other tile is
        // solid only when tile 58 lies above it.
        switch (tile) {
            case 56:
                if (from != 32 && from != 33) {
                    return raised;
                }
                return true;
            case 57:
                if (from == 9) {
                    return true;
                }
                return raised;
            case 58:
                return raised;
            default:
                return up == 58;
        }
    }

    // *** ICON BAR ***
    /**
     * Removes the given icon from the icon bar.
     *
     * @param icon the icon to remove
     */
    private static void removeIcon(int icon) {
        // Finds the most recent matching entry and closes the gap. For example, [4,5,6] without 5
        // becomes [4,6]. The bar is redrawn even when nothing matched.
        int i = iconCount;
        while (--i >= 0) {
            if (iconStack[i] == icon) {
                break;
            }
        }
        if (i >= 0) {
            iconCount--;
            while (i < iconCount) {
                iconStack[i] = iconStack[++i];
            }
        }
        drawIconBar();
    }

    /**
     * Returns the most recently added icon, or -1 when the bar is empty.
     */
    public static int popIcon() {
        int index = -1;
        if (iconCount > 0) {
            index = iconStack[--iconCount];
            drawIconBar();
        }
        return index;
    }

    public static boolean hasIcon(int iconID) {
        int index = iconCount;
        while (--index >= 0) {
            if (iconStack[index] == iconID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only one timed switch can be pending. A new call replaces the earlier target and time.
     */
    private static void scheduleTransition(int delayInMs, int nextstate) {
        nextState = nextstate;
        transitionTime = System.currentTimeMillis() + delayInMs;
    }

    /**
     * Switches to a new state and runs its setup.
     *
     * @param newState next state
     */
    private static void changeState(int newState) {

        System.gc();

        // Leaving the slide-in state 12 keeps previousState, so a dialog or menu that slid in
        // still returns to the state before the slide.
        if (gameState != 12) {
            previousState = gameState;
        }
        gameState = newState;
        String text;

        switch (gameState) {
            // *** START NEXT LEVEL ***
            case 3:
                // Shows the level name plus its best time, if any. The hub (level 0) never shows a
                // time. The scroll screen then leads to state 4, which loads the level.
                text = "";
                if (currentLevel > 0) { // TIME
                    int bestTime = bestTimes[currentLevel];
                    if (bestTime > 0) {
                        text = formatText(menuStrings[27],
                                new String[]{"%time%"}, new int[]{bestTime});
                    }
                }
                addText(levelNames[currentLevel]);
                addText(text);
                changeState(88);
                nextState = 4;
                break;
            case 5:
                startSlideOut();
                // After a new game, the start script runs once without the skip cursor, and
                // lastLevel becomes 0 so it does not run again.
                if (lastLevel == -1) {
                    loadScript(startScript, false);
                    lastLevel = 0;
                }
                nextState = 6;
                break;
            case 7:
                startSlideIn();
                nextState = 8;
                break;
            // *** RESET LEVEL ***
            case 8:
                // Restores the level from its loaded data while the screen is covered, then
                // uncovers it and resumes play.
                initLevel();
                startSlideOut();
                nextState = 6;
                break;
            // *** END CURRENT LEVEL, SHOW TIME ***
            case 9:
                // Builds up to six lines: name, message and time, plus a blank line, the record
                // line and the old best time when a record was set.
                addText(levelNames[currentLevel]);
                addText(menuStrings[24]);
                addText(formatText(menuStrings[25],
                        new String[]{"%time%"}, new int[]{elapsedTime}));
                if (newRecord) {
                    addText(" ");
                    addText(menuStrings[26]);
                    addText(formatText(menuStrings[29],
                            new String[]{"%time%"}, new int[]{oldBestTime}));
                }
                changeState(88);
                nextState = 10;
                break;
            case 10:
                // Returns to the hub three seconds later. State 3 shows the hub's name before it
                // loads.
                lastLevel = currentLevel;
                currentLevel = firstLevel;
                scheduleTransition(3000, 3);
                break;
            default:
                break;
        }
        // Discards keys pressed during the previous state and sets the soft key labels for the new
        // one.
        Platform.resetKeys();
        updateSoftkeys();
        needsRepaint = true;
    }

    /**
     * Sets the soft key labels for the current state.
     */
    private static void updateSoftkeys() {
        // A null label is not drawn. Only the menu state (2) and the dialog state (66) set labels.
        leftLabel = null;
        rightLabel = null;

        switch (gameState) {
            case 2:
                leftLabel = menuStrings[2];
                if (menuState == 0) {
                    rightLabel = menuStrings[11];
                }
                else if (menuState != 4) {
                    rightLabel = menuStrings[4];
                }
                break;
            case 66:
                boolean hasButtons = (dialog.getFlags() & 2) > 0;
                if (hasButtons) {
                    rightLabel = menuStrings[15];
                    leftLabel = menuStrings[16];
                }
                else if (dialogType == 3) { // new game warning
                    rightLabel = menuStrings[17];
                }
                else {
                    rightLabel = menuStrings[4];
                }
                break;
        }
    }

    /**
     * Changes to the scheduled state once its time has come.
     */
    private static void checkTransition() {
        // Clearing transitionTime after changeState stops the same switch from firing again.
        if (System.currentTimeMillis() > transitionTime) {
            changeState(nextState);
            transitionTime = 0;
        }
    }

    /**
     * Recursively fills the connected area of fillHere tiles with the given tile.
     */
    private static void floodFill(int tile, int x, int y, int fillHere) {
        // Recursive four-way fill. It stops at tiles that already hold the fill value or differ
        // from fillHere, so a fill value equal to fillHere changes nothing. The recursion depth
        // grows with the size of the region.
        int test = getTile(x, y);
        if (test != tile) {
            if (test == fillHere) {
                setTile(x, y, tile);
                floodFill(tile, x - 1, y, fillHere); //left
                floodFill(tile, x + 1, y, fillHere); //right
                floodFill(tile, x, y - 1, fillHere); //up
                floodFill(tile, x, y + 1, fillHere); //down
            }
        }
    }

    // *** IMAGE/DATA LOADING ***
    /** Loads the splash image and builds the progress bar. */
    private static void loadResources() {
        // Opens /res.dat only if no stream is open. The later loaders keep reading from that same
        // stream. The progress bar is a 146x8 gradient from red on the left to green on the right.
        showLoadProgress(5);
        try {
            if (dataStream == null) {
                openResource("/res.dat");
            }
            loadingImage = readImage();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        showLoadProgress(10);
        progressBar = Image.createImage(146, 8);
        showLoadProgress(15);
        drawGradientBar(progressBar.getGraphics(), 146, 8, 0, 0, 0xFFFF0000, 0xFF00FF00);
        showLoadProgress(20);
    }

    /**
     * Repaints synchronously, so the bar advances during the blocking loads.
     */
    private static void showLoadProgress(int loadStep) {
        loadProgress = loadStep;
        instance.repaintScreen();
    }

    /** Loads the intro images and frames and the sounds. */
    private static void loadImages() {
        try {
            showLoadProgress(25);
            // The stream holds an image count byte, the images, the frame records and then the
            // sounds. Images 0 and 1 stay in use as the two logo halves after the intro frees the
            // array.
            images = new Image[dataStream.readByte()];
            for (int i = 0; i < images.length; i++) {
                images[i] = readImage();
            }
            showLoadProgress(30);
            frames = readByteArrays();
            showLoadProgress(35);

            logoTop = images[0];
            logoBottom = images[1];
            showLoadProgress(40);

            Platform.loadSounds(dataStream);
            showLoadProgress(45);

        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** Loads the tile images and the game graphics. */
    private static void loadTileImages() {
        try {
            showLoadProgress(50);

            // Mutable 24x24 images, one per tile except 55.
            tileImages = new Image[64];
            int j = 64;
            while (--j >= 0) {

                boolean isExcluded = false;
                int k = excludedTiles.length;
                while (--k >= 0) {
                    if (excludedTiles[k] == j) {
                        isExcluded = true;
                        break;
                    }
                }
                if (!isExcluded) {
                    tileImages[j] = Image.createImage(24, 24);
                }
            }
            showLoadProgress(55);

            tileSheet = readImage();
            j = 0;
            while (j < 64) {
                boolean exclude = false;
                int k = excludedTiles.length;
                while (--k >= 0) {
                    if (excludedTiles[k] == j) {
                        exclude = true;
                        break;
                    }
                }
                if (!exclude) {
                    Graphics g = tileImages[j].getGraphics();
                    // The tile sheet is one column of 24-pixel tiles. Drawing it shifted up by j *
                    // 24 copies tile j. For example, tile 3 is drawn at y -72.
                    g.drawImage(tileSheet, 0, -(j * 24), Graphics.LEFT | Graphics.TOP);
                }
                j++;
            }
            tileSheet = null;
            System.gc();
            showLoadProgress(60);

            selectorImage = readImage();
            tileOverlay = readImage();
            overlaySheet = readImage();
            markerSheet = readImage();
            showLoadProgress(64);
            iconSheet = readImage();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
    }

    // *** LOAD UI IMAGES ***
    private static void loadUiImages() {
        try {
            Image image;
            image = readImage();
            // The banners are copied into mutable images because images decoded from bytes cannot
            // be drawn on. The counters and icons are later painted into these copies.
            leftBanner = Image.createImage(60, 15);
            counterGraphics = leftBanner.getGraphics();
            counterGraphics.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
            image = readImage();
            rightBanner = Image.createImage(60, 15);
            iconGraphics = rightBanner.getGraphics();
            iconGraphics.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
            image = null;
            System.gc();

            leftBannerShadow = readImage();
            rightBannerShadow = readImage();
            cursorImage = readImage();
            arrowImage = readImage();

            // The start script and the saved map follow the images in the stream. The stream is
            // then closed before loadStrings opens its own.
            startScript = readByteArray();
            savedTiles = readByteArray();

            spriteSheet = readImage();
            blinkImage = readImage();
            closeStreams();

            // MENU TEXTS
            language = "en";

            menuStrings = loadStrings("/menu_" + language + ".dat");
            font = new Font("/font.font");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            closeStreams();
        }
        System.gc();
    }

    // *** OTHER ***
    private static void drawIconBar() {
        // Clears the 60x12 strip and draws the icons 11 pixels apart from the right edge leftward
        // in pickup order. For example, the first icon is at x 49 and the second at x 38. Each
        // icon is a 12-pixel row of iconSheet.
        iconGraphics.setColor(0xFF9C0808);
        iconGraphics.fillRect(0, 2, 60, 12);
        iconGraphics.setClip(0, 2, 60, 12);
        int xpos = 60;
        for (int i = 0; i < iconCount; i++) {
            xpos -= 11;
            int rowpos = iconStack[i] * 12;
            iconGraphics.drawImage(iconSheet, xpos, 2 - rowpos, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void keyPressed(int code) {
        // Hands key events to Platform, which queues them for handleInput.
        Platform.keyPressed(code);
    }

    public void keyReleased(int code) {
        Platform.keyReleased(code);
    }

    public static void playSound(int cue, int count) {
        if (soundEnabled && !hidden) {
            Platform.playSound(cue, count);
        }
    }

    /**
     * Repaints the screen immediately.
     */
    private void repaintScreen() {
        // serviceRepaints waits until paint has run, so the game thread never gets ahead of the
        // screen.
        repaint();
        serviceRepaints();
    }

    /**
     * Returns the next entry of the fixed table, wrapping after 20 calls.
     */
    private static int nextRandom() {
        randomIndex++;
        if (randomIndex >= 20) {
            randomIndex = 0;
        }
        return randomTable[randomIndex];
    }

    /**
     * Draws the current screen and the soft keys.
     */
    public void paint(Graphics g) {
        try {
            // All drawing assumes a 176x220 screen.
            g.setClip(0, 0, 176, 220);

            switch (gameState) {
                case 0: // loading screen
                    // The splash is drawn and then released, so later repaints only redraw the bar
                    // over it.
                    if (loadingImage != null) {
                        g.drawImage(loadingImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(loadingImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                        loadingImage = null;
                        System.gc();
                    }
                    if (progressBar != null) {
                        g.setColor(-1);
                        g.drawRect(13, 122, 150, 12);
                        // Shows the filled part of the bar. For example, progress 32 reveals 73 of
                        // its 146 pixels, and 64 reveals all of them.
                        g.setClip(15, 124, loadProgress * 146 >> 6, 8);
                        g.drawImage(progressBar, 15, 124, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 2:
                case 12:
                case 66: {
                    int menuHeight = 220 - slideY;
                    // The pause menu draws the scene behind a panel running from slideY to the
                    // bottom.
                    if (menuState == 1) { // pause screen
                        drawScene(g);
                    }
                    if (gameState != 2 || menuState == 1) {
                        // background
                        g.setColor(0xFF3C0000);
                        g.fillRect(0, slideY, 176, menuHeight);
                        g.setColor(-1);
                        g.drawRect(1, slideY + 1, 173, menuHeight - 3);

                    }
                    int offsetX, offsetY = slideY;

                    // main menu:
                    if (gameState == 2) {
                        if (menuState != 1) {
                            g.setColor(0xFF3C0000);
                            g.fillRect(0, 0, 176, 220);
                        }

                        if (menuState == 0) {
                            g.setColor(0x9D0606);
                            g.fillRect(0, 30, 176, 87);
                            g.drawImage(logoTop, 87, 36, Graphics.HCENTER | Graphics.TOP);
                            g.drawImage(logoBottom, 87, 36 + logoTop.getHeight(),
                                    Graphics.HCENTER | Graphics.TOP);
                        }
                        else if (menuState == 3) {
                            dialog.paint(g, 3, 1);
                        }
                        else if (menuState == 4) {
                            g.setColor(0x9D0606);
                            g.fillRect(0, 30, 176, 12 + (logoTop.getHeight() + logoBottom.getHeight()));
                            g.drawImage(logoTop, 87, 36, Graphics.HCENTER | Graphics.TOP);
                            g.drawImage(logoBottom, 87, 36 + logoTop.getHeight(),
                                    Graphics.HCENTER | Graphics.TOP);
                        }

                        // Centres the menu and places arrows 5 pixels to each side of the selected
                        // entry's bounds, vertically centred on it.
                        offsetX = (176 - menu.width) >> 1;
                        offsetY += 4;
                        menu.paint(g, offsetX, offsetY);

                        // arrows beside the selected entry
                        int[] entryInfo = menu.getItemBounds(menu.selected);
                        int top = offsetY + entryInfo[1] + (entryInfo[3] >> 1);
                        offsetX += entryInfo[0];
                        int leftX = offsetX - 5;
                        int rightX = offsetX + entryInfo[2] + 5;

                        g.drawImage(arrowImage, leftX, top, Graphics.VCENTER |
                                Graphics.HCENTER);
                        g.drawImage(arrowImage, rightX, top, Graphics.VCENTER |
                                Graphics.HCENTER);
                    }
                    // draw dialog
                    if (gameState == 66) {
                        // Dialogs at their first line sit 4 pixels below the panel top, and
                        // scrolled ones 3 pixels below it.
                        if (dialog.topLine == 0) {
                            offsetY += 4;
                        }
                        else {
                            offsetY += 3;
                        }
                        dialog.paint(g, 3, offsetY);

                        // The minimap dialog has no text and draws the level map instead.
                        if (dialogType == 4) {
                            drawLevel(g);
                        }

                    }
                    break;
                }
                case 6: // playfield and slide transitions
                case 77:
                    drawScene(g);
                    break;
                case 11: { // intro frames
                    if (finished) {
                        break;
                    }

                    g.setColor(0);
                    g.fillRect(0, 0, 176, 220);
                    g.setClip(0, 30, 176, 87);
                    g.setColor(0x9D0606);
                    g.fillRect(0, 30, 176, 87);

                    // Each triple is an image index, x and y in two-pixel units, with y offset by
                    // 17. For example, (10, 5) draws at (20, 44) inside the 30 to 117 band.
                    for (int i = 1; i < frames[frameIndex].length; i += 3) {
                        int left = frames[frameIndex][i + 1] << 1;
                        int top = (17 + frames[frameIndex][i + 2]) << 1;
                        g.drawImage(images[frames[frameIndex][i]],
                                left, top, Graphics.LEFT | Graphics.TOP);
                    }

                    break;
                }
                case 88: { // text scroll screen
                    g.setClip(0, 0, 176, 220);
                    g.setColor(0xFF3C0000);
                    g.fillRect(0, 0, 176, 220);
                    // Centres the block of lines vertically. Each line uses its own character
                    // offsets through the static Font.charOffsets, which is reset afterwards so
                    // other text is drawn unshifted.
                    int spacing = font.height + 2;
                    int y = (220 - spacing * textCount) >> 1;
                    for (int i = 0; i < textCount; i++) {
                        Font.charOffsets = textOffsets[i];
                        font.drawChars(g, textLines[i], 88, y, Graphics.HCENTER);
                        y += spacing;
                    }
                    Font.charOffsets = null;

                    break;
                }
                default:
                    break;
            }

            // *** DRAW SOFTKEYS ***
            g.setClip(0, 0, 176, 220);
            // Each label gets a dark box two pixels wider than its text along the bottom 12
            // pixels.
            if (leftLabel != null) {
                int width = font.stringWidth(leftLabel) + 2;

                g.setColor(0xFF3C0000);
                g.fillRect(0, 208, width, 12);
                font.drawString(g, leftLabel, 1, 220, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (rightLabel != null) {
                int width = font.stringWidth(rightLabel) + 2;

                g.setColor(0xFF3C0000);
                g.fillRect(176 - width, 208, width, 12);
                font.drawString(g, rightLabel, 175,
                        220, Graphics.RIGHT | Graphics.BOTTOM);
            }
            repaintCountdown--;
            needsRepaint = false;
        }
        catch (Exception ex) {
        }
    }

    /** Draws the playfield: tiles, sprites, overlay tiles and the HUD. */
    private void drawScene(Graphics g) {
        // During a shake the frame is cleared to black and everything after it is drawn shifted
        // sideways.
        if (screenShake != 0) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.translate(screenShake, 0);
        }
        // Counts repaints, not game frames. blinkOn decides whether tile 45 uses the blink image.
        blinkCounter++;
        if (blinkCounter == blinkInterval) {
            blinkOn = !blinkOn;
            blinkCounter = 0;
            blinkInterval = nextRandom();
        }

        // The selected cell is drawn first as tile 50, its sprite and the selector, clipped to the
        // cell. Both tile passes then skip that map index.
        if (selectedSprite != null) {
            g.translate(-cameraX, -cameraY);
            g.setClip(selectedPixelX, selectedPixelY, 24, 24);
            g.drawImage(tileImages[50], selectedPixelX, selectedPixelY,
                    Graphics.LEFT | Graphics.TOP);
            selectedSprite.draw(g);
            g.setClip(selectedPixelX, selectedPixelY, 24, 24);
            g.drawImage(selectorImage, selectedPixelX, selectedPixelY,
                    Graphics.LEFT | Graphics.TOP);
            g.translate(cameraX, cameraY);
        }

        int hVisX, hVisY, tVisX, tVisY;
        hVisX = cameraX + 88; // screen centre
        hVisY = cameraY + 110;

        // TILE BACKGROUND LAYER

        int hTileX = cameraX / 24;
        int hTileY = cameraY / 24;
        int hSkipX = -(cameraX % 24); // xOffset
        int hSkipY = -(cameraY % 24); // yOffset

        int startIndex = hTileX + levelWidth * hTileY;
        // Eight columns and ten rows cover the screen when aligned. One more column is needed once
        // the offset passes -16 (for example, -17 + 8 * 24 = 175 < 176), and one more row past
        // -20.
        int cols = 8;
        int rows = 10;
        if (hSkipX < -16) {
            cols++;
        }
        if (hSkipY < -20) {
            rows++;
        }

        int count = cols * rows; // tile count
        // rowSkip jumps from the end of one visible row to the start of the next. lim counts the
        // tiles left in the current row.
        int rowSkip = levelWidth - cols;

        // The background pass draws tiles 0 to 55, with 55 shown as tile 0 and 45 blinking.
        tileImages[55] = tileImages[0];
        g.setClip(0, 0, 176, 220);
        int drx = hSkipX;   // x draw
        int dry = hSkipY;
        int ti = startIndex;
        int lim = cols - 1;
        for (int n = 0; n < count; n++, lim--) {

            if (ti != selectedTile) {
                byte tile = tiles[ti];

                if (tile <= 55) {
                    if (tile == 45 && blinkOn) {
                        g.drawImage(blinkImage, drx, dry, Graphics.LEFT | Graphics.TOP);
                    }
                    else {
                        g.drawImage(tileImages[tile], drx, dry, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            drx += 24;
            ti++;
            if (lim == 0) { // end row
                ti += rowSkip;
                drx = hSkipX;
                dry += 24;
                lim = cols;
            }
        }

        // translate to world space
        g.translate(-cameraX, -cameraY);
        Sprite currentSprite;

        // Sprites more than 246 pixels (Manhattan) from the screen centre are skipped. Sprites not
        // marked onTop are drawn here in world coordinates beneath the overlay tiles.
        for (int j = 0; j < spriteCount; j++) {
            currentSprite = sprites[j];
            if (currentSprite != selectedSprite && !currentSprite.onTop) {
                tVisX = currentSprite.pixelX - hVisX;
                tVisY = currentSprite.pixelY - hVisY;
                if (tVisX < 0) {
                    tVisX = -tVisX;
                }
                if (tVisY < 0) {
                    tVisY = -tVisY;
                }
                if (tVisX + tVisY < 246) {
                    currentSprite.draw(g);
                }
            }
        }
        if (!player.onTop && player != selectedSprite) {
            player.draw(g);
        }
        if (hasShadow && !shadow.onTop && shadow != selectedSprite) {
            shadow.draw(g);
        }
        g.translate(cameraX, cameraY); // reset translate

        // TILE OVERLAY LAYER
        g.setClip(0, 0, 176, 220);

        // The overlay pass draws tiles 55 and above over the sprites, with 55 now using
        // tileOverlay.
        tileImages[55] = tileOverlay;
        drx = hSkipX;
        dry = hSkipY;
        ti = startIndex;
        lim = cols - 1;
        for (int n = 0; n < count; n++, lim--) {

            if (ti != selectedTile) {
                byte tile = tiles[ti];

                if (tile >= 55) {
                    g.drawImage(tileImages[tile], drx, dry, Graphics.LEFT | Graphics.TOP);
                }
            }

            drx += 24;
            ti++;
            if (lim == 0) {
                ti += rowSkip; // next row start
                drx = hSkipX;
                dry += 24;
                lim = cols;
            }
        }
        g.translate(-cameraX, -cameraY);
        // This pass covers only spawned sprites marked onTop, starting at firstActiveSprite.
        for (int j = firstActiveSprite; j < spriteCount; j++) {
            currentSprite = sprites[j];
            if (currentSprite.onTop) {
                tVisX = currentSprite.pixelX - hVisX;
                tVisY = currentSprite.pixelY - hVisY;
                if (tVisX < 0) {
                    tVisX = -tVisX;
                }
                if (tVisY < 0) {
                    tVisY = -tVisY;
                }
                if (tVisX + tVisY < 246) {
                    currentSprite.draw(g);
                }
            }
        }

        if (player.onTop) {
            player.draw(g);
        }
        if (hasShadow && shadow.onTop) {
            shadow.draw(g);
        }

        g.translate(cameraX, cameraY); // reset translate
        g.setClip(0, 0, 176, 220);

        if (actionTop >= 0) {

            if (showCursor) {
                // The skip cursor sits bottom right and moves to the left or top edge when the
                // camera is at its right or bottom limit.
                int ory = 216;
                int orx = 172;
                int vAnchor = Graphics.BOTTOM;
                int hAnchor = Graphics.RIGHT;
                if (cameraX == maxCameraX) {
                    orx = 4;
                    hAnchor = Graphics.LEFT;
                }
                if (cameraY == maxCameraY) {
                    ory = 4;
                    vAnchor = Graphics.TOP;
                }
                g.drawImage(cursorImage, orx, ory,
                        vAnchor | hAnchor);
            }
        }
        // BORDER SLIDE
        else if (bannerOffset > 0) {
            // The 60-pixel banners are drawn from x = bannerOffset - 63, so they are fully in view
            // at 63.
            g.drawImage(leftBanner, bannerOffset - 63, 4, Graphics.LEFT | Graphics.TOP);
            // The shadows trail each banner by 3 pixels. At offset 63, the right banner spans x
            // 116 to 176.
            g.drawImage(rightBannerShadow, bannerOffset - 3, 4, Graphics.LEFT | Graphics.TOP);
            g.drawImage(rightBanner, 179 - bannerOffset, 201, Graphics.LEFT | Graphics.TOP);
            g.drawImage(leftBannerShadow, 176 - bannerOffset, 201, Graphics.LEFT | Graphics.TOP);
        }

        if (gameState == 77) { // slide transitions
            // Four bars grow from the edges. At 88 and 110 they meet, covering the screen.
            g.setColor(0xFF3C0000);
            g.fillRect(0, 0, 176, borderHeight);
            g.fillRect(0, 0, borderWidth, 220);
            g.fillRect(0, 220 - borderHeight, 176, borderHeight);
            g.fillRect(176 - borderWidth, 0, borderWidth, 220);
        }
    }

    /**
     * Draws an 8x8 marker for a sprite inside the minimap window, using the sheet row equal to its
     * kind. For example, kind 13 uses row y 104.
     */
    public static void drawSprite(Graphics g, Sprite sprite) {
        int x, y, tileX = sprite.cellX, tileY = sprite.cellY;
        int regionSize = 8;
        if (tileX >= regionTileX && tileX < regionTileX + regionWidth) {
            if (tileY >= regionTileY && tileY < regionTileY + regionHeight) {
                x = regionX + (tileX - regionTileX) * regionSize;
                y = regionY + (tileY - regionTileY) * regionSize;

                int imageY = sprite.kind * regionSize;

                // Open doors use row 20, or row 21 on the hub for doors whose level has a best
                // time.
                if (sprite.kind == 11 && sprite.targetX <= goalsMet) {
                    if (currentLevel == 0 && bestTimes[sprite.param] > 0) {
                        imageY = 21 * regionSize;
                    }
                    else {
                        imageY = 20 * regionSize;
                    }
                }

                // Kinds other than 10 to 12 are drawn 3 pixels higher. The clip then starts at the
                // window top, so markers are cut off there.
                if (sprite.kind < 10 || sprite.kind > 12) {
                    y -= 3;
                }
                g.setClip(0, regionY, 176, 220);
                g.clipRect(x, y, regionSize, regionSize);
                g.drawImage(markerSheet, x, y - imageY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /** Draws the minimap around the player. */
    private static void drawLevel(Graphics g) {

        // Shows a 13x9 tile window at 8 pixels per tile. A smaller level shrinks the window and
        // centres it. For example, width 10 gives regionX 36 + (3 * 8 >> 1) = 48.
        cursorDirty = false;
        regionX = 36;
        regionY = 74;
        regionWidth = 13;
        regionHeight = 9;

        if (levelWidth < regionWidth) {
            regionX += (regionWidth - levelWidth) * 8 >> 1;
            regionWidth = levelWidth;
        }

        if (levelHeight < regionHeight) {
            regionY += (regionHeight - levelHeight) * 8 >> 1;
            regionHeight = levelHeight;
        }

        // define view limitations
        regionTileX = player.tileX - 6;
        // Centres the window on the player, clamped to the map edges.
        regionTileY = player.tileY - 4;
        if (regionTileX < 0) {
            regionTileX = 0;
        }
        else if (regionTileX + regionWidth >= levelWidth) {
            regionTileX = levelWidth - regionWidth;
        }

        if (regionTileY < 0) {
            regionTileY = 0;
        }
        else if (regionTileY + regionHeight >= levelHeight) {
            regionTileY = levelHeight - regionHeight;
        }

        g.setColor(-1);
        g.drawRect(regionX - 2, regionY - 2, regionWidth * 8 + 3, regionHeight * 8 + 3);

        // Drawn column by column in two layers, like the main scene: tiles below 56, then sprites
        // not onTop, then tiles 56 and above, then onTop sprites.
        int x = regionX;
        int cx = regionWidth;
        int tx = regionTileX;
        while (--cx >= 0) {
            int y = regionY;
            int d = regionHeight;
            int ty = regionTileY;
            while (--d >= 0) {
                byte tile = tiles[tx + levelWidth * ty];
                if (tile < 56) {
                    g.setClip(x, y, 8, 8);
                    g.drawImage(overlaySheet, x, y - tile * 8, Graphics.LEFT | Graphics.TOP);
                }
                y += 8;
                ty++;
            }
            x += 8;
            tx++;
        }

        for (int j = 0; j < spriteCount; j++) {

            Sprite current = sprites[j];
            if (!current.onTop) {
                drawSprite(g, current);
            }
        }
        if (!player.onTop) {
            drawSprite(g, player);
        }
        if (hasShadow && !shadow.onTop) {
            drawSprite(g, shadow);
        }
        x = regionX;
        cx = regionWidth;
        tx = regionTileX;
        while (--cx >= 0) {
            int y = regionY;
            int d = regionHeight;
            int ty = regionTileY;
            while (--d >= 0) {
                byte tile = tiles[tx + levelWidth * ty];
                if (tile >= 56) {
                    g.setClip(x, y, 8, 8);
                    g.drawImage(overlaySheet, x, y - tile * 8, Graphics.LEFT | Graphics.TOP);
                }
                y += 8;
                ty++;
            }
            x += 8;
            tx++;
        }
        for (int j = 0; j < spriteCount; j++) {
            Sprite current = sprites[j];
            if (current.onTop) {
                drawSprite(g, current);
            }
        }
        if (player.onTop) {
            drawSprite(g, player);
        }
        if (hasShadow && shadow.onTop) {
            drawSprite(g, shadow);
        }
        g.setClip(0, 0, 176, 220);

    }

    private static void setCameraPosition(int newX, int newY) {
        // Clamps to the range from 0 to max.
        cameraX = (newX < minCameraX ? 0 : (newX > maxCameraX ? maxCameraX : newX));
        cameraY = (newY < minCameraY ? 0 : (newY > maxCameraY ? maxCameraY : newY));
    }

    public static void setCameraTarget(int tx, int ty, int speed, int yOffset) {

        // Converts a tile to a centred view position, moved by yOffset. Scrolls go there at speed
        // pixels per frame.
        int newX = tx * 24 - 76;
        int newY = ty * 24 - 98 + yOffset;
        targetCameraX = (newX < minCameraX ? 0 : (newX > maxCameraX ? maxCameraX : newX));
        targetCameraY = (newY < minCameraY ? 0 : (newY > maxCameraY ? maxCameraY : newY));
        cameraSpeed = speed;
    }

    /**
     * Steps each axis by cameraSpeed and stops exactly on the target. For example, a 20-pixel gap
     * at speed 6 takes 6, 12, 18, then 20. Once both axes match, targetCameraX returns to -1.
     */
    private static void moveCamera() {
        boolean finished = true;
        if (targetCameraX < cameraX) {
            cameraX -= cameraSpeed;
            if (targetCameraX > cameraX) {
                cameraX = targetCameraX; //stop scroll
            }
            finished = false;
        }
        if (targetCameraX > cameraX) {
            cameraX += cameraSpeed;
            if (targetCameraX < cameraX) {
                cameraX = targetCameraX; //stop scroll
            }
            finished = false;
        }
        if (targetCameraY < cameraY) {
            cameraY -= cameraSpeed;
            if (targetCameraY > cameraY) {
                cameraY = targetCameraY; //stop scroll
            }
            finished = false;
        }
        if (targetCameraY > cameraY) {
            cameraY += cameraSpeed;
            if (targetCameraY < cameraY) {
                cameraY = targetCameraY; //stop scroll
            }
            finished = false;
        }
        if (finished) {
            targetCameraX = -1;
        }
    }

    private static boolean isOnScreen(int mx, int my) {
        int x = mx * 24;
        int y = my * 24;
        // True when the tile's centre (corner + 12) lies inside the 176x220 view.
        return (x >= cameraX - 12 && x < cameraX + 164
                && y >= cameraY - 12 && y < cameraY + 208);
    }

    /**
     * Like playSound, but only for tiles whose centre is on screen.
     */
    public static void playSoundAt(int snd, int x, int y) {
        if (isOnScreen(x, y) && soundEnabled && !hidden) {
            Platform.playSound(snd, 1);
        }
    }

    /**
     * Updates the skull counter and the doors, and opens the goal once all
     * skulls are collected.
     */
    private static void refreshLevelState() {
        // Redraws the skulls still missing, shown only off the hub, and sets the frames of doors
        // whose requirement is met. On the hub, frame 2 marks doors whose level has a best time.
        counterGraphics.setColor(0xFF9C0808);
        counterGraphics.fillRect(12, 1, 8, 13);
        if (currentLevel > 0) {
            font.drawString(counterGraphics, Integer.toString(goalTotal -
                    goalsMet), 12, 1, 0);

        }
        int index = firstActiveSprite;
        while (--index >= 0) {
            Sprite door = sprites[index];
            if (door.kind == 11 && door.targetX <= goalsMet) {
                if (currentLevel == 0 && bestTimes[door.param] > 0) {
                    door.frame = 2;
                }
                else {
                    door.frame = 0;
                }
            }
        }
        // search for the closed goal
        if (goalTotal == goalsMet) {
            // Once every skull is collected, looks for a closed goal from the end of the map. A
            // goal in view opens at once; otherwise a script scrolls to it, waits, opens it, waits
            // and follows the hero again.
            int j = tiles.length;
            while (--j >= 0) {
                if (tiles[j] == 54) {
                    break;
                }
            }
            if (j > 0) {
                int ty = j / levelWidth;
                int tx = j - levelWidth * ty;
                if (isOnScreen(tx, ty)) {
                    setTile(tx, ty, 53);
                }
                else {                  // scroll script
                    // This replaces any queued actions and starts 5 frames later. The byte casts
                    // limit the goal's coordinates to byte values.
                    loadScript(
                         new byte[] {
                                    6, 104, (byte) tx, (byte) ty, 0, 102, 10, 0, // scroll
                                    53, 1, (byte) tx, (byte) ty, 0, 102, 10, 0, // open goal
                                    6, 103, 0, 0 // follow
                         }, true);
                    actionDelay = 5;
                }
            }
        }
    }

    /**** CLOCK METHOD ****/
    private static void drawTimeCounter() {
        // Pads the time to three digits. For example, 7 is shown as "007".
        counterGraphics.setColor(0xFF9C0808);
        counterGraphics.fillRect(33, 1, 19, 13);
        String timeString = Integer.toString(elapsedTime);
        while (timeString.length() < 3) {
            timeString = '0' + timeString;
        }
        font.drawString(counterGraphics, timeString, 33, 1, 0);
    }

    /**
     * Builds and shows a menu.
     *
     * @param mode the menu to display
     * @param selection the entry to select, or -1
     */
    private static void showMenu(int mode, int selection) {

        // Entry ids index menuStrings. activateMenuItem shifts the selection where a menu omits
        // entries: the main menu without continue, and the pause menu on the hub. Only the pause
        // menu slides in.
        String title = null;
        int[] ids = null;
        boolean slideIn = false;

        switch (mode) {
            case 0: // main menu
                if (!levelLoaded && !hasSaveData) {
                    ids = new int[]{13};
                }
                else {
                    ids = new int[]{17, 13};
                }
                break;
            case 1: // PAUSE

                int option;

                if (soundEnabled) {
                    option = 5;
                }
                else {
                    option = 6;
                }
                if (currentLevel == firstLevel) {
                    ids = new int[]{option, 14};
                }
                else {
                    ids = new int[]{9, 10, option, 14};
                }

                slideIn = true;
                break;
            case 2: // quit

                title = menuStrings[12];
                ids = new int[]{14, 11};
                break;
            case 3: // new game warning
                ids = new int[]{0, 1};
                dialog = new Dialog(menuStrings[18], tileImages, 170, 220, font);
                break;
            case 4: // languages
                ids = new int[]{31, 32, 33, 34, 35};
                break;
        }
        int j = ids.length;
        String[] names = new String[j];
        while (--j >= 0) {
            names[j] = menuStrings[ids[j]];

        }
        menu = new MenuList(title, names, font, 3);
        menuState = mode;
        int targetHeight = menu.height;
        if (targetHeight >= 102) {
            targetHeight = 204;
        }
        // A panel of 102 pixels or more counts as 204, so it fills the screen above the 16-pixel
        // margin.
        menuTargetY = 220 - (targetHeight + 16);
        if (slideIn) {
            slideY = 220;
            nextState = 2;
            changeState(12);
        }
        else {
            slideY = menuTargetY;
            changeState(2);
        }
        // The selection is applied after the state change, so it survives the new MenuList.
        if (selection >= 0) {
            menu.selected = selection;
        }
    }

    /**
     * Shows a message dialog.
     */
    private static void showDialog(int dialogType, boolean slideIn, int skulls) {
        String message = null;
        switch (dialogType) {
            case 0: // hint
                message = hintText;
                break;
            case 1: // skull number
                String text = "%skulls%";
                if (skulls == 1) {
                    message = formatText(menuStrings[22], new String[]{text}, new int[]{skulls});
                }
                else {
                    message = formatText(menuStrings[23], new String[]{text}, new int[]{skulls});
                }
                break;
            case 2: { // total time of all levels

                // Sums the best times of levels 1 to 39, excluding the hub, and splits them using
                // the hint text as template. For example, 3725 gives 1 hour, 2 minutes and 5
                // seconds.
                int time = 0;
                for (int t = levelCount; --t > 0;) {
                    time += bestTimes[t];
                }
                int hours = time / 3600;
                time -= hours * 3600;
                int minutes = time / 60;
                time -= minutes * 60;
                message = formatText(hintText, new String[]{"%hours%", "%minutes%", "%seconds%"},
                        new int[]{hours, minutes, time});
                break;
            }
            case 3:
                // warning for new games
                message = menuStrings[21];
                break;
            case 4: // minimap
                message = "";
                break;
            case 5:
                message = menuStrings[30];
                break;
        }
        dialog = new Dialog(message, tileImages, 170, 204, font);
        GameCanvas.dialogType = dialogType;
        // The minimap dialog skips text layout because its message is empty.
        if (dialogType != 4) {
            dialog.layout();
        }

        int targetHeight = dialog.height;
        if (targetHeight >= 102) {
            targetHeight = 204;
        }
        menuTargetY = 220 - (targetHeight + 16);
        if (slideIn) {
            slideY = 220;
            nextState = 66;
            changeState(12);
        }
        else {
            slideY = menuTargetY;
            changeState(66);
        }
    }

    public void activateMenuItem() {
        boolean save = false;
        // With a continue entry shown, index 0 becomes -1, so -1 always means continue and 0
        // always means new game.
        int index = menu.selected;
        switch (menuState) {
            case 0: // MAIN MENU
                if (levelLoaded || hasSaveData) {
                    index--;
                }
                switch (index) {
                    case -1:
                        // Continue resumes a loaded level by sliding out. Without one, it starts
                        // at the hub through its name screen.
                        if (levelLoaded) {
                            changeState(5);
                        }
                        else {
                            currentLevel = firstLevel;
                            changeState(3);
                        }
                        break;
                    case 0:
                        // With nothing to lose, a new game starts at once. If saving already
                        // failed, the warning dialog is shown first; gameState is set to 3
                        // beforehand so closing the dialog returns to state 3 and starts the game.
                        // Otherwise the confirmation menu opens with entry 1 preselected.
                        if (!hasSaveData && !levelLoaded) {
                            resetSaveData();
                            lastLevel = -1;
                            currentLevel = firstLevel;
                            if (saveFailed) {
                                gameState = 3;
                                showDialog(3, false, 0); // warn user
                            }
                            else {
                                changeState(3); // start
                            }
                        }
                        else {
                            showMenu(3, 1); // restart a new game
                        }
                        break;
                }
                break;
            case 1: // PAUSE MENU
                // On the hub, the pause menu lacks the first two entries, so adding 2 aligns the
                // index with the full list.
                if (currentLevel == firstLevel) {
                    index += 2;
                }
                switch (index) {
                    case 0:
                        changeState(7);
                        break; // restart level
                    case 1:
                        changeLevel(firstLevel);
                        break;
                    case 2:
                        // The sound toggle is saved and play resumes at once.
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            Platform.stopSound();
                        }
                        save = true;
                        changeState(6);
                        break;
                    case 3:
                        showMenu(0, -1);
                        break;
                }
                break;

            case 2: // QUIT MENU
                switch (index) {
                    case 0:
                        showMenu(0, -1);
                        break; // return
                    case 1:
                        exitGame();
                        break; // quit
                }
                break;
            case 3: // warning
                switch (index) {
                    case 0:
                        resetSaveData();
                        lastLevel = -1;
                        currentLevel = firstLevel;
                        changeState(3);
                        break; // proceed
                    case 1:
                        showMenu(0, -1);
                        break; // cancel
                }
                break;
            case 4: // languages
                String lang = "";
                switch (index) {
                    case 0:
                        lang = "en";
                        break;
                    case 1:
                        lang = "fr";
                        break;
                    case 2:
                        lang = "it";
                        break;
                    case 3:
                        lang = "de";
                        break;
                    case 4:
                        lang = "es";
                        break;
                }
                try {
                    // When the chosen language is already active, only the level names are loaded.
                    // Otherwise the menu strings are reloaded as well.
                    if (lang.equals(language.toLowerCase())) {
                        levelNames = loadStrings("/names_" + language + ".dat");
                    }
                    else {
                        language = lang;
                        menuStrings = loadStrings("/menu_" + language + ".dat");
                        levelNames = loadStrings("/names_" + language + ".dat");
                    }
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                showMenu(0, -1);
                break;
        }
        if (save) {
            saveGameData();
        }
    }

    // *** SPRITE MANAGEMENT ***
    /** Takes a free sprite for the given type and adds it to its list. */
    private static Sprite spawnSprite(int type, int x, int y) {
        // Returns null when the pool or the target list is full, undoing the slot. Types above 15
        // unpack an orientation as in initLevel, and type 16 reuses the shadow object outside the
        // pool.
        if (spriteCount >= 50) {
            return null;
        }
        int orientation = 0;
        if (type > 15) {
            orientation = (type - 15) % 4;
            type = 15 + ((type - 15) >> 2);
        }
        if (type == 16) { // shadow
            shadow.init(x, y, orientation, type);
            hasShadow = true;
            return shadow;
        }

        Sprite ref = sprites[spriteCount++];

        // Types below 9 go to specialSprites, 9 also to switchSprites, 10 to 14 to crates, and the
        // rest to markerSprites.
        if (type < 9) {
            if (specialCount < 25) {
                specialSprites[specialCount++] = ref;
            }
            else {
                spriteCount--;
                ref = null;
            }
        }
        else if (type == 9) {
            if (specialCount < 25 && switchCount < 9) {
                specialSprites[specialCount++] = ref;
                switchSprites[switchCount++] = ref;
            }
            else {
                spriteCount--;
                ref = null;
            }
        }
        else if (type <= 14) { // crates
            if (crateCount < 50) {
                crates[crateCount++] = ref;
            }
            else {
                spriteCount--;
                ref = null;
            }
        }
        else { // markers
            if (markerCount < 10) {
                markerSprites[markerCount++] = ref;
            }
            else {
                spriteCount--;
                ref = null;
            }
        }
        if (ref != null) {
            ref.init(x, y, orientation, type);
        }
        return ref;
    }

    /**
     * Finds a sprite by ID and swaps it to the last used position of the array.
     *
     * @param id the sprite ID to find
     * @param length the used length of the array
     * @param array the array
     * @return the found sprite
     */
    private static Sprite takeSpriteById(int id, int length, Sprite[] array) {
        // Searches from the end and swaps the match into the last used slot, so the caller can
        // drop it by decrementing the count. For example, a match at 1 of 5 swaps with slot 4.
        Sprite sprite = null;
        int i = length;
        while (--i >= 0) {
            sprite = array[i];
            if (sprite.id == id) {
                break;
            }
        }
        if (i != --length) {
            Sprite s2 = array[i];
            array[i] = array[length];
            array[length] = s2;
        }
        return sprite;
    }

    /**
     * Removes a sprite from all lists.
     * @param id the id of the sprite to be destroyed (-2 removes the shadow)
     */
    public static void destroySprite(int id) {
        // The shadow is only flagged off. Other sprites leave the pool and the list their kind
        // belongs to, and kind 9 leaves two lists.
        if (id == -2) {
            hasShadow = false;
            return;
        }

        Sprite sprite = takeSpriteById(id, spriteCount, sprites);
        spriteCount--;
        int type = sprite.kind;
        if (type < 9) {
            takeSpriteById(id, specialCount, specialSprites);
            specialCount--;
        }
        else if (type == 9) { // remove from 2 lists
            takeSpriteById(id, specialCount, specialSprites);
            specialCount--;
            takeSpriteById(id, switchCount, switchSprites);
            switchCount--;
        }
        else if (type <= 14) { //crates
            takeSpriteById(id, crateCount, crates);
            crateCount--;
        }
        else {                 // markers
            takeSpriteById(id, markerCount, markerSprites);
            markerCount--;
        }
    }

    /**
     * Searches the level's initial sprites by coordinates.
     *
     * @return the sprite at the given location, or null if not found
     */
    public static Sprite spriteAt(int x, int y) {
        // Searches only the initial objects and returns the highest-index match.
        int index = firstActiveSprite;
        while (--index >= 0) {

            Sprite ref = sprites[index];
            if (ref.tileX == x && ref.tileY == y) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Searches the level's initial sprites for a kind and parameter.
     *
     * @param kind the sprite kind to find
     * @param param the parameter of the sprite
     * @return the found sprite, or null
     */
    public static Sprite findSpriteByKind(int kind, int param) {
        // Searches only the initial objects, matching both param and kind.
        int index = firstActiveSprite;
        while (--index >= 0) {
            Sprite sprite = sprites[index];
            if (sprite.param == param) {
                if (sprite.kind == kind) {
                    return sprite;
                }
            }
        }
        return null;
    }

    private static Sprite findSpriteById(int id) {
        // Covers the whole pool, so the player and the shadow are never found.
        int index = spriteCount;
        while (--index >= 0) {
            Sprite sprite = sprites[index];
            if (sprite.id == id) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Searches spawned sprites by cell. If the first match from the top is in state 16, null is
     * returned without looking further.
     */
    private static Sprite findSpriteAtTile(int tx, int ty) {
        int index = spriteCount;
        Sprite sprite;
        do {
            if (--index < firstActiveSprite) {
                return null;
            }
            sprite = sprites[index];
        } while (sprite.cellX != tx || sprite.cellY != ty);
        if (sprite.state == 16) {
            return null;
        }
        return sprite;
    }

    public static String formatText(String text, String[] replTexts, int[] replInts) {
        // Each placeholder is replaced once, starting with the last pair.
        int index = replTexts.length;
        while (--index >= 0) {
            text = replacePlaceholder(text, replTexts[index], replInts[index]);
        }
        return text;
    }

    /**
     * Replaces the first occurrence of the placeholder with the value. If the
     * placeholder is not found, the string is returned unmodified.
     */
    public static String replacePlaceholder(String format, String replaceText, int value) {
        // Inserts the value as decimal text. For example, "%time%s" with 42 gives "42s".
        int i = format.indexOf(replaceText);
        if (i > -1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(format.substring(0, i));
            buffer.append(value);
            buffer.append(format.substring(i + replaceText.length()));
            return buffer.toString();
        }
        return format;
    }

    private static void startSlideOut() {
        // Either slide takes 55 steps: the height needs 55 steps of 2 while the width finishes
        // after 30 steps of 3.
        borderWidth = 88; // from full borders to 0
        borderHeight = 110;
        slideDirection = -1;
        changeState(77);
    }

    private static void startSlideIn() {
        borderWidth = 0; // from 0 to full borders
        borderHeight = 0;
        slideDirection = 1;
        changeState(77);
    }

    private static boolean updateSlide() {
        // A slide ends only when both sizes are past their limit.
        borderWidth += slideDirection * 3;
        borderHeight += slideDirection * 2;

        if (slideDirection == 1) {
            return borderWidth >= 88 && borderHeight >= 110;
        }
        return borderWidth <= 0 && borderHeight <= 0;

    }

// *** SAVEDATA HANDLING ***
    private static boolean loadSaveData() {
        // Record layout: sound flag, totalScore, lastLevel, then 40 best times from the last level
        // down to level 0. Any read error counts as no save.
        byte[] data = Platform.loadRecord(0);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            soundEnabled = input.readBoolean();
            totalScore = input.readInt();
            lastLevel = input.readInt();
            int j = levelCount;
            while (--j >= 0) {
                bestTimes[j] = input.readInt();
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    private static boolean saveGameData() {

        if (saveFailed) {
            return false;
        }
        byte[] data;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeBoolean(soundEnabled);
            output.writeInt(totalScore);

            // On the hub, the level last played is stored instead of 0.
            if (currentLevel == 0) {
                output.writeInt(lastLevel);
            }
            else {
                output.writeInt(currentLevel);
            }
            int j = levelCount;
            while (--j >= 0) {
                output.writeInt(bestTimes[j]);
            }
            data = stream.toByteArray();
            output.close();
            stream.close();
        }
        catch (Exception ex) {
            return false;
        }
        // The result reports whether Platform stored the record.
        return Platform.saveRecord(0, data);
    }

    public static void resetSaveData() {

        totalScore = 0;
        if (cheatMode) {
            totalScore = 223;
        }
        else {
            int j = levelCount;
            while (--j >= 0) {
                bestTimes[j] = 0;
            }
        }
    }

// *** THREAD MANAGEMENT ***
    public Thread thread = null;
    /**
     * Checked by run() on every pass. stopThread sets it and drops the thread reference, so run()
     * ends after its current pass and startThread can start a new thread.
     */
    public boolean stopRequested;

    public void startThread() {
        // At most one game thread is started at a time.
        if (thread == null) {
            thread = new Thread(this);
            stopRequested = false;
            thread.start();
        }
    }

    public void stopThread() {
        if (thread != null) {
            stopRequested = true;
            thread = null;
        }
    }

    public void hideNotify() {
        // Silences sound while hidden and opens the pause menu if play was running.
        hidden = true;
        Platform.stopSound();
        if (gameState == 6) {
            showMenu(1, -1); // PAUSE
        }
    }

    public void showNotify() {
        // Forces a repaint on return.
        hidden = false;
        needsRepaint = true;
        repaintCountdown = 2;
    }

    /** Draws a horizontal gradient of one pixel wide columns, from right to left. */
    public static void drawGradientBar(Graphics g, int steps, int height, int x, int y, int color1, int color2) {
        // Draws one-pixel columns from right to left, so column i gets colorSet[i]: color2 at the
        // right edge, shading toward color1 at the left.
        int[][] colorSet = computeGradient(steps, color1, color2);
        x += (steps - 1);
        int i = steps;
        while (--i >= 0) {
            g.setColor(colorSet[i][0], colorSet[i][1], colorSet[i][2]);
            g.fillRect(x, y, 1, height);
            x--; // next position to left
        }
    }

    private static int[][] computeGradient(int steps, int color1, int color2) {
        int[][] colorSet = new int[steps][3];
        int r, g, b, r2, g2, b2, dr, dg, db;

        // Components are kept with four fractional bits, which reduces rounding drift. For
        // example, red 255 becomes 4080. Across 146 columns the step is 4080 / 145 = 28, and the
        // leftmost column reaches 4060 >> 4 = 253.
        r = (color2 & 0x00FF0000) >> 12;
        g = (color2 & 0x0000FF00) >> 4;
        b = (color2 & 0x000000FF) << 4;

        r2 = (color1 & 0x00FF0000) >> 12;
        g2 = (color1 & 0x0000FF00) >> 4;
        b2 = (color1 & 0x000000FF) << 4;

        dr = (r2 - r) / (steps - 1);
        dg = (g2 - g) / (steps - 1);
        db = (b2 - b) / (steps - 1);

        int i = steps;
        while (--i >= 0) {
            colorSet[i][0] = r >> 4;
            colorSet[i][1] = g >> 4;
            colorSet[i][2] = b >> 4;
            r += dr;
            g += dg;
            b += db;
        }
        return colorSet;
    }

    // *** HIGH LEVEL STREAM METHODS ***
    private static void openResource(String filePath) {
        // Closes any previous stream and opens the resource by absolute path. Errors are ignored.
        closeStreams();
        try {
            InputStream in;

            in = filePath.getClass().getResourceAsStream(filePath);
            System.gc();
            dataStream = new DataInputStream(in);

        }
        catch (Exception ex) {
        }
    }

    /** Returns the byte array just read from the stream. */
    private static byte[] readByteArray() throws IOException {
        // Reads an int length prefix, then exactly that many bytes.
        byte[] array = new byte[dataStream.readInt()];
        dataStream.readFully(array);
        return array;
    }

    /** Skips the given number of length-prefixed sections of the stream. */
    private static void skipSections(int count) throws IOException {
        // Each skipped section is an int length followed by that many bytes.
        for (; count > 0; count--) {
            dataStream.skip(dataStream.readInt());
        }
    }

    /** Returns the image just read from the stream. */
    private static Image readImage() throws IOException {
        // Decodes one length-prefixed image from the open stream.
        System.gc();

        byte[] imageData = GameCanvas.readByteArray();
        return Image.createImage(imageData, 0, imageData.length);
    }

    /** Reads a string table from the given resource. */
    private static String[] loadStrings(String filePath) throws IOException {

        // Opens its own stream and sets dataStream to null afterwards, so any resource being read
        // sequentially must be finished first. loadLevel and loadUiImages both do this. Format: an
        // int count, then UTF strings.
        dataStream = new DataInputStream(filePath.getClass().getResourceAsStream(filePath));
        int length = dataStream.readInt();
        String[] strings = new String[length];
        for (int i = 0; i < length; i++) {
            strings[i] = dataStream.readUTF();
        }
        dataStream.close();
        dataStream = null;
        System.gc();
        return strings;
    }

    private static byte[][] readByteArrays() throws IOException {

        // Counts and lengths are signed bytes, so each is at most 127. A length of -1 stores a
        // null entry.
        byte length = dataStream.readByte();
        byte[][] array = new byte[length][];
        for (int j = 0; j < length; j++) {
            byte subLength = dataStream.readByte();
            if (subLength == -1) {
                array[j] = null;
                continue;

            }
            array[j] = new byte[subLength];
            dataStream.readFully(array[j], 0, subLength);
        }
        return array;
    }

    private static void closeStreams() {
        // Closes whatever is open and clears both fields. Errors are ignored, and the call does
        // nothing when no stream is open.
        try {
            if (dataStream != null) {
                dataStream.close();
            }
            if (stream != null) {
                stream.close();
            }
            dataStream = null;
            stream = null;
        }
        catch (Exception ex) {
        }
    }
}
