/*
 * Drives placed level objects. Each actor is built from a level record plus a twelve-int row of
 * actorTemplates chosen by kind, and update() then runs once per frame, dispatching on facing to a
 * per-behaviour block. Most blocks first hand the shared states (idle 3 and 4, animation wait 5,
 * path following 8 and 9) to updateByState, then switch on state, with case 0 as one-time setup.
 * Movement runs through updateMotion, which integrates the 8.8 fixed-point motion array, clips it
 * in updateCollision against tile flags and other actors through the static offsetX, offsetY and
 * collisionFlags, and applies it with moveBy. Actors claim map cells through a shared pool of 90
 * overlay slots, filled by scanColumnsAt and released by scanRows, while static tables loaded from
 * level data supply script keys and path waypoints. init() and clearTiles() must run before any
 * actor touches the static scratch arrays or the slot pool.
 */
package game4;

public class GameActor {

   /**
    * Sprites owned by the actor. The array length comes from template parameter 0 and only the
    * first childCount entries are filled. Entry 0 is also held in sprite, and behaviour code
    * checks children.length > 1 before adding glows, shadows, hints or warnings.
    */
   protected Sprite[] children;

   /**
    * Number of filled entries in children; newTileEntry appends at this index and reset frees the
    * render handle of each counted child.
    */
   protected int childCount;

   /**
    * Main sprite, set by the first newTileEntry call; frames, clipping, positions and drawing all
    * go through it.
    */
   protected Sprite sprite;

   protected static short[] tempRect;

   public int index;

   /**
    * drawSprite draws nothing while this is above zero; reset puts it back to 3.
    */
   public int drawDelay = 3;

   /**
    * Pixel position of the anchor, which the box treats as its bottom centre; with motion present
    * it mirrors motion[4] >> 8 and motion[5] >> 8.
    */
   public int x;

   public int y;

   /**
    * Collision box as left, top, right, bottom in world pixels; moveBy shifts it by the same
    * whole-pixel change as x and y, and applyCameraFrame resizes it around its bottom centre.
    */
   public short[] bounds;

   /**
    * Separate drawing box used when not null; getRenderBounds and the dirty rectangle in
    * drawSprite fall back to bounds otherwise.
    */
   public short[] renderBounds;

   /**
    * Ten ints of 8.8 fixed-point motion: [0] and [1] acceleration, [2] and [3] velocity, [4] and
    * [5] position, [6] and [7] the x velocity limits, [8] and [9] the y velocity limits set by
    * setMotionOffsets. Only allocated for flag 0x400000 in readFrameData.
    */
   public int[] motion;

   /**
    * Behaviour bits from the record and template. As read here: bit 4 allows drawing, 0x8000 clear
    * means solid, 0x200000 means cells are claimed, 0x400000 allocates motion, 0x4000000 and
    * 0x8000000 clamp the position in moveBy, 0x20000 recomputes renderBounds each frame, 0x400
    * draws in screen coordinates and 0x2000 adds a dirty rectangle.
    */
   public int sizeFlag;

   /**
    * Whether the player's test point was inside the trigger box on the previous frame, so facing
    * 14 can fire on entering or leaving rather than on every frame.
    */
   private boolean hit;

   /**
    * Second value of the level record; passed to Engine.adjustFlags and compared against
    * lastHitDir, so an actor is not clipped sideways against one sharing this value after a
    * vertical hit.
    */
   public int dirX;

   /**
    * Row of kindParamTable that selects this actor's template; kindParamTable has 56 entries, so
    * kinds 0 to 55 are valid.
    */
   public int kind;

   /**
    * Template parameter 7; update switches on it to choose the behaviour block, and several
    * helpers test it for particular values.
    */
   public int facing;

   /**
    * For path followers, the actorTable record index of the current waypoint; for linked actors,
    * the mode given by attachTo, which moveDown compares with 1 and moveUp with 0.
    */
   private int pendingState;

   /**
    * Render layer handed to Engine.addRenderEntry by setZOrder; facing 14 in mode 3 reuses it to
    * hold the required-items mask passed to Engine.hasItems.
    */
   public int zOrder;

   /**
    * Render entry handle from the last setZOrder, or -1 when there is none; clearChildren removes
    * child entries while it is -1 and restores them otherwise.
    */
   public int lastZ;

   /**
    * Record values from index 7 on, copied by readFrameData; each behaviour reads them by
    * position, and some entries are replaced by table indices through setFrameParam.
    */
   private short[] extraParams;

   /**
    * Behaviour state: 0 runs one-time setup, 3 and 4 are idle, 5 waits for an animation, 8 and 9
    * follow a path, and other values belong to one facing.
    */
   public int state;

   /**
    * State entered when the state 5 animation goes idle, or when the state 14 countdown of facing
    * 8 reaches zero.
    */
   private int nextState;

   /**
    * Frame countdown. Millisecond values become frames by (ms * 24 + 500) / 1000, so 1000 ms gives
    * 24 frames and 20 ms rounds to 0. Facing 7 instead keeps its sliding y here in 8.8 fixed
    * point.
    */
   public int timer;

   /**
    * Per-behaviour scratch: an effect handle for facing 2, a step speed for facings 5 and 7, the
    * ground-ahead flag for facing 8, an action mask for facing 14 mode 3, and the fired flag for
    * kinds 8 and 12.
    */
   protected int stateValue;

   /**
    * Bit 1 records that settleBounds widened the left edge by 8 pixels and bit 2 the right edge;
    * restoreBounds2 undoes exactly those widenings.
    */
   private int pendingMoveX;

   /**
    * Action bits set by addAction and taken by consumeAction; maskActionFlags at the end of update
    * keeps only 0x10000, so other actions last for one update.
    */
   private int actionFlags;

   /**
    * Horizontal move allowed by the last updateCollision, in 8.8 fixed point. It is static and
    * shared by every actor, so it must be read right after the call, as updateMotion does.
    */
   protected static int offsetX;

   protected static int offsetY;

   /**
    * Box as it stood when collision was last tested; other actors read it as b.prevBounds in their
    * own updateCollision, and overlaps refreshes it from bounds.
    */
   private short[] prevBounds;

   /**
    * Collision behaviour bits: 0x1000000 enables updateCollision, 2 and 4 enable wall and floor
    * tests, 1 probes below a resting actor, 0x100 and 0x200 enable hero and actor tests, 0x100000
    * forces the actor search, 0x40 uses raw velocity, and 0x10 makes this actor an obstacle for
    * others.
    */
   protected int status;

   /**
    * Result bits of the last updateCollision: 1 probe, 2 probe found nothing, 4 wall, 8 floor or
    * ceiling tile in the actor's column, 0x10 and 0x20 horizontal and vertical actor hits,
    * 0x100000 floor hit while moving down. Static, so read before another actor collides.
    */
   protected static int collisionFlags;

   /**
    * dirX of the actor that stopped vertical movement in the current pass, or -1.
    */
   private static int lastHitDir;

   /**
    * Last blocking actor found by updateCollision, the hero carrying a pickup, or the controller
    * that linked this actor through attachTo.
    */
   protected GameActor target;

   private static int[] tileActorList;

   private static int[] boundsCopy;

   /**
    * Proposed box after the move; tile and actor clipping pull its leading edges back.
    */
   private static short[] tmpBounds;

   /**
    * Clamp box used by moveBy under sizeFlag 0x8000000, built by copyFrameBox from x, y, width and
    * height.
    */
   public static short[] frameBox;

   /**
    * Set by the constructor; code casts an actor to Hero only when this is false.
    */
   protected boolean inactive;

   /**
    * Position in Engine.actors where the next findTarget call resumes.
    */
   private static int scanIndex;

   /**
    * Per edge index 0 to 3: 1 for the left and top edges, 0 for the right and bottom, so a leading
    * edge snaps to the far side of a blocking tile.
    */
   private static final short[] flagsTable = { 1, 1, 0, 0 };

   /**
    * Slot pool data, three shorts per slot: the tile value, the owning actor's index, and the map
    * tile the cell held when claimed.
    */
   private static short[] landingParams;

   /**
    * Per slot, the base offset of its triple in landingParams, or 255 (stored as byte -1) when the
    * slot is free.
    */
   private static byte[] drawBuffer;

   /**
    * Number of slots in use; claiming increments it and scanRows decrements it.
    */
   private static int tileCount;

   /**
    * Trap state that switches facing 12 to its second set of animation frames and loop mode.
    */
   private boolean alerted;

   /**
    * The facing 15 actor currently offered to a hero for pickup; cleared when that hero leaves or
    * the item is used.
    */
   public static GameActor pickupItem = null;

   /**
    * Records of five shorts each, read little-endian from the level data.
    */
   private static short[] stateTable = null;

   /**
    * Number of records added to stateTable, which holds five shorts each: a key matched by
    * findStateIndex, then four values copied by loadStateValues.
    */
   private static int stateCount;

   /**
    * Fields 1 to 4 of the record last passed to loadStateValues.
    */
   public static short[] stateValues = new short[4];

   /**
    * Waypoint records of six shorts: [0] key, [1] x, [2] y, [3] next link (a record index after
    * remapActorLinks, -1 for none), [4] type, where 1 waits, and [5] the wait in milliseconds.
    */
   private static short[] actorTable = null;

   /**
    * Number of records loaded into actorTable.
    */
   private static int actorCount;

   /**
    * Copy of the actorTable record last passed to loadActorValues; the path code reads it after
    * every load.
    */
   private static int[] actorValues = new int[6];

   /**
    * Path settings: [0] acceleration, [1] top speed, [2] moving frame, [3] waiting frame, [4]
    * final frame and [5] final state. applyMoveTarget drops the array when the path ends.
    */
   private short[] moveParams;

   /**
    * Twelve ints per kind, starting at kindParamTable[kind]. As read here: 0 sprite count, 1 save
    * mode, 2 placement flags, 5 sheet, 6 layer, 7 facing, 8 and 9 width and height, 10 flag bits
    * and 11 render layer.
    */
   private static int[] actorTemplates = { 3, 0, 0, 120, 144, 1572864, 0, 0, 43, 44, 13770752, 14, 0, 0, 0, 120, 144,
         -1, -1, 14, -2, -2, 1048576, 0, 0, 0, 0, 120, 144, -1, -1, 14, -2, -2, 1048576, 0, 0, 0, 0, 120, 144, -1, -1,
         10, 0, 0, 0, 0, 3, 0, 2, 120, 144, 8, -1, 5, 34, 60, 1048576, 9, 2, 1, 3, 120, 144, 12, -1, 13, 48, 17,
         1181696, 9, 2, 1, 3, 120, 144, 12, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 144, 12, -1, 13, 48, 17, 1181696,
         9, 2, 1, 3, 120, 144, 12, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 144, 17, -1, 13, 48, 17, 1181696, 9, 2, 1,
         3, 120, 144, 17, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 144, 17, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120,
         144, 17, -1, 13, 48, 17, 1181696, 9, 2, 0, 3, 120, 144, 10, -1, 11, 48, 17, 1181696, 9, 1, 1, 3, 120, 144, 12,
         -1, 8, 48, 17, 5898240, 9, 1, 1, 3, 120, 144, 12, -1, 8, 48, 17, 5898240, 9, 2, 1, 3, 120, 144, 12, -1, 8,
         48, 17, 5898240, 9, 1, 0, 0, 120, 144, 14, -1, 1, -1, -1, 2048, 10, 1, 2, 0, 120, 144, 5, 0, 3, -1, -1,
         22159360, 13, 1, 2, 0, 120, 144, 5, 1, 3, -1, -1, 22159360, 13, 1, 2, 0, 120, 144, 5, 2, 3, -1, -1,
         22159360, 13, 1, 2, 0, 120, 144, 5, 3, 3, -1, -1, 22159360, 13, 1, 2, 0, 120, 144, 1572864, 1, 4, -1, -1,
         22159360, 13, 3, 0, 2, 120, 144, 16, -1, 5, 34, 60, 1048576, 9, 2, 0, 0, 120, 144, 2, -1, 2, -1, -1,
         4726784, 12, 1, 1, 3, 120, 144, 17, -1, 8, 48, 17, 5898240, 9, 1, 1, 3, 120, 144, 17, -1, 8, 48, 17,
         5898240, 9, 2, 0, 6, 120, 144, 11, -1, 12, 12, 60, 1050624, 15, 2, 0, 3, 120, 144, 18, 1, 15, 72, 49,
         1058816, 18, 2, 0, 3, 120, 144, 18, 1, 15, 72, 49, 1058816, 18, 2, 0, 3, 120, 144, 18, 2, 15, 48, 49,
         1058816, 18, 2, 0, 3, 120, 144, 18, 0, 15, 72, 49, 1058816, 18, 2, 0, 3, 120, 144, 18, 0, 15, 72, 49,
         1058816, 18, 1, 1, 0, 120, 144, 6, -1, 3, -1, -1, 22159360, 13, 1, 0, 0, 120, 144, 19, -1, 1, -1, -1, 2048,
         4, 2, 1, 0, 120, 144, 9, -1, 7, -1, -1, 1048576, 9, 1, 1, 0, 120, 144, 7, -1, 3, -1, -1, 22159360, 13, 1, 0,
         0, 120, 144, 24, -1, 1, -1, -1, 0, 15, 2, 0, 3, 120, 144, 23, -1, 15, 48, 17, 1050624, 18, 2, 1, 3, 120,
         144, 17, -1, 8, 48, 17, 5898240, 9, 1, 0, 0, 120, 144, 25, -1, 16, -1, -1, 17827840, 4, 1, 0, 0, 120, 144,
         26, -1, 1, -1, -1, 2048, 13, 1, 0, 0, 120, 144, 27, -1, 1, -1, -1, 2048, 4, 1, 0, 0, 120, 144, 28, -1, 1,
         -1, -1, 2048, 13, 1, 0, 3, 120, 144, 13, -1, 9, 48, 17, 5898240, 9, 1, 0, 0, 120, 144, 29, 0, 6, -1, -1,
         2048, 10, 1, 0, 0, 120, 144, 29, 1, 6, -1, -1, 2048, 4, 3, 0, 0, 120, 144, 16, -1, 5, 12, 60, 1048576, 9, 1,
         1, 3, 120, 144, 12, -1, 8, 48, 17, 5898240, 9, 1, 1, 3, 120, 144, 17, -1, 8, 48, 17, 5898240, 9, 1, 0, 3,
         120, 144, 30, -1, 15, 48, 17, 1050624, 18, 2, 0, 1, 120, 144, 10, -1, 11, 48, 17, 1050624, 9, 1, 1, 3, 120,
         144, 12, -1, 8, 48, 17, 5898240, 9, 1, 1, 3, 120, 144, 17, -1, 8, 48, 17, 5898240, 9, 3, 0, 2, 120, 144, 16,
         -1, 5, 34, 60, 1048576, 9, 0, 0, 0, 120, 144, -1, -1, 14, -2, -2, 1048576, 0 };

   /**
    * Start offset of each kind's record in actorTemplates.
    */
   private static int[] kindParamTable = { 0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 168, 180, 192,
         204, 216, 228, 240, 252, 264, 276, 288, 300, 312, 324, 336, 348, 360, 372, 384, 396, 408, 420, 432, 444, 456,
         468, 480, 492, 504, 516, 528, 540, 552, 564, 576, 588, 600, 612, 624, 636, 648, 660 };

   /**
    * Allocates the static scratch arrays. The slot pool is made only on the first call, so later
    * calls keep it; scanColumnsAt looks for entries of 255, so slots become usable only after
    * clearTiles, since a fresh array holds zeros.
    */
   static void init() {
      tempRect = new short[4];
      tileActorList = new int[4];
      boundsCopy = new int[4];
      tmpBounds = new short[4];
      frameBox = new short[4];
      if (landingParams == null) {
         landingParams = new short[270];
         drawBuffer = new byte[90];
      }
      tileCount = 0;
   }

   /**
    * A new actor starts with a zero box, no render entry and inactive set; readFrameData then
    * sizes and places it.
    */
   public GameActor() {
      bounds = new short[4];
      prevBounds = new short[4];
      inactive = true;
      lastZ = -1;
      pendingMoveX = 0;
   }

