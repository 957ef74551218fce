/*
 * Runs GameCanvas's static competition code through reflection: the helpers read and write its
 * private static fields and invoke its private static methods by name. Each test sets the static
 * fields a method reads, calls it, and then checks the results. Those results are the fixture grid
 * of who meets whom in which round, the table order built from points and goal difference, and the
 * scores booked for a round. All of this state is static and shared between tests, so each test
 * sets the fields it depends on before its calls.
 */
package game3;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The competition rules: fixture building, the table order, and the results booked for a round. */
public class CompetitionRulesTest {

	/**
	 * Passing null as the target works only because every field read here is static.
	 */
	static Object get(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String name, Object value) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Matches on name and argument count only, so the first declared method with that arity is
	 * invoked; int arguments are autoboxed and unboxed again by invoke.
	 */
	static Object call(String name, Object... args) throws Exception {
		for (Method m : GameCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Checks that each of the n teams plays once in every round from 1 to rounds. */
	static void everyTeamPlaysOncePerRound(byte[][] grid, int n, int rounds) {
		for (int round = 1; round <= rounds; round++) {
			int[] games = new int[n];
			for (int a = 0; a < n; a++) {
				for (int b = 0; b < n; b++) {
					// A nonzero cell grid[a][b] holds the round in which a meets b, and both teams
					// are counted. For n = 4 in round 1, cells [0][1] and [2][3] give every team a
					// count of 1, while a team drawn twice, or not at all, fails the check.
					if (a != b && grid[a][b] == round) {
						games[a]++;
						games[b]++;
					}
				}
			}
			for (int team = 0; team < n; team++) {
				assertEquals("team " + team + " in round " + round, 1, games[team]);
			}
		}
	}

	@Test
	public void fixturesPairEveryTeamOnceARoundAndTheLeagueAlsoPlaysTheReturnLegs() throws Exception {
		// Kept so the check further down can show that building fixtures leaves the same records
		// array in place.
		byte[] records = (byte[]) get("rangeData");
		set("gameMode3", Integer.valueOf(4));
		set("competitionKind", Integer.valueOf(2));
		set("teamCount", Integer.valueOf(32));
		call("allocateFixtures");
		call("buildRoundRobin");
		byte[][] grid = (byte[][]) get("boardGrid");
		// The 32 teams form two divisions of 16 that share one grid of 16 rows, with 15 rounds
		// each, one per opponent.
		assertEquals("each division of 16 has its own rows", 16, grid.length);
		everyTeamPlaysOncePerRound(grid, 16, 15);
		assertSame("the teams' win/draw/loss records stay", records, get("rangeData"));
		assertEquals("one table place per team", 32, ((byte[]) get("neighbors")).length);

		for (int level = 0; level < 5; level++) {
			set("gameMode3", Integer.valueOf(5));
			set("levelIndex", Integer.valueOf(level));
			// For a group of n teams the first legs fill rounds 1 to n - 1 and the return legs
			// fill n to 2(n - 1). With n = 4, a pair first meeting in round 2 meets again in round
			// 5.
			int n = ((int[]) get("rowHeights"))[level];
			set("teamCount", Integer.valueOf(n));
			call("allocateFixtures");
			call("buildGroupRoundRobin");
			grid = (byte[][]) get("boardGrid");
			everyTeamPlaysOncePerRound(grid, n, 2 * (n - 1));
			for (int a = 0; a < n; a++) {
				for (int b = a + 1; b < n; b++) {
					assertEquals("the return leg comes n - 1 rounds later", grid[a][b] + n - 1, grid[b][a]);
				}
			}
		}
	}

	/**
	 * Points go in column 1, and the goal difference goes in columns 5 and 6 as a signed
	 * big-endian 16-bit value. For -300 (0xFED4), column 5 gets -2 and column 6 gets 0xD4, and (-2
	 * << 8) | 212 restores -300.
	 */
	static void row(byte[][] table, int slot, int points, int goalDifference) {
		table[slot][1] = (byte) points;
		table[slot][5] = (byte) (goalDifference >> 8);
		table[slot][6] = (byte) goalDifference;
	}

	@Test
	public void tablesRankByPointsThenGoalDifferenceEachDivisionOnItsOwn() throws Exception {
		set("teamCount", Integer.valueOf(32));
		set("neighbors", new byte[32]);
		byte[][] table = (byte[][]) get("entityData");
		for (int slot = 0; slot < 32; slot++) {
			row(table, slot, 0, 0);
		}
		// Slots 5 and 3 tie on 6 points and are split by goal difference (4 before -1). In the
		// second division, slot 16's 1 point puts it ahead of the zero-point slots despite its
		// -300.
		row(table, 3, 6, -1);
		row(table, 5, 6, 4);
		row(table, 9, 7, -3);
		row(table, 16, 1, -300);
		row(table, 20, 9, 0);
		((int[]) get("cardIndexes"))[0] = 3;
		call("sortGroupsByScore");
		byte[] order = (byte[]) get("neighbors");
		assertArrayEquals(new byte[] { 9, 5, 3, 0 }, java.util.Arrays.copyOf(order, 4));
		assertEquals("the second division ranks alone", 20, order[16]);
		assertEquals(16, order[17]);
		// The player's slot 3 stands third in its division, and ownRank counts from 0.
		assertEquals("the player's place", 2, get("ownRank"));

		set("teamCount", Integer.valueOf(16));
		call("sortGroupsByScore");
		// With 16 teams the halves rank separately, so slot 9 leads slots 8-15 and slot 5 now
		// heads slots 0-7.
		assertEquals("a cup of 16 ranks in halves of 8", 9, order[8]);
		assertEquals(5, order[0]);

		set("levelIndex", Integer.valueOf(4));
		set("teamCount", Integer.valueOf(18));
		((int[]) get("cardIndexes"))[0] = 16;
		call("sortFullByScore");
		// A single table over slots 0-17 only, so slot 20's 9 points are left out and slot 16
		// comes fourth, which gives ownRank 3.
		assertArrayEquals("one league of 18", new byte[] { 9, 5, 3, 16 }, java.util.Arrays.copyOf(order, 4));
		for (int place = 0; place < 18; place++) {
			assertTrue("slot 20 is not in it", order[place] < 18);
		}
		assertEquals(3, get("ownRank"));
	}

	@Test
	public void thePlayersFixtureBooksTheMatchScoreAndTheOthersAreSimulated() throws Exception {
		// An all-zero record of 67 bytes is enough for createObjects to build the two teams, whose
		// moveCount values are taken as the match score.
		GameCanvas.levelData = new byte[67];
		Actor.createObjects();
		GameState.homeTeam.moveCount = 1;
		GameState.awayTeam.moveCount = 3;
		set("gameMode3", Integer.valueOf(1));
		set("competitionKind", Integer.valueOf(1));
		set("roundIndex", Integer.valueOf(3));
		set("playerSlot", Integer.valueOf(6));
		set("pathIndex", Integer.valueOf(0));
		set("lastResult", Byte.valueOf((byte) 1));
		byte[][] table = (byte[][]) get("entityData");
		for (int slot = 0; slot < 32; slot++) {
			java.util.Arrays.fill(table[slot], (byte) 0);
			table[slot][0] = (byte) (40 + slot);
		}
		// Result 3 is a win for the first slot. The player in slot 6 lost 1-3, so slot 7 wins and
		// each side's goal difference moves by 2.
		assertEquals("the opponent of the player's lost match wins", 3, ((Byte) call("evaluatePair", 7, 6)).intValue());
		assertEquals("goal difference of the winner", 2, table[7][5] << 8 | table[7][6] & 255);
		assertEquals(-2, table[6][5] << 8 | table[6][6] & 255);
		short[] results = (short[]) get("pathPoints");
		assertArrayEquals("the result list holds both slots and their scores", new short[] { 7, 6, 3, 1 },
				java.util.Arrays.copyOf(results, 4));

		// Repeated because the result of a non-player fixture may differ from run to run. The list
		// index is reset, and the goal-difference columns are cleared, so each pass checks only
		// its own booking.
		for (int i = 0; i < 20; i++) {
			set("pathIndex", Integer.valueOf(1));
			java.util.Arrays.fill(table[0], 5, 7, (byte) 0);
			java.util.Arrays.fill(table[31], 5, 7, (byte) 0);
			int result = ((Byte) call("evaluatePair", 0, 31)).intValue();
			assertTrue("knockout ties have a winner", result == 1 || result == 3);
			assertEquals("the other fixture is listed with its score", result == 3, results[6] > results[7]);
			assertEquals(results[6] - results[7], table[0][5] << 8 | table[0][6] & 255);
			assertEquals("goals balance", results[7] - results[6], table[31][5] << 8 | table[31][6] & 255);
		}
	}
}
