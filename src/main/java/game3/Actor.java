/*
 * Simulates and draws the objects of a playing field, centred on one free-moving object (player,
 * kind 2) whose path is computed ahead of time rather than integrated live. createObjects
 * allocates carsById before create() fills it, so it must run before anything reads player, the
 * units or the scene objects. A launch goes through aimAt, bounce or launchFromRival, which set
 * raceMode, the 256-scaled direction dirX/dirY, the drag values and the velocity, and then call
 * simulateTrajectory to fill the path and flag arrays and reset trackIndex. Each tick,
 * updateMovement turns the next path point into a velocity and tests it against the end boxes and
 * outer walls, re-simulating after any hit. updatePhysics then moves the object onto that point
 * and raises out-of-field events. Drawing first needs updateVisibility to refresh the screen
 * position, then render or drawMarker.
 */
package game3;

import javax.microedition.lcdui.Graphics;

// A world object with a position, a velocity and an animated sprite. Unit
// extends Actor. The static part builds the object table and computes the
// path of the player object ahead of time into the trackPos* arrays, which
// updatePhysics() then replays one step at a time.
public class Actor {
   /**
    * Hit box offsets in the order left, top, right, bottom, relative to the actor's screen
    * position; create() copies them into hitLeft..hitBottom and updateVisibility adds them to
    * screenX/screenY. Used by the units and one mine.
    */
   private static int[] unitHitBox;
   /**
    * Same left, top, right, bottom layout as unitHitBox; most scene objects and the player object
    * get this box.
    */
   private static int[] pointHitBox;
   private static int[] hitBoxA;
   private static int[] hitBoxB;
   private static int[] hitBoxC;
   private static int[] hitBoxD;
   public static Actor gateE;
   public static Actor rivalCar;
   public static Actor crossCar;
   public static Actor goalCar;
   public static Actor slotA;
   public static Actor slotB;
   public static Actor slotC;
   public static Actor slotD;
   public static Actor slotE;
   public static Actor slotF;
   /**
    * Number of ids handed out by createObjects; ids from this value up to 53 are left empty.
    */
   public static int spawnCount;
   /**
    * Object table indexed by id; create() writes each new actor into the slot of its id, so every
    * id passed to it must be below 54.
    */
   public static Actor[] carsById;
   public static int carIndex;
   public static Actor[] tracks;
   public static Actor player;
   public static Actor gateA;
   public static Actor gateB;
   public static Actor gateC;
   public static Actor fenceA;
   public static Actor fenceB;
   public static Actor gateD;
   public static Actor trailSlot;
   public static Unit playerCar;
   public static Actor lapCar;
   public static Actor goalSlot;
   public static Actor mineA;
   public static Actor mineB;
   public static Actor mineC;
   public static Actor mineD;
   public static Actor mineE;
   public static Actor leftWall;
   public static Actor rightWall;
   public int id;
   /**
    * Hit box edges copied from the array given to create(); updateVisibility adds them to
    * screenX/screenY to decide onScreen.
    */
   private int hitLeft;
   private int hitTop;
   private int hitRight;
   private int hitBottom;
   /**
    * 0 makes updateVisibility re-project the world position into screenX/screenY each time;
    * objects with any other state keep the screen position they were given.
    */
   public int state = 3;
   public int kind;
   public Sprite sprite;
   /**
    * Current animation, an index into sprite.frameStart and sprite.frameCount; change it only
    * through setFrame so that frameIndex, frameTick and frameFlags stay consistent with it.
    */
   protected int frame;
   /**
    * When false, a finished animation holds its last frame instead of wrapping to frame 0.
    */
   protected boolean looping = true;
   /**
    * Set by advanceFrame once the last frame has passed, and cleared only by setFrame; render uses
    * it on kind 3 objects.
    */
   protected boolean animDone;
   protected int frameIndex;
   /**
    * Low 8 bits come from byte 0 of the current frame record, and bits 8-9 come from the top two
    * bits of byte 4; handed to queueDrawCommand with the sprite.
    */
   public int frameFlags;
   /**
    * Ticks spent on the current frame; advanceFrame compares it with the hold count in byte 1 of
    * the frame record.
    */
   protected int frameTick;
   protected boolean flipX;
   protected boolean flipY;
   /**
    * Position in the projected level plane, not relative to the view; render subtracts the view
    * origin before drawing.
    */
   protected int screenX;
   protected int screenY;
   public boolean onScreen;
   /**
    * Projection of the player object's ground point (height 0), refreshed by updateVisibility and
    * used to place its shadow in render.
    */
   public static int camX;
   public static int camY;
   /**
    * When set, render skips the kind 2 shadow.
    */
   public static boolean hidden;
   /**
    * World coordinates in 1/256 units: crossesWall drops the low 8 bits for its arithmetic, and
    * the field limits 135168 and 86016 are 528 and 336 whole units.
    */
   public int posX;
   public int posY;
   public int posZ;
   /**
    * Position at the start of the last updatePhysics step; updateMovement builds its trail from
    * the distance between this and the current position.
    */
   public int prevPosX;
   public int prevPosY;
   private int prevZ;
   /**
    * Signed run counter used only by updatePhysics for the player object while it is outside the
    * field in phase 0.
    */
   private static int outSteps;
   /**
    * Next path point to replay. simulateTrajectory resets it to 0, and updatePhysics stops
    * advancing it at length - 6 (94), so the lookups four steps ahead in updateMovement and
    * isClearAhead stay inside the 100-entry arrays.
    */
   public static int trackIndex;
   /**
    * Displacement applied per step, in the same 1/256 units as the position.
    */
   public int velX;
   public int velY;
   public int velZ;
   /**
    * Per-step decelerations: brakeX/brakeY slow horizontal motion along dirX/dirY, and brakeZ is
    * subtracted from velZ while airborne, so it acts as gravity.
    */
   protected int brakeX;
   protected int brakeY;
   protected int brakeZ;
   /**
    * Target or expected landing point. aimAt sets it to the target, and updateMovement and
    * simulateTrajectory replace it with a computed landing point.
    */
   public int lastX;
   public int lastY;
   /**
    * Target height from aimAt; in mode 2 with a curve, simulateTrajectory ends the bent part once
    * the height reaches it.
    */
   public int trackLimit;
   /**
    * Steps counted by updateMovement in mode 0 after turnPending is set; at 5 it checks whether
    * the path still reaches lastX.
    */
   private static int checkTicks;
   public static boolean menuOpen;
   public static boolean helpOpen;
   /**
    * Motion mode of the player object. aimAt stores its mode argument here, bounce switches to 3,
    * the chase code to 7, and 6 means at rest; updatePhysics and updateMovement branch on it.
    */
   public static int raceMode;
   /**
    * Set when an impact or wall hit means the landing point must be recomputed; updateMovement
    * clears it after refreshing lastX/lastY.
    */
   private static boolean collidedFlag;
   /**
    * Unit direction of horizontal travel scaled by 256, so (256, 0) points along +x; the brake and
    * bounce code multiply by it and shift right by 8.
    */
   private static int dirX;
   private static int dirY;
   /**
    * Horizontal drag on the ground (speedLow) and in the air (speedHigh); updateBrakeLimit picks
    * one by height, and aimAt or bounce reset them on every launch.
    */
   private static int speedLow;
   private static int speedHigh;
   /**
    * Reach point estimated by aimAt in modes 1 and 10 from the launch speed and flight time.
    */
   protected static int predictX;
   protected static int predictY;
   /**
    * Set once the object has bounced or a launch treats it as already turned; it turns on the
    * minimum braking in minBrake and stops the segment test in updatePhysics.
    */
   protected static boolean turnPending;
   /**
    * Precomputed path, one point per step, written by simulateTrajectory and read back one point
    * per tick; 100 entries.
    */
   public static int[] trackPosX;
   public static int[] trackPosY;
   public static int[] trackPosZ;
   /**
    * Per-step copies of collidedFlag (A) and turnPending (B) recorded during simulation;
    * updateMovement ORs them back in when it reaches that step, so events seen ahead of time fire
    * on the matching tick.
    */
   private static boolean[] turnFlagA;
   private static boolean[] turnFlagB;
   /**
    * Latches once updateMovement finds the player in the narrow band behind an end line; it then
    * fixes the end box depth to 139776.
    */
   public static boolean wasInGoalBand;
   /**
    * True while the player object had any nonzero velocity at the end of updateMovement.
    */
   public static boolean moving;
   /**
    * Four trail positions of three ints (x, y, z) each, stored flat in trailPos at lane *
    * laneSize.
    */
   public static int laneCount;
   public static int laneSize;
   public static int[] trailPos;
   /**
    * Ring of four ground marks stored as {screenX, screenY, age}; updateMovement writes new marks
    * with age 0, and render draws and ages them.
    */
   private static int[] trailBuf;
   private static int trailIndex;
   /**
    * Gravity (A), air drag (B) and speed cap (C) for mode 2 and 9 launches, indexed by boostLevel,
    * which must stay in 0..3.
    */
   private static int[] speedTableA;
   private static int[] speedTableB;
   private static int[] speedCap;
   /**
    * Frame time by which a chase must reach its target; startChase steers until then and coasts
    * afterwards.
    */
   private static long chaseUntil;
   /**
    * When set, the next fast pullTowards halves its lead distance and then clears the flag.
    */
   public static boolean cameraFlip;
   /**
    * Set by a launch that wants softened motion later: mode 0 when the distance was clamped, modes
    * 2 and 9 when a high target is far from the centre. It cuts the braking once the object passes
    * lastX.
    */
   private static boolean wantsSlow;
   /**
    * Index 0 and 1 record whether a mode 1 or 10 path reaches the negative or positive end line.
    */
   private static boolean[] wallHit;
   /**
    * Distance to the target from the last aimAt, at least 1.
    */
   public static int lastDist;
   /**
    * Launch strength: modes 0 and 5 add it to gravity and drag and then reset it to 0, mode 2 uses
    * it as the table index, and mode 10 lowers air drag by 16 per level.
    */
   public static int boostLevel;
   // Set when a restart has been kicked; the set-piece control stops placing the ball then.
   public static boolean busy;

   static {
      // Each array is {left, top, right, bottom}; the large boxes belong to the wall objects and
      // mines that cover a wide area of the scene.
      unitHitBox = new int[]{-13, -40, 13, 5};
      pointHitBox = new int[]{6, -7, 6, -7};
      hitBoxA = new int[]{-6, -80, 177, 46};
      hitBoxB = new int[]{-177, -110, 4, 20};
      hitBoxC = new int[]{-204, -40, 340, 5};
      hitBoxD = new int[]{-102, -101, 34, 36};
   }

