package game4;

import SellaNia.GloftGLMH;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The platformer's engine: a 240x320 canvas whose loop runs 24 ticks a second, the tile map, the
 * actors, the sprite pool and its two render lists (1: actors by z order, 2: sprites by layer),
 * the view, the HUD, stats, messages, level events and sound.
 *
 * The screen holds a HUD strip at 0..16, the play area (a 240x288 view of one room of the map) at
 * 16..304 and a HUD strip at 304..320. Resources, found through GameHost.resourcePath:
 *
 * <pre>
 * "l" + level  the level, little-endian: u8 columns, u8 rows, then a byte per cell row by row
 *              (a tile type 0..13, 0xFF for none; 16x16 pixel cells); u16 count and that many
 *              10-byte event records (GameActor.addStateRecord: id, type, text, seconds, 0;
 *              type 1 ends the level once its text has shown); u16 count and that many 12-byte
 *              path records (GameActor.loadActorRecord); u16 actor count, then per actor u8 n
 *              and n s16 values: kind, id, x, y, 0, first frame, flags, then the kind's extras
 * "a" + id     a sheet (see Camera); sheet 0 is the font, sheet 1 the effects
 * "b" + n      the tables Hero.loadSpriteTables and Engine.loadBytes read
 * "t"          the texts: u16 count, then per text u16 length and its ISO-8859-1 bytes
 * "m"          a MIDI file, played for every sound
 * </pre>
 */
public final class Engine implements Runnable {
	static Engine host;
	/** Where everything is drawn: the off-screen image the canvas shows. */
	static Graphics graphics;
	/** Centre of the view in world pixels. */
	static int cameraX;
	static int cameraY;
	/** While stat 5 is set the world is drawn upside down. */
	static boolean upsideDown;
	/** While stat 3 is set hidden things (kind 24) show. */
	static boolean showHidden;
	/** Rectangle setFrameRect and getEffectBounds fill. */
	static int[] frameRect = new int[4];
	/** Bit 1: the hero was hit or the map changed; bit 2: an enemy was hit. Cleared each tick. */
	static int dirtyFlags;
	static int statFlags;
	static int updateFlags;
	/** -1 draws the hero in one pass, without its shadow. */
	static int imageCount;
	static int curDir;
	/** Game mode: 1 lets enemies drop what they carry. */
	static int inputMode = 1;
	/** Ticks left before a dead hero is restored or the game ends. */
	static int pendingReset;
	static int currentLevel;
	static int currentArea;
	static int mapRows;
	static short[] worldBounds = new short[4];
	static GameActor[] actors;
	static int actorCount;
	static Hero player;
	/** Indices of the Hero actors (player first), -1 for none. */
	static int[] slotActorIndices = new int[4];
	static int[] counters = new int[8];
	static int[] heroStats = new int[4];
	static byte[] shownTips = new byte[8];
	/** Per level, four values: [1] is the points of a bonus. */
	static final short[] pointTable = { 0, 10, 0, 0 };
	/** Per level: health of its common enemies. */
	static final int[] startHealth = { 3 };
	/** Per level: 0 or 1 picks the pair of grab hint frames. */
	static final int[] levelFlags = { 0 };
	/** Per combat variant: offsets of the hit and block icons. */
	static final short[][] iconOffsets = { { 30, 50 }, { 30, 40 }, { 40, 30 } };
	static final short[][] hintOffsets = { { 24, 56 }, { 24, 44 }, { 30, 36 } };
	/** Per path speed: acceleration and top speed, in 1/256 pixel a tick. */
	static final short[][] moveSpeeds = { { 32, 256 }, { 64, 512 } };
	/** Per gate id: ticks a released gate waits, and ticks it takes to close over its height. */
	static final int[] delayTable = { 48, 24 };
	static final int[] costTable = { 480, 240 };
	/** Inputs a trigger zone unlocks, and items it asks for, per bit of its mask. */
	static final int[] actionMasks = { 0x1000000, 0x10000, 0, 0, 0 };
	static final int[] requiredItems = { 1, 2, 0, 0, 0 };

	private static final int FIRE = 0x10000, SOFT_LEFT = 0x20000, SOFT_RIGHT = 0x40000;
	private static final int TEXT_PAUSED = 78, TEXT_RESUME = 79, TEXT_EXIT = 80, TEXT_OVER = 81, TEXT_POINTS = 82,
			TEXT_TAKE = 83;

