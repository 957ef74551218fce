package game3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static int keyFlags;
   public static int keyPressedFlags;
   public static long frameTime = 0L;
   private static long lastFrameTime = 0L;
   public static int frameStep = 1;
   private static int playCount = 0;
   private static int[][] layoutTable;
   private static int[] intBuffer;
   private static int[] valueBuffer;
   private static Actor loadedActor;
   private static short[][] teamGrid;
   private static int tileRow;
   private static int tileCol;
   private static int columnBase;
   private static int blockRow;
   private static int rangeMin;
   private static int maxCol;
   private static int[] scratch = new int[4];
   public static int screen;
   public static int startScreen = 101;
   private static boolean completed;
   private static boolean completionShown;
   private static int roundPhase;
   private static boolean tablePhase;
   private static int menuOffset;
   private static int competitionType;
   private static int menuScroll = 0;
   private static Image backgroundImage;
   private static Image panelImage;
   private static Image logoImage;
   private static Image arrowImage;
   private static Image ballImage;
   private static Image fieldImage;
   public static int mainMenuChoice = 0;
   private static boolean firstEntry = true;
   private static boolean altColumn = false;
   private static boolean tournamentActive = false;
   private static int idleScreen = 101;
   private static int swapSource = -1;
   private static int rosterScroll;
   private static boolean showHelp;
   public static int selectedItem = -1;
   public static byte[] lineupOrder;
   public static byte[] choiceIndices;
   public static byte[] baseCounts = {3, 3};
   public static byte[] countsB = {3, 3};
   private static byte[] extraState = new byte[6];
   private static byte[] initialRecord;
   private static int scrollX = 0;
   private static boolean knockoutPhase = false;
   private static int highlightIndex = -1;
   private static int scrollY;
   private static int scrollLimit;
   private static int hintTimer = 0;
   private static int blinkTimer = 0;
   private static boolean menuOpen = false;
   private static int animTick;
   private static int tickerStart;
   private static int tickerPos = 0;
   private static boolean tickerReset;
   private static int resultCount = 0;
   private static byte[][][] tileData;
   private static int[] animKey = new int[1];
   private static int resultScroll = 0;
   private static int cycleIndex = 0;
   private static boolean menuConfirmed;
   private static int cursor;
   private static int focusSlot;
   private static int focusIndex;
   private static int listScroll;
   private static int durationIndex = 1;
   private static int currentPlayer = 0;
   private static int[] cardIndexes = new int[2];
   static boolean quickMatch = false;
   private static int venueChoice = 0;
   private static int kitChoice;
   private static int difficultyLevel = 2;
   public static int attackLevel = 5;
   public static int defenseLevel = 5;
   private static boolean inGame = false;
   private static boolean matchFinished = false;
   private static int confirmAction = 0;
   public static int formationIndex = 0;
   private static boolean needsRepaint = false;
   private static int offsetX = -4;
   private static int offsetY = 8;
   public static int timerValue;
   private static long musicStartTime = 0L;
   private static Image titleImage;
   static int weatherType = 3;
   private static int groundType = 2;
   static int windLevel = 3;
   static int lightingType = 4;
   static int colorSetting = 5;
   public static boolean radarOn = true;
   private static boolean namesOn = true;
   private static boolean replaysOn = true;
   private static boolean stopped;
   private static long[] timestamps;
   public static int matchMode;
   private static boolean loaded;
   private static int formationCount;
   private static byte[] teamRatings;
   private static byte[] kitColors;
   private static boolean soundEnabled;
   public static int remainingChanges;
   private static byte[] matchDurations;
   private static int durationMs;
   private static boolean extraTimeEnabled;
   private static boolean penaltiesEnabled;
   private static byte[][] teamStats;
   private static short[] bracket;
   private static byte[] bracketOffsets;
   private static short[] roundSizes;
   private static short[] slotTeams;
   private static byte[] aiTendencies;
   private static int round;
   private static int viewPage;
   private static int playerSlot;
   private static int opponentSlot;
   private static short[] pairs;
   private static int fixtureCount;
   private static byte lastResult;
   private static boolean eliminated;
   private static int teamCount;
   private static int competitionMode;
   private static boolean editingSlots;
   private static boolean swapMode;
   private static boolean statsVisible;
   private static int statsPage;
   private static int filledCount;
   private static int cupVariant;
   private static int leagueSizeIndex;
   private static int tournamentId;
   private static boolean secondLeg;
   private static final int[] leagueSizes;
   public static boolean homeFirst;
   private static boolean savedGameExists;
   private static byte[][] schedule;
   private static byte[] playoffSlots;
   private static int playoffMode;
   private static byte[] teamRecords;
   private static int lastTournament;
   private static byte[] trophies;
   private static int scenario;
   private static int scenarioVariants;
   private static int scenarioSide;
   private static boolean hasVariants;
   public static boolean scenarioMode;
   private static int tutorialFlag;
   private static final int[] scenarioData;
   private static int scenarioTimer;

   /**
    * Dispatches one frame of key input by the current screen id. Each branch reads the held-key
    * mask through isHeld, and most either move a cursor or switch screens and then return. Its job
    * is to update state; the repaint is asked for through needsRepaint.
    */
   private static void handleInput() {
      switch (screen) {
         case 1:
            if (isHeld(4096)) {
               setScreen2(101);
               return;
            }
            if (isHeld(8448)) {
               shutdown();
               return;
            }
            break;
         case 15:
            if (isHeld(8448)) {
               soundEnabled = cursor == 0;
               setScreen2(101);
               return;
            }
            break;
         case 51:
            if (isHeld(4096)) {
               setScreen2(inGame ? 3 : competitionMode == 0 ? 105 : 139);
               firstEntry = false;
               swapSource = -1;
               rosterScroll = 0;
            }
            // The first key pressed after entering the screen only resets the cursor. The swap key
            // (256) is left out so that a swap can still start at once.
            if (hasAnyHeld() && !isHeld(256) && firstEntry && !inGame) {
               firstEntry = false;
               cursor = 0;
               needsRepaint = true;
            } else if (isHeld(16)) {
               int next;
               int count;
               if (scenarioMode) {
                  next = cursor + 1;
                  cursor = next;
                  count = 11;
               } else {
                  // scroll the visible roster window when the cursor leaves it
                  if (cursor == rosterScroll + 10) {
                     if (rosterScroll == 10) {
                        rosterScroll = 0;
                     } else {
                        rosterScroll++;
                     }
                  }
                  next = cursor + 1;
                  cursor = next;
                  count = 21;
               }
               // Adding count before the modulo keeps the cursor in range when it wraps. Going
               // down from the last row gives (20+1+21)%21 = 0, and going up from row 0 gives
               // (-1+21)%21 = 20.
               cursor = (next + count) % count;
               needsRepaint = true;
            } else if (isHeld(1)) {
               int next;
               int count;
               if (scenarioMode) {
                  next = cursor - 1;
                  cursor = next;
                  count = 11;
               } else {
                  // This mirrors the downward case. When the cursor is on the top visible row, the
                  // window moves up, and from the top it jumps to the last window (10) so it
                  // matches the cursor wrapping to 20.
                  if (cursor == rosterScroll) {
                     if (rosterScroll == 0) {
                        rosterScroll = 10;
                     } else {
                        rosterScroll--;
                     }
                  }
                  next = cursor - 1;
                  cursor = next;
                  count = 21;
               }
               cursor = (next + count) % count;
               needsRepaint = true;
            } else if (altColumn && isHeld(64)) {
               altColumn = false;
               needsRepaint = true;
            } else if (!altColumn && isHeld(4)) {
               altColumn = true;
               needsRepaint = true;
            }
            // Key 256 always starts or finishes a swap. Key 8192 starts the match only outside a
            // game in progress, because during play this screen just edits the lineup.
            if (isHeld(8192) && !inGame || isHeld(256)) {
               if (isHeld(256) && (!firstEntry || inGame)) {
                  // A swap takes two presses. The first press stores the source row. The second
                  // swaps with the current row, or cancels if the same row is chosen again.
                  if (swapSource == -1) {
                     swapSource = cursor;
                  } else if (swapSource != cursor) {
                     swapPlayers(0, swapSource, cursor);
                     swapSource = -1;
                  } else if (swapSource == cursor) {
                     swapSource = -1;
                     needsRepaint = true;
                  }
                  needsRepaint = true;
               } else {
                  matchMode = 0;
                  swapSource = -1;
                  rosterScroll = 0;
                  // For tournament 3 in the knockout rounds (round >= 3) on a first leg, columns 5
                  // and 6 of every team's stats are cleared before the match. The same reset is
                  // done on screen 139.
                  if (tournamentId == 3 && round >= 3 && !secondLeg) {
                     for (int group = 0; group < teamCount / 4; group++) {
                        for (int i = 0; i < 4; i++) {
                           teamStats[(group << 2) + i][5] = 0;
                           teamStats[(group << 2) + i][6] = 0;
                        }
                     }
                  }
                  setScreen(6);
               }
            }
            // The cancel key only clears a pending swap when swapSource > 0. A pending source of
            // row 0 is not cleared by this key.
            if (isHeld(512) && swapSource > 0) {
               swapSource = -1;
               needsRepaint = true;
               return;
            }
            break;
         case 101:
            idleScreen = 101;
            if (!menuConfirmed) {
               if (isHeld(16)) {
                  // The menu has 9 entries and shows 7 at a time, so menuScroll stays between 0
                  // and 2. It moves only when the cursor is on the last visible row.
                  if (cursor == menuScroll + 7 - 1 && menuScroll != 2) {
                     menuScroll++;
                  }
                  // Both guards stop the cursor at 0 and 8. The modulo below therefore never wraps
                  // in practice.
                  if (cursor < 8) {
                     int next = ++cursor;
                     cursor = (next + 9) % 9;
                  }
                  return;
               }
               if (isHeld(1)) {
                  if (cursor == menuScroll && menuScroll != 0) {
                     menuScroll--;
                  }
                  if (cursor > 0) {
                     int next = --cursor;
                     cursor = (next + 9) % 9;
                  }
                  return;
               }
               // The choice is latched here, but it is acted on only after Actor.menuFade finishes
               // below. Entry 1 is the exception: it stops the game at once, without waiting for
               // the fade.
               if (isHeld(8448) && !menuConfirmed) {
                  menuConfirmed = true;
                  if (cursor == 1) {
                     stopGame();
                     return;
                  }
               }
               break;
            }
            // the chosen entry takes effect once the menu animation has finished
            if (Actor.menuFade.frame >= 9 && Actor.menuFade.finished) {
               menuConfirmed = false;
               Actor.menuFade.setAnimation(0, true);
               cycleIndex = 0;
               mainMenuChoice = cursor;
               homeFirst = true;
               scenarioMode = false;
               if (cursor == 0) {
                  setScreen2(103);
                  competitionMode = 0;
                  return;
               }
               if (cursor == 2) {
                  setScreen2(1);
                  return;
               }
               if (cursor == 3) {
                  setScreen2(1);
                  return;
               }
               if (cursor == 4) {
                  setScreen2(1);
                  return;
               }
               if (cursor == 5) {
                  setScreen2(1);
                  return;
               }
               if (cursor == 6) {
                  setScreen2(1);
                  return;
               }
               if (cursor == 7) {
                  setScreen2(119);
                  return;
               }
               if (cursor == 8) {
                  confirmAction = 1;
                  setScreen2(124);
                  return;
               }
            }
            break;
         case 102:
            // This condition holds when neither confirm path is pressed. Key 256 always confirms.
            // Key 8192 confirms unless the screen was entered from options (120). Key 4096
            // confirms only when entered from options, where it acts as back.
            if (!isHeld(256) && (idleScreen == 120 || !isHeld(8192)) && (idleScreen != 120 || !isHeld(4096))) {
               if (isHeld(4096)) {
                  if (idleScreen == 120) {
                     setScreen2(idleScreen);
                     return;
                  }
                  setScreen2(competitionMode == 0 ? 104 : idleScreen);
                  return;
               }
               break;
            }
            // The settings are saved before the "random" choices below are resolved. That way the
            // stored values keep their random markers: venue 2, ground 2, wind 3, weather 3, and
            // colour 5.
            persistGame(true);
            if (venueChoice == 2) {
               venueChoice = randomRange(0, 1);
            }
            if (groundType == 2) {
               groundType = randomRange(0, 1);
            }
            if (windLevel == 3) {
               windLevel = randomRange(0, 2);
            }
            if (weatherType == 3) {
               // The first three plays always get clear weather. After that a 0..9 roll gives
               // weather 1 on a 1, weather 2 on 0 or 5, and otherwise 0. So the odds are 10% for
               // 1, 20% for 2 and 70% for 0.
               if (playCount < 3) {
                  weatherType = 0;
               } else {
                  int roll;
                  // When the weather is not clear and the ground is still random, the ground is
                  // forced to type 1.
                  if ((weatherType = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0) != 0 && groundType == 2) {
                     groundType = 1;
                  }
               }
               // The colour setting follows the weather: 0 for clear, 4 for weather 1, and 5
               // (random, resolved below) for weather 2.
               if (weatherType == 0) {
                  colorSetting = 0;
               } else if (weatherType == 1) {
                  colorSetting = 4;
               } else {
                  colorSetting = 5;
               }
            }
            if (groundType == 2) {
               groundType = randomRange(0, 1);
            }
            if (colorSetting == 5) {
               // Half of the time colour 0 is used. The other half picks evenly from 0..4, so
               // colour 0 comes up about 60% of the time overall.
               colorSetting = randomRange(0, 1) == 0 ? 0 : randomRange(0, 4);
            }
            // kitChoice packs both kits into 0..3. The high bit (/2) is the home kit and the low
            // bit (%2) is the away kit. For example, 3 means kit 1 for both sides.
            loadUnit(0, cardIndexes[0], kitChoice / 2);
            loadUnit(1, cardIndexes[1], kitChoice % 2);
            if (idleScreen == 120) {
               setScreen2(idleScreen);
               persistGame(true);
               return;
            }
            if (competitionMode == 0) {
               difficultyLevel = 2;
               attackLevel = 5;
               defenseLevel = 5;
               setScreen2(105);
            } else {
               setScreen2(103);
            }
            if (lightingType == 4) {
               lightingType = randomRange(0, 3);
            }
            // The duration table holds minutes. For example, 5 gives 5*60*1000 = 300000 ms.
            durationMs = matchDurations[durationIndex] * 60 * 1000;
            if (competitionMode == 0) {
               // In a friendly, extra time and penalties are on only for venue 0. This runs after
               // venue 2 has been resolved to 0 or 1 above.
               penaltiesEnabled = extraTimeEnabled = venueChoice == 0;
               return;
            }
            break;
         case 103:
            {
               // Slot editing applies only to cup (1), league (2) and challenge (4) modes.
               // Tournaments 0 and 6 have fixed boards, so the edit toggle is ignored for them.
               if (competitionMode == 1 || competitionMode == 2 || competitionMode == 4) {
                  if (isHeld(2048) && tournamentId != 0 && tournamentId != 6) {
                     needsRepaint = true;
                     editingSlots = !editingSlots;
                     hintTimer = 240;
                     if (editingSlots) {
                        swapMode = false;
                        focusSlot = -1;
                        if (competitionMode == 4) {
                           cursor = 7;
                        } else {
                           cursor = 0;
                        }
                        listScroll = 0;
                        focusIndex = 0;
                     }
                  }
                  // Tournaments 0 and 6 set up their board directly and move on. In these cases
                  // key 256 also confirms.
                  if (isHeld(8192) || isHeld(256) && (tournamentId == 0 || tournamentId == 6)) {
                     needsRepaint = true;
                     if (tournamentId == 0) {
                        setupBoard(false, 32);
                        setScreen2(tournamentId > 3 ? 122 : 111);
                        return;
                     }
                     if (tournamentId == 6) {
                        setupBoard(false, 56);
                        setScreen2(tournamentId > 3 && tournamentId < 6 ? 122 : 111);
                        return;
                     }
                     // The competition starts only after every slot is filled.
                     if (filledCount == teamCount) {
                        cardIndexes[0] = playerSlot;
                        switch (tournamentId) {
                           case 0:
                           case 1:
                           case 2:
                           case 3:
                              setScreen2(111);
                              break;
                           case 4:
                           case 5:
                              setScreen2(122);
                              break;
                           case 6:
                           case 7:
                              setScreen2(111);
                              break;
                           default:
                              break;
                        }
                     } else {
                        // When nothing is placed yet, the focused team goes into a random slot,
                        // and that slot becomes the player's.
                        if (filledCount == 0 && editingSlots && !swapMode) {
                           playerSlot = randomRange(0, teamCount - 1);
                           slotTeams[playerSlot] = (short) focusSlot;
                           filledCount++;
                        }
                        setupBoard(true, teamCount);
                        focusSlot = -1;
                        if (!editingSlots) {
                           editingSlots = true;
                        }
                     }
                  }
               }
               // This covers keys other than confirm. The confirm path, where key 8192 confirms in
               // friendly mode, is at the end of this case.
               if (!isHeld(256) && (!isHeld(8192) || competitionMode != 0)) {
                  if (isHeld(4096)) {
                     editingSlots = false;
                     needsRepaint = true;
                     // Back first undoes the second team's choice. It restores the first team's
                     // grid position, which was saved in scratch, before leaving the screen.
                     if (currentPlayer > 0) {
                        currentPlayer--;
                        tileRow = scratch[currentPlayer << 1];
                        tileCol = scratch[(currentPlayer << 1) + 1];
                        loadUnit(currentPlayer, teamGrid[tileRow][tileCol], 0);
                        return;
                     }
                     if (quickMatch) {
                        setScreen2(137);
                        return;
                     }
                     setScreen2(competitionMode == 0 ? 101 : 102);
                     return;
                  }
                  // 85 is the mask for the up, down, left and right keys (1|4|16|64), and 68 is
                  // left or right (4|64).
                  if (isHeld(85)) {
                     if (competitionMode == 0 || tournamentId == 0) {
                        tickerPos = tickerStart;
                        tickerReset = true;
                     }
                     if (editingSlots) {
                        if (tournamentId > 3 && tournamentId < 6) {
                           if (tournamentId == 5) {
                              if (isHeld(68)) {
                                 cursor = 0;
                              }
                              // In the list-size league view, listScroll follows focusIndex so the
                              // selection stays inside a window four rows high. It wraps at both
                              // ends of the league.
                              if (isHeld(1) && listScroll == focusIndex) {
                                 if (--listScroll < 0) {
                                    listScroll = leagueSizes[leagueSizeIndex] - 1;
                                 }
                              } else if (isHeld(16) && (listScroll == focusIndex - 3 || listScroll == leagueSizes[leagueSizeIndex] + focusIndex - 3)
                                    && ++listScroll > leagueSizes[leagueSizeIndex] - 1) {
                                 listScroll = 0;
                              }
                              focusIndex = moveSelection(1, 16, focusIndex, leagueSizes[leagueSizeIndex], true);
                              return;
                           }
                           cursor = moveSelection(64, 4, cursor, 2, true);
                           if (isHeld(68)) {
                              // When changing column in the two-column view, listScroll keeps the
                              // same row offset inside the newly chosen half. For example, with 16
                              // teams each half is 8, so offset 5 in column 0 becomes index 13 in
                              // column 1.
                              listScroll = cursor * (teamCount >> 1) + listScroll % (teamCount >> 1);
                           }
                           if (isHeld(1) && listScroll == focusIndex + cursor * (teamCount >> 1)) {
                              if (--listScroll < cursor * (teamCount >> 1)) {
                                 listScroll = (cursor + 1) * (teamCount >> 1) - 1;
                              }
                           } else if (isHeld(16)
                                 && (listScroll == focusIndex + cursor * (teamCount >> 1) - 3 || listScroll == focusIndex + cursor * (teamCount >> 1) + 13)
                                 && ++listScroll > (cursor + 1) * (teamCount >> 1) - 1) {
                              listScroll = cursor * (teamCount >> 1);
                           }
                           focusIndex = moveSelection(1, 16, focusIndex, teamCount >> 1, true);
                           return;
                        }
                        // For tournaments 6 and up there are 8 columns of 8 slots. Column 7 holds
                        // only 2 entries and column 0 has 8 selectable rows. The others have 7,
                        // because their last row is cleared to -1 when confirming.
                        if ((cursor = moveSelection(64, 4, cursor, tournamentId >= 6 ? 8 : teamCount >> 2, false)) == 7 && tournamentId >= 6) {
                           focusIndex = moveSelection(1, 16, focusIndex, 2, true);
                        } else if (cursor == 0) {
                           focusIndex = moveSelection(1, 16, focusIndex, tournamentId >= 6 ? 8 : 4, true);
                        } else {
                           focusIndex = moveSelection(1, 16, focusIndex, tournamentId >= 6 ? 7 : 4, true);
                        }
                        // Each column covers 8 slots (or 4 for groups). The scroll starts moving
                        // only after focusIndex passes row 3.
                        listScroll = cursor * (tournamentId >= 6 ? 8 : 4) + (focusIndex > 3 ? focusIndex - 3 : 0);
                        return;
                     }
                     // A currentPlayer of 0 or 1 means a side's team is still being picked from
                     // teamGrid. Entries of -1 mark empty grid cells.
                     if (currentPlayer < 2) {
                        needsRepaint = true;
                        if (isHeld(4)) {
                           int startRow = tileRow;
                           // Columns are grouped in blocks of 8. Stepping right past the end of a
                           // block, or onto an empty cell, moves to the first column of the next
                           // block and wraps from maxCol back to rangeMin.
                           if (++tileCol > maxCol) {
                              tileCol = rangeMin;
                           }
                           if (teamGrid[tileRow][tileCol] == -1 || tileCol % 8 == 0) {
                              if ((columnBase += 8) > maxCol) {
                                 columnBase = rangeMin;
                              }
                              tileCol = columnBase;
                           }
                           // When the new block has no team in this row, the search climbs toward
                           // row 0. Once row 0 is reached, it tries the next block from the
                           // starting row. This loops for ever if no block has a team.
                           while (teamGrid[tileRow][tileCol] == -1) {
                              if (tileRow == 0) {
                                 if ((columnBase += 8) > maxCol) {
                                    columnBase = rangeMin;
                                 }
                                 tileRow = startRow;
                              } else {
                                 tileRow--;
                              }
                              tileCol = columnBase;
                           }
                        } else if (isHeld(64)) {
                           int startRow = tileRow;
                           if (--tileCol < rangeMin) {
                              tileCol = maxCol;
                           }
                           // Stepping left out of a block lands on the previous block's last
                           // filled cell, which is counted below. Because of this, partly filled
                           // blocks never leave the cursor on an empty cell.
                           if (teamGrid[tileRow][tileCol] == -1 || (tileCol + 1) % 8 == 0) {
                              if ((columnBase -= 8) < rangeMin) {
                                 // maxCol - 7 is the first column of the last block. This assumes
                                 // maxCol is the last column of a full block of 8.
                                 columnBase = maxCol - 7;
                              }
                              tileCol = columnBase;
                              while (teamGrid[tileRow][tileCol] == -1) {
                                 if (tileRow == 0) {
                                    if ((columnBase -= 8) < rangeMin) {
                                       columnBase = maxCol - 7;
                                    }
                                    tileRow = startRow;
                                 } else {
                                    tileRow--;
                                 }
                                 tileCol = columnBase;
                              }
                              // jump to the last filled entry of the block
                              int filled = 0;
                              for (int i = 0; i < 8; i++) {
                                 if (teamGrid[tileRow][columnBase + i] != -1) {
                                    filled++;
                                 }
                              }
                              tileCol = columnBase + filled - 1;
                           }
                        } else if (isHeld(1)) {
                           int filled = 0;
                           // The block is 4 rows high starting at blockRow. Moving up or down
                           // wraps only through the cells filled in this column.
                           for (int i = 0; i < 4; i++) {
                              if (teamGrid[blockRow + i][tileCol] != -1) {
                                 filled++;
                              }
                           }
                           if (--tileRow - blockRow < 0) {
                              tileRow = blockRow + filled - 1;
                           }
                        } else if (isHeld(16)) {
                           int filled = 0;
                           for (int i = 0; i < 4; i++) {
                              if (teamGrid[blockRow + i][tileCol] != -1) {
                                 filled++;
                              }
                           }
                           if (++tileRow - blockRow > filled - 1) {
                              tileRow = blockRow;
                           }
                        }
                        loadUnit(currentPlayer, teamGrid[tileRow][tileCol], 0);
                        cardIndexes[currentPlayer] = teamGrid[tileRow][tileCol];
                        return;
                     }
                     break;
                  }
                  // 130 is the mask for keys 2 and 128. These page a whole block of 8 columns at a
                  // time. They apply only when more than one block exists.
                  if (isHeld(130)) {
                     if (competitionMode == 0 || tournamentId == 0) {
                        tickerPos = tickerStart;
                        tickerReset = true;
                     }
                     if (currentPlayer < 2 && maxCol - rangeMin > 7) {
                        needsRepaint = true;
                        if (isHeld(2)) {
                           if ((tileCol = columnBase + 8) > maxCol) {
                              tileCol = rangeMin;
                           }
                           tileRow = 0;
                           while (teamGrid[tileRow][tileCol] == -1) {
                              if ((tileCol += 8) > maxCol) {
                                 tileCol = rangeMin;
                              }
                           }
                        } else if (isHeld(128)) {
                           if ((tileCol = columnBase - 8) < rangeMin) {
                              tileCol = maxCol - 7;
                           }
                           tileRow = 0;
                           while (teamGrid[tileRow][tileCol] == -1) {
                              if ((tileCol -= 8) < rangeMin) {
                                 // Unlike the other backward wraps, this one lands on maxCol - 8
                                 // and not maxCol - 7.
                                 tileCol = maxCol - 8;
                              }
                           }
                        }
                        blockRow = tileRow;
                        columnBase = tileCol;
                        loadUnit(currentPlayer, teamGrid[tileRow][tileCol], 0);
                        cardIndexes[currentPlayer] = teamGrid[tileRow][tileCol];
                        return;
                     }
                  }
                  break;
               }
               // In challenge mode, the last entry of columns 1 to 6 is always cleared before
               // confirming. So only column 0 and column 7 can hold a team in their final row.
               if (competitionMode == 4) {
                  for (int i = 1; i < 7; i++) {
                     slotTeams[(i << 3) + 7] = -1;
                  }
               }
               needsRepaint = true;
               if (competitionMode != 1 && competitionMode != 2 && competitionMode != 4) {
                  // In a friendly, a locked team cannot be picked. Confirming on one does nothing.
                  if (!isLocked(teamGrid[tileRow][tileCol])) {
                     scratch[currentPlayer << 1] = tileRow;
                     scratch[(currentPlayer << 1) + 1] = tileCol;
                     cardIndexes[currentPlayer] = teamGrid[tileRow][tileCol];
                     if (currentPlayer == 0) {
                        currentPlayer++;
                        // preselect a neighbouring team for the second side
                        if (teamGrid[tileRow][(tileCol + 1) % (maxCol - rangeMin) + rangeMin] != -1 && !isLocked(teamGrid[tileRow][(tileCol + 1) % (maxCol - rangeMin) + rangeMin])
                              && tileCol % 8 != 7) {
                           tileCol++;
                        } else if (tileCol % 8 == 0) {
                           if (tileRow == 0) {
                              tileCol += 8;
                           } else {
                              tileCol += 7;
                              tileRow--;
                           }
                        } else {
                           tileCol--;
                        }
                        // columnBase is rounded down to a multiple of 8. For example, column 13
                        // gives 8.
                        columnBase = tileCol / 8 << 3;
                        scratch[2] = tileRow;
                        scratch[3] = tileCol;
                        cardIndexes[1] = teamGrid[tileRow][tileCol];
                        loadUnit(currentPlayer, cardIndexes[1], 0);
                        if (competitionMode != 0 && tournamentId != 0) {
                           break;
                        }
                        tickerPos = tickerStart;
                        tickerReset = true;
                        return;
                     }
                     kitChoice = 0;
                     // When both teams have the same kit colour, the away side switches to its
                     // second kit (kitChoice 1 = home 0, away 1).
                     if (kitColors[0] == kitColors[1]) {
                        kitChoice = 1;
                        loadUnit(1, cardIndexes[1], 1);
                     }
                     updateColors();
                     firstEntry = false;
                     swapSource = -1;
                     rosterScroll = 0;
                     setScreen(6);
                     setScreen2(idleScreen);
                     return;
                  }
                  break;
               }
               // rowLength is the number of slots per column in the slot board. It is used to turn
               // (cursor, focusIndex) into a slot index.
               int rowLength;
               if (tournamentId <= 3) {
                  rowLength = 4;
               } else if (tournamentId < 5) {
                  rowLength = teamCount >> 1;
               } else if (tournamentId == 5) {
                  rowLength = leagueSizes[leagueSizeIndex];
               } else {
                  rowLength = 8;
               }
               if (editingSlots) {
                  // The first confirm marks the source slot. The second one either swaps two slots
                  // or places a team picked from the grid.
                  if (focusSlot == -1) {
                     focusSlot = cursor * rowLength + focusIndex;
                     swapMode = true;
                  } else {
                     short source = (short) focusSlot;
                     short target = (short) (cursor * rowLength + focusIndex);
                     short previous = slotTeams[target];
                     if (swapMode) {
                        // Swapping two empty slots changes nothing, so the selection is just
                        // refreshed.
                        if (slotTeams[target] == -1 && slotTeams[source] == -1) {
                           updateSelection();
                           return;
                        }
                        slotTeams[target] = slotTeams[source];
                        slotTeams[source] = (short) previous;
                        if (slotTeams[source] != -1) {
                           teamStats[source][0] = teamRatings[slotTeams[source]];
                        }
                        // The player's marker moves with its team, so playerSlot follows the swap.
                        if (playerSlot == source || playerSlot == target) {
                           playerSlot = playerSlot == source ? (int) target : (int) source;
                        }
                     } else {
                        // place the picked team, clearing any slot that already held it
                        for (int i = 0; i < teamCount; i++) {
                           if (slotTeams[i] == source) {
                              slotTeams[i] = -1;
                              previous = 0;
                              if (i == playerSlot) {
                                 playerSlot = target;
                              }
                              if (slotTeams[target] != -1) {
                                 filledCount--;
                              }
                           }
                        }
                        slotTeams[target] = source;
                        if (filledCount == 0) {
                           playerSlot = target;
                        }
                        // filledCount goes up only when the target was empty before and the team
                        // was not just moved from another slot.
                        if (previous == -1) {
                           filledCount++;
                        }
                     }
                     if (slotTeams[target] != -1) {
                        teamStats[target][0] = teamRatings[slotTeams[target]];
                     }
                     focusSlot = -1;
                  }
               } else {
                  editingSlots = true;
                  focusSlot = teamGrid[tileRow][tileCol];
                  if (competitionMode == 4) {
                     cursor = 7;
                  } else {
                     cursor = 0;
                  }
                  swapMode = false;
               }
               updateSelection();
               return;
            }
         case 104:
            if (isHeld(8448)) {
               updateColors();
               if (quickMatch) {
                  matchMode = 0;
                  randomRange(0, 1);
                  setScreen(6);
               } else if (competitionMode == 0) {
                  setScreen2(102);
               } else {
                  difficultyLevel = 2;
                  attackLevel = 5;
                  defenseLevel = 5;
                  setScreen2(105);
               }
               // Both branches give the same default order. Each side's 21 entries are numbered
               // 0..20, so index 21 starts side 1 at 0 again.
               if (competitionMode == 4 && round < 15) {
                  for (int i = 0; i < 42; i++) {
                     lineupOrder[i] = initialRecord[i] = (byte) (i % 21);
                  }
               } else {
                  for (int i = 0; i < 42; i++) {
                     lineupOrder[i] = initialRecord[i] = (byte) (i % 21);
                  }
               }
               for (int i = 0; i < choiceIndices.length; i++) {
                  choiceIndices[i] = -1;
               }
               // Each side starts again with 3 in both count arrays.
               baseCounts[0] = 3;
               countsB[0] = 3;
               baseCounts[1] = 3;
               countsB[1] = 3;
               return;
            }
            if (isHeld(4096)) {
               if (competitionMode == 0) {
                  setScreen2(103);
                  return;
               }
               if (competitionMode != 1 && competitionMode != 2 && competitionMode != 4) {
                  break;
               }
               setScreen2(116);
               return;
            }
            if (isHeld(68)) {
               int next;
               if (isHeld(64)) {
                  next = kitChoice - 1;
                  kitChoice = next;
               } else {
                  next = kitChoice + 1;
                  kitChoice = next;
               }
               kitChoice = (next + 4) % 4;
               // In competitions cardIndexes holds slot indices, so they are mapped to team ids
               // through slotTeams. In a friendly they are team ids already.
               loadUnit(0, competitionMode == 0 ? cardIndexes[0] : (int) slotTeams[cardIndexes[0]], kitChoice / 2);
               loadUnit(1, competitionMode == 0 ? cardIndexes[1] : (int) slotTeams[cardIndexes[1]], kitChoice % 2);
               return;
            }
            break;
         case 105:
            if (isHeld(2048)) {
               showHelp = !showHelp;
            }
            // 12544 is the mask for keys 256, 4096 and 8192. Any of them commits the tactic biases
            // before the screen is left.
            if (isHeld(12544)) {
               // Difficulty 2 uses the fixed offsets. Otherwise the levels are turned into biases:
               // attack 7 gives (5-7)*2 = -4, and defence 7 gives (7-5)*2 = 4.
               if (difficultyLevel == 2) {
                  GameState.homeTeam.kitPrimary = offsetX;
                  GameState.homeTeam.kitSecondary = offsetY;
               } else {
                  GameState.homeTeam.kitPrimary = 5 - attackLevel << 1;
                  GameState.homeTeam.kitSecondary = defenseLevel - 5 << 1;
               }
               if (isHeld(8448) && !inGame) {
                  setScreen2(inGame ? 3 : 51);
                  if (!inGame) {
                     firstEntry = true;
                  }
               } else if (isHeld(4096)) {
                  setScreen2(inGame ? 3 : competitionMode == 0 ? 102 : 104);
               }
            }
            if (cursor == 0 && isHeld(68)) {
               int next;
               if (isHeld(4)) {
                  next = formationIndex + 1;
                  formationIndex = next;
               } else {
                  next = formationIndex - 1;
                  formationIndex = next;
               }
               int count = formationCount;
               formationIndex = (next + count) % count;
               GameState.homeTeam.loadFormation(formationIndex);
               needsRepaint = true;
            }
            if (cursor == 1) {
               // The five presets always add up to 10 for attack and defence. The manual edits
               // below keep the same rule.
               if ((difficultyLevel = moveSelection(64, 4, difficultyLevel, 5, true)) == 4) {
                  defenseLevel = 0;
                  attackLevel = 10;
               } else if (difficultyLevel == 3) {
                  defenseLevel = 3;
                  attackLevel = 7;
               } else if (difficultyLevel == 2) {
                  attackLevel = 5;
                  defenseLevel = 5;
               } else if (difficultyLevel == 1) {
                  defenseLevel = 7;
                  attackLevel = 3;
               } else if (difficultyLevel == 0) {
                  defenseLevel = 10;
                  attackLevel = 0;
               }
            }
            if (cursor == 2) {
               if (isHeld(4) && attackLevel < 10) {
                  attackLevel++;
               } else if (isHeld(64) && attackLevel > 0) {
                  attackLevel--;
               }
               defenseLevel = 10 - attackLevel;
            } else if (cursor == 3) {
               if (isHeld(4) && defenseLevel < 10) {
                  defenseLevel++;
               } else if (isHeld(64) && defenseLevel > 0) {
                  defenseLevel--;
               }
               attackLevel = 10 - defenseLevel;
            }
            cursor = moveSelection(1, 16, cursor, 2, true);
            return;
         case 106:
            if (isHeld(8448)) {
               statsVisible = false;
               statsPage = 0;
               if (competitionMode == 0) {
                  setScreen2(101);
                  // Each team has three record bytes: wins, draws and losses. Each stops growing
                  // at 255.
                  if (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount && teamRecords[3 * cardIndexes[0]] < 255) {
                     teamRecords[3 * cardIndexes[0]]++;
                  } else if (GameState.homeTeam.moveCount == GameState.awayTeam.moveCount && teamRecords[3 * cardIndexes[0] + 1] < 255) {
                     teamRecords[3 * cardIndexes[0] + 1]++;
                  } else if (teamRecords[3 * cardIndexes[0] + 2] < 255) {
                     teamRecords[3 * cardIndexes[0] + 2]++;
                  }
               } else {
                  if (GameState.homeTeam.moveCount > GameState.awayTeam.moveCount) {
                     lastResult = 3;
                  } else if (GameState.homeTeam.moveCount == GameState.awayTeam.moveCount) {
                     lastResult = 2;
                  } else {
                     lastResult = 1;
                  }
                  if (aiTendencies == null) {
                     aiTendencies = new byte[10];
                  }
                  // The AI tendencies start at -100, 0 or 100 in round 0. After that they are a
                  // running average over rounds: (sample*100 + old*round)/(round+1).
                  for (int i = 0; i < 10; i++) {
                     if (round == 0) {
                        aiTendencies[i] = (byte) (randomRange(-1, 1) * 100);
                     } else {
                        byte sample = (byte) randomRange(-1, 1);
                        aiTendencies[i] = (byte) ((sample * 100 + aiTendencies[i] * round) / (round + 1));
                     }
                  }
                  // lastResult is 3 for a win, 2 for a draw and 1 for a loss. 3 - lastResult picks
                  // the win, draw or loss byte.
                  if (teamRecords[3 * slotTeams[cardIndexes[0]] + 3 - lastResult] < 255) {
                     teamRecords[3 * slotTeams[cardIndexes[0]] + 3 - lastResult]++;
                  }
                  if (competitionMode == 1) {
                     fixtureCount = 0;
                     for (int i = 0; i < 64; i++) {
                        pairs[i] = -1;
                     }
                     if (round < 3) {
                        // group stage: play the remaining matches of each group
                        for (int group = 0; group < teamCount / 4; group++) {
                           // Slot 0 of a group plays slot round+1. The other pair is made from the
                           // remaining two: round 0 gives 2 v 3, round 1 gives 1 v 3, and round 2
                           // gives 1 v 2. Over three rounds every pair meets once.
                           byte result = playMatch(group << 2, (group << 2) + round + 1);
                           // With result r = 3/2/1 for a home win/draw/loss, the home team's
                           // counter 5-r and the away team's counter r+1 go up. Win, draw and loss
                           // counts therefore sit in columns 2..4. Points in column 1 get 3 for a
                           // win and 1 each for a draw.
                           teamStats[group << 2][5 - result]++;
                           teamStats[(group << 2) + round + 1][result + 1]++;
                           if (result == 3) {
                              teamStats[group << 2][1] += 3;
                           } else if (result == 2) {
                              teamStats[group << 2][1]++;
                              teamStats[(group << 2) + round + 1][1]++;
                           } else {
                              teamStats[(group << 2) + round + 1][1] += 3;
                           }
                           byte secondResult = playMatch((group << 2) + (4 - round) / 2, (group << 2) + 3 - round / 2);
                           teamStats[(group << 2) + (4 - round) / 2][5 - secondResult]++;
                           teamStats[(group << 2) + 3 - round / 2][secondResult + 1]++;
                           if (secondResult == 3) {
                              teamStats[(group << 2) + (4 - round) / 2][1] += 3;
                           } else if (secondResult == 2) {
                              teamStats[(group << 2) + (4 - round) / 2][1]++;
                              teamStats[(group << 2) + 3 - round / 2][1]++;
                           } else {
                              teamStats[(group << 2) + 3 - round / 2][1] += 3;
                           }
                        }
                        if (round == 2 && tournamentId != 3 || round == 0 && tournamentId == 3 && secondLeg) {
                           // rank each group and move the top two into the bracket
                           for (int group = 0; group < teamCount / 4; group++) {
                              byte[] points = new byte[4];
                              short[] goalDiffs = new short[4];
                              for (int i = 0; i < 4; i++) {
                                 points[i] = teamStats[(group << 2) + i][1];
                                 goalDiffs[i] = readShort(teamStats[(group << 2) + i], 5);
                              }
                              byte[] order = {0, 1, 2, 3};
                              for (int i = 0; i < 4; i++) {
                                 for (int j = i + 1; j < 4; j++) {
                                    // This is a selection sort: most points first, then the higher
                                    // goal difference from bytes 5 and 6. points, order and
                                    // goalDiffs are swapped together so they stay aligned.
                                    if (points[i] < points[j] || points[i] == points[j] && goalDiffs[i] < goalDiffs[j]) {
                                       byte swapPoints = points[i];
                                       points[i] = points[j];
                                       points[j] = (byte) swapPoints;
                                       byte swapOrder = order[i];
                                       order[i] = order[j];
                                       order[j] = (byte) swapOrder;
                                       short swapDiff = goalDiffs[i];
                                       goalDiffs[i] = goalDiffs[j];
                                       goalDiffs[j] = (short) swapDiff;
                                    }
                                 }
                              }
                              if (group << 2 <= playerSlot && playerSlot <= (group << 2) + 3) {
                                 // on a full tie the player's team takes the qualifying place
                                 if (order[3] + (group << 2) == playerSlot) {
                                    if (points[3] == points[1] && goalDiffs[3] == goalDiffs[1]) {
                                       byte swapOrder = order[3];
                                       order[3] = order[1];
                                       order[1] = (byte) swapOrder;
                                    }
                                 } else if (order[2] + (group << 2) == playerSlot && points[2] == points[1] && goalDiffs[2] == goalDiffs[1]) {
                                    byte swapOrder = order[2];
                                    order[2] = order[1];
                                    order[1] = (byte) swapOrder;
                                 }
                                 if (order[0] + (group << 2) != playerSlot && order[1] + (group << 2) != playerSlot) {
                                    eliminated = true;
                                 } else {
                                    eliminated = false;
                                 }
                              }
                              // The top two of group g go to bracket positions 2g and 2g+1. Each
                              // cup variant has its own block of 16 entries.
                              bracket[(cupVariant % 2 << 4) + (group << 1)] = (short) (order[0] + (group << 2));
                              bracket[(cupVariant % 2 << 4) + (group << 1) + 1] = (short) (order[1] + (group << 2));
                           }
                           // Runners-up in the first half of the groups are swapped with winners
                           // in the second half. This keeps group-mates apart in the first
                           // knockout round.
                           for (int i = 0; i < teamCount / 8; i++) {
                              short swapSlot = bracket[(cupVariant % 2 << 4) + (i << 1) + 1];
                              bracket[(cupVariant % 2 << 4) + (i << 1) + 1] = bracket[(cupVariant % 2 << 4) + (i << 1) + teamCount / 4];
                              bracket[(cupVariant % 2 << 4) + (i << 1) + teamCount / 4] = (short) swapSlot;
                           }
                        }
                     } else if (round < 7) {
                        // knockout round: winners move on to the next bracket level
                        eliminated = true;
                        // With pow2(2, 6 - round) ties, round 3 has 8, round 4 has 4, and so on.
                        // The winner of pair i goes to entry i of the next round's block in
                        // bracket, which starts at bracketOffsets.
                        for (int i = 0; i < pow2(2, 6 - round); i++) {
                           if (playMatch(bracket[bracketOffsets[round - 3] + (i << 1)], bracket[bracketOffsets[round - 3] + (i << 1) + 1]) == 3) {
                              bracket[bracketOffsets[round - 2] + i] = bracket[bracketOffsets[round - 3] + (i << 1)];
                              if (bracket[bracketOffsets[round - 3] + (i << 1)] == cardIndexes[0]) {
                                 eliminated = false;
                              }
                           } else {
                              bracket[bracketOffsets[round - 2] + i] = bracket[bracketOffsets[round - 3] + (i << 1) + 1];
                              if (bracket[bracketOffsets[round - 3] + (i << 1) + 1] == cardIndexes[0]) {
                                 eliminated = false;
                              }
                           }
                        }
                     }
                     // Tournament 3 plays two legs for each tie. secondLeg switches between legs,
                     // and round moves on only after the second leg. Leaving the group stage
                     // happens after its second leg at round 0.
                     if (tournamentId == 3) {
                        if (round == 0 && secondLeg) {
                           round += 3;
                           secondLeg = false;
                        } else if (round != 2 && (round >= 2 || round < 0 || !secondLeg)) {
                           if (round > 2 && round < 6 && !secondLeg) {
                              secondLeg = true;
                           } else {
                              round++;
                              secondLeg = false;
                           }
                        } else {
                           if (secondLeg) {
                              round--;
                           }
                           secondLeg = true;
                        }
                     } else {
                        round++;
                     }
                     // Cup variant 1 has no first knockout round of 16, so it moves straight to
                     // round 4.
                     if (round == 3 && cupVariant == 1) {
                        round++;
                     }
                  } else if (competitionMode == 4) {
                     fillPairs();
                     round++;
                  } else {
                     round++;
                     if (tournamentId == 5) {
                        tallyCellScores();
                     } else {
                        fixtureCount = 0;
                        int half = teamCount >> 1;
                        for (int side = 0; side < 2; side++) {
                           // In a league, the two halves of teamCount are separate divisions. The
                           // second half starts at slot 16. schedule[i][j] gives the round in
                           // which i hosts j.
                           int offset = side == 0 ? 0 : 16;
                           for (int i = 0; i < half; i++) {
                              for (int j = 0; j < half; j++) {
                                 if (schedule[i][j] == round) {
                                    byte result = playMatch(i + offset, j + offset);
                                    teamStats[i + offset][5 - result]++;
                                    teamStats[j + offset][result + 1]++;
                                    if (result == 3) {
                                       teamStats[i + offset][1] += 3;
                                    } else if (result == 2) {
                                       teamStats[i + offset][1]++;
                                       teamStats[j + offset][1]++;
                                    } else {
                                       teamStats[j + offset][1] += 3;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
               if (competitionMode != 1 && competitionMode != 4) {
                  if (competitionMode == 2) {
                     completed = true;
                     setScreen2(122);
                  } else {
                     setScreen2(101);
                  }
               } else {
                  setScreen2(115);
               }
               persistGame(true);
            }
            if (isHeld(2048) && !quickMatch) {
               statsVisible = !statsVisible;
            }
            if (statsVisible) {
               statsPage = moveSelection(4, 4, statsPage, 2, true);
               return;
            }
            break;
         case 110:
            cursor = moveSelection(1, 16, cursor, 2, true);
            if (isHeld(4096)) {
               if (tournamentId == 6) {
                  setScreen2(101);
                  return;
               }
               setScreen2(129);
               return;
            }
            if (isHeld(8448)) {
               if (cursor == 0) {
                  if (tournamentId <= 3) {
                     if (tournamentId == 2) {
                        teamCount = 16;
                     } else {
                        teamCount = 32;
                     }
                     resetTournament();
                     knockoutPhase = false;
                     secondLeg = false;
                     setScreen2(123);
                  } else if (tournamentId < 6) {
                     tablePhase = true;
                     roundPhase = 3;
                     if (tournamentId != 5) {
                        teamCount = 32 - (cupVariant << 4);
                     } else {
                        teamCount = leagueSizes[leagueSizeIndex];
                     }
                     allocPairMatrix();
                     for (int i = 0; i < teamCount; i++) {
                        slotTeams[i] = -1;
                     }
                     resetRankTable();
                     if (tournamentId == 5) {
                        buildPairMatrixLarge();
                        setScreen2(123);
                     } else {
                        buildPairMatrix();
                        setScreen2(123);
                     }
                  } else {
                     teamCount = 56;
                     resetTournament();
                     knockoutPhase = false;
                     secondLeg = false;
                     allocPairMatrix();
                     buildPairMatrix();
                     setScreen2(123);
                  }
                  idleScreen = 110;
                  tournamentActive = true;
                  roundPhase = 3;
                  setupOpening();
                  return;
               }
               if (savedGameExists && round >= 0) {
                  setScreen2(114);
                  loadUnit(0, slotTeams[playerSlot], 0);
                  return;
               }
            }
            break;
         case 111:
            // find the opponent of the player's slot for the current round
            if (round == 0) {
               // The group fixtures match those played on screen 106. Round 0 pairs slots 0-1 and
               // 2-3, round 1 pairs 0-2 and 1-3, and round 2 pairs 0-3 and 1-2 within each block
               // of 4.
               opponentSlot = playerSlot + (playerSlot % 2 == 0 ? 1 : -1);
            } else if (round == 1) {
               if (playerSlot % 4 / 2 == 0) {
                  opponentSlot = (byte) (playerSlot + 2);
               } else {
                  opponentSlot = (byte) (playerSlot - 2);
               }
            } else if (round == 2) {
               opponentSlot = (byte) ((playerSlot >> 2 << 2) + 3 - playerSlot % 4);
            } else if (round < 7) {
               if (eliminated && (tournamentId != 3 || tournamentId == 3 && !secondLeg)) {
                  setScreen2(112);
                  return;
               }
               int index;
               // This finds the player's entry in this round's bracket block. Its opponent is the
               // other half of the pair: the even index plays index+1.
               for (index = 0; index < roundSizes[7 - round] && bracket[bracketOffsets[round - 3] + index] != playerSlot; index++) {}
               opponentSlot = bracket[bracketOffsets[round - 3] + index + (index % 2 == 0 ? 1 : -1)];
            } else if (round == 8) {
               if (lastResult == 1) {
                  setScreen2(112);
                  return;
               }
               round = -1;
               setScreen2(113);
               stopSound();
               accessRecord(true, new StringBuffer().append("cl_sav").append(tournamentId).toString());
               persistGame(true);
               syncLockRecord(true);
               return;
            }
            cardIndexes[1] = opponentSlot;
            if (slotTeams[cardIndexes[1]] != -1) {
               loadUnit(1, slotTeams[cardIndexes[1]], 0);
            }
            setScreen2(114);
            return;
         case 112:
            if (isHeld(8448)) {
               setScreen2(101);
               return;
            }
            break;
         case 113:
            if (isHeld(8448)) {
               // On the first confirm, only the completion notice is marked as shown. The second
               // confirm saves the trophy.
               if (!completionShown && completed) {
                  completionShown = true;
                  return;
               }
               int finished;
               lastTournament = finished = tournamentId;
               // Each tournament takes 3 trophy bytes: a won flag, then the team id split into its
               // low byte and high byte.
               trophies[finished * 3] = 1;
               trophies[finished * 3 + 1] = (byte) slotTeams[cardIndexes[0]];
               trophies[finished * 3 + 2] = (byte) (slotTeams[cardIndexes[0]] >> 8);
               setScreen2(tournamentId > 3 && tournamentId < 6 ? 123 : 101);
               if (tournamentId == 5) {
                  accessRecord(true, new StringBuffer().append("cl_sav").append(tournamentId).append(leagueSizeIndex).toString());
               } else {
                  accessRecord(true, new StringBuffer().append("cl_sav").append(tournamentId).toString());
               }
               loadedActor = null;
               completionShown = false;
               completed = false;
               return;
            }
            break;
         case 114:
         case 126:
            // The extra view pages can be reached only once results exist, that is after round 0
            // or during a second leg.
            if (isHeld(2048) && (round > 0 && (round != 15 || competitionMode != 4) || secondLeg)) {
               viewPage = ++viewPage % 4;
               focusIndex = 0;
            }
            if (isHeld(8448)) {
               if (screen == 114) {
                  if (competitionMode == 1) {
                     // Cup knockout matches can go to extra time and penalties. In tournament 3
                     // this happens only on the second leg, or in the final at round 6.
                     extraTimeEnabled = penaltiesEnabled = round > 2 && (tournamentId != 3 || secondLeg || round == 6);
                     if (round == 7) {
                        round++;
                        setScreen2(111);
                     } else {
                        setScreen2(116);
                        prepareCupMatch();
                        knockoutPhase = round >= 3;
                     }
                  } else if (competitionMode == 4) {
                     extraTimeEnabled = penaltiesEnabled = round > 17;
                     if (round == 18) {
                        round++;
                        setScreen2(111);
                     } else {
                        setScreen2(116);
                        prepareChallengeMatch();
                        knockoutPhase = round > 17;
                     }
                  } else if (round == (teamCount >> 1) - 1 && tournamentId != 5 || round == leagueSizes[leagueSizeIndex] - 1 << 1 && tournamentId == 5) {
                     round++;
                     setScreen2(122);
                  } else {
                     setScreen2(116);
                     if (tournamentId == 5) {
                        prepareLayout();
                     } else {
                        refreshPositions();
                     }
                  }
                  GameState.controlledSide = homeFirst ? 0 : 1;
                  GameState.cpuSide = 1 - GameState.controlledSide;
               } else {
                  if (competitionMode == 4 && (round == 14 || round == 18)) {
                     prepareChallengeMatch();
                     round++;
                  }
                  viewPage = 0;
                  setScreen2(eliminated ? 112 : 111);
               }
            } else if (isHeld(4096) && screen == 114) {
               setScreen2(101);
            }
            if (viewPage > 0) {
               if (isHeld(1)) {
                  focusIndex = focusIndex <= 0 ? 0 : --focusIndex;
                  return;
               }
               if (isHeld(16)) {
                  focusIndex = focusIndex >= 6 ? 6 : ++focusIndex;
                  return;
               }
               break;
            }
            if (competitionMode == 1) {
               cursor = moveSelection(64, 4, cursor, teamCount >> 2, false);
            } else if (competitionMode == 2) {
               int previousCursor;
               // The two sides of this comparison are always equal, so buildEntries is never
               // called here.
               if ((previousCursor = cursor) != cursor) {
                  buildEntries();
               }
               if (tournamentId == 5) {
                  focusIndex = moveSelection(1, 16, focusIndex, leagueSizes[leagueSizeIndex] - 3, true);
               } else {
                  focusIndex = moveSelection(1, 16, focusIndex, (teamCount >> 1) - 3, true);
                  cursor = moveSelection(64, 4, cursor, 2, false);
                  if (previousCursor != cursor) {
                     buildEntries();
                  }
               }
            } else {
               cursor = moveSelection(64, 4, cursor, round > 14 ? 4 : 8, false);
               if (round < 15) {
                  if (cursor == 0) {
                     focusIndex = moveSelection(1, 16, focusIndex, 5, true);
                  } else {
                     focusIndex = moveSelection(1, 16, focusIndex, 4, true);
                  }
               }
            }
            if (!isHeld(64) && !isHeld(4) || tournamentId == 5) {
               break;
            }
            focusIndex = 0;
            return;
         case 115:
            if (isHeld(8448)) {
               cursor = 0;
               // At the move from group stage to knockouts, and at challenge rounds 14 and 18, the
               // standings screen (126) is shown before play goes on.
               if (round == 3 + cupVariant % 2 && competitionMode == 1 && !secondLeg || (round == 14 || round == 18) && competitionMode == 4) {
                  setScreen2(126);
                  return;
               }
               if (eliminated && round > 17 && round < 22 && tournamentId > 5) {
                  setScreen2(112);
                  return;
               }
               if (round == 22 && tournamentId != 5) {
                  if (lastResult == 1) {
                     setScreen2(112);
                     return;
                  }
                  round = -1;
                  setScreen2(113);
                  stopSound();
                  accessRecord(true, new StringBuffer().append("cl_sav").append(tournamentId).toString());
                  persistGame(true);
                  syncLockRecord(true);
                  return;
               }
               completed = true;
               setScreen2(competitionMode == 1 ? 111 : 114);
               return;
            }
            break;
         case 116:
            if (isHeld(4096)) {
               setScreen2(114);
               return;
            }
            if (isHeld(8448)) {
               // In challenge rounds a fixture with an empty slot is not played. The present team
               // gets -1 in stats column 1, and the round moves on.
               if (round < 14 && tournamentId > 5 && (slotTeams[cardIndexes[1 - GameState.controlledSide]] == -1 || slotTeams[cardIndexes[GameState.controlledSide]] == -1)) {
                  if (slotTeams[cardIndexes[1 - GameState.controlledSide]] == -1) {
                     teamStats[cardIndexes[1 - GameState.controlledSide]][1] = -1;
                  } else {
                     teamStats[cardIndexes[GameState.controlledSide]][1] = -1;
                  }
                  lastResult = 0;
                  fillPairs();
                  round++;
                  setScreen2(115);
                  return;
               }
               if (cardIndexes[1] == -1 && tournamentId == 5) {
                  lastResult = 0;
                  round++;
                  tallyCellScores();
                  setScreen2(122);
                  return;
               }
               lightingType = randomRange(0, 3);
               windLevel = randomRange(0, 2);
               int roll;
               // The same weather odds as on screen 102 apply here. Any non-clear weather makes
               // the ground type 1.
               groundType = (weatherType = (roll = randomRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0) > 0 ? 1 : 0;
               setScreen2(104);
               return;
            }
            break;
         case 119:
            if (isHeld(4096)) {
               setScreen2(101);
               return;
            }
            break;
         case 120:
            {
               // Match modes 2 and 6 skip the first three options, so option numbers line up with
               // the full list.
               int modeOffset = matchMode != 2 && matchMode != 6 ? 0 : 1;
               int option = cursor = moveSelection(1, 16, cursor, inGame ? modeOffset != 0 ? 2 : 5 : 7, true);
               if (matchMode == 2 || matchMode == 6) {
                  option += 3;
               }
               if (isHeld(68)) {
                  if (option == 0) {
                     radarOn = !radarOn;
                  } else if (option == 1) {
                     namesOn = !namesOn;
                  } else if (option == 2) {
                     replaysOn = !replaysOn;
                  } else if (option == 3) {
                     // Turning sound off stops the music. Errors from stopping are ignored.
                     if (!(soundEnabled = !soundEnabled)) {
                        try {
                           stopMusic();
                        } catch (Exception ignored) {}
                     } else {
                        playMusic(7);
                     }
                  }
               }
               // Only entries above 3 act on confirm, so the option < 4 branch is never taken.
               if (isHeld(8448) && option > 3) {
                  persistGame(true);
                  if (option < 4) {
                     setScreen2(inGame ? 3 : 101);
                  } else if (option == 4) {
                     setScreen2(121);
                  } else if (option == 5) {
                     setScreen2(125);
                  } else if (option == 6) {
                     setScreen2(102);
                     idleScreen = 120;
                  }
               }
               if (isHeld(4096)) {
                  persistGame(true);
                  if (inGame) {
                     setScreen2(3);
                     return;
                  }
                  setScreen2(101);
                  return;
               }
               break;
            }
         case 121:
            if (isHeld(4352)) {
               setScreen2(120);
               return;
            }
            break;
         case 122:
            if (tournamentId != 5 && round == teamCount >> 1) {
               playRoundFixtures();
               // After the league's last round, playoff positions 14 and 15 swap teams with 17 and
               // 16. The player's slot is then found again by team id.
               short first = slotTeams[playoffSlots[14]];
               short second = slotTeams[playoffSlots[15]];
               short playerTeam = slotTeams[playerSlot];
               slotTeams[playoffSlots[14]] = slotTeams[playoffSlots[17]];
               slotTeams[playoffSlots[15]] = slotTeams[playoffSlots[16]];
               slotTeams[playoffSlots[17]] = first;
               slotTeams[playoffSlots[16]] = second;
               for (int i = 0; i < teamCount; i++) {
                  if (playerTeam == slotTeams[i]) {
                     cardIndexes[0] = i;
                     playerSlot = i;
                     break;
                  }
               }
               setupOpening();
               resetRankTable();
               round = 0;
               roundPhase = 0;
               tablePhase = false;
               tournamentActive = false;
               if (playoffMode == 0) {
                  roundPhase = 1;
                  setScreen2(113);
                  stopSound();
                  accessRecord(true, new StringBuffer().append("cl_sav").append(tournamentId).toString());
                  persistGame(true);
                  syncLockRecord(true);
                  return;
               }
               // roundPhase is set from playoffMode: -1 for modes 14 and 15, and 2 for modes 16
               // and 17.
               if (playoffMode == 14 || playoffMode == 15) {
                  roundPhase = -1;
               }
               if (playoffMode == 16 || playoffMode == 17) {
                  roundPhase = 2;
               }
               setScreen2(123);
               return;
            }
            if (tournamentId == 5 && round == (leagueSizes[leagueSizeIndex] - 1 << 1) + 1) {
               playLeagueFixtures();
               short playerTeam = slotTeams[playerSlot];
               for (int i = 0; i < teamCount; i++) {
                  if (playerTeam == slotTeams[i]) {
                     cardIndexes[0] = i;
                     playerSlot = i;
                     break;
                  }
               }
               setupOpening();
               resetRankTable();
               round = 0;
               roundPhase = 0;
               tablePhase = false;
               tournamentActive = false;
               if (playoffMode == 0) {
                  roundPhase = 1;
                  setScreen2(113);
                  stopSound();
                  accessRecord(true, new StringBuffer().append("cl_sav").append(tournamentId).append(leagueSizeIndex).toString());
                  persistGame(true);
                  syncLockRecord(true);
                  return;
               }
               setScreen2(123);
               return;
            }
            if (round == 0) {
               if (tournamentId == 5) {
                  prepareLayout();
               } else {
                  refreshPositions();
               }
               setScreen2(114);
               return;
            }
            if (tournamentId == 5) {
               playLeagueFixtures();
            } else {
               playRoundFixtures();
            }
            setScreen2(115);
            return;
         case 124:
            if (isHeld(8448)) {
               if (cursor == 0) {
                  if (confirmAction == 0) {
                     resetMatch();
                     for (int i = 0; i < 42; i++) {
                        lineupOrder[i] = (byte) (i % 21);
                        if (i < choiceIndices.length) {
                           choiceIndices[i] = -1;
                        }
                     }
                     startScreen = matchMode == 2 ? 131 : 101;
                     inGame = false;
                     matchFinished = false;
                  } else {
                     shutdown();
                  }
               } else {
                  setScreen2(inGame ? 3 : 101);
               }
            }
            cursor = moveSelection(1, 16, cursor, 2, true);
            break;
         case 125:
            if (isHeld(4352)) {
               setScreen2(120);
               loadedActor = null;
               return;
            }
            break;
         case 129:
            idleScreen = 129;
            cursor = moveSelection(1, 16, cursor, competitionType != 1 && competitionType != 9 ? 3 : 2, true);
            if (isHeld(8448)) {
               round = 0;
               if (competitionType == 0) {
                  competitionMode = 1;
                  // Cup tournament 2 is the 16-team variant, so it uses cupVariant 1.
                  if ((tournamentId = cursor + 1) == 2) {
                     cupVariant = 1;
                  } else {
                     cupVariant = 0;
                  }
               } else if (competitionType == 1) {
                  cupVariant = 0;
                  tournamentId = cursor + 4;
                  competitionMode = 2;
                  teamCount = 32;
                  playoffMode = 0;
                  if (tournamentId != 5) {
                     allocPairMatrix();
                  }
               } else if (competitionType == 9) {
                  competitionMode = 4;
                  tournamentId = cursor + 6;
                  cupVariant = 1;
               }
               savedGameExists = false;
               if (tournamentId == 5) {
                  setScreen2(138);
               } else {
                  setScreen2(110);
               }
            }
            if (isHeld(4096)) {
               setScreen2(competitionType == 9 ? 101 : 137);
               return;
            }
            break;
         case 131:
            if (isHeld(8448)) {
               if (colorSetting == 5) {
                  colorSetting = randomRange(0, 1) == 0 ? 0 : randomRange(0, 4);
               }
               loadUnit(0, 10, 0);
               loadUnit(1, 10, 1);
               if (cursor == 2) {
                  matchMode = 2;
               } else {
                  matchMode = 6;
                  GameState.practiceSide = cursor;
               }
               randomRange(0, 1);
               setScreen(6);
               if (GameState.practiceSide == 0) {
                  GameState.practiceMode = 2;
                  return;
               }
               GameState.practiceMode = 1;
               return;
            }
            if (isHeld(4096)) {
               setScreen2(101);
               return;
            }
            break;
         case 134:
            cursor = moveSelection(64, 4, cursor, 14, true);
            if (isHeld(8448)) {
               scenario = cursor;
               cursor = 0;
               scenarioSide = 0;
               hasVariants = false;
               // each scenario takes 12 entries in the scenario table
               if ((scenarioVariants = scenarioData[scenario * 12 + 7]) > 1) {
                  hasVariants = true;
               }
               if (scenario == 0) {
                  tutorialFlag = 1;
                  GameState.autoPlay = false;
                  Actor.tutorialFade.setAnimation(0, true);
               } else {
                  tutorialFlag = 0;
               }
               setScreen2(135);
               scenarioMode = true;
               GameState.autoPlay = false;
               matchMode = 0;
               int offset = 12 * scenario;
               if (scenarioSide == 0) {
                  cardIndexes[0] = scenarioData[offset++];
                  cardIndexes[1] = scenarioData[offset++];
                  homeFirst = true;
               } else {
                  cardIndexes[1] = scenarioData[offset++];
                  cardIndexes[0] = scenarioData[offset++];
                  homeFirst = false;
               }
               kitChoice = scenarioData[offset];
               for (int i = 0; i < 42; i++) {
                  lineupOrder[i] = initialRecord[i] = (byte) (i % 21);
               }
               for (int i = 0; i < choiceIndices.length; i++) {
                  choiceIndices[i] = -1;
               }
               baseCounts[0] = 3;
               countsB[0] = 3;
               baseCounts[1] = 3;
               countsB[1] = 3;
               remainingChanges = 3;
               int settings = 12 * (scenario + 1) - 2;
               durationMs = matchDurations[scenarioData[settings++]] * 60 * 1000;
               if (groundType == 2) {
                  groundType = randomRange(0, 1);
               }
               if (windLevel == 3) {
                  windLevel = randomRange(0, 2);
               }
               if ((weatherType = scenarioData[settings]) != 0 && groundType == 2) {
                  groundType = 1;
               }
               if (lightingType == 4) {
                  lightingType = randomRange(0, 3);
               }
               if (colorSetting == 5) {
                  colorSetting = randomRange(0, 4);
               }
               if (scenarioSide == 0) {
                  loadUnitData(0, cardIndexes[0], kitChoice / 2);
                  loadUnitData(1, cardIndexes[1], kitChoice % 2);
               } else {
                  loadUnitData(0, cardIndexes[0], kitChoice % 2);
                  loadUnitData(1, cardIndexes[1], kitChoice / 2);
               }
               updateColors();
               int markedPlayer;
               // a signed entry marks one player: positive for the first team, negative for the second
               if ((markedPlayer = scenarioData[12 * (scenario + 1) - 3]) != 0) {
                  int side = markedPlayer > 0 ? 0 : 1;
                  int index = markedPlayer > 0 ? markedPlayer : -markedPlayer;
                  GameState.sides[side].units[index].condition = 1;
                  GameState.sides[side].units[index].bookings = 2;
               }
            }
            if (isHeld(4096)) {
               setScreen2(101);
               return;
            }
            break;
         case 135:
            if (hasVariants && isHeld(17)) {
               int next = ++cursor;
               int count = scenarioVariants;
               scenarioSide = cursor = (next + count) % count;
            }
            if (isHeld(8448)) {
               scenarioTimer = 0;
               if (scenario == 0) {
                  tutorialFlag = 1;
                  GameState.autoPlay = false;
                  Actor.tutorialFade.setAnimation(0, true);
               } else {
                  tutorialFlag = 0;
               }
               setScreen(6);
            }
            if (isHeld(4096)) {
               setScreen2(134);
               // Leaving the scenario clears any condition or bookings that were set for it.
               if (GameState.homeTeam != null && GameState.homeTeam.units[0] != null) {
                  for (int i = 0; i < 11; i++) {
                     Card homePlayer = GameState.homeTeam.units[i];
                     GameState.awayTeam.units[i].condition = 0;
                     homePlayer.condition = 0;
                     GameState.awayTeam.units[i].bookings = 0;
                     homePlayer.bookings = 0;
                  }
               }
            }
            break;
         case 136:
            if (isHeld(8448)) {
               setScreen2(134);
               return;
            }
            break;
         case 137:
            if (isHeld(16)) {
               int next = ++cursor;
               cursor = (next + 3) % 3;
               return;
            }
            if (isHeld(1)) {
               int next = --cursor;
               cursor = (next + 3) % 3;
               return;
            }
            if (isHeld(8448)) {
               quickMatch = false;
               homeFirst = true;
               if (cursor == 0) {
                  competitionType = 0;
                  setScreen2(129);
                  return;
               }
               if (cursor == 1) {
                  round = 0;
                  competitionMode = 2;
                  extraTimeEnabled = false;
                  penaltiesEnabled = false;
                  competitionType = 1;
                  setScreen2(129);
                  return;
               }
               if (cursor == 2) {
                  quickMatch = true;
                  competitionMode = 0;
                  durationMs = matchDurations[0] * 60 * 1000;
                  extraTimeEnabled = true;
                  penaltiesEnabled = true;
                  setScreen2(103);
                  return;
               }
               break;
            }
            if (isHeld(4096)) {
               setScreen2(101);
               return;
            }
            break;
         case 138:
            cursor = moveSelection(1, 16, cursor, 5, true);
            if (isHeld(8448)) {
               leagueSizeIndex = cursor;
               playoffMode = 0;
               allocPairMatrix();
               setScreen2(110);
            }
            if (isHeld(4096)) {
               setScreen2(129);
               return;
            }
            break;
         case 139:
            if (isHeld(8448)) {
               if (cursor == 0) {
                  if (tournamentId == 3 && round >= 3 && !secondLeg) {
                     for (int group = 0; group < teamCount / 4; group++) {
                        for (int i = 0; i < 4; i++) {
                           teamStats[(group << 2) + i][5] = 0;
                           teamStats[(group << 2) + i][6] = 0;
                        }
                     }
                  }
                  resetBoard();
                  GameState.homeTeam.moveCount = 0;
                  // Confirming here records a 0-3 loss without playing the match.
                  GameState.awayTeam.moveCount = 3;
                  timerValue = 99;
                  advanceTurn();
                  buildCardImages();
                  setScreen2(106);
               } else {
                  setScreen2(51);
               }
            }
            cursor = moveSelection(1, 16, cursor, 2, true);
            return;
         default:
            break;
      }
   }
}
