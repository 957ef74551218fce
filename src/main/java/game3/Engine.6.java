package game3;

public final class Engine {
	private int[] delays = new int[11];
	public static int eventType;
	public static int hitCount;
	public static boolean isServer;
	public static int aimTicks2;
	private static int comboCount2;
	private static int comboMask;
	public static boolean hasTarget = false;
	public static boolean blocked2;
	public static boolean chasing;

	/**
	 * 根据当前事件状态推进脚本流程。
	*/
	public static void updateState() {
		// States 2 to 20, except 16 under key 2, reposition team units every call. The controlled
		// unit is always skipped, so the player keeps it.
		if (eventType <= 20 && eventType > 1) {
			if (currentKey == 2 && eventType != 16) {
				for (int i = 10; i >= 0; i--) {
					Unit unit = activeSide2.units[i];

					// Once the controlled unit stands at (28672, 0), units not yet visited in this
					// pass get no new target.
					if (Unit.controlled != null && Unit.controlled.posX == 28672 && Unit.controlled.posY == 0) {
						break;
					}

					if (Unit.controlled == null || unit != Unit.controlled) {
						unit.moveTo(80896, 0, false);
					}
				}
			} else if (currentKey == 3) {
				Unit unit = activeSide2.units[9];

				if (Unit.controlled == null || unit != Unit.controlled) {
					unit.moveTo(109056, 0, false);
				}

				unit = activeSide2.units[8];

				if (Unit.controlled == null || unit != Unit.controlled) {
					unit.moveTo(114176, 80896, false);
				}
			}
		}

		switch (eventType) {
			case -2:
				difficulty = 0;
				setState(-1, 403);
				break;

			case -1:
				setState(difficulty == 0 ? 2 : 23, difficulty == 0 ? 404 : 413);
				break;

			case 1:
				if (activeSide2.units[9].ready) {
					comboCount2 = 0;
					comboMask = 0;

					if (difficulty == 1) {
						Unit.stepCount = 0;
						focusIndex = -1;
					}

					setState(difficulty == 0 ? 2 : 23, difficulty == 0 ? 404 : 413);
				}

				break;

			case 2:
				if (Unit.controlled != null && Unit.controlled.ready && Unit.controlled.action == 1) {
					// Each direction sets its own bit, so repeating one direction counts once.
					// Java masks the shift to five bits, so directions 32 and 0 would share a bit.
					if (((1 << Unit.controlled.direction) & comboMask) == 0) {
						comboCount2 ++;
						comboMask |= (1 << Unit.controlled.direction);
					}

					// Four distinct directions are needed, for example 0, 1, 2 and 3 giving mask
					// 0b1111 and count 4. After that, ten more qualifying calls pass before the
					// eleventh one advances.
					if (comboCount2 <= 3) {
					} else if (lastDelta < 10) {
						lastDelta ++;
					} else {
						lastSpawnY = 4;
						lastSpawnZ = 405;
						setState(45, 425);
					}
				}

				break;

			case 4:
				if (Unit.controlled != null && Unit.controlled == Unit.marked) {
					// The controlled unit must match the marked unit on 21 calls; reset happens
					// only on a state change, not when it stops matching.
					if (lastDelta < 20) {
						lastDelta ++;
					} else {
						lastSpawnY = 6;
						lastSpawnZ = 406;
						setState(45, 425);
					}
				}

				break;

			case 6:
				setState(7, 407);
				break;

			case 7:
				if (alive) {
					if (Unit.selected != null) {
						Unit.selected.direction = 2;
						Unit.selected.facing = 2;
					}

					currentKey = 2;
					attackReady2 = true;
					lastSpawnY = 11;
					lastSpawnZ = 408;
					setState(45, 425);
				}

				break;

			case 9:
				if (alive) {
					attackReady2 = true;
				}

				if (Car.raceMode == 10 || attackReady2) {
					GameCanvas.resetKeys();
				}

				if (attackReady2 && Car.player.posZ == 0 && Unit.controlled != null
						&& Unit.controlled.direction == Unit.controlled.homeDirection) {
					lastSpawnY = 19;
					lastSpawnZ = 422;
					setState(45, 425);
				}

				break;

			case 11:
				if (alive) {
					attackReady2 = false;
					setState(difficulty == 1 ? 41 : 12
							, difficulty == 1 ? 419 : (currentKey == 2 ? 423 : 424));
				}

				break;

			case 12:
				// Here eventType is assigned directly rather than through setState, so counters,
				// stampMs and the message stay as they were.
				if (currentKey == 3) {
					eventType = 33;
					currentKey = 11;
					break;
				}

				allowInput = false;
				eventType = 13;

				if (difficulty == 0) {
					currentKey = 3;
				}

				break;

			case 13:
				flagged = false;
				setState(9, 412);
				break;

			case 14:
				if (alive) {
					setState(15, 418);
				}

				break;

			case 15:
				eventType = 16;
				hasTarget = false;
				allowInput = false;
				applyCommand(1, 0, 0, 0);
				setState(16, 421);
				break;

			case 16:
				if (alive) {
					setState(17, 418);
				}

				break;

			case 17:
				eventType = 32;
				allowInput = false;
				attackReady2 = true;
				applyCommand(1, 0, 0, 0);
				break;

			case 19:
				setState(11, 408);
				break;

			case 22:
				hasTarget = false;
				setState(16, 421);
				break;

			case 23:
				gameOver = true;
				moveUnits(3);

				if (alive) {
					setState(24, 418);
				}

				break;

			case 24:
				Unit lead = Unit.controlled;

				if (GameCanvas.approxLength(35840 - lead.posX, 0 - lead.posY) < 5120) {
					lead.stop();
					lead.facing = 2;
					lead.direction = 2;
					setState(25, 415);
				} else {
					// moveTo reads resultX and pendingCount right after limitStep, so that call
					// must come first. The lead stops and faces direction 2 once within 5120 of
					// (35840, 0).
					limitStep(20, 35840, 0, lead.posX, lead.posY);
					lead.moveTo(resultX, pendingCount, false);
				}

				break;

			case 25:
				moveUnits(0);

				if (alive) {
					setState(26, 418);
				}

				break;

			case 26:
				lead = Unit.controlled;

				if (GameCanvas.approxLength(61440 - lead.posX, 0 - lead.posY) < 5120) {
					lead.stop();
					lead.facing = 2;
					lead.direction = 2;
					setState(27, 416);
				} else {
					limitStep(20, 61440, 0, lead.posX, lead.posY);
					lead.moveTo(resultX, pendingCount, false);
				}

				break;

			case 27:
				moveUnits(1);

				if (alive) {
					setState(28, 418);
				}

				break;

			case 28:
				gameOver = false;
				attackReady2 = false;
				eventType = 31;
				allowInput = false;
				currentKey = 2;
				applyCommand(1, 0, 0, 0);
				break;

			case 29:
				if (alive) {
					attackReady2 = false;
					setState(41, 419);
					debugMode = false;
				}

				break;

			case 31:
				setState(14, 420);
				break;

			case 32:
				setState(29, 417);
				break;

			case 33:
				if (awayTeam.units[9].ready) {
					awayTeam.units[9].setActive(false);
					setState(35, 409);
				}

				break;

			case 35:
				if (GameCanvas.isHeld(256)) {
					isScaled = true;
				}

				if (Unit.selected == null) {
					Unit.controlled.moveTo(Car.player.posX, Car.player.posY, false);
					return;
				}

				if (isScaled) {
					if (Unit.selected == null) {
						Unit.controlled.moveTo(Car.player.posX, Car.player.posY, false);
					} else if (GameCanvas.approxLength(Car.player.posX - Unit.controlled.posX, Car.player.posY
							- Unit.controlled.posY) > 5120) {
						limitStep(20, Unit.controlled.posX, Unit.controlled.posY, Car.player.posX, Car.player.posY);
						Unit.controlled.moveTo(resultX, pendingCount, false);
					} else {
						Unit.charge = 0;
						Unit.controlled.setActive(true);
						isScaled = false;
						setState(36, 410);
					}
				} else {
					Unit.controlled.setActive(false);
				}

				break;

			case 36:
				if (Unit.controlled == null || !Unit.controlled.ready) {
					if (Unit.selected == null) {
						Unit.controlled.moveTo(Car.player.posX, Car.player.posY, false);
					} else if (GameCanvas.isHeld(256)) {
						Unit.controlled.direction = Unit.directionTo(Car.player.posX - Unit.controlled.posX, Car.player.posY - Unit.controlled.posY);
						Unit.controlled.facing = Unit.controlled.direction;
						Unit.controlled.act();
					}
				} else {
					eventType = 37;
				}

				break;

			case 37:
				Unit target;

				if ((target = awayTeam.units[9]).ready) {
					lead = Unit.controlled;
					Unit.computeOffset(3072, lead.direction);

					if (target.posX != lead.posX + Unit.offsetX
							&& target.posY != lead.posY + Unit.offsetY) {
						target.moveTo(lead.posX + Unit.offsetX, lead.posY + Unit.offsetY, false);
					} else {
						setState(38, 411);
					}
				} else if (Unit.selected == null) {
					target.moveTo(Car.player.posX, Car.player.posY, false);
				} else if (GameCanvas.approxLength(Car.player.posX - target.posX, Car.player.posY
						- target.posY) > 3840) {
					target.moveTo(Car.player.posX, Car.player.posY, false);
				} else {
					target.direction = Unit.directionTo(Car.player.posX - target.posX, Car.player.posY - target.posY);
					target.facing = target.direction;
					target.strike();
				}

				break;

			case 38:
				Unit.controlled.turnTo(Unit.controlled.homeDirection);

				if (GameCanvas.isHeld(1024) && Unit.controlled.action == 0) {
					Unit.controlled.strike();
					elapsedMs = GameCanvas.frameTime;
				}

				if (Unit.controlled.action == 0) {
					if (Unit.selected == null || Unit.selected == Unit.controlled) {
						// An advance waits until more than 10 frameTime units have passed since
						// the last struck key press, and until no action is running.
						if (GameCanvas.frameTime - elapsedMs > 10) {
							currentKey = 4;
							allowInput = false;
							attackReady2 = true;
							applyCommand(1, 0, 0, 0);
							setState(41, 419);
						}
					}
				}

				break;

			case 41:
				// When the flag is below 2, a first pass at difficulty 0 switches to difficulty 1
				// and starts again from state 43. Otherwise it leaves for screen 3.
				if (GameCanvas.flag < 2) {
					if (difficulty == 0) {
						difficulty = 1;
						currentKey = 1;
						activeBoard = activeSide2;
						applyCommand(1, 0, 0, 0);
						allowInput = false;
						setState(43, 414);
					} else {
						GameCanvas.gameMode = 0;
						GameCanvas.setScreen(3);
					}
				} else {
					GameCanvas.startRound();
					GameCanvas.frameDelay = 131;
				}

				break;

			case 43:
				// Waits until aimTicks2 exceeds 21.
				if (aimTicks2 > 21) {
					setState(23, 413);
				}

				break;

			case 44:
				applyCommand(2, animPhase, 0, 1536);
				break;

			// Cases 2, 4, 7 and 9 store the target in lastSpawnY and lastSpawnZ before entering
			// 45, so those two must be written before any setState(45, ...).
			case 45:
				// 跳转到之前保存的状态和提示
				setState(lastSpawnY, lastSpawnZ);
				break;
		}
	}

