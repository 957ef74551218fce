/*
 * Runs the platformer through the live display and loop. It starts level 2 and waits for
 * Engine$Screen to show with the hero at actionCode 49. It then checks movement, pause through the
 * MIDlet lifecycle and the keys, and the exit back to the launcher's GameScreen. Each check
 * assumes the state the previous one left.
 */
package game4;

import static emu.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The platformer as the launcher starts it: GameHost, Engine, the keys, pause and the way back. */
public class PlatformerTest {

	static final int RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	@Test
	public void startsRunsPausesAndHandsBack() throws Exception {
		final MIDlet midlet = start("SellaNia.GloftGLMH");
		call(midlet, "startLevel", Integer.valueOf(2));
		final Class<?> engine = midletClass("game4.Engine");
		final Object hero = get(engine, "player");
		assertTrue("the game shows, its hero set up", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return current().getClass().getName().equals("game4.Engine$Screen")
						&& get(hero, "actionCode").equals(Integer.valueOf(49));
			}
		}, 3000));

		// The key goes straight to the display access so it stays down for the whole 800 ms, while
		// the engine's own loop moves the hero past x 60.
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
		sleep(800);
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(RIGHT);
		assertTrue("the hero runs right", ((Integer) get(hero, "x")).intValue() > 60);

		call(midlet, "pauseApp");
		assertEquals(Boolean.TRUE, get(engine, "paused"));
		call(midlet, "startApp");
		assertEquals(Boolean.FALSE, get(engine, "paused"));
		press(SOFT_LEFT);
		assertEquals(Boolean.TRUE, get(engine, "paused"));
		int x = ((Integer) get(hero, "x")).intValue();
		sleep(300);
		assertEquals("nothing moves while paused", x, ((Integer) get(hero, "x")).intValue());
		press(FIRE);
		assertEquals(Boolean.FALSE, get(engine, "paused"));

		// SOFT_LEFT pauses, and SOFT_RIGHT from there leaves the game. The launcher must then show
		// state 4 with menuIndex 2, gameState must be 2, and Engine's host must be null.
		press(SOFT_LEFT);
		press(SOFT_RIGHT);
		assertTrue("the launcher shows the game's end", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return current().getClass().getName().equals("SellaNia.GameScreen")
						&& get(current(), "state").equals(Integer.valueOf(4));
			}
		}, 3000));
		assertEquals(2, get(midlet.getClass(), "gameState"));
		assertEquals(2, get(current(), "menuIndex"));
		assertNull(get(engine, "host"));
	}
}
