package game3;

import static emu.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * A friendly as a user plays it from the launcher's fourth game: the shortest length in the match
 * settings, two teams, kick-off, running, passing and shooting, pause, a goal, both halves to the
 * result, then the main menu's exit back to the launcher. The test puts the shot ball loose behind
 * the goal line in the pause (a blocked shot leaves it with an owner), moves the clock on to each
 * half's end and cuts the whistle's message short. Then the computer's goal kick after a dribble
 * out, the full-time scene left alone while the keeper holds the ball, and a level quick match's
 * shoot-out.
 */
public class FriendlyMatchTest {

	/**
	 * KEY_0 is the code of the character '0'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_0 = 48;
	static Class<?> canvas, state, unit;

	static int num(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	/** A key press of one frame or two. */
	static void tap(int key, int times) {
		// Each tap takes 100 ms down plus 150 ms after release, so it lasts about one or two
		// frames.
		for (int i = 0; i < times; i++) {
			hold(key, 100);
		}
	}

	static void hold(int key, long ms) {
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		sleep(ms);
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		sleep(150);
	}

	static void waitScreen(final int mode, final int screen, long ms) throws Exception {
		assertTrue("mode " + mode + " screen " + screen + " not reached, at " + num(canvas, "mode") + " " + num(canvas, "screen"),
				waitFor(new Condition() {
					public boolean holds() throws Exception {
						// The screen must have run more than 4 frames, so the next key is not lost
						// while it sets up.
						return num(canvas, "mode") == mode && (screen < 0 || num(canvas, "screen") == screen) && num(canvas, "frameTick") > 4;
					}
				}, ms));
	}

	static boolean inPlay(int phase) throws Exception {
		return num(canvas, "mode") == 4 && num(state, "phase") == phase;
	}

	static int goals() throws Exception {
		return num(get(state, "homeTeam"), "moveCount") + num(get(state, "awayTeam"), "moveCount");
	}

	/**
	 * Fire until the ball is played: it cuts a goal's scenes and replay short, and the human
	 * side's taker kicks off; the computer's waits.
	 */
	static void kickOff() throws Exception {
		assertTrue("kick-off", waitFor(new Condition() {
			public boolean holds() throws Exception {
				// Fire only while play has not started. A fire in play would pass or shoot.
				if (!inPlay(0)) {
					tap(FIRE, 1);
				}
				return inPlay(0);
			}
		}, 8000));
	}

	/** Moves the clock to minute 50 of the half: the whistle blows, its message goes on the left soft key. */
	static void endHalf() throws Exception {
		set(canvas, "playedMillis", Long.valueOf(num(canvas, "matchDuration") * 50L / 90));
		closeWhistle();
	}

