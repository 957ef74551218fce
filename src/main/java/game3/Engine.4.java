package game3;

public final class Engine {
    public static Engine[] sides;
    public static Engine activeSide2;
    public static Engine awayTeam;
    private Engine opponent;
    public static int animPhase;
    public boolean facingLeft;
    public static int stateActive = 1;
    public int moveCount;
    public Unit[] units = new Unit[11];
    public Unit ball;
    public int sideIndex;
    public int aiMode;
    public int direction = -1;
    public int offsetX;
    public int anchorX;
    public int gap;
    public int bestScore = -1;
    public int count;
    public int actionCode;
    public boolean finished;
    public static int turnCounter;
    public int formation;
    private static final int[] directionDeltas = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
    private int fallen;
    private int colCount;
    private byte[] tileFlags = new byte[693];
    private static byte[] cellData = new byte[21];
    private byte[] bounds = new byte[44];
    private int aimPriority = 0;
    public static int probeY;
    public static int resultX;
    public static int resultY;
    public boolean[] engaged = new boolean[11];
    public static int frameCounter;
    public static int lastResult;
    public static int focusIndex = -1;
    private int[] delays = new int[11];
    private boolean[] dead = new boolean[11];
    private static int[][] cellValues = new int[5][4];
    private int facing;
    private static int[][] offsets = new int[5][3];
    private static int[] bonusValues = new int[10];
    public static long elapsedTicks;
    private static boolean paused2;
    static Unit focusUnit;
    public static int aimTicks;
    private int[] commandWaits = new int[11];
    private static int aimX;
    private static int aimY2;
    private static int idleFrames;
    private long idleSince;
    public static int phase = -1;
    public static int attackMode = -1;
    private static boolean isRunning;
    public static int activeSide;
    private static Engine activeBoard;
    public static int activeSlot;
    protected static Unit activeUnit;
    private static int aimTargetX;
    private static int aimTargetY;
    public static int aimMode;
    private static int lastSubState = Engine.aimMode;
    private static int defaultMode = Engine.aimMode;
    public static int aimTicks2;
    private static boolean fireHeld;
    private static boolean canSwitch;
    private static boolean attackReady;
    public static int cursorX;
    public static int cursorY;
    private static int aimPosX;
    private static int aimPosY;
    public static boolean aimSet;
    public static int aimDirection;
    public static int lastLevel;
    public static boolean[] history = new boolean[10];
    public static boolean shotScored;
    public static long lastTick;
    public static boolean autoPlay = false;
    public static boolean active = false;
    public static int activeStep = 0;
    public static int burstCount;
    public static boolean aimLocked;
    public static boolean aimAtTarget2;
    public static int aimDelta;
    public static boolean autoPlay2 = false;
    public static Unit activeUnit2;
    public static boolean passCount2 = false;
    public static boolean aimLocked2;
    private int tempX;
    private int tempY;
    public static Unit leftPiece = null;
    public static Unit enemyFocus = null;
    public static Unit centerPiece = null;
    public static int eventType;
    public static int eventValue;
    public static int sideWidth = 1;
    public static boolean hasTarget;
    public static boolean blocked2;
    private static boolean hasFocus = false;
    public static byte setPieceType;
    public static boolean usePresetPosition;
    public static boolean allowInput = true;
    public static boolean flagged = false;
    public static boolean hintShown = false;
    public static boolean hintPending = false;
    public static boolean hintCleared = false;
    private static int savedEvent;
    static boolean suspended;
    public static boolean overlayShown;
    public static boolean overlayPending;

