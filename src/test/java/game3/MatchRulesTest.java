/*
 * Plays the football match's rules directly on the shared static teams: the setup builds two 4-4-2
 * sides from a formation record and lines them up away from the ball. Each test then moves units
 * and the ball by hand and steps Unit and Actor physics to check movement, passing, shooting and
 * possession. The last test rewinds GameCanvas's private clock timestamp through reflection so one
 * update sees a chosen span of real time. Unit.owner, Unit.controlled and the ball are static, so
 * the setup calls Unit.resetAll before every test.
 */
package game3;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the football match: players move to targets, pass and shoot where they aim, the ball changes hands, and
 * the clock spreads ninety minutes over the match length.
 */
public class MatchRulesTest {

	/**
	 * Aliases of GameState.homeTeam and awayTeam, taken after createObjects has rebuilt them.
	 */
	GameState home;
	GameState away;

	/** Two teams in a 4-4-2 from one formation record, every unit on the same one-step animations. */
	@Before
	public void kickOff() {
		// Bytes 1 to 3 of the record carry the formation digits as characters; the rest stay zero.
		byte[] formation = new byte[67];
		formation[1] = '4';
		formation[2] = '4';
		formation[3] = '2';
		GameCanvas.levelData = formation;
		Actor.createObjects();
		Sprite sheet = new Sprite();
		sheet.frameStart = new short[128];
		sheet.frameCount = new byte[128];
		java.util.Arrays.fill(sheet.frameCount, (byte) 1);
		sheet.frameData = new byte[128 * 5];
		for (int i = 0; i < Actor.spawnCount; i++) {
			Actor.carsById[i].sprite = sheet;
		}
		home = GameState.homeTeam;
		away = GameState.awayTeam;
		home.facingLeft = true;
		away.aiMode = 1;
		GameState.phase = 0;
		Unit.resetAll();
		// Home units stand at negative x and away units at positive x, 8000 apart along y = 60000.
		// For example, home unit 10 is at (-100000, 60000), 120000 from the ball placed below, so
		// at the start no unit is in reach of the ball.
		for (int s = 0; s < 2; s++) {
			for (int i = 0; i < 11; i++) {
				Unit unit = GameState.sides[s].units[i];
				unit.posX = (s == 0 ? -1 : 1) * (20000 + i * 8000);
				unit.posY = 60000;
			}
		}
		Actor.placeAt(-100000, -60000);
	}

	/**
	 * Each frame calls tick before updatePhysics, the same order the match loop is expected to
	 * use.
	 */
	private static void run(Unit unit, int ticks) {
		for (int i = 0; i < ticks; i++) {
			unit.tick();
			unit.updatePhysics();
		}
	}

	private static Unit at(Unit unit, int x, int y) {
		unit.posX = x;
		unit.posY = y;
		return unit;
	}

	@Test
	public void aUnitRunsToItsTargetAndStopsThere() {
		Unit unit = at(home.units[5], 0, 0);
		unit.moveTo(20000, 10000, false);
		assertFalse(unit.isReady());
		run(unit, 60);
		assertEquals(20000, unit.posX);
		assertEquals(10000, unit.posY);
		assertTrue(unit.isReady());
		// Directions run 0 to 7 clockwise from up, with y growing downward, so (20000, 10000) from
		// the origin faces 3.
		assertEquals("facing down-right", 3, unit.facing);
		int walked = unit.posX;
		unit.moveTo(40000, 10000, true);
		run(unit, 10);
		assertTrue("a sprint covers more than a walk", unit.posX - walked > 10 * unit.speed);
	}

	@Test
	public void directionsAndVectorsFollowTheCompass() {
		assertEquals(0, Unit.directionOf(0, -100));
		assertEquals(2, Unit.directionOf(100, 5));
		assertEquals(5, Unit.directionOf(-100, 100));
		assertEquals(-1, Unit.directionDelta(1, 0));
		// directionDelta gives the signed turn from the first direction to the second: 1 to 0 is
		// -1, and 2 to 6 is half a turn, 4.
		assertEquals(4, Unit.directionDelta(2, 6));
		assertTrue(Unit.directionsMatch(7, 0));
		assertFalse(Unit.directionsMatch(2, 4));
		// Direction 6 is left, so the vector has no y part.
		Unit.setVector(1000, 6);
		assertEquals(-1000, Unit.offX);
		assertEquals(0, Unit.offY);
		// Scales (300, 400) to length 256 with its 3:4 ratio kept, which gives roughly (154, 205).
		Unit.setVector(256, 300, 400);
		assertEquals(256, Math.sqrt(Unit.offX * Unit.offX + Unit.offY * Unit.offY), 10);
		assertEquals(3 * Unit.offY, 4 * Unit.offX, 8);
	}

	@Test
	public void aLooseBallGoesToTheNearestUnitInReach() {
		Unit near = at(home.units[4], 1000, 0);
		at(away.units[4], 1800, 0);
		Actor.placeAt(0, 0);
		Unit.updateAll();
		assertSame(near, Unit.owner);
		assertSame(near, Unit.lastTouch);
		assertSame("the human takes the unit that won the ball", near, Unit.controlled);
		// The owner is cleared so that updateAll has to choose again, now with the ball 50000
		// away.
		Actor.placeAt(50000, 0);
		Unit.owner = null;
		Unit.updateAll();
		assertNull("nobody in reach", Unit.owner);
	}