	private static Image image;
	private static Screen screen;
	private static boolean running;
	private static boolean paused;
	private static int keysDown;
	private static int keysLatched;
	private static int keysNow;
	private static int keysBefore;
	private static int mapCols;
	private static byte[] tiles;
	private static byte[] overlay;
	private static final short[] roomBounds = new short[4];
	private static int[] stats;
	private static int[] collected;
	private static Sprite[] pool;
	// Per list, two ints per entry: z and handle (-1 for a free entry).
	private static int[][] lists;
	private static int[] queued;
	private static int queuedCount;
	private static Hashtable sheets;
	private static byte[][] texts;
	private static Camera font;
	// Slot 0 holds the message, the others the points that float up.
	private static Sprite[] notes;
	private static int[] noteTicks;
	private static int scriptTicks;
	private static int scriptType;
	private static short[] checkpoint;
	private static int shakeTicks;
	private static boolean hudDirty;
	private static int pickupHint;
	private static Sprite shadowSprite;
	private static int shadowLevel;
	private static short[] dirty;
	private static int dirtyCount;
	private static int[][] effectParams;
	private static int[][] effects;
	private static boolean[] effectOn;
	private static Random random;
	private static Player sound;

	public Engine() {
		host = this;
		image = Image.createImage(240, 320);
		graphics = image.getGraphics();
		random = new Random();
		sheets = new Hashtable();
		pool = new Sprite[128];
		lists = new int[3][];
		lists[1] = new int[128];
		lists[2] = new int[256];
		for (int i = 1; i < 256; i += 2)
			lists[2][i] = lists[1][i & 127] = -1;
		queued = new int[64];
		notes = new Sprite[4];
		noteTicks = new int[4];
		dirty = new short[64];
		effectParams = new int[4][];
		effects = new int[4][];
		effectOn = new boolean[4];
		stats = new int[8];
		collected = new int[startHealth.length];
		counters = new int[8];
		heroStats = new int[4];
		texts = readTexts(loadBytes("t"));
		font = getSheet(0);
		loadSettings();
		if (GloftGLMH.soundEnabled) {
			try {
				sound = Manager.createPlayer(GameHost.class.getResourceAsStream(GameHost.resourcePath("m")), "audio/midi");
				sound.realize();
			} catch (Exception e) {
				sound = null;
			}
		}
		paused = false;
		keysDown = keysLatched = keysNow = keysBefore = 0;
		queuedCount = dirtyCount = scriptTicks = shakeTicks = 0;
		pickupHint = -1;
		hudDirty = true;
		loadLevel(0);
		screen = new Screen();
		Display.getDisplay(GameHost.gl).setCurrent(screen);
		running = true;
		new Thread(this).start();
	}

	/** The canvas: shows the engine's image and turns keys into the bits keyHeld reads. */
	private static final class Screen extends Canvas {
		Screen() {
			setFullScreenMode(true);
		}

		protected void paint(Graphics g) {
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		protected void keyPressed(int code) {
			int bit = keyBit(code);
			keysDown |= bit;
			keysLatched |= bit;
		}

		protected void keyReleased(int code) {
			keysDown &= ~keyBit(code);
		}

		/**
		 * Digits 0..9 are bits 0..9, '*' 0x400, '#' 0x800, left 0x1000, right 0x2000, up 0x4000,
		 * down 0x8000, fire 0x10000, the soft keys 0x20000 and 0x40000.
		 */
		private int keyBit(int code) {
			if (code >= KEY_NUM0 && code <= KEY_NUM9)
				return 1 << code - KEY_NUM0;
			if (code == KEY_STAR)
				return 0x400;
			if (code == KEY_POUND)
				return 0x800;
			if (code == -6)
				return SOFT_LEFT;
			if (code == -7)
				return SOFT_RIGHT;
			switch (getGameAction(code)) {
				case LEFT:
					return 0x1000;
				case RIGHT:
					return 0x2000;
				case UP:
					return 0x4000;
				case DOWN:
					return 0x8000;
				case Canvas.FIRE:
					return Engine.FIRE;
				default:
					return 0;
			}
		}
	}

	public void run() {
		long next = System.currentTimeMillis();
		while (running) {
			tick();
			screen.repaint();
			screen.serviceRepaints();
			next += 1000 / 24;
			long wait = next - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {}
			} else
				next = System.currentTimeMillis();
		}
	}

	/** Shows the game again after the host paused it, and goes on. */
	void resumeGame() {
		paused = false;
		hudDirty = true;
		keysDown = keysLatched = 0;
		Display.getDisplay(GameHost.gl).setCurrent(screen);
	}

	/** Stops the game; the pause menu shows until the player goes on or leaves. */
	static void pauseEngine() {
		paused = true;
	}

	static boolean isPaused() {
		return paused;
	}

	/** The game is over: hands back to the launcher. */
	private static void end() {
		running = false;
		host = null;
		if (sound != null)
			sound.close();
		GameHost.destroy();
	}

