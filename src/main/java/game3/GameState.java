package game3;

public final class GameState
{

    public static GameState sides[];
    public static GameState homeTeam;
    public static GameState awayTeam;
    private GameState opponent;
    public static int roundCount;
    public boolean facingLeft;
    public static int stateIdle = 0;
    public static int stateActive = 1;
    public int moveCount;
    public Unit units[] = new Unit[11];
    public Unit ball;
    public int sideIndex;
    public int aiMode;
    public int direction = -1;
    public int targetX;
    public int targetY;
    public int aimX;
    public int aimY;
    public int trackStep = -1;
    public int count;
    public int actionCode;
    public boolean finished;
    public static int turnCounter;
    public int formation;
    /**
     * Eight directions clockwise, index d gives dy = directionDeltas[d] and dx = directionDeltas[d
     * + 2]; direction 0 is (0, -1), 2 is (1, 0), 4 is (0, 1), 6 is (-1, 0). The two extra entries
     * keep d + 2 in range for d up to 7.
     */
    private static final int directionDeltas[] = {
        -1, -1, 0, 1, 1, 1, 0, -1, -1, -1
    };
    private int lateral;
    private int depth;
    /**
     * One byte per board tile, x from -16 to 16 and y from -10 to 10, stored as (x + 16) * 21 + (y
     * + 10); 0 means free, otherwise sideIndex + 1 of the side that marked it.
     */
    private byte tileFlags[] = new byte[21 * 33];
    private static byte cellData[] = new byte[21];
    /**
     * Four bytes per slot: how far the unit may move below baseX, above baseX, below baseY and
     * above baseY. Slot 0's bytes are never loaded by loadFormation.
     */
    private byte bounds[] = new byte[44];
    private int sideMode = 0;
    private static int pickX;
    private static int pickY;
    public static int passTargetX;
    public static int passTargetY;
    public static int clampedX;
    public static int clampedY;
    public boolean engaged[] = new boolean[11];
    private boolean paused;
    private boolean enemyInRange;
    public static int isDefendingTmp;
    public static int phaseTmp;
    private int idleTicks = 0;
    public static int bestMoveTmp = -1;
    private int delays[] = new int[11];
    private boolean dead[] = new boolean[11];
    private static int cellValues[][] = new int[5][4];
    private int candidates[] = new int[20];
    private static int candidateCount = 0;
    private boolean blocked;
    private boolean isDefending;
    private boolean isCharging;
    private boolean defensive;
    private boolean aggressive;
    public int plannedMove;
    private int facing;
    private static int ROLE_TABLE[][] = new int[10][3];
    private static int SHIFT_TABLE[][] = new int[8][3];
    private static int offsets[][] = new int[5][3];
    private static int bestMove;
    private static int bestX = 0;
    private static int bestY = 0;
    private int baseScore = 5;
    private boolean attackReady;
    private static int bonusValues2[] = new int[10];
    private int boardLimit;
    private boolean isSelected;
    public static long lastUpdateTime;
    private static boolean kickoffPending;
    public static int cursorX;
    public static int cursorY;
    static Unit markedUnit;
    public static int markedSide;
    protected int zoneWeights[] = new int[176];
    private int unitTimers[] = new int[11];
    private static boolean restartPending;
    private static int restartX;
    private static int restartY;
    private static int restartDirX;
    private static int restartDirY;
    private static boolean restartReady;
    private static int restartTimer;
    private static int passRangeShort = 2;
    private static int passRangeLong = 2;
    public int kitPrimary;
    public int kitSecondary;
    private long lastActionTime;
    private static int shotRange = 76800;
    public static int phase = -1;
    public static int previousPhase = -1;
    private static boolean phaseChanged;
    public static int phaseTimer;
    private static GameState restartSide;
    public static int restartType;
    protected static Unit restartTaker;
    private static int wallX;
    private static int wallY;
    public static int aimMode;
    /**
     * These copy the value aimMode has when the class is initialized.
     */
    private static int aimModeHome = GameState.aimMode;
    private static int aimModeAway = GameState.aimMode;
    public static int difficulty;
    private static boolean offsideCheck;
    private static boolean offsideFlag;
    private static boolean offsideCalled;
    public static int offsideLineHome;
    public static int offsideLineAway;
    private static int scanX;
    private static int scanY;
    public static boolean throwInPending;
    public static boolean cornerPending;
    public static int scoreHome;
    public static int scoreAway;
    public static boolean eventFlags[] = new boolean[10];
    public static boolean goalScored;
    public static long goalTime;
    public static boolean replayActive = false;
    private static Unit lastToucher = null;
    public static boolean foulPending = false;
    public static int foulCount = 0;
    public static int foulSide;
    public static boolean penaltyPending;
    public static boolean freeKickPending;
    public static int freeKickX;
    public static int freeKickY;
    public static boolean advantagePlayed = false;
    public static Unit fouledUnit;
    public static boolean cardShown = false;
    public static int cardUnit = -1;
    public static boolean halfTimeReached;
    private int pressCount = 0;
    private int supportCount = 0;
    private int laneX;
    private int laneY;
    private int laneWidth;
    public static Unit passer = null;
    public static Unit receiver = null;
    public static Unit interceptor = null;
    private static boolean interceptPending;
    public int stamina;
    public int fatigue = 0;
    public static int matchMinute;
    public static boolean clockRunning;
    public static long clockStart = 0L;
    public static long clockPaused;
    private static int extraTime;
    public static int periodIndex;
    private static int ballTargetX;
    private static int ballTargetY;
    public static int speedFactor = 1;
    public static boolean homeControlled;
    public static boolean awayControlled;
    private static boolean demoMode = false;
    public static byte controlScheme;
    public static boolean autoSwitch;
    public static boolean autoPass;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = false;
    public static boolean replayEnabled = false;
    public static boolean radarEnabled = false;
    public static boolean hintsEnabled = false;
    private static int menuSelection;
    static boolean tutorialMode;
    private static int tutorialStep;
    private static int tutorialTimer;
    public static boolean pauseRequested;
    public static boolean exitRequested;
    public static boolean restartRequested;
    public int bonusX;