	@Test
	public void aPassGoesToTheMateAndMakesHimTheReceiver() {
		Unit passer = at(home.units[5], 0, 0);
		Unit mate = at(home.units[6], 30000, 0);
		Actor.placeAt(0, 0);
		Unit.updateAll();
		passer.passTo(mate.posX, mate.posY, 0);
		run(passer, 3);
		assertNull("the ball left", Unit.owner);
		assertSame(mate, Unit.receiver);
		assertSame(passer, Unit.lastTouch);
		// Only the ball is stepped here. After 8 steps it has to be past x = 4000 and within 512
		// of the line y = 0 that leads to the mate.
		for (int i = 0; i < 8; i++) {
			Actor.player.updatePhysics();
		}
		assertTrue("toward the mate", Actor.player.posX > 4000);
		assertTrue(Math.abs(Actor.player.posY) < 512);
		home.switchControl(false);
		assertSame("control follows the pass", mate, Unit.controlled);
	}

	@Test
	public void aShotGoesAtTheOpenPartOfTheOtherGoal() {
		Unit shooter = at(home.units[9], 90000, 0);
		at(away.units[0], 133000, -6000);
		Actor.placeAt(90000, 0);
		Unit.updateAll();
		// The aim point comes from the on-screen indicator, set to 45 pixels past baseX.
		GameCanvas.indicatorX = GameCanvas.baseX + 45;
		shooter.shoot(0);
		run(shooter, 3);
		assertEquals("the goal line the side attacks", 135168, Actor.player.lastX);
		// The keeper stands at y = -6000, and the shot has to land more than 2560 below him and at
		// most 9216.
		assertTrue("beside the keeper", Actor.player.lastY > -6000 + 2560 && Actor.player.lastY <= 9216);
		int x = Actor.player.posX;
		Actor.player.updatePhysics();
		Actor.player.updatePhysics();
		assertTrue(Actor.player.posX > x);
	}

	@Test
	public void aTackleWinsTheBallAndTheKeeperHoldsItInHisArea() {
		Unit holder = at(home.units[7], 0, 0);
		Actor.placeAt(0, 0);
		Unit.updateAll();
		Unit tackler = at(away.units[7], 1500, 0);
		// Even with this preference, standing 1500 from the holder does not take the ball; only
		// the tackle call below does.
		tackler.preference = 20;
		Unit.updateAll();
		assertSame("no tackle, no change", holder, Unit.owner);
		tackler.tackle();
		Unit.updateAll();
		assertSame(tackler, Unit.owner);
		assertSame(holder, Unit.prevTouch);
		Unit keeper = at(home.units[0], -125000, 0);
		Unit.owner = null;
		Actor.placeAt(-124000, 1000);
		Unit.updateAll();
		assertSame(keeper, Unit.owner);
		assertTrue("in his hands", Unit.isBallHeld());
	}

	@Test
	public void theTeamSwitchesControlToTheUnitNearestTheBall() {
		// Only the ball's last position is reset. Unit 3 at (3000, 2000) is then nearer to it than
		// any other home unit still on the y = 60000 line.
		Actor.player.lastX = 0;
		Actor.player.lastY = 0;
		Unit nearest = at(home.units[3], 3000, 2000);
		home.switchControl(true);
		assertSame(nearest, Unit.controlled);
		assertTrue(nearest.humanControlled);
	}

	/**
	 * With no value given, the field is only read; with a value, the first one is written and then
	 * read back.
	 */
	static Object canvas(String name, Object... value) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		if (value.length > 0) {
			f.set(null, value[0]);
		}
		return f.get(null);
	}

	static void canvasCall(String name) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(null);
	}

	/** Runs the clock as if ms milliseconds of play had passed since its last tick. */
	static void clockAfter(long ms) throws Exception {
		// Moving the last tick back by ms makes the next updateMatchClock see that much elapsed
		// play.
		canvas("lastClockMillis", Long.valueOf(System.currentTimeMillis() - ms));
		canvasCall("updateMatchClock");
	}

	@Test
	public void theClockSpreadsNinetyMinutesOverTheMatchLengthAndStopsWithPlay() throws Exception {
		// 90 match minutes over 120000 ms gives 45 match seconds per real second, so 40.4 s is
		// 1818 s, which is 30:18.
		canvas("matchDuration", Integer.valueOf(120000));
		canvas("frameTick", Integer.valueOf(5));
		GameCanvas.period = 0;
		canvasCall("startPhase");
		assertEquals("the first half", 1, GameCanvas.period);
		int end = ((Integer) canvas("periodLength")).intValue();
		assertTrue("45 minutes and two or three added", end >= 47 && end <= 48);
		canvas("shownSecond", Integer.valueOf(18));
		clockAfter(40400);
		assertEquals("40.4 s of a two-minute match are 30:18", 30, GameCanvas.matchMinute);
		assertEquals(18, canvas("matchSecond"));
		// In phase 4 the 20 s pass without moving the clock, and the following zero-length update
		// confirms the minute stayed at 30.
		GameState.phase = 4;
		clockAfter(20000);
		GameState.phase = 0;
		clockAfter(0);
		assertEquals("a restart's wait does not count", 30, GameCanvas.matchMinute);

		canvasCall("startPhase");
		assertEquals("the second half", 2, GameCanvas.period);
		assertEquals(45, GameCanvas.matchMinute);
		canvas("shownSecond", Integer.valueOf(18));
		// The second half starts from 45, and another 40.4 s adds 30 minutes, which makes 75.
		clockAfter(40400);
		assertEquals("its minutes follow the first half's 45", 75, GameCanvas.matchMinute);
		assertEquals(Boolean.FALSE, canvas("timeUp"));
	}
}
