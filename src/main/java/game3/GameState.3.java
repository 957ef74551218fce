package game3;

public final class GameState {
   public static GameState[] sides;
   public static GameState activeSide2;
   public static GameState awayTeam;
   public int moveCount;
   public int offsetX;
   public int gap;
   private static int[][] cellValues = new int[5][4];
   public static long elapsedTicks;
   static Unit focusUnit;
   private long lastActionTime;
   public static int phase = -1;
   public static int activeSide;
   private static GameState activeBoard;
   protected static Unit activeUnit;
   public static Unit enemyFocus = null;
   public static int eventType;
   public static byte currentKey;

   /**
    * Each numbered case draws a text index from a base plus a random offset, and one chosen index
    * is not shown as text but hands over to describeStatus. For example, case 5 takes 352 to 355,
    * and 355 means a status line.
    */
   private static void buildLabel(int kind) {
      int outcome = 0;
      GameCanvas.resetAnimation();
      switch(kind) {
      case 3:
         GameCanvas.cursor2 = 356;
         GameCanvas.cursor2 += GameCanvas.randomRange(0, 1);
         if(GameCanvas.cursor2 == 357) {
            GameCanvas.errorMessage = describeStatus();
         } else {
            GameCanvas.errorMessage = GameCanvas.texts[GameCanvas.cursor2];
         }
         break;
      case 4:
         GameCanvas.cursor2 = 355;
         GameCanvas.cursor2 += GameCanvas.randomRange(0, 1);
         if(GameCanvas.cursor2 == 356) {
            GameCanvas.errorMessage = describeStatus();
         } else {
            GameCanvas.errorMessage = GameCanvas.texts[GameCanvas.cursor2];
         }
         break;
      case 5:
         GameCanvas.cursor2 = 352;
         GameCanvas.cursor2 += GameCanvas.randomRange(0, 3);
         if(GameCanvas.cursor2 == 355) {
            GameCanvas.errorMessage = describeStatus();
         } else {
            GameCanvas.errorMessage = GameCanvas.texts[GameCanvas.cursor2];
            // Only text 353 has a '-' slot, which is filled with the name of the active side.
            if(GameCanvas.cursor2 == 353) {
               GameCanvas.errorMessage = GameCanvas.replaceFirstChar(GameCanvas.errorMessage, '-', GameCanvas.itemNames[activeSide]);
            }
         }
         break;
      case 6:
         GameCanvas.cursor2 = 357;
         GameCanvas.cursor2 += GameCanvas.randomRange(0, 1);
         if(GameCanvas.cursor2 == 358) {
            GameCanvas.errorMessage = describeStatus();
         } else {
            // enemyFocus must be set before kind 6 is requested, because its side and index pick
            // the unit name.
            GameCanvas.errorMessage = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2], '~', GameCanvas.unitNames[enemyFocus.side.sideIndex][enemyFocus.index]);
         }
         break;
      case 8:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      default:
         break;
      case 7:
         GameCanvas.cursor2 = 358;
         GameCanvas.cursor2 += GameCanvas.randomRange(0, 4);
         if(GameCanvas.cursor2 == 362) {
            GameCanvas.errorMessage = describeStatus();
         } else {
            GameCanvas.errorMessage = GameCanvas.texts[GameCanvas.cursor2];
         }
         break;
      case 9:
         // picks which end-of-match text to show
         switch(GameCanvas.lastLevelCode) {
         case 1:
            outcome = 0;
            break;
         case 2:
            if(GameCanvas.isRoundOver()) {
               // When the round is over, a level draw maps to outcome 2 (score line) and a decided
               // result maps to 1 (winner named).
               outcome = activeSide2.moveCount == awayTeam.moveCount?2:1;
            } else {
               outcome = 3;
            }
            break;
         case 3:
            outcome = 4;
            break;
         case 4:
            if(GameCanvas.isRoundOver()) {
               outcome = activeSide2.moveCount == awayTeam.moveCount?2:1;
            } else {
               outcome = 5;
            }
            break;
         case 99:
            outcome = activeSide2.moveCount == awayTeam.moveCount?2:6;
            break;
         case 100:
            outcome = 7;
         }