	private static void tick() {
		keysBefore = keysNow;
		keysNow = keysDown | keysLatched;
		keysLatched = 0;
		if (paused) {
			if (keyPressed(FIRE | SOFT_LEFT))
				resumeFromMenu();
			else if (keyPressed(SOFT_RIGHT))
				end();
			else
				drawPause();
			return;
		}
		if (keyPressed(SOFT_LEFT | SOFT_RIGHT)) {
			paused = true;
			drawPause();
			return;
		}
		for (int i = 0; i < actorCount; i++) {
			GameActor a = actors[i];
			if (a == null)
				continue;
			if (a.drawDelay > 0)
				a.drawDelay--;
			int state = a.state;
			if (a.inactive)
				a.update();
			else
				((Hero) a).step();
			// an actor's first update sets it up; one that sets no state of its own then rests
			if (state == 0 && a.state == 0)
				a.setStateFour();
			// the set-up hero takes the keys
			if (state == 0 && a == player)
				player.setPhase(1);
		}
		for (int i = 0; i < queuedCount; i += 2)
			if (actors[queued[i]] != null)
				applyFlags(actors[queued[i]], queued[i + 1]);
		queuedCount = 0;
		for (int h = 0; h < pool.length; h++)
			if (pool[h] != null && pool[h].sheet != null)
				pool[h].update();
		updateEffects();
		if (stats[4] > 0)
			stats[4]--;
		upsideDown = stats[5] != 0;
		showHidden = stats[3] != 0;
		for (int i = 0; i < notes.length; i++)
			if (notes[i] != null) {
				notes[i].update();
				if (--noteTicks[i] <= 0)
					notes[i] = null;
			}
		if (scriptTicks > 0 && --scriptTicks == 0 && scriptType == 1) {
			end();
			return;
		}
		if (player.updateByState()) {
			if (pendingReset == 0) {
				pendingReset = 72;
				if (checkpoint == null)
					showMessage(TEXT_OVER, 144, 3);
			} else if (--pendingReset == 0) {
				if (checkpoint == null) {
					end();
					return;
				}
				player.loadState(checkpoint);
				resetView();
			}
		}
		scrollTo(player.x, player.y);
		render();
		dirtyFlags = 0;
	}

	private static void resumeFromMenu() {
		paused = false;
		hudDirty = true;
	}

	static boolean keyHeld(int mask) {
		return (keysNow & mask) != 0;
	}

	static boolean keyPressed(int mask) {
		return (keysNow & ~keysBefore & mask) != 0;
	}

	static boolean keyReleased(int mask) {
		return (~keysNow & keysBefore & mask) != 0;
	}