    private void updateScreenCoords() {
        for (int i = 0; i < 11; i++) {
            Unit unit = units[i];
            
            // Only active units (status 0) are refreshed; the rest keep their earlier grid cell.
            // Same rounding as toGrid.
            if (unit.status != 0) {
                continue;
            }
            
            unit.gridX = (((facingLeft ? unit.posX : (-unit.posX)) >> 8) + 16) >> 5;
            unit.gridY = (((facingLeft ? unit.posY : (-unit.posY)) >> 8) + 16) >> 5;
        }
    }

    // Writes value into every tile of the square of the given radius around (cellX, cellY), clipped to the board.
    private void fillRegion(int cellX, int cellY, int radius, int value) {
        int startX = -radius;
        int endX = radius;
        int startY = -radius;
        int endY = radius;
        // Clamps the square into -16..16 by -10..10, so the writes below never leave tileFlags.
        int limitX0 = -16 - cellX;
        int limitX1 = 16 - cellX;
        int limitY0 = -10 - cellY;
        int limitY1 = 10 - cellY;
        startX = (startX < limitX0) ? limitX0 : (startX > limitX1 ? limitX1 : startX);
        endX = (endX < limitX0) ? limitX0 : (endX > limitX1 ? limitX1 : endX);
        startY = (startY < limitY0) ? limitY0 : (startY > limitY1 ? limitY1 : startY);
        endY = (endY < limitY0) ? limitY0 : (endY > limitY1 ? limitY1 : endY);
        int idx = (startX + cellX + 16) * 21 + (startY + cellY + 10);
        int spanH = endY - startY + 1;

        for (int x = startX; x <= endX; x++) {
            // cellData is a static scratch column, filled once with spanH copies of value and then
            // copied into each x column; spanH never exceeds its 21 entries.
            if (x == startX) {
                for (int y = startY; y <= endY; y++) {
                    cellData[y - startY] = (byte) value;

                }
            }

            System.arraycopy(cellData, 0, tileFlags, idx, spanH);
            idx += 21;
        }
    }

