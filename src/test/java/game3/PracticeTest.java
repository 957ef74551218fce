package game3;

import static emu.Emulator.*;
import static game3.FriendlyMatchTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's TRAINING and SCENARIOS as a user plays them from the launcher's fourth game. */
public class PracticeTest {

	/** The main menu's TRAINING, ATTACKING, up to its loading screen. */
	static void attacking() throws Exception {
		practice(0);
	}

	/** The main menu's TRAINING, the practice that many rows below ATTACKING, up to its loading screen. */
	static void practice(int row) throws Exception {
		openGame();
		// TRAINING sits five rows below the top of the main menu; screen 131 is its list.
		tap(DOWN, 5);
		tap(FIRE, 1);
		waitScreen(2, 131, 3000);
		tap(DOWN, row);
		tap(FIRE, 1);
		// Mode 10 is the loading screen; -1 accepts any screen, and loading may take up to 20 s.
		waitScreen(10, -1, 20000);
	}

	/** ATTACKING loaded, started and its first message closed. */
	static void attackingInPlay() throws Exception {
		practiceInPlay(0);
	}

	/** That practice loaded, started and its first message closed. */
	static void practiceInPlay(int row) throws Exception {
		practice(row);
		tap(FIRE, 1);
		// Mode 4 is play.
		waitScreen(4, -1, 10000);
		playOn();
	}

	/** The main menu's SCENARIOS, the briefing of the scenario that many to the right of the first. */
	static void scenario(int rights) throws Exception {
		openGame();
		tap(DOWN, 4);
		tap(FIRE, 1);
		waitScreen(2, 134, 3000);
		tap(RIGHT, rights);
		tap(FIRE, 1);
		waitScreen(2, 135, 3000);
	}