	private static byte[] loadBytes(String name) {
		try {
			InputStream in = GameHost.class.getResourceAsStream(GameHost.resourcePath(name));
			if (in == null)
				return null;
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] b = new byte[1024];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** Table n for Hero: frame tables 0..7 and the carry offsets 8. */
	static byte[] loadBytes(int n) {
		return loadBytes("b" + n);
	}

	private static byte[][] readTexts(byte[] d) {
		byte[][] t = new byte[(d[0] & 0xFF) | (d[1] & 0xFF) << 8][];
		for (int i = 0, p = 2; i < t.length; i++) {
			int n = (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8;
			t[i] = new byte[n];
			System.arraycopy(d, p + 2, t[i], 0, n);
			p += 2 + n;
		}
		return t;
	}

	/** The bytes of text id. */
	static byte[] getText(int id) {
		return texts[id];
	}

	/** Sheet id, loaded once; null when the game has none of that id. */
	static Camera getSheet(int id) {
		Integer key = new Integer(id);
		Camera c = (Camera) sheets.get(key);
		if (c == null) {
			byte[] data = loadBytes("a" + id);
			if (data == null)
				return null;
			sheets.put(key, c = new Camera(data));
		}
		return c;
	}

	/** Loads a level: its map, event and path records and actors, then puts the view on the hero. */
	private static void loadLevel(int level) {
		byte[] d = loadBytes("l" + level);
		currentLevel = level;
		currentArea = 0;
		mapCols = d[0] & 0xFF;
		mapRows = d[1] & 0xFF;
		int p = 2, n = mapCols * mapRows;
		tiles = new byte[n];
		System.arraycopy(d, p, tiles, 0, n);
		overlay = new byte[n];
		for (int i = 0; i < n; i++)
			overlay[i] = -1;
		p += n;
		GameActor.setRectPacked(worldBounds, 0, 0, mapCols * 16, mapRows * 16);
		GameActor.init();
		GameActor.clearTiles();
		n = u16(d, p);
		p += 2;
		GameActor.allocStateTable(n);
		for (int i = 0; i < n; i++, p += 10)
			GameActor.addStateRecord(d, p);
		n = u16(d, p);
		p += 2;
		GameActor.allocActorTable(n);
		for (int i = 0; i < n; i++, p += 12)
			GameActor.loadActorRecord(d, p);
		GameActor.remapActorLinks();
		actorCount = u16(d, p);
		p += 2;
		actors = new GameActor[actorCount];
		Hero.hero = null;
		Hero.hero2 = null;
		GameActor.pickupItem = null;
		player = null;
		int slots = 0;
		for (int i = 0; i < 4; i++)
			slotActorIndices[i] = -1;
		for (int i = 0; i < actorCount; i++) {
			short[] rec = new short[d[p++] & 0xFF];
			for (int k = 0; k < rec.length; k++, p += 2)
				rec[k] = (short) u16(d, p);
			int facing = GameActor.getParamAt(rec[0], 7);
			GameActor a = facing == 0 || facing == 3 || facing == 4 ? new Hero() : new GameActor();
			a.index = i;
			a.readFrameData(rec, rec.length, 0);
			actors[i] = a;
			if (a.inactive && a.sprite != null)
				a.loadSpriteFrame();
			if (a.sprite != null)
				a.lastZ = addRenderEntry(1, a.zOrder, i);
			if (!a.inactive && slots < 4)
				slotActorIndices[slots++] = i;
			if (a.kind == 0)
				player = (Hero) a;
		}
		Hero.loadSpriteTables(level);
		for (int i = 0; i < stats.length; i++)
			stats[i] = 0;
		stats[1] = stats[2] = 3;
		checkpoint = null;
		pendingReset = 0;
		resetView();
	}

	private static int u16(byte[] d, int p) {
		return (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8;
	}

	// ---- tiles

	/** Tile type at a cell, -1 for none (also outside the map); a tile overlay stands above the map. */
	static int getTile(int col, int row) {
		if (col < 0 || row < 0 || col >= mapCols || row >= mapRows)
			return -1;
		int o = overlay[row * mapCols + col] & 0xFF;
		if (o != 255)
			return (o & 1) != 0 ? GameActor.getTileDefinition(o, 0) : o >> 1;
		return tiles[row * mapCols + col];
	}

	/** Overlay entry of a cell: odd for an object's slot, even for a replacing tile, 255 for none. */
	static int getTileOverlay(int col, int row) {
		if (col < 0 || row < 0 || col >= mapCols || row >= mapRows)
			return 255;
		return overlay[row * mapCols + col] & 0xFF;
	}

	static void setTileOverlay(int col, int row, int value) {
		if (col >= 0 && row >= 0 && col < mapCols && row < mapRows)
			overlay[row * mapCols + col] = (byte) value;
	}

	/**
	 * True when every cell of row between the two columns holds a tile in mask (a floor to walk
	 * along); open counts the tiles objects lay over the map, otherwise only the map's own.
	 */
	static boolean hasLineOfSight(int fromCol, int toCol, int row, int mask, boolean open) {
		for (int c = Math.min(fromCol, toCol); c <= Math.max(fromCol, toCol); c++) {
			int t = open || c < 0 || c >= mapCols || row < 0 || row >= mapRows ? getTile(c, row)
					: tiles[row * mapCols + c];
			if ((1 << t & mask) == 0)
				return false;
		}
		return true;
	}

	/** Sends action to the loose floors (facing 8) in view whose floor is row. */
	static void setTileFlag(int row, int action) {
		for (int i = 0; i < actorCount; i++) {
			GameActor a = actors[i];
			if (a != null && a.facing == 8 && (a.bounds[3] - 8) / 16 == row && a.x >= cameraX - 120
					&& a.x <= cameraX + 120)
				a.addAction(action);
		}
	}

	/** Rooms are 240x288, the size of the view. */
	static int roomX(int x) {
		return x / 240;
	}

	static int roomY(int y) {
		return y / 288;
	}

	/** Left edge of the room holding x. */
	static int fromX(int x) {
		return roomX(x) * 240;
	}

	/** Top edge of the room holding y. */
	static int fromY(int y) {
		return roomY(y) * 288;
	}

	static short[] tileBoundsAt(int x, int y) {
		GameActor.setRectPacked(roomBounds, fromX(x), fromY(y), fromX(x) + 240, fromY(y) + 288);
		return roomBounds;
	}

	// ---- view and drawing

	/** Moves the view onto the room holding (x, y). */
	static void scrollTo(int x, int y) {
		cameraX = Math.max(0, Math.min(fromX(x), worldBounds[2] - 240)) + 120;
		cameraY = Math.max(0, Math.min(fromY(y), worldBounds[3] - 288)) + 144;
	}

	/** Puts the view back on the hero at once, dropping a shake. */
	static void resetView() {
		shakeTicks = 0;
		hudDirty = true;
		if (player != null)
			scrollTo(player.x, player.y);
	}

	static void shakeScreen(int ticks) {
		shakeTicks = ticks;
	}

	static int screenX(int x) {
		return x - (cameraX - 120);
	}

	static int screenY(int y) {
		return y - (cameraY - 144) + 16;
	}

	/** Screen y of y while the world is drawn upside down. */
	static int flipY(int y) {
		return 320 - y;
	}

	/** Clips g to the play area, or to the whole screen. */
	static void clipScreen(Graphics g, boolean whole) {
		if (whole)
			g.setClip(0, 0, 240, 320);
		else
			g.setClip(0, 16, 240, 288);
	}

	/** A box of colour rgb; alpha below 255 blends it over what is there. */
	static void fillRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
		if (w <= 0 || h <= 0 || alpha <= 0)
			return;
		if (alpha >= 255) {
			g.setColor(rgb);
			g.fillRect(x, y, w, h);
			return;
		}
		if (x < 0) {
			w += x;
			x = 0;
		}
		w = Math.min(w, 240 - x);
		if (w <= 0)
			return;
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
			row[i] = alpha << 24 | rgb & 0xFFFFFF;
		for (int i = Math.max(0, -y); i < h && y + i < 320; i++)
			g.drawRGB(row, 0, w, x, y + i, w, 1, true);
	}

	/** Fills frameRect (x, y, w, h from the draw position) with the box of step of anim. */
	static void setFrameRect(Camera sheet, int anim, int step) {
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
		int first = anim < 0 ? 0 : anim, last = anim < 0 ? sheet.steps.length - 1 : anim;
		for (int a = first; a <= last; a++)
			for (int s = step < 0 ? 0 : step; s <= (step < 0 ? sheet.frameCount(a) - 1 : step); s++) {
				int x = sheet.steps[a][s * 10 + 1], y = sheet.steps[a][s * 10 + 2];
				x0 = Math.min(x0, x);
				y0 = Math.min(y0, y);
				x1 = Math.max(x1, x + sheet.steps[a][s * 10 + 3]);
				y1 = Math.max(y1, y + sheet.steps[a][s * 10 + 4]);
			}
		if (x0 > x1)
			x0 = y0 = x1 = y1 = 0;
		frameRect[0] = x0;
		frameRect[1] = y0;
		frameRect[2] = x1 - x0;
		frameRect[3] = y1 - y0;
	}

	/** The box around every step of anim (-1: of every animation). */
	static void setFrameRect(Camera sheet, int anim) {
		setFrameRect(sheet, anim, -1);
	}

	/** Notes a moving actor's box (world pixels): wall fronts over it are drawn again after it. */
	static void addDirtyRect(short[] rect) {
		if (dirtyCount < dirty.length) {
			System.arraycopy(rect, 0, dirty, dirtyCount, 4);
			dirtyCount += 4;
		}
	}

	/** The sprite drawAt shades and drawSpriteAt draws, and the alpha of its shadow. */
	static void setShadowLevel(Sprite sprite, int level) {
		shadowSprite = sprite;
		shadowLevel = level;
	}

	/** The shadow of the sprite given to setShadowLevel, at x, y. */
	static void drawAt(Graphics g, int x, int y) {
		int[] r = new int[4];
		Sprite s = shadowSprite;
		s.sheet.getBounds(r, s.frame, s.frameIndex, x, y, s.renderFlags);
		fillRect(g, r[0], r[1], r[2] - r[0], r[3] - r[1], 0x000000, shadowLevel);
	}

	static void drawSpriteAt(Graphics g, int x, int y) {
		shadowSprite.paint(g, x, y, false);
	}

	private static void render() {
		Graphics g = graphics;
		int realY = cameraY;
		if (shakeTicks > 0)
			cameraY += (--shakeTicks & 1) == 0 ? 3 : -3;
		clipScreen(g, false);
		g.setColor(0x101830);
		g.fillRect(0, 16, 240, 288);
		int col0 = (cameraX - 120) / 16, row0 = (cameraY - 144) / 16;
		for (int r = row0; r <= row0 + 18; r++)
			for (int c = col0; c <= col0 + 15; c++)
				drawTile(g, c, r, false);
		drawLists(g);
		// wall fronts (tile 7) stand before the moving actors
		for (int i = 0; i < dirtyCount; i += 4)
			for (int r = dirty[i + 1] / 16; r <= dirty[i + 3] / 16; r++)
				for (int c = dirty[i] / 16; c <= dirty[i + 2] / 16; c++)
					drawTile(g, c, r, true);
		dirtyCount = 0;
		drawEffects(g);
		cameraY = realY;
		clipScreen(g, true);
		for (int i = 0; i < notes.length; i++)
			if (notes[i] != null)
				notes[i].paint(g, notes[i].positionX, notes[i].positionY, false);
		if (hudDirty || statFlags != 0 || updateFlags != 0 || (dirtyFlags & 3) != 0)
			drawHud(g);
	}

	private static void drawTile(Graphics g, int col, int row, boolean frontOnly) {
		int t = getTile(col, row);
		if (t < 0 || frontOnly && t != 7)
			return;
		int x = screenX(col * 16), y = screenY(row * 16);
		if (upsideDown)
			y = flipY(y) - 16;
		// floors grey, their ends lighter, walls brown, the rest dim
		int rgb = (1 << t & 0x0F00) != 0 ? 0xA0A0A0 : (1 << t & 0x1D) != 0 ? 0x808080 : (1 << t & 0xC0) != 0
				? 0x806040 : 0x303850;
		fillRect(g, x, y, 16, 16, rgb, 255);
		g.setColor(0x404040);
		g.drawLine(x, y + 15, x + 15, y + 15);
	}

	/** Draws render lists 1 and 2 merged, lowest z first. */
	private static void drawLists(Graphics g) {
		int n = 0;
		int[] z = new int[(lists[1].length + lists[2].length) / 2];
		int[] who = new int[z.length];
		for (int list = 1; list <= 2; list++)
			for (int e = 0; e < lists[list].length; e += 2)
				if (lists[list][e + 1] >= 0) {
					int i = n++;
					for (; i > 0 && z[i - 1] > lists[list][e]; i--) {
						z[i] = z[i - 1];
						who[i] = who[i - 1];
					}
					z[i] = lists[list][e];
					who[i] = list << 16 | lists[list][e + 1];
				}
		for (int i = 0; i < n; i++) {
			int h = who[i] & 0xFFFF;
			clipScreen(g, false);
			if (who[i] >> 16 == 1) {
				if (h < actorCount && actors[h] != null)
					actors[h].drawSprite();
			} else if (pool[h] != null)
				pool[h].paintAtPosition(false);
		}
	}

	/** Health as boxes: the hero's at the left, an engaged enemy's at the right. */
	private static void drawHud(Graphics g) {
		hudDirty = false;
		statFlags = 0;
		updateFlags = 0;
		fillRect(g, 0, 0, 240, 16, 0x000000, 255);
		fillRect(g, 0, 304, 240, 16, 0x000000, 255);
		for (int i = 0; i < stats[2]; i++)
			fillRect(g, 4 + i * 10, 308, 8, 8, i < stats[1] ? 0xE02020 : 0x502020, 255);
		Hero enemy = Hero.hero2;
		if (enemy != null && enemy != player && !enemy.updateByState())
			for (int i = 0; i < enemy.getWidth(); i++)
				fillRect(g, 228 - i * 10, 308, 8, 8, i < enemy.countChildren() ? 0x20A0E0 : 0x204050, 255);
		if (stats[6] > 0)
			fillRect(g, 120, 308, 6, 8, 0x40E040, 255);
		if (pickupHint != -1 && font != null) {
			font.setLayer(0);
			font.drawData(g, texts[TEXT_TAKE], 120, 2, 0x01);
		}
		if (counters[3] > 0)
			fillRect(g, 189, 4, Math.min(counters[3], 40), 8, 0xE0C020, 255);
	}

	private static void drawPause() {
		Graphics g = graphics;
		clipScreen(g, true);
		fillRect(g, 0, 0, 240, 320, 0x000000, 255);
		font.setLayer(0);
		font.drawData(g, texts[TEXT_PAUSED], 120, 140, 0x01);
		font.drawData(g, texts[TEXT_RESUME], 2, 318, 0x20);
		font.drawData(g, texts[TEXT_EXIT], 238, 318, 0x28);
		hudDirty = true;
	}

	// ---- sprites and render lists

	/** A new sprite from the pool; its handle is kept in offsetX, its render entry in offsetY. */
	static Sprite newSprite() {
		for (int h = 0; h < pool.length; h++)
			if (pool[h] == null) {
				Sprite s = pool[h] = new Sprite();
				s.offsetX = h;
				return s;
			}
		return null;
	}

	/** Takes the sprite of handle off its render list and out of the pool. */
	static void freeHandle(int handle) {
		Sprite s = pool[handle];
		if (s != null && s.offsetY != -1)
			removeRenderEntry(handle, 2, s.offsetY);
		pool[handle] = null;
	}

	/** Puts handle (an actor index in list 1, a sprite handle in list 2) on list at depth z. */
	static int addRenderEntry(int list, int z, int handle) {
		int[] l = lists[list];
		for (int e = 0; e < l.length; e += 2)
			if (l[e + 1] < 0) {
				l[e] = z;
				l[e + 1] = handle;
				return e >> 1;
			}
		return -1;
	}

	static void removeRenderEntry(int handle, int list, int entry) {
		if (entry >= 0 && lists[list][entry * 2 + 1] == handle)
			lists[list][entry * 2 + 1] = -1;
	}

	/**
	 * An effect of the effects sheet (anim) at world x, y on layer, removed when it has played;
	 * flip mirrors it.
	 */
	static Sprite addEffect(int anim, int x, int y, int layer, boolean flip) {
		Sprite s = newSprite();
		s.sheet = getSheet(1);
		s.setFrame(anim);
		s.setPosition(x, y);
		s.startOffset = layer;
		s.addFlag(0x1013);
		if (flip)
			s.renderFlags |= 1;
		s.offsetY = addRenderEntry(2, layer, s.offsetX);
		return s;
	}

	/** A number that floats up from screen x, y for a second. */
	static void addPuff(int value, int x, int y) {
		for (int i = 1; i < notes.length; i++)
			if (notes[i] == null) {
				Sprite s = notes[i] = new Sprite();
				s.init(font, 1, TEXT_POINTS, x, y, 0, 0);
				s.setPendingValues(new short[] { (short) value });
				s.targetX = x;
				s.targetY = y - 12;
				s.moveSteps = 12;
				noteTicks[i] = 24;
				return;
			}
	}

	/** Text id centred at screen y for seconds (0: three); blink makes it flash. */
	static void showMessage(int text, int y, int seconds, int blink) {
		Sprite s = notes[0] = new Sprite();
		s.init(font, 1, text, 120, y, 0x03, blink != 0 ? 6 : 0);
		noteTicks[0] = (seconds > 0 ? seconds : 3) * 24;
	}

	static void showMessage(int text, int y, int seconds) {
		showMessage(text, y, seconds, 0);
	}

	/** Shows or hides the hint that the hero stands at something to pick up (-1 hides it). */
	static void setPickupHint(int flag) {
		if (flag != pickupHint)
			hudDirty = true;
		pickupHint = flag;
	}

	static void refreshHud() {
		hudDirty = true;
	}

	// ---- particle effects

	/**
	 * Starts an emitter of count particles; it returns its id, or -1. Of params: 0, 1 the origin;
	 * 3, 4 and 5, 6 the range of x and y a particle starts at around it; 9, 10 the range of its x
	 * speed and 11 its rising speed (1/256 pixel a tick); 12 its alpha; 15, 16 the range of its
	 * life in ticks.
	 */
	static int spawnEffect(int[] params, int count) {
		for (int id = 0; id < effects.length; id++)
			if (effects[id] == null) {
				effectParams[id] = params;
				effects[id] = new int[count * 5];
				effectOn[id] = true;
				return id;
			}
		return -1;
	}

	static void moveEffect(int id, int x, int y) {
		effectParams[id][0] = x;
		effectParams[id][1] = y;
	}

	/** Fills rect with left, top, right, bottom of the living particles. */
	static void getEffectBounds(int id, int[] rect) {
		int[] e = effects[id], p = effectParams[id];
		rect[0] = rect[2] = p[0];
		rect[1] = rect[3] = p[1];
		for (int i = 0; i < e.length; i += 5)
			if (e[i + 4] > 0) {
				rect[0] = Math.min(rect[0], e[i] >> 8);
				rect[1] = Math.min(rect[1], e[i + 1] >> 8);
				rect[2] = Math.max(rect[2], e[i] >> 8);
				rect[3] = Math.max(rect[3], e[i + 1] >> 8);
			}
	}

	/** Stops emitter id: at once, or with fade once its particles have died out. */
	static void stopEffect(int id, boolean fade) {
		effectOn[id] = false;
		if (!fade)
			effects[id] = null;
	}

	private static void updateEffects() {
		for (int id = 0; id < effects.length; id++) {
			int[] e = effects[id], p = effectParams[id];
			if (e == null)
				continue;
			boolean alive = false;
			for (int i = 0; i < e.length; i += 5) {
				if (e[i + 4] > 0) {
					e[i] += e[i + 2];
					e[i + 1] += e[i + 3];
					e[i + 4]--;
				} else if (effectOn[id]) {
					e[i] = p[0] + between(p[3], p[4]) << 8;
					e[i + 1] = p[1] + between(p[5], p[6]) << 8;
					e[i + 2] = between(p[9], p[10]);
					e[i + 3] = -p[11];
					e[i + 4] = between(p[15], p[16]);
				}
				alive |= e[i + 4] > 0;
			}
			if (!alive && !effectOn[id])
				effects[id] = null;
		}
	}

	private static void drawEffects(Graphics g) {
		for (int id = 0; id < effects.length; id++)
			if (effects[id] != null)
				for (int i = 0; i < effects[id].length; i += 5)
					if (effects[id][i + 4] > 0)
						fillRect(g, screenX(effects[id][i] >> 8), screenY(effects[id][i + 1] >> 8), 2, 2, 0xFFFFC0,
								effectParams[id][12]);
	}

	private static int between(int low, int high) {
		return low + randomInt(high - low + 1);
	}

	// ---- actors

	static GameActor getActor(int index) {
		return actors[index];
	}

	/** The actor whose record id is id. */
	static GameActor findActor(int id, boolean any) {
		for (int i = 0; i < actorCount; i++)
			if (actors[i] != null && actors[i].dirX == id)
				return actors[i];
		return null;
	}

	/** The actor of kind nearest to a in a's room, or null. */
	static GameActor getActorAt(GameActor a, int kind) {
		GameActor best = null;
		for (int i = 0; i < actorCount; i++) {
			GameActor b = actors[i];
			if (b != null && b.kind == kind && roomX(b.x) == roomX(a.x) && roomY(b.y) == roomY(a.y)
					&& (best == null || Math.abs(b.x - a.x) < Math.abs(best.x - a.x)))
				best = b;
		}
		return best;
	}

	/** Flags of actor id as a level load gives them; this build keeps nothing between loads. */
	static int adjustFlags(int id, int flags) {
		return flags;
	}

	/** Gives actor (or, when null, the one of record id) flags at the end of the tick. */
	static void queueAction(GameActor actor, int id, int flags) {
		if (actor == null)
			actor = findActor(id, true);
		if (actor != null && queuedCount < queued.length) {
			queued[queuedCount++] = actor.index;
			queued[queuedCount++] = flags;
		}
	}

	/** Gives actor (or, when null, the one of record id) flags now. */
	static void postAction(GameActor actor, int id, int flags) {
		if (actor == null)
			actor = findActor(id, true);
		if (actor != null)
			applyFlags(actor, flags);
	}

	/** Flag 32 removes the actor; the others join its sizeFlag. */
	private static void applyFlags(GameActor a, int flags) {
		if ((flags & 32) == 0) {
			a.sizeFlag |= flags;
			return;
		}
		if (a.lastZ >= 0)
			removeRenderEntry(a.index, 1, a.lastZ);
		a.lastZ = -1;
		// state 1 lets it let go of what it holds (tile overlays, the opponent slot)
		a.state = 1;
		if (a.inactive)
			a.update();
		else
			((Hero) a).step();
		if (a.kind == 29)
			collected[currentLevel]++;
		int index = a.index;
		a.reset();
		actors[index] = null;
		for (int i = 0; i < 4; i++)
			if (slotActorIndices[i] == index)
				slotActorIndices[i] = -1;
	}

	static int wrapQueue(int i) {
		return i % 12;
	}

	/** Index of the actor of record id (an item something holds), or -1. */
	static int findItemIndex(int id) {
		GameActor a = findActor(id, true);
		return a == null ? -1 : a.index;
	}

	/** Shows or hides the item at index. */
	static void setItemActive(int index, boolean active) {
		if (active)
			actors[index].sizeFlag |= 4;
		else
			actors[index].sizeFlag &= ~4;
	}

	/** True when the hero holds every item of mask: 1 the sword, 2 the item of stat 7. */
	static boolean hasItems(int mask) {
		int held = (stats[0] != 0 ? 1 : 0) | (stats[7] != 0 ? 2 : 0);
		return (held & mask) == mask;
	}

	/** Potions of more health taken so far in that level. */
	static int countCollected(int level, int area) {
		return level < collected.length ? collected[level] : 0;
	}

	/** Actors of kind still in the level. */
	static int countItems(int kind, int area) {
		int n = 0;
		for (int i = 0; i < actorCount; i++)
			if (actors[i] != null && actors[i].kind == kind)
				n++;
		return n;
	}

	// ---- stats, events, sound

	/**
	 * 0 the sword, 1 health, 2 most health, 3 hidden things shown, 4 ticks of slow fall, 5 the
	 * world upside down, 6 potions, 7 a second item.
	 */
	static int getStat(int i) {
		return stats[i];
	}

	static void setStat(int i, int value) {
		stats[i] = value;
		hudDirty = true;
	}

	/** Saves the hero for a restart after death. */
	static void markCheckpoint() {
		player.copyBounds(checkpoint = new short[8]);
	}

	/** Gets event slot ready: its record goes into GameActor.stateValues. */
	static void preloadEvent(int slot) {
		if (slot >= 0)
			GameActor.loadStateValues(slot);
	}

	/** Runs event slot: shows its text; an end event ends the level once the text has shown. */
	static void startScript(int slot, boolean wait) {
		if (slot < 0)
			return;
		preloadEvent(slot);
		scriptType = GameActor.stateValues[0];
		showMessage(GameActor.stateValues[1], 144, GameActor.stateValues[2]);
		scriptTicks = noteTicks[0];
	}

	/** True while an event runs. */
	static boolean isBusy() {
		return scriptTicks > 0;
	}

	/** Runs the level's event of that id, if it has one. */
	static void queueSpecial(int id) {
		startScript(GameActor.findStateIndex(id), false);
	}

	static void playSound(int id) {
		if (sound == null)
			return;
		try {
			sound.stop();
			sound.setMediaTime(0);
			sound.start();
		} catch (Exception e) {}
	}

	/** Keeps which tips have shown. */
	static void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("POPC", true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(shownTips, 0, shownTips.length);
			else
				rs.setRecord(1, shownTips, 0, shownTips.length);
			rs.closeRecordStore();
		} catch (Exception e) {}
	}

	private static void loadSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("POPC", true);
			if (rs.getNumRecords() > 0)
				shownTips = rs.getRecord(1);
			rs.closeRecordStore();
		} catch (Exception e) {}
	}

	// ---- numbers

	static int clamp(int v, int low, int high) {
		return v < low ? low : v > high ? high : v;
	}

	/** Integer square root. */
	static int distance(int squared) {
		return (int) Math.sqrt(squared);
	}

	/** A random number in 0..n-1. */
	static int randomInt(int n) {
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
	}
}