    private void movePiece(int unitIndex) {
        Unit unit = units[unitIndex];
        int ux = unit.baseX;
        int uy = unit.baseY;
        int boundIdx = unitIndex << 2;
        int dirIdx = Unit.directionOf(lateral - ux, depth - uy);
        int newY;
        if (direction == 1 && onBoard(lateral, depth) && canOccupy(unitIndex, lateral, depth)) {
            newY = uy;
        } else {
            // Picks the bound on the side the target lies: directions 4 to 7 move x down, 2 to 6
            // move y up, matching directionDeltas.
            int limitLeft = (dirIdx > 3) ? bounds[boundIdx] : bounds[boundIdx + 1];
            int limitUp = (dirIdx >= 2 && dirIdx <= 6) ? bounds[boundIdx + 3] : bounds[boundIdx + 2];
            ux += directionDeltas[dirIdx + 2] * limitLeft;
            newY = uy + directionDeltas[dirIdx] * limitUp;
        }

        // When direction is -1 x is floored at -8 or -12 by lateral, then capped at baseX; the cap
        // runs last, so it wins when baseX is below the floor.
        if (direction == -1) {
            if (lateral > 4 && ux < -8) {
                ux = -8;
            } else if (lateral > -4 && ux < -12) {
                ux = -12;
            }

            if (ux > unit.baseX) {
                ux = unit.baseX;
            }

            // Midfielders past the centre line bring y a quarter closer to 0.
            if (unit.line == 2 && ux > 0) {
                newY = (newY * 3) >> 2;
            }
        } else if (lateral < -4 && ux > 8) {
            ux = 8;
        } else if (lateral < 4 && ux > 12) {
            ux = 12;
        }

        if (phase == 0 && direction == 1 && unit.line != 1 && ux >= lateral - 4) {
            if (uy > 5 && sideMode == 1) {
                newY = uy + bounds[boundIdx + 3];
            } else if (uy < -5 && sideMode == 0) {
                newY = uy - bounds[boundIdx + 2];
            }
        }

        // Keeps x one cell behind the chosen opponent unit's target.
        if ((Car.pickupLock || phase == 4) && direction == -1) {
            if (GameCanvas.gameMode == 6 && ux >= toGrid(opponent.toWorld(opponent.units[2].targetX))) {
                ux = toGrid(opponent.toWorld(opponent.units[2].targetX)) - 1;
            } else if (GameCanvas.gameMode != 6
                    && ux >= toGrid(opponent.toWorld(opponent.units[findFreeUnit(1 - sideIndex, 2, 10, 1)].targetX))) {
                ux = toGrid(opponent.toWorld(opponent.units[findFreeUnit(1 - sideIndex, 2, 10, 1)].targetX)) - 1;
            }
        }

        if (!tryPlace(unitIndex, ux, newY, true) && phase != 0) {
            tryPlace(unitIndex, ux, newY, false);
        }
    }

    private boolean chooseAction(int action) {
        int limitMin;
        int limitMax;

        switch (action) {
        case 0:
            if (boardLimit >= 13) {
                pickX = GameCanvas.randomRange(11, 12);
            } else {
                pickX = Math.min(GameCanvas.randomRange(boardLimit - 4,
                        lateral > 8 ? boardLimit : boardLimit - 2), 11);
            }

            if (sideMode == 1) {
                pickY = GameCanvas.randomRange(4, 5);
            } else {
                pickY = GameCanvas.randomRange(-5, -4);
            }
            break;

        case 1:
            if (boardLimit >= 13) {
                limitMax = 12;
                limitMin = 13;
            } else {
                limitMax = Math.max(boardLimit - 4, lateral);

                if (lateral > 8) {
                    limitMin = boardLimit;
                } else {
                    limitMin = boardLimit - 2;
                }
            }

            pickX = GameCanvas.randomRange(limitMax, limitMin);
            pickY = GameCanvas.randomRange(-3, 3);
            pickX = 14;
            pickY = GameCanvas.randomRange(-1, 1);
            break;

        case 2:
            Unit self = Unit.controlled;
            int nearOpp;

            for (nearOpp = 1; nearOpp < 11; nearOpp++) {
                Unit opp = opponent.units[nearOpp];

                if ((opp.status == 0)
                    && (opp.busyTime <= 128)
                    && (Unit.directionsMatch(self.facing + 4 & 7, opp.heading))) {
                    break;
                }
            }

            if (nearOpp == 11) {
                return false;
            }

            Car target = opponent.units[nearOpp];
            int myDir = toDirection(self.facing);
            pickX = toGrid(target.posX);
            pickY = toGrid(target.posY);
            boolean side = Unit.controlled.onLeftSide(target.posX, target.posY,
                    Unit.controlled.facing);

            // Offsets two steps to one side, 90 degrees from the facing (±2 of 8), then two steps
            // ahead; + 8 & 7 keeps the index in 0..7. Unit.vecX/vecY are shared, so each result is
            // added before the next setVector.
            Unit.setVector(2, myDir + (side ? -2 : 2) + 8 & 7);
            pickX += Unit.vecX;
            pickY += Unit.vecY;
            Unit.setVector(2, myDir);
            pickX += Unit.vecX;
            pickY += Unit.vecY;

            if (!onBoard(pickX, pickY)) {
                return false;
            }

            break;
        }

        return true;
    }