   /**
    * Resizes the box to the current frame's width and height around its bottom centre, using the
    * rectangle that Engine.setFrameRect leaves in Engine.frameRect.
    */
   private void restoreBounds() {
      Engine.setFrameRect(sprite.sheet, sprite.frame);
      applyCameraFrame(Engine.frameRect[2], Engine.frameRect[3]);
   }

   /**
    * Replaces the box outright with the rectangle of the given frame offset by x and y, so unlike
    * applyCameraFrame it also moves the bottom edge.
    */
   private void applyCameraPosition(Camera animation, int frame, int step) {
      Engine.setFrameRect(animation, frame, step);
      bounds[0] = (short) (x + Engine.frameRect[0]);
      bounds[1] = (short) (y + Engine.frameRect[1]);
      bounds[2] = (short) (bounds[0] + Engine.frameRect[2]);
      bounds[3] = (short) (bounds[1] + Engine.frameRect[3]);
   }

   /**
    * Initialises the actor from its record in the level data
    */
   final void readFrameData(short[] params, int length, int offset) {
      // Record layout as read here: [0] kind, [1] dirX, [2] and [3] position, [5] starting frame,
      // [6] flag bits, and [7] onward the extra parameters.
      kind = params[offset];
      dirX = params[offset + 1];
      sizeFlag = 0;
      // Only the low 16 bits of the record flags are kept before template parameter 10 is ORed in;
      // kind 0 then also gets bits 2 and 4, and bit 4 is what drawSprite needs.
      sizeFlag |= params[offset + 6] & 0xFFFF;
      sizeFlag |= getParam(10);
      sizeFlag = Engine.adjustFlags(dirX, sizeFlag);
      if (kind == 0) {
         sizeFlag |= 2;
         sizeFlag |= 4;
      }
      facing = getParam(7);
      // Motion must exist before moveByOffset below, so the position lands in motion[4] and
      // motion[5] as well as in x and y.
      if ((sizeFlag & 0x400000) != 0) {
         if (!this.hasMotion()) {
            motion = new int[10];
         }
      }

      // On a fresh zero box this centres the box on the origin with its bottom at 0: width 48 and
      // height 17 give (-24, -17, 24, 0), which moveByOffset then carries to the record position.
      applyCameraFrame(getParam(8), getParam(9));

      int destX = params[offset + 2], destY = params[offset + 3], moveFlags = getParam(2);

      // Template parameter 2 picks the placement: bit 1 snaps x to a 48-pixel cell centre with
      // fromX, bit 4 snaps x shifted by 24 so it lands on a cell edge, and bit 2 lifts y by 48 and
      // snaps it to a 96-pixel cell bottom.
      if ((moveFlags & 1) != 0) {
         destX = fromX(destX);
      } else if ((moveFlags & 4) != 0) {
         destX = fromX(destX + 24) - 24;
      }
      if ((moveFlags & 2) != 0) {
         destY = fromY(destY - 48);
      }
      // Positions are pixels, so they are shifted into 8.8 fixed point for moveByOffset.
      moveByOffset(destX << 8, destY << 8);

      int sprites = getParam(0);
      children = new Sprite[sprites];
      // With no sprite slots, sprite stays null and no frame is set; drawSprite returns early for
      // such an actor.
      if (sprites > 0) {
         newTileEntry();
         sprite.setFrame(params[offset + 5]);
      }
      zOrder = getParam(11);

      // Record entries past the first seven become extraParams; a record of seven or fewer values
      // leaves extraParams null.
      int numparams = length - 7;
      if (numparams > 0) {
         extraParams = new short[numparams];
         for (int n = 0; n < numparams; n++) {
            extraParams[n] = params[offset + 7 + n];
         }
      }
      // Flag 0x1000000 gives status 0x10, which findTarget requires before it treats the actor as
      // an obstacle.
      if ((sizeFlag & 0x1000000) != 0) {
         status |= 0x10;
      }
      state = 0;
   }

   /**
    * Reset the object
    */
   final void reset() {
      // Returns the actor to its constructed state so it can be reused for another record.
      drawDelay = 3;
      status = 0;
      x = 0;
      y = 0;
      bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
      renderBounds = null;
      motion = null;
      sizeFlag = 0;
      extraParams = null;
      timer = 0;
      stateValue = 0;
      state = 0;
      nextState = 0;
      actionFlags = 0;
      index = -1;
      lastZ = -1;
      // Each child's offsetX holds a handle that goes back to Engine.freeHandle before the
      // reference is dropped.
      for (int i = 0; i < childCount; i++) {
         Engine.freeHandle(children[i].offsetX);
         children[i] = null;
      }
      sprite = null;
      children = null;
      childCount = 0;
      hit = false;
      pendingMoveX = 0;
   }

   /**
    * Load an appropriate frame for the object from the object file and set the
    * bounds accordingly
    */
   final void loadSpriteFrame() {
      int frame;
      // A template sheet id below zero keeps the current sheet.
      if ((frame = getParam(5)) >= 0) {
         sprite.sheet = Engine.getSheet(frame);
      }
      // A template height of -1 leaves the box with top 1 and bottom 0 after readFrameData, so
      // getHeight is -1 and the frame's own size is used instead.
      if (getWidth() == -1 || getHeight() == -1) {
         restoreBounds();
      }
   }

   /**
    * Snaps x to the centre of a 48-pixel cell measured from Engine.fromX(x). If that returns 0 for
    * x = 100, then 100 * 256 / 48 = 533, >> 8 gives cell 2, and the result is 2 * 48 + 24 = 120.
    */
   public static int fromX(int x) {
      int col = Engine.fromX(x);
      return ((x - col << 8) / 48 >> 8) * 48 + (col + 24);
   }

   /**
    * Snaps y to the bottom of a 96-pixel cell measured from Engine.fromY(y). If that returns 0 for
    * y = 100, then 100 * 256 / 96 = 266, >> 8 gives cell 1, and the result is (1 + 1) * 96 = 192.
    */
   public static int fromY(int y) {
      int row = Engine.fromY(y);
      return (((y - row << 8) / 96 >> 8) + 1) * 96 + row;
   }

   final void setStateFour() {
      state = 4;
   }

   /**
    * Reads template parameter param of this actor's kind; kind must be within the 56 rows of
    * kindParamTable.
    */
   final int getParam(int param) {
      return actorTemplates[kindParamTable[kind] + param];
   }

   static int getParamAt(int actorKind, int param) {
      return actorTemplates[kindParamTable[actorKind] + param];
   }

   final short getFrameParam(int param) {
      // extraParams is null for records with no extra values, so only behaviours whose records
      // carry them may call this.
      return extraParams[param];
   }

   private void setFrameParam(int param, int val) {
      extraParams[param] = (short) val;
   }

   protected final boolean hasMotion() {
      return motion != null ? true : false;
   }

   /**
    * Moves by an 8.8 fixed-point delta. With motion the fraction accumulates in motion[4] and
    * motion[5]; x and y take the whole pixels.
    */
   public final void moveBy(int dx, int dy) {
      int oldX = x, oldY = y;
      if (hasMotion()) {
         motion[4] += dx;
         motion[5] += dy;
         x = motion[4] >> 8;
         y = motion[5] >> 8;
         // Flag 0x8000000 clamps the position to frameBox and 0x4000000 to the tile area or the
         // world; x stays half a width from each side and y, the box bottom, stays between top
         // plus height and the bottom, so the whole box remains inside.
         if ((sizeFlag & 0x4000000) != 0 || (sizeFlag & 0x8000000) != 0) {
            int halfW = getWidth() >> 1;
            // Half width is at least 16, so a narrow actor is still held 16 pixels from the left
            // and right limits.
            halfW = halfW < 16 ? 16 : halfW;
            int height = getHeight();
            int posX = x, posY = y;
            if ((sizeFlag & 0x8000000) != 0) {
               posX = Engine.clamp(x, frameBox[0] + halfW, frameBox[2] - halfW);
               posY = Engine.clamp(y, frameBox[1] + height, frameBox[3]);
            } else if ((sizeFlag & 0x4000000) != 0) {
               // Active actors other than the player are held inside the tile area returned for
               // their position; the player and inactive actors use the world bounds.
               if (!inactive && this != Engine.player) {
                  short[] bbox = Engine.tileBoundsAt(x, y);
                  posX = Engine.clamp(x, bbox[0] + halfW, bbox[2] - halfW);
                  posY = Engine.clamp(y, bbox[1] + height, bbox[3]);
               } else {
                  posX = Engine.clamp(x, Engine.worldBounds[0] + halfW, Engine.worldBounds[2] - halfW);
                  posY = Engine.clamp(y, Engine.worldBounds[1] + height, Engine.worldBounds[3]);
               }
            }
            // Clamped values are written back to motion so the next fractional step starts from
            // the limit.
            if (posX != x) {
               motion[4] = (x = posX) << 8;
            }
            if (posY != y) {
               motion[5] = (y = posY) << 8;
            }
         }
      } else {
         // Without motion the fraction is dropped on each call: dx of 384 moves one pixel and the
         // remaining 128 is lost.
         x += (dx >> 8);
         y += (dy >> 8);
      }
      // The box moves by the whole-pixel change only, so its size is unchanged here.
      if (oldX != x || oldY != y) {
         short[] localBounds = bounds;
         localBounds[0] += (short) (x - oldX);
         localBounds[1] += (short) (y - oldY);
         localBounds[2] += (short) (x - oldX);
         localBounds[3] += (short) (y - oldY);
      }
   }

   /**
    * Places the actor at (dx, dy) in 8.8 fixed point rather than moving by them: it moves by minus
    * the current position, then by the target, and the box follows both steps. Without motion, (x
    * << 8) >> 8 is exact, so no fraction is lost.
    */
   protected final void moveByOffset(int dx, int dy) {
      int curX = hasMotion() ? motion[4] : (x << 8);
      int curY = hasMotion() ? motion[5] : (y << 8);
      moveBy(-curX, -curY);
      moveBy(dx, dy);
   }

   private void setMotionOffsets(int ox, int oy) {
      motion[8] = ox;
      motion[9] = oy;
   }

   /**
    * Returns successive overlapping obstacles for updateCollision: the hero when status 0x100 is
    * set, otherwise actors with status 0x10 when 0x200 is set. first restarts the scan from actor
    * 0.
    */
   private GameActor findTarget(boolean first, short[] bbox) {
      if (first) {
         scanIndex = 0;
      }
      // The hero is checked on every call, and updateCollision stops asking once the hero is
      // returned, so an overlapping hero hides other actors for that pass.
      if ((status & 0x100) != 0 && ((GameActor) Hero.hero).overlaps(bbox)) {
         return Hero.hero;
      }
      if ((status & 0x200) != 0) {
         // scanIndex carries across calls, so each later call resumes after the last actor
         // returned.
         while (scanIndex < Engine.actorCount) {
            GameActor a = Engine.actors[scanIndex++];
            if (a != null && a != this && (a.status & 0x10) != 0 && a.overlaps(bbox)) {
               return a;
            }
         }
      }
      return null;
   }

   private void copyBounds(short[] dst) {
      dst[0] = bounds[0];
      dst[1] = bounds[1];
      dst[2] = bounds[2];
      dst[3] = bounds[3];
   }

