package game3;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

  public static int level, bonusTimer2;
  private static boolean running = true;
  public static long frameTime = 0;
  private static long lastFrameTime = 0;
  public static int mode = 1;

  private static int frameTick = 0;
  private static boolean firstRun2 = true;

  private static Graphics graphics;
  private static boolean dirty3 = false;
  private static boolean active = false;
  public static String[] texts;
  private static int pageIndex;

  private static int prevAnimState = 0;

    private static byte[][] tileData2;

    private static int[][] grid;

    private static int[] indexBuf;

    private static int[] colBuffer;

    private static Car actor;

    private static int[][] gridLinks;

    private static int kindIndex;

    private static int stageIndex;

    private static short[][] tileData3;

    /**
     * Permutation of 0..51, with each value appearing exactly once. Any edit must keep it a
     * permutation, or some index will get two sources and another none.
     */
    private static final short[] remapTable = { 11, 49, 1, 4, 6, 22, 21, 23, 50, 51, 10, 7, 24, 13, 25, 26, 27, 15, 29, 18, 28, 30, 32, 31, 0, 8, 16, 33, 34, 35, 36, 9, 19, 20, 2, 38, 37, 39, 3, 12, 42, 14, 43, 41, 40, 17, 44, 5, 46, 47, 45, 48 };

    private static int cursorRow;

    private static int cursorCol;

    private static int blockRow;

    private static int blockCol;

    private static int minCol;

    private static int maxCol;

    private static int[] scratch = new int[4];

    public static int screen;

    public static int frameDelay = 101;
    private static boolean completed = false;
    private static boolean paused2 = false;

    private static int bestScore;

    private static boolean dirty4;

    private static int pendingCount = 0;

    private static int animPhase;

    private static int pageIndex2 = 0;

    private static Image titleImage;
    private static Image backgroundImage;
    private static Image bgImage;
    private static Image bannerImage;

    private static Sprite barSprite;
    private static Image background;
    private static Image ballImage;

    private static Image digitImage2;
    private static Image backgroundImage2;
    private static Image background2;

    private static Image digitImage5;

    private static Image bgImage2;
    private static Image cursorImage2;
    private static Image overlayImage2;
    private static Image frameImage;
    private static Image cursorOn;
    private static Image cursorOff;
    private static Image bannerImage2;
    private static Image coinImage;
    private static Image cardsImage;

    private static Image cursorSmallImage;
    private static Image digitSmall0;
    private static Image digitSmall1;
    private static Image digitSmall2;
    private static Image digitSmall3;
    private static Image digitSmall4;
    private static Image cursorImage3;
    private static Image arrowImage;
    private static Image cursorImage;

    private static Graphics iconGraphics;

    private static Graphics clipGraphics;

    private static Graphics offscreenGraphics3;

    public static int flag = 0;

    private static boolean firstEntry = true;

    private static boolean	soundOn2 = false;
    private static boolean	awaitingRelease = false;
    private static int idleScreen = 101;
    private static int		lastKey = -1;
    private static int dirty2;
    private static boolean soundOn3;
    private static StringBuffer textBuffer = new StringBuffer();
    private static int[] costs = { 60, 65, 70, 75, 80, 85, 90, 95 };
    public static int selectedIndex = -1;
    public static byte[] saveData;
    public static byte[] choiceIndices;

    public static byte[] baseCounts = { 3, 3 };

    public static byte[] countsB = { 3, 3 };

    private static byte[] flagBuf = new byte[6];

    private static byte[] initialRecord;

    private static int scrollOffset = 0;

    private static int hoverIndex = 0;

    private static int animFrame2 = 0;

    private static boolean inLobby = false;

    private static String statusText;

    private static int focusIndex2 = -1;

    private static int cameraX;
    private static int cameraY;
    private static int hintX = 0;
    private static int hintWidth = 0;
    private static String messageText;
    private static boolean clipEnabled = false;
    private static int clipLeft;
    private static int clipRight;
    private static int ambiguousCount = 0;
    private static int hintTextId;
    private static boolean dirty;
    private static String statusText2 = "";

    private static int frameCount = 0;

    private static boolean firstRun = true;

    private static boolean exiting = false;

    private static byte[][][] tileData;

    private static int[] animKey = new int[1];

    private static int animStep = 0;

    private static int animDrop = 0;

    private static int animOffsetX = 0;

    private static int blinkTimer;

    public static int cursor2 = 0;

    private static int[][] polyX = new int[3][6];

    private static int[][] polyY = new int[3][6];

    private static byte layer = 0;

    private static int brightness = 128;

    private static int baseY = 222;

    private static int alarmTicks = 0;

    private static int boardY = 0;

    public static int maxLevels = 5;

    private static int animTick;

    private static byte[] stepTable = { 4, 1, 2, 3, 5, 6, 9, 7, 8, 1 };

    private static int cycleIndex = 0;

    private static boolean inBlock;

    private static int animFrame;

    private static int cursor;

    private static int focusSlot;

    private static int focusIndex;

    private static int listScroll;

    private static int gameStage = 1;

    private static int currentPlayer = 0;

    private static int[] cardIndexes = new int[2];

    private static int categoryIndex = 0;

    static boolean paused = false;

    private static int hintLevel = 0;

    private static int rotation;

    private static int difficulty = 2;

    public static int soundLevel = 5;
    public static int musicLevel = 5;
    public static String[] playerNames = new String[2];
    private static boolean keyHeld = false;
    private static boolean keyRepeat = false;
    private static int keyRepeatTicks = 0;
    public static int pointerX = 0;
    public static int pointerY = 0;
    private static boolean pointerDown = false;
    private static int[] keyMap;
    private static int marginTop = 22;
    private static int marginLeft = 10;
    private static int rowHeight = 60;
    private static int shadowOffset = -4;
    private static int padding = 8;
    public static int elapsedTicks;
    private static long frameInterval = 90L;
    private static long startTime;
    private static long pauseTime = 0L;
    private static long elapsedTime;
    private static long lastTime;
    public static int timeLeft;
    private static int moveX;
    private static int moveY;
    private static int targetX;
    private static int targetY;
    private static int stepX;
    private static int stepY;
    private static boolean moving;
    private static boolean turning;
    private static boolean blocked;
    private static int startRow;
    private static int startCol;
    protected static int offsetX;
    protected static int offsetY;
    private static int hitCount;
    private static int missCount;
    private static int comboCount;
    private static boolean hitFlag;
    private static boolean missFlag;
    private static Car rival;
    private static boolean rivalActive;
    private static int scrollX;
    private static int scrollY;
    private static int scrollLimit;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    public static boolean viewChanged;
    private static int tileCount;
    private static boolean tilesLoaded;
    private static byte[] tileFlags;
    private static Image mapImage;
    private static Graphics mapGraphics;
    private static Image mapImage2;
    private static Image mapImage3;
    private static int mapX;
    private static int mapY;
    private static int mapWidth;
    private static int mapHeight;
    private static boolean mapDirty;
    private static byte[][] chunkData = new byte[8][];
    private static int chunkIndex = 0;
    private static int chunkOffset = 0;
    private static int chunkCount = 8;
    private static long loadTime = 0L;
    private static int cellCountX;
    private static int cellCountY;
    /**
     * The four cell arrays are parallel, with one slot per cell, and must stay the same length
     * (4784).
     */
    private static byte[] cellTypes = new byte[4784];
    private static byte[] cellFlags = new byte[4784];
    private static short[] cellX = new short[4784];
    private static short[] cellY = new short[4784];
    private static int cellCount;
    private static int visibleCount;
    private static Image[] tileImages;
    private static int[] tileWidths;
    private static int[] tileHeights;

    private static long nextEventTime = 0;

    private static short[] spriteRects = { 880, 325, 912, 309, 928, 309, 799, 929, 829, 961, 847, 963, 895, 979, 960, 997, 973, 1010, 1007, 1010, 1232, 994, 2418, 307, 2449, 306, 2543, 338, 2641, 369, 2691, 386, 2722, 419, 2737, 514, 2703, 515, 1682, 50, 1727, 66, 1778, 82, 1873, 114, 1922, 130, 1938, 146, 29, 595, 96, 690, 111, 722, 143, 722, 175, 738, 192, 738, 255, 771, 289, 771, 336, 786 };

    static int difficulty2 = 3;

    private static int arenaType = 2;

  static int difficulty3 = 3;

  static boolean isAltSprite = false;

  static int colorSet = 4;

  static int colorSetting = 5;

  /**
   * Particle arrays are parallel with 60 slots each; any particle index must stay below 60.
   */
  private static short[] particleX = new short[60];
  private static short[] particleY = new short[60];
  private static byte[] particleVelY = new byte[60];
  private static byte[] particleVelX = new byte[60];
  private static int wind;
  private static int windTimer;
  private static int[] particleColor = new int[60];

  private static int[] specialIndices;

  private static int[] specialFrames = new int[3];

  private static boolean hasStarted;

  private static int scrollDirection;

  private static int particleCount;

  private static int scrollSpeed;

  private static int updateTick;

  static boolean showEffect;

    public static int[] scores = new int[40];

  public static int totalScore;

  public static boolean isTalking = false;

    private static boolean needRedraw = true;

    public static String statusMessage = null;

    private static int messageX = 13;

    private static int messageY = 294;

    private static int messageScroll = 0;

    private static StringBuffer timerText = new StringBuffer();

    private static int slideX = 0;

    private static int barWidth;

  private static long deadline = 0;

    public static boolean fadeIn = false;

    public static boolean hideWarningFlag = true;

    private static boolean musicOn = true;

    public static boolean effectsOn = true;

    private static boolean showHints = true;

    static String errorMessage2 = null;

    private static int barX;

    private static int barY;

    private static int barWidth2;

    private static int barHeight;

    private static int lineX1;

    private static int fillTop;

    private static int fillBottom;

    private static int lineX2;

    private static int lineY2;

    private static int lineLen2;

    private static int blinkFrame;

    public static int indicatorX = 0;

    private static boolean indicatorDir = true;

    public static int baseX = 10;

    private static int baseBottom = 284;

    private static int indicatorHeight;

    private static boolean isAiming = false;

    public static int rowGap;

    public static int colGap;

    public static int startX;

    public static int pendingY;

    public static int endX;

    public static int pixelLimit = 67584;

    public static boolean sleeping;

    public static boolean ready;

    /**
     * Position of '0' in the glyph order string; digit glyph index = digitBase + digit value. In
     * this order that is 52, after 26 upper- and 26 lowercase letters.
     */
    private static int digitBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00A9@\u00C0\u00C1\u00C2\u00C3\u00C4\u00C5\u00C6\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D9\u00DA\u00DB\u00DC\u00E0\u00E1\u00E2\u00E3\u00E4\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F9\u00FA\u00FB\u00FC\u00A1\u00BF\u00DF\u06FF\u011E\u0130\u015E\u011F\u0131\u015F".indexOf('0');

    /**
     * Position of 'A', which is 0; uppercase glyph index = upperBase + (c - 'A').
     */
    private static int upperBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00A9@\u00C0\u00C1\u00C2\u00C3\u00C4\u00C5\u00C6\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D9\u00DA\u00DB\u00DC\u00E0\u00E1\u00E2\u00E3\u00E4\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F9\u00FA\u00FB\u00FC\u00A1\u00BF\u00DF\u06FF\u011E\u0130\u015E\u011F\u0131\u015F".indexOf('A');

    /**
     * One past 'Z', i.e. 26, where lowercase starts; lowercase glyph index = lowerBase + (c -
     * 'a').
     */
    private static int lowerBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00A9@\u00C0\u00C1\u00C2\u00C3\u00C4\u00C5\u00C6\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D9\u00DA\u00DB\u00DC\u00E0\u00E1\u00E2\u00E3\u00E4\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F9\u00FA\u00FB\u00FC\u00A1\u00BF\u00DF\u06FF\u011E\u0130\u015E\u011F\u0131\u015F".indexOf('Z') + 1;

    private static int textWidth;

    private static byte[] directions = { -1, 1, 1 };
    private static byte[] directionSteps = new byte[3];
    private static byte[] directionTimers = new byte[3];
    public static boolean autoPlay = false;
    public static int displayScore;
    private static int scoreStep;
    private static int scoreTarget;
    private static short[] scoreTable;
    public static int bonusX;
    public static int bonusY;
    private static int bonusTimer;
    public static boolean bonusVisible;
    private static short[] mapData = new short[228];
    private static int mapCursor;
    private static boolean mapNeedsUpdate = true;
    public static boolean mapReady;
    private static int timerIndex = 0;
    private static long[] timers = new long[18];
    public static int hudX = 0;
    public static int hudY = 0;
    private static int hudFrame = 0;
    private static int hudWidth;
    private static int hudHeight;
    static int hudMode;
    private static int slotCount;
    private static int[] slotValues = new int[6];
    private static long[] slotTimes = new long[6];
    private static byte slotFirst;
    private static byte slotLast;
    public static int columns = 4;
    public static int rows;
    /**
     * Computed when the class initializes from marginLeft's starting value of 10, giving 179.
     * Later changes to marginLeft do not affect it.
     */
    private static final int panelBottom = 169 + marginLeft;
    private static int panelX = 0;
    private static int panelY = 0;
    private static int panelScroll = 0;
    private static int[] panelOffsets = new int[2];
    private static int[] palette = { 0, 3149709, 11184810, 15450368, 8585216, 5035773, 1644825, 6824739, 15070309, 4473935, 11272322, 8727810 };
    private static boolean paletteSwapped;
    private static Random random = new Random();
    private static int seed = 0;
    public static byte[] levelData;
    public static short[][] playerStats = new short[2][12];
    private static int statIndex;
    private static byte[] textData = new byte[600];
    private static byte[] textOffsets;
    private static byte[] textLengths;
    private static byte[] fontWidths;
    private static byte[] fontOffsets;
    private static String[] menuItems;
    private static String[] softKeys = new String[2];
    private static String[] helpLines;
    static String[] titles = new String[2];
    public static String[][] playerTexts = new String[2][21];
    public static String[] labels = new String[11];
    public static byte[][] playerFlags = new byte[2][8];
    public static byte[] progressData = new byte[588];
    private static byte[] selection = new byte[2];
    private static boolean soundEnabled;
    private static Player[] players;
    private static int currentSound = -1;
    private static int queuedSound = -1;
    private static int soundVolume = 4;
    /**
     * Four groups of four sound indices. Every index must be below 11, the length of
     * soundPriorities.
     */
    private static int[][] soundGroups = { { 3, 4, 5, 0 }, { 3, 3, 4, 9 }, { 6, 1, 2, 8 }, { 10, 7, 7, 7 } };
    private static int[] soundPriorities = { 0, 2, 2, 0, 0, 0, 2, 3, 2, 1, 3 };
    public static int soundCount;
    private static byte[] soundFlags;
    private static int timeLimit = 300000;
    private static boolean soundLoaded;
    private static boolean soundPlaying;
    /**
     * Fixed 693-byte record image; its length is final, and the stored record layout depends on
     * it.
     */
    public static final byte[] recordData = new byte[693];
    private static byte[][] entityData = new byte[58][8];
    private static short[] entityX = new short[32];
    private static byte[] entityTypes;
    private static short[] entityY;
    private static short[] entityLinks = new short[16];
    private static short[] entityValues = new short[58];
    private static byte[] entityCounts = new byte[10];
    private static short[][][] frames;
    private static short[] frameX = new short[21];
    private static short[] frameY = new short[21];
    private static short[] frameLengths = new short[11];
    private static byte frameIndex;
    private static byte frameStep;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static int shakeTime = 0;
    private static int shakePower = 0;
    private static short[] pathPoints = new short[112];
    private static int pathIndex = 0;
    private static byte pathDir = 0;
    private static boolean pathDone;
    private static int fadeLevel = 0;
    private static int fadeStep = 0;
    private static int fadeTarget = 0;
    private static boolean fadingIn = false;
    private static boolean fadingOut = false;
    private static boolean fadeDone = false;
    private static int menuIndex = 0;
    private static int menuSize = 6;
    private static int menuTop = 0;
    private static int menuScroll = 0;
    private static int menuX;
    private static int menuY;
    private static boolean menuOpen;
    private static int menuWidth;
    private static int menuHeight;
    private static int keyMask = 511;
    private static final int[] rowHeights = { 20, 20, 20, 20, 18 };

  public static boolean inputEnabled = true;

  private static RecordStore saveStore = null;

  private static byte[] saveBuffer;

  private static boolean aborted = false;

    private static byte[][] boardGrid;
    private static byte[] neighbors;

  private static int ownRank = 0;

    public static int lastSavedValue = 0;

    private static byte[] saveBuffer2 = new byte[680];

    private static byte[] rangeData = new byte[680];

    private static int activeSlot = 0;
  private static byte[] extraState = new byte[30];
    private static int chapter = 0;

  private static int moveCount = 0;

    private static int mirror = 0;

    private static boolean hasSubStages = false;

    public static boolean alternateRemap;

    private static int loadStage = 0;

    private static boolean backRequested = false;

    /**
     * 7 chapters of 24 ints each, read as two 12-int records per row. The first field of each
     * record, 0 to 13, numbers the sub-stage.
     */
    private static final int[] chapterData = {
  /* 0 */ 0, 14, 2, 1, 1, 110, 0, 1, 4, 7, 1, 0, 1, 15, 1, 0, 1, 80, 0, 1, 4, 0, 3, 0,
  /* 1 */ 2, 16, 2, 1, 3, 120, 6, 1, 4, 0, 1, 2, 3, 17, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0,
  /* 2 */ 4, 18, 1, 1, 1, 110, 0, 1, 4, -7, 1, 0, 5, 19, 0, 1, 1, 15, 0, 1, 3, 0, 2, 0,
  /* 3 */ 6, 20, 0, 0, 0, 120, 0, 1, 5, 0, 1, 0, 7, 21, 0, 0, 0, 46, 0, 1, 5, 0, 1, 0,
  /* 4 */ 8, 22, 1, 0, 3, 46, 0, 1, 3, 0, 1, 0, 9, 23, 1, 0, 1, 91, 5, 1, 3, 0, 3, 0,
  /* 5 */ 10, 24, 0, 3, 1, 92, 6, 1, 3, 0, 4, 0, 11, 25, 1, 0, 1, 91, 3, 1, 5, 0, 4, 0,
  /* 6 */ 12, 26, 1, 0, 0, 0, 0, 1, 5, 0, 1, 0, 13, 27, 2, 0, 1, 20, 0, 1, 5, 0, 0, 0 };

  /**
   * 28 entries, two per sub-stage numbered 0 to 13.
   */
  private static final int[] chapterTargets = { 10, 55, 91, 147, 7, 137, 0, 64, 94, 96, 158, 10, 96, 137, 7, 7, 94, 117, 10, 167, 64, 15, 117, 168, 137, 7, 121, 138 };

  private static final int[] chapterRewards = { 8, 0, 0, 1, 0, 0, 64, 0, 0, 2, 3, 1, 32, 0, 0, 128, 5, 0, 16, 0, 0, 4, 9, 0, 2, 3, 4, 1, 0, 0, 2, 1, 2, 1024, 0, 0, 512, 7, 2, 2, 2, 2 };

  private static int chapterIndex;

  private static final int[] gradeTable = { 0, 3, 4, 5, 99, 6, 5, 4, 3, 2, 6, 7, 8, 9, 90, 7, 6, 5, 4, 3, 48, 32, 16, 1, 2, 5, 4, 3, 2, 1, 3, 4, 5, 6, 90, 7, 6, 5, 4, 3, 7, 6, 5, 4, 3, 6, 5, 4, 3, 2, 5, 4, 3, 2, 1, 0, 5, 10, 15, 99, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2 };

  private static int gradeIndex;

  private static int[] gradeIndices = new int[14];

  private static int cheatIndex;

  private static boolean cheatActive;

  private static boolean cheatUsed;

  /**
   * Key-bit sequence for the code check; cheatStep moves along it one matching key at a time.
   */
  private static int[] cheatCodeKeys = { 1, 64, 64, 4, 1 };

  private static int cheatStep;

  private static boolean interrupted;

  // while set, the game loop only yields
  private static boolean suspended;

  private static boolean cheatSeen = false;

  private static int resumeState;

  private static long lastUpdate = -1;

  private static long lastStamp = -1;

  static {
    // leftover values, not read anywhere
    int[] sequence = { 13, 31, 18, 15, 28, 23, 8, 20, 16, 11, 24, 4, 0 };
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00A9@\u00C0\u00C1\u00C2\u00C3\u00C4\u00C5\u00C6\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D9\u00DA\u00DB\u00DC\u00E0\u00E1\u00E2\u00E3\u00E4\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F9\u00FA\u00FB\u00FC\u00A1\u00BF\u00DF\u06FF\u011E\u0130\u015E\u011F\u0131\u015F".length();
  }

  public GameCanvas() {
    // Full screen mode is set before init so that init sees the full-screen canvas size.
    setFullScreenMode(true);
    init();
  }

  /**
   * Does no drawing; it only computes a projected position into the shared statics level and
   * bonusTimer2. Any call between computing and reading those statics overwrites them.
   */
  public static void drawSprite(int x, int y, int z) {
    // Converts (x, y, z) to screen coordinates and stores them in level (screen x) and bonusTimer2
    // (screen y) rather than drawing; callers read those two statics right after. The origin is
    // 1392, 880, and each product is scaled by 1/256 twice. For example, x = 256, y = 0, z = 0
    // gives level = 1392 + (384 >> 8) = 1393 and bonusTimer2 = 880 + (-128 >> 8) = 879. z is taken
    // off before the final shift, so z is in 1/256 units and higher z moves the point up.
    level = 1392 + ((y * 420 >> 8) + (x * 384 >> 8) >> 8);
    bonusTimer2 = 880 + ((y * 140 >> 8) + (x * -128 >> 8) - z >> 8);
  }

  /**
   * Does no drawing; it writes the inverse projection into level and bonusTimer2, the same statics
   * drawSprite uses, so the two must not interleave with a reader in between.
   */
  public static void drawIcon(int x, int y) {
    // Approximately inverts drawSprite with z = 0, turning a screen point back into (x, y) and
    // leaving them in level and bonusTimer2. -107520 equals 384*140 - (-128)*420 with its sign
    // flipped, i.e. the negated determinant of the forward 2x2 matrix, and the << 8 cancels one of
    // the forward shifts. Integer division rounds toward zero, so the inverse of a forward result
    // can be off by one unit.
    level = ((((y - 880) * 420 - ((x - 1392) * 140)) << 8) / -107520);
    bonusTimer2 = ((((x - 1392) * -128) - ((y - 880) * 384)) << 8) / -107520;
  }

  public final void run() {
    // The loop ends only when running turns false, which shutdown does. stopGame then runs once on
    // this thread after the last frame.
    for (long now = 0; running;) {
      // While suspended the loop spins on yield without repainting or advancing the frame count,
      // so timing resumes from a fresh now afterwards.
      if (suspended) {
        Thread.yield();
        continue;
      }
      // Forces a collection once every 16 frames, whenever the low four bits of the frame counter
      // are zero. Frame 0 triggers it too, because lastFrameTime starts at 0.
      if ((lastFrameTime & 0xFL) == 0) {
        System.gc();
      }
      // Yields until at least 90 ms have passed since the last frame. The second condition ends
      // the wait if the clock goes backwards, so a clock change cannot stall the loop. On the
      // first pass now is 0, so there is no wait.
      do {
        Thread.yield();
      } while (System.currentTimeMillis() < now + 90L && System.currentTimeMillis() >= now);
      now = System.currentTimeMillis();
      // serviceRepaints blocks until paint has finished, so each frame is fully drawn before the
      // next wait starts and frames never queue up.
      repaint();
      serviceRepaints();
      // This frame counter only drives the 16-frame collection cadence; it is unrelated to timing.
      lastFrameTime++;
    }
    stopGame();
  }

  private static void shutdown() {
    try {
      // Errors from stopping sound are swallowed on purpose so that running is always cleared and
      // the loop can still exit.
      stopSound();
    } catch (Exception e) {
    }
    running = false;
  }

  /**
   * Every screen change restarts frameTick at 0, so per-screen animations begin from their first
   * frame.
   */
  public static void setScreen(int newMode) {
    mode = newMode;
    frameTick = 0;
    if (newMode == 6) {
      // Only screen 6 picks a value, and it fills just animKey[0], the array's one slot. It draws
      // again until the result is not 13, so 13 is never chosen. The range bounds follow
      // randomRange's own contract.
      for (int i = 0; i < 1;) {
        while ((animKey[i] = randomRange(0, 21)) == 13);
        i++;
      }
    }
  }

  /**
   * Resets the clip to the full 240x320 area before filling, so an earlier narrower clip cannot
   * leave part of the screen unpainted. graphics must already be set, or this throws.
   */
  private static final void fillScreen(int color) {
    graphics.setClip( 0, 0, 240, 320 );
    graphics.setColor(color);
    graphics.fillRect(0, 0, 240, 320);
  }


}
