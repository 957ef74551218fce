package game3;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int level;
	
    public static long frameTime = 0L;
	
    public static int mode = 1;
	
    private static Graphics graphics;
	
    public static String[] texts;
	
    private static int[][] grid;
	
    private static Car actor;
	
    private static short[][] tileData3;
	
    private static int blockRow;
	
    private static int[] scratch = new int[4];
	
    public static int screen;
	
    public static int frameDelay = 101;
	
    private static int bestScore;
	
    private static boolean dirty4;
	
    private static Image titleImage;
	
    private static Image bgImage;
	
    private static Image bannerImage;
	
    private static Image background;
	
    private static Image cursorOn;
	
    private static Image cardsImage;
	
    private static boolean firstEntry = true;
	
    private static boolean soundOn2 = false;
	
    private static int lastKey = -1;
	
    private static int focusSlot;
	
    private static StringBuffer textBuffer = new StringBuffer();
	
    private static int[] costs = {60, 65, 70, 75, 80, 85, 90, 95};
	
    public static int selectedIndex = -1;
	/**
	 * Slot assignments, 21 per team.
	 */
    public static byte[] saveData;
	
    public static byte choiceIndices[];
	
    public static byte baseCounts[] = { 3,3 };
	
    private static byte[] flagBuf = new byte[6];
	
    private static byte[] initialVisualRecord;
	
    private static int hoverIndex = 0;
	
    private static int hintX = 0;
	
    private static int hintWidth = 0;
	
    private static boolean clipEnabled = false;
	
    private static int clipLeft;
	
    private static int clipRight;
	
    private static byte[][][] tileData;
	
    public static int cursor2 = 0;
	
    private static byte layer = 0;
	
    private static int alarmTicks = 0;
	
    private static int boardY = 0;
	
    private static int animFrame;
	
    private static int cursor;
	
    private static int focusIndex;
	
    private static int dirtyIndex;
	
    private static int cardIndexes[] = new int[2];
	
    private static boolean busy = false;
	
    private static boolean isActive = false;
	
    public static int minutes;
	
    private static boolean busy2;
	
    private static boolean loaded;
	
    private static boolean debugEnabled;
	
    private static byte[] indexTableA;
	
    private static byte[] indexTableB;
	
    static String itemNames[];
	
    public static String[][] cardNames;
	/**
	 * Made up of blocks of 14 bytes per card.
	 */
    public static byte itemTable[];
	
    private static byte[] cardTable;
	
    private static byte[] costTable2;
	
    private static short[] rowSizes;
	
    private static short[] cellValues;
	
    private static int gameMode2;

	private static void loadSection(byte[] data, int section)
    {
        // The data starts with a short count N followed by N shorts of section offsets, so section
        // content begins at 2 + 2*N; with N = 8 that is byte 18.
        int index = 2 + (readShort(data, 0) << 1);
        if(section != 0)
            index += readShort(data, 2 + (section - 1 << 1));
        if(section == 0)
        {
            byte byte0;
            // Counts are read as signed bytes, so a count byte of 0x80 or above is negative and
            // the array allocation throws NegativeArraySizeException.
            tileData = new byte[byte0 = data[index++]][][];
            for(int j = 0; j < byte0; j++)
            {
                byte byte1;
                tileData[j] = new byte[byte1 = data[index++]][];
                for(int k = 0; k < byte1; k++)
                {
                    // Each tile record is a fixed 8 bytes copied as a block, so index advances by
                    // exactly 8 per record.
                    tileData[j][k] = new byte[8];
                    System.arraycopy(data, index, tileData[j][k], 0, 8);
                    index += 8;
                }
            }

        } else
        if(section == 1)
        {
            byte byte2;
            tileData3 = new short[byte2 = data[index++]][];
            for(int l = 0; l < byte2; l++)
            {
                short word0;
                // Inner lengths in this section are shorts, not bytes, so each row may hold more
                // than 127 values; every value takes 2 bytes.
                tileData3[l] = new short[word0 = readShort(data, index)];
                index += 2;
                for(int j1 = 0; j1 < word0; j1++)
                {
                    tileData3[l][j1] = readShort(data, index);
                    index += 2;
                }

            }

        } else
        if(section >= 2 && section <= 7)
        {
            byte byte3;
            // Sections 2 to 7 share one layout, a byte length then that many raw bytes; 6 and 7
            // are read but their result is dropped by the early returns.
            byte abyte0[] = new byte[byte3 = data[index++]];
            System.arraycopy(data, index, abyte0, 0, byte3);
            if(section == 2)
                indexTableA = abyte0;
            else
            if(section == 3)
                indexTableB = abyte0;
            else
            if(section == 4)
                cardTable = abyte0;
            else
            if(section == 5)
                costTable2 = abyte0;
            else
            if(section == 6)
                return;
            if(section == 7)
                return;
        } else
        if(section == 8)
        {
            byte byte4;
            // Row sizes are stored as a byte count followed by that many shorts.
            rowSizes = new short[byte4 = data[index++]];
            for(int i1 = 0; i1 < byte4; i1++)
            {
                rowSizes[i1] = readShort(data, index);
                index += 2;
            }

        }
    }

