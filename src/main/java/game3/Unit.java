package game3;

import javax.microedition.lcdui.Graphics;

// A football player (also the keeper and the referee's substitute board carrier): moves to
// targets, runs with the ball, passes, shoots, tackles, keeps goal and plays its animation.
// The team class gives orders through the command queue it runs in update(); the unit
// controlled by the human reads the keys itself in tick(). The static part holds who has
// the ball, who a pass is for, and small shared results (offX/offY, stepX/stepY...).
// Directions are 0..7 clockwise from (0, -1); the unit sheets hold animation 8a + d for
// action a facing direction d.
public class Unit extends Actor {
   static final int STAND = 0;
   static final int RUN = 1;
   static final int PASS = 3;
   static final int SHOT = 4;
   static final int TACKLE = 5;
   static final int SLIDE = 6;
   static final int DIVE = 7;
   static final int HOLD = 8;
   static final int WAIT = 9;
   static final int FALLEN = 10;
   static final int CELEBRATE = 11;
   static final int SCRIPT = 12;
   static final int TURN = 13;
   // Direction steps: dy = STEPS[d], dx = STEPS[d + 2], as GameState.directionDeltas.
   private static final int[] STEPS = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
   // Ticks from the start of a kick to the contact with the ball.
   private static final int CONTACT = 1;
   static Unit owner;
   static Unit receiver;
   static Unit lastTouch;
   static Unit prevTouch;
   static Unit passer;
   static Unit controlled;
   static Unit current;
   static Unit lockedUnit;
   static Unit ballRef;
   static Unit[] passTargets = new Unit[2];
   static int offX;
   static int offY;
   static int stepX;
   static int stepY;
   static int targetIndex;
   static int possessionTime;
   static int shotMin;
   static int shotMax;
   static int shotMode;
   static int shotPower;
   static int shotSpeed;
   static int shotX;
   static int shotY;
   static int shotZ;
   static int passIndex;
   static int passX;
   static int passY;
   static int kickType;
   static int kickPhase;
   static int idleTicks;
   static int charge;
   static int stepCount;
   static int liftRoll;
   static int animOffsetX;
   static int tapDirection = -1;
   static long lastEventTime;
   static long startTime;
   static long highlightUntil;
   static long kickTime;
   static boolean freeFlight;
   static boolean liftAnchor;
   static String[] labels = new String[2];
   static boolean[] faceUp = new boolean[2];
   GameState team;
   GameState opponentTeam;
   int index;
   int facing;
   int direction;
   int homeFacing;
   int action;
   int order;
   int nextOrder;
   int targetX;
   int targetY;
   int wantX;
   int wantY;
   int planX;
   int planY;
   int markTarget;
   int markedTarget;
   int homeX;
   int homeY;
   int baseX;
   int baseY;
   int advanceX;
   int retreatX;
   int line;
   int gridX;
   int gridY;
   int status;
   int flags;
   int ballDistance;
   int ballAngle;
   int speed = 640;
   int sprintSpeed = 960;
   int reach = 2560;
   int fatigue;
   int preference;
   int reaction = 2;
   int locked;
   int lane;
   int cardIndex;
   int bookings;
   int condition;
   int rating;
   int hits;
   int bonusHits;
   int bonusA;
   int bonusB;
   int bonusC;
   int blocked;
   int busyTime;
   int maxSpeed = 1024;
   int lockState;
   int lockTarget;
   int nextAnimation;
   int drawX;
   int drawY;
   int animDx;
   int animDy;
   int prevSide;
   int prevSlot;
   int stamp;
   int stateFlag;
   int timeFrame;
   int revealed;
   int flips;
   int turnMode;
   int turnTarget = -1;
   int actionTimer;
   long tickCount;
   long reactTime;
   long turnTime;
   boolean active = true;
   boolean fast;
   boolean finished;
   boolean redirect;
   boolean humanControlled;
   boolean holdingBall;
   boolean receiving;
   boolean needsReset;
   boolean sprinting;
   boolean visible = true;
   boolean benched;
   boolean sentOff;
   boolean placed;
   boolean isFloating;
   boolean marked;
   boolean flip;
   boolean done;
   boolean noticed;
   private boolean moving;
   private int moveX;
   private int moveY;
   private int pauseTicks;
   private int kickMode;
   private int kickX;
   private int kickY;
   private int kickZ;
   private int style;
   private int scriptTicks;
   private long noTouchUntil;
   private long tickedAt;

   // ---- directions and shared vectors

   // Direction 0..7 of the vector (dx, dy); tan 22.5 degrees is about 106/256.
   static int directionOf(int dx, int dy) {
      int ax = Math.abs(dx);
      int ay = Math.abs(dy);
      // The tests are multiplied out to avoid dividing. dx 10, dy -100 gives 2560 < 10600, so 0.
      // dx 100, dy -30 gives 7680 < 10600, so 2. Anything between is a diagonal.
      if(ax * 256 < ay * 106) {
         return dy < 0 ? 0 : 4;
      }

      if(ay * 256 < ax * 106) {
         return dx < 0 ? 6 : 2;
      }

      // A zero vector falls through to here and gives 5, which is why walk keeps the old direction
      // when the distance is 0.
      return dx > 0 ? (dy < 0 ? 1 : 3) : (dy < 0 ? 7 : 5);
   }

   // Signed turn from direction a to direction b, -3..4.
   static int directionDelta(int a, int b) {
      // & binds after -, so this is (b - a) mod 8. From 7 to 1 gives 2; from 1 to 7 gives 6,
      // returned as -2. Opposite directions give +4, so a half turn always goes clockwise.
      int d = b - a & 7;
      return d > 4 ? d - 8 : d;
   }

   // True when the two directions differ by at most one step.
   static boolean directionsMatch(int a, int b) {
      return Math.abs(directionDelta(a, b)) <= 1;
   }

