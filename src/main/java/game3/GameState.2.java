package game3;

/**
 * One team's formation, control and command state; the statics hold match-wide state shared by
 * both teams. teams is indexed by sideIndex, and side 2 means no side holds the ball.
 */
public final class GameState
{

    public static GameState teams[];
    public static GameState homeTeam;
    public static GameState awayTeam;
    private GameState partner;
    public boolean defendsLeft;
    public static int firstSide = 0;
    public static int secondSide = 1;
    public int score;
    public Unit players[] = new Unit[11];
    public Unit goalkeeper;
    public int sideIndex;
    public int controlType;
    public int attackState = -1;
    public int formation;
    public int tactic;
    public int kit;
    public int rating;
    private static final int DIRECTION_OFFSETS[] = {
        -1, -1, 0, 1, 1, 1, 0, -1, -1, -1
    };
    private int cachedX;
    private int cachedY;
    private byte layoutData[] = new byte[693];
    private static byte sharedData[] = new byte[21];
    private byte profileData[] = new byte[44];
    private int updateCounter = 0;
    public static int globalCounter;
    public boolean ready[] = new boolean[11];
    private boolean pressing;
    public static int viewX;
    public static int viewY;
    private boolean assigned[] = new boolean[11];
    private static int routeTable[][] = new int[10][3];
    private static int zoneTable[][] = new int[8][3];
    private static int rowBuffer[] = new int[10];
    private int offsideLine;
    public static long lastSwitchTime;
    private static boolean autoSwitch;
    public static int interceptX;
    public static int interceptY;
    static Unit interceptUnit;
    public static int selectedSide;
    protected int commands[] = new int[176];
    private int commandCounts[] = new int[11];
    private static boolean possessionChanged;
    private static int anchorX;
    private static int anchorY;
    private static int lastTargetX;
    private static int lastTargetY;
    private static boolean needsLayout;
    private static int framesSinceLayout;
    private static int possessingSide = 2;
    private static int previousSide = 2;
    public int attackLimit;
    public int defenceLimit;
    public static int setPiece = -1;
    private static boolean forceLayout;
    public static int setPieceSide;
    private static GameState setPieceTeam;
    protected static Unit lastTouch;
    private static int setPieceX;
    private static int setPieceY;
    public static int viewMode;
    private static int previousViewMode = GameState.viewMode;
    private static int targetViewMode = GameState.viewMode;
    public static int holdCounter;
    private static boolean allowSwitch;
    private static boolean allowMovement;
    private static boolean holderReady;
    public static int restartDelay;
    public static int restartStep;
    public static boolean humanSetPiece;
    public static boolean specialSetPiece;
    public static int restartTimer;
    public static int turnCount;
    public static boolean showHighlight = false;
    private static Unit highlightUnit = null;
    public static boolean transitioning = false;
    public static int transitionFrame = 0;
    public static Unit offender = null;
    private static boolean highlightPending;
    public static int tutorialStep;
    public static boolean pauseRequested;
    public static boolean resumeRequested;
    private static boolean tutorialRestart = false;
    public static byte tutorialStage;
    public static boolean stepDone = false;
    public static boolean stepAcknowledged = false;
    static boolean retryAllowed;
    public static boolean inputLocked;