   /**
    * Clips the pending motion against solid tiles and other actors and stores
    * the allowed movement in offsetX and offsetY
    */
   protected final void updateCollision() {
      // Clipping runs only for actors with status 0x1000000.
      if ((status & 0x1000000) != 0) {
         // target is kept only for an active actor while the player's tryCommand(134217728)
         // succeeds; otherwise it is cleared before obstacles are searched again.
         if (inactive || !Engine.player.tryCommand(134217728)) {
            target = null;
         }
         offsetX = 0;
         offsetY = 0;

         // prevBounds becomes this frame's starting box; other actors read it as b.prevBounds
         // during their own pass.
         copyBounds(prevBounds);

         collisionFlags = 0;

         // A box with zero width or height skips all clipping, and the tail below then passes the
         // raw velocity through.
         if (prevBounds[0] != prevBounds[2] && prevBounds[1] != prevBounds[3]) {
            int vx = motion[2], vy = motion[3];

            // A resting actor still probes a few pixels below itself
            if (motion[3] == 0 && (status & 1) != 0) {
               // Bit 1 marks the probe; 3072 in 8.8 fixed point is 12 pixels down.
               collisionFlags |= 1;
               vy = 3072;
            }

            // ex is the leading x edge, right (2) when moving right or still and left (0) when
            // moving left; ey is the bottom (3) or the top (1) in the same way.
            int ex = vx >= 0 ? 2 : 0;
            int ey = vy >= 0 ? 3 : 1;

            // Only whole pixels are probed: a speed below 256 gives a step of 0 on that axis.
            int colX = Math.abs(vx) >> 8, colY = Math.abs(vy) >> 8;

            if (ex == 0) {
               colX = -colX;
            }

            if (ey == 1) {
               colY = -colY;
            }

            // tmpBounds is the proposed box, with only the two leading edges advanced.
            System.arraycopy(prevBounds, 0, tmpBounds, 0, 4);
            tmpBounds[ex] += colX;
            tmpBounds[ey] += colY;

            // Status bit 2 enables wall tests and bit 4 floor and ceiling tests.
            if ((status & 6) != 0) {
               int hits = 0;
               if (tmpBounds[ex] != prevBounds[ex] || tmpBounds[ey] != prevBounds[ey]) {
                  // The walk covers 16-pixel cells from the trailing edges to the new leading
                  // edges. Box (32, 0, 48, 32) moving 4 right and 3 down gives tmpBounds (32, 0,
                  // 52, 35), columns 2 to 3 and rows 0 to 2, with row 2 as the first row past the
                  // old bottom.
                  int edgeX = ex >> 1;
                  int edgeY = ey >> 1;
                  int leadY = prevBounds[ey] - edgeY;
                  int startX = prevBounds[2 - ex] - 1 + edgeX;
                  int startY = prevBounds[4 - ey] - 1 + edgeY;
                  int endX = tmpBounds[ex] - edgeX;
                  int endY = tmpBounds[ey] - edgeY;
                  int col = startX / 16;
                  int endCol = endX / 16;
                  int leadRow = leadY / 16;
                  int startRow = startY / 16;
                  int endRow = endY / 16;
                  int stepX = ex - 1;
                  int stepY = ey - 2;
                  int colLimit = endCol + stepX;
                  int rowLimit = endRow + stepY;
                  boolean blocked = false;
                  int curCol = x / 16;
                  // Columns step by stepX (+1 right, -1 left) and rows by stepY (+1 down, -1 up),
                  // stopping before colLimit and rowLimit.
                  for (; col != colLimit; col += stepX) {
                     boolean pastLead = false;
                     int row = startRow;
                     while (row != rowLimit) {
                        // pastLead turns true at the first row the leading y edge newly enters;
                        // only those rows can stop vertical motion, while tiles level with the old
                        // box are tested as walls.
                        if (!pastLead) {
                           pastLead = row == leadRow + stepY;
                        }
                        int flags = getTileFlags(col, row);
                        // A tile is a wall when it has flag 4 and either no one-way bit, or
                        // 0x2000000 while moving left, or 0x4000000 while moving right.
                        if ((status & 4) == 0 || !pastLead || (flags & 8) == 0) {
                           if ((status & 2) != 0 && (flags & 4) != 0 && ((flags & 0x6000000) == 0
                                 || stepX == -1 && (flags & 0x2000000) != 0 || stepX == 1 && (flags & 0x4000000) != 0)) {
                              hits |= 4;
                              // flagsTable snaps the leading edge to the near side of the blocking
                              // column: moving right to its left pixel, moving left to the pixel
                              // after it. Tiles with 0x1000000 stop the edge 6 pixels short of
                              // that.
                              tmpBounds[ex] = (short) (col + flagsTable[ex] << 4);
                              if ((flags & 0x1000000) != 0) {
                                 int inset = flagsTable[ex] == 1 ? 6 : -6;
                                 tmpBounds[ex] += inset;
                              }
                              blocked = true;
                           }
                           row += stepY;
                           continue;
                        }
                        // Ground bit 8 is set only when the hit is in the column holding x, so a
                        // tile under a corner of the box still stops the move without counting as
                        // footing.
                        if (curCol == col) {
                           hits |= 8;
                        }
                        // The leading y edge snaps to the tile's edge and rowLimit is pulled in,
                        // so later columns stop at this row too.
                        tmpBounds[ey] = (short) (row + flagsTable[ey] << 4);
                        rowLimit = row + stepY;
                        break;
                     }
                     // A wall ends the column walk; columns beyond it are not tested.
                     if (blocked) {
                        break;
                     }
                  }
               }
               collisionFlags |= hits;
            }

            tileActorList[0] = tmpBounds[0];
            tileActorList[1] = tmpBounds[1];
            tileActorList[2] = tmpBounds[2];
            tileActorList[3] = tmpBounds[3];

            if ((status & 0x300) != 0) {
               int hits = 0;
               // sx and sy are the leading-edge moves the tiles allowed; actor clipping can only
               // shorten them.
               int sx = tmpBounds[ex] - prevBounds[ex];
               int sy = tmpBounds[ey] - prevBounds[ey];

               lastHitDir = -1;

               // A still actor skips the obstacle search unless status 0x100000 asks for it.
               if (sx != 0 || sy != 0 || (status & 0x100000) != 0) {
                  GameActor b = findTarget(true, tmpBounds);
                  while (b != null) {
                     int blockMask = 0;
                     // Only actors with sizeFlag bit 2 block. Kind 40 blocks while the player's
                     // tryCommand(33554432) fails, or while the player has actionCode 19 and its
                     // foot point is outside that actor. 1072 sets 0x400, 0x20 and 0x10, enabling
                     // the clipping below.
                     if ((b.sizeFlag & 2) != 0 && (b.kind != 40 || !Engine.player.tryCommand(33554432)
                           || Engine.player.actionCode == 19 && !collideRect(b.bounds, Engine.player.x, Engine.player.y,
                                 ((GameActor) Engine.player).getWidth()))) {
                        blockMask = 1072;
                     }

                     // The last blocking actor found in the pass becomes target.
                     if (blockMask != 0) {
                        this.target = b;
                     }

                     if ((blockMask & 0x400) != 0) {
                        int gapY;
                        // gapY is the distance from this box's leading y edge to the facing edge
                        // of b; when it lies between 0 and sy the move is cut to it. Moving down 6
                        // toward an actor whose top is 4 below gives sy 4.
                        if ((blockMask & 0x20) != 0 && sy != 0 && ((gapY = b.prevBounds[4 - ey] - prevBounds[ey]) <= sy
                              && gapY >= 0 || gapY >= sy && gapY <= 0)) {
                           sy = gapY;
                           tmpBounds[ey] = (short) (prevBounds[ey] + sy);
                           hits |= 0x20;
                           lastHitDir = b.dirX;
                        }
                        // Horizontal clipping is skipped against an actor whose dirX matches the
                        // one that stopped vertical movement this pass.
                        if (lastHitDir != b.dirX && (blockMask & 0x10) != 0 && sx != 0) {
                           int gapX;
                           if ((gapX = b.prevBounds[2 - ex] - prevBounds[ex]) <= sx && gapX >= 0
                                 || gapX >= sx && gapX <= 0) {
                              sx = gapX;
                              tmpBounds[ex] = (short) (prevBounds[ex] + sx);
                              hits |= 0x10;
                           } else if (x - b.x > 0 && sx < 0 || x - b.x < 0 && sx > 0) {
                              int nearGap = b.prevBounds[ex] - prevBounds[ex];
                              if (gapX >= 0 && nearGap < 0 || nearGap > 0 && gapX <= 0) {
                                 tmpBounds[ex] = prevBounds[ex];
                                 hits |= 0x10;
                              }
                           }
                        }
                     } else if ((blockMask & 0x200) != 0) {
                        hits |= 0x200;
                     }
                     // The hero ends the search, since findTarget would return it again on every
                     // call.
                     if (b != Hero.hero) {
                        b = findTarget(false, tmpBounds);
                     } else {
                        b = null;
                     }
                  }
               }
               collisionFlags |= hits;
            }

            boundsCopy[0] = prevBounds[0];
            boundsCopy[1] = prevBounds[1];
            boundsCopy[2] = prevBounds[2];
            boundsCopy[3] = prevBounds[3];

            tileActorList[0] = tmpBounds[0];
            tileActorList[1] = tmpBounds[1];
            tileActorList[2] = tmpBounds[2];
            tileActorList[3] = tmpBounds[3];

            // dx and dy are the final whole-pixel moves of the leading edges.
            int dx = tileActorList[ex] - boundsCopy[ex];
            int dy = tileActorList[ey] - boundsCopy[ey];

            // When the probe travelled its full 12 pixels it found no ground; with status 0x20 the
            // actor then stays put and flag 2 replaces flag 1. A shorter probe means ground within
            // reach, so dy carries the actor down onto it and flag 1 is dropped.
            if ((collisionFlags & 1) != 0) {
               if (dy == (vy >> 8)) {
                  if ((status & 0x20) != 0) {
                     dy = 0;
                     collisionFlags = (collisionFlags & ~1) | 2;
                  }
               } else {
                  collisionFlags &= ~1;
               }
            }
            if (status != 0) {
               offsetX = (dx << 8);
               offsetY = (dy << 8);
            }
            // Hitting ground while moving down adds 0x100000.
            if ((collisionFlags & 8) != 0 && vy > 0) {
               collisionFlags |= 0x100000;
            }
         }
      }
      // The clipped x move is kept only after a wall or a sideways actor hit; otherwise offsetX is
      // the raw velocity. The clipped y move is kept only after a tile hit in the actor's column
      // with no vertical actor hit.
      if ((collisionFlags & 4) == 0 && (collisionFlags & 0x10) == 0) {
         offsetX = motion[2];
      }
      if ((collisionFlags & 8) == 0) {
         offsetY = motion[3];
         return;
      }
      if ((collisionFlags & 0x20) != 0) {
         offsetY = motion[3];
      }
   }

   /**
    * Returns the top pixel of the first row at or below y whose tile in x's column has flag 4 or
    * 2, or mapRows * 16 when none does; y = 40 starts at row 2, and a solid row 3 returns 48.
    */
   public static int findFloorY(int x, int y) {
      int col = x / 16;
      int row;
      for (row = y / 16; row < Engine.mapRows && (getTileFlags(col, row) & 6) == 0; row++) {
      }
      return row << 4;
   }

   /**
    * Walks left from x's column until a tile has any bit of type, stopping at column 0, and
    * returns that column's left pixel.
    */
   public static int findWallLeftX(int x, int y, int type) {
      int tileX = x / 16;
      int tileY = y / 16;
      while (tileX > 0) {
         if ((getTileFlags(tileX, tileY) & type) != 0) {
            break;
         } else {
            tileX--;
         }
      }
      return tileX << 4;
   }

   /**
    * Edges are inclusive, so boxes that only touch count as overlapping; as a side effect
    * prevBounds is refreshed from bounds.
    */
   private boolean overlaps(short[] bbox) {
      copyBounds(prevBounds);
      if (prevBounds[0] <= bbox[2] && prevBounds[1] <= bbox[3] && prevBounds[2] >= bbox[0] && prevBounds[3] >= bbox[1]) {
         return true;
      }
      return false;
   }

   /**
    * Retrieve the collision flags of a tile
    *
    * @param col column ID
    * @param row row ID
    * @return an integer containing the flags of the current tile
    */
   public static int getTileFlags(int col, int row) {
      // A tile of -1 makes 1 << -1 set only bit 31, which none of the masks below contain, so
      // empty cells get no flags.
      int flag = 1 << Engine.getTile(col, row);
      int biflag = 0;
      // Flag 4 blocks sideways and 8 stops vertical motion; 0x1000000 stops an edge 6 pixels
      // short, and 0x2000000 or 0x4000000 make a wall block only leftward or only rightward moves,
      // as updateCollision reads them.
      if ((flag & 0xfdd) != 0) {
         biflag = 4;
      }
      if ((flag & 0xfc0) != 0) {
         biflag |= 0x1000000;
      }
      if ((flag & 0xa40) != 0) {
         biflag |= 0x2000000;
      }
      if ((flag & 0x580) != 0) {
         biflag |= 0x4000000;
      }
      if ((flag & 0xf1d) != 0) {
         biflag |= 8;
      }
      return biflag;
   }

   /**
    * Claims overlay slots for cells in the row above the box bottom, across the box columns or,
    * when inside is set, across template width 8 around x (a single column for facings 12 and 16).
    * type chooses the stored tile: 0 a classified piece, 1 the map tile if it is in mask, 2 tile
    * 1.
    */
   private void scanColumnsAt(int type, int mask, boolean inside) {
      int srcX = bounds[0] / 16;
      int dstX = bounds[2] / 16;

      if (inside) {
         if (facing != 12 && facing != 16) {
            srcX = (x - getParam(8) / 2) / 16;
            dstX = (x + getParam(8) / 2) / 16;
         } else {
            srcX = dstX = x / 16;
         }
      }

      // The row is the one holding the point 8 pixels above y, the box bottom.
      int srcY = (y - 8) / 16;
      int tile = -1;

      for (int n = srcX; n <= dstX; n++) {
         boolean set = false;
         if (type == 0) {
            int value = 9999;
            int side = 0;
            if (n == srcX) {
               side = -1;
            } else if (n == dstX) {
               side = 1;
            }
            int neighbour;
            // An open side takes a stair piece matching the tiles above and below
            if (side != 0 && ((neighbour = Engine.getTile(n + side, srcY)) == -1 || neighbour == 13)) {
               value = classifyTile(n, srcY, n == srcX);
            }
            // 9999 means no classification; the fallback picks 0 when the left neighbour is in
            // mask 0x309 and 2 otherwise.
            if (value == 9999) {
               value = (1 << Engine.getTile(n - 1, srcY) & 0x309) != 0 ? 0 : 2;
            }
            tile = value;
            set = true;
         } else if (type == 1) {
            tile = Engine.getTile(n, srcY);
            // A mask of -1 takes every cell; otherwise only tiles whose bit is in mask are
            // claimed.
            if (mask == -1) {
               set = true;
            } else if ((1 << tile & mask) != 0) {
               set = true;
            } else if (facing != 8 && ((tile = Engine.getTileOverlay(n, srcY)) & 1) != 0 && tile != 255) {
               tile = getTileDefinition(tile, 2);
               if ((1 << tile & mask) != 0) {
                  sizeFlag |= 0x200000;
               }
            }
         } else if (type == 2) {
            set = true;
            sizeFlag |= 0x200000;
            tile = 1;
         }
         // The claim records the tile, this actor's index and the map tile in a free slot, then
         // marks the cell in the overlay.
         if (set) {
            int original = Engine.getTile(n, srcY);
            int slot;
            // The search takes the first slot marked 255 in drawBuffer.
            for (slot = 0; slot < 90 && (drawBuffer[slot] & 0xFF) != 255; slot++) {
            }
            int base = slot * 3;
            landingParams[base] = (short) tile;
            landingParams[base + 1] = (short) index;
            landingParams[base + 2] = (short) original;
            drawBuffer[slot] = (byte) base;
            tileCount++;
            // The overlay stores 1 | slot << 1: the odd bit marks a claimed cell and
            // getTileDefinition recovers the slot with >> 1, so slot 3 is stored as 7.
            Engine.setTileOverlay(n, srcY, 1 | (slot & 0xffff) << 1);
            sizeFlag |= 0x200000;
            // Engine.dirtyFlags bit 1 marks a changed overlay; behaviour blocks clear it after
            // their own re-scan.
            Engine.dirtyFlags |= 1;
         }
      }
   }

   /**
    * Rewrites the overlay of the same row and columns as scanColumnsAt, then frees the slots this
    * actor owns. type 0 writes a classified piece or a neighbour's tile, 1 the map tile, and 2 the
    * stored tile of a claimed cell.
    */
   private void scanRows(int type, boolean inside) {
      int srcX = bounds[0] / 16;
      int dstX = bounds[2] / 16;
      if (inside) {
         if (facing != 12 && facing != 16) {
            srcX = (x - getParam(8) / 2) / 16;
            dstX = (x + getParam(8) / 2) / 16;
         } else {
            srcX = dstX = x / 16;
         }
      }
      int row = (y - 8) / 16;
      int t = -1;
      for (int n = srcX; n <= dstX; n++) {
         if (type == 0) {
            int value = -1;
            int side = 0;
            if (n == srcX) {
               side = -1;
            } else if (n == dstX) {
               side = 1;
            }
            if (side != 0) {
               if (Engine.getTile(n + side, row) != -1) {
                  value = classifyTile(n, row, n == dstX);
               } else if ((value = Engine.getTile(n, row - 1)) == -1) {
                  value = Engine.getTile(n, row + 1);
               }
            }
            t = value;
         } else if (type == 1) {
            t = Engine.getTile(n, row);
         } else {
            int defn;
            if (type == 2 && ((defn = Engine.getTileOverlay(n, row)) & 1) != 0 && defn != 255) {
               t = getTileDefinition(defn, 2);
            }
         }
         // Values are stored shifted left with bit 0 clear, so they read as unclaimed; -1 is
         // written as it is.
         if (t != -1) {
            t = (t & 0xffff) << 1;
         }
         Engine.setTileOverlay(n, row, t);
         Engine.dirtyFlags |= 1;
      }

      // Release the overlay slots owned by this actor
      int len = dstX - srcX;
      // Each pass searches from the slot last freed for another owned by index, frees it and
      // decrements tileCount; the search gives 255 when none remain.
      int removed = 0;
      int c = 0;
      do {
         int start = c;
         int found;
         while (true) {
            if (start >= 90) {
               found = 255;
               break;
            }
            int base;
            if ((base = drawBuffer[start] & 0xff) != 255 && landingParams[base + 1] == index) {
               found = start;
               break;
            }
            start++;
         }
         c = found;
         if (found != 255) {
            drawBuffer[found] = -1;
            tileCount--;
         }
         removed++;
      } while (c != 255 && (len != -1 || removed < len));

      // Only type 0 drops the ownership bit here.
      if (type == 0) {
         sizeFlag &= ~0x200000;
      }
   }

   /**
    * Returns the tile above when it is in wall mask 0xfdd; otherwise 8 or 9 when the tile below is
    * in that mask and 10 or 11 when not, with the lower number chosen when side is true.
    */
   private static int classifyTile(int col, int row, boolean side) {
      int tile = Engine.getTile(col, row - 1);
      if ((1 << tile & 0xfdd) != 0) {
         return tile;
      }
      boolean below = (1 << Engine.getTile(col, row + 1) & 0xfdd) != 0;
      if (below) {
         if (side) {
            return 8;
         }
         return 9;
      }
      if (side) {
         return 10;
      }
      return 11;
   }

   /**
    * Marks all 90 slots free and resets the count; the overlay cells that pointed at them are left
    * as they are.
    */
   static void clearTiles() {
      for (int n = 0; n < 90; n++) {
         drawBuffer[n] = -1;
      }
      tileCount = 0;
   }

   /**
    * tile is an overlay value: >> 1 gives the slot, and type 0, 1 or 2 reads the stored tile, the
    * owner index or the original map tile.
    */
   public static int getTileDefinition(int tile, int type) {
      int base = drawBuffer[tile >> 1 & 0xffff] & 0xff;
      return landingParams[base + type];
   }

   /**
    * The owner recorded in the cell's slot receives the action bits.
    */
   public static void applyTileEffect(int tile, int action) {
      final int owner = getTileDefinition(tile, 1);
      final GameActor actor = Engine.getActor(owner);
      actor.addAction(action);
   }

   /**
    * Packs x into the low 16 bits and y into the high 16; (5, 3) gives 3 * 65536 + 5 = 196613.
    */
   static int packPoint(int x, int y) {
      return (x & 65535) | ((y & 65535) << 16);
   }

   static int unpackX(int point) {
      return point & 65535;
   }

   static int unpackY(int point) {
      // The mask keeps y unsigned, so a negative y packed by packPoint comes back as y + 65536.
      return (point >> 16) & 65535;
   }

   /**
    * True when the tile at the packed cell has id 8 or 9, the bits of mask 0x300.
    */
   static boolean isClimbTile(int point) {
      if ((1 << Engine.getTile(point & 65535, (point >> 16) & 65535) & 0x300) != 0) {
         return true;
      }
      return false;
   }

