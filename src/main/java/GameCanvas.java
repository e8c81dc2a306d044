/*
 * Runs a 240×320 word game for a phone on one render thread: run asks for a repaint every 75 ms,
 * and each paint call reads one key snapshot, then draws and handles the screen named by screenId.
 * Screens change through setScreen, which resets the shared per-screen counters. Loading screens
 * 46 and 9 wait for introDone, which a background loader thread sets once resources are read.
 * Actors are 50 pooled Sprites linked by index arrays into an active list and a free list, updated
 * in list order and drawn in group order. Scores and stage progress persist in the "highscore" and
 * "bookworm" record stores.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static, so screens, the actor pool, the key state and the loaders all
 * share state through the class. The first paint call stores its Graphics in gfx, and most drawing
 * helpers draw through gfx, not through a parameter.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Screen ids for the opening sequence. 100 shows the game logo for 20 frames, 101 asks about
     * sound, and 102 plays storyScript before loadPakIndex takes over.
     */
    static final int LOGO_SPLASH = 100;
    static final int LOGO_SOUND_ASK = 101;
    static final int LOGO_STORY = 102;
    /**
     * Count of the numbered logo images. Index 8 is the panel background behind every story frame,
     * and indexes 6 and 7 are the alternate images used for LOGO_IMG_FULL.
     */
    static final int LOGO_FRAME_COUNT = 9;
    /**
     * Image ids that can appear in a storyScript column. LEFT and RIGHT pin the image to the first
     * or third column x, whatever column it sits in. FULL picks its image from the column's y
     * value and not from the id.
     */
    static final int LOGO_IMG_LEFT = 3;
    static final int LOGO_IMG_RIGHT = 4;
    static final int LOGO_IMG_FULL = 5;
    /**
     * run waits until this many ms have passed since the start of a frame, so the game runs at
     * about 13 frames per second (1000 / 75). Every frame-count timer below is measured in these
     * ticks.
     */
    public static final int FRAME_TICK_MS = 75;
    /**
     * Fixed actor capacity. activateActor returns null once all 50 slots are on the active list,
     * and slot indexes fit the short link arrays.
     */
    static final int ACTOR_POOL_SIZE = 50;
    /**
     * Bit tested in SpriteModel.modelFlags when an actor is released.
     */
    public static final int ANIM_FLAG_BASE_OVERRIDE = 128;

    // key bits produced by mapKeyCode
    static final int KEY_UP = 1;
    static final int KEY_DOWN = 2;
    static final int KEY_LEFT = 4;
    static final int KEY_RIGHT = 8;
    static final int KEY_NUM0 = 16;
    static final int KEY_NUM1 = 32;
    static final int KEY_NUM2 = 64;
    static final int KEY_NUM3 = 128;
    static final int KEY_NUM4 = 256;
    static final int KEY_NUM5 = 512;
    static final int KEY_NUM6 = 1024;
    static final int KEY_NUM7 = 2048;
    static final int KEY_NUM8 = 4096;
    static final int KEY_NUM9 = 8192;
    /**
     * The soft keys and fire sit on bits 16, 17 and 20, above the ten number-key bits, so a single
     * mask can hold any mix of held keys.
     */
    static final int KEY_SOFT_RIGHT = 65536;
    static final int KEY_SOFT_LEFT = 131072;
    static final int KEY_FIRE = 1048576;

    // number keys that unlock every stage when typed in order on the main menu
    public final int[] menuKeyMasks = {KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9};
    /**
     * Number of menuKeyMasks entries typed in order so far on screen 7. Any other new key press
     * resets it to 0.
     */
    public static int menuCursor;
    /**
     * Switches drawWrappedText and drawTextLine between the device Font (true) and the bitmap
     * fontSheet (false). Screens set it true only around a drawWrappedText call and then set it
     * back to false.
     */
    public static boolean systemFontMode;
    /**
     * Entries appended by deactivateActor for released actors whose model flags have bit 128 set.
     * Each entry is the actor serial shifted left 8, ORed with dropFlags. dropCount is the number
     * of entries and the next free index.
     */
    public static int[] dropQueue;
    public static int dropCount;
    /**
     * Frame sets for the two map layers, index 0 the near layer and 1 the far layer.
     * loadTileSheets builds them for the current world only while this is null, and
     * unloadLevel(true) sets it back to null.
     */
    public static FrameSet[] tileSheets;
    /**
     * Two tile sheets per world, read at worldIndex * 2 for the near layer and worldIndex * 2 + 1
     * for the far layer.
     */
    public static final String[] tilePaths;
    /**
     * Sheet paths indexed the same way as sheetCache, 18 entries. A sprite type number in
     * roundTable's first column is also used as the index of its sheet here.
     */
    public static final String[] spritePaths;
    /**
     * Lazily filled by loadSheet. Slots 14 (loading animation) and 15 (UI parts) survive
     * unloadLevel(true). Slot 16 is set and cleared with the title images and slot 17 with the
     * menu images.
     */
    public static FrameSet[] sheetCache;
    public static FrameSet fontSheet;
    /**
     * One model per entry of the "/a" index. An entry flagged with the high bit points to the same
     * object as an earlier entry, so clearing frameSet through one index clears it for every entry
     * that shares the model.
     */
    public static SpriteModel[] spriteModels;
    public static byte[] dataBuffer;
    public static int[] frameOffsets;
    public static short[] shortPool;
    public static int resourceCount;
    /**
     * Every slot is always on exactly one of two lists linked through nextActor and prevActor: the
     * active list starting at headActor or the free list starting at freeHead. A value of -1 ends
     * either list.
     */
    public static Sprite[] actorPool;
    public static short[] nextActor;
    public static short[] prevActor;
    public static int headActor;
    public static int freeHead;
    /**
     * Forward links of the draw order, rebuilt on each drawActors call. drawCursor is the shared
     * walk cursor for both updateActors and drawActors.
     */
    public static short[] drawNext;
    public static int drawCursor;
    /**
     * Serials for actors activated with a negative id. Slot i starts at -i - 64 and drops by 64 on
     * each release, so every value stays negative and congruent to -i mod 64. Serials therefore
     * never collide between slots and differ on each reuse of a slot.
     */
    public static int[] actorBaseIds;
    public static int activeCount;
    /**
     * Per-layer map data from loadLevel: column and row counts, row-major tile bytes, and pixel
     * sizes equal to the counts times 32.
     */
    public static int[] mapCols;
    public static int[] mapRows;
    public static byte[][] mapTiles;
    public static int[] mapPixelW;
    public static int[] mapPixelH;
    public static int activeMap;
    public static int[] mapLayer;
    /**
     * World 0 to 2. Together with stageIndex 0 to 2 it forms the progress number worldIndex * 3 +
     * stageIndex used for progressBuffer, stringTable and the word file.
     */
    public static int worldIndex;
    public static int pakIndex;
    /**
     * Maps a non-negative actor id to the pool slot it holds, or -1. unloadLevel sets it to null.
     */
    public static short[] actorSlots;
    public static int frameCounter;
    public static boolean allUnlocked;
    public static boolean quitRequested;
    public static long lastFrameTime;
    public static boolean pendingLoad;
    public static Image digitImage;
    /**
     * Loading-bar progress in pixels on screens 46 and 9. It grows by 1 per frame up to
     * loadingBg's width and also sets the loading sprite's x.
     */
    public static int slideOffset;
    /**
     * Current screen, dispatched by paint. prevScreen is the screen before the last setScreen and
     * does not change when screen 52 restores a screen directly.
     */
    public static int screenId;
    public static int prevScreen;
    /**
     * Selects how handleDialogKeys reacts. 48 is the dialog on screen 39, whose soft-left leaves
     * the application. 53 is the dialog on screen 49, whose soft-left drops the level and returns
     * to the main menu.
     */
    public static int dialogType;
    /**
     * Frames spent on the current screen. paint increments it only when the screen did not change
     * during the frame, so every screen counts from the value setScreen gave it.
     */
    public static int screenTimer;
    /**
     * While set, leaving the score table with soft-right saves the scores and swaps gameplay
     * resources for menu resources. Screens 37, 40 and 47 set it just before showing the table.
     */
    public static boolean cleanupOnExit;
    /**
     * Screen shown before hideNotify switched to screen 52. Screen 52 assigns it straight back to
     * screenId on soft-right.
     */
    public static int pausedScreen;
    public static Graphics gfx;
    public Image loadingBg;
    /**
     * Each loading frame appears twice, so the loading sprite animates at half the frame rate.
     */
    public static final byte[] INTRO_SEQ;
    public static int frameIndex;
    public static boolean introDone;
    /**
     * END_SEQ plays once on the title screen and then holds its last frame. BLINK_SEQ and WAVE_SEQ
     * are the two menu side animations, and both return to their first frame.
     */
    public static final byte[] END_SEQ;
    public static final byte[] BLINK_SEQ;
    public static final byte[] WAVE_SEQ;
    /**
     * Menu side animation currently playing, either BLINK_SEQ or WAVE_SEQ, stepped by frameIndex
     * while seqPlaying is set.
     */
    public static byte[] currentSeq;
    /**
     * y of the title foreground. It slides down 20 px per frame until it stops at 70, and only
     * then does the rest of the title screen appear.
     */
    public static int panelY;
    public static boolean seqPlaying;
    public int animChoice;
    /**
     * x of the result image on screen 40. It starts at slideStart, moves left 20 px per frame and
     * stops at 80, where the first result image replaces the second.
     */
    public static int slideX;
    public static int slideStart;
    /**
     * Ten rows kept in descending score order by rankScore. Column 0 packs three letter indexes in
     * its upper three bytes, with the first letter in bits 24 to 31. Column 1 holds the score.
     */
    public static int[][] highScores;
    public static int[] defaultScores;
    /**
     * 80 bytes: 10 rows × 2 ints × 4 bytes, big-endian, at offset row * 8 + column * 4.
     */
    public byte[] scoreBuffer = new byte[80];
    /**
     * Byte 0 holds the highest progress number reached (world * 3 + stage). Bytes 1 to 9 hold, for
     * each stage, the word index to resume from.
     */
    public byte[] progressBuffer = new byte[10];
    /**
     * First of the five rows shown by drawScoreTable, from 0 to 5. cursorY moves 20 px with it,
     * starting from baseY.
     */
    public static int scrollRow;
    public static int baseY;
    public static int cursorY;
    /**
     * Row whose initials are being edited after rankScore, or -1. highscoreEditColumn picks one of
     * its three letters, from 0 to 2.
     */
    public static int newScoreRow;
    public static int highscoreEditColumn;
    public static boolean blinkOn;
    /**
     * Vertical offset added to scrolling text. It starts at 90 and never goes above 90, and it
     * drops by 2 per frame while text remains below the visible area.
     */
    public static int textScroll;
    public static boolean textScrolling;
    public Image systemSoundIcon;
    public Image frameBorder;
    public Image selectText;
    public Image pointerImage;
    public Image soundIcons;
    public Image secondWordImage;
    public Image wordImage;
    public Image helpImage = null;
    public Image quitText;
    public Image continueText;
    public Image restartText;
    public Image[] resultImages = new Image[2];
    public Image mainBg;
    public Image mainFg;
    public Image mainBottom;
    public Image soundPrompt;
    public Image menuBg;
    public Image[] menuTexts = new Image[2];
    public Image bookmarkImage;
    /**
     * Positions for the eight main menu items, index-aligned with mainMenuItems. menuX/menuY place
     * the item text, cursorXs/cursorYs the bookmark, and sideXs/sideYs one of the eight spots for
     * the side animation.
     */
    public int[] menuX = {136, 72, 135, 93, 115, 62, 100, 72};
    public int[] menuY = {25, 55, 95, 127, 157, 189, 223, 255};
    public int[] cursorXs = {78, 179, 57, 175, 37, 164, 35, 164};
    public int[] cursorYs = {29, 65, 98, 130, 158, 195, 225, 255};
    public int[] sideXs = {90, 208, 69, 190, 47, 171, 39, 171};
    public int[] sideYs = {63, 95, 129, 157, 187, 223, 254, 284};
    public Image[] miniIcons = new Image[9];
    public Image miniNameImage;
    public Image miniNumberImage;
    public Image miniCover;
    public Image triangleImage;
    public Image optionText;
    public Image optionPointer;
    public Image previewImage = null;
    public Image timeBarBg;
    public static Image[] heartImages;
    public Image systemTextImage;
    public Image bgPanel;
    /**
     * Scroll positions of the far and near background layers, 0 or negative. They move only while
     * roundRunning is set and reset to 0 once a layer has scrolled fully off screen.
     */
    public int farScrollX = 0;
    public int nearScrollX = 0;
    public static boolean cursorHidden;
    public static boolean showingWord;
    public Image keyBg;
    public Image selectRect;
    public Image propImage;
    public Image letterSheet;
    public Image goodsImage;
    public Image goodsBg;
    public Image goodsNumImage;
    /**
     * Grid cursor: 0 to 8 for the 3×3 letter cells, 9 for the item cell, -1 for none. cursorCol is
     * the 0 to 3 choice in the 2×2 item panel while wordMode is set.
     */
    public static int cursorIndex;
    public static int cursorCol;
    /**
     * Count of each of the four items. startRound resets every count to 3, and a pickup caught by
     * the player adds one.
     */
    public static int[] goodsCounts;
    public static int selectX;
    public static int selectY;
    /**
     * Screen position of the hidden letter in the word, stored each frame by drawGameBoard.
     */
    public static int letterX;
    public static int letterY;
    /**
     * Elapsed part of the round timer on a 0 to 240 scale. drawTimeBar shows timeBarBg's width
     * times (1 - timerBarWidth / 240).
     */
    public static int timerBarWidth;
    public static boolean keyHandled;
    /**
     * Rows are items and columns are worlds. Item i is placed in world w when the entry equals w,
     * so world 0 gets items 0 and 1 and worlds 1 and 2 get all four.
     */
    public static final int[][] layoutTable;
    /**
     * Maps each of four slots to an item index, or -1 when empty. assignGoodsSlots fills it.
     */
    public static int[] slotAssign;
    /**
     * Item frame currently moving toward the player, or -1. propX and propY give its position.
     */
    public static int propSlot;
    public static int propX;
    public static int propY;
    public static int score;
    public static boolean itemUsed;
    public static boolean gridVisible;
    /**
     * roundReady gates key handling in updateInput. roundRunning counts toward the next enemy
     * spawn. wordMode means the player is choosing an item, not a letter.
     */
    public static boolean roundReady;
    public static boolean roundRunning;
    public static boolean wordMode;
    /**
     * Each word and its hint are appended followed by '|', so screen 47 can list every word of the
     * stage one per line.
     */
    public static String wordLog;
    /**
     * Up to five rows of four bytes parsed from stringTable: sprite type, spawn delay in 12-frame
     * units, enemy health and enemy damage. Rows not present in the string keep their old values.
     */
    public static byte[][] roundTable;
    public static int roundIndex;
    public static int roundTimer;
    /**
     * Player health by world. Each point is one half heart.
     */
    public static int[] playerHealth;
    public static int wordIndex;
    /**
     * The current pair from wordBank. wordText must be lower-case a to z, because letters are
     * turned into sheet frames by subtracting 'a'.
     */
    public static String wordHint;
    public static String wordText;
    /**
     * Index of the hidden letter inside wordText and the character found there.
     */
    public static int letterPos;
    public static char targetLetter;
    /**
     * Letter index 0 to 25 for each of the nine grid cells. Exactly one cell holds targetLetter,
     * and letterUsed marks the other letters already placed.
     */
    public static byte[] slotLetters;
    public static byte[] letterUsed;
    public int stageIndex;
    /**
     * 40 pairs of hint (column 0) and word (column 1) for the current stage, filled by
     * parseWordBank.
     */
    public static String[][] wordBank;
    public static FrameSet activeFont;
    public static int fontVariant;
    /**
     * Characters of the bitmap font after the digit frames. drawTextLine maps any character that
     * is not a letter or digit by its index here.
     */
    public static String fontChars;
    public static int fontCharCount;
    public static final Font defaultFont;
    public static final Font boldFont;
    public static Font currentFont;
    /**
     * y of the last line drawWrappedText reached. Scrolling screens keep scrolling up while it is
     * above 200, which means text still lies below the visible area.
     */
    public static int textY;
    /**
     * Glyph frame of each character on the line being drawn. glyphSpace flags characters whose
     * glyph is 0 but must still be drawn.
     */
    public static short[] glyphCodes;
    public static boolean[] glyphSpace;
    /**
     * Chosen stage (0 to 2) of each world on the level-select screen. levelYs gives the y of each
     * world's icon row.
     */
    public static byte[] selectedStages;
    public static final short[] levelYs;
    /**
     * Item ids handed to handleMenuSelect. Their lengths give moveSelection the number of choices
     * on screens 7 and 11.
     */
    public static final int[] mainMenuItems;
    public static final int[] gameMenuItems;
    /**
     * Highlighted item on the current menu. setScreen resets it to 0.
     */
    public static int selectedIndex;
    public static boolean soundOn;
    /**
     * Key snapshot from the previous poll. pressedKeys holds bits that were up in prevKeys and are
     * down now.
     */
    public static int prevKeys;
    public static int pressedKeys;
    /**
     * Bits pressed twice within three frames. They are set for a single frame only.
     */
    public static int doubleTapKeys;
    public static int lastPressedKeys;
    /**
     * Polls since the last new press, used by the double-tap test.
     */
    public static int tapTicks;
    /**
     * Live mask of keys held down, changed by the key event methods on the system's event thread.
     */
    public static int heldKeys;
    /**
     * Ring of key snapshots between the event thread and the render thread. Head equal to tail
     * means empty, so only five of the six slots ever hold data.
     */
    private static int[] keyQueue;
    private static int keyQueueTail;
    private static int keyQueueHead;
    /**
     * Low byte ORed into each dropQueue entry.
     */
    public static int dropFlags;
    /**
     * Read by openPakEntry from a pak header: pakCount big-endian 4-byte end offsets. pakEntrySize
     * depends on it, so openPakEntry must run first.
     */
    public static byte[] pakTable;
    public static int pakCount;
    /**
     * Strings read from "/s". Entry world * 3 + stage holds the round table text for that stage.
     */
    public static String[] stringTable;
    /**
     * Type byte of each "/a" entry. The high bit marks an entry sharing an earlier model, and the
     * low 7 bits give that model's index.
     */
    public static byte[] resourceTypes;
    public static DataInputStream resourceStream;
    public static Random rng;
    /**
     * midiNames index of the track loaded in midiPlayer, or -1 when no player is open.
     */
    public int currentMidi = -1;
    private Player midiPlayer = null;
    public static String[] midiNames;
    /**
     * When true, confirming the exit dialog shows end screen 51 first; otherwise the application
     * exits at once.
     */
    public boolean showMoreGames = true;
    private static Image endLogo;
    public Image gameLogo;
    public Image soundAskImage;
    public Image[] logoFrames;
    /**
     * Frames shown on the logo splash. A byte is enough, because the screen changes at 20.
     */
    public byte logoTimer;
    /**
     * Row of storyScript being drawn. storyFrame counts frames and is never reset, which sets the
     * story's pace in tickStory.
     */
    public int storyPart;
    public int storyFrame;
    public int storyPause = 40;
    /**
     * Column centres, relative to the story panel's x, for the three image columns.
     */
    public int[] logoXs = {35, 88, 140};
    /**
     * y offsets, relative to y + 100, used with the plain story images.
     */
    public int[] logoOffsets = {16, 14, 5, 1, -3, -2, 2};
    /**
     * y values that, together with image id LOGO_IMG_FULL, select which alternate image
     * drawStoryPanel draws.
     */
    public int[] logoRow;
    /**
     * 34 rows of three (image id, y value) pairs plus a delay. An image id of -1 leaves that
     * column empty.
     */
    public int[][] storyScript;

    static {
        dropQueue = new int[100];
        // Two tile sheets per world, in world order.
        tilePaths = new String[]{"/ludi1", "/ludi2", "/tiankong1", "/tiankong2", "/haiyang1", "/haiyang2"};
        spritePaths = new String[]{"/player", "/player2", "/gameover", "/langren", "/yang", "/xiaolang", "/tkboss",
                "/tk2", "/tk1", "/hyboss", "/xiaoguai2", "/xiaoguai1", "/daojutexiao", "/xiaoguo", "/loading", "/ui",
                "/main_ani", "/menu_ani"};
        sheetCache = new FrameSet[18];
        allUnlocked = false;
        slideOffset = 0;
        screenTimer = 0;
        INTRO_SEQ = new byte[]{0, 0, 1, 1, 2, 2, 3, 3};
        frameIndex = 0;
        introDone = false;
        END_SEQ = new byte[]{0, 1, 2};
        BLINK_SEQ = new byte[]{0, 0, 1, 1, 2, 2, 1, 1, 0, 0};
        WAVE_SEQ = new byte[]{3, 3, 4, 4, 5, 5, 4, 4, 3, 3};
        panelY = 0;
        seqPlaying = false;
        slideStart = 284;
        highScores = new int[10][2];
        // Scores for a fresh table, already in descending order as rankScore requires.
        defaultScores = new int[]{10000, 8000, 5000, 3000, 2000, 1500, 1000, 500, 250, 100};
        scrollRow = 0;
        baseY = 93;
        cursorY = baseY;
        highscoreEditColumn = 0;
        textScroll = 90;
        textScrolling = true;
        heartImages = new Image[2];
        cursorHidden = false;
        showingWord = false;
        goodsCounts = new int[4];
        timerBarWidth = 0;
        keyHandled = false;
        // One row per item; see layoutTable's field comment.
        layoutTable = new int[][]{{0, 1, 2}, {0, 1, 2}, {-1, 1, 2}, {-1, 1, 2}};
        slotAssign = new int[4];
        itemUsed = false;
        gridVisible = false;
        roundReady = false;
        wordMode = false;
        wordLog = "";
        roundTable = new byte[5][4];
        roundIndex = 0;
        roundTimer = 0;
        playerHealth = new int[]{4, 6, 8};
        wordIndex = 0;
        slotLetters = new byte[9];
        letterUsed = new byte[26];
        // parseWordBank fills all 40 rows and writes the text after the last comma into row 39.
        wordBank = new String[40][2];
        fontChars = "";
        defaultFont = Font.getDefaultFont();
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        glyphCodes = new short[200];
        glyphSpace = new boolean[200];
        selectedStages = new byte[3];
        levelYs = new short[]{75, 135, 195};
        mainMenuItems = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
        gameMenuItems = new int[]{0, 1, 2, 3};
        // Six slots give five usable entries; see queueKey.
        keyQueue = new int[6];
        rng = new Random();
        midiNames = new String[]{"title", "game", "logo/sound1"};
    }

    /**
     * Allocates the pool once, from startGame. The links are not set here: resetActors, reached
     * through unloadLevel, must run before activateActor, or freeHead 0 and the zeroed nextActor
     * array would form a broken list.
     */
    public static final void initActors() {
        actorPool = new Sprite[ACTOR_POOL_SIZE];
        nextActor = new short[ACTOR_POOL_SIZE];
        prevActor = new short[ACTOR_POOL_SIZE];
        drawNext = new short[ACTOR_POOL_SIZE];
        actorBaseIds = new int[ACTOR_POOL_SIZE];
        for (int i = 0; i < ACTOR_POOL_SIZE; i++)
            actorPool[i] = new Sprite();
    }

    /**
     * Returns every slot to the free list in index order 0 → 1 → … → 49 and empties the active
     * list. Models of non-kind-12 actors lose their frameSet, so actors of kind 12 keep their
     * sheet across this reset.
     */
    private static void resetActors() {
        activeCount = 0;
        for (int i = 0; i < ACTOR_POOL_SIZE; i++) {
            nextActor[i] = (short) (i + 1);
            prevActor[i] = (short) (i - 1);
            actorPool[i].slot = -1;
            if (actorPool[i].model != null &&
                    actorPool[i].model.frameSet != null &&
                    actorPool[i].kind != 12)
                actorPool[i].model.frameSet = null;
            actorPool[i].reset();
            // Each slot's anonymous-serial sequence restarts at -i - 64.
            actorBaseIds[i] = -i - 64;
        }
        prevActor[0] = -1;
        nextActor[ACTOR_POOL_SIZE - 1] = -1;
        headActor = -1;
        freeHead = 0;
    }

    /**
     * Takes the first free slot, lets Sprite.attach accept it, then moves it from the free-list
     * head to the front of the active list. It returns null when the pool is full or attach
     * refuses. A non-negative actorId is recorded in actorSlots, and setup runs only after
     * linking.
     */
    public static final Sprite activateActor(int actorId, boolean fresh) {
        short slot = (short) freeHead;
        if (slot < 0)
            return null;
        // canActivate returns false for every input, so for a non-negative id that is not fresh
        // this reduces to "the id holds no slot yet". An id that is already live is activated
        // again only when fresh is true.
        if (actorId < 0 || fresh || actorSlots[actorId] < 0 && !canActivate(actorId, 8)) {

            // Try to attach to the free slot
            if (actorPool[slot].attach(slot, actorId)) {
                if (actorId >= 0) {
                    actorSlots[actorId] = slot;
                } else {
                    // An actor without an id takes the slot's current negative serial.
                    actorPool[slot].variant = actorBaseIds[slot];
                }
                freeHead = nextActor[slot];
                if (freeHead >= 0)
                    prevActor[freeHead] = -1;
                // Pushing at the head means actors activated during updateActors are not updated
                // until the next frame, because that walk has already moved past the head.
                nextActor[slot] = (short) headActor;
                if (headActor >= 0)
                    prevActor[headActor] = slot;
                headActor = slot;
                activeCount++;
                if (actorId >= 0)
                    actorPool[slot].setup(actorId);
                return actorPool[slot];
            }
        }
        return null;
    }

    /**
     * Unlinks slot i from the active list and pushes it onto the free-list head. It returns the
     * released Sprite, or null when detach refuses or any exception is thrown; the exception is
     * dropped.
     */
    public static final Sprite deactivateActor(int i) {
        try {
            if (!actorPool[i].detach())
                return null;
            int serial = actorPool[i].variant;
            if ((SpriteModel.modelFlags[actorPool[i].kind]
                    & ANIM_FLAG_BASE_OVERRIDE) != 0) {
                // Example: serial 5 with dropFlags 3 gives 5 << 8 | 3 = 1283. Serials from actors
                // without an id are negative, so their entries are negative too.
                dropQueue[dropCount] = serial << 8;
                dropQueue[dropCount] |= dropFlags;
                dropCount++;
            }
            if (serial >= 0) {
                actorSlots[serial] = -1;
            } else {
                // Moves this slot to its next anonymous serial, so a stale serial from the
                // previous use no longer matches.
                actorBaseIds[i] -= 64;
            }
            if (prevActor[i] >= 0) {
                nextActor[prevActor[i]] = nextActor[i];
            } else
                headActor = nextActor[i];
            if (nextActor[i] >= 0)
                prevActor[nextActor[i]] = prevActor[i];
            prevActor[i] = -1;
            nextActor[i] = (short) freeHead;
            if (freeHead >= 0)
                prevActor[freeHead] = (short) i;
            freeHead = i;
            activeCount--;
            return actorPool[i];
        } catch (Exception ex) {
        }
        return null;
    }

    public static final void clearMap() {
        mapTiles = null;
    }

    /**
     * Walks the active list from headActor. The next link is saved in drawCursor before update, so
     * an actor that deactivates itself during update does not break the walk. frameCounter counts
     * these passes.
     */
    public static final void updateActors() {
        for (int i = headActor; i >= 0; i = drawCursor) {
            drawCursor = nextActor[i];
            actorPool[i].update();
        }
        frameCounter++;
    }

    /**
     * Insertion-sorts the active actors into the drawNext list by ascending group, skipping any
     * actor with a negative group, then paints them in that order. At most 50 actors, so the
     * quadratic sort stays small.
     */
    public static final void drawActors(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        int head = -1;
        // sort active actors into a list ordered by group
        for (int slot = headActor; slot >= 0; slot = nextActor[slot]) {
            int group = actorPool[slot].group;
            if (group >= 0) {
                int next = head;
                int prev = -1;
                // A new actor is inserted before the first actor with an equal group. The active
                // list runs newest first, so among equal groups the oldest actor ends up first and
                // the newest is painted on top.
                for (; next >= 0 && actorPool[next].group < group; next = drawNext[next])
                    prev = next;
                if (prev < 0) {
                    head = slot;
                } else {
                    drawNext[prev] = (short) slot;
                }
                drawNext[slot] = (short) next;
            }
        }
        drawCursor = head;
        while (drawCursor >= 0) {
            // Actors of kind 18 stay in the list but are never painted.
            if (actorPool[drawCursor].kind != 18) {
                // The clip is reset before every actor, because a paint call may leave its own
                // clip set.
                gfx.setClip(0, 0, 240, 320);
                actorPool[drawCursor].paint(graphics);
            }
            drawCursor = drawNext[drawCursor];
        }
    }

    /**
     * Returns false for every argument.
     */
    public static final boolean canActivate(int i, int i1) {
        return false;
    }

    /**
     * Builds storyScript from logoOffsets, logoRow and storyPause, then loads the logo images and
     * starts on LOGO_SPLASH. The first and last rows use longer delays (500 and 1000) than
     * storyPause.
     */
    public GameCanvas() {
        logoRow = new int[]{18, 15, -2, 0};
        // each row: three (image, offset) pairs followed by a delay
        int[][] script = new int[34][];
        // Rows 0 to 3 show images 2, 0 and 1 with the same y offset in all three columns.
        script[0] = new int[]{2, logoOffsets[6], 0, logoOffsets[6], 1, logoOffsets[6], 500};
        script[1] = new int[]{2, logoOffsets[2], 0, logoOffsets[2], 1, logoOffsets[2], storyPause};
        script[2] = new int[]{2, logoOffsets[1], 0, logoOffsets[1], 1, logoOffsets[1], storyPause};
        script[3] = new int[]{2, logoOffsets[0], 0, logoOffsets[0], 1, logoOffsets[0], storyPause, 2};
        // From this row on, y values come from logoRow, which is what makes image id 5 pick one of
        // its alternate images.
        script[4] = new int[]{-1, logoRow[0], -1, logoRow[0], -1, logoRow[0], storyPause};
        script[5] = new int[]{-1, logoRow[0], 5, logoRow[0], -1, logoRow[0], storyPause};
        script[6] = new int[]{-1, logoRow[0], 5, logoRow[1], -1, logoRow[0], storyPause};
        script[7] = new int[]{-1, logoRow[0], 5, logoRow[2], -1, logoRow[0], storyPause};
        script[8] = new int[]{-1, logoRow[0], 5, logoRow[3], -1, logoRow[0], storyPause};
        script[9] = new int[]{-1, logoRow[0], 5, logoRow[0], -1, logoRow[0], storyPause};
        script[10] = new int[]{-1, logoRow[0], 5, logoRow[1], 5, logoRow[0], storyPause, 1};
        script[11] = new int[]{-1, logoRow[0], 5, logoRow[2], 5, logoRow[1], storyPause};
        script[12] = new int[]{5, logoRow[0], 5, logoRow[3], 5, logoRow[2], storyPause};
        script[13] = new int[]{5, logoRow[1], 5, logoRow[0], 5, logoRow[3], storyPause};
        script[14] = new int[]{5, logoRow[2], 5, logoRow[1], 5, logoRow[0], storyPause};
        script[15] = new int[]{5, logoRow[3], 5, logoRow[2], 5, logoRow[1], storyPause};
        script[16] = new int[]{5, logoRow[0], 5, logoRow[3], 5, logoRow[2], storyPause};
        script[17] = new int[]{5, logoRow[1], 5, logoRow[0], 5, logoRow[3], storyPause};
        script[18] = new int[]{5, logoRow[2], 2, logoOffsets[0], 5, logoRow[0], storyPause};
        script[19] = new int[]{5, logoRow[3], 2, logoOffsets[1], 5, logoRow[1], storyPause};
        script[20] = new int[]{5, logoRow[0], 2, logoOffsets[2], 5, logoRow[2], storyPause};
        script[21] = new int[]{5, logoRow[1], 2, logoOffsets[3], 5, logoRow[3], storyPause};
        script[22] = new int[]{5, logoRow[2], 2, logoOffsets[4], 5, logoRow[0], storyPause};
        script[23] = new int[]{5, logoRow[3], 2, logoOffsets[5], 5, logoRow[1], storyPause};
        script[24] = new int[]{3, logoOffsets[0], 2, logoOffsets[6], 5, logoRow[2], storyPause};
        script[25] = new int[]{3, logoOffsets[1], 2, logoOffsets[6], 5, logoRow[3], storyPause};
        script[26] = new int[]{3, logoOffsets[2], 2, logoOffsets[6], 5, logoRow[0], storyPause};
        script[27] = new int[]{3, logoOffsets[3], 2, logoOffsets[6], 5, logoRow[1], storyPause};
        script[28] = new int[]{3, logoOffsets[4], 2, logoOffsets[6], 5, logoRow[2], storyPause};
        script[29] = new int[]{3, logoOffsets[5], 2, logoOffsets[6], 5, logoRow[3], storyPause};
        script[30] = new int[]{4, logoOffsets[0], 2, logoOffsets[6], 3, logoOffsets[6], storyPause};
        script[31] = new int[]{4, logoOffsets[1], 2, logoOffsets[6], 3, logoOffsets[6], storyPause};
        script[32] = new int[]{4, logoOffsets[2], 2, logoOffsets[6], 3, logoOffsets[6], storyPause};
        script[33] = new int[]{4, logoOffsets[6], 2, logoOffsets[6], 3, logoOffsets[6], 1000};
        storyScript = script;
        String vendor;
        if ((vendor = ((MIDlet) MainMidlet.instance).getAppProperty("MIDlet-Vendor")) != null) {
            vendor.indexOf("examplevendor");
        }
        loadLogoImages();
        screenId = LOGO_SPLASH;
        setFullScreenMode(true);
    }

    /**
     * Allocates the actor pool, then starts the render thread that runs run(). It is meant to be
     * called once.
     */
    public final void startGame() {
        initActors();
        slideOffset = 0;
        new Thread(this).start();
    }

    public final void exitApp() {
        MainMidlet.instance.destroyApp(true);
    }

    /**
     * serviceRepaints blocks until paint has finished the frame, so drawing and game logic run one
     * frame at a time. The loop then yields until 75 ms have passed since the frame began.
     */
    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        while (!quitRequested) {
            lastFrameTime = System.currentTimeMillis();
            repaint(0, 0, 240, 320);
            serviceRepaints();
            do
                Thread.yield();
            // The second test ends the wait early if the system clock goes backwards, so a clock
            // change cannot stall the loop.
            while (System.currentTimeMillis() < lastFrameTime + FRAME_TICK_MS
                    && System.currentTimeMillis() >= lastFrameTime);
        }
        exitApp();
    }

    /**
     * When the application is hidden, switches to pause screen 52, except on the listed screens,
     * which include 52 itself, so a second hide cannot overwrite pausedScreen. Music stops in
     * every case.
     */
    public final void hideNotify() {
        if (screenId != 52 && screenId != 9
                && screenId != 38 && screenId != 46
                && screenId != 50 && screenId != 51) {
            pausedScreen = screenId;
            setScreen(52);
        }
        stopMidi();
    }

    public final void showNotify() {
    }

    /**
     * Every screen change goes through here, except the return from pause screen 52, so these
     * resets run on entry to each screen.
     */
    public static final void setScreen(int screen) {
        prevScreen = screenId;
        screenId = screen;
        if (screenId == 7) {
            // The main menu starts its timer at 1, so the screenTimer % 100 == 0 test first starts
            // a side animation after about 99 frames and not on the first frame.
            screenTimer = 1;
        } else
            screenTimer = 0;
        // A screen resumed from the pause screen 52 is entered without setScreen, so pendingLoad
        // stays set until the next screen change.
        pendingLoad = screenId == 52;
        selectedIndex = 0;
        slideOffset = 0;
        textScroll = 90;
        textScrolling = true;
        frameIndex = 0;
        introDone = false;
        seqPlaying = false;
        // slideStart is 284, just past the right edge, so the result image slides in from off
        // screen.
        slideX = slideStart;
    }

    /**
     * Draws the score as five 10-px digits at x 183, then the health hearts.
     */
    public static final void drawScore() {
        gfx.setClip(0, 0, 240, 320);
        drawImageText(gfx, digitImage, formatScore(score), 183, 6, 10, 0, false);
        drawHearts();
    }

    /**
     * Pads to five digits. Example: 42 becomes "00042" and 9999 becomes "09999". Values of 10000
     * or more are printed unpadded, so 123456 takes six digits.
     */
    public static final String formatScore(int score) {
        String str = String.valueOf(score);
        if (score < 10) {
            str = new StringBuffer("0000").append(str).toString();
        } else if (score < 100) {
            str = new StringBuffer("000").append(str).toString();
        } else if (score < 1000)
            str = new StringBuffer("00").append(str).toString();
        else if (score < 10000)
            str = new StringBuffer("0").append(str).toString();
        return str;
    }

    /**
     * Per frame: take one key snapshot, then draw and handle the current screen. Every
     * isKeyPressed call in the frame sees the same snapshot, so one press can trigger only one
     * screen's handling.
     */
    public final void paint(Graphics graphics) {
        try {
            if (gfx == null) {
                gfx = graphics;
            }
            pollKeys();
            int lastScreen = screenId;
            switch (screenId) {
                // Scrolling information text. Up starts scrolling up and down scrolls back. The
                // text is drawn through drawWrappedText with '|' as the line break.
                case 6:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawPanel(graphics, frameBorder, 120, 44, 10);
                    drawClippedImage(menuTexts[0], 102, 47, 0, 108, 65,
                            18);
                    if (isKeyPressed(KEY_UP)) {
                        textScrolling = true;
                    } else if (isKeyPressed(KEY_DOWN))
                        textScrolling = false;
                    systemFontMode = true;
                    // With textScroll 90, the first line sits at y 200, the lowest line drawn. The
                    // next line at 224 stops drawing and leaves textY at 224, so scrolling
                    // continues until the last line's y is 200 or less.
                    drawWrappedText(" - \u8fd0\u8425\u516c\u53f8 - |\u793a\u4f8b\u6e38\u620f |\u5de5\u4f5c\u5ba4 |- \u5ba2\u670d\u7535\u8bdd - |000-00000000| - \u5ba2\u670d\u90ae\u7bb1 - |support@mail.example|",
                            0, 120, 110 + textScroll, 1, 20,
                            240, true, 0, 1, false);
                    if (textScrolling) {
                        if (textY > 200) {
                            textScroll -= 2;
                        }
                    } else {
                        textScroll += 2;
                        if (textScroll >= 90)
                            textScroll = 90;
                    }
                    systemFontMode = false;
                    drawSoftKeys(2, -1);
                    if (isKeyPressed(KEY_SOFT_RIGHT)) {
                        setScreen(7);
                    }

                    break;
                // Main menu: eight text items, one blinking highlight, a bookmark beside the
                // current item, and a side animation started every 100 frames.
                case 7:
                    graphics.drawImage(menuBg, 0, 0, 0);
                    for (int i1 = 0; i1 < 8; i1++) {
                        drawClippedImage(menuTexts[0], menuX[i1] - 2,
                                menuY[i1] + 30, 0, i1 * 18, 76, 18);
                    }
                    // The highlight shows on 3 of every 7 frames.
                    if (screenTimer % 7 < 3) {
                        for (int i1 = 0; i1 < 8; i1++) {
                            drawClippedImage(menuTexts[1], menuX[selectedIndex] - 2,
                                    menuY[selectedIndex] + 30, 0, selectedIndex * 18, 76, 18);
                        }
                    }
                    // The bookmark strip has cells for items 0 to 6. Item 7 reuses cell 5,
                    // selectedIndex - 2.
                    if (selectedIndex < 7) {
                        drawClippedImage(bookmarkImage,
                                cursorXs[selectedIndex] - 2,
                                cursorYs[selectedIndex] + 26,
                                selectedIndex * 15, 0, 15, 28);
                    } else {
                        drawClippedImage(bookmarkImage,
                                cursorXs[selectedIndex] - 2,
                                cursorYs[selectedIndex] + 26,
                                (selectedIndex - 2) * 15, 0, 15, 28);
                    }

                    if (screenTimer % 100 == 0) {
                        // The random spot 0 to 7 indexes sideXs and sideYs. Even spots play
                        // BLINK_SEQ and odd spots WAVE_SEQ.
                        int choice = randomRange(0, 7);
                        animChoice = choice;
                        if (choice == 0 || choice == 2 || choice == 4 || choice == 6) {
                            currentSeq = BLINK_SEQ;
                        } else
                            currentSeq = WAVE_SEQ;
                        seqPlaying = true;
                    }
                    if (seqPlaying) {
                        spriteModels[17].drawParts(0, currentSeq[frameIndex],
                                sideXs[animChoice], sideYs[animChoice],
                                false, false);
                        frameIndex++;
                        if (frameIndex >= currentSeq.length) {
                            frameIndex = 0;
                            seqPlaying = false;
                        }
                    }
                    // Trace: NUM1 moves menuCursor 0 to 1, NUM3 1 to 2, NUM7 2 to 3. NUM9 then
                    // finds 3 >= 3, sets allUnlocked and resets to 0. The digits 2, 5 and 8 act as
                    // up, fire and down on this screen and so never break the sequence.
                    if (isKeyPressed(menuKeyMasks[menuCursor])) {
                        if (menuCursor++ >= 3) {
                            allUnlocked = true;
                            menuCursor = 0;
                        }
                    } else if (anyKeyPressed()) {
                        menuCursor = 0;
                    }

                    // Selection keys are handled after the code check in the same frame, so a
                    // number key pressed for the code can also move the selection.
                    moveSelection(mainMenuItems.length);
                    handleMenuSelect(mainMenuItems[selectedIndex]);
                    if (isKeyPressed(KEY_SOFT_RIGHT)) {
                        dialogType = 48;
                        setScreen(39);
                    }

                    break;

                // Pause screen. Soft-right writes pausedScreen straight back to screenId without
                // setScreen, so that screen keeps its timer, selection and scroll state. The track
                // to resume is chosen from the restored screen.
                case 52:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(0xffffff);
                    graphics.setFont(defaultFont);
                    graphics.drawString("\u6682\u505c", 120, 160, 17);

                    graphics.drawString("\u8fd4\u56de", 235, 315, 40);
                    if (isKeyPressed(KEY_SOFT_RIGHT)) {
                        screenId = pausedScreen;
                        if (screenId == 7) {
                            playMidi(0, -1);
                            break;
                        }
                        if (screenId == 11) {
                            playMidi(1, -1);
                            break;
                        }
                        if (screenId != 10 && screenId != 49) {

                            if (screenId == 26 || screenId == 8 || screenId == 18
                                    || screenId == 6 || screenId == 22
                                    || screenId == 41) {
                                playMidi(0, -1);

                            }
                        } else {
                            playMidi(1, -1);
                        }
                    }
                    break;
                // In-game menu with four rows. The current row gets UI part 1 and the others part
                // 7. Row 1 also shows the sound state icon.
                case 11:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.fillRect(0, 0, 240, 320);

                    drawPanel(gfx, frameBorder, 120, 52, 8);

                    for (int i2 = 0; i2 < 4; i2++) {
                        if (i2 != selectedIndex) {
                            spriteModels[15].drawParts(0, 7,
                                    (240 - systemTextImage.getWidth()) / 2 - 20,
                                    96 + i2 * 28 - 4, false, false);
                        } else
                            spriteModels[15].drawParts(0, 1,
                                    (240 - systemTextImage.getWidth()) / 2 - 20,
                                    96 + i2 * 28 - 4, false, false);
                        drawClippedImage(systemTextImage,
                                (240 - systemTextImage.getWidth()) / 2,
                                96 + i2 * 28,
                                0, i2 * 18, 69, 18);
                    }
                    drawClippedImage(systemSoundIcon,
                            (240 - systemTextImage.getWidth()) / 2 + 45, 124,
                            (soundOn ? 0 : 1) * 15, 0, 15, 18);
                    drawSoftKeys(2, 1);
                    moveSelection(gameMenuItems.length);
                    handleMenuSelect(gameMenuItems[selectedIndex]);
                    break;

                // Gameplay frame. Actors update before input and the board, the background and
                // board are drawn before the actors, and checkRoundEnd runs last, so an enemy
                // spawned here is first updated on the next frame.
                case 10:
                    if (isKeyPressed(KEY_SOFT_LEFT)) {
                        setScreen(11);
                    }
                    updateActors();
                    updateInput();
                    updateGame();
                    drawActors(graphics);
                    drawScore();
                    checkRoundEnd();

                    break;
                // Sound option. Left and right both flip soundOn. Soft-right returns to the menu
                // and starts or stops the title track to match.
                case 18:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawPanel(graphics, frameBorder, 120, 84, 6);
                    drawClippedImage(menuTexts[0], 102, 87, 0, 54, 65,
                            18);
                    drawClippedImage(optionText, 50, 134, 0, 18, 40, 18);
                    drawClippedImage(systemSoundIcon, 100, 134, 0, 0, 15, 18);
                    drawClippedImage(systemSoundIcon, 150, 134, 15, 0, 15, 18);

                    drawClippedImage(optionPointer, 125, 134, 0, 0, 20, 20);
                    drawClippedImage(optionPointer, 170, 134, 0, 0, 20, 20);
                    if (soundOn) {
                        drawClippedImage(optionPointer, 125, 134, 20, 0, 20,
                                20);
                    } else
                        drawClippedImage(optionPointer, 170, 134, 20, 0, 20,
                                20);
                    drawSoftKeys(2, -1);
                    if (isKeyPressed(KEY_LEFT)) {
                        soundOn = !soundOn;
                    } else if (isKeyPressed(KEY_RIGHT)) {
                        soundOn = !soundOn;
                    } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
                        setScreen(7);
                        if (soundOn) {
                            playMidi(0, -1);
                        } else
                            stopMidi();
                    }

                    break;

                // Help text, scrolled the same way as screen 6.
                case 22:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawPanel(graphics, frameBorder, 120, 44, 10);
                    gfx.drawImage(helpImage, 120, 55, 3);

                    if (isKeyPressed(KEY_UP)) {
                        textScrolling = true;
                    } else if (isKeyPressed(KEY_DOWN))
                        textScrolling = false;
                    systemFontMode = true;
                    drawWrappedText(" - \u64cd\u4f5c\u8bf4\u660e - |\u4f7f\u7528\u6570\u5b571-9\u952e|\u8f93\u5165\u4e5d\u5bab\u683c\u4e2d|\u5bf9\u5e94\u7684\u5b57\u6bcd|\u53f3\u8f6f\u952e/#\uff1a|\u9053\u5177|\u5de6\u8f6f\u952e/*\uff1a|\u83dc\u5355|\u5feb\u6377\u952e|OK\u952e\uff1a|\u786e\u8ba4\u5355\u8bcd\u5feb\u6377\u952e|\u4e3b\u83dc\u5355\u4e2d|\u53f3\u8f6f\u952e\uff1a|\u9000\u51fa\u952e|\u65b9\u5411\u5de6\u952e|/\u4e0a\u952e/2\u952e\uff1a|\u5411\u4e0a|\u65b9\u5411\u53f3\u952e|/\u4e0b\u952e/8\u952e:|\u5411\u4e0b",
                            0, 120, 110 + textScroll, 1, 25,
                            240, true, 0, 1, false);
                    if (textScrolling) {
                        if (textY > 200) {
                            textScroll -= 2;
                        }
                    } else {
                        textScroll += 2;
                        if (textScroll >= 90)
                            textScroll = 90;
                    }
                    systemFontMode = false;
                    drawSoftKeys(2, -1);
                    if (isKeyPressed(KEY_SOFT_RIGHT)) {
                        // pendingLoad is set when help was resumed from the pause screen 52. In
                        // that case help returns to the menu, otherwise to the screen it was
                        // opened from.
                        if (pendingLoad)
                            setScreen(7);
                        else
                            setScreen(prevScreen);
                    }
                    System.out.println(new StringBuffer(
                            "s_lastGameStatus").append(prevScreen).toString());
                    break;

                // Score table. Retrying is offered after game-over screen 37 (restart label) or
                // when screen 47 has just finished a world with worlds left (continue label).
                case 41:
                    drawScoreTable();
                    boolean canRetry = false;
                    // Screen 47 leaves stageIndex at 0 only after the third stage of a world, so
                    // this test means "a world was just completed and worlds remain".
                    if ((stageIndex == 0 && worldIndex < 3
                            && prevScreen == 47)
                            || prevScreen == 37) {
                        canRetry = true;
                    }

                    if (canRetry) {
                        if (prevScreen == 37)
                            drawSoftKeys(3, 4);
                        else
                            drawSoftKeys(3, 0);
                    } else {
                        drawSoftKeys(2, -1);
                    }

                    if (isKeyPressed(KEY_SOFT_RIGHT)) {
                        // Resources are swapped only when cleanupOnExit was set by a screen
                        // reached from gameplay. A table opened from the main menu keeps the menu
                        // images loaded.
                        if (cleanupOnExit) {
                            saveHighScores();
                            unloadLevel(true);
                            unloadGameplayImages();
                            loadMenuImages();
                        }
                        cleanupOnExit = false;
                        setScreen(7);
                    } else {
                        if (isKeyPressed(KEY_SOFT_LEFT) && canRetry) {
                            saveHighScores();
                            cleanupOnExit = false;
                            score = 0;
                            stopMidi();
                            // setScreen(9) must come before the loader starts, because it resets
                            // introDone to false; a loader that finished first would otherwise
                            // have its introDone = true wiped out.
                            setScreen(9);
                            // The Thread subclass is never started itself. Its initializer wraps
                            // it in worker and starts that, so run executes once on worker. Mode 1
                            // loads a stage: menu images out, level reset, round table parsed,
                            // sheets loaded, map, tiles and gameplay images read, round started.
                            // Mode 0 loads the menu-side resources. Any exception ends the load
                            // without setting introDone, so loading screen 9 keeps waiting.
                            new Thread() {
                                public int mode;
                                private Thread worker;
                                public final GameCanvas canvas;

                                {
                                    canvas = GameCanvas.this;
                                    mode = 1;
                                    worker = new Thread(this);
                                    worker.start();
                                }

                                public final void run() {
                                    try {
                                        if (mode != 0) {
                                            canvas.unloadMenuImages();
                                            unloadLevel(true);
                                            canvas.parseRoundTable();

                                            for (int i = 0; i < sheetCache.length; i++) {
                                                // Sheets 14 to 17 are managed by the image load and
                                                // unload methods, so the stage loader leaves them
                                                // alone.
                                                if (i == 15 || i == 14 || i == 17 || i == 16) {
                                                    continue;
                                                }

                                                // Sheets 0, 1, 2, 12 and 13 load for every stage.
                                                // Any other sheet loads only when some roundTable
                                                // row names it as a sprite type; a repeated name
                                                // costs nothing, because loadSheet skips filled
                                                // slots.
                                                if (i == 0 || i == 1 || i == 2
                                                        || i == 12
                                                        || i == 13) {
                                                    loadSheetIndex(i);
                                                } else
                                                    for (int j = 0; j < 5; j++) {
                                                        if (roundTable[j][0] == i) {
                                                            loadSheetIndex(i);
                                                        }
                                                    }
                                            }

                                            loadLevel(worldIndex);
                                            loadTileSheets();
                                            canvas.loadGameplayImages();
                                            canvas.startRound();
                                        } else {
                                            canvas.loadHighScores();
                                            canvas.loadBookworm();
                                            loadStringTable();
                                            canvas.loadMainImages();
                                            canvas.loadGameImages();
                                            canvas.loadMenuImages();
                                        }
                                        // Set only after every step has succeeded. Screens 9 and
                                        // 46 move on once they see it and the loading bar is full.
                                        introDone = true;
                                    } catch (Exception e) {
                                    }
                                }
                            };
                        }
                    }
                    break;

                // First loading screen, shown while the mode-0 loader reads menu resources. It
                // lasts at least loadingBg's width in frames, because slideOffset grows by 1 per
                // frame and must reach that width.
                case 46:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                    // The clip starts slideOffset px right of the bar's left edge and narrows by
                    // the same amount, so the visible part of loadingBg shrinks from the left by 1
                    // px per frame.
                    gfx.setClip((240 - loadingBg.getWidth()) / 2 + slideOffset,
                            248, loadingBg.getWidth() - slideOffset,
                            loadingBg.getHeight());
                    gfx.drawImage(loadingBg, (240 - loadingBg.getWidth()) / 2,
                            248, 0);
                    spriteModels[14].drawParts(0, INTRO_SEQ[frameIndex],
                            46 + slideOffset, 280, false, false);
                    slideOffset++;
                    if (slideOffset > loadingBg.getWidth()) {
                        slideOffset = loadingBg.getWidth();
                    }
                    frameIndex++;
                    if (frameIndex >= INTRO_SEQ.length) {
                        frameIndex = 0;
                    }
                    if (introDone) {
                        // The title track starts here only if sound was switched on at the logo
                        // prompt.
                        if (slideOffset >= loadingBg.getWidth()) {
                            if (soundOn) {
                                playMidi(0, -1);
                            }
                            setScreen(26);
                        }
                    }
                    break;
                // Shows the actors still moving with no board, such as the final animation.
                // Soft-left ranks the score and opens the table.
                case 37:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                    updateActors();
                    drawActors(graphics);
                    drawSoftKeys(-1, 1);
                    if (isKeyPressed(KEY_SOFT_LEFT)) {
                        cleanupOnExit = true;
                        rankScore();
                        setScreen(41);

                    }
                    break;

                // End-of-stage list of the words met. Soft-right saves and shows the table (or
                // screen 40 after the last world). Soft-left saves and goes straight to the next
                // stage of the same world.
                case 47:

                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawPanel(graphics, frameBorder, 120, 44, 10);
                    graphics.drawImage(bgPanel, 120, 49, 17);
                    if (isKeyPressed(KEY_UP)) {
                        textScrolling = true;
                    } else if (isKeyPressed(KEY_DOWN))
                        textScrolling = false;

                    systemFontMode = true;
                    drawWrappedText(wordLog, 0, 120, 110 + textScroll, 1, 20,
                            240, true, 0, 1, false);
                    if (textScrolling) {
                        if (textY > 200) {
                            textScroll -= 2;
                        }
                    } else {
                        textScroll += 2;
                        if (textScroll >= 90)
                            textScroll = 90;
                    }
                    systemFontMode = false;
                    drawSoftKeys(3, 0);
                    if (isKeyPressed(KEY_SOFT_RIGHT)) {
                        // The index is taken before stageIndex advances, so it names the stage
                        // just finished. wordIndex already points at the word after the last one
                        // shown.
                        progressBuffer[worldIndex * 3 + stageIndex + 1] = (byte) wordIndex;
                        stageIndex++;
                        // Trace: world 0, stage 2, soft-right stores at index 3, stageIndex
                        // becomes 3, and 3 % 3 == 0 moves to world 1 stage 0 with a 10000 bonus.
                        // progressBuffer[0] becomes max(old, 3).
                        if (stageIndex % 3 == 0) {
                            score += 10000;
                            worldIndex++;
                            stageIndex = 0;
                        }
                        progressBuffer[0] = (byte) Math.max(progressBuffer[0],
                                worldIndex * 3 + stageIndex);

                        saveBookworm();
                        if (worldIndex >= 3) {
                            setScreen(40);
                        } else {
                            cleanupOnExit = true;
                            rankScore();
                            setScreen(41);
                        }
                    } else if (isKeyPressed(KEY_SOFT_LEFT)) {

                        // Same bookkeeping as soft-right, but the 10000 bonus here is given only
                        // after the last world, not after each world.
                        progressBuffer[worldIndex * 3 + stageIndex + 1] = (byte) wordIndex;
                        stageIndex++;
                        if (stageIndex % 3 == 0) {
                            worldIndex++;
                            stageIndex = 0;
                        }
                        progressBuffer[0] = (byte) Math.max(progressBuffer[0],
                                worldIndex * 3 + stageIndex);

                        saveBookworm();
                        if (worldIndex >= 3) {
                            score += 10000;
                            setScreen(40);
                        } else {

                            // A stage left in this world loads at once. A finished world shows the
                            // score table, where the retry key offers to continue.
                            if (stageIndex != 0) {
                                stopMidi();
                                setScreen(9);
                                new Thread() {
                                    public int mode;
                                    private Thread worker;
                                    public final GameCanvas canvas;

                                    {
                                        canvas = GameCanvas.this;
                                        mode = 1;
                                        worker = new Thread(this);
                                        worker.start();
                                    }

                                    public final void run() {
                                        try {
                                            if (mode != 0) {
                                                canvas.unloadMenuImages();
                                                unloadLevel(true);
                                                canvas.parseRoundTable();

                                                for (int i = 0; i < sheetCache.length; i++) {
                                                    if (i == 15 || i == 14 || i == 17 || i == 16) {
                                                        continue;
                                                    }

                                                    if (i == 0 || i == 1
                                                            || i == 2
                                                            || i == 12
                                                            || i == 13) {
                                                        loadSheetIndex(i);
                                                    } else
                                                        for (int j = 0; j < 5; j++) {
                                                            if (roundTable[j][0] == i) {
                                                                loadSheetIndex(i);
                                                            }
                                                        }
                                                }

                                                loadLevel(worldIndex);
                                                loadTileSheets();
                                                canvas.loadGameplayImages();
                                                canvas.startRound();
                                            } else {
                                                canvas.loadHighScores();
                                                canvas.loadBookworm();
                                                loadStringTable();
                                                canvas.loadMainImages();
                                                canvas.loadGameImages();
                                                canvas.loadMenuImages();
                                            }
                                            introDone = true;
                                        } catch (Exception e) {
                                        }
                                    }
                                };
                            } else {
                                cleanupOnExit = true;
                                rankScore();
                                setScreen(41);
                            }
                        }
                    }

                    break;
                case 49:
                    drawSplash();
                    drawSoftKeys(2, 1);
                    handleDialogKeys();
                    break;
                // Final result: the image slides left 20 px per frame and changes to
                // resultImages[0] once it stops at x 80.
                case 40:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawSoftKeys(3, -1);
                    slideX -= 20;

                    if (slideX <= 80) {
                        slideX = 80;
                        graphics.drawImage(resultImages[0], slideX, 120, 0);
                    } else
                        graphics.drawImage(resultImages[1], slideX, 120, 0);
                    if (isKeyPressed(KEY_SOFT_RIGHT)) {
                        cleanupOnExit = true;
                        rankScore();
                        setScreen(41);
                    }
                    break;

                case 39:
                    drawAltSplash();
                    drawSoftKeys(2, 1);
                    handleDialogKeys();
                    break;
                case 8:
                    drawLevelSelect();
                    drawSoftKeys(2, 1);
                    break;
                // Stage loading screen. It shows the world name cell worldIndex and stage digit
                // stageIndex above the same loading bar as screen 46, then starts the game track
                // and enters gameplay.
                case 9:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 240, 320);
                    drawClippedImage(miniNameImage, 88, 20, worldIndex * 46, 0,
                            46, 20);
                    drawClippedImage(miniNumberImage, 140, 20, stageIndex * 11,
                            0, 11, 17);
                    gfx.setClip((240 - loadingBg.getWidth()) / 2 + slideOffset,
                            248, loadingBg.getWidth() - slideOffset,
                            loadingBg.getHeight());
                    gfx.drawImage(loadingBg, (240 - loadingBg.getWidth()) / 2,
                            248, 0);

                    spriteModels[14].drawParts(0, INTRO_SEQ[frameIndex],
                            46 + slideOffset, 280, false, false);
                    slideOffset++;
                    if (slideOffset > loadingBg.getWidth()) {
                        slideOffset = loadingBg.getWidth();
                    }
                    frameIndex++;
                    if (frameIndex >= INTRO_SEQ.length) {
                        frameIndex = 0;
                    }
                    if (introDone) {
                        if (slideOffset >= loadingBg.getWidth()) {
                            playMidi(1, -1);
                            setScreen(10);
                        }
                    }
                    break;
                // Sound prompt. Soft-right turns sound off. Soft-left or fire turns it on and
                // starts the title track. Both then go to the title screen.
                case 31:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.drawImage(soundPrompt,
                            (240 - soundPrompt.getWidth()) / 2, 90, 0);
                    drawClippedImage(soundIcons, 224, 300, 0, 0, 18, 17);
                    drawClippedImage(soundIcons, 0, 300, 18, 0, 18, 17);
                    if (isKeyPressed(KEY_SOFT_RIGHT)) {
                        soundOn = false;
                        setScreen(26);
                    } else if (isKeyPressed(KEY_SOFT_LEFT) || isKeyPressed(KEY_FIRE)) {
                        soundOn = true;
                        playMidi(0, -1);
                        setScreen(26);
                    }

                    break;
                // Title screen. The foreground slides down first, and the END_SEQ animation, the
                // bottom image and key handling appear only once it reaches y 70.
                case 26:
                    gfx.drawImage(mainBg, 0, 0, 0);
                    gfx.drawImage(mainFg, (240 - mainFg.getWidth()) / 2, panelY,
                            0);
                    panelY += 20;
                    if (panelY >= 70) {
                        panelY = 70;
                        spriteModels[16].drawParts(0, END_SEQ[frameIndex], 140,
                                210, false, false);
                        frameIndex++;
                        if (frameIndex >= END_SEQ.length) {
                            frameIndex = END_SEQ.length - 1;
                        }
                        gfx.drawImage(mainBottom,
                                (240 - mainBottom.getWidth()) / 2,
                                320 - mainBottom.getHeight() - 1, 0);
                        // Frees the title images and spriteModels[16] before the menu; see
                        // unloadMainImages.
                        if (anyKeyPressed()) {
                            unloadMainImages();
                            setScreen(7);
                        }
                    }

                    break;
                case 50: {
                    // platformRequest runs on its own thread, not in paint, started on the
                    // screen's first frame only. The app exits after the request returns or throws.
                    if (screenTimer > 0) break;
                    Thread jt = new Thread() {
                        public final GameCanvas canvas;

                        {
                            canvas = GameCanvas.this;
                        }

                        public final void run() {
                            try {
                                MainMidlet.instance
                                        .platformRequest("http://games.example/go/more");
                            } catch (Exception e) {
                            }
                            canvas.exitApp();
                        }
                    };
                    jt.start();
                    break;
                }
                // Soft-left opens the link on a separate thread and exits after it returns.
                // Soft-right exits at once. Unlike screen 50, each soft-left press starts another
                // thread.
                case 51:

                    drawEndScreen();
                    if (isKeyPressed(KEY_SOFT_LEFT)) {
                        Thread jt = new Thread() {
                            public final GameCanvas canvas;

                            {
                                canvas = GameCanvas.this;
                            }

                            public final void run() {
                                try {
                                    MainMidlet.instance.platformRequest(
                                            "http://games.example/go/more"
                                    );
                                } catch (Exception localException) {
                                }
                                canvas.exitApp();
                            }
                        };
                        jt.start();
                    }
                    if (isKeyPressed(KEY_SOFT_RIGHT)) {
                        exitApp();
                    }
                    break;

                case LOGO_SPLASH:
                    drawLogoSplash(graphics);
                    break;
                case LOGO_SOUND_ASK:
                    drawSoundAsk(graphics);
                    break;
                case LOGO_STORY:
                    drawStory(graphics);
                    break;
            }
            // The timer stops counting at 0x0fffffff so it never overflows into negative values,
            // which would break the modulo tests.
            if (lastScreen != screenId || screenTimer > 0x0fffffff)
                return;
            screenTimer++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "/a" resource index: an unsigned short count, then a type byte and a long per
     * entry, then one model body per entry. It then attaches sheet 14, shows loading screen 46,
     * and starts the mode-0 loader.
     */
    private void loadPakIndex() {
        try {
            if (loadingBg == null) {
                loadingBg = loadImage("/loadingBg.png");
            }
            resourceStream = new DataInputStream(
                    "/a"
                            .getClass()
                            .getResourceAsStream("/a"));
            resourceCount = resourceStream.readUnsignedShort();
            resourceTypes = new byte[resourceCount];
            SpriteModel.scratchLongs = new long[resourceCount];

            for (int i = 0; i < resourceCount; i++) {
                resourceTypes[i] = resourceStream.readByte();
                SpriteModel.scratchLongs[i] = resourceStream.readLong();
            }
            spriteModels = new SpriteModel[resourceCount];
            SpriteModel.modelFlags = new int[resourceCount];

            for (int i = 0; i < resourceCount; i++) {
                // high bit: entry shares the model of an earlier entry
                if ((resourceTypes[i] & 0x80) != 0) {
                    // The low 7 bits must name an earlier entry, because later entries are still
                    // null at this point. The shared entry gets its own flags int.
                    spriteModels[i] = spriteModels[resourceTypes[i] & 0x7f];
                    SpriteModel.modelFlags[i] = resourceStream.readInt();
                } else {
                    // The unsigned short before each model body is read and discarded.
                    resourceStream.readUnsignedShort();
                    SpriteModel model = new SpriteModel();
                    spriteModels[i] = model;
                    model.readModel(resourceStream, i);
                    SpriteModel.modelFlags[i] = model.version;
                }
            }

            resourceStream.close();
            resourceStream = null;
            // Sheet 14 must be attached before screen 46 is shown, because that screen draws
            // spriteModels[14] on its first frame.
            loadSheet(14);
            spriteModels[14].frameSet = sheetCache[14];
            setScreen(46);
            new Thread() {
                public int mode;
                private Thread worker;
                public final GameCanvas canvas;

                {
                    canvas = GameCanvas.this;
                    mode = 0;
                    worker = new Thread(this);
                    worker.start();
                }

                public final void run() {
                    try {
                        if (mode != 0) {
                            canvas.unloadMenuImages();
                            unloadLevel(true);
                            canvas.parseRoundTable();

                            for (int i = 0; i < sheetCache.length; i++) {
                                if (i == 15 || i == 14 || i == 17 || i == 16) {
                                    continue;
                                }

                                if (i == 0 || i == 1 || i == 2 || i == 12
                                        || i == 13) {
                                    loadSheetIndex(i);
                                } else
                                    for (int j = 0; j < 5; j++) {
                                        if (roundTable[j][0] == i) {
                                            loadSheetIndex(i);
                                        }
                                    }
                            }

                            loadLevel(worldIndex);
                            loadTileSheets();
                            canvas.loadGameplayImages();
                            canvas.startRound();
                        } else {
                            canvas.loadHighScores();
                            canvas.loadBookworm();
                            loadStringTable();
                            canvas.loadMainImages();
                            canvas.loadGameImages();
                            canvas.loadMenuImages();
                        }
                        introDone = true;
                    } catch (Exception e) {
                    }
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resetHighScores() {
        int i, j, k;
        scrollRow = 0;

        for (i = 0; i < 10; i++) {
            for (j = 3; j > 0; j--) {
                k = 0;
                highScores[i][0] += k << (8 * j);
            }

            highScores[i][1] = defaultScores[i];
        }
    }

    /**
     * On first run the store is empty, so the defaults are written and saved. Otherwise record 1
     * is decoded big-endian into highScores. Values are added with +=, so the result equals the
     * record only while highScores still holds zeros, as it does when the mode-0 loader calls this
     * at start.
     */
    public final void loadHighScores() {
        int i, j, k;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("highscore",
                    true)).getNumRecords() == 0) {
                store.closeRecordStore();

                resetHighScores();
                saveHighScores();
            } else {
                store.getRecord(1, scoreBuffer, 0);

                for (i = 0; i < 10; i++) {
                    for (j = 0; j < 2; j++) {
                        for (k = 0; k < 4; k++) {
                            // Byte offset row * 8 + column * 4 + k, most significant byte first.
                            // Example: row 1's score occupies bytes 12 to 15.
                            highScores[i][j] += (scoreBuffer[(i * 2) * 4 + (j * 4) + k] & 0xff) << (8 * (3 - k));
                        }
                    }
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Encodes all ten rows into scoreBuffer and writes it as record 1, adding the record when the
     * store is empty. Errors are dropped, so a failed save leaves the old record.
     */
    public final void saveHighScores() {
        try {
            RecordStore store;
            store = RecordStore.openRecordStore("highscore", true);

            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 2; j++) {
                    for (int k = 0; k < 4; k++) {
                        scoreBuffer[(i * 2) * 4 + (j * 4) + k] = (byte) (highScores[i][j] >> (8 * (3 - k)));
                    }
                }
            }

            if (store.getNumRecords() == 0) {
                store.addRecord(scoreBuffer, 0, scoreBuffer.length);
            } else {
                store.setRecord(1, scoreBuffer, 0, scoreBuffer.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes progressBuffer as record 1. When the store is empty, progressBuffer is zeroed before
     * the add, so the first save stores a blank record whatever the buffer held.
     */
    public final void saveBookworm() {
        try {
            RecordStore store = null;
            store = RecordStore.openRecordStore("bookworm", true);

            int i;
            if (store.getNumRecords() == 0) {
                for (i = 0; i < progressBuffer.length; i++) {
                    progressBuffer[i] = 0;
                }
                store.addRecord(progressBuffer, 0, progressBuffer.length);
            } else {
                store.setRecord(1, progressBuffer, 0, progressBuffer.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the 10-byte progress record into progressBuffer. With no record, the store is seeded
     * with a blank one.
     */
    public final void loadBookworm() {
        try {
            RecordStore store = null;
            if ((store = RecordStore.openRecordStore("bookworm",
                    true)).getNumRecords() == 0) {
                store.closeRecordStore();
                saveBookworm();
            } else {
                store.getRecord(1, progressBuffer, 0);
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Places score in the first row it beats strictly, shifting lower rows down and dropping row
     * 9. Ties keep the older entry above. Nothing is ranked when the table was opened from the
     * main menu (prevScreen 7).
     */
    public final void rankScore() {
        if (prevScreen != 7) {

            for (int i = 0; i < 10; i++) {
                if (score > highScores[i][1]) {

                    for (int j = 9; j > i; j--) {
                        highScores[j][0] = highScores[j - 1][0];
                        highScores[j][1] = highScores[j - 1][1];
                    }

                    // The new row's initials start as letter index 0 in all three places.
                    highScores[i][0] = 0;
                    highScores[i][1] = score;

                    newScoreRow = i;
                    // Setting i to 10 ends the loop, so the else branch cannot overwrite
                    // newScoreRow after the insert.
                    i = 10;
                } else {
                    newScoreRow = -1;
                }
            }
        } else
            newScoreRow = -1;
        // The view starts at the new row but no lower than row 5, so rows 5 to 9 stay visible.
        // Example: score 2500 beats the default 2000 in row 4, so newScoreRow and scrollRow are
        // both 4 and rows 4 to 8 are shown.
        if (newScoreRow == -1) {
            scrollRow = 0;
        } else if (newScoreRow < 5) {
            scrollRow = newScoreRow;
        } else
            scrollRow = 5;
        cursorY = baseY;
    }

    /**
     * Draws five rows from scrollRow with rank, padded score and three initials, then handles
     * keys. Up and down change the edited letter when a new score is being named, and scroll the
     * view otherwise. Left and right pick one of the three letters.
     */
    public final void drawScoreTable() {
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 320);
        drawPanel(gfx, frameBorder, 120, 52, 7);

        gfx.drawImage(previewImage,
                (240 - previewImage.getWidth()) / 2, 54, 0);
        spriteModels[15].drawParts(0, 2, 197, 80, false, false);
        gfx.drawImage(pointerImage, 205, cursorY, 3);
        int textY;
        textY = 95;

        gfx.setColor(0x66ffff);
        for (int j = scrollRow; j < 5 + scrollRow; j++) {
            drawImageText(gfx, digitImage,
                    new StringBuffer(String.valueOf(j + 1)).toString(), 50,
                    textY, 10, 0, false);
            drawImageText(gfx, digitImage, formatScore(highScores[j][1]), 80,
                    textY, 10, 0, false);

            int initialsX = 140;
            int initials = highScores[j][0];

            // three initials are stored in the upper three bytes
            for (int k = 3; k > 0; k--) {
                int letter;

                letter = initials >> (8 * k);
                letter &= 255;

                // Column c is stored in byte 3 - c, so the letter at k blinks only when k == 3 -
                // highscoreEditColumn on the new row.
                if (newScoreRow != j || 3 - highscoreEditColumn != k) {
                    drawClippedImage(letterSheet, initialsX, textY - 5,
                            letter * 21, 0, 21, 17);
                } else {
                    if (screenTimer % 5 == 0)
                        blinkOn = !blinkOn;
                    if (blinkOn) {
                        drawClippedImage(letterSheet, initialsX, textY - 5, letter * 21, 0, 21, 17);
                    }
                }

                initialsX += 15;
            }

            textY += 20;
        }

        if (isKeyPressed(KEY_UP)) {
            int masked;
            int target;
            int letter;

            if (newScoreRow != -1) {
                target = highScores[newScoreRow][0];
                letter = target >> (8 * (3 - highscoreEditColumn));
                letter &= 255;
                letter--;

                // Letters cycle through 27 values, 0 to 26, wrapping at both ends.
                if (letter < 0) {
                    letter = 26;
                }

                switch (highscoreEditColumn) {
                    case 0:
                        // Each mask clears the edited byte before the new letter is ORed in.
                        // Example: column 1 with letter 3 clears bits 16 to 23 and adds 3 << 16.
                        masked = target & 0x00ffffff;
                        break;
                    case 1:
                        masked = target & 0xff00ffff;
                        break;
                    case 2:
                        masked = target & 0xffff00ff;
                        break;
                    default:
                        masked = target;
                        break;
                }

                int newValue = masked | (letter << (8 * (3 - highscoreEditColumn)));

                highScores[newScoreRow][0] = newValue;
            } else if (scrollRow > 0) {
                scrollRow--;
                cursorY -= 20;
            }
        } else if (isKeyPressed(KEY_DOWN)) {
            int masked;
            int target;
            int letter;

            if (newScoreRow != -1) {
                target = highScores[newScoreRow][0];
                letter = target >> (8 * (3 - highscoreEditColumn));
                letter &= 255;
                letter++;

                if (letter > 26) {
                    letter = 0;
                }

                switch (highscoreEditColumn) {
                    case 0:
                        masked = target & 0x00ffffff;
                        break;
                    case 1:
                        masked = target & 0xff00ffff;
                        break;
                    case 2:
                        masked = target & 0xffff00ff;
                        break;
                    default:
                        masked = target;
                        break;
                }

                int newValue = masked | (letter << (8 * (3 - highscoreEditColumn)));

                highScores[newScoreRow][0] = newValue;
            } else if (scrollRow < 5) {
                scrollRow++;
                cursorY += 20;
            }
        } else if (isKeyPressed(KEY_LEFT)) {
            if (newScoreRow != -1 && highscoreEditColumn > 0) {
                highscoreEditColumn--;
            }
        } else if (isKeyPressed(KEY_RIGHT)) {
            if (newScoreRow != -1 && highscoreEditColumn < 2) {
                highscoreEditColumn++;
            }
        }
    }

    /**
     * Each health point draws one half heart, alternating left and right halves, so 6 health shows
     * three hearts. The player's hearts run rightwards from the left edge; the enemy's run
     * leftwards from the right edge in mirrored order.
     */
    public static final void drawHearts() {
        // x advances by each half heart's width, so the hearts stay packed whatever their image
        // sizes.
        int x = 0;

        if (Sprite.player != null) {
            for (int i = 0; i < Sprite.player.health; i++) {
                if (i % 2 == 0) {
                    gfx.drawImage(heartImages[0], x,
                            26, 0);
                    x += heartImages[0].getWidth();
                } else {
                    gfx.drawImage(heartImages[1], x,
                            26, 0);
                    x += heartImages[1].getWidth();
                }
            }
        }

        // The enemy's hearts show only while it still holds a pool slot.
        if ((Sprite.enemy != null) && (Sprite.enemy.slot != -1)) {
            x = 240;

            for (int i = 0; i < Sprite.enemy.health; i++) {
                if (i % 2 == 0) {
                    x -= heartImages[1].getWidth();
                    gfx.drawImage(heartImages[1], x,

                            26, 0);
                } else {
                    x -= heartImages[0].getWidth();
                    gfx.drawImage(heartImages[0], x,
                            26, 0);
                }
            }
        }
    }

    /**
     * Draws a column of UI parts (top piece 3, middle pieces 4, bottom piece 5) at x, from y + 40
     * in 20 px steps, pieces tall. It then draws the corner image in all four corners. With
     * pieces = 1 only the top piece is drawn.
     */
    public final void drawPanel(Graphics graphics, Image image, int x, int y,
                                int pieces) {
        // Pieces sit 20 px apart starting 40 px below the given y.
        y += 40;
        for (int j = 0; j < pieces; j++) {
            if (j == 0) {
                spriteModels[15].drawParts(0, 3, x, y, false, false);
                continue;
            }
            if (j == pieces - 1) {
                spriteModels[15].drawParts(0, 5, x, y + j * 20, false, false);
                continue;
            } else {
                spriteModels[15].drawParts(0, 4, x, y + j * 20, false, false);
            }

        }

        // Transform 2 mirrors the corner for the top right, 1 (mirror plus 180° turn) flips it
        // vertically for the bottom left, and 3 turns it 180° for the bottom right.
        graphics.drawImage(image, 0, 0, 0);
        drawImageRegion(graphics, image, 240 - image.getWidth(), 0, 2);
        drawImageRegion(graphics, image, 0, 320 - image.getHeight(), 1);
        drawImageRegion(graphics, image, 240 - image.getWidth(),
                320 - image.getHeight(), 3);
    }

    /**
     * Draws the whole image with a Sprite transform at (x, y), top-left anchored.
     */
    public static final void drawImageRegion(Graphics graphics, Image image,
                                             int x, int y, int transform) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform,
                x, y, 0);
    }

    /**
     * UI images shared by menus and gameplay, plus UI sheet 15, which unloadLevel never frees.
     */
    public final void loadGameImages() {
        frameBorder = loadImage("/helpFg.png");
        selectText = loadImage("/selectText.png");
        digitImage = loadImage("/score.png");
        pointerImage = loadImage("/pointer.png");
        soundIcons = loadImage("/se.png");
        wordImage = loadImage("/ciqren.png");
        secondWordImage = loadImage("/2ciqren.png");
        letterSheet = loadImage("/zimu.png");
        loadSheet(15);
        spriteModels[15].frameSet = sheetCache[15];
        systemSoundIcon = loadImage("/systemSound.png");
        quitText = loadImage("/tuichu.png");
        continueText = loadImage("/jixu.png");
        restartText = loadImage("/chongshi.png");
        miniNameImage = loadImage("/mini_name.png");
        miniNumberImage = loadImage("/mini_number.png");
        resultImages[0] = loadImage("/jiesu1.png");
        resultImages[1] = loadImage("/jiesu2.png");
    }

    /**
     * Title-screen images and sheet 16. They are used only until the first key press on screen 26.
     */
    public final void loadMainImages() {
        mainBg = loadImage("/mainBg.png");
        mainFg = loadImage("/mainFg.png");
        loadSheet(16);
        spriteModels[16].frameSet = sheetCache[16];
        soundPrompt = loadImage("/sound.png");

        mainBottom = loadImage("/aryj.png");
    }

    /**
     * This also drops spriteModels[16] itself, so the title sheet cannot be reattached without
     * reading the "/a" index again.
     */
    public final void unloadMainImages() {
        mainBg = null;
        mainFg = null;
        sheetCache[16] = null;
        spriteModels[16].frameSet = null;
        spriteModels[16] = null;
        mainBottom = null;
        soundPrompt = null;
    }

    /**
     * Main-menu images and sheet 17. previewImage is cut from the first menu text sheet only once
     * and kept across unloads, because drawScoreTable needs it during gameplay-side visits as
     * well.
     */
    public final void loadMenuImages() {
        loadSheet(17);
        spriteModels[17].frameSet = sheetCache[17];
        menuBg = loadImage("/main_menu.png");
        menuTexts[0] = loadImage("/mainText0.png");
        menuTexts[1] = loadImage("/mainText1.png");
        if (previewImage == null) {
            try {
                previewImage = Image.createImage(menuTexts[0], 0,
                        72, 65, 18, 0);
            } catch (Exception e) {
            }
        }
        bookmarkImage = loadImage("/shuqian.png");
        for (int i = 0; i < 9; i++) {
            miniIcons[i] = loadImage(
                    new StringBuffer("/mini").append(i + 1).append(".png")
                            .toString());
        }
        miniCover = loadImage("/mini_cover.png");
        triangleImage = loadImage("/sanjiao.png");

        optionText = loadImage("/mainOptionText.png");
        optionPointer = loadImage("/mainOptionPoint.png");
        helpImage = loadImage("/help.png");
    }

    /**
     * spriteModels[17] must exist, because its frameSet field is cleared here. The model entry
     * itself is kept for loadMenuImages.
     */
    public final void unloadMenuImages() {
        sheetCache[17] = null;
        spriteModels[17].frameSet = null;

        menuBg = null;
        menuTexts[0] = null;
        menuTexts[1] = null;
        bookmarkImage = null;
        for (int i = 0; i < 9; i++) {
            miniIcons[i] = null;
        }
        miniCover = null;
        triangleImage = null;
        optionText = null;
        optionPointer = null;
    }

    public final void loadGameplayImages() {
        keyBg = loadImage("/keyBg.png");
        selectRect = loadImage("/selectRect.png");
        propImage = loadImage("/prop.png");
        goodsImage = loadImage("/goods.png");
        goodsBg = loadImage("/goodsBg.png");
        goodsNumImage = loadImage("/goodsNum.png");
        timeBarBg = loadImage("/timeBg.png");
        heartImages[0] = loadImage("/leftHeart.png");
        heartImages[1] = loadImage("/rightHeart.png");
        systemTextImage = loadImage("/systemText.png");
        bgPanel = loadImage("/bgxxdc.png");
    }

    /**
     * Drops the gameplay-only images. heartImages is static, so drawHearts must not run again
     * until loadGameplayImages reloads them.
     */
    public final void unloadGameplayImages() {
        keyBg = null;
        selectRect = null;
        propImage = null;
        goodsImage = null;
        goodsBg = null;
        goodsNumImage = null;
        timeBarBg = null;
        heartImages[0] = null;
        heartImages[1] = null;
        systemTextImage = null;
        bgPanel = null;
    }

    /**
     * Draws two horizontally wrapping tile layers. The far layer 1 uses farScrollX and moves 1 px
     * per frame, not at all in world 1. The near layer 0 uses nearScrollX and moves 2 px per
     * frame. Both move only while roundRunning.
     */
    public final void scrollBackground() {
        int layerWidth;
        int mapOffset;
        int startX;
        int endX;

        // Example: layer width 480 and xOff -300 give startX 300 and endX min(540, 480) = 480.
        // Source pixels 300 to 480 land on screen 0 to 180, and the copy below fills from 180.
        layerWidth = mapPixelW[1];
        int xOff = farScrollX;
        if (worldIndex == 1)
            mapOffset = -18;
        else
            mapOffset = 8;

        // startX is the first source pixel visible on screen.
        if (xOff < 0)
            startX = Math.abs(xOff);
        else
            startX = 0;
        if (startX + layerWidth <= 240)
            endX = layerWidth;
        else {
            endX = startX + 240;
            if (endX > layerWidth)
                endX = layerWidth;
        }
        if (startX != endX) {
            drawMapTiles(1, startX, endX, xOff, mapOffset);
        }

        // draw the wrapped-around copy of the layer
        if (xOff + layerWidth <= 0) {
            farScrollX = 0;
            drawMapTiles(1, 0, 240, farScrollX, mapOffset);
        } else if (xOff + layerWidth < 240) {
            drawMapTiles(1, 0, 240, xOff + layerWidth, mapOffset);
        }

        layerWidth = mapPixelW[0];
        xOff = nearScrollX;
        // Places the near layer's bottom edge at y 172 (320 - 150 + 2).
        mapOffset = 320 - mapPixelH[0] - 150 + 2;

        if (xOff < 0)
            startX = Math.abs(xOff);
        else
            startX = 0;

        if (startX + layerWidth <= 240) {
            endX = layerWidth;
        } else {
            endX = startX + 240;
            if (endX > layerWidth) {
                endX = layerWidth;
            }
        }

        if (startX != endX) {
            drawMapTiles(0, startX, endX, xOff, mapOffset);
        }

        if (xOff + layerWidth <= 0) {
            nearScrollX = 0;
            drawMapTiles(0, 0, 240, nearScrollX, mapOffset);
        } else if (xOff + layerWidth < 240) {
            drawMapTiles(0, 0, 240, xOff + layerWidth, mapOffset);
        }

        if (roundRunning) {
            if (worldIndex != 1)
                farScrollX--;
            nearScrollX -= 2;
        }
    }

    /**
     * Draws the tile columns covering source pixels scrollStart to scrollEnd, for every row,
     * shifted by scrollOffset and starting at yOffset. Each tile is clipped to its 32×32 cell.
     */
    public final void drawMapTiles(int layer, int scrollStart, int scrollEnd,
                                   int scrollOffset, int yOffset) {
        int tileSize = 32;

        int firstCol = scrollStart / tileSize;
        // The last column is rounded up so a partly visible tile is drawn. Example: scrollEnd 240
        // gives columns up to 7, and 250 gives up to 8, capped at the layer's column count.
        int lastCol = (scrollEnd % tileSize == 0) ? (scrollEnd / tileSize)
                : (scrollEnd / tileSize + 1);
        if (lastCol >= mapCols[layer])
            lastCol = mapCols[layer];

        int rows = mapRows[layer];

        // The first tile is drawn from its own left edge, so a scrollStart of 300 starts drawing
        // at 288.
        int startX = (scrollStart % tileSize == 0) ? scrollStart
                : (scrollStart - (scrollStart % tileSize));
        int y = yOffset;

        for (int row = 0; row < rows; row++) {
            int x = startX + scrollOffset;
            for (int col = firstCol; col < lastCol; col++) {
                gfx.setClip(x, y, tileSize, tileSize);
                int index = mapCols[layer] * row + col;
                int tile = 0;
                try {
                    // An index outside the layer is treated as tile 0.
                    tile = mapTiles[layer][index] & 0xff;
                } catch (Exception e) {
                }
                // high bit: draw the tile mirrored
                int flip = 0;
                if ((tile & 128) != 0) {
                    flip = 2;
                }

                int frame = tile & 127;

                // 127 marks an empty tile
                if (frame == 127) {
                    x += tileSize;
                    continue;
                }
                // Flip 2 is the mirror transform, and anchor 20 is top left.
                tileSheets[layer].drawFrame(gfx, frame, x, y, flip, 20);
                x += tileSize;
            }

            y += tileSize;

        }
    }

    /**
     * Per gameplay frame: scroll and draw the background, move any item pickup, then draw the
     * timer and board. Pickups move left 2 px per frame until they reach the player's bounds.
     */
    public final void updateGame() {
        scrollBackground();
        gfx.setClip(0, 0, 240, 320);
        if (propSlot != -1) {
            propX -= 2;
            drawClippedImage(goodsImage, propX, propY - 16,
                    propSlot * 18, 0, 18, 19);
            Sprite.player.getBounds(0, Sprite.rectA);

            // rectA is filled by getBounds just above. The pickup is counted once its x reaches
            // rectA[2].
            if (propX <= Sprite.rectA[2]) {
                goodsCounts[propSlot]++;
                propSlot = -1;
            }
        }

        drawTimeBar();

        drawGameBoard();
    }

    /**
     * Draws the 3×3 letter grid at 30-px pitch from (17, 192), the item cell, and either the word
     * with its hidden letter, the item panel, or the word on its own. Letters appear only once
     * gridVisible is set by an enemy spawn.
     */
    public final void drawGameBoard() {
        int i;
        int j;
        spriteModels[0].drawParts(0, 32, 125, 224, false, false);
        for (i = 0; i < 3; i++) {
            for (j = 0; j < 3; j++) {
                if (cursorIndex == i * 3 + j) {
                    gfx.drawImage(selectRect, 17 + j * 30, 192 + 30 * i, 0);
                } else
                    gfx.drawImage(keyBg, 17 + j * 30, 192 + 30 * i, 0);

                if (gridVisible) {
                    if (cursorIndex == i * 3 + j) {
                        // The letter under the cursor is hidden while cursorHidden is set. Its
                        // position is still stored in selectX and selectY.
                        if (!cursorHidden) {
                            drawClippedImage(letterSheet, 20 + j * 30,
                                    198 + 30 * i, slotLetters[i * 3 + j] * 21,
                                    0, 21, 17);
                        }

                        selectX = 20 + j * 30;
                        selectY = 198 + 30 * i;
                    } else {

                        drawClippedImage(letterSheet, 20 + j * 30,
                                198 + 30 * i,
                                slotLetters[i * 3 + j] * 21, 0, 21, 17);
                    }

                }

            }
        }

        if (cursorIndex == 9) {
            gfx.drawImage(propImage, 18, 292, 0);
        }

        if (gridVisible) {
            if (wordMode) {
                if (showingWord) {
                    // While showingWord, the word is shown for 24 ticks, and then roundReady
                    // enables input again.
                    if (Sprite.chargeCount < 24) {
                        Sprite.chargeCount++;
                    } else {
                        showingWord = false;
                        roundReady = true;
                    }
                    // Text is centred in an 83×50 box at (133, 188) using the current font's
                    // metrics.
                    gfx.drawString(wordText, 133 + (83 - gfx.getFont()
                            .stringWidth(wordText)) / 2, 188 + (50 - gfx.getFont().getHeight()) / 2, 0);
                } else {
                    // The 2×2 item panel: cursorCol % 2 is the column and cursorCol / 2 the row,
                    // 42 px and 20 px apart.
                    gfx.drawImage(goodsBg, 136 + (cursorCol % 2) * 42 - 2,
                            195 + (cursorCol / 2) * 20 - 2, 0);

                    for (i = 0; i < 2; i++) {
                        for (j = 0; j < 2; j++) {
                            drawClippedImage(goodsImage, 136 + j * 42,
                                    195 + i * 20, (i * 2 + j) * 18, 0, 18, 19);
                            drawImageText(gfx, goodsNumImage,
                                    new StringBuffer("*").append
                                            (goodsCounts[i * 2 + j]).toString(),
                                    157 + j * 42, 205 + i * 20, 6, 0, false);
                        }
                    }
                }

            } else {
                gfx.drawString(wordHint, 133 + (83 - gfx.getFont().stringWidth(wordHint)) / 2, 188 + (50 - gfx.getFont().getHeight()) / 2, 0);
                // Cells are 27 px apart and centred as a block. Example: a five-letter word starts
                // at (240 - 135) / 2 - 2 = 50.
                int wordStart = (240 - wordText.length() * 27) / 2 - 2;

                for (i = 0; i < wordText.length(); i++) {
                    gfx.drawImage(keyBg, wordStart + i * 27 + 3, 47, 0);
                    if (i != letterPos) {
                        drawClippedImage(letterSheet, wordStart + i * 27 + 6,
                                53, (wordText.charAt(i) - 'a') * 21, 0, 21, 17);
                    } else {
                        letterX = wordStart + i * 27 + 6;
                        letterY = 53;
                        // The chosen letter shows in the gap for 12 frames, then the player's
                        // attack runs once.
                        if (Sprite.charging) {
                            if (Sprite.chargeCount < 12) {
                                Sprite.chargeCount++;
                            } else {
                                Sprite.charging = false;
                                Sprite.player.chooseAttack();
                            }
                            drawClippedImage(letterSheet, wordStart + i * 27 + 6, 53, slotLetters[cursorIndex] * 21, 0, 21, 17);
                        }
                    }
                }
            }

        }

    }

    /**
     * Clip width shrinks in proportion to timerBarWidth. Example: a 100-px bar with timerBarWidth
     * 120 shows 100 - 50 = 50 px.
     */
    public final void drawTimeBar() {
        spriteModels[0].drawParts(0, 31, 128, 27, false, false);
        gfx.setClip(93, 17, timeBarBg.getWidth()
                        - timeBarBg.getWidth() * timerBarWidth / 240,
                timeBarBg.getHeight());
        gfx.drawImage(timeBarBg, 93, 17, 0);
        gfx.setClip(0, 0, 240,
                320);
    }

    /**
     * Draws the clipW × clipH region at (clipX, clipY) of source at (destX, destY) by clipping and
     * offsetting the whole image. The clip is then set to the full screen, not restored to its
     * previous value.
     */
    public final void drawClippedImage(Image source, int destX, int destY,
                                       int clipX, int clipY, int clipW,
                                       int clipH) {
        gfx.setClip(destX, destY, clipW, clipH);

        gfx.drawImage(source, destX - clipX, destY - clipY, 0);
        gfx.setClip(0, 0, 240,
                320);
    }

    /**
     * Draws str from a strip of equal-width cells, digits from '0' (or letters from 'a' when
     * startA is set), one cell per character. Unlike drawClippedImage, it restores the caller's
     * clip.
     */
    public static final void drawImageText(Graphics g, Image source,
                                           String str, int x, int y, int charWidth,
                                           int spacing, boolean startA) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int zeroOffset = '0';
        if (startA) {
            zeroOffset = 'a';
        }

        for (int pos = 0; pos < str.length(); pos++) {
            String s = str.substring(pos, pos + 1);
            // The hash of a one-character String equals that character's code.
            int code = s.hashCode();
            int charX = pos * (charWidth + spacing) + x;
            // '*' is stored right after the digits
            if (code == '*') {
                // ':' is '0' + 10, so '*' uses cell 10, right after the digits.
                code = ':';
            }
            int frame = code - zeroOffset;
            g.setClip(charX, y, charWidth, source.getHeight());

            g.drawImage(source, charX - (frame * charWidth), y, 20);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Moves the cursor only while roundReady is set. Soft-right toggles between the letter grid
     * and the 2×2 item panel. Outside the panel, number keys 1 to 9 jump straight to a cell and
     * set keyHandled.
     */
    public final void updateInput() {
        keyHandled = false;
        if (roundReady) {

            if (wordMode) {
                if (isKeyPressed(KEY_SOFT_RIGHT)) {
                    wordMode = false;
                    cursorIndex = 4;
                    cursorCol = -1;
                } else if (isKeyPressed(KEY_LEFT)) {
                    cursorCol--;
                    if (cursorCol < 0)
                        cursorCol = 3;
                } else if (isKeyPressed(KEY_RIGHT)) {
                    cursorCol++;
                    if (cursorCol > 3)
                        cursorCol = 0;
                } else if (isKeyPressed(KEY_UP)) {
                    // Up and down change row in the 2×2 panel. Moving past either edge adds or
                    // removes 4, which lands on the same column in the other row.
                    cursorCol -= 2;
                    if (cursorCol < 0) {
                        cursorCol += 2;
                        cursorCol += 2;
                    }
                } else if (isKeyPressed(KEY_DOWN)) {
                    cursorCol += 2;
                    if (cursorCol > 3) {
                        cursorCol -= 2;
                        cursorCol -= 2;
                    }
                }
            } else {
                if (isKeyPressed(KEY_SOFT_RIGHT)) {
                    wordMode = true;
                    cursorIndex = -1;
                    cursorCol = 0;
                } else if (isKeyPressed(KEY_LEFT)) {
                    cursorIndex--;
                    if (cursorIndex < 0)
                        cursorIndex = 9;
                } else if (isKeyPressed(KEY_RIGHT)) {
                    cursorIndex++;
                    if (cursorIndex > 9)
                        cursorIndex = 0;
                } else if (isKeyPressed(KEY_UP)) {
                    // Moving up from the top row goes to item cell 9. Moving down from row 2 stops
                    // at 9, and moving down from 9 wraps to cell 0.
                    cursorIndex -= 3;
                    if (cursorIndex < 0) {
                        cursorIndex = 9;
                    }
                } else if (isKeyPressed(KEY_DOWN)) {
                    if (cursorIndex == 9) {
                        cursorIndex = 0;
                    } else {
                        cursorIndex += 3;
                        if (cursorIndex > 9) {
                            cursorIndex = 9;
                        }
                    }
                }
                keyHandled = pressNumberKey();
            }

        }
    }

    /**
     * The first pressed digit from 1 to 9 wins and picks cell digit - 1. mapKeyCode only produces
     * the NUM2, NUM5 and NUM8 bits on screen 10.
     */
    public static final boolean pressNumberKey() {
        if (isKeyPressed(KEY_NUM1)) {
            cursorIndex = 0;
            return true;
        }
        if (isKeyPressed(KEY_NUM2)) {
            cursorIndex = 1;
            return true;
        }
        if (isKeyPressed(KEY_NUM3)) {
            cursorIndex = 2;
            return true;
        }
        if (isKeyPressed(KEY_NUM4)) {
            cursorIndex = 3;
            return true;
        }
        if (isKeyPressed(KEY_NUM5)) {
            cursorIndex = 4;
            return true;
        }
        if (isKeyPressed(KEY_NUM6)) {
            cursorIndex = 5;
            return true;
        }
        if (isKeyPressed(KEY_NUM7)) {
            cursorIndex = 6;
            return true;
        }
        if (isKeyPressed(KEY_NUM8)) {
            cursorIndex = 7;
            return true;
        }
        if (isKeyPressed(KEY_NUM9)) {
            cursorIndex = 8;
            return true;
        }

        return false;
    }

    /**
     * Places every item that layoutTable allows in the current world into a random empty slot,
     * probing forward with wraparound. At most four items go into four slots, so the probe always
     * finds a free one.
     */
    public final void assignGoodsSlots() {
        for (int i = 0; i < 4; i++) {
            slotAssign[i] = -1;
        }
        for (int i = 0; i < 4; i++) {
            if (layoutTable[i][worldIndex] == worldIndex) {
                int slot = randomRange(0, 3);

                while (slotAssign[slot] != -1) {
                    if (++slot >= 4) {
                        slot = 0;
                    }
                }
                slotAssign[slot] = i;
            }
        }
        propSlot = -1;
    }

    public final void resetScore() {
        score = 0;
    }

    /**
     * Order matters: the word file must be parsed before nextWord reads wordBank, and wordIndex is
     * restored from progressBuffer so the stage resumes at its saved word.
     */
    public final void startRound() {
        loadWordFile();

        farScrollX = 0;
        nearScrollX = 0;
        cursorIndex = -1;
        cursorCol = -1;
        gridVisible = false;
        wordLog = "";

        wordIndex = progressBuffer[worldIndex
                * 3 + stageIndex + 1];

        nextWord();

        loadLevelMap();

        roundTimer = 0;
        // Starts the spawn countdown in checkRoundEnd. The grid stays hidden and input off until
        // the first enemy arrives.
        roundRunning = true;

        cursorHidden = false;
        roundReady = false;
        showingWord = false;

        for (int i = 0; i < goodsCounts.length; i++) {
            goodsCounts[i] = 3;
        }

        assignGoodsSlots();

        itemUsed = false;
        timerBarWidth = 0;
    }

    public final void loadLevelMap() {
        roundIndex = 0;

        // Positions are fixed point with 8 fraction bits. Health comes from playerHealth: 4, 6 or 8
        // by world.
        Sprite.player = Sprite
                .spawn(0, 1, 40 << 8, 160 << 8, false);
        Sprite.player.health = playerHealth[worldIndex];
    }

    /**
     * Counts frames while roundRunning. Once the current row's delay has passed, it spawns that
     * row's enemy at (170, 160), shows the grid, enables input and saves progress. Example: delay
     * 5 gives 60 frames, about 4.5 s.
     */
    public final void checkRoundEnd() {
        if (roundRunning) {
            roundTimer++;

            // each round table row: actor type, delay, health, damage
            if (roundTimer >= roundTable[roundIndex][1] * 12) {

                Sprite.enemy = Sprite.spawn(
                        roundTable[roundIndex][0], 0,
                        170 << 8, 160 << 8, false);
                Sprite.enemy.health = roundTable[roundIndex][2];
                Sprite.enemy.damage = roundTable[roundIndex][3];

                gridVisible = true;
                roundReady = true;
                roundRunning = false;
                timerBarWidth = 0;
                roundTimer = 0;

                progressBuffer[worldIndex
                        * 3 + stageIndex + 1] = (byte) wordIndex;
                saveBookworm();
            }
        }
    }

    /**
     * Loads the pair at wordIndex, hides a random letter, deals the grid, and then advances
     * wordIndex with wraparound at 40. The saved progress therefore points at the word after the
     * one being played.
     */
    public static final void nextWord() {
        wordHint = wordBank[wordIndex][0];
        wordText = wordBank[wordIndex][1];

        letterPos = randomRange(0, wordText.length() - 1);
        targetLetter = wordText.charAt(letterPos);

        wordMode = false;

        shuffleLetters();

        cursorIndex = 4;

        wordIndex++;
        if (wordIndex >= wordBank.length) {
            wordIndex = 0;
        }

        wordLog = new StringBuffer(wordLog).append(wordText).append(wordHint).append('|').toString();

        Sprite.bonusFlags = 0;
    }

    /**
     * Puts targetLetter in one random cell and fills the other eight with distinct random letters
     * that differ from it. 25 candidates for 8 cells means the forward probe always ends.
     */
    public static final void shuffleLetters() {
        int i;

        for (i = 0; i < 26; i++) {
            letterUsed[i] = 0;
        }

        for (i = 0; i < 9; i++) {
            slotLetters[i] = -1;
        }

        slotLetters[randomRange(0, 8)] = (byte) (targetLetter - 'a');

        for (i = 0; i < 9; i++) {
            if (slotLetters[i] == -1) {
                byte letter = (byte) randomRange(0, 25);
                while ((letterUsed[letter] == 1) || (letter == targetLetter - 'a')) {
                    if (++letter >= letterUsed.length) {
                        letter = 0;
                    }
                }

                slotLetters[i] = letter;
                letterUsed[letter] = 1;
            }
        }
    }

    /**
     * The word resource starts with nine big-endian int sizes, one per stage. The sizes of earlier
     * stages are skipped, then this stage's block is read as UTF-8 and parsed. Example: world 1
     * stage 2 is block 5, so sizes 0 to 4 are skipped.
     */
    public final void loadWordFile() {
        try {
            int i;

            DataInputStream dis = new DataInputStream(
                    MainMidlet.gameScreen.getClass().getResourceAsStream(
                            "0.pak")
            );

            int[] wordOffset = new int[9];

            for (i = 0; i < wordOffset.length; i++) {
                wordOffset[i] = dis.readInt();
            }

            byte[] b = new byte[wordOffset[stageIndex + 3 * worldIndex]];

            // The loop stops at the first index equal to the stage, so only earlier blocks are
            // skipped.
            for (i = 0; i < wordOffset.length && i != stageIndex + 3 * worldIndex; i++) {
                dis.skipBytes(wordOffset[i]);
            }

            dis.readFully(b);
            dis.close();
            parseWordBank(new String(b, "UTF-8"));
        } catch (IOException localIOException) {
        }
    }

    /**
     * Fields are comma-separated and alternate word, hint, word, hint. The word goes to column 1,
     * and the hint to column 0 before moving to the next row. The text after the last comma always
     * goes to row 39's hint, so the data must hold exactly 40 pairs.
     */
    public final void parseWordBank(String s) {
        int preIndex = 0;

        int i = 0;

        int index;

        boolean hintField = false;

        // comma separated pairs: word, then its hint
        while ((index = s.indexOf(',', preIndex)) != -1) {
            if (hintField) {
                wordBank[i][0] = s.substring(preIndex, index);
                i++;
            } else {
                wordBank[i][1] = s.substring(preIndex, index);
            }
            preIndex = index + 1;

            hintField = !hintField;
        }
        wordBank[39][0] = s.substring(preIndex, s.length());
        // The first word loses its first character.
        wordBank[0][1] = wordBank[0][1].substring(1, wordBank[0][1].length());
    }

    /**
     * Parses this stage's entry of stringTable: rows separated by ',' and fields by '@', into
     * roundTable. Example: "3@5@2@1,4@6@2@1" gives rows {3,5,2,1} and {4,6,2,1}. A malformed
     * number throws, which ends the loader before introDone.
     */
    public final void parseRoundTable() {
        String s = stringTable[0 +
                worldIndex * 3 + stageIndex];

        int index = 0;

        int pos = 0;
        int col = 0;
        int row = 0;
        int comma;

        // rows separated by ',', fields by '@'
        for (; (comma = s.indexOf(",", index)) != -1; index = comma + 1) {
            String s1 = s.substring(index, comma);
            int at;

            for (; (at = s1.indexOf("@", pos)) != -1; pos = at + 1) {
                roundTable[row][col] = Byte.parseByte(s1.substring(pos, at));

                col++;
            }
            roundTable[row][col] = Byte.parseByte(s1.substring(pos, s1
                    .length()));

            row++;

            col = 0;
            pos = 0;
        }
        String s1 = s.substring(index, s.length());
        int at;
        for (; (at = s1.indexOf("@", pos)) != -1; pos = at + 1) {
            roundTable[row][col] = Byte.parseByte(s1.substring(pos, at));
            col++;
        }
        roundTable[row][col] = Byte.parseByte(s1.substring(pos, s1
                .length()));
    }

    /**
     * Draws up to lineCount lines from index start, 24 px apart, starting at y. Lines at y 90 or
     * above are skipped, and drawing stops at the first line below 200. textY receives the y of the
     * last line reached. Returns true only when the text ended above the top of the screen.
     */
    public static final boolean drawWrappedText(String s, int start, int x,
                                                int y, int align, int lineCount, int charsPerLine,
                                                boolean hasSlashBreak, int variant, int color,
                                                boolean bold) {
        fontVariant = variant;
        gfx.setClip(0, 0, 240, 320);
        if (systemFontMode) {
            gfx.setColor(color);
            if (bold) {
                currentFont = boldFont;
            } else
                currentFont = defaultFont;
            gfx.setFont(currentFont);
        } else {
            activeFont = fontSheet;
            fontChars = "0123456789:?!./\u65b0\u6e38\u620f\u7ee7\u7eed\u97f3\u4e50\u5f00\u5173\u64cd\u4f5c\u4e8e\u9000\u51fa\u91cd\u59cb\u8fd4\u56de\u4e3b\u83dc\u5355\u65f6\u95f4\u91cd\u6765\u662f\u5426\u64ad\u653e\u6309\u4efb\u610f\u952e\u5931\u8d25\u8f7d\u5165\u4e2d\u606d\u559c\u8fc7\u5956\u52b1\u5361";
            fontCharCount = fontChars.length();
            activeFont.setPalette(color);
        }

        int currentStart = start;
        int currentDraw = start;
        int strLen = s.length();
        int statusY = y;
        int linesLeft = lineCount;

        while (linesLeft > 0) {
            // With '|' breaks, a line runs to the next '|'. Otherwise it takes up to charsPerLine
            // characters and backs up to the last space, keeping the space on the line. If no
            // space is found, the line stays at that length.
            if (hasSlashBreak) {
                while ((currentDraw < strLen)
                        && (s.charAt(currentDraw) != '|')) {
                    currentDraw++;
                }
            } else {
                currentDraw += charsPerLine;
                if (currentDraw < strLen) {
                    while ((currentDraw > currentStart)
                            && (s.charAt(currentDraw) != ' ')) {
                        currentDraw--;
                    }
                    if (currentDraw > currentStart) {
                        currentDraw++;
                    }
                } else
                    currentDraw = strLen;
            }
            // Lines below y 200 are never drawn, so text outside the window costs nothing.
            if (statusY > 200) {
                textY = statusY;
                return false;
            }

            if (statusY > 90) {
                drawTextLine(s, currentStart, currentDraw, x, statusY, align);

            }
            if (currentDraw == strLen) {

                textY = statusY;

                if (statusY < 0) {
                    return true;
                }

                return false;
            }

            statusY += 24;

            if (hasSlashBreak) {
                // Skips the '|' itself so the next line starts after it.
                currentDraw++;
            }

            currentStart = currentDraw;
            linesLeft--;
        }
        textY = statusY;

        if (statusY < 0) {
            return true;
        }

        return false;
    }

    /**
     * Draws s[start, end) at (x, y). Alignment 8 right-aligns and 1 centres; 4 skips width
     * measuring, and any other value starts at x. glyphCodes is indexed within the line and
     * glyphSpace by absolute position; both have 200 entries.
     */
    public static final void drawTextLine(String s, int start, int end, int x,
                                          int y, int align) {
        int drawX = x;
        int glyph = 0;
        int width = 0;
        for (int pos = start; pos < end; pos++) {
            try {
                glyphSpace[pos] = false;
                char ch = s.charAt(pos);
                if (!systemFontMode) {
                    // Letters of either case map to frames 10 to 35 and digits to 0 to 9. Other
                    // characters are looked up in fontChars, and a character missing from
                    // fontChars gets -1.
                    if (ch >= 'a' && ch <= 'z') {
                        glyph = ch - 'a' + 10;
                    } else if (ch >= 'A' && ch <= 'Z') {
                        glyph = ch - 'A' + 10;
                    } else if (ch >= '0' && ch <= '9') {
                        glyph = ch - '0';
                    } else {
                        glyph = fontChars.indexOf(ch);
                    }
                    // Glyph 0 is drawn only when the character produced it ('0'). Unknown
                    // characters are set to 0 without the flag, so they take up width but draw
                    // nothing.
                    if (glyph == 0) {
                        glyphSpace[pos] = true;
                    } else if (glyph < 0) {
                        glyph = 0;
                    }
                    glyphCodes[pos - start] = (short) (glyph + fontVariant * fontCharCount);
                }
                if (glyph >= 0 && align != 4) {
                    if (systemFontMode) {
                        // Adding 1 after subtracting 1 makes each system-font character count its
                        // full charWidth.
                        width += currentFont.charWidth(ch) - 1;
                    } else {
                        width += activeFont.frameSizes[(glyph + fontVariant * fontCharCount) * 2];
                    }
                    width++;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        if (align == 8) {
            drawX = x - width;
        } else if (align == 1) {
            drawX = x - width / 2;
        }

        // The device font draws the whole substring in one call. The bitmap font draws one frame
        // per character, advancing by each frame's width plus 1.
        if (systemFontMode) {
            gfx.setFont(currentFont);
            gfx.drawString(s.substring(start, end), drawX, y, 20);
        } else {
            for (int pos = start; pos < end; pos++) {
                short code = glyphCodes[pos - start];
                if ((code % fontCharCount) != 0
                        || glyphSpace[pos]) {
                    activeFont.drawFrame(gfx, code, drawX, y, 0, 36);
                }
                if (code >= 0) {
                    drawX += activeFont.frameSizes[code << 1];
                    drawX++;
                }
            }

        }
    }

    /**
     * selectedStages holds the chosen stage (0 to 2) of each world. Icon world * 3 + stage is
     * covered while progressBuffer[0] is below that stage number. Left/right change the stage and
     * up/down the world, both wrapping.
     */
    public final void drawLevelSelect() {
        gfx.setColor(0);
        gfx.fillRect(0, 0, 240, 320);
        drawClippedImage(miniNameImage, 88, 20, worldIndex * 46, 0, 46, 20);
        drawClippedImage(miniNumberImage, 140, 20, selectedStages[worldIndex] * 11,
                0, 11, 17);

        gfx.drawImage(miniIcons[selectedStages[0]],
                (240 - miniIcons[0].getWidth()) / 2, 75, 0);
        if (progressBuffer[0] < selectedStages[0]) {
            gfx.drawImage(miniCover, (240 - miniIcons[0].getWidth()) / 2, 75, 0);
        }
        gfx.drawImage(miniIcons[selectedStages[1] + 3],
                (240 - miniIcons[0].getWidth()) / 2, 135, 0);
        if (progressBuffer[0] < selectedStages[1] + 3) {
            gfx.drawImage(miniCover, (240 - miniIcons[0].getWidth()) / 2, 135, 0);
        }
        gfx.drawImage(miniIcons[selectedStages[2] + 6],
                (240 - miniIcons[0].getWidth()) / 2, 195, 0);
        if (progressBuffer[0] < selectedStages[2] + 6) {
            gfx.drawImage(miniCover, (240 - miniIcons[0].getWidth()) / 2, 195, 0);
        }
        gfx.drawImage(triangleImage, 20,
                levelYs[worldIndex] + miniIcons[0].getHeight() / 2
                        - triangleImage.getHeight() / 2, 0);
        drawImageRegion(gfx, triangleImage, 220 - triangleImage.getWidth(),
                levelYs[worldIndex] + miniIcons[0].getHeight() / 2
                        - triangleImage.getHeight() / 2, 2);

        gfx.drawImage(frameBorder, 0, 0, 0);
        drawImageRegion(gfx, frameBorder, 240 - frameBorder.getWidth(), 0, 2);
        drawImageRegion(gfx, frameBorder, 0, 320 - frameBorder.getHeight(), 1);
        drawImageRegion(gfx, frameBorder, 240 - frameBorder.getWidth(),
                320 - frameBorder.getHeight(), 3);

        if (isKeyPressed(KEY_LEFT)) {
            selectedStages[worldIndex]--;
            if (selectedStages[worldIndex] < 0) {
                selectedStages[worldIndex] = 2;
            }
        } else if (isKeyPressed(KEY_RIGHT)) {
            selectedStages[worldIndex]++;
            if (selectedStages[worldIndex] > 2) {
                selectedStages[worldIndex] = 0;
            }
        } else if (isKeyPressed(KEY_UP)) {
            worldIndex--;
            if (worldIndex < 0) {
                worldIndex = 2;
            }
        } else if (isKeyPressed(KEY_DOWN)) {
            worldIndex++;
            if (worldIndex > 2) {
                worldIndex = 0;
            }
        } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
            setScreen(7);

        } else if (isKeyPressed(KEY_SOFT_LEFT)) {
            // A stage opens once progressBuffer[0] reaches its number world * 3 + stage, or when
            // allUnlocked is set. Example: progress 4 opens world 1 stage 1 (4) but not stage 2
            // (5).
            if (progressBuffer[0] >= selectedStages[worldIndex]
                    + worldIndex
                    * 3 || allUnlocked) {

                // stageIndex is set before the loader starts, because parseRoundTable and
                // startRound read it.
                stageIndex = selectedStages[worldIndex];
                stopMidi();
                setScreen(9);
                new Thread() {
                    public int mode;
                    private Thread worker;
                    public final GameCanvas canvas;

                    {
                        canvas = GameCanvas.this;
                        mode = 1;
                        worker = new Thread(this);
                        worker.start();
                    }

                    public final void run() {
                        try {
                            if (mode != 0) {
                                canvas.unloadMenuImages();
                                unloadLevel(true);
                                canvas.parseRoundTable();
                                for (int i = 0; i < sheetCache.length; i++) {
                                    if (i == 15 || i == 14 || i == 17 || i == 16) {
                                        continue;
                                    }

                                    if (i == 0 || i == 1 || i == 2 || i == 12
                                            || i == 13) {
                                        loadSheetIndex(i);
                                    } else
                                        for (int j = 0; j < 5; j++) {
                                            if (roundTable[j][0] == i) {
                                                loadSheetIndex(i);
                                            }
                                        }
                                }
                                loadLevel(worldIndex);
                                loadTileSheets();
                                canvas.loadGameplayImages();
                                canvas.startRound();
                            } else {
                                canvas.loadHighScores();
                                canvas.loadBookworm();
                                loadStringTable();
                                canvas.loadMainImages();
                                canvas.loadGameImages();
                                canvas.loadMenuImages();
                            }
                            introDone = true;
                        } catch (Exception e) {
                        }
                    }
                };

            }
        }
    }

    /**
     * Draws the soft-key labels. Right 1 and 2 are the first and second 33-px cells of selectText
     * and 3 is quitText. Left 1 and 2 are the same cells, 4 is restartText and 0 is continueText.
     * Any other value draws nothing on that side.
     */
    public final void drawSoftKeys(int rightOp, int leftOp) {
        if (rightOp == 2) {
            drawClippedImage(selectText, 240 - selectText.getWidth() / 2 - 4,
                    320 - selectText.getHeight() - 4, 33, 0, 33, 16);
        } else if (rightOp == 3) {
            gfx.drawImage(quitText,
                    240 - quitText.getWidth() - 4,
                    320 - quitText.getHeight() - 4, 0);
        } else if (rightOp == 1) {
            drawClippedImage(selectText, 240 - selectText.getWidth() / 2 - 4,
                    320 - selectText.getHeight() - 4, 0, 0, 33, 16);
        }

        if (leftOp == 1) {
            drawClippedImage(selectText, 4,
                    320 - selectText.getHeight() - 4, 0, 0, 33, 16);
        } else if (leftOp == 4) {
            gfx.drawImage(restartText, 4, 320 - restartText.getHeight() - 4, 0);
        } else if (leftOp == 0) {
            gfx.drawImage(continueText, 4, 320 - continueText.getHeight() - 4, 0);
        } else if (leftOp == 2) {
            drawClippedImage(selectText, 4,
                    320 - selectText.getHeight() - 4, 33, 0, 33, 16);
        }
    }

    /**
     * Up or left selects the previous item and down or right the next, wrapping at both ends. The
     * return value tells whether the selection moved this frame.
     */
    public final boolean moveSelection(int choices) {
        if (isKeyPressed(KEY_UP | KEY_LEFT)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = choices - 1;
            }
            return true;
        }
        if (isKeyPressed(KEY_DOWN | KEY_RIGHT)) {
            selectedIndex++;
            if (selectedIndex >= choices) {
                selectedIndex = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs the action of the selected item when confirmed: fire or 5 on the main menu, and fire,
     * soft-left or 5 on the in-game menu. Both screen blocks check screenId, so only the current
     * screen's actions run.
     */
    public final void handleMenuSelect(int mode) {
        if (screenId == 7) {
            if (isKeyPressed(KEY_FIRE | KEY_NUM5)) {
                switch (mode) {
                    case 0:
                        // New game: world 0 stage 0 with score 0, loading the stage through the
                        // same mode-1 loader as the other screens.
                        resetScore();
                        stageIndex = 0;
                        worldIndex = 0;
                        stopMidi();
                        setScreen(9);
                        new Thread() {
                            public int mode;
                            private Thread worker;
                            public final GameCanvas canvas;

                            {
                                canvas = GameCanvas.this;
                                mode = 1;
                                worker = new Thread(this);
                                worker.start();
                            }

                            public final void run() {
                                try {
                                    if (mode != 0) {
                                        canvas.unloadMenuImages();
                                        unloadLevel(true);
                                        canvas.parseRoundTable();

                                        for (int i = 0; i < sheetCache.length; i++) {
                                            if (i == 15 || i == 14 || i == 17 || i == 16) {
                                                continue;
                                            }

                                            if (i == 0 || i == 1 || i == 2
                                                    || i == 12
                                                    || i == 13) {
                                                loadSheetIndex(i);
                                            } else
                                                for (int j = 0; j < 5; j++) {
                                                    if (roundTable[j][0] == i) {
                                                        loadSheetIndex(i);
                                                    }
                                                }
                                        }
                                        loadLevel(worldIndex);
                                        loadTileSheets();
                                        canvas.loadGameplayImages();
                                        canvas.startRound();
                                    } else {
                                        canvas.loadHighScores();
                                        canvas.loadBookworm();
                                        loadStringTable();
                                        canvas.loadMainImages();
                                        canvas.loadGameImages();
                                        canvas.loadMenuImages();
                                    }
                                    introDone = true;
                                } catch (Exception e) {
                                }
                            }
                        };
                        break;
                    case 1:
                        resetScore();
                        stageIndex = 0;
                        worldIndex = 0;
                        setScreen(8);

                        break;
                    case 2:
                        loadEndLogo();
                        setScreen(50);
                        break;
                    case 3:
                        setScreen(18);
                        break;

                    case 4:
                        // setScreen runs first, so prevScreen is 7 when rankScore runs. rankScore
                        // then inserts nothing and only resets the view.
                        setScreen(41);
                        rankScore();
                        break;
                    case 5:
                        setScreen(22);
                        break;
                    case 6:
                        setScreen(6);
                        break;

                    case 7:
                        dialogType = 48;
                        setScreen(39);
                        break;
                    default:
                        break;
                }

            }
        }

        if (screenId == 11) {
            if (isKeyPressed(KEY_FIRE | KEY_SOFT_LEFT | KEY_NUM5)) {
                switch (mode) {
                    case 0:
                        setScreen(10);

                        break;

                    case 1:
                        // Sound toggled in game resumes the game track (1), not the title track.
                        soundOn = !soundOn;
                        if (!soundOn)
                            stopMidi();
                        else
                            playMidi(1, -1);

                        break;

                    case 2:
                        setScreen(22);
                        break;

                    case 3:
                        dialogType = 53;
                        setScreen(49);
                        break;

                    default:
                        break;
                }
            }

            // Soft-right leaves the in-game menu back to gameplay.
            if (isKeyPressed(KEY_SOFT_RIGHT) && screenId == 11) {
                setScreen(10);
            }

        }

    }

    public final void drawAltSplash() {
        gfx.setColor(0);
        gfx.setClip(0, 0, 240, 320);
        gfx.fillRect(0, 0, 240, 320);
        gfx.drawImage(secondWordImage,
                (240 - secondWordImage.getWidth()) / 2, 80, 0);
    }

    public final void drawSplash() {
        gfx.setColor(0);
        gfx.setClip(0, 0, 240, 320);
        gfx.fillRect(0, 0, 240, 320);
        gfx.drawImage(wordImage,
                (240 - wordImage.getWidth()) / 2, 140, 0);
    }

    /**
     * Handles the two confirmation dialogs. After a return from pause, prevScreen names the dialog
     * itself, because screen 52 restores without setScreen. So soft-right checks pausedScreen and
     * goes to the dialog's parent menu instead of looping back.
     */
    public final void handleDialogKeys() {
        switch (dialogType) {
            case 48:
                if (isKeyPressed(KEY_SOFT_RIGHT)) {
                    if (pausedScreen == 39) {
                        setScreen(7);
                    } else
                        setScreen(prevScreen);
                } else
                    if (isKeyPressed(KEY_SOFT_LEFT)) {
                        if (showMoreGames) {
                            loadEndLogo();
                            setScreen(51);
                        } else {
                            exitApp();
                        }
                    }
                break;
            case 53:
                if (isKeyPressed(KEY_SOFT_LEFT)) {
                    // Leaving the level from the in-game dialog frees level, sheets and gameplay
                    // images before reloading the menu images.
                    unloadLevel(true);
                    unloadGameplayImages();
                    loadMenuImages();

                    setScreen(7);
                } else
                    if (isKeyPressed(KEY_SOFT_RIGHT)) {
                        if (pausedScreen == 49) {
                            setScreen(11);
                        } else
                            setScreen(prevScreen);
                    }
                break;
            default:
                break;
        }
    }

    /**
     * Appends one snapshot. When the ring is full the snapshot is dropped and false is returned,
     * so at most five changes queue between two frames.
     */
    public static final boolean queueKey(int code) {
        if ((keyQueueTail + 1) % 6 == keyQueueHead) {
            return false;
        }
        keyQueue[keyQueueTail] = code;
        keyQueueTail = (keyQueueTail + 1) % 6;
        return true;
    }

    /**
     * With nothing queued, returns the live heldKeys mask, so each poll always gets the current
     * state.
     */
    public static final int dequeueKey() {
        if (keyQueueTail == keyQueueHead) {
            return heldKeys;
        }
        int code = keyQueue[keyQueueHead];
        keyQueueHead = (keyQueueHead + 1) % 6;
        return code;
    }

    /**
     * pressedKeys holds only the bits that went down since the last snapshot, so isKeyPressed and
     * anyKeyPressed fire once per press, not while a key is held. Each press and each release is
     * queued separately, so a press and release between two frames still yields one frame with the
     * bit set.
     */
    public static final void pollKeys() {
        int code = dequeueKey();

        pressedKeys = ~prevKeys & code;
        prevKeys = code;

        tapTicks++;

        if (pressedKeys != 0) {
            // the same key pressed twice within a few frames counts as a double tap
            if (lastPressedKeys != 0 && tapTicks < 4 && lastPressedKeys == pressedKeys) {
                doubleTapKeys = pressedKeys;
                lastPressedKeys = 0;
                return;
            }
            tapTicks = 0;
            doubleTapKeys = 0;
            lastPressedKeys = pressedKeys;
            return;

        }
        if (doubleTapKeys != 0) {
            doubleTapKeys = 0;
        }
    }

    public static final boolean anyKeyPressed() {
        if (pressedKeys != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyPressed(int key) {
        if ((pressedKeys & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Queues the whole held mask, not just this key, so each queued entry is a full snapshot that
     * pollKeys can compare with the previous one.
     */
    public final void keyPressed(int keyCode) {
        int mask = mapKeyCode(keyCode);

        heldKeys |= mask;

        queueKey(heldKeys);
    }

    public final void keyReleased(int keyCode) {
        heldKeys &= ~mapKeyCode(keyCode);

        queueKey(heldKeys);
    }

    /**
     * Maps device key codes to key bits. Negative codes and 35 ('#') or 42 ('*') give arrows, fire
     * and soft keys, and 48 to 57 are the digit keys. Codes without a case give 0 and are ignored.
     */
    public static final int mapKeyCode(int k) {
        switch (k) {
            case -22:
            case -7:
            case 22:
            case 35:
                return KEY_SOFT_RIGHT;
            case -21:
            case -6:
            case 21:
            case 42:
                return KEY_SOFT_LEFT;
            case -5:
            case 20:
                return KEY_FIRE;
            case -4:
            case 5:
                return KEY_RIGHT;
            case -3:
            case 2:
                return KEY_LEFT;
            case -2:
            case 6:
                return KEY_DOWN;
            case -1:
            case 1:
                return KEY_UP;
            case 48:
                return KEY_NUM0;
            case 49:
                return KEY_NUM1;
            case 50:
                // On screens 7, 11 and 8 the digits 2, 5 and 8 act as up, fire and down. In
                // gameplay (screen 10) they give their own number bits.
                if (screenId != 7 &&
                        screenId != 11 && screenId != 8) {
                    if (screenId == 10) {
                        return KEY_NUM2;
                    }
                    return KEY_NUM3;
                }
                return KEY_UP;
            case 51:
                return KEY_NUM3;
            case 52:
                return KEY_NUM4;
            case 53:
                if (screenId != 7 &&
                        screenId != 11 && screenId != 8) {
                    if (screenId == 10) {
                        return KEY_NUM5;
                    }
                    return KEY_NUM6;
                }
                return KEY_FIRE;
            case 54:
                return KEY_NUM6;
            case 55:
                return KEY_NUM7;
            case 56:
                if (screenId != 7 &&
                        screenId != 11 && screenId != 8) {
                    if (screenId == 10) {
                        return KEY_NUM8;
                    }
                    break;
                }
                return KEY_DOWN;
            // Digit 9 leaves the switch and always returns KEY_NUM9.
            case 57:
                break;
            default:
                return 0;
        }

        return KEY_NUM9;
    }

    /**
     * Reads pak entry pakIndex of "/l" plus the world number. After one skipped byte, each of two
     * layers has big-endian column and row counts, two skipped bytes, then columns × rows tile
     * bytes. Example: 15 × 3 tiles is 45 bytes and 480 × 96 pixels.
     */
    public static final void loadLevel(int i) throws Exception {
        DataInputStream dis = GameCanvas.openPakEntry(
                new StringBuffer("/l").append(i).
                        toString(), pakIndex);

        int size = pakEntrySize(pakIndex);
        byte[] data = new byte[size];
        dis.readFully(data, 0, size);

        dis.close();
        System.gc();
        int pos = 0;

        pos++;
        mapTiles = new byte[2][];
        mapCols = new int[2];
        mapRows = new int[2];
        mapPixelW = new int[2];
        mapPixelH = new int[2];
        for (int layer = 0; layer < 2; layer++) {
            mapCols[layer] = readShortAt(data, pos);
            pos += 2;
            mapRows[layer] = readShortAt(data, pos);
            pos += 2;
            mapPixelW[layer] = mapCols[layer] * 32;
            mapPixelH[layer] = mapRows[layer] * 32;
            pos++;
            pos++;

            mapTiles[layer] =
                    new byte[mapCols[layer] * mapRows[layer]];
            copyBytes(data, pos,
                    mapTiles[layer]);
            pos += mapTiles[layer].length;
        }
        System.gc();
    }

    /**
     * Fills all of dst from src starting at srcOffset and returns dst.
     */
    public static final byte[] copyBytes(byte[] src, int srcOffset,
                                         byte[] dst) {
        System.arraycopy(src, srcOffset, dst, 0, dst.length);
        return dst;
    }

    /**
     * Reads a signed big-endian 16-bit value; the high byte keeps its sign.
     */
    public static final short readShortAt(byte[] data, int offset) {
        return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
    }

    /**
     * The header holds an unsigned short count and then count 4-byte end offsets. Entry i starts
     * where entry i - 1 ends (0 for entry 0), counted from just after the table, so the stream is
     * returned positioned at that start.
     */
    public static final DataInputStream openPakEntry(String s,
                                                     int i) throws Exception {
        DataInputStream dis = new DataInputStream(
                s.getClass().getResourceAsStream(s));
        pakCount = dis.readUnsignedShort();
        pakTable = new byte[pakCount * 4];
        dis.readFully(pakTable, 0, pakCount * 4);
        int v = 0;
        if (i > 0) {
            v = readIntBE(pakTable, (i - 1) * 4, 4,
                    true);
        }
        dis.skipBytes(v);
        return dis;
    }

    /**
     * Reads an unsigned short count and then that many readUTF strings. A read error is dropped
     * and leaves later entries null.
     */
    public static final void loadStringTable() {
        try {
            DataInputStream dis = null;

            dis = new DataInputStream("/s".getClass()
                    .getResourceAsStream("/s"));

            int n = dis.readUnsignedShort();
            stringTable = new String[n];

            for (int i = 0; i < n; i++) {
                stringTable[i] = dis.readUTF();
            }
            dis.close();

        } catch (Exception e) {
        }
    }

    /**
     * Sheets are built only while tileSheets is null, so a different world's tiles need
     * unloadLevel(true) first. Every call resets both sheets' caches.
     */
    public static final void loadTileSheets() {
        if (tileSheets == null) {
            tileSheets = new FrameSet[2];
            tileSheets[0] = new FrameSet();
            tileSheets[0].loadFromResource(tilePaths[worldIndex * 2]);
            tileSheets[1] = new FrameSet();
            tileSheets[1].loadFromResource(tilePaths[worldIndex * 2 + 1]);
        }
        for (int i = 0; i < 2; i++) {
            tileSheets[i].initCache(0, 0);
            tileSheets[i].clear();
        }
    }

    /**
     * Clears actors, the player and map data in every case. A full unload also frees every sprite
     * sheet except loading sheet 14 and UI sheet 15, detaches them from their models, and drops
     * the tile sheets.
     */
    public static final void unloadLevel(boolean fullUnload) {
        mapLayer = null;
        actorSlots = null;
        activeMap = -1;
        Sprite.player = null;
        resetActors();

        clearMap();
        if (fullUnload) {
            for (int i = 0; i < GameCanvas.sheetCache.length; i++) {
                if (i == 14 || i == 15)
                    continue;
                GameCanvas.sheetCache[i] = null;
            }
            for (int i = 0; i < GameCanvas.spriteModels.length; i++) {
                if (GameCanvas.spriteModels[i] == null
                        || i == 14 || i == 15
                ) {
                    continue;
                }
                GameCanvas.spriteModels[i].frameSet = null;
            }

            if (tileSheets != null) {
                for (int i = 0; i < 2; i++) {
                    tileSheets[i] = null;
                }
                tileSheets = null;
            }
        }
        dataBuffer = null;
        mapTiles = null;
        mapCols = null;
        GameCanvas.mapRows = null;
        mapPixelW = null;
        mapPixelH = null;
        System.gc();
    }

    /**
     * Loads and prepares a sheet only when its slot is empty, so repeated calls for the same index
     * cost nothing.
     */
    private static void loadSheet(int i) {
        if (sheetCache[i] == null) {
            sheetCache[i] = new FrameSet();
            sheetCache[i].loadFromResource(spritePaths[i]);
            sheetCache[i].initCache(0, 0);
            sheetCache[i].clear();
        }
    }

    /**
     * Combines n bytes from idx, most significant first. Example: bytes 0x00 0x00 0x01 0x2C give
     * 300.
     */
    public static final int readIntBE(byte[] data, int idx, int n,
                                      boolean flag) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = v << 8 | data[idx + i] & 0xff;
        }
        return v;
    }

    /**
     * Difference of two cumulative end offsets. Example: a table {100, 250} gives entry 1 a size
     * of 150. openPakEntry must have filled pakTable first.
     */
    public static final int pakEntrySize(int i) {
        int v = 0;
        if (i > 0) {
            v = GameCanvas.readIntBE(GameCanvas.pakTable, (i - 1) * 4, 4, true);
        }
        return GameCanvas.readIntBE(GameCanvas.pakTable, i * 4, 4, true) - v;
    }

    /**
     * rect holds x1, y1, x2, y2. Both corners move by the same amount, truncated to short.
     */
    public static final void offsetRect(short[] rect, int dx, int dy) {
        rect[0] = (short) (rect[0] + dx);
        rect[2] = (short) (rect[2] + dx);

        rect[1] = (short) (rect[1] + dy);
        rect[3] = (short) (rect[3] + dy);
    }

    /**
     * Inclusive on both ends. Example: randomRange(0, 8) takes the remainder by 9, giving 0 to 8.
     */
    public static final int randomRange(int min, int max) {
        return Math.abs(rng.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Does nothing while sound is off. The same track just restarts on its existing player, and a
     * new track closes the old player first. A loop count of -1 repeats without end.
     */
    public final void playMidi(int type, int loop) {
        if (!soundOn || type < 0) {
            return;
        }
        try {
            if (currentMidi != type) {
                stopMidi();
                midiPlayer = Manager.createPlayer(getClass()
                        .getResourceAsStream(
                                new StringBuffer(String.valueOf(midiNames[type]))
                                        .append(".mid").toString()),
                        "audio/midi");

                currentMidi = type;
            }

            midiPlayer.setLoopCount(loop);
            midiPlayer.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing currentMidi makes the next playMidi create a fresh player even for the same track.
     */
    public final void stopMidi() {
        try {
            if (midiPlayer == null) {
                return;
            }
            currentMidi = -1;
            midiPlayer.stop();
            midiPlayer.close();
            midiPlayer = null;
            System.gc();
        } catch (Exception localException) {
        }
    }

    public static final byte readSignedByte(DataInputStream dis)
            throws Exception {
        return dis.readByte();
    }

    public static final byte readUnsignedByte(DataInputStream dis)
            throws Exception {
        return (byte) (dis.readByte() & 0xff);
    }

    /**
     * Reads two bytes as an unsigned big-endian value, 0 to 65535.
     */
    public static final int readUInt16(DataInputStream dis) throws Exception {
        return (dis.readByte() & 0xff) << 8 | dis.readByte() & 0xff;
    }

    public static final short readSignedShort(DataInputStream dis)
            throws Exception {
        return (short) (dis.readByte() << 8 | dis.readByte() & 0xff);
    }

    /**
     * Reads four bytes as a big-endian int.
     */
    public static final int readInt32(DataInputStream dis) throws Exception {
        return (dis.readByte() & 0xff) << 24
                | (dis.readByte() & 0xff) << 16
                | (dis.readByte() & 0xff) << 8 | dis.readByte() & 0xff;
    }

    /**
     * Fills data[offset .. offset + length) byte by byte and returns length. It returns -1 when
     * data is null, when the range exceeds the array, or on a read failure; bytes read before a
     * failure stay written.
     */
    public static final int readInto(DataInputStream dis, byte[] data,
                                     int offset, int length) throws Exception {
        int i = 0;
        if (data == null) {
            return -1;
        }
        if (offset + length > data.length) {
            return -1;
        }

        for (i = 0; i < length; i++) {
            try {
                data[offset + i] = dis.readByte();
            } catch (Exception e) {
                return -1;
            }
        }
        return i;
    }

    /**
     * Returns null when the image cannot be created and prints its name, so callers that draw the
     * result need the resource to exist.
     */
    public static final Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage(name);
        } catch (Exception e) {
            System.out.println(
                    new StringBuffer("fileName ").append(name)
                            .toString());
        }
        return img;
    }

    /**
     * Loads the end-screen image only once, because it is kept in a static field.
     */
    private void loadEndLogo() {
        try {
            if (endLogo != null) {
                return;
            }
            endLogo = Image.createImage("/logo/last.png");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void fillScreen(Graphics g, int w, int h, int color) {
        g.setColor(color);
        g.setClip(0, 0, w, h);
        g.fillRect(0, 0, w, h);
    }

    /**
     * End screen: the logo image with centred white text lines, and labels at the bottom corners
     * for the two soft keys.
     */
    public final void drawEndScreen() {

        fillScreen(
                gfx, 240, 320, 0x0);
        gfx.drawImage(endLogo, 0, 0, 0);

        gfx.setColor(0xffffff);
        {
            gfx.setFont(defaultFont);
            gfx.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120,
                    135, Graphics.HCENTER | Graphics.TOP);
            gfx.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053",
                    120, 160, Graphics.HCENTER | Graphics.TOP);
            gfx.drawString("wap.games.example", 120, 185, Graphics.HCENTER
                    | Graphics.TOP);
            gfx.drawString("\u8fdb\u5165", 1, 319, Graphics.LEFT
                    | Graphics.BOTTOM);
            gfx.drawString("\u9000\u51fa", 239, 319, Graphics.RIGHT
                    | Graphics.BOTTOM);
        }
    }

    /**
     * Loads the splash images and all nine story frames. A failure stops at that image and leaves
     * the later frames null.
     */
    public final void loadLogoImages() {
        try {
            gameLogo = Image.createImage("/logo/gameLogo.png");
            soundAskImage = Image.createImage("/logo/soundAsk.png");
            logoFrames = new Image[LOGO_FRAME_COUNT];
            for (int i = 0; i < LOGO_FRAME_COUNT; i++) {
                logoFrames[i] = Image.createImage(new StringBuffer("/logo/logo").append(i)
                        .append(".png").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees every logo and story resource, so nothing in the logo screens may draw after this.
     * tickStory calls it just before loadPakIndex.
     */
    public final void releaseLogos() {
        gameLogo = null;
        soundAskImage = null;
        logoFrames = null;
        logoXs = null;
        logoOffsets = null;
        logoRow = null;
        storyScript = null;
        System.gc();
    }

    public final void drawLogoSplash(Graphics g) {
        fillBackground(g, 0);
        // Anchor 17 is TOP | HCENTER, so the logo is centred at x 120.
        g.drawImage(gameLogo, 120, 56, 17);
        tickLogo();
    }

    /**
     * After 20 frames, about 1.5 s, the splash gives way to the sound prompt.
     */
    public final void tickLogo() {
        if (++logoTimer >= 20)
            setScreen(LOGO_SOUND_ASK);
    }

    public final void drawSoundAsk(Graphics g) {
        fillBackground(g, 0);
        g.drawImage(gameLogo, 120, 56, 17);
        // Anchor 33 is BOTTOM | HCENTER, so the prompt sits on the bottom edge.
        g.drawImage(soundAskImage, 120, 320, 33);
        handleSoundAsk();
    }

    /**
     * Either answer frees the splash images and starts the story. Only soft-left turns sound on
     * and plays midiNames[2] once.
     */
    public final void handleSoundAsk() {
        if (isKeyPressed(KEY_SOFT_LEFT)) {
            soundOn = true;
            logoTimer = 0;
            gameLogo = null;
            soundAskImage = null;

            playMidi(2, 1);
            setScreen(LOGO_STORY);
        } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
            soundOn = false;
            logoTimer = 0;
            gameLogo = null;
            soundAskImage = null;
            setScreen(LOGO_STORY);
        }
    }

    public final void drawStory(Graphics g) {
        fillBackground(g, 0);
        drawStoryFrame(g, 32, 56);
        tickStory();
    }

    /**
     * storyFrame is never reset, so the first row holds for 15 frames and every later frame moves
     * to the next row. On the last row, 11 more frames pass before the story ends and loading
     * begins.
     */
    public final void tickStory() {
        if (storyPart < storyScript.length - 1) {
            if (storyFrame < 15)
                storyFrame++;
            else
                storyPart++;
        } else {
            storyFrame++;
            if (storyFrame > 25) {
                releaseLogos();
                loadPakIndex();
            }
        }
    }

    public final void drawStoryFrame(Graphics g, int x, int y) {
        drawStoryPanel(g, x, y);
    }

    /**
     * Draws the story panel clipped to 176×208 at (x, y) with logoFrames[8] behind it, then up to
     * three images, one per script column. Anchor 3 centres an image on its point.
     */
    public final void drawStoryPanel(Graphics g, int x, int y) {
        try {
            g.setClip(x, y, 176, 208);
            g.drawImage(logoFrames[8], x, y, 0);
            for (int i = 0; i < 3; i++) {
                if (storyScript[storyPart][i * 2] == -1) {
                    continue;
                }
                int logoX = logoXs[i];
                if (storyScript[storyPart][i * 2] == LOGO_IMG_LEFT) {
                    logoX = logoXs[0];
                } else if (storyScript[storyPart][i * 2] == LOGO_IMG_RIGHT) {
                    logoX = logoXs[2];
                }

                if (storyScript[storyPart][i * 2] == LOGO_IMG_FULL) {
                    int[] columnShift = {0, -1, -1};
                    // columnShift moves columns 1 and 2 left by 1 px. Anchor 17 is TOP | HCENTER.
                    if (storyScript[storyPart][i * 2 + 1] == logoRow[0]) {
                        g.drawImage(logoFrames[6], logoX + columnShift[i] + x,
                                73 + y, 17);
                    } else if (storyScript[storyPart][i * 2 + 1] == logoRow[1]) {
                        g.drawImage(logoFrames[
                                        storyScript[storyPart][i
                                                * 2]],
                                logoX + x, 100 + y,
                                3);
                    } else if (storyScript[storyPart][i * 2 + 1] == logoRow[2]) {
                        g.drawImage(logoFrames[7], logoX + columnShift[i] + x,
                                72 + y, 17);
                    }
                } else {
                    g.drawImage(logoFrames[
                                    storyScript[storyPart][i
                                            * 2]],
                            logoX + x, (storyScript[storyPart][i
                                    * 2 + 1]) + 100
                                    + y, 3);
                }

            }
            resetClip(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * idx is used as an RGB colour, so 0 fills the screen with black.
     */
    public static final void fillBackground(Graphics g, int idx) {
        resetClip(g);
        g.setColor(idx);
        g.fillRect(0, 0, 240, 320);
    }

    public static final void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Public entry to loadSheet.
     */
    public static final void loadSheetIndex(int i) {
        loadSheet(i);
    }

}