   // Construct an actor (a Unit when isUnit is set), copy kind, frame, state
   // and the hit box into it and store it in carsById at "id".
   private static Actor create(boolean isUnit, int id, int kind, int frame, int state, int[] hitBox) {
      Actor actor;
      if(isUnit) {
         actor = new Unit();
      } else {
         actor = new Actor();
      }

      actor.id = id;
      actor.kind = kind;
      actor.frame = frame;
      actor.state = state;
      actor.hitLeft = hitBox[0];
      actor.hitTop = hitBox[1];
      actor.hitRight = hitBox[2];
      actor.hitBottom = hitBox[3];
      // Overwrites whatever actor already held this id; there is no range check, so an id of 54 or
      // more throws.
      carsById[id] = actor;
      return actor;
   }

   // Build the two game states and the object table: the player object, the
   // units of both states and the fixed scene objects.
   public static void createObjects() {
      GameState.sides = new GameState[2];
      GameState.homeTeam = new GameState();
      GameState.awayTeam = new GameState();
      GameState.sides[0] = GameState.homeTeam;
      GameState.sides[1] = GameState.awayTeam;
      // 54 slots. 1 player, 2 + 21 units and 26 scene objects take 50 of them, ending with
      // spawnCount = 50; every create() call takes the next id in order.
      carsById = new Actor[54];
      tracks = new Actor[54];
      int nextId = 0;
      // The player takes id 0 directly below, so the counter starts at 1 for everything created
      // afterwards.
      ++nextId;
      player = create(false, 0, 2, 0, 0, pointHitBox);
      int i;

      for(i = 0; i < 2; ++i) {
         // Slot 0 of each side gets a kind 1 unit; setupTeam below can read it because it is
         // filled before that call.
         GameState.sides[i].units[0] = (Unit)create(true, nextId++, 1, 0, 0, unitHitBox);
      }

      Actor car;
      for(i = 0; i < 21; ++i) {
         // The first 20 units start on animation 0; the 21st starts on animation 83 and becomes
         // playerCar rather than joining a side.
         if(i < 20) {
            car = create(true, nextId++, 0, 0, 0, unitHitBox);
         } else {
            car = create(true, nextId++, 0, 83, 0, unitHitBox);
         }

         // Home side slots 1..10 take i 0..9.
         if(i < 10) {
            GameState.homeTeam.units[i + 1] = (Unit)car;
         } else if(i < 20) {
            // i 10..19 fill rival slots 1..10. Slot 0 of each state holds the unit created
            // in the loop above.
            GameState.awayTeam.units[i - 9] = (Unit)car;
         } else {
            playerCar = (Unit)car;
         }
      }

      // Scene markers with looping animations; state 3 keeps them unprojected until code elsewhere
      // gives them positions.
      gateA = create(false, nextId++, 4, 11, 3, pointHitBox);
      gateA.looping = true;
      gateB = create(false, nextId++, 4, 13, 3, pointHitBox);
      gateB.looping = true;
      gateC = create(false, nextId++, 4, 22, 3, pointHitBox);
      gateC.looping = true;
      gateD = create(false, nextId++, 4, 36, 1, pointHitBox);
      gateD.looping = true;
      goalCar = create(false, nextId++, 6, 0, 3, pointHitBox);
      slotA = create(false, nextId++, 6, 26, 3, pointHitBox);
      slotA.looping = true;
      slotB = create(false, nextId++, 6, 27, 3, pointHitBox);
      slotB.looping = true;
      slotC = create(false, nextId++, 6, 28, 3, pointHitBox);
      slotC.looping = true;
      slotD = create(false, nextId++, 9, 0, 3, pointHitBox);
      slotD.looping = true;
      slotE = create(false, nextId++, 8, 0, 3, pointHitBox);
      slotE.looping = true;
      slotF = create(false, nextId++, 7, 0, 3, pointHitBox);
      // The two wall objects use state 1, so their screen position is fixed here and never
      // re-projected; posX/posY are set to the same numbers.
      leftWall = create(false, nextId++, 3, 1, 1, hitBoxA);
      leftWall.posX = 2121;
      leftWall.screenX = 2121;
      leftWall.posY = 596;
      leftWall.screenY = 596;
      leftWall.looping = false;
      rightWall = create(false, nextId++, 3, 0, 1, hitBoxB);
      rightWall.posX = 663;
      rightWall.screenX = 663;
      rightWall.posY = 1164;
      rightWall.screenY = 1164;
      rightWall.looping = false;
      // Frame index 0 with flags 3 and 0 is the rest pose that render also restores when a kind 3
      // animation finishes.
      leftWall.frameIndex = 0;
      leftWall.frameFlags = 3;
      rightWall.frameIndex = 0;
      rightWall.frameFlags = 0;
      trailSlot = create(false, nextId++, 10, 0, 3, pointHitBox);
      lapCar = create(false, nextId++, 16, 0, 3, pointHitBox);
      rivalCar = create(false, nextId++, 17, 0, 3, pointHitBox);
      rivalCar.looping = false;
      goalSlot = create(false, nextId++, 11, 0, 3, pointHitBox);
      crossCar = create(false, nextId++, 18, 0, 3, pointHitBox);
      crossCar.looping = false;
      fenceA = create(false, nextId++, 5, 0, 1, pointHitBox);
      fenceA.screenX = 2250;
      fenceA.screenY = 638;
      fenceB = create(false, nextId++, 5, 0, 1, pointHitBox);
      fenceB.screenX = 666;
      fenceB.screenY = 1170;
      mineB = create(false, nextId++, 20, 3, 0, unitHitBox);
      mineB.looping = false;
      mineA = create(false, nextId++, 21, 5, 0, hitBoxC);
      // mineA has state 0, so updateVisibility projects this world position each frame.
      mineA.posX = -25600;
      mineA.posY = -91136;
      mineC = create(false, nextId++, 15, 0, 1, hitBoxD);
      mineC.looping = false;
      mineC.screenX = 751;
      mineC.screenY = 671;
      mineD = create(false, nextId++, 21, 2, 1, hitBoxC);
      mineE = create(false, nextId++, 21, 0, 1, hitBoxC);
      gateE = create(false, nextId++, 4, 39, 3, pointHitBox);
      gateE.looping = true;
      // After the last create() this is 50, one past the highest id in use.
      spawnCount = nextId;
      // Each side is set up only after all of its units exist.
      GameState.homeTeam.setupTeam(0);
      GameState.awayTeam.setupTeam(1);
   }

   // Switch to another animation and restart it; frameFlags takes the flags of
   // its first frame. Does nothing unless "force" is set or the animation changes.
   protected final void setFrame(int newFrame, boolean force) {
      if(force || this.frame != newFrame) {
         this.frame = newFrame;
         this.frameIndex = 0;
         this.frameTick = 0;
         this.animDone = false;
         // Each frame record is 5 bytes, and frameStart gives the index of the first record of an
         // animation. Example: frameStart 7 puts the record at byte 35.
         int frameBase = this.sprite.frameStart[this.frame] * 5;
         // Flags are rebuilt the same way in advanceFrame so that the two always agree for the
         // shown frame.
         this.frameFlags = this.sprite.frameData[frameBase] & 255;
         this.frameFlags |= (this.sprite.frameData[frameBase + 4] & 192) << 2;
      }
   }

   // Advance the animation by one tick; skipped in mode 2 on screen 3.
   public final void advanceFrame() {
      // While mode 2 is on screen 3, animations freeze on their current frame.
      if(GameCanvas.mode != 2 || GameCanvas.screen != 3) {
         ++this.frameTick;
         // Byte 1 of the current frame record is its hold count in ticks. Example: a hold of 3
         // means the third call after a frame change moves to the next frame.
         int hold = this.sprite.frameData[(this.sprite.frameStart[this.frame] + this.frameIndex) * 5 + 1] & 255;
         if(this.frameTick >= hold) {
            ++this.frameIndex;
            // On the last frame, a looping animation wraps to 0. A non-looping one steps back and
            // stays on its final frame, setting animDone again on every hold period.
            if(this.frameIndex >= this.sprite.frameCount[this.frame]) {
               this.animDone = true;
               if(this.looping) {
                  this.frameIndex = 0;
               } else {
                  --this.frameIndex;
               }
            }

            // Flags are re-read from the newly selected record, even when a non-looping animation
            // stays on the same frame.
            int subIndex = (this.sprite.frameStart[this.frame] + this.frameIndex) * 5;
            this.frameFlags = this.sprite.frameData[subIndex] & 255;
            this.frameFlags |= (this.sprite.frameData[subIndex + 4] & 192) << 2;
            this.frameTick = 0;
         }
      }
   }

   // Project state 0 objects to screen space and test whether their hit box
   // lies inside the 240x320 view at (x, y).
   public final void updateVisibility(int x, int y) {
      if(this.state == 0) {
         // projectToScreen returns its result through GameCanvas.level (x) and
         // GameCanvas.bonusTimer2 (y); the code reads those fields right after each call.
         GameCanvas.projectToScreen(this.posX, this.posY, this.posZ);
         this.screenX = GameCanvas.level;
         this.screenY = GameCanvas.bonusTimer2;
         // The player object also gets its ground point projected, so its shadow stays on the
         // ground while the object rises.
         if(this.kind == 2) {
            GameCanvas.projectToScreen(this.posX, this.posY, 0);
            camX = GameCanvas.level;
            camY = GameCanvas.bonusTimer2;
         }
      }

      // Overlap test of the hit box with the 240x320 view. Example: screenX 100 with the unit box
      // (-13..13) and x = 0 gives 113 >= 0 and 87 <= 240, so the object counts as visible.
      onScreen = screenX + this.hitRight >= x && screenX + this.hitLeft <= x + 240 && screenY +
         this.hitBottom >= y && screenY + this.hitTop <= y + 320;
   }

