package game3;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    // Section: rendering
    private static int drawString(Graphics g, String str, int x, int y, int font, int anchor, int colorIdx) {
        int x2, y2;
        if (str == null) {
            return 0;
        }
        int sLen = str.length();
        int colorIndex = colorIdx;
        // Font 0 always draws with palette 0, whatever colorIdx is passed.
        if (font == 0) {
            colorIndex = 0;
        }

        Sprite s = Sprite.sprites[22 + font];
        g.setClip(0, 0, 240, 320);
        s.setPalette(colorIndex);
        int yptr = y;
        int xptr = x;
        int width1 = charWidth[font];
        int widht2 = charWidth[font] - charOffset[font];
        int oLen = countLines(str, font);
        textWidth = oLen;
        // Anchor bits: 4 aligns right, 2 centers horizontally, 8 aligns bottom, 16 centers
        // vertically. Only one of each pair applies, and 4 wins over 2 and 8 over 16.
        if ((anchor & 4) != 0) {// right
            xptr -= oLen;
        } else if ((anchor & 2) != 0) {// horizontal center
            xptr -= textWidth >> 1;
        }
        if ((anchor & 8) != 0) {// bottom
            yptr -= width1;
        } else if ((anchor & 16) != 0) {// vertical center
            yptr -= widht2 >> 1;
        }
        for (int sPos = 0; sPos < sLen; sPos++) {
            char ch;
            if ((ch = str.charAt(sPos)) == '$' || ch == '~' || ch == '|') {
                g.setClip(0, 0, 240, 320);
                // '|' draws a 3x3 orange dot with a one-pixel edge. It does not move the pen.
                if (ch == '|') {
                    if (!GameCanvas.clipEnabled || xptr - 3 > GameCanvas.clipLeft && xptr - 3 + 6 < GameCanvas.clipRight) {
                        int x1 = xptr - 2;
                        int y1 = yptr + 3;
                        int fillColor = 16753664;
                        int edgeColor = 16740608;
                        GameCanvas.graphics.setColor(fillColor);
                        GameCanvas.graphics.fillRect(x1, y1, 3, 3);
                        GameCanvas.graphics.setColor(edgeColor);
                        GameCanvas.graphics.drawLine(x1 - 1, y1, x1 - 1, y1 + 2);
                        GameCanvas.graphics.drawLine(x1 + 3, y1, x1 + 3, y1 + 2);
                        GameCanvas.graphics.drawLine(x1, y1 - 1, x1 + 2, y1 - 1);
                        GameCanvas.graphics.drawLine(x1, y1 + 3, x1 + 2, y1 + 3);
                    }
                    continue;
                }
                boolean isTilde = ch == '~';
                // '~' draws icon module 13 and '$' draws module 33, each slightly offset. Neither
                // moves the pen.
                Car.current.iconSprite.drawModule(g, isTilde ? 13 : 33, 0, xptr + 4 + (isTilde ? 0 : 3), yptr + (isTilde ? 9 : 2), 0, 0, 0);
                continue;
            }
            // Characters with no glyph still advance by 4 pixels plus spacing, matching
            // countLines.
            if ((x2 = charToGlyph(ch)) == -1) {
                xptr += 4 + charSpacing[font];
                continue;
            }
            y2 = getGlyphWidth(s, x2) + charSpacing[font];
            // With clipping on, a glyph is drawn only if it lies wholly inside
            // clipLeft..clipRight. The pen advances either way.
            if (!GameCanvas.clipEnabled || xptr > GameCanvas.clipLeft && xptr + y2 < GameCanvas.clipRight) {
                s.drawFrame(g, x2, xptr, yptr, 0, 0, 0);
            }
            xptr += y2;
        }
        return textWidth;
    }

    /**
     * Counts the '^' characters plus one, so a string without '^' gives 1.
     */
    private static int countSegments(String s) {
        int fromIndex = -1;
        int segments = 1;
        while ((fromIndex = s.indexOf(94, fromIndex + 1)) > 0) {
            ++segments;
        }
        return segments;
    }

    private static void drawSoftKeys(int iLeftText, boolean bSoft) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);

        // In mode 9 the black top and bottom bars are not painted.
        if (GameCanvas.mode != 9) {
            graphics.fillRect(0, 0, 240, 24);
            graphics.fillRect(0, 320 - (bSoft ? 24 : 26), 240, bSoft ? 24 : 26);
        }
        if (iLeftText != -1) {
            // Texts 112, 113 and 224 are drawn right-aligned at the right soft key. Anchor 12 is
            // right plus bottom. All other texts go on the left.
            if (iLeftText == 112 || iLeftText == 113 || iLeftText == 224) {
                drawString(GameCanvas.graphics, GameCanvas.texts[iLeftText], 232, 313, 2, 12, 0);
            } else {
                drawString(GameCanvas.graphics, GameCanvas.texts[iLeftText], 8, 313, 2, 9, 0);
            }
        }

        if (iLeftText == 113 || GameState.backEnabled || gameMode == 6 && (GameState.hitCount == 414 || GameState.hitCount == 403)) {
            drawString(GameCanvas.graphics, GameCanvas.texts[447], 8, 313, 2, 9, 0);
        }

    }

    private static void drawStateSoftKeys() {
        if (GameState.aimMode != 15 && GameState.aimMode != 18) {
            if (GameState.aimMode == 16) {
                GameCanvas.drawSoftKeys(-1, false);
            }
            return;
        }
        GameCanvas.drawSoftKeys(-1, true);
    }

    private static void drawCommandHints() {
        if (GameState.overlay == 0) {
            int cmdCount = 0;
            int[] sk = new int[]{0, 0, 0, 0};
            switch (GameState.aimMode) {
                case 5: {
                    if (!GameState.hasControl()) break;
                    sk[cmdCount++] = 286;
                    sk[cmdCount++] = 287;
                    sk[cmdCount++] = 288;
                    sk[cmdCount++] = 289;
                    break;
                }
                case 9: {
                    sk[cmdCount++] = 292;
                    sk[cmdCount++] = 290;
                    break;
                }
                case 6: {
                    sk[cmdCount++] = 294;
                    sk[cmdCount++] = 295;
                    if (GameState.hasControl()) {
                        sk[cmdCount++] = 291;
                        break;
                    }
                    if (GameState.pendingCommand == -1) break;
                    GameCanvas.drawSoftKeys(GameState.homeTeam.units[GameState.pendingCommand], true);
                    GameState.pendingCommand = -1;
                }
            }
            if (cmdCount > 0) {
                // The header sits one row above the list. Items are stacked 14 px apart, so with 2
                // items the header is at 240 and the items at 254 and 268.
                GameCanvas.drawString(GameCanvas.graphics, GameCanvas.texts[251], 4, 282 - (cmdCount + 1) * 14, 2, 1, 0);
                for (int i = 0; i < cmdCount; ++i) {
                    GameCanvas.drawString(GameCanvas.graphics, GameCanvas.texts[sk[i]], 4, 282 + (i - cmdCount) * 14, 2, 1, 0);
                }
            }
        }
    }

    /**
     * Letters and digits map through their base offsets. Any other character is looked up in the
     * table, and a character not in it gives -1.
     */
    private static int charToGlyph(char ch) {
        int x;
        if (ch >= 'A' && ch <= 'Z') {
            x = ch - 65 + upperBase;
        } else if (ch >= 'a' && ch <= 'z') {
            x = ch - 97 + lowerBase;
        } else if (ch >= '0' && ch <= '9') {
            x = ch - 48 + digitBase;
        } else {
            x = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.;:!?+-/>\"'%#*=\u00a9@\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00e0\u00e1\u00e2\u00e3\u00e4\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00a1\u00bf\u00df\u06ff\u011e\u0130\u015e\u011f\u0131\u015f".indexOf(ch);
        }
        return x;
    }

    /**
     * Returns the pixel width of the string, not a line count. The spacing after the last glyph is
     * removed. For example, two glyphs 5 px wide with spacing 1 give 11.
     */
    private static int countLines(String s, int i) {
        int length = 0;
        int sLen = s.length();

        Sprite sprite = Sprite.sprites[22 + i];
        for (int xPos = 0; xPos < sLen; ++xPos) {
            int glyph;
            char ch = s.charAt(xPos);

            if ((glyph = GameCanvas.charToGlyph(ch)) == -1) {
                length += 4 + charSpacing[i];
                continue;
            }
            length += GameCanvas.getGlyphWidth(sprite, glyph) + charSpacing[i];
        }
        return length - charSpacing[i];
    }

    /**
     * frameData holds 4 values per frame, and the third is the glyph width.
     */
    private static int getGlyphWidth(Sprite s, int i) {
        return s.frameData[(i << 2) + 2];
    }

    private static boolean isHudVisible() {
        if (GameCanvas.mode == 4 && (GameState.aimMode == 0 || GameState.aimMode == 11 || GameState.aimMode == 1 && GameState.aimMode == 0 && GameState.aimTicks2 <= 14)) {
            return false;
        }
        return true;
    }

    public static void queueDrawCommand(int sprite, int x, int y, boolean mirrorx, boolean mirrory, int frame, int color) {

        if (isHudVisible()) return;

        // Packs a command into 4 shorts. The sprite goes in the high byte with color in the low 8
        // bits. x and y are shifted left with the mirror flag in bit 0, so they must fit in 15
        // signed bits. For example, x = 100 mirrored is stored as 201.
        GameCanvas.recordBuffer[GameCanvas.blockLength++] = (short) ((sprite << 8) + color);
        GameCanvas.recordBuffer[GameCanvas.blockLength++] = (short) ((x << 1) + (mirrorx ? 1 : 0));
        GameCanvas.recordBuffer[GameCanvas.blockLength++] = (short) ((y << 1) + (mirrory ? 1 : 0));
        GameCanvas.recordBuffer[GameCanvas.blockLength++] = (short) frame;
    }

    // Steps through the recorded frames kept in a ring buffer of 2580 shorts.
    private static boolean playRecording() {
        try {
            // Only runs while replaying or while key mask 68 is held or down. Otherwise the caller
            // gets false.
            if (!GameCanvas.replaying && !GameCanvas.isHeld(68) && !GameCanvas.isKeyDown(68)) {
                return false;
            }
            if (GameCanvas.replaying) {
                // While replaying, each step is held back by a spin of about 140 ms, so playback
                // runs at a fixed pace.
                long pTime = System.currentTimeMillis() + 140;
                while (System.currentTimeMillis() < pTime) ;
            }
            if (!GameCanvas.replaying && (GameCanvas.isHeld(4) || GameCanvas.isKeyDown(4)) || GameCanvas.replaying) {
                // Reaching bonusLimit ends automatic replay and returns true so the caller can
                // leave replay.
                if (GameCanvas.lastKey2 == GameCanvas.bonusLimit) {
                    GameCanvas.replaying = false;
                    return true;
                }

                GameCanvas.blockLength = GameCanvas.hiddenTiles[GameCanvas.lastKey2];
                // keyHold counts forward steps, so stepping back can never pass the first block
                // that was played.
                ++GameCanvas.keyHold;
                // Block wraps past the 2580 end. For example, lastKey2 = 2570 and length 20 copies
                // 10 shorts from the end, then 10 from index 0.
                if (GameCanvas.lastKey2 + GameCanvas.blockLength < 2580) {
                    System.arraycopy(GameCanvas.hiddenTiles, GameCanvas.lastKey2, GameCanvas.recordBuffer, 0, GameCanvas.blockLength);
                } else {
                    int curBlock = 2580 - GameCanvas.lastKey2;
                    System.arraycopy(GameCanvas.hiddenTiles, GameCanvas.lastKey2, GameCanvas.recordBuffer, 0, curBlock);
                    System.arraycopy(GameCanvas.hiddenTiles, 0, GameCanvas.recordBuffer, curBlock, GameCanvas.blockLength - curBlock);
                }
                // Using the same example, 2570 + 20 = 2590 wraps to 10.
                if ((GameCanvas.lastKey2 += GameCanvas.blockLength) >= 2580) {
                    GameCanvas.lastKey2 -= 2580;
                }
            } else if (!GameCanvas.replaying && (GameCanvas.isHeld(64) || GameCanvas.isKeyDown(64))) {
                if (GameCanvas.lastKey2 == GameCanvas.bonusCount) {
                    return false;
                }
                if (GameCanvas.keyHold <= 0) {
                    return false;
                }
                --GameCanvas.keyHold;
                // The trailing length of the previous block sits one short before the read
                // position, at 2579 when the position is 0.
                int ptr = GameCanvas.lastKey2 - 1;
                if (ptr < 0) {
                    ptr += 2580;
                }
                GameCanvas.blockLength = GameCanvas.hiddenTiles[ptr];
                if (GameCanvas.lastKey2 - GameCanvas.blockLength >= 0) {
                    System.arraycopy(GameCanvas.hiddenTiles, GameCanvas.lastKey2 - GameCanvas.blockLength, GameCanvas.recordBuffer, 0, GameCanvas.blockLength);
                } else {
                    // Backward wrap. For example, lastKey2 = 5 and length 20 put shorts 0..4 into
                    // recordBuffer[15..19] and shorts 2565..2579 into [0..14]. The position then
                    // becomes 2565.
                    System.arraycopy(GameCanvas.hiddenTiles, 0, GameCanvas.recordBuffer, GameCanvas.blockLength - GameCanvas.lastKey2, GameCanvas.lastKey2);
                    System.arraycopy(GameCanvas.hiddenTiles, 2580 - (GameCanvas.blockLength - GameCanvas.lastKey2), GameCanvas.recordBuffer, 0, GameCanvas.blockLength - GameCanvas.lastKey2);
                }
                if ((GameCanvas.lastKey2 -= GameCanvas.blockLength) < 0) {
                    GameCanvas.lastKey2 += 2580;
                }
            }
            drawTiles(recordBuffer[1], recordBuffer[2]);
            // The loop stops before the last short, which holds the block's trailing length rather
            // than a draw command.
            for (int i = 3; i < GameCanvas.blockLength - 1; i += 4) {
                int sprite = GameCanvas.recordBuffer[i] >> 8;
                int color = GameCanvas.recordBuffer[i] & 0xFF;
                int x = GameCanvas.recordBuffer[i + 1] >> 1;
                int y = GameCanvas.recordBuffer[i + 2] >> 1;
                boolean mirrorx = (GameCanvas.recordBuffer[i + 1] & 1) == 1;
                boolean mirrory = (GameCanvas.recordBuffer[i + 2] & 1) == 1;
                short frame = GameCanvas.recordBuffer[i + 3];
                Sprite.sprites[sprite].drawFlipped(GameCanvas.graphics, x, y, mirrorx, mirrory, frame, color);
            }
        } catch (Exception e) {
        }
        return false;
    }

    private static void drawRecording() {
        drawTiles(recordBuffer[1], recordBuffer[2]);
        for (int i = 3; i < GameCanvas.blockLength - 1; i += 4) {
            int sprite = GameCanvas.recordBuffer[i] >> 8;
            int color = GameCanvas.recordBuffer[i] & 0xFF;
            int x = GameCanvas.recordBuffer[i + 1] >> 1;
            int y = GameCanvas.recordBuffer[i + 2] >> 1;
            boolean mirrorx = (GameCanvas.recordBuffer[i + 1] & 1) == 1;
            boolean mirrory = (GameCanvas.recordBuffer[i + 2] & 1) == 1;
            short frame = GameCanvas.recordBuffer[i + 3];
            Sprite.sprites[sprite].drawFlipped(GameCanvas.graphics, x, y, mirrorx, mirrory, frame, color);
        }
    }

    // Section: input
    static void resetKeys() {
        pressedKeys = 0;
        heldKeys = 0;
        keyReleased = 0;
        keyPressed = 0;
        chordKeys = 0;
        holdFrames2 = 0;
        keyState = 0;
        for (int i = 0; i < 6; i++) {
            keyMap[i] = 0;
            keyQueueTime[i] = 0L;
        }
        keyPhase = 0;
        keyIndex = 0;
    }

    private static boolean pushKey(int keyCode) {
        // Ring of 6 slots. One slot stays empty so that full can be told apart from empty, so at
        // most 5 key states are queued and later ones are dropped.
        if ((keyIndex + 1) % 6 == (int) keyPhase) {
            return false;
        }
        keyMap[keyIndex] = keyCode;
        keyIndex = (byte) ((keyIndex + 1) % 6);
        return true;
    }

    static boolean isKeyDown(int i) {
        // Keypad 2, 6, 8 and 4 (masks 1, 4, 16, 64) also match the directional keys (0x4000,
        // 0x8000, 0x10000, 0x20000) here.
        if (mode == 2 && GameCanvas.screen == 50) {
            if ((i & 1) != 0) {
                i |= 0x4000;
            }
            if ((i & 4) != 0) {
                i |= 0x8000;
            }
            if ((i & 16) != 0) {
                i |= 0x10000;
            }
            if ((i & 0x40) != 0) {
                i |= 0x20000;
            }
        }
        return (GameCanvas.pressedKeys & i) != 0;
    }

    static boolean hasAnyHeld() {
        return heldKeys != 0;
    }

    static boolean isReleasedMask(int i) {
        return (keyPressed & i) != 0;
    }

    static boolean isHeld(int i) {
        // Keypad and directional keys are merged as in isKeyDown, except in mode 4 with match
        // state 0.
        if (GameCanvas.mode != 4 || GameState.aimMode != 0) {
            if ((i & 1) != 0) {
                i |= 0x4000;
            }
            if ((i & 4) != 0) {
                i |= 0x8000;
            }
            if ((i & 16) != 0) {
                i |= 0x10000;
            }
            if ((i & 0x40) != 0) {
                i |= 0x20000;
            }
        }
        if (GameCanvas.mode == 2 && (GameCanvas.heldKeys & i) != 0 && (GameCanvas.heldKeys & 0x3100) != 0) {
            GameCanvas.playSound2(7);
        }
        return (GameCanvas.heldKeys & i) != 0;
    }

    static boolean isTapped(int i) {
        if (GameCanvas.mode != 4 || GameState.aimMode != 0) {
            if ((i & 1) != 0) {
                i |= 0x4000;
            }
            if ((i & 4) != 0) {
                i |= 0x8000;
            }
            if ((i & 16) != 0) {
                i |= 0x10000;
            }
            if ((i & 0x40) != 0) {
                i |= 0x20000;
            }
        }
        return (GameCanvas.keyReleased & i) != 0;
    }

    protected final void keyPressed(int keyCode) {
        // Presses in the first 3 frames are ignored.
        if (frameTick <= 3) {
            return;
        }

        keyState |= GameCanvas.keyToMask(keyCode);
        int fi;
        // Only a press with no other key pending is queued and timestamped. The time is stored
        // under the index of the highest set bit of the combined key state.
        if (pressedKeys == 0) {
            if (Unit.selected != -1 && (keyState & 0x3C000) == 0) {
                Unit.selected = -1;
            }
            pushKey(keyState);
            fi = getFrameIndex(keyState);
            GameCanvas.hashKeys[fi] = frameTime;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Releases are always queued, with the key's bit cleared from the combined state.
        pushKey(keyState &= ~GameCanvas.keyToMask(keyCode));
    }

    public static long timeSinceKey(int key) {
        return frameTime - GameCanvas.hashKeys[GameCanvas.getFrameIndex(key)];
    }

    /**
     * Maps key codes to bit masks. Negative codes are soft and direction keys. Code 53 shares the
     * fire mask with -5, and unknown codes give 0.
     */
    private static int keyToMask(int keyCode) {
        return switch (keyCode) {
            case -1 -> 0x4000;
            case -2 -> 0x10000;
            case -3 -> 0x20000;
            case -4 -> 0x8000;
            case -5, 53 -> 256;
            case -6 -> 8192;
            case -7 -> 4096;
            case 50 -> 1;
            case 49 -> 128;
            case 52 -> 64;
            case 54 -> 4;
            case 56 -> 16;
            case 51 -> 2;
            case 55 -> 32;
            case 57 -> 8;
            case 35 -> 512;
            case 42 -> 2048;
            case 48 -> 1024;
            default -> 0;
        };
    }

    // Section: drawing
    private static void updateColors() {
        colorA = (colorIndexA[0] == -1 || colorIndexA[0] == -2 ? 0x00FFFFFF : Sprite.palettes[colorIndexA[0]][3] & 0x00FFFFFF);
        colorB = (colorIndexB[0] == -1 || colorIndexB[0] == -2 ? 0x00FFFFFF : Sprite.palettes[colorIndexB[0]][3] & 0x00FFFFFF);
        // Indices -1 and -2 mean white. When both teams get the same non-white color, the away
        // team switches to palette entry 4 and the border to the previous table entry.
        colorBorder = GameCanvas.paletteTable[colorIndexA[1]];
        if (colorA == colorB && colorA != 16777215) {
            colorB = Sprite.palettes[colorIndexB[1]][4] & 0x00FFFFFF;
            colorBorder = GameCanvas.paletteTable[colorIndexB[1] - 1];
        }
    }

    private static void drawMinimap() {
        int ULx;
        int ULy;
        int cz;
        int cx;
        Unit member;
        Car car;
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        GameCanvas.graphics.drawRect(GameCanvas.centerX - 44, 253, 88, 56);
        GameCanvas.graphics.drawLine(GameCanvas.centerX, 253, GameCanvas.centerX, 309);
        GameCanvas.graphics.drawRect(GameCanvas.centerX - 44, 266, 14, 31);
        GameCanvas.graphics.drawRect(GameCanvas.centerX + 44 - 14, 266, 14, 31);
        GameCanvas.graphics.drawArc(GameCanvas.centerX - 10, 271, 20, 20, 0, 360);
        for (cx = 0; cx < 11; ++cx) {
            member = GameState.awayTeam.units[cx];
            if (member.state != 0 || member == null) continue;
            // Positions are fixed-point with 8 fraction bits, scaled down by 12 and centered on
            // (centerX, 281). For example, posX = 12 * 256 * 10 lands 10 px right of centerX,
            // minus 1.
            ULx = GameCanvas.centerX + (member.posX >> 8) / 12 - 1;
            ULy = 281 + (member.posY >> 8) / 12 - 1;
            GameCanvas.graphics.setColor(colorBorder);
            GameCanvas.graphics.drawRect(ULx - 1, ULy - 1, 3, 3);
            GameCanvas.graphics.setColor(colorB);
            GameCanvas.graphics.fillRect(ULx, ULy, 2, 2);
        }
        for (cx = 0; cx < 11; ++cx) {
            member = GameState.homeTeam.units[cx];
            if (member.state != 0 || member == null) continue;
            ULx = GameCanvas.centerX + (member.posX >> 8) / 12 - 1;
            ULy = 281 + (member.posY >> 8) / 12 - 1;
            GameCanvas.graphics.setColor(colorBorder);
            GameCanvas.graphics.drawRect(ULx - 1, ULy - 1, 3, 3);
            GameCanvas.graphics.setColor(colorA);
            GameCanvas.graphics.fillRect(ULx, ULy, 2, 2);
        }
        // Alternates colors on every call, so the player and ball markers blink at half the frame
        // rate.
        if (blinkOn) {
            blinkOn = false;
            GameCanvas.graphics.setColor(0xFFDC86);
        } else {
            blinkOn = true;
            GameCanvas.graphics.setColor(0xE99E3E);
        }
        car = Car.player;
        cx = GameCanvas.centerX + (car.posX >> 8) / 12 - 1;
        cz = 281 + (car.posY >> 8) / 12 - 1;
        GameCanvas.graphics.fillRect(cx, cz, 4, 4);
        GameCanvas.graphics.setColor(0xC95102);
        GameCanvas.graphics.drawRect(cx - 1, cz - 1, 5, 5);
        if (GameState.ball != null) {
            if (blinkOn) {
                GameCanvas.graphics.setColor(0x4492EE);
            } else {
                GameCanvas.graphics.setColor(0x4476EE);
            }
            cx = GameCanvas.centerX + (GameState.ball.posX >> 8) / 12 - 1;
            cz = 281 + (GameState.ball.posY >> 8) / 12 - 1;
            GameCanvas.graphics.fillRect(cx, cz, 4, 4);
            GameCanvas.graphics.setColor(0x004ECC);
            GameCanvas.graphics.drawRect(cx - 1, cz - 1, 5, 5);
        }
    }

    private static int readInt(byte[] a, int i) {
        // Big-endian reads. readIntLE reads the same 4 bytes little-endian.
        return (a[i] & 0xFF) << 24 | (a[i + 1] & 0xFF) << 16 | (a[i + 2] & 0xFF) << 8 | a[i + 3] & 0xFF;
    }

    private static short readShort(byte[] a, int i) {
        return (short) ((a[i] & 0xFF) << 8 | a[i + 1] & 0xFF);
    }

    private static int readIntLE(byte[] a, int i) {
        return (a[i + 3] & 0xFF) << 24 | (a[i + 2] & 0xFF) << 16 | (a[i + 1] & 0xFF) << 8 | a[i] & 0xFF;
    }

    // Position of the highest set bit, found by binary search.
    private static int getFrameIndex(int i) {
        int exp;
        int b;
        int a;
        if (i >= 65536) {
            exp = (int) 16;
            a = 16777216;
        } else {
            exp = 0;
            a = 256;
        }
        if (i >= a) {
            exp = (int) (exp + 8);
            b = a << 4;
        } else {
            b = a >> (int) 4;
        }
        if (i >= b) {
            exp = (int) (exp + 4);
            a = b << (int) 2;
        } else {
            a = b >> (int) 2;
        }
        if (i >= a) {
            exp = (int) (exp + 2);
            b = a << (int) 1;
        } else {
            b = a >> (int) 1;
        }
        if (i >= b) {
            exp = (int) (exp + 1);
        }
        return exp;
    }

    /**
     * max is checked first, so when min > max the result is max.
     */
    public static int clamp(int n, int min, int max) {
        if (n > max) {
            return max;
        }
        if (n < min) {
            return min;
        }
        return n;
    }

    /**
     * Inclusive range, and the bounds may be given in either order. For example, (5, 2) yields
     * 2..5.
     */
    public static int randomRange(int a, int b) {
        if (b == a) {
            return a;
        }
        if (b < a) {
            int temp = a;
            a = b;
            b = temp;
        }
        return Math.abs(random.nextInt()) % (b - a + 1) + a;
    }

    // Approximate vector length without a square root.
    public static int approxLength(int a, int b) {
        int _a = a;
        if (_a < 0) {
            _a = -_a;
        }
        int _b = b;
        if (_b < 0) {
            _b = -_b;
        }
        int min = _a > _b ? _b : _a;
        return _a + _b - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public static int approxDistance(int a, int b) {
        int temp;
        int _a = a;
        if (_a < 0) {
            _a = -_a;
        }
        int _b = b;
        if (_b < 0) {
            _b = -_b;
        }
        if (_a < _b) {
            temp = _a;
            _a = _b;
            _b = temp;
        }
        // Equals (246 * max + 102 * min) >> 8, about 0.96 max + 0.40 min. For example, (3, 4)
        // gives (984 + 306) >> 8 = 5.
        return (_a << 8) + (_a << 3) - (_a << 4) - (_a << 1) + ((_b << 7) - (_b << 5) + (_b << 3) - (_b << 1)) >> 8;
    }

    public static int distance(int a, int b) {
        int _a = a;
        if (_a < 0) {
            _a = -_a;
        }
        int _b = b;
        if (_b < 0) {
            _b = -_b;
        }
        // Inputs are fixed-point with 8 fraction bits, and (a >> 8) * a is about a² / 256. For
        // example, 768 and 1024 sum to 2304 + 4096 = 6400, so the root is 80.
        return GameCanvas.sqrt((_a >> 8) * _a + (_b >> 8) * _b);
    }

    public static int isoToScreen(int x, int y) {
        int isoX = (x * 1584 / 1056 + y * 1104 / 672);
        int isoY = (x * -528 / 1056 + y * 368 / 672);
        return GameCanvas.approxLength(isoX, isoY + (isoY >> 1) + (isoY >> 2));
    }

    // Section: fields
    public static int status;
    public static int mode = 1;
    private static int frameTick = 0;
    public static String[] texts;
    public static int frameDelay = 101;
    public static int level = 0;
    public static int screen;
    public static long frameTime = 0L;
    private static Image titleImage;
    private static Image bgImage;
    private static Image bannerImage;
    private static Sprite barSprite;
    private static Image background;
    private static Graphics bufferGraphics;
    private static Graphics backGraphics;
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Eight steps from 60 to 95 in 5s.
     */
    private static int[] stepValues = {60, 65, 70, 75, 80, 85, 90, 95};
    public static byte[] dataBytes;
    private static int[] costs;
    private static int[] colBuffer;
    private static int[][] gridData;
    private static int[] counters = new int[4];
    private static boolean clipEnabled = false;
    private static int clipLeft;
    private static int clipRight;
    private static byte[][][] levelData;
    private static int animFrame;
    private static short[][] tileData3;
    private static int cursorRow;
    private static int cursorCol;
    private static int blockRow;
    private static int blockCol;
    private static int blockCount;
    private static byte layer = 0;
    static boolean paused = false;
    private static long lastTick = 0L;
    private static byte[][] tileData2;
    private static int digitBase;
    private static int upperBase;
    private static int lowerBase;
    private static int textWidth;
    private static byte[] charSpacing;
    private static byte[] charWidth;
    private static byte[] charOffset;

    private static Graphics graphics;
    /**
     * Ring buffer of 2580 shorts holding the recorded blocks.
     */
    private static short[] hiddenTiles;
    public static int bonusCount;
    public static int bonusLimit;
    private static int lastKey2;
    private static short[] recordBuffer;
    private static int blockLength;
    private static boolean replaying;
    private static int keyHold;
    private static long[] hashKeys;
    public static int pressedKeys;
    public static int heldKeys;
    private static int keyReleased;
    private static int holdFrames2;
    private static int chordKeys;
    static int keyPressed;
    private static int keyState;
    private static int[] keyMap;
    private static long[] keyQueueTime;
    private static byte keyIndex;
    private static byte keyPhase;
    public static int gameMode;
    private static int centerX;
    private static int colorA;
    private static int colorB;
    private static int colorBorder;
    private static Random random;
    private static byte[] colorIndexA;
    private static int[] colorIndexB;
    private static int[] paletteTable;
    private static boolean blinkOn;

}