	/**
	 * Units 10 down to 1 are handled, and unit 0 is never touched. Only the focus unit (10 in
	 * state 23, 9 in 25, otherwise 8) moves; the rest are stopped each call.
	 */
	private static void moveUnits(int lane) {
		for (int i = 10; i > 0; i--) {
			Unit unit = awayTeam.units[i];
			int focus = (eventType == 23 ? 10 : eventType == 25 ? 9 : 8);

			if (i != focus) {
				unit.stop();
			} else {
				// Subtracting 256 makes the reach threshold 4096 rather than 3840.
				if ((GameCanvas.approxLength(Car.player.posX - unit.posX, Car.player.posY - unit.posY) - 256 < 3840)
						&& !blocked2) {
					chasing = true;

					if (Unit.controlled != null && Unit.controlled.action == 13
							&& Unit.controlled.lane == lane) {
						unit.act();
						blocked2 = true;
					} else if (unit.idle) {
						unit.direction = Unit.directionTo(Car.player.posX - unit.posX, Car.player.posY - unit.posY);
						unit.facing = unit.direction;
						unit.stop();
					}
				} else if (unit.idle && !blocked2) {
					limitStep(15, unit.posX, unit.posY, Car.player.posX, Car.player.posY);
					unit.moveTo(resultX, pendingCount, false);
				}

				// blocked2 stays latched until the controlled unit is more than 7680 past this
				// unit in x. Setting alive then lets states 23, 25 and 27 advance.
				if (Unit.controlled != null && Unit.controlled.idle && blocked2) {
					unit.stop();

					if (Unit.controlled.posX > unit.posX + 7680) {
						chasing = false;
						blocked2 = false;

						if (Unit.controlled.lane == 1) {
							Unit.controlled.actionTimer = 0;
							Unit.charge = 0;
						}

						alive = true;
					}
				}
			}
		}
	}