   // Ticks a unit of the given speed needs from (x, y) to (toX, toY).
   static int timeToReach(int speed, int x, int y, int toX, int toY) {
      // The max keeps a zero speed from dividing by zero.
      return GameCanvas.approxLength(toX - x, toY - y) / Math.max(speed, 1);
   }

   // offX/offY: a vector of the given length in direction dir.
   static void setVector(int length, int dir) {
      // STEPS has ten entries, read at dir and dir + 2, so only 0..7 may index it. The mask also
      // lets callers pass facing + 4 or facing + turn unreduced.
      dir &= 7;
      int dx = STEPS[dir + 2];
      int dy = STEPS[dir];
      if(dx != 0 && dy != 0) {
         // 181/256 is about 1/sqrt(2), so a diagonal keeps the length: 8192 becomes 5792 on each
         // axis.
         length = length * 181 >> 8;
      }

      offX = dx * length;
      offY = dy * length;
   }

   // offX/offY: (dx, dy) scaled to the given length; zero stays zero.
   static void setVector(int length, int dx, int dy) {
      int d = GameCanvas.approxLength(dx, dy);
      if(d == 0) {
         offX = 0;
         offY = 0;
      } else {
         // Done in long because a pitch-wide dx (around 270000) times a length such as 24576
         // overflows an int.
         offX = (int)((long)dx * length / d);
         offY = (int)((long)dy * length / d);
      }
   }

   // True while a keeper holds the ball in his hands.
   static boolean isBallHeld() {
      return owner != null && owner.holdingBall;
   }

   // The unit of the side nearest to the ball; without the keeper when outfield is set.
   static Unit nearestToBall(int side, boolean outfield) {
      Unit best = null;
      // Starting at 1 leaves out index 0. The result is null when no unit of the side has status
      // 0, and lookup passes that null on.
      for(int i = outfield ? 1 : 0; i < 11; ++i) {
         Unit unit = GameState.sides[side].units[i];
         if(unit.status == 0 && (best == null || unit.ballDistance < best.ballDistance)) {
            best = unit;
         }
      }

      return best;
   }

   // The keeper of the side, or its unit nearest to the ball.
   static Unit lookup(int side, boolean keeper) {
      return keeper ? GameState.sides[side].units[0] : nearestToBall(side, false);
   }

   // A restart begins: passes, marks and kicks in progress are dropped.
   static void clearStates() {
      receiver = null;
      passTargets[0] = null;
      passTargets[1] = null;
      kickType = 0;
      kickPhase = 0;
      lockedUnit = null;
      for(int s = 0; s < 2; ++s) {
         for(int i = 0; i < 11; ++i) {
            Unit unit = GameState.sides[s].units[i];
            unit.receiving = false;
            unit.placed = false;
            unit.lockState = 0;
            // The owner keeps a held ball over the restart.
            if(unit != owner) {
               unit.holdingBall = false;
            }
         }
      }
   }

   // A new match: nobody has or had the ball.
   static void resetAll() {
      owner = null;
      lastTouch = null;
      prevTouch = null;
      passer = null;
      current = null;
      ballRef = null;
      possessionTime = 0;
      shotMode = 0;
      shotPower = 0;
      shotSpeed = 0;
      charge = 0;
      idleTicks = 0;
      tapDirection = -1;
      clearStates();
   }

   // ---- the ball: possession, tackles, the keeper's hands

   // Once a frame after the positions moved: distances to the ball, the home unit nearest to
   // it (ballRef, moved back at an away restart), who has the ball now, and the ball kept at
   // the feet (or in the hands) of its owner.
   static void updateAll() {
      Actor ball = player;
      ballRef = null;
      for(int s = 0; s < 2; ++s) {
         for(int i = 0; i < 11; ++i) {
            Unit unit = GameState.sides[s].units[i];
            int dx = ball.posX - unit.posX;
            int dy = ball.posY - unit.posY;
            unit.ballDistance = GameCanvas.approxLength(dx, dy);
            unit.ballAngle = directionOf(dx, dy);
            // Only side 0 units with status 0 compete for ballRef.
            if(s == 0 && unit.status == 0 && (ballRef == null || unit.ballDistance < ballRef.ballDistance)) {
               ballRef = unit;
            }
         }
      }

      GameState.updateTurn();
      freeFlight = false;
      liftAnchor = isBallHeld();
      // While the ball has an owner the loose-ball search below is skipped; the return ends the
      // frame's possession work.
      if(owner != null) {
         ++possessionTime;
         Unit thief = owner.tackler();
         if(thief != null) {
            if(thief.action == SLIDE) {
               owner.setAction(FALLEN, 10);
            }

            thief.gainBall();
         } else if(owner.holdingBall) {
            placeAt(owner.posX, owner.posY);
            ball.posZ = 4096;
         } else if(owner.action != PASS && owner.action != SHOT) {
            startChase(owner);
         }

         return;
      }

      Unit taker = null;
      for(int s = 0; s < 2; ++s) {
         for(int i = 0; i < 11; ++i) {
            Unit unit = GameState.sides[s].units[i];
            // Strict < makes a tie go to the unit found first: side 0 before side 1, lower index
            // first.
            if(unit.canTouch() && (taker == null || unit.ballDistance < taker.ballDistance)) {
               taker = unit;
            }
         }
      }

      if(taker != null) {
         taker.gainBall();
      }
   }

   // A unit can take a loose ball within its reach at foot height, or up to the bar when it
   // is a keeper inside its own area; not while kicking, lying, or just after its own kick, nor
   // when the canvas no longer ticks it (the units a practice leaves standing).
   private boolean canTouch() {
      // noTouchUntil is set six frames ahead at the unit's own contact, so the ball leaving its
      // feet is not taken straight back.
      if(this.status != 0 || this.locked != 0 || !this.isTicking() || GameCanvas.frameTime < this.noTouchUntil || this.action == FALLEN || this.action == SCRIPT) {
         return false;
      }

      boolean keeper = this.index == 0 && this.team.isInRange(player.posX, player.posY);
      int height = keeper ? 11776 : 2560;
      int range = this.action == DIVE ? this.reach << 1 : this.reach;
      return player.posZ <= height && this.ballDistance <= range;
   }

