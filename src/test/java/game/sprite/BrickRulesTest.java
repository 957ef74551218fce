package game.sprite;

import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the brick breaker rests on, run frame by frame on the game's own classes (no thread, no
 * canvas): bounces, brick hits, power timers, the reserve of balls and the level flow.
 */
public class BrickRulesTest {

	static Image screen;

	static Graphics g;

	@BeforeClass
	public static void device() throws Exception {
		// The launcher sets up MicroEmulator's device, which Image needs; it keeps to its own screen.
		emu.Emulator.start("SellaNia.GloftGLMH");
		GameWorld.loadData();
		screen = Image.createImage(240, 320);
		g = screen.getGraphics();
	}

	/** Level 1, a fixed random, its "LEVEL 1" text over: play (state 14) with a ball on the paddle. */
	@Before
	public void level1() {
		// A fixed seed makes the level flow and every bounce repeat from run to run.
		GameWorld.random = new Random(1);
		GameWorld.newGame();
		// Each step counts as 50 ms, so frames(0, 15000 / 50) is 300 frames, or 15 s of game time.
		GameWorld.frameTime = 50;
		GameWorld.keyState = 0;
		// 40 frames, or 2 s at 50 ms, are enough for the "LEVEL 1" text to pass.
		frames(0, 40);
		assertEquals(14, GameWorld.gameState);
	}

	/** n frames with keys held (pressed in the first), each one drawn. */
	static boolean frames(int keys, int n) {
		boolean end = false;
		for (int i = 0; i < n && !end; i++) {
			GameWorld.keyState = keys;
			// Keys count as newly pressed only in the first frame. keyState keeps them held in
			// every frame.
			end = GameWorld.step(i == 0 ? keys : 0);
			GameWorld.paintWorld(g);
		}
		// Cleared so that no key stays held into the next call or test.
		GameWorld.keyState = 0;
		return end;
	}

	static Hero ball() {
		return GameWorld.balls[0];
	}

	/** A ball in flight at pixel (x, y) with velocity (vx, vy). */
	static Hero flying(int x, int y, int vx, int vy) {
		Hero b = ball();
		// A ball on the paddle is first taken off it. Otherwise it would keep following the
		// paddle.
		if (b.launched) {
			b.enterTarget();
		}
		// Positions are in 8.8 fixed point: pixel 120 is 120 << 8 = 30720.
		b.posX = x << 8;
		b.posY = y << 8;
		b.velX = vx;
		b.velY = vy;
		b.speed = 1024;
		return b;
	}

	@Test
	public void paddleSteersWithTheKeysAndStopsAtTheWalls() throws Exception {
		Bounds p = GameWorld.paddles[0];
		int x = p.x;
		frames(GameWorld.KEY_LEFT, 3);
		assertTrue("moved left", p.x < x);
		frames(GameWorld.KEY_6, 60);
		// 60160 is 235 << 8. p.x is the paddle's centre, so it stops half its width short of the
		// wall.
		assertEquals("stopped at the right wall", 60160 - (p.w >> 1), p.x);
		assertTrue("the ball rides along", Math.abs(ball().posX - p.x) <= p.w >> 1);
	}

	@Test
	public void ballLaunchesAndBouncesOffWallsAndPaddle() throws Exception {
		frames(GameWorld.KEY_FIRE, 1);
		assertFalse(ball().launched);
		assertTrue("launched upwards", ball().velY < 0);

		Hero b = flying(8, 200, -1000, -1000);
		frames(0, 2);
		assertTrue("off the left wall", b.velX > 0);
		b = flying(232, 200, 1000, 1000);
		frames(0, 2);
		assertTrue("off the right wall", b.velX < 0);
		b = flying(120, 43, 500, -1000);
		frames(0, 2);
		assertTrue("off the top wall", b.velY > 0);

		Bounds p = GameWorld.paddles[0];
		int hits = GameWorld.collisionCount;
		// 15 pixels right of the paddle's centre, so the bounce must tilt to the right.
		b = flying((p.x >> 8) + 15, 272, 0, 1024);
		frames(0, 3);
		assertTrue("off the paddle", b.velY < 0);
		assertTrue("to the side it hit", b.velX > 0);
		assertEquals(hits + 1, GameWorld.collisionCount);
	}

	@Test
	public void bricksBreakAfterTheirHitsAndCount() throws Exception {
		// Level 1, row 5 (pixels 89..99): plain bricks from column 1; the ball comes from below.
		int idx = GameWorld.tileMap[11][5];
		Creature brick = GameWorld.creatures[idx];
		// x = 5 + 11 * 10 + 5 = 120 is the middle of column 11. y = 106 is just below row 5,
		// moving up.
		Hero b = flying(5 + 11 * 10 + 5, 106, 300, -1024);
		int left = GameWorld.bricksLeft;
		frames(0, 4);
		assertNull("broken", GameWorld.creatures[idx]);
		assertEquals(-1, GameWorld.tileMap[brick.tileX][brick.tileY]);
		assertEquals(1, GameWorld.killCount);
		assertEquals(left - 1, GameWorld.bricksLeft);
		assertTrue("bounced back down", b.velY > 0);

		// A two-hit brick flashes first.
		GameWorld.buildLevel(1);
		frames(GameWorld.KEY_FIRE, 1);
		int tough = GameWorld.tileMap[11][3];
		GameWorld.trigger(tough, null, -1, 1);
		assertNotNull(GameWorld.creatures[tough]);
		// After the first hit the brick stays in place with highlight reset to 0. The second hit
		// removes it.
		assertEquals(0, GameWorld.creatures[tough].highlight);
		GameWorld.trigger(tough, null, -1, 1);
		assertNull(GameWorld.creatures[tough]);
		// Steel never breaks.
		int steel = GameWorld.tileMap[1][5];
		for (int i = 0; i < 5; i++) {
			GameWorld.trigger(steel, null, 100, 2);
		}
		assertNotNull(GameWorld.creatures[steel]);
	}