    // Sets passTargetX/passTargetY to a point ahead of the given opponent unit, distance steps of 32 cells.
    public final void computePassTarget(int unitIndex, int distance) {
        if (opponent.units[unitIndex] == Unit.attacker) {
            passTargetX = Car.aimPoint.pointX;
            passTargetY = Car.aimPoint.pointY;
            // The vector is distance cells long (distance << 13), and one cell when distance is 0.
            Unit.setVector((distance == 0 ? 32 : distance << 5) << 8,
                    Unit.directionOf(passTargetX - Unit.attacker.posX, passTargetY - Unit.attacker.posY));
            passTargetX += Unit.vecX;
            passTargetY += Unit.vecY;
            return;
        }

        passTargetX = opponent.units[unitIndex].posX;
        passTargetY = opponent.units[unitIndex].posY;

        if (distance == 0) {
            Unit.setVector(1280, opponent.units[unitIndex].facing);
            passTargetX += Unit.vecX;
            passTargetY += Unit.vecY;
            return;
        }

        // Moves the point distance cells toward (±133120, 0), that is ±16.25 cells on x, the sign
        // taken from facingLeft.
        stepToward(distance << 5, facingLeft ? -133120 : 133120, 0, passTargetX, passTargetY);
        passTargetX = clampedX;
        passTargetY = clampedY;
    }

    // Moves (fromX, fromY) by step toward (toX, toY) unless it is already within step; result in clampedX/clampedY.
    public static void stepToward(int step, int toX, int toY, int fromX, int fromY) {
        int dist;

        // Distances are in world units >> 8. For a non-negative step a zero distance always
        // returns here, so the division below never sees zero.
        if ((dist = GameCanvas.approxDistance(fromX - toX >> 8, fromY - toY >> 8)) <= step) {
            GameState.clampedX = fromX;
            GameState.clampedY = fromY;
            return;
        }

        // Integer division truncates toward zero, so the result can fall up to one unit >> 8 short
        // of step per axis.
        GameState.clampedX = fromX - (step * (fromX - toX >> 8) / dist << 8);
        GameState.clampedY = fromY - (step * (fromY - toY >> 8) / dist << 8);
    }

