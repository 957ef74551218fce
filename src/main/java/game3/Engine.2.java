package game3;

public final class Engine {

    public static Engine[] sides;
    private Engine opponent;
    public static int stateIdle = 0;
    public static int stateActive = 1;
    public int sideIndex;
    private static final int[] directionSteps = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
    private static int candidateCount = 0;
    public int plannedMove;
    private static int bestMove;
    private static int bestX = 0;
    private static int bestY = 0;
    private boolean attackReady;
    private static int[] bonusValues = new int[10];
    private int boardLimit;
    public static boolean alive;
    public static boolean debugMode;

    /**
     * Looks for a candidate pair whose direction is close to the bearing from unit to (x, y) and
     * whose second value is small. On a match it writes that direction to bestMove before
     * returning true.
     */
    private boolean isThreatened(Unit unit, int x, int y, int side) {
        int dir = this.toDirection(Unit.directionOf(x - unit.posX, y - unit.posY));
        for (int i = 0; i < candidateCount; i++) {
            int delta = Unit.angleDiff(dir, candidates[i << 1]);
            // At or past the board limit the tolerance narrows: ±1 for values up to 64 and an
            // exact match up to 128, instead of ±2 and ±1.
            if (this.toGrid(unit.posX) >= this.boardLimit - 1) {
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
            if (car.downed == 0) {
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
                && this.toGrid(unit.posX) < this.boardLimit - 1
                && this.onBoard(gridX, gridY)) {
            if (!this.isDefending) {
                // 693 = 33 × 21 cells, so gridX spans -16..16 and gridY spans -10..10. onBoard is
                // checked before indexing.
                if (this.tileFlags[(gridX + 16) * 21 + (gridY + 10)] != 0) {
                    // baseScore keeps dropping across calls. Only the copy in score is held at 1
                    // or more.
                    this.baseScore--;
                }
                if (gridX < -8) {
                    this.baseScore--;
                }
            }
            score = Math.max(this.baseScore, 1);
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
                            && GameCanvas.currentLevel > 0) {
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

    private byte[] tileFlags = new byte[693];
    private static byte[] cellData = new byte[21];
    /**
     * Holds 10 pairs: even slots store a direction and odd slots store the value compared against
     * 64 and 128.
     */
    private int[] candidates = new int[20];
    private boolean isDefending;
    private boolean isCharging;
    private boolean defensive;
    private boolean aggressive;
    private int baseScore = 5;
    public static long elapsedTicks;
    public static int lastLevel;
    private int aimY;
    private static int lastDelta;
}
