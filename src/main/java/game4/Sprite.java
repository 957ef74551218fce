/*
 * Draws one on-screen sprite, either animation frames from a Camera sheet or, after init, a text
 * entry fetched through Engine.getText. update runs once per tick to advance fades, movement,
 * blinking and frame timing, and paintAtPosition turns world coordinates into screen ones before
 * calling paint. When background commands exist, paint first replays them over the previously
 * drawn bounds to erase the old image, and it skips the redraw when nothing changed. setLayer,
 * init and setPendingValues set dirty bits in the command header to force that redraw.
 */
package game4;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	int positionX;
	int positionY;
	int targetX;
	int targetY;
	int moveSteps;
	int frame;
	int frameIndex;
	int tick;
	int renderFlags;
	int loopMode;
	/**
	 * Completed loop count for animation sprites; text sprites reuse it as the measured text
	 * width.
	 */
	private int frameCount;
	int alpha;
	int stateFlags;
	/**
	 * Lifetime countdown under flag 0x4000 for animation sprites; text sprites reuse it as the
	 * measured text height.
	 */
	int timeLeft;
	int startOffset;
	int offsetX;
	int offsetY;
	private int fadeStart;
	private int fadeEnd;
	private int fadeDuration;
	private int fadeElapsed;
	private int layer;
	short[] clipRect;
	short[] savedClip;
	private boolean clipApplied;
	private short[] pendingValues;
	Camera sheet;
	/**
	 * True draws sheet frames; init clears it, after which frame is a text id passed to
	 * Engine.getText.
	 */
	private boolean directDraw = true;
	private Object[] attachments;
	// Row 0: last drawn bounds plus dirty bits in [4]; rows 1-2: background redraw commands.
	private int[][] commands;

	public Sprite() {
		clearCommands();
		reset();
	}

	/**
	 * Restarts the animation on a new frame and clears the follow-up frame; when the frame is
	 * already current it returns false and changes nothing.
	 */
	final boolean setFrame(int frame) {
		if (frame != this.frame) {
			this.frame = frame;
			loopMode = -1;
			frameIndex = 0;
			tick = 0;
			frameCount = 0;
			return true;
		}
		return false;
	}

	/**
	 * Position, sheet and offsetX stay as they are; alpha returns to opaque and any fade is
	 * cancelled.
	 */
	final void reset() {
		renderFlags = 0;
		stateFlags = 0;
		frame = -1;
		loopMode = -1;
		frameIndex = 0;
		tick = 0;
		frameCount = 0;
		offsetY = -1;
		moveSteps = 0;
		layer = 0;
		alpha = 255;
		fadeElapsed = 0;
		fadeDuration = 0;
		fadeEnd = 0;
		fadeStart = 0;
	}

	/**
	 * Sets both dirty bits so the next paint remeasures the text and erases the old area.
	 */
	final void init(Camera sheet, int layer, int frame, int x, int y,
			int mode, int frameIndex) {
		directDraw = false;
		this.sheet = sheet;
		this.frame = frame;
		positionX = x;
		positionY = y;
		loopMode = mode;
		startOffset = 0;
		this.frameIndex = frameIndex;
		tick = 0;
		setLayer(layer);
		if (commands != null)
			commands[0][4] = 0x03;
	}

	/**
	 * With commands present, both dirty bits are set only when the contents differ, so resending
	 * identical values costs nothing; a length change reallocates without marking dirty.
	 */
	final void setPendingValues(short[] value) {
		if (pendingValues != null) {
			if (value.length != pendingValues.length)
				pendingValues = null;
			else if (commands != null) {
				boolean changed = false;
				for (int i = 0; i < value.length; i++) {
					if (value[i] != pendingValues[i]) {
						changed = true;
						break;
					}
				}
				if (!changed)
					return;
				commands[0][4] = 0x03;
			}
		}
		if (pendingValues == null)
			pendingValues = new short[value.length];
		System.arraycopy(value, 0, pendingValues, 0, value.length);
	}

	/**
	 * Callers check pendingValues for null first; each value goes to Camera.applyValue with its
	 * index before text is measured or drawn.
	 */
	private void flushPendingValues() {
		for (int i = 0; i < pendingValues.length; i++)
			Camera.applyValue(pendingValues[i], i);
	}

	final void clearCommands() {
		attachments = null;
		commands = null;
	}

	/**
	 * The first call creates a header with no drawn bounds and both dirty bits set; each call
	 * fills the next empty row, row 1 and then row 2, and keeps its image in attachments at index
	 * row - 1.
	 */
	final void addCommand(Object image, int[] parameters) {
		if (commands == null) {
			commands = new int[3][];
			commands[0] = new int[5];
			commands[0][0] = Integer.MIN_VALUE;
			commands[0][4] = 0x03;
			attachments = new Object[2];
		}
		int i;
		for (i = 1; commands[i] != null; i++)
			;
		attachments[i - 1] = image;
		commands[i] = new int[parameters.length];
		System.arraycopy(parameters, 0, commands[i], 0, parameters.length);
	}

	final void addImage(Image image, int x) {
		addCommand(image, new int[] { 0x02, x, 0 });
	}

	/**
	 * Color 0x123456 becomes 0xFF123456, which runCommands splits back into color 0x123456 and
	 * alpha 255.
	 */
	final void addFillCommand(int color) {
		addCommand(null, new int[] { 3, 0xFF000000 | color,
				-1, -1, -1, -1 });
	}

	/**
	 * Replays rows i through 2 recursively, each clipped to the last drawn bounds; returns false
	 * when nothing was drawn before or row i is empty, so paint restores its clip only after a
	 * replay.
	 */
	private boolean runCommands(Graphics g, int i) {
		if (i <= 2 && commands[0][0] != Integer.MIN_VALUE && commands[i] != null) {
			int t = commands[i][0];
			g.setClip(commands[0][0], commands[0][1], commands[0][2],
					commands[0][3]);
			switch (t) {
				case 0x01: {
					Camera sheet = (Camera) attachments[i - 1];
					sheet.drawPart(g, commands[i][1], commands[i][2],
							commands[i][3], 0x00);
					break;
				}
				case 0x02:
					g.drawImage((Image) attachments[i - 1], commands[i][1],
							commands[i][2], 0x00);
					break;
				case 3:
					// -1 as x means fill the whole last drawn area
					if (commands[i][2] == -1)
						Engine.fillRect(g, commands[0][0], commands[0][1],
								commands[0][2], commands[0][3],
								commands[i][1] & 0xFFFFFF,
								commands[i][1] >>> 24);
					else
						Engine.fillRect(g, commands[i][2], commands[i][3],
								commands[i][4], commands[i][5],
								commands[i][1] & 0xFFFFFF,
								commands[i][1] >>> 24);
					break;
				case 0x00:
					break;
			}
			runCommands(g, i + 1);
			return true;
		}
		return false;
	}

	final void setPosition(int x, int y) {
		positionX = x;
		positionY = y;
	}

	/**
	 * loopMode is assigned after setFrame because setFrame resets it to -1.
	 */
	final boolean setFrameWithMode(int frame, int mode) {
		if (frame != this.frame) {
			setFrame(frame);
			loopMode = mode;
			return true;
		}
		loopMode = mode;
		return false;
	}

	/**
	 * True once the animation has wrapped at least once and is back on its first sub-frame with no
	 * ticks elapsed.
	 */
	final boolean isIdle() {
		if (frameCount >= 1 && frameIndex == 0 && tick == 0)
			return true;
		return false;
	}

	/**
	 * Width shrinks by how far screenX lies right of the plain camera offset, never below 0;
	 * height stops at cameraY + 144; the clip never passes y 304, so y 290 with height 30 gives a
	 * clip height of 14.
	 */
	static void clipToViewport(Graphics g, short[] rect) {
		int x = Engine.screenX(rect[0]);
		int y = Engine.screenY(rect[1]);
		int width = rect[2];
		int height = rect[3];
		if (x > rect[0] - (Engine.cameraX - 120)
				&& (width -= x
						- (rect[0] - (Engine.cameraX - 120))) < 0) {
			width = 0;
		}
		if (y + height > Engine.cameraY - 144 + 288)
			height = Engine.cameraY - 144 + 288 - y;
		if (Engine.upsideDown)
			y = Engine.flipY(y) - rect[3];
		if (y >= 304) {
			g.setClip(x, y, width, 0);
		} else if (y + height > 304) {
			g.setClip(x, y, width, 304 - y);
		} else
			g.setClip(x, y, width, height);
	}

	/**
	 * Custom rect (0x40) wins over Engine.clipScreen (0x10), which wins over the full 240x320
	 * screen (0x20); only the custom case saves the old clip for paint to restore.
	 */
	final void applyClip(Graphics g) {
		clipApplied = false;
		if ((stateFlags & 0x40) != 0) {
			savedClip[0x00] = (short) g.getClipX();
			savedClip[0x01] = (short) g.getClipY();
			savedClip[0x02] = (short) g.getClipWidth();
			savedClip[0x03] = (short) g.getClipHeight();
			clipApplied = true;
			clipToViewport(g, clipRect);
		} else if ((stateFlags & 0x10) != 0)
			Engine.clipScreen(g, false);
		else if ((stateFlags & 0x20) != 0)
			g.setClip(0, 0, 240, 320);
	}

	/**
	 * Returns whether the sprite was drawn; flag false skips erasing the old area but still
	 * records the new bounds.
	 */
	final boolean paint(Graphics g, int x, int y, boolean flag) {
		boolean visible = frame != -1 && sheet != null && alpha != 0
				&& (stateFlags & 0x1000000) == 0;
		if (commands != null) {
			boolean hasDrawn = commands[0][0] != Integer.MIN_VALUE;
			boolean needRedraw = (commands[0][4] & 0x01) != 0;
			boolean needMeasure = (commands[0][4] & 0x02) != 0;
			commands[0][4] = 0x00;
			// Height is the measured count times 14 minus 2, e.g. 2 gives 26; wrapped text
			// (loopMode 0x1000) keeps startOffset as width.
			if (!directDraw && needMeasure) {
				if (pendingValues != null)
					flushPendingValues();
				byte[] data;
				int length = Camera.textLength(data = Engine
						.getText(frame));
				if ((loopMode & 0x1000) != 0) {
					timeLeft = sheet.measureWrapped(data, 0, length - 1,
							startOffset, Camera.lineSpacing) * 14 - 2;
					frameCount = startOffset;
				} else {
					startOffset = 0;
					timeLeft = Camera.measureText(data, 0, length - 1, '\n',
							Camera.lineSpacing) * 14 - 2;
					frameCount = sheet.textWidth(data) + 1;
				}
				// 0x01 centres and 0x08 right-aligns, e.g. width 41 gives offsetX -20; 0x02
				// centres and 0x20 bottom-aligns vertically.
				if ((loopMode & 0x01) != 0)
					offsetX = -(frameCount >> 1);
				else if ((loopMode & 0x08) != 0)
					offsetX = -frameCount;
				else
					offsetX = 0;
				if ((loopMode & 0x02) != 0)
					offsetY = -(timeLeft >> 1);
				else if ((loopMode & 0x20) != 0)
					offsetY = -timeLeft;
				else
					offsetY = 0;
				// Grows the box 2 pixels upward, so height 26 becomes 28 starting 2 higher.
				timeLeft += 2;
				offsetY -= 2;
			}
			int[] rect = new int[4];
			if (visible)
				if (directDraw) {
					// getBounds yields corner coordinates, turned here into width and height.
					sheet.getBounds(rect, frame, frameIndex, x, y, renderFlags);
					rect[2] -= rect[0];
					rect[3] -= rect[1];
				} else {
					rect[0] = x + offsetX;
					rect[1] = y + offsetY;
					rect[2] = frameCount;
					rect[3] = timeLeft;
				}
			if (!flag)
				;
			else {
				// An animation sprite still redraws whenever tick is 0, which happens right after
				// a frame advance, and any running fade forces a redraw.
				int[] oldClip;
				// nothing changed since the last paint: skip the redraw
				if ((!needRedraw && (!directDraw || tick != 0)
						&& fadeDuration == 0 && hasDrawn == visible)
						&& rect[0] == commands[0][0] && rect[1] == commands[0][1]
						&& rect[2] == commands[0][2]
						&& rect[3] == commands[0][3])
					return visible;
				if (hasDrawn) {
					(oldClip = new int[4])[0] = g.getClipX();
					oldClip[1] = g.getClipY();
					oldClip[2] = g.getClipWidth();
					oldClip[3] = g.getClipHeight();
					if (runCommands(g, 1))
						g.setClip(oldClip[0], oldClip[1], oldClip[2],
								oldClip[3]);
				}
			}
			// Integer.MIN_VALUE marks that nothing is on screen, so the next paint erases nothing.
			if (visible) {
				commands[0][0] = rect[0x00];
				commands[0][0x01] = rect[0x01];
				commands[0][0x02] = rect[0x02];
				commands[0][0x03] = rect[0x03];
			} else
				commands[0][0x00] = Integer.MIN_VALUE;
		}
		if (!visible)
			return false;
		sheet.setLayer(layer);
		applyClip(g);
		sheet.tint = (short) alpha;
		if (directDraw) {
			// Bit 2 is set only for this call with the mirrored y, leaving renderFlags as before.
			if (Engine.upsideDown) {
				int drawY = Engine.flipY(y);
				renderFlags |= 2;
				sheet.drawFrame(g, frame, frameIndex, x, drawY, renderFlags);
				renderFlags &= ~2;
			} else
				sheet.drawFrame(g, frame, frameIndex, x, y, renderFlags);
		} else {
			if (pendingValues != null)
				flushPendingValues();
			if (startOffset != 0)
				sheet.drawDataRepeated(g, Engine.getText(frame), x, y,
						loopMode, startOffset, 0, -1);
			else
				sheet.drawData(g, Engine.getText(frame), x, y, loopMode);
		}
		if (clipApplied)
			g.setClip(savedClip[0x00], savedClip[0x01], savedClip[0x02],
					savedClip[0x03]);
		return true;
	}

	/**
	 * Flag 1 makes x camera-relative and flag 2 makes y camera-relative plus 16, e.g. cameraX 200
	 * and positionX 250 draw at 250 - 80 = 170.
	 */
	final boolean paintAtPosition(boolean flag) {
		int drawX = positionX;
		int drawY = positionY;
		if ((stateFlags & 1) != 0)
			drawX -= Engine.cameraX - 120;
		if ((stateFlags & 2) != 0)
			drawY = drawY - (Engine.cameraY - 144) + 16;
		return paint(Engine.graphics, drawX, drawY, flag);
	}

	final void update() {
		// A fade from 0 to 255 gives 21 after one tick (255*1/12) and 255 after twelve; the
		// thirteenth tick clears it.
		if (fadeElapsed++ < fadeDuration)
			setAlpha(fadeStart + (fadeEnd - fadeStart) * fadeElapsed
					/ fadeDuration);
		else if (fadeDuration != 0) {
			fadeElapsed = 0;
			fadeDuration = ((fadeEnd = fadeStart = 0));
		}
		// Each step covers an equal share of what remains, e.g. x 0 to 30 over 3 steps goes 10,
		// 20, 30.
		if (moveSteps != 0) {
			positionX += (targetX - positionX) / moveSteps;
			positionY += (targetY - positionY) / moveSteps;
			moveSteps--;
		}
		// With frameIndex 5, ticks 0-4 show the text and ticks 5-9 set the hidden flag 0x1000000.
		if (!directDraw) {
			// text sprites blink with a period of twice frameIndex ticks
			if (frameIndex > 0)
				if (tick++ % (frameIndex << 1) >= frameIndex)
					addFlag(0x1000000);
				else
					clearFlag(0x1000000);
		} else {
			// After timeLeft ticks, offsetX is passed to Engine.freeHandle and updating stops.
			if ((stateFlags & 0x4000) != 0) {
				if (timeLeft > 0)
					timeLeft--;
				if (timeLeft <= 0) {
					Engine.freeHandle(offsetX);
					return;
				}
			}
			// Works out to frameTicks itself, e.g. 3 gives 72 << 8 = 18432, / 24 = 768, >> 8 = 3.
			int ticks = (sheet.frameTicks(frame, frameIndex)
					* 24 << 8)
					/ 24 >> 8;
			tick++;
			if (tick < ticks)
				return;
			tick = 0;
			frameIndex++;
			if (frameIndex >= sheet.frameCount(frame)) {
				// Past the last frame, a non-negative loopMode names the next frame, flag 0x1000
				// frees the sprite, 0x2000 holds the last frame, otherwise it wraps and counts a
				// loop.
				if (loopMode >= 0) {
					setFrame(loopMode);
					return;
				}
				if ((stateFlags & 0x1000) != 0) {
					Engine.freeHandle(offsetX);
					return;
				}
				if ((stateFlags & 0x2000) != 0)
					frameIndex = sheet.frameCount(frame) - 1;
				else {
					frameIndex = 0;
					frameCount++;
				}
			}
		}
	}

	final void setClipRect(int x, int y, int width, int height) {
		addFlag(0x40);
		if (clipRect == null)
			clipRect = new short[4];
		if (savedClip == null)
			savedClip = new short[4];
		GameActor.setRectPacked(clipRect, x, y, width, height);
	}

	/**
	 * Bits of value outside mask are still set.
	 */
	final void setFlags(int value, int mask) {
		stateFlags &= ~mask;
		stateFlags |= value;
	}

	final void translateY(int translateY) {
		positionY += translateY;
	}

	final void addFlag(int flag) {
		stateFlags |= flag;
	}

	final void clearFlag(int flag) {
		stateFlags &= ~flag;
	}

	final boolean hasClip() {
		if ((stateFlags & 0x40) != 0)
			return true;
		return false;
	}

	/**
	 * Only a real change sets the redraw bit, never the remeasure bit.
	 */
	final void setLayer(int layer) {
		if (this.layer != layer && commands != null)
			commands[0][4] |= 1;
		this.layer = layer;
	}

	/**
	 * Render flag 8 marks translucency and is cleared only at 255.
	 */
	final void setAlpha(int alpha) {
		this.alpha = Engine.clamp(alpha, 0x00, 255);
		if (this.alpha == 255)
			renderFlags &= ~8;
		else
			renderFlags |= 8;
	}

	/**
	 * Starts at from at once, then update spends 12 ticks reaching to.
	 */
	final void fadeTo(int from, int to) {
		fadeStart = from;
		fadeEnd = to;
		fadeDuration = 12;
		fadeElapsed = 0;
		setAlpha(fadeStart);
	}
}