    public final void switchControl(boolean force)
    {
        // Control never changes during a special set piece or at level code 99.
        if(specialSetPiece || GameCanvas.lastLevelCode == 99)
        {
            return;
        }
        if(force)
        {
            autoSwitch = false;
        }
        boolean farAway = false;
        int targetX = 0;
        int targetY = 0;
        if(Unit.possessor != null && Unit.selected != null)
        {
            // While this team attacks with the ball held, the target stays at 0,0 and farAway
            // stays false, so only a forced switch acts.
            if(attackState == -1)
            {
                // aim a little ahead of the ball holder
                targetX = Unit.possessor.posX + (DIRECTION_OFFSETS[toDirection(6)] << 13 /*8192*/);
                targetY = Unit.possessor.posY;
                if(setPiece == 0 && autoSwitch)
                {
                    // The shift binds before the comparison, so 8 bits are dropped before testing
                    // against 120.
                    farAway = GameCanvas.distanceCoarse(Unit.selected.posX - targetX, Unit.selected.posY - targetY) >> 8 > 120;
                }
            }
        } else
        {
            targetX = Car.player.targetX;
            targetY = Car.player.targetY;
            if(Unit.passTarget != null && Unit.passTarget.team.sideIndex == sideIndex)
            {
                Unit.passTarget.takeControl();
                autoSwitch = true;
            } else
            if(Unit.teamFocus[sideIndex] != null && (Unit.selected == null || Unit.selected != Unit.lockedUnit))
            {
                Unit.teamFocus[sideIndex].takeControl();
                autoSwitch = true;
            } else
            if(autoSwitch)
            {
                farAway = true;
            }
        }
        if(force || autoSwitch && farAway)
        {
            // An automatic switch never takes control from the locked unit.
            if(!force && Unit.selected != null && Unit.selected == Unit.lockedUnit)
            {
                return;
            }
            // 334848 is the "none" sentinel. If no player qualifies, bestIndex stays 1, so a
            // forced switch still picks player 1. Index 0 is never chosen.
            int best = 334848;
            int bestIndex = 1;
            for(int n = 1; n < 11; n++)
            {
                Unit unit;
                // A player in state 11, now or next, is excluded; a forced switch also skips
                // locked players.
                if((unit = players[n]).state != 11 && unit.nextState != 11 && unit.status == 0 && (!force || !unit.locked))
                {
                    int dist = GameCanvas.distance(unit.posX - targetX, unit.posY - targetY);
                    if(best > dist)
                    {
                        best = dist;
                        bestIndex = n;
                        // In an automatic far switch the first player within 0x6000 wins, not the
                        // nearest one.
                        if(autoSwitch && farAway && best < 0x6000 /* 24576 */)
                        {
                            break;
                        }
                    }
                }
            }

            if(force)
            {
                players[bestIndex].takeControl();
                lastSwitchTime = GameCanvas.frameTime;
                if(setPiece == 0)
                {
                    if(Unit.possessor != null)
                    {
                        players[bestIndex].faceDirection(Unit.possessor.direction);
                        return;
                    }
                    if(Unit.passTarget != null)
                    {
                        players[bestIndex].faceDirection(Unit.passTarget.direction);
                        return;
                    }
                    players[bestIndex].facing = 1;
                }
                return;
            }
            if(autoSwitch && (Unit.selected == null || farAway && best < 0x6000 /* 24576 */))
            {
                players[bestIndex].takeControl();
            }
        }
    }

    private boolean findInterceptTarget(Unit unit, int direction, int spread, int range, int goodEnough)
    {
        int x = unit.posX;
        int y = unit.posY;
        int best = 334848;
        int bestIndex = 0;
        int bestX = 0;
        int bestY = 0;
        // search outwards from the given direction, alternating both sides
        for(int step = 0; step <= spread >> 1; step++)
        {
            int dist;
            // The direction wraps into 0–7. Step 0 is scanned once and later steps scan both
            // sides, so spread 4 covers the direction and ±1, ±2. A hit nearer than goodEnough
            // ends the search at once, even if a nearer one lies further round.
            if(unit.scanDirection(direction + step & 7, range) && (dist = GameCanvas.distance(Unit.scanX - x, Unit.scanY - y)) < best)
            {
                best = dist;
                bestIndex = Unit.scanIndex;
                bestX = Unit.scanX;
                bestY = Unit.scanY;
                if(best < goodEnough)
                {
                    break;
                }
            }
            int otherDist;
            if(step != 0 && unit.scanDirection((direction - step) + 8 & 7, range) && (otherDist = GameCanvas.distance(Unit.scanX - x, Unit.scanY - y)) < best)
            {
                best = otherDist;
                bestIndex = Unit.scanIndex;
                bestX = Unit.scanX;
                bestY = Unit.scanY;
                if(best < goodEnough)
                {
                    break;
                }
            }
        }

        // 334848 means nothing was found; the intercept statics then keep their previous values.
        if(best < 334848)
        {
            interceptUnit = players[bestIndex];
            interceptX = bestX;
            interceptY = bestY;
        }
        return best < 334848;
    }

