package game.sprite;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import SellaNia.GloftGLMH;

/**
 * The brick breaker: its full-screen 240x320 canvas, the thread that runs a frame about every 50 ms,
 * and the world every other class of the game reads. Every member the other classes use is static.
 *
 * Screen: the HUD takes rows 0..33, the walls are 5 pixels wide (left, right and top at row 34),
 * the play area is 230x257 pixels from (5, 39): 23 columns of 10-pixel tiles. The paddle's top is at
 * row 280. Positions are 8.8 fixed point (2560 = one tile), screen coordinates unless called
 * "play-local" (screen minus 1280, 9984).
 *
 * Game states: 10 a level starts (its "LEVEL n" text runs; fire skips it), 14 play, 16 the last
 * ball is lost (the paddle shakes), 17 the level is cleared (the paddle leaves to the right),
 * 18 game over, 19 every level cleared. 18 and 19 end the game: GameBootstrap.shutdown().
 *
 * Balls: reserve[0] is the ball in hand (1 while a ball is in play or on the paddle), reserve[1] the
 * spare balls. When the last ball is lost reserve[0] becomes 0; the next fire press takes a spare
 * (useReserve, called by Bounds.updateInput) and puts a ball on the paddle; the press after launches
 * it. Without spares the game is over.
 *
 * Data, read from text resources (each format is described where it is read):
 * /bb/sprites.txt (TextRenderer), /bb/tables.txt (loadTables), /bb/levels.txt (loadLevels),
 * /bb/texts.txt (loadTexts), /bb/sounds.txt (loadSounds).
 */
final class GameWorld extends Canvas implements Runnable {

	// ------------------------------------------------------------------------------- keys

	/** keyState bits: LEFT and 4 steer left, RIGHT and 6 right (5132 is all four). */
	static final int KEY_LEFT = 0x4, KEY_RIGHT = 0x8, KEY_4 = 0x400, KEY_6 = 0x1000;

	/** FIRE and 5 fire; the soft keys pause. */
	static final int KEY_FIRE = 0x10, KEY_SOFT_LEFT = 0x10000, KEY_SOFT_RIGHT = 0x8000;

	/** controlMode 0: 7/9 steer paddle 0 and 1/3 paddle 2. */
	static final int KEY_7 = 0x20000, KEY_9 = 0x40000, KEY_1 = 0x200000, KEY_3 = 0x400000;

	/** Held keys, plus the keys pressed since the last frame (so a short tap still counts once). */
	static int keyState;

	/**
	 * Keys down now. The event thread writes it; pauseGame clears it, since a release may never
	 * arrive while the canvas is hidden.
	 */
	private static int heldKeys;

	/**
	 * Keys pressed since the game thread last read them; run reads and clears it once a frame.
	 */
	private static int pressedKeys;

	/** 1: one paddle on the arrows and 4/6; 0: two paddles keyed apart (see the keys). */
	static int controlMode = 1;

	/** Set while the paddles may not be steered (every state but 14). */
	static boolean inputLocked;

	// ------------------------------------------------------------------------------- time

	/** Milliseconds the last frame took (10..100; the code's comments assume 50). */
	static long frameTime = 50L;

	/** System time at the start of the frame. */
	static long currentTime;

	/** Milliseconds of play (advances in state 14 only). */
	static long gameTime;

	/** Frames since the game started. */
	static int tick;

	// ------------------------------------------------------------------------------- data

	static TextRenderer[] sprites;

	/** The fonts; fonts[0] is sprites[1], the one the text actors use. */
	static TextRenderer[] fonts;

	/** The sprite drawSprite(Graphics, ...) draws with (Creature picks sprites[69] or [70]). */
	static TextRenderer activeSprite;

	/** The walls' sprite; Hero.bump switches it to altSprites[0] and it comes back 2 frames later. */
	static TextRenderer currentSprite;

	static TextRenderer[] altSprites;

	/** Sprites of the roaming objects (type-3 Hero) by lane; renderLayer puts one in sprites[123]. */
	static TextRenderer[] frameImages;

	/** Brick types: see /bb/tables.txt. */
	static int[][] spriteDefs;

	static int[][] unitDefs;

	static int[][] levelInfo;

	static int[][] linkData;

	/** Paddle width in pixels by paddle level (0..5). */
	static int[] paddleWidths;

	/** Capsule kind - 1 -> colour variant 0..3, sparkle flag. */
	static int[][] laneTable;

	/** Size in pixels of a roaming object by lane (Hero.initLane). */
	static int[] laneSpeeds;

	/** Sounds Hero.stepLane picks from. */
	static int[] sfxIds = { 4, 7 };

	/** Layouts: per level its rows of 23 characters. */
	private static String[][] layouts;

	// ------------------------------------------------------------------------------- level

	static int currentLevel;

	/** levelInfo column 0: 0 adds a top paddle, 4 random ball power on each paddle hit, 6 copied balls
	 * start at base speed, 18 balls and capsules slow down. */
	static int mode;

	/** levelInfo column 2: each brick or paddle hit adds 10..13 + difficulty / 3 to the ball speed. */
	static int difficulty;

	/**
	 * levelInfo column 8.
	 */
	static int maxSpeed;

	/** A new ball's speed when set (levelInfo column 7); used once. */
	static boolean hasSpeedOverride;

	/**
	 * levelInfo column 7.
	 */
	static int overrideSpeed;

	/** New balls start at 1920 (and may fly straight) while set. */
	static boolean boostActive;

	/** Tile map: 23 columns of rowCount rows, each cell a creatures index or -1. */
	static short[][] tileMap;

	/** Tile maps of linked layers, drawn and hit at linkData[i][13], [14]; none in the placeholder levels. */
	static short[][][] linkTiles;

	static int rowCount;

	/** The bricks; a destroyed one is null. */
	static Creature[] creatures;

	/** Breakable bricks still standing. */
	static int bricksLeft;

	/** Bricks destroyed in this game. */
	static int killCount;

	/** Moving groups of bricks (Actor state 12); none in the placeholder levels. */
	static Actor[] bodies = new Actor[0];

	/** Falling blocks (Actor state 11); none in the placeholder levels. */
	static Actor[] blocks = new Actor[0];

	static int blockCount;

	/** The background with the bricks, the clean background (the play area) and their Graphics. */
	static Image bufferImage;

	static Graphics buffer;

	static Image tileImage;

	/** Stops paintSelection from erasing. */
	static boolean isHidden;

	/** Set by paintSelection for path bricks (attributes 12, 13). */
	static int pathMode;

	/**
	 * The state numbers are listed in the class comment.
	 */
	static int gameState;

	/** 7 once a bottom text (a level's "LEVEL n") has run out. */
	static int levelState;

	/**
	 * Milliseconds left in states 16, 17, 18 and 19; step ends the game once it reaches 0 in 18 or
	 * 19.
	 */
	private static long stateTimer;

	// ------------------------------------------------------------------------------- objects

	/** 0 the paddle; 1 and 2 the top paddle of mode 0 (one object). */
	static Bounds[] paddles = new Bounds[3];

	static Hero[] balls = new Hero[8];

	/** Balls in play (the Hero constructor counts type-0 balls in). */
	static int ballCount;

	/** Balls the magnet holds and releases (Bounds.updateInput, Hero.move). */
	static int ballLimit = 3;

	/** Balls resting on a paddle. */
	static int liveCount;

	/** Paddle hits. */
	static int collisionCount;

	/** Roaming objects (type-3 Hero): shots shrink them (stepLane). */
	static Hero[] roamers = new Hero[4];

	static int roamerCount;

	/** Big balls tied to a brick (type-2 Hero, spriteIndex). */
	static Hero[] bigBalls = new Hero[4];

	static int bigBallCount;

	/** What a falling block landing is tested against. */
	static Hero[] hazards = new Hero[0];

	static int hazardCount;

	/** The actor a formation borrows for drawing (Actor.drawWithTrail). */
	static Actor player;

	/** Capsules, shots, particles, texts and animations. */
	static Actor[] actors = new Actor[48];

	/** A goal box {x, y, w, h} (play-local) or null. */
	static int[] finishLine;

	/** Formation, race and stage flags of the level kinds the placeholder data has none of. */
	static boolean cameraMoved, cameraLeft, finished, scrolling;

	static int raceMode, stage;

	static int[] scratchPoint = new int[2];

	static int[] spriteOffset = new int[2];

	// ------------------------------------------------------------------------------- powers

	/** Paddle power (Bounds flags 2 .. 8192) time: it ends at 0 (Bounds plays the end animation). */
	static long powerTimeLeft;

	/**
	 * Also the full length of the HUD's power bar: 6000 ms left of 12000 draws 116 of its 232
	 * pixels.
	 */
	static long powerDuration = 12000L;

