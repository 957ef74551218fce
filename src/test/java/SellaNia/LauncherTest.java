/*
 * Runs the launcher end to end as a user would: it starts the MIDlet through Emulator, sends key
 * presses and polls the screen's state field until an expected value appears. The first test goes
 * from the splash through the menus, starts a game, returns to a fresh screen and exits, which
 * destroys the MIDlet. The second test pauses and resumes the MIDlet through the host and checks
 * that keys still work afterwards.
 */
package SellaNia;

import static emu.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The launcher as a user runs it: started by the host, driven by keys sent to its canvas. */
public class LauncherTest {

	/**
	 * Key codes handed to press, named after the keys the tests use them for.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static int state() throws Exception {
		return ((Integer) get(current(), "state")).intValue();
	}

	/**
	 * Polls every 50 ms through waitFor. On timeout the failure message names the state that was
	 * reached instead.
	 */
	static void waitState(final int s, long ms) throws Exception {
		assertTrue("state " + s + " not reached, at " + state(), waitFor(new Condition() {
			public boolean holds() throws Exception {
				return state() == s;
			}
		}, ms));
	}

	@Test
	public void browsesTheGamesStartsOneAndExits() throws Exception {
		final MIDlet midlet = start("SellaNia.GloftGLMH");
		waitState(0, 30000);
		press(SOFT_LEFT);
		// get on a Class reads a static field, so this checks the flag on the MIDlet class itself.
		assertEquals(Boolean.TRUE, get(midlet.getClass(), "soundEnabled"));
		waitState(2, 10000);

		press(DOWN);
		assertEquals(1, get(current(), "menuIndex"));
		press(UP);
		press(UP);
		// From index 1, UP goes to 0 and then wraps to 4, so the menu has five rows.
		assertEquals(4, get(current(), "menuIndex"));
		press(DOWN);
		press(FIRE);
		waitState(3, 2000);
		for (int row = 1; row <= 5; row++) {
			press(RIGHT);
			// Five RIGHT presses step through 1, 2, 3, 4 and wrap back to 0.
			assertEquals(row % 5, get(current(), "menuIndex"));
		}

		press(FIRE);
		waitState(9, 2000);
		press(SOFT_LEFT);
		waitState(11, 2000);
		press(FIRE);
		waitState(9, 2000);

		// Kept so the test can tell when a different screen replaces this one.
		final Object launcher = current();
		press(FIRE);
		assertTrue("a new screen shows the game's end", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return current() != launcher && state() == 4;
			}
		}, 5000));
		assertEquals(Boolean.TRUE, get(launcher, "exiting"));
		// The screen that replaces the launcher shows row 0, the game that was chosen.
		assertEquals(0, get(current(), "menuIndex"));

		final Object ended = current();
		press(SOFT_RIGHT);
		assertEquals(Boolean.TRUE, get(ended, "exiting"));
		assertTrue("the MIDlet is destroyed", waitFor(new Condition() {
			public boolean holds() {
				// Destruction shows as the bridge no longer holding this MIDlet.
				return org.microemu.MIDletBridge.getCurrentMIDlet() != midlet;
			}
		}, 5000));
	}

	@Test
	public void takesKeysAgainAfterTheHostPausesAndResumesIt() throws Exception {
		start("SellaNia.GloftGLMH");
		waitState(0, 30000);
		press(SOFT_LEFT);
		waitState(2, 10000);
		sleep(500);
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		// After a pause and resume the screen is at state 11. FIRE leaves it for state 2, where
		// the menu keys must work again.
		waitState(11, 2000);
		sleep(500);
		press(FIRE);
		waitState(2, 2000);
		press(DOWN);
		assertEquals(1, get(current(), "menuIndex"));
	}
}
