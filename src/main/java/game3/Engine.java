package game3;

/**
 * Controller for one side: plans and issues the orders of its computer-driven units.
 */
public final class Engine {
    public static Engine[] sides;
    private Engine opponent;
    public static int animPhase;
    public boolean facingLeft;
    public static int firstSide = 0;
    public static int secondSide = 1;
    public int status;
    public Unit[] units = new Unit[11];
    public Unit keeper;
    public int sideIndex;
    public int offsetX;
    public int score;
    public int round;
    public boolean active;
    /**
     * Direction d takes its x step from entry d + 2 and its y step from entry d. The two extra
     * entries let d + 2 reach index 9 for d = 7. d = 0 gives (0, -1) and d = 2 gives (1, 0).
     */
    private static final int[] directionDeltas = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
    private int lineY;
    private byte[] tileFlags = new byte[693];
    private static byte[] rowFlags = new byte[21];
    private static int tickCount;
    public boolean[] engaged = new boolean[11];
    public static int frameCounter;
    public static int targetY;
    private int stepCounter = 0;
    private int[] delays = new int[11];
    private static int[][] cellValues = new int[5][4];
    private int[] candidates = new int[20];
    private static int candidateCount = 0;
    private boolean blocked;
    private boolean isDefending;
    private boolean isCharging;
    private boolean defensive;
    private boolean aggressive;
    public int plannedMove;
    private int facing;
    private static int[][] ROLE_TABLE = new int[10][3];
    private static int[][] SHIFT_TABLE = new int[8][3];
    private static int[][] offsets = new int[5][3];
    private static int bestMove;
    private static int bestX = 0;
    private static int bestY = 0;
    private boolean attackReady;
    private static int[] slotValues = new int[10];
    private int boardLimit;
    public static long lastTime;
    private static boolean enabled;
    static Unit markedUnit;
    protected int[] cellStates = new int[176];
    private int[] commandWaits = new int[11];
    private static boolean halted;
    private static int anchorX;
    private static int anchorY;
    private static boolean forceRetreat;
    private static int stepX = 2;
    private static int stepY = 2;
    public int lowerLimit;
    public static int phase = -1;
    public static boolean started;
    public static int level;
    private int holdTicks = 0;
    private int savedX;
    private int savedY;
    private int savedDir;
    public static int eventType;
    private static int eventTimer;
    public static boolean homeReady;
    public static boolean awayReady;
    public int formation;

    /**
     * Handles only status-0 units 1..10. With idleOnly it moves units whose action and plan are
     * both 0. Otherwise it takes busy units and moves them only while their current action is 0.
     */
    private void refreshEngagement(boolean idleOnly) {

        for (int i = 1; i < 11; i++) {
            Unit unit;

            if ((unit = units[i]).status != 0) {
                continue;
            }
            boolean flag = (unit.action == 0) && (unit.plannedAction == 0);
            if (idleOnly == flag) {

                if (idleOnly || (unit.action == 0)) {
                    movePiece(i);
                }
                if (unit.plannedAction != unit.action) {
                    engaged[i] = true;
                } else {
                    switch (unit.action) {
                        case 5:
                        case 1:
                        case 7:
                            engaged[i] = false;
                            break;
                        case 8:
                            engaged[i] = unit.targetTurn != unit.turn;
                            break;
                        default:
                            engaged[i] = unit.moveX != unit.aimX || unit.moveY != unit.aimY;
                    }
                }
                // A unit still engaged restarts its delay from 0.
                if (engaged[i]) {
                    delays[i] = 0;
                }
            }
        }
    }

