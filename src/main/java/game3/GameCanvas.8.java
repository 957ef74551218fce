package game3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int level;
    public static int bonusTimer2;
    public static long frameTime = 0L;
    private static long lastFrameTime = 0L;
    public static int mode = 1;
    private static boolean firstRun2 = true;
    private static Graphics graphics;
    private static boolean dirty3;
    public static String[] texts;
    private static int[][] grid;
    private static int layoutIndex;
    private static short[][] tileData3;
    private static int cursorRow;
    private static int cursorCol;
    private static int blockRow;
    private static int blockCol;
    private static int minCol;
    private static int maxCol;
    private static int[] scratch = new int[4];
    public static int screen;
    public static int frameDelay = 101;
    private static boolean completed;
    private static int pendingCount;
    private static Image titleImage;
    private static Image bgImage;
    private static Image digitSmall3;
    private static Image digitSmall4;
    private static Image cursorImage3;
    private static Image arrowImage;
    private static Image cursorImage;
    public static int flag = 0;
    private static boolean soundOn2 = false;
    private static int idleScreen = 101;
    private static int dirty2;
    private static int[] costs = {60, 65, 70, 75, 80, 85, 90, 95};
    public static int selectedIndex = -1;
    private static int hoverIndex = 0;
    private static int hintX = 0;
    private static boolean dirty;
    private static String statusText2 = "";
    private static int animStep = 0;
    private static int blinkTimer;
    private static int animTick;
    private static int animFrame;
    private static int resultIndex;
    private static int focusSlot;
    private static int focusIndex;
    private static int listScroll;
    private static int gameStage = 1;
    private static int currentPlayer = 0;
    private static int[] cardIndexes = new int[2];
    private static int categoryIndex = 0;
    static boolean paused = false;
    private static int rotation;
    private static int difficulty = 2;
    public static int cursorX = 5;
    public static int columnsLimit = 5;
    private static boolean isPaused = false;
    public static int menuIndex = 0;
    private static boolean isActive = false;
    private static int frameLimit = 60;
    private static int offsetX = -4;
    private static int offsetY = 8;
    public static int lastLevelCode;
    private static long elapsedMs;
    public static int minutes;
    private static int seconds;
    private static int timeLimit;
    private static int elapsedMinutes;
    private static int elapsedSeconds;
    private static int resetCounter;
    private static boolean flagLeft;
    private static boolean busy2;
    private static boolean debugEnabled;
    protected static int cameraX2;
    protected static int cameraY2;
    private static boolean gameOver;
    private static Image overlayImage;
    private static Image cursorIcon;
    static int stageIndex = 3;
    public static int[] scores = new int[40];
    public static boolean hasTarget = false;
    private static byte[] charWidth;
    public static int bonusCount;
    public static int bonusLimit;
    public static boolean isDemo;
    public static int gameMode;
    public static short[][] hitCounts;
    private static int extraRowCount;
    private static byte[] eventBuffer;
    private static String[] labels2;
    private static byte[] colorIndexA;
    public static int currentLevel;
    private static byte[] cardTable;
    private static boolean hasSpecialMove;
    private static boolean hasEvent;
    private static short[] bonusIds;
    private static short[] cellValues;
    private static short[] lockCells;
    private static short[] counts;
    private static short[] extraCounts;
    private static byte comboCount;
    private static byte comboCountB;
    private static int playerLevel;
    private static int stepCount2;
    private static int cursorValue;
    private static boolean flagAc;
    private static int ownRank;
    private static int gameMode2;
    private static boolean cheatOneShown;
    private static int stepBonus;
    private static int filledCount;
    private static int levelIndex;
    private static int gameMode3;
    private static boolean firstPlayer;
    private static int bestScore2;
    private static int bestTime;
    private static int keyMask;
    private static final int[] boardSizes;
    public static boolean flipped;
    private static boolean aborted;
    private static int savedCursor;
    public static int lastSavedValue;
    private static int activeSlot;
    private static byte[] extraState;
    private static int chapter;
    public static boolean alternateRemap;
    private static final int[] costTable;
    private static int bonusTime;

    public static void setScreen2(int target) {
        // The animation is reset only when neither the current nor the target screen is 3, so
        // moving into or out of screen 3 keeps the running animation.
        if(screen != 3 && target != 3) {
            resetAnimation();
        }

        // Leaving screen 103 restores the cursor, column limit and difficulty defaults; this runs
        // before screen is overwritten, so it tests the screen being left.
        if(screen == 103) {
            debugEnabled = false;
            dirty = false;
            cursorX = 5;
            columnsLimit = 5;
            difficulty = 2;
        }

        screen = target;
        isActive = true;
        focusSlot = 0;
        resultIndex = 0;
        animFrame = 0;
        focusIndex = 0;
        dirty2 = 0;
        hintX = 176;
        hoverIndex = 161;
        animTick = 0;
        listScroll = 0;
        // The labels survive only while staying on screen 103; every other screen drops them.
        if(screen != 103) {
            labels2 = null;
        }

        if(target == 103) {
            if(gameMode2 != 0) {
                filledCount = 0;

                // Every cell is marked empty with -1 and filledCount restarts at zero, so a fresh
                // selection never sees values from an earlier session.
                for(int i = 0; i < cellValues.length; i++) {
                    cellValues[i] = -1;
                    cursorValue = -2;
                }
            }

            cheatOneShown = false;
            cursorRow = 0;
            // These branches choose the column window [cursorCol, maxCol] that the selection may
            // range over. In mode 5 each level owns eight columns from 48, so levelIndex 2 gives
            // 64 to 71.
            if(gameMode2 == 0) {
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

            blockRow = cursorCol;
            blockCol = 0;
            minCol = cursorCol;
            currentPlayer = 0;
            // Both card slots start on the same tile, read from the row and column just chosen,
            // and only the first is loaded into unit 0.
            cardIndexes[0] = cardIndexes[1] = tileData3[cursorRow][cursorCol];
            loadUnit(currentPlayer, cardIndexes[0], 0);
        } else if(target != 124 && target != 53) {
            if(target == 106) {
                hoverIndex = 264 - charWidth[2] - 2 - 18;

                int rows = extraRowCount;

                // each event record is 6 bytes: side, card, side, ..., ..., assisting card
                for(int j = 0; j < rows; j++) {
                    // A record counts only when both side bytes agree and the card and
                    // assisting-card bytes are below 11, the number of cards per side. A 0 or -1
                    // in the assisting byte means no assist and adds no bonus hit.
                    if(eventBuffer[j * 6] == eventBuffer[j * 6 + 2] && eventBuffer[j * 6 + 1] < 11 && eventBuffer[j * 6 + 5] < 11) {
                        if(eventBuffer[j * 6] == 0) {
                            if(gameMode2 != 0) {
                                comboCount++;
                                lockCells[eventBuffer[j * 6 + 1]]++;
                                if(eventBuffer[j * 6 + 5] != -1 && eventBuffer[j * 6 + 5] != 0) {
                                    counts[eventBuffer[j * 6 + 5]]++;
                                }
                            }

                            GameState.homeTeam.units[eventBuffer[j * 6 + 1]].hits++;
                            if(eventBuffer[j * 6 + 5] != -1 && eventBuffer[j * 6 + 5] != 0) {
                                GameState.homeTeam.units[eventBuffer[j * 6 + 5]].bonusHits++;
                            }
                        } else {
                            if(gameMode2 != 0) {
                                comboCountB++;
                            }

                            GameState.awayTeam.units[eventBuffer[j * 6 + 1]].hits++;
                            if(eventBuffer[j * 6 + 5] != -1 && eventBuffer[j * 6 + 5] != 0) {
                                GameState.awayTeam.units[eventBuffer[j * 6 + 5]].bonusHits++;
                            }
                        }
                    }
                }

                for(int j = 0; j < 2; ++j) {
                    for(int i = 0; i < 11; ++i) {
                        GameState co = j == 0? GameState.homeTeam : GameState.awayTeam;
                        // mul is half the cardTable entry for the stage; the divisions below
                        // assume it is not zero, otherwise they throw ArithmeticException.
                        int mul = cardTable[gameStage] / 2;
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

                        if(gameMode2 != 0 && j == 0) {
                            // This is a running average on a x100 scale over playerLevel + 1
                            // samples. With rating 7, a stored 600 and playerLevel 3, the result
                            // is (700 + 1800) / 4 = 625.
                            extraCounts[i] = (short)((co.units[i].rating * 100 + extraCounts[i] * playerLevel) / (playerLevel + 1));
                        }

                        if(gameMode2 == 4 && playerLevel > 14 && j == 0) {
                            // Past level 14 of mode 4 the average restarts, weighting only the
                            // levels from 15 onward; at playerLevel 15 it is just rating * 100.
                            extraCounts[i] = (short)((co.units[i].rating * 100 + extraCounts[i] * (playerLevel - 15)) / (playerLevel - 14));
                        }
                    }
                }

                // The step bonus is 6, plus one for a win or minus one for a loss by side A.
                stepBonus = 6 + (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount? 1 : GameState.homeTeam.moveCount < GameState.awayTeam.moveCount? -1 : 0);
            } else if(target != 114 && target != 126) {
                if(target == 101) {
                    resultIndex = flag;
                    paused = false;
                    completed = false;
                    gameMode2 = 0;
                    GameState.activeIndex = 0;
                    GameState.otherIndex = 1;
                    chapter = 0;
                    aborted = false;
                } else if(target == 130) {
                    animStep = 0;
                } else if(target == 125) {
                    if(activeSlot == 0) {
                        Hero.setPose(0, -3, 0, 0, 0, 0, 0, false, false, -1, -1);
                    } else {
                        resultIndex = activeSlot;
                        // 16-bit id stored low byte first
                        loadUnit(0, extraState[categoryIndex * 3 + 1] & 255 | extraState[categoryIndex * 3 + 2] << 8 & '\uff00', 0);
                    }
                } else if(target == 104 && gameMode2 != 0) {
                    rotation = 0;
                    loadUnit(0, cellValues[cardIndexes[0]], rotation / 2);
                    loadUnit(1, cellValues[cardIndexes[1]], rotation % 2);
                    // When both units would get the same colour, the second is reloaded with
                    // variant 1 so the two can be told apart.
                    if(colorIndexA[0] == colorIndexA[1]) {
                        rotation = 1;
                        loadUnit(1, cellValues[cardIndexes[1]], 1);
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
                        flagAc = false;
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
                                resultIndex = 1;
                            } else if(target == 134) {
                                resultIndex = chapter;
                                // A part with no image gets empty bounds of -1 so it takes no
                                // area.
                                if(Hero.parts[7].image == null) {
                                    Hero.parts[7].setBounds(0, 0, -1, -1);
                                }
                            } else if(target == 135) {
                                hoverIndex = 300;
                                if(Hero.parts[8].image == null) {
                                    Hero.parts[8].setBounds(0, 0, -1, -1);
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
                if(target == 114 && (playerLevel != 7 || gameMode3 > 3)) {
                    if(gameMode3 == 5) {
                        accessRecord(true, "cl_sav" + gameMode3 + levelIndex);
                    } else {
                        accessRecord(true, "cl_sav" + gameMode3);
                    }
                }

                if(gameMode2 == 1) {
                    // The rank comes from cursorValue scaled by mode: four entries per rank in
                    // mode 1, eight in mode 4, sixteen otherwise. In mode 4 past level 14 the rank
                    // is instead the position of cursorValue in bonusIds, divided by 4.
                    resultIndex = ownRank = cursorValue >> 2;
                } else if(gameMode2 == 4) {
                    if(playerLevel > 14) {
                        for(int j = 0; j < 16; ++j) {
                            if(bonusIds[j] == cursorValue) {
                                ownRank = j / 4;
                            }
                        }
                    } else {
                        ownRank = cursorValue >> 3;
                    }

                    resultIndex = ownRank;
                } else if(gameMode3 == 5) {
                    ownRank = 0;
                    resultIndex = 0;
                    focusIndex = playerLevel == 0? cursorValue : savedCursor;
                    // One subtraction wraps the index into the level's board size; this assumes
                    // the index is less than twice that size.
                    if(focusIndex >= boardSizes[levelIndex]) {
                        focusIndex -= boardSizes[levelIndex];
                    }
                } else {
                    resultIndex = ownRank = cursorValue >> 4;
                    focusIndex = (playerLevel == 0? cursorValue : savedCursor) % 16;
                }

                // beginMatch runs after rank and focus are set, and stepCount2 is cleared only
                // once it has returned.
                beginMatch();
                stepCount2 = 0;
            }
        } else {
            resultIndex = 1;
        }

    }

    private static void updatePhysicsHook() {
        GameState.homeTeam.team = 0;
        GameState.awayTeam.team = 1;
        if(gameMode == 3) {
            GameState.homeTeam.team = 1;
        } else if(gameMode == 2) {
            GameState.homeTeam.offsetX = offsetX;
            GameState.homeTeam.offsetY = offsetY;
        }

        // The active side is 0 when flipped and 1 otherwise; turn starts on the same side, and the
        // left flags follow flipped.
        GameState.turn = GameState.activeIndex = flipped? 0 : 1;
        GameState.otherIndex = 1 - GameState.activeIndex;
        GameState.homeTeam.facingLeft = flipped;
        GameState.awayTeam.facingLeft = !flipped;
        GameState.flagged = false;
        GameState.moveCount = 0;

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
        extraRowCount = 0;
        GameState.lastPair = null;
        GameState.history = null;
        Card.current = null;
        Card.labels[0] = null;
        Card.labels[1] = null;
        Card.faceUp[0] = false;
        Card.faceUp[1] = false;
        GameState.pendingCard = -1;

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
        // With flag below 2 the turn limit is -2, otherwise -1.
        GameState.limitTurns = flag < 2? -2 : -1;
        if(gameMode == 4) {
            Actor.placeAt(83968, 0);
            updateCamera(true);
            GameState.phase = 0;
        } else {
            if(gameMode != 2 && gameMode != 6) {
                GameState.clearBoard();
                GameState.phase = -1;
                GameState.pendingB = -1;
                int x;
                int y;
                Card card;
                // When paused, the stage placement is skipped and the camera goes to the stored
                // level and bonusTimer2 position instead.
                if(!paused) {
                    if(stageIndex == 0) {
                        x = 2224;
                        y = 352;
                        moveTo(true, x, y, 0, -1);
                    } else if(stageIndex == 1) {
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
                    GameState.deal(11, GameState.turn, 0, 1536);
                    Actor.placeAt(0, 0);
                } else {
                    GameState.ready = false;
                    GameState.stepIndex = 0;
                    drawSprite(106496, 0, 0);
                    moveTo(true, level, bonusTimer2, 0, -1);
                    updateCamera(true);
                }

                for(int i = 0; i < 11; ++i) {
                    // The flipped flag decides which side gets which stage start positions, so the
                    // two sides swap spawn spots when the board is flipped.
                    card = flipped ? GameState.homeTeam.units[i] : GameState.awayTeam.units[i];
                    card.posX = stageIndex == 0 ? 0 : 157696;
                    card.posY = stageIndex == 0 ? -105216 : -100864;
                    card.speed = stageIndex == 0 ? 4 : 5;
                    card.setActive(true);
                    card.done = false;
                    card = flipped ? GameState.awayTeam.units[i] : GameState.homeTeam.units[i];
                    card.posX = stageIndex == 0 ? 0 : 159488;
                    card.posY = stageIndex == 0 ? -105216 : -98816;
                    card.speed = stageIndex == 0 ? 4 : 5;
                    card.setActive(true);
                    card.done = false;
                }
            } else {
                GameState.deal(2, GameState.turn, 0, 1536);
            }

            lastLevelCode = 0;
            startPhase();
            drawTimer();
            Actor leftActor;
            (leftActor = Actor.leftActor).setFrame(stageIndex == 0 ? 2 : 3, false);
            leftActor.posX = stageIndex == 0 ? -8960 : -147968;
            leftActor.posY = stageIndex == 0 ? -86016 : -75776;
            drawSprite(leftActor.posX, leftActor.posY, 0);
            leftActor.screenX = level;
            leftActor.screenY = bonusTimer2;
            Actor rightActor;
            (rightActor = Actor.rightActor).setFrame(stageIndex == 0 ? 0 : 1, false);
            rightActor.posX = stageIndex == 0 ? 7680 : -133888;
            rightActor.posY = stageIndex == 0 ? -86016 : -91136;
            drawSprite(rightActor.posX, rightActor.posY, 0);
            rightActor.screenX = level;
            rightActor.screenY = bonusTimer2;
        }

        // A paused start jumps straight to phase code 99 with an eight-card deal, after the normal
        // setup above.
        if(paused) {
            lastLevelCode = 99;
            GameState.currentLevel = 0;
            GameState.turn = 0;
            GameState.homeTeam.facingLeft = true;
            GameState.awayTeam.facingLeft = false;
            Actor.placeAt('\u1000'	* 26, 64 * 4);
            updateCamera(true);
            GameState.deal(8, GameState.turn, 106496, 0);
        }

        bonusCount = 0;
        bonusLimit = 0;
        isDemo = false;
        hasTarget = false;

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
        if(!isPaused) {
            drawTiles(cameraX2, cameraY2);
            renderWorld();
        } else {
            drawRecording();
        }

        drawBackground(false, true);
        firstRun2 = true;
        Card.startTime = 0L;
        Card.animOffsetX = 0;

        // Flags are randomized for all 21 indexes, but only the first 11, which match the cards
        // per side, have cards to reset.
        for(int scaleCounter = 0; scaleCounter < 21; scaleCounter++) {
            randomizeFlag(0, scaleCounter);
            if(scaleCounter < 11) {
                Card card1 = GameState.homeTeam.units[scaleCounter];
                GameState.awayTeam.units[scaleCounter].revealed = 0;
                card1.revealed = 0;
                GameState.homeTeam.units[scaleCounter].setState(0);
                GameState.awayTeam.units[scaleCounter].setState(0);
            }
        }
        minutes = 0;
    }

    public static boolean isRoundOver() {
        int bonusMask = 0;
        if(alternateRemap) {
            // costTable holds three entries per chapter; the first is the bonus mask tested below.
            bonusMask = costTable[3 * chapter];
        }

        boolean over = false;
        if(lastLevelCode == 2) {
            // Phase 2 ends the round when there is no special move, when a single-leg game has a
            // winner, or when a two-leg game differs from the swapped previous-leg scores.
            over = !hasSpecialMove || GameState.homeTeam.moveCount != GameState.awayTeam.moveCount && !firstPlayer || firstPlayer && (GameState.awayTeam.moveCount != bestScore2 || GameState.homeTeam.moveCount != bestTime);
        } else {
            boolean condB;
            if(lastLevelCode == 1 && alternateRemap) {
                condB = bonusMask == 128 && bonusTime != 0;
                over = condB;
            } else if(lastLevelCode == 3 && alternateRemap) {
                condB = bonusMask == 1024 && bonusTime != 0;
                over = condB;
            } else if(lastLevelCode == 4) {
                over = !hasEvent || GameState.homeTeam.moveCount != GameState.awayTeam.moveCount && !firstPlayer || firstPlayer && (GameState.awayTeam.moveCount != bestScore2 || GameState.homeTeam.moveCount != bestTime) || alternateRemap && bonusMask == 1024 && bonusTime != 0;
            } else if(lastLevelCode == 99) {
                over = true;
            } else if(lastLevelCode == 100) {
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
                if(bonusTime > 0) {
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
        } else if(lastLevelCode == 4) {
            lastLevelCode = 99;
            GameState.currentLevel = 0;
            GameState.ready = false;
            GameState.turn = 0;
            GameState.homeTeam.facingLeft = true;
            GameState.awayTeam.facingLeft = false;
            GameState.deal(8, GameState.turn, 106496, 0);
        } else {
            // Otherwise turns alternate, the sides swap places, and the next phase starts.
            GameState.turn = 1 - GameState.turn;
            GameState.homeTeam.facingLeft = !GameState.homeTeam.facingLeft;
            GameState.awayTeam.facingLeft = !GameState.awayTeam.facingLeft;
            GameState.deal(2, GameState.turn, 0, 1536);
            startPhase();
        }

        try {
            stopSound();
        } catch (Exception ignored) {
        }

    }

    public static boolean isPlayerAhead() {
        if(lastLevelCode == 99) {
            if(firstPlayer) {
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
        } else if(!firstPlayer && GameState.homeTeam.moveCount > GameState.awayTeam.moveCount || firstPlayer && (GameState.homeTeam.moveCount + bestScore2 > GameState.awayTeam.moveCount + bestTime || GameState.homeTeam.moveCount + bestScore2 == GameState.awayTeam.moveCount + bestTime && (flipped && bestScore2 > GameState.awayTeam.moveCount || !flipped && GameState.homeTeam.moveCount > bestTime))) {
            return true;
        } else {
            return false;
        }
    }

    private static void startPhase() {
        // Each call moves to the next phase. Phase 2 counts down from 45 minutes and phase 4 from
        // 15, while other phases start at 0.
        ++lastLevelCode;
        elapsedMs = 0L;
        minutes = lastLevelCode == 2 ? 45 : (lastLevelCode == 4 ? 15 : 0);
        seconds = 0;
        flagLeft = false;
        busy2 = false;
        debugEnabled = false;
        resetCounter = 0;
        // The limit for the first two phases is 45 plus a random extra of 2 up to 3 or 5 minutes,
        // depending on the phase; later phases use 15.
        elapsedMinutes = randomRange(2, lastLevelCode == 1 ? 3 : 5);
        elapsedSeconds = 0;
        timeLimit = lastLevelCode <= 2 ? 45 + elapsedMinutes : 15;
    }
}
