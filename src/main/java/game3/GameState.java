package game3;

public final class GameState
{

    public static GameState sides[];
    public static GameState homeTeam;
    public static GameState awayTeam;
    private GameState opponent;
    public static int roundCount;
    public boolean facingLeft;
    public static int firstSide = 0;
    public static int secondSide = 1;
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
    public boolean runningPlay;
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
    private boolean planRequested;
    private boolean runnerSent;
    public static int aimPointX;
    public static int aimPointY;
    private int idleTicks = 0;
    public static int bestMoveTmp = -1;
    private int holdTimers[] = new int[11];
    private boolean holdFlags[] = new boolean[11];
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
    public static long stampMs;
    private static int SHIFT_TABLE[][] = new int[8][3];
    private static int offsets[][] = new int[5][3];
    private static int bestMove;
    private static int bestX = 0;
    private static int bestY = 0;
    private int patience = 5;
    private boolean attackReady;
    private static int bonusValues[] = new int[10];
    private int offsideLine;
    private boolean planned;
    public static long lastSwitchTime;
    private static boolean autoSwitch;
    public static int interceptX;
    public static int interceptY;
    public static boolean messageOpen;
    static Unit passReceiver;
    public static int passHint;
    protected int commandQueue[] = new int[176];
    int queueLengths[] = new int[11];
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
    private long keeperTicks;
    private static int interceptRange = 76800;
    public static int phase = -1;
    public static int attackMode = -1;
    private static boolean forceLayout;
    public static int activeSide;
    static GameState activeBoard;
    public static int activeSlot;
    protected static Unit restartTaker;
    private static int aimTargetX;
    private static int aimTargetY;
    public static int aimMode;
    /**
     * These copy the value aimMode has when the class is initialized.
     */
    private static int lastSubState = GameState.aimMode;
    private static int targetViewMode = GameState.aimMode;
    public static int aimTicks2;
    private static boolean allowSwitch;
    private static boolean canSwitch;
    private static boolean holderReady;
    public static int cursorX;
    public static int cursorY;
    private static int aimPosX;
    private static int aimPosY;
    public static boolean penaltyMode;
    public static boolean specialSetPiece;
    public static int penaltyDirection;
    public static int lastLevel;
    public static boolean history[] = new boolean[10];
    public static boolean shotScored;
    public static long lastTick;
    public static boolean autoPlay = false;
    static Unit highlightUnit = null;
    public static boolean active = false;
    public static int activeStep = 0;
    public static int wallSize;
    public static boolean aimLocked;
    public static boolean aimAtTarget2;
    public static int ringRadius;
    public static int freeKickY;
    public static boolean ringSized = false;
    public static Unit activeUnit2;
    public static boolean passCombo = false;
    public static int cardUnit = -1;
    public static boolean aimLocked2;
    private int celebrationAction = 0;
    private int celebrationType = 0;
    private int celebrationDelay;
    private int celebrationX;
    private int celebrationY;
    public static Unit leftPiece = null;
    public static Unit celebrant = null;
    public static Unit centerPiece = null;
    private static boolean isInitialized;
    public int stamina;
    public int fatigue = 0;
    public static int tutorialStep;
    public static boolean clockRunning;
    public static long clockStart = 0L;
    public static long clockPaused;
    private static int extraTime;
    private static int ballTargetX;
    private static int ballTargetY;
    public static int difficulty = 1;
    public static boolean hasTarget;
    public static boolean blocked2;
    private static boolean tutorialRestart = false;
    public static byte currentKey;
    public static boolean usePresetPosition;
    public static boolean isScaled;
    public static boolean allowInput = true;
    public static boolean stepDone = false;
    public static boolean stepAcknowledged = false;
    public static boolean radarEnabled = false;
    public static boolean hintsEnabled = false;
    private static int savedEvent;
    static boolean retryAllowed;
    private static int pendingMessage;
    // Set by the practice's script from step 23 to 28: the canvas ticks away units 8 to 10.
    public static boolean backLineActive;
    private static int progressTicks;
    public static long elapsedMs = 0;
    public static boolean alive;
    public static boolean debugMode;
    public static boolean exitRequested;
    public static boolean restartRequested;
    public int bonusX;
    public static boolean attackReady2;
    public static boolean chasing;
    private static int directionCount;
    private static int comboMask;
    public static int messageId;
    private static int pendingState;
    // Read and set by the canvas only: match options, the shootout board, the free-kick ring and
    // the per-side tallies of the match setup.
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibrate;
    public static boolean showHud;
    public static boolean showMenu;
    public static boolean aimEnabled;
    public static boolean backEnabled;
    public static boolean cutsceneActive;
    public static boolean overlayShown;
    public static boolean inPlay;
    public static boolean ready;
    public static boolean won;
    public static int currentLevel;
    public static int kickCount;
    public static int overlay;
    public static int ringAngle;
    public static int stepIndex;
    public int wins;
    public int losses;
    public int offsetX;
    public int offsetY;


    private void updateGridCells() {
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
        if ((Actor.menuOpen || phase == 4) && direction == -1) {
            if (GameCanvas.rows == 6 && ux >= toGrid(opponent.toWorld(opponent.units[2].wantX))) {
                ux = toGrid(opponent.toWorld(opponent.units[2].wantX)) - 1;
            } else if (GameCanvas.rows != 6
                    && ux >= toGrid(opponent.toWorld(opponent.units[findFreeUnit(1 - sideIndex, 2, 10, 1)].wantX))) {
                ux = toGrid(opponent.toWorld(opponent.units[findFreeUnit(1 - sideIndex, 2, 10, 1)].wantX)) - 1;
            }
        }

        if (!tryPlace(unitIndex, ux, newY, true) && phase != 0) {
            tryPlace(unitIndex, ux, newY, false);
        }
    }

    private boolean chooseAction(int action) {
        int highX;
        int lowX;

        switch (action) {
        case 0:
            if (offsideLine >= 13) {
                pickX = GameCanvas.randomRange(11, 12);
            } else {
                pickX = Math.min(GameCanvas.randomRange(offsideLine - 4,
                        lateral > 8 ? offsideLine : offsideLine - 2), 11);
            }

            if (sideMode == 1) {
                pickY = GameCanvas.randomRange(4, 5);
            } else {
                pickY = GameCanvas.randomRange(-5, -4);
            }
            break;

        case 1:
            if (offsideLine >= 13) {
                lowX = 12;
                highX = 13;
            } else {
                lowX = Math.max(offsideLine - 4, lateral);

                if (lateral > 8) {
                    highX = offsideLine;
                } else {
                    highX = offsideLine - 2;
                }
            }

            pickX = GameCanvas.randomRange(lowX, highX);
            pickY = GameCanvas.randomRange(-3, 3);
            pickX = 14;
            pickY = GameCanvas.randomRange(-1, 1);
            break;

        case 2:
            Unit self = Unit.owner;
            int nearOpp;

            for (nearOpp = 1; nearOpp < 11; nearOpp++) {
                Unit opp = opponent.units[nearOpp];

                if ((opp.status == 0)
                    && (opp.busyTime <= 128)
                    && (Unit.directionsMatch(self.facing + 4 & 7, opp.direction))) {
                    break;
                }
            }

            if (nearOpp == 11) {
                return false;
            }

            Actor target = opponent.units[nearOpp];
            int myDir = toDirection(self.facing);
            pickX = toGrid(target.posX);
            pickY = toGrid(target.posY);
            boolean side = Unit.owner.onLeftSide(target.posX, target.posY,
                    Unit.owner.facing);

            // Offsets two steps to one side, 90 degrees from the facing (±2 of 8), then two steps
            // ahead; + 8 & 7 keeps the index in 0..7. Unit.offX/vecY are shared, so each result is
            // added before the next setVector.
            Unit.setVector(2, myDir + (side ? -2 : 2) + 8 & 7);
            pickX += Unit.offX;
            pickY += Unit.offY;
            Unit.setVector(2, myDir);
            pickX += Unit.offX;
            pickY += Unit.offY;

            if (!onBoard(pickX, pickY)) {
                return false;
            }

            break;
        }

        return true;
    }