    /**
     * Returns true with no order when there is neither ball carrier nor pass target. Otherwise
     * true means an order was issued.
     */
    private boolean tryAmbush(int unitIndex) {
        Unit unit = units[unitIndex];
        Unit actor;
        if (Unit.ballCarrier != null) {
            actor = Unit.ballCarrier;
        } else if (Unit.passTarget != null) {
            actor = Unit.passTarget;
        } else {
            return true;
        }
        if (phase != 0 || actor.team.sideIndex == unit.team.sideIndex || Actor.paused) {
            return false;
        }
        // A still, unnoticed carrier within 5120 turns to face this unit. It turns at most once
        // per 10 ticks, and the next reaction waits 40. noticed is set even when no turn happens.
        if ((Unit.ballCarrier != null) && (Unit.ballCarrier.number != 0) && (!Unit.ballCarrier.noticed) &&
                (GameCanvas.frameTime > Unit.ballCarrier.reactTime) &&
                (unit.ballDistance <= 5120) &&
                (Unit.ballCarrier.velX == 0) && (Unit.ballCarrier.velY == 0)) {

            int dir = Unit.directionOf(Unit.ballCarrier.posX - unit.posX, Unit.ballCarrier.posY - unit.posY);
            if ((Unit.ballCarrier.number != 0) && (Unit.ballCarrier.animState == 0) && (dir != Unit.ballCarrier.direction) && (GameCanvas.frameTime >= Unit.ballCarrier.turnTime)) {
                Unit.ballCarrier.turnTime = GameCanvas.frameTime + 10L;
                Unit.ballCarrier.reactTime = GameCanvas.frameTime + 40L;
                Unit.ballCarrier.turnTo(dir);
            }
            Unit.ballCarrier.noticed = true;
        }

        if ((Unit.holdTime > 10) && (unit.ballDistance < 7680) && (actor.velX == 0) && (actor.velY == 0)) {
            // cellStates gives each unit 16 slots, starting at unitIndex << 4; the first slot is
            // checked here.
            if ((commandWaits[unitIndex] != 0) && (cellStates[(unitIndex << 4)] == 12)) {
                commandWaits[unitIndex] = 0;
            }
            if (commandWaits[unitIndex] == 0) {
                aimAt2(unitIndex, actor.number);
                // A trail point is added only beyond 3328, and order 7 is always added.
                if (unit.ballDistance > 3328) {
                    addTrailPoint(unitIndex, 1, frameCounter, targetY, 1);
                }
                addTrailPoint(unitIndex, 7, -1, -1, -1);
                return true;
            }
        } else if (unit.ballDistance <= unit.reach + 1280 << 1) {
            if (unit.role == 3) {
                if ((toGrid(unit.posX) > lowerLimit) || (Unit.isBehind(unit.heading, actor.direction))) {
                    return false;
                }
            }
            // This cap is tighter than the one above: with reach 2560 the range test admits 7680,
            // but anything past 6400 is rejected here.
            if (unit.ballDistance > Math.max(unit.reach, 6400)) {
                return false;
            }
            commandWaits[unitIndex] = 0;
            if (actor.number != 0) {
                addTrailPoint(unitIndex, 12, -1, -1, GameCanvas.pickByVariant(4, 2, 0));
            }
            if ((toGrid(actor.posX) < GameCanvas.pickByVariant(-5, -2, 0)) || (unit.plannedAction == 7)) {
                aimAtTarget(unitIndex);
            }

            return true;
        }

        return false;
    }

    private void aimAtTarget(int unitIndex) {
        if (Unit.ballCarrier != null) {
            aimAt2(unitIndex, Unit.ballCarrier.number);
        } else if (Unit.passTarget != null) {
            aimAt2(unitIndex, Unit.passTarget.number);
        } else {
            frameCounter = Actor.player.aimX;
            targetY = Actor.player.aimY;
        }
        // A lob of 1 is used when offsetX is 0 or from level 2 up; otherwise -1.
        int lob;
        if ((offsetX == 0) || (GameCanvas.currentLevel >= 2)) {
            lob = 1;
        } else {
            lob = -1;
        }
        addTrailPoint(unitIndex, 1, frameCounter, targetY, lob);
    }

