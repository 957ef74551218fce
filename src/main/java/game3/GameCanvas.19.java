package game3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	public static int level;
	public static int bonusTimer2;
	private static Graphics graphics;
	private static int[][] layoutGrid;
	private static int[] rectBuffer = new int[4];
	public static int screenState = 101;
	private static Image backBuffer;
	private static Image overlayImage;
	private static int menuState = 101;
	private static int scrollOffset = 0;
	private static int scrollTarget = 0;
	private static int cursorX;
	private static int cursorY;
	private static int selectedItem = 0;
	private static int itemCount;
	private static int tickCounter = 0;
	private static byte[][][] tileData;
	private static int animStep = 0;
	private static int animFrame = 0;
	private static int animDelay = 0;
	private static int effectType;
	private static int brightness = 128;
	private static int boardY = 0;
	private static int frameCount = 0;
	private static byte[] stepTable = { 4, 1, 2, 3, 5, 6, 9, 7, 8, 1 };
	private static int markerX;
	private static int markerY;
	private static int gameStage = 1;
	private static int[] cardIndexes = new int[2];
	static boolean paused = false;
	private static int hintLevel = 0;
	private static boolean busy = false;
	public static int lastLevelCode;
	private static long elapsedMs;
	private static long lastTickMs;
	public static int minutes;
	private static int seconds;
	private static int timeLimit;
	private static int elapsedMinutes;
	private static boolean repaintPending;
	static int difficulty2 = 3;
	private static int arenaType = 2;
	static int difficulty3 = 3;
	static int colorSet = 4;
	public static boolean soundOn = true;
	private static boolean musicOn = true;
	private static boolean showHints = true;
	private static long[] hashKeys;
	private static boolean inputLocked;
	private static int totalCount;
	private static byte[] eventBuffer;
	public static byte[] itemTable;
	public static int currentLevel;
	private static int durationMs;
	private static boolean hasSpecialMove;
	private static boolean hasEvent;
	private static byte[][] cellStats;
	private static short[] cellValues;
	private static int playerLevel;
	private static short[] pairs;
	private static int moveIndex;
	private static int boardSize;
	private static int levelIndex;
	private static int gameMode3;
	private static final int[] boardSizes;
	public static boolean flipped;
	private static RecordStore saveStore;
	private static byte[][] boardGrid;
	private static byte[] neighbors;
	private static int ownRank;
	public static int lastSavedValue;
	private static byte[] saveBuffer2;
	private static byte[] rangeData;
	private static int activeSlot;
	private static byte[] extraState;
	private static int chapter;
	private static int mirror;
	private static boolean backRequested;
	private static final int[] chapterData;
	private static final int[] costTable;
	private static int bonusTime;
	private static final int[] thresholds;
	private static int chosenLevel;
	private static int[] gradeIndices;

	// Finds the pair of the next round that holds cardIndexes[0]; the second group's indices start at 16.
	private static void findGroupOpponent() {
		for (int i = 0; i < boardSize << 1; i++) {
			pairs[i] = -1;
		}
		int found = 0;
		for (int group = 0; group < 2; group++) {
			for (int r = 0; r < boardSize >> 1; r++) {
				for (int c = 0; c < boardSize >> 1; c++) {
					if (boardGrid[r][c] != playerLevel + 1) {
						continue;
					}
					// Pairs are stored 4 shorts apart; only the first two of each group of four
					// are written here. Second-group indices are offset by 16, so for row 2 the
					// stored value is 18.
					pairs[found << 2] = (short) (group == 0 ? r : r + 16);
					pairs[(found << 2) + 1] = (short) (group == 0 ? c : c + 16);
					// flipped records which side of the pair holds cardIndexes[0]: true when it is
					// the first entry, false when it is the second.
					if (pairs[found << 2] == cardIndexes[0]) {
						cardIndexes[1] = pairs[(found << 2) + 1];
						flipped = true;
					} else if (pairs[(found << 2) + 1] == cardIndexes[0]) {
						cardIndexes[1] = pairs[found << 2];
						flipped = false;
					}
					found++;
				}
			}
		}
		// Runs even when no pair matched, so cardIndexes[1] then keeps its earlier value; the
		// league version resets it to -1 and skips the call instead.
		selectOpponent(1, cellValues[cardIndexes[1]], 0);
	}
	private static void findLeagueOpponent() {
		for (int i = 0; i < pairs.length; i++) {
			pairs[i] = -1;
		}
		int found = 0;
		cardIndexes[1] = -1;
		for (int r = 0; r < boardSizes[levelIndex]; r++) {
			for (int c = 0; c < boardSizes[levelIndex]; c++) {
				if (boardGrid[r][c] != playerLevel + 1) {
					continue;
				}
				pairs[found << 2] = (short) r;
				pairs[(found << 2) + 1] = (short) c;
				if (pairs[found << 2] == cardIndexes[0]) {
					cardIndexes[1] = pairs[(found << 2) + 1];
					flipped = true;
				} else if (pairs[(found << 2) + 1] == cardIndexes[0]) {
					cardIndexes[1] = pairs[found << 2];
					flipped = false;
				}
				found++;
			}
		}
		if (cardIndexes[1] > -1) {
			selectOpponent(1, cellValues[cardIndexes[1]], 0);
		}
	}
	private static void tallyCellScores() {
		moveIndex = 0;
		for (int r = 0; r < boardSizes[levelIndex]; r++) {
			for (int c = 0; c < boardSizes[levelIndex]; c++) {
				if (boardGrid[r][c] != playerLevel) {
					continue;
				}
				byte evalPair = evaluatePair(r, c);
				// evalPair indexes columns 5 - evalPair for the row cell and 1 + evalPair for the
				// column cell; column 1 is then overwritten as points, 3 for a result of 3, 1 each
				// for 2, otherwise 3 to the column cell.
				cellStats[r][5 - evalPair]++;
				cellStats[c][1 + evalPair]++;
				if (evalPair == 3) {
					cellStats[r][1] = (byte) (cellStats[r][1] + 3);
				} else if (evalPair == 2) {
					cellStats[r][1] = (byte) (cellStats[r][1] + 1);
					cellStats[c][1] = (byte) (cellStats[c][1] + 1);
				} else {
					cellStats[c][1] = (byte) (cellStats[c][1] + 3);
				}
			}
		}
	}
	// Sorts each half of the table separately; the second half starts at index 16.
	private static void sortGroupsByScore() {
		int half = boardSize >> 1;
		byte[] scores = new byte[boardSize];
		short[] tiebreak = new short[boardSize];
		for (int i = 0; i < boardSize; i++) {
			neighbors[i] = (byte) i;
			scores[i] = cellStats[i][1];
			tiebreak[i] = readShort(cellStats[i], 5);
		}
		for (int group = 0; group < 2; group++) {
			// Each half is sorted only within itself: for boardSize 32, indices 0..15 and 16..31.
			for (int i = group == 0 ? 0 : 16; i < half + (group == 0 ? 0 : 16); i++) {
				for (int j = i + 1; j < half + (group == 0 ? 0 : 16); j++) {
					// Orders by score descending, then by the short at offset 5 descending; equal
					// pairs stay in place, only strictly better ones swap.
					if (scores[i] >= scores[j] && (scores[i] != scores[j] || tiebreak[i] >= tiebreak[j])) {
						continue;
					}
					byte tmpScore = scores[i];
					scores[i] = scores[j];
					scores[j] = tmpScore;
					byte tmpN = neighbors[i];
					neighbors[i] = neighbors[j];
					neighbors[j] = tmpN;
					short tmpTie = tiebreak[i];
					tiebreak[i] = tiebreak[j];
					tiebreak[j] = tmpTie;
				}
			}
		}
		// ownRank ends as the sorted position of the player's entry; it stays unchanged if the
		// entry is absent.
		for (int i = 0; i < boardSize; i++) {
			if (neighbors[i] == cardIndexes[0]) {
				ownRank = i;
			}
		}
	}
	private static void sortFullByScore() {
		int limit = boardSizes[levelIndex];
		byte[] scores = new byte[boardSize];
		short[] tiebreak = new short[boardSize];
		for (int i = 0; i < boardSize; i++) {
			neighbors[i] = (byte) i;
			scores[i] = cellStats[i][1];
			tiebreak[i] = readShort(cellStats[i], 5);
		}
		for (int i = 0; i < limit; i++) {
			for (int j = i + 1; j < limit; j++) {
				if (scores[i] >= scores[j] && (scores[i] != scores[j] || tiebreak[i] >= tiebreak[j])) {
					continue;
				}
				byte tmpScore = scores[i];
				scores[i] = scores[j];
				scores[j] = tmpScore;
				byte tmpN = neighbors[i];
				neighbors[i] = neighbors[j];
				neighbors[j] = tmpN;
				short tmpTie = tiebreak[i];
				tiebreak[i] = tiebreak[j];
				tiebreak[j] = tmpTie;
			}
		}
		for (int i = 0; i < boardSize; i++) {
			if (neighbors[i] == cardIndexes[0]) {
				ownRank = i;
			}
		}
	}
	private static void saveStateToBuffer() {
		int unused = 0;
		// When menuState is 120 the progress block (bytes 0..655) keeps whatever the buffer
		// already holds, so only flags and settings are refreshed.
		if (menuState != 120) {
			for (int i = 0; i < 624; i++) {
				saveBuffer2[i] = rangeData[i];
			}
			saveBuffer2[624] = (byte) activeSlot;
			// The save record is a flat layout: 0..623 rangeData, 624 activeSlot, 625..654
			// extraState (10 slots of 3 bytes), 655 lastSavedValue, 656..658 sound/music/hint
			// flags, 659..665 match settings, 666..679 gradeIndices; persistGame reads the same
			// offsets back, so both must change together.
			System.arraycopy(extraState, 0, saveBuffer2, 625, 30);
			saveBuffer2[655] = (byte) lastSavedValue;
		}
		saveBuffer2[656] = (byte) (soundOn ? 1 : 0);
		saveBuffer2[657] = (byte) (musicOn ? 1 : 0);
		saveBuffer2[658] = (byte) (showHints ? 1 : 0);
		// While busy, the settings block at 659 and beyond is left as it was; persistGame skips
		// reading it under the same condition.
		if (busy) {
			return;
		}
		saveBuffer2[659] = (byte) currentLevel;
		saveBuffer2[660] = (byte) gameStage;
		saveBuffer2[661] = (byte) difficulty3;
		saveBuffer2[662] = (byte) difficulty2;
		saveBuffer2[663] = (byte) arenaType;
		saveBuffer2[664] = (byte) colorSet;
		saveBuffer2[665] = (byte) hintLevel;
		for (int i = 0; i < 14; i++) {
			saveBuffer2[i + 666] = (byte) gradeIndices[i];
		}
	}
	/**
	 * With save true the buffer is written over record 1, so record 1 must already exist. On load
	 * with an empty store, the current state is written as a new record instead, which creates
	 * record 1 for later saves.
	 */
	private static void persistGame(boolean save) {
		try {
			if (save) {
				saveStore = RecordStore.openRecordStore("game_sav", true);
				saveStateToBuffer();
				saveStore.setRecord(1, saveBuffer2, 0, saveBuffer2.length);
			} else if ((saveStore = RecordStore.openRecordStore("game_sav", true)).getNumRecords() > 0) {
				saveStore.getRecord(1, saveBuffer2, 0);
				for (int i = 0; i < 624; i++) {
					rangeData[i] = saveBuffer2[i];
				}
				activeSlot = saveBuffer2[624];
				System.arraycopy(saveBuffer2, 625, extraState, 0, 30);
				lastSavedValue = saveBuffer2[655];
				soundOn = saveBuffer2[656] == 1;
				musicOn = saveBuffer2[657] == 1;
				showHints = saveBuffer2[658] == 1;
				if (!busy) {
					currentLevel = saveBuffer2[659];
					gameStage = saveBuffer2[660];
					difficulty3 = saveBuffer2[661];
					difficulty2 = saveBuffer2[662];
					arenaType = saveBuffer2[663];
					colorSet = saveBuffer2[664];
					hintLevel = saveBuffer2[665];
					for (int i = 0; i < 14; i++) {
						gradeIndices[i] = saveBuffer2[i + 666];
					}
				}
			} else {
				saveStateToBuffer();
				saveStore.addRecord(saveBuffer2, 0, saveBuffer2.length);
			}
			// Any RecordStore failure lands in the empty catch, so a failed load leaves fields
			// partly updated and the store may stay open.
			saveStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}
	private static void recordSlotResult() {
		int slot = 0;
		switch (gameMode3) {
		case 6:
		case 7:
			// Modes 6 and 7 map to slots 9 and 10; mode 5 maps to 4 + levelIndex.
			slot = gameMode3 - 1 + 4;
			break;
		case 0:
			slot = gameMode3;
			break;
		case 5:
			slot = gameMode3 - 1 + levelIndex;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			slot = gameMode3 - 1;
			break;
		}
		// Each slot takes 3 bytes in extraState: a set flag, then the low and high byte of the
		// 16-bit cell value. Slot 5 (mode 6) starts at byte 15.
		extraState[slot * 3] = 1;
		extraState[slot * 3 + 1] = (byte) cellValues[cardIndexes[0]];
		extraState[slot * 3 + 2] = (byte) (cellValues[cardIndexes[0]] >> 8);
		activeSlot = slot;
		persistGame(true);
	}
	private static void reflectX() {
		GameState.activeSide = 1 - GameState.activeSide;
		GameState.homeTeam.facingLeft = !GameState.homeTeam.facingLeft;
		GameState.awayTeam.facingLeft = !GameState.awayTeam.facingLeft;
	}
	private static void startStage() {
		// Each chapter uses 12 ints of chapterData; offsets 3 and 4 are the two counts, 5 the
		// start score, 6 the phase, and 9 (12 * (chapter + 1) - 3) a hidden player cell, negative
		// for the second team.
		int idx = 12 * chapter + 3;
		int phase = 0;
		// With mirror set, the two counts are swapped between home and away.
		if (mirror == 0) {
			GameState.homeTeam.count = chapterData[idx++];
			GameState.awayTeam.count = chapterData[idx++];
		} else {
			GameState.awayTeam.count = chapterData[idx++];
			GameState.homeTeam.count = chapterData[idx++];
		}
		totalCount = GameState.homeTeam.count + GameState.awayTeam.count;
		hasSpecialMove = false;
		int variant = costTable[3 * chapter];
		int unused = 0;
		switch (variant) {
		case 8:
			hasEvent = true;
			break;
		case 256:
		case 1024:
			hasSpecialMove = true;
			break;
		case 4:
			for (int i = 0; i < GameState.homeTeam.count + GameState.awayTeam.count; i++) {
				eventBuffer[i * 6] = (byte) (i < GameState.homeTeam.count ? 0 : 1);
			}
			break;
		}
		int score;
		// A start score of 120 means a kick series: kicks alternate sides starting with home, and
		// each side scores while its count lasts. With counts 2 and 1 over 5 kicks, kicks 0, 1 and
		// 2 score.
		if ((score = chapterData[idx++]) == 120) {
			GameState.inPlay = false;
			GameState.shotIndex = 0;
			lastLevelCode = 99;
			int boardCount;
			if ((boardCount = chapterData[idx]) != 0) {
				int left = GameState.homeTeam.count;
				int right = GameState.awayTeam.count;
				GameState.kickCount = boardCount;
				for (int i = 0; i < boardCount; i++) {
					if (i % 2 == 0) {
						if (left > 0) {
							left--;
							GameState.kickScored[i] = true;
						} else {
							GameState.kickScored[i] = false;
						}
					} else if (right > 0) {
						right--;
						GameState.kickScored[i] = true;
					} else {
						GameState.kickScored[i] = false;
					}
				}
			} else {
				GameState.kickCount = 0;
			}
			// An odd kick count hands the next kick to the other side.
			if (boardCount % 2 != 0) {
				reflectX();
			}
			setViewTarget(106496, 0, 0);
			moveTo(true, level, bonusTimer2, 0, -1);
			updateCamera(true);
			Actor.placeAt(106496, 256);
		} else if (score > 90) {
			if ((phase = chapterData[12 * chapter + 6]) != 0) {
				lastLevelCode = 2;
				score -= 45;
			} else {
				lastLevelCode = 3;
				score -= 90;
				if (score >= 15) {
					lastLevelCode++;
					score -= 15;
					reflectX();
				}
			}
		} else if (score >= 45) {
			lastLevelCode = 2;
			score -= 45;
		}
		if (phase != 0) {
			elapsedMinutes = phase;
		} else {
			elapsedMinutes = randomRange(2, lastLevelCode == 1 ? 3 : 5);
		}
		// Stages 1 and 2 last 45 minutes plus the added minutes; later stages last 15.
		timeLimit = lastLevelCode <= 2 ? 45 + elapsedMinutes : 15;
		int boardCell;
		if ((boardCell = chapterData[12 * (chapter + 1) - 3]) != 0) {
			int side = boardCell > 0 ? 0 : 1;
			int cell = boardCell > 0 ? boardCell : -boardCell;
			GameState.sides[side].units[cell].hidden = 1;
		}
		if (lastLevelCode == 99) {
			GameState.startSetPiece(8, GameState.activeSide, 106496, 0);
		} else if (chapter == 0) {
			reflectX();
			Unit.selected = GameState.awayTeam.units[6];
			GameState.prepare();
			GameState.startSetPiece(4, 1 - GameState.activeSide, 121856, 10240);
			backRequested = true;
			GameState.finish();
		} else if (chapter == 4) {
			GameState.prepare();
			Unit.selected = GameState.homeTeam.units[6];
			GameState.startSetPiece(4, 1 - GameState.activeSide, 121856, randomRange(0, 1) == 0 ? 10240 : -10240);
			GameState.restartMode = 4;
			GameState.finish();
		} else {
			GameState.startSetPiece(2, GameState.activeSide, 0, 1536);
		}
		lastTickMs = System.currentTimeMillis();
		// Elapsed play time is scaled from the score in minutes. With score 45 and durationMs
		// 60000, elapsedMs is 30001 and the clock shows 45:00 before the stage offset; the +1
		// keeps it above zero.
		elapsedMs = durationMs * score / 90 + 1;
		minutes = (seconds = (int) (5400L * elapsedMs / durationMs)) / 60;
		seconds %= 60;
		if (lastLevelCode == 2) {
			minutes += 45;
		} else if (lastLevelCode == 4) {
			minutes += 15;
		}
		drawTimer();
	}
	public static void evaluateMoveResult() {
		int base = 3 * chapter;
		// costTable uses 3 ints per chapter: goal kind, then limits A and B.
		int kind = costTable[base++];
		int limitA = costTable[base++];
		int limitB = costTable[base];
		switch (kind) {
		case 1:
		case 16:
			if (GameState.homeTeam.count > GameState.awayTeam.count) {
				bonusTime = 1;
			} else {
				bonusTime = 0;
			}
			break;

		case 4:
			// For kind 4, bonusTime is untouched when home leads with fewer than 3 matching
			// entries.
			if (GameState.homeTeam.count <= GameState.awayTeam.count) {
				bonusTime = 0;
			} else if (countMatchingCells(limitA) >= 3) {
				bonusTime = 1;
			}
			break;

		case 8:
			break;

		case 1024:
			if (lastLevelCode == 3 || lastLevelCode == 4) {
				if (GameState.homeTeam.count > GameState.awayTeam.count) {
					bonusTime = 1;
				} else if (GameState.homeTeam.count < GameState.awayTeam.count) {
					bonusTime = -1;
				}
			}
			break;

		case 2:
		case 512:
            // The away limit is checked first, so reaching both limits counts as a loss.
            if (GameState.awayTeam.count >= limitB) {
				bonusTime = -1;
			} else if (GameState.homeTeam.count >= limitA) {
				bonusTime = 1;
			}
			break;
		}
	}
	public static void evaluateOpponentMove() {
        int kind = costTable[3 * chapter];
        int base, limitA, limitB;
        if (lastLevelCode == 1) {
            if (kind != 128) {
                return;
            }
            base = 3 * chapter;
            base++;
            limitA = costTable[base++];
            limitB = costTable[base];
            // A limit B of 0 means home must lead and have at least one entry matching limit A.
            if (limitB == 0) {
                if (GameState.homeTeam.count > GameState.awayTeam.count && countMatchingCells(limitA) > 0) {
                    bonusTime = 1;
                } else {
					bonusTime = -1;
				}
            } else if (GameState.awayTeam.count <= limitB) {
                if (GameState.homeTeam.count >= limitA) {
                	bonusTime = 1;
                }
            } else {
            	bonusTime = -1;
            }
        } else if (lastLevelCode == 2) {
            if (kind == 256 || kind == 1024) {
                if (GameState.homeTeam.count > GameState.awayTeam.count) {
					bonusTime = 1;
				} else if (GameState.homeTeam.count >= GameState.awayTeam.count) {
					return;
				} else {
					bonusTime = -1;
				}
            } else if (bonusTime != 0) {
				return;
			} else {
				bonusTime = -1;
			}
        } else if (lastLevelCode == 3) {
            if (kind == 256) {
                if (GameState.homeTeam.count > GameState.awayTeam.count) {
					bonusTime = 1;
				} else if (GameState.homeTeam.count >= GameState.awayTeam.count) {
					return;
				} else {
					bonusTime = -1;
				}
            } else {
				return;
			}
        } else if (lastLevelCode == 4) {
            if (kind == 8) {
                if (GameState.homeTeam.count > GameState.awayTeam.count) {
					bonusTime = 1;
				} else if (GameState.homeTeam.count >= GameState.awayTeam.count) {
					return;
				} else {
					bonusTime = -1;
				}
            } else if (kind == 32 || kind == 256 || kind == 1024) {
                if (GameState.homeTeam.count > GameState.awayTeam.count) {
					bonusTime = 1;
				} else {
					bonusTime = -1;
				}
            } else {
				return;
			}
        } else {
        	if (lastLevelCode != 99) {
				return;
			}
            if (kind == 16 || kind == 8 || kind == 64) {
            	if (GameState.homeTeam.count > GameState.awayTeam.count) {
					bonusTime = 1;
				} else {
					bonusTime = -1;
				}
            }
        }
    }
	private static int countMatchingCells(int value) {
		int total = 0;
		for (int i = 0; i < GameState.homeTeam.count + GameState.awayTeam.count; i++) {
			// eventBuffer holds 6 bytes per player; byte 0 is the side (0 home) and byte 1 the
			// value being matched.
			if (eventBuffer[i * 6] == 0 && eventBuffer[i * 6 + 1] == (byte) value) {
				total++;
			}
		}
		return total;
	}
	private static void resetLevelRecords() {
		for (int i = 0; i < gradeIndices.length; i++) {
			gradeIndices[i] = 5;
		}
	}
	private static void updateLevelRecord() {
        int kind = costTable[3 * chapter];
        int base = 12 * chapter;
        int slot = 5 * chapter;
        int diffA = GameState.homeTeam.count - chapterData[base + 3];
        int diffB = GameState.awayTeam.count - chapterData[base + 4];
        int limitRaw;
        int timeLeft;
        // From stage 3 on, 90 minutes are added so timeLeft is measured past full time.
        if (lastLevelCode >= 3) {
			minutes += 90;
		}
        limitRaw = chapterData[base + 5];
        timeLeft = minutes - (limitRaw > 90 ? 90 : limitRaw);
        // Rounds the kick count up by halves: 3 kicks give 2, 4 kicks give 3.
        int half = (GameState.kickCount + 2) / 2;
        chosenLevel = 4;
        switch (kind) {
        case 1:
        case 2:
            // thresholds hold 5 entries per chapter, best grade first; the first threshold met
            // sets the grade, and 4 is the default.
            for (int i = 0; i < 5; i++) {
				if (GameState.homeTeam.count - GameState.awayTeam.count >= thresholds[slot + i]) {
					chosenLevel = i;
					break;
				}
			}
            break;
        case 512:
            for (int i = 0; i < 5; i++) {
				if (diffA >= thresholds[slot + i]) {
					chosenLevel = i;
					break;
				}
			}
            break;
        case 16:
        case 64:
            for (int i = 0; i < 5; i++) {
				if (half <= thresholds[slot + i]) {
					chosenLevel = i;
					break;
				}
			}
            break;
        case 256:
        case 1024:
            if (lastLevelCode == 2) {
				chosenLevel = 0;
			} else if (lastLevelCode == 3) {
                for (int i = 1; i < 4; i++) {
					if (timeLeft <= thresholds[slot + i]) {
						chosenLevel = i;
						break;
					}
				}
            } else {
				chosenLevel = 4;
			}
            break;
        case 4:
        case 128: {
            int guessesLucky = countMatchingCells(costTable[3 * chapter + 1]);
            for (int i = 0; i < 5; i++) {
                if (guessesLucky >= thresholds[slot + i]) {
                    chosenLevel = i;
                    break;
                }
            }
            break;
        }
        case 8: {
        	if (lastLevelCode == 4) {
				chosenLevel = 0;
			} else if (lastLevelCode == 99) {
                for (int i = 1; i < 5; i++) {
					if (half <= thresholds[slot + i]) {
						chosenLevel = i;
						break;
					}
				}
            }
            break;
        }
        case 32: {
        	if (diffB == 0) {
				for (int i = 0; i < 3; i++) {
					// Kind 32 packs two limits in one threshold: the high nibble compares against
					// 16 * diffA, the low nibble against diffB.
					if (diffA << 4 >= (thresholds[slot + i] & 240)) { // diffA * 16
						chosenLevel = i;
						break;
					}
				}
			} else {
                for (int i = 3; i < 5; i++) {
					if (diffB <= (thresholds[slot + i] & 15)) {
						chosenLevel = i;
						break;
					}
				}
            }
            break;
        }
        }
        // Lower grades are better; the record is stored only when it equals or beats the saved
        // one, starting from 5 after a reset.
        if (chosenLevel <= gradeIndices[chapter]) {
            gradeIndices[chapter] = chosenLevel;
            persistGame(true);
        }
    }
	private static void drawBoardSprites() {
		Actor.cardSprite.sprite.draw(graphics, 1, 0, 27, 74, 0, 0);
		drawSprite(2, 81, 147, 82);
		for (int i = 0; i < 11; i++) {
			Unit unit;
			if ((unit = GameState.sides[0].units[i]).hidden == 0) {
				computeScreenPos(1, -(-16 + (unit.gridX + 16) / 2 << 5), unit.gridY << 5);
				byte rawCell;
				// Frames above 33 are capped at 34; the second team's frames start 34 higher.
				byte cell = (rawCell = itemTable[i * 14 + 13]) > 33 ? (byte) 34 : rawCell;
				Actor.cardSprite.sprite.drawFrame(graphics, cell + 1, boardY - 3, frameCount - 3, 0, 0, 0);
			}
		}
		drawSprite(2, 141, 147, 82);
		for (int i = 0; i < 11; i++) {
			Unit unit;
			if ((unit = GameState.sides[1].units[i]).hidden == 0) {
				computeScreenPos(0, -(-16 + (unit.gridX + 16) / 2 << 5), unit.gridY << 5);
				byte rawCell;
				// The second team's item rows start at 294, which is 21 rows of 14 bytes.
				byte cell = (rawCell = itemTable[294 + i * 14 + 13]) > 33 ? (byte) 34 : rawCell;
				Actor.cardSprite.sprite.drawFrame(graphics, cell + 35, boardY - 3, frameCount - 3, 0, 0, 0);
			}
		}
	}
}
