package game3;

import SellaNia.GloftGLMH;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas. The methods here load stage resources step by step, decode packed
// palette images and release level resources again.
public final class GameCanvas extends Canvas implements Runnable {
    public static int status;
    public static int subStatus;
    private static boolean running = true;
    public static long frameTime = 0L;
    public static int mode = 1;
    private static int frameTick = 0;
    private static boolean firstRun2 = true;
    private static Graphics graphics;
    public static String[] texts;
    private static int prevAnimState = 0;
    private static byte[][] tileData2;
    private static int[][] grid;
    private static int[] indexBuf;
    private static int[] colBuffer;
    private static Car actor;
    private static int[][] gridLinks;
    private static int lastImageWidth;
    private static int lastImageHeight;
    private static short[][] tileData3;
    private static int blockCol;
    private static int[] scratch = new int[4];
    public static int frameDelay = 101;
    private static Image titleImage;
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
    private static Image coinImage;
    private static Image cursorOff;
    private static Image bannerImage2;
    private static Image cursorOn;
    private static Image cardsImage;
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
    private static Graphics offscreenGraphicsMain;
    private static boolean firstEntry = true;
    private static boolean soundOn2 = false;
    private static boolean awaitingRelease = false;
    private static StringBuffer textBuffer = new StringBuffer();
    private static int[] speedSteps = {60, 65, 70, 75, 80, 85, 90, 95};
    public static byte[] sharedData;
    private static int cameraX;
    private static int cameraY;
    private static String messageText;
    private static boolean firstRun = true;
    private static byte[][][] frameBanks;
    private static int[] valueHolder = new int[1];
    private static int animOffsetX = 0;
    private static int animKey;
    private static int[] cardIndexes = new int[2];
    static boolean repaintPending = false;
    public static int cursorX = 5;
    public static int columnsLimit = 5;
    private static boolean busy = false;
    public static int musicVolume = 0;
    public static int menuIndex = 0;
    private static long lastTick = 0L;
    private static int bonusCounter;
    private static int bonusLimit2;
    private static byte[] compressedLevel;
    private static Image logo;
    private static Graphics logoGraphics;
    private static Image cursorIcon;
    private static Image overlayImage;
    private static byte[][] cachedPacks = new byte[8][];
    private static Image[] tileImages;
    static int difficulty2 = 3;
    static int difficulty3 = 3;
    static boolean isAltSprite = false;
    static int colorSet = 4;
    static int colorSetting = 5;
    private static int scrollDirection;
    private static int particleCount;
    private static int scrollSpeed;
    public static String errorMessage = null;
    private static long deadline = 0L;
    public static boolean hasTarget = false;
    static String errorMessage2 = null;
    private static byte[] stageData;
    private static int displayCount;
    private static int displayExtra;
    private static short[] hiddenTiles;
    public static int gameMode;
    private static boolean needsReload;
    private static byte[] dataBlock;
    private static String[] itemNames2;
    private static String[] iconNames;
    private static boolean canResume;
    private static short[] cellValues;
    private static int gameMode2;
    public static boolean alternateRemap;
    private static final int[] fixedRemapTable;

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
                    gameMode = 0;
                    GameState.phase = 11;
                    GameState.soundOn = false;
                    GameState.musicOn = false;
                    GameState.vibrate = true;
                    GameState.showHud = false;
                    GameState.showMenu = false;
                    return;
                case 31:
                    busy = false;
                    // The first pass ends on screen 8 and clears both first-run flags, so this
                    // branch runs once per session.
                    if (firstRun) {
                        canResume = GloftGLMH.soundEnabled;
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
            cursorOn = null;
            bannerImage2 = null;
            cursorOff = null;
            ballImage = null;
            digitImage2 = null;
            backgroundImage2 = null;
            background2 = null;
            digitImage5 = null;
            bgImage2 = null;
            offscreenGraphicsMain = null;
            digitSmall0 = null;
            digitSmall1 = null;
            digitSmall2 = null;
            digitSmall3 = null;
            digitSmall4 = null;
            cursorImage3 = null;
            arrowImage = null;
            overlayImage2 = null;
            compressedLevel = null;
            logo = null;
            logoGraphics = null;
            cursorIcon = null;
            overlayImage = null;
            overlayImage2 = null;
            iconGraphics = null;
            clipGraphics = null;
            dataBlock = null;
            hiddenTiles = null;
            errorMessage2 = null;
            errorMessage = null;
            messageText = null;
            for (int i = 0; i < 8; ++i) {
                cachedPacks[i] = null;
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
                    hasTarget = false;
                    firstEntry = false;

                    // A value of 3 means "pick at random" and is replaced by 0 to 2. The same
                    // holds for difficulty2 (3) and colorSet (4).
                    if (difficulty3 == 3) {
                        difficulty3 = randomRange(0, 2);
                    }

                    // Mode 2 always forces difficulty2 to 0. Otherwise the non-zero variants can
                    // only appear once prevAnimState has reached 4. Then a roll of 1 gives 1, a
                    // roll of 0 or 5 (divisible by 5) gives 2, and any other roll gives 0.
                    if (gameMode == 2) {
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
                        iconNames[0] = itemNames2[fixedRemapTable[cardIndexes[0]]];
                        iconNames[1] = itemNames2[fixedRemapTable[cardIndexes[1]]];
                    } else if (gameMode2 == 0) {
                        iconNames[0] = itemNames2[cardIndexes[0]];
                        iconNames[1] = itemNames2[cardIndexes[1]];
                    } else {
                        iconNames[0] = itemNames2[cellValues[cardIndexes[0]]];
                        iconNames[1] = itemNames2[cellValues[cardIndexes[1]]];
                    }

                    displayCount = randomRange(1, 5);
                    // Ranges by difficulty2: 0 gives 20 to 30, 1 gives 0 to 5, 2 gives 6 to 19.
                    displayExtra = (difficulty2 == 0) ? randomRange(20, 30) : ((difficulty2 == 1) ? randomRange(0, 5) : randomRange(6, 19));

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
                    logoGraphics = (logo = Image.createImage(256, 336)).getGraphics();
                    return;
                case 5:
                    overlayImage = Image.createImage(ResourceLoader.open(texts[520 + ((difficulty3 != 2) ? 0 : 1)]));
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
                    cursorIcon = loadImage(str, (difficulty3 != 2) ? (3 * difficulty3 + difficulty2) : difficulty2, false);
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
                    dataInputStream.skipBytes(readIntAt(array, 0));
                    num2 = dataInputStream.readUnsignedShort();
                    byte[] offsets = new byte[num2 << 2];
                    dataInputStream.readFully(offsets);
                    int skipped;
                    if (variant > 0) {
                        skipped = readIntAt(offsets, 0);
                        dataInputStream.skipBytes(skipped);
                    } else {
                        skipped = 0;
                    }
                    dataInputStream.skip(12L);
                    compressedLevel = new byte[readIntAt(offsets, variant << 2) - 12 - skipped];
                    dataInputStream.readFully(compressedLevel);
                    // Fixed values assigned at each stage load.
                    bonusCounter = 2639;
                    bonusLimit2 = 1087;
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
                    Car.rightWall.setFrame(1, true);
                    Car.leftWall.setFrame(0, true);
                    Sprite.sprites[20].load(texts[513]);
                    Sprite.sprites[21].load(texts[514]);
                    if (difficulty3 == 0) {
                        Sprite.sprites[15].load(texts[508]);
                        Car.ball.screenX = 751;
                        Car.ball.screenY = 671;
                    } else {
                        Sprite.sprites[15].load(texts[518]);
                        Car.ball.screenX = 0;
                        Car.ball.screenY = 655;
                    }
                    Car.ball.frame = 0;

                    // These sprite kinds were just reloaded, so cars using them re-apply their
                    // current frame. updateActors handles the other kinds.
                    for (int b = 0; b < Car.carCount; ++b) {
                        if (Car.carsById[b].kind == 3 || Car.carsById[b].kind == 1 || Car.carsById[b].kind == 20 || Car.carsById[b].kind == 21 || Car.carsById[b].kind == 15 || Car.carsById[b].kind == 17 || Car.carsById[b].kind == 18) {
                            Car.carsById[b].setFrame(Car.carsById[b].frame, true);
                        }
                    }
                    break;
                case 15:
                    if (null == barSprite) {
                        barSprite = new Sprite();
                    }
                    barSprite.sheetId = 50;
                    barSprite.load(texts[536]);
                    return;
                case 17:
                    hiddenTiles = new short[2580];
                    Sprite.sprites[1].reset();
                    // Must follow the sprite reset. Slot 101 of the frame lookup points at the
                    // first frame of sprite 2 for the chosen colorSetting.
                    Sprite.frameLookup[101] = Sprite.sprites[2].frames[colorSetting][0];
                    return;
                case 19: {
                    if (gameMode != 0 && gameMode != 3 && gameMode != 6) {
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
                    coinImage = loadImage(texts[540], 0, false);
                    return;
                case 25:
                    return;
                case 27:
                    cursorOff = loadImage(texts[539], 0, false);
                    // lastImageWidth and lastImageHeight hold the size of the image loadImage just
                    // decoded, so this must directly follow the cursorOff load.
                    cameraX = lastImageWidth;
                    cameraY = lastImageHeight;
                    return;
                case 29:
                    cursorOn = loadImage(texts[525], 0, false);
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
                    musicVolume = GameState.homeTeam.selection;
                    menuIndex = GameState.awayTeam.selection;
                    GameState.homeTeam.setSelection(musicVolume);
                    GameState.awayTeam.setSelection(menuIndex);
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
            actor = new Car();
            actor.kind = index + 23;
            actor.sprite = new Sprite();
            actor.sprite.sheetId = index + 23;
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
            lastImageWidth = width;
            lastImageHeight = height;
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
        animKey = stageData[2] * 3 + 6;
        for (int b = 0; b < Car.carCount; b++) {
            // Every car is rebound to the shared sprite of its kind before frames are re-applied.
            // Kinds skipped here are the ones loadStage refreshes itself, plus kind 10.
            Car.carsById[b].sprite = Sprite.sprites[Car.carsById[b].kind];

            if (Car.carsById[b].kind != 3 && Car.carsById[b].kind != 1 && Car.carsById[b].kind != 20 && Car.carsById[b].kind != 21 && Car.carsById[b].kind != 10 && Car.carsById[b].kind != 15 && Car.carsById[b].kind != 17 && Car.carsById[b].kind != 18) {
                Car.carsById[b].setFrame(Car.carsById[b].frame, true);
            }
        }
    }
}
