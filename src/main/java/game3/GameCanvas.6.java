package game3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// This file holds one section of the GameCanvas class. The section draws the header bar,
// the options panel, the stat charts and hexagons, and runs the slide animation.
// Members used here but declared in other sections:
//   private static void drawHud()
//   private static void drawCardImage(int i1, int i2, int i3, int i4)
//   private static void drawProgressBar2(int i1, int i2, int i3, int i4)
//   private static int countSegments(String s1)
//   private static String fitText(String s1, int i1, int i2)
public final class GameCanvas extends Canvas implements Runnable {
    public static int level;

    public static int mode = 1;
    private static int frameTick = 0;
    private static Graphics graphics;
    private static boolean active;

    public static String[] texts;
    private static byte[][] tileData2;
    private static int[] tileData3 = new int[4];
    public static int screen;
    public static int frameDelay = 101;

    private static boolean paused;
    private static boolean paused2;

    public static int selectedIndex = -1;
    public static byte[] choiceIndices;
    public static byte[] baseCounts = {3, 3};
    public static byte[] countsB = {3, 3};

    private static String statusText;
    private static int cameraY;
    private static int animStep = 0;
    private static int animOffsetX = 0;
    private static int blinkTimer;
    private static int[][] polyX = new int[3][6];
    private static int[][] polyY = new int[3][6];

    private static int brightness = 128;
    private static int baseY = 222;
    private static int pageIndex2 = 0;
    private static boolean inBlock;
    private static int cursor;
    private static int focusSlot;
    private static boolean flag;
    public static String errorMessage = null;
    private static byte[] charWidth;
    private static byte[] charOffset;
    public static int pressedKeys;
    public static int gameMode;

    private static byte[] indexTableA;
    private static byte[] indexTableB;
    private static String[] iconNames;

    public static String[][] cardNames;
    public static byte[][] itemData;
    public static boolean flipped;

    /**
     * Draws the header bar with both cards, their values and a status line. It ends by resetting
     * blinkTimer to three text lines' height, so the 3/4 decay at the top always starts from that
     * value on the next call.
     */
    private static void drawHeader() {
        if (GameState.phase != 1) {
            // Shrinks the bar height by a quarter per call outside phase 1, for example 30 becomes
            // 22 (integer division).
            blinkTimer = blinkTimer * 3 / 4;
        }

        if (gameMode == 2) {
            return;
        }

        graphics.setClip(0, 0, 240, 320);
        drawProgressBar2(239, blinkTimer, 72, 0xff6c0c);

        // Card content shows only on slide steps 7 to 66, so it stays hidden while the updateSlide
        // line is moving in.
        if (animStep > 6 && animStep < 67) {
            int rowY = 240 + (blinkTimer >> 1);
            int index = 0;
            int textY = rowY - (GameState.phase == 1 ? 6 : 0);

            drawCardImage(GameState.leftId, 62, textY, 16);
            drawCardFrame(graphics, 62, textY);
            drawCardImage(GameState.rightId, 157, textY, 16);
            drawCardFrame(graphics, 157, textY);
            drawString(graphics, iconNames[GameState.leftId], 52, textY, 0, 20, 0);
            drawString(graphics, iconNames[GameState.rightId], 188, textY, 0, 17, 0);

            // In phase 1 a value blinks: it shows for 3 of every 6 ticks unless pick matches that
            // card's id, which keeps it lit. The next block uses the same rule for the other side.
            if (GameState.phase != 1 || GameState.pick == GameState.leftId || GameState.tick % 6 < 3) {
                // flipped swaps which card's value appears on each side of the "-" separator.
                GameState card = flipped ? GameState.leftCard : GameState.rightCard;
                drawString(graphics, "" + card.value, 112, textY, 0, 20, 0);
            }

            if (GameState.phase != 1 || GameState.pick == GameState.rightId || GameState.tick % 6 < 3) {
                GameState card = flipped ? GameState.rightCard : GameState.leftCard;
                drawString(graphics, "" + card.value, 129, textY, 0, 17, 0);
            }

            drawString(graphics, "-", 120, textY, 0, 18, 0);

            if (GameState.phase == 1) {
                int statusY = textY + (charWidth[1] - 3);
                drawString(graphics, statusText, 120, statusY, 2, 2, 1);
            }
        }

        blinkTimer = charWidth[2] * 3 + 6;
    }