   /**
    * Tests a point of width w centred on x against bbox: y must lie within the box and the point's
    * span must touch it, all edges inclusive.
    */
   private static boolean collideRect(short[] bbox, int x, int y, int w) {
      if (y >= bbox[1] && y <= bbox[3] && x + (w >> 1) >= bbox[0] && x - (w >> 1) <= bbox[2]) {
         return true;
      }
      return false;
   }

   public static void setRectPacked(short[] bbox, int x1, int y1, int x2, int y2) {
      bbox[0] = (short) x1;
      bbox[1] = (short) y1;
      bbox[2] = (short) x2;
      bbox[3] = (short) y2;
   }

   /**
    * Converts an x, y, width, height rectangle into the edge form that moveBy clamps against.
    */
   static void copyFrameBox(short[] bbox) {
      frameBox[0] = bbox[0];
      frameBox[1] = bbox[1];
      frameBox[2] = (short) (bbox[0] + bbox[2]);
      frameBox[3] = (short) (bbox[1] + bbox[3]);
   }

   /**
    * Packs the frame into 10 bits and the state into 6 bits of one short: frame 5 and state 3 give
    * 5 | 3 << 10 = 3077.
    */
   static void setRectWithFlags(short[] poly, int offset, int x1, int y1, int startflags, int flags) {
      poly[offset] = (short) x1;
      poly[offset + 1] = (short) y1;
      poly[offset + 2] = (short) (((startflags & 1023)) | (((flags & 63)) << 10));
   }

   /**
    * Packs mask1 into 8 bits with mask2 in 7 bits above it, and the same for mask3 and mask4.
    */
   static void setRectWithMasks(short[] poly, int offset, int x1, int y1, int mask1, int mask2, int mask3, int mask4) {
      poly[offset] = (short) x1;
      poly[offset + 1] = (short) y1;
      poly[offset + 2] = (short) ((mask1 & 255) | ((mask2 & 127) << 8));
      poly[offset + 3] = (short) ((mask3 & 255) | ((mask4 & 127) << 8));
   }

   /**
    * Saves x, y and the frame with state into pos for template save mode 1, and only for actors
    * with sizeFlag 8 or 0x10.
    */
   void readStatePoint(short[] pos, int offset) {
      switch (getParam(1)) {
      case 1:
         if ((sizeFlag & 8) == 0 && (sizeFlag & 0x10) == 0) {
            break;
         }
         setRectWithFlags(pos, offset, x, y, sprite.frame, this.state);
         break;
      default:
         break;
      }
   }

   /**
    * Restores what readStatePoint saved: frame from the low 10 bits, state from the next 6, and
    * the position through moveByOffset.
    */
   void writeStatePoint(short[] pos, int offset) {
      switch (getParam(1)) {
      case 1: {
         // Only an actor with inactive false is cast to Hero, and its state then goes through
         // setAction instead of a plain assignment.
         Hero r = inactive ? null : (Hero) this;
         short px = pos[offset];
         short py = pos[offset + 1];
         short flags = pos[offset + 2];
         int frame = flags & 1023;
         int savedState = flags >> 10 & 63;
         sprite.setFrame(frame);
         moveByOffset(px << 8, py << 8);
         if (r != null) {
            r.setAction(savedState);
            return;
         }
         this.state = savedState;
         break;
      }
      default:
         break;
      }
   }

   /**
    * Creates a sprite and appends it to children; the first one also becomes sprite. The children
    * array is sized from template parameter 0, so callers check its length first.
    */
   protected final Sprite newTileEntry() {
      Sprite s = Engine.newSprite();
      if (childCount == 0) {
         sprite = s;
      }
      children[childCount++] = s;
      s.addFlag(16);
      return s;
   }

   /**
    * Keeps extra sprites in the render list in step with the actor: while lastZ is -1 they are
    * removed and offsetY set to -1, otherwise missing entries are added back. Child 0 is included
    * only for facing 5.
    */
   protected final void clearChildren() {
      if (children != null && children.length > 1) {
         int i = facing == 5 ? 0 : 1;
         if (lastZ == -1) {
            for (; i < childCount; i++) {
               if (children[i] != null && children[i].offsetY != -1) {
                  Engine.removeRenderEntry(children[i].offsetX, 2, children[i].offsetY);
               }
               children[i].offsetY = -1;
            }
         } else if (lastZ != -1) {
            for (; i < childCount; i++) {
               if (children[i] != null && children[i].offsetY == -1) {
                  children[i].offsetY = Engine.addRenderEntry(2, children[i].startOffset, children[i].offsetX);
               }
            }
         }
      }
   }

   protected final void handleChildrenCheck() {
      /* Indicate the render bounds of the object are not equal to the collision
       * bounds */
      if ((sizeFlag & 0x20000) != 0) {
         computeRenderBounds();
      }
   }

