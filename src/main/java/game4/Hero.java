/*
 * Runs one fighter actor, either the one stored in hero or an opponent, through a table-driven
 * action machine. Each frame, step fills pendingFlags from keys (combatPhase 1), from a scripted
 * queue (phase 2) or from an AI that rates its relation to hero (phase 3). updatePhysics then
 * moves the actor, handles landing and walls, and matches pendingFlags against the current
 * action's press and hold tables. runCommand decodes each matched packed word into setAction and
 * helper calls, and setAction loads the new action's tables and fires onActionEvent on exit and on
 * entry. setMotionOffsets and setZOrder apply damage and death, and hero's own health and power
 * live in Engine stats.
 */
package game4;

/**
 * Extends GameActor, which supplies the position, bounds, sprite, children, sizeFlag, motion,
 * kind, facing, state, timer and target used here, and the addAction/hasAction/consumeAction bit
 * helpers.
 */
public final class Hero extends GameActor {
    /**
     * Intent bits for the current frame. step clears this first and refills it from keys, the
     * queue or the AI. updatePhysics then matches it against pressCommands and holdCommands, so
     * bits last a single frame.
     */
    private int pendingFlags;
    /**
     * Bits removed from key-driven pendingFlags in combatPhase 1. isLocked is true only when every
     * bit of Integer.MAX_VALUE is set here, which is what lockFlags(Integer.MAX_VALUE) does.
     */
    private int lockMask;
    /**
     * Packed tile point (GameActor.packPoint) that the current grab or climb move aims at, or -1
     * when there is none; tryTargetMove turns it into speeds.
     */
    int targetTile;
    /**
     * Most recent tile found by a ledge scan. step uses it for the hero's grab hint; it is -1 when
     * the scan found nothing.
     */
    private int hintTile;
    /**
     * Target of the previous move. The fall handlers in onActionEvent skip a tile equal to this
     * one, so the same ledge is not grabbed twice in a row.
     */
    private int prevTargetTile;
    /**
     * Set by setAction when the action being left had motion flag 0x20, and cleared when it did
     * not.
     */
    boolean wasSpecial;
    /**
     * Row used in FRAME_INDEX, SHEET, FLIP_BUF and DEATH_FRAMES. It is 0 for the hero and for
     * facing-4 actors, 1 for facing-3 actors, 2 for kind 33 and 3 for kind 36.
     */
    int mode;
    /**
     * Row of ACTION_PARAM, read from frame param 1 when an opponent starts. It selects reach,
     * chance slots, score and bonus.
     */
    private int stateIndex;
    /**
     * Attack variant 0 to 2. Attacks start at action 57 + variant*4 and the defender's block at 69
     * + variant, so the two ranges must stay aligned.
     */
    private int variant;
    /**
     * Set by the AI when it rolls a block against an incoming strike. case 31 of runCommand reads
     * it and resets it on every path.
     */
    private boolean willBlock;
    /**
     * Frames left before the AI goes back to block chance slot 5; while it is above zero, slot 6
     * is used. It is set to 36 after a block is chosen.
     */
    private short cooldown;
    // Mode 3 frames left before it sheathes its weapon; -1 until armed.
    private int counter;
    /**
     * Attack intent. 1 makes startAttack pick the +1 counter code, 2 picks variant 1 or 2, 3
     * forces variant 2 and 0 is plain. It is reset to -1 once a strike resolves.
     */
    private int jumpIntent;
    /**
     * One countdown shared by all actors for actions with motion flag 0x10000000. It runs 60
     * frames and then forces action 9; setAction zeroes it when such an action ends.
     */
    private static int sharedDropFrames;
    public static Hero hero;
    /**
     * Used in combatPhase 2. 0 walks toward queuedTarget with intent bit 1, 1 adds bit 2, and step
     * sets -1 when the walk is cancelled.
     */
    public int pendingAction;
    /**
     * 0 idle, 1 keys, 2 queued script, 3 AI. Set it through setPhase so that sizeFlag bit 0x100
     * follows phase 2.
     */
    private int combatPhase = 0;
    /**
     * x position the scripted actor walks toward, or -1. step clears it once it is no longer ahead
     * or the way is blocked.
     */
    private int queuedTarget = -1;
    /**
     * Ring buffer of intent masks for phase 2. initQueue creates it lazily with 12 slots, and head
     * == tail means empty.
     */
    private int[] actionQueue;
    private int queueHead;
    private int queueTail;
    /**
     * The shadow offsets and strength are static, so every instance shares them. step computes
     * them for a facing-0 actor and drawSprite uses them for kind 0.
     */
    private static int shadowOffsetX;
    private static int shadowOffsetY;
    private static int shadowAlpha;
    // Per enemy type: reach, AI chances, score (11) and bonus (12..15) values
    private static short[][] ACTION_PARAM;
    /**
     * Opponent linked to hero. Any phase-3 actor whose relation is above zero stores itself here,
     * so the last such actor stepped in a frame holds it.
     */
    static Hero hero2;
    /**
     * AI relation to hero, recomputed each phase-3 step. It is 0 in another room, 1 out of reach,
     * 2 on another floor while hero has motion flag 0x400, and 3 or 4 when following or on the
     * same floor. Many tests rely on this order.
     */
    private int relation;
    /**
     * Action to start after the current one. 83 means none, the same sentinel used for actionCode
     * and followUp.
     */
    private int nextMove = 83;
    /**
     * Tells case 11 of runCommand how to finish a jump, for example 0, 4 or 5 choose
     * chooseApproach and 1 or 2 choose startDrop. -1 means no jump is pending.
     */
    private int attackMode = -1;
    /**
     * Action to start after landing or when action 81 arrives; 83 means none.
     */
    private int followUp;
    /**
     * Frame number per action, one row per mode. Row 0 is indexed by the action code and the other
     * rows by code - 49. -1 means no frame change.
     */
    private static int[][] FRAME_INDEX;
    /**
     * Death frame, indexed by mode and cause. Column 3 is used for fatal falls and column 1 for
     * the tile case found in setZOrder.
     */
    static int[][] DEATH_FRAMES;
    /**
     * Per-code substitution used by setAction. An entry other than 83 replaces the requested code
     * before it is loaded.
     */
    private static int[] COMPAT_MAP;
    /**
     * Motion flag word per action, copied into moveFlags by loadFrame. Entry 34 is changed at run
     * time, and because the array is static every actor sees the change.
     */
    private static int[] FRAME_MOTION;
    /**
     * Packed command per action, run by updatePhysics once the animation is idle, or -1 for none.
     */
    private static int[] FRAME_COMMAND;
    /**
     * Per action, [mask, command] pairs. The first pair whose mask shares a bit with pendingFlags
     * runs.
     */
    private static int[][] FRAME_PRESS;
    /**
     * Same layout as FRAME_PRESS, but a pair runs when none of its mask bits are pending, so a
     * mask of 0 always matches.
     */
    private static int[][] FRAME_HELD;
    private int curFrame;
    private int commandId;
    private int[] pressCommands;
    private int[] holdCommands;
    /**
     * Motion flags of the current action; tryCommand tests them. Some paths change them after
     * loadFrame, for example setAction for codes 11 and 9.
     */
    private int moveFlags;
    /**
     * Current action code, or 83 before the first action. isFighting treats 56..81 except 77 as
     * combat.
     */
    public int actionCode;
    private int frameCounter;
    /**
     * Reset by turnAround and counted up by updatePhysics each frame an action is not replaced.
     */
    private int framesSinceTurn;
    /**
     * 1 faces right and -1 faces left. applyFacing mirrors the sprite for -1, and most distance
     * math multiplies by dir.
     */
    public int dir;
    /**
     * y where the current fall began. Landing compares y - landY with 176 and 272.
     */
    public int landY;
    private int moveSpeedX;
    private int moveSpeedY;
    /**
     * Direction in which movement is blocked. 99 means free; isBlocked compares it with dir, or
     * with -dir for backward actions.
     */
    private int blockedDir;
    /**
     * Frame override for the next loadFrame. -1 means none, -33 means keep the current frame and
     * jump to its last step, and any other value is a frame number.
     */
    private int pendingCode = -1;
    /**
     * health and power hold the values only for actors other than hero; hero's values come from
     * Engine stats 1 and 2.
     */
    private int health;
    private int power;
    /**
     * Per-mode frame data and pivot tables filled by loadSpriteTables. Each SHEET entry is 3
     * shorts and each FLIP_BUF pivot is 2.
     */
    private static short[][] SHEET;
    private static short[][] FLIP_BUF;
    /**
     * Pairs of carry offsets for the weapon child, read by the action 25 handler; 127,127 hides
     * the child.
     */
    static short[] CARRY_OFFSETS;
    private short[] frameData;
    private short[] hitboxData;
    /**
     * Frame, step and tick seen at the previous physics update, so updatePhysics can add up the
     * animation movement made since then.
     */
    private int lastFrame;
    private int lastFrameIndex;
    private int lastTick;

    static {
        // The entries are in the same order as the command numbers 0..5 that applyAiCommand
        // switches on.
        String[] combatActionNames = {"Attack", "CounterAttack", "DrawWeapon", "SheathWeapon", "SwapDirection", "Walk", "Count"};
        // One row per stateIndex. Slot 0 is reach in pixels, slots 1, 3, 4, 5, 6, 7 and 9 are roll
        // thresholds read by chanceOk, slot 11 is added to score and slot 12 is the bonus.
        ACTION_PARAM = new short[][]{{72, 130, 200, 0, 100, 100, 50, 0, 0, 255, 0, 12, 10},
                {72, 200, 200, 0, 100, 100, 100, 15, 55, 200, 0, 18, 12},
                {72, 255, 200, 0, 100, 150, 100, 150, 55, 125, 0, 20, 12},
                {72, 255, 200, 0, 100, 125, 150, 125, 75, 100, 0, 25, 15},
                {72, 255, 255, 0, 150, 150, 125, 150, 75, 80, 0, 10, 10},
                {72, 130, 65, 0, 150, 175, 175, 100, 0, -1, 0, 50, 20},
                {72, 255, 75, 0, 100, 100, 75, 75, 75, -1, 0, 0, 0},
                {72, 255, 50, 0, 150, 175, 175, 150, 75, 50, 0, 30, 15},
                {72, 255, 200, 0, 100, 125, 100, 15, 255, 25, 0, 50, 20},
                {72, 175, 175, 125, 125, 150, 100, 200, 200, -1, 0, 50, 20},
                {72, 0, 0, 125, 125, 125, 125, 200, 100, -1, 0, 50, 20},
                {72, 225, 50, 0, 150, 255, 1, 150, 75, -1, 0, 15, 15}};
        // Row 0 has one entry per action code 0..80. Rows 1 to 3 have 32 entries for codes 49..80.
        FRAME_INDEX = new int[][]{{88, 8, 92, 7, 76, 78, 43, 47, 87, 93, 12, 89, 48, 45, 91, 59, 83, 69, 56, 70, 95, 10, 5, 16,
                11, 50, 2, 6, 77, 72, 81, 82, 68, 1, 46, 63, 4, 55, 58, 9, 57, 85, 79, 80, 33, 51, 94, 73, 35, 96, 84,
                67, 66, 90, 65, 75, -1, 44, 20, 41, 42, 71, 40, 54, 39, -1, -1, -1, -1, 25, 24, 24, 14, 13, 31, 49, 26,
                3, 23, 53, 17},
                {24, 8, 15, 24, 20, 19, -1, 18, 5, 23, 3, 4, 1, 22, 2, 6, -1, -1, -1, -1, 12, 11, -1, -1, -1, 16, 7, 13,
                0, 10, 9, 17},
                {2, 17, 18, 2, 17, 17, 1, -1, 5, 14, 3, 4, 20, -1, 13, 13, 19, -1, 12, 12, 8, 8, -1, -1, -1, 16, 17, 9,
                15, 7, 6, -1},
                {14, 14, 4, 14, 5, 10, -1, -1, 9, 9, 7, 8, 13, 13, 12, 11, -1, -1, -1, -1, 2, 18, -1, -1, -1, 15, 19,
                17, 16, 0, 3, 6}};
        // Row per mode and column per death cause. Rows 1 to 3 repeat one frame, so for those
        // modes the cause does not change the frame.
        DEATH_FRAMES = new int[][]{{29, 62, 38, 60}, {15, 15, 15, 15}, {11, 11, 11, 11}, {4, 4, 4, 4}};
        // One entry per action code. setAction substitutes only where the entry differs from 83.
        COMPAT_MAP = new int[]{83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83,
                83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83,
                83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83,
                83, 83, 83, 83, 83};
        // Bits read through tryCommand include 64 (use animation motion), 128 and 0x400000 (use
        // moveSpeedX and moveSpeedY), 0x1000 (moves backward) and 0x200000 (no flip on turn).
        FRAME_MOTION = new int[]{-1073739328, -1073477312, -536606400, -536860344, 267, 4719040, 4456896, 11, -1878785792,
                262473, 262473, 262592, 262592, 259, 33645673, 20553, 65627, 33571931, 4456896, 33571915, 33636457, 65,
                11, 11, 11, 11, 17483, 16459, 2113883, 134217801, 75, 11, 1033, 73, 90217, 82009, -1878785792,
                -2146959104, -1073477312, -1073733312, 590168, -2147221248, -1073471424, -2147221248, -1878785792,
                262336, 262216, 1074004032, 16457, 152043531, 267, 75, 9, 67174861, 67437037, 24651, 11, 11, 11, 11, 11,
                11, 11, 11, 11, 11, 11, 11, 11, 4171, 4171, 4171, 4171, 4171, 134217739, 16777227, 25235531, 11, 86091,
                16459, 20683};
        // Each word packs an operation in the top 8 bits, an argument in bits 16..23 and a low
        // value in bits 0..15, as runCommand decodes it.
        FRAME_COMMAND = new int[]{100728833, 252182536, 84082691, 3211313, -1, 252182536, 252182536, 3211313, -1, 5308497,
                5308497, 252248073, 252248073, 184549376, 5308497, 218103808, 2031647, -1, 254083109, 1769499, 5308497,
                3211313, 436207616, 452984832, 452984832, 486539264, 252772369, 3211313, 70320177, 3211313, 262148,
                254869553, 254869553, 253362202, 5308497, 5308497, -1, 254345257, 2555943, 254869553, 5308497,
                254017572, 3211313, 254541868, -1, 254738479, 5308497, 254476331, 184549376, -1, 70320177, 137625652,
                402653184, 3538998, -1, -1, 587202560, 523960380, 523960380, 587202560, 587202560, 524222528, 524222528,
                587202560, 587202560, 524484676, 524484676, 587202560, 587202560, 587202560, 587202560, 587202560,
                4784201, -1, 4915275, -1, 587202560, 3211313, 587202560, 4915275, 3473461};
        // null means the action reacts to no pressed intent. Pairs are tested in order and only
        // the first match runs.
        FRAME_PRESS = new int[][]{null, null, {12582912, 269156363}, null,
                {33554432, 2031647, 4, 2031647, 2, 1048592, 1, 1048592, 16, 119472178, 64, 119472178, 32, 119472178},
                {288, 336199690}, {258, 336199690}, null, {512, 369229826, 2129920, 369229826, 256, 589833}, null, null,
                null, null, {8388608, 285278209, 4, 285474820, 2, 285474820, 64, 285409283, 32, 285409283},
                {2, 319881233}, null, null, null, null,
                {12582916, 234881024, 2129920, 536870912, 48, 35389468, 1, 2293795, 256, 2293795, 2, 269549585}, null,
                null, null, null, null, null, {2, 269549585}, null, {32, 270139418, 16, 272039991}, null, null, null,
                null, {2, 269549585}, {32, 320929825}, {2, 320929825},
                {512, 369229826, 2129920, 369229826, 256, 589833},
                {256, 271056936, 1, 271056936, 2, 271056936, 4, 371589158, 512, 371589158, 2129920, 371589158}, null,
                {2, 270598177}, null, null, null, null,
                {256, 589833, 512, 371851306, 2129920, 371851306, 4, 371851306, 64, 3014702, 32, 3014702},
                {96, 271450158}, null, {512, 271188010}, {32, 271450158, 64, 271450158},
                {16, 36831282, 1, 154599479, 8388608, 302055437, 4194304, 167772160, 32, 36831282, 2, 152698906, 64,
                302186509, 4, 302252045, 256, 352321536, 2129920, 536870912, 16777216, 469762048}, null, null, null,
                {32, 385875968, 2, 320929825}, {32, 385875968, 2, 320929825, 1, 320929825}, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, {16384, 553713665}, {16384, 553713665},
                {16384, 553713665}, null, null, null,
                {8208, 4718664, 3, 156172367, 32, 156106830, 16384, 503316480, 65536, 570425344}, null, null, null,
                null, null};
        // Tested after FRAME_PRESS in the same frame. A matching pair here sets the final value of
        // the ran flag.
        FRAME_HELD = new int[][]{null, null, {12582912, 268632067}, null, null, null, null, null, null, null, null, null, null,
                null, {2, 321978417}, null, null, {2, 1245203}, null, {2, 271646769}, null, null, null, null, null,
                null, {2, 271646769}, {0, 271646769}, null, null, null, null, null, null, {32, 320864288}, null, null,
                null, null, {2, 271646769}, null, null, null, null, null, {96, 271515695}, null, {512, 271253547}, null,
                null, null, null, null, {2, 320864288}, {2, 320864288}, {1, 19988529}, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, {8208, 587202560}, {8208, 587202560},
                null, null, null, null, null, null, null};
        // Listed in action-code order. Index 49 is Idle, 57, 61 and 65 are the three attacks,
        // 69..71 the blocks, 75 Combat_Idle and 77 Combat_SheathWeapon, which matches how those
        // codes are used below.
        String[] actionNames = {"ClimbDownBegin", "ClimbDownEnd", "ClimbUpBegin", "ClimbUpEnd", "CrouchIdle", "FallToGrab",
                "FallToLedge", "HurtLooseTile", "Grab", "GrabFall", "GrabDropBack", "GrabJump", "GrabJumpReverse",
                "JumpPrepare", "LongJump", "OneBackStep", "Roll", "RunLoop", "RunToLedge", "RunTunnel", "ShortJump",
                "Unlalanced", "PrePickup", "PickupItem", "PickupSword", "DrinkBonusPotion", "RunStart", "RunStop",
                "RunToTurn", "WallStop", "Crouch", "Stand", "Land", "LandToRun", "Backflip", "RunToDive",
                "GrabLedgeIdle", "LedgeToSwing", "SwingToClimbBegin", "SwingToClimbEnd", "SwingToDrop", "SwingToGrab",
                "WallClimb", "WallGrab", "WallIdle", "Jumpwall", "JumpwallToBounce", "JumpwallToGrab", "RunToStepwall",
                "Idle", "IdleToTurn", "Die", "Dead", "StartFall", "Falling", "Walking", "Combat_ATK_1_REFRACT",
                "Combat_ATK_1", "Combat_C_ATK_1", "Combat_ATK_1_S", "Combat_ATK_1_F", "Combat_ATK_2", "Combat_C_ATK_2",
                "Combat_ATK_2_S", "Combat_ATK_2_F", "Combat_ATK_3", "Combat_C_ATK_3", "Combat_ATK_3_S",
                "Combat_ATK_3_F", "Combat_Blk1", "Combat_Blk2", "Combat_Blk3", "Combat_Blocking", "Combat_Blk_Idle",
                "Combat_DrawWeapon", "Combat_Idle", "Combat_Hurt", "Combat_SheathWeapon", "Combat_StepBack",
                "Combat_Walk", "Combat_Unbalanced"};
    }