   // The canvas ticked this unit last frame: it is in play, not one a practice leaves standing.
   private boolean isTicking() {
      // A difference of at most 1 accepts a tick in this frame or the one before, so the test
      // holds whichever of tick and updateAll runs first.
      return GameCanvas.frameTime - this.tickedAt <= 1;
   }

   // The unit of the other side that wins the ball from this owner: a tackling or sliding
   // unit the canvas still ticks, within its reach of the ball, by its tackle skill.
   private Unit tackler() {
      if(this.isDodging()) {
         return null;
      }

      GameState other = this.opponentTeam;
      for(int i = 0; i < 11; ++i) {
         Unit unit = other.units[i];
         // Only the first ticks of a tackle or slide (timer below 6) can win the ball, and the
         // reach is stretched by 1280 for them.
         if((unit.action == TACKLE || unit.action == SLIDE) && unit.actionTimer < 6 && unit.isTicking() && unit.ballDistance <= unit.reach + 1280
               && GameCanvas.randomRange(0, 9) < 6 + unit.preference - this.preference) {
            return unit;
         }
      }

      return null;
   }

   // This unit has the ball now: it becomes the owner and the last to touch it; a keeper in
   // his own area catches it in his hands.
   void gainBall() {
      if(owner != null && owner != this) {
         owner.holdingBall = false;
      }

      // prevTouch changes only when a different unit touches, so touching the ball twice keeps the
      // unit before in prevTouch.
      if(lastTouch != this) {
         prevTouch = lastTouch;
      }

      // This test must run before kickType is cleared and lastTouch becomes this unit below, or no
      // pass would ever be credited to a passer.
      if(lastTouch != null && lastTouch != this && lastTouch.team == this.team && kickType != 0) {
         passer = lastTouch;
         if(this == GameState.passReceiver && kickTime >= GameState.stampMs) {
            lessonEvent(false);
         }
      }

      // A long ball, and in training the pass the hint marked, is taken in the stride toward
      // the goal (the lesson after it waits for that facing).
      if(kickType == 5 || GameCanvas.rows == 6 && this == GameState.passReceiver) {
         this.face(this.homeFacing);
      }

      owner = this;
      lastTouch = this;
      receiver = null;
      this.receiving = false;
      passTargets[0] = null;
      passTargets[1] = null;
      possessionTime = 0;
      kickType = 0;
      kickPhase = 0;
      startTime = GameCanvas.frameTime;
      player.velX = 0;
      player.velY = 0;
      player.velZ = 0;
      // Only in open play (phase 0) does the keeper catch the ball in his hands; at a restart he
      // has it at his feet.
      if(this.index == 0 && this.team.isInRange(player.posX, player.posY) && GameState.phase == 0) {
         this.holdingBall = true;
         this.stop();
         this.setAction(HOLD, 0);
      } else if(this.action == DIVE || this.action == TACKLE) {
         this.setAction(STAND, 0);
      }

      // On the human side (aiMode 0) every outfield unit that takes the ball becomes the
      // controlled one; the keeper does not.
      if(this.team.aiMode == 0 && this.index != 0) {
         this.takeControl();
      }
   }

   // Strike the ball toward (x, y) in ball mode mode (0 ground, 1 and 10 lofted, 2 shot, 4
   // throw) reaching height z there: after the wind-up the ball leaves; the kicker may not
   // touch it again for a moment. A teammate near the target becomes the receiver.
   private void kick(int type, int mode, int x, int y, int z) {
      // A kick under way is not started again by a repeated order.
      if(this.action == PASS || this.action == SHOT) {
         return;
      }

      // Without the ball the kick order becomes a sprint to the kick target.
      if(!this.hasBall()) {
         this.moveTo(x, y, true);
         return;
      }

      this.stop();
      this.facing = this.direction = directionOf(x - this.posX, y - this.posY);
      this.kickMode = mode;
      this.kickX = x;
      this.kickY = y;
      this.kickZ = z;
      kickType = type;
      kickPhase = 1;
      if(this == controlled) {
         highlightUntil = GameCanvas.frameTime + 10;
         lockedUnit = this;
      }

      this.setAction(type == SHOT ? SHOT : PASS, 0);
   }

   // The contact of a kick: the ball flies, possession ends.
   private void release() {
      this.holdingBall = false;
      if(owner == this) {
         owner = null;
      }

      lastTouch = this;
      // These six frames are when canTouch refuses the kicker.
      this.noTouchUntil = GameCanvas.frameTime + 6;
      kickTime = GameCanvas.frameTime;
      kickPhase = 2;
      if(GameState.phase != 0) {
         busy = true;
         // The restart is taken: play goes on. A penalty of the shootout is judged once the ball
         // has had time to arrive.
         if(GameCanvas.period == 99) {
            GameState.shotScored = false;
            GameState.lastTick = GameCanvas.frameTime + 25;
         }

         GameState.phase = 0;
         GameState.aimMode = 0;
      }

      // The flight starts from the kicker's spot, not from wherever the ball lay at his feet.
      player.posX = this.posX;
      player.posY = this.posY;
      aimAt(this.kickMode, this.kickX, this.kickY, this.kickZ, -1, -1);
      if(this.kickMode == 2) {
         lessonEvent(true);
      } else {
         // nearestMate returns this unit's own index when no teammate has status 0, hence the mate
         // != this test.
         Unit mate = this.team.units[this.nearestMate(this.kickX, this.kickY)];
         // Only a mate within 32768 of the target becomes the receiver. Otherwise the ball goes
         // into space and kickPhase stays 2.
         if(mate != this && GameCanvas.approxLength(mate.posX - this.kickX, mate.posY - this.kickY) < 32768) {
            receiver = mate;
            mate.receiving = true;
            passTargets[this.team.sideIndex] = mate;
            kickPhase = 3;
         }
      }

      if(lockedUnit == this) {
         lockedUnit = null;
      }
   }

