/*
 * Models one moving playfield object in fixed-point units, where a shift right by 8 gives pixels
 * on the 240×320 clip. Type 0 is the main ball with animations and power-up effect slots, type 2 a
 * larger body that can set off away from a creature, and type 3 a wandering shape that steps
 * through lanes. Each frame, move, fall or coast advance the position, tick picks the animation
 * and expires timed flags, and collisions go through update, bounceOff, collide or edgeFlags
 * followed by bounceOffEdges. Any change of speed, boost or turbo becomes a velocity through
 * applySpeed, which rescales velX and velY to a target magnitude and keeps the direction. State is
 * shared through GameWorld statics: ballCount, liveCount and collisionCount are counted here,
 * power-ups restart bonusTimer, and paddles[0] drives the guide line, homing and ramp behaviour.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;

final class Hero {
    /**
     * Set by fall when the hero comes to rest; a later fall with nonzero speed clears it and skips
     * one decay step.
     */
    private boolean wasStopped;
    /**
     * 1000 after construction and after each paddle bounce, -1 in a copy; move homes toward the
     * paddle only while it is negative, and ramp clamps release the hero when it is below 1000 and
     * not -1.
     */
    int cooldown;
    boolean visible;
    /**
     * Percentage added to the target speed in applySpeed (100 doubles it) and folded into speedCap
     * with a divisor of 500; bounceOff sets it to 100 together with flag 8.
     */
    private int boostTimer;
    private Actor animator;
    /**
     * 0, 1 or 2 as chosen by updateRenderState, handed to animator.setVariant for type 0.
     */
    private int renderState;
    /**
     * Set to 4 by each bounce; tick shows sequence 4 while it counts down to zero, then sequence
     * 1.
     */
    private int stunTimer;
    boolean onRamp;
    /**
     * Set to 10 by startHitTimer and counted down in move while the guide is active; while it is
     * positive, a human hero's speed is pinned to GameWorld.maxSpeed.
     */
    private int hitTimer;
    /**
     * Direction of the back-and-forth slide along the carrier in move; reset to true on
     * construction and in enterTarget.
     */
    private boolean slidingLeft;
    byte type;
    boolean onGround = false;
    boolean isHuman = false, launched, moving;
    /**
     * Positions, velocities and sizes carry 8 fractional bits. size is the full width of the
     * square box, and halfSize must stay equal to size / 2 because left, right, top and bottom use
     * it. resetX and resetY hold the spawn or launch point. speed is the magnitude applySpeed aims
     * for, and extraSpeed is a type-0 bonus added on top.
     */
    int posX, posY, resetX, resetY, velX, velY, size, halfSize, previousSegment, segment, extraSpeed = 0, speed = 0;
    private long nextActionTime;
    int laneIndex;
    private Actor shape = null;
    /**
     * -1 means none; with checkpoint still -1, side 15 in update reverses both velocity components
     * instead of swapping them.
     */
    int checkpoint = -1, nextCheckpoint = -1, targetIndex = -1;
    /**
     * Parallel slot arrays of length slotCount: effectAnims[j] is drawn, effectShadows[j] supplies
     * the sequence and frame passed to collidesAt, and effectTimes[j] is the gameTime after which
     * tick refills an empty effectAnims[j].
     */
    Actor[] effectAnims, effectShadows;
    long[] effectTimes;
    Bounds target;
    /**
     * flags is a bit set: 8 is the paddle boost, 64 turbo (turbo grows by 5 per update bounce), 4
     * adds a random wobble to the heading each tick, 32 enables the effect slots, and 1 and 16
     * choose the sprite in drawSprite.
     */
    int flags, turbo, spriteIndex, boostLeft, collected, blinkTimer;
    boolean facingForward, atStart;
    boolean[] buttonStates = null;
    private long lastEventTime = 0;
    /**
     * Shared by all heroes; the effect arrays are sized from it at construction, so every loop
     * over slotCount assumes it has not grown since then.
     */
    static int slotCount = 3;

    /**
     * Builds a hero at (x, y) with velocity (vx, vy). The reset point starts at the spawn
     * position, and the type decides size, speed and which animation objects exist.
     */
    Hero(int x, int y, int vx, int vy, byte heroType) {
        targetIndex = -1;
        extraSpeed = 0;
        this.type = heroType;
        this.posX = x;
        this.resetX = x;
        this.posY = y;
        this.resetY = y;
        boostTimer = 0;
        turbo = 0;
        cooldown = 1000;
        collected = 0;
        facingForward = true;
        this.velX = vx;
        this.velY = vy;
        this.size = 1792;
        this.halfSize = this.size / 2;
        segment = -1;
        wasStopped = false;
        previousSegment = -1;
        shape = null;
        buttonStates = null;
        // Type 2 starts at speed 0 so that the first update gives it a heading. renderLayer
        // indexes creatures with spriteIndex, so it must hold a creature index before drawing.
        switch (this.type) {
            case 2:
                spriteIndex = -1;
                speed = 0;
                this.size = 5120;
                this.halfSize = this.size / 2;
                break;
            case 3:
                shape = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 123);
                break;
            default:
                buttonStates = new boolean[4];
                // Speed source by priority: an active boost gives 1920, otherwise initialSpeed,
                // unless an override is pending outside mode 6. The override is used once;
                // clearing hasSpeedOverride means the next hero falls back to initialSpeed.
                if (GameWorld.boostActive) {
                    this.speed = 1920;
                } else if (!GameWorld.hasSpeedOverride || GameWorld.mode == 6) {
                    this.speed = GameWorld.initialSpeed();
                } else {
                    this.speed = GameWorld.overrideSpeed;
                    GameWorld.hasSpeedOverride = false;
                }
                isHuman = false;
                launched = false;
                slidingLeft = true;
                visible = true;
                // A zero velocity is not rescaled, because applySpeed turns velY 0 into 1408 for
                // type 0 and would start a resting hero moving.
                if (vx != 0 || vy != 0) {
                    applySpeed();
                }
                if (this.type == (byte) 0) {
                    animator = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 61);
                    effectAnims = new Actor[slotCount];
                    effectShadows = new Actor[slotCount];
                    effectTimes = new long[slotCount];
                }
                boostLeft = 0;
                flags = 0;
                break;
        }
        // ballCount rises for each type-0 hero, here and in the copy constructor.
        if (this.type == (byte) 0) {
            GameWorld.ballCount++;
            updateRenderState();
        }
        target = null;
    }

    /**
     * Spawns a sibling at another hero's position and velocity, with fresh animations, counters
     * and timers; in mode 6 the extra speed is not carried over.
     */
    Hero(Hero copyFrom) {
        if (GameWorld.mode == 6) {
            extraSpeed = 0;
        } else {
            extraSpeed = copyFrom.extraSpeed;
        }
        type = copyFrom.type;
        posX = copyFrom.posX;
        posY = copyFrom.posY;
        resetX = posX;
        resetY = posY;
        velX = copyFrom.velX;
        velY = copyFrom.velY;
        size = copyFrom.size;
        halfSize = copyFrom.halfSize;
        speed = copyFrom.speed;
        visible = true;
        slidingLeft = true;
        collected = 0;
        boostTimer = 0;
        turbo = 0;
        // -1 lets move's homing act at once and keeps the ramp clamps from releasing this copy,
        // since release needs cooldown other than -1.
        cooldown = -1;
        targetIndex = -1;
        wasStopped = false;
        boostLeft = 0;

        animator = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 61);
        effectAnims = new Actor[slotCount];
        effectShadows = new Actor[slotCount];
        effectTimes = new long[slotCount];
        segment = -1;
        previousSegment = -1;
        // Boost flag 8 is masked off (-9 is ~8), and applyPowerUp rebuilds the effect slots for
        // the remaining flags. It can restart bonusTimer, so the timer is saved and restored, and
        // copying does not extend a bonus.
        long timerBackup = GameWorld.bonusTimer;
        flags = copyFrom.flags & -9;
        applyPowerUp(flags);
        GameWorld.bonusTimer = timerBackup;
        // applyPowerUp begins with resetSize, so the source's size and halfSize are copied again
        // afterwards.
        size = copyFrom.size;
        halfSize = copyFrom.halfSize;
        buttonStates = null;
        facingForward = copyFrom.facingForward;
        target = null;
        if (type == (byte) 0) {
            GameWorld.ballCount++;
            buttonStates = new boolean[4];
            updateRenderState();
        }
    }

    /**
     * Type-3 setup, since it drives shape. It sets size from laneSpeeds for the lane, schedules
     * the next heading change 1000 plus randomBelow(500) after gameTime, and skips a random number
     * of frames so shapes created together start on different frames.
     */
    public final void initLane(int lane) {
        laneIndex = lane;
        size = GameWorld.laneSpeeds[laneIndex] << 8;
        halfSize = size >> 1;
        nextActionTime = GameWorld.gameTime + 1000;
        nextActionTime += GameWorld.randomBelow(500);
        shape.setSequence((byte) 0);
        int frameSkip = GameWorld.randomBelow(10);
        for (int i = 0; i < frameSkip; i++) {
            shape.advanceFrame();
        }
        atStart = moving = false;
    }

    /**
     * Puts the shape on lane 5 and takes that lane's size.
     */
    public final void resetLane() {
        laneIndex = 5;
        size = GameWorld.laneSpeeds[laneIndex] << 8;
        halfSize = size >> 1;
    }

    /**
     * Each call moves one lane toward 0 and recomputes size. From lane 1 the step lands on 0, sets
     * atStart and clears moving, so later calls stay at 0.
     */
    public final void stepLane() {
        laneIndex--;
        moving = true;
        if (laneIndex <= 0) {
            laneIndex = 0;
            atStart = true;
            moving = false;
        }
        size = GameWorld.laneSpeeds[laneIndex] << 8;
        halfSize = size >> 1;
        // The sound plays at the hero's position only while it is still moving, heading up
        // (negative velY) and above posY 45000.
        if (!atStart && velY < 0 && posY < 45000) {
            int effectSlot = GameWorld.randomBelow(GameWorld.sfxIds.length);
            GameWorld.playSound(GameWorld.sfxIds[effectSlot], posX, posY);
        }
    }

    /**
     * Keeps the speed and turns the heading by a random offset centred on zero, then schedules the
     * next turn. The magnitude is rebuilt from squares shifted down by 8, and shifting the root up
     * by 4 undoes that. For example, (3072, 4096) gives 36864 + 65536 = 102400, a root of 320, and
     * 320 << 4 = 5120.
     */
    final void randomizeHeading() {
        nextActionTime = GameWorld.gameTime + 1000;
        nextActionTime += GameWorld.randomBelow(500);
        int angleOffset = GameWorld.randomBelow(568) - 284;
        // velY is negated because y grows downward, so angles are measured with up as positive.
        int angle = GameWorld.angleOf(velX, -velY);
        int jitterAngle = GameWorld.addAngle(angle, angleOffset);
        angle = GameWorld.sqrt((velX * velX >> 8) + (velY * velY >> 8)) << 4;
        velX = angle * GameWorld.cosOf(jitterAngle) >> 12;
        velY = -(angle * GameWorld.sinOf(jitterAngle) >> 12);
    }

    /**
     * Adds speedBoost along the unit direction from the bump point, scaled by 256. For dx 300, dy
     * 400 and a boost of 512: 300*256/500 = 153, and 153*512 >> 8 = 306; the y part is 204 and
     * then 408. speed is set to the new magnitude, and the velocity is not rescaled here.
     */
    final void pushAway(int bumpX, int bumpY, int speedBoost) {
        int dx = posX - bumpX;
        int dy = posY - bumpY;
        int dist = GameWorld.sqrt(dx * dx + dy * dy);
        // With a zero distance, dx and dy are also zero, so the 1 only avoids the division and no
        // push is added.
        dist = dist == 0 ? 1 : dist;
        velX += dx * 256 / dist * speedBoost >> 8;
        velY += dy * 256 / dist * speedBoost >> 8;
        speed = GameWorld.sqrt(velX * velX + velY * velY);
    }

    /**
     * Equal-mass exchange along the line of centres. Both scaled velocities are rotated into that
     * frame (cosA and sinA carry a factor of 256), the along-line parts are swapped, the cross
     * parts are kept, and the result is rotated back. The >> 16 removes the two 256 factors. The
     * centres must differ, because dist is a divisor.
     */
    final void collide(Hero other) {
        int v1x = GameWorld.scale(velX);
        int v1y = GameWorld.scale(velY);
        int v2x = GameWorld.scale(other.velX);
        int v2y = GameWorld.scale(other.velY);
        int dx = other.posX - posX;
        int dy = other.posY - posY;
        int dist = GameWorld.sqrt(dx * dx + dy * dy);
        int cosA = dx * 256 / dist;
        int sinA = dy * 256 / dist;
        int localV1X = v1x * cosA + v1y * sinA;
        int localV1Y = -v1x * sinA + v1y * cosA;
        int localV2X = v2x * cosA + v2y * sinA;
        int localV2Y = -v2x * sinA + v2y * cosA;
        // Head-on check: with dx > 0 and dy 0, cosA = 256 and sinA = 0, so this hero takes the
        // other's x velocity and the other takes this one's.
        velX = localV2X * cosA - localV1Y * sinA >> 16;
        velY = localV2X * sinA + localV1Y * cosA >> 16;
        other.velX = localV1X * cosA - localV2Y * sinA >> 16;
        other.velY = localV1X * sinA + localV2Y * cosA >> 16;
        // The other hero gets this hero's speed before the type-specific reset, and only this hero
        // is rescaled by applySpeed.
        other.speed = speed;
        switch (type) {
            case 2:
                speed = 1280;
                other.speed = 1280;
                break;
            case 3:
                speed = 1024;
                other.speed = 1024;
                break;
            default:
                break;
        }
        applySpeed();
    }

    /**
     * Reflects the velocity after the hero hits a cell. A deflector creature at index chain sends
     * it toward a fixed angle; otherwise side and the current quadrant decide which components
     * flip. Each hit also speeds the hero up, arms stunTimer and, with turbo, plays a bounce
     * animation.
     */
    final void update(int side, int bounds, int side2, int chain) {
        int cx, cy;
        // First contact for a resting type-2 body: it heads away from the creature's centre, found
        // from the pixel position plus half the width or height times 2560. If the two coincide,
        // it falls back to (1, 1).
        if ((type == 2) && (speed == 0)) {
            Creature target;
            speed = 1280;
            if (chain >= 0) {
                target = GameWorld.creatures[chain];
                cx = target.getPixelX();
                cx += target.width * 2560 >> 1;
                velX = posX - cx;
                cy = target.getPixelY();
                cy += target.height * 2560 >> 1;
                velY = posY - cy;
            }
            if ((velX == 0) && (velY == 0)) {
                velX = 1;
                velY = 1;
            }
            applySpeed();
        }
        Creature target;
        int velAngle;
        int bounceAngle;
        int angleDiff;
        // velAngle is the heading turned by half a circle (2048) and wrapped into 0..4095, so it
        // points back along the incoming path, where 4096 is a full turn.
        int quadrant = quadrant();
        target = null;
        angleDiff = -1;
        cx = GameWorld.angleOf(velX, -velY);
        cx = GameWorld.addAngle(cx, 2048);
        if (cx < 0) {
            cx += 4096;
        }
        velAngle = cx;
        // work relative to the playfield origin while bouncing
        posX -= 1280;
        posY -= 9984;
        stunTimer = 4;
        // Speed rises on each hit; for example, difficulty 9 adds 13 + 3 = 16.
        speed += 13 + GameWorld.difficulty / 3;
        if ((flags & 64) != 0) {
            turbo += 5;
            // Headings near a quarter or three-quarter turn, which are mostly vertical, get
            // sequence 16, and the rest get 15, matching bump's up/down choice.
            if (((velAngle >= 512) && (velAngle <= 1536)) || ((velAngle >= 2560) && (velAngle <= 3584))) {
                animator.forceSequence((byte) 16);
            } else {
                animator.forceSequence((byte) 15);
            }
        }
        if ((chain >= 0) && (GameWorld.creatures[chain] != null)) {
            cy = velAngle;
            target = GameWorld.creatures[chain];
            // Attributes 6 to 9 accept reverse headings within 1024 of the angles 682, 1365, 2730
            // and 3413. For 6, that is 682 ± 1024, which wraps to 3754..4095 and 0..1706. A
            // creature that is not active, or a heading outside the window, leaves angleDiff at
            // -1.
            switch (target.attributes[0]) {
                case 6:
                    if (target.active && (cy <= 1706 || cy >= 3754)) {
                        angleDiff = 682;
                        break;
                    }
                    angleDiff = -1;
                    break;
                case 7:
                    if (target.active && cy >= 341 && cy <= 2389) {
                        angleDiff = 1365;
                        break;
                    }
                    angleDiff = -1;
                    break;
                case 8:
                    if (target.active && cy >= 1706 && cy <= 3754) {
                        angleDiff = 2730;
                        break;
                    }
                    angleDiff = -1;
                    break;
                case 9:
                    if (target.active && (cy >= 2389 || cy <= 341)) {
                        angleDiff = 3413;
                        break;
                    }
                    angleDiff = -1;
                    break;
            }
        }
        if (angleDiff > -1) {
            // The magnitude is kept as in randomizeHeading, so only the direction changes; the new
            // heading is the deflector angle plus the clamped offset from angleDelta.
            cy = GameWorld.sqrt((velX * velX >> 8) + (velY * velY >> 8)) << 4;
            cx = GameWorld.angleDelta(angleDiff, velAngle);
            // limit the deflection from the deflector's angle
            if ((cx < 0 ? -cx : cx) > 819) {
                cx = (cx < 0 ? -1 : 1) * 819;
            }
            bounceAngle = GameWorld.addAngle(angleDiff, cx);
            if (bounceAngle < 0) {
                bounceAngle += 4096;
            }
            velX = cy * GameWorld.cosOf(bounceAngle) >> 12;
            velY = -(cy * GameWorld.sinOf(bounceAngle) >> 12);
        } else {
            // Quadrant codes: 1 is right and down, 2 left and down, 4 right and up, 8 left and up,
            // with a zero component counted as left or up. Plain flips keep the speed. Cases that
            // flip and then test a sign force that component's direction whatever it was before,
            // and sides 6 and 9 reverse both components.
            switch (side) {
                case 1:
                    switch (quadrant) {
                        case 1:
                            // A corner picks its axis by how far the right and bottom edges reach
                            // into their 2560-unit cells. With right % 2560 = 300 and bottom %
                            // 2560 = 900, velY flips.
                            if (right() % 2560 < bottom() % 2560) {
                                velY = -velY;
                                break;
                            }
                            velX = -velX;
                            break;
                        case 2:
                            velY = -velY;
                            break;
                        case 4:
                            velX = -velX;
                            break;
                    }
                    break;
                case 2:
                    switch (quadrant) {
                        case 1:
                            velY = -velY;
                            break;
                        case 2:
                            if (left() % 2560 < bottom() % 2560) {
                                velY = -velY;
                                break;
                            }
                            velX = -velX;
                            break;
                        case 8:
                            velX = -velX;
                            break;
                    }
                    break;
                case 3:
                    switch (quadrant) {
                        case 1:
                        case 2:
                            velY = -velY;
                            if (velY > 0) {
                                velY = -velY;
                                break;
                            }
                            break;
                        case 4:
                        case 8:
                            velX = -velX;
                            break;
                    }
                    break;
                case 4:
                    switch (quadrant) {
                        case 1:
                            velX = -velX;
                            break;
                        case 4:
                            if (right() % 2560 >= top() % 2560) {
                                velX = -velX;
                                break;
                            }
                            velY = -velY;
                            break;
                        case 8:
                            velY = -velY;
                            break;
                    }
                    break;
                case 5:
                    switch (quadrant) {
                        case 1:
                        case 4:
                            velX = -velX;
                            if (velX > 0) {
                                velX = -velX;
                                break;
                            }
                            break;
                        case 2:
                        case 8:
                            velY = -velY;
                            break;
                    }
                    break;
                case 6:
                    velX = -velX;
                    velY = -velY;
                    break;
                // Sides 7, 11, 13 and 14 reverse both components and then force the signs: 7 goes
                // up and left, 11 up and right, 13 down and left, 14 down and right.
                case 7:
                    velX = -velX;
                    velY = -velY;
                    if (velX > 0) {
                        velX = -velX;
                    }
                    if (velY > 0) {
                        velY = -velY;
                        break;
                    }
                    break;
                case 8:
                    switch (quadrant) {
                        case 2:
                            velX = -velX;
                            break;
                        case 4:
                            velY = -velY;
                            break;
                        case 8:
                            if (left() % 2560 >= top() % 2560) {
                                velX = -velX;
                                break;
                            }
                            velY = -velY;
                            break;
                    }
                    break;
                case 9:
                    velX = -velX;
                    velY = -velY;
                    break;
                case 10:
                    switch (quadrant) {
                        case 1:
                        case 4:
                            velY = -velY;
                            break;
                        case 2:
                        case 8:
                            velX = -velX;
                            if (velX < 0) {
                                velX = -velX;
                                break;
                            }
                            break;
                    }
                    break;
                case 11:
                    velX = -velX;
                    velY = -velY;
                    if (velX < 0) {
                        velX = -velX;
                    }
                    if (velY > 0) {
                        velY = -velY;
                        break;
                    }
                    break;
                case 12:
                    switch (quadrant) {
                        case 1:
                        case 2:
                            velX = -velX;
                            break;
                        case 4:
                        case 8:
                            velY = -velY;
                            if (velY < 0) {
                                velY = -velY;
                                break;
                            }
                            break;
                    }
                    break;
                case 13:
                    velX = -velX;
                    velY = -velY;
                    if (velX > 0) {
                        velX = -velX;
                    }
                    if (velY < 0) {
                        velY = -velY;
                        break;
                    }
                    break;
                case 14:
                    velX = -velX;
                    velY = -velY;
                    if (velX < 0) {
                        velX = -velX;
                    }
                    if (velY < 0) {
                        velY = -velY;
                        break;
                    }
                    break;
                // With a checkpoint set, the components are swapped, reflecting across the
                // diagonal: (300, -500) becomes (-500, 300).
                case 15:
                    if (checkpoint == -1) {
                        velX = -velX;
                        velY = -velY;
                        break;
                    } else {
                        int temp = velX;
                        velX = velY;
                        velY = temp;
                        break;
                    }
            }
        }
        // The new direction is rescaled to the raised speed, then the shift taken before bouncing
        // is undone.
        applySpeed();
        posX += 1280;
        posY += 9984;
    }

    /**
     * The velX parameter shadows the field. It is the horizontal velocity derived from where the
     * paddle was hit, and it is applied only when the paddle's freezeTimer has run out. It returns
     * false when the hero is already moving away from the paddle's side (below), so no bounce is
     * counted.
     */
    final boolean bounceOff(Bounds paddle, int velX, boolean below) {
        // The guide countdown of 5 starts only when blinkTimer is already 0, so repeated hits do
        // not restart it.
        if (blinkTimer == 0 && isHuman) {
            blinkTimer = 5;
        }
        // A zero velY passes both direction checks and is still zero after the flip.
        if (velY < 0 && below) {
            return false;
        }
        if (velY > 0 && !below) {
            return false;
        }
        // facingForward ends false when the hero was heading up before the flip.
        facingForward = true;
        if (velY < 0) {
            facingForward = false;
        }
        velY = -velY;
        // In mode 4 every accepted hit resets the size and effects and applies one of eight random
        // power-ups; 128 and 256 become size changes in applyPowerUp.
        if (GameWorld.mode == 4) {
            int[] powerupFlags = {1, 2, 4, 16, 32, 64, 256, 128};
            size = 1792;
            halfSize = 896;
            clearEffects();
            applyPowerUp(powerupFlags[GameWorld.randomBelow(powerupFlags.length)]);
        }
        // Hits on a paddle with freezeTimer > 0 keep the current horizontal velocity; once
        // freezeTimer is zero or less, the passed value is used scaled by 5/4.
        if (paddle.freezeTimer <= 0) {
            this.velX = velX * 5 / 4;
        }
        collected = 0;
        // Only paddles[0] resets or sets the boost. Its states 8 and 9 set flag 8 for a duration
        // of GameWorld.boostDuration.
        if (paddle == GameWorld.paddles[0]) {
            flags &= -9;
            boostTimer = 0;
            if (paddle.state == 8 || paddle.state == 9) {
                flags |= 8;
                boostTimer = 100;
                boostLeft = GameWorld.boostDuration;
            }
        }
        if (GameWorld.mode == 4) {
            extraSpeed = GameWorld.randomBelow(1408);
        }
        // Speed rises as in update, cooldown is rearmed to 1000, and the new velX and boost state
        // are folded into the velocity before the hit is counted.
        speed += 10 + GameWorld.difficulty / 3;
        cooldown = 1000;
        applySpeed();
        GameWorld.collisionCount++;
        return true;
    }

    /**
     * Clamps the two boxes to their overlap rectangle. Touching edges, where l equals r or t
     * equals b, count as intersecting.
     */
    public final boolean intersects(Bounds other) {
        int l = left(), t = top(), r = right(), b = bottom();
        int ol = other.getLeft(), ot = other.getTop(), oright = other.getRight(), obottom = other.getBottom();
        l = l < ol ? ol : l;
        t = t < ot ? ot : t;
        r = r < oright ? r : oright;
        b = b < obottom ? b : obottom;
        if (l > r) {
            return false;
        }
        if (t > b) {
            return false;
        }
        return true;
    }

    /**
     * A box test first, then a circle test on the centres. With two halfSizes of 896 and centres
     * 1000 and 1500 apart, the boxes overlap but 1000000 + 2250000 = 3250000 exceeds 1792² =
     * 3211264, so the result is false.
     */
    final boolean overlaps(Hero other) {
        int l = left(), t = top(), r = right(), b = bottom();
        int ol = other.left(), ot = other.top(), oright = other.right(), obottom = other.bottom();
        l = l < ol ? ol : l;
        t = t < ot ? ot : t;
        r = r < oright ? r : oright;
        b = b < obottom ? b : obottom;
        if (l > r) {
            return false;
        }
        if (t > b) {
            return false;
        }
        int distX = other.posX - posX;
        int distY = other.posY - posY;
        return distX * distX + distY * distY <= (other.halfSize + halfSize) * (other.halfSize + halfSize);
    }

    /**
     * Turns speed into a velocity with the same direction. For (300, 400), a speed of 1024 and no
     * boost, the base is 500, giving 1024*300/500 = 614 and 1024*400/500 = 819. For heroes that
     * are not type 0, speed is used unclamped and without extraSpeed.
     */
    final void applySpeed() {
        int speedVal = speed;
        if (type == 0) {
            // Type-0 heroes are held at a minimum speed of 1024 except in mode 18, and the clamp
            // is stored back into speed.
            if (speedVal < 1024 && GameWorld.mode != 18) {
                speedVal = 1024;
                speed = speedVal;
            }
            speedVal = speed;
            speedVal += extraSpeed;
            // The turbo branch starts again from speed, so extraSpeed is left out. A speed of 1200
            // with turbo 150 gives 1200 + 1800 = 3000, capped to 2816.
            if ((flags & 64) != 0) {
                speedVal = speed + speed * turbo / 100;
                if (speedVal > 2816) {
                    speedVal = 2816;
                }
            }
            if (velY == 0) {
                velY = 1408;
            }
            // keep the heading from getting too flat
            if (((velX << 8) / velY < 0 ? -((velX << 8) / velY) : (velX << 8) / velY) > 1024 && !isHuman) {
                velY = (velY < 0 ? -1 : 1) << 8;
                velX = (velX < 0 ? -1 : 1) * (((velY < 0 ? -velY : velY) << 10) >> 8);
            }
        }
        int baseSpeed = GameWorld.sqrt(velX * velX + velY * velY);
        // A zero velocity is left as is, since there is no direction to scale.
        if (baseSpeed == 0) {
            return;
        }
        int targetSpeed;
        // The largest size (2816) adds 256 to the target magnitude, except in mode 18.
        if (size == 2816 && GameWorld.mode != 18) {
            targetSpeed = speedVal + (speedVal * boostTimer / 100);
            velX = (targetSpeed + 256) * velX / baseSpeed;
            velY = (targetSpeed + 256) * velY / baseSpeed;
        } else {
            targetSpeed = speedVal + (speedVal * boostTimer / 100);
            velX = targetSpeed * velX / baseSpeed;
            velY = targetSpeed * velY / baseSpeed;
        }
    }

    /**
     * Draws the first layer, which counts as ball index 0 for the guide-line limit.
     */
    final void render(Graphics g) {
        renderLayer(g, 0);
    }

    /**
     * Draws by type. Type 0 sets its variant and falls through to the common path, type 2 draws
     * sprites[67] with a frame stepped by the creature's hitCount, and type 3 draws its shape.
     * Positions pass to sprites in fixed point or are shifted to pixels as each call needs.
     */
    final void renderLayer(Graphics g, int ballIndex) {
        switch (type) {
            case 0:
                animator.setVariant(renderState);
                break;
            case 2:
                if (GameWorld.creatures[spriteIndex].hitCount > 0) {
                    GameWorld.sprites[67].drawFrame(0 + GameWorld.creatures[spriteIndex].hitCount,
                            posX - halfSize >> 8,
                            posY - halfSize >> 8,
                            0);
                } else {
                    GameWorld.sprites[67].drawFrame(0, posX - halfSize >> 8,
                            posY - halfSize >> 8, 0);
                }
                return;
            case 3:
                g.setClip(0, 0, 240, 320);
                // The shape was built on sprite slot 123, so the lane's frame image is placed
                // there before drawing, and the drawing follows laneIndex.
                GameWorld.sprites[123] = GameWorld.frameImages[laneIndex];
                shape.setPosition(posX, posY);
                shape.draw(g);
                return;
        }
        g.setClip(0, 0, 240, 320);
        // While paddles[0] has flag 8, the first ballLimit balls get a white dotted line from the
        // paddle to their centre, and the stroke is set back to solid afterwards.
        if ((GameWorld.paddles[0].flags & 8) != 0) {
            if (ballIndex < GameWorld.ballLimit) {
                if (type == 0) {
                    g.setColor(16777215);
                    g.setStrokeStyle(Graphics.DOTTED);
                    g.drawLine(GameWorld.paddles[0].x >> 8, GameWorld.paddles[0].y >> 8, posX >> 8, posY >> 8);
                    g.setStrokeStyle(Graphics.SOLID);
                }
            }
        }
        g.setClip(0, 0, 240, 320);
        if (visible) {
            animator.setPosition(posX, posY);
            animator.draw(g);
            if ((flags & 32) != 0) {
                for (int j = 0; j < slotCount; j++) {
                    if (effectAnims[j] != null) {
                        // Each effect is drawn only when collidesAt on sprites[61] returns true
                        // for its shadow's sequence and frame; GameWorld.spriteOffset then holds a
                        // pixel offset, shifted into fixed point and added to the centre.
                        if (GameWorld.sprites[61].collidesAt(GameWorld.spriteOffset, effectShadows[j].sequence, effectShadows[j].frame, 0, 0, 79)) {
                            effectAnims[j].setPosition(posX + (GameWorld.spriteOffset[0] << 8) + 0, posY + (GameWorld.spriteOffset[1] << 8));
                            effectAnims[j].draw(g);
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances animations and timed flags once per frame, then chooses the animation.
     * updateRenderState runs first so draw variants follow the flags as they stand after any boost
     * expiry.
     */
    final void tick(int ballIndex) {
        int targetAngle, jitterAngle;
        animator.advanceFrame();
        // The boost ends once boostLeft reaches zero or below; clearing boostTimer and reapplying
        // the speed removes the doubled velocity immediately.
        if ((flags & 8) != 0) {
            if (boostLeft <= 0) {
                flags &= -9;
                boostTimer = 0;
                applySpeed();
            }
        } else if ((flags & 4) != 0) {
            // The wobble turns the heading by a small random offset at most once per distinct
            // gameTime. If the rebuilt magnitude is 512 or less, speed is used instead, so a slow
            // hero is not left crawling.
            if (GameWorld.gameTime > lastEventTime) {
                lastEventTime = GameWorld.gameTime;
                targetAngle = GameWorld.randomBelow(112) - 56;
                jitterAngle = GameWorld.addAngle(GameWorld.angleOf(velX, -velY), targetAngle);
                targetAngle = GameWorld.sqrt((velX * velX >> 8) + (velY * velY >> 8)) << 4;
                if (targetAngle <= 512) {
                    targetAngle = speed;
                }
                velX = targetAngle * GameWorld.cosOf(jitterAngle) >> 12;
                velY = -(targetAngle * GameWorld.sinOf(jitterAngle) >> 12);
            }
        }
        // Shadows always advance. An empty effect slot is rebuilt once its effectTimes entry has
        // passed, on sequence 6 + j like the originals from applyPowerUp.
        if ((flags & 32) != 0) {
            for (int j = 0; j < slotCount; j++) {
                effectShadows[j].advanceFrame();
                if (effectAnims[j] == null) {
                    if (effectTimes[j] < GameWorld.gameTime) {
                        effectAnims[j] = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 61);
                        effectAnims[j].setSequence((byte) (6 + j));
                    }
                } else {
                    effectAnims[j].advanceFrame();
                }
            }
        }
        updateRenderState();
        // A turbo bounce animation (15 or 16) that is still playing takes priority over every
        // other choice.
        if ((flags & 64) != 0 && !animator.isSequenceDone() && (animator.sequence == 15 || animator.sequence == 16)) {
            stunTimer = 0;
            return;
        }
        // Priority without the guide: wobble 12, then flag 2 (13 at size 1792, else 14), big size
        // 2, small size 0, then sequence 4 while stunTimer counts down, else 1. With the guide
        // active, humans use 5 and others 3.
        if ((GameWorld.paddles[0].flags & 8) == 0 || ballIndex >= GameWorld.ballLimit) {
            if ((flags & 4) != 0) {
                playAnim(12);
                stunTimer = 0;
                return;
            }
            if ((flags & 2) != 0) {
                targetAngle = 1;
                if (size == 1792) {
                    targetAngle = 0;
                }
                playAnim(13 + targetAngle);
                stunTimer = 0;
                return;
            }
            if (size == 2816) {
                playAnim(2);
                stunTimer = 0;
                return;
            }
            if (size == 1280) {
                playAnim(0);
                stunTimer = 0;
                return;
            }
            if (stunTimer == 0) {
                playAnim(1);
                return;
            }
            animator.setSequence((byte) 4);
            stunTimer--;
        } else {
            if (isHuman) {
                playAnim(5);
            } else {
                playAnim(3);
            }
            stunTimer = 0;
        }
    }

    /**
     * Advances the hero one frame. A carried hero rides its target; otherwise it may home on the
     * paddle, is capped and rescaled, moves by scaled velocity, and may be held between the bounds
     * of paddles[0] while that paddle is hanging.
     */
    final void move(int ballIndex) {
        if (launched) {
            onGround = false;
            // slide back and forth along the carrying item
            if (slidingLeft) {
                velX -= GameWorld.scale(512);
                // While carried, velX is reused as the offset from the carrier's centre. For a
                // scaled width of 12800, it swings between -3584 and 3584, leaving 2816 at each
                // end.
                if (velX < 2816 - (target.getScaledWidth() >> 1)) {
                    velX = 2816 - (target.getScaledWidth() >> 1);
                    slidingLeft = false;
                }
            } else {
                velX += GameWorld.scale(512);
                if (velX > (target.getScaledWidth() >> 1) - 2816) {
                    velX = (target.getScaledWidth() >> 1) - 2816;
                    slidingLeft = true;
                }
            }
            posX = target.x + velX;
            posY = target.y - halfSize;
            // In mode 0 a hero carried by paddles[2] hangs below it, a cell plus its size lower,
            // instead of resting on top.
            if (GameWorld.mode == 0 && target == GameWorld.paddles[2]) {
                posY += 2560 + size;
            }
            return;
        }
        // A zero component is nudged by 10 and the hero does not move that frame, so velocity and
        // later ratios never sit at exactly zero; mode 18 and boosts are exempt.
        if (!(GameWorld.mode == 18 || GameWorld.boostActive)) {
            if (velY == 0) {
                velY += 10;
                return;
            }
            if (velX == 0) {
                velX += 10;
                return;
            }
        }
        // With the guide active, freshly hit heroes (hitTimer 10) and those with blinkTimer
        // running only count down. A human with both clear and a negative cooldown is steered
        // straight at paddles[0] at its current speed. Long math keeps the squared fixed-point
        // distances from overflowing int.
        if ((GameWorld.paddles[0].flags & 8) != 0 && ballIndex < GameWorld.ballLimit) {
            if (blinkTimer != 0 || !isHuman || (isHuman && hitTimer == 10)) {
                if (blinkTimer > 0) {
                    blinkTimer--;
                }
                if (hitTimer > 0) {
                    hitTimer--;
                }
            } else if (cooldown < 0) {
                long distX = (long) (GameWorld.paddles[0].x - posX);
                long distY = (long) (GameWorld.paddles[0].y - posY);
                long distance = (long) Math.sqrt((double) ((distX * distX) + (distY * distY)));
                long velocity = (long) Math.sqrt((double) (velX * velX + velY * velY));
                if (distance == 0L) {
                    return;
                }
                distX = (distX * velocity) / distance;
                distY = (velocity * distY) / distance;
                velX = (int) distX;
                velY = (int) distY;
            }
        }
        if (speed > GameWorld.maxSpeed || (hitTimer > 0 && isHuman)) {
            speed = GameWorld.maxSpeed;
        }
        // Only humans or heroes inside a hit window are rescaled each frame; others keep their
        // velocity until the next bounce.
        if (hitTimer > 0 || isHuman) {
            applySpeed();
        }
        posY += GameWorld.scale(velY);
        posX += GameWorld.scale(velX);
        if (GameWorld.paddles[0].hanging) {
            // A hero enters the ramp once, using up one unit of rampCapacity, when its whole box
            // lies between the paddle's bounds.
            if (!onRamp && GameWorld.rampCapacity > 0 && posX - halfSize > GameWorld.paddles[0].leftBound && posX + halfSize < GameWorld.paddles[0].rightBound) {
                onRamp = true;
                GameWorld.rampCapacity--;
            }
        } else {
            onRamp = false;
        }
        if (onRamp) {
            // The clamp acts on the side the paddle moves away from and turns velX inward. A hero
            // whose cooldown is below 1000 and not -1 is let off the ramp instead.
            if (GameWorld.paddles[0].speed < 0) {
                if (GameWorld.paddles[0].rightBound < posX + halfSize) {
                    if (cooldown != -1 && cooldown < 1000) {
                        onRamp = false;
                    } else {
                        posX = GameWorld.paddles[0].rightBound - halfSize;
                        if (velX > 0) {
                            velX = -velX;
                        }
                    }
                }
            } else if (GameWorld.paddles[0].speed > 0) {
                if (GameWorld.paddles[0].leftBound > posX - halfSize) {
                    if (cooldown != -1 && cooldown < 1000) {
                        onRamp = false;
                    } else {
                        posX = GameWorld.paddles[0].leftBound + halfSize;
                        if (velX < 0) {
                            velX = -velX;
                        }
                    }
                }
            }
        }
        if (velY < 0) {
            onGround = false;
        }
    }

    /**
     * Marks the start of a hit window: only type 0 becomes human, and the following move sees
     * hitTimer 10 and counts down before any homing.
     */
    final void startHitTimer() {
        if (type == (byte) 0) {
            isHuman = true;
        } else {
            isHuman = false;
        }
        blinkTimer = 0;
        hitTimer = 10;
    }

    /**
     * Shared edge response: it arms the stun animation, raises speed by the same step as a paddle
     * hit, switches GameWorld.currentSprite and rescales. With turbo, a vertical hit (up) plays 16
     * and a horizontal one plays 15.
     */
    private void bump(boolean up) {
        stunTimer = 4;
        speed += 10 + GameWorld.difficulty / 3;//kenarlara(side collide)
        GameWorld.currentSprite = GameWorld.altSprites[0];
        applySpeed();
        if ((flags & 64) != 0) {
            if (up) {
                animator.forceSequence((byte) 16);
            } else {
                animator.forceSequence((byte) 15);
            }
        }
    }

    private void playAnim(int anim) {
        animator.setSequence((byte) anim);
    }

    /**
     * Spawns a sprite at the hero's pixel box and decays the speed by 10/11 each call, as in 1024
     * → 930 → 845, until 128 or less stops it dead. A hero that was stopped and given speed again
     * skips one decay step.
     */
    final void fall() {
        GameWorld.spawnSprite(posX - halfSize >> 8, posY - halfSize >> 8, size >> 8, size >> 8, 18, null);
        if (wasStopped && speed > 0) {
            wasStopped = false;
            return;
        }
        speed = speed * 10 / 11;
        if (speed > 128) {
            applySpeed();
        } else {
            wasStopped = true;
            speed = 0;
            velX = 0;
            velY = 0;
        }
        posY += GameWorld.scale(velY);
        posX += GameWorld.scale(velX);
    }

    /**
     * Wandering step for type 3: the speed is fixed at 1024, the shape animates, and the heading
     * is randomized whenever nextActionTime has passed.
     */
    final void coast() {
        speed = 1024;
        applySpeed();
        shape.advanceFrame();
        if (GameWorld.gameTime > nextActionTime) {
            randomizeHeading();
        }
        posY += GameWorld.scale(velY);
        posX += GameWorld.scale(velX);
    }

    /**
     * Back to the middle size of 1792 with every effect cleared; it uses the effect arrays, so it
     * needs a hero that has them.
     */
    public final void resetSize() {
        size = 1792;
        halfSize = size >> 1;
        clearEffects();
    }

    /**
     * Steps 2816 → 1792 → 1280, and stays at 1280. Each call ending at 1280 clears the effects and
     * restarts bonusTimer at 15000.
     */
    public final void shrink() {
        if (size == 2816) {
            size = 1792;
        } else if (size == 1792) {
            size = 1280;
        }
        halfSize = size >> 1;
        if (size == 1280) {
            clearEffects();
            GameWorld.bonusTimer = 15000;
        }
    }

    /**
     * Returns a one-bit code for the heading. A zero velX counts as leftward and a zero velY as
     * upward, matching edgeFlags' masks: 5 = 1|4 is rightward, 10 = 2|8 leftward, 3 = 1|2 downward
     * and 12 = 4|8 upward.
     */
    public final int quadrant() {
        if (velX > 0) {
            if (velY > 0) {
                return 1;
            }
            return 4;
        } else if (velY > 0) {
            return 2;
        } else {
            return 8;
        }
    }

    public final int left() {
        return posX - halfSize;
    }

    public final int right() {
        return posX + halfSize;
    }

    public final int bottom() {
        return posY + halfSize;
    }

    public final int top() {
        return posY - halfSize;
    }

    /**
     * Releases a carried hero. velY is set opposite to the intended direction because bounceOff
     * flips it, and velX comes from the offset to the carrier's centre: offset 1000, speed 1024
     * and width 8000 give 2000*1024/8000 = 256. target is cleared only after bounceOff has read
     * it.
     */
    final void enterTarget() {
        GameWorld.paddles[0].bulletSprite.forceSequence(GameWorld.paddles[0].bulletSprite.sequence);
        if (GameWorld.mode == 0 && posY < 42752) {
            velY = -speed;
            bounceOff(target, (posX - target.x << 1) * speed / target.w, false);
        } else {
            velY = speed;
            bounceOff(target, (posX - target.x << 1) * speed / target.w, true);
        }
        resetX = posX;
        resetY = posY;
        launched = false;
        slidingLeft = true;
        target = null;
        GameWorld.liveCount--;
    }

    /**
     * renderState 1 wins for any of flags 1, 8 or 64 (73); flag 16 alone gives 2.
     */
    private void updateRenderState() {
        renderState = 0;
        if ((flags & 73) != 0) {
            renderState = 1;
        } else if ((flags & 16) != 0) {
            renderState = 2;
        }
    }

    /**
     * Applies one power-up after resetSize. Because size is then always 1792, flag 256 grows it to
     * 2816 and flag 128 shrinks it to 1280, both restarting bonusTimer. Any other value is ORed
     * into flags, and flag 32 rebuilds all effect slots with shadows advanced by one shared random
     * frame offset.
     */
    final void applyPowerUp(int flag) {
        resetSize();
        if (flag == 256) {
            if (size == 1280) {
                size = 1792;
            } else if (size == 1792) {
                GameWorld.bonusTimer = 15000;
                size = 2816;
            }
            halfSize = size >> 1;
        } else if (flag == 128) {
            shrink();
        } else {
            flags |= flag;
        }
        if ((flags & 32) != 0) {
            int frameOffset = GameWorld.randomBelow(GameWorld.sprites[61].frameCount(9));
            for (int i = 0; i < slotCount; i++) {
                effectAnims[i] = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 61);
                effectAnims[i].setSequence((byte) (6 + i));
                effectShadows[i] = new Actor((byte) 1, 0, 0, new int[]{0, 0, 1}, (short) 61);
                effectShadows[i].setSequence((byte) (9 + i));
                for (int j = 0; j < frameOffset; j++) {
                    effectShadows[i].advanceFrame();
                }
            }
        }
        // Flags 1, 2, 4, 16, 32 and 64 (119) restart the bonus timer; flag 8 alone does not.
        if ((flags & 119) != 0) {
            GameWorld.bonusTimer = 15000;
        }
    }

    /**
     * Empties every effect slot and drops the timed power-ups; it needs effectAnims and
     * effectShadows to be allocated.
     */
    private void clearEffects() {
        for (int i = 0; i < slotCount; i++) {
            effectAnims[i] = null;
            effectShadows[i] = null;
        }
        // -120 is ~119, so this clears bits 1, 2, 4, 16, 32 and 64 and keeps bit 8.
        flags &= -120;
    }

    /**
     * Picks the sprite to draw at the centre. It is 62 by default, 63 for flag 1 and 65 for flag
     * 16 (16 wins if both are set), and each of those also spawns a random effect and resets the
     * animation index that turbo raised to 2.
     */
    final void drawSprite() {
        int animIndex = 0, effectType = 62;
        if ((flags & 64) != 0) {
            animIndex = 2;
        }
        if ((flags & 1) != 0) {
            effectType = 63;
            GameWorld.spawnEffect(this, 9, 24, 4, GameWorld.randomBelow(8));
            animIndex = 0;
        }
        if ((flags & 16) != 0) {
            effectType = 65;
            GameWorld.spawnEffect(this, 10, 31, 0, GameWorld.randomBelow(8));
            animIndex = 0;
        }
        GameWorld.drawSprite((short) effectType, animIndex, posX, posY);
    }

    /**
     * Base cap 15, 20 when big and 10 when small; flags 1, 2 or 8, or type 2, raise it to 1000.
     * Boost and turbo add fifths of a percent: cap 15 with boostTimer 100 gives 18, and turbo 50
     * adds 18*50/500 = 1, for 19.
     */
    final int speedCap() {
        int cap = 15;
        if (size == 2816) {
            cap = 20;
        } else if (size == 1280) {
            cap = 10;
        }
        if ((flags & 11) != 0 || type == (byte) 2) {
            cap = 1000;
        }
        return (cap + (cap * boostTimer / 500) + ((cap + (cap * boostTimer / 500)) * turbo / 500));
    }

    /**
     * Builds an edge mask that bounceOffEdges reads. On a ramp the paddle bounds count only while
     * the hero moves toward them; otherwise the field spans 1280 to 61440 - 1280. With paddles[2]
     * present, type 2 gets a lower top edge and others one far above y = 0, and the bottom edge
     * (9984 plus rowCount cells) applies to non-type-0 heroes only.
     */
    final int edgeFlags() {
        int edges = 0;
        if (onRamp) {
            if (posX - halfSize <= GameWorld.paddles[0].leftBound && velX < 0) {
                edges = 10;
            } else if (posX + halfSize >= GameWorld.paddles[0].rightBound && velX > 0) {
                edges = 5;
            }
        } else if (posX - halfSize <= 1280) {
            edges = 10;
        } else if (posX + halfSize >= 61440 - 1280) {
            edges = 5;
        }
        int topEdge = 9984;
        if (GameWorld.paddles[2] != null) {
            if (type == (byte) 2) {
                topEdge = 15616;
            } else {
                topEdge = -81920;
            }
        }
        if (posY - halfSize <= topEdge) {
            edges |= 12;
        } else if (type != (byte) 0 && posY + halfSize >= 9984 + (GameWorld.rowCount * 2560)) {
            edges |= 3;
        }
        return edges;
    }

    /**
     * Each edge reflects only a hero moving toward it, so a hero already heading away is not
     * flipped twice. Touching the top always clears boostLeft, even without a reflection. Returns
     * whether any component was reversed.
     */
    final boolean bounceOffEdges(int edges) {
        boolean bounced = false;
        if ((edges & 10) == 10 && velX < 0) {
            bounced = true;
            velX = -velX;
            bump(false);
        }
        if ((edges & 5) == 5 && velX > 0) {
            bounced = true;
            velX = -velX;
            bump(false);
        }
        if ((edges & 12) == 12) {
            if (velY < 0) {
                bounced = true;
                velY = -velY;
                bump(true);
            }
            boostLeft = 0;
        }
        if ((edges & 3) == 3 && velY > 0) {
            bounced = true;
            velY = -velY;
            bump(true);
        }
        return bounced;
    }

    /**
     * In mode 0, when paddles[2] exists, half the time the hero attaches below it and takes it as
     * target; launched is left unchanged here.
     */
    final void attachToTrack() {
        if (GameWorld.mode == 0 && GameWorld.paddles[2] != null && GameWorld.randomBelow(2) == 1) {
            target = GameWorld.paddles[2];
            posX = GameWorld.paddles[2].x;
            posY = GameWorld.paddles[2].y + 2560 + size;
        }
    }
}