private static int readCount(DataInputStream stream) throws IOException
{
    // Reads an unsigned 16-bit little-endian value; masking each byte with 0xFF stops sign
    // extension, so bytes 0x34, 0x12 give 0x1234 and 0xFF, 0xFF give 65535 rather than -1.
    return stream.readByte() & 0xFF | (stream.readByte() & 0xFF) << 8;
}

private static int readInt(DataInputStream stream) throws IOException
{
    // Reads a 32-bit little-endian int from four unsigned bytes; the top byte shifted by 24 sets
    // the sign, so 0xFF in the last byte gives a negative result.
    return stream.readByte() & 0xFF | (stream.readByte() & 0xFF) << 8 | (stream.readByte() & 0xFF) << 16 | (stream.readByte() & 0xFF) << 24;
}

private static int computeLayout(int a, int b, int c, int d, boolean flag)
    {
        if(isHeld(a) || isHeld(b))
        {
            // Adding d before the modulo keeps the result non-negative when stepping back from 0,
            // so with c = 0 and d = 5 a back press gives (0 - 1 + 5) % 5 = 4, wrapping to the last
            // entry.
            c = c + (isHeld(a) ? -1 : 1) + d;
            c %= d;
            // Only a step that actually moved the value sets isActive, and only when the caller
            // asks for it; isActive is never cleared here.
            if(flag)
                isActive = true;
        }
        return c;
    }

