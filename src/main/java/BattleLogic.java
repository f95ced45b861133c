import javax.microedition.lcdui.Image;

/**
 * The static layout constants below are computed from GameCanvas.width, GameCanvas.height and
 * Constants.SCALE once, when this class is first initialized. A later change to the canvas size
 * does not update them.
 */
public final class BattleLogic implements Updatable, Constants, Drawable {
    private byte loadStage = 0;
    public World world;
    public ImageBank group1;
    public ImageBank[] groups;
    public ImageBank dialogPanel;
    private int stepSize = 1;
    public static String[] animNames;
    public static String[] dialogTexts;
    public byte[] flags;
    public int textIndex = 0;
    /**
     * Multiplication binds tighter than >>, so this is (50 * SCALE) >> 6. With SCALE at 128 it
     * gives 100.
     */
    public static final int ICON_SIZE = 50 * Constants.SCALE >> 6;
    public static final int BUTTON_W = FixedMath.fromParts(6, 0) * Constants.SCALE >> 6;
    public static final int BUTTON_H = FixedMath.fromParts(4, 500) * Constants.SCALE >> 6;
    public static final int ROW_H = GameCanvas.height / 10;
    public static final int panelWidth = GameCanvas.width * 9 / 10;
    /**
     * A static field read through a null cast resolves by type, so no NullPointerException is
     * thrown. Static initializers run top to bottom, so this only works while ROW_H is declared
     * above; a reference to a field declared further down would read 0. The same holds for every
     * other ((BattleLogic) null) read in this class.
     */
    public static final int panelHeight = (GameCanvas.height - ((BattleLogic) null).ROW_H) * 11 / 12;
    /**
     * For a 240 pixel width, panelWidth is 216 and this gives 18.
     */
    public static final int PANEL_H = ((BattleLogic) null).panelWidth / 12;
    public static final int rowHeight = ((BattleLogic) null).panelHeight / 10;
    public static final int centerX2 = 0 + (GameCanvas.width >> 1);
    /**
     * Subtraction binds tighter than >>, so this is (height - ROW_H) / 2. For a 320 pixel height,
     * ROW_H is 32 and centerY is 144.
     */
    public static final int centerY = 0 + (GameCanvas.height - ((BattleLogic) null).ROW_H >> 1);
    public static final int LEFT_X = ((BattleLogic) null).rowHeight;
    /**
     * This is half of panelWidth, for example 108 for a 240 pixel width.
     */
    public static final int halfHeight = ((BattleLogic) null).panelWidth >> 1;
    public static final int LEFT_Y = ((BattleLogic) null).centerX2;
    public static final int ANCHOR_Y = ((BattleLogic) null).centerY;
    public static final int screenWidth = GameCanvas.width;
    public static final int iconSize = ArrayUtil.unitSize * FixedMath.fromParts(2, 500) >> 6;
    /**
     * This depends on iconSize being initialized above it. The result is the screen height minus
     * one iconSize.
     */
    public static final int BOTTOM_Y = 0 + GameCanvas.height - ((BattleLogic) null).iconSize;
    public static final int quarterWidth = GameCanvas.width / 4;
    public static final int tenthHeight = 0 + GameCanvas.height / 10;
    public int cursor;
    public int scrollOffset = 0;
    public String[] options = null;
    public int faceIndexA = -1;
    public int faceIndexB = -1;
    public int faceIndexC = -1;
    public int lastTick;
    public int elapsed;
    private byte fadeStep = 0;
    public Image portraitImage;
    public Image frameImage;
    public Image arrowImage;
    public Image barImage;
    public Image iconImage;
    public Image numberImage;
    public Image panelImage;
    private byte blinkTimer = 0;
    public byte menuIndex;
    public byte selectedIndex = -1;
    public byte pageCount = 1;
    public Image bgImage;
    public byte pageIndex = 0;
    public byte itemUsed;
    public Actor focus;
    public int focusX;
    public int focusY;
    public int focusTimer;
    public short[][] tileMap;
    /**
     * These are static, so scroll and shake offsets are shared by every instance rather than kept
     * per battle.
     */
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int shakeX = 0;
    private static int shakeY = 0;
    public boolean cameraLocked = false;
    public Menu mainMenu;
    public Menu subMenu;
    private byte menuDepth = 0;
    private Dialog bubble;
    private int dialogPhase;
    private int dialogTarget = -1;
    public boolean dialogActive = false;
    public Actor speaker;
    private byte speakerSide = 0;
    public int scriptPos;
    public boolean scriptRunning = false;
    public int scriptDelay = 0;
    /**
     * This is computed once at class initialization from the width at that moment, but it is not
     * final.
     */
    private static int stepOffset = GameCanvas.width / 6;
    private static byte expectedState;
    private int inputX2;
    private int inputY2;
    public static int difficulty = 2;
    public static int lastSpawn = 0;
    public static byte activeRanged = 0;
    private byte coins;
    private static int deadStreak = 0;
    private static int spawnCap = 10;
    private static int spawnRate = 1;
    public int heading;
    public short bgIndex;
    public Menu transition;
    private Actor hero;
    private Actor target;
    private int fadeColor;
    private int fadeValue;
    private int fadeTarget;
    private int fadeSpeed;
    private Menu popupMenu;
    private Menu confirmMenu;
    private byte keyCode;
    private byte keyReset;
    private int pauseTimer;
    private byte comboCount;
    public byte pendingAction;
    public byte nextAction;
    private byte chaseX;
    private byte chaseY;
    private short[] itemCounts;
    private short itemCursor;
    private short itemSlots;
    private byte actionId;
    private byte actionTimer;
    private byte actionStage;
    private byte comboStage;
    private byte hitCount;
    private byte missCount;
    private byte bonusCount;
    private byte chargeLevel;
    private byte fullCharge;
    private byte lives;
    private byte level;
    private byte stage;
    private byte stars;
    public byte[][] unlockTable;
    /**
     * Each top-level entry is a list of steps, and each step holds four int arrays. A whole entry,
     * a step's array, or a row can be null or zero-length, so every level must be checked before
     * it is indexed. The BUTTON_W and BUTTON_H reads depend on those fields being declared above
     * this table.
     */
    public static final int[][][][] actionScripts = {{{{108, 0, 0, 0, 0}, {8}, {768, 0}, null},
            {{83, ((BattleLogic) null).BUTTON_W, ((BattleLogic) null).BUTTON_H, 1}, {8}, {768, 0}, null},
            {{84, 0, 0, 2}, {10, 0}, {768, 0}, {524455, 2, 5, 0, 0, 5}},
            {{64, 3}, {10, 0}, new int[0], {524323, 3, 10, 0, 5}},
            {{64, 4}, {10, 0}, new int[0], {524327, 6, 15, Constants.PUSH_MEDIUM, 0, 5}},
            {{64, 5}, {10, 0}, {50333196, 0, Constants.SHOVE, 0, 0, 1, Constants.PUSH_LARGE, 0, 0, 2, Constants.DRIFT, 0, 0},
            {524343, 2, 15, Constants.PUSH_SMALL, Constants.LIFT_LARGE, 0, 5}},
            {{64, 6}, {8}, {768, 0, 16779011, 5, 32, 0, 83887620, 1, Constants.RISE_SPEED, 0, Constants.SHOVE}, {524343, 3, 15, Constants.PUSH_LARGE, Constants.LIFT_SMALL, 0, 5}},
            {{72, 0, 7}, {10, 8}, {768, 0, 83886340, 32, 0, 0, 0, 50333192, 0, Constants.PUSH_LARGE, 0, 0, 2, Constants.DRIFT, 0, 0},
            {526647, 3, 30, Constants.LEAP_DX, Constants.LEAP_DY, 0, 6, 5}}, {{64, 8}, {10, 0}, new int[0], null},
            {{64, 9}, {10, 10}, new int[0], {39, 4, 5, Constants.LIFT_SMALL, 0}},
            {{64, 11}, {10, 0}, new int[0], {525623, 4, 180, Constants.LIFT_SMALL, Constants.LIFT_SMALL, 0, 6, 135680, 30}},
            {{64, 13}, {10, 12}, new int[0], {291, 4, 5, 0, 18}},
            {{64, 21}, {10, 0}, new int[0], {533607, 0, 180, Constants.SLAM, 0, 4, 1, 23, 2, 3, 3, 3, 11, 3, 204800, 30}},
            {{64, 14}, {10, 14}, new int[0], {8227, 4, 5, 0, 4, 1, 21, 2, 3, 3, 3, 11, 3}},
            {{64, 27}, {10, 0}, new int[0], {533539, 6, 180, 0, 4, 1, 22, 2, 3, 3, 3, 11, 3, 133120, 30}},
            {{72, 0, 15}, {8}, {768, 0, 16779268, 100, 100, 0, 0}, null}, {{64, 16}, {8}, {768, 0}, null}, new int[0][],
            {{96, Constants.LIFT_LARGE, 22}, {10, 19}, {768, 128, Drawable.TICK / 2}, null},
            {{108, Constants.LUNGE, 0, 0, 23}, {10, 21}, {768, 4}, {295, 2, 30, Constants.LUNGE, 0, 13}},
            {{68, Constants.PUSH_MEDIUM, 24}, {8}, {768, 0, 16777476, 32, 8}, null},
            {{68, Constants.SHOVE, 26}, {10, 20}, {768, 0}, {375, 2, 80, Constants.LUNGE, Constants.LIFT_LARGE, 0, 14}},
            {{64, 13}, {10, 0}, new int[0], {524579, 4, 5, 0, 7, 30}}, {{72, -Constants.PUSH_SMALL, 28}, {10, 0}, {768, 0}, null},
            {{4192, Constants.PUSH_LARGE, Constants.SHOVE, 17}, {8}, {768, 0, 16777474, 32, 16}, null}, {{64, 29}, {10, 0}, {768, 0}, null}},
            new int[0][][],
            {{{84, 0, 0, 0}, {8}, new int[0], null}, {{64, 1}, {8}, {768, 1}, null},
            {{64, 2}, {266}, new int[0], {1048871, 5, 5, Constants.KNOCK_DX, 2, 2, 3, 1, 0, 15}},
            {{72, 0, 3}, {8}, {768, 256, 16779268, 0, 0, 0, 0}, null},
            {{64, 7}, {8}, {768, 0}, {4407, 1, 5, 6, 180, Constants.LIFT_SMALL, Constants.LIFT_SMALL, 3, 6}},
            {{4200, Constants.DASH_SPEED, 0, 0, 3}, {10, 0}, {768, 0}, null}, {{64, 3}, {10, 7}, {768, 0}, null},
            {{64, 4}, {104, 1, 1}, {768, 0, 16778498, 0, 8}, null}, {{64, 5}, {8}, {768, 0, 67109122, 32, 9}, null},
            {{4192, Constants.LEAP_DX * 2 / 3, Constants.LEAP_DY * 2 / 3, 6}, {8}, {768, 0, 16777474, 32, 10}, null},
            {{64, 6}, {8}, {768, 0}, null}, {{64, 6}, {8}, new int[0], null}, new int[0][],
            {{72, 0, 3}, {138, 0, 1}, {768, 256}, null}, {{64, 4}, {10, 15}, {768, 6, Constants.KNOCK_DX, Constants.KNOCK_DY}, null},
            {{64, 5}, {8}, {768, 0, 16779268, 0, 0, 0, 10}, null},
            {{64, 2}, {266}, new int[0], {295, 4, 5, Constants.KNOCK_DX, 0, 15}}, {{76, Constants.PUSH_MEDIUM, 0, 8}, {8}, {768, 1}, null},
            {{64, 2}, null, new int[0], null}, {{64, 3}, {72, 0}, null, null},
            {{64, 9}, {138, 0, 0}, {768, 0}, {65831, 4, 10, Constants.LIFT_SMALL, 0, 15}},
            {{64, 10}, {8}, null, {4407, 1, 5, 6, 180, Constants.SHOVE, Constants.SHOVE, 0, 6}}, {{64, 11}, {138, 0, 1}, new int[0], null},
            {{64, 12}, {10, 10}, {768, 6, Constants.KNOCK_DX, Constants.KNOCK_DY}, {20791, 1, 5, 0, 50, Constants.PUSH_SMALL, Constants.PUSH_MEDIUM, 0, 6}},
            {{64, 13}, {266}, null, {295, 1, 10, Constants.KNOCK_DX, 0, 15}}, {{64, 14}, {266}, null, {295, 3, 10, Constants.SHOVE, 0, 15}},
            {{64, 7}, {266}, null, {295, 1, 5, Constants.KNOCK_DX, 0, 15}}, {{64, 3}, {10, 2}, null, null},
            {{64, 4}, {8}, {768, 1}, null}, {{64, 8}, {266}, {768, 0}, null},
            {{100, Constants.KNOCK_DX, Constants.LIFT_SMALL, 9}, {266}, {768, 0}, {295, 4, 20, Constants.PUSH_SMALL, 0, 15}}, {{64, 10}, {138, 0, 0}, {768, 0}, null},
            {{64, 11}, {8}, {768, 0}, {311, 6, 25, Constants.SHOVE, Constants.LIFT_SMALL, 0, 24}},
            {{64, 12}, {266}, {768, 0}, {295, 5, 25, Constants.LUNGE, 0, 15}},
            {{64, 13}, {266}, {768, 0}, {295, 3, 15, Constants.PUSH_SMALL, 0, 15}},
            {{108, Constants.PUSH_SMALL, 0, Constants.PUSH_LARGE, 14}, null, {768, 128, Drawable.TICK / 5, 16779521, 36}, null},
            {{64, 15}, {138, 0, 0}, {768, 128, 7 * Drawable.TICK}, {311, 3, 50, Constants.PUSH_SMALL, Constants.PUSH_LARGE, 0, 24}},
            {{64, 1}, {8}, {768, 1}, null}, {{64, 8}, {266}, {768, 0}, null},
            {{68, 1920, 0}, {8}, {768, 0, 16779268, 1, 0, 0, 0}, null}}, new int[0][][],
            {{{64, 0}, {9}, new int[0], null}}, (int[][][]) null, (int[][][]) null,
            {{{64, 0}, null, null, null}, {{64, 1}, null, null, null},
            {{68, Constants.LIFT_SMALL, 2}, null, {768, 4}, {65831, 3, 8, Constants.PUSH_SMALL, 3, 15, 0}},
            {{96, Constants.PUSH_MEDIUM, 3}, {8}, {768, 128, Drawable.TICK / 3, 16777474, 32, 5}, null},
            {{96, Constants.LIFT_SMALL, 4}, {8}, {768, 128, Drawable.TICK / 3, 16777474, 32, 5}, null}, {{64, 5}, null, null, null},
            {{64, 5}, null, new int[0], null},
            {{6208, Constants.SWEEP, 6}, null, {768, 4}, {69943, 1, 5, 1, 180, Constants.PUSH_LARGE, Constants.LIFT_SMALL, 0, 6}},
            {{64, 7}, {10, 5}, {768, 0}, null}}, (int[][][]) null,
            {{{64, 0}, null, null, null},
            {{96, Constants.PUSH_MEDIUM, 1}, null, {768, 128, Drawable.TICK / 3, 16777474, 32, 2}, {98599, 3, 5, Constants.PUSH_SMALL, 0, 15}},
            {{64, 2}, {10, 3}, null, null}, {{64, 3}, null, null, null}},
            {{{64, 0}, {8}, null, {33079, 1, 5, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}},
            {{64, 1}, {8}, null, {33079, 1, 5, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}},
            {{64, 2}, {8}, null, {33079, 1, 5, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}},
            {{64, 3}, {8}, null, {33079, 1, 15, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 24}},
            {{64, 4}, null, null, {33079, 1, 10, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}},
            {{64, 5}, {8}, {768, 128, 0, 16777474, 32, 6}, {33079, 1, 10, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}},
            {{64, 6}, {8}, null, {33079, 1, 10, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}},
            {{64, 7}, {10, 5}, null, {33079, 1, 5, Constants.PUSH_SMALL, Constants.PUSH_SMALL, 0, 15}}}};
    /**
     * The second array in an entry is optional; many entries have only the first.
     */
    public static final int[][][] spriteFrames = {{{1, -1, 5, 0, 1, 0}, {1}}, {{1, -1, 8, 0, 41, 1, 1, 0, 1}, {1}},
            {{1, -1, 0, 1, 2, 0, 1, 1, 1, 0, 1}}, {{2, -1, 0, 1, 0, 36, 6}}, {{3, -1, 0, 1, 1, 0, 2, 2, 19, 13}, {4}},
            {{1, -1, 9, 0, 1, 0, 2, 1}, {1}}, {{1, -1, 5, 0, 2, 0}, {1}}, {{1, -1, 0, 1, 1, 2, 3, 2, 67, 13}},
            {{1, -1, 0, 1, 0, 45, 9}}, {{1, -1, 7, 0, 3, 0}, {1}}, {{1, -1, 0, 1, 3, 2, 3, 0, 3, 2, 0, 2, 0, 1}},
            {{3, -1, 0, 1, 1, 0, 4, 2, 0, 11}, {4}}, {{1, -1, 6, 0, 4, 1, 0}, {1}}, {{1, -1, 6, 0, 4, 5, 0}, {9}},
            {{1, -1, 0, 1, 2, 0, 4, 1, 4, 0, 2, 29, 7}}, {{3, -1, 0, 1, 1, 4, 0, 1}, {4}}, {{3, -1, 8, 0, 41, 0}, {1}},
            {{1, -1, 0, 1, 1, 0, 8, 2, 11, 13}}, {{1, -1, 5, 0, 8, 0}, {1}}, {{1, -1, 0, 1, 2, 0, 8, 1, 8, 0, 1}},
            {{3, -1, 0, 1, 1, 0, 9, 2, 11, 13}, {4}}, {{1, -1, 5, 0, 9, 0}, {1}}, {{1, -1, 0, 1, 2, 0, 9, 1, 9, 0, 1}},
            {{3, -1, 8, 0, 41, 0}, {1}}, {{1, -1, 0, 1, 0}}, {{3, -1, 0, 1, 1, 0, 11, 2, 19, 13}, {4}},
            {{1, -1, 2, 0, 0, 11, 8, 0}, {1}}, {{3, -1, 0, 1, 2, 0, 11, 1, 11, 0, 1}}, {{3, -1, 0, 1, 0}, {4}},
            {{3, -1, 8, 0, 41, 0}, {1}}, {{3, -1, 0, 1, 0, 19, 6}}, {{3, -1, 4, 0, 10, 5, 1, 0, 10, 2, 0, 11}, {5}},
            {{3, -1, 0, 1, 2, 0, 10, 1, 10, 0, 1}}, {{1, -1, 0, 1, 2, 0, 6, 2, 6, 7, 2}},
            {{1, -1, 0, 1, 3, 0, 6, 1, 6, 7, 1, 7, 6, 2, 47, 9}}, {{1, -1, 8, 0, 41, 1, 6, 0, 0}, {1}},
            {{1, -1, 0, 1, 1, 6, 14, 2, 0, 7}}, {{1, -1, 0, 1, 2, 6, 14, 1, 6, 0, 1}},
            {{3, -1, 0, 1, 1, 14, 6, 1}, {4}}, {{3, -1, 6, 0, 12, 2, 1, 0, 12, 2, 11, 13}, {1}},
            {{3, -1, 0, 1, 2, 12, 0, 1, 0, 12, 1}}, {{3, -1, 0, 1, 0, 19, 7}, {4}}, {{3, -1, 0, 1, 1, 0, 19, 2, 0, 11}},
            {{1, -1, 8, 0, 41, 1, 0, 19, 1}, {1}}, {{3, -1, 3, 0, 11, 0}, {1}}, {{3, -1, 8, 0, 41, 1, 19, 0, 1}, {1}},
            {{3, -1, 0, 1, 0}}, {{3, -1, 2, 0, 20, 16, 1, 2, 0, 17, 2, 17, 16, 2, 19, 13}, {5}},
            {{3, -1, 0, 1, 2, 17, 0, 1, 16, 17, 1}}, {{3, -1, 8, 0, 41, 0}, {1}}, {{3, -1, 0, 1, 0}},
            {{3, -1, 4, 0, 15, 5, 2, 0, 13, 2, 13, 15, 2, 0, 8}, {5}},
            {{3, -1, 4, 0, 21, 5, 5, 0, 13, 1, 13, 15, 1, 13, 0, 1, 15, 13, 1, 0, 21, 2, 11, 13}, {1}},
            {{3, -1, 4, 0, 20, 5, 2, 21, 0, 1, 0, 20, 2, 0, 11}, {1}},
            {{3, -1, 4, 0, 18, 10, 3, 0, 20, 1, 20, 0, 1, 0, 18, 2, 0, 11}, {1}},
            {{3, -1, 0, 1, 2, 18, 0, 1, 0, 18, 1, 36, 6}}, {{3, -1, 0, 1, 0}, {4}}, {{3, -1, 0, 1, 0}},
            {{3, -1, 8, 0, 41, 0}, {1}}, {{3, -1, 0, 1, 1, 0, 5, 2, 41, 11}}, {{1, -1, 3, 0, 11, 0, 41, 11}, {1}},
            {{1, -1, 0, 1, 0, 41, 11}}};
    public static final int[][] actionMaps = {{0}, {0}, {0}, {3}, {4, 11, 15, 15, 20, 23, 39, 41, 51, 56, 58}, {5}, {8}, {9},
            {31, 38, 42, 47, 49}, {25, 28}, {16, 29, 57}, {12}, {18}, {21}, {26}, {33}, {34}, {35}, {43}, {60}, {37}};
    /**
     * There are 22 rows, matching the 22 rows of sceneRanges, and every link value lies in 0..21.
     * Keep both tables the same length and the values in range when adding a scene.
     */
    public static final byte[][] sceneLinks = {{1, 6, 13, 2, 11, 17, 18, 4, 10, 19, 20, 5, 8, 9, 12, 21}, {0}, {0, 3}, {2}, {0},
            {0}, {0, 7, 14}, {6}, {0}, {0}, {0}, {0}, {0}, {0, 15}, {6}, {13}, {17}, {16, 0}, {16, 0}, {0}, {0}, {0}};
    /**
     * Each row is a pair, one per scene, in the same order as sceneLinks.
     */
    public static final int[][] sceneRanges = {{6, 12}, {7, 9}, {7, 12}, {6, 13}, {4, 11}, {4, 10}, {7, 9}, {5, 10}, {5, 13},
            {4, 10}, {4, 10}, {7, 12}, {4, 10}, {7, 9}, {6, 13}, {6, 13}, {6, 13}, {7, 12}, {7, 12}, {4, 10}, {4, 10},
            {4, 10}};
    /**
     * This table has fewer rows than sceneLinks, and many rows are null or hold zero-length paths.
     * Each non-empty path ends with -1 followed by two further values.
     */
    public static final int[][][] scenePaths = {(int[][]) null,
            {{16, 24, 25, -1, 0, 0}, {16, -1, 0, 0}, {16, 24, 25, 17, -1, 0, 0}, new int[0], new int[0]},
            {{2, -1, 0, 0}}, {{2, -1, 0, 0}, {26, 26, -1, 0, 0}, {38, 38, 38, -1, 0, 0}}, (int[][]) null,
            (int[][]) null, (int[][]) null, (int[][]) null, {{2, -1, 0, 0}}, (int[][]) null, (int[][]) null,
            {{2, 34, 33, 35, -1, 0, 0}, {2, 34, 33, 32, -1, 0, 0}, {2, 34, 33, -1, 0, 0}, {2, 34, 31, -1, 0, 0},
            {29, 32, -1, 0, 0}, {29, 30, -1, 0, 0}},
            {{2, 34, 33, 35, -1, 0, 0}, {2, 34, 33, 32, -1, 0, 0}, {2, 34, 33, -1, 0, 0}, {2, 31, -1, 0, 0},
            {29, 32, -1, 0, 0}, {29, 30, -1, 0, 0}}};
    // Centre first, then the eight surrounding points clockwise from the upper left
    public static final int[][] directionOffsets = {{0, 0}, {-Constants.EDGE_X, -Constants.EDGE_Y}, {0, -(Constants.EDGE_Y + Constants.EDGE_Y_FAR >> 1)}, {Constants.EDGE_X, -Constants.EDGE_Y},
            {Constants.EDGE_X + Constants.EDGE_X_FAR >> 1, 0}, {Constants.EDGE_X, Constants.EDGE_Y}, {0, Constants.EDGE_Y + Constants.EDGE_Y_FAR >> 1}, {-Constants.EDGE_X, Constants.EDGE_Y}, {-(Constants.EDGE_X + Constants.EDGE_X_FAR) >> 1, 0}};
    /**
     * There are three rows of three values, and the last row holds the same value in every column.
     */
    public static final int[][] itemBonus = {{80, 120, 180}, {500, 800, 1200}, {90, 90, 90}};
    public static final int[] cooldowns;