   // Index of the teammate nearest to (x, y), this unit left out.
   private int nearestMate(int x, int y) {
      int best = this.index;
      int bestDistance = Integer.MAX_VALUE;
      for(int i = 0; i < 11; ++i) {
         Unit mate = this.team.units[i];
         int d = GameCanvas.approxLength(mate.posX - x, mate.posY - y);
         if(mate != this && mate.status == 0 && d < bestDistance) {
            best = i;
            bestDistance = d;
         }
      }

      return best;
   }

   // The ball is this unit's, or lies still at its feet (a restart).
   private boolean hasBall() {
      // At a restart a still ball within twice the reach counts as the taker's, so he can kick it
      // without gaining it first.
      return owner == this || owner == null && this.ballDistance <= this.reach << 1 && player.velX == 0 && player.velY == 0;
   }

   // ---- orders of the command queue

   // Walk, or run when sprint is set, to (x, y); with the ball this is a dribble.
   // A unit the practice holds still (setActive(false)) moves again; a unit on its way goes on
   // when sent to the spot where it stands.
   void moveTo(int x, int y, boolean sprint) {
      this.active = true;
      if(this.moving && x == this.posX && y == this.posY) {
         return;
      }

      this.moveX = x;
      this.moveY = y;
      this.sprinting = sprint;
      this.moving = true;
      this.finished = false;
      if(this.action != PASS && this.action != SHOT && this.action != FALLEN) {
         // A run under way keeps its timer, so its animation goes on. A kick, fall or other action
         // keeps running with moving set, and walk in the default case picks the move up once the
         // action is STAND again.
         this.setAction(RUN, this.action == RUN ? this.actionTimer : 0);
      }
   }

   // The keeper moves straight to (x, y) facing the ball.
   void moveDirect(int x, int y) {
      this.moveTo(x, y, true);
      this.turnMode = 1;
   }

   // Pass along the ground to (x, y).
   void passTo(int x, int y, int unused) {
      this.kick(PASS, 0, x, y, 0);
   }

   // Lofted pass to (x, y) arriving at height z (a throw on a throw-in).
   void jumpTo(int x, int y, int z) {
      // A throw-in (phase 3) uses ball mode 4. A negative height becomes 0.
      this.kick(PASS, GameState.phase == 3 ? 4 : 1, x, y, Math.max(z, 0));
   }

   // First-time long ball to (x, y).
   void shootAt(int x, int y) {
      this.kick(5, 10, x, y, 0);
   }

   // Shot at the other goal with the given height; the human aims with the indicator, the
   // others at random inside the open part of the goal.
   void shoot(int height) {
      this.computeShotRange();
      // A random share (0..90 of 90) of the open range. The human's share is the indicator's
      // offset from baseX: with the keeper at 0 and the indicator 45 past baseX, y = -9216 + 6656
      // * 45 / 90 = -5888.
      int y = shotMin + (shotMax - shotMin) * GameCanvas.randomRange(0, 90) / 90;
      if(this == controlled && this.team.aiMode == 0) {
         y = shotMin + (shotMax - shotMin) * (GameCanvas.indicatorX - GameCanvas.baseX) / 90;
      }

      // The goal attacked lies at x +135168 when facingLeft, at -135168 otherwise, as in canShoot.
      this.kick(SHOT, 2, this.team.facingLeft ? 135168 : -135168, y, height);
   }

   // Clear the ball far up the pitch.
   void clear() {
      int x = this.team.facingLeft ? 90112 : -90112;
      // randomRange(-60, 60) << 8 spreads the target over y -15360..15360.
      this.kick(PASS, 1, x, GameCanvas.randomRange(-60, 60) << 8, 0);
   }

   // Shoot when holding the ball, else tackle.
   void strike() {
      if(this.hasBall()) {
         this.shoot(GameCanvas.randomRange(0, 10240));
      } else {
         this.tackle();
      }
   }

   // The fire key's action: pass when holding the ball, else tackle. The human passes to the
   // teammate the pass hint shows (GameState.passReceiver), with a long ball beyond 65536; else
   // to a teammate ahead, or into the space ahead.
   void act() {
      Unit hint = GameState.passReceiver;
      if(this.hasBall() && this == controlled && this.team.aiMode == 0 && hint != null && hint != this && hint.team == this.team) {
         // Beyond 65536 the hinted mate gets a long ball (type 5, mode 10), which gainBall takes
         // in the stride.
         if(GameCanvas.approxLength(hint.posX - this.posX, hint.posY - this.posY) > 65536) {
            this.shootAt(hint.posX, hint.posY);
         } else {
            this.passTo(hint.posX, hint.posY, 0);
         }
      } else if(this.hasBall()) {
         if(!this.findPassTarget(this.facing, 9)) {
            // 24576 is three cells of 8192 ahead.
            setVector(24576, this.facing);
            passX = this.posX + offX;
            passY = this.posY + offY;
         }

         this.passTo(passX, passY, 0);
      } else {
         this.tackle();
      }
   }

   // Standing tackle toward the ball.
   void tackle() {
      this.stop();
      this.facing = this.direction = directionOf(player.posX - this.posX, player.posY - this.posY);
      this.setAction(TACKLE, 0);
      lastEventTime = GameCanvas.frameTime;
   }

   // Sliding tackle along the facing direction; the slider lies down afterwards.
   void slide() {
      this.stop();
      this.facing = this.direction = directionOf(player.posX - this.posX, player.posY - this.posY);
      this.setAction(SLIDE, 0);
      lastEventTime = GameCanvas.frameTime;
   }

   // The keeper dives to (shotX, shotY) at height shotZ.
   void penaltyKick() {
      this.stop();
      this.moveX = shotX;
      this.moveY = shotY;
      this.direction = directionOf(shotX - this.posX, shotY - this.posY);
      // Three dive heights by shotZ: below 2560, below 7680, and higher.
      this.lane = shotZ < 2560 ? 102 : (shotZ < 7680 ? 103 : 104);
      this.setAction(DIVE, 0);
      if(GameState.phase == 8 || GameCanvas.period == 99) {
         current = GameState.restartTaker;
      }
   }

