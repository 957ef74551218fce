/*
 * Models one rectangular block on the tile grid. The constructor reads the block's kind from
 * GameWorld.spriteDefs and unitDefs, sets its movement flags, may create an overlay Actor and, for
 * diagonal kinds 6..9, stores a line through two corners. Standalone blocks keep tile coordinates,
 * which are scaled to 8-bit fixed-point pixels by 2560 (10 pixels times 256) and moved by link
 * offsets from GameWorld.linkData. Blocks with parentIndex >= 0 keep fixed-point coordinates
 * directly and pass forces to GameWorld.bodies. drawOverlay runs the one-time destruction, the
 * paint methods draw the block, and notifyNeighbors asks adjacent blocks to add or update corner
 * sprites that face this one.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;

final class Creature {

	/**
	 * Created in the constructor only when spriteDefs[typeIndex][8] >= 0, and dropped in
	 * drawOverlay.
	 */
	Actor overlaySprite;
	Actor edgeSprite;
	/**
	 * Four slots indexed by quadrant (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right),
	 * with cornerX/cornerY holding each corner's pixel offset; allocated only when attributes[3]
	 * == 0, which is why the corner methods return early for any other value.
	 */
	Actor[] cornerSprites;
	int[] cornerX;
	int[] cornerY;
	/**
	 * Slope of the diagonal line in 8-bit fixed point, with pathIntercept as its y at x = 0; both
	 * stay 0 for non-diagonal kinds.
	 */
	int pathSlope;
	int pathIntercept;
	/**
	 * Makes drawOverlay take effect only once per block.
	 */
	boolean destroyed = false;
	/**
	 * 0 means unlinked; otherwise linkIndex - 1 indexes GameWorld.linkData (x and y offsets at
	 * columns 13 and 14) and GameWorld.linkTiles.
	 */
	int linkIndex;
	int frameCounter;
	int offsetX = 0;
	int offsetY = 0;

	/**
	 * Tile column for a standalone block, but a fixed-point pixel x when parentIndex >= 0, as the
	 * getPixel methods show; tileY follows the same rule.
	 */
	int tileX;

	int tileY;

	int width;

	int height;

	/**
	 * Id compared with GameWorld.tileMap cells in paintSelection and passed to clearLayer when the
	 * block is destroyed.
	 */
	int layerId;

	int bounceX = 0;

	int bounceY = 0;

	int recoilY = 0;

	int recoilX = 0;

	int heading;

	int speed;

	int headingX;

	int typeIndex;

	int unitType;

	boolean visible;

	int highlight;

	int spriteSize;

	boolean canMove;

	/**
	 * effectIds[0] > 0 is spawned as an effect on destruction and then reset to 0, so it fires
	 * once.
	 */
	int[] effectIds;
	boolean isLocked;

	boolean centered;

	boolean mirrored;
	boolean dirty;
	boolean highlighted;
	boolean selected;
	int hitCount;
	/**
	 * Phases used by paintAt: above 2250 the alpha value falls over 250 ticks, below 1250 it
	 * rises, and in between sprite 70 is used; any value above 0 also blocks corner sprite
	 * changes.
	 */
	int fadeTimer;

	boolean isSpecial;
	/**
	 * [0] is the block kind (spriteDefs column 5), [1] and [2] come from spriteDefs columns 14 and
	 * 15, and [3] comes from unitDefs column 3; [0] and [3] stay -1 when typeIndex < 0.
	 */
	int[] attributes;

	/**
	 * -1 for a standalone block; otherwise an index into GameWorld.bodies, and the coordinates are
	 * then fixed point.
	 */
	int parentIndex;

	boolean hasEffect;
	/**
	 * Default -1 is passed through to the shadow overload of drawSprite.
	 */
	int shadowX;
	int shadowY;
	Actor[] gridSprites;

	/** A deflector (attributes[0] 6..9) turns balls only while active. */
	boolean active = true;

	/** For a moving group's target: set once it has reached its start position. */
	boolean atStart;

	/** Orbit radius (fixed point) and impulse a moving group gives this target. */
	int radius;

	int impulse;

	/** Delay a moving group gives this target (spreadImpulse). */
	int targetOffset;

	/** How much momentum a falling block loses landing on this brick. */
	int resistance;

	/**
	 * A negative typeIdx skips loading stats, so attributes keep their -1 defaults and effectIds
	 * stays unallocated.
	 */
	Creature(int startX, int startY, int cols, int rows, int typeIdx) {
		attributes = new int[4];
		attributes[0] = -1;
		attributes[3] = -1;
		tileX = startX;
		tileY = startY;
		width = cols;
		height = rows;
		headingX = 0;
		heading = 0;
		linkIndex = 0;
		typeIndex = typeIdx;
		isLocked = false;
		visible = true;

		parentIndex = -1;
		hasEffect = false;
		hitCount = 0;
		highlighted = false;
		fadeTimer = 0;
		centered = false;
		isSpecial = false;
		shadowX = -1;
		shadowY = -1;
		frameCounter = 0;
		mirrored = true;

		if (typeIndex >= 0) {
			loadStats();
			effectIds = new int[4];

			// Unit types 8, 9 and 12 and kind 22 are fixed, but kind 19 can always move because
			// its check runs last.
			canMove = true;
			if (unitType == 8 || unitType == 9 || unitType == 12
					|| attributes[0] == 22) {
				canMove = false;
			}
			if (attributes[0] == 19) {
				canMove = true;
			}
			if (unitType == 13) {
				isSpecial = true;
			}
			if (attributes[3] == 0) {
				gridSprites = new Actor[width];
				cornerSprites = new Actor[4];
				cornerX = new int[4];
				cornerY = new int[4];
			}

		}

		speed = 4;
		highlight = -1;
		layerId = -1;
		// Kinds 12, 13, 14 and 20 get a centered overlay on sequence 0; every other kind uses
		// spriteDefs column 9 as the sequence.
		if (typeIndex >= 0 && GameWorld.spriteDefs[typeIndex][8] >= 0) {
			if (attributes[0] != 20 && attributes[0] != 12
					&& attributes[0] != 13 && attributes[0] != 14) {
				overlaySprite = new Actor(
						(byte) 1,
						0,
						0,
						new int[] { GameWorld.spriteDefs[typeIndex][9], 0, 1 },
						(short) (81 + GameWorld.spriteDefs[typeIndex][8]));
			}

			else {
				centered = true;
				overlaySprite = new Actor((byte) 1, 0, 0, new int[] { 0,
						0, 1 }, (short) (81 + GameWorld.spriteDefs[typeIndex][8]));
			}

			if (linkIndex == 0) {
				if (centered) {
					// Screen origin is (5, 39) pixels, so a 2x2 block at tile (3, 4) is centered
					// at (3*10 + 10 + 5, 4*10 + 10 + 39) = (45, 89), shifted into fixed point.
					overlaySprite.setPosition(tileX * 10 + width * 10 / 2 + 5
							<< 8, tileY * 10 + height * 10 / 2 + 39 << 8);
				}

				else {
					overlaySprite.setPosition(tileX * 10 + 5 << 8, tileY * 10
							+ 39 << 8);
				}

			}

		}

		selected = false;
		dirty = false;
		pathSlope = 0;
		pathIntercept = 0;
		// Diagonal tiles store the line through their corners (slope in 8-bit fixed point).
		int x0 = tileX * 2560;
		int y0 = tileY * 2560;
		int dx = width * 2560;
		int dy = height * 2560;
		int x1;
		int y1;
		// Kinds 6 and 8 join the top-left and bottom-right corners, and kinds 7 and 9 join the
		// other two; the order of the points does not change the slope.
		switch (attributes[0]) {
		case 6:
			x1 = x0;
			y1 = y0;
			x0 += dx;
			y0 += dy;
			break;
		case 7:
			x1 = x0 + dx;
			y1 = y0;
			y0 += dy;
			break;
		case 8:
			x1 = x0 + dx;
			y1 = y0 + dy;
			break;
		case 9:
			x1 = x0;
			y1 = y0 + dy;
			x0 += dx;
			break;
		default:
			// Any other kind keeps pathSlope and pathIntercept at 0.
			return;
		}
		// Example: a 1x1 kind-8 block at tile (2, 3) gives (5120, 7680) and (7680, 10240), so the
		// slope is (-2560 << 8) / -2560 = 256 (1.0) and the intercept is 10240 - 7680 = 2560.
		pathSlope = (y0 - y1 << 8) / (x0 - x1);
		pathIntercept = y1 - (pathSlope * x1 >> 8);
	}

	final void loadStats() {
		unitType = GameWorld.spriteDefs[typeIndex][3];
		spriteSize = GameWorld.unitDefs[unitType][1];
		attributes[0] = GameWorld.spriteDefs[typeIndex][5];
		attributes[1] = GameWorld.spriteDefs[typeIndex][14];
		attributes[2] = GameWorld.spriteDefs[typeIndex][15];
		attributes[3] = GameWorld.unitDefs[unitType][3];
	}

	/**
	 * Destroys the block: it shakes the screen by unit type, clears the block's cells, and shows a
	 * flash, a hit-count text and effects at the block's fixed-point center.
	 */
	final void drawOverlay() {
		if (destroyed) {
			return;
		}
		destroyed = true;
		GameWorld.killCount++;
		switch (unitType) {
		case 2:
			GameWorld.startShake(600L);
			break;
		case 6:
			GameWorld.startShake(300L);
			break;
		case 10:
		case 11:
			GameWorld.startShake(900L);
			break;
		case 13:
			GameWorld.startShake(3000L);
			break;
		}

		// 1280 and 9984 are the screen origin (5, 39) in fixed point; a parented block already
		// holds fixed-point tileX, so only the half-size is scaled.
		int x = 1280 + (tileX + (width >> 1)) * 2560;
		int y = 9984 + (tileY + (height >> 1)) * 2560;

		if (parentIndex >= 0) {
			x = 1280 + tileX + (width >> 1) * 2560;
			y = 9984 + tileY + (height >> 1) * 2560;
		}
		else if (linkIndex > 0) {
			x += GameWorld.linkData[linkIndex - 1][13];
			y += GameWorld.linkData[linkIndex - 1][14];
		}

		// An odd size adds half a tile. For width 3, (3 >> 1) gives one tile plus 1280, i.e. 1.5
		// tiles across.
		if ((width & 0x1) != 0)
			x += 1280;

		if ((height & 0x1) != 0) {
			y += 1280;
		}
		GameWorld.clearLayer(layerId, GameWorld.tileMap);

		// A flash is shown only for fade values in 1..2250.
		if ((fadeTimer > 0) && (fadeTimer <= 2250)) {
			GameWorld.showFlash(x - 1280, y - 9984);
		}

		if (hitCount > 2) {
			try {
				// Above 10 hits the text gets 2 as its fourth argument instead of 6. A failure to
				// decode the text is ignored, so the rest of the destruction still runs.
				if (hitCount > 10) {
					GameWorld.drawText(
							new StringBuffer()
									.append(new String(GameWorld.loadText(67),
											"UTF-8")).append(hitCount)
									.toString(),
							GameWorld.levelInfo[GameWorld.currentLevel][3],
							2,
							false,
							GameWorld.fonts[0]);
				}

				else
					GameWorld.drawText(
							new StringBuffer()
									.append(new String(GameWorld.loadText(67),
											"UTF-8")).append(hitCount)
									.toString(),
							GameWorld.levelInfo[GameWorld.currentLevel][3],
							6,
							false,
							GameWorld.fonts[0]);
			}
			catch (Exception ex) {
			}
		}
		if (hasEffect) {
			int freeCells = countFreeTiles();
			// Thresholds pick effects by cell count; fewer than 8 counted cells give no effect.
			if (freeCells >= 14)
				GameWorld.addEffect(1, x, y, 0, 0, mirrored);
			else if (freeCells >= 12)
				GameWorld.addEffect(4, x, y, 0, 0, mirrored);
			else if (freeCells >= 10)
				GameWorld.addEffect(3, x, y, 0, 0, mirrored);
			else if (freeCells >= 8) {
				GameWorld.addEffect(8, x, y, 0, 0, mirrored);
			}
		}

		if (overlaySprite != null) {
			overlaySprite = null;
		}

		if (effectIds[0] > 0) {
			// A parented block adds its fixed-point offsets here, while a standalone block's
			// effect is placed one tile (2560) below the computed center.
			if (parentIndex >= 0)
				GameWorld.addEffect(effectIds[0], 1280 + tileX + offsetX
						+ (width * 2560 / 2), 9984 + tileY + offsetY
						+ (height * 2560 / 2), 0, 0, mirrored);
			else {
				GameWorld.addEffect(effectIds[0], x, y + 2560, 0, 0, mirrored);
			}
		}
		effectIds[0] = 0;
	}

	/**
	 * The local alpha only selects which drawSprite overload is used. highlight 0 forces colour 9
	 * and a nonzero value.
	 */
	final void paintAt(Graphics g, int x, int y) {
		GameWorld.activeSprite = GameWorld.sprites[69];
		int alpha = 0;
		if (highlight == 0) {
			GameWorld.sprites[69].setColor(9);
			alpha = 255;
		} else {
			GameWorld.sprites[69]
					.setColor(GameWorld.levelInfo[GameWorld.currentLevel][5]);
		}

		if (fadeTimer > 0) {
			if (fadeTimer > 2250) {
				// Example: fadeTimer 2375 gives 255 - 255*125/250 = 128; at 2500 it reaches 0.
				alpha = 255 - 255 * (fadeTimer - 2250) / 250;
			} else if (fadeTimer < 1250) {
				// Example: fadeTimer 625 gives 255*625/1250 = 127.
				alpha = 255 * fadeTimer / 1250;
			} else {
				GameWorld.activeSprite = GameWorld.sprites[70];
			}
		}

		if (linkIndex != 0) {
			x += (GameWorld.linkData[linkIndex - 1][13] >> 8);
			y += (GameWorld.linkData[linkIndex - 1][14] >> 8);
		}

		// When alpha is nonzero, diagonal kinds draw with the shadow arguments in colour 9 and
		// then reset the colour to 0; other kinds draw without shadow. When alpha is 0, every kind
		// uses the shadow overload.
		if (alpha > 0) {
			if ((attributes[0] == 6) || (attributes[0] == 7)
					|| (attributes[0] == 8) || (attributes[0] == 9)) {
				GameWorld.activeSprite = GameWorld.sprites[69];
				GameWorld.activeSprite.setColor(9);

				GameWorld.drawSprite(g,
						GameWorld.spriteDefs[typeIndex][1],
						GameWorld.spriteDefs[typeIndex][2],
						x,
						y,
						width,
						height,
						shadowX,
						shadowY);

				GameWorld.activeSprite.setColor(0);
			} else {
				GameWorld.drawSprite(g,
						GameWorld.spriteDefs[typeIndex][1],
						GameWorld.spriteDefs[typeIndex][2],
						x,
						y,
						width,
						height);
			}
		} else {
			GameWorld.drawSprite(g,
					GameWorld.spriteDefs[typeIndex][1],
					GameWorld.spriteDefs[typeIndex][2],
					x,
					y,
					width,
					height,
					shadowX,
					shadowY);
		}
	}

	final void paint(Graphics g) {
		// Assumes fixed-point tileX/tileY (a parented block); >> 8 converts them to pixels before
		// adding the screen origin.
		paintAt(g, 5 + (tileX + offsetX >> 8), 39 + (tileY + offsetY >> 8));
	}

	/**
	 * Standalone blocks first restore the background for each 10x10 cell that they own or that is
	 * empty (-1), using one clip per cell, then redraw themselves in colour 9 inside the play-area
	 * clip.
	 */
	final void paintSelection(Graphics g) {
		if (!GameWorld.isHidden) {
			if (parentIndex == -1) {
				for (int i = 0; i < width; i++)
					for (int j = 0; j < height; j++)
						if ((GameWorld.tileMap[(tileX + i)][(tileY + j)] == layerId)
								|| (GameWorld.tileMap[(tileX + i)][(tileY + j)] == -1)) {
							GameWorld.buffer.setClip(5 + (tileX + i) * 10,
									39 + (tileY + j) * 10, 10, 10);
							GameWorld.buffer.drawImage(GameWorld.tileImage, 5,
									39, 0);
						}
				if (g != null) {
					g.setClip(5, 39, 230, 257);
					GameWorld.sprites[69].setColor(9);
					paintAt(g, tileX * 10 + 5, tileY * 10 + 39);
					GameWorld.sprites[69].setColor(0);
				}
			}
			else if (g != null) {
				GameWorld.sprites[69].setColor(9);
				paint(g);
				GameWorld.sprites[69].setColor(0);
			}
		}
		// Choosing kind 12 or 13 also switches GameWorld.pathMode, even when drawing is skipped
		// because GameWorld.isHidden is set.
		if (attributes[0] == 12)
			GameWorld.pathMode = 0;
		else if (attributes[0] == 13) {
			GameWorld.pathMode = 1;
		}
	}

	final void paintBody(Graphics g, int x, int y) {
		if (linkIndex != 0) {
			x += (GameWorld.linkData[linkIndex - 1][13] >> 8);
			y += (GameWorld.linkData[linkIndex - 1][14] >> 8);
		}

		int highlightOffset = 0;
		int piece = 0;
		if (highlighted)
			highlightOffset = 3;

		// Left cap, middle pieces and right cap.
		for (int i = 0; i < width; i++) {
			if (i == 0)
				piece = 0;
			else if (i == this.width - 1)
				piece = 2;
			else {
				piece = 1;
			}
			GameWorld.sprites[90].drawFrame(g, highlightOffset + piece,
					x + i * 10, y, 0);
		}
	}

	/**
	 * Requires parentIndex >= 0. The parent body's attrs[0] selects the response, and sinOf/cosOf
	 * results are scaled by >> 12 against the body's strength in attrs[5].
	 */
	final void applyForce(int angle) {
		if (GameWorld.bodies[parentIndex].attrs[0] == 0)
			GameWorld.bodies[parentIndex]
					.setTargetRatios(GameWorld.bodies[parentIndex].attrs[5]
							* GameWorld.sinOf(angle) >> 12, layerId);
		else if (GameWorld.bodies[parentIndex].attrs[0] == 1) {
			// recoilX accumulates across calls before being spread by the parent body.
			recoilX -= (GameWorld.bodies[parentIndex].attrs[5]
					* GameWorld.cosOf(angle) >> 12);
			GameWorld.bodies[parentIndex].spreadImpulse(recoilX, layerId);
		} else if (((GameWorld.bodies[parentIndex].attrs[0] == 2) || (GameWorld.bodies[parentIndex].attrs[0] == 4))
				&& ((GameWorld.bodies[parentIndex].attrs[3] == 0) || (GameWorld.bodies[parentIndex].attrs[10] != 0))) {
			// Only the part of the force along this block's heading is kept; for body type 4 that
			// same factor is applied to every type-4 body, each with its own attrs[5].
			angle = GameWorld.cosOf(GameWorld.angleDelta(angle,
					this.heading));
			GameWorld.bodies[parentIndex].attrs[6] = (GameWorld.bodies[parentIndex].attrs[5]
					* angle >> 12);
			if (GameWorld.bodies[parentIndex].attrs[0] == 4)
				for (int i = 0; i < GameWorld.bodies.length; i++)
					if ((GameWorld.bodies[i] != null)
							&& (GameWorld.bodies[i].attrs[0] == 4)) {
						GameWorld.bodies[i].attrs[6] = (GameWorld.bodies[i].attrs[5]
								* angle >> 12);
					}
		}
	}

	/**
	 * Unit types 8, 9 and 12 and kinds 3 and 15..18 return true.
	 */
	final boolean isAirborne() {
		if ((unitType == 8) || (unitType == 9) || (attributes[0] == 3)
				|| (unitType == 12)) {
			return true;
		}
		switch (attributes[0]) {
		case 15:
		case 16:
		case 17:
		case 18:
			return true;
		}
		return false;
	}

	final void drawHealthBar(int value) {
		// The bar covers the block's on-screen pixel rectangle, converted from fixed point and
		// shifted by the screen origin.
		GameWorld.drawBar(5 + (getPixelX() >> 8),
				39 + (getPixelY() >> 8),
				width * 10,
				height * 10,
				value,
				null);
	}

	/**
	 * x and y are the notifying block's center tile. Comparing it with this block's midpoint picks
	 * the facing quadrant; for example, with tileX 2 and width 4 the midpoint is 4, so x = 5
	 * selects the right half. A slot is filled only once, so repeat calls from a multi-cell
	 * neighbour do nothing.
	 */
	private void createCornerSprite(int x, int y) {
		if (fadeTimer > 0) {
			return;
		}

		if (attributes[3] != 0) {
			return;
		}
		int cornerIndex = 0;
		if (x > tileX + (width >> 1)) {
			cornerIndex = 1;
		}
		if (y > tileY + (height >> 1)) {
			cornerIndex += 2;
		}
		int offX = width * 10;
		int offY = height * 10;
		// Quadrant 3 keeps the defaults (width*10, height*10), which is the bottom-right corner.
		switch (cornerIndex) {
		case 0:
			offX = 0;
			offY = 0;
			break;
		case 1:
			offX = width * 10;
			offY = 0;
			break;
		case 2:
			offX = 0;
			offY = height * 10;
		}

		if (cornerSprites[cornerIndex] == null) {
			cornerSprites[cornerIndex] = new Actor((byte) 1, 0, 0,
					new int[] { 0, 0, 1 }, (short) 71);
			cornerSprites[cornerIndex].setSequence((byte) (4 + cornerIndex));
			cornerX[cornerIndex] = offX;
			cornerY[cornerIndex] = offY;
		}
	}

	/**
	 * Uses the same quadrant choice as createCornerSprite but only switches an existing corner
	 * sprite from sequence 4+index to 8+index.
	 */
	private void setCornerState(int x, int y) {
		if (fadeTimer > 0) {
			return;
		}

		if (attributes[3] != 0) {
			return;
		}
		int cornerIndex = 0;
		if (x > tileX + (width >> 1)) {
			cornerIndex = 1;
		}
		if (y > tileY + (height >> 1)) {
			cornerIndex += 2;
		}
		if (cornerSprites[cornerIndex] != null)
			cornerSprites[cornerIndex]
					.setSequence((byte) (8 + cornerIndex));
	}

	/**
	 * Scans the ring of cells just outside the block; the top and bottom rows include the diagonal
	 * corners, and the side columns cover only the block's own rows. Cells that fall off the map
	 * or hold a negative id are skipped, and a neighbour that spans several ring cells is called
	 * once per cell. Linked blocks read their own GameWorld.linkTiles grid.
	 */
	final void notifyNeighbors(boolean activate) {
		Creature[] units = GameWorld.creatures;
		short[][] currentLayer = GameWorld.tileMap;
		int startX = tileX;
		int startY = tileY;

		if (parentIndex >= 0) {
			return;
		}

		if (linkIndex > 0) {
			currentLayer = GameWorld.linkTiles[(linkIndex - 1)];
		}

		int cols = width;
		int rows = height;
		int neighborId = 0;
		int centerX = tileX + width / 2;
		int centerY = tileY + height / 2;

		for (int i = startX - 1; i <= startX + cols; i++) {
			if ((i >= 0) && (i < currentLayer.length)) {
				if (((startY - 1) < 0) || ((neighborId = currentLayer[i][(startY - 1)]) < 0))
					neighborId = 0;
				else if (activate)
					units[neighborId].createCornerSprite(centerX, centerY);
				else {
					units[neighborId].setCornerState(centerX, centerY);
				}
				if (((startY + rows) >= currentLayer[i].length)
						|| ((neighborId = currentLayer[i][(startY + rows)]) < 0))
					neighborId = 0;
				else if (activate)
					units[neighborId].createCornerSprite(centerX, centerY);
				else {
					units[neighborId].setCornerState(centerX, centerY);
				}
			}
		}

		for (int j = startY; j < startY + rows; j++) {
			if ((j >= 0) && (j < currentLayer[0].length)) {
				if (((startX - 1) < 0) || ((neighborId = currentLayer[(startX - 1)][j]) < 0))
					neighborId = 0;
				else if (activate)
					units[neighborId].createCornerSprite(centerX, centerY);
				else {
					units[neighborId].setCornerState(centerX, centerY);
				}
				if (((startX + cols) >= currentLayer.length)
						|| ((neighborId = currentLayer[(startX + cols)][j]) < 0))
					neighborId = 0;
				else if (activate)
					units[neighborId].createCornerSprite(centerX, centerY);
				else
					units[neighborId].setCornerState(centerX, centerY);
			}
		}
	}

	/**
	 * Edges are inclusive, and width*2560 is compared directly against tileX + offsetX, so the
	 * point must use the same fixed-point scale.
	 */
	public final boolean containsPoint(int x, int y) {
		if ((0 <= x - (tileX + offsetX))
				&& (x - (tileX + offsetX) <= width * 2560)
				&& (0 <= y - (tileY + offsetY))
				&& (y - (tileY + offsetY) <= height * 2560)) {
			return true;
		}

		return false;
	}

	/**
	 * Intersects this rectangle with the square (rx, ry, side rs) by clamping the edges; edges
	 * that only touch count as a hit because x0 == x1 passes.
	 */
	public final boolean intersects(int rx, int ry, int rs) {
		int x0 = tileX + offsetX < rx ? rx : tileX + offsetX;
		int y0 = tileY + offsetY < ry ? ry : tileY + offsetY;
		int x1 = tileX + offsetX + width * 2560 < rx + rs ? tileX + offsetX
				+ width * 2560 : rx + rs;
		int y1 = tileY + offsetY + height * 2560 < ry + rs ? tileY + offsetY
				+ height * 2560 : ry + rs;

		if (x0 > x1) {
			return false;
		}
		if (y0 > y1) {
			return false;
		}
		return true;
	}

	/**
	 * Kind 11 counts only its border cells: 4x4 gives 16 - 4 = 12, and 5x4 gives 20 - 6 = 14.
	 */
	final int countFreeTiles() {
		int count = 0;
		boolean isValid;
		for (int i = 0; i < width; i++)
			for (int j = 0; j < height; j++) {
				isValid = true;
				if ((attributes[0] == 11) && (j > 0) && (j < height - 1)
						&& (i > 0) && (i < this.width - 1)) {
					isValid = false;
				}
				if (isValid) {
					count++;
				}
			}
		return count;
	}

	/**
	 * Parented blocks return tileX unchanged because it is already fixed point; standalone blocks
	 * scale by 2560 and add any link offset.
	 */
	final int getPixelX() {
		if (parentIndex >= 0)
			return tileX;
		if (linkIndex == 0) {
			return tileX * 2560;
		}
		return tileX * 2560 + GameWorld.linkData[linkIndex - 1][13];
	}

	final int getPixelY() {
		if (parentIndex >= 0)
			return tileY;
		if (linkIndex == 0) {
			return tileY * 2560;
		}
		return tileY * 2560 + GameWorld.linkData[linkIndex - 1][14];
	}

	/**
	 * For a parented block only the width is scaled, since tileX is already fixed point.
	 */
	final int getPixelRight() {
		if (parentIndex >= 0)
			return tileX + width * 2560;
		if (linkIndex == 0) {
			return (tileX + width) * 2560;
		}
		return (tileX + width) * 2560 + GameWorld.linkData[linkIndex - 1][13];
	}

	final int getPixelBottom() {
		if (parentIndex >= 0) {
			return tileY + height * 2560;
		}
		if (linkIndex == 0) {
			return (tileY + height) * 2560;
		}
		return (tileY + height) * 2560 + GameWorld.linkData[linkIndex - 1][14];
	}
}