	@Test
	public void attackingTrainingRunsAndIsLeft() throws Exception {
		attacking();
		assertEquals("the training mode", 6, num(canvas, "rows"));
		tap(FIRE, 1);
		waitScreen(4, -1, 10000);
		final int frames = num(canvas, "frameTime");
		// The frame counter rising by more than 20 within 5 s shows the practice runs rather than
		// stands.
		assertTrue("the practice runs on", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return num(canvas, "frameTime") > frames + 20;
			}
		}, 5000));
		// The right soft key leaves the practice back to the training list.
		tap(SOFT_RIGHT, 1);
		waitScreen(2, 131, 10000);
	}

	/** Closes the practice's messages with the left soft key until the ball is in play. */
	static void playOn() throws Exception {
		assertTrue("the practice goes on", waitFor(new Condition() {
			public boolean holds() throws Exception {
				// A message open blocks play; each tap closes one, so the loop taps until none is
				// open and the ball is in play.
				if (get(state, "messageOpen").equals(Boolean.TRUE)) {
					tap(SOFT_LEFT, 1);
				}
				return inPlay(0) && get(state, "messageOpen").equals(Boolean.FALSE);
			}
		}, 8000));
	}

	/**
	 * In ATTACKING the player with the ball is put over the touch line while the left soft key
	 * shows the lesson's message: the ball out's message follows, then the practice's kick-off.
	 */
	@Test
	public void aPracticeGoesOnAfterTheBallLeavesThePitch() throws Exception {
		attackingInPlay();
		assertTrue("the kick-off taker has the ball", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return get(unit, "owner") != null;
			}
		}, 3000));
		// The lesson's message is opened first, and the carrier and ball are moved while it is
		// open.
		tap(SOFT_LEFT, 1);
		assertEquals(Boolean.TRUE, get(state, "messageOpen"));
		Object owner = get(unit, "owner");
		set(owner, "posY", Integer.valueOf(88000));
		set(get(midletClass("game3.Actor"), "player"), "posY", Integer.valueOf(88000));
		tap(SOFT_LEFT, 1);
		assertTrue("the ball is out", waitFor(new Condition() {
			public boolean holds() throws Exception {
				// 426 is the ball-out message.
				return num(state, "messageId") == 426;
			}
		}, 3000));
		playOn();
	}

	/** ATTACKING's first lesson is passed by running with the ball in four directions. */
	@Test
	public void theFirstLessonIsPassedByDribblingFourWays() throws Exception {
		attackingInPlay();
		runFourWays();
		assertEquals("the lesson's end message", 425, num(state, "messageId"));
	}

	/** ATTACKING's first lesson: the player with the ball runs right, up, left and down. */
	static void runFourWays() {
		int[] keys = { RIGHT, UP, LEFT, DOWN };
		for (int key : keys) {
			// A second on each arrow is the run the first lesson asks for.
			hold(key, 1000);
		}
	}

	/** An arrow pressed twice within a few frames, as the canvas pairs presses. */
	static void doubleTap(int key) {
		// Two short holds fall within the few frames in which the canvas pairs presses.
		hold(key, 150);
		hold(key, 150);
	}

	/** Keys that run toward directions 0 to 7 (clockwise from up the y axis). */
	static final int[] RUN_KEYS = { 49, UP, 51, RIGHT, 57, DOWN, 55, LEFT };

	/**
	 * Closes the practice's messages with the left soft key until the message given shows; when
	 * passing is set, the controlled player meanwhile runs to a loose ball and, given it, faces
	 * right and passes.
	 */
	static void untilMessage(final int message, long ms, final boolean passing) throws Exception {
		assertTrue("message " + message + ", at " + num(state, "messageId"), waitFor(new Condition() {
			public boolean holds() throws Exception {
				Object owner = get(unit, "owner");
				Object controlled = get(unit, "controlled");
				Object ball = get(midletClass("game3.Actor"), "player");
				if (num(state, "messageId") == message) {
					return true;
				} else if (get(state, "messageOpen").equals(Boolean.TRUE)) {
					tap(SOFT_LEFT, 1);
				} else if (passing && owner != null && owner == controlled) {
					// With the ball, face right, pass, and give the pass 1.5 s to travel before
					// looking again.
					hold(RIGHT, 300);
					tap(FIRE, 1);
					sleep(1500);
				} else if (passing && owner == null && controlled != null) {
					// The angle is taken clockwise from up the y axis; adding 8 and masking with 7
					// keeps negative angles within 0 to 7.
					double angle = Math.atan2(num(ball, "posX") - num(controlled, "posX"), num(controlled, "posY") - num(ball, "posY"));
					hold(RUN_KEYS[(int) Math.round(Math.toDegrees(angle) / 45 + 8) & 7], 250);
				}
				return false;
			}
		}, ms));
	}

	/** ATTACKING's third lesson, after the first two, is passed by a pass to the partner the hint marks. */
	@Test
	public void theThirdLessonIsPassedByAPassToTheMarkedPartner() throws Exception {
		attackingInPlay();
		runFourWays();
		untilMessage(407, 20000, true);
		playOn();
		untilMessage(408, 20000, true);
	}

	/**
	 * ATTACKING's last lesson (step 38) begun with away 9 holding the ball about 4400 from the
	 * player, on the side away from the goal, out of a standing tackle's reach: 0 lunges at it
	 * while the player is ordered to face the goal, wins the ball, and the lesson ends (419).
	 */
	@Test
	public void theLastLessonsTackleWinsABallOutOfAStandingTacklesReach() throws Exception {
		attackingInPlay();
		tap(SOFT_LEFT, 1);
		assertEquals(Boolean.TRUE, get(state, "messageOpen"));
		Object player = get(unit, "controlled");
		final Object rival = ((Object[]) get(get(state, "awayTeam"), "units"))[9];
		call(rival, "stop");
		set(rival, "posX", Integer.valueOf(num(player, "posX") - 3120));
		set(rival, "posY", get(player, "posY"));
		// Direction 6 is left on the compass, so the rival faces away from the player.
		call(rival, "face", Integer.valueOf(6));
		call(rival, "gainBall");
		set(state, "tutorialStep", Integer.valueOf(38));
		set(state, "messageId", Integer.valueOf(411));
		tap(SOFT_LEFT, 1);
		assertTrue("0 wins the ball and the lesson ends, at " + num(state, "messageId"), waitFor(new Condition() {
			public boolean holds() throws Exception {
				if (get(unit, "owner") == rival) {
					// Key 0 lunges while the rival holds the ball; 900 ms lets one lunge finish
					// before the next.
					hold(KEY_0, 100);
					sleep(900);
				}
				return num(state, "messageId") == 419;
			}
		}, 15000));
	}

	/**
	 * DEFENDING's first lesson: with the defender at the ball, the arrow two steps right of the
	 * player's facing, pressed twice, dodges him; a run past him ends it and the next lesson's
	 * message follows the walk to its start.
	 */
	@Test
	public void theFirstDefendingLessonIsPassedByAMovePastTheDefender() throws Exception {
		practiceInPlay(1);
		assertEquals(413, num(state, "messageId"));
		assertTrue("the defender stands at the ball", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return get(state, "chasing").equals(Boolean.TRUE);
			}
		}, 8000));
		// Up sets the facing, so right is the arrow two steps clockwise from it.
		tap(UP, 1);
		doubleTap(RIGHT);
		assertTrue("the defender's tackle meets the move", waitFor(new Condition() {
			public boolean holds() throws Exception {
				return get(state, "blocked2").equals(Boolean.TRUE);
			}
		}, 2000));
		// The run past the defender that ends the lesson.
		hold(RIGHT, 2500);
		untilMessage(415, 20000, false);
	}

	@Test
	public void aScenarioIsPlayedToItsResult() throws Exception {
		scenario(1);
		tap(FIRE, 1);
		waitScreen(10, -1, 20000);
		passScenes();
		assertEquals("the second scenario starts at 0-1 in the 80th minute", 1, goals());
		assertEquals(80, num(canvas, "matchMinute"));
		kickOff();
		endHalf();
		waitScreen(2, 136, 10000);
		assertTrue(num(get(state, "awayTeam"), "moveCount") >= 1);
		tap(SOFT_LEFT, 1);
		waitScreen(2, 134, 3000);
	}

	/** The third scenario goes on from a kick series' seventh kick, in a weather whose ball sheet was not yet drawn. */
	@Test
	public void aKickSeriesScenarioIsPlayedToItsResult() throws Exception {
		scenario(2);
		set(canvas, "colorSetting", Integer.valueOf(3));
		tap(FIRE, 1);
		waitScreen(10, -1, 20000);
		assertNotNull("the ball's image for the weather", ((Object[]) get(midletClass("game3.Sprite"), "frameLookup"))[101]);
		tap(FIRE, 1);
		assertEquals("six kicks are behind", 6, num(state, "lastLevel"));
		shootOut();
		closeWhistle();
		waitScreen(2, 136, 10000);
	}
}