    /**
     * Draws the options panel below the HUD. When the message wraps into more than 3 segments, the
     * bar grows one line per segment. It then resets blinkTimer to the three-line height.
     */
    private static void drawOptionsPanel() {
        drawHud();

        if (GameState.stage != 3) {
            errorMessage = fitText(errorMessage, 55, 223);
            int segments = countSegments(errorMessage);
            if (segments > 3) {
                blinkTimer = charWidth[2] * segments + 6;
            }
        }

        drawProgressBar2(210, blinkTimer + 3, 35, 0xff6c0c);

        // The panel body shows only on slide steps 7 to 29, a shorter span than the header uses.
        if (animStep > 6 && animStep < 30) {
            // The change list appears only in stage 12, once a slot is selected and its count
            // differs from its base. Otherwise the wrapped message is shown.
            if (selectedIndex != -1 && countsB[selectedIndex] != baseCounts[selectedIndex] && GameState.stage == 12) {
                int selected = selectedIndex;
                // Steps 7 to 16 use offset 3 with black up arrows. Later steps use offset 0 with
                // green down arrows.
                int dir = animStep < 17 ? 3 : 0;
                int sel = selected;
                int spare1 = 0;
                int spare2 = 0;
                int spare3 = 0;

                drawCardImage(selected, 55, 222, 0);

                graphics.setColor(0xcccccc);
                int diff = countsB[sel] - baseCounts[sel];

                for (int row = 0; row < countsB[sel] - baseCounts[sel]; row++) {
                    graphics.setClip(55, 207, 185, blinkTimer + 5);
                    graphics.setColor(dir == 3 ? 0 : 0xff00);
                    // Centres diff rows at about y 233 with 13-pixel spacing. With diff 2, row 0
                    // gives 233 + (-13/2) = 227 and row 1 gives 239.
                    int rowY = 233 + ((row << 1) - diff + 1) * 13 / 2;
                    graphics.fillTriangle(193, rowY - (dir == 0 ? 0 : 5), 202, rowY - (dir == 0 ? 0 : 5), 197, rowY - (dir == 0 ? 5 : 0));
                    // Each slot owns six entries in choiceIndices, starting at sel * 6. The index
                    // row + dir + 3 - countsB[sel] must stay in 0..5 for that slot.
                    drawString(graphics, cardNames[sel][choiceIndices[sel * 6 + row + dir + 3 - countsB[sel]]], 80, 234 + charOffset[2] + ((row << 1) - diff + 1) * 13 / 2, 2, 9, 1);
                }
            } else {
                drawTextBlock(errorMessage, 55, 215, 9, 1, 1, -1);
            }

            if (GameState.stage == 2) {
                drawCursor(206 + blinkTimer - cameraY, 1);
            } else {
                drawCursor(206 + blinkTimer - cameraY, 0);
            }
        }

        blinkTimer = charWidth[2] * 3 + 6;
    }