	@Test
	public void sideCodesReflectTheRightAxis() {
		Hero b = flying(120, 150, 600, -900);
		// Only the axis of the hit side flips. Code 5, a brick to the right, turns velX and keeps
		// velY positive.
		b.update(12, 0, 0, -1);
		assertTrue("a brick above sends it down", b.velY > 0);
		b = flying(120, 150, 600, 900);
		b.update(3, 0, 0, -1);
		assertTrue("a brick below sends it up", b.velY < 0);
		b = flying(120, 150, 600, 900);
		b.update(5, 0, 0, -1);
		assertTrue("a brick right sends it left", b.velX < 0);
		assertTrue(b.velY > 0);
	}

	@Test
	public void capsuleFallsAndItsPowerEndsWithItsTime() throws Exception {
		// The ball stays on the paddle, so no round is lost meanwhile.
		Bounds p = GameWorld.paddles[0];
		Hero b = ball();
		// Capsule 12 falls from y 200 above the paddle's centre. 60 frames (3 s) give it time to
		// reach the paddle.
		GameWorld.addEffect(12, p.x, 200 << 8, 0, 0, true);
		frames(0, 60);
		assertEquals("a big ball for 15 s", 2816, b.size);
		// 300 frames are the 15 s of the big ball. Its size then goes back from 2816 to 1792.
		frames(0, 15000 / 50);
		assertEquals(1792, b.size);

		GameWorld.addEffect(4, p.x, 200 << 8, 0, 0, true);
		frames(0, 60);
		assertTrue("laser on", (p.flags & 4) != 0);
		assertTrue(GameWorld.powerActive);
		int shots = 0;
		for (int i = 0; i < GameWorld.actors.length; i++) {
			Actor a = GameWorld.actors[i];
			// Shots are counted as live actors in state 4 with attrs[0] == 0. The laser must have
			// fired at least twice.
			shots += a != null && a.state == 4 && a.attrs[0] == 0 ? 1 : 0;
		}
		assertTrue("it fires", shots >= 2);
		// 20 frames (1 s) past powerDuration as slack, so the power has surely ended.
		frames(0, (int) (GameWorld.powerDuration / 50) + 20);
		assertEquals("laser over", 0, p.flags & 4);
		assertFalse(GameWorld.powerActive);

		// Glue: the ball sticks to the paddle until the power's time is up.
		GameWorld.catchCapsule(5);
		frames(GameWorld.KEY_FIRE, 1);
		// The ball comes straight down onto the paddle's centre. With glue it stays there and
		// launched is true again.
		flying(p.x >> 8, 260, 0, 1024);
		frames(0, 10);
		assertTrue("stuck", b.launched);
		frames(0, (int) (GameWorld.powerDuration / 50));
		assertFalse("let go", b.launched);
		assertEquals(0, p.flags & 2);
	}

	@Test
	public void lostBallsTakeTheReserveThenTheGameEnds() throws Exception {
		assertEquals(2, GameWorld.reserve[1]);
		frames(GameWorld.KEY_FIRE, 1);
		// y 300, moving down, is below the paddle, so the ball is lost within a few frames.
		flying(120, 300, 0, 1024);
		frames(0, 5);
		// A loss goes to state 16. reserve[0] is emptied while reserve[1] still holds two spares.
		assertEquals("round lost", 16, GameWorld.gameState);
		assertEquals(0, GameWorld.reserve[0]);
		frames(0, 30);
		assertEquals(14, GameWorld.gameState);
		assertEquals(0, GameWorld.ballCount);
		frames(GameWorld.KEY_FIRE, 1);
		// Fire takes one spare from reserve[1] and puts it on the paddle.
		assertEquals("a spare on the paddle", 1, GameWorld.reserve[1]);
		assertTrue(ball().launched);

		GameWorld.catchCapsule(15);
		assertEquals("extra ball", 2, GameWorld.reserve[1]);

		// With no spare left, the next lost ball ends the game in state 18.
		GameWorld.reserve[1] = 0;
		frames(GameWorld.KEY_FIRE, 1);
		flying(120, 300, 0, 1024);
		frames(0, 30);
		assertEquals("game over", 18, GameWorld.gameState);
		// frames() returns true once step reports the end. That must happen within 70 frames (3.5
		// s).
		assertTrue("the game ends", frames(0, 70));
	}

	@Test
	public void clearingALevelLeadsToTheNext() throws Exception {
		for (int i = 0; i < GameWorld.creatures.length; i++) {
			// Only types whose spriteDefs entry 0 is positive are destroyed. The others, steel
			// among them, stay, and the level still counts as cleared.
			if (GameWorld.creatures[i] != null && GameWorld.spriteDefs[GameWorld.creatures[i].typeIndex][0] > 0) {
				GameWorld.destroy(i);
			}
		}
		frames(0, 1);
		assertEquals(17, GameWorld.gameState);
		// currentLevel is 0-based, so 1 is the second level.
		frames(0, 32);
		assertEquals(1, GameWorld.currentLevel);
		assertEquals(10, GameWorld.gameState);
		assertTrue("a ball on the new paddle", ball().launched);
		frames(0, 40);
		assertEquals(14, GameWorld.gameState);
	}
}
