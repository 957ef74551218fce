/*
 * Starts level 2, keeps the Engine class and its player, lets the game run for a second and then
 * clears running. From then on, ticks() advances the game by calling tick directly, so each
 * assertion follows an exact number of steps. Tests share the hero, the actors array and the
 * static hero2, so anything one test leaves (positions, health, hero2, stat values) carries into
 * the next unless restore or an explicit reset undoes it.
 */
package game4;

import static emu.Emulator.*;
import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the platformer rests on: keys, tiles and collision, fall damage, items and sword hits,
 * on the level as the launcher starts it, with the engine's loop stopped and its ticks run here.
 */
public class PlatformerRulesTest {

	static final int LEFT = -3, FIRE = -5;
	static Class<?> engine;
	static Object screen, hero;

	@BeforeClass
	public static void startStopped() throws Exception {
		emu.Emulator.call(start("SellaNia.GloftGLMH"), "startLevel", Integer.valueOf(2));
		engine = midletClass("game4.Engine");
		// The hero is fetched before the loop stops; screen is read only after the 300 ms pause
		// that follows clearing running.
		hero = get(engine, "player");
		sleep(1000);
		set(engine, "running", Boolean.FALSE);
		sleep(300);
		screen = get(engine, "screen");
	}

	/**
	 * Calls a declared method through a method handle: repeated reflective calls would make the
	 * JDK define an accessor class in the MIDlet's class loader, which fails.
	 */
	static Object call(Object o, String name, Object... args) throws Exception {
		// The search starts at the object's class, or at the Class itself for static calls, and
		// climbs through superclasses, so private inherited methods are found too.
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					MethodHandle h = MethodHandles.lookup().unreflect(m);
					try {
						// Instance methods get the object bound as receiver; a Class argument
						// means a static call with no receiver.
						return (o instanceof Class ? h : h.bindTo(o)).invokeWithArguments(args);
					} catch (Exception e) {
						throw e;
					} catch (Throwable t) {
						throw new Error(t);
					}
				}
		throw new NoSuchMethodException(name);
	}

	static void ticks(int n) throws Exception {
		for (int i = 0; i < n; i++)
			call(engine, "tick");
	}

	static int field(Object o, String name) throws Exception {
		return ((Integer) get(o, name)).intValue();
	}

	static int stat(int i) throws Exception {
		return ((Integer) call(engine, "getStat", Integer.valueOf(i))).intValue();
	}

	/** The hero at x, y (feet), facing right, idle, 3 of 3 health; sword 1 gives the sword. */
	static void restore(int x, int y, int sword) throws Exception {
		call(hero, "loadState", (Object) new short[] { (short) x, (short) y, 1, 1, 3, 3, 0, (short) sword });
	}

	static boolean key(String edge, int mask) throws Exception {
		return ((Boolean) call(engine, edge, Integer.valueOf(mask))).booleanValue();
	}

	@Test
	public void keysGiveBitsHeldPressedAndReleasedEdges() throws Exception {
		call(screen, "keyPressed", Integer.valueOf(FIRE));
		ticks(1);
		// FIRE shows as bit 0x10000, and both the pressed edge and the held state are set after
		// one tick.
		assertTrue(key("keyPressed", 0x10000) && key("keyHeld", 0x10000));
		ticks(1);
		assertFalse("pressed lasts one tick", key("keyPressed", 0x10000));
		assertTrue(key("keyHeld", 0x10000));
		call(screen, "keyReleased", Integer.valueOf(FIRE));
		ticks(1);
		assertTrue(key("keyReleased", 0x10000));
		assertFalse(key("keyHeld", 0x10000));
		// a tap shorter than a tick still counts
		call(screen, "keyPressed", Integer.valueOf('9'));
		call(screen, "keyReleased", Integer.valueOf('9'));
		ticks(1);
		assertTrue(key("keyPressed", 0x200));
		call(screen, "keyPressed", Integer.valueOf(LEFT));
		ticks(1);
		// 0x1010 combines bits 0x1000 and 0x10.
		assertTrue("left and the key 4 share the hero's left", key("keyHeld", 0x1010));
		call(screen, "keyReleased", Integer.valueOf(LEFT));
		// Releasing LEFT and ticking once leaves no key held for the following tests.
		ticks(1);
	}

	@Test
	public void tilesOverlaysAndCollision() throws Exception {
		assertEquals(0, call(engine, "getTile", Integer.valueOf(3), Integer.valueOf(17)));
		assertEquals("outside the map", -1, call(engine, "getTile", Integer.valueOf(-1), Integer.valueOf(17)));
		// The value stored is 10 (5 << 1), and getTile reads it back as 5.
		call(engine, "setTileOverlay", Integer.valueOf(3), Integer.valueOf(10), Integer.valueOf(5 << 1));
		assertEquals("an overlay stands above the map", 5, call(engine, "getTile", Integer.valueOf(3), Integer.valueOf(10)));
		call(engine, "setTileOverlay", Integer.valueOf(3), Integer.valueOf(10), Integer.valueOf(-1));
		// A -1 overlay makes getTile report -1 at (3, 10), not the map's tile.
		assertEquals(-1, call(engine, "getTile", Integer.valueOf(3), Integer.valueOf(10)));

		restore(50, 230, 0);
		ticks(30);
		assertEquals("a fall stops on the floor's top", 272, field(hero, "y"));
		restore(60, 272, 0);
		call(screen, "keyPressed", Integer.valueOf(LEFT));
		ticks(60);
		call(screen, "keyReleased", Integer.valueOf(LEFT));
		ticks(10);
		// After 60 ticks walking left and 10 to settle, x is 16 + 6 + 12 = 34.
		assertEquals("the edge wall stops the hero 6 pixels into its cell", 16 + 6 + 12, field(hero, "x"));
	}

	@Test
	public void fallsHurtFromTwoFloorsAndKillFromThree() throws Exception {
		// Each restore sets health back to 3, so each drop counts from full health: from y 176 the
		// fall is 96 px with no loss, from 80 it is 192 px and costs 1, and from 0 it is 272 px
		// and leaves 0.
		restore(50, 176, 0);
		ticks(40);
		assertEquals(272, field(hero, "y"));
		assertEquals("one floor is safe", 3, stat(1));
		restore(50, 80, 0);
		ticks(40);
		assertEquals(272, field(hero, "y"));
		assertEquals("two floors cost one", 2, stat(1));
		restore(50, 0, 0);
		ticks(40);
		assertEquals("three floors kill", 0, stat(1));
		// updateByState returns TRUE once health is 0.
		assertEquals(Boolean.TRUE, call(hero, "updateByState"));
		// The hero is put back alive on the floor for the tests that follow.
		restore(50, 272, 0);
	}

	@Test
	public void itemsTakeEffect() throws Exception {
		restore(50, 272, 0);
		Object[] actors = (Object[]) get(engine, "actors");
		Object sword = actors[1], potion = actors[2];
		// Actor slots 1 and 2 are used as the sword and the potion; the sword sets stat 0 to 1.
		call(sword, "applyItem", Integer.valueOf(0));
		assertEquals("the sword", 1, stat(0));
		// The potion raises stat 2 to 4 and fills stat 1 to the same 4.
		call(potion, "applyItem", Integer.valueOf(0));
		assertEquals("more health, all of it", 4, stat(2));
		assertEquals(4, stat(1));
		call(engine, "setStat", Integer.valueOf(1), Integer.valueOf(2));
		set(potion, "kind", Integer.valueOf(28));
		call(potion, "applyItem", Integer.valueOf(0));
		assertEquals("healing", 3, stat(1));
		set(potion, "kind", Integer.valueOf(30));
		call(potion, "applyItem", Integer.valueOf(0));
		assertEquals("poison", 2, stat(1));
		set(potion, "kind", Integer.valueOf(32));
		call(potion, "applyItem", Integer.valueOf(0));
		assertEquals("slow fall", 240, stat(4));
		// One tick removes the taken item from actors[2] and counts stat 4 down by one; stat 4 is
		// then reset to 0 for later tests.
		ticks(1);
		assertNull("a taken item leaves the level", ((Object[]) get(engine, "actors"))[2]);
		assertEquals(239, stat(4));
		call(engine, "setStat", Integer.valueOf(4), Integer.valueOf(0));
	}

	@Test
	public void swordHitsInReachAndFacingAndKills() throws Exception {
		restore(300, 272, 1);
		Object enemy = ((Object[]) get(engine, "actors"))[3];
		// The enemy is placed at x 330 and y 272, both shifted left by 8, which puts it 30 px
		// ahead of the hero at x 300 facing right.
		call(enemy, "moveByOffset", Integer.valueOf(330 << 8), Integer.valueOf(272 << 8));
		set(hero.getClass(), "hero2", enemy);
		assertEquals(Boolean.TRUE, call(hero, "isInRange"));
		set(hero, "dir", Integer.valueOf(-1));
		assertEquals("facing away", Boolean.FALSE, call(hero, "isInRange"));
		// restore faces the hero right again; at x 250 the enemy is 80 px away.
		restore(250, 272, 1);
		assertEquals("beyond 72 pixels", Boolean.FALSE, call(hero, "isInRange"));

		assertEquals(3, field(enemy, "health"));
		// setMotionOffsets(1, 0) takes health from 3 to 2, and (2, 0) takes it to 0 and sets
		// actionCode 51.
		call(enemy, "setMotionOffsets", Integer.valueOf(1), Integer.valueOf(0));
		assertEquals(2, field(enemy, "health"));
		call(enemy, "setMotionOffsets", Integer.valueOf(2), Integer.valueOf(0));
		assertEquals(0, field(enemy, "health"));
		assertEquals("it dies", 51, field(enemy, "actionCode"));
		// restore left the hero at 3 health, so the same hit brings stat 1 to 2.
		call(hero, "setMotionOffsets", Integer.valueOf(1), Integer.valueOf(0));
		assertEquals("a hit on the hero costs its health", 2, stat(1));
	}

	@Test
	public void anEnemyFallsWithNoOpponentSet() throws Exception {
		Object enemy = ((Object[]) get(engine, "actors"))[3];
		set(hero.getClass(), "hero2", null);
		assertEquals(Boolean.TRUE, call(enemy, "setAction", Integer.valueOf(53)));
		assertEquals(53, field(enemy, "actionCode"));
	}
}