    final void pickTarget(int target) {
        // Reads the entry before trackIndex, so trackIndex must be at least 1.
        int prevZ = Car.trackPosZ[Car.trackIndex - 1];
        bonusX = 0;

        int limit;
        if (target == 0) {
            limit = 8960;
            count = 3;
            }
            else if (target == 4) {
            limit = 7168;
            count = 3;
            }
            else if (target == 1) {
            limit = 3584;
            count = 3;
            }
            else if (target == 2) {
            limit = 5120;
            count = 2;
            bonusX = 2;
            }
            else {
            limit = 2560;
            count = 3;
            bonusX = 1;
            }
        
        trackStep = Car.trackIndex;

        // Follows the predicted track while it stays inside ±135168 by ±86016 world units, which
        // is 16.5 by 10.5 cells, and never past entry 99.
        for (int idx = Car.trackIndex; idx < 100
                && Math.abs(Car.trackPosX[idx]) <= 135168
                && Math.abs(Car.trackPosY[idx]) <= 86016; idx++) {
            // While the height is still rising, every step is accepted; once it falls, the first
            // step at or below limit is taken, and touching the ground stops the scan with the
            // last accepted step.
            if (Car.trackPosZ[idx] - prevZ < 0) {
                if (Car.trackPosZ[idx] <= 0) {
                    break;
                }

                if (Car.trackPosZ[idx] <= limit) {
                    trackStep = idx;

                    break;
                }
            } else {
                trackStep = idx;
            }

            prevZ = Car.trackPosZ[idx];
        }

        targetX = Car.trackPosX[trackStep];
        targetY = Car.trackPosY[trackStep];
        
        // Makes trackStep relative and at least 1: with trackIndex 10 and step 14 found, it
        // becomes 5.
        trackStep -= Car.trackIndex - 1;
        
     aimX = targetX;
     aimY = targetY;

     // Only for the side whose turn it is and which has a holder: directions 1 to 3 pull the
     // target back along that direction; any other direction turns the action into type 1 with no
     // bonus.
     if (Unit.holders[sideIndex] != null && sideIndex == turnCounter && bonusX != 0) {
         int dir = toDirection(Unit.directionOf(aimX - Unit.holders[sideIndex].posX,
                 aimY - Unit.holders[sideIndex].posY));

         if ((dir > 0) && (dir < 4)) {
             if (target == 2) {
                 Unit.setVector(5120, dir);
                 targetX -= Unit.vecX;
                 targetY -= Unit.vecY;
             } else if (target == 3) {
                 Unit.setVector(6400, dir);
                 targetX -= Unit.vecX;
                 targetY -= Unit.vecY;
             }
         } else {
             target = 1;
             bonusX = 0;
         }
     }
     actionCode = target;
 }

    private boolean isNear(int index, int tx, int ty, int rx, int ry) {
        int ux = toGrid(units[index].posX);
        int uy = toGrid(units[index].posY);

        // Window runs from tx - rx to tx + 2 on x and ty - 3 to ty + 3 on y.
        if ((ux >= tx - rx) && (ux <= tx + 2) && (uy >= ty - 3)) {
            if (uy > ty + 3) {
                return false;
            }

            return true;
        }
        return false;
    }

    private static boolean inBounds(int x, int y, int maxX, int maxY) {
        if ((x < 0) || (y < 0) || (x > maxX) || (y > maxY)) {
            return false;
        }
        return true;
    }

    private boolean canOccupy(int unitIndex, int x, int y) {
        int ux = units[unitIndex].baseX;
        int uy = units[unitIndex].baseY;
        int boundIdx = unitIndex << 2;

        // Allowed box is the base cell extended by the four slot bounds; when direction is not -1,
        // x may also not pass boardLimit + 1.
        if ((x < ux - bounds[boundIdx]) || (x > ux + bounds[boundIdx + 1]) || (y < uy - bounds[boundIdx + 2])
                || (y > uy + bounds[boundIdx + 3])) {
            return false;
        }

        if (direction == -1) {
            return true;
        }

        if (x > boardLimit + 1) {
            return false;
        }

        return true;
    }

    public final boolean inRange(int a, int b) {
        a = toGrid(a);
        b = toGrid(b);

        // Grid x at least 11 and y within ±6.
        if ((a < 11)
            || (b < -6)
            || (b > 6)) {
            return false;
        }

        return true;
    }

    private static boolean onBoard(int x, int y) {
        if ((x > 16) || (x < -16) || (y > 10) || (y < -10)) {
            return false;
        }
        return true;
    }

