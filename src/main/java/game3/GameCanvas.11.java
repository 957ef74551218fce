package game3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int level;
    public static int bonusTimer2;
    private static Graphics graphics;
    private static boolean dirty3;
    public static int screen;
    public static int menuState = 101;
    private static Image titleImage;
    private static byte loadStep = 0;
    private static boolean initialized = false;
    private static int frameLimit = 60;
    public static int lastLevelCode;
    private static boolean paused;
    private static boolean suspended;
    protected static int cameraX2;
    protected static int cameraY2;
    static int difficulty3 = 3;
    private static int updateTick;
    static boolean showEffect;
    public static int[] scores = new int[40];
    public static boolean hasTarget = false;
    public static int indicatorX;
    public static int baseX;
    private static boolean isAiming;
    private static short[] hiddenTiles;
    public static int bonusCount;
    public static int bonusLimit;
    public static boolean isDemo;
    private static short[] recordBuffer;
    private static int blockLength;
    public static int gameMode;
    public static String[][] cardNames;

    private static void renderWorld() {
        if (!isHudVisible()) {
            // Start a camera record: slot 0 holds the length, slots 1 and 2 hold the camera
            // position. Later code may grow blockLength before the record is closed.
            blockLength = 3;
            recordBuffer[1] = (short) cameraX2;
            recordBuffer[2] = (short) cameraY2;
        }

        int savedX = 0;
        int savedY = 0;
        Car.visibleCount = 0;

        int index;
        for (index = 0; index < Car.carCount; ++index) {
            Car car;
            if ((car = Car.carsById[index]).state != 3
                    && (car != Car.firstStageCar && car != Car.secondStageCar || GameState.stage == 15)
                    && (car != Car.playerCar || (GameState.stageStep == 12 || GameState.stageStep == 2) && (GameState.stageStep != 2 || GameState.stage != 2 && GameState.stage != 1))
                    && (car.kind != 20 || GameState.stage == 9 && lastLevelCode == 100 || GameState.stage == 17 || GameState.stageStep == 1 || GameState.stageStep == 2 || GameState.stageStep == 12)
                    && (car.kind != 21 || (GameState.stage == 15 || GameState.stage == 17 || GameState.stage == 1 || GameState.stage == 9 || (GameState.stageStep == 2 || GameState.stageStep == 12) && (GameState.stageStep != 2 || GameState.selectedIndex != GameState.currentProfile.frameTableA || GameState.selection != null)) && (GameState.stage != 15 || difficulty3 == 0))) {
                car.updateVisibility(cameraX2, cameraY2);
                if (car.onScreen || car.kind == 2) {
                    if (car.state == 2) {
                        car.render(graphics, cameraX2, cameraY2);
                    } else {
                        int slot;
                        // A kind 2 car is drawn at the shared anchor instead of its own position.
                        // Its real screen position is saved and restored after the loop.
                        if (car.kind == 2) {
                            savedX = car.screenX;
                            savedY = car.screenY;
                            car.screenX = Car.anchorX;
                            car.screenY = Car.anchorY;
                            if (Unit.liftAnchor) {
                                --car.screenY;
                            }
                        }

                        if (gameMode == 2 && car.kind == 0) {
                            Unit unit = (Unit) car;
                            if (car == Car.playerCar || unit.profile.frameTableA == 1 && unit.cardIndex != 0) {
                                continue;
                            }
                        }

                        // Insert into the draw list, kept sorted by screen Y.
                        for (slot = 0; slot < Car.visibleCount && Car.drawOrder[slot].screenY < car.screenY; ++slot) {
                        }

                        // Shift the tail right by one. drawOrder needs room for visibleCount + 1
                        // entries.
                        for (int shift = Car.visibleCount; shift > slot; --shift) {
                            Car.drawOrder[shift] = Car.drawOrder[shift - 1];
                        }

                        Car.drawOrder[slot] = car;
                        ++Car.visibleCount;
                    }
                }
            }
        }

        // This restore assumes the kind 2 car is Car.player. If no kind 2 car was seen, both
        // values are reset to 0.
        Car.player.screenX = savedX;
        Car.player.screenY = savedY;

        // Beyond ±135168 on X, the player's draw order against the kind 3 car depends on whether
        // it is off track. It moves in front of or behind that car without a full resort.
        if (Car.player.posX > 135168 || Car.player.posX < -135168) {
            int kind3Index = -1;
            int kind2Index = -1;

            for (int i = 0; i < Car.visibleCount; ++i) {
                Car car;
                if ((car = Car.drawOrder[i]).kind == 3) {
                    kind3Index = i;
                } else if (car.kind == 2) {
                    kind2Index = i;
                }
            }

            if (kind3Index != -1 && kind2Index != -1) {
                if (kind3Index < kind2Index) {
                    if (!Car.isOffTrack()) {
                        for (int i = kind2Index; i > kind3Index; --i) {
                            Car.drawOrder[i] = Car.drawOrder[i - 1];
                        }

                        // This assumes the entry at kind2Index is Car.player, since that slot is
                        // overwritten by the shift.
                        Car.drawOrder[kind3Index] = Car.player;
                    }
                } else if (Car.isOffTrack()) {
                    for (int i = kind2Index; i < kind3Index; ++i) {
                        Car.drawOrder[i] = Car.drawOrder[i + 1];
                    }

                    Car.drawOrder[kind3Index] = Car.player;
                }
            }
        }

        if (isAiming) {
            int aimX = GameState.currentProfile.onRightSide ? 135168 : -135168;
            // Linear interpolation of the aim Y over a 90-unit indicator range. For example, an
            // offset of 45 gives the midpoint of aimMinY and aimMaxY.
            int aimY = Unit.aimMinY + (Unit.aimMaxY - Unit.aimMinY) * (indicatorX - baseX) / 90;
            Car.aimMarker.setFrame(GameState.currentProfile.onRightSide ? 33 : 34, true);
            drawSprite(aimX, aimY, 0);
            Car.aimMarker.screenX = level;
            Car.aimMarker.screenY = bonusTimer2;
            Car.aimMarker.render(graphics, cameraX2, cameraY2);
        }

        byte showLabel = 0;
        if (GameState.isRingVisible()) {
            GameState.ringRequested = false;
            int ringX = Car.player.screenX - cameraX2 - GameState.ringRadius;
            int ringY = Car.player.screenY - cameraY2 - (GameState.ringRadius >> 1);
            graphics.setColor(16771584);
            graphics.drawArc(ringX, ringY, GameState.ringRadius << 1, GameState.ringRadius, 0, 360);
            graphics.drawArc(ringX - 1, ringY, (GameState.ringRadius << 1) + 2, GameState.ringRadius, 0, 360);
            // The 5-degree marker is skipped near the end of the circle. The angle advances by 20
            // each frame and wraps to 0 after 339.
            if (GameState.ringAngle < 354) {
                graphics.fillArc(ringX, ringY, GameState.ringRadius << 1, GameState.ringRadius, GameState.ringAngle, 5);
            }

            GameState.ringAngle = GameState.ringAngle < 339 ? GameState.ringAngle + 20 : 0;
        }

        for (index = 0; index < Car.visibleCount; ++index) {
            if (Car.drawOrder[index].kind == 2 && (Car.trailEnabled && hasTarget && Unit.activeUnit.profile.owner == 0 || showEffect)) {
                Car.drawingTrail = true;
                Car car;
                int savedPosX = (car = Car.drawOrder[index]).posX;
                int savedPosY = car.posY;
                int savedPosZ = car.posZ;
                int savedFrame = car.frameIndex;
                int savedFlags = car.frameFlags;

                // Draw the stored trail positions before the car itself.
                for (int step = 0; step < Car.trailLength && Car.raceMode != 7; ++step) {
                    // Trail entries are drawn oldest-first using descending frame numbers. The
                    // car's position and frame are borrowed for this and restored afterwards.
                    int trailIndex = step;
                    car.posX = Car.trailPositions[trailIndex * Car.trailStride];
                    car.posY = Car.trailPositions[trailIndex * Car.trailStride + 1];
                    car.posZ = Car.trailPositions[trailIndex * Car.trailStride + 2];
                    if (Car.raceMode == 9 && (Unit.activeUnit.flags & 4) != 0 || Car.raceMode == 1 && (Unit.activeUnit.flags & 2) != 0 || Car.raceMode == 2 && (Unit.activeUnit.flags & 2) != 0 || Unit.targetUnit != null && (Unit.targetUnit.flags & 16) != 0 || showEffect) {
                        car.setFrame(5 + Car.trailLength - step - 1, true);
                    } else {
                        car.setFrame(1 + Car.trailLength - step - 1, true);
                    }

                    car.updateVisibility(cameraX2, cameraY2);
                    car.render(graphics, cameraX2, cameraY2);
                }

                car.posX = savedPosX;
                car.posY = savedPosY;
                car.posZ = savedPosZ;
                // setFrame is called before frameIndex and frameFlags are restored, so the saved
                // values override whatever setFrame sets.
                car.setFrame(0, true);
                car.frameIndex = savedFrame;
                car.frameFlags = savedFlags;
                car.updateVisibility(cameraX2, cameraY2);
                Car.drawingTrail = false;
            }

            // A failing render of one entry is swallowed so the rest of the list still draws.
            try {
                Car.drawOrder[index].render(graphics, cameraX2, cameraY2);
            } catch (Exception ignored) {
            }
        }

        boolean labelStage = GameState.stage == 4 || GameState.stage == 5 || GameState.stage == 3 || GameState.stage == 7 || GameState.stage == 6;
        if (labelStage && GameState.stageStep >= 5 && GameState.stageStep < 11) {
            showLabel = 1;
        }

        if (showLabel != 0 && GameState.labelUnit != null) {
            drawLabel(GameState.labelUnit, false);
        }

        if (showEffect) {
            Car.effect.render(graphics, cameraX2, cameraY2);
            Car.effect.advanceFrame();
            if (Car.effect.finished) {
                showEffect = false;
            }
        }

        if (dirty3) {
            for (index = 0; index < Car.carCount; ++index) {
                Car car;
                if ((car = Car.carsById[index]).kind == 2) {
                    int speed = Math.abs(car.velX) + Math.abs(car.velY) + Math.abs(car.velZ);
                    if (speed > 1024) {
                        speed = 1024;
                    }

                    // Faster cars advance their animation more often.
                    int threshold = 10 - (speed >> 6);
                    if (updateTick++ >= threshold && threshold < 8) {
                        updateTick = 0;
                        car.advanceFrame();
                    }
                } else if (car.state != 3) {
                    car.advanceFrame();
                }
            }
        }

        // Append the camera record to the circular log, dropping the oldest records until it fits.
        if (!isHudVisible()) {
            int freeSpace;
            if (bonusCount >= bonusLimit && isDemo) {
                // With isDemo set and the read index at or past the write index, the free span is
                // only the gap between them. Otherwise it wraps, e.g. read 100 and write 2000
                // leave 2580 - 2000 + 100 = 680.
                freeSpace = bonusCount - bonusLimit;
            } else {
                freeSpace = 2580 - bonusLimit + bonusCount;
            }

            // Room for the trailing length word that is written at blockLength - 1 below.
            ++blockLength;
            // Drop whole records from the oldest end until more than blockLength shorts are free.
            // Each record stores its own length at its head, so hiddenTiles[bonusCount] is the
            // step to the next record.
            while (freeSpace <= blockLength) {
                freeSpace += hiddenTiles[bonusCount];
                if ((bonusCount += hiddenTiles[bonusCount]) >= 2580) {
                    bonusCount -= 2580;
                }
            }

            recordBuffer[0] = (short) blockLength;
            // The length is stored at both ends of the record, so the log can be walked in either
            // direction.
            recordBuffer[blockLength - 1] = (short) blockLength;
            if (bonusLimit + blockLength < 2580) {
                System.arraycopy(recordBuffer, 0, hiddenTiles, bonusLimit, blockLength);
                bonusLimit += blockLength;
            } else {
                // The record crosses the end of the 2580-short ring. For example, write index 2578
                // and length 5 put 2 shorts at the tail and 3 at index 0, leaving the write index
                // at 3.
                int firstPart = 2580 - bonusLimit;
                System.arraycopy(recordBuffer, 0, hiddenTiles, bonusLimit, firstPart);
                System.arraycopy(recordBuffer, firstPart, hiddenTiles, 0, blockLength - firstPart);
                bonusLimit = blockLength - firstPart;
            }

            isDemo = true;
        }

        if (GameState.stage > 11 && GameState.stage <= 15 || GameState.stage == 1 || GameState.overlayShown) {
            Car.stageOverlay.advanceFrame();
            Car.stageOverlay.render(graphics, cameraX2, cameraY2);
        }

    }

    // Draws the unit's card name above it, with an outline drawn first.
    public static void drawLabel(Unit unit, boolean shifted) {
        // frameLimit lifts the label above the unit. Owner 1, or a shifted call, moves it 16
        // pixels back down.
        int y = 0 + unit.screenY - cameraY2 - frameLimit;
        // The offset is chosen from GameState.labelUnit, not from the unit passed in.
        if (GameState.labelUnit.profile.owner == 1 || shifted) {
            y += 16;
        }

        if (!unit.onScreen) {
            return;
        }

        int lens = countLines(cardNames[unit.profile.frameTableA][unit.cardIndex], 2);
        // Keeps the text on the 240-pixel-wide screen, using the measured width.
        int x = clamp(unit.screenX - cameraX2, 0, 240 - lens);
        // Two offset copies in colour 6 form a shadow outline under the colour 3 text.
        drawString(graphics, cardNames[unit.profile.frameTableA][unit.cardIndex], x - 1, y - 1, 2, 18, 6);
        drawString(graphics, cardNames[unit.profile.frameTableA][unit.cardIndex], x + 1, y + 1, 2, 18, 6);
        drawString(graphics, cardNames[unit.profile.frameTableA][unit.cardIndex], x, y, 2, 18, 3);
    }

    private static void drawEffects() {
        Sprite sprite = Sprite.sprites[14];
        int frameCount = sprite.frameCounts[0] & 255;

        // scores holds 10 effects of 4 ints each: a packed frame and flip, an animation step, X
        // and Y. A negative first int marks a free slot.
        for (int i = 0; i < 10; ++i) {
            int offset = i << 2;
            if (scores[offset] >= 0) {
                int x = scores[offset + 2] - cameraX2;
                int y = scores[offset + 3] - cameraY2;
                // Cull against a 240x320 screen with a 20-pixel margin.
                if (x + 20 >= 0 && x - 20 <= 240 && y + 20 >= 0 && y - 20 <= 320) {
                    // Bits 6-7 hold the flip and bits 0-5 hold the frame.
                    int flip = (scores[offset] & 0xc0) >> 6;
                    int frame = 63 & scores[offset];
                    // The animation stops on the last frame instead of looping.
                    if (scores[offset + 1] < frameCount - 1) {
                        ++scores[offset + 1];
                    }

                    sprite.draw(graphics, frame, scores[offset + 1], x, y, flip, 0, 0);
                }
            }
        }

    }

    private static void drawHud() {
        Sprite.sprites[4].draw(graphics, 23, 0, 8, 311, 2, 0, 0);
    }
}
