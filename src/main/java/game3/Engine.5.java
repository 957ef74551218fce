package game3;

// This file shows part 8 of 9 of one long class. The other parts hold the remaining members, so a member
// that looks unused, unassigned or undeclared here may be used, assigned or declared there.
// Members used here but declared in other parts:
//   public static void limitStep(int i, int i1, int i2, int s, int t)
//   private boolean tryPlace(int i, int i1, int i2, boolean z)
//   private int toWorld(int i)
//   private int toWorldJitter(int i)
//   public final int toGrid(int i)
//   private static int findFreeUnit(int i, int i1, int i2, int i3)
//   private static int computeVolume(Unit f1)
//   public static void beginTransition(int aw)
public final class Engine {
   public static Engine[] sides;
   public static Engine activeSide2;
   public static Engine awayTeam;
   private Engine opponent;
   public static int animPhase;
   public boolean facingLeft;
   public static int STATE_IDLE = 0;
   public static int STATE_ACTIVE = 1;
   public int moveCount;
   public Unit[] units = new Unit[11];
   public Unit ball;
   public int sideIndex;
   public int aiMode;
   public int direction = -1;
   public int score;
   public int shotCount;
   public int foulCount;
   public int markedIndex = -1;
   public int formation;
   public int tactic;
   public static int matchTime;
   private byte[] tileFlags = new byte[693];
   private byte[] bounds = new byte[44];
   public static int resultX;
   public static int pendingCount;
   public boolean[] engaged = new boolean[11];
   private boolean paused;
   public static int frameCount;
   private int facing;
   private static int[][] offsets = new int[5][3];
   private static int bestMove;
   private static int[] bonusValues = new int[10];
   private static boolean replayPending;
   static Unit focusUnit;
   public static int shotPower;
   protected int[] cellStates = new int[176];
   private int[] commandWaits = new int[11];
   public static int phase = -1;
   public static int activeSide;
   private static Engine activeBoard;
   public static int activeSlot;
   protected static Unit activeUnit;
   private static int aimTargetX;
   private static int aimTargetY;
   public static int aimMode;
   public static boolean animating;
   public static boolean autoPlay = false;
   private static Unit forcedTarget = null;
   public static boolean aimLocked;
   public static Unit activeUnit2;
   public static boolean autoPlay2 = false;
   public static boolean inMenu;
   private int attackPriority = 0;
   private int commandKind = 0;
   private int pendingX;
   private int pendingY;
   private int aimY;
   public static Unit enemyFocus = null;
   public static Unit centerPiece = null;
   private static boolean isInitialized;
   public int energy;
   public static boolean showNames;
   public static boolean showRadar;
   public static byte currentKey;
   public static boolean debugMode = false;
   public static boolean inCombat = false;
   public static boolean alive;

   public static boolean isFirstSideReady() {
      if (activeSide == 0 && phase == 7) {
         return activeUnit != null && activeUnit.isReady();
      } else {
         return false;
      }
   }

   public static boolean canAttackNow() {
      // Attacking requires the aim target to lie in the half matching the side: positive x when
      // activeSide equals animPhase, negative otherwise. aimMode must also be 5..10.
      if (phase == 7
         && (activeSide == animPhase && aimTargetX > 0 || activeSide != animPhase && aimTargetX < 0)
         && activeUnit != null
         && activeUnit.isReady()
         && aimMode >= 5
         && aimMode < 11) {
         return true;
      }
      return false;
   }

   // Distance from the aim target to the opposing end, scaled down by 8 bits.
   public static int goalDistance() {
      return Game.distance(((1 - activeSide == animPhase ? -520 : 520) << 8) - aimTargetX, 0 - aimTargetY) >> 8;
   }

   private static void resetBattleState() {
      aimLocked = false;
      inMenu = false;
      autoPlay2 = false;
      Unit.idleTicks = 0;
      aimMode = 16;
      beginTransition(5);
   }