    // Sets passTargetX/passTargetY to a point ahead of the given opponent unit, distance steps of 32 cells.
    public final void computePassTarget(int unitIndex, int distance) {
        if (opponent.units[unitIndex] == Unit.receiver) {
            passTargetX = Actor.player.lastX;
            passTargetY = Actor.player.lastY;
            // The vector is distance cells long (distance << 13), and one cell when distance is 0.
            Unit.setVector((distance == 0 ? 32 : distance << 5) << 8,
                    Unit.directionOf(passTargetX - Unit.receiver.posX, passTargetY - Unit.receiver.posY));
            passTargetX += Unit.offX;
            passTargetY += Unit.offY;
            return;
        }

        passTargetX = opponent.units[unitIndex].posX;
        passTargetY = opponent.units[unitIndex].posY;

        if (distance == 0) {
            Unit.setVector(1280, opponent.units[unitIndex].facing);
            passTargetX += Unit.offX;
            passTargetY += Unit.offY;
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
        int prevZ = Actor.trackPosZ[Actor.trackIndex - 1];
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
        
        trackStep = Actor.trackIndex;

        // Follows the predicted track while it stays inside ±135168 by ±86016 world units, which
        // is 16.5 by 10.5 cells, and never past entry 99.
        for (int idx = Actor.trackIndex; idx < 100
                && Math.abs(Actor.trackPosX[idx]) <= 135168
                && Math.abs(Actor.trackPosY[idx]) <= 86016; idx++) {
            // While the height is still rising, every step is accepted; once it falls, the first
            // step at or below limit is taken, and touching the ground stops the scan with the
            // last accepted step.
            if (Actor.trackPosZ[idx] - prevZ < 0) {
                if (Actor.trackPosZ[idx] <= 0) {
                    break;
                }

                if (Actor.trackPosZ[idx] <= limit) {
                    trackStep = idx;

                    break;
                }
            } else {
                trackStep = idx;
            }

            prevZ = Actor.trackPosZ[idx];
        }

        targetX = Actor.trackPosX[trackStep];
        targetY = Actor.trackPosY[trackStep];
        
        // Makes trackStep relative and at least 1: with trackIndex 10 and step 14 found, it
        // becomes 5.
        trackStep -= Actor.trackIndex - 1;
        
     aimX = targetX;
     aimY = targetY;

     // Only for the side whose turn it is and which has a holder: directions 1 to 3 pull the
     // target back along that direction; any other direction turns the action into type 1 with no
     // bonus.
     if (Unit.passTargets[sideIndex] != null && sideIndex == turnCounter && bonusX != 0) {
         int dir = toDirection(Unit.directionOf(aimX - Unit.passTargets[sideIndex].posX,
                 aimY - Unit.passTargets[sideIndex].posY));

         if ((dir > 0) && (dir < 4)) {
             if (target == 2) {
                 Unit.setVector(5120, dir);
                 targetX -= Unit.offX;
                 targetY -= Unit.offY;
             } else if (target == 3) {
                 Unit.setVector(6400, dir);
                 targetX -= Unit.offX;
                 targetY -= Unit.offY;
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
        // x may also not pass offsideLine + 1.
        if ((x < ux - bounds[boundIdx]) || (x > ux + bounds[boundIdx + 1]) || (y < uy - bounds[boundIdx + 2])
                || (y > uy + bounds[boundIdx + 3])) {
            return false;
        }

        if (direction == -1) {
            return true;
        }

        if (x > offsideLine + 1) {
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

                        if (direction != -1 || cx < offsideLine) {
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
                    && ((unit.nextOrder == 0) || (unit.nextOrder == 14) || ((phase != 0)
                    && (unit.nextOrder == 12)))) {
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
        if ((Unit.receiver != null) && (Unit.receiver.team.sideIndex == sideIndex)) {
            return Unit.receiver.index;
        }

        if ((Unit.passTargets[sideIndex] != null) && (Unit.passTargets[sideIndex] != Unit.lastTouch)) {
            return Unit.passTargets[sideIndex].index;
        }

        if ((aiMode == 0) && (bestMoveTmp != -1)) {
            return units[bestMoveTmp].index;
        }
        // The keeper is left out unless this side is attacking with no opposing owner, and the
        // point is behind x -12 within 3 cells of the centre.
        return nearestPiece(lateral, depth, 
                   (direction != 1) || ((Unit.lastTouch != null) && (Unit.lastTouch.team.sideIndex != sideIndex))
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

        // Past offsideLine the target is pulled back to offsideLine when the draw from 0..9 is 6 or
        // less; the marked tiles still use the unclamped x.
        if ((x > offsideLine) && (GameCanvas.randomRange(0, 9) <= 6)) {
            units[unitIndex].wantX = offsideLine;
        } else {
            units[unitIndex].wantX = x;
        }

        units[unitIndex].wantY = y;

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
        ball.nextOrder = 14;
        ball.maxSpeed = 1536;

        for (int i = 0; i < 11; i++) {
            units[i].team = this;
            units[i].opponentTeam = opponent;
            units[i].index = i;
        }

        if (sideIndex == 0) {
            this.loadFormation(GameCanvas.keyRepeatTicks);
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
        int numMid = (numDef = GameCanvas.levelData[(squadIndex * 67) + 1] - 48)
                          + (GameCanvas.levelData[(squadIndex * 67) + 2] - 48);
        // Each squad record is 67 bytes: six bytes per outfield slot from offset 5 (homeX, homeY,
        // then four bounds), which ends at 65 where the two kit bytes sit.
        int dataOffs = (squadIndex * 67) + 5;

        this.ball.homeX = -16;
        this.ball.homeY = 0;
        this.ball.line = 0;
        
        for (int p = 1; p < 11; p++) {
            int offs = (p - 1) * 6;

            Unit unit = this.units[p];
            unit.homeX = GameCanvas.levelData[dataOffs + offs];
            unit.homeY = GameCanvas.levelData[dataOffs + offs + 1];
            System.arraycopy(GameCanvas.levelData, ((dataOffs + offs) + 2), this.bounds, p << 2, 4);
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
        
        this.attackLimit = (GameCanvas.levelData[squadIndex * 67 + 65]);
        this.defenceLimit = (GameCanvas.levelData[squadIndex * 67 + 66]);
        
        // Builds a label such as "4-4-2" from the three formation digits.
        byte boardData[] = new byte[7];
        
        // Even positions take record bytes 1 to 4, odd positions take 45, the '-' character.
        for (int b = 0; b < boardData.length; b++) {
            if ((b & 1) == 1) {
                boardData[b] = 45;
            } else {
                boardData[b] = GameCanvas.levelData[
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
            byte bound = side.bounds[(unitA.index << 2) + i];
            side.bounds[(unitA.index << 2) + i] = side.bounds[(unitB.index << 2)
                    + i];
            side.bounds[(unitB.index << 2) + i] = bound;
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

    public final void switchControl(boolean force)
    {
        // Control never changes during a special set piece or at level code 99.
        if(specialSetPiece || GameCanvas.period == 99)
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
        if(Unit.owner != null && Unit.controlled != null)
        {
            // While this team attacks with the ball held, the target stays at 0,0 and farAway
            // stays false, so only a forced switch acts.
            if(direction == -1)
            {
                // aim a little ahead of the ball holder
                targetX = Unit.owner.posX + (directionDeltas[toDirection(6)] << 13 /*8192*/);
                targetY = Unit.owner.posY;
                if(phase == 0 && autoSwitch)
                {
                    // The shift binds before the comparison, so 8 bits are dropped before testing
                    // against 120.
                    farAway = GameCanvas.approxDistance(Unit.controlled.posX - targetX, Unit.controlled.posY - targetY) >> 8 > 120;
                }
            }
        } else
        {
            targetX = Actor.player.lastX;
            targetY = Actor.player.lastY;
            if(Unit.receiver != null && Unit.receiver.team.sideIndex == sideIndex)
            {
                Unit.receiver.takeControl();
                autoSwitch = true;
            } else
            if(Unit.passTargets[sideIndex] != null && (Unit.controlled == null || Unit.controlled != Unit.lockedUnit))
            {
                Unit.passTargets[sideIndex].takeControl();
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
            if(!force && Unit.controlled != null && Unit.controlled == Unit.lockedUnit)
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
                if((unit = units[n]).order != 11 && unit.nextOrder != 11 && unit.status == 0 && (!force || unit.locked == 0))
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
                units[bestIndex].takeControl();
                lastSwitchTime = GameCanvas.frameTime;
                if(phase == 0)
                {
                    if(Unit.owner != null)
                    {
                        units[bestIndex].face(Unit.owner.direction);
                        return;
                    }
                    if(Unit.receiver != null)
                    {
                        units[bestIndex].face(Unit.receiver.direction);
                        return;
                    }
                    units[bestIndex].facing = 1;
                }
                return;
            }
            if(autoSwitch && (Unit.controlled == null || farAway && best < 0x6000 /* 24576 */))
            {
                units[bestIndex].takeControl();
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
            if(unit.canStep(direction + step & 7, range) && (dist = GameCanvas.distance(Unit.stepX - x, Unit.stepY - y)) < best)
            {
                best = dist;
                bestIndex = Unit.targetIndex;
                bestX = Unit.stepX;
                bestY = Unit.stepY;
                if(best < goodEnough)
                {
                    break;
                }
            }
            int otherDist;
            if(step != 0 && unit.canStep((direction - step) + 8 & 7, range) && (otherDist = GameCanvas.distance(Unit.stepX - x, Unit.stepY - y)) < best)
            {
                best = otherDist;
                bestIndex = Unit.targetIndex;
                bestX = Unit.stepX;
                bestY = Unit.stepY;
                if(best < goodEnough)
                {
                    break;
                }
            }
        }

        // 334848 means nothing was found; the intercept statics then keep their previous values.
        if(best < 334848)
        {
            passReceiver = units[bestIndex];
            interceptX = bestX;
            interceptY = bestY;
        }
        return best < 334848;
    }

    private void clearCommands()
    {
        for(int i = 0; i < 11; i++)
        {
            queueLengths[i] = 0;
        }

        for(int i = 0; i < 176 /* 0xb0 */ ; i++)
        {
            commandQueue[i] = 0;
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
        if((count = queueLengths[unitIndex]) == 0)
        {
            commandQueue[unitIndex << 4] = -1;
            count = 1;
        }
        queueLengths[unitIndex] = count + 1;
        int slot = (unitIndex << 4) + (count << 2);
        commandQueue[slot] = first;
        commandQueue[slot + 1] = second;
        commandQueue[slot + 2] = third;
        commandQueue[slot + 3] = fourth;
    }

    private static void saveCenter()
    {
        anchorX = Unit.owner.posX;
        anchorY = Unit.owner.posY;
    }

    public static void updateTurn()
    {
        if(Unit.owner == null)
        {
            possessingSide = 2;
        } else
        {
            possessingSide = Unit.owner.team.sideIndex;
        }
        // previousSide starts at 2, so the first update with the ball held counts as a change.
        possessionChanged = possessingSide != previousSide;
        previousSide = possessingSide;
        if(possessionChanged || tutorialStep == 40 && GameCanvas.rows == 6)
        {
            if(possessingSide == 2)
            {
                lastTargetX = Actor.player.lastX;
                lastTargetY = Actor.player.lastY;
            } else
            {
                GameCanvas.isDualPlayerMode = possessingSide == 0;
                sides[possessingSide].direction = 1;
                sides[1 - possessingSide].direction = -1;
                saveCenter();
            }
        }
        // A set piece overrides possession, and its side attacks.
        if(phase != 0)
        {
            sides[activeSide].direction = 1;
            sides[1 - activeSide].direction = -1;
        }
        if(!Actor.menuOpen && phase != 4)
        {
            homeTeam.layoutPlayers(homeTeam.toGrid(Actor.player.posX));
            awayTeam.layoutPlayers(awayTeam.toGrid(Actor.player.posX));
        } else
        {
            homeTeam.layoutPlayers(0);
            awayTeam.layoutPlayers(0);
        }
        needsLayout = false;
        // With a loose ball, a re-layout comes every 16th frame, when the low four bits of
        // frameTime are zero. Otherwise it needs a change of holder, a forced layout, or the
        // checks below.
        if(!possessionChanged && !forceLayout && (possessingSide != 2 || phase != 0 || (GameCanvas.frameTime & 15L) != 0L))
        {
            if(phase == 0)
            {
                if(Unit.owner != null)
                {
                    int dx = Unit.owner.posX - anchorX >> 8;
                    int dy = Unit.owner.posY - anchorY >> 8;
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
                if(lastTargetX != Actor.player.lastX || lastTargetY != Actor.player.lastY)
                {
                    needsLayout = true;
                    lastTargetX = Actor.player.lastX;
                    lastTargetY = Actor.player.lastY;
                }
            }
        } else
        {
            needsLayout = true;
        }
        // As a fallback, re-layout after 30 idle frames in open play, or after 120 during a set
        // piece outside view mode 0. This never happens during set piece 4.
        if(phase != 4 && framesSinceLayout > (phase == 0 ? 30 : 120) && (phase == 0 || aimMode != 0))
        {
            needsLayout = true;
        }
        framesSinceLayout = needsLayout ? 0 : framesSinceLayout + 1;
        int lastLine = Actor.player.posX;
        for(int side = 0; side < 2; side++)
        {
            GameState team = sides[side];
            for(int n = 0; n < 11; n++)
            {
                Unit unit;
                if((unit = team.units[n]).status == 0)
                {
                    // Index 0 does not count towards the line.
                    if(n != 0)
                    {
                        int x = unit.posX;
                        if(sides[1 - side].facingLeft ? x > lastLine : x < lastLine)
                        {
                            lastLine = x;
                        }
                    }
                    int dx = Actor.player.posX - unit.posX;
                    int dy = Actor.player.posY - unit.posY;
                    unit.ballAngle = Unit.directionOf(dx, dy);
                    unit.ballDistance = GameCanvas.distance(dx, dy);
                    unit.marked = false;
                }
            }

            // The deepest line of this side is stored, in grid units, on the opposing team.
            sides[1 - side].offsideLine = sides[1 - side].toGrid(lastLine);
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
        int attackShift = aiMode == 0 ? 3 + (GameCanvas.attackLevel - 5) >> 1 : 3;
        int defenceShift = aiMode == 0 ? 5 - GameCanvas.defenceLevel >> 1 : 0;
        int pull = 0;
        for(int n = 1; n < 11; n++)
        {
            Unit unit;
            if((unit = units[n]).status == 0)
            {
                if(direction == 1)
                {
                    if(line > attackLimit)
                    {
                        line = attackLimit;
                    }
                    // Linear blend from defenceX at line -16 to attackX at attackLimit. defenceX
                    // -10, attackX 6, attackLimit 8 and line 0 give -10 + 16 × 16 / 24 = 0.
                    // attackLimit must not be -16.
                    unit.baseX = unit.retreatX + ((unit.advanceX - unit.retreatX) * (line - -16)) / (attackLimit - -16);
                    if(!Actor.menuOpen && phase != 4)
                    {
                        unit.baseX += attackShift;
                    } else
                    if(unit.line == 2)
                    {
                        unit.baseX -= 5;
                    } else
                    if(unit.line == 1)
                    {
                        unit.baseX -= 3;
                    } else
                    if(unit.line == 3)
                    {
                        unit.baseX -= 7;
                    }
                    unit.baseY = units[n].homeY;
                } else
                {
                    if(unit.line == 1 && line <= unit.retreatX + 3 && line < -8)
                    {
                        unit.baseX = line >= -13 ? line - 3 : line;
                        // pull keeps the most negative offset and is never above 0. It is added to
                        // later players that are not placed on the line.
                        pull = pull <= line - unit.retreatX - 3 ? pull : line - unit.retreatX - 3;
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
                        unit.baseX = (unit.advanceX - ((unit.advanceX - unit.retreatX) * (16 - line)) / (16 - defenceLimit)) + pull;
                    }
                    unit.baseX += defenceShift;
                    if(unit.line == 3 && unit.baseX > 0)
                    {
                        // Only positive offsets are halved; 7 becomes 3.
                        unit.baseX >>= 1;
                    }
                    if(unit.line == 3)
                    {
                        unit.baseY = unit.homeY;
                    } else
                    if(unit.line == 1)
                    {
                        // With baseY 12 this is 9 when the line is at or ahead of -8, and 8 when
                        // it is deeper.
                        unit.baseY = line >= -8 ? (unit.homeY * 3) >> 2 : (unit.homeY << 1) / 3;
                    } else
                    {
                        unit.baseY = (unit.homeY * 3) >> 2;
                    }
                }
            }
        }

    }

    public final boolean keeperCanRush()
    {
        return Unit.lookup(sideIndex, true).direction == 0 && Actor.player.posY < 24192 && Actor.player.posY > -24192;
    }

    private boolean positionGoalkeeper()
    {
        int goalX = facingLeft ? -134912 : 134912;
        int oldX = ball.targetX;
        int oldY = ball.targetY;
        int ballX;
        int ballY;
        if(Actor.raceMode != 1 && Actor.raceMode != 2 && Actor.raceMode != 10 && Actor.raceMode != 9)
        {
            ballX = Actor.player.posX;
            ballY = Actor.player.posY;
        } else
        {
            ballX = Actor.player.lastX;
            ballY = Actor.player.lastY;
        }
        int dx = ballX - goalX;
        int absDx = Math.abs(dx);
        int dist = GameCanvas.distance(dx, ballY);
        int reach;
        if(isInRange(Actor.player.posX, Actor.player.posY) && keeperCanRush())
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
        ball.targetX = goalX + (stepX << 8);
        ball.targetY = stepY << 8;
        if(facingLeft)
        {
            if(ball.targetX < -133120)
            {
                ball.targetX = -133120;
            }
        } else
        if(ball.targetX > 133120)
        {
            ball.targetX = 133120;
        }
        if(ball.targetY < -7168)
        {
            ball.targetY = -7168;
        }
        if(ball.targetY > 7168)
        {
            ball.targetY = 7168;
        }
        // True only when either target coordinate changed.
        return ball.targetX != oldX || ball.targetY != oldY;
    }

    public static void beginTransition(int mode)
    {
        lastSubState = aimMode;
        targetViewMode = mode;
        activeStep = 0;
        active = true;
    }

    public static void advanceTransition()
    {
        // The view mode changes at frame 8, the midpoint. The transition ends at frame 16, the
        // seventeenth call after beginTransition.
        if(activeStep == 8)
        {
            aimMode = targetViewMode;
        }
        if(activeStep == 16)
        {
            // Mode 5 counts on from the 10000 base that mode 16 gave it at the midpoint.
            if(aimMode != 5)
            {
                aimTicks2 = 0;
            }
            active = false;
        }
        activeStep++;
    }

    private static int rotatingUnitIndex(int side)
    {
        int active = 0;
        for(int n = 0; n < 11; n++)
        {
            if(sides[side].units[n].status == 0)
            {
                active++;
            }
        }

        // Counts backwards through the active players, one step every two turns. With 11 active,
        // turnCount 0 gives target 10 and turnCount 2 gives 9. The numerator stays non-negative
        // only while turnCount >> 1 is below 2 × active, and at least one player must be active.
        int target = (active - 1 - (lastLevel >> 1) + active) % active;
        int seen = 0;
        int n;
        for(n = 0; n < 11; n++)
        {
            if(sides[side].units[n].status == 0)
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
        if(GameCanvas.rows == 2 && side == 1 && type != 4)
        {
            side = 0;
            if(type == 5 || type == 8)
            {
                x = -x;
            }
        }
        // In match mode 6, every restart but type 2 becomes a centre restart of type 1 or 10 for
        // side 0. The exception is the tutorial retry case, where stage 3 keeps side 1.
        if(GameCanvas.rows == 6 && type != 2)
        {
            if(tutorialStep == 11 && (currentKey == 3 && stepDone || currentKey == 2) && stepAcknowledged && side == 1 && (type == 1 || type == 10 && tutorialStep == 11 && retryAllowed))
            {
                tutorialRestart = true;
                side = 0;
                if(currentKey == 3)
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
        autoPlay = false;
        isInitialized = false;
        if(type == 9 && GameCanvas.isRoundOver() && GameCanvas.rows != 3 && GameCanvas.isPlayerAhead())
        {
            if(GameCanvas.period == 99)
            {
                if(lastLevel % 2 == 0)
                {
                    highlightUnit = homeTeam.units[rotatingUnitIndex(0)];
                } else
                {
                    highlightUnit = homeTeam.ball;
                }
            } else
            {
                highlightUnit = Unit.controlled;
            }
            autoPlay = true;
        }
        if(type == 9)
        {
            Unit.lastEventTime = 0L;
        } else
        if(type == 15)
        {
            Actor.mineA.setFrame(5, true);
            Actor.mineA.looping = false;
            Actor.mineA.posX = -24320;
            Actor.mineA.posY = -91136;
        } else
        if(type == 17)
        {
            Actor.mineA.setFrame(4, true);
            Actor.mineA.looping = false;
        } else
        if(type == 16)
        {
            Actor.crossCar.posX = 128000;
            Actor.crossCar.posY = 128000;
            if(Sprite.sprites[18] != null)
            {
                Sprite.sprites[18].reset();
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
        if((type == 7 || type == 6) && (leftPiece == null || restartTaker == null || leftPiece.team.sideIndex != restartTaker.team.sideIndex))
        {
            GameCanvas.incrementHitCount(side, 3);
        }
        phase = type;
        activeSide = side;
        activeBoard = sides[side];
        aimTargetX = x;
        aimTargetY = y;
        if(type == 1)
        {
            if(GameCanvas.difficulty2 != 0)
            {
                GameCanvas.initParticles();
            }
            GameState.resetUnits();
            Unit.receiver = null;
            passReceiver = null;
        }
        if(type == 7 || type == 6)
        {
            aimTargetX = GameCanvas.clamp(x, -133888, 133888);
            aimTargetY = GameCanvas.clamp(y, -84736, 84736);
            // This tests the unclamped x. A restart deep in the team's own defended end is pulled
            // out to ±106496.
            if(activeBoard.facingLeft && x < -106496 || !activeBoard.facingLeft && x > 106496)
            {
                aimTargetX = activeBoard.facingLeft ? -106496 : 106496;
            }
        }
        // The view mode is set directly, without beginTransition.
        if(type == 2)
        {
            aimMode = 4;
        } else
        {
            aimMode = 0;
        }
        aimTicks2 = 0;
        allowSwitch = type != 8;
        // The holder may not move for types 1, 2, 3 and 8.
        canSwitch = type != 1 && type != 2 && type != 3 && type != 8;
        holderReady = (type == 8 || type == 7) && Unit.owner != null && Unit.owner.isReady();
        if(Unit.owner != null && (type == 7 || type == 6))
        {
            GameCanvas.followCar(false, Unit.owner);
        }
        Unit.clearStates();
        homeTeam.planRequested = false;
        awayTeam.planRequested = false;
        cursorX = 0;
        cursorY = 0;
        penaltyMode = activeBoard.aiMode == 1 && (phase == 5 || phase == 3 || phase == 6 || phase == 7 || phase == 4);
        // While this is set, switchControl returns at once.
        specialSetPiece = phase == 8;
        penaltyDirection = 0;
        GameCanvas.isTalking = false;
        if(type == 9)
        {
            if(GameCanvas.period == 1 || GameCanvas.period == 3)
            {
                GameCanvas.playSound2(2);
            }
            if(GameCanvas.period == 2 || GameCanvas.period == 4)
            {
                GameCanvas.playSound2(1);
            }
        }
        GameState.buildLabel(type);
        if(phase <= 9)
        {
            if(GameCanvas.isRoundOver() && phase == 9)
            {
                return;
            }
            if(GameCanvas.selectedIndex != -1)
            {
                GameCanvas.sortHand(GameCanvas.selectedIndex);
                return;
            }
            // Taken only for types 3 to 7, after minute 65, and when randomRange(0, 1) returns 0.
            if(phase > 2 && phase < 8 && !GameCanvas.alternateRemap && (GameCanvas.period > 1 || homeTeam.moveCount - awayTeam.moveCount > 3) && GameCanvas.matchMinute > 65 && GameCanvas.randomRange(0, 1) == 0)
            {
                GameCanvas.moveCard(1, GameCanvas.randomRange(1, 10), GameCanvas.randomRange(12, 20));
                if(GameCanvas.selectedIndex != -1)
                {
                    GameCanvas.sortHand(GameCanvas.selectedIndex);
                }
            }
        }
    }

   /**
    * Each numbered case draws a text index from a base plus a random offset, and one chosen index
    * is not shown as text but hands over to describeStatus. For example, case 5 takes 352 to 355,
    * and 355 means a status line.
    */
   private static void buildLabel(int kind) {
      int outcome = 0;
      GameCanvas.resetAnimation();
      switch(kind) {
      case 3:
         GameCanvas.cursor2 = 356;
         GameCanvas.cursor2 += GameCanvas.randomRange(0, 1);
         if(GameCanvas.cursor2 == 357) {
            GameCanvas.statusMessage = describeStatus();
         } else {
            GameCanvas.statusMessage = GameCanvas.texts[GameCanvas.cursor2];
         }
         break;
      case 4:
         GameCanvas.cursor2 = 355;
         GameCanvas.cursor2 += GameCanvas.randomRange(0, 1);
         if(GameCanvas.cursor2 == 356) {
            GameCanvas.statusMessage = describeStatus();
         } else {
            GameCanvas.statusMessage = GameCanvas.texts[GameCanvas.cursor2];
         }
         break;
      case 5:
         GameCanvas.cursor2 = 352;
         GameCanvas.cursor2 += GameCanvas.randomRange(0, 3);
         if(GameCanvas.cursor2 == 355) {
            GameCanvas.statusMessage = describeStatus();
         } else {
            GameCanvas.statusMessage = GameCanvas.texts[GameCanvas.cursor2];
            // Only text 353 has a '-' slot, which is filled with the name of the active side.
            if(GameCanvas.cursor2 == 353) {
               GameCanvas.statusMessage = GameCanvas.replaceFirstChar(GameCanvas.statusMessage, '-', GameCanvas.itemNames2[activeSide]);
            }
         }
         break;
      case 6:
         GameCanvas.cursor2 = 357;
         GameCanvas.cursor2 += GameCanvas.randomRange(0, 1);
         if(GameCanvas.cursor2 == 358) {
            GameCanvas.statusMessage = describeStatus();
         } else {
            // enemyFocus must be set before kind 6 is requested, because its side and index pick
            // the unit name.
            GameCanvas.statusMessage = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2], '~', GameCanvas.playerTexts[celebrant.team.sideIndex][celebrant.index]);
         }
         break;
      case 8:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      default:
         break;
      case 7:
         GameCanvas.cursor2 = 358;
         GameCanvas.cursor2 += GameCanvas.randomRange(0, 4);
         if(GameCanvas.cursor2 == 362) {
            GameCanvas.statusMessage = describeStatus();
         } else {
            GameCanvas.statusMessage = GameCanvas.texts[GameCanvas.cursor2];
         }
         break;
      case 9:
         // picks which end-of-match text to show
         switch(GameCanvas.period) {
         case 1:
            outcome = 0;
            break;
         case 2:
            if(GameCanvas.isRoundOver()) {
               // When the round is over, a level draw maps to outcome 2 (score line) and a decided
               // result maps to 1 (winner named).
               outcome = homeTeam.moveCount == awayTeam.moveCount?2:1;
            } else {
               outcome = 3;
            }
            break;
         case 3:
            outcome = 4;
            break;
         case 4:
            if(GameCanvas.isRoundOver()) {
               outcome = homeTeam.moveCount == awayTeam.moveCount?2:1;
            } else {
               outcome = 5;
            }
            break;
         case 99:
            outcome = homeTeam.moveCount == awayTeam.moveCount?2:6;
            break;
         case 100:
            outcome = 7;
         }

         // The end-of-match texts start at 377, and outcome 0 to 7 is added to that base.
         GameCanvas.cursor2 = 377;
         if(outcome == 1 || outcome == 6) {
            // The winner is the side with more moves: index 0 if activeSide2 leads, otherwise 1.
            GameCanvas.statusMessage = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2 + outcome], '~', GameCanvas.itemNames2[homeTeam.moveCount > awayTeam.moveCount?0:1]);
         }

         if(outcome == 0 || outcome == 2) {
            GameCanvas.statusMessage = GameCanvas.replaceFirstChar(GameCanvas.replaceFirstChar(GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2 + outcome], '~', GameCanvas.itemNames2[0]), '*', GameCanvas.itemNames2[1]), '#', "" + homeTeam.moveCount + "-" + awayTeam.moveCount);
         }

         if(outcome == 3 || outcome == 4 || outcome == 5) {
            GameCanvas.statusMessage = GameCanvas.texts[GameCanvas.cursor2 + outcome];
         }

         if(outcome == 7) {
            // This names the trailing side, which is the opposite choice from outcomes 1 and 6.
            GameCanvas.statusMessage = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2 + outcome], '~', GameCanvas.itemNames2[homeTeam.moveCount < awayTeam.moveCount?0:1]);
         }
         break;
      case 15:
         GameCanvas.cursor2 = 350;
         GameCanvas.cursor2 += GameCanvas.randomRange(0, 1);
         if(GameCanvas.cursor2 == 350) {
            int textIndex = 348;
            textIndex += GameCanvas.randomRange(0, 1);
            // The '#' slot gets one of texts 348 or 349, and the '~' slot gets a text chosen by
            // difficulty3 plus one when isAltSprite is set.
            GameCanvas.statusMessage = GameCanvas.replaceFirstChar(GameCanvas.texts[350], '#', GameCanvas.texts[textIndex]);
            int baseIndex = 140;
            GameCanvas.statusMessage = GameCanvas.replaceFirstChar(GameCanvas.statusMessage, '~', GameCanvas.texts[baseIndex + GameCanvas.difficulty3 + (GameCanvas.isAltSprite?1:0)]);
            // These two calls run in order so that the first '*' gets side 0 and the second gets
            // side 1.
            GameCanvas.statusMessage = GameCanvas.replaceFirstChar(GameCanvas.statusMessage, '*', GameCanvas.itemNames2[0]);
            GameCanvas.statusMessage = GameCanvas.replaceFirstChar(GameCanvas.statusMessage, '*', GameCanvas.itemNames2[1]);
         } else {
            GameCanvas.statusMessage = GameCanvas.replaceFirstChar(GameCanvas.texts[351], '-', GameCanvas.itemNames2[0]);
            GameCanvas.statusMessage = GameCanvas.replaceFirstChar(GameCanvas.statusMessage, '*', GameCanvas.itemNames2[1]);
         }
      }

      // Kind 15 keeps cursor2 at 350 or 351 afterwards, while every other kind leaves it at -1.
      if(kind != 15) {
         GameCanvas.cursor2 = -1;
      }

   }

   /**
    * This sets cursor2 as a side effect, and buildLabel later resets it except for kind 15.
    */
   private static String describeStatus() {
      String text;
      if(GameCanvas.randomRange(0, 1) == 0) {
         if(awayTeam.moveCount - homeTeam.moveCount > 2 && homeTeam.moveCount - awayTeam.moveCount > 2) {
            GameCanvas.cursor2 = 388;
            GameCanvas.cursor2 += GameCanvas.randomRange(0, 6);
            if(GameCanvas.cursor2 == 388) {
               text = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2], '*', GameCanvas.itemNames2[awayTeam.moveCount < homeTeam.moveCount?1:0]);
            } else if(GameCanvas.cursor2 <= 390) {
               text = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2], '~', GameCanvas.itemNames2[awayTeam.moveCount < homeTeam.moveCount?0:1]);
            } else {
               text = GameCanvas.texts[GameCanvas.cursor2];
            }
         } else {
            GameCanvas.cursor2 = 385;
            if(awayTeam.moveCount != homeTeam.moveCount) {
               text = GameCanvas.replaceFirstChar(GameCanvas.texts[385], '~', GameCanvas.itemNames2[awayTeam.moveCount < homeTeam.moveCount?1:0]);
            } else {
               // With the moves level, the text is 386 or 387 instead of 385, which names a
               // leader.
               GameCanvas.cursor2 += GameCanvas.randomRange(1, 2);
               text = GameCanvas.texts[GameCanvas.cursor2];
            }
         }
      } else {
         GameCanvas.cursor2 = 395;
         GameCanvas.cursor2 += awayTeam.moveCount != homeTeam.moveCount?GameCanvas.randomRange(0, 1):0;
         if(GameCanvas.cursor2 == 396) {
            text = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2], '*', GameCanvas.itemNames2[awayTeam.moveCount < homeTeam.moveCount?0:1]);
            // The '~' slot gets entry 0 of the leading side's hitCounts.
            text = GameCanvas.replaceFirstChar(text, '~', "" + GameCanvas.hitCounts[awayTeam.moveCount < homeTeam.moveCount?0:1][0]);
         } else {
            int side = GameCanvas.randomRange(0, 1);
            text = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2], '~', GameCanvas.itemNames2[side]);
            // percentage, guarded against a zero total
            text = GameCanvas.replaceFirstChar(text, '*', "" + (GameCanvas.hitCounts[side][10] == 0?0:100 * GameCanvas.hitCounts[side][8] / GameCanvas.hitCounts[side][10]));
         }
      }

      return text;
   }

   /**
    * Each side has exactly 11 units. In phase 1, unit 0 of each side keeps its state and is not
    * refreshed, but its speeds are still zeroed.
    */
   public static void resetUnits() {
      for (int i = 0; i < 11; i++) {
         if (i != 0 || phase != 1) {
            homeTeam.units[i].refresh(true);
            awayTeam.units[i].refresh(true);
         }
         homeTeam.units[i].velX = 0;
         homeTeam.units[i].velY = 0;
         homeTeam.units[i].velZ = 0;
         awayTeam.units[i].velX = 0;
         awayTeam.units[i].velY = 0;
         awayTeam.units[i].velZ = 0;
      }
   }

   /**
    * '+' binds tighter than '<<', so the active side scales (rawLevel+16) by 4/5 and the other
    * side by 2/3. For rawLevel 4 that gives 80/5-16 = 0 and 40/3-16 = -3.
    */
   private static int kickoffX(Unit unit) {
      int level;
      if(activeSide == unit.team.sideIndex) {
         level = (unit.homeX + 16 << 2) / 5 - 16;
      } else {
         level = (unit.homeX + 16 << 1) / 3 - 16;
      }

      // Locked units are never placed below -11.
      if(unit.locked != 0 && level < -11) {
         level = -11;
      }

      // The result is always at most -1, and it is pulled back to -3 when the lane is between -2
      // and 2.
      if(level > -3 && unit.homeY > -3 && unit.homeY < 3) {
         level = -3;
      } else if(level > -1) {
         level = -1;
      }

      return unit.team.toWorld(level);
   }

   public static void reinitialize() {
      for(int side = 0; side < 2; ++side) {
         for(int slot = 0; slot < 11; ++slot) {
            Unit unit = sides[side].units[slot];
            if(unit.marked) {
               unit.marked = false;
            }

            sides[side].engaged[slot] = false;
            unit.prevSlot = -1;
            unit.prevSide = -1;
            // In game mode 2, only unit 0 of side 1 is placed. The rest of side 1 stays at the
            // origin.
            if(GameCanvas.rows != 2 || side != 1 || slot == 0) {
               unit.posX = kickoffX(unit);
               unit.posY = sides[side].toWorld(unit.homeY);
               unit.posZ = 0;
               // mode 6 places units on fixed spots depending on the current key
               if(GameCanvas.rows == 6) {
                  if(currentKey == 1) {
                     if(side == 1 && slot != 0 && slot != 10 && slot != 9 && slot != 8 || side == 0 && slot != 10) {
                        unit.blocked = 1;
                     } else {
                        unit.blocked = 0;
                        if(side == 1) {
                           if(slot == 10) {
                              unit.posX = 17920;
                              unit.posY = 0;
                           } else if(slot == 9) {
                              unit.posX = 46080;
                              unit.posY = 0;
                           } else if(slot == 8) {
                              unit.posX = 76800;
                              unit.posY = 0;
                           }
                        } else {
                           unit.posY = 0;
                           unit.posX = 0;
                        }
                     }
                  } else if(currentKey == 2) {
                     // For key 2, side-0 units other than 9 and 10 and side-1 units other than 0
                     // are blocked. Of the rest, only side-0 slot 9 is moved.
                     if((side != 1 || slot == 0) && (side != 0 || slot == 9 || slot == 10)) {
                        if(side == 0 && slot == 9) {
                           unit.blocked = 0;
                           if(tutorialStep == 16) {
                              unit.posX = 12800;
                              unit.posY = -10240;
                           } else if(tutorialStep != 14 && tutorialStep != 31) {
                              unit.posX = 106496;
                              unit.posY = 7680;
                           } else {
                              unit.posX = 28160;
                              unit.posY = -10240;
                           }
                        }
                     } else {
                        unit.blocked = 1;
                     }
                  } else if(currentKey == 3) {
                     if(side == 0 && slot == 9) {
                        unit.posX = 109056;
                        unit.posY = 0;
                     }

                     if(side == 0 && slot == 8) {
                        unit.posX = 114176;
                        unit.posY = 80896;
                        unit.blocked = 0;
                     }
                  } else if(currentKey == 4) {
                     if(side == 1 && (slot == 9 || slot == 0)) {
                        if(slot == 9) {
                           unit.posX = 0;
                           unit.posY = 0;
                        }
                     } else if(side == 0) {
                        if(slot == 10) {
                           unit.posX = 12800;
                           unit.posY = -10240;
                        } else if(slot == 9) {
                           unit.posX = 12800;
                           unit.posY = 10240;
                        } else if(slot == 8) {
                           unit.posX = -12800;
                           unit.posY = -10240;
                        }
                     } else {
                        unit.blocked = 1;
                     }
                  } else {
                     // For any other key, every unit is unblocked.
                     if(tutorialStep == 33) {
                        if(side == 0 && slot == 9) {
                           unit.posX = -10240;
                           unit.posY = 2560;
                        } else {
                           unit.posX = 102400;
                           unit.posY = 0;
                        }
                     }

                     unit.blocked = 0;
                  }
               }
            } else {
               unit.posX = 0;
               unit.posY = 0;
               unit.posZ = 0;
            }

            // Side 0 faces 2 and side 1 faces 6, whatever the mode.
            unit.facing = side == 0?2:6;
         }
      }

      // This runs after positioning, so the placed units start with zero speed.
      resetUnits();
      homeTeam.clearCommands();
      awayTeam.clearCommands();
      if(Unit.receiver != null) {
         Unit.receiver.stop();
      }

      Unit.lockedUnit = null;
      Unit.resetAll();
      passReceiver = null;
      Actor.wasInGoalBand = false;
      homeTeam.stamina = 0;
      awayTeam.stamina = 0;
   }

   /**
    * This walks from 'from' toward 'to' by 'step' and never tests 'to' itself. It returns -1 when
    * no unblocked unit is found, and 'step' must land exactly on 'to' or the loop does not stop
    * there.
    */
   private static int findFreeUnit(int side, int from, int to, int step) {
      for(; from != to; from += step) {
         if(sides[side].units[from].blocked == 0) {
            return from;
         }
      }

      return -1;
   }

   public static void applyActiveUnit() {
      GameCanvas.drawLabel(restartTaker, false);
      if(activeBoard.aiMode == 0) {
         if(passReceiver != null) {
            GameCanvas.drawLabel(passReceiver, false);
         }
      } else {
         Unit unit = restartTaker;
         int side = activeSide;
         int index = unit.index;
         // This scans downward from the slot below the active unit, stopping before slot 0.
         GameCanvas.drawLabel(restartTaker.team.units[findFreeUnit(side, index - 1, 0, -1)], false);
      }

   }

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
            boolean flag = (unit.order == 0) && (unit.nextOrder == 0);
            if (idleOnly == flag) {

                if (idleOnly || (unit.order == 0)) {
                    movePiece(i);
                }
                if (unit.nextOrder != unit.order) {
                    engaged[i] = true;
                } else {
                    switch (unit.order) {
                        case 5:
                        case 1:
                        case 7:
                            engaged[i] = false;
                            break;
                        case 8:
                            engaged[i] = unit.markTarget != unit.markedTarget;
                            break;
                        default:
                            engaged[i] = unit.wantX != unit.planX || unit.wantY != unit.planY;
                    }
                }
                // A unit still engaged restarts its delay from 0.
                if (engaged[i]) {
                    holdTimers[i] = 0;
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
        if (Unit.owner != null) {
            actor = Unit.owner;
        } else if (Unit.receiver != null) {
            actor = Unit.receiver;
        } else {
            return true;
        }
        if (phase != 0 || actor.team.sideIndex == unit.team.sideIndex || Actor.menuOpen) {
            return false;
        }
        // A still, unnoticed carrier within 5120 turns to face this unit. It turns at most once
        // per 10 ticks, and the next reaction waits 40. noticed is set even when no turn happens.
        if ((Unit.owner != null) && (Unit.owner.index != 0) && (!Unit.owner.noticed) &&
                (GameCanvas.frameTime > Unit.owner.reactTime) &&
                (unit.ballDistance <= 5120) &&
                (Unit.owner.velX == 0) && (Unit.owner.velY == 0)) {

            int dir = Unit.directionOf(Unit.owner.posX - unit.posX, Unit.owner.posY - unit.posY);
            if ((Unit.owner.index != 0) && (Unit.owner.action == Unit.STAND) && (dir != Unit.owner.direction) && (GameCanvas.frameTime >= Unit.owner.turnTime)) {
                Unit.owner.turnTime = GameCanvas.frameTime + 10L;
                Unit.owner.reactTime = GameCanvas.frameTime + 40L;
                Unit.owner.turnTo(dir);
            }
            Unit.owner.noticed = true;
        }

        if ((Unit.possessionTime > 10) && (unit.ballDistance < 7680) && (actor.velX == 0) && (actor.velY == 0)) {
            // cellStates gives each unit 16 slots, starting at unitIndex << 4; the first slot is
            // checked here.
            if ((queueLengths[unitIndex] != 0) && (commandQueue[(unitIndex << 4)] == 12)) {
                queueLengths[unitIndex] = 0;
            }
            if (queueLengths[unitIndex] == 0) {
                aimAt2(unitIndex, actor.index);
                // A trail point is added only beyond 3328, and order 7 is always added.
                if (unit.ballDistance > 3328) {
                    addCommand(unitIndex, 1, aimPointX, aimPointY, 1);
                }
                addCommand(unitIndex, 7, -1, -1, -1);
                return true;
            }
        } else if (unit.ballDistance <= unit.reach + 1280 << 1) {
            if (unit.line == 3) {
                if ((toGrid(unit.posX) > attackLimit) || (Unit.directionsMatch(unit.facing, actor.direction))) {
                    return false;
                }
            }
            // This cap is tighter than the one above: with reach 2560 the range test admits 7680,
            // but anything past 6400 is rejected here.
            if (unit.ballDistance > Math.max(unit.reach, 6400)) {
                return false;
            }
            queueLengths[unitIndex] = 0;
            if (actor.index != 0) {
                addCommand(unitIndex, 12, -1, -1, GameCanvas.pickByVariant(4, 2, 0));
            }
            if ((toGrid(actor.posX) < GameCanvas.pickByVariant(-5, -2, 0)) || (unit.nextOrder == 7)) {
                aimAtTarget(unitIndex);
            }

            return true;
        }

        return false;
    }

    private void aimAtTarget(int unitIndex) {
        if (Unit.owner != null) {
            aimAt2(unitIndex, Unit.owner.index);
        } else if (Unit.receiver != null) {
            aimAt2(unitIndex, Unit.receiver.index);
        } else {
            aimPointX = Actor.player.lastX;
            aimPointY = Actor.player.lastY;
        }
        // The move is a sprint (1) when aiMode is 0 or from level 2 up; otherwise -1.
        int sprint;
        if ((aiMode == 0) || (GameCanvas.soundCount >= 2)) {
            sprint = 1;
        } else {
            sprint = -1;
        }
        addCommand(unitIndex, 1, aimPointX, aimPointY, sprint);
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


                if (unit.nextOrder != 7) {
                    if (!((GameCanvas.soundCount > 2) || (count < GameCanvas.pickByVariant(0, 1, 2)) || ((tutorialStep == 40) && (count < 3)))) {
                        continue;
                    }
                    queueLengths[i] = 0;
                    unit.nextOrder = 7;
                }


                count++;
            }
        }
    }

    /**
     * Writes the aim point to the shared statics aimPointX and aimPointY. The lead is 5, 6 or 7
     * velocity steps, wider as the target's direction strays from facing this unit, and doubled
     * for a pass target. velX 100 with lead 5 puts the aim 500 ahead.
     */
    public final void aimAt2(int unitIndex, int targetIndex) {
        Unit unit = units[unitIndex];
        Unit actor = sides[(1 - sideIndex)].units[targetIndex];
        if (actor.action == Unit.TURN) {
            Unit.setVector(5120, actor.direction);
            aimPointX += (actor.posX + Unit.offX);
            aimPointY += (actor.posY + Unit.offY);
            return;
        }

        // Parsed as (heading + 4) & 7, the reverse of the unit's heading.
        int i = Unit.directionDelta(unit.facing + 4 & 0x7, actor.direction);


        int j;
        if ((-1 <= i) && (i <= 1)) {
            j = 5;
        } else if ((-2 <= i) && (i <= 2)) {
            j = 6;
        } else {
            j = 7;
        }
        if ((Unit.receiver != null) && (actor == Unit.receiver)) {
            j <<= 1;
        }
        aimPointX = (actor.posX + actor.velX * j);
        aimPointY = (actor.posY + actor.velY * j);
        if (Unit.directionsMatch(unit.facing, actor.direction)) {
            // & binds looser than +, so this is (direction + 10) & 7, two steps round. The + 8
            // below keeps direction - 2 from going negative before masking, so 1 gives 7.
            Unit.setVector(3328, actor.direction + 2 + 8 & 7);
            int k = Unit.offX;
            int m = Unit.offY;
            Unit.setVector(3328, actor.direction - 2 + 8 & 7);
            // Keeps whichever side offset puts the aim point nearer this unit.
            if (Math.abs(unit.posX - Unit.offX - aimPointX) +
                    Math.abs(unit.posY - Unit.offY - aimPointY) >
                    Math.abs(unit.posX - k - aimPointX) +
                            Math.abs(unit.posY - m - aimPointY)) {
                Unit.offX = k;
                Unit.offY = m;
            }
        } else {
            Unit.setVector(1280, actor.direction);
        }
        aimPointX += Unit.offX;
        aimPointY += Unit.offY;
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
        if (Unit.passTargets[sideIndex] != null) {
            if (Unit.passTargets[sideIndex] != unit) {
                cellValues[1][0] = 4;
                cellValues[1][2] = Unit.passTargets[sideIndex].posX;
                cellValues[1][3] = Unit.passTargets[sideIndex].posY;
                return 1;
            }
        }

        // With forceRetreat set, tileFlags keeps what the last plan left in it.
        if (!needsLayout) {
            System.arraycopy(GameCanvas.recordData, 0, tileFlags, 0, 693);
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
        int i2 = toDirection(Unit.directionOf((1 - sideIndex == roundCount ? -520 : 520) * 256 - unit.posX, -unit.posY));


        blocked = inRange(unit.posX, unit.posY);
        isDefending = (facing == 4) || ((Math.abs(unit.gridY) > 5) && (Math.abs(unit.gridY) < 8)) || ((unit.line == 3) && (unit.gridX >= 8)) || ((unit.line == 2) && (unit.gridX >= 0));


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


        if ((iValue > 13) || (!isNear(unit.index, iValue, jValue, 4, 2))) {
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
            } else if (sides[(1 - sideIndex)].keeperCanRush()) {
                ROLE_TABLE[0][2] = 10;
            } else {
                ROLE_TABLE[0][2] = 1;

            }
        }

        int kValue = Math.max(16 - GameCanvas.randomRange(2, 3), unit.gridX + 1);

        int lValue = unit.posY > 0 ? 10 - GameCanvas.randomRange(2, 4) : -10 + GameCanvas.randomRange(2, 4);

        if (!isNear(unit.index, kValue, lValue, 6, 2)) {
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
                                ((unit.flags & 0x10) != 0)) {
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

        // One row per direction, so j1 always equals i5. Unit.stepX/Y are read after each
        // canMove call, so canMove must stay first.
        for (int i5 = 0; i5 < 8; i5++) {
            if (!unit.canMove(i5, 0)) {
                SHIFT_TABLE[j1][2] = -1;
            } else if (toGrid(Unit.stepX) >= offsideLine + 1) {
                SHIFT_TABLE[j1][2] = -1;
            } else if ((toGrid(unit.posX) >= offsideLine - 1) && ((toDirection(i5) > 3) || (toDirection(i5) < 1))) {
                SHIFT_TABLE[j1][2] = -1;
            } else if ((toDirection(i5) > 4) && ((unit.gridX < 0) || (unit.gridX >= 8) ||
                    (GameCanvas.approxLength(Unit.stepX - unit.posX, Unit.stepY - unit.posY) > 81920))) {
                SHIFT_TABLE[j1][2] = -1;
            } else if ((!defensive) && (!aggressive) && ((toDirection(i5) == 4) || (toDirection(i5) == 0)) &&
                    (GameCanvas.approxLength(unit.posX - Unit.stepX, unit.posY - Unit.stepY) > 65536)) {
                SHIFT_TABLE[j1][2] = -1;

            } else {
                SHIFT_TABLE[j1][0] = Unit.stepX;
                SHIFT_TABLE[j1][1] = Unit.stepY;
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
                    if ((i11 = toDirection(Unit.directionOf(Unit.stepX - unit.posX, Unit.stepY - unit.posY))) > 4) {
                        offsets[k1][2] = -1;
                    } else if (((i11 == 0) || (i11 == 4)) && (Math.abs(toGrid(Unit.stepY)) > 7)) {
                        offsets[k1][2] = -1;
                    } else if (toGrid(Unit.stepX) < offsideLine + 1) {


                        offsets[k1][0] = Unit.stepX;
                        offsets[k1][1] = Unit.stepY;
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
                            if (Unit.directionsMatch(i2, i6)) {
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
                    ((Unit.owner != null) && (Unit.possessionTime <= 5))) {
                // The wider the shot range, the more random draws can zero this score. A range
                // within ±9216 always keeps 10000.
                if ((Unit.shotMin >= -48384) && (Unit.shotMax <= 48384)) {
                    if ((Unit.shotMin >= -17408) && (Unit.shotMax <= 17408)) {
                        if (((Unit.shotMin < -9216) || (Unit.shotMax > 9216)) && (GameCanvas.randomRange(0, 9) <= 7)) {
                            if ((unit.gridY >= -3) && (unit.gridY <= 3) && (unit.gridX < 13)) {
                                if ((GameCanvas.randomRange(0, 9) <= 7) && ((unit.flags & 0x4) != 0)) {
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

                if ((facingLeft) && (unit.posX > unit.opponentTeam.ball.posX) ||
                        (!facingLeft) && (unit.posX < unit.opponentTeam.ball.posX)) {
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
                        (GameCanvas.entityData[sideIndex][6] - 8) / 7;
            } else if (cx == 1) {
                cellValues[cx][1] += cellValues[cx][1] *
                        (7 - GameCanvas.entityData[sideIndex][6]) / 7;
            }
            // Rows aimed at positive x are scaled again by itemData[sideIndex][7]. Rows whose
            // target y is within 5 of the zero line use one sign and the rest use the other.
            if (cellValues[cx][2] > 0) {

                if (Math.abs(cellValues[cx][3]) < 5) {
                    cellValues[cx][1] += cellValues[cx][1] *
                            (GameCanvas.entityData[sideIndex][7] - 8) / 7;
                } else {
                    cellValues[cx][1] += cellValues[cx][1] *
                            (7 - GameCanvas.entityData[sideIndex][7]) / 7;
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


        if (GameCanvas.rows == 6) {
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
                    } else if ((cx == 4) && (unit == Unit.owner) && (Unit.possessionTime > 5) &&
                            ((facing == 4) || (unit.action == Unit.STAND) || (unit.action == Unit.WAIT))) {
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

    /**
     * Looks for a candidate pair whose direction is close to the bearing from unit to (x, y) and
     * whose second value is small. On a match it writes that direction to bestMove before
     * returning true.
     */
    private boolean isThreatened(Unit unit, int x, int y, int side) {
        int dir = this.toDirection(Unit.directionOf(x - unit.posX, y - unit.posY));
        for (int i = 0; i < candidateCount; i++) {
            int delta = Unit.directionDelta(dir, candidates[i << 1]);
            // At or past the board limit the tolerance narrows: ±1 for values up to 64 and an
            // exact match up to 128, instead of ±2 and ±1.
            if (this.toGrid(unit.posX) >= this.offsideLine - 1) {
                if ((-1 <= delta && delta <= 1 && candidates[(i << 1) + 1] <= 64)
                        || (delta == 0 && candidates[(i << 1) + 1] <= 128)) {
                    bestMove = candidates[i << 1];
                    return true;
                }
                continue;
            }
            if ((-2 <= delta && delta <= 2 && candidates[(i << 1) + 1] <= 64)
                    || (-1 <= delta && delta <= 1 && candidates[(i << 1) + 1] <= 128)) {
                bestMove = candidates[i << 1];
                return true;
            }
        }
        return false;
    }

    /**
     * Checks opponent units 1..10 against candidate slots 0..9. Downed units are skipped, so if
     * all are downed the result is false.
     */
    public final boolean hasWinningThreat(Unit unit, int x, int y) {
        for (int i = 1; i < 11; i++) {
            Unit car = opponent.units[i];
            if (car.status == 0) {
                int d1 = GameCanvas.approxLength(unit.posX - x, unit.posY - y);
                // d1 does not depend on the opponent unit, so the first unit still up returns true
                // whenever (x, y) is this far from the unit.
                if (d1 > 81920) {
                    return true;
                }
                int d2 = GameCanvas.approxLength(car.posX - x, car.posY - y);
                int dir1 = this.toDirection(Unit.directionOf(x - unit.posX, y - unit.posY));
                int dir2 = candidates[((i - 1) << 1) + 1];
                int dir3 = candidates[(i - 1) << 1];
                // The unit's second value adds 256 per step to its distance. For example, d1 =
                // 40000 gives a limit of 60000, and a value of 64 adds 16384 to d2.
                if (d2 + (dir2 << 8) <= d1 * 3 / 2 && (dir2 >= 64 || dir3 == dir1)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Weights each candidate move and picks one at random in proportion to its weight.
    private int scoreMoves(Unit unit, int[][] moves, int count, int mode) {
        int gridX = this.toGrid(unit.posX);
        int gridY = this.toGrid(unit.posY);
        int score;
        if (mode == 5
                && this.toGrid(unit.posX) < this.offsideLine - 1
                && this.onBoard(gridX, gridY)) {
            if (!this.isDefending) {
                // 693 = 33 × 21 cells, so gridX spans -16..16 and gridY spans -10..10. onBoard is
                // checked before indexing.
                if (this.tileFlags[(gridX + 16) * 21 + (gridY + 10)] != 0) {
                    // baseScore keeps dropping across calls. Only the copy in score is held at 1
                    // or more.
                    this.patience--;
                }
                if (gridX < -8) {
                    this.patience--;
                }
            }
            score = Math.max(this.patience, 1);
        } else {
            score = mode;
        }

        boolean coinFlip = GameCanvas.randomRange(0, 5) < 3;
        // Bit 1 takes priority over bit 16 when both are set.
        if ((unit.flags & 1) != 0) {
            coinFlip = false;
        } else if ((unit.flags & 16) != 0) {
            coinFlip = true;
        }

        for (int i = 0; i < count; i++) {
            if (moves[i][2] == -1) {
                bonusValues[i] = 0;
                continue;
            }

            int dir;
            bonusValues[i] = score;
            dir = this.toDirection(Unit.directionOf(moves[i][0] - unit.posX, moves[i][1] - unit.posY));
            // With a score of 5, direction 2 weighs 80, directions 1 and 3 weigh 20, 0 and 4 weigh
            // 10, and the rest weigh 5.
            if (dir == 2) {
                bonusValues[i] = bonusValues[i] << 4;
            } else if (dir == 1 || dir == 3) {
                bonusValues[i] = bonusValues[i] << 2;
            } else if (dir == 0 || dir == 4) {
                bonusValues[i] = bonusValues[i] << 1;
            } else {
                bonusValues[i] = bonusValues[i];
            }

            if (mode == 5) {
                if (gridY > 5) {
                    if (dir == 3 || dir == 4) {
                        bonusValues[i] = bonusValues[i] << 1;
                    } else if (dir == 0 || dir == 1) {
                        // A right shift turns a weight of 1 into 0, which drops that move from the
                        // draw.
                        bonusValues[i] = bonusValues[i] >> 1;
                    }
                } else if (gridY < -5) {
                    if (dir == 0 || dir == 1) {
                        bonusValues[i] = bonusValues[i] << 1;
                    } else if (dir == 3 || dir == 4) {
                        bonusValues[i] = bonusValues[i] >> 1;
                    }
                } else if (gridY > 0) {
                    if (dir == 1) {
                        bonusValues[i] = coinFlip ? bonusValues[i] << 1 : bonusValues[i] >> 1;
                    } else if (dir == 3) {
                        bonusValues[i] = coinFlip ? bonusValues[i] >> 1 : bonusValues[i] << 1;
                    }
                } else if (dir == 3) {
                    bonusValues[i] = coinFlip ? bonusValues[i] << 1 : bonusValues[i] >> 1;
                } else if (dir == 1) {
                    bonusValues[i] = coinFlip ? bonusValues[i] >> 1 : bonusValues[i] << 1;
                }
            }

            // When defending, this replaces all earlier weighting for the first two moves.
            if (mode == 5 && this.isDefending && (i == 0 || i == 1)) {
                if ((unit.flags & 16) != 0) {
                    bonusValues[i] = score << 2;
                } else {
                    bonusValues[i] = score << 1;
                }
            } else {
                if (mode != 5 && !this.defensive && !this.aggressive) {
                    int tx = this.toGrid(moves[i][0]);
                    int ty = this.toGrid(moves[i][1]);
                    if (!this.onBoard(tx, ty)
                            || ((this.tileFlags[(tx + 16) * 21 + (ty + 10)] & (1 - this.sideIndex + 1)) != 0 && mode != 4)) {
                        bonusValues[i] = 0;
                    }
                }
                if (mode == 3) {
                    if (this.isCharging && dir == 2) {
                        bonusValues[i] = bonusValues[i] << 8;
                    } else if ((unit.velX > 5 && unit.velY > 13 && dir == 0)
                            || (unit.velX < -5 && unit.velY > 13 && dir == 4)) {
                        bonusValues[i] = bonusValues[i] << 8;
                    } else {
                        bonusValues[i] = bonusValues[i] >> 1;
                    }
                }
                if (mode == 4 && ((this.aggressive && (dir == 0 || dir == 7)) || (this.defensive && (dir == 4 || dir == 5)))) {
                    bonusValues[i] = bonusValues[i] << 4;
                }
            }
        }

        int total = 0;
        for (int i = 0; i < count; i++) {
            total += bonusValues[i];
        }
        // If no move has weight, the target is reset to (0, 0) and 0 is returned.
        if (total == 0) {
            bestX = 0;
            bestY = 0;
            return 0;
        }

        // This is a cumulative draw. With weights 80 and 20, rolls 1..80 pick the first move and
        // 81..100 pick the second.
        int roll = GameCanvas.randomRange(1, total);
        int acc = 0;
        for (int i = 0; i < count; i++) {
            acc += bonusValues[i];
            if (acc >= roll) {
                if (mode == 5) {
                    int dir;
                    if ((dir = this.toDirection(Unit.directionOf(moves[i][0] - unit.posX, moves[i][1] - unit.posY))) > 0
                            && dir < 3
                            && unit.velY > 0
                            && this.plannedMove == -1
                            && GameCanvas.randomRange(0, 2) == 0
                            && !this.isThreatened(unit, moves[i][0], moves[i][1], 128)
                            && GameCanvas.soundCount > 0) {
                        this.attackReady = true;
                    } else {
                        this.attackReady = false;
                    }
                }
                bestX = moves[i][0];
                bestY = moves[i][1];
                return bonusValues[i];
            }
        }

        return -1;
    }

	public final void update()
	{
		// Tutorial steps 23..27 and 35 and later skip the whole update. At step 40 the primaryTeam
		// still runs.
		if (GameCanvas.rows == 6 && (tutorialStep >= 35 && (tutorialStep != 40 || this != homeTeam) || tutorialStep >= 23 && tutorialStep < 28)) {
			return;
		}
		if (runningPlay && Actor.turnPending) {
			runningPlay = false;
		}
		GameState team = this;
		// Strictly above 107 to enter and strictly below to leave, so exactly 107 keeps the
		// current state.
		if (fatigue == 0 && team.stamina > 107) {
			team.fatigue = 1;
			for (int i = 0; i < 11; i++) {
				team.units[i].setStyle(1);
			}
		} else if (team.fatigue == 1 && team.stamina < 107) {
			team.fatigue = 0;
			for (int i = 0; i < 11; i++) {
				team.units[i].clearStyle();
			}
		}
		// forceReplan re-raises planRequested every tick while it stays set.
		if (needsLayout && !planRequested) {
			planRequested = true;
		}
		if (planRequested) {
			switch (phase) {
			case 0:
			{
				GameState self = this;
				updateGridCells();
				self.planRequested = false;
				if (Unit.owner != null) {
					self.lateral = self.toGrid(Unit.owner.posX);
					self.depth = self.toGrid(Unit.owner.posY);
				} else {
					self.lateral = self.toGrid(Actor.player.lastX);
					self.depth = self.toGrid(Actor.player.lastY);
				}
				// Each plan starts from the default tile flags.
				System.arraycopy(GameCanvas.recordData, 0, self.tileFlags, 0, 693);
				GameState side = self;
				self.engaged[0] = true;
				if (side.ball.holdingBall) {
					// Clears the keeper's queue only on the switch into order 16, so a queued
					// distribution is not restarted every plan.
					if (side.ball.order != 16) {
						side.queueLengths[0] = 0;
						side.ball.nextOrder = 16;
					}
				} else if (side.ball.order == 17) {
					side.ball.nextOrder = 17;
				} else {
					side.ball.nextOrder = 14;
					side.keeperTicks = 0L;
				}
				for (int i = 1; i < 11; i++) {
					self.units[i].nextOrder = 0;
					// With holdShape set for the opposing side and this side not in possession,
					// outfield queues are dropped.
					if (possessionChanged && possessingSide == 1 - self.sideIndex && self.direction == -1) {
						self.queueLengths[i] = 0;
					}
				}
				if (!Actor.menuOpen) {
					if (Unit.owner == null) {
						int chaserIndex = self.findActiveUnit();
						Unit chaser;
						// The unit that touched the ball last keeps moving; any other chaser is
						// stopped before being re-aimed.
						if ((chaser = self.units[chaserIndex]) != Unit.lastTouch) {
							chaser.stop();
						}
						if (chaser.index == 0) {
							if (GameCanvas.rows != 6) {
								chaser.nextOrder = 15;
								if (self.direction == -1) {
									int secondIndex = self.findActiveUnit();
									chaser = self.units[secondIndex];
									chaser.nextOrder = 1;
								}
							}
						} else {
							chaser.nextOrder = 1;
						}
						if (self.direction == 1) {
							int aimX = Actor.player.lastX;
							int aimY = Actor.player.lastY;
							if ((Actor.raceMode == 1 || Actor.raceMode == 10) && !self.runningPlay) {
								self.pickTarget(1);
								aimX = self.targetX;
								aimY = self.targetY;
							}
							chaser.targetX = aimX;
							chaser.targetY = aimY;
						} else {
							int aimX = Actor.player.lastX;
							int aimY = Actor.player.lastY;
							if (Actor.raceMode == 0 && Unit.lastTouch != null && Unit.lastTouch.team.sideIndex != self.sideIndex) {
								// Scans the ball path from the current step up to 94 until it
								// lands. The first point passing the reach test becomes the aim;
								// otherwise the ball's target is used.
								for (int step = Actor.trackIndex; step < 94 && !Actor.checkSegment(Actor.player.lastX, Actor.player.lastY, step - Actor.trackIndex); step++) {
									if (Unit.timeToReach(chaser.speed, chaser.posX, chaser.posY, Actor.trackPosX[step], Actor.trackPosY[step]) + 4 < step) {
										aimX = Actor.trackPosX[step];
										aimY = Actor.trackPosY[step];
										break;
									}
								}
							} else if (Actor.raceMode == 1 || Actor.raceMode == 10) {
								self.pickTarget(1);
								aimX = self.targetX;
								aimY = self.targetY;
							}
							if (self.aiMode == 1 && GameCanvas.difficulty == 0) {
								// For controlMode 1 on difficulty 0, the chase point is snapped to
								// the grid and jittered by up to one cell each way.
								chaser.targetX = self.toWorld(self.toGrid(aimX) + GameCanvas.randomRange(-1, 1));
								chaser.targetY = self.toWorld(self.toGrid(aimY) + GameCanvas.randomRange(-1, 1));
							} else {
								chaser.targetX = aimX;
								chaser.targetY = aimY;
							}
						}
						// Pitch bounds: x within ±135168 (528 << 8), y within ±86016 (336 << 8).
						chaser.targetX = GameCanvas.clamp(chaser.targetX, -135168, 135168);
						chaser.targetY = GameCanvas.clamp(chaser.targetY, -86016, 86016);
					} else if (self.direction == 1 && Unit.owner.index != 0) {
						Unit.owner.nextOrder = 5;
						if (Unit.owner.order != 1 && Unit.owner.order != 5) {
							int ownerIndex = Unit.owner.index;
							self.queueLengths[ownerIndex] = 0;
						}
					}
					Unit holder = null;
					if (Unit.owner != null) {
						holder = Unit.owner;
					} else if (Unit.receiver != null) {
						holder = Unit.receiver;
					}
					if (holder != null && !Actor.menuOpen) {
						if (self.direction == 1 && Unit.owner != null) {
							if (self.toGrid(Unit.owner.posY) >= 0) {
								self.sideMode = 1;
							} else {
								self.sideMode = 0;
							}
							if (self.chooseAction(2)) {
								int nearest = self.nearestPiece(pickX, pickY, true);
								if (inBounds(self.units[nearest].gridX - pickX + 6, self.units[nearest].gridY - pickY + 4, 8, 8)) {
									self.units[nearest].nextOrder = 3;
									self.tryPlace(nearest, pickX, pickY, false);
								}
							}
							int wideRuns;
							int deepRuns;
							// Near goal and central (column 11+, rows -6..6): three deep runs and
							// no wide ones. Anywhere else except wide and beyond column 11: two
							// wide and no deep. Wide beyond column 11: two wide and one deep.
							if (self.lateral >= 11 && self.depth >= -6 && self.depth <= 6) {
								wideRuns = 0;
								deepRuns = 3;
							} else if (self.depth < 7 && self.depth > -7 || self.lateral <= 11) {
								wideRuns = 2;
								deepRuns = 0;
							} else {
								wideRuns = 2;
								deepRuns = 1;
							}
							for (int run = 0; run < wideRuns; run++) {
								int savedLane = self.sideMode;
								self.sideMode = run == 0 ? 0 : 1;
								self.chooseAction(0);
								self.sideMode = savedLane;
								int nearest = self.nearestPiece(pickX, pickY, true);
								if ((self.sideMode == savedLane || inBounds(self.units[nearest].gridX - pickX + 8, self.units[nearest].gridY - pickY + 3, 16, 6))
										&& Unit.owner.index != nearest) {
									self.units[nearest].nextOrder = 2;
									self.tryPlace(nearest, pickX, pickY, false);
								}
							}
							for (int run = 0; run < deepRuns; run++) {
								self.chooseAction(1);
								int nearest = self.nearestPiece(pickX, pickY, true);
								if ((self.units[nearest].flags & 1) != 0) {
									pickX = self.offsideLine;
								}
								if (inBounds(self.units[nearest].gridX - pickX + 8, self.units[nearest].gridY - pickY + 2, 9, 4)) {
									self.units[nearest].nextOrder = 4;
									self.tryPlace(nearest, pickX, pickY, false);
								}
							}
						} else {
							// Defensive counts by ball column: below -12, two markers and a
							// sweeper if central (|row| < 5), one marker otherwise. From -12 to
							// -9, one marker only if central. Elsewhere, one marker.
							int central = Math.abs(self.depth) < 5 ? 1 : 0;
							int markers;
							int sweepers;
							if (self.lateral < -12) {
								if (central != 0) {
									markers = 2;
									sweepers = 1;
								} else {
									markers = 1;
									sweepers = 0;
								}
							} else if (self.lateral < -8) {
								if (central != 0) {
									markers = 1;
								} else {
									markers = 0;
								}
								sweepers = 0;
							} else {
								markers = 1;
								sweepers = 0;
							}
							self.runnerSent = false;
							if (self.aiMode != 0) {
								while (sweepers != 0) {
									sweepers--;
									int cellX = self.lateral;
									int cellY = self.depth;
									if (isOpen(cellX, cellY)) {
										int nearest = self.nearestPiece(cellX, cellY, true);
										if (cellX < self.units[nearest].gridX
												&& inBounds(self.units[nearest].gridX - cellX + 6, self.units[nearest].gridY - cellY + 6, 8, 12)) {
											self.units[nearest].nextOrder = 7;
											self.tryPlace(nearest, cellX, cellY, false);
											self.runnerSent = true;
										}
									}
								}
							}
							self.computePassTarget(holder.index, GameCanvas.pickByVariant(2, 1, 0));
							int spotX = self.toGrid(passTargetX);
							int spotY = self.toGrid(passTargetY);
							while (markers != 0) {
								markers--;
								// The count is still used up when skipped. On difficulty 0 or
								// below there is no marker once the holder reaches pressLine.
								if (GameCanvas.difficulty <= 0 && self.toGrid(holder.posX) >= self.attackLimit || !isOpen(spotX, spotY)) {
									continue;
								}
								int nearest = self.nearestPiece(spotX, spotY, true);
								if (inBounds(self.units[nearest].gridX - spotX + 2, self.units[nearest].gridY - spotY + 4, 8, 8)) {
									self.units[nearest].nextOrder = 8;
									self.units[nearest].markTarget = holder.index;
									self.tryPlace(nearest, spotX, spotY, false);
								}
							}
							// With no sweeper sent, the nearest unit presses the ball once
							// possession has lasted 15, 10 or 5 ticks depending on difficulty.
							if (self.aiMode != 0 && !self.runnerSent && Unit.possessionTime >= GameCanvas.pickByVariant(15, 10, 5)) {
								int nearest = self.nearestPiece(self.lateral, self.depth, true);
								self.units[nearest].nextOrder = 7;
								self.tryPlace(nearest, self.lateral, self.depth, false);
								self.runnerSent = true;
							}
							// Index 0 is skipped, so rival keepers are never marked here.
							for (int rivalIndex = 1; rivalIndex < 11; rivalIndex++) {
								Unit rival = self.opponent.units[rivalIndex];
								if (holder.index != rivalIndex && rival.status == 0) {
									int rivalOrder = rival.order;
									if (self.isInRange(rival.posX, rival.posY) || self.lateral < -8 && rivalOrder == 4) {
										self.computePassTarget(rivalIndex, GameCanvas.pickByVariant(2, 1, 0));
										int markX = self.toGrid(passTargetX);
										int markY = self.toGrid(passTargetY);
										if (isOpen(markX, markY)) {
											int nearest = self.nearestPiece(markX, markY, true);
											if (inBounds(self.units[nearest].gridX - markX + 6, self.units[nearest].gridY - markY + 6, 8, 12)) {
												self.units[nearest].nextOrder = 8;
												self.units[nearest].markTarget = rivalIndex;
												self.tryPlace(nearest, markX, markY, false);
											}
										}
									}
								}
							}
						}
					}
					if (Unit.passTargets[1 - self.sideIndex] != null && Unit.passTargets[1 - self.sideIndex].order == 4) {
						int rivalIndex = Unit.passTargets[1 - self.sideIndex].index;
						self.computePassTarget(rivalIndex, 1);
						int markX = self.toGrid(passTargetX);
						int markY = self.toGrid(passTargetY);
						if (isOpen(markX, markY)) {
							int nearest = self.nearestPiece(markX, markY, true);
							if (inBounds(self.units[nearest].gridX - markX + 6, self.units[nearest].gridY - markY + 6, 8, 12)) {
								self.units[nearest].nextOrder = 8;
								self.units[nearest].markTarget = rivalIndex;
								self.tryPlace(nearest, markX, markY, false);
							}
						}
					}
					if (GameCanvas.period == 99) {
						for (int i = 0; i < 11; i++) {
							self.units[i].nextOrder = -1;
							self.units[i].setStyle(4);
						}
					}
					self.refreshEngagement(false);
				}
				planned = true;
				break;
			}
			case 1:
			case 9:
			case 15:
			case 16:
			case 17:
				if (aimMode == 0) {
					updateStates();
				}
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if (aimMode == 0) {
					updateStates();
					break;
				}
				if (aimMode != 12) {
					GameState self = this;
					updateGridCells();
					self.planRequested = false;
					self.lateral = self.toGrid(aimTargetX);
					self.depth = self.toGrid(aimTargetY);
					if (phase != 4) {
						self.layoutPlayers(self.toGrid(aimTargetX));
					}
					GameState side = self;
					self.engaged[0] = true;
					// Only the side taking the restart positions its keeper through
					// positionKeeper. The other keeper stands on its own goal line.
					if (side.sideIndex == activeSide) {
						side.positionGoalkeeper();
						side.ball.nextOrder = 18;
					} else {
						// Shift binds looser than minus, so this is (528 - 0 or 8) << 8: 135168
						// for matchState 8, otherwise 133120. It is negated for the home side,
						// which defends negative x.
						int keeperX = 528 - (phase == 8 ? 0 : 8) << 8;
						if (side.facingLeft) {
							keeperX = -keeperX;
						}
						side.ball.targetX = keeperX;
						side.ball.targetY = 0;
						side.ball.nextOrder = 18;
					}
					System.arraycopy(GameCanvas.recordData, 0, self.tileFlags, 0, 693);
					// Area marked for the restart: the penalty-area block for matchState 8, radius
					// 4 around the ball for 6 and 7, otherwise radius 1.
					if (phase != 6 && phase != 7) {
						if (phase == 8) {
							int fromColumn;
							int toColumn;
							if (activeSide != self.sideIndex) {
								fromColumn = -16;
								toColumn = -11;
							} else {
								fromColumn = 11;
								toColumn = 16;
							}
							// tileFlags is 33 columns (-16..16) of 21 rows (-10..10), so a grid
							// cell is at (x + 16) * 21 + (y + 10). Column 11, row -6 gives 27 * 21
							// + 4 = 571.
							int cell = (fromColumn + 16) * 21 + 4;
							for (int column = fromColumn; column <= toColumn; column++) {
								for (int row = -6; row <= 6; row++) {
									byte[] flags = self.tileFlags;
									int current = cell;
									cell++;
									// Each side ORs in its own bit, sideIndex + 1 being 1 or 2, so
									// marks from both sides can share a cell.
									flags[current] |= self.sideIndex + 1;
								}
								// After the 13 rows -6..6, skipping 8 cells passes rows 7..10 of
								// this column and rows -10..-7 of the next, landing on row -6
								// again.
								cell += 8;
							}
						} else {
							self.fillRegion(self.lateral, self.depth, 1, self.sideIndex + 1);
						}
					} else {
						self.fillRegion(self.lateral, self.depth, 4, self.sideIndex + 1);
					}
					for (int i = 1; i < 11; i++) {
						self.units[i].nextOrder = 0;
					}
					if ((phase == 6 || phase == 7) && aimMode >= 5 && self.direction == -1) {
						// The wall is built from unit index 10 downward through findUnit; wallSize
						// units get order 11 and a radius-2 area mark.
						int wallIndex = findFreeUnit(1 - activeSide, 10, 0, -1);
						for (int i = 0; i < wallSize; i++) {
							Unit wallUnit = self.units[wallIndex];
							wallIndex = findFreeUnit(1 - activeSide, wallIndex - 1, 0, -1);
							wallUnit.nextOrder = 11;
							self.fillRegion(self.toGrid(wallUnit.posX), self.toGrid(wallUnit.posY), 2, self.sideIndex + 1);
							if (wallUnit.humanControlled) {
								self.switchControl(false);
							}
						}
					}
					if (aimMode == 1) {
						if (phase == 7 && leftPiece != null && leftPiece.team.sideIndex == self.sideIndex) {
							if (leftPiece.line == 2) {
								leftPiece.nextOrder = 29;
							} else if (leftPiece.line == 1 && self.sideIndex != activeSide) {
								leftPiece.nextOrder = 28;
							} else {
								leftPiece.nextOrder = 22;
							}
						}
						if (phase == 8 && GameCanvas.period != 99 && leftPiece != null && leftPiece.team.sideIndex == self.sideIndex) {
							leftPiece.nextOrder = 22;
						}
					} else {
						if (self.sideIndex == activeSide) {
							restartTaker.nextOrder = 9;
							if (activeUnit2 != null) {
								activeUnit2.nextOrder = 9;
							}
						}
						if (self.direction == 1 && phase != 8) {
							int spreadX = 0;
							int spreadY = 0;
							int spreadCount = 0;
							int takerDirection;
							int first = takerDirection = self.toDirection(restartTaker.facing);
							int last = takerDirection + 1 & 7;
							if (phase == 3) {
								first = takerDirection - 1 + 7 & 7;
								last = takerDirection + 1 & 7;
							}
							// The direction ring wraps with & 7. Normally only the taker's own
							// direction is used. For matchState 3, first is (t + 6) & 7, so t = 0
							// walks 6, 7, 0: three support spots.
							for (int dir = first; dir != last; dir = dir + 1 & 7) {
								// A support spot is one grid cell from the ball in that direction,
								// clamped to columns -14..14 and rows -8..8.
								int supportX = GameCanvas.clamp(self.lateral + GameState.directionDeltas[dir + 2], -14, 14);
								int supportY = GameCanvas.clamp(self.depth + GameState.directionDeltas[dir], -8, 8);
								int nearest = self.nearestPiece(supportX, supportY, true);
								self.units[nearest].nextOrder = 10;
								self.tryPlace(nearest, supportX, supportY, false);
								if (aimMode <= 3) {
									int rivalNearest = self.opponent.nearestPiece(supportX, supportY, true);
									// While restartPhase is 3 or below, the nearest rival gets the
									// negated spot of our supporting unit, with order 10, and is
									// flagged to replan.
									self.opponent.units[rivalNearest].wantX = -self.units[nearest].wantX;
									self.opponent.units[rivalNearest].wantY = -self.units[nearest].wantY;
									self.opponent.units[rivalNearest].nextOrder = 10;
									self.opponent.engaged[rivalNearest] = true;
								}
							}
						} else {
							for (int i = 1; i < 11; i++) {
								Unit rival;
								if ((rival = self.opponent.units[i]).status == 0) {
									int rivalOrder = rival.order;
									if (rival != restartTaker && (rivalOrder == 10 || rivalOrder == 4)) {
										self.computePassTarget(i, 0);
										int markX = self.toGrid(passTargetX);
										int markY = self.toGrid(passTargetY);
										int nearest = self.nearestPiece(markX, markY, true);
										self.units[nearest].nextOrder = 13;
										self.units[nearest].markTarget = i;
										self.tryPlace(nearest, markX, markY, false);
									}
								}
							}
						}
					}
					// Attacking runs come only with possession at matchState 5, or at 7 with the
					// ball past halfway. The last runner heads for the goal column, not a space.
					if ((phase == 5 || phase == 7 && self.lateral > 0) && self.direction == 1) {
						int runners = 3;
						if (phase == 5 || phase == 7) {
							runners += 2;
						}
						for (int run = 0; run < runners; run++) {
							self.chooseAction(1);
							int nearest = self.nearestPiece(pickX, pickY, true);
							self.units[nearest].nextOrder = 4;
							int goalColumn = self.toGrid(self.facingLeft ? 91648 : -91648);
							if (run == runners - 1) {
								self.placeAt(nearest, goalColumn, 0);
							} else {
								self.tryPlace(nearest, pickX, pickY, false);
							}
						}
					}
					if (GameCanvas.period == 99) {
						for (int i = 0; i < 11; i++) {
							// In gameState 99 everyone stops except the restart taker and the
							// keeper facing userTeam.
							if (self.units[i] != restartTaker && self.units[i] != activeBoard.opponent.ball) {
								self.units[i].nextOrder = -1;
							}
						}
					}
					for (int i = 1; i < 11; i++) {
						if (self.units[i].nextOrder == 0) {
							self.movePiece(i);
							// In restart phases 3 and 4, units left on their default spot get
							// order 12.
							if (aimMode == 3 || aimMode == 4) {
								self.units[i].nextOrder = 12;
							}
						}
						boolean[] flags;
						int flagIndex;
						boolean value;
						if (self.units[i].order != self.units[i].nextOrder) {
							flags = self.engaged;
							flagIndex = i;
							value = true;
						} else {
							if (self.units[i].order == 8) {
								// An unchanged marking order replans only if its mark target
								// changed. Wall units (order 11) keep their flag as is.
								self.engaged[i] = self.units[i].markedTarget != self.units[i].markTarget;
								continue;
							}
							if (self.units[i].order == 11) {
								continue;
							}
							flags = self.engaged;
							flagIndex = i;
							// Otherwise a unit replans only when its wanted cell differs from its
							// current plan.
							value = self.units[i].planX != self.units[i].wantX || self.units[i].planY != self.units[i].wantY;
						}
						flags[flagIndex] = value;
					}
					planned = true;
				}
				break;
			default:
				break;
			}
		} else if (planned) {
			GameState self = this;
			updateGridCells();
			self.refreshEngagement(true);
			planned = false;
		} else if (phase == 0) {
			System.arraycopy(GameCanvas.recordData, 0, this.tileFlags, 0, 693);
			planned = true;
		}
		passHints: {
			if (aiMode == 0 && phase == 0 && this.units[0].action != Unit.HOLD && opponent.units[0].action != Unit.HOLD) {
				switchControl(false);
				GameState self = this;
				if (Unit.passTargets[0] != null) {
					interceptX = (passReceiver = Unit.passTargets[0]).posX;
					GameState.interceptY = passReceiver.posY;
				} else if (Unit.kickType == 5 && passReceiver != null) {
					interceptX = passReceiver.posX;
					GameState.interceptY = passReceiver.posY;
				} else if (self.direction == 1) {
					passReceiver = null;
					int heading;
					if (Unit.controlled.action == Unit.TURN) {
						heading = Unit.controlled.turnMode != 2 ? Unit.controlled.direction & 7 : (Unit.controlled.turnTarget >> 1) + Unit.controlled.facing & 7;
					} else {
						heading = Unit.controlled.turnTarget == -1 ? Unit.controlled.direction : Unit.controlled.turnTarget;
					}
					if (GameCanvas.rows == 6 && tutorialStep == 9 && self.units[8] != Unit.controlled || tutorialStep == 7 || tutorialStep == 14) {
						if (tutorialStep == 9) {
							passReceiver = self.units[8];
							interceptX = self.units[8].posX;
							GameState.interceptY = self.units[8].posY;
							break passHints;
						}
						if (tutorialStep == 7 || tutorialStep == 14) {
							int partner = Unit.controlled == self.units[10] ? 9 : 10;
							passReceiver = self.units[partner];
							interceptX = self.units[partner].posX;
							GameState.interceptY = self.units[partner].posY;
							break passHints;
						}
					} else {
						Unit.setVector(25600, heading);
						passReceiver = null;
						interceptX = Unit.controlled.posX + Unit.offX;
						GameState.interceptY = Unit.controlled.posY + Unit.offY;
						// Tries the nearer passing lane first and the wider one only if that
						// fails.
						if (!self.findInterceptTarget(Unit.controlled, heading, 3, 7, 32768)) {
							self.findInterceptTarget(Unit.controlled, heading, 5, 8, 65536);
						}
					}
				}
				// The hint is refreshed every 15th frame. Its values are: 3 for a covered
				// receiver, 2 for a rival near the spot who is closer to the ball, 1 for a forward
				// pass into the attacking half, 0 otherwise.
				if (GameCanvas.showHints && GameCanvas.frameCount % 15L == 0L && passReceiver != null) {
					if (isEngageable(passReceiver)) {
						passHint = 3;
					} else {
						for (int i = 0; i < 11; i++) {
							Unit rival;
							if ((rival = self.opponent.units[i]).homeFacing == passReceiver.homeFacing && rival.status == 0) {
								int gap = GameCanvas.distance(rival.posX - interceptX, rival.posY - GameState.interceptY);
								if (gap < 8192 && rival.ballDistance < passReceiver.ballDistance) {
									passHint = 2;
									break passHints;
								}
							}
						}
						if (self.facingLeft && Unit.controlled.posX < interceptX && interceptX > 0 || !self.facingLeft && Unit.controlled.posX > interceptX && interceptX < 0) {
							passHint = 1;
						} else {
							passHint = 0;
						}
					}
				}
			}
		}
		// The opponent holding the ball in the danger zone is pressed harder with difficulty.
		// Above 2 the press is a fixed 30720.
		if (direction == -1 && Unit.owner != null && Unit.owner.team.sideIndex != sideIndex && isInRange(Actor.player.posX, Actor.player.posY)) {
			if (GameCanvas.difficulty > 2) {
				alertNearby(30720);
			} else {
				alertNearby(GameCanvas.pickByVariant(3840, 7680, 15360));
			}
		}
		GameState self = this;
		Unit holder = null;
		if (Unit.owner != null) {
			holder = Unit.owner;
		} else if (Unit.receiver != null) {
			holder = Unit.receiver;
		}
		for (int i = 10; i >= 0; i--) {
			Unit unit;
			if ((unit = self.units[i]).status == 0) {
				// Order -1 makes the execution loop skip the unit, leaving its movement to the
				// controller. During penalties this applies to userTeam only.
				if (unit.humanControlled && (!penaltyMode || self == activeBoard)) {
					unit.order = -1;
					if (phase != 0) {
						unit.targetX = self.toWorld(unit.planX);
						unit.targetY = self.toWorld(unit.planY);
					}
				} else {
					if (i != 0 && (Actor.menuOpen || phase == 4) && GameCanvas.period != 99) {
						// The human side's current penalty taker is exempt. Entries are six per
						// side, so side 1 with 3 penalties left reads penaltyOrder[6 + 5 - 3] =
						// [8].
						if (self.sideIndex != GameCanvas.selectedIndex || unit.index != GameCanvas.choiceIndices[6 * GameCanvas.selectedIndex + 5 - GameCanvas.baseCounts[GameCanvas.selectedIndex]]) {
							if (self.engaged[i]) {
								self.queueLengths[i] = 0;
								self.engaged[i] = false;
							}
							if (self.queueLengths[i] == 0) {
								unit.targetX = self.toWorld(unit.baseX);
								unit.targetY = self.toWorld(unit.baseY);
								unit.order = unit.nextOrder;
								// Out of play, free units walk to their default spot, face home,
								// then pause 5..15 ticks. The queue is refilled only when it is
								// empty.
								self.addCommand(i, 1, unit.targetX, unit.targetY, 1);
								self.addCommand(i, 6, -1, -1, unit.homeFacing);
								self.addCommand(i, 12, -1, -1, GameCanvas.randomRange(5, 15));
							}
							continue;
						}
					} else if (self.aiMode == 0 && Unit.kickType == 5 && Unit.kickPhase == 3
							&& (passReceiver != null && passReceiver.index == i || GameCanvas.rows == 6 && tutorialStep == 9)) {
						self.queueLengths[i] = 0;
						bestMoveTmp = i;
						self.addCommand(i, 1, self.toWorld(self.offsideLine + 1), passReceiver.posY, 1);
						continue;
					}
					// A pass target's claim is dropped unless its own side has the ball and the
					// target still has queued commands.
					if (Unit.passTargets[self.sideIndex] != null && Unit.passTargets[self.sideIndex] == unit && !unit.receiving) {
						if (self.direction == 1) {
							if (unit.needsReset) {
								self.queueLengths[i] = 0;
								// A target needing a reset runs to column 16 at its current y with
								// order 4.
								self.addCommand(i, 1, self.toWorld(16), unit.posY, 1);
								unit.needsReset = false;
								unit.order = 4;
								continue;
							}
							if (self.queueLengths[i] != 0) {
								continue;
							}
						}
						Unit.passTargets[self.sideIndex] = null;
					}
					int changed = 0;
					if (i == 0 && self.engaged[i] && (phase == 0 || aimMode != 0)) {
						changed = 1;
						unit.order = unit.nextOrder;
						self.engaged[i] = false;
					} else if (unit.nextOrder != 5 && unit.nextOrder != 1 && unit.nextOrder != 3 && unit.nextOrder != 2 && unit.nextOrder != 4 && unit.nextOrder != 7
							&& unit.nextOrder != 8 && phase == 0) {
						if (self.engaged[i]) {
							if (unit.order == 5 || unit.order == 1 || unit.order == 7 || unit.order == 8 || unit.order == -1 || unit.order == 3
									|| unit.order == 2 || unit.order == 4) {
								self.queueLengths[i] = 0;
								unit.order = unit.nextOrder;
							}
							int unitIndex = i;
							GameState side = self;
							Unit member = self.units[unitIndex];
							int accept;
							// A running holdTimers count defers the change and counts down. A set
							// holdFlags defers it only on every 20th frame; on other frames the
							// flag is cleared and the move is tested again.
							if (side.holdTimers[unitIndex] != 0) {
								side.holdTimers[unitIndex]--;
								accept = 0;
							} else if (side.holdFlags[unitIndex] && GameCanvas.frameCount % 20L == 0L) {
								accept = 0;
							} else {
								side.holdFlags[unitIndex] = false;
								int ballGap = GameCanvas.distance(Actor.player.lastX - member.posX, Actor.player.lastY - member.posY);
								// Within 96 cells (24576) of the ball or its target, a move is
								// held back in two cases. The first is heading 5..7 with
								// possession or 1..3 without, while on the wrong side of the
								// ball's column or crossing its path. The second is a queued unit
								// turning two or more steps.
								if (ballGap >> 8 <= 96 || member.ballDistance >> 8 <= 96) {
									int memberColumn = side.toGrid(member.posX);
									int ballColumn = side.toGrid(Actor.player.posX);
									int wantWorldX = side.toWorld(member.wantX);
									int wantWorldY = side.toWorld(member.wantY);
									int heading = side.toDirection(Unit.directionOf(wantWorldX - member.posX, wantWorldY - member.posY));
									if ((side.direction == 1 && heading <= 7 && heading >= 5 || side.direction == -1 && heading <= 3 && heading >= 1)
											&& (side.direction == 1 && memberColumn < ballColumn || side.direction == -1 && memberColumn > ballColumn
											|| GameCanvas.isSegmentCrossingLine(Actor.player.posX, Actor.player.posY, member.posX, member.posY, wantWorldX, wantWorldY))) {
										side.holdFlags[unitIndex] = true;
										accept = 0;
									} else {
										int turn = Unit.directionDelta(side.toDirection(member.facing), heading);
										if (side.queueLengths[unitIndex] != 0 && (turn >= 2 || turn <= -2)) {
											side.holdFlags[unitIndex] = true;
											accept = 0;
										} else {
											accept = 1;
										}
									}
								} else {
									accept = 1;
								}
							}
							if (accept != 0) {
								unit.order = unit.nextOrder;
								// On acceptance, plan and world target are updated together so
								// targetX/Y always match planX/Y.
								unit.planX = unit.wantX;
								unit.planY = unit.wantY;
								unit.targetX = self.toWorld(unit.planX);
								unit.targetY = self.toWorld(unit.planY);
								changed = 1;
							}
						}
					} else {
						unit.order = unit.nextOrder;
						if (self.engaged[i]) {
							changed = 1;
							// Order 1 keeps the target already set by the chaser logic instead of
							// its grid plan. freezeTargets keeps the world target while still
							// updating the plan.
							if (unit.nextOrder != 1) {
								unit.planX = unit.wantX;
								unit.planY = unit.wantY;
								if (!isInitialized) {
									unit.targetX = self.toWorld(unit.planX);
									unit.targetY = self.toWorld(unit.planY);
								}
							}
							if (unit.nextOrder == 8) {
								unit.markedTarget = unit.markTarget;
							}
						}
					}
					if (changed != 0) {
						self.engaged[i] = false;
					}
					unit.targetX = GameCanvas.clamp(unit.targetX, -135168, 135168);
					unit.targetY = GameCanvas.clamp(unit.targetY, -86016, 86016);
					if (i == 0 && (phase == 0 || aimMode != 0 && aimMode != 12)) {
						int keeperGap = unit.ballDistance;
						Unit goalie = unit;
						GameState side = self;
						if (GameCanvas.period != 99 || penaltyMode) {
							int onLine = 0;
							int ballReach = Math.abs(Actor.player.posX);
							int coverX = 0;
							int coverY = 0;
							// threat is set only when the ball is between the keeper and its own
							// goal line, within 9216 of the centre line of the goal, and in none
							// of the states 0, 1, 2, 9 or 10.
							int threat = (side.facingLeft ? Actor.player.posX < goalie.posX : Actor.player.posX > goalie.posX) && Math.abs(Actor.player.posY) < 9216
									&& Actor.raceMode != 0 && Actor.raceMode != 1 && Actor.raceMode != 2 && Actor.raceMode != 10 && Actor.raceMode != 9 ? 1 : 0;
							if (Unit.owner == null && Unit.receiver == null) {
								coverX = side.facingLeft ? -133120 : 133120;
								// A ball aimed within interceptRange (76800) of halfway, or moving
								// away from this side's goal, is covered at its target y without
								// projection.
								if (Actor.player.lastX < interceptRange && Actor.player.lastX > -interceptRange || (side.facingLeft ? Actor.player.velX >= 0 : Actor.player.velX <= 0)) {
									coverY = Actor.player.lastY;
								} else {
									// Using the target directly when targetX equals ball.posX also
									// keeps the projection below from dividing by zero.
									if ((Actor.raceMode != 2 && Actor.raceMode != 9 || !side.facingLeft ? Actor.player.lastX == 135168
											: Actor.player.lastX == -135168) || Actor.player.lastX == Actor.player.posX) {
										coverY = Actor.player.lastY;
									} else {
										// Projects the ball's path onto the cover line x = coverX.
										// Ball at (100000, 0) heading for (120000, 10000) with
										// coverX 133120 gives coverY = 10000 * 33120 / 20000 =
										// 16560.
										coverY = Actor.player.posY
												+ (Actor.player.lastY - Actor.player.posY) * (coverX - Actor.player.posX) / (Actor.player.lastX - Actor.player.posX);
									}
									// onLine: the cover point is within 9472 of the goal centre,
									// or within 17408 for ball states 2 and 9. For a grounded ball
									// beyond 121856 from halfway, the keeper covers the ball
									// itself.
									if ((onLine = coverY <= 9472 && coverY >= -9472
											|| (Actor.raceMode == 2 || Actor.raceMode == 9) && coverY > -17408 && coverY < 17408 ? 1 : 0) != 0
											&& Actor.turnPending && Actor.raceMode != 1 && Actor.raceMode != 2 && Actor.raceMode != 10 && Actor.raceMode != 9
											&& ballReach > 121856) {
										coverX = Actor.player.posX;
										coverY = Actor.player.posY;
									}
								}
							}
							if (onLine != 0 && goalie.order != 17 && Unit.lastTouch.team.sideIndex != side.sideIndex && ballReach < 135168 && ballReach > interceptRange
									&& (phase == 0 || aimMode != 0 && aimMode != 3)
									&& (penaltyMode || (goalie.targetX != coverX || goalie.targetY != coverY) && goalie.facing == goalie.homeFacing)) {
								goalie.order = 17;
								goalie.targetX = coverX;
								goalie.targetY = coverY;
								side.queueLengths[0] = 0;
							}
							if (!penaltyMode && side.direction == -1 && goalie.order != 17 && Unit.owner == null && Unit.receiver == null
									&& (Unit.lastTouch == null || Unit.lastTouch.team.sideIndex != side.sideIndex) && Actor.raceMode != 2 && Actor.raceMode != 9) {
								Unit nearestOwn = Unit.nearestToBall(side.sideIndex, true);
								if (nearestOwn.index == 0 && Actor.player.posY < 24192 && Actor.player.posY > -24192 && GameCanvas.rows != 6) {
									Actor nearestRival = Unit.nearestToBall(1 - side.sideIndex, false);
									int ballX = Actor.turnPending ? Actor.player.posX : Actor.player.lastX;
									int ballY = Actor.turnPending ? Actor.player.posY : Actor.player.lastY;
									if (side.isInRange(ballX, ballY)
											&& GameCanvas.distance(goalie.posX - ballX, goalie.posY - ballY) + 4608 < GameCanvas.distance(nearestRival.posX - ballX, nearestRival.posY - ballY)) {
										side.queueLengths[0] = 0;
										goalie.order = 15;
									}
								}
							}
							switch (goalie.order) {
							case 14:
								if (Unit.owner == null && Unit.receiver == null) {
									if ((side.direction == -1 && side.isInRange(Actor.player.posX, Actor.player.posY) && keeperGap < 17920 && side.keeperCanRush()
											|| threat != 0) && GameCanvas.rows != 6) {
										side.queueLengths[0] = 0;
										goalie.order = 15;
										break;
									}
								} else {
									if (Unit.owner != null && goalie.holdingBall) {
										side.queueLengths[0] = 0;
										Unit.owner.order = 16;
										break;
									}
									if (side.direction == -1) {
										int goalGap = GameCanvas.distance(Actor.player.posX + (side.facingLeft ? 135168 : -135168), Actor.player.posY);
										if (side.isInRange(Actor.player.posX, Actor.player.posY)
												&& (keeperGap < 15360 || threat != 0 || goalGap < 24 * goalie.speed) && GameCanvas.rows != 6) {
											side.queueLengths[0] = 0;
											goalie.order = 15;
											break;
										}
									}
								}
								// The post-increment counts every tick, but positionKeeper is
								// called only once more than four ticks have passed. keeperTicks
								// resets only when it returns true, so after that it is tried
								// every tick.
								if (side.keeperTicks++ > 4L && side.positionGoalkeeper() && GameCanvas.rows != 6) {
									side.queueLengths[0] = 0;
									side.addCommand(0, 1, goalie.targetX, goalie.targetY, -1);
									side.addCommand(0, 6, -1, -1, -1);
									side.keeperTicks = 0L;
								}
								break;
							case 15:
								if (Unit.owner == null && Unit.receiver == null) {
									int useCurrent = goalie.ballDistance >= 15360 && GameCanvas.distance(Actor.player.velX, Actor.player.velY) >= 2048 ? 0 : 1;
									int aimX = Actor.player.lastX;
									int aimY = Actor.player.lastY;
									if (useCurrent != 0) {
										aimX = Actor.player.posX;
										aimY = Actor.player.posY;
									}
									if (side.facingLeft) {
										// Keeps the keeper's aim 256 inside the goal line (134912
										// vs 135168).
										if (aimX < -134912) {
											aimX = -134912;
										}
									} else if (aimX > 134912) {
										aimX = 134912;
									}
									side.queueLengths[0] = 0;
									side.addCommand(0, 1, aimX, aimY, -1);
									break;
								}
								if (Unit.owner != null && goalie.holdingBall) {
									side.queueLengths[0] = 0;
									goalie.order = 16;
									break;
								}
								if (side.direction == -1) {
									side.queueLengths[0] = 0;
									int goalX = side.facingLeft ? -135168 : 135168;
									Unit ballHolder;
									// This is the direction from the keeper's goal to the ball
									// holder. A holder facing that way is heading away from goal,
									// so the keeper drops back to order 14.
									int holderDirection = Unit.directionOf((ballHolder = Unit.owner != null ? Unit.owner : Unit.receiver).posX - goalX, ballHolder.posY);
									if (ballHolder.facing == holderDirection) {
										goalie.order = 14;
										side.keeperTicks = 0L;
										break;
									}
									if (keeperGap >= 4608 && (GameCanvas.rows != 6 || GameCanvas.distance(side.toWorld(GameState.awayTeam.units[0].homeX)
											- GameState.awayTeam.units[0].posX, side.toWorld(GameState.awayTeam.units[0].homeY) - GameState.awayTeam.units[0].posY)
											<= 20480)) {
										if (keeperGap >= 15360 && threat == 0) {
											// Rotating the holder's direction by four points the
											// offset back toward the goal. The keeper waits 7680
											// short of the ball on that line instead of charging.
											Unit.setVector(7680, holderDirection + 4 & 7);
											side.addCommand(0, 1, Actor.player.posX + Unit.offX, Actor.player.posY + Unit.offY, -1);
											break;
										}
										side.addCommand(0, 1, Actor.player.posX, Actor.player.posY, -1);
										break;
									}
									if (GameCanvas.rows == 6) {
										side.addCommand(0, 12, -1, -1, -1);
										break;
									}
									side.addCommand(0, 7, -1, -1, -1);
									break;
								}
								goalie.order = 14;
								side.keeperTicks = 0L;
								break;
							case 16:
								if (side.aiMode == 0 && goalie.humanControlled) {
									break;
								}
								// Outside the tutorial and mode 2, the keeper distributes every
								// other possession tick while the ball is in play, and always from
								// possessionTime 48. The throw goes toward direction 2 for the
								// home side and 6 for the away side, that is, toward the attacking
								// end.
								if (!Actor.menuOpen && (Unit.possessionTime & 1) == 0 || Unit.possessionTime >= 48) {
									side.queueLengths[0] = 0;
									int throwDirection = side.facingLeft ? 2 : 6;
									if (GameCanvas.rows != 6 && GameCanvas.rows != 2) {
										boolean found = false;
										// Tries the throw direction and its two neighbours at
										// range 9 first, then the straight direction at 6. If none
										// is found, findUnit is used with passX and passY set from
										// that unit's target.
										for (int dir = throwDirection - 1; dir <= throwDirection + 1; dir++) {
											if (goalie.findPassTarget(dir, 9)) {
												found = true;
												break;
											}
										}
										if (!found) {
											found = goalie.findPassTarget(throwDirection, 6);
										}
										if (!found) {
											Unit.passIndex = findFreeUnit(side.sideIndex, 1, 10, 1);
											Unit.passX = side.units[Unit.passIndex].targetX;
											Unit.passY = side.units[Unit.passIndex].targetY;
										}
										int target = Unit.passIndex;
										// The receiver's queue is replaced by a one-tick pause.
										side.queueLengths[target] = 0;
										side.addCommand(Unit.passIndex, 12, -1, -1, 1);
									} else {
										goalie.findPassTarget(throwDirection, 3);
									}
									// The keeper turns only if the throw direction is more than
									// one step from its facing.
									if (Math.abs(Unit.directionDelta(throwDirection, goalie.facing)) > 1) {
										side.addCommand(0, 6, -1, -1, throwDirection);
									}
									side.addCommand(0, 3, Unit.passX, Unit.passY, 5120);
								}
								if (Unit.owner == null) {
									goalie.order = 14;
									side.keeperTicks = 0L;
								}
								break;
							case 17:
								if (goalie.action != Unit.DIVE) {
									int shoot = 0;
									if (penaltyMode) {
										shoot = 1;
										Unit.shotX = side.facingLeft ? -135168 : 135168;
										if (side.aiMode == 1) {
											penaltyDirection = GameCanvas.randomRange(-1, 1);
										}
										if (penaltyDirection == -1) {
											// 15359 is one below 15360, keeping the penalty aim
											// just inside that bound. shotZ is a random 0..46
											// shifted by 8 for controlMode 1. Otherwise it is 0 or
											// 11776, split at a ball height of 6656.
											Unit.shotY = -15359;
										} else if (penaltyDirection == 1) {
											Unit.shotY = 15359;
										} else {
											Unit.shotY = 0;
										}
										if (side.aiMode == 1) {
											Unit.shotZ = GameCanvas.randomRange(0, 46) << 8;
										} else {
											Unit.shotZ = Actor.player.posZ < 6656 ? 0 : 11776;
										}
									} else {
										int pathStep = -1;
										if (side.facingLeft ? Actor.player.velX < 0 && Actor.player.posX > goalie.posX
												: Actor.player.velX > 0 && Actor.player.posX < goalie.posX) {
											// Looks three path steps ahead for the point where the
											// ball reaches the keeper's x or the goal line, and
											// only while the cover point is on line.
											for (int step = Actor.trackIndex; step < Actor.trackIndex + 3; step++) {
												if (onLine != 0 && (side.facingLeft
														? Actor.trackPosX[step] <= -135168 || Actor.trackPosX[step] <= goalie.posX
														: Actor.trackPosX[step] >= 135168 || Actor.trackPosX[step] >= goalie.posX)) {
													pathStep = step;
													break;
												}
											}
										}
										if (pathStep >= 0) {
											Unit.shotX = Actor.trackPosX[pathStep];
											Unit.shotY = Actor.trackPosY[pathStep];
											Unit.shotZ = Actor.trackPosZ[pathStep];
											shoot = 1;
										}
									}
									if (shoot != 0) {
										side.queueLengths[0] = 0;
										side.addCommand(0, 100, -1, -1, -1);
										break;
									}
									if (Unit.owner != null) {
										if (goalie.holdingBall) {
											side.queueLengths[0] = 0;
											goalie.order = 16;
											break;
										}
										goalie.order = 14;
										side.keeperTicks = 0L;
										break;
									}
									if (side.queueLengths[0] == 0) {
										if (onLine != 0) {
											if (side.isInRange(Actor.player.posX, Actor.player.posY) && GameCanvas.distance(Actor.player.velX, Actor.player.velY) < 1800) {
												side.addCommand(0, 1, Actor.player.posX, Actor.player.posY, -1);
												break;
											}
											side.addCommand(0, 1, goalie.targetX, goalie.targetY, -1);
											side.addCommand(0, 6, -1, -1, -1);
											break;
										}
										goalie.order = 14;
										side.keeperTicks = 0L;
										break;
									}
									if (Unit.lastTouch == goalie && Math.abs(Actor.player.posY) < 68 && ballReach > 106496) {
										side.queueLengths[0] = 0;
										side.addCommand(0, 1, Actor.player.posX, Actor.player.posY, -1);
									}
								}
								break;
							case 18:
								if (phase == 4 && aimMode <= 5) {
									side.queueLengths[0] = 0;
									break;
								}
								if (side.queueLengths[0] == 0) {
									side.addCommand(0, 1, goalie.targetX, goalie.targetY, -1);
									side.addCommand(0, 6, -1, -1, -1);
								}
								break;
							default:
								break;
							}
						}
					} else {
						switch (unit.order) {
						case 0:
						case 2:
						case 3:
						case 4:
						case 10:
							if (phase == 8) {
								self.queueLengths[i] = 0;
								break;
							}
							if (self.direction == -1 && phase != 3 && self.tryAmbush(i)) {
								break;
							}
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.addCommand(i, 1, unit.targetX, unit.targetY, -1);
								self.addCommand(i, 6, -1, -1, -1);
								break;
							}
							if (self.queueLengths[i] == 0) {
								if (holder != null) {
									if (self.direction == 1) {
										// Every eighth frame a unit beyond offsideLine steps back
										// to offsideLine - 1 at its own row, if that cell is open.
										if (self.toGrid(unit.posX) > self.offsideLine && (GameCanvas.frameCount & 7L) == 0L) {
											if (isOpen(self.offsideLine - 1, self.toGrid(unit.posY))) {
												self.addCommand(i, 1, self.toWorld(self.offsideLine - 1), self.toWorld(self.toGrid(unit.posY)), -1);
												self.addCommand(i, 6, -1, -1, -1);
											}
											break;
										}
										if (unit.ballDistance <= 16384 && (GameCanvas.frameCount & 7L) == 0L) {
											boolean leftSide = holder.onLeftSide(unit.posX, unit.posY, holder.facing);
											// Near the ball holder, a unit sidesteps one cell at
											// 90 degrees to the holder's facing, on the side it
											// already occupies.
											int dir = self.toDirection(holder.facing) + (leftSide ? 2 : -2) & 7;
											if (isOpen(self.toGrid(unit.posX) + GameState.directionDeltas[dir + 2], self.toGrid(unit.posY) + GameState.directionDeltas[dir])) {
												self.addCommand(i, 1, self.toWorld(self.toGrid(unit.posX) + GameState.directionDeltas[dir + 2]),
														self.toWorld(self.toGrid(unit.posY) + GameState.directionDeltas[dir]), -1);
												self.addCommand(i, 6, -1, -1, -1);
											}
										}
									}
									break;
								}
								self.addCommand(i, 6, -1, -1, -1);
							}
							break;
						case 1:
							if (self.aiMode != 0) {
								if (!self.runningPlay && (unit.canShoot() || unit.canPass())) {
									if (self.queueLengths[i] == 0) {
										if (Actor.raceMode != 1 && Actor.raceMode != 10) {
											self.patience = 10;
										} else {
											self.patience = 5;
										}
										int option = self.planMove(unit);
										int optionGap = GameCanvas.distance(cellValues[option][2] - unit.posX, cellValues[option][3] - unit.posY);
										self.queueLengths[i] = 0;
										int style = 0;
										if (cellValues[option][0] != 1) {
											// Roll 0..4 plays straight, 5..7 first faces the
											// target unless it already faces it, and 8..9 uses the
											// one-touch style 2. A loose ball in states 1 or 10
											// last touched by an outfield unit forces 9.
											int roll = GameCanvas.randomRange(0, 9);
											if ((Actor.raceMode == 1 || Actor.raceMode == 10) && Unit.lastTouch != null && Unit.lastTouch.index != 0) {
												roll = 9;
											}
											if (roll <= 4) {
												style = 0;
											} else if (roll <= 7) {
												if (Unit.directionOf(cellValues[option][2] - unit.posX, cellValues[option][3] - unit.posY) == unit.facing) {
													style = 0;
												} else {
													style = 1;
												}
											} else {
												style = 2;
												// Style 2 drops to style 1 for option 5, and for
												// options 3, 4 and 10000 beyond 65536.
												if (cellValues[option][0] == 5 || (cellValues[option][0] == 4 || cellValues[option][0] == 3
														|| cellValues[option][0] == 10000) && optionGap > 65536) {
													style = 1;
												}
											}
										}
										if (style == 1) {
											if (cellValues[option][0] == 10000) {
												self.addCommand(i, 9, self.facingLeft ? 135168 : -135168, 0, -1);
											} else {
												self.addCommand(i, 9, cellValues[option][2], cellValues[option][3], -1);
											}
										}
										if (style != 2) {
											self.addCommand(i, 13, -1, -1, -1);
										}
										switch (cellValues[option][0]) {
										// Option 1 empties the queue, discarding any command 9 or
										// 13 already added above.
										case 1:
											self.queueLengths[i] = 0;
											break;
										case 3:
											if (style != 2) {
												self.addCommand(i, 3, cellValues[option][2], cellValues[option][3], -1);
												break;
											}
											self.addCommand(i, 10, cellValues[option][2], cellValues[option][3], -1);
											self.addCommand(i, 13, -1, -1, -1);
											break;
										case 4:
											if (style != 2) {
												self.addCommand(i, 2, cellValues[option][2], cellValues[option][3], -1);
												break;
											}
											self.addCommand(i, 10, cellValues[option][2], cellValues[option][3], -1);
											self.addCommand(i, 13, -1, -1, -1);
											break;
										case 5:
											self.addCommand(i, 1, cellValues[option][2], cellValues[option][3], -1);
											break;
										case 10000:
											if (style != 2) {
												self.addCommand(i, 4, -1, -1, GameCanvas.randomRange(0, 13312));
												break;
											}
											self.addCommand(i, 11, -1, -1, -1);
											self.addCommand(i, 13, -1, -1, -1);
											break;
										default:
											break;
										}
									}
									break;
								}
								if (changed != 0) {
									self.queueLengths[i] = 0;
									if (!self.runningPlay) {
										if (self.direction == -1 && GameCanvas.difficulty < 4 && unit.receiving && Unit.receiver == null && Unit.lastTouch != null
												&& (unit.flags & 0x20) == 0 && (Actor.raceMode == 0 || Unit.lastTouch.index == 0)) {
											// An interception is delayed by reaction times 4, 2 or
											// 1 depending on difficulty.
											self.addCommand(i, 12, -1, -1, unit.reaction * GameCanvas.pickByVariant(4, 2, 1));
										}
										self.addCommand(i, 1, unit.targetX, unit.targetY, GameCanvas.difficulty > 0 ? 1 : -1);
										break;
									}
									int facingDirection = Unit.directionOf(self.aimX - unit.posX, self.aimY - unit.posY);
									if (Unit.directionDelta(unit.facing, facingDirection) != 0) {
										self.addCommand(i, 6, -1, -1, facingDirection);
									}
									break;
								}
								// pathLimit counts down once per tick, here or in the branch
								// below. With pathLimit 20 and arrival 15, the unit waits five
								// ticks and sets off when both are 15. If it cannot arrive in time
								// even at sprint speed, it goes for the ball and the run ends.
								if (self.runningPlay && self.queueLengths[i] == 0) {
									int moveFlag = -1;
									int arrival;
									if ((arrival = Unit.timeToReach(unit.speed, unit.posX, unit.posY, self.targetX, self.targetY) + self.count) > self.trackStep) {
										arrival = Unit.timeToReach(unit.sprintSpeed, unit.posX, unit.posY, self.targetX, self.targetY) + self.count;
										// moveFlag 0 rather than -1 makes the move command sprint,
										// since command 1 passes argValue != -1 on.
										moveFlag = 0;
									}
									if (arrival < self.trackStep) {
										self.trackStep--;
										// A one-tick placeholder: the execution loop below sees -1
										// at the head and drops it this tick, so the timing test
										// runs again next tick with pathLimit one lower.
										self.commandQueue[i << 4] = -1;
										self.queueLengths[i] = 1;
										break;
									}
									self.queueLengths[i] = 0;
									if (arrival == self.trackStep) {
										self.addCommand(i, 1, self.targetX, self.targetY, moveFlag);
									} else {
										self.addCommand(i, 1, Actor.player.lastX, Actor.player.lastY, 1);
										self.runningPlay = false;
										self.bonusX = 0;
									}
									// Once at the target, the unit clears the ball if it is the
									// set-piece side inside the other side's danger zone.
									// Otherwise it shoots or passes toward its attacking end.
									if (self.sideIndex == GameState.turnCounter && GameState.sides[1 - self.sideIndex].isInRange(unit.posX, unit.posY)) {
										self.addCommand(i, 11, -1, -1, -1);
									} else {
										int passMode = 0;
										if (Unit.lastTouch != null && Unit.lastTouch.team.sideIndex != self.sideIndex) {
											passMode = 3;
										}
										unit.findPassTarget(self.facingLeft ? 2 : 6, passMode);
										self.addCommand(i, 10, Unit.passX, Unit.passY, -1);
									}
									self.addCommand(i, 13, -1, -1, -1);
									break;
								}
								if (self.runningPlay) {
									self.trackStep--;
									break;
								}
								// Does not chase a ball still in the air that is heading to nobody
								// or to a teammate.
								if (Unit.receiver != unit && (Unit.receiver == null || Unit.receiver.team.sideIndex == self.sideIndex)
										&& (Actor.player.velX != 0 || Actor.player.velY != 0) && !Actor.turnPending) {
									break;
								}
								self.queueLengths[i] = 0;
								self.addCommand(i, 1, Actor.player.posX, Actor.player.posY, GameCanvas.difficulty > 0 ? 1 : -1);
							}
							break;
						case 5:
							// The ball owner re-plans when idle, or when only a ready single move
							// remains.
							if (self.aiMode != 0
									&& (self.queueLengths[i] == 0 || self.queueLengths[i] == 1 && self.commandQueue[i << 4] == 1 && unit.isReady())) {
								int option = self.planMove(unit);
								// patience drops while dribbling with option 5 short of
								// offsideLine - 1. Any other choice resets it to 5, and option 1
								// then adds one.
								if (cellValues[option][0] == 5 && self.toGrid(unit.posX) < self.offsideLine - 1 && self.patience <= 5) {
									self.patience--;
								} else {
									self.patience = 5;
								}
								if (cellValues[option][0] == 1) {
									self.patience++;
								}
								switch (cellValues[option][0]) {
								case 1:
									self.addCommand(i, 12, -1, -1, 5);
									break;
								case 3:
									self.addCommand(i, 3, cellValues[option][2], cellValues[option][3], -1);
									break;
								case 4:
									self.addCommand(i, 2, cellValues[option][2], cellValues[option][3], -1);
									break;
								case 5:
									if (self.plannedMove != -1 && (unit.action == Unit.RUN || unit.action == Unit.STAND)) {
										self.addCommand(i, 5, -1, -1, self.plannedMove);
										break;
									}
									self.addCommand(i, 1, cellValues[option][2], cellValues[option][3], -1);
									break;
								case 10000:
								{
									self.addCommand(i, 4, -1, -1, GameCanvas.randomRange(0, 13312));
									break;
								}
								default:
									break;
								}
							}
							break;
						case 7:
							if (phase == 0 && (self.direction != -1 || !self.tryAmbush(i))) {
								if (changed != 0) {
									self.queueLengths[i] = 0;
									self.idleTicks = 0;
								} else {
									self.idleTicks++;
								}
								int ballCells = unit.ballDistance >> 8;
								if (self.queueLengths[i] == 0) {
									if (ballCells > 100) {
										self.computePassTarget(holder.index, 1);
										self.addCommand(i, 1, passTargetX, passTargetY, -1);
										self.addCommand(i, 6, -1, -1, -1);
										break;
									}
									if (GameCanvas.difficulty > 0 && unit.lockState != 0 && (holder.velX != 0 || holder.velY != 0)) {
										unit.follow(holder.index);
									} else {
										self.computePassTarget(holder.index, 0);
										self.addCommand(i, 1, passTargetX, passTargetY, -1);
									}
									if (self.isInRange(holder.posX, holder.posY)) {
										self.idleTicks = 0;
										if (holder.action == Unit.SHOT) {
											if (ballCells <= 7680) {
												self.addCommand(i, 6, -1, -1, -1);
												self.addCommand(i, 8, -1, -1, -1);
												break;
											}
											self.releaseUnit(i);
										}
									}
								}
							}
							break;
						case 8:
							if (self.direction == -1 && self.tryAmbush(i) || holder == null && Unit.passTargets[1 - self.sideIndex] == null) {
								break;
							}
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.addCommand(i, 1, unit.targetX, unit.targetY, -1);
								self.addCommand(i, 6, -1, -1, -1);
								break;
							}
							if (self.queueLengths[i] == 0) {
								if (holder != null && unit.markedTarget == holder.index) {
									if (self.toGrid(holder.posX) < -5) {
										self.computePassTarget(unit.markedTarget, 0);
									} else {
										self.computePassTarget(unit.markedTarget, 1);
									}
								} else if (self.toGrid(self.opponent.units[unit.markedTarget].posX) <= -11
										&& Math.abs(self.toGrid(self.opponent.units[unit.markedTarget].posY)) < 5) {
									self.computePassTarget(unit.markedTarget, 1);
								} else {
									self.computePassTarget(unit.markedTarget, 2);
								}
								self.addCommand(i, 1, passTargetX, passTargetY, holder == Unit.receiver ? 1 : -1);
								self.addCommand(i, 6, -1, -1, -1);
							}
							break;
						case 9:
							if (changed != 0) {
								self.queueLengths[i] = 0;
							}
							break;
						case 11:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.addCommand(i, 6, -1, -1, -1);
							}
							break;
						case 12:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.addCommand(i, 12, -1, -1, GameCanvas.randomRange(15, 25));
								self.addCommand(i, 1, unit.targetX, unit.targetY, -1);
							}
							break;
						case 13:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								Unit marked = self.opponent.units[unit.markTarget];
								// Marks 6144 behind the rival, opposite its facing, and
								// re-approaches once more than 3840 away.
								Unit.setVector(6144, marked.facing + 4 & 7);
								self.addCommand(i, 1, marked.posX + Unit.offX, marked.posY + Unit.offY, 0);
								self.addCommand(i, 6, -1, -1, unit.homeFacing);
								break;
							}
							if (self.queueLengths[i] == 0) {
								Unit marked;
								int oldWantX = (marked = self.opponent.units[unit.markTarget]).wantX;
								int oldWantY = marked.wantY;
								int oldTargetX = marked.targetX;
								int oldTargetY = marked.targetY;
								self.tryPlace(marked.index, marked.planX, marked.planY, false);
								if (marked.wantX == oldWantX && marked.wantY == oldWantY) {
									marked.targetX = self.toWorld(oldWantX);
									marked.targetY = self.toWorld(oldWantY);
									// The rival is flagged to replan when its spot changes, or
									// when its world target moved more than 7680.
									if (GameCanvas.distance(oldTargetX - marked.targetX, oldTargetY - marked.targetY) > 7680) {
										self.opponent.engaged[marked.index] = true;
									}
								} else {
									self.opponent.engaged[marked.index] = true;
								}
								if (GameCanvas.distance(unit.posX - marked.posX, unit.posY - marked.posY) > 3840) {
									Unit.setVector(6144, marked.facing + 4 & 7);
									self.addCommand(i, 1, marked.posX + Unit.offX, marked.posY + Unit.offY, 0);
									self.addCommand(i, 6, -1, -1, unit.homeFacing);
								}
							}
							break;
						case 19:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.addCommand(i, 6, -1, -1, -1);
							}
							unit.pause(0);
							break;
						case 20:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								// Units past a goal line first walk back onto it before
								// celebrating.
								if (unit.posX > 135168) {
									self.addCommand(i, 1, 135168, unit.posY, 0);
								} else if (unit.posX < -135168) {
									self.addCommand(i, 1, -135168, unit.posY, 0);
								} else {
									self.addCommand(i, 12, -1, -1, GameCanvas.randomRange(10, 20));
								}
								// Targets within 160 cells of the centre line are moved to row 8
								// or -8.
								if (Math.abs(unit.targetY >> 8) < 160) {
									unit.targetY = self.toWorld(GameCanvas.randomRange(0, 1) == 0 ? 8 : -8);
								}
								if (self.celebrationType == 5) {
									self.addCommand(i, 200, unit.targetX, unit.targetY, 1);
								} else if (self.celebrationType == 0) {
									self.addCommand(i, 1, unit.targetX, unit.targetY, 1);
								} else {
									self.addCommand(i, 1, unit.targetX, unit.targetY, 1);
									if (self.celebrationType == 1) {
										self.addCommand(i, 200, -1, -1, 3);
									} else if (self.celebrationType == 2) {
										self.addCommand(i, 200, -1, -1, 4);
									}
								}
								if (i == 0 && unit.action == Unit.HOLD) {
									unit.nextAnimation = 11;
									unit.action = Unit.CELEBRATE;
								}
								break;
							}
							if (self.queueLengths[i] == 0 && self.celebrationDelay > 0) {
								if (self.celebrationType == 3) {
									self.addCommand(i, 200, -1, -1, 12);
								} else if (self.celebrationType == 4) {
									self.addCommand(i, 200, -1, -1, 13);
								}
								self.celebrationDelay--;
								break;
							}
							if (self.queueLengths[i] == 0 && self.celebrationDelay == 0) {
								self.addCommand(i, 200, -1, -1, self.celebrationAction);
								if (self.celebrationAction == 14) {
									unit.direction = Unit.directionOf(self.celebrationX - unit.posX, self.celebrationY - unit.posY);
								}
								if (phase == 9) {
									unit.direction = Unit.directionOf(Actor.mineB.posX - unit.posX, Actor.mineB.posY - unit.posY);
								}
							}
							break;
						case 21:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								if (unit.posX > 135168) {
									self.addCommand(i, 1, 135168, unit.posY, 0);
								} else if (unit.posX < -135168) {
									self.addCommand(i, 1, -135168, unit.posY, 0);
								} else {
									self.addCommand(i, 12, -1, -1, GameCanvas.randomRange(10, 20));
								}
								self.addCommand(i, 1, unit.targetX, unit.targetY, -1);
								if (self.celebrationType == 1) {
									self.addCommand(i, 200, -1, -1, 3);
									break;
								}
								if (self.celebrationType == 2) {
									self.addCommand(i, 200, -1, -1, 4);
								}
								break;
							}
							if (self.queueLengths[i] == 0) {
								if (Unit.lastTouch != null && Unit.lastTouch.team.sideIndex == self.sideIndex) {
									if (self.celebrationAction == 14) {
										unit.direction = Unit.directionOf(self.celebrationX - unit.posX, self.celebrationY - unit.posY);
									} else {
										unit.direction = Unit.directionOf(Unit.lastTouch.posX - unit.posX, Unit.lastTouch.posY - unit.posY);
									}
								}
								if (self.celebrationAction != 17 && phase != 9) {
									if (self.celebrationAction == 16) {
										self.addCommand(i, 200, -1, -1, 2);
										break;
									}
									self.addCommand(i, 200, -1, -1, self.celebrationAction);
									break;
								}
								self.addCommand(i, 200, -1, -1, 2);
								unit.direction = Unit.directionOf(Actor.mineB.posX - unit.posX, Actor.mineB.posY - unit.posY);
							}
							break;
						case 22:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								if (aimMode == 1) {
									self.addCommand(i, 6, -1, -1, Unit.directionOf(Actor.mineB.posX - unit.posX, Actor.mineB.posY - unit.posY));
								} else {
									self.addCommand(i, 12, -1, -1, GameCanvas.randomRange(15, 35));
								}
								int roll = GameCanvas.randomRange(0, 9);
								if (GameCanvas.randomRange(0, 3) > 0 && phase != 1 && phase != 9 && i != 0) {
									self.addCommand(i, 200, -1, -1, 8);
								} else if (roll < 5) {
									self.addCommand(i, 200, -1, -1, 5);
								} else {
									self.addCommand(i, 200, -1, -1, 6);
								}
								if (phase == 1) {
									if (i == 0) {
										if (self.positionGoalkeeper()) {
											self.addCommand(i, 1, unit.targetX, unit.targetY, -1);
										}
										break;
									}
									self.addCommand(i, 1, self.toWorld(unit.baseX), unit.posY, -1);
								}
							}
							break;
						case 24:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.addCommand(i, 12, -1, -1, GameCanvas.randomRange(15, 45));
								if (GameCanvas.randomChance()) {
									if (self.moveCount > self.opponent.moveCount) {
										if (GameCanvas.period == 99) {
											self.addCommand(i, 200, -1, -1, 3);
										} else {
											self.addCommand(i, 200, -1, -1, 2);
										}
									} else if (self.moveCount < self.opponent.moveCount) {
										if (GameCanvas.randomRange(0, 1) == 0) {
											self.addCommand(i, 200, -1, -1, 6);
										} else {
											self.addCommand(i, 200, -1, -1, 5);
										}
									}
								}
								if (self.moveCount < self.opponent.moveCount) {
									self.addCommand(i, 200, 0, -86016, 19);
									break;
								}
								self.addCommand(i, 1, unit.targetX, unit.targetY, -1);
							}
							break;
						case 25:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								// Walk-offs are staggered by unit index: index 3 waits 73..76
								// ticks.
								self.addCommand(i, 12, -1, -1, i * GameCanvas.randomRange(6, 7) + 55);
								if (GameCanvas.hintLevel == 0) {
									self.addCommand(i, 1, (self.sideIndex == GameState.firstSide ? -10 : 0) << 8, -91136, -1);
								} else {
									self.addCommand(i, 1, 518 << 8, (self.sideIndex == GameState.firstSide ? -311 : -301) << 8, -1);
								}
								self.addCommand(i, 1, 10 * (self.sideIndex == GameState.firstSide ? -1 : 1) << 8, -75776, -1);
								break;
							}
							if (self.queueLengths[i] == 0) {
								// Lineup spots are 10 cells apart by index and mirrored by side.
								// Index 3 on firstSide is at x = -90 << 8.
								self.addCommand(i, 1, (12 - unit.index) * 10 * (self.sideIndex == GameState.firstSide ? -1 : 1) << 8, -75776, -1);
								self.addCommand(i, 6, -1, -1, Unit.directionOf(kickoffX(unit) - unit.posX, self.toWorld(unit.homeY) - unit.posY));
								self.addCommand(i, 200, -1, 500, 18);
							}
							break;
						case 26:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.addCommand(i, 200, -1, -1, 11);
							}
							break;
						case 27:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								if (GameCanvas.hintLevel != 0) {
									int baseY = -75776;
									if (self.sideIndex == GameState.firstSide) {
										self.addCommand(i, 1, (unit.index - 12) * 10 << 8, baseY, -1);
									} else {
										self.addCommand(i, 1, 0, baseY + 2560, -1);
										self.addCommand(i, 1, (12 - unit.index) * 10 << 8, baseY, -1);
									}
								}
								int extraDelay = 0;
								if (GameCanvas.hintLevel == 0) {
									extraDelay = 80;
								}
								// The hold lasts 150 ± 10 ticks, plus 80 with stadiumLayout 0.
								self.addCommand(i, 200, -1, extraDelay + 150 + GameCanvas.randomRange(-10, 10), 18);
								break;
							}
							if (self.queueLengths[i] == 0) {
								int walkX = kickoffX(unit);
								int walkY = self.toWorld(unit.homeY);
								if (GameCanvas.distance(walkX - unit.posX, walkY - unit.posY) > 1024) {
									self.addCommand(i, 6, -1, -1, Unit.directionOf(walkX - unit.posX, walkY - unit.posY));
									self.addCommand(i, 1, walkX, walkY, -1);
									self.addCommand(i, 6, -1, -1, Unit.directionOf(0 - unit.posX, 0 - unit.posY));
								}
							}
							break;
						case 28:
						case 29:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								int celebrateX;
								int celebrateY;
								if (unit.order == 28) {
									celebrateX = self.sideIndex == GameState.roundCount ? 6 : 2;
									celebrateY = kickoffX(unit);
								} else {
									celebrateX = 0;
									celebrateY = -91136;
								}
								if (unit.order == 28) {
									self.addCommand(i, 12, -1, -1, 12);
								}
								self.addCommand(i, 200, celebrateX, celebrateY, 19);
							}
							break;
						case 30:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								unit.visible = false;
								self.addCommand(i, 200, -7680, -91136, 20);
								self.addCommand(i, 200, -1, -1, 5);
							}
							break;
						case 31:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.addCommand(i, 12, -1, -1, 3);
								self.addCommand(i, 200, -1, -1, 2);
								self.addCommand(i, 1, 0, 0, -1);
							}
							break;
						case 32:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.addCommand(i, 12, -1, -1, 3);
								if (GameCanvas.randomRange(0, 9) < 5) {
									self.addCommand(i, 200, -1, -1, 5);
									break;
								}
								self.addCommand(i, 200, -1, -1, 6);
							}
							break;
						case 33:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								if (aimMode == 1) {
									self.addCommand(i, 6, -1, -1, Unit.directionOf(Actor.mineB.posX - unit.posX, Actor.mineB.posY - unit.posY));
								} else {
									self.addCommand(i, 12, -1, -1, 0);
								}
								if (celebrant == unit && (celebrant.action == Unit.RUN || celebrant.action == Unit.FALLEN)
										&& (unit.team.facingLeft && Unit.directionsMatch(2, unit.facing) || !unit.team.facingLeft && Unit.directionsMatch(6, unit.facing))) {
									self.addCommand(i, 200, -1, -1, 21);
									break;
								}
								self.addCommand(i, 200, -1, -1, 5);
							}
							break;
						default:
							break;
						}
					}
				}
			}
		}
		// run the next queued command of each unit
		for (int i = 10; i >= 0; i--) {
			Unit unit;
			if ((unit = this.units[i]).order != -1 && unit.status == 0) {
				// An empty queue idles the unit. In matchState 0 and 16 it also turns back to its
				// home facing.
				if (queueLengths[i] == 0) {
					if (phase != 15 && phase != 17) {
						unit.idle(false);
						if ((phase == 0 || phase == 16) && unit.facing != unit.homeFacing) {
							unit.turnTo(-1);
						}
					} else {
						unit.idle(true);
					}
				} else if (unit.isReady() || commandQueue[i << 4] == -1) {
					int unitIndex = i;
					GameState side = this;
					// Drops the finished head command by shifting the unit's other three four-int
					// slots down one. For unit 2 the block is ints 32..47, so ints 36..47 move to
					// 32..43. Nothing clears the old last slot; queueLengths limits what is read.
					System.arraycopy(commandQueue, (unitIndex << 4) + 4, side.commandQueue, unitIndex << 4, 12);
					side.queueLengths[unitIndex]--;
					if (queueLengths[i] != 0) {
						Unit lockedRival;
						// A lock on a rival that is neither the ball owner nor the receiver is
						// released before the next command runs.
						if (unit.lockState == 0 && (lockedRival = opponent.units[unit.lockTarget]) != Unit.owner && lockedRival != Unit.receiver) {
							unit.releaseLock();
						}
						int memberIndex = i;
						GameState squad = this;
						Unit member = this.units[memberIndex];
						int command = squad.commandQueue[memberIndex << 4];
						int argX = squad.commandQueue[(memberIndex << 4) + 1];
						int argY = squad.commandQueue[(memberIndex << 4) + 2];
						int argValue = squad.commandQueue[(memberIndex << 4) + 3];
						switch (command) {
						case 1:
							// Keepers move directly in open play; in matchStates 9, 15 and 17 they
							// walk like everyone else.
							if (memberIndex == 0 && phase != 9 && phase != 15 && phase != 17) {
								member.moveDirect(argX, argY);
								break;
							}
							if (squad.runningPlay && squad.units[memberIndex].order == 1) {
								member.moveTo(argX, argY, argValue != -1);
								break;
							}
							if (squad.units[memberIndex].order == 5 && squad.attackReady) {
								member.moveTo(argX, argY, true);
								break;
							}
							if (squad.units[memberIndex].order == 1 && squad.units[memberIndex] == Unit.receiver) {
								member.moveTo(argX, argY, squad.units[memberIndex].sprinting);
								break;
							}
							member.moveTo(argX, argY, argValue != -1);
							break;
						case 2:
							member.passTo(argX, argY, -1);
							break;
						case 3:
							member.jumpTo(argX, argY, 5120);
							break;
						case 4:
							member.shoot(argValue);
							break;
						case 5:
							member.dribble(argValue);
							break;
						case 6:
							// An argument of -1 means the home facing; no turn is issued if the
							// unit already faces the wanted way.
							if (argValue == -1 && member.facing == member.homeFacing || member.facing == argValue) {
								break;
							}
							member.turnTo(argValue);
							break;
						case 7:
							// Tackles and slides turn into idling once the ball is out of play.
							if (Actor.menuOpen) {
								member.idle(false);
								break;
							}
							member.tackle();
							break;
						case 8:
							if (Actor.menuOpen) {
								member.idle(false);
								break;
							}
							member.slide();
							break;
						case 9:
							member.face(Unit.directionOf(argX - member.posX, argY - member.posY));
							break;
						case 10:
							member.shootAt(argX, argY);
							break;
						case 11:
							member.clear();
							break;
						case 12:
							member.pause(argValue);
							break;
						case 100:
							member.penaltyKick();
							break;
						case 200:
							member.celebrate(argX, argY, argValue);
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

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
        forceLayout = attackMode != phase || lastSubState != aimMode;
        attackMode = phase;
        lastSubState = aimMode;
        aimTicks2++;
        switch (phase) {
            case 0:
                // penalty shootout: evaluate the last shot once its delay has passed
                if (GameCanvas.period == 99 && GameCanvas.frameTime > lastTick) {
                    Actor.wasInGoalBand = false;
                    if (GameState.shotScored) {
                        // lastLevel counts shots in the shootout, and its parity picks the side
                        // that took this one. sides[lastLevel % 2] gets the moveCount increment.
                        GameState.sides[lastLevel % 2].moveCount++;
                        GameCanvas.addEvent(roundCount);
                    }
                    // history holds one result per shot slot, indexed 0 to 9. Shots from 10 onward
                    // reuse the slots by lastLevel % 10.
                    history[lastLevel % 10] = GameState.shotScored;
                    // The value 2 means no winner yet. 0 and 1 name the winning side.
                    int winner = 2;
                    // Within the first ten shots, the later slots are filled with an alternating
                    // pattern that starts from this shot's result. Example: lastLevel 7 scored
                    // gives history[8] = true and history[9] = false. These projected slots are
                    // overwritten when those shots are really taken.
                    if (lastLevel < 10) {
                        boolean assumed = GameState.shotScored;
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
                        if (GameState.shotScored) {
                            if (ownGoals > otherGoals) {
                                winner = activeSide;
                            }
                        } else if (ownGoals < otherGoals) {
                            winner = 1 - activeSide;
                        }
                    } else if (lastLevel % 2 == 1 && history[lastLevel % 10] != history[lastLevel % 10 - 1]) {
                        if (GameState.shotScored) {
                            winner = activeSide;
                        } else {
                            winner = 1 - activeSide;
                        }
                    }
                    // No decision yet. Flipping animPhase and both teams' facingLeft hands the
                    // next kick to the other side, then lastLevel moves to the next shot.
                    if (winner == 2) {
                        roundCount = 1 - roundCount;
                        homeTeam.facingLeft = !homeTeam.facingLeft;
                        GameState.awayTeam.facingLeft = !GameState.awayTeam.facingLeft;
                        startSetPiece(8, roundCount, 106496, 0);
                        lastLevel++;
                    } else {
                        if (GameCanvas.overlayFlag) {
                            GameCanvas.resetCamera();
                        }
                        startSetPiece(9, roundCount, Actor.player.posX, Actor.player.posY);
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
                GameState.activeBoard.updateGridCells();
                switch (aimMode) {
                    case 0:
                        // aimTicks2 = 200 acts as an "intro finished" marker. Every exit path
                        // below jumps straight to 200, and the block at the "aimTicks2 == 200"
                        // check then acts on it in the same frame.
                        if (GameCanvas.rows == 6 && phase == 1) {
                            if (tutorialRestart && (tutorialStep == 11 || blocked2 && tutorialStep == 29)) {
                                if (aimTicks2 == 19) {
                                    alive = true;
                                    tutorialRestart = false;
                                }
                            } else if (tutorialStep != 33 && tutorialStep != 41 && tutorialStep != 9 && allowInput) {
                                if (aimTicks2 == 20) {
                                    allowInput = true;
                                }
                                phase = 2;
                                aimTicks2 = 200;
                            } else if (!allowInput) {
                                tutorialRestart = false;
                                stepDone = false;
                                blocked2 = false;
                                phase = 2;
                                aimTicks2 = 200;
                            }
                        } else if (GameCanvas.rows == 2 && phase == 1 && aimTicks2 == 20) {
                            phase = 2;
                            aimTicks2 = 200;
                        }
                        if (phase != 7 && phase != 6) {
                            if (phase == 8 && GameCanvas.period != 99) {
                                if (aimTicks2 >= 50) {
                                    aimTicks2 = 200;
                                    if (centerPiece != null) {
                                        centerPiece = null;
                                    }
                                }
                            } else if (phase == 8 && GameCanvas.period == 99 && lastLevel != 0) {
                                if (aimTicks2 >= 50) {
                                    aimTicks2 = 200;
                                }
                            } else if (phase == 1 && GameCanvas.rows != 6) {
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
                        if (phase == 1 && aimTicks2 == 5 && GameCanvas.rows != 6) {
                            GameCanvas.playSound2(0);
                        }
                        // While active is set, the intro never hands over, even at 200.
                        if (aimTicks2 == 200 && !active) {
                            // Phases 6 and 7, and phase 8 outside the shootout, leave through
                            // beginTransition(1). Phases 1 and 2, and phase 8 when paused or with
                            // the overlay, go straight to aimMode 4 and skip mode 3's substitution
                            // check. Everything else waits in mode 3.
                            if (phase != 7 && phase != 6 && (phase != 8 || GameCanvas.period == 99)) {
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
                                GameCanvas.moveTo(false, GameCanvas.offsetX, GameCanvas.offsetY, 0, 0);
                            }
                        }
                        // After the first 5 frames, the shooter is refreshed and the actors are
                        // re-placed on the player position every frame. This is not done in the
                        // shootout or while Actor.busy is set.
                        if (aimTicks2 >= 5 && Unit.owner != null && GameCanvas.period != 99 && !Actor.busy) {
                            Unit.owner.refresh();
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
                                    if (celebrant != null) {
                                        Actor.mineB.posX = celebrant.posX;
                                        Actor.mineB.posY = -88064;
                                        Actor.mineB.setFrame(4, true);
                                    }
                                } else {
                                    int keepPiece = 0;
                                    int markerOffset = 0;
                                    if (leftPiece != null) {
                                        if (leftPiece.kind == 0) {
                                            Actor.mineB.setFrame(activeSide == roundCount ? 9 : 11, true);
                                            markerOffset = -5120;
                                            keepPiece = 1;
                                        } else if (leftPiece.kind == 1) {
                                            if (phase == 7 && leftPiece.bookings > 1) {
                                                Actor.mineB.setFrame(7, true);
                                            } else {
                                                Actor.mineB.setFrame(5, true);
                                            }
                                            markerOffset = 5120;
                                        } else if (leftPiece.kind == 2) {
                                            Actor.mineB.setFrame(2, true);
                                            markerOffset = 5120;
                                        }
                                    } else {
                                        Actor.mineB.setFrame(activeSide == roundCount ? 9 : 11, true);
                                        markerOffset = -5120;
                                    }
                                    // In phase 7 the marker sits on leftPiece itself, so phase 7
                                    // requires leftPiece to be non-null here.
                                    if (phase == 7) {
                                        Actor.mineB.posX = leftPiece.posX;
                                        Actor.mineB.posY = leftPiece.posY + markerOffset;
                                    } else {
                                        Actor.mineB.posX = aimTargetX;
                                        Actor.mineB.posY = aimTargetY + markerOffset;
                                        // Outside the shootout, a phase 8 piece of kind 1 or 2 is
                                        // moved onto the aim target. A kind 0 piece (keepPiece
                                        // set) keeps its position.
                                        if (phase == 8 && GameCanvas.period != 99 && leftPiece != null && keepPiece == 0) {
                                            leftPiece.posX = aimTargetX;
                                            leftPiece.posY = aimTargetY;
                                        }
                                    }
                                }
                                GameCanvas.followCar(true, Actor.mineB);
                                GameCanvas.updateCamera(true);
                                buildLabel(phase);
                            }
                            // Frame 16 check: if more than 3 of the penalised team's 11 units have
                            // a non-zero state, moveCount is forced to 0 for that side and 3 for
                            // the other. lastLevelCode becomes 100 and command 9 is issued.
                            // Resetting kind to 0 keeps the mode 4 cleanup from raising its level
                            // again.
                            if (aimTicks2 == 16 && leftPiece != null && leftPiece.bookings > 1) {
                                int side = leftPiece.team.sideIndex;
                                int stopped = 0;
                                for (int i = 0; i < 11; i++) {
                                    if (GameState.sides[side].units[i].state != 0) {
                                        stopped++;
                                    }
                                }
                                if (stopped > 3) {
                                    GameState.sides[side].moveCount = 0;
                                    GameState.sides[1 - side].moveCount = 3;
                                    GameCanvas.period = 100;
                                    startSetPiece(9, roundCount, Actor.mineB.posX, Actor.mineB.posY);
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
                                    targetViewMode = 4;
                                } else if (GameCanvas.hideWarningFlag) {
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
                            Actor.mineA.posX = homeTeam.sideIndex == roundCount ? -25600 : 43520;
                            Actor.mineA.posY = -91136;
                            // Frame 1 of the pointer scene picks the reaction and message once.
                            // Later frames only tick the card and wait for frame 50 or the held
                            // mask.
                            if (!active && aimTicks2 == 1) {
                                if (phase == 1) {
                                    GameCanvas.followCar(true, Actor.mineA);
                                    GameCanvas.updateCamera(true);
                                    if (GameCanvas.randomRange(0, 1) > 0) {
                                        Actor.mineA.setFrame(9, false);
                                        GameCanvas.statusMessage = GameCanvas.texts[368];
                                    } else {
                                        Actor.mineA.setFrame(16, false);
                                        GameCanvas.statusMessage = GameCanvas.texts[369];
                                    }
                                    GameCanvas.resetAnimation();
                                } else {
                                    if (activeSide == homeTeam.sideIndex) {
                                        if (centerPiece == null) {
                                            // Jumping to 50 ends the scene on this same call.
                                            aimTicks2 = 50;
                                        } else {
                                            Actor.mineA.setFrame(12, false);
                                            GameCanvas.statusMessage = GameCanvas.texts[370];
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
                                            } else if (celebrant != null) {
                                                reaction = 14;
                                            }
                                            switch (reaction) {
                                                case 10:
                                                case 11:
                                                    GameCanvas.statusMessage = GameCanvas.texts[373 + (GameCanvas.randomRange(0, 6) > 0 ? 1 : 0)];
                                                    break;
                                                case 13:
                                                    GameCanvas.statusMessage = GameCanvas.texts[371];
                                                    break;
                                                case 14:
                                                    GameCanvas.statusMessage = GameCanvas.texts[372];
                                                    break;
                                                case 15:
                                                    GameCanvas.statusMessage = GameCanvas.texts[376];
                                                    break;
                                                default:
                                                    break;
                                            }
                                            Actor.mineA.setFrame(reaction, false);
                                            GameCanvas.resetAnimation();
                                        }
                                        showCard = 1;
                                    }
                                    if (showCard != 0) {
                                        // The card is offset from the pointer by -23040 or +7680,
                                        // mirrored by side, and then given a velocity from
                                        // Unit.setVector.
                                        Actor.playerCar.posX = Actor.mineA.posX - (homeTeam.sideIndex == roundCount ? 23040 : -7680);
                                        Actor.playerCar.posY = Actor.mineA.posY + 512;
                                        Actor.playerCar.facing = 2;
                                        Actor.playerCar.flipX = true;
                                        Actor.playerCar.setAnim(80);
                                        Unit.setVector(384, 2);
                                        Actor.playerCar.velX = Unit.offX;
                                        Actor.playerCar.velY = Unit.offY;
                                    }
                                    if (moveCamera != 0) {
                                        int cameraOffset = homeTeam.sideIndex == roundCount ? -7680 : 7680;
                                        GameCanvas.projectToScreen(Actor.mineA.posX + cameraOffset, Actor.mineA.posY, 0);
                                        GameCanvas.moveTo(true, GameCanvas.level, GameCanvas.bonusTimer2, -1, -1);
                                        GameCanvas.updateCamera(true);
                                    }
                                }
                            }
                            // The card is ticked every frame of this mode, not only on the frame
                            // it was launched.
                            Actor.playerCar.tick();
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
                        if (phase == 8 && GameCanvas.period == 99) {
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
                        if (phase != 1 && (phase != 4 || !GameCanvas.keepSelection) || GameCanvas.rows == 2 || aimLocked) {
                            aimLocked = false;
                            GameCanvas.keepSelection = false;
                            GameCanvas.rowGap = 0;
                            GameCanvas.colGap = 0;
                            GameCanvas.sleeping = false;
                            Actor.wasInGoalBand = false;
                            // leftPiece is released here: level above 1 marks it with state 1, and
                            // its kind is cleared. This happens only when not active, or at
                            // activeStep 8 while active.
                            if ((active && activeStep == 8 || !active) && leftPiece != null) {
                                if (leftPiece.bookings > 1) {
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
                                    GameState.sides[GameCanvas.selectedIndex].units[i].refresh(true);
                                }
                                GameCanvas.countsB[GameCanvas.selectedIndex] = GameCanvas.baseCounts[GameCanvas.selectedIndex];
                                GameCanvas.selectedIndex = -1;
                            }
                            homeTeam.switchControl(true);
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
                                    int cellX = GameState.activeBoard.toGrid(aimTargetX);
                                    int cellY = GameState.activeBoard.toGrid(aimTargetY);
                                    activeSlot = GameState.activeBoard.nearestPiece(cellX, cellY, true);
                                    (restartTaker = GameState.activeBoard.units[activeSlot]).posX = aimTargetX;
                                    restartTaker.posY = aimTargetY;
                                    restartTaker.facing = aimTargetY < 0 ? 4 : 0;
                                    Actor.player.posZ = 8448;
                                    Actor.player.velX = 0;
                                    Actor.player.velY = 0;
                                    Actor.player.velZ = 0;
                                    Actor.helpOpen = true;
                                } else if (phase == 4) {
                                    activeSlot = 0;
                                    (restartTaker = GameState.activeBoard.units[activeSlot]).posX = aimTargetX + (activeSide == roundCount ? -5120 : 5120);
                                    restartTaker.posY = aimTargetY;
                                    restartTaker.facing = activeSide == roundCount ? 2 : 6;
                                } else if (phase == 5) {
                                    // The search starts at slot 6 or slot 8, chosen at random.
                                    activeSlot = findFreeUnit(activeSide, GameCanvas.randomRange(0, 1) == 0 ? 6 : 8, 0, -1);
                                    (restartTaker = GameState.activeBoard.units[activeSlot]).posX = aimTargetX;
                                    restartTaker.posY = aimTargetY + (aimTargetY < 0 ? -5120 : 3840);
                                    restartTaker.facing = aimTargetY < 0 ? 4 : 0;
                                } else if (phase != 6 && phase != 7) {
                                    if (phase == 8) {
                                        if (GameCanvas.period == 99) {
                                            // shootout: line both teams up on the halfway line
                                            for (int i = 0; i < 11; i++) {
                                                if (i != 0 || homeTeam == GameState.activeBoard) {
                                                    homeTeam.units[i].posX = -2560;
                                                    homeTeam.units[i].posY = -50 + i * 10 << 8;
                                                    homeTeam.units[i].facing = 2;
                                                    homeTeam.units[i].apply(true);
                                                }
                                                if (i != 0 || GameState.awayTeam == GameState.activeBoard) {
                                                    GameState.awayTeam.units[i].posX = 2560;
                                                    GameState.awayTeam.units[i].posY = -50 + i * 10 << 8;
                                                    GameState.awayTeam.units[i].facing = 2;
                                                    GameState.awayTeam.units[i].apply(true);
                                                }
                                            }
                                            activeSlot = rotatingUnitIndex(activeSide);
                                        } else {
                                            // Outfield units 1 to 10 with state 0 are clamped in x
                                            // to a band, mirrored by side, and turned to face
                                            // along x toward ±135168.
                                            for (int i = 0; i < 2; i++) {
                                                for (int j = 1; j < 11; j++) {
                                                    Unit unit;
                                                    if ((unit = GameState.sides[i].units[j]).state == 0) {
                                                        if (activeSide == roundCount) {
                                                            unit.posX = GameCanvas.clamp(unit.posX, -135168, 76288);
                                                            unit.facing = Unit.directionOf(135168, 0);
                                                        } else {
                                                            unit.posX = GameCanvas.clamp(unit.posX, -76288, 135168);
                                                            unit.facing = Unit.directionOf(-135168, 0);
                                                        }
                                                        unit.apply(true);
                                                    }
                                                }
                                            }
                                            activeSlot = findFreeUnit(activeSide, 10, 0, -1);
                                        }
                                        (restartTaker = GameState.activeBoard.units[activeSlot]).posX = aimTargetX + (activeSide == roundCount ? -5120 : 5120);
                                        restartTaker.posY = aimTargetY;
                                        restartTaker.facing = activeSide == roundCount ? 2 : 6;
                                    }
                                } else {
                                    int goalX;
                                    int heading;
                                    // heading is the 8-direction angle from the target toward x =
                                    // ±520 (times 256) at y = 0. facingDir is its opposite.
                                    // Example: heading 2 gives facingDir 6.
                                    int facingDir = (heading = Unit.directionOf(((goalX = 1 - activeSide == roundCount ? -520 : 520) << 8) - aimTargetX, 0 - aimTargetY)) + 4
                                            & 7;
                                    if (phase == 6) {
                                        activeSlot = findFreeUnit(activeSide, 6, 0, -1);
                                    } else {
                                        activeSlot = -1;
                                        // The start slot falls in 6 to 10. Example: x & 3 = 3 and
                                        // y & 1 = 1 gives 10. The scan wraps from 10 back to 6, so
                                        // it needs at least one of units 6 to 10 with state 0.
                                        activeSlot = 6 + (aimTargetX & 3) + (aimTargetY & 1);
                                        while (GameState.activeBoard.units[activeSlot].state != 0) {
                                            activeSlot = activeSlot == 10 ? 6 : activeSlot + 1;
                                        }
                                        if (activeSlot == -1) {
                                            activeSlot = findFreeUnit(activeSide, 8, 0, -1);
                                        }
                                    }
                                    restartTaker = GameState.activeBoard.units[activeSlot];
                                    // The taker stands 5120 behind the target when |y| exceeds
                                    // 76800 (300 units), otherwise 10240. Direction 5 doubles that
                                    // offset.
                                    if (GameCanvas.absValue(aimTargetY) > 76800) {
                                        Unit.setVector(5120, facingDir);
                                    } else {
                                        Unit.setVector(10240, facingDir);
                                    }
                                    if (facingDir == 5) {
                                        Unit.offX <<= 1;
                                        Unit.offY <<= 1;
                                    }
                                    restartTaker.posX = aimTargetX + Unit.offX;
                                    restartTaker.posY = aimTargetY + Unit.offY;
                                    restartTaker.facing = heading;
                                    int distance;
                                    // free kick close enough to goal: build a defensive wall
                                    if ((activeSide == roundCount && aimTargetX > 0 || activeSide != roundCount && aimTargetX < 0)
                                            && (distance = GameCanvas.approxLength((goalX << 8) - aimTargetX, 0 - aimTargetY)) >> 8 <= 470) {
                                        // Wall size: 3 when farther than 320 units. Otherwise 5
                                        // for heading 2 or 6, 3 for heading 0 or 4, and 4 for the
                                        // diagonals.
                                        if (distance >> 8 > 320) {
                                            wallSize = 3;
                                        } else if (heading != 2 && heading != 6) {
                                            if (heading != 0 && heading != 4) {
                                                wallSize = 4;
                                            } else {
                                                wallSize = 3;
                                            }
                                        } else {
                                            wallSize = 5;
                                        }
                                        int defender = 1 - activeSide;
                                        // limitStep leaves the wall anchor in resultX/resultY,
                                        // which the placement below reads.
                                        stepToward(92, goalX << 8, 0, aimTargetX, aimTargetY);
                                        // The radius is computed only once. Setting ringSized
                                        // skips this block on later set pieces until it is
                                        // cleared.
                                        if (!ringSized) {
                                            GameCanvas.projectToScreen(clampedX, clampedY, 0);
                                            int wallScreenX = GameCanvas.level;
                                            int wallScreenY = GameCanvas.bonusTimer2;
                                            GameCanvas.projectToScreen(aimTargetX, aimTargetY, 0);
                                            int dx = Math.abs(GameCanvas.level - wallScreenX);
                                            int dy = Math.abs(GameCanvas.bonusTimer2 - wallScreenY);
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
                                            ringRadius = radius - 2 << 1;
                                            ringSized = true;
                                        }
                                        int slot;
                                        // The first wall unit stands on the anchor. Each further
                                        // unit takes the next free slot below the previous one.
                                        int firstSlot = slot = findFreeUnit(defender, 10, 0, -1);
                                        GameState.sides[defender].units[slot].posX = clampedX;
                                        GameState.sides[defender].units[slot].posY = clampedY;
                                        GameState.sides[defender].units[slot].placed = true;
                                        int sideStep = 2;
                                        // sideStep flips before each use, so units alternate
                                        // between facingDir - 2 and facingDir + 2. The spacing is
                                        // 1536 · ((i >> 1) + 1): 1536 for i = 0 and 1, 3072 for i
                                        // = 2 and 3. Adding 8 keeps the sum non-negative before
                                        // the mask.
                                        for (int i = 0; i < wallSize - 1; i++) {
                                            sideStep = -sideStep;
                                            slot = findFreeUnit(defender, slot - 1, 0, -1);
                                            Unit.setVector(1536 * ((i >> 1) + 1), facingDir + sideStep + 8 & 7);
                                            GameState.sides[defender].units[slot].posX = GameState.sides[defender].units[firstSlot].posX + Unit.offX;
                                            GameState.sides[defender].units[slot].posY = GameState.sides[defender].units[firstSlot].posY + Unit.offY;
                                            GameState.sides[defender].units[slot].placed = true;
                                        }
                                    } else {
                                        // wallSize 0 records that no wall was built.
                                        wallSize = 0;
                                    }
                                    if (canAttackNow()) {
                                        prepareNextUnit();
                                    }
                                }
                            } else {
                                // Phases 1 and 2 are kick-offs: the board is reinitialised, then
                                // the taker is chosen.
                                reinitialize();
                                if (GameCanvas.rows == 6 && usePresetPosition) {
                                    // Preset set pieces copy the position of unit 8 or 9. Type 4
                                    // reads it from the away team and switches activeBoard to it,
                                    // so later reads of activeBoard use that team.
                                    if (currentKey == 3) {
                                        aimTargetX = homeTeam.units[8].posX;
                                        aimTargetY = homeTeam.units[8].posY;
                                        activeSlot = findFreeUnit(activeSide, 8, -1, -1);
                                    } else if (currentKey == 2) {
                                        aimTargetX = homeTeam.units[9].posX;
                                        aimTargetY = homeTeam.units[9].posY;
                                        activeSlot = findFreeUnit(activeSide, 9, -1, -1);
                                    } else if (currentKey == 4) {
                                        aimTargetX = GameState.awayTeam.units[9].posX;
                                        aimTargetY = GameState.awayTeam.units[9].posY;
                                        activeSlot = findFreeUnit(1, 9, -1, -1);
                                        GameState.activeBoard = GameState.awayTeam;
                                    }
                                    Actor.placeAt(aimTargetX, aimTargetY);
                                } else {
                                    activeSlot = findFreeUnit(activeSide, 10, -1, -1);
                                }
                                restartTaker = GameState.activeBoard.units[activeSlot];
                                // Set pieces in gameMode 6 below type 11 offset the taker by 1280
                                // on one axis. Other kick-offs place a partner at x = 0 and, when
                                // facingLeft, three opposing units.
                                if (GameCanvas.rows == 6 && currentKey < 11) {
                                    restartTaker.posX = aimTargetX + (activeSide == roundCount ? -1280 : 0);
                                    restartTaker.posY = aimTargetY + (activeSide == roundCount ? 0 : -1280);
                                    restartTaker.facing = activeSide == roundCount ? 2 : 4;
                                } else {
                                    restartTaker.posX = aimTargetX;
                                    restartTaker.posY = aimTargetY + (activeSide == roundCount ? 1280 : -1280);
                                    restartTaker.facing = activeSide == roundCount ? 0 : 4;
                                    // The partner is the next free slot below the taker.
                                    int partner = findFreeUnit(activeSide, activeSlot - 1, -1, -1);
                                    GameState.activeBoard.units[partner].posX = 0;
                                    GameState.activeBoard.units[partner].posY = activeSide == roundCount ? -5376 : 8448;
                                    GameState.activeBoard.units[partner].facing = activeSide == roundCount ? 4 : 0;
                                    if (GameState.activeBoard.facingLeft && (GameCanvas.rows != 6 || tutorialStep > 12)) {
                                        int first = findFreeUnit(1 - activeSide, 10, -1, -1);
                                        GameState.sides[1 - activeSide].units[first].posX = GameState.activeBoard.facingLeft ? 7680 : -7680;
                                        GameState.sides[1 - activeSide].units[first].posY = GameState.activeBoard.facingLeft ? -18944 : 18944;
                                        GameState.sides[1 - activeSide].units[first].facing = GameState.sides[1 - activeSide].units[first].homeFacing;
                                        int second = findFreeUnit(1 - activeSide, first - 1, -1, -1);
                                        GameState.sides[1 - activeSide].units[second].posX = GameState.activeBoard.facingLeft ? 7680 : -7680;
                                        GameState.sides[1 - activeSide].units[second].posY = GameState.activeBoard.facingLeft ? 20480 : -20480;
                                        GameState.sides[1 - activeSide].units[second].facing = GameState.sides[1 - activeSide].units[second].homeFacing;
                                        int third = findFreeUnit(1 - activeSide, second - 1, -1, -1);
                                        GameState.sides[1 - activeSide].units[third].posX = GameState.activeBoard.facingLeft ? 25600 : -25600;
                                        GameState.sides[1 - activeSide].units[third].posY = 0;
                                        GameState.sides[1 - activeSide].units[third].facing = GameState.sides[1 - activeSide].units[third].homeFacing;
                                    }
                                    if (GameCanvas.mode == 4 && GameCanvas.rows == 0) {
                                        GameCanvas.playSound2(3);
                                    }
                                }
                            }
                            restartTaker.reset();
                            updateTurn();
                            // This runs only for side 1, outside gameMode 6, while ballRef is
                            // unplaced and its priority is below 23040. ballRef is then moved to
                            // the limitStep(100, …) result toward the opposite x.
                            if (activeSide == 1 && Unit.ballRef != null && GameCanvas.rows != 6 && !Unit.ballRef.placed && Unit.ballRef.ballDistance < 23040) {
                                stepToward(100, (1 - activeSide == roundCount ? -520 : 520) << 8, 0, aimTargetX, aimTargetY);
                                Unit.ballRef.posX = clampedX;
                                Unit.ballRef.posY = clampedY;
                            }
                            // Kick-offs restore the default facing of all 22 units, undoing any
                            // facing set above.
                            if (phase == 1 || phase == 2) {
                                for (int i = 0; i < 11; i++) {
                                    homeTeam.units[i].facing = homeTeam.units[i].homeFacing;
                                    GameState.awayTeam.units[i].facing = GameState.awayTeam.units[i].homeFacing;
                                }
                            }
                            resetBattleState();
                            Actor.busy = false;
                            // gameMode 3 skips this hand-off. Otherwise aiMode 0 stops the taker,
                            // phase 8 stops the opponent's ball unit, and any other case lets the
                            // opponent choose a receiver.
                            if (GameCanvas.rows != 3) {
                                if (GameState.activeBoard.aiMode == 0) {
                                    restartTaker.stop();
                                } else if (phase == 8) {
                                    GameState.activeBoard.opponent.ball.stop();
                                } else {
                                    GameState.activeBoard.opponent.switchControl(false);
                                }
                            }
                            if (!active) {
                                GameCanvas.resetCamera();
                                GameCanvas.updateCamera(true);
                                // The base of 10000 makes mode 5's thresholds count frames from
                                // this point.
                                aimTicks2 = 10000;
                                passCombo = false;
                                aimLocked2 = false;
                                // Own-side phase 1 kick-offs with sound on show the pointer scene
                                // first. Mode 2 counts from 0 and later enters mode 5 with the
                                // same 10000 base.
                                if (GameCanvas.hideWarningFlag && phase == 1 && activeSide == homeTeam.sideIndex) {
                                    aimTicks2 = 0;
                                    aimMode = 2;
                                } else {
                                    aimMode = 5;
                                }
                                GameCanvas.resetAnimation();
                                if (phase == 8 && GameState.activeBoard.aiMode == 1) {
                                    if (GameState.activeBoard.facingLeft) {
                                        GameCanvas.moveTo(false, 2127, 626, 12, -1);
                                    } else {
                                        GameCanvas.moveTo(false, 645, 1130, 12, -1);
                                    }
                                }
                            }
                            // tutorialStep 44 is set by phase 10, which stores the previous step in
                            // savedEvent. This block restores a state from it: step 7 maps to 6,
                            // and step 11 with set piece type 3 maps to 19. The second practice's
                            // lessons 23, 25 and 27 are restored too, else their kick-off restarts
                            // every frame.
                            if (GameCanvas.rows == 6 && activeSide == 0 && tutorialStep == 44) {
                                if (savedEvent == 2) {
                                    setState(savedEvent, difficulty == 0 ? 404 : 420);
                                } else if (savedEvent == 4) {
                                    setState(savedEvent, 405);
                                } else if (savedEvent == 7) {
                                    setState(6, 406);
                                } else if (savedEvent == 11) {
                                    if (currentKey == 3) {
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
                                } else if (savedEvent == 23 || savedEvent == 25 || savedEvent == 27) {
                                    setState(savedEvent, savedEvent == 23 ? 413 : savedEvent == 25 ? 415 : 416);
                                }
                            }
                            return true;
                        }
                        // Reached only without setup: phase 1 pans the camera between two venue
                        // points, and phase 4 with keepSelection changes state.
                        if (phase == 1) {
                            int fromX = GameCanvas.hintLevel == 0 ? 480 : GameCanvas.hintLevel == 1 ? 448 : 2096;
                            int fromY = GameCanvas.hintLevel == 0 ? 480 : GameCanvas.hintLevel == 1 ? 480 : 96;
                            int toX = GameCanvas.hintLevel == 0 ? 736 : GameCanvas.hintLevel == 1 ? 656 : 2336;
                            int toY = GameCanvas.hintLevel == 0 ? 400 : GameCanvas.hintLevel == 1 ? 400 : 160;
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
                            GameCanvas.loadTile(2, 2);
                            GameCanvas.statusMessage = null;
                            GameCanvas.messageIndex = 364;
                            // Picks one of the texts starting at 364.
                            GameCanvas.messageIndex = 364 + GameCanvas.randomRange(0, 3);
                            GameCanvas.statusMessage = GameCanvas.texts[GameCanvas.messageIndex];
                            GameCanvas.resetAnimation();
                            GameCanvas.refreshScreen();
                            startSetPiece(18, activeSide, 0, 1536);
                        } else {
                            GameCanvas.setScreen(2);
                            GameCanvas.setScreen2(107);
                        }
                        return true;
                    case 5:
                        // aiMode 0 waits for input. Any other aiMode runs the timed branch further
                        // down.
                        if (GameState.activeBoard.aiMode == 0) {
                            if (phase != 1 && phase != 2) {
                                if (phase == 8) {
                                    setStage(8);
                                } else if (phase != 7 && phase != 6) {
                                    // Phases 3 to 5 move on after 30 frames (10030) or any held
                                    // key.
                                    if (aimTicks2 > 10030 || GameCanvas.hasAnyPressed()) {
                                        if (phase == 5) {
                                            startBattle();
                                        } else if (phase == 4) {
                                            passReceiver = GameState.activeBoard.units[findFreeUnit(activeSide, 3, 11, 1)];
                                        } else if (restartTaker.canStep(restartTaker.facing, 4)) {
                                            passReceiver = GameState.activeBoard.units[Unit.targetIndex];
                                        } else {
                                            int nearest = GameState.activeBoard.nearestPiece(aimTargetX, aimTargetY, true);
                                            passReceiver = GameState.activeBoard.units[nearest];
                                        }
                                        passHint = 0;
                                        // Phase 5 is handled by startBattle, so only the other
                                        // phases take the cursor and enter mode 6.
                                        if (phase != 5) {
                                            cursorX = passReceiver.posX;
                                            cursorY = passReceiver.posY;
                                            // projectToScreen is called only for the spriteX/spriteY it
                                            // leaves, which replace the world cursor.
                                            GameCanvas.projectToScreen(cursorX, cursorY, 0);
                                            cursorX = GameCanvas.level;
                                            cursorY = GameCanvas.bonusTimer2;
                                            aimAtTarget2 = false;
                                            aimTicks2 = 10000;
                                            aimMode = 6;
                                        }
                                        if (phase != 5) {
                                            GameCanvas.moveTo(false, cursorX, cursorY, 12, -1);
                                        }
                                    }
                                } else if (canAttackNow()) {
                                    aimLocked2 = false;
                                    if (GameCanvas.isHeld(768)) {
                                        startBattle();
                                    } else if (GameCanvas.isHeld(1024)) {
                                        setStage(8);
                                    } else if (GameCanvas.isHeld(2048)) {
                                        setStage(8);
                                        passCombo = true;
                                    }
                                } else {
                                    startBattle();
                                }
                            } else {
                                // In gameMode 6, sideWidth 0 or 1 drops straight back to phase 0.
                                if (GameCanvas.rows == 6 && (difficulty == 0 || difficulty == 1)) {
                                    phase = 0;
                                    return false;
                                }
                                // The receiver is the next free slot below the taker.
                                int receiver = findFreeUnit(activeSide, restartTaker.index - 1, 0, -1);
                                passReceiver = GameState.activeBoard.units[receiver];
                                // Phase 2 moves the opposing team's unit 10 to y = -22000 on every
                                // frame of this mode.
                                if (phase == 2) {
                                    if (GameState.activeBoard == GameState.awayTeam) {
                                        homeTeam.units[10].posY = -22000;
                                    } else {
                                        GameState.awayTeam.units[10].posY = -22000;
                                    }
                                }
                                if (GameCanvas.isHeld(256)) {
                                    Unit.shotPower = 0;
                                    restartTaker.jumpTo(restartTaker.team.units[receiver].posX, restartTaker.team.units[receiver].posY, -1);
                                }
                            }
                        } else {
                            if (phase == 2) {
                                if (GameState.activeBoard == GameState.awayTeam) {
                                    homeTeam.units[10].posY = -22000;
                                } else {
                                    GameState.awayTeam.units[10].posY = -22000;
                                }
                            }
                            // The timed wait lasts 45 frames in phase 8, 25 in phase 3 and 55
                            // otherwise. The held mask 256 ends it early except in phase 8, and
                            // gameMode 6 ends it at once.
                            if (aimTicks2 <= (phase == 8 ? 10045 : phase == 3 ? 10025 : 10055) && (!GameCanvas.isHeld(256) || phase == 8)
                                    && GameCanvas.rows != 6) {
                                if (penaltyMode) {
                                    // aimDirection is updated only after aimSet. The first
                                    // matching mask wins.
                                    if (GameCanvas.isHeld(64)) {
                                        penaltyDirection = -1;
                                    } else if (GameCanvas.isHeld(4)) {
                                        penaltyDirection = 1;
                                    } else if (GameCanvas.isHeld(1) || GameCanvas.isHeld(16)) {
                                        penaltyDirection = 0;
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
                            if (stepDir != -1 && passReceiver.canStep(stepDir, 4)) {
                                passReceiver = GameState.activeBoard.units[Unit.targetIndex];
                            }
                            cursorX = passReceiver.posX;
                            cursorY = passReceiver.posY;
                            GameCanvas.projectToScreen(cursorX, cursorY, 0);
                            cursorX = GameCanvas.level;
                            cursorY = GameCanvas.bonusTimer2;
                            // The screen cursor is kept at least at 120, 160.
                            cursorX = Math.max(120, cursorX);
                            cursorY = Math.max(160, cursorY);
                            GameCanvas.moveTo(false, cursorX, cursorY, 12, -1);
                            GameCanvas.screenToWorld(cursorX, cursorY);
                            // The aim point is taken from the sprite position left by these calls
                            // and scaled to world units by 256.
                            aimPosX = GameCanvas.level << 8;
                            aimPosY = GameCanvas.bonusTimer2 << 8;
                            if (phase != 3) {
                                Unit.shotMode = 2;
                                Unit.shotPower = 0;
                                // shotSpeed is the aim distance divided by 10240 (40 units).
                                // Example: 102400 gives 10.
                                Unit.shotSpeed = GameCanvas.approxLength(aimPosX - Actor.player.posX, aimPosY - Actor.player.posY) / 10240;
                            }
                            // Attack buttons are honoured only in phases 7 and 8, with a shooter
                            // that reports ready.
                            holderReady = (phase == 8 || phase == 7) && Unit.owner != null && Unit.owner.isReady();
                            if (allowSwitch && GameCanvas.isHeld(256) || canSwitch && GameCanvas.isHeld(512)
                                    || canSwitch && restartTaker != null && restartTaker.index == 0 && GameCanvas.isHeld(1024)
                                    || holderReady && GameCanvas.isHeld(1024) || holderReady && GameCanvas.isHeld(2048) && phase == 7) {
                                // Mask 256 fires at once (shotMode 1). Mask 512, or 1024 for slot
                                // 0, starts charging in stage 10. 1024 otherwise, or 2048, goes to
                                // stage 8, and 2048 also sets passCombo.
                                if (GameCanvas.isHeld(256)) {
                                    Unit.shotMode = 1;
                                    setStage(7);
                                } else if (!GameCanvas.isHeld(512) && (restartTaker == null || restartTaker.index != 0 || !GameCanvas.isHeld(1024))) {
                                    if (GameCanvas.isHeld(1024)) {
                                        setStage(8);
                                    } else if (GameCanvas.isHeld(2048)) {
                                        setStage(8);
                                        passCombo = true;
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
                            if (GameCanvas.isKeyDown(16385)) {
                                targetY = GameCanvas.shotY - 3072;
                                targetX = GameCanvas.shotX + 3072;
                                step = 0;
                            } else if (GameCanvas.isKeyDown(65552)) {
                                targetX = GameCanvas.shotX - 3072;
                                targetY = GameCanvas.shotY + 3072;
                                step = 4;
                            } else if (GameCanvas.isKeyDown(131136)) {
                                step = 6;
                                targetY = GameCanvas.shotY - 1024;
                                targetX = GameCanvas.shotX - 1024;
                            } else if (GameCanvas.isKeyDown(32772)) {
                                targetX = GameCanvas.shotX + 1024;
                                targetY = GameCanvas.shotY + 1024;
                                step = 2;
                            } else if (GameCanvas.isKeyDown(2)) {
                                step = 1;
                                targetX = GameCanvas.shotX + 2048;
                            } else if (GameCanvas.isKeyDown(128)) {
                                step = 7;
                                targetY = GameCanvas.shotY - 2048;
                            } else if (GameCanvas.isKeyDown(8)) {
                                targetY = GameCanvas.shotY + 2048;
                                step = 3;
                            } else if (GameCanvas.isKeyDown(32)) {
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
                                if (activeSide == roundCount && aimTargetX > 0 || activeSide != roundCount && aimTargetX < 0) {
                                    allowed = GameCanvas.absValue(targetX) > Math.min(GameCanvas.absValue(aimTargetX), GameCanvas.maxAltitude) ? 1 : 0;
                                } else {
                                    forward = activeSide == roundCount && targetX > aimTargetX || activeSide != roundCount && targetX < aimTargetX ? 1 : 0;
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
                            GameCanvas.projectToScreen(GameCanvas.shotX, GameCanvas.shotY, 0);
                            GameCanvas.startX = GameCanvas.level;
                            GameCanvas.pendingY = GameCanvas.bonusTimer2;
                            GameCanvas.ready = true;
                            GameCanvas.moveTo(false, GameCanvas.startX, GameCanvas.pendingY, 12, -1);
                            // One speed unit per 9898 of drag, with a minimum of 1. Example: 49490
                            // gives 5. Mode 11 multiplies shotPower by the same 9898.
                            int speed = GameCanvas.dragLength / 9898;
                            Unit.shotMode = 7;
                            Unit.shotPower = 0;
                            Unit.shotSpeed = speed == 0 ? 1 : speed;
                            aimPosX = GameCanvas.shotX;
                            aimPosY = GameCanvas.shotY;
                            if (!GameCanvas.isHeld(256) && !GameCanvas.isHeld(512)) {
                                if (canAttackNow() && GameCanvas.isHeld(3072)) {
                                    prepareNextUnit();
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
                                Actor.goalSlot.setFrame(43, false);
                                if (GameCanvas.isHeld(256)) {
                                    // aimPos was copied before shotX/shotY are reset here, so the
                                    // shot still uses the aimed point. pendingRelease is set only
                                    // for mask 256, which makes mode 11 fire instead of run.
                                    GameCanvas.shotX = GameState.awayTeam.facingLeft ? -106496 : 106496;
                                    GameCanvas.shotY = 256;
                                    GameCanvas.pendingRelease = true;
                                    setStage(10);
                                } else if (GameCanvas.isHeld(512)) {
                                    setStage(10);
                                    GameCanvas.shotX = GameState.awayTeam.facingLeft ? -106496 : 106496;
                                    GameCanvas.shotY = 256;
                                }
                            }
                        }
                        return false;
                    case 7:
                        if (GameCanvas.viewChanged) {
                            // With passCombo and canPass, the taker is offset along activeUnit2's
                            // facing by a tenth of the distance to x = ±520, and stage 13 starts
                            // from frame 0.
                            if (passCombo && canAttackNow()) {
                                int goalX = 1 - activeSide == roundCount ? -520 : 520;
                                Unit.setVector(GameCanvas.approxLength((goalX << 8) - aimTargetX, 0 - aimTargetY) / 10, activeUnit2.facing);
                                restartTaker.isFloating = false;
                                restartTaker.setPosition(aimTargetX + Unit.offX, aimTargetY + Unit.offY, true);
                                setStage(13);
                                aimTicks2 = 0;
                            } else {
                                setStage(11);
                            }
                        } else if (phase != 5 && !aimLocked2) {
                            // The += runs only when power is below the cap, so an odd value such
                            // as 11 becomes 13 and is clamped to 12.
                            if (Unit.shotMode == 3 && GameCanvas.isKeyDown(1024) && Unit.shotPower < 12 && (Unit.shotPower += 2) > 12) {
                                Unit.shotPower = 12;
                            }
                        } else if (Unit.shotMode == 7 && (GameCanvas.isKeyDown(512) || GameCanvas.isKeyDown(256)) && Unit.shotPower < 15 && (Unit.shotPower += 2) > 15) {
                            Unit.shotPower = 15;
                        }
                        return true;
                    case 8:
                        if (GameCanvas.viewChanged) {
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
                        prepareNextUnit();
                        return false;
                    case 10:
                        // charge the shot while the button is held
                        if (Unit.shotMode == 2) {
                            if (!GameCanvas.isKeyDown(512) && (restartTaker == null || restartTaker.index != 0 || !GameCanvas.isKeyDown(1024)) || Unit.shotPower >= 12) {
                                setStage(7);
                            } else if ((Unit.shotPower += 2) > 12) {
                                Unit.shotPower = 12;
                            }
                        } else if (Unit.shotMode == 3) {
                            if (GameCanvas.isKeyDown(1024) && Unit.shotPower < 12) {
                                if ((Unit.shotPower += 2) > 12) {
                                    Unit.shotPower = 12;
                                }
                            } else {
                                aimAtTarget2 = false;
                                setStage(7);
                            }
                        } else if (Unit.shotMode == 7) {
                            if (!GameCanvas.isKeyDown(512) && !GameCanvas.isKeyDown(256) && (restartTaker == null || restartTaker.index != 0 || !GameCanvas.isKeyDown(1024))
                                    || Unit.shotPower >= 15) {
                                // shotMode 7 enters mode 7 directly with a camera move onto the
                                // active unit, instead of going through setStage.
                                aimMode = 7;
                                GameCanvas.moveTo(false, restartTaker.drawX, restartTaker.drawY, 48, restartTaker.facing);
                            } else if ((Unit.shotPower += 2) > 15) {
                                Unit.shotPower = 15;
                            }
                        }
                        return true;
                    case 11:
                        if (GameState.activeBoard.aiMode == 0) {
                            // The helper unit from a pass combination is released before the shot.
                            if (passCombo && activeUnit2 != null) {
                                activeUnit2.action = -1;
                                activeUnit2 = null;
                            }
                            if (Unit.shotMode == 1) {
                                if (phase == 3) {
                                    restartTaker.passTo(aimPosX, aimPosY, 0);
                                } else {
                                    // Targets farther than 66560 (260 units) are replaced by the
                                    // player position plus the setVelocityTo(256, …) result scaled
                                    // by 256.
                                    if (GameCanvas.approxLength(aimPosX - Actor.player.posX, aimPosY - Actor.player.posY) > 66560) {
                                        Unit.setVector(256, aimPosX - Actor.player.posX, aimPosY - Actor.player.posY);
                                        aimPosX = Actor.player.posX + (Unit.offX << 8);
                                        aimPosY = Actor.player.posY + (Unit.offY << 8);
                                    }
                                    restartTaker.jumpTo(aimPosX, aimPosY, -1);
                                }
                            } else if (Unit.shotMode == 2) {
                                // Power is 10240 per shotPower step, applied to the aim vector
                                // reduced by 16.
                                int power = 10240 * Unit.shotPower;
                                Unit.setVector(power, aimPosX - Actor.player.posX >> 4, aimPosY - Actor.player.posY >> 4);
                                restartTaker.passTo(Actor.player.posX + Unit.offX, Actor.player.posY + Unit.offY, 0);
                            } else if (Unit.shotMode == 7) {
                                // pendingRelease, set when mask 256 released the aim, fires the
                                // unit. Otherwise it runs. The flag is cleared once used.
                                int power = 9898 * Unit.shotPower;
                                if (GameCanvas.pendingRelease) {
                                    Unit.setVector(power, aimPosX - Actor.player.posX >> 8, aimPosY - Actor.player.posY >> 8);
                                    restartTaker.jumpTo(Actor.player.posX + Unit.offX, Actor.player.posY + Unit.offY, -1);
                                    GameCanvas.pendingRelease = false;
                                } else {
                                    Unit.setVector(power, aimPosX - Actor.player.posX >> 8, aimPosY - Actor.player.posY >> 8);
                                    restartTaker.passTo(Actor.player.posX + Unit.offX, Actor.player.posY + Unit.offY, 0);
                                }
                            } else if (Unit.shotMode == 3) {
                                if (passCombo) {
                                    passCombo = false;
                                    int curve = 18;
                                    // A pass combination nudges the slider by 18, toward -18 when
                                    // it is less than 45 past sliderBase.
                                    if (GameCanvas.indicatorX - GameCanvas.baseX < 45) {
                                        curve = -18;
                                    }
                                    GameCanvas.indicatorX += curve;
                                }
                                // The angle scales linearly to 13312 at full power 12. Example:
                                // shotPower 6 gives 6656.
                                restartTaker.shoot(13312 * Unit.shotPower / 12);
                            }
                            // Clearing both values makes the next aim start from zero.
                            Unit.shotMode = 0;
                            Unit.shotSpeed = 0;
                        } else {
                            // Computer-controlled side: the trail command depends on the phase.
                            GameState board = GameState.activeBoard;
                            int slot = restartTaker.index;
                            board.queueLengths[slot] = 0;
                            if (phase != 1 && phase != 2) {
                                if (phase == 8) {
                                    GameState.activeBoard.addCommand(restartTaker.index, 4, -1, -1, GameCanvas.randomRange(0, 11776));
                                } else if (phase == 5 && GameCanvas.randomRange(0, 10) != 0) {
                                    if (restartTaker.canStep(restartTaker.facing, 1)) {
                                        GameState.activeBoard.addCommand(restartTaker.index, 3, Unit.stepX, Unit.stepY, 5120);
                                    } else {
                                        GameState.activeBoard.addCommand(restartTaker.index, 3, aimTargetX > 0 ? 121856 : -121856, 0, 5120);
                                    }
                                } else if (phase == 4) {
                                    if (GameCanvas.randomRange(0, 7) != 0) {
                                        GameState.activeBoard.addCommand(restartTaker.index, 3, GameCanvas.randomRange(-100, 100) << 8, GameCanvas.randomRange(-250, 250) << 8, 5120);
                                    } else {
                                        Actor target = GameState.activeBoard.units[GameCanvas.randomRange(2, 3)];
                                        GameState.activeBoard.addCommand(restartTaker.index, 2, target.posX, target.posY, 0);
                                    }
                                } else if (phase == 3) {
                                    // The unit tries turning left, then right, then straight. The
                                    // trail point uses Unit.stepX/stepY as left by those canStep
                                    // calls.
                                    if (!restartTaker.canStep(restartTaker.facing - 1 & 7, 0) && !restartTaker.canStep(restartTaker.facing + 1 & 7, 0)) {
                                        restartTaker.canStep(restartTaker.facing, 0);
                                    }
                                    GameState.activeBoard.addCommand(restartTaker.index, 3, Unit.stepX, Unit.stepY, 0);
                                } else if (restartTaker.isReady()) {
                                    if (GameCanvas.randomRange(0, 9) <= 5) {
                                        GameState.activeBoard.addCommand(restartTaker.index, 4, -1, -1, GameCanvas.randomRange(0, 13312));
                                    } else {
                                        restartTaker.canStep(restartTaker.facing, 0);
                                        GameState.activeBoard.addCommand(restartTaker.index, 2, Unit.stepX, Unit.stepY, 0);
                                    }
                                } else {
                                    restartTaker.canStep(restartTaker.facing, 1);
                                    GameState.activeBoard.addCommand(restartTaker.index, 3, Unit.stepX, Unit.stepY, 5120);
                                }
                            } else {
                                // In gameMode 6, set piece type 4 returns to phase 0 instead of
                                // playing a pass.
                                if (GameCanvas.rows == 6 && currentKey == 4) {
                                    phase = 0;
                                    return false;
                                }
                                restartTaker.action = Unit.WAIT;
                                // The pass goes to the next free unit below the taker.
                                GameState.activeBoard.addCommand(restartTaker.index, 2, restartTaker.team.units[findFreeUnit(activeSide, restartTaker.index - 1, 0, -1)].posX,
                                        restartTaker.team.units[findFreeUnit(activeSide, restartTaker.index - 1, 0, -1)].posY, 0);
                            }
                        }
                        return false;
                    case 12:
                        // substitution scene
                        if (!active && aimTicks2 == 1) {
                            Actor.mineA.posX = GameCanvas.selectedIndex == roundCount ? -5120 : 5120;
                            Actor.mineA.posY = -91136;
                            Actor.mineB.posX = 0;
                            Actor.mineB.posY = -91136;
                            Actor.playerCar.posX = Actor.mineA.posX / 2;
                            Actor.playerCar.posY = -91136;
                            Actor.playerCar.velX = Actor.playerCar.velY = 0;
                            GameCanvas.followCar(true, Actor.mineB);
                            GameCanvas.updateCamera(true);
                            Actor.mineA.setFrame(8, false);
                            Actor.mineB.setFrame(10, false);
                            Actor.playerCar.setFrame(255, true);
                            Actor.playerCar.visible = false;
                            // The entering unit comes from choiceIndices entry 5 - baseCounts of
                            // the side's block of 6. Example: baseCounts 0 uses entry 5, and 1
                            // uses entry 4. It enters from one of two fixed spots.
                            Unit substitute = GameState.sides[GameCanvas.selectedIndex].units[GameCanvas.choiceIndices[6 * GameCanvas.selectedIndex + 5 - GameCanvas.baseCounts[GameCanvas.selectedIndex]]];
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
                            GameState.sides[GameCanvas.selectedIndex].engaged[GameCanvas.choiceIndices[6 * GameCanvas.selectedIndex + 5 - GameCanvas.baseCounts[GameCanvas.selectedIndex]]] = true;
                            GameCanvas.resetAnimation();
                        }
                        if (aimTicks2 == 75) {
                            beginTransition(4);
                            aimTicks2 = 0;
                        }
                        if (active && activeStep == 8) {
                            GameCanvas.projectToScreen(aimTargetX, aimTargetY, 0);
                            GameCanvas.moveTo(true, GameCanvas.level, GameCanvas.bonusTimer2, 1, -1);
                            GameCanvas.updateCamera(true);
                        }
                        Actor.playerCar.tick();
                        return false;
                    case 13:
                        restartTaker.tick();
                        // At frame 3 the helper animates, an effect spawns at the offset point,
                        // and the shot executes in stage 11.
                        if (aimTicks2 == 3) {
                            activeUnit2.setAnim(11);
                            int goalX = 1 - activeSide == roundCount ? -520 : 520;
                            Unit.setVector(GameCanvas.approxLength((goalX << 8) - aimTargetX, 0 - aimTargetY) / 10, activeUnit2.facing);
                            Actor.aimAt(5, aimTargetX + Unit.offX, aimTargetY + Unit.offY, 0, -1, -1);
                            activeUnit2.tick();
                            restartTaker.isFloating = true;
                            setStage(11);
                        }
                        return true;
                    case 14:
                        if (active && activeStep == 1) {
                            GameCanvas.followCar(true, restartTaker);
                            GameCanvas.updateCamera(true);
                        }
                        if (active && activeStep == 8) {
                            // The assignment toggles passCombo. Turning it on prepares the next
                            // unit. Turning it off releases the helper and puts the player back on
                            // the aim target.
                            if (passCombo = !passCombo) {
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
                        GameCanvas.ready = true;
                        if (GameCanvas.viewChanged) {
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
                        if (aimTicks2 >= 5 && Unit.owner != null) {
                            Unit.owner.refresh();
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
                savedEvent = tutorialStep;
                setState(44, 426);
                break;
            case 11:
                if (GameCanvas.hintLevel == 0) {
                    GameCanvas.moveTo(false, 2224, 512, 4, -1);
                } else if (GameCanvas.hintLevel == 1) {
                    GameCanvas.moveTo(false, 1760, 144, 4, -1);
                } else if (GameCanvas.hintLevel == 2) {
                    GameCanvas.moveTo(false, 1952, 336, 4, -1);
                }
                startSetPiece(12, roundCount, 0, 0);
                aimTicks2 = 0;
                GameCanvas.effectsOn = false;
                // The bonus timer restarts at 100 with each camera stage.
                GameCanvas.bonusTimer = 100;
                Actor.lapCar.setFrame(0, true);
                return false;
            case 12:
                {
                    int skipped = 0;
                    // Mask 4352 skips to the next camera stage without waiting for the move to
                    // finish.
                    if (GameCanvas.isHeld(4352)) {
                        skipped = 1;
                    }
                    if (skipped != 0 || GameCanvas.viewChanged) {
                        if (GameCanvas.hintLevel == 0) {
                            GameCanvas.moveTo(true, 1584, 256, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.moveTo(false, 1456, 288, 4, -1);
                        } else if (GameCanvas.hintLevel == 1) {
                            GameCanvas.moveTo(true, 560, 464, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.moveTo(false, 784, 400, 4, -1);
                        } else if (GameCanvas.hintLevel == 2) {
                            GameCanvas.moveTo(true, 512, 512, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.moveTo(false, 672, 448, 4, -1);
                        }
                        startSetPiece(13, roundCount, 0, 0);
                        aimTicks2 = 0;
                        GameCanvas.effectsOn = false;
                        GameCanvas.bonusTimer = 100;
                        Actor.lapCar.setFrame(0, true);
                    }
                    return false;
                }
            case 13:
                {
                    int skipped = 0;
                    if (GameCanvas.isHeld(4352)) {
                        skipped = 1;
                    }
                    if (skipped != 0 || GameCanvas.viewChanged) {
                        if (GameCanvas.hintLevel == 2) {
                            GameCanvas.moveTo(true, 2224, 96, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.moveTo(false, 2368, 160, 3, -1);
                            startSetPiece(14, roundCount, 0, 0);
                            aimTicks2 = 0;
                        } else if (GameCanvas.hintLevel == 1) {
                            GameCanvas.moveTo(true, 1670, 288, 6, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.moveTo(false, 1670, 400, 3, -1);
                            startSetPiece(15, roundCount, 0, 0);
                        } else if (GameCanvas.hintLevel == 0) {
                            GameCanvas.moveTo(true, 768, 416, 0, -1);
                            GameCanvas.updateCamera(true);
                            GameCanvas.moveTo(false, 768, 688, 3, -1);
                            startSetPiece(15, roundCount, 0, 0);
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
                    if (skipped != 0 || GameCanvas.viewChanged) {
                        GameCanvas.moveTo(true, 1670, 208, 6, -1);
                        GameCanvas.updateCamera(true);
                        GameCanvas.moveTo(false, 1670, 400, 3, -1);
                        startSetPiece(15, roundCount, 0, 0);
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
                    if (GameCanvas.hintLevel != 0 && aimTicks2 == 100) {
                        Actor.trailSlot.setFrame(2, false);
                    }
                    // The line-up waits 200 frames, or 220 at venues other than 0, unless skipped.
                    if (skipped != 0 || aimTicks2 >= 200 + (GameCanvas.hintLevel == 0 ? 0 : 20)) {
                        int lineY = -75776;
                        int dirSign = GameCanvas.inputEnabled ? -1 : 1;
                        // line both teams up before kick-off
                        if (GameCanvas.hintLevel != 0) {
                            for (int i = 0; i < 11; i++) {
                                Unit home;
                                (home = homeTeam.units[i]).posX = 210 + (11 - home.index) * 10 << 8;
                                home.posY = lineY;
                                home.velZ = 0;
                                home.velY = 0;
                                home.velX = 0;
                                home.brakeZ = 0;
                                home.brakeY = 0;
                                home.brakeX = 0;
                                Unit away;
                                (away = GameState.awayTeam.units[i]).posX = 210 + (11 - away.index) * 10 << 8;
                                away.posY = lineY + 2560;
                                away.velZ = 0;
                                away.velY = 0;
                                away.velX = 0;
                                away.brakeZ = 0;
                                away.brakeY = 0;
                                away.brakeX = 0;
                            }
                            Actor.mineB.posX = 0;
                            Actor.mineB.posY = -75776;
                            Actor.mineB.setFrame(0, false);
                            startSetPiece(17, roundCount, 0, 0);
                            GameCanvas.loadTile(0, 2);
                            aimTicks2 = 0;
                            GameCanvas.moveTo(true, 1152, 560, 0, -1);
                            GameCanvas.updateCamera(true);
                        } else {
                            for (int i = 0; i < 11; i++) {
                                Unit home;
                                (home = homeTeam.units[i]).posX = dirSign * (12 - home.index) * 10 << 8;
                                home.posY = lineY;
                                home.velZ = 0;
                                home.velY = 0;
                                home.velX = 0;
                                home.brakeZ = 0;
                                home.brakeY = 0;
                                home.brakeX = 0;
                                home.apply(true);
                                Unit away;
                                (away = GameState.awayTeam.units[i]).posX = -dirSign * (12 - away.index) * 10 << 8;
                                away.posY = lineY;
                                away.velZ = 0;
                                away.velY = 0;
                                away.velX = 0;
                                away.brakeZ = 0;
                                away.brakeY = 0;
                                away.brakeX = 0;
                                away.apply(true);
                            }
                            Actor.mineB.posX = 0;
                            Actor.mineB.posY = -75776;
                            Actor.mineB.setFrame(0, false);
                            startSetPiece(17, roundCount, 0, 0);
                            GameCanvas.loadTile(0, 2);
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
                        startSetPiece(2, roundCount, 0, 1536);
                    }
                }
                return false;
            case 17:
                // At frame 80 the camera restarts its pan, except at venue 0.
                if (GameCanvas.hintLevel != 0 && aimTicks2 == 80) {
                    GameCanvas.moveTo(true, 700, 823, 0, -1);
                    GameCanvas.updateCamera(true);
                    GameCanvas.moveTo(false, 1020, 697, 2, -1);
                }
                if (aimTicks2 >= 280 || GameCanvas.isHeld(4352)) {
                    startSetPiece(16, roundCount, 0, 0);
                    GameCanvas.moveTo(true, 685, 1112, 0, -1);
                    GameCanvas.updateCamera(true);
                }
                return false;
            default:
                break;
        }
        return false;
    }

   public static boolean isFirstSideReady() {
      if (activeSide == 0 && phase == 7) {
         return restartTaker != null && restartTaker.isReady();
      } else {
         return false;
      }
   }

   public static boolean canAttackNow() {
      // Attacking requires the aim target to lie in the half matching the side: positive x when
      // activeSide equals animPhase, negative otherwise. aimMode must also be 5..10.
      if (phase == 7
         && (activeSide == roundCount && aimTargetX > 0 || activeSide != roundCount && aimTargetX < 0)
         && restartTaker != null
         && restartTaker.isReady()
         && aimMode >= 5
         && aimMode < 11) {
         return true;
      }
      return false;
   }

   // Distance from the aim target to the opposing end, scaled down by 8 bits.
   public static int goalDistance() {
      return GameCanvas.distance(((1 - activeSide == roundCount ? -520 : 520) << 8) - aimTargetX, 0 - aimTargetY) >> 8;
   }

   private static void resetBattleState() {
      aimLocked = false;
      aimLocked2 = false;
      passCombo = false;
      Unit.idleTicks = 0;
      aimMode = 16;
      beginTransition(5);
   }

   private static void prepareNextUnit() {
      int slot;
      // If the first lookup yields -1, a second lookup is made with the bounds around activeSlot
      // swapped.
      if ((slot = findFreeUnit(activeSide, 10, activeSlot, -1)) == -1) {
         slot = findFreeUnit(activeSide, activeSlot - 1, 1, -1);
      }

      activeUnit2 = homeTeam.units[slot];
      int dir;
      // This turns a quarter turn (2 of 8 directions) toward the side aimTargetY lies on. A result
      // that is not exactly 2 or 6 snaps to 4 (for 3..5) or 0 (for 7, 0, 1). For example,
      // facingDir 0 with aimTargetY <= 0 gives (0 - 2) & 7 = 6, while facingDir 7 with aimTargetY
      // > 0 gives 9 & 7 = 1, which snaps to 0.
      if ((dir = restartTaker.facing + (aimTargetY > 0 ? 2 : -2) & 7) != 2 && dir != 6) {
         if (dir > 2 && dir < 6) {
            dir = 4;
         } else {
            dir = 0;
         }
      }

      Unit.setVector(2048, dir);
      activeUnit2.posX = aimTargetX + Unit.offX;
      activeUnit2.posY = aimTargetY + Unit.offY;
      Actor actor = activeUnit2;
      // Velocity is zeroed so the placed unit starts still at its spawn point.
      activeUnit2.velY = 0;
      actor.velX = 0;
      // The spawned unit faces the opposite way, e.g. dir 2 gives 6 and dir 0 gives 4.
      activeUnit2.direction = activeUnit2.facing = dir + 4 & 7;
      activeUnit2.resetFrame(0);
   }

   private static void startBattle() {
      if (phase != 7 && phase != 6) {
         if (phase == 5) {
            GameCanvas.cameraOffX = awayTeam.facingLeft ? -106496 : 106496;
            GameCanvas.cameraScale = 256;
         }
      } else {
         // In phases 6 and 7 the camera moves at most 40 toward the goal end from the aim target.
         // Phase 5 uses a fixed offset of 416 shifted by 8, mirrored by awayTeam.facingLeft.
         stepToward(40, (1 - activeSide == roundCount ? -520 : 520) << 8, 0, aimTargetX, aimTargetY);
         GameCanvas.cameraOffX = clampedX;
         GameCanvas.cameraScale = clampedY;
         aimLocked2 = true;
      }

      passReceiver = null;
      aimLocked = false;
      Actor.gateE.setFrame(39, false);
      Actor.gateE.looping = true;
      aimMode = 15;
      GameCanvas.ready = true;
      GameCanvas.projectToScreen(GameCanvas.cameraOffX, GameCanvas.cameraScale, 0);
      // The pending view point is raised to at least 120 and 160.
      GameCanvas.startX = Math.max(120, GameCanvas.level);
      GameCanvas.pendingY = Math.max(160, GameCanvas.bonusTimer2);
      GameCanvas.moveTo(false, GameCanvas.startX, GameCanvas.pendingY, 24, -1);
   }

   private static void setStage(int stage) {
      aimMode = stage;
      switch (aimMode) {
         case 7:
            GameCanvas.moveTo(false, restartTaker.screenX, restartTaker.screenY, 48, restartTaker.facing);
            break;
         case 8:
            if (activeBoard.facingLeft) {
               GameCanvas.moveTo(false, 2127, 626, 24, -1);
            } else {
               GameCanvas.moveTo(false, 645, 1130, 24, -1);
            }
            break;
         case 9:
            Unit.shotMode = 3;
            Unit.shotPower = 0;
            aimLocked = true;
            break;
         case 10:
            // The step chosen depends on the current action phase. Any phase other than 2, 3 or 7
            // keeps its step.
            if (Unit.shotMode == 2) {
               Unit.shotPower = 4;
            } else if (Unit.shotMode == 3) {
               Unit.shotPower = 1;
            } else if (Unit.shotMode == 7) {
               Unit.shotPower = 1;
            }
            break;
         default:
            break;
         case 11:
         case 13:
            GameCanvas.resetCamera();
            GameCanvas.updateCamera(true);
      }
   }

   private static void animateUnits(int steps) {
      // Level 99 only repositions the opponent's ball unit, to 135168 (528 shifted by 8), and
      // leaves every other unit where it is.
      if (GameCanvas.period == 99) {
         Unit target;
         (target = activeBoard.opponent.ball).posX = 135168;
         target.posY = 0;
         target.facing = 6;
      } else {
         for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 11; index++) {
               Unit actor = sides[side].units[index];
               // Unit 0, or a step count of 0, snaps straight to the target. The others advance by
               // at most steps per call, with limitStep returning the new position in resultX and
               // pendingCount.
               if (index == 0 || steps == 0) {
                  actor.posX = actor.targetX;
                  actor.posY = actor.targetY;
               } else {
                  stepToward(steps, actor.posX, actor.posY, actor.targetX, actor.targetY);
                  actor.posX = clampedX;
                  actor.posY = clampedY;
               }
            }
         }
      }
   }

   private void updateStates() {
      this.planRequested = false;
      // The whole 693-byte template is copied over tileFlags on every call, discarding any marks
      // left from the previous update.
      System.arraycopy(GameCanvas.recordData, 0, this.tileFlags, 0, 693);

      // Every unit is first marked 19. Later steps overwrite only the units they handle, so 19
      // means "not yet given a role" in the placement loop below.
      for (int i = 0; i < 11; i++) {
         this.units[i].nextOrder = 19;
      }

      switch (phase) {
         case 1:
         case 9:
            // Phase 9 does the setup only under autoPlay. Otherwise every unit gets state 24 and
            // drifts 12 along its facing.
            if (phase != 9 || autoPlay) {
               // In phase 1 only the side opposite activeSide sets up. In phase 9 the side that
               // sets up is side 0 when the player is ahead, otherwise side 1.
               if (1 - activeSide == this.sideIndex && phase == 1 || (GameCanvas.isPlayerAhead() && this.sideIndex == 0 || !GameCanvas.isPlayerAhead() && this.sideIndex == 1) && phase == 9) {
                  boolean quickRestart = false;
                  int baseGridY;
                  int gridX;
                  if (autoPlay) {
                     Actor.mineB.posX = roundCount == homeTeam.sideIndex ? 25600 : -25600;
                     Actor.mineB.posY = -87296;
                     Actor.mineB.setFrame(6, true);
                     Actor.mineB.looping = true;
                     gridX = this.toGrid(Actor.mineB.posX);
                     baseGridY = this.toGrid(Actor.mineB.posY);
                  } else {
                     // A quick restart happens only when the away team is active and activeSide2
                     // is exactly one move ahead of it. isInitialized stays set after this.
                     if (activeSide == awayTeam.sideIndex && homeTeam.moveCount == awayTeam.moveCount + 1) {
                        quickRestart = true;
                        isInitialized = true;
                     }

                     if (quickRestart) {
                        Actor.mineB.posX = roundCount == homeTeam.sideIndex ? 25600 : -25600;
                        Actor.mineB.setFrame(7, true);
                        Actor.mineB.looping = true;
                        gridX = this.toGrid(Actor.mineB.posX);
                        baseGridY = this.toGrid(Actor.mineB.posY) + 2;
                     } else {
                        gridX = 16;
                        baseGridY = GameCanvas.randomRange(0, 1) == 0 ? 10 : -10;
                     }
                  }

                  int gridY = baseGridY;
                  // autoPlay gives 2 and a quick restart gives 17. Otherwise the value is 2 when
                  // randomRange(0,9) is below 6, else 16.
                  this.celebrationAction = autoPlay
                     ? 2
                     : (quickRestart ? 17 : (GameCanvas.randomRange(0, 9) < 6 ? 2 : 16));
                  Unit receiver = null;
                  if (autoPlay) {
                     receiver = highlightUnit;
                  } else if (Unit.lastTouch != null && Unit.lastTouch.team.sideIndex == 1 - activeSide) {
                     receiver = Unit.lastTouch;
                  }

                  if (receiver == null) {
                     this.celebrationType = 0;
                     GameCanvas.followCar(false, this.opponent.ball);
                  } else {
                     if (isInitialized) {
                        this.celebrationType = 5;
                        this.celebrationDelay = 0;
                     } else if (GameCanvas.randomRange(0, 9) < 6) {
                        this.celebrationType = GameCanvas.randomRange(0, 2);
                        this.celebrationDelay = 1;
                     } else {
                        this.celebrationType = GameCanvas.randomRange(3, 4);
                        this.celebrationDelay = 1;
                        // This pulls both grid coordinates toward zero, e.g. gridX 16 becomes 13
                        // and gridY -10 becomes -6. A coordinate of exactly zero moves away
                        // instead, to 3 or 4.
                        gridX -= gridX > 0 ? 3 : -3;
                        gridY -= gridY > 0 ? 4 : -4;
                     }

                     GameCanvas.projectToScreen(Actor.player.posX, Actor.player.posY, 0);
                     GameCanvas.fixCamera(receiver, GameCanvas.offsetX + 120, GameCanvas.offsetY + 160);
                     receiver.nextOrder = 20;
                     this.tryPlace(receiver.index, gridX, gridY, false);
                     if (isInitialized) {
                        if (quickRestart) {
                           receiver.targetX = Actor.mineB.posX;
                           // The receiver stands 2560 (10 shifted by 8) past the ball in y.
                           receiver.targetY = Actor.mineB.posY + 2560;
                        } else {
                           receiver.targetX = this.toWorldJitter(gridX);
                           receiver.targetY = this.toWorldJitter(gridY);
                        }

                        receiver.facing = Unit.directionOf(Actor.mineB.posX - receiver.posX, Actor.mineB.posY - receiver.posY);
                     }
                  }

                  this.celebrationX = this.toWorld(gridX);
                  this.celebrationY = this.toWorld(gridY);
                  int placed = 0;

                  for (int idx = 0; idx < 11; idx++) {
                     if (this.units[idx].nextOrder == 19) {
                        boolean eligible = false;
                        if (phase == 9) {
                           if (GameCanvas.period == 99) {
                              eligible = idx % 3 == 0 ? true : false;
                           } else {
                              // forcedTarget is dereferenced here, so it has to be set whenever
                              // phase 9 reaches this point outside level 99. A unit at posX 0, or
                              // a target at posX 0, is never eligible.
                              eligible = highlightUnit.posX > 0 && this.units[idx].posX > 0
                                    || highlightUnit.posX < 0 && this.units[idx].posX < 0
                                 ? true
                                 : false;
                           }
                        } else if (!quickRestart && this.toGrid(this.units[idx].posX) > 8) {
                           eligible = this.toGrid(this.units[idx].posX) > 8 ? true : false;
                        } else if (quickRestart) {
                           eligible = true;
                        }

                        if (eligible) {
                           if (quickRestart && receiver != null) {
                              if (idx > 1 && placed < 6) {
                                 this.units[idx].nextOrder = 21;
                                 // The first two helpers stand in a row 2560 above the receiver,
                                 // at x offsets -10 and +10 (shifted by 8). The next four stand at
                                 // x offsets -30, -10, 10 and 30. Their y offset is +20, except
                                 // the outer two (placed 2 and 5), which use +2. Units 0 and 1 are
                                 // never used, and at most six are arranged.
                                 if (placed < 2) {
                                    this.units[idx].targetY = receiver.targetY - 2560;
                                    this.units[idx].targetX = receiver.targetX + (placed * 20 - 10 << 8);
                                 } else {
                                    this.units[idx].targetY = receiver.targetY + (20 - (placed == 2 || placed == 5 ? 18 : 0) << 8);
                                    this.units[idx].targetX = receiver.targetX + ((placed - 2) * 20 - 30 << 8);
                                 }

                                 placed++;
                              }
                           } else {
                              this.units[idx].nextOrder = 21;
                              this.tryPlace(idx, gridX, gridY, false);
                           }
                        }
                     }
                  }
               } else {
                  for (int i = 0; i < 11; i++) {
                     this.units[i].nextOrder = 22;
                  }
               }
            } else {
               if (Actor.player.velX == 0 && Actor.player.velY == 0) {
                  GameCanvas.moveTo(false, 1392, 880, 1, -1);
               }

               for (int i = 0; i < 11; i++) {
                  this.units[i].nextOrder = 24;
                  this.units[i].wantX = -1;
                  this.units[i].wantY = this.facingLeft ? -12 : 12;
               }
            }
            break;
         case 6:
            // enemyFocus is dereferenced unchecked, so it has to be set in phase 6.
            if (celebrant.team.sideIndex == this.sideIndex) {
               celebrant.nextOrder = 33;
            }
            break;
         case 7:
            if (aimMode == 0 && centerPiece != null && centerPiece.team.sideIndex == this.sideIndex) {
               centerPiece.nextOrder = 26;
            }
            break;
         case 8:
            if (GameCanvas.period == 99) {
               if (penaltyMode) {
                  if (this.sideIndex == 1 - activeSide) {
                     this.celebrationType = 0;
                     this.units[activeSlot].wantX = 0;
                     this.units[activeSlot].wantY = 0;
                     this.units[activeSlot].nextOrder = 31;
                     GameCanvas.followCar(true, this.units[activeSlot]);
                  } else {
                     this.ball.nextOrder = 22;
                  }
               } else if (this.sideIndex == 1 - activeSide && activeSlot != 0) {
                  this.units[activeSlot].nextOrder = 32;
                  GameCanvas.projectToScreen(106496, 0, 0);
                  GameCanvas.moveTo(true, GameCanvas.level, GameCanvas.bonusTimer2, 0, -1);
               }
            } else if (aimMode == 0 && centerPiece != null && centerPiece.team.sideIndex == this.sideIndex) {
               centerPiece.nextOrder = 26;
            }
            break;
         case 15:
            for (int i = 0; i < 11; i++) {
               this.units[i].nextOrder = 25;
            }
            break;
         case 16:
            for (int i = 0; i < 11; i++) {
               this.units[i].nextOrder = 27;
            }

            GameCanvas.moveTo(false, 2215, 762, 2, -1);
            break;
         case 17:
            for (int i = 0; i < 11; i++) {
               this.units[i].nextOrder = 27;
            }

            if (GameCanvas.difficulty3 == 0) {
               GameCanvas.moveTo(false, 1020, 697, 2, -1);
            }
      }

      // engaged is only ever set true here, never cleared. A unit is flagged when its state
      // differs from prevAnimState.
      for (int i = 0; i < 11; i++) {
         if (this.units[i].order != this.units[i].nextOrder) {
            this.engaged[i] = true;
         }
      }
   }

   public static boolean isEngageable(Unit unit) {
      if (GameCanvas.rows != 2 && GameCanvas.rows != 6) {
         // closestUnit is dereferenced once unit is known to be non-null, so it has to be set in
         // phase 0.
         if (phase == 0
            && unit != null
            && Actor.raceMode != 2
            && Actor.raceMode != 9
            && Actor.raceMode != 3
            && Unit.lastTouch.team.sideIndex == unit.team.sideIndex) {
            // The unit must be more than 1024 beyond closestUnit in its attacking direction, must
            // not be fallen, and must be in the far half (posX 0 counts as far). It must also be
            // level with or past every standing opponent from index 1 to 10; index 0 is not
            // checked. Ties do not disqualify.
            if (unit.team.facingLeft ? unit.posX < Unit.lastTouch.posX + 1024 : unit.posX > Unit.lastTouch.posX - 1024) {
               return false;
            } else if (unit.status != 0) {
               return false;
            } else {
               int otherSide = 1 - unit.team.sideIndex;
               if (unit.team.facingLeft) {
                  if (unit.posX < 0) {
                     return false;
                  }

                  for (int i = 1; i < 11; i++) {
                     if (sides[otherSide].units[i].status == 0 && unit.posX < sides[otherSide].units[i].posX) {
                        return false;
                     }
                  }
               } else {
                  if (unit.posX > 0) {
                     return false;
                  }

                  for (int i = 1; i < 11; i++) {
                     if (sides[otherSide].units[i].status == 0 && unit.posX > sides[otherSide].units[i].posX) {
                        return false;
                     }
                  }
               }

               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public static void initUnitPositions() {
      for (int side = 0; side < 2; side++) {
         for (int index = 0; index < 11; index++) {
            Unit current;
            Unit unit = current = sides[side].units[index];
            // Position and target are set to the same value, so animateUnits has nothing to
            // interpolate right after this.
            current.posX = current.targetX = kickoffX(current);
            unit.posY = unit.targetY = sides[side].toWorld(unit.homeY);
            unit.posZ = 0;
         }
      }
   }

   public final void addEnergy(int amount) {
      this.stamina += amount;
      // Energy is capped at 110, e.g. 100 + 25 gives 110. The status text refreshes only when
      // aiMode is 0.
      if (this.stamina > 110) {
         this.stamina = 110;
      }

      if (this.aiMode == 0) {
         GameCanvas.setStatusText(GameCanvas.errorMessage2);
      }
   }

   public final void removeEnergy(int amount) {
      this.stamina -= amount;
      // Energy never goes below 0, e.g. 5 - 8 gives 0.
      if (this.stamina < 0) {
         this.stamina = 0;
      }

      if (this.aiMode == 0) {
         GameCanvas.setStatusText(GameCanvas.errorMessage2);
      }
   }

	/**
	 * 根据当前事件状态推进脚本流程。
	*/
	public static void updateState() {
		// States 2 to 20, except 16 under key 2, reposition team units every call. The controlled
		// unit is always skipped, so the player keeps it.
		if (tutorialStep <= 20 && tutorialStep > 1) {
			if (currentKey == 2 && tutorialStep != 16) {
				for (int i = 10; i >= 0; i--) {
					Unit unit = homeTeam.units[i];

					// Once the controlled unit stands at (28672, 0), units not yet visited in this
					// pass get no new target.
					if (Unit.controlled != null && Unit.controlled.posX == 28672 && Unit.controlled.posY == 0) {
						break;
					}

					if (Unit.controlled == null || unit != Unit.controlled) {
						unit.moveTo(80896, 0, false);
					}
				}
			} else if (currentKey == 3) {
				Unit unit = homeTeam.units[9];

				if (Unit.controlled == null || unit != Unit.controlled) {
					unit.moveTo(109056, 0, false);
				}

				unit = homeTeam.units[8];

				if (Unit.controlled == null || unit != Unit.controlled) {
					unit.moveTo(114176, 80896, false);
				}
			}
		}

		switch (tutorialStep) {
			case -2:
				difficulty = 0;
				setState(-1, 403);
				break;

			case -1:
				setState(difficulty == 0 ? 2 : 23, difficulty == 0 ? 404 : 413);
				break;

			case 1:
				if (Unit.owner == homeTeam.units[9]) {
					directionCount = 0;
					comboMask = 0;

					if (difficulty == 1) {
						Unit.stepCount = 0;
						bestMoveTmp = -1;
					}

					setState(difficulty == 0 ? 2 : 23, difficulty == 0 ? 404 : 413);
				}

				break;

			case 2:
				if (Unit.controlled != null && Unit.owner == Unit.controlled && Unit.controlled.action == Unit.RUN) {
					// Each direction sets its own bit, so repeating one direction counts once.
					// Java masks the shift to five bits, so directions 32 and 0 would share a bit.
					if (((1 << Unit.controlled.direction) & comboMask) == 0) {
						directionCount ++;
						comboMask |= (1 << Unit.controlled.direction);
					}

					// Four distinct directions are needed, for example 0, 1, 2 and 3 giving mask
					// 0b1111 and count 4. After that, ten more qualifying calls pass before the
					// eleventh one advances.
					if (directionCount <= 3) {
					} else if (progressTicks < 10) {
						progressTicks ++;
					} else {
						pendingState = 4;
						pendingMessage = 405;
						setState(45, 425);
					}
				}

				break;

			case 4:
				if (Unit.controlled != null && Unit.controlled == Unit.receiver) {
					// The controlled unit must match the marked unit on 21 calls; reset happens
					// only on a state change, not when it stops matching.
					if (progressTicks < 20) {
						progressTicks ++;
					} else {
						pendingState = 6;
						pendingMessage = 406;
						setState(45, 425);
					}
				}

				break;

			case 6:
				setState(7, 407);
				break;

			case 7:
				if (alive) {
					if (Unit.owner != null) {
						Unit.owner.direction = 2;
						Unit.owner.facing = 2;
					}

					currentKey = 2;
					attackReady2 = true;
					pendingState = 11;
					pendingMessage = 408;
					setState(45, 425);
				}

				break;

			case 9:
				if (alive) {
					attackReady2 = true;
				}

				if (Actor.raceMode == 10 || attackReady2) {
					GameCanvas.resetKeys();
				}

				if (attackReady2 && Actor.player.posZ == 0 && Unit.controlled != null
						&& Unit.controlled.direction == Unit.controlled.homeFacing) {
					pendingState = 19;
					pendingMessage = 422;
					setState(45, 425);
				}

				break;

			case 11:
				if (alive) {
					attackReady2 = false;
					setState(difficulty == 1 ? 41 : 12
							, difficulty == 1 ? 419 : (currentKey == 2 ? 423 : 424));
				}

				break;

			case 12:
				// Here eventType is assigned directly rather than through setState, so counters,
				// stampMs and the message stay as they were.
				if (currentKey == 3) {
					tutorialStep = 33;
					currentKey = 11;
					break;
				}

				allowInput = false;
				tutorialStep = 13;

				if (difficulty == 0) {
					currentKey = 3;
				}

				break;

			case 13:
				stepDone = false;
				setState(9, 412);
				break;

			case 14:
				if (alive) {
					setState(15, 418);
				}

				break;

			case 15:
				tutorialStep = 16;
				hasTarget = false;
				allowInput = false;
				startSetPiece(1, 0, 0, 0);
				setState(16, 421);
				break;

			case 16:
				if (alive) {
					setState(17, 418);
				}

				break;

			case 17:
				tutorialStep = 32;
				allowInput = false;
				attackReady2 = true;
				startSetPiece(1, 0, 0, 0);
				break;

			case 19:
				setState(11, 408);
				break;

			case 22:
				hasTarget = false;
				setState(16, 421);
				break;

			case 23:
				backLineActive = true;
				moveUnits(3);

				if (alive) {
					setState(24, 418);
				}

				break;

			case 24:
				Unit lead = Unit.controlled;

				if (GameCanvas.approxLength(35840 - lead.posX, 0 - lead.posY) < 5120) {
					lead.stop();
					lead.facing = 2;
					lead.direction = 2;
					setState(25, 415);
				} else {
					// moveTo reads resultX and pendingCount right after limitStep, so that call
					// must come first. The lead stops and faces direction 2 once within 5120 of
					// (35840, 0).
					stepToward(20, 35840, 0, lead.posX, lead.posY);
					lead.moveTo(clampedX, clampedY, false);
				}

				break;

			case 25:
				moveUnits(0);

				if (alive) {
					setState(26, 418);
				}

				break;

			case 26:
				lead = Unit.controlled;

				if (GameCanvas.approxLength(61440 - lead.posX, 0 - lead.posY) < 5120) {
					lead.stop();
					lead.facing = 2;
					lead.direction = 2;
					setState(27, 416);
				} else {
					stepToward(20, 61440, 0, lead.posX, lead.posY);
					lead.moveTo(clampedX, clampedY, false);
				}

				break;

			case 27:
				moveUnits(1);

				if (alive) {
					setState(28, 418);
				}

				break;

			case 28:
				backLineActive = false;
				attackReady2 = false;
				tutorialStep = 31;
				allowInput = false;
				currentKey = 2;
				startSetPiece(1, 0, 0, 0);
				break;

			case 29:
				if (alive) {
					attackReady2 = false;
					setState(41, 419);
					debugMode = false;
				}

				break;

			case 31:
				setState(14, 420);
				break;

			case 32:
				setState(29, 417);
				break;

			case 33:
				if (Unit.owner == awayTeam.units[9]) {
					awayTeam.units[9].setActive(false);
					setState(35, 409);
				}

				break;

			case 35:
				if (GameCanvas.isHeld(256)) {
					isScaled = true;
				}

				if (Unit.owner == null) {
					Unit.controlled.moveTo(Actor.player.posX, Actor.player.posY, false);
					return;
				}

				if (isScaled) {
					if (Unit.owner == null) {
						Unit.controlled.moveTo(Actor.player.posX, Actor.player.posY, false);
					} else if (GameCanvas.approxLength(Actor.player.posX - Unit.controlled.posX, Actor.player.posY
							- Unit.controlled.posY) > 5120) {
						stepToward(20, Unit.controlled.posX, Unit.controlled.posY, Actor.player.posX, Actor.player.posY);
						Unit.controlled.moveTo(clampedX, clampedY, false);
					} else {
						Unit.charge = 0;
						Unit.controlled.setActive(true);
						isScaled = false;
						setState(36, 410);
					}
				} else {
					Unit.controlled.setActive(false);
				}

				break;

			case 36:
				if (Unit.controlled == null || Unit.owner != Unit.controlled) {
					if (Unit.owner == null) {
						Unit.controlled.moveTo(Actor.player.posX, Actor.player.posY, false);
					} else if (GameCanvas.isHeld(256)) {
						Unit.controlled.direction = Unit.directionOf(Actor.player.posX - Unit.controlled.posX, Actor.player.posY - Unit.controlled.posY);
						Unit.controlled.facing = Unit.controlled.direction;
						Unit.controlled.act();
					}
				} else {
					tutorialStep = 37;
				}

				break;

			case 37:
				Unit target;

				if (Unit.owner == (target = awayTeam.units[9])) {
					lead = Unit.controlled;
					Unit.setVector(3072, lead.direction);

					if (target.posX != lead.posX + Unit.offX
							&& target.posY != lead.posY + Unit.offY) {
						target.moveTo(lead.posX + Unit.offX, lead.posY + Unit.offY, false);
					} else {
						setState(38, 411);
					}
				} else if (Unit.owner == null) {
					target.moveTo(Actor.player.posX, Actor.player.posY, false);
				} else if (GameCanvas.approxLength(Actor.player.posX - target.posX, Actor.player.posY
						- target.posY) > 3840) {
					target.moveTo(Actor.player.posX, Actor.player.posY, false);
				} else {
					target.direction = Unit.directionOf(Actor.player.posX - target.posX, Actor.player.posY - target.posY);
					target.facing = target.direction;
					target.strike();
				}

				break;

			case 38:
				Unit.controlled.turnTo(Unit.controlled.homeFacing);

				if (GameCanvas.isHeld(1024) && Unit.controlled.action == Unit.STAND) {
					Unit.controlled.strike();
					elapsedMs = GameCanvas.frameTime;
				}

				if (Unit.controlled.action == Unit.STAND) {
					if (Unit.owner == null || Unit.owner == Unit.controlled) {
						// An advance waits until more than 10 frameTime units have passed since
						// the last struck key press, and until no action is running.
						if (GameCanvas.frameTime - elapsedMs > 10) {
							currentKey = 4;
							allowInput = false;
							attackReady2 = true;
							startSetPiece(1, 0, 0, 0);
							setState(41, 419);
						}
					}
				}

				break;

			case 41:
				// When the flag is below 2, a first pass at difficulty 0 switches to difficulty 1
				// and starts again from state 43. Otherwise it leaves for screen 3.
				if (GameCanvas.flag < 2) {
					if (difficulty == 0) {
						difficulty = 1;
						currentKey = 1;
						activeBoard = homeTeam;
						startSetPiece(1, 0, 0, 0);
						allowInput = false;
						setState(43, 414);
					} else {
						GameCanvas.rows = 0;
						GameCanvas.setScreen(3);
					}
				} else {
					GameCanvas.startRound();
					GameCanvas.frameDelay = 131;
				}

				break;

			case 43:
				// Waits until aimTicks2 exceeds 21.
				if (aimTicks2 > 21) {
					setState(23, 413);
				}

				break;

			case 44:
				startSetPiece(2, roundCount, 0, 1536);
				break;

			// Cases 2, 4, 7 and 9 store the target in pendingState and pendingMessage before entering
			// 45, so those two must be written before any setState(45, ...).
			case 45:
				// 跳转到之前保存的状态和提示
				setState(pendingState, pendingMessage);
				break;
		}
	}

	/**
	 * Units 10 down to 1 are handled, and unit 0 is never touched. Only the focus unit (10 in
	 * state 23, 9 in 25, otherwise 8) moves; the rest are stopped each call.
	 */
	private static void moveUnits(int lane) {
		for (int i = 10; i > 0; i--) {
			Unit unit = awayTeam.units[i];
			int focus = (tutorialStep == 23 ? 10 : tutorialStep == 25 ? 9 : 8);

			if (i != focus) {
				unit.stop();
			} else {
				// Subtracting 256 makes the reach threshold 4096 rather than 3840.
				if ((GameCanvas.approxLength(Actor.player.posX - unit.posX, Actor.player.posY - unit.posY) - 256 < 3840)
						&& !blocked2) {
					chasing = true;

					if (Unit.controlled != null && Unit.controlled.action == Unit.TURN
							&& Unit.controlled.lane == lane) {
						unit.act();
						blocked2 = true;
					} else if (unit.isReady()) {
						unit.direction = Unit.directionOf(Actor.player.posX - unit.posX, Actor.player.posY - unit.posY);
						unit.facing = unit.direction;
						unit.stop();
					}
				} else if (unit.isReady() && !blocked2) {
					stepToward(15, unit.posX, unit.posY, Actor.player.posX, Actor.player.posY);
					unit.moveTo(clampedX, clampedY, false);
				}

				// blocked2 stays latched until the controlled unit is more than 7680 past this
				// unit in x. Setting alive then lets states 23, 25 and 27 advance.
				if (Unit.controlled != null && Unit.controlled.isReady() && blocked2) {
					unit.stop();

					if (Unit.controlled.posX > unit.posX + 7680) {
						chasing = false;
						blocked2 = false;

						if (Unit.controlled.lane == 1) {
							Unit.controlled.actionTimer = 0;
							Unit.charge = 0;
						}

						alive = true;
					}
				}
			}
		}
	}

	/**
	 * Every transition goes through here. It records the new state and message, stamps the frame
	 * time, and clears the combo, tick and alive progress so the next state starts from zero.
	 */
	private static void setState(int state, int message) {
		tutorialStep = state;
		messageOpen = true;
		stampMs = GameCanvas.frameTime;

		if (Unit.controlled != null && Unit.controlled != Unit.owner) {
			Unit.controlled.targetIndex = -1;
		}

		directionCount = 0;
		comboMask = 0;
		progressTicks = 0;
		alive = false;
		messageId = message;
		GameCanvas.resetAnimation();
	}

	public final boolean isInRange(int x, int y) {
		// facingLeft mirrors x. The result is true only when the mirrored x is below -91648 and y
		// lies strictly inside plus or minus 48384.
		if (((facingLeft ? x : -x)) < -91648
				&& y > -48384 && y < 48384) {
			return true;
		}

		return false;
	}

	// A cell the planner may still hand out: on the board and not yet marked by either side.
	private boolean isOpen(int x, int y) {
		return onBoard(x, y) && tileFlags[(x + 16) * 21 + y + 10] == 0;
	}

	// Drops the unit's queued commands so the next plan gives it new ones.
	private void releaseUnit(int unitIndex) {
		queueLengths[unitIndex] = 0;
		engaged[unitIndex] = true;
	}

	// The canvas moves a restart the human side takes on from view mode 5 (the taker placed) to
	// the aim once the frame is drawn; the computer's restart waits in mode 5 for its turn.
	public static void advanceState() {
		if (hasControl()) {
			setStage(aimMode + 1);
			aimTicks2 = 0;
		}
	}

	// True while the human side takes the current restart.
	public static boolean hasControl() {
		return activeBoard != null && activeBoard.aiMode == 0;
	}

	// The radar beside the aim bar is drawn in open play outside the tutorial.
	public static boolean hasSideBar() {
		return phase == 0 && GameCanvas.rows != 6;
	}

	// The distance to goal is shown while the human side aims a free kick.
	public static boolean isDistanceShown() {
		return (phase == 6 || phase == 7) && aimMode >= 5 && aimMode < 11 && hasControl();
	}

	// The ring of the wall distance is drawn once its radius is known, until the kick.
	public static boolean isRingVisible() {
		return ringSized && (phase == 6 || phase == 7) && aimMode >= 5 && aimMode < 11;
	}
}