   // Draw this actor relative to the view at (camX0, camY0): the ground
   // shadow for kind 2, the palette style, units' own drawing, ground marks
   // and finally the sprite frame.
   public final void render(Graphics graphics, int camX0, int camY0) {
      // The player object's shadow is drawn through gateC before the object itself, so it ends up
      // underneath; nothing of the object is drawn while a menu or help is open or the object is
      // held.
      if(this.kind == 2 && !hidden) {
         if(menuOpen || helpOpen || Unit.isBallHeld()) {
            return;
         }

         // Animation 21 below height 3840 (15 units), 22 above; setFrame with force false keeps
         // the animation running while the choice stays the same.
         gateC.setFrame(player.posZ < 3840?21:22, false);
         gateC.screenX = camX;
         gateC.screenY = camY;
         gateC.render(graphics, camX0, camY0);
      }

      // Convert from level coordinates to positions inside the view.
      int atX = screenX - camX0;
      int atY = screenY - camY0;
      int style = 0;
      if(this.kind == 2) {
         style = GameCanvas.colorSetting;
      }

      // When either kind 3 object finishes its animation, both wall objects are put back to their
      // rest frame.
      if(this.kind == 3 && this.animDone) {
         leftWall.frameIndex = 0;
         leftWall.frameFlags = 3;
         rightWall.frameIndex = 0;
         rightWall.frameFlags = 0;
      }

      // Kind 15 is drawn only in phase 15 while difficulty3 is nonzero, and always when
      // difficulty3 is 0.
      if(this.kind == 15 && GameCanvas.difficulty3 != 0 && GameState.phase != 15) {
         return;
      }

      if(this.kind == 0) {
         Unit unit;
         // playerCar in aim mode 12 takes its style from the current choice tables; other kind 0
         // units take it from their selection row.
         if((unit = (Unit)this) == playerCar && GameState.aimMode == 12) {
            if(GameCanvas.choiceIndices[GameCanvas.selectedIndex * 6 + 5 - GameCanvas.baseCounts[GameCanvas.selectedIndex]] == 0) {
               style = 2;
            } else {
               byte choice = GameCanvas.choiceIndices[GameCanvas.selectedIndex * 6 + 2 - GameCanvas.baseCounts[GameCanvas.selectedIndex]];
               int item = GameCanvas.saveData[GameCanvas.selectedIndex * 21 + choice] % 42;
               style = GameCanvas.selection[(item + GameCanvas.selectedIndex * 21) * 14 + 9];
            }
         } else {
            if(unit.locked != 0) {
               return;
            }

            if(this == playerCar) {
               style = GameCanvas.selection[9];
            } else {
               // Selection rows are 14 entries long and each side has 21 of them (21 * 14 = 294),
               // so this reads entry 9 of the unit's row on its side.
               style = GameCanvas.selection[unit.team.sideIndex * 294 + unit.cardIndex * 14 + 9];
            }
         }
      } else if(this.kind == 1) {
         Unit unit;
         if((unit = (Unit)this).locked != 0) {
            return;
         }

         // Kind 1 units use style 2 or 3 by side index, and bit 128 is added while no menu is open
         // and the object is not held.
         style = 2 + unit.team.sideIndex;
         if(!menuOpen && !Unit.isBallHeld()) {
            style |= 128;
         }
      }

      // Units draw their own part before the shared sprite drawing below.
      if(this.kind == 0 || this.kind == 1) {
         ((Unit)this).draw(graphics);
      }

      if(GameCanvas.arenaType == 2) {
         Sprite marks = Sprite.sprites[13];
         if(this.kind == 2) {
            // Each mark is drawn while its age is below 3, and its age goes up by one per draw, so
            // a new mark shows on three renders of the player object.
            for(int mark = 0; mark < 4; ++mark) {
               if(trailBuf[mark * 3 + 2] < 3) {
                  marks.drawAnim(graphics, 5, trailBuf[mark * 3 + 2]++, trailBuf[mark * 3] - GameCanvas.offsetX,
                     trailBuf[mark * 3 + 1] - GameCanvas.offsetY, 0, 0);
               }
            }
         }
      }

      // Sprite 3 always uses the global colour set, whatever style was chosen above.
      if(this.sprite.id == 3) {
         style = GameCanvas.colorSet;
      }

      // Flip bits: 1 for horizontal, 2 for vertical, the same layout queueDrawCommand receives as
      // two booleans.
      int flipBits = (flipX?1:0) | (flipY?2:0);
      // In phase 17, kind 20 gets animation 1 of its sprite drawn twice, 13 pixels to the right
      // and up 4, and 13 to the left and down 4.
      if(this.kind == 20 && GameState.phase == 17) {
         this.sprite.drawAnim(graphics, 1, 0, atX + 13, atY - 4, 0, 0);
         this.sprite.drawAnim(graphics, frame, frameIndex, atX, atY, flipBits, style);
         this.sprite.drawAnim(graphics, 1, 0, atX - 13, atY + 4, 0, 0);
      } else {
         this.sprite.drawAnim(graphics, frame, frameIndex, atX, atY, flipBits, style);
      }

      // Besides drawing directly, each render also queues the same sprite, position and flags.
      GameCanvas.queueDrawCommand(this.sprite.id, atX, atY, flipX, flipY, this.frameFlags, style);
   }

   // Place this marker above the given unit, or at the edge of the view
   // pointing toward it when it is off screen, pick the marker animation and
   // draw it.
   public final void drawMarker(Graphics graphics, int x, int y, Unit unit) {
      // Nothing happens for a null unit or for a unit whose team has a nonzero aiMode.
      if(unit != null && unit.team.aiMode == 0) {
         // Visible units get the marker 42 pixels above them; when that would leave the view at
         // the top, it goes 10 pixels below the unit, flipped vertically.
         if(unit.onScreen && unit.screenX >= x && unit.screenX <= x + 240) {
            this.screenX = unit.screenX;
            this.screenY = unit.screenY - 42;
            this.flipX = false;
            this.flipY = false;
            if(this.screenY < y) {
               this.screenY = unit.screenY + 10;
               this.flipY = true;
            }

            if(unit.finished) {
               if(unit == Unit.owner || unit == Unit.receiver) {
                  // While talking, the marker steps its own animation before setFrame, which does
                  // nothing when animation 35 is already set, so the animation keeps playing.
                  if(GameCanvas.isTalking) {
                     this.advanceFrame();
                     this.setFrame(35, false);
                  } else {
                     this.setFrame(11, true);
                  }
               } else {
                  this.setFrame(13, true);
               }
            } else if(Unit.lastTouch == null || Unit.lastTouch == Unit.owner || Unit.lastTouch == Unit.receiver) {
               switch(GameState.passHint) {
               case 1:
                  // Already on animation 17, the marker advances it; otherwise it switches to 17
                  // with looping on, so the hint keeps cycling across frames.
                  if(this.frame == 17) {
                     this.advanceFrame();
                  } else {
                     this.looping = true;
                     this.setFrame(17, false);
                  }
                  break;
               case 2:
                  this.setFrame(15, true);
                  break;
               case 3:
                  this.setFrame(19, true);
                  break;
               default:
                  this.setFrame(13, true);
               }
            } else {
               this.setFrame(15, true);
            }
         } else {
            // dx and dy are the unit's offset from the view centre (120, 160).
            int dx = unit.screenX - x - 120;
            int dy;
            // The marker goes to the top or bottom edge when the vertical offset is at least as
            // large as the horizontal one. Example: dx 180, dy 240 puts it at the bottom, with x
            // clamped to 4..236 inside the view.
            if(Math.abs(dy = unit.screenY - y - 160) >= Math.abs(dx)) {
               this.screenX = GameCanvas.clamp(unit.screenX, x + 4, x + 240 - 4);
               this.flipX = false;
               if(dy < 0) {
                  this.screenY = y + 10;
                  this.flipY = true;
               } else {
                  // With 6 rows, 20 more pixels are kept free at the bottom of the view.
                  this.screenY = y + 320 - 10 - (GameCanvas.rows == 6?20:0);
                  this.flipY = false;
               }

               if(unit.finished) {
                  if(unit == Unit.owner || unit == Unit.receiver) {
                     this.setFrame(11, true);
                  } else {
                     this.setFrame(13, true);
                  }
               } else if(Unit.lastTouch == null || Unit.lastTouch == Unit.owner || Unit.lastTouch == Unit.receiver) {
                  switch(GameState.passHint) {
                  case 1:
                     this.advanceFrame();
                     this.setFrame(17, false);
                     break;
                  case 2:
                     this.setFrame(15, true);
                     break;
                  case 3:
                     this.setFrame(19, true);
                     break;
                  default:
                     this.setFrame(13, true);
                  }
               } else {
                  this.setFrame(15, true);
               }
            } else {
               // Side edges use the even animations 10 to 18, where on-screen and top or bottom
               // markers use the odd ones 11 to 19.
               this.screenY = GameCanvas.clamp(unit.screenY, y + 6, y + 320 - 16 - (GameCanvas.rows == 6?20:0));
               this.flipY = false;
               if(dx < 0) {
                  this.screenX = x + 10;
                  this.flipX = true;
               } else {
                  this.screenX = x + 240 - 10;
                  this.flipX = false;
               }

               if(unit.finished) {
                  if(unit == Unit.owner || unit == Unit.receiver) {
                     this.setFrame(10, true);
                  } else {
                     this.setFrame(12, true);
                  }
               } else if(Unit.lastTouch == null || Unit.lastTouch == Unit.owner || Unit.lastTouch == Unit.receiver) {
                  switch(GameState.passHint) {
                  case 1:
                     if(this.frame == 16) {
                        this.advanceFrame();
                     } else {
                        this.looping = true;
                        this.setFrame(16, false);
                     }
                     break;
                  case 2:
                     this.setFrame(14, true);
                     break;
                  case 3:
                     this.setFrame(18, true);
                     break;
                  default:
                     this.setFrame(12, true);
                  }
               } else {
                  this.setFrame(14, true);
               }
            }
         }

         // The marker is forced visible, since its position was chosen to lie inside the view.
         this.onScreen = true;
         this.render(graphics, x, y);
      }
   }