   private static void prepareNextUnit() {
      int slot;
      // If the first lookup yields -1, a second lookup is made with the bounds around activeSlot
      // swapped.
      if ((slot = findFreeUnit(activeSide, 10, activeSlot, -1)) == -1) {
         slot = findFreeUnit(activeSide, activeSlot - 1, 1, -1);
      }

      activeUnit2 = activeSide2.units[slot];
      int dir;
      // This turns a quarter turn (2 of 8 directions) toward the side aimTargetY lies on. A result
      // that is not exactly 2 or 6 snaps to 4 (for 3..5) or 0 (for 7, 0, 1). For example,
      // facingDir 0 with aimTargetY <= 0 gives (0 - 2) & 7 = 6, while facingDir 7 with aimTargetY
      // > 0 gives 9 & 7 = 1, which snaps to 0.
      if ((dir = activeUnit.facingDir + (aimTargetY > 0 ? 2 : -2) & 7) != 2 && dir != 6) {
         if (dir > 2 && dir < 6) {
            dir = 4;
         } else {
            dir = 0;
         }
      }

      Unit.setOrientation(2048, dir);
      activeUnit2.posX = aimTargetX + Unit.spawnOffsetX;
      activeUnit2.posY = aimTargetY + Unit.spawnOffsetY;
      Actor actor = activeUnit2;
      // Velocity is zeroed so the placed unit starts still at its spawn point.
      activeUnit2.velY = 0;
      actor.velX = 0;
      // The spawned unit faces the opposite way, e.g. dir 2 gives 6 and dir 0 gives 4.
      activeUnit2.lastFacing = activeUnit2.facingDir = dir + 4 & 7;
      activeUnit2.resetFrame(0);
   }

   private static void startBattle() {
      if (phase != 7 && phase != 6) {
         if (phase == 5) {
            Game.cameraOffX = awayTeam.facingLeft ? -106496 : 106496;
            Game.cameraScale = 256;
         }
      } else {
         // In phases 6 and 7 the camera moves at most 40 toward the goal end from the aim target.
         // Phase 5 uses a fixed offset of 416 shifted by 8, mirrored by awayTeam.facingLeft.
         limitStep(40, (1 - activeSide == animPhase ? -520 : 520) << 8, 0, aimTargetX, aimTargetY);
         Game.cameraOffX = resultX;
         Game.cameraScale = pendingCount;
         inMenu = true;
      }

      focusUnit = null;
      aimLocked = false;
      Actor.sharedActor.setFrame(39, false);
      Actor.sharedActor.looping = true;
      aimMode = 15;
      Game.pendingView = true;
      Game.drawSprite(Game.cameraOffX, Game.cameraScale, 0);
      // The pending view point is raised to at least 120 and 160.
      Game.pendingX = Math.max(120, Game.level);
      Game.pendingY = Math.max(160, Game.bonusTimer2);
      Game.moveTo(false, Game.pendingX, Game.pendingY, 24, -1);
   }

   private static void setStage(int stage) {
      aimMode = stage;
      switch (aimMode) {
         case 7:
            Game.moveTo(false, activeUnit.screenX, activeUnit.screenY, 48, activeUnit.facingDir);
            break;
         case 8:
            if (activeBoard.facingLeft) {
               Game.moveTo(false, 2127, 626, 24, -1);
            } else {
               Game.moveTo(false, 645, 1130, 24, -1);
            }
            break;
         case 9:
            Unit.actionPhase = 3;
            Unit.actionStep = 0;
            aimLocked = true;
            break;
         case 10:
            // The step chosen depends on the current action phase. Any phase other than 2, 3 or 7
            // keeps its step.
            if (Unit.actionPhase == 2) {
               Unit.actionStep = 4;
            } else if (Unit.actionPhase == 3) {
               Unit.actionStep = 1;
            } else if (Unit.actionPhase == 7) {
               Unit.actionStep = 1;
            }
            break;
         default:
            break;
         case 11:
         case 13:
            Game.resetCamera();
            Game.updateCamera(true);
      }
   }