    /**
     * Advances one frame of the match state machine: the outer switch is keyed by phase and the
     * inner one by aimMode. aimTicks2 counts frames within the current aimMode. It is incremented
     * before dispatch, so a branch that resets it to 0 sees 1 on the next call. That is why the
     * "aimTicks2 == 1" checks run exactly once per entry into a mode.
     */
    public static boolean update2() {
        // This must be computed before the next two stores, which overwrite the previous-frame
        // copies. It is true on any frame where phase or aimMode differs from its value on the
        // last call.
        isRunning = attackMode != phase || lastSubState != aimMode;
        attackMode = phase;
        lastSubState = aimMode;
        aimTicks2++;
        switch (phase) {
            case 0:
                // penalty shootout: evaluate the last shot once its delay has passed
                if (GameCanvas.lastLevelCode == 99 && GameCanvas.frameTime > lastTick) {
                    Actor.controlsLocked = false;
                    if (Engine.shotScored) {
                        // lastLevel counts shots in the shootout, and its parity picks the side
                        // that took this one. sides[lastLevel % 2] gets the moveCount increment.
                        Engine.sides[lastLevel % 2].moveCount++;
                        GameCanvas.addEvent(animPhase);
                    }
                    // history holds one result per shot slot, indexed 0 to 9. Shots from 10 onward
                    // reuse the slots by lastLevel % 10.
                    history[lastLevel % 10] = Engine.shotScored;
                    // The value 2 means no winner yet. 0 and 1 name the winning side.
                    int winner = 2;
                    // Within the first ten shots, the later slots are filled with an alternating
                    // pattern that starts from this shot's result. Example: lastLevel 7 scored
                    // gives history[8] = true and history[9] = false. These projected slots are
                    // overwritten when those shots are really taken.
                    if (lastLevel < 10) {
                        boolean assumed = Engine.shotScored;
                        for (int i = lastLevel + 1; i < 10; i++) {
                            history[i] = assumed;
                            assumed = !assumed;
                        }
                        int ownGoals = 0;
                        int otherGoals = 0;
                        for (int i = 0; i < 10; i++) {
                            if (history[i]) {
                                if (i % 2 == activeSide) {
                                    ownGoals++;
                                } else {
                                    otherGoals++;
                                }
                            }
                        }
                        // A winner is declared early only when this shot's outcome agrees with the
                        // projected tally. A goal counts if activeSide leads. A miss counts if
                        // activeSide trails.
                        if (Engine.shotScored) {
                            if (ownGoals > otherGoals) {
                                winner = activeSide;
                            }
                        } else if (ownGoals < otherGoals) {
                            winner = 1 - activeSide;
                        }
                    } else if (lastLevel % 2 == 1 && history[lastLevel % 10] != history[lastLevel % 10 - 1]) {
                        if (Engine.shotScored) {
                            winner = activeSide;
                        } else {
                            winner = 1 - activeSide;
                        }
                    }
                    // No decision yet. Flipping animPhase and both teams' facingLeft hands the
                    // next kick to the other side, then lastLevel moves to the next shot.
                    if (winner == 2) {
                        animPhase = 1 - animPhase;
                        activeSide2.facingLeft = !activeSide2.facingLeft;
                        Engine.awayTeam.facingLeft = !Engine.awayTeam.facingLeft;
                        applyCommand(8, animPhase, 106496, 0);
                        lastLevel++;
                    } else {
                        if (GameCanvas.overlayFlag) {
                            GameCanvas.updateCamera2();
                        }
                        applyCommand(9, animPhase, Actor.player.posX, Actor.player.posY);
                        GameCanvas.frameDelay = 106;
                        // The counter saturates at 255 instead of growing without bound.
                        if (GameCanvas.lastSavedValue < 255) {
                            GameCanvas.lastSavedValue++;
                        }
                    }
                }
                return false;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Screen coordinates are refreshed before any mode below reads sprite or camera
                // positions.
                Engine.activeBoard.updateScreenCoords();
                switch (aimMode) {
                    case 0:
                        // aimTicks2 = 200 acts as an "intro finished" marker. Every exit path
                        // below jumps straight to 200, and the block at the "aimTicks2 == 200"
                        // check then acts on it in the same frame.
                        if (GameCanvas.gameMode == 6 && phase == 1) {
                            if (hasFocus && (eventType == 11 || blocked2 && eventType == 29)) {
                                if (aimTicks2 == 19) {
                                    hasTarget = true;
                                    hasFocus = false;
                                }
                            } else if (eventType != 33 && eventType != 41 && eventType != 9 && allowInput) {
                                if (aimTicks2 == 20) {
                                    allowInput = true;
                                }
                                phase = 2;
                                aimTicks2 = 200;
                            } else if (!allowInput) {
                                hasFocus = false;
                                flagged = false;
                                blocked2 = false;
                                phase = 2;
                                aimTicks2 = 200;
                            }
                        } else if (GameCanvas.gameMode == 2 && phase == 1 && aimTicks2 == 20) {
                            phase = 2;
                            aimTicks2 = 200;
                        }
                        if (phase != 7 && phase != 6) {
                            if (phase == 8 && GameCanvas.lastLevelCode != 99) {
                                if (aimTicks2 >= 50) {
                                    aimTicks2 = 200;
                                    if (centerPiece != null) {
                                        centerPiece = null;
                                    }
                                }
                            } else if (phase == 8 && GameCanvas.lastLevelCode == 99 && lastLevel != 0) {
                                if (aimTicks2 >= 50) {
                                    aimTicks2 = 200;
                                }
                            } else if (phase == 1 && GameCanvas.gameMode != 6) {
                                // In phase 1 outside gameMode 6, the intro can be skipped with the
                                // held mask after 10 frames. Without autoPlay it ends by itself at
                                // 150. With autoPlay it runs until the count reaches 200 on its
                                // own.
                                if (aimTicks2 >= 10 && GameCanvas.isHeld(8448)) {
                                    aimTicks2 = 200;
                                } else if (aimTicks2 >= 150 && !autoPlay) {
                                    aimTicks2 = 200;
                                }
                            } else if (phase != 1 && aimTicks2 >= 25) {
                                aimTicks2 = 200;
                            }
                        } else if (aimTicks2 >= 50) {
                            aimTicks2 = 200;
                        }
                        if (phase == 1 && aimTicks2 == 5 && GameCanvas.gameMode != 6) {
                            GameCanvas.playSound2(0);
                        }
                        // While active is set, the intro never hands over, even at 200.
                        if (aimTicks2 == 200 && !active) {
                            // Phases 6 and 7, and phase 8 outside the shootout, leave through
                            // beginTransition(1). Phases 1 and 2, and phase 8 when paused or with
                            // the overlay, go straight to aimMode 4 and skip mode 3's substitution
                            // check. Everything else waits in mode 3.
                            if (phase != 7 && phase != 6 && (phase != 8 || GameCanvas.lastLevelCode == 99)) {
                                if (phase != 2 && phase != 1 && (phase != 8 || !GameCanvas.paused)
                                        && (phase != 8 || !GameCanvas.overlayFlag)) {
                                    aimMode = 3;
                                } else {
                                    aimMode = 4;
                                }
                            } else {
                                beginTransition(1);
                            }
                            // Reset so the next mode counts its own frames from 0.
                            aimTicks2 = 0;
                            if (phase == 7 || phase == 6) {
                                GameCanvas.moveTo(false, GameCanvas.cameraX2, GameCanvas.cameraY2, 0, 0);
                            }
                        }
                        // After the first 5 frames, the shooter is refreshed and the actors are
                        // re-placed on the player position every frame. This is not done in the
                        // shootout or while Actor.busy is set.
                        if (aimTicks2 >= 5 && Unit.shooter != null && GameCanvas.lastLevelCode != 99 && !Actor.busy) {
                            Unit.shooter.refresh();
                            Actor.placeAt(Actor.player.posX, Actor.player.posY);
                        }
                        return false;
                    case 1:
                        if (active) {
                            // Frame 9 positions the marker once. The marker's action and its y
                            // offset of ±5120 (20 units at 256 per unit) depend on leftPiece.kind,
                            // or on there being no leftPiece.
                            if (aimTicks2 == 9) {
                                if (phase == 6) {
                                    if (enemyFocus != null) {
                                        Actor.marker.posX = enemyFocus.posX;
                                        Actor.marker.posY = -88064;
                                        Actor.marker.setAction(4, true);
                                    }
                                } else {
                                    int keepPiece = 0;
                                    int markerOffset = 0;
                                    if (leftPiece != null) {
                                        if (leftPiece.kind == 0) {
                                            Actor.marker.setAction(activeSide == animPhase ? 9 : 11, true);
                                            markerOffset = -5120;
                                            keepPiece = 1;
                                        } else if (leftPiece.kind == 1) {
                                            if (phase == 7 && leftPiece.level > 1) {
                                                Actor.marker.setAction(7, true);
                                            } else {
                                                Actor.marker.setAction(5, true);
                                            }
                                            markerOffset = 5120;
                                        } else if (leftPiece.kind == 2) {
                                            Actor.marker.setAction(2, true);
                                            markerOffset = 5120;
                                        }
                                    } else {
                                        Actor.marker.setAction(activeSide == animPhase ? 9 : 11, true);
                                        markerOffset = -5120;
                                    }
                                    // In phase 7 the marker sits on leftPiece itself, so phase 7
                                    // requires leftPiece to be non-null here.
                                    if (phase == 7) {
                                        Actor.marker.posX = leftPiece.posX;
                                        Actor.marker.posY = leftPiece.posY + markerOffset;
                                    } else {
                                        Actor.marker.posX = aimTargetX;
                                        Actor.marker.posY = aimTargetY + markerOffset;
                                        // Outside the shootout, a phase 8 piece of kind 1 or 2 is
                                        // moved onto the aim target. A kind 0 piece (keepPiece
                                        // set) keeps its position.
                                        if (phase == 8 && GameCanvas.lastLevelCode != 99 && leftPiece != null && keepPiece == 0) {
                                            leftPiece.posX = aimTargetX;
                                            leftPiece.posY = aimTargetY;
                                        }
                                    }
                                }
                                GameCanvas.followActor(true, Actor.marker);
                                GameCanvas.updateCamera(true);
                                announcePhase(phase);
                            }
                            // Frame 16 check: if more than 3 of the penalised team's 11 units have
                            // a non-zero state, moveCount is forced to 0 for that side and 3 for
                            // the other. lastLevelCode becomes 100 and command 9 is issued.
                            // Resetting kind to 0 keeps the mode 4 cleanup from raising its level
                            // again.
                            if (aimTicks2 == 16 && leftPiece != null && leftPiece.level > 1) {
                                int side = leftPiece.team.sideIndex;
                                int stopped = 0;
                                for (int i = 0; i < 11; i++) {
                                    if (Engine.sides[side].units[i].state != 0) {
                                        stopped++;
                                    }
                                }
                                if (stopped > 3) {
                                    Engine.sides[side].moveCount = 0;
                                    Engine.sides[1 - side].moveCount = 3;
                                    GameCanvas.lastLevelCode = 100;
                                    applyCommand(9, animPhase, Actor.marker.posX, Actor.marker.posY);
                                    leftPiece.kind = 0;
                                }
                            }
                        } else {
                            // The held mask jumps straight to frame 37, which is handled in the
                            // same call.
                            if (GameCanvas.isHeld(8448)) {
                                aimTicks2 = 37;
                                GameCanvas.resetAnimation();
                            }
                            if (aimTicks2 == 37) {
                                // A pending change exists when countsB differs from baseCounts for
                                // the selected side. That case takes priority over the sound-on
                                // pointer scene and the plain transition.
                                if (phase <= 9 && GameCanvas.selectedIndex != -1
                                        && GameCanvas.countsB[GameCanvas.selectedIndex] != GameCanvas.baseCounts[GameCanvas.selectedIndex]) {
                                    aimMode = 12;
                                    defaultMode = 4;
                                } else if (GameCanvas.soundOn) {
                                    aimMode = 2;
                                    GameCanvas.resetAnimation();
                                } else {
                                    beginTransition(4);
                                }
                                aimTicks2 = 0;
                            }
                        }
                        return false;
                    case 2:
                        {
                            int showCard = 0;
                            int moveCamera = 0;
                            // The pointer x is mirrored by which side activeSide2 plays on. These
                            // are fixed-point values, 256 per unit.
                            Actor.pointer.posX = activeSide2.sideIndex == animPhase ? -25600 : 43520;
                            Actor.pointer.posY = -91136;
                            // Frame 1 of the pointer scene picks the reaction and message once.
                            // Later frames only tick the card and wait for frame 50 or the held
                            // mask.
                            if (!active && aimTicks2 == 1) {
                                if (phase == 1) {
                                    GameCanvas.followActor(true, Actor.pointer);
                                    GameCanvas.updateCamera(true);
                                    if (GameCanvas.randomRange(0, 1) > 0) {
                                        Actor.pointer.setAction(9, false);
                                        GameCanvas.errorMessage = GameCanvas.texts[368];
                                    } else {
                                        Actor.pointer.setAction(16, false);
                                        GameCanvas.errorMessage = GameCanvas.texts[369];
                                    }
                                    GameCanvas.resetAnimation();
                                } else {
                                    if (activeSide == activeSide2.sideIndex) {
                                        if (centerPiece == null) {
                                            // Jumping to 50 ends the scene on this same call.
                                            aimTicks2 = 50;
                                        } else {
                                            Actor.pointer.setAction(12, false);
                                            GameCanvas.errorMessage = GameCanvas.texts[370];
                                            moveCamera = 1;
                                            showCard = 1;
                                            GameCanvas.resetAnimation();
                                        }
                                    } else {
                                        if (leftPiece != null && leftPiece.kind == 0) {
                                            aimTicks2 = 50;
                                        } else {
                                            moveCamera = 1;
                                            // Reaction 10 or 11 is the default. A kind 1 piece may
                                            // turn it into 15, a kind 2 piece into 13, and with no
                                            // leftPiece but an enemyFocus it is always 14. The
                                            // reaction number doubles as the pointer action and
                                            // selects the message text.
                                            int reaction = 10 + GameCanvas.randomRange(0, 1);
                                            if (leftPiece != null) {
                                                if (leftPiece.kind == 1) {
                                                    if (GameCanvas.randomRange(0, 9) < 5) {
                                                        reaction = 10 + GameCanvas.randomRange(0, 1);
                                                    } else {
                                                        reaction = 15;
                                                    }
                                                } else if (leftPiece.kind == 2) {
                                                    if (GameCanvas.randomRange(0, 9) < 5) {
                                                        reaction = 10 + GameCanvas.randomRange(0, 1);
                                                    } else {
                                                        reaction = 13;
                                                    }
                                                }
                                            } else if (enemyFocus != null) {
                                                reaction = 14;
                                            }
                                            switch (reaction) {
                                                case 10:
                                                case 11:
                                                    GameCanvas.errorMessage = GameCanvas.texts[373 + (GameCanvas.randomRange(0, 6) > 0 ? 1 : 0)];
                                                    break;
                                                case 13:
                                                    GameCanvas.errorMessage = GameCanvas.texts[371];
                                                    break;
                                                case 14:
                                                    GameCanvas.errorMessage = GameCanvas.texts[372];
                                                    break;
                                                case 15:
                                                    GameCanvas.errorMessage = GameCanvas.texts[376];
                                                    break;
                                                default:
                                                    break;
                                            }
                                            Actor.pointer.setAction(reaction, false);
                                            GameCanvas.resetAnimation();
                                        }
                                        showCard = 1;
                                    }
                                    if (showCard != 0) {
                                        // The card is offset from the pointer by -23040 or +7680,
                                        // mirrored by side, and then given a velocity from
                                        // Unit.setSpeed.
                                        Actor.badgeCard.posX = Actor.pointer.posX - (activeSide2.sideIndex == animPhase ? 23040 : -7680);
                                        Actor.badgeCard.posY = Actor.pointer.posY + 512;
                                        Actor.badgeCard.facing = 2;
                                        Actor.badgeCard.flipX = true;
                                        Actor.badgeCard.setAnim(80);
                                        Unit.setSpeed(384, 2);
                                        Actor.badgeCard.velX = Unit.deltaX;
                                        Actor.badgeCard.velY = Unit.deltaY;
                                    }
                                    if (moveCamera != 0) {
                                        int cameraOffset = activeSide2.sideIndex == animPhase ? -7680 : 7680;
                                        GameCanvas.drawSprite(Actor.pointer.posX + cameraOffset, Actor.pointer.posY, 0);
                                        GameCanvas.moveTo(true, GameCanvas.spriteX, GameCanvas.spriteY, -1, -1);
                                        GameCanvas.updateCamera(true);
                                    }
                                }
                            }
                            // The card is ticked every frame of this mode, not only on the frame
                            // it was launched.
                            Actor.badgeCard.tick();
                            if (!active && GameCanvas.isHeld(8448)) {
                                aimTicks2 = 50;
                            }
                            // Phase 1 enters aimMode 5 with aimTicks2 = 10000. Mode 5 compares
                            // against 10000 plus a frame count, so 10030 means 30 frames after
                            // entry.
                            if (aimTicks2 == 50) {
                                if (phase == 1) {
                                    GameCanvas.resetCamera();
                                    GameCanvas.updateCamera(true);
                                    aimTicks2 = 10000;
                                    aimMode = 5;
                                    GameCanvas.resetAnimation();
                                } else {
                                    beginTransition(4);
                                    aimTicks2 = 0;
                                }
                            }
                            if (active && activeStep == 8) {
                                GameCanvas.resetCamera();
                                GameCanvas.updateCamera(true);
                            }
                            return false;
                        }
                    case 3:
                        // In the shootout the wait is skipped by forcing frame 50 immediately.
                        if (phase == 8 && GameCanvas.lastLevelCode == 99) {
                            aimTicks2 = 50;
                        }
                        if (aimTicks2 == 50) {
                            if (phase <= 9 && GameCanvas.selectedIndex != -1
                                    && GameCanvas.countsB[GameCanvas.selectedIndex] != GameCanvas.baseCounts[GameCanvas.selectedIndex]) {
                                beginTransition(12);
                            } else {
                                aimMode = 4;
                            }
                            aimTicks2 = 0;
                        }
                        return false;
                    case 4:
                        // Setup runs unless this is phase 1, or phase 4 with keepSelection, in
                        // which case the camera path further down runs. gameMode 2 and aimLocked
                        // always force setup.
                        if (phase != 1 && (phase != 4 || !GameCanvas.keepSelection) || GameCanvas.gameMode == 2 || aimLocked) {
                            aimLocked = false;
                            GameCanvas.keepSelection = false;
                            GameCanvas.holdTime = 0;
                            GameCanvas.bonusLimit = 0;
                            GameCanvas.isDemo = false;
                            Actor.controlsLocked = false;
                            // leftPiece is released here: level above 1 marks it with state 1, and
                            // its kind is cleared. This happens only when not active, or at
                            // activeStep 8 while active.
                            if ((active && activeStep == 8 || !active) && leftPiece != null) {
                                if (leftPiece.level > 1) {
                                    leftPiece.state = 1;
                                }
                                leftPiece.kind = 0;
                                leftPiece = null;
                            }
                            if (phase <= 9 && GameCanvas.selectedIndex != -1) {
                                // Each entry beyond baseCounts pairs two choiceIndices slots of
                                // that side's block of 6. Example: countsB 3 and baseCounts 1 give
                                // i = 0 and 1, swapping entries 3 with 0 and 4 with 1 of the
                                // block. Resetting countsB afterwards keeps modes 1 and 3 from
                                // seeing the change again.
                                for (int i = 0; i < GameCanvas.countsB[GameCanvas.selectedIndex] - GameCanvas.baseCounts[GameCanvas.selectedIndex]; i++) {
                                    GameCanvas.swapCards(GameCanvas.selectedIndex,
                                            GameCanvas.choiceIndices[6 * GameCanvas.selectedIndex + i + 6 - GameCanvas.countsB[GameCanvas.selectedIndex]],
                                            GameCanvas.choiceIndices[6 * GameCanvas.selectedIndex + i + 3 - GameCanvas.countsB[GameCanvas.selectedIndex]]);
                                }
                                for (int i = 0; i < 11; i++) {
                                    Engine.sides[GameCanvas.selectedIndex].units[i].clear();
                                }
                                GameCanvas.countsB[GameCanvas.selectedIndex] = GameCanvas.baseCounts[GameCanvas.selectedIndex];
                                GameCanvas.selectedIndex = -1;
                            }
                            activeSide2.chooseReceiver(true);
                            // Phases 3 to 5 animate with 40, phases 6 to 8 with 0, and phases 1
                            // and 2 do not animate here.
                            if (phase != 3 && phase != 4 && phase != 5) {
                                if (phase == 6 || phase == 7 || phase == 8) {
                                    animateUnits(0);
                                }
                            } else {
                                animateUnits(40);
                            }
                            Actor.placeAt(aimTargetX, aimTargetY);
                            if (phase != 1 && phase != 2) {
                                if (phase == 3) {
                                    // findNearestUnit receives cell coordinates here, converted by
                                    // toCell from the fixed-point target.
                                    int cellX = Engine.activeBoard.toCell(aimTargetX);
                                    int cellY = Engine.activeBoard.toCell(aimTargetY);
                                    activeSlot = Engine.activeBoard.findNearestUnit(cellX, cellY, true);
                                    (activeUnit = Engine.activeBoard.units[activeSlot]).posX = aimTargetX;
                                    activeUnit.posY = aimTargetY;
                                    activeUnit.facing = aimTargetY < 0 ? 4 : 0;
                                    Actor.player.posZ = 8448;
                                    Actor.player.velX = 0;
                                    Actor.player.velY = 0;
                                    Actor.player.velZ = 0;
                                    Actor.hasOverride = true;
                                } else if (phase == 4) {
                                    activeSlot = 0;
                                    (activeUnit = Engine.activeBoard.units[activeSlot]).posX = aimTargetX + (activeSide == animPhase ? -5120 : 5120);
                                    activeUnit.posY = aimTargetY;
                                    activeUnit.facing = activeSide == animPhase ? 2 : 6;
                                } else if (phase == 5) {
                                    // The search starts at slot 6 or slot 8, chosen at random.
                                    activeSlot = findFreeUnit(activeSide, GameCanvas.randomRange(0, 1) == 0 ? 6 : 8, 0, -1);
                                    (activeUnit = Engine.activeBoard.units[activeSlot]).posX = aimTargetX;
                                    activeUnit.posY = aimTargetY + (aimTargetY < 0 ? -5120 : 3840);
                                    activeUnit.facing = aimTargetY < 0 ? 4 : 0;
                                } else if (phase != 6 && phase != 7) {
                                    if (phase == 8) {
                                        if (GameCanvas.lastLevelCode == 99) {
                                            // shootout: line both teams up on the halfway line
                                            for (int i = 0; i < 11; i++) {
                                                if (i != 0 || activeSide2 == Engine.activeBoard) {
                                                    activeSide2.units[i].posX = -2560;
                                                    activeSide2.units[i].posY = -50 + i * 10 << 8;
                                                    activeSide2.units[i].facing = 2;
                                                    activeSide2.units[i].apply(true);
                                                }
                                                if (i != 0 || Engine.awayTeam == Engine.activeBoard) {
                                                    Engine.awayTeam.units[i].posX = 2560;
                                                    Engine.awayTeam.units[i].posY = -50 + i * 10 << 8;
                                                    Engine.awayTeam.units[i].facing = 2;
                                                    Engine.awayTeam.units[i].apply(true);
                                                }
                                            }
                                            activeSlot = findActivePlayer(activeSide);
                                        } else {
                                            // Outfield units 1 to 10 with state 0 are clamped in x
                                            // to a band, mirrored by side, and turned to face
                                            // along x toward ±135168.
                                            Object previous = null;
                                            for (int i = 0; i < 2; i++) {
                                                for (int j = 1; j < 11; j++) {
                                                    Unit unit;
                                                    if ((unit = Engine.sides[i].units[j]).state == 0) {
                                                        if (activeSide == animPhase) {
                                                            unit.posX = GameCanvas.clamp(unit.posX, -135168, 76288);
                                                            unit.facing = Unit.angleOf(135168, 0);
                                                        } else {
                                                            unit.posX = GameCanvas.clamp(unit.posX, -76288, 135168);
                                                            unit.facing = Unit.angleOf(-135168, 0);
                                                        }
                                                        unit.apply(true);
                                                    }
                                                }
                                            }
                                            activeSlot = findFreeUnit(activeSide, 10, 0, -1);
                                        }
                                        (activeUnit = Engine.activeBoard.units[activeSlot]).posX = aimTargetX + (activeSide == animPhase ? -5120 : 5120);
                                        activeUnit.posY = aimTargetY;
                                        activeUnit.facing = activeSide == animPhase ? 2 : 6;
                                    }
                                } else {
                                    int goalX;
                                    int heading;
                                    // heading is the 8-direction angle from the target toward x =
                                    // ±520 (times 256) at y = 0. facingDir is its opposite.
                                    // Example: heading 2 gives facingDir 6.
                                    int facingDir = (heading = Unit.angleOf(((goalX = 1 - activeSide == animPhase ? -520 : 520) << 8) - aimTargetX, 0 - aimTargetY)) + 4
                                            & 7;
                                    if (phase == 6) {
                                        activeSlot = findFreeUnit(activeSide, 6, 0, -1);
                                    } else {
                                        activeSlot = -1;
                                        // The start slot falls in 6 to 10. Example: x & 3 = 3 and
                                        // y & 1 = 1 gives 10. The scan wraps from 10 back to 6, so
                                        // it needs at least one of units 6 to 10 with state 0.
                                        activeSlot = 6 + (aimTargetX & 3) + (aimTargetY & 1);
                                        while (Engine.activeBoard.units[activeSlot].state != 0) {
                                            activeSlot = activeSlot == 10 ? 6 : activeSlot + 1;
                                        }
                                        if (activeSlot == -1) {
                                            activeSlot = findFreeUnit(activeSide, 8, 0, -1);
                                        }
                                    }
                                    activeUnit = Engine.activeBoard.units[activeSlot];
                                    // The taker stands 5120 behind the target when |y| exceeds
                                    // 76800 (300 units), otherwise 10240. Direction 5 doubles that
                                    // offset.
                                    if (GameCanvas.absValue(aimTargetY) > 76800) {
                                        Unit.setVelocity(5120, facingDir);
                                    } else {
                                        Unit.setVelocity(10240, facingDir);
                                    }
                                    if (facingDir == 5) {
                                        Unit.deltaX <<= 1;
                                        Unit.deltaY <<= 1;
                                    }
                                    activeUnit.posX = aimTargetX + Unit.deltaX;
                                    activeUnit.posY = aimTargetY + Unit.deltaY;
                                    activeUnit.facing = heading;
                                    int distance;
                                    // free kick close enough to goal: build a defensive wall
                                    if ((activeSide == animPhase && aimTargetX > 0 || activeSide != animPhase && aimTargetX < 0)
                                            && (distance = GameCanvas.approxLength((goalX << 8) - aimTargetX, 0 - aimTargetY)) >> 8 <= 470) {
                                        // Wall size: 3 when farther than 320 units. Otherwise 5
                                        // for heading 2 or 6, 3 for heading 0 or 4, and 4 for the
                                        // diagonals.
                                        if (distance >> 8 > 320) {
                                            burstCount = 3;
                                        } else if (heading != 2 && heading != 6) {
                                            if (heading != 0 && heading != 4) {
                                                burstCount = 4;
                                            } else {
                                                burstCount = 3;
                                            }
                                        } else {
                                            burstCount = 5;
                                        }
                                        int defender = 1 - activeSide;
                                        // limitStep leaves the wall anchor in resultX/resultY,
                                        // which the placement below reads.
                                        limitStep(92, goalX << 8, 0, aimTargetX, aimTargetY);
                                        // The radius is computed only once. Setting autoPlay2
                                        // skips this block on later set pieces until it is
                                        // cleared.
                                        if (!autoPlay2) {
                                            GameCanvas.drawSprite(resultX, resultY, 0);
                                            int wallScreenX = GameCanvas.spriteX;
                                            int wallScreenY = GameCanvas.spriteY;
                                            GameCanvas.drawSprite(aimTargetX, aimTargetY, 0);
                                            int dx = Math.abs(GameCanvas.spriteX - wallScreenX);
                                            int dy = Math.abs(GameCanvas.spriteY - wallScreenY);
                                            int radius;
                                            int spread = (radius = Math.max(dx >> 1, dy)) * GameCanvas.approxDistance(256, GameCanvas.approxDistance(256, 256)) >> 8;
                                            // The sum of distances from (dx, dy) to the two points
                                            // (±spread, 0) is compared with 4·radius. That is a
                                            // test against an ellipse with those foci and a
                                            // semi-major axis of 2·radius. The radius grows one
                                            // step at a time up to 110, or shrinks down to 60,
                                            // until the test flips.
                                            if (GameCanvas.approxDistance(dx - spread, dy) + GameCanvas.approxDistance(dx + spread, dy) > radius << 2) {
                                                for (; radius < 110
                                                        && GameCanvas.approxDistance(dx - spread, dy) + GameCanvas.approxDistance(dx + spread, dy) >= radius << 2; radius++, spread = radius
                                                        * GameCanvas.approxDistance(256, GameCanvas.approxDistance(256, 256)) >> 8) {}
                                            } else {
                                                for (; radius > 60 && GameCanvas.approxDistance(dx - spread, dy) + GameCanvas.approxDistance(dx + spread, dy) <= radius << 2; radius--, spread = radius
                                                        * GameCanvas.approxDistance(256, GameCanvas.approxDistance(256, 256)) >> 8) {}
                                            }
                                            // Subtraction binds tighter than the shift, so this is
                                            // (radius - 2) · 2. Example: radius 80 gives 156.
                                            aimDelta = radius - 2 << 1;
                                            autoPlay2 = true;
                                        }
                                        int slot;
                                        // The first wall unit stands on the anchor. Each further
                                        // unit takes the next free slot below the previous one.
                                        int firstSlot = slot = findFreeUnit(defender, 10, 0, -1);
                                        Engine.sides[defender].units[slot].posX = resultX;
                                        Engine.sides[defender].units[slot].posY = resultY;
                                        Engine.sides[defender].units[slot].placed = true;
                                        int sideStep = 2;
                                        // sideStep flips before each use, so units alternate
                                        // between facingDir - 2 and facingDir + 2. The spacing is
                                        // 1536 · ((i >> 1) + 1): 1536 for i = 0 and 1, 3072 for i
                                        // = 2 and 3. Adding 8 keeps the sum non-negative before
                                        // the mask.
                                        for (int i = 0; i < burstCount - 1; i++) {
                                            sideStep = -sideStep;
                                            slot = findFreeUnit(defender, slot - 1, 0, -1);
                                            Unit.setVelocity(1536 * ((i >> 1) + 1), facingDir + sideStep + 8 & 7);
                                            Engine.sides[defender].units[slot].posX = Engine.sides[defender].units[firstSlot].posX + Unit.deltaX;
                                            Engine.sides[defender].units[slot].posY = Engine.sides[defender].units[firstSlot].posY + Unit.deltaY;
                                            Engine.sides[defender].units[slot].placed = true;
                                        }
                                    } else {
                                        // burstCount 0 records that no wall was built.
                                        burstCount = 0;
                                    }
                                    if (canPass()) {
                                        prepareNextUnit();
                                    }
                                }
                            } else {
                                // Phases 1 and 2 are kick-offs: the board is reinitialised, then
                                // the taker is chosen.
                                reinitialize();
                                if (GameCanvas.gameMode == 6 && usePresetPosition) {
                                    // Preset set pieces copy the position of unit 8 or 9. Type 4
                                    // reads it from the away team and switches activeBoard to it,
                                    // so later reads of activeBoard use that team.
                                    if (setPieceType == 3) {
                                        aimTargetX = activeSide2.units[8].posX;
                                        aimTargetY = activeSide2.units[8].posY;
                                        activeSlot = findFreeUnit(activeSide, 8, -1, -1);
                                    } else if (setPieceType == 2) {
                                        aimTargetX = activeSide2.units[9].posX;
                                        aimTargetY = activeSide2.units[9].posY;
                                        activeSlot = findFreeUnit(activeSide, 9, -1, -1);
                                    } else if (setPieceType == 4) {
                                        aimTargetX = Engine.awayTeam.units[9].posX;
                                        aimTargetY = Engine.awayTeam.units[9].posY;
                                        activeSlot = findFreeUnit(1, 9, -1, -1);
                                        Engine.activeBoard = Engine.awayTeam;
                                    }
                                    Actor.placeAt(aimTargetX, aimTargetY);
                                } else {
                                    activeSlot = findFreeUnit(activeSide, 10, -1, -1);
                                }
                                activeUnit = Engine.activeBoard.units[activeSlot];
                                // Set pieces in gameMode 6 below type 11 offset the taker by 1280
                                // on one axis. Other kick-offs place a partner at x = 0 and, when
                                // facingLeft, three opposing units.
                                if (GameCanvas.gameMode == 6 && setPieceType < 11) {
                                    activeUnit.posX = aimTargetX + (activeSide == animPhase ? -1280 : 0);
                                    activeUnit.posY = aimTargetY + (activeSide == animPhase ? 0 : -1280);
                                    activeUnit.facing = activeSide == animPhase ? 2 : 4;
                                } else {
                                    activeUnit.posX = aimTargetX;
                                    activeUnit.posY = aimTargetY + (activeSide == animPhase ? 1280 : -1280);
                                    activeUnit.facing = activeSide == animPhase ? 0 : 4;
                                    // The partner is the next free slot below the taker.
                                    int partner = findFreeUnit(activeSide, activeSlot - 1, -1, -1);
                                    Engine.activeBoard.units[partner].posX = 0;
                                    Engine.activeBoard.units[partner].posY = activeSide == animPhase ? -5376 : 8448;
                                    Engine.activeBoard.units[partner].facing = activeSide == animPhase ? 4 : 0;
                                    if (Engine.activeBoard.facingLeft && (GameCanvas.gameMode != 6 || eventType > 12)) {
                                        int first = findFreeUnit(1 - activeSide, 10, -1, -1);
                                        Engine.sides[1 - activeSide].units[first].posX = Engine.activeBoard.facingLeft ? 7680 : -7680;
                                        Engine.sides[1 - activeSide].units[first].posY = Engine.activeBoard.facingLeft ? -18944 : 18944;
                                        Engine.sides[1 - activeSide].units[first].facing = Engine.sides[1 - activeSide].units[first].defaultFacing;
                                        int second = findFreeUnit(1 - activeSide, first - 1, -1, -1);
                                        Engine.sides[1 - activeSide].units[second].posX = Engine.activeBoard.facingLeft ? 7680 : -7680;
                                        Engine.sides[1 - activeSide].units[second].posY = Engine.activeBoard.facingLeft ? 20480 : -20480;
                                        Engine.sides[1 - activeSide].units[second].facing = Engine.sides[1 - activeSide].units[second].defaultFacing;
                                        int third = findFreeUnit(1 - activeSide, second - 1, -1, -1);
                                        Engine.sides[1 - activeSide].units[third].posX = Engine.activeBoard.facingLeft ? 25600 : -25600;
                                        Engine.sides[1 - activeSide].units[third].posY = 0;
                                        Engine.sides[1 - activeSide].units[third].facing = Engine.sides[1 - activeSide].units[third].defaultFacing;
                                    }
                                    if (GameCanvas.mode == 4 && GameCanvas.gameMode == 0) {
                                        GameCanvas.playSound2(3);
                                    }
                                }
                            }
                            activeUnit.reset();
                            updateTurn();
                            // This runs only for side 1, outside gameMode 6, while ballRef is
                            // unplaced and its priority is below 23040. ballRef is then moved to
                            // the limitStep(100, …) result toward the opposite x.
                            if (activeSide == 1 && Unit.ballRef != null && GameCanvas.gameMode != 6 && !Unit.ballRef.placed && Unit.ballRef.priority < 23040) {
                                limitStep(100, (1 - activeSide == animPhase ? -520 : 520) << 8, 0, aimTargetX, aimTargetY);
                                Unit.ballRef.posX = resultX;
                                Unit.ballRef.posY = resultY;
                            }
                            // Kick-offs restore the default facing of all 22 units, undoing any
                            // facing set above.
                            if (phase == 1 || phase == 2) {
                                for (int i = 0; i < 11; i++) {
                                    activeSide2.units[i].facing = activeSide2.units[i].defaultFacing;
                                    Engine.awayTeam.units[i].facing = Engine.awayTeam.units[i].defaultFacing;
                                }
                            }
                            resetBattleState();
                            Actor.busy = false;
                            // gameMode 3 skips this hand-off. Otherwise aiMode 0 stops the taker,
                            // phase 8 stops the opponent's ball unit, and any other case lets the
                            // opponent choose a receiver.
                            if (GameCanvas.gameMode != 3) {
                                if (Engine.activeBoard.aiMode == 0) {
                                    activeUnit.stop();
                                } else if (phase == 8) {
                                    Engine.activeBoard.opponent.ball.stop();
                                } else {
                                    Engine.activeBoard.opponent.chooseReceiver(false);
                                }
                            }
                            if (!active) {
                                GameCanvas.resetCamera();
                                GameCanvas.updateCamera(true);
                                // The base of 10000 makes mode 5's thresholds count frames from
                                // this point.
                                aimTicks2 = 10000;
                                passCount2 = false;
                                aimLocked2 = false;
                                // Own-side phase 1 kick-offs with sound on show the pointer scene
                                // first. Mode 2 counts from 0 and later enters mode 5 with the
                                // same 10000 base.
                                if (GameCanvas.soundOn && phase == 1 && activeSide == activeSide2.sideIndex) {
                                    aimTicks2 = 0;
                                    aimMode = 2;
                                } else {
                                    aimMode = 5;
                                }
                                GameCanvas.resetAnimation();
                                if (phase == 8 && Engine.activeBoard.aiMode == 1) {
                                    if (Engine.activeBoard.facingLeft) {
                                        GameCanvas.moveTo(false, 2127, 626, 12, -1);
                                    } else {
                                        GameCanvas.moveTo(false, 645, 1130, 12, -1);
                                    }
                                }
                            }
                            // eventType 44 is set by phase 10, which stores the previous event in
                            // savedEvent. This block restores a state from it: event 7 maps to 6,
                            // and event 11 with set piece type 3 maps to 19.
                            if (GameCanvas.gameMode == 6 && activeSide == 0 && eventType == 44) {
                                if (savedEvent == 2) {
                                    setState(savedEvent, sideWidth == 0 ? 404 : 420);
                                } else if (savedEvent == 4) {
                                    setState(savedEvent, 405);
                                } else if (savedEvent == 7) {
                                    setState(6, 406);
                                } else if (savedEvent == 11) {
                                    if (setPieceType == 3) {
                                        setState(19, 422);
                                    } else {
                                        setState(savedEvent, 408);
                                    }
                                } else if (savedEvent == 14) {
                                    setState(savedEvent, 420);
                                } else if (savedEvent == 16) {
                                    setState(savedEvent, 421);
                                } else if (savedEvent == 19) {
                                    setState(savedEvent, 422);
                                } else if (savedEvent == 9) {
                                    setState(savedEvent, 412);
                                }
                            }
                            return true;
                        }
                        // Reached only without setup: phase 1 pans the camera between two venue
                        // points, and phase 4 with keepSelection changes state.
                        if (phase == 1) {
                            int fromX = GameCanvas.venue == 0 ? 480 : GameCanvas.venue == 1 ? 448 : 2096;
                            int fromY = GameCanvas.venue == 0 ? 480 : GameCanvas.venue == 1 ? 480 : 96;
                            int toX = GameCanvas.venue == 0 ? 736 : GameCanvas.venue == 1 ? 656 : 2336;
                            int toY = GameCanvas.venue == 0 ? 400 : GameCanvas.venue == 1 ? 400 : 160;
                            // A negative player x reverses the pan, so it runs toward the other
                            // end.
                            if (Actor.player.posX < 0) {
                                int swapX = fromX;
                                fromX = toX;
                                toX = swapX;
                                int swapY = fromY;
                                fromY = toY;
                                toY = swapY;
                            }
                            GameCanvas.moveTo(true, fromX, fromY, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.moveTo(false, toX, toY, 3, -1);
                            GameCanvas.setScreen(2, 2);
                            GameCanvas.errorMessage = null;
                            GameCanvas.messageIndex = 364;
                            // Picks one of the texts starting at 364.
                            GameCanvas.messageIndex = 364 + GameCanvas.randomRange(0, 3);
                            GameCanvas.errorMessage = GameCanvas.texts[GameCanvas.messageIndex];
                            GameCanvas.resetAnimation();
                            GameCanvas.refreshScreen();
                            applyCommand(18, activeSide, 0, 1536);
                        } else {
                            GameCanvas.enterState(2);
                            GameCanvas.scheduleState(107);
                        }
                        return true;
                    case 5:
                        // aiMode 0 waits for input. Any other aiMode runs the timed branch further
                        // down.
                        if (Engine.activeBoard.aiMode == 0) {
                            if (phase != 1 && phase != 2) {
                                if (phase == 8) {
                                    setStage(8);
                                } else if (phase != 7 && phase != 6) {
                                    // Phases 3 to 5 move on after 30 frames (10030) or any held
                                    // key.
                                    if (aimTicks2 > 10030 || GameCanvas.hasAnyHeld()) {
                                        if (phase == 5) {
                                            startBattle();
                                        } else if (phase == 4) {
                                            focusUnit = Engine.activeBoard.units[findFreeUnit(activeSide, 3, 11, 1)];
                                        } else if (activeUnit.canStep(activeUnit.facing, 4)) {
                                            focusUnit = Engine.activeBoard.units[Unit.targetIndex];
                                        } else {
                                            int nearest = Engine.activeBoard.findNearestUnit(aimTargetX, aimTargetY, true);
                                            focusUnit = Engine.activeBoard.units[nearest];
                                        }
                                        aimTicks = 0;
                                        // Phase 5 is handled by startBattle, so only the other
                                        // phases take the cursor and enter mode 6.
                                        if (phase != 5) {
                                            cursorX = focusUnit.posX;
                                            cursorY = focusUnit.posY;
                                            // drawSprite is called only for the spriteX/spriteY it
                                            // leaves, which replace the world cursor.
                                            GameCanvas.drawSprite(cursorX, cursorY, 0);
                                            cursorX = GameCanvas.spriteX;
                                            cursorY = GameCanvas.spriteY;
                                            aimAtTarget2 = false;
                                            aimTicks2 = 10000;
                                            aimMode = 6;
                                        }
                                        if (phase != 5) {
                                            GameCanvas.moveTo(false, cursorX, cursorY, 12, -1);
                                        }
                                    }
                                } else if (canPass()) {
                                    aimLocked2 = false;
                                    if (GameCanvas.isHeld(768)) {
                                        startBattle();
                                    } else if (GameCanvas.isHeld(1024)) {
                                        setStage(8);
                                    } else if (GameCanvas.isHeld(2048)) {
                                        setStage(8);
                                        passCount2 = true;
                                    }
                                } else {
                                    startBattle();
                                }
                            } else {
                                // In gameMode 6, sideWidth 0 or 1 drops straight back to phase 0.
                                if (GameCanvas.gameMode == 6 && (sideWidth == 0 || sideWidth == 1)) {
                                    phase = 0;
                                    return false;
                                }
                                // The receiver is the next free slot below the taker.
                                int receiver = findFreeUnit(activeSide, activeUnit.slot - 1, 0, -1);
                                focusUnit = Engine.activeBoard.units[receiver];
                                // Phase 2 moves the opposing team's unit 10 to y = -22000 on every
                                // frame of this mode.
                                if (phase == 2) {
                                    if (Engine.activeBoard == Engine.awayTeam) {
                                        activeSide2.units[10].posY = -22000;
                                    } else {
                                        Engine.awayTeam.units[10].posY = -22000;
                                    }
                                }
                                if (GameCanvas.isHeld(256)) {
                                    Unit.shotPower = 0;
                                    activeUnit.fireAt(activeUnit.team.units[receiver].posX, activeUnit.team.units[receiver].posY, -1);
                                }
                            }
                        } else {
                            if (phase == 2) {
                                if (Engine.activeBoard == Engine.awayTeam) {
                                    activeSide2.units[10].posY = -22000;
                                } else {
                                    Engine.awayTeam.units[10].posY = -22000;
                                }
                            }
                            // The timed wait lasts 45 frames in phase 8, 25 in phase 3 and 55
                            // otherwise. The held mask 256 ends it early except in phase 8, and
                            // gameMode 6 ends it at once.
                            if (aimTicks2 <= (phase == 8 ? 10045 : phase == 3 ? 10025 : 10055) && (!GameCanvas.isHeld(256) || phase == 8)
                                    && GameCanvas.gameMode != 6) {
                                if (aimSet) {
                                    // aimDirection is updated only after aimSet. The first
                                    // matching mask wins.
                                    if (GameCanvas.isHeld(64)) {
                                        aimDirection = -1;
                                    } else if (GameCanvas.isHeld(4)) {
                                        aimDirection = 1;
                                    } else if (GameCanvas.isHeld(1) || GameCanvas.isHeld(16)) {
                                        aimDirection = 0;
                                    }
                                }
                            } else {
                                setStage(11);
                            }
                        }
                        return false;
                    case 6:
                        // Stepping the focus between units happens outside phase 5 and without
                        // aimLocked2. Otherwise the branch below moves a free aim point.
                        if (phase != 5 && !aimLocked2) {
                            int stepDir = -1;
                            // When several masks are held, the later check wins, so mask 4
                            // overrides the others.
                            if (GameCanvas.isHeld(1)) {
                                stepDir = 1;
                            }
                            if (GameCanvas.isHeld(16)) {
                                stepDir = 5;
                            }
                            if (GameCanvas.isHeld(64)) {
                                stepDir = 7;
                            }
                            if (GameCanvas.isHeld(4)) {
                                stepDir = 3;
                            }
                            // The focus changes only when canStep finds a unit in that direction.
                            // Unit.targetIndex is read right after that call.
                            if (stepDir != -1 && focusUnit.canStep(stepDir, 4)) {
                                focusUnit = Engine.activeBoard.units[Unit.targetIndex];
                            }
                            cursorX = focusUnit.posX;
                            cursorY = focusUnit.posY;
                            GameCanvas.drawSprite(cursorX, cursorY, 0);
                            cursorX = GameCanvas.spriteX;
                            cursorY = GameCanvas.spriteY;
                            // The screen cursor is kept at least at 120, 160.
                            cursorX = Math.max(120, cursorX);
                            cursorY = Math.max(160, cursorY);
                            GameCanvas.moveTo(false, cursorX, cursorY, 12, -1);
                            GameCanvas.drawIcon(cursorX, cursorY);
                            // The aim point is taken from the sprite position left by these calls
                            // and scaled to world units by 256.
                            aimPosX = GameCanvas.spriteX << 8;
                            aimPosY = GameCanvas.spriteY << 8;
                            if (phase != 3) {
                                Unit.shotMode = 2;
                                Unit.shotPower = 0;
                                // shotSpeed is the aim distance divided by 10240 (40 units).
                                // Example: 102400 gives 10.
                                Unit.shotSpeed = GameCanvas.approxLength(aimPosX - Actor.player.posX, aimPosY - Actor.player.posY) / 10240;
                            }
                            // Attack buttons are honoured only in phases 7 and 8, with a shooter
                            // that reports ready.
                            attackReady = (phase == 8 || phase == 7) && Unit.shooter != null && Unit.shooter.isReady();
                            if (fireHeld && GameCanvas.isHeld(256) || canSwitch && GameCanvas.isHeld(512)
                                    || canSwitch && activeUnit != null && activeUnit.slot == 0 && GameCanvas.isHeld(1024)
                                    || attackReady && GameCanvas.isHeld(1024) || attackReady && GameCanvas.isHeld(2048) && phase == 7) {
                                // Mask 256 fires at once (shotMode 1). Mask 512, or 1024 for slot
                                // 0, starts charging in stage 10. 1024 otherwise, or 2048, goes to
                                // stage 8, and 2048 also sets passCount2.
                                if (GameCanvas.isHeld(256)) {
                                    Unit.shotMode = 1;
                                    setStage(7);
                                } else if (!GameCanvas.isHeld(512) && (activeUnit == null || activeUnit.slot != 0 || !GameCanvas.isHeld(1024))) {
                                    if (GameCanvas.isHeld(1024)) {
                                        setStage(8);
                                    } else if (GameCanvas.isHeld(2048)) {
                                        setStage(8);
                                        passCount2 = true;
                                    }
                                } else {
                                    setStage(10);
                                }
                            }
                        } else {
                            int targetX = GameCanvas.shotX;
                            int targetY = GameCanvas.shotY;
                            int step = -1;
                            // The first matching mask wins. Two diagonals move 3072 on each axis,
                            // the other two 1024, and straight moves 2048.
                            if (GameCanvas.keyDown(16385)) {
                                targetY = GameCanvas.shotY - 3072;
                                targetX = GameCanvas.shotX + 3072;
                                step = 0;
                            } else if (GameCanvas.keyDown(65552)) {
                                targetX = GameCanvas.shotX - 3072;
                                targetY = GameCanvas.shotY + 3072;
                                step = 4;
                            } else if (GameCanvas.keyDown(131136)) {
                                step = 6;
                                targetY = GameCanvas.shotY - 1024;
                                targetX = GameCanvas.shotX - 1024;
                            } else if (GameCanvas.keyDown(32772)) {
                                targetX = GameCanvas.shotX + 1024;
                                targetY = GameCanvas.shotY + 1024;
                                step = 2;
                            } else if (GameCanvas.keyDown(2)) {
                                step = 1;
                                targetX = GameCanvas.shotX + 2048;
                            } else if (GameCanvas.keyDown(128)) {
                                step = 7;
                                targetY = GameCanvas.shotY - 2048;
                            } else if (GameCanvas.keyDown(8)) {
                                targetY = GameCanvas.shotY + 2048;
                                step = 3;
                            } else if (GameCanvas.keyDown(32)) {
                                step = 5;
                                targetX = GameCanvas.shotX - 2048;
                            }
                            // allowed stays 0 unless a rule below accepts the point, so a rejected
                            // move leaves shotX/shotY unchanged.
                            int allowed = 0;
                            int forward;
                            // Phase 5 accepts points within 148480 (580 units) of the player and
                            // beyond maxAltitude in |x|.
                            if (phase == 5 && GameCanvas.approxLength(targetX - Actor.player.posX, targetY - Actor.player.posY) < 148480
                                    && GameCanvas.absValue(targetX) > GameCanvas.maxAltitude) {
                                forward = 1;
                                allowed = forward;
                            } else if (aimLocked2) {
                                // With aimLocked2, on the attacking half the point must lie beyond
                                // the nearer of the target's |x| and maxAltitude. Elsewhere it
                                // must lie forward of the target.
                                if (activeSide == animPhase && aimTargetX > 0 || activeSide != animPhase && aimTargetX < 0) {
                                    allowed = GameCanvas.absValue(targetX) > Math.min(GameCanvas.absValue(aimTargetX), GameCanvas.maxAltitude) ? 1 : 0;
                                } else {
                                    forward = activeSide == animPhase && targetX > aimTargetX || activeSide != animPhase && targetX < aimTargetX ? 1 : 0;
                                    allowed = forward;
                                }
                            }
                            if (allowed != 0) {
                                GameCanvas.shotX = targetX;
                                GameCanvas.shotY = targetY;
                                // keep the target inside the pitch
                                if (GameCanvas.absValue(targetX) > 135168) {
                                    GameCanvas.shotX = targetX < 0 ? -135168 : 135168;
                                    if (step == 0) {
                                        GameCanvas.shotY += 1024;
                                    } else if (step == 4) {
                                        GameCanvas.shotY -= 1024;
                                    }
                                }
                                if (GameCanvas.absValue(targetY) > 86016) {
                                    GameCanvas.shotY = targetY < 0 ? -86016 : 86016;
                                    if (step == 0) {
                                        GameCanvas.shotX -= 1024;
                                    } else if (step == 4) {
                                        GameCanvas.shotX += 1024;
                                    }
                                }
                            }
                            GameCanvas.dragLength = GameCanvas.approxLength(GameCanvas.shotX - Actor.player.posX, GameCanvas.shotY - Actor.player.posY);
                            GameCanvas.drawSprite(GameCanvas.shotX, GameCanvas.shotY, 0);
                            GameCanvas.pendingX = GameCanvas.spriteX;
                            GameCanvas.pendingY = GameCanvas.spriteY;
                            GameCanvas.pendingView = true;
                            GameCanvas.moveTo(false, GameCanvas.pendingX, GameCanvas.pendingY, 12, -1);
                            // One speed unit per 9898 of drag, with a minimum of 1. Example: 49490
                            // gives 5. Mode 11 multiplies shotPower by the same 9898.
                            int speed = GameCanvas.dragLength / 9898;
                            Unit.shotMode = 7;
                            Unit.shotPower = 0;
                            Unit.shotSpeed = speed == 0 ? 1 : speed;
                            aimPosX = GameCanvas.shotX;
                            aimPosY = GameCanvas.shotY;
                            if (!GameCanvas.isHeld(256) && !GameCanvas.isHeld(512)) {
                                if (canPass() && GameCanvas.isHeld(3072)) {
                                    aimStepCheck();
                                }
                            } else {
                                // Near the centre band (|shotY| < 32896), the release point is
                                // jittered by 4 to 6 units on each axis.
                                if (GameCanvas.absValue(GameCanvas.shotY) < 32896) {
                                    int spreadX = GameCanvas.randomRange(4, 6);
                                    aimPosX = GameCanvas.randomRange(GameCanvas.shotX - (spreadX << 8), GameCanvas.shotX + (spreadX << 8));
                                    int spreadY = GameCanvas.randomRange(4, 6);
                                    aimPosY = GameCanvas.randomRange(GameCanvas.shotY - (spreadY << 8), GameCanvas.shotY + (spreadY << 8));
                                }
                                Actor.cue.setAction(43, false);
                                if (GameCanvas.isHeld(256)) {
                                    // aimPos was copied before shotX/shotY are reset here, so the
                                    // shot still uses the aimed point. pendingRelease is set only
                                    // for mask 256, which makes mode 11 fire instead of run.
                                    GameCanvas.shotX = Engine.awayTeam.facingLeft ? -106496 : 106496;
                                    GameCanvas.shotY = 256;
                                    GameCanvas.pendingRelease = true;
                                    setStage(10);
                                } else if (GameCanvas.isHeld(512)) {
                                    setStage(10);
                                    GameCanvas.shotX = Engine.awayTeam.facingLeft ? -106496 : 106496;
                                    GameCanvas.shotY = 256;
                                }
                            }
                        }
                        return false;
                    case 7:
                        if (GameCanvas.atTarget) {
                            // With passCount2 and canPass, the taker is offset along activeUnit2's
                            // facing by a tenth of the distance to x = ±520, and stage 13 starts
                            // from frame 0.
                            if (passCount2 && canPass()) {
                                int goalX = 1 - activeSide == animPhase ? -520 : 520;
                                int offsetY = 0;
                                Unit.setVelocity(GameCanvas.approxLength((goalX << 8) - aimTargetX, 0 - aimTargetY) / 10, activeUnit2.facing);
                                activeUnit.isFloating = false;
                                activeUnit.setPosition(aimTargetX + Unit.deltaX, aimTargetY + Unit.deltaY, true);
                                setStage(13);
                                aimTicks2 = 0;
                            } else {
                                setStage(11);
                            }
                        } else if (phase != 5 && !aimLocked2) {
                            // The += runs only when power is below the cap, so an odd value such
                            // as 11 becomes 13 and is clamped to 12.
                            if (Unit.shotMode == 3 && GameCanvas.keyDown(1024) && Unit.shotPower < 12 && (Unit.shotPower += 2) > 12) {
                                Unit.shotPower = 12;
                            }
                        } else if (Unit.shotMode == 7 && (GameCanvas.keyDown(512) || GameCanvas.keyDown(256)) && Unit.shotPower < 15 && (Unit.shotPower += 2) > 15) {
                            Unit.shotPower = 15;
                        }
                        return true;
                    case 8:
                        if (GameCanvas.atTarget) {
                            setStage(9);
                        }
                        return false;
                    case 9:
                        if (phase != 7 && phase != 6 || !GameCanvas.isHeld(768)) {
                            if (GameCanvas.isHeld(1024)) {
                                setStage(10);
                            }
                            return false;
                        }
                        aimStepCheck();
                        return false;
                    case 10:
                        // charge the shot while the button is held
                        if (Unit.shotMode == 2) {
                            if (!GameCanvas.keyDown(512) && (activeUnit == null || activeUnit.slot != 0 || !GameCanvas.keyDown(1024)) || Unit.shotPower >= 12) {
                                setStage(7);
                            } else if ((Unit.shotPower += 2) > 12) {
                                Unit.shotPower = 12;
                            }
                        } else if (Unit.shotMode == 3) {
                            if (GameCanvas.keyDown(1024) && Unit.shotPower < 12) {
                                if ((Unit.shotPower += 2) > 12) {
                                    Unit.shotPower = 12;
                                }
                            } else {
                                aimAtTarget2 = false;
                                setStage(7);
                            }
                        } else if (Unit.shotMode == 7) {
                            if (!GameCanvas.keyDown(512) && !GameCanvas.keyDown(256) && (activeUnit == null || activeUnit.slot != 0 || !GameCanvas.keyDown(1024))
                                    || Unit.shotPower >= 15) {
                                // shotMode 7 enters mode 7 directly with a camera move onto the
                                // active unit, instead of going through setStage.
                                aimMode = 7;
                                GameCanvas.moveTo(false, activeUnit.drawX, activeUnit.drawY, 48, activeUnit.facing);
                            } else if ((Unit.shotPower += 2) > 15) {
                                Unit.shotPower = 15;
                            }
                        }
                        return true;
                    case 11:
                        if (Engine.activeBoard.aiMode == 0) {
                            // The helper unit from a pass combination is released before the shot.
                            if (passCount2 && activeUnit2 != null) {
                                activeUnit2.action = -1;
                                activeUnit2 = null;
                            }
                            if (Unit.shotMode == 1) {
                                if (phase == 3) {
                                    activeUnit.runTo(aimPosX, aimPosY, 0);
                                } else {
                                    // Targets farther than 66560 (260 units) are replaced by the
                                    // player position plus the setVelocityTo(256, …) result scaled
                                    // by 256.
                                    if (GameCanvas.approxLength(aimPosX - Actor.player.posX, aimPosY - Actor.player.posY) > 66560) {
                                        Unit.setVelocityTo(256, aimPosX - Actor.player.posX, aimPosY - Actor.player.posY);
                                        aimPosX = Actor.player.posX + (Unit.deltaX << 8);
                                        aimPosY = Actor.player.posY + (Unit.deltaY << 8);
                                    }
                                    activeUnit.fireAt(aimPosX, aimPosY, -1);
                                }
                            } else if (Unit.shotMode == 2) {
                                // Power is 10240 per shotPower step, applied to the aim vector
                                // reduced by 16.
                                int power = 10240 * Unit.shotPower;
                                int offsetY = 0;
                                Unit.setVelocityTo(power, aimPosX - Actor.player.posX >> 4, aimPosY - Actor.player.posY >> 4);
                                activeUnit.runTo(Actor.player.posX + Unit.deltaX, Actor.player.posY + Unit.deltaY, 0);
                            } else if (Unit.shotMode == 7) {
                                // pendingRelease, set when mask 256 released the aim, fires the
                                // unit. Otherwise it runs. The flag is cleared once used.
                                int power = 9898 * Unit.shotPower;
                                if (GameCanvas.pendingRelease) {
                                    Unit.setVelocityTo(power, aimPosX - Actor.player.posX >> 8, aimPosY - Actor.player.posY >> 8);
                                    activeUnit.fireAt(Actor.player.posX + Unit.deltaX, Actor.player.posY + Unit.deltaY, -1);
                                    GameCanvas.pendingRelease = false;
                                } else {
                                    Unit.setVelocityTo(power, aimPosX - Actor.player.posX >> 8, aimPosY - Actor.player.posY >> 8);
                                    activeUnit.runTo(Actor.player.posX + Unit.deltaX, Actor.player.posY + Unit.deltaY, 0);
                                }
                            } else if (Unit.shotMode == 3) {
                                if (passCount2) {
                                    passCount2 = false;
                                    int curve = 18;
                                    // A pass combination nudges the slider by 18, toward -18 when
                                    // it is less than 45 past sliderBase.
                                    if (GameCanvas.sliderPos - GameCanvas.sliderBase < 45) {
                                        curve = -18;
                                    }
                                    GameCanvas.sliderPos += curve;
                                }
                                // The angle scales linearly to 13312 at full power 12. Example:
                                // shotPower 6 gives 6656.
                                activeUnit.setAngle(13312 * Unit.shotPower / 12);
                            }
                            // Clearing both values makes the next aim start from zero.
                            Unit.shotMode = 0;
                            Unit.shotSpeed = 0;
                        } else {
                            // Computer-controlled side: the trail command depends on the phase.
                            Engine board = Engine.activeBoard;
                            int slot = activeUnit.slot;
                            board.commandWaits[slot] = 0;
                            if (phase != 1 && phase != 2) {
                                if (phase == 8) {
                                    Engine.activeBoard.addTrailPoint(activeUnit.slot, 4, -1, -1, GameCanvas.randomRange(0, 11776));
                                } else if (phase == 5 && GameCanvas.randomRange(0, 10) != 0) {
                                    if (activeUnit.canStep(activeUnit.facing, 1)) {
                                        Engine.activeBoard.addTrailPoint(activeUnit.slot, 3, Unit.stepX, Unit.stepY, 5120);
                                    } else {
                                        Engine.activeBoard.addTrailPoint(activeUnit.slot, 3, aimTargetX > 0 ? 121856 : -121856, 0, 5120);
                                    }
                                } else if (phase == 4) {
                                    if (GameCanvas.randomRange(0, 7) != 0) {
                                        Engine.activeBoard.addTrailPoint(activeUnit.slot, 3, GameCanvas.randomRange(-100, 100) << 8, GameCanvas.randomRange(-250, 250) << 8, 5120);
                                    } else {
                                        Actor target = Engine.activeBoard.units[GameCanvas.randomRange(2, 3)];
                                        Engine.activeBoard.addTrailPoint(activeUnit.slot, 2, target.posX, target.posY, 0);
                                    }
                                } else if (phase == 3) {
                                    // The unit tries turning left, then right, then straight. The
                                    // trail point uses Unit.stepX/stepY as left by those canStep
                                    // calls.
                                    if (!activeUnit.canStep(activeUnit.facing - 1 & 7, 0) && !activeUnit.canStep(activeUnit.facing + 1 & 7, 0)) {
                                        activeUnit.canStep(activeUnit.facing, 0);
                                    }
                                    Engine.activeBoard.addTrailPoint(activeUnit.slot, 3, Unit.stepX, Unit.stepY, 0);
                                } else if (activeUnit.isReady()) {
                                    if (GameCanvas.randomRange(0, 9) <= 5) {
                                        Engine.activeBoard.addTrailPoint(activeUnit.slot, 4, -1, -1, GameCanvas.randomRange(0, 13312));
                                    } else {
                                        activeUnit.canStep(activeUnit.facing, 0);
                                        Engine.activeBoard.addTrailPoint(activeUnit.slot, 2, Unit.stepX, Unit.stepY, 0);
                                    }
                                } else {
                                    activeUnit.canStep(activeUnit.facing, 1);
                                    Engine.activeBoard.addTrailPoint(activeUnit.slot, 3, Unit.stepX, Unit.stepY, 5120);
                                }
                            } else {
                                // In gameMode 6, set piece type 4 returns to phase 0 instead of
                                // playing a pass.
                                if (GameCanvas.gameMode == 6 && setPieceType == 4) {
                                    phase = 0;
                                    return false;
                                }
                                activeUnit.action = 9;
                                // The pass goes to the next free unit below the taker.
                                Engine.activeBoard.addTrailPoint(activeUnit.slot, 2, activeUnit.team.units[findFreeUnit(activeSide, activeUnit.slot - 1, 0, -1)].posX,
                                        activeUnit.team.units[findFreeUnit(activeSide, activeUnit.slot - 1, 0, -1)].posY, 0);
                            }
                        }
                        return false;
                    case 12:
                        // substitution scene
                        if (!active && aimTicks2 == 1) {
                            Actor.pointer.posX = GameCanvas.selectedIndex == animPhase ? -5120 : 5120;
                            Actor.pointer.posY = -91136;
                            Actor.marker.posX = 0;
                            Actor.marker.posY = -91136;
                            Actor.badgeCard.posX = Actor.pointer.posX / 2;
                            Actor.badgeCard.posY = -91136;
                            Actor.badgeCard.velX = Actor.badgeCard.velY = 0;
                            GameCanvas.followActor(true, Actor.marker);
                            GameCanvas.updateCamera(true);
                            Actor.pointer.setAction(8, false);
                            Actor.marker.setAction(10, false);
                            Actor.badgeCard.setAction(255, true);
                            Actor.badgeCard.visible = false;
                            // The entering unit comes from choiceIndices entry 5 - baseCounts of
                            // the side's block of 6. Example: baseCounts 0 uses entry 5, and 1
                            // uses entry 4. It enters from one of two fixed spots.
                            Unit substitute = Engine.sides[GameCanvas.selectedIndex].units[GameCanvas.choiceIndices[6 * GameCanvas.selectedIndex + 5 - GameCanvas.baseCounts[GameCanvas.selectedIndex]]];
                            if (GameCanvas.randomRange(0, 9) < 5) {
                                substitute.posX = 2560;
                                substitute.posY = -73216;
                                substitute.action = 29;
                                substitute.hidden = false;
                            } else {
                                substitute.posX = -17920;
                                substitute.posY = -57856;
                                substitute.animDx = -2;
                                substitute.animDy = -11;
                                substitute.action = 30;
                                substitute.hidden = false;
                            }
                            Engine.sides[GameCanvas.selectedIndex].engaged[GameCanvas.choiceIndices[6 * GameCanvas.selectedIndex + 5 - GameCanvas.baseCounts[GameCanvas.selectedIndex]]] = true;
                            GameCanvas.resetAnimation();
                        }
                        if (aimTicks2 == 75) {
                            beginTransition(4);
                            aimTicks2 = 0;
                        }
                        if (active && activeStep == 8) {
                            GameCanvas.drawSprite(aimTargetX, aimTargetY, 0);
                            GameCanvas.moveTo(true, GameCanvas.spriteX, GameCanvas.spriteY, 1, -1);
                            GameCanvas.updateCamera(true);
                        }
                        Actor.badgeCard.tick();
                        return false;
                    case 13:
                        activeUnit.tick();
                        // At frame 3 the helper animates, an effect spawns at the offset point,
                        // and the shot executes in stage 11.
                        if (aimTicks2 == 3) {
                            activeUnit2.setAnim(11);
                            int goalX = 1 - activeSide == animPhase ? -520 : 520;
                            int offsetY = 0;
                            Unit.setVelocity(GameCanvas.approxLength((goalX << 8) - aimTargetX, 0 - aimTargetY) / 10, activeUnit2.facing);
                            Actor.spawnEffect(5, aimTargetX + Unit.deltaX, aimTargetY + Unit.deltaY, 0, -1, -1);
                            activeUnit2.tick();
                            activeUnit.isFloating = true;
                            setStage(11);
                        }
                        return true;
                    case 14:
                        if (active && activeStep == 1) {
                            GameCanvas.followActor(true, activeUnit);
                            GameCanvas.updateCamera(true);
                        }
                        if (active && activeStep == 8) {
                            // The assignment toggles passCount2. Turning it on prepares the next
                            // unit. Turning it off releases the helper and puts the player back on
                            // the aim target.
                            if (passCount2 = !passCount2) {
                                prepareNextUnit();
                            } else if (activeUnit2 != null) {
                                activeUnit2.action = -1;
                                activeUnit2 = null;
                                Actor.player.posX = aimTargetX;
                                Actor.player.posY = aimTargetY;
                            }
                        }
                        // Without active, the mode lasts one frame and then returns to mode 5 with
                        // the 10000 base.
                        if (!active && aimTicks2 == 1) {
                            aimTicks2 = 10000;
                            aimMode = 5;
                        }
                        return true;
                    case 15:
                        GameCanvas.pendingView = true;
                        if (GameCanvas.atTarget) {
                            aimMode = 6;
                        }
                        return false;
                    case 16:
                        if (active && activeStep == 8) {
                            GameCanvas.resetCamera();
                            GameCanvas.updateCamera(true);
                            aimTicks2 = 10000;
                        }
                        return true;
                    default:
                        return true;
                }
            case 9:
                switch (aimMode) {
                    case 0:
                        if (Actor.player.velX == 0 && Actor.player.velY == 0 && !autoPlay) {
                            GameCanvas.moveTo(false, 1171, 806, 3, -1);
                        }
                        if (aimTicks2 >= 5 && Unit.shooter != null) {
                            Unit.shooter.refresh();
                            Actor.placeAt(Actor.player.posX, Actor.player.posY);
                        }
                        // The round-over sound plays once, at frame 50.
                        if (aimTicks2 == 50 && GameCanvas.isRoundOver()) {
                            GameCanvas.playSound2(8);
                        }
                        return false;
                    default:
                        return false;
                }
            case 10:
                // The current event is stored so that mode 4 can restore a matching state after
                // event 44.
                savedEvent = eventType;
                setState(44, 426);
                break;
            case 11:
                if (GameCanvas.venue == 0) {
                    GameCanvas.moveTo(false, 2224, 512, 4, -1);
                } else if (GameCanvas.venue == 1) {
                    GameCanvas.moveTo(false, 1760, 144, 4, -1);
                } else if (GameCanvas.venue == 2) {
                    GameCanvas.moveTo(false, 1952, 336, 4, -1);
                }
                applyCommand(12, animPhase, 0, 0);
                aimTicks2 = 0;
                GameCanvas.hasBonusStarted = false;
                // The bonus timer restarts at 100 with each camera stage.
                GameCanvas.bonusTimer = 100;
                Actor.banner.setAction(0, true);
                return false;
            case 12:
                {
                    int skipped = 0;
                    // Mask 4352 skips to the next camera stage without waiting for the move to
                    // finish.
                    if (GameCanvas.isHeld(4352)) {
                        skipped = 1;
                    }
                    if (skipped != 0 || GameCanvas.atTarget) {
                        if (GameCanvas.venue == 0) {
                            GameCanvas.moveTo(true, 1584, 256, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.moveTo(false, 1456, 288, 4, -1);
                        } else if (GameCanvas.venue == 1) {
                            GameCanvas.moveTo(true, 560, 464, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.moveTo(false, 784, 400, 4, -1);
                        } else if (GameCanvas.venue == 2) {
                            GameCanvas.moveTo(true, 512, 512, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.moveTo(false, 672, 448, 4, -1);
                        }
                        applyCommand(13, animPhase, 0, 0);
                        aimTicks2 = 0;
                        GameCanvas.hasBonusStarted = false;
                        GameCanvas.bonusTimer = 100;
                        Actor.banner.setAction(0, true);
                    }
                    return false;
                }
            case 13:
                {
                    int skipped = 0;
                    if (GameCanvas.isHeld(4352)) {
                        skipped = 1;
                    }
                    if (skipped != 0 || GameCanvas.atTarget) {
                        if (GameCanvas.venue == 2) {
                            GameCanvas.moveTo(true, 2224, 96, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.moveTo(false, 2368, 160, 3, -1);
                            applyCommand(14, animPhase, 0, 0);
                            aimTicks2 = 0;
                        } else if (GameCanvas.venue == 1) {
                            GameCanvas.moveTo(true, 1670, 288, 6, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.moveTo(false, 1670, 400, 3, -1);
                            applyCommand(15, animPhase, 0, 0);
                        } else if (GameCanvas.venue == 0) {
                            GameCanvas.moveTo(true, 768, 416, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.moveTo(false, 768, 688, 3, -1);
                            applyCommand(15, animPhase, 0, 0);
                            aimTicks2 = 0;
                        }
                    }
                    return false;
                }
            case 14:
                {
                    int skipped = 0;
                    if (GameCanvas.isHeld(4352)) {
                        skipped = 1;
                    }
                    if (skipped != 0 || GameCanvas.atTarget) {
                        GameCanvas.moveTo(true, 1670, 208, 6, -1);
                        GameCanvas.updateCamera(true);
                        GameCanvas.moveTo(false, 1670, 400, 3, -1);
                        applyCommand(15, animPhase, 0, 0);
                        aimTicks2 = 0;
                    }
                    return false;
                }
            case 15:
                {
                    int skipped = 0;
                    if (GameCanvas.isHeld(4352)) {
                        skipped = 1;
                    }
                    if (GameCanvas.venue != 0 && aimTicks2 == 100) {
                        Actor.flash.setAction(2, false);
                    }
                    // The line-up waits 200 frames, or 220 at venues other than 0, unless skipped.
                    if (skipped != 0 || aimTicks2 >= 200 + (GameCanvas.venue == 0 ? 0 : 20)) {
                        int lineY = -75776;
                        int dirSign = GameCanvas.flipped ? -1 : 1;
                        // line both teams up before kick-off
                        if (GameCanvas.venue != 0) {
                            int lineCount = 0;
                            for (int i = 0; i < 11; i++) {
                                Unit home;
                                (home = activeSide2.units[i]).posX = 210 + (11 - home.slot) * 10 << 8;
                                home.posY = lineY;
                                home.velZ = 0;
                                home.velY = 0;
                                home.velX = 0;
                                home.accelZ = 0;
                                home.accelY = 0;
                                home.accelX = 0;
                                Unit away;
                                (away = Engine.awayTeam.units[i]).posX = 210 + (11 - away.slot) * 10 << 8;
                                away.posY = lineY + 2560;
                                away.velZ = 0;
                                away.velY = 0;
                                away.velX = 0;
                                away.accelZ = 0;
                                away.accelY = 0;
                                away.accelX = 0;
                            }
                            Actor.marker.posX = 0;
                            Actor.marker.posY = -75776;
                            Actor.marker.setAction(0, false);
                            applyCommand(17, animPhase, 0, 0);
                            GameCanvas.setScreen(0, 2);
                            aimTicks2 = 0;
                            GameCanvas.moveTo(true, 1152, 560, 0, -1);
                            GameCanvas.updateCamera(true);
                        } else {
                            for (int i = 0; i < 11; i++) {
                                Unit home;
                                (home = activeSide2.units[i]).posX = dirSign * (12 - home.slot) * 10 << 8;
                                home.posY = lineY;
                                home.velZ = 0;
                                home.velY = 0;
                                home.velX = 0;
                                home.accelZ = 0;
                                home.accelY = 0;
                                home.accelX = 0;
                                home.apply(true);
                                Unit away;
                                (away = Engine.awayTeam.units[i]).posX = -dirSign * (12 - away.slot) * 10 << 8;
                                away.posY = lineY;
                                away.velZ = 0;
                                away.velY = 0;
                                away.velX = 0;
                                away.accelZ = 0;
                                away.accelY = 0;
                                away.accelX = 0;
                                away.apply(true);
                            }
                            Actor.marker.posX = 0;
                            Actor.marker.posY = -75776;
                            Actor.marker.setAction(0, false);
                            applyCommand(17, animPhase, 0, 0);
                            GameCanvas.setScreen(0, 2);
                            aimTicks2 = 0;
                            GameCanvas.moveTo(true, 700, 823, 0, -1);
                            GameCanvas.updateCamera(true);
                        }
                    }
                    return false;
                }
            case 16:
                if (aimTicks2 >= 822 || GameCanvas.isHeld(4352)) {
                    // A first skip before frame 425 only jumps to 425. Finishing needs frame 822
                    // or a skip held after 425.
                    if (aimTicks2 < 425) {
                        aimTicks2 = 425;
                    } else {
                        reinitialize();
                        applyCommand(2, animPhase, 0, 1536);
                    }
                }
                return false;
            case 17:
                // At frame 80 the camera restarts its pan, except at venue 0.
                if (GameCanvas.venue != 0 && aimTicks2 == 80) {
                    GameCanvas.moveTo(true, 700, 823, 0, -1);
                    GameCanvas.updateCamera(true);
                    GameCanvas.moveTo(false, 1020, 697, 2, -1);
                }
                if (aimTicks2 >= 280 || GameCanvas.isHeld(4352)) {
                    applyCommand(16, animPhase, 0, 0);
                    GameCanvas.moveTo(true, 685, 1112, 0, -1);
                    GameCanvas.updateCamera(true);
                }
                return false;
            default:
                break;
        }
        return false;
    }
}