   // Advance one step. Kind 2 replays the precomputed trackPos* path (or
   // integrates its velocity in modes 6 and 7) and queues events when it
   // leaves the field; other kinds, except 20 and 21, integrate their velocity
   // and are kept inside the field.
   public final void updatePhysics() {
      // Saved before moving; updateMovement's trail and the unit boundary test below both compare
      // against these.
      this.prevPosX = this.posX;
      this.prevPosY = this.posY;
      this.prevZ = this.posZ;
      if(this.kind == 2) {
         if(raceMode == 7 || raceMode == 6) {
            this.posX += this.velX;
            this.posY += this.velY;
            this.posZ += this.velZ;
         } else {
            // The path is replayed point by point. Once trackIndex reaches 94 it stays there, so
            // the same point repeats until a new simulation resets the index.
            this.posX = trackPosX[trackIndex];
            this.posY = trackPosY[trackIndex];
            this.posZ = trackPosZ[trackIndex];
            if(trackIndex < trackPosX.length - 6) {
               ++trackIndex;
            }
         }

         if(this.posZ < 0) {
            this.posZ = 0;
         }

         // The field is x within ±135168 and y within ±86016 (±528 and ±336 whole units); the
         // out-of-field handling runs only in phase 0.
         if(GameState.phase == 0 && (this.posX > 135168 || this.posX < -135168 || this.posY > 86016 || this.posY < -86016)) {
            Unit unit = Unit.owner != null?Unit.owner:Unit.lastTouch;
            // This band reaches 141824 (554 units) in depth, wider than the 139776 of
            // isInGoalBand, with the same y and height limits.
            if(Math.abs(player.posX) > 135168 && Math.abs(player.posX) < 141824 && player.posY > -9216 && player.posY < 9216 && player.posZ < 11776) {
               // outSteps counts consecutive out-of-field steps. It counts up while the player
               // is in the band behind an end line and down otherwise, and a step that changes
               // the direction sets it to 0. An event therefore needs two such steps in a row in
               // the band.
               if(++outSteps < 0) {
                  outSteps = 0;
               }
            } else if(--outSteps > 0) {
               outSteps = 0;
            }

            if(outSteps >= 2) {
               // Period 99 only records the result in shotScored and raises none of the events
               // below.
               if(GameCanvas.period == 99) {
                  GameState.shotScored = true;
               } else {
                  int scorer;
                  // The crediting side depends on the end. Example: with roundCount 0, the
                  // positive end credits side 0 and the negative end credits side 1.
                  if(this.posX > 0) {
                     scorer = GameState.roundCount;
                  } else {
                     scorer = 1 - GameState.roundCount;
                  }

                  // The other side restarts at (0, 1536), using set piece 10 when there are 6 rows
                  // and 1 otherwise.
                  if(GameCanvas.rows == 6) {
                     GameState.stepDone = true;
                     GameState.startSetPiece(10, 1 - scorer, 0, 1536);
                  } else {
                     GameState.startSetPiece(1, 1 - scorer, 0, 1536);
                  }

                  // The credited side's count goes up, it gains 20 energy, and the other side
                  // loses 30.
                  ++GameState.sides[scorer].moveCount;
                  GameCanvas.refreshTimer();
                  GameCanvas.addEvent(scorer);
                  GameState.sides[scorer].addEnergy(20);
                  GameState.sides[1 - scorer].removeEnergy(30);
                  if(GameCanvas.alternateRemap) {
                     GameCanvas.evaluateMoveResult();
                  }
               }
            } else if(GameCanvas.period != 99 && outSteps <= -2) {
               // Past the end the owning team faces, the other side gets set piece 5 at the corner
               // (±134400, ±85248), on the side of y the object left from.
               if(unit.team.facingLeft?this.posX < -135168:this.posX > 135168) {
                  GameState.startSetPiece(5, 1 - unit.team.sideIndex, unit.team.facingLeft?-134400:134400, this.posY <= 0?-85248:85248);
                  GameCanvas.projectToScreen(this.posX, this.posY, 0);
                  GameCanvas.moveTo(false, GameCanvas.level, GameCanvas.bonusTimer2, 1, -1);
               } else if(unit.team.facingLeft?this.posX > 135168:this.posX < -135168) {
                  // In modes 2, 3 and 9, leaving near the middle (|y| below 17408) also requests a
                  // camera cut.
                  if((raceMode == 2 || raceMode == 9 || raceMode == 3) && player.posY > -17408 && player.posY < 17408) {
                     GameCanvas.forceCut = true;
                  }

                  if(GameCanvas.rows == 6) {
                     GameState.startSetPiece(10, 1 - unit.team.sideIndex, unit.team.facingLeft?121856:-121856, player.posY > 0?10240:-10240);
                  } else {
                     GameState.startSetPiece(4, 1 - unit.team.sideIndex, unit.team.facingLeft?121856:-121856, player.posY > 0?10240:-10240);
                  }
               } else if(this.posY > 86016 || this.posY < -86016) {
                  if(GameCanvas.rows == 6) {
                     GameState.startSetPiece(10, 1 - unit.team.sideIndex, this.posX, this.posY <= 0?-87040:87552);
                  } else {
                     GameState.startSetPiece(3, 1 - unit.team.sideIndex, this.posX, this.posY <= 0?-87040:87552);
                  }
               }
            }
         } else {
            // Back inside the field the run counter starts over.
            outSteps = 0;
         }

         // Mode 0 ends at its first crossing of the segment from lastX/lastY, or at its first
         // landing in arena 2. turnPending then blocks these tests until the next launch clears
         // it.
         if(raceMode == 0 && !turnPending) {
            if(GameCanvas.isSegmentCrossingLine(this.lastX, this.lastY, this.posX, this.posY, this.prevPosX, this.prevPosY)) {
               turnPending = true;
               collidedFlag = true;
               return;
            }

            if(GameCanvas.arenaType == 2 && this.velZ <= 0 && this.posZ <= 0) {
               turnPending = true;
               return;
            }
         }
      } else if(this.kind != 20 && this.kind != 21) {
         this.posX += this.velX;
         this.posY += this.velY;
         this.posZ += this.velZ;
         if(this.posZ < 0) {
            this.posZ = 0;
         }

         Unit unit = (Unit)this;
         // In penalty mode, a finished kind 0 unit within 30720 of the player object is held at
         // its previous position.
         if(GameState.penaltyMode && this.kind == 0 && unit.finished && GameCanvas.approxDistance(player.posX - this.posX, player.posY - this.posY) < 30720) {
            this.posX = this.prevPosX;
            this.posY = this.prevPosY;
            this.posZ = this.prevZ;
         }

         // Only the step that takes a unit from inside the field to outside is handled, so a unit
         // already outside is not clamped again.
         if((GameState.phase == 0 || GameState.aimMode == 3) && (!unit.finished || unit == Unit.owner || unit == Unit.receiver) &&
               (this.posY > 86016 || this.posY < -86016 || this.posX > 135168 || this.posX < -135168) &&
               this.prevPosX <= 135168 && this.prevPosX >= -135168 && this.prevPosY <= 86016 && this.prevPosY >= -86016) {
            // The heading is taken from the unclamped step, before clamping shortens it.
            int heading = Unit.directionOf(this.posX - this.prevPosX, this.posY - this.prevPosY);
            this.posX = GameCanvas.clamp(this.posX, -135168, 135168);
            this.posY = GameCanvas.clamp(this.posY, -86016, 86016);
            if(unit.redirect) {
               unit.resetRedirect();
               Unit.setVector(5120, heading);
               // A redirecting unit sends the player object in mode 0 toward a point 5120 along
               // the unit's heading from the object's current position, using the offset setVector
               // leaves in Unit.offX/offY.
               aimAt(0, player.posX + Unit.offX, player.posY + Unit.offY, 0, -1, -1);
            }

            unit.afterMove();
         }
      }
   }

   /**
    * True when (x, y) lies within 1280 of the segment from the player object to the path point
    * four steps ahead; always false in modes 6 and 7, where no path is being replayed.
    */
   public static boolean isClearAhead(int x, int y, int index) {
      if(raceMode != 7 && raceMode != 6) {
         int ahead = 4 + trackIndex;
         return GameCanvas.isNearSegment(x, y, player.posX, player.posY, trackPosX[ahead], trackPosY[ahead], 1280);
      } else {
         return false;
      }
   }

   /**
    * Offset 0 tests the segment from the player object to the current path point; any other offset
    * tests the segment from point offset-1 to point offset ahead, so trackIndex + offset must stay
    * below 100.
    */
   public static boolean checkSegment(int x, int y, int offset) {
      if(raceMode != 7 && raceMode != 6) {
         if(offset == 0) {
            return GameCanvas.isNearSegment(x, y, player.posX, player.posY, trackPosX[trackIndex], trackPosY[trackIndex], 1280);
         } else {
            int step = offset + trackIndex;
            return GameCanvas.isNearSegment(x, y, trackPosX[step - 1], trackPosY[step - 1], trackPosX[step], trackPosY[step], 1280);
         }
      } else {
         return false;
      }
   }

   // True when the player is in the narrow band just behind either end line.
   private static boolean isInGoalBand() {
      // In whole units: |x| between 528 and 546, |y| under 36 and height under 46.
      return Math.abs(player.posX) > 135168 && Math.abs(player.posX) < 139776 && player.posY > -9216 && player.posY < 9216 && player.posZ < 11776;
   }

   // Tests the player's position against both ends of the field; on the
   // positive side inside the band it also checks the projected screen
   // position against the goal frame.
   public static boolean isOffTrack() {
      // On the positive side the result is false only beyond the end line at height 11776 or
      // lower, and either inside the band with a projected point outside the region tested below,
      // or outside the band with y below 9216.
      if(player.posX > 0) {
         if(player.posX > 135168 && player.posZ <= 11776) {
            if(isInGoalBand()) {
               GameCanvas.projectToScreen(player.posX, player.posY, player.posZ);
               int x = GameCanvas.level;
               int y = GameCanvas.bonusTimer2;
               if(x >= 2121 && x <= 2247 && y >= 550 && y <= 636 && y < 596) {
                  // Inside the region the point counts when y is above 590 or it lies below the
                  // line from (2121, 550) to (2247, 590). Example: x 2184, y 575 gives 63 * 40 =
                  // 2520 < 25 * 126 = 3150, so the result is true.
                  if(y > 590 || (x - 2121) * 40 < (y - 550) * 126) {
                     return true;
                  }
               }
            } else if(player.posY >= 9216) {
               return true;
            }

            return false;
         }

         return true;
      }

      // On the negative side the result is false only for x at -139776 or more, y at most 9216 and
      // height at most 11776.
      if(player.posX >= -139776 && player.posY <= 9216 && player.posZ <= 11776) {
         return false;
      }

      return true;
   }