   private static void animateUnits(int steps) {
      // Level 99 only repositions the opponent's ball unit, to 135168 (528 shifted by 8), and
      // leaves every other unit where it is.
      if (Game.lastLevelCode == 99) {
         Unit target;
         (target = activeBoard.opponent.ball).posX = 135168;
         target.posY = 0;
         target.facingDir = 6;
      } else {
         for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 11; index++) {
               Actor actor = sides[side].units[index];
               // Unit 0, or a step count of 0, snaps straight to the target. The others advance by
               // at most steps per call, with limitStep returning the new position in resultX and
               // pendingCount.
               if (index == 0 || steps == 0) {
                  actor.posX = actor.targetX;
                  actor.posY = actor.targetY;
               } else {
                  limitStep(steps, actor.posX, actor.posY, actor.targetX, actor.targetY);
                  actor.posX = resultX;
                  actor.posY = pendingCount;
               }
            }
         }
      }
   }

   private void updateStates() {
      this.paused = false;
      // The whole 693-byte template is copied over tileFlags on every call, discarding any marks
      // left from the previous update.
      System.arraycopy(Game.tileTemplate, 0, this.tileFlags, 0, 693);

      // Every unit is first marked 19. Later steps overwrite only the units they handle, so 19
      // means "not yet given a role" in the placement loop below.
      for (int i = 0; i < 11; i++) {
         this.units[i].animState = 19;
      }

      switch (phase) {
         case 1:
         case 9:
            // Phase 9 does the setup only under autoPlay. Otherwise every unit gets state 24 and
            // drifts 12 along its facing.
            if (phase != 9 || autoPlay) {
               // In phase 1 only the side opposite activeSide sets up. In phase 9 the side that
               // sets up is side 0 when the player is ahead, otherwise side 1.
               if (1 - activeSide == this.sideIndex && phase == 1 || (Game.isPlayerAhead() && this.sideIndex == 0 || !Game.isPlayerAhead() && this.sideIndex == 1) && phase == 9) {
                  boolean quickRestart = false;
                  int baseGridY;
                  int gridX;
                  if (autoPlay) {
                     Actor.ballActor.posX = animPhase == activeSide2.sideIndex ? 25600 : -25600;
                     Actor.ballActor.posY = -87296;
                     Actor.ballActor.setFrame(6, true);
                     Actor.ballActor.looping = true;
                     gridX = this.toGrid(Actor.ballActor.posX);
                     baseGridY = this.toGrid(Actor.ballActor.posY);
                  } else {
                     // A quick restart happens only when the away team is active and activeSide2
                     // is exactly one move ahead of it. isInitialized stays set after this.
                     if (activeSide == awayTeam.sideIndex && activeSide2.moveCount == awayTeam.moveCount + 1) {
                        quickRestart = true;
                        isInitialized = true;
                     }

                     if (quickRestart) {
                        Actor.ballActor.posX = animPhase == activeSide2.sideIndex ? 25600 : -25600;
                        Actor.ballActor.setFrame(7, true);
                        Actor.ballActor.looping = true;
                        gridX = this.toGrid(Actor.ballActor.posX);
                        baseGridY = this.toGrid(Actor.ballActor.posY) + 2;
                     } else {
                        gridX = 16;
                        baseGridY = Game.randomRange(0, 1) == 0 ? 10 : -10;
                     }
                  }

                  int gridY = baseGridY;
                  // autoPlay gives 2 and a quick restart gives 17. Otherwise the value is 2 when
                  // randomRange(0,9) is below 6, else 16.
                  this.attackPriority = autoPlay
                     ? 2
                     : (quickRestart ? 17 : (Game.randomRange(0, 9) < 6 ? 2 : 16));
                  Unit receiver = null;
                  if (autoPlay) {
                     receiver = forcedTarget;
                  } else if (Unit.closestUnit != null && Unit.closestUnit.side.sideIndex == 1 - activeSide) {
                     receiver = Unit.closestUnit;
                  }

                  if (receiver == null) {
                     this.commandKind = 0;
                     Game.followActor(false, this.opponent.ball);
                  } else {
                     if (isInitialized) {
                        this.commandKind = 5;
                        this.pendingX = 0;
                     } else if (Game.randomRange(0, 9) < 6) {
                        this.commandKind = Game.randomRange(0, 2);
                        this.pendingX = 1;
                     } else {
                        this.commandKind = Game.randomRange(3, 4);
                        this.pendingX = 1;
                        // This pulls both grid coordinates toward zero, e.g. gridX 16 becomes 13
                        // and gridY -10 becomes -6. A coordinate of exactly zero moves away
                        // instead, to 3 or 4.
                        gridX -= gridX > 0 ? 3 : -3;
                        gridY -= gridY > 0 ? 4 : -4;
                     }

                     Game.drawSprite(Actor.player.posX, Actor.player.posY, 0);
                     Game.focusOn(receiver, Game.cameraX2 + 120, Game.cameraY2 + 160);
                     receiver.animState = 20;
                     this.tryPlace(receiver.unitIndex, gridX, gridY, false);
                     if (isInitialized) {
                        if (quickRestart) {
                           receiver.targetX = Actor.ballActor.posX;
                           // The receiver stands 2560 (10 shifted by 8) past the ball in y.
                           receiver.targetY = Actor.ballActor.posY + 2560;
                        } else {
                           receiver.targetX = this.toWorldJitter(gridX);
                           receiver.targetY = this.toWorldJitter(gridY);
                        }

                        receiver.facingDir = Unit.angleTo(Actor.ballActor.posX - receiver.posX, Actor.ballActor.posY - receiver.posY);
                     }
                  }

                  this.pendingY = this.toWorld(gridX);
                  this.aimY = this.toWorld(gridY);
                  int placed = 0;

                  for (int idx = 0; idx < 11; idx++) {
                     if (this.units[idx].animState == 19) {
                        boolean eligible = false;
                        if (phase == 9) {
                           if (Game.lastLevelCode == 99) {
                              eligible = idx % 3 == 0 ? true : false;
                           } else {
                              // forcedTarget is dereferenced here, so it has to be set whenever
                              // phase 9 reaches this point outside level 99. A unit at posX 0, or
                              // a target at posX 0, is never eligible.
                              eligible = forcedTarget.posX > 0 && this.units[idx].posX > 0
                                    || forcedTarget.posX < 0 && this.units[idx].posX < 0
                                 ? true
                                 : false;
                           }
                        } else if (!quickRestart && this.toGrid(this.units[idx].posX) > 8) {
                           eligible = this.toGrid(this.units[idx].posX) > 8 ? true : false;
                        } else if (quickRestart) {
                           eligible = true;
                        }

                        if (eligible) {
                           if (quickRestart && receiver != null) {
                              if (idx > 1 && placed < 6) {
                                 this.units[idx].animState = 21;
                                 // The first two helpers stand in a row 2560 above the receiver,
                                 // at x offsets -10 and +10 (shifted by 8). The next four stand at
                                 // x offsets -30, -10, 10 and 30. Their y offset is +20, except
                                 // the outer two (placed 2 and 5), which use +2. Units 0 and 1 are
                                 // never used, and at most six are arranged.
                                 if (placed < 2) {
                                    this.units[idx].targetY = receiver.targetY - 2560;
                                    this.units[idx].targetX = receiver.targetX + (placed * 20 - 10 << 8);
                                 } else {
                                    this.units[idx].targetY = receiver.targetY + (20 - (placed == 2 || placed == 5 ? 18 : 0) << 8);
                                    this.units[idx].targetX = receiver.targetX + ((placed - 2) * 20 - 30 << 8);
                                 }

                                 placed++;
                              }
                           } else {
                              this.units[idx].animState = 21;
                              this.tryPlace(idx, gridX, gridY, false);
                           }
                        }
                     }
                  }
               } else {
                  for (int i = 0; i < 11; i++) {
                     this.units[i].animState = 22;
                  }
               }
            } else {
               if (Actor.player.velX == 0 && Actor.player.velY == 0) {
                  Game.moveTo(false, 1392, 880, 1, -1);
               }

               for (int i = 0; i < 11; i++) {
                  this.units[i].animState = 24;
                  this.units[i].moveX = -1;
                  this.units[i].moveY = this.facingLeft ? -12 : 12;
               }
            }
            break;
         case 6:
            // enemyFocus is dereferenced unchecked, so it has to be set in phase 6.
            if (enemyFocus.side.sideIndex == this.sideIndex) {
               enemyFocus.animState = 33;
            }
            break;
         case 7:
            if (aimMode == 0 && centerPiece != null && centerPiece.side.sideIndex == this.sideIndex) {
               centerPiece.animState = 26;
            }
            break;
         case 8:
            if (Game.lastLevelCode == 99) {
               if (animating) {
                  if (this.sideIndex == 1 - activeSide) {
                     this.commandKind = 0;
                     this.units[activeSlot].moveX = 0;
                     this.units[activeSlot].moveY = 0;
                     this.units[activeSlot].animState = 31;
                     Game.followActor(true, this.units[activeSlot]);
                  } else {
                     this.ball.animState = 22;
                  }
               } else if (this.sideIndex == 1 - activeSide && activeSlot != 0) {
                  this.units[activeSlot].animState = 32;
                  Game.drawSprite(106496, 0, 0);
                  Game.moveTo(true, Game.level, Game.bonusTimer2, 0, -1);
               }
            } else if (aimMode == 0 && centerPiece != null && centerPiece.side.sideIndex == this.sideIndex) {
               centerPiece.animState = 26;
            }
            break;
         case 15:
            for (int i = 0; i < 11; i++) {
               this.units[i].animState = 25;
            }
            break;
         case 16:
            for (int i = 0; i < 11; i++) {
               this.units[i].animState = 27;
            }

            Game.moveTo(false, 2215, 762, 2, -1);
            break;
         case 17:
            for (int i = 0; i < 11; i++) {
               this.units[i].animState = 27;
            }

            if (Game.difficulty3 == 0) {
               Game.moveTo(false, 1020, 697, 2, -1);
            }
      }

      // engaged is only ever set true here, never cleared. A unit is flagged when its state
      // differs from prevAnimState.
      for (int i = 0; i < 11; i++) {
         if (this.units[i].prevAnimState != this.units[i].animState) {
            this.engaged[i] = true;
         }
      }
   }

   public static boolean isEngageable(Unit unit) {
      if (Game.gameMode != 2 && Game.gameMode != 6) {
         // closestUnit is dereferenced once unit is known to be non-null, so it has to be set in
         // phase 0.
         if (phase == 0
            && unit != null
            && Actor.raceMode != 2
            && Actor.raceMode != 9
            && Actor.raceMode != 3
            && Unit.closestUnit.side.sideIndex == unit.side.sideIndex) {
            // The unit must be more than 1024 beyond closestUnit in its attacking direction, must
            // not be fallen, and must be in the far half (posX 0 counts as far). It must also be
            // level with or past every standing opponent from index 1 to 10; index 0 is not
            // checked. Ties do not disqualify.
            if (unit.side.facingLeft ? unit.posX < Unit.closestUnit.posX + 1024 : unit.posX > Unit.closestUnit.posX - 1024) {
               return false;
            } else if (unit.fallen != 0) {
               return false;
            } else {
               int otherSide = 1 - unit.side.sideIndex;
               if (unit.side.facingLeft) {
                  if (unit.posX < 0) {
                     return false;
                  }

                  for (int i = 1; i < 11; i++) {
                     if (sides[otherSide].units[i].fallen == 0 && unit.posX < sides[otherSide].units[i].posX) {
                        return false;
                     }
                  }
               } else {
                  if (unit.posX > 0) {
                     return false;
                  }

                  for (int i = 1; i < 11; i++) {
                     if (sides[otherSide].units[i].fallen == 0 && unit.posX > sides[otherSide].units[i].posX) {
                        return false;
                     }
                  }
               }

               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public static void initUnitPositions() {
      for (int side = 0; side < 2; side++) {
         for (int index = 0; index < 11; index++) {
            Unit current;
            Unit unit = current = sides[side].units[index];
            // Position and target are set to the same value, so animateUnits has nothing to
            // interpolate right after this.
            current.posX = current.targetX = computeVolume(current);
            unit.posY = unit.targetY = sides[side].toWorld(unit.slotIndex);
            unit.posZ = 0;
         }
      }
   }

   public final void addEnergy(int amount) {
      this.energy += amount;
      // Energy is capped at 110, e.g. 100 + 25 gives 110. The status text refreshes only when
      // aiMode is 0.
      if (this.energy > 110) {
         this.energy = 110;
      }

      if (this.aiMode == 0) {
         Game.setStatusText(Game.errorMessage2);
      }
   }

   public final void removeEnergy(int amount) {
      this.energy -= amount;
      // Energy never goes below 0, e.g. 5 - 8 gives 0.
      if (this.energy < 0) {
         this.energy = 0;
      }

      if (this.aiMode == 0) {
         Game.setStatusText(Game.errorMessage2);
      }
   }
}
