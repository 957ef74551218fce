package game3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int maxCol = 0;
    public static int frameDelay = 99 + 2;
    private static int bestScore = 0;
    private static int pendingCount = 0;
    private static int animPhase = 0;
    private static Image backgroundImage2 = null;
    private static byte[][][] tileData;
    private static int[] cardIndexes = new int[2];
    static boolean paused = false;
    private static long[] hashKeys;
    private static byte[] dataBlock;
    private static byte[][] cellStats;
    private static short[] boardTiles;
    private static byte[] costTable2;
    private static short[] bonusIds;
    private static short[] cellValues;
    private static byte comboCount, comboCountB;
    private static int playerLevel;
    private static int cursorValue;
    private static short[] pairs;
    private static int moveIndex;
    private static byte hintMode;
    private static boolean flagAc;
    private static int boardSize;
    private static int gameMode2;
    private static int layoutMode;
    private static int gameMode3;
    private static boolean firstPlayer;
    public static boolean flipped;
    private static byte[][] boardGrid;

    // Records the match between two teams and returns the first team's result: 3 win, 2 draw, 1 loss.
    private static byte evaluatePair(int cardA, int cardB) {
        // From level 19 in mode 4 the callers pass tile ids, not indexes; this turns each into its
        // position among the first 16 bonusIds entries. An id not found there is left as passed.
        if (playerLevel > 18 && gameMode2 == 4) {
            int foundA = 1;
            int foundB = 1;
            for (int idx = 0; idx < 16; ++idx) {
                if (foundA != 0 && GameCanvas.bonusIds[idx] == cardA) {
                    cardA = idx;
                    foundA = 0;
                }
                if (foundB != 0 && GameCanvas.bonusIds[idx] == cardB) {
                    cardB = idx;
                    foundB = 0;
                }
            }
        }
        // From level 15 in mode 4 a card is an index into bonusIds; the id stored there is what
        // gets compared with cursorValue and written to pairs.
        int tmp1 = (playerLevel > 14 && gameMode2 == 4) ? GameCanvas.bonusIds[cardA] : cardA;
        int tmp2 = (playerLevel > 14 && gameMode2 == 4) ? GameCanvas.bonusIds[cardB] : cardB;
        // A match involving cursorValue takes its score from GameState; every other match is
        // simulated in the else branch.
        if (tmp1 == GameCanvas.cursorValue || tmp2 == GameCanvas.cursorValue) {
            // Each move takes four shorts in pairs: the two ids, then the two scores. Here slot 2
            // always holds the score of the cursorValue side.
            GameCanvas.pairs[GameCanvas.moveIndex << 2] = (short)tmp1;
            GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 1] = (short)tmp2;
            // Bytes 5 and 6 of a cellStats row hold a signed 16-bit running difference, high byte
            // first. It is read, adjusted and written back in that byte order.
            short tmpShort = readShort(GameCanvas.cellStats[cardA], 5);
            int tmpInt;
            if (((playerLevel > 14 && gameMode2 == 4) ? GameCanvas.bonusIds[cardA] : cardA) == GameCanvas.cursorValue) {
                GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 2] = (short)GameState.scoreA.value; GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 3] = (short)GameState.scoreB.value;
                tmpInt = tmpShort + (GameState.scoreA.value - GameState.scoreB.value);
            }
            else {
                GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 3] = (short)GameState.scoreA.value; GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 2] = (short)GameState.scoreB.value;
                tmpInt = tmpShort + (GameState.scoreB.value - GameState.scoreA.value);
            }
            GameCanvas.cellStats[cardA][5] = (byte)(tmpInt >> 8); GameCanvas.cellStats[cardA][6] = (byte)(tmpInt);
            // Byte 7 accumulates the goals scored by that team.
            GameCanvas.cellStats[cardA][7] += (byte)(((playerLevel > 14 && gameMode2 == 4) ? GameCanvas.bonusIds[cardA] : cardA) == GameCanvas.cursorValue ? GameCanvas.comboCount : GameCanvas.comboCountB);
            tmpShort = readShort(GameCanvas.cellStats[cardB], 5);
            if (((playerLevel > 14 && gameMode2 == 4) ? GameCanvas.bonusIds[cardA] : cardA) == GameCanvas.cursorValue) { tmpInt = tmpShort + (GameState.scoreB.value - GameState.scoreA.value); }
            else { tmpInt = tmpShort + (GameState.scoreA.value - GameState.scoreB.value); }
            GameCanvas.cellStats[cardB][5] = (byte)(tmpInt >> 8); GameCanvas.cellStats[cardB][6] = (byte)(tmpInt);
            GameCanvas.cellStats[cardB][7] += (byte)(((playerLevel > 14 && gameMode2 == 4) ? GameCanvas.bonusIds[cardA] : cardA) == GameCanvas.cursorValue ? GameCanvas.comboCountB : GameCanvas.comboCount);
            // In mode 4 up to level 14 the caller manages moveIndex itself, so it is not advanced
            // here.
            if (GameCanvas.gameMode2 != 4 || GameCanvas.playerLevel > 14) {
                ++GameCanvas.moveIndex;
            }
            // In mode 3 from level 3 with firstPlayer set, the result follows only the sign of the
            // running difference. Zero or more counts as 3.
            if (GameCanvas.gameMode3 == 3 && GameCanvas.playerLevel >= 3 && GameCanvas.firstPlayer) {
                if (readShort(GameCanvas.cellStats[cardA], 5) >= 0) return 3;
                return 1;
            }
            // hintMode is the result for the cursorValue side; 4 - hintMode mirrors it for the
            // other side, so 3 and 1 swap and 2 stays 2.
            return (byte)(((playerLevel > 14 && gameMode2 == 4) ? GameCanvas.bonusIds[cardA] : cardA) == GameCanvas.cursorValue ? GameCanvas.hintMode : 4 - GameCanvas.hintMode);
        }
        else {
            int[] levels = new int[2];
            levels[0] = GameCanvas.cellStats[cardA][0]; levels[1] = GameCanvas.cellStats[cardB][0];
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
            if (GameCanvas.playerLevel > 2 && levelB == levelA) ++levelA;
            short tmpShort = readShort(GameCanvas.cellStats[cardA], 5);
            if (tmpIdx == 0) { tmpInt = tmpShort + (levelA - levelB); }
            else { tmpInt = tmpShort + (levelB - levelA); }
            GameCanvas.cellStats[cardA][5] = (byte)(tmpInt >> 8); GameCanvas.cellStats[cardA][6] = (byte)(tmpInt);
            GameCanvas.cellStats[cardA][7] += (tmpIdx == 0) ? levelA : levelB;
            tmpShort = readShort(GameCanvas.cellStats[cardB], 5);
            if (tmpIdx == 0) { tmpInt = tmpShort + (levelB - levelA); }
            else { tmpInt = tmpShort + (levelA - levelB); }
            GameCanvas.cellStats[cardB][5] = (byte)(tmpInt >> 8); GameCanvas.cellStats[cardB][6] = (byte)(tmpInt);
            GameCanvas.cellStats[cardB][7] += (tmpIdx == 0) ? levelB : levelA;
            // This is read before the pairs slots for moveIndex are overwritten below. It compares
            // the goal total already stored there with this match's total, inverted by flipped.
            // Comparison binds before ^.
            boolean nextTournament = GameCanvas.pairs[(GameCanvas.moveIndex << 2) | 2] + GameCanvas.pairs[(GameCanvas.moveIndex << 2) | 3] > ((byte)levelA + (byte)levelB) ^ GameCanvas.flipped;
            GameCanvas.pairs[GameCanvas.moveIndex << 2] = (short)((playerLevel > 14 && gameMode2 == 4) ? GameCanvas.bonusIds[cardA] : cardA);
            GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 1] = (short)((playerLevel > 14 && gameMode2 == 4) ? GameCanvas.bonusIds[cardB] : cardB);
            GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 2] = (short)((tmpIdx == 0) ? levelA : levelB);
            GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 3] = (short)((tmpIdx == 0) ? levelB : levelA);
            if (GameCanvas.gameMode2 != 4 || GameCanvas.playerLevel > 14) {
                ++GameCanvas.moveIndex;
            }
            if (GameCanvas.gameMode3 == 3 && GameCanvas.playerLevel >= 3 && GameCanvas.firstPlayer) {
                // When the running difference is exactly zero, nextTournament decides between 3
                // and 1.
                if (readShort(GameCanvas.cellStats[cardA], 5) > 0 || (readShort(GameCanvas.cellStats[cardA], 5) == 0 && nextTournament)) return 3;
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
        GameCanvas.moveIndex = 0;
        if (GameCanvas.playerLevel < 14) {
            // 112 shorts give 28 moves of four slots each: 7 groups of 4 moves.
            for (int idx = 0; idx < 112; ++idx) {
                GameCanvas.pairs[idx] = -1;
            }
            for (int row = 0; row < 8; ++row) { for (int col = 0; col < 8; ++col) {
                int ok = 1;
                // boardGrid[row][col] == playerLevel + 1 schedules row against col in this round.
                // The same pairing is then applied to each of the 7 groups of 8, where team index
                // is row + 8k.
                if (GameCanvas.boardGrid[row][col] == GameCanvas.playerLevel + 1) {
                    for (int k = 0; k < 7; ++k) {
                        // A -1 in cellValues marks an empty team slot. Such a pairing is parked in
                        // move 3 of its group and is not played.
                        if ((GameCanvas.cellValues[row + (k << 3)] == -1) || GameCanvas.cellValues[col + (k << 3)] == -1) {
                            if (row == 7) {
                                GameCanvas.pairs[4 * (3 + (k << 2))] = (short)(row + (k << 3)); GameCanvas.pairs[4 * (3 + (k << 2)) + 1] = (short)(col + (k << 3));
                                // Setting the points byte to -1 marks the team whose opponent is
                                // missing.
                                GameCanvas.cellStats[row + (k << 3)][1] = -1;
                            }
                            else if (col == 7) {
                                GameCanvas.pairs[4 * (3 + (k << 2))] = (short)(row + (k << 3)); GameCanvas.pairs[4 * (3 + (k << 2)) + 1] = (short)(col + (k << 3));
                                GameCanvas.cellStats[col + (k << 3)][1] = -1;
                            }
                            ok = 0;
                        }
                        else {
                            int reset = 0;
                            if (GameCanvas.pairs[GameCanvas.moveIndex << 2] != -1 && GameCanvas.pairs[(GameCanvas.moveIndex << 2) | 1] != -1) {
                                ++GameCanvas.moveIndex;
                                reset = 1;
                            }
                            byte result;
                            if ((result = evaluatePair(row + (k << 3), col + (k << 3))) > 0) {
                                // cellStats index 2, 3 and 4 count wins, draws and losses. 5 -
                                // result maps 3, 2, 1 to 2, 3, 4, and result + 1 gives the
                                // mirrored index for the second team.
                                ++GameCanvas.cellStats[row + (k << 3)][5 - result];
                                ++GameCanvas.cellStats[col + (k << 3)][result + 1];
                                // Points in byte 1: 3 for a win, 1 each for a draw.
                                if (result == 3) GameCanvas.cellStats[row + (k << 3)][1] += 3;
                                else if (result == 2) { ++GameCanvas.cellStats[row + (k << 3)][1]; ++GameCanvas.cellStats[col + (k << 3)][1]; }
                                else GameCanvas.cellStats[col + (k << 3)][1] += 3;
                            }
                            if (reset != 0) --GameCanvas.moveIndex;
                        }
                        // Stepping by 4 moves to the same offset in the next group. The % 4 below
                        // brings moveIndex back to the offset within a group.
                        GameCanvas.moveIndex += 4;
                    }
                    GameCanvas.moveIndex %= 4;
                    // Only a played pairing uses up an offset; a parked one leaves it free.
                    if (ok != 0) ++GameCanvas.moveIndex;
                }
            } }
        }
        else if (GameCanvas.playerLevel < 18) {
            // 4 groups of 4. At level 15 the pairings are 0-1 and 2-3, at 16 they are 0-2 and 1-3,
            // and at 17 they are 0-3 and 1-2.
            for (int idx = 0; idx < 4; ++idx) {
                byte r1 = evaluatePair((idx << 2), (idx << 2) + (GameCanvas.playerLevel  - 15) + 1);
                ++GameCanvas.cellStats[(idx << 2)][5 - r1];
                ++GameCanvas.cellStats[(idx << 2) + (GameCanvas.playerLevel  - 15) + 1][r1 + 1];
                if (r1 == 3) GameCanvas.cellStats[(idx << 2)][1] += 3;
                else if (r1 == 2) { ++GameCanvas.cellStats[(idx << 2)][1]; ++GameCanvas.cellStats[(idx << 2) + (GameCanvas.playerLevel  - 15) + 1][1]; }
                else GameCanvas.cellStats[(idx << 2) + (GameCanvas.playerLevel  - 15) + 1][1] += 3;
                byte r2 = evaluatePair((idx << 2) + (4 - (GameCanvas.playerLevel - 15)) / 2, (idx << 2) + 3 - (GameCanvas.playerLevel  - 15) / 2);
                ++GameCanvas.cellStats[(idx << 2) + (4 - (GameCanvas.playerLevel - 15)) / 2][5 - r2];
                ++GameCanvas.cellStats[(idx << 2) + 3 - (GameCanvas.playerLevel  - 15) / 2][r2 + 1];
                if (r2 == 3) GameCanvas.cellStats[(idx << 2) + (4 - (GameCanvas.playerLevel - 15)) / 2][1] += 3;
                else if (r2 == 2) { ++GameCanvas.cellStats[(idx << 2) + (4 - (GameCanvas.playerLevel - 15)) / 2][1]; ++GameCanvas.cellStats[(idx << 2) + 3 - (GameCanvas.playerLevel  - 15) / 2][1]; }
                else GameCanvas.cellStats[(idx << 2) + 3 - (GameCanvas.playerLevel  - 15) / 2][1] += 3;
            }
        }
        else if (GameCanvas.playerLevel < 22) {
            // flagAc starts true and is cleared when the cardIndexes[0] team wins its tie in this
            // round.
            GameCanvas.flagAc = true;
            // One knockout round: 8 matches at level 18, then 4, 2 and 1 at level 21.
            for (int idx = 0; idx < pow2(2, 21 - GameCanvas.playerLevel); ++idx) {
                // costTable2[n] is the offset of round n in boardTiles. The winner of match idx
                // goes to slot idx of the next round. Only a 3 advances the first team, so a draw
                // sends the second team on.
                if (evaluatePair(GameCanvas.boardTiles[GameCanvas.costTable2[GameCanvas.playerLevel - 18] + (idx << 1)], GameCanvas.boardTiles[GameCanvas.costTable2[GameCanvas.playerLevel - 18] + (idx << 1) + 1]) == 3) {
                    GameCanvas.boardTiles[GameCanvas.costTable2[GameCanvas.playerLevel - 17] + idx] = GameCanvas.boardTiles[GameCanvas.costTable2[GameCanvas.playerLevel - 18] + (idx << 1)];
                    if (GameCanvas.boardTiles[GameCanvas.costTable2[GameCanvas.playerLevel - 18] + (idx << 1)] == GameCanvas.cardIndexes[0]) GameCanvas.flagAc = false;
                }
                else {
                    GameCanvas.boardTiles[GameCanvas.costTable2[GameCanvas.playerLevel - 17] + idx] = GameCanvas.boardTiles[GameCanvas.costTable2[GameCanvas.playerLevel - 18] + (idx << 1) + 1];
                    if (GameCanvas.boardTiles[GameCanvas.costTable2[GameCanvas.playerLevel - 18] + (idx << 1) + 1] == GameCanvas.cardIndexes[0]) GameCanvas.flagAc = false;
                }
            }
        }
    }

    /**
     * Builds the pairs list for an opening round and finds the opponent of cardIndexes[0]. flipped
     * records which side of the pair it is on, relative to firstPlayer.
     */
    private static void setupOpening() {
        GameCanvas.moveIndex = 0;
        // 64 shorts clear 16 moves.
        for (int idx = 0; idx < 64; ++idx) {
            GameCanvas.pairs[idx] = -1;
        }
        if (GameCanvas.playerLevel < 3) {
            for (int idx = 0; idx < GameCanvas.boardSize >> 2; ++idx) {
                // At levels 0..2 each group of 4 plays offset level + 1, then the remaining two.
                // At level 0 that is 0-1 and 2-3.
                GameCanvas.pairs[GameCanvas.moveIndex << 2] = (short)(idx << 2); GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 1] = (short)((idx << 2) + GameCanvas.playerLevel + 1);
                ++GameCanvas.moveIndex;
                GameCanvas.pairs[GameCanvas.moveIndex << 2] = (short)((idx << 2) + (4 - GameCanvas.playerLevel) / 2); GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 1] = (short)((idx << 2) + 3 - GameCanvas.playerLevel / 2);
                ++GameCanvas.moveIndex;
            }
            for (int idx = 0; idx < GameCanvas.boardSize >> 1; ++idx) {
                // The search stops at the first match holding cardIndexes[0]. If none holds it,
                // cardIndexes[1] and flipped are left unchanged.
                if (GameCanvas.pairs[idx << 2] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pairs[(idx << 2) + 1]; GameCanvas.flipped = !GameCanvas.firstPlayer; return; }
                else if (GameCanvas.pairs[(idx << 2) + 1] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pairs[idx << 2]; GameCanvas.flipped = GameCanvas.firstPlayer; return; }
            }
        }
        else if (GameCanvas.playerLevel < 7) {
            // Levels 3..6 are knockout rounds of 8, 4, 2 and 1 matches, read from boardTiles at
            // costTable2[level - 3].
            for (int idx = 0; idx < pow2(2, 6 - GameCanvas.playerLevel); ++idx) {
                GameCanvas.pairs[GameCanvas.moveIndex << 2] = GameCanvas.boardTiles[GameCanvas.costTable2[GameCanvas.playerLevel - 3] + (idx << 1)];
                GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 1] = GameCanvas.boardTiles[GameCanvas.costTable2[GameCanvas.playerLevel - 3] + (idx << 1) + 1];
                if (GameCanvas.pairs[GameCanvas.moveIndex << 2] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 1]; GameCanvas.flipped = !GameCanvas.firstPlayer; }
                else if (GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 1] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pairs[GameCanvas.moveIndex << 2]; GameCanvas.flipped = GameCanvas.firstPlayer; }
                ++GameCanvas.moveIndex;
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
        GameCanvas.moveIndex = 0;
        for (int idx = 0; idx < (GameCanvas.boardSize << 1); ++idx) {
            GameCanvas.pairs[idx] = -1;
        }
        if (GameCanvas.playerLevel < 14) {
            for (int row = 0; row < 8; ++row) { for (int col = 0; col < 8; ++col) {
                int ok = 1;
                if (GameCanvas.boardGrid[row][col] == (GameCanvas.playerLevel + 1)) {
                    for (int k = 0; k < 7; ++k) {
                        // When count is 3 the pairing is stored normally even if a team is empty,
                        // since move 3 is the parking slot anyway.
                        if ((GameCanvas.cellValues[row + (k << 3)] != -1 && GameCanvas.cellValues[col + (k << 3)] != -1) || (count == 3)) {
                            int reset2 = 0;
                            // If the slot is already filled, the pairing goes into the next one
                            // for this group only; count is restored afterwards.
                            if (GameCanvas.pairs[count + (k << 2) << 2] != -1 && GameCanvas.pairs[(count + (k << 2) << 2) + 1] != -1) {
                                ++count;
                                reset2 = 1;
                            }
                            GameCanvas.pairs[count + (k << 2) << 2] = (short)(row + (k << 3)); GameCanvas.pairs[(count + (k << 2) << 2) + 1] = (short)(col + (k << 3));
                            if (GameCanvas.pairs[count + (k << 2) << 2] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pairs[(count + (k << 2) << 2) + 1]; GameCanvas.flipped = true; }
                            else if (GameCanvas.pairs[(count + (k << 2) << 2) + 1] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pairs[count + (k << 2) << 2]; GameCanvas.flipped = false; }
                            if (reset2 != 0) --count;
                        }
                        else {
                            // A pairing with an empty team goes to move 3 of group k, the same
                            // slot fillPairs parks it in.
                            GameCanvas.pairs[3 + (k << 2) << 2] = (short)(row + (k << 3)); GameCanvas.pairs[(3 + (k << 2) << 2) + 1] = (short)(col + (k << 3));
                            if (GameCanvas.pairs[3 + (k << 2) << 2] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pairs[(3 + (k << 2) << 2) + 1]; GameCanvas.flipped = true; }
                            else if (GameCanvas.pairs[(3 + (k << 2) << 2) + 1] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pairs[3 + (k << 2) << 2]; GameCanvas.flipped = false; }
                            ok = 0;
                        }
                    }
                    if (ok != 0) ++count;
                }
            } }
        }
        else if (GameCanvas.playerLevel == 14) {
            for (int idx = 0; idx < (GameCanvas.boardSize << 1); ++idx) {
                GameCanvas.pairs[idx] = -1;
            }
            for (int idx = 0; idx < 7; ++idx) {
                // Ranks each group of 8 by points (byte 1), then by running difference. The swap
                // sort keeps order, stats and scores aligned.
                byte[] stats = new byte[8]; short[] scores = new short[8];
                for (int j = 0; j < 8; ++j) { stats[j] = GameCanvas.cellStats[(idx << 3) + j][1]; scores[j] = readShort(GameCanvas.cellStats[(idx << 3) + j], 5); }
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
                if ((idx << 3) <= GameCanvas.cursorValue && GameCanvas.cursorValue <= (idx << 3) + 7) {
                    if (order[3] + (idx << 3) == GameCanvas.cursorValue ) {
                        // If the cursorValue team is third or fourth but level with second on both
                        // points and difference, it takes second place.
                        if (stats[3] == stats[1] && scores[3] == scores[1]) {
                            byte tmpByte = order[3];
                            order[3] = order[1]; order[1] = (byte)tmpByte;
                        }
                    }
                    else if (order[2] + (idx << 3) == GameCanvas.cursorValue ) {
                        if (stats[2] == stats[1] && scores[2] == scores[1]) {
                            byte tmpByte = order[2];
                            order[2] = order[1]; order[1] = (byte)tmpByte;
                        }
                    }
                    // flagAc is true when the cursorValue team is outside the top two and so goes
                    // out.
                    if (order[0] + (idx << 3) == GameCanvas.cursorValue  || order[1] + (idx << 3) == GameCanvas.cursorValue) GameCanvas.flagAc = false;
                    else GameCanvas.flagAc = true;
                }
                // The top two of group idx go to bonusIds 2*idx and 2*idx + 1.
                GameCanvas.bonusIds[idx << 1] = (short)(order[0] + (idx << 3));
                GameCanvas.bonusIds[(idx << 1) + 1] = (short)(order[1] + (idx << 3));
            }
            // Entries 14 and 15 are fixed to teams 56 and 57, outside the 7 groups.
            GameCanvas.bonusIds[14] = 56; GameCanvas.bonusIds[15] = 57;
            // Swaps the winners at 0, 2, 4 and 6 with the runners-up at 9, 11, 13 and 15.
            for (int idx = 0; idx < 4; ++idx) {
                short tmpShort = GameCanvas.bonusIds[idx << 1];
                GameCanvas.bonusIds[idx << 1] = GameCanvas.bonusIds[(idx << 1) + 8 + 1];
                GameCanvas.bonusIds[(idx << 1) + 8 + 1] = (short)tmpShort;
            }
            // All stats are cleared for the new stage. From here the rows are indexed by bonusIds
            // position, not by team.
            for (int idx = 0; idx < GameCanvas.cellStats.length; ++idx) { for (int j = 0; j < 8; ++j) {
                GameCanvas.cellStats[idx][j] = 0;
            } }
            for (int idx = 0; idx < GameCanvas.boardTiles.length; ++idx) {
                GameCanvas.boardTiles[idx] = -1;
            }
            for (int idx = 0; idx < 16; ++idx) {
                // Byte 0 holds the strength used by evaluatePair. It is -1 when the team slot is
                // empty.
                if (GameCanvas.cellValues[GameCanvas.bonusIds[idx]] == -1) GameCanvas.cellStats[idx][0] = -1;
                else GameCanvas.cellStats[idx][0] = GameCanvas.dataBlock[GameCanvas.cellValues[GameCanvas.bonusIds[idx]]];
            }
        }
        else if (GameCanvas.playerLevel > 14 && GameCanvas.playerLevel < 18) {
            // Same pairing pattern as in fillPairs for levels 15..17, mapped through bonusIds to
            // team ids.
            for (int idx = 0; idx < 4; ++idx) {
                GameCanvas.pairs[GameCanvas.moveIndex << 2] = GameCanvas.bonusIds[(idx << 2)];
                GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 1] = GameCanvas.bonusIds[(idx << 2) + (GameCanvas.playerLevel - 15) + 1];
                ++GameCanvas.moveIndex;
                GameCanvas.pairs[GameCanvas.moveIndex << 2] = GameCanvas.bonusIds[(idx << 2) + (4 - (GameCanvas.playerLevel - 15)) / 2];
                GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 1] = GameCanvas.bonusIds[(idx << 2) + 3 - (GameCanvas.playerLevel - 15) / 2];
                ++GameCanvas.moveIndex;
            }
            for (int idx = 0; idx < 8; ++idx) {
                if (GameCanvas.pairs[idx << 2] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pairs[(idx << 2) + 1]; GameCanvas.flipped = !GameCanvas.firstPlayer; return; }
                else if (GameCanvas.pairs[(idx << 2) + 1] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pairs[idx << 2]; GameCanvas.flipped = GameCanvas.firstPlayer; return; }
            }
        }
        else if (GameCanvas.playerLevel == 18) {
            // Ranks 4 groups of 4 by points, then by difference, with the same tie rule for the
            // cursorValue team.
            for (int idx = 0; idx < 4; ++idx) {
                byte[] stats = new byte[4]; short[] scores = new short[4];
                for (int j = 0; j < 4; ++j) { stats[j] = GameCanvas.cellStats[(idx << 2) + j][1]; scores[j] = readShort(GameCanvas.cellStats[(idx << 2) + j], 5); }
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
                    if (GameCanvas.bonusIds[(idx << 2) + j] == GameCanvas.cursorValue) {
                        if (GameCanvas.bonusIds[order[3] + (idx << 2)] == GameCanvas.cursorValue) {
                            if (stats[3] == stats[1] && scores[3] == scores[1]) {
                                byte tmpByte = order[3];
                                order[3] = order[1]; order[1] = (byte)tmpByte;
                            }
                        }
                        else if (GameCanvas.bonusIds[order[2] + (idx << 2)] == GameCanvas.cursorValue) {
                            if (stats[2] == stats[1] && scores[2] == scores[1]) {
                                byte tmpByte = order[2];
                                order[2] = order[1]; order[1] = (byte)tmpByte;
                            }
                        }
                        if (GameCanvas.bonusIds[order[0] + (idx << 2)] == GameCanvas.cursorValue  || GameCanvas.bonusIds[order[1] + (idx << 2)] == GameCanvas.cursorValue) GameCanvas.flagAc = false;
                        else GameCanvas.flagAc = true;
                    }
                }
                // The top two of each group are written to boardTiles. The base is 0 or 16,
                // depending on the parity of layoutMode.
                GameCanvas.boardTiles[(((GameCanvas.layoutMode % 2) << 4)) + (idx << 1)] = GameCanvas.bonusIds[order[0] + (idx << 2)];
                GameCanvas.boardTiles[(((GameCanvas.layoutMode % 2) << 4)) + (idx << 1) + 1] = GameCanvas.bonusIds[order[1] + (idx << 2)];
            }
            // Swaps entries 1 with 4 and 3 with 6, so each group winner meets a runner-up from
            // another group.
            for (int idx = 0; idx < 2; ++idx) {
                short tmpShort = GameCanvas.boardTiles[((GameCanvas.layoutMode % 2) << 4) + (idx << 1) + 1];
                GameCanvas.boardTiles[((GameCanvas.layoutMode % 2) << 4) + (idx << 1) + 1] = GameCanvas.boardTiles[((GameCanvas.layoutMode % 2) << 4) + (idx << 1) + 4];
                GameCanvas.boardTiles[((GameCanvas.layoutMode % 2) << 4) + (idx << 1) + 4] = (short)tmpShort;
            }
        }
        else if (GameCanvas.playerLevel < 22) {
            // Knockout rounds of 4, 2 and 1 matches at levels 19..21, read at costTable2[level -
            // 18].
            for (int idx = 0; idx < pow2(2, 21 - GameCanvas.playerLevel); ++idx) {
                GameCanvas.pairs[GameCanvas.moveIndex << 2] = GameCanvas.boardTiles[GameCanvas.costTable2[GameCanvas.playerLevel - 18] + (idx << 1)];
                GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 1] = GameCanvas.boardTiles[GameCanvas.costTable2[GameCanvas.playerLevel - 18] + (idx << 1) + 1];
                if (GameCanvas.pairs[GameCanvas.moveIndex << 2] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 1]; GameCanvas.flipped = !GameCanvas.firstPlayer; }
                else if (GameCanvas.pairs[(GameCanvas.moveIndex << 2) + 1] == GameCanvas.cardIndexes[0]) { GameCanvas.cardIndexes[1] = GameCanvas.pairs[GameCanvas.moveIndex << 2]; GameCanvas.flipped = GameCanvas.firstPlayer; }
                ++GameCanvas.moveIndex;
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
        GameCanvas.playerLevel = 0;
        for (int rowIdx = 0; rowIdx < GameCanvas.cellStats.length; ++rowIdx) { for (int colIdx = 0; colIdx < 8; ++colIdx) {
            GameCanvas.cellStats[rowIdx][colIdx] = 0;
        } }
        for (int idx = 0; idx < GameCanvas.boardTiles.length; ++idx) {
            GameCanvas.boardTiles[idx] = -1;
        }
    }

}