   // Simulate the player object up to 100 steps ahead into the trackPos*
   // arrays, with the per-step flags. With curve > 0 the part up to the first
   // landing is bent sideways (side -1 or 1; 0 picks one) and the rest
   // is simulated again from there. The player's state is restored afterwards.
   private static void simulateTrajectory(int curve, int side) {
      // The simulation moves the real player object, so every field it touches is saved here and
      // restored at the end.
      int savedX = player.posX;
      int savedY = player.posY;
      int savedZ = player.posZ;
      int savedVelX = player.velX;
      int savedVelY = player.velY;
      int savedVelZ = player.velZ;
      int savedBrakeX = player.brakeX;
      int savedBrakeY = player.brakeY;
      int savedBrakeZ = player.brakeZ;
      boolean savedCollided = collidedFlag;
      boolean savedTurn = turnPending;
      // Stays -1 when no landing or stop condition is met within 100 steps; the bending and the
      // second phase are then both skipped.
      int lastIndex = -1;

      for(int step = 0; step < trackPosX.length; ++step) {
         // Flags are cleared each step so that each recorded flag pair holds only what happened
         // during that step.
         turnPending = false;
         collidedFlag = false;
         player.updateSpeed();
         player.posX += player.velX;
         player.posY += player.velY;
         player.posZ += player.velZ;
         // In mode 2 with a curve, the first phase ends once the object is at least at trackLimit
         // height and has passed lastX, moving away from the side of x where it started.
         if(raceMode == 2 && curve > 0 && player.posZ >= player.trackLimit && (savedX > 0?player.posX >= player.lastX:player.posX <= player.lastX)) {
            lastIndex = step;
            trackPosX[step] = player.posX;
            trackPosY[step] = player.posY;
            trackPosZ[step] = player.posZ;
            turnFlagB[step] = turnPending;
            turnFlagA[step] = collidedFlag;
            break;
         }

         if(player.posZ >= 0) {
            trackPosX[step] = player.posX;
            trackPosY[step] = player.posY;
            trackPosZ[step] = player.posZ;
            turnFlagB[step] = turnPending;
            turnFlagA[step] = collidedFlag;
         } else {
            player.posZ = 0;
            lastIndex = step;
            trackPosX[step] = player.posX;
            trackPosY[step] = player.posY;
            trackPosZ[step] = player.posZ;
            turnFlagB[step] = turnPending;
            turnFlagA[step] = collidedFlag;
            // In modes 1 and 10, the simulated landing becomes the new lastX/lastY.
            if(raceMode == 10 || raceMode == 1) {
               player.lastX = player.posX;
               player.lastY = player.posY;
            }
            break;
         }
      }

      // A curve of 0 or less (bounces pass -1) leaves the first phase straight.
      if(curve > 0 && lastIndex != -1) {
         // When no side is given, mode 2 picks one from the indicator position. Other modes pick
         // it by the starting quadrant, reversing the usual choice near the corners (|x| above
         // 131328 and |y| above 82176).
         if(side == 0) {
            if(raceMode == 2) {
               if(GameCanvas.indicatorX <= GameCanvas.baseX + 45) {
                  side = -1;
               } else {
                  side = 1;
               }
            } else if(savedX > 0) {
               if(savedY > 0) {
                  if(savedX > 131328 && savedY > 82176) {
                     side = -1;
                  } else {
                     side = 1;
                  }
               } else if(savedX > 131328 && savedY < -82176) {
                  side = 1;
               } else {
                  side = -1;
               }
            } else if(savedY > 0) {
               if(savedX < -131328 && savedY > 82176) {
                  side = 1;
               } else {
                  side = -1;
               }
            } else if(savedX < -131328 && savedY < -82176) {
               side = -1;
            } else {
               side = 1;
            }
         }

         // Length of the displacement to the last first-phase point along the launch direction;
         // the 256-scaled direction makes >> 8 give world units. Example: dir (256, 0) and a
         // landing 25600 ahead give 25600.
         int along = ((trackPosX[lastIndex] - savedX) * dirX >> 8) + ((trackPosY[lastIndex] - savedY) * dirY >> 8);
         int span = Math.abs(along);
         // The arc radius is curve percent of the span. h moves the origin so the chord runs from
         // -span/2 to +span/2 around the arc centre. Example: span 25600 and curve 100 give r =
         // 25600 and h = 12800.
         int r = curve * span / 100;
         int h = r - span / 2;
         int r8 = r >> 8;
         int span8 = span >> 8;
         // Distance from the arc centre to the chord. One factor of each product is taken >> 8 so
         // it fits in an int; for r = span = 25600 the argument is 100 * 25600 - 100 * 25600 / 4 =
         // 1920000.
         int baseArc = GameCanvas.sqrt(r8 * r - span8 * span / 4);

         for(int step = 0; step <= lastIndex; ++step) {
            int curX = trackPosX[step];
            int curY = trackPosY[step];
            int a1 = ((curX - savedX) * dirX >> 8) + ((curY - savedY) * dirY >> 8) + h;
            int a8 = a1 >> 8;
            // Height of the circle above its centre line at a1. At both chord ends it equals
            // baseArc, so rise is 0 at the start and end points and largest halfway along.
            int arc = GameCanvas.sqrt(2 * a8 * r - a8 * a1);
            int rise = arc - baseArc;
            // Move each point sideways by its rise, perpendicular to the direction. side (-1
            // or 1) chooses the side. On Y, side is applied to the sum and again to the
            // result, so the sign multiplies out.
            int newX = ((a1 - h) * dirX >> 8) - (rise * (side * dirY) >> 8) + savedX;
            int newY = ((a1 - h) * (side * dirY) >> 8) + (rise * dirX >> 8) + side * savedY;
            trackPosX[step] = newX;
            trackPosY[step] = side * newY;
         }

         // The direction for the rest of the path comes from the last two bent points. The drag is
         // rescaled to it, and the velocity is turned onto it while its length is kept.
         if(lastIndex > 0) {
            int vx = trackPosX[lastIndex] - trackPosX[lastIndex - 1];
            int vy = trackPosY[lastIndex] - trackPosY[lastIndex - 1];
            int vlen = GameCanvas.approxLength(vx, vy);
            dirX = (vx << 8) / vlen;
            dirY = (vy << 8) / vlen;
            rescaleSpeed(dirX, dirY);
            int speedLen = GameCanvas.approxLength(player.velX, player.velY);
            player.velX = dirX * speedLen >> 8;
            player.velY = dirY * speedLen >> 8;
         } else {
            dirX = 0;
            dirY = 0;
            player.velX = 0;
            player.velY = 0;
         }
      }

      if(lastIndex != -1) {
         for(int step = lastIndex + 1; step < trackPosX.length; ++step) {
            // In mode 0 with wantsSlow, lastX/lastY move to where the speed first drops to 1024 or
            // less, and the flag is then cleared.
            if(raceMode == 0 && wantsSlow && GameCanvas.approxLength(player.velX, player.velY) <= 1024) {
               player.lastX = player.posX;
               player.lastY = player.posY;
               wantsSlow = false;
            }

            // Once the object stops, up to the next five entries repeat the previous point and the
            // loop ends; entries after them keep their earlier contents.
            if(player.velX == 0 && player.velY == 0 && player.velZ == 0) {
               int stopIndex = step;

               for(; step < stopIndex + 5 && step < trackPosX.length; ++step) {
                  trackPosX[step] = trackPosX[stopIndex - 1];
                  trackPosY[step] = trackPosY[stopIndex - 1];
                  trackPosZ[step] = trackPosZ[stopIndex - 1];
                  turnFlagB[step] = turnPending;
                  turnFlagA[step] = collidedFlag;
               }
               break;
            }

            turnPending = false;
            collidedFlag = false;
            player.updateSpeed();
            player.posX += player.velX;
            player.posY += player.velY;
            player.posZ += player.velZ;
            if(player.posZ < 0) {
               player.posZ = 0;
            }

            trackPosX[step] = player.posX;
            trackPosY[step] = player.posY;
            trackPosZ[step] = player.posZ;
            turnFlagB[step] = turnPending;
            turnFlagA[step] = collidedFlag;
         }
      }

      player.posX = savedX;
      player.posY = savedY;
      player.posZ = savedZ;
      player.velX = savedVelX;
      player.velY = savedVelY;
      player.velZ = savedVelZ;
      player.brakeX = savedBrakeX;
      player.brakeY = savedBrakeY;
      player.brakeZ = savedBrakeZ;
      collidedFlag = savedCollided;
      turnPending = savedTurn;
      // Replay always starts from the first simulated point, which lies one step ahead of the
      // restored position.
      trackIndex = 0;
   }

   // Test whether this step crosses the plane "plane" on the given axis
   // (1: z, 2: y, 3: x) inside the rectangle of the two other coordinates;
   // if so, move the object next to the crossing point and return true.
   public final boolean crossesWall(int axis, int plane, int minA, int maxA, int maxB, int minB) {
      int startA;
      int startB;
      int startC;
      int endA;
      int endB;
      int endC;
      // A and B are the coordinates on the wall plane and C the crossing coordinate: axis 1 maps
      // (x, y, z), axis 2 maps (x, z, y) and axis 3 maps (y, z, x). The end height is clamped to
      // the ground.
      if(axis == 1) {
         startA = this.posX;
         startB = this.posY;
         startC = this.posZ;
         endA = this.posX + this.velX;
         endB = this.posY + this.velY;
         if((endC = this.posZ + this.velZ) < 0) {
            endC = 0;
         }
      } else if(axis == 2) {
         startA = this.posX;
         startB = this.posZ;
         startC = this.posY;
         endA = this.posX + this.velX;
         endB = this.posZ + this.velZ;
         endC = this.posY + this.velY;
         if(endB < 0) {
            endB = 0;
         }
      } else {
         startA = this.posY;
         startB = this.posZ;
         startC = this.posX;
         endA = this.posY + this.velY;
         endB = this.posZ + this.velZ;
         endC = this.posX + this.velX;
         if(endB < 0) {
            endB = 0;
         }
      }

      // A hit needs the step to start strictly on one side and end on or past the plane; this also
      // guarantees travel is nonzero.
      if(startC < plane && endC >= plane || startC > plane && endC <= plane) {
         int travel = endC - startC;
         // Linear interpolation to the crossing point with whole units, shifted back, so the low 8
         // bits are 0. Example: startC 0, endC 512, plane 256, A from 0 to 1024 gives (0 + 4 *
         // 256) / 512 = 2, which becomes 512.
         int hitA = ((startA >> 8) * (endC - plane) + (endA >> 8) * (plane - startC)) / travel << 8;
         int hitB = ((startB >> 8) * (endC - plane) + (endB >> 8) * (plane - startC)) / travel << 8;
         // The bounds arrive in the order minA, maxA, maxB, minB, so callers pass the upper B
         // bound before the lower one.
         if(hitA >= minA && hitA <= maxA && hitB <= maxB && hitB >= minB) {
            if(axis == 1) {
               // The object is placed one unit from the crossing point on the side where it was,
               // per coordinate.
               if(this.posX < hitA) {
                  this.posX = hitA - 1;
               } else {
                  this.posX = hitA + 1;
               }

               if(this.posY < hitB) {
                  this.posY = hitB - 1;
               } else {
                  this.posY = hitB + 1;
               }

               if(this.posZ < plane) {
                  this.posZ = plane - 1;
               } else {
                  this.posZ = plane + 1;
               }
            } else if(axis == 2) {
               if(this.posX < hitA) {
                  this.posX = hitA - 1;
               } else {
                  this.posX = hitA + 1;
               }

               if(this.posZ < hitB) {
                  this.posZ = hitB - 1;
               } else {
                  this.posZ = hitB + 1;
               }

               if(this.posY < plane) {
                  player.posY = plane - 1;
               } else {
                  player.posY = plane + 1;
               }
            } else {
               if(this.posY < hitA) {
                  this.posY = hitA - 1;
               } else {
                  this.posY = hitA + 1;
               }

               if(this.posZ < hitB) {
                  this.posZ = hitB - 1;
               } else {
                  this.posZ = hitB + 1;
               }

               if(this.posX < plane) {
                  player.posX = plane - 1;
               } else {
                  player.posX = plane + 1;
               }
            }

            return true;
         }

         return false;
      }

      return false;
   }

   // Pick the horizontal deceleration for the current speed and mode.
   private void updateBrakeLimit() {
      // Modes 1 and 10 before turning, and mode 5, keep air-style braking even when slow.
      int speed = GameCanvas.approxLength(this.velX, this.velY);
      int brake;
      if(speed <= 1024 && (raceMode != 1 && raceMode != 10 || turnPending) && raceMode != 5) {
         brake = raceMode == 4?24:32;
      } else {
         brake = this.posZ <= 0?speedLow:speedHigh;
         // Softened launches in modes 2 and 9 lose 40% of their braking once past lastX.
         if((raceMode == 2 || raceMode == 9) && wantsSlow && Math.abs(this.posX) > Math.abs(this.lastX)) {
            brake = brake * 6 / 10;
         }
      }

      // The scalar brake is split along the direction. Example: dir (181, 181) with brake 180
      // gives 127 on each axis before minBrake.
      this.brakeX = minBrake(dirX * brake >> 8);
      this.brakeY = minBrake(dirY * brake >> 8);
      // Arena 2 raises braking to 7/5 and arena 1 lowers it to 3/4; arena 0 keeps it.
      if(GameCanvas.arenaType == 2) {
         this.brakeX = this.brakeX * 7 / 5;
         this.brakeY = this.brakeY * 7 / 5;
         return;
      }

      if(GameCanvas.arenaType == 1) {
         this.brakeX = this.brakeX * 3 / 4;
         this.brakeY = this.brakeY * 3 / 4;
      }
   }

