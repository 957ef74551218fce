package game3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int projectedX;
    public static int projectedY;
    public static long gameTime = 0L;
    private static int pauseState = 0;
    private static Graphics g;
    private static Car currentCar;
    private static int[] extraValues = new int[4];
    public static int delay = 101;
    private static Image cachedImage;
    public static int level = 0;
    private static boolean started;
    private static boolean firstRun = true;
    private static byte loadStep = 0;
    static boolean pendingFlag = false;
    public static int period;
    private static long elapsedMillis;
    private static long lastTickMillis;
    public static int matchMinute;
    private static int matchSecond;
    private static int lastDisplayedSecond;
    private static int matchLength;
    private static int remainingMinutes;
    private static int remainingSeconds;
    private static boolean countdownShown;
    private static boolean timeUp;
    private static int maxCameraX;
    private static int maxCameraY;
    protected static int cameraX;
    protected static int cameraY;
    private static int lastStepX;
    private static int lastStepY;
    private static int cameraMode;
    private static boolean cameraHolding;
    private static boolean snapCamera;
    private static Car cameraTarget;
    private static boolean targetIsUnit;
    private static int targetX;
    private static int targetY;
    private static int speedX;
    private static int speedY;
    private static int moveStep;
    private static int startX;
    private static int startY;
    public static boolean cameraArrived;
    private static int holdTicks;
    private static boolean targetClamped;
    private static byte[] mapData;
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    private static Image groundTiles;
    private static Image overlayTiles;
    private static int drawnLeft;
    private static int drawnTop;
    private static int drawnRight;
    private static int drawnBottom;
    private static boolean redrawAll;
    private static byte[][] palettePictures = new byte[8][];
    private static int currentPicture = 0;
    private static int nextPicture = 0;
    private static int pictureState = 8;
    private static long nextPictureUpdate = 0L;
    private static int pictureWidth;
    private static int pictureHeight;
    private static byte[] frontCells = new byte[4784];
    private static byte[] backCells = new byte[4784];
    private static short[] frontPending = new short[4784];
    private static short[] backPending = new short[4784];
    private static int frontPendingCount;
    private static int backPendingCount;
    private static Image[] colorPieces;
    private static int[] pieceShape;
    private static int[] shadeLevels;
    public static int game;
    private static int matchDuration;
    public static boolean evaluateOnTimeUp;

    private static void updateMatchClock() {
        // While paused or on a stage type other than 0, only the tick base moves forward. The
        // paused time is then never added to elapsedMillis when the clock resumes.
        if (pauseState == 1 || GameState.stageType != 0) {
            lastTickMillis = System.currentTimeMillis();
            return;
        }
        if (game == 2 || game == 6) {
            return;
        }
        if (period == 99)
            return;
        if (!timeUp) {
            long nowt = System.currentTimeMillis();
            // The clock adds wall-clock deltas instead of counting frames, so a slow frame rate
            // does not slow the match clock.
            elapsedMillis += nowt - lastTickMillis;
            lastTickMillis = nowt;
            // 5400 game seconds (90 minutes) are spread over matchDuration milliseconds
            matchSecond = (int) (5400L * elapsedMillis / matchDuration);
            matchMinute = matchSecond / 60;
            matchSecond %= 60;
        }
        // The remaining-time countdown starts at minute 45 in periods 1 and 2, and at minute 15 in
        // later periods. matchMinute here is still relative to the period, because the +45 and +15
        // offsets are added further down.
        if (matchMinute >= (period <= 2 ? 45 : 15)) {
            countdownShown = true;
            remainingMinutes = matchLength - matchMinute;
            remainingSeconds = (60 - matchSecond) % 60;
            if (remainingSeconds == 0)
                remainingMinutes++;
            if (remainingMinutes <= 0) {
                remainingSeconds = 0;
                remainingMinutes = 0;
            }
        }
        if (matchMinute >= matchLength) {
            boolean finish = false;
            // Inside the band of ±67584 on ball x, time up happens at once. Outside it, time up
            // waits until the facing checks below pass, so play near either end can run past
            // matchLength.
            if (Car.ball.posX > 67584 || Car.ball.posX < -67584) {
                if (Car.ball.posX > 67584) {
                    if (Unit.activeUnit != null && !GameState.sides[Unit.activeUnit.team.index].facesRight && Unit.secondUnit != null && !GameState.sides[Unit.secondUnit.team.index].facesRight
                            || GameState.stageType != 0 && GameState.stageType == 3 && !GameState.sides[Unit.activeUnit.teamIndex].facesRight)
                        finish = true;
                } else if (Car.ball.posX < -67584 && (Unit.activeUnit != null && GameState.sides[Unit.activeUnit.team.index].facesRight && Unit.secondUnit != null
                        && GameState.sides[Unit.secondUnit.team.index].facesRight || GameState.stageType != 0 && GameState.stageType == 3 && GameState.sides[GameState.referenceTeam].facesRight)) {
                    finish = true;
                }
            } else {
                finish = true;
            }
            // Even with finish set, the end is held back while the active unit's action is 13.
            if (finish && ((Unit.activeUnit == null && Unit.fallbackUnit == null) || (Unit.activeUnit != null && Unit.activeUnit.action != 13))) {
                // evaluateOpponentMove runs before event 9 is raised, so its result is in place
                // when the time-up event fires.
                if (evaluateOnTimeUp)
                    evaluateOpponentMove();
                GameState.triggerEvent(9, GameState.activeObject, Car.ball.posX, Car.ball.posY);
                timeUp = true;
            }
            // The clock is pinned at matchLength:00 every tick from here on. timeUp then stops
            // further accumulation.
            matchMinute = matchLength;
            matchSecond = 0;
        }
        // The offset is added only after the countdown and time-up checks, which use the minute
        // within the period. For example, minute 10 of period 2 is shown as 55.
        if (period == 2) {
            matchMinute += 45;
        } else if (period == 4) {
            matchMinute += 15;
        }
        // The display refreshes when the second has moved 15 or more past the last shown value, on
        // second 0, or after a backward jump such as the wrap from 59 to 0. This keeps redraws to
        // about four per minute.
        if (matchSecond > lastDisplayedSecond + 14 || matchSecond == 0 || matchSecond + 14 < lastDisplayedSecond) {
            updateClockDisplay();
            lastDisplayedSecond = matchSecond;
        }
        // setMinute is pushed only during the first 15 seconds of each minute, not on every tick.
        if (matchSecond < 15) {
            if (game == 4) {
                GameState.awayTeam.ball.setMinute(matchMinute);
                return;
            }
            // In game 2 the away side gets only its keeper updated. In game 6 the away side is
            // limited to index 0, index 9 after script step 33, or any player on a non-zero stage
            // type.
            for (int i = 10; i >= 0; i--) {
                if (game != 6 || GameState.tutorialStep < 33 || GameState.homeTeam.units[i].active)
                    GameState.homeTeam.units[i].setMinute(matchMinute);
                if (game != 2 && (game != 6 || i == 0 || GameState.stageType != 0 || GameState.tutorialStep >= 33 && i == 9)) {
                    GameState.awayTeam.units[i].setMinute(matchMinute);
                } else if (i == 0) {
                    GameState.awayTeam.ball.setMinute(matchMinute);
                }
            }
        }
    }

    private static void updateUnits() {
        // The loop runs backwards over the instances, and only entries in state 0 are stepped.
        for (int i = Car.count - 1; i >= 0; i--) {
            Car unit;
            if ((unit = Car.instances[i]).state == 0)
                unit.step();
        }

        Unit.updateAll();
        // When the game is frozen, team and player updates are skipped, but the ball still gets
        // its postUpdate.
        if (GameState.isFrozen()) {
            Car.ball.postUpdate();
            return;
        }
        GameState.updateState();
        GameState.homeTeam.update();
        GameState.awayTeam.update();
        for (int i = 10; i >= 0; i--) {
            if (game != 6 || GameState.tutorialStep < 33 || GameState.homeTeam.units[i].active || GameState.tutorialStep == 40)
                GameState.homeTeam.units[i].tick();
            // With backLineActive, away indices 8 to 10 also tick, beyond the game 6 rules that
            // apply to setMinute.
            if (game != 2 && (game != 6 || i == 0 || GameState.stageType != 0 || GameState.tutorialStep >= 33 && i == 9 || (GameState.backLineActive && (i == 10 || i == 9 || i == 8)))) {
                GameState.awayTeam.units[i].tick();
            } else if (i == 0) {
                GameState.awayTeam.ball.tick();
            }
        }
        Car.ball.postUpdate();
    }

    public static void resetCamera() {
        cameraMode = 0;
        snapCamera = true;
    }

    public static void fixCamera(Car u1, int x, int y) {
        cameraTarget = u1;
        // After the camera reaches the fixed point, it stays there for 15 arrived ticks before
        // going back to following.
        holdTicks = 15;
        moveTo(false, x, y, 3, -1);
        // This is set after moveTo, because moveTo clears cameraHolding.
        cameraHolding = true;
    }

    public static void followCar(boolean fast, Car car) {
        cameraMode = 1;
        snapCamera = fast;
        cameraTarget = car;
        targetIsUnit = false;
    }

    public static void moveTo(boolean snap, int x, int y, int speed, int direction) {
        // Directions 0 to 7 shift the target by 40 px horizontally and/or 20 px vertically. Any
        // other value, such as -1, leaves the point unchanged.
        switch (direction) {
            case 0:
                x -= 40;
                y -= 20;
                break;
            case 1:
                y -= 20;
                break;
            case 2:
                x += 40;
                y -= 20;
                break;
            case 3:
                x += 40;
                break;
            case 4:
                x += 40;
                y += 20;
                break;
            case 5:
                y += 20;
                break;
            case 6:
                x -= 40;
                y += 20;
                break;
            case 7:
                x -= 40;
                break;
        }
        cameraMode = 2;
        snapCamera = snap;
        cameraHolding = false;
        // If the target is unchanged, the call returns early. Calling this every frame therefore
        // does not reset startX, startY or moveStep, and the glide is not restarted.
        if (targetX == x - 240 / 2 && targetY == y - 320 / 2)
            return;
        targetX = x - 240 / 2;
        targetY = y - 320 / 2;
        targetX = clamp(targetX, 0, maxCameraX);
        targetY = clamp(targetY, 0, maxCameraY);
        // x and y are reused here as the absolute distance to travel.
        x = Math.abs(targetX - cameraX);
        y = Math.abs(targetY - cameraY);
        // Speeds are 8.8 fixed point. The longer axis moves at speed, and the shorter axis is
        // scaled so the path is a straight line. For example, dx=100, dy=50, speed 3 gives
        // speedX=768 (3 px) and speedY=384 (1.5 px). The clamp keeps a step from exceeding the
        // distance.
        if (x == 0 || y == 0) {
            speedX = clamp(speed, 0, x) << 8;
            speedY = clamp(speed, 0, y) << 8;
        } else if (x > y) {
            speedX = clamp(speed, 0, x) << 8;
            speedY = speedX * y / x;
        } else {
            speedY = clamp(speed, 0, y) << 8;
            speedX = speedY * x / y;
        }
        if (targetX < cameraX)
            speedX = -speedX;
        if (targetY < cameraY)
            speedY = -speedY;
        moveStep = 1;
        startX = cameraX;
        startY = cameraY;
    }

    public static void updateCamera(boolean snap) {
        if (snapCamera) {
            snap = true;
            snapCamera = false;
        }
        if (cameraMode == 0) {
            if (Unit.activeUnit != null && (Unit.activeTicks > 2 || GameState.stageType != 0) ||
                    Unit.fallbackUnit != null) {
                if (Unit.activeUnit != null) {
                    cameraTarget = Unit.activeUnit;
                } else {
                    cameraTarget = Unit.fallbackUnit;
                }
                targetIsUnit = true;
            } else {
                cameraTarget = Car.ball;
                targetIsUnit = false;
            }
        }
        int x, y;
        if (cameraMode == 0 || cameraMode == 1) {
            x = cameraTarget.posX;
            y = cameraTarget.posY;
            if (cameraMode == 0) {
                if (GameState.stageType == 0) {
                    y = clamp(y, -74240, 74240);
                } else if (GameState.stageType == 5) {
                    y = clamp(y, -84480, 84480);
                }
                if (GameState.stageType == 3)
                    return;
                if (y != cameraTarget.posY || x != cameraTarget.posX) {
                    targetClamped = true;
                } else {
                    targetClamped = false;
                }
            }
            setCamera(x, y, 0);
            // In follow modes, speedX and speedY hold the projected offset of the target.
            // limitStep uses this value as the step limit.
            speedX = projectedX - cameraTarget.screenX;
            speedY = projectedY - cameraTarget.screenY;
            targetX = projectedX - 240 / 2;
            targetY = projectedY - 320 / 2;
            // Look-ahead is skipped when the target position was clamped, so the camera does not
            // push past the clamped edge.
            if (targetIsUnit && !targetClamped) {
                // Look ahead in the direction the unit is facing
                Unit unit = (Unit) cameraTarget;
                switch (unit.direction) {
                    case 0:
                        targetX -= 40;
                        targetY -= 20;
                        break;
                    case 1:
                        targetY -= 20;
                        break;
                    case 2:
                        targetX += unit.team.facesRight ? 40 : 0;
                        targetY -= unit.team.facesRight ? 20 : 0;
                        break;
                    case 3:
                        targetX += unit.team.facesRight ? 40 : 0;
                        break;
                    case 4:
                        targetX += 40;
                        targetY += 20;
                        break;
                    case 5:
                        targetY += 20;
                        break;
                    case 6:
                        targetX -= unit.team.facesRight ? 0 : 40;
                        targetY += unit.team.facesRight ? 0 : 20;
                        break;
                    case 7:
                        targetX -= unit.team.facesRight ? 0 : 40;
                        break;
                }
            }
        }
        if (snap) {
            redrawAll = true;
            cameraX = targetX;
            cameraY = targetY;
            lastStepX = 0;
            lastStepY = 0;
        } else if (cameraMode == 2) {
            cameraArrived = false;
            // The position is recomputed from the start point times the step count instead of
            // being accumulated. This means fractional speeds do not build up rounding drift.
            int j1 = startX + (speedX * moveStep >> 8), k1 = startY + (speedY * moveStep >> 8);
            // If the next step would pass the target, the camera snaps onto it.
            if (isSegmentCrossingLine(targetX, targetY, cameraX, cameraY, j1, k1)) {
                cameraX = targetX;
                cameraY = targetY;
            } else if (!(cameraX == targetX && cameraY == targetY)) {
                cameraX = j1;
                cameraY = k1;
                moveStep++;
            } else {
                cameraArrived = true;
                // The hold countdown only runs once the camera has arrived. At zero the camera
                // switches to follow mode, and on stage type 1 it also snaps.
                if (cameraHolding && --holdTicks <= 0) {
                    cameraMode = 1;
                    cameraHolding = false;
                    if (GameState.stageType == 1) {
                        snapCamera = true;
                    }
                }
            }
        } else {
            x = targetX - cameraX;
            y = targetY - cameraY;
            x = limitStep(x, speedX);
            y = limitStep(y, speedY);
            // A step is dropped if it would reverse the previous step's direction. This stops the
            // camera oscillating around the target.
            if (lastStepX > 0 && x < 0 || lastStepX < 0 && x > 0) x = 0;
            if (lastStepY > 0 && y < 0 || lastStepY < 0 && y > 0) y = 0;
            cameraX += x;
            cameraY += y;
            lastStepX = x;
            lastStepY = y;
        }
        // The camera is clamped after every mode, including snap, so it never shows beyond
        // maxCameraX or maxCameraY.
        cameraX = clamp(cameraX, 0, maxCameraX);
        cameraY = clamp(cameraY, 0, maxCameraY);
        // Car.anchor's screen position is chosen from four fixed bands of cameraX.
        if (cameraX < 600) {
            Car.anchor.screenX = 48;
            Car.anchor.screenY = 960;
        } else if (cameraX < 1392) {
            Car.anchor.screenX = 1152;
            Car.anchor.screenY = 1328;
        } else if (cameraX < 2184) {
            Car.anchor.screenX = 1632;
            Car.anchor.screenY = 432;
        } else {
            Car.anchor.screenX = 2736;
            Car.anchor.screenY = 800;
        }
    }

    /**
     * If delta is larger than the limit, the step becomes the limit plus 1 when |delta| is under
     * 16, or plus 2 otherwise, with the sign kept. For example, delta 20 and limit 3 give 5, and
     * delta -10 and limit 3 give -4. A smaller delta is returned unchanged.
     */
    private static int limitStep(int delta, int limit) {
        if (Math.abs(delta) > Math.abs(limit))
            delta = (delta < 0 ? -1 : 1) * ((Math.abs(delta) < 16 ? 1 : 2) + Math.abs(limit));
        return delta;
    }

    /**
     * Tiles are 16 px. A 240 px wide view starting mid-tile covers 16 columns, which is why
     * rightTile is taken from x+240.
     */
    private static void drawTiles(int x, int y) {
        int leftTile, topTile, rightTile, bottomTile;
        leftTile = x >> 4;
        topTile = y >> 4;
        rightTile = x + 240 >> 4;
        bottomTile = y + 320 >> 4;
        // After a snap, the whole visible tile range is redrawn. Otherwise only the strip of newly
        // exposed tiles is drawn.
        if (redrawAll) {
            redrawAll = false;
            drawTileRegion(leftTile, topTile, rightTile, bottomTile);
            drawnLeft = leftTile;
            drawnTop = topTile;
            drawnRight = rightTile;
            drawnBottom = bottomTile;
        } else {
            // Only the newly exposed columns and rows are redrawn into the wrapping back buffer
            if (drawnLeft != leftTile || drawnRight != rightTile) {
                int from, to;
                // Moving left or up draws tiles from the new edge to just before the old one.
                // Otherwise the strip after the old far edge is drawn. This assumes the view moves
                // less than a screen per frame.
                if (drawnLeft >= leftTile && drawnRight >= rightTile) {
                    from = leftTile;
                    to = drawnLeft - 1;
                } else {
                    from = drawnRight + 1;
                    to = rightTile;
                }
                drawTileRegion(from, topTile, to, bottomTile);
                drawnLeft = leftTile;
                drawnRight = rightTile;
            }
            if (drawnTop != topTile || drawnBottom != bottomTile) {
                int from, to;
                if (drawnTop >= topTile && drawnBottom >= bottomTile) {
                    from = topTile;
                    to = drawnTop - 1;
                } else {
                    from = drawnBottom + 1;
                    to = bottomTile;
                }
                drawTileRegion(leftTile, from, rightTile, to);
                drawnTop = topTile;
                drawnBottom = bottomTile;
            }
        }
        // The back buffer is 256x336 and wraps, so the source window can split across its edges.
        // It is copied in one, two or four pieces. For example, x=300 gives srcLeft 44 and
        // srcRight 28: 212 px are copied from 44, then 28 px from 0 to dest 212.
        int srcLeft = x % 256;
        int srcTop = y % 336;
        int srcRight = (x + 240) % 256;
        int srcBottom = (y + 320) % 336;
        if (srcRight > srcLeft) {
            if (srcBottom > srcTop) {
                drawClippedImage(srcLeft, srcTop, 240, 320, 0, 0);
            } else {
                drawClippedImage(srcLeft, srcTop, 240, 320 - srcBottom, 0, 0);
                drawClippedImage(srcLeft, 0, 240, srcBottom, 0, 320 - srcBottom);
            }
        } else {
            if (srcBottom > srcTop) {
                drawClippedImage(srcLeft, srcTop, 240 - srcRight, 320, 0, 0);
                drawClippedImage(0, srcTop, srcRight, 320, 240 - srcRight, 0);
            } else {
                drawClippedImage(srcLeft, srcTop, 240 - srcRight, 320 - srcBottom, 0, 0);
                drawClippedImage(srcLeft, 0, 240 - srcRight, srcBottom, 0, 320 - srcBottom);
                drawClippedImage(0, srcTop, srcRight, 320 - srcBottom, 240 - srcRight, 0);
                drawClippedImage(0, 0, srcRight, srcBottom, 240 - srcRight, 320 - srcBottom);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    private static void drawTileRegion(int left, int top, int right, int bottom) {
        int tileIndex, skippedTiles, mapX, mapY;
        // The map is 180 tiles wide. skippedTiles advances tileIndex from just past right to
        // column left of the next row.
        tileIndex = top * 180 + left;
        skippedTiles = 179 - right + left;
        mapY = (top << 4) % 336;
        mapX = (left << 4) % 256;
        for (int j1 = top; j1 <= bottom; j1++) {
            int xx = mapX;
            for (int i1 = left; i1 <= right; i1++) {
                // Ground layer, overlay layer at +15840, then the transform bit planes
                byte ground = mapData[tileIndex];
                // Each layer is 15840 bytes, which is 180 × 88 tiles. The flag planes hold one bit
                // per tile in 1980-byte blocks, read with the byte offsets shown.
                byte overlay = mapData[tileIndex + 15840];
                byte groundFlagsA = mapData[31680 + (tileIndex >> 3)];
                byte groundFlagsB = mapData[31680 + (tileIndex >> 3) + 1980 + 1];
                byte overlayFlagsA = mapData[31680 + (tileIndex >> 3) + 3960 + 2];
                byte overlayFlagsB = mapData[31680 + (tileIndex >> 3) + 5940 + 3];

                // A value of -1 means the layer has no tile at this cell.
                if (ground != -1) {
                    int transform = Sprite.transform((groundFlagsA & 1 << tileIndex % 8) != 0, (groundFlagsB & 1 << tileIndex % 8) != 0);
                    // The ground sheet is 5 tiles per row and the overlay sheet is 8. For example,
                    // ground index 12 is row 2, column 2, at source (32,32).
                    int tileRow = (ground & 0xff) / 5;
                    int srcX = (ground & 0xff) - tileRow * 5 << 4;
                    int srcY = tileRow << 4;
                    // The clip is narrowed to this one 16x16 cell, so drawing the whole sheet
                    // shifted into place paints only the wanted tile.
                    backBufferGraphics.setClip(xx, mapY, 16, 16);
                    if (transform == 0)
                        backBufferGraphics.drawImage(groundTiles, xx - srcX, mapY - srcY, 0);
                    else
                        backBufferGraphics.drawRegion(groundTiles, srcX, srcY, 16, 16, transform, xx, mapY, 0);
                }
                if (overlay != -1) {
                    int transform = Sprite.transform((overlayFlagsA & 1 << tileIndex % 8) != 0, (overlayFlagsB & 1 << tileIndex % 8) != 0);
                    int tileRow = (overlay & 0xff) / 8;
                    int srcX = (overlay & 0xff) - (tileRow << 3) << 4;
                    int srcY = tileRow << 4;
                    backBufferGraphics.setClip(xx, mapY, 16, 16);
                    if (transform == 0)
                        backBufferGraphics.drawImage(overlayTiles, xx - srcX, mapY - srcY, 0);
                    else
                        backBufferGraphics.drawRegion(overlayTiles, srcX, srcY, 16, 16, transform, xx, mapY, 0);
                }
                // Buffer x and y wrap at 256 and 336, the same sizes the blit in drawTiles uses.
                xx += 16;
                if (xx >= 256)
                    xx -= 256;
                tileIndex++;
            }

            tileIndex += skippedTiles;
            mapY += 16;
            if (mapY >= 336)
                mapY -= 336;
        }
    }

    private static void drawClippedImage(int x, int y, int width, int height, int destX, int destY) {
        if (GameState.stageType == 15) {
            // On stage type 15, 24 px bands at the top and bottom are left undrawn.
            g.setClip(0, 2 * 12, 240, 320 - 2 * 12 * 2);
        } else {
            g.setClip(0, 0, 240, 320);
        }
        g.clipRect(destX, destY, width, height);
        g.drawImage(backBuffer, destX - x, destY - y, 0);
    }

    private static int[] scaleTileRow(int[] tiles, int row) {
        readTileSize(tiles);
        // The picture is resampled to 30 columns, with the step in 8.8 fixed point. For example, a
        // width of 60 gives a step of 512, so every second source pixel is taken.
        int step = (pictureWidth << 8) / (16 * 2 - 2);
        int srcY;
        // The last three entries follow the same trailer as the input: width (30), height, then
        // the input's final value.
        int[] scaledTiles = new int[(srcY = (pictureHeight << 8) / step) * (16 * 2 - 2) + 3];
        scaledTiles[srcY * (16 * 2 - 2)] = 16 * 2 - 2;
        scaledTiles[srcY * (16 * 2 - 2) + 1] = srcY;
        scaledTiles[srcY * (16 * 2 - 2) + 2] = tiles[tiles.length - 1];
        for (int y = 0; y < srcY; y++) {
            for (int x = 0; x < 16 * 2 - 2; x++) {
                scaledTiles[x + y * (16 * 2 - 2)] = tiles[(x * step >> 8) + (y * step >> 8) * pictureWidth];
            }
        }
        return scaledTiles;
    }

    private static void buildTileImages(int[][] rawTiles) {
        // Opaque colours are collected into a palette of at most 64 entries. Each picture gets a
        // byte per pixel plus a trailer of width, height and type.
        int[] packedTiles = new int[64];
        int tileCount = 0;
        for (int i3 = 0; i3 < 8; i3++) {
            if (rawTiles[i3] != null) {
                readTileSize(rawTiles[i3]);
                palettePictures[i3] = new byte[pictureWidth * pictureHeight + 3];
                palettePictures[i3][pictureWidth * pictureHeight] = (byte) pictureWidth;
                palettePictures[i3][pictureWidth * pictureHeight + 1] = (byte) pictureHeight;
                palettePictures[i3][pictureWidth * pictureHeight + 2] = (byte) rawTiles[i3][rawTiles[i3].length - 1];
                for (int j5 = 0; j5 < pictureHeight; j5++) {
                    for (int i5 = 0; i5 < pictureWidth; i5++) {
                        int color;
                        // Opaque pixels become indices into a palette of at most 64 colours
                        if (((color = rawTiles[i3][i5 + j5 * pictureWidth]) & ~0xffffff) != 0) {
                            if (tileCount == 0) {
                                packedTiles[tileCount] = color;
                                palettePictures[i3][i5 + j5 * pictureWidth] = (byte) tileCount;
                                tileCount++;
                            } else {
                                int j3;
                                for (j3 = 0; j3 < tileCount && packedTiles[j3] != color; j3++) {
                                }
                                if (j3 < 64) {
                                    if (j3 >= tileCount) {
                                        packedTiles[j3] = color;
                                        tileCount++;
                                    }
                                    palettePictures[i3][i5 + j5 * pictureWidth] = (byte) j3;
                                }
                            }
                        } else {
                            palettePictures[i3][i5 + j5 * pictureWidth] = -1;
                        }
                    }
                }
            }
        }
        int[] pixels = new int[pieceShape.length];
        colorPieces = new Image[tileCount * 3];
        for (int i = 0; i < tileCount; i++) {
            int color = packedTiles[i];
            for (int p = 0; p < pixels.length; p++) {
                int shade;
                if ((shade = shadeLevels[pieceShape[p]]) != -1) {
                    // Red and blue are scaled together in one multiply and green separately, each
                    // then masked back into place. A shade of 256 keeps the colour, and 128 halves
                    // each channel.
                    pixels[p] = 0xff000000 | (color & 0xff00ff) * shade >> 8 & 0xff00ff | (color & 0xff00) * shade >> 8 & 0xff00;
                } else {
                    pixels[p] = 0;
                }
            }
            // Each palette colour yields one 35x5 strip, cut into three 11x5 pieces at x 0, 11 and
            // 22.
            Image image = Image.createRGBImage(pixels, 35, 5, true);
            for (int k = 0; k < 3; k++) {
                colorPieces[i * 3 + k] = Image.createImage(image, k * 11, 0, 11, 5, 0);
            }
        }
    }

    private static void processLoadQueue(boolean skip) {
        // The work runs when its timer is due, or at once while no picture size has been read yet.
        if (gameTime >= nextPictureUpdate || pictureWidth == 0 || pictureHeight == 0) {
            int index = nextTileIndex();
            // skip selects the paired back picture, which is 4 slots above the front one, and
            // works on the back cell set.
            if (skip)
                index += 4;
            byte[] image = palettePictures[index];
            byte type = palettePictures[index][palettePictures[index].length - 1];
            byte srcWidth = palettePictures[index][palettePictures[index].length - 3];
            byte srcHeight = palettePictures[index][palettePictures[index].length - 2];
            boolean finished = false;
            switch (type) {
                case 1: {
                    // Reveals up to 30 random pending cells; the picture switches once none are left
                    for (int i3 = 0; i3 < 30; i3++) {
                        if (skip) {
                            if (backPendingCount > 0) {
                                int index1 = randomRange(0, backPendingCount - 1);
                                // Pending entries pack x in the high byte and y in the low byte.
                                // Cells outside the source picture are cleared to -1.
                                int x = backPending[index1] >> 8 & 0xff, y = backPending[index1] & 0xff;
                                if (x < srcWidth && y < srcHeight)
                                    setTileCell(x, y, image[x + y * srcWidth], backCells);
                                else
                                    setTileCell(x, y, -1, backCells);
                                // Removal shifts the rest of the list down, so each reveal costs
                                // time in proportion to the remaining count.
                                for (int i4 = index1 + 1; i4 < backPendingCount; i4++)
                                    backPending[i4 - 1] = backPending[i4];
                                backPendingCount--;
                            }
                            else {
                                finished = true;
                                break;
                            }
                        }
                        else {
                            if (frontPendingCount > 0) {
                                int index1 = randomRange(0, frontPendingCount - 1);
                                int x = frontPending[index1] >> 8 & 0xff, y = frontPending[index1] & 0xff;
                                if (x < srcWidth && y < srcHeight)
                                    setTileCell(x, y, image[x + y * srcWidth], frontCells);
                                else
                                    setTileCell(x, y, -1, frontCells);
                                for (int i4 = index1 + 1; i4 < frontPendingCount; i4++)
                                    frontPending[i4 - 1] = frontPending[i4];
                                frontPendingCount--;
                            }
                            else {
                                finished = true;
                                break;
                            }
                        }
                    }
                    break;
                }

            }
            // The switch happens only once the pending list is empty, and the next update is then
            // held off by 50 game-time units.
            if (finished) {
                nextPictureUpdate = gameTime + 50L;
                currentPicture = index;
                prepareTiles(palettePictures[currentPicture]);
                if (skip) {
                    // currentPicture is returned to the front index after the back picture has
                    // been prepared.
                    currentPicture -= 4;
                }
            }
        }
    }

    static void loadTile(int targetTile, int mode) {
        nextPictureUpdate = gameTime + 50L;
        nextPicture = targetTile;
        pictureState = 2;
        currentPicture = nextPicture;
        // The alternate picture is the one 4 slots away, in either direction.
        byte[] image = palettePictures[currentPicture], alt = palettePictures[currentPicture + 4 < 8 ? currentPicture + 4 : currentPicture - 4];
        prepareTiles(image);
        // 92 × 52 = 4784, which matches the size of the cell and pending arrays. Cells outside the
        // picture are set to -1.
        for (int j2 = 0; j2 < 52; j2++) {
            for (int i2 = 0; i2 < 92; i2++) {
                if (i2 < pictureWidth && j2 < pictureHeight) {
                    setTileCell(i2, j2, image[i2 + j2 * pictureWidth], frontCells);
                    setTileCell(i2, j2, alt[i2 + j2 * pictureWidth], backCells);
                }
                else {
                    setTileCell(i2, j2, -1, frontCells);
                    setTileCell(i2, j2, -1, backCells);
                }
            }
        }
    }

    /**
     * The width and height are read from the second- and third-to-last entries. These are shared
     * statics that later loops depend on.
     */
    private static void readTileSize(int[] tile) {
        pictureWidth = tile[tile.length - 3];
        pictureHeight = tile[tile.length - 2];
    }
}