   /**
    * Runs one frame of behaviour chosen by facing, then refreshes renderBounds and drops the
    * one-frame action bits.
    */
   void update() {
      clearChildren();
      outer: switch (facing) {
      case 2: {
         // While an effect runs, the box follows the effect's bounds, widened by fixed margins.
         if (state != 0 && stateValue >= 0) {
            Engine.moveEffect(stateValue, x, y);
            Engine.getEffectBounds(stateValue, Engine.frameRect);
            bounds[0] = (short) (Engine.frameRect[0] - 5);
            bounds[1] = (short) Engine.frameRect[1];
            bounds[2] = (short) (Engine.frameRect[2] + 11);
            bounds[3] = (short) (Engine.frameRect[3] + 15);
            // The box is kept at least 14 pixels either side of x, 16 above and 12 below.
            if (bounds[0] > x - 14) {
               bounds[0] = (short) (x - 14);
            }
            if (bounds[1] > y - 16) {
               bounds[1] = (short) (y - 16);
            }
            if (bounds[2] < x + 14) {
               bounds[2] = (short) (x + 14);
            }
            if (bounds[3] < y + 12) {
               bounds[3] = (short) (y + 12);
            }
         }
         if (children.length > 1 && children[1] != null) {
            children[1].setPosition(x, y);
         }
         if (!updateByState()) {
            switch (state) {
            case 0: {
               // The link key in extraParams[0] is replaced by its actorTable index, which
               // restartCurrentTo then uses as the first waypoint.
               setFrameParam(0, findActorIndex(extraParams[0]));
               restartCurrentTo();
               stateValue = Engine.spawnEffect(new int[] { x, y, 0, -3, 3, -3, -6, 0, 0, -192, 192, 64, 51, 0, 0,
                     14, 20, 23, 32, 0, 0, 0, -1, 5, -1 }, 11);
               // children[1] is created once, on the first setup, as a glow sprite on sheet 15.
               if (children.length > 1 && children[1] == null) {
                  Sprite glow;
                  (glow = newTileEntry()).setFrame(0);
                  glow.startOffset = 11;
                  glow.setPosition(x, y);
                  glow.addFlag(19);
                  glow.sheet = Engine.getSheet(15);
                  applyCameraPosition(glow.sheet, glow.frame, -1);
               }
               // Setup skips the on-screen test below.
               break outer;
            }
            case 1:
               // State 1 stops the effect once; stateValue -1 then marks that none runs, which
               // also stops the box update above.
               if (stateValue != -1) {
                  Engine.stopEffect(stateValue, true);
                  stateValue = -1;
               }
               break;
            case 19:
               break;
            case 20:
               // The move starts only once the sprite's current animation is idle.
               if (sprite.isIdle()) {
                  short speedIndex = extraParams[1];
                  short accel = Engine.moveSpeeds[speedIndex][0];
                  short maxSpeed = Engine.moveSpeeds[speedIndex][1];
                  // The sprite faces the next linked waypoint when there is one, since
                  // restartCurrentTo already placed the actor on pendingState;
                  // applyMoveTarget(pendingState) then finds zero distance and state 8 moves on.
                  loadActorValues(pendingState);
                  if (actorValues[3] >= 0) {
                     loadActorValues(actorValues[3]);
                  }
                  if (actorValues[1] != x) {
                     if (actorValues[1] >= x) {
                        sprite.renderFlags |= 1;
                     } else {
                        sprite.renderFlags &= ~1;
                     }
                  }
                  if (moveParams == null) {
                     moveParams = new short[6];
                  }
                  // Speed pair from Engine.moveSpeeds, moving frame 1, waiting frame 0, and frame
                  // 5 with state 21 once the path ends.
                  moveParams[0] = accel;
                  moveParams[1] = maxSpeed;
                  moveParams[2] = 1;
                  moveParams[3] = 0;
                  moveParams[4] = 5;
                  moveParams[5] = 21;
                  applyMoveTarget(pendingState);
               }
               break outer;
            case 21:
               if (sprite.isIdle()) {
                  restartCurrentTo();
               }
               break outer;
            default:
               break outer;
            }
            // Start moving once the whole actor is on screen
            if (bounds[0] >= Engine.cameraX - 120 && bounds[1] >= Engine.cameraY - 144
                  && bounds[2] <= Engine.cameraX + 120 && bounds[3] <= Engine.cameraY + 144) {
               // Reached only from states 1 and 19; a fully visible actor shows frame 4 and waits
               // in state 20 for the sprite to go idle.
               sprite.setFrame(4);
               state = 20;
            }
         }
         break;
      }
      case 5: {
         // After Engine.dirtyFlags bit 2, owned cells are released and claimed again; clearing bit
         // 1 keeps this rewrite from counting as a new change.
         if ((Engine.dirtyFlags & 2) != 0 && (sizeFlag & 0x200000) != 0) {
            scanRows(1, false);
            scanColumnsAt(1, 3864, false);
            Engine.dirtyFlags &= ~1;
         }
         if (!updateByState()) {
            switch (state) {
            case 0: {
               // Setup makes the actor non-solid and idle, builds three sprites and its box, and
               // may start it raised.
               sizeFlag |= 0x8000;
               state = 4;
               sprite.setFrame(extraParams[1]);
               restoreBounds();
               scanColumnsAt(1, 3864, false);
               applyCameraFrame(getParam(8), getHeight());
               shiftBounds(-3, -10);
               Engine.setFrameRect(sprite.sheet, extraParams[1], 0);
               int frameW = Engine.frameRect[2];
               int frameH = Engine.frameRect[3];
               int frameY = Engine.frameRect[1];
               int frameX = Engine.frameRect[0];
               // The main sprite is clipped to its own frame, so translating it hides or shows
               // part of it; the clip height is the travel that isAtTop and isAtBottom test.
               sprite.setClipRect(x + frameX, y + frameY, frameW, frameH);
               sprite.startOffset = 10;
               sprite.setPosition(x, y);
               sprite.addFlag(3);
               Sprite upper;
               (upper = newTileEntry()).setFrame(extraParams[2]);
               // Two more sprites, upper and lower, use the same sheet on layers 10 and 18.
               upper.startOffset = 10;
               upper.setPosition(x, y);
               upper.addFlag(19);
               upper.sheet = sprite.sheet;
               Sprite lower;
               (lower = newTileEntry()).setFrame(extraParams[3]);
               lower.startOffset = 18;
               lower.setPosition(x, y);
               lower.addFlag(19);
               lower.sheet = sprite.sheet;
               short startRaised = extraParams[4];
               boolean flipped = (sizeFlag & 0x10) != 0;
               // The part starts raised when extraParams[4] is 1, and flag 0x10 inverts that
               // choice; raising moves the sprite and the box top up by the clip height.
               if (startRaised == 1 && !flipped || startRaised == 0 && flipped) {
                  short[] clipRect = sprite.clipRect;
                  sprite.translateY(-clipRect[3]);
                  applyCameraFrame(getWidth(), getHeight() - clipRect[3]);
                  shiftBounds(0, -clipRect[3]);
               }
               // renderBounds spans from the lower frame's left to the upper frame's right, and
               // from the higher of their tops down to y.
               renderBounds = new short[4];
               Engine.setFrameRect(sprite.sheet, extraParams[3], 0);
               renderBounds[0] = (short) (x + Engine.frameRect[0]);
               int topY = Engine.frameRect[1];
               Engine.setFrameRect(sprite.sheet, extraParams[2], 0);
               renderBounds[2] = (short) (x + Engine.frameRect[0] + Engine.frameRect[2]);
               if (topY > Engine.frameRect[1]) {
                  topY = Engine.frameRect[1];
               }
               renderBounds[3] = (short) y;
               renderBounds[1] = (short) (y + topY);
               break;
            }
            case 1: {
               if ((sizeFlag & 0x200000) != 0) {
                  scanRows(1, false);
               }
               short startRaised = extraParams[4];
               // With startRaised 1, action 16 is posted when already at the top and queued
               // otherwise.
               if (startRaised == 1) {
                  if (isAtTop()) {
                     Engine.postAction(this, -1, 16);
                     break;
                  }
                  Engine.queueAction(this, -1, 16);
               }
               break;
            }
            case 12:
               // State 12 moves the part down by a step each time timer runs out, then restarts
               // timer at stateValue.
               timer--;
               if (timer == 0) {
                  if (isAtTop()) {
                     Engine.playSound(0);
                  }
                  // stateValue 1 moves 4 pixels every frame; a larger value moves 1 pixel every
                  // stateValue frames.
                  int step = stateValue == 1 ? 4 : 1;
                  sprite.translateY(step);
                  applyCameraFrame(getWidth(), getHeight() + step);
                  shiftBounds(0, step);
                  timer = stateValue;
                  // At the bottom the part turns non-solid and idle, and bit 0x100 is cleared.
                  if (isAtBottom()) {
                     sizeFlag &= ~0x100;
                     sizeFlag |= 0x8000;
                     state = 4;
                     Engine.playSound(1);
                  }
               }
               break;
            case 13:
               // State 13 mirrors state 12 upward, with 5-pixel steps when stateValue is 1.
               timer--;
               if (timer == 0) {
                  int step = stateValue == 1 ? 5 : 1;
                  sprite.translateY(-step);
                  applyCameraFrame(getWidth(), getHeight() - step);
                  shiftBounds(0, -step);
                  timer = stateValue;
                  // At the top it goes idle, refreshes the player's blocked direction and stops
                  // being an obstacle by clearing status 0x10.
                  if (isAtTop()) {
                     sizeFlag |= 0x8000;
                     state = 4;
                     Engine.player.updateBlockedDir();
                     status &= ~0x10;
                     break outer;
                  }
               }
               break;
            default:
               break;
            }
            // Any other position makes it an obstacle again.
            if ((status & 0x10) == 0 && !isAtTop()) {
               status |= 0x10;
            }
         }
         break;
      }
      case 6: {
         if (!updateByState()) {
            switch (state) {
            case 0:
               // The pickup box grows by 2 pixels on each side and 10 above and below before
               // waiting in state 22.
               bounds[0] -= 2;
               bounds[2] += 2;
               bounds[1] -= 10;
               bounds[3] += 10;
               state = 22;
               break;
            case 1:
               // Bit 0x100, set on collection, makes state 1 add to the counters.
               if ((sizeFlag & 0x100) != 0) {
                  int amount = 1;
                  if (kind == 46) {
                     amount = 5;
                  }
                  // counters[3] rolls over at 25: 23 plus the 5 of kind 46 gives 28, adding one to
                  // stat 6 and leaving 3.
                  Engine.counters[3] += amount;
                  Engine.counters[4] += amount;
                  if (Engine.counters[3] >= 25) {
                     Engine.setStat(6, Engine.getStat(6) + 1);
                     Engine.counters[3] -= 25;
                     Engine.refreshHud();
                     // The first rollover shows a message once and saves shownTips.
                     if (Engine.shownTips[5] == 0) {
                        Engine.showMessage(19, 144, 0);
                        Engine.shownTips[5] = 1;
                        Engine.saveSettings();
                     }
                  }
                  Engine.updateFlags |= 0x100;
               }
               break;
            case 21:
               // The actor follows its flying sprite until moveSteps reaches 0 or dirtyFlags bit 4
               // is set, then queues action 32.
               x = sprite.positionX;
               y = sprite.positionY;
               if (sprite.moveSteps != 0 && (Engine.dirtyFlags & 4) == 0) {
                  break;
               }
               Engine.queueAction(this, -1, 32);
               break;
            case 22: {
               GameActor player = Engine.player;
               short[] own = bounds;
               short[] other = player.bounds;
               // Collection happens when the box overlaps the player's box, edges inclusive.
               if (own[0] <= other[2] && own[2] >= other[0] && own[1] <= other[3] && own[3] >= other[1]) {
                  sizeFlag |= 0x100;
                  state = 21;
                  sizeFlag |= 0x400;
                  sprite.clearFlag(3);
                  // The sprite is set in screen coordinates, the same conversion drawSprite uses,
                  // because sizeFlag 0x400 now makes drawSprite use x and y as given.
                  sprite.setPosition(x - (Engine.cameraX - 120), y - (Engine.cameraY - 144) + 16);
                  // Fly to the counter on the HUD
                  sprite.targetX = 189;
                  // The sprite then moves to this screen point over 12 steps.
                  sprite.targetY = 16;
                  sprite.moveSteps = 12;
                  setZOrder(20);
               }
               break;
            }
            default:
               break;
            }
         }
         break;
      }
      case 7: {
         if (!updateByState()) {
            switch (state) {
            case 0: {
               short mode;
               // extraParams[0] is the sliding mode; mode 2 only adds a splash sprite and
               // finishes.
               if ((mode = extraParams[0]) == 2) {
                  Sprite splash;
                  (splash = newTileEntry()).sheet = Engine.getSheet(14);
                  Engine.setFrameRect(sprite.sheet, sprite.frame, 0);
                  splash.setClipRect(x + Engine.frameRect[0], y, Engine.frameRect[2], Engine.frameRect[3]);
                  splash.setFrame(0);
                  splash.startOffset = 13;
                  splash.setPosition(x + 30, y + 35);
                  splash.addFlag(19);
                  state = 3;
                  break;
               }
               Engine.setFrameRect(sprite.sheet, sprite.frame, 0);
               sprite.setClipRect(x + Engine.frameRect[0], y + Engine.frameRect[1], Engine.frameRect[2],
                     Engine.frameRect[3]);
               sprite.setPosition(x, y);
               sprite.addFlag(3);
               // Mode 5, and actors with sizeFlag 8, skip sliding and finish in state 3.
               if (mode != 5 && (sizeFlag & 8) == 0) {
                  // Other modes start 80% of the frame height higher and step back over 38 frames:
                  // height 48 gives 12288 * 80 / 100 = 9830, and 9830 / 38 = 258 per frame, about
                  // a pixel.
                  if (mode != 0 && mode != 1) {
                     timer = y << 8;
                     stateValue = (Engine.frameRect[3] << 8) * 80 / 100;
                     timer -= stateValue;
                     stateValue /= 38;
                     y = timer >> 8;
                  } else if ((sizeFlag & 0x10) != 0) {
                     timer = y << 8;
                     stateValue = Engine.frameRect[3] << 8;
                     timer -= stateValue;
                     y = timer >> 8;
                     Sprite splash;
                     (splash = newTileEntry()).sheet = Engine.getSheet(14);
                     Engine.setFrameRect(sprite.sheet, sprite.frame, 0);
                     splash.setClipRect(x + Engine.frameRect[0], y, Engine.frameRect[2], Engine.frameRect[3]);
                     splash.setFrame(0);
                     splash.startOffset = 13;
                     splash.setPosition(x + 30, y + 35);
                     splash.addFlag(19);
                     state = 3;
                  } else {
                     // Otherwise the actor rises by height / 48 per frame: height 48 gives -256,
                     // one pixel up per frame.
                     timer = y << 8;
                     stateValue = -(Engine.frameRect[3] << 8) / 48;
                  }
                  // Setup leaves state 4, overwriting the state 3 set in the branch above, and
                  // only modes 4 and 1 start moving at once.
                  state = 4;
                  if (mode != 4 && mode != 1) {
                     break;
                  }
                  startMove();
                  break;
               }
               state = 3;
               break;
            }
            case 12:
            case 13: {
               // timer holds y in 8.8 fixed point, and stateValue is added once per frame.
               timer += stateValue;
               y = timer >> 8;
               short[] clipRect = sprite.clipRect;
               // Modes up to 2 stop when y reaches the sprite's top edge, others when y reaches
               // the sprite's y.
               if (extraParams[0] <= 2 ? sprite.positionY - clipRect[3] >= y : sprite.positionY <= y) {
                  // State 13 ends with a splash; state 12 snaps y and queues action 8. Both then
                  // queue action 16.
                  if (state == 13) {
                     Sprite splash;
                     (splash = newTileEntry()).sheet = Engine.getSheet(14);
                     Engine.setFrameRect(sprite.sheet, sprite.frame, 0);
                     splash.setClipRect(x + Engine.frameRect[0], y, Engine.frameRect[2], Engine.frameRect[3]);
                     splash.setFrame(0);
                     splash.startOffset = 13;
                     splash.setPosition(x + 30, y + 35);
                     splash.addFlag(19);
                  } else {
                     y = sprite.positionY;
                     Engine.queueAction(this, -1, 8);
                  }
                  state = 3;
                  Engine.queueAction(this, -1, 16);
                  sizeFlag &= ~0x100;
               }
               break;
            }
            default:
               break;
            }
         }
         break;
      }
      case 8: {
         // Actions 1 and 2 are read only while idle, with timer at 0 and the ground test done.
         if (timer == 0 && stateValue != -1) {
            if (consumeAction(1)) {
               wobble();
            }
            if (consumeAction(2)) {
               // Action 2 drops the block when the hero is within 64 pixels horizontally, and only
               // wobbles it otherwise.
               int distance = Hero.hero.x - x;
               if (Math.abs(distance) <= 64) {
                  startFalling();
               } else {
                  wobble();
               }
            }
         }
         int edge;
         // When the ground ahead appears or disappears, the frame moves by one to match the new
         // stateValue.
         if ((Engine.dirtyFlags & 3) != 0 && (state == 11 || state == 14) && stateValue != -1
               && (edge = hasGroundAhead() ? 1 : 0) != stateValue) {
            if (edge == 1) {
               sprite.frame++;
            } else {
               sprite.frame--;
            }
            stateValue = edge;
         }
         if (!updateByState()) {
            if (state == 11) {
               settleBounds();
            }
            // After Engine.dirtyFlags bit 2, owned cells are released and claimed again with the
            // same scans used at setup.
            if ((Engine.dirtyFlags & 2) != 0 && (sizeFlag & 0x200000) != 0) {
               scanRows(0, true);
               scanColumnsAt(0, -1, true);
               Engine.dirtyFlags &= ~1;
            }
            boolean updateClip = false;
            states: {
               switch (state) {
               case 0: {
                  // children[1] is a hidden shadow sprite, made once and shown by showShadow.
                  if (children.length > 1 && children[1] == null) {
                     Sprite shadow;
                     (shadow = newTileEntry()).setFrame(1);
                     shadow.startOffset = 18;
                     shadow.setPosition(x, y);
                     shadow.addFlag(19);
                     shadow.sheet = Engine.getSheet(22);
                     shadow.addFlag(16777216);
                  }
                  stateValue = 0;
                  // Without sizeFlag 8 the block is armed: 0x4000 lets its fall hurt what it lands
                  // on, stateValue -1 asks for the ground test, and its cells are claimed. With
                  // it, only the shadow is shown.
                  if ((sizeFlag & 8) == 0) {
                     sizeFlag |= 0x4000;
                     stateValue = -1;
                     state = 11;
                     scanColumnsAt(0, -1, true);
                  } else {
                     showShadow(false);
                  }
                  shiftBounds(8, 0);
                  updateClip = true;
                  break states;
               }
               case 1:
                  if ((sizeFlag & 0x200000) != 0) {
                     scanRows(0, true);
                  }
                  break states;
               case 11:
                  break;
               case 14:
                  timer--;
                  if (timer == 0) {
                     state = nextState;
                  }
                  // Only a countdown leading to 15 skips the checks after the switch; one leading
                  // back to 11 still runs them.
                  if (nextState != 15) {
                     break;
                  }
                  break states;
               case 15:
                  // State 15 falls, using the collision set up by startFalling.
                  Hero.hero.sizeFlag &= ~0x40000;
                  setZOrder(9);
                  updateClip = true;
                  updateMotion();
                  // Landing on a live target below while 0x4000 is set knocks it with offsets (1,
                  // 3) and action 7 for the player or 76 for others, once.
                  if (target != null && !target.inactive && (sizeFlag & 0x4000) != 0 && target.y > y) {
                     Hero victim;
                     (victim = (Hero) target).setMotionOffsets(1, 3);
                     if (!victim.isLocked()) {
                        victim.setAction(victim == Engine.player ? 7 : 76);
                     }
                     sizeFlag &= ~0x4000;
                  }
                  if (isStandingOn(Hero.hero)) {
                     Hero.hero.fallFromLedge();
                  }
                  // Cells still claimed when the fall starts are released, and the shadow restarts
                  // with frame 10.
                  if ((sizeFlag & 0x200000) != 0) {
                     showShadow(true);
                     sprite.setFrame(10);
                     scanRows(0, true);
                  }
                  // isAirborne reads the static collisionFlags from the updateCollision
                  // just done; bit 8 means the fall landed.
                  if (!isAirborne()) {
                     Engine.queueAction(this, -1, 8);
                     // On landing, kinds 48 and 49 close their linked actor and kinds 15 and 26
                     // press it; kinds 52 and 53 drop the linked actor together with this one into
                     // state 16.
                     if (kind != 52 && kind != 53) {
                        setAnimation(11, 12, 17);
                        Engine.addEffect(0, x, y, 13, false);
                        Engine.playSound(22);
                        if (kind != 15 && kind != 26) {
                           if (kind == 48 || kind == 49) {
                              short linked = extraParams[0];
                              GameActor other;
                              Engine.queueAction(other = Engine.findActor(linked, true), -1, 16);
                              other.startClosing();
                              Engine.postAction(other, -1, 4);
                           }
                        } else {
                           short linked = extraParams[0];
                           GameActor other;
                           (other = Engine.findActor(linked, true)).retargetTo();
                           other.press();
                           Engine.postAction(other, -1, 4);
                        }
                     } else {
                        short linked = extraParams[0];
                        GameActor other = Engine.findActor(linked, true);
                        other.fallNow();
                        fallNow();
                        state = 16;
                        sprite.setFrame(13);
                        setZOrder(10);
                     }
                  }
                  break states;
               case 16: {
                  // State 16 falls until it lands, then posts action 4.
                  updateClip = true;
                  updateMotion();
                  short linked = extraParams[0];
                  Engine.findActor(linked, true);
                  if (!isAirborne()) {
                     Engine.postAction(this, -1, 4);
                  }
                  break states;
               }
               case 17:
                  // State 17, set by finishLanding, returns to idle and clears bit 0x100.
                  updateClip = true;
                  state = 4;
                  sizeFlag &= ~0x100;
                  break states;
               case 18:
                  // State 18 counts down the delay from fallAfter, then starts the fall.
                  timer--;
                  if (timer <= 0) {
                     startFalling();
                  }
                  break states;
               default:
                  break states;
               }
               // stateValue -1 means the ground ahead has not been tested yet; the frame is 4 or 5
               // to match.
               if (stateValue == -1) {
                  stateValue = hasGroundAhead() ? 1 : 0;
                  sprite.setFrame(4 + stateValue);
               }
               boolean heroOnTop = false;
               // Any hero touching the box, or the hero standing on its cells, starts the fall; a
               // hero with dir 1 on top gets sizeFlag 0x40000 and the block moves to layer 15.
               if (findOverlappingActor() != null || (heroOnTop = isStandingOn(Hero.hero))) {
                  startFalling();
                  if (heroOnTop && Hero.hero.dir == 1) {
                     Hero.hero.sizeFlag |= 0x40000;
                     setZOrder(15);
                  }
               }
            }
            // When no item tile lies above the right edge, the sprite's clip mode bits are reset.
            if (updateClip && !checkFloorItem()) {
               sprite.setFlags(16, 112);
            }
         }
         break;
      }
      case 9: {
         if (!updateByState()) {
            switch (state) {
            case 0:
               sprite.setFrame(hasGroundAhead() ? 1 : 0);
               // Stat 3 decides whether cells are claimed now or in state 10 later.
               if (Engine.getStat(3) != 0) {
                  scanColumnsAt(0, -1, false);
                  if ((sizeFlag & 4) != 0) {
                     state = 3;
                  } else {
                     state = 11;
                  }
               } else {
                  state = 10;
               }
               checkFloorItem();
               shiftBounds(8, 0);
               break;
            case 1:
               if ((sizeFlag & 0x200000) != 0) {
                  scanRows(0, false);
               }
               break;
            case 10:
               if (Engine.getStat(3) != 0) {
                  scanColumnsAt(0, -1, false);
                  state = 11;
               }
               break;
            case 11:
               // Touching the hero fades the sprite, posts action 4 and finishes.
               if (touches(Hero.hero)) {
                  sprite.fadeTo(0, 255);
                  Engine.postAction(this, -1, 4);
                  state = 3;
                  // The kind 44 actor sharing the box bottom and ending at this box's left edge
                  // switches to frame 1.
                  for (int i = 0; i < Engine.actorCount; i++) {
                     if (Engine.actors[i].kind == 44 && Engine.actors[i].bounds[3] == bounds[3]
                           && Engine.actors[i].bounds[2] == bounds[0]) {
                        Engine.actors[i].sprite.setFrame(1);
                        break;
                     }
                  }
               }
               break;
            default:
               break;
            }
         }
         break;
      }
      case 11: {
         // While timer is not -1, state is not 1 and flag 0x10 is clear, each of the four hero
         // slots is tested against the box.
         if (timer >= 0 && state != 1 && (sizeFlag & 0x10) == 0) {
            boolean heroInside = false;
            int warnFrame = 5;
            for (int slot = 0; slot < 4; slot++) {
               if (Engine.slotActorIndices[slot] != -1) {
                  boolean crushed = false;
                  Hero hero = (Hero) Engine.getActor(Engine.slotActorIndices[slot]);
                  boolean inside = touches(hero);
                  // Outside state 11 a hero inside is pulled to this x when its tryCommand(16)
                  // succeeds; in state 11, or while timer runs, a hero with wasSpecial set is
                  // caught.
                  if (state != 11 && inside && hero.tryCommand(16)) {
                     hero.moveByOffset(x << 8, hero.y << 8);
                     crushed = true;
                  } else if (inside && hero.wasSpecial && (state == 11 || timer > 0)) {
                     crushed = true;
                  }
                  if (crushed) {
                     // A caught hero gets the death frame from DEATH_FRAMES column 1 and this
                     // sprite frame 1; a hero other than the main one also queues special 7.
                     hero.setZOrder(Hero.DEATH_FRAMES[hero.mode][1]);
                     sprite.setFrame(1);
                     warnFrame = 6;
                     if (hero != Hero.hero) {
                        Engine.queueSpecial(7);
                     }
                  }
                  if (inside && state == 11) {
                     if (hero.isLocked() && warnFrame == 5) {
                        warnFrame = 6;
                     }
                     heroInside = true;
                  }
               }
            }
            // A warning sprite is added while some hero is inside and removed once none is, so at
            // most one extra child exists.
            if (heroInside && children != null && childCount <= 1) {
               Sprite warning;
               (warning = newTileEntry()).setFrame(warnFrame);
               warning.startOffset = 15;
               warning.setPosition(x, y);
               warning.addFlag(19);
               warning.sheet = sprite.sheet;
            } else if (!heroInside && children != null && childCount > 1) {
               Engine.freeHandle(children[1].offsetX);
               childCount--;
            }
         }
         if (!updateByState()) {
            if (state != 0) {
               settleBounds();
            }
            switch (state) {
            case 0:
               timer = -1;
               sprite.setFrame(2);
               state = 10;
               shiftBounds(0, 0);
               break;
            case 10:
               // Some hero within 288 pixels above the box bottom starts the closing animation,
               // with 24 frames of grace.
               if (findHeroBelow(288) != null) {
                  if ((sizeFlag & 0x10) == 0) {
                     timer = 24;
                     setAnimation(3, 0, 11);
                     Engine.playSound(4);
                  }
               }
               break;
            case 11: {
               // Each frame a hero stays, timer is held at 24; after 24 frames without one the
               // actor closes.
               Hero hero = findHeroBelow(288);
               if (hero == null) {
                  timer--;
                  if (timer == 0) {
                     startClosing();
                  }
                  break;
               }
               timer = 24;
               break;
            }
            default:
               break;
            }
         }
         break;
      }
      case 12: {
         // The hero counts as near when its y is within 5 pixels of y - 16.
         if (Math.abs(Hero.hero.y - y + 16) <= 5) {
            stateValue = 0;
            if (timer == -1) {
               // extraParams[0] milliseconds become frames, at least 1: 100 ms gives (2400 + 500)
               // / 1000 = 2.
               timer = (extraParams[0] * 24 + 500) / 1000;
               if (timer <= 0) {
                  timer = 1;
               }
            }
         } else if (timer != -1) {
            // stateValue counts frames since the hero left the band; after 84 frames a firing trap
            // resets and timer returns to -1.
            stateValue++;
            if (stateValue > 84) {
               if (state == 11) {
                  startReset();
               }
               timer = -1;
            }
         }
         // Frames 4 and 0 are the striking frames, tested against every hero slot.
         if ((sprite.frame == 4 || sprite.frame == 0) && state != 1) {
            for (int slot = 0; slot < 4; slot++) {
               if (Engine.slotActorIndices[slot] != -1) {
                  Hero hero = (Hero) Engine.getActor(Engine.slotActorIndices[slot]);
                  int dx = x - hero.x;
                  int reach;
                  if (hero.isFlipped()) {
                     // The reach depends on which side the hero is on and its facing: an unflipped
                     // hero 5 pixels to the left gets reach 6 and is hit.
                     reach = dx <= 0 ? 30 : 9;
                  } else {
                     reach = dx > 0 ? 6 : 20;
                  }
                  if (Math.abs(dx) < reach && hero.getHeight() == fromY(y - 16) && !hero.isLocked()) {
                     hero.setZOrder(Hero.DEATH_FRAMES[hero.mode][2]);
                     if (hero != Hero.hero) {
                        Engine.queueSpecial(7);
                        ((GameActor) hero).setZOrder(11);
                     } else {
                        // For the main hero, the player drops to the floor below and this actor
                        // gets 0x40000000, which makes updateDepth put it on layer 15.
                        int floorY = findFloorY(Engine.player.x, Engine.player.y);
                        Engine.player.moveByOffset(Engine.player.x << 8, floorY << 8);
                        sizeFlag |= 0x40000000;
                        updateDepth();
                     }
                     // The first hit switches to the second set of animation frames.
                     if (!alerted) {
                        alerted = true;
                        sprite.loopMode = alerted ? 6 : 3;
                     }
                  }
               }
            }
         }
         if (!updateByState()) {
            switch (state) {
            case 0: {
               // Setup stops the actor being an obstacle, sets its box from frame 3 widened by 5
               // pixels left and 10 right, claims its cells and adds an overlay sprite.
               status &= ~0x10;
               applyCameraPosition(sprite.sheet, 3, 0);
               bounds[0] -= 5;
               bounds[2] += 10;
               timer = -1;
               stateValue = 0;
               alerted = false;
               state = 10;
               sprite.setFrame(7);
               scanColumnsAt(1, 3869, true);
               Sprite overlay;
               (overlay = newTileEntry()).setFrame(1);
               overlay.startOffset = 10;
               overlay.setPosition(x, y);
               overlay.addFlag(19);
               overlay.sheet = sprite.sheet;
               break outer;
            }
            case 1:
               if ((sizeFlag & 0x200000) != 0) {
                  scanRows(1, true);
               }
               break outer;
            case 10:
               setZOrder(9);
               // A pending timer fires the trap when it runs out; firing restarts it at 12 frames
               // for the countdown of states 11 and 12.
               if (timer > 0 && --timer == 0) {
                  timer = 12;
                  status |= 0x10;
                  setAnimation(alerted ? 4 : 0, alerted ? 6 : 3, 12);
                  Engine.playSound(3);
                  updateDepth();
               }
               break outer;
            case 11:
               break;
            case 12:
               updateDepth();
               state = 11;
               break;
            default:
               break outer;
            }
            // States 11 and 12 share this countdown; at zero the trap resets.
            timer--;
            if (timer == 0) {
               startReset();
            }
         }
         break;
      }
      case 13: {
         if (!updateByState()) {
            if (state != 0) {
               settleBounds();
            }
            if ((Engine.dirtyFlags & 2) != 0 && (sizeFlag & 0x200000) != 0) {
               scanRows(1, false);
               scanColumnsAt(1, 3864, false);
               Engine.dirtyFlags &= ~1;
            }
            switch (state) {
            case 0: {
               timer = -1;
               // Flagged actors other than kinds 8 and 12 start pressed and wait in state 10; the
               // rest start up in state 11.
               if ((sizeFlag & 0x10) != 0 && kind != 8 && kind != 12) {
                  stateValue = 1;
                  if (extraParams[0] == 0) {
                     restartCurrent();
                  }
                  state = 10;
               } else {
                  stateValue = (sizeFlag & 0x10) != 0 && (kind == 8 || kind == 12) ? 1 : 0;
                  sprite.setFrame(2);
                  state = 11;
               }
               shiftBounds(8, 0);
               scanColumnsAt(1, 3864, false);
               // An unpressed actor gets a hint sprite, on layer 1 when extraParams[0] is
               // non-zero.
               if (stateValue == 0) {
                  Sprite hint;
                  (hint = newTileEntry()).setFrame(0);
                  hint.startOffset = 10;
                  hint.setPosition(x, y);
                  hint.addFlag(19);
                  hint.sheet = Engine.getSheet(4);
                  hint.setLayer((kind != 8 && kind != 12 ? extraParams[0] : (short) 0) == 0 ? 0 : 1);
               }
               // Kinds 8 and 12 turn extraParams[0] into a stateTable index and preload that
               // event.
               if ((kind == 8 || kind == 12) && stateValue == 0) {
                  int event = findStateIndex(extraParams[0]);
                  setFrameParam(0, event);
                  Engine.preloadEvent(event);
               }
               checkFloorItem();
               break;
            }
            case 1:
               if ((sizeFlag & 0x200000) != 0) {
                  scanRows(1, false);
               }
               break;
            case 10: {
               // In state 10 the hint fades from 255 to 38.
               if (children[1] != null && children[1].alpha == 255) {
                  children[1].fadeTo(255, 38);
               }
               // Rising again needs no touching hero, no hero grabbing it, no flag 0x10 outside
               // kinds 8 and 12, and either a non-zero extraParams[0] or a successful
               // tryCommand(2).
               if (findOverlappingActor() == null && !isGrabbing(Hero.hero)
                     && !((sizeFlag & 0x10) != 0 && kind != 8 && kind != 12)
                     && (extraParams[0] != 0 || tryCommand(2))) {
                  setAnimation(1, 2, 11);
                  timer = 48;
               }
               break;
            }
            case 11:
               // After 48 frames up, the hint fades back in.
               if (stateValue == 0) {
                  timer--;
                  if (timer <= 0 && children[1].alpha == 38) {
                     children[1].fadeTo(38, 255);
                  }
               }
               sizeFlag &= ~0x100;
               // A touching or grabbing hero presses it.
               if (findOverlappingActor() == null && !isGrabbing(Hero.hero)) {
                  break;
               }
               press();
               break;
            default:
               break;
            }
         }
         break;
      }
      case 14: {
         // Clearing bit 4 keeps the trigger from being drawn.
         sizeFlag &= ~4;
         if (state == 0) {
            short mode = extraParams[2];
            // Mode 3 maps each of the five low bits of extraParams[5] to one entry of
            // Engine.actionMasks and of Engine.requiredItems, kept in stateValue and zOrder.
            if (mode == 3) {
               short mask = extraParams[5];
               int actions = 0;
               int actionBit = 0;
               for (int flag = 1; flag <= 16; flag <<= 1) {
                  if ((mask & flag) != 0) {
                     actions |= Engine.actionMasks[actionBit];
                  }
                  actionBit++;
               }
               stateValue = actions;
               int items = 0;
               int itemBit = 0;
               for (int flag = 1; flag <= 16; flag <<= 1) {
                  if ((mask & flag) != 0) {
                     items |= Engine.requiredItems[itemBit];
                  }
                  itemBit++;
               }
               zOrder = items;
            }
            short width = extraParams[0];
            short height = extraParams[1];
            // The box comes from x, y and the record width and height; x and y then move to its
            // bottom centre.
            setRectPacked(bounds, x, y, x + width, y + height);
            x += width >> 1;
            y += height;
            short event;
            // A non-negative event key becomes a stateTable index, and the trigger idles in state
            // 4 after preloading it.
            if ((event = extraParams[3]) >= 0) {
               int slot = findStateIndex(event);
               setFrameParam(3, slot);
               Engine.preloadEvent(slot);
               state = 4;
            }
            break;
         }
         boolean fire = false;
         // The test point is the player's centre, half its height above its feet.
         int px = Engine.player.x;
         int py = Engine.player.y - (((GameActor) Engine.player).getHeight() >> 1);
         boolean inside = bounds[0] <= px && bounds[2] >= px && bounds[1] <= py && bounds[3] >= py;
         // State 7 waits out the delay and only then preloads the event again and goes idle.
         if (state == 7) {
            if (--timer <= 0 && !Engine.isBusy()) {
               Engine.preloadEvent(extraParams[3]);
               state = 4;
               sizeFlag &= ~0x100;
            }
            break;
         }
         short mode = extraParams[2];
         // Mode 1 fires on entering, mode 2 on every frame inside, mode 0 on leaving, and mode 3
         // inside when the hero's actionCode is 49 and the items are held. Mode 3 also locks and
         // unlocks the hero's action flags at the edge.
         if (inside) {
            switch (mode) {
            case 1:
               fire = !hit;
               break;
            case 2:
               fire = true;
               break;
            case 3:
               if (!hit) {
                  Hero.hero.unlockFlags(stateValue);
               }
               fire = Hero.hero.actionCode == 49 && Engine.hasItems(zOrder);
               break;
            default:
               break;
            }
         } else if (mode == 0) {
            fire = hit;
         } else if (mode == 3 && hit) {
            Hero.hero.lockFlags(stateValue);
         }
         hit = inside;
         if (fire && !Engine.player.isLocked()) {
            // Kind 55 marks a checkpoint and runs its script even while the engine is busy; other
            // kinds wait.
            if (kind == 55) {
               Engine.markCheckpoint();
            } else if (Engine.isBusy()) {
               break;
            }
            Engine.startScript(extraParams[3], false);
            state = 7;
            short delay;
            int frames;
            // extraParams[4] is a delay in milliseconds; a positive delay waits in state 7 and a
            // negative one queues action 32.
            if ((frames = ((delay = extraParams[4]) * 24 + 500) / 1000) > 0) {
               timer = frames;
               sizeFlag |= 0x100;
               break;
            }
            if (delay < 0) {
               Engine.queueAction(this, -1, 32);
            }
         }
         break;
      }
      case 15:
         updateChase();
         break;
      case 16: {
         if (!updateByState()) {
            switch (state) {
            case 0:
               // Cells are claimed with type 2, so each is stored as tile 1.
               if ((sizeFlag & 4) != 0) {
                  scanColumnsAt(2, 3864, true);
               }
               state = 4;
               break;
            case 1:
               if ((sizeFlag & 0x200000) != 0) {
                  scanRows(2, true);
               }
               break;
            default:
               break;
            }
         }
         break;
      }
      default:
         break;
      }
      // Render bounds are refreshed after the behaviour has moved the actor, and then every action
      // bit but 0x10000 is dropped.
      handleChildrenCheck();
      maskActionFlags();
   }