   // Raise a small deceleration to the minimum of the current mode.
   private static int minBrake(int value) {
      // The floor applies after turnPending and in every mode except 0, 1 and 10. The sign of the
      // value is kept and zero counts as positive, so a zero component becomes 16 (12 in mode 4).
      if(turnPending || raceMode != 1 && raceMode != 10 && raceMode != 0) {
         if(raceMode == 4) {
            if(value >= 0 && value < 12) {
               return 12;
            }

            if(value < 0 && value > -12) {
               return -12;
            }
         } else {
            if(value >= 0 && value < 16) {
               return 16;
            }

            if(value < 0 && value > -16) {
               return -16;
            }
         }
      }

      return value;
   }

   // Slow the horizontal velocity by brakeX/brakeY, stopping instead of
   // reversing.
   private void applyFriction() {
      // A component at or within its brake stops at 0 instead of changing sign. Example: dirX
      // positive, velX 20 and brakeX 32 give velX 0.
      if(dirX >= 0 && this.velX <= this.brakeX || dirX <= 0 && this.velX >= this.brakeX) {
         this.velX = 0;
      } else {
         this.velX -= this.brakeX;
      }

      if(dirY >= 0 && this.velY <= this.brakeY || dirY <= 0 && this.velY >= this.brakeY) {
         this.velY = 0;
         return;
      }

      this.velY -= this.brakeY;
   }

   // One step of vertical motion: bounce or settle on the ground, otherwise
   // apply gravity; then update the horizontal braking.
   private void updateSpeed() {
      // A downward step at or below the ground either stops the vertical motion or rebounds.
      if(this.velZ < 0 && this.posZ <= 0) {
         // Slow impacts settle: velZ of -512 or more in mode 0, or -768 or more in other modes.
         if(raceMode == 0?this.velZ >= -512:this.velZ >= -768) {
            this.posZ = 0;
            this.velZ = 0;
            if(raceMode != 0 && raceMode != 5) {
               collidedFlag = true;
            }
         } else {
            // The rebound keeps 1/4 of the speed in arenas other than 0; in arena 0 it keeps 1/2,
            // or 1/3 in modes 2 and 9. Example: -2048 in arena 0 and mode 1 rebounds at 1024.
            if(GameCanvas.arenaType != 0) {
               this.velZ = -(this.velZ >> 2);
            } else if(raceMode != 2 && raceMode != 9) {
               this.velZ = -(this.velZ >> 1);
            } else {
               this.velZ = -(this.velZ / 3);
            }

            if(raceMode != 0 && raceMode != 5) {
               // A quarter of the rebound speed is added along the direction. Example: a rebound
               // of 1024 with dirX 256 adds 256 to velX.
               int kick = this.velZ >> 2;
               this.velX += dirX * kick >> 8;
               this.velY += dirY * kick >> 8;
               turnPending = true;
               collidedFlag = true;
            }
         }
      } else if(this.posZ != 0 || this.velZ != 0) {
         // Airborne or still moving: gravity applies, reduced to 60% for a softened mode 9 launch
         // that is falling past lastX.
         if(raceMode == 9 && wantsSlow && this.velZ < 0 && Math.abs(this.posX) > Math.abs(this.lastX)) {
            this.velZ -= this.brakeZ * 6 / 10;
         } else {
            this.velZ -= this.brakeZ;
         }
      }

      // Braking is recomputed from the velocity after this step's vertical change, and then
      // applied.
      this.updateBrakeLimit();
      this.applyFriction();
   }

   // Per-step movement of the player object: ground marks, following the
   // precomputed path, wall and goal collisions and the motion trail.
   public final void updateMovement() {
      // Rolling on the ground in arena 2 leaves a mark at the projected position, with the oldest
      // of the four slots reused.
      if(GameCanvas.arenaType == 2 && (this.velX != 0 || this.velY != 0) && this.posZ == 0) {
         GameCanvas.projectToScreen(this.posX, this.posY, this.posZ);
         trailBuf[trailIndex * 3] = GameCanvas.level;
         trailBuf[trailIndex * 3 + 1] = GameCanvas.bonusTimer2;
         trailBuf[trailIndex * 3 + 2] = 0;
         trailIndex = (trailIndex + 1) % 4;
      }

      switch(raceMode) {
      case 0:
         // Five steps after turning, mode 0 checks whether lastX/lastY is still within 1280 of the
         // path point four steps ahead, and asks for a new landing point if not.
         if(turnPending) {
            ++checkTicks;
            if(!collidedFlag && checkTicks == 5) {
               if(GameCanvas.approxLength(this.lastX - trackPosX[trackIndex + 5 - 1], this.lastY - trackPosY[trackIndex + 5 - 1]) > 1280) {
                  collidedFlag = true;
               }

               checkTicks = 0;
            }
         }
      // Mode 0 falls through into the path-following code shared by the launch modes.
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 9:
      case 10:
         if(!Unit.freeFlight) {
            // Velocity becomes the step to the next path point, so the wall tests below see the
            // motion that updatePhysics is about to apply.
            this.velX = trackPosX[trackIndex] - this.posX;
            this.velY = trackPosY[trackIndex] - this.posY;
            this.velZ = trackPosZ[trackIndex] - this.posZ;
            turnPending |= turnFlagB[trackIndex];
            collidedFlag |= turnFlagA[trackIndex];
         }

         // The goal checks are written for the positive end; mirror the
         // negative side onto it and back afterwards.
         boolean mirrored;
         if(mirrored = this.posX < 0) {
            this.velX = -this.velX;
            this.posX = -this.posX;
            dirX = -dirX;
            trackPosX[trackIndex] = -trackPosX[trackIndex];
         }

         boolean hit = false;
         int boxDepth = 139776;
         // boxDepth is the depth of the end box. It stays 139776 once the player has been in the
         // narrow band and is 141824 before that. wasInGoalBand is only ever set to true here.
         if(!wasInGoalBand) {
            if(isInGoalBand()) {
               wasInGoalBand = true;
            } else {
               boxDepth = 141824;
            }
         }

         // Runs while the object is near the positive end (past 123136) and either beyond the line
         // or heading toward it. Each hit changes the velocity and loops to test again; the loop
         // ends when nothing is hit.
         while(this.posX > 123136 && (this.posX >= 135168 || this.velX >= 0)) {
            // Side planes of the end box at y ±9216, from just past the line to boxDepth, up to
            // height 11776, rebound at 16/256 strength.
            if(this.crossesWall(2, -9216, 135680, boxDepth, 11776, 0)) {
               bounce(2, 16);
               hit = true;
               continue;
            }

            if(this.crossesWall(2, 9216, 135680, boxDepth, 11776, 0)) {
               bounce(2, 16);
               hit = true;
               continue;
            }

            // Top of the box: rising objects rebound weakly and are tested again. Falling ones
            // rebound at full strength, after which the loop ends without further tests.
            if(this.crossesWall(1, 11776, 135680, boxDepth, 10240, -10240)) {
               if(this.velZ > 0) {
                  bounce(1, 16);
                  hit = true;
                  continue;
               }

               bounce(1, 256);
               hit = true;
            } else {
               if(this.crossesWall(3, boxDepth, -9216, 9216, 11776, 0)) {
                  bounce(3, 16);
                  hit = true;
                  continue;
               }

               // A strip at the line, heights 11264 to 12288, deflects the object randomly: part
               // of the speed stays in x and the rest goes to a random sign of velZ.
               if(this.velX > 0 && this.crossesWall(3, 135168, -9216, 9216, 12288, 11264)) {
                  bounce(3, 128);
                  hit = true;
                  int prevLen = GameCanvas.approxLength(this.velX, this.velZ);
                  if(GameCanvas.randomRange(0, 1) == 0) {
                     this.velX = GameCanvas.randomRange(this.velX, this.velX >> 1);
                  } else {
                     this.velX = GameCanvas.randomRange(-this.velX, this.velX >> 1);
                  }

                  this.velZ = prevLen - Math.abs(this.velX);
                  if(GameCanvas.randomRange(0, 1) == 0) {
                     this.velZ = -this.velZ;
                  }

                  Unit.setVector(256, player.velX, player.velY);
                  dirX = Unit.offX;
                  dirY = Unit.offY;
                  // Still heading outward within 528 units after the move, the object is pushed to
                  // 135424 (just past the line).
                  if(this.velX > 0 && this.posX + player.velX >> 8 <= 528) {
                     this.posX = 135424;
                  }

                  GameCanvas.playSound2(6);
                  continue;
               }

               // Narrow strips at y ±(8704..9728) on the line turn part of the speed into a random
               // sideways velY.
               if(this.velX > 0 && (this.crossesWall(3, 135168, -9728, -8704, 11776, 0) || this.crossesWall(3, 135168, 8704, 9728, 11776, 0))) {
                  bounce(3, 128);
                  hit = true;
                  int prevLen = GameCanvas.approxLength(this.velX, this.velY);
                  if(GameCanvas.randomRange(0, 1) == 0) {
                     this.velX = -this.velX;
                  }

                  this.velY = prevLen - Math.abs(this.velX);
                  if(GameCanvas.randomRange(0, 1) == 0) {
                     this.velY = -this.velY;
                  }

                  Unit.setVector(256, player.velX, player.velY);
                  dirX = Unit.offX;
                  dirY = Unit.offY;
                  if(this.velX > 0 && this.posX + player.velX >> 8 <= 528) {
                     this.posX = 135424;
                  }

                  GameCanvas.playSound2(6);
                  continue;
               }
            }

            break;
         }

         if(mirrored) {
            this.velX = -this.velX;
            this.posX = -this.posX;
            dirX = -dirX;
            trackPosX[trackIndex] = -trackPosX[trackIndex];
         }

         // Any hit replaces the remaining path with an unbent simulation from the new velocity.
         if(hit) {
            simulateTrajectory(-1, 0);
         }

         // The end that was hit plays its wall animation: animation 2 of rightWall for negative x,
         // animation 3 of leftWall otherwise.
         if(hit) {
            if(this.posX < 0) {
               rightWall.setFrame(2, true);
            } else {
               leftWall.setFrame(3, true);
            }
         }

         // Outer walls around the field, up to height 64000, each rebounding at half strength and
         // re-simulating the path.
         if(this.velY > 0 && this.posY > 86016 && this.crossesWall(2, 94208, -157952, 145152, 64000, 0)) {
            bounce(2, 128);
            simulateTrajectory(-1, 0);
         } else if(this.velY < 0 && this.posY < -86016 && this.crossesWall(2, -95744, -127744, 153856, 64000, 0)) {
            bounce(2, 128);
            simulateTrajectory(-1, 0);
         } else if(this.velX > 0 && this.posX > 135168 && this.crossesWall(3, 153344, -100864, 91648, 64000, 0)) {
            bounce(3, 128);
            simulateTrajectory(-1, 0);
         } else if(this.velX < 0 && this.posX < -86016 && this.crossesWall(3, -151552, -72448, 99328, 64000, 0)) {
            bounce(3, 128);
            simulateTrajectory(-1, 0);
         }

         if(mirrored = this.posX < 0) {
            this.velX = -this.velX;
            this.posX = -this.posX;
            dirX = -dirX;
            trackPosX[trackIndex] = -trackPosX[trackIndex];
         }

         Actor fence;
         // A fence on screen gets a world position from its screen position, mirrored to the
         // object's side; a step across the line inside its 5120-wide and 2560-high strip plays
         // its animation once.
         if((fence = fenceA.onScreen?fenceA:(fenceB.onScreen?fenceB:null)) != null && this.posX > 123136) {
            GameCanvas.screenToWorld(fence.screenX, fence.screenY);
            fence.posX = mirrored?-GameCanvas.level << 8:GameCanvas.level << 8;
            fence.posY = GameCanvas.bonusTimer2 << 8;
            if((this.posX >= 135168 || this.velX >= 0) && this.velX > 0 &&
                  this.crossesWall(3, 135168, fence.posY, fence.posY + 5120, 2560, 0)) {
               if(mirrored) {
                  fenceB.setFrame(2, false);
                  fenceB.looping = false;
               } else {
                  fenceA.setFrame(1, false);
                  fenceA.looping = false;
               }
            }
         }

         if(mirrored) {
            this.velX = -this.velX;
            this.posX = -this.posX;
            dirX = -dirX;
            trackPosX[trackIndex] = -trackPosX[trackIndex];
         }

         if(collidedFlag) {
            // While airborne, the fall is run with gravity and drag until the ground to find the
            // landing point. The position and velocity are put back afterwards; the brake values
            // keep what the run left.
            if(raceMode != 0 && (this.posZ > 0 || this.velZ != 0)) {
               // Run the fall to the ground to find the landing point.
               int savedX = this.posX;
               int savedY = this.posY;
               int savedZ = this.posZ;
               int savedVelX = this.velX;
               int savedVelY = this.velY;
               int savedVelZ = this.velZ;
               this.posX += this.velX;
               this.posY += this.velY;
               this.posZ += this.velZ;
               this.brakeX = dirX * speedHigh >> 8;
               this.brakeY = dirY * speedHigh >> 8;

               while(this.posZ > 0) {
                  this.velZ -= this.brakeZ;
                  this.updateBrakeLimit();
                  this.applyFriction();
                  this.posX += this.velX;
                  this.posY += this.velY;
                  this.posZ += this.velZ;
               }

               this.lastX = this.posX;
               this.lastY = this.posY;
               this.posX = savedX;
               this.posY = savedY;
               this.posZ = savedZ;
               this.velX = savedVelX;
               this.velY = savedVelY;
               this.velZ = savedVelZ;
            } else {
               // On the ground, the landing point is taken as the path point four steps ahead.
               this.lastX = trackPosX[trackIndex + 5 - 1];
               this.lastY = trackPosY[trackIndex + 5 - 1];
            }

            collidedFlag = false;
         }

         // A fully stopped object is put on the ground and switches to mode 6.
         if(this.velX == 0 && this.velY == 0 && this.velZ == 0) {
            this.posZ = 0;
            raceMode = 6;
         }
         break;
      case 6:
         this.lastX = this.posX;
         this.lastY = this.posY;
         break;
      case 7:
         // A non-negative product means subtracting keeps the sign, otherwise the component stops.
         // Example: velX 100 with brakeX 30 gives 70, and velX 20 gives 0. A brake of 0, as set by
         // the chase code, keeps the speed.
         if((this.velX - brakeX) * brakeX >= 0) {
            this.velX -= brakeX;
         } else {
            this.velX = 0;
         }

         if((this.velY - brakeY) * brakeY >= 0) {
            this.velY -= brakeY;
         } else {
            this.velY = 0;
         }

         if(this.posZ > 0) {
            this.velZ -= brakeZ;
         } else {
            this.velZ = 0;
         }

         if(this.velX == 0 && this.velY == 0 && this.velZ == 0) {
            this.posZ = 0;
            raceMode = 6;
         }
      }

      if(this.velX == 0 && this.velY == 0 && this.velZ == 0) {
         moving = false;
      } else {
         moving = true;
         // The trail points divide this step's motion into steps + 1 parts. Example: a move of
         // 1000 with 4 steps puts points 200, 400, 600 and 800 behind; modes 2 and 9 use 8 or 12
         // steps, so only 4 of those shorter gaps are filled.
         int steps = laneCount;
         if(raceMode == 2) {
            steps = laneCount << 1;
         }

         if(raceMode == 9) {
            steps = laneCount * 3;
         }

         for(int lane = 0; lane < laneCount; ++lane) {
            trailPos[lane * laneSize] = this.posX - (this.posX - this.prevPosX) / (steps + 1) * (lane + 1);
            trailPos[lane * laneSize + 1] = this.posY - (this.posY - this.prevPosY) / (steps + 1) * (lane + 1);
            trailPos[lane * laneSize + 2] = this.posZ - (this.posZ - this.prevZ) / (steps + 1) * (lane + 1);
         }
      }
   }

