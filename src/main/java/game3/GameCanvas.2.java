package game3;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    
    public static int level;
    public static int bonusTimer2;
    public static long frameTime = 0L;
    private static long lastFrameTime = 0L;
    public static int mode = 1;
    private static int frameTick = 0;
    private static boolean firstRun2 = true;
    private static Graphics graphics;
    private static boolean dirty3;
    private static boolean active;
    public static String[] texts;
    private static int pageIndex;
    private static byte[][] tileData2;
    private static int[][] grid;
    private static int[] colBuffer;
    private static int cursorCol;
    private static int blockRow;
    private static int blockCol;
    private static int minCol;
    private static int[] scratch = new int[4];
    public static int screen;
    public static int frameDelay = 101;
    private static int animPhase;
    private static Image titleImage;
    private static Image backgroundImage;
    private static Image bgImage;
    private static Image bannerImage;
    private static Sprite barSprite;
    private static Image background;
    private static Image ballImage;
    private static Image backgroundImage2;
    private static Image bgImage2;
    private static Image cursorImage2;
    private static Image overlayImage2;
    private static Image frameImage;
    private static Image cursorOff;
    private static Image digitSmall2;
    private static Image cursorImage3;
    private static Image arrowImage;
    public static int flag = 0;
    public static int selectedIndex = -1;
    public static byte[] saveData;
    public static byte[] choiceIndices;
    public static byte[] countsB = {3, 3};
    private static byte[] initialRecord;
    
    private static int animFrame2 = 0;
    private static int cameraY;
    private static int clipLeft;
    private static int clipRight;
    private static boolean dirty;
    private static boolean firstRun = true;
    private static boolean exiting = false;
    private static byte[][][] tileData;
    private static int animStep = 0;
    private static int animDrop = 0;
    private static int animOffsetX = 0;
    private static int[][] polyY = new int[3][6];
    private static int baseY = 222;
    private static int alarmTicks = 0;
    private static int cursor;
    static boolean paused = false;
    private static int hintLevel = 0;
    public static int cursorX = 5;
    public static int columnsLimit = 5;
    private static boolean busy = false;
    private static boolean isPaused = false;
    public static int menuIndex = 0;
    private static boolean isActive = false;
    private static int[] iconIndices;
    public static int lastLevelCode;
    private static long frameLimit2 = 90L;
    private static long timeLeft;
    private static long lastTick = 0L;
    public static int minutes;
    private static boolean flagLeft;
    private static boolean debugEnabled;
    protected static int cameraX2;
    protected static int cameraY2;
    private static boolean isMuted;
    private static Image overlayImage;
    private static byte[][] cachedPacks = new byte[8][];
    static int difficulty2 = 3;
    private static int arenaType = 2;
    static int difficulty3 = 3;
    static int colorSet = 4;
    static int colorSetting = 5;
    private static boolean needRedraw = true;
    public static boolean soundOn = true;
    public static boolean effectsOn = true;
    private static boolean showHints = true;
    private static int blinkFrame;
    public static int indicatorX;
    private static boolean indicatorDir;
    public static int baseX;
    private static int baseBottom;
    private static int indicatorHeight;
    private static boolean isAiming;
    public static int pendingX;
    public static int pendingY;
    public static boolean pendingView;
    private static byte[] levelHeights;
    private static byte[] levelOffsets;
    public static int pressedKeys;
    public static int heldKeys;
    private static int keyReleased;
    private static int holdFrames2;
    private static int chordKeys;
    static int keyPressed;
    private static int keyState;
    private static int[] keyMap;
    private static byte keyIndex;
    private static byte keyPhase;
    public static int gameMode;
    private static int optionCount;
    public static byte[] stadiumData;
    private static boolean canResume;
    public static int currentLevel;
    public static boolean alternateRemap;
    private static boolean backRequested;
    private static boolean cheatEnabled;
    private static boolean isDialog;
    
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
        if (this.keyIndex == this.keyPhase) keys = this.keyState;
        else {
            int mapped = this.keyMap[this.keyPhase];
            // The read index wraps modulo 6, which matches the queue length. With six slots,
            // keyPhase goes 5 back to 0.
            this.keyPhase = (byte)((this.keyPhase + 1) % 6);
            keys = mapped;
        }
        int current = keys;
        // heldKeys holds only the bits that went down this frame, and keyReleased holds those that
        // went up. For example, previous 0x110 and current 0x101 give heldKeys 0x001 and
        // keyReleased 0x010.
        this.heldKeys = ~this.pressedKeys & current;
        this.keyReleased = this.pressedKeys & ~current;
        this.pressedKeys = current;
        this.holdFrames2++;
        // A key pressed twice within a few frames counts as a double press
        if (this.heldKeys != 0) {
            // Both sides of the inner OR reduce to holdFrames2 < 5. The same new press must
            // therefore repeat within five frames of the first to set keyPressed. The match also
            // clears chordKeys, so a third press starts a new pair.
            if (this.chordKeys != 0 && ((this.heldKeys == 256 && this.holdFrames2 < 5) || (this.holdFrames2 < 5)) && this.chordKeys == this.heldKeys) {
                this.keyPressed = this.heldKeys;
                this.chordKeys = 0;
            } else {
                // A press that does not complete a pair starts the five-frame window over and
                // becomes the candidate for the next match.
                this.holdFrames2 = 0;
                this.keyPressed = 0;
                this.chordKeys = this.heldKeys;
            }
        } else if (this.keyPressed != 0) {
            this.keyPressed = 0;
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
                        this.stadiumData = new byte[(this.optionCount = (in2 = new DataInputStream(ResourceLoader.open("/f7"))).readByte()) * 67];
                        in2.readFully(this.stadiumData);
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
                    Actor.createCar();
                    break;
                    
                    case 7:
                    // Load one sprite per frame until all 25 are done
                    if (this.pageIndex < 25)
                    {
                        // frameTick is pulled back so the tick after this frame's increment is 7
                        // again. Case 7 keeps repeating until all 25 sprites exist.
                        this.frameTick--;
                        int index = this.pageIndex++;
                        if (Sprite.instances == null) Sprite.instances = new Sprite[25];
                        Sprite.instances[index] = new Sprite();
                        Sprite.instances[index].id = index;
                        // Sprite text indices 493 + index that appear in this list are skipped.
                        // Those instances are created but never loaded.
                        if ((index + 493) != 496 && (index + 493) != 494 && (index + 493) != 513 && (index + 493) != 514 && (index + 493) != 503 && (index + 493) != 508 && (index + 493) != 511) {
                            Sprite.instances[index].load(this.texts[index + 493]);
                            if (index >= 22) {
                                // The last three sprites fill levelHeights slots 0 to 2 with 4/3
                                // of their first frame height. levelOffsets holds the extra
                                // amount. For example, a height of 12 gives 16 and an offset of 4.
                                levelHeights[index - 25 + 3] = (byte)((Sprite.instances[index].frameHeights[0] << 2) / 3);
                                levelOffsets[index - 25 + 3] = (byte)(levelHeights[index - 25 + 3] - Sprite.instances[index].frameHeights[0]);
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
                    this.currentLevel = 1;
                    this.persistGame(false);
                    this.reset();
                    this.difficulty3 = 3;
                    this.difficulty2 = 3;
                    this.arenaType = 2;
                    this.colorSet = 4;
                    this.currentLevel = 1;
                    this.colorSetting = 0;
                    this.hintLevel = 0;
                    this.soundOn = true;
                    this.syncLockRecord(false);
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
            this.setupBoard();
            this.timeLeft = this.frameLimit2;
            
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
                if(this.cheatEnabled)
                {
                    if(GameState.phase == 0) {
                        // Key 4096 flips isDialog. A redraw is requested only when this flip
                        // closes the dialog.
                        if (this.isHeld(4096) && !(this.isDialog = !this.isDialog))
                        this.needRedraw = true;	
                        if (this.isDialog)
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
                                {  GameState.homeTeam.moveCount = 3; GameState.awayTeam.moveCount = 0; lastLevelCode = 99; this.advanceTurn();  this.isDialog = false;}
                            else if(this.isHeld(256))
                                {  GameState.homeTeam.moveCount = 0; GameState.awayTeam.moveCount = 0; lastLevelCode = 99; this.advanceTurn();  this.isDialog = false;}
                            else if(this.isHeld(4))
                                {  GameState.homeTeam.moveCount = 0; GameState.awayTeam.moveCount = 3; lastLevelCode = 99; this.advanceTurn(); this.isDialog = false;}
                                
                            else if(this.isHeld(1))
                                {  
                                    GameState.homeTeam.moveCount++; if(this.alternateRemap) this.evaluateMoveResult();
                                    GameState.startSetPiece(1, 1, 0, 1536);
                                    this.isDialog = false;
                                }
                            
                            else if(this.isHeld(16))
                                {  GameState.awayTeam.moveCount++; if(this.alternateRemap) this.evaluateMoveResult();
                                    GameState.startSetPiece(1, 0, 0, 1536);
                                    this.isDialog = false;
                                }

                            else if(this.isHeld(128))
                            {
                                GameState.activePlayer = GameState.awayTeam.units[6];
                                if(this.randomRange(0, 4) == 1) { GameState.activePlayer.knockState = 1; GameState.activePlayer.knockFlag = 1; }

                                GameState.startSetPiece(7, GameState.homeTeam.sideIndex, Actor.player.posX, Actor.player.posY);
                                    this.drawSprite(Actor.player.posX, Actor.player.posY, 0);
                                    this.moveTo(false, this.level, this.bonusTimer2, 1, -1);

                                this.isDialog = false;
                            }
                            else if(this.isHeld(2))
                            {
                                GameState.activePlayer = GameState.homeTeam.units[6];	
                                    GameState.startSetPiece(7, GameState.awayTeam.sideIndex, Actor.player.posX, Actor.player.posY);
                                    this.drawSprite(Actor.player.posX, Actor.player.posY, 0);
                                    this.moveTo(false, this.level, this.bonusTimer2, 1, -1);
                                this.isDialog = false;		
                            }


                            else if (this.isHeld(32))
                            {
                                GameState.startSetPiece(5, GameState.homeTeam.sideIndex, GameState.awayTeam.facingLeft ? -134400 : 134400, Actor.player.posY <= 0 ? -85248 : 85248);
                                GameState.aimMode = 4;
                                this.drawSprite(Actor.player.posX, Actor.player.posY, 0);
                                this.moveTo(false, this.level, this.bonusTimer2, 1, -1);
                                this.isDialog = false;		
                            }
                            else if (this.isHeld(8))
                            {
                                GameState.startSetPiece(4, GameState.homeTeam.sideIndex, GameState.awayTeam.facingLeft ? 121856 : -121856, Actor.player.posY > 0 ? 10240 : -10240);
                                GameState.aimMode = 4;
                                this.drawSprite(Actor.player.posX, Actor.player.posY, 0);
                                this.moveTo(false, this.level, this.bonusTimer2, 1, -1);
                                this.isDialog = false;		
                            }

                            if(this.isDialog == false)
                                this.needRedraw = true;						

                            this.refreshCheatMenu();
                        }
                    }

                    // While the debug dialog is open, the rest of play is skipped.
                    if(this.isDialog) break;
                }

                    if (this.gameMode == 6)
                    {
                        if (isHeld(4096))
                        {
                            GameState.isServer = false;
                            if (this.flag >= 2)
                            {
                                this.startRound();
                                this.frameDelay = 131;
                                GameState.isServer = true;
                                // active must be cleared before this early return, or later paints
                                // would be skipped.
                                this.active = false;
                                return;
                            }

                            this.gameMode = 0;
                            this.setScreen(3);
                        }
                    }
                    else if(this.isHeld(8192) && GameState.phase != 12 && GameState.phase != 13 && GameState.phase != 14 && GameState.phase != 15 && GameState.phase != 16 && GameState.phase != 17 && GameState.phase != 18 && GameState.phase != 9 && !(GameState.phase == 1 && GameState.aimMode == 0) && GameState.aimMode != 1)
                    {
                        try { this.stopSound(); } catch(Exception ex) { } 
                        this.setScreen(2);
                        this.setScreen2(3);
                        this.busy = true;
                        this.isPaused = false;
                    }

                    if (this.gameMode == 6 && !GameState.isServer && isHeld(8192) && GameState.phase == 0)
                    {
                        GameState.isServer = true;
                        // Clears the 8192 press so the same press does not also close the message
                        // that just opened.
                        this.heldKeys &= -1 ^ 8192;
                    }

                    if(!GameState.isServer && this.gameMode == 6) 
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
                        { if (GameState.isServer)
                        {
                            // In normal play, a message closes only after messageTime has passed.
                            // In gameMode 6, messages 414 and 403 close at once.
                            if ((this.frameTime > GameState.stampMs && isHeld(8192) && GameState.hitCount != 414 && GameState.hitCount != 403) || (isHeld(8192) && this.gameMode == 6 && (GameState.hitCount == 414 || GameState.hitCount == 403)))
                            { GameState.isServer = false;
                                GameState.messageClosedTime = this.frameTime;
                                this.stopGame();
                            }

                            this.drawTiles(this.cameraX2, this.cameraY2);
                            this.drawEffects();
                            this.renderWorld();
                            if(this.difficulty2 == 1) this.animateDust();
                            else if(this.difficulty2 == 2) this.animateRain();
                            this.drawSoftKeys(this.flag < 2 ? 112 : 113, false);

                            if (++this.blinkFrame > 15) { this.blinkFrame = 0; }

                            String label;
                            int labelWidth;
                            int lines;
                            int pad;
                            int offset;

                            label = this.texts[GameState.hitCount];
                            labelWidth = this.cursorOff.getWidth() + 10;
                            label = this.fitText(label, labelWidth, 223);
                            lines = this.countSegments(label) + 1;
                            pad = 0;

                            // The box height grows with the line count. For example, 3 lines at a
                            // height of 16 give an offset of 48.
                            offset = lines * this.levelHeights[2];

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

                    this.drawSlotGrid();
                    this.drawRows();
                    this.updateCamera(false);
                    this.drawTiles(this.cameraX2, this.cameraY2);
                    this.dirty3 = true;
                    this.drawEffects();
                    this.renderWorld();
                    this.dirty3 = false;	

                    if(!this.showHints || this.lastLevelCode == 99 || ((GameState.phase != 0 || this.gameMode == 5) && ((GameState.phase > 7 || GameState.phase <= 0) && (GameState.phase != 8 || GameState.aimMode != 9)))) {
                    } else if(this.gameMode != 2 && this.gameMode != 6) {
                        this.drawMessageBox();
                    }
            
                    // Countdown shown while the match is running
                    if(GameState.phase == 0 || GameState.phase == 1 || GameState.phase == 2 || GameState.phase == 3 || GameState.phase == 4 || GameState.phase == 5 || GameState.phase == 6 || GameState.phase == 7 || GameState.phase == 8) {
                        // lastTick starts on the first counted frame of a full timer.
                        if(this.timeLeft == this.frameLimit2 && this.lastTick == 0L)
                            this.lastTick = System.currentTimeMillis();
                        
                        this.drawString(this.graphics, new StringBuffer().append(this.texts[563]).append(this.timeLeft).toString(), 90, 10, 1, 1, 2);
                        // The countdown uses wall-clock time, so it drops one per second whatever
                        // the frame rate. onTimeUp fires when it goes below zero.
                        if(System.currentTimeMillis() - this.lastTick > 1000L)
                        {
                            this.lastTick = System.currentTimeMillis();
                            if(--this.timeLeft < 0L)
                                this.onTimeUp();
                        }
                    }

                    if(GameState.phase == 0 || GameState.phase == 1  || GameState.phase == 2 || GameState.aimMode > 5 || GameState.aimTicks2 >= 10010) {
                        Actor.groundLayer.draw(this.graphics, this.cameraX2, this.cameraY2, Unit.selected);

                        if(this.effectsOn && GameState.phase != 8 && GameState.phase != 5)
                                Actor.topLayer.draw(this.graphics, this.cameraX2, this.cameraY2, GameState.highlighted);
                    }
                    this.updateGame();

                        int lift = 0;
                        if(this.gameMode == 6) lift = 20;


                    this.isAiming = (((GameState.phase == 0 && this.lastLevelCode != 99) || GameState.aimEnabled) && (Unit.pendingPass == null || Unit.pendingPass.info.state == 0)) && (Unit.selected != null && Unit.selected.isControllable()) && Unit.aimMin != Unit.aimMax;
                    if(this.gameMode == 6) {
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
                            
                        if(GameState.hasSideBar() && GameState.sideBarShown) this.indicatorHeight -= 36;
                    
                        int div;
                        // A zero aim range is treated as 1 to avoid dividing by zero.
                        if((div = Unit.aimMax - Unit.aimMin) == 0) div = 1;    
                        // The bar width scales 18432 units of aim onto indicatorHeight pixels. For
                        // example, with div 36864 and height 90, barW is 45.
                        int barW = 18432 * this.indicatorHeight / div;
                        int barX = this.baseX + (-9216 - Unit.aimMin) * this.indicatorHeight / div;
                        
                        if(GameState.hasSideBar() && GameState.sideBarShown)
                            barX += 18;

                        // The bar is clipped to the 90-pixel track, then clamped at the left edge.
                        // Its width is at least 2.
                        int barLen = barX + barW <= this.baseX + 90 ? barW : this.baseX + 90 - barX;
                        
                        if(barX < this.baseX) { barLen = barLen + barX - this.baseX; barX = this.baseX; }
                        if(barLen < 2) barLen = 2;
                        if(barX - this.baseX > 90) barX = 90 + this.baseX;
                        
                        this.graphics.setClip(this.baseX, this.baseBottom - lift, this.barSprite.frameWidths[2], this.barSprite.frameHeights[2]);
                        this.barSprite.paintFrame(this.graphics, 2, this.baseX, this.baseBottom - lift, 0);
                        this.graphics.setClip(0, 0, 240, 320);
                        this.graphics.setColor(0);
                        // The two black rects cover the track outside the target zone, to its left
                        // and right.
                        this.graphics.fillRect(this.baseX + 1, this.baseBottom + 1 - lift, (barX - this.baseX) - 1, barH);
                        this.graphics.fillRect(barX + barLen, this.baseBottom + 1 - lift, this.baseX + this.barSprite.frameWidths[2] - ((barX + barLen) + 1), barH);
                        
                        byte cap = this.barSprite.frameWidths[4];
                        this.barSprite.paintFrame(this.graphics, 4, this.indicatorX - (cap + 1) / 2, this.baseBottom - 2 - lift, 0);
                        
                        if((Unit.aimMode != 3 && (Unit.selected == null || Unit.selected.action != 4)) || (GameState.phase != 0 && GameState.aimMode != 10)) {
                
                            // The marker moves 9 pixels per frame and reverses at each end of the
                            // 90-pixel track.
                            this.indicatorX += this.indicatorDir ? 9 : -9;
                        
                            if(this.indicatorX >= this.baseX + 90) { this.indicatorX = this.baseX + 90; this.indicatorDir = false; }
                            else if(this.indicatorX <= this.baseX) { this.indicatorX = this.baseX; this.indicatorDir = true; }
                        }
                    }
                    this.drawOverlay();
                    
                    
                    if(this.pendingView) {
                        Actor.sprite.cursorX = this.pendingX;
                        Actor.sprite.columnsLimit = this.pendingY;
                        Actor.sprite.draw(this.graphics, this.cameraX2, this.cameraY2);
                        Actor.sprite.endDraw();
                        this.pendingView = false;
                    }
                    break;

            case 5  :
                this.loadStep();
                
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
                this.drawString(this.graphics, "\u00a9 2007 EXAMPLE STUDIO", 120, 320 + levelOffsets[2], 2, 10, 4);

                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(0x8d8b94);
                this.graphics.fillRect(0, 320 - levelHeights[2] - 1 - 14  + levelOffsets[2], 240, 14);

                // The prompt blinks, shown for five frames in every ten.
                if ((frameTick % 10) < 5) this.drawString(this.graphics, this.texts[344], 120, 299, 2, 2, 0);
                if (this.hasAnyHeld()) {
                    this.setScreen(2);
                    this.setScreen2(this.frameDelay);
                    this.titleImage = null;
                    this.stopGame();
                }
                break;
                
            case 9  :
                if(this.isActive)
                    if(this.busy)
                        this.fillScreen(0xffffff);
                    else
                        this.fillScreen(0x140d);
                        
                if(this.isActive) {
                    this.drawOutline(8, 108, 220, 83, 4, 0x6d6a74);
                    this.drawPanelBox(8, 108, 220, 83, 4, 0xffffff, true);
                    this.drawString(this.graphics, this.texts[399 + (this.screen == 16 ? 1 : 0)], 120, 108 + this.levelHeights[2], 1, 2, 4);
                    
                    Actor.menu.cursorSprite.drawFrame(this.graphics, 2, 0, 43, this.cursor == 0 ? 166 : 140, 0, 0);
                    this.isActive = false;
                } 

                int frames = Actor.menu.cursorSprite.frameCount(4);
                Actor.menu.cursorSprite.drawFrame(this.graphics, 4, (this.frameTick >> 1) % frames, 43, this.cursor == 0 ? 140 : 166, 0, 0);
     
                this.graphics.setColor(0xffffff);
                this.iconIndices = new int[]{238, 239};
                this.drawString(this.graphics, this.texts[238], 120, 140 + this.levelHeights[1] / 2, 1, 2, this.cursor == 0 ? 1 : 0);
                this.drawString(this.graphics, this.texts[239], 120, 166 + this.levelHeights[1] / 2, 1, 2, this.cursor == 1 ? 1 : 0);

                this.drawSoftKeys(0x15, false);
                // Key mask 17 toggles between the two options. Mask 8448 confirms, and cursor 0
                // sets canResume.
                if (this.isHeld(17)) { this.cursor = 1 - this.cursor; this.isActive = true; }
                if (this.isHeld(8448)) { this.canResume = this.cursor == 0; this.setScreen(8); this.playSound2(10); this.firstRun2 = false; }
                break;

            case 10 :
                if(this.isHeld(256))
                {
                    this.tileData = null;
                    this.setScreen(3);
                }
                if(this.isActive) {
                    this.isActive = false;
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
                    this.drawOverlay();
                else 
                    this.updateMenu(true);
                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 40);
                this.graphics.fillRect(0, 280, 240, 40);
                this.drawSoftKeys(224, false);	
                if(this.isHeld(4352))
                {
                    if(Sprite.instances[8].cache != null)
                        Sprite.instances[8].cache = null;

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
                    this.graphics.drawImage(this.bannerImage, 120, 160, 3);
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
            if(this.busy) {
                // While busy is set, every player's tickCount keeps advancing each frame, for all
                // 11 on both teams.
                for(int i = 0; i < 11; i++) { GameState.homeTeam.units[i].tickCount += 1L; GameState.awayTeam.units[i].tickCount += 1L; }
            }
            // Clearing active lets the next paint proceed. Every early return above does the same.
            this.active = false; 	
    }

}