    private void clearCommands()
    {
        for(int i = 0; i < 11; i++)
        {
            commandCounts[i] = 0;
        }

        for(int i = 0; i < 176 /* 0xb0 */ ; i++)
        {
            commands[i] = 0;
        }

    }

    /**
     * Each unit owns a 16-slot block (11 × 16 = 176). The first add writes -1 at the block start,
     * and commands follow in 4-slot groups from offset 4. So at most three commands fit per unit
     * between clears; a fourth would start at the next unit's block.
     */
    private void addCommand(int unitIndex, int first, int second, int third, int fourth)
    {
        // each unit owns 16 slots; the first 4 are a header, commands take 4 each
        int count;
        if((count = commandCounts[unitIndex]) == 0)
        {
            commands[unitIndex << 4] = -1;
            count = 1;
        }
        commandCounts[unitIndex] = count + 1;
        int slot = (unitIndex << 4) + (count << 2);
        commands[slot] = first;
        commands[slot + 1] = second;
        commands[slot + 2] = third;
        commands[slot + 3] = fourth;
    }

    private static void saveCenter()
    {
        anchorX = Unit.possessor.posX;
        anchorY = Unit.possessor.posY;
    }

    public static void updateTurn()
    {
        if(Unit.possessor == null)
        {
            possessingSide = 2;
        } else
        {
            possessingSide = Unit.possessor.team.sideIndex;
        }
        // previousSide starts at 2, so the first update with the ball held counts as a change.
        possessionChanged = possessingSide != previousSide;
        previousSide = possessingSide;
        if(possessionChanged || tutorialStep == 40 && GameCanvas.matchMode == 6)
        {
            if(possessingSide == 2)
            {
                lastTargetX = Car.player.targetX;
                lastTargetY = Car.player.targetY;
            } else
            {
                GameCanvas.isDualPlayerMode = possessingSide == 0;
                teams[possessingSide].attackState = 1;
                teams[1 - possessingSide].attackState = -1;
                saveCenter();
            }
        }
        // A set piece overrides possession, and its side attacks.
        if(setPiece != 0)
        {
            teams[setPieceSide].attackState = 1;
            teams[1 - setPieceSide].attackState = -1;
        }
        if(!Car.practiceMode && setPiece != 4)
        {
            homeTeam.layoutPlayers(homeTeam.toGrid(Car.player.posX));
            awayTeam.layoutPlayers(awayTeam.toGrid(Car.player.posX));
        } else
        {
            homeTeam.layoutPlayers(0);
            awayTeam.layoutPlayers(0);
        }
        needsLayout = false;
        // With a loose ball, a re-layout comes every 16th frame, when the low four bits of
        // frameTime are zero. Otherwise it needs a change of holder, a forced layout, or the
        // checks below.
        if(!possessionChanged && !forceLayout && (possessingSide != 2 || setPiece != 0 || (GameCanvas.frameTime & 15L) != 0L))
        {
            if(setPiece == 0)
            {
                if(Unit.possessor != null)
                {
                    int dx = Unit.possessor.posX - anchorX >> 8;
                    int dy = Unit.possessor.posY - anchorY >> 8;
                    if(dx < 0)
                    {
                        dx = -dx;
                    }
                    if(dy < 0)
                    {
                        dy = -dy;
                    }
                    // Positions carry 8 fraction bits, so this fires once the holder is 96 whole
                    // units from the anchor on either axis. The anchor then moves to the holder.
                    if(needsLayout = dx >= 96 || dy >= 96)
                    {
                        saveCenter();
                    }
                } else
                if(lastTargetX != Car.player.targetX || lastTargetY != Car.player.targetY)
                {
                    needsLayout = true;
                    lastTargetX = Car.player.targetX;
                    lastTargetY = Car.player.targetY;
                }
            }
        } else
        {
            needsLayout = true;
        }
        // As a fallback, re-layout after 30 idle frames in open play, or after 120 during a set
        // piece outside view mode 0. This never happens during set piece 4.
        if(setPiece != 4 && framesSinceLayout > (setPiece == 0 ? 30 : 120) && (setPiece == 0 || viewMode != 0))
        {
            needsLayout = true;
        }
        framesSinceLayout = needsLayout ? 0 : framesSinceLayout + 1;
        int lastLine = Car.player.posX;
        for(int side = 0; side < 2; side++)
        {
            GameState team = teams[side];
            for(int n = 0; n < 11; n++)
            {
                Unit unit;
                if((unit = team.players[n]).status == 0)
                {
                    // Index 0 does not count towards the line.
                    if(n != 0)
                    {
                        int x = unit.posX;
                        if(teams[1 - side].defendsLeft ? x > lastLine : x < lastLine)
                        {
                            lastLine = x;
                        }
                    }
                    int dx = Car.player.posX - unit.posX;
                    int dy = Car.player.posY - unit.posY;
                    unit.ballAngle = Unit.angleTo(dx, dy);
                    unit.ballDistance = GameCanvas.distance(dx, dy);
                    unit.marked = false;
                }
            }

            // The deepest line of this side is stored, in grid units, on the opposing team.
            teams[1 - side].offsideLine = teams[1 - side].toGrid(lastLine);
        }

    }