    /**
     * Cells always start at x 130 whatever x is passed. Ten 5-pixel cells sit on a 6-pixel pitch,
     * and the clip covers x 129 to 191. A count of 10 or more fills every cell, and 0 or less
     * fills none.
     */
    private static void drawProgressBar(int x, int y, int colorIndex, int count) {
        int color = colorIndex == 0 ? 0xff : 0xffff00;
        // Each cell moves the colour by 0x1800. This adds green to the blue ramp and removes it
        // from the yellow ramp. Cell 9 differs from cell 0 by 9 * 0x1800.
        int step = colorIndex == 0 ? 0x1800 : -0x1800;

        graphics.setClip(129, y - 1, 63, 7);

        for (int i = 0; i < 10; i++) {
            if (i < count) {
                graphics.setColor(color + i * step);
                graphics.fillRect(130 + i * 6, y, 5, 5);
            }

            graphics.setColor(0);
            graphics.drawLine(130 + i * 6, y, 130 + i * 6, y + 5 - 1);
            graphics.drawLine(130 + i * 6 + 5, y, 130 + i * 6 + 5, y + 5 - 1);
        }

        graphics.setColor(0);
        graphics.drawLine(190, y - 1, 190, y + 5);
        graphics.drawRect(129, y - 1, 60, 6);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Rows are spaced rowHeight + 16 apart, so 34 pixels for a two-row list and 28 otherwise. On
     * screen 101 only a 7-row window starting at pageIndex2 is drawn, and ids must cover every row
     * index in that window.
     */
    private static void drawOptionList(Graphics graphics, int textX, int y, int count, int selectedRow, int[] ids, int extra) {
        int rowHeight = count == 2 ? 18 : 12;
        int frameCount = inBlock ? Actor.owner.sprite.frameCount(3) : Actor.owner.sprite.frameCount(4);

        graphics.setClip(0, 0, 240, 320);

        for (int row = 0 + (screen == 101 ? pageIndex2 : 0); row < (screen == 101 ? pageIndex2 + 7 : count); row++) {
            if (focusSlot != cursor) {
                focusSlot = cursor;
            }

            if (row == cursor) {
                if (inBlock) {
                    // The focused row animates: sprite set 3 advances every frame, set 4 every
                    // second frame. frameCount must be non-zero for the modulo.
                    Actor.owner.sprite.draw(graphics, 3, frameTick % frameCount, 12, y, 0, 0);
                } else {
                    Actor.owner.sprite.draw(graphics, 4, (frameTick >> 1) % frameCount, 12, y, 0, 0);
                }
            } else {
                Actor.owner.sprite.draw(graphics, 2, 0, 12, y, 0, 0);
            }

            // Rows 7 and up always use the normal style. The screen-specific styling below applies
            // only to the first seven rows.
            if (row >= 7) {
                drawString(graphics, texts[ids[row]], textX, y + 5 - 1, 1, 1, selectedRow == row ? 4 : 0);
            } else if (screen == 101 && (row == 2 || row == 3 || row == 4 || row == 5 || row == 6)) {
                drawString(graphics, texts[ids[row]], textX, y + 5, 1, 1, 4);
            } else if (screen == 101 && row == 1) {
                drawString(graphics, texts[ids[row]], textX, y + 5, 1, 1, selectedRow == row ? 0 : 2);
            } else if (screen == 3 && row == 0) {
                drawString(graphics, texts[ids[row]], textX, y + 5, 1, 1, 2);
            } else {
                drawString(graphics, texts[ids[row]], textX, y + 5 - 1, 1, 1, selectedRow == row ? 4 : 0);
            }

            y += rowHeight + 16;
        }
    }

    /**
     * Traces an octagon with corners cut by cut pixels. Each edge is doubled by a second line one
     * pixel outside, giving a 2-pixel border. It finishes by leaving the colour 0x545151 and the
     * full 240x320 clip set.
     */
    private static void drawOutline(int x, int y, int width, int height, int cut, int color) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.drawLine(x + cut, y, x + width, y);
        graphics.drawLine(x + cut + 1, y - 1, x + width - 1, y - 1);
        graphics.drawLine(x + cut, y, x, y + cut);
        graphics.drawLine(x + cut - 1, y, x, y + cut - 1);
        graphics.drawLine(x, y + cut, x, y + height);
        graphics.drawLine(x - 1, y + cut + 1, x - 1, y + height - 1);
        graphics.drawLine(x, y + height, x + cut, y + cut + height);
        graphics.drawLine(x, y + height + 1, x + cut - 1, y + cut + height);
        graphics.drawLine(x + width, y, x + width + cut, y + cut);
        graphics.drawLine(x + width + 1, y, x + width + cut, y + cut - 1);
        graphics.drawLine(x + width + cut, y + cut, x + width + cut, y + height);
        graphics.drawLine(x + width + cut + 1, y + cut + 1, x + width + cut + 1, y + height - 1);
        graphics.drawLine(x + width + cut, y + height, x + width, y + height + cut);
        graphics.drawLine(x + width + cut, y + height + 1, x + width + 1, y + height + cut);
        graphics.drawLine(x + cut, y + height + cut, x + width, y + height + cut);
        graphics.drawLine(x + cut + 1, y + height + cut + 1, x + width - 1, y + height + cut + 1);
        graphics.setColor(0x545151);
        graphics.setClip(0, 0, 240, 320);
    }