    /**
     * count counts units in range that already plan, or now get, action 7. Units are switched in
     * index order while count is below the level cap. From level 3 there is no cap, and event 40
     * allows up to three.
     */
    public final void alertNearby(int radius) {
        int count = 0;

        for (int i = 1; i < 11; i++) {
            Unit unit;
            if ((!(unit = units[i]).benched) && (!unit.sentOff) &&
                    (unit.status != 1) &&
                    (GameCanvas.approxLength(unit.posX - Actor.player.posX, unit.posY - Actor.player.posY) < radius)) {


                if (unit.plannedAction != 7) {
                    if (!((GameCanvas.currentLevel > 2) || (count < GameCanvas.pickByVariant(0, 1, 2)) || ((eventType == 40) && (count < 3)))) {
                        continue;
                    }
                    commandWaits[i] = 0;
                    unit.plannedAction = 7;
                }


                count++;
            }
        }
    }

    /**
     * Writes the aim point to the shared statics frameCounter and targetY. The lead is 5, 6 or 7
     * velocity steps, wider as the target's direction strays from facing this unit, and doubled
     * for a pass target. velX 100 with lead 5 puts the aim 500 ahead.
     */
    public final void aimAt2(int unitIndex, int targetIndex) {
        Unit unit = units[unitIndex];
        Unit actor = sides[(1 - sideIndex)].units[targetIndex];
        if (actor.animState == 13) {
            Unit.computeOffset(5120, actor.direction);
            frameCounter += (actor.posX + Unit.offsetDX);
            targetY += (actor.posY + Unit.offsetDY);
            return;
        }

        // Parsed as (heading + 4) & 7, the reverse of the unit's heading.
        int i = Unit.directionDelta(unit.heading + 4 & 0x7, actor.direction);


        int j;
        if ((-1 <= i) && (i <= 1)) {
            j = 5;
        } else if ((-2 <= i) && (i <= 2)) {
            j = 6;
        } else {
            j = 7;
        }
        if ((Unit.passTarget != null) && (actor == Unit.passTarget)) {
            j <<= 1;
        }
        frameCounter = (actor.posX + actor.velX * j);
        targetY = (actor.posY + actor.velY * j);
        if (Unit.isBehind(unit.heading, actor.direction)) {
            // & binds looser than +, so this is (direction + 10) & 7, two steps round. The + 8
            // below keeps direction - 2 from going negative before masking, so 1 gives 7.
            Unit.computeOffset(3328, actor.direction + 2 + 8 & 7);
            int k = Unit.offsetDX;
            int m = Unit.offsetDY;
            Unit.computeOffset(3328, actor.direction - 2 + 8 & 7);
            // Keeps whichever side offset puts the aim point nearer this unit.
            if (Math.abs(unit.posX - Unit.offsetDX - frameCounter) +
                    Math.abs(unit.posY - Unit.offsetDY - targetY) >
                    Math.abs(unit.posX - k - frameCounter) +
                            Math.abs(unit.posY - m - targetY)) {
                Unit.offsetDX = k;
                Unit.offsetDY = m;
            }
        } else {
            Unit.computeOffset(1280, actor.direction);
        }
        frameCounter += Unit.offsetDX;
        targetY += Unit.offsetDY;
    }

