package game3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
	implements Runnable {

	public static int state;
	private static boolean enabled = true;
	public static long startTime = 0L;
	public static int mode = 1;
	private static int frameTick = 0;
	private static boolean redraw = true;
	private static Graphics graphics;
	private static boolean ready;
	public static String[] texts;
	private static byte[][] chunkData;
	public static int screen;
	public static int nextScreen = 101;
	private static boolean completed;
	private static boolean paused2;
	private static Image backImage;
	private static Image frameImage;
	private static Image cursorOn;
	private static Image cursorOff;
	private static Image coinImage;
	public static int flag = 0;
	private static int scrollOffset = 0;
	private static int hoverIndex = 0;
	private static int animFrame2 = 0;
	private static boolean inLobby = false;
	private static String statusText;
	private static int focusIndex2 = -1;
	private static int cameraX;
	private static int cameraY;
	private static int hintWidth = 0;
	private static int clipLeft;
	private static int clipRight;
	private static int tickerX = 0;
	private static int frameCount = 0;
	private static boolean firstRun = true;
	private static byte[][][] tileData;
	private static int[] animKey = new int[1];
	private static int animStep = 0;
	private static int animDrop = 0;
	private static int animOffsetX = 0;
	private static int animFrame;
	private static int[] cardIndexes = new int[2];
	private static boolean busy = false;
	private static boolean isPaused = false;
	private static boolean loading = false;
	public static int lastLevelCode;
	private static long lastTime = 0L;
	private static boolean debugEnabled;
	protected static int cameraX2;
	protected static int cameraY2;
	static String errorMessage2 = null;
	private static byte[] charWidth;
	public static int gameMode;
	private static byte[] eventBuffer;
	private static String[] itemNames2;
	static String[] itemNames;
	public static String[][] cardNames;
	public static byte[] itemTable;
	private static short[] cellValues;
	private static int playerLevel;
	private static short[] pairs;
	private static int boardSize;
	private static int gameMode2;
	private static int gameMode3;
	private static boolean firstPlayer;

	private static void drawSlotList()
	{
		graphics.setClip(0, 0, 240, 320);
		drawOutline(6, 55, 223, 159, 4, 7104883);
		drawPanelBox(6, 85, 223, 129, 4, 13816534, true);

		String s;

		if (gameMode2 == 1)
		{
			int i = 0;
			// i is subtracted from 211 + playerLevel to choose the title text, so the text index
			// shifts by one between the two branches.
			if(screen == 115 && (gameMode3 != 3 || !firstPlayer)) i = 4; else i = 3;

			if (!inLobby)
				s = texts[210];
			else
				s = texts[(211 + playerLevel) - i];
		}
		else
		{
			s = texts[29];
		}
		drawLabelButton(17, 64, s, 1, 1, false);
		scrollOffset = 0;
		// pairs holds four shorts per row, so row j starts at j << 2; counting stops at the first
		// row whose first entry is -1, or at boardSize / 2 rows.
		for (; scrollOffset < boardSize >> 1 && pairs[scrollOffset << 2] != -1; scrollOffset++);
		animFrame2 = hoverIndex;
		// animFrame2 walks down the list from hoverIndex; each row adds 23 pixels and each group
		// header adds 32 + 4, so rows outside 92..199 advance the position but are not drawn.
		for (int j = 0; j < scrollOffset; j++)
		{
			// A group header labelled A, B, C... is drawn before every second row, using j >> 1 as
			// the letter offset, only outside the lobby in mode 1.
			if (j % 2 == 0 && !inLobby && gameMode2 == 1)
			{
				if ((animFrame2 += 32) > 80 + charWidth[2] && animFrame2 < 199 - charWidth[2])
				{
					drawString(graphics, texts[209] + " " + (char)(65 + (j >> 1)), 34, animFrame2 + 3, 2, 1, 5);
				}
				animFrame2 += 4;
			}
			if ((animFrame2 += 23) > 92 && animFrame2 < 199)
			{
				int k = 0;

				// k swaps which card of the pair is drawn on the left, so the left column and the
				// score order follow the viewing player in mode 3.
				if (gameMode3 == 3)
				{
					if (screen == 115)
					{
						k = firstPlayer && playerLevel >= 3 ||
								playerLevel == 1 && !firstPlayer ||
								playerLevel == 2 ||
								playerLevel == 7 ? 0: 1;
					} else
					{
						k = firstPlayer && playerLevel < 6 ? 1: 0;
					}
				}
				// The selected card blinks: it is hidden for frames whose animFrame % 10 is 5..9.
				if (pairs[(j << 2) + k] != cardIndexes[0] || animFrame % 10 < 5)
				{
					drawCardFace(graphics, cellValues[pairs[(j << 2) + k]], 34, animFrame2);
					drawCardBorder(graphics, 34, animFrame2);
				}
				drawString(graphics, itemNames2[cellValues[pairs[(j << 2) + k]]], 60, animFrame2 + 3, 2, 1, 5);
				if (pairs[(j << 2) + (1 - k)] != cardIndexes[0] || animFrame % 10 < 5)
				{
					drawCardFace(graphics, cellValues[pairs[(j << 2) + (1 - k)]], 185, animFrame2);
					drawCardBorder(graphics, 185, animFrame2);
				}
				drawString(graphics, itemNames2[cellValues[pairs[(j << 2) + (1 - k)]]], 180, animFrame2 + 3, 2, 4, 5);
				if (screen == 115)
				{
					// The two scores are written in the same k-swapped order as the cards, so the
					// left score always belongs to the left card.
					drawString(graphics, new StringBuffer().append(pairs[(j << 2) + 2 + k]).append(texts[462]).append(pairs[(j << 2) + 3 - k]).toString(), 121, animFrame2 + 3, 2, 2, 5);
				} else
				{
					drawString(graphics, texts[463], 120, animFrame2 + 3, 2, 2, 5);
				}
			}
		}

		// hoverIndex drops one pixel per frame; once the list's bottom would pass y 56 it wraps
		// back to 191, giving a looping scroll. Example: 4 rows outside the lobby in mode 1 span 4
		// * 3 * 26 / 2 = 156 pixels.
		if (--hoverIndex + ((scrollOffset * (!inLobby && gameMode2 == 1 ? 3 : 2)) * 26) / 2 < 56)
			hoverIndex = 191;
	}

	private static void drawSlotGrid()
	{
		short word8 = -1;

		graphics.setClip(0, 0, 240, 320);
		drawOutline(6, 55, 223, 159, 4, 7104883);
		drawPanelBox(6, 85, 223, 129, 4, 13816534, true);
		if (gameMode2 == 4)
		{
			int i = 0;
			if(screen == 115 && (gameMode3 != 3 || !firstPlayer)) i = 4; else i = 3;
			if (!inLobby)
				drawLabelButton(17, 64, texts[210], 1, 1, false);
			else
				drawLabelButton(17, 64, texts[(211 + playerLevel) - 15 - i], 1, 1, false);
		}

		scrollOffset = 0;
		// Low levels show a fixed 28 rows in groups of four, mid levels 8 rows in pairs, and
		// higher levels count live rows from pairs up to 4.
		if(playerLevel <= 14) {
			scrollOffset = 28;
		} else if(playerLevel <= 18) {
			scrollOffset = 8;
		} else {
			for(; scrollOffset < 4 && pairs[scrollOffset << 2] != -1; scrollOffset++);
		}

		animFrame2 = hoverIndex;
		for (int j = 0; j < scrollOffset; j++)
		{
			if (j % (playerLevel > 14? 2 : 4) == 0 && ((!inLobby && (gameMode2 == 1 || gameMode2 == 4))))
			{
				if ((animFrame2 += 32) > 80 + charWidth[2] && animFrame2 < 199 - charWidth[2])
				{
					drawString(graphics, texts[209] + " " + (char)(65 + (j >> (playerLevel > 14 ? 1 : 2))), 34, animFrame2 + 3, 2, 1, 4);
				}
				animFrame2 += 4;
			}
			if ((animFrame2 += 23) > 92 && animFrame2 < 199)
			{
				// When one side of a pair is -1, word8 keeps the other side's value so the fourth
				// row of a group can show it as the group's result.
				if (cellValues[pairs[(j << 2) + 1]] == -1 || cellValues[pairs[j << 2]] == -1)
				{
					word8 = cellValues[pairs[(j << 2) + 1]] == -1 ? cellValues[pairs[j << 2]]: cellValues[pairs[(j << 2) + 1]];
				}
				// The fourth row of each group shows only the value kept in word8 with a fixed
				// label, then resets word8 so the next group starts empty.
				if (j % 4 == 3 && word8 != -1 && playerLevel < 15)
				{
					if (pairs[(j << 2) + 1] != cardIndexes[0] && pairs[j << 2] != cardIndexes[0] || animFrame % 10 < 5)
					{
						drawCardFace(graphics, word8, 34, animFrame2);
						drawCardBorder(graphics, 34, animFrame2);
					}
					drawString(graphics, texts[430], 60, animFrame2 + 3, 2, 1, 4);
					word8 = -1;
					continue;
				}
				if (pairs[j << 2] != cardIndexes[0] || animFrame % 10 < 5)
				{
					drawCardFace(graphics, cellValues[pairs[j << 2]], 34, animFrame2);
					drawCardBorder(graphics, 34, animFrame2);
				}
				drawString(graphics, itemNames2[cellValues[pairs[j << 2]]], 60, animFrame2 + 3, 2, 1, 4);
				if (pairs[(j << 2) + 1] != cardIndexes[0] || animFrame % 10 < 5)
				{
					drawCardFace(graphics, cellValues[pairs[(j << 2) + 1]], 185, animFrame2);
					drawCardBorder(graphics, 185, animFrame2);
				}
				drawString(graphics, itemNames2[cellValues[pairs[(j << 2) + 1]]], 180, animFrame2 + 3, 2, 4, 4);
				if (screen == 115)
				{
					drawString(graphics, new StringBuffer().append(pairs[(j << 2) + 2]).append(texts[462]).append(pairs[(j << 2) + 3]).toString(), 121, animFrame2 + 3, 2, 2, 4);
				} else
				{
					drawString(graphics, texts[463], 120, animFrame2 + 3, 2, 2, 4);
				}
			}
		}

		// The wrap limit depends on the level: 80 above level 14, otherwise 300, and the list
		// restarts at 161.
		if (--hoverIndex + ((scrollOffset * (!inLobby && gameMode2 == 4 ? 3 : 2)) * 26) / 2 < (playerLevel > 14? 80 : 300))
			hoverIndex = 161;
	}

	public static void refreshStatusText()
	{
		int i;
		// The index is capped at 99 because eventBuffer is read in six-byte records; slot values
		// summing past 100 would read past record 99.
		if ((i = GameState.car.slot + GameState.bonusTimer.slot - 1) > 99)
			i = 99;
		// Bytes 0 and 2 of a record differ when the event changed; the current kind is then taken
		// from byte 2 and a suffix text is appended.
		if (eventBuffer[i * 6] != eventBuffer[i * 6 + 2])
		{
			if (eventBuffer[i * 6 + 2] == 0)
			{
				focusIndex2 = 0;
				statusText = describeItem(i, focusIndex2);
			} else
			{
				focusIndex2 = 1;
				statusText = cardNames[1][eventBuffer[i * 6 + 1]];
			}
			statusText = new StringBuffer().append(statusText).append(texts[428]).toString();
		} else
		if (eventBuffer[i * 6] == 0)
		{
			focusIndex2 = 0;
			statusText = describeItem(i, focusIndex2);
		} else
		{
			focusIndex2 = 1;
			statusText = cardNames[1][eventBuffer[i * 6 + 1]];
		}
		// Byte 3 of the record is appended with a trailing apostrophe.
		statusText = new StringBuffer().append(statusText).append(" ").append(eventBuffer[i * 6 + 3]).append("'").toString();
	}

	private static String describeItem(int i, int j)
	{
		for (int k = 0; k < 21; k++)
		{
			// itemTable rows are 14 bytes wide; byte 8 of each of the 21 rows is matched against
			// the record's item id.
			if (eventBuffer[i * 6 + 1] != itemTable[0 + k * 14 + 8])
				continue;
			if (j != GameState.car.frameTableA)
				return errorMessage2;
			return new StringBuffer().append(cardNames[j][k]).append(" ").toString();
		}

		// An empty string is returned when no row matches.
		return "";
	}

	private static void drawCursor(int i, int j)
	{
		graphics.setClip(5, i, cameraX, cameraY);
		if (j == 1)
			graphics.drawImage(cursorOn, 5, i, 0);
		else
			graphics.drawImage(cursorOff, 5, i, 0);
	}

	private static void drawBackground(boolean flag, boolean flag1)
	{
		graphics.setClip(0, 0, 240, 320);
		if (!flag && busy && !isPaused)
		{
			drawTiles(cameraX2, cameraY2);
			renderWorld();
		}
		if (flag1 && frameImage != null)
		{
			graphics.setClip(0, 0, 240, 320);
			// The overlay image is repeated every two pixels down the full 320-pixel height.
			for (int i = 0; i < 320; i += 2)
				graphics.drawImage(frameImage, 0, i, 0);

		}
	}

	private static void drawDialog(String sz, boolean showYes, boolean showNo)
	{
		int i = 0;
		int j = 0;
		if (screen == 3 || screen == 124 && busy || screen == 121 && busy)
			i = 1;
		Car.current.setFrame(i, false);
		Car.current.sprite.draw(graphics, 0, 0, false, false, Car.current.frameIndex, 0);
		graphics.setClip(0, 0, 240, 320);
		// Long text is right-aligned at x 238; shorter text is left-aligned at x 5.
		if (146 + countLines(sz = sz.trim(), 0) / 2 > 238)
			drawString(graphics, sz, 238, 5, 0, 4, 0);
		else
			drawString(graphics, sz, 5, 5, 0, 1, 0);
		// j selects an alternate button frame set, offset by 3, on the same screens that used
		// sprite frame 1 above.
		j = screen != 3 && (screen != 124 || !busy) ? 0: 3;
		if (showYes)
		{
			Car.current.sprite.drawFrame(graphics, j + 8, 0, 0, 301, 0, 0);
			sz = null;
			String s;
			if (screen == 1)
				s = texts[566];
			else
				s = texts[screen == 120 ? 21 : 279];
			drawString(graphics, s, 213, 319, 1, 10, 3);
		}
		if (showNo)
		{
			Car.current.sprite.drawFrame(graphics, j + 7, 0, 0, 301, 0, 0);
			sz = null;
			String s1;
			if (screen == 1)
				s1 = texts[565];
			else
				s1 = texts[screen == 120 ? 21 : 278];
			drawString(graphics, s1, 27, 319, 1, 10, 3);
		}
	}

	private static void drawTitleBar(String placeholder, int y, int background)
	{
		graphics.setClip(0, 0, 240, 320);
		clipLeft = 0;
		clipRight = 238;
		graphics.setColor(background);
		graphics.fillRect(0, y, 240, 15);

		hintWidth = drawString(graphics, placeholder, tickerX, y + 7, 2, 17, 3);
		// Scroll the text left and restart at the right edge once it has left the bar.
		if ((tickerX -= 3) + hintWidth < 0)
		{
			tickerX = clipRight;
			debugEnabled = true;
		}
	}

	private static int drawTextBlock(String text, int x, int y, int lineHeight,
		int align, int style, int maxLines) {
	return drawTextBlockStyled(text, x, y, lineHeight, align, style, maxLines,
		false, false);
}

private static int drawTextBlockStyled(String text, int x, int y,
		int lineHeight, int align, int style, int maxLines, boolean highlightFirst,
		boolean fullLineHeight) {
		int textWidth = measureText(text);
		int textLeft = x;
		if ((align & 0x4) != 0)
		{
			textLeft -= textWidth;
		} else if ((align & 0x2) != 0)
		{
		textLeft -= textWidth >> 1;
		}
		// Text never starts left of x 17, and fitText wraps it so it ends by x 223.
		if (textLeft < 17)
			textLeft = 17;
		text = fitText(text, textLeft, 223);
		int lineStep = lineHeight;
		if (!fullLineHeight)
		{
		// Without fullLineHeight the step is four thirds of lineHeight; for example 9 becomes 12.
		lineStep = (lineStep << 2) / 3;
		}
		if (text == null)
			return 0;
		int textEnd = text.length();
		int lineStart = 0;
		int lineCount = 0;
		int hintLineIndex = 0;
		// Lines are separated by '^'.
		for (; lineStart < textEnd; lineCount++)
		{
			int lineEnd;
			if ((lineEnd = text.indexOf('^', lineStart)) == -1)
				lineEnd = textEnd;
			// Lines above or below the screen are skipped but still advance y, so the line count
			// stays correct.
			if (y > 0 && y < 320)
			{
				String line = text.substring(lineStart, lineEnd);
				if (screen == 119 || screen == 121 || screen == 113 || screen == -1)
				{
					// On these screens the second highlighted line gets an application property
					// value appended.
					if (hintLineIndex == 1 && screen != 121 && line != null &&
							!line.equals("") && line.trim().charAt(0) == '-')
					{
						line = new StringBuffer().append(line).append(" ").append(((MIDlet) AppContext.instance).getAppProperty(texts[492])).toString();
					}
					graphics.setColor(0xffffff);
					// A leading '-' marks a highlighted line.
					if (line.length() != 0 && line.charAt(0) == '-')
					{
						graphics.setColor(0xffff00);
						line = line.substring(1, line.length());
					}
				}
				if (screen == 119 || screen == 121 || screen == 113 || screen == -1)
				{
					// Scrolling text screens draw only inside the band from y 89 to the panel
					// bottom less two font heights.
					if (y < 89 || y > 247 - (charWidth[2] << 1))
					{
						;
					} else
					{
						if (screen == 119 || screen == 113)
						{
						drawString(graphics, line, x, y, 2, 2, 5);
						} else if (screen == -1)
						{
						drawString(graphics, line, x, y, 2, 1, 5);
						} else
						{
						drawString(graphics, line, x, y, 2, 1, 5);
						}
					}
				} else
				{
					byte style1 = 2;
					if (completed && paused2 || screen != 113)
						;
					else
						style1 = 1;
					if (maxLines == -1)
						drawString(graphics, line, x, y, style1, align, style);
					else
					if (y >= frameCount && y <= frameCount + lineStep * (maxLines - 1))
						drawString(graphics, line, x, y, style1, align, style);
				}
			}
			if (screen == 119 || screen == 121 || screen == 113 || screen == -1)
			{
				String s = text.substring(lineStart, lineEnd);
				if (s != null && !s.equals("") && s.trim().charAt(0) == '-')
					hintLineIndex++;
			}
			y += lineStep;
			lineStart = lineEnd + 1;
		}

		return lineCount;
	}

	private static String fitText(String text, int wrapStart, int wrapWidth)
	{
		if (wrapStart + measureText(text) > 223)
		{
			text = wrapText(text, 223 - wrapStart);
		}
		return text;
	}

	private static int measureText(String text)
	{
		int i = 0;
		int j = 0;
		int k = 0;
		// Without '^' the width of the whole string is returned; otherwise the widest segment is.
		if (text.indexOf('^') == -1)
			return countLines(text, 2);
		for (; i < text.length(); i++)
		{
			// The last character also closes a segment, so the final segment is measured; it is
			// measured without its last character.
			if (text.charAt(i) != '^' && i != text.length() - 1)
				continue;
			String s = "";
			if (j < i)
				s = text.substring(j, i);
			int l = countLines(s, 2);
			if (k < l)
				k = l;
			j = i + 1;
		}

		return k;
	}

	private static String wrapText(String sz, int wrapWidth)
	{
		int start = 0;
		int end = 1;
		String txt = "";
		// Turn single '^' breaks into spaces before wrapping again.
		for (int k = 0; k < sz.length();)
			if (k != 0 && k != sz.length() - 1 && sz.charAt(k - 1) != '^' && sz.charAt(k) == '^' && sz.charAt(k + 1) != '^')
			{
				String sz1 = sz.substring(0, k);
				String sz2 = sz.substring(k + 1, sz.length());
				String sz3 = "";
				if (sz.charAt(k - 1) != ' ' && sz.charAt(k + 1) != ' ')
				{
					sz3 = " ";
					k++;
				}
				sz = new StringBuffer().append(sz1).append(sz3).append(sz2).toString();
			} else
			{
				k++;
			}

		do
		{
			// end grows until the segment reaches wrapWidth or hits a '^', then backs up to the
			// last space so words are not split.
			if (countLines(sz.substring(start, end), 2) < wrapWidth && sz.charAt(end) != '^')
			{
				end++;
			} else
			{
				if (sz.charAt(end) != '^')
				{
					if (sz.charAt(end) == ' ')
						end--;
					// The loop stops backing up once the segment has no more spaces, so a single
					// long word is broken where it stands.
					for (; end >= 0 && sz.charAt(end) != ' ' && sz.substring(start, end).indexOf(' ') != -1; end--);
				}
				txt = new StringBuffer().append(txt).append(sz.substring(start, end)).append("^").toString();
				start = end + 1;
				end = start + 1;
			}
		} while (end < sz.length());

		int l = sz.length();
		txt = new StringBuffer().append(txt).append(sz.substring(start, l)).toString();
		return txt;
	}

	private static void drawResultScreen()
	{
		// Nothing is drawn before the first tick.
		if (frameTick == 0)
			return;
		fillScreen(5133);
		drawOutline(19, 69, 199, 157, 4, 7104883);
		drawPanelBox(19, 69, 199, 157, 4, 13816534, true);
		Car.current.sprite.drawFrame(graphics, 31, 0, 45, 82, 0, 0);

		drawString(graphics, texts[251], 120, 82 + charWidth[1] / 2 - 2, 1, 2, 1);

		int k = animKey[0];
		String txt = wrapText(texts[k + 319], 191);
		// The text is shifted down 9 pixels for each line under three, so short texts sit lower in
		// the panel.
		drawTextBlock(txt, 120, 160 + (3 - countSegments(txt)) * 9, 9, 2, 5, -1);

		if (flag < 1 && mode == 10)
			drawString(graphics, cardNames[0][10], 120, 204, 2, 2, 5);
		else
		if (gameMode == 2)
			drawString(graphics, texts[111], 120, 204, 2, 2, 5);
		else
		if (gameMode == 6)
			drawString(graphics, texts[109 + GameState.levelNo], 120, 204, 2, 2, 5);
		else
		if (frameTick < 7)
		{
			if (itemNames[0] != null)
				drawString(graphics, new StringBuffer().append(itemNames[0]).append(" ").append(texts[429]).append(" ").append(itemNames[1]).toString(), 120, 204, 2, 2, 5);
		} else
		{
			// After tick 7 a new name is shown every 3 ticks, up to index 10.
			if ((frameTick - 7) / 3 < 11)
				drawString(graphics, cardNames[0][(frameTick - 7) / 3], 120, 204, 2, 2, 5);
		}

		byte barX = 65;
		int barY = 220;
		byte barWidth = 109;
		drawProgressBar(barX, barY, barWidth, frameTick, 38);
		if (tileData == null || k >= tileData.length || tileData[k] == null)
			return;
		if (countSegments(txt) <= 4)
		{
			// Sprite positions are scaled from a 176x220 layout to 240x320, with y offset by 33
			// before scaling and by 5 after.
			for (int i = 0; i < tileData[k].length; i++)
				Sprite.sprites[tileData[k][i][0]].draw(graphics, tileData[k][i][3] * 240 / 176, (readShort(tileData[k][i], 4) - 33) * 320 / 220 + 5, tileData[k][i][6] == 1, false, readShort(tileData[k][i], 1), tileData[k][i][7]);

		}
	}

	private static void drawProgressBar(int x, int y, int w, int value,
		int max) {
	graphics.setClip(0, 0, 240, 320);
	if (firstRun) {
		graphics.setColor(0x172056);
		graphics.fillRect(x, y + 2, w, 1 + (firstRun ? 1 : 0));
		graphics.setColor(0xff7700);
		if (value > max)
			value = max;
		// value is capped at max so the fill never exceeds the bar width; max must not be zero.
		graphics.fillRect(x, y + 2, (value * w) / max, 1 + (firstRun ? 1 : 0));
		graphics.setColor(0xcccccc);
		graphics.drawRect(x - 2, y, w + 3, 4 + (firstRun ? 1 : 0));
	} else {
		graphics.setColor(0xffffff);
		graphics.fillRect(x, y, w, 4);
		graphics.setColor(0x0);
		graphics.drawRect(x, y, w - 1, 3);
		graphics.setColor(0xff7700);
		if (value > max)
			value = max;
		graphics.fillRect(x + 1, y + 1, ((value * w) / max) - 2, 2);
	}
}
private static void drawLabelButton(int x, int y, String text, int align,
		int fontIndex, boolean centered) {
	graphics.setClip(0, 0, 240, 320);
	if (centered) {
		Car.current.sprite.drawFrame(graphics, 16, 1, x, y, 0, 0);
		Car.current.sprite.drawFrame(graphics, 14, 0, x + 40, y + 2, 0, 0);
	} else {
		Car.current.sprite.drawFrame(graphics, 31, 0, x + 28, y + 1, 0, 0);
	}
	drawString(graphics, text, 120, y + (align == 2 ? 6 : 4), align, 2,
			fontIndex);
}

private static void drawSlideMessage(String text) {
	graphics.setClip(0, 54, 240, 43);
	// For 23 steps, two lines sweep in from opposite sides at 36 pixels per step; after that one
	// line slides off to the right at 120 pixels per step.
	if (animStep < 23) {
		graphics.setColor(0xffffff);
		graphics.drawLine(0, 54 + animDrop, animStep * 36, 54 + animDrop);
		graphics.drawLine(240 - animStep * 36, 95 - animDrop, 240,
				95 - animDrop);
	} else {
		graphics.setColor(0xffffff);
		graphics.drawLine(animOffsetX, 54 + animDrop, 240, 54 + animDrop);
	}
	if (animStep > 6) {
		if (GameState.phase == 0 && GameState.stage >= 3 && GameState.stage <= 8 && GameCanvas.lastLevelCode != 99
				&& animStep == 7) {
			playSound2(3);
		}

		graphics.setColor(0xff6c0c);
		graphics.fillRect(0, 55 + animDrop, 240, 40 - (animDrop << 1));
		graphics.setClip(0, 26, 240, 320);
		int i = 216 - coinImage.getWidth();
		if (animStep < 17)
			graphics.drawImage(coinImage, i, 46, 0);
		if (animStep < 18)
			drawString(graphics, text, i >> 1, 75, 0, 18, 0);
		// From steps 18 to 22 the band shrinks 4 pixels from each edge per step, closing it after
		// the text is hidden.
		if (animStep > 17 && animStep < 23)
			animDrop += 4;
		if (animStep > 22)
			animOffsetX += 120;
	}
	animStep++;
}
}