    private static void drawPanelBox(int x, int y, int width, int height, int cut, int color, boolean inset) {
        // An inset box shrinks 5 pixels on every side, so width and height each lose 10.
        if (inset) {
            x += 5;
            y += 5;
            width -= 10;
            height -= 10;
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        // Two overlapping rectangles plus four corner triangles fill the octagon. The outline
        // drawn after them matches drawOutline.
        graphics.fillRect(x + cut, y, width - cut, height + cut);
        graphics.fillRect(x, y + cut, width + cut, height - cut);
        graphics.fillTriangle(x + cut, y, x, y + cut, x + cut, y + cut);
        graphics.fillTriangle(x, y + height, x + cut, y + height, x + cut, y + height + cut);
        graphics.fillTriangle(x + width, y, x + width, y + cut, x + width + cut, y + cut);
        graphics.fillTriangle(x + width, y + height + cut, x + width, y + height, x + width + cut, y + height);
        graphics.drawLine(x + cut, y, x + width, y);
        graphics.drawLine(x + cut + 1, y - 1, x + width - 1, y - 1);
        graphics.drawLine(x + cut, y, x, y + cut);
        graphics.drawLine(x + cut - 1, y, x, y + cut - 1);
        graphics.drawLine(x, y + cut, x, y + height);
        graphics.drawLine(x - 1, y + cut + 1, x - 1, y + height - 1);
        graphics.drawLine(x, y + height, x + cut, y + cut + height);
        graphics.drawLine(x, y + height + 1, x + cut - 1, y + cut + height);
        graphics.drawLine(x + width, y, x + width + cut, y + cut);
        graphics.drawLine(x + width + 1, y, x + width + cut, y + cut - 1);
        graphics.drawLine(x + width + cut, y + cut, x + width + cut, y + height);
        graphics.drawLine(x + width + cut + 1, y + cut + 1, x + width + cut + 1, y + height - 1);
        graphics.drawLine(x + width + cut, y + height, x + width, y + height + cut);
        graphics.drawLine(x + width + cut, y + height + 1, x + width + 1, y + height + cut);
        graphics.drawLine(x + cut, y + height + cut, x + width, y + height + cut);
        graphics.drawLine(x + cut + 1, y + height + cut + 1, x + width - 1, y + height + cut + 1);
        graphics.setColor(0x545151);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Style 2 gives a black border and any other style a green one. Style 1 also adds a 2-pixel
     * shadow along the right and bottom edges.
     */
    private static void drawShadowBox(int x, int y, int width, int height, int cut, int color, int style) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(color);
        graphics.fillRect(x + cut, y, width - cut, height + cut);
        graphics.fillRect(x, y + cut, width + cut, height - cut);
        graphics.fillTriangle(x + cut, y, x, y + cut, x + cut, y + cut);
        graphics.fillTriangle(x, y + height, x + cut, y + height, x + cut, y + height + cut);
        graphics.fillTriangle(x + width, y, x + width, y + cut, x + width + cut, y + cut);
        graphics.fillTriangle(x + width, y + height + cut, x + width, y + height, x + width + cut, y + height);
        graphics.setColor(style == 2 ? 0 : 0x88c313);
        graphics.drawLine(x + cut, y, x + width, y);
        graphics.drawLine(x + cut + 1, y - 1, x + width - 1, y - 1);
        graphics.drawLine(x + cut, y, x, y + cut);
        graphics.drawLine(x + cut - 1, y, x, y + cut - 1);
        graphics.drawLine(x, y + cut, x, y + height);
        graphics.drawLine(x - 1, y + cut + 1, x - 1, y + height - 1);
        graphics.drawLine(x, y + height, x + cut, y + cut + height);
        graphics.drawLine(x, y + height + 1, x + cut - 1, y + cut + height);
        graphics.drawLine(x + width, y, x + width + cut, y + cut);
        graphics.drawLine(x + width + 1, y, x + width + cut, y + cut - 1);
        graphics.drawLine(x + width + cut, y + cut, x + width + cut, y + height);
        graphics.drawLine(x + width + cut + 1, y + cut + 1, x + width + cut + 1, y + height - 1);
        graphics.drawLine(x + width + cut, y + height, x + width, y + height + cut);
        graphics.drawLine(x + width + cut, y + height + 1, x + width + 1, y + height + cut);
        graphics.drawLine(x + cut, y + height + cut, x + width, y + height + cut);
        graphics.drawLine(x + cut + 1, y + height + cut + 1, x + width - 1, y + height + cut + 1);
        graphics.setColor(0x545151);

        if (style == 1) {
            int rightX = x + width + 2;
            int topY = y;
            graphics.drawLine(rightX, topY + 1, rightX, topY + height + 2);
            graphics.drawLine(rightX + 1, topY + 1, rightX + 1, topY + height + 2);
            int leftX = x + 1;
            int bottomY = y + height + 2;
            graphics.drawLine(leftX, bottomY, leftX + width + 2, bottomY);
            graphics.drawLine(leftX, bottomY + 1, leftX + width + 2, bottomY + 1);
        }

        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Builds the reference hexagon of radius 22 in polyX[0]/polyY[0], labels its six corners,
     * fills it, and draws the three long diagonals.
     */
    private static void drawStatChart(byte stat, int x, int y, boolean alt) {
        int[] xs = polyX[0];
        int centerX;
        polyX[0][3] = centerX = x;
        xs[0] = centerX;
        polyY[0][0] = y - (22);
        // baseY and brightness act as 8-bit fixed-point scales. With the initial 222 and 128, side
        // corners sit 22 * 222 >> 8 = 19 pixels across and 22 * 128 >> 8 = 11 pixels up or down.
        polyX[0][1] = polyX[0][2] = x + ((22 * baseY) >> 8);
        polyY[0][1] = polyY[0][5] = y - ((22 * brightness) >> 8);
        polyY[0][2] = polyY[0][4] = y + ((22 * brightness) >> 8);
        polyY[0][3] = y + (22);
        polyX[0][4] = polyX[0][5] = x - ((22 * baseY) >> 8);

        drawString(graphics, texts[169 + (alt ? 2 : 0)], polyX[0][0], polyY[0][0] - charWidth[2] + charOffset[2], 2, 2, 4);
        drawString(graphics, texts[167], polyX[0][0] + 47 - 4, polyY[0][1] - charWidth[2], 2, 4, 4);
        drawString(graphics, texts[452], polyX[0][0] + 47 - 4, polyY[0][2] + (charWidth[2] >> 1), 2, 4, 4);
        drawString(graphics, texts[170], polyX[0][3], polyY[0][3], 2, 2, 4);
        drawString(graphics, texts[453], polyX[0][0] - 47 + 4, polyY[0][4] + 7, 2, 1, 4);
        drawString(graphics, texts[168 + (alt ? 0 : 4)], polyX[0][0] - 47 + 4, polyY[0][5] - charWidth[2], 2, 1, 4);
        graphics.setColor(0x6b6973);
        graphics.setClip(0, 0, 240, 320);

        // Fans triangles from corner 0 over corners 1-2, 2-3, 3-4 and 4-5. This fills the hexagon,
        // which is convex.
        for (int i = 1; i < polyX[0].length - 1; i++) {
            graphics.fillTriangle(polyX[0][0], polyY[0][0], polyX[0][i], polyY[0][i], polyX[0][i + 1], polyY[0][i + 1]);
        }

        drawHexGrid(x, y, 22);
        graphics.setColor(0xbfc1bf);

        // Joins opposite corners 0-3, 1-4 and 2-5.
        for (int i = 0; i < polyX[0].length >> 1; i++) {
            graphics.drawLine(polyX[0][i], polyY[0][i], polyX[0][i + 3], polyY[0][i + 3]);
        }
    }

    // The hexagon is always 22 pixels in radius; the last argument is not used for its size.
    private static void drawHexGrid(int x, int y, int radius) {
        int[] xs = new int[6];
        int[] ys = new int[6];
        xs[3] = x;
        xs[0] = x;
        ys[0] = y - 22;
        xs[1] = xs[2] = x + ((22 * baseY) >> 8);
        ys[1] = ys[5] = y - ((22 * brightness) >> 8);
        ys[2] = ys[4] = y + ((22 * brightness) >> 8);
        ys[3] = y + 22;
        xs[4] = xs[5] = x - ((22 * baseY) >> 8);
        graphics.setColor(0xbfc1bf);

        // Draws four short ticks on each spoke at 4/4, 3/4, 2/4 and 1/4 of its length, each
        // spanning x - 1 to x + 1. Vertical spokes (v 0 and 3) get flat ticks. The diagonal spokes
        // tilt them by one pixel either way.
        for (int v = 0; v < xs.length; v++) {
            for (int step = 0; step < 4; step++) {
                int dy = v != 0 && v != 3 ? (v != 1 && v != 4 ? 1 : -1) : 0;
                graphics.drawLine(
                    x + ((xs[v] - x) * (4 - step) / 4) - 1,
                    y + ((ys[v] - y) * (4 - step) / 4) + dy,
                    x + ((xs[v] - x) * (4 - step) / 4) - -1,
                    y + ((ys[v] - y) * (4 - step) / 4) - dy
                );
            }
        }
    }

    private static void drawStatHexagon(int x, int y, byte[] stats, int offset, int row, int outlineColor) {
        drawStatHexagonColored(x, y, 2, stats, offset, row, outlineColor, 0xff6c0c);
    }

    /**
     * A stat of 0 reaches radius 20 and 10 collapses to the centre. A stat of 3 gives (10 - 3) <<
     * 1 = 14, and across 14 * 222 >> 8 = 12. Stats above 10 push the corner through to the
     * opposite side. row selects which of the three polygon slots is written, so it must be 0..2.
     */
    private static void drawStatHexagonColored(int x, int y, int ring, byte[] stats, int offset, int row, int outlineColor, int fillColor) {
        byte[] indices = null;

        // The two itemData arrays are read through indexTableA and all other arrays through
        // indexTableB. Every index plus offset must fall inside stats.
        if (stats == itemData[0] || stats == itemData[1]) {
            indices = indexTableA;
        } else {
            indices = indexTableB;
        }

        byte s0 = stats[indices[0] + offset];
        byte s1 = stats[indices[1] + offset];
        byte s2 = stats[indices[2] + offset];
        byte s3 = stats[indices[3] + offset];
        byte s4 = stats[indices[4] + offset];
        byte s5 = stats[indices[5] + offset];

        // Corner order runs top, upper right, lower right, bottom, lower left, upper left. It is
        // fed by s0, s3, s4, s1, s5 and s2.
        polyX[row][0] = x;
        polyY[row][0] = y - ((10 - s0) << 1);
        polyX[row][1] = x + (((10 - s3) << 1) * baseY >> 8);
        polyY[row][1] = y - (((10 - s3) << 1) * brightness >> 8);
        polyX[row][2] = x + (((10 - s4) << 1) * baseY >> 8);
        polyY[row][2] = y + (((10 - s4) << 1) * brightness >> 8);
        polyX[row][3] = x;
        polyY[row][3] = y + ((10 - s1) << 1);
        polyX[row][4] = x - (((10 - s5) << 1) * baseY >> 8);
        polyY[row][4] = y + (((10 - s5) << 1) * brightness >> 8);
        polyX[row][5] = x - (((10 - s2) << 1) * baseY >> 8);
        polyY[row][5] = y - (((10 - s2) << 1) * brightness >> 8);

        graphics.setColor(fillColor);

        for (int i = 1; i < polyX[0].length - 1; i++) {
            graphics.fillTriangle(polyX[row][0], polyY[row][0], polyX[row][i], polyY[row][i], polyX[row][i + 1], polyY[row][i + 1]);
        }

        graphics.setColor(0x95d67f);

        for (int i = 0; i < polyX[row].length; i++) {
            graphics.drawLine(polyX[row][i], polyY[row][i], x, y);
        }

        drawHexGrid(x, y, 22);
        graphics.setColor(outlineColor);

        // The modulo wraps the last edge from corner 5 back to corner 0, closing the outline.
        for (int i = 0; i < polyX[0].length; i++) {
            graphics.drawLine(
                polyX[row][i % polyX[0].length],
                polyY[row][i % polyX[0].length],
                polyX[row][(i + 1) % polyX[0].length],
                polyY[row][(i + 1) % polyX[0].length]
            );
        }
    }

    /**
     * x and y do not place the preview; it is always drawn at 193, 173. Each of the 14 entries
     * takes the larger of the two inputs, so both arrays need 14 entries past their offsets. It
     * writes polygon slot 0, replacing what drawStatChart stored there.
     */
    private static void drawHexPreview(int x, int y, byte[] statsA, byte[] statsB, int offsetA, int offsetB) {
        byte[] merged = new byte[14];

        for (int i = 0; i < 14; i++) {
            merged[i] = statsA[i + offsetA] < statsB[i + offsetB] ? statsB[i + offsetB] : statsA[i + offsetA];
        }

        drawStatHexagonColored(193, 173, 2, merged, 0, 0, 0xffffff, 0x8c8cbf);
        graphics.setColor(0xc37d28);
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static int absValue(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Runs the slide animation once per call. Steps 0 to 3 move a 70-pixel white line in from the
     * right. Step 5 pins the offset at 55. Steps 382 to 385 move the line out to the right.
     */
    private static void updateSlide() {
        if (animStep < 4 && animStep >= 0) {
            graphics.setClip(0, 235, 240, 2);
            graphics.setColor(0xffffff);
            graphics.drawLine(240 - animOffsetX, 236, 240 - animOffsetX + 70, 236);

            // Starting from 0 the offset goes 92, then 184. At 184 the check 240 - 184 - 1 > 55
            // fails, so the line stops with its left end at x 56.
            if (240 - animOffsetX - 1 > 55) {
                animOffsetX += 92;
            }
        } else if (animStep > 4 && animStep < 6) {
            animOffsetX = 55;
        } else if (animStep < 386 && animStep >= 382) {
            graphics.setClip(0, 235, 240, 2);
            graphics.setColor(0xffffff);
            graphics.drawLine(animOffsetX, 236, animOffsetX + 70, 236);

            // Moves 92 pixels per step until the offset reaches 240, which puts the line fully off
            // screen.
            if (animOffsetX < 240) {
                animOffsetX += 92;
            }
        }

        animStep++;
    }
}
