package game4;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sheet of animations, drawn as flat boxes, that also draws text. Engine.getSheet loads
 * sheet id from the resource "a" + id, laid out as (all values little-endian):
 *
 * <pre>
 * u8 colour count, then that many u24 RGB colours (the palettes setLayer picks, 0 first)
 * u8 animation count, then per animation: u8 step count, then 12 bytes per step:
 *    u8 ticks, s8 box x, s8 box y, u8 box width, u8 box height (the box relative to the draw
 *    position), s8 anchor x, s8 anchor y (moved onto the draw position), s16 dx, s16 dy (the
 *    offset reached at the end of the step, counted from the start of the animation), u8 frame
 *    offset (the entry of Hero's frame tables the step uses)
 * </pre>
 *
 * Text is drawn with the small system font in the palette colour, one line every 14 pixels; a
 * '%' and a digit n stand for the value applyValue gave slot n.
 */
final class Camera {
	/** Alpha used while render flag 8 is set. */
	short tint = 255;
	/** Pixels from one text line to the next. */
	static int lineSpacing = 14;
	private static final short[] values = new short[10];
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private final int[] colors;
	// Per animation, ten values per step: ticks, box x, y, w, h, anchor x, y, dx, dy, offset.
	final short[][] steps;
	private int layer;

	Camera(byte[] data) {
		int p = 0;
		colors = new int[data[p++] & 0xFF];
		for (int i = 0; i < colors.length; i++, p += 3)
			colors[i] = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF) << 16;
		steps = new short[data[p++] & 0xFF][];
		for (int a = 0; a < steps.length; a++) {
			short[] s = steps[a] = new short[(data[p++] & 0xFF) * 10];
			// Each step keeps ten shorts but reads twelve bytes, because dx and dy take two bytes
			// each.
			for (int i = 0; i < s.length; i += 10, p += 12) {
				s[i] = (short) (data[p] & 0xFF);
				// Signed fields keep the byte's own sign, and the unsigned ones are masked. A byte
				// of 0xFF reads as -1 here and as 255 in a masked field.
				s[i + 1] = data[p + 1];
				s[i + 2] = data[p + 2];
				s[i + 3] = (short) (data[p + 3] & 0xFF);
				s[i + 4] = (short) (data[p + 4] & 0xFF);
				s[i + 5] = data[p + 5];
				s[i + 6] = data[p + 6];
				// The low byte is masked and the high byte keeps its sign, so the pair reads as an
				// s16: bytes 0x00, 0xFF give -256.
				s[i + 7] = (short) ((data[p + 7] & 0xFF) | data[p + 8] << 8);
				s[i + 8] = (short) ((data[p + 9] & 0xFF) | data[p + 10] << 8);
				s[i + 9] = (short) (data[p + 11] & 0xFF);
			}
		}
	}

	final void setLayer(int layer) {
		this.layer = layer;
	}

	private int value(int anim, int step, int field) {
		return steps[anim][step * 10 + field];
	}

	final int frameCount(int anim) {
		return steps[anim].length / 10;
	}

	final int frameTicks(int anim, int step) {
		return value(anim, step, 0);
	}

	/** Ticks of the whole animation. */
	final int frameDuration(int anim) {
		int ticks = 0;
		for (int s = 0; s < frameCount(anim); s++)
			ticks += frameTicks(anim, s);
		return ticks;
	}

	final int frameOffset(int anim, int step) {
		return value(anim, step, 9);
	}

	final int frameDx(int anim, int step) {
		return value(anim, step, 7);
	}

	final int frameDy(int anim, int step) {
		return value(anim, step, 8);
	}

	final int getAnchorX(int anim, int step) {
		return value(anim, step, 5);
	}

	final int getAnchorY(int anim, int step) {
		return value(anim, step, 6);
	}

	/**
	 * The box drawn at x, y as left, top, right, bottom; flag 1 mirrors it around x, flag 2
	 * around y.
	 */
	final void getBounds(int[] rect, int anim, int step, int x, int y, int flags) {
		int left = value(anim, step, 1) - getAnchorX(anim, step);
		int top = value(anim, step, 2) - getAnchorY(anim, step);
		int w = value(anim, step, 3);
		int h = value(anim, step, 4);
		if ((flags & 1) != 0)
			left = -left - w;
		if ((flags & 2) != 0)
			top = -top - h;
		rect[0] = x + left;
		rect[1] = y + top;
		rect[2] = x + left + w;
		rect[3] = y + top + h;
	}

	/**
	 * A box in the palette colour, with a darker edge and a mark on its front top corner (the
	 * right one unless mirrored); flag 8 draws it with the tint as alpha.
	 */
	final void drawFrame(Graphics g, int anim, int step, int x, int y, int flags) {
		int[] r = new int[4];
		getBounds(r, anim, step, x, y, flags);
		// A layer past the palette falls back to colour 0.
		int color = colors[layer < colors.length ? layer : 0];
		int alpha = (flags & 8) != 0 ? tint : 255;
		int w = r[2] - r[0], h = r[3] - r[1];
		Engine.fillRect(g, r[0], r[1], w, h, color, alpha);
		// This halves each channel. The mask clears the bit each byte shifts into the channel
		// below, so 0xA0A0A0 becomes 0x505050.
		int dark = (color >> 1) & 0x7F7F7F;
		if (alpha == 255 && w > 2 && h > 2) {
			g.setColor(dark);
			g.drawRect(r[0], r[1], w - 1, h - 1);
		}
		if (w >= 12 && h >= 12)
			Engine.fillRect(g, (flags & 1) != 0 ? r[0] + 2 : r[2] - 6, r[1] + 2, 4, 4, dark, alpha);
	}

	/** Draws the first step of animation part. */
	final void drawPart(Graphics g, int part, int x, int y, int flags) {
		drawFrame(g, part, 0, x, y, flags);
	}

	static void applyValue(short value, int slot) {
		values[slot] = value;
	}

	/** Length of the text, up to its first NUL byte. */
	static int textLength(byte[] data) {
		int n = 0;
		while (n < data.length && data[n] != 0)
			n++;
		return n;
	}

	/** Bytes from..to (inclusive) as text, with the %n slots filled in. */
	private static String text(byte[] data, int from, int to) {
		StringBuffer b = new StringBuffer();
		for (int i = from; i <= to && i < data.length && data[i] != 0; i++) {
			char c = (char) (data[i] & 0xFF);
			// Only a digit inside from..to completes a slot. A '%' that is last in range or stands
			// before a non-digit is drawn as is. With slot 3 at 250, "%3" draws "250".
			if (c == '%' && i < to && data[i + 1] >= '0' && data[i + 1] <= '9')
				b.append(values[data[++i] - '0']);
			else
				b.append(c);
		}
		return b.toString();
	}

	/** Number of lines the text from..to holds, split at separator. */
	static int measureText(byte[] data, int from, int to, char separator, int spacing) {
		String t = text(data, from, to);
		int lines = 1;
		for (int i = 0; i < t.length(); i++)
			if (t.charAt(i) == separator)
				lines++;
		return lines;
	}

	/** Lines of the text, broken at '\n' and wrapped at word ends to width pixels (0: no wrap). */
	private static String[] lines(String t, int width) {
		java.util.Vector v = new java.util.Vector();
		int start = 0;
		// Because of <=, an empty text or one ending in '\n' still yields a last empty line:
		// "ab\n" gives "ab" and "".
		while (start <= t.length()) {
			int end = t.indexOf('\n', start);
			if (end < 0)
				end = t.length();
			int cut = end;
			// A line always keeps at least one character, even one wider than width, so the loop
			// cannot stall on an empty line.
			while (width > 0 && cut > start + 1 && font.substringWidth(t, start, cut - start) > width) {
				int space = t.lastIndexOf(' ', cut - 1);
				cut = space > start ? space : cut - 1;
			}
			v.addElement(t.substring(start, cut));
			// After a wrap the space at the cut is dropped; after a line end the '\n' is skipped.
			// Past the last line, start becomes length + 1 and the loop ends.
			start = cut < end ? cut + (t.charAt(cut) == ' ' ? 1 : 0) : end + 1;
		}
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}

	/** Number of lines the text from..to takes when wrapped to width pixels. */
	final int measureWrapped(byte[] data, int from, int to, int width, int spacing) {
		return lines(text(data, from, to), width).length;
	}

	/** Width in pixels of the widest line of the text. */
	final int textWidth(byte[] data) {
		String[] l = lines(text(data, 0, data.length - 1), 0);
		int w = 0;
		for (int i = 0; i < l.length; i++)
			w = Math.max(w, font.stringWidth(l[i]));
		return w;
	}

	final void drawData(Graphics g, byte[] data, int x, int y, int flags) {
		drawDataRepeated(g, data, x, y, flags, 0, 0, -1);
	}

	/**
	 * Draws count lines (-1: all) from line first of the text wrapped to width pixels (0: no
	 * wrap). Flag 0x01 centres the text on x, 0x08 ends it at x, 0x02 centres it on y, 0x20 ends it
	 * at y.
	 */
	final void drawDataRepeated(Graphics g, byte[] data, int x, int y, int flags, int width, int first, int count) {
		String[] l = lines(text(data, 0, data.length - 1), width);
		// A first past the last line makes n zero or less, and nothing is drawn.
		int n = count < 0 ? l.length - first : Math.min(count, l.length - first);
		int h = n * lineSpacing;
		// Vertical placement moves the whole block: three lines take 42 pixels, so centring lifts
		// y by 21.
		if ((flags & 0x02) != 0)
			y -= h >> 1;
		else if ((flags & 0x20) != 0)
			y -= h;
		g.setFont(font);
		g.setColor(colors[layer < colors.length ? layer : 0]);
		for (int i = 0; i < n; i++) {
			String s = l[first + i];
			int w = font.stringWidth(s);
			int left = (flags & 0x01) != 0 ? x - (w >> 1) : (flags & 0x08) != 0 ? x - w : x;
			g.drawString(s, left, y + i * lineSpacing, Graphics.TOP | Graphics.LEFT);
		}
	}
}