	/** Waits for the whistle and cuts its message short. */
	static void closeWhistle() throws Exception {
		assertTrue("the whistle", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return inPlay(9) && num(state, "aimTicks2") > 2;
			}
		}, 10000));
		set(state, "aimTicks2", Integer.valueOf(76));
		assertTrue("the message goes on a key", waitFor(new Condition() {
			public boolean holds() throws Exception {
				// SOFT_LEFT is pressed on each poll until the phase leaves 9.
				tap(SOFT_LEFT, 1);
				return !inPlay(9);
			}
		}, 10000));
	}

	/**
	 * Kicks of a shoot-out until the whistle: the human side's with 0, held and let go. Each kick
	 * (GameState.lastLevel counts them) has 90 s to come, however long the whole series takes on
	 * a busy machine; a series with no winner after 40 kicks fails.
	 */
	static void shootOut() throws Exception {
		// kicks counts passes of this loop, and the 40-kick bound keeps a drawn series from
		// running forever.
		for (int kicks = 0; !inPlay(9); kicks++) {
			assertTrue("a winner within 40 kicks", kicks < 40);
			final int kick = num(state, "lastLevel");
			assertTrue("kick " + kick + " of the shoot-out is taken", waitFor(new Condition() {
				public boolean holds() throws Exception {
					// Only in phase 8 with aimMode 9 does the test press 0. The computer's kicks
					// run with no key.
					if (inPlay(8) && num(state, "aimMode") == 9) {
						hold(KEY_0, 300);
					}
					return inPlay(9) || num(state, "lastLevel") != kick;
				}
			}, 90000));
		}
	}

	/** The launcher starts the football game; fire passes its title to the main menu. */
	static MIDlet openGame() throws Exception {
		MIDlet midlet = start("SellaNia.GloftGLMH");
		call(midlet, "startLevel", Integer.valueOf(3));
		canvas = midletClass("game3.GameCanvas");
		state = midletClass("game3.GameState");
		unit = midletClass("game3.Unit");
		waitScreen(8, -1, 20000);
		tap(FIRE, 1);
		waitScreen(2, 101, 3000);
		return midlet;
	}

	/** Fire once the match has loaded, then the right soft key through the scenes before kick-off. */
	static void passScenes() throws Exception {
		tap(FIRE, 1);
		assertTrue("the scenes before kick-off pass", waitFor(new Condition() {
			public boolean holds() throws Exception {
				if (!inPlay(2)) {
					tap(SOFT_RIGHT, 1);
				}
				return inPlay(2);
			}
		}, 20000));
	}

	@Test
	public void playsAShortFriendlyAndLeaves() throws Exception {
		final MIDlet midlet = openGame();

		tap(DOWN, 6);
		tap(FIRE, 1);
		waitScreen(2, 120, 3000);
		tap(UP, 1);
		tap(FIRE, 1);
		waitScreen(2, 102, 2000);
		tap(UP, 1);
		tap(LEFT, 1);
		tap(FIRE, 1);
		waitScreen(2, 120, 2000);
		// 120000 ms is two minutes.
		assertEquals("the shortest length, two minutes", 120000, num(canvas, "matchDuration"));
		tap(SOFT_RIGHT, 1);
		waitScreen(2, 101, 2000);

		tap(UP, 6);
		tap(FIRE, 1);
		waitScreen(2, 103, 3000);
		// The two fires pick the two teams, which must differ.
		tap(FIRE, 2);
		int[] teams = (int[]) get(canvas, "cardIndexes");
		assertTrue(teams[0] != teams[1]);
		waitScreen(10, -1, 15000);
		passScenes();
		kickOff();
		assertTrue("the kick-off pass reaches a mate", waitFor(new Condition() {
			public boolean holds() throws Exception {
				// owner is the unit holding the ball, and controlled is the one the keys steer.
				return get(unit, "owner") != null && get(unit, "owner") == get(unit, "controlled");
			}
		}, 3000));

		final Object runner = get(unit, "controlled");
		int x = num(runner, "posX");
		hold(RIGHT, 800);
		assertTrue("the player runs right", num(runner, "posX") > x + 2000);
		tap(FIRE, 1);
		assertTrue("he passes to a mate, who takes the ball and the control", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return get(unit, "owner") != null && get(unit, "owner") != runner && get(unit, "owner") == get(unit, "controlled");
			}
		}, 4000));
		assertSame(runner, get(unit, "prevTouch"));
		assertSame(get(runner, "team"), get(get(unit, "owner"), "team"));
		final Object shooter = get(unit, "controlled");
		hold(KEY_0, 400);
		assertSame("he shot", shooter, get(unit, "lastTouch"));
		assertTrue("the ball left him", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return get(unit, "owner") != shooter;
			}
		}, 1000));

		tap(SOFT_LEFT, 1);
		waitScreen(2, 3, 1000);
		// The clock is read, then pauseApp and startApp run. playedMillis must not move while the
		// game is paused.
		Object played = get(canvas, "playedMillis");
		call(midlet, "pauseApp");
		call(midlet, "startApp");
		sleep(500);
		assertEquals("the clock stops in the pause", played, get(canvas, "playedMillis"));
		Class<?> actor = midletClass("game3.Actor");
		Object ball = get(actor, "player");
		set(actor, "raceMode", Integer.valueOf(7));
		set(unit, "owner", null);
		final int goals = goals();
		for (String f : new String[] { "posY", "posZ", "velX", "velY", "velZ" }) {
			set(ball, f, Integer.valueOf(0));
		}
		set(ball, "posX", Integer.valueOf(137000));
		tap(FIRE, 1);
		waitScreen(4, -1, 1000);
		assertTrue("the ball, put loose behind the goal line between the posts in the pause, is a goal", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return goals() == goals + 1;
			}
		}, 3000));
		kickOff();

		endHalf();
		assertTrue("the second half", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return num(canvas, "period") == 2 && inPlay(2);
			}
		}, 5000));
		// The second half starts its clock at minute 45.
		assertEquals(45, num(canvas, "matchMinute"));
		kickOff();
		endHalf();
		waitScreen(2, 106, 10000);
		tap(SOFT_LEFT, 1);
		waitScreen(2, 101, 5000);

		tap(DOWN, 8);
		tap(FIRE, 1);
		waitScreen(2, 124, 3000);
		tap(UP, 1);
		tap(FIRE, 1);
		assertTrue("the launcher shows the game's end", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return current().getClass().getName().equals("SellaNia.GameScreen") && get(current(), "state").equals(Integer.valueOf(4));
			}
		}, 5000));
		// Launcher gameState 2 with menuIndex 3, the fourth game counted from 0.
		assertEquals(2, get(midlet.getClass(), "gameState"));
		assertEquals(3, get(current(), "menuIndex"));
	}

	/** From the launcher to a friendly (or COMPETITION, QUICK MATCH) of the first two teams, kicked off. */
	static void startMatch(boolean quick) throws Exception {
		openGame();
		if (quick) {
			tap(DOWN, 2);
			tap(FIRE, 1);
			waitScreen(2, 137, 3000);
			tap(UP, 1);
		}
		tap(FIRE, 1);
		waitScreen(2, 103, 3000);
		tap(FIRE, 2);
		waitScreen(10, -1, 15000);
		passScenes();
		kickOff();
	}

	/**
	 * A home player runs the ball over the line the home side attacks, outside the posts: the
	 * computer's keeper takes the goal kick, with no key pressed.
	 */
	@Test
	public void theComputerTakesAGoalKickAfterADribbleOut() throws Exception {
		startMatch(false);
		tap(SOFT_LEFT, 1);
		waitScreen(2, 3, 1000);
		Object home = get(state, "homeTeam");
		// end is +1 or -1 for the end the home side attacks. Facing 2 or 6 points the dribbler
		// toward that end.
		int end = get(home, "facingLeft").equals(Boolean.TRUE) ? 1 : -1;
		Object dribbler = ((Object[]) get(home, "units"))[9];
		set(dribbler, "posX", Integer.valueOf(end * 134400));
		set(dribbler, "posY", Integer.valueOf(40000));
		set(dribbler, "facing", Integer.valueOf(end > 0 ? 2 : 6));
		set(unit, "owner", dribbler);
		set(unit, "lastTouch", dribbler);
		tap(FIRE, 1);
		assertTrue("a goal kick", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return inPlay(4);
			}
		}, 3000));
		// units[0] of the away side is its keeper, who must take the goal kick.
		final Object keeper = ((Object[]) get(get(state, "awayTeam"), "units"))[0];
		assertTrue("the keeper kicks the ball and play goes on", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return inPlay(0) && get(unit, "lastTouch") == keeper;
			}
		}, 15000));
	}

	/**
	 * The full-time whistle blows while the home keeper holds the ball in his area: the scene, left
	 * alone, keeps him and the ball in place, and the left soft key then goes on to the result.
	 */
	@Test
	public void theFullTimeSceneGoesOnWhileTheKeeperHoldsTheBall() throws Exception {
		startMatch(false);
		endHalf();
		kickOff();
		tap(SOFT_LEFT, 1);
		waitScreen(2, 3, 1000);
		Object home = get(state, "homeTeam");
		Object keeper = ((Object[]) get(home, "units"))[0];
		int x = get(home, "facingLeft").equals(Boolean.TRUE) ? -120000 : 120000;
		set(keeper, "posX", Integer.valueOf(x));
		set(keeper, "posY", Integer.valueOf(0));
		set(keeper, "holdingBall", Boolean.TRUE);
		set(unit, "owner", keeper);
		set(unit, "lastTouch", keeper);
		// takeControl makes the keeper the controlled unit, holding the ball when the whistle
		// blows.
		call(keeper, "takeControl");
		set(canvas, "playedMillis", Long.valueOf(num(canvas, "matchDuration") * 50L / 90));
		tap(FIRE, 1);
		assertTrue("the whistle's message waits for a key", waitFor(new Condition() {
			public boolean holds() throws Exception {
				// aimTicks2 above 90 means the scene has gone past its usual length and waits for
				// a key.
				return inPlay(9) && num(state, "aimTicks2") > 90;
			}
		}, 15000));
		Object ball = get(midletClass("game3.Actor"), "player");
		// The ball must stay within 8000 units of the keeper on both axes.
		assertTrue("the ball stays at the keeper", Math.abs(num(ball, "posX") - x) < 8000 && Math.abs(num(ball, "posY")) < 8000);
		tap(SOFT_LEFT, 1);
		waitScreen(2, 106, 10000);
	}

	/**
	 * A quick match level after extra time goes to a shoot-out: the human side kicks with 0 (held,
	 * then let go), the computer by itself, until a side has won.
	 */
	@Test
	public void aLevelQuickMatchIsDecidedByAShootOut() throws Exception {
		startMatch(true);
		set(get(state, "homeTeam"), "moveCount", Integer.valueOf(0));
		set(get(state, "awayTeam"), "moveCount", Integer.valueOf(0));
		set(canvas, "period", Integer.valueOf(4));
		set(canvas, "periodLength", Integer.valueOf(15));
		endHalf();
		assertEquals("the shoot-out", 99, num(canvas, "period"));
		shootOut();
		assertTrue("a winner", goals() > 0 && num(get(state, "homeTeam"), "moveCount") != num(get(state, "awayTeam"), "moveCount"));
		closeWhistle();
		waitScreen(2, 106, 10000);
	}
}