    /**
     * line is clamped in place, so a clamp made for one player carries to every later player in
     * index order. pull gathered from earlier role 1 players also shifts later ones, so player
     * order changes the layout. Index 0 is never positioned here.
     */
    private void layoutPlayers(int line)
    {
        // Addition binds before the shift, so this is (cursorX - 2) >> 1; for example, cursorX 5
        // gives 1. defenceShift below is likewise (5 - columnsLimit) >> 1.
        int attackShift = controlType == 0 ? 3 + (GameCanvas.cursorX - 5) >> 1 : 3;
        int defenceShift = controlType == 0 ? 5 - GameCanvas.columnsLimit >> 1 : 0;
        int pull = 0;
        for(int n = 1; n < 11; n++)
        {
            Unit unit;
            if((unit = players[n]).status == 0)
            {
                if(attackState == 1)
                {
                    if(line > attackLimit)
                    {
                        line = attackLimit;
                    }
                    // Linear blend from defenceX at line -16 to attackX at attackLimit. defenceX
                    // -10, attackX 6, attackLimit 8 and line 0 give -10 + 16 × 16 / 24 = 0.
                    // attackLimit must not be -16.
                    unit.formationX = unit.defenceX + ((unit.attackX - unit.defenceX) * (line - -16)) / (attackLimit - -16);
                    if(!Car.practiceMode && setPiece != 4)
                    {
                        unit.formationX += attackShift;
                    } else
                    if(unit.role == 2)
                    {
                        unit.formationX -= 5;
                    } else
                    if(unit.role == 1)
                    {
                        unit.formationX -= 3;
                    } else
                    if(unit.role == 3)
                    {
                        unit.formationX -= 7;
                    }
                    unit.formationY = players[n].baseY;
                } else
                {
                    if(unit.role == 1 && line <= unit.defenceX + 3 && line < -8)
                    {
                        unit.formationX = line >= -13 ? line - 3 : line;
                        // pull keeps the most negative offset and is never above 0. It is added to
                        // later players that are not placed on the line.
                        pull = pull <= line - unit.defenceX - 3 ? pull : line - unit.defenceX - 3;
                    } else
                    {
                        if(line >= -8)
                        {
                            if(line < defenceLimit + 1)
                            {
                                line = defenceLimit + 1;
                            }
                        } else
                        if(line < defenceLimit)
                        {
                            line = defenceLimit;
                        }
                        // Line 16 gives attackX and line defenceLimit gives defenceX; defenceLimit
                        // must not be 16.
                        unit.formationX = (unit.attackX - ((unit.attackX - unit.defenceX) * (16 - line)) / (16 - defenceLimit)) + pull;
                    }
                    unit.formationX += defenceShift;
                    if(unit.role == 3 && unit.formationX > 0)
                    {
                        // Only positive offsets are halved; 7 becomes 3.
                        unit.formationX >>= 1;
                    }
                    if(unit.role == 3)
                    {
                        unit.formationY = unit.baseY;
                    } else
                    if(unit.role == 1)
                    {
                        // With baseY 12 this is 9 when the line is at or ahead of -8, and 8 when
                        // it is deeper.
                        unit.formationY = line >= -8 ? (unit.baseY * 3) >> 2 : (unit.baseY << 1) / 3;
                    } else
                    {
                        unit.formationY = (unit.baseY * 3) >> 2;
                    }
                }
            }
        }

    }

