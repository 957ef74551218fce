package game3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int level;
    public static long frameTime = 0L;
    private static long lastFrameTime = 0L;
    public static int mode = 1;

    private static int frameTick = 0;

    private static Graphics graphics;
    public static String[] texts;
    private static int stepCount;
    private static int stepIndex = 0;

    private static byte[][] tileData;
    private static int[][] grid;

    private static int[] colBuffer;
    private static int[] rowBuffer;
    private static int[] cornerValues = new int[4];

    public static int screen;
    public static int frameDelay = 101;

    private static boolean paused2;
    private static Sprite sprite1;
    private static Image img1;
    private static Image img2;
    private static Image img3;
    private static Image img5;
    private static Image img4;
    private static Image img6;
    private static Image img7;
    private static Image flagPair;
    private static Image headerImage;
    private static Image img15;
    private static Image img8;
    private static Image img9;
    private static Image img10;
    private static Image img11;
    private static Image img12;
    private static Image img13;
    private static Image img14;
    private static Graphics g3;
    private static int boardY;

    private static int hintX = 0;

    private static int hintWidth = 0;

    private static String hintText;

    private static int frameCount = 0;
    private static int animStep = 0;
    private static int animFrame;

    public static int hintLen = 0;

    private static int cursorX = 0;
    private static int cursorY = 0;
    private static int blinkCounter;
    private static int layoutX;
    private static int layoutY;
    private static int[] cardSprites = new int[2];
    public static String[] labels = new String[2];
    public static int clockValue;
    private static int messageValue;
    private static int slideOffset;
    private static boolean slideActive;
    private static boolean refreshPending;
    private static boolean hintShown;
    private static Image extraImage;
    public static String errorMessage = null;
    private static int barWidth;
    private static long deadline = 0L;
    public static boolean hasTarget = false;
    static String errorMessage2 = null;
    private static int rectX;
    private static int rectWidth;
    private static int lineX1;
    private static int lineY1;
    private static int lineWidth1;
    private static int lineX2;
    private static int lineY2;
    private static int lineWidth2;
    private static byte[] fontHeights;
    private static byte[] fontAscents;
    public static int menuIndex;
    public static int gameMode;
    private static byte[] eventLog;
    static String[] itemNames;
    public static String[][] cardNames;
    public static byte[][] itemData;
    public static byte[] playerStats;
    private static short[] flagRemap;
    private static int gameMode2;
    public static boolean flipped;
    public static boolean alternateRemap;
    private static final int[] remapTable;

    private static void drawScoreHeader() {
        if (4 != mode) {
            return;
        }
        graphics.setClip(4, 10, 32, 11);
        graphics.drawImage(headerImage, 4, 10, 0);
        if (slideActive) {
            slideOffset += 2;
            // slideOffset grows by 2 each frame with no upper limit, and the second clip stops at
            // 11 rows. For example, offset 6 clips from y 26.
            graphics.setClip(4, 32 - (slideOffset > 11 ? 11 : slideOffset), 32, 11);
            graphics.drawImage(headerImage, 4, 10, 0);
        }
        // The restart position is set on the frame before each 5-frame message window, so the text
        // always enters from the right edge.
        if (clockValue == 39 || clockValue == 84) {
            hintX = 240;
        }
        // the message scrolls across the header once
        if ((clockValue > 39 && clockValue < 45 || clockValue > 84 && clockValue < 90) && !hintShown) {
            hintText = texts[473] + messageValue + texts[474];
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 29, 240, 17);
            // Inside this method mode is always 4 because of the check at the top, so the first
            // colour is the one used.
            graphics.setColor(mode == 4 ? 4766212 : 1515606);
            graphics.fillRect(0, 30, 240, 15);
            graphics.setClip(0, 30, 240, 15);
            hintWidth = drawString(graphics, hintText, hintX, 37, 2, 17, 3);
            // The x position moves left 3 per frame. Once the whole string has passed x 0,
            // hintShown stops any further showing until it is reset elsewhere.
            if ((hintX -= 3) + hintWidth < 0) {
                hintX = 240;
                hintShown = true;
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private static void drawProgressBar() {
        if (gameMode == 3) {
            return;
        }
        int dy = 0;
        if (gameMode == 6) {
            dy = 20;
        }
        final int x = 10, fy = 293, xf = 11;

        graphics.setClip(x, fy - dy, sprite1.frameWidths[3], sprite1.frameHeights[3]);
        sprite1.drawFrame(graphics, 3, x, fy - dy, 0);

        byte w = sprite1.frameWidths[0];
        byte hy = sprite1.frameHeights[0];
        int hy3 = hy - 1;
        int w2 = w >> 1;
        int hy2 = hy >> 1;
        // The gauge is scaled against 110, so a gauge of 55 on a 40-pixel frame gives a 20-pixel
        // bar. A gauge above 110 would clip wider than the frame.
        barWidth = GameState.homeTeam.stamina * w / 110;

        graphics.setClip(xf, 299 - dy, barWidth, sprite1.frameHeights[0]);
        sprite1.drawFrame(graphics, 0, xf, 299 - dy, 0);

        // Once the gauge passes 107, a deadline 300 frames ahead is set only once. When it
        // expires, hasTarget and the gauge are both cleared, so the flash cannot start again until
        // the gauge refills.
        if (!hasTarget && GameState.homeTeam.stamina > 107) {
            hasTarget = true;
            deadline = frameTime + 300L;
        }
        if (hasTarget) {
            if (frameTime < deadline) {
                // the full bar flashes for a while, then empties
                graphics.setClip(xf, 299 - dy, w, hy3 + 1);
                // The colour alternates on each frame by the parity of frameTime.
                if (frameTime % 2L == 0L) {
                    graphics.setColor(0x4C6FE0);
                } else {
                    graphics.setColor(0x01269D);
                }
                graphics.fillRect(xf, 299 - dy, w, hy3 + 1);
            } else {
                hasTarget = false;
                GameState.homeTeam.stamina = 0;
            }
        }

        String text = errorMessage2;
        // show the latest logged event instead of the status text
        if (GameState.phase == 1 && GameState.aimMode < 4 && gameMode != 6 && gameMode != 2) {
            int l;
            // The combined goals minus one indexes 6-byte records in eventLog, capped at 99. With
            // no goals l is -1, and the read at eventLog[-4] would throw.
            if ((l = GameState.homeTeam.moveCount + GameState.awayTeam.moveCount - 1) > 99) {
                l = 99;
            }
            text = describeItem(l, eventLog[l * 6 + 2]);
        }

        drawString(graphics, text, w2 + 10, hy2 + 298 - dy, 2, 18, 0);
    }

    public static void setStatusText(String newText) {
        errorMessage2 = newText;
    }

    private static void drawCardFace(Graphics g, int cardSpriteIndex, int x, int y) {
        g.setClip(x, y, 21, 14);
        // The remap runs before the range checks, so the remapped value decides which strip is
        // used.
        if (alternateRemap) {
            cardSpriteIndex = remapTable[cardSpriteIndex];
        }
        // Indices go to seven strips: 0-85 img1, 86-105 img2, 106-125 img3, 126-145 img4, 146-165
        // img5, 166-183 img6, 184-207 img7. Anything from 208 up draws nothing.
        if(cardSpriteIndex < 86) {
            // Each face is a 21x14 cell in a vertical strip, and the strip is drawn shifted up so
            // the wanted cell lands in the clip. In img1 index 0 sits one cell down, e.g. index 2
            // draws at y-42.
            g.drawImage(img1, x, y-(cardSpriteIndex +1)*14, 0);
        } else
        if (cardSpriteIndex < 86+20) {
            g.drawImage(img2, x, y-(cardSpriteIndex -86) *14, 0);
        } else
        if (cardSpriteIndex < 106+20) {
            g.drawImage(img3, x, y-(cardSpriteIndex -106)*14, 0);
        } else
        if (cardSpriteIndex < 126+20) {
            g.drawImage(img4, x, y-(cardSpriteIndex -126)*14, 0);
        } else
        if (cardSpriteIndex < 146+20) {
            g.drawImage(img5, x, y-(cardSpriteIndex -146)*14, 0);
        } else
        if (cardSpriteIndex < 166+18) {
            g.drawImage(img6, x, y-(cardSpriteIndex -166)*14, 0);
        } else
        if (cardSpriteIndex < 184+24) {
            g.drawImage(img7, x, y-(cardSpriteIndex -184)*14, 0);
        }
    }

    private static void drawCardFrame(Graphics g, int x, int y) {
        y-=7;
        g.setClip(x,y, 23,15);
        g.setColor(0);
        g.drawLine(x+1,y+14, x+21,y+14); // hor
        g.fillRect(x+21,y+1, 2,14); // vert
    }
    private static void drawCardHighlight(Graphics g, int cardSpriteIndex, int x, int y) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(x+1, y+1, 23, 16);
        g.drawRect(x-1, y-1, 22, 15);

        drawCardFace(g, cardSpriteIndex, x, y);
    }
    private static void drawCardBorder(Graphics g, int x, int y) {
        g.setClip(x-1,y-1, 23,16);
        g.setColor(0);

        g.drawRect(x-1,y-1, 22,15);
    }

    private static void drawSmallCardFace(Graphics g, int cardSpriteIndex, int x, int y) {
        // Here the remap runs before the clip is set, while drawCardFace does it after. Both
        // orders give the same result.
        if (alternateRemap) {
            cardSpriteIndex = remapTable[cardSpriteIndex];
        }
        g.setClip(x, y, 9, 7);
        if (cardSpriteIndex < 86) {
            // This is the small 9x7 version of drawCardFace with the same index ranges. Note that
            // 126-145 uses img12 and 146-165 uses img11, which is the reverse of the large-face
            // order.
            g.drawImage(img8, x, y-(cardSpriteIndex +1)*7, 0);
        } else
        if (cardSpriteIndex < 86+20) {
            g.drawImage(img9, x, y-(cardSpriteIndex -86) *7, 0);
        } else
        if (cardSpriteIndex < 106+20) {
            g.drawImage(img10, x, y-(cardSpriteIndex -106)*7, 0);
        } else
        if (cardSpriteIndex < 126+20) {
            g.drawImage(img12, x, y-(cardSpriteIndex -126)*7, 0);
        } else
        if (cardSpriteIndex < 146+20) {
            g.drawImage(img11, x, y-(cardSpriteIndex -146)*7, 0);
        } else
        if (cardSpriteIndex < 166+18) {
            g.drawImage(img13, x, y-(cardSpriteIndex -166)*7, 0);
        } else
        if (cardSpriteIndex < 184+24) {
            g.drawImage(img14, x, y-(cardSpriteIndex -184)*7, 0);
        }
    }

    private static void drawSmallCardIcon(Graphics g, int i, int x) {
        g.setColor(0x000000);
        g.drawRect(x-1, 11, 10, 8);

        g.setClip(x, 12, 9, 7);
        // i picks a 7-pixel row of img15, so 0 or 1 selects one of the two small faces built in
        // buildCardImages.
        g.drawImage(img15, x, 12-i*7, 0);
    }

    private static void drawCardImage(int cardSpriteIndex, int x, int y, int i) {
        // Bit 0x10 of i lifts the image by half a face height. No other bit of i is read.
        if ((i & 0x10) != 0) {
            y -= 7;
        }
        graphics.setClip(x, y, 21, 14);
        // cardSpriteIndex picks a 14-pixel row of flagPair. Row 0 is cardSprites[0] and row 1 is
        // cardSprites[1], and other values draw outside the clip.
        graphics.drawImage(flagPair, x, y-cardSpriteIndex*14, 0);
    }

    private static void buildCardImages() {
        if (gameMode == 2) {
            // nothing to build
            return;
        }

        // flagPair holds the two 21x14 faces stacked as one 21x28 image, and img15 holds the two
        // 9x7 faces stacked as 9x14. drawCardImage and drawSmallCardIcon pick a face by index 0 or
        // 1.
        final int HW=21, HH=14, HH2=HH<<1;
        final byte HW3=9, HH3=HH>>1;

        flagPair = Image.createImage(HW,HH2);
        g3 = flagPair.getGraphics();

        if (gameMode2 == 0) {
            // normal
            drawCardFace(g3, cardSprites[0],0,0);
            drawCardFace(g3, cardSprites[1],0,HH);
        } else {
            // remap used
            drawCardFace(g3, flagRemap[cardSprites[0]],0,0);
            drawCardFace(g3, flagRemap[cardSprites[1]],0,HH);
        }

        img15 = Image.createImage(HW3,HH2);
        g3 = img15.getGraphics();

        // bkgnd
        g3.setColor(0x3A0D03);
        g3.setClip(0,0, HW3,HH2);
        g3.fillRect(0,0, HW3,HH2);

        // The remap choice has to match the one used for flagPair above, or the large and small
        // faces would show different cards.
        if (gameMode2 == 0) {
            // normal
            drawSmallCardFace(g3, cardSprites[0],0,0);
            drawSmallCardFace(g3, cardSprites[1],0,HH3);
            return;
        }
        // remap used
        drawSmallCardFace(g3, flagRemap[cardSprites[0]],0,0);
        drawSmallCardFace(g3, flagRemap[cardSprites[1]],0,HH3);
    }

    private static void drawMovingItem(int x, int y, int i, int direct, int movingObject) {
        Car sprite3 = Car.idleEffect;
        if (movingObject == 0) {
            sprite3.setFrame(28, false);
        } else {
            // Directions 0, 5 and 6 use the vertical effect and 1 and 4 the horizontal one.
            // Direction 3 and unknown values keep whatever frame fallbackEffect already holds.
            switch (direct) {
                case 5:
                case 0:
                case 6:
                sprite3 = Car.verticalEffect;
                sprite3.setFrame(26, false);
                break;

                case 4:
                case 1:
                sprite3 = Car.horizontalEffect;
                sprite3.setFrame(27, false);
                break;

                case 2:
                sprite3 = Car.overlay;
                sprite3.setFrame(29, false);
                break;

                case 3:
                default:
                sprite3 = Car.fallbackEffect;
                break;
            }
        }

        sprite3.advanceFrame();

        // Directions 0-2 draw a mirrored pair at ±i, directions 3-6 draw a single copy offset
        // toward one side, and any other value advances the frame but draws nothing.
        if (direct == 1) {
            sprite3.sprite.draw(graphics, x - i, y, true, false, sprite3.frameFlags, 0);
            sprite3.sprite.draw(graphics, x + i, y, false, false, sprite3.frameFlags, 0);
        } else
        if (direct == 0) {
            sprite3.sprite.draw(graphics, x, y - i, false, false, sprite3.frameFlags, 0);
            sprite3.sprite.draw(graphics, x, y + i, false, true, sprite3.frameFlags, 0);
        } else
        if (direct == 2) {
            sprite3.sprite.draw(graphics, x - i, y, false, false, sprite3.frameFlags, 0);
            sprite3.sprite.drawPart(graphics, 30, sprite3.frameIndex, x + i,y,0,0);
        } else
        if (direct == 3 || direct == 4) {
            sprite3.sprite.draw(graphics, x + i * (direct == 3 ? -1 : 1), y, direct == 3,
                    false, sprite3.frameFlags, 0);
        } else
        if (direct == 5 || direct == 6) {
            sprite3.sprite.draw(graphics, x, y + i * (direct == 5 ? -1 : 1), false,
                    direct == 5 ? false : true, sprite3.frameFlags, 0);
        }
    }

    private static void drawItemAt(final int x, final int y, final int i, final int direct) {
        drawMovingItem(x,y,i,direct,1);
    }

    private static void drawScreen(int selected) {
        if (selected == 2) {
            return;
        }
        if (selected != 0) {
            drawPanel(224, false);
            int i = 0;
            // i counts frames into the current page. Timer values 426-807 are the second page,
            // offset by 425, and the first page is offset by 14.
            if (GameState.aimTicks2 > 425 && GameState.aimTicks2 < 808) {
                i = GameState.aimTicks2 - 411 - 14;
            } else if (selected == 1) {
                i = GameState.aimTicks2 - 14;
            }
            // the general info page needs a second text line
            if (i >= 24 && i < 44) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFF6C0C);
                graphics.fillRect(0, 224, 240, 24 + fontHeights[2]);
                graphics.setColor(0);
                graphics.drawRect(-1, 224, 242, 23 + fontHeights[2]);
            } else if (GameState.aimTicks2 > 9 && GameState.aimTicks2 < 403
                    || GameState.aimTicks2 > 421 && GameState.aimTicks2 < 814) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xFF6C0C);
                graphics.fillRect(0, 224, 240, 24);
                graphics.setColor(0);
                graphics.drawRect(-1, 224, 242, 23);
            }
            // Frames 9-410 and 422 onward slide. Timer 411 resets the animation between the two
            // pages.
            if (GameState.aimTicks2 > 9 && GameState.aimTicks2 < 411) {
                updateSlide();
            }
            if (GameState.aimTicks2 - 411 == 0) {
                resetAnimation();
            }
            if (GameState.aimTicks2 > 421) {
                updateSlide();
            }
        }
        // Outside timer 14-397 a selected page is only drawn during 426-807. Then selected becomes
        // 2, so the flip at 489 turns it into 0 or 1.
        if ((GameState.aimTicks2 < 14 || GameState.aimTicks2 > 397) && selected != 0) {
            if (GameState.aimTicks2 <= 425 || GameState.aimTicks2 >= 808) {
                return;
            }
            selected = 2;
        }

        if (selected == 0) {
            // Timer 13-89 falls through to the intro animation. Timer 90 resets it once, and
            // timers after 90 draw the scrolling message box.
            if (GameState.aimTicks2 < 13 || GameState.aimTicks2 >= 90) {
                if (GameState.aimTicks2 == 90) {
                    resetAnimation();
                    return;
                }
                if (GameState.aimTicks2 > 90) {
                    drawProgressBar2(212, animFrame + 3, 80, 0xFF6C0C);
                    if (animStep > 6 && animStep < 75) {
                        int something = animStep - 4;
                        // errorMessage is replaced with its wrapped form on each call, so later
                        // frames rewrap text that is already wrapped.
                        int lines_count = countSegments(errorMessage = fitText(errorMessage, 50, 223));
                        byte char_height = fontHeights[2];
                        // The divisor is kept at least 1 to avoid dividing by zero with exactly
                        // two lines. With 5 lines the text scrolls one line every 62/3 = 20 steps.
                        int stepsPerLine = 62 / (lines_count - 2 == 0 ? 1 : lines_count - 2);

                        graphics.setClip(0, 214, 240, animFrame + 1);

                        graphics.setColor(0xFF6C0C);
                        graphics.fillRect(0, 213, 240, animFrame + 1);

                        frameCount = 217;
                        // the text scrolls up one line every stepsPerLine steps
                        drawTextBlockStyled(errorMessage, 50,
                                217 - (something <= 10 ? 0
                                : (something - 10) % stepsPerLine < char_height
                                        ? (something - 10) % stepsPerLine + (something - 10) / stepsPerLine * char_height
                                        : (something - 10) / stepsPerLine * char_height + char_height),
                                char_height, 1, 1, 3, false, true);

                        drawCursor(216 - boardY + 20, 0);
                    }
                }
                return;
            }

            if (!Car.intro.animationDone) {
                Car.intro.sprite.draw(graphics, 0, 0, false, false, Car.intro.frameFlags, 0);

                final int frames = Car.intro.sprite.getFrameCount(0);
                Car.intro.advanceFrame();

                // once the intro animation reaches its last frame, show both teams
                if (Car.intro.frameIndex == frames - 1) {
                    drawString(graphics, itemNames[GameState.homeTeamIndex], 37, 98, 1, 17, 1);
                    int homeTeam = GameState.homeTeamIndex;
                    drawCardImage(homeTeam, 14, 91, 0);
                    drawString(graphics, itemNames[GameState.awayTeamIndex], 201, 157, 1, 4, 1);
                    drawCardImage(GameState.awayTeamIndex, 203, 157, 0);
                    return;
                }
            }
        } else {
            // This maps 1 and 2 to team indices 0 and 1, in reverse order unless flipped is set.
            selected = flipped ? (selected-1) : (2-selected);
            setRect(27, 75, 185, 116);
            final int selected2 = selected;

            graphics.setClip(0, 0, 240, 320);

            if (flagPair != null && mode == 4) {
                Car.overlay.sprite.drawPart(graphics, 31, 0, 109, 43, 0, 0);
                drawString(graphics, itemNames[selected2], 147, 46, 1, 1, 1);

                drawCardImage(selected2, 118, 45, 0);
            }

            // field outline
            graphics.setColor(0xFFFFFF);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawLine(lineX1, lineY1, lineX1 + lineWidth1, lineY1);
            graphics.drawLine(lineX2, lineY2, lineX2 + lineWidth2, lineY2);
            graphics.drawLine(lineX1, lineY1, lineX2, lineY2);
            graphics.drawLine(lineX1 + lineWidth1, lineY1, lineX2 + lineWidth2, lineY2);

            // inner box
            computeCursorPos(selected2, 476, -68);
            int startX1 = cursorX;
            int startY1 = cursorY;
            computeCursorPos(selected2, 528, -68);
            // The far end of each line is pinned to lineY2 for the home team and to lineY1
            // otherwise, so the boxes meet the matching goal line.
            graphics.drawLine(startX1, startY1, cursorX, selected2 == GameState.homeTeamIndex ? lineY2 : lineY1);
            computeCursorPos(selected2, 476, 68);
            graphics.drawLine(startX1, startY1, cursorX, cursorY);
            int startX2 = cursorX;
            int startY2 = cursorY;
            computeCursorPos(selected2, 528, 68);
            graphics.drawLine(startX2, startY2, cursorX, selected2 == GameState.homeTeamIndex ? lineY2 : lineY1);

            // outer box with its arc
            computeCursorPos(selected2, 358, -189);
            int startX3 = cursorX;
            int startY3 = cursorY;
            if (selected2 == GameState.homeTeamIndex) {
                // The width is twice the distance from startX3+25 to the field centre, so the arc
                // ends up centred on the field. The sign of the angle picks the upper or lower
                // half.
                graphics.drawArc(startX3 + 25, startY3 - 5, (rectWidth >> 1) + rectX - startX3 - 25 << 1, 10, 0, 180);
            } else {
                graphics.drawArc(startX3 + 18, startY3 - 5, (rectWidth >> 1) + rectX - startX3 - 18 << 1, 10, 0, -180);
            }
            computeCursorPos(selected2, 528, -189);
            graphics.drawLine(startX3, startY3, cursorX, selected2 == GameState.homeTeamIndex ? lineY2 : lineY1);
            computeCursorPos(selected2, 358, 189);
            graphics.drawLine(startX3, startY3, cursorX, cursorY);
            int startX4 = cursorX;
            int startY4 = cursorY;
            computeCursorPos(selected2, 528, 189);
            graphics.drawLine(startX4, startY4, cursorX, selected2 == GameState.homeTeamIndex ? lineY2 : lineY1);

            // centre circle half
            if (selected2 == GameState.homeTeamIndex) {
                graphics.drawArc((rectWidth >> 1) + rectX - 20, lineY1 - 10, 40, 20, 0, -180);
            } else {
                graphics.drawArc((rectWidth >> 1) + rectX - 30, lineY2 - 15, 60, 30, 0, 180);
            }

            final int C_UPDATE_INTERVAL = 12;
            // This follows the same page offsets as the check at 401.
            int i = (selected == 1 ? (GameState.aimTicks2 - 14) : GameState.aimTicks2 - 411 - 14);

            final int y = 236 - (fontHeights[2] - fontAscents[2] >> 1);

            // The pages switch every 12 frames: name for 0-11, label for 12-23, two-line info for
            // 24-43 (which matches the taller box at 407), and the second category for 44-63.
            if(i >= 0 && i < C_UPDATE_INTERVAL) {
                // name of item
                drawString(graphics, itemNames[selected2], 75, y, 2, 1, 1);
            } else if (i >= C_UPDATE_INTERVAL && i < C_UPDATE_INTERVAL<<1) {
                drawString(graphics, texts[222] + ": " + labels[selected2], 75, y, 2, 1, 1);
            } else if (i >= C_UPDATE_INTERVAL<<1 && i < 44) {
                // general info
                drawString(graphics, texts[116] + ": ", 75, y, 2, 1, 1);

                drawString(graphics, texts[117 + getCategoryBonus(itemData[selected2][6], 6)], 75, y + fontHeights[2], 2, 1, 1);
            } else if (i >= 44 && i < 64) {
                drawString(graphics, texts[121 + getCategoryBonus(itemData[selected2][7], 7)], 75, y, 2, 1, 1);
            }

            for(int j=0; j < 11; j++) {
                ActionItem3 action;
                // posX is halved into a column position, and each column and row step is 32 units.
                int col = -16 + ((action = GameState.sides[selected2].units[j]).posX + 16) / 2;
                // after the info pages, each member is highlighted in turn
                int highlighted = i < 64 ? -1 : (i - 64) / 29;

                computeCursorPos(selected2, -(col << 5), action.posY << 5);
                drawButton(cursorX, cursorY, action.role, highlighted == j
                        && (selected2 == 0 ? GameState.aimTicks2 % 10 < 5 : (GameState.aimTicks2 - 411) % 10 < 5));

                if (highlighted == j) {
                    drawString(graphics, texts[225 + action.role] + texts[457] + cardNames[selected2][j],
                            75, y, 2, 1, 1);
                    // The stat is at a fixed offset 13 in a 14-byte record per member, and each
                    // team takes 294 bytes, which is 21 records.
                    drawString(graphics, texts[139] + ": " + playerStats[selected2 * 294 + j * 14 + 13],
                            185, y, 2, 1, 1);
                }
            }

            if(GameState.phase - 15 > 0 && i < 397) {
                drawCardImage(selected2, 51, y - 3, 0);
                graphics.setClip(51, y - 4, 22, 15);
                graphics.setColor(0);
                graphics.drawRect(51, y - 4, 21, 14);

                drawCursor(224 - boardY + 20, 0);
            }
        }
    }

    private static void drawButton(int x, int y, int type, boolean pressed) {
        Car itemSprite = Car.marker;
        if(mode == 2) {
            itemSprite=Car.overlay;
            itemSprite.setFrame(type+22, true);
            if (type == 0) {
                // In mode 2, type 0 is drawn 2 pixels lower.
                y+=2;
            }
        } else {
            if(type == 0) {
                itemSprite.setFrame(pressed?1:6, false);
            } else if(type == 1) {
                itemSprite.setFrame(pressed?4:9, false);
            } else if(type == 2) {
                itemSprite.setFrame(pressed?3:8, false);
            } else {
                itemSprite.setFrame(pressed?2:7, false);
            }
        }
        // When pressed, the frame advances in modes other than 2. In mode 2 it advances only on
        // screen 51 and for half of each 4-frame blink cycle.
        if(pressed && (mode != 2 || blinkCounter%4 > 1 && screen==51)) {
            itemSprite.advanceFrame();
        }
        itemSprite.sprite.draw(graphics,x,y,false,false, itemSprite.frameFlags,0);
    }

}