    static {
        int[][][] pairs = {{{5, 5, 3}, {15, 10, 5}}, {{3, 8, 5}, {11, 21, 15}}};
        cooldowns = new int[]{192, 512};
    }

    public BattleLogic() {
        int[][] stateFromLevel = {{GameCanvas.width - 15 << 6, 0}, {-1600, 0}, new int[0], {GameCanvas.width - 15 << 6, 0}, {GameCanvas.width + 25 << 6, GameCanvas.height << 6},
                {-1280, 0}, {GameCanvas.width - 15 << 6, 0}, {-1600, 0}, {GameCanvas.width + 25 << 6, GameCanvas.height << 6}, {-1600, 0}};
        coins = 0;
        heading = 0;
        bgIndex = 0;
        fadeColor = -16777216;
        fadeValue = 0;
        fadeTarget = 0;
        fadeSpeed = 0;
        keyCode = 0;
        keyReset = 1;
        pauseTimer = 0;
        comboCount = 0;
        pendingAction = 0;
        nextAction = -1;
        chaseX = -1;
        chaseY = -1;
        // itemCounts has 8 slots and itemSlots is set to 8 two lines below. The two must change
        // together.
        itemCounts = new short[8];
        itemCursor = 0;
        itemSlots = 8;
        actionId = -1;
        actionTimer = 0;
        actionStage = 1;
        comboStage = 0;
        hitCount = 0;
        missCount = 0;
        bonusCount = 0;
        chargeLevel = 0;
        fullCharge = 100;
        lives = 2;
        level = 1;
        stage = 1;
        stars = 0;
        GameCanvas.loaded = false;
        GameCanvas.reset();
        animNames = new String[9];
        // The loader's progress value advances while the talk strings are read
        ArrayUtil.progress = 5;
        // talk.pak stays open only until the close call below. All readEntry calls on it must
        // happen in between.
        ArrayUtil.open("/talk.pak");
        for (int nameIndex = 0; nameIndex < 9; nameIndex++) {
            // Entries 80 through 88, one per element of the 9-slot animNames array.
            animNames[nameIndex] = ArrayUtil.decodeText(ArrayUtil.readEntry("/talk.pak", nameIndex + 80));
            ArrayUtil.progress += 5;
        }
        ArrayUtil.progress = 45;
        ArrayUtil.close();
        world = new World();
        ArrayUtil.progress = 50;
        allocFlags();
        loadGroups();
        // From here on dialogTexts and flags are zero-length, so any index into them is out of
        // range until they are reassigned. dialogTexts is static, so this affects every instance.
        dialogTexts = new String[0];
        flags = new byte[0];
        GameCanvas.enterState(3);
        finishSetup();
    }