   // A move with the ball (action TURN with turnMode 2, its kind in lane): 3 cells at a sprint
   // aside from the facing direction, which the unit keeps; move 0 goes two steps left, 1 one
   // step left, 2 one step right, 3 two steps right. turnTarget holds twice the turn, so the
   // heading is facing + (turnTarget >> 1). No tackle wins the ball during the move.
   void dribble(int move) {
      // Move 0 gives turn -2, 1 gives -1, 2 gives +1 and 3 gives +2. With facing 2 and move 3 the
      // unit runs toward 4 while still facing 2.
      int turn = move == 0 ? -2 : (move == 3 ? 2 : (move == 1 ? -1 : 1));
      setVector(24576, this.facing + turn + 8 & 7);
      this.moveTo(this.posX + offX, this.posY + offY, true);
      this.turnMode = 2;
      this.turnTarget = turn << 1;
      this.lane = move;
      this.setAction(TURN, 0);
   }

   // True during a move with the ball.
   boolean isDodging() {
      return this.action == TURN && this.turnMode == 2;
   }

   // Turn on the spot to dir (-1: the home facing); a unit that faces it already stands, a turn
   // toward it under way goes on. A kick, tackle, dive, fall or animation, which stop() would
   // leave running, is not cut short: it runs its ticks, and a later order turns the unit.
   void turnTo(int dir) {
      int target = dir == -1 ? this.homeFacing : dir & 7;
      if(this.action == TURN && !this.isDodging() && this.turnTarget == target) {
         return;
      }

      if(this.action == PASS || this.action == SHOT || this.action == TACKLE || this.action == SLIDE || this.action == DIVE || this.action == FALLEN || this.action == SCRIPT) {
         return;
      }

      this.stop();
      this.lane = -1;
      if(this.turnMode == 2) {
         this.turnMode = 0;
      }

      if(this.facing != target) {
         this.turnTarget = target;
         this.setAction(TURN, 0);
      }
   }

   // Face dir at once.
   void face(int dir) {
      this.facing = this.direction = dir & 7;
   }

   // No orders: stand; unless still is set, face the ball.
   void idle(boolean still) {
      if(this.action == RUN || this.action == TACKLE || this.action == TURN) {
         this.stop();
      }

      // Only a standing unit turns toward the ball.
      if(!still && this.action == STAND) {
         this.facing = this.ballAngle;
      }

      this.finished = true;
   }

   // Wait the given number of ticks.
   void pause(int ticks) {
      this.stop();
      this.pauseTicks = ticks;
   }

   // Walk to (x, y) when x is not -1, then show animation anim; with x -1, y is the number of
   // ticks it lasts (-1: until the animation ends).
   void celebrate(int x, int y, int anim) {
      this.nextAnimation = anim;
      if(x != -1) {
         this.moveTo(x, y, false);
         // -1 marks a walk that ends in the animation. The default case of tick starts it on
         // arrival and sets -2, so it starts only once.
         this.scriptTicks = -1;
      } else {
         this.stop();
         this.scriptTicks = y;
         this.setAction(CELEBRATE, 0);
         this.setFrame(anim, true);
      }
   }

   // Play animation anim once, whatever the action.
   void setAnim(int anim) {
      this.stop();
      this.scriptTicks = -1;
      this.setAction(SCRIPT, 0);
      this.setFrame(anim, true);
   }

   // Stop moving and stand; a turn or move cut short leaves no heading behind.
   void stop() {
      this.moving = false;
      this.velX = 0;
      this.velY = 0;
      this.pauseTicks = 0;
      if(this.action == TURN) {
         this.turnTarget = -1;
      }

      // PASS, SHOT, TACKLE, SLIDE, DIVE, FALLEN, HOLD and SCRIPT survive stop() and run their own
      // ticks to the end.
      if(this.action == RUN || this.action == TURN || this.action == WAIT || this.action == CELEBRATE) {
         this.setAction(STAND, 0);
      }
   }

   // True when the unit has done its order: not moving, turning, kicking, waiting or down.
   boolean isReady() {
      // A keeper holding the ball (HOLD) counts as ready.
      return !this.moving && this.pauseTicks == 0 && (this.action == STAND || this.action == HOLD || this.action == WAIT);
   }

   // Keep track of the marked rival of the other side.
   void follow(int rival) {
      this.lockState = 1;
      this.lockTarget = rival;
   }

   // Stop following a rival.
   void releaseLock() {
      this.lockState = 0;
   }

   // ---- searches

   // A teammate in direction dir (one step either side) within range cells: passX/passY its
   // position a little ahead of it, passIndex its index.
   boolean findPassTarget(int dir, int range) {
      if(!this.canStep(dir, range) && !this.canStep(dir + 1 & 7, range) && !this.canStep(dir + 7 & 7, range)) {
         return false;
      }

      passIndex = targetIndex;
      // 1280 beyond the mate, toward the goal attacked.
      setVector(1280, this.team.facingLeft ? 2 : 6);
      passX = stepX + offX;
      passY = stepY + offY;
      return true;
   }

   // The nearest active teammate within range cells whose direction from this unit is dir:
   // stepX/stepY its position, targetIndex its index.
   boolean canStep(int dir, int range) {
      int best = -1;
      // Cells are 8192, so range 9 accepts mates nearer than 81920 and range 12 nearer than
      // 106496.
      int bestDistance = (range + 1) << 13;
      for(int i = 0; i < 11; ++i) {
         Unit mate = this.team.units[i];
         int dx = mate.posX - this.posX;
         int dy = mate.posY - this.posY;
         int d = GameCanvas.approxLength(dx, dy);
         // The direction must match exactly; findPassTarget and canPass widen it by trying the
         // neighbours.
         if(mate != this && mate.status == 0 && d < bestDistance && directionOf(dx, dy) == (dir & 7)) {
            best = i;
            bestDistance = d;
         }
      }

      if(best < 0) {
         return false;
      }

      targetIndex = best;
      stepX = this.team.units[best].posX;
      stepY = this.team.units[best].posY;
      return true;
   }

