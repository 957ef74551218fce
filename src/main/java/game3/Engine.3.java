package game3;

/**
 * Plans and drives one side's eleven units. Each update picks orders, fills up to four queued
 * four-int commands per unit, and runs the queue heads.
 */
public final class Engine
{
	public static Engine[] sides;
	public static Engine primaryTeam;
	public static Engine awayTeam;
	private Engine opponent;
	public static int startingSide;
	public boolean isHome;
	public static int firstSide = 0;
	public static int secondSide = 1;
	public int score;
	public Card[] units = new Card[11];
	public Card keeper;
	public int sideIndex;
	public int controlMode;
	public int possession = -1;
	public int targetX;
	public int targetY;
	public int facingX;
	public int facingY;
	public int pathLimit = -1;
	public int pathOffset;
	public int planStep;
	public boolean runningPlay;
	public static int setPieceSide;
	// grid steps by direction: the y step is at the index, the x step two further on
	private static final int[] DIRECTION_STEPS = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
	private int ballGridX;
	private int ballGridY;
	/**
	 * 33 grid columns (-16..16) by 21 rows (-10..10).
	 */
	private byte[] tileFlags = new byte[693];
	private static byte[] cellData = new byte[21];
	private byte[] rowData = new byte[44];
	private int lane = 0;
	private static int candidateX;
	private static int candidateY;
	public static int passX;
	public static int passY;
	public static int stepCount;
	public boolean[] replan = new boolean[11];
	private boolean planRequested;
	private boolean runnerSent;
	public static int markerX;
	public static int markerY;
	private int idleTicks = 0;
	public static int focusIndex = -1;
	private int[] holdTimers = new int[11];
	private boolean[] holdFlags = new boolean[11];
	private static int[][] options = new int[5][4];
	private int[] historyBuffer = new int[20];
	private static int sharedCounter = 0;
	private boolean pending;
	public int dribbleDirection;
	private int reserve;
	private static int[][] zoneTable = new int[10][3];
	private static int globalMode;
	private static int globalCount = 0;
	private int patience = 5;
	private boolean runFast;
	private int offsideLine;
	private boolean planned;
	public static long clockMark;
	private static boolean locked;
	public static int passTargetX;
	public static int passTargetY;
	static Card passReceiver;
	public static int passHint;
	// sixteen ints per unit: queued commands of four values each
	protected int[] commandQueue = new int[176];
	/**
	 * Number of queued commands per unit, 0..4.
	 */
	private int[] queueLengths = new int[11];
	private static boolean holdShape;
	private static int savedX;
	private static int savedY;
	private static int savedDx;
	private static int savedDy;
	private static boolean forceReplan;
	private static int restartTimer;
	private static int holdSide = 2;
	public int pressLine;
	private long keeperTicks;
	private static int interceptRange = 76800;
	public static int matchState = -1;
	public static int restartSide;
	private static Engine userTeam;
	protected static Card restartTaker;
	private static int restartX;
	private static int restartY;
	public static int restartPhase;
	private static int previousPhase = Engine.restartPhase;
	private static int initialPhase = Engine.restartPhase;
	public static boolean penaltyMode;
	public static int penaltyDirection;
	public static int penaltyHeight;
	public static boolean[] eventFlags = new boolean[10];
	public static long eventTime;
	public static boolean demoMode = false;
	public static int wallSize;
	public static Card secondTaker;
	public static int replayIndex = -1;
	private int celebrationAction = 0;
	private int celebrationType = 0;
	private int celebrationDelay;
	private int celebrationX;
	private int celebrationY;
	public static Card scorer = null;
	public static Card celebrant = null;
	private static boolean freezeTargets;
	public int fatigue;
	public int fatigueState = 0;
	public static int tutorialStep;
	private static int tutorialTimer;
	public static int tutorialScore;
	private static int hintX;
	private static int hintY;
	public static boolean showHints;
	public static boolean showArrows;
	public static byte teamStyle;
	public static boolean autoSwitch = false;
	public static boolean autoPass = false;
	public static boolean autoShoot = false;
	private static int tallyFirst;
	private static int tallySecond;
	private static int tallyThird;
	public static boolean suspended;
	public int runPhase;

