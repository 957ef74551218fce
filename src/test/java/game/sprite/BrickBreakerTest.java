/*
 * Reaches GAME 2 through the launcher's menus, plays it with keys and quits back to the launcher.
 * GameWorld's state is held in static fields, which are read through the class obtained from the
 * MIDlet's class loader, since that loader is the one the game's classes go through. Waiting on
 * the launcher also checks the displayable's class, because the game shows its own canvas in the
 * meantime.
 */
package game.sprite;

import static emu.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The brick breaker as a user reaches it: GAME 2 of the launcher, played with keys, then quit. */
public class BrickBreakerTest {

	static final int DOWN = -2, LEFT = -3, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * GameWorld as the MIDlet's class loader holds it. get reads its statics because it is passed
	 * as a Class.
	 */
	static Class<?> world;

	static int launcherState() throws Exception {
		return ((Integer) get(current(), "state")).intValue();
	}

	static void waitLauncher(final int s, long ms) throws Exception {
		assertTrue("launcher state " + s, waitFor(new Condition() {
			public boolean holds() throws Exception {
				// The class check comes first so that state is only read from a GameScreen. Any
				// other displayable would make get throw.
				return current().getClass().getSimpleName().equals("GameScreen") && launcherState() == s;
			}
		}, ms));
	}

	static int worldInt(String name) throws Exception {
		return ((Number) get(world, name)).intValue();
	}

	static Object ball() throws Exception {
		return ((Object[]) get(world, "balls"))[0];
	}

	/**
	 * Holds the key for ms so the game sees it over many frames, where press releases it after 150
	 * ms.
	 */
	static void hold(int keyCode, long ms) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		sleep(ms);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		sleep(100);
	}

	@Test
	public void playsGame2FromTheLauncherAndEndsInItsState4() throws Exception {
		start("SellaNia.GloftGLMH");
		waitLauncher(0, 30000);
		press(SOFT_LEFT);
		waitLauncher(2, 10000);
		press(DOWN);
		press(FIRE);
		waitLauncher(3, 2000);
		// The row chosen with DOWN carries over into state 3.
		assertEquals(1, get(current(), "menuIndex"));
		press(FIRE);
		waitLauncher(9, 2000);
		// The game page may let a few frames pass before it takes fire.
		for (int i = 0; i < 10 && launcherState() == 9; i++) {
			press(FIRE);
		}

		world = midletClass("game.sprite.GameWorld");
		assertTrue("the game's canvas shows", waitFor(new Condition() {
			public boolean holds() {
				// Compares against the class from the MIDlet's loader, so the test is checking the
				// game's own canvas class.
				return current().getClass() == world;
			}
		}, 20000));
		press(FIRE);
		assertEquals("fire skips the level's text", 14, worldInt("gameState"));

		Object paddle = ((Object[]) get(world, "paddles"))[0];
		int x = ((Integer) get(paddle, "x")).intValue();
		hold(LEFT, 400);
		assertTrue("the paddle moves left", ((Integer) get(paddle, "x")).intValue() < x);

		// launched is TRUE while the ball rests on the paddle and turns FALSE once fire sends it
		// off.
		assertEquals(Boolean.TRUE, get(ball(), "launched"));
		press(FIRE);
		assertEquals("launched", Boolean.FALSE, get(ball(), "launched"));
		assertTrue("a brick breaks and counts", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return worldInt("killCount") > 0;
			}
		}, 10000));

		press(SOFT_RIGHT);
		assertEquals(Boolean.TRUE, get(world, "paused"));
		int tick = worldInt("tick");
		Object y = get(world, "gameTime");
		sleep(300);
		assertEquals("nothing moves while paused", y, get(world, "gameTime"));
		// tick keeps advancing while paused, even though gameTime stays the same.
		assertTrue(worldInt("tick") > tick);
		press(FIRE);
		assertEquals(Boolean.FALSE, get(world, "paused"));

		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		// From play, two SOFT_RIGHT presses lead back to the launcher at state 4.
		waitLauncher(4, 5000);
		assertEquals("the game's end names game 2", 1, get(current(), "menuIndex"));
		// A static on the MIDlet class, read once the game has ended.
		assertEquals(2, get(midletClass("SellaNia.GloftGLMH"), "gameState"));
	}
}