         // The end-of-match texts start at 377, and outcome 0 to 7 is added to that base.
         GameCanvas.cursor2 = 377;
         if(outcome == 1 || outcome == 6) {
            // The winner is the side with more moves: index 0 if activeSide2 leads, otherwise 1.
            GameCanvas.errorMessage = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2 + outcome], '~', GameCanvas.itemNames[activeSide2.moveCount > awayTeam.moveCount?0:1]);
         }

         if(outcome == 0 || outcome == 2) {
            GameCanvas.errorMessage = GameCanvas.replaceFirstChar(GameCanvas.replaceFirstChar(GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2 + outcome], '~', GameCanvas.itemNames[0]), '*', GameCanvas.itemNames[1]), '#', "" + activeSide2.moveCount + "-" + awayTeam.moveCount);
         }

         if(outcome == 3 || outcome == 4 || outcome == 5) {
            GameCanvas.errorMessage = GameCanvas.texts[GameCanvas.cursor2 + outcome];
         }

         if(outcome == 7) {
            // This names the trailing side, which is the opposite choice from outcomes 1 and 6.
            GameCanvas.errorMessage = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2 + outcome], '~', GameCanvas.itemNames[activeSide2.moveCount < awayTeam.moveCount?0:1]);
         }
         break;
      case 15:
         GameCanvas.cursor2 = 350;
         GameCanvas.cursor2 += GameCanvas.randomRange(0, 1);
         if(GameCanvas.cursor2 == 350) {
            int textIndex = 348;
            textIndex += GameCanvas.randomRange(0, 1);
            // The '#' slot gets one of texts 348 or 349, and the '~' slot gets a text chosen by
            // difficulty3 plus one when isAltSprite is set.
            GameCanvas.errorMessage = GameCanvas.replaceFirstChar(GameCanvas.texts[350], '#', GameCanvas.texts[textIndex]);
            int baseIndex = 140;
            GameCanvas.errorMessage = GameCanvas.replaceFirstChar(GameCanvas.errorMessage, '~', GameCanvas.texts[baseIndex + GameCanvas.difficulty3 + (GameCanvas.isAltSprite?1:0)]);
            // These two calls run in order so that the first '*' gets side 0 and the second gets
            // side 1.
            GameCanvas.errorMessage = GameCanvas.replaceFirstChar(GameCanvas.errorMessage, '*', GameCanvas.itemNames[0]);
            GameCanvas.errorMessage = GameCanvas.replaceFirstChar(GameCanvas.errorMessage, '*', GameCanvas.itemNames[1]);
         } else {
            GameCanvas.errorMessage = GameCanvas.replaceFirstChar(GameCanvas.texts[351], '-', GameCanvas.itemNames[0]);
            GameCanvas.errorMessage = GameCanvas.replaceFirstChar(GameCanvas.errorMessage, '*', GameCanvas.itemNames[1]);
         }
      }

      // Kind 15 keeps cursor2 at 350 or 351 afterwards, while every other kind leaves it at -1.
      if(kind != 15) {
         GameCanvas.cursor2 = -1;
      }

   }

   /**
    * This sets cursor2 as a side effect, and buildLabel later resets it except for kind 15.
    */
   private static String describeStatus() {
      String text;
      if(GameCanvas.randomRange(0, 1) == 0) {
         if(awayTeam.moveCount - activeSide2.moveCount > 2 && activeSide2.moveCount - awayTeam.moveCount > 2) {
            GameCanvas.cursor2 = 388;
            GameCanvas.cursor2 += GameCanvas.randomRange(0, 6);
            if(GameCanvas.cursor2 == 388) {
               text = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2], '*', GameCanvas.itemNames[awayTeam.moveCount < activeSide2.moveCount?1:0]);
            } else if(GameCanvas.cursor2 <= 390) {
               text = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2], '~', GameCanvas.itemNames[awayTeam.moveCount < activeSide2.moveCount?0:1]);
            } else {
               text = GameCanvas.texts[GameCanvas.cursor2];
            }
         } else {
            GameCanvas.cursor2 = 385;
            if(awayTeam.moveCount != activeSide2.moveCount) {
               text = GameCanvas.replaceFirstChar(GameCanvas.texts[385], '~', GameCanvas.itemNames[awayTeam.moveCount < activeSide2.moveCount?1:0]);
            } else {
               // With the moves level, the text is 386 or 387 instead of 385, which names a
               // leader.
               GameCanvas.cursor2 += GameCanvas.randomRange(1, 2);
               text = GameCanvas.texts[GameCanvas.cursor2];
            }
         }
      } else {
         GameCanvas.cursor2 = 395;
         GameCanvas.cursor2 += awayTeam.moveCount != activeSide2.moveCount?GameCanvas.randomRange(0, 1):0;
         if(GameCanvas.cursor2 == 396) {
            text = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2], '*', GameCanvas.itemNames[awayTeam.moveCount < activeSide2.moveCount?0:1]);
            // The '~' slot gets entry 0 of the leading side's hitCounts.
            text = GameCanvas.replaceFirstChar(text, '~', "" + GameCanvas.hitCounts[awayTeam.moveCount < activeSide2.moveCount?0:1][0]);
         } else {
            int side = GameCanvas.randomRange(0, 1);
            text = GameCanvas.replaceFirstChar(GameCanvas.texts[GameCanvas.cursor2], '~', GameCanvas.itemNames[side]);
            // percentage, guarded against a zero total
            text = GameCanvas.replaceFirstChar(text, '*', "" + (GameCanvas.hitCounts[side][10] == 0?0:100 * GameCanvas.hitCounts[side][8] / GameCanvas.hitCounts[side][10]));
         }
      }

      return text;
   }

   /**
    * Each side has exactly 11 units. In phase 1, unit 0 of each side keeps its state and is not
    * refreshed, but its speeds are still zeroed.
    */
   public static void resetUnits() {
      for (int i = 0; i < 11; i++) {
         if (i != 0 || phase != 1) {
            activeSide2.units[i].refresh(true);
            awayTeam.units[i].refresh(true);
         }
         activeSide2.units[i].speedX = 0;
         activeSide2.units[i].speedY = 0;
         activeSide2.units[i].speedZ = 0;
         awayTeam.units[i].speedX = 0;
         awayTeam.units[i].speedY = 0;
         awayTeam.units[i].speedZ = 0;
      }
   }

   /**
    * '+' binds tighter than '<<', so the active side scales (rawLevel+16) by 4/5 and the other
    * side by 2/3. For rawLevel 4 that gives 80/5-16 = 0 and 40/3-16 = -3.
    */
   private static int calcLabel(Unit unit) {
      int level;
      if(activeSide == unit.side.sideIndex) {
         level = (unit.rawLevel + 16 << 2) / 5 - 16;
      } else {
         level = (unit.rawLevel + 16 << 1) / 3 - 16;
      }

      // Locked units are never placed below -11.
      if(unit.locked != 0 && level < -11) {
         level = -11;
      }

      // The result is always at most -1, and it is pulled back to -3 when the lane is between -2
      // and 2.
      if(level > -3 && unit.lane > -3 && unit.lane < 3) {
         level = -3;
      } else if(level > -1) {
         level = -1;
      }

      return unit.side.toWorld(level);
   }

   public static void reinitialize() {
      for(int side = 0; side < 2; ++side) {
         for(int slot = 0; slot < 11; ++slot) {
            Unit unit = sides[side].units[slot];
            if(unit.marked) {
               unit.marked = false;
            }

            sides[side].engaged[slot] = false;
            unit.prevSlot = -1;
            unit.prevSide = -1;
            // In game mode 2, only unit 0 of side 1 is placed. The rest of side 1 stays at the
            // origin.
            if(GameCanvas.gameMode != 2 || side != 1 || slot == 0) {
               unit.posX = calcLabel(unit);
               unit.posY = sides[side].toWorld(unit.lane);
               unit.posZ = 0;
               // mode 6 places units on fixed spots depending on the current key
               if(GameCanvas.gameMode == 6) {
                  if(currentKey == 1) {
                     if(side == 1 && slot != 0 && slot != 10 && slot != 9 && slot != 8 || side == 0 && slot != 10) {
                        unit.blocked = 1;
                     } else {
                        unit.blocked = 0;
                        if(side == 1) {
                           if(slot == 10) {
                              unit.posX = 17920;
                              unit.posY = 0;
                           } else if(slot == 9) {
                              unit.posX = 46080;
                              unit.posY = 0;
                           } else if(slot == 8) {
                              unit.posX = 76800;
                              unit.posY = 0;
                           }
                        } else {
                           unit.posY = 0;
                           unit.posX = 0;
                        }
                     }
                  } else if(currentKey == 2) {
                     // For key 2, side-0 units other than 9 and 10 and side-1 units other than 0
                     // are blocked. Of the rest, only side-0 slot 9 is moved.
                     if((side != 1 || slot == 0) && (side != 0 || slot == 9 || slot == 10)) {
                        if(side == 0 && slot == 9) {
                           unit.blocked = 0;
                           if(eventType == 16) {
                              unit.posX = 12800;
                              unit.posY = -10240;
                           } else if(eventType != 14 && eventType != 31) {
                              unit.posX = 106496;
                              unit.posY = 7680;
                           } else {
                              unit.posX = 28160;
                              unit.posY = -10240;
                           }
                        }
                     } else {
                        unit.blocked = 1;
                     }
                  } else if(currentKey == 3) {
                     if(side == 0 && slot == 9) {
                        unit.posX = 109056;
                        unit.posY = 0;
                     }

                     if(side == 0 && slot == 8) {
                        unit.posX = 114176;
                        unit.posY = 80896;
                        unit.blocked = 0;
                     }
                  } else if(currentKey == 4) {
                     if(side == 1 && (slot == 9 || slot == 0)) {
                        if(slot == 9) {
                           unit.posX = 0;
                           unit.posY = 0;
                        }
                     } else if(side == 0) {
                        if(slot == 10) {
                           unit.posX = 12800;
                           unit.posY = -10240;
                        } else if(slot == 9) {
                           unit.posX = 12800;
                           unit.posY = 10240;
                        } else if(slot == 8) {
                           unit.posX = -12800;
                           unit.posY = -10240;
                        }
                     } else {
                        unit.blocked = 1;
                     }
                  } else {
                     // For any other key, every unit is unblocked.
                     if(eventType == 33) {
                        if(side == 0 && slot == 9) {
                           unit.posX = -10240;
                           unit.posY = 2560;
                        } else {
                           unit.posX = 102400;
                           unit.posY = 0;
                        }
                     }

                     unit.blocked = 0;
                  }
               }
            } else {
               unit.posX = 0;
               unit.posY = 0;
               unit.posZ = 0;
            }

            // Side 0 faces 2 and side 1 faces 6, whatever the mode.
            unit.facing = side == 0?2:6;
         }
      }

      // This runs after positioning, so the placed units start with zero speed.
      resetUnits();
      activeSide2.clearTrail();
      awayTeam.clearTrail();
      if(Unit.pending != null) {
         Unit.pending.drawHeader();
      }

      Unit.hovered = null;
      Unit.resetAll();
      focusUnit = null;
      Car.autoPlay = false;
      activeSide2.energy = 0;
      awayTeam.energy = 0;
   }

   /**
    * This walks from 'from' toward 'to' by 'step' and never tests 'to' itself. It returns -1 when
    * no unblocked unit is found, and 'step' must land exactly on 'to' or the loop does not stop
    * there.
    */
   private static int findFreeUnit(int side, int from, int to, int step) {
      for(; from != to; from += step) {
         if(sides[side].units[from].blocked == 0) {
            return from;
         }
      }

      return -1;
   }

   public static void applyActiveUnit() {
      GameCanvas.drawLabel(activeUnit, false);
      if(activeBoard.aiMode == 0) {
         if(focusUnit != null) {
            GameCanvas.drawLabel(focusUnit, false);
         }
      } else {
         Unit unit = activeUnit;
         int side = activeSide;
         int index = unit.index;
         // This scans downward from the slot below the active unit, stopping before slot 0.
         GameCanvas.drawLabel(activeUnit.side.units[findFreeUnit(side, index - 1, 0, -1)], false);
      }

   }
}