	/**
	 * Every transition goes through here. It records the new state and message, stamps the frame
	 * time, and clears the combo, tick and alive progress so the next state starts from zero.
	 */
	private static void setState(int state, int message) {
		eventType = state;
		isServer = true;
		stampMs = GameCanvas.frameTime;

		if (Unit.controlled != null && Unit.controlled != Unit.selected) {
			Unit.controlled.targetIndex = -1;
		}

		comboCount2 = 0;
		comboMask = 0;
		lastDelta = 0;
		alive = false;
		hitCount = message;
		GameCanvas.resetAnimation();
	}

	public final boolean isInRange(int x, int y) {
		// facingLeft mirrors x. The result is true only when the mirrored x is below -91648 and y
		// lies strictly inside plus or minus 48384.
		if (((facingLeft ? x : -x)) < -91648
				&& y > -48384 && y < 48384) {
			return true;
		}

		return false;
	}

	public static boolean alive;
	public static boolean debugMode;
	public static byte currentKey;
	public static boolean attackReady2;
	public static boolean isScaled;
	public static boolean allowInput = true;
	public static boolean flagged = false;
	private static int lastSpawnY;
	private static int lastSpawnZ;
	public static boolean gameOver;
	private static int lastDelta;
	private static Engine activeBoard;
	public static long elapsedMs = 0;
	public static int difficulty = 1;
	public static int resultX;
	public static int pendingCount;
	public static int focusIndex = -1;
	public static Engine[] sides;
	public static Engine activeSide2;
	public static Engine awayTeam;
	public static int animPhase;
	public int offsetX;
	public boolean facingLeft;
	public int targetX;
	private static int[][] ROLE_TABLE = new int[10][3];
	public static long stampMs;
	public boolean[] engaged = new boolean[11];
	public int actionCode;
}