   // The point two cells (one when near is set) ahead in direction dir into stepX/stepY;
   // false when it leaves the pitch or a rival stands within a cell of it.
   boolean canMove(int dir, int near) {
      setVector(near == 1 ? 8192 : 16384, dir);
      stepX = this.posX + offX;
      stepY = this.posY + offY;
      // Outside x ±135168 or y ±86016 the point is off the pitch.
      if(Math.abs(stepX) > 135168 || Math.abs(stepY) > 86016) {
         return false;
      }

      GameState other = this.opponentTeam;
      for(int i = 0; i < 11; ++i) {
         Unit rival = other.units[i];
         if(rival.status == 0 && GameCanvas.approxLength(rival.posX - stepX, rival.posY - stepY) < 8192) {
            return false;
         }
      }

      return true;
   }

   // The open part of the goal mouth (y -9216..9216) beside the rival keeper into
   // shotMin/shotMax; the keeper covers 2560 either side of him.
   void computeShotRange() {
      Unit keeper = this.opponentTeam.units[0];
      int low = keeper.posY - 2560;
      int high = keeper.posY + 2560;
      // Compares the space below the keeper (low + 9216) with the space above (9216 - high) and
      // takes the larger; a tie goes below. With the keeper at y 0 it is 6656 against 6656, giving
      // -9216..-2560. With the keeper at 8000, low is 5440, giving -9216..5440.
      if(low + 9216 >= 9216 - high) {
         shotMin = -9216;
         // The clamps keep the range inside the mouth when the keeper stands beyond a post.
         shotMax = Math.max(-9216, Math.min(low, 9216));
      } else {
         shotMin = Math.min(9216, Math.max(high, -9216));
         shotMax = 9216;
      }
   }

   // Holding the ball near enough to the other goal to shoot.
   boolean canShoot() {
      int goalX = this.team.facingLeft ? 135168 : -135168;
      return owner == this && Math.abs(goalX - this.posX) < 61440 && Math.abs(this.posY) < 40960;
   }

   // Holding the ball with a teammate ahead to pass to.
   boolean canPass() {
      int ahead = this.team.facingLeft ? 2 : 6;
      // ahead is 2 or 6, so ahead + 1 needs no mask.
      return owner == this && (this.canStep(ahead, 12) || this.canStep(ahead + 1, 12) || this.canStep(ahead + 7 & 7, 12));
   }

   // True when (x, y) lies on the left of the line from this unit in direction dir.
   boolean onLeftSide(int x, int y, int dir) {
      setVector(256, dir);
      // The sign of the cross product of the direction with (x, y) minus the position; the 256
      // only sets the scale.
      return offX * (y - this.posY) - offY * (x - this.posX) < 0;
   }

   // ---- control and state

   // The human controls this unit now: order -1 leaves it to the keys (tick) at once, also where
   // the practice's script skips the team update that gives the controlled unit that order; with
   // no key down the keys stop it first.
   void takeControl() {
      if(controlled != null) {
         controlled.humanControlled = false;
      }

      controlled = this;
      this.humanControlled = true;
      this.order = -1;
      idleTicks = 0;
   }

   // The human may steer this unit.
   boolean isControllable() {
      return this.status == 0 && this.locked == 0 && this.action != FALLEN && this.action != DIVE;
   }

   // Placed anew by the restart code: stand in the current facing.
   void apply(boolean snap) {
      this.stop();
      this.setAction(STAND, 0);
      if(snap) {
         this.prevPosX = this.posX;
         this.prevPosY = this.posY;
      }
   }

   // Put the unit at (x, y) and stand there.
   void setPosition(int x, int y, boolean snap) {
      this.posX = x;
      this.posY = y;
      this.apply(snap);
   }

   // The restart taker (or the owner at the whistle) keeps standing behind the ball, facing
   // along it; a keeper no longer holds it, or updateAll would put the ball in his hands and
   // this step him behind it again, frame after frame.
   void refresh() {
      // facing + 4 is the opposite direction, so the unit stands 2560 behind the ball.
      setVector(2560, this.facing + 4);
      this.posX = player.posX + offX;
      this.posY = player.posY + offY;
      this.holdingBall = false;
      this.stop();
      this.setAction(WAIT, 0);
   }

   // Take the player's skills from the line-up (GameCanvas.selection: 14 bytes a member,
   // 294 a side); full also clears the match state.
   void refresh(boolean full) {
      int side = this.team.sideIndex;
      // saveData keeps 21 entries a side, and % 21 keeps the card inside the side's 21 records.
      this.cardIndex = GameCanvas.saveData != null ? GameCanvas.saveData[side * 21 + this.index] % 21 : this.index;
      int at = side * 294 + this.cardIndex * 14;
      byte[] record = GameCanvas.selection;
      // A missing or short line-up leaves the defaults in place.
      if(record != null && record.length >= at + 14) {
         // Worked example: with speed byte 10, speed is 752 and sprint 1128. A reach byte of 10
         // gives 3520. A reaction byte of 10 gives 3 - 2 = 1.
         this.speed = 512 + record[at] * 24;
         this.sprintSpeed = this.speed * 3 >> 1;
         this.reach = 2560 + record[at + 1] * 96;
         this.reaction = 3 - record[at + 2] / 4;
         this.preference = record[at + 3];
         this.flags = record[at + 6];
      }

      if(full) {
         this.reset();
      }
   }

   // The unit's match state back to the start; a ball held by another unit is loose for it. Its
   // home facing is toward the goal its side attacks.
   void reset() {
      this.homeFacing = this.team.facingLeft ? 2 : 6;
      if(owner != this) {
         owner = null;
      }

      this.stop();
      this.setAction(STAND, 0);
      this.holdingBall = false;
      this.receiving = false;
      this.lockState = 0;
      this.style = 0;
      this.noTouchUntil = 0;
      this.finished = false;
   }