private static void drawTitle(String text)
    {
        graphics.setClip(0, 0, 240, 320);
        if(screen != 113)
        {
            drawOutline(6, 77, 226, 160, 4, 0x6C6973);
            drawPanelBox(6, 77, 226, 160, 4, 0xD2D2D6, true);
        }
        graphics.setClip(6, 93, 226, 138);
        graphics.setColor(0xFFFFFF);
        // hoverIndex is the text's vertical scroll position, lowered by 2 pixels per call.
        int i = drawTextBlockStyled(text, screen != 121 ? 120 : 24, hoverIndex, 12, screen != 121 ? 2 : 1, 0, -1, false, true);
        hoverIndex -= 2;
        // Once the last of the i lines (12 pixels each) has scrolled above the panel top at 77,
        // scrolling restarts at 247, just below the panel bottom.
        if(hoverIndex + i * 12 < 77)
            hoverIndex = 247;
	}

	private static void paintBoard() {
        int i1 = 76;
        if(isActive)
        {
            drawPanelBox(6, 35, 124, 14, 4, 0xD2D2D6, false);
            if(background != null)
                drawCardFace(graphics, gameMode2 == 0 ? cardIndexes[0] : (int) cellValues[cardIndexes[0]], 9, 37);
            else
                drawCardImage(0, 9, 37, 0);
            drawString(graphics, itemNames[0], 34, 39, 1, 1, 5);
            drawOutline(2, 71, 132, 197, 4, 0x6C6973);
            graphics.setColor(0xE6E6EA);
            graphics.fillRect(6, 74, 129, 196);
            int k = countLines("99%", 2);
            // Eleven rows are drawn starting at focusSlot; rows past index 10 belong to the second
            // group of slots and get a grey band.
            for(int k2 = focusSlot; k2 < focusSlot + 11; k2++)
            {
                graphics.setClip(0, 0, 240, 320);
                if(k2 > 10)
                {
                    graphics.setColor(0xA5A5A7);
                    graphics.setColor(0xA5A5A7);
                    graphics.fillRect(6, i1 - 3, 129, 17);
                } else
                if(GameState.world.units[k2].hidden == 1)
                {
                    graphics.setColor(0x737373);
                    graphics.fillRect(6, i1 - 3, 129, 17);
                }
                if(screen == 51)
                {
                    int j3 = 0;
                    int l3 = 0;
                    int j4 = 0;
                    if(k2 == lastKey)
                    {
                        j4 = 0xFF4E6A;
                        l3 = 0x750013;
                        j3 = 0xE10024;
                    } else
                    if(k2 == cursor && (!firstEntry || busy))
                    {
                        j4 = 0xFEA063;
                        l3 = 0x943C02;
                        j3 = 0xFF6C0C;
                    }
                    if(j3 != 0)
                    {
                        graphics.setColor(j4);
                        graphics.drawLine(6, i1 - 3, 134, i1 - 3);
                        graphics.setColor(l3);
                        graphics.drawLine(6, (i1 - 3) + 18 - 2, 134, (i1 - 3) + 18 - 2);
                        graphics.setColor(j3);
                        graphics.fillRect(6, i1 - 2, 129, 15);
                    }
                }
                // Slot values are kept modulo 42, so values 42 and above map back into the same
                // 0-41 card name and item range.
                int j5 = saveData[k2] % 42;
                String s = "";
                if(k2 >= 11)
                    for(int j6 = 0; j6 < 4; j6++)
                    {
                        // A zero in the low three bits of byte 7 selects text 225; otherwise the
                        // bit for j6 picks text 225 + j6. With j6 == 0 the shift amount is -1,
                        // which Java masks to 31, so that test reads bit 31 of a sign-extended
                        // byte.
                        if((itemTable[0 + k2 * 14 + 7] & 7) == 0 && j6 == 0)
                        {
                            s = texts[225];
                            break;
                        }
                        if((itemTable[0 + k2 * 14 + 7] & 1 << j6 - 1) != 0)
                        {
                            s = texts[j6 + 225];
                            break;
                        }
                    }
                else
                    s = texts[225 + GameState.sides[0].units[k2].type];
                int k6 = 5;
                if(k2 == lastKey)
                    k6 = 2;
                else
                if(k2 == cursor && (!firstEntry || busy))
                    k6 = 1;
                else
                if(k2 > 10)
                    k6 = 6;
                else
                if(GameState.world.units[k2].hidden == 1)
                    k6 = 0;
                drawString(graphics, s, 7, i1 + 1, 2, 1, k6);
                drawString(graphics, cardNames[0][j5], 27, i1 + 1, 2, 1, k6);
                textBuffer.delete(0, textBuffer.length());
                if(k2 < 11)
                {
                    int k5;
                    // The percentage is 99 minus half of power clamped to 0-99, so power 99 shows
                    // 50% and power 0 shows 99%; single digits get a leading zero so the
                    // right-aligned column stays even.
                    if((k5 = 99 - (saveData[k2] <= 10 ? clamp(GameState.world.units[k2].power, 0, 99) >> 1 : 0)) < 10)
                        textBuffer.append('0');
                    textBuffer.append(k5);
                    textBuffer.append("%");
                } else
                if(busy)
                    textBuffer.append("--%");
                else
                    textBuffer.append("99%");
                drawString(graphics, textBuffer.toString(), 133, i1 + 1, 2, 4, k6);
                int l5 = 136 - k - 6 - 12;
                // i1 is moved up a pixel for the icon cell and moved back after it, so row spacing
                // stays at 18.
                i1--;
                graphics.setClip(l5, i1, 12, 12);
                graphics.setColor(0);
                graphics.fillRect(l5, i1, 12, 12);
                byte byte0 = itemTable[0 + j5 * 14 + 4];
                if(k2 < 11 && saveData[k2] < 11 && GameState.world.units[k2].marks > 0)
                {
                    // The icon strip holds 12-pixel frames stacked vertically, and shifting the
                    // draw y by -12*n inside a 12x12 clip shows frame n; marks choose frame 4 or
                    // 5, item byte 4 chooses frames 0 to 3.
                    graphics.drawImage(cardsImage, l5, i1 - 12 * (GameState.world.units[k2].marks <= 1 ? 4 : 5), 20);
                } else
                if(byte0 == 0)
                    graphics.drawImage(cardsImage, l5, i1, 20);
                else
                if(byte0 == 1)
                    graphics.drawImage(cardsImage, l5, i1 - 12, 20);
                else
                if(byte0 == 2)
                    graphics.drawImage(cardsImage, l5, i1 - 24, 20);
                else
                    graphics.drawImage(cardsImage, l5, i1 - 36, 20);
                i1++;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFFFFFF);
                graphics.drawLine(6, (i1 + 18) - 4, 134, (i1 + 18) - 4);
                i1 += 18;
            }

            graphics.setColor(0xFFFFFF);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawLine(25, 74, 25, 269);
            int i6 = 136 - k - 7 - 12;
            graphics.drawLine(i6, 74, i6, 269);
            int l6 = 136 - k - 6;
            graphics.drawLine(l6, 74, l6, 269);
            graphics.setClip(0, 0, 240, 320);
            drawOutline(143, 71, 91, 197, 4, 0x6C6973);
            drawPanelBox(147, 75, 83, bgImage.getHeight(), 4, 0xEAE6EA, false);
            // Scales the image width by 320/256 and height by 281/256; for a 64x64 image that
            // gives 80 by 70.
            int i7 = bgImage.getWidth() * 320 >> 8;
            int j7 = bgImage.getHeight() * 281 >> 8;
            setRect((384 - i7) / 2, (77 - j7) + bgImage.getHeight(), i7, j7);
            graphics.drawImage(bgImage, 192, 77, 17);
        }
        for(int l = 0; l < 11; l++)
        {
            int i3 = 0;
            Unit unit;
            int j4 = (unit = GameState.sides[0].units[l]).type;
            computeCursorPos(0, -(-(16) + (unit.tileX + 16) / 2 << 5), unit.tileY << 5);
            if(GameState.world.units[l].hidden == 0)
                drawButton(alarmTicks - 3, boardY - 3, j4, l == cursor && !firstEntry);
        }

        String s1 = "";
        int k1 = saveData[cursor] % 42;
        int k4;
        if(!isActive)
        {
            graphics.setClip(172, 19, 32, 40);
            drawBackBuffer();
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xD2D2D6);
        graphics.fillArc(172, 51, 32, 16, 0, 360);
        Car.playerCar.looping = true;
        Car.playerCar.advanceFrame();
        // animFrame walks a 400-tick cycle in 50-tick steps, giving 0-7; values above 4 are folded
        // back as 8 - k4 with the sprite flipped, so the pose swings out and back.
        if((k4 = (animFrame + 200) % 400 / 50) > 4)
        {
            k4 = 8 - k4;
            Car.playerCar.flip = true;
        } else
        {
            Car.playerCar.flip = false;
        }
        Car.playerCar.setFrame(k4 + 79, false);
        byte l4;
        if(firstEntry)
            l4 = 0;
        else
        if((itemTable[0 + k1 * 14 + 7] & 7) == 0)
            l4 = 2;
        else
            l4 = itemTable[k1 * 14 + 9];
        Car.playerCar.sprite.drawFrame(graphics, 188, 59, Car.playerCar.flip, Car.playerCar.frame, Car.playerCar.frameFlags, l4);
        // Each set bit of item byte 6 adds one label from texts 230-237 to the scrolling hint.
        for(k4 = 0; k4 < 8; k4++)
            if((itemTable[k1 * 14 + 6] & 1 << k4) != 0)
                s1 = new StringBuffer().append(s1).append("  | ").append(texts[k4 + 230]).append(texts[457]).toString();

        int i5 = 0 + k1 * 14;
        if(!soundOn2)
        {
            if(!s1.equals(""))
            {
                String s2 = s1.trim();
                clipLeft = 149;
                clipRight = 229;
                Car.hud.sprite.drawSegment(graphics, 13, 0, 148, 251, 0, 0);
                clipEnabled = true;
                hintWidth = drawString(graphics, s2, hintX, 258, 2, 17, 4);
                clipEnabled = false;
                // The hint scrolls 3 pixels left per frame and wraps to the right clip edge once
                // it has passed the left edge at 152.
                hintX -= 3;
                if(hintX + hintWidth < 152)
                {
                    hintX = clipRight;
                    loaded = true;
                }
            }
            if(isActive)
            {
                drawPanelBox(147, 208, 83, 56, 4, 0xEAE6EA, false);
                drawButton(layer, 193, 173, cursor == 0 || cursor == 11);
                drawStatHexagon(193, 173, itemTable, i5, 1, 0xFFFFFF);
                if(lastKey != -1)
                {
                    int j1 = 0 + saveData[lastKey] % 42 * 14;
                    boolean flag = cursor == lastKey;
                    drawStatHexagonColored(193, 173, 2, itemTable, j1, 2, 0xFFFFFF, 0xBFF3);
                    if(!flag)
                        drawHexPreview(193, 173, itemTable, itemTable, j1, i5);
                }
                String s4 = "";
                for(int i4 = 0; i4 < 4; i4++)
                    if((itemTable[0 + k1 * 14 + 7] & 7) == 0 && i4 == 0)
                        s4 = new StringBuffer().append(s4).append(texts[225]).toString();
                    else
                    if((itemTable[0 + k1 * 14 + 7] & 1 << i4 - 1) != 0)
                    {
                        // This is a reference comparison, not a string equality test.
                        if(s4 != texts[466])
                            s4 = new StringBuffer().append(s4).append(' ').toString();
                        s4 = new StringBuffer().append(s4).append(texts[i4 + 225]).toString();
                    }

                drawString(graphics, s4, 188, 212, 2, 2, 5);
                byte type = itemTable[0 + k1 * 14 + 12];
                drawString(graphics, texts[124], 188, 224, 2, 2, 4);
                if(type != 0)
                    drawString(graphics, texts[type + 125 - 1], 188, 236, 2, 2, 7);
            } else
            {
                graphics.setClip(222, 168, 8, 11);
                drawBackBuffer();
                graphics.setClip(0, 0, 240, 320);
            }
            int frames = Car.hud.sprite.frameCount(34);
            Car.hud.sprite.drawSegment(graphics, 34, animFrame % frames, 222, 168, 0, 0);
        } else
        if(isActive)
            drawStatsPanel(itemTable, i5, cursor == 0 || cursor == 11);
        if(!isActive)
        {
            graphics.setClip(68, 58, 11, 10);
            drawBackBuffer();
            graphics.setClip(68, 276, 11, 10);
            drawBackBuffer();
        }
        drawItemAt(68, 172, 112, 0);
    }
        
    private static void drawStatsPanel(byte cardData[], int baseOffset, boolean swapText)
    {
        drawPanelBox(147, 142, 83, 120, 4, 0xEAE6EA, false);
        Object animFrames = null;
        byte statFlags[] = indexTableB;
        int textIds[] = {
            175 + (swapText ? 2 : 0), 176, 174 + (swapText ? 0 : 4), 173, 180, 179
        };
        int viewOffset = baseOffset;
        if(lastKey != -1)
            viewOffset = 0 + saveData[lastKey] % 42 * 14;
        for(int i = 0; i < 6; i++)
        {
            drawString(graphics, texts[textIds[i]], 191, 144 + i * 20, 2, 2, 4);
            if(lastKey != -1)
            {
                int statColor = 4;
                // Each stat's color shows which side is higher: the own value drawn in color 7
                // when lower, the other in color 7 when lower than it.
                if(cardData[statFlags[i] + baseOffset] < cardData[statFlags[i] + viewOffset])
                    statColor = 7;
                int diff;
                if(cardData[statFlags[i] + baseOffset] > cardData[statFlags[i] + viewOffset])
                    diff = 7;
                else
                    diff = 4;
                // Stat bytes index costs from the end, so a stat of 0 shows 95 and 7 shows 60; a
                // stat outside 0-7 would index out of bounds.
                drawString(graphics, (new StringBuffer()).append("").append(costs[7 - cardData[statFlags[i] + viewOffset]]).toString(), 148, 156 + i * 20 - 2, 2, 1, diff);
                drawString(graphics, (new StringBuffer()).append("").append(costs[7 - cardData[statFlags[i] + baseOffset]]).toString(), 234, 156 + i * 20 - 2, 2, 4, statColor);
                int valueSelf = 3 + cardData[statFlags[i] + baseOffset];
                int valueOther = 3 + cardData[statFlags[i] + viewOffset];
                int j2 = valueSelf;
                byte byte0 = 41;
                int k2 = 156 + i * 20;
                // The 41-pixel bar is split in proportion to the two stats plus 3; stats 1 and 3
                // give 4 and 6, so l = 4*41/10 = 16 red and 25 green.
                int l = (j2 * byte0) / (j2 + valueOther);
                int i1 = byte0 - l;
                graphics.setClip(170, k2 - 1, 43, 6);
                graphics.setColor(0xFF0000);
                graphics.fillRect(171, k2, l, 4);
                graphics.setColor(65280);
                graphics.fillRect(171 + l, k2, i1, 4);
                graphics.setColor(0);
                graphics.drawLine(171 + l, k2 - 1, 171 + l, k2 + 4);
                graphics.drawRect(171, k2 - 1, 40, 5);
                graphics.setClip(0, 0, 240, 320);
            } else
            {
                drawString(graphics, (new StringBuffer()).append("").append(costs[7 - cardData[statFlags[i] + viewOffset]]).toString(), 148, 156 + i * 20 - 2, 2, 1, 4);
				drawBar(171, 156 + i * 20, 1, 10 - cardData[statFlags[i] + baseOffset]);
            }
        }

    }

    
    private static void drawBar(int x, int y, int height, int value)
    {
        int color = 0xFFFF00;
        graphics.setClip(170, y - 1, 43, 6);
        for(int i = 0; i < 10; i++)
        {
            if(i < value)
            {
                // Each filled segment lowers the color by 6144 (0x1800), taking green down from
                // 0xFF in 10 steps, so the bar fades from yellow toward red.
                graphics.setColor(color + i * -6144);
                graphics.fillRect(171 + (i << 2), y, 4, 4);
            }
            graphics.setColor(0);
            graphics.drawLine(171 + (i << 2), y, 171 + (i << 2), (y + 4) - 1);
        }

        graphics.setColor(0);
        graphics.drawLine(211, y - 1, 211, y + 4);
        graphics.drawRect(171, y - 1, 40, 5);
        graphics.setClip(0, 0, 240, 320);
    }

    static  void swapCards(int team, int cardA, int cardB) {
        // Each team owns 21 cards of 14 bytes, so team data is 294 bytes apart; card 3 of team 1
        // starts at 294 + 42 = 336.
        int cardIndexA = team * 294 + cardA * 14;
        int cardIndexB = team * 294 + cardB * 14;
        // Cards 0-10 are units on the field; 11 and up are reserve cards that only have table
        // data, so a reserve-to-field swap moves bytes and names instead of units.
        if(cardA < 11)
        {
            Unit unit = GameState.sides[team].units[cardA];
            if(cardB < 11)
                GameState.swapUnits(unit, GameState.sides[team].units[cardB]);
            else
            {
                byte tempByte;
                for(int iterator = 0; iterator < 14; iterator++)
                {
                    tempByte = itemTable[cardIndexA + iterator];
                    itemTable[cardIndexA + iterator] = itemTable[cardIndexB + iterator];
                    itemTable[cardIndexB + iterator] = tempByte;
                }

                String tempText;
                tempText = cardNames[team][cardA];
                cardNames[team][cardA] = cardNames[team][cardB];
                cardNames[team][cardB] = tempText;
                byte field_1;
                byte field_2;
                field_1 = -1;
                field_2 = -1;
                // The slot record is reordered too, except in mode 2 outside busy; if either card
                // is absent from the team's 21 entries, the index stays -1 and the array access
                // throws.
                if(mode != 2 || busy)
                {
                    for(byte iterator = 0; iterator < 21; iterator++)
                    {
                        if(initialVisualRecord[team * 21 + iterator] == cardA)
                        {
                            field_1 = iterator;
                        }
                        if(initialVisualRecord[team * 21 + iterator] == cardB)
                        {
                            field_2 = iterator;
                        }
                    }

                    tempByte = initialVisualRecord[team * 21 + field_1];
                    initialVisualRecord[team * 21 + field_1] = initialVisualRecord[team * 21 + field_2];
                    initialVisualRecord[team * 21 + field_2] = tempByte;
                }
                unit.marks = 0;
                unit.reset(minutes);
            }
            // Setting the stamp one minute back before scheduling makes the unit due at the
            // current minute.
            unit.stamp = minutes - 1;
            unit.schedule(minutes);
        }
    }