    private boolean tryPlace(int unitIndex, int x, int y, boolean check) {
        int tileIdx = (x + 16) * 21 + y + 10;

        if (onBoard(x, y)) {
            if ((tileFlags[tileIdx] == 0) && ((!check) || (canOccupy(unitIndex, x, y)))) {
                placeAt(unitIndex, x, y);

                return true;
            }

            int maxRadius = (phase == 0) ? 8 : 16;

            if (phase == 5) {
                maxRadius = 2;
            }

            // Walk square rings of growing radius around (x, y) looking for a free tile.
            for (int radius = 1; radius <= maxRadius; radius++) {
                // Each ring starts at the cell straight above (x, y - radius) and first walks +x
                // for radius cells, then turns 90 degrees per leg (stepIdx 2, 4, 6, 0) with legs
                // of 2 * radius, so it visits all 8 * radius cells and stops on return to the
                // start.
                int px = x;
                int py = y - radius;
                int stepIdx = 2;
                int stepDx = 1;
                int stepDy = 0;
                int moved = 0;
                int maxSteps = radius;
                int cx = px;
                int cy = py;
                int cidx = tileIdx - radius;

                do
                {
                    if ((onBoard(cx, cy)) && (tileFlags[cidx] == 0 ) && ((!check) || (canOccupy(unitIndex, cx, cy)))) {
                        if (phase != 4) {
                            placeAt(unitIndex, cx, cy);

                            return true;
                        }

                        if (direction != -1 || cx < boardLimit) {
                            placeAt(unitIndex, cx, cy);

                            return true;
                        }

                    }
                    if (moved == maxSteps) {
                        stepIdx += 2;
                        stepIdx &= 7;
                        stepDx = directionDeltas[stepIdx + 2];
                        stepDy = directionDeltas[stepIdx];
                        moved = 0;
                        maxSteps = radius << 1;
                    }

                    // cidx tracks (cx, cy) through the column-major layout: a y step is ±1 and an
                    // x step is ±21. It may point outside tileFlags while off the board, but
                    // onBoard is tested first, so it is only read for on-board cells.
                    cx += stepDx;
                    cy += stepDy;
                    if (stepIdx == 0) {
                        cidx--;
                    } else if (stepIdx == 4) {
                        cidx++;
                    } else if (stepIdx == 2) {
                        cidx += 21;
                    } else if (stepIdx == 6) {
                        cidx -= 21;
                    }
                    moved++;
                } while ((cx != px) || (cy != py));
            }

            // No free tile within maxRadius: the unit still takes (x, y) and false is returned,
            // which lets movePiece retry once without the canOccupy check.
            placeAt(unitIndex, x, y);
        } else {

            // An off-board request falls back to the unit's base cell and also reports false.
            placeAt(unitIndex, units[unitIndex].baseX, units[unitIndex].baseY);
        }

        return false;
    }

    /**
    * Returns the index of the eligible unit of this side nearest to grid (x, y) by
    * Manhattan distance, unit 0 counting half its distance. Eligible units are active
    * ones whose task is 0 or 14, or 12 outside phase 0. When skipKeeper is set, unit 0
    * is not considered. Returns 0 when no unit is eligible.
    */
    private int nearestPiece(int x, int y, boolean skipKeeper) {
        // 40 caps the search: units 40 or more cells away are never chosen.
        int best = 40;
        int dx;
        int dy;
        int nearest = 0;
        int i = (skipKeeper) ? 1 : 0;

        while (i < 11) {
            Unit unit = units[i];

            if ((unit.status == 0)
                    && ((unit.task == 0) || (unit.task == 14) || ((phase != 0)
                    && (unit.task == 12)))) {
                dx = x - unit.gridX;
                dy = y - unit.gridY;
                int dist = ((dx >= 0) ? dx : (-dx)) + ((dy >= 0) ? dy : (-dy));

                if (i == 0) {
                    // The keeper's distance is halved, so it wins at up to twice another unit's
                    // distance.
                    dist >>= 1;
                }

                if (best > dist) {
                    best = dist;
                    nearest = i;
                }
            }
            i++;
        }
        return nearest;
    }