   // A substitute comes on at the given minute, fresh.
   void reset(int minute) {
      this.reset();
      this.fatigue = 0;
      this.bookings = 0;
      this.stamp = minute;
   }

   // The minute the unit came on.
   void schedule(int minute) {
      this.timeFrame = minute;
   }

   // Once a minute the unit tires by its condition; a unit tired past 100 slows down.
   void setMinute(int minute) {
      // stamp is the minute last counted, so repeated calls within one minute tire the unit once.
      if(minute == this.stamp) {
         return;
      }

      this.stamp = minute;
      this.fatigue += this.condition > 0 ? 2 : 1;
      if(this.fatigue > 100) {
         // Past 100 the sprint is no faster than a walk; it is set again only by refresh(boolean).
         this.sprintSpeed = this.speed;
      }
   }

   // The canvas sets the unit's action directly, at a match start and on leaving a match (0);
   // blocked, the mark a practice gives the units it leaves out (GameState.reinitialize), goes
   // with it, or the next match's restarts find no free unit.
   void setState(int state) {
      this.blocked = state;
      this.stop();
      this.setAction(state, 0);
   }

   void setActive(boolean on) {
      this.active = on;
   }

   // Style 1 (a fired-up side) runs faster; style 4 stands still (the shootout).
   void setStyle(int s) {
      this.style = s;
   }

   void clearStyle() {
      this.style = 0;
   }

   void resetFrame(int step) {
      this.frameIndex = step;
      this.frameTick = 0;
   }

   void resetRedirect() {
      this.redirect = false;
   }

   // Kept inside the pitch by the physics: the run toward outside ends.
   void afterMove() {
      this.stop();
   }

   private void setAction(int action, int timer) {
      this.action = action;
      this.actionTimer = timer;
   }

   // ---- the tick

   // One frame of the unit: the human's keys for the controlled unit, then the action in
   // progress sets the velocity the physics applies, then the animation.
   void tick() {
      ++this.tickCount;
      this.tickedAt = GameCanvas.frameTime;
      ++this.actionTimer;
      this.state = this.visible ? 0 : 3;
      // A unit with nonzero status still counts its ticks and updates its visibility state, but
      // neither reads keys nor moves.
      if(this.status != 0) {
         return;
      }

      // Keys are read only in open play, and only after takeControl set order -1.
      if(this == controlled && this.team.aiMode == 0 && GameState.phase == 0 && this.order == -1) {
         this.readKeys();
      }

      if(this.pauseTicks > 0) {
         --this.pauseTicks;
      }

      int sp = this.sprinting ? this.sprintSpeed : this.speed;
      if(this.style == 1) {
         // Style 1 adds a quarter: 640 becomes 800.
         sp += sp >> 2;
      }

      switch(this.action) {
      case PASS:
      case SHOT:
         // actionTimer is 0 when a kick starts, and tick increments it before this switch. So the
         // contact comes on the first tick after the order, and the kicker stands again at timer
         // 6.
         if(this.actionTimer == CONTACT) {
            this.release();
         } else if(this.actionTimer >= CONTACT + 5) {
            this.setAction(STAND, 0);
         }
         break;
      case TACKLE:
         setVector(sp, this.facing);
         // Moves only while actionTimer is below 4, then stands still until it is done at 8.
         this.velX = this.actionTimer < 4 ? offX : 0;
         this.velY = this.actionTimer < 4 ? offY : 0;
         if(this.actionTimer >= 8) {
            this.setAction(STAND, 0);
         }
         break;
      case SLIDE:
         // Twice the sprint speed for the first ticks, then FALLEN, which holds the unit still
         // until its timer reaches 12.
         setVector(this.actionTimer < 8 ? this.sprintSpeed << 1 : 0, this.facing);
         this.velX = offX;
         this.velY = offY;
         if(this.actionTimer >= 8) {
            this.setAction(FALLEN, 0);
         }
         break;
      case DIVE:
         // Heads for (moveX, moveY) at maxSpeed for the first ticks and stands again at 20.
         setVector(this.actionTimer < 8 ? this.maxSpeed : 0, this.moveX - this.posX, this.moveY - this.posY);
         this.velX = offX;
         this.velY = offY;
         if(this.actionTimer >= 20) {
            this.setAction(STAND, 0);
         }
         break;
      case FALLEN:
         this.velX = 0;
         this.velY = 0;
         if(this.actionTimer >= 12) {
            this.setAction(STAND, 0);
         }
         break;
      case TURN:
         if(this.turnMode == 2) {
            this.walk(sp);
            if(!this.moving) {
               this.turnMode = 0;
               this.turnTarget = -1;
               this.setAction(STAND, 0);
            }
         } else if(this.facing == this.turnTarget || this.turnTarget < 0) {
            this.turnTarget = -1;
            this.setAction(STAND, 0);
         } else if((this.actionTimer & 1) == 0) {
            this.facing = this.facing + (directionDelta(this.facing, this.turnTarget) < 0 ? 7 : 1) & 7;
            this.direction = this.facing;
         }
         break;
      case CELEBRATE:
      case SCRIPT:
         if(this.scriptTicks >= 0 ? this.actionTimer >= this.scriptTicks : this.animDone) {
            this.setAction(STAND, 0);
         }
         break;
      default:
         if(this.lockState != 0) {
            // lockTarget indexes the opposing side's units. The target is refreshed every tick, so
            // the unit sprints to the rival's current spot.
            Unit rival = this.opponentTeam.units[this.lockTarget];
            this.moveTo(rival.posX, rival.posY, true);
         }

         this.walk(sp);
         if(!this.moving && this.scriptTicks == -1 && this.nextAnimation > 0) {
            // Below -1: plays until the animation ends and is not started again here.
            this.scriptTicks = -2;
            this.setAction(CELEBRATE, 0);
            this.setFrame(this.nextAnimation, true);
         }
      }

      this.animate();
   }