static void moveCard(int i, int j, int k)
    {
        // Swapping a card with itself or two reserve cards does nothing; the pair is then ordered
        // so j is the lower index.
        if(j == k || j >= 11 && k >= 11)
            return;
        if(j > k)
        {
            int l = j;
            j = k;
            k = l;
        }
        int i1 = i * 21;
        // Moving into the reserve is refused when the team has no base count left, the reserve
        // slot is empty (42 and above), or the field unit is hidden.
        if(k >= 11 && (baseCounts[i] == 0 || saveData[i1 + k] >= 42 || GameState.sides[i].units[j].hidden != 0))
            return;
        // With j < k, j * k % 11 == 0 holds only for j == 0 or k == 11; the second test then lets
        // through only j == 0 with k == 11, so slot 0 can only be swapped with slot 11.
        if(j * k % 11 == 0 && (j + 11) * (k + 11) % 121 != 0)
            return;
        if(i == 1 || busy)
            if(i != 1 && k < 11)
            {
                byte byte0 = saveData[j];
                byte byte1 = saveData[k];
                swapCards(0, j, k);
                if(byte0 >= 11)
                {
                    saveData[byte0] = (byte)k;
                    saveData[k] = byte0;
                    saveData[j] = byte1 >= 11 ? byte1 : (byte)j;
                }
                if(byte1 >= 11)
                {
                    saveData[byte1] = (byte)j;
                    saveData[j] = byte1;
                    saveData[k] = byte0 >= 11 ? byte0 : (byte)k;
                }
                GameState.world.units[j].update();
                GameState.world.units[k].update();
            } else
            {
                byte byte2 = 0;
                // Counts reserve slots holding a field index or an empty marker; once more than
                // two exist, moving a field card into the reserve is refused.
                for(int k1 = 0; k1 < 10; k1++)
                {
                    if(saveData[i1 + 11 + k1] < 11 || saveData[i1 + 11 + k1] >= 42)
                        byte2++;
                    if(byte2 > 2)
                        break;
                }

                if(byte2 > 2 && saveData[i1 + j] < 11 && saveData[i1 + k] > 10)
                    return;
                byte byte4;
                // A slot pointing into the reserve is first restored from that reserve entry, and
                // the entry resets to point at itself, so no two slots share one card.
                if((byte4 = saveData[i1 + j]) > 10 && byte4 != k)
                {
                    saveData[i1 + j] = saveData[i1 + byte4];
                    saveData[i1 + byte4] = byte4;
                }
                if(byte4 != k && saveData[i1 + k] < 11)
                {
                    swapCards(i, saveData[i1 + j], saveData[i1 + k]);
                } else
                {
                    byte byte3 = saveData[i1 + j];
                    saveData[i1 + j] = saveData[i1 + k];
                    saveData[i1 + k] = byte3;
                }
                selectedIndex = i;
            }
        else
            swapCards(i, j, k);
    }

    public static void sortHand(int team) {
        int cardCount = baseCounts[team];
        int slotIdx = team * 21;
        for(int i = 0; i < 10; i++)
        {
            if(saveData[slotIdx + 11 + i] < 11)
            {
                // Reserve entries that point to field slots are taken in order into flagBuf and
                // choiceIndices, counting baseCounts down; a fourth one would write into the next
                // team's range.
                flagBuf[team * 3 + 3 - baseCounts[team]] = saveData[slotIdx + 11 + i];
                choiceIndices[team * 6 + 6 - baseCounts[team]] = saveData[slotIdx + 11 + i];
                baseCounts[team]--;
                // Used entries become 53 + i, which is at least 42 and marks the slot empty for
                // the modulo-42 card lookup; other valid entries reset to their own index.
                saveData[slotIdx + 11 + i] = (byte)(i + 8 + 11 + 21 + 13);
            } else
            if(saveData[slotIdx + 11 + i] < 42)
                saveData[slotIdx + 11 + i] = (byte)(i + 11);
        }

        for(int j = 0; j < 11; j++)
        {
            if(saveData[slotIdx + j] > 10)
            {
                // Field slots that held reserve cards are recorded after the moves, counting down
                // from the starting count, and every field slot then points to itself again.
                choiceIndices[team * 6 + 3 - cardCount] = saveData[slotIdx + j];
                cardCount--;
            }
            saveData[slotIdx + j] = (byte)j;
        }

        return;
    }
}
