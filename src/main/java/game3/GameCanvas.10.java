package game3;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int level;
    public static int bonusTimer2;
    public static long frameTime = 0L;

    private static Graphics graphics;

    private static Actor actor;
    private static int[] slotValues = new int[4];

    public static int screen;
    public static int frameDelay = 101;

    private static Image bgImage;
    private static Hero barSprite;
    private static boolean exiting = false;
    private static boolean suspended;

    static boolean paused = false;
    private static boolean busy = false;
    private static boolean isPaused = false;

    protected static int cameraX2;
    protected static int cameraY2;

    private static byte[][] cachedPacks = new byte[8][];
    private static int currentTile = 0;
    private static int requestedTile = 0;
    private static int tileState = 8;
    private static int tileMinW;
    private static int tileHeight;
    private static final byte A = -1;
    private static short[] queueA = new short[4784];
    private static short[] queueB = new short[4784];
    private static int pendingA;
    private static int pendingB;
    private static Image tileImages[];
    private static int paletteIndex[];
    private static int paletteAlpha[];
    private static long nextEventTime = 0L;
    private static final int PARTICLES_MAX = 60;
    private static short[] particleX = new short[PARTICLES_MAX];
    private static short[] particleY = new short[PARTICLES_MAX];
    private static byte[] particleVelY = new byte[PARTICLES_MAX];
    private static byte[] particleVelX = new byte[PARTICLES_MAX];
    private static int wind;
    private static int windTimer;
    private static int[] particleColor = new int[PARTICLES_MAX];
    private static int[] specialIndices;
    private static int[] specialFrames = new int[3];
    private static boolean hasStarted;
    private static int particleCount;

    public static int bonusCount;
    public static int bonusLimit;
    private static int lastKey2;
    private static boolean blinkOn;
    private static int keyHold;
    private static Random random;


    private static void prepareTiles(byte[] pack) {

        // The last three bytes of a pack carry its metadata. Width and height are read as signed
        // bytes, so values above 127 come out negative.
        tileMinW = pack[pack.length - 3];
        tileHeight = pack[pack.length - 2];
        int tileIdx = nextTileIndex();

        byte[] currentCache;
        if ( (currentCache = cachedPacks[ tileIdx ]) != null) {
            int w = currentCache[currentCache.length - 3];
            int h = currentCache[currentCache.length - 2];
            // The queued area is never smaller than the dimensions read from the incoming pack, so
            // a smaller cached pack still covers the whole new area.
            if (w < tileMinW) w = tileMinW;
            if (h < tileHeight) h = tileHeight;

            pendingA = w * h;
            for (int i = 0; i < pendingA; i++) {
                // Each queued short packs the cell column into the high byte and the row into the
                // low byte. For example, with w = 10, i = 23 gives column 3 and row 2, stored as
                // 0x0302. The & 0xFF keeps rows under 256 from bleeding into the column byte.
                queueA[i] = (short) (((i % w) << 8) | ((i / w) & 0xFF));
            }
        }

        byte[] nextCache;
        // Slots are paired four apart, so index 2 pairs with 6 and index 5 pairs with 1, and the
        // result always stays within 0..7.
        if( (nextCache = cachedPacks[ (tileIdx + 4) < 8 ? (tileIdx + 4) : (tileIdx - 4)]) != null){
            int w = nextCache[nextCache.length - 3];
            int h = nextCache[nextCache.length - 2];
            if (w < tileMinW) w = tileMinW;
            if (h < tileHeight) h = tileHeight;

            pendingB = w * h;
            for (int i = 0; i < pendingB; i++) {
                queueB[i] = (short) (((i % w) << 8) | ((i / w) & 0xFF));
            }
        }
    }

    private static int nextTileIndex() {
        // This steps forward one slot until requestedTile + tileState - 1 is reached, then wraps
        // back to requestedTile. With the default tileState of 8, the index cycles through eight
        // consecutive slots.
        return currentTile < (requestedTile + tileState - 1) ? currentTile + 1 : requestedTile;
    }

    // the tile grid is 92 cells wide
    private static void setTileCell(int x, int y, int i, byte[] M) {
        if (i != A)
            i = (randomRange(0, 2) << 8) | i;
        M[x + y * 92] = (byte) i;
    }

    private static void drawTileGrid(int x, int y, int n, byte[] M) {
        try {
            int k = 0;

            int dx, dy;
            int sx;
            if (n == 1) {
                dx = -2;
                dy = 2;
                sx = 6;
            } else if (n == 2) {
                dx = -2;
                dy = 3;
                sx = 3;
            } else {
                dx = 2;
                dy = 3;
                sx = -3;
            }

            int p = x;
            int q = 0;
            for (int i = 0; i < 52; i++) {
                int lx = p;
                int ly = y;
                for (int j = 0; j < 92; j++) {
                    if (M[j + q] != -1) {

                        // Cells off the left edge or past the 320-pixel bottom are skipped, but
                        // the position still advances so later cells in the row land in their
                        // right places.
                        if (lx + 11 < 0 || ly + 24 >= 320) {
                            lx += 6;
                            ly += dx;
                            continue;
                        }

                        // Once a cell is past the 240-pixel right edge or above the 24-pixel top
                        // band, the rest of the row is abandoned.
                        if (lx >= 240 || ly + 5 < 24) {
                            break;
                        }

                        if (n == 1) {
                            // Each cell value picks a group of three images. The n == 1 path
                            // always uses the middle image of the group.
                            graphics.drawImage(tileImages[((M[j + q] & 255) * 3) + 1], lx, ly,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(tileImages[((M[j + q] & 255) * 3) + ((M[j + q] & 3584) >> 8)], lx,
                                    ly, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    lx += 6;
                    ly += dx;
                }
                p += sx;
                y += dy;

                q += 92;
            }

        } catch (Exception err) {
            return;
        }
    }

    private static void loadFrames(String setFile) throws IOException {

        int i, j;

        DataInputStream is = new DataInputStream(ResourceLoader.open(setFile));
        is.skipBytes(8);
        int w = readCount(is);
        int h = readCount(is);
        is.skipBytes(0xa);
        is.readUnsignedByte();
        int n = is.readUnsignedByte();
        // bits needed per packed palette index, and the matching mask
        int bits = n - 1;
        int mask = 1;
        int shift = 0;
        // This computes shift = ceil(log2(n)) and mask = 2^shift - 1. For n = 5 that gives shift =
        // 3 and mask = 7. When n = 1, shift is 0 and mask is 0.
        while (bits != 0) {
            bits >>= 1;
            mask <<= 1;
            shift++;
        }
        mask--;

        int[] langPalette = new int[n];
        int max = 0;

        int rgb;
        for (i = 0; i < n; i++) {
            rgb = readInt(is);
            int tmp_rgba;
            // Colours with zero alpha become -1, meaning transparent. Otherwise the second byte of
            // the colour is kept, and the largest such value is tracked for scaling.
            if ((rgb & 0xFF000000) == 0)
                tmp_rgba = -1;
            else {
                tmp_rgba = ((rgb >> 8) & 0xff);
                if (max < tmp_rgba)
                    max = tmp_rgba;
            }
            langPalette[i] = tmp_rgba;
        }

        paletteAlpha = new int[n];
        for (i = 0; i < n; i++) {
            if (langPalette[i] == -1)
                paletteAlpha[i] = -1;
            else {
                // Each level is scaled so that the largest becomes 256. For example, with max =
                // 128, a level of 64 maps to 128. If every entry is transparent, max stays 0, but
                // this line is never reached in that case.
                paletteAlpha[i] = ((langPalette[i] << 8) / max);
            }
        }

        is.skipBytes(4);
        paletteIndex = new int[w * h];

        // run-length packed: high bits hold the repeat count, low bits the palette index
        j = 0;
        while (j < paletteIndex.length) {
            int p = is.readUnsignedByte() & 0xff;
            int k = (p >> shift);
            // A count field of k writes k + 1 copies, so count 0 still emits one pixel. A run can
            // overshoot the end of paletteIndex if the data does not end exactly on the boundary.
            while (k-- >= 0) {
                paletteIndex[j++] = (p & mask);
            }
        }

        is.close();
    }

    private static void updateScene() {
        int dx;
        int range;
        // Scene events fire at most once per random delay of 1 to 5 frame ticks.
        if (frameTime < nextEventTime)
            return;
        if (GameState.mode <= 15 && cameraY2 + 320 < 713) {
            Actor.current.screenX = randomRange(cameraX2, (cameraX2 + 240) - 1);
            Actor.current.screenY = randomRange(cameraY2, (cameraY2 + 320) - 1);
            drawIcon(Actor.current.screenX, Actor.current.screenY);
            // The icon animation is only restarted inside these two rectangular regions of
            // level/bonusTimer2 space. Elsewhere, nextEventTime is left unchanged, so a new
            // position is tried on every call.
            if (-528 < level && level < 618 && -672 < bonusTimer2 && bonusTimer2 < -426 || 688 < level && level < 848 && -426 < bonusTimer2 && bonusTimer2 < 336) {
                nextEventTime = frameTime + randomRange(1, 5);
                Actor.current.setFrame(0, true);
            }
            return;
        }
        if (GameState.mode == 15) {
            dx = 0;
            range = 3;
        } else if (cameraX2 < 600) {
            dx = 24;
            range = 8;
        } else if (cameraX2 < 1392) {
            dx = 3;
            range = 9;
        } else if (cameraX2 < 2184) {
            dx = 18;
            range = 6;
        } else {
            dx = 12;
            range = 6;
        }
        // This picks a spawn index in [dx, dx + range - 1]. spawnPoints stores x,y pairs, so index
        // k reads entries 2k and 2k + 1.
        dx = randomRange(dx, (dx + range) - 1);
        Actor.current.screenX = spawnPoints[(dx << 1)];
        Actor.current.screenY = spawnPoints[(dx << 1) + 1];
        nextEventTime = frameTime + randomRange(1, 5);
        Actor.current.setFrame(0, true);
    }


    static void initParticles() {

        for (int i = 0; i < PARTICLES_MAX; i++) {
            // Because nextInt() % 100 can be negative, starting positions and speeds can fall
            // below zero. For example, X ranges from -237 to 237.
            particleX[i] = (short) (random.nextInt() % 100 * 240 / 100);
            particleY[i] = (short) (random.nextInt() % 100 * 320 / 100);
            particleVelY[i] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
            particleVelX[i] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
            particleColor[i] = randomRange(0, 0xFFFFFF);
        }
        if (specialIndices == null) {
            specialIndices = new int[3];
            for (int j = 0; j < specialIndices.length; j++) {
                // One special particle is picked from each band of 20 (0-19, 20-39, 40-59), so the
                // three never coincide. specialIndices is only created once.
                specialIndices[j] = randomRange(j * 20, 20 * (j + 1) - 1);
                specialFrames[j] = randomRange(0, 8);
                particleVelY[specialIndices[j]] = 12;
            }
        }
    }

    private static void animateSnow() {
        hasStarted = true;
        if (specialIndices == null) {
            specialIndices = new int[3];
            int special = 0;
            for (int j = 0; j < specialIndices.length; j++) {
                // The upper bound here is inclusive, so index 20 * (j + 1) can be chosen. For j =
                // 2 that is 60, which is past the end of the 60-particle arrays.
                specialIndices[j] = randomRange(j * 20, 20 * (j + 1));
                specialFrames[j] = randomRange(0, 8);
                particleVelY[specialIndices[j]] = 12;
            }
        }

        int rnd = 0;

        if (windTimer > 1)
            windTimer--;
        else {
            // Wind is held for about 121 to 279 calls, then redrawn in the range -9 to 9.
            windTimer = 200 + random.nextInt() % 100 * 80 / 100;
            wind = random.nextInt() % 100 / 10;
        }

        int windDir = 0;
        if (wind < 0)
            windDir = 1;

        for (int i = 0; i < PARTICLES_MAX; i++) {


            int special = -1;

            for (int j = 0; j < 3; j++) {
                if (i == specialIndices[j]) {
                    special = j;
                    break;
                }
            }


            // One random int is drawn every nine particles and consumed one decimal digit at a
            // time below.
            if (i % 9 == 0)
                rnd = random.nextInt();

            particleY[i] += particleVelY[i];
            if (particleY[i] > 320) {
                particleY[i] = 0;
                if (special != -1)
                    specialFrames[special] = 0;
            }

            particleX[i] += particleVelX[i] + wind;
            if (particleX[i] > 240) {
                particleX[i] = 0;
            }
            if (particleX[i] < 0) {
                particleX[i] += 240;
            }

            int rnsign = rnd % 10;
            rnd /= 10;
            // With digits 9 or above, horizontal speed rises, and with digits under 2 it falls.
            // Only nine digits are available per int, which is why a fresh value is drawn every
            // nine particles.
            if (rnsign > 8) {
                particleVelX[i]++;
            }
            if (rnsign < 2) {
                particleVelX[i]--;
            }

            if (particleVelX[i] < 0)
                particleVelX[i] = 0;
            // Speed is clamped to 0..5, but an overshoot to 6 resets it to 4, not 5.
            if (particleVelX[i] > 5)
                particleVelX[i] = 4;


            if (special != -1) {
                Hero heart = Hero.heroes[12];
                // The frame counter advances until 9 is reached and then holds frame 8. It is
                // reset to 0 when the particle wraps to the top.
                heart.drawFrame(graphics, 0, specialFrames[special] < 9 ? specialFrames[special]++ : 8, particleX[i],
                        particleY[i], windDir, 0, 0);
            } else {
                graphics.setColor(particleColor[i]);
                int w = randomRange(1, 4);
                int h = randomRange(1, 4);
                graphics.fillRect(particleX[i], particleY[i], w, h);
            }

        }
    }

    private static void animateDust() {
        int dx, dy;
        int w;
        if (windTimer > 1)
            windTimer--;
        else {
            windTimer = 200 + random.nextInt() % 100 * 80 / 100;
            wind = random.nextInt() % 100 / 10;
        }

        graphics.setColor(0xffffff);

        // On screen 50, drift follows the keys (64 reverses, 4 goes forward), and the particles
        // freeze while no key is held or lastKey2 matches a bonus value.
        if (screen != 50 || blinkOn) {
            dx = 1;
            dy = 1;
            w = wind;
        } else if ((lastKey2 == bonusLimit || lastKey2 == bonusCount) || keyHold <= 0) {
            dx = 0;
            dy = 0;
            w = 0;
        } else if (isKeyDown(64) || isHeld(64)) {
            dx = -1;
            dy = -1;
            w = -wind;
        } else if (isKeyDown(4) || isHeld(4)) {
            dx = 1;
            dy = 1;
            w = wind;
        } else {
            dx = 0;
            dy = 0;
            w = 0;
        }

        for (int i = 0; i < particleCount; i++) {

            if (particleVelX[i] > 0) {
                particleX[i] += dx;
            } else {
                particleX[i] -= dx;
            }

            particleX[i] += w >> 1;
            particleY[i] += dy;

            // World coordinates are wrapped into the 240x320 window at the camera. The values are
            // shorts, so a camera far from the particles takes many loop steps.
            while (particleY[i] < cameraY2)
                particleY[i] += 320;
            while (particleY[i] > cameraY2 + 320)
                particleY[i] -= 320;
            while (particleX[i] > cameraX2 + 240)
                particleX[i] -= 240;
            while (particleX[i] < cameraX2)
                particleX[i] += 240;

            graphics.fillRect(particleX[i] - cameraX2, particleY[i] - cameraY2, 1, 1);
            // A second, larger dot is drawn offset by (28, 36) and wrapped only once, to double
            // the apparent density.
            int x2 = particleX[i] + 28;
            int y2 = particleY[i] + 36;
            if (x2 > cameraX2 + 240)
                x2 -= 240;
            if (y2 > cameraY2 + 320)
                y2 -= 320;

            graphics.fillRect(x2 - cameraX2, y2 - cameraY2, 2, 2);
        }
    }

    private static void animateRain() {
        graphics.setColor(0xDBDBDB);
        int dx, dy;
        // Rain uses only the first half of the active particles.
        int length = particleCount >> 1;

        if (screen != 50 || blinkOn) {
            dx = -9;
            dy = 15;
        } else if ((lastKey2 == bonusLimit || lastKey2 == bonusCount) || keyHold <= 0) {
            dx = 0;
            dy = 0;
        } else if (isKeyDown(64) || isHeld(64)) {
            dx = 9;
            dy = -15;
        } else if (isKeyDown(4) || isHeld(4)) {
            dx = -9;
            dy = 15;
        } else {
            dx = 0;
            dy = 0;
        }

        for (int i = 0; i < length; i++) {
            particleX[i] += dx;
            particleY[i] += dy;

            while (particleY[i] < cameraY2)
                particleY[i] += 320;
            while (particleY[i] > cameraY2 + 320)
                particleY[i] -= 320;
            while (particleX[i] > cameraX2 + 240)
                particleX[i] -= 240;
            while (particleX[i] < cameraX2)
                particleX[i] += 240;

            graphics.drawLine(particleX[i] - cameraX2, particleY[i] - cameraY2, particleX[i] - cameraX2 - 3,
                    particleY[i] - cameraY2 + 8);
        }
    }

}