   /**
    * Sends an idle facing 8 actor to state 17.
    */
   public final void finishLanding() {
      if (facing == 8 && state == 4) {
         state = 17;
      }
   }

   /**
    * With flag 0x80000 acceleration is added first and the velocities clamped; the move goes
    * through updateCollision unless status 0x40 asks for raw velocity.
    */
   private void updateMotion() {
      if (hasMotion()) {
         collisionFlags = 0;
         if ((sizeFlag & 0x80000) != 0) {
            motion[2] += motion[0];
            motion[2] = Engine.clamp(motion[2], motion[6], motion[7]);
            motion[3] += motion[1];
            motion[3] = Engine.clamp(motion[3], motion[8], motion[9]);
         }
         updateCollision();
         boolean collides = (status & 0x1000000) != 0 && (status & 0x40) == 0;
         int dx = collides ? offsetX : motion[2];
         int dy = collides ? offsetY : motion[3];
         // The offsets are cleared after use because they are static and shared by every actor.
         offsetY = 0;
         offsetX = 0;
         moveBy(dx, dy);
      }
   }

   /**
    * Moves the actor's render entry to layer z: the old entry is removed, a new one added, and the
    * main sprite's offsetY updated when it is listed.
    */
   private void setZOrder(int z) {
      if (this.zOrder == z) {
         return;
      }
      if (lastZ >= 0) {
         Engine.removeRenderEntry(index, 1, lastZ);
      }
      this.zOrder = z;
      lastZ = Engine.addRenderEntry(1, this.zOrder, index);
      sprite.startOffset = z;
      if (sprite.offsetY != -1) {
         sprite.offsetY = lastZ;
      }
   }

   /**
    * Print the sprite to the screen
    */
   void drawSprite() {
      // Only drawDelay 0 or lower with sizeFlag bit 4 is drawn.
      if (drawDelay > 0 || (sizeFlag & 4) == 0) {
         return;
      }
      // Kind 24 is drawn only while Engine.showHidden is set.
      if (kind == 24 && !Engine.showHidden) {
         return;
      }
      if (sprite == null || sprite.sheet == null) {
         return;
      }
      // The dirty rectangle is added before the facing 5 check, so facing 5 still repaints its
      // area while its sprites are drawn as render entries.
      if ((sizeFlag & 0x2000) != 0) {
         Engine.addDirtyRect(renderBounds != null ? renderBounds : bounds);
      }
      if (facing == 5) {
         return;
      }
      int drawX = x, drawY = y;
      if ((sizeFlag & 0x400) == 0) /* Relative to the top left corner */ {
         int camX = Engine.cameraX;
         int camY = Engine.cameraY;
         // The camera is the view centre, with the view 240 wide and 288 high plus a 16-pixel top
         // margin: camera (500, 300) and position (520, 310) draw at (140, 170).
         drawX -= camX - 120;
         drawY = drawY - (camY - 144) + 16;
      }
      int color;
      // A template layer below zero leaves the sprite's layer as it is.
      if ((color = getParam(6)) >= 0) {
         sprite.setLayer(color);
      }
      sprite.paint(Engine.graphics, drawX, drawY, false);
   }

   /**
    * Handles the states shared by all behaviours and returns true when it did, so the caller skips
    * its own switch.
    */
   private boolean updateByState() {
      switch (state) {
      case 3:
      case 4:
         return true;
      case 5:
         if (sprite.isIdle()) {
            state = nextState;
         }
         return true;
      case 8: {
         // Clearing status turns off updateCollision, so path movement ignores tiles and actors.
         status = 0;
         updateMotion();
         loadActorValues(pendingState);
         int tx = actorValues[1] << 8;
         int ty = actorValues[2] << 8;
         // dx and dy are the distances left after the next step, from the position plus the
         // current velocity.
         int dx = tx - (motion[4] + motion[2]);
         int dy = ty - (motion[5] + motion[3]);
         boolean flag1;
         // On the axis with the longer distance (x when no further than y, or when status bit 1 is
         // set), a velocity pointing away from what remains means the next step would pass the
         // point.
         if (Math.abs(dx) < Math.abs(dy) && (status & 1) == 0) {
            flag1 = motion[3] > 0 && dy < 0 || motion[3] < 0 && dy > 0;
         } else {
            flag1 = motion[2] > 0 && dx < 0 || motion[2] < 0 && dx > 0;
         }
         // Snap onto the waypoint instead of overshooting it
         if (flag1) {
            // The velocity becomes the remaining distance minus one acceleration, so the next
            // integration adds the acceleration back and lands exactly on the point.
            motion[2] = (tx - motion[4]) - motion[0];
            motion[3] = (ty - motion[5]) - motion[1];
         }
         // Arrival needs exact pixel equality; waypoint type 1 then waits, and other types head on
         // to the linked record.
         if ((x << 8) == tx && (y << 8) == ty) {
            loadActorValues(pendingState);
            int type = actorValues[4], properties = actorValues[5];
            switch (type) {
            case 1:
               sprite.setFrame(moveParams[3]);
               timer = ((properties * 24) + 500) / 1000;
               state = 9;
               break;
            default:
               applyMoveTarget(actorValues[3]);
               break;
            }
         }
         return true;
      }
      case 9:
         // State 9 waits out a type 1 waypoint and then moves to the linked record.
         loadActorValues(pendingState);
         switch (actorValues[4]) {
         case 1:
            this.timer--;
            if (this.timer <= 0) {
               applyMoveTarget(actorValues[3]);
            }
            break;
         default:
            break;
         }
         return true;
      default:
         return false;
      }
   }