   // Drop the player at (x, y) with all velocities zeroed and no physics.
   public static void placeAt(int x, int y) {
      player.posX = x;
      player.posY = y;
      player.posZ = 0;
      player.velX = 0;
      player.velY = 0;
      player.velZ = 0;
      raceMode = 6;
   }

   // Follow the given unit: until chaseUntil move toward its offset position,
   // afterwards take over its velocity and coast in mode 7.
   protected static void startChase(Unit target) {
      // Before the deadline, the speed is recomputed so the object reaches the unit's next
      // position plus 1280 along its facing in the frames left; the deadline set by setTargetSpeed
      // stays the same.
      if(GameCanvas.frameTime < chaseUntil) {
         int frames = (int)(chaseUntil - GameCanvas.frameTime);
         Unit.setVector(1280, target.facing);
         setTargetSpeed(target.posX + Unit.offX + target.velX, target.posY + Unit.offY + target.velY, frames);
         return;
      }

      // After the deadline the object takes the unit's velocity with no braking, so mode 7 keeps
      // that speed, and any upward velZ is turned downward.
      player.velX = target.velX;
      player.velY = target.velY;
      if(player.velZ > 0) {
         player.velZ = -player.velZ;
      }

      player.brakeX = 0;
      player.brakeY = 0;
      Unit.setVector(1280, target.facing);
      // In phase 0 the object is also placed at the offset point at once.
      if(GameState.phase == 0) {
         player.posX = target.posX + Unit.offX;
         player.posY = target.posY + Unit.offY;
      }

      raceMode = 7;
   }

   protected static void pullTowards(Unit unit) {
      // The lead is 9984 along the unit's velocity for fast units and 1872 otherwise; cameraFlip
      // halves a fast lead once.
      int distance = 9984;
      if(!unit.fast) {
         distance = 1872;
      }

      Unit.setVector(distance, unit.velX, unit.velY);
      if(unit.fast && cameraFlip) {
         Unit.offX >>= 1;
         Unit.offY >>= 1;
         cameraFlip = false;
      }

      aimAt(0, player.posX + Unit.offX, player.posY + Unit.offY, 0, -1, -1);
   }

   protected static void setTargetSpeed(int x, int y, int frames) {
      chaseUntil = GameCanvas.frameTime + frames;
      int dx = x - player.posX;
      int dy = y - player.posY;
      // Integer division spreads the distance over the frames. Example: 1000 over 3 frames gives
      // 333 per frame. frames must be nonzero.
      player.velX = dx / frames;
      player.velY = dy / frames;
      // Mode 7 then applies only this gravity, since the horizontal brakes are zeroed.
      player.brakeZ = 512;
      player.brakeX = 0;
      player.brakeY = 0;
      raceMode = 7;
   }

   // Scale speedLow/speedHigh by 480 over the approximate length of (x, y);
   // a zero length leaves them unchanged.
   private static void rescaleSpeed(int x, int y) {
      try {
         // Dividing 480 by the length rescales the drag to the direction's magnitude: a length of
         // 480 leaves it as is and 240 doubles it. A zero length throws ArithmeticException, which
         // the catch absorbs.
         speedLow = 480 * speedLow / GameCanvas.approxDistance(x, y);
         speedHigh = 480 * speedHigh / GameCanvas.approxDistance(x, y);
      } catch(Exception ex) {
      }
   }

