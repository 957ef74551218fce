/*
 * Runs one game object whose role is picked by `state`. The constructor's switch lays out `attrs`
 * differently for each state, and for state 12 it also builds `targets`; each update or draw
 * method below reads one of those layouts. Positions are fixed point with 8 fractional bits:
 * drawing shifts them right by 8 to get pixels, and several methods move between `posX`/`posY` and
 * field coordinates in `attrs` by adding or subtracting 1280 and 9984. Animation advances in
 * advanceFrame, which turns GameWorld.frameTime into 50-unit ticks, and draw renders through the
 * shared GameWorld.sprites after applying this actor's colour variant. Setting `state` to 0 marks
 * the actor as finished, and the static fields are shared by every instance.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;

final class Actor {
    /**
     * Zero means the actor is finished. Many methods below set it, and tickCountdown returns early
     * once it is zero.
     */
    byte state;
    /**
     * Fixed point with 8 fractional bits: draw passes posX >> 8 as the pixel x, so 256 units make
     * one pixel.
     */
    int posX;
    int posY;
    /**
     * Per-state slots. The constructor gives it length 1, 10, 7, 10, 5, 8, 17 or 3 depending on
     * the case; states without a case leave it null, and every method that reads it would then
     * throw.
     */
    int[] attrs;
    /**
     * Allocated only by case 12, with length attrs[9] and every slot set to -1. Entries are
     * indices into GameWorld.creatures, and -1 marks an empty slot; several methods reset a slot
     * to -1 once its creature becomes null.
     */
    int[] targets;
    byte sequence;
    byte frame;
    /**
     * Counts 50-unit ticks spent on the current frame. While it is negative, advanceFrame does
     * nothing and draw switches from single-frame drawing to whole-sequence or part drawing.
     */
    private byte frameTimer;
    /**
     * The low 4 bits are the drawing layer passed by draw. Bit 0x10000 keeps the actor alive after
     * its sequence finishes; without it, advanceFrame sets state to 0.
     */
    int flags;
    /**
     * Index into GameWorld.sprites. A negative value turns off drawing, animation and sequence
     * changes.
     */
    private short spriteId;
    /**
     * Passed to the sprite's setColor on every draw; drawBody also uses it as the row of
     * colorTable, so there it must be 0 to 3.
     */
    private int variant = 0;
    /**
     * Time left over below the 50-unit tick threshold, carried into the next advanceFrame call.
     */
    private int frameAccum = 0;
    /**
     * One buffer shared by all actors: getFrameData fills it and returns it, so a caller must read
     * or copy the values before the next getFrameData call from any actor.
     */
    private static int[] scratch = new int[4];
    /**
     * Indexed by attrs[0] in case 3 and drawText; each string is encoded as UTF-8 before it is
     * measured or drawn.
     */
    static String[] texts;
    // Fill colours per variant, indexed by the current frame
    private static int[][] colorTable = {
        {-8795861, -1082537685, 2138687787, 1064945963, 2138687787, -1082537685},
        {-13373697, -1087115521, 2134109951, 1060368127, 2134109951, -1087115521},
        {-52429, -1073794253, 2147431219, 1073689395, 2147431219, -1073794253},
        {-491272, -1074233096, 2146992376, 1073250552, 2146992376, -1074233096}
    };
    /**
     * Static, so shared by all actors: updateAI resets both to -1, calls GameWorld.findLane, and
     * then reads them, storing them only when both are non-negative.
     */
    static int foundSlot;
    static int foundLayer;

    /**
     * Builds attrs from params, whose meaning changes with state. spriteId is stored before the
     * switch because setSequence, called in several cases, validates against that sprite's
     * sequences and ignores the call when spriteId is negative.
     */
    Actor(byte state, int posX, int posY, int[] params, short spriteId) {
        this.state = state;
        this.posX = posX;
        this.posY = posY;
        this.spriteId = spriteId;

        switch (this.state) {
            case 1:
                setSequence((byte) params[0]);
                this.attrs = new int[1];
                this.attrs[0] = params[1];
                this.variant = this.attrs[0];
                // A non-zero third parameter sets the keep-alive bit, so this actor survives the
                // end of its sequence.
                if (params[2] != 0) {
                    this.flags |= 0x10000;
                    break;
                }
                break;
            // Layout: attrs[0] is the type, attrs[2] the sprite index, attrs[5]/attrs[6] the pixel
            // width and height, attrs[8] the vertical speed used by updatePhysics, and attrs[9]
            // the direction (0 moves up).
            case 2:
                this.attrs = new int[10];
                this.attrs[0] = params[0];
                this.attrs[1] = 0;
                this.attrs[2] = 18;
                this.attrs[8] = 512;
                this.attrs[9] = params[1];
                this.attrs[3] = 0;
                this.attrs[4] = 0;
                // Type 51 uses sprite 23, and higher types use 27 + type - 52; type 53, for
                // example, gives 27 + 53 - 51 - 1 = 28. Types below 51 keep sprite 18 and take
                // their variant from row type - 1 of laneTable, so they must be at least 1.
                if (this.attrs[0] == 51) {
                    this.attrs[2] = 23;
                } else if (this.attrs[0] > 51) {
                    this.attrs[2] = 27 + params[0] - 51 - 1;
                } else {
                    this.variant = GameWorld.laneTable[this.attrs[0] - 1][0];
                }
                setSequence((byte) 0);
                this.flags |= 0x10000;
                // The size comes from part attrs[1] (0 here) of the chosen sprite and is used for
                // clamping, spawning, drawBody and collidesWith.
                this.attrs[5] = GameWorld.sprites[this.attrs[2]].width(this.attrs[1]);
                this.attrs[6] = GameWorld.sprites[this.attrs[2]].height(this.attrs[1]);
                // attrs[5] << 7 is half the width in fixed point, and posX is the centre. For
                // example, width 20 gives 2560; posX 3000 gives 440, which is below 1280, so posX
                // becomes 3840. The second test keeps the right edge at or below 60160 in the same
                // way.
                if (this.posX - (this.attrs[5] << 7) < 1280) {
                    this.posX = 1280 + (this.attrs[5] << 7);
                }
                if (this.posX + (this.attrs[5] << 7) > 60160) {
                    this.posX = 60160 - (this.attrs[5] << 7);
                }
                // Every spawnSprite call passes the pixel left edge (centre minus half width), the
                // pixel top and the size. The fifth argument is 2 for every type below 51, 3 and 4
                // are added when the variant is 1, and 20 + type is added when laneTable column 1
                // is non-zero.
                if (this.attrs[0] < 51) {
                    GameWorld.spawnSprite((this.posX >> 8) - (this.attrs[5] >> 1), this.posY >> 8,
                            this.attrs[5], this.attrs[6], 2, this);
                    if (this.variant == 1) {
                        GameWorld.spawnSprite((this.posX >> 8) - (this.attrs[5] >> 1), this.posY >> 8,
                                this.attrs[5], this.attrs[6], 3, this);
                        GameWorld.spawnSprite((this.posX >> 8) - (this.attrs[5] >> 1), this.posY >> 8,
                                this.attrs[5], this.attrs[6], 4, this);
                    }
                    if (GameWorld.laneTable[this.attrs[0] - 1][1] != 0) {
                        GameWorld.spawnSprite((this.posX >> 8) - (this.attrs[5] >> 1), this.posY >> 8,
                                this.attrs[5], this.attrs[6], 20 + this.attrs[0], this);
                        break;
                    }
                } else {
                    // Type 51 spawns with kind 19, and every higher type spawns with kind 53.
                    if (this.attrs[0] == 51) {
                        GameWorld.spawnSprite((this.posX >> 8) - (this.attrs[5] >> 1), this.posY >> 8,
                                this.attrs[5], this.attrs[6], 19, this);
                        break;
                    }
                    GameWorld.spawnSprite((this.posX >> 8) - (this.attrs[5] >> 1), this.posY >> 8,
                            this.attrs[5], this.attrs[6], 53, this);
                    break;
                }
                break;
            // Layout: attrs[0] is the text index, attrs[1] the colour, attrs[2] a countdown
            // starting at 28, attrs[3] the letter spacing, attrs[4] the sprite used as text
            // renderer, attrs[5] the placement mode (0 is fixed), and attrs[6] the vertical drift
            // factor used by drawText.
            case 3:
                this.attrs = new int[7];
                this.attrs[0] = params[0];
                this.attrs[1] = params[1];
                this.attrs[2] = 28;
                this.attrs[4] = 1;
                this.attrs[5] = params[2];
                this.attrs[6] = params[3];
                try {
                    // This call is made only for its effect on TextRenderer.textWidth, which is
                    // then tested against 230. The checked exception from getBytes("UTF-8") is
                    // ignored, so on failure the previous width stays in place.
                    GameWorld.sprites[this.attrs[4]].measure(texts[this.attrs[0]].getBytes("UTF-8"));
                } catch (Exception ignored) {}
                // Spacing starts at 0. Each fallback below remeasures so that
                // TextRenderer.textWidth always matches the spacing finally kept.
                this.attrs[3] = 0;
                if (TextRenderer.textWidth > 230) {
                    this.attrs[3] = -1;
                    // Tighter spacing is set only for this measurement and put back to 0 at once,
                    // because letterSpacing is static and shared by every renderer.
                    TextRenderer.letterSpacing = -1;
                    try {
                        GameWorld.sprites[this.attrs[4]].measure(texts[this.attrs[0]].getBytes("UTF-8"));
                    } catch (Exception ignored) {}
                    TextRenderer.letterSpacing = 0;
                    if (TextRenderer.textWidth > 230) {
                        // Spacing -1 did not help, so the text goes back to spacing 0 and is
                        // remeasured to restore its width; colour 10 is replaced by 2 in that
                        // case.
                        this.attrs[3] = 0;
                        this.attrs[4] = 1;
                        try {
                            GameWorld.sprites[this.attrs[4]].measure(texts[this.attrs[0]].getBytes("UTF-8"));
                        } catch (Exception ignored) {}
                        if (this.attrs[1] == 10) {
                            this.attrs[1] = 2;
                        }
                    }
                }
                // Text still wider than 230 pixels is placed at pixel x 120 (30720 >> 8). Narrower
                // text is shifted so it spans pixels 5 to 235: width 100 at pixel 30 gives 30 - 50
                // < 5, so posX becomes 55 << 8 = 14080.
                if (TextRenderer.textWidth > 230) {
                    this.posX = 30720;
                    break;
                } else if ((this.posX >> 8) - TextRenderer.textWidth / 2 < 5) {
                    this.posX = (5 + TextRenderer.textWidth / 2) << 8;
                    break;
                } else if ((this.posX >> 8) + TextRenderer.textWidth / 2 > 235) {
                    this.posX = (235 - TextRenderer.textWidth / 2) << 8;
                    break;
                }
                break;
            // Layout read by updateAI and drawHighlight: attrs[0] is the kind, attrs[1] the
            // sequence chosen while steering, attrs[2..5] the field-space box, attrs[6]/attrs[7]
            // the two creature indices, attrs[8] the struck creature, and attrs[9] a counter
            // starting at 10.
            case 4:
                this.attrs = new int[10];
                this.attrs[0] = params[0];
                this.attrs[1] = -1;
                this.attrs[6] = -1;
                this.attrs[7] = -1;
                this.attrs[8] = -1;
                this.attrs[9] = 10;
                // Kind 2 switches to sprite 97 before setSequence, so sequence 3 is checked
                // against the new sprite.
                if (this.attrs[0] == 2) {
                    this.spriteId = 97;
                    setSequence((byte) 3);
                }
                this.flags |= 0x10000;
                break;
            // Layout read by applyFriction and drawStatic: attrs[0] is the remaining lifetime (750
            // plus 50 times randomBelow(8)), attrs[1]/attrs[2] are the velocity, and attrs[3] is
            // the colour variant.
            case 6:
                this.attrs = new int[5];
                this.attrs[0] = 750 + GameWorld.randomBelow(8) * 50;
                this.attrs[1] = params[0];
                this.attrs[2] = params[1];
                this.attrs[3] = params[2];
                this.attrs[4] = 1 + GameWorld.randomBelow(params[3]);
                this.variant = this.attrs[3];
                break;
            // Layout read by updateState, drawAtOffset and the containsPoint/intersects tests:
            // attrs[0] is a creature index, attrs[1..4] are the box's x, y, width and height in
            // field coordinates, attrs[5] = 21 turns on falling, and attrs[7] is the fall speed.
            case 11:
                this.attrs = new int[8];
                this.attrs[0] = params[0];
                this.attrs[1] = params[1];
                this.attrs[2] = params[2];
                this.attrs[3] = params[3];
                this.attrs[4] = params[4];
                this.attrs[5] = params[5];
                this.attrs[6] = 0;
                this.attrs[7] = 0;
                setSequence((byte) 1);
                this.flags |= 0x10000;
                break;
            // Layout read by updateTargets and the impulse methods: attrs[0] is the motion type,
            // attrs[1]/attrs[2] the centre (shifted to fixed point), attrs[3] the per-call
            // vertical step for type 3, attrs[9] the target count, attrs[10] a damping percentage,
            // and attrs[13]/attrs[14] the radius limits.
            case 12:
                this.attrs = new int[17];
                this.attrs[0] = params[0];
                this.attrs[1] = params[1] << 8;
                this.attrs[2] = params[2] << 8;
                this.attrs[3] = params[3];
                this.attrs[4] = params[4];
                // For types 2 and 4, degrees are converted to 4096 units per turn: 90 gives (90 <<
                // 12) / 360 = 1024.
                if (this.attrs[0] == 2 || this.attrs[0] == 4) {
                    this.attrs[5] = (params[5] << 12) / 360;
                } else {
                    this.attrs[5] = params[5] << 8;
                }
                this.attrs[8] = params[6];
                this.attrs[9] = params[7];
                this.attrs[10] = params[8];
                this.attrs[12] = params[9];
                this.attrs[13] = params[10];
                this.attrs[14] = params[11];
                this.attrs[7] = 1;
                this.targets = new int[this.attrs[9]];
                for (int i = 0; i < this.targets.length; i++) {
                    this.targets[i] = -1;
                }
                // attrs[11] is the direction of radius change: +1 when the start radius attrs[12]
                // is below the maximum, otherwise -1. It stays 0 unless all three radii are
                // positive and min < max. attrs[6], the angular speed, is left at 0 here, so the
                // orbit branch of updateTargets stays idle until it is set.
                this.attrs[11] = 0;
                if ((this.attrs[0] == 2 || this.attrs[0] == 4)
                        && this.attrs[12] > 0 && this.attrs[13] > 0 && this.attrs[14] > 0
                        && this.attrs[13] < this.attrs[14]) {
                    if (this.attrs[12] < this.attrs[14]) {
                        this.attrs[11] = 1;
                    } else {
                        this.attrs[11] = -1;
                    }
                }
                this.attrs[16] = 0;
                this.attrs[15] = 0;
                break;
            // Layout read by moveForward and retreat: attrs[0] is the fall speed, attrs[1] a
            // remaining count, and attrs[2] the mode (0 normal, 1 playing a sequence, 2 falling).
            case 13:
                this.attrs = new int[3];
                this.attrs[0] = 1024;
                this.attrs[1] = params[0];
                this.attrs[2] = 0;
                break;
        }
    }

    /**
     * Expires the actor first if its sequence is complete and the keep-alive bit is clear; the
     * spriteId test comes first so isSequenceDone never indexes with a negative id. Time adds up
     * in frameAccum, and each call adds at most one tick. Trace with duration 2 and frameTime 30:
     * accum 30; then 60 becomes 10 and timer 1; then 40; then 70 becomes 20 and timer 2, so the
     * frame advances. A duration of 0 holds the frame forever.
     */
    final void advanceFrame() {
        if (this.spriteId >= 0 && isSequenceDone() && (this.flags & 0x10000) == 0) {
            this.state = 0;
            return;
        }
        if (this.spriteId < 0) return;
        if (this.frameTimer < 0) return;
        int duration;
        if ((duration = GameWorld.sprites[this.spriteId].frameDuration(this.sequence, this.frame)) == 0) return;
        this.frameAccum = (int) (this.frameAccum + GameWorld.frameTime);
        if (this.frameAccum > 50) {
            this.frameAccum %= 50;
            this.frameTimer++;
        }
        if (duration > this.frameTimer) return;
        this.frameTimer = 0;
        this.frame++;
        // After the last frame the animation wraps to 0. Expiry happens one tick earlier, through
        // the isSequenceDone check at the top.
        if (this.frame >= GameWorld.sprites[this.spriteId].frameCount(this.sequence)) {
            this.frame = 0;
        }
    }

    /**
     * Variant is re-applied on every call because the sprite objects are shared by all actors. A
     * non-negative timer draws one frame. A negative timer with a non-negative sequence draws the
     * whole sequence, and with a negative sequence it draws part `frame`.
     */
    final void draw(Graphics graphics) {
        if (this.spriteId < 0) return;
        int layer = this.flags & 0xF;
        GameWorld.sprites[this.spriteId].setColor(this.variant);
        if (this.frameTimer >= 0) {
            GameWorld.sprites[this.spriteId].drawFrame(graphics, this.sequence, this.frame, this.posX >> 8, this.posY >> 8, layer);
            return;
        }
        if (this.sequence >= 0) {
            GameWorld.sprites[this.spriteId].drawSequence(graphics, this.sequence, this.posX >> 8, this.posY >> 8, layer);
            return;
        }
        if (this.frame >= 0) {
            GameWorld.sprites[this.spriteId].drawPart(graphics, this.frame, this.posX >> 8, this.posY >> 8, layer);
        }
    }

    /**
     * Invalid indices are ignored. Animation state is reset only when the sequence really changes,
     * so calling this every update with the same value (as updateAI does) does not restart
     * playback.
     */
    final void setSequence(byte seq) {
        if (seq < 0 || this.spriteId < 0
                || GameWorld.sprites[this.spriteId].sequences == null
                || seq >= GameWorld.sprites[this.spriteId].sequences.length) return;
        if (seq != this.sequence) {
            this.sequence = seq;
            this.frame = 0;
            this.frameTimer = 0;
            this.frameAccum = 0;
        }
    }

    /**
     * Unlike setSequence, this restarts the sequence even when it is already current, but it keeps
     * frameAccum, so leftover time carries over.
     */
    final void forceSequence(byte seq) {
        if (seq < 0 || this.spriteId < 0
                || GameWorld.sprites[this.spriteId].sequences == null
                || seq >= GameWorld.sprites[this.spriteId].sequences.length) return;
        this.sequence = seq;
        this.frame = 0;
        this.frameTimer = 0;
    }

    final void setVariant(int variant) {
        this.variant = variant;
    }

    /**
     * True on the last frame when its duration is 0, or when the timer is one tick short of the
     * duration: with 4 frames of duration 3 that is frame 3 and timer 2. It indexes sprites
     * directly, so spriteId must be non-negative.
     */
    final boolean isSequenceDone() {
        if (this.frame != GameWorld.sprites[this.spriteId].frameCount(this.sequence) - 1) return false;
        int duration;
        if ((duration = GameWorld.sprites[this.spriteId].frameDuration(this.sequence, this.frame)) != 0
                && this.frameTimer != duration - 1) return false;
        return true;
    }

    final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    final int[] getFrameData() {
        GameWorld.sprites[this.spriteId].getFrameBounds(scratch, this.sequence, this.frame);
        return scratch;
    }

    /**
     * Uses the case-3 layout: from 28 the actor lasts 28 calls. Fixed-placement text (attrs[5] ==
     * 0) also sets GameWorld.levelState to 7 when it expires.
     */
    final void tickCountdown() {
        if (this.state == 0) return;
        this.attrs[2]--;
        if (this.attrs[2] > 0) return;
        if (this.attrs[5] == 0) {
            GameWorld.levelState = 7;
        }
        this.state = 0;
    }

    /**
     * Reads the case-3 layout and wraps at 230 pixels, the same width the constructor fitted
     * against. Fixed mode draws bottom-centred at pixel (120, 308). Otherwise the text sits
     * attrs[6] * attrs[2] * 2 pixels below the actor, so it rises toward posY as the countdown
     * falls: factor 1 at countdown 20 gives 40 pixels. An encoding failure skips drawing, but the
     * restore after the try still runs.
     */
    final void drawText(Graphics graphics) {
        // Blink during the last part of the countdown
        if (this.attrs[2] >= 11 && this.attrs[2] <= 18 && this.attrs[2] % 2 == 0) return;
        TextRenderer renderer;
        // The renderer's colour and the static letterSpacing are restored after drawing because the
        // renderer is shared.
        int saved = (renderer = GameWorld.sprites[this.attrs[4]]).color();
        TextRenderer.letterSpacing = (byte) this.attrs[3];
        renderer.setColor(this.attrs[1]);
        renderer.reset();
        try {
            short[] lines = renderer.wrapLines(texts[this.attrs[0]].getBytes("UTF-8"), 230);
            if (this.attrs[5] == 0) {
                renderer.drawLines(graphics, texts[this.attrs[0]].getBytes("UTF-8"), lines, 120, 308, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                renderer.drawLines(graphics, texts[this.attrs[0]].getBytes("UTF-8"), lines,
                        this.posX >> 8, (this.posY >> 8) + (this.attrs[6] * this.attrs[2] << 1), Graphics.HCENTER | Graphics.BOTTOM);
            }
        } catch (Exception ignored) {}
        renderer.setColor(saved);
        TextRenderer.letterSpacing = 0;
    }

    /**
     * In GameWorld.mode 18 both speeds decay by a quarter per call and snap to 0 below a
     * threshold: 512, 384, 288, 216, 162, 121, then 0. Movement happens only while paddle 0
     * exists, its 0x20 flag is clear and GameWorld.scrolling is true; direction 0 moves up. Types
     * 51 and above emit an effect on every call.
     */
    final void updatePhysics() {
        if (GameWorld.mode == 18) {
            this.attrs[8] = this.attrs[8] * 3 / 4;
            if (this.attrs[8] < 128) {
                this.attrs[8] = 0;
            }
            this.attrs[7] = this.attrs[7] * 3 / 4;
            if (Math.abs(this.attrs[7]) < 64) {
                this.attrs[7] = 0;
            }
        }
        advanceFrame();
        if (GameWorld.paddles[0] != null
                && (GameWorld.paddles[0].flags & 0x20) == 0
                && GameWorld.scrolling) {
            if (this.attrs[9] == 0) {
                this.posY -= GameWorld.scale(this.attrs[8]);
            } else {
                this.posY = this.posY + GameWorld.scale(this.attrs[8]);
            }
        }
        if (this.attrs[0] >= 51) {
            GameWorld.emitEffect(this, this.posX, this.posY, GameWorld.randomBelow(2));
        }
    }

    /**
     * Type 51 draws only its sprite; higher types draw part 0 of sprite attrs[2]. Lower types fill
     * their box with colorTable[variant][frame], so frame must stay below 6, then draw the sprite,
     * then draw part attrs[0] - 1 of sprite 16 attrs[4] pixels above the top.
     */
    final void drawBody(Graphics graphics) {
        if (this.attrs[0] == 51) {
            draw(graphics);
            return;
        }
        if (this.attrs[0] > 51) {
            GameWorld.sprites[this.attrs[2]].drawPart(graphics, 0, this.posX >> 8, this.posY >> 8, 0);
            return;
        }
        graphics.setColor(colorTable[this.variant][this.frame]);
        graphics.fillRect((this.posX >> 8) - (this.attrs[5] >> 1), this.posY >> 8,
                this.attrs[5], this.attrs[6]);
        draw(graphics);
        GameWorld.sprites[16].drawPart(graphics, this.attrs[0] - 1, this.posX >> 8, (this.posY >> 8) - this.attrs[4], 0);
    }

    /**
     * Edges are inclusive, so touching counts. posX is the horizontal centre (half width is
     * attrs[5] << 8 >> 1) and posY the top edge, with the height of attrs[6] pixels growing
     * downward.
     */
    public final boolean collidesWith(Bounds bounds) {
        if (Math.max(this.posX - (this.attrs[5] << 8 >> 1), bounds.getLeft())
                > Math.min(this.posX + (this.attrs[5] << 8 >> 1), bounds.getRight())) return false;
        int top = this.posY < bounds.getTop() ? bounds.getTop() : this.posY;
        int bottom = this.posY + (this.attrs[6] << 8) < bounds.getBottom()
                ? this.posY + (this.attrs[6] << 8) : bounds.getBottom();
        return top <= bottom;
    }

    /**
     * Works only once posY reaches 12544 (pixel 49). Kind 2 steers and stores a field-space box in
     * attrs[2..5], kind 0 (and kind 1 before a lane is found) moves straight up, and then roamers,
     * the finish line, tiles, bodies, big balls and blocks are tested in that order. Kind 1 then
     * counts attrs[9] down: at 5 it strikes the two found creatures, and at 0 it expires.
     */
    final void updateAI() {
        int collisionIdx;

        if (this.posY >= 12544) { // 0x3100
            this.attrs[4] = 0x400;
            this.attrs[5] = 0x400;
            if (this.attrs[0] == 2) {
                // The paddle's speed, shifted by 7, is added toward the held direction, so the
                // target leads the paddle.
                int dx = GameWorld.paddles[0].x - this.posX;
                if ((GameWorld.keyState & (GameWorld.KEY_LEFT | GameWorld.KEY_4)) != 0) {
                    dx -= GameWorld.paddles[0].speed << 7;
                } else if ((GameWorld.keyState & (GameWorld.KEY_RIGHT | GameWorld.KEY_6)) != 0) {
                    dx += GameWorld.paddles[0].speed << 7;
                }
                // Five moves by dx: above 9216 goes right (sequence 6), above 2304 goes up-right
                // (4), -2304 to -9216 goes up-left (5), at or below -9216 goes left (7), and
                // anything else goes up (3). For example, dx 5000 goes up-right. Without paddle
                // flag 0x2000 it always goes up.
                if ((GameWorld.paddles[0].flags & 0x2000) != 0) {
                    if (dx > 9216) { // 0x2400
                        this.posX += GameWorld.scale(1280);
                        this.attrs[1] = 6;
                    } else if (dx > 2304) { // 0x900
                        this.posX += GameWorld.scale(640);
                        this.posY -= GameWorld.scale(640);
                        this.attrs[1] = 4;
                    } else if (dx <= -2304) { // 0xfffff700
                        if (dx > -9216) { // 0xffffdc00
                            this.posX -= GameWorld.scale(640);
                            this.posY -= GameWorld.scale(640);
                            this.attrs[1] = 5;
                        } else {
                            this.posX -= GameWorld.scale(1280);
                            this.attrs[1] = 7;
                        }
                    } else {
                        this.posY -= GameWorld.scale(1280);
                        this.attrs[1] = 3;
                    }
                } else {
                    this.posY -= GameWorld.scale(1280);
                    this.attrs[1] = 3;
                }
                // The frame advances before the new sequence is set, so a change of sequence
                // restarts at frame 0 without first skipping a frame.
                advanceFrame();
                setSequence((byte) this.attrs[1]);
                // The box origin is the field position plus frame point 0, and the size is point 1
                // minus point 0; both are shifted into fixed point.
                this.attrs[2] = this.posX - 1280;
                this.attrs[3] = this.posY - 9984;
                GameWorld.sprites[this.spriteId].getFramePoint(GameWorld.scratchPoint, this.sequence, this.frame, 0, 0, -1);
                int pointX = GameWorld.scratchPoint[0];
                int pointY = GameWorld.scratchPoint[1];
                this.attrs[2] += pointX << 8;
                this.attrs[3] += pointY << 8;
                GameWorld.sprites[this.spriteId].getFramePoint(GameWorld.scratchPoint, this.sequence, this.frame, 1, 0, -1);
                this.attrs[4] = GameWorld.scratchPoint[0] - pointX << 8;
                this.attrs[5] = GameWorld.scratchPoint[1] - pointY << 8;
            } else if (this.attrs[0] == 0 || this.attrs[6] == -1) {
                this.posY -= GameWorld.scale(2560);
                this.attrs[2] = this.posX - 1280;
                this.attrs[3] = this.posY - 9984;
            }
            // Hero positions are compared in screen space, so the origin offset is added back. The
            // first roamer hit is stepped, pushed for kind 0, and ends this actor.
            int worldX = this.attrs[2];
            int worldY = this.attrs[3];
            worldX += 1280;
            worldY += 9984;
            int j = 0;
            do {
                if (j >= GameWorld.roamerCount) {
                    break;
                }
                Hero r = GameWorld.roamers[j];
                if (GameWorld.overlapsBox(worldX, worldY, this.attrs[4], this.attrs[5],
                        r.posX - r.halfSize, r.posY - r.halfSize, r.size, r.size)) {
                    r.stepLane();
                    if (this.attrs[0] == 0) {
                        r.pushAway(worldX, worldY, GameWorld.scale(1280));
                    }
                    this.state = 0;
                    break;
                }
                j++;
            } while (true);
            if (GameWorld.finishLine != null
                    && GameWorld.touchesFinish(worldX, worldY, this.attrs[4], this.attrs[5])) {
                this.state = 0;
            }
            // A point test comes first, and only kind 2 retries with the full box. Kind 1 skips
            // every later search, since it acts through its lane instead. A hit from findCollision
            // stores the same coordinates again, so attrs[2]/attrs[3] do not change.
            collisionIdx = findCollision(this.attrs[2], this.attrs[3], 0, 0);
            // The row is taken before any collision handling and is used for the lane lookup
            // below.
            int row = this.attrs[3] / 2560;
            if (collisionIdx < 0 && this.attrs[0] != 1) {
                if (this.attrs[0] == 2) {
                    collisionIdx = findCollision(this.attrs[2], this.attrs[3], this.attrs[4], this.attrs[5]);
                }
                if (collisionIdx < 0) {
                    collisionIdx = -1;
                    int worldX2 = this.attrs[2];
                    int worldY2 = this.attrs[3];
                    if (GameWorld.bodies != null) {
                        for (int g = 0; g < GameWorld.bodies.length; g++) {
                            if (GameWorld.bodies[g] != null && GameWorld.bodies[g].targets != null) {
                                for (int t = 0; t < GameWorld.bodies[g].targets.length; t++) {
                                    if (GameWorld.bodies[g].targets[t] >= 0
                                            && GameWorld.creatures[GameWorld.bodies[g].targets[t]] != null) {
                                        int ci = GameWorld.bodies[g].targets[t];
                                        if (GameWorld.overlapsBox(worldX2, worldY2, this.attrs[4], this.attrs[5],
                                                GameWorld.creatures[ci].tileX + GameWorld.creatures[ci].offsetX,
                                                GameWorld.creatures[ci].tileY + GameWorld.creatures[ci].offsetY,
                                                GameWorld.creatures[ci].width * 2560,
                                                GameWorld.creatures[ci].height * 2560)) {
                                            // The first body target hit takes a force of 1024, and
                                            // the search over bodies stops there.
                                            GameWorld.creatures[ci].applyForce(1024);
                                            collisionIdx = ci;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (collisionIdx >= 0) {
                                break;
                            }
                        }
                    }
                    if (collisionIdx < 0) {
                        for (int i = 0; i < GameWorld.bigBallCount; i++) {
                            Hero r2 = GameWorld.bigBalls[i];
                            Creature c = GameWorld.creatures[r2.spriteIndex];
                            // Hero positions are in screen space, so the field-space box is
                            // shifted back by the origin offset.
                            if (GameWorld.overlapsBox(worldX2 + 1280, worldY2 + 9984, this.attrs[4], this.attrs[5],
                                    r2.posX - r2.halfSize, r2.posY - r2.halfSize, c.width * 2560, c.height * 2560)) {
                                if (this.attrs[0] == 0) {
                                    r2.pushAway(worldX2 + 1280, worldY2 + 9984, GameWorld.scale(1280));
                                }
                                collisionIdx = r2.spriteIndex;
                                break;
                            }
                        }
                        if (collisionIdx < 0) {
                            for (int b = 0; b < GameWorld.blockCount; b++) {
                                if (GameWorld.blocks[b].intersectsRect(worldX2, worldY2, this.attrs[4], this.attrs[5])) {
                                    // A block reports its own attrs[0], its creature index in the
                                    // case-11 layout, as the hit.
                                    collisionIdx = GameWorld.blocks[b].attrs[0];
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Kind 0 triggers the hit creature, and kind 2 marks a hit at the box centre; both
            // expire. Other kinds carry on.
            if (collisionIdx >= 0) {
                if (this.attrs[0] == 0) {
                    GameWorld.trigger(collisionIdx, null, -1, 1);
                    this.state = 0;
                } else if (this.attrs[0] == 2) {
                    GameWorld.markHit(this.attrs[2] + this.attrs[4] / 2, this.attrs[3] + this.attrs[5] / 2);
                    this.state = 0;
                }
            }
            // The lane is looked up only once: after attrs[6] is set, this test fails from then
            // on.
            if (this.attrs[0] == 1 && row < GameWorld.tileMap[0].length && this.attrs[6] == -1) {
                foundSlot = -1;
                foundLayer = -1;
                GameWorld.findLane(this.posX, row);
                if (foundSlot >= 0 && foundLayer >= 0) {
                    this.attrs[6] = foundSlot;
                    this.attrs[7] = foundLayer;
                }
            }
        } else if (this.attrs[9] == 10) {
            if (this.attrs[0] == 2) {
                GameWorld.markHit(this.posX - 1280, this.posY - 9984);
            }
            this.state = 0;
        }
        // Counts down only once a lane is found. When the lane is found with the counter at 10,
        // this call takes it to 9, four more calls reach 5 for the strike, and five after that
        // reach 0.
        if (this.attrs[0] == 1 && this.attrs[6] >= 0) {
            this.attrs[9]--;
        }
        if (this.attrs[9] == 5 && this.state != 0) {
            if (GameWorld.creatures[this.attrs[6]] == null || GameWorld.creatures[this.attrs[7]] == null) {
                this.state = 0;
                return;
            }
            // The strike result is kept for drawHighlight, and the early return skips the zero
            // check for this call.
            this.attrs[8] = GameWorld.strikeLane(this.attrs[6], this.attrs[7]);
            return;
        }
        if (this.attrs[9] == 0 && this.state != 0) {
            this.state = 0;
        }
    }

    // Returns the first occupied tile under the box (2560 units per cell), checking the main grid, then each offset layer
    private int findCollision(int worldX, int worldY, int width, int height) {
        // Division truncates toward zero, so field coordinates from -2559 to -1 also land in cell
        // 0. Right and bottom cells are inclusive: x 6000 with width 0 checks only column 2, but a
        // box ending exactly on 5120 includes column 2 as well.
        int left = worldX / 2560;
        int right = (worldX + width) / 2560;
        int top = worldY / 2560;
        int bottom = (worldY + height) / 2560;
        for (int x = left; x <= right; x++) {
            for (int y = top; y <= bottom; y++) {
                short tileIdx;
                if ((tileIdx = GameWorld.tileAt(x, y, GameWorld.tileMap)) >= 0) {
                    this.attrs[2] = worldX;
                    this.attrs[3] = worldY;
                    return tileIdx;
                }
            }
        }
        // Each link layer is tested with the box shifted by columns 13 and 14 of its linkData row;
        // the first occupied tile in any layer wins.
        if (GameWorld.linkTiles != null) {
            for (int layer = 0; layer < GameWorld.linkTiles.length; layer++) {
                int lx = worldX - GameWorld.linkData[layer][13];
                int ly = worldY - GameWorld.linkData[layer][14];
                left = lx / 2560;
                right = (lx + width) / 2560;
                top = ly / 2560;
                bottom = (ly + height) / 2560;
                for (int x = left; x <= right; x++) {
                    for (int y = top; y <= bottom; y++) {
                        short tileIdx;
                        if ((tileIdx = GameWorld.tileAt(x, y, GameWorld.linkTiles[layer])) >= 0) {
                            this.attrs[2] = worldX;
                            this.attrs[3] = worldY;
                            return tileIdx;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Kind 0 cycles part (tick + 1) % 3 of sprite 114 under sprite 113. Kind 2 spawns a burst and
     * draws itself. An actor whose counter is still 10 draws sprite 106 at part paddle level + 4.
     * A counting kind-1 actor fills white 10-pixel cells from (5, 39): both lane creatures before
     * the strike, then the struck creature.
     */
    final void drawHighlight(Graphics graphics) {
        if (this.attrs[0] == 0) {
            GameWorld.sprites[114].drawPart(graphics, (GameWorld.tick + 1) % 3, this.posX >> 8, this.posY >> 8, 0);
            GameWorld.sprites[113].drawPart(graphics, 0, this.posX >> 8, this.posY >> 8, 0);
        } else if (this.attrs[0] == 2) {
            GameWorld.spawnBurst(this.posX, this.posY, this.attrs[1], 9, 24, 4, GameWorld.randomBelow(8));
            setPosition(this.posX, this.posY);
            draw(graphics);
        } else if (this.attrs[9] == 10) {
            GameWorld.sprites[106].drawPart(graphics, GameWorld.paddles[0].level + 4, this.posX >> 8, this.posY >> 8, 0);
        } else {
            graphics.setColor(0x00ffffff);
            if (this.attrs[9] > 5) {
                if (this.attrs[6] >= 0 && GameWorld.creatures[this.attrs[6]] != null) {
                    graphics.fillRect(5 + GameWorld.creatures[this.attrs[6]].tileX * 10,
                            39 + GameWorld.creatures[this.attrs[6]].tileY * 10,
                            GameWorld.creatures[this.attrs[6]].width * 10,
                            GameWorld.creatures[this.attrs[6]].height * 10);
                }
                if (this.attrs[7] >= 0 && GameWorld.creatures[this.attrs[7]] != null) {
                    graphics.fillRect(5 + GameWorld.creatures[this.attrs[7]].tileX * 10,
                            39 + GameWorld.creatures[this.attrs[7]].tileY * 10,
                            GameWorld.creatures[this.attrs[7]].width * 10,
                            GameWorld.creatures[this.attrs[7]].height * 10);
                }
            } else if (this.attrs[9] > 0) {
                if (this.attrs[8] >= 0 && GameWorld.creatures[this.attrs[8]] != null) {
                    GameWorld.creatures[this.attrs[8]].paintAt(GameWorld.buffer, 5 + GameWorld.creatures[this.attrs[8]].tileX * 10, 39 + GameWorld.creatures[this.attrs[8]].tileY * 10);
                    graphics.fillRect(5 + GameWorld.creatures[this.attrs[8]].tileX * 10, 39 + GameWorld.creatures[this.attrs[8]].tileY * 10,
                            GameWorld.creatures[this.attrs[8]].width * 10, GameWorld.creatures[this.attrs[8]].height * 10);
                }
            }
        }
    }

    /**
     * Uses the case-11 layout. When attrs[5] is 21 the box falls while both tiles under its bottom
     * edge are empty or off the map, and lands otherwise. Overlapping the paddle ends the round
     * once, because flag 32 is then set and blocks the check. The animation then advances, and
     * sequence 2 sets GameWorld.finished on every call.
     */
    final void updateState() {
        if (this.attrs[5] == 21) {
            // A changed creature pushes a falling actor to y 82176 and skips the rest of this
            // call; a creature that is not falling just has the mark cleared.
            if (GameWorld.creatures[this.attrs[0]].dirty) {
                if (this.sequence == 2) {
                    this.attrs[2] = 82176;
                    return;
                }
                GameWorld.creatures[this.attrs[0]].dirty = false;
            }
            int dx = 0;
            int dy = 0;
            boolean hit = false;
            if ((GameWorld.paddles[0].flags & 0x20) == 0) {
                Bounds allowed = GameWorld.paddles[0];
                // The paddle's bounds are moved into field coordinates by subtracting the origin
                // offset, and then tested with inclusive edges.
                int left = this.attrs[1] < allowed.getLeft() - 1280
                        ? allowed.getLeft() - 1280 : this.attrs[1];
                int top = this.attrs[2] < allowed.getTop() - 9984
                        ? allowed.getTop() - 9984 : this.attrs[2];
                int right = this.attrs[1] + this.attrs[3] < allowed.getRight() - 1280
                        ? this.attrs[1] + this.attrs[3] : allowed.getRight() - 1280;
                int bottom = this.attrs[2] + this.attrs[4] < allowed.getBottom() - 9984
                        ? this.attrs[2] + this.attrs[4] : allowed.getBottom() - 9984;
                boolean overlap = !(left > right || top > bottom);
                if (overlap) {
                    GameWorld.paddles[0].addFlag(32);
                    GameWorld.loseRound();
                    GameWorld.endRound();
                }
            }
            // Only the two columns starting at the left edge are sampled, in the row containing
            // the bottom edge.
            int tx = this.attrs[1] / 2560;
            int tx2 = tx + 1;
            int ty = (this.attrs[2] + this.attrs[4]) / 2560;
            if (tx2 < GameWorld.tileMap.length && ty < GameWorld.tileMap[0].length) {
                if (tx < 0 || ty < 0) {
                    setSequence((byte) 2);
                    this.attrs[2] += GameWorld.scale(1280);
                    this.attrs[7] += 3;
                } else if (GameWorld.tileMap[tx][ty] == -1 && GameWorld.tileMap[tx2][ty] == -1) {
                    setSequence((byte) 2);
                    this.attrs[2] += GameWorld.scale(1280);
                    this.attrs[7] += 3;
                } else if (this.attrs[7] > 0) {
                    // On landing, y snaps down to a whole cell: 6000 becomes 5120. Each occupied
                    // tile is triggered with half the speed, and the summed resistance slows the
                    // fall, never below 0.
                    this.attrs[2] = (this.attrs[2] / 2560) * 2560;
                    int contact1 = 0;
                    int contact2 = 0;
                    if (GameWorld.tileMap[tx][ty] >= 0) {
                        contact1 = GameWorld.creatures[GameWorld.tileMap[tx][ty]].resistance;
                        GameWorld.trigger(GameWorld.tileMap[tx][ty], null, this.attrs[7] >> 1, 4);
                    }
                    if (GameWorld.tileMap[tx2][ty] >= 0) {
                        contact2 += GameWorld.creatures[GameWorld.tileMap[tx2][ty]].resistance;
                        GameWorld.trigger(GameWorld.tileMap[tx2][ty], null, this.attrs[7] >> 1, 4);
                    }
                    if (contact1 + contact2 > 0) {
                        setSequence((byte) 0);
                    }
                    this.attrs[7] -= contact1 + contact2;
                    if (this.attrs[7] < 0) {
                        this.attrs[7] = 0;
                    }
                }
            } else {
                setSequence((byte) 2);
                this.attrs[2] += GameWorld.scale(1280);
                this.attrs[7] += 3;
            }
        }
        // A finished landing sequence 0 moves on to sequence 1; in every other case the animation
        // advances.
        if (isSequenceDone() && this.sequence == 0) {
            setSequence((byte) 1);
        } else {
            advanceFrame();
        }
        if (this.sequence == 2) {
            GameWorld.finished = true;
        }
    }

    final boolean reachedGoal() {
        if (GameWorld.stage == 3 && this.attrs[2] >= 54016) {
            return true;
        }
        return false;
    }

    final void drawAtOffset(Graphics graphics) {
        if (this.attrs[0] >= 0) {
            // Field coordinates are turned back into posX/posY before drawing; a negative attrs[0]
            // draws nothing.
            setPosition(1280 + this.attrs[1], 9984 + this.attrs[2]);
            draw(graphics);
        }
    }

    /**
     * Inclusive on all edges, over the case-11 box in field coordinates.
     */
    public final boolean containsPoint(int worldX, int worldY) {
        if (this.attrs[1] <= worldX && worldX <= this.attrs[1] + this.attrs[3]
                && this.attrs[2] <= worldY && worldY <= this.attrs[2] + this.attrs[4]) {
            return true;
        }
        return false;
    }

    public final boolean intersectsSquare(int worldX, int worldY, int size) {
        int left = this.attrs[1] < worldX ? worldX : this.attrs[1];
        int top = this.attrs[2] < worldY ? worldY : this.attrs[2];
        int right = this.attrs[1] + this.attrs[3] < worldX + size
                ? this.attrs[1] + this.attrs[3] : worldX + size;
        int bottom = this.attrs[2] + this.attrs[4] < worldY + size
                ? this.attrs[2] + this.attrs[4] : worldY + size;
        if (left > right) {
            return false;
        }
        if (top > bottom) {
            return false;
        }
        return true;
    }

    /**
     * The vertical test runs first; edges are inclusive, and the result is the same as the
     * horizontal-first order in intersectsSquare.
     */
    public final boolean intersectsRect(int worldX, int worldY, int width, int height) {
        int top = this.attrs[2] < worldY ? worldY : this.attrs[2];
        int bottom = this.attrs[2] + this.attrs[4] < worldY + height
                ? this.attrs[2] + this.attrs[4] : worldY + height;
        if (top > bottom) {
            return false;
        }
        int left = this.attrs[1] < worldX ? worldX : this.attrs[1];
        int right = this.attrs[1] + this.attrs[3] < worldX + width
                ? this.attrs[1] + this.attrs[3] : worldX + width;
        if (left > right) {
            return false;
        }
        return true;
    }

    /**
     * Uses the case-12 layout. Type 3 moves its targets by attrs[3] and handles highlighting.
     * Types 2 and 4, once given an angular speed, place their targets on a circle. Type 0 records
     * in attrs[16] whether its last live target is within 256 of its targetOffset.
     */
    final void updateTargets() {
        int centered;
        boolean allTargetsNew;
        this.attrs[15] = 0;
        if (this.attrs[0] == 3) {
            // In raceMode 2 every live target moves, dead ones are cleared, and no highlight check
            // runs.
            if (GameWorld.raceMode == 2) {
                for (int i = 0; i < this.targets.length; i++) {
                    if (this.targets[i] >= 0) {
                        if (GameWorld.creatures[this.targets[i]] == null) {
                            this.targets[i] = -1;
                        } else {
                            GameWorld.creatures[this.targets[i]].tileY += this.attrs[3];
                        }
                    }
                }
                return;
            }
            boolean some = true;
            allTargetsNew = true;
            boolean everyTarget = true;
            // The scan stops at the first empty slot, so later targets are not moved. Highlighting
            // needs every slot filled and alive, and every target sharing the same atStart value:
            // two at start and one not means no highlight.
            for (int i = 0; i < this.targets.length; i++) {
                if (this.targets[i] < 0) {
                    some = false;
                    break;
                }
                if (GameWorld.creatures[this.targets[i]] == null) {
                    this.targets[i] = -1;
                    some = false;
                } else {
                    GameWorld.creatures[this.targets[i]].tileY += this.attrs[3];
                    if (GameWorld.creatures[this.targets[i]].atStart) {
                        everyTarget = false;
                    } else {
                        allTargetsNew = false;
                    }
                }
            }
            if (!everyTarget && !allTargetsNew) {
                some = false;
            }
            if (some) {
                for (int i = 0; i < this.targets.length; i++) {
                    // Only targets with a negative highlight are set to 1, so a highlight already
                    // set is kept.
                    if (GameWorld.creatures[this.targets[i]].highlight < 0) {
                        GameWorld.creatures[this.targets[i]].highlight = 1;
                    }
                }
            }
            return;
        }
        boolean moving;
        // Orbiting platforms: advance angle (and radius when oscillating), then place each target on the circle
        if (this.attrs[6] != 0 && (this.attrs[0] == 2 || this.attrs[0] == 4)) {
            moving = false;
            for (int i = 0; i < this.targets.length; i++) {
                if (this.targets[i] >= 0 && GameWorld.creatures[this.targets[i]] != null) {
                    // The radius changes by direction times speed times 64, and the heading by
                    // speed times 16, each scaled by frameTime / 1000. When the radius is clamped
                    // to [attrs[13], attrs[14]], the direction flips after the loop.
                    if (this.attrs[11] != 0) {
                        GameWorld.creatures[this.targets[i]].radius = (int) (GameWorld.creatures[this.targets[i]].radius
                                + ((this.attrs[11] * this.attrs[6]) << 6) * GameWorld.frameTime / 1000L);
                        if (GameWorld.creatures[this.targets[i]].radius < this.attrs[13]) {
                            GameWorld.creatures[this.targets[i]].radius = this.attrs[13];
                            moving = true;
                        }
                        if (GameWorld.creatures[this.targets[i]].radius > this.attrs[14]) {
                            GameWorld.creatures[this.targets[i]].radius = this.attrs[14];
                            moving = true;
                        }
                    }
                    GameWorld.creatures[this.targets[i]].heading = (int) (GameWorld.creatures[this.targets[i]].heading
                            + (this.attrs[6] << 4) * GameWorld.frameTime / 1000L);
                    // cos and sin times the radius are divided by 4096 with >> 12. y subtracts the
                    // sine, and the creature's half size is removed so it is centred on the circle
                    // point.
                    GameWorld.creatures[this.targets[i]].tileX = this.attrs[1]
                            + (GameWorld.cosOf(GameWorld.creatures[this.targets[i]].heading) * GameWorld.creatures[this.targets[i]].radius >> 12)
                            - ((GameWorld.creatures[this.targets[i]].width * 2560) >> 1);
                    GameWorld.creatures[this.targets[i]].tileY = this.attrs[2]
                            - (GameWorld.sinOf(GameWorld.creatures[this.targets[i]].heading) * GameWorld.creatures[this.targets[i]].radius >> 12)
                            - ((GameWorld.creatures[this.targets[i]].height * 2560) >> 1);
                }
            }
            if (moving) {
                this.attrs[11] = -this.attrs[11];
            }
            // Damping cuts the speed by attrs[10] percent per call with truncation: speed 200 at 5
            // gives 190, then 180. Small speeds drop to 0 (1 * 95 / 100 = 0), which stops the
            // orbit.
            this.attrs[6] = this.attrs[6] * (100 - this.attrs[10]) / 100;
        }
        for (int i = 0; i < this.targets.length; i++) {
            if (this.targets[i] >= 0 && GameWorld.creatures[this.targets[i]] == null) {
                this.targets[i] = -1;
            }
        }
        this.attrs[7] = 1;
        boolean aligned = false;
        // The loop keeps the last live target, so only that one decides attrs[16].
        if (this.attrs[0] == 0 && this.targets != null) {
            centered = -1;
            for (int i = 0; i < this.targets.length; i++) {
                if (this.targets[i] >= 0 && GameWorld.creatures[this.targets[i]] != null) {
                    centered = this.targets[i];
                }
            }
            if (centered != -1) {
                int phase;
                if ((phase = GameWorld.creatures[centered].targetOffset - GameWorld.creatures[centered].offsetX) < 0) {
                    phase = -phase;
                }
                if (phase < 256) {
                    aligned = true;
                }
            }
        }
        this.attrs[16] = aligned ? 1 : 0;
    }

    /**
     * Finds the last slot holding `start` and adds part of `total` to up to four neighbours on
     * each side, skipping empty or dead ones. With total 100, the slots at distance 1 get 75,
     * distance 2 gets 50, distance 3 gets 25 and distance 4 gets 12. The start slot gets nothing.
     * attrs[7] is cleared afterwards.
     */
    final void setTargetRatios(int total, int start) {
        int idx = -1;
        if (this.targets == null) {
            return;
        }
        for (int i = 0; i < this.targets.length; i++) {
            if (this.targets[i] == start) {
                idx = i;
            }
        }
        if (idx == -1) {
            return;
        }
        if (idx - 4 >= 0 && this.targets[idx - 4] >= 0 && GameWorld.creatures[this.targets[idx - 4]] != null) {
            GameWorld.creatures[this.targets[idx - 4]].impulse += total >> 3;
        }
        if (idx - 3 >= 0 && this.targets[idx - 3] >= 0 && GameWorld.creatures[this.targets[idx - 3]] != null) {
            GameWorld.creatures[this.targets[idx - 3]].impulse += total >> 2;
        }
        if (idx - 2 >= 0 && this.targets[idx - 2] >= 0 && GameWorld.creatures[this.targets[idx - 2]] != null) {
            GameWorld.creatures[this.targets[idx - 2]].impulse += total >> 1;
        }
        if (idx - 1 >= 0 && this.targets[idx - 1] >= 0 && GameWorld.creatures[this.targets[idx - 1]] != null) {
            GameWorld.creatures[this.targets[idx - 1]].impulse += (total >> 2) * 3;
        }
        if (idx + 1 < this.targets.length
                && this.targets[idx + 1] >= 0 && GameWorld.creatures[this.targets[idx + 1]] != null) {
            GameWorld.creatures[this.targets[idx + 1]].impulse += (total >> 2) * 3;
        }
        if (idx + 2 < this.targets.length
                && this.targets[idx + 2] >= 0 && GameWorld.creatures[this.targets[idx + 2]] != null) {
            GameWorld.creatures[this.targets[idx + 2]].impulse += total >> 1;
        }
        if (idx + 3 < this.targets.length
                && this.targets[idx + 3] >= 0 && GameWorld.creatures[this.targets[idx + 3]] != null) {
            GameWorld.creatures[this.targets[idx + 3]].impulse += total >> 2;
        }
        if (idx + 4 < this.targets.length
                && this.targets[idx + 4] >= 0 && GameWorld.creatures[this.targets[idx + 4]] != null) {
            GameWorld.creatures[this.targets[idx + 4]].impulse += total >> 3;
        }
        this.attrs[7] = 0;
    }

    /**
     * The delay grows in a straight line with the slot index. With 5 targets, source at slot 2 and
     * range 400, maxDelay is 200 and the offsets are 0, 50, 100, 150 and 200. attrs[9] is the
     * divisor, so it must be at least 2.
     */
    final void spreadImpulse(int range, int source) {
        int idx = -1;
        if (this.targets == null) {
            return;
        }
        for (int i = 0; i < this.targets.length; i++) {
            if (this.targets[i] == source) {
                idx = i;
            }
        }
        if (idx == -1) {
            return;
        }
        int maxDelay = range * idx / (this.attrs[9] - 1);
        for (int i = 0; i < this.attrs[9]; i++) {
            if (this.targets != null && this.targets[i] >= 0 && GameWorld.creatures[this.targets[i]] != null) {
                GameWorld.creatures[this.targets[i]].targetOffset = maxDelay * i / (this.attrs[9] - 1);
            }
        }
        this.attrs[7] = 0;
    }

    public final boolean hasNoTargets() {
        if (this.targets == null) {
            return true;
        }
        for (int i = 0; i < this.targets.length; i++) {
            if (this.targets[i] >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies each live target's bounce position into its offset and clears attrs[15]. targets must
     * be non-null, so this needs a case-12 actor.
     */
    public final void commitTargetPositions() {
        for (int i = 0; i < this.targets.length; i++) {
            if (this.targets[i] >= 0 && GameWorld.creatures[this.targets[i]] != null) {
                GameWorld.creatures[this.targets[i]].offsetX = GameWorld.creatures[this.targets[i]].bounceX;
                GameWorld.creatures[this.targets[i]].offsetY = GameWorld.creatures[this.targets[i]].bounceY;
            }
        }
        this.attrs[15] = 0;
    }

    /**
     * With s = scale(v * 384), the position moves s / 256 and the velocity drops by s / 4096, one
     * sixteenth of that move, so the drift slows. The lifetime falls by frameTime, and the actor
     * expires at 0 or below.
     */
    final void applyFriction() {
        this.posX += GameWorld.scale(this.attrs[1] * 384) >> 8;
        this.posY += GameWorld.scale(this.attrs[2] * 384) >> 8;
        this.attrs[1] -= GameWorld.scale(this.attrs[1] * 384) >> 12;
        this.attrs[2] -= GameWorld.scale(this.attrs[2] * 384) >> 12;
        this.attrs[0] = (int) (this.attrs[0] - GameWorld.frameTime);
        if (this.attrs[0] <= 0) {
            this.state = 0;
        }
    }

    /**
     * The animation advances while drawing, and attrs[3] is applied as the variant each time,
     * overriding any setVariant call.
     */
    final void drawStatic(Graphics graphics) {
        setPosition(this.posX, this.posY);
        advanceFrame();
        this.variant = this.attrs[3];
        draw(graphics);
    }

    /**
     * Uses the case-13 layout. Mode 2 falls by scale(attrs[0]) and returns before dx is applied;
     * the first hazard overlapping its 0x1400 by 0xa00 box sets attrs[1] to -1. Mode 1 plays the
     * current sequence and goes back to mode 0 when it is done. In modes 0 and 1, x moves by dx
     * and scrollY adds 0x200 (2 pixels).
     */
    final void moveForward(int dx, boolean scrollY) {
        if (this.attrs[2] == 2) {
            this.posY = this.posY + GameWorld.scale(this.attrs[0]);
            advanceFrame();
            for (int i = 0; i < GameWorld.hazardCount; i++) {
                Hero h = GameWorld.hazards[i];
                if (GameWorld.overlapsBox(h.posX - h.halfSize, h.posY - h.halfSize, h.size, h.size,
                        this.posX, this.posY, 0x1400, 0xa00)) {
                    this.attrs[1] = -1;
                    break;
                }
            }
            return;
        }
        if (this.attrs[2] == 1) {
            if (isSequenceDone()) {
                this.attrs[2] = 0;
            } else {
                advanceFrame();
            }
        }
        this.posX += dx;
        if (scrollY) {
            this.posY += 0x200;
        }
    }

    /**
     * Mode 0 draws GameWorld.player at this actor's position and then restores the player's
     * variant from its attrs[0]; the player keeps the moved position. Other modes draw this actor
     * with a count-based variant and then reset it to 0.
     */
    final void drawWithTrail(Graphics graphics) {
        if (this.attrs[2] == 0) {
            GameWorld.player.setPosition(this.posX, this.posY);
            if (this.attrs[1] > 1) {
                GameWorld.player.variant = this.attrs[1] - 1;
            }
            GameWorld.player.draw(graphics);
            GameWorld.player.variant = GameWorld.player.attrs[0];
        } else {
            if (this.attrs[1] > 1) {
                this.variant = this.attrs[1] - 1;
            }
            draw(graphics);
            this.variant = 0;
        }
    }

    /**
     * Uses a fixed box 0x1400 wide and 0xa00 high (20 by 10 pixels) with posX/posY as its top-left
     * corner; edges are inclusive.
     */
    public final boolean overlapsRect(Bounds bounds) {
        int left = Math.max(this.posX, bounds.getLeft());
        int right = Math.min(this.posX + 0x1400, bounds.getRight());
        int top = this.posY < bounds.getTop() ? bounds.getTop() : this.posY;
        int bottom = this.posY + 0xa00 < bounds.getBottom() ? this.posY + 0xa00 : bounds.getBottom();
        if (left > right) {
            return false;
        }
        if (top > bottom) {
            return false;
        }
        return true;
    }

    /**
     * Unless falling (mode 2), crossing pixel 15 on the left or pixel 205 on the right flags
     * camera movement and sets cameraLeft to the side crossed.
     */
    final void checkBounds() {
        if (this.attrs[2] != 2) {
            if (this.posX < 3840) {
                GameWorld.cameraMoved = true;
                GameWorld.cameraLeft = true;
            } else if (this.posX > 52480) {
                GameWorld.cameraLeft = false;
                GameWorld.cameraMoved = true;
            }
        }
    }

    /**
     * Sequence 3 restarts even if it is already playing, and mode 1 lets moveForward finish it.
     * When the count reaches 0, mode 2 starts falling with sequence 4: a count of 2 gives mode 1
     * on the first call and mode 2 on the second.
     */
    final void retreat() {
        forceSequence((byte) 3);
        this.attrs[2] = 1;
        this.attrs[1]--;
        if (this.attrs[1] <= 0) {
            this.attrs[2] = 2;
            setSequence((byte) 4);
        }
    }
}