    /**
    * Returns the unit this side acts with: the attacker if it belongs to this side,
    * else this side's kicker unless it owns the ball, else the forced unit, else the
    * nearest eligible unit.
    */
    private int findActiveUnit() {
        if ((Unit.attacker != null) && (Unit.attacker.team.sideIndex == sideIndex)) {
            return Unit.attacker.slot;
        }

        if ((Unit.kickers[sideIndex] != null) && (Unit.kickers[sideIndex] != Unit.ballOwner)) {
            return Unit.kickers[sideIndex].slot;
        }

        if ((aiMode == 0) && (bestMoveTmp != -1)) {
            return units[bestMoveTmp].slot;
        }
        // The keeper is left out unless this side is attacking with no opposing owner, and the
        // point is behind x -12 within 3 cells of the centre.
        return nearestPiece(lateral, depth, 
                   (direction != 1) || ((Unit.ballOwner != null) && (Unit.ballOwner.team.sideIndex != sideIndex))
                       || (lateral >= -12) || (Math.abs(depth) >= 4));
    }

    /**
    * Sets a unit's target cell to grid (x, y) and marks the tiles around it as taken
    * by this side.
    */
    private void placeAt(int unitIndex, int x, int y) {
        int factor;

        if ((phase == 5) && (direction == -1)) {
            if (units[unitIndex].line == 3) {
                // Compresses forwards toward x = -16 and everyone toward y = 0 by a quarter: x 8
                // becomes (24 * 3 >> 2) - 16 = 2, y 8 becomes 6.
                x = ((((x + 16) * 3) >> 2) - 16);
            }

            y = (y * 3) >> 2;
        }

        // Past boardLimit the target is pulled back to boardLimit when the draw from 0..9 is 6 or
        // less; the marked tiles still use the unclamped x.
        if ((x > boardLimit) && (GameCanvas.randomRange(0, 9) <= 6)) {
            units[unitIndex].targetX = boardLimit;
        } else {
            units[unitIndex].targetX = x;
        }

        units[unitIndex].targetY = y;

        if ((aimMode == 0) && (phase != 0)) {
            factor = 0;
        } else {
            factor = (direction == -1) ? 1 : 2;
        }

        // Marks a square of radius 0, 1 or 2 with sideIndex + 1, so other units of either side are
        // placed around it.
        fillRegion(x, y, factor, sideIndex + 1);
    }

    public final void setupTeam(int teamId) {
        sideIndex = teamId;
        // Both entries of sides must exist before this runs.
        opponent = sides[1 - teamId];
        ball = units[0];
        ball.task = 14;
        ball.maxSpeed = 1536;

        for (int i = 0; i < 11; i++) {
            units[i].team = this;
            units[i].opponentTeam = opponent;
            units[i].slot = i;
        }

        if (sideIndex == 0) {
            this.loadFormation(GameCanvas.musicVolume);
        } else {
            this.loadFormation(GameCanvas.menuIndex);
        }
    }

    public final void loadFormation(int squadIndex) {
        this.formation = squadIndex;
        int numDef;
        // Record bytes are ASCII digits, so subtracting 48 ('0') gives the count; numMid is
        // cumulative, defenders plus midfielders, so slots up to numMid and above numDef are
        // midfielders.
        int numMid = (numDef = GameCanvas.stadiumData[(squadIndex * 67) + 1] - 48)
                          + (GameCanvas.stadiumData[(squadIndex * 67) + 2] - 48);
        // Each squad record is 67 bytes: six bytes per outfield slot from offset 5 (homeX, homeY,
        // then four bounds), which ends at 65 where the two kit bytes sit.
        int dataOffs = (squadIndex * 67) + 5;

        this.ball.homeX = -16;
        this.ball.homeY = 0;
        this.ball.line = 0;
        
        for (int p = 1; p < 11; p++) {
            int offs = (p - 1) * 6;

            Unit unit = this.units[p];
            unit.homeX = GameCanvas.stadiumData[dataOffs + offs];
            unit.homeY = GameCanvas.stadiumData[dataOffs + offs + 1];
            System.arraycopy(GameCanvas.stadiumData, ((dataOffs + offs) + 2), this.bounds, p << 2, 4);
            unit.advanceX = unit.homeX + 4;
            
            if (p <= numDef) {
                // Pulls the retreat cell toward -16 by line: a defender at homeX 0 retreats to -8,
                // a midfielder at 2 to (36 / 3) - 16 - 2 = -6, a forward at 8 to 18 - 16 - 4 = -2.
                unit.retreatX = (((unit.homeX + 16) / 2) - 16);
                unit.line = 1;
            } else if (p <= numMid) {
                unit.retreatX = (((((unit.homeX + 16) << 1) / 3) - 16));
                unit.line = 2;
                unit.retreatX -= 2;
            } else {
                unit.retreatX = (((((unit.homeX + 16) * 3) / 4)) - 16);
                unit.line = 3;
                unit.retreatX -= 4;
            }
        }
        
        this.kitPrimary = (GameCanvas.stadiumData[squadIndex * 67 + 65]);
        this.kitSecondary = (GameCanvas.stadiumData[squadIndex * 67 + 66]);
        
        // Builds a label such as "4-4-2" from the three formation digits.
        byte boardData[] = new byte[7];
        
        // Even positions take record bytes 1 to 4, odd positions take 45, the '-' character.
        for (int b = 0; b < boardData.length; b++) {
            if ((b & 1) == 1) {
                boardData[b] = 45;
            } else {
                boardData[b] = GameCanvas.stadiumData[
                    67 * this.formation + 1 + b / 2];
            }
        }
        
        GameCanvas.labels[(this.sideIndex)] = new String(boardData);
    }

