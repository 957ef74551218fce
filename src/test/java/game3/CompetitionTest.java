package game3;

import static emu.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** A cup from the football main menu: the draw, its group table and fixture, a played match, the table after it; the
 * tables of a league and a challenge group scroll within them. */
public class CompetitionTest {

	static final int DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;
	static Class<?> canvas;

	static int field(String name) throws Exception {
		return ((Number) get(canvas, name)).intValue();
	}

	/**
	 * A negative screen accepts any screen of the mode.
	 */
	static void waitScreen(final int mode, final int screen, long ms) throws Exception {
		assertTrue("mode " + mode + " screen " + screen + " not reached, at " + field("mode") + " " + field("screen"),
				waitFor(new Condition() {
					public boolean holds() throws Exception {
						return field("mode") == mode && (screen < 0 || field("screen") == screen);
					}
				}, ms));
	}

	/** Presses each key and waits for the screen given after it. */
	static void keys(int... codesAndScreens) throws Exception {
		// The arguments come in pairs, a key and then the screen to reach, always in mode 2.
		for (int i = 0; i < codesAndScreens.length; i += 2) {
			press(codesAndScreens[i]);
			waitScreen(2, codesAndScreens[i + 1], 3000);
		}
	}

	/** The launcher starts the football game; fire passes its title to the main menu. */
	static void openGame() throws Exception {
		MIDlet midlet = start("SellaNia.GloftGLMH");
		call(midlet, "startLevel", Integer.valueOf(3));
		canvas = midletClass("game3.GameCanvas");
		waitScreen(8, -1, 30000);
		assertTrue("the title passes to the main menu", waitFor(new Condition() {
			public boolean holds() throws Exception {
				// Fire is pressed on every poll, so presses the title ignores are simply repeated.
				press(FIRE);
				return field("mode") == 2 && field("screen") == 101;
			}
		}, 10000));
	}

	/** Waits for the table to draw its four rows from row first (0-based). */
	static void tableShowsFrom(final int first) throws Exception {
		assertTrue("the table shows rows " + (first + 1) + "-" + (first + 4) + ", at " + field("animFrame"),
				waitFor(new Condition() {
					public boolean holds() throws Exception {
						return field("animFrame") == first;
					}
				}, 3000));
	}

	/** On the team board, Down (which wraps after 16 rows) until the cursor stands on row (0-based). */
	static void downToRow(int row) throws Exception {
		// At most 16 presses: the board wraps after 16 rows, so more could not reach a new row.
		for (int i = 0; i < 16 && field("focusIndex") != row; i++) {
			press(DOWN);
		}
	}