   /**
    * Starts frame with its follow-up next and waits in state 5; updateByState enters state once
    * the sprite is idle.
    */
   private void setAnimation(int frame, int next, int state) {
      sprite.setFrameWithMode(frame, next);
      nextState = state;
      this.state = 5;
   }

   /**
    * Tests the hero's foot point, spread over its width, against this box.
    */
   private boolean touches(Hero r) {
      return collideRect(bounds, r.x, r.y, ((GameActor) r).getWidth());
   }

   /**
    * Returns the first occupied hero slot of four whose hero touches the box; for facing 13 a
    * locked hero other than the player also retargets the links.
    */
   private Hero findOverlappingActor() {
      for (int i = 0; i < 4; i++) {
         if (Engine.slotActorIndices[i] != -1) {
            Hero r = (Hero) Engine.getActor(Engine.slotActorIndices[i]);
            if (touches(r)) {
               if (r != Engine.player && r.isLocked() && facing == 13) {
                  retargetTo();
               }
               return r;
            }
         }
      }
      return null;
   }

   /**
    * True when the hero's target cell is claimed by this actor and the hero's
    * tryCommand(Integer.MIN_VALUE) succeeds; targetTile packs the column low and the row high.
    */
   private boolean isGrabbing(Hero r) {
      if (r.targetTile != -1) {
         int tile = r.targetTile;
         int overlay;
         if (((overlay = Engine.getTileOverlay(tile & 0xffff, r.targetTile >> 16 & 0xffff)) & 1) != 0
               && overlay != 255 && getTileDefinition(overlay, 1) == index && r.tryCommand(Integer.MIN_VALUE)) {
            return true;
         }
      }
      return false;
   }