    public static void swapPieces(Unit unitA, Unit unitB) {
        GameState side = unitA.team;
        int tmpA = unitA.homeX;
        
        unitA.homeX = unitB.homeX;
        unitB.homeX = tmpA;
        
        tmpA = unitA.homeY;
        unitA.homeY = unitB.homeY;
        unitB.homeY = tmpA;
        
        tmpA = unitA.homeX;
        unitA.homeX = unitB.homeX;
        unitB.homeX = tmpA;

        for (int i = 0; i < 4; i++) {
            // Bounds live in the side's array keyed by slot, so they are swapped there; unitB is
            // taken to be on unitA's side.
            byte bound = side.bounds[(unitA.slot << 2) + i];
            side.bounds[(unitA.slot << 2) + i] = side.bounds[(unitB.slot << 2)
                    + i];
            side.bounds[(unitB.slot << 2) + i] = bound;
        }

        tmpA = unitA.advanceX;
        unitA.advanceX = unitB.advanceX;
        unitB.advanceX = tmpA;

        tmpA = unitA.line;
        unitA.line = unitB.line;
        unitB.line = tmpA;
        tmpA = unitA.retreatX;
        unitA.retreatX = unitB.retreatX;
        unitB.retreatX = tmpA;


        tmpA = unitA.homeX;
        unitA.homeX = unitB.homeX;
        unitB.homeX = tmpA;
        
        tmpA = unitA.retreatX;
        unitA.retreatX = unitB.retreatX;
        unitB.retreatX = tmpA;
    }

    public final int orient(int x) {
        return facingLeft ? x : (-x);
    }

    public final int toDirection(int facing) {
        return facingLeft ? facing : (facing + 4 & 7);
    }

    // World coordinate to grid cell, mirrored for the side that does not face left.
    public final int toGrid(int gridCoordinate) {
        // Drops the 8 fraction bits, then rounds to the nearest multiple of 32, so one cell is
        // 8192 world units: 8192 gives (32 + 16) >> 5 = 1, and -8192 gives (-32 + 16) >> 5 = -1
        // because the shift floors.
        return ((((facingLeft ? gridCoordinate : (-gridCoordinate))
                >> 8) + 16) >> 5);
    }

    private int toWorld(int x) {
        // Inverse of toGrid for whole cells: x << 13 is x * 8192, negated for the side that does
        // not face left.
        return facingLeft ? (x << 13) : (-(x << 13));
    }

    private int toWorldJitter(int x) {
        if (facingLeft) {
            // The cell centre plus up to 16 sub-units either way, about half a cell of random
            // spread.
            return (((x << 5)
                    + GameCanvas.randomRange(-16, 16)) << 8);
        }

        return (-(((x << 5) + GameCanvas.randomRange(-16, 16)) << 8));
    }
}