    /**
     * actionCode starts at 83 so that the first setAction skips the exit event and always calls
     * loadFrame. followUp and nextMove start at 83 so nothing is chained.
     */
    public Hero() {
        actionCode = 83;
        dir = 1;
        inactive = false;
        wasSpecial = false;
        followUp = 83;
        relation = 0;
        variant = 0;
        willBlock = false;
        stateIndex = 0;
        cooldown = 0;
    }

    /**
     * Writes this actor's save record at data[offset] through GameActor helpers. Format 1 is
     * written only when sizeFlag bit 8 is set; format 2 also stores health and dir.
     * writeStatePoint reads both formats back.
     */
    final void applyStatePoint(short[] data, int offset) {
        switch (getParam(1)) {
            case 1:
                if ((sizeFlag & 8) == 0) {
                    return;
                }
                GameActor.setRectWithFlags(data, offset, x, y, sprite.frame, actionCode);
                return;
            case 2:
                GameActor.setRectWithMasks(data, offset, x, y, sprite.frame, actionCode, health, dir);
                break;
            default:
                break;
        }
    }

    /**
     * Restores a record written by applyStatePoint. The record must have the same format, chosen
     * by frame param 1, because the packed fields differ in width.
     */
    final void writeStatePoint(short[] data, int offset) {
        switch (getParam(1)) {
            case 1: {
                short posX = data[offset];
                short posY = data[offset + 1];
                short packed = data[offset + 2];
                // Format 1 packs frame in 10 bits and action in 6. For example, 0x1C05 gives frame
                // 5 and action 7.
                int frame = packed & 0x3ff;
                int action = packed >> 10 & 0x3f;
                sprite.setFrame(frame);
                // -33 makes the next loadFrame keep the restored frame and show its last step, and
                // health is then set to 0.
                pendingCode = -33;
                sizeFlag &= 0xfeffffff;
                setPhase(0);
                health = 0;
                // Saved coordinates are shifted left by 8 before moveByOffset, the same scale used
                // for the speeds below.
                moveByOffset(posX << 8, posY << 8);
                setAction(action);
                return;
            }
            case 2: {
                short posX = data[offset];
                short posY = data[offset + 1];
                short packed = data[offset + 2];
                // Format 2 packs frame in 8 bits and action in 7. For example, 0x0C35 gives frame
                // 53 and action 12.
                int frame = packed & 0xff;
                int action = packed >> 8 & 0x7f;
                short packedState = data[offset + 3];
                int savedHealth = packedState & 0xff;
                int facingBit = packedState >> 8 & 0x7f;
                health = savedHealth;
                // Only a stored 1 faces right; any other value restores facing left.
                dir = facingBit == 1 ? 1 : -1;
                applyFacing();
                // A zero saved health restores the record as a finished actor with no control
                // phase. Otherwise the actor goes back to AI phase 3.
                if (health == 0) {
                    sprite.setFrame(frame);
                    pendingCode = -33;
                    sizeFlag &= 0xfeffffff;
                    setPhase(0);
                } else {
                    setPhase(3);
                }
                moveByOffset(posX << 8, posY << 8);
                setAction(action);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills a checkpoint record: x, floor level less 16, dir and combatPhase, then stats 1, 2, 6
     * and 0 for hero, or health and power for others. The array needs 8 slots for hero, and
     * loadState reads the same layout.
     */
    public final void copyBounds(short[] data) {
        data[0] = (short) x;
        data[1] = (short) (GameActor.fromY(y) - 16);
        data[2] = (short) dir;
        data[3] = (short) combatPhase;
        if (this == hero) {
            // Stat 1 is hero's health and stat 2 its power, matching countChildren and getWidth.
            data[4] = (short) Engine.getStat(1);
            data[5] = (short) Engine.getStat(2);
            data[6] = (short) Engine.getStat(6);
            data[7] = (short) Engine.getStat(0);
            return;
        }
        data[4] = (short) health;
        data[5] = (short) power;
    }

    /**
     * Restores a record made by copyBounds. It clears the combat marker 0x4000000, bit 0x8000000
     * and the bit 0x80000000 that drawSprite uses for its white boxes.
     */
    public final void loadState(short[] data) {
        sizeFlag &= 0xfbffffff;
        sizeFlag &= 0xf7ffffff;
        sizeFlag &= 0x7fffffff;
        moveByOffset(data[0] << 8, data[1] << 8);
        dir = data[2];
        if (this == Engine.player) {
            Engine.curDir = dir;
        }
        // 99 marks no blocked direction, so the restored actor can move at once.
        blockedDir = 99;
        applyFacing();
        setPhase(data[3]);
        if (this == hero) {
            // pendingCode -1 stops a leftover frame override. If the actor is already in action
            // 49, setAction would not call loadFrame, so loadFrame is called directly to reset the
            // frame.
            pendingCode = -1;
            if (actionCode == 49) {
                loadFrame(49);
            } else {
                setAction(49);
            }
            // Clears all input locks that a fight may have left set. On level 13, unlockFlags
            // keeps bit 0x10000 locked.
            unlockFlags(Integer.MAX_VALUE);
            Engine.setStat(2, data[5]);
            Engine.setStat(1, data[4]);
            Engine.setStat(6, data[6]);
            // Stat 5 is always zeroed on restore, not read from the record.
            Engine.setStat(5, 0);
            Engine.setStat(0, data[7]);
            Engine.pendingReset = 0;
            // Drops any collision target from before the restore.
            target = null;
        } else {
            power = data[5];
            health = data[4];
        }
        clearActionFlags();
    }

    /**
     * Takes tile-scale coordinates and shifts them by 8 for moveByOffset, like loadState, then
     * lets Engine.resetView re-place the view.
     */
    public static void teleportHero(int tileX, int tileY) {
        hero.moveByOffset(tileX << 8, tileY << 8);
        Engine.resetView();
    }

    /**
     * True when the actor has no health left. For hero this is read from stat 1 and for others
     * from the health field.
     */
    public final boolean updateByState() {
        if (this == hero && Engine.getStat(1) <= 0 || this != hero && health <= 0) {
            return true;
        }
        return false;
    }

    /**
     * True only in action 49 or 75 with an empty queue and no walk target, so a script can tell
     * when the actor has settled.
     */
    public final boolean tryStart() {
        if (actionCode == 49 || actionCode == 75) {
            if (queueHead == queueTail && queuedTarget < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Health as a count: stat 1 for hero and the health field for others.
     */
    public final int countChildren() {
        if (this == hero) {
            return Engine.getStat(1);
        }
        return health;
    }

    public final int getWidth() {
        if (this == hero) {
            return Engine.getStat(2);
        }
        return power;
    }

    /**
     * Applies damage to the current health and picks death or hurt handling. cause selects the
     * death frame column in DEATH_FRAMES and, when 0, marks a melee hit.
     */
    final void setMotionOffsets(int damage, int cause) {
        // Bit 2 of dirtyFlags is raised for opponents, both here and at the end, and bit 1 for
        // hero.
        if (this != hero) {
            Engine.dirtyFlags |= 2;
        }
        int current = this == hero ? Engine.getStat(1) : health;
        int remaining;
        // For example, 2 health and 1 damage leave 1 and take the hurt branch; 1 health and 1
        // damage leave 0 and the actor dies.
        if ((remaining = current - damage) <= 0) {
            // A kind 22 actor's death also kills hero, and hero's death also kills a kind 22 hero2
            // when its sizeFlag bit 2 or 4 is set.
            if (kind == 22) {
                hero.setZOrder(DEATH_FRAMES[hero.mode][cause]);
            }
            if (this == hero && hero2 != null && hero2.kind == 22 && (hero2.sizeFlag & 6) != 0) {
                hero2.setZOrder(DEATH_FRAMES[mode][cause]);
            }
            setZOrder(DEATH_FRAMES[mode][cause]);
            short param;
            int item;
            // A dying kind 33 actor activates the item named by its frame param 3, when that item
            // exists.
            if (kind == 33 && (param = getFrameParam(3)) != -1 && (item = Engine.findItemIndex(param)) != -1) {
                Engine.setItemActive(item, true);
            }
            if (this == hero) {
                Engine.showMessage(77, 125, 5, 1);
                Engine.playSound(11);
            } else if (kind != 22 && mode != 3) {
                Engine.playSound(10);
            }
        } else {
            if (cause == 0) {
                // Cause 0 marks a melee hit. Bit 131072 is what step checks to start the hurt
                // action 76.
                addAction(131072);
            }
            if (this == hero) {
                Engine.setStat(1, remaining);
                Engine.showMessage(77, 125, 5, 1);
                Engine.playSound(8);
            } else if (kind == 22) {
                Engine.setStat(1, Engine.getStat(1) - 1);
                if (Engine.getStat(1) == 0) {
                    hero.setZOrder(DEATH_FRAMES[hero.mode][cause]);
                    setZOrder(DEATH_FRAMES[hero.mode][cause]);
                    remaining = 0;
                }
            } else if (isLeapAttack()) {
                Engine.queueAction(this, -1, 268435456);
                jumpIntent = 3;
            } else if (isDashing() && remaining == 3) {
                short param;
                int item;
                if ((param = getFrameParam(4)) != -1 && (item = Engine.findItemIndex(param)) != -1) {
                    Engine.setItemActive(item, true);
                }
            } else if (mode != 3) {
                Engine.playSound(7);
            }
            health = remaining;
        }
        Hero other;
        // On a melee hit, a hit effect 12 + the other actor's variant is drawn at
        // Engine.iconOffsets, with x mirrored by dir and skipped for mode 3.
        if (cause == 0 && (other = hero == this ? hero2 : hero) != null && mode != 3) {
            Engine.addEffect(12 + other.variant, x + Engine.iconOffsets[other.variant][0] * dir,
                    y - Engine.iconOffsets[other.variant][1], 15, dir != 1);
        }
        if (this == hero) {
            Engine.dirtyFlags |= 1;
            return;
        }
        Engine.dirtyFlags |= 2;
    }

    /**
     * Runs death despite its name. It marks the UI dirty, handles the first death in phases 1 and
     * 3, zeroes health and starts action 51 on the given death frame.
     */
    final void setZOrder(int deathFrame) {
        if (countChildren() > 0) {
            if (this == hero) {
                Engine.dirtyFlags |= 1;
            } else {
                Engine.dirtyFlags |= 2;
            }
        }
        // Only an actor in phase 1 or 3 that is still alive gets the rewards or fall check below,
        // so a second call does not award points twice.
        if ((combatPhase == 3 || combatPhase == 1) && !updateByState()) {
            if (this == hero) {
                Engine.setStat(1, 0);
                Engine.setStat(5, 0);
                // If the floor under hero is lower than y, hero falls instead; this call returns
                // before action 51 starts.
                if (GameActor.findFloorY(x, y) > y) {
                    fallFromLedge();
                    return;
                }
                // Walks left from hero's column to a tile with flag 0x2000000, then looks up to 5
                // columns right for flag 0x4000000. If one is found, death frame column 1 replaces
                // the requested one.
                int col = x / 16;
                int row = (y - 8) / 16;
                for (; col > 0 && (GameActor.getTileFlags(col, row) & 0x2000000) == 0; col--) {}
                boolean found = false;
                for (int step = 0; step < 5; step++) {
                    if ((GameActor.getTileFlags(col, row) & 0x4000000) != 0) {
                        found = true;
                        break;
                    }
                    col++;
                }
                if (found) {
                    deathFrame = DEATH_FRAMES[mode][1];
                }
            } else {
                // Score comes from ACTION_PARAM slot 11, so stateIndex 0 adds 12. Bonus slot 12
                // (10 for row 0) is added unless sizeFlag bit 0x40 is set, and the puff shows
                // bonus times pointTable[1 + level*4].
                Engine.heroStats[0] += ACTION_PARAM[stateIndex][11];
                if ((sizeFlag & 0x40) == 0) {
                    short bonus;
                    if ((bonus = ACTION_PARAM[stateIndex][12]) > 0) {
                        short points = Engine.pointTable[1 + (Engine.currentLevel << 2)];
                        Engine.heroStats[1] += bonus;
                        Engine.addPuff(bonus * points, 42, 5);
                    }
                }
                Engine.dirtyFlags |= 2;
                short param;
                GameActor drop;
                // Only when Engine.inputMode is 1 and the actor is mode 1, the actor named by
                // frame param 2 is placed 32 pixels above and flagged 0x2000.
                if (Engine.inputMode == 1 && mode == 1 && (param = getFrameParam(2)) > 0
                        && (drop = Engine.findActor(param, true)) != null) {
                    drop.sizeFlag |= 0x2000;
                    drop.setPosition(x, y - 32);
                }
            }
        }
        health = 0;
        sizeFlag &= 0xfeffffff;
        // setAction(51) reads pendingCode through loadFrame, so this must be set first.
        pendingCode = deathFrame;
        setAction(51);
    }

    private boolean hasGroundAhead() {
        // True when motion flag 0x400 of the current action is set. The AI tests this on hero when
        // rating relation.
        if ((moveFlags & 0x400) != 0) {
            return true;
        }
        return false;
    }

    private void applyFacing() {
        // Mirrors the sprite exactly when facing left. Call it after every change of dir so
        // drawing and isFlipped stay in step.
        setMovable(dir == -1);
    }

    /**
     * True while the sprite is drawn mirrored, that is while the actor faces left.
     */
    final boolean isFlipped() {
        // Reads render flag bit 1, which applyFacing maintains through setMovable.
        return (sprite.renderFlags & 1) != 0;
    }

    final void setPhase(int phase) {
        combatPhase = phase;
        // Phase 2 sets sizeFlag 0x100 and other phases clear it, so this bit always matches
        // isRecovering.
        if (isRecovering()) {
            sizeFlag |= 0x100;
            return;
        }
        sizeFlag &= ~0x100;
    }

    private void advanceQueueHead() {
        // Only Engine.player in phase 2 moves past a queued entry. Entries are removed when a
        // press command consumes them, not when they are read.
        if (Engine.player == this && combatPhase == 2) {
            if (hasQueued()) {
                queueHead = Engine.wrapQueue(queueHead + 1);
            }
        }
    }

    final boolean isLocked() {
        // Partial locks leave this false. Only lockFlags(Integer.MAX_VALUE) makes the actor count
        // as locked.
        if (lockMask == Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }

    final void lockFlags(int mask) {
        lockMask |= mask;
    }

    final void unlockFlags(int mask) {
        // On level 13, bit 0x10000 is never unlocked here, even by unlockFlags(Integer.MAX_VALUE).
        if (Engine.currentLevel == 13) {
            mask &= ~0x10000;
        }
        lockMask &= ~mask;
    }

    private void addPending(int mask) {
        pendingFlags |= mask;
    }

    private boolean hasPending(int mask) {
        if ((pendingFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    public final void syncFromSprite() {
        // Clears this frame's intent bits; step does the same at its start.
        pendingFlags = 0;
    }

    private void initQueue() {
        // Created once and kept. Repeat calls leave the queue and its positions untouched.
        if (actionQueue == null) {
            actionQueue = new int[12];
            queueHead = 0;
            queueTail = 0;
        }
    }

    private boolean hasQueued() {
        if (queueHead != queueTail) {
            return true;
        }
        return false;
    }

    private boolean isRecovering() {
        if (combatPhase == 2) {
            return true;
        }
        return false;
    }

    final boolean canQueueAction() {
        // True in phase 2 when no walk target is set, meaning a new script step may be queued.
        if (combatPhase == 2 && queuedTarget == -1) {
            return true;
        }
        return false;
    }

    final void queueAction(int mask) {
        initQueue();
        int next;
        // One slot always stays empty, so head == tail keeps meaning empty. A mask queued into a
        // full buffer is dropped without notice.
        if ((next = Engine.wrapQueue(queueTail + 1)) != queueHead) {
            actionQueue[queueTail] = mask;
            queueTail = next;
        }
    }

    final void setPendingJump(int targetX) {
        // When targetX is not ahead, intent bit 32 is queued before the walk target is recorded;
        // step then walks only while the target is ahead.
        if (!isAhead(targetX)) {
            queueAction(32);
        }
        queuedTarget = targetX;
    }

    final void setPendingAction(int action) {
        this.pendingAction = action;
    }

    /**
     * Scans tiles from behind to ahead of the actor, in facing order, and rows from top down. It
     * returns the first tile whose bit is in 0xa18 or 0x518, packed with packPoint, or -1. For
     * example, x=100, dir 1, ahead 32 and behind 8 scan columns 5 to 8.
     */
    private int findTileHit(int ahead, int behind, int above, int below, boolean facingOnly) {
        int front = ahead * dir;
        int back = behind * dir;
        int startCol = (x - back) / 16;
        int endCol = (x + front) / 16;
        int topRow = (y - above) / 16;
        int bottomRow = (y + below) / 16;
        if (startCol != endCol) {
            if (startCol < endCol) {
                for (int col = startCol; col <= endCol; col++) {
                    for (int row = topRow; row <= bottomRow; row++) {
                        int tile = Engine.getTile(col, row);
                        // Both masks share bits 3 and 4 (0x18), so those tile values match facing
                        // either way. With facingOnly, 0xa18 needs dir -1 and 0x518 needs dir 1.
                        if ((1 << tile & 0xa18) != 0 && (dir == -1 || !facingOnly)) {
                            // A column of -1 cannot be packed, so it reports no hit.
                            if (col != -1) {
                                return GameActor.packPoint(col, row);
                            }
                            return -1;
                        }
                        if ((1 << tile & 0x518) != 0 && (dir == 1 || !facingOnly)) {
                            if (col != -1) {
                                return GameActor.packPoint(col, row);
                            }
                            return -1;
                        }
                    }
                }
            } else {
                // Facing left makes startCol the larger column, so this loop steps down to keep
                // scanning behind-to-ahead.
                for (int col = startCol; col >= endCol; col--) {
                    for (int row = topRow; row <= bottomRow; row++) {
                        int tile = Engine.getTile(col, row);
                        if ((1 << tile & 0xa18) != 0 && (dir == -1 || !facingOnly)) {
                            if (col != -1) {
                                return GameActor.packPoint(col, row);
                            }
                            return -1;
                        }
                        if ((1 << tile & 0x518) != 0 && (dir == 1 || !facingOnly)) {
                            if (col != -1) {
                                return GameActor.packPoint(col, row);
                            }
                            return -1;
                        }
                    }
                }
            }
        } else {
            // When the range stays in one column, only rows are scanned.
            for (int row = topRow; row <= bottomRow; row++) {
                int tile = Engine.getTile(startCol, row);
                if ((1 << tile & 0xa18) != 0 && (dir == -1 || !facingOnly)) {
                    if (startCol != -1) {
                        return GameActor.packPoint(startCol, row);
                    }
                    return -1;
                }
                if ((1 << tile & 0x518) != 0 && (dir == 1 || !facingOnly)) {
                    if (startCol != -1) {
                        return GameActor.packPoint(startCol, row);
                    }
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Looks along the row just under ledgeRow, from x toward x + distance*dir, for a tile matching
     * the mask of the facing direction. It returns the column or -1; a distance that stays in the
     * current column returns -1 without testing.
     */
    private int findLedgeX(int distance) {
        int startX = this.x;
        int offset = distance * dir;
        int startCol = startX / 16;
        int endCol = (startX + offset) / 16;
        int row = ledgeRow() + 1;
        if (startCol != endCol) {
            if (startCol < endCol) {
                for (int col = startCol; col <= endCol; col++) {
                    int tile = Engine.getTile(col, row);
                    if ((1 << tile & 0xa40) != 0 && dir == -1) {
                        return col;
                    }
                    if ((1 << tile & 0x580) != 0 && dir == 1) {
                        return col;
                    }
                }
            } else {
                for (int col = startCol; col >= endCol; col--) {
                    int tile = Engine.getTile(col, row);
                    if ((1 << tile & 0xa40) != 0 && dir == -1) {
                        return col;
                    }
                    if ((1 << tile & 0x580) != 0 && dir == 1) {
                        return col;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * True when any tile in the row between startX and startX + length*direction has its bit in
     * mask. In Java the shift count uses only its low 5 bits, so a tile of -1 tests bit 31 and is
     * matched by an Integer.MIN_VALUE mask.
     */
    private static boolean isPathBlocked(int startX, int rowY, int length, int direction, int mask) {
        int offset = length * direction;
        int startCol = startX / 16;
        int endCol = (startX + offset) / 16;
        int row = rowY / 16;
        if (startCol > endCol) {
            startCol = (startX + offset) / 16;
            endCol = startX / 16;
        }
        for (int col = startCol; col <= endCol; col++) {
            if ((1 << Engine.getTile(col, row) & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isFacingAway() {
        // True when targetTile's column is behind the leading edge for the current facing.
        int col = frontEdgeX() / 16;
        if (GameActor.unpackX(targetTile) < col && dir == 1 || GameActor.unpackX(targetTile) > col && dir == -1) {
            return true;
        }
        return false;
    }

    final void step() {
        // Intent bits are rebuilt from nothing every frame; nothing carries over from the last
        // step.
        clearChildren();
        pendingFlags = 0;
        switch (combatPhase) {
            case 1: {
                // jumpKeys follows hero's facing, not this actor's, and is added to the keys that
                // set bit 512.
                int jumpKeys = 8256;
                if (hero.dir == -1) {
                    jumpKeys = 4112;
                }
                // While preparing a jump (13), holding the back and up keys together skips all
                // input this frame, so pendingFlags stays 0.
                if (actionCode == 13 && (Engine.keyHeld(4112) && Engine.keyHeld(16388) && dir == 1
                        || Engine.keyHeld(8256) && Engine.keyHeld(16388) && dir == -1)) {
                    break;
                }
                if (Engine.keyHeld(4112)) {
                    addPending(32);
                }
                if (Engine.keyHeld(8256)) {
                    addPending(2);
                }
                if (Engine.keyHeld(4)) {
                    addPending(8388608);
                }
                if (Engine.keyHeld(16384)) {
                    addPending(4194304);
                }
                if (Engine.keyHeld(33024)) {
                    addPending(256);
                }
                if (Engine.keyHeld(0x4004 | jumpKeys)) {
                    addPending(512);
                }
                if (Engine.keyHeld(16388)) {
                    addPending(33554432);
                }
                if (Engine.keyHeld(128)) {
                    addPending(16);
                }
                if (Engine.keyHeld(512)) {
                    addPending(1);
                }
                if (Engine.keyHeld(2)) {
                    addPending(64);
                }
                if (Engine.keyHeld(8)) {
                    addPending(4);
                }
                // Bit 16384 is raised on both press and release of keys 65568, but 2129920 only on
                // press, so press tables can tell the edges apart.
                if (Engine.keyPressed(65568) || Engine.keyReleased(65568)) {
                    addPending(16384);
                }
                if (Engine.keyPressed(65568)) {
                    addPending(2129920);
                }
                if (Engine.keyPressed(1)) {
                    addPending(65536);
                }
                if (Engine.keyPressed(1024)) {
                    addPending(16777216);
                }
                // Bits 8208 are the ones case 31 of runCommand checks through hasPending(8240) to
                // let hero block.
                if (hero.isFighting() && Engine.keyHeld(49412)) {
                    addPending(8208);
                }
                // Locked bits are removed only here. Queue and AI intents in phases 2 and 3 are
                // never masked.
                pendingFlags &= ~lockMask;
                break;
            }
            case 2: {
                initQueue();
                if (hasQueued()) {
                    // Feeds the head entry each frame until a press command consumes it through
                    // advanceQueueHead.
                    addPending(actionQueue[queueHead]);
                    break;
                }
                // Walks toward the target only from the rest and walk actions 49, 55, 75 and 79
                // when pendingAction is 0; pendingAction 1 raises bit 2 from any action.
                if (queuedTarget > 0 && queuedTarget != x && isAhead(queuedTarget) && !isBlocked()) {
                    if (pendingAction == 0
                            && (actionCode == 49 || actionCode == 55 || actionCode == 75 || actionCode == 79)) {
                        addPending(1);
                        break;
                    }
                    if (pendingAction == 1) {
                        addPending(2);
                    }
                    break;
                }
                // The walk is cancelled once the target is behind, outside the turn actions 28 and
                // 50, or when the way is blocked.
                if (queuedTarget > 0 && !isAhead(queuedTarget) && actionCode != 28 && actionCode != 50
                        || isBlocked()) {
                    pendingAction = -1;
                    queuedTarget = -1;
                }
                break;
            }
            case 3: {
                int type = stateIndex;
                pendingFlags = 0;
                // A dead AI actor other than mode 3 queues Engine action 8 and drops to phase 0. A
                // mode 3 actor in action 52 is reset to 49 with health 2 and sizeFlag 0x1000000,
                // and stays in phase 3.
                if (updateByState()) {
                    if (mode != 3) {
                        Engine.queueAction(this, -1, 8);
                        setPhase(0);
                        break;
                    }
                    if (actionCode == 52) {
                        setAction(49);
                        relation = 3;
                        health = 2;
                        sizeFlag |= 0x1000000;
                    }
                }
                int ownFloor = GameActor.fromY(y);
                int heroFloor = GameActor.fromY(hero.y);
                int heroRoomX = Engine.roomX(hero.x);
                int ownRoomX = Engine.roomX(x);
                int heroRoomY = Engine.roomY(hero.y);
                int ownRoomY = Engine.roomY(y);
                int newRelation;
                // relation is computed only when both actors share Engine room coordinates;
                // otherwise it becomes 0.
                if (ownRoomX == heroRoomX && heroRoomY == ownRoomY) {
                    if (mode == 3 && relation == 3) {
                        // A mode 3 actor that is already at 3 becomes 4 within 72 pixels on the
                        // same floor and stays 3 otherwise.
                        newRelation = Math.abs(x - hero.x) < 72 && heroFloor == ownFloor ? 4 : 3;
                    } else {
                        int col = x / 16;
                        int row = y / 16;
                        // walk forward over open tiles, then test the floor below
                        for (int tile = Engine.getTile(col, row); (1 << tile & 0xf1d) != 0; tile = Engine.getTile(col += dir, row)) {}
                        // After walking to the first tile outside 0xf1d, the check moves 6 rows
                        // (96 pixels) down to test that tile.
                        row += 6;
                        boolean floorBelow = (1 << Engine.getTile(col, row) & 0xf1d) != 0;
                        // The two sight tests differ only in their last argument. The same-floor
                        // branch accepts sightClear alone, or sightOpen when hero is fighting and
                        // floor is ahead.
                        boolean sightOpen = Engine.hasLineOfSight(x / 16, hero.x / 16, y / 16, 4061, true);
                        boolean sightClear = Engine.hasLineOfSight(x / 16, hero.x / 16, y / 16, 4061, false);
                        // An alert actor keeps tracking a player up to 96 pixels lower, or a
                        // falling player, but only with floor ahead and an open line of sight.
                        if (relation >= 3 && (heroFloor > ownFloor && ownFloor + 96 >= heroFloor || hero.isFallingAction())) {
                            if (!floorBelow) {
                                newRelation = 1;
                            } else if (sightOpen) {
                                newRelation = 3;
                            } else {
                                newRelation = 1;
                            }
                        } else if (heroFloor == ownFloor) {
                            if ((relation == 3 || relation == 4) && isFallingAction()) {
                                newRelation = 3;
                            } else if (mode == 3) {
                                newRelation = 4;
                            } else if (isFacing(hero) || hero.hasGroundAhead() || relation >= 3) {
                                if (sightClear) {
                                    newRelation = 4;
                                } else if (hero.isFighting() && sightOpen && floorBelow) {
                                    newRelation = 4;
                                } else {
                                    newRelation = 1;
                                }
                            } else {
                                newRelation = 1;
                            }
                        } else if (heroFloor != ownFloor && hero.hasGroundAhead()) {
                            newRelation = 2;
                        } else {
                            newRelation = 1;
                        }
                    }
                } else {
                    newRelation = 0;
                }
                relation = newRelation;
                // Bit 0x10000 is set when a mode 1 actor lands. It lifts a relation of 1 to 2 once
                // and is then cleared.
                if ((sizeFlag & 0x10000) != 0) {
                    if (relation > 0 && relation <= 1) {
                        relation = 2;
                    }
                    sizeFlag &= ~0x10000;
                }
                if (relation > 0) {
                    // The first time a kind 33 actor reaches relation 4, it activates the item of
                    // frame param 2 and skips the rest of this step.
                    if (kind == 33 && relation == 4 && (sizeFlag & 0x20000000) == 0) {
                        sizeFlag |= 0x20000000;
                        short param;
                        int item;
                        if ((param = getFrameParam(2)) != -1 && (item = Engine.findItemIndex(param)) != -1) {
                            Engine.setItemActive(item, true);
                            break;
                        }
                    }
                    if (hero2 == null) {
                        hero2 = this;
                    } else if (relation >= 1) {
                        hero2 = this;
                    }
                    // When hero is behind, the actor turns with nextMove 75 and, if hero is not
                    // fighting and relation is 4, sends hero bit 65536.
                    if (!isFacing(hero) && relation > 1 && (!isFighting() || relation == 2) && mode != 3) {
                        applyAiCommand(4);
                        if (!hero.isFighting() && relation == 4) {
                            hero.addAction(65536);
                        }
                        break;
                    }
                    // A mode 3 actor out of reach counts down before sheathing. counter goes from
                    // -1 to 120, and on the frame it reads 0 action 77 starts and counter drops to
                    // -1 again.
                    if (relation <= 1) {
                        if (isFighting()) {
                            if (mode == 3) {
                                if (counter < 0) {
                                    counter = 120;
                                } else if (counter == 0) {
                                    setAction(77);
                                }
                                counter--;
                            } else {
                                applyAiCommand(3);
                            }
                        }
                    } else if (relation == 4) {
                        // On first engagement, a mode 3 actor calls Engine.queueSpecial(1). Facing
                        // hero, the actor draws its weapon and sends hero 65536; a mode 3 actor
                        // facing away turns while drawing.
                        if (!isFighting() && !isFallingAction()) {
                            if (mode == 3) {
                                Engine.queueSpecial(1);
                            }
                            if (isFacing(hero)) {
                                hero.addAction(65536);
                                applyAiCommand(2);
                                break;
                            }
                            if (mode == 3) {
                                hero.addAction(65536);
                                turnAround(74);
                                break;
                            }
                        } else if (!isFacing(hero)) {
                            setNextMove(75);
                            turnAround(50);
                            break;
                        }
                    }
                    if (relation > 1) {
                        boolean inRange = isInRange();
                        // chanceOk passes when roll is at most the slot value. For stateIndex 0,
                        // slot 4 is 100, so an engaged actor in range attacks when roll <= 100.
                        int roll = Engine.randomInt(255);
                        if (cooldown > 0) {
                            cooldown--;
                        }
                        if (!willBlock) {
                            // Bit 262144 is sent by the attacker in startAttack. It gives a chance
                            // to set willBlock so this actor blocks the incoming strike.
                            if (consumeAction(262144)) {
                                willBlock = false;
                                if (chanceOk(type, cooldown == 0 ? 5 : 6, roll) && relation != 0
                                        && (actionCode == 75 || actionCode == 79)) {
                                    willBlock = true;
                                    cooldown = 36;
                                    break;
                                }
                            }
                            // A melee hit marked by setMotionOffsets starts the hurt action 76
                            // only when hero is in reach; the pending strike bit is dropped either
                            // way.
                            if (consumeAction(131072) && inRange) {
                                consumeAction(262144);
                                setAction(76);
                                break;
                            }
                            consumeAction(262144);
                            // Decisions are made only from combat idle 75. Any other action resets
                            // timer so the next decision comes on the first frame back in 75.
                            if (actionCode != 75) {
                                timer = 0;
                                break;
                            }
                            if (jumpIntent == 1) {
                                applyAiCommand(1);
                                break;
                            }
                            if (jumpIntent == 3) {
                                applyAiCommand(1);
                                break;
                            }
                            // timer is reloaded with 2 after each decision, so decisions wait for
                            // the timer to run down.
                            timer--;
                            if (timer <= 0) {
                                timer = 2;
                                if (relation == 3) {
                                    if (mode != 3) {
                                        applyAiCommand(5);
                                    }
                                    break;
                                }
                                // Out of reach on the same floor, a mode 2 actor may set
                                // jumpIntent 2 and leap using chance slot 3; otherwise it walks
                                // using slot 1.
                                if (!inRange && GameActor.fromY(y) == GameActor.fromY(hero.y)) {
                                    if (isDashing() && chanceOk(type, 3, roll)) {
                                        jumpIntent = 2;
                                        applyAiCommand(0);
                                        break;
                                    }
                                    if (chanceOk(type, 1, roll)) {
                                        applyAiCommand(5);
                                    }
                                    break;
                                }
                                if (relation == 4 && chanceOk(type, 4, roll)) {
                                    jumpIntent = 0;
                                    applyAiCommand(0);
                                }
                            }
                        }
                    }
                    break;
                }
                // Relation 0, meaning another room, makes a fighting actor sheathe.
                if (isFighting()) {
                    applyAiCommand(3);
                }
                break;
            }
            default:
                break;
        }
        switch (facing) {
            case 0: {
                if (state == 0) {
                    // First step of a facing-0 actor. It becomes hero, takes its facing from frame
                    // param 0, gets a shadow child and a grab hint child, and centers the view on
                    // its frame rect.
                    hero = this;
                    mode = 0;
                    Engine.curDir = dir = getFrameParam(0);
                    applyFacing();
                    Sprite shadow = newTileEntry();
                    shadow.startOffset = 18;
                    shadow.addFlag(19);
                    shadow.sheet = Engine.getSheet(3);
                    hideGrabHint();
                    showGrabHint(x, y - 50, 1);
                    setPhase(0);
                    setAction(49);
                    loadSpriteFrame();
                    Engine.setFrameRect(sprite.sheet, -1);
                    Engine.scrollTo(Engine.frameRect[2], Engine.frameRect[3]);
                    break;
                }
                if ((sizeFlag & 8) != 0) {
                    Engine.resetView();
                }
                GameActor light;
                // With no light actor the distance is 1000,1000. That drives shadowAlpha to 0 and
                // triggers the fixed 43 and 7,7 fallback.
                int dx = (light = Engine.getActorAt(this, 17)) != null ? light.x - x : 1000;
                int dy = light != null ? light.y - y : 1000;
                // shadow strength and offset follow the nearest light source
                shadowAlpha = Math.max(64 - (int) Math.sqrt(dx * dx + dy * dy) / 2, 0);
                // For example, a light 40 right and 30 below gives distance 50, alpha 64 - 25 = 39
                // and offsets -10 and -7, since Java division truncates toward zero.
                shadowOffsetX = -dx / 4;
                shadowOffsetY = -dy / 4;
                if (shadowAlpha == 0) {
                    shadowAlpha = 43;
                    shadowOffsetX = 7;
                    shadowOffsetY = 7;
                }
                // With sizeFlag 0x2000, the shadow's shifted box is marked dirty as well as the
                // sprite.
                if ((sizeFlag & 0x2000) != 0) {
                    short[] box = renderBounds != null ? renderBounds : bounds;
                    GameActor.setRectPacked(GameActor.tempRect, box[0] + shadowOffsetX, box[1] + shadowOffsetY,
                            box[2] + shadowOffsetX, box[3] + shadowOffsetY);
                    Engine.addDirtyRect(GameActor.tempRect);
                }
                if (timer > 0 && !Engine.isPaused()) {
                    timer--;
                }
                if (!updateByState() && combatPhase == 1) {
                    if (Engine.getStat(0) != 0) {
                        // When hero is not fighting and an engaged hero2 it faces is within 144
                        // pixels, bit 65536 locks all input and feeds intent 32768 in its place.
                        if (!isFighting() && hasAction(65536) && (moveFlags & 0x100) == 0 && hero2 != null
                                && isFacing(hero2) && hero2.relation == 4 && Math.abs(hero2.x - x) < 144) {
                            lockFlags(Integer.MAX_VALUE);
                            pendingFlags = 0;
                            addPending(32768);
                            Engine.playSound(9);
                        } else if (isFighting()) {
                            if (isLocked() && !isRecovering()) {
                                unlockFlags(Integer.MAX_VALUE);
                            }
                            consumeAction(65536);
                            if ((hero2 == null || hero2.updateByState() || hero2.relation < 1
                                    || GameActor.fromY(y) < GameActor.fromY(hero2.y)) && !isRecovering()) {
                                blockedDir = 99;
                                lockFlags(Integer.MAX_VALUE);
                                addPending(65536);
                            }
                        }
                    }
                    // A marked melee hit turns hero toward hero2 while starting hurt action 76.
                    // This reads hero2 without a null test, so a hit must come from an existing
                    // hero2.
                    if (consumeAction(131072)) {
                        consumeAction(262144);
                        if (!isFacing(hero2)) {
                            turnAround(76);
                        } else {
                            setAction(76);
                        }
                        // A diving attacker pushes hero back 84 pixels over the frames of action
                        // 76.
                        if (hero2.isDiving()) {
                            moveFlags |= 0x80;
                            setSpeed((84 * -dir << 8) / frameCountFor(76));
                        }
                    }
                }
                // A phase-0 actor does not move; physics runs only for phases 1 to 3.
                if (combatPhase != 0) {
                    updatePhysics();
                }
                if (!isFighting() && hasAction(65536) && (moveFlags & 0x100) != 0 && !isRecovering()) {
                    unlockFlags(Integer.MAX_VALUE);
                }
                break;
            }
            case 3: {
                if (state == 0) {
                    mode = 1;
                    // Opponents start with the level's startHealth, except kind 33 with 6 and kind
                    // 36 with 2, which also gets mode 3 and an unarmed counter.
                    power = health = Engine.startHealth[Engine.currentLevel];
                    if (kind == 33) {
                        mode = 2;
                        health = 6;
                        power = 6;
                    } else if (kind == 36) {
                        mode = 3;
                        health = 2;
                        power = 2;
                        counter = -1;
                    }
                    dir = getFrameParam(0);
                    stateIndex = getFrameParam(1);
                    applyFacing();
                    setAction(49);
                    loadSpriteFrame();
                    setPhase(3);
                    break;
                }
                // state 1 releases hero2 if this actor holds it.
                if (state == 1 && hero2 == this) {
                    hero2 = null;
                }
                updatePhysics();
                break;
            }
            case 4: {
                if (state == 0) {
                    mode = 0;
                    dir = getFrameParam(0);
                    stateIndex = getFrameParam(1);
                    applyFacing();
                    setAction(49);
                    loadSpriteFrame();
                    setPhase(3);
                    health = 4;
                    power = 4;
                    break;
                }
                updatePhysics();
                break;
            }
            default:
                break;
        }
        handleChildrenCheck();
        if (facing == 0) {
            int hint = hintTile;
            int motionFlags = moveFlags;
            if (this == hero) {
                hideGrabHint();
                // The hint is shown only when the action has motion flag 0x40000 or 0x80000 and
                // the hint tile faces a grabbable side. levelFlags chooses frames 0 and 1 or 2 and
                // 3.
                if (hint != -1 && (sizeFlag & 0x40000) == 0) {
                    int hintFrame = -1;
                    if ((motionFlags & 0x40000) != 0) {
                        hintFrame = Engine.levelFlags[Engine.currentLevel] == 0 ? 0 : 2;
                    }
                    if ((motionFlags & 0x80000) != 0) {
                        hintFrame = Engine.levelFlags[Engine.currentLevel] == 0 ? 1 : 3;
                    }
                    if (hintFrame != -1) {
                        int col = GameActor.unpackX(hint);
                        int row = GameActor.unpackY(hint);
                        if ((1 << Engine.getTile(col, row) & 0x518) != 0) {
                            showGrabHint(col << 4, row << 4, hintFrame);
                        }
                    }
                }
            }
            // The sprite is clipped to the view bounds each frame. computeCameraBounds returns the
            // shared tempRect, so its values are used before any other call.
            short[] view = computeCameraBounds(0, 0, 135);
            sprite.setFlags(64, 112);
            sprite.setClipRect(view[0], view[1], view[2], view[3]);
        }
        // Runs after all action bits have been read this frame.
        maskActionFlags();
    }

    final void drawSprite() {
        // Only drawn once drawDelay has run out and sizeFlag bit 4 is set.
        if (drawDelay <= 0 && (sizeFlag & 4) != 0) {
            if (sprite.sheet == null) {
                return;
            }
            if ((sizeFlag & 0x2000) != 0) {
                short[] box = renderBounds != null ? renderBounds : bounds;
                Engine.addDirtyRect(box);
            }
            int drawX = x;
            int drawY = y;
            // Without sizeFlag 0x400, world position becomes screen position. For example, camera
            // 500,300 and actor 520,310 draw at 140,170.
            if ((sizeFlag & 0x400) == 0) {
                int cameraX = Engine.cameraX;
                int cameraY = Engine.cameraY;
                drawX -= cameraX - 120;
                drawY = drawY - (cameraY - 144) + 16;
            }
            int layer;
            if ((layer = getParam(6)) >= 0) {
                sprite.setLayer(layer);
            }
            // When stat 0 is 0, hero is forced onto layer 2, overriding param 6.
            if (this == hero && Engine.getStat(0) == 0) {
                hero.sprite.setLayer(2);
            }
            boolean drawn = false;
            if (kind == 0) {
                // sizeFlag bit 0x80000000 adds three stacked white boxes at alpha 51 behind the
                // sprite.
                if ((sizeFlag & 0x80000000) != 0) {
                    Engine.fillRect(Engine.graphics, drawX - 30, drawY - 80 + 5, 60, 80, 0xFFFFFF, 51);
                    Engine.fillRect(Engine.graphics, drawX - 30 + 5, drawY - 80 + 2 + 5, 50, 80, 0xFFFFFF, 51);
                    Engine.fillRect(Engine.graphics, drawX - 30 + 10, drawY - 80 + 4 + 5, 40, 80, 0xFFFFFF, 51);
                }
                Engine.setShadowLevel(sprite, shadowAlpha);
                sprite.applyClip(Engine.graphics);
                short[] clip = computeCameraBounds(shadowOffsetX, shadowOffsetY, 3999);
                // When a solid tile lies under the shadow's shifted box, the shadow clip is cut
                // off 20 pixels above the floor level.
                if (findSolidX(bounds[0] + shadowOffsetX, bounds[2] + shadowOffsetX, bounds[3] + shadowOffsetY + 1, 3869) != -1) {
                    clip[3] = (short) (GameActor.fromY(y) - 20 - clip[1]);
                }
                Sprite.clipToViewport(Engine.graphics, clip);
                Engine.drawAt(Engine.graphics, drawX + shadowOffsetX, drawY + shadowOffsetY);
                // Engine.imageCount -1 makes kind 0 fall through to a normal sprite.paint below.
                if (Engine.imageCount != -1) {
                    sprite.applyClip(Engine.graphics);
                    Engine.drawSpriteAt(Engine.graphics, drawX, drawY);
                    drawn = true;
                }
            }
            if (!drawn) {
                if ((sizeFlag & 0x80000000) != 0) {
                    Engine.fillRect(Engine.graphics, drawX - 30, drawY - 80 + 5, 60, 80, 0xFFFFFF, 51);
                    Engine.fillRect(Engine.graphics, drawX - 30 + 5, drawY - 80 + 2 + 5, 50, 80, 0xFFFFFF, 51);
                    Engine.fillRect(Engine.graphics, drawX - 30 + 10, drawY - 80 + 4 + 5, 40, 80, 0xFFFFFF, 51);
                }
                sprite.paint(Engine.graphics, drawX, drawY, false);
            }
        }
    }

    /**
     * Builds a clip rect around the 240 by 288 view for the sprite, shifted by the shadow offsets.
     * It raises the top under a low ceiling, stops the right edge at a wall tile and, when the
     * actor stands, lowers the bottom to the frame's extent.
     */
    private short[] computeCameraBounds(int offsetX, int offsetY, int mask) {
        int ceilingHit = findSolidX(bounds[0] + offsetX, bounds[2] + offsetX, GameActor.fromY(y) - 96 - 8 + offsetY, mask);
        Engine.setFrameRect(sprite.sheet, sprite.frame, sprite.frameIndex);
        int wallHit = findSolidX(x + offsetX, renderBounds[2] + offsetX,
                bounds[1] + (bounds[3] - bounds[1] >> 1) + offsetY, 128);
        int top;
        int bottom = (top = Engine.cameraY - 144) + 288;
        int left;
        int right = (left = Engine.cameraX - 120) + 240;
        int floorY = GameActor.fromY(y) - 16;
        // This applies only when y equals the floor level less 16 and motion flag 0x20000000 is
        // off. The bottom is the frame's extent, at least floorY and no lower than the view.
        if (y == floorY && !tryCommand(536870912)) {
            Engine.setFrameRect(sprite.sheet, sprite.frame, sprite.frameIndex);
            int extent;
            if ((extent = Engine.frameRect[1] + Engine.frameRect[3]) < 0) {
                extent = 0;
            }
            if ((bottom = y + extent) < floorY) {
                bottom = floorY;
            }
            if (bottom > 288 + (Engine.cameraY - 144)) {
                bottom = 288 + (Engine.cameraY - 144);
            }
        }
        // Under a ceiling hit the top drops to 96 above the floor level, unless a wall was also
        // hit and the tile above the box's right edge has bit 0x80.
        if (ceilingHit != -1) {
            boolean lowerTop = false;
            int ceilingY = GameActor.fromY(y) - 96;
            if (wallHit == -1) {
                lowerTop = true;
            } else if ((1 << Engine.getTile(bounds[2] / 16, (ceilingY - 8) / 16) & 0x80) == 0) {
                lowerTop = true;
            }
            if (lowerTop) {
                top = ceilingY;
            }
        }
        if (wallHit != -1) {
            right = GameActor.unpackX(wallHit) << 4;
        }
        // For frames 36 and 86 the top and right come from the first kind 35 actor's bounds
        // instead.
        if (sprite.frame == 36 || sprite.frame == 86) {
            for (int n = 0; n < Engine.actorCount; n++) {
                if (Engine.actors[n].kind == 35) {
                    top = Engine.actors[n].bounds[1];
                    right = Engine.actors[n].bounds[2];
                    break;
                }
            }
        }
        GameActor.setRectPacked(GameActor.tempRect, left, top, right - left, bottom - top);
        return GameActor.tempRect;
    }

    /**
     * Turns an AI decision into intent bits, but only from the action that allows it: 75 for
     * attack (0, 1), sheath (3) and walk (5), and 49 for draw (2) and turn (4). It returns whether
     * anything was added.
     */
    private boolean applyAiCommand(int command) {
        boolean applied = false;
        switch (command) {
            case 0:
                if (actionCode == 75) {
                    addPending(16384);
                    applied = true;
                }
                break;
            case 1:
                if (actionCode == 75) {
                    addPending(16384);
                    applied = true;
                }
                break;
            case 2:
                if (actionCode == 49) {
                    addPending(32768);
                    applied = true;
                }
                break;
            case 3:
                if (actionCode == 75) {
                    addPending(65536);
                    setNextMove(49);
                    applied = true;
                }
                break;
            case 4:
                if (actionCode == 49) {
                    addPending(16);
                    setNextMove(75);
                    applied = true;
                }
                break;
            case 5:
                if (actionCode == 75) {
                    addPending(3);
                    applied = true;
                }
                break;
            default:
                break;
        }
        return applied;
    }

    final boolean isFighting() {
        // Codes 56 to 81 except 77 count as combat, so sheathing ends the fight state.
        if (actionCode >= 56 && actionCode <= 81 && actionCode != 77) {
            return true;
        }
        return false;
    }

    private boolean isFallingAction() {
        if (actionCode != 53 && actionCode != 54) {
            return false;
        }
        return true;
    }

    private boolean chanceOk(int type, int slot, int roll) {
        // Reads ACTION_PARAM[type][slot]. A slot value of 0 passes only when roll is 0, and -1
        // never passes.
        if (roll <= ACTION_PARAM[type][slot]) {
            return true;
        }
        return false;
    }

    private boolean isInRange() {
        if (this != hero) {
            // A dashing actor with jumpIntent 2, or any actor with jumpIntent 3, needs only the
            // same floor. Others need ACTION_PARAM slot 0, 72 pixels, and the same floor.
            if (mode == 2 && jumpIntent == 2 || jumpIntent == 3) {
                return isSameRow(hero);
            }
            short reach = ACTION_PARAM[stateIndex][0];
            if (Math.abs(hero.x - x) <= reach && GameActor.fromY(hero.y) == GameActor.fromY(y)) {
                return true;
            }
            return false;
        }
        // hero's reach is a fixed 72 pixels and needs a live hero2 in front on the same row.
        if (hero2 != null && !hero2.updateByState() && isFacing(hero2)) {
            if (Math.abs(x - hero2.x) <= 72 && isSameRow(hero2)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isFacing(GameActor actor) {
        // At equal x, an actor facing right counts as facing and one facing left does not.
        if (dir == 1 && x <= actor.x || dir == -1 && x > actor.x) {
            return true;
        }
        return false;
    }

    private boolean isSameRow(Hero other) {
        if (GameActor.fromY(other.y) == GameActor.fromY(y)) {
            return true;
        }
        return false;
    }

    private boolean isAhead(int targetX) {
        // Strict comparison, so a target at x itself is not ahead.
        if (dir == 1 && x < targetX || dir == -1 && x > targetX) {
            return true;
        }
        return false;
    }

    private boolean isDashing() {
        if (mode == 2) {
            return true;
        }
        return false;
    }

    private boolean isLeapAttack() {
        if (mode == 2 && stateIndex == 9) {
            return true;
        }
        return false;
    }

    private boolean isDiving() {
        if (mode == 2 && variant == 2) {
            return true;
        }
        return false;
    }

    public final void retreatOrFace(int sourceX, int sourceKind, int frontAnim, int backAnim) {
        // For sourceKind 0, stat 5 is zeroed. An actor facing away from sourceX starts frontAnim
        // and turns with action 50; one facing it starts backAnim. Other kinds choose only by dir.
        if (sourceKind == 0) {
            Engine.setStat(5, 0);
            if (x < sourceX && dir == -1 || x > sourceX && dir == 1) {
                setAction(frontAnim);
                turnAround(50);
                return;
            }
            setAction(backAnim);
            return;
        }
        if (dir == -1) {
            setAction(frontAnim);
            return;
        }
        setAction(backAnim);
    }

    private void hideGrabHint() {
        // Flag 16777216 hides a child; children[1] must already exist, as step creates it on the
        // first frame.
        children[1].addFlag(16777216);
    }

    private void showGrabHint(int posX, int posY, int frame) {
        Sprite hint;
        (hint = children[1]).clearFlag(16777216);
        hint.setFrame(frame);
        hint.setPosition(posX, posY);
        if (renderBounds != null) {
            hint.setFlags(64, 112);
            hint.setClipRect(renderBounds[0], renderBounds[1], renderBounds[2] - renderBounds[0], renderBounds[3] - renderBounds[1]);
        }
    }

    private boolean tryPickup() {
        // Action bit 4 starts the pickup sequence at 22.
        if (hasAction(4)) {
            setAction(22);
            return true;
        }
        return false;
    }

    private boolean tryJumpOver() {
        // A wall tile just ahead, a grabbable tile close overhead, or an object overlay within 64
        // pixels all give a plain jump. attackMode 1 is stored for case 11 to pick up.
        if (findTileHit(32, 8, 96, -1, true) != -1) {
            return setAttackAndAct(1, 13);
        }
        if (findTileHit(16, 24, 96, -96, false) != -1) {
            return setAttackAndAct(1, 13);
        }
        int col = (x - 64) / 16;
        int lastCol = (x + 64) / 16;
        int row = ledgeRow();
        boolean objectNear = false;
        for (; col <= lastCol; col++) {
            int entry;
            // Overlay bit 1 marks an object, and 255 is treated as none.
            if (((entry = Engine.getTileOverlay(col, row)) & 1) != 0 && entry != 255) {
                objectNear = true;
                break;
            }
        }
        if (objectNear) {
            return setAttackAndAct(1, 13);
        }
        int ledge;
        // A climb tile up to 112 pixels ahead, or something blocking at 144 to 176 pixels, selects
        // attackMode 4, which leads chooseApproach into a short jump.
        if ((ledge = findTileHit(112, 0, 96, -96, true)) != -1 && GameActor.isClimbTile(ledge)
                || isPathBlocked(x + dir * 144, y, 32, dir, 3869)) {
            return setAttackAndAct(4, 13);
        }
        return setAttackAndAct(1, 13);
    }

    private boolean tryBlockedAction(int action) {
        int entry;
        // An object at the target tile can veto the move. Facing 5 needs isHigh, facing 16 with
        // sizeFlag bit 2 or 4 vetoes, and facing 8 always vetoes.
        if (((entry = Engine.getTileOverlay(GameActor.unpackX(targetTile), GameActor.unpackY(targetTile))) & 1) != 0 && entry != 255) {
            GameActor object;
            if ((object = Engine.getActor(GameActor.getTileDefinition(entry, 1))).facing == 5) {
                if (object.isHigh()) {
                    return setAction(action);
                }
                return false;
            }
            if (object.facing == 16 && (object.sizeFlag & 6) != 0) {
                return false;
            }
            if (object.facing == 8) {
                return false;
            }
        }
        return tryFleeStep(action);
    }

    private boolean isBlocked() {
        // Backward actions (motion flag 4096) are blocked when blockedDir is -dir; others when it
        // equals dir.
        if (tryCommand(4096)) {
            if (blockedDir == -dir) {
                return true;
            }
            return false;
        }
        if (blockedDir == dir) {
            return true;
        }
        return false;
    }

    final void updateBlockedDir() {
        // Probes the tile at the leading edge and top of the bounds, and records dir as blocked if
        // it matches.
        int col = frontEdgeX() / 16;
        int row = bounds[1] / 16;
        blockedDir = 99;
        if (canStepTo(col, row, false)) {
            blockedDir = dir;
        }
    }

    private boolean canStepTo(int col, int row, boolean backwards) {
        int tile = Engine.getTile(col, row);
        int direction = backwards ? -dir : dir;
        // True when the tile has a bit for the direction of travel: 0xa40 for left, 0x580 for
        // right. callers use it as a blocking test.
        if ((1 << tile & 0xa40) != 0 && direction == -1 || (1 << tile & 0x580) != 0 && direction == 1) {
            return true;
        }
        return false;
    }

    private boolean hasActiveTarget() {
        if (target != null) {
            return true;
        }
        return false;
    }

    final void turnAround(int action) {
        framesSinceTurn = 0;
        // 83 only turns. Any other action turns unless its motion flag 0x200000 is set, then
        // starts the action.
        if (action != 83 && (FRAME_MOTION[action] & 0x200000) == 0 || action == 83) {
            dir = -dir;
            applyFacing();
            if (this == Engine.player) {
                Engine.curDir = dir;
            }
        }
        if (action != 83) {
            setAction(action);
        }
    }

    private boolean tryEdgeTurn() {
        // Only hero can tip over, into action 21. The tile under its feet must match the mask for
        // the side it faces.
        if (this == hero && actionCode != 21) {
            int tile = Engine.getTile(x / 16, y / 16);
            if ((1 << tile & 0x518) != 0 && dir == -1 || (1 << tile & 0xa18) != 0 && dir == 1) {
                return setAction(21);
            }
            return false;
        }
        return false;
    }

    private boolean tryFleeStep(int action) {
        // Facing right toward a climb tile, actions 2 and 1 start on frames 19 and 18 through
        // pendingCode.
        if (dir == 1 && GameActor.isClimbTile(targetTile)) {
            if (action == 2) {
                pendingCode = 19;
            } else if (action == 1) {
                pendingCode = 18;
            }
        }
        return setAction(action);
    }

    private void setNextMove(int action) {
        // Chaining 47 needs a target tile, so without one the request is ignored.
        if (action == 47 && targetTile == -1) {
            return;
        }
        nextMove = action;
    }

    /**
     * Aims the move at targetTile. Speeds spread the distance over the action's frames. For
     * example, column 10, facing right, edge 140: dest 164, and 8 frames give (24<<8)/8 = 768.
     */
    private boolean tryTargetMove(int action, int next, int offsetY, boolean fromBack) {
        if (targetTile != -1) {
            // Recorded so the fall handlers do not grab this tile again.
            prevTargetTile = targetTile;
            int col = GameActor.unpackX(targetTile);
            int edge;
            int inset;
            if (fromBack) {
                edge = backEdgeX();
                if (dir == 1) {
                    inset = 12;
                } else {
                    inset = 4;
                }
            } else {
                edge = frontEdgeX();
                if (dir == -1) {
                    inset = 12;
                } else {
                    inset = 4;
                }
            }
            int destX = (col << 4) + inset;
            // Target y is the tile's row scale plus 8, minus offsetY. With -71 it lands 79 pixels
            // below the row's top.
            int destY = (GameActor.unpackY(targetTile) << 4) + 8 - offsetY;
            setSpeed((destX - edge << 8) / frameCountFor(action));
            moveSpeedY = (destY - y << 8) / frameCountFor(action) * 24 / 24;
            setNextMove(next);
            return setAction(action);
        }
        return false;
    }

    private boolean chooseApproach() {
        targetTile = -1;
        targetTile = hintTile = findTileHit(112, 0, 96, -96, true);
        // A ledge column nearer than the target tile cancels the target, since the ledge comes
        // first.
        if (targetTile != -1 && findLedgeX(Math.abs((GameActor.unpackX(targetTile) << 4) - x) - 16) != -1) {
            targetTile = -1;
        }
        if (targetTile == -1) {
            moveSpeedX = 0;
            moveSpeedY = 0;
            if (attackMode != 4 && attackMode != 5) {
                int ledgeCol;
                // Without a target, a ledge within 96 pixels is approached when the ground behind
                // it is clear or a matching wall stands above it. Otherwise the long jump 14
                // starts.
                if ((ledgeCol = findLedgeX(96)) != -1 && (!isPathBlocked((ledgeCol << 4) + 96 * -dir, y, 64, -dir, Integer.MIN_VALUE)
                        || isPathBlocked(ledgeCol - dir << 4, y - 96, 96, -dir, dir == -1 ? 1304 : 2584))) {
                    return approachLedge(ledgeCol);
                }
                attackMode = -1;
                return setAction(14);
            }
            int ledgeCol;
            if ((ledgeCol = findLedgeX(96)) != -1 && (!isPathBlocked((ledgeCol << 4) + 96 * -dir, y, 64, -dir, Integer.MIN_VALUE)
                    || isPathBlocked(ledgeCol - dir << 4, y - 96, 96, -dir, dir == -1 ? 1304 : 2584))) {
                return approachLedge(ledgeCol);
            }
            // attackMode 4 or 5 without a target ends in the short jump 20, with a landing
            // follow-up of 32.
            attackMode = -1;
            followUp = 32;
            return setAction(20);
        }
        if (GameActor.isClimbTile(targetTile)) {
            int tileX = GameActor.unpackX(targetTile) << 4;
            int edge = frontEdgeX();
            // A climb tile more than 48 pixels away first runs action 48 with attackMode 5, and
            // case 11 calls back here when it ends.
            if (Math.abs(tileX - edge) > 48 && attackMode != 5) {
                attackMode = 5;
                return setAction(48);
            }
            attackMode = -1;
            int inset;
            if (dir == -1) {
                inset = 16;
            } else {
                inset = 0;
            }
            setSpeed((tileX + inset - edge << 8) / frameCountFor(45));
            setNextMove(47);
            attackMode = -1;
            return setAction(45);
        }
        // A plain grab tile runs 18 and then 37 toward it, unless attackMode 4 forces the short
        // jump.
        if (attackMode != 4) {
            return tryTargetMove(18, 37, -71, false);
        }
        attackMode = -1;
        followUp = 32;
        return setAction(20);
    }

    private boolean approachLedge(int col) {
        // More than 48 pixels away, and not blocked, the actor runs action 48 first with
        // attackMode 5.
        if (Math.abs((col << 4) - frontEdgeX()) > 48 && attackMode != 5 && !isBlocked()) {
            attackMode = 5;
            return setAction(48);
        }
        int inset;
        if (dir == -1) {
            inset = 16;
        } else {
            inset = 0;
        }
        int edge = frontEdgeX();
        setSpeed(((GameActor.unpackX(col) << 4) + inset - edge << 8) / frameCountFor(45));
        setNextMove(46);
        attackMode = -1;
        // After the wall jump 45 and then 46, landing returns to rest 49.
        followUp = 49;
        return setAction(45);
    }

    private boolean startDrop() {
        targetTile = -1;
        // Looks for a grab tile within 56 ahead and 24 behind, and drops it when a ledge lies
        // before it.
        targetTile = hintTile = findTileHit(56, 24, 96, -96, true);
        if (targetTile != -1) {
            int distance = Math.abs((GameActor.unpackX(targetTile) << 4) - x);
            if (findLedgeX((isFacingAway() ? -distance : distance) - 16) != -1) {
                targetTile = -1;
            }
        }
        if (targetTile == -1) {
            // A close tile facing the wrong way makes the actor turn and use move 12; with no tile
            // at all, action 11 runs with nextMove 9.
            targetTile = hintTile = findTileHit(16, 24, 96, -96, false);
            if (targetTile != -1) {
                int tile = Engine.getTile(GameActor.unpackX(targetTile), GameActor.unpackY(targetTile));
                if ((1 << tile & 0x518) != 0 && dir == -1 || (1 << tile & 0xa18) != 0 && dir == 1) {
                    turnAround(83);
                    attackMode = -1;
                    if (!GameActor.isClimbTile(targetTile)) {
                        return tryTargetMove(12, 36, -71, false);
                    }
                    return tryTargetMove(12, 8, -71, false);
                }
            }
            if (attackMode == 2) {
                // attackMode 2, set by case 5 of runCommand, starts the landing on frame 15.
                pendingCode = 15;
            }
            moveSpeedX = 0;
            moveSpeedY = 0;
            setNextMove(9);
            attackMode = -1;
            followUp = 49;
            targetTile = -1;
            return setAction(11);
        }
        int edge = frontEdgeX();
        int tileX = GameActor.unpackX(targetTile) << 4;
        int grabX = tileX + (dir == 1 ? 16 : 0);
        // A target behind the actor more than 8 pixels from its grab point either jumps straight
        // (11), if a ledge is in the way, or steps back (15).
        if (isFacingAway() && Math.abs(edge - grabX) > 8) {
            int distance = Math.abs((GameActor.unpackX(targetTile) << 4) - x);
            if (findLedgeX((isFacingAway() ? -distance : distance) - 16) != -1) {
                targetTile = -1;
                return setAction(11);
            }
            return setAction(15);
        }
        if (attackMode == 2) {
            pendingCode = 15;
        }
        attackMode = -1;
        if (!GameActor.isClimbTile(targetTile)) {
            return tryTargetMove(11, 36, -71, false);
        }
        return tryTargetMove(11, 8, -71, false);
    }

    private boolean setAttackAndAct(int mode, int action) {
        attackMode = mode;
        return setAction(action);
    }

    private boolean startAttack() {
        // Strikes at hero2 from hero, or at hero from others. The target gets bit 262144 as a
        // warning, which the AI reads as a block chance.
        Hero other = hero == this ? hero2 : hero;
        if (this == hero && jumpIntent != 1) {
            jumpIntent = 0;
        }
        if (other != null && !other.updateByState()) {
            other.addAction(262144);
            // For example, variant 1 with jumpIntent 1 gives 57 + 4 + 1 = 62; jumpIntent 2 picks
            // variant 2 only for a leap attacker with sizeFlag 0x10000000 and a roll of 50 or
            // less.
            if (jumpIntent == 2) {
                if (isLeapAttack() && (sizeFlag & 0x10000000) != 0 && Engine.randomInt(255) <= 50) {
                    variant = 2;
                } else {
                    variant = 1;
                }
                setAction(57 + (variant << 2));
            } else if (jumpIntent == 3) {
                variant = 2;
                setAction(57 + (variant << 2));
            } else {
                variant = kind == 33 ? 0 : Engine.randomInt(2);
                if (jumpIntent == 1) {
                    setAction(57 + (variant << 2) + 1);
                } else {
                    setAction(57 + (variant << 2));
                }
            }
        } else if (isRecovering()) {
            variant = Engine.randomInt(2);
            setAction(57 + (variant << 2));
        } else {
            setAction(77);
        }
        return true;
    }

    /**
     * Decodes a packed command from the tables. For example, (7 << 24) | (49 << 16) | 36 gives op
     * 7, arg 49 and low 36: nextMove 36, then action 49. It returns whether an action started.
     */
    private boolean runCommand(int command) {
        int low = command & 0xffff;
        int arg = command >> 16 & 0xff;
        int op = command >>> 24;
        boolean result = false;
        switch (op) {
            case 0:
                result = setAction(arg);
                break;
            case 1:
                // Starts arg only once the current animation is idle.
                result = sprite.isIdle() ? setAction(arg) : false;
                break;
            case 2:
                turnAround(arg);
                break;
            case 3:
                result = tryEdgeTurn();
                break;
            case 4:
                // Flips facing first when motion flag 0x200000 is set, then starts nextMove or
                // arg.
                if ((moveFlags & 0x200000) != 0) {
                    dir = -dir;
                    applyFacing();
                    if (this == Engine.player) {
                        Engine.curDir = dir;
                    }
                }
                result = nextMove != 83 ? setAction(nextMove) : setAction(arg);
                break;
            case 5:
                if (nextMove != 83) {
                    // A pending drop (11) goes through startDrop with attackMode 2 instead of
                    // starting directly.
                    if (nextMove == 11) {
                        attackMode = 2;
                        result = startDrop();
                    } else {
                        result = setAction(nextMove);
                    }
                } else {
                    result = setAction(arg);
                }
                break;
            case 6:
                result = tryFleeStep(arg);
                break;
            case 7:
                setNextMove(low);
                result = setAction(arg);
                break;
            case 8:
                // Shows the last step of the current frame as the dead action 52.
                pendingCode = -33;
                setAction(52);
                if (hero == this) {
                    Engine.resetView();
                }
                result = true;
                break;
            case 9: {
                boolean backwards = false;
                int probeX;
                // Backward moves probe 20 pixels behind the back edge, others 20 ahead. A tall
                // solid facing-5 target is knocked over and replaced by the roll 16.
                if ((FRAME_MOTION[arg] & 0x1000) != 0) {
                    probeX = backEdgeX() + 20 * -dir;
                    backwards = true;
                } else {
                    probeX = frontEdgeX() + 20 * dir;
                }
                boolean allowed;
                check: {
                    if (hasActiveTarget()) {
                        if (target.facing == 5) {
                            if (target.isSolid() && target.heightAboveFloor() >= 35) {
                                target.setSolid(false);
                                allowed = setAction(16);
                                break check;
                            }
                            if (isFighting() && backwards && !isFacing(target)) {
                                allowed = false;
                                break check;
                            }
                        }
                        if (GameActor.isWalkingState(target.facing) && (FRAME_MOTION[arg] & 0x1000) == 0 && isFacing(target)) {
                            allowed = false;
                            break check;
                        }
                        if (target.facing == 12 && (target.status & 0x10) != 0
                                && (isFacing(target) || (FRAME_MOTION[arg] & 0x1000) != 0)) {
                            allowed = false;
                            break check;
                        }
                    }
                    // The move starts only when the probed tile does not block and blockedDir
                    // allows it.
                    allowed = !canStepTo(probeX / 16, bounds[1] / 16, backwards) && !isBlocked() ? setAction(arg) : false;
                }
                result = allowed;
                break;
            }
            case 10:
                result = tryJumpOver();
                break;
            case 11:
                // Continues the jump chosen earlier. Modes 0, 4 and 5 pick a ledge, 1 and 2 drop,
                // and 3 starts backflip 34.
                if (attackMode == 0) {
                    result = chooseApproach();
                } else if (attackMode != 1 && attackMode != 2) {
                    if (attackMode == 3) {
                        if (isBlocked()) {
                            // This clears a bit in the shared FRAME_MOTION entry 34; the action 34
                            // handler sets it back when the backflip next runs.
                            FRAME_MOTION[34] &= ~0x4000;
                        }
                        attackMode = -1;
                        result = setAction(34);
                    } else {
                        result = attackMode == 4 ? chooseApproach() : attackMode == 5 ? chooseApproach() : false;
                    }
                } else {
                    result = startDrop();
                }
                break;
            case 12:
                result = approachLedge(arg);
                break;
            case 13:
                result = startDrop();
                break;
            case 14:
                result = chooseApproach();
                break;
            case 15: {
                boolean started = false;
                // A chained wall climb (42) must pass tryBlockedAction, falling back to arg.
                // nextMove is always cleared after.
                if (nextMove != 83) {
                    if (nextMove == 42) {
                        if (!(started = tryBlockedAction(nextMove))) {
                            setAction(arg);
                        }
                    } else {
                        started = setAction(nextMove);
                    }
                } else if (arg != 83) {
                    started = setAction(arg);
                }
                nextMove = 83;
                result = started;
                break;
            }
            case 16:
                setNextMove(arg);
                break;
            case 17:
                attackMode = arg;
                break;
            case 18:
                result = setAttackAndAct(arg, low);
                break;
            case 19:
                followUp = arg;
                break;
            case 20:
                if (!GameActor.isClimbTile(targetTile)) {
                    setNextMove(arg);
                }
                break;
            case 21: {
                boolean started;
                if (tryPickup()) {
                    started = true;
                } else {
                    // With no pickup, looks for a tile under the feet. A clear overlay lets the
                    // actor turn if needed and step onto it with action 0; otherwise it crouches
                    // with 30.
                    targetTile = hintTile = findTileHit(32, 32, 0, 1, false);
                    if (targetTile != -1) {
                        int col = GameActor.unpackX(targetTile);
                        int row = GameActor.unpackY(targetTile);
                        int tile = Engine.getTile(col, row);
                        int entry;
                        GameActor object;
                        if (((entry = Engine.getTileOverlay(col, row)) & 1) == 0 || entry == 255
                                || ((object = Engine.getActor(GameActor.getTileDefinition(entry, 1))).facing == 5
                                        ? object.isHigh() : object.facing != 16 || (object.sizeFlag & 6) == 0)) {
                            if ((1 << tile & 0x518) != 0 && dir == -1 || (1 << tile & 0xa18) != 0 && dir == 1) {
                                turnAround(83);
                            }
                            int inset;
                            if (dir == -1) {
                                inset = 12;
                            } else {
                                inset = 4;
                            }
                            setSpeed(((col << 4) + inset - frontEdgeX() << 8) / frameCountFor(0));
                            if (!GameActor.isClimbTile(targetTile)) {
                                setNextMove(36);
                            } else {
                                setNextMove(8);
                            }
                            started = setAction(0);
                        } else {
                            started = setAction(30);
                        }
                    } else {
                        started = setAction(30);
                    }
                }
                result = started;
                break;
            }
            case 22:
                result = tryBlockedAction(arg);
                break;
            case 23: {
                boolean grabbed;
                check: {
                    // Grabbing mid-fall is allowed only when motion flag 0x200 is off and the fall
                    // is 272 pixels or less.
                    if ((moveFlags & 0x200) == 0 && y - landY <= 272) {
                        targetTile = -1;
                        targetTile = hintTile = findTileHit(0, 24, 64, 1, false);
                        if (targetTile != -1) {
                            moveSpeedX = 0;
                            moveSpeedY = 0;
                            int entry;
                            int tile;
                            if (((entry = Engine.getTileOverlay(GameActor.unpackX(targetTile), GameActor.unpackY(targetTile))) & 1) != 0
                                    && entry != 255) {
                                GameActor object;
                                if ((object = Engine.getActor(GameActor.getTileDefinition(entry, 1))).facing == 8
                                        && (object.state == 14 || object.state == 15)) {
                                    grabbed = false;
                                    break check;
                                }
                                tile = GameActor.getTileDefinition(entry, 2);
                            } else {
                                tile = entry >> 1 & 0xffff;
                            }
                            // A tile facing the wrong side refuses the grab. Otherwise the back
                            // edge is aimed at the tile with action 6.
                            grabbed = (1 << tile & 0xa18) != 0 && dir == -1 || (1 << tile & 0x518) != 0 && dir == 1
                                    ? false : !GameActor.isClimbTile(targetTile) ? tryTargetMove(6, 37, -71, true) : tryTargetMove(6, 8, -71, true);
                        } else {
                            grabbed = false;
                        }
                    } else {
                        grabbed = false;
                    }
                }
                result = grabbed;
                break;
            }
            case 24:
                if (hero == this) {
                    Engine.resetView();
                }
                break;
            case 25:
                result = tryPickup();
                break;
            case 26:
                // Kinds 38 and 50 are applied and play action 24, with 50 starting on frame 52.
                // Any other item is grabbed and plays 23.
                if (GameActor.pickupItem.kind == 38) {
                    GameActor.pickupItem.applyItem(kind);
                    setAction(24);
                    break;
                }
                if (GameActor.pickupItem.kind == 50) {
                    GameActor.pickupItem.applyItem(kind);
                    pendingCode = 52;
                    setAction(24);
                    break;
                }
                GameActor.pickupItem.grabbedBy(this);
                setAction(23);
                break;
            case 27:
                // If applyItem accepts the item nothing else happens; otherwise the actor returns
                // to 49.
                if (GameActor.pickupItem != null && GameActor.pickupItem.applyItem(kind)) {
                    break;
                }
                setAction(49);
                break;
            case 28:
                // Drinking needs stat 6 above zero. case 29 then moves one from stat 6 into stat
                // 1.
                result = Engine.getStat(6) != 0 ? setAction(25) : false;
                break;
            case 29:
                Engine.playSound(14);
                Engine.setStat(6, Engine.getStat(6) - 1);
                Engine.setStat(1, Engine.getStat(1) + 1);
                Engine.dirtyFlags |= 1;
                result = setAction(49);
                break;
            case 30:
                result = startAttack();
                break;
            case 31: {
                Hero other = hero == this ? hero2 : hero;
                if (mode == 2 && variant == 1) {
                    Engine.addEffect(15, x + 40 * dir, y - 60, 13, dir != 1);
                } else if (isDiving()) {
                    Engine.shakeScreen(5);
                }
                boolean handled;
                strike: {
                    resolved: {
                        if (other != null) {
                            boolean blocked;
                            // A defender blocks when it has intent bits 8240 pending or has
                            // willBlock set, is fighting, and the attacker is in reach. For
                            // example, attacker variant 2 makes it play block 71.
                            if (other.hasPending(8240) || other.willBlock) {
                                Hero attacker = hero == other ? hero2 : hero;
                                if (other.isFighting() && attacker.isInRange()) {
                                    other.willBlock = false;
                                    // An AI defender may answer with a counter, jumpIntent 1,
                                    // using chance slot 7.
                                    if (other != hero && other.chanceOk(other.stateIndex, 7, Engine.randomInt(255))) {
                                        other.jumpIntent = 1;
                                    }
                                    other.setAction(69 + attacker.variant);
                                    // A diving strike pushes the blocker back 36 pixels instead of
                                    // showing the spark effect.
                                    if (attacker.isDiving()) {
                                        other.moveFlags |= 0x80;
                                        other.setSpeed((36 * -other.dir << 8) / other.frameCountFor(69 + attacker.variant));
                                    } else {
                                        Engine.addEffect(9 + attacker.variant, other.x + Engine.hintOffsets[attacker.variant][0] * other.dir,
                                                other.y - Engine.hintOffsets[attacker.variant][1], 15, other.dir != 1);
                                        if (Engine.randomInt(2) == 0) {
                                            Engine.playSound(5);
                                        } else {
                                            Engine.playSound(6);
                                        }
                                    }
                                    blocked = true;
                                } else {
                                    other.willBlock = false;
                                    blocked = false;
                                }
                            } else {
                                other.willBlock = false;
                                blocked = false;
                            }
                            if (!blocked) {
                                // Unblocked hits land only when the attacker is not in phase 2 and
                                // the defender is not hero in phase 2. A hero2 with relation 1
                                // loses all its power at once; others lose 1.
                                if (!isRecovering() && (other != hero || !other.isRecovering())) {
                                    if (other == hero2 && other.relation == 1 && isInRange()) {
                                        setAction(arg);
                                        other.setMotionOffsets(other.power, 0);
                                        Engine.queueAction(this, -1, 64);
                                        break resolved;
                                    }
                                    if (other == hero2 && isInRange()) {
                                        setAction(arg);
                                        other.setMotionOffsets(1, 0);
                                        Engine.queueAction(this, -1, 64);
                                        break resolved;
                                    }
                                    // hero avoids the hit while motion flag 2048 is set.
                                    if (other == hero && isInRange() && !hero.tryCommand(2048)) {
                                        setAction(arg);
                                        other.setMotionOffsets(1, 0);
                                        Engine.queueAction(this, -1, 64);
                                        break resolved;
                                    }
                                    setAction(arg);
                                    break resolved;
                                }
                                setAction(arg);
                                break resolved;
                            }
                        }
                        // When nothing is in front, a mode 1 attacker in action 57 may switch to
                        // 56 using chance slot 9; otherwise it plays low.
                        if (mode == 1) {
                            int roll = Engine.randomInt(255);
                            if (chanceOk(stateIndex, 9, roll) && actionCode == 57) {
                                handled = setAction(56);
                                break strike;
                            }
                        }
                        setAction(low);
                    }
                    // Every resolved strike resets jumpIntent to -1, so the next attack starts
                    // plain.
                    jumpIntent = -1;
                    handled = true;
                }
                result = handled;
                break;
            }
            case 32: {
                boolean acted;
                if (this == hero) {
                    // Without stat 0, hero's button picks up, continues a tunnel run (19) or
                    // jumps.
                    if (Engine.getStat(0) == 0) {
                        acted = tryPickup() ? true : actionCode == 19 ? chooseApproach() : tryJumpOver();
                    } else if (isInRange() && !hero2.isFacing(this) && hero2.relation == 1) {
                        acted = setAction(57);
                    } else if (!isRecovering()) {
                        // While the sheath bit is pending, an engaged hero2 on the same row makes
                        // hero draw or turn with 74. Otherwise the bit is dropped and the button
                        // acts as outside a fight.
                        if (hasAction(65536)) {
                            if (hero2 != null && isSameRow(hero2) && !hero2.updateByState()) {
                                if (hero2.isFacing(hero) && hero2.relation > 1) {
                                    if (!isFacing(hero2)) {
                                        turnAround(74);
                                        acted = true;
                                    } else {
                                        acted = setAction(74);
                                    }
                                } else {
                                    consumeAction(65536);
                                    acted = tryPickup() ? true : actionCode == 19 ? chooseApproach() : tryJumpOver();
                                }
                            } else {
                                consumeAction(65536);
                                acted = tryPickup() ? true : actionCode == 19 ? chooseApproach() : tryJumpOver();
                            }
                        } else if (hero2 != null && isFacing(hero2) && isSameRow(hero2) && !hero2.updateByState()) {
                            if (hero2.isFacing(hero) && hero2.relation > 1) {
                                if (hero2.kind == 22) {
                                    hero2.setPhase(3);
                                }
                                acted = setAction(74);
                            } else {
                                acted = tryPickup() ? true : actionCode == 19 ? chooseApproach() : tryJumpOver();
                            }
                        } else {
                            acted = tryPickup() ? true : actionCode == 19 ? chooseApproach() : tryJumpOver();
                        }
                    } else {
                        acted = setAction(74);
                    }
                } else if (kind == 22 && isRecovering()) {
                    acted = tryPickup();
                } else {
                    acted = setAction(74);
                }
                result = acted;
                break;
            }
            case 33:
                jumpIntent = arg;
                break;
            case 34: {
                Hero rival;
                // Ending a fight also sends a kind 22 hero2 in guard or walk to 77 and phase 0.
                if (hero2 != null && hero2.kind == 22 && ((rival = hero2).actionCode == 79 || rival.actionCode == 75)) {
                    rival.setAction(77);
                    rival.setPhase(0);
                }
                unlockFlags(Integer.MAX_VALUE);
                result = setAction(77);
                break;
            }
            case 35: {
                boolean moved;
                // Without stat 0 the actor rests in 49, and with no opponent it guards in 75.
                if (Engine.getStat(0) == 0) {
                    moved = setAction(49);
                } else {
                    Hero other;
                    if ((other = hero == this ? hero2 : hero) == null) {
                        moved = setAction(75);
                    } else {
                        int wallTile;
                        // When motion flag 65536 is set and a wall is within the back reach, the
                        // actor slides off it with action 80 over that action's frames.
                        if ((wallTile = findTileHit(0, dir == 1 ? 12 : 4, 0, 1, true)) != -1 && tryCommand(65536)) {
                            setSpeed(((GameActor.unpackX(wallTile) << 4) + (4 * -dir + (dir == -1 ? 16 : 0)) - x << 8)
                                    / frameCountFor(80));
                            moved = setAction(80);
                        } else if (isFacing(other)) {
                            if (this == hero && jumpIntent == 1) {
                                moved = startAttack();
                            } else {
                                // An AI actor returning to guard waits 10 frames after an attack
                                // (57 to 68) and 24 after being hurt (76).
                                if (this != hero) {
                                    if (actionCode >= 57 && actionCode < 69) {
                                        timer = 10;
                                    } else if (actionCode == 76) {
                                        timer = 24;
                                    }
                                }
                                moved = setAction(75);
                            }
                        } else {
                            turnAround(74);
                            moved = true;
                        }
                    }
                }
                result = moved;
                break;
            }
            default:
                break;
        }
        return result;
    }

    public final void fallFromLedge() {
        // For hero with no health, landY is set 176 higher, so landing counts as at least a 176
        // pixel fall.
        landY = y;
        if (this == hero && Engine.getStat(1) <= 0) {
            landY = y - 176;
        }
        if (findLedgeX(48) != -1 && this == hero) {
            // Near a ledge hero keeps a third of its last horizontal motion. Mode 1 drifts 1 pixel
            // per frame, backward for flag 4096, and others keep all of it.
            moveSpeedX = motion[2] / 3;
        } else if (mode == 1) {
            if (tryCommand(4096)) {
                setSpeed(1 * -dir << 8);
            } else {
                setSpeed(1 * dir << 8);
            }
        } else {
            moveSpeedX = motion[2];
        }
        setAction(53);
    }

    /**
     * Leading edge: the right bound facing right, the left bound facing left. backEdgeX is the
     * other one.
     */
    private int frontEdgeX() {
        if (dir == -1) {
            return bounds[0];
        }
        return bounds[2];
    }

    private int backEdgeX() {
        if (dir == -1) {
            return bounds[2];
        }
        return bounds[0];
    }

    final int getHeight() {
        return GameActor.fromY(y);
    }

    /**
     * Returns the first tile between the two x values in the row of rowY whose bit is in mask,
     * packed, or -1. The x values may be given in either order.
     */
    private static int findSolidX(int fromX, int toX, int rowY, int mask) {
        if (toX < fromX) {
            return findSolidX(toX, fromX, rowY, mask);
        }
        int col = fromX / 16;
        int lastCol = toX / 16;
        int row = rowY / 16;
        for (; col <= lastCol; col++) {
            if ((1 << Engine.getTile(col, row) & mask) != 0) {
                return GameActor.packPoint(col, row);
            }
        }
        return -1;
    }

    private int ceilingY() {
        return GameActor.fromY(y) - 96;
    }

    final boolean tryCommand(int mask) {
        if ((moveFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    private int ledgeRow() {
        // Six rows above the bottom bound, matching the 96 pixels used for ceilings.
        return bounds[3] / 16 - 6;
    }

    /**
     * Called with phase 2 when an action ends, 1 when it starts and 0 on each frame it runs, as
     * setAction and updatePhysics do.
     */
    private void onActionEvent(int action, int phase) {
        switch (action) {
            case 6:
                // Action 6 ends by flipping facing, as do 34 and 46.
                if (phase == 2) {
                    dir = -dir;
                    if (this == Engine.player) {
                        Engine.curDir = dir;
                    }
                    applyFacing();
                }
                return;
            case 9:
                prevTargetTile = targetTile;
                if (phase == 2) {
                    // Grab-related actions raise tile flag 1 on their row when they end; 11 raises
                    // flag 2 on the ceiling row.
                    Engine.setTileFlag(y / 16, 1);
                }
                return;
            case 10:
                prevTargetTile = targetTile;
                if (phase == 2) {
                    Engine.setTileFlag(y / 16, 1);
                }
                return;
            case 11:
                if (phase == 2 && targetTile == -1) {
                    int row = (ceilingY() - 8) / 16;
                    int tile = Engine.getTile(x / 16, row);
                    if (tile != -1) {
                        Engine.setTileFlag(row, 2);
                    }
                }
                return;
            case 14:
                if (phase == 2) {
                    Engine.setTileFlag(y / 16, 1);
                }
                return;
            case 25: {
                Sprite weapon = children[2];
                if (phase == 0) {
                    // Carry offsets are read at index (frameIndex + 2) * 2. For example, step 3
                    // reads entries 10 and 11, and x is mirrored when facing left.
                    int index = sprite.frameIndex + 2 << 1;
                    int offsetX = CARRY_OFFSETS[index];
                    short offsetY = CARRY_OFFSETS[index + 1];
                    if (offsetX == 127 && offsetY == 127) {
                        weapon.addFlag(16777216);
                        return;
                    }
                    weapon.clearFlag(16777216);
                    if (dir == -1) {
                        offsetX = -offsetX;
                    }
                    weapon.setPosition(offsetX + x, offsetY + y);
                    if (dir == -1) {
                        weapon.renderFlags |= 1;
                        return;
                    }
                    weapon.renderFlags &= ~1;
                    return;
                }
                if (phase == 1) {
                    // The weapon child is created on entry when missing; it must end up in slot 2
                    // for the reads above.
                    if (weapon == null) {
                        if (Engine.getSheet(18) != null) {
                            Sprite created = newTileEntry();
                            created.startOffset = 18;
                            created.addFlag(16777235);
                            if (sprite.hasClip()) {
                                created.setFlags(64, 112);
                                short[] clip = sprite.clipRect;
                                created.setClipRect(clip[0], clip[1], clip[2], clip[3]);
                            }
                            created.sheet = Engine.getSheet(18);
                            created.setFrame(2);
                            created.setLayer(1);
                        }
                        weapon = children[2];
                    }
                    int frame = weapon.frame;
                    // Re-applies the current frame after -1.
                    weapon.setFrame(-1);
                    weapon.setFrame(frame);
                    return;
                }
                if (phase == 2) {
                    // On exit the weapon's handle is freed and the last child slot cleared, so the
                    // weapon must be the last child.
                    Engine.freeHandle(weapon.offsetX);
                    children[--childCount] = null;
                }
                return;
            }
            case 31:
                // A pending turn (nextMove 50) runs when action 31 ends.
                if (phase == 2 && nextMove == 50) {
                    nextMove = 83;
                    turnAround(50);
                }
                return;
            case 34:
                if (phase == 0) {
                    // Sets back the shared bit that case 11 of runCommand clears when blocked. On
                    // exit, facing flips and blockedDir is rechecked.
                    FRAME_MOTION[34] |= 0x4000;
                }
                if (phase == 2) {
                    dir = -dir;
                    if (this == Engine.player) {
                        Engine.curDir = dir;
                    }
                    applyFacing();
                    updateBlockedDir();
                }
                return;
            case 46:
                if (phase == 0) {
                    targetTile = -1;
                    // During 46 the actor keeps looking for a grab tile behind, up to 32 pixels,
                    // and catches it with action 5.
                    targetTile = hintTile = findTileHit(0, 32, 64, -1, false);
                    if (targetTile != -1 && targetTile != prevTargetTile) {
                        int tile = Engine.getTile(GameActor.unpackX(targetTile), GameActor.unpackY(targetTile));
                        if ((1 << tile & 0x518) != 0 && dir == -1 || (1 << tile & 0xa18) != 0 && dir == 1) {
                            if (!GameActor.isClimbTile(targetTile)) {
                                tryTargetMove(5, 37, -71, true);
                                return;
                            }
                            tryTargetMove(5, 8, -71, true);
                            return;
                        }
                    }
                } else if (phase == 1) {
                    int row = (ceilingY() - 8) / 16;
                    if (Engine.getTile(x / 16, row) != -1) {
                        Engine.setTileFlag(row, 2);
                        return;
                    }
                } else if (phase == 2) {
                    dir = -dir;
                    if (this == Engine.player) {
                        Engine.curDir = dir;
                    }
                    applyFacing();
                }
                return;
            case 49:
                if (phase == 1) {
                    prevTargetTile = -1;
                }
                return;
            case 51:
                if (phase == 0) {
                    // While dying, the actor is pushed right so its left render bound stays at
                    // least 8 pixels past the wall to its left.
                    int wallX = GameActor.findWallLeftX(x, y - 8, 33554432);
                    int overlap;
                    if ((overlap = renderBounds[0] - (wallX + 8)) < 0) {
                        moveByOffset(x - overlap << 8, y << 8);
                    }
                }
                return;
            case 53:
                // At the start of a fall hero looks for a ledge ahead to catch, unless motion flag
                // 0x200 is set or it has no health. The next frames only refresh the hint tile.
                if (phase == 0 && kind == 0 && (moveFlags & 0x200) == 0 && Engine.getStat(1) > 0) {
                    targetTile = -1;
                    targetTile = hintTile = findTileHit(16, 0, 64, -48, true);
                    if (targetTile != -1 && targetTile != prevTargetTile) {
                        if (!GameActor.isClimbTile(targetTile)) {
                            tryTargetMove(5, 37, -71, false);
                            return;
                        }
                        tryTargetMove(5, 8, -71, false);
                        return;
                    }
                } else {
                    if (phase == 1) {
                        hintTile = findTileHit(79, 0, 64, 64, true);
                        return;
                    }
                    if (phase == 2 && kind == 0) {
                        prevTargetTile = -1;
                    }
                }
                return;
            case 54:
                // While falling, the catch is allowed only within 272 pixels of landY.
                if (phase == 0 && kind == 0 && (moveFlags & 0x200) == 0 && Engine.getStat(1) > 0 && y - landY <= 272) {
                    targetTile = -1;
                    targetTile = hintTile = findTileHit(16, 0, 64, -48, true);
                    if (targetTile != -1 && targetTile != prevTargetTile) {
                        if (!GameActor.isClimbTile(targetTile)) {
                            tryTargetMove(5, 37, -71, false);
                            return;
                        }
                        tryTargetMove(5, 8, -71, false);
                        return;
                    }
                    if (facing == 3) {
                        if ((hero.moveFlags & 0x100000) != 0 && Math.abs(x - hero.x) < 36
                                && GameActor.fromY(y) == GameActor.fromY(hero.y)) {
                            // Actors falling onto each other are pushed apart horizontally by
                            // 2048, 8 << 8 on the speed scale.
                            int push = x < hero.x ? 2048 : -2048;
                            hero.moveBy(push, 0);
                            return;
                        }
                        break;
                    }
                    if (this == hero && hero2 != null && Math.abs(x - hero2.x) < 36
                            && GameActor.fromY(y) == GameActor.fromY(hero2.y) && !hero2.updateByState()) {
                        int push = x < hero2.x ? 2048 : -2048;
                        hero2.moveBy(push, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void setSpeed(int speed) {
        // The result equals speed while speed * 24 fits in an int.
        moveSpeedX = speed * 24 / 24;
    }

    private int frameForCode(int code) {
        // Non-zero modes index from code 49, so they only accept codes 49 to 80. For example, mode
        // 1 and code 75 read FRAME_INDEX[1][26], which is 7.
        int index = code;
        if (mode != 0) {
            index = code - 49;
        }
        return FRAME_INDEX[mode][index];
    }

    private void loadFrame(int code) {
        // Swaps in every table for the new action at once. moveFlags then reflects the new action
        // until setAction adjusts it.
        frameData = SHEET[mode];
        hitboxData = FLIP_BUF[mode];
        curFrame = frameForCode(code);
        commandId = FRAME_COMMAND[code];
        pressCommands = FRAME_PRESS[code];
        holdCommands = FRAME_HELD[code];
        moveFlags = FRAME_MOTION[code];
        if (pendingCode != -1) {
            // -33 keeps the current frame and jumps to its last step
            curFrame = pendingCode == -33 ? sprite.frame : pendingCode;
        }
        if (curFrame >= 0) {
            // Flags 28672 are cleared before each new frame. For -33 the step jumps to the last
            // one and flag 8192 is set.
            sprite.clearFlag(28672);
            sprite.setFrame(curFrame);
            if (pendingCode == -33) {
                sprite.frameIndex = sprite.sheet.frameCount(sprite.frame) - 1;
                sprite.addFlag(8192);
            }
        }
        // The override is used once and then cleared.
        pendingCode = -1;
        loadFrameValues();
    }

    /**
     * Starts the motion bookkeeping of updatePhysics on the frame just loaded, so the first
     * step's movement is not lost.
     */
    private void loadFrameValues() {
        lastFrame = sprite.frame;
        lastFrameIndex = sprite.frameIndex;
        lastTick = sprite.tick;
    }

    public final boolean setAction(int code) {
        // 81 is not an action but a request to choose one. It falls if airborne, else runs
        // followUp (guard 75 for facing 3), else tips over or rests.
        if (code == 81) {
            if (GameActor.isAirborne()) {
                fallFromLedge();
            } else if (followUp != 83 && followUp != 49) {
                if (facing == 3) {
                    setAction(75);
                } else {
                    setAction(followUp);
                    followUp = 83;
                }
            } else {
                if (tryEdgeTurn()) {
                    return true;
                }
                setAction(49);
            }
            return true;
        }
        if (code == 49) {
            // Going back to rest forgets any chained move.
            nextMove = 83;
        }
        if (code == 49 && tryEdgeTurn()) {
            return true;
        }
        // The outgoing action gets its exit event before the new tables load. Leaving an action
        // with flag 0x10000000 resets the shared drop timer.
        if (actionCode != 83) {
            if ((moveFlags & 0x10000000) != 0) {
                sharedDropFrames = 0;
            }
            wasSpecial = false;
            if ((moveFlags & 0x20) != 0) {
                wasSpecial = true;
            }
            onActionEvent(actionCode, 2);
        }
        if (COMPAT_MAP[code] != 83) {
            code = COMPAT_MAP[code];
        }
        boolean keepLanding = false;
        // A fall started from a fight, or a continued fall while flag 0x200 is set, keeps flag
        // 0x200, so a mid-fall grab stays off.
        if (code == 53 && isFighting() || code == 54 && (moveFlags & 0x200) != 0) {
            keepLanding = true;
        }
        // Restarting the same code keeps its frame but still resets frameCounter and fires the
        // entry event.
        if (actionCode != code) {
            loadFrame(code);
        }
        if (keepLanding) {
            moveFlags |= 0x200;
        }
        actionCode = code;
        frameCounter = 0;
        // For hero, sizeFlag 0x4000000 follows isFighting, and hero2 gets the same mark only while
        // it is fighting too.
        if (this == hero) {
            if (isFighting()) {
                sizeFlag |= 0x4000000;
                if (hero2 != null && hero2.isFighting()) {
                    if (hero2.isFighting()) {
                        hero2.sizeFlag |= 0x4000000;
                    } else {
                        hero2.sizeFlag &= 0xfbffffff;
                    }
                }
            } else {
                sizeFlag &= 0xfbffffff;
                if (hero2 != null) {
                    hero2.sizeFlag &= 0xfbffffff;
                }
            }
            // hero's jump 11 with no target and a clear front loses flags 0x80 and 0x400000, and
            // always gains flag 8.
            if (actionCode == 11 && targetTile == -1) {
                if (!canStepTo((frontEdgeX() + 20 * dir) / 16, bounds[1] / 16, false) && !isBlocked()) {
                    moveFlags &= ~0x80;
                    moveFlags &= ~0x400000;
                }
                moveFlags |= 8;
            }
            // Falling from a grab (9) without a climb tile stops horizontal motion.
            if (actionCode == 9 && !GameActor.isClimbTile(targetTile)) {
                moveFlags |= 0x80;
                setSpeed(0);
            }
        } else if (!isFighting() && !isFallingAction()) {
            sizeFlag &= ~0x100;
        } else {
            if (isFallingAction() && hero2 != null) {
                hero2.sizeFlag &= 0xfbffffff;
            }
            sizeFlag |= 0x100;
        }
        onActionEvent(actionCode, 1);
        return true;
    }

    private void updatePhysics() {
        motion[2] = 0;
        motion[3] = 0;
        // Flag 67108864 applies friction: speed is zeroed when blocked and scaled by 248/256, so
        // 1000 becomes 968.
        if (tryCommand(67108864)) {
            if (isBlocked()) {
                moveSpeedX = 0;
            }
            moveSpeedX = moveSpeedX * 248 >> 8;
        }
        Camera sheet = sprite.sheet;
        int frameIndex = sprite.frameIndex;
        // The frame's pivot comes from hitboxData, indexed by the frame record's third field.
        int offset = sheet.frameOffset(sprite.frame, frameIndex) * 3;
        if (!sprite.isIdle()) {
            short pivotX = hitboxData[getFrameValue(offset, 2) << 1];
            applyCameraFrame(pivotX, hitboxData[(getFrameValue(offset, 2) << 1) + 1]);
        }
        sprite.renderFlags |= 0x20;
        if (tryCommand(64)) {
            // Flag 64 moves by the animation's per-step offsets; flags 128 and 0x400000 take x or
            // y from moveSpeedX and moveSpeedY instead.
            boolean useAnimX = !tryCommand(128);
            boolean useAnimY = !tryCommand(4194304);
            if (useAnimX || useAnimY) {
                Camera anim = sprite.sheet;
                int frame = sprite.frame;
                int current = sprite.frameIndex;
                int tick = sprite.tick;
                int stepX = 0;
                int pivotX = 0;
                int pivotY = 0;
                int stepY = 0;
                int sumX = 0;
                int sumY = 0;
                if (lastFrame == frame) {
                    // accumulate animation movement since the last update, wrapping past the final step
                    boolean wrapped = false;
                    int from;
                    int to;
                    // A step number lower than last time means the loop wrapped. The sum runs to
                    // the last step and then from 0 to the current one.
                    if (current < lastFrameIndex) {
                        from = lastFrameIndex;
                        to = anim.frameCount(frame) - 1;
                        wrapped = true;
                    } else {
                        from = lastFrameIndex;
                        to = current;
                    }
                    for (int n = from; n <= to; n++) {
                        int length;
                        // Each step's offset is weighted by the part of it that elapsed. For
                        // example, a 4-tick step with 2 ticks elapsed adds half its movement.
                        int elapsed = length = (anim.frameTicks(frame, n) * 24 << 8) / 24 >> 8;
                        int previous = n == 0 ? n : n - 1;
                        if (current == lastFrameIndex) {
                            elapsed = tick - lastTick;
                        } else if (n == current) {
                            elapsed = tick;
                        } else if (n == lastFrameIndex) {
                            elapsed = length - lastTick;
                        }
                        int offsetNow = anim.frameOffset(frame, n) * 3;
                        int offsetPrev = anim.frameOffset(frame, previous) * 3;
                        if (useAnimX) {
                            int base = n == 0 ? 0 : anim.frameDx(frame, previous);
                            stepX = anim.frameDx(frame, n) - base;
                            pivotX = getFrameValue(offsetNow, 0) - getFrameValue(offsetPrev, 0);
                        }
                        if (useAnimY) {
                            int base = n == 0 ? 0 : anim.frameDy(frame, previous);
                            stepY = anim.frameDy(frame, n) - base;
                            pivotY = getFrameValue(offsetNow, 1) - getFrameValue(offsetPrev, 1);
                        }
                        int totalX = stepX + pivotX << 8;
                        int totalY = stepY + pivotY << 8;
                        stepX = totalX * elapsed / length;
                        // Flag 1073741824 applies each step's whole y offset once, when the step
                        // is entered.
                        if (tryCommand(1073741824)) {
                            stepY = n != lastFrameIndex ? totalY : 0;
                        } else {
                            stepY = totalY * elapsed / length;
                        }
                        sumX += stepX;
                        sumY += stepY;
                        if (wrapped && n + 1 > to) {
                            n = -1;
                            to = current;
                            wrapped = false;
                        }
                    }
                    // Animation x is authored facing right, so the sum is multiplied by dir.
                    motion[2] = sumX * dir;
                    motion[3] = sumY;
                }
            }
            if (tryCommand(128)) {
                motion[2] = moveSpeedX;
            }
            if (tryCommand(4194304)) {
                motion[3] = moveSpeedY;
            }
        }
        if (this == hero && Engine.getStat(4) > 0 && (actionCode == 53 || actionCode == 54)) {
            // While stat 4 is set, hero falls slower: x motion 300 becomes 200 and y motion 300
            // becomes 75.
            motion[2] = (motion[2] << 1) / 3;
            motion[3] = motion[3] / 4;
        }
        // Collision settings are rebuilt from motion flags each frame, with a different base for
        // hero.
        status = hero == this ? 512 : 768;
        if (tryCommand(8388608)) {
            status &= ~0x100;
        }
        if (tryCommand(16777216)) {
            status |= 0x100000;
        }
        if ((sizeFlag & 0x1000000) != 0) {
            status |= 0x10;
        }
        if (tryCommand(8)) {
            status |= 0x1000002;
        }
        if (tryCommand(1)) {
            status |= 0x1000005;
        }
        if (!tryCommand(2)) {
            status |= 0x20;
        }
        if (hasMotion()) {
            GameActor.collisionFlags = 0;
            updateCollision();
            // When status has 0x1000000 set and 0x40 clear, the collision offset computed by
            // updateCollision replaces the planned motion.
            boolean useOffset = (status & 0x1000000) != 0 && (status & 0x40) == 0;
            int moveX = useOffset ? GameActor.offsetX : motion[2];
            int moveY = useOffset ? GameActor.offsetY : motion[3];
            GameActor.offsetY = 0;
            GameActor.offsetX = 0;
            moveBy(moveX, moveY);
            if (moveX != 0) {
                blockedDir = 99;
                // Collision bit 4 without bit 0x10 records the direction of travel as blocked.
                if ((GameActor.collisionFlags & 4) != 0 && (GameActor.collisionFlags & 0x10) == 0) {
                    if (tryCommand(4096)) {
                        blockedDir = -dir;
                    } else {
                        blockedDir = dir;
                    }
                }
            }
        }
        if ((moveFlags & 0x10000000) != 0) {
            // The first frame arms 60 frames; when they run out, the actor drops via 9 and lands
            // in 49.
            if (sharedDropFrames == 0) {
                sharedDropFrames = 60;
            } else if (!Engine.isPaused() && --sharedDropFrames == 0) {
                followUp = 49;
                setAction(9);
            }
        }
        boolean handled;
        resolve: {
            // Flag 2 makes the actor fall as soon as it is airborne.
            if ((moveFlags & 2) != 0 && GameActor.isAirborne() && !updateByState()) {
                fallFromLedge();
                handled = true;
            } else if (!isBlocked() && (!hasActiveTarget() || target.facing != 12 || !target.isArmed()) || !tryCommand(16384)) {
                if (hasActiveTarget()) {
                    if (target.facing == 5) {
                        if (target.heightAboveFloor() < 35) {
                            target.setSolid(false);
                            // A low facing-5 object is made non-solid and still blocks when it
                            // lies in front.
                            if (target.x < x && dir == -1 || target.x > x && dir == 1) {
                                blockedDir = dir;
                            } else {
                                blockedDir = 99;
                            }
                        } else if (!target.isSolid()) {
                            // Opponents other than facing 4 stop fighting at a non-solid facing-5
                            // object. hero guards, bumps it back solid with 29, or walks with 55
                            // from rest.
                            if (this != hero && facing != 4) {
                                if (isFighting()) {
                                    setAction(49);
                                }
                            } else if (actionCode != 49 && actionCode != 50) {
                                if (isFighting()) {
                                    setAction(75);
                                } else if (!tryCommand(8192)) {
                                    target.setSolid(true);
                                    setAction(29);
                                }
                            } else {
                                setAction(55);
                            }
                        }
                    } else if (GameActor.isWalkingState(target.facing) && hero2 == target) {
                        if (!updateByState() && !isFighting()) {
                            if (hero2.kind == 22) {
                                short param;
                                // Touching a kind 22 hero2 in phase 0 activates its frame param 2
                                // item once, marked by sizeFlag 0x20000000.
                                if (hero2.combatPhase == 0 && (param = hero2.getFrameParam(2)) != -1 && (hero2.sizeFlag & 0x20000000) == 0) {
                                    hero2.sizeFlag |= 0x20000000;
                                    int item;
                                    if ((item = Engine.findItemIndex(param)) != -1) {
                                        Engine.setItemActive(item, true);
                                    }
                                }
                            } else if (isFacing(hero2) && (moveFlags & 0x10000) != 0) {
                                moveFlags |= 0x80;
                                setSpeed(0);
                            } else if (!isFacing(hero2) && Engine.getStat(0) != 0 && !isRecovering()) {
                                turnAround(74);
                            } else if (Engine.getStat(0) != 0 && !isRecovering() && !tryCommand(256)) {
                                setAction(74);
                            }
                        }
                    } else if (target.facing == 16 && tryCommand(16384) && isFacing(target)) {
                        blockedDir = dir;
                        handled = setAction(29);
                        break resolve;
                    }
                }
                boolean ran = false;
                if (dir == -1 && combatPhase == 1) {
                    // mirror the left and right input nibbles when facing left
                    int high = pendingFlags >> 4 & 0xf;
                    int low = pendingFlags & 0xf;
                    pendingFlags = pendingFlags & ~0xf0 & ~0xf | high | low << 4;
                }
                // The action's own command runs once its animation is idle, and the press and hold
                // tables are skipped that frame.
                if (commandId != -1 && sprite.isIdle()) {
                    ran = runCommand(commandId);
                } else {
                    // Flag 4 ends the action on touching ground. The fall height decides the
                    // outcome and stat 4 cancels it for hero.
                    if ((moveFlags & 4) != 0 && !GameActor.isAirborne()) {
                        int fallHeight = y - landY;
                        if (this == hero) {
                            if (Engine.getStat(4) != 0) {
                                fallHeight = 0;
                            }
                            if (fallHeight >= 176) {
                                Engine.shakeScreen(10);
                            }
                        } else if (mode == 1) {
                            sizeFlag |= 0x10000;
                        }
                        Engine.setTileFlag(y / 16, 1);
                        // hero survives falls under 272 and others under 176. For example, hero
                        // falling 200 shakes the screen, loses 1 with cause 3 and lands in 32 or
                        // followUp.
                        if (fallHeight < 272 && (this == hero || fallHeight < 176)) {
                            updateBlockedDir();
                            if (facing == 3) {
                                if (isFacing(hero)) {
                                    setAction(75);
                                } else {
                                    setAction(49);
                                }
                            } else {
                                if (fallHeight >= 176) {
                                    setMotionOffsets(1, 3);
                                    if (this == hero) {
                                        Engine.playSound(19);
                                    }
                                } else if (this == hero) {
                                    Engine.playSound(20);
                                }
                                if (!updateByState()) {
                                    if (!isBlocked() && nextMove != 83) {
                                        if (followUp != 83) {
                                            setAction(followUp);
                                            followUp = 83;
                                        } else {
                                            setAction(32);
                                        }
                                    } else if (followUp != 83) {
                                        setAction(followUp);
                                        followUp = 83;
                                    } else {
                                        setAction(32);
                                    }
                                }
                            }
                        } else {
                            // Longer falls kill with death column 3. mode 3 also posts Engine
                            // action 6 and queues its frame param 2.
                            setZOrder(DEATH_FRAMES[mode][3]);
                            if (mode == 3) {
                                Engine.postAction(this, -1, 6);
                                short param;
                                if ((param = getFrameParam(2)) > 0) {
                                    Engine.queueAction(null, param, 6);
                                }
                            } else if (this == hero) {
                                Engine.playSound(19);
                            }
                        }
                    }
                    if (pressCommands != null) {
                        int length = pressCommands.length;
                        for (int n = 0; n < length; n += 2) {
                            int mask = pressCommands[n];
                            int next = pressCommands[n + 1];
                            if (hasPending(mask)) {
                                // A matched press consumes one queued script entry before running.
                                advanceQueueHead();
                                ran = runCommand(next);
                                break;
                            }
                        }
                    }
                    if (holdCommands != null) {
                        int length = holdCommands.length;
                        for (int n = 0; n < length; n += 2) {
                            int mask = holdCommands[n];
                            int next = holdCommands[n + 1];
                            // A hold pair runs when none of its bits are pending. It runs after
                            // the press table and sets the final ran value.
                            if ((~pendingFlags & mask) == mask) {
                                ran = runCommand(next);
                                break;
                            }
                        }
                    }
                    // At rest in phase 2, a queued entry that ran nothing is skipped so the queue
                    // cannot stall.
                    if (!ran && combatPhase == 2 && actionCode == 49 && hasQueued()) {
                        advanceQueueHead();
                    }
                }
                handled = ran;
            } else if (GameActor.isAirborne()) {
                fallFromLedge();
                handled = true;
            } else if (!isFighting() && (this == hero || facing == 4)) {
                if (hasActiveTarget() && target.facing == 12 && !isFacing(target)) {
                    handled = false;
                } else {
                    setAction(29);
                    handled = true;
                }
            } else {
                setAction(75);
                handled = true;
            }
        }
        // When a new action started, this frame's bookkeeping is skipped, because setAction
        // already reset counters and loadFrameValues set the last values.
        if (handled) {
            return;
        }
        onActionEvent(actionCode, 0);
        frameCounter++;
        framesSinceTurn++;
        lastFrame = sprite.frame;
        lastFrameIndex = sprite.frameIndex;
        lastTick = sprite.tick;
    }

    private int frameCountFor(int code) {
        // Frame length in the sheet for the action's frame in this mode; speeds are divided by it.
        int frame = frameForCode(code);
        return sprite.sheet.frameDuration(frame);
    }

    /**
     * Reads four pairs of files, 0/1 through 6/7, into SHEET and FLIP_BUF slots 0 to 3, then file
     * 8 into CARRY_OFFSETS. Counts and values are little-endian 16-bit.
     */
    public static void loadSpriteTables(int level) {
        SHEET = new short[4][];
        FLIP_BUF = new short[4][];
        int file = 0;
        try {
            for (; file < 8; file += 2) {
                int slot = file >> 1;
                byte[] data = Engine.loadBytes(file);
                int pos = 2;
                // For example, bytes 0x10, 0x01 give count 272 and 816 shorts, 3 per entry.
                short count = (short) (data[0] & 0xff | (data[1] & 0xff) << 8);
                int size;
                short[] table = new short[size = count * 3];
                for (int n = 0; n < size; n++) {
                    table[n] = (short) (data[pos++] & 0xff | (data[pos++] & 0xff) << 8);
                }
                SHEET[slot] = table;
                byte[] flipData = Engine.loadBytes(file + 1);
                int flipPos = 2;
                int flipSize;
                // The pivot file's count is doubled, one x and one y per pivot.
                short[] flipTable = new short[flipSize = (short) (flipData[0] & 0xff | (flipData[1] & 0xff) << 8) << 1];
                for (int n = 0; n < flipSize; n++) {
                    flipTable[n] = (short) (flipData[flipPos++] & 0xff | (flipData[flipPos++] & 0xff) << 8);
                }
                FLIP_BUF[slot] = flipTable;
            }
            byte[] offsets = Engine.loadBytes(8);
            int pos = 0;
            int length;
            // The carry file has no count and is read as shorts to its end.
            short[] table = new short[(length = offsets.length) >> 1];
            int n = 0;
            while (pos < length) {
                table[n] = (short) (offsets[pos++] & 0xff | (offsets[pos++] & 0xff) << 8);
                n++;
            }
            CARRY_OFFSETS = table;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private int getFrameValue(int index, int field) {
        // index is a frame record offset, 3 shorts per record; field 0 and 1 are the x and y
        // pivots and 2 the pivot index.
        return frameData[index + field];
    }
}