   // Step toward the move target at speed sp, arriving exactly.
   private void walk(int sp) {
      if(!this.moving) {
         this.velX = 0;
         this.velY = 0;
         return;
      }

      int dx = this.moveX - this.posX;
      int dy = this.moveY - this.posY;
      int d = GameCanvas.approxLength(dx, dy);
      // The last step covers exactly the remaining distance, so the unit ends on the target
      // without overshooting.
      if(d <= sp) {
         this.velX = dx;
         this.velY = dy;
         this.moving = false;
         this.finished = true;
         if(this.action == RUN) {
            this.setAction(STAND, 0);
         }
      } else {
         setVector(sp, dx, dy);
         this.velX = offX;
         this.velY = offY;
      }

      if(d != 0) {
         this.direction = directionOf(dx, dy);
      }

      // A move with the ball keeps the facing; turnMode 1 faces the ball while moving.
      if(!this.isDodging()) {
         this.facing = this.turnMode == 1 ? this.ballAngle : this.direction;
      }
   }

   // The direction the keys of the mask point to (-1: none): arrows and 2, 4, 6, 8 the odd
   // directions, 3, 9, 7, 1 the even ones.
   private static int keyDirection(int keys) {
      boolean up = (keys & 16385) != 0;
      boolean down = (keys & 65552) != 0;
      boolean left = (keys & 131136) != 0;
      boolean right = (keys & 32772) != 0;
      if(up) {
         return right ? 2 : (left ? 0 : 1);
      } else if(down) {
         return right ? 4 : (left ? 6 : 5);
      } else if(right) {
         return 3;
      } else if(left) {
         return 7;
      }

      return (keys & 2) != 0 ? 2 : ((keys & 8) != 0 ? 4 : ((keys & 32) != 0 ? 6 : ((keys & 128) != 0 ? 0 : -1)));
   }

   // In training the lesson waiting for this event goes on: a shot kicked where the shot bar
   // shows (steps 11 and 29), elsewhere a pass kicked since the lesson began (stampMs) and taken
   // by the receiver the hint showed. Step 11's shot ends it at the restart it brings
   // (GameState.startSetPiece's retry kick-off).
   private static void lessonEvent(boolean shot) {
      if(GameCanvas.rows != 6) {
         return;
      }

      if(shot && GameState.tutorialStep == 11) {
         GameState.stepAcknowledged = true;
         GameState.retryAllowed = true;
      } else if(shot == (GameState.tutorialStep == 11 || GameState.tutorialStep == 29)) {
         GameState.alive = true;
      }
   }

   // The keys move the controlled unit; fire (256) passes or tackles, 0 (1024) shoots with
   // the power charged while it is held, # (512) lobs ahead. An arrow pressed twice (the
   // canvas pairs the presses) makes the owner's move toward it, measured against the facing
   // kept in tapDirection when the first press came; letting go of the keys stops the unit
   // once, so the practice's script may move it afterwards.
   private void readKeys() {
      int dir = keyDirection(GameCanvas.displayScore);
      if(this.action == PASS || this.action == SHOT || this.action == FALLEN || this.action == SLIDE || this.isDodging()) {
         return;
      }

      if(GameCanvas.isDoublePressed(245760)) {
         int kept = tapDirection;
         // The turn is measured from the facing stored at the first press to the keys down at the
         // second. With no stored facing the turn is 0 and no move follows.
         int turn = kept < 0 ? 0 : directionDelta(kept, keyDirection(GameCanvas.hudMode));
         tapDirection = -1;
         if(owner == this && turn != 0 && Math.abs(turn) <= 2) {
            this.face(kept);
            // Turns -2 and -1 become moves 0 and 1; turns 1 and 2 become moves 2 and 3, the
            // numbering dribble expects.
            this.dribble(turn < 0 ? turn + 2 : turn + 1);
            return;
         }
      } else if(GameCanvas.isHeld(245760)) {
         tapDirection = this.facing;
      }

      if(GameCanvas.isKeyDown(1024) && owner == this) {
         ++charge;
         // Power stops at 12. On release the shot height is 13312 * charge / 12, so 6 ticks held
         // give 6656.
         shotPower = Math.min(charge, 12);
      } else if(charge > 0 && owner == this) {
         this.shoot(13312 * Math.min(charge, 12) / 12);
         charge = 0;
         shotPower = 0;
         return;
      }

      if(GameCanvas.isHeld(256)) {
         this.act();
         return;
      }

      if(GameCanvas.isHeld(512) && owner == this) {
         setVector(40960, this.facing);
         this.jumpTo(this.posX + offX, this.posY + offY, 5120);
         return;
      }

      if(dir < 0) {
         // Only the first idle tick stops the unit, so orders a practice script gives later are
         // not cancelled every frame.
         if(idleTicks++ == 0) {
            this.stop();
         }

         return;
      }

      idleTicks = 0;
      // The target is always one cell (8192) ahead, so the unit keeps running only while a key is
      // held.
      setVector(8192, dir);
      this.moveTo(this.posX + offX, this.posY + offY, GameCanvas.isKeyDown(2048));
   }

   // Animation 8 * action + facing, moved on one tick; scripted animations play as set.
   private void animate() {
      if(this.action != CELEBRATE && this.action != SCRIPT) {
         // TURN and WAIT use the standing row; action << 3 is 8 * action.
         this.setFrame(((this.action == TURN || this.action == WAIT ? STAND : this.action) << 3) + this.facing, false);
      }

      this.advanceFrame();
   }

   // A shadow under the unit; the controlled unit of the human side gets a ring.
   public void draw(Graphics graphics) {
      int x = this.screenX - GameCanvas.offsetX;
      int y = this.screenY - GameCanvas.offsetY;
      graphics.setColor(0x305020);
      graphics.fillArc(x - 6, y - 2, 12, 5, 0, 360);
      if(this == controlled) {
         graphics.setColor(0xFFFF00);
         graphics.drawArc(x - 8, y - 3, 16, 7, 0, 360);
      }
   }
}
