package game3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Fills cellValues for the board. refill false with 32 or 56 cells builds a fresh layout;
     * otherwise only cells still holding -1 are filled. Always ends by setting filledCount to
     * boardSize.
     */
    private static void setupBoard(boolean refill, int cellCount) {
        if(!refill && cellCount == 32) {
            for(int i = 0; i < cellCount; ++i) {
                cellValues[i] = (short)i;
            }

            // A 32-cell board is the identity layout, so the cursor cell index equals the tile
            // value read from tileData3.
            cursorValue = cardIndexes[0] = tileData3[cursorRow][cursorCol];
        } else if(!refill && cellCount == 56) {
            int deckPos = 2;
            // 56 cells plus two extra slots, indices 56 and 57, which the bonus layout treats as
            // special cursor values.
            cellValues = new short[cellCount + 2];

            for(int i = 0; i < cellCount + 2; ++i) {
                cellValues[i] = -1;
            }

            for(int i = 0; i < cellCount + 2; ++i) {
                // Every eighth slot is left empty except the one at index 7, since (i + 1) / 8 is
                // 1 only for i from 7 to 14. With 58 slots, indices 15, 23, 31, 39, 47 and 55 stay
                // -1.
                if((i + 1) / 8 != 1 && (i + 1) % 8 == 0) {
                    cellValues[i] = -1;
                } else {
                    short card;
                    // A -1 in deckOrder is skipped by retrying the same slot with the next deck
                    // position. If all 52 deck positions were -1 this loop would never end.
                    if((card = deckOrder[deckPos]) == -1) {
                        --i;
                    } else {
                        cellValues[i] = card;
                    }

                    // deckOrder is read as a ring of 52, starting at position 2.
                    if(++deckPos >= 52) {
                        deckPos -= 52;
                    }
                }
            }

            // The cursor becomes the slot index holding the tile at cursorRow/cursorCol, not the
            // tile value. If several slots match, the last one wins.
            for(int i = 0; i < cellValues.length; ++i) {
                if(cellValues[i] == tileData3[cursorRow][cursorCol]) {
                    cardIndexes[0] = i;
                    cursorValue = i;
                }
            }

            // Cursor on one of the two extra slots switches to the 16-cell bonus layout and sets
            // playerLevel to 15.
            if(cursorValue == 56 || cursorValue == 57) {
                // pick two distinct cells per row for the bonus layout
                for(int i = 0; i < 7; ++i) {
                    // Row 0 draws from 0..7 and rows 1..6 from i*8 + 0..6, so column 7 of those
                    // rows, which is kept empty, is never picked. For example, row 2 gives a value
                    // between 16 and 22.
                    bonusIds[i << 1] = (short)(i == 0?randomRange(0, 7):randomRange(0, 6) + (i << 3));
                    bonusIds[(i << 1) + 1] = (short)(i == 0?randomRange(0, 7):randomRange(0, 6) + (i << 3));
                    // Equal picks redo the same row, so each row contributes two distinct cells.
                    if(bonusIds[i << 1] == bonusIds[(i << 1) + 1]) {
                        --i;
                    }
                }

                bonusIds[14] = 56;
                bonusIds[15] = 57;
                playerLevel = 15;

                // Swaps even slots 0, 2, 4, 6 with odd slots 9, 11, 13, 15, mixing the order of
                // the first and second halves.
                for(int i = 0; i < 4; ++i) {
                    short swap = bonusIds[i << 1];
                    bonusIds[i << 1] = bonusIds[(i << 1) + 8 + 1];
                    bonusIds[(i << 1) + 8 + 1] = swap;
                }

                for(int i = 0; i < cellStats.length; ++i) {
                    for(int j = 0; j < 8; ++j) {
                        cellStats[i][j] = 0;
                    }
                }

                for(int i = 0; i < boardTiles.length; ++i) {
                    boardTiles[i] = -1;
                }

                // cellStats row i describes bonus slot i, taking its first byte from dataBlock at
                // the card value, or -1 for an empty cell.
                for(int i = 0; i < 16; ++i) {
                    if(cellValues[bonusIds[i]] == -1) {
                        cellStats[i][0] = -1;
                    } else {
                        // dataBlock must be loaded before this point, because the null check and
                        // load happen only later in this method.
                        cellStats[i][0] = dataBlock[cellValues[bonusIds[i]]];
                    }
                }
            }
        } else if(gameMode3 == 5) {
            int scan = 0;

            for(int i = 0; i < cellCount; ++i) {
                if(cellValues[i] == -1) {
                    // scan runs over 0..63, two 32-tile blocks of 4 rows by 8 columns starting at
                    // minCol. For example, scan 40 maps to row 1, column minCol + 8 + 0.
                    short candidate = tileData3[scan % 32 / 8][minCol + 8 * (scan / 32) + scan % 32 % 8];

                    // advance until a tile is found that is not already on the board
                    boolean taken;
                    do {
                        taken = false;

                        for(int j = 0; j < cellCount; ++j) {
                            // A candidate is rejected if it is -1 or already on the board. If
                            // every one of the 64 tiles is rejected, this loop never ends.
                            if(cellValues[j] == candidate || candidate == -1) {
                                ++scan;
                                taken = true;
                                scan %= 64;
                                candidate = tileData3[scan % 32 / 8][minCol + 8 * (scan / 32) + scan % 32 % 8];
                                break;
                            }
                        }
                    } while(taken);

                    cellValues[i] = candidate;
                }
            }

            // Only on a board that has never been filled is a random cursor chosen.
            if(filledCount == 0) {
                cursorValue = randomRange(0, cellCount - 1);
            }
        } else {
            for(int i = 0; i < (cellCount == 56?cellCount + 2:cellCount); ++i) {
                if(cellValues[i] == -1) {
                    if(cellCount == 56 && (i + 1) / 8 != 1 && (i + 1) % 8 == 0) {
                        cellValues[i] = -1;
                    } else {
                        int available = 0;

                        // Counts the non-empty tiles in columns minCol up to, but not including,
                        // maxCol. Indexing below uses maxCol - minCol + 1 columns, so the count
                        // and the pick range use different widths.
                        for(int col = minCol; col < maxCol; ++col) {
                            for(int row = 0; row < 4; ++row) {
                                if(tileData3[row][col] != -1) {
                                    ++available;
                                }
                            }
                        }

                        // Modes above 5 widen the random range by 8 beyond the tiles counted.
                        if(gameMode3 > 5) {
                            available += 8;
                        }

                        int pick = randomRange(0, available - 1);
                        // pick is read row-major over a 4-row window that is maxCol - minCol + 1
                        // wide.
                        short candidate = tileData3[pick / (maxCol - minCol + 1)][minCol + pick % (maxCol - minCol + 1)];

                        // advance until a tile is found that is not already on the board
                        boolean taken;
                        do {
                            taken = false;

                            for(int j = 0; j < (cellCount == 56?cellCount + 2:cellCount); ++j) {
                                if(cellValues[j] == candidate || candidate == -1) {
                                    ++pick;
                                    taken = true;
                                    // Wraps pick to the 4 * width window. The shift binds after
                                    // the subtraction and addition.
                                    pick %= maxCol - minCol + 1 << 2;
                                    candidate = tileData3[pick / (maxCol - minCol + 1)][minCol + pick % (maxCol - minCol + 1)];
                                    break;
                                }
                            }
                        } while(taken);

                        cellValues[i] = candidate;
                    }
                }
            }

            if(filledCount == 0) {
                if(gameMode3 > 5) {
                    int pick;
                    // Redraws while the pick lands on column 7 of any row but the first, keeping
                    // the cursor off the empty slots. It may land on 56 or 57.
                    for(pick = randomRange(0, cellCount + 1); pick / 8 != 0 && pick % 8 == 7; pick = randomRange(0, cellCount + 1)) {
                        ;
                    }

                    cursorValue = pick;
                } else {
                    cursorValue = randomRange(0, cellCount - 1);
                }
            }

            // Same bonus setup as the fresh 56-cell path.
            if(cursorValue == 56 || cursorValue == 57) {
                // pick two distinct cells per row for the bonus layout
                for(int i = 0; i < 7; ++i) {
                    bonusIds[i << 1] = (short)(i == 0?randomRange(0, 7):randomRange(0, 6) + (i << 3));
                    bonusIds[(i << 1) + 1] = (short)(i == 0?randomRange(0, 7):randomRange(0, 6) + (i << 3));
                    if(bonusIds[i << 1] == bonusIds[(i << 1) + 1]) {
                        --i;
                    }
                }

                bonusIds[14] = 56;
                bonusIds[15] = 57;
                playerLevel = 15;

                for(int i = 0; i < 4; ++i) {
                    short swap = bonusIds[i << 1];
                    bonusIds[i << 1] = bonusIds[(i << 1) + 8 + 1];
                    bonusIds[(i << 1) + 8 + 1] = swap;
                }

                for(int i = 0; i < cellStats.length; ++i) {
                    for(int j = 0; j < 8; ++j) {
                        cellStats[i][j] = 0;
                    }
                }

                for(int i = 0; i < boardTiles.length; ++i) {
                    boardTiles[i] = -1;
                }

                for(int i = 0; i < 16; ++i) {
                    if(cellValues[bonusIds[i]] == -1) {
                        cellStats[i][0] = -1;
                    } else {
                        cellStats[i][0] = dataBlock[cellValues[bonusIds[i]]];
                    }
                }
            }
        }

        // The bonus layout has already filled cellStats, so the plain per-cell fill runs only
        // outside it.
        if(cursorValue != 56 && cursorValue != 57) {
            if(dataBlock == null) {
                loadTextData();
            }

            // In gameMode2 4, the two extra slots also get stats.
            for(int i = 0; i < (gameMode2 == 4?boardSize + 2:boardSize); ++i) {
                if(cellValues[i] == -1) {
                    cellStats[i][0] = -1;
                } else {
                    cellStats[i][0] = dataBlock[cellValues[i]];
                }
            }
        }

        loadLabels();
        filledCount = boardSize;
    }

    private static void clearBuffers() {
        for(int i = 0; i < lockCells.length; ++i) {
            lockCells[i] = 0;
        }

        for(int i = 0; i < counts.length; ++i) {
            counts[i] = 0;
        }

        for(int i = 0; i < extraCounts.length; ++i) {
            extraCounts[i] = 0;
        }

        for(int i = 0; i < bonusRates.length; ++i) {
            bonusRates[i] = 0;
        }

    }

    /**
     * Builds three value lists for the cursor's group, each a [value, cell<<8 | column] pair,
     * sorted highest first.
     */
    private static void buildEntries() {
        int rowCount;
        if(gameMode3 > 3) {
            if(gameMode3 < 5) {
                rowCount = boardSize >> 1;
            } else if(gameMode3 == 5) {
                rowCount = boardSizes[levelIndex];
            } else if(playerLevel > 14) {
                rowCount = 16;
            } else {
                rowCount = boardSize;
            }
        } else {
            rowCount = boardSize;
        }

        // Only modes 4 and 5 split the board into groups. Elsewhere groupSize 0 makes every
        // cellStats index independent of cursor.
        int groupSize = gameMode3 > 3 && gameMode3 < 6?rowCount:0;
        int selected = cursorValue;
        if(playerLevel > 14 && gameMode2 == 4) {
            for(int i = 0; i < 16; ++i) {
                if(bonusIds[i] == cursorValue) {
                    selected = i;
                }
            }
        }

        boolean showSelected = true;
        if(groupSize != 0 && gameMode3 != 5) {
            selected = cursorValue % groupSize;
            // The selected cell's extra rows appear only when the viewed group, cursor, holds it.
            showSelected = cursor == cursorValue / groupSize;
        }

        int[] sizes = new int[3];
        // Two entries per cell, plus 19 extra rows for the selected cell when it is shown.
        sizes[0] = (rowCount << 1) + (showSelected?19:0);
        sizes[1] = rowCount + (showSelected?20:0);
        sizes[2] = 10 + (showSelected?11:0);
        entries = new short[3][][];
        entries[0] = new short[sizes[0]][2];
        entries[1] = new short[sizes[1]][2];
        entries[2] = new short[sizes[2]][2];
        if(playerLevel == 15 && gameMode3 > 5) {
            for(byte i = 0; i < 21; ++i) {
                lockCells[i] = 0;
                lockCells[i] = 0;
            }

            for(byte i = 0; i < 11; ++i) {
                extraCounts[i] = 0;
            }
        }

        // entry layout: [0] is the value, [1] holds the cell index in the high byte
        for(int i = 0; i < sizes[0]; ++i) {
            // Entries before the selected cell map straight to cells. Those after it are shifted
            // by one cell (i + 2 >> 1), so the selected cell's own pair is left out.
            if(i >> 1 < selected || !showSelected) {
                if(i % 2 == 0) {
                    // Splits the stat at index 7 into two parts whose sum is the original. For
                    // example, 10 gives 3 + 1 = 4 and 3.
                    entries[0][i][0] = (short)(cellStats[cursor * groupSize + (i >> 1)][7] / 3 + cellStats[cursor * groupSize + (i >> 1)][7] % 3);
                    entries[0][i][1] = 10;
                } else {
                    entries[0][i][0] = (short)(cellStats[cursor * groupSize + (i >> 1)][7] / 3);
                    entries[0][i][1] = 9;
                }

                entries[0][i][1] = (short)(entries[0][i][1] | i >> 1 << 8);
            } else if(i >> 1 < selected || i >= (rowCount << 1) - 2) {
                if(i >= (rowCount << 1) - 2) {
                    entries[0][i][1] = (short)(i - ((rowCount << 1) - 2));
                    entries[0][i][1] = (short)(entries[0][i][1] | selected << 8);
                    entries[0][i][0] = lockCells[i - (rowCount << 1) + 2];
                }
            } else {
                if(i % 2 == 0) {
                    entries[0][i][0] = (short)(cellStats[cursor * groupSize + (i + 2 >> 1)][7] / 3 + cellStats[cursor * groupSize + (i + 2 >> 1)][7] % 3);
                    entries[0][i][1] = 10;
                } else {
                    entries[0][i][0] = (short)(cellStats[cursor * groupSize + (i + 2 >> 1)][7] / 3);
                    entries[0][i][1] = 9;
                }

                entries[0][i][1] = (short)(entries[0][i][1] | i + 2 >> 1 << 8);
            }
        }

        for(byte i = 0; i < sizes[1]; ++i) {
            if(i >= selected && showSelected) {
                if(i >= selected && i < rowCount - 1) {
                    // In modes above 5 below level 15, column-7 cells after the first row are
                    // skipped and left as zeros.
                    if(playerLevel >= 15 || (i + 1) / 8 == 0 || (i + 1) % 8 != 7 || gameMode3 <= 5) {
                        entries[1][i][1] = (short)findFrame(i + 1);
                        entries[1][i][1] = (short)(entries[1][i][1] | i + 1 << 8);
                        // Takes half of the cell's first list value, rounded up.
                        entries[1][i][0] = (short)(entries[0][i + 1 << 1][0] / 2 + entries[0][i + 1 << 1][0] % 2);
                    }
                } else if(i >= rowCount - 1) {
                    entries[1][i][1] = (short)(i - (rowCount - 1));
                    entries[1][i][1] = (short)(entries[1][i][1] | selected << 8);
                    entries[1][i][0] = counts[i - (rowCount - 1)];
                }
            } else if(playerLevel >= 15 || i / 8 == 0 || i % 8 != 7 || gameMode3 <= 5) {
                entries[1][i][1] = (short)findFrame(i);
                entries[1][i][1] = (short)(entries[1][i][1] | i << 8);
                entries[1][i][0] = (short)(entries[0][i << 1][0] / 2 + entries[0][i << 1][0] % 2);
            }
        }

        for(int list = 0; list < 3; ++list) {
            if(list == 2) {
                int source = 0;
                if(playerLevel == 16 && gameMode3 > 5) {
                    for(byte i = 0; i < 10; ++i) {
                        bonusRates[i] = (byte)(randomRange(-1, 1) * 100);
                    }
                }

                for(byte i = 0; i < sizes[2]; ++i) {
                    if(i < 10) {
                        // Ratings are shown as value/100, so 800 plus a rate of -100, 0 or 100
                        // gives 7.00, 8.00 or 9.00.
                        entries[2][i][0] = (short)(bonusRates[i] + 800);
                        if(i == 5) {
                            source = 0;
                        }

                        // skip entries that belong to the selected cell
                        while((entries[i < 5?0:1][source][1] >> 8 & 255) == selected) {
                            ++source;
                        }

                        entries[2][i][1] = entries[i < 5?0:1][source][1];
                        ++source;
                    } else {
                        entries[2][i][1] = (short)(i - 10);
                        entries[2][i][1] = (short)(entries[2][i][1] | selected << 8);
                        entries[2][i][0] = extraCounts[i - 10];
                    }
                }
            }

            // sort each list by value, highest first
            for(int i = 0; i < sizes[list]; ++i) {
                for(int j = i + 1; j < sizes[list]; ++j) {
                    // Selection sort by value. Swaps whole pair references, so each value keeps
                    // its own index word.
                    if(entries[list][i][0] < entries[list][j][0]) {
                        short[] swap = entries[list][i];
                        entries[list][i] = entries[list][j];
                        entries[list][j] = swap;
                    }
                }
            }
        }

    }

    /**
     * Draws four rows of the list chosen by stepCount2, where 1 to 3 select entries 0 to 2,
     * starting at focusIndex. focusIndex + 3 must stay within that list.
     */
    private static void paintScreen() {
        int rowCount;
        if(gameMode3 > 3) {
            if(gameMode3 < 5) {
                rowCount = boardSize >> 1;
            } else if(gameMode3 == 5) {
                rowCount = boardSizes[levelIndex];
            } else if(playerLevel > 14) {
                rowCount = 16;
            } else {
                rowCount = boardSize;
            }
        } else {
            rowCount = boardSize;
        }

        int groupSize = gameMode3 > 3 && gameMode3 < 6?rowCount:0;
        drawOutline(6, 55, 223, 159, 4, 7104883);
        drawPanelBox(6, 85, 223, 129, 4, 13816534, true);
        drawLabelButton(17, 64, texts[245 + stepCount2 - 1], 1, 1, false);
        // This condition is never true for an int, so this block never runs.
        if(gameMode3 > 3 && gameMode3 < 4) {
            ((Actor)null).advanceFrame();
            drawItemAt(120, 191, 72, 1);
        }

        drawItemAt(120, 150, 62, focusIndex > 0 && focusIndex < 6?0:(focusIndex <= 0?6:5));
        String[] headers = new String[]{texts[242], texts[244], texts[248 + stepCount2 - 1]};
        hintTextId = 297;

        for(int i = 0; i < 3; ++i) {
            drawString(graphics, headers[i], 69 + i * 61, 103, 1, 2, 6);
        }

        for(int line = 0; line < 4; ++line) {
            int cellIndex = entries[stepCount2 - 1][line + focusIndex][1] >> 8 & 255;
            int shownCell;
            if(playerLevel > 14 && gameMode3 > 5) {
                shownCell = bonusIds[cursor * groupSize + cellIndex];
            } else {
                shownCell = cursor * groupSize + cellIndex;
            }

            // the selected cell blinks
            if(shownCell != cursorValue || animFrame % 10 < 5) {
                int shownCard;
                if(playerLevel > 14 && gameMode3 > 5) {
                    shownCard = cellValues[bonusIds[cursor * groupSize + cellIndex]];
                } else {
                    shownCard = cellValues[cursor * groupSize + cellIndex];
                }

                drawCardHighlight(graphics, shownCard, 27, 93 + line * 21 + 29);
            }

            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.fillRect(51, 93 + line * 21 + 29 + 1, 179, 12);
            drawString(graphics, "" + (line + 1 + focusIndex), 69, 96 + line * 21 + 29, 2, 2, 4);
            short card;
            if(playerLevel > 14 && gameMode3 > 5) {
                card = cellValues[bonusIds[cursor * groupSize + cellIndex]];
            } else {
                card = cellValues[cursor * groupSize + cellIndex];
            }

            // Each card has 21 nine-byte records starting at offset 3328. The entry's column picks
            // the record.
            int record = card * 21 + (entries[stepCount2 - 1][line + focusIndex][1] & 255);
            String name = readString(readShort(dataBlock, 3328 + record * 9), (dataBlock[3328 + record * 9 + 2] & 255) >> 4);
            drawString(graphics, "" + name, 130, 96 + line * 21 + 29, 2, 2, 4);
            String value = "" + entries[stepCount2 - 1][line + focusIndex][0];
            if(stepCount2 == 3) {
                // shown with two decimal places
                int fraction = entries[stepCount2 - 1][line + focusIndex][0] % 100;
                // A single-digit fraction is zero-padded, so 805 shows as 8.05. A negative value
                // would show a negative fraction.
                value = "" + (entries[stepCount2 - 1][line + focusIndex][0] / 100 + "." + (fraction / 10 == 0?"0":"") + fraction);
            }

            drawString(graphics, value, 191, 96 + line * 21 + 29, 2, 2, 4);
        }

    }

    public static int level = 0;
    private static Graphics graphics;
    public static String[] texts;
    private static short[][] tileData3;
    private static int cursorRow;
    private static int cursorCol;
    private static int blockCol;
    private static int minCol;
    private static int maxCol;
    public static int frameDelay = 101;
    private static int pageIndex2 = 0;
    private static Image backgroundImage;
    private static int idleScreen = frameDelay;
    private static int lastKey = -1;
    private static int hintTextId;
    private static String statusText2 = "";
    private static byte[][][] tileData;
    private static int animFrame;
    private static int cursor;
    private static int focusIndex;
    private static int[] cardIndexes = new int[2];
    static boolean paused = false;
    private static boolean blinkOn;
    private static byte[] dataBlock;
    private static byte[][] cellStats;
    private static short[] boardTiles;
    private static short[] bonusIds;
    private static short[] cellValues;
    private static byte[] bonusRates;
    private static short[][][] entries;
    private static short[] lockCells;
    private static short[] counts;
    private static short[] extraCounts;
    private static int playerLevel;
    private static int stepCount2;
    private static int cursorValue;
    private static int boardSize;
    private static int gameMode2;
    private static int filledCount;
    private static int levelIndex;
    private static int gameMode3;

    private static final int[] boardSizes;
}
