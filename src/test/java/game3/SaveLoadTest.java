/*
 * Boots the launcher into level 3, waits for GameCanvas to reach mode 8, then drives its save and
 * load routines by reflection on static fields. Each test writes known values, saves (argument
 * TRUE), overwrites the same fields, loads (argument FALSE) and checks that the saved values came
 * back. Arrays are fetched once and read again after the load, so the assertions expect loading to
 * fill the game's existing arrays in place.
 */
package game3;

import static emu.Emulator.*;
import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The record stores the football game keeps: "game_sav" (team records, options, match settings),
 * "cl_sav" + competition (a competition in progress) and "lockinfo" (the locked teams), written and
 * read back on the game as the launcher starts it, once it shows its main menu.
 */
public class SaveLoadTest {

	static Class<?> canvas;

	@BeforeClass
	public static void startAtTheMenu() throws Exception {
		// The class name is qualified because the class's own static call method shadows every
		// statically imported method named call.
		emu.Emulator.call(start("SellaNia.GloftGLMH"), "startLevel", Integer.valueOf(3));
		canvas = midletClass("game3.GameCanvas");
		// assertTrue fails the whole class setup unless waitFor reports that mode 8 was seen
		// within 20000 ms.
		assertTrue(waitFor(new Condition() {
			public boolean holds() throws Exception {
				return (Integer) get(canvas, "mode") == 8;
			}
		}, 20000));
	}

	/** Calls a static method through a method handle (repeated reflective calls fail in the MIDlet's class loader). */
	static void call(String name, Object... args) throws Exception {
		// Matching goes by name and parameter count only, and the first such declared method is
		// used; the handle is not bound to a receiver, so only static methods can be called this
		// way.
		for (Method m : canvas.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				MethodHandle h = MethodHandles.lookup().unreflect(m);
				try {
					// invokeWithArguments unboxes the Boolean arguments to the target's primitive
					// parameters. Checked exceptions pass through as they are, and any other
					// Throwable is wrapped in Error.
					h.invokeWithArguments(args);
					return;
				} catch (Exception e) {
					throw e;
				} catch (Throwable t) {
					throw new Error(t);
				}
			}
		throw new NoSuchMethodException(name);
	}

	static void put(String name, int value) throws Exception {
		set(canvas, name, Integer.valueOf(value));
	}

	static int num(String name) throws Exception {
		return ((Integer) get(canvas, name)).intValue();
	}

	static boolean flag(String name) throws Exception {
		return ((Boolean) get(canvas, name)).booleanValue();
	}

	@Test
	public void gameSaveKeepsRecordsOptionsAndSettingsButAPausedMatchKeepsItsSettings() throws Exception {
		byte[] records = (byte[]) get(canvas, "rangeData");
		// Index 3 * 17 = 51 in the game's own array; 4 differs from the 0 written before the load,
		// so a restored value cannot pass by accident.
		records[3 * 17] = 4;
		set(canvas, "hideWarningFlag", Boolean.FALSE);
		set(canvas, "showHints", Boolean.FALSE);
		put("difficulty3", 1);
		put("lengthSetting", 2);
		call("persistGame", Boolean.TRUE);

		records[3 * 17] = 0;
		set(canvas, "hideWarningFlag", Boolean.TRUE);
		set(canvas, "showHints", Boolean.TRUE);
		put("difficulty3", 3);
		put("lengthSetting", 0);
		call("persistGame", Boolean.FALSE);
		// The reference taken before the save still reads 4, so the load wrote into that same
		// array.
		assertEquals("a team's wins", 4, records[3 * 17]);
		assertFalse(flag("hideWarningFlag"));
		assertFalse(flag("showHints"));
		assertEquals("wind", 1, num("difficulty3"));
		assertEquals("length", 2, num("lengthSetting"));

		set(canvas, "matchPaused", Boolean.TRUE);
		try {
			put("lengthSetting", 0);
			call("persistGame", Boolean.FALSE);
			// While paused, the load leaves lengthSetting at the 0 set just before it instead of
			// restoring the saved 2.
			assertEquals("a paused match keeps its length", 0, num("lengthSetting"));
		} finally {
			set(canvas, "matchPaused", Boolean.FALSE);
		}
	}

	@Test
	public void aCompetitionContinuesWithThePlayersSlotAndItsFixturesAndLeavesTheTeamRecords() throws Exception {
		put("gameMode3", 4);
		put("teamCount", 16);
		put("roundIndex", 3);
		put("playerSlot", 5);
		put("lengthSetting", 1);
		short[] slotTeams = (short[]) get(canvas, "entityValues");
		byte[][] table = (byte[][]) get(canvas, "entityData");
		// Slot i gets team 100 + i and row i gets i in column 1, for example slot 7 holds 107 and
		// table[7][1] holds 7; slot 7 is then cleared so the load must bring both back.
		for (int i = 0; i < 16; i++) {
			slotTeams[i] = (short) (100 + i);
			table[i][1] = (byte) i;
		}
		// The record name is "cl_sav" followed by the same 4 given to gameMode3.
		call("accessRecord", Boolean.TRUE, "cl_sav4");

		put("roundIndex", 0);
		put("playerSlot", -2);
		put("teamCount", 0);
		slotTeams[7] = -1;
		table[7][1] = 0;
		call("accessRecord", Boolean.FALSE, "cl_sav4");
		assertEquals("round", 3, num("roundIndex"));
		assertEquals("the player's slot", 5, num("playerSlot"));
		// The loaded player slot is also copied into cardIndexes[0].
		assertEquals(5, ((int[]) get(canvas, "cardIndexes"))[0]);
		assertEquals("team count", 16, num("teamCount"));
		assertEquals(107, slotTeams[7]);
		assertEquals(7, table[7][1]);
		assertTrue("a continued game says so", flag("aborted"));
		// With 16 teams loaded, the rebuilt boardGrid has 8 rows.
		assertEquals("the fixtures are built again", 8, ((byte[][]) get(canvas, "boardGrid")).length);
		assertEquals("the team records stay whole", 680, ((byte[]) get(canvas, "rangeData")).length);
		call("persistGame", Boolean.TRUE);
	}

	@Test
	public void lockedTeamsStayLocked() throws Exception {
		// 0x105 is 261, bits 0, 2 and 8; the load must replace 511, all nine low bits, with
		// exactly that mask.
		put("keyMask", 0x105);
		call("accessLockInfo", Boolean.TRUE);
		put("keyMask", 511);
		call("accessLockInfo", Boolean.FALSE);
		assertEquals(0x105, num("keyMask"));
	}
}