    public final boolean keeperCanRush()
    {
        return Unit.lookup(sideIndex, true).direction == 0 && Car.player.posY < 24192 && Car.player.posY > -24192;
    }

    private boolean positionGoalkeeper()
    {
        int goalX = defendsLeft ? -134912 : 134912;
        int oldX = goalkeeper.targetX;
        int oldY = goalkeeper.targetY;
        int ballX;
        int ballY;
        if(Car.raceMode != 1 && Car.raceMode != 2 && Car.raceMode != 10 && Car.raceMode != 9)
        {
            ballX = Car.player.posX;
            ballY = Car.player.posY;
        } else
        {
            ballX = Car.player.targetX;
            ballY = Car.player.targetY;
        }
        int dx = ballX - goalX;
        int absDx = Math.abs(dx);
        int dist = GameCanvas.distance(dx, ballY);
        int reach;
        if(isInRange(Car.player.posX, Car.player.posY) && keeperCanRush())
        {
            // Rushing reach grows from 50 to 70 as the ball's x distance from goal goes from 24576
            // to 33792; absDx 29184 gives 60.
            reach = 50 + ((GameCanvas.clamp(absDx, 24576, 33792) - 24576) * 20) / 9216;
        } else
        {
            // Otherwise reach runs from 32 to 64. By precedence the shift applies to (clamp -
            // 16384).
            reach = 32 + (GameCanvas.clamp(absDx, 16384, 196608) - 16384 << 5) / 180224;
        }
        // step out from the goal line towards the ball
        int stepX = (reach * dx) / dist;
        int stepY = (reach * ballY) / dist;
        goalkeeper.targetX = goalX + (stepX << 8);
        goalkeeper.targetY = stepY << 8;
        if(defendsLeft)
        {
            if(goalkeeper.targetX < -133120)
            {
                goalkeeper.targetX = -133120;
            }
        } else
        if(goalkeeper.targetX > 133120)
        {
            goalkeeper.targetX = 133120;
        }
        if(goalkeeper.targetY < -7168)
        {
            goalkeeper.targetY = -7168;
        }
        if(goalkeeper.targetY > 7168)
        {
            goalkeeper.targetY = 7168;
        }
        // True only when either target coordinate changed.
        return goalkeeper.targetX != oldX || goalkeeper.targetY != oldY;
    }

    public static void beginTransition(int mode)
    {
        previousViewMode = viewMode;
        targetViewMode = mode;
        transitionFrame = 0;
        transitioning = true;
    }