   /**
    * True when the hero's target cell is in the row above the box bottom, within the box columns,
    * and its tryCommand(Integer.MIN_VALUE) succeeds.
    */
   private boolean isStandingOn(Hero r) {
      if (r.targetTile != -1) {
         int tile = r.targetTile;
         int col = tile & 0xffff;
         int row = r.targetTile >> 16 & 0xffff;
         int left = bounds[0] / 16;
         int right = bounds[2] / 16;
         if (row == (bounds[3] - 8) / 16 && left <= col && right >= col && r.tryCommand(Integer.MIN_VALUE)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Puts the actor with key e into state 19 and queues action 16 for it.
    */
   public static void activate(int e) {
      GameActor c;
      (c = Engine.findActor(e, true)).state = 19;
      Engine.queueAction(c, -1, 16);
   }

   /**
    * Places the actor on its first waypoint and picks a start from extraParams[2]: 0 waits in
    * state 19, 1 idles unless flag 0x10 is set, 2 waits in state 20 for the sprite to go idle.
    */
   private void restartCurrentTo() {
      short id = extraParams[0];
      loadActorValues(id);
      moveByOffset(actorValues[1] << 8, actorValues[2] << 8);
      pendingState = id;
      switch (extraParams[2]) {
      case 1:
         if ((sizeFlag & 0x10) == 0) {
            state = 4;
            return;
         }
         // falls through
      case 0:
         state = 19;
         break;
      case 2:
         sprite.setFrame(4);
         state = 20;
         return;
      default:
         break;
      }
   }

   /**
    * Runs moveDown on the actor with key index, when one is found.
    */
   public static void pulseActor(int index) {
      GameActor c;
      if ((c = Engine.findActor(index, true)) != null) {
         c.moveDown();
      }
   }

   /**
    * Runs moveUp on the actor with key index, when one is found.
    */
   public static void pulseActor2(int index) {
      GameActor c;
      if ((c = Engine.findActor(index, true)) != null) {
         c.moveUp();
      }
   }

   /**
    * At the top, starts state 12 with a delay and speed from the tables for extraParams[0];
    * returns true when it started, is at the bottom or is already in state 12.
    */
   private boolean tryStart() {
      if (!isAtTop()) {
         if (!isAtBottom() && state != 12) {
            return false;
         }
         return true;
      }
      short id = extraParams[0];
      this.timer = Engine.delayTable[id];
      Engine.setFrameRect(sprite.sheet, sprite.frame, 0);
      // The speed is the cost spread over the frame height minus 1: height 49 and cost 96 give 96
      // / 48 = 2.
      this.stateValue = Engine.costTable[id] / ((Engine.frameRect[3] << 4) / 16 - 1);
      state = 12;
      sizeFlag |= 0x100;
      return true;
   }

   /**
    * Records the controller and the mode that later decides which move notifies it.
    */
   private void attachTo(GameActor c, int mode) {
      target = c;
      pendingState = mode;
   }

   /**
    * Clamps the sprite so it is never above y minus the clip height, then reports whether it is
    * there.
    */
   private boolean isAtTop() {
      short[] clipRect = sprite.clipRect;
      if (sprite.positionY < y - clipRect[3]) {
         sprite.positionY = y - clipRect[3];
      }
      if (sprite.positionY <= y - clipRect[3]) {
         return true;
      }
      return false;
   }

   /**
    * Clamps the sprite so it is never below y, then reports whether it is there.
    */
   private boolean isAtBottom() {
      if (sprite.positionY > y) {
         sprite.positionY = y;
      }
      if (sprite.positionY >= y) {
         return true;
      }
      return false;
   }

   /**
    * Starts state 13 at speed 1 unless already at the top; a controller attached with mode 1 is
    * told through notifyIdle.
    */
   private void moveDown() {
      if (isAtTop()) {
         state = 4;
         return;
      }
      showDirectionHint(false);
      this.stateValue = 1;
      this.timer = 1;
      if (state != 13) {
         Engine.playSound(0);
      }
      state = 13;
      sizeFlag |= 0x100;
      // The sound plays only when state 13 was not already running.
      if (target != null && pendingState == 1) {
         target.notifyIdle();
      }
   }

   /**
    * Starts state 12 at speed 1 unless at the bottom (which marks it non-solid) or flagged 0x10;
    * kind 54 also waits while a hero touches the actor named by extraParams[5].
    */
   private void moveUp() {
      if (isAtBottom()) {
         sizeFlag |= 0x8000;
         return;
      }
      if ((sizeFlag & 0x10) != 0) {
         return;
      }
      if (kind == 54 && Engine.findActor(extraParams[5], true).findOverlappingActor() != null) {
         return;
      }
      showDirectionHint(true);
      this.stateValue = 1;
      this.timer = 1;
      state = 12;
      sizeFlag |= 0x100;
      if (target != null && pendingState == 0) {
         target.notifyIdle();
      }
   }

   /**
    * Shows an arrow at the screen edge when the actor moves off screen
    */
   private void showDirectionHint(boolean up) {
      // The arrow is placed at screen x 0 or 240, 48 pixels above y, and lasts 30 ticks.
      if (!(x >= Engine.cameraX - 120 && x <= Engine.cameraX + 120)) {
         int left = Engine.cameraX - 120;
         int camX;
         int animId;
         if (x < left) {
            camX = 0;
            animId = up ? 8 : 6;
         } else {
            camX = 240;
            animId = up ? 7 : 5;
         }
         Sprite h;
         (h = Engine.addEffect(animId, camX, y - 48, 13, false)).clearFlag(1);
         h.timeLeft = 30;
         h.setFlags(16384, 28672);
         h.addFlag(8192);
      }
   }

   /**
    * Solid is stored inverted: bit 0x8000 set means not solid.
    */
   protected final void setSolid(boolean solid) {
      if (!solid) {
         sizeFlag |= 0x8000;
         return;
      }
      sizeFlag &= ~0x8000;
   }

   protected final boolean isSolid() {
      return (sizeFlag & 0x8000) == 0;
   }

   /**
    * Distance from the actor's y to its sprite's y, or 0 without a sprite.
    */
   protected final int heightAboveFloor() {
      if (sprite == null) {
         return 0;
      }
      return y - sprite.positionY;
   }

   /**
    * True when the sprite sits more than 30 pixels above the actor's y.
    */
   public final boolean isHigh() {
      return heightAboveFloor() > 30;
   }

   /**
    * Moves the actor and box to a new pixel position, enables drawing with bits 2 and 4, and plays
    * frame 1 into 0 before entering state 22.
    */
   public final void setPosition(int x, int y) {
      sizeFlag |= 6;
      int diffX = x - this.x, diffY = y - this.y;
      this.x = x;
      this.y = y;
      bounds[0] += diffX;
      bounds[2] += diffX;
      bounds[1] += diffY;
      bounds[3] += diffY;
      setAnimation(1, 0, 22);
   }

   /**
    * Runs startMove on the actor with key index, when one is found.
    */
   public static void startMoveFor(int index) {
      GameActor c;
      if ((c = Engine.findActor(index, true)) != null) {
         c.startMove();
      }
   }

   public final boolean isFinished() {
      return state == 3;
   }

   /**
    * Modes up to 2 move with state 13 and higher modes with state 12; bit 0x100 marks the move as
    * running.
    */
   private void startMove() {
      if (extraParams[0] <= 2) {
         state = 13;
      } else {
         if (extraParams[0] <= 2) {
            return;
         }
         state = 12;
      }
      sizeFlag |= 0x100;
   }

   /**
    * Drops the actor with key index at once when delay is zero or less, otherwise after delay
    * frames counted down in state 18.
    */
   public static void fallAfter(int index, int delay) {
      GameActor c;
      if ((c = Engine.findActor(index, true)) != null) {
         if (delay <= 0) {
            c.startFalling();
            return;
         }
         c.timer = delay;
         c.state = 18;
         c.sizeFlag |= 0x100;
      }
   }

   /**
    * Shows the shadow child, restarting its animation first when restart is set.
    */
   private void showShadow(boolean restart) {
      if (children.length > 1 && children[1] != null) {
         if (restart) {
            children[1].setFrameWithMode(0, 1);
         }
         children[1].clearFlag(16777216);
      }
   }

   /**
    * Plays the wobble frame for the current ground flag, then returns to state 11 after 19 frames.
    */
   private void wobble() {
      sprite.setFrameWithMode(6 + stateValue, hasGroundAhead() ? 5 : 4);
      timer = 19;
      state = 14;
      nextState = 11;
      sizeFlag &= ~0x100;
      Engine.addEffect(1, x, y, 13, false);
   }

   /**
    * Sets status bits for collision with walls, the hero and other actors, gives a starting fall
    * speed and acceleration of 512 (2 pixels), limits the y velocity to 0 through 12288 (48
    * pixels), and falls after a 24-frame shake.
    */
   private void startFalling() {
      status = 16777988;
      motion[3] = 512;
      motion[1] = 512;
      setMotionOffsets(0, 12288);
      sprite.setFrame(8 + stateValue);
      timer = 24;
      state = 14;
      nextState = 15;
      sizeFlag |= 0x100;
      Engine.addEffect(2, x, y, 13, false);
      restoreBounds2();
   }

   /**
    * Falls at once with the same settings as startFalling.
    */
   private void fallNow() {
      status = 16777988;
      motion[3] = 512;
      motion[1] = 512;
      setMotionOffsets(0, 12288);
      sizeFlag |= 0x100;
      restoreBounds2();
      state = 15;
   }

   /**
    * Plays the closing animation and ends in state 10 with no timer.
    */
   private void startClosing() {
      timer = -1;
      setAnimation(4, 2, 10);
   }

   /**
    * Returns the first hero whose feet are at or above the box bottom and at most 288 pixels above
    * it, overlapping the box horizontally; the range argument is not read.
    */
   private Hero findHeroBelow(int range) {
      for (int i = 0; i < 4; i++) {
         if (Engine.slotActorIndices[i] != -1) {
            Hero r = (Hero) Engine.getActor(Engine.slotActorIndices[i]);
            GameActor c = r;
            int width = c.getWidth();
            if (c.y <= bounds[3] && bounds[3] - c.y <= 288 && c.x + (width >> 1) >= bounds[0]
                  && c.x - (width >> 1) <= bounds[2]) {
               return r;
            }
         }
      }
      return null;
   }

   /**
    * True with a sprite on frame 6 or 3, outside state 1.
    */
   public final boolean isArmed() {
      if (sprite != null) {
         if (sprite.frame != 6 && sprite.frame != 3 || state == 1) {
            return false;
         }
         return true;
      }
      return false;
   }

   /**
    * Waits extraParams[1] milliseconds in frames, at least 1, stops being an obstacle and plays
    * the reset animation into state 10.
    */
   private void startReset() {
      timer = (extraParams[1] * 24 + 500) / 1000;
      if (timer <= 0) {
         timer = 1;
      }
      status &= ~0x10;
      setAnimation(alerted ? 5 : 2, 7, 10);
      Engine.playSound(2);
   }

   /**
    * Layer 13 while left of the player without flag 0x40000000, layer 15 otherwise.
    */
   private void updateDepth() {
      if ((sizeFlag & 0x40000000) == 0 && x < Engine.player.x) {
         setZOrder(13);
         return;
      }
      setZOrder(15);
   }

   /**
    * Runs restartCurrent on the actor with key index, when one is found.
    */
   public static void restartActor(int index) {
      GameActor c;
      if ((c = Engine.findActor(index, true)) != null) {
         c.restartCurrent();
      }
   }

   /**
    * Sends the command stored in extraParams[0] through tryCommand.
    */
   private void restartCurrent() {
      tryCommand(extraParams[0]);
   }

   /**
    * Number of linked actors for the kind, read from extraParams[1] on.
    */
   private int countChildren() {
      switch (kind) {
      case 5:
      case 9:
         return 1;
      case 6:
      case 10:
         return 2;
      case 7:
      case 11:
         return 3;
      default:
         return 0;
      }
   }

   /**
    * Linked kinds pass command 0, 1 or 2 to each linked actor, and command 2 returns the last
    * actor's tryStart result. Kinds 8 and 12 instead run command as a script once, refusing while
    * fired, while the player is locked or while the engine is busy.
    */
   private boolean tryCommand(int command) {
      if (kind != 8 && kind != 12) {
         int q = countChildren();
         for (int n = 0; n < q; n++) {
            short linked = extraParams[n + 1];
            GameActor c = Engine.findActor(linked, true);
            switch (command) {
            case 0:
               c.moveDown();
               c.attachTo(this, 0);
               break;
            case 1:
               c.moveUp();
               c.attachTo(this, 1);
               break;
            case 2:
               if (n == q - 1) {
                  return c.tryStart();
               }
               c.tryStart();
               break;
            default:
               break;
            }
         }
      } else {
         if (stateValue != 0 || Engine.player.isLocked() || Engine.isBusy()) {
            return false;
         }
         stateValue = 1;
         Engine.queueAction(this, -1, 16);
         Engine.startScript(command, false);
         Engine.playSound(16);
      }
      return true;
   }

   /**
    * Runs the stored command, plays the press animation and waits 48 frames; the effect depends on
    * the tile at the box's right edge.
    */
   private void press() {
      restartCurrent();
      setAnimation(0, 3, 10);
      timer = 48;
      Engine.addEffect((1 << Engine.getTile(bounds[2] / 16, (bounds[3] - 8) / 16) & 0xa18) != 0 ? 4 : 3, x, y, 13,
            false);
      // Flagged actors other than kinds 8 and 12 hide their hint instead of setting bit 0x100.
      if (!((sizeFlag & 0x10) != 0 && kind != 8 && kind != 12)) {
         sizeFlag |= 0x100;
         return;
      }
      if (children[1] != null) {
         children[1].addFlag(16777216);
      }
   }

   /**
    * Ends a state 10 wait by setting timer to 0.
    */
   private void notifyIdle() {
      if (state == 10) {
         this.timer = 0;
      }
   }

   /**
    * When the tile above the bottom row at the right edge has id 7, the sprite is clipped to
    * everything left of that column, and true is returned.
    */
   private boolean checkFloorItem() {
      int col = bounds[2] / 16;
      int row = (bounds[3] - 8) / 16;
      row--;
      if ((1 << Engine.getTile(col, row) & 0x80) != 0) {
         int to = bounds[2] / 16 << 4;
         sprite.setFlags(64, 112);
         sprite.setClipRect(0, 16, to, 288);
         return true;
      }
      return false;
   }

   /**
    * True when the cell right of the box, in the row above its bottom, is not empty.
    */
   private boolean hasGroundAhead() {
      if (Engine.getTile(bounds[2] / 16 + 1, (bounds[3] - 8) / 16) != -1) {
         return true;
      }
      return false;
   }

   /**
    * After an overlay change, widens the box 8 pixels on each side whose neighbour cell is empty,
    * first undoing the last widening so it never builds up.
    */
   private void settleBounds() {
      if ((Engine.dirtyFlags & 3) != 0) {
         restoreBounds2();
         if (Engine.getTile(bounds[0] / 16 - 1, (bounds[3] - 8) / 16) == -1) {
            bounds[0] -= 8;
            pendingMoveX |= 1;
         }
         if (!hasGroundAhead()) {
            bounds[2] += 8;
            pendingMoveX |= 2;
         }
      }
   }

   /**
    * Undoes the widenings recorded in pendingMoveX and clears it.
    */
   private void restoreBounds2() {
      if ((pendingMoveX & 1) != 0) {
         bounds[0] += 8;
      }
      if ((pendingMoveX & 2) != 0) {
         bounds[2] -= 8;
      }
      pendingMoveX = 0;
   }

   /**
    * Queues action 16 for this actor and, unless extraParams[0] is 1, for each linked actor; kinds
    * 8 and 12 do nothing.
    */
   private void retargetTo() {
      short id = extraParams[0];
      if (kind != 8 && kind != 12) {
         if (id == 1) {
            Engine.queueAction(this, -1, 16);
            return;
         }
         Engine.queueAction(this, -1, 16);
         int q = countChildren();
         for (int n = 0; n < q; n++) {
            Engine.queueAction(null, extraParams[n + 1], 16);
         }
      }
   }

   /**
    * Handles a pickup: offered to a touching hero in state 22, carried in state 23.
    */
   private void updateChase() {
      if (updateByState()) {
         return;
      }
      switch (state) {
      case 0:
         state = 22;
         if (children.length > 1) {
            Sprite s;
            (s = newTileEntry()).setFrame(0 + (kind == 38 ? 4 : getParam(6) << 1));
            s.startOffset = 15;
            s.setPosition(x, y + (kind == 38 ? 5 : 0));
            s.addFlag(19);
            s.sheet = Engine.getSheet(21);
            return;
         }
         break;
      case 22: {
         Hero r;
         // The player is not offered the item while the engine is busy, while flipped, or with
         // actionCode 30 or 4.
         if ((r = findOverlappingActor()) == Engine.player
               && (Engine.isBusy() || r.isFlipped() || r.actionCode == 30 || r.actionCode == 4)) {
            r = null;
         }
         if (r != null && !r.isLocked()) {
            r.addAction(4);
            if (r == Engine.player) {
               Engine.setPickupHint(8192);
            } else {
               Engine.setPickupHint(-1);
            }
            pickupItem = this;
            return;
         }
         if (pickupItem != null && pickupItem == this) {
            pickupItem = null;
            Engine.setPickupHint(-1);
         }
         break;
      }
      case 23: {
         // While carried, the item follows the hero by a per-frame offset from CARRY_OFFSETS,
         // mirrored when dir is -1; an offset of (127, 127), or a hero frame other than 16, hides
         // it.
         short[] offsets = Hero.CARRY_OFFSETS;
         Hero s;
         if ((s = (Hero) target).actionCode != 23 && s.actionCode != 22) {
            sizeFlag |= 0x1000;
            return;
         }
         int base = s.sprite.frameIndex << 1;
         int dx = offsets[base];
         short dy = offsets[base + 1];
         boolean hidden = dx == 127 && dy == 127;
         if (s.sprite.frame != 16) {
            hidden = true;
         }
         if (s.dir == -1) {
            dx = -dx;
         }
         if (hidden) {
            sprite.addFlag(16777216);
            return;
         }
         moveByOffset(dx + s.x << 8, dy + s.y << 8);
         setMovable(s.dir == -1);
         sprite.clearFlag(16777216);
         return;
      }
      default:
         break;
      }
   }

   /**
    * Attaches the item to r: next frame, layer 13, r's clip copied, shadow hidden, then placed at
    * once by updateChase.
    */
   public final void grabbedBy(GameActor r) {
      target = r;
      sprite.setFrame(sprite.frame + 1);
      setZOrder(13);
      if (r.sprite.hasClip()) {
         sprite.setFlags(64, 112);
         short[] clipRect = r.sprite.clipRect;
         sprite.setClipRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
      }
      state = 23;

      if (r == Engine.player) {
         Engine.setPickupHint(-1);
      }
      if (children.length > 1 && children[1] != null) {
         children[1].addFlag(16777216);
      }
      updateChase();
   }

   /**
    * Applies the item's effect when dir is 0; in every case it then finishes in state 3, queues
    * action 32 and clears pickupItem. Returns true only for kind 30.
    */
   public final boolean applyItem(int dir) {
      boolean t = false;
      if (dir == 0) {
         int sound = 14;
         boolean result;
         switch (kind) {
         case 28:
            Engine.setStat(1, Engine.getStat(1) + 1);
            Engine.statFlags |= 1;
            Engine.playSound(sound);
            result = false;
            break;
         case 29: {
            int stackSize = Engine.getStat(2) + 1;
            Engine.setStat(2, stackSize);
            Engine.setStat(1, stackSize);
            Engine.counters[2]++;
            Engine.statFlags |= 1;
            // Special 8 is queued when the count, less Engine.countCollected and plus
            // Engine.countItems(14), comes to exactly 12.
            if (Engine.counters[2] - Engine.countCollected(Engine.currentLevel, Engine.currentArea)
                  + Engine.countItems(14, Engine.currentArea) == 12) {
               Engine.queueSpecial(8);
            }
            Engine.playSound(sound);
            result = false;
            break;
         }
         case 30:
            Engine.player.setMotionOffsets(1, 3);
            if (!Engine.player.isLocked()) {
               Engine.player.setAction(7);
            }
            result = true;
            break;
         case 31:
            if (Engine.getStat(5) == 1) {
               Engine.queueSpecial(6);
            }
            // Stat 5 toggles between 0 and 1, and switching it off queues special 6.
            Engine.setStat(5, Engine.getStat(5) == 0 ? 1 : 0);
            Engine.playSound(sound);
            result = false;
            break;
         case 32:
            Engine.queueSpecial(4);
            Engine.setStat(4, 240);
            Engine.playSound(sound);
            result = false;
            break;
         case 38: {
            sound = 16;
            this.sprite.addFlag(16777216);
            Engine.setStat(0, 1);
            Engine.player.consumeAction(65536);
            Engine.setPickupHint(-1);
            short val;
            // A non-negative key starts its script only when the engine is not busy.
            if ((val = extraParams[0]) >= 0) {
               int slot = findStateIndex(val);
               if (!Engine.isBusy()) {
                  Engine.startScript(slot, false);
               }
            }
            Engine.playSound(sound);
            result = false;
            break;
         }
         case 50: {
            sound = 16;
            this.sprite.addFlag(16777216);
            Engine.setStat(7, 1);
            short val;
            if ((val = extraParams[0]) >= 0) {
               int slot = findStateIndex(val);
               if (!Engine.isBusy()) {
                  Engine.startScript(slot, false);
               }
            }
            Engine.playSound(sound);
            result = false;
            break;
         }
         default:
            Engine.playSound(sound);
            result = false;
            break;
         }
         t = result;
      }
      this.state = 3;
      Engine.queueAction(this, -1, 32);
      pickupItem = null;
      return t;
   }

   /**
    * True when the last updateCollision found no floor tile in the actor's column; collisionFlags
    * is static, so this reflects whichever actor collided last.
    */
   public static boolean isAirborne() {
      return (collisionFlags & 8) == 0;
   }

   public final short[] getRenderBounds() {
      return renderBounds != null ? renderBounds : bounds;
   }

   /**
    * Resizes the box to w by h keeping its bottom edge and centre: width 32 to 48 gives dx 16, so
    * left moves 8 and right 8. An odd difference loses one pixel of width.
    */
   protected final void applyCameraFrame(int w, int h) {
      int dx = w - getWidth(), dy = h - getHeight();
      bounds[0] -= (short) (dx >> 1);
      bounds[1] -= (short) dy;
      bounds[2] += (short) (dx >> 1);
   }

   private void shiftBounds(int dx, int dy) {
      bounds[0] += (short) dx;
      bounds[1] += (short) dy;
      bounds[2] += (short) dx;
      bounds[3] += (short) dy;
   }

   /**
    * Computes renderBounds from the current frame's rectangle relative to its anchor; with
    * renderFlags bit 1 the offset is mirrored about x, so offset -10 with width 30 becomes -20.
    */
   protected final void computeRenderBounds() {
      if (renderBounds == null) {
         renderBounds = new short[4];
      }

      Sprite sprite = this.sprite;
      Engine.setFrameRect(sprite.sheet, sprite.frame, sprite.frameIndex);
      int f0 = Engine.frameRect[0], f1 = Engine.frameRect[1];
      int a = sprite.sheet.getAnchorX(sprite.frame, sprite.frameIndex);
      int b = sprite.sheet.getAnchorY(sprite.frame, sprite.frameIndex);
      int kX = f0 - a;
      int kY = f1 - b;
      if ((sprite.renderFlags & 1) != 0) {
         kX = -(Engine.frameRect[2] + kX);
      }
      renderBounds[0] = (short) (kX + x);
      renderBounds[1] = (short) (kY + y);
      renderBounds[2] = (short) (renderBounds[0] + Engine.frameRect[2]);
      renderBounds[3] = (short) (renderBounds[1] + Engine.frameRect[3]);
   }

   private int getWidth() {
      return bounds[2] - bounds[0];
   }

   private int getHeight() {
      return bounds[3] - bounds[1];
   }

   /**
    * True for action codes 3 and 4.
    */
   static boolean isWalkingState(int act) {
      return act == 3 || act == 4;
   }

   /**
    * Sets or clears renderFlags bit 1, the mirror bit also read by computeRenderBounds.
    */
   public final void setMovable(boolean move) {
      if (move) {
         sprite.renderFlags |= 1;
      } else {
         sprite.renderFlags &= ~1;
      }
   }

   protected final void clearActionFlags() {
      actionFlags = 0;
   }

   /**
    * Keeps only action bit 0x10000 across updates.
    */
   protected final void maskActionFlags() {
      actionFlags &= 0x10000;
   }

   /**
    * Returns whether any of the action bits were set and clears them.
    */
   protected final boolean consumeAction(int action) {
      boolean had = (actionFlags & action) != 0;
      actionFlags &= ~action;
      return had;
   }

   protected final boolean hasAction(int action) {
      return (actionFlags & action) == 0 ? false : true;
   }

   protected final void addAction(int action) {
      actionFlags |= action;
   }

   /**
    * Allocates room for size records and empties the table; records must then be added in order.
    */
   static void allocStateTable(int size) {
      stateTable = new short[size * 5];
      stateCount = 0;
   }

   static void releaseStateTable() {
      stateTable = null;
      stateCount = 0;
   }

   /**
    * Reads five little-endian shorts from buf at off and returns the new record's index.
    */
   static int addStateRecord(byte[] buf, int off) {
      int i = stateCount * 5;
      for (int p = 0; p < 5; p++) {
         stateTable[i + p] = (short) ((buf[off + (p << 1)] & 255)
               | ((buf[off + (p << 1) + 1] & 255) << 8));
      }
      return stateCount++;
   }

   static void loadStateValues(int i) {
      i *= 5;
      for (int n = 1; n <= 4; n++) {
         stateValues[n - 1] = stateTable[i + n];
      }
   }

   /**
    * Returns the index of the first record whose key equals value, or -1 when none does or value
    * is 0 or less.
    */
   static int findStateIndex(int value) {
      if (value <= 0) {
         return -1;
      }
      int l = stateCount * 5;
      int out = 0;
      for (int n = 0; n < l; n += 5) {
         if (stateTable[n] == value) {
            return out;
         }
         out++;
      }
      return -1;
   }

   /**
    * Allocates room for size waypoint records and empties the table.
    */
   static void allocActorTable(int size) {
      actorTable = new short[size * 6];
      actorCount = 0;
   }

   static void releaseActorTable() {
      actorTable = null;
      actorCount = 0;
   }

   /**
    * Reads six little-endian shorts from buf at off and returns the new record's index.
    */
   static int loadActorRecord(byte[] buf, int off) {
      int i = actorCount * 6;
      for (int p = 0; p < 6; p++) {
         actorTable[i + p] = (short) ((buf[off + (p << 1)] & 255)
               | ((buf[off + (p << 1) + 1] & 255) << 8));
      }
      return actorCount++;
   }

   /**
    * Copies record i into actorValues; i must be a record index, not a key.
    */
   private static void loadActorValues(int i) {
      i *= 6;
      for (int n = 0; n < 6; n++) {
         actorValues[n] = actorTable[i + n];
      }
   }

   /**
    * Returns the index of the first record whose key equals value, or -1 when none does or value
    * is 0 or less.
    */
   private static int findActorIndex(int value) {
      if (value <= 0) {
         return -1;
      }
      int l = actorCount * 6;
      int out = 0;
      for (int n = 0; n < l; n += 6) {
         if (actorTable[n] == value) {
            return out;
         }
         out++;
      }
      return -1;
   }

   /**
    * Replaces the stored link ids with record indices
    */
   public static void remapActorLinks() {
      // Field 3 of every record turns from a key into an index, with -1 for none, so this must run
      // once, after every record is loaded.
      final int start = 3,
            end = actorCount * 6,
            inc = 6;
      for (int n = start; n < end; n += inc) {
         actorTable[n] = (short) findActorIndex(actorTable[n]);
      }
   }

   /**
    * Heads for record point when it is 0 or more, otherwise ends the path with moveParams[4] and
    * [5]. motion must exist whenever the point differs from the current position.
    */
   private void applyMoveTarget(int point) {
      if (point >= 0) {
         pendingState = point;
         sprite.setFrame(moveParams[2]);

         short accel = moveParams[0];
         short maxSpeed = moveParams[1];

         loadActorValues(pendingState);
         int x0 = actorValues[1];
         int y0 = actorValues[2];
         if (actorValues[1] != x) {
            if (actorValues[1] >= x) {
               sprite.renderFlags |= 1;
            } else {
               sprite.renderFlags &= ~1;
            }
         }
         int rx = x0 - x;
         int ry = y0 - y;
         int squaredDist = rx * rx + ry * ry;
         if (hasMotion()) {
            motion[0] = motion[1] = motion[2] = motion[3] = 0;
         }
         if (squaredDist != 0) {
            int dist = Engine.distance(squaredDist);
            // Direction is scaled to 256: if Engine.distance gives 50 for offset (30, 40), the
            // unit vector is (153, 204), so acceleration 64 becomes (38, 51).
            int nrx = (rx << 8) / dist;
            int nry = (ry << 8) / dist;
            motion[0] = accel * nrx >> 8;
            motion[1] = accel * nry >> 8;
            // Each axis gets its share of the top speed as symmetric velocity limits, used by
            // updateMotion under flag 0x80000.
            int limitX = Math.abs(maxSpeed * nrx >> 8);
            int limitY = Math.abs(maxSpeed * nry >> 8);
            motion[6] = -limitX;
            motion[7] = limitX;
            setMotionOffsets(-limitY, limitY);
         }

         state = 8;
         return;
      }
      short frame = moveParams[4];
      short followState = moveParams[5];
      sprite.setFrame(frame);
      state = followState;
      moveParams = null;
   }
}