	static boolean powerActive;

	/** Laser and missile levels (a second capsule of the same power raises them, up to 2). */
	static int shotCount;

	static int missileCount;

	static long lastShotTime;

	/** Ball power time (Hero.applyPowerUp sets 15000); at 0 the balls go back to normal. */
	static long bonusTimer;

	/** Hero flag 8 (a punched ball) lasts this long. */
	static int boostDuration = 1500;

	/** {ball in hand, spare balls}. */
	static int[] reserve = { 1, 2 };

	static int rampCapacity;

	/** Screen shake: pixels << 8 and what is left of it in ms. */
	static int shakeOffset;

	private static long shakeTimer;

	/**
	 * Frames until the walls' sprite goes back to sprites[119]; 0 while it is there.
	 */
	private static int wallTimer;

	static boolean fullSoundAllowed = true;

	static Random random = new Random();

	// ------------------------------------------------------------------------------- canvas

	private static GameWorld instance;

	/**
	 * Written by the host's threads and read by the game thread; false ends the loop in run.
	 */
	private static volatile boolean running;

	static boolean paused;

	/**
	 * Sets up the game and shows it. A failed load is only printed, so the game goes on with
	 * whatever data did load. The thread starts last, once running is set and the first level is
	 * built.
	 */
	GameWorld() {
		setFullScreenMode(true);
		instance = this;
		try {
			loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		SoundManager.sfxEnabled = SoundManager.musicEnabled = GloftGLMH.soundEnabled;
		newGame();
		running = true;
		paused = false;
		if (GameBootstrap.midlet != null) {
			Display.getDisplay(GameBootstrap.midlet).setCurrent(this);
		}
		new Thread(this).start();
	}

	/** Stops the game's thread and its sound. */
	static void release() {
		running = false;
		paused = false;
		// instance is cleared as well, so an older thread stops even if a new GameWorld sets
		// running again.
		if (instance != null) {
			SoundManager.stopAll();
		}
		instance = null;
	}

	/** Pauses (the host paused the MIDlet or hid the canvas); a key resumes. */
	static void pauseGame() {
		if (running) {
			paused = true;
			heldKeys = 0;
			SoundManager.stopAll();
		}
	}

	/** The host resumes the MIDlet: the canvas shows again, still paused. */
	static void resumeGame() {
		if (instance != null && GameBootstrap.midlet != null) {
			Display.getDisplay(GameBootstrap.midlet).setCurrent(instance);
			instance.repaint();
		}
	}

	protected void hideNotify() {
		pauseGame();
	}

	/**
	 * The game loop. A frame lasts about 50 ms: the sleep is 50 minus the work done, but never
	 * under 10 ms.
	 */
	public void run() {
		currentTime = System.currentTimeMillis();
		boolean end = false;
		// instance == this ends the thread of a canvas that release or a new GameWorld has
		// replaced.
		while (running && instance == this) {
			long now = System.currentTimeMillis();
			// frameTime is clamped to 10..100 ms, so a long stall moves things at most two frames'
			// worth. A burst of short frames moves them at least a fifth of one.
			frameTime = Math.max(10L, Math.min(100L, now - currentTime));
			currentTime = now;
			int pressed = pressedKeys;
			pressedKeys = 0;
			// ORing in the presses makes a key tapped and released between two frames still count
			// for one frame.
			keyState = heldKeys | pressed;
			end = step(pressed);
			if (end) {
				break;
			}
			repaint();
			serviceRepaints();
			long spent = System.currentTimeMillis() - now;
			try {
				Thread.sleep(Math.max(10L, 50L - spent));
			} catch (InterruptedException e) {
			}
		}
		if (end && GameBootstrap.midlet != null) {
			GameBootstrap.shutdown();
		}
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		heldKeys |= bit;
		pressedKeys |= bit;
	}

	protected void keyReleased(int keyCode) {
		heldKeys &= ~keyBit(keyCode);
	}

	/**
	 * Numbered keys are mapped before game actions, so 4, 5 and 6 keep their own bits even on
	 * devices that also give them LEFT, FIRE and RIGHT. -6 and -7 are taken as the left and right
	 * soft keys.
	 */
	private int keyBit(int keyCode) {
		switch (keyCode) {
			case KEY_NUM4:
				return KEY_4;
			case KEY_NUM6:
				return KEY_6;
			case KEY_NUM5:
				return KEY_FIRE;
			case KEY_NUM1:
				return KEY_1;
			case KEY_NUM3:
				return KEY_3;
			case KEY_NUM7:
				return KEY_7;
			case KEY_NUM9:
				return KEY_9;
			case -6:
				return KEY_SOFT_LEFT;
			case -7:
				return KEY_SOFT_RIGHT;
		}
		// getGameAction throws IllegalArgumentException for a code that is not a valid key; such a
		// key maps to nothing.
		try {
			switch (getGameAction(keyCode)) {
				case LEFT:
					return KEY_LEFT;
				case RIGHT:
					return KEY_RIGHT;
				case FIRE:
					return KEY_FIRE;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	// ------------------------------------------------------------------------------- frame

	/**
	 * One frame: pause keys, then (unless paused) steering and fire, paddles, balls, actors, the
	 * level flow and the queued sound. True when the game has ended.
	 */
	static boolean step(int pressed) {
		tick++;
		// While paused, fire or the left soft key resumes, and the right soft key ends the game.
		// Nothing else runs.
		if (paused) {
			if ((pressed & (KEY_FIRE | KEY_SOFT_LEFT)) != 0) {
				paused = false;
			} else if ((pressed & KEY_SOFT_RIGHT) != 0) {
				return true;
			}
			return false;
		}
		// The soft keys no longer pause once the game is over (states 18 and 19).
		if ((pressed & (KEY_SOFT_LEFT | KEY_SOFT_RIGHT)) != 0 && gameState < 18) {
			pauseGame();
			return false;
		}
		inputLocked = gameState != 14;
		scrolling = gameState == 14;
		if (gameState == 14) {
			gameTime += frameTime;
		}
		Bounds paddle = paddles[0];
		if (controlMode == 0) {
			steer(paddle, KEY_7, KEY_9);
			steer(paddles[2], KEY_1, KEY_3);
		} else {
			steer(paddle, KEY_LEFT | KEY_4, KEY_RIGHT | KEY_6);
		}
		// In state 10, fire skips the level text. In 14, unless paddle flag 8 is set, it first
		// sends off every ball resting on a paddle. Then updateInput handles it, which also takes
		// a spare ball when none is in hand.
		if ((pressed & KEY_FIRE) != 0) {
			if (gameState == 10) {
				levelState = 7;
			} else if (gameState == 14) {
				if ((paddle.flags & 8) == 0) {
					for (int i = 0; i < ballCount; i++) {
						if (balls[i].launched) {
							balls[i].enterTarget();
						}
					}
				}
				paddle.updateInput();
			}
		}

		// The order matters: paddles move before balls test against them, and updateLevel sees
		// this frame's lost balls and broken bricks.
		updatePaddles();
		updateBalls();
		updateOthers();
		updateActors();
		updateLevel();
		SoundManager.startQueued();
		// A game that is over ends only after its 3000-ms message.
		return gameState >= 18 && stateTimer <= 0;
	}

	/**
	 * Left wins when both directions are held.
	 */
	private static void steer(Bounds p, int leftKeys, int rightKeys) {
		if (p == null) {
			return;
		}
		if ((keyState & leftKeys) != 0) {
			p.steer(false);
		} else if ((keyState & rightKeys) != 0) {
			p.steer(true);
		}
	}

	/**
	 * Power timers, paddle moves, the leave animation, ball power time, screen shake and the
	 * walls' flash.
	 */
	private static void updatePaddles() {
		Bounds p = paddles[0];
		if (powerActive && gameState == 14 && powerTimeLeft > 0) {
			powerTimeLeft = Math.max(0L, powerTimeLeft - frameTime);
		}
		// Missiles have no end animation: they end with their time.
		if ((p.flags & 128) != 0 && powerTimeLeft <= 0) {
			p.flags &= ~128;
			powerActive = false;
			missileCount = 0;
		}
		for (int i = 0; i < 3; i++) {
			// In mode 0, paddles[1] and [2] are one object, so it is updated once.
			if (paddles[i] != null && (i < 2 || paddles[i] != paddles[1])) {
				paddles[i].updatePhysics();
				// The paddle dips 2 pixels when hit and comes back.
				if (paddles[i].bounceOffset <= -2) {
					paddles[i].bounceStep = 1;
				}
			}
		}
		if (gameState == 14) {
			p.updateTimers();
		} else if (gameState == 17) {
			// A cleared level moves the paddle right 8 pixels per 50-ms frame.
			p.x += scale(2048);
		}
		if (bonusTimer > 0 && gameState == 14) {
			bonusTimer -= frameTime;
			if (bonusTimer <= 0) {
				bonusTimer = 0;
				for (int i = 0; i < ballCount; i++) {
					balls[i].resetSize();
					balls[i].applySpeed();
				}
			}
		}
		if (shakeTimer > 0) {
			shakeTimer -= frameTime;
			// The shake swaps between +2 and -2 pixels every frame, stored << 8 (512); paintWorld
			// shifts the picture by shakeOffset >> 8.
			shakeOffset = shakeTimer > 0 ? ((tick & 1) == 0 ? 2 : -2) << 8 : 0;
		}
		// The check comes before the restart, so a sprite swapped in this frame gets its 2 frames
		// from the next one.
		if (wallTimer > 0 && --wallTimer == 0) {
			currentSprite = sprites[119];
		}
		if (currentSprite != sprites[119] && wallTimer == 0) {
			wallTimer = 2;
		}
	}

	/** Moves the balls and bounces them off walls, paddles and bricks; a ball below the screen is lost. */
	static void updateBalls() {
		for (int i = 0; i < ballCount; i++) {
			Hero b = balls[i];
			// Balls resting on a paddle only slide with it (move) and skip every collision below.
			b.tick(i);
			if (b.launched) {
				b.move(i);
				continue;
			}
			// Free balls stand still except in play (14) and while the paddle leaves (17).
			if (gameState != 14 && gameState != 17) {
				continue;
			}
			int prevX = b.posX;
			int prevY = b.posY;
			if (mode == 18) {
				b.fall();
			} else {
				b.move(i);
			}
			if (b.boostLeft > 0) {
				b.boostLeft -= frameTime;
			}
			if (b.cooldown > 0) {
				b.cooldown = (int) Math.max(0L, b.cooldown - frameTime);
			}
			int edges = b.edgeFlags();
			if (edges != 0 && b.bounceOffEdges(edges)) {
				playSound(7, b.posX, b.posY);
			}
			hitPaddles(b);
			hitBricks(b, prevX, prevY);
			for (int j = 0; j < roamerCount; j++) {
				if (b.overlaps(roamers[j]) && (b.posX != roamers[j].posX || b.posY != roamers[j].posY)) {
					b.collide(roamers[j]);
				}
			}
			// Past row 304 (the soft-key band) the ball is lost. The last ball takes its slot and
			// i-- makes sure that one is still handled this frame. Ball order matters: holdBalls
			// and renderLayer treat the first ballLimit balls apart.
			if (b.top() > 304 << 8) {
				balls[i] = balls[--ballCount];
				balls[ballCount] = null;
				i--;
			}
		}
	}

	/**
	 * A paddle with flag 32 (the lost-round shake) lets balls through.
	 */
	private static void hitPaddles(Hero b) {
		for (int i = 0; i < 3; i++) {
			Bounds p = paddles[i];
			if (p == null || (i == 2 && p == paddles[1]) || (p.flags & 32) != 0) {
				continue;
			}
			if (!b.intersects(p)) {
				continue;
			}
			// A paddle that is not a follower is hit from above and sends the ball up; a follower
			// is hit from below and sends it down.
			boolean below = !p.isFollower;
			// Only a ball coming from the paddle's face bounces: not one already past it.
			if (below ? b.posY > p.getBottom() : b.posY < p.getTop()) {
				continue;
			}
			// The horizontal speed grows with the distance from the paddle's centre: 0 at the
			// centre, ±speed at an edge, speed / 2 a quarter width right of centre. The shift
			// applies to the difference (posX - x) << 1.
			int vx = (b.posX - p.x << 1) * b.speed / p.w;
			if (b.bounceOff(p, vx, below)) {
				playSound(3, b.posX, b.posY);
				p.bounceNext = true;
				p.bounceStep = -1;
				b.posY = below ? p.getTop() - b.halfSize : p.getBottom() + b.halfSize;
				// The magnet (flag 2) keeps the ball on paddle 0 only.
				if (i == 0 && (p.flags & 2) != 0) {
					attach(b, p);
				}
			}
		}
	}

	/** Puts a ball on a paddle, where it slides until fire (Hero.enterTarget) sends it off. */
	static void attach(Hero b, Bounds p) {
		b.launched = true;
		b.target = p;
		// While a ball rests on a paddle, velX holds its offset from the paddle's centre. The
		// offset is kept 11 pixels (2816) inside each end: a 40-pixel paddle (10240) allows ±2304,
		// 9 pixels.
		int half = (p.w >> 1) - 2816;
		b.velX = Math.max(-half, Math.min(half, b.posX - p.x));
		b.posY = p.y - b.halfSize;
		liveCount++;
	}

	/**
	 * The four corners of the ball are tested against the tile map: bit 8 top-left, 4 top-right,
	 * 2 bottom-left, 1 bottom-right (Hero.update reads this code). The ball goes back to where it was
	 * before the move, bounces, and every brick under a corner is hit once. A fire ball (flag 1) goes
	 * through breakable bricks.
	 */
	static void hitBricks(Hero b, int prevX, int prevY) {
		// Into play-local coordinates: a ball at screen pixel (60, 100) is (14080, 15616), tile
		// column 5, row 6.
		int lx = b.posX - 1280;
		int ly = b.posY - 9984;
		int[] cell = new int[4];
		cell[0] = brickAt(lx - b.halfSize, ly - b.halfSize);
		// The far corners use halfSize - 1, so a ball whose edge lies exactly on a tile line does
		// not touch the next tile.
		cell[1] = brickAt(lx + b.halfSize - 1, ly - b.halfSize);
		cell[2] = brickAt(lx - b.halfSize, ly + b.halfSize - 1);
		cell[3] = brickAt(lx + b.halfSize - 1, ly + b.halfSize - 1);
		int side = (cell[3] >= 0 ? 1 : 0) | (cell[2] >= 0 ? 2 : 0) | (cell[1] >= 0 ? 4 : 0) | (cell[0] >= 0 ? 8 : 0);
		if (side == 0) {
			return;
		}
		// The brick the ball runs into: the corner in its direction, else any.
		int q = b.quadrant();
		int chain = cell[q == 1 ? 3 : q == 2 ? 2 : q == 4 ? 1 : 0];
		for (int i = 0; chain < 0 && i < 4; i++) {
			chain = cell[i];
		}
		// A fire ball goes through only when every brick it touches can break. One unbreakable
		// brick makes it bounce off all of them.
		boolean through = (b.flags & 1) != 0;
		for (int i = 0; i < 4; i++) {
			if (cell[i] >= 0 && spriteDefs[creatures[cell[i]].typeIndex][0] <= 0) {
				through = false;
			}
		}
		// A bouncing ball goes back to where it was before the move, so it never ends a frame
		// inside a brick.
		if (!through) {
			b.posX = prevX;
			b.posY = prevY;
			b.update(side, 0, 0, chain);
		}
		// A brick spanning several of the corners is hit once. Power 100 breaks any breakable
		// brick at once, since trigger caps the hits at the brick's count.
		for (int i = 0; i < 4; i++) {
			boolean seen = false;
			for (int j = 0; j < i; j++) {
				seen |= cell[j] == cell[i];
			}
			if (cell[i] >= 0 && !seen) {
				trigger(cell[i], b, through ? 100 : 1, 0);
			}
		}
	}

	/** The brick at a play-local point, or -1. */
	static int brickAt(int x, int y) {
		// Negative values are rejected before dividing: integer division rounds -1 / 2560 to 0,
		// which would read column 0.
		if (x < 0 || y < 0) {
			return -1;
		}
		int idx = tileAt(x / 2560, y / 2560, tileMap);
		// Linked layers are only looked at when the main map has no brick at the point.
		for (int l = 0; idx < 0 && l < linkTiles.length; l++) {
			int lx = x - linkData[l][13];
			int ly = y - linkData[l][14];
			if (lx >= 0 && ly >= 0) {
				idx = tileAt(lx / 2560, ly / 2560, linkTiles[l]);
			}
		}
		return idx;
	}

	/** Roaming objects and big balls. */
	private static void updateOthers() {
		if (gameState != 14) {
			return;
		}
		for (int i = 0; i < roamerCount; i++) {
			Hero r = roamers[i];
			r.coast();
			int edges = r.edgeFlags();
			if (edges != 0) {
				r.bounceOffEdges(edges);
			}
			// A roamer is removed once atStart is set. The last one takes its slot and i-- handles
			// that one too.
			if (r.atStart) {
				roamers[i] = roamers[--roamerCount];
				roamers[roamerCount] = null;
				i--;
			}
		}
		for (int i = 0; i < bigBallCount; i++) {
			Hero o = bigBalls[i];
			o.move(ballCount);
			int edges = o.edgeFlags();
			if (edges != 0) {
				o.bounceOffEdges(edges);
			}
		}
	}

	/**
	 * Actor states: 1 animation, 2 capsule (caught by paddle 0), 3 text, 4 shot, 6 particle,
	 * 11 falling block, 12 moving group. State 0 frees the slot.
	 */
	static void updateActors() {
		for (int i = 0; i < actors.length; i++) {
			Actor a = actors[i];
			if (a == null) {
				continue;
			}
			switch (a.state) {
				case 1:
					a.advanceFrame();
					break;
				case 2:
					// Capsules fall only while a level starts or is played. They are caught only
					// in play and not while the paddle shakes, and they are freed once above or
					// below the screen.
					if (gameState != 14 && gameState != 10) {
						a.state = 0;
						break;
					}
					a.updatePhysics();
					if (a.collidesWith(paddles[0]) && gameState == 14 && (paddles[0].flags & 32) == 0) {
						a.state = 0;
						catchCapsule(a.attrs[0]);
					} else if (a.posY > 320 << 8 || a.posY < 0) {
						a.state = 0;
					}
					break;
				case 3:
					a.tickCountdown();
					break;
				case 4:
					if (gameState != 14) {
						a.state = 0;
						break;
					}
					a.updateAI();
					break;
				case 6:
					a.applyFriction();
					break;
				case 11:
					a.updateState();
					break;
				case 12:
					a.updateTargets();
					break;
				default:
					a.state = 0;
			}
			if (a.state == 0) {
				actors[i] = null;
			}
		}
		for (int i = 0; i < creatures.length; i++) {
			Creature c = creatures[i];
			// A struck brick flashes (highlight 0) for 3 frames.
			if (c != null && c.frameCounter > 0 && --c.frameCounter == 0) {
				c.highlight = -1;
			}
		}
	}

	/** Puts an actor in a free slot; false when every slot is taken. */
	static boolean addActor(Actor a) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == null) {
				actors[i] = a;
				return true;
			}
		}
		return false;
	}

	/**
	 * Free slots: capsules need 4 and particles 6, so particles give way before capsules and shots
	 * do.
	 */
	private static int freeActors() {
		int n = 0;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == null) {
				n++;
			}
		}
		return n;
	}

	/** Level flow: see the class comment. */
	private static void updateLevel() {
		if (stateTimer > 0) {
			stateTimer -= frameTime;
		}
		switch (gameState) {
			case 10:
				if (levelState == 7) {
					levelState = 0;
					gameState = 14;
					clearTexts();
				}
				break;
			case 14:
				// reserve[0] > 0 holds only in the first frame without balls, since endRound
				// clears it; the round is lost once.
				if (ballCount == 0 && reserve[0] > 0) {
					loseRound();
					endRound();
				} else if (bricksLeft <= 0) {
					gameState = 17;
					stateTimer = 1500;
					clearActors(2);
					clearActors(4);
					drawText(text(5), levelInfo[currentLevel][3], 5, false, fonts[0]);
					playSound(0, 0, 0);
				}
				break;
			case 16:
				if (stateTimer <= 0) {
					paddles[0].flags &= ~32;
					paddles[0].reset();
					paddles[0].x = 30720;
					// With no spare ball the game is over. Otherwise play goes on with no ball in
					// hand until fire takes a spare (the HUD shows text 2).
					gameState = reserve[1] > 0 ? 14 : 18;
					stateTimer = gameState == 18 ? 3000 : 0;
					if (gameState == 18) {
						playSound(1, 0, 0);
					}
				}
				break;
			case 17:
				if (stateTimer <= 0) {
					// The paddle has left (1500 ms). The next level keeps the ball in hand and the
					// spares.
					if (currentLevel + 1 < layouts.length) {
						buildLevel(currentLevel + 1);
					} else {
						gameState = 19;
						stateTimer = 3000;
						playSound(2, 0, 0);
					}
				}
				break;
		}
	}

	/** The round is lost: the paddle shakes (state 16); Actor also calls this when a block crushes it. */
	static void loseRound() {
		paddles[0].addFlag(32);
		gameState = 16;
		stateTimer = 1200;
		startShake(1200);
		playSound(5, 0, 0);
	}

	/** Clears the round: balls, shots, capsules and powers go; the ball in hand is gone. */
	static void endRound() {
		for (int i = 0; i < balls.length; i++) {
			balls[i] = null;
		}
		ballCount = 0;
		liveCount = 0;
		reserve[0] = 0;
		clearActors(2);
		clearActors(4);
		endPowers();
	}

	/** Takes a spare ball and puts it on the paddle (fire with no ball in hand). */
	static void useReserve() {
		if (reserve[1] <= 0 || reserve[0] > 0 || gameState != 14) {
			return;
		}
		reserve[1]--;
		reserve[0] = 1;
		newBall();
	}

	/** A new ball resting on paddle 0 (or, in mode 0, sometimes on the top paddle). */
	static void newBall() {
		// With all 8 slots taken, no ball is made and the ball in hand is still counted.
		if (ballCount >= balls.length) {
			return;
		}
		Bounds p = paddles[0];
		Hero b = new Hero(p.x, p.y - 896, 0, 0, (byte) 0);
		// The Hero constructor has already counted the ball into ballCount, so its slot is
		// ballCount - 1.
		balls[ballCount - 1] = b;
		attach(b, p);
		b.attachToTrack();
	}

	/**
	 * Ends every power: paddle, lasers, missiles and ball power time.
	 */
	private static void endPowers() {
		Bounds p = paddles[0];
		// -11151 is ~11150: it clears paddle flags 2, 4, 8, 128, 256, 512, 2048 and 8192 (the
		// powers) and keeps the rest, 32 among them.
		p.flags &= -11151;
		p.state = 0;
		powerActive = false;
		powerTimeLeft = 0;
		shotCount = 0;
		missileCount = 0;
		bonusTimer = 0;
	}

	private static void clearActors(int state) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].state == state) {
				actors[i] = null;
			}
		}
	}

	private static void clearTexts() {
		clearActors(3);
	}

	// ------------------------------------------------------------------------------- capsules

	/** Capsule kinds 1..17, their letters on sprite 16 and names (texts 20..36). */
	static void catchCapsule(int kind) {
		Bounds p = paddles[0];
		switch (kind) {
			case 1:
				p.increaseLevel();
				break;
			case 2:
				p.decreaseLevel();
				break;
			case 3:
				splitBalls();
				break;
			case 4:
				paddlePower(4);
				p.shieldSprite.setSequence((byte) 0);
				p.shieldSprite.flags |= 0x10000;
				break;
			case 5:
				paddlePower(2);
				break;
			case 6:
				paddlePower(8);
				break;
			case 7:
				paddlePower(128);
				break;
			case 8:
				paddlePower(512);
				p.state = 6;
				p.fist.setSequence((byte) 4);
				break;
			case 9:
				paddlePower(2048);
				// Ramp capacity is set to all 8 ball slots.
				rampCapacity = balls.length;
				break;
			case 10:
				paddlePower(8192);
				p.bombSprite.setSequence((byte) 0);
				p.bombSprite.flags |= 0x10000;
				break;
			case 11:
			case 12:
			case 13:
				for (int i = 0; i < ballCount; i++) {
					balls[i].applyPowerUp(kind == 11 ? 1 : kind == 12 ? 256 : 128);
					balls[i].applySpeed();
				}
				break;
			case 14:
				for (int i = 0; i < ballCount; i++) {
					balls[i].speed = initialSpeed();
					balls[i].applySpeed();
				}
				break;
			case 15:
				reserve[1]++;
				break;
			case 16:
				p.slowTimer = 8000L;
				break;
			case 17:
				p.freezeTimer = 2000L;
				break;
		}
		playSound(6, 0, 0);
		// Kind 1 shows text 20 and kind 17 text 36.
		drawText(text(19 + kind), levelInfo[currentLevel][3], 6, false, fonts[0]);
	}

	/** Starts a paddle power: another one stops; the same one again raises the laser and missile level. */
	static void paddlePower(int flag) {
		Bounds p = paddles[0];
		if ((p.flags & flag) != 0) {
			if (flag == 4) {
				shotCount = Math.min(2, shotCount + 1);
			} else if (flag == 128) {
				missileCount = Math.min(2, missileCount + 1);
			}
		} else {
			// Replacing the magnet sends off the balls resting on the paddle first.
			if ((p.flags & 2) != 0) {
				for (int i = 0; i < ballCount; i++) {
					if (balls[i].launched) {
						balls[i].enterTarget();
					}
				}
			}
			p.flags &= -11151;
			p.state = 0;
			shotCount = 0;
			missileCount = 0;
			p.flags |= flag;
		}
		// Any capsule that starts a paddle power, even a repeat, restarts the full power time.
		powerActive = true;
		powerTimeLeft = powerDuration;
	}

	/** Each ball in play gives two more, turned 30 degrees either way. */
	static void splitBalls() {
		// n is taken first, so the new balls are not split again in the same call. Balls resting
		// on a paddle are skipped.
		int n = ballCount;
		for (int i = 0; i < n; i++) {
			Hero b = balls[i];
			if (b.launched) {
				continue;
			}
			// ±341 of 4096 is 29.97 degrees. At most 8 balls exist, so later balls may get one
			// copy or none.
			for (int turn = -341; turn <= 341 && ballCount < balls.length; turn += 682) {
				Hero c = new Hero(b);
				balls[ballCount - 1] = c;
				// velY points down on screen and angles point up, so the sign changes going in and
				// out.
				int a = addAngle(angleOf(b.velX, -b.velY), turn);
				// The speed: squares >> 8 keep the sum in range, and the root is then 1/16 of the
				// speed, so << 4 restores it. (768, -1024): 2304 + 4096 = 6400, root 80, speed
				// 1280.
				int v = sqrt((b.velX * b.velX >> 8) + (b.velY * b.velY >> 8)) << 4;
				c.velX = v * cosOf(a) >> 12;
				c.velY = -(v * sinOf(a) >> 12);
				c.applySpeed();
			}
		}
	}

	// ------------------------------------------------------------------------------- members the
	// ------------------------------------------------------------------------------- game calls

	/** Scales a per-frame amount (written for 50-ms frames) to this frame's time. */
	static int scale(int v) {
		// 2048 is 8 pixels in a 50-ms frame, 16 in a 100-ms one.
		return (int) (v * frameTime / 50L);
	}

	static int randomBelow(int n) {
		// >>> 1 drops the sign, so the result is 0..n-1; n <= 0 gives 0.
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
	}

	static int initialSpeed() {
		return levelInfo[currentLevel][1];
	}

	/** The clip every drawing goes back to: the screen above the soft key row. */
	static void restoreClip(Graphics g) {
		ScreenClip.setScreenClip(g);
	}

	/** Shakes the screen for ms (an exploding brick, a lost round). */
	static void startShake(long ms) {
		if (ms > shakeTimer) {
			shakeTimer = ms;
		}
	}

	/** Empties every tile of the map that holds id. */
	static void clearLayer(int id, short[][] map) {
		for (int x = 0; x < map.length; x++) {
			for (int y = 0; y < map[x].length; y++) {
				if (map[x][y] == id) {
					map[x][y] = -1;
				}
			}
		}
	}

	/** The map's cell, or -1 outside it. */
	static short tileAt(int x, int y, short[][] map) {
		if (map == null || x < 0 || x >= map.length || y < 0 || y >= map[x].length) {
			return -1;
		}
		return map[x][y];
	}

	/**
	 * A brick is hit: by a ball (power 1; a fire ball 100), a shot (ball null, power -1: one hit), a
	 * falling block (power = its momentum) or an explosion (100). It breaks once its hits reach
	 * spriteDefs column 0; a brick whose column 0 is 0 never breaks, it only flashes. Cause: 0 ball,
	 * 1 shot, 2 explosion, 4 falling block.
	 */
	static void trigger(int idx, Hero ball, int power, int cause) {
		if (idx < 0 || idx >= creatures.length || creatures[idx] == null) {
			return;
		}
		Creature c = creatures[idx];
		int hp = spriteDefs[c.typeIndex][0];
		if (ball != null) {
			ball.collected++;
		}
		if (hp <= 0) {
			c.highlight = 0;
			c.frameCounter = 3;
			playSound(7, 0, 0);
			return;
		}
		// hitCount counts the hits taken; a hard hit counts as the hits left.
		c.hitCount = Math.min(hp, c.hitCount + (power > 0 ? power : 1));
		if (c.hitCount >= hp) {
			destroy(idx);
		} else {
			c.highlight = 0;
			c.frameCounter = 3;
			playSound(4, 0, 0);
		}
	}

	/** Breaks brick idx: Creature.drawOverlay counts it and drops its capsule; it leaves the buffer. */
	static void destroy(int idx) {
		Creature c = creatures[idx];
		c.drawOverlay();
		c.paintSelection(null);
		buffer.setClip(0, 0, 240, 320);
		creatures[idx] = null;
		bricksLeft--;
		// The brick's centre in screen fixed point: tileX 2, width 2 gives 1280 + 5120 + 2560 =
		// 8960 (35 pixels).
		int x = 1280 + (c.tileX * 2560) + (c.width * 2560 >> 1);
		int y = 9984 + (c.tileY * 2560) + (c.height * 2560 >> 1);
		for (int i = 0; i < 4; i++) {
			spawnBurst(x, y, 4, 6, 24, levelInfo[currentLevel][5] & 3, randomBelow(8));
		}
		playSound(4, 0, 0);
	}

	/**
	 * Drops capsule kind (1..50) at (x, y): falling down when down, else up (for a top paddle).
	 * Kinds the capsule table lacks are ignored.
	 */
	static void addEffect(int kind, int x, int y, int unused1, int unused2, boolean down) {
		// Capsules need 4 free actor slots and only kinds 1..17 exist.
		if (kind < 1 || kind > laneTable.length || kind > 17 || freeActors() < 4) {
			return;
		}
		addActor(new Actor((byte) 2, x, y, new int[] { kind, down ? 1 : 0 }, (short) 18));
	}

	/** A flash where a fading brick broke (play-local point). */
	static void showFlash(int x, int y) {
		addActor(new Actor((byte) 1, x + 1280, y + 9984, new int[] { 0, 0, 0 }, (short) 110));
	}

	/**
	 * A rising text (a combo, a capsule's name): it settles at play row `row` (20 pixels each) in
	 * font colour `colour`. bottom: the level text at the bottom of the screen, whose end sets
	 * levelState 7. A new rising text replaces the one showing. The text actors draw with fonts[0];
	 * font is that font.
	 */
	static void drawText(String s, int colour, int row, boolean bottom, TextRenderer font) {
		if (!bottom) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null && actors[i].state == 3 && actors[i].attrs[5] != 0) {
					actors[i] = null;
				}
			}
		}
		// Texts rotate through Actor.texts[100..115], above the indices loadTexts allows (under
		// 100). y is (39 + row * 20) << 8: row 5 is pixel 139.
		int slot = 100 + (textSlot++ & 15);
		Actor.texts[slot] = s;
		addActor(new Actor((byte) 3, 30720, 39 + row * 20 << 8, new int[] { slot, colour, bottom ? 0 : 1, 1 },
				(short) -1));
	}

	private static int textSlot;

	/** Text i as UTF-8 bytes (empty if missing). */
	static byte[] loadText(int i) {
		try {
			return text(i).getBytes("UTF-8");
		} catch (Exception e) {
			return new byte[0];
		}
	}

	static String text(int i) {
		return i >= 0 && i < Actor.texts.length && Actor.texts[i] != null ? Actor.texts[i] : "";
	}

	/**
	 * Draws a brick with activeSprite at pixel (x, y): frame `frame` repeated over its w x h tiles,
	 * then frame `over` (if >= 0) on top.
	 */
	static void drawSprite(Graphics g, int frame, int over, int x, int y, int w, int h) {
		// At least 1, so an empty frame cannot make the tiling loops run forever.
		int fw = Math.max(1, activeSprite.width(frame));
		int fh = Math.max(1, activeSprite.height(frame));
		for (int dy = 0; dy < h * 10; dy += fh) {
			for (int dx = 0; dx < w * 10; dx += fw) {
				activeSprite.drawFrame(g, frame, x + dx, y + dy, 0);
			}
		}
		if (over >= 0) {
			activeSprite.drawFrame(g, over, x, y, 0);
		}
	}

	/** As above, with a shadow: a dark box offset by (shadowX, shadowY) pixels first (-1: none). */
	static void drawSprite(Graphics g, int frame, int over, int x, int y, int w, int h, int shadowX, int shadowY) {
		if (shadowX >= 0 && shadowY >= 0) {
			g.setColor(0x000000);
			g.fillRect(x + shadowX, y + shadowY, w * 10, h * 10);
		}
		drawSprite(g, frame, over, x, y, w, h);
	}

	/** Draws frame of sprite slot at fixed-point (x, y) on TextRenderer.graphics. */
	static void drawSprite(short slot, int frame, int x, int y) {
		sprites[slot].drawFrame(frame, x >> 8, y >> 8, 0);
	}

	/** A bar over a box (pixels) filled value percent, on TextRenderer.graphics; art unused (null). */
	static void drawBar(int x, int y, int w, int h, int value, TextRenderer art) {
		Graphics g = TextRenderer.graphics;
		if (g == null) {
			return;
		}
		g.setColor(0x000000);
		g.fillRect(x, y + h - 3, w, 3);
		g.setColor(0x40FF40);
		g.fillRect(x, y + h - 3, w * Math.max(0, Math.min(100, value)) / 100, 3);
	}

	/** Fires paddle weapon kind: 0 the laser (its sound), 2 a bomb (one at a time). */
	static void fire(int kind) {
		if (kind == 0) {
			playSound(7, 0, 0);
		} else if (kind == 2) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null && actors[i].state == 4 && actors[i].attrs[0] == 2) {
					return;
				}
			}
			addActor(new Actor((byte) 4, paddles[0].x, paddles[0].y - 2560, new int[] { 2 }, (short) 97));
		}
	}

	/**
	 * A shot of kind (0 laser, 1 missile) from paddle 0's top: a pair offset pixels << 8 either side
	 * of its centre, or one at the centre when offset is under a pixel.
	 */
	static void addShot(int kind, int offset) {
		Bounds p = paddles[0];
		lastShotTime = System.currentTimeMillis();
		short sprite = (short) (kind == 0 ? 113 : 106);
		if (offset < 256) {
			addActor(new Actor((byte) 4, p.x, p.y - 2560, new int[] { kind }, sprite));
		} else {
			addActor(new Actor((byte) 4, p.x - offset, p.y - 2560, new int[] { kind }, sprite));
			addActor(new Actor((byte) 4, p.x + offset, p.y - 2560, new int[] { kind }, sprite));
		}
	}

	/** A bomb explodes at a play-local point: the 3x3 tiles around it are hit hard. */
	static void markHit(int x, int y) {
		int cx = x / 2560;
		int cy = y / 2560;
		for (int dx = -1; dx <= 1; dx++) {
			// The 9 tiles may hold one brick several times; once it breaks, trigger ignores its
			// null slot. Empty tiles give -1, which trigger also ignores.
			for (int dy = -1; dy <= 1; dy++) {
				trigger(tileAt(cx + dx, cy + dy, tileMap), null, 100, 2);
			}
		}
		addActor(new Actor((byte) 1, x + 1280, y + 9984, new int[] { 0, 0, 0 }, (short) 110));
		startShake(400);
	}

	/** A missile reaches tile row `row` at x (screen): the brick under it and its nearest neighbour in the row. */
	static void findLane(int x, int row) {
		int col = (x - 1280) / 2560;
		int here = tileAt(col, row, tileMap);
		if (here < 0) {
			return;
		}
		Actor.foundSlot = here;
		Actor.foundLayer = here;
		// Tries distance 1, 2, ... outward, left before right. Without another brick in the row,
		// foundLayer stays the brick that was hit.
		for (int d = 1; d < tileMap.length; d++) {
			int left = tileAt(col - d, row, tileMap);
			int right = tileAt(col + d, row, tileMap);
			if (left >= 0 && left != here) {
				Actor.foundLayer = left;
				return;
			}
			if (right >= 0 && right != here) {
				Actor.foundLayer = right;
				return;
			}
		}
	}

	/** The missile strikes the two bricks findLane found; returns the one to redraw (a or b). */
	static int strikeLane(int a, int b) {
		trigger(a, null, -1, 1);
		if (b != a) {
			trigger(b, null, -1, 1);
		}
		// a unless it broke; then b.
		return a >= 0 && creatures[a] != null ? a : b;
	}

	/** Holds the magnet's balls (the first ballLimit) that reach paddle 0. */
	static void holdBalls() {
		Bounds p = paddles[0];
		for (int i = 0; i < ballCount && i < ballLimit; i++) {
			Hero b = balls[i];
			if (!b.launched && b.velY > 0 && b.intersects(p) && b.posY <= p.getBottom()) {
				attach(b, p);
			}
		}
	}

	/** Inclusive box overlap. */
	static boolean overlapsBox(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Boxes that only share an edge overlap.
		return Math.max(x1, x2) <= Math.min(x1 + w1, x2 + w2) && Math.max(y1, y2) <= Math.min(y1 + h1, y2 + h2);
	}

	static boolean touchesFinish(int x, int y, int w, int h) {
		return finishLine != null && overlapsBox(x, y, w, h, finishLine[0], finishLine[1], finishLine[2], finishLine[3]);
	}

	/**
	 * Particles: a puff of `type`-coloured sparks over a box (pixels); owner unused. Only while
	 * the actor slots are not nearly full.
	 */
	static void spawnSprite(int x, int y, int w, int h, int type, Actor owner) {
		if (freeActors() < 12) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			// (x + offset) << 8: the shift binds after the sum.
			spawnBurst(x + randomBelow(w + 1) << 8, y + randomBelow(h + 1) << 8, 2, 4, 31, type & 3, randomBelow(8));
		}
	}

	/**
	 * One particle of sprite slot in palette variant, at fixed-point (x, y), moving towards
	 * direction dir (0..7, 45 degrees each) at spread * 64 per frame; life > 0 (Actor state 6).
	 */
	static void spawnBurst(int x, int y, int spread, int life, int slot, int variant, int dir) {
		if (freeActors() < 6) {
			return;
		}
		// dir * 512 steps 45 degrees. Spread 4 gives 256 (one pixel) per frame along an axis.
		int a = (dir & 7) * 512;
		addActor(new Actor((byte) 6, x, y, new int[] { spread * 64 * cosOf(a) >> 12, -(spread * 64 * sinOf(a) >> 12),
				variant, Math.max(1, life) }, (short) slot));
	}

	/** A ball's trail particle. */
	static void spawnEffect(Hero h, int life, int slot, int variant, int dir) {
		spawnBurst(h.posX, h.posY, 1, life, slot, variant, dir);
	}

	/** A special capsule's trail. */
	static void emitEffect(Actor a, int x, int y, int variant) {
		spawnBurst(x, y, 1, 4, 24, variant, randomBelow(8));
	}

	/** Queues sound id (x, y: where it comes from; unused). */
	static void playSound(int id, int x, int y) {
		SoundManager.playSound(id, 1);
	}

	// ------------------------------------------------------------------------------- angles

	/** sin of angle (4096 a turn), times 4096. */
	static int sinOf(int a) {
		// The table holds a quarter wave; the other three quarters are folded onto it. SIN[1024]
		// is 4096.
		a &= 4095;
		if (a < 1024) {
			return SIN[a];
		}
		if (a < 2048) {
			return SIN[2048 - a];
		}
		if (a < 3072) {
			return -SIN[a - 2048];
		}
		return -SIN[4096 - a];
	}

	/**
	 * Cosine is the sine a quarter turn (1024) on.
	 */
	static int cosOf(int a) {
		return sinOf(a + 1024);
	}

	/**
	 * SIN[i] = sin(i / 4096 of a turn) * 4096, rounded, for 0..1024.
	 */
	private static final int[] SIN = new int[1025];

	static {
		for (int i = 0; i <= 1024; i++) {
			SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 2048) * 4096 + 0.5);
		}
	}

	/** The angle (0..4095) of vector (x, y), y pointing up. */
	static int angleOf(int x, int y) {
		if (x == 0 && y == 0) {
			return 0;
		}
		long ax = Math.abs((long) x);
		long ay = Math.abs((long) y);
		int lo = 0, hi = 1024;
		// The first-quadrant angle whose tangent is ay / ax.
		while (lo < hi) {
			int mid = lo + hi >> 1;
			// Finds the smallest first-quadrant angle whose tangent is at least ay / ax, without
			// dividing. x == y gives 512 (45 degrees).
			if (ay * SIN[1024 - mid] > ax * SIN[mid]) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		if (x >= 0) {
			// & 4095 turns lo 0 on a downward vector into 0, not 4096.
			return y >= 0 ? lo : (4096 - lo) & 4095;
		}
		return y >= 0 ? 2048 - lo : 2048 + lo;
	}

	static int addAngle(int a, int b) {
		return a + b & 4095;
	}

	/** a - b, from -2048 to 2047. */
	static int angleDelta(int a, int b) {
		// Example: a 100, b 4000 gives 196, the short way round.
		int d = a - b & 4095;
		return d >= 2048 ? d - 4096 : d;
	}

	static int sqrt(int n) {
		if (n <= 0) {
			return 0;
		}
		// The float root is corrected both ways, so the result is exactly floor(sqrt(n)).
		int r = (int) Math.sqrt(n);
		while ((long) r * r > n) {
			r--;
		}
		while ((long) (r + 1) * (r + 1) <= n) {
			r++;
		}
		return r;
	}

	// ------------------------------------------------------------------------------- game and levels

	/** A new game: three balls (one in hand, two spare) and level 0. */
	static void newGame() {
		reserve[0] = 1;
		reserve[1] = 2;
		killCount = 0;
		gameTime = 0;
		paused = false;
		buildLevel(0);
	}

	/** Builds level n from its layout and levelInfo row, the paddle and a ball on it: state 10. */
	static void buildLevel(int n) {
		currentLevel = n;
		int[] info = levelInfo[n];
		mode = info[0];
		difficulty = info[2];
		ballLimit = info[6];
		hasSpeedOverride = info[7] > 0;
		overrideSpeed = info[7];
		maxSpeed = info[8];
		String[] rows = layouts[n];
		rowCount = rows.length;
		tileMap = new short[23][rowCount];
		linkTiles = new short[0][][];
		linkData = new int[0][15];
		Vector list = new Vector();
		bricksLeft = 0;
		for (int y = 0; y < rowCount; y++) {
			for (int x = 0; x < 23; x++) {
				tileMap[x][y] = -1;
			}
		}
		for (int y = 0; y < rowCount; y++) {
			for (int x = 0; x < 23 && x < rows[y].length(); x++) {
				char ch = rows[y].charAt(x);
				// A tile a larger brick has already claimed is skipped, so letters inside a
				// brick's area are ignored.
				if (ch < 'a' || ch > 'z' || tileMap[x][y] >= 0) {
					continue;
				}
				int t = ch - 'a';
				// A brick's size is cut to the map: a 4-wide brick at column 21 is 2 wide.
				int w = Math.min(spriteDefs[t][6], 23 - x);
				int h = Math.min(spriteDefs[t][7], rowCount - y);
				Creature c = new Creature(x, y, w, h, t);
				c.layerId = list.size();
				c.resistance = spriteDefs[t][0];
				int drop = spriteDefs[t][4];
				// spriteDefs column 4 over 0 is a fixed capsule. 0 is a random one of 17 kinds
				// with chance levelInfo column 9 percent. Below 0 drops nothing.
				if (drop > 0) {
					c.effectIds[0] = drop;
				} else if (drop == 0 && randomBelow(100) < info[9]) {
					c.effectIds[0] = 1 + randomBelow(17);
				}
				// Only breakable bricks count toward clearing the level.
				if (spriteDefs[t][0] > 0) {
					bricksLeft++;
				}
				for (int i = 0; i < w; i++) {
					for (int j = 0; j < h; j++) {
						tileMap[x + i][y + j] = (short) c.layerId;
					}
				}
				list.addElement(c);
			}
		}
		creatures = new Creature[list.size()];
		list.copyInto(creatures);

		for (int i = 0; i < actors.length; i++) {
			actors[i] = null;
		}
		for (int i = 0; i < balls.length; i++) {
			balls[i] = null;
		}
		ballCount = 0;
		liveCount = 0;
		roamerCount = 0;
		bigBallCount = 0;
		// The paddles come before endPowers and newBall, which both use paddles[0].
		paddles[0] = new Bounds(false);
		paddles[1] = paddles[2] = mode == 0 ? new Bounds(true) : null;
		endPowers();
		if (reserve[0] > 0) {
			newBall();
		}
		gameState = 10;
		levelState = 0;
		stateTimer = 0;
		drawText(text(0) + " " + (n + 1), info[3], 0, true, fonts[0]);
		playSound(0, 0, 0);
		// The buffer is drawn after creatures is built, since it paints every brick.
		paintBackground(info[4]);
	}

	/** The buffer: the HUD band, the play area's clean background (tileImage) and every brick. */
	static void paintBackground(int color) {
		if (bufferImage == null) {
			bufferImage = Image.createImage(240, 320);
			buffer = bufferImage.getGraphics();
			tileImage = Image.createImage(230, 257);
		}
		Graphics t = tileImage.getGraphics();
		t.setColor(color);
		t.fillRect(0, 0, 230, 257);
		// The checkerboard of 10-pixel squares shifts by one square on every other row.
		t.setColor(color + 0x080808);
		for (int y = 0; y < 257; y += 10) {
			for (int x = (y / 10 & 1) * 10; x < 230; x += 20) {
				t.fillRect(x, y, 10, 10);
			}
		}
		buffer.setClip(0, 0, 240, 320);
		buffer.setColor(0x000000);
		buffer.fillRect(0, 0, 240, 320);
		buffer.drawImage(tileImage, 5, 39, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < creatures.length; i++) {
			Creature c = creatures[i];
			c.paintAt(buffer, 5 + c.tileX * 10, 39 + c.tileY * 10);
		}
		buffer.setClip(0, 0, 240, 320);
	}

	// ------------------------------------------------------------------------------- paint

	protected void paint(Graphics g) {
		paintWorld(g);
	}

	/** background buffer, walls, flashing bricks, actors, paddles, balls, texts, HUD. */
	static void paintWorld(Graphics g) {
		if (bufferImage == null || paddles[0] == null) {
			return;
		}
		TextRenderer.graphics = g;
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		int shake = shakeOffset >> 8;
		g.drawImage(bufferImage, shake, 0, Graphics.TOP | Graphics.LEFT);
		// The walls move with the shake as the buffer does; the right wall starts at pixel 235.
		currentSprite.drawFrame(g, 0, shake, 34, 0);
		currentSprite.drawFrame(g, 1, 235 + shake, 34, 0);
		currentSprite.drawFrame(g, 2, shake, 34, 0);
		for (int i = 0; i < creatures.length; i++) {
			Creature c = creatures[i];
			// Bricks flashing from a hit are drawn again over the buffer.
			if (c != null && c.highlight == 0) {
				c.paintAt(g, 5 + c.tileX * 10 + shake, 39 + c.tileY * 10);
			}
		}
		restoreClip(g);
		for (int i = 0; i < actors.length; i++) {
			Actor a = actors[i];
			if (a == null) {
				continue;
			}
			switch (a.state) {
				case 1:
					a.draw(g);
					break;
				case 2:
					a.drawBody(g);
					break;
				case 4:
					a.drawHighlight(g);
					break;
				case 6:
					a.drawStatic(g);
					break;
				case 11:
					a.drawAtOffset(g);
					break;
			}
		}
		restoreClip(g);
		// Once the leave time is over, the paddle is not drawn.
		if (gameState != 17 || stateTimer > 0) {
			paddles[0].paint(g, false);
		}
		if (paddles[1] != null) {
			paddles[1].paint(g, true);
		}
		restoreClip(g);
		for (int i = 0; i < roamerCount; i++) {
			roamers[i].render(g);
		}
		for (int i = 0; i < bigBallCount; i++) {
			bigBalls[i].render(g);
		}
		for (int i = 0; i < ballCount; i++) {
			if (balls[i] != null) {
				balls[i].drawSprite();
				// The index decides whether the magnet's line shows (the first ballLimit balls).
				balls[i].renderLayer(g, i);
			}
		}
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].state == 3) {
				actors[i].drawText(g);
			}
		}
		paintHud(g);
	}

	/**
	 * The HUD bands, power bars and messages. The font's colour is saved and put back.
	 */
	private static void paintHud(Graphics g) {
		TextRenderer font = fonts[0];
		int colour = font.color();
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 34);
		g.fillRect(0, 304, 240, 16);
		font.setColor(0);
		font.drawString(g, text(10) + " " + (currentLevel + 1), 4, 4, Graphics.LEFT | Graphics.TOP);
		font.drawString(g, text(11) + " " + killCount, 120, 4, Graphics.HCENTER | Graphics.TOP);
		font.drawString(g, text(12) + " " + reserve[1], 236, 4, Graphics.RIGHT | Graphics.TOP);
		if (powerActive && powerTimeLeft > 0) {
			g.setColor(0x40C0FF);
			g.fillRect(4, 24, (int) (232 * powerTimeLeft / powerDuration), 4);
		}
		if (bonusTimer > 0) {
			g.setColor(0xFF8040);
			// Ball power lasts 15000 ms, so a full bar is 232 pixels.
			g.fillRect(4, 29, (int) (232 * bonusTimer / 15000L), 3);
		}
		font.setColor(1);
		if (paused) {
			g.setColor(0x000000);
			g.fillRect(40, 130, 160, 50);
			font.drawString(g, text(7), 120, 140, Graphics.HCENTER | Graphics.TOP);
			font.setColor(0);
			font.drawString(g, text(8), 4, 318, Graphics.LEFT | Graphics.BOTTOM);
			font.drawString(g, text(9), 236, 318, Graphics.RIGHT | Graphics.BOTTOM);
		} else if (gameState == 18 || gameState == 19) {
			font.drawString(g, text(gameState == 18 ? 4 : 6), 120, 150, Graphics.HCENTER | Graphics.TOP);
		} else {
			if (gameState == 14 && ballCount == 0 && reserve[0] == 0) {
				font.drawString(g, text(2), 120, 200, Graphics.HCENTER | Graphics.TOP);
			} else if (liveCount > 0 && gameState == 14 && (tick & 8) != 0) {
				font.setColor(0);
				font.drawString(g, text(1), 120, 200, Graphics.HCENTER | Graphics.TOP);
			}
			font.setColor(0);
			font.drawString(g, text(13), 236, 318, Graphics.RIGHT | Graphics.BOTTOM);
		}
		font.setColor(colour);
	}

	// ------------------------------------------------------------------------------- data

	/** Reads everything the game needs, once. */
	static void loadData() throws Exception {
		// sprites is set last, so it marks a load that got through every file.
		if (sprites != null) {
			return;
		}
		TextRenderer[] s = TextRenderer.load("/bb/sprites.txt", 128);
		for (int i = 0; i < s.length; i++) {
			// Empty sprites fill the unused slots, so indexing sprites never meets null.
			if (s[i] == null) {
				s[i] = new TextRenderer();
			}
		}
		fonts = new TextRenderer[] { s[1] };
		currentSprite = s[119];
		altSprites = new TextRenderer[] { s[120] };
		frameImages = new TextRenderer[] { s[123], s[123], s[123], s[123], s[123], s[123] };
		activeSprite = s[69];
		loadTables("/bb/tables.txt");
		loadLevels("/bb/levels.txt");
		loadTexts("/bb/texts.txt");
		SoundManager.init(2);
		loadSounds("/bb/sounds.txt");
		sprites = s;
	}

	/**
	 * /bb/tables.txt: a line with a table's name, then its rows, one line of integers each (0x for
	 * hex). Tables: paddleWidths, spriteDefs, unitDefs, levelInfo, laneTable, laneSpeeds. The file
	 * documents their columns.
	 */
	static void loadTables(String name) throws Exception {
		String[] lines = readLines(name);
		Vector rows = new Vector();
		String table = null;
		// One pass past the end reads a made-up "end" line. As a name line, it stores the last
		// table.
		for (int l = 0; l <= lines.length; l++) {
			String line = l < lines.length ? lines[l] : "end";
			if (line.indexOf('#') >= 0) {
				line = line.substring(0, line.indexOf('#'));
			}
			String[] t = split(line);
			if (t.length == 0) {
				continue;
			}
			char c = t[0].charAt(0);
			// A line starting with a digit or '-' is a row. Any other word stores the rows read so
			// far under the previous name and starts the next table. Unknown names are dropped,
			// and paddleWidths and laneSpeeds keep only their first row.
			if (c == '-' || (c >= '0' && c <= '9')) {
				int[] row = new int[t.length];
				for (int i = 0; i < t.length; i++) {
					// Only a lowercase "0x" marks hex.
					row[i] = t[i].startsWith("0x") ? Integer.parseInt(t[i].substring(2), 16) : Integer.parseInt(t[i]);
				}
				rows.addElement(row);
				continue;
			}
			if (table != null) {
				int[][] v = new int[rows.size()][];
				rows.copyInto(v);
				if (table.equals("paddleWidths")) {
					paddleWidths = v[0];
				} else if (table.equals("laneSpeeds")) {
					laneSpeeds = v[0];
				} else if (table.equals("spriteDefs")) {
					spriteDefs = v;
				} else if (table.equals("unitDefs")) {
					unitDefs = v;
				} else if (table.equals("levelInfo")) {
					levelInfo = v;
				} else if (table.equals("laneTable")) {
					laneTable = v;
				}
			}
			table = t[0];
			rows.removeAllElements();
		}
	}

	/**
	 * /bb/levels.txt: "level" starts a layout; its rows follow, up to 23 characters each: '.' an
	 * empty tile, a letter a brick of type letter - 'a' (spriteDefs row) whose top-left tile it is;
	 * the other tiles the brick covers may hold any character. Level n uses levelInfo row n.
	 */
	static void loadLevels(String name) throws Exception {
		String[] lines = readLines(name);
		Vector levels = new Vector();
		Vector rows = null;
		for (int l = 0; l < lines.length; l++) {
			String line = lines[l].trim();
			// Lines are trimmed. Rows before the first "level" line are ignored.
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("level")) {
				rows = new Vector();
				levels.addElement(rows);
			} else if (rows != null) {
				rows.addElement(line);
			}
		}
		layouts = new String[levels.size()][];
		for (int i = 0; i < layouts.length; i++) {
			Vector v = (Vector) levels.elementAt(i);
			layouts[i] = new String[v.size()];
			v.copyInto(layouts[i]);
		}
	}

	/** /bb/texts.txt: "INDEX TEXT" lines (TEXT to the end of the line), 0 <= INDEX < 100. */
	static void loadTexts(String name) throws Exception {
		String[] lines = readLines(name);
		Actor.texts = new String[128];
		for (int l = 0; l < lines.length; l++) {
			String line = lines[l].trim();
			int space = line.indexOf(' ');
			if (line.length() == 0 || line.startsWith("#") || space < 0) {
				continue;
			}
			// A bad index throws and stops loadData; the array holds 128, with 100..115 taken by
			// drawText.
			Actor.texts[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
		}
	}

	/**
	 * /bb/sounds.txt: "ID NOTE:TICKS ..." lines: sound ID (0..7) is a one-track MIDI tune made of
	 * those notes (MIDI note numbers, 0 a rest; 96 ticks a beat at 120 beats a minute), preloaded.
	 */
	static void loadSounds(String name) throws Exception {
		String[] lines = readLines(name);
		for (int l = 0; l < lines.length; l++) {
			String[] t = split(lines[l]);
			if (t.length < 2) {
				continue;
			}
			ByteArrayOutputStream track = new ByteArrayOutputStream();
			// Rests add up into the delta time before the next note. A rest after the last note is
			// dropped.
			int rest = 0;
			for (int i = 1; i < t.length; i++) {
				int colon = t[i].indexOf(':');
				int note = Integer.parseInt(t[i].substring(0, colon));
				int ticks = Integer.parseInt(t[i].substring(colon + 1));
				if (note == 0) {
					rest += ticks;
					continue;
				}
				// Each note is note on (0x90, channel 0, velocity 100), then after its ticks note
				// off. "60:48" writes 00 90 3C 64 30 80 3C 00.
				writeVarLen(track, rest);
				track.write(0x90);
				track.write(note);
				track.write(100);
				writeVarLen(track, ticks);
				track.write(0x80);
				track.write(note);
				track.write(0);
				rest = 0;
			}
			// End of track, delta 0.
			track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
			byte[] body = track.toByteArray();
			ByteArrayOutputStream midi = new ByteArrayOutputStream();
			// MThd: length 6, format 0, 1 track, 96 ticks per quarter note. With no tempo event,
			// MIDI's default of 120 beats a minute applies.
			midi.write(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k' });
			// The track length, big-endian.
			midi.write(new byte[] { (byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8),
					(byte) body.length });
			midi.write(body);
			SoundManager.loadSound(midi.toByteArray(), Integer.parseInt(t[0]), 2, true);
		}
	}

	/**
	 * MIDI variable length: 7 bits a byte, high bit set on every byte but the last. 200 is 81 48.
	 */
	private static void writeVarLen(ByteArrayOutputStream out, int v) {
		if (v >= 0x80) {
			writeVarLen7(out, v >> 7);
		}
		out.write(v & 0x7F);
	}

	private static void writeVarLen7(ByteArrayOutputStream out, int v) {
		if (v >= 0x80) {
			writeVarLen7(out, v >> 7);
		}
		out.write(0x80 | v & 0x7F);
	}

	/** A text resource's lines. */
	static String[] readLines(String name) throws Exception {
		InputStream in = GameWorld.class.getResourceAsStream(name);
		if (in == null) {
			throw new Exception("no resource " + name);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		for (int n; (n = in.read(b)) > 0;) {
			bytes.write(b, 0, n);
		}
		in.close();
		String s = new String(bytes.toByteArray(), "UTF-8");
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '\n') {
				String line = s.substring(start, i);
				// Lines end at \n with a trailing \r dropped. A file ending in a newline gives a
				// last empty line.
				lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
				start = i + 1;
			}
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/** A line's words; none for a blank line or a comment ('#' first). */
	static String[] split(String line) {
		line = line.trim();
		Vector words = new Vector();
		if (!line.startsWith("#")) {
			int start = -1;
			for (int i = 0; i <= line.length(); i++) {
				// Only spaces and tabs separate words.
				boolean space = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
				if (space && start >= 0) {
					words.addElement(line.substring(start, i));
					start = -1;
				} else if (!space && start < 0) {
					start = i;
				}
			}
		}
		String[] out = new String[words.size()];
		words.copyInto(out);
		return out;
	}
}