    public static void advanceTransition()
    {
        // The view mode changes at frame 8, the midpoint. The transition ends at frame 16, the
        // seventeenth call after beginTransition.
        if(transitionFrame == 8)
        {
            viewMode = targetViewMode;
        }
        if(transitionFrame == 16)
        {
            holdCounter = 0;
            transitioning = false;
        }
        transitionFrame++;
    }

    private static int rotatingUnitIndex(int side)
    {
        int active = 0;
        for(int n = 0; n < 11; n++)
        {
            if(teams[side].players[n].status == 0)
            {
                active++;
            }
        }

        // Counts backwards through the active players, one step every two turns. With 11 active,
        // turnCount 0 gives target 10 and turnCount 2 gives 9. The numerator stays non-negative
        // only while turnCount >> 1 is below 2 × active, and at least one player must be active.
        int target = (active - 1 - (turnCount >> 1) + active) % active;
        int seen = 0;
        int n;
        for(n = 0; n < 11; n++)
        {
            if(teams[side].players[n].status == 0)
            {
                if(target == seen)
                {
                    return n;
                }
                seen++;
            }
        }
        // Reached only when no active player matched the target, giving 11.
        return n;
    }

    /**
     * Side, position and type are remapped first. Every later step, and the recorded statics, use
     * the remapped values.
     */
    public static void startSetPiece(int type, int side, int x, int y)
    {
        GameCanvas.randomRange(0, 3);
        // In match mode 2, side 1's restarts other than type 4 go to side 0, and types 5 and 8 are
        // mirrored in x.
        if(GameCanvas.matchMode == 2 && side == 1 && type != 4)
        {
            side = 0;
            if(type == 5 || type == 8)
            {
                x = -x;
            }
        }
        // In match mode 6, every restart but type 2 becomes a centre restart of type 1 or 10 for
        // side 0. The exception is the tutorial retry case, where stage 3 keeps side 1.
        if(GameCanvas.matchMode == 6 && type != 2)
        {
            if(tutorialStep == 11 && (tutorialStage == 3 && stepDone || tutorialStage == 2) && stepAcknowledged && side == 1 && (type == 1 || type == 10 && tutorialStep == 11 && retryAllowed))
            {
                tutorialRestart = true;
                side = 0;
                if(tutorialStage == 3)
                {
                    side = 1;
                }
                retryAllowed = false;
            } else
            {
                side = 0;
            }
            stepDone = false;
            stepAcknowledged = false;
            if(tutorialStep == 29)
            {
                tutorialRestart = true;
            }
            x = 0;
            y = 0;
            if(type == 10 && !tutorialRestart)
            {
                type = 10;
            } else
            {
                type = 1;
            }
        }
        showHighlight = false;
        highlightPending = false;
        if(type == 9 && GameCanvas.isRoundOver() && GameCanvas.matchMode != 3 && GameCanvas.isPlayerAhead())
        {
            if(GameCanvas.lastLevelCode == 99)
            {
                if(turnCount % 2 == 0)
                {
                    highlightUnit = homeTeam.players[rotatingUnitIndex(0)];
                } else
                {
                    highlightUnit = homeTeam.goalkeeper;
                }
            } else
            {
                highlightUnit = Unit.selected;
            }
            showHighlight = true;
        }
        if(type == 9)
        {
            Unit.lastEventTime = 0L;
        } else
        if(type == 15)
        {
            Car.official.setState(5, true);
            Car.official.active = false;
            Car.official.posX = -24320;
            Car.official.posY = -91136;
        } else
        if(type == 17)
        {
            Car.official.setState(4, true);
            Car.official.active = false;
        } else
        if(type == 16)
        {
            Car.prop.posX = 128000;
            Car.prop.posY = 128000;
            if(Sprite.instances[18] != null)
            {
                Sprite.instances[18].reset();
            }
            // Only this sound's exceptions are swallowed; the other playSound2 calls here are
            // unguarded.
            try
            {
                GameCanvas.playSound2(0);
            }
            catch(Exception exception) { }
        }
        if(type >= 11 && type <= 15 && !GameCanvas.alternateRemap)
        {
            GameCanvas.playSound2(0);
        } else
        if(type == 17)
        {
            GameCanvas.playSound2(9);
        }
        if(type == 5)
        {
            GameCanvas.incrementHitCount(side, 2);
        } else
        if((type == 7 || type == 6) && (offender == null || lastTouch == null || offender.team.sideIndex != lastTouch.team.sideIndex))
        {
            GameCanvas.incrementHitCount(side, 3);
        }
        setPiece = type;
        setPieceSide = side;
        setPieceTeam = teams[side];
        setPieceX = x;
        setPieceY = y;
        if(type == 1)
        {
            if(GameCanvas.difficulty2 != 0)
            {
                GameCanvas.initParticles();
            }
            GameState.resetUnits();
            Unit.passTarget = null;
            interceptUnit = null;
        }
        if(type == 7 || type == 6)
        {
            setPieceX = GameCanvas.clamp(x, -133888, 133888);
            setPieceY = GameCanvas.clamp(y, -84736, 84736);
            // This tests the unclamped x. A restart deep in the team's own defended end is pulled
            // out to ±106496.
            if(setPieceTeam.defendsLeft && x < -106496 || !setPieceTeam.defendsLeft && x > 106496)
            {
                setPieceX = setPieceTeam.defendsLeft ? -106496 : 106496;
            }
        }
        // The view mode is set directly, without beginTransition.
        if(type == 2)
        {
            viewMode = 4;
        } else
        {
            viewMode = 0;
        }
        holdCounter = 0;
        allowSwitch = type != 8;
        // The holder may not move for types 1, 2, 3 and 8.
        allowMovement = type != 1 && type != 2 && type != 3 && type != 8;
        holderReady = (type == 8 || type == 7) && Unit.possessor != null && Unit.possessor.isReady();
        if(Unit.possessor != null && (type == 7 || type == 6))
        {
            GameCanvas.followActor(false, Unit.possessor);
        }
        Unit.clearStates();
        homeTeam.pressing = false;
        awayTeam.pressing = false;
        restartDelay = 0;
        restartStep = 0;
        humanSetPiece = setPieceTeam.controlType == 1 && (setPiece == 5 || setPiece == 3 || setPiece == 6 || setPiece == 7 || setPiece == 4);
        // While this is set, switchControl returns at once.
        specialSetPiece = setPiece == 8;
        restartTimer = 0;
        GameCanvas.isTalking = false;
        if(type == 9)
        {
            if(GameCanvas.lastLevelCode == 1 || GameCanvas.lastLevelCode == 3)
            {
                GameCanvas.playSound2(2);
            }
            if(GameCanvas.lastLevelCode == 2 || GameCanvas.lastLevelCode == 4)
            {
                GameCanvas.playSound2(1);
            }
        }
        GameState.buildLabel(type);
        if(setPiece <= 9)
        {
            if(GameCanvas.isRoundOver() && setPiece == 9)
            {
                return;
            }
            if(GameCanvas.selectedIndex != -1)
            {
                GameCanvas.sortHand(GameCanvas.selectedIndex);
                return;
            }
            // Taken only for types 3 to 7, after minute 65, and when randomRange(0, 1) returns 0.
            if(setPiece > 2 && setPiece < 8 && !GameCanvas.alternateRemap && (GameCanvas.lastLevelCode > 1 || homeTeam.score - awayTeam.score > 3) && GameCanvas.minutes > 65 && GameCanvas.randomRange(0, 1) == 0)
            {
                GameCanvas.moveCard(1, GameCanvas.randomRange(1, 10), GameCanvas.randomRange(12, 20));
                if(GameCanvas.selectedIndex != -1)
                {
                    GameCanvas.sortHand(GameCanvas.selectedIndex);
                }
            }
        }
    }

}
