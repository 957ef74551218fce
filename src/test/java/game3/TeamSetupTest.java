/*
 * Plays one match setup end to end using key presses only, and reads GameCanvas and GameState
 * fields by reflection to check what each screen did. Screens are identified by (mode, screen)
 * pairs, and waitScreen blocks until a pair appears. Every press sequence starts from the screen
 * the previous one reached, so the steps must stay in this order. canvas and team are only set
 * inside the test, so the helpers work only after its first lines.
 */
package game3;

import static emu.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Team choice, tactics and line-up as a user sets them: the football game started by the launcher,
 * two teams picked, the match paused, the formation changed, two players swapped and replays turned off.
 */
public class TeamSetupTest {

	static final int DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static Class<?> canvas, team;

	/**
	 * This helper hides the statically imported Emulator.get for every call by name, so reads of
	 * other objects below must name emu.Emulator.get in full.
	 */
	static int get(String name) throws Exception {
		return ((Integer) emu.Emulator.get(canvas, name)).intValue();
	}

	/**
	 * A negative screen accepts any screen in that mode; on a timeout, the failure message reports
	 * the mode and screen actually reached.
	 */
	static void waitScreen(final int mode, final int screen, long ms) throws Exception {
		assertTrue("mode " + mode + " screen " + screen + " not reached, at " + get("mode") + " " + get("screen"),
				waitFor(new Condition() {
					public boolean holds() throws Exception {
						return get("mode") == mode && (screen < 0 || get("screen") == screen);
					}
				}, ms));
	}

	static Object unit(int i) throws Exception {
		return ((Object[]) emu.Emulator.get(emu.Emulator.get(team, "homeTeam"), "units"))[i];
	}

	static int unitField(int i, String name) throws Exception {
		return ((Integer) emu.Emulator.get(unit(i), name)).intValue();
	}

	@Test
	public void theChosenTeamFormationAndLineUpAreTheMatchs() throws Exception {
		call(start("SellaNia.GloftGLMH"), "startLevel", Integer.valueOf(3));
		canvas = midletClass("game3.GameCanvas");
		team = midletClass("game3.GameState");
		// FIRE is pressed at most 40 times, 300 ms apart, until mode 2 screen 101 shows; the
		// waitScreen after the loop fails the test if the loop ran out.
		for (int i = 0; i < 40 && !(get("mode") == 2 && get("screen") == 101); i++) {
			press(FIRE);
			sleep(300);
		}
		waitScreen(2, 101, 1000);
		press(FIRE);
		waitScreen(2, 103, 5000);

		press(RIGHT);
		press(RIGHT);
		// The grid is read while the cursor is two steps right, so grid[0][2] is the team the two
		// FIRE presses pick.
		short[][] grid = (short[][]) emu.Emulator.get(canvas, "tileData3");
		press(FIRE);
		press(FIRE);
		int[] picked = (int[]) emu.Emulator.get(canvas, "cardIndexes");
		assertEquals("the home team is the one under the cursor", grid[0][2], picked[0]);
		String name = ((String[]) emu.Emulator.get(canvas, "titles"))[0];
		java.io.InputStream teams = TeamSetupTest.class.getResourceAsStream("/d");
		// The byte at 208 + 15 * team + 10 of resource "/d" is read, for example offset 278 for
		// team 4, and compared with the home team's formation.
		teams.skip(208 + 15 * picked[0] + 10);
		assertEquals("the team plays its own formation", teams.read(), emu.Emulator.get(emu.Emulator.get(team, "homeTeam"), "formation"));

		waitScreen(10, -1, 20000);
		press(FIRE);
		assertEquals(name, ((String[]) emu.Emulator.get(canvas, "titles"))[0]);
		// The soft keys alternate up to 60 times until mode 2 returns, so the test does not depend
		// on how many presses the match screens need.
		for (int i = 0; i < 60 && get("mode") != 2; i++) {
			press(SOFT_LEFT);
			if (get("mode") != 2) {
				press(SOFT_RIGHT);
			}
		}
		waitScreen(2, 3, 1000);

		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitScreen(2, 105, 1000);
		int formation = ((Integer) emu.Emulator.get(emu.Emulator.get(team, "homeTeam"), "formation")).intValue();
		press(RIGHT);
		int next = ((Integer) emu.Emulator.get(emu.Emulator.get(team, "homeTeam"), "formation")).intValue();
		// The step wraps around: from the last formation, count - 1, RIGHT gives 0.
		assertEquals("right steps to the next formation", (formation + 1) % get("formationCount"), next);
		byte[] records = (byte[]) emu.Emulator.get(canvas, "levelData");
		for (int i = 1; i < 11; i++) {
			// Each formation takes 67 bytes of levelData, and units 1 to 10 take 6 bytes each from
			// offset 5, x first and then y. For formation 2, unit 3 reads x at 2 * 67 + 5 + 12 =
			// 151 and y at 152.
			assertEquals("unit " + i + " takes its place from the formation", records[next * 67 + 5 + (i - 1) * 6], unitField(i, "homeX"));
			assertEquals(records[next * 67 + 6 + (i - 1) * 6], unitField(i, "homeY"));
		}
		press(SOFT_RIGHT);
		waitScreen(2, 3, 1000);

		press(DOWN);
		press(FIRE);
		waitScreen(2, 51, 1000);
		// The places are captured before any swap so the second selection pair can be checked
		// against them.
		int x1 = unitField(1, "homeX"), y1 = unitField(1, "homeY"), y2 = unitField(2, "homeY");
		press(FIRE);
		press(DOWN);
		press(FIRE);
		// The first selection pair must leave unit 0 at homeX -16 and unit 1 at its old y.
		assertEquals("the keeper swaps with no field player", -16, unitField(0, "homeX"));
		assertEquals(y1, unitField(1, "homeY"));
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals("the two players swap places", y2, unitField(1, "homeY"));
		assertEquals(y1, unitField(2, "homeY"));
		assertEquals(x1, unitField(2, "homeX"));
		press(SOFT_RIGHT);
		waitScreen(2, 3, 1000);

		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitScreen(2, 120, 1000);
		press(DOWN);
		press(DOWN);
		press(RIGHT);
		// Two DOWN presses and RIGHT on screen 120 clear showHints, which the message calls
		// replays.
		assertEquals("replays off", Boolean.FALSE, emu.Emulator.get(canvas, "showHints"));
		press(SOFT_RIGHT);
		waitScreen(2, 3, 1000);
		press(FIRE);
		// FIRE on screen 3 returns to mode 4, and unit 1 must still hold the swapped y.
		waitScreen(4, -1, 1000);
		assertEquals("the match goes on with the new places", y2, unitField(1, "homeY"));
	}
}