    private int planMove(Unit unit) {

        // The tables are static and shared by both sides. Rows skipped below must read as weight
        // 0, not as last call's values.
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                cellValues[i][j] = 0;
            }
        }
        for (int k = 0; k < 3; k++) {
            for (int m = 0; m < 10; m++) {
                ROLE_TABLE[m][k] = 0;
            }
            for (int n = 0; n < 8; n++) {
                SHIFT_TABLE[n][k] = 0;
            }
            for (int i1 = 0; i1 < 5; i1++) {
                offsets[i1][k] = 0;
            }
        }

        // While this side has a forced unit, every other unit gets option 1 aimed at that unit's
        // position, and no tables are built. The forced unit itself plans normally.
        if (Unit.forcedUnits[sideIndex] != null) {
            if (Unit.forcedUnits[sideIndex] != unit) {
                cellValues[1][0] = 4;
                cellValues[1][2] = Unit.forcedUnits[sideIndex].posX;
                cellValues[1][3] = Unit.forcedUnits[sideIndex].posY;
                return 1;
            }
        }

        // With forceRetreat set, tileFlags keeps what the last plan left in it.
        if (!forceRetreat) {
            System.arraycopy(GameCanvas.baseTiles, 0, tileFlags, 0, 693);
            int otherSide = 1 - sideIndex;

            for (int i = 0; i < 11; i++) {
                Unit actor;
                if ((actor = opponent.units[i]).status != 0) {
                    continue;
                }
                fillRegion(toGrid(actor.posX), toGrid(actor.posY), 1, otherSide + 1);
            }
        }


        candidateCount = 0;
        boolean[] flag = new boolean[8];

        int i1 = 0;

        for (int k = 1; k < 11; k++) {

            Unit actor;
            if ((actor = opponent.units[k]).status != 0) {
                continue;
            }
            int n1 = GameCanvas.approxLength(actor.posX - unit.posX, actor.posY - unit.posY) >> 8;
            // candidates holds one pair per active opponent, direction then distance in posX >> 8
            // units. Ten outfield units fill all 20 slots.
            candidates[(candidateCount << 1)] = toDirection(Unit.directionOf(actor.posX - unit.posX, actor.posY - unit.posY));
            candidates[((candidateCount << 1) + 1)] = n1;
            if (n1 < 128) {

                // Directions holding an opponent within 128 are skipped when picking the free-move
                // target.
                flag[candidates[(candidateCount << 1)]] = true;
                if ((n1 < 64) &&
                        (candidates[(candidateCount << 1)] >= 4)) {

                    // i1 counts opponents within 64 whose direction falls in the upper half of the
                    // direction range.
                    i1++;
                }

            }
            candidateCount += 1;

        }


        unit.gridX = toGrid(unit.posX);
        unit.gridY = toGrid(unit.posY);
        // i2 points at x = ±520 * 256 on the y = 0 line. The sign depends on whether animPhase
        // equals the opposing side's index.
        int i2 = toDirection(Unit.directionOf((1 - sideIndex == animPhase ? -520 : 520) * 256 - unit.posX, -unit.posY));


        blocked = inRange(unit.posX, unit.posY);
        isDefending = (facing == 4) || ((Math.abs(unit.gridY) > 5) && (Math.abs(unit.gridY) < 8)) || ((unit.role == 3) && (unit.gridX >= 8)) || ((unit.role == 2) && (unit.gridX >= 0));


        isCharging = unit.gridX < -4;


        defensive = (unit.gridY < -5) && (unit.gridX > 4);


        aggressive = (unit.gridY > 5) && (unit.gridX > 4);


        // Either corner flag cancels isDefending.
        isDefending = (isDefending) && (!defensive) && (!aggressive);


        plannedMove = -1;

        // The target column is always at least one grid step ahead of the unit, so it exceeds 13
        // only when gridX is 13 or more.
        int iValue = Math.max(16 - GameCanvas.randomRange(3, 4), unit.gridX + 1);
        int jValue = toGrid(unit.posY) >> 1;


        if ((iValue > 13) || (!isNear(unit.number, iValue, jValue, 4, 2))) {
            ROLE_TABLE[0][2] = -1;

        } else {
            ROLE_TABLE[0][0] = toWorldJitter(iValue);
            ROLE_TABLE[0][1] = toWorldJitter(jValue);
            if (!isDefending) {
                ROLE_TABLE[0][2] = -1;
            } else if (isThreatened(unit, ROLE_TABLE[0][0], ROLE_TABLE[0][1], 128)) {

                int delta;
                if ((delta = Unit.directionDelta(toDirection(unit.direction), bestMove)) == 0) {
                    plannedMove = GameCanvas.randomRange(0, 1) == 0 ? 0 : 3;
                } else if ((delta == -1) || (delta == 1)) {
                    plannedMove = 1;
                }
                // plannedMove may already be set by the first row's check, and then this row also
                // gets weight 10. If delta is wider than one step, the weight stays 0.
                if (plannedMove > -1) {
                    ROLE_TABLE[0][2] = 10;
                }
            } else if (sides[(1 - sideIndex)].isBallInBounds()) {
                ROLE_TABLE[0][2] = 10;
            } else {
                ROLE_TABLE[0][2] = 1;

            }
        }

        int kValue = Math.max(16 - GameCanvas.randomRange(2, 3), unit.gridX + 1);

        int lValue = unit.posY > 0 ? 10 - GameCanvas.randomRange(2, 4) : -10 + GameCanvas.randomRange(2, 4);

        if (!isNear(unit.number, kValue, lValue, 6, 2)) {
            ROLE_TABLE[1][2] = -1;

        } else {
            ROLE_TABLE[1][0] = toWorldJitter(kValue);
            ROLE_TABLE[1][1] = toWorldJitter(lValue);

            if (!isDefending) {
                ROLE_TABLE[1][2] = -1;

            } else if (isThreatened(unit, ROLE_TABLE[1][0], ROLE_TABLE[1][1], 128)) {

                int delta;
                if ((delta = Unit.directionDelta(toDirection(unit.direction), bestMove)) == 0) {
                    plannedMove = GameCanvas.randomRange(0, 1) == 0 ? 0 : 3;
                } else if ((delta == -1) || (delta == 1)) {
                    plannedMove = 1;
                }
                if (plannedMove > -1) {
                    ROLE_TABLE[1][2] = 10;
                }
            } else {
                ROLE_TABLE[1][2] = 5;

            }
        }

        // Directions tried in order of preference; neighbouring entries may be swapped at random.
        int[] arrayOfInt1 = {2, 1, 3, 0, 4, 7, 5, 6};
        for (int i4 = 0; i4 < 8; i4++) {
            // Each swap happens just as the loop reaches that index, before the entry is read.
            if ((i4 == 1) &&
                    (GameCanvas.randomRange(0, 1) == 1)) {
                arrayOfInt1[i4] = 3;
                arrayOfInt1[(i4 + 1)] = 1;
            }

            if ((i4 == 3) &&
                    (GameCanvas.randomRange(0, 1) == 1)) {
                arrayOfInt1[i4] = 4;
                arrayOfInt1[(i4 + 1)] = 0;
            }

            if ((i4 == 5) &&
                    (GameCanvas.randomRange(0, 1) == 1)) {
                arrayOfInt1[i4] = 5;
                arrayOfInt1[(i4 + 1)] = 7;
            }

            if (!flag[arrayOfInt1[i4]]) {

                // Two grid steps in the chosen direction; direction 2 moves x by +2 and leaves y
                // alone.
                int i6 = toGrid(unit.posX) + (directionDeltas[(arrayOfInt1[i4] + 2)] << 1);
                int i8 = toGrid(unit.posY) + (directionDeltas[arrayOfInt1[i4]] << 1);
                ROLE_TABLE[2][0] = toWorld(i6);
                ROLE_TABLE[2][1] = toWorld(i8);
                ROLE_TABLE[2][2] = 1;

                // The first in-bounds direction with no opponent within 64 of its target ends the
                // search. Out-of-bounds targets are marked -1 and the search goes on.
                if ((i6 <= 15) && (i8 <= 9) && (i6 >= -15) && (i8 >= -9)) {
                    if (blocked) {
                        ROLE_TABLE[2][2] = -1;
                    }
                    for (int k = 1; k < 11; k++) {
                        Unit actor;
                        if ((actor = opponent.units[k]).status != 0) {
                            continue;
                        }
                        int disAlpha = GameCanvas.approxLength(actor.posX - ROLE_TABLE[2][0], actor.posY - ROLE_TABLE[2][1]) >> 8;
                        int dir = toDirection(Unit.directionOf(actor.posX - ROLE_TABLE[2][0], actor.posY - ROLE_TABLE[2][1]));
                        if (disAlpha < 64) {
                            ROLE_TABLE[2][2] = -1;
                            break;
                        }
                        if ((disAlpha < 128) &&
                                ((unit.traits & 0x10) != 0)) {
                            int delta;
                            if ((delta = Unit.directionDelta(arrayOfInt1[i4], dir)) == 0) {
                                plannedMove = GameCanvas.randomRange(0, 3);
                            } else if ((delta == -1) || (delta == 1)) {
                                plannedMove = 3;
                            }
                        }
                    }


                    if (ROLE_TABLE[2][2] == -1) {
                        continue;
                    }
                    break;
                }
                ROLE_TABLE[2][2] = -1;
            }
        }

        cellValues[0][0] = 5;
        cellValues[0][1] = scoreMoves(unit, ROLE_TABLE, 3, 5);
        cellValues[0][2] = bestX;
        cellValues[0][3] = bestY;


        // attackReady keeps its old value when the first row scores 0.
        if (cellValues[0][1] != 0) {
            attackReady = (i1 > 0);

        }
        int j1 = 0;

        // One row per direction, so j1 always equals i5. Unit.moveTargetX/Y are read after each
        // canMove call, so canMove must stay first.
        for (int i5 = 0; i5 < 8; i5++) {
            if (!unit.canMove(i5, 0)) {
                SHIFT_TABLE[j1][2] = -1;
            } else if (toGrid(Unit.moveTargetX) >= boardLimit + 1) {
                SHIFT_TABLE[j1][2] = -1;
            } else if ((toGrid(unit.posX) >= boardLimit - 1) && ((toDirection(i5) > 3) || (toDirection(i5) < 1))) {
                SHIFT_TABLE[j1][2] = -1;
            } else if ((toDirection(i5) > 4) && ((unit.gridX < 0) || (unit.gridX >= 8) ||
                    (GameCanvas.approxLength(Unit.moveTargetX - unit.posX, Unit.moveTargetY - unit.posY) > 81920))) {
                SHIFT_TABLE[j1][2] = -1;
            } else if ((!defensive) && (!aggressive) && ((toDirection(i5) == 4) || (toDirection(i5) == 0)) &&
                    (GameCanvas.approxLength(unit.posX - Unit.moveTargetX, unit.posY - Unit.moveTargetY) > 65536)) {
                SHIFT_TABLE[j1][2] = -1;

            } else {
                SHIFT_TABLE[j1][0] = Unit.moveTargetX;
                SHIFT_TABLE[j1][1] = Unit.moveTargetY;
                SHIFT_TABLE[j1][2] = 1;

            }
            j1++;
        }


        cellValues[1][0] = 4;
        cellValues[1][1] = scoreMoves(unit, SHIFT_TABLE, 8, 4);

        // A usable shift score quarters the first row's score.
        if (cellValues[1][1] != -1) {
            cellValues[0][1] >>= 2;
        }
        cellValues[1][2] = bestX;
        cellValues[1][3] = bestY;


        int k1 = 0;
        for (int i6 = 0; i6 < 8; i6++) {
            // offsets has five rows, so at most five directions may pass this test.
            if (toDirection(i6) <= 4) {
                if ((isCharging) && (toDirection(i6) == 2)) {
                    offsets[k1][2] = 1000;
                } else if (facing == 2) {
                    offsets[k1][2] = -1;
                } else if (!unit.canMove(i6, 1)) {
                    offsets[k1][2] = -1;
                } else {
                    int i11;
                    if ((i11 = toDirection(Unit.directionOf(Unit.moveTargetX - unit.posX, Unit.moveTargetY - unit.posY))) > 4) {
                        offsets[k1][2] = -1;
                    } else if (((i11 == 0) || (i11 == 4)) && (Math.abs(toGrid(Unit.moveTargetY)) > 7)) {
                        offsets[k1][2] = -1;
                    } else if (toGrid(Unit.moveTargetX) < boardLimit + 1) {


                        offsets[k1][0] = Unit.moveTargetX;
                        offsets[k1][1] = Unit.moveTargetY;
                        int i12 = offsets[k1][0];
                        int n10 = offsets[k1][1];

                        // Whether an active opponent stands close to the target point.
                        boolean crowded = false;
                        for (int k = 0; k < 11; k++) {
                            Unit actor;
                            if ((actor = opponent.units[k]).status == 0 &&
                                    GameCanvas.approxLength(actor.posX - i12, actor.posY - n10) < (128 << 8)) {
                                crowded = true;
                                break;
                            }
                        }

                        if ((!crowded) || (defensive) || (aggressive)) {
                            // A direction that is not behind i2 keeps weight 0 rather than -1.
                            if (Unit.isBehind(i2, i6)) {
                                offsets[k1][2] = 1;
                            }
                        } else {
                            offsets[k1][2] = -1;
                        }


                    } else {
                        offsets[k1][2] = -1;
                    }
                }
                k1++;
            }
        }


        cellValues[2][0] = 3;
        cellValues[2][1] = scoreMoves(unit, offsets, 5, 3);
        cellValues[2][2] = bestX;
        cellValues[2][3] = bestY;


        cellValues[3][0] = 10000;
        cellValues[3][1] = 0;

        if ((blocked) && (i1 > 0)) {
            cellValues[3][1] = 10000;
            unit.computeShotRange();
            // Outside these position bounds, or when a carrier has held for 5 ticks or less, the
            // score may be zeroed.
            if ((unit.posY < -32896) || (unit.posY > 32896) ||
                    (facingLeft ? unit.posX < 106752 : unit.posX > -106752) ||
                    ((Unit.ballCarrier != null) && (Unit.holdTime <= 5))) {
                // The wider the shot range, the more random draws can zero this score. A range
                // within ±9216 always keeps 10000.
                if ((Unit.shotMin >= -48384) && (Unit.shotMax <= 48384)) {
                    if ((Unit.shotMin >= -17408) && (Unit.shotMax <= 17408)) {
                        if (((Unit.shotMin < -9216) || (Unit.shotMax > 9216)) && (GameCanvas.randomRange(0, 9) <= 7)) {
                            if ((unit.gridY >= -3) && (unit.gridY <= 3) && (unit.gridX < 13)) {
                                if ((GameCanvas.randomRange(0, 9) <= 7) && ((unit.traits & 0x4) != 0)) {
                                    cellValues[3][1] = 0;
                                }
                            } else {
                                cellValues[3][1] = 0;
                            }
                        }
                    } else if (GameCanvas.randomRange(0, 9) <= 8) {
                        cellValues[3][1] = 0;
                    }
                } else if (GameCanvas.randomRange(0, 19) <= 18) {
                    cellValues[3][1] = 0;
                }
            }

            // A zeroed score is restored when the unit is already past the rival keeper in the
            // facing direction.
            if (cellValues[3][1] == 0) {

                if ((facingLeft) && (unit.posX > unit.rivalTeam.keeper.posX) ||
                        (!facingLeft) && (unit.posX < unit.rivalTeam.keeper.posX)) {
                    cellValues[3][1] = 10000;
                }
            }
        }

        cellValues[4][0] = 0;
        // Row 4 starts at 1 when facing into the upper direction half and grows by up to 3 with
        // fatigue.
        if (toDirection(unit.direction) > 4) {
            cellValues[4][1] = 1;
        }
        if (unit.fatigue > 100) {
            cellValues[4][1] += 3;
        } else if (unit.fatigue > 80) {
            cellValues[4][1] += 2;
        } else if (unit.fatigue > 60) {
            cellValues[4][1] += 1;
        }
        int m10 = 0;

        // Score shaping by itemData[sideIndex][6]: row 2 is scaled by (v - 8) / 7 and row 1 by (7
        // - v) / 7. With v = 15 a row-2 score of 14 becomes 28; with v = 8 it is unchanged. The
        // multiply comes before the integer divide.
        for (int cx = 0; cx < 5; cx++) {
            if (cx == 2) {
                cellValues[cx][1] += cellValues[cx][1] *
                        (GameCanvas.itemData[sideIndex][6] - 8) / 7;
            } else if (cx == 1) {
                cellValues[cx][1] += cellValues[cx][1] *
                        (7 - GameCanvas.itemData[sideIndex][6]) / 7;
            }
            // Rows aimed at positive x are scaled again by itemData[sideIndex][7]. Rows whose
            // target y is within 5 of the zero line use one sign and the rest use the other.
            if (cellValues[cx][2] > 0) {

                if (Math.abs(cellValues[cx][3]) < 5) {
                    cellValues[cx][1] += cellValues[cx][1] *
                            (GameCanvas.itemData[sideIndex][7] - 8) / 7;
                } else {
                    cellValues[cx][1] += cellValues[cx][1] *
                            (7 - GameCanvas.itemData[sideIndex][7]) / 7;
                }
            }


            if (cellValues[cx][1] > 0) {

                m10 += cellValues[cx][1];

            }
        }


        // With nothing positive to choose from, the result depends only on the unit's column.
        if (m10 == 0) {
            if (unit.gridX > 8) {
                return 3;
            }
            return 4;
        }

        // m10 was summed before this doubling, so a preferred row passes the two-thirds test more
        // easily.
        if (unit.preference == 1) {
            cellValues[0][1] <<= 1;

        } else if (unit.preference == 3) {

            cellValues[1][1] <<= 1;

        } else if (unit.preference == 2) {

            cellValues[2][1] <<= 1;

        }


        if (GameCanvas.gameMode == 6) {
            return 4;
        }

        // i7 is the threshold for the pick below. Rows add score minus one until a row beats two
        // thirds of m10 and 20; if none does, i7 is random in 1..m10. Example: scores 0, 30, 0, 0,
        // 0 give m10 = 30 and 30 > 20, so i7 = -1 + 29 = 28 and the scan stops at row 1.
        int i7 = 0;

        for (int cx = 0; cx < 5; cx++) {
            i7 += cellValues[cx][1] - 1;

            if ((cellValues[cx][1] > (m10 << 1) / 3) && (cellValues[cx][1] > 20)) {
                break;
            }
            if (cx == 4) {
                i7 = GameCanvas.randomRange(1, m10);
            }

        }
        {
            int i15 = 0;

            // Takes the first row whose running total of positive scores reaches i7. Negative rows
            // lowered i7 above but add nothing here, so the pick can land on an earlier row.
            for (int cx = 0; cx < 5; cx++) {
                if (cellValues[cx][1] > 0) {
                    i15 += cellValues[cx][1];
                }

                if (i15 >= i7) {
                    if (cx == 2) {

                        // A row-2 target within 25600 is handed to row 1, and 1 is returned.
                        if (GameCanvas.approxLength(unit.posX - cellValues[2][2], unit.posY - cellValues[2][3]) < 25600) {

                            cellValues[1][2] = cellValues[2][2];
                            cellValues[1][3] = cellValues[2][3];
                            cx = 1;
                        }
                    } else if ((cx == 4) && (unit == Unit.ballCarrier) && (Unit.holdTime > 5) &&
                            ((facing == 4) || (unit.animState == 0) || (unit.animState == 9))) {
                        cx = 0;

                        cellValues[0][2] = toWorld(16);
                        cellValues[0][3] = toWorld(0);
                    }
                    // facing feeds the next plan: facing 4 forces isDefending and facing 2
                    // disables the forward rows.
                    facing = cx;

                    return cx;
                }
            }
        }


        // Reached only if the positive total never reaches i7.
        return -1;
    }
}
