package game3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏的画布类，负责绘制游戏画面。
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Holds "state"; this file never reads it, so its meaning is set elsewhere.
     */
    public static int state;
    public static int option = 1;
    private static int tick = 0;
    private static Graphics graphics;
    public static String[] texts;
    public static int screen;
    public static int nextScreen = 101;
    private static Image roundIcons;
    private static int counter;
    private static int menuIndex = 0;
    private static int menuTop = 0;
    private static int scrollY = 0;
    private static int selectedItem = -1;
    private static int viewWidth;
    private static int viewHeight;
    private static int footerY;
    private static byte[][][] tableCache;
    private static int[] resultHolder = new int[1];
    private static int blinkTimer;
    private static int groupIndex;
    private static int listOffset;
    private static int timeSettingIndex = 1;
    private static int[] selectedTeams = new int[2];
    private static int difficulty = 2;
    public static int cursorX = 5;
    public static int columnsLimit = 5;
    private static String[] teamNames;
    public static int gameSetting;
    private static byte[] matchMinutes;
    private static int matchDurationMs;
    private static byte[][] standings;
    private static short[] bracket;
    private static short[] bracketLayout;
    private static short[] teamMap;
    private static short[] teamIds;
    private static byte[] savedFlags;
    private static short[] seasonStats;
    private static short[] matchStats;
    private static short[] awardStats;
    private static int matchDay;
    private static int playerTeam;
    private static byte savedMode;
    private static boolean halfTimeReached;
    private static int teamCount;
    private static int stageType;
    private static int bracketPage;
    private static int groupSizeIndex;
    private static int competition;
    private static boolean matchInProgress;
    private static int savedScoreA;
    private static int savedScoreB;
    private static int unlockMask;
    private static final int[] groupSizes;
    private static RecordStore recordStore;
    private static byte[] saveBuffer;
    private static boolean gameLoaded;
    private static byte[][] fixtures;
    private static byte[] roundResults;

    /**
     * 绘制小组积分榜。
     */
    private static void drawGroupTable() {
        int rowCount = 0;
        switch (stageType) {
            case 1:
                rowCount = 4;
                break;
            case 2:
                // Competition 5 takes its group size from groupSizes. Otherwise a group holds half
                // of all teams.
                rowCount = competition == 5 ? groupSizes[groupSizeIndex] : teamCount >> 1;
                break;
            case 4:
                // stageType 4 shows groups of 8 up to match day 14 and groups of 4 after that.
                rowCount = matchDay > 14 ? 4 : 8;
                break;
            default:
                break;
        }
        // The special two-row view for group index 7 applies only while the group stage of
        // stageType 4 is still running.
        if (groupIndex == 7 && matchDay <= 14 && stageType == 4) {
            drawFrameBox(6, 55, 223, 159, 4, 7104883);
            drawFilledBox(6, 55, 223, 129, 4, 13816534, true);
            int frames = sprites.AnimationBank.instance.getFrameCount(16);
            sprites.AnimationBank.instance.drawFrame(graphics, 16, tick % frames, 17, 193, 0, 0);
            sprites.AnimationBank.instance.drawFrame(graphics, 14, 0, 58, 195, 0, 0);
            drawTitleBar(120, 197, 72, 1, 0);
            drawText(graphics, texts[431], 120, 196, 1, 2, 4);
            for (int row = 0; row < 2; row++) {
                drawTeamFlag(graphics, teamIds[row + 56], 27, 96 + row * 21);
                drawText(graphics, texts[431], 123, 96 + row * 21 + 3, 2, 2, 4);
            }
        } else {
            byte[] order = new byte[rowCount];
            for (int i = 0; i < rowCount; i++) {
                order[i] = (byte) i;
            }
            byte[] points = new byte[rowCount];
            short[] goalDiff = new short[rowCount];
            for (int i = 0; i < rowCount; i++) {
                // standings rows for group g run from g*rowCount; column 1 holds points, and bytes
                // 5-6 hold the goal difference.
                points[i] = standings[groupIndex * rowCount + i][1];
                goalDiff[i] = readShort(standings[groupIndex * rowCount + i], 5);
            }
            // 按积分、再按净胜球排序
            for (int i = 0; i < rowCount; i++) {
                for (int j = i + 1; j < rowCount; j++) {
                    if (points[i] < points[j] || points[i] == points[j] && goalDiff[i] < goalDiff[j]) {
                        byte pointsTmp = points[i];
                        points[i] = points[j];
                        points[j] = (byte) pointsTmp;
                        byte orderTmp = order[i];
                        order[i] = order[j];
                        order[j] = (byte) orderTmp;
                        short diffTmp = goalDiff[i];
                        goalDiff[i] = goalDiff[j];
                        goalDiff[j] = (short) diffTmp;
                    }
                }
            }
            graphics.setClip(0, 0, 240, 320);
            drawFrameBox(6, 55, 223, 159, 4, 7104883);
            drawFilledBox(6, 55, 223, 129, 4, 13816534, true);
            if (matchDay > 0 && (matchDay != 15 || stageType != 4)) {
                footerY = 297;
            }
            int frames = sprites.AnimationBank.instance.getFrameCount(16);
            sprites.AnimationBank.instance.drawFrame(graphics, 16, tick % frames, 17, 193, 0, 0);
            sprites.AnimationBank.instance.drawFrame(graphics, 14, 0, 58, 195, 0, 0);
            drawText(graphics, new StringBuffer().append(texts[competition > 3 && competition < 6 ? 29 : 209]).append(" ")
                    .append((char) (65 + groupIndex)).toString(), 120, 197, 1, 2, 4);
            if (rowCount != 4 || groupSizes[groupSizeIndex] != 4 && competition == 5) {
                drawScrollArrows(120, 121, 60, 0);
            }
            if (competition != 5) {
                drawTitleBar(120, 197, 72, 1, 0);
            }
            graphics.setColor(0);
            for (int column = 0; column < 6; column++) {
                drawText(graphics, texts[column + 203], 69 + column * 27, 74, 1, 2, 5);
            }
            if (stageType == 2 && blinkTimer == 1) {
                for (int i = 0; i < rowCount; i++) {
                    if (playerTeam == order[i] && competition != 5) {
                        listOffset = i;
                        break;
                    }
                }
                // Clamp so a full window of 4 rows stays inside the group.
                if (listOffset > rowCount - 4) {
                    listOffset = rowCount - 4;
                }
            }
            if (stageType == 4 && blinkTimer == 1 && matchDay < 15) {
                for (int i = 0; i < rowCount; i++) {
                    // This reads order[i + listOffset] while searching. A listOffset left over
                    // from before can make the index run past rowCount.
                    if (groupIndex * rowCount + order[i + listOffset] == playerTeam) {
                        listOffset = i;
                        break;
                    }
                }
                if (listOffset > rowCount - 4 && groupIndex == 0 && rowCount != 4) {
                    listOffset = rowCount - 4;
                } else if (listOffset > rowCount - 5 && groupIndex != 0 && rowCount != 4) {
                    listOffset = rowCount - 5;
                }
            }
            if (screen == 126 && (listOffset == 0 || listOffset == 1)) {
                graphics.setColor(0);
                // On screen 126 the top two places get a highlight, shortened by listOffset. For
                // example, offset 1 leaves one row: 21*1+1 = 22 px.
                graphics.fillRect(10, 92, 220, 21 * (2 - listOffset) + 1);
                graphics.setColor(16776960);
                graphics.fillRect(11, 93, 218, 21 * (2 - listOffset) - 1);
            }
            for (int row = 0; row < 4; row++) {
                int y = 96 + row * 21 + 3;
                // After match day 14, competitions 6 and above map each group row through teamMap
                // to the team's flag id. The player's row blinks every 5 ticks.
                if (matchDay > 14 && competition >= 6
                        || groupIndex * rowCount + order[row + listOffset] == playerTeam && blinkTimer % 10 >= 5) {
                    if (matchDay > 14 && competition >= 6
                            && (teamMap[groupIndex * rowCount + order[row + listOffset]] != playerTeam || blinkTimer % 10 < 5)) {
                        drawTeamFlag(graphics, teamIds[teamMap[groupIndex * rowCount + order[row + listOffset]]], 27, y - 4);
                    }
                } else {
                    drawTeamFlag(graphics, teamIds[groupIndex * rowCount + order[row + listOffset]], 27, y - 4);
                }
                graphics.setClip(0, 0, 240, 240);
                graphics.setColor(16777215);
                if (screen == 126 && row < 2) {
                    graphics.fillRect(51, y - 3, 178, 14);
                } else {
                    graphics.fillRect(51, y - 3, 179, 14);
                }
                // Displayed rank is 1-based and includes the scroll offset.
                drawText(graphics, new StringBuffer().append("").append(row + 1 + listOffset).toString(), 69, y - 1, 2, 2, 4);
                for (int column = 1; column < 5; column++) {
                    drawText(graphics, new StringBuffer().append("")
                                    .append(standings[groupIndex * rowCount + order[row + listOffset]][column]).toString(),
                            69 + column * 27, y - 1, 2, 2, 4);
                }
                short diff = readShort(standings[groupIndex * rowCount + order[row + listOffset]], 5);
                drawText(graphics, new StringBuffer().append("").append(diff).toString(), 204, y - 1, 2, 2, 4);
            }
        }
    }

    /**
     * 绘制淘汰赛对阵图。
     */
    private static void drawBracket() {
        int page = bracketPage % 2;
        // Top y of the bracket column, centred on y=160. Page 0 has 8 slots 25 px apart, so
        // 160-0-8-7*25/2-7 = 58 (7*25/2 is 87 in integer division). Page 1 has 4 slots 50 px
        // apart, so 160-20-8-3*50/2-7 = 50.
        int top = 160 - page * 20 - 8 - (8 / (page + 1) - 1) * (25 + page * 25) / 2 - 7;
        // Page 0 lists 8 ties per side and page 1 lists 4. The right-hand team of a tie sits that
        // same count of slots further on in bracket, and page 1 starts at index 16 (page << 4).
        for (int slot = 0; slot < 8 / (page + 1); slot++) {
            int y = top + (page == 1 ? 20 : 7) + slot * (25 + page * 25);
            int leftX = 25 + page * 10;
            graphics.setClip(0, 0, 240, 320);
            drawText(graphics, teamNames[teamIds[bracket[(page << 4) + slot]]], leftX - 18, y + 3, 2, 1, 4);
            // The player's own team (selectedTeams[0]) blinks: its flag is skipped for 5 of every
            // 10 blinkTimer ticks.
            if (bracket[(page << 4) + slot] != selectedTeams[0] || blinkTimer % 10 < 5) {
                drawTeamFlag(graphics, teamIds[bracket[(page << 4) + slot]], leftX + 10, y);
            }
            int rightX = 211 - page * 10;
            graphics.setClip(0, 0, 240, 320);
            drawText(graphics, teamNames[teamIds[bracket[(page << 4) + slot + 8 / (page + 1)]]], rightX - 1, y + 3, 2, 1, 4);
            if (bracket[(page << 4) + slot + 8 / (page + 1)] != selectedTeams[0] || blinkTimer % 10 < 5) {
                drawTeamFlag(graphics, teamIds[bracket[(page << 4) + slot + 8 / (page + 1)]], rightX - 30, y);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        // Connector lines are drawn from the outermost round (level 4) in to the final (level 1).
        // Page 1 has no level-4 round, so that level is skipped there.
        for (int level = 4; level > 0; level--) {
            if (bracketPage != 1 || level != 4) {
                // 2 << (level - 1) branches: level 4 gives 16, level 1 gives 2.
                for (int branch = 0; branch < 2 << level - 1; branch++) {
                    // direction makes the two-pixel-thick horizontal stroke grow down for branches
                    // 0 and 1 of each group of four, and up for branches 2 and 3. This keeps
                    // paired lines from overlapping.
                    int direction = branch % 4 <= 1 ? 1 : -1;
                    int side = branch % 2;
                    int sign = (side << 1) - 1;
                    // A line lights up only when the round it leads to has been reached.
                    // Competitions above 5 count knockout rounds from match day 15, so the first
                    // 15 match days belong to the group stage.
                    if ((competition > 5 ? matchDay - 15 : matchDay) > 6 - level) {
                        if (level == 1) {
                            if (bracket[side + 28] == selectedTeams[0]) {
                                graphics.setColor(16723968);
                            } else {
                                graphics.setColor(16776960);
                            }
                        } else if (bracket[((4 - level) * (10 - 2 * (4 - level)) << 1) + side * bracketLayout[level - 1] + branch / 2]
                                == selectedTeams[0]) {
                            graphics.setColor(16723968);
                        } else {
                            graphics.setColor(16776960);
                        }
                    } else {
                        graphics.setColor(3368550);
                    }
                    int rowUnits = 10 * (bracketLayout[4 - level] - 1) + branch / 2 * bracketLayout[4 + (4 - level)];
                    int nextRowUnits = 10 * (bracketLayout[4 - (level - 1)] - 1)
                            + branch / 2 / 2 * bracketLayout[4 + (4 - (level - 1))];
                    // Converts layout units to pixels at a scale of 25/18 (units*25*10/18/10). For
                    // example, 18 units give 25 px.
                    int lineY = rowUnits * 25 * 10 / 18 / 10;
                    int nextLineY = nextRowUnits * 25 * 10 / 18 / 10;
                    for (int thickness = 0; thickness < 2; thickness++) {
                        graphics.drawLine(25 + side * 186 - sign * 35 - 10 * (4 - level) * sign + sign,
                                top + 16 + lineY + thickness * direction,
                                25 + side * 186 - sign * 35 - 10 * (4 - level + 1) * sign,
                                top + 16 + lineY + thickness * direction);
                    }
                    if (level != 1) {
                        // A vertical link lights up only if the team in the next round's slot is
                        // the one that came from this branch, and only once that next round has
                        // been played.
                        if (bracket[16 + (4 - level) * (10 - 2 * (4 - level)) + side * bracketLayout[level - 2] + branch / 2 / 2]
                                == bracket[((4 - level) * (10 - 2 * (4 - level)) << 1) + side * bracketLayout[level - 1] + branch / 2]
                                && (competition > 5 ? matchDay - 15 : matchDay) > 6 - level + 1) {
                            if (bracket[16 + (4 - level) * (10 - 2 * (4 - level)) + side * bracketLayout[level - 2] + branch / 2 / 2]
                                    == selectedTeams[0]) {
                                graphics.setColor(16723968);
                            } else {
                                graphics.setColor(16776960);
                            }
                        } else {
                            graphics.setColor(3368550);
                        }
                        for (int thickness = 0; thickness < 2; thickness++) {
                            graphics.drawLine(25 + side * 186 - sign * 35 - 10 * (4 - level + 1) * sign + thickness * sign,
                                    top + 16 + lineY,
                                    25 + side * 186 - sign * 35 - 10 * (4 - level + 1) * sign + thickness * sign,
                                    top + 16 + nextLineY);
                        }
                    }
                }
            }
        }
        int trophyY = top + 16 + 10 * (bracketLayout[3] - 1) * 25 * 10 / 18 / 10 - 11;
        // Chooses the trophy frame per competition. Indexing the array goes out of bounds for
        // competition outside 0..7.
        int iconIndex = (new int[]{4, 4, 1, 2, 3, 2, 1, 1})[competition];
        graphics.setClip(110, trophyY, 20, 22);
        // roundIcons is a strip of 20 px frames; the clip shows only frame iconIndex.
        graphics.drawImage(roundIcons, 110 - iconIndex * 20, trophyY, 0);
        graphics.setClip(0, 0, 240, 320);
        footerY = 297;
    }

    /**
     * 读取或保存解锁信息。
     */
    private static void accessLockInfo(boolean save) {
        try {
            byte[] data = new byte[9];
            // The store is created on first use. On the first load (no records) the current
            // unlockMask is written as record 1, so later saves can call setRecord(1).
            recordStore = RecordStore.openRecordStore("lockinfo", true);
            if (save) {
                for (int i = 0; i < 9; i++) {
                    // Each of the 9 unlock bits is stored as one byte, 1 or 0. When reading, any
                    // byte other than 1 counts as locked.
                    if ((unlockMask & 1 << i) != 0) {
                        data[i] = 1;
                    } else {
                        data[i] = 0;
                    }
                }
                // setRecord needs record 1 to exist already. If no load has run first, the
                // exception is caught and the save is silently lost.
                recordStore.setRecord(1, data, 0, data.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, data, 0);
                unlockMask = 0;
                for (int i = 0; i < 9; i++) {
                    if (data[i] == 1) {
                        unlockMask |= 1 << i;
                    }
                }
            } else {
                for (int i = 0; i < 9; i++) {
                    if ((unlockMask & 1 << i) != 0) {
                        data[i] = 1;
                    } else {
                        data[i] = 0;
                    }
                }
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * True for every value except 0 and 2.
     */
    private static boolean isNonDefault(int value) {
        if (value != 0 && value != 2) {
            return true;
        }
        return false;
    }

    /**
     * 把当前游戏状态写入存档缓冲区。
     */
    private static void fillSaveBuffer() {
        // Row count must agree with the loader in accessRecord. Competitions 5 and above store 58
        // standings rows, the rest store 32.
        int rows = competition >= 5 ? 58 : 32;
        saveBuffer[0] = (byte) matchDay;
        saveBuffer[1] = (byte) playerTeam;
        saveBuffer[2] = (byte) teamCount;
        for (int i = 0; i < rows; i++) {
            // Each standings row is 8 bytes, placed from offset 3. With 32 rows the block ends at
            // 3+256 = 259; with 58 rows it ends at 467.
            System.arraycopy(standings[i], 0, saveBuffer, 3 + (i << 3), 8);
        }
        int offset = 3 + (rows << 3);
        for (int i = 0; i < 32; i++) {
            // Shorts are written low byte first, and the loader rebuilds them in the same order.
            saveBuffer[offset + (i << 1)] = (byte) bracket[i];
            saveBuffer[offset + (i << 1) + 1] = (byte) (bracket[i] >> 8);
        }
        offset += 64;
        saveBuffer[offset++] = (byte) timeSettingIndex;
        saveBuffer[offset++] = (byte) gameSetting;
        for (int i = 0; i < rows; i++) {
            saveBuffer[offset + (i << 1)] = (byte) teamIds[i];
            saveBuffer[offset + (i << 1) + 1] = (byte) (teamIds[i] >> 8);
        }
        int pos = offset + (rows << 1);
        // The field order from here on is the save format. fillSaveBuffer and the loader in
        // accessRecord must change together.
        saveBuffer[pos++] = (byte) (halfTimeReached ? 1 : 0);
        saveBuffer[pos++] = savedMode;
        saveBuffer[pos++] = (byte) (matchInProgress ? 1 : 0);
        saveBuffer[pos++] = (byte) savedScoreA;
        saveBuffer[pos++] = (byte) savedScoreB;
        for (int i = 0; i < 10; i++) {
            saveBuffer[pos + i] = savedFlags[i];
        }
        pos += 10;
        for (int i = 0; i < 16; i++) {
            saveBuffer[pos + (i << 1)] = (byte) seasonStats[i];
            saveBuffer[pos + (i << 1) + 1] = (byte) (seasonStats[i] >> 8);
        }
        pos += 32;
        for (int i = 0; i < 16; i++) {
            saveBuffer[pos + (i << 1)] = (byte) matchStats[i];
            saveBuffer[pos + (i << 1) + 1] = (byte) (matchStats[i] >> 8);
        }
        pos += 32;
        for (int i = 0; i < 11; i++) {
            saveBuffer[pos + (i << 1)] = (byte) awardStats[i];
            saveBuffer[pos + (i << 1) + 1] = (byte) (awardStats[i] >> 8);
        }
        pos += 22;
        // Only competitions above 5 append teamMap, as one byte per entry, so values must fit in a
        // signed byte.
        if (competition > 5) {
            for (int i = 0; i < 16; i++) {
                saveBuffer[pos + i] = (byte) teamMap[i];
            }
        }
    }

    /**
     * 保存或加载游戏存档。
     */
    private static void accessRecord(boolean save, String storeName) {
        try {
            if (competition <= 3) {
                // Size for 32 rows: 3+256+64+2+64+5+10+32+32+22 = 490. For 58 rows:
                // 3+464+64+2+116+5+10+86 = 750, plus 16 teamMap bytes for competition 6 and above
                // = 766. Competition 5 uses 766 but fills only 750.
                saveBuffer = new byte[490];
            } else if (competition < 5) {
                saveBuffer = new byte[490];
            } else {
                saveBuffer = new byte[766];
            }
            recordStore = RecordStore.openRecordStore(storeName, true);
            // Save overwrites record 1 when the store already has records, and adds it on the
            // first save.
            if (save) {
                if (recordStore.getNumRecords() > 0) {
                    fillSaveBuffer();
                    recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                } else {
                    fillSaveBuffer();
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, saveBuffer, 0);
                matchDay = saveBuffer[0];
                // Restores the player's team and the highlighted team (selectedTeams[0]) together,
                // so the blink and colour code matches the loaded save.
                selectedTeams[0] = playerTeam = saveBuffer[1];
                teamCount = saveBuffer[2];
                int rows = competition >= 5 ? 58 : 32;
                for (int i = 0; i < rows; i++) {
                    System.arraycopy(saveBuffer, 3 + (i << 3), standings[i], 0, 8);
                }
                int offset = 3 + (rows << 3);
                for (int i = 0; i < 32; i++) {
                    bracket[i] = (short) (saveBuffer[offset + (i << 1)] & 0xff);
                    bracket[i] |= (short) (saveBuffer[offset + (i << 1) + 1] << 8 & 0xff00);
                }
                offset += 64;
                timeSettingIndex = saveBuffer[offset++];
                // Duration is derived from the saved index, so matchMinutes must already be set
                // and the index must stay in range. For example, 3 minutes give 180000 ms.
                matchDurationMs = matchMinutes[timeSettingIndex] * 60 * 1000;
                gameSetting = saveBuffer[offset++];
                for (int i = 0; i < rows; i++) {
                    teamIds[i] = (short) (saveBuffer[offset + (i << 1)] & 0xff);
                    teamIds[i] |= (short) (saveBuffer[offset + (i << 1) + 1] << 8 & 0xff00);
                }
                int pos = offset + (rows << 1);
                halfTimeReached = saveBuffer[pos++] == 1;
                savedMode = saveBuffer[pos++];
                matchInProgress = saveBuffer[pos++] == 1;
                savedScoreA = saveBuffer[pos++];
                savedScoreB = saveBuffer[pos++];
                for (int i = 0; i < 10; i++) {
                    savedFlags[i] = saveBuffer[pos + i];
                }
                pos += 10;
                for (int i = 0; i < 16; i++) {
                    seasonStats[i] = (short) (saveBuffer[pos + (i << 1)] & 0xff);
                    seasonStats[i] |= (short) (saveBuffer[pos + (i << 1) + 1] << 8 & 0xff00);
                }
                pos += 32;
                for (int i = 0; i < 16; i++) {
                    matchStats[i] = (short) (saveBuffer[pos + (i << 1)] & 0xff);
                    matchStats[i] |= (short) (saveBuffer[pos + (i << 1) + 1] << 8 & 0xff00);
                }
                pos += 32;
                for (int i = 0; i < 11; i++) {
                    awardStats[i] = (short) (saveBuffer[pos + (i << 1)] & 0xff);
                    awardStats[i] |= (short) (saveBuffer[pos + (i << 1) + 1] << 8 & 0xff00);
                }
                pos += 22;
                if (competition > 5) {
                    for (int i = 0; i < 16; i++) {
                        // Read as a signed byte, the same way it was written.
                        teamMap[i] = (short) saveBuffer[pos + i];
                    }
                }
                // Fixtures are not saved. For competitions above 3 they are rebuilt from the
                // restored teamCount and settings. This must run after teamCount is read.
                if (competition > 3) {
                    allocateFixtures();
                    if (competition == 5) {
                        buildGroupRoundRobin();
                    } else {
                        buildRoundRobin();
                    }
                }
                // A load resets these UI and difficulty values to their defaults rather than
                // restoring them.
                cursorX = 5;
                columnsLimit = 5;
                difficulty = 2;
                gameLoaded = true;
            }
            recordStore.closeRecordStore();
            // saveBuffer is released after each access; fillSaveBuffer relies on accessRecord
            // allocating it first.
            saveBuffer = null;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void allocateFixtures() {
        int rows;
        int columns;
        if (competition == 5) {
            rows = groupSizes[groupSizeIndex];
            columns = groupSizes[groupSizeIndex];
        } else {
            // Competitions 6 and above always use 8×8 fixtures. Otherwise the size is half of
            // teamCount, so teamCount should be even.
            rows = competition >= 6 ? 8 : teamCount >> 1;
            columns = competition >= 6 ? 8 : teamCount >> 1;
        }
        fixtures = new byte[rows][columns];
        // One result byte per team.
        roundResults = new byte[teamCount];
    }

    private static void resetStandings() {
        matchDay = 0;
        for (int team = 0; team < teamCount; team++) {
            for (int column = 0; column < 8; column++) {
                standings[team][column] = 0;
            }
        }
    }

    /**
     * 生成循环赛赛程表。
     */
    private static void buildRoundRobin() {
        // Fixture matrix: cell [a][b] with a<b holds the round in which a plays b. When stageType
        // is 4, cell [b][a] holds the return round, offset by size-1. size must not exceed the
        // rows allocated in allocateFixtures.
        int size = stageType == 4 ? 8 : teamCount >> 1;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                fixtures[row][column] = 0;
            }
        }
        for (byte team = 1; team < size; team++) {
            // Team 0 meets team k in round k.
            fixtures[0][team] = team;
            if (stageType == 4) {
                fixtures[team][0] = (byte) (team + size - 1);
            }
        }
        for (byte team = 1; team < size - 1; team++) {
            for (int opponent = team + 1; opponent < size; opponent++) {
                // Starts from the round after the previous row's pairing with this opponent,
                // wrapping into 1..size-1, then steps past any round this team already plays
                // against an earlier row. Example with size 4: row 0 is 1,2,3. Row 1 meets 2 in
                // round 3 and 3 in round 1. Row 2 meets 3 in round 2 (found after wrapping past
                // round 1).
                byte round = (byte) (fixtures[team - 1][opponent] + 1);
                boolean found = false;
                while (!found) {
                    if (round > size - 1) {
                        round -= size - 1;
                    }
                    boolean taken = false;
                    // Rounds are checked only against column "team" in earlier rows, meaning the
                    // matches this team already has. A loop that finds no free round does not end.
                    for (int previous = 0; previous < team; previous++) {
                        if (fixtures[previous][team] == round) {
                            taken = true;
                            round++;
                            break;
                        }
                    }
                    if (!taken) {
                        found = true;
                    }
                }
                fixtures[team][opponent] = round;
                if (stageType == 4) {
                    fixtures[opponent][team] = (byte) (round + size - 1);
                }
            }
        }
    }

    /**
     * 生成小组赛（主客场）赛程表。
     */
    private static void buildGroupRoundRobin() {
        // Same scheme as buildRoundRobin, but the return leg (round + size - 1) is always filled,
        // giving 2*(size-1) rounds. For example, size 4 gives 6 rounds.
        int size = groupSizes[groupSizeIndex];
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                fixtures[row][column] = 0;
            }
        }
        for (byte team = 1; team < size; team++) {
            fixtures[0][team] = team;
            fixtures[team][0] = (byte) (team + size - 1);
        }
        for (byte team = 1; team < size - 1; team++) {
            for (int opponent = team + 1; opponent < size; opponent++) {
                byte round = (byte) (fixtures[team - 1][opponent] + 1);
                boolean found = false;
                while (!found) {
                    if (round > size - 1) {
                        round -= size - 1;
                    }
                    boolean taken = false;
                    for (int previous = 0; previous < team; previous++) {
                        if (fixtures[previous][team] == round) {
                            taken = true;
                            round++;
                            break;
                        }
                    }
                    if (!taken) {
                        found = true;
                    }
                }
                fixtures[team][opponent] = round;
                fixtures[opponent][team] = (byte) (round + size - 1);
            }
        }
    }
}