	public final void update()
	{
		// Tutorial steps 23..27 and 35 and later skip the whole update. At step 40 the primaryTeam
		// still runs.
		if (GameCanvas.gameMode == 6 && (tutorialStep >= 35 && (tutorialStep != 40 || this != primaryTeam) || tutorialStep >= 23 && tutorialStep < 28)) {
			return;
		}
		if (runningPlay && Actor.grounded) {
			runningPlay = false;
		}
		Engine team = this;
		// Strictly above 107 to enter and strictly below to leave, so exactly 107 keeps the
		// current state.
		if (fatigueState == 0 && team.fatigue > 107) {
			team.fatigueState = 1;
			for (int i = 0; i < 11; i++) {
				team.units[i].setStyle(1);
			}
		} else if (team.fatigueState == 1 && team.fatigue < 107) {
			team.fatigueState = 0;
			for (int i = 0; i < 11; i++) {
				team.units[i].clearStyle();
			}
		}
		// forceReplan re-raises planRequested every tick while it stays set.
		if (forceReplan && !planRequested) {
			planRequested = true;
		}
		if (planRequested) {
			switch (matchState) {
			case 0:
			{
				Engine self = this;
				resetPlans();
				self.planRequested = false;
				if (Card.owner != null) {
					self.ballGridX = self.toGrid(Card.owner.x);
					self.ballGridY = self.toGrid(Card.owner.y);
				} else {
					self.ballGridX = self.toGrid(Actor.ball.targetX);
					self.ballGridY = self.toGrid(Actor.ball.targetY);
				}
				// Each plan starts from the default tile flags.
				System.arraycopy(GameCanvas.defaultTiles, 0, self.tileFlags, 0, 693);
				Engine side = self;
				self.replan[0] = true;
				if (side.keeper.holdingBall) {
					// Clears the keeper's queue only on the switch into order 16, so a queued
					// distribution is not restarted every plan.
					if (side.keeper.order != 16) {
						int slot = 0;
						side.queueLengths[0] = 0;
						side.keeper.nextOrder = 16;
					}
				} else if (side.keeper.order == 17) {
					side.keeper.nextOrder = 17;
				} else {
					side.keeper.nextOrder = 14;
					side.keeperTicks = 0L;
				}
				for (int i = 1; i < 11; i++) {
					self.units[i].nextOrder = 0;
					// With holdShape set for the opposing side and this side not in possession,
					// outfield queues are dropped.
					if (holdShape && holdSide == 1 - self.sideIndex && self.possession == -1) {
						self.queueLengths[i] = 0;
					}
				}
				if (!Actor.outOfPlay) {
					if (Card.owner == null) {
						int chaserIndex = self.pickChaser();
						Card chaser;
						// The unit that touched the ball last keeps moving; any other chaser is
						// stopped before being re-aimed.
						if ((chaser = self.units[chaserIndex]) != Card.lastTouch) {
							chaser.stop();
						}
						if (chaser.index == 0) {
							if (GameCanvas.gameMode != 6) {
								chaser.nextOrder = 15;
								if (self.possession == -1) {
									int secondIndex = self.pickChaser();
									chaser = self.units[secondIndex];
									chaser.nextOrder = 1;
								}
							}
						} else {
							chaser.nextOrder = 1;
						}
						if (self.possession == 1) {
							int aimX = Actor.ball.targetX;
							int aimY = Actor.ball.targetY;
							if ((Actor.state == 1 || Actor.state == 10) && !self.runningPlay) {
								self.planTarget(1);
								aimX = self.targetX;
								aimY = self.targetY;
							}
							chaser.targetX = aimX;
							chaser.targetY = aimY;
						} else {
							int aimX = Actor.ball.targetX;
							int aimY = Actor.ball.targetY;
							if (Actor.state == 0 && Card.lastTouch != null && Card.lastTouch.team.sideIndex != self.sideIndex) {
								// Scans the ball path from the current step up to 94 until it
								// lands. The first point passing the reach test becomes the aim;
								// otherwise the ball's target is used.
								for (int step = Actor.pathIndex; step < 94 && !Actor.hasLanded(Actor.ball.targetX, Actor.ball.targetY, step - Actor.pathIndex); step++) {
									if (Card.timeToReach(chaser.speed, chaser.x, chaser.y, Actor.pathX[step], Actor.pathY[step]) + 4 < step) {
										aimX = Actor.pathX[step];
										aimY = Actor.pathY[step];
										break;
									}
								}
							} else if (Actor.state == 1 || Actor.state == 10) {
								self.planTarget(1);
								aimX = self.targetX;
								aimY = self.targetY;
							}
							if (self.controlMode == 1 && GameCanvas.difficulty == 0) {
								// For controlMode 1 on difficulty 0, the chase point is snapped to
								// the grid and jittered by up to one cell each way.
								chaser.targetX = self.toWorld(self.toGrid(aimX) + GameCanvas.randomRange(-1, 1));
								chaser.targetY = self.toWorld(self.toGrid(aimY) + GameCanvas.randomRange(-1, 1));
							} else {
								chaser.targetX = aimX;
								chaser.targetY = aimY;
							}
						}
						// Pitch bounds: x within ±135168 (528 << 8), y within ±86016 (336 << 8).
						chaser.targetX = GameCanvas.clamp(chaser.targetX, -135168, 135168);
						chaser.targetY = GameCanvas.clamp(chaser.targetY, -86016, 86016);
					} else if (self.possession == 1 && Card.owner.index != 0) {
						Card.owner.nextOrder = 5;
						if (Card.owner.order != 1 && Card.owner.order != 5) {
							int ownerIndex = Card.owner.index;
							self.queueLengths[ownerIndex] = 0;
						}
					}
					Card holder = null;
					if (Card.owner != null) {
						holder = Card.owner;
					} else if (Card.receiver != null) {
						holder = Card.receiver;
					}
					if (holder != null && !Actor.outOfPlay) {
						if (self.possession == 1 && Card.owner != null) {
							if (self.toGrid(Card.owner.y) >= 0) {
								self.lane = 1;
							} else {
								self.lane = 0;
							}
							if (self.findSpace(2)) {
								int nearest = self.nearestUnit(candidateX, candidateY, true);
								if (inBox(self.units[nearest].gridX - candidateX + 6, self.units[nearest].gridY - candidateY + 4, 8, 8)) {
									self.units[nearest].nextOrder = 3;
									self.assignTo(nearest, candidateX, candidateY, false);
								}
							}
							int wideRuns;
							int deepRuns;
							// Near goal and central (column 11+, rows -6..6): three deep runs and
							// no wide ones. Anywhere else except wide and beyond column 11: two
							// wide and no deep. Wide beyond column 11: two wide and one deep.
							if (self.ballGridX >= 11 && self.ballGridY >= -6 && self.ballGridY <= 6) {
								wideRuns = 0;
								deepRuns = 3;
							} else if (self.ballGridY < 7 && self.ballGridY > -7 || self.ballGridX <= 11) {
								wideRuns = 2;
								deepRuns = 0;
							} else {
								wideRuns = 2;
								deepRuns = 1;
							}
							for (int run = 0; run < wideRuns; run++) {
								int savedLane = self.lane;
								self.lane = run == 0 ? 0 : 1;
								self.findSpace(0);
								self.lane = savedLane;
								int nearest = self.nearestUnit(candidateX, candidateY, true);
								if ((self.lane == savedLane || inBox(self.units[nearest].gridX - candidateX + 8, self.units[nearest].gridY - candidateY + 3, 16, 6))
										&& Card.owner.index != nearest) {
									self.units[nearest].nextOrder = 2;
									self.assignTo(nearest, candidateX, candidateY, false);
								}
							}
							for (int run = 0; run < deepRuns; run++) {
								self.findSpace(1);
								int nearest = self.nearestUnit(candidateX, candidateY, true);
								if ((self.units[nearest].flags & 1) != 0) {
									candidateX = self.offsideLine;
								}
								if (inBox(self.units[nearest].gridX - candidateX + 8, self.units[nearest].gridY - candidateY + 2, 9, 4)) {
									self.units[nearest].nextOrder = 4;
									self.assignTo(nearest, candidateX, candidateY, false);
								}
							}
						} else {
							// Defensive counts by ball column: below -12, two markers and a
							// sweeper if central (|row| < 5), one marker otherwise. From -12 to
							// -9, one marker only if central. Elsewhere, one marker.
							int central = Math.abs(self.ballGridY) < 5 ? 1 : 0;
							int markers;
							int sweepers;
							if (self.ballGridX < -12) {
								if (central != 0) {
									markers = 2;
									sweepers = 1;
								} else {
									markers = 1;
									sweepers = 0;
								}
							} else if (self.ballGridX < -8) {
								if (central != 0) {
									markers = 1;
								} else {
									markers = 0;
								}
								sweepers = 0;
							} else {
								markers = 1;
								sweepers = 0;
							}
							self.runnerSent = false;
							if (self.controlMode != 0) {
								while (sweepers != 0) {
									sweepers--;
									int cellX = self.ballGridX;
									int cellY = self.ballGridY;
									if (isOpen(cellX, cellY)) {
										int nearest = self.nearestUnit(cellX, cellY, true);
										if (cellX < self.units[nearest].gridX
												&& inBox(self.units[nearest].gridX - cellX + 6, self.units[nearest].gridY - cellY + 6, 8, 12)) {
											self.units[nearest].nextOrder = 7;
											self.assignTo(nearest, cellX, cellY, false);
											self.runnerSent = true;
										}
									}
								}
							}
							self.passSpot(holder.index, GameCanvas.byDifficulty(2, 1, 0));
							int spotX = self.toGrid(passX);
							int spotY = self.toGrid(passY);
							while (markers != 0) {
								markers--;
								// The count is still used up when skipped. On difficulty 0 or
								// below there is no marker once the holder reaches pressLine.
								if (GameCanvas.difficulty <= 0 && self.toGrid(holder.x) >= self.pressLine || !isOpen(spotX, spotY)) {
									continue;
								}
								int nearest = self.nearestUnit(spotX, spotY, true);
								if (inBox(self.units[nearest].gridX - spotX + 2, self.units[nearest].gridY - spotY + 4, 8, 8)) {
									self.units[nearest].nextOrder = 8;
									self.units[nearest].markTarget = holder.index;
									self.assignTo(nearest, spotX, spotY, false);
								}
							}
							// With no sweeper sent, the nearest unit presses the ball once
							// possession has lasted 15, 10 or 5 ticks depending on difficulty.
							if (self.controlMode != 0 && !self.runnerSent && Card.possessionTime >= GameCanvas.byDifficulty(15, 10, 5)) {
								int nearest = self.nearestUnit(self.ballGridX, self.ballGridY, true);
								self.units[nearest].nextOrder = 7;
								self.assignTo(nearest, self.ballGridX, self.ballGridY, false);
								self.runnerSent = true;
							}
							// Index 0 is skipped, so rival keepers are never marked here.
							for (int rivalIndex = 1; rivalIndex < 11; rivalIndex++) {
								Card rival = self.opponent.units[rivalIndex];
								if (holder.index != rivalIndex && rival.status == 0) {
									int rivalOrder = rival.order;
									if (self.inDangerZone(rival.x, rival.y) || self.ballGridX < -8 && rivalOrder == 4) {
										self.passSpot(rivalIndex, GameCanvas.byDifficulty(2, 1, 0));
										int markX = self.toGrid(passX);
										int markY = self.toGrid(passY);
										if (isOpen(markX, markY)) {
											int nearest = self.nearestUnit(markX, markY, true);
											if (inBox(self.units[nearest].gridX - markX + 6, self.units[nearest].gridY - markY + 6, 8, 12)) {
												self.units[nearest].nextOrder = 8;
												self.units[nearest].markTarget = rivalIndex;
												self.assignTo(nearest, markX, markY, false);
											}
										}
									}
								}
							}
						}
					}
					if (Card.passTargets[1 - self.sideIndex] != null && Card.passTargets[1 - self.sideIndex].order == 4) {
						int rivalIndex = Card.passTargets[1 - self.sideIndex].index;
						self.passSpot(rivalIndex, 1);
						int markX = self.toGrid(passX);
						int markY = self.toGrid(passY);
						if (isOpen(markX, markY)) {
							int nearest = self.nearestUnit(markX, markY, true);
							if (inBox(self.units[nearest].gridX - markX + 6, self.units[nearest].gridY - markY + 6, 8, 12)) {
								self.units[nearest].nextOrder = 8;
								self.units[nearest].markTarget = rivalIndex;
								self.assignTo(nearest, markX, markY, false);
							}
						}
					}
					if (GameCanvas.gameState == 99) {
						for (int i = 0; i < 11; i++) {
							self.units[i].nextOrder = -1;
							self.units[i].setStyle(4);
						}
					}
					self.finishPlans(false);
				}
				planned = true;
				break;
			}
			case 1:
			case 9:
			case 15:
			case 16:
			case 17:
				if (restartPhase == 0) {
					resetFormation();
				}
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if (restartPhase == 0) {
					resetFormation();
					break;
				}
				if (restartPhase != 12) {
					Engine self = this;
					resetPlans();
					self.planRequested = false;
					self.ballGridX = self.toGrid(restartX);
					self.ballGridY = self.toGrid(restartY);
					if (matchState != 4) {
						self.setLine(self.toGrid(restartX));
					}
					Engine side = self;
					self.replan[0] = true;
					// Only the side taking the restart positions its keeper through
					// positionKeeper. The other keeper stands on its own goal line.
					if (side.sideIndex == restartSide) {
						side.positionKeeper();
						side.keeper.nextOrder = 18;
					} else {
						// Shift binds looser than minus, so this is (528 - 0 or 8) << 8: 135168
						// for matchState 8, otherwise 133120. It is negated for the home side,
						// which defends negative x.
						int keeperX = 528 - (matchState == 8 ? 0 : 8) << 8;
						if (side.isHome) {
							keeperX = -keeperX;
						}
						side.keeper.targetX = keeperX;
						side.keeper.targetY = 0;
						side.keeper.nextOrder = 18;
					}
					System.arraycopy(GameCanvas.defaultTiles, 0, self.tileFlags, 0, 693);
					// Area marked for the restart: the penalty-area block for matchState 8, radius
					// 4 around the ball for 6 and 7, otherwise radius 1.
					if (matchState != 6 && matchState != 7) {
						if (matchState == 8) {
							int fromColumn;
							int toColumn;
							if (restartSide != self.sideIndex) {
								fromColumn = -16;
								toColumn = -11;
							} else {
								fromColumn = 11;
								toColumn = 16;
							}
							// tileFlags is 33 columns (-16..16) of 21 rows (-10..10), so a grid
							// cell is at (x + 16) * 21 + (y + 10). Column 11, row -6 gives 27 * 21
							// + 4 = 571.
							int cell = (fromColumn + 16) * 21 + 4;
							int filled = 0;
							for (int column = fromColumn; column <= toColumn; column++) {
								for (int row = -6; row <= 6; row++) {
									byte[] flags = self.tileFlags;
									int current = cell;
									cell++;
									// Each side ORs in its own bit, sideIndex + 1 being 1 or 2, so
									// marks from both sides can share a cell.
									flags[current] |= self.sideIndex + 1;
								}
								// After the 13 rows -6..6, skipping 8 cells passes rows 7..10 of
								// this column and rows -10..-7 of the next, landing on row -6
								// again.
								cell += 8;
							}
						} else {
							self.markArea(self.ballGridX, self.ballGridY, 1, self.sideIndex + 1);
						}
					} else {
						self.markArea(self.ballGridX, self.ballGridY, 4, self.sideIndex + 1);
					}
					for (int i = 1; i < 11; i++) {
						self.units[i].nextOrder = 0;
					}
					if ((matchState == 6 || matchState == 7) && restartPhase >= 5 && self.possession == -1) {
						// The wall is built from unit index 10 downward through findUnit; wallSize
						// units get order 11 and a radius-2 area mark.
						int wallIndex = findUnit(1 - restartSide, 10, 0, -1);
						for (int i = 0; i < wallSize; i++) {
							Card wallUnit = self.units[wallIndex];
							wallIndex = findUnit(1 - restartSide, wallIndex - 1, 0, -1);
							wallUnit.nextOrder = 11;
							self.markArea(self.toGrid(wallUnit.x), self.toGrid(wallUnit.y), 2, self.sideIndex + 1);
							if (wallUnit.humanControlled) {
								self.updateMarks(false);
							}
						}
					}
					if (restartPhase == 1) {
						if (matchState == 7 && scorer != null && scorer.team.sideIndex == self.sideIndex) {
							if (scorer.role == 2) {
								scorer.nextOrder = 29;
							} else if (scorer.role == 1 && self.sideIndex != restartSide) {
								scorer.nextOrder = 28;
							} else {
								scorer.nextOrder = 22;
							}
						}
						if (matchState == 8 && GameCanvas.gameState != 99 && scorer != null && scorer.team.sideIndex == self.sideIndex) {
							scorer.nextOrder = 22;
						}
					} else {
						if (self.sideIndex == restartSide) {
							restartTaker.nextOrder = 9;
							if (secondTaker != null) {
								secondTaker.nextOrder = 9;
							}
						}
						if (self.possession == 1 && matchState != 8) {
							int spreadX = 0;
							int spreadY = 0;
							int spreadCount = 0;
							int takerDirection;
							int first = takerDirection = self.toDirection(restartTaker.facing);
							int last = takerDirection + 1 & 7;
							if (matchState == 3) {
								first = takerDirection - 1 + 7 & 7;
								last = takerDirection + 1 & 7;
							}
							// The direction ring wraps with & 7. Normally only the taker's own
							// direction is used. For matchState 3, first is (t + 6) & 7, so t = 0
							// walks 6, 7, 0: three support spots.
							for (int dir = first; dir != last; dir = dir + 1 & 7) {
								// A support spot is one grid cell from the ball in that direction,
								// clamped to columns -14..14 and rows -8..8.
								int supportX = GameCanvas.clamp(self.ballGridX + Engine.DIRECTION_STEPS[dir + 2], -14, 14);
								int supportY = GameCanvas.clamp(self.ballGridY + Engine.DIRECTION_STEPS[dir], -8, 8);
								int nearest = self.nearestUnit(supportX, supportY, true);
								self.units[nearest].nextOrder = 10;
								self.assignTo(nearest, supportX, supportY, false);
								if (restartPhase <= 3) {
									int rivalNearest = self.opponent.nearestUnit(supportX, supportY, true);
									// While restartPhase is 3 or below, the nearest rival gets the
									// negated spot of our supporting unit, with order 10, and is
									// flagged to replan.
									self.opponent.units[rivalNearest].wantX = -self.units[nearest].wantX;
									self.opponent.units[rivalNearest].wantY = -self.units[nearest].wantY;
									self.opponent.units[rivalNearest].nextOrder = 10;
									self.opponent.replan[rivalNearest] = true;
								}
							}
						} else {
							for (int i = 1; i < 11; i++) {
								Card rival;
								if ((rival = self.opponent.units[i]).status == 0) {
									int rivalOrder = rival.order;
									if (rival != restartTaker && (rivalOrder == 10 || rivalOrder == 4)) {
										self.passSpot(i, 0);
										int markX = self.toGrid(passX);
										int markY = self.toGrid(passY);
										int nearest = self.nearestUnit(markX, markY, true);
										self.units[nearest].nextOrder = 13;
										self.units[nearest].markTarget = i;
										self.assignTo(nearest, markX, markY, false);
									}
								}
							}
						}
					}
					// Attacking runs come only with possession at matchState 5, or at 7 with the
					// ball past halfway. The last runner heads for the goal column, not a space.
					if ((matchState == 5 || matchState == 7 && self.ballGridX > 0) && self.possession == 1) {
						int runners = 3;
						if (matchState == 5 || matchState == 7) {
							runners += 2;
						}
						for (int run = 0; run < runners; run++) {
							self.findSpace(1);
							int nearest = self.nearestUnit(candidateX, candidateY, true);
							self.units[nearest].nextOrder = 4;
							int goalColumn = self.toGrid(self.isHome ? 91648 : -91648);
							if (run == runners - 1) {
								self.sendUnit(nearest, goalColumn, 0);
							} else {
								self.assignTo(nearest, candidateX, candidateY, false);
							}
						}
					}
					if (GameCanvas.gameState == 99) {
						for (int i = 0; i < 11; i++) {
							// In gameState 99 everyone stops except the restart taker and the
							// keeper facing userTeam.
							if (self.units[i] != restartTaker && self.units[i] != userTeam.opponent.keeper) {
								self.units[i].nextOrder = -1;
							}
						}
					}
					for (int i = 1; i < 11; i++) {
						if (self.units[i].nextOrder == 0) {
							self.assignDefault(i);
							// In restart phases 3 and 4, units left on their default spot get
							// order 12.
							if (restartPhase == 3 || restartPhase == 4) {
								self.units[i].nextOrder = 12;
							}
						}
						boolean[] flags;
						int flagIndex;
						boolean value;
						if (self.units[i].order != self.units[i].nextOrder) {
							flags = self.replan;
							flagIndex = i;
							value = true;
						} else {
							if (self.units[i].order == 8) {
								// An unchanged marking order replans only if its mark target
								// changed. Wall units (order 11) keep their flag as is.
								self.replan[i] = self.units[i].markedTarget != self.units[i].markTarget;
								continue;
							}
							if (self.units[i].order == 11) {
								continue;
							}
							flags = self.replan;
							flagIndex = i;
							// Otherwise a unit replans only when its wanted cell differs from its
							// current plan.
							value = self.units[i].planX != self.units[i].wantX || self.units[i].planY != self.units[i].wantY;
						}
						flags[flagIndex] = value;
					}
					planned = true;
				}
				break;
			default:
				break;
			}
		} else if (planned) {
			Engine self = this;
			resetPlans();
			self.finishPlans(true);
			planned = false;
		} else if (matchState == 0) {
			System.arraycopy(GameCanvas.defaultTiles, 0, this.tileFlags, 0, 693);
			planned = true;
		}
		passHints: {
			if (controlMode == 0 && matchState == 0 && this.units[0].animation != 8 && opponent.units[0].animation != 8) {
				updateMarks(false);
				Engine self = this;
				if (Card.passTargets[0] != null) {
					passTargetX = (passReceiver = Card.passTargets[0]).x;
					Engine.passTargetY = passReceiver.y;
				} else if (Card.kickType == 5 && passReceiver != null) {
					passTargetX = passReceiver.x;
					Engine.passTargetY = passReceiver.y;
				} else if (self.possession == 1) {
					passReceiver = null;
					int spare = 0;
					int heading;
					if (Card.selected.animation == 13) {
						heading = Card.selected.turnMode != 2 ? Card.selected.lookDirection & 7 : (Card.selected.turnTarget >> 1) + Card.selected.facing & 7;
					} else {
						heading = Card.selected.turnTarget == -1 ? Card.selected.lookDirection : Card.selected.turnTarget;
					}
					if (GameCanvas.gameMode == 6 && tutorialStep == 9 && self.units[8] != Card.selected || tutorialStep == 7 || tutorialStep == 14) {
						if (tutorialStep == 9) {
							passReceiver = self.units[8];
							passTargetX = self.units[8].x;
							Engine.passTargetY = self.units[8].y;
							break passHints;
						}
						if (tutorialStep == 7 || tutorialStep == 14) {
							int partner = Card.selected == self.units[10] ? 9 : 10;
							passReceiver = self.units[partner];
							passTargetX = self.units[partner].x;
							Engine.passTargetY = self.units[partner].y;
							break passHints;
						}
					} else {
						Card.computeOffset(25600, heading);
						passReceiver = null;
						passTargetX = Card.selected.x + Card.offsetX;
						Engine.passTargetY = Card.selected.y + Card.offsetY;
						// Tries the nearer passing lane first and the wider one only if that
						// fails.
						if (!self.tryPassLane(Card.selected, heading, 3, 7, 32768)) {
							self.tryPassLane(Card.selected, heading, 5, 8, 65536);
						}
					}
				}
				// The hint is refreshed every 15th frame. Its values are: 3 for a covered
				// receiver, 2 for a rival near the spot who is closer to the ball, 1 for a forward
				// pass into the attacking half, 0 otherwise.
				if (GameCanvas.showPassHints && GameCanvas.frameCount % 15L == 0L && passReceiver != null) {
					if (isCovered(passReceiver)) {
						passHint = 3;
					} else {
						for (int i = 0; i < 11; i++) {
							Card rival;
							if ((rival = self.opponent.units[i]).homeFacing == passReceiver.homeFacing && rival.status == 0) {
								int gap = GameCanvas.distance(rival.x - passTargetX, rival.y - Engine.passTargetY);
								int spare = 0;
								if (gap < 8192 && rival.ballDistance < passReceiver.ballDistance) {
									passHint = 2;
									break passHints;
								}
							}
						}
						if (self.isHome && Card.selected.x < passTargetX && passTargetX > 0 || !self.isHome && Card.selected.x > passTargetX && passTargetX < 0) {
							passHint = 1;
						} else {
							passHint = 0;
						}
					}
				}
			}
		}
		// The opponent holding the ball in the danger zone is pressed harder with difficulty.
		// Above 2 the press is a fixed 30720.
		if (possession == -1 && Card.owner != null && Card.owner.team.sideIndex != sideIndex && inDangerZone(Actor.ball.x, Actor.ball.y)) {
			if (GameCanvas.difficulty > 2) {
				pressBall(30720);
			} else {
				pressBall(GameCanvas.byDifficulty(3840, 7680, 15360));
			}
		}
		Engine self = this;
		Card holder = null;
		if (Card.owner != null) {
			holder = Card.owner;
		} else if (Card.receiver != null) {
			holder = Card.receiver;
		}
		for (int i = 10; i >= 0; i--) {
			Card unit;
			if ((unit = self.units[i]).status == 0) {
				// Order -1 makes the execution loop skip the unit, leaving its movement to the
				// controller. During penalties this applies to userTeam only.
				if (unit.humanControlled && (!penaltyMode || self == userTeam)) {
					unit.order = -1;
					if (matchState != 0) {
						unit.targetX = self.toWorld(unit.planX);
						unit.targetY = self.toWorld(unit.planY);
					}
				} else {
					if (i != 0 && (Actor.outOfPlay || matchState == 4) && GameCanvas.gameState != 99) {
						// The human side's current penalty taker is exempt. Entries are six per
						// side, so side 1 with 3 penalties left reads penaltyOrder[6 + 5 - 3] =
						// [8].
						if (self.sideIndex != GameCanvas.humanSide || unit.index != GameCanvas.penaltyOrder[6 * GameCanvas.humanSide + 5 - GameCanvas.penaltiesLeft[GameCanvas.humanSide]]) {
							if (self.replan[i]) {
								self.queueLengths[i] = 0;
								self.replan[i] = false;
							}
							if (self.queueLengths[i] == 0) {
								unit.targetX = self.toWorld(unit.defaultX);
								unit.targetY = self.toWorld(unit.defaultY);
								unit.order = unit.nextOrder;
								// Out of play, free units walk to their default spot, face home,
								// then pause 5..15 ticks. The queue is refilled only when it is
								// empty.
								self.enqueue(i, 1, unit.targetX, unit.targetY, 1);
								self.enqueue(i, 6, -1, -1, unit.homeFacing);
								self.enqueue(i, 12, -1, -1, GameCanvas.randomRange(5, 15));
							}
							continue;
						}
					} else if (self.controlMode == 0 && Card.kickType == 5 && Card.kickPhase == 3
							&& (passReceiver != null && passReceiver.index == i || GameCanvas.gameMode == 6 && tutorialStep == 9)) {
						self.queueLengths[i] = 0;
						focusIndex = i;
						self.enqueue(i, 1, self.toWorld(self.offsideLine + 1), passReceiver.y, 1);
						continue;
					}
					// A pass target's claim is dropped unless its own side has the ball and the
					// target still has queued commands.
					if (Card.passTargets[self.sideIndex] != null && Card.passTargets[self.sideIndex] == unit && !unit.receiving) {
						if (self.possession == 1) {
							if (unit.needsReset) {
								self.queueLengths[i] = 0;
								int spare = 0;
								// A target needing a reset runs to column 16 at its current y with
								// order 4.
								self.enqueue(i, 1, self.toWorld(16), unit.y, 1);
								unit.needsReset = false;
								unit.order = 4;
								continue;
							}
							if (self.queueLengths[i] != 0) {
								continue;
							}
						}
						Card.passTargets[self.sideIndex] = null;
					}
					int changed = 0;
					if (i == 0 && self.replan[i] && (matchState == 0 || restartPhase != 0)) {
						changed = 1;
						unit.order = unit.nextOrder;
						self.replan[i] = false;
					} else if (unit.nextOrder != 5 && unit.nextOrder != 1 && unit.nextOrder != 3 && unit.nextOrder != 2 && unit.nextOrder != 4 && unit.nextOrder != 7
							&& unit.nextOrder != 8 && matchState == 0) {
						if (self.replan[i]) {
							if (unit.order == 5 || unit.order == 1 || unit.order == 7 || unit.order == 8 || unit.order == -1 || unit.order == 3
									|| unit.order == 2 || unit.order == 4) {
								self.queueLengths[i] = 0;
								unit.order = unit.nextOrder;
							}
							int unitIndex = i;
							Engine side = self;
							Card member = self.units[unitIndex];
							int accept;
							// A running holdTimers count defers the change and counts down. A set
							// holdFlags defers it only on every 20th frame; on other frames the
							// flag is cleared and the move is tested again.
							if (side.holdTimers[unitIndex] != 0) {
								side.holdTimers[unitIndex]--;
								accept = 0;
							} else if (side.holdFlags[unitIndex] && GameCanvas.frameCount % 20L == 0L) {
								accept = 0;
							} else {
								side.holdFlags[unitIndex] = false;
								int ballGap = GameCanvas.distance(Actor.ball.targetX - member.x, Actor.ball.targetY - member.y);
								int spare = 0;
								// Within 96 cells (24576) of the ball or its target, a move is
								// held back in two cases. The first is heading 5..7 with
								// possession or 1..3 without, while on the wrong side of the
								// ball's column or crossing its path. The second is a queued unit
								// turning two or more steps.
								if (ballGap >> 8 <= 96 || member.ballDistance >> 8 <= 96) {
									int memberColumn = side.toGrid(member.x);
									int ballColumn = side.toGrid(Actor.ball.x);
									int wantWorldX = side.gridToWorld(member.wantX);
									int wantWorldY = side.gridToWorld(member.wantY);
									int heading = side.toDirection(Card.directionTo(wantWorldX - member.x, wantWorldY - member.y));
									if ((side.possession == 1 && heading <= 7 && heading >= 5 || side.possession == -1 && heading <= 3 && heading >= 1)
											&& (side.possession == 1 && memberColumn < ballColumn || side.possession == -1 && memberColumn > ballColumn
											|| GameCanvas.crossesPath(Actor.ball.x, Actor.ball.y, member.x, member.y, wantWorldX, wantWorldY))) {
										side.holdFlags[unitIndex] = true;
										accept = 0;
									} else {
										int turn = Card.turnDelta(side.toDirection(member.facing), heading);
										if (side.queueLengths[unitIndex] != 0 && (turn >= 2 || turn <= -2)) {
											side.holdFlags[unitIndex] = true;
											accept = 0;
										} else {
											accept = 1;
										}
									}
								} else {
									accept = 1;
								}
							}
							if (accept != 0) {
								unit.order = unit.nextOrder;
								// On acceptance, plan and world target are updated together so
								// targetX/Y always match planX/Y.
								unit.planX = unit.wantX;
								unit.planY = unit.wantY;
								unit.targetX = self.toWorld(unit.planX);
								unit.targetY = self.toWorld(unit.planY);
								changed = 1;
							}
						}
					} else {
						unit.order = unit.nextOrder;
						if (self.replan[i]) {
							changed = 1;
							// Order 1 keeps the target already set by the chaser logic instead of
							// its grid plan. freezeTargets keeps the world target while still
							// updating the plan.
							if (unit.nextOrder != 1) {
								unit.planX = unit.wantX;
								unit.planY = unit.wantY;
								if (!freezeTargets) {
									unit.targetX = self.toWorld(unit.planX);
									unit.targetY = self.toWorld(unit.planY);
								}
							}
							if (unit.nextOrder == 8) {
								unit.markedTarget = unit.markTarget;
							}
						}
					}
					if (changed != 0) {
						self.replan[i] = false;
					}
					unit.targetX = GameCanvas.clamp(unit.targetX, -135168, 135168);
					unit.targetY = GameCanvas.clamp(unit.targetY, -86016, 86016);
					if (i == 0 && (matchState == 0 || restartPhase != 0 && restartPhase != 12)) {
						int keeperGap = unit.ballDistance;
						Card goalie = unit;
						Engine side = self;
						if (GameCanvas.gameState != 99 || penaltyMode) {
							int onLine = 0;
							int ballReach = Math.abs(Actor.ball.x);
							int coverX = 0;
							int coverY = 0;
							// threat is set only when the ball is between the keeper and its own
							// goal line, within 9216 of the centre line of the goal, and in none
							// of the states 0, 1, 2, 9 or 10.
							int threat = (side.isHome ? Actor.ball.x < goalie.x : Actor.ball.x > goalie.x) && Math.abs(Actor.ball.y) < 9216
									&& Actor.state != 0 && Actor.state != 1 && Actor.state != 2 && Actor.state != 10 && Actor.state != 9 ? 1 : 0;
							if (Card.owner == null && Card.receiver == null) {
								coverX = side.isHome ? -133120 : 133120;
								// A ball aimed within interceptRange (76800) of halfway, or moving
								// away from this side's goal, is covered at its target y without
								// projection.
								if (Actor.ball.targetX < interceptRange && Actor.ball.targetX > -interceptRange || (side.isHome ? Actor.ball.velocityX >= 0 : Actor.ball.velocityX <= 0)) {
									coverY = Actor.ball.targetY;
								} else {
									// Using the target directly when targetX equals ball.x also
									// keeps the projection below from dividing by zero.
									if ((Actor.state != 2 && Actor.state != 9 || !side.isHome ? Actor.ball.targetX == 135168
											: Actor.ball.targetX == -135168) || Actor.ball.targetX == Actor.ball.x) {
										coverY = Actor.ball.targetY;
									} else {
										// Projects the ball's path onto the cover line x = coverX.
										// Ball at (100000, 0) heading for (120000, 10000) with
										// coverX 133120 gives coverY = 10000 * 33120 / 20000 =
										// 16560.
										coverY = Actor.ball.y
												+ (Actor.ball.targetY - Actor.ball.y) * (coverX - Actor.ball.x) / (Actor.ball.targetX - Actor.ball.x);
									}
									// onLine: the cover point is within 9472 of the goal centre,
									// or within 17408 for ball states 2 and 9. For a grounded ball
									// beyond 121856 from halfway, the keeper covers the ball
									// itself.
									if ((onLine = coverY <= 9472 && coverY >= -9472
											|| (Actor.state == 2 || Actor.state == 9) && coverY > -17408 && coverY < 17408 ? 1 : 0) != 0
											&& Actor.grounded && Actor.state != 1 && Actor.state != 2 && Actor.state != 10 && Actor.state != 9
											&& ballReach > 121856) {
										coverX = Actor.ball.x;
										coverY = Actor.ball.y;
									}
								}
							}
							if (onLine != 0 && goalie.order != 17 && Card.lastKicker.team.sideIndex != side.sideIndex && ballReach < 135168 && ballReach > interceptRange
									&& (matchState == 0 || restartPhase != 0 && restartPhase != 3)
									&& (penaltyMode || (goalie.targetX != coverX || goalie.targetY != coverY) && goalie.facing == goalie.homeFacing)) {
								goalie.order = 17;
								goalie.targetX = coverX;
								goalie.targetY = coverY;
								int slot = 0;
								side.queueLengths[0] = 0;
							}
							if (!penaltyMode && side.possession == -1 && goalie.order != 17 && Card.owner == null && Card.receiver == null
									&& (Card.lastTouch == null || Card.lastTouch.team.sideIndex != side.sideIndex) && Actor.state != 2 && Actor.state != 9) {
								Card nearestOwn = Card.nearestToBall(side.sideIndex, true);
								Object spare = null;
								if (nearestOwn.index == 0 && Actor.ball.y < 24192 && Actor.ball.y > -24192 && GameCanvas.gameMode != 6) {
									Actor nearestRival = Card.nearestToBall(1 - side.sideIndex, false);
									int ballX = Actor.grounded ? Actor.ball.x : Actor.ball.targetX;
									int ballY = Actor.grounded ? Actor.ball.y : Actor.ball.targetY;
									if (side.inDangerZone(ballX, ballY)
											&& GameCanvas.distance(goalie.x - ballX, goalie.y - ballY) + 4608 < GameCanvas.distance(nearestRival.x - ballX, nearestRival.y - ballY)) {
										int slot = 0;
										side.queueLengths[0] = 0;
										goalie.order = 15;
									}
								}
							}
							switch (goalie.order) {
							case 14:
								if (Card.owner == null && Card.receiver == null) {
									if ((side.possession == -1 && side.inDangerZone(Actor.ball.x, Actor.ball.y) && keeperGap < 17920 && side.underThreat()
											|| threat != 0) && GameCanvas.gameMode != 6) {
										int slot = 0;
										side.queueLengths[0] = 0;
										goalie.order = 15;
										break;
									}
								} else {
									if (Card.owner != null && goalie.holdingBall) {
										int slot = 0;
										side.queueLengths[0] = 0;
										Card.owner.order = 16;
										break;
									}
									if (side.possession == -1) {
										int goalGap = GameCanvas.distance(Actor.ball.x + (side.isHome ? 135168 : -135168), Actor.ball.y);
										if (side.inDangerZone(Actor.ball.x, Actor.ball.y)
												&& (keeperGap < 15360 || threat != 0 || goalGap < 24 * goalie.speed) && GameCanvas.gameMode != 6) {
											int slot = 0;
											side.queueLengths[0] = 0;
											goalie.order = 15;
											break;
										}
									}
								}
								// The post-increment counts every tick, but positionKeeper is
								// called only once more than four ticks have passed. keeperTicks
								// resets only when it returns true, so after that it is tried
								// every tick.
								if (side.keeperTicks++ > 4L && side.positionKeeper() && GameCanvas.gameMode != 6) {
									int slot = 0;
									side.queueLengths[0] = 0;
									side.enqueue(0, 1, goalie.targetX, goalie.targetY, -1);
									side.enqueue(0, 6, -1, -1, -1);
									side.keeperTicks = 0L;
								}
								break;
							case 15:
								if (Card.owner == null && Card.receiver == null) {
									int useCurrent = goalie.ballDistance >= 15360 && GameCanvas.distance(Actor.ball.velocityX, Actor.ball.velocityY) >= 2048 ? 0 : 1;
									int aimX = Actor.ball.targetX;
									int aimY = Actor.ball.targetY;
									if (useCurrent != 0) {
										aimX = Actor.ball.x;
										aimY = Actor.ball.y;
									}
									if (side.isHome) {
										// Keeps the keeper's aim 256 inside the goal line (134912
										// vs 135168).
										if (aimX < -134912) {
											aimX = -134912;
										}
									} else if (aimX > 134912) {
										aimX = 134912;
									}
									int slot = 0;
									side.queueLengths[0] = 0;
									side.enqueue(0, 1, aimX, aimY, -1);
									break;
								}
								if (Card.owner != null && goalie.holdingBall) {
									int slot = 0;
									side.queueLengths[0] = 0;
									goalie.order = 16;
									break;
								}
								if (side.possession == -1) {
									int slot = 0;
									side.queueLengths[0] = 0;
									int goalX = side.isHome ? -135168 : 135168;
									Card ballHolder;
									// This is the direction from the keeper's goal to the ball
									// holder. A holder facing that way is heading away from goal,
									// so the keeper drops back to order 14.
									int holderDirection = Card.directionTo((ballHolder = Card.owner != null ? Card.owner : Card.receiver).x - goalX, ballHolder.y);
									if (ballHolder.facing == holderDirection) {
										goalie.order = 14;
										side.keeperTicks = 0L;
										break;
									}
									if (keeperGap >= 4608 && (GameCanvas.gameMode != 6 || GameCanvas.distance(side.gridToWorld(Engine.awayTeam.units[0].homeX)
											- Engine.awayTeam.units[0].x, side.gridToWorld(Engine.awayTeam.units[0].homeY) - Engine.awayTeam.units[0].y)
											<= 20480)) {
										if (keeperGap >= 15360 && threat == 0) {
											// Rotating the holder's direction by four points the
											// offset back toward the goal. The keeper waits 7680
											// short of the ball on that line instead of charging.
											Card.computeOffset(7680, holderDirection + 4 & 7);
											side.enqueue(0, 1, Actor.ball.x + Card.offsetX, Actor.ball.y + Card.offsetY, -1);
											break;
										}
										side.enqueue(0, 1, Actor.ball.x, Actor.ball.y, -1);
										break;
									}
									if (GameCanvas.gameMode == 6) {
										side.enqueue(0, 12, -1, -1, -1);
										break;
									}
									side.enqueue(0, 7, -1, -1, -1);
									break;
								}
								goalie.order = 14;
								side.keeperTicks = 0L;
								break;
							case 16:
								if (side.controlMode == 0 && goalie.humanControlled) {
									break;
								}
								// Outside the tutorial and mode 2, the keeper distributes every
								// other possession tick while the ball is in play, and always from
								// possessionTime 48. The throw goes toward direction 2 for the
								// home side and 6 for the away side, that is, toward the attacking
								// end.
								if (!Actor.outOfPlay && (Card.possessionTime & 1) == 0 || Card.possessionTime >= 48) {
									int slot = 0;
									side.queueLengths[0] = 0;
									int throwDirection = side.isHome ? 2 : 6;
									if (GameCanvas.gameMode != 6 && GameCanvas.gameMode != 2) {
										boolean found = false;
										// Tries the throw direction and its two neighbours at
										// range 9 first, then the straight direction at 6. If none
										// is found, findUnit is used with passX and passY set from
										// that unit's target.
										for (int dir = throwDirection - 1; dir <= throwDirection + 1; dir++) {
											if (goalie.findPassTarget(dir, 9)) {
												found = true;
												break;
											}
										}
										if (!found) {
											found = goalie.findPassTarget(throwDirection, 6);
										}
										if (!found) {
											Card.passIndex = findUnit(side.sideIndex, 1, 10, 1);
											Card.passX = side.units[Card.passIndex].targetX;
											Card.passY = side.units[Card.passIndex].targetY;
										}
										int target = Card.passIndex;
										// The receiver's queue is replaced by a one-tick pause.
										side.queueLengths[target] = 0;
										side.enqueue(Card.passIndex, 12, -1, -1, 1);
									} else {
										goalie.findPassTarget(throwDirection, 3);
									}
									// The keeper turns only if the throw direction is more than
									// one step from its facing.
									if (Math.abs(Card.turnDelta(throwDirection, goalie.facing)) > 1) {
										side.enqueue(0, 6, -1, -1, throwDirection);
									}
									side.enqueue(0, 3, Card.passX, Card.passY, 5120);
								}
								if (Card.owner == null) {
									goalie.order = 14;
									side.keeperTicks = 0L;
								}
								break;
							case 17:
								if (goalie.animation != 7) {
									int shoot = 0;
									if (penaltyMode) {
										shoot = 1;
										Card.shotX = side.isHome ? -135168 : 135168;
										if (side.controlMode == 1) {
											penaltyDirection = GameCanvas.randomRange(-1, 1);
										}
										if (penaltyDirection == -1) {
											// 15359 is one below 15360, keeping the penalty aim
											// just inside that bound. shotZ is a random 0..46
											// shifted by 8 for controlMode 1. Otherwise it is 0 or
											// 11776, split at a ball height of 6656.
											Card.shotY = -15359;
										} else if (penaltyDirection == 1) {
											Card.shotY = 15359;
										} else {
											Card.shotY = 0;
										}
										if (side.controlMode == 1) {
											Card.shotZ = GameCanvas.randomRange(0, 46) << 8;
										} else {
											Card.shotZ = ((Actor) Actor.ball).height < 6656 ? 0 : 11776;
										}
									} else {
										int pathStep = -1;
										if (side.isHome ? Actor.ball.velocityX < 0 && Actor.ball.x > goalie.x
												: Actor.ball.velocityX > 0 && Actor.ball.x < goalie.x) {
											// Looks three path steps ahead for the point where the
											// ball reaches the keeper's x or the goal line, and
											// only while the cover point is on line.
											for (int step = Actor.pathIndex; step < Actor.pathIndex + 3; step++) {
												if (onLine != 0 && (side.isHome
														? Actor.pathX[step] <= -135168 || Actor.pathX[step] <= goalie.x
														: Actor.pathX[step] >= 135168 || Actor.pathX[step] >= goalie.x)) {
													pathStep = step;
													break;
												}
											}
										}
										if (pathStep >= 0) {
											Card.shotX = Actor.pathX[pathStep];
											Card.shotY = Actor.pathY[pathStep];
											Card.shotZ = Actor.pathZ[pathStep];
											shoot = 1;
										}
									}
									if (shoot != 0) {
										int slot = 0;
										side.queueLengths[0] = 0;
										side.enqueue(0, 100, -1, -1, -1);
										break;
									}
									if (Card.owner != null) {
										if (goalie.holdingBall) {
											int slot = 0;
											side.queueLengths[0] = 0;
											goalie.order = 16;
											break;
										}
										goalie.order = 14;
										side.keeperTicks = 0L;
										break;
									}
									if (side.queueLengths[0] == 0) {
										if (onLine != 0) {
											if (side.inDangerZone(Actor.ball.x, Actor.ball.y) && GameCanvas.distance(Actor.ball.velocityX, Actor.ball.velocityY) < 1800) {
												side.enqueue(0, 1, Actor.ball.x, Actor.ball.y, -1);
												break;
											}
											side.enqueue(0, 1, goalie.targetX, goalie.targetY, -1);
											side.enqueue(0, 6, -1, -1, -1);
											break;
										}
										goalie.order = 14;
										side.keeperTicks = 0L;
										break;
									}
									if (Card.lastTouch == goalie && Math.abs(Actor.ball.y) < 68 && ballReach > 106496) {
										int slot = 0;
										side.queueLengths[0] = 0;
										side.enqueue(0, 1, Actor.ball.x, Actor.ball.y, -1);
									}
								}
								break;
							case 18:
								if (matchState == 4 && restartPhase <= 5) {
									int slot = 0;
									side.queueLengths[0] = 0;
									break;
								}
								if (side.queueLengths[0] == 0) {
									side.enqueue(0, 1, goalie.targetX, goalie.targetY, -1);
									side.enqueue(0, 6, -1, -1, -1);
								}
								break;
							default:
								break;
							}
						}
					} else {
						switch (unit.order) {
						case 0:
						case 2:
						case 3:
						case 4:
						case 10:
							if (matchState == 8) {
								self.queueLengths[i] = 0;
								break;
							}
							if (self.possession == -1 && matchState != 3 && self.isMarking(i)) {
								break;
							}
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.enqueue(i, 1, unit.targetX, unit.targetY, -1);
								self.enqueue(i, 6, -1, -1, -1);
								break;
							}
							if (self.queueLengths[i] == 0) {
								if (holder != null) {
									if (self.possession == 1) {
										// Every eighth frame a unit beyond offsideLine steps back
										// to offsideLine - 1 at its own row, if that cell is open.
										if (self.toGrid(unit.x) > self.offsideLine && (GameCanvas.frameCount & 7L) == 0L) {
											if (isOpen(self.offsideLine - 1, self.toGrid(unit.y))) {
												self.enqueue(i, 1, self.toWorld(self.offsideLine - 1), self.toWorld(self.toGrid(unit.y)), -1);
												self.enqueue(i, 6, -1, -1, -1);
											}
											break;
										}
										if (unit.ballDistance <= 16384 && (GameCanvas.frameCount & 7L) == 0L) {
											boolean leftSide = holder.isLeftOf(unit.x, unit.y, holder.facing);
											// Near the ball holder, a unit sidesteps one cell at
											// 90 degrees to the holder's facing, on the side it
											// already occupies.
											int dir = self.toDirection(holder.facing) + (leftSide ? 2 : -2) & 7;
											if (isOpen(self.toGrid(unit.x) + Engine.DIRECTION_STEPS[dir + 2], self.toGrid(unit.y) + Engine.DIRECTION_STEPS[dir])) {
												self.enqueue(i, 1, self.toWorld(self.toGrid(unit.x) + Engine.DIRECTION_STEPS[dir + 2]),
														self.toWorld(self.toGrid(unit.y) + Engine.DIRECTION_STEPS[dir]), -1);
												self.enqueue(i, 6, -1, -1, -1);
											}
										}
									}
									break;
								}
								self.enqueue(i, 6, -1, -1, -1);
							}
							break;
						case 1:
							if (self.controlMode != 0) {
								if (!self.runningPlay && (unit.canShoot() || unit.canPass())) {
									if (self.queueLengths[i] == 0) {
										if (Actor.state != 1 && Actor.state != 10) {
											self.patience = 10;
										} else {
											self.patience = 5;
										}
										int option = self.chooseOption(unit);
										int optionGap = GameCanvas.distance(options[option][2] - unit.x, options[option][3] - unit.y);
										self.queueLengths[i] = 0;
										int style = 0;
										if (options[option][0] != 1) {
											// Roll 0..4 plays straight, 5..7 first faces the
											// target unless it already faces it, and 8..9 uses the
											// one-touch style 2. A loose ball in states 1 or 10
											// last touched by an outfield unit forces 9.
											int roll = GameCanvas.randomRange(0, 9);
											if ((Actor.state == 1 || Actor.state == 10) && Card.lastTouch != null && Card.lastTouch.index != 0) {
												roll = 9;
											}
											if (roll <= 4) {
												style = 0;
											} else if (roll <= 7) {
												if (Card.directionTo(options[option][2] - unit.x, options[option][3] - unit.y) == unit.facing) {
													style = 0;
												} else {
													style = 1;
												}
											} else {
												style = 2;
												// Style 2 drops to style 1 for option 5, and for
												// options 3, 4 and 10000 beyond 65536.
												if (options[option][0] == 5 || (options[option][0] == 4 || options[option][0] == 3
														|| options[option][0] == 10000) && optionGap > 65536) {
													style = 1;
												}
											}
										}
										if (style == 1) {
											if (options[option][0] == 10000) {
												self.enqueue(i, 9, self.isHome ? 135168 : -135168, 0, -1);
											} else {
												self.enqueue(i, 9, options[option][2], options[option][3], -1);
											}
										}
										if (style != 2) {
											self.enqueue(i, 13, -1, -1, -1);
										}
										switch (options[option][0]) {
										// Option 1 empties the queue, discarding any command 9 or
										// 13 already added above.
										case 1:
											self.queueLengths[i] = 0;
											break;
										case 3:
											if (style != 2) {
												self.enqueue(i, 3, options[option][2], options[option][3], -1);
												break;
											}
											self.enqueue(i, 10, options[option][2], options[option][3], -1);
											self.enqueue(i, 13, -1, -1, -1);
											break;
										case 4:
											if (style != 2) {
												self.enqueue(i, 2, options[option][2], options[option][3], -1);
												break;
											}
											self.enqueue(i, 10, options[option][2], options[option][3], -1);
											self.enqueue(i, 13, -1, -1, -1);
											break;
										case 5:
											self.enqueue(i, 1, options[option][2], options[option][3], -1);
											break;
										case 10000:
											if (style != 2) {
												self.enqueue(i, 4, -1, -1, GameCanvas.randomRange(0, 13312));
												break;
											}
											self.enqueue(i, 11, -1, -1, -1);
											self.enqueue(i, 13, -1, -1, -1);
											break;
										default:
											break;
										}
									}
									break;
								}
								if (changed != 0) {
									self.queueLengths[i] = 0;
									if (!self.runningPlay) {
										if (self.possession == -1 && GameCanvas.difficulty < 4 && unit.receiving && Card.receiver == null && Card.lastTouch != null
												&& (unit.flags & 0x20) == 0 && (Actor.state == 0 || Card.lastTouch.index == 0)) {
											// An interception is delayed by reaction times 4, 2 or
											// 1 depending on difficulty.
											self.enqueue(i, 12, -1, -1, unit.reaction * GameCanvas.byDifficulty(4, 2, 1));
										}
										self.enqueue(i, 1, unit.targetX, unit.targetY, GameCanvas.difficulty > 0 ? 1 : -1);
										break;
									}
									int facingDirection = Card.directionTo(self.facingX - unit.x, self.facingY - unit.y);
									if (Card.turnDelta(unit.facing, facingDirection) != 0) {
										self.enqueue(i, 6, -1, -1, facingDirection);
									}
									break;
								}
								// pathLimit counts down once per tick, here or in the branch
								// below. With pathLimit 20 and arrival 15, the unit waits five
								// ticks and sets off when both are 15. If it cannot arrive in time
								// even at sprint speed, it goes for the ball and the run ends.
								if (self.runningPlay && self.queueLengths[i] == 0) {
									int moveFlag = -1;
									int arrival;
									if ((arrival = Card.timeToReach(unit.speed, unit.x, unit.y, self.targetX, self.targetY) + self.pathOffset) > self.pathLimit) {
										arrival = Card.timeToReach(unit.sprintSpeed, unit.x, unit.y, self.targetX, self.targetY) + self.pathOffset;
										// moveFlag 0 rather than -1 makes the move command sprint,
										// since command 1 passes argValue != -1 on.
										moveFlag = 0;
									}
									if (arrival < self.pathLimit) {
										self.pathLimit--;
										// A one-tick placeholder: the execution loop below sees -1
										// at the head and drops it this tick, so the timing test
										// runs again next tick with pathLimit one lower.
										self.commandQueue[i << 4] = -1;
										self.queueLengths[i] = 1;
										break;
									}
									self.queueLengths[i] = 0;
									if (arrival == self.pathLimit) {
										self.enqueue(i, 1, self.targetX, self.targetY, moveFlag);
									} else {
										self.enqueue(i, 1, Actor.ball.targetX, Actor.ball.targetY, 1);
										self.runningPlay = false;
										self.runPhase = 0;
									}
									// Once at the target, the unit clears the ball if it is the
									// set-piece side inside the other side's danger zone.
									// Otherwise it shoots or passes toward its attacking end.
									if (self.sideIndex == Engine.setPieceSide && Engine.sides[1 - self.sideIndex].inDangerZone(unit.x, unit.y)) {
										self.enqueue(i, 11, -1, -1, -1);
									} else {
										int passMode = 0;
										if (Card.lastTouch != null && Card.lastTouch.team.sideIndex != self.sideIndex) {
											passMode = 3;
										}
										unit.findPassTarget(self.isHome ? 2 : 6, passMode);
										self.enqueue(i, 10, Card.passX, Card.passY, -1);
									}
									self.enqueue(i, 13, -1, -1, -1);
									break;
								}
								if (self.runningPlay) {
									self.pathLimit--;
									break;
								}
								// Does not chase a ball still in the air that is heading to nobody
								// or to a teammate.
								if (Card.receiver != unit && (Card.receiver == null || Card.receiver.team.sideIndex == self.sideIndex)
										&& (Actor.ball.velocityX != 0 || Actor.ball.velocityY != 0) && !Actor.grounded) {
									break;
								}
								self.queueLengths[i] = 0;
								self.enqueue(i, 1, Actor.ball.x, Actor.ball.y, GameCanvas.difficulty > 0 ? 1 : -1);
							}
							break;
						case 5:
							// The ball owner re-plans when idle, or when only a ready single move
							// remains.
							if (self.controlMode != 0
									&& (self.queueLengths[i] == 0 || self.queueLengths[i] == 1 && self.commandQueue[i << 4] == 1 && unit.isReady())) {
								int option = self.chooseOption(unit);
								// patience drops while dribbling with option 5 short of
								// offsideLine - 1. Any other choice resets it to 5, and option 1
								// then adds one.
								if (options[option][0] == 5 && self.toGrid(unit.x) < self.offsideLine - 1 && self.patience <= 5) {
									self.patience--;
								} else {
									self.patience = 5;
								}
								if (options[option][0] == 1) {
									self.patience++;
								}
								switch (options[option][0]) {
								case 1:
									self.enqueue(i, 12, -1, -1, 5);
									break;
								case 3:
									self.enqueue(i, 3, options[option][2], options[option][3], -1);
									break;
								case 4:
									self.enqueue(i, 2, options[option][2], options[option][3], -1);
									break;
								case 5:
									if (self.dribbleDirection != -1 && (unit.animation == 1 || unit.animation == 0)) {
										self.enqueue(i, 5, -1, -1, self.dribbleDirection);
										break;
									}
									self.enqueue(i, 1, options[option][2], options[option][3], -1);
									break;
								case 10000:
								{
									int slot = 0;
									self.enqueue(i, 4, -1, -1, GameCanvas.randomRange(0, 13312));
									break;
								}
								default:
									break;
								}
							}
							break;
						case 7:
							if (matchState == 0 && (self.possession != -1 || !self.isMarking(i))) {
								if (changed != 0) {
									self.queueLengths[i] = 0;
									self.idleTicks = 0;
								} else {
									self.idleTicks++;
								}
								int ballCells = unit.ballDistance >> 8;
								if (self.queueLengths[i] == 0) {
									if (ballCells > 100) {
										self.passSpot(holder.index, 1);
										self.enqueue(i, 1, passX, passY, -1);
										self.enqueue(i, 6, -1, -1, -1);
										break;
									}
									if (GameCanvas.difficulty > 0 && unit.lockState != 0 && (holder.velocityX != 0 || holder.velocityY != 0)) {
										unit.follow(holder.index);
									} else {
										self.passSpot(holder.index, 0);
										self.enqueue(i, 1, passX, passY, -1);
									}
									int spare = 0;
									if (self.inDangerZone(holder.x, holder.y)) {
										self.idleTicks = 0;
										if (holder.animation == 4) {
											if (ballCells <= 7680) {
												self.enqueue(i, 6, -1, -1, -1);
												self.enqueue(i, 8, -1, -1, -1);
												break;
											}
											self.releaseUnit(i);
										}
									}
								}
							}
							break;
						case 8:
							if (self.possession == -1 && self.isMarking(i) || holder == null && Card.passTargets[1 - self.sideIndex] == null) {
								break;
							}
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.enqueue(i, 1, unit.targetX, unit.targetY, -1);
								self.enqueue(i, 6, -1, -1, -1);
								break;
							}
							if (self.queueLengths[i] == 0) {
								if (holder != null && unit.markedTarget == holder.index) {
									if (self.toGrid(holder.x) < -5) {
										self.passSpot(unit.markedTarget, 0);
									} else {
										self.passSpot(unit.markedTarget, 1);
									}
								} else if (self.toGrid(self.opponent.units[unit.markedTarget].x) <= -11
										&& Math.abs(self.toGrid(self.opponent.units[unit.markedTarget].y)) < 5) {
									self.passSpot(unit.markedTarget, 1);
								} else {
									self.passSpot(unit.markedTarget, 2);
								}
								self.enqueue(i, 1, passX, passY, holder == Card.receiver ? 1 : -1);
								self.enqueue(i, 6, -1, -1, -1);
							}
							break;
						case 9:
							if (changed != 0) {
								self.queueLengths[i] = 0;
							}
							break;
						case 11:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.enqueue(i, 6, -1, -1, -1);
							}
							break;
						case 12:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.enqueue(i, 12, -1, -1, GameCanvas.randomRange(15, 25));
								self.enqueue(i, 1, unit.targetX, unit.targetY, -1);
							}
							break;
						case 13:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								Card marked = self.opponent.units[unit.markTarget];
								// Marks 6144 behind the rival, opposite its facing, and
								// re-approaches once more than 3840 away.
								Card.computeOffset(6144, marked.facing + 4 & 7);
								self.enqueue(i, 1, marked.x + Card.offsetX, marked.y + Card.offsetY, 0);
								self.enqueue(i, 6, -1, -1, unit.homeFacing);
								break;
							}
							if (self.queueLengths[i] == 0) {
								Card marked;
								int oldWantX = (marked = self.opponent.units[unit.markTarget]).wantX;
								int oldWantY = marked.wantY;
								int oldTargetX = marked.targetX;
								int oldTargetY = marked.targetY;
								self.assignTo(marked.index, marked.planX, marked.planY, false);
								if (marked.wantX == oldWantX && marked.wantY == oldWantY) {
									marked.targetX = self.gridToWorld(oldWantX);
									marked.targetY = self.gridToWorld(oldWantY);
									// The rival is flagged to replan when its spot changes, or
									// when its world target moved more than 7680.
									if (GameCanvas.distance(oldTargetX - marked.targetX, oldTargetY - marked.targetY) > 7680) {
										self.opponent.replan[marked.index] = true;
									}
								} else {
									self.opponent.replan[marked.index] = true;
								}
								if (GameCanvas.distance(unit.x - marked.x, unit.y - marked.y) > 3840) {
									Card.computeOffset(6144, marked.facing + 4 & 7);
									self.enqueue(i, 1, marked.x + Card.offsetX, marked.y + Card.offsetY, 0);
									self.enqueue(i, 6, -1, -1, unit.homeFacing);
								}
							}
							break;
						case 19:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.enqueue(i, 6, -1, -1, -1);
							}
							unit.pause(0);
							break;
						case 20:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								// Units past a goal line first walk back onto it before
								// celebrating.
								if (unit.x > 135168) {
									self.enqueue(i, 1, 135168, unit.y, 0);
								} else if (unit.x < -135168) {
									self.enqueue(i, 1, -135168, unit.y, 0);
								} else {
									self.enqueue(i, 12, -1, -1, GameCanvas.randomRange(10, 20));
								}
								// Targets within 160 cells of the centre line are moved to row 8
								// or -8.
								if (Math.abs(unit.targetY >> 8) < 160) {
									unit.targetY = self.toWorld(GameCanvas.randomRange(0, 1) == 0 ? 8 : -8);
								}
								if (self.celebrationType == 5) {
									self.enqueue(i, 200, unit.targetX, unit.targetY, 1);
								} else if (self.celebrationType == 0) {
									self.enqueue(i, 1, unit.targetX, unit.targetY, 1);
								} else {
									self.enqueue(i, 1, unit.targetX, unit.targetY, 1);
									if (self.celebrationType == 1) {
										self.enqueue(i, 200, -1, -1, 3);
									} else if (self.celebrationType == 2) {
										self.enqueue(i, 200, -1, -1, 4);
									}
								}
								if (i == 0 && unit.animation == 8) {
									unit.nextAnimation = 11;
									unit.animation = 11;
								}
								break;
							}
							if (self.queueLengths[i] == 0 && self.celebrationDelay > 0) {
								if (self.celebrationType == 3) {
									self.enqueue(i, 200, -1, -1, 12);
								} else if (self.celebrationType == 4) {
									self.enqueue(i, 200, -1, -1, 13);
								}
								self.celebrationDelay--;
								break;
							}
							if (self.queueLengths[i] == 0 && self.celebrationDelay == 0) {
								self.enqueue(i, 200, -1, -1, self.celebrationAction);
								if (self.celebrationAction == 14) {
									unit.lookDirection = Card.directionTo(self.celebrationX - unit.x, self.celebrationY - unit.y);
								}
								if (matchState == 9) {
									unit.lookDirection = Card.directionTo(Actor.focusPoint.x - unit.x, Actor.focusPoint.y - unit.y);
								}
							}
							break;
						case 21:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								if (unit.x > 135168) {
									self.enqueue(i, 1, 135168, unit.y, 0);
								} else if (unit.x < -135168) {
									self.enqueue(i, 1, -135168, unit.y, 0);
								} else {
									self.enqueue(i, 12, -1, -1, GameCanvas.randomRange(10, 20));
								}
								self.enqueue(i, 1, unit.targetX, unit.targetY, -1);
								if (self.celebrationType == 1) {
									self.enqueue(i, 200, -1, -1, 3);
									break;
								}
								if (self.celebrationType == 2) {
									self.enqueue(i, 200, -1, -1, 4);
								}
								break;
							}
							if (self.queueLengths[i] == 0) {
								if (Card.lastTouch != null && Card.lastTouch.team.sideIndex == self.sideIndex) {
									if (self.celebrationAction == 14) {
										unit.lookDirection = Card.directionTo(self.celebrationX - unit.x, self.celebrationY - unit.y);
									} else {
										unit.lookDirection = Card.directionTo(Card.lastTouch.x - unit.x, Card.lastTouch.y - unit.y);
									}
								}
								if (self.celebrationAction != 17 && matchState != 9) {
									if (self.celebrationAction == 16) {
										self.enqueue(i, 200, -1, -1, 2);
										break;
									}
									self.enqueue(i, 200, -1, -1, self.celebrationAction);
									break;
								}
								self.enqueue(i, 200, -1, -1, 2);
								unit.lookDirection = Card.directionTo(Actor.focusPoint.x - unit.x, Actor.focusPoint.y - unit.y);
							}
							break;
						case 22:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								if (restartPhase == 1) {
									self.enqueue(i, 6, -1, -1, Card.directionTo(Actor.restartPoint.x - unit.x, Actor.restartPoint.y - unit.y));
								} else {
									self.enqueue(i, 12, -1, -1, GameCanvas.randomRange(15, 35));
								}
								int roll = GameCanvas.randomRange(0, 9);
								if (GameCanvas.randomRange(0, 3) > 0 && matchState != 1 && matchState != 9 && i != 0) {
									self.enqueue(i, 200, -1, -1, 8);
								} else if (roll < 5) {
									self.enqueue(i, 200, -1, -1, 5);
								} else {
									self.enqueue(i, 200, -1, -1, 6);
								}
								if (matchState == 1) {
									if (i == 0) {
										if (self.positionKeeper()) {
											self.enqueue(i, 1, unit.targetX, unit.targetY, -1);
										}
										break;
									}
									self.enqueue(i, 1, self.gridToWorld(unit.lineX), unit.y, -1);
								}
							}
							break;
						case 24:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.enqueue(i, 12, -1, -1, GameCanvas.randomRange(15, 45));
								if (GameCanvas.randomChance()) {
									if (self.score > self.opponent.score) {
										if (GameCanvas.gameState == 99) {
											self.enqueue(i, 200, -1, -1, 3);
										} else {
											self.enqueue(i, 200, -1, -1, 2);
										}
									} else if (self.score < self.opponent.score) {
										if (GameCanvas.randomRange(0, 1) == 0) {
											self.enqueue(i, 200, -1, -1, 6);
										} else {
											self.enqueue(i, 200, -1, -1, 5);
										}
									}
								}
								if (self.score < self.opponent.score) {
									self.enqueue(i, 200, 0, -86016, 19);
									break;
								}
								self.enqueue(i, 1, unit.targetX, unit.targetY, -1);
							}
							break;
						case 25:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								// Walk-offs are staggered by unit index: index 3 waits 73..76
								// ticks.
								self.enqueue(i, 12, -1, -1, i * GameCanvas.randomRange(6, 7) + 55);
								if (GameCanvas.stadiumLayout == 0) {
									self.enqueue(i, 1, (self.sideIndex == Engine.firstSide ? -10 : 0) << 8, -91136, -1);
								} else {
									self.enqueue(i, 1, 518 << 8, (self.sideIndex == Engine.firstSide ? -311 : -301) << 8, -1);
								}
								self.enqueue(i, 1, 10 * (self.sideIndex == Engine.firstSide ? -1 : 1) << 8, -75776, -1);
								break;
							}
							if (self.queueLengths[i] == 0) {
								// Lineup spots are 10 cells apart by index and mirrored by side.
								// Index 3 on firstSide is at x = -90 << 8.
								self.enqueue(i, 1, (12 - unit.index) * 10 * (self.sideIndex == Engine.firstSide ? -1 : 1) << 8, -75776, -1);
								self.enqueue(i, 6, -1, -1, Card.directionTo(lineupX(unit) - unit.x, self.gridToWorld(unit.homeY) - unit.y));
								self.enqueue(i, 200, -1, 500, 18);
							}
							break;
						case 26:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.enqueue(i, 200, -1, -1, 11);
							}
							break;
						case 27:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								if (GameCanvas.stadiumLayout != 0) {
									int baseY = -75776;
									if (self.sideIndex == Engine.firstSide) {
										self.enqueue(i, 1, (unit.index - 12) * 10 << 8, baseY, -1);
									} else {
										self.enqueue(i, 1, 0, baseY + 2560, -1);
										self.enqueue(i, 1, (12 - unit.index) * 10 << 8, baseY, -1);
									}
								}
								int extraDelay = 0;
								if (GameCanvas.stadiumLayout == 0) {
									extraDelay = 80;
								}
								// The hold lasts 150 ± 10 ticks, plus 80 with stadiumLayout 0.
								self.enqueue(i, 200, -1, extraDelay + 150 + GameCanvas.randomRange(-10, 10), 18);
								break;
							}
							if (self.queueLengths[i] == 0) {
								int walkX = lineupX(unit);
								int walkY = self.gridToWorld(unit.homeY);
								if (GameCanvas.distance(walkX - unit.x, walkY - unit.y) > 1024) {
									self.enqueue(i, 6, -1, -1, Card.directionTo(walkX - unit.x, walkY - unit.y));
									self.enqueue(i, 1, walkX, walkY, -1);
									self.enqueue(i, 6, -1, -1, Card.directionTo(0 - unit.x, 0 - unit.y));
								}
							}
							break;
						case 28:
						case 29:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								int celebrateX;
								int celebrateY;
								if (unit.order == 28) {
									celebrateX = self.sideIndex == Engine.startingSide ? 6 : 2;
									celebrateY = lineupX(unit);
								} else {
									celebrateX = 0;
									celebrateY = -91136;
								}
								if (unit.order == 28) {
									self.enqueue(i, 12, -1, -1, 12);
								}
								self.enqueue(i, 200, celebrateX, celebrateY, 19);
							}
							break;
						case 30:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								unit.visible = false;
								self.enqueue(i, 200, -7680, -91136, 20);
								self.enqueue(i, 200, -1, -1, 5);
							}
							break;
						case 31:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.enqueue(i, 12, -1, -1, 3);
								self.enqueue(i, 200, -1, -1, 2);
								self.enqueue(i, 1, 0, 0, -1);
							}
							break;
						case 32:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								self.enqueue(i, 12, -1, -1, 3);
								if (GameCanvas.randomRange(0, 9) < 5) {
									self.enqueue(i, 200, -1, -1, 5);
									break;
								}
								self.enqueue(i, 200, -1, -1, 6);
							}
							break;
						case 33:
							if (changed != 0) {
								self.queueLengths[i] = 0;
								if (restartPhase == 1) {
									self.enqueue(i, 6, -1, -1, Card.directionTo(Actor.restartPoint.x - unit.x, Actor.restartPoint.y - unit.y));
								} else {
									self.enqueue(i, 12, -1, -1, 0);
								}
								if (celebrant == unit && (celebrant.animation == 1 || celebrant.animation == 10)
										&& (unit.team.isHome && Card.isFacing(2, unit.facing) || !unit.team.isHome && Card.isFacing(6, unit.facing))) {
									self.enqueue(i, 200, -1, -1, 21);
									break;
								}
								self.enqueue(i, 200, -1, -1, 5);
							}
							break;
						default:
							break;
						}
					}
				}
			}
		}
		// run the next queued command of each unit
		for (int i = 10; i >= 0; i--) {
			Card unit;
			if ((unit = this.units[i]).order != -1 && unit.status == 0) {
				// An empty queue idles the unit. In matchState 0 and 16 it also turns back to its
				// home facing.
				if (queueLengths[i] == 0) {
					if (matchState != 15 && matchState != 17) {
						unit.idle(false);
						if ((matchState == 0 || matchState == 16) && unit.facing != unit.homeFacing) {
							unit.turnTo(-1);
						}
					} else {
						unit.idle(true);
					}
				} else if (unit.isReady() || commandQueue[i << 4] == -1) {
					int unitIndex = i;
					Engine side = this;
					// Drops the finished head command by shifting the unit's other three four-int
					// slots down one. For unit 2 the block is ints 32..47, so ints 36..47 move to
					// 32..43. Nothing clears the old last slot; queueLengths limits what is read.
					System.arraycopy(commandQueue, (unitIndex << 4) + 4, side.commandQueue, unitIndex << 4, 12);
					side.queueLengths[unitIndex]--;
					if (queueLengths[i] != 0) {
						Card lockedRival;
						// A lock on a rival that is neither the ball owner nor the receiver is
						// released before the next command runs.
						if (unit.lockState == 0 && (lockedRival = opponent.units[unit.lockTarget]) != Card.owner && lockedRival != Card.receiver) {
							unit.releaseLock();
						}
						int memberIndex = i;
						Engine squad = this;
						Card member = this.units[memberIndex];
						int command = squad.commandQueue[memberIndex << 4];
						int argX = squad.commandQueue[(memberIndex << 4) + 1];
						int argY = squad.commandQueue[(memberIndex << 4) + 2];
						int argValue = squad.commandQueue[(memberIndex << 4) + 3];
						switch (command) {
						case 1:
							// Keepers move directly in open play; in matchStates 9, 15 and 17 they
							// walk like everyone else.
							if (memberIndex == 0 && matchState != 9 && matchState != 15 && matchState != 17) {
								member.moveDirect(argX, argY);
								break;
							}
							if (squad.runningPlay && squad.units[memberIndex].order == 1) {
								member.moveTo(argX, argY, argValue != -1);
								break;
							}
							if (squad.units[memberIndex].order == 5 && squad.runFast) {
								member.moveTo(argX, argY, true);
								break;
							}
							if (squad.units[memberIndex].order == 1 && squad.units[memberIndex] == Card.receiver) {
								member.moveTo(argX, argY, squad.units[memberIndex].sprinting);
								break;
							}
							member.moveTo(argX, argY, argValue != -1);
							break;
						case 2:
							member.runTo(argX, argY, -1);
							break;
						case 3:
							member.jumpTo(argX, argY, 5120);
							break;
						case 4:
							member.idleFor(argValue);
							break;
						case 5:
							member.dribble(argValue);
							break;
						case 6:
							// An argument of -1 means the home facing; no turn is issued if the
							// unit already faces the wanted way.
							if (argValue == -1 && member.facing == member.homeFacing || member.facing == argValue) {
								break;
							}
							member.turnTo(argValue);
							break;
						case 7:
							// Tackles and slides turn into idling once the ball is out of play.
							if (Actor.outOfPlay) {
								member.idle(false);
								break;
							}
							member.tackle();
							break;
						case 8:
							if (Actor.outOfPlay) {
								member.idle(false);
								break;
							}
							member.slide();
							break;
						case 9:
							member.face(Card.directionTo(argX - member.x, argY - member.y));
							break;
						case 10:
							member.shootAt(argX, argY);
							break;
						case 11:
							member.clear();
							break;
						case 12:
							member.pause(argValue);
							break;
						case 100:
							member.penaltyKick();
							break;
						case 200:
							member.celebrate(argX, argY, argValue);
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}
}