	@Test
	public void aCupIsDrawnShowsItsTableAndFixtureAndAPlayedMatchUpdatesThem() throws Exception {
		openGame();
		// COMPETITION, CUP, CUP 1, NEW, the notice, the team under the grid cursor, fill the draw, start
		keys(DOWN, 101, DOWN, 101, FIRE, 137, FIRE, 129, FIRE, 110, FIRE, 123, FIRE, 103, FIRE, 103, SOFT_LEFT, 103, SOFT_LEFT, 114);
		assertEquals("cup 1", 1, field("gameMode3"));
		assertEquals(32, field("teamCount"));
		short[] teams = (short[]) get(canvas, "entityValues");
		java.util.Set<Short> drawn = new java.util.HashSet<Short>();
		for (int slot = 0; slot < 32; slot++) {
			// Team ids lie in 0..207, and the set below checks that none is drawn twice.
			assertTrue("slot " + slot + " filled", teams[slot] >= 0 && teams[slot] < 208);
			drawn.add(Short.valueOf(teams[slot]));
		}
		assertEquals("32 different teams", 32, drawn.size());
		int player = field("playerSlot");
		int[] fixture = (int[]) get(canvas, "cardIndexes");
		assertEquals(player, fixture[0]);
		// Groups hold 4 slots. Round 1 pairs slot p with p ^ 1, so slot 5 plays slot 4.
		assertEquals("round 1 pairs slots 0-1 and 2-3 of a group", player ^ 1, fixture[1]);
		assertEquals("the table shows the player's group", player >> 2, field("cursor"));
		press(RIGHT);
		// 8 groups: from the last one, Right keeps the cursor at 7.
		assertEquals("the next group", Math.min(7, (player >> 2) + 1), field("cursor"));
		assertEquals("the team count stays", 32, field("teamCount"));

		// the fixture, kits, tactics, line-up, then the match with a short clock
		keys(FIRE, 116, FIRE, 104, FIRE, 105, FIRE, 51);
		press(SOFT_LEFT);
		waitScreen(10, -1, 15000);
		press(FIRE);
		waitScreen(4, -1, 5000);
		set(canvas, "period", Integer.valueOf(2));
		assertTrue("the match ends", waitFor(new Condition() {
			public boolean holds() throws Exception {
				// The short clock is set on every poll in mode 4, and fire moves the match's
				// messages on.
				if (field("mode") == 4) {
					set(canvas, "matchDuration", Integer.valueOf(3000));
					press(FIRE);
				}
				return field("mode") == 2 && field("screen") == 106;
			}
		}, 60000));
		Class<?> team = midletClass("game3.GameState");
		Object home = get(team, "homeTeam"), away = get(team, "awayTeam");
		set(home, "moveCount", Integer.valueOf(2));
		set(away, "moveCount", Integer.valueOf(1));
		assertTrue("the result leads to the round's results", waitFor(new Condition() {
			public boolean holds() throws Exception {
				press(FIRE);
				return field("screen") == 115;
			}
		}, 5000));
		byte[][] table = (byte[][]) get(canvas, "entityData");
		for (int slot = 0; slot < 32; slot++) {
			// Columns 2, 3 and 4 count wins, draws and losses. Together they make one game for
			// each slot.
			assertEquals("slot " + slot + " has played once", 1, table[slot][2] + table[slot][3] + table[slot][4]);
		}
		assertEquals("the player's win", 3, table[player][1]);
		assertEquals(1, table[player][2]);
		assertEquals("goal difference", 1, table[player][5] << 8 | table[player][6] & 255);
		assertEquals("the opponent's loss", 1, table[player ^ 1][4]);
		press(FIRE);
		waitScreen(2, 114, 5000);
		assertEquals("round 2", 1, field("roundIndex"));
		// Round 2 pairs each group's places 0 with 2 and 1 with 3. For example, slot 5 (place 1)
		// plays slot 4 + 3 = 7.
		assertEquals("round 2 pairs slots 0-2 and 1-3", (player & ~3) + (player % 4 / 2 == 0 ? player % 4 + 2 : player % 4 - 2),
				((int[]) get(canvas, "cardIndexes"))[1]);
	}

	@Test
	public void aLeagueTableEnteredWithThePlayersTeamAtRow14ShowsTheLastFourRowsAndGoesOnToTheMatch() throws Exception {
		openGame();
		// COMPETITION, LEAGUE, LEAGUE 1, NEW, the notice, the team under the grid cursor, fill the draw
		keys(DOWN, 101, DOWN, 101, FIRE, 137, DOWN, 137, FIRE, 129, FIRE, 110, FIRE, 123, FIRE, 103, FIRE, 103, SOFT_LEFT, 103);
		// on the board, fire on the player's slot and on row 14 of its league swaps the two
		int player = field("playerSlot");
		// A league holds 16 slots, so player >> 4 is its board column. Two Rights are enough.
		for (int i = 0; i < 2 && field("cursor") != player >> 4; i++) {
			press(RIGHT);
		}
		downToRow(player % 16);
		press(FIRE);
		// Row 13 is 0-based, the 14th row.
		downToRow(13);
		press(FIRE);
		assertEquals("the player's team at row 14", 13, field("playerSlot") % 16);
		keys(SOFT_LEFT, 114);
		// Rows 13-16 are the last four of 16, drawn from row 12 (0-based).
		tableShowsFrom(12);
		keys(FIRE, 116);
	}

	@Test
	public void oneDownOnAChallengeGroupsTableBringsRow5IntoView() throws Exception {
		openGame();
		// CHALLENGE, CHALLENGE 1, NEW, the notice, the team under the grid cursor: its group's table
		keys(DOWN, 101, DOWN, 101, DOWN, 101, FIRE, 129, FIRE, 110, FIRE, 123, FIRE, 103, FIRE, 114);
		assertEquals("a challenge", 4, field("competitionKind"));
		tableShowsFrom(0);
		press(DOWN);
		// One Down scrolls the table by a single row, from rows 1-4 to rows 2-5.
		tableShowsFrom(1);
	}
}
