package game3;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import SellaNia.GloftGLMH;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;

public final class GameCanvas extends Canvas implements Runnable {

    // Section: fields
    /**
     * Holds "state"; this file never reads it, so its meaning is set elsewhere.
     */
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
    private static int[] rowBuffer;

    private static Actor actor;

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
    private static int returnScreen = 101;
    private static int		swapSource = -1;
    private static int dirty2;
    private static boolean soundOn3;
    private static StringBuffer textBuffer = new StringBuffer();
    private static int[] costs = { 60, 65, 70, 75, 80, 85, 90, 95 };
    public static int selectedIndex = -1;
	/**
	 * Slot assignments, 21 per team.
	 */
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

    static int frameCount = 0;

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

    private static int lengthSetting = 1;

    private static int currentPlayer = 0;

    private static int[] cardIndexes = new int[2];

    private static int categoryIndex = 0;

    static boolean paused = false;

    static int hintLevel = 0;

    private static int kitChoice;

    static int difficulty = 2;

    public static int attackLevel = 5;
    public static int defenceLevel = 5;
    public static String[] playerNames = new String[2];
    private static boolean matchPaused = false;
    private static boolean keyRepeat = false;
    static int keyRepeatTicks = 0;
    public static int awayFormation = 0;
    public static int pointerY = 0;
    private static boolean redrawPanel = false;
    private static int[] optionIds;
    private static int marginTop = 22;
    private static int marginLeft = 10;
    private static int rowHeight = 60;
    private static int shadowOffset = -4;
    private static int padding = 8;
    public static int period;
    private static long frameInterval = 90L;
    private static long playedMillis;
    private static long pauseTime = 0L;
    private static long lastClockMillis;
    private static long lastTime;
    public static int matchMinute;
    private static int matchSecond;
    private static int periodLength;
    private static int targetX;
    private static int targetY;
    private static int shownSecond;
    private static int stepY;
    private static boolean countdownShown;
    private static boolean timeUp;
    private static boolean loaded;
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
    private static Actor rival;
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
    private static final byte A = -1;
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
    private static final int PARTICLES_MAX = 60;

    private static short[] spriteRects = { 880, 325, 912, 309, 928, 309, 799, 929, 829, 961, 847, 963, 895, 979, 960, 997, 973, 1010, 1007, 1010, 1232, 994, 2418, 307, 2449, 306, 2543, 338, 2641, 369, 2691, 386, 2722, 419, 2737, 514, 2703, 515, 1682, 50, 1727, 66, 1778, 82, 1873, 114, 1922, 130, 1938, 146, 29, 595, 96, 690, 111, 722, 143, 722, 175, 738, 192, 738, 255, 771, 289, 771, 336, 786 };

    static int difficulty2 = 3;

    static int arenaType = 2;

  static int difficulty3 = 3;

  static boolean isAltSprite = false;

  static int colorSet = 4;

  static int colorSetting = 5;

  /**
   * Particle arrays are parallel with 60 slots each; any particle index must stay below 60.
   */
  private static short[] particleX = new short[PARTICLES_MAX];
  private static short[] particleY = new short[PARTICLES_MAX];
  private static byte[] particleVelY = new byte[PARTICLES_MAX];
  private static byte[] particleVelX = new byte[PARTICLES_MAX];
  private static int wind;
  private static int windTimer;
  private static int[] particleColor = new int[PARTICLES_MAX];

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

    static boolean showHints = true;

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
    private static int[] colorIndexB;

    public static int baseX = 10;

    private static int baseBottom = 284;

    private static int indicatorHeight;

    private static boolean isAiming = false;
    private static short[] hiddenTiles;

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
    public static short[][] hitCounts;
    private static int lastKey2;
    private static int scoreStep;
    private static int scoreTarget;
    private static short[] scoreTable;
    public static int bonusX;
    public static int bonusY;
    static int bonusTimer;
    private static int blockLength;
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
    private static int keyHold;
    private static Random random = new Random();
    private static int formationCount = 0;
    public static byte[] levelData;
    public static short[][] playerStats = new short[2][12];
    private static int statIndex;
    private static byte[] textData = new byte[600];
    private static byte[] textOffsets;
    static String[] itemNames2;
    private static byte[] iconData;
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
	/**
	 * Made up of blocks of 14 bytes per card.
	 */
    static byte[] selection = new byte[588];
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
    private static byte[] matchLengths;
    private static int matchDuration = 300000;
    private static boolean extraTimeOn;
    private static boolean penaltiesOn;
    /**
     * Fixed 693-byte record image; its length is final, and the stored record layout depends on
     * it.
     */
    public static final byte[] recordData = new byte[693];
    static byte[][] entityData = new byte[58][8];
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
    private static int roundIndex = 0;
    private static int statsView = 0;
    private static int playerSlot = 0;
    private static int opponentSlot = 0;
    private static short[] pathPoints = new short[112];
    private static int pathIndex = 0;
    private static byte lastResult = 0;
    private static boolean eliminated;
    private static int fadeLevel = 0;
    private static int fadeStep = 0;
    private static int fadeTarget = 0;
    private static boolean fadingIn = false;
    private static boolean fadingOut = false;
    private static boolean fadeDone = false;
    static int menuIndex = 0;
    private static int menuSize = 6;
    private static int menuTop = 0;
    private static int menuScroll = 0;
    private static int teamCount;
    private static int competitionKind;
    private static boolean menuOpen;
   private static boolean swapMode;
   private static boolean statsVisible;
    private static int menuWidth;
    private static int filledCount;
	private static int gameMode3;
	private static boolean secondLeg;
   private static int levelIndex;
    private static int bestScore2;
    private static int bestTime;
  private static int shiftLevel;
    private static int keyMask = 511;
   private static int cupVariant;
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
    private static boolean replaying;
    private static int colorB;
    private static int colorBorder;
    private static int[] paletteTable;
    // Centre of the radar at the bottom right.
    private static int radarX = 192;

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
  public static void projectToScreen(int x, int y, int z) {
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
   * projectToScreen uses, so the two must not interleave with a reader in between.
   */
  public static void screenToWorld(int x, int y) {
    // Approximately inverts projectToScreen with z = 0, turning a screen point back into (x, y) and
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

    

    protected final void paint(Graphics g)
    {
        // Re-entrancy guard: a paint that starts while another is still running returns at once.
        // Every path that leaves the method must clear active, so the early returns below reset it
        // first.
        if (this.active) {
            return;
        }
        this.active = true;
        this.graphics = g;
        // Take the next queued key state, if any, else the live one
        int keys;
        // keyIndex equal to keyPhase means the six-slot queue is empty. Otherwise one queued state
        // is taken per frame, so presses shorter than a frame still reach the game.
        if (this.slotFirst == this.slotLast) keys = this.slotCount;
        else {
            int mapped = this.slotValues[this.slotLast];
            // The read index wraps modulo 6, which matches the queue length. With six slots,
            // keyPhase goes 5 back to 0.
            this.slotLast = (byte)((this.slotLast + 1) % 6);
            keys = mapped;
        }
        int current = keys;
        // heldKeys holds only the bits that went down this frame, and keyReleased holds those that
        // went up. For example, previous 0x110 and current 0x101 give heldKeys 0x001 and
        // keyReleased 0x010.
        this.bonusX = ~this.displayScore & current;
        this.bonusTimer = this.displayScore & ~current;
        this.displayScore = current;
        this.mapCursor++;
        // A key pressed twice within a few frames counts as a double press
        if (this.bonusX != 0) {
            // Both sides of the inner OR reduce to holdFrames2 < 5. The same new press must
            // therefore repeat within five frames of the first to set keyPressed. The match also
            // clears chordKeys, so a third press starts a new pair.
            if (this.hudWidth != 0 && ((this.bonusX == 256 && this.mapCursor < 5) || (this.mapCursor < 5)) && this.hudWidth == this.bonusX) {
                this.hudMode = this.bonusX;
                this.hudWidth = 0;
            } else {
                // A press that does not complete a pair starts the five-frame window over and
                // becomes the candidate for the next match.
                this.mapCursor = 0;
                this.hudMode = 0;
                this.hudWidth = this.bonusX;
            }
        } else if (this.hudMode != 0) {
            this.hudMode = 0;
        }
        
        switch (this.mode)
        {
        case 1:
            fillScreen(0);
            // The collector runs only on the first loading frame, before the large resource reads.
            if (this.frameTick == 0) try { System.gc(); } catch(Exception ex) { } 
            // pageIndex is added so the bar keeps moving during the sprite step. That step holds
            // frameTick still while pageIndex counts up.
            drawProgressBar(79, 240, 82, this.frameTick + this.pageIndex, 72);
            try {
                // Each frameTick value runs one loading step. Unlisted ticks only sleep, so
                // loading is spread over many frames and the screen keeps repainting.
                switch (this.frameTick) {
                    case 1:
                    {
                    DataInputStream in;
                    // The "/o" header starts with a count of 4-byte entries to skip. It is
                    // followed by the string count and one 4-byte entry per string, and then the
                    // UTF strings themselves.
                    int offset = (in = new DataInputStream(ResourceLoader.open("/o"))).readUnsignedShort() << 2;
                    in.skipBytes(offset);
                    int count = in.readUnsignedShort();
                    in.skipBytes(count << 2);
                    // The old array is released before the new one is allocated, so both are never
                    // held at once.
                    this.texts = null;
                    this.texts = new String[count];
                    for (int i = 0; i < count; i++) this.texts[i] = in.readUTF();
                    in.close();
                    // Double the single apostrophes in these texts
                    for (int i = 0; i < 28; i++) {
                        String text = this.texts[i + 72];
                        for (int j = 0; j < text.length(); j++) {
                            // An apostrophe is doubled when it is next to a space or punctuation,
                            // at the end of the string, or at the start and not already doubled.
                            // For example, "it's done'" becomes "it's done''", while the
                            // apostrophe inside "it's" is left alone.
                            if (text.charAt(j) == '\'' && ((j > 1 && text.charAt(j - 1) == ' ') || (j < text.length() - 1 && (text.charAt(j + 1) == ' ' || text.charAt(j + 1) == '!' || text.charAt(j + 1) == ',' || text.charAt(j + 1) == '.')) || (j == text.length() - 1) || (j == 0 && text.charAt(j + 1) != '\''))) {
                                String head = text.substring(0, j);
                                String tail = text.substring(j + 1, text.length());
                                text = new StringBuffer().append(head).append("''").append(tail).toString();
                                // This skips the apostrophe just inserted so it is not tested and
                                // doubled again.
                                j++;
                            }
                        }
                        this.texts[i + 72] = text;
                    }
                    try {
                        DataInputStream in2;
                        // The first byte of "/f7" gives the number of 67-byte records. If any read
                        // fails, the error is swallowed and loading continues without them.
                        this.levelData = new byte[(this.formationCount = (in2 = new DataInputStream(ResourceLoader.open("/f7"))).readByte()) * 67];
                        in2.readFully(this.levelData);
                        in2.close();
                    }
                    catch (Exception ex) {
                    }
                    break;
                    }
                    
                    case 2:
                    this.titleImage = loadImage(this.texts[560], 0, false);
                    this.backgroundImage = loadImage(this.texts[549], 0, true);
                    break;
                    
                    case 3:
                    break;
                    
                    case 5:
                    Actor.createObjects();
                    break;
                    
                    case 7:
                    // Load one sprite per frame until all 25 are done
                    if (this.pageIndex < 25)
                    {
                        // frameTick is pulled back so the tick after this frame's increment is 7
                        // again. Case 7 keeps repeating until all 25 sprites exist.
                        this.frameTick--;
                        int index = this.pageIndex++;
                        if (Sprite.sprites == null) Sprite.sprites = new Sprite[25];
                        Sprite.sprites[index] = new Sprite();
                        Sprite.sprites[index].id = index;
                        // Sprite text indices 493 + index that appear in this list are skipped.
                        // Those instances are created but never loaded.
                        if ((index + 493) != 496 && (index + 493) != 494 && (index + 493) != 513 && (index + 493) != 514 && (index + 493) != 503 && (index + 493) != 508 && (index + 493) != 511) {
                            Sprite.sprites[index].load(this.texts[index + 493]);
                            if (index >= 22) {
                                // The last three sprites fill levelHeights slots 0 to 2 with 4/3
                                // of their first frame height. levelOffsets holds the extra
                                // amount. For example, a height of 12 gives 16 and an offset of 4.
                                directionSteps[index - 25 + 3] = (byte)((Sprite.sprites[index].frameHeights[0] << 2) / 3);
                                directionTimers[index - 25 + 3] = (byte)(directionSteps[index - 25 + 3] - Sprite.sprites[index].frameHeights[0]);
                            }
                        }
                        break;
                    }
                    this.updateActors();
                    this.pageIndex = 0;
                    // Setting 32 skips ahead, so the next frames run ticks 33 and 34.
                    this.frameTick = 32;
                    break;
                    
                    case 34:
                    {
                    final byte[] buf = new byte[1783];
                    loadResource("/a", buf);
                    loadSection(buf, 2);
                    loadSection(buf, 3);
                    loadSection(buf, 4);
                    loadSection(buf, 5);
                    loadSection(buf, 6);
                    loadSection(buf, 7);
                    loadSection(buf, 8);
                    this.saveData = new byte[42];
                    this.initialRecord = new byte[42];
                    this.choiceIndices = new byte[12];
                    // Both 42-byte records start as two copies of 0..20, in the first and second
                    // halves.
                    for (byte i = 0; i < 21; ++i) {
                        final byte[] sideA = this.saveData;
                        final byte[] sideB = this.initialRecord;
                        final byte[] sideC = this.initialRecord;
                        this.saveData[i + 21] = i;
                        sideC[i + 21] = i;
                        sideB[i] = i;
                        sideA[i] = i;
                    }
                    // All 12 choice slots start at -1.
                    for (byte i = 0; i < 6; ++i) {
                        final byte[] row = this.choiceIndices;
                        this.choiceIndices[i + 6] = -1;
                        row[i] = -1;
                    }
                    break;
                    }
                    
                    case 36:
                    this.resetLevelRecords();
                    this.soundCount = 1;
                    this.persistGame(false);
                    this.reset();
                    this.difficulty3 = 3;
                    this.difficulty2 = 3;
                    this.arenaType = 2;
                    this.colorSet = 4;
                    this.soundCount = 1;
                    this.colorSetting = 0;
                    this.hintLevel = 0;
                    this.hideWarningFlag = true;
                    this.accessLockInfo(false);
                    break;
                    
                    case 42:
                    setScreen(5);
                    this.cursor = 1;
                    break;
                    
                    default:
                        System.gc();
                        Thread.sleep(10L);
                        break;
                }
                break;
            } catch(Exception ex) { ex.printStackTrace(); }
        break;
        
        case 2  :
            this.paintScreen2();
            break;

        case 3  :
            this.setupBoardHelper();
            this.lastTime = this.frameInterval;
            
            if(this.alternateRemap)
                this.startStage();
            if(this.backRequested) {
                this.moveTo(true, 1760, 928, 0, -1);
                this.updateCamera(true);
                this.setScreen(11);	
            } else
                this.setScreen(4);	
            this.fillScreen(0);												
            // Rebuilds the board, restarts the countdown and goes to the cutscene view (11) or
            // play (4).
            break;

            case 4  :
                this.frameTime += 1L;
                if(this.cheatUsed)
                {
                    if(GameState.phase == 0) {
                        // Key 4096 flips isDialog. A redraw is requested only when this flip
                        // closes the dialog.
                        if (this.isHeld(4096) && !(this.interrupted = !this.interrupted))
                        this.needRedraw = true;	
                        if (this.interrupted)
                        {
                            this.fillScreen(0);

                            this.graphics.setColor(0xffffff);
                            this.graphics.drawString(this.texts[477], 0, 0, 0);
                            this.graphics.drawString(this.texts[478], 0, 24, 0);
                            this.graphics.drawString(this.texts[479], 0, 36, 0);
                            this.graphics.drawString(this.texts[480], 0, 48, 0);
                            this.graphics.drawString(this.texts[481], 0, 60, 0);
                            this.graphics.drawString(this.texts[487], 0, 72, 0);
                            this.graphics.drawString(this.texts[488], 0, 84, 0);
                            this.graphics.drawString(this.texts[489], 0, 120, 0);
                            this.graphics.drawString(this.texts[490], 0, 96, 0);
                            this.graphics.drawString(this.texts[491], 0, 108, 0);

                            // Each debug key forces a result or an action and closes the dialog.
                            // The if/else order means only the first held key acts.
                            if(this.isHeld(64))
                                {  GameState.homeTeam.moveCount = 3; GameState.awayTeam.moveCount = 0; period = 99; this.advanceTurn();  this.interrupted = false;}
                            else if(this.isHeld(256))
                                {  GameState.homeTeam.moveCount = 0; GameState.awayTeam.moveCount = 0; period = 99; this.advanceTurn();  this.interrupted = false;}
                            else if(this.isHeld(4))
                                {  GameState.homeTeam.moveCount = 0; GameState.awayTeam.moveCount = 3; period = 99; this.advanceTurn(); this.interrupted = false;}
                                
                            else if(this.isHeld(1))
                                {  
                                    GameState.homeTeam.moveCount++; if(this.alternateRemap) this.evaluateMoveResult();
                                    GameState.startSetPiece(1, 1, 0, 1536);
                                    this.interrupted = false;
                                }
                            
                            else if(this.isHeld(16))
                                {  GameState.awayTeam.moveCount++; if(this.alternateRemap) this.evaluateMoveResult();
                                    GameState.startSetPiece(1, 0, 0, 1536);
                                    this.interrupted = false;
                                }

                            else if(this.isHeld(128))
                            {
                                GameState.leftPiece = GameState.awayTeam.units[6];
                                if(this.randomRange(0, 4) == 1) { GameState.leftPiece.bookings = 1; GameState.leftPiece.condition = 1; }

                                GameState.startSetPiece(7, GameState.homeTeam.sideIndex, Actor.player.posX, Actor.player.posY);
                                    this.projectToScreen(Actor.player.posX, Actor.player.posY, 0);
                                    this.moveTo(false, this.level, this.bonusTimer2, 1, -1);

                                this.interrupted = false;
                            }
                            else if(this.isHeld(2))
                            {
                                GameState.leftPiece = GameState.homeTeam.units[6];	
                                    GameState.startSetPiece(7, GameState.awayTeam.sideIndex, Actor.player.posX, Actor.player.posY);
                                    this.projectToScreen(Actor.player.posX, Actor.player.posY, 0);
                                    this.moveTo(false, this.level, this.bonusTimer2, 1, -1);
                                this.interrupted = false;		
                            }

                            else if (this.isHeld(32))
                            {
                                GameState.startSetPiece(5, GameState.homeTeam.sideIndex, GameState.awayTeam.facingLeft ? -134400 : 134400, Actor.player.posY <= 0 ? -85248 : 85248);
                                GameState.aimMode = 4;
                                this.projectToScreen(Actor.player.posX, Actor.player.posY, 0);
                                this.moveTo(false, this.level, this.bonusTimer2, 1, -1);
                                this.interrupted = false;		
                            }
                            else if (this.isHeld(8))
                            {
                                GameState.startSetPiece(4, GameState.homeTeam.sideIndex, GameState.awayTeam.facingLeft ? 121856 : -121856, Actor.player.posY > 0 ? 10240 : -10240);
                                GameState.aimMode = 4;
                                this.projectToScreen(Actor.player.posX, Actor.player.posY, 0);
                                this.moveTo(false, this.level, this.bonusTimer2, 1, -1);
                                this.interrupted = false;		
                            }

                            if(this.interrupted == false)
                                this.needRedraw = true;						

                            this.resetKeys();
                        }
                    }

                    // While the debug dialog is open, the rest of play is skipped.
                    if(this.interrupted) break;
                }

                    if (this.rows == 6)
                    {
                        if (isHeld(4096))
                        {
                            GameState.messageOpen = false;
                            if (this.flag >= 2)
                            {
                                this.startRound();
                                this.frameDelay = 131;
                                // active must be cleared before this early return, or later paints
                                // would be skipped.
                                this.active = false;
                                return;
                            }

                            this.rows = 0;
                            this.setScreen(3);
                        }
                    }
                    else if(this.isHeld(8192) && GameState.phase != 12 && GameState.phase != 13 && GameState.phase != 14 && GameState.phase != 15 && GameState.phase != 16 && GameState.phase != 17 && GameState.phase != 18 && GameState.phase != 9 && !(GameState.phase == 1 && GameState.aimMode == 0) && GameState.aimMode != 1)
                    {
                        try { this.stopSound(); } catch(Exception ex) { } 
                        this.setScreen(2);
                        this.setScreen2(3);
                        this.matchPaused = true;
                        this.keyRepeat = false;
                    }

                    if (this.rows == 6 && !GameState.messageOpen && isHeld(8192) && GameState.phase == 0)
                    {
                        GameState.messageOpen = true;
                        // Clears the 8192 press so the same press does not also close the message
                        // that just opened.
                        this.bonusX &= -1 ^ 8192;
                    }

                    if(!GameState.messageOpen && this.rows == 6) 
                        {
                            if((GameState.phase == 0 || (GameState.phase == 2 && GameState.aimMode == 5) || GameState.phase == 1 || GameState.phase == 10))
                            {
                        
                                    GameState.updateState();
                                    if(this.mode == 5) {
                                        this.active = false;
                                        return;
                                    }
                
                            } 
                        }

                    if (this.mode != 5)
                        { if (GameState.messageOpen)
                        {
                            // In normal play, a message closes only after messageTime has passed.
                            // In gameMode 6, messages 414 and 403 close at once.
                            if ((this.frameTime > GameState.stampMs && isHeld(8192) && GameState.messageId != 414 && GameState.messageId != 403) || (isHeld(8192) && this.rows == 6 && (GameState.messageId == 414 || GameState.messageId == 403)))
                            { GameState.messageOpen = false;
                                GameState.elapsedMs = this.frameTime;
                                this.stopSound();
                            }

                            this.drawTiles(this.offsetX, this.offsetY);
                            this.drawEffects();
                            this.renderWorld();
                            if(this.difficulty2 == 1) this.animateDust();
                            else if(this.difficulty2 == 2) this.animateRain();
                            this.drawSoftKeys(this.flag < 2 ? 112 : 113, false);

                            if (++this.blinkFrame > 15) { this.blinkFrame = 0; }

                            String label;
                            int labelWidth;
                            int lines;
                            int offset;

                            label = this.texts[GameState.messageId];
                            labelWidth = this.cursorOff.getWidth() + 10;
                            label = this.fitText(label, labelWidth, 223);
                            lines = this.countSegments(label) + 1;

                            // The box height grows with the line count. For example, 3 lines at a
                            // height of 16 give an offset of 48.
                            offset = lines * this.directionSteps[2];

                            if(this.animStep < 44) {
                                this.drawProgressBar2(255 - offset + 22, offset, 50, 0xff6c0c);
                                // This branch is only entered when animStep is below 44, so the
                                // clamp inside it never changes anything.
                                if(this.animStep >= 44) { this.animStep = 43; }
                            }

                            this.drawTextBlock(label, labelWidth, 262 - offset + 20, 8, 1, 1, -1);
                            this.drawCursor(286 - this.cameraY - offset + 15, 0);
                            break;
                        }
                    }

                    this.updateMatchClock();
                    this.updateUnits();
                    this.updateCamera(false);
                    this.drawTiles(this.offsetX, this.offsetY);
                    this.dirty3 = true;
                    this.drawEffects();
                    this.renderWorld();
                    this.dirty3 = false;	

                    if(!this.showHints || this.period == 99 || ((GameState.phase != 0 || this.rows == 5) && ((GameState.phase > 7 || GameState.phase <= 0) && (GameState.phase != 8 || GameState.aimMode != 9)))) {
                    } else if(this.rows != 2 && this.rows != 6) {
                        this.drawStateSoftKeys();
                    }
            
                    // Countdown shown while the match is running
                    if(GameState.phase == 0 || GameState.phase == 1 || GameState.phase == 2 || GameState.phase == 3 || GameState.phase == 4 || GameState.phase == 5 || GameState.phase == 6 || GameState.phase == 7 || GameState.phase == 8) {
                        // lastTick starts on the first counted frame of a full timer.
                        if(this.lastTime == this.frameInterval && this.pauseTime == 0L)
                            this.pauseTime = System.currentTimeMillis();
                        
                        this.drawString(this.graphics, new StringBuffer().append(this.texts[563]).append(this.lastTime).toString(), 90, 10, 1, 1, 2);
                        // The countdown uses wall-clock time, so it drops one per second whatever
                        // the frame rate. onTimeUp fires when it goes below zero.
                        if(System.currentTimeMillis() - this.pauseTime > 1000L)
                        {
                            this.pauseTime = System.currentTimeMillis();
                            if(--this.lastTime < 0L)
                                this.evaluateMoveResult();
                        }
                    }

                    if(GameState.phase == 0 || GameState.phase == 1  || GameState.phase == 2 || GameState.aimMode > 5 || GameState.aimTicks2 >= 10010) {
                        Actor.gateA.drawMarker(this.graphics, this.offsetX, this.offsetY, Unit.controlled);

                        if(this.effectsOn && GameState.phase != 8 && GameState.phase != 5)
                                Actor.gateB.drawMarker(this.graphics, this.offsetX, this.offsetY, GameState.highlightUnit);
                    }
                    this.updateGame();

                        int lift = 0;
                        if(this.rows == 6) lift = 20;

                    this.isAiming = (((GameState.phase == 0 && this.period != 99) || GameState.aimEnabled) && (Unit.receiver == null || Unit.receiver.action == 0)) && (Unit.controlled != null && Unit.controlled.isControllable()) && Unit.shotMin != Unit.shotMax;
                    if(this.rows == 6) {
                        if(GameState.tutorialStep != 11 && GameState.tutorialStep != 29) { this.isAiming = false; }
                    }

                    if(!this.isAiming) {
                        if(GameState.phase == 0)
                        {
                            this.indicatorDir = true;
                            this.indicatorX = this.baseX + 45;
                        }
                    }
                    else {
                        // Power bar: the target zone comes from the aim range, the marker swings across it
                        int barH = this.barSprite.frameHeights[2] - 2;
        
                        this.indicatorHeight =  90;
                            
                        if(GameState.hasSideBar() && GameState.radarEnabled) this.indicatorHeight -= 36;
                    
                        int div;
                        // A zero aim range is treated as 1 to avoid dividing by zero.
                        if((div = Unit.shotMax - Unit.shotMin) == 0) div = 1;    
                        // The bar width scales 18432 units of aim onto indicatorHeight pixels. For
                        // example, with div 36864 and height 90, barW is 45.
                        int barW = 18432 * this.indicatorHeight / div;
                        int barX = this.baseX + (-9216 - Unit.shotMin) * this.indicatorHeight / div;
                        
                        if(GameState.hasSideBar() && GameState.radarEnabled)
                            barX += 18;

                        // The bar is clipped to the 90-pixel track, then clamped at the left edge.
                        // Its width is at least 2.
                        int barLen = barX + barW <= this.baseX + 90 ? barW : this.baseX + 90 - barX;
                        
                        if(barX < this.baseX) { barLen = barLen + barX - this.baseX; barX = this.baseX; }
                        if(barLen < 2) barLen = 2;
                        if(barX - this.baseX > 90) barX = 90 + this.baseX;
                        
                        this.graphics.setClip(this.baseX, this.baseBottom - lift, this.barSprite.frameWidths[2], this.barSprite.frameHeights[2]);
                        this.barSprite.drawFrame(this.graphics, 2, this.baseX, this.baseBottom - lift, 0);
                        this.graphics.setClip(0, 0, 240, 320);
                        this.graphics.setColor(0);
                        // The two black rects cover the track outside the target zone, to its left
                        // and right.
                        this.graphics.fillRect(this.baseX + 1, this.baseBottom + 1 - lift, (barX - this.baseX) - 1, barH);
                        this.graphics.fillRect(barX + barLen, this.baseBottom + 1 - lift, this.baseX + this.barSprite.frameWidths[2] - ((barX + barLen) + 1), barH);
                        
                        byte cap = this.barSprite.frameWidths[4];
                        this.barSprite.drawFrame(this.graphics, 4, this.indicatorX - (cap + 1) / 2, this.baseBottom - 2 - lift, 0);
                        
                        if((Unit.shotMode != 3 && (Unit.controlled == null || Unit.controlled.action != 4)) || (GameState.phase != 0 && GameState.aimMode != 10)) {
                
                            // The marker moves 9 pixels per frame and reverses at each end of the
                            // 90-pixel track.
                            this.indicatorX += this.indicatorDir ? 9 : -9;
                        
                            if(this.indicatorX >= this.baseX + 90) { this.indicatorX = this.baseX + 90; this.indicatorDir = false; }
                            else if(this.indicatorX <= this.baseX) { this.indicatorX = this.baseX; this.indicatorDir = true; }
                        }
                    }
                    this.drawTransition();

                    if(this.ready) {
                        Actor.trailSlot.screenX = this.startX;
                        Actor.trailSlot.screenY = this.pendingY;
                        Actor.trailSlot.render(this.graphics, this.offsetX, this.offsetY);
                        Actor.trailSlot.advanceFrame();
                        this.ready = false;
                    }
                    break;

            case 5  :
                this.clearLevelResources();
                
                if(this.frameTick == 0)
                {
                } else {
                    this.graphics.setClip(0, 0, 240, 320);
                    if(this.firstRun)
                    {
                        this.fillScreen(0);
                        this.drawProgressBar(79, 240, 82, frameTick + 42, 72);
                        break;
                    }
                    if(this.exiting)
                    {
                        this.fillScreen(0x7236);
                        this.exiting = false;
                    }

                    this.drawOutline(19, 99, 202, 42, 4, 0x6c6973);
                    this.drawPanelBox(19, 99, 202, 42, 4, 0xd2d2d6, true);
                    this.drawString(this.graphics, this.texts[318], 120, 114, 2, 18, 5);
                    if(this.frameTick != 0) this.drawProgressBar(65, 128, 110, this.frameTick, 30);
                }
                break;

            case 6  :
                this.loadStage();
                this.drawResultScreen();
                break;

            case 8  :
                this.graphics.drawImage(this.titleImage, 0, 0, 0);
                this.drawString(this.graphics, "\u00a9 2007 EXAMPLE STUDIO", 120, 320 + directionTimers[2], 2, 10, 4);

                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(0x8d8b94);
                this.graphics.fillRect(0, 320 - directionSteps[2] - 1 - 14  + directionTimers[2], 240, 14);

                // The prompt blinks, shown for five frames in every ten.
                if ((frameTick % 10) < 5) this.drawString(this.graphics, this.texts[344], 120, 299, 2, 2, 0);
                if (this.hasAnyPressed()) {
                    this.setScreen(2);
                    this.setScreen2(this.frameDelay);
                    this.titleImage = null;
                    this.stopSound();
                }
                break;
                
            case 9  :
                if(this.redrawPanel)
                    if(this.matchPaused)
                        this.fillScreen(0xffffff);
                    else
                        this.fillScreen(0x140d);
                        
                if(this.redrawPanel) {
                    this.drawOutline(8, 108, 220, 83, 4, 0x6d6a74);
                    this.drawPanelBox(8, 108, 220, 83, 4, 0xffffff, true);
                    this.drawString(this.graphics, this.texts[399 + (this.screen == 16 ? 1 : 0)], 120, 108 + this.directionSteps[2], 1, 2, 4);
                    
                    Actor.goalCar.sprite.drawAnim(this.graphics, 2, 0, 43, this.cursor == 0 ? 166 : 140, 0, 0);
                    this.redrawPanel = false;
                } 

                int frames = Actor.goalCar.sprite.getFrameCount(4);
                Actor.goalCar.sprite.drawAnim(this.graphics, 4, (this.frameTick >> 1) % frames, 43, this.cursor == 0 ? 140 : 166, 0, 0);
     
                this.graphics.setColor(0xffffff);
                this.optionIds = new int[]{238, 239};
                this.drawString(this.graphics, this.texts[238], 120, 140 + this.directionSteps[1] / 2, 1, 2, this.cursor == 0 ? 1 : 0);
                this.drawString(this.graphics, this.texts[239], 120, 166 + this.directionSteps[1] / 2, 1, 2, this.cursor == 1 ? 1 : 0);

                this.drawSoftKeys(0x15, false);
                // Key mask 17 toggles between the two options. Mask 8448 confirms, and cursor 0
                // sets canResume.
                if (this.isHeld(17)) { this.cursor = 1 - this.cursor; this.redrawPanel = true; }
                if (this.isHeld(8448)) { this.soundEnabled = this.cursor == 0; this.setScreen(8); this.playSound2(10); this.firstRun2 = false; }
                break;

            case 10 :
                if(this.isHeld(256))
                {
                    this.tileData = null;
                    this.setScreen(3);
                }
                if(this.redrawPanel) {
                    this.redrawPanel = false;
                    this.drawResultScreen();
                }

                if ((this.frameTick % 10) < 5) this.drawString(this.graphics, this.texts[345], 120, 299, 2, 2, 0);
                else {
                    this.graphics.setColor(0x140d);
                    this.graphics.fillRect(0, 299, 240, 320);
                }
                break;	
            case 11 :
                if(GameState.cutsceneActive)
                    this.drawTransition();
                else 
                    this.drawScreen(1);
                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 40);
                this.graphics.fillRect(0, 280, 240, 40);
                this.drawSoftKeys(224, false);	
                if(this.isHeld(4352))
                {
                    if(Sprite.sprites[8].frames != null)
                        Sprite.sprites[8].frames = null;

                    this.backRequested = false;
                    GameState.aimMode = 4;
                    GameState.cutsceneActive = false;
                    this.setScreen(4);
                }
                break;

            case 12 :
            this.fillScreen(0);
            // The banner is loaded on tick 1, shown until tick 36, then released when the menu
            // screen opens.
            if (this.frameTick == 1) { try {
                this.bannerImage = Image.createImage(ResourceLoader.open("/ub"));
                } catch (IOException ex) { ex.printStackTrace(); }
            } else {
                if (this.frameTick <= 36) { 
                    this.graphics.drawImage(this.bannerImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    this.drawString(this.graphics, this.texts[475], 120, 245, 2, 2, 0);
                    this.drawString(this.graphics, "www.sportsgame.example", 120, 258, 2, 2, 0);
                    break;
                }
                
                if (this.frameTick > 36) {
                    this.setScreen(9);
                    this.bannerImage = null;
                }
            }
            break;

            default:
                break;
        }
            if (mode == 3) this.fillScreen(0);
            this.frameTick++;
            if(this.matchPaused) {
                // While busy is set, every player's tickCount keeps advancing each frame, for all
                // 11 on both teams.
                for(int i = 0; i < 11; i++) { GameState.homeTeam.units[i].tickCount += 1L; GameState.awayTeam.units[i].tickCount += 1L; }
            }
            // Clearing active lets the next paint proceed. Every early return above does the same.
            this.active = false; 	
    }

    /**
     * Runs one step of level teardown per call, chosen by frameTick, so the work is spread over
     * several frames. Ticks with no case (even ones, for example) only collect garbage and sleep
     * 10 ms.
     */
    private static void clearLevelResources() {
        try {
            switch (frameTick) {
                case 1:
                    releaseImages();
                    return;
                case 3:
                    // These arrays of 7 slots are the per-"cup" tables that loadImage fills from
                    // the path's digit ('1' to '7' map to slots 0 to 6). They must exist before
                    // any cup image is loaded, or loadImage hits a null array. The 4x256 gridLinks
                    // gives a palette table for loads made while mode is 5, when loadImage reuses
                    // gridLinks instead of allocating it.
                    gridLinks = new int[4][256];
                    tileData2 = new byte[7][];
                    grid = new int[7][];
                    colBuffer = new int[7];
                    indexBuf = new int[7];
                    return;
                case 5:
                    // Only the first run goes on to the default garbage-collect and sleep. Later
                    // runs return at once.
                    if (!firstRun) {
                        return;
                    }
                    break;
                case 7:
                    loadTextData();
                    return;
                case 9:
                    return;
                case 11:
                    background = loadImage(texts[529], 0, false);
                    ballImage = loadImage(texts[530], 0, false);
                    digitImage2 = loadImage(texts[531], 0, false);
                    backgroundImage2 = loadImage(texts[532], 0, false);
                    background2 = loadImage(texts[533], 0, false);
                    digitImage5 = loadImage(texts[534], 0, false);
                    bgImage2 = loadImage(texts[535], 0, false);
                    digitSmall0 = loadImage(texts[542], 0, false);
                    digitSmall1 = loadImage(texts[543], 0, false);
                    digitSmall2 = loadImage(texts[544], 0, false);
                    digitSmall3 = loadImage(texts[545], 0, false);
                    digitSmall4 = loadImage(texts[546], 0, false);
                    cursorImage3 = loadImage(texts[547], 0, false);
                    arrowImage = loadImage(texts[548], 0, false);
                    return;
                case 13:
                    return;
                case 15:
                    return;
                case 19:
                    return;
                case 21:
                    return;
                case 23:
                    cardsImage = loadImage(texts[541], 0, false);
                    return;
                case 25:
                    cursorImage = loadImage(texts[519], 0, false);
                    // Dropped only after the last image of this sequence is loaded, because
                    // loadImage reads its palettes through gridLinks.
                    gridLinks = null;
                    return;
                case 27: {
                    // The resource "/a" is read into a buffer of exactly 1783 bytes, and two
                    // sections are taken from it.
                    byte[] packed = new byte[1783];
                    loadResource("/a", packed);
                    loadSection(packed, 0);
                    loadSection(packed, 1);
                    return;
                }
                case 29:
                    rows = 0;
                    GameState.phase = 11;
                    GameState.soundOn = false;
                    GameState.musicOn = false;
                    GameState.vibrate = true;
                    GameState.showHud = false;
                    GameState.showMenu = false;
                    return;
                case 31:
                    matchPaused = false;
                    // The first pass ends on screen 8 and clears both first-run flags, so this
                    // branch runs once per session.
                    if (firstRun) {
                        soundEnabled = GloftGLMH.soundEnabled;
                        setScreen(8);
                        playSound2(10);
                        firstRun2 = false;
                        firstRun = false;
                        System.gc();
                        return;
                    }
                    if (GameState.homeTeam != null && GameState.homeTeam.units[0] != null) {
                        // Clears stateFlag on all 11 units of both teams. Team B's array is
                        // assumed to hold 11 non-null units whenever team A's first unit exists.
                        for (int i = 0; i < 11; ++i) {
                            Unit unit = GameState.homeTeam.units[i];
                            GameState.awayTeam.units[i].stateFlag = (unit.stateFlag = 0);
                        }
                    }
                    setScreen(2);
                    // loadStage turns difficulty3 1 into 0 and records that in isAltSprite.
                    // Setting it back to 1 here keeps the choice for the next stage.
                    if (isAltSprite) {
                        difficulty3 = 1;
                    }
                    setScreen2(frameDelay);
                    return;
                default:
                    System.gc();
                    Thread.sleep(10L);
                    break;
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Drops every level image, buffer and cached pack, and releases the level sprites, so the next
     * stage load starts from a collected heap. Sprite 7 only loses its frames and is not released.
     * Any reference still held elsewhere keeps its image alive.
     */
    private static void releaseImages() {
        try {
            cursorImage = null;
            tileData2 = null;
            grid = null;
            indexBuf = null;
            colBuffer = null;
            if (Sprite.sprites[1] != null) {
                Sprite.sprites[1].release();
            }
            if (Sprite.sprites[3] != null) {
                Sprite.sprites[3].release();
            }
            if (Sprite.sprites[20] != null) {
                Sprite.sprites[20].release();
            }
            if (Sprite.sprites[21] != null) {
                Sprite.sprites[21].release();
            }
            if (Sprite.sprites[15] != null) {
                Sprite.sprites[15].release();
            }
            if (Sprite.sprites[18] != null) {
                Sprite.sprites[18].release();
            }
            // Sprite 7 is dereferenced without a null check, so slot 7 must always be populated.
            if (Sprite.sprites[7].frames != null) {
                Sprite.sprites[7].frames = null;
            }
            if (barSprite != null) {
                barSprite.release();
            }
            Sprite.frameLookup = null;
            tileImages = null;
            tileData3 = null;
            frameImage = null;
            background = null;
            cardsImage = null;
            coinImage = null;
            bannerImage2 = null;
            cursorOff = null;
            ballImage = null;
            digitImage2 = null;
            backgroundImage2 = null;
            background2 = null;
            digitImage5 = null;
            bgImage2 = null;
            offscreenGraphics3 = null;
            digitSmall0 = null;
            digitSmall1 = null;
            digitSmall2 = null;
            digitSmall3 = null;
            digitSmall4 = null;
            cursorImage3 = null;
            arrowImage = null;
            overlayImage2 = null;
            tileFlags = null;
            mapImage = null;
            mapGraphics = null;
            mapImage2 = null;
            mapImage3 = null;
            overlayImage2 = null;
            iconGraphics = null;
            clipGraphics = null;
            textOffsets = null;
            scoreTable = null;
            errorMessage2 = null;
            statusMessage = null;
            messageText = null;
            for (int i = 0; i < 8; ++i) {
                chunkData[i] = null;
            }
            System.gc();
            Thread.sleep(10L);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Builds a stage one step per call, driven by frameTick. Each case loads one or two resources
     * so no single frame stalls for long. Ticks with no case only collect garbage and sleep.
     */
    private static void loadStage() {
        try {
            resetKeys();
            switch (frameTick) {
                case 1: {
                    ++prevAnimState;
                    Unit.animOffsetX = 0;
                    deadline = 0L;
                    fadeIn = false;
                    firstEntry = false;

                    // A value of 3 means "pick at random" and is replaced by 0 to 2. The same
                    // holds for difficulty2 (3) and colorSet (4).
                    if (difficulty3 == 3) {
                        difficulty3 = randomRange(0, 2);
                    }

                    // Mode 2 always forces difficulty2 to 0. Otherwise the non-zero variants can
                    // only appear once prevAnimState has reached 4. Then a roll of 1 gives 1, a
                    // roll of 0 or 5 (divisible by 5) gives 2, and any other roll gives 0.
                    if (rows == 2) {
                        difficulty2 = 0;
                    } else if (difficulty2 == 3) {
                        int num = 0;
                        if (prevAnimState >= 4) {
                            int rand = randomRange(0, 9);

                            if (rand == 1) {
                                num = 1;
                            } else if (rand % 5 == 0) {
                                num = 2;
                            }
                        }
                        difficulty2 = num;

                        if (num == 0) {
                            colorSetting = 0;
                        } else if (difficulty2 == 1) {
                            colorSetting = 4;
                        } else {
                            colorSetting = 5;
                        }
                    }

                    // colorSetting 5 means random: on one coin flip it is 0, otherwise a fresh
                    // value from 0 to 4.
                    if (colorSetting == 5) {
                        colorSetting = (randomRange(0, 1) == 0 ? 0 : randomRange(0, 4));
                    }

                    buildCardImages();
                    if (alternateRemap) {
                        // The icon names must be copied out before the loop below clears
                        // itemNames2. cardIndexes is mapped through fixedRemapTable or cellValues
                        // first, depending on the mode.
                        menuItems[0] = itemNames2[chapterTargets[cardIndexes[0]]];
                        menuItems[1] = itemNames2[chapterTargets[cardIndexes[1]]];
                    } else if (competitionKind == 0) {
                        menuItems[0] = itemNames2[cardIndexes[0]];
                        menuItems[1] = itemNames2[cardIndexes[1]];
                    } else {
                        menuItems[0] = itemNames2[entityValues[cardIndexes[0]]];
                        menuItems[1] = itemNames2[entityValues[cardIndexes[1]]];
                    }

                    displayScore = randomRange(1, 5);
                    // Ranges by difficulty2: 0 gives 20 to 30, 1 gives 0 to 5, 2 gives 6 to 19.
                    scoreStep = (difficulty2 == 0) ? randomRange(20, 30) : ((difficulty2 == 1) ? randomRange(0, 5) : randomRange(6, 19));

                    for (int i = 0; i < itemNames2.length; ++i) {
                        itemNames2[i] = null;
                    }

                    // Releases the previous stage's resources only after the values above are
                    // settled. The following ticks then reload them.
                    releaseImages();
                    initParticles();
                    return;
                }
                case 3:
                    // The 256x336 off-screen image, with its Graphics, is kept in logo and
                    // logoGraphics.
                    mapGraphics = (mapImage = Image.createImage(256, 336)).getGraphics();
                    return;
                case 5:
                    mapImage3 = Image.createImage(ResourceLoader.open(texts[520 + ((difficulty3 != 2) ? 0 : 1)]));
                    return;
                case 7:
                    Sprite.sprites[10].load(texts[503]);
                    scrollDirection = (randomRange(0, 9) < 5) ? -1 : 1;
                    scrollSpeed = randomRange(40, 60);
                    // Only when scrolling in the -1 direction does particleCount get the fixed
                    // value 2. Otherwise it equals scrollSpeed (40 to 60).
                    particleCount = (scrollDirection == -1) ? 2 : scrollSpeed;
                    return;
                case 9: {
                    String str = texts[522 + ((difficulty3 != 2) ? 0 : 1)];
                    // The palette index combines both difficulties unless difficulty3 is 2, which
                    // selects the second resource. Example: difficulty3 1 and difficulty2 2 give
                    // palette 3*1+2 = 5.
                    mapImage2 = loadImage(str, (difficulty3 != 2) ? (3 * difficulty3 + difficulty2) : difficulty2, false);
                    return;
                }
                case 11: {
                    int variant = (difficulty3 != 2) ? 0 : 1;
                    int num2;
                    // Layout of "/o": an unsigned short count, then count*4 bytes of ints.
                    // Skipping by the first of those ints passes the first block. A second count
                    // and offset table follow. Variant 1 also skips by its first offset. After a
                    // 12-byte header, the data length is that variant's offset minus 12 minus the
                    // bytes already skipped.
                    DataInputStream dataInputStream = new DataInputStream(ResourceLoader.open("/o"));
                    byte[] array = new byte[(num2 = dataInputStream.readUnsignedShort()) << 2];
                    dataInputStream.readFully(array);
                    dataInputStream.skipBytes(readInt(array, 0));
                    num2 = dataInputStream.readUnsignedShort();
                    byte[] offsets = new byte[num2 << 2];
                    dataInputStream.readFully(offsets);
                    int skipped;
                    if (variant > 0) {
                        skipped = readInt(offsets, 0);
                        dataInputStream.skipBytes(skipped);
                    } else {
                        skipped = 0;
                    }
                    dataInputStream.skip(12L);
                    tileFlags = new byte[readInt(offsets, variant << 2) - 12 - skipped];
                    dataInputStream.readFully(tileFlags);
                    // The camera's limits: the map less one screen.
                    startRow = 2639;
                    startCol = 1087;
                    dataInputStream.close();
                    // Records whether difficulty3 was 1 and then treats it as 0 for loading.
                    // clearLevelResources restores 1 from isAltSprite.
                    if (isAltSprite = (difficulty3 == 1)) {
                        difficulty3 = 0;
                        return;
                    }
                    break;
                }
                case 13:
                    Sprite.sprites[18].load(texts[511]);
                    Sprite.sprites[1].load(texts[494]);
                    if (colorSet == 4) {
                        colorSet = randomRange(0, 3);
                    }
                    Sprite.sprites[3].load(texts[496]);
                    Actor.rightWall.setFrame(1, true);
                    Actor.leftWall.setFrame(0, true);
                    Sprite.sprites[20].load(texts[513]);
                    Sprite.sprites[21].load(texts[514]);
                    if (difficulty3 == 0) {
                        Sprite.sprites[15].load(texts[508]);
                        Actor.mineC.screenX = 751;
                        Actor.mineC.screenY = 671;
                    } else {
                        Sprite.sprites[15].load(texts[518]);
                        Actor.mineC.screenX = 0;
                        Actor.mineC.screenY = 655;
                    }
                    Actor.mineC.frame = 0;

                    // These sprite kinds were just reloaded, so cars using them re-apply their
                    // current frame. updateActors handles the other kinds.
                    for (int b = 0; b < Actor.spawnCount; ++b) {
                        if (Actor.carsById[b].kind == 3 || Actor.carsById[b].kind == 1 || Actor.carsById[b].kind == 20 || Actor.carsById[b].kind == 21 || Actor.carsById[b].kind == 15 || Actor.carsById[b].kind == 17 || Actor.carsById[b].kind == 18) {
                            Actor.carsById[b].setFrame(Actor.carsById[b].frame, true);
                        }
                    }
                    break;
                case 15:
                    if (null == barSprite) {
                        barSprite = new Sprite();
                    }
                    barSprite.id = 50;
                    barSprite.load(texts[536]);
                    return;
                case 17:
                    scoreTable = new short[2580];
                    Sprite.sprites[1].reset();
                    // Must follow the sprite reset. Slot 101 of the frame lookup points at the
                    // first frame of sprite 2 for the chosen colorSetting.
                    Sprite.frameLookup[101] = Sprite.sprites[2].frames[colorSetting][0];
                    return;
                case 19: {
                    if (rows != 0 && rows != 3 && rows != 6) {
                        break;
                    }
                    loadFrames("/t");
                    int[][] arrayOfInt = new int[8][];
                    (arrayOfInt[0] = new int[3])[0] = 0;
                    arrayOfInt[0][1] = 0;
                    arrayOfInt[0][2] = 1;
                    (arrayOfInt[1] = new int[297])[294] = 21;
                    arrayOfInt[1][295] = 14;
                    arrayOfInt[1][296] = 1;
                    // The scan length of 21 equals the width, so rows are packed with no gaps.
                    cursorImage2.getRGB(arrayOfInt[1], 0, 21, 0, 0, 21, 14);
                    arrayOfInt[1] = scaleTileRow(arrayOfInt[1], 30);
                    (arrayOfInt[2] = new int[3])[0] = 0;
                    arrayOfInt[2][1] = 0;
                    arrayOfInt[2][2] = 1;
                    (arrayOfInt[3] = new int[297])[294] = 21;
                    arrayOfInt[3][295] = 14;
                    arrayOfInt[3][296] = 1;
                    cursorImage2.getRGB(arrayOfInt[3], 0, 21, 0, 0, 21, 14);
                    arrayOfInt[3] = scaleTileRow(arrayOfInt[3], 30);
                    (arrayOfInt[4] = new int[3])[0] = 0;
                    arrayOfInt[4][1] = 0;
                    arrayOfInt[4][2] = 1;
                    (arrayOfInt[5] = new int[297])[294] = 21;
                    arrayOfInt[5][295] = 14;
                    arrayOfInt[5][296] = 1;
                    cursorImage2.getRGB(arrayOfInt[5], 0, 21, 0, 14, 21, 14);
                    arrayOfInt[5] = scaleTileRow(arrayOfInt[5], 30);
                    (arrayOfInt[6] = new int[3])[0] = 0;
                    arrayOfInt[6][1] = 0;
                    arrayOfInt[6][2] = 1;
                    (arrayOfInt[7] = new int[297])[294] = 21;
                    arrayOfInt[7][295] = 14;
                    arrayOfInt[7][296] = 1;
                    cursorImage2.getRGB(arrayOfInt[7], 0, 21, 0, 14, 21, 14);
                    arrayOfInt[7] = scaleTileRow(arrayOfInt[7], 30);
                    buildTileImages(arrayOfInt);
                    loadTile(0, 2);
                    return;
                }
                case 21:
                    bannerImage2 = loadImage(texts[526], 0, false);
                    return;
                case 23:
                    frameImage = loadImage(texts[537], 0, false);
                    cursorOn = loadImage(texts[540], 0, false);
                    return;
                case 25:
                    return;
                case 27:
                    cursorOff = loadImage(texts[539], 0, false);
                    // lastImageWidth and lastImageHeight hold the size of the image loadImage just
                    // decoded, so this must directly follow the cursorOff load.
                    cameraX = kindIndex;
                    cameraY = stageIndex;
                    return;
                case 29:
                    coinImage = loadImage(texts[525], 0, false);
                    return;
                case 31:
                    return;
                case 35:
                    cardsImage = loadImage(texts[541], 0, false);
                    return;
                case 37:
                    (iconGraphics = (overlayImage2 = Image.createImage(32, 22)).getGraphics()).setClip(0, 0, 32, 22);
                    iconGraphics.setColor(0);
                    iconGraphics.fillRect(0, 0, 32, 22);
                    (clipGraphics = Image.createImage(87, 7).getGraphics()).setColor(0);
                    clipGraphics.fillRect(0, 0, 87, 7);
                    return;
                case 39:
                    keyRepeatTicks = GameState.homeTeam.formation;
                    awayFormation = GameState.awayTeam.formation;
                    GameState.homeTeam.loadFormation(keyRepeatTicks);
                    GameState.awayTeam.loadFormation(awayFormation);
                    setScreen(10);
                    // frameTick is set back to 38 here instead of moving past this case.
                    frameTick = 38;
                    return;
                default:
                    System.gc();
                    Thread.sleep(10L);
                    break;
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    private static void drawActor(int index, int pose) {
        // The actor is cached and rebuilt only when a different index is requested. Its kind and
        // sheet are index+23, and its resource name is texts[index+550].
        if (actor == null || actor.kind != index + 23) {
            actor = new Actor();
            actor.kind = index + 23;
            actor.sprite = new Sprite();
            actor.sprite.id = index + 23;
            actor.sprite.load(texts[index + 550]);
        }

        if (pose == 0) {
            actor.setFrame(1, false);
            actor.advanceFrame();
        } else {
            actor.setFrame(0, true);
        }

        actor.sprite.draw(graphics, 120, 120, false, false, actor.frameFlags, pose);
    }

    // Decodes a packed palette image. With banded set, the image is built in strips of at
    // most 4800 pixels. "cup" resources keep their palettes and raw data instead of an image.
    private static Image loadImage(String path, int palette, boolean banded) {
        try {
            DataInputStream stream = new DataInputStream(ResourceLoader.open(path));
            stream.skipBytes(8);
            int width = readCount(stream);
            int height = readCount(stream);
            stream.skipBytes(10);
            int bandHeight = height;
            // Banding bounds the pixel buffer at 4800 ints. Example: width 240 gives bands of
            // 4800/240 = 20 rows, so bandSize is 4800.
            if (banded && width * bandHeight > 4800) {
                bandHeight = 4800 / width;
            }
            int bandSize;
            int[] pixels = new int[bandSize = bandHeight * width];
            Image image = null;
            if (banded) {
                image = Image.createImage(width, height);
            }
            int paletteCount = stream.readUnsignedByte();
            int colorCount = stream.readUnsignedByte();
            // Example: colorCount 16 gives shift 4 and mask 15, so a byte's low 4 bits are the
            // color and the high 4 bits are the run. colorCount 1 gives shift 0 and mask 0.
            int rest = colorCount - 1;
            int mask = 1;
            int shift = 0;
            // number of bits needed for a color index
            while (rest != 0) {
                rest >>= 1;
                mask <<= 1;
                shift++;
            }
            mask--;
            // In mode 5, gridLinks is not allocated but reused, so the existing table must already
            // have enough rows and columns for this file.
            if (mode != 5) {
                gridLinks = new int[paletteCount][];
            }
            // A "cup" path must be exactly 13 characters with "cup" after the first character. Its
            // fifth character, '1' to '7', selects slots 0 to 6 of the arrays created in
            // clearLevelResources.
            if (path.length() == 13 && path.substring(1, 4).equals("cup")) {
                int cup = path.charAt(4) - '1';
                grid[cup] = new int[paletteCount * colorCount];
                indexBuf[cup] = colorCount;
            }
            for (int n = 0; n < paletteCount; n++) {
                if (mode != 5) {
                    gridLinks[n] = new int[colorCount];
                }
                for (int b = 0; b < colorCount; b++) {
                    int color;
                    // Any color whose alpha byte is zero is stored as 0, so fully transparent
                    // entries compare equal.
                    if (((color = readInt(stream)) & 0xFF000000) == 0) {
                        color = 0;
                    }
                    gridLinks[n][b] = color;
                    if (path.length() == 13 && path.substring(1, 4).equals("cup")) {
                        grid[path.charAt(4) - '1'][n * colorCount + b] = color;
                    }
                }
            }
            int format = readCount(stream);
            int dataLength = readCount(stream);
            if (path.length() == 13 && path.substring(1, 4).equals("cup")) {
                int cup = path.charAt(4) - '1';
                colBuffer[cup] = shift;
                tileData2[cup] = new byte[dataLength];
                stream.readFully(tileData2[cup]);
                stream.close();
                // Cup resources keep their palettes, index bit width and raw packed bytes for
                // later use. No Image is built, so callers get null.
                return null;
            }
            int pos = 0;
            int total = width * height;
            int bandY = 0;
            if (banded) {
                if (format == 25840) {
                    // color index in the low bits, run length in the high bits
                    while (pos < total) {
                        int b = stream.readUnsignedByte() & 0xFF;
                        int color = gridLinks[palette][b & mask];
                        // run counts extra pixels: the loop writes run+1 copies. Example with
                        // shift 4: byte 0x35 writes 4 pixels of color index 5.
                        int run = b >> shift;
                        while (run-- >= 0) {
                            int slot = pos % bandSize;
                            pixels[slot] = color;
                            pos++;
                            // A band is flushed when its last slot is filled or the image ends.
                            // The final band is still drawn at full bandHeight, with leftover
                            // pixels from the previous band below the real end.
                            if (slot != bandSize - 1 && pos != total) {
                                continue;
                            }
                            Image band = Image.createRGBImage(pixels, width, bandHeight, true);
                            image.getGraphics().drawImage(band, 0, bandY, 0);
                            bandY += bandHeight;
                        }
                    }
                }
            } else if (format == 25840) {
                while (pos < total) {
                    int b = stream.readUnsignedByte() & 0xFF;
                    int color = gridLinks[palette][b & mask];
                    int run = b >> shift;
                    while (run-- >= 0) {
                        pixels[pos++] = color;
                    }
                }
            } else if (format == 10225) {
                // bytes above 127 start a run of the following color index
                while (pos < total) {
                    int b;
                    // A byte above 127 gives a run of (byte-128) pixels of the next byte's color
                    // index. Example: 0x83 0x02 writes 3 pixels of index 2. Smaller bytes are
                    // single literal indexes.
                    if ((b = stream.readUnsignedByte() & 0xFF) > 127) {
                        int color = gridLinks[palette][stream.readUnsignedByte() & 0xFF];
                        int run = b - 128;
                        while (run-- > 0) {
                            pixels[pos++] = color;
                        }
                    } else {
                        pixels[pos++] = gridLinks[palette][b];
                    }
                }
            } else if (format == 22258) {
                // bytes above 127 start literal indexes, others a run of one index
                while (pos < total) {
                    int b;
                    // This is the reverse of the format above. A byte above 127 is followed by
                    // (byte-128) literal indexes. A smaller byte repeats the next index that many
                    // times, so 0 writes nothing.
                    if ((b = stream.readUnsignedByte() & 0xFF) > 127) {
                        b -= 128;
                        while (b-- > 0) {
                            pixels[pos++] = gridLinks[palette][stream.readUnsignedByte() & 0xFF];
                        }
                    } else {
                        int color = gridLinks[palette][stream.readUnsignedByte() & 0xFF];
                        while (b-- > 0) {
                            pixels[pos++] = color;
                        }
                    }
                }
            }
            // The palette table stays available after decoding only in modes 5 and 6.
            if (mode != 5 && mode != 6) {
                gridLinks = null;
            }
            stream.close();
            kindIndex = width;
            stageIndex = height;
            if (!banded) {
                image = Image.createRGBImage(pixels, width, height, true);
            }
            System.gc();
            return image;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static void updateActors() {
        // animKey is derived from stage byte 2. Example: value 2 gives 2*3+6 = 12.
        blinkTimer = directionSteps[2] * 3 + 6;
        for (int b = 0; b < Actor.spawnCount; b++) {
            // Every car is rebound to the shared sprite of its kind before frames are re-applied.
            // Kinds skipped here are the ones loadStage refreshes itself, plus kind 10.
            Actor.carsById[b].sprite = Sprite.sprites[Actor.carsById[b].kind];

            if (Actor.carsById[b].kind != 3 && Actor.carsById[b].kind != 1 && Actor.carsById[b].kind != 20 && Actor.carsById[b].kind != 21 && Actor.carsById[b].kind != 10 && Actor.carsById[b].kind != 15 && Actor.carsById[b].kind != 17 && Actor.carsById[b].kind != 18) {
                Actor.carsById[b].setFrame(Actor.carsById[b].frame, true);
            }
        }
    }

	

	private static void loadSection(byte[] data, int section)
    {
        // The data starts with a short count N followed by N shorts of section offsets, so section
        // content begins at 2 + 2*N; with N = 8 that is byte 18.
        int index = 2 + (readShort(data, 0) << 1);
        if(section != 0)
            index += readShort(data, 2 + (section - 1 << 1));
        if(section == 0)
        {
            byte byte0;
            // Counts are read as signed bytes, so a count byte of 0x80 or above is negative and
            // the array allocation throws NegativeArraySizeException.
            tileData = new byte[byte0 = data[index++]][][];
            for(int j = 0; j < byte0; j++)
            {
                byte byte1;
                tileData[j] = new byte[byte1 = data[index++]][];
                for(int k = 0; k < byte1; k++)
                {
                    // Each tile record is a fixed 8 bytes copied as a block, so index advances by
                    // exactly 8 per record.
                    tileData[j][k] = new byte[8];
                    System.arraycopy(data, index, tileData[j][k], 0, 8);
                    index += 8;
                }
            }

        } else
        if(section == 1)
        {
            byte byte2;
            tileData3 = new short[byte2 = data[index++]][];
            for(int l = 0; l < byte2; l++)
            {
                short word0;
                // Inner lengths in this section are shorts, not bytes, so each row may hold more
                // than 127 values; every value takes 2 bytes.
                tileData3[l] = new short[word0 = readShort(data, index)];
                index += 2;
                for(int j1 = 0; j1 < word0; j1++)
                {
                    tileData3[l][j1] = readShort(data, index);
                    index += 2;
                }

            }

        } else
        if(section >= 2 && section <= 7)
        {
            byte byte3;
            // Sections 2 to 7 share one layout, a byte length then that many raw bytes; 6 and 7
            // are read but their result is dropped by the early returns.
            byte abyte0[] = new byte[byte3 = data[index++]];
            System.arraycopy(data, index, abyte0, 0, byte3);
            if(section == 2)
                fontWidths = abyte0;
            else
            if(section == 3)
                directionSteps = abyte0;
            else
            if(section == 4)
                matchLengths = abyte0;
            else
            if(section == 5)
                entityTypes = abyte0;
            else
            if(section == 6)
                return;
            if(section == 7)
                return;
        } else
        if(section == 8)
        {
            byte byte4;
            // Row sizes are stored as a byte count followed by that many shorts.
            entityY = new short[byte4 = data[index++]];
            for(int i1 = 0; i1 < byte4; i1++)
            {
                entityY[i1] = readShort(data, index);
                index += 2;
            }

        }
    }

private static int readCount(DataInputStream stream) throws IOException
{
    // Reads an unsigned 16-bit little-endian value; masking each byte with 0xFF stops sign
    // extension, so bytes 0x34, 0x12 give 0x1234 and 0xFF, 0xFF give 65535 rather than -1.
    return stream.readByte() & 0xFF | (stream.readByte() & 0xFF) << 8;
}

private static int readInt(DataInputStream stream) throws IOException
{
    // Reads a 32-bit little-endian int from four unsigned bytes; the top byte shifted by 24 sets
    // the sign, so 0xFF in the last byte gives a negative result.
    return stream.readByte() & 0xFF | (stream.readByte() & 0xFF) << 8 | (stream.readByte() & 0xFF) << 16 | (stream.readByte() & 0xFF) << 24;
}

private static int computeLayout(int a, int b, int c, int d, boolean flag)
    {
        if(isHeld(a) || isHeld(b))
        {
            // Adding d before the modulo keeps the result non-negative when stepping back from 0,
            // so with c = 0 and d = 5 a back press gives (0 - 1 + 5) % 5 = 4, wrapping to the last
            // entry.
            c = c + (isHeld(a) ? -1 : 1) + d;
            c %= d;
            // Only a step that actually moved the value sets isActive, and only when the caller
            // asks for it; isActive is never cleared here.
            if(flag)
                redrawPanel = true;
        }
        return c;
    }

private static void drawTitle(String text)
    {
        graphics.setClip(0, 0, 240, 320);
        if(screen != 113)
        {
            drawOutline(6, 77, 226, 160, 4, 0x6C6973);
            drawPanelBox(6, 77, 226, 160, 4, 0xD2D2D6, true);
        }
        graphics.setClip(6, 93, 226, 138);
        graphics.setColor(0xFFFFFF);
        // hoverIndex is the text's vertical scroll position, lowered by 2 pixels per call.
        int i = drawTextBlockStyled(text, screen != 121 ? 120 : 24, hoverIndex, 12, screen != 121 ? 2 : 1, 0, -1, false, true);
        hoverIndex -= 2;
        // Once the last of the i lines (12 pixels each) has scrolled above the panel top at 77,
        // scrolling restarts at 247, just below the panel bottom.
        if(hoverIndex + i * 12 < 77)
            hoverIndex = 247;
	}

	private static void paintBoard() {
        int i1 = 76;
        if(redrawPanel)
        {
            drawPanelBox(6, 35, 124, 14, 4, 0xD2D2D6, false);
            if(background != null)
                drawCardFace(graphics, competitionKind == 0 ? cardIndexes[0] : (int) entityValues[cardIndexes[0]], 9, 37);
            else
                drawCardImage(0, 9, 37, 0);
            drawString(graphics, itemNames2[0], 34, 39, 1, 1, 5);
            drawOutline(2, 71, 132, 197, 4, 0x6C6973);
            graphics.setColor(0xE6E6EA);
            graphics.fillRect(6, 74, 129, 196);
            int k = stringWidth("99%", 2);
            // Eleven rows are drawn starting at focusSlot; rows past index 10 belong to the second
            // group of slots and get a grey band.
            for(int k2 = dirty2; k2 < dirty2 + 11; k2++)
            {
                graphics.setClip(0, 0, 240, 320);
                if(k2 > 10)
                {
                    graphics.setColor(0xA5A5A7);
                    graphics.setColor(0xA5A5A7);
                    graphics.fillRect(6, i1 - 3, 129, 17);
                } else
                if(GameState.homeTeam.units[k2].status == 1)
                {
                    graphics.setColor(0x737373);
                    graphics.fillRect(6, i1 - 3, 129, 17);
                }
                if(screen == 51)
                {
                    int j3 = 0;
                    int l3 = 0;
                    int j4 = 0;
                    if(k2 == swapSource)
                    {
                        j4 = 0xFF4E6A;
                        l3 = 0x750013;
                        j3 = 0xE10024;
                    } else
                    if(k2 == cursor && (!firstEntry || matchPaused))
                    {
                        j4 = 0xFEA063;
                        l3 = 0x943C02;
                        j3 = 0xFF6C0C;
                    }
                    if(j3 != 0)
                    {
                        graphics.setColor(j4);
                        graphics.drawLine(6, i1 - 3, 134, i1 - 3);
                        graphics.setColor(l3);
                        graphics.drawLine(6, (i1 - 3) + 18 - 2, 134, (i1 - 3) + 18 - 2);
                        graphics.setColor(j3);
                        graphics.fillRect(6, i1 - 2, 129, 15);
                    }
                }
                // Slot values are kept modulo 42, so values 42 and above map back into the same
                // 0-41 card name and item range.
                int j5 = saveData[k2] % 42;
                String s = "";
                if(k2 >= 11)
                    for(int j6 = 0; j6 < 4; j6++)
                    {
                        // A zero in the low three bits of byte 7 selects text 225; otherwise the
                        // bit for j6 picks text 225 + j6. With j6 == 0 the shift amount is -1,
                        // which Java masks to 31, so that test reads bit 31 of a sign-extended
                        // byte.
                        if((selection[0 + k2 * 14 + 7] & 7) == 0 && j6 == 0)
                        {
                            s = texts[225];
                            break;
                        }
                        if((selection[0 + k2 * 14 + 7] & 1 << j6 - 1) != 0)
                        {
                            s = texts[j6 + 225];
                            break;
                        }
                    }
                else
                    s = texts[225 + GameState.sides[0].units[k2].line];
                int k6 = 5;
                if(k2 == swapSource)
                    k6 = 2;
                else
                if(k2 == cursor && (!firstEntry || matchPaused))
                    k6 = 1;
                else
                if(k2 > 10)
                    k6 = 6;
                else
                if(GameState.homeTeam.units[k2].status == 1)
                    k6 = 0;
                drawString(graphics, s, 7, i1 + 1, 2, 1, k6);
                drawString(graphics, playerTexts[0][j5], 27, i1 + 1, 2, 1, k6);
                textBuffer.delete(0, textBuffer.length());
                if(k2 < 11)
                {
                    int k5;
                    // The percentage is 99 minus half of power clamped to 0-99, so power 99 shows
                    // 50% and power 0 shows 99%; single digits get a leading zero so the
                    // right-aligned column stays even.
                    if((k5 = 99 - (saveData[k2] <= 10 ? clamp(GameState.homeTeam.units[k2].fatigue, 0, 99) >> 1 : 0)) < 10)
                        textBuffer.append('0');
                    textBuffer.append(k5);
                    textBuffer.append("%");
                } else
                if(matchPaused)
                    textBuffer.append("--%");
                else
                    textBuffer.append("99%");
                drawString(graphics, textBuffer.toString(), 133, i1 + 1, 2, 4, k6);
                int l5 = 136 - k - 6 - 12;
                // i1 is moved up a pixel for the icon cell and moved back after it, so row spacing
                // stays at 18.
                i1--;
                graphics.setClip(l5, i1, 12, 12);
                graphics.setColor(0);
                graphics.fillRect(l5, i1, 12, 12);
                byte byte0 = selection[0 + j5 * 14 + 4];
                if(k2 < 11 && saveData[k2] < 11 && GameState.homeTeam.units[k2].bookings > 0)
                {
                    // The icon strip holds 12-pixel frames stacked vertically, and shifting the
                    // draw y by -12*n inside a 12x12 clip shows frame n; marks choose frame 4 or
                    // 5, item byte 4 chooses frames 0 to 3.
                    graphics.drawImage(cardsImage, l5, i1 - 12 * (GameState.homeTeam.units[k2].bookings <= 1 ? 4 : 5), Graphics.TOP | Graphics.LEFT);
                } else
                if(byte0 == 0)
                    graphics.drawImage(cardsImage, l5, i1, Graphics.TOP | Graphics.LEFT);
                else
                if(byte0 == 1)
                    graphics.drawImage(cardsImage, l5, i1 - 12, Graphics.TOP | Graphics.LEFT);
                else
                if(byte0 == 2)
                    graphics.drawImage(cardsImage, l5, i1 - 24, Graphics.TOP | Graphics.LEFT);
                else
                    graphics.drawImage(cardsImage, l5, i1 - 36, Graphics.TOP | Graphics.LEFT);
                i1++;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                graphics.drawLine(6, (i1 + 18) - 4, 134, (i1 + 18) - 4);
                i1 += 18;
            }

            graphics.setColor(0xFFFFFF);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawLine(25, 74, 25, 269);
            int i6 = 136 - k - 7 - 12;
            graphics.drawLine(i6, 74, i6, 269);
            int l6 = 136 - k - 6;
            graphics.drawLine(l6, 74, l6, 269);
            graphics.setClip(0, 0, 240, 320);
            drawOutline(143, 71, 91, 197, 4, 0x6C6973);
            drawPanelBox(147, 75, 83, bgImage.getHeight(), 4, 0xEAE6EA, false);
            // Scales the image width by 320/256 and height by 281/256; for a 64x64 image that
            // gives 80 by 70.
            int i7 = bgImage.getWidth() * 320 >> 8;
            int j7 = bgImage.getHeight() * 281 >> 8;
            setRect((384 - i7) / 2, (77 - j7) + bgImage.getHeight(), i7, j7);
            graphics.drawImage(bgImage, 192, 77, Graphics.TOP | Graphics.HCENTER);
        }
        for(int l = 0; l < 11; l++)
        {
            Unit unit;
            int j4 = (unit = GameState.sides[0].units[l]).line;
            computeCursorPos(0, -(-(16) + (unit.gridX + 16) / 2 << 5), unit.gridY << 5);
            if(GameState.homeTeam.units[l].status == 0)
                drawButton(alarmTicks - 3, boardY - 3, j4, l == cursor && !firstEntry);
        }

        String s1 = "";
        int k1 = saveData[cursor] % 42;
        int k4;
        if(!redrawPanel)
        {
            graphics.setClip(172, 19, 32, 40);
            drawBackBuffer();
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xD2D2D6);
        graphics.fillArc(172, 51, 32, 16, 0, 360);
        Actor.playerCar.looping = true;
        Actor.playerCar.advanceFrame();
        // animFrame walks a 400-tick cycle in 50-tick steps, giving 0-7; values above 4 are folded
        // back as 8 - k4 with the sprite flipped, so the pose swings out and back.
        if((k4 = (animFrame + 200) % 400 / 50) > 4)
        {
            k4 = 8 - k4;
            Actor.playerCar.flip = true;
        } else
        {
            Actor.playerCar.flip = false;
        }
        Actor.playerCar.setFrame(k4 + 79, false);
        byte l4;
        if(firstEntry)
            l4 = 0;
        else
        if((selection[0 + k1 * 14 + 7] & 7) == 0)
            l4 = 2;
        else
            l4 = selection[k1 * 14 + 9];
        Actor.playerCar.sprite.draw(graphics, 188, 59, Actor.playerCar.flip, false, Actor.playerCar.frameFlags, l4);
        // Each set bit of item byte 6 adds one label from texts 230-237 to the scrolling hint.
        for(k4 = 0; k4 < 8; k4++)
            if((selection[k1 * 14 + 6] & 1 << k4) != 0)
                s1 = new StringBuffer().append(s1).append("  | ").append(texts[k4 + 230]).append(texts[457]).toString();

        int i5 = 0 + k1 * 14;
        if(!soundOn2)
        {
            if(!s1.equals(""))
            {
                String s2 = s1.trim();
                clipLeft = 149;
                clipRight = 229;
                Actor.goalCar.sprite.drawAnim(graphics, 13, 0, 148, 251, 0, 0);
                clipEnabled = true;
                hintWidth = drawString(graphics, s2, hintX, 258, 2, 17, 4);
                clipEnabled = false;
                // The hint scrolls 3 pixels left per frame and wraps to the right clip edge once
                // it has passed the left edge at 152.
                hintX -= 3;
                if(hintX + hintWidth < 152)
                {
                    hintX = clipRight;
                    loaded = true;
                }
            }
            if(redrawPanel)
            {
                drawPanelBox(147, 208, 83, 56, 4, 0xEAE6EA, false);
                drawStatChart(layer, 193, 173, cursor == 0 || cursor == 11);
                drawStatHexagon(193, 173, selection, i5, 1, 0xFFFFFF);
                if(swapSource != -1)
                {
                    int j1 = 0 + saveData[swapSource] % 42 * 14;
                    boolean flag = cursor == swapSource;
                    drawStatHexagonColored(193, 173, 2, selection, j1, 2, 0xFFFFFF, 0xBFF3);
                    if(!flag)
                        drawHexPreview(193, 173, selection, selection, j1, i5);
                }
                String s4 = "";
                for(int i4 = 0; i4 < 4; i4++)
                    if((selection[0 + k1 * 14 + 7] & 7) == 0 && i4 == 0)
                        s4 = new StringBuffer().append(s4).append(texts[225]).toString();
                    else
                    if((selection[0 + k1 * 14 + 7] & 1 << i4 - 1) != 0)
                    {
                        // This is a reference comparison, not a string equality test.
                        if(s4 != texts[466])
                            s4 = new StringBuffer().append(s4).append(' ').toString();
                        s4 = new StringBuffer().append(s4).append(texts[i4 + 225]).toString();
                    }

                drawString(graphics, s4, 188, 212, 2, 2, 5);
                byte type = selection[0 + k1 * 14 + 12];
                drawString(graphics, texts[124], 188, 224, 2, 2, 4);
                if(type != 0)
                    drawString(graphics, texts[type + 125 - 1], 188, 236, 2, 2, 7);
            } else
            {
                graphics.setClip(222, 168, 8, 11);
                drawBackBuffer();
                graphics.setClip(0, 0, 240, 320);
            }
            int frames = Actor.goalCar.sprite.getFrameCount(34);
            Actor.goalCar.sprite.drawAnim(graphics, 34, animFrame % frames, 222, 168, 0, 0);
        } else
        if(redrawPanel)
            drawStatsPanel(selection, i5, cursor == 0 || cursor == 11);
        if(!redrawPanel)
        {
            graphics.setClip(68, 58, 11, 10);
            drawBackBuffer();
            graphics.setClip(68, 276, 11, 10);
            drawBackBuffer();
        }
        drawItemAt(68, 172, 112, 0);
    }
        
    private static void drawStatsPanel(byte cardData[], int baseOffset, boolean swapText)
    {
        drawPanelBox(147, 142, 83, 120, 4, 0xEAE6EA, false);
        byte statFlags[] = directionSteps;
        int textIds[] = {
            175 + (swapText ? 2 : 0), 176, 174 + (swapText ? 0 : 4), 173, 180, 179
        };
        int viewOffset = baseOffset;
        if(swapSource != -1)
            viewOffset = 0 + saveData[swapSource] % 42 * 14;
        for(int i = 0; i < 6; i++)
        {
            drawString(graphics, texts[textIds[i]], 191, 144 + i * 20, 2, 2, 4);
            if(swapSource != -1)
            {
                int statColor = 4;
                // Each stat's color shows which side is higher: the own value drawn in color 7
                // when lower, the other in color 7 when lower than it.
                if(cardData[statFlags[i] + baseOffset] < cardData[statFlags[i] + viewOffset])
                    statColor = 7;
                int diff;
                if(cardData[statFlags[i] + baseOffset] > cardData[statFlags[i] + viewOffset])
                    diff = 7;
                else
                    diff = 4;
                // Stat bytes index costs from the end, so a stat of 0 shows 95 and 7 shows 60; a
                // stat outside 0-7 would index out of bounds.
                drawString(graphics, (new StringBuffer()).append("").append(costs[7 - cardData[statFlags[i] + viewOffset]]).toString(), 148, 156 + i * 20 - 2, 2, 1, diff);
                drawString(graphics, (new StringBuffer()).append("").append(costs[7 - cardData[statFlags[i] + baseOffset]]).toString(), 234, 156 + i * 20 - 2, 2, 4, statColor);
                int valueSelf = 3 + cardData[statFlags[i] + baseOffset];
                int valueOther = 3 + cardData[statFlags[i] + viewOffset];
                int j2 = valueSelf;
                byte byte0 = 41;
                int k2 = 156 + i * 20;
                // The 41-pixel bar is split in proportion to the two stats plus 3; stats 1 and 3
                // give 4 and 6, so l = 4*41/10 = 16 red and 25 green.
                int l = (j2 * byte0) / (j2 + valueOther);
                int i1 = byte0 - l;
                graphics.setClip(170, k2 - 1, 43, 6);
                graphics.setColor(0xFF0000);
                graphics.fillRect(171, k2, l, 4);
                graphics.setColor(65280);
                graphics.fillRect(171 + l, k2, i1, 4);
                graphics.setColor(0);
                graphics.drawLine(171 + l, k2 - 1, 171 + l, k2 + 4);
                graphics.drawRect(171, k2 - 1, 40, 5);
                graphics.setClip(0, 0, 240, 320);
            } else
            {
                drawString(graphics, (new StringBuffer()).append("").append(costs[7 - cardData[statFlags[i] + viewOffset]]).toString(), 148, 156 + i * 20 - 2, 2, 1, 4);
				drawBar(171, 156 + i * 20, 1, 10 - cardData[statFlags[i] + baseOffset]);
            }
        }

    }

    private static void drawBar(int x, int y, int height, int value)
    {
        int color = 0xFFFF00;
        graphics.setClip(170, y - 1, 43, 6);
        for(int i = 0; i < 10; i++)
        {
            if(i < value)
            {
                // Each filled segment lowers the color by 6144 (0x1800), taking green down from
                // 0xFF in 10 steps, so the bar fades from yellow toward red.
                graphics.setColor(color + i * -6144);
                graphics.fillRect(171 + (i << 2), y, 4, 4);
            }
            graphics.setColor(0);
            graphics.drawLine(171 + (i << 2), y, 171 + (i << 2), (y + 4) - 1);
        }

        graphics.setColor(0);
        graphics.drawLine(211, y - 1, 211, y + 4);
        graphics.drawRect(171, y - 1, 40, 5);
        graphics.setClip(0, 0, 240, 320);
    }

    static  void swapCards(int team, int cardA, int cardB) {
        // Each team owns 21 cards of 14 bytes, so team data is 294 bytes apart; card 3 of team 1
        // starts at 294 + 42 = 336.
        int cardIndexA = team * 294 + cardA * 14;
        int cardIndexB = team * 294 + cardB * 14;
        // Cards 0-10 are units on the field; 11 and up are reserve cards that only have table
        // data, so a reserve-to-field swap moves bytes and names instead of units.
        if(cardA < 11)
        {
            Unit unit = GameState.sides[team].units[cardA];
            if(cardB < 11)
                GameState.swapPieces(unit, GameState.sides[team].units[cardB]);
            else
            {
                byte tempByte;
                for(int iterator = 0; iterator < 14; iterator++)
                {
                    tempByte = selection[cardIndexA + iterator];
                    selection[cardIndexA + iterator] = selection[cardIndexB + iterator];
                    selection[cardIndexB + iterator] = tempByte;
                }

                String tempText;
                tempText = playerTexts[team][cardA];
                playerTexts[team][cardA] = playerTexts[team][cardB];
                playerTexts[team][cardB] = tempText;
                byte field_1;
                byte field_2;
                field_1 = -1;
                field_2 = -1;
                // The slot record is reordered too, except in mode 2 outside busy; if either card
                // is absent from the team's 21 entries, the index stays -1 and the array access
                // throws.
                if(mode != 2 || matchPaused)
                {
                    for(byte iterator = 0; iterator < 21; iterator++)
                    {
                        if(initialRecord[team * 21 + iterator] == cardA)
                        {
                            field_1 = iterator;
                        }
                        if(initialRecord[team * 21 + iterator] == cardB)
                        {
                            field_2 = iterator;
                        }
                    }

                    tempByte = initialRecord[team * 21 + field_1];
                    initialRecord[team * 21 + field_1] = initialRecord[team * 21 + field_2];
                    initialRecord[team * 21 + field_2] = tempByte;
                }
                unit.bookings = 0;
                unit.reset(matchMinute);
            }
            // Setting the stamp one minute back before scheduling makes the unit due at the
            // current minute.
            unit.stamp = matchMinute - 1;
            unit.schedule(matchMinute);
        }
    }

static void moveCard(int i, int j, int k)
    {
        // Swapping a card with itself or two reserve cards does nothing; the pair is then ordered
        // so j is the lower index.
        if(j == k || j >= 11 && k >= 11)
            return;
        if(j > k)
        {
            int l = j;
            j = k;
            k = l;
        }
        int i1 = i * 21;
        // Moving into the reserve is refused when the team has no base count left, the reserve
        // slot is empty (42 and above), or the field unit is hidden.
        if(k >= 11 && (baseCounts[i] == 0 || saveData[i1 + k] >= 42 || GameState.sides[i].units[j].status != 0))
            return;
        // With j < k, j * k % 11 == 0 holds only for j == 0 or k == 11; the second test then lets
        // through only j == 0 with k == 11, so slot 0 can only be swapped with slot 11.
        if(j * k % 11 == 0 && (j + 11) * (k + 11) % 121 != 0)
            return;
        if(i == 1 || matchPaused)
            if(i != 1 && k < 11)
            {
                byte byte0 = saveData[j];
                byte byte1 = saveData[k];
                swapCards(0, j, k);
                if(byte0 >= 11)
                {
                    saveData[byte0] = (byte)k;
                    saveData[k] = byte0;
                    saveData[j] = byte1 >= 11 ? byte1 : (byte)j;
                }
                if(byte1 >= 11)
                {
                    saveData[byte1] = (byte)j;
                    saveData[j] = byte1;
                    saveData[k] = byte0 >= 11 ? byte0 : (byte)k;
                }
                GameState.homeTeam.units[j].refresh(true);
                GameState.homeTeam.units[k].refresh(true);
            } else
            {
                byte byte2 = 0;
                // Counts reserve slots holding a field index or an empty marker; once more than
                // two exist, moving a field card into the reserve is refused.
                for(int k1 = 0; k1 < 10; k1++)
                {
                    if(saveData[i1 + 11 + k1] < 11 || saveData[i1 + 11 + k1] >= 42)
                        byte2++;
                    if(byte2 > 2)
                        break;
                }

                if(byte2 > 2 && saveData[i1 + j] < 11 && saveData[i1 + k] > 10)
                    return;
                byte byte4;
                // A slot pointing into the reserve is first restored from that reserve entry, and
                // the entry resets to point at itself, so no two slots share one card.
                if((byte4 = saveData[i1 + j]) > 10 && byte4 != k)
                {
                    saveData[i1 + j] = saveData[i1 + byte4];
                    saveData[i1 + byte4] = byte4;
                }
                if(byte4 != k && saveData[i1 + k] < 11)
                {
                    swapCards(i, saveData[i1 + j], saveData[i1 + k]);
                } else
                {
                    byte byte3 = saveData[i1 + j];
                    saveData[i1 + j] = saveData[i1 + k];
                    saveData[i1 + k] = byte3;
                }
                selectedIndex = i;
            }
        else
            swapCards(i, j, k);
    }

    public static void sortHand(int team) {
        int cardCount = baseCounts[team];
        int slotIdx = team * 21;
        for(int i = 0; i < 10; i++)
        {
            if(saveData[slotIdx + 11 + i] < 11)
            {
                // Reserve entries that point to field slots are taken in order into flagBuf and
                // choiceIndices, counting baseCounts down; a fourth one would write into the next
                // team's range.
                flagBuf[team * 3 + 3 - baseCounts[team]] = saveData[slotIdx + 11 + i];
                choiceIndices[team * 6 + 6 - baseCounts[team]] = saveData[slotIdx + 11 + i];
                baseCounts[team]--;
                // Used entries become 53 + i, which is at least 42 and marks the slot empty for
                // the modulo-42 card lookup; other valid entries reset to their own index.
                saveData[slotIdx + 11 + i] = (byte)(i + 8 + 11 + 21 + 13);
            } else
            if(saveData[slotIdx + 11 + i] < 42)
                saveData[slotIdx + 11 + i] = (byte)(i + 11);
        }

        for(int j = 0; j < 11; j++)
        {
            if(saveData[slotIdx + j] > 10)
            {
                // Field slots that held reserve cards are recorded after the moves, counting down
                // from the starting count, and every field slot then points to itself again.
                choiceIndices[team * 6 + 3 - cardCount] = saveData[slotIdx + j];
                cardCount--;
            }
            saveData[slotIdx + j] = (byte)j;
        }

        return;
    }

	private static void drawSlotList()
	{
		graphics.setClip(0, 0, 240, 320);
		drawOutline(6, 55, 223, 159, 4, 7104883);
		drawPanelBox(6, 85, 223, 129, 4, 13816534, true);

		String s;

		if (competitionKind == 1)
		{
			int i = 0;
			// i is subtracted from 211 + playerLevel to choose the title text, so the text index
			// shifts by one between the two branches.
			if(screen == 115 && (gameMode3 != 3 || !secondLeg)) i = 4; else i = 3;

			if (!inLobby)
				s = texts[210];
			else
				s = texts[(211 + roundIndex) - i];
		}
		else
		{
			s = texts[29];
		}
		drawLabelButton(17, 64, s, 1, 1, false);
		scrollOffset = 0;
		// pairs holds four shorts per row, so row j starts at j << 2; counting stops at the first
		// row whose first entry is -1, or at boardSize / 2 rows.
		for (; scrollOffset < teamCount >> 1 && pathPoints[scrollOffset << 2] != -1; scrollOffset++);
		animFrame2 = hoverIndex;
		// animFrame2 walks down the list from hoverIndex; each row adds 23 pixels and each group
		// header adds 32 + 4, so rows outside 92..199 advance the position but are not drawn.
		for (int j = 0; j < scrollOffset; j++)
		{
			// A group header labelled A, B, C... is drawn before every second row, using j >> 1 as
			// the letter offset, only outside the lobby in mode 1.
			if (j % 2 == 0 && !inLobby && competitionKind == 1)
			{
				if ((animFrame2 += 32) > 80 + directionSteps[2] && animFrame2 < 199 - directionSteps[2])
				{
					drawString(graphics, texts[209] + " " + (char)(65 + (j >> 1)), 34, animFrame2 + 3, 2, 1, 5);
				}
				animFrame2 += 4;
			}
			if ((animFrame2 += 23) > 92 && animFrame2 < 199)
			{
				int k = 0;

				// k swaps which card of the pair is drawn on the left, so the left column and the
				// score order follow the viewing player in mode 3.
				if (gameMode3 == 3)
				{
					if (screen == 115)
					{
						k = secondLeg && roundIndex >= 3 ||
								roundIndex == 1 && !secondLeg ||
								roundIndex == 2 ||
								roundIndex == 7 ? 0: 1;
					} else
					{
						k = secondLeg && roundIndex < 6 ? 1: 0;
					}
				}
				// The selected card blinks: it is hidden for frames whose animFrame % 10 is 5..9.
				if (pathPoints[(j << 2) + k] != cardIndexes[0] || blinkTimer % 10 < 5)
				{
					drawCardFace(graphics, entityValues[pathPoints[(j << 2) + k]], 34, animFrame2);
					drawCardBorder(graphics, 34, animFrame2);
				}
				drawString(graphics, itemNames2[entityValues[pathPoints[(j << 2) + k]]], 60, animFrame2 + 3, 2, 1, 5);
				if (pathPoints[(j << 2) + (1 - k)] != cardIndexes[0] || blinkTimer % 10 < 5)
				{
					drawCardFace(graphics, entityValues[pathPoints[(j << 2) + (1 - k)]], 185, animFrame2);
					drawCardBorder(graphics, 185, animFrame2);
				}
				drawString(graphics, itemNames2[entityValues[pathPoints[(j << 2) + (1 - k)]]], 180, animFrame2 + 3, 2, 4, 5);
				if (screen == 115)
				{
					// The two scores are written in the same k-swapped order as the cards, so the
					// left score always belongs to the left card.
					drawString(graphics, new StringBuffer().append(pathPoints[(j << 2) + 2 + k]).append(texts[462]).append(pathPoints[(j << 2) + 3 - k]).toString(), 121, animFrame2 + 3, 2, 2, 5);
				} else
				{
					drawString(graphics, texts[463], 120, animFrame2 + 3, 2, 2, 5);
				}
			}
		}

		// hoverIndex drops one pixel per frame; once the list's bottom would pass y 56 it wraps
		// back to 191, giving a looping scroll. Example: 4 rows outside the lobby in mode 1 span 4
		// * 3 * 26 / 2 = 156 pixels.
		if (--hoverIndex + ((scrollOffset * (!inLobby && competitionKind == 1 ? 3 : 2)) * 26) / 2 < 56)
			hoverIndex = 191;
	}

	private static void drawSlotGrid()
	{
		short word8 = -1;

		graphics.setClip(0, 0, 240, 320);
		drawOutline(6, 55, 223, 159, 4, 7104883);
		drawPanelBox(6, 85, 223, 129, 4, 13816534, true);
		if (competitionKind == 4)
		{
			int i = 0;
			if(screen == 115 && (gameMode3 != 3 || !secondLeg)) i = 4; else i = 3;
			if (!inLobby)
				drawLabelButton(17, 64, texts[210], 1, 1, false);
			else
				drawLabelButton(17, 64, texts[(211 + roundIndex) - 15 - i], 1, 1, false);
		}

		scrollOffset = 0;
		// Low levels show a fixed 28 rows in groups of four, mid levels 8 rows in pairs, and
		// higher levels count live rows from pairs up to 4.
		if(roundIndex <= 14) {
			scrollOffset = 28;
		} else if(roundIndex <= 18) {
			scrollOffset = 8;
		} else {
			for(; scrollOffset < 4 && pathPoints[scrollOffset << 2] != -1; scrollOffset++);
		}

		animFrame2 = hoverIndex;
		for (int j = 0; j < scrollOffset; j++)
		{
			if (j % (roundIndex > 14? 2 : 4) == 0 && ((!inLobby && (competitionKind == 1 || competitionKind == 4))))
			{
				if ((animFrame2 += 32) > 80 + directionSteps[2] && animFrame2 < 199 - directionSteps[2])
				{
					drawString(graphics, texts[209] + " " + (char)(65 + (j >> (roundIndex > 14 ? 1 : 2))), 34, animFrame2 + 3, 2, 1, 4);
				}
				animFrame2 += 4;
			}
			if ((animFrame2 += 23) > 92 && animFrame2 < 199)
			{
				// When one side of a pair is -1, word8 keeps the other side's value so the fourth
				// row of a group can show it as the group's result.
				if (entityValues[pathPoints[(j << 2) + 1]] == -1 || entityValues[pathPoints[j << 2]] == -1)
				{
					word8 = entityValues[pathPoints[(j << 2) + 1]] == -1 ? entityValues[pathPoints[j << 2]]: entityValues[pathPoints[(j << 2) + 1]];
				}
				// The fourth row of each group shows only the value kept in word8 with a fixed
				// label, then resets word8 so the next group starts empty.
				if (j % 4 == 3 && word8 != -1 && roundIndex < 15)
				{
					if (pathPoints[(j << 2) + 1] != cardIndexes[0] && pathPoints[j << 2] != cardIndexes[0] || blinkTimer % 10 < 5)
					{
						drawCardFace(graphics, word8, 34, animFrame2);
						drawCardBorder(graphics, 34, animFrame2);
					}
					drawString(graphics, texts[430], 60, animFrame2 + 3, 2, 1, 4);
					word8 = -1;
					continue;
				}
				if (pathPoints[j << 2] != cardIndexes[0] || blinkTimer % 10 < 5)
				{
					drawCardFace(graphics, entityValues[pathPoints[j << 2]], 34, animFrame2);
					drawCardBorder(graphics, 34, animFrame2);
				}
				drawString(graphics, itemNames2[entityValues[pathPoints[j << 2]]], 60, animFrame2 + 3, 2, 1, 4);
				if (pathPoints[(j << 2) + 1] != cardIndexes[0] || blinkTimer % 10 < 5)
				{
					drawCardFace(graphics, entityValues[pathPoints[(j << 2) + 1]], 185, animFrame2);
					drawCardBorder(graphics, 185, animFrame2);
				}
				drawString(graphics, itemNames2[entityValues[pathPoints[(j << 2) + 1]]], 180, animFrame2 + 3, 2, 4, 4);
				if (screen == 115)
				{
					drawString(graphics, new StringBuffer().append(pathPoints[(j << 2) + 2]).append(texts[462]).append(pathPoints[(j << 2) + 3]).toString(), 121, animFrame2 + 3, 2, 2, 4);
				} else
				{
					drawString(graphics, texts[463], 120, animFrame2 + 3, 2, 2, 4);
				}
			}
		}

		// The wrap limit depends on the level: 80 above level 14, otherwise 300, and the list
		// restarts at 161.
		if (--hoverIndex + ((scrollOffset * (!inLobby && competitionKind == 4 ? 3 : 2)) * 26) / 2 < (roundIndex > 14? 80 : 300))
			hoverIndex = 161;
	}

	public static void refreshStatusText()
	{
		int i;
		// The index is capped at 99 because eventBuffer is read in six-byte records; slot values
		// summing past 100 would read past record 99.
		if ((i = GameState.homeTeam.moveCount + GameState.awayTeam.moveCount - 1) > 99)
			i = 99;
		// Bytes 0 and 2 of a record differ when the event changed; the current kind is then taken
		// from byte 2 and a suffix text is appended.
		if (textData[i * 6] != textData[i * 6 + 2])
		{
			if (textData[i * 6 + 2] == 0)
			{
				focusIndex2 = 0;
				statusText = describeItem(i, focusIndex2);
			} else
			{
				focusIndex2 = 1;
				statusText = playerTexts[1][textData[i * 6 + 1]];
			}
			statusText = new StringBuffer().append(statusText).append(texts[428]).toString();
		} else
		if (textData[i * 6] == 0)
		{
			focusIndex2 = 0;
			statusText = describeItem(i, focusIndex2);
		} else
		{
			focusIndex2 = 1;
			statusText = playerTexts[1][textData[i * 6 + 1]];
		}
		// Byte 3 of the record is appended with a trailing apostrophe.
		statusText = new StringBuffer().append(statusText).append(" ").append(textData[i * 6 + 3]).append("'").toString();
	}

	private static String describeItem(int i, int j)
	{
		for (int k = 0; k < 21; k++)
		{
			// itemTable rows are 14 bytes wide; byte 8 of each of the 21 rows is matched against
			// the record's item id.
			if (textData[i * 6 + 1] != selection[0 + k * 14 + 8])
				continue;
			if (j != GameState.homeTeam.sideIndex)
				return errorMessage2;
			return new StringBuffer().append(playerTexts[j][k]).append(" ").toString();
		}

		// An empty string is returned when no row matches.
		return "";
	}

	private static void drawCursor(int i, int j)
	{
		graphics.setClip(5, i, cameraX, cameraY);
		if (j == 1)
			graphics.drawImage(cursorOn, 5, i, 0);
		else
			graphics.drawImage(cursorOff, 5, i, 0);
	}

	private static void drawBackground(boolean flag, boolean flag1)
	{
		graphics.setClip(0, 0, 240, 320);
		if (!flag && matchPaused && !keyRepeat)
		{
			drawTiles(offsetX, offsetY);
			renderWorld();
		}
		if (flag1 && frameImage != null)
		{
			graphics.setClip(0, 0, 240, 320);
			// The overlay image is repeated every two pixels down the full 320-pixel height.
			for (int i = 0; i < 320; i += 2)
				graphics.drawImage(frameImage, 0, i, 0);

		}
	}

	private static void drawDialog(String sz, boolean showYes, boolean showNo)
	{
		int i = 0;
		int j = 0;
		if (screen == 3 || screen == 124 && matchPaused || screen == 121 && matchPaused)
			i = 1;
		Actor.goalCar.setFrame(i, false);
		Actor.goalCar.sprite.draw(graphics, 0, 0, false, false, Actor.goalCar.frameIndex, 0);
		graphics.setClip(0, 0, 240, 320);
		// Long text is right-aligned at x 238; shorter text is left-aligned at x 5.
		if (146 + stringWidth(sz = sz.trim(), 0) / 2 > 238)
			drawString(graphics, sz, 238, 5, 0, 4, 0);
		else
			drawString(graphics, sz, 5, 5, 0, 1, 0);
		// j selects an alternate button frame set, offset by 3, on the same screens that used
		// sprite frame 1 above.
		j = screen != 3 && (screen != 124 || !matchPaused) ? 0: 3;
		if (showYes)
		{
			Actor.goalCar.sprite.drawAnim(graphics, j + 8, 0, 0, 301, 0, 0);
			sz = null;
			String s;
			if (screen == 1)
				s = texts[566];
			else
				s = texts[screen == 120 ? 21 : 279];
			drawString(graphics, s, 213, 319, 1, 10, 3);
		}
		if (showNo)
		{
			Actor.goalCar.sprite.drawAnim(graphics, j + 7, 0, 0, 301, 0, 0);
			sz = null;
			String s1;
			if (screen == 1)
				s1 = texts[565];
			else
				s1 = texts[screen == 120 ? 21 : 278];
			drawString(graphics, s1, 27, 319, 1, 10, 3);
		}
	}

	private static void drawTitleBar(String placeholder, int y, int background)
	{
		graphics.setClip(0, 0, 240, 320);
		clipLeft = 0;
		clipRight = 238;
		graphics.setColor(background);
		graphics.fillRect(0, y, 240, 15);

		hintWidth = drawString(graphics, placeholder, ambiguousCount, y + 7, 2, 17, 3);
		// Scroll the text left and restart at the right edge once it has left the bar.
		if ((ambiguousCount -= 3) + hintWidth < 0)
		{
			ambiguousCount = clipRight;
			blocked = true;
		}
	}

	private static int drawTextBlock(String text, int x, int y, int lineHeight,
		int align, int style, int maxLines) {
	return drawTextBlockStyled(text, x, y, lineHeight, align, style, maxLines,
		false, false);
}

private static int drawTextBlockStyled(String text, int x, int y,
		int lineHeight, int align, int style, int maxLines, boolean highlightFirst,
		boolean fullLineHeight) {
		int textWidth = measureText(text);
		int textLeft = x;
		if ((align & 0x4) != 0)
		{
			textLeft -= textWidth;
		} else if ((align & 0x2) != 0)
		{
		textLeft -= textWidth >> 1;
		}
		// Text never starts left of x 17, and fitText wraps it so it ends by x 223.
		if (textLeft < 17)
			textLeft = 17;
		text = fitText(text, textLeft, 223);
		int lineStep = lineHeight;
		if (!fullLineHeight)
		{
		// Without fullLineHeight the step is four thirds of lineHeight; for example 9 becomes 12.
		lineStep = (lineStep << 2) / 3;
		}
		if (text == null)
			return 0;
		int textEnd = text.length();
		int lineStart = 0;
		int lineCount = 0;
		int hintLineIndex = 0;
		// Lines are separated by '^'.
		for (; lineStart < textEnd; lineCount++)
		{
			int lineEnd;
			if ((lineEnd = text.indexOf('^', lineStart)) == -1)
				lineEnd = textEnd;
			// Lines above or below the screen are skipped but still advance y, so the line count
			// stays correct.
			if (y > 0 && y < 320)
			{
				String line = text.substring(lineStart, lineEnd);
				if (screen == 119 || screen == 121 || screen == 113 || screen == -1)
				{
					// On these screens the second highlighted line gets an application property
					// value appended.
					if (hintLineIndex == 1 && screen != 121 && line != null &&
							!line.equals("") && line.trim().charAt(0) == '-')
					{
						line = new StringBuffer().append(line).append(" ").append(AppContext.instance.getAppProperty(texts[492])).toString();
					}
					graphics.setColor(0xffffff);
					// A leading '-' marks a highlighted line.
					if (line.length() != 0 && line.charAt(0) == '-')
					{
						graphics.setColor(0xffff00);
						line = line.substring(1, line.length());
					}
				}
				if (screen == 119 || screen == 121 || screen == 113 || screen == -1)
				{
					// Scrolling text screens draw only inside the band from y 89 to the panel
					// bottom less two font heights.
					if (y < 89 || y > 247 - (directionSteps[2] << 1))
					{
						;
					} else
					{
						if (screen == 119 || screen == 113)
						{
						drawString(graphics, line, x, y, 2, 2, 5);
						} else if (screen == -1)
						{
						drawString(graphics, line, x, y, 2, 1, 5);
						} else
						{
						drawString(graphics, line, x, y, 2, 1, 5);
						}
					}
				} else
				{
					byte style1 = 2;
					if (completed && paused2 || screen != 113)
						;
					else
						style1 = 1;
					if (maxLines == -1)
						drawString(graphics, line, x, y, style1, align, style);
					else
					if (y >= frameCount && y <= frameCount + lineStep * (maxLines - 1))
						drawString(graphics, line, x, y, style1, align, style);
				}
			}
			if (screen == 119 || screen == 121 || screen == 113 || screen == -1)
			{
				String s = text.substring(lineStart, lineEnd);
				if (s != null && !s.equals("") && s.trim().charAt(0) == '-')
					hintLineIndex++;
			}
			y += lineStep;
			lineStart = lineEnd + 1;
		}

		return lineCount;
	}

	private static String fitText(String text, int wrapStart, int wrapWidth)
	{
		if (wrapStart + measureText(text) > 223)
		{
			text = wrapText(text, 223 - wrapStart);
		}
		return text;
	}

	private static int measureText(String text)
	{
		int i = 0;
		int j = 0;
		int k = 0;
		// Without '^' the width of the whole string is returned; otherwise the widest segment is.
		if (text.indexOf('^') == -1)
			return stringWidth(text, 2);
		for (; i < text.length(); i++)
		{
			// The last character also closes a segment, so the final segment is measured; it is
			// measured without its last character.
			if (text.charAt(i) != '^' && i != text.length() - 1)
				continue;
			String s = "";
			if (j < i)
				s = text.substring(j, i);
			int l = stringWidth(s, 2);
			if (k < l)
				k = l;
			j = i + 1;
		}

		return k;
	}

	private static String wrapText(String sz, int wrapWidth)
	{
		int start = 0;
		int end = 1;
		String txt = "";
		// Turn single '^' breaks into spaces before wrapping again.
		for (int k = 0; k < sz.length();)
			if (k != 0 && k != sz.length() - 1 && sz.charAt(k - 1) != '^' && sz.charAt(k) == '^' && sz.charAt(k + 1) != '^')
			{
				String sz1 = sz.substring(0, k);
				String sz2 = sz.substring(k + 1, sz.length());
				String sz3 = "";
				if (sz.charAt(k - 1) != ' ' && sz.charAt(k + 1) != ' ')
				{
					sz3 = " ";
					k++;
				}
				sz = new StringBuffer().append(sz1).append(sz3).append(sz2).toString();
			} else
			{
				k++;
			}

		do
		{
			// end grows until the segment reaches wrapWidth or hits a '^', then backs up to the
			// last space so words are not split.
			if (stringWidth(sz.substring(start, end), 2) < wrapWidth && sz.charAt(end) != '^')
			{
				end++;
			} else
			{
				if (sz.charAt(end) != '^')
				{
					if (sz.charAt(end) == ' ')
						end--;
					// The loop stops backing up once the segment has no more spaces, so a single
					// long word is broken where it stands.
					for (; end >= 0 && sz.charAt(end) != ' ' && sz.substring(start, end).indexOf(' ') != -1; end--);
				}
				txt = new StringBuffer().append(txt).append(sz.substring(start, end)).append("^").toString();
				start = end + 1;
				end = start + 1;
			}
		} while (end < sz.length());

		int l = sz.length();
		txt = new StringBuffer().append(txt).append(sz.substring(start, l)).toString();
		return txt;
	}

	private static void drawResultScreen()
	{
		// Nothing is drawn before the first tick.
		if (frameTick == 0)
			return;
		fillScreen(5133);
		drawOutline(19, 69, 199, 157, 4, 7104883);
		drawPanelBox(19, 69, 199, 157, 4, 13816534, true);
		Actor.goalCar.sprite.drawAnim(graphics, 31, 0, 45, 82, 0, 0);

		drawString(graphics, texts[251], 120, 82 + directionSteps[1] / 2 - 2, 1, 2, 1);

		int k = animKey[0];
		String txt = wrapText(texts[k + 319], 191);
		// The text is shifted down 9 pixels for each line under three, so short texts sit lower in
		// the panel.
		drawTextBlock(txt, 120, 160 + (3 - countSegments(txt)) * 9, 9, 2, 5, -1);

		if (flag < 1 && mode == 10)
			drawString(graphics, playerTexts[0][10], 120, 204, 2, 2, 5);
		else
		if (rows == 2)
			drawString(graphics, texts[111], 120, 204, 2, 2, 5);
		else
		if (rows == 6)
			drawString(graphics, texts[109 + GameState.difficulty], 120, 204, 2, 2, 5);
		else
		if (frameTick < 7)
		{
			if (titles[0] != null)
				drawString(graphics, new StringBuffer().append(titles[0]).append(" ").append(texts[429]).append(" ").append(titles[1]).toString(), 120, 204, 2, 2, 5);
		} else
		{
			// After tick 7 a new name is shown every 3 ticks, up to index 10.
			if ((frameTick - 7) / 3 < 11)
				drawString(graphics, playerTexts[0][(frameTick - 7) / 3], 120, 204, 2, 2, 5);
		}

		byte barX = 65;
		int barY = 220;
		byte barWidth = 109;
		drawProgressBar(barX, barY, barWidth, frameTick, 38);
		if (tileData == null || k >= tileData.length || tileData[k] == null)
			return;
		if (countSegments(txt) <= 4)
		{
			// Sprite positions are scaled from a 176x220 layout to 240x320, with y offset by 33
			// before scaling and by 5 after.
			for (int i = 0; i < tileData[k].length; i++)
				Sprite.sprites[tileData[k][i][0]].draw(graphics, tileData[k][i][3] * 240 / 176, (readShort(tileData[k][i], 4) - 33) * 320 / 220 + 5, tileData[k][i][6] == 1, false, readShort(tileData[k][i], 1), tileData[k][i][7]);

		}
	}

	private static void drawProgressBar(int x, int y, int w, int value,
		int max) {
	graphics.setClip(0, 0, 240, 320);
	if (firstRun) {
		graphics.setColor(0x172056);
		graphics.fillRect(x, y + 2, w, 1 + (firstRun ? 1 : 0));
		graphics.setColor(0xff7700);
		if (value > max)
			value = max;
		// value is capped at max so the fill never exceeds the bar width; max must not be zero.
		graphics.fillRect(x, y + 2, (value * w) / max, 1 + (firstRun ? 1 : 0));
		graphics.setColor(0xcccccc);
		graphics.drawRect(x - 2, y, w + 3, 4 + (firstRun ? 1 : 0));
	} else {
		graphics.setColor(0xffffff);
		graphics.fillRect(x, y, w, 4);
		graphics.setColor(0x0);
		graphics.drawRect(x, y, w - 1, 3);
		graphics.setColor(0xff7700);
		if (value > max)
			value = max;
		graphics.fillRect(x + 1, y + 1, ((value * w) / max) - 2, 2);
	}
}
private static void drawLabelButton(int x, int y, String text, int align,
		int fontIndex, boolean centered) {
	graphics.setClip(0, 0, 240, 320);
	if (centered) {
		Actor.goalCar.sprite.drawAnim(graphics, 16, 1, x, y, 0, 0);
		Actor.goalCar.sprite.drawAnim(graphics, 14, 0, x + 40, y + 2, 0, 0);
	} else {
		Actor.goalCar.sprite.drawAnim(graphics, 31, 0, x + 28, y + 1, 0, 0);
	}
	drawString(graphics, text, 120, y + (align == 2 ? 6 : 4), align, 2,
			fontIndex);
}

private static void drawSlideMessage(String text) {
	graphics.setClip(0, 54, 240, 43);
	// For 23 steps, two lines sweep in from opposite sides at 36 pixels per step; after that one
	// line slides off to the right at 120 pixels per step.
	if (animStep < 23) {
		graphics.setColor(0xffffff);
		graphics.drawLine(0, 54 + animDrop, animStep * 36, 54 + animDrop);
		graphics.drawLine(240 - animStep * 36, 95 - animDrop, 240,
				95 - animDrop);
	} else {
		graphics.setColor(0xffffff);
		graphics.drawLine(animOffsetX, 54 + animDrop, 240, 54 + animDrop);
	}
	if (animStep > 6) {
		if (GameState.phase == 0 && GameState.attackMode >= 3 && GameState.attackMode <= 8 && GameCanvas.period != 99
				&& animStep == 7) {
			playSound2(3);
		}

		graphics.setColor(0xff6c0c);
		graphics.fillRect(0, 55 + animDrop, 240, 40 - (animDrop << 1));
		graphics.setClip(0, 26, 240, 320);
		int i = 216 - coinImage.getWidth();
		if (animStep < 17)
			graphics.drawImage(coinImage, i, 46, 0);
		if (animStep < 18)
			drawString(graphics, text, i >> 1, 75, 0, 18, 0);
		// From steps 18 to 22 the band shrinks 4 pixels from each edge per step, closing it after
		// the text is hidden.
		if (animStep > 17 && animStep < 23)
			animDrop += 4;
		if (animStep > 22)
			animOffsetX += 120;
	}
	animStep++;
}

    /**
     * Draws the header bar with both cards, their values and a status line. It ends by resetting
     * blinkTimer to three text lines' height, so the 3/4 decay at the top always starts from that
     * value on the next call.
     */
    private static void drawHeader() {
        if (GameState.phase != 1) {
            // Shrinks the bar height by a quarter per call outside phase 1, for example 30 becomes
            // 22 (integer division).
            blinkTimer = blinkTimer * 3 / 4;
        }

        if (rows == 2) {
            return;
        }

        graphics.setClip(0, 0, 240, 320);
        drawProgressBar2(239, blinkTimer, 72, 0xff6c0c);

        // Card content shows only on slide steps 7 to 66, so it stays hidden while the updateSlide
        // line is moving in.
        if (animStep > 6 && animStep < 67) {
            int rowY = 240 + (blinkTimer >> 1);
            int textY = rowY - (GameState.phase == 1 ? 6 : 0);

            drawCardImage(GameState.firstSide, 62, textY, 16);
            drawCardFrame(graphics, 62, textY);
            drawCardImage(GameState.secondSide, 157, textY, 16);
            drawCardFrame(graphics, 157, textY);
            drawString(graphics, menuItems[GameState.firstSide], 52, textY, 0, 20, 0);
            drawString(graphics, menuItems[GameState.secondSide], 188, textY, 0, 17, 0);

            // In phase 1 a value blinks: it shows for 3 of every 6 ticks unless pick matches that
            // card's id, which keeps it lit. The next block uses the same rule for the other side.
            if (GameState.phase != 1 || GameState.activeSide == GameState.firstSide || GameState.aimTicks2 % 6 < 3) {
                // flipped swaps which card's value appears on each side of the "-" separator.
                GameState card = inputEnabled ? GameState.homeTeam : GameState.awayTeam;
                drawString(graphics, "" + card.moveCount, 112, textY, 0, 20, 0);
            }

            if (GameState.phase != 1 || GameState.activeSide == GameState.secondSide || GameState.aimTicks2 % 6 < 3) {
                GameState card = inputEnabled ? GameState.awayTeam : GameState.homeTeam;
                drawString(graphics, "" + card.moveCount, 129, textY, 0, 17, 0);
            }

            drawString(graphics, "-", 120, textY, 0, 18, 0);

            if (GameState.phase == 1) {
                int statusY = textY + (directionSteps[1] - 3);
                drawString(graphics, statusText, 120, statusY, 2, 2, 1);
            }
        }

        blinkTimer = directionSteps[2] * 3 + 6;
    }

    /**
     * Draws the options panel below the HUD. When the message wraps into more than 3 segments, the
     * bar grows one line per segment. It then resets blinkTimer to the three-line height.
     */
    private static void drawOptionsPanel() {
        drawHud();

        if (GameState.phase != 3) {
            statusMessage = fitText(statusMessage, 55, 223);
            int segments = countSegments(statusMessage);
            if (segments > 3) {
                blinkTimer = directionSteps[2] * segments + 6;
            }
        }

        drawProgressBar2(210, blinkTimer + 3, 35, 0xff6c0c);

        // The panel body shows only on slide steps 7 to 29, a shorter span than the header uses.
        if (animStep > 6 && animStep < 30) {
            // The change list appears only in stage 12, once a slot is selected and its count
            // differs from its base. Otherwise the wrapped message is shown.
            if (selectedIndex != -1 && countsB[selectedIndex] != baseCounts[selectedIndex] && GameState.phase == 12) {
                int selected = selectedIndex;
                // Steps 7 to 16 use offset 3 with black up arrows. Later steps use offset 0 with
                // green down arrows.
                int dir = animStep < 17 ? 3 : 0;
                int sel = selected;

                drawCardImage(selected, 55, 222, 0);

                graphics.setColor(0xcccccc);
                int diff = countsB[sel] - baseCounts[sel];

                for (int row = 0; row < countsB[sel] - baseCounts[sel]; row++) {
                    graphics.setClip(55, 207, 185, blinkTimer + 5);
                    graphics.setColor(dir == 3 ? 0 : 0xff00);
                    // Centres diff rows at about y 233 with 13-pixel spacing. With diff 2, row 0
                    // gives 233 + (-13/2) = 227 and row 1 gives 239.
                    int rowY = 233 + ((row << 1) - diff + 1) * 13 / 2;
                    graphics.fillTriangle(193, rowY - (dir == 0 ? 0 : 5), 202, rowY - (dir == 0 ? 0 : 5), 197, rowY - (dir == 0 ? 5 : 0));
                    // Each slot owns six entries in choiceIndices, starting at sel * 6. The index
                    // row + dir + 3 - countsB[sel] must stay in 0..5 for that slot.
                    drawString(graphics, playerTexts[sel][choiceIndices[sel * 6 + row + dir + 3 - countsB[sel]]], 80, 234 + directionTimers[2] + ((row << 1) - diff + 1) * 13 / 2, 2, 9, 1);
                }
            } else {
                drawTextBlock(statusMessage, 55, 215, 9, 1, 1, -1);
            }

            if (GameState.phase == 2) {
                drawCursor(206 + blinkTimer - cameraY, 1);
            } else {
                drawCursor(206 + blinkTimer - cameraY, 0);
            }
        }

        blinkTimer = directionSteps[2] * 3 + 6;
    }

    /**
     * Cells always start at x 130 whatever x is passed. Ten 5-pixel cells sit on a 6-pixel pitch,
     * and the clip covers x 129 to 191. A count of 10 or more fills every cell, and 0 or less
     * fills none.
     */
    private static void drawProgressBar(int x, int y, int colorIndex, int count) {
        int color = colorIndex == 0 ? 0xff : 0xffff00;
        // Each cell moves the colour by 0x1800. This adds green to the blue ramp and removes it
        // from the yellow ramp. Cell 9 differs from cell 0 by 9 * 0x1800.
        int step = colorIndex == 0 ? 0x1800 : -0x1800;

        graphics.setClip(129, y - 1, 63, 7);

        for (int i = 0; i < 10; i++) {
            if (i < count) {
                graphics.setColor(color + i * step);
                graphics.fillRect(130 + i * 6, y, 5, 5);
            }

            graphics.setColor(0);
            graphics.drawLine(130 + i * 6, y, 130 + i * 6, y + 5 - 1);
            graphics.drawLine(130 + i * 6 + 5, y, 130 + i * 6 + 5, y + 5 - 1);
        }

        graphics.setColor(0);
        graphics.drawLine(190, y - 1, 190, y + 5);
        graphics.drawRect(129, y - 1, 60, 6);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Rows are spaced rowHeight + 16 apart, so 34 pixels for a two-row list and 28 otherwise. On
     * screen 101 only a 7-row window starting at pageIndex2 is drawn, and ids must cover every row
     * index in that window.
     */
    private static void drawOptionList(Graphics graphics, int textX, int y, int count, int selectedRow, int[] ids, int extra) {
        int rowHeight = count == 2 ? 18 : 12;
        int frameCount = inBlock ? Actor.goalCar.sprite.getFrameCount(3) : Actor.goalCar.sprite.getFrameCount(4);

        graphics.setClip(0, 0, 240, 320);

        for (int row = 0 + (screen == 101 ? pageIndex2 : 0); row < (screen == 101 ? pageIndex2 + 7 : count); row++) {
            if (focusSlot != cursor) {
                focusSlot = cursor;
            }

            if (row == cursor) {
                if (inBlock) {
                    // The focused row animates: sprite set 3 advances every frame, set 4 every
                    // second frame. frameCount must be non-zero for the modulo.
                    Actor.goalCar.sprite.drawAnim(graphics, 3, frameTick % frameCount, 12, y, 0, 0);
                } else {
                    Actor.goalCar.sprite.drawAnim(graphics, 4, (frameTick >> 1) % frameCount, 12, y, 0, 0);
                }
            } else {
                Actor.goalCar.sprite.drawAnim(graphics, 2, 0, 12, y, 0, 0);
            }

            // Rows 7 and up always use the normal style. The screen-specific styling below applies
            // only to the first seven rows.
            if (row >= 7) {
                drawString(graphics, texts[ids[row]], textX, y + 5 - 1, 1, 1, selectedRow == row ? 4 : 0);
            } else if (screen == 101 && (row == 2 || row == 3 || row == 4 || row == 5 || row == 6)) {
                drawString(graphics, texts[ids[row]], textX, y + 5, 1, 1, 4);
            } else if (screen == 101 && row == 1) {
                drawString(graphics, texts[ids[row]], textX, y + 5, 1, 1, selectedRow == row ? 0 : 2);
            } else if (screen == 3 && row == 0) {
                drawString(graphics, texts[ids[row]], textX, y + 5, 1, 1, 2);
            } else {
                drawString(graphics, texts[ids[row]], textX, y + 5 - 1, 1, 1, selectedRow == row ? 4 : 0);
            }

            y += rowHeight + 16;
        }
    }

    /**
     * Traces an octagon with corners cut by cut pixels. Each edge is doubled by a second line one
     * pixel outside, giving a 2-pixel border. It finishes by leaving the colour 0x545151 and the
     * full 240x320 clip set.
     */
    private static void drawOutline(int x, int y, int width, int height, int cut, int color) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.drawLine(x + cut, y, x + width, y);
        graphics.drawLine(x + cut + 1, y - 1, x + width - 1, y - 1);
        graphics.drawLine(x + cut, y, x, y + cut);
        graphics.drawLine(x + cut - 1, y, x, y + cut - 1);
        graphics.drawLine(x, y + cut, x, y + height);
        graphics.drawLine(x - 1, y + cut + 1, x - 1, y + height - 1);
        graphics.drawLine(x, y + height, x + cut, y + cut + height);
        graphics.drawLine(x, y + height + 1, x + cut - 1, y + cut + height);
        graphics.drawLine(x + width, y, x + width + cut, y + cut);
        graphics.drawLine(x + width + 1, y, x + width + cut, y + cut - 1);
        graphics.drawLine(x + width + cut, y + cut, x + width + cut, y + height);
        graphics.drawLine(x + width + cut + 1, y + cut + 1, x + width + cut + 1, y + height - 1);
        graphics.drawLine(x + width + cut, y + height, x + width, y + height + cut);
        graphics.drawLine(x + width + cut, y + height + 1, x + width + 1, y + height + cut);
        graphics.drawLine(x + cut, y + height + cut, x + width, y + height + cut);
        graphics.drawLine(x + cut + 1, y + height + cut + 1, x + width - 1, y + height + cut + 1);
        graphics.setColor(0x545151);
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawPanelBox(int x, int y, int width, int height, int cut, int color, boolean inset) {
        // An inset box shrinks 5 pixels on every side, so width and height each lose 10.
        if (inset) {
            x += 5;
            y += 5;
            width -= 10;
            height -= 10;
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        // Two overlapping rectangles plus four corner triangles fill the octagon. The outline
        // drawn after them matches drawOutline.
        graphics.fillRect(x + cut, y, width - cut, height + cut);
        graphics.fillRect(x, y + cut, width + cut, height - cut);
        graphics.fillTriangle(x + cut, y, x, y + cut, x + cut, y + cut);
        graphics.fillTriangle(x, y + height, x + cut, y + height, x + cut, y + height + cut);
        graphics.fillTriangle(x + width, y, x + width, y + cut, x + width + cut, y + cut);
        graphics.fillTriangle(x + width, y + height + cut, x + width, y + height, x + width + cut, y + height);
        graphics.drawLine(x + cut, y, x + width, y);
        graphics.drawLine(x + cut + 1, y - 1, x + width - 1, y - 1);
        graphics.drawLine(x + cut, y, x, y + cut);
        graphics.drawLine(x + cut - 1, y, x, y + cut - 1);
        graphics.drawLine(x, y + cut, x, y + height);
        graphics.drawLine(x - 1, y + cut + 1, x - 1, y + height - 1);
        graphics.drawLine(x, y + height, x + cut, y + cut + height);
        graphics.drawLine(x, y + height + 1, x + cut - 1, y + cut + height);
        graphics.drawLine(x + width, y, x + width + cut, y + cut);
        graphics.drawLine(x + width + 1, y, x + width + cut, y + cut - 1);
        graphics.drawLine(x + width + cut, y + cut, x + width + cut, y + height);
        graphics.drawLine(x + width + cut + 1, y + cut + 1, x + width + cut + 1, y + height - 1);
        graphics.drawLine(x + width + cut, y + height, x + width, y + height + cut);
        graphics.drawLine(x + width + cut, y + height + 1, x + width + 1, y + height + cut);
        graphics.drawLine(x + cut, y + height + cut, x + width, y + height + cut);
        graphics.drawLine(x + cut + 1, y + height + cut + 1, x + width - 1, y + height + cut + 1);
        graphics.setColor(0x545151);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Style 2 gives a black border and any other style a green one. Style 1 also adds a 2-pixel
     * shadow along the right and bottom edges.
     */
    private static void drawShadowBox(int x, int y, int width, int height, int cut, int color, int style) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(x + cut, y, width - cut, height + cut);
        graphics.fillRect(x, y + cut, width + cut, height - cut);
        graphics.fillTriangle(x + cut, y, x, y + cut, x + cut, y + cut);
        graphics.fillTriangle(x, y + height, x + cut, y + height, x + cut, y + height + cut);
        graphics.fillTriangle(x + width, y, x + width, y + cut, x + width + cut, y + cut);
        graphics.fillTriangle(x + width, y + height + cut, x + width, y + height, x + width + cut, y + height);
        graphics.setColor(style == 2 ? 0 : 0x88c313);
        graphics.drawLine(x + cut, y, x + width, y);
        graphics.drawLine(x + cut + 1, y - 1, x + width - 1, y - 1);
        graphics.drawLine(x + cut, y, x, y + cut);
        graphics.drawLine(x + cut - 1, y, x, y + cut - 1);
        graphics.drawLine(x, y + cut, x, y + height);
        graphics.drawLine(x - 1, y + cut + 1, x - 1, y + height - 1);
        graphics.drawLine(x, y + height, x + cut, y + cut + height);
        graphics.drawLine(x, y + height + 1, x + cut - 1, y + cut + height);
        graphics.drawLine(x + width, y, x + width + cut, y + cut);
        graphics.drawLine(x + width + 1, y, x + width + cut, y + cut - 1);
        graphics.drawLine(x + width + cut, y + cut, x + width + cut, y + height);
        graphics.drawLine(x + width + cut + 1, y + cut + 1, x + width + cut + 1, y + height - 1);
        graphics.drawLine(x + width + cut, y + height, x + width, y + height + cut);
        graphics.drawLine(x + width + cut, y + height + 1, x + width + 1, y + height + cut);
        graphics.drawLine(x + cut, y + height + cut, x + width, y + height + cut);
        graphics.drawLine(x + cut + 1, y + height + cut + 1, x + width - 1, y + height + cut + 1);
        graphics.setColor(0x545151);

        if (style == 1) {
            int rightX = x + width + 2;
            int topY = y;
            graphics.drawLine(rightX, topY + 1, rightX, topY + height + 2);
            graphics.drawLine(rightX + 1, topY + 1, rightX + 1, topY + height + 2);
            int leftX = x + 1;
            int bottomY = y + height + 2;
            graphics.drawLine(leftX, bottomY, leftX + width + 2, bottomY);
            graphics.drawLine(leftX, bottomY + 1, leftX + width + 2, bottomY + 1);
        }

        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Builds the reference hexagon of radius 22 in polyX[0]/polyY[0], labels its six corners,
     * fills it, and draws the three long diagonals.
     */
    private static void drawStatChart(byte stat, int x, int y, boolean alt) {
        int[] xs = polyX[0];
        int centerX;
        polyX[0][3] = centerX = x;
        xs[0] = centerX;
        polyY[0][0] = y - (22);
        // baseY and brightness act as 8-bit fixed-point scales. With the initial 222 and 128, side
        // corners sit 22 * 222 >> 8 = 19 pixels across and 22 * 128 >> 8 = 11 pixels up or down.
        polyX[0][1] = polyX[0][2] = x + ((22 * baseY) >> 8);
        polyY[0][1] = polyY[0][5] = y - ((22 * brightness) >> 8);
        polyY[0][2] = polyY[0][4] = y + ((22 * brightness) >> 8);
        polyY[0][3] = y + (22);
        polyX[0][4] = polyX[0][5] = x - ((22 * baseY) >> 8);

        drawString(graphics, texts[169 + (alt ? 2 : 0)], polyX[0][0], polyY[0][0] - directionSteps[2] + directionTimers[2], 2, 2, 4);
        drawString(graphics, texts[167], polyX[0][0] + 47 - 4, polyY[0][1] - directionSteps[2], 2, 4, 4);
        drawString(graphics, texts[452], polyX[0][0] + 47 - 4, polyY[0][2] + (directionSteps[2] >> 1), 2, 4, 4);
        drawString(graphics, texts[170], polyX[0][3], polyY[0][3], 2, 2, 4);
        drawString(graphics, texts[453], polyX[0][0] - 47 + 4, polyY[0][4] + 7, 2, 1, 4);
        drawString(graphics, texts[168 + (alt ? 0 : 4)], polyX[0][0] - 47 + 4, polyY[0][5] - directionSteps[2], 2, 1, 4);
        graphics.setColor(0x6b6973);
        graphics.setClip(0, 0, 240, 320);

        // Fans triangles from corner 0 over corners 1-2, 2-3, 3-4 and 4-5. This fills the hexagon,
        // which is convex.
        for (int i = 1; i < polyX[0].length - 1; i++) {
            graphics.fillTriangle(polyX[0][0], polyY[0][0], polyX[0][i], polyY[0][i], polyX[0][i + 1], polyY[0][i + 1]);
        }

        drawHexGrid(x, y, 22);
        graphics.setColor(0xbfc1bf);

        // Joins opposite corners 0-3, 1-4 and 2-5.
        for (int i = 0; i < polyX[0].length >> 1; i++) {
            graphics.drawLine(polyX[0][i], polyY[0][i], polyX[0][i + 3], polyY[0][i + 3]);
        }
    }

    // The hexagon is always 22 pixels in radius; the last argument is not used for its size.
    private static void drawHexGrid(int x, int y, int radius) {
        int[] xs = new int[6];
        int[] ys = new int[6];
        xs[3] = x;
        xs[0] = x;
        ys[0] = y - 22;
        xs[1] = xs[2] = x + ((22 * baseY) >> 8);
        ys[1] = ys[5] = y - ((22 * brightness) >> 8);
        ys[2] = ys[4] = y + ((22 * brightness) >> 8);
        ys[3] = y + 22;
        xs[4] = xs[5] = x - ((22 * baseY) >> 8);
        graphics.setColor(0xbfc1bf);

        // Draws four short ticks on each spoke at 4/4, 3/4, 2/4 and 1/4 of its length, each
        // spanning x - 1 to x + 1. Vertical spokes (v 0 and 3) get flat ticks. The diagonal spokes
        // tilt them by one pixel either way.
        for (int v = 0; v < xs.length; v++) {
            for (int step = 0; step < 4; step++) {
                int dy = v != 0 && v != 3 ? (v != 1 && v != 4 ? 1 : -1) : 0;
                graphics.drawLine(
                    x + ((xs[v] - x) * (4 - step) / 4) - 1,
                    y + ((ys[v] - y) * (4 - step) / 4) + dy,
                    x + ((xs[v] - x) * (4 - step) / 4) - -1,
                    y + ((ys[v] - y) * (4 - step) / 4) - dy
                );
            }
        }
    }

    private static void drawStatHexagon(int x, int y, byte[] stats, int offset, int row, int outlineColor) {
        drawStatHexagonColored(x, y, 2, stats, offset, row, outlineColor, 0xff6c0c);
    }

    /**
     * A stat of 0 reaches radius 20 and 10 collapses to the centre. A stat of 3 gives (10 - 3) <<
     * 1 = 14, and across 14 * 222 >> 8 = 12. Stats above 10 push the corner through to the
     * opposite side. row selects which of the three polygon slots is written, so it must be 0..2.
     */
    private static void drawStatHexagonColored(int x, int y, int ring, byte[] stats, int offset, int row, int outlineColor, int fillColor) {
        byte[] indices = null;

        // The two itemData arrays are read through indexTableA and all other arrays through
        // indexTableB. Every index plus offset must fall inside stats.
        if (stats == entityData[0] || stats == entityData[1]) {
            indices = textOffsets;
        } else {
            indices = iconData;
        }

        byte s0 = stats[indices[0] + offset];
        byte s1 = stats[indices[1] + offset];
        byte s2 = stats[indices[2] + offset];
        byte s3 = stats[indices[3] + offset];
        byte s4 = stats[indices[4] + offset];
        byte s5 = stats[indices[5] + offset];

        // Corner order runs top, upper right, lower right, bottom, lower left, upper left. It is
        // fed by s0, s3, s4, s1, s5 and s2.
        polyX[row][0] = x;
        polyY[row][0] = y - ((10 - s0) << 1);
        polyX[row][1] = x + (((10 - s3) << 1) * baseY >> 8);
        polyY[row][1] = y - (((10 - s3) << 1) * brightness >> 8);
        polyX[row][2] = x + (((10 - s4) << 1) * baseY >> 8);
        polyY[row][2] = y + (((10 - s4) << 1) * brightness >> 8);
        polyX[row][3] = x;
        polyY[row][3] = y + ((10 - s1) << 1);
        polyX[row][4] = x - (((10 - s5) << 1) * baseY >> 8);
        polyY[row][4] = y + (((10 - s5) << 1) * brightness >> 8);
        polyX[row][5] = x - (((10 - s2) << 1) * baseY >> 8);
        polyY[row][5] = y - (((10 - s2) << 1) * brightness >> 8);

        graphics.setColor(fillColor);

        for (int i = 1; i < polyX[0].length - 1; i++) {
            graphics.fillTriangle(polyX[row][0], polyY[row][0], polyX[row][i], polyY[row][i], polyX[row][i + 1], polyY[row][i + 1]);
        }

        graphics.setColor(0x95d67f);

        for (int i = 0; i < polyX[row].length; i++) {
            graphics.drawLine(polyX[row][i], polyY[row][i], x, y);
        }

        drawHexGrid(x, y, 22);
        graphics.setColor(outlineColor);

        // The modulo wraps the last edge from corner 5 back to corner 0, closing the outline.
        for (int i = 0; i < polyX[0].length; i++) {
            graphics.drawLine(
                polyX[row][i % polyX[0].length],
                polyY[row][i % polyX[0].length],
                polyX[row][(i + 1) % polyX[0].length],
                polyY[row][(i + 1) % polyX[0].length]
            );
        }
    }

    /**
     * x and y do not place the preview; it is always drawn at 193, 173. Each of the 14 entries
     * takes the larger of the two inputs, so both arrays need 14 entries past their offsets. It
     * writes polygon slot 0, replacing what drawStatChart stored there.
     */
    private static void drawHexPreview(int x, int y, byte[] statsA, byte[] statsB, int offsetA, int offsetB) {
        byte[] merged = new byte[14];

        for (int i = 0; i < 14; i++) {
            merged[i] = statsA[i + offsetA] < statsB[i + offsetB] ? statsB[i + offsetB] : statsA[i + offsetA];
        }

        drawStatHexagonColored(193, 173, 2, merged, 0, 0, 0xffffff, 0x8c8cbf);
        graphics.setColor(0xc37d28);
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Runs the slide animation once per call. Steps 0 to 3 move a 70-pixel white line in from the
     * right. Step 5 pins the offset at 55. Steps 382 to 385 move the line out to the right.
     */
    private static void updateSlide() {
        if (animStep < 4 && animStep >= 0) {
            graphics.setClip(0, 235, 240, 2);
            graphics.setColor(0xffffff);
            graphics.drawLine(240 - animOffsetX, 236, 240 - animOffsetX + 70, 236);

            // Starting from 0 the offset goes 92, then 184. At 184 the check 240 - 184 - 1 > 55
            // fails, so the line stops with its left end at x 56.
            if (240 - animOffsetX - 1 > 55) {
                animOffsetX += 92;
            }
        } else if (animStep > 4 && animStep < 6) {
            animOffsetX = 55;
        } else if (animStep < 386 && animStep >= 382) {
            graphics.setClip(0, 235, 240, 2);
            graphics.setColor(0xffffff);
            graphics.drawLine(animOffsetX, 236, animOffsetX + 70, 236);

            // Moves 92 pixels per step until the offset reaches 240, which puts the line fully off
            // screen.
            if (animOffsetX < 240) {
                animOffsetX += 92;
            }
        }

        animStep++;
    }

    // One frame of a menu screen (mode 2): the backdrop (the paused match in game), the screen's
    // title, soft keys and content, the keys the screen reads itself, then handleInput.
    private static void paintScreen2() {
        if (matchPaused) {
            drawBackground(false, true);
        } else {
            fillScreen(0x140D);
        }
        blinkTimer++;
        redrawPanel = true;
        switch (screen) {
            case 3:
                drawDialog(texts[114], false, true);
                optionIds = new int[]{115, 107, 69, 37, 119};
                drawOptionList(graphics, 40, 70, 5, cursor, optionIds, 0);
                cursor = moveSelection(1, 16, cursor, 5, true);
                if (isHeld(8448)) {
                    if (cursor == 0) {
                        matchPaused = false;
                        setScreen(4);
                    } else if (cursor == 4) {
                        keyRepeatTicks = 0;
                        setScreen2(124);
                    } else {
                        setScreen2(cursor == 1 ? 51 : cursor == 2 ? 105 : 120);
                        firstEntry = false;
                    }
                    return;
                }
                break;
            case 51:
                drawDialog(texts[107], !matchPaused, true);
                paintBoard();
                break;
            case 101:
                drawDialog(texts[30], false, true);
                optionIds = new int[]{31, 32, 33, 34, 35, 36, 37, 38, 39};
                drawOptionList(graphics, 40, 50, 9, cursor, optionIds, 0);
                if (inBlock) {
                    Actor.goalSlot.advanceFrame();
                }
                break;
            case 102:
                // From the options the right soft key goes back and the left one does nothing.
                drawDialog(texts[49], true, returnScreen != 120);
                paintSettings();
                break;
            case 103:
                drawDialog(texts[competitionKind == 0 ? 44 + currentPlayer : 47], true, true);
                paintTeamChoice();
                break;
            case 104:
                drawDialog(texts[48], true, true);
                paintKits();
                break;
            case 105:
                drawDialog(texts[69], true, true);
                paintTactics();
                break;
            case 106:
                drawDialog(texts[108], false, true);
                paintResult();
                break;
            case 107:
                // The replay of the recorded frames after a goal, when replays are on; then the
                // restart is set up.
                if (animTick++ == 0) {
                    replaying = showHints;
                    lastKey2 = rowGap;
                    keyHold = 0;
                }
                if (!replaying || playRecording() || isHeld(4352)) {
                    replaying = false;
                    GameState.aimLocked = true;
                    setScreen(4);
                    return;
                }
                drawSoftKeys(224, false);
                return;
            case 110:
            case 129:
            case 137:
            case 138:
            case 124:
            case 131:
            case 139:
                paintChoice();
                break;
            case 112:
            case 113:
            case 119:
            case 121:
                drawDialog(texts[screen == 112 ? 165 : screen == 113 ? 166 : screen == 119 ? 38 : 147], screen > 113, screen < 119);
                drawTitle(screen == 121 ? helpText() : texts[screen == 112 ? 145 : screen == 113 ? 146 : 148]);
                break;
            case 114:
            case 126:
                drawDialog(texts[screen == 114 ? 162 : 163], screen == 114, true);
                if (statsView > 0) {
                    buildEntries();
                    paintScreen();
                } else if (competitionKind == 1 && roundIndex >= 3) {
                    drawBracket();
                } else {
                    animTick = cursor;
                    if (competitionKind == 2) {
                        // The entry puts focusIndex on the player's row; the four rows from there stay in the table.
                        focusIndex = Math.min(focusIndex, (gameMode3 == 5 ? rowHeights[levelIndex] : teamCount >> 1) - 4);
                    }
                    if (competitionKind != 1) {
                        animFrame = focusIndex;
                    }
                    drawGroupTable();
                }
                break;
            case 115:
                drawDialog(texts[163], false, true);
                if (competitionKind == 4) {
                    drawSlotGrid();
                } else {
                    drawSlotList();
                }
                break;
            case 116:
                drawDialog(texts[164], true, true);
                paintFixture();
                break;
            case 120:
                drawDialog(texts[37], true, false);
                paintOptions();
                break;
            case 125:
                // The trophies: the team that won each competition's slot, if any.
                drawDialog(texts[197], true, false);
                for (int slot = 0; slot < 10; slot++) {
                    drawString(graphics, extraState[slot * 3] == 1 ? titleOf(extraState[slot * 3 + 1] & 255 | extraState[slot * 3 + 2] << 8 & 0xff00) : texts[184], 120, 44 + slot * 24, 2, 2, slot == activeSlot ? 1 : 0);
                }
                break;
            case 134:
            case 135:
                // The scenarios one at a time, browsed with left and right; then the chosen one.
                drawDialog(texts[35], true, true);
                paintScenario(screen == 134 ? cursor : chapter);
                break;
            case 136:
                drawDialog(texts[108], false, true);
                paintResult();
                break;
            case 123:
                drawDialog(texts[33], false, true);
                drawTitle(texts[bestScore == 3 ? 149 : bestScore == -1 ? 150 : bestScore == 2 ? 151 : 160]);
                if (isHeld(8448)) {
                    setScreen2(awaitingRelease ? 103 : 122);
                    return;
                }
                break;
            default:
                drawDialog("", false, true);
                break;
        }
        handleInput();
    }

    // The help pages, one after another.
    private static String helpText() {
        StringBuffer text = new StringBuffer();
        for (int i = 72; i < 100; i++) {
            text.append(texts[i]).append('^');
        }
        return text.toString();
    }

    // Scenario c: its number, the teams with the score it starts from, the minute it starts at
    // and its length.
    private static void paintScenario(int c) {
        int at = 12 * c;
        drawPanelBox(6, 77, 226, 160, 4, 0xD2D2D6, true);
        drawTextBlockStyled((c + 1) + "^^" + titleOf(chapterData[at]) + "^" + chapterData[at + 3] + " - " + chapterData[at + 4] + "^"
                + titleOf(chapterData[at + 1]) + "^^" + chapterData[at + 5] + "'^" + matchLengths[chapterData[at + 10]] + " " + texts[68],
                120, 100, 16, 2, 5, -1, false, true);
    }

    // Lists of choices: the entries of each screen, title first.
    private static void paintChoice() {
        int[] ids;
        if (screen == 110) {
            ids = new int[]{gameMode3 < 4 ? 41 : gameMode3 < 6 ? 42 : 34, 181, 182};
        } else if (screen == 129) {
            ids = animPhase == 0 ? new int[]{41, 153, 154, 155} : animPhase == 1 ? new int[]{42, 156, 157} : new int[]{34, 158, 159};
        } else if (screen == 137) {
            ids = new int[]{33, 41, 42, 43};
        } else if (screen == 138) {
            ids = new int[]{42, 134, 135, 136, 137, 138};
        } else if (screen == 131) {
            ids = new int[]{36, 188, 189, 190};
        } else if (screen == 139) {
            ids = new int[]{191, 132, 133};
        } else {
            ids = new int[]{122, 132, 133};
        }
        drawDialog(texts[ids[0]], screen != 124 && screen != 139, true);
        optionIds = new int[ids.length - 1];
        System.arraycopy(ids, 1, optionIds, 0, optionIds.length);
        drawOptionList(graphics, 40, 80, optionIds.length, cursor, optionIds, 0);
        if (screen == 131) {
            cursor = moveSelection(1, 16, cursor, 3, true);
        }
        if (screen == 110 && !aborted) {
            drawString(graphics, texts[183], 120, 250, 2, 2, 6);
        }
    }

    // The two teams of the next fixture.
    private static void paintFixture() {
        for (int side = 0; side < 2; side++) {
            drawCardHighlight(graphics, entityValues[cardIndexes[side]], 110, 90 + side * 80);
            drawString(graphics, titleOf(entityValues[cardIndexes[side]]), 120, 112 + side * 80, 1, 2, 0);
        }
        drawString(graphics, texts[463], 120, 140, 1, 2, 1);
    }

    // Team choice: the grid of flags (a block of 8 columns and 4 rows) and the picked team, or
    // in a competition the slots of the column being edited.
    private static void paintTeamChoice() {
        if (menuOpen && competitionKind != 0) {
            int rows = gameMode3 <= 3 ? 4 : gameMode3 < 5 ? teamCount >> 1 : gameMode3 == 5 ? rowHeights[levelIndex] : 8;
            drawString(graphics, texts[209] + " " + (char) (65 + cursor), 120, 40, 1, 2, 0);
            for (int row = 0; row < 8 && row < rows; row++) {
                int slot = cursor * rows + row + (focusIndex > 7 ? focusIndex - 7 : 0);
                if (slot == focusSlot && swapMode || row + (focusIndex > 7 ? focusIndex - 7 : 0) == focusIndex) {
                    graphics.setColor(slot == focusSlot && swapMode ? 0xFF6C0C : 0x30508C);
                    graphics.fillRect(20, 62 + row * 24, 200, 20);
                }
                if (entityValues[slot] != -1) {
                    drawCardHighlight(graphics, entityValues[slot], 26, 65 + row * 24);
                    drawString(graphics, titleOf(entityValues[slot]), 56, 67 + row * 24, 2, 1, slot == playerSlot ? 1 : 0);
                } else {
                    drawString(graphics, texts[184], 56, 67 + row * 24, 2, 1, 6);
                }
            }
            if (!swapMode && focusSlot >= 0) {
                drawString(graphics, titleOf(focusSlot), 120, 270, 2, 2, 1);
            }
            drawString(graphics, filledCount + "/" + teamCount, 120, 285, 2, 2, 6);
            return;
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 8; col++) {
                int team = tileData3[row][cursorRow + col];
                if (team == -1) {
                    continue;
                }
                if (row == kindIndex && cursorRow + col == stageIndex) {
                    // the previous flag's face left its clip set
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0xFFC800);
                    graphics.fillRect(11 + col * 28, 39 + row * 22, 27, 20);
                }
                drawCardHighlight(graphics, team, 14 + col * 28, 42 + row * 22);
                if (isLocked((short) team)) {
                    drawString(graphics, "*", 24 + col * 28, 44 + row * 22, 1, 2, 7);
                }
            }
        }
        drawPanelBox(6, 136, 228, 150, 4, 0xD2D2D6, true);
        drawString(graphics, titles[currentPlayer], 120, 146, 1, 2, 5);
        for (int i = 0; i < 6; i++) {
            drawString(graphics, texts[173 + i], 16, 170 + i * 16, 2, 1, 5);
            drawProgressBar(130, 172 + i * 16, 0, 7 - playerFlags[currentPlayer][i] << 1);
        }
        if (menuOpen) {
            drawString(graphics, titleOf(focusSlot), 120, 272, 2, 2, 1);
        }
    }

    // The name of team id t.
    private static String titleOf(int t) {
        return readString(readShort(textOffsets, 208 + 15 * t), textOffsets[208 + 15 * t + 2]);
    }

    // Kits: both teams in the kits chosen with left and right.
    private static void paintKits() {
        for (int side = 0; side < 2; side++) {
            drawPanelBox(16 + side * 110, 70, 98, 170, 4, 0xD2D2D6, true);
            drawString(graphics, titles[side], 65 + side * 110, 80, 2, 2, 5);
            drawString(graphics, texts[(side == 0 ? kitChoice / 2 : kitChoice % 2) == 0 ? 185 : 186], 65 + side * 110, 220, 2, 2, 4);
            Sprite.sprites[0].draw(graphics, 65 + side * 110, 170, false, false, 0, side);
        }
        drawItemAt(120, 160, 112, 1);
    }

    // Match settings: extra time, ground, wind, weather, light, ball and length.
    private static void paintSettings() {
        int[] values = {hintLevel, arenaType, difficulty3, difficulty2, colorSet, colorSetting, lengthSetting};
        int[] counts = {3, 3, 4, 4, 5, 6, matchLengths.length};
        cursor = moveSelection(1, 16, cursor, 7, true);
        values[cursor] = computeLayout(64, 4, values[cursor], counts[cursor], true);
        hintLevel = values[0];
        arenaType = values[1];
        difficulty3 = values[2];
        difficulty2 = values[3];
        colorSet = values[4];
        colorSetting = values[5];
        lengthSetting = values[6];
        for (int row = 0; row < 7; row++) {
            int y = 50 + row * 32;
            if (row == cursor) {
                graphics.setColor(0x30508C);
                graphics.fillRect(10, y - 4, 220, 26);
            }
            drawString(graphics, texts[50 + row], 16, y, 2, 1, 0);
            String value;
            if (values[row] == counts[row] - 1 && row < 6) {
                value = texts[59];
            } else if (row == 0) {
                value = texts[57 + values[row]];
            } else if (row == 6) {
                value = matchLengths[values[row]] + " " + texts[68];
            } else if (row < 4) {
                value = texts[row == 1 ? 60 + values[row] : row == 2 ? 62 + values[row] : 65 + values[row]];
            } else {
                value = "" + (values[row] + 1);
            }
            drawString(graphics, value, 224, y + 10, 1, 4, row == cursor ? 1 : 0);
        }
    }

    // Tactics: the formation on the half pitch, the playing style and the attack and defence
    // levels it sets.
    private static void paintTactics() {
        drawPanelBox(6, 40, 228, 120, 4, 0xD2D2D6, true);
        drawString(graphics, texts[70], 16, 48, 2, 1, cursor == 0 ? 2 : 5);
        drawString(graphics, labels[0], 224, 48, 1, 4, cursor == 0 ? 2 : 5);
        drawString(graphics, texts[71], 16, 70, 2, 1, cursor == 1 ? 2 : 5);
        drawString(graphics, texts[100 + difficulty], 224, 70, 2, 4, cursor == 1 ? 2 : 5);
        drawString(graphics, texts[105], 16, 100, 2, 1, 5);
        drawProgressBar(130, 102, 0, attackLevel);
        drawString(graphics, texts[106], 16, 124, 2, 1, 5);
        drawProgressBar(130, 126, 1, defenceLevel);
        drawOutline(40, 170, 160, 120, 4, 0x6C6973);
        graphics.setColor(0x2E7D32);
        graphics.fillRect(42, 172, 156, 116);
        setRect(50, 178, 140, 104);
        for (int i = 1; i < 11; i++) {
            Unit unit = GameState.homeTeam.units[i];
            computeCursorPos(0, 16 - (unit.homeX + 16) / 2 << 5, unit.homeY << 5);
            drawButton(alarmTicks - 3, boardY - 3, unit.line, false);
        }
    }

    // The result: score, goals and, on *, the players' ratings.
    private static void paintResult() {
        drawPanelBox(6, 34, 228, 40, 4, 0xD2D2D6, true);
        drawString(graphics, titles[0], 62, 42, 2, 2, 5);
        drawString(graphics, titles[1], 178, 42, 2, 2, 5);
        drawString(graphics, GameState.homeTeam.moveCount + " - " + GameState.awayTeam.moveCount, 120, 56, 1, 2, 5);
        if (statsVisible) {
            int side = menuWidth & 1;
            for (int i = 0; i < 11; i++) {
                Unit unit = GameState.sides[side].units[i];
                drawString(graphics, playerTexts[side][side == 0 ? saveData[i] % 42 : i], 16, 84 + i * 18, 2, 1, 0);
                drawString(graphics, "" + unit.rating, 224, 84 + i * 18, 2, 4, 1);
            }
            return;
        }
        int goals = GameState.homeTeam.moveCount + GameState.awayTeam.moveCount;
        // A goal stands under the side it counts for (byte 0), named from the scorer's side (byte
        // 2). A scenario's starting goals come first and have no record: a dash under their side.
        int start = alternateRemap ? chapterData[12 * chapter + 3] + chapterData[12 * chapter + 4] : 0;
        for (int i = 0; i < goals && i < 11; i++) {
            int side;
            String text;
            if (i < start) {
                side = i < chapterData[12 * chapter + 3 + mirror] ? 0 : 1;
                text = "-";
            } else {
                side = textData[i * 6];
                text = (textData[i * 6 + 2] == 0 ? describeItem(i, 0) : playerTexts[1][textData[i * 6 + 1]] + " ") + textData[i * 6 + 3] + "'";
            }
            drawString(graphics, text, side == 0 ? 16 : 224, 84 + i * 18, 2, side == 0 ? 1 : 4, 0);
        }
    }

    // Options: radar, names, replays, sound, then help, trophies and match settings.
    private static void paintOptions() {
        boolean[] on = {hideWarningFlag, musicOn, showHints, soundEnabled};
        int offset = rows != 2 && rows != 6 ? 0 : 3;
        int count = matchPaused ? offset != 0 ? 2 : 5 : 7;
        for (int row = 0; row < count; row++) {
            int option = row + offset;
            int y = 60 + row * 30;
            if (row == cursor) {
                graphics.setColor(0x30508C);
                graphics.fillRect(10, y - 4, 220, 24);
            }
            drawString(graphics, texts[192 + option], 16, y, 1, 1, 0);
            if (option < 4) {
                drawString(graphics, texts[on[option] ? 57 : 58], 224, y, 1, 4, row == cursor ? 1 : 0);
            }
        }
    }

   /**
    * Dispatches one frame of key input by the current screen id. Each branch reads the held-key
    * mask through isHeld, and most either move a cursor or switch screens and then return. Its job
    * is to update state; the repaint is asked for through needsRepaint.
    */
   private static void handleInput() {
      switch (screen) {
         case 1:
            if (isHeld(4096)) {
               setScreen2(101);
               return;
            }
            if (isHeld(8448)) {
               shutdown();
               return;
            }
            break;
         case 15:
            if (isHeld(8448)) {
               soundEnabled = cursor == 0;
               setScreen2(101);
               return;
            }
            break;
         case 51:
            if (isHeld(4096)) {
               setScreen2(matchPaused ? 3 : competitionKind == 0 ? 105 : 139);
               firstEntry = false;
               swapSource = -1;
               dirty2 = 0;
            }
            // The first key pressed after entering the screen only resets the cursor. The swap key
            // (256) is left out so that a swap can still start at once.
            if (hasAnyPressed() && !isHeld(256) && firstEntry && !matchPaused) {
               firstEntry = false;
               cursor = 0;
               redrawPanel = true;
            } else if (isHeld(16)) {
               int next;
               int count;
               if (alternateRemap) {
                  next = cursor + 1;
                  cursor = next;
                  count = 11;
               } else {
                  // scroll the visible roster window when the cursor leaves it
                  if (cursor == dirty2 + 10) {
                     if (dirty2 == 10) {
                        dirty2 = 0;
                     } else {
                        dirty2++;
                     }
                  }
                  next = cursor + 1;
                  cursor = next;
                  count = 21;
               }
               // Adding count before the modulo keeps the cursor in range when it wraps. Going
               // down from the last row gives (20+1+21)%21 = 0, and going up from row 0 gives
               // (-1+21)%21 = 20.
               cursor = (next + count) % count;
               redrawPanel = true;
            } else if (isHeld(1)) {
               int next;
               int count;
               if (alternateRemap) {
                  next = cursor - 1;
                  cursor = next;
                  count = 11;
               } else {
                  // This mirrors the downward case. When the cursor is on the top visible row, the
                  // window moves up, and from the top it jumps to the last window (10) so it
                  // matches the cursor wrapping to 20.
                  if (cursor == dirty2) {
                     if (dirty2 == 0) {
                        dirty2 = 10;
                     } else {
                        dirty2--;
                     }
                  }
                  next = cursor - 1;
                  cursor = next;
                  count = 21;
               }
               cursor = (next + count) % count;
               redrawPanel = true;
            } else if (soundOn2 && isHeld(64)) {
               soundOn2 = false;
               redrawPanel = true;
            } else if (!soundOn2 && isHeld(4)) {
               soundOn2 = true;
               redrawPanel = true;
            }
            // Key 256 always starts or finishes a swap. Key 8192 starts the match only outside a
            // game in progress, because during play this screen just edits the lineup.
            if (isHeld(8192) && !matchPaused || isHeld(256)) {
               if (isHeld(256) && (!firstEntry || matchPaused)) {
                  // A swap takes two presses. The first press stores the source row. The second
                  // swaps with the current row, or cancels if the same row is chosen again.
                  if (swapSource == -1) {
                     swapSource = cursor;
                  } else if (swapSource != cursor) {
                     moveCard(0, swapSource, cursor);
                     swapSource = -1;
                  } else if (swapSource == cursor) {
                     swapSource = -1;
                     redrawPanel = true;
                  }
                  redrawPanel = true;
               } else {
                  rows = 0;
                  swapSource = -1;
                  dirty2 = 0;
                  // For tournament 3 in the knockout rounds (round >= 3) on a first leg, columns 5
                  // and 6 of every team's stats are cleared before the match. The same reset is
                  // done on screen 139.
                  if (gameMode3 == 3 && roundIndex >= 3 && !secondLeg) {
                     for (int group = 0; group < teamCount / 4; group++) {
                        for (int i = 0; i < 4; i++) {
                           entityData[(group << 2) + i][5] = 0;
                           entityData[(group << 2) + i][6] = 0;
                        }
                     }
                  }
                  setScreen(6);
               }
            }
            // The cancel key only clears a pending swap when swapSource > 0. A pending source of
            // row 0 is not cleared by this key.
            if (isHeld(512) && swapSource > 0) {
               swapSource = -1;
               redrawPanel = true;
               return;
            }
            break;
         case 101:
            returnScreen = 101;
            if (!inBlock) {
               if (isHeld(16)) {
                  // The menu has 9 entries and shows 7 at a time, so menuScroll stays between 0
                  // and 2. It moves only when the cursor is on the last visible row.
                  if (cursor == pageIndex2 + 7 - 1 && pageIndex2 != 2) {
                     pageIndex2++;
                  }
                  // Both guards stop the cursor at 0 and 8. The modulo below therefore never wraps
                  // in practice.
                  if (cursor < 8) {
                     int next = ++cursor;
                     cursor = (next + 9) % 9;
                  }
                  return;
               }
               if (isHeld(1)) {
                  if (cursor == pageIndex2 && pageIndex2 != 0) {
                     pageIndex2--;
                  }
                  if (cursor > 0) {
                     int next = --cursor;
                     cursor = (next + 9) % 9;
                  }
                  return;
               }
               // The choice is latched here, but it is acted on only after Actor.goalSlot finishes
               // below. Entry 1 is the exception: it stops the game at once, without waiting for
               // the fade.
               if (isHeld(8448) && !inBlock) {
                  inBlock = true;
                  if (cursor == 1) {
                     stopGame();
                     return;
                  }
               }
               break;
            }
            // the chosen entry takes effect once the menu animation has finished
            if (Actor.goalSlot.frameIndex >= 9 && Actor.goalSlot.animDone) {
               inBlock = false;
               Actor.goalSlot.setFrame(0, true);
               cycleIndex = 0;
               flag = cursor;
               inputEnabled = true;
               alternateRemap = false;
               if (cursor == 0) {
                  setScreen2(103);
                  competitionKind = 0;
                  return;
               }
               if (cursor == 2) {
                  setScreen2(137);
                  return;
               }
               if (cursor == 3) {
                  animPhase = 9;
                  setScreen2(129);
                  return;
               }
               if (cursor == 4) {
                  setScreen2(134);
                  return;
               }
               if (cursor == 5) {
                  setScreen2(131);
                  return;
               }
               if (cursor == 6) {
                  setScreen2(120);
                  return;
               }
               if (cursor == 7) {
                  setScreen2(119);
                  return;
               }
               if (cursor == 8) {
                  keyRepeatTicks = 1;
                  setScreen2(124);
                  return;
               }
            }
            break;
         case 102:
            // This condition holds when neither confirm path is pressed. Key 256 always confirms.
            // Key 8192 confirms unless the screen was entered from options (120). Key 4096
            // confirms only when entered from options, where it acts as back.
            if (!isHeld(256) && (returnScreen == 120 || !isHeld(8192)) && (returnScreen != 120 || !isHeld(4096))) {
               if (isHeld(4096)) {
                  if (returnScreen == 120) {
                     setScreen2(returnScreen);
                     return;
                  }
                  setScreen2(competitionKind == 0 ? 104 : returnScreen);
                  return;
               }
               break;
            }
            // The settings are saved before the "random" choices below are resolved. That way the
            // stored values keep their random markers: venue 2, ground 2, wind 3, weather 3, and
            // colour 5.
            persistGame(true);
            if (hintLevel == 2) {
               hintLevel = randomRange(0, 1);
            }
            if (arenaType == 2) {
               arenaType = randomRange(0, 1);
            }
            if (difficulty3 == 3) {
               difficulty3 = randomRange(0, 2);
            }
            if (difficulty2 == 3) {
               // The first three plays always get clear weather. After that a 0..9 roll gives
               // weather 1 on a 1, weather 2 on 0 or 5, and otherwise 0. So the odds are 10% for
               // 1, 20% for 2 and 70% for 0.
               if (frameTick < 3) {
                  difficulty2 = 0;
               } else {
                  int roll;
                  // When the weather is not clear and the ground is still random, the ground is
                  // forced to type 1.
                  if ((difficulty2 = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0) != 0 && arenaType == 2) {
                     arenaType = 1;
                  }
               }
               // The colour setting follows the weather: 0 for clear, 4 for weather 1, and 5
               // (random, resolved below) for weather 2.
               if (difficulty2 == 0) {
                  colorSetting = 0;
               } else if (difficulty2 == 1) {
                  colorSetting = 4;
               } else {
                  colorSetting = 5;
               }
            }
            if (arenaType == 2) {
               arenaType = randomRange(0, 1);
            }
            if (colorSetting == 5) {
               // Half of the time colour 0 is used. The other half picks evenly from 0..4, so
               // colour 0 comes up about 60% of the time overall.
               colorSetting = randomRange(0, 1) == 0 ? 0 : randomRange(0, 4);
            }
            // kitChoice packs both kits into 0..3. The high bit (/2) is the home kit and the low
            // bit (%2) is the away kit. For example, 3 means kit 1 for both sides.
            loadUnit(0, cardIndexes[0], kitChoice / 2);
            loadUnit(1, cardIndexes[1], kitChoice % 2);
            if (returnScreen == 120) {
               setScreen2(returnScreen);
               persistGame(true);
               return;
            }
            if (competitionKind == 0) {
               difficulty = 2;
               attackLevel = 5;
               defenceLevel = 5;
               setScreen2(105);
            } else {
               setScreen2(103);
            }
            if (colorSet == 4) {
               colorSet = randomRange(0, 3);
            }
            // The duration table holds minutes. For example, 5 gives 5*60*1000 = 300000 ms.
            matchDuration = matchLengths[lengthSetting] * 60 * 1000;
            if (competitionKind == 0) {
               // In a friendly, extra time and penalties are on only for venue 0. This runs after
               // venue 2 has been resolved to 0 or 1 above.
               penaltiesOn = extraTimeOn = hintLevel == 0;
               return;
            }
            break;
         case 103:
            {
               // Slot editing applies only to cup (1), league (2) and challenge (4) modes.
               // Tournaments 0 and 6 have fixed boards, so the edit toggle is ignored for them.
               if (competitionKind == 1 || competitionKind == 2 || competitionKind == 4) {
                  if (isHeld(2048) && gameMode3 != 0 && gameMode3 != 6) {
                     redrawPanel = true;
                     menuOpen = !menuOpen;
                     hintX = 240;
                     if (menuOpen) {
                        swapMode = false;
                        focusSlot = -1;
                        if (competitionKind == 4) {
                           cursor = 7;
                        } else {
                           cursor = 0;
                        }
                        listScroll = 0;
                        focusIndex = 0;
                     }
                  }
                  // Tournaments 0 and 6 set up their board directly and move on. In these cases
                  // key 256 also confirms.
                  if (isHeld(8192) || isHeld(256) && (gameMode3 == 0 || gameMode3 == 6)) {
                     redrawPanel = true;
                     if (gameMode3 == 0) {
                        setupBoard(false, 32);
                        setScreen2(gameMode3 > 3 ? 122 : 111);
                        return;
                     }
                     if (gameMode3 == 6) {
                        setupBoard(false, 56);
                        setScreen2(gameMode3 > 3 && gameMode3 < 6 ? 122 : 111);
                        return;
                     }
                     // The competition starts only after every slot is filled.
                     if (filledCount == teamCount) {
                        cardIndexes[0] = playerSlot;
                        switch (gameMode3) {
                           case 0:
                           case 1:
                           case 2:
                           case 3:
                              setScreen2(111);
                              break;
                           case 4:
                           case 5:
                              setScreen2(122);
                              break;
                           case 6:
                           case 7:
                              setScreen2(111);
                              break;
                           default:
                              break;
                        }
                     } else {
                        // When nothing is placed yet, the focused team goes into a random slot,
                        // and that slot becomes the player's.
                        if (filledCount == 0 && menuOpen && !swapMode) {
                           playerSlot = randomRange(0, teamCount - 1);
                           entityValues[playerSlot] = (short) focusSlot;
                           filledCount++;
                        }
                        setupBoard(true, teamCount);
                        focusSlot = -1;
                        if (!menuOpen) {
                           menuOpen = true;
                        }
                     }
                  }
               }
               // This covers keys other than confirm. The confirm path, where key 8192 confirms in
               // friendly mode, is at the end of this case.
               if (!isHeld(256) && (!isHeld(8192) || competitionKind != 0)) {
                  if (isHeld(4096)) {
                     menuOpen = false;
                     redrawPanel = true;
                     // Back first undoes the second team's choice. It restores the first team's
                     // grid position, which was saved in scratch, before leaving the screen.
                     if (currentPlayer > 0) {
                        currentPlayer--;
                        kindIndex = scratch[currentPlayer << 1];
                        stageIndex = scratch[(currentPlayer << 1) + 1];
                        loadUnit(currentPlayer, tileData3[kindIndex][stageIndex], 0);
                        return;
                     }
                     if (paused) {
                        setScreen2(137);
                        return;
                     }
                     setScreen2(competitionKind == 0 ? 101 : 102);
                     return;
                  }
                  // 85 is the mask for the up, down, left and right keys (1|4|16|64), and 68 is
                  // left or right (4|64).
                  if (isHeld(85)) {
                     if (competitionKind == 0 || gameMode3 == 0) {
                        ambiguousCount = clipRight;
                        dirty = true;
                     }
                     if (menuOpen) {
                        if (gameMode3 > 3 && gameMode3 < 6) {
                           if (gameMode3 == 5) {
                              if (isHeld(68)) {
                                 cursor = 0;
                              }
                              // In the list-size league view, listScroll follows focusIndex so the
                              // selection stays inside a window four rows high. It wraps at both
                              // ends of the league.
                              if (isHeld(1) && listScroll == focusIndex) {
                                 if (--listScroll < 0) {
                                    listScroll = rowHeights[levelIndex] - 1;
                                 }
                              } else if (isHeld(16) && (listScroll == focusIndex - 3 || listScroll == rowHeights[levelIndex] + focusIndex - 3)
                                    && ++listScroll > rowHeights[levelIndex] - 1) {
                                 listScroll = 0;
                              }
                              focusIndex = moveSelection(1, 16, focusIndex, rowHeights[levelIndex], true);
                              return;
                           }
                           cursor = moveSelection(64, 4, cursor, 2, true);
                           if (isHeld(68)) {
                              // When changing column in the two-column view, listScroll keeps the
                              // same row offset inside the newly chosen half. For example, with 16
                              // teams each half is 8, so offset 5 in column 0 becomes index 13 in
                              // column 1.
                              listScroll = cursor * (teamCount >> 1) + listScroll % (teamCount >> 1);
                           }
                           if (isHeld(1) && listScroll == focusIndex + cursor * (teamCount >> 1)) {
                              if (--listScroll < cursor * (teamCount >> 1)) {
                                 listScroll = (cursor + 1) * (teamCount >> 1) - 1;
                              }
                           } else if (isHeld(16)
                                 && (listScroll == focusIndex + cursor * (teamCount >> 1) - 3 || listScroll == focusIndex + cursor * (teamCount >> 1) + 13)
                                 && ++listScroll > (cursor + 1) * (teamCount >> 1) - 1) {
                              listScroll = cursor * (teamCount >> 1);
                           }
                           focusIndex = moveSelection(1, 16, focusIndex, teamCount >> 1, true);
                           return;
                        }
                        // For tournaments 6 and up there are 8 columns of 8 slots. Column 7 holds
                        // only 2 entries and column 0 has 8 selectable rows. The others have 7,
                        // because their last row is cleared to -1 when confirming.
                        if ((cursor = moveSelection(64, 4, cursor, gameMode3 >= 6 ? 8 : teamCount >> 2, false)) == 7 && gameMode3 >= 6) {
                           focusIndex = moveSelection(1, 16, focusIndex, 2, true);
                        } else if (cursor == 0) {
                           focusIndex = moveSelection(1, 16, focusIndex, gameMode3 >= 6 ? 8 : 4, true);
                        } else {
                           focusIndex = moveSelection(1, 16, focusIndex, gameMode3 >= 6 ? 7 : 4, true);
                        }
                        // Each column covers 8 slots (or 4 for groups). The scroll starts moving
                        // only after focusIndex passes row 3.
                        listScroll = cursor * (gameMode3 >= 6 ? 8 : 4) + (focusIndex > 3 ? focusIndex - 3 : 0);
                        return;
                     }
                     // A currentPlayer of 0 or 1 means a side's team is still being picked from
                     // tileData3. Entries of -1 mark empty grid cells.
                     if (currentPlayer < 2) {
                        redrawPanel = true;
                        if (isHeld(4)) {
                           int startRow = kindIndex;
                           // Columns are grouped in blocks of 8. Stepping right past the end of a
                           // block, or onto an empty cell, moves to the first column of the next
                           // block and wraps from maxCol back to rangeMin.
                           if (++stageIndex > maxCol) {
                              stageIndex = blockCol;
                           }
                           if (tileData3[kindIndex][stageIndex] == -1 || stageIndex % 8 == 0) {
                              if ((cursorRow += 8) > maxCol) {
                                 cursorRow = blockCol;
                              }
                              stageIndex = cursorRow;
                           }
                           // When the new block has no team in this row, the search climbs toward
                           // row 0. Once row 0 is reached, it tries the next block from the
                           // starting row. This loops for ever if no block has a team.
                           while (tileData3[kindIndex][stageIndex] == -1) {
                              if (kindIndex == 0) {
                                 if ((cursorRow += 8) > maxCol) {
                                    cursorRow = blockCol;
                                 }
                                 kindIndex = startRow;
                              } else {
                                 kindIndex--;
                              }
                              stageIndex = cursorRow;
                           }
                        } else if (isHeld(64)) {
                           int startRow = kindIndex;
                           if (--stageIndex < blockCol) {
                              stageIndex = maxCol;
                           }
                           // Stepping left out of a block lands on the previous block's last
                           // filled cell, which is counted below. Because of this, partly filled
                           // blocks never leave the cursor on an empty cell.
                           if (tileData3[kindIndex][stageIndex] == -1 || (stageIndex + 1) % 8 == 0) {
                              if ((cursorRow -= 8) < blockCol) {
                                 // maxCol - 7 is the first column of the last block. This assumes
                                 // maxCol is the last column of a full block of 8.
                                 cursorRow = maxCol - 7;
                              }
                              stageIndex = cursorRow;
                              while (tileData3[kindIndex][stageIndex] == -1) {
                                 if (kindIndex == 0) {
                                    if ((cursorRow -= 8) < blockCol) {
                                       cursorRow = maxCol - 7;
                                    }
                                    kindIndex = startRow;
                                 } else {
                                    kindIndex--;
                                 }
                                 stageIndex = cursorRow;
                              }
                              // jump to the last filled entry of the block
                              int filled = 0;
                              for (int i = 0; i < 8; i++) {
                                 if (tileData3[kindIndex][cursorRow + i] != -1) {
                                    filled++;
                                 }
                              }
                              stageIndex = cursorRow + filled - 1;
                           }
                        } else if (isHeld(1)) {
                           int filled = 0;
                           // The block is 4 rows high starting at blockRow. Moving up or down
                           // wraps only through the cells filled in this column.
                           for (int i = 0; i < 4; i++) {
                              if (tileData3[blockRow + i][stageIndex] != -1) {
                                 filled++;
                              }
                           }
                           if (--kindIndex - blockRow < 0) {
                              kindIndex = blockRow + filled - 1;
                           }
                        } else if (isHeld(16)) {
                           int filled = 0;
                           for (int i = 0; i < 4; i++) {
                              if (tileData3[blockRow + i][stageIndex] != -1) {
                                 filled++;
                              }
                           }
                           if (++kindIndex - blockRow > filled - 1) {
                              kindIndex = blockRow;
                           }
                        }
                        loadUnit(currentPlayer, tileData3[kindIndex][stageIndex], 0);
                        cardIndexes[currentPlayer] = tileData3[kindIndex][stageIndex];
                        return;
                     }
                     break;
                  }
                  // 130 is the mask for keys 2 and 128. These page a whole block of 8 columns at a
                  // time. They apply only when more than one block exists.
                  if (isHeld(130)) {
                     if (competitionKind == 0 || gameMode3 == 0) {
                        ambiguousCount = clipRight;
                        dirty = true;
                     }
                     if (currentPlayer < 2 && maxCol - blockCol > 7) {
                        redrawPanel = true;
                        if (isHeld(2)) {
                           if ((stageIndex = cursorRow + 8) > maxCol) {
                              stageIndex = blockCol;
                           }
                           kindIndex = 0;
                           while (tileData3[kindIndex][stageIndex] == -1) {
                              if ((stageIndex += 8) > maxCol) {
                                 stageIndex = blockCol;
                              }
                           }
                        } else if (isHeld(128)) {
                           if ((stageIndex = cursorRow - 8) < blockCol) {
                              stageIndex = maxCol - 7;
                           }
                           kindIndex = 0;
                           while (tileData3[kindIndex][stageIndex] == -1) {
                              if ((stageIndex -= 8) < blockCol) {
                                 // Unlike the other backward wraps, this one lands on maxCol - 8
                                 // and not maxCol - 7.
                                 stageIndex = maxCol - 8;
                              }
                           }
                        }
                        blockRow = kindIndex;
                        cursorRow = stageIndex;
                        loadUnit(currentPlayer, tileData3[kindIndex][stageIndex], 0);
                        cardIndexes[currentPlayer] = tileData3[kindIndex][stageIndex];
                        return;
                     }
                  }
                  break;
               }
               // In challenge mode, the last entry of columns 1 to 6 is always cleared before
               // confirming. So only column 0 and column 7 can hold a team in their final row.
               if (competitionKind == 4) {
                  for (int i = 1; i < 7; i++) {
                     entityValues[(i << 3) + 7] = -1;
                  }
               }
               redrawPanel = true;
               if (competitionKind != 1 && competitionKind != 2 && competitionKind != 4) {
                  // In a friendly, a locked team cannot be picked. Confirming on one does nothing.
                  if (!isLocked(tileData3[kindIndex][stageIndex])) {
                     scratch[currentPlayer << 1] = kindIndex;
                     scratch[(currentPlayer << 1) + 1] = stageIndex;
                     cardIndexes[currentPlayer] = tileData3[kindIndex][stageIndex];
                     if (currentPlayer == 0) {
                        currentPlayer++;
                        // preselect a neighbouring team for the second side
                        if (tileData3[kindIndex][(stageIndex + 1) % (maxCol - blockCol) + blockCol] != -1 && !isLocked(tileData3[kindIndex][(stageIndex + 1) % (maxCol - blockCol) + blockCol])
                              && stageIndex % 8 != 7) {
                           stageIndex++;
                        } else if (stageIndex % 8 == 0) {
                           if (kindIndex == 0) {
                              stageIndex += 8;
                           } else {
                              stageIndex += 7;
                              kindIndex--;
                           }
                        } else {
                           stageIndex--;
                        }
                        // columnBase is rounded down to a multiple of 8. For example, column 13
                        // gives 8.
                        cursorRow = stageIndex / 8 << 3;
                        scratch[2] = kindIndex;
                        scratch[3] = stageIndex;
                        cardIndexes[1] = tileData3[kindIndex][stageIndex];
                        loadUnit(currentPlayer, cardIndexes[1], 0);
                        if (competitionKind != 0 && gameMode3 != 0) {
                           break;
                        }
                        ambiguousCount = clipRight;
                        dirty = true;
                        return;
                     }
                     kitChoice = 0;
                     // When both teams have the same kit colour, the away side switches to its
                     // second kit (kitChoice 1 = home 0, away 1).
                     if (selection[0] == selection[1]) {
                        kitChoice = 1;
                        loadUnit(1, cardIndexes[1], 1);
                     }
                     updateColors();
                     firstEntry = false;
                     swapSource = -1;
                     dirty2 = 0;
                     setScreen(6);
                     setScreen2(returnScreen);
                     return;
                  }
                  break;
               }
               // rowLength is the number of slots per column in the slot board. It is used to turn
               // (cursor, focusIndex) into a slot index.
               int rowLength;
               if (gameMode3 <= 3) {
                  rowLength = 4;
               } else if (gameMode3 < 5) {
                  rowLength = teamCount >> 1;
               } else if (gameMode3 == 5) {
                  rowLength = rowHeights[levelIndex];
               } else {
                  rowLength = 8;
               }
               if (menuOpen) {
                  // The first confirm marks the source slot. The second one either swaps two slots
                  // or places a team picked from the grid.
                  if (focusSlot == -1) {
                     focusSlot = cursor * rowLength + focusIndex;
                     swapMode = true;
                  } else {
                     short source = (short) focusSlot;
                     short target = (short) (cursor * rowLength + focusIndex);
                     short previous = entityValues[target];
                     if (swapMode) {
                        // Swapping two empty slots changes nothing, so the selection is just
                        // refreshed.
                        if (entityValues[target] == -1 && entityValues[source] == -1) {
                           updateSelection();
                           return;
                        }
                        entityValues[target] = entityValues[source];
                        entityValues[source] = (short) previous;
                        if (entityValues[source] != -1) {
                           entityData[source][0] = progressData[entityValues[source]];
                        }
                        // The player's marker moves with its team, so playerSlot follows the swap.
                        if (playerSlot == source || playerSlot == target) {
                           playerSlot = playerSlot == source ? (int) target : (int) source;
                        }
                     } else {
                        // place the picked team, clearing any slot that already held it
                        for (int i = 0; i < teamCount; i++) {
                           if (entityValues[i] == source) {
                              entityValues[i] = -1;
                              previous = 0;
                              if (i == playerSlot) {
                                 playerSlot = target;
                              }
                              if (entityValues[target] != -1) {
                                 filledCount--;
                              }
                           }
                        }
                        entityValues[target] = source;
                        if (filledCount == 0) {
                           playerSlot = target;
                        }
                        // filledCount goes up only when the target was empty before and the team
                        // was not just moved from another slot.
                        if (previous == -1) {
                           filledCount++;
                        }
                     }
                     if (entityValues[target] != -1) {
                        entityData[target][0] = progressData[entityValues[target]];
                     }
                     focusSlot = -1;
                  }
               } else {
                  menuOpen = true;
                  focusSlot = tileData3[kindIndex][stageIndex];
                  if (competitionKind == 4) {
                     cursor = 7;
                  } else {
                     cursor = 0;
                  }
                  swapMode = false;
               }
               updateSelection();
               return;
            }
         case 104:
            if (isHeld(8448)) {
               updateColors();
               if (paused) {
                  rows = 0;
                  randomRange(0, 1);
                  setScreen(6);
               } else if (competitionKind == 0) {
                  setScreen2(102);
               } else {
                  difficulty = 2;
                  attackLevel = 5;
                  defenceLevel = 5;
                  setScreen2(105);
               }
               // Both branches give the same default order. Each side's 21 entries are numbered
               // 0..20, so index 21 starts side 1 at 0 again.
               if (competitionKind == 4 && roundIndex < 15) {
                  for (int i = 0; i < 42; i++) {
                     saveData[i] = initialRecord[i] = (byte) (i % 21);
                  }
               } else {
                  for (int i = 0; i < 42; i++) {
                     saveData[i] = initialRecord[i] = (byte) (i % 21);
                  }
               }
               for (int i = 0; i < choiceIndices.length; i++) {
                  choiceIndices[i] = -1;
               }
               // Each side starts again with 3 in both count arrays.
               baseCounts[0] = 3;
               countsB[0] = 3;
               baseCounts[1] = 3;
               countsB[1] = 3;
               return;
            }
            if (isHeld(4096)) {
               if (competitionKind == 0) {
                  setScreen2(103);
                  return;
               }
               if (competitionKind != 1 && competitionKind != 2 && competitionKind != 4) {
                  break;
               }
               setScreen2(116);
               return;
            }
            if (isHeld(68)) {
               int next;
               if (isHeld(64)) {
                  next = kitChoice - 1;
                  kitChoice = next;
               } else {
                  next = kitChoice + 1;
                  kitChoice = next;
               }
               kitChoice = (next + 4) % 4;
               // In competitions cardIndexes holds slot indices, so they are mapped to team ids
               // through slotTeams. In a friendly they are team ids already.
               loadUnit(0, competitionKind == 0 ? cardIndexes[0] : (int) entityValues[cardIndexes[0]], kitChoice / 2);
               loadUnit(1, competitionKind == 0 ? cardIndexes[1] : (int) entityValues[cardIndexes[1]], kitChoice % 2);
               return;
            }
            break;
         case 105:
            if (isHeld(2048)) {
               soundOn3 = !soundOn3;
            }
            // 12544 is the mask for keys 256, 4096 and 8192. Any of them commits the tactic biases
            // before the screen is left.
            if (isHeld(12544)) {
               // Difficulty 2 uses the fixed offsets. Otherwise the levels are turned into biases:
               // attack 7 gives (5-7)*2 = -4, and defence 7 gives (7-5)*2 = 4.
               if (difficulty == 2) {
                  GameState.homeTeam.attackLimit = shadowOffset;
                  GameState.homeTeam.defenceLimit = padding;
               } else {
                  GameState.homeTeam.attackLimit = 5 - attackLevel << 1;
                  GameState.homeTeam.defenceLimit = defenceLevel - 5 << 1;
               }
               if (isHeld(8448) && !matchPaused) {
                  setScreen2(matchPaused ? 3 : 51);
                  if (!matchPaused) {
                     firstEntry = true;
                  }
               } else if (isHeld(4096)) {
                  setScreen2(matchPaused ? 3 : competitionKind == 0 ? 102 : 104);
               }
            }
            if (cursor == 0 && isHeld(68)) {
               int next;
               if (isHeld(4)) {
                  next = GameState.homeTeam.formation + 1;
                  keyRepeatTicks = next;
               } else {
                  next = GameState.homeTeam.formation - 1;
                  keyRepeatTicks = next;
               }
               int count = formationCount;
               keyRepeatTicks = (next + count) % count;
               GameState.homeTeam.loadFormation(keyRepeatTicks);
               redrawPanel = true;
            }
            if (cursor == 1) {
               // The five presets always add up to 10 for attack and defence. The manual edits
               // below keep the same rule.
               if ((difficulty = moveSelection(64, 4, difficulty, 5, true)) == 4) {
                  defenceLevel = 0;
                  attackLevel = 10;
               } else if (difficulty == 3) {
                  defenceLevel = 3;
                  attackLevel = 7;
               } else if (difficulty == 2) {
                  attackLevel = 5;
                  defenceLevel = 5;
               } else if (difficulty == 1) {
                  defenceLevel = 7;
                  attackLevel = 3;
               } else if (difficulty == 0) {
                  defenceLevel = 10;
                  attackLevel = 0;
               }
            }
            if (cursor == 2) {
               if (isHeld(4) && attackLevel < 10) {
                  attackLevel++;
               } else if (isHeld(64) && attackLevel > 0) {
                  attackLevel--;
               }
               defenceLevel = 10 - attackLevel;
            } else if (cursor == 3) {
               if (isHeld(4) && defenceLevel < 10) {
                  defenceLevel++;
               } else if (isHeld(64) && defenceLevel > 0) {
                  defenceLevel--;
               }
               attackLevel = 10 - defenceLevel;
            }
            cursor = moveSelection(1, 16, cursor, 2, true);
            return;
         case 106:
            if (isHeld(8448)) {
               statsVisible = false;
               menuWidth = 0;
               if (competitionKind == 0) {
                  setScreen2(101);
                  // Each team has three record bytes: wins, draws and losses. Each stops growing
                  // at 255.
                  if (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount && rangeData[3 * cardIndexes[0]] < 255) {
                     rangeData[3 * cardIndexes[0]]++;
                  } else if (GameState.homeTeam.moveCount == GameState.awayTeam.moveCount && rangeData[3 * cardIndexes[0] + 1] < 255) {
                     rangeData[3 * cardIndexes[0] + 1]++;
                  } else if (rangeData[3 * cardIndexes[0] + 2] < 255) {
                     rangeData[3 * cardIndexes[0] + 2]++;
                  }
               } else {
                  if (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount) {
                     lastResult = 3;
                  } else if (GameState.homeTeam.moveCount == GameState.awayTeam.moveCount) {
                     lastResult = 2;
                  } else {
                     lastResult = 1;
                  }
                  if (entityCounts == null) {
                     entityCounts = new byte[10];
                  }
                  // The AI tendencies start at -100, 0 or 100 in round 0. After that they are a
                  // running average over rounds: (sample*100 + old*round)/(round+1).
                  for (int i = 0; i < 10; i++) {
                     if (roundIndex == 0) {
                        entityCounts[i] = (byte) (randomRange(-1, 1) * 100);
                     } else {
                        byte sample = (byte) randomRange(-1, 1);
                        entityCounts[i] = (byte) ((sample * 100 + entityCounts[i] * roundIndex) / (roundIndex + 1));
                     }
                  }
                  // lastResult is 3 for a win, 2 for a draw and 1 for a loss. 3 - lastResult picks
                  // the win, draw or loss byte.
                  if (rangeData[3 * entityValues[cardIndexes[0]] + 3 - lastResult] < 255) {
                     rangeData[3 * entityValues[cardIndexes[0]] + 3 - lastResult]++;
                  }
                  if (competitionKind == 1) {
                     pathIndex = 0;
                     for (int i = 0; i < 64; i++) {
                        pathPoints[i] = -1;
                     }
                     if (roundIndex < 3) {
                        // group stage: play the remaining matches of each group
                        for (int group = 0; group < teamCount / 4; group++) {
                           // Slot 0 of a group plays slot round+1. The other pair is made from the
                           // remaining two: round 0 gives 2 v 3, round 1 gives 1 v 3, and round 2
                           // gives 1 v 2. Over three rounds every pair meets once.
                           byte result = evaluatePair(group << 2, (group << 2) + roundIndex + 1);
                           // With result r = 3/2/1 for a home win/draw/loss, the home team's
                           // counter 5-r and the away team's counter r+1 go up. Win, draw and loss
                           // counts therefore sit in columns 2..4. Points in column 1 get 3 for a
                           // win and 1 each for a draw.
                           entityData[group << 2][5 - result]++;
                           entityData[(group << 2) + roundIndex + 1][result + 1]++;
                           if (result == 3) {
                              entityData[group << 2][1] += 3;
                           } else if (result == 2) {
                              entityData[group << 2][1]++;
                              entityData[(group << 2) + roundIndex + 1][1]++;
                           } else {
                              entityData[(group << 2) + roundIndex + 1][1] += 3;
                           }
                           byte secondResult = evaluatePair((group << 2) + (4 - roundIndex) / 2, (group << 2) + 3 - roundIndex / 2);
                           entityData[(group << 2) + (4 - roundIndex) / 2][5 - secondResult]++;
                           entityData[(group << 2) + 3 - roundIndex / 2][secondResult + 1]++;
                           if (secondResult == 3) {
                              entityData[(group << 2) + (4 - roundIndex) / 2][1] += 3;
                           } else if (secondResult == 2) {
                              entityData[(group << 2) + (4 - roundIndex) / 2][1]++;
                              entityData[(group << 2) + 3 - roundIndex / 2][1]++;
                           } else {
                              entityData[(group << 2) + 3 - roundIndex / 2][1] += 3;
                           }
                        }
                        if (roundIndex == 2 && gameMode3 != 3 || roundIndex == 0 && gameMode3 == 3 && secondLeg) {
                           // rank each group and move the top two into the bracket
                           for (int group = 0; group < teamCount / 4; group++) {
                              byte[] points = new byte[4];
                              short[] goalDiffs = new short[4];
                              for (int i = 0; i < 4; i++) {
                                 points[i] = entityData[(group << 2) + i][1];
                                 goalDiffs[i] = readShort(entityData[(group << 2) + i], 5);
                              }
                              byte[] order = {0, 1, 2, 3};
                              for (int i = 0; i < 4; i++) {
                                 for (int j = i + 1; j < 4; j++) {
                                    // This is a selection sort: most points first, then the higher
                                    // goal difference from bytes 5 and 6. points, order and
                                    // goalDiffs are swapped together so they stay aligned.
                                    if (points[i] < points[j] || points[i] == points[j] && goalDiffs[i] < goalDiffs[j]) {
                                       byte swapPoints = points[i];
                                       points[i] = points[j];
                                       points[j] = (byte) swapPoints;
                                       byte swapOrder = order[i];
                                       order[i] = order[j];
                                       order[j] = (byte) swapOrder;
                                       short swapDiff = goalDiffs[i];
                                       goalDiffs[i] = goalDiffs[j];
                                       goalDiffs[j] = (short) swapDiff;
                                    }
                                 }
                              }
                              if (group << 2 <= playerSlot && playerSlot <= (group << 2) + 3) {
                                 // on a full tie the player's team takes the qualifying place
                                 if (order[3] + (group << 2) == playerSlot) {
                                    if (points[3] == points[1] && goalDiffs[3] == goalDiffs[1]) {
                                       byte swapOrder = order[3];
                                       order[3] = order[1];
                                       order[1] = (byte) swapOrder;
                                    }
                                 } else if (order[2] + (group << 2) == playerSlot && points[2] == points[1] && goalDiffs[2] == goalDiffs[1]) {
                                    byte swapOrder = order[2];
                                    order[2] = order[1];
                                    order[1] = (byte) swapOrder;
                                 }
                                 if (order[0] + (group << 2) != playerSlot && order[1] + (group << 2) != playerSlot) {
                                    eliminated = true;
                                 } else {
                                    eliminated = false;
                                 }
                              }
                              // The top two of group g go to bracket positions 2g and 2g+1. Each
                              // cup variant has its own block of 16 entries.
                              entityX[(cupVariant % 2 << 4) + (group << 1)] = (short) (order[0] + (group << 2));
                              entityX[(cupVariant % 2 << 4) + (group << 1) + 1] = (short) (order[1] + (group << 2));
                           }
                           // Runners-up in the first half of the groups are swapped with winners
                           // in the second half. This keeps group-mates apart in the first
                           // knockout round.
                           for (int i = 0; i < teamCount / 8; i++) {
                              short swapSlot = entityX[(cupVariant % 2 << 4) + (i << 1) + 1];
                              entityX[(cupVariant % 2 << 4) + (i << 1) + 1] = entityX[(cupVariant % 2 << 4) + (i << 1) + teamCount / 4];
                              entityX[(cupVariant % 2 << 4) + (i << 1) + teamCount / 4] = (short) swapSlot;
                           }
                        }
                     } else if (roundIndex < 7) {
                        // knockout round: winners move on to the next bracket level
                        eliminated = true;
                        // With pow2(2, 6 - round) ties, round 3 has 8, round 4 has 4, and so on.
                        // The winner of pair i goes to entry i of the next round's block in
                        // bracket, which starts at bracketOffsets.
                        for (int i = 0; i < pow2(2, 6 - roundIndex); i++) {
                           if (evaluatePair(entityX[entityTypes[roundIndex - 3] + (i << 1)], entityX[entityTypes[roundIndex - 3] + (i << 1) + 1]) == 3) {
                              entityX[entityTypes[roundIndex - 2] + i] = entityX[entityTypes[roundIndex - 3] + (i << 1)];
                              if (entityX[entityTypes[roundIndex - 3] + (i << 1)] == cardIndexes[0]) {
                                 eliminated = false;
                              }
                           } else {
                              entityX[entityTypes[roundIndex - 2] + i] = entityX[entityTypes[roundIndex - 3] + (i << 1) + 1];
                              if (entityX[entityTypes[roundIndex - 3] + (i << 1) + 1] == cardIndexes[0]) {
                                 eliminated = false;
                              }
                           }
                        }
                     }
                     // Tournament 3 plays two legs for each tie. secondLeg switches between legs,
                     // and round moves on only after the second leg. Leaving the group stage
                     // happens after its second leg at round 0.
                     if (gameMode3 == 3) {
                        if (roundIndex == 0 && secondLeg) {
                           roundIndex += 3;
                           secondLeg = false;
                        } else if (roundIndex != 2 && (roundIndex >= 2 || roundIndex < 0 || !secondLeg)) {
                           if (roundIndex > 2 && roundIndex < 6 && !secondLeg) {
                              secondLeg = true;
                           } else {
                              roundIndex++;
                              secondLeg = false;
                           }
                        } else {
                           if (secondLeg) {
                              roundIndex--;
                           }
                           secondLeg = true;
                        }
                     } else {
                        roundIndex++;
                     }
                     // Cup variant 1 has no first knockout round of 16, so it moves straight to
                     // round 4.
                     if (roundIndex == 3 && cupVariant == 1) {
                        roundIndex++;
                     }
                  } else if (competitionKind == 4) {
                     fillPairs();
                     roundIndex++;
                  } else {
                     roundIndex++;
                     if (gameMode3 == 5) {
                        tallyCellScores();
                     } else {
                        pathIndex = 0;
                        int half = teamCount >> 1;
                        for (int side = 0; side < 2; side++) {
                           // In a league, the two halves of teamCount are separate divisions. The
                           // second half starts at slot 16. schedule[i][j] gives the round in
                           // which i hosts j.
                           int offset = side == 0 ? 0 : 16;
                           for (int i = 0; i < half; i++) {
                              for (int j = 0; j < half; j++) {
                                 if (boardGrid[i][j] == roundIndex) {
                                    byte result = evaluatePair(i + offset, j + offset);
                                    entityData[i + offset][5 - result]++;
                                    entityData[j + offset][result + 1]++;
                                    if (result == 3) {
                                       entityData[i + offset][1] += 3;
                                    } else if (result == 2) {
                                       entityData[i + offset][1]++;
                                       entityData[j + offset][1]++;
                                    } else {
                                       entityData[j + offset][1] += 3;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
               if (competitionKind != 1 && competitionKind != 4) {
                  if (competitionKind == 2) {
                     completed = true;
                     setScreen2(122);
                  } else {
                     setScreen2(101);
                  }
               } else {
                  setScreen2(115);
               }
               persistGame(true);
            }
            if (isHeld(2048) && !paused) {
               statsVisible = !statsVisible;
            }
            if (statsVisible) {
               menuWidth = moveSelection(4, 4, menuWidth, 2, true);
               return;
            }
            break;
         case 110:
            cursor = moveSelection(1, 16, cursor, 2, true);
            if (isHeld(4096)) {
               if (gameMode3 == 6) {
                  setScreen2(101);
                  return;
               }
               setScreen2(129);
               return;
            }
            if (isHeld(8448)) {
               if (cursor == 0) {
                  if (gameMode3 <= 3) {
                     if (gameMode3 == 2) {
                        teamCount = 16;
                     } else {
                        teamCount = 32;
                     }
                     resetTournament();
                     inLobby = false;
                     secondLeg = false;
                     setScreen2(123);
                  } else if (gameMode3 < 6) {
                     dirty4 = true;
                     bestScore = 3;
                     if (gameMode3 != 5) {
                        teamCount = 32 - (cupVariant << 4);
                     } else {
                        teamCount = rowHeights[levelIndex];
                     }
                     allocateFixtures();
                     for (int i = 0; i < teamCount; i++) {
                        entityValues[i] = -1;
                     }
                     resetStandings();
                     if (gameMode3 == 5) {
                        buildGroupRoundRobin();
                        setScreen2(123);
                     } else {
                        buildRoundRobin();
                        setScreen2(123);
                     }
                  } else {
                     teamCount = 56;
                     resetTournament();
                     inLobby = false;
                     secondLeg = false;
                     allocateFixtures();
                     buildRoundRobin();
                     setScreen2(123);
                  }
                  returnScreen = 110;
                  awaitingRelease = true;
                  bestScore = 3;
                  setupOpening();
                  return;
               }
               if (aborted && roundIndex >= 0) {
                  setScreen2(114);
                  loadUnit(0, entityValues[playerSlot], 0);
                  return;
               }
            }
            break;
         case 111:
            // find the opponent of the player's slot for the current round
            if (roundIndex == 0) {
               // The group fixtures match those played on screen 106. Round 0 pairs slots 0-1 and
               // 2-3, round 1 pairs 0-2 and 1-3, and round 2 pairs 0-3 and 1-2 within each block
               // of 4.
               opponentSlot = playerSlot + (playerSlot % 2 == 0 ? 1 : -1);
            } else if (roundIndex == 1) {
               if (playerSlot % 4 / 2 == 0) {
                  opponentSlot = (byte) (playerSlot + 2);
               } else {
                  opponentSlot = (byte) (playerSlot - 2);
               }
            } else if (roundIndex == 2) {
               opponentSlot = (byte) ((playerSlot >> 2 << 2) + 3 - playerSlot % 4);
            } else if (roundIndex < 7) {
               if (eliminated && (gameMode3 != 3 || gameMode3 == 3 && !secondLeg)) {
                  setScreen2(112);
                  return;
               }
               int index;
               // This finds the player's entry in this round's bracket block. Its opponent is the
               // other half of the pair: the even index plays index+1.
               for (index = 0; index < entityY[7 - roundIndex] && entityX[entityTypes[roundIndex - 3] + index] != playerSlot; index++) {}
               opponentSlot = entityX[entityTypes[roundIndex - 3] + index + (index % 2 == 0 ? 1 : -1)];
            } else if (roundIndex == 8) {
               if (lastResult == 1) {
                  setScreen2(112);
                  return;
               }
               roundIndex = -1;
               setScreen2(113);
               stopSound();
               accessRecord(true, new StringBuffer().append("cl_sav").append(gameMode3).toString());
               persistGame(true);
               accessLockInfo(true);
               return;
            }
            cardIndexes[1] = opponentSlot;
            if (entityValues[cardIndexes[1]] != -1) {
               loadUnit(1, entityValues[cardIndexes[1]], 0);
            }
            setScreen2(114);
            return;
         case 112:
            if (isHeld(8448)) {
               setScreen2(101);
               return;
            }
            break;
         case 113:
            if (isHeld(8448)) {
               // On the first confirm, only the completion notice is marked as shown. The second
               // confirm saves the trophy.
               if (!paused2 && completed) {
                  paused2 = true;
                  return;
               }
               int finished;
               activeSlot = finished = gameMode3;
               // Each tournament takes 3 trophy bytes: a won flag, then the team id split into its
               // low byte and high byte.
               extraState[finished * 3] = 1;
               extraState[finished * 3 + 1] = (byte) entityValues[cardIndexes[0]];
               extraState[finished * 3 + 2] = (byte) (entityValues[cardIndexes[0]] >> 8);
               setScreen2(gameMode3 > 3 && gameMode3 < 6 ? 123 : 101);
               if (gameMode3 == 5) {
                  accessRecord(true, new StringBuffer().append("cl_sav").append(gameMode3).append(levelIndex).toString());
               } else {
                  accessRecord(true, new StringBuffer().append("cl_sav").append(gameMode3).toString());
               }
               actor = null;
               paused2 = false;
               completed = false;
               return;
            }
            break;
         case 114:
         case 126:
            // The extra view pages can be reached only once results exist, that is after round 0
            // or during a second leg.
            if (isHeld(2048) && (roundIndex > 0 && (roundIndex != 15 || competitionKind != 4) || secondLeg)) {
               statsView = ++statsView % 4;
               focusIndex = 0;
            }
            if (isHeld(8448)) {
               if (screen == 114) {
                  if (competitionKind == 1) {
                     // Cup knockout matches can go to extra time and penalties. In tournament 3
                     // this happens only on the second leg, or in the final at round 6.
                     extraTimeOn = penaltiesOn = roundIndex > 2 && (gameMode3 != 3 || secondLeg || roundIndex == 6);
                     if (roundIndex == 7) {
                        roundIndex++;
                        setScreen2(111);
                     } else {
                        setScreen2(116);
                        setupOpening();
                        inLobby = roundIndex >= 3;
                     }
                  } else if (competitionKind == 4) {
                     extraTimeOn = penaltiesOn = roundIndex > 17;
                     if (roundIndex == 18) {
                        roundIndex++;
                        setScreen2(111);
                     } else {
                        setScreen2(116);
                        prepareLayout();
                        inLobby = roundIndex > 17;
                     }
                  } else if (roundIndex == (teamCount >> 1) - 1 && gameMode3 != 5 || roundIndex == rowHeights[levelIndex] - 1 << 1 && gameMode3 == 5) {
                     roundIndex++;
                     setScreen2(122);
                  } else {
                     setScreen2(116);
                     if (gameMode3 == 5) {
                        findLeagueOpponent();
                     } else {
                        findGroupOpponent();
                     }
                  }
                  GameState.firstSide = inputEnabled ? 0 : 1;
                  GameState.secondSide = 1 - GameState.firstSide;
               } else {
                  if (competitionKind == 4 && (roundIndex == 14 || roundIndex == 18)) {
                     prepareLayout();
                     roundIndex++;
                  }
                  statsView = 0;
                  setScreen2(eliminated ? 112 : 111);
               }
            } else if (isHeld(4096) && screen == 114) {
               setScreen2(101);
            }
            if (statsView > 0) {
               if (isHeld(1)) {
                  focusIndex = focusIndex <= 0 ? 0 : --focusIndex;
                  return;
               }
               if (isHeld(16)) {
                  focusIndex = focusIndex >= 6 ? 6 : ++focusIndex;
                  return;
               }
               break;
            }
            if (competitionKind == 1) {
               cursor = moveSelection(64, 4, cursor, teamCount >> 2, false);
            } else if (competitionKind == 2) {
               int previousCursor;
               // The two sides of this comparison are always equal, so buildEntries is never
               // called here.
               if ((previousCursor = cursor) != cursor) {
                  buildEntries();
               }
               if (gameMode3 == 5) {
                  focusIndex = moveSelection(1, 16, focusIndex, rowHeights[levelIndex] - 3, true);
               } else {
                  focusIndex = moveSelection(1, 16, focusIndex, (teamCount >> 1) - 3, true);
                  cursor = moveSelection(64, 4, cursor, 2, false);
                  if (previousCursor != cursor) {
                     buildEntries();
                  }
               }
            } else {
               cursor = moveSelection(64, 4, cursor, roundIndex > 14 ? 4 : 8, false);
               if (roundIndex < 15) {
                  if (cursor == 0) {
                     focusIndex = moveSelection(1, 16, focusIndex, 5, true);
                  } else {
                     focusIndex = moveSelection(1, 16, focusIndex, 4, true);
                  }
               }
            }
            if (!isHeld(64) && !isHeld(4) || gameMode3 == 5) {
               break;
            }
            focusIndex = 0;
            return;
         case 115:
            if (isHeld(8448)) {
               cursor = 0;
               // At the move from group stage to knockouts, and at challenge rounds 14 and 18, the
               // standings screen (126) is shown before play goes on.
               if (roundIndex == 3 + cupVariant % 2 && competitionKind == 1 && !secondLeg || (roundIndex == 14 || roundIndex == 18) && competitionKind == 4) {
                  setScreen2(126);
                  return;
               }
               if (eliminated && roundIndex > 17 && roundIndex < 22 && gameMode3 > 5) {
                  setScreen2(112);
                  return;
               }
               if (roundIndex == 22 && gameMode3 != 5) {
                  if (lastResult == 1) {
                     setScreen2(112);
                     return;
                  }
                  roundIndex = -1;
                  setScreen2(113);
                  stopSound();
                  accessRecord(true, new StringBuffer().append("cl_sav").append(gameMode3).toString());
                  persistGame(true);
                  accessLockInfo(true);
                  return;
               }
               completed = true;
               setScreen2(competitionKind == 1 ? 111 : 114);
               return;
            }
            break;
         case 116:
            if (isHeld(4096)) {
               setScreen2(114);
               return;
            }
            if (isHeld(8448)) {
               // In challenge rounds a fixture with an empty slot is not played. The present team
               // gets -1 in stats column 1, and the round moves on.
               if (roundIndex < 14 && gameMode3 > 5 && (entityValues[cardIndexes[1 - GameState.firstSide]] == -1 || entityValues[cardIndexes[GameState.firstSide]] == -1)) {
                  if (entityValues[cardIndexes[1 - GameState.firstSide]] == -1) {
                     entityData[cardIndexes[1 - GameState.firstSide]][1] = -1;
                  } else {
                     entityData[cardIndexes[GameState.firstSide]][1] = -1;
                  }
                  lastResult = 0;
                  fillPairs();
                  roundIndex++;
                  setScreen2(115);
                  return;
               }
               if (cardIndexes[1] == -1 && gameMode3 == 5) {
                  lastResult = 0;
                  roundIndex++;
                  tallyCellScores();
                  setScreen2(122);
                  return;
               }
               colorSet = randomRange(0, 3);
               difficulty3 = randomRange(0, 2);
               int roll;
               // The same weather odds as on screen 102 apply here. Any non-clear weather makes
               // the ground type 1.
               arenaType = (difficulty2 = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0) > 0 ? 1 : 0;
               setScreen2(104);
               return;
            }
            break;
         case 119:
            if (isHeld(4096)) {
               setScreen2(101);
               return;
            }
            break;
         case 120:
            {
               // Match modes 2 and 6 skip the first three options, so option numbers line up with
               // the full list.
               int modeOffset = rows != 2 && rows != 6 ? 0 : 1;
               int option = cursor = moveSelection(1, 16, cursor, matchPaused ? modeOffset != 0 ? 2 : 5 : 7, true);
               if (rows == 2 || rows == 6) {
                  option += 3;
               }
               if (isHeld(68)) {
                  if (option == 0) {
                     hideWarningFlag = !hideWarningFlag;
                  } else if (option == 1) {
                     musicOn = !musicOn;
                  } else if (option == 2) {
                     showHints = !showHints;
                  } else if (option == 3) {
                     // Turning sound off stops the music. Errors from stopping are ignored.
                     if (!(soundEnabled = !soundEnabled)) {
                        try {
                           stopSound();
                        } catch (Exception ignored) {}
                     } else {
                        playSound2(7);
                     }
                  }
               }
               // Only entries above 3 act on confirm, so the option < 4 branch is never taken.
               if (isHeld(8448) && option > 3) {
                  persistGame(true);
                  if (option < 4) {
                     setScreen2(matchPaused ? 3 : 101);
                  } else if (option == 4) {
                     setScreen2(121);
                  } else if (option == 5) {
                     setScreen2(125);
                  } else if (option == 6) {
                     setScreen2(102);
                     returnScreen = 120;
                  }
               }
               if (isHeld(4096)) {
                  persistGame(true);
                  if (matchPaused) {
                     setScreen2(3);
                     return;
                  }
                  setScreen2(101);
                  return;
               }
               break;
            }
         case 121:
            if (isHeld(4352)) {
               setScreen2(120);
               return;
            }
            break;
         case 122:
            if (gameMode3 != 5 && roundIndex == teamCount >> 1) {
               playRoundFixtures();
               // After the league's last round, playoff positions 14 and 15 swap teams with 17 and
               // 16. The player's slot is then found again by team id.
               short first = entityValues[neighbors[14]];
               short second = entityValues[neighbors[15]];
               short playerTeam = entityValues[playerSlot];
               entityValues[neighbors[14]] = entityValues[neighbors[17]];
               entityValues[neighbors[15]] = entityValues[neighbors[16]];
               entityValues[neighbors[17]] = first;
               entityValues[neighbors[16]] = second;
               for (int i = 0; i < teamCount; i++) {
                  if (playerTeam == entityValues[i]) {
                     cardIndexes[0] = i;
                     playerSlot = i;
                     break;
                  }
               }
               setupOpening();
               resetStandings();
               roundIndex = 0;
               bestScore = 0;
               dirty4 = false;
               awaitingRelease = false;
               if (ownRank == 0) {
                  bestScore = 1;
                  setScreen2(113);
                  stopSound();
                  accessRecord(true, new StringBuffer().append("cl_sav").append(gameMode3).toString());
                  persistGame(true);
                  accessLockInfo(true);
                  return;
               }
               // roundPhase is set from playoffMode: -1 for modes 14 and 15, and 2 for modes 16
               // and 17.
               if (ownRank == 14 || ownRank == 15) {
                  bestScore = -1;
               }
               if (ownRank == 16 || ownRank == 17) {
                  bestScore = 2;
               }
               setScreen2(123);
               return;
            }
            if (gameMode3 == 5 && roundIndex == (rowHeights[levelIndex] - 1 << 1) + 1) {
               playLeagueFixtures();
               short playerTeam = entityValues[playerSlot];
               for (int i = 0; i < teamCount; i++) {
                  if (playerTeam == entityValues[i]) {
                     cardIndexes[0] = i;
                     playerSlot = i;
                     break;
                  }
               }
               setupOpening();
               resetStandings();
               roundIndex = 0;
               bestScore = 0;
               dirty4 = false;
               awaitingRelease = false;
               if (ownRank == 0) {
                  bestScore = 1;
                  setScreen2(113);
                  stopSound();
                  accessRecord(true, new StringBuffer().append("cl_sav").append(gameMode3).append(levelIndex).toString());
                  persistGame(true);
                  accessLockInfo(true);
                  return;
               }
               setScreen2(123);
               return;
            }
            if (roundIndex == 0) {
               if (gameMode3 == 5) {
                  findLeagueOpponent();
               } else {
                  findGroupOpponent();
               }
               setScreen2(114);
               return;
            }
            if (gameMode3 == 5) {
               playLeagueFixtures();
            } else {
               playRoundFixtures();
            }
            setScreen2(115);
            return;
         case 124:
            if (isHeld(8448)) {
               if (cursor == 0) {
                  if (keyRepeatTicks == 0) {
                     clearBuffers();
                     startRound();
                     for (int i = 0; i < 42; i++) {
                        saveData[i] = (byte) (i % 21);
                        if (i < choiceIndices.length) {
                           choiceIndices[i] = -1;
                        }
                     }
                     frameDelay = rows == 2 ? 131 : 101;
                     matchPaused = false;
                     keyRepeat = false;
                  } else {
                     shutdown();
                  }
               } else {
                  setScreen2(matchPaused ? 3 : 101);
               }
            }
            cursor = moveSelection(1, 16, cursor, 2, true);
            break;
         case 125:
            if (isHeld(4352)) {
               setScreen2(120);
               actor = null;
               return;
            }
            break;
         case 129:
            returnScreen = 129;
            cursor = moveSelection(1, 16, cursor, animPhase != 1 && animPhase != 9 ? 3 : 2, true);
            if (isHeld(8448)) {
               roundIndex = 0;
               if (animPhase == 0) {
                  competitionKind = 1;
                  // Cup tournament 2 is the 16-team variant, so it uses cupVariant 1.
                  if ((gameMode3 = cursor + 1) == 2) {
                     cupVariant = 1;
                  } else {
                     cupVariant = 0;
                  }
               } else if (animPhase == 1) {
                  cupVariant = 0;
                  gameMode3 = cursor + 4;
                  competitionKind = 2;
                  teamCount = 32;
                  ownRank = 0;
                  if (gameMode3 != 5) {
                     allocateFixtures();
                  }
               } else if (animPhase == 9) {
                  competitionKind = 4;
                  gameMode3 = cursor + 6;
                  cupVariant = 1;
               }
               aborted = false;
               if (gameMode3 == 5) {
                  setScreen2(138);
               } else {
                  setScreen2(110);
               }
            }
            if (isHeld(4096)) {
               setScreen2(animPhase == 9 ? 101 : 137);
               return;
            }
            break;
         case 131:
            if (isHeld(8448)) {
               if (colorSetting == 5) {
                  colorSetting = randomRange(0, 1) == 0 ? 0 : randomRange(0, 4);
               }
               loadUnit(0, 10, 0);
               loadUnit(1, 10, 1);
               if (cursor == 2) {
                  rows = 2;
               } else {
                  rows = 6;
                  GameState.difficulty = cursor;
               }
               randomRange(0, 1);
               setScreen(6);
               if (GameState.difficulty == 0) {
                  GameState.currentKey = 2;
                  return;
               }
               GameState.currentKey = 1;
               return;
            }
            if (isHeld(4096)) {
               setScreen2(101);
               return;
            }
            break;
         case 134:
            cursor = moveSelection(64, 4, cursor, 14, true);
            if (isHeld(8448)) {
               chapter = cursor;
               cursor = 0;
               mirror = 0;
               hasSubStages = false;
               // each scenario takes 12 entries in the scenario table
               if ((moveCount = chapterData[chapter * 12 + 7]) > 1) {
                  hasSubStages = true;
               }
               if (chapter == 0) {
                  loadStage = 1;
                  GameState.autoPlay = false;
                  Actor.rivalCar.setFrame(0, true);
               } else {
                  loadStage = 0;
               }
               setScreen2(135);
               alternateRemap = true;
               GameState.autoPlay = false;
               rows = 0;
               int offset = 12 * chapter;
               if (mirror == 0) {
                  cardIndexes[0] = chapterData[offset++];
                  cardIndexes[1] = chapterData[offset++];
                  inputEnabled = true;
               } else {
                  cardIndexes[1] = chapterData[offset++];
                  cardIndexes[0] = chapterData[offset++];
                  inputEnabled = false;
               }
               kitChoice = chapterData[offset];
               for (int i = 0; i < 42; i++) {
                  saveData[i] = initialRecord[i] = (byte) (i % 21);
               }
               for (int i = 0; i < choiceIndices.length; i++) {
                  choiceIndices[i] = -1;
               }
               baseCounts[0] = 3;
               countsB[0] = 3;
               baseCounts[1] = 3;
               countsB[1] = 3;
               soundCount = 3;
               int settings = 12 * (chapter + 1) - 2;
               matchDuration = matchLengths[chapterData[settings++]] * 60 * 1000;
               if (arenaType == 2) {
                  arenaType = randomRange(0, 1);
               }
               if (difficulty3 == 3) {
                  difficulty3 = randomRange(0, 2);
               }
               if ((difficulty2 = chapterData[settings]) != 0 && arenaType == 2) {
                  arenaType = 1;
               }
               if (colorSet == 4) {
                  colorSet = randomRange(0, 3);
               }
               if (colorSetting == 5) {
                  colorSetting = randomRange(0, 4);
               }
               if (mirror == 0) {
                  loadUnit(0, cardIndexes[0], kitChoice / 2);
                  loadUnit(1, cardIndexes[1], kitChoice % 2);
               } else {
                  loadUnit(0, cardIndexes[0], kitChoice % 2);
                  loadUnit(1, cardIndexes[1], kitChoice / 2);
               }
               updateColors();
               int markedPlayer;
               // a signed entry marks one player: positive for the first team, negative for the second
               if ((markedPlayer = chapterData[12 * (chapter + 1) - 3]) != 0) {
                  int side = markedPlayer > 0 ? 0 : 1;
                  int index = markedPlayer > 0 ? markedPlayer : -markedPlayer;
                  GameState.sides[side].units[index].condition = 1;
                  GameState.sides[side].units[index].bookings = 2;
               }
            }
            if (isHeld(4096)) {
               setScreen2(101);
               return;
            }
            break;
         case 135:
            if (hasSubStages && isHeld(17)) {
               int next = ++cursor;
               int count = moveCount;
               mirror = cursor = (next + count) % count;
            }
            if (isHeld(8448)) {
               chapterIndex = 0;
               if (chapter == 0) {
                  loadStage = 1;
                  GameState.autoPlay = false;
                  Actor.rivalCar.setFrame(0, true);
               } else {
                  loadStage = 0;
               }
               setScreen(6);
            }
            if (isHeld(4096)) {
               setScreen2(134);
               // Leaving the scenario clears any condition or bookings that were set for it.
               if (GameState.homeTeam != null && GameState.homeTeam.units[0] != null) {
                  for (int i = 0; i < 11; i++) {
                     Unit homePlayer = GameState.homeTeam.units[i];
                     GameState.awayTeam.units[i].condition = 0;
                     homePlayer.condition = 0;
                     GameState.awayTeam.units[i].bookings = 0;
                     homePlayer.bookings = 0;
                  }
               }
            }
            break;
         case 136:
            if (isHeld(8448)) {
               setScreen2(134);
               return;
            }
            break;
         case 137:
            if (isHeld(16)) {
               int next = ++cursor;
               cursor = (next + 3) % 3;
               return;
            }
            if (isHeld(1)) {
               int next = --cursor;
               cursor = (next + 3) % 3;
               return;
            }
            if (isHeld(8448)) {
               paused = false;
               inputEnabled = true;
               if (cursor == 0) {
                  animPhase = 0;
                  setScreen2(129);
                  return;
               }
               if (cursor == 1) {
                  roundIndex = 0;
                  competitionKind = 2;
                  extraTimeOn = false;
                  penaltiesOn = false;
                  animPhase = 1;
                  setScreen2(129);
                  return;
               }
               if (cursor == 2) {
                  paused = true;
                  competitionKind = 0;
                  matchDuration = matchLengths[0] * 60 * 1000;
                  extraTimeOn = true;
                  penaltiesOn = true;
                  setScreen2(103);
                  return;
               }
               break;
            }
            if (isHeld(4096)) {
               setScreen2(101);
               return;
            }
            break;
         case 138:
            cursor = moveSelection(1, 16, cursor, 5, true);
            if (isHeld(8448)) {
               levelIndex = cursor;
               ownRank = 0;
               allocateFixtures();
               setScreen2(110);
            }
            if (isHeld(4096)) {
               setScreen2(129);
               return;
            }
            break;
         case 139:
            if (isHeld(8448)) {
               if (cursor == 0) {
                  if (gameMode3 == 3 && roundIndex >= 3 && !secondLeg) {
                     for (int group = 0; group < teamCount / 4; group++) {
                        for (int i = 0; i < 4; i++) {
                           entityData[(group << 2) + i][5] = 0;
                           entityData[(group << 2) + i][6] = 0;
                        }
                     }
                  }
                  updatePhysicsHook();
                  GameState.homeTeam.moveCount = 0;
                  // Confirming here records a 0-3 loss without playing the match.
                  GameState.awayTeam.moveCount = 3;
                  period = 99;
                  advanceTurn();
                  buildCardImages();
                  setScreen2(106);
               } else {
                  setScreen2(51);
               }
            }
            cursor = moveSelection(1, 16, cursor, 2, true);
            return;
         default:
            break;
      }
   }

    public static void setScreen2(int target) {
        // The animation is reset only when neither the current nor the target screen is 3, so
        // moving into or out of screen 3 keeps the running animation.
        if(screen != 3 && target != 3) {
            resetAnimation();
        }

        // Leaving screen 103 restores the cursor, column limit and difficulty defaults; this runs
        // before screen is overwritten, so it tests the screen being left.
        if(screen == 103) {
            blocked = false;
            dirty = false;
            attackLevel = 5;
            defenceLevel = 5;
            difficulty = 2;
        }

        screen = target;
        redrawPanel = true;
        focusSlot = 0;
        cursor = 0;
        animFrame = 0;
        focusIndex = 0;
        dirty2 = 0;
        hintX = 176;
        hoverIndex = 161;
        animTick = 0;
        listScroll = 0;
        // The labels survive only while staying on screen 103; every other screen drops them.
        if(screen != 103) {
            helpLines = null;
        }

        if(target == 103) {
            if(competitionKind != 0) {
                filledCount = 0;

                // Every cell is marked empty with -1 and filledCount restarts at zero, so a fresh
                // selection never sees values from an earlier session.
                for(int i = 0; i < entityValues.length; i++) {
                    entityValues[i] = -1;
                    playerSlot = -2;
                }
            }

            menuOpen = false;
            kindIndex = 0;
            // These branches choose the column window [cursorCol, maxCol] that the selection may
            // range over. In mode 5 each level owns eight columns from 48, so levelIndex 2 gives
            // 64 to 71.
            if(competitionKind == 0) {
                cursorCol = 0;
                maxCol = 95;
            } else if(gameMode3 == 5) {
                cursorCol = 48 + (levelIndex << 3);
                maxCol = cursorCol + 7;
            } else if(gameMode3 == 3) {
                cursorCol = 48;
                maxCol = 95;
            } else if(gameMode3 == 0) {
                cursorCol = 0;
                maxCol = 39;
            } else if(gameMode3 == 1 || gameMode3 == 4) {
                cursorCol = 0;
                maxCol = 39;
            } else if(gameMode3 == 6 || gameMode3 == 7 || gameMode3 == 2) {
                cursorCol = 0;
                maxCol = 15;
            }

            cursorRow = stageIndex = cursorCol;
            blockRow = 0;
            blockCol = minCol = cursorCol;
            currentPlayer = 0;
            // Both card slots start on the same tile, read from the row and column just chosen,
            // and only the first is loaded into unit 0.
            cardIndexes[0] = cardIndexes[1] = tileData3[kindIndex][stageIndex];
            loadUnit(currentPlayer, cardIndexes[0], 0);
        } else if(target != 124 && target != 53) {
            if(target == 106) {
                hoverIndex = 264 - directionSteps[2] - 2 - 18;

                int rows = scoreStep;

                // each event record is 6 bytes: side, card, side, ..., ..., assisting card
                for(int j = 0; j < rows; j++) {
                    // A record counts only when both side bytes agree and the card and
                    // assisting-card bytes are below 11, the number of cards per side. A 0 or -1
                    // in the assisting byte means no assist and adds no bonus hit.
                    if(textData[j * 6] == textData[j * 6 + 2] && textData[j * 6 + 1] < 11 && textData[j * 6 + 5] < 11) {
                        if(textData[j * 6] == 0) {
                            if(competitionKind != 0) {
                                frameIndex++;
                                frameX[textData[j * 6 + 1]]++;
                                if(textData[j * 6 + 5] != -1 && textData[j * 6 + 5] != 0) {
                                    frameY[textData[j * 6 + 5]]++;
                                }
                            }

                            GameState.homeTeam.units[textData[j * 6 + 1]].hits++;
                            if(textData[j * 6 + 5] != -1 && textData[j * 6 + 5] != 0) {
                                GameState.homeTeam.units[textData[j * 6 + 5]].bonusHits++;
                            }
                        } else {
                            if(competitionKind != 0) {
                                frameStep++;
                            }

                            GameState.awayTeam.units[textData[j * 6 + 1]].hits++;
                            if(textData[j * 6 + 5] != -1 && textData[j * 6 + 5] != 0) {
                                GameState.awayTeam.units[textData[j * 6 + 5]].bonusHits++;
                            }
                        }
                    }
                }

                for(int j = 0; j < 2; ++j) {
                    for(int i = 0; i < 11; ++i) {
                        GameState co = j == 0? GameState.homeTeam : GameState.awayTeam;
                        // mul is half the cardTable entry for the stage; the divisions below
                        // assume it is not zero, otherwise they throw ArithmeticException.
                        int mul = matchLengths[lengthSetting] / 2;
                        // The rating starts at 6, adds the scaled bonuses and half of hits and
                        // bonus hits rounded up, then adds 1 for the leading side and subtracts 1
                        // for the trailing side; a draw adds nothing.
                        co.units[i].rating = 6 + 0 / (mul * 3) + co.units[i].bonusA / (mul * 3) + co.units[i].bonusB / (mul << 2) + co.units[i].bonusC / (mul
                            << 1) + (co.units[i].hits + 1) / 2 + (co.units[i].bonusHits + 1) / 2 + (co == GameState.homeTeam? 1 : -1) * (GameState.homeTeam.moveCount > GameState.awayTeam
                            .moveCount? 1
                            : GameState.homeTeam.moveCount < GameState.awayTeam.moveCount? -1 : 0);
                        // Ratings are clamped to the range 3 to 10.
                        if(co.units[i].rating < 3) {
                            co.units[i].rating = 3;
                        } else if(co.units[i].rating > 10) {
                            co.units[i].rating = 10;
                        }

                        if(competitionKind != 0 && j == 0) {
                            // This is a running average on a x100 scale over playerLevel + 1
                            // samples. With rating 7, a stored 600 and playerLevel 3, the result
                            // is (700 + 1800) / 4 = 625.
                            frameLengths[i] = (short)((co.units[i].rating * 100 + frameLengths[i] * roundIndex) / (roundIndex + 1));
                        }

                        if(competitionKind == 4 && roundIndex > 14 && j == 0) {
                            // Past level 14 of mode 4 the average restarts, weighting only the
                            // levels from 15 onward; at playerLevel 15 it is just rating * 100.
                            frameLengths[i] = (short)((co.units[i].rating * 100 + frameLengths[i] * (roundIndex - 15)) / (roundIndex - 14));
                        }
                    }
                }

                // The step bonus is 6, plus one for a win or minus one for a loss by side A.
                menuWidth = 6 + (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount? 1 : GameState.homeTeam.moveCount < GameState.awayTeam.moveCount? -1 : 0);
            } else if(target != 114 && target != 126) {
                if(target == 101) {
                    cursor = flag;
                    paused = false;
                    completed = false;
                    competitionKind = 0;
                    GameState.firstSide = 0;
                    GameState.secondSide = 1;
                    chapter = 0;
                    aborted = false;
                } else if(target == 130) {
                    animStep = 0;
                } else if(target == 125) {
                    if(activeSlot == 0) {
                        Sprite.build(0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
                    } else {
                        cursor = activeSlot;
                        // 16-bit id stored low byte first
                        loadUnit(0, extraState[categoryIndex * 3 + 1] & 255 | extraState[categoryIndex * 3 + 2] << 8 & '\uff00', 0);
                    }
                } else if(target == 104 && competitionKind != 0) {
                    kitChoice = 0;
                    loadUnit(0, entityValues[cardIndexes[0]], kitChoice / 2);
                    loadUnit(1, entityValues[cardIndexes[1]], kitChoice % 2);
                    // When both units would get the same colour, the second is reloaded with
                    // variant 1 so the two can be told apart.
                    if(textLengths[0] == textLengths[1]) {
                        kitChoice = 1;
                        loadUnit(1, entityValues[cardIndexes[1]], 1);
                    }

                    // The old background is dropped before loading so the two images are not held
                    // in memory together.
                    if(bgImage != null) {
                        bgImage = null;
                    }

                    // If the image fails to load, bgImage stays null; drawing code must accept
                    // that.
                    try {
                        bgImage = loadImage(texts[528], 0, false);
                    } catch (Exception ignored) {
                    }
                } else if(target != 102 && target != 120) {
                    if(target == 110) {
                        eliminated = false;
                        if(gameMode3 == 5) {
                            // The save record name carries the mode, and in mode 5 also the level,
                            // so each mode or level keeps its own record. The first argument,
                            // false here, and true when entering screen 114, selects the kind of
                            // access.
                            accessRecord(false, "cl_sav" + gameMode3 + levelIndex);
                        } else {
                            accessRecord(false, "cl_sav" + gameMode3);
                        }
                    } else if(target != 105 && target != 51 && target != 109) {
                        if(target != 104 && target != 136) {
                            if(target == 113) {
                                // pendingCount is set from the lowest set bit of keyMask, plus 77.
                                for(int j = 0; j < 32; ++j) {
                                    if((keyMask & 1 << j) != 0) {
                                        pendingCount = j + 77;
                                        break;
                                    }
                                }

                                completed = true;
                                // With no bits set, nothing is pending and completed is cleared
                                // again.
                                if(keyMask == 0) {
                                    completed = false;
                                }

                                // The mask is shifted left and kept to nine bits, so bits move
                                // upward and are lost past bit 8.
                                keyMask <<= 1;
                                keyMask &= 511;
                            } else if(target == 139) {
                                cursor = 1;
                            } else if(target == 134) {
                                cursor = chapter;
                                // A part with no image gets empty bounds of -1 so it takes no
                                // area.
                                if(Sprite.sprites[7].image == null) {
                                    Sprite.sprites[7].buildPalette(0, 0, -1, -1);
                                }
                            } else if(target == 135) {
                                hoverIndex = 300;
                                if(Sprite.sprites[8].image == null) {
                                    Sprite.sprites[8].buildPalette(0, 0, -1, -1);
                                }
                            }
                        } else {
                            if(bgImage != null) {
                                bgImage = null;
                            }

                            try {
                                bgImage = loadImage(texts[528], 0, false);
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        if(target == 51) {
                            soundOn2 = false;
                        }

                        if(bgImage != null) {
                            bgImage = null;
                        }

                        try {
                            bgImage = loadImage(texts[527], 0, false);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    persistGame(false);
                }
            } else {
                // Entering screen 114 writes the save record, except at player level 7 in modes 0
                // to 3.
                if(target == 114 && (roundIndex != 7 || gameMode3 > 3)) {
                    if(gameMode3 == 5) {
                        accessRecord(true, "cl_sav" + gameMode3 + levelIndex);
                    } else {
                        accessRecord(true, "cl_sav" + gameMode3);
                    }
                }

                if(competitionKind == 1) {
                    // The rank comes from cursorValue scaled by mode: four entries per rank in
                    // mode 1, eight in mode 4, sixteen otherwise. In mode 4 past level 14 the rank
                    // is instead the position of cursorValue in bonusIds, divided by 4.
                    cursor = menuTop = playerSlot >> 2;
                } else if(competitionKind == 4) {
                    if(roundIndex > 14) {
                        for(int j = 0; j < 16; ++j) {
                            if(entityY[j] == playerSlot) {
                                menuTop = j / 4;
                            }
                        }
                    } else {
                        menuTop = playerSlot >> 3;
                    }

                    cursor = menuTop;
                } else if(gameMode3 == 5) {
                    menuTop = 0;
                    cursor = 0;
                    focusIndex = roundIndex == 0? playerSlot : ownRank;
                    // One subtraction wraps the index into the level's board size; this assumes
                    // the index is less than twice that size.
                    if(focusIndex >= rowHeights[levelIndex]) {
                        focusIndex -= rowHeights[levelIndex];
                    }
                } else {
                    cursor = menuTop = playerSlot >> 4;
                    focusIndex = (roundIndex == 0? playerSlot : ownRank) % 16;
                }

                // beginMatch runs after rank and focus are set, and stepCount2 is cleared only
                // once it has returned.
                beginMatch();
                statsView = 0;
            }
        } else {
            cursor = 1;
        }

    }

    private static void updatePhysicsHook() {
        GameState.homeTeam.aiMode = 0;
        GameState.awayTeam.aiMode = 1;
        if(rows == 3) {
            GameState.homeTeam.aiMode = 1;
        } else if(rows == 2) {
            GameState.homeTeam.offsetX = shadowOffset;
            GameState.homeTeam.offsetY = padding;
        }

        // The active side is 0 when flipped and 1 otherwise; turn starts on the same side, and the
        // left flags follow flipped.
        GameState.roundCount = GameState.firstSide = inputEnabled? 0 : 1;
        GameState.secondSide = 1 - GameState.firstSide;
        GameState.homeTeam.facingLeft = inputEnabled;
        GameState.awayTeam.facingLeft = !inputEnabled;
        GameState.stepDone = false;
        GameState.lastLevel = 0;

        for(int i = 0; i < 12; ++i) {
            hitCounts[0][i] = 0;
            hitCounts[1][i] = 0;
        }

        // The previous scores are kept in bestScore2 and bestTime before both are zeroed;
        // isRoundOver and isPlayerAhead compare against them as the first leg of a two-leg tie.
        bestScore2 = GameState.homeTeam.moveCount;
        bestTime = GameState.awayTeam.moveCount;
        GameState.homeTeam.moveCount = 0;
        GameState.awayTeam.moveCount = 0;
        scoreStep = 0;
        GameState.leftPiece = null;
        GameState.celebrant = null;
        Unit.current = null;
        Unit.labels[0] = null;
        Unit.labels[1] = null;
        Unit.faceUp[0] = false;
        Unit.faceUp[1] = false;
        GameState.cardUnit = -1;

        for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < 11; ++j) {
                GameState.sides[i].units[j].setState(0);
                GameState.sides[i].units[j].reset();
                GameState.sides[i].units[j].flips = 0;
            }
        }

    }

    private static void setupBoardHelper() {
        updatePhysicsHook();
        int turn = 0;

        for(turn = 0; turn < 2; ++turn) {
            GameState.sides[turn].wins = 0;
            GameState.sides[turn].losses = 0;
        }

        GameState.won = false;
        // The practice's script starts at step -2 (both practices in turn) with flag below 2,
        // otherwise at -1 (the practice difficulty holds); it runs in training only. The away
        // units its steps 23 to 28 let tick stop with a practice left before step 28.
        GameState.tutorialStep = flag < 2? -2 : -1;
        GameState.backLineActive = false;
        if(rows == 4) {
            Actor.placeAt(83968, 0);
            updateCamera(true);
            GameState.phase = 0;
        } else {
            if(rows != 2 && rows != 6) {
                GameState.reinitialize();
                GameState.phase = -1;
                GameState.bestMoveTmp = -1;
                int x;
                int y;
                Unit card;
                // When paused, the stage placement is skipped and the camera goes to the stored
                // level and bonusTimer2 position instead.
                if(!paused) {
                    if(difficulty2 == 0) {
                        x = 2224;
                        y = 352;
                        moveTo(true, x, y, 0, -1);
                    } else if(difficulty2 == 1) {
                        x = 1552;
                        y = 144;
                        moveTo(true, x, y, 0, -1);
                    } else {
                        x = 1840;
                        y = 288;
                        moveTo(true, x, y, 0, -1);
                    }

                    updateCamera(true);
                    loadTile(0, 2);
                    GameState.startSetPiece(11, GameState.roundCount, 0, 1536);
                    Actor.placeAt(0, 0);
                } else {
                    GameState.ready = false;
                    GameState.stepIndex = 0;
                    projectToScreen(106496, 0, 0);
                    moveTo(true, level, bonusTimer2, 0, -1);
                    updateCamera(true);
                }

                for(int i = 0; i < 11; ++i) {
                    // The flipped flag decides which side gets which stage start positions, so the
                    // two sides swap spawn spots when the board is flipped.
                    card = inputEnabled ? GameState.homeTeam.units[i] : GameState.awayTeam.units[i];
                    card.posX = difficulty2 == 0 ? 0 : 157696;
                    card.posY = difficulty2 == 0 ? -105216 : -100864;
                    card.speed = difficulty2 == 0 ? 4 : 5;
                    card.setActive(true);
                    card.done = false;
                    card = inputEnabled ? GameState.awayTeam.units[i] : GameState.homeTeam.units[i];
                    card.posX = difficulty2 == 0 ? 0 : 159488;
                    card.posY = difficulty2 == 0 ? -105216 : -98816;
                    card.speed = difficulty2 == 0 ? 4 : 5;
                    card.setActive(true);
                    card.done = false;
                }
            } else {
                GameState.startSetPiece(2, GameState.roundCount, 0, 1536);
            }

            period = 0;
            startPhase();
            drawScoreHeader();
            Actor leftActor;
            (leftActor = Actor.leftWall).setFrame(difficulty2 == 0 ? 2 : 3, false);
            leftActor.posX = difficulty2 == 0 ? -8960 : -147968;
            leftActor.posY = difficulty2 == 0 ? -86016 : -75776;
            projectToScreen(leftActor.posX, leftActor.posY, 0);
            leftActor.screenX = level;
            leftActor.screenY = bonusTimer2;
            Actor rightActor;
            (rightActor = Actor.rightWall).setFrame(difficulty2 == 0 ? 0 : 1, false);
            rightActor.posX = difficulty2 == 0 ? 7680 : -133888;
            rightActor.posY = difficulty2 == 0 ? -86016 : -91136;
            projectToScreen(rightActor.posX, rightActor.posY, 0);
            rightActor.screenX = level;
            rightActor.screenY = bonusTimer2;
        }

        // A paused start jumps straight to phase code 99 with an eight-card deal, after the normal
        // setup above.
        if(paused) {
            period = 99;
            GameState.currentLevel = 0;
            GameState.roundCount = 0;
            GameState.homeTeam.facingLeft = true;
            GameState.awayTeam.facingLeft = false;
            Actor.placeAt('\u1000'	* 26, 64 * 4);
            updateCamera(true);
            GameState.startSetPiece(8, GameState.roundCount, 106496, 0);
        }

        rowGap = 0;
        colGap = 0;
        sleeping = false;
        isTalking = false;

        // Only every fourth scores entry, the first of each four-int record, is set to -1 to mark
        // the ten records empty.
        for(turn = 0; turn < 10; ++turn) {
            scores[turn << 2] = -1;
        }

        for(turn = 0; turn < 11; ++turn) {
            GameState.homeTeam.units[turn].timeFrame = -1;
            GameState.awayTeam.units[turn].timeFrame = -1;
        }

        initParticles();
    }

    public static void startRound() {
        setScreen(5);
        if(!matchPaused) {
            drawTiles(offsetX, offsetY);
            renderWorld();
        } else {
            drawRecording();
        }

        drawBackground(false, true);
        firstRun2 = true;
        Unit.startTime = 0L;
        Unit.animOffsetX = 0;

        // Flags are randomized for all 21 indexes, but only the first 11, which match the cards
        // per side, have cards to reset.
        for(int scaleCounter = 0; scaleCounter < 21; scaleCounter++) {
            randomizeFlag(0, scaleCounter);
            if(scaleCounter < 11) {
                Unit card1 = GameState.homeTeam.units[scaleCounter];
                GameState.awayTeam.units[scaleCounter].revealed = 0;
                card1.revealed = 0;
                GameState.homeTeam.units[scaleCounter].setState(0);
                GameState.awayTeam.units[scaleCounter].setState(0);
            }
        }
        matchMinute = 0;
    }

    public static boolean isRoundOver() {
        int bonusMask = 0;
        if(alternateRemap) {
            // costTable holds three entries per chapter; the first is the bonus mask tested below.
            bonusMask = chapterRewards[3 * chapter];
        }

        boolean over = false;
        if(period == 2) {
            // Phase 2 ends the round when there is no special move, when a single-leg game has a
            // winner, or when a two-leg game differs from the swapped previous-leg scores.
            over = !extraTimeOn || GameState.homeTeam.moveCount != GameState.awayTeam.moveCount && !secondLeg || secondLeg && (GameState.awayTeam.moveCount != bestScore2 || GameState.homeTeam.moveCount != bestTime);
        } else {
            boolean condB;
            if(period == 1 && alternateRemap) {
                condB = bonusMask == 128 && chapterIndex != 0;
                over = condB;
            } else if(period == 3 && alternateRemap) {
                condB = bonusMask == 1024 && chapterIndex != 0;
                over = condB;
            } else if(period == 4) {
                over = !penaltiesOn || GameState.homeTeam.moveCount != GameState.awayTeam.moveCount && !secondLeg || secondLeg && (GameState.awayTeam.moveCount != bestScore2 || GameState.homeTeam.moveCount != bestTime) || alternateRemap && bonusMask == 1024 && chapterIndex != 0;
            } else if(period == 99) {
                over = true;
            } else if(period == 100) {
                over = true;
            }
        }

        return over;
    }

    private static void advanceTurn() {
        if(isRoundOver()) {
            if(screen != 139) {
                startRound();
            }

            if(alternateRemap) {
                if(chapterIndex > 0) {
                    updateLevelRecord();
                }

                frameDelay = 136;
            } else {
                frameDelay = 106;
            }

            // The counter stops at 255, so it fits in an unsigned byte.
            if(lastSavedValue < 255) {
                ++lastSavedValue;
            }
        } else if(period == 4) {
            period = 99;
            GameState.currentLevel = 0;
            GameState.ready = false;
            GameState.roundCount = 0;
            GameState.homeTeam.facingLeft = true;
            GameState.awayTeam.facingLeft = false;
            GameState.startSetPiece(8, GameState.roundCount, 106496, 0);
        } else {
            // Otherwise turns alternate, the sides swap places, and the next phase starts.
            GameState.roundCount = 1 - GameState.roundCount;
            GameState.homeTeam.facingLeft = !GameState.homeTeam.facingLeft;
            GameState.awayTeam.facingLeft = !GameState.awayTeam.facingLeft;
            GameState.startSetPiece(2, GameState.roundCount, 0, 1536);
            startPhase();
        }

        try {
            stopSound();
        } catch (Exception ignored) {
        }

    }

    public static boolean isPlayerAhead() {
        if(period == 99) {
            if(secondLeg) {
                if(GameState.homeTeam.moveCount + bestScore2 > GameState.awayTeam.moveCount + bestTime) {
                    return true;
                } else {
                    return false;
                }
            } else if(GameState.homeTeam.moveCount > GameState.awayTeam.moveCount) {
                return true;
            } else {
                return false;
            }
        } else if(!secondLeg && GameState.homeTeam.moveCount > GameState.awayTeam.moveCount || secondLeg && (GameState.homeTeam.moveCount + bestScore2 > GameState.awayTeam.moveCount + bestTime || GameState.homeTeam.moveCount + bestScore2 == GameState.awayTeam.moveCount + bestTime && (inputEnabled && bestScore2 > GameState.awayTeam.moveCount || !inputEnabled && GameState.homeTeam.moveCount > bestTime))) {
            return true;
        } else {
            return false;
        }
    }

    private static void startPhase() {
        // Each call moves to the next phase. Phase 2 counts down from 45 minutes and phase 4 from
        // 15, while other phases start at 0.
        ++period;
        playedMillis = 0L;
        matchMinute = period == 2 ? 45 : (period == 4 ? 15 : 0);
        matchSecond = 0;
        countdownShown = false;
        timeUp = false;
        blocked = false;
        shownSecond = 0;
        // The limit for the first two phases is 45 plus a random extra of 2 up to 3 or 5 minutes,
        // depending on the phase; later phases use 15.
        targetX = randomRange(2, period == 1 ? 3 : 5);
        targetY = 0;
        periodLength = period <= 2 ? 45 + targetX : 15;
    }

    private static void updateMatchClock() {
        // While paused or on a stage type other than 0, only the tick base moves forward. The
        // paused time is then never added to elapsedMillis when the clock resumes.
        if (frameTick == 1 || GameState.phase != 0) {
            lastClockMillis = System.currentTimeMillis();
            return;
        }
        if (rows == 2 || rows == 6) {
            return;
        }
        if (period == 99)
            return;
        if (!timeUp) {
            long nowt = System.currentTimeMillis();
            // The clock adds wall-clock deltas instead of counting frames, so a slow frame rate
            // does not slow the match clock.
            playedMillis += nowt - lastClockMillis;
            lastClockMillis = nowt;
            // 5400 game seconds (90 minutes) are spread over matchDuration milliseconds
            matchSecond = (int) (5400L * playedMillis / matchDuration);
            matchMinute = matchSecond / 60;
            matchSecond %= 60;
        }
        // The remaining-time countdown starts at minute 45 in periods 1 and 2, and at minute 15 in
        // later periods. matchMinute here is still relative to the period, because the +45 and +15
        // offsets are added further down.
        if (matchMinute >= (period <= 2 ? 45 : 15)) {
            countdownShown = true;
            targetX = periodLength - matchMinute;
            targetY = (60 - matchSecond) % 60;
            if (targetY == 0)
                targetX++;
            if (targetX <= 0) {
                targetY = 0;
                targetX = 0;
            }
        }
        if (matchMinute >= periodLength) {
            boolean finish = false;
            // Inside the band of ±67584 on ball x, time up happens at once. Outside it, time up
            // waits until the facing checks below pass, so play near either end can run past
            // matchLength.
            if (Actor.player.posX > 67584 || Actor.player.posX < -67584) {
                if (Actor.player.posX > 67584) {
                    if (Unit.owner != null && !GameState.sides[Unit.owner.team.sideIndex].facingLeft && Unit.lastTouch != null && !GameState.sides[Unit.lastTouch.team.sideIndex].facingLeft
                            || GameState.phase != 0 && GameState.phase == 3 && !GameState.sides[Unit.owner.team.sideIndex].facingLeft)
                        finish = true;
                } else if (Actor.player.posX < -67584 && (Unit.owner != null && GameState.sides[Unit.owner.team.sideIndex].facingLeft && Unit.lastTouch != null
                        && GameState.sides[Unit.lastTouch.team.sideIndex].facingLeft || GameState.phase != 0 && GameState.phase == 3 && GameState.sides[GameState.activeSide].facingLeft)) {
                    finish = true;
                }
            } else {
                finish = true;
            }
            // Even with finish set, the end is held back while the active unit's action is 13.
            if (finish && ((Unit.owner == null && Unit.lastTouch == null) || (Unit.owner != null && Unit.owner.action != 13))) {
                // evaluateOpponentMove runs before event 9 is raised, so its result is in place
                // when the time-up event fires.
                if (effectsOn)
                    evaluateOpponentMove();
                GameState.startSetPiece(9, GameState.activeSide, Actor.player.posX, Actor.player.posY);
                timeUp = true;
            }
            // The clock is pinned at matchLength:00 every tick from here on. timeUp then stops
            // further accumulation.
            matchMinute = periodLength;
            matchSecond = 0;
        }
        // The offset is added only after the countdown and time-up checks, which use the minute
        // within the period. For example, minute 10 of period 2 is shown as 55.
        if (period == 2) {
            matchMinute += 45;
        } else if (period == 4) {
            matchMinute += 15;
        }
        // The display refreshes when the second has moved 15 or more past the last shown value, on
        // second 0, or after a backward jump such as the wrap from 59 to 0. This keeps redraws to
        // about four per minute.
        if (matchSecond > shownSecond + 14 || matchSecond == 0 || matchSecond + 14 < shownSecond) {
            refreshTimer();
            shownSecond = matchSecond;
        }
        // setMinute is pushed only during the first 15 seconds of each minute, not on every tick.
        if (matchSecond < 15) {
            if (rows == 4) {
                GameState.awayTeam.ball.setMinute(matchMinute);
                return;
            }
            // In game 2 the away side gets only its keeper updated. In game 6 the away side is
            // limited to index 0, index 9 after script step 33, or any player on a non-zero stage
            // type.
            for (int i = 10; i >= 0; i--) {
                if (rows != 6 || GameState.tutorialStep < 33 || GameState.homeTeam.units[i].active)
                    GameState.homeTeam.units[i].setMinute(matchMinute);
                if (rows != 2 && (rows != 6 || i == 0 || GameState.phase != 0 || GameState.tutorialStep >= 33 && i == 9)) {
                    GameState.awayTeam.units[i].setMinute(matchMinute);
                } else if (i == 0) {
                    GameState.awayTeam.ball.setMinute(matchMinute);
                }
            }
        }
    }

    private static void updateUnits() {
        // The loop runs backwards over the instances, and only entries in state 0 are stepped.
        for (int i = Actor.spawnCount - 1; i >= 0; i--) {
            Actor unit;
            if ((unit = Actor.carsById[i]).state == 0)
                unit.updatePhysics();
        }

        Unit.updateAll();
        // When the game is frozen, team and player updates are skipped, but the ball still gets
        // its postUpdate.
        if (GameState.update2()) {
            Actor.player.updateMovement();
            return;
        }
        // The practice's script; every match start gives it its first step (setupBoardHelper), so
        // it runs in training only.
        if (rows == 6)
            GameState.updateState();
        GameState.homeTeam.update();
        GameState.awayTeam.update();
        for (int i = 10; i >= 0; i--) {
            if (rows != 6 || GameState.tutorialStep < 33 || GameState.homeTeam.units[i].active || GameState.tutorialStep == 40)
                GameState.homeTeam.units[i].tick();
            // With backLineActive, away indices 8 to 10 also tick, beyond the game 6 rules that
            // apply to setMinute.
            if (rows != 2 && (rows != 6 || i == 0 || GameState.phase != 0 || GameState.tutorialStep >= 33 && i == 9 || (GameState.backLineActive && (i == 10 || i == 9 || i == 8)))) {
                GameState.awayTeam.units[i].tick();
            } else if (i == 0) {
                GameState.awayTeam.ball.tick();
            }
        }
        Actor.player.updateMovement();
    }

    public static void resetCamera() {
        comboCount = 0;
        missFlag = true;
    }

    public static void fixCamera(Actor u1, int x, int y) {
        rival = u1;
        // After the camera reaches the fixed point, it stays there for 15 arrived ticks before
        // going back to following.
        tileCount = 15;
        moveTo(false, x, y, 3, -1);
        // This is set after moveTo, because moveTo clears cameraHolding.
        hitFlag = true;
    }

    public static void followCar(boolean fast, Actor car) {
        comboCount = 1;
        missFlag = fast;
        rival = car;
        rivalActive = false;
    }

    public static void moveTo(boolean snap, int x, int y, int speed, int direction) {
        // Directions 0 to 7 shift the target by 40 px horizontally and/or 20 px vertically. Any
        // other value, such as -1, leaves the point unchanged.
        switch (direction) {
            case 0:
                x -= 40;
                y -= 20;
                break;
            case 1:
                y -= 20;
                break;
            case 2:
                x += 40;
                y -= 20;
                break;
            case 3:
                x += 40;
                break;
            case 4:
                x += 40;
                y += 20;
                break;
            case 5:
                y += 20;
                break;
            case 6:
                x -= 40;
                y += 20;
                break;
            case 7:
                x -= 40;
                break;
        }
        comboCount = 2;
        missFlag = snap;
        hitFlag = false;
        // If the target is unchanged, the call returns early. Calling this every frame therefore
        // does not reset startX, startY or moveStep, and the glide is not restarted.
        if (scrollX == x - 240 / 2 && scrollY == y - 320 / 2)
            return;
        scrollX = x - 240 / 2;
        scrollY = y - 320 / 2;
        scrollX = clamp(scrollX, 0, startRow);
        scrollY = clamp(scrollY, 0, startCol);
        // x and y are reused here as the absolute distance to travel.
        x = Math.abs(scrollX - offsetX);
        y = Math.abs(scrollY - offsetY);
        // Speeds are 8.8 fixed point. The longer axis moves at speed, and the shorter axis is
        // scaled so the path is a straight line. For example, dx=100, dy=50, speed 3 gives
        // speedX=768 (3 px) and speedY=384 (1.5 px). The clamp keeps a step from exceeding the
        // distance.
        if (x == 0 || y == 0) {
            scrollLimit = clamp(speed, 0, x) << 8;
            viewLeft = clamp(speed, 0, y) << 8;
        } else if (x > y) {
            scrollLimit = clamp(speed, 0, x) << 8;
            viewLeft = scrollLimit * y / x;
        } else {
            viewLeft = clamp(speed, 0, y) << 8;
            scrollLimit = viewLeft * x / y;
        }
        if (scrollX < offsetX)
            scrollLimit = -scrollLimit;
        if (scrollY < offsetY)
            viewLeft = -viewLeft;
        viewTop = 1;
        viewRight = offsetX;
        viewBottom = offsetY;
    }

    public static void updateCamera(boolean snap) {
        if (missFlag) {
            snap = true;
            missFlag = false;
        }
        if (comboCount == 0) {
            if (Unit.owner != null && (Unit.possessionTime > 2 || GameState.phase != 0) ||
                    Unit.lastTouch != null) {
                if (Unit.owner != null) {
                    rival = Unit.owner;
                } else {
                    rival = Unit.lastTouch;
                }
                rivalActive = true;
            } else {
                rival = Actor.player;
                rivalActive = false;
            }
        }
        int x, y;
        if (comboCount == 0 || comboCount == 1) {
            x = rival.posX;
            y = rival.posY;
            if (comboCount == 0) {
                if (GameState.phase == 0) {
                    y = clamp(y, -74240, 74240);
                } else if (GameState.phase == 5) {
                    y = clamp(y, -84480, 84480);
                }
                if (GameState.phase == 3)
                    return;
                if (y != rival.posY || x != rival.posX) {
                    tilesLoaded = true;
                } else {
                    tilesLoaded = false;
                }
            }
            projectToScreen(x, y, 0);
            // In follow modes, speedX and speedY hold the projected offset of the target.
            // limitStep uses this value as the step limit.
            scrollLimit = level - rival.screenX;
            viewLeft = bonusTimer2 - rival.screenY;
            scrollX = level - 240 / 2;
            scrollY = bonusTimer2 - 320 / 2;
            // Look-ahead is skipped when the target position was clamped, so the camera does not
            // push past the clamped edge.
            if (rivalActive && !tilesLoaded) {
                // Look ahead in the direction the unit is facing
                Unit unit = (Unit) rival;
                switch (unit.direction) {
                    case 0:
                        scrollX -= 40;
                        scrollY -= 20;
                        break;
                    case 1:
                        scrollY -= 20;
                        break;
                    case 2:
                        scrollX += unit.team.facingLeft ? 40 : 0;
                        scrollY -= unit.team.facingLeft ? 20 : 0;
                        break;
                    case 3:
                        scrollX += unit.team.facingLeft ? 40 : 0;
                        break;
                    case 4:
                        scrollX += 40;
                        scrollY += 20;
                        break;
                    case 5:
                        scrollY += 20;
                        break;
                    case 6:
                        scrollX -= unit.team.facingLeft ? 0 : 40;
                        scrollY += unit.team.facingLeft ? 0 : 20;
                        break;
                    case 7:
                        scrollX -= unit.team.facingLeft ? 0 : 40;
                        break;
                }
            }
        }
        if (snap) {
            mapDirty = true;
            offsetX = scrollX;
            offsetY = scrollY;
            hitCount = 0;
            missCount = 0;
        } else if (comboCount == 2) {
            viewChanged = false;
            // The position is recomputed from the start point times the step count instead of
            // being accumulated. This means fractional speeds do not build up rounding drift.
            int j1 = viewRight + (scrollLimit * viewTop >> 8), k1 = viewBottom + (viewLeft * viewTop >> 8);
            // If the next step would pass the target, the camera snaps onto it.
            if (isSegmentCrossingLine(scrollX, scrollY, offsetX, offsetY, j1, k1)) {
                offsetX = scrollX;
                offsetY = scrollY;
            } else if (!(offsetX == scrollX && offsetY == scrollY)) {
                offsetX = j1;
                offsetY = k1;
                viewTop++;
            } else {
                viewChanged = true;
                // The hold countdown only runs once the camera has arrived. At zero the camera
                // switches to follow mode, and on stage type 1 it also snaps.
                if (hitFlag && --tileCount <= 0) {
                    comboCount = 1;
                    hitFlag = false;
                    if (GameState.phase == 1) {
                        missFlag = true;
                    }
                }
            }
        } else {
            x = scrollX - offsetX;
            y = scrollY - offsetY;
            x = limitStep(x, scrollLimit);
            y = limitStep(y, viewLeft);
            // A step is dropped if it would reverse the previous step's direction. This stops the
            // camera oscillating around the target.
            if (hitCount > 0 && x < 0 || hitCount < 0 && x > 0) x = 0;
            if (missCount > 0 && y < 0 || missCount < 0 && y > 0) y = 0;
            offsetX += x;
            offsetY += y;
            hitCount = x;
            missCount = y;
        }
        // The camera is clamped after every mode, including snap, so it never shows beyond
        // maxCameraX or maxCameraY.
        offsetX = clamp(offsetX, 0, startRow);
        offsetY = clamp(offsetY, 0, startCol);
        // Actor.gateD's screen position is chosen from four fixed bands of cameraX.
        if (offsetX < 600) {
            Actor.gateD.screenX = 48;
            Actor.gateD.screenY = 960;
        } else if (offsetX < 1392) {
            Actor.gateD.screenX = 1152;
            Actor.gateD.screenY = 1328;
        } else if (offsetX < 2184) {
            Actor.gateD.screenX = 1632;
            Actor.gateD.screenY = 432;
        } else {
            Actor.gateD.screenX = 2736;
            Actor.gateD.screenY = 800;
        }
    }

    /**
     * If delta is larger than the limit, the step becomes the limit plus 1 when |delta| is under
     * 16, or plus 2 otherwise, with the sign kept. For example, delta 20 and limit 3 give 5, and
     * delta -10 and limit 3 give -4. A smaller delta is returned unchanged.
     */
    private static int limitStep(int delta, int limit) {
        if (Math.abs(delta) > Math.abs(limit))
            delta = (delta < 0 ? -1 : 1) * ((Math.abs(delta) < 16 ? 1 : 2) + Math.abs(limit));
        return delta;
    }

    /**
     * Tiles are 16 px. A 240 px wide view starting mid-tile covers 16 columns, which is why
     * rightTile is taken from x+240.
     */
    private static void drawTiles(int x, int y) {
        int leftTile, topTile, rightTile, bottomTile;
        leftTile = x >> 4;
        topTile = y >> 4;
        rightTile = x + 240 >> 4;
        bottomTile = y + 320 >> 4;
        // After a snap, the whole visible tile range is redrawn. Otherwise only the strip of newly
        // exposed tiles is drawn.
        if (mapDirty) {
            mapDirty = false;
            drawTileRegion(leftTile, topTile, rightTile, bottomTile);
            mapX = leftTile;
            mapY = topTile;
            mapWidth = rightTile;
            mapHeight = bottomTile;
        } else {
            // Only the newly exposed columns and rows are redrawn into the wrapping back buffer
            if (mapX != leftTile || mapWidth != rightTile) {
                int from, to;
                // Moving left or up draws tiles from the new edge to just before the old one.
                // Otherwise the strip after the old far edge is drawn. This assumes the view moves
                // less than a screen per frame.
                if (mapX >= leftTile && mapWidth >= rightTile) {
                    from = leftTile;
                    to = mapX - 1;
                } else {
                    from = mapWidth + 1;
                    to = rightTile;
                }
                drawTileRegion(from, topTile, to, bottomTile);
                mapX = leftTile;
                mapWidth = rightTile;
            }
            if (mapY != topTile || mapHeight != bottomTile) {
                int from, to;
                if (mapY >= topTile && mapHeight >= bottomTile) {
                    from = topTile;
                    to = mapY - 1;
                } else {
                    from = mapHeight + 1;
                    to = bottomTile;
                }
                drawTileRegion(leftTile, from, rightTile, to);
                mapY = topTile;
                mapHeight = bottomTile;
            }
        }
        // The back buffer is 256x336 and wraps, so the source window can split across its edges.
        // It is copied in one, two or four pieces. For example, x=300 gives srcLeft 44 and
        // srcRight 28: 212 px are copied from 44, then 28 px from 0 to dest 212.
        int srcLeft = x % 256;
        int srcTop = y % 336;
        int srcRight = (x + 240) % 256;
        int srcBottom = (y + 320) % 336;
        if (srcRight > srcLeft) {
            if (srcBottom > srcTop) {
                drawClippedImage(srcLeft, srcTop, 240, 320, 0, 0);
            } else {
                drawClippedImage(srcLeft, srcTop, 240, 320 - srcBottom, 0, 0);
                drawClippedImage(srcLeft, 0, 240, srcBottom, 0, 320 - srcBottom);
            }
        } else {
            if (srcBottom > srcTop) {
                drawClippedImage(srcLeft, srcTop, 240 - srcRight, 320, 0, 0);
                drawClippedImage(0, srcTop, srcRight, 320, 240 - srcRight, 0);
            } else {
                drawClippedImage(srcLeft, srcTop, 240 - srcRight, 320 - srcBottom, 0, 0);
                drawClippedImage(srcLeft, 0, 240 - srcRight, srcBottom, 0, 320 - srcBottom);
                drawClippedImage(0, srcTop, srcRight, 320 - srcBottom, 240 - srcRight, 0);
                drawClippedImage(0, 0, srcRight, srcBottom, 240 - srcRight, 320 - srcBottom);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawTileRegion(int left, int top, int right, int bottom) {
        int tileIndex, skippedTiles, mapX, mapY;
        // The map is 180 tiles wide. skippedTiles advances tileIndex from just past right to
        // column left of the next row.
        tileIndex = top * 180 + left;
        skippedTiles = 179 - right + left;
        mapY = (top << 4) % 336;
        mapX = (left << 4) % 256;
        for (int j1 = top; j1 <= bottom; j1++) {
            int xx = mapX;
            for (int i1 = left; i1 <= right; i1++) {
                // Ground layer, overlay layer at +15840, then the transform bit planes
                byte ground = tileFlags[tileIndex];
                // Each layer is 15840 bytes, which is 180 × 88 tiles. The flag planes hold one bit
                // per tile in 1980-byte blocks, read with the byte offsets shown.
                byte overlay = tileFlags[tileIndex + 15840];
                byte groundFlagsA = tileFlags[31680 + (tileIndex >> 3)];
                byte groundFlagsB = tileFlags[31680 + (tileIndex >> 3) + 1980 + 1];
                byte overlayFlagsA = tileFlags[31680 + (tileIndex >> 3) + 3960 + 2];
                byte overlayFlagsB = tileFlags[31680 + (tileIndex >> 3) + 5940 + 3];

                // A value of -1 means the layer has no tile at this cell.
                if (ground != -1) {
                    int transform = Sprite.transform((groundFlagsA & 1 << tileIndex % 8) != 0, (groundFlagsB & 1 << tileIndex % 8) != 0);
                    // The ground sheet is 5 tiles per row and the overlay sheet is 8. For example,
                    // ground index 12 is row 2, column 2, at source (32,32).
                    int tileRow = (ground & 0xff) / 5;
                    int srcX = (ground & 0xff) - tileRow * 5 << 4;
                    int srcY = tileRow << 4;
                    // The clip is narrowed to this one 16x16 cell, so drawing the whole sheet
                    // shifted into place paints only the wanted tile.
                    mapGraphics.setClip(xx, mapY, 16, 16);
                    if (transform == 0)
                        mapGraphics.drawImage(mapImage2, xx - srcX, mapY - srcY, 0);
                    else
                        mapGraphics.drawRegion(mapImage2, srcX, srcY, 16, 16, transform, xx, mapY, 0);
                }
                if (overlay != -1) {
                    int transform = Sprite.transform((overlayFlagsA & 1 << tileIndex % 8) != 0, (overlayFlagsB & 1 << tileIndex % 8) != 0);
                    int tileRow = (overlay & 0xff) / 8;
                    int srcX = (overlay & 0xff) - (tileRow << 3) << 4;
                    int srcY = tileRow << 4;
                    mapGraphics.setClip(xx, mapY, 16, 16);
                    if (transform == 0)
                        mapGraphics.drawImage(mapImage3, xx - srcX, mapY - srcY, 0);
                    else
                        mapGraphics.drawRegion(mapImage3, srcX, srcY, 16, 16, transform, xx, mapY, 0);
                }
                // Buffer x and y wrap at 256 and 336, the same sizes the blit in drawTiles uses.
                xx += 16;
                if (xx >= 256)
                    xx -= 256;
                tileIndex++;
            }

            tileIndex += skippedTiles;
            mapY += 16;
            if (mapY >= 336)
                mapY -= 336;
        }
    }

    private static void drawClippedImage(int x, int y, int width, int height, int destX, int destY) {
        if (GameState.phase == 15) {
            // On stage type 15, 24 px bands at the top and bottom are left undrawn.
            graphics.setClip(0, 2 * 12, 240, 320 - 2 * 12 * 2);
        } else {
            graphics.setClip(0, 0, 240, 320);
        }
        graphics.clipRect(destX, destY, width, height);
        graphics.drawImage(mapImage, destX - x, destY - y, 0);
    }

    private static int[] scaleTileRow(int[] tiles, int row) {
        readTileSize(tiles);
        // The picture is resampled to 30 columns, with the step in 8.8 fixed point. For example, a
        // width of 60 gives a step of 512, so every second source pixel is taken.
        int step = (cellCountX << 8) / (16 * 2 - 2);
        int srcY;
        // The last three entries follow the same trailer as the input: width (30), height, then
        // the input's final value.
        int[] scaledTiles = new int[(srcY = (cellCountY << 8) / step) * (16 * 2 - 2) + 3];
        scaledTiles[srcY * (16 * 2 - 2)] = 16 * 2 - 2;
        scaledTiles[srcY * (16 * 2 - 2) + 1] = srcY;
        scaledTiles[srcY * (16 * 2 - 2) + 2] = tiles[tiles.length - 1];
        for (int y = 0; y < srcY; y++) {
            for (int x = 0; x < 16 * 2 - 2; x++) {
                scaledTiles[x + y * (16 * 2 - 2)] = tiles[(x * step >> 8) + (y * step >> 8) * cellCountX];
            }
        }
        return scaledTiles;
    }

    private static void buildTileImages(int[][] rawTiles) {
        // Opaque colours are collected into a palette of at most 64 entries. Each picture gets a
        // byte per pixel plus a trailer of width, height and type.
        int[] packedTiles = new int[64];
        int tileCount = 0;
        for (int i3 = 0; i3 < 8; i3++) {
            if (rawTiles[i3] != null) {
                readTileSize(rawTiles[i3]);
                chunkData[i3] = new byte[cellCountX * cellCountY + 3];
                chunkData[i3][cellCountX * cellCountY] = (byte) cellCountX;
                chunkData[i3][cellCountX * cellCountY + 1] = (byte) cellCountY;
                chunkData[i3][cellCountX * cellCountY + 2] = (byte) rawTiles[i3][rawTiles[i3].length - 1];
                for (int j5 = 0; j5 < cellCountY; j5++) {
                    for (int i5 = 0; i5 < cellCountX; i5++) {
                        int color;
                        // Opaque pixels become indices into a palette of at most 64 colours
                        if (((color = rawTiles[i3][i5 + j5 * cellCountX]) & ~0xffffff) != 0) {
                            if (tileCount == 0) {
                                packedTiles[tileCount] = color;
                                chunkData[i3][i5 + j5 * cellCountX] = (byte) tileCount;
                                tileCount++;
                            } else {
                                int j3;
                                for (j3 = 0; j3 < tileCount && packedTiles[j3] != color; j3++) {
                                }
                                if (j3 < 64) {
                                    if (j3 >= tileCount) {
                                        packedTiles[j3] = color;
                                        tileCount++;
                                    }
                                    chunkData[i3][i5 + j5 * cellCountX] = (byte) j3;
                                }
                            }
                        } else {
                            chunkData[i3][i5 + j5 * cellCountX] = -1;
                        }
                    }
                }
            }
        }
        int[] pixels = new int[tileWidths.length];
        tileImages = new Image[tileCount * 3];
        for (int i = 0; i < tileCount; i++) {
            int color = packedTiles[i];
            for (int p = 0; p < pixels.length; p++) {
                int shade;
                if ((shade = tileHeights[tileWidths[p]]) != -1) {
                    // Red and blue are scaled together in one multiply and green separately, each
                    // then masked back into place. A shade of 256 keeps the colour, and 128 halves
                    // each channel.
                    pixels[p] = 0xff000000 | (color & 0xff00ff) * shade >> 8 & 0xff00ff | (color & 0xff00) * shade >> 8 & 0xff00;
                } else {
                    pixels[p] = 0;
                }
            }
            // Each palette colour yields one 35x5 strip, cut into three 11x5 pieces at x 0, 11 and
            // 22.
            Image image = Image.createRGBImage(pixels, 35, 5, true);
            for (int k = 0; k < 3; k++) {
                tileImages[i * 3 + k] = Image.createImage(image, k * 11, 0, 11, 5, 0);
            }
        }
    }

    private static void processLoadQueue(boolean skip) {
        // The work runs when its timer is due, or at once while no picture size has been read yet.
        if (frameTime >= loadTime || cellCountX == 0 || cellCountY == 0) {
            int index = nextTileIndex();
            // skip selects the paired back picture, which is 4 slots above the front one, and
            // works on the back cell set.
            if (skip)
                index += 4;
            byte[] image = chunkData[index];
            byte type = chunkData[index][chunkData[index].length - 1];
            byte srcWidth = chunkData[index][chunkData[index].length - 3];
            byte srcHeight = chunkData[index][chunkData[index].length - 2];
            boolean finished = false;
            switch (type) {
                case 1: {
                    // Reveals up to 30 random pending cells; the picture switches once none are left
                    for (int i3 = 0; i3 < 30; i3++) {
                        if (skip) {
                            if (visibleCount > 0) {
                                int index1 = randomRange(0, visibleCount - 1);
                                // Pending entries pack x in the high byte and y in the low byte.
                                // Cells outside the source picture are cleared to -1.
                                int x = cellY[index1] >> 8 & 0xff, y = cellY[index1] & 0xff;
                                if (x < srcWidth && y < srcHeight)
                                    setTileCell(x, y, image[x + y * srcWidth], cellFlags);
                                else
                                    setTileCell(x, y, -1, cellFlags);
                                // Removal shifts the rest of the list down, so each reveal costs
                                // time in proportion to the remaining count.
                                for (int i4 = index1 + 1; i4 < visibleCount; i4++)
                                    cellY[i4 - 1] = cellY[i4];
                                visibleCount--;
                            }
                            else {
                                finished = true;
                                break;
                            }
                        }
                        else {
                            if (cellCount > 0) {
                                int index1 = randomRange(0, cellCount - 1);
                                int x = cellX[index1] >> 8 & 0xff, y = cellX[index1] & 0xff;
                                if (x < srcWidth && y < srcHeight)
                                    setTileCell(x, y, image[x + y * srcWidth], cellTypes);
                                else
                                    setTileCell(x, y, -1, cellTypes);
                                for (int i4 = index1 + 1; i4 < cellCount; i4++)
                                    cellX[i4 - 1] = cellX[i4];
                                cellCount--;
                            }
                            else {
                                finished = true;
                                break;
                            }
                        }
                    }
                    break;
                }

            }
            // The switch happens only once the pending list is empty, and the next update is then
            // held off by 50 game-time units.
            if (finished) {
                loadTime = frameTime + 50L;
                chunkIndex = index;
                prepareTiles(chunkData[chunkIndex]);
                if (skip) {
                    // currentPicture is returned to the front index after the back picture has
                    // been prepared.
                    chunkIndex -= 4;
                }
            }
        }
    }

    static void loadTile(int targetTile, int mode) {
        loadTime = frameTime + 50L;
        chunkOffset = targetTile;
        chunkCount = 2;
        chunkIndex = chunkOffset;
        // The alternate picture is the one 4 slots away, in either direction.
        byte[] image = chunkData[chunkIndex], alt = chunkData[chunkIndex + 4 < 8 ? chunkIndex + 4 : chunkIndex - 4];
        prepareTiles(image);
        // 92 × 52 = 4784, which matches the size of the cell and pending arrays. Cells outside the
        // picture are set to -1.
        for (int j2 = 0; j2 < 52; j2++) {
            for (int i2 = 0; i2 < 92; i2++) {
                if (i2 < cellCountX && j2 < cellCountY) {
                    setTileCell(i2, j2, image[i2 + j2 * cellCountX], cellTypes);
                    setTileCell(i2, j2, alt[i2 + j2 * cellCountX], cellFlags);
                }
                else {
                    setTileCell(i2, j2, -1, cellTypes);
                    setTileCell(i2, j2, -1, cellFlags);
                }
            }
        }
    }

    /**
     * The width and height are read from the second- and third-to-last entries. These are shared
     * statics that later loops depend on.
     */
    private static void readTileSize(int[] tile) {
        cellCountX = tile[tile.length - 3];
        cellCountY = tile[tile.length - 2];
    }

    private static void prepareTiles(byte[] pack) {

        // The last three bytes of a pack carry its metadata. Width and height are read as signed
        // bytes, so values above 127 come out negative.
        cellCountX = pack[pack.length - 3];
        cellCountY = pack[pack.length - 2];
        int tileIdx = nextTileIndex();

        byte[] currentCache;
        if ( (currentCache = chunkData[ tileIdx ]) != null) {
            int w = currentCache[currentCache.length - 3];
            int h = currentCache[currentCache.length - 2];
            // The queued area is never smaller than the dimensions read from the incoming pack, so
            // a smaller cached pack still covers the whole new area.
            if (w < cellCountX) w = cellCountX;
            if (h < cellCountY) h = cellCountY;

            cellCount = w * h;
            for (int i = 0; i < cellCount; i++) {
                // Each queued short packs the cell column into the high byte and the row into the
                // low byte. For example, with w = 10, i = 23 gives column 3 and row 2, stored as
                // 0x0302. The & 0xFF keeps rows under 256 from bleeding into the column byte.
                cellX[i] = (short) (((i % w) << 8) | ((i / w) & 0xFF));
            }
        }

        byte[] nextCache;
        // Slots are paired four apart, so index 2 pairs with 6 and index 5 pairs with 1, and the
        // result always stays within 0..7.
        if( (nextCache = chunkData[ (tileIdx + 4) < 8 ? (tileIdx + 4) : (tileIdx - 4)]) != null){
            int w = nextCache[nextCache.length - 3];
            int h = nextCache[nextCache.length - 2];
            if (w < cellCountX) w = cellCountX;
            if (h < cellCountY) h = cellCountY;

            visibleCount = w * h;
            for (int i = 0; i < visibleCount; i++) {
                cellY[i] = (short) (((i % w) << 8) | ((i / w) & 0xFF));
            }
        }
    }

    private static int nextTileIndex() {
        // This steps forward one slot until requestedTile + tileState - 1 is reached, then wraps
        // back to requestedTile. With the default tileState of 8, the index cycles through eight
        // consecutive slots.
        return chunkIndex < (chunkOffset + chunkCount - 1) ? chunkIndex + 1 : chunkOffset;
    }

    // the tile grid is 92 cells wide
    private static void setTileCell(int x, int y, int i, byte[] M) {
        if (i != A)
            i = (randomRange(0, 2) << 8) | i;
        M[x + y * 92] = (byte) i;
    }

    private static void drawTileGrid(int x, int y, int n, byte[] M) {
        try {

            int dx, dy;
            int sx;
            if (n == 1) {
                dx = -2;
                dy = 2;
                sx = 6;
            } else if (n == 2) {
                dx = -2;
                dy = 3;
                sx = 3;
            } else {
                dx = 2;
                dy = 3;
                sx = -3;
            }

            int p = x;
            int q = 0;
            for (int i = 0; i < 52; i++) {
                int lx = p;
                int ly = y;
                for (int j = 0; j < 92; j++) {
                    if (M[j + q] != -1) {

                        // Cells off the left edge or past the 320-pixel bottom are skipped, but
                        // the position still advances so later cells in the row land in their
                        // right places.
                        if (lx + 11 < 0 || ly + 24 >= 320) {
                            lx += 6;
                            ly += dx;
                            continue;
                        }

                        // Once a cell is past the 240-pixel right edge or above the 24-pixel top
                        // band, the rest of the row is abandoned.
                        if (lx >= 240 || ly + 5 < 24) {
                            break;
                        }

                        if (n == 1) {
                            // Each cell value picks a group of three images. The n == 1 path
                            // always uses the middle image of the group.
                            graphics.drawImage(tileImages[((M[j + q] & 255) * 3) + 1], lx, ly,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(tileImages[((M[j + q] & 255) * 3) + ((M[j + q] & 3584) >> 8)], lx,
                                    ly, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    lx += 6;
                    ly += dx;
                }
                p += sx;
                y += dy;

                q += 92;
            }

        } catch (Exception err) {
            return;
        }
    }

    private static void loadFrames(String setFile) throws IOException {

        int i, j;

        DataInputStream is = new DataInputStream(ResourceLoader.open(setFile));
        is.skipBytes(8);
        int w = readCount(is);
        int h = readCount(is);
        is.skipBytes(0xa);
        is.readUnsignedByte();
        int n = is.readUnsignedByte();
        // bits needed per packed palette index, and the matching mask
        int bits = n - 1;
        int mask = 1;
        int shift = 0;
        // This computes shift = ceil(log2(n)) and mask = 2^shift - 1. For n = 5 that gives shift =
        // 3 and mask = 7. When n = 1, shift is 0 and mask is 0.
        while (bits != 0) {
            bits >>= 1;
            mask <<= 1;
            shift++;
        }
        mask--;

        int[] langPalette = new int[n];
        int max = 0;

        int rgb;
        for (i = 0; i < n; i++) {
            rgb = readInt(is);
            int tmp_rgba;
            // Colours with zero alpha become -1, meaning transparent. Otherwise the second byte of
            // the colour is kept, and the largest such value is tracked for scaling.
            if ((rgb & 0xFF000000) == 0)
                tmp_rgba = -1;
            else {
                tmp_rgba = ((rgb >> 8) & 0xff);
                if (max < tmp_rgba)
                    max = tmp_rgba;
            }
            langPalette[i] = tmp_rgba;
        }

        tileHeights = new int[n];
        for (i = 0; i < n; i++) {
            if (langPalette[i] == -1)
                tileHeights[i] = -1;
            else {
                // Each level is scaled so that the largest becomes 256. For example, with max =
                // 128, a level of 64 maps to 128. If every entry is transparent, max stays 0, but
                // this line is never reached in that case.
                tileHeights[i] = ((langPalette[i] << 8) / max);
            }
        }

        is.skipBytes(4);
        tileWidths = new int[w * h];

        // run-length packed: high bits hold the repeat count, low bits the palette index
        j = 0;
        while (j < tileWidths.length) {
            int p = is.readUnsignedByte() & 0xff;
            int k = (p >> shift);
            // A count field of k writes k + 1 copies, so count 0 still emits one pixel. A run can
            // overshoot the end of paletteIndex if the data does not end exactly on the boundary.
            while (k-- >= 0) {
                tileWidths[j++] = (p & mask);
            }
        }

        is.close();
    }

    private static void updateScene() {
        int dx;
        int range;
        // Scene events fire at most once per random delay of 1 to 5 frame ticks.
        if (frameTime < nextEventTime)
            return;
        if (GameState.phase <= 15 && offsetY + 320 < 713) {
            Actor.goalCar.screenX = randomRange(offsetX, (offsetX + 240) - 1);
            Actor.goalCar.screenY = randomRange(offsetY, (offsetY + 320) - 1);
            screenToWorld(Actor.goalCar.screenX, Actor.goalCar.screenY);
            // The icon animation is only restarted inside these two rectangular regions of
            // level/bonusTimer2 space. Elsewhere, nextEventTime is left unchanged, so a new
            // position is tried on every call.
            if (-528 < level && level < 618 && -672 < bonusTimer2 && bonusTimer2 < -426 || 688 < level && level < 848 && -426 < bonusTimer2 && bonusTimer2 < 336) {
                nextEventTime = frameTime + randomRange(1, 5);
                Actor.goalCar.setFrame(0, true);
            }
            return;
        }
        if (GameState.phase == 15) {
            dx = 0;
            range = 3;
        } else if (offsetX < 600) {
            dx = 24;
            range = 8;
        } else if (offsetX < 1392) {
            dx = 3;
            range = 9;
        } else if (offsetX < 2184) {
            dx = 18;
            range = 6;
        } else {
            dx = 12;
            range = 6;
        }
        // This picks a spawn index in [dx, dx + range - 1]. spriteRects stores x,y pairs, so index
        // k reads entries 2k and 2k + 1.
        dx = randomRange(dx, (dx + range) - 1);
        Actor.goalCar.screenX = spriteRects[(dx << 1)];
        Actor.goalCar.screenY = spriteRects[(dx << 1) + 1];
        nextEventTime = frameTime + randomRange(1, 5);
        Actor.goalCar.setFrame(0, true);
    }

    static void initParticles() {

        for (int i = 0; i < PARTICLES_MAX; i++) {
            // Because nextInt() % 100 can be negative, starting positions and speeds can fall
            // below zero. For example, X ranges from -237 to 237.
            particleX[i] = (short) (random.nextInt() % 100 * 240 / 100);
            particleY[i] = (short) (random.nextInt() % 100 * 320 / 100);
            particleVelY[i] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
            particleVelX[i] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
            particleColor[i] = randomRange(0, 0xFFFFFF);
        }
        if (specialIndices == null) {
            specialIndices = new int[3];
            for (int j = 0; j < specialIndices.length; j++) {
                // One special particle is picked from each band of 20 (0-19, 20-39, 40-59), so the
                // three never coincide. specialIndices is only created once.
                specialIndices[j] = randomRange(j * 20, 20 * (j + 1) - 1);
                specialFrames[j] = randomRange(0, 8);
                particleVelY[specialIndices[j]] = 12;
            }
        }
    }

    private static void animateSnow() {
        hasStarted = true;
        if (specialIndices == null) {
            specialIndices = new int[3];
            for (int j = 0; j < specialIndices.length; j++) {
                // The upper bound here is inclusive, so index 20 * (j + 1) can be chosen. For j =
                // 2 that is 60, which is past the end of the 60-particle arrays.
                specialIndices[j] = randomRange(j * 20, 20 * (j + 1));
                specialFrames[j] = randomRange(0, 8);
                particleVelY[specialIndices[j]] = 12;
            }
        }

        int rnd = 0;

        if (windTimer > 1)
            windTimer--;
        else {
            // Wind is held for about 121 to 279 calls, then redrawn in the range -9 to 9.
            windTimer = 200 + random.nextInt() % 100 * 80 / 100;
            wind = random.nextInt() % 100 / 10;
        }

        int windDir = 0;
        if (wind < 0)
            windDir = 1;

        for (int i = 0; i < PARTICLES_MAX; i++) {

            int special = -1;

            for (int j = 0; j < 3; j++) {
                if (i == specialIndices[j]) {
                    special = j;
                    break;
                }
            }

            // One random int is drawn every nine particles and consumed one decimal digit at a
            // time below.
            if (i % 9 == 0)
                rnd = random.nextInt();

            particleY[i] += particleVelY[i];
            if (particleY[i] > 320) {
                particleY[i] = 0;
                if (special != -1)
                    specialFrames[special] = 0;
            }

            particleX[i] += particleVelX[i] + wind;
            if (particleX[i] > 240) {
                particleX[i] = 0;
            }
            if (particleX[i] < 0) {
                particleX[i] += 240;
            }

            int rnsign = rnd % 10;
            rnd /= 10;
            // With digits 9 or above, horizontal speed rises, and with digits under 2 it falls.
            // Only nine digits are available per int, which is why a fresh value is drawn every
            // nine particles.
            if (rnsign > 8) {
                particleVelX[i]++;
            }
            if (rnsign < 2) {
                particleVelX[i]--;
            }

            if (particleVelX[i] < 0)
                particleVelX[i] = 0;
            // Speed is clamped to 0..5, but an overshoot to 6 resets it to 4, not 5.
            if (particleVelX[i] > 5)
                particleVelX[i] = 4;

            if (special != -1) {
                Sprite heart = Sprite.sprites[12];
                // The frame counter advances until 9 is reached and then holds frame 8. It is
                // reset to 0 when the particle wraps to the top.
                heart.drawAnim(graphics, 0, specialFrames[special] < 9 ? specialFrames[special]++ : 8, particleX[i],
                        particleY[i], windDir, 0);
            } else {
                graphics.setColor(particleColor[i]);
                int w = randomRange(1, 4);
                int h = randomRange(1, 4);
                graphics.fillRect(particleX[i], particleY[i], w, h);
            }

        }
    }

    private static void animateDust() {
        int dx, dy;
        int w;
        if (windTimer > 1)
            windTimer--;
        else {
            windTimer = 200 + random.nextInt() % 100 * 80 / 100;
            wind = random.nextInt() % 100 / 10;
        }

        graphics.setColor(0xffffff);

        // On screen 50, drift follows the keys (64 reverses, 4 goes forward), and the particles
        // freeze while no key is held or lastKey2 matches a bonus value.
        if (screen != 50 || paletteSwapped) {
            dx = 1;
            dy = 1;
            w = wind;
        } else if ((lastKey2 == colGap || lastKey2 == rowGap) || keyHold <= 0) {
            dx = 0;
            dy = 0;
            w = 0;
        } else if (isKeyDown(64) || isHeld(64)) {
            dx = -1;
            dy = -1;
            w = -wind;
        } else if (isKeyDown(4) || isHeld(4)) {
            dx = 1;
            dy = 1;
            w = wind;
        } else {
            dx = 0;
            dy = 0;
            w = 0;
        }

        for (int i = 0; i < particleCount; i++) {

            if (particleVelX[i] > 0) {
                particleX[i] += dx;
            } else {
                particleX[i] -= dx;
            }

            particleX[i] += w >> 1;
            particleY[i] += dy;

            // World coordinates are wrapped into the 240x320 window at the camera. The values are
            // shorts, so a camera far from the particles takes many loop steps.
            while (particleY[i] < offsetY)
                particleY[i] += 320;
            while (particleY[i] > offsetY + 320)
                particleY[i] -= 320;
            while (particleX[i] > offsetX + 240)
                particleX[i] -= 240;
            while (particleX[i] < offsetX)
                particleX[i] += 240;

            graphics.fillRect(particleX[i] - offsetX, particleY[i] - offsetY, 1, 1);
            // A second, larger dot is drawn offset by (28, 36) and wrapped only once, to double
            // the apparent density.
            int x2 = particleX[i] + 28;
            int y2 = particleY[i] + 36;
            if (x2 > offsetX + 240)
                x2 -= 240;
            if (y2 > offsetY + 320)
                y2 -= 320;

            graphics.fillRect(x2 - offsetX, y2 - offsetY, 2, 2);
        }
    }

    private static void animateRain() {
        graphics.setColor(0xDBDBDB);
        int dx, dy;
        // Rain uses only the first half of the active particles.
        int length = particleCount >> 1;

        if (screen != 50 || paletteSwapped) {
            dx = -9;
            dy = 15;
        } else if ((lastKey2 == colGap || lastKey2 == rowGap) || keyHold <= 0) {
            dx = 0;
            dy = 0;
        } else if (isKeyDown(64) || isHeld(64)) {
            dx = 9;
            dy = -15;
        } else if (isKeyDown(4) || isHeld(4)) {
            dx = -9;
            dy = 15;
        } else {
            dx = 0;
            dy = 0;
        }

        for (int i = 0; i < length; i++) {
            particleX[i] += dx;
            particleY[i] += dy;

            while (particleY[i] < offsetY)
                particleY[i] += 320;
            while (particleY[i] > offsetY + 320)
                particleY[i] -= 320;
            while (particleX[i] > offsetX + 240)
                particleX[i] -= 240;
            while (particleX[i] < offsetX)
                particleX[i] += 240;

            graphics.drawLine(particleX[i] - offsetX, particleY[i] - offsetY, particleX[i] - offsetX - 3,
                    particleY[i] - offsetY + 8);
        }
    }

    private static void renderWorld() {
        if (!isHudVisible()) {
            // Start a camera record: slot 0 holds the length, slots 1 and 2 hold the camera
            // position. Later code may grow blockLength before the record is closed.
            blockLength = 3;
            scoreTable[1] = (short) offsetX;
            scoreTable[2] = (short) offsetY;
        }

        int savedX = 0;
        int savedY = 0;
        Actor.carIndex = 0;

        int index;
        for (index = 0; index < Actor.spawnCount; ++index) {
            Actor car;
            if ((car = Actor.carsById[index]).state != 3
                    && (car != Actor.fenceA && car != Actor.fenceB || GameState.phase == 15)
                    && (car != Actor.playerCar || (GameState.aimMode == 12 || GameState.aimMode == 2) && (GameState.aimMode != 2 || GameState.phase != 2 && GameState.phase != 1))
                    && (car.kind != 20 || GameState.phase == 9 && period == 100 || GameState.phase == 17 || GameState.aimMode == 1 || GameState.aimMode == 2 || GameState.aimMode == 12)
                    && (car.kind != 21 || (GameState.phase == 15 || GameState.phase == 17 || GameState.phase == 1 || GameState.phase == 9 || (GameState.aimMode == 2 || GameState.aimMode == 12) && (GameState.aimMode != 2 || GameCanvas.selectedIndex != GameState.activeBoard.sideIndex || GameCanvas.selection != null)) && (GameState.phase != 15 || difficulty3 == 0))) {
                car.updateVisibility(offsetX, offsetY);
                if (car.onScreen || car.kind == 2) {
                    if (car.state == 2) {
                        car.render(graphics, offsetX, offsetY);
                    } else {
                        int slot;
                        // A kind 2 car is drawn at the shared anchor instead of its own position.
                        // Its real screen position is saved and restored after the loop.
                        if (car.kind == 2) {
                            savedX = car.screenX;
                            savedY = car.screenY;
                            car.screenX = Actor.camX;
                            car.screenY = Actor.camY;
                            if (Unit.liftAnchor) {
                                --car.screenY;
                            }
                        }

                        if (rows == 2 && car.kind == 0) {
                            Unit unit = (Unit) car;
                            if (car == Actor.playerCar || unit.team.sideIndex == 1 && unit.cardIndex != 0) {
                                continue;
                            }
                        }

                        // Insert into the draw list, kept sorted by screen Y.
                        for (slot = 0; slot < Actor.carIndex && Actor.tracks[slot].screenY < car.screenY; ++slot) {
                        }

                        // Shift the tail right by one. drawOrder needs room for visibleCount + 1
                        // entries.
                        for (int shift = Actor.carIndex; shift > slot; --shift) {
                            Actor.tracks[shift] = Actor.tracks[shift - 1];
                        }

                        Actor.tracks[slot] = car;
                        ++Actor.carIndex;
                    }
                }
            }
        }

        // This restore assumes the kind 2 car is Actor.player. If no kind 2 car was seen, both
        // values are reset to 0.
        Actor.player.screenX = savedX;
        Actor.player.screenY = savedY;

        // Beyond ±135168 on X, the player's draw order against the kind 3 car depends on whether
        // it is off track. It moves in front of or behind that car without a full resort.
        if (Actor.player.posX > 135168 || Actor.player.posX < -135168) {
            int kind3Index = -1;
            int kind2Index = -1;

            for (int i = 0; i < Actor.carIndex; ++i) {
                Actor car;
                if ((car = Actor.tracks[i]).kind == 3) {
                    kind3Index = i;
                } else if (car.kind == 2) {
                    kind2Index = i;
                }
            }

            if (kind3Index != -1 && kind2Index != -1) {
                if (kind3Index < kind2Index) {
                    if (!Actor.isOffTrack()) {
                        for (int i = kind2Index; i > kind3Index; --i) {
                            Actor.tracks[i] = Actor.tracks[i - 1];
                        }

                        // This assumes the entry at kind2Index is Actor.player, since that slot is
                        // overwritten by the shift.
                        Actor.tracks[kind3Index] = Actor.player;
                    }
                } else if (Actor.isOffTrack()) {
                    for (int i = kind2Index; i < kind3Index; ++i) {
                        Actor.tracks[i] = Actor.tracks[i + 1];
                    }

                    Actor.tracks[kind3Index] = Actor.player;
                }
            }
        }

        if (isAiming) {
            int aimX = GameState.activeBoard.facingLeft ? 135168 : -135168;
            // Linear interpolation of the aim Y over a 90-unit indicator range. For example, an
            // offset of 45 gives the midpoint of aimMinY and aimMaxY.
            int aimY = Unit.shotMin + (Unit.shotMax - Unit.shotMin) * (indicatorX - baseX) / 90;
            Actor.gateB.setFrame(GameState.activeBoard.facingLeft ? 33 : 34, true);
            projectToScreen(aimX, aimY, 0);
            Actor.gateB.screenX = level;
            Actor.gateB.screenY = bonusTimer2;
            Actor.gateB.render(graphics, offsetX, offsetY);
        }

        byte showLabel = 0;
        if (GameState.isRingVisible()) {
            GameState.aimAtTarget2 = false;
            int ringX = Actor.player.screenX - offsetX - GameState.ringRadius;
            int ringY = Actor.player.screenY - offsetY - (GameState.ringRadius >> 1);
            graphics.setColor(16771584);
            graphics.drawArc(ringX, ringY, GameState.ringRadius << 1, GameState.ringRadius, 0, 360);
            graphics.drawArc(ringX - 1, ringY, (GameState.ringRadius << 1) + 2, GameState.ringRadius, 0, 360);
            // The 5-degree marker is skipped near the end of the circle. The angle advances by 20
            // each frame and wraps to 0 after 339.
            if (GameState.ringAngle < 354) {
                graphics.fillArc(ringX, ringY, GameState.ringRadius << 1, GameState.ringRadius, GameState.ringAngle, 5);
            }

            GameState.ringAngle = GameState.ringAngle < 339 ? GameState.ringAngle + 20 : 0;
        }

        for (index = 0; index < Actor.carIndex; ++index) {
            if (Actor.tracks[index].kind == 2 && (Actor.moving && isTalking && Unit.lastTouch.team.aiMode == 0 || showEffect)) {
                Actor.hidden = true;
                Actor car;
                int savedPosX = (car = Actor.tracks[index]).posX;
                int savedPosY = car.posY;
                int savedPosZ = car.posZ;
                int savedFrame = car.frameIndex;
                int savedFlags = car.frameFlags;

                // Draw the stored trail positions before the car itself.
                for (int step = 0; step < Actor.laneCount && Actor.raceMode != 7; ++step) {
                    // Trail entries are drawn oldest-first using descending frame numbers. The
                    // car's position and frame are borrowed for this and restored afterwards.
                    int trailIndex = step;
                    car.posX = Actor.trailPos[trailIndex * Actor.laneSize];
                    car.posY = Actor.trailPos[trailIndex * Actor.laneSize + 1];
                    car.posZ = Actor.trailPos[trailIndex * Actor.laneSize + 2];
                    if (Actor.raceMode == 9 && (Unit.lastTouch.flags & 4) != 0 || Actor.raceMode == 1 && (Unit.lastTouch.flags & 2) != 0 || Actor.raceMode == 2 && (Unit.lastTouch.flags & 2) != 0 || Unit.receiver != null && (Unit.receiver.flags & 16) != 0 || showEffect) {
                        car.setFrame(5 + Actor.laneCount - step - 1, true);
                    } else {
                        car.setFrame(1 + Actor.laneCount - step - 1, true);
                    }

                    car.updateVisibility(offsetX, offsetY);
                    car.render(graphics, offsetX, offsetY);
                }

                car.posX = savedPosX;
                car.posY = savedPosY;
                car.posZ = savedPosZ;
                // setFrame is called before frameIndex and frameFlags are restored, so the saved
                // values override whatever setFrame sets.
                car.setFrame(0, true);
                car.frameIndex = savedFrame;
                car.frameFlags = savedFlags;
                car.updateVisibility(offsetX, offsetY);
                Actor.hidden = false;
            }

            // A failing render of one entry is swallowed so the rest of the list still draws.
            try {
                Actor.tracks[index].render(graphics, offsetX, offsetY);
            } catch (Exception ignored) {
            }
        }

        boolean labelStage = GameState.phase == 4 || GameState.phase == 5 || GameState.phase == 3 || GameState.phase == 7 || GameState.phase == 6;
        if (labelStage && GameState.aimMode >= 5 && GameState.aimMode < 11) {
            showLabel = 1;
        }

        if (showLabel != 0 && GameState.restartTaker != null) {
            drawLabel(GameState.restartTaker, false);
        }

        if (showEffect) {
            Actor.gateA.render(graphics, offsetX, offsetY);
            Actor.gateA.advanceFrame();
            if (Actor.gateA.animDone) {
                showEffect = false;
            }
        }

        if (dirty3) {
            for (index = 0; index < Actor.spawnCount; ++index) {
                Actor car;
                if ((car = Actor.carsById[index]).kind == 2) {
                    int speed = Math.abs(car.velX) + Math.abs(car.velY) + Math.abs(car.velZ);
                    if (speed > 1024) {
                        speed = 1024;
                    }

                    // Faster cars advance their animation more often.
                    int threshold = 10 - (speed >> 6);
                    if (updateTick++ >= threshold && threshold < 8) {
                        updateTick = 0;
                        car.advanceFrame();
                    }
                } else if (car.state != 3) {
                    car.advanceFrame();
                }
            }
        }

        // Append the camera record to the circular log, dropping the oldest records until it fits.
        if (!isHudVisible()) {
            int freeSpace;
            if (rowGap >= colGap && sleeping) {
                // With isDemo set and the read index at or past the write index, the free span is
                // only the gap between them. Otherwise it wraps, e.g. read 100 and write 2000
                // leave 2580 - 2000 + 100 = 680.
                freeSpace = rowGap - colGap;
            } else {
                freeSpace = 2580 - colGap + rowGap;
            }

            // Room for the trailing length word that is written at blockLength - 1 below.
            ++blockLength;
            // Drop whole records from the oldest end until more than blockLength shorts are free.
            // Each record stores its own length at its head, so hiddenTiles[bonusCount] is the
            // step to the next record.
            while (freeSpace <= blockLength) {
                freeSpace += hiddenTiles[rowGap];
                if ((rowGap += hiddenTiles[rowGap]) >= 2580) {
                    rowGap -= 2580;
                }
            }

            scoreTable[0] = (short) blockLength;
            // The length is stored at both ends of the record, so the log can be walked in either
            // direction.
            scoreTable[blockLength - 1] = (short) blockLength;
            if (colGap + blockLength < 2580) {
                System.arraycopy(scoreTable, 0, hiddenTiles, colGap, blockLength);
                colGap += blockLength;
            } else {
                // The record crosses the end of the 2580-short ring. For example, write index 2578
                // and length 5 put 2 shorts at the tail and 3 at index 0, leaving the write index
                // at 3.
                int firstPart = 2580 - colGap;
                System.arraycopy(scoreTable, 0, hiddenTiles, colGap, firstPart);
                System.arraycopy(scoreTable, firstPart, hiddenTiles, 0, blockLength - firstPart);
                colGap = blockLength - firstPart;
            }

            sleeping = true;
        }

        if (GameState.phase > 11 && GameState.phase <= 15 || GameState.phase == 1 || GameState.overlayShown) {
            Actor.gateE.advanceFrame();
            Actor.gateE.render(graphics, offsetX, offsetY);
        }

    }

    // Draws the unit's card name above it, with an outline drawn first.
    public static void drawLabel(Unit unit, boolean shifted) {
        // frameLimit lifts the label above the unit. Owner 1, or a shifted call, moves it 16
        // pixels back down.
        int y = 0 + unit.screenY - offsetY - rowHeight;
        // The offset is chosen from GameState.restartTaker, not from the unit passed in.
        if (GameState.restartTaker.team.aiMode == 1 || shifted) {
            y += 16;
        }

        if (!unit.onScreen) {
            return;
        }

        int lens = stringWidth(playerTexts[unit.team.sideIndex][unit.cardIndex], 2);
        // Keeps the text on the 240-pixel-wide screen, using the measured width.
        int x = clamp(unit.screenX - offsetX, 0, 240 - lens);
        // Two offset copies in colour 6 form a shadow outline under the colour 3 text.
        drawString(graphics, playerTexts[unit.team.sideIndex][unit.cardIndex], x - 1, y - 1, 2, 18, 6);
        drawString(graphics, playerTexts[unit.team.sideIndex][unit.cardIndex], x + 1, y + 1, 2, 18, 6);
        drawString(graphics, playerTexts[unit.team.sideIndex][unit.cardIndex], x, y, 2, 18, 3);
    }

    private static void drawEffects() {
        Sprite sprite = Sprite.sprites[14];
        int frameCount = sprite.frameCount[0] & 255;

        // scores holds 10 effects of 4 ints each: a packed frame and flip, an animation step, X
        // and Y. A negative first int marks a free slot.
        for (int i = 0; i < 10; ++i) {
            int offset = i << 2;
            if (scores[offset] >= 0) {
                int x = scores[offset + 2] - offsetX;
                int y = scores[offset + 3] - offsetY;
                // Cull against a 240x320 screen with a 20-pixel margin.
                if (x + 20 >= 0 && x - 20 <= 240 && y + 20 >= 0 && y - 20 <= 320) {
                    // Bits 6-7 hold the flip and bits 0-5 hold the frame.
                    int flip = (scores[offset] & 0xc0) >> 6;
                    int frame = 63 & scores[offset];
                    // The animation stops on the last frame instead of looping.
                    if (scores[offset + 1] < frameCount - 1) {
                        ++scores[offset + 1];
                    }

                    sprite.drawAnim(graphics, frame, scores[offset + 1], x, y, flip, 0);
                }
            }
        }

    }

    private static void drawHud() {
        Sprite.sprites[4].drawAnim(graphics, 23, 0, 8, 311, 2, 0);
    }

	// Draws one frame: weather, power bar, the screen of the current state and the overlays on top.
	private static void updateGame() {
		if (difficulty2 != 0) {
			// Weather only changes on frames where frameTime is a multiple of durationMs / 1800;
			// durationMs under 1800 makes the divisor zero and the modulo throws
			// ArithmeticException.
			if (scrollDirection == -1 && frameTime % (matchDuration / 1800) == 0L && randomRange(0, 100) < 15) {
				scrollDirection = 0;
				scrollSpeed = randomRange(40, 60);
			}

			if (scrollDirection == 1 && frameTime % (matchDuration / 1800) == 0L && randomRange(0, 100) < 10) {
				scrollDirection = 2;
			}

			if (scrollDirection == 0) {
				// Particle count climbs by one per frame until it reaches the random target of 40
				// to 59 set when the rise began.
				if (particleCount < scrollSpeed) {
					++particleCount;
				} else {
					scrollDirection = 1;
				}
			} else if (scrollDirection == 2) {
				// Falling stops at 2 particles, not 0, before returning to idle.
				if (particleCount > 2) {
					--particleCount;
				} else {
					scrollDirection = -1;
				}
			}

			if (GameState.phase != 11 && GameState.phase != 12 && GameState.phase != 13 && GameState.phase != 14
					&& GameState.phase != 15 && GameState.phase != 16 && GameState.phase != 17 && GameState.phase != 18
					&& (GameState.phase != 1 || GameState.aimMode > 4) && (GameState.phase != 9 || !isRoundOver())) {
				// Particles are re-seeded once, on the first weather frame after hasStarted is
				// set, so they start fresh after a screen where weather was hidden.
				if (hasStarted) {
					initParticles();
					hasStarted = false;
				}

				if (difficulty2 == 1) {
					animateDust();
				} else if (difficulty2 == 2) {
					animateRain();
				}
			}
		}

		// The overlay is skipped on the same screens that hide weather, plus all of state 9 and
		// the 20-pixel-shifted mode 6 layout.
		if (GameState.phase != 11 && GameState.phase != 12 && GameState.phase != 13 && GameState.phase != 14
				&& GameState.phase != 15 && GameState.phase != 17 && GameState.phase != 16 && GameState.phase != 18
				&& GameState.phase != 9 && (GameState.phase != 1 || GameState.aimMode != 0) && rows != 6) {
			drawMinimap();
		}

		int yOffset = 0;
		if (rows == 6) {
			yOffset = 20;
		}

		// The power bar shows while a kick is charging or running, or until highlightUntil; for
		// actions 3 and 4 only while the controlled unit is short of x 48128 on its attacking
		// side, mirrored teams comparing against -48128.
		if ((Unit.shotMode == 5 && Unit.shotPower >= 3 || Unit.shotMode == 7 || Unit.shotMode == 2
				|| Unit.shotMode == 3 || Unit.controlled != null
				&& (Unit.controlled.action == 3 || Unit.controlled.action == 4) || frameTime < Unit.highlightUntil)
				&& (Unit.controlled == null || Unit.controlled.action != 3 && Unit.controlled.action != 4
						|| (!Unit.controlled.team.facingLeft ? Unit.controlled.posX < 48128 : Unit.controlled.posX > -48128))) {
			byte barFull = barSprite.frameWidths[1];
			// Kick state 7 scales power over 15 steps; every other state, including 2, over 12, so
			// full power 12 in state 7 fills 12/15 of the bar.
			int divisor = Unit.shotMode != 2 && Unit.shotMode == 7 ? 15 : 12;
			int barWidth = barFull * Unit.shotPower / divisor;
			// The clip width is what makes the bar partial: the sprite is always drawn whole and
			// the clip cuts it to barWidth.
			graphics.setClip(messageX, messageY - yOffset, barWidth, barSprite.frameHeights[1]);
			barSprite.drawFrame(graphics, 1, messageX, messageY - yOffset, 0);
			if (Unit.shotSpeed != 0) {
				int fillWidth;
				// The marker is always scaled over 12 and clamped to the bar width, so a marker of
				// 15 still sits at the bar end.
				if ((fillWidth = barFull * Unit.shotSpeed / 12) > barFull) {
					fillWidth = barFull;
				}

				int iconX = messageX + fillWidth - 5;
				Sprite.sprites[4].drawAnim(graphics, 42, messageScroll, iconX, messageY - 7, 0, 0);
				// Flips every drawn frame, so the marker icon alternates between two animation
				// frames.
				messageScroll = messageScroll == 0 ? 1 : 0;
			}
		}

		if (rows == 6) {
			graphics.setColor(0);
			graphics.setClip(0, 294, 240, 26);
			graphics.fillRect(0, 294, 240, 26);
			drawString(graphics, texts[flag < 2 ? 112 : 113], 232, 313, 2, 12, 0);
			drawString(graphics, texts[282], 8, 313, 2, 9, 0);
			drawProgressBar();
		} else if (rows == 2) {
			drawProgressBar();
		} else {
			// needRedraw starts false and each handled state sets it back to true; state 8 never
			// does, which routes it to the later state-8 branch.
			needRedraw = false;
			switch (GameState.phase) {
				case 1:
					if (GameState.aimMode == 2) {
						drawOptionsPanel();
					} else {
						if (GameState.aimMode == 0 && Unit.owner != null
								&& Unit.owner.team.sideIndex != GameState.activeSide) {
							drawLabel(Unit.owner, true);
						}

						updateScene();
						if (GameState.aimMode <= 4 && GameState.aimTicks2 > 8) {
							graphics.setClip(0, 0, 240, 320);
							animateSnow();
							drawHud(graphics);
						}

						if (GameState.aimTicks2 <= 85) {
							if (GameState.aimTicks2 == 35) {
								refreshStatusText();
							}

							if (GameState.aimTicks2 < 35) {
								if (GameState.aimTicks2 < 5) {
									// Banner slides in from x 360 to 160 over timer 0..4, holds at
									// the centre 120 until 15, then slides out by 40 per frame
									// until it leaves at 21.
									slideX = 360 - GameState.aimTicks2 * 40;
								} else if (GameState.aimTicks2 < 15) {
									slideX = 120;
								} else if (GameState.aimTicks2 < 21) {
									slideX = 120 - (GameState.aimTicks2 - 15) * 40;
								}

								// Between timer 6 and 14 the banner is drawn only when timer % 4
								// is 2 or 3, giving a blink while it holds.
								if (GameState.aimTicks2 <= 5 || GameState.aimTicks2 >= 15 || GameState.aimTicks2 % 4 >= 2) {
									graphics.setClip(slideX - 41, 80, 82, 35);
									graphics.drawImage(bannerImage2, slideX - 41, 80, Graphics.TOP | Graphics.LEFT);
								}
							} else {
								drawHeader();
							}

							// Frame 85 ends the intro: the result text is chosen here and the
							// animation reset, so the text box shown from 86 to 199 uses it.
							if (GameState.aimTicks2 == 85) {
								statusMessage = null;
								cursor2 = 364;
								// Index is (total goals - 1) * 6, so a total of 3 goals reads
								// resultTable[12] and [14]; a total of 0 would give -6 and throw,
								// so this runs only after at least one goal.
								int tableIndex = (GameState.homeTeam.moveCount + GameState.awayTeam.moveCount - 1) * 6;
								// When the two table entries differ, the fixed text 373 is used;
								// otherwise one of the texts 364, 365 or 366 is picked, assuming
								// randomRange's upper bound is exclusive.
								if (textData[tableIndex] != textData[tableIndex + 2]) {
									cursor2 = 373;
								} else {
									cursor2 += randomRange(0, 3);
								}

								statusMessage = texts[cursor2];
								resetAnimation();
							}
						} else if (GameState.aimTicks2 < 200) {
							drawProgressBar2(218, blinkTimer + 3, 55, 16739340);
							if (animStep > 6 && animStep < 50) {
								if (animStep < 30) {
									// The clip height follows blinkTimer, so the coloured box
									// grows and shrinks with the animation.
									graphics.setClip(0, 221, 240, blinkTimer - 2);
									graphics.setColor(16739340);
									graphics.fillRect(0, 221, 240, blinkTimer - 2);
									frameCount = 223;
									drawTextBlock(statusMessage, 50, 223, 9, 1, 1, 3);
								} else {
									drawCardImage(focusIndex2, 55, 240, 16);
									drawString(graphics, statusText, 86, 240, 2, 17, 1);
								}

								drawCursor(215 + blinkTimer - cameraX, 0);
							}
						}
					}

					// Sub-state 5 advances the state after this frame is drawn, whichever branch
					// ran above.
					if (GameState.aimMode == 5) {
						GameState.advanceState();
					}

					needRedraw = true;
					break;
				case 2:
					if (GameState.aimMode == 5) {
						drawHeader();
						GameState.advanceState();
					}

					needRedraw = true;
					break;
				case 3:
					if ((GameState.aimMode == 5 || GameState.aimMode == 12) && !GameState.active) {
						drawOptionsPanel();
					}

					if (GameState.aimMode == 0 && GameState.aimTicks2 > 8) {
						drawSlideMessage(texts[218]);
					}

					needRedraw = true;
					break;
				case 4:
					if (GameState.aimMode == 3 || GameState.aimMode == 5) {
						(new StringBuffer()).append(texts[265]).append(' ').append(texts[266]).toString();
						drawOptionsPanel();
					}

					if (GameState.aimMode == 0 && GameState.aimTicks2 > 8) {
						drawSlideMessage(texts[215]);
					}

					needRedraw = true;
					break;
				case 5:
					if (GameState.aimMode == 3 || GameState.aimMode == 5) {
						drawOptionsPanel();
					}

					if (GameState.aimMode == 0 && GameState.aimTicks2 > 8) {
						drawSlideMessage(texts[216]);
					}

					needRedraw = true;
					drawCommandHints();
					break;
				case 6:
					if ((GameState.aimMode == 1 || GameState.aimMode == 12) && !GameState.active) {
						drawOptionsPanel();
					}

					if (GameState.aimMode == 2) {
						drawOptionsPanel();
					}

					drawCommandHints();
					if (GameState.aimMode == 0 && GameState.aimTicks2 > 8) {
						drawSlideMessage(texts[220]);
					}

					needRedraw = true;
					break;
				case 7:
					if ((GameState.aimMode == 1 || GameState.aimMode == 12 || GameState.aimMode == 2) && !GameState.active) {
						drawOptionsPanel();
					}

					if (GameState.aimMode == 0 && GameState.aimTicks2 > 8) {
						drawSlideMessage(texts[221]);
					}

					drawCommandHints();
				// State 7 deliberately falls through into default to set needRedraw.
				default:
					needRedraw = true;
					break;
				case 8:
					if (GameState.aimMode == 0 && GameState.aimTicks2 > 8) {
						graphics.setColor(0);
						drawSlideMessage(texts[219]);
					}

					if (GameState.aimMode == 2 && !GameState.active) {
						drawOptionsPanel();
					}

					if (GameState.aimMode == 5 && GameState.activeSide == 1) {
						Actor target = GameState.homeTeam.units[0];
						if (GameState.homeTeam.direction == -1) {
							projectToScreen(target.posX - 1280, target.posY - 7680, 0);
							if (period != 99 && !GameState.restartTaker.team.facingLeft) {
								projectToScreen(target.posX + 1280, target.posY - 7680, 0);
							}

							Actor.gateA.screenX = level;
							Actor.gateA.screenY = bonusTimer2;
							if (Actor.gateA.frame != 37) {
								Actor.gateA.setFrame(37, true);
							}

							Actor.gateA.render(graphics, offsetX, offsetY);
							Actor.gateA.advanceFrame();
						} else if (GameState.homeTeam.direction == 1) {
							projectToScreen(target.posX - 1280, target.posY + 5120, 0);
							if (period != 99 && !GameState.restartTaker.team.facingLeft) {
								projectToScreen(target.posX + 1280, target.posY + 5120, 0);
							}

							Actor.gateA.screenX = level;
							Actor.gateA.screenY = bonusTimer2;
							if (Actor.gateA.frame != 38) {
								Actor.gateA.setFrame(38, true);
							}

							Actor.gateA.render(graphics, offsetX, offsetY);
							Actor.gateA.advanceFrame();
						}
					}

					// In level code 99 the penalty board is a 5-column grid of 18-pixel cells, two
					// rows for the two sides, filled by the penalty results.
					if (period == 99 && GameState.lastLevel != 0 && GameState.aimMode == 0) {
						graphics.setClip(0, 0, 240, 320);
						drawShadowBox(62, 203, 116, 36, 0, 6710886, 1);
						drawShadowBox(62, 239, 116, 20, 0, 0, 1);
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(3355443);
						graphics.drawLine(88, 221, 176, 221);

						for (int i = 0; i < 5; ++i) {
							graphics.drawLine(88 + i * 18, 204, 88 + i * 18, 237);
						}

						drawCardImage(0, 65, 205, 0);
						drawCardBorder(graphics, 65, 205);
						drawCardImage(1, 65, 223, 0);
						drawCardBorder(graphics, 65, 223);
						drawString(graphics, texts[219], 120, 249, 2, 18, 0);

						// Shows up to 10 results: counts 1..10 show 1..10, 11 wraps back to 1, so
						// the board restarts after every ten kicks. A count of 0 is excluded by
						// the check above.
						for (int i = 0; i < (GameState.lastLevel - 1) % 10 + 1; ++i) {
							Actor.gateA.setFrame(GameState.history[i] ? 32 : 31, false);
							// Kick i goes to column i / 2 and row i % 2, so kicks alternate
							// between the two rows.
							Actor.gateA.sprite.draw(graphics, 97 + 18 * (i / 2), 212 + 18 * (i % 2), false, false,
									Actor.gateA.frameFlags, 0);
						}
					}
					break;
				case 9:
					if (isRoundOver() && GameState.aimTicks2 > 30) {
						animateSnow();
					}

					if (GameState.aimTicks2 == 1) {
						needRedraw = true;
					}

					if (mode == 5) {
						drawTiles(offsetX, offsetY);
						renderWorld();
					}

					if (GameState.aimTicks2 < 77) {
						drawHeader();
					} else if (GameState.aimTicks2 == 77) {
						resetAnimation();
					} else {
						drawProgressBar2(216, blinkTimer + 3, 80, 16739340);
						if (animStep > 6 && animStep < 75) {
							drawTextBlock(statusMessage, 55, 221, 9, 1, 1, -1);
							drawCursor(212 + blinkTimer - cameraX, 0);
						}
						// The whistle's message waits for a key: then the next period, or the end.
						if (isHeld(8448)) {
							advanceTurn();
						}
					}
					break;
				case 11:
				case 12:
				case 13:
				case 14:
					if (difficulty3 != 0) {
						if (difficulty3 == 1) {
							if (GameState.phase == 13) {
								// processLoadQueue(false) fills bufferA and (true) bufferB; each
								// must run right before the drawTileGrid that reads its buffer.
								processLoadQueue(false);
								drawTileGrid(460 - offsetX, 448 - offsetY, 2, cellTypes);
								processLoadQueue(true);
								drawTileGrid(688 - offsetX, 368 - offsetY, 2, cellFlags);
							}
						} else if (difficulty3 == 2) {
							if (GameState.phase == 14) {
								processLoadQueue(false);
								drawTileGrid(2160 - offsetX, 80 - offsetY, 3, cellTypes);
								processLoadQueue(true);
								drawTileGrid(2400 - offsetX, 160 - offsetY, 3, cellFlags);
							}
						}
					}

					if (GameState.phase != 12 || difficulty3 != 0) {
						updateScene();
					}

					animateSnow();
					if (GameState.phase == 12 || GameState.phase == 13) {
						Actor target = Actor.rivalCar;
						if (GameState.phase == 13 && !effectsOn) {
							target.setFrame(difficulty2 + 1, true);
							effectsOn = true;
							indicatorX = 100;
						}

						if (indicatorX-- > 0) {
							if (target.frame == 0) {
								Sprite.sprites[17].drawAnim(graphics, target.frame, target.frameIndex, 62, 24, 0, 0);
								drawString(graphics, texts[140 + difficulty3 + (isAltSprite ? 1 : 0)], 151, 36, 1, 18, 1);
							} else {
								Sprite.sprites[17].drawAnim(graphics, target.frame, target.frameIndex, 0, 272, 0, 0);
								drawString(graphics, texts[152 + difficulty2], 32, 284, 1, 17, 1);
								drawString(graphics, "" + baseBottom, 95, 284, 1, 17, 1);
								drawString(graphics, indicatorHeight + "", 139 + (indicatorHeight > 9 ? 0 : 4), 284, 1, 17, 1);
								int textWidth = drawString(graphics, "C", 167, 284, 1, 20, 1);
								graphics.setColor(16777215);
								graphics.fillArc(167 - textWidth - 4, 278, 4, 4, 0, 360);
								graphics.setColor(255, 108, 12);
								graphics.drawLine(167 - textWidth - 3, 280, 167 - textWidth - 2, 280);
							}
						}
					}

					drawSoftKeys(224, true);
					break;
				case 15:
				case 16:
				case 17:
					if (GameState.phase == 15 || GameState.phase == 17) {
						updateScene();
						int threshold = difficulty3 == 0 ? 0 : 80;
						if (GameState.phase == 15 && difficulty3 == 0) {
							processLoadQueue(false);
							drawTileGrid(512 - offsetX, 448 - offsetY, 2, cellTypes);
							processLoadQueue(true);
							drawTileGrid(752 - offsetX, 368 - offsetY, 2, cellFlags);
						} else if (GameState.aimTicks2 > threshold && GameState.aimTicks2 < 220) {
							if (inputEnabled) {
								loadTile(1, 2);
							} else {
								loadTile(5, 2);
							}

							drawTileGrid(752 - offsetX, 790 - offsetY, 1, cellTypes);
							if (inputEnabled) {
								loadTile(5, 2);
							} else {
								loadTile(1, 2);
							}

							drawTileGrid(960 - offsetX, 720 - offsetY, 1, cellTypes);
						}

						drawSoftKeys(224, true);
						graphics.setClip(0, 24, 240, 272);
						animateSnow();
					}

					drawScreen(GameState.phase - 15);
					break;
				case 18:
					updateScene();
					int tileX;
					int tileY;
					if (difficulty3 == 0) {
						tileX = 512;
						tileY = 448;
					} else if (difficulty3 == 1) {
						tileX = 460;
						tileY = 448;
					} else {
						tileX = 2160;
						tileY = 80;
					}

					int tileIndex;
					// The kicker's side of the pitch, by sign of x, decides which team's tiles and
					// buffer are used.
					if (Actor.player.posX > 0) {
						tileIndex = GameState.roundCount;
					} else {
						tileIndex = 1 - GameState.roundCount;
					}

					processLoadQueue(tileIndex != 0);
					drawTileGrid(tileX - offsetX, tileY - offsetY, difficulty3 == 2 ? 3 : 2,
							tileIndex == 0 ? cellTypes : cellFlags);
					graphics.setClip(0, 0, 240, 320);
					animateSnow();
					drawSoftKeys(224, true);
					// The screen stays until 60 frames pass or a key in mask 4352 is held; then
					// the state jumps to state 1, sub-state 4, and returns so the shared overlay
					// below is skipped this frame.
					if (GameState.aimTicks2 < 60 && !isHeld(4352)) {
						break;
					}

					setScreen(2);
					setScreen2(107);
					resetAnimation();
					GameState.phase = 1;
					GameState.aimMode = 4;
					return;
			}

			if (needRedraw) {
				graphics.setClip(0, 0, 240, 320);
				if (period != 99) {
					if ((Actor.raceMode == 1 || Actor.raceMode == 10) && !Actor.turnPending) {
						projectToScreen(Actor.predictX, Actor.predictY, 0);
						Actor.gateA.screenX = level;
						Actor.gateA.screenY = bonusTimer2;
						Actor.gateA.setFrame(20, true);
						Actor.gateA.render(graphics, offsetX, offsetY);
					}

					drawScoreHeader();
					drawHud(graphics);
					drawProgressBar();
					if (musicOn && isTalking) {
						Actor.lapCar.screenX = offsetX + 120;
						Actor.lapCar.screenY = 66 + offsetY;
						Actor.lapCar.advanceFrame();
						Actor.lapCar.render(graphics, offsetX, offsetY);
						if (Actor.lapCar.animDone) {
							isTalking = false;
						}
					}

					if (GameState.isDistanceShown()) {
						// Distance is rounded to the nearest ten units: 47 gives (47 + 5) / 10 = 5
						// m. Two offset copies drawn first give the text an outline.
						drawString(graphics, (GameState.goalDistance() + 5) / 10 + " m", 121, 66, 1, 18, 4);
						drawString(graphics, (GameState.goalDistance() + 5) / 10 + " m", 119, 64, 1, 18, 4);
						drawString(graphics, (GameState.goalDistance() + 5) / 10 + " m", 120, 65, 1, 18, 3);
					}
				} else {
					drawProgressBar();
				}
			} else if (GameState.phase == 8 && GameState.aimMode > 3) {
				graphics.setClip(0, 0, 240, 320);
				if (period != 99) {
					drawScoreHeader();
					drawHud(graphics);
				}

				drawProgressBar();
			} else if ((GameState.phase == 7 || GameState.phase == 3 || GameState.phase == 6 || GameState.phase == 5
					|| GameState.phase == 4) && GameState.aimMode > 5) {
				drawScoreHeader();
				drawHud(graphics);
				drawProgressBar();
			}

			graphics.setClip(0, 0, 240, 320);

		}
	}

	// Pulsing grid of black squares drawn while the state is fading.
	private static void drawTransition() {
		if (GameState.active) {
			graphics.setColor(0, 0, 0);
			int timer = GameState.activeStep;
			if (timer > 0) {
				// Square size rises 0,2,..14 over the first half of each 16-frame cycle and falls
				// from 16 back to 2 over the second; 16x21 cells of 16 pixels cover the 240x320
				// screen.
				int size = timer % 16 < 8 ? timer % 16 << 1 : 32 - (timer % 16 << 1);

				for (int col = 0; col < 16; ++col) {
					for (int row = 0; row < 21; ++row) {
						graphics.fillRect((col << 4) + 8 - (size >> 1), (row << 4) + 8 - (size >> 1), size, size);
					}
				}
			}

			// The fade advances even when fadeTimer is zero or below, so the transition always
			// progresses while fading is set.
			GameState.advanceTransition();
		}
	}

	// Score boxes at the top of the screen; only drawn in mode 4.
	private static void drawHud(Graphics graphics) {
		if (4 != mode) {
			return;
		}

		graphics.setClip(0, 0, 240, 320);
		// Flipping swaps which team's score is on the left; the icons swap with it through flip
		// and 1 - flip.
		int flip = inputEnabled ? 0 : 1;
		int leftCount;
		int rightCount;
		if (inputEnabled) {
			leftCount = GameState.homeTeam.moveCount;
			rightCount = GameState.awayTeam.moveCount;
		} else {
			rightCount = GameState.homeTeam.moveCount;
			leftCount = GameState.awayTeam.moveCount;
		}

		// Two-digit scores get a 13-pixel box instead of 9, and everything to the right shifts by
		// that width.
		int leftWidth = leftCount > 9 ? 13 : 9;
		int rightWidth = rightCount > 9 ? 13 : 9;
		graphics.setColor(16777215);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(36, 10, 13, 11);
		drawSmallCardIcon(graphics, flip, 36 + 2);
		graphics.setColor(16777215);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(36 + 13, 10, leftWidth, 11);
		drawString(graphics, "" + leftCount, 36 + (leftWidth >> 1) + 13, 15, 2, 18, 4);
		graphics.setColor(16777215);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(36 + 13 + leftWidth, 10, 13, 11);
		drawSmallCardIcon(graphics, 1 - flip, 36 + 13 + leftWidth + 2);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.fillRect(36 + 13 + 13 + leftWidth, 10, rightWidth, 11);
		drawString(graphics, "" + rightCount, 36 + 13 + 13 + leftWidth + (rightWidth >> 1), 15, 2, 18, 4);
	}

	public static void refreshTimer() {
		drawTimerText();
	}

	private static void drawTimerText() {
		// The timer buffer is 32x22: the top 11 rows hold the match clock, the bottom 11 the extra
		// line shown only when flagLeft is set.
		iconGraphics.setClip(0, 0, 32, 22);
		iconGraphics.setColor(43, 62, 77);
		iconGraphics.fillRect(0, 0, 32, 11);
		iconGraphics.setColor(0);
		iconGraphics.drawRect(0, 0, 31, 10);
		if (countdownShown) {
			iconGraphics.setColor(291267);
			iconGraphics.fillRect(0, 11, 32, 11);
			iconGraphics.setColor(0);
			iconGraphics.drawRect(0, 11, 31, 10);
			timerText.delete(0, timerText.length());
			// The extra line shows elapsedMinutes - 1, floored at 0, with one leading zero, so 12
			// minutes and 5 seconds reads "011:05".
			timerText.append('0').append(String.valueOf(targetX - 1 < 0 ? 0 : targetX - 1)).append(':');
			if (targetY < 10) {
				timerText.append('0');
			}

			timerText.append(targetY);
			drawString(iconGraphics, timerText.toString(), 16, 16, 2, 18, 0);
		}

		timerText.delete(0, timerText.length());
		// The clock stops at 45:00 for level code 1 and 90:00 otherwise, whatever minutes has
		// grown to.
		if (matchMinute >= (period == 1 ? 45 : 90)) {
			timerText.append(String.valueOf(period == 1 ? 45 : 90)).append(':').append(String.valueOf(0)).append(String.valueOf(0));
		} else {
			if (matchMinute < 10) {
				timerText.append('0');
			}

			timerText.append(matchMinute);
			timerText.append(':');
			if (matchSecond < 10) {
				timerText.append('0');
			}

			timerText.append(matchSecond);
		}

		drawString(iconGraphics, timerText.toString(), 16, 5, 2, 18, 0);
	}

    private static void drawScoreHeader() {
        if (4 != mode) {
            return;
        }
        graphics.setClip(4, 10, 32, 11);
        graphics.drawImage(overlayImage2, 4, 10, 0);
        if (countdownShown) {
            stepY += 2;
            // slideOffset grows by 2 each frame with no upper limit, and the second clip stops at
            // 11 rows. For example, offset 6 clips from y 26.
            graphics.setClip(4, 32 - (stepY > 11 ? 11 : stepY), 32, 11);
            graphics.drawImage(overlayImage2, 4, 10, 0);
        }
        // The restart position is set on the frame before each 5-frame message window, so the text
        // always enters from the right edge.
        if (period == 39 || period == 84) {
            hintX = 240;
        }
        // the message scrolls across the header once
        if ((period > 39 && period < 45 || period > 84 && period < 90) && !blocked) {
            messageText = texts[473] + matchSecond + texts[474];
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 29, 240, 17);
            // Inside this method mode is always 4 because of the check at the top, so the first
            // colour is the one used.
            graphics.setColor(mode == 4 ? 4766212 : 1515606);
            graphics.fillRect(0, 30, 240, 15);
            graphics.setClip(0, 30, 240, 15);
            hintWidth = drawString(graphics, messageText, hintX, 37, 2, 17, 3);
            // The x position moves left 3 per frame. Once the whole string has passed x 0,
            // hintShown stops any further showing until it is reset elsewhere.
            if ((hintX -= 3) + hintWidth < 0) {
                hintX = 240;
                blocked = true;
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private static void drawProgressBar() {
        if (rows == 3) {
            return;
        }
        int dy = 0;
        if (rows == 6) {
            dy = 20;
        }
        final int x = 10, fy = 293, xf = 11;

        graphics.setClip(x, fy - dy, barSprite.frameWidths[3], barSprite.frameHeights[3]);
        barSprite.drawFrame(graphics, 3, x, fy - dy, 0);

        byte w = barSprite.frameWidths[0];
        byte hy = barSprite.frameHeights[0];
        int hy3 = hy - 1;
        int w2 = w >> 1;
        int hy2 = hy >> 1;
        // The gauge is scaled against 110, so a gauge of 55 on a 40-pixel frame gives a 20-pixel
        // bar. A gauge above 110 would clip wider than the frame.
        barWidth = GameState.homeTeam.stamina * w / 110;

        graphics.setClip(xf, 299 - dy, barWidth, barSprite.frameHeights[0]);
        barSprite.drawFrame(graphics, 0, xf, 299 - dy, 0);

        // Once the gauge passes 107, a deadline 300 frames ahead is set only once. When it
        // expires, hasTarget and the gauge are both cleared, so the flash cannot start again until
        // the gauge refills.
        if (!fadeIn && GameState.homeTeam.stamina > 107) {
            fadeIn = true;
            deadline = frameTime + 300L;
        }
        if (fadeIn) {
            if (frameTime < deadline) {
                // the full bar flashes for a while, then empties
                graphics.setClip(xf, 299 - dy, w, hy3 + 1);
                // The colour alternates on each frame by the parity of frameTime.
                if (frameTime % 2L == 0L) {
                    graphics.setColor(0x4C6FE0);
                } else {
                    graphics.setColor(0x01269D);
                }
                graphics.fillRect(xf, 299 - dy, w, hy3 + 1);
            } else {
                fadeIn = false;
                GameState.homeTeam.stamina = 0;
            }
        }

        String text = errorMessage2;
        // show the latest logged event instead of the status text
        if (GameState.phase == 1 && GameState.aimMode < 4 && rows != 6 && rows != 2) {
            int l;
            // The combined goals minus one indexes 6-byte records in eventLog, capped at 99. With
            // no goals l is -1, and the read at eventLog[-4] would throw.
            if ((l = GameState.homeTeam.moveCount + GameState.awayTeam.moveCount - 1) > 99) {
                l = 99;
            }
            text = describeItem(l, textData[l * 6 + 2]);
        }

        drawString(graphics, text, w2 + 10, hy2 + 298 - dy, 2, 18, 0);
    }

    public static void setStatusText(String newText) {
        errorMessage2 = newText;
    }

    private static void drawCardFace(Graphics g, int cardSpriteIndex, int x, int y) {
        g.setClip(x, y, 21, 14);
        // The remap runs before the range checks, so the remapped value decides which strip is
        // used.
        if (alternateRemap) {
            cardSpriteIndex = chapterTargets[cardSpriteIndex];
        }
        // Indices go to seven strips: 0-85 img1, 86-105 img2, 106-125 img3, 126-145 img4, 146-165
        // img5, 166-183 img6, 184-207 img7. Anything from 208 up draws nothing.
        if(cardSpriteIndex < 86) {
            // Each face is a 21x14 cell in a vertical strip, and the strip is drawn shifted up so
            // the wanted cell lands in the clip. In img1 index 0 sits one cell down, e.g. index 2
            // draws at y-42.
            g.drawImage(background, x, y-(cardSpriteIndex +1)*14, 0);
        } else
        if (cardSpriteIndex < 86+20) {
            g.drawImage(ballImage, x, y-(cardSpriteIndex -86) *14, 0);
        } else
        if (cardSpriteIndex < 106+20) {
            g.drawImage(digitImage2, x, y-(cardSpriteIndex -106)*14, 0);
        } else
        if (cardSpriteIndex < 126+20) {
            g.drawImage(background2, x, y-(cardSpriteIndex -126)*14, 0);
        } else
        if (cardSpriteIndex < 146+20) {
            g.drawImage(backgroundImage2, x, y-(cardSpriteIndex -146)*14, 0);
        } else
        if (cardSpriteIndex < 166+18) {
            g.drawImage(digitImage5, x, y-(cardSpriteIndex -166)*14, 0);
        } else
        if (cardSpriteIndex < 184+24) {
            g.drawImage(bgImage2, x, y-(cardSpriteIndex -184)*14, 0);
        }
    }

    private static void drawCardFrame(Graphics g, int x, int y) {
        y-=7;
        g.setClip(x,y, 23,15);
        g.setColor(0);
        g.drawLine(x+1,y+14, x+21,y+14); // hor
        g.fillRect(x+21,y+1, 2,14); // vert
    }
    private static void drawCardHighlight(Graphics g, int cardSpriteIndex, int x, int y) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(x+1, y+1, 23, 16);
        g.drawRect(x-1, y-1, 22, 15);

        drawCardFace(g, cardSpriteIndex, x, y);
    }
    private static void drawCardBorder(Graphics g, int x, int y) {
        g.setClip(x-1,y-1, 23,16);
        g.setColor(0);

        g.drawRect(x-1,y-1, 22,15);
    }

    private static void drawSmallCardFace(Graphics g, int cardSpriteIndex, int x, int y) {
        // Here the remap runs before the clip is set, while drawCardFace does it after. Both
        // orders give the same result.
        if (alternateRemap) {
            cardSpriteIndex = chapterTargets[cardSpriteIndex];
        }
        g.setClip(x, y, 9, 7);
        if (cardSpriteIndex < 86) {
            // This is the small 9x7 version of drawCardFace with the same index ranges. Note that
            // 126-145 uses img12 and 146-165 uses img11, which is the reverse of the large-face
            // order.
            g.drawImage(digitSmall0, x, y-(cardSpriteIndex +1)*7, 0);
        } else
        if (cardSpriteIndex < 86+20) {
            g.drawImage(digitSmall1, x, y-(cardSpriteIndex -86) *7, 0);
        } else
        if (cardSpriteIndex < 106+20) {
            g.drawImage(digitSmall2, x, y-(cardSpriteIndex -106)*7, 0);
        } else
        if (cardSpriteIndex < 126+20) {
            g.drawImage(digitSmall4, x, y-(cardSpriteIndex -126)*7, 0);
        } else
        if (cardSpriteIndex < 146+20) {
            g.drawImage(digitSmall3, x, y-(cardSpriteIndex -146)*7, 0);
        } else
        if (cardSpriteIndex < 166+18) {
            g.drawImage(cursorImage3, x, y-(cardSpriteIndex -166)*7, 0);
        } else
        if (cardSpriteIndex < 184+24) {
            g.drawImage(arrowImage, x, y-(cardSpriteIndex -184)*7, 0);
        }
    }

    private static void drawSmallCardIcon(Graphics g, int i, int x) {
        g.setColor(0x000000);
        g.drawRect(x-1, 11, 10, 8);

        g.setClip(x, 12, 9, 7);
        // i picks a 7-pixel row of img15, so 0 or 1 selects one of the two small faces built in
        // buildCardImages.
        g.drawImage(frameImage, x, 12-i*7, 0);
    }

    private static void drawCardImage(int cardSpriteIndex, int x, int y, int i) {
        // Bit 0x10 of i lifts the image by half a face height. No other bit of i is read.
        if ((i & 0x10) != 0) {
            y -= 7;
        }
        graphics.setClip(x, y, 21, 14);
        // cardSpriteIndex picks a 14-pixel row of flagPair. Row 0 is cardSprites[0] and row 1 is
        // cardSprites[1], and other values draw outside the clip.
        graphics.drawImage(cursorImage2, x, y-cardSpriteIndex*14, 0);
    }

    private static void buildCardImages() {
        if (rows == 2) {
            // nothing to build
            return;
        }

        // flagPair holds the two 21x14 faces stacked as one 21x28 image, and img15 holds the two
        // 9x7 faces stacked as 9x14. drawCardImage and drawSmallCardIcon pick a face by index 0 or
        // 1.
        final int HW=21, HH=14, HH2=HH<<1;
        final byte HW3=9, HH3=HH>>1;

        cursorImage2 = Image.createImage(HW,HH2);
        iconGraphics = cursorImage2.getGraphics();

        if (competitionKind == 0) {
            // normal
            drawCardFace(iconGraphics, cardIndexes[0],0,0);
            drawCardFace(iconGraphics, cardIndexes[1],0,HH);
        } else {
            // remap used
            drawCardFace(iconGraphics, entityValues[cardIndexes[0]],0,0);
            drawCardFace(iconGraphics, entityValues[cardIndexes[1]],0,HH);
        }

        frameImage = Image.createImage(HW3,HH2);
        iconGraphics = frameImage.getGraphics();

        // bkgnd
        iconGraphics.setColor(0x3A0D03);
        iconGraphics.setClip(0,0, HW3,HH2);
        iconGraphics.fillRect(0,0, HW3,HH2);

        // The remap choice has to match the one used for flagPair above, or the large and small
        // faces would show different cards.
        if (competitionKind == 0) {
            // normal
            drawSmallCardFace(iconGraphics, cardIndexes[0],0,0);
            drawSmallCardFace(iconGraphics, cardIndexes[1],0,HH3);
            return;
        }
        // remap used
        drawSmallCardFace(iconGraphics, entityValues[cardIndexes[0]],0,0);
        drawSmallCardFace(iconGraphics, entityValues[cardIndexes[1]],0,HH3);
    }

    private static void drawMovingItem(int x, int y, int i, int direct, int movingObject) {
        Actor sprite3 = Actor.slotC;
        if (movingObject == 0) {
            sprite3.setFrame(28, false);
        } else {
            // Directions 0, 5 and 6 use the vertical effect and 1 and 4 the horizontal one.
            // Direction 3 and unknown values keep whatever frame fallbackEffect already holds.
            switch (direct) {
                case 5:
                case 0:
                case 6:
                sprite3 = Actor.slotA;
                sprite3.setFrame(26, false);
                break;

                case 4:
                case 1:
                sprite3 = Actor.slotB;
                sprite3.setFrame(27, false);
                break;

                case 2:
                sprite3 = Actor.slotD;
                sprite3.setFrame(29, false);
                break;

                case 3:
                default:
                sprite3 = Actor.slotE;
                break;
            }
        }

        sprite3.advanceFrame();

        // Directions 0-2 draw a mirrored pair at ±i, directions 3-6 draw a single copy offset
        // toward one side, and any other value advances the frame but draws nothing.
        if (direct == 1) {
            sprite3.sprite.draw(graphics, x - i, y, true, false, sprite3.frameFlags, 0);
            sprite3.sprite.draw(graphics, x + i, y, false, false, sprite3.frameFlags, 0);
        } else
        if (direct == 0) {
            sprite3.sprite.draw(graphics, x, y - i, false, false, sprite3.frameFlags, 0);
            sprite3.sprite.draw(graphics, x, y + i, false, true, sprite3.frameFlags, 0);
        } else
        if (direct == 2) {
            sprite3.sprite.draw(graphics, x - i, y, false, false, sprite3.frameFlags, 0);
            sprite3.sprite.drawAnim(graphics, 30, sprite3.frameIndex, x + i,y,0,0);
        } else
        if (direct == 3 || direct == 4) {
            sprite3.sprite.draw(graphics, x + i * (direct == 3 ? -1 : 1), y, direct == 3,
                    false, sprite3.frameFlags, 0);
        } else
        if (direct == 5 || direct == 6) {
            sprite3.sprite.draw(graphics, x, y + i * (direct == 5 ? -1 : 1), false,
                    direct == 5 ? false : true, sprite3.frameFlags, 0);
        }
    }

    private static void drawItemAt(final int x, final int y, final int i, final int direct) {
        drawMovingItem(x,y,i,direct,1);
    }

    private static void drawScreen(int selected) {
        if (selected == 2) {
            return;
        }
        if (selected != 0) {
            drawSoftKeys(224, false);
            int i = 0;
            // i counts frames into the current page. Timer values 426-807 are the second page,
            // offset by 425, and the first page is offset by 14.
            if (GameState.aimTicks2 > 425 && GameState.aimTicks2 < 808) {
                i = GameState.aimTicks2 - 411 - 14;
            } else if (selected == 1) {
                i = GameState.aimTicks2 - 14;
            }
            // the general info page needs a second text line
            if (i >= 24 && i < 44) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFF6C0C);
                graphics.fillRect(0, 224, 240, 24 + directionSteps[2]);
                graphics.setColor(0);
                graphics.drawRect(-1, 224, 242, 23 + directionSteps[2]);
            } else if (GameState.aimTicks2 > 9 && GameState.aimTicks2 < 403
                    || GameState.aimTicks2 > 421 && GameState.aimTicks2 < 814) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFF6C0C);
                graphics.fillRect(0, 224, 240, 24);
                graphics.setColor(0);
                graphics.drawRect(-1, 224, 242, 23);
            }
            // Frames 9-410 and 422 onward slide. Timer 411 resets the animation between the two
            // pages.
            if (GameState.aimTicks2 > 9 && GameState.aimTicks2 < 411) {
                updateSlide();
            }
            if (GameState.aimTicks2 - 411 == 0) {
                resetAnimation();
            }
            if (GameState.aimTicks2 > 421) {
                updateSlide();
            }
        }
        // Outside timer 14-397 a selected page is only drawn during 426-807. Then selected becomes
        // 2, so the flip at 489 turns it into 0 or 1.
        if ((GameState.aimTicks2 < 14 || GameState.aimTicks2 > 397) && selected != 0) {
            if (GameState.aimTicks2 <= 425 || GameState.aimTicks2 >= 808) {
                return;
            }
            selected = 2;
        }

        if (selected == 0) {
            // Timer 13-89 falls through to the intro animation. Timer 90 resets it once, and
            // timers after 90 draw the scrolling message box.
            if (GameState.aimTicks2 < 13 || GameState.aimTicks2 >= 90) {
                if (GameState.aimTicks2 == 90) {
                    resetAnimation();
                    return;
                }
                if (GameState.aimTicks2 > 90) {
                    drawProgressBar2(212, blinkTimer + 3, 80, 0xFF6C0C);
                    if (animStep > 6 && animStep < 75) {
                        int something = animStep - 4;
                        // errorMessage is replaced with its wrapped form on each call, so later
                        // frames rewrap text that is already wrapped.
                        int lines_count = countSegments(statusMessage = fitText(statusMessage, 50, 223));
                        byte char_height = directionSteps[2];
                        // The divisor is kept at least 1 to avoid dividing by zero with exactly
                        // two lines. With 5 lines the text scrolls one line every 62/3 = 20 steps.
                        int stepsPerLine = 62 / (lines_count - 2 == 0 ? 1 : lines_count - 2);

                        graphics.setClip(0, 214, 240, blinkTimer + 1);

                        graphics.setColor(0xFF6C0C);
                        graphics.fillRect(0, 213, 240, blinkTimer + 1);

                        frameCount = 217;
                        // the text scrolls up one line every stepsPerLine steps
                        drawTextBlockStyled(statusMessage, 50,
                                217 - (something <= 10 ? 0
                                : (something - 10) % stepsPerLine < char_height
                                        ? (something - 10) % stepsPerLine + (something - 10) / stepsPerLine * char_height
                                        : (something - 10) / stepsPerLine * char_height + char_height),
                                char_height, 1, 1, 3, false, true);

                        drawCursor(216 - dirty2 + 20, 0);
                    }
                }
                return;
            }

            if (!Actor.goalCar.animDone) {
                Actor.goalCar.sprite.draw(graphics, 0, 0, false, false, Actor.goalCar.frameFlags, 0);

                final int frames = Actor.goalCar.sprite.getFrameCount(0);
                Actor.goalCar.advanceFrame();

                // once the intro animation reaches its last frame, show both teams
                if (Actor.goalCar.frameIndex == frames - 1) {
                    drawString(graphics, itemNames2[GameState.firstSide], 37, 98, 1, 17, 1);
                    int homeTeam = GameState.firstSide;
                    drawCardImage(homeTeam, 14, 91, 0);
                    drawString(graphics, itemNames2[GameState.secondSide], 201, 157, 1, 4, 1);
                    drawCardImage(GameState.secondSide, 203, 157, 0);
                    return;
                }
            }
        } else {
            // This maps 1 and 2 to team indices 0 and 1, in reverse order unless flipped is set.
            selected = inputEnabled ? (selected-1) : (2-selected);
            setRect(27, 75, 185, 116);
            final int selected2 = selected;

            graphics.setClip(0, 0, 240, 320);

            if (cursorImage2 != null && mode == 4) {
                Actor.slotD.sprite.drawAnim(graphics, 31, 0, 109, 43, 0, 0);
                drawString(graphics, itemNames2[selected2], 147, 46, 1, 1, 1);

                drawCardImage(selected2, 118, 45, 0);
            }

            // field outline
            graphics.setColor(0xFFFFFF);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawLine(lineX1, fillTop, lineX1 + fillBottom, fillTop);
            graphics.drawLine(lineX2, lineY2, lineX2 + lineLen2, lineY2);
            graphics.drawLine(lineX1, fillTop, lineX2, lineY2);
            graphics.drawLine(lineX1 + fillBottom, fillTop, lineX2 + lineLen2, lineY2);

            // inner box
            computeCursorPos(selected2, 476, -68);
            int startX1 = alarmTicks;
            int startY1 = boardY;
            computeCursorPos(selected2, 528, -68);
            // The far end of each line is pinned to lineY2 for the home team and to lineY1
            // otherwise, so the boxes meet the matching goal line.
            graphics.drawLine(startX1, startY1, alarmTicks, selected2 == GameState.firstSide ? lineY2 : fillTop);
            computeCursorPos(selected2, 476, 68);
            graphics.drawLine(startX1, startY1, alarmTicks, boardY);
            int startX2 = alarmTicks;
            int startY2 = boardY;
            computeCursorPos(selected2, 528, 68);
            graphics.drawLine(startX2, startY2, alarmTicks, selected2 == GameState.firstSide ? lineY2 : fillTop);

            // outer box with its arc
            computeCursorPos(selected2, 358, -189);
            int startX3 = alarmTicks;
            int startY3 = boardY;
            if (selected2 == GameState.firstSide) {
                // The width is twice the distance from startX3+25 to the field centre, so the arc
                // ends up centred on the field. The sign of the angle picks the upper or lower
                // half.
                graphics.drawArc(startX3 + 25, startY3 - 5, (barY >> 1) + barX - startX3 - 25 << 1, 10, 0, 180);
            } else {
                graphics.drawArc(startX3 + 18, startY3 - 5, (barY >> 1) + barX - startX3 - 18 << 1, 10, 0, -180);
            }
            computeCursorPos(selected2, 528, -189);
            graphics.drawLine(startX3, startY3, alarmTicks, selected2 == GameState.firstSide ? lineY2 : fillTop);
            computeCursorPos(selected2, 358, 189);
            graphics.drawLine(startX3, startY3, alarmTicks, boardY);
            int startX4 = alarmTicks;
            int startY4 = boardY;
            computeCursorPos(selected2, 528, 189);
            graphics.drawLine(startX4, startY4, alarmTicks, selected2 == GameState.firstSide ? lineY2 : fillTop);

            // centre circle half
            if (selected2 == GameState.firstSide) {
                graphics.drawArc((barY >> 1) + barX - 20, fillTop - 10, 40, 20, 0, -180);
            } else {
                graphics.drawArc((barY >> 1) + barX - 30, lineY2 - 15, 60, 30, 0, 180);
            }

            final int C_UPDATE_INTERVAL = 12;
            // This follows the same page offsets as the check at 401.
            int i = (selected == 1 ? (GameState.aimTicks2 - 14) : GameState.aimTicks2 - 411 - 14);

            final int y = 236 - (directionSteps[2] - directionTimers[2] >> 1);

            // The pages switch every 12 frames: name for 0-11, label for 12-23, two-line info for
            // 24-43 (which matches the taller box at 407), and the second category for 44-63.
            if(i >= 0 && i < C_UPDATE_INTERVAL) {
                // name of item
                drawString(graphics, itemNames2[selected2], 75, y, 2, 1, 1);
            } else if (i >= C_UPDATE_INTERVAL && i < C_UPDATE_INTERVAL<<1) {
                drawString(graphics, texts[222] + ": " + playerNames[selected2], 75, y, 2, 1, 1);
            } else if (i >= C_UPDATE_INTERVAL<<1 && i < 44) {
                // general info
                drawString(graphics, texts[116] + ": ", 75, y, 2, 1, 1);

                drawString(graphics, texts[117 + getCategoryBonus(entityData[selected2][6], 6)], 75, y + directionSteps[2], 2, 1, 1);
            } else if (i >= 44 && i < 64) {
                drawString(graphics, texts[121 + getCategoryBonus(entityData[selected2][7], 7)], 75, y, 2, 1, 1);
            }

            for(int j=0; j < 11; j++) {
                Unit action;
                // posX is halved into a column position, and each column and row step is 32 units.
                int col = -16 + ((action = GameState.sides[selected2].units[j]).posX + 16) / 2;
                // after the info pages, each member is highlighted in turn
                int highlighted = i < 64 ? -1 : (i - 64) / 29;

                computeCursorPos(selected2, -(col << 5), action.posY << 5);
                drawButton(alarmTicks, boardY, action.line, highlighted == j
                        && (selected2 == 0 ? GameState.aimTicks2 % 10 < 5 : (GameState.aimTicks2 - 411) % 10 < 5));

                if (highlighted == j) {
                    drawString(graphics, texts[225 + action.line] + texts[457] + playerTexts[selected2][j],
                            75, y, 2, 1, 1);
                    // The stat is at a fixed offset 13 in a 14-byte record per member, and each
                    // team takes 294 bytes, which is 21 records.
                    drawString(graphics, texts[139] + ": " + entityTypes[selected2 * 294 + j * 14 + 13],
                            185, y, 2, 1, 1);
                }
            }

            if(GameState.phase - 15 > 0 && i < 397) {
                drawCardImage(selected2, 51, y - 3, 0);
                graphics.setClip(51, y - 4, 22, 15);
                graphics.setColor(0);
                graphics.drawRect(51, y - 4, 21, 14);

                drawCursor(224 - dirty2 + 20, 0);
            }
        }
    }

    private static void drawButton(int x, int y, int type, boolean pressed) {
        Actor itemSprite = Actor.slotF;
        if(mode == 2) {
            itemSprite=Actor.slotD;
            itemSprite.setFrame(type+22, true);
            if (type == 0) {
                // In mode 2, type 0 is drawn 2 pixels lower.
                y+=2;
            }
        } else {
            if(type == 0) {
                itemSprite.setFrame(pressed?1:6, false);
            } else if(type == 1) {
                itemSprite.setFrame(pressed?4:9, false);
            } else if(type == 2) {
                itemSprite.setFrame(pressed?3:8, false);
            } else {
                itemSprite.setFrame(pressed?2:7, false);
            }
        }
        // When pressed, the frame advances in modes other than 2. In mode 2 it advances only on
        // screen 51 and for half of each 4-frame blink cycle.
        if(pressed && (mode != 2 || animTick%4 > 1 && screen==51)) {
            itemSprite.advanceFrame();
        }
        itemSprite.sprite.draw(graphics,x,y,false,false, itemSprite.frameFlags,0);
    }

    // Section: rendering
    private static int drawString(Graphics g, String str, int x, int y, int font, int anchor, int colorIdx) {
        int glyph, advance;
        if (str == null) {
            return 0;
        }
        int sLen = str.length();
        int colorIndex = colorIdx;
        // Font 0 always draws with palette 0, whatever colorIdx is passed.
        if (font == 0) {
            colorIndex = 0;
        }

        Sprite s = Sprite.sprites[22 + font];
        g.setClip(0, 0, 240, 320);
        s.setPalette(colorIndex);
        int yptr = y;
        int xptr = x;
        int fontHeight = directionSteps[font];
        int glyphHeight = directionSteps[font] - directionTimers[font];
        int oLen = stringWidth(str, font);
        textWidth = oLen;
        // Anchor bits: 4 aligns right, 2 centers horizontally, 8 aligns bottom, 16 centers
        // vertically. Only one of each pair applies, and 4 wins over 2 and 8 over 16.
        if ((anchor & 4) != 0) {// right
            xptr -= oLen;
        } else if ((anchor & 2) != 0) {// horizontal center
            xptr -= textWidth >> 1;
        }
        if ((anchor & 8) != 0) {// bottom
            yptr -= fontHeight;
        } else if ((anchor & 16) != 0) {// vertical center
            yptr -= glyphHeight >> 1;
        }
        for (int sPos = 0; sPos < sLen; sPos++) {
            char ch;
            if ((ch = str.charAt(sPos)) == '$' || ch == '~' || ch == '|') {
                g.setClip(0, 0, 240, 320);
                // '|' draws a 3x3 orange dot with a one-pixel edge. It does not move the pen.
                if (ch == '|') {
                    if (!GameCanvas.clipEnabled || xptr - 3 > GameCanvas.clipLeft && xptr - 3 + 6 < GameCanvas.clipRight) {
                        int x1 = xptr - 2;
                        int y1 = yptr + 3;
                        int fillColor = 16753664;
                        int edgeColor = 16740608;
                        GameCanvas.graphics.setColor(fillColor);
                        GameCanvas.graphics.fillRect(x1, y1, 3, 3);
                        GameCanvas.graphics.setColor(edgeColor);
                        GameCanvas.graphics.drawLine(x1 - 1, y1, x1 - 1, y1 + 2);
                        GameCanvas.graphics.drawLine(x1 + 3, y1, x1 + 3, y1 + 2);
                        GameCanvas.graphics.drawLine(x1, y1 - 1, x1 + 2, y1 - 1);
                        GameCanvas.graphics.drawLine(x1, y1 + 3, x1 + 2, y1 + 3);
                    }
                    continue;
                }
                boolean isTilde = ch == '~';
                // '~' draws icon module 13 and '$' draws module 33, each slightly offset. Neither
                // moves the pen.
                Actor.goalCar.sprite.drawAnim(g, isTilde ? 13 : 33, 0, xptr + 4 + (isTilde ? 0 : 3), yptr + (isTilde ? 9 : 2), 0, 0);
                continue;
            }
            // Characters with no glyph still advance by 4 pixels plus spacing, matching
            // stringWidth.
            if ((glyph = charToGlyph(ch)) == -1) {
                xptr += 4 + fontWidths[font];
                continue;
            }
            advance = getGlyphWidth(s, glyph) + fontWidths[font];
            // With clipping on, a glyph is drawn only if it lies wholly inside
            // clipLeft..clipRight. The pen advances either way.
            if (!GameCanvas.clipEnabled || xptr > GameCanvas.clipLeft && xptr + advance < GameCanvas.clipRight) {
                s.drawFrame(g, glyph, xptr, yptr, 0);
            }
            xptr += advance;
        }
        return textWidth;
    }

    /**
     * Counts the '^' characters plus one, so a string without '^' gives 1.
     */
    private static int countSegments(String s) {
        int fromIndex = -1;
        int segments = 1;
        while ((fromIndex = s.indexOf(94, fromIndex + 1)) > 0) {
            ++segments;
        }
        return segments;
    }

    private static void drawSoftKeys(int iLeftText, boolean bSoft) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);

        // In mode 9 the black top and bottom bars are not painted.
        if (GameCanvas.mode != 9) {
            graphics.fillRect(0, 0, 240, 24);
            graphics.fillRect(0, 320 - (bSoft ? 24 : 26), 240, bSoft ? 24 : 26);
        }
        if (iLeftText != -1) {
            // Texts 112, 113 and 224 are drawn right-aligned at the right soft key. Anchor 12 is
            // right plus bottom. All other texts go on the left.
            if (iLeftText == 112 || iLeftText == 113 || iLeftText == 224) {
                drawString(GameCanvas.graphics, GameCanvas.texts[iLeftText], 232, 313, 2, 12, 0);
            } else {
                drawString(GameCanvas.graphics, GameCanvas.texts[iLeftText], 8, 313, 2, 9, 0);
            }
        }

        if (iLeftText == 113 || GameState.backEnabled || rows == 6 && (GameState.messageId == 414 || GameState.messageId == 403)) {
            drawString(GameCanvas.graphics, GameCanvas.texts[447], 8, 313, 2, 9, 0);
        }

    }

    private static void drawStateSoftKeys() {
        if (GameState.aimMode != 15 && GameState.aimMode != 18) {
            if (GameState.aimMode == 16) {
                GameCanvas.drawSoftKeys(-1, false);
            }
            return;
        }
        GameCanvas.drawSoftKeys(-1, true);
    }

    private static void drawCommandHints() {
        if (GameState.overlay == 0) {
            int cmdCount = 0;
            int[] sk = new int[]{0, 0, 0, 0};
            switch (GameState.aimMode) {
                case 5: {
                    if (!GameState.hasControl()) break;
                    sk[cmdCount++] = 286;
                    sk[cmdCount++] = 287;
                    sk[cmdCount++] = 288;
                    sk[cmdCount++] = 289;
                    break;
                }
                case 9: {
                    sk[cmdCount++] = 292;
                    sk[cmdCount++] = 290;
                    break;
                }
                case 6: {
                    sk[cmdCount++] = 294;
                    sk[cmdCount++] = 295;
                    if (GameState.hasControl()) {
                        sk[cmdCount++] = 291;
                        break;
                    }
                    if (GameState.cardUnit == -1) break;
                    GameCanvas.drawLabel(GameState.homeTeam.units[GameState.cardUnit], true);
                    GameState.cardUnit = -1;
                }
            }
            if (cmdCount > 0) {
                // The header sits one row above the list. Items are stacked 14 px apart, so with 2
                // items the header is at 240 and the items at 254 and 268.
                GameCanvas.drawString(GameCanvas.graphics, GameCanvas.texts[251], 4, 282 - (cmdCount + 1) * 14, 2, 1, 0);
                for (int i = 0; i < cmdCount; ++i) {
                    GameCanvas.drawString(GameCanvas.graphics, GameCanvas.texts[sk[i]], 4, 282 + (i - cmdCount) * 14, 2, 1, 0);
                }
            }
        }
    }

    /**
     * Letters and digits map through their base offsets. Any other character is looked up in the
     * table, and a character not in it gives -1.
     */
    private static int charToGlyph(char ch) {
        int x;
        if (ch >= 'A' && ch <= 'Z') {
            x = ch - 65 + upperBase;
        } else if (ch >= 'a' && ch <= 'z') {
            x = ch - 97 + lowerBase;
        } else if (ch >= '0' && ch <= '9') {
            x = ch - 48 + digitBase;
        } else {
            x = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f".indexOf(ch);
        }
        return x;
    }

    /**
     * Returns the pixel width of the string, not a line count. The spacing after the last glyph is
     * removed. For example, two glyphs 5 px wide with spacing 1 give 11.
     */
    private static int stringWidth(String s, int font) {
        int length = 0;
        int sLen = s.length();

        Sprite sprite = Sprite.sprites[22 + font];
        for (int xPos = 0; xPos < sLen; ++xPos) {
            int glyph;
            char ch = s.charAt(xPos);

            if ((glyph = GameCanvas.charToGlyph(ch)) == -1) {
                length += 4 + fontWidths[font];
                continue;
            }
            length += GameCanvas.getGlyphWidth(sprite, glyph) + fontWidths[font];
        }
        return length - fontWidths[font];
    }

    /**
     * frameData holds 4 values per frame, and the third is the glyph width.
     */
    private static int getGlyphWidth(Sprite s, int i) {
        return s.modules[(i << 2) + 2];
    }

    private static boolean isHudVisible() {
        if (GameCanvas.mode == 4 && (GameState.aimMode == 0 || GameState.aimMode == 11 || GameState.aimMode == 1 && GameState.aimMode == 0 && GameState.aimTicks2 <= 14)) {
            return false;
        }
        return true;
    }

    public static void queueDrawCommand(int sprite, int x, int y, boolean mirrorx, boolean mirrory, int frame, int color) {

        if (isHudVisible()) return;

        // Packs a command into 4 shorts. The sprite goes in the high byte with color in the low 8
        // bits. x and y are shifted left with the mirror flag in bit 0, so they must fit in 15
        // signed bits. For example, x = 100 mirrored is stored as 201.
        GameCanvas.scoreTable[GameCanvas.blockLength++] = (short) ((sprite << 8) + color);
        GameCanvas.scoreTable[GameCanvas.blockLength++] = (short) ((x << 1) + (mirrorx ? 1 : 0));
        GameCanvas.scoreTable[GameCanvas.blockLength++] = (short) ((y << 1) + (mirrory ? 1 : 0));
        GameCanvas.scoreTable[GameCanvas.blockLength++] = (short) frame;
    }

    // Steps through the recorded frames kept in a ring buffer of 2580 shorts.
    private static boolean playRecording() {
        try {
            // Only runs while replaying or while key mask 68 is held or down. Otherwise the caller
            // gets false.
            if (!GameCanvas.replaying && !GameCanvas.isHeld(68) && !GameCanvas.isKeyDown(68)) {
                return false;
            }
            if (GameCanvas.replaying) {
                // While replaying, each step is held back by a spin of about 140 ms, so playback
                // runs at a fixed pace.
                long pTime = System.currentTimeMillis() + 140;
                while (System.currentTimeMillis() < pTime) ;
            }
            if (!GameCanvas.replaying && (GameCanvas.isHeld(4) || GameCanvas.isKeyDown(4)) || GameCanvas.replaying) {
                // Reaching bonusLimit ends automatic replay and returns true so the caller can
                // leave replay.
                if (GameCanvas.lastKey2 == GameCanvas.colGap) {
                    GameCanvas.replaying = false;
                    return true;
                }

                GameCanvas.blockLength = GameCanvas.hiddenTiles[GameCanvas.lastKey2];
                // keyHold counts forward steps, so stepping back can never pass the first block
                // that was played.
                ++GameCanvas.keyHold;
                // Block wraps past the 2580 end. For example, lastKey2 = 2570 and length 20 copies
                // 10 shorts from the end, then 10 from index 0.
                if (GameCanvas.lastKey2 + GameCanvas.blockLength < 2580) {
                    System.arraycopy(GameCanvas.hiddenTiles, GameCanvas.lastKey2, GameCanvas.scoreTable, 0, GameCanvas.blockLength);
                } else {
                    int curBlock = 2580 - GameCanvas.lastKey2;
                    System.arraycopy(GameCanvas.hiddenTiles, GameCanvas.lastKey2, GameCanvas.scoreTable, 0, curBlock);
                    System.arraycopy(GameCanvas.hiddenTiles, 0, GameCanvas.scoreTable, curBlock, GameCanvas.blockLength - curBlock);
                }
                // Using the same example, 2570 + 20 = 2590 wraps to 10.
                if ((GameCanvas.lastKey2 += GameCanvas.blockLength) >= 2580) {
                    GameCanvas.lastKey2 -= 2580;
                }
            } else if (!GameCanvas.replaying && (GameCanvas.isHeld(64) || GameCanvas.isKeyDown(64))) {
                if (GameCanvas.lastKey2 == GameCanvas.rowGap) {
                    return false;
                }
                if (GameCanvas.keyHold <= 0) {
                    return false;
                }
                --GameCanvas.keyHold;
                // The trailing length of the previous block sits one short before the read
                // position, at 2579 when the position is 0.
                int ptr = GameCanvas.lastKey2 - 1;
                if (ptr < 0) {
                    ptr += 2580;
                }
                GameCanvas.blockLength = GameCanvas.hiddenTiles[ptr];
                if (GameCanvas.lastKey2 - GameCanvas.blockLength >= 0) {
                    System.arraycopy(GameCanvas.hiddenTiles, GameCanvas.lastKey2 - GameCanvas.blockLength, GameCanvas.scoreTable, 0, GameCanvas.blockLength);
                } else {
                    // Backward wrap. For example, lastKey2 = 5 and length 20 put shorts 0..4 into
                    // recordBuffer[15..19] and shorts 2565..2579 into [0..14]. The position then
                    // becomes 2565.
                    System.arraycopy(GameCanvas.hiddenTiles, 0, GameCanvas.scoreTable, GameCanvas.blockLength - GameCanvas.lastKey2, GameCanvas.lastKey2);
                    System.arraycopy(GameCanvas.hiddenTiles, 2580 - (GameCanvas.blockLength - GameCanvas.lastKey2), GameCanvas.scoreTable, 0, GameCanvas.blockLength - GameCanvas.lastKey2);
                }
                if ((GameCanvas.lastKey2 -= GameCanvas.blockLength) < 0) {
                    GameCanvas.lastKey2 += 2580;
                }
            }
            drawTiles(scoreTable[1], scoreTable[2]);
            // The loop stops before the last short, which holds the block's trailing length rather
            // than a draw command.
            for (int i = 3; i < GameCanvas.blockLength - 1; i += 4) {
                int sprite = GameCanvas.scoreTable[i] >> 8;
                int color = GameCanvas.scoreTable[i] & 0xFF;
                int x = GameCanvas.scoreTable[i + 1] >> 1;
                int y = GameCanvas.scoreTable[i + 2] >> 1;
                boolean mirrorx = (GameCanvas.scoreTable[i + 1] & 1) == 1;
                boolean mirrory = (GameCanvas.scoreTable[i + 2] & 1) == 1;
                short frame = GameCanvas.scoreTable[i + 3];
                Sprite.sprites[sprite].draw(GameCanvas.graphics, x, y, mirrorx, mirrory, frame, color);
            }
        } catch (Exception e) {
        }
        return false;
    }

    private static void drawRecording() {
        drawTiles(scoreTable[1], scoreTable[2]);
        // The last closed record's length is in slot 0; markers drawn after it was closed only
        // follow it in the buffer.
        for (int i = 3; i < GameCanvas.scoreTable[0] - 1; i += 4) {
            int sprite = GameCanvas.scoreTable[i] >> 8;
            int color = GameCanvas.scoreTable[i] & 0xFF;
            int x = GameCanvas.scoreTable[i + 1] >> 1;
            int y = GameCanvas.scoreTable[i + 2] >> 1;
            boolean mirrorx = (GameCanvas.scoreTable[i + 1] & 1) == 1;
            boolean mirrory = (GameCanvas.scoreTable[i + 2] & 1) == 1;
            short frame = GameCanvas.scoreTable[i + 3];
            Sprite.sprites[sprite].draw(GameCanvas.graphics, x, y, mirrorx, mirrory, frame, color);
        }
    }

    // Section: input
    static void resetKeys() {
        displayScore = 0;
        bonusX = 0;
        bonusTimer = 0;
        hudMode = 0;
        hudWidth = 0;
        mapCursor = 0;
        slotCount = 0;
        for (int i = 0; i < 6; i++) {
            slotValues[i] = 0;
            slotTimes[i] = 0L;
        }
        slotLast = 0;
        slotFirst = 0;
    }

    private static boolean pushKey(int keyCode) {
        // Ring of 6 slots. One slot stays empty so that full can be told apart from empty, so at
        // most 5 key states are queued and later ones are dropped.
        if ((slotFirst + 1) % 6 == (int) slotLast) {
            return false;
        }
        slotValues[slotFirst] = keyCode;
        slotFirst = (byte) ((slotFirst + 1) % 6);
        return true;
    }

    static boolean isKeyDown(int i) {
        // Keypad 2, 6, 8 and 4 (masks 1, 4, 16, 64) also match the directional keys (0x4000,
        // 0x8000, 0x10000, 0x20000) here.
        if (mode == 2 && GameCanvas.screen == 50) {
            if ((i & 1) != 0) {
                i |= 0x4000;
            }
            if ((i & 4) != 0) {
                i |= 0x8000;
            }
            if ((i & 16) != 0) {
                i |= 0x10000;
            }
            if ((i & 0x40) != 0) {
                i |= 0x20000;
            }
        }
        return (GameCanvas.displayScore & i) != 0;
    }

    static boolean hasAnyPressed() {
        return bonusX != 0;
    }

    static boolean isDoublePressed(int i) {
        return (hudMode & i) != 0;
    }

    static boolean isHeld(int i) {
        // Keypad and directional keys are merged as in isKeyDown, except in mode 4 with match
        // state 0.
        if (GameCanvas.mode != 4 || GameState.aimMode != 0) {
            if ((i & 1) != 0) {
                i |= 0x4000;
            }
            if ((i & 4) != 0) {
                i |= 0x8000;
            }
            if ((i & 16) != 0) {
                i |= 0x10000;
            }
            if ((i & 0x40) != 0) {
                i |= 0x20000;
            }
        }
        if (GameCanvas.mode == 2 && (GameCanvas.bonusX & i) != 0 && (GameCanvas.bonusX & 0x3100) != 0) {
            GameCanvas.playSound2(7);
        }
        return (GameCanvas.bonusX & i) != 0;
    }

    static boolean isTapped(int i) {
        if (GameCanvas.mode != 4 || GameState.aimMode != 0) {
            if ((i & 1) != 0) {
                i |= 0x4000;
            }
            if ((i & 4) != 0) {
                i |= 0x8000;
            }
            if ((i & 16) != 0) {
                i |= 0x10000;
            }
            if ((i & 0x40) != 0) {
                i |= 0x20000;
            }
        }
        return (GameCanvas.bonusTimer & i) != 0;
    }

    protected final void keyPressed(int keyCode) {
        // Presses in the first 3 frames are ignored.
        if (frameTick <= 3) {
            return;
        }

        slotCount |= GameCanvas.keyToMask(keyCode);
        int fi;
        // Only a press with no other key pending is queued and timestamped. The time is stored
        // under the index of the highest set bit of the combined key state.
        if (displayScore == 0) {
            if (Unit.tapDirection != -1 && (slotCount & 0x3C000) == 0) {
                Unit.tapDirection = -1;
            }
            pushKey(slotCount);
            fi = highestBitIndex(slotCount);
            GameCanvas.timers[fi] = frameTime;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Releases are always queued, with the key's bit cleared from the combined state.
        pushKey(slotCount &= ~GameCanvas.keyToMask(keyCode));
    }

    public static long timeSinceKey(int key) {
        return frameTime - GameCanvas.timers[GameCanvas.highestBitIndex(key)];
    }

    /**
     * Maps key codes to bit masks. Negative codes are soft and direction keys. Code 53 shares the
     * fire mask with -5, and unknown codes give 0.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -1: return 0x4000;
            case -2: return 0x10000;
            case -3: return 0x20000;
            case -4: return 0x8000;
            case -5: case 53: return 256;
            case -6: return 8192;
            case -7: return 4096;
            case 50: return 1;
            case 49: return 128;
            case 52: return 64;
            case 54: return 4;
            case 56: return 16;
            case 51: return 2;
            case 55: return 32;
            case 57: return 8;
            case 35: return 512;
            case 42: return 2048;
            case 48: return 1024;
            default: return 0;
        }
    }

    // Section: drawing
    private static void updateColors() {
        statIndex = (textLengths[0] == -1 || textLengths[0] == -2 ? 0x00FFFFFF : Sprite.palettes[textLengths[0]][3] & 0x00FFFFFF);
        colorB = (colorIndexB[0] == -1 || colorIndexB[0] == -2 ? 0x00FFFFFF : Sprite.palettes[colorIndexB[0]][3] & 0x00FFFFFF);
        // Indices -1 and -2 mean white. When both teams get the same non-white color, the away
        // team switches to palette entry 4 and the border to the previous table entry.
        colorBorder = GameCanvas.palette[textLengths[1]];
        if (statIndex == colorB && statIndex != 16777215) {
            colorB = Sprite.palettes[colorIndexB[1]][4] & 0x00FFFFFF;
            colorBorder = GameCanvas.palette[colorIndexB[1] - 1];
        }
    }

    private static void drawMinimap() {
        int ULx;
        int ULy;
        int cz;
        int cx;
        Unit member;
        Actor car;
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.drawRect(GameCanvas.radarX - 44, 253, 88, 56);
        GameCanvas.graphics.drawLine(GameCanvas.radarX, 253, GameCanvas.radarX, 309);
        GameCanvas.graphics.drawRect(GameCanvas.radarX - 44, 266, 14, 31);
        GameCanvas.graphics.drawRect(GameCanvas.radarX + 44 - 14, 266, 14, 31);
        GameCanvas.graphics.drawArc(GameCanvas.radarX - 10, 271, 20, 20, 0, 360);
        for (cx = 0; cx < 11; ++cx) {
            member = GameState.awayTeam.units[cx];
            if (member.state != 0 || member == null) continue;
            // Positions are fixed-point with 8 fraction bits, scaled down by 12 and centered on
            // (centerX, 281). For example, posX = 12 * 256 * 10 lands 10 px right of centerX,
            // minus 1.
            ULx = GameCanvas.radarX + (member.posX >> 8) / 12 - 1;
            ULy = 281 + (member.posY >> 8) / 12 - 1;
            GameCanvas.graphics.setColor(colorBorder);
            GameCanvas.graphics.drawRect(ULx - 1, ULy - 1, 3, 3);
            GameCanvas.graphics.setColor(colorB);
            GameCanvas.graphics.fillRect(ULx, ULy, 2, 2);
        }
        for (cx = 0; cx < 11; ++cx) {
            member = GameState.homeTeam.units[cx];
            if (member.state != 0 || member == null) continue;
            ULx = GameCanvas.radarX + (member.posX >> 8) / 12 - 1;
            ULy = 281 + (member.posY >> 8) / 12 - 1;
            GameCanvas.graphics.setColor(colorBorder);
            GameCanvas.graphics.drawRect(ULx - 1, ULy - 1, 3, 3);
            GameCanvas.graphics.setColor(statIndex);
            GameCanvas.graphics.fillRect(ULx, ULy, 2, 2);
        }
        // Alternates colors on every call, so the player and ball markers blink at half the frame
        // rate.
        if (paletteSwapped) {
            paletteSwapped = false;
            GameCanvas.graphics.setColor(0xFFDC86);
        } else {
            paletteSwapped = true;
            GameCanvas.graphics.setColor(0xE99E3E);
        }
        car = Actor.player;
        cx = GameCanvas.radarX + (car.posX >> 8) / 12 - 1;
        cz = 281 + (car.posY >> 8) / 12 - 1;
        GameCanvas.graphics.fillRect(cx, cz, 4, 4);
        GameCanvas.graphics.setColor(0xC95102);
        GameCanvas.graphics.drawRect(cx - 1, cz - 1, 5, 5);
        if (Actor.player != null) {
            if (paletteSwapped) {
                GameCanvas.graphics.setColor(0x4492EE);
            } else {
                GameCanvas.graphics.setColor(0x4476EE);
            }
            cx = GameCanvas.radarX + (Actor.player.posX >> 8) / 12 - 1;
            cz = 281 + (Actor.player.posY >> 8) / 12 - 1;
            GameCanvas.graphics.fillRect(cx, cz, 4, 4);
            GameCanvas.graphics.setColor(0x004ECC);
            GameCanvas.graphics.drawRect(cx - 1, cz - 1, 5, 5);
        }
    }

    private static int readInt(byte[] a, int i) {
        // Big-endian reads. readIntLE reads the same 4 bytes little-endian.
        return (a[i] & 0xFF) << 24 | (a[i + 1] & 0xFF) << 16 | (a[i + 2] & 0xFF) << 8 | a[i + 3] & 0xFF;
    }

    private static short readShort(byte[] a, int i) {
        return (short) ((a[i] & 0xFF) << 8 | a[i + 1] & 0xFF);
    }

    private static int readIntLE(byte[] a, int i) {
        return (a[i + 3] & 0xFF) << 24 | (a[i + 2] & 0xFF) << 16 | (a[i + 1] & 0xFF) << 8 | a[i] & 0xFF;
    }

    // Position of the highest set bit, found by binary search.
    private static int highestBitIndex(int i) {
        int exp;
        int b;
        int a;
        if (i >= 65536) {
            exp = 16;
            a = 16777216;
        } else {
            exp = 0;
            a = 256;
        }
        if (i >= a) {
            exp = exp + 8;
            b = a << 4;
        } else {
            b = a >> 4;
        }
        if (i >= b) {
            exp = exp + 4;
            a = b << 2;
        } else {
            a = b >> 2;
        }
        if (i >= a) {
            exp = exp + 2;
            b = a << 1;
        } else {
            b = a >> 1;
        }
        if (i >= b) {
            exp = exp + 1;
        }
        return exp;
    }

    /**
     * max is checked first, so when min > max the result is max.
     */
    public static int clamp(int n, int min, int max) {
        if (n > max) {
            return max;
        }
        if (n < min) {
            return min;
        }
        return n;
    }

    /**
     * Inclusive range, and the bounds may be given in either order. For example, (5, 2) yields
     * 2..5.
     */
    public static int randomRange(int a, int b) {
        if (b == a) {
            return a;
        }
        if (b < a) {
            int temp = a;
            a = b;
            b = temp;
        }
        return Math.abs(random.nextInt()) % (b - a + 1) + a;
    }

    // Approximate vector length without a square root.
    public static int approxLength(int a, int b) {
        int _a = a;
        if (_a < 0) {
            _a = -_a;
        }
        int _b = b;
        if (_b < 0) {
            _b = -_b;
        }
        int min = _a > _b ? _b : _a;
        return _a + _b - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public static int approxDistance(int a, int b) {
        int temp;
        int _a = a;
        if (_a < 0) {
            _a = -_a;
        }
        int _b = b;
        if (_b < 0) {
            _b = -_b;
        }
        if (_a < _b) {
            temp = _a;
            _a = _b;
            _b = temp;
        }
        // Equals (246 * max + 102 * min) >> 8, about 0.96 max + 0.40 min. For example, (3, 4)
        // gives (984 + 306) >> 8 = 5.
        return (_a << 8) + (_a << 3) - (_a << 4) - (_a << 1) + ((_b << 7) - (_b << 5) + (_b << 3) - (_b << 1)) >> 8;
    }

    public static int distance(int a, int b) {
        int _a = a;
        if (_a < 0) {
            _a = -_a;
        }
        int _b = b;
        if (_b < 0) {
            _b = -_b;
        }
        // Inputs are fixed-point with 8 fraction bits, and (a >> 8) * a is about a² / 256. For
        // example, 768 and 1024 sum to 2304 + 4096 = 6400, so the root is 80.
        return GameCanvas.sqrt((_a >> 8) * _a + (_b >> 8) * _b);
    }

    public static int isoToScreen(int x, int y) {
        int isoX = (x * 1584 / 1056 + y * 1104 / 672);
        int isoY = (x * -528 / 1056 + y * 368 / 672);
        return GameCanvas.approxLength(isoX, isoY + (isoY >> 1) + (isoY >> 2));
    }

  // True when the two segment endpoints lie on opposite sides of the line through (x, y)
  // that is perpendicular to the segment.
  public static boolean isSegmentCrossingLine(int x, int y, int x1, int y1, int x2, int y2)
  {
    int dx = x1 - x2;
    int dy = y1 - y2;
    int offset = x2 * x - x1 * x + y2 * y - y1 * y;
    // XOR of the two side tests is true only when the endpoints fall strictly on opposite sides;
    // an endpoint exactly on the line counts as "not > 0".
    return dx * x1 + dy * y1 + offset > 0 ^ dx * x2 + dy * y2 + offset > 0;
  }

  public static boolean isNearSegment(int x, int y, int segStartX, int segStartY, int segEndX, int segEndY, int tolerance)
  {
    // Hitting either endpoint exactly counts as near, even though the side test below would treat
    // it as outside the segment's span.
    if (x == segStartX && y == segStartY || x == segEndX && y == segEndY) {
      return true;
    }
    int VP1x = segStartX - segEndX;
    int VP1y = segStartY - segEndY;
    int offset = segEndX * x - segStartX * x + segEndY * y - segStartY * y;

    int startSide = VP1x * segStartX + VP1y * segStartY + offset > 0 ? 1 : 0;
    int endSide = VP1x * segEndX + VP1y * segEndY + offset > 0 ? 1 : 0;

    // Only points whose perpendicular foot lies between the endpoints are checked; beyond either
    // end the result is false whatever the distance.
    if ((startSide ^ endSide) != 0) {
      // This is the magnitude of the cross product, i.e. the perpendicular distance times the
      // segment length, so no division is needed.
      int proj = Math.abs(-VP1y * x + VP1x * y + segEndX * segStartY - segStartX * segEndY);
      // Scaling the tolerance by the approximate length keeps both sides of the comparison in the
      // same units as proj.
      int absLength = tolerance * approxLength(VP1x, VP1y);

      if (proj <= absLength) {
        return true;
      }
      return false;
    }
    return false;
  }

  // Newton iteration on a value scaled by 256.
  public static int sqrt(int value)
  {
    if (value == 0)
      return 0;
    int res = value;
    while (true)
    {
      // Integer division binds before the shift, so this is (res + (value / res) * 256) / 2, whose
      // fixed point is res * res = 256 * value, i.e. 16 * sqrt(value). For value 65536 it settles
      // at 4096.
      int next = res + (value / res << 8) >> 1;
      // Stops once a step moves less than 256, so the result is approximate, not the exact integer
      // root.
      if ((res >= next ? res - next : next - res) < 256)
        return res;
      res = next;
    }
  }

  public static void incrementHitCount(int weaponId, int totalFrames)
  {
    hitCounts[weaponId][totalFrames]++;
  }

  public static void addEvent(int step1)
  {
    scoreStep++;
    Unit sp;
    if (period == 99)
      sp = GameState.restartTaker;
    else
    if (Unit.current != null)
      sp = Unit.current;
    else
    if (Unit.lastTouch != null && Unit.lastTouch.index == 0 && Unit.prevTouch != null && Unit.prevTouch.team.sideIndex == step1)
      sp = Unit.prevTouch;
    else
      sp = Unit.lastTouch;
    int num;
    // One 6-byte record per goal, indexed by the combined score minus one, so the score must
    // already include this goal; events beyond the 100th are dropped.
    if ((num = GameState.homeTeam.moveCount + GameState.awayTeam.moveCount - 1) >= 100)
      return;
    // Record layout: 0 = step1, 1 = member id, 2 = team id, 3 = minute, 4 = second, 5 = second
    // member id or -1.
    textData[num * 6] = (byte)step1;
    textData[num * 6 + 2] = (byte)sp.team.sideIndex;
    if (period == 3 || period == 4)
      textData[num * 6 + 3] = (byte)(matchMinute + 90);
    else
    if (period == 99)
    {
      if (paused)
        textData[num * 6 + 3] = -2;
      else
        textData[num * 6 + 3] = -1;
    } else
    {
      textData[num * 6 + 3] = (byte)matchMinute;
    }
    textData[num * 6 + 4] = (byte)matchSecond;
    int totalTimes[] = {
      45, 90, 15, 30
    };
    // Clamps the minute to the period end: level 1 gives 45, 2 gives 90, 3 gives 105, 4 gives 120,
    // with the second zeroed.
    if (period >= 1 && period <= 4 && matchMinute >= totalTimes[period - 1])
    {
      textData[num * 6 + 3] = (byte)(totalTimes[period - 1] + (period >= 3 ? 90 : 0));
      textData[num * 6 + 4] = 0;
    }
    if (sp.team.sideIndex == 0)
    {
      textData[num * 6 + 5] = -1;
      for (int i = 0; i < 21; i++)
      {
        // Reference comparison, so a match needs the same String instance that loadUnit placed in
        // cardNames.
        if (labels[sp.index] == playerTexts[0][i])
          textData[num * 6 + 1] = selection[0 + i * 14 + 8];
        if (Unit.passer != null && labels[Unit.passer.index] == playerTexts[0][i] && Unit.passer != sp)
          textData[num * 6 + 5] = selection[0 + i * 14 + 8];
      }

    } else
    {
      textData[num * 6 + 1] = (byte)sp.index;
    }
  }

  private static void loadTextData()
  {
    textOffsets = new byte[75068];
    loadResource("/d", textOffsets);
    if (itemNames2 == null)
    {
      itemNames2 = new String[208];
    }
    for (int i = 0; i < 208; i++)
    {
      // Each 15-byte record starting at offset 208 carries a 3-character code at byte 3.
      itemNames2[i] = new String(textOffsets, 208 + i * 15 + 3, 3);
    }
    iconData = new byte[4865];
    loadResource("/cb", iconData);
  }

  private static void loadLabels()
  {
    if (helpLines == null)
    {
      // A board of 56 gets two extra label slots; cells holding -1 leave their label null.
      helpLines = new String[teamCount == 56 ? teamCount + 2 : teamCount];
    }
    for (int i = 0; i < (teamCount == 56 ? teamCount + 2 : teamCount); i++)
    {
      if (entityValues[i] != -1)
      {
        int idx = 208 + 15 * entityValues[i];
        short offset = readShort(textOffsets, idx);
        idx += 2;
        byte strlen = textOffsets[idx];
        helpLines[i] = readString(offset, strlen);
      }
    }
  }

  private static int getCategoryBonus(int count, int category)
  {
    int bonus = 0;
    if (category == 6) {
        // Category 6 maps 0-3 to 0, 4-6 to 1, 7-10 to 2 and 11 or more to 3.
        if (count < 7) {
            bonus = count > 3 ? 1 : 0;
        } else {
            bonus = count > 10 ? 3 : 2;
        }
    } else if (category == 7) {
        // Category 7 gives one point per five, e.g. 12 gives 2.
        bonus = count / 5;
    }
    return bonus;
  }

  // Reads a 15-byte record (name, colour nibbles, strategy, extra data) and its 21 member records of 9 bytes.
  private static void loadUnit(int unitType, int unitID, int selectedPlayer) {
    // Side record: 2-byte string offset, length, 3 code bytes, four bytes of paired nibbles,
    // strategy byte, then four bytes read into itemData after the member loop.
    int eptr = 208 + unitID * 15;
    short offset = readShort(textOffsets, eptr);
    eptr += 2;
    byte strlen = textOffsets[eptr++];
    titles[unitType] = readString(offset, strlen);
    eptr += 3;
    int b;
    // High nibbles feed the selectedPlayer == 0 sprite set and low nibbles the other one.
    int infantryType1 = (b = textOffsets[eptr++] & 0xff) >> 4;
    int cavalryType1 = b & 0xf;
    int infantryType2 = (b = textOffsets[eptr++] & 0xff) >> 4;
    int cavalryType2 = b & 0xf;
    int infantryType3 = (b = textOffsets[eptr++] & 0xff) >> 4;
    int cavalryType3 = b & 0xf;
    int infantryType4 = (b = textOffsets[eptr++] & 0xff) >> 4;
    int cavalryType4 = b & 0xf;
    if (unitType == 0) {
      keyRepeatTicks = textOffsets[eptr++];
      GameState.homeTeam.loadFormation(keyRepeatTicks);
    } else {
      awayFormation = textOffsets[eptr++];
      GameState.awayTeam.loadFormation(awayFormation);
    }
    int type = 19;
    if (kindIndex >> 3 == 2) {
      type = unitID != 64 && unitID != 66 ? 13 : 19;
    } else if (kindIndex >> 3 == 3) {
      type = unitID == 53 ? 19 : 13;
    } else if (kindIndex >> 3 == 4) {
      type = unitID != 72 && unitID != 76 ? 14 : 13;
    }
    if (selectedPlayer == 0)
    {
      textLengths[unitType] = (byte) infantryType1;
      Sprite.build(
        unitType,
        19,
        infantryType1,
        infantryType2,
        infantryType3,
        type,
        19,
        false,
        arenaType == 1,
        infantryType4,
        0);
    } else
    {
      textLengths[unitType] = (byte) cavalryType1;
      Sprite.build(
        unitType,
        19,
        cavalryType1,
        cavalryType2,
        cavalryType3,
        type,
        19,
        false,
        arenaType == 1,
        cavalryType4,
        0);
    }

    if (unitType == 1)
    {
      colorIndexB[0] = (byte) infantryType1;
      colorIndexB[1] = (byte) cavalryType1;
    }

    int unitIDTemp = unitID;
    int tempUnitType = unitType;
    for (int i = 0; i < 21; i++) {
        if (i >= 21) {
            playerTexts[tempUnitType][i] = playerTexts[tempUnitType][i - 4];
        } else {
            // Each side owns 294 bytes of itemTable, 21 members of 14 bytes.
            int ind = tempUnitType * 294 + i * 14;
            // Member records are 9 bytes each, 21 per side record, starting at offset 3328.
            int ptr = 3328 + 9 * (unitIDTemp * 21 + i);

            int nameOffset = readShort(textOffsets, ptr) & 0xffff;
            ptr += 2;
            int info;
            int nameLen = (info = textOffsets[ptr] & 0xff) >> 4;
            ptr++;

            playerTexts[tempUnitType][i] = readString(nameOffset, nameLen);

            byte value = textOffsets[ptr];
            // Stats are stored as 7 minus the nibble, giving -8..7; nibble 2 becomes 5.
            selection[ind + 2] = (byte) (7 - (value >> 4 & 0xf));
            selection[ind + 3] = (byte) (7 - (value & 0xf));
            ptr++;

            value = textOffsets[ptr];
            selection[ind + 1] = (byte) (7 - (value >> 4 & 0xf));
            selection[ind + 0] = (byte) (7 - (value & 0xf));
            ptr++;

            value = textOffsets[ptr];
            selection[ind + 10] = (byte) (7 - (value >> 4 & 0xf));
            selection[ind + 11] = (byte) (7 - (value & 0xf));
            ptr++;

            byte flags = textOffsets[ptr];
            selection[ind + 12] = (byte) (flags & 0x7);
            // The upper five flag bits are stored offset by 16, so slot 13 holds 16..47.
            selection[ind + 13] = (byte) ((flags >> 3 & 0x1f) + 16);

            selection[ind + 7] = (byte) (info & 0xf);
            ptr++;
            selection[ind + 9] = textOffsets[ptr];
            // Only these screens get a random value in slot 4; otherwise slot 4 keeps whatever it
            // held before.
            if (screen == 103 || screen == 110 || screen == 104 || screen == 135) {
                randomizeFlag(tempUnitType, i);
            }

            selection[ind + 5] = (byte) (flags & 0xf);
            ptr++;
            selection[ind + 6] = textOffsets[ptr];

            // Slot 8 keeps the member's original position for later lookups.
            selection[ind + 8] = (byte) i;
        }
    }
    byte value = textOffsets[eptr++];
    playerFlags[unitType][0] = (byte) (7 - (value >> 4 & 0xf));
    playerFlags[unitType][1] = (byte) (7 - (value & 0xf));
    value = textOffsets[eptr++];
    playerFlags[unitType][2] = (byte) (7 - (value >> 4 & 0xf));
    playerFlags[unitType][3] = (byte) (7 - (value & 0xf));
    value = textOffsets[eptr++];
    playerFlags[unitType][4] = (byte) (7 - (value >> 4 & 0xf));
    playerFlags[unitType][5] = (byte) (7 - (value & 0xf));
    value = textOffsets[eptr];
    // The last byte is kept as raw nibbles, unlike the preceding 7-minus values.
    playerFlags[unitType][6] = (byte) (value >> 4 & 0xf);
    playerFlags[unitType][7] = (byte) (value & 0xf);

    int nbRed = 0;
    // Distinct sprite styles already built for this side.
    byte[][] sb_unitList = new byte[22][4];
    for (int i = 0; i < 21; i++) {

            int ly = unitType * 294 + i * 14;
            int packedAttack2;
            // Slot 9 still holds the packed byte read above; it is replaced by a sprite index
            // below, so this loop must run only once per load.
            byte low2 = (byte) ((packedAttack2 = selection[ly + 9] & 0xff) >> 2 & 0x03);
            byte attack1 = (byte) ((packedAttack2 >> 6 & 0x03) + 12);
            byte dist2 = (byte) ((packedAttack2 >> 4 & 0x03) + 15);

            // Style 2 uses the attack value for both sprite arguments.
            if (low2 == 2) {
                dist2 = attack1;
            }
            int counterBlue = 0;
            if ((selection[ly + 6] & 0x20) != 0) {
                counterBlue = 5;
            } else if ((selection[ly + 6] & 0x10) != 0) {
                counterBlue = 4;
            }
            else if ((selection[ly + 6] & 0x02) != 0) {
                counterBlue = 3;
            } else if ((selection[ly + 6] & 0x04) != 0) {
                counterBlue = 2;
            } else if (selection[ly + 0] == 0) {
                counterBlue = 1;
            }
            if (i == 0) {
              Sprite.build(unitType + 2, 6, 6, 6, 6, attack1, dist2, low2 == 1, arenaType == 1,
                      infantryType4, counterBlue);
            }
            int nbf = 0;
            // Members sharing the same four style values reuse one sprite instead of building
            // another.
            for (int j = 1; j < nbRed; j++) {
                if (sb_unitList[j][0] == dist2 && sb_unitList[j][1] == attack1 && sb_unitList[j][2] == counterBlue && sb_unitList[j][3] == low2) {
                    nbf = 1;
                    // Sprite indices for side s run from 6 + s * 22, giving each side 22 slots.
                    selection[ly + 9] = (byte) (6 + unitType * 22 + j);
                    break;
                }
            }
            if (nbf == 0) {
                sb_unitList[nbRed][0] = dist2;
                sb_unitList[nbRed][1] = attack1;
                sb_unitList[nbRed][2] = (byte) counterBlue;
                sb_unitList[nbRed][3] = low2;
                boolean should_highLight = arenaType == 1;

                if (selectedPlayer == 0)
                {
                  Sprite.build(
                    6 + unitType * 22 + nbRed,
                    19,
                    infantryType1,
                    infantryType2,
                    infantryType3,
                    attack1,
                    dist2,
                    low2 == 1,
                    should_highLight,
                    infantryType4,
                    counterBlue);
                }
                else
                {
                  Sprite.build(
                    6 + unitType * 22 + nbRed,
                    19,
                    cavalryType1,
                    cavalryType2,
                    cavalryType3,
                    attack1,
                    dist2,
                    low2 == 1,
                    should_highLight,
                    cavalryType4,
                    counterBlue);
                }

                selection[ly + 9] = (byte) (6 + unitType * 22 + nbRed);
                nbRed++;
            }
        }
  }

  private static int findFrame(int transitionSpeed)
  {
    if (pathIndex < 15 && shiftLevel > 5)
    {
      // Adjusts the record index by one eighth of itself minus one, e.g. 15 becomes 16.
      transitionSpeed = transitionSpeed + (transitionSpeed + 1) / 8 - 1;
    }

    // Scans slots 10 down to 0 for the low nibble 4 at byte 4 of the member record; returns 8 when
    // none matches.
    for (int i = 10; i >= 0; i--)
    {
      int idx = 3328 + (transitionSpeed * 21 + i) * 9;
      idx += 2;
      idx += 2;
      if ((byte) (textOffsets[idx] & 0xf) == 4)
      {
        return i;
      }
    }
    return 8;
  }

  private static void randomizeFlag(int type, int itemid) {
    int idx = type * 294 + itemid * 14;
    // Over 1..100: 1-50 gives 1, 51-70 gives 0, 71-100 gives 2.
    int randomPerCent = randomRange(1, 100);
    if (randomPerCent <= 50)
    {
        selection[idx + 4] = 1;
    } else if (randomPerCent <= 70)
    {
        selection[idx + 4] = 0;
    } else {
        selection[idx + 4] = 2;
    }
  }

  private static int loadResource(String resName, byte[] buffer)
  {
    int ret = -1;
    InputStream is = null;
    try
    {
      is = ResourceLoader.open(resName);
      // Reads until the buffer is full or the resource ends, so the count may be less than the
      // buffer size; -1 is returned on any exception.
      int bytesRead = 0;
      int n;
      while (bytesRead < buffer.length && (n = is.read(buffer, bytesRead, buffer.length - bytesRead)) > 0)
      {
        bytesRead += n;
      }
      is.close();
      ret = bytesRead;
    }
    catch (Exception ex)
    {
      ret = -1;
    }
    return ret;
  }

  private static String readString(int offset, int strlen)
  {
    char[] str = new char[strlen];
    int index = 0;
    while (index < strlen)
    {
      // Strings are stored one byte per character from offset 42640 in dataBlock.
      str[index] = (char) (textOffsets[offset + 42640 + index] & 0xff);
      index++;
    }
    return new String(str, 0, index);
  }

  private static void loadSounds()
  {
    int backupSoundSet = queuedSound;

    try
    {
      if (players != null)
      {
        for (int i = 0; i < players.length; i++)
        {
          if (players[i] != null)
          {
            players[i].close();
          }
          players[i] = null;
        }
        players = null;
      }

      queuedSound = -1;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      Form f = new Form("free sound()");
      f.append(e.toString());
      Display.getDisplay(AppContext.instance).setCurrent(f);
    }

    // containsSound below reads soundGroups[loadedSoundSet], so the set chosen by the caller must
    // be back in place before loading.
    queuedSound = backupSoundSet;

    try
    {
      DataInputStream dis = new DataInputStream(ResourceLoader.open("/s"));
      byte buffer[] = new byte[4];
      dis.readFully(buffer);
      // Header is a little-endian count followed by count little-endian offsets; consecutive
      // offsets give each clip's length, hence count - 1 players.
      int count = readIntLE(buffer, 0);
      byte positions[] = new byte[count << 2];
      dis.readFully(positions, 0, count << 2);
      players = new Player[count - 1];
      InputStream is = null;
      for (int i = 0; i < players.length; i++)
      {
        int len = readIntLE(positions, i + 1 << 2) - readIntLE(positions, i << 2);
        byte binary[] = new byte[len];
        // Every clip is read to keep the stream position right, but only clips in the current
        // group get a player.
        dis.readFully(binary, 0, len);

        // check format
        if (containsSound(soundGroups[queuedSound], i))
        {
          try
          {
            is = new ByteArrayInputStream(binary);
            String format = "audi/midi";
            // Formats are chosen from the file header: MThd for MIDI, RIFF...WAVEfmt for WAV, and
            // AMR at bytes 2-4 as in the "#!AMR" header.
            if (binary[0] == 'M' && binary[1] == 'T' && binary[2] == 'h' && binary[3] == 'd')
            {
              format = "audio/midi";
            } else if (
              binary[0] == 'R' && binary[1] == 'I' && binary[2] == 'F'
              && binary[3] == 'F' && binary[8] == 'W' && binary[9] == 'A'
              && binary[10] == 'V' && binary[11] == 'E' && binary[12] == 'f'
              && binary[13] == 'm' && binary[14] == 't')
            {
              format = "audio/x-wav";
            } else if (
              binary[2] == 'A' && binary[3] == 'M' && binary[4] == 'R')
            {
              format = "audio/amr";
            }

            players[i] = Manager.createPlayer(is, format);
            players[i].realize();
          }
          catch (Throwable e)
          {
            e.printStackTrace();
            Form f = new Form("initSound()");
            f.append("Is not wav. Cretating player: m_sounds[" + i + "]");
            f.append(e.toString());
            Display.getDisplay(AppContext.instance).setCurrent(f);
          }
          if (is != null)
          {
            is.close();
            is = null;
          }
        }
      }
      dis.close();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      Form f = new Form("initSound()");
      f.append(e.toString());
      Display.getDisplay(AppContext.instance).setCurrent(f);
    }
  }

  public static void playSound2(int soundId)
  {
    if (!soundEnabled)
    {
      return;
    }
    boolean resetLastSound = false;
    if (queuedSound == -1 || !containsSound(soundGroups[queuedSound], soundId))
    {
      try
      {
        stopSound();
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        Form f = new Form("playSound()");
        f.append("Stop and free sound. Sound to play: " + soundId);
        f.append(e.toString());
        Display.getDisplay(AppContext.instance).setCurrent(f);
      }
      resetLastSound = true;
      // Switching groups closes all players and builds the new group's set.
      queuedSound = soundPriorities[soundId];
      loadSounds();
    }

    if (soundId >= 0 && soundId < players.length)
    {
      // A playing sound is interrupted by a different one except: 7 does not cut 10, 4-6 do not
      // cut 0-3, and 0 does not cut 1-3. Any sound plays when nothing is running or the group was
      // just reloaded.
      if (players[soundId] != null &&
        (currentSound != soundId &&
          ((soundId != 7 && soundId != 7) || (currentSound != 10)) &&
          ((soundId != 5 && soundId != 4 && soundId != 6) ||
          (currentSound != 0 && currentSound != 0 && currentSound != 1 && currentSound != 3 && currentSound != 2)) &&
          ((soundId != 0 && soundId != 0) || (currentSound != 1 && currentSound != 3 && currentSound != 2))
        || currentSound == -1 || players[currentSound] == null || resetLastSound || players[currentSound].getState() != Player.STARTED))
      {
        try
        {
          // After a reload the old players are already closed, so stopping again is skipped.
          if (!resetLastSound)
          {
            stopSound();
          }
          currentSound = soundId;
          players[soundId].start();
        }
        catch (Throwable e)
        {
          e.printStackTrace();
          Form f = new Form("play()");
          f.append(e.toString());
          Display.getDisplay(AppContext.instance).setCurrent(f);
        }
      }
    }
  }

  private static void stopSound()
  {
    if (!soundEnabled)
    {
      return;
    }
    try
    {
      System.out.println("stop  " + currentSound);
      if (currentSound != -1 && players != null && players[currentSound] != null)
      {
        if (players[currentSound].getState() == Player.STARTED)
        {
          players[currentSound].stop();
        }

        // Deallocating after stop releases the realized player's resources; currentSound becomes
        // -1 so the next play always starts.
        if (players[currentSound].getState() == Player.REALIZED)
        {
          players[currentSound].deallocate();
        }
        currentSound = -1;
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      Form f = new Form("stop()");
      f.append(e.toString());
      Display.getDisplay(AppContext.instance).setCurrent(f);
    }
  }

  private static boolean containsSound(int values[], int soundId)
  {
    // Only the first soundCount entries of the group are searched.
    for (int i = 0; i < soundVolume; i++)
    {
      if (values[i] == soundId)
      {
        return true;
      }
    }
    return false;
  }

  public static int pickByVariant(int normal, int hard, int expert)
  {
    if (roundIndex == 0)
      return normal;
    else if (roundIndex == 1)
      return hard;

    return expert;
  }

    // Records the match between two teams and returns the first team's result: 3 win, 2 draw, 1 loss.
    private static byte evaluatePair(int cardA, int cardB) {
        // From level 19 in mode 4 the callers pass tile ids, not indexes; this turns each into its
        // position among the first 16 bonusIds entries. An id not found there is left as passed.
        if (roundIndex > 18 && competitionKind == 4) {
            int foundA = 1;
            int foundB = 1;
            for (int idx = 0; idx < 16; ++idx) {
                if (foundA != 0 && GameCanvas.entityY[idx] == cardA) {
                    cardA = idx;
                    foundA = 0;
                }
                if (foundB != 0 && GameCanvas.entityY[idx] == cardB) {
                    cardB = idx;
                    foundB = 0;
                }
            }
        }
        // From level 15 in mode 4 a card is an index into bonusIds; the id stored there is what
        // gets compared with cursorValue and written to pairs.
        int tmp1 = (roundIndex > 14 && competitionKind == 4) ? GameCanvas.entityY[cardA] : cardA;
        int tmp2 = (roundIndex > 14 && competitionKind == 4) ? GameCanvas.entityY[cardB] : cardB;
        // A match involving cursorValue takes its score from GameState; every other match is
        // simulated in the else branch.
        if (tmp1 == GameCanvas.playerSlot || tmp2 == GameCanvas.playerSlot) {
            // Each move takes four shorts in pairs: the two ids, then the two scores. Here slot 2
            // always holds the score of the cursorValue side.
            GameCanvas.pathPoints[GameCanvas.pathIndex << 2] = (short)tmp1;
            GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 1] = (short)tmp2;
            // Bytes 5 and 6 of a cellStats row hold a signed 16-bit running difference, high byte
            // first. It is read, adjusted and written back in that byte order.
            short tmpShort = readShort(GameCanvas.entityData[cardA], 5);
            int tmpInt;
            if (((roundIndex > 14 && competitionKind == 4) ? GameCanvas.entityY[cardA] : cardA) == GameCanvas.playerSlot) {
                GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 2] = (short)GameState.homeTeam.moveCount; GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 3] = (short)GameState.awayTeam.moveCount;
                tmpInt = tmpShort + (GameState.homeTeam.moveCount - GameState.awayTeam.moveCount);
            }
            else {
                GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 3] = (short)GameState.homeTeam.moveCount; GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 2] = (short)GameState.awayTeam.moveCount;
                tmpInt = tmpShort + (GameState.awayTeam.moveCount - GameState.homeTeam.moveCount);
            }
            GameCanvas.entityData[cardA][5] = (byte)(tmpInt >> 8); GameCanvas.entityData[cardA][6] = (byte)(tmpInt);
            // Byte 7 accumulates the goals scored by that team.
            GameCanvas.entityData[cardA][7] += (byte)(((roundIndex > 14 && competitionKind == 4) ? GameCanvas.entityY[cardA] : cardA) == GameCanvas.playerSlot ? GameCanvas.frameIndex : GameCanvas.frameStep);
            tmpShort = readShort(GameCanvas.entityData[cardB], 5);
            if (((roundIndex > 14 && competitionKind == 4) ? GameCanvas.entityY[cardA] : cardA) == GameCanvas.playerSlot) { tmpInt = tmpShort + (GameState.awayTeam.moveCount - GameState.homeTeam.moveCount); }
            else { tmpInt = tmpShort + (GameState.homeTeam.moveCount - GameState.awayTeam.moveCount); }
            GameCanvas.entityData[cardB][5] = (byte)(tmpInt >> 8); GameCanvas.entityData[cardB][6] = (byte)(tmpInt);
            GameCanvas.entityData[cardB][7] += (byte)(((roundIndex > 14 && competitionKind == 4) ? GameCanvas.entityY[cardA] : cardA) == GameCanvas.playerSlot ? GameCanvas.frameStep : GameCanvas.frameIndex);
            // In mode 4 up to level 14 the caller manages moveIndex itself, so it is not advanced
            // here.
            if (GameCanvas.competitionKind != 4 || GameCanvas.roundIndex > 14) {
                ++GameCanvas.pathIndex;
            }
            // In mode 3 from level 3 with secondLeg set, the result follows only the sign of the
            // running difference. Zero or more counts as 3.
            if (GameCanvas.gameMode3 == 3 && GameCanvas.roundIndex >= 3 && GameCanvas.secondLeg) {
                if (readShort(GameCanvas.entityData[cardA], 5) >= 0) return 3;
                return 1;
            }
            // hintMode is the result for the cursorValue side; 4 - hintMode mirrors it for the
            // other side, so 3 and 1 swap and 2 stays 2.
            return (byte)(((roundIndex > 14 && competitionKind == 4) ? GameCanvas.entityY[cardA] : cardA) == GameCanvas.playerSlot ? GameCanvas.lastResult : 4 - GameCanvas.lastResult);
        }
        else {
            int[] levels = new int[2];
            levels[0] = GameCanvas.entityData[cardA][0]; levels[1] = GameCanvas.entityData[cardB][0];
            // Goal count for the stronger side: a third of its lead over the mean, at least 1,
            // plus noise. With strengths 20 and 8 the mean is 14 and the base is (20-14)/3 = 2,
            // giving 0..4 once clamped at 0.
            int tmpMean = (levels[0] + levels[1]) / 2;
            // levelA always belongs to the stronger card, which is cardA when tmpIdx is 0. Equal
            // strengths count as cardA.
            int tmpIdx = (levels[0] >= levels[1]) ? 0 : 1;
            int tmpMax = levels[tmpIdx];
            int tmpInt = 0;
            if ((tmpInt=(tmpMax - tmpMean) / 3) == 0) tmpInt = 1;
            int levelA = tmpInt + randomRange(-2, 2);
            if (levelA < 0) levelA = 0;
            int levelB = randomRange(0, 2);
            // From level 3 a level score is broken by one extra goal for the stronger side, so
            // simulated draws only occur at levels 0..2.
            if (GameCanvas.roundIndex > 2 && levelB == levelA) ++levelA;
            short tmpShort = readShort(GameCanvas.entityData[cardA], 5);
            if (tmpIdx == 0) { tmpInt = tmpShort + (levelA - levelB); }
            else { tmpInt = tmpShort + (levelB - levelA); }
            GameCanvas.entityData[cardA][5] = (byte)(tmpInt >> 8); GameCanvas.entityData[cardA][6] = (byte)(tmpInt);
            GameCanvas.entityData[cardA][7] += (tmpIdx == 0) ? levelA : levelB;
            tmpShort = readShort(GameCanvas.entityData[cardB], 5);
            if (tmpIdx == 0) { tmpInt = tmpShort + (levelB - levelA); }
            else { tmpInt = tmpShort + (levelA - levelB); }
            GameCanvas.entityData[cardB][5] = (byte)(tmpInt >> 8); GameCanvas.entityData[cardB][6] = (byte)(tmpInt);
            GameCanvas.entityData[cardB][7] += (tmpIdx == 0) ? levelB : levelA;
            // This is read before the pairs slots for moveIndex are overwritten below. It compares
            // the goal total already stored there with this match's total, inverted by flipped.
            // Comparison binds before ^.
            boolean nextTournament = GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) | 2] + GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) | 3] > ((byte)levelA + (byte)levelB) ^ GameCanvas.inputEnabled;
            GameCanvas.pathPoints[GameCanvas.pathIndex << 2] = (short)((roundIndex > 14 && competitionKind == 4) ? GameCanvas.entityY[cardA] : cardA);
            GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 1] = (short)((roundIndex > 14 && competitionKind == 4) ? GameCanvas.entityY[cardB] : cardB);
            GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 2] = (short)((tmpIdx == 0) ? levelA : levelB);
            GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 3] = (short)((tmpIdx == 0) ? levelB : levelA);
            if (GameCanvas.competitionKind != 4 || GameCanvas.roundIndex > 14) {
                ++GameCanvas.pathIndex;
            }
            if (GameCanvas.gameMode3 == 3 && GameCanvas.roundIndex >= 3 && GameCanvas.secondLeg) {
                // When the running difference is exactly zero, nextTournament decides between 3
                // and 1.
                if (readShort(GameCanvas.entityData[cardA], 5) > 0 || (readShort(GameCanvas.entityData[cardA], 5) == 0 && nextTournament)) return 3;
                return (byte)1;
            }
            else {
                if (levelA > levelB) return ((byte)((tmpIdx == 0) ? 3 : 1));
                else if (levelA == levelB) return (byte)2;
                else return ((byte)((tmpIdx == 0) ? 1 : 3));
            }
        }
    }

    /**
     * Plays one round of the stage chosen by playerLevel and books the results into cellStats.
     * Levels 0..13 are the group rounds, 15..17 later group rounds and 18..21 knockout rounds.
     */
    private static void fillPairs() {
        GameCanvas.pathIndex = 0;
        if (GameCanvas.roundIndex < 14) {
            // 112 shorts give 28 moves of four slots each: 7 groups of 4 moves.
            for (int idx = 0; idx < 112; ++idx) {
                GameCanvas.pathPoints[idx] = -1;
            }
            for (int row = 0; row < 8; ++row) { for (int col = 0; col < 8; ++col) {
                int ok = 1;
                // boardGrid[row][col] == playerLevel + 1 schedules row against col in this round.
                // The same pairing is then applied to each of the 7 groups of 8, where team index
                // is row + 8k.
                if (GameCanvas.boardGrid[row][col] == GameCanvas.roundIndex + 1) {
                    for (int k = 0; k < 7; ++k) {
                        // A -1 in cellValues marks an empty team slot. Such a pairing is parked in
                        // move 3 of its group and is not played.
                        if ((GameCanvas.entityValues[row + (k << 3)] == -1) || GameCanvas.entityValues[col + (k << 3)] == -1) {
                            if (row == 7) {
                                GameCanvas.pathPoints[4 * (3 + (k << 2))] = (short)(row + (k << 3)); GameCanvas.pathPoints[4 * (3 + (k << 2)) + 1] = (short)(col + (k << 3));
                                // Setting the points byte to -1 marks the team whose opponent is
                                // missing.
                                GameCanvas.entityData[row + (k << 3)][1] = -1;
                            }
                            else if (col == 7) {
                                GameCanvas.pathPoints[4 * (3 + (k << 2))] = (short)(row + (k << 3)); GameCanvas.pathPoints[4 * (3 + (k << 2)) + 1] = (short)(col + (k << 3));
                                GameCanvas.entityData[col + (k << 3)][1] = -1;
                            }
                            ok = 0;
                        }
                        else {
                            int reset = 0;
                            if (GameCanvas.pathPoints[GameCanvas.pathIndex << 2] != -1 && GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) | 1] != -1) {
                                ++GameCanvas.pathIndex;
                                reset = 1;
                            }
                            byte result;
                            if ((result = evaluatePair(row + (k << 3), col + (k << 3))) > 0) {
                                // cellStats index 2, 3 and 4 count wins, draws and losses. 5 -
                                // result maps 3, 2, 1 to 2, 3, 4, and result + 1 gives the
                                // mirrored index for the second team.
                                ++GameCanvas.entityData[row + (k << 3)][5 - result];
                                ++GameCanvas.entityData[col + (k << 3)][result + 1];
                                // Points in byte 1: 3 for a win, 1 each for a draw.
                                if (result == 3) GameCanvas.entityData[row + (k << 3)][1] += 3;
                                else if (result == 2) { ++GameCanvas.entityData[row + (k << 3)][1]; ++GameCanvas.entityData[col + (k << 3)][1]; }
                                else GameCanvas.entityData[col + (k << 3)][1] += 3;
                            }
                            if (reset != 0) --GameCanvas.pathIndex;
                        }
                        // Stepping by 4 moves to the same offset in the next group. The % 4 below
                        // brings moveIndex back to the offset within a group.
                        GameCanvas.pathIndex += 4;
                    }
                    GameCanvas.pathIndex %= 4;
                    // Only a played pairing uses up an offset; a parked one leaves it free.
                    if (ok != 0) ++GameCanvas.pathIndex;
                }
            } }
        }
        else if (GameCanvas.roundIndex < 18) {
            // 4 groups of 4. At level 15 the pairings are 0-1 and 2-3, at 16 they are 0-2 and 1-3,
            // and at 17 they are 0-3 and 1-2.
            for (int idx = 0; idx < 4; ++idx) {
                byte r1 = evaluatePair((idx << 2), (idx << 2) + (GameCanvas.roundIndex  - 15) + 1);
                ++GameCanvas.entityData[(idx << 2)][5 - r1];
                ++GameCanvas.entityData[(idx << 2) + (GameCanvas.roundIndex  - 15) + 1][r1 + 1];
                if (r1 == 3) GameCanvas.entityData[(idx << 2)][1] += 3;
                else if (r1 == 2) { ++GameCanvas.entityData[(idx << 2)][1]; ++GameCanvas.entityData[(idx << 2) + (GameCanvas.roundIndex  - 15) + 1][1]; }
                else GameCanvas.entityData[(idx << 2) + (GameCanvas.roundIndex  - 15) + 1][1] += 3;
                byte r2 = evaluatePair((idx << 2) + (4 - (GameCanvas.roundIndex - 15)) / 2, (idx << 2) + 3 - (GameCanvas.roundIndex  - 15) / 2);
                ++GameCanvas.entityData[(idx << 2) + (4 - (GameCanvas.roundIndex - 15)) / 2][5 - r2];
                ++GameCanvas.entityData[(idx << 2) + 3 - (GameCanvas.roundIndex  - 15) / 2][r2 + 1];
                if (r2 == 3) GameCanvas.entityData[(idx << 2) + (4 - (GameCanvas.roundIndex - 15)) / 2][1] += 3;
                else if (r2 == 2) { ++GameCanvas.entityData[(idx << 2) + (4 - (GameCanvas.roundIndex - 15)) / 2][1]; ++GameCanvas.entityData[(idx << 2) + 3 - (GameCanvas.roundIndex  - 15) / 2][1]; }
                else GameCanvas.entityData[(idx << 2) + 3 - (GameCanvas.roundIndex  - 15) / 2][1] += 3;
            }
        }
        else if (GameCanvas.roundIndex < 22) {
            // flagAc starts true and is cleared when the cardIndexes[0] team wins its tie in this
            // round.
            GameCanvas.eliminated = true;
            // One knockout round: 8 matches at level 18, then 4, 2 and 1 at level 21.
            for (int idx = 0; idx < pow2(2, 21 - GameCanvas.roundIndex); ++idx) {
                // costTable2[n] is the offset of round n in boardTiles. The winner of match idx
                // goes to slot idx of the next round. Only a 3 advances the first team, so a draw
                // sends the second team on.
                if (evaluatePair(GameCanvas.entityX[GameCanvas.entityTypes[GameCanvas.roundIndex - 18] + (idx << 1)], GameCanvas.entityX[GameCanvas.entityTypes[GameCanvas.roundIndex - 18] + (idx << 1) + 1]) == 3) {
                    GameCanvas.entityX[GameCanvas.entityTypes[GameCanvas.roundIndex - 17] + idx] = GameCanvas.entityX[GameCanvas.entityTypes[GameCanvas.roundIndex - 18] + (idx << 1)];
                    if (GameCanvas.entityX[GameCanvas.entityTypes[GameCanvas.roundIndex - 18] + (idx << 1)] == GameCanvas.cardIndexes[0]) GameCanvas.eliminated = false;
                }
                else {
                    GameCanvas.entityX[GameCanvas.entityTypes[GameCanvas.roundIndex - 17] + idx] = GameCanvas.entityX[GameCanvas.entityTypes[GameCanvas.roundIndex - 18] + (idx << 1) + 1];
                    if (GameCanvas.entityX[GameCanvas.entityTypes[GameCanvas.roundIndex - 18] + (idx << 1) + 1] == GameCanvas.cardIndexes[0]) GameCanvas.eliminated = false;
                }
            }
        }
    }

    /**
     * Builds the pairs list for an opening round and finds the opponent of cardIndexes[0]. flipped
     * records which side of the pair it is on, relative to secondLeg.
     */
    private static void setupOpening() {
        GameCanvas.pathIndex = 0;
        // 64 shorts clear 16 moves.
        for (int idx = 0; idx < 64; ++idx) {
            GameCanvas.pathPoints[idx] = -1;
        }
        if (GameCanvas.roundIndex < 3) {
            for (int idx = 0; idx < GameCanvas.teamCount >> 2; ++idx) {
                // At levels 0..2 each group of 4 plays offset level + 1, then the remaining two.
                // At level 0 that is 0-1 and 2-3.
                GameCanvas.pathPoints[GameCanvas.pathIndex << 2] = (short)(idx << 2); GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 1] = (short)((idx << 2) + GameCanvas.roundIndex + 1);
                ++GameCanvas.pathIndex;
                GameCanvas.pathPoints[GameCanvas.pathIndex << 2] = (short)((idx << 2) + (4 - GameCanvas.roundIndex) / 2); GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 1] = (short)((idx << 2) + 3 - GameCanvas.roundIndex / 2);
                ++GameCanvas.pathIndex;
            }
            for (int idx = 0; idx < GameCanvas.teamCount >> 1; ++idx) {
                // The search stops at the first match holding cardIndexes[0]. If none holds it,
                // cardIndexes[1] and flipped are left unchanged.
                if (GameCanvas.pathPoints[idx << 2] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pathPoints[(idx << 2) + 1]; GameCanvas.inputEnabled = !GameCanvas.secondLeg; return; }
                else if (GameCanvas.pathPoints[(idx << 2) + 1] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pathPoints[idx << 2]; GameCanvas.inputEnabled = GameCanvas.secondLeg; return; }
            }
        }
        else if (GameCanvas.roundIndex < 7) {
            // Levels 3..6 are knockout rounds of 8, 4, 2 and 1 matches, read from boardTiles at
            // costTable2[level - 3].
            for (int idx = 0; idx < pow2(2, 6 - GameCanvas.roundIndex); ++idx) {
                GameCanvas.pathPoints[GameCanvas.pathIndex << 2] = GameCanvas.entityX[GameCanvas.entityTypes[GameCanvas.roundIndex - 3] + (idx << 1)];
                GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 1] = GameCanvas.entityX[GameCanvas.entityTypes[GameCanvas.roundIndex - 3] + (idx << 1) + 1];
                if (GameCanvas.pathPoints[GameCanvas.pathIndex << 2] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 1]; GameCanvas.inputEnabled = !GameCanvas.secondLeg; }
                else if (GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 1] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pathPoints[GameCanvas.pathIndex << 2]; GameCanvas.inputEnabled = GameCanvas.secondLeg; }
                ++GameCanvas.pathIndex;
            }
        }
    }

    /**
     * Builds pairs for the coming round and records the opponent of cardIndexes[0]. Here flipped
     * is true when that card is the first of its pair. At levels 14 and 18 it instead ranks the
     * groups and fills the next stage.
     */
    private static void prepareLayout() {
        int count = 0;
        GameCanvas.pathIndex = 0;
        for (int idx = 0; idx < (GameCanvas.teamCount << 1); ++idx) {
            GameCanvas.pathPoints[idx] = -1;
        }
        if (GameCanvas.roundIndex < 14) {
            for (int row = 0; row < 8; ++row) { for (int col = 0; col < 8; ++col) {
                int ok = 1;
                if (GameCanvas.boardGrid[row][col] == (GameCanvas.roundIndex + 1)) {
                    for (int k = 0; k < 7; ++k) {
                        // When count is 3 the pairing is stored normally even if a team is empty,
                        // since move 3 is the parking slot anyway.
                        if ((GameCanvas.entityValues[row + (k << 3)] != -1 && GameCanvas.entityValues[col + (k << 3)] != -1) || (count == 3)) {
                            int reset2 = 0;
                            // If the slot is already filled, the pairing goes into the next one
                            // for this group only; count is restored afterwards.
                            if (GameCanvas.pathPoints[count + (k << 2) << 2] != -1 && GameCanvas.pathPoints[(count + (k << 2) << 2) + 1] != -1) {
                                ++count;
                                reset2 = 1;
                            }
                            GameCanvas.pathPoints[count + (k << 2) << 2] = (short)(row + (k << 3)); GameCanvas.pathPoints[(count + (k << 2) << 2) + 1] = (short)(col + (k << 3));
                            if (GameCanvas.pathPoints[count + (k << 2) << 2] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pathPoints[(count + (k << 2) << 2) + 1]; GameCanvas.inputEnabled = true; }
                            else if (GameCanvas.pathPoints[(count + (k << 2) << 2) + 1] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pathPoints[count + (k << 2) << 2]; GameCanvas.inputEnabled = false; }
                            if (reset2 != 0) --count;
                        }
                        else {
                            // A pairing with an empty team goes to move 3 of group k, the same
                            // slot fillPairs parks it in.
                            GameCanvas.pathPoints[3 + (k << 2) << 2] = (short)(row + (k << 3)); GameCanvas.pathPoints[(3 + (k << 2) << 2) + 1] = (short)(col + (k << 3));
                            if (GameCanvas.pathPoints[3 + (k << 2) << 2] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pathPoints[(3 + (k << 2) << 2) + 1]; GameCanvas.inputEnabled = true; }
                            else if (GameCanvas.pathPoints[(3 + (k << 2) << 2) + 1] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pathPoints[3 + (k << 2) << 2]; GameCanvas.inputEnabled = false; }
                            ok = 0;
                        }
                    }
                    if (ok != 0) ++count;
                }
            } }
        }
        else if (GameCanvas.roundIndex == 14) {
            for (int idx = 0; idx < (GameCanvas.teamCount << 1); ++idx) {
                GameCanvas.pathPoints[idx] = -1;
            }
            for (int idx = 0; idx < 7; ++idx) {
                // Ranks each group of 8 by points (byte 1), then by running difference. The swap
                // sort keeps order, stats and scores aligned.
                byte[] stats = new byte[8]; short[] scores = new short[8];
                for (int j = 0; j < 8; ++j) { stats[j] = GameCanvas.entityData[(idx << 3) + j][1]; scores[j] = readShort(GameCanvas.entityData[(idx << 3) + j], 5); }
                byte[] order = { 0, 1, 2, 3, 4, 5, 6, 7 };
                for (int j = 0; j < 8; ++j) { for (int m = j + 1; m < 8; ++m) {
                    if ( (stats[j] < stats[m]) || (stats[j] == stats[m] && scores[j] < scores[m]) ) {
                        byte tmpByte = stats[j];
                        stats[j] = stats[m]; stats[m] = (byte)tmpByte;
                        byte tmpByte2 = order[j];
                        order[j] = order[m]; order[m] = (byte)tmpByte2;
                        short tmpShort = scores[j];
                        scores[j] = scores[m]; scores[m] = (short)tmpShort;
                    }
                } }
                // Only the group containing cursorValue gets the tie adjustment.
                if ((idx << 3) <= GameCanvas.playerSlot && GameCanvas.playerSlot <= (idx << 3) + 7) {
                    if (order[3] + (idx << 3) == GameCanvas.playerSlot ) {
                        // If the cursorValue team is third or fourth but level with second on both
                        // points and difference, it takes second place.
                        if (stats[3] == stats[1] && scores[3] == scores[1]) {
                            byte tmpByte = order[3];
                            order[3] = order[1]; order[1] = (byte)tmpByte;
                        }
                    }
                    else if (order[2] + (idx << 3) == GameCanvas.playerSlot ) {
                        if (stats[2] == stats[1] && scores[2] == scores[1]) {
                            byte tmpByte = order[2];
                            order[2] = order[1]; order[1] = (byte)tmpByte;
                        }
                    }
                    // flagAc is true when the cursorValue team is outside the top two and so goes
                    // out.
                    if (order[0] + (idx << 3) == GameCanvas.playerSlot  || order[1] + (idx << 3) == GameCanvas.playerSlot) GameCanvas.eliminated = false;
                    else GameCanvas.eliminated = true;
                }
                // The top two of group idx go to bonusIds 2*idx and 2*idx + 1.
                GameCanvas.entityY[idx << 1] = (short)(order[0] + (idx << 3));
                GameCanvas.entityY[(idx << 1) + 1] = (short)(order[1] + (idx << 3));
            }
            // Entries 14 and 15 are fixed to teams 56 and 57, outside the 7 groups.
            GameCanvas.entityY[14] = 56; GameCanvas.entityY[15] = 57;
            // Swaps the winners at 0, 2, 4 and 6 with the runners-up at 9, 11, 13 and 15.
            for (int idx = 0; idx < 4; ++idx) {
                short tmpShort = GameCanvas.entityY[idx << 1];
                GameCanvas.entityY[idx << 1] = GameCanvas.entityY[(idx << 1) + 8 + 1];
                GameCanvas.entityY[(idx << 1) + 8 + 1] = (short)tmpShort;
            }
            // All stats are cleared for the new stage. From here the rows are indexed by bonusIds
            // position, not by team.
            for (int idx = 0; idx < GameCanvas.entityData.length; ++idx) { for (int j = 0; j < 8; ++j) {
                GameCanvas.entityData[idx][j] = 0;
            } }
            for (int idx = 0; idx < GameCanvas.entityX.length; ++idx) {
                GameCanvas.entityX[idx] = -1;
            }
            for (int idx = 0; idx < 16; ++idx) {
                // Byte 0 holds the strength used by evaluatePair. It is -1 when the team slot is
                // empty.
                if (GameCanvas.entityValues[GameCanvas.entityY[idx]] == -1) GameCanvas.entityData[idx][0] = -1;
                else GameCanvas.entityData[idx][0] = GameCanvas.textOffsets[GameCanvas.entityValues[GameCanvas.entityY[idx]]];
            }
        }
        else if (GameCanvas.roundIndex > 14 && GameCanvas.roundIndex < 18) {
            // Same pairing pattern as in fillPairs for levels 15..17, mapped through bonusIds to
            // team ids.
            for (int idx = 0; idx < 4; ++idx) {
                GameCanvas.pathPoints[GameCanvas.pathIndex << 2] = GameCanvas.entityY[(idx << 2)];
                GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 1] = GameCanvas.entityY[(idx << 2) + (GameCanvas.roundIndex - 15) + 1];
                ++GameCanvas.pathIndex;
                GameCanvas.pathPoints[GameCanvas.pathIndex << 2] = GameCanvas.entityY[(idx << 2) + (4 - (GameCanvas.roundIndex - 15)) / 2];
                GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 1] = GameCanvas.entityY[(idx << 2) + 3 - (GameCanvas.roundIndex - 15) / 2];
                ++GameCanvas.pathIndex;
            }
            for (int idx = 0; idx < 8; ++idx) {
                if (GameCanvas.pathPoints[idx << 2] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pathPoints[(idx << 2) + 1]; GameCanvas.inputEnabled = !GameCanvas.secondLeg; return; }
                else if (GameCanvas.pathPoints[(idx << 2) + 1] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pathPoints[idx << 2]; GameCanvas.inputEnabled = GameCanvas.secondLeg; return; }
            }
        }
        else if (GameCanvas.roundIndex == 18) {
            // Ranks 4 groups of 4 by points, then by difference, with the same tie rule for the
            // cursorValue team.
            for (int idx = 0; idx < 4; ++idx) {
                byte[] stats = new byte[4]; short[] scores = new short[4];
                for (int j = 0; j < 4; ++j) { stats[j] = GameCanvas.entityData[(idx << 2) + j][1]; scores[j] = readShort(GameCanvas.entityData[(idx << 2) + j], 5); }
                byte[] order = { 0, 1, 2, 3 };
                for (int j = 0; j < 4; ++j) { for (int m = j + 1; m < 4; ++m) {
                    if ( (stats[j] < stats[m]) || (stats[j] == stats[m] && scores[j] < scores[m])) {
                        byte tmpByte = stats[j];
                        stats[j] = stats[m]; stats[m] = (byte)tmpByte;
                        byte tmpByte2 = order[j];
                        order[j] = order[m]; order[m] = (byte)tmpByte2;
                        short tmpShort = scores[j];
                        scores[j] = scores[m]; scores[m] = (short)tmpShort;
                    }
                } }
                for (int j = 0; j < 4; ++j) {
                    if (GameCanvas.entityY[(idx << 2) + j] == GameCanvas.playerSlot) {
                        if (GameCanvas.entityY[order[3] + (idx << 2)] == GameCanvas.playerSlot) {
                            if (stats[3] == stats[1] && scores[3] == scores[1]) {
                                byte tmpByte = order[3];
                                order[3] = order[1]; order[1] = (byte)tmpByte;
                            }
                        }
                        else if (GameCanvas.entityY[order[2] + (idx << 2)] == GameCanvas.playerSlot) {
                            if (stats[2] == stats[1] && scores[2] == scores[1]) {
                                byte tmpByte = order[2];
                                order[2] = order[1]; order[1] = (byte)tmpByte;
                            }
                        }
                        if (GameCanvas.entityY[order[0] + (idx << 2)] == GameCanvas.playerSlot  || GameCanvas.entityY[order[1] + (idx << 2)] == GameCanvas.playerSlot) GameCanvas.eliminated = false;
                        else GameCanvas.eliminated = true;
                    }
                }
                // The top two of each group are written to boardTiles. The base is 0 or 16,
                // depending on the parity of layoutMode.
                GameCanvas.entityX[(((GameCanvas.menuWidth % 2) << 4)) + (idx << 1)] = GameCanvas.entityY[order[0] + (idx << 2)];
                GameCanvas.entityX[(((GameCanvas.menuWidth % 2) << 4)) + (idx << 1) + 1] = GameCanvas.entityY[order[1] + (idx << 2)];
            }
            // Swaps entries 1 with 4 and 3 with 6, so each group winner meets a runner-up from
            // another group.
            for (int idx = 0; idx < 2; ++idx) {
                short tmpShort = GameCanvas.entityX[((GameCanvas.menuWidth % 2) << 4) + (idx << 1) + 1];
                GameCanvas.entityX[((GameCanvas.menuWidth % 2) << 4) + (idx << 1) + 1] = GameCanvas.entityX[((GameCanvas.menuWidth % 2) << 4) + (idx << 1) + 4];
                GameCanvas.entityX[((GameCanvas.menuWidth % 2) << 4) + (idx << 1) + 4] = (short)tmpShort;
            }
        }
        else if (GameCanvas.roundIndex < 22) {
            // Knockout rounds of 4, 2 and 1 matches at levels 19..21, read at costTable2[level -
            // 18].
            for (int idx = 0; idx < pow2(2, 21 - GameCanvas.roundIndex); ++idx) {
                GameCanvas.pathPoints[GameCanvas.pathIndex << 2] = GameCanvas.entityX[GameCanvas.entityTypes[GameCanvas.roundIndex - 18] + (idx << 1)];
                GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 1] = GameCanvas.entityX[GameCanvas.entityTypes[GameCanvas.roundIndex - 18] + (idx << 1) + 1];
                if (GameCanvas.pathPoints[GameCanvas.pathIndex << 2] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 1]; GameCanvas.inputEnabled = !GameCanvas.secondLeg; }
                else if (GameCanvas.pathPoints[(GameCanvas.pathIndex << 2) + 1] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pathPoints[GameCanvas.pathIndex << 2]; GameCanvas.inputEnabled = GameCanvas.secondLeg; }
                ++GameCanvas.pathIndex;
            }
        }
    }

    /**
     * Returns 1 << exponent; the first argument is ignored. An exponent of 0 or less gives 1.
     */
    private static int pow2(int unused, int exponent) {
        int result = 1;
        for (int k = 0; k < exponent; ++k) result <<= 1;
        return (result);
    }

    /**
     * Returns to the first level with all stats zero and every tile slot marked empty with -1.
     */
    private static void reset() {
        GameCanvas.roundIndex = 0;
        for (int rowIdx = 0; rowIdx < GameCanvas.entityData.length; ++rowIdx) { for (int colIdx = 0; colIdx < 8; ++colIdx) {
            GameCanvas.entityData[rowIdx][colIdx] = 0;
        } }
        for (int idx = 0; idx < GameCanvas.entityX.length; ++idx) {
            GameCanvas.entityX[idx] = -1;
        }
    }

    /**
     * Fills cellValues for the board. refill false with 32 or 56 cells builds a fresh layout;
     * otherwise only cells still holding -1 are filled. Always ends by setting filledCount to
     * boardSize.
     */
    private static void setupBoard(boolean refill, int cellCount) {
        if(!refill && cellCount == 32) {
            for(int i = 0; i < cellCount; ++i) {
                entityValues[i] = (short)i;
            }

            // A 32-cell board is the identity layout, so the cursor cell index equals the tile
            // value read from tileData3.
            playerSlot = cardIndexes[0] = tileData3[kindIndex][stageIndex];
        } else if(!refill && cellCount == 56) {
            int deckPos = 2;
            // 56 cells plus two extra slots, indices 56 and 57, which the bonus layout treats as
            // special cursor values.
            entityValues = new short[cellCount + 2];

            for(int i = 0; i < cellCount + 2; ++i) {
                entityValues[i] = -1;
            }

            for(int i = 0; i < cellCount + 2; ++i) {
                // Every eighth slot is left empty except the one at index 7, since (i + 1) / 8 is
                // 1 only for i from 7 to 14. With 58 slots, indices 15, 23, 31, 39, 47 and 55 stay
                // -1.
                if((i + 1) / 8 != 1 && (i + 1) % 8 == 0) {
                    entityValues[i] = -1;
                } else {
                    short card;
                    // A -1 in remapTable is skipped by retrying the same slot with the next deck
                    // position. If all 52 deck positions were -1 this loop would never end.
                    if((card = remapTable[deckPos]) == -1) {
                        --i;
                    } else {
                        entityValues[i] = card;
                    }

                    // remapTable is read as a ring of 52, starting at position 2.
                    if(++deckPos >= 52) {
                        deckPos -= 52;
                    }
                }
            }

            // The cursor becomes the slot index holding the tile at kindIndex/stageIndex, not the
            // tile value. If several slots match, the last one wins.
            for(int i = 0; i < entityValues.length; ++i) {
                if(entityValues[i] == tileData3[kindIndex][stageIndex]) {
                    cardIndexes[0] = i;
                    playerSlot = i;
                }
            }

            // Cursor on one of the two extra slots switches to the 16-cell bonus layout and sets
            // playerLevel to 15.
            if(playerSlot == 56 || playerSlot == 57) {
                // pick two distinct cells per row for the bonus layout
                for(int i = 0; i < 7; ++i) {
                    // Row 0 draws from 0..7 and rows 1..6 from i*8 + 0..6, so column 7 of those
                    // rows, which is kept empty, is never picked. For example, row 2 gives a value
                    // between 16 and 22.
                    entityY[i << 1] = (short)(i == 0?randomRange(0, 7):randomRange(0, 6) + (i << 3));
                    entityY[(i << 1) + 1] = (short)(i == 0?randomRange(0, 7):randomRange(0, 6) + (i << 3));
                    // Equal picks redo the same row, so each row contributes two distinct cells.
                    if(entityY[i << 1] == entityY[(i << 1) + 1]) {
                        --i;
                    }
                }

                entityY[14] = 56;
                entityY[15] = 57;
                roundIndex = 15;

                // Swaps even slots 0, 2, 4, 6 with odd slots 9, 11, 13, 15, mixing the order of
                // the first and second halves.
                for(int i = 0; i < 4; ++i) {
                    short swap = entityY[i << 1];
                    entityY[i << 1] = entityY[(i << 1) + 8 + 1];
                    entityY[(i << 1) + 8 + 1] = swap;
                }

                for(int i = 0; i < entityData.length; ++i) {
                    for(int j = 0; j < 8; ++j) {
                        entityData[i][j] = 0;
                    }
                }

                for(int i = 0; i < entityX.length; ++i) {
                    entityX[i] = -1;
                }

                // cellStats row i describes bonus slot i, taking its first byte from dataBlock at
                // the card value, or -1 for an empty cell.
                for(int i = 0; i < 16; ++i) {
                    if(entityValues[entityY[i]] == -1) {
                        entityData[i][0] = -1;
                    } else {
                        // dataBlock must be loaded before this point, because the null check and
                        // load happen only later in this method.
                        entityData[i][0] = textOffsets[entityValues[entityY[i]]];
                    }
                }
            }
        } else if(gameMode3 == 5) {
            int scan = 0;

            for(int i = 0; i < cellCount; ++i) {
                if(entityValues[i] == -1) {
                    // scan runs over 0..63, two 32-tile blocks of 4 rows by 8 columns starting at
                    // minCol. For example, scan 40 maps to row 1, column minCol + 8 + 0.
                    short candidate = tileData3[scan % 32 / 8][minCol + 8 * (scan / 32) + scan % 32 % 8];

                    // advance until a tile is found that is not already on the board
                    boolean taken;
                    do {
                        taken = false;

                        for(int j = 0; j < cellCount; ++j) {
                            // A candidate is rejected if it is -1 or already on the board. If
                            // every one of the 64 tiles is rejected, this loop never ends.
                            if(entityValues[j] == candidate || candidate == -1) {
                                ++scan;
                                taken = true;
                                scan %= 64;
                                candidate = tileData3[scan % 32 / 8][minCol + 8 * (scan / 32) + scan % 32 % 8];
                                break;
                            }
                        }
                    } while(taken);

                    entityValues[i] = candidate;
                }
            }

            // Only on a board that has never been filled is a random cursor chosen.
            if(filledCount == 0) {
                playerSlot = randomRange(0, cellCount - 1);
            }
        } else {
            for(int i = 0; i < (cellCount == 56?cellCount + 2:cellCount); ++i) {
                if(entityValues[i] == -1) {
                    if(cellCount == 56 && (i + 1) / 8 != 1 && (i + 1) % 8 == 0) {
                        entityValues[i] = -1;
                    } else {
                        int available = 0;

                        // Counts the non-empty tiles in columns minCol up to, but not including,
                        // maxCol. Indexing below uses maxCol - minCol + 1 columns, so the count
                        // and the pick range use different widths.
                        for(int col = minCol; col < maxCol; ++col) {
                            for(int row = 0; row < 4; ++row) {
                                if(tileData3[row][col] != -1) {
                                    ++available;
                                }
                            }
                        }

                        // Modes above 5 widen the random range by 8 beyond the tiles counted.
                        if(gameMode3 > 5) {
                            available += 8;
                        }

                        int pick = randomRange(0, available - 1);
                        // pick is read row-major over a 4-row window that is maxCol - minCol + 1
                        // wide.
                        short candidate = tileData3[pick / (maxCol - minCol + 1)][minCol + pick % (maxCol - minCol + 1)];

                        // advance until a tile is found that is not already on the board
                        boolean taken;
                        do {
                            taken = false;

                            for(int j = 0; j < (cellCount == 56?cellCount + 2:cellCount); ++j) {
                                if(entityValues[j] == candidate || candidate == -1) {
                                    ++pick;
                                    taken = true;
                                    // Wraps pick to the 4 * width window. The shift binds after
                                    // the subtraction and addition.
                                    pick %= maxCol - minCol + 1 << 2;
                                    candidate = tileData3[pick / (maxCol - minCol + 1)][minCol + pick % (maxCol - minCol + 1)];
                                    break;
                                }
                            }
                        } while(taken);

                        entityValues[i] = candidate;
                    }
                }
            }

            if(filledCount == 0) {
                if(gameMode3 > 5) {
                    int pick;
                    // Redraws while the pick lands on column 7 of any row but the first, keeping
                    // the cursor off the empty slots. It may land on 56 or 57.
                    for(pick = randomRange(0, cellCount + 1); pick / 8 != 0 && pick % 8 == 7; pick = randomRange(0, cellCount + 1)) {
                        ;
                    }

                    playerSlot = pick;
                } else {
                    playerSlot = randomRange(0, cellCount - 1);
                }
            }

            // Same bonus setup as the fresh 56-cell path.
            if(playerSlot == 56 || playerSlot == 57) {
                // pick two distinct cells per row for the bonus layout
                for(int i = 0; i < 7; ++i) {
                    entityY[i << 1] = (short)(i == 0?randomRange(0, 7):randomRange(0, 6) + (i << 3));
                    entityY[(i << 1) + 1] = (short)(i == 0?randomRange(0, 7):randomRange(0, 6) + (i << 3));
                    if(entityY[i << 1] == entityY[(i << 1) + 1]) {
                        --i;
                    }
                }

                entityY[14] = 56;
                entityY[15] = 57;
                roundIndex = 15;

                for(int i = 0; i < 4; ++i) {
                    short swap = entityY[i << 1];
                    entityY[i << 1] = entityY[(i << 1) + 8 + 1];
                    entityY[(i << 1) + 8 + 1] = swap;
                }

                for(int i = 0; i < entityData.length; ++i) {
                    for(int j = 0; j < 8; ++j) {
                        entityData[i][j] = 0;
                    }
                }

                for(int i = 0; i < entityX.length; ++i) {
                    entityX[i] = -1;
                }

                for(int i = 0; i < 16; ++i) {
                    if(entityValues[entityY[i]] == -1) {
                        entityData[i][0] = -1;
                    } else {
                        entityData[i][0] = textOffsets[entityValues[entityY[i]]];
                    }
                }
            }
        }

        // The bonus layout has already filled cellStats, so the plain per-cell fill runs only
        // outside it.
        if(playerSlot != 56 && playerSlot != 57) {
            if(textOffsets == null) {
                loadTextData();
            }

            // In gameMode2 4, the two extra slots also get stats.
            for(int i = 0; i < (competitionKind == 4?teamCount + 2:teamCount); ++i) {
                if(entityValues[i] == -1) {
                    entityData[i][0] = -1;
                } else {
                    entityData[i][0] = textOffsets[entityValues[i]];
                }
            }
        }

        loadLabels();
        filledCount = teamCount;
    }

    private static void clearBuffers() {
        for(int i = 0; i < frameX.length; ++i) {
            frameX[i] = 0;
        }

        for(int i = 0; i < frameY.length; ++i) {
            frameY[i] = 0;
        }

        for(int i = 0; i < frameLengths.length; ++i) {
            frameLengths[i] = 0;
        }

        for(int i = 0; i < entityCounts.length; ++i) {
            entityCounts[i] = 0;
        }

    }

    /**
     * Builds three value lists for the cursor's group, each a [value, cell<<8 | column] pair,
     * sorted highest first.
     */
    private static void buildEntries() {
        int rowCount;
        if(gameMode3 > 3) {
            if(gameMode3 < 5) {
                rowCount = teamCount >> 1;
            } else if(gameMode3 == 5) {
                rowCount = rowHeights[levelIndex];
            } else if(roundIndex > 14) {
                rowCount = 16;
            } else {
                rowCount = teamCount;
            }
        } else {
            rowCount = teamCount;
        }

        // Only modes 4 and 5 split the board into groups. Elsewhere groupSize 0 makes every
        // cellStats index independent of cursor.
        int groupSize = gameMode3 > 3 && gameMode3 < 6?rowCount:0;
        int selected = playerSlot;
        if(roundIndex > 14 && competitionKind == 4) {
            for(int i = 0; i < 16; ++i) {
                if(entityY[i] == playerSlot) {
                    selected = i;
                }
            }
        }

        boolean showSelected = true;
        if(groupSize != 0 && gameMode3 != 5) {
            selected = playerSlot % groupSize;
            // The selected cell's extra rows appear only when the viewed group, cursor, holds it.
            showSelected = cursor == playerSlot / groupSize;
        }

        int[] sizes = new int[3];
        // Two entries per cell, plus 19 extra rows for the selected cell when it is shown.
        sizes[0] = (rowCount << 1) + (showSelected?19:0);
        sizes[1] = rowCount + (showSelected?20:0);
        sizes[2] = 10 + (showSelected?11:0);
        frames = new short[3][][];
        frames[0] = new short[sizes[0]][2];
        frames[1] = new short[sizes[1]][2];
        frames[2] = new short[sizes[2]][2];
        if(roundIndex == 15 && gameMode3 > 5) {
            for(byte i = 0; i < 21; ++i) {
                frameX[i] = 0;
                frameX[i] = 0;
            }

            for(byte i = 0; i < 11; ++i) {
                frameLengths[i] = 0;
            }
        }

        // entry layout: [0] is the value, [1] holds the cell index in the high byte
        for(int i = 0; i < sizes[0]; ++i) {
            // Entries before the selected cell map straight to cells. Those after it are shifted
            // by one cell (i + 2 >> 1), so the selected cell's own pair is left out.
            if(i >> 1 < selected || !showSelected) {
                if(i % 2 == 0) {
                    // Splits the stat at index 7 into two parts whose sum is the original. For
                    // example, 10 gives 3 + 1 = 4 and 3.
                    frames[0][i][0] = (short)(entityData[cursor * groupSize + (i >> 1)][7] / 3 + entityData[cursor * groupSize + (i >> 1)][7] % 3);
                    frames[0][i][1] = 10;
                } else {
                    frames[0][i][0] = (short)(entityData[cursor * groupSize + (i >> 1)][7] / 3);
                    frames[0][i][1] = 9;
                }

                frames[0][i][1] = (short)(frames[0][i][1] | i >> 1 << 8);
            } else if(i >> 1 < selected || i >= (rowCount << 1) - 2) {
                if(i >= (rowCount << 1) - 2) {
                    frames[0][i][1] = (short)(i - ((rowCount << 1) - 2));
                    frames[0][i][1] = (short)(frames[0][i][1] | selected << 8);
                    frames[0][i][0] = frameX[i - (rowCount << 1) + 2];
                }
            } else {
                if(i % 2 == 0) {
                    frames[0][i][0] = (short)(entityData[cursor * groupSize + (i + 2 >> 1)][7] / 3 + entityData[cursor * groupSize + (i + 2 >> 1)][7] % 3);
                    frames[0][i][1] = 10;
                } else {
                    frames[0][i][0] = (short)(entityData[cursor * groupSize + (i + 2 >> 1)][7] / 3);
                    frames[0][i][1] = 9;
                }

                frames[0][i][1] = (short)(frames[0][i][1] | i + 2 >> 1 << 8);
            }
        }

        for(byte i = 0; i < sizes[1]; ++i) {
            if(i >= selected && showSelected) {
                if(i >= selected && i < rowCount - 1) {
                    // In modes above 5 below level 15, column-7 cells after the first row are
                    // skipped and left as zeros.
                    if(roundIndex >= 15 || (i + 1) / 8 == 0 || (i + 1) % 8 != 7 || gameMode3 <= 5) {
                        frames[1][i][1] = (short)findFrame(i + 1);
                        frames[1][i][1] = (short)(frames[1][i][1] | i + 1 << 8);
                        // Takes half of the cell's first list value, rounded up.
                        frames[1][i][0] = (short)(frames[0][i + 1 << 1][0] / 2 + frames[0][i + 1 << 1][0] % 2);
                    }
                } else if(i >= rowCount - 1) {
                    frames[1][i][1] = (short)(i - (rowCount - 1));
                    frames[1][i][1] = (short)(frames[1][i][1] | selected << 8);
                    frames[1][i][0] = frameY[i - (rowCount - 1)];
                }
            } else if(roundIndex >= 15 || i / 8 == 0 || i % 8 != 7 || gameMode3 <= 5) {
                frames[1][i][1] = (short)findFrame(i);
                frames[1][i][1] = (short)(frames[1][i][1] | i << 8);
                frames[1][i][0] = (short)(frames[0][i << 1][0] / 2 + frames[0][i << 1][0] % 2);
            }
        }

        for(int list = 0; list < 3; ++list) {
            if(list == 2) {
                int source = 0;
                if(roundIndex == 16 && gameMode3 > 5) {
                    for(byte i = 0; i < 10; ++i) {
                        entityCounts[i] = (byte)(randomRange(-1, 1) * 100);
                    }
                }

                for(byte i = 0; i < sizes[2]; ++i) {
                    if(i < 10) {
                        // Ratings are shown as value/100, so 800 plus a rate of -100, 0 or 100
                        // gives 7.00, 8.00 or 9.00.
                        frames[2][i][0] = (short)(entityCounts[i] + 800);
                        if(i == 5) {
                            source = 0;
                        }

                        // skip entries that belong to the selected cell
                        while((frames[i < 5?0:1][source][1] >> 8 & 255) == selected) {
                            ++source;
                        }

                        frames[2][i][1] = frames[i < 5?0:1][source][1];
                        ++source;
                    } else {
                        frames[2][i][1] = (short)(i - 10);
                        frames[2][i][1] = (short)(frames[2][i][1] | selected << 8);
                        frames[2][i][0] = frameLengths[i - 10];
                    }
                }
            }

            // sort each list by value, highest first
            for(int i = 0; i < sizes[list]; ++i) {
                for(int j = i + 1; j < sizes[list]; ++j) {
                    // Selection sort by value. Swaps whole pair references, so each value keeps
                    // its own index word.
                    if(frames[list][i][0] < frames[list][j][0]) {
                        short[] swap = frames[list][i];
                        frames[list][i] = frames[list][j];
                        frames[list][j] = swap;
                    }
                }
            }
        }

    }

    /**
     * Draws four rows of the list chosen by stepCount2, where 1 to 3 select entries 0 to 2,
     * starting at focusIndex. focusIndex + 3 must stay within that list.
     */
    private static void paintScreen() {
        int rowCount;
        if(gameMode3 > 3) {
            if(gameMode3 < 5) {
                rowCount = teamCount >> 1;
            } else if(gameMode3 == 5) {
                rowCount = rowHeights[levelIndex];
            } else if(roundIndex > 14) {
                rowCount = 16;
            } else {
                rowCount = teamCount;
            }
        } else {
            rowCount = teamCount;
        }

        int groupSize = gameMode3 > 3 && gameMode3 < 6?rowCount:0;
        drawOutline(6, 55, 223, 159, 4, 7104883);
        drawPanelBox(6, 85, 223, 129, 4, 13816534, true);
        drawLabelButton(17, 64, texts[245 + statsView - 1], 1, 1, false);
        // This condition is never true for an int, so this block never runs.
        if(gameMode3 > 3 && gameMode3 < 4) {
            ((Actor)null).advanceFrame();
            drawItemAt(120, 191, 72, 1);
        }

        drawItemAt(120, 150, 62, focusIndex > 0 && focusIndex < 6?0:(focusIndex <= 0?6:5));
        String[] headers = new String[]{texts[242], texts[244], texts[248 + statsView - 1]};
        hintTextId = 297;

        for(int i = 0; i < 3; ++i) {
            drawString(graphics, headers[i], 69 + i * 61, 103, 1, 2, 6);
        }

        for(int line = 0; line < 4; ++line) {
            int cellIndex = frames[statsView - 1][line + focusIndex][1] >> 8 & 255;
            int shownCell;
            if(roundIndex > 14 && gameMode3 > 5) {
                shownCell = entityY[cursor * groupSize + cellIndex];
            } else {
                shownCell = cursor * groupSize + cellIndex;
            }

            // the selected cell blinks
            if(shownCell != playerSlot || animFrame % 10 < 5) {
                int shownCard;
                if(roundIndex > 14 && gameMode3 > 5) {
                    shownCard = entityValues[entityY[cursor * groupSize + cellIndex]];
                } else {
                    shownCard = entityValues[cursor * groupSize + cellIndex];
                }

                drawCardHighlight(graphics, shownCard, 27, 93 + line * 21 + 29);
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.fillRect(51, 93 + line * 21 + 29 + 1, 179, 12);
            drawString(graphics, "" + (line + 1 + focusIndex), 69, 96 + line * 21 + 29, 2, 2, 4);
            short card;
            if(roundIndex > 14 && gameMode3 > 5) {
                card = entityValues[entityY[cursor * groupSize + cellIndex]];
            } else {
                card = entityValues[cursor * groupSize + cellIndex];
            }

            // Each card has 21 nine-byte records starting at offset 3328. The entry's column picks
            // the record.
            int record = card * 21 + (frames[statsView - 1][line + focusIndex][1] & 255);
            String name = readString(readShort(textOffsets, 3328 + record * 9), (textOffsets[3328 + record * 9 + 2] & 255) >> 4);
            drawString(graphics, "" + name, 130, 96 + line * 21 + 29, 2, 2, 4);
            String value = "" + frames[statsView - 1][line + focusIndex][0];
            if(statsView == 3) {
                // shown with two decimal places
                int fraction = frames[statsView - 1][line + focusIndex][0] % 100;
                // A single-digit fraction is zero-padded, so 805 shows as 8.05. A negative value
                // would show a negative fraction.
                value = "" + (frames[statsView - 1][line + focusIndex][0] / 100 + "." + (fraction / 10 == 0?"0":"") + fraction);
            }

            drawString(graphics, value, 191, 96 + line * 21 + 29, 2, 2, 4);
        }

    }

    /**
     * 绘制小组积分榜。
     */
    private static void drawGroupTable() {
        int rowCount = 0;
        switch (competitionKind) {
            case 1:
                rowCount = 4;
                break;
            case 2:
                // Competition 5 takes its group size from groupSizes. Otherwise a group holds half
                // of all teams.
                rowCount = gameMode3 == 5 ? rowHeights[levelIndex] : teamCount >> 1;
                break;
            case 4:
                // stageType 4 shows groups of 8 up to match day 14 and groups of 4 after that.
                rowCount = roundIndex > 14 ? 4 : 8;
                break;
            default:
                break;
        }
        // The special two-row view for group index 7 applies only while the group stage of
        // stageType 4 is still running.
        if (animTick == 7 && roundIndex <= 14 && competitionKind == 4) {
            drawOutline(6, 55, 223, 159, 4, 7104883);
            drawPanelBox(6, 55, 223, 129, 4, 13816534, true);
            int frames = Actor.goalCar.sprite.getFrameCount(16);
            Actor.goalCar.sprite.drawAnim(graphics, 16, frameTick % frames, 17, 193, 0, 0);
            Actor.goalCar.sprite.drawAnim(graphics, 14, 0, 58, 195, 0, 0);
            drawMovingItem(120, 197, 72, 1, 0);
            drawString(graphics, texts[431], 120, 196, 1, 2, 4);
            for (int row = 0; row < 2; row++) {
                drawCardFace(graphics, entityValues[row + 56], 27, 96 + row * 21);
                drawString(graphics, texts[431], 123, 96 + row * 21 + 3, 2, 2, 4);
            }
        } else {
            byte[] order = new byte[rowCount];
            for (int i = 0; i < rowCount; i++) {
                order[i] = (byte) i;
            }
            byte[] points = new byte[rowCount];
            short[] goalDiff = new short[rowCount];
            for (int i = 0; i < rowCount; i++) {
                // standings rows for group g run from g*rowCount; column 1 holds points, and bytes
                // 5-6 hold the goal difference.
                points[i] = entityData[animTick * rowCount + i][1];
                goalDiff[i] = readShort(entityData[animTick * rowCount + i], 5);
            }
            // 按积分、再按净胜球排序
            for (int i = 0; i < rowCount; i++) {
                for (int j = i + 1; j < rowCount; j++) {
                    if (points[i] < points[j] || points[i] == points[j] && goalDiff[i] < goalDiff[j]) {
                        byte pointsTmp = points[i];
                        points[i] = points[j];
                        points[j] = (byte) pointsTmp;
                        byte orderTmp = order[i];
                        order[i] = order[j];
                        order[j] = (byte) orderTmp;
                        short diffTmp = goalDiff[i];
                        goalDiff[i] = goalDiff[j];
                        goalDiff[j] = (short) diffTmp;
                    }
                }
            }
            graphics.setClip(0, 0, 240, 320);
            drawOutline(6, 55, 223, 159, 4, 7104883);
            drawPanelBox(6, 55, 223, 129, 4, 13816534, true);
            if (roundIndex > 0 && (roundIndex != 15 || competitionKind != 4)) {
                clipLeft = 297;
            }
            int frames = Actor.goalCar.sprite.getFrameCount(16);
            Actor.goalCar.sprite.drawAnim(graphics, 16, frameTick % frames, 17, 193, 0, 0);
            Actor.goalCar.sprite.drawAnim(graphics, 14, 0, 58, 195, 0, 0);
            drawString(graphics, new StringBuffer().append(texts[gameMode3 > 3 && gameMode3 < 6 ? 29 : 209]).append(" ")
                    .append((char) (65 + animTick)).toString(), 120, 197, 1, 2, 4);
            if (rowCount != 4 || rowHeights[levelIndex] != 4 && gameMode3 == 5) {
                drawItemAt(120, 121, 60, 0);
            }
            if (gameMode3 != 5) {
                drawMovingItem(120, 197, 72, 1, 0);
            }
            graphics.setColor(0);
            for (int column = 0; column < 6; column++) {
                drawString(graphics, texts[column + 203], 69 + column * 27, 74, 1, 2, 5);
            }
            if (competitionKind == 2 && blinkTimer == 1) {
                for (int i = 0; i < rowCount; i++) {
                    if (playerSlot == order[i] && gameMode3 != 5) {
                        animFrame = i;
                        break;
                    }
                }
                // Clamp so a full window of 4 rows stays inside the group.
                if (animFrame > rowCount - 4) {
                    animFrame = rowCount - 4;
                }
            }
            if (competitionKind == 4 && blinkTimer == 1 && roundIndex < 15) {
                for (int i = 0; i < rowCount; i++) {
                    // This reads order[i + listOffset] while searching. A listOffset left over
                    // from before can make the index run past rowCount.
                    if (animTick * rowCount + order[i + animFrame] == playerSlot) {
                        animFrame = i;
                        break;
                    }
                }
                if (animFrame > rowCount - 4 && animTick == 0 && rowCount != 4) {
                    animFrame = rowCount - 4;
                } else if (animFrame > rowCount - 5 && animTick != 0 && rowCount != 4) {
                    animFrame = rowCount - 5;
                }
            }
            if (screen == 126 && (animFrame == 0 || animFrame == 1)) {
                graphics.setColor(0);
                // On screen 126 the top two places get a highlight, shortened by listOffset. For
                // example, offset 1 leaves one row: 21*1+1 = 22 px.
                graphics.fillRect(10, 92, 220, 21 * (2 - animFrame) + 1);
                graphics.setColor(16776960);
                graphics.fillRect(11, 93, 218, 21 * (2 - animFrame) - 1);
            }
            for (int row = 0; row < 4; row++) {
                int y = 96 + row * 21 + 3;
                // After match day 14, competitions 6 and above map each group row through teamMap
                // to the team's flag id. The player's row blinks every 5 ticks.
                if (roundIndex > 14 && gameMode3 >= 6
                        || animTick * rowCount + order[row + animFrame] == playerSlot && blinkTimer % 10 >= 5) {
                    if (roundIndex > 14 && gameMode3 >= 6
                            && (entityLinks[animTick * rowCount + order[row + animFrame]] != playerSlot || blinkTimer % 10 < 5)) {
                        drawCardFace(graphics, entityValues[entityLinks[animTick * rowCount + order[row + animFrame]]], 27, y - 4);
                    }
                } else {
                    drawCardFace(graphics, entityValues[animTick * rowCount + order[row + animFrame]], 27, y - 4);
                }
                graphics.setClip(0, 0, 240, 240);
                graphics.setColor(16777215);
                if (screen == 126 && row < 2) {
                    graphics.fillRect(51, y - 3, 178, 14);
                } else {
                    graphics.fillRect(51, y - 3, 179, 14);
                }
                // Displayed rank is 1-based and includes the scroll offset.
                drawString(graphics, new StringBuffer().append("").append(row + 1 + animFrame).toString(), 69, y - 1, 2, 2, 4);
                for (int column = 1; column < 5; column++) {
                    drawString(graphics, new StringBuffer().append("")
                                    .append(entityData[animTick * rowCount + order[row + animFrame]][column]).toString(),
                            69 + column * 27, y - 1, 2, 2, 4);
                }
                short diff = readShort(entityData[animTick * rowCount + order[row + animFrame]], 5);
                drawString(graphics, new StringBuffer().append("").append(diff).toString(), 204, y - 1, 2, 2, 4);
            }
        }
    }

    /**
     * 绘制淘汰赛对阵图。
     */
    private static void drawBracket() {
        int page = cupVariant % 2;
        // Top y of the bracket column, centred on y=160. Page 0 has 8 slots 25 px apart, so
        // 160-0-8-7*25/2-7 = 58 (7*25/2 is 87 in integer division). Page 1 has 4 slots 50 px
        // apart, so 160-20-8-3*50/2-7 = 50.
        int top = 160 - page * 20 - 8 - (8 / (page + 1) - 1) * (25 + page * 25) / 2 - 7;
        // Page 0 lists 8 ties per side and page 1 lists 4. The right-hand team of a tie sits that
        // same count of slots further on in bracket, and page 1 starts at index 16 (page << 4).
        for (int slot = 0; slot < 8 / (page + 1); slot++) {
            int y = top + (page == 1 ? 20 : 7) + slot * (25 + page * 25);
            int leftX = 25 + page * 10;
            graphics.setClip(0, 0, 240, 320);
            drawString(graphics, itemNames2[entityValues[entityX[(page << 4) + slot]]], leftX - 18, y + 3, 2, 1, 4);
            // The player's own team (selectedTeams[0]) blinks: its flag is skipped for 5 of every
            // 10 blinkTimer ticks.
            if (entityX[(page << 4) + slot] != cardIndexes[0] || blinkTimer % 10 < 5) {
                drawCardFace(graphics, entityValues[entityX[(page << 4) + slot]], leftX + 10, y);
            }
            int rightX = 211 - page * 10;
            graphics.setClip(0, 0, 240, 320);
            drawString(graphics, itemNames2[entityValues[entityX[(page << 4) + slot + 8 / (page + 1)]]], rightX - 1, y + 3, 2, 1, 4);
            if (entityX[(page << 4) + slot + 8 / (page + 1)] != cardIndexes[0] || blinkTimer % 10 < 5) {
                drawCardFace(graphics, entityValues[entityX[(page << 4) + slot + 8 / (page + 1)]], rightX - 30, y);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // Connector lines are drawn from the outermost round (level 4) in to the final (level 1).
        // Page 1 has no level-4 round, so that level is skipped there.
        for (int level = 4; level > 0; level--) {
            if (cupVariant != 1 || level != 4) {
                // 2 << (level - 1) branches: level 4 gives 16, level 1 gives 2.
                for (int branch = 0; branch < 2 << level - 1; branch++) {
                    // direction makes the two-pixel-thick horizontal stroke grow down for branches
                    // 0 and 1 of each group of four, and up for branches 2 and 3. This keeps
                    // paired lines from overlapping.
                    int direction = branch % 4 <= 1 ? 1 : -1;
                    int side = branch % 2;
                    int sign = (side << 1) - 1;
                    // A line lights up only when the round it leads to has been reached.
                    // Competitions above 5 count knockout rounds from match day 15, so the first
                    // 15 match days belong to the group stage.
                    if ((gameMode3 > 5 ? roundIndex - 15 : roundIndex) > 6 - level) {
                        if (level == 1) {
                            if (entityX[side + 28] == cardIndexes[0]) {
                                graphics.setColor(16723968);
                            } else {
                                graphics.setColor(16776960);
                            }
                        } else if (entityX[((4 - level) * (10 - 2 * (4 - level)) << 1) + side * entityY[level - 1] + branch / 2]
                                == cardIndexes[0]) {
                            graphics.setColor(16723968);
                        } else {
                            graphics.setColor(16776960);
                        }
                    } else {
                        graphics.setColor(3368550);
                    }
                    int rowUnits = 10 * (entityY[4 - level] - 1) + branch / 2 * entityY[4 + (4 - level)];
                    int nextRowUnits = 10 * (entityY[4 - (level - 1)] - 1)
                            + branch / 2 / 2 * entityY[4 + (4 - (level - 1))];
                    // Converts layout units to pixels at a scale of 25/18 (units*25*10/18/10). For
                    // example, 18 units give 25 px.
                    int lineY = rowUnits * 25 * 10 / 18 / 10;
                    int nextLineY = nextRowUnits * 25 * 10 / 18 / 10;
                    for (int thickness = 0; thickness < 2; thickness++) {
                        graphics.drawLine(25 + side * 186 - sign * 35 - 10 * (4 - level) * sign + sign,
                                top + 16 + lineY + thickness * direction,
                                25 + side * 186 - sign * 35 - 10 * (4 - level + 1) * sign,
                                top + 16 + lineY + thickness * direction);
                    }
                    if (level != 1) {
                        // A vertical link lights up only if the team in the next round's slot is
                        // the one that came from this branch, and only once that next round has
                        // been played.
                        if (entityX[16 + (4 - level) * (10 - 2 * (4 - level)) + side * entityY[level - 2] + branch / 2 / 2]
                                == entityX[((4 - level) * (10 - 2 * (4 - level)) << 1) + side * entityY[level - 1] + branch / 2]
                                && (gameMode3 > 5 ? roundIndex - 15 : roundIndex) > 6 - level + 1) {
                            if (entityX[16 + (4 - level) * (10 - 2 * (4 - level)) + side * entityY[level - 2] + branch / 2 / 2]
                                    == cardIndexes[0]) {
                                graphics.setColor(16723968);
                            } else {
                                graphics.setColor(16776960);
                            }
                        } else {
                            graphics.setColor(3368550);
                        }
                        for (int thickness = 0; thickness < 2; thickness++) {
                            graphics.drawLine(25 + side * 186 - sign * 35 - 10 * (4 - level + 1) * sign + thickness * sign,
                                    top + 16 + lineY,
                                    25 + side * 186 - sign * 35 - 10 * (4 - level + 1) * sign + thickness * sign,
                                    top + 16 + nextLineY);
                        }
                    }
                }
            }
        }
        int trophyY = top + 16 + 10 * (entityY[3] - 1) * 25 * 10 / 18 / 10 - 11;
        // Chooses the trophy frame per competition. Indexing the array goes out of bounds for
        // competition outside 0..7.
        int iconIndex = (new int[]{4, 4, 1, 2, 3, 2, 1, 1})[gameMode3];
        graphics.setClip(110, trophyY, 20, 22);
        // backgroundImage (texts[549], kept from the start) is a strip of 20 px frames; the clip
        // shows only frame iconIndex.
        graphics.drawImage(backgroundImage, 110 - iconIndex * 20, trophyY, 0);
        graphics.setClip(0, 0, 240, 320);
        clipLeft = 297;
    }

    /**
     * 读取或保存解锁信息。
     */
    private static void accessLockInfo(boolean save) {
        try {
            byte[] data = new byte[9];
            // The store is created on first use. On the first load (no records) the current
            // unlockMask is written as record 1, so later saves can call setRecord(1).
            saveStore = RecordStore.openRecordStore("lockinfo", true);
            if (save) {
                for (int i = 0; i < 9; i++) {
                    // Each of the 9 unlock bits is stored as one byte, 1 or 0. When reading, any
                    // byte other than 1 counts as locked.
                    if ((keyMask & 1 << i) != 0) {
                        data[i] = 1;
                    } else {
                        data[i] = 0;
                    }
                }
                // setRecord needs record 1 to exist already. If no load has run first, the
                // exception is caught and the save is silently lost.
                saveStore.setRecord(1, data, 0, data.length);
            } else if (saveStore.getNumRecords() > 0) {
                saveStore.getRecord(1, data, 0);
                keyMask = 0;
                for (int i = 0; i < 9; i++) {
                    if (data[i] == 1) {
                        keyMask |= 1 << i;
                    }
                }
            } else {
                for (int i = 0; i < 9; i++) {
                    if ((keyMask & 1 << i) != 0) {
                        data[i] = 1;
                    } else {
                        data[i] = 0;
                    }
                }
                saveStore.addRecord(data, 0, data.length);
            }
            saveStore.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * True for every value except 0 and 2.
     */
    private static boolean isNonDefault(int value) {
        if (value != 0 && value != 2) {
            return true;
        }
        return false;
    }

    /**
     * 把当前游戏状态写入存档缓冲区。
     */
    private static void fillSaveBuffer() {
        // Row count must agree with the loader in accessRecord. Competitions 5 and above store 58
        // standings rows, the rest store 32.
        int rows = gameMode3 >= 5 ? 58 : 32;
        saveBuffer[0] = (byte) roundIndex;
        saveBuffer[1] = (byte) playerSlot;
        saveBuffer[2] = (byte) teamCount;
        for (int i = 0; i < rows; i++) {
            // Each standings row is 8 bytes, placed from offset 3. With 32 rows the block ends at
            // 3+256 = 259; with 58 rows it ends at 467.
            System.arraycopy(entityData[i], 0, saveBuffer, 3 + (i << 3), 8);
        }
        int offset = 3 + (rows << 3);
        for (int i = 0; i < 32; i++) {
            // Shorts are written low byte first, and the loader rebuilds them in the same order.
            saveBuffer[offset + (i << 1)] = (byte) entityX[i];
            saveBuffer[offset + (i << 1) + 1] = (byte) (entityX[i] >> 8);
        }
        offset += 64;
        saveBuffer[offset++] = (byte) lengthSetting;
        saveBuffer[offset++] = (byte) soundCount;
        for (int i = 0; i < rows; i++) {
            saveBuffer[offset + (i << 1)] = (byte) entityValues[i];
            saveBuffer[offset + (i << 1) + 1] = (byte) (entityValues[i] >> 8);
        }
        int pos = offset + (rows << 1);
        // The field order from here on is the save format. fillSaveBuffer and the loader in
        // accessRecord must change together.
        saveBuffer[pos++] = (byte) (eliminated ? 1 : 0);
        saveBuffer[pos++] = lastResult;
        saveBuffer[pos++] = (byte) (secondLeg ? 1 : 0);
        saveBuffer[pos++] = (byte) bestScore2;
        saveBuffer[pos++] = (byte) bestTime;
        for (int i = 0; i < 10; i++) {
            saveBuffer[pos + i] = entityCounts[i];
        }
        pos += 10;
        for (int i = 0; i < 16; i++) {
            saveBuffer[pos + (i << 1)] = (byte) frameX[i];
            saveBuffer[pos + (i << 1) + 1] = (byte) (frameX[i] >> 8);
        }
        pos += 32;
        for (int i = 0; i < 16; i++) {
            saveBuffer[pos + (i << 1)] = (byte) frameY[i];
            saveBuffer[pos + (i << 1) + 1] = (byte) (frameY[i] >> 8);
        }
        pos += 32;
        for (int i = 0; i < 11; i++) {
            saveBuffer[pos + (i << 1)] = (byte) frameLengths[i];
            saveBuffer[pos + (i << 1) + 1] = (byte) (frameLengths[i] >> 8);
        }
        pos += 22;
        // Only competitions above 5 append teamMap, as one byte per entry, so values must fit in a
        // signed byte.
        if (gameMode3 > 5) {
            for (int i = 0; i < 16; i++) {
                saveBuffer[pos + i] = (byte) entityLinks[i];
            }
        }
    }

    /**
     * 保存或加载游戏存档。
     */
    private static void accessRecord(boolean save, String storeName) {
        try {
            if (gameMode3 <= 3) {
                // Size for 32 rows: 3+256+64+2+64+5+10+32+32+22 = 490. For 58 rows:
                // 3+464+64+2+116+5+10+86 = 750, plus 16 teamMap bytes for competition 6 and above
                // = 766. Competition 5 uses 766 but fills only 750.
                saveBuffer = new byte[490];
            } else if (gameMode3 < 5) {
                saveBuffer = new byte[490];
            } else {
                saveBuffer = new byte[766];
            }
            saveStore = RecordStore.openRecordStore(storeName, true);
            // Save overwrites record 1 when the store already has records, and adds it on the
            // first save.
            if (save) {
                if (saveStore.getNumRecords() > 0) {
                    fillSaveBuffer();
                    saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                } else {
                    fillSaveBuffer();
                    saveStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else if (saveStore.getNumRecords() > 0) {
                saveStore.getRecord(1, saveBuffer, 0);
                roundIndex = saveBuffer[0];
                // Restores the player's team and the highlighted team (selectedTeams[0]) together,
                // so the blink and colour code matches the loaded save.
                cardIndexes[0] = playerSlot = saveBuffer[1];
                teamCount = saveBuffer[2];
                int rows = gameMode3 >= 5 ? 58 : 32;
                for (int i = 0; i < rows; i++) {
                    System.arraycopy(saveBuffer, 3 + (i << 3), entityData[i], 0, 8);
                }
                int offset = 3 + (rows << 3);
                for (int i = 0; i < 32; i++) {
                    entityX[i] = (short) (saveBuffer[offset + (i << 1)] & 0xff);
                    entityX[i] |= (short) (saveBuffer[offset + (i << 1) + 1] << 8 & 0xff00);
                }
                offset += 64;
                lengthSetting = saveBuffer[offset++];
                // Duration is derived from the saved index, so matchMinutes must already be set
                // and the index must stay in range. For example, 3 minutes give 180000 ms.
                matchDuration = matchLengths[lengthSetting] * 60 * 1000;
                soundCount = saveBuffer[offset++];
                for (int i = 0; i < rows; i++) {
                    entityValues[i] = (short) (saveBuffer[offset + (i << 1)] & 0xff);
                    entityValues[i] |= (short) (saveBuffer[offset + (i << 1) + 1] << 8 & 0xff00);
                }
                int pos = offset + (rows << 1);
                eliminated = saveBuffer[pos++] == 1;
                lastResult = saveBuffer[pos++];
                secondLeg = saveBuffer[pos++] == 1;
                bestScore2 = saveBuffer[pos++];
                bestTime = saveBuffer[pos++];
                for (int i = 0; i < 10; i++) {
                    entityCounts[i] = saveBuffer[pos + i];
                }
                pos += 10;
                for (int i = 0; i < 16; i++) {
                    frameX[i] = (short) (saveBuffer[pos + (i << 1)] & 0xff);
                    frameX[i] |= (short) (saveBuffer[pos + (i << 1) + 1] << 8 & 0xff00);
                }
                pos += 32;
                for (int i = 0; i < 16; i++) {
                    frameY[i] = (short) (saveBuffer[pos + (i << 1)] & 0xff);
                    frameY[i] |= (short) (saveBuffer[pos + (i << 1) + 1] << 8 & 0xff00);
                }
                pos += 32;
                for (int i = 0; i < 11; i++) {
                    frameLengths[i] = (short) (saveBuffer[pos + (i << 1)] & 0xff);
                    frameLengths[i] |= (short) (saveBuffer[pos + (i << 1) + 1] << 8 & 0xff00);
                }
                pos += 22;
                if (gameMode3 > 5) {
                    for (int i = 0; i < 16; i++) {
                        // Read as a signed byte, the same way it was written.
                        entityLinks[i] = (short) saveBuffer[pos + i];
                    }
                }
                // Fixtures are not saved. For competitions above 3 they are rebuilt from the
                // restored teamCount and settings. This must run after teamCount is read.
                if (gameMode3 > 3) {
                    allocateFixtures();
                    if (gameMode3 == 5) {
                        buildGroupRoundRobin();
                    } else {
                        buildRoundRobin();
                    }
                }
                // A load resets these UI and difficulty values to their defaults rather than
                // restoring them.
                attackLevel = 5;
                defenceLevel = 5;
                difficulty = 2;
                aborted = true;
            }
            saveStore.closeRecordStore();
            // saveBuffer is released after each access; fillSaveBuffer relies on accessRecord
            // allocating it first.
            saveBuffer = null;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void allocateFixtures() {
        int rows;
        int columns;
        if (gameMode3 == 5) {
            rows = rowHeights[levelIndex];
            columns = rowHeights[levelIndex];
        } else {
            // Competitions 6 and above always use 8×8 fixtures. Otherwise the size is half of
            // teamCount, so teamCount should be even.
            rows = gameMode3 >= 6 ? 8 : teamCount >> 1;
            columns = gameMode3 >= 6 ? 8 : teamCount >> 1;
        }
        boardGrid = new byte[rows][columns];
        // One table position per team.
        neighbors = new byte[teamCount];
    }

    private static void resetStandings() {
        roundIndex = 0;
        for (int team = 0; team < teamCount; team++) {
            for (int column = 0; column < 8; column++) {
                entityData[team][column] = 0;
            }
        }
    }

    /**
     * 生成循环赛赛程表。
     */
    private static void buildRoundRobin() {
        // Fixture matrix: cell [a][b] with a<b holds the round in which a plays b. When stageType
        // is 4, cell [b][a] holds the return round, offset by size-1. size must not exceed the
        // rows allocated in allocateFixtures.
        int size = competitionKind == 4 ? 8 : teamCount >> 1;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                boardGrid[row][column] = 0;
            }
        }
        for (byte team = 1; team < size; team++) {
            // Team 0 meets team k in round k.
            boardGrid[0][team] = team;
            if (competitionKind == 4) {
                boardGrid[team][0] = (byte) (team + size - 1);
            }
        }
        for (byte team = 1; team < size - 1; team++) {
            for (int opponent = team + 1; opponent < size; opponent++) {
                // Starts from the round after the previous row's pairing with this opponent,
                // wrapping into 1..size-1, then steps past any round this team already plays
                // against an earlier row. Example with size 4: row 0 is 1,2,3. Row 1 meets 2 in
                // round 3 and 3 in round 1. Row 2 meets 3 in round 2 (found after wrapping past
                // round 1).
                byte round = (byte) (boardGrid[team - 1][opponent] + 1);
                boolean found = false;
                while (!found) {
                    if (round > size - 1) {
                        round -= size - 1;
                    }
                    boolean taken = false;
                    // Rounds are checked only against column "team" in earlier rows, meaning the
                    // matches this team already has. A loop that finds no free round does not end.
                    for (int previous = 0; previous < team; previous++) {
                        if (boardGrid[previous][team] == round) {
                            taken = true;
                            round++;
                            break;
                        }
                    }
                    if (!taken) {
                        found = true;
                    }
                }
                boardGrid[team][opponent] = round;
                if (competitionKind == 4) {
                    boardGrid[opponent][team] = (byte) (round + size - 1);
                }
            }
        }
    }

    /**
     * 生成小组赛（主客场）赛程表。
     */
    private static void buildGroupRoundRobin() {
        // Same scheme as buildRoundRobin, but the return leg (round + size - 1) is always filled,
        // giving 2*(size-1) rounds. For example, size 4 gives 6 rounds.
        int size = rowHeights[levelIndex];
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                boardGrid[row][column] = 0;
            }
        }
        for (byte team = 1; team < size; team++) {
            boardGrid[0][team] = team;
            boardGrid[team][0] = (byte) (team + size - 1);
        }
        for (byte team = 1; team < size - 1; team++) {
            for (int opponent = team + 1; opponent < size; opponent++) {
                byte round = (byte) (boardGrid[team - 1][opponent] + 1);
                boolean found = false;
                while (!found) {
                    if (round > size - 1) {
                        round -= size - 1;
                    }
                    boolean taken = false;
                    for (int previous = 0; previous < team; previous++) {
                        if (boardGrid[previous][team] == round) {
                            taken = true;
                            round++;
                            break;
                        }
                    }
                    if (!taken) {
                        found = true;
                    }
                }
                boardGrid[team][opponent] = round;
                boardGrid[opponent][team] = (byte) (round + size - 1);
            }
        }
    }

	// Finds the pair of the next round that holds cardIndexes[0]; the second group's indices start at 16.
	private static void findGroupOpponent() {
		for (int i = 0; i < teamCount << 1; i++) {
			pathPoints[i] = -1;
		}
		int found = 0;
		for (int group = 0; group < 2; group++) {
			for (int r = 0; r < teamCount >> 1; r++) {
				for (int c = 0; c < teamCount >> 1; c++) {
					if (boardGrid[r][c] != roundIndex + 1) {
						continue;
					}
					// Pairs are stored 4 shorts apart; only the first two of each group of four
					// are written here. Second-group indices are offset by 16, so for row 2 the
					// stored value is 18.
					pathPoints[found << 2] = (short) (group == 0 ? r : r + 16);
					pathPoints[(found << 2) + 1] = (short) (group == 0 ? c : c + 16);
					// flipped records which side of the pair holds cardIndexes[0]: true when it is
					// the first entry, false when it is the second.
					if (pathPoints[found << 2] == cardIndexes[0]) {
						cardIndexes[1] = pathPoints[(found << 2) + 1];
						inputEnabled = true;
					} else if (pathPoints[(found << 2) + 1] == cardIndexes[0]) {
						cardIndexes[1] = pathPoints[found << 2];
						inputEnabled = false;
					}
					found++;
				}
			}
		}
		// Runs even when no pair matched, so cardIndexes[1] then keeps its earlier value; the
		// league version resets it to -1 and skips the call instead.
		loadUnit(1, entityValues[cardIndexes[1]], 0);
	}
	private static void findLeagueOpponent() {
		for (int i = 0; i < pathPoints.length; i++) {
			pathPoints[i] = -1;
		}
		int found = 0;
		cardIndexes[1] = -1;
		for (int r = 0; r < rowHeights[levelIndex]; r++) {
			for (int c = 0; c < rowHeights[levelIndex]; c++) {
				if (boardGrid[r][c] != roundIndex + 1) {
					continue;
				}
				pathPoints[found << 2] = (short) r;
				pathPoints[(found << 2) + 1] = (short) c;
				if (pathPoints[found << 2] == cardIndexes[0]) {
					cardIndexes[1] = pathPoints[(found << 2) + 1];
					inputEnabled = true;
				} else if (pathPoints[(found << 2) + 1] == cardIndexes[0]) {
					cardIndexes[1] = pathPoints[found << 2];
					inputEnabled = false;
				}
				found++;
			}
		}
		if (cardIndexes[1] > -1) {
			loadUnit(1, entityValues[cardIndexes[1]], 0);
		}
	}
	private static void tallyCellScores() {
		pathIndex = 0;
		for (int r = 0; r < rowHeights[levelIndex]; r++) {
			for (int c = 0; c < rowHeights[levelIndex]; c++) {
				if (boardGrid[r][c] != roundIndex) {
					continue;
				}
				byte evalPair = evaluatePair(r, c);
				// evalPair indexes columns 5 - evalPair for the row cell and 1 + evalPair for the
				// column cell; column 1 is then overwritten as points, 3 for a result of 3, 1 each
				// for 2, otherwise 3 to the column cell.
				entityData[r][5 - evalPair]++;
				entityData[c][1 + evalPair]++;
				if (evalPair == 3) {
					entityData[r][1] = (byte) (entityData[r][1] + 3);
				} else if (evalPair == 2) {
					entityData[r][1] = (byte) (entityData[r][1] + 1);
					entityData[c][1] = (byte) (entityData[c][1] + 1);
				} else {
					entityData[c][1] = (byte) (entityData[c][1] + 3);
				}
			}
		}
	}
	// Sorts each half of the table separately; the second half starts at index teamCount / 2 (16 in a league).
	private static void sortGroupsByScore() {
		int half = teamCount >> 1;
		byte[] scores = new byte[teamCount];
		short[] tiebreak = new short[teamCount];
		for (int i = 0; i < teamCount; i++) {
			neighbors[i] = (byte) i;
			scores[i] = entityData[i][1];
			tiebreak[i] = readShort(entityData[i], 5);
		}
		for (int group = 0; group < 2; group++) {
			// Each half is sorted only within itself: for boardSize 32, indices 0..15 and 16..31; a
			// cup of 16 has halves 0..7 and 8..15.
			for (int i = group * half; i < half + group * half; i++) {
				for (int j = i + 1; j < half + group * half; j++) {
					// Orders by score descending, then by the short at offset 5 descending; equal
					// pairs stay in place, only strictly better ones swap.
					if (scores[i] >= scores[j] && (scores[i] != scores[j] || tiebreak[i] >= tiebreak[j])) {
						continue;
					}
					byte tmpScore = scores[i];
					scores[i] = scores[j];
					scores[j] = tmpScore;
					byte tmpN = neighbors[i];
					neighbors[i] = neighbors[j];
					neighbors[j] = tmpN;
					short tmpTie = tiebreak[i];
					tiebreak[i] = tiebreak[j];
					tiebreak[j] = tmpTie;
				}
			}
		}
		// ownRank ends as the sorted position of the player's entry; it stays unchanged if the
		// entry is absent.
		for (int i = 0; i < teamCount; i++) {
			if (neighbors[i] == cardIndexes[0]) {
				ownRank = i;
			}
		}
	}
	private static void sortFullByScore() {
		int limit = rowHeights[levelIndex];
		byte[] scores = new byte[teamCount];
		short[] tiebreak = new short[teamCount];
		for (int i = 0; i < teamCount; i++) {
			neighbors[i] = (byte) i;
			scores[i] = entityData[i][1];
			tiebreak[i] = readShort(entityData[i], 5);
		}
		for (int i = 0; i < limit; i++) {
			for (int j = i + 1; j < limit; j++) {
				if (scores[i] >= scores[j] && (scores[i] != scores[j] || tiebreak[i] >= tiebreak[j])) {
					continue;
				}
				byte tmpScore = scores[i];
				scores[i] = scores[j];
				scores[j] = tmpScore;
				byte tmpN = neighbors[i];
				neighbors[i] = neighbors[j];
				neighbors[j] = tmpN;
				short tmpTie = tiebreak[i];
				tiebreak[i] = tiebreak[j];
				tiebreak[j] = tmpTie;
			}
		}
		for (int i = 0; i < teamCount; i++) {
			if (neighbors[i] == cardIndexes[0]) {
				ownRank = i;
			}
		}
	}
	private static void saveStateToBuffer() {
		// When menuState is 120 the progress block (bytes 0..655) keeps whatever the buffer
		// already holds, so only flags and settings are refreshed.
		if (returnScreen != 120) {
			for (int i = 0; i < 624; i++) {
				saveBuffer2[i] = rangeData[i];
			}
			saveBuffer2[624] = (byte) activeSlot;
			// The save record is a flat layout: 0..623 rangeData, 624 activeSlot, 625..654
			// extraState (10 slots of 3 bytes), 655 lastSavedValue, 656..658 sound/music/hint
			// flags, 659..665 match settings, 666..679 gradeIndices; persistGame reads the same
			// offsets back, so both must change together.
			System.arraycopy(extraState, 0, saveBuffer2, 625, 30);
			saveBuffer2[655] = (byte) lastSavedValue;
		}
		saveBuffer2[656] = (byte) (hideWarningFlag ? 1 : 0);
		saveBuffer2[657] = (byte) (musicOn ? 1 : 0);
		saveBuffer2[658] = (byte) (showHints ? 1 : 0);
		// While busy, the settings block at 659 and beyond is left as it was; persistGame skips
		// reading it under the same condition.
		if (matchPaused) {
			return;
		}
		saveBuffer2[659] = (byte) soundCount;
		saveBuffer2[660] = (byte) lengthSetting;
		saveBuffer2[661] = (byte) difficulty3;
		saveBuffer2[662] = (byte) difficulty2;
		saveBuffer2[663] = (byte) arenaType;
		saveBuffer2[664] = (byte) colorSet;
		saveBuffer2[665] = (byte) hintLevel;
		for (int i = 0; i < 14; i++) {
			saveBuffer2[i + 666] = (byte) gradeIndices[i];
		}
	}
	/**
	 * With save true the buffer is written over record 1, so record 1 must already exist. On load
	 * with an empty store, the current state is written as a new record instead, which creates
	 * record 1 for later saves.
	 */
	private static void persistGame(boolean save) {
		try {
			if (save) {
				saveStore = RecordStore.openRecordStore("game_sav", true);
				saveStateToBuffer();
				saveStore.setRecord(1, saveBuffer2, 0, saveBuffer2.length);
			} else if ((saveStore = RecordStore.openRecordStore("game_sav", true)).getNumRecords() > 0) {
				saveStore.getRecord(1, saveBuffer2, 0);
				for (int i = 0; i < 624; i++) {
					rangeData[i] = saveBuffer2[i];
				}
				activeSlot = saveBuffer2[624];
				System.arraycopy(saveBuffer2, 625, extraState, 0, 30);
				lastSavedValue = saveBuffer2[655];
				hideWarningFlag = saveBuffer2[656] == 1;
				musicOn = saveBuffer2[657] == 1;
				showHints = saveBuffer2[658] == 1;
				if (!matchPaused) {
					soundCount = saveBuffer2[659];
					lengthSetting = saveBuffer2[660];
					matchDuration = matchLengths[lengthSetting] * 60 * 1000;
					difficulty3 = saveBuffer2[661];
					difficulty2 = saveBuffer2[662];
					arenaType = saveBuffer2[663];
					colorSet = saveBuffer2[664];
					hintLevel = saveBuffer2[665];
					for (int i = 0; i < 14; i++) {
						gradeIndices[i] = saveBuffer2[i + 666];
					}
				}
			} else {
				saveStateToBuffer();
				saveStore.addRecord(saveBuffer2, 0, saveBuffer2.length);
			}
			// Any RecordStore failure lands in the empty catch, so a failed load leaves fields
			// partly updated and the store may stay open.
			saveStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}
	private static void recordSlotResult() {
		int slot = 0;
		switch (gameMode3) {
		case 6:
		case 7:
			// Modes 6 and 7 map to slots 9 and 10; mode 5 maps to 4 + levelIndex.
			slot = gameMode3 - 1 + 4;
			break;
		case 0:
			slot = gameMode3;
			break;
		case 5:
			slot = gameMode3 - 1 + levelIndex;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			slot = gameMode3 - 1;
			break;
		}
		// Each slot takes 3 bytes in extraState: a set flag, then the low and high byte of the
		// 16-bit cell value. Slot 5 (mode 6) starts at byte 15.
		extraState[slot * 3] = 1;
		extraState[slot * 3 + 1] = (byte) entityValues[cardIndexes[0]];
		extraState[slot * 3 + 2] = (byte) (entityValues[cardIndexes[0]] >> 8);
		activeSlot = slot;
		persistGame(true);
	}
	private static void reflectX() {
		GameState.activeSide = 1 - GameState.activeSide;
		GameState.homeTeam.facingLeft = !GameState.homeTeam.facingLeft;
		GameState.awayTeam.facingLeft = !GameState.awayTeam.facingLeft;
	}
	private static void startStage() {
		// Each chapter uses 12 ints of chapterData; offsets 3 and 4 are the two counts, 5 the
		// start score, 6 the phase, and 9 (12 * (chapter + 1) - 3) a hidden player cell, negative
		// for the second team.
		int idx = 12 * chapter + 3;
		int phase = 0;
		// With mirror set, the two counts are swapped between home and away.
		if (mirror == 0) {
			GameState.homeTeam.moveCount = chapterData[idx++];
			GameState.awayTeam.moveCount = chapterData[idx++];
		} else {
			GameState.awayTeam.moveCount = chapterData[idx++];
			GameState.homeTeam.moveCount = chapterData[idx++];
		}
		statIndex = GameState.homeTeam.moveCount + GameState.awayTeam.moveCount;
		extraTimeOn = false;
		int variant = chapterRewards[3 * chapter];
		switch (variant) {
		case 8:
			penaltiesOn = true;
			break;
		case 256:
		case 1024:
			extraTimeOn = true;
			break;
		case 4:
			for (int i = 0; i < GameState.homeTeam.moveCount + GameState.awayTeam.moveCount; i++) {
				textData[i * 6] = (byte) (i < GameState.homeTeam.moveCount ? 0 : 1);
			}
			break;
		}
		int score;
		// A start score of 120 means a kick series: kicks alternate sides starting with home, and
		// each side scores while its count lasts. With counts 2 and 1 over 5 kicks, kicks 0, 1 and
		// 2 score.
		if ((score = chapterData[idx++]) == 120) {
			GameState.inPlay = false;
			GameState.currentLevel = 0;
			period = 99;
			int boardCount;
			if ((boardCount = chapterData[idx]) != 0) {
				int left = GameState.homeTeam.moveCount;
				int right = GameState.awayTeam.moveCount;
				GameState.lastLevel = boardCount;
				for (int i = 0; i < boardCount; i++) {
					if (i % 2 == 0) {
						if (left > 0) {
							left--;
							GameState.history[i] = true;
						} else {
							GameState.history[i] = false;
						}
					} else if (right > 0) {
						right--;
						GameState.history[i] = true;
					} else {
						GameState.history[i] = false;
					}
				}
			} else {
				GameState.lastLevel = 0;
			}
			// An odd kick count hands the next kick to the other side.
			if (boardCount % 2 != 0) {
				reflectX();
			}
			projectToScreen(106496, 0, 0);
			moveTo(true, level, bonusTimer2, 0, -1);
			updateCamera(true);
			Actor.placeAt(106496, 256);
		} else if (score > 90) {
			if ((phase = chapterData[12 * chapter + 6]) != 0) {
				period = 2;
				score -= 45;
			} else {
				period = 3;
				score -= 90;
				if (score >= 15) {
					period++;
					score -= 15;
					reflectX();
				}
			}
		} else if (score >= 45) {
			period = 2;
			score -= 45;
		}
		if (phase != 0) {
			targetX = phase;
		} else {
			targetX = randomRange(2, period == 1 ? 3 : 5);
		}
		// Stages 1 and 2 last 45 minutes plus the added minutes; later stages last 15.
		periodLength = period <= 2 ? 45 + targetX : 15;
		int boardCell;
		if ((boardCell = chapterData[12 * (chapter + 1) - 3]) != 0) {
			int side = boardCell > 0 ? 0 : 1;
			int cell = boardCell > 0 ? boardCell : -boardCell;
			GameState.sides[side].units[cell].status = 1;
		}
		if (period == 99) {
			Unit.controlled = GameState.homeTeam.units[6];
			GameState.startSetPiece(8, GameState.activeSide, 106496, 0);
		} else if (chapter == 0) {
			reflectX();
			Unit.controlled = GameState.awayTeam.units[6];
			GameState.initUnitPositions();
			GameState.startSetPiece(4, 1 - GameState.activeSide, 121856, 10240);
			backRequested = true;
			GameState.reinitialize();
		} else if (chapter == 4) {
			GameState.initUnitPositions();
			Unit.controlled = GameState.homeTeam.units[6];
			GameState.startSetPiece(4, 1 - GameState.activeSide, 121856, randomRange(0, 1) == 0 ? 10240 : -10240);
			GameState.aimMode = 4;
			GameState.reinitialize();
		} else {
			GameState.startSetPiece(2, GameState.activeSide, 0, 1536);
		}
		lastClockMillis = System.currentTimeMillis();
		// Elapsed play time is scaled from the score in minutes. With score 45 and durationMs
		// 60000, elapsedMs is 30001 and the clock shows 45:00 before the stage offset; the +1
		// keeps it above zero.
		playedMillis = matchDuration * score / 90 + 1;
		matchMinute = (matchSecond = (int) (5400L * playedMillis / matchDuration)) / 60;
		matchSecond %= 60;
		if (period == 2) {
			matchMinute += 45;
		} else if (period == 4) {
			matchMinute += 15;
		}
		drawScoreHeader();
	}
	public static void evaluateMoveResult() {
		int base = 3 * chapter;
		// costTable uses 3 ints per chapter: goal kind, then limits A and B.
		int kind = chapterRewards[base++];
		int limitA = chapterRewards[base++];
		int limitB = chapterRewards[base];
		switch (kind) {
		case 1:
		case 16:
			if (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount) {
				chapterIndex = 1;
			} else {
				chapterIndex = 0;
			}
			break;

		case 4:
			// For kind 4, bonusTime is untouched when home leads with fewer than 3 matching
			// entries.
			if (GameState.homeTeam.moveCount <= GameState.awayTeam.moveCount) {
				chapterIndex = 0;
			} else if (countMatchingCells(limitA) >= 3) {
				chapterIndex = 1;
			}
			break;

		case 8:
			break;

		case 1024:
			if (period == 3 || period == 4) {
				if (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount) {
					chapterIndex = 1;
				} else if (GameState.homeTeam.moveCount < GameState.awayTeam.moveCount) {
					chapterIndex = -1;
				}
			}
			break;

		case 2:
		case 512:
            // The away limit is checked first, so reaching both limits counts as a loss.
            if (GameState.awayTeam.moveCount >= limitB) {
				chapterIndex = -1;
			} else if (GameState.homeTeam.moveCount >= limitA) {
				chapterIndex = 1;
			}
			break;
		}
	}
	public static void evaluateOpponentMove() {
        int kind = chapterRewards[3 * chapter];
        int base, limitA, limitB;
        if (period == 1) {
            if (kind != 128) {
                return;
            }
            base = 3 * chapter;
            base++;
            limitA = chapterRewards[base++];
            limitB = chapterRewards[base];
            // A limit B of 0 means home must lead and have at least one entry matching limit A.
            if (limitB == 0) {
                if (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount && countMatchingCells(limitA) > 0) {
                    chapterIndex = 1;
                } else {
					chapterIndex = -1;
				}
            } else if (GameState.awayTeam.moveCount <= limitB) {
                if (GameState.homeTeam.moveCount >= limitA) {
                	chapterIndex = 1;
                }
            } else {
            	chapterIndex = -1;
            }
        } else if (period == 2) {
            if (kind == 256 || kind == 1024) {
                if (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount) {
					chapterIndex = 1;
				} else if (GameState.homeTeam.moveCount >= GameState.awayTeam.moveCount) {
					return;
				} else {
					chapterIndex = -1;
				}
            } else if (chapterIndex != 0) {
				return;
			} else {
				chapterIndex = -1;
			}
        } else if (period == 3) {
            if (kind == 256) {
                if (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount) {
					chapterIndex = 1;
				} else if (GameState.homeTeam.moveCount >= GameState.awayTeam.moveCount) {
					return;
				} else {
					chapterIndex = -1;
				}
            } else {
				return;
			}
        } else if (period == 4) {
            if (kind == 8) {
                if (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount) {
					chapterIndex = 1;
				} else if (GameState.homeTeam.moveCount >= GameState.awayTeam.moveCount) {
					return;
				} else {
					chapterIndex = -1;
				}
            } else if (kind == 32 || kind == 256 || kind == 1024) {
                if (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount) {
					chapterIndex = 1;
				} else {
					chapterIndex = -1;
				}
            } else {
				return;
			}
        } else {
        	if (period != 99) {
				return;
			}
            if (kind == 16 || kind == 8 || kind == 64) {
            	if (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount) {
					chapterIndex = 1;
				} else {
					chapterIndex = -1;
				}
            }
        }
    }
	private static int countMatchingCells(int value) {
		int total = 0;
		for (int i = 0; i < GameState.homeTeam.moveCount + GameState.awayTeam.moveCount; i++) {
			// eventBuffer holds 6 bytes per player; byte 0 is the side (0 home) and byte 1 the
			// value being matched.
			if (textData[i * 6] == 0 && textData[i * 6 + 1] == (byte) value) {
				total++;
			}
		}
		return total;
	}
	private static void resetLevelRecords() {
		for (int i = 0; i < gradeIndices.length; i++) {
			gradeIndices[i] = 5;
		}
	}
	private static void updateLevelRecord() {
        int kind = chapterRewards[3 * chapter];
        int base = 12 * chapter;
        int slot = 5 * chapter;
        int diffA = GameState.homeTeam.moveCount - chapterData[base + 3];
        int diffB = GameState.awayTeam.moveCount - chapterData[base + 4];
        int limitRaw;
        int minutesPastLimit;
        // From stage 3 on, 90 minutes are added so the match minute is measured past full time.
        if (period >= 3) {
			GameCanvas.matchMinute += 90;
		}
        limitRaw = chapterData[base + 5];
        minutesPastLimit = GameCanvas.matchMinute - (limitRaw > 90 ? 90 : limitRaw);
        // Rounds the kick count up by halves: 3 kicks give 2, 4 kicks give 3.
        int half = (GameState.lastLevel + 2) / 2;
        gradeIndex = 4;
        switch (kind) {
        case 1:
        case 2:
            // thresholds hold 5 entries per chapter, best grade first; the first threshold met
            // sets the grade, and 4 is the default.
            for (int i = 0; i < 5; i++) {
				if (GameState.homeTeam.moveCount - GameState.awayTeam.moveCount >= gradeTable[slot + i]) {
					gradeIndex = i;
					break;
				}
			}
            break;
        case 512:
            for (int i = 0; i < 5; i++) {
				if (diffA >= gradeTable[slot + i]) {
					gradeIndex = i;
					break;
				}
			}
            break;
        case 16:
        case 64:
            for (int i = 0; i < 5; i++) {
				if (half <= gradeTable[slot + i]) {
					gradeIndex = i;
					break;
				}
			}
            break;
        case 256:
        case 1024:
            if (period == 2) {
				gradeIndex = 0;
			} else if (period == 3) {
                for (int i = 1; i < 4; i++) {
					if (minutesPastLimit <= gradeTable[slot + i]) {
						gradeIndex = i;
						break;
					}
				}
            } else {
				gradeIndex = 4;
			}
            break;
        case 4:
        case 128: {
            int guessesLucky = countMatchingCells(chapterRewards[3 * chapter + 1]);
            for (int i = 0; i < 5; i++) {
                if (guessesLucky >= gradeTable[slot + i]) {
                    gradeIndex = i;
                    break;
                }
            }
            break;
        }
        case 8: {
        	if (period == 4) {
				gradeIndex = 0;
			} else if (period == 99) {
                for (int i = 1; i < 5; i++) {
					if (half <= gradeTable[slot + i]) {
						gradeIndex = i;
						break;
					}
				}
            }
            break;
        }
        case 32: {
        	if (diffB == 0) {
				for (int i = 0; i < 3; i++) {
					// Kind 32 packs two limits in one threshold: the high nibble compares against
					// 16 * diffA, the low nibble against diffB.
					if (diffA << 4 >= (gradeTable[slot + i] & 240)) { // diffA * 16
						gradeIndex = i;
						break;
					}
				}
			} else {
                for (int i = 3; i < 5; i++) {
					if (diffB <= (gradeTable[slot + i] & 15)) {
						gradeIndex = i;
						break;
					}
				}
            }
            break;
        }
        }
        // Lower grades are better; the record is stored only when it equals or beats the saved
        // one, starting from 5 after a reset.
        if (gradeIndex <= gradeIndices[chapter]) {
            gradeIndices[chapter] = gradeIndex;
            persistGame(true);
        }
    }
	private static void drawBoardSprites() {
		Actor.goalCar.sprite.drawAnim(graphics, 1, 0, 27, 74, 0, 0);
		setRect(2, 81, 147, 82);
		for (int i = 0; i < 11; i++) {
			Unit unit;
			if ((unit = GameState.sides[0].units[i]).status == 0) {
				computeCursorPos(1, -(-16 + (unit.gridX + 16) / 2 << 5), unit.gridY << 5);
				byte rawCell;
				// Frames above 33 are capped at 34; the second team's frames start 34 higher.
				byte cell = (rawCell = selection[i * 14 + 13]) > 33 ? (byte) 34 : rawCell;
				Actor.goalCar.sprite.drawFrame(graphics, cell + 1, alarmTicks - 3, boardY - 3, 0);
			}
		}
		setRect(2, 141, 147, 82);
		for (int i = 0; i < 11; i++) {
			Unit unit;
			if ((unit = GameState.sides[1].units[i]).status == 0) {
				computeCursorPos(0, -(-16 + (unit.gridX + 16) / 2 << 5), unit.gridY << 5);
				byte rawCell;
				// The second team's item rows start at 294, which is 21 rows of 14 bytes.
				byte cell = (rawCell = selection[294 + i * 14 + 13]) > 33 ? (byte) 34 : rawCell;
				Actor.goalCar.sprite.drawFrame(graphics, cell + 35, alarmTicks - 3, boardY - 3, 0);
			}
		}
	}


  // Set and read by the match control of the team class: the free-kick aim point and its drag
  // length, the camera point of a restart, the message shown, and flags of the restart views.
  public static int shotX;
  public static int shotY;
  public static int dragLength;
  public static int maxAltitude;
  public static int cameraOffX;
  public static int cameraScale;
  public static int messageIndex;
  public static boolean pendingRelease;
  public static boolean keepSelection;
  public static boolean overlayFlag;
  public static boolean forceCut;
  public static boolean isDualPlayerMode;

  // Set by stopGame so the end of the game reaches the launcher once.
  private static boolean stopped;

  // Starting state of the canvas: the arrays that no loading step allocates, and the loading
  // screen (mode 1) as the first screen.
  private void init() {
    hiddenTiles = new short[2580];
    hitCounts = new short[2][12];
    textLengths = new byte[2];
    colorIndexB = new int[2];
    menuItems = new String[2];
    neighbors = new byte[58];
    stopped = false;
    running = true;
    // The state is static: a new start from the launcher loads into the title and the main
    // menu again, as the first one does, not into the screen the last match went back to.
    firstRun = true;
    frameDelay = 101;
    setScreen(1);
  }

  // Ends the game: the frame loop stops, the sound stops and the launcher takes the display
  // back with gameState 2. A second call does nothing.
  static void stopGame() {
    if (stopped) {
      return;
    }
    stopped = true;
    shutdown();
    if (AppContext.instance instanceof GloftGLMH) {
      GloftGLMH.gameState = 2;
      ((GloftGLMH) AppContext.instance).exitGame();
    }
  }

  // The MIDlet is paused: a match opens its pause menu, and the loop waits.
  public static void pauseGame() {
    if (mode == 4) {
      stopSound();
      setScreen(2);
      setScreen2(3);
      matchPaused = true;
      keyRepeat = false;
    }
    suspended = true;
  }

  // The MIDlet is resumed: the loop goes on.
  public static void resumeGame() {
    suspended = false;
  }

  // The MIDlet is destroyed: the loop and the sound stop, and nothing is handed back.
  public static void destroyGame() {
    stopped = true;
    shutdown();
  }

  // Restarts the slide-in animation of the message bar for a new message.
  public static void resetAnimation() {
    animStep = 0;
    animDrop = 0;
    animOffsetX = 0;
  }

  // The HUD is redrawn on the next frame, with the message just set.
  public static void refreshScreen() {
    needRedraw = true;
    setStatusText(statusMessage);
  }

  // The text with the first occurrence of mark replaced by value; unchanged without a mark.
  public static String replaceFirstChar(String text, char mark, String value) {
    int at = text.indexOf(mark);
    if (at < 0) {
      return text;
    }
    return new StringBuffer().append(text.substring(0, at)).append(value).append(text.substring(at + 1)).toString();
  }

  // One chance in two.
  public static boolean randomChance() {
    return randomRange(0, 1) == 0;
  }

  // An image load failure is passed on unchecked, with its message.
  private static RuntimeException rethrow(Throwable throwable) {
    return new RuntimeException(throwable.toString());
  }

  // Restores the panel colour inside the current clip, under an item that is redrawn.
  private static void drawBackBuffer() {
    graphics.setColor(0xD2D2D6);
    graphics.fillRect(0, 0, 240, 320);
  }

  // A full-width bar of the given height from y, with a tab of the given width centred on its
  // top edge.
  private static void drawProgressBar2(int y, int height, int width, int color) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(color);
    graphics.fillRect(0, y, 240, height);
    graphics.fillRect(120 - (width >> 1), y - 3, width, 3);
  }

  // The pitch drawn as a trapezoid in the box (x, y, w, h): the far line is three quarters of
  // the near one. lineX1/fillTop/fillBottom are the far line, lineX2/lineY2/lineLen2 the near
  // one, barX/barY the box's x and width.
  private static void setRect(int x, int y, int w, int h) {
    lineX1 = x + (w >> 3);
    fillTop = y;
    fillBottom = w - (w >> 2);
    lineX2 = x;
    lineY2 = y + h;
    lineLen2 = w;
    barX = x;
    barY = w;
  }

  // Screen point of a half-pitch position in the setRect box into alarmTicks (x) and boardY
  // (y): along runs 0 (halfway) to 528 (goal line), across -336 to 336. The goal line of the
  // home side (firstSide) is the near one.
  private static void computeCursorPos(int side, int along, int across) {
    int depth = lineY2 - fillTop;
    int row = side == GameState.firstSide ? fillTop + depth * along / 528 : lineY2 - depth * along / 528;
    int t = row - fillTop;
    int left = lineX1 + (lineX2 - lineX1) * t / depth;
    int width = fillBottom + (lineLen2 - fillBottom) * t / depth;
    alarmTicks = left + width * (across + 336) / 672;
    boardY = row;
  }

  // Steps a list index with the two keys: back and forward, wrapping or stopping at the ends.
  private static int moveSelection(int backKey, int forwardKey, int index, int count, boolean wrap) {
    if (isHeld(backKey)) {
      index--;
    } else if (isHeld(forwardKey)) {
      index++;
    } else {
      return index;
    }
    if (index < 0) {
      index = wrap ? count - 1 : 0;
    } else if (index >= count) {
      index = wrap ? 0 : count - 1;
    }
    redrawPanel = true;
    return index;
  }

  // After a slot change the player's slot is the one its team stands in, and the list redraws.
  private static void updateSelection() {
    cardIndexes[0] = playerSlot;
    redrawPanel = true;
  }

  // The nine bonus teams, the last of the 208, stay locked while their bit of keyMask is set.
  private static boolean isLocked(short team) {
    return team >= 199 && (keyMask & 1 << team - 199) != 0;
  }

  // A new knockout draw: every slot empty, standings cleared.
  private static void resetTournament() {
    for (int i = 0; i < teamCount; i++) {
      entityValues[i] = -1;
    }
    resetStandings();
  }

  // Tables and ranks follow the competition: one league table or two group halves.
  private static void beginMatch() {
    if (gameMode3 == 5) {
      sortFullByScore();
    } else {
      sortGroupsByScore();
    }
  }

  // The round's results are booked when its match ends (screen 106, or 116 on a bye); this
  // ranks the league table for the results screen and the season's end.
  private static void playLeagueFixtures() {
    sortFullByScore();
  }

  // As playLeagueFixtures, for the two divisions (the second starts at slot 16).
  private static void playRoundFixtures() {
    sortGroupsByScore();
  }
}