    /**
     * Only canvas states 0, 4 and 5 change tab visibility; any other state returns without
     * touching tabs. GameCanvas.tabs needs at least 7 entries.
     */
    private static void applyModeTabs() {
        ImageLoader tab;
        boolean visible;
        switch (GameCanvas.state) {
            // Tabs 0, 1, 4, 5 and 6 are shown and tabs 2 and 3 hidden, which is the exact opposite
            // of state 5.
            case 0:
                GameCanvas.tabs[4].visible = true;
                GameCanvas.tabs[5].visible = true;
                GameCanvas.tabs[6].visible = true;
                GameCanvas.tabs[0].visible = true;
                GameCanvas.tabs[1].visible = true;
                GameCanvas.tabs[3].visible = false;
                tab = GameCanvas.tabs[2];
                visible = false;
                break;
            // Only tabs 0, 1 and 2 change here; tabs 3 to 6 keep whatever the previous state left.
            case 4:
                GameCanvas.tabs[0].visible = false;
                GameCanvas.tabs[2].visible = true;
                tab = GameCanvas.tabs[1];
                visible = false;
                break;
            case 5:
                GameCanvas.tabs[4].visible = false;
                GameCanvas.tabs[5].visible = false;
                GameCanvas.tabs[6].visible = false;
                GameCanvas.tabs[0].visible = false;
                GameCanvas.tabs[1].visible = false;
                GameCanvas.tabs[3].visible = true;
                tab = GameCanvas.tabs[2];
                visible = true;
                break;
            default:
                return;
        }
        // Each case picks one last tab and its visibility, and the assignment is made once here.
        tab.visible = visible;
    }
}
