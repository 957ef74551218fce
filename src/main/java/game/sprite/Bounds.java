/*
 * Holds one paddle's state and draws it. Its position, speed and size are stored in fixed point
 * with 8 fraction bits, alongside a size level, effect timers and a bitset of power flags. steer
 * sets the speed, and updatePhysics counts the timers down, moves and clamps x, runs the stamina
 * and fall animations, and clears the powers once GameWorld.powerTimeLeft runs out. paint draws
 * the paddle with its effect sprites and also rewrites y. updateInput and updateTimers spawn shots
 * through GameWorld based on the flags. A paddle built as a follower eases after paddles[0], and
 * its level is kept one below that paddle's level.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Bounds {
   /**
    * Center of the paddle in 1/256-pixel units; for example 30720 >> 8 is pixel 120.
    */
   int x;
   int y;
   /**
    * Per-call step of the state 8/9 movement; getTop and getBottom stretch the box by it while
    * moving.
    */
   private int fallOffset;
   int speed;
   /**
    * Width in 1/256-pixel units, recomputed from level in the constructor and in updatePhysics.
    */
   int w;
   /**
    * Static and shared by all paddles; every constructor reassigns it and level indexes it.
    */
   private static int[] levelSizes;
   /**
    * Power bitset; paint, updateInput and updatePhysics each test it, and bit 64 enables paint's
    * hide cycle.
    */
   int flags;
   /**
    * Drives paint's 104-step hide cycle and only advances while gameState is 14.
    */
   private int visibilityTimer;
   private int hitCount = 0;
   /**
    * 4 becomes 5 in markHit; 6 through 9 drive the fist sprite, with 8 and 9 moving fallY out and
    * back.
    */
   int state = 0;
   /**
    * Offset that paint adds to the base y of 71680 when it recomputes y.
    */
   private int fallY;
   private int spriteId = 0;
   private Actor trailSprite = null;
   Actor shieldSprite = null;
   Actor bombSprite = null;
   Actor fist = null;
   private Actor flames = null;
   private Actor itemSprite = null;
   Actor bulletSprite = null;
   private Actor splashSprite = null;
   boolean bounceNext = false;
   /**
    * Once bounceNext has started it, paint keeps adding bounceStep every call and stops only when
    * this lands exactly on 0.
    */
   int bounceOffset = 0;
   int bounceStep = 0;
   /**
    * Index into levelSizes, kept within 1..5 by increaseLevel and decreaseLevel, so a follower's
    * level stays within 0..4.
    */
   int level;
   long stunTimer;
   boolean isFollower = false;
   private int fallStart = 0;
   private int fallEnd = 0;
   /**
    * Recomputed in every updatePhysics call; when true, paint tints sprite 91 with color 4.
    */
   private boolean invisible;
   private boolean blinkState = false;
   private long lastBlinkTime = 0L;
   long invulnerableTimer;
   long speedBoostTimer;
   long slowTimer;
   long freezeTimer;
   boolean hanging;
   private int stamina = 0;
   /**
    * 0 means stamina is growing, 1 shrinking, 2 capped at full and 3 emptied.
    */
   private int staminaState = 0;
   /**
    * x minus stamina; paint draws the itemSprite column here while bit 2048 is set.
    */
   int leftBound;
   int rightBound;
   /**
    * Shared offscreen buffer, created by the first constructor as wide as the widest entry of
    * paddleWidths and 10 rows high.
    */
   static Image bufferImage = null;
   static Graphics bufferGraphics = null;

   /**
    * With follower true the paddle is marked isFollower and its effect sprites stay null. It copies
    * the first paddle's x and sits one level below it, so paddles[0] must already exist.
    */
   Bounds(boolean follower) {
      // Each construction overwrites the shared static table with the same GameWorld array.
      levelSizes = GameWorld.paddleWidths;
      this.x = 30720;
      this.y = 71680;
      this.fallOffset = 0;
      this.fallY = 0;
      this.level = 3;
      this.invulnerableTimer = 0L;
      this.speedBoostTimer = 0L;
      this.slowTimer = 0L;
      this.freezeTimer = 0L;
      this.hanging = false;
      this.leftBound = 0;
      this.rightBound = 0;
      this.stunTimer = 0L;
      this.invisible = false;
      if (follower) {
         this.isFollower = true;
         this.x = GameWorld.paddles[0].x;
         this.y = 10496;
         this.addFlag(1);
         this.level = GameWorld.paddles[0].level - 1;
         this.spriteId = 92;
      } else {
         this.spriteId = 91;
         // Only a non-follower creates effect sprites; a follower draws just its own frame in
         // paint.
         this.trailSprite = new Actor((byte)1, 0, 0, new int[]{0, 0, 1}, (short)94);
         this.shieldSprite = new Actor((byte)1, 0, 0, new int[]{0, 0, 1}, (short)95);
         this.bombSprite = new Actor((byte)1, 0, 0, new int[]{0, 0, 1}, (short)97);
         this.fist = new Actor((byte)1, 0, 0, new int[]{0, 0, 1}, (short)100);
         this.bulletSprite = new Actor((byte)1, 0, 0, new int[]{0, 0, 1}, (short)101);
         this.bulletSprite.setSequence((byte)6);
         this.splashSprite = new Actor((byte)1, 0, 0, new int[]{0, 0, 1}, (short)102);
         this.splashSprite.setSequence((byte)1);
         this.flames = new Actor((byte)1, 0, 0, new int[]{0, 0, 1}, (short)108);
         this.itemSprite = new Actor((byte)1, 0, 0, new int[]{1, 0, 1}, (short)108);
      }

      this.visibilityTimer = 0;
      // Must run after level is final, because getScaledWidth indexes levelSizes by level.
      this.w = this.getScaledWidth();
      // The buffer is built only once, no matter how many paddles are constructed.
      if (bufferImage == null) {
         bufferImage = Image.createImage(GameWorld.paddleWidths[GameWorld.paddleWidths.length - 1], 10);
         bufferGraphics = bufferImage.getGraphics();
      }

   }

   /**
    * When flag has several bits, none of them is added if any one of them is already set.
    */
   final void addFlag(int flag) {
      if ((flag & this.flags) == 0) {
         this.flags |= flag;
      }
   }

   public final int getTop() {
      int top = this.y;
      // In state 9 the top edge rises by the current step.
      if (this.state == 9) {
         top -= this.fallOffset;
      }

      return top;
   }

   public final int getBottom() {
      // 2560 is 10 pixels, so the box is 10 pixels tall, growing downward by the step in state 8.
      int bottom = this.y + 2560;
      if (this.state == 8) {
         bottom += this.fallOffset;
      }

      return bottom;
   }

   public final int getLeft() {
      // With w = 10240 (40 pixels) and x = 30720, this gives 25600, which is pixel 100.
      return this.x - (this.w >> 1);
   }

   public final int getRight() {
      return this.x + (this.w >> 1);
   }

   public final int getWidth() {
      // Pixel width; getScaledWidth returns the same value shifted left by 8.
      return levelSizes[this.level];
   }

   public final int getScaledWidth() {
      return levelSizes[this.level] << 8;
   }

   final void increaseLevel() {
      if (this.level < 5) {
         ++this.level;
         // Only paddles[0] pushes its level to paddles[1], keeping the follower one level lower.
         if (this == GameWorld.paddles[0] && GameWorld.paddles[1] != null) {
            GameWorld.paddles[1].level = this.level - 1;
         }
      }

   }

   final void decreaseLevel() {
      // The floor of 1 means paddles[1] never drops below index 0.
      if (this.level > 1) {
         --this.level;
         if (this == GameWorld.paddles[0] && GameWorld.paddles[1] != null) {
            GameWorld.paddles[1].level = this.level - 1;
         }
      }

   }

   final void reset() {
      // Clears movement state and timers only; flags, level, x and hitCount survive.
      this.state = 0;
      this.fallY = 0;
      this.invulnerableTimer = 0L;
      this.speedBoostTimer = 0L;
      this.stunTimer = 0L;
      this.slowTimer = 0L;
      this.freezeTimer = 0L;
   }

   final void paint(Graphics graphics, boolean lifted) {
      boolean hidden = false;
      // A follower is always drawn 10 pixels lower with mirror value 2.
      if (this.isFollower) {
         lifted = true;
      }

      if ((this.flags & 64) != 0) {
         if (GameWorld.gameState == 14) {
            ++this.visibilityTimer;
         }

         // Cycle of 104 steps: 0 to 11 flicker in runs of 3, 12 to 51 are hidden, 52 to 63
         // flicker, and 64 to 103 are shown. For example, timer 30 is hidden, and timer 5 (5 % 6 =
         // 5) is shown.
         if (this.visibilityTimer % 104 < 12) {
            if (this.visibilityTimer % 6 < 3) {
               hidden = true;
            }
         } else if (this.visibilityTimer % 104 < 52) {
            hidden = true;
         } else if (this.visibilityTimer % 104 < 64) {
            if (this.visibilityTimer % 6 < 3) {
               hidden = true;
            }
         }
      }

      int bounceShift = 0;
      // Sprite 91 is shared, so its color is reset on every call; flag 2 beats bounceNext, and
      // invisible overrides both.
      GameWorld.sprites[91].setColor(0);
      if ((this.flags & 2) != 0) {
         GameWorld.sprites[91].setColor(2);
      } else if (this.bounceNext) {
         GameWorld.sprites[91].setColor(1);
      }

      if (this.invisible) {
         GameWorld.sprites[91].setColor(4);
      }

      if (this.bounceNext) {
         // bounceNext triggers the first step only; later calls continue while bounceOffset is
         // nonzero.
         this.bounceNext = false;
         this.bounceOffset += this.bounceStep;
         bounceShift = this.bounceOffset << 8;
      } else if (this.bounceOffset != 0) {
         this.bounceOffset += this.bounceStep;
         bounceShift = this.bounceOffset << 8;
      }

      int yOffset = 0;
      int mirror = 0;
      if (lifted) {
         yOffset = 10;
         mirror = 2;
      } else if (GameWorld.gameState != 17) {
         // Unless lifted or in gameState 17, y is rebuilt from the base, plus fallY, minus the
         // bounce in pixels shifted into fixed point.
         this.y = 71680 + this.fallY - bounceShift;
      }

      TextRenderer.graphics = graphics;
      int leftX = (this.x >> 8) - (this.getWidth() >> 1);
      int rightX = (this.x >> 8) + (this.getWidth() >> 1);
      int topY = this.y >> 8;
      // Draws 13 rows of both columns, starting 8 pixels below y and moving up 20 pixels per row,
      // under a temporary clip that restoreClip then undoes.
      if ((this.flags & 2048) != 0) {
         graphics.setClip(0, 39, 240, 320);
         int rowY = this.y + 2048;

         for(int row = 0; row < 13; ++row) {
            this.itemSprite.setPosition(this.leftBound, rowY);
            if (!hidden) {
               this.itemSprite.draw(graphics);
            }

            this.flames.setPosition(this.rightBound, rowY);
            if (!hidden) {
               this.flames.draw(graphics);
            }

            rowY -= 5120;
         }
      }

      GameWorld.restoreClip(graphics);
      // A follower stops here; the effect sprites below belong to the main paddle.
      if (this.isFollower && !hidden) {
         GameWorld.sprites[this.spriteId].drawFrame(graphics, this.level, this.x >> 8, (this.y >> 8) + yOffset, mirror);
      } else {
         if ((this.flags & 2) != 0) {
            if (!this.bulletSprite.isSequenceDone() && !hidden) {
               this.bulletSprite.setPosition(this.x, this.y);
               this.bulletSprite.draw(graphics);
            }
         }

         if (GameWorld.gameState == 16) {
            graphics.setClip(0, 0, 240, 320);
            // In gameState 16 the shake offset is added before the shift, and the frame is drawn
            // even during the hidden phase.
            GameWorld.sprites[this.spriteId].drawFrame(graphics, this.level, this.x + GameWorld.shakeOffset >> 8, (this.y >> 8) + yOffset, mirror);
         } else if (!hidden) {
            GameWorld.sprites[this.spriteId].drawFrame(graphics, this.level, this.x >> 8, (this.y >> 8) + yOffset, mirror);
         }

         if (this.fist != null && this.state >= 6 && this.state <= 9) {
            // In fist states, sequence 2 hands over to sequence 4 once it finishes.
            if (this.fist.sequence == 2 && this.fist.isSequenceDone()) {
               this.fist.setSequence((byte)4);
            }

            if (GameWorld.powerTimeLeft <= 0L && this.state == 6) {
               this.fist.setSequence((byte)3);
            }

            // When the closing sequence 3 finishes, the paddle returns to state 0 and the powers
            // end. -11151 is ~11150, so this clears bits 2, 4, 8, 128, 256, 512, 2048 and 8192.
            if (this.fist.sequence == 3 && this.fist.isSequenceDone()) {
               this.state = 0;
               GameWorld.powerActive = false;
               this.flags &= -11151;
            } else {
               this.fist.advanceFrame();
               this.fist.setPosition(leftX << 8, topY << 8);
               if (!hidden) {
                  this.fist.draw(graphics);
               }

               // The second copy sits at the right edge with flag bit 1 set, and the bit is
               // cleared again afterwards.
               this.fist.setPosition(rightX << 8, topY << 8);
               this.fist.flags |= 1;
               if (!hidden) {
                  this.fist.draw(graphics);
               }

               this.fist.flags &= -2;
            }
         }

         if (this.freezeTimer > 0L) {
            this.splashSprite.setPosition(this.x, this.y);
            if (!hidden) {
               this.splashSprite.draw(graphics);
            }
         }
      }

      if (this.speed != 0 && this.trailSprite != null) {
         // The mirror bits are ORed in only for this draw and then removed.
         this.trailSprite.flags |= mirror;
         this.trailSprite.advanceFrame();
         if (!hidden) {
            this.trailSprite.draw(graphics);
         }

         this.trailSprite.flags &= ~mirror;
      }

      if ((this.flags & 4) != 0) {
         if (GameWorld.powerTimeLeft <= 0L) {
            // Switching to sequence 2 happens only from sequence 0, so it starts once; bit 65536
            // is cleared along with it.
            if (this.shieldSprite.sequence == 0) {
               this.shieldSprite.setSequence((byte)2);
               this.shieldSprite.flags &= -65537;
            }

            // The shield is still drawn on the call that ends the power.
            if (this.shieldSprite.sequence == 2 && this.shieldSprite.isSequenceDone()) {
               GameWorld.powerActive = false;
               this.flags &= -11151;
            }
         }

         this.shieldSprite.advanceFrame();
         this.shieldSprite.setPosition(leftX << 8, topY << 8);
         if (!hidden) {
            this.shieldSprite.draw(graphics);
         }

         this.shieldSprite.setPosition(rightX << 8, topY << 8);
         this.shieldSprite.flags |= 1;
         if (!hidden) {
            this.shieldSprite.draw(graphics);
         }

         this.shieldSprite.flags &= -2;
      }

      if ((this.flags & 8192) != 0) {
         if (GameWorld.powerTimeLeft <= 0L) {
            if (this.bombSprite.sequence == 0) {
               this.bombSprite.setSequence((byte)2);
               this.bombSprite.flags &= -65537;
            }

            if (this.bombSprite.sequence == 2 && this.bombSprite.isSequenceDone()) {
               GameWorld.powerActive = false;
               this.flags &= -11151;
            }
         }

         this.bombSprite.advanceFrame();
         // Unlike the shield, the bomb is drawn once, centered on x.
         this.bombSprite.setPosition(this.x, topY << 8);
         if (!hidden) {
            this.bombSprite.draw(graphics);
         }
      }

   }

   final void drawHealthBar() {
      // Fills the first getWidth() columns of all 10 buffer rows with one color.
      int width = this.getWidth();
      bufferGraphics.setColor(16711935);
      bufferGraphics.fillRect(0, 0, width, 10);
   }

   final void updateInput() {
      if ((this.flags & 8) != 0) {
         // Only balls below both ballCount and ballLimit are visited.
         int count = GameWorld.ballCount < GameWorld.ballLimit ? GameWorld.ballCount : GameWorld.ballLimit;

         for(int index = 0; index < count; ++index) {
            if (GameWorld.balls[index].launched) {
               GameWorld.balls[index].enterTarget();
            }
         }
      }

      // A frozen paddle spawns no shots, and the 512 transition is skipped too.
      if (this.freezeTimer <= 0L) {
         if ((this.flags & 4) != 0 && GameWorld.shotCount < 3 && System.currentTimeMillis() - GameWorld.lastShotTime > 300L) {
            GameWorld.fire(0);
            GameWorld.addShot(0, 3840);
            // shotCount is read again after the first addShot, which decides whether two more are
            // added.
            if (GameWorld.shotCount >= 2) {
               GameWorld.addShot(0, 1);
               GameWorld.addShot(0, 3840);
            }
         }

         if ((this.flags & 8192) != 0) {
            GameWorld.fire(2);
         }

         if ((this.flags & 512) != 0 && this.state == 6 && GameWorld.powerTimeLeft > 0L) {
            // Sets fallEnd 3840 (15 pixels) below fallStart in fallY, and paint subtracts nothing
            // for this, so y decreases by the same amount.
            this.fallStart = this.fallY;
            this.fallOffset = 2048;
            this.fallEnd = this.fallStart - 3840;
            this.state = 8;
            this.fist.setSequence((byte)0);
         }

         if ((this.flags & 128) != 0 && GameWorld.missileCount < 3 && System.currentTimeMillis() - GameWorld.lastShotTime > 300L) {
            GameWorld.addShot(1, 0);

            // Adds one shot per missileCount at 20-pixel steps; with missileCount 2 the offsets
            // are 0, 5120 and 10240.
            for(int index = 0; index < GameWorld.missileCount; ++index) {
               GameWorld.addShot(1, (index + 1) * 20 << 8);
            }
         }
      }

      if (GameWorld.reserve[0] == 0 && GameWorld.reserve[1] > 0) {
         GameWorld.useReserve();
      }

   }

   final void updateTimers() {
      // Same as in updateInput, but with no freeze check, and the shot waits until more than 500
      // ms of the power have passed.
      if ((this.flags & 4) != 0 && GameWorld.shotCount < 3 && GameWorld.powerDuration - GameWorld.powerTimeLeft > 500L && System.currentTimeMillis() - GameWorld.lastShotTime > 300L) {
         GameWorld.fire(0);
         GameWorld.addShot(0, 3840);
         if (GameWorld.shotCount >= 2) {
            GameWorld.addShot(0, 1);
            GameWorld.addShot(0, 3840);
         }
      }

      if ((this.flags & 128) != 0 && GameWorld.missileCount < 3 && System.currentTimeMillis() - GameWorld.lastShotTime > 300L) {
         GameWorld.addShot(1, 0);

         for(int index = 0; index < GameWorld.missileCount; ++index) {
            GameWorld.addShot(1, (index + 1) * 20 << 8);
         }
      }

   }

   final void markHit() {
      // Counts a hit only in state 4 and moves to state 5, so repeated calls add at most one.
      if (this.state == 4) {
         ++this.hitCount;
         this.state = 5;
      }

   }

   final void steer(boolean right) {
      if (!GameWorld.inputLocked) {
         if (this.slowTimer > 0L) {
            // While slowed, the requested direction is inverted.
            right = !right;
         }

         if (right) {
            // Stopped or reversing jumps straight to 512; otherwise 512 goes to 768 (+256), and
            // each step after adds 512. The sequence runs 1280, 1792, 2304, 2816, then 3328, which
            // is capped at 3072.
            if (this.speed <= 0) {
               this.speed = 512;
            } else if (this.speed < 768) {
               this.speed += 256;
            } else {
               this.speed += 512;
            }

            if (this.speed >= 3072) {
               this.speed = 3072;
            }
         } else {
            if (this.speed >= 0) {
               this.speed = -512;
            } else if (this.speed > -768) {
               this.speed -= 256;
            } else {
               this.speed -= 512;
            }

            if (this.speed <= -3072) {
               this.speed = -3072;
            }
         }

      }
   }

   final void updatePhysics() {
      this.w = this.getScaledWidth();
      // Any active timer below sets invisible, and the blink step later reduces it to blinkState.
      this.invisible = false;
      if (this.speedBoostTimer > 0L) {
         this.speedBoostTimer -= GameWorld.frameTime;
         // While the speed boost timer runs, speed is limited to ±1536.
         if (this.speed > 1536) {
            this.speed = 1536;
         }

         if (this.speed < -1536) {
            this.speed = -1536;
         }

         this.invisible = true;
      }

      if (this.invulnerableTimer > 0L) {
         this.invulnerableTimer -= GameWorld.frameTime;
         this.invisible = true;
      }

      if (this.slowTimer > 0L) {
         this.invisible = true;
         this.slowTimer -= GameWorld.frameTime;
      }

      if (this.freezeTimer > 0L) {
         this.invisible = true;
         // Freezing zeroes speed on every call, so steer cannot move the paddle until the timer
         // expires.
         this.speed = 0;
         this.splashSprite.advanceFrame();
         this.freezeTimer -= GameWorld.frameTime;
      }

      // Moves a quarter of the gap each call; a gap of 4096 moves 1024. A positive gap below 4
      // shifts to 0, so from the left the paddle can stop up to 3 units short.
      if (this.isFollower) {
         // eases towards the first paddle's position
         this.x += GameWorld.paddles[0].x - this.x >> 2;
      } else {
         this.x += GameWorld.scale(this.speed);
      }

      if (GameWorld.gameState != 17) {
         // Keeps the paddle within 1280..60160 (pixels 5 to 235) and kills speed at the walls;
         // this is skipped in gameState 17.
         if (this.x - (this.w >> 1) < 1280) {
            this.x = (this.w >> 1) + 1280;
            this.speed = 0;
         }

         if (this.x + (this.w >> 1) > 60160) {
            this.x = 60160 - (this.w >> 1);
            this.speed = 0;
         }
      }

      // Speed is zeroed whenever the relevant keys are released, so movement lasts only while a
      // key is held.
      if (GameWorld.controlMode == 0) {
         if (this == GameWorld.paddles[2] && (GameWorld.keyState & 6291584) == 0) {
            this.speed = 0;
         }

         if (this == GameWorld.paddles[0] && (GameWorld.keyState & (GameWorld.KEY_7 | GameWorld.KEY_9)) == 0) {
            this.speed = 0;
         }
      } else if ((GameWorld.keyState & (GameWorld.KEY_LEFT | GameWorld.KEY_RIGHT | GameWorld.KEY_4 | GameWorld.KEY_6)) == 0) {
         this.speed = 0;
      }

      if (this.stunTimer > 0L) {
         this.invisible = true;
         this.stunTimer -= GameWorld.frameTime;
      } else {
         // Once the stun timer runs out, bit 64 is cleared, which ends paint's hide cycle.
         this.flags &= -65;
      }

      if (this.invisible) {
         // toggles the blink state every interval
         long interval = 200L;
         if (GameWorld.currentTime - this.lastBlinkTime > interval) {
            this.blinkState = !this.blinkState;
            this.lastBlinkTime = GameWorld.currentTime;
         }

         // lastBlinkTime persists, so the toggle keeps its 200 ms rhythm across separate invisible
         // spells.
         this.invisible = this.blinkState;
      }

      if ((this.flags & 2048) == 0) {
         this.hanging = false;
      } else {
         // width << 7 is half the scaled width, so at full stamina leftBound and rightBound reach
         // the paddle edges.
         int maxStamina = this.getWidth() << 7;
         if (this.freezeTimer <= 0L && GameWorld.powerTimeLeft > 0L) {
            this.hanging = true;
            // Growth restarts unless stamina is already capped at full.
            if (this.staminaState != 2 || this.stamina < maxStamina) {
               this.staminaState = 0;
            }

            this.flames.setVariant(0);
            this.itemSprite.setVariant(0);
         } else {
            this.hanging = false;
            this.flames.setVariant(1);
            this.itemSprite.setVariant(1);
            if (this.staminaState != 3) {
               this.staminaState = 1;
            }
         }

         if (this.staminaState == 0) {
            // Grows by the full amount per 1000 ms; with width 40 the maximum is 5120, and a 50 ms
            // frame adds 256.
            this.stamina = (int)(this.stamina + maxStamina * GameWorld.frameTime / 1000L);
         }

         if (this.stamina > maxStamina) {
            this.stamina = maxStamina;
            this.staminaState = 2;
         }

         if (this.staminaState == 1) {
            this.stamina = (int)(this.stamina - maxStamina * GameWorld.frameTime / 1000L);
         }

         if (this.stamina < 0) {
            this.stamina = 0;
            this.staminaState = 3;
         }

         this.leftBound = this.x - this.stamina;
         this.rightBound = this.x + this.stamina;
         this.flames.advanceFrame();
         this.itemSprite.advanceFrame();
         // The power ends only when its time is out and stamina has fallen to empty.
         if (GameWorld.powerTimeLeft <= 0L && this.staminaState == 3) {
            GameWorld.powerActive = false;
            this.flags &= -11151;
         }
      }

      if ((this.flags & 2) != 0) {
         if (GameWorld.powerTimeLeft <= 0L) {
            GameWorld.powerActive = false;
            this.flags &= -11151;

            // Here every ball below ballCount is visited, with no ballLimit cap.
            for(int index = 0; index < GameWorld.ballCount; ++index) {
               if (GameWorld.balls[index].launched) {
                  GameWorld.balls[index].enterTarget();
               }
            }
         } else if (!this.bulletSprite.isSequenceDone()) {
            this.bulletSprite.advanceFrame();
         }
      }

      if (this.state == 8) {
         // The whole distance is covered in 150 ms; with a 3840 distance and a 50 ms frame, each
         // step is 1280 and three calls finish it. An overshoot is trimmed from fallOffset so it
         // holds the actual step.
         this.fallOffset = (int)((long)(this.fallStart - this.fallEnd) * GameWorld.frameTime / 150L);
         this.fallY -= this.fallOffset;
         if (this.fallY <= this.fallEnd) {
            this.fallOffset -= this.fallEnd - this.fallY;
            this.fallY = this.fallEnd;
            this.state = 9;
         }
      } else if (this.state == 9) {
         this.fallOffset = (int)((long)(this.fallStart - this.fallEnd) * GameWorld.frameTime / 150L);
         this.fallY += this.fallOffset;
         // Returning to fallStart restores state 6 and restarts the fist on sequence 4.
         if (this.fallY >= this.fallStart) {
            this.fallOffset -= this.fallY - this.fallStart;
            this.fallY = this.fallStart;
            this.state = 6;
            this.fist.setSequence((byte)4);
         }
      }

      if ((this.flags & 8) != 0) {
         if (GameWorld.powerTimeLeft <= 0L) {
            GameWorld.powerActive = false;
            this.flags &= -11151;
            // The return skips holdBalls on the call that ends the power.
            return;
         }

         GameWorld.holdBalls();
      }

   }
}