   // Start a motion of the player object toward (targetX, targetY) in the
   // given mode: set its velocity and drag values for the mode, then simulate
   // the path with the given curve and side.
   protected static void aimAt(int mode, int targetX, int targetY, int targetZ, int curve, int side) {
      int dx = targetX - player.posX;
      int dy = targetY - player.posY;
      int distance;
      // Modes 0, 1 and 10 measure with GameCanvas.distance, and all others with approxLength.
      if(mode != 0 && mode != 1 && mode != 10) {
         distance = GameCanvas.approxLength(dx, dy);
      } else {
         distance = GameCanvas.distance(dx, dy);
      }

      if(distance <= 0) {
         distance = 1;
      }

      lastDist = distance;
      player.lastX = targetX;
      player.lastY = targetY;
      player.trackLimit = targetZ;
      // dx and dy are scaled by 256 before dividing, so the direction keeps 8 fractional bits.
      dirX = (dx << 8) / distance;
      dirY = (dy << 8) / distance;
      collidedFlag = false;
      turnPending = false;
      raceMode = mode;
      wantsSlow = false;
      switch(mode) {
      case 0:
      case 5: {
         // boostLevel strengthens gravity and drag for this launch only and is then reset.
         player.brakeZ = 260 + boostLevel;
         speedLow = 180 + boostLevel;
         speedHigh = 180 + boostLevel;
         boostLevel = 0;
         if(mode == 0) {
            // Mode 0 adds 8192 and clamps to 6144..131072; if clamping changes the value, the
            // launch becomes softened.
            distance += 8192;
            int unclamped = distance;
            if((distance = GameCanvas.clamp(distance, 6144, 131072)) != unclamped) {
               wantsSlow = true;
            }

            rescaleSpeed(dirX, dirY);
         }

         int speed = GameCanvas.sqrt(distance * speedHigh >> 7);
         player.velX = dirX * speed >> 8;
         player.velY = dirY * speed >> 8;
         player.velZ = speed / 5;
         // Any start height below 1024 becomes 1.
         if(player.posZ < 1024) {
            player.posZ = 1;
         }

         turnPending = mode == 5;
         break;
      }
      case 1:
      case 10: {
         int clamped = GameCanvas.clamp(distance, 6144, 131072);
         // raceMode already holds mode here, so this tells mode 10 from mode 1.
         if(raceMode == 10) {
            // Gravity falls linearly with distance: 256 at 30720 and 128 at 122880. At the clamp
            // limits, 6144 gives 290 and 131072 gives 117.
            player.brakeZ = 256 - 128 * (clamped - 30720) / 92160;
            speedLow = 64;
            speedHigh = 128 - (boostLevel << 4);
         } else {
            player.brakeZ = 256 - 128 * (clamped - 30720) / 92160;
            speedLow = 64;
            speedHigh = 64;
         }

         rescaleSpeed(dirX, dirY);
         int speed = GameCanvas.sqrt((clamped << 3) * speedHigh / 3 >> 8);
         player.velX = dirX * speed >> 8;
         player.velY = dirY * speed >> 8;
         player.velZ = (8 * speedHigh * speedHigh * (targetZ - player.posZ >> 8) + player.brakeZ * (speed * speed >> 8)) / (4 * (speedHigh * speed >> 8));
         // Estimated flight time from the launch speeds, gravity and drag; the reach adds the
         // distance covered during that time to the clamped distance.
         int flightTime = (4 * speedHigh * player.velZ - speed * player.brakeZ) / (2 * speedHigh * player.brakeZ);
         int reach = clamped + ((speed >> 1) * flightTime + (speedHigh * flightTime * flightTime >> 1));
         predictX = player.posX + (reach * dirX >> 8);
         predictY = player.posY + (reach * dirY >> 8);
         if(player.posZ == 0) {
            player.posZ = 1;
            break;
         }

         // A launch that is already in the air loses 1/8 of its vertical speed.
         player.velZ -= player.velZ >> 3;
         break;
      }
      case 2:
      case 9: {
         // Aiming inside the end band at height 11776 or lower gives 20 energy to the side that
         // last touched the object.
         if(targetY >= -9216 && targetY <= 9216 && targetZ <= 11776) {
            Unit.lastTouch.team.addEnergy(20);
         }

         if(raceMode == 9) {
            player.brakeZ = speedTableA[0];
            speedLow = 128;
            speedHigh = speedTableB[0];
         } else {
            player.brakeZ = speedTableA[boostLevel];
            speedLow = 128;
            speedHigh = speedTableB[boostLevel];
         }

         // A high target inside the band, launched from more than 91648 from the centre, gets 3/4
         // gravity and a softened descent.
         if(Math.abs(player.posX) > 91648 && -9216 <= targetY && targetY <= 9216 && targetZ > 11776) {
            player.brakeZ -= player.brakeZ >> 2;
            wantsSlow = true;
         }

         // Distances above 40960 lose a quarter. Example: 81920 becomes 61440.
         if(distance > 40960) {
            distance -= distance >> 2;
         }

         int speed;
         // The cap is speedCap[boostLevel] whole units. Example: level 0 caps the speed at 32 << 8
         // = 8192.
         if((speed = GameCanvas.sqrt((distance << 5) * speedHigh / 7 >> 8)) > speedCap[boostLevel] << 8) {
            speed = speedCap[boostLevel] << 8;
         }

         player.velX = dirX * speed >> 8;
         player.velY = dirY * speed >> 8;
         if(player.posZ == targetZ) {
            player.velZ = player.brakeZ * speed / speedHigh >> 3;
         } else {
            int t1 = 8 * speedHigh * speedHigh * (player.posZ - targetZ >> 8);
            int t2 = player.brakeZ * (speed * speed >> 8);
            int den = 4 * (speedHigh * speed >> 8);
            player.velZ = (t1 - t2) / den;
            if(player.posZ < targetZ) {
               player.velZ = -player.velZ;
            }
         }

         // In phase 8 or period 99, a roll of 1..12 is drawn on the first aim tick, and a roll
         // above 9 adds 1024 to velZ.
         if(GameState.phase == 8 || GameCanvas.period == 99) {
            if(GameState.aimTicks2 == 1) {
               Unit.liftRoll = GameCanvas.randomRange(1, 12);
            }

            if(Unit.liftRoll > 9) {
               player.velZ += 1024;
            }
         }

         if(player.posZ == 0) {
            player.posZ = 1;
         }

         turnPending = true;
         break;
      }
      case 4: {
         player.brakeZ = 256;
         speedLow = 64;
         speedHigh = 80;
         // With gravity 256, turns is 8 and launchSpeed is 320 + distance / 8. Example: a distance
         // of 25600 gives (5120 + 51200) / 16 = 3520.
         int turns = 2048 / player.brakeZ;
         int launchSpeed = (speedHigh * turns * turns + (distance << 1)) / (turns << 1);
         player.velX = dirX * launchSpeed >> 8;
         player.velY = dirY * launchSpeed >> 8;
         player.velZ = 1024;
         turnPending = true;
         break;
      }
      default:
         break;
      }

      simulateTrajectory(curve, side);
      wallHit[0] = false;
      wallHit[1] = false;
      if(mode == 10 || mode == 1) {
         // The scan covers all 100 entries, including any left from an earlier path past the point
         // where the new one stopped.
         for(int i = 0; i < trackPosX.length; ++i) {
            if(trackPosX[i] >= 135168) {
               wallHit[1] = true;
            } else if(trackPosX[i] <= -135168) {
               wallHit[0] = true;
            }
         }
      }
   }

   // Bounce the player object off the given unit with a random strength,
   // place it at the unit and simulate the new path.
   protected static void launchFromRival(Unit unit) {
      int force;
      // Units with card index 0 deflect at a random 32..80 of 256; others use 96.
      if(unit.cardIndex == 0) {
         force = GameCanvas.randomRange(32, 80);
      } else {
         force = 96;
      }

      boolean sideSlide = false;
      // Facing 0 or 4 reverses y; other facings reverse x, except a diving unit with card index 0
      // outside lane 102, which gets the special handling below.
      if(unit.facing != 0 && unit.facing != 4) {
         if(unit.cardIndex == 0 && unit.action == Unit.DIVE && unit.lane != 102) {
            boolean upward;
            // Lanes other than 103 and 104 count as upward; a falling object there rebounds
            // vertically, otherwise it rebounds in x and the sign of x is flipped back.
            if((upward = unit.lane != 104 && unit.lane != 103) && player.velZ < 0) {
               bounce(1, force);
            } else {
               bounce(3, force);
               player.velX = -player.velX;
            }

            // When lastY lies more than 18 units from the middle, the object slides sideways at
            // 8..10 units per step, pointing to the same side of y as the unit.
            if(player.lastY >> 8 > 18 || player.lastY >> 8 < -18) {
               player.velY = GameCanvas.randomRange(8, 10) << 8;
               if(unit.posY < 0) {
                  player.velY = -player.velY;
               }

               sideSlide = true;
            } else if(upward) {
               player.velX = GameCanvas.randomRange(0, 1) == 0?player.velX << 1:-player.velX << 2;
               player.velZ = GameCanvas.randomRange(6, 8) << 8;
               sideSlide = true;
            } else {
               player.velX = -player.velX;
            }
         } else {
            bounce(3, force);
         }
      } else {
         bounce(2, force);
      }

      if(!sideSlide) {
         player.velY = GameCanvas.randomRange(-player.velY, player.velY);
      }

      // Speeds are limited to ±2560 (10 units) per axis before the new direction is taken.
      player.velX = GameCanvas.clamp(player.velX, -2560, 2560);
      player.velY = GameCanvas.clamp(player.velY, -2560, 2560);
      int speed = GameCanvas.approxLength(player.velX, player.velY);
      dirX = 0;
      dirY = 0;
      if(speed != 0) {
         dirX = (player.velX << 8) / speed;
         dirY = (player.velY << 8) / speed;
      }

      // Without a sideways slide, velZ is a random value between half and all of the horizontal
      // speed.
      if(!sideSlide) {
         player.velZ = GameCanvas.randomRange(speed >> 1, speed);
      }

      // The object restarts from the unit's position, and the path is re-simulated without a
      // curve.
      player.posX = unit.posX;
      player.posY = unit.posY;
      simulateTrajectory(-1, 0);
   }

   // Low-level recoil: negate the velocity along one axis, scale it by
   // power / 256, reset drag to the bounce values and enter mode 3.
   private static void bounce(int axis, int power) {
      player.brakeZ = 192;
      speedLow = 64;
      speedHigh = 80;
      if(axis == 1) {
         player.velZ = -player.velZ;
      } else if(axis == 2) {
         player.velY = -player.velY;
      } else if(axis == 3) {
         player.velX = -player.velX;
      }

      // The mode is checked before it is replaced below, so a mode 9 motion rebounds at half the
      // power.
      if(raceMode == 9) {
         power >>= 1;
      }

      // Example: velX 2048 on axis 3 with power 128 becomes -2048 * 128 >> 8 = -1024.
      player.velX = player.velX * power >> 8;
      player.velY = player.velY * power >> 8;
      player.velZ = player.velZ * power >> 8;
      player.velX = GameCanvas.clamp(player.velX, -2560, 2560);
      player.velY = GameCanvas.clamp(player.velY, -2560, 2560);
      int length;
      if((length = GameCanvas.approxLength(player.velX, player.velY)) != 0) {
         dirX = (player.velX << 8) / length;
         dirY = (player.velY << 8) / length;
      } else {
         // A zero horizontal speed leaves a fixed direction of (16, 16).
         dirX = 16;
         dirY = 16;
      }

      // Bounce mode also sets both flags, so updateMovement refreshes the landing point and the
      // minimum braking applies.
      raceMode = 3;
      collidedFlag = true;
      turnPending = true;
   }

   static {
      // The player object starts at rest in mode 6, with turnPending set.
      raceMode = 6;
      turnPending = true;
      // The path holds 100 steps; trackIndex never goes past 94 on replay.
      trackPosX = new int[100];
      trackPosY = new int[100];
      trackPosZ = new int[100];
      turnFlagA = new boolean[100];
      turnFlagB = new boolean[100];
      laneCount = 4;
      laneSize = 3;
      trailPos = new int[laneCount * laneSize];
      trailBuf = new int[12];
      trailIndex = 0;
      // Index 0 has the strongest gravity, drag and cap; index 3 the weakest.
      speedTableA = new int[]{256, 200, 180, 128};
      speedTableB = new int[]{248, 200, 180, 128};
      speedCap = new int[]{32, 30, 26, 20};
      cameraFlip = false;
      wallHit = new boolean[2];
      lastDist = 0;
      boostLevel = 0;
   }
}
