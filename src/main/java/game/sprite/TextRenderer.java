package game.sprite;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite and bitmap font. A sprite is made of parts (flat boxes or small bitmaps), frames
 * (parts placed around the drawing point) and sequences (frames with durations, in ticks of about
 * 50 ms; 0 holds the frame). Palettes recolour the parts: a part names a colour index, the current
 * palette gives the colour. As a font, part c - 32 is the glyph of character c.
 *
 * GameWorld reads every sprite from the text resource /bb/sprites.txt, one directive a line, '#'
 * starting a comment:
 *
 * <pre>
 * sprite SLOT [ANCHOR [SCALE]]   starts sprite SLOT; ANCHOR tl (default), tc or c places the parts
 *                                whose offset is not given (top-left, top-centre or centre at the
 *                                drawing point); SCALE multiplies sizes and offsets (default 1)
 * copy SLOT                      takes the parts, frames, sequences and palettes of an earlier sprite
 * pal RRGGBB RRGGBB ...          adds a palette: colour 0, 1, 2 ...
 * box W H COLOUR [DX DY]         adds a flat box part
 * bits COLOUR DX DY ROW ...      adds a bitmap part; ROW characters: '.' clear, '#' COLOUR, a digit
 *                                that colour index; all rows the same length
 * glyph CHAR ROW ...             bitmap part CHAR - 32 in colour 1 (fonts); CHAR "sp" is the space
 * at N                           the next part gets index N (parts between stay empty)
 * frame PART DX DY [PART DX DY ...]   adds a frame; the offsets add to the parts' own
 * seq FRAME[:TICKS] ...          adds a sequence
 * </pre>
 *
 * Without frame lines each part is a frame of its own; without seq lines each frame is a sequence of
 * its own. An empty part (a zero size) draws nothing but still marks a point (collidesAt).
 */
final class TextRenderer {

	/** Width of the text last measured. */
	static int textWidth;

	/** Extra spacing between characters, in pixels (-1 packs a text that is too wide). */
	static byte letterSpacing;

	/** Where the drawing calls without a Graphics draw. */
	static Graphics graphics;

	/** Per sequence: frame, ticks, frame, ticks ... */
	byte[][] sequences;

	/** Per frame: part, dx, dy, part, dx, dy ... */
	private short[][] frames;

	/**
	 * Per part: width in unscaled pixels; 0 makes the part empty, so it draws nothing but still
	 * counts in bounds and collidesAt.
	 */
	private short[] partW;

	private short[] partH;

	/**
	 * Per part: x of its top-left relative to the drawing point, before scale; a frame's own dx
	 * adds to it.
	 */
	private short[] partX;

	private short[] partY;

	/**
	 * Per part: palette index of a box's colour; bitmap parts carry their indexes in partBits.
	 */
	private byte[] partColor;

	/** Per part: null for a box, else W * H colour indexes (-1 clear). */
	private byte[][] partBits;

	/**
	 * Per palette: RGB by colour index; the constructor's single white palette stays when no pal
	 * line is given.
	 */
	private int[][] palettes;

	/**
	 * Not checked by setColor; an out-of-range value falls back to palette 0 when drawing.
	 */
	private int palette;

	/**
	 * Multiplies sizes and offsets at draw time; part data stays unscaled.
	 */
	private int scale = 1;

	/** Bitmap parts as images, built on first use per palette. */
	private Image[][] images;

	TextRenderer() {
		palettes = new int[][] { { 0xFFFFFF } };
		// The four share one empty array until finish gives each its own.
		partW = partH = partX = partY = new short[0];
		partColor = new byte[0];
		partBits = new byte[0][];
		frames = new short[0][];
		sequences = new byte[0][];
		images = new Image[0][];
	}

	// ---------------------------------------------------------------------------------- loading

	/** Reads every sprite of a resource in the format above into slots 0 .. slots - 1. */
	static TextRenderer[] load(String name, int slots) throws Exception {
		TextRenderer[] out = new TextRenderer[slots];
		String[] lines = GameWorld.readLines(name);
		TextRenderer cur = null;
		Vector parts = null;
		Vector frameList = null;
		Vector seqList = null;
		Vector palList = null;
		int anchor = 0;
		// The pass at l == lines.length feeds a bare "sprite", which finishes the last sprite and
		// then stops.
		for (int l = 0; l <= lines.length; l++) {
			String[] t = l < lines.length ? GameWorld.split(lines[l]) : new String[] { "sprite" };
			if (t.length == 0) {
				continue;
			}
			String op = t[0];
			if (op.equals("sprite")) {
				if (cur != null) {
					// Parts, frames and sequences gathered so far belong to the previous sprite
					// and must become arrays before the lists are replaced.
					cur.finish(parts, frameList, seqList, palList);
				}
				// A "sprite" line without a slot also ends reading; any lines after it are
				// skipped.
				if (t.length < 2) {
					break;
				}
				cur = new TextRenderer();
				// SLOT must be below slots, or the array store throws.
				out[Integer.parseInt(t[1])] = cur;
				// Any ANCHOR other than "c" or "tc" means top-left.
				anchor = t.length > 2 ? (t[2].equals("c") ? 2 : t[2].equals("tc") ? 1 : 0) : 0;
				cur.scale = t.length > 3 ? Integer.parseInt(t[3]) : 1;
				parts = new Vector();
				frameList = new Vector();
				seqList = new Vector();
				palList = new Vector();
			} else if (op.equals("copy")) {
				// The source must be an earlier slot. Its inner arrays are shared, not copied, and
				// copied frames keep the source's part numbers, which hold only if copy precedes
				// any part line.
				TextRenderer src = out[Integer.parseInt(t[1])];
				for (int i = 0; i < src.partW.length; i++) {
					parts.addElement(new Object[] {
							new short[] { src.partW[i], src.partH[i], src.partX[i], src.partY[i], src.partColor[i] },
							src.partBits[i] });
				}
				for (int i = 0; i < src.frames.length; i++) {
					frameList.addElement(src.frames[i]);
				}
				for (int i = 0; i < src.sequences.length; i++) {
					seqList.addElement(src.sequences[i]);
				}
				for (int i = 0; i < src.palettes.length; i++) {
					palList.addElement(src.palettes[i]);
				}
			} else if (op.equals("pal")) {
				int[] p = new int[t.length - 1];
				for (int i = 1; i < t.length; i++) {
					// Parsed as long so eight hex digits up to FFFFFFFF fit before the cast;
					// "FF8000" gives 0xFF8000.
					p[i - 1] = (int) Long.parseLong(t[i], 16);
				}
				palList.addElement(p);
			} else if (op.equals("at")) {
				int n = Integer.parseInt(t[1]);
				// Only pads with empty parts; an N at or below the current count changes nothing.
				while (parts.size() < n) {
					parts.addElement(new Object[] { new short[5], null });
				}
			} else if (op.equals("box")) {
				int w = Integer.parseInt(t[1]);
				int h = Integer.parseInt(t[2]);
				// Offsets count only when both DX and DY are given; otherwise the anchor places
				// the box. Anchor c, box 10 6 gives dx -5, dy -3.
				int dx = t.length > 5 ? Integer.parseInt(t[4]) : anchorX(anchor, w);
				int dy = t.length > 5 ? Integer.parseInt(t[5]) : anchorY(anchor, h);
				parts.addElement(new Object[] {
						new short[] { (short) w, (short) h, (short) dx, (short) dy, (short) Integer.parseInt(t[3]) }, null });
			} else if (op.equals("bits") || op.equals("glyph")) {
				boolean glyph = op.equals("glyph");
				int first = glyph ? 2 : 4;
				int color = glyph ? 1 : Integer.parseInt(t[1]);
				// The first row sets the width; shorter rows pad with '.', longer rows are cut. No
				// rows gives an empty 0 by 0 part.
				int w = t.length > first ? t[first].length() : 0;
				int h = t.length - first;
				byte[] bits = new byte[w * h];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						char c = x < t[first + y].length() ? t[first + y].charAt(x) : '.';
						// '.' becomes -1 (clear), '#' the line's colour, a digit its own index
						// ('3' gives 3).
						bits[y * w + x] = (byte) (c == '.' ? -1 : c == '#' ? color : c - '0');
					}
				}
				// Glyphs always sit at offset 0, 0, whatever the anchor.
				int dx = glyph ? 0 : Integer.parseInt(t[2]);
				int dy = glyph ? 0 : Integer.parseInt(t[3]);
				Object[] part = new Object[] { new short[] { (short) w, (short) h, (short) dx, (short) dy, (short) color }, bits };
				if (glyph) {
					// "sp" stands for the space, which cannot appear as a token; 'A' (65) lands at
					// part 33. Gaps fill with empty parts and a glyph replaces whatever held its
					// index.
					int index = (t[1].equals("sp") ? ' ' : t[1].charAt(0)) - 32;
					while (parts.size() <= index) {
						parts.addElement(new Object[] { new short[5], null });
					}
					parts.setElementAt(part, index);
				} else {
					parts.addElement(part);
				}
			} else if (op.equals("frame")) {
				// Read as part, dx, dy triples; an incomplete last triple is ignored when drawing.
				short[] f = new short[t.length - 1];
				for (int i = 1; i < t.length; i++) {
					f[i - 1] = (short) Integer.parseInt(t[i]);
				}
				frameList.addElement(f);
			} else if (op.equals("seq")) {
				// Two bytes per step, frame then ticks; a step with no ":TICKS" gets 0, which
				// holds the frame.
				byte[] s = new byte[(t.length - 1) * 2];
				for (int i = 1; i < t.length; i++) {
					int colon = t[i].indexOf(':');
					s[(i - 1) * 2] = (byte) Integer.parseInt(colon < 0 ? t[i] : t[i].substring(0, colon));
					s[(i - 1) * 2 + 1] = (byte) (colon < 0 ? 0 : Integer.parseInt(t[i].substring(colon + 1)));
				}
				seqList.addElement(s);
			} else {
				// Any unknown directive aborts the whole load, naming the 1-based line.
				throw new Exception(name + " line " + (l + 1) + ": " + op);
			}
		}
		return out;
	}

	private static int anchorX(int anchor, int w) {
		// Both tc and c centre horizontally; an odd width rounds down, so w = 7 gives -3.
		return anchor == 0 ? 0 : -(w >> 1);
	}

	private static int anchorY(int anchor, int h) {
		// Only c centres vertically.
		return anchor == 2 ? -(h >> 1) : 0;
	}

	private void finish(Vector parts, Vector frameList, Vector seqList, Vector palList) {
		int n = parts.size();
		partW = new short[n];
		partH = new short[n];
		partX = new short[n];
		partY = new short[n];
		partColor = new byte[n];
		partBits = new byte[n][];
		// Cached images are dropped whenever parts are rebuilt, so none outlives its part data.
		images = new Image[n][];
		for (int i = 0; i < n; i++) {
			Object[] p = (Object[]) parts.elementAt(i);
			short[] v = (short[]) p[0];
			partW[i] = v[0];
			partH[i] = v[1];
			partX[i] = v[2];
			partY[i] = v[3];
			partColor[i] = (byte) v[4];
			partBits[i] = (byte[]) p[1];
		}
		if (frameList.isEmpty()) {
			for (int i = 0; i < n; i++) {
				frameList.addElement(new short[] { (short) i, 0, 0 });
			}
		}
		frames = new short[frameList.size()][];
		frameList.copyInto(frames);
		if (seqList.isEmpty()) {
			for (int i = 0; i < frames.length; i++) {
				seqList.addElement(new byte[] { (byte) i, 0 });
			}
		}
		sequences = new byte[seqList.size()][];
		seqList.copyInto(sequences);
		// With no pal lines the constructor's white palette remains.
		if (!palList.isEmpty()) {
			palettes = new int[palList.size()][];
			palList.copyInto(palettes);
		}
	}

	// ---------------------------------------------------------------------------------- frames

	/** Width of frame's bounding box, in pixels. */
	final int width(int frame) {
		// scratch is static and shared by every instance; read the result before the next bounds
		// call.
		getBounds(scratch, frame, -1);
		return scratch[2];
	}

	final int height(int frame) {
		getBounds(scratch, frame, -1);
		return scratch[3];
	}

	private static int[] scratch = new int[4];

	final int frameCount(int seq) {
		if (seq < 0 || seq >= sequences.length) {
			return 0;
		}
		// Two bytes per step, so a 6-byte sequence has 3 frames.
		return sequences[seq].length >> 1;
	}

	final int frameDuration(int seq, int index) {
		if (seq < 0 || seq >= sequences.length || index < 0 || index >= sequences[seq].length >> 1) {
			return 0;
		}
		return sequences[seq][index * 2 + 1];
	}

	private int frameOf(int seq, int index) {
		if (seq < 0 || seq >= sequences.length || index < 0 || index >= sequences[seq].length >> 1) {
			return -1;
		}
		return sequences[seq][index * 2];
	}

	/** Chooses the palette (out of range: palette 0). */
	final void setColor(int p) {
		palette = p;
	}

	final int color() {
		return palette;
	}

	/** Forgets the last measure; the palette stays. */
	final void reset() {
		// textWidth is static, so this clears it for every instance.
		textWidth = 0;
	}

	/** Draws frame index of sequence seq. Flags: 1 mirrors left-right, 2 upside down. */
	final void drawFrame(Graphics g, int seq, int index, int x, int y, int flags) {
		drawFrame(g, frameOf(seq, index), x, y, flags);
	}

	final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		if (g == null || frame < 0 || frame >= frames.length) {
			return;
		}
		short[] f = frames[frame];
		for (int i = 0; i + 2 < f.length; i += 3) {
			drawPartAt(g, f[i], f[i + 1], f[i + 2], x, y, flags);
		}
	}

	/** Draws on {@link #graphics}. */
	final void drawFrame(int frame, int x, int y, int flags) {
		drawFrame(graphics, frame, x, y, flags);
	}

	/** Draws every frame of a sequence at once. */
	final void drawSequence(Graphics g, int seq, int x, int y, int flags) {
		// Every frame lands at the same point, later ones over earlier ones.
		for (int i = 0; i < frameCount(seq); i++) {
			drawFrame(g, frameOf(seq, i), x, y, flags);
		}
	}

	final void drawPart(Graphics g, int part, int x, int y, int flags) {
		drawPartAt(g, part, 0, 0, x, y, flags);
	}

	private void drawPartAt(Graphics g, int part, int fx, int fy, int x, int y, int flags) {
		// Invalid indexes and empty parts, such as missing glyphs, draw nothing.
		if (part < 0 || part >= partW.length || partW[part] <= 0 || partH[part] <= 0) {
			return;
		}
		int w = partW[part] * scale;
		int h = partH[part] * scale;
		// The frame offset adds before scaling: scale 2, fx 3, partX -1 gives ox 4.
		int ox = (fx + partX[part]) * scale;
		int oy = (fy + partY[part]) * scale;
		// Mirroring reflects the box about the drawing point: x 100, ox 4, w 6 puts the part at
		// 90..96 instead of 104..110.
		int px = (flags & 1) != 0 ? x - ox - w : x + ox;
		int py = (flags & 2) != 0 ? y - oy - h : y + oy;
		// Out-of-range palettes and colour indexes both fall back to 0.
		int[] pal = palettes[palette >= 0 && palette < palettes.length ? palette : 0];
		if (partBits[part] == null) {
			int c = partColor[part];
			g.setColor(pal[c >= 0 && c < pal.length ? c : 0]);
			g.fillRect(px, py, w, h);
			return;
		}
		int p = palette >= 0 && palette < palettes.length ? palette : 0;
		if (images[part] == null) {
			// Sized to the palette count, which stays fixed after finish.
			images[part] = new Image[palettes.length];
		}
		if (images[part][p] == null) {
			images[part][p] = bitmap(part, pal);
		}
		// TRANS_MIRROR (2) ^ TRANS_MIRROR_ROT180 (1) gives 3, TRANS_ROT180, when both flags are
		// set.
		int transform = ((flags & 1) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0)
				^ ((flags & 2) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 : 0);
		// The image is built at scale already, so w and h match its size.
		g.drawRegion(images[part][p], 0, 0, w, h, transform, px, py, Graphics.TOP | Graphics.LEFT);
	}

	private Image bitmap(int part, int[] pal) {
		int w = partW[part];
		int h = partH[part];
		int[] argb = new int[w * scale * h * scale];
		for (int y = 0; y < h * scale; y++) {
			for (int x = 0; x < w * scale; x++) {
				// Nearest-neighbour scaling: at scale 2, pixel (3, 1) reads source pixel (1, 0).
				int c = partBits[part][(y / scale) * w + x / scale];
				// Clear pixels get alpha 0; palette entries are plain RGB, so the alpha is forced
				// to opaque.
				argb[y * w * scale + x] = c < 0 ? 0 : 0xFF000000 | pal[c < pal.length ? c : 0];
			}
		}
		return Image.createRGBImage(argb, w * scale, h * scale, true);
	}

	/** out = left, top, width, height of the frame's box (of its part part only if part >= 0). */
	private boolean getBounds(int[] out, int frame, int part) {
		out[0] = out[1] = out[2] = out[3] = 0;
		if (frame < 0 || frame >= frames.length) {
			return false;
		}
		short[] f = frames[frame];
		// If no part matches, x0 stays above x1, and the box is reported as all zeros with false.
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
		for (int i = 0; i + 2 < f.length; i += 3) {
			int p = f[i];
			if (p < 0 || p >= partW.length || (part >= 0 && p != part)) {
				continue;
			}
			// Empty parts count here too, so a marker part widens the box.
			int x = f[i + 1] + partX[p];
			int y = f[i + 2] + partY[p];
			x0 = Math.min(x0, x);
			y0 = Math.min(y0, y);
			x1 = Math.max(x1, x + partW[p]);
			y1 = Math.max(y1, y + partH[p]);
		}
		if (x0 > x1) {
			return false;
		}
		out[0] = x0 * scale;
		out[1] = y0 * scale;
		out[2] = (x1 - x0) * scale;
		out[3] = (y1 - y0) * scale;
		return true;
	}

	/** out = left, top, width, height of frame index of sequence seq, from the drawing point. */
	final void getFrameBounds(int[] out, int seq, int index) {
		getBounds(out, frameOf(seq, index), -1);
	}

	/**
	 * out = a corner of frame index of sequence seq: point 0 the top-left, 1 the bottom-right; flags
	 * mirror as in drawing; part >= 0 takes the box of that part alone.
	 */
	final void getFramePoint(int[] out, int seq, int index, int point, int flags, int part) {
		// A fresh array, so this call does not disturb the shared scratch.
		int[] b = new int[4];
		getBounds(b, frameOf(seq, index), part);
		int x = point == 0 ? b[0] : b[0] + b[2];
		int y = point == 0 ? b[1] : b[1] + b[3];
		// Mirroring flips the sign of the corner relative to the drawing point.
		out[0] = (flags & 1) != 0 ? -x : x;
		out[1] = (flags & 2) != 0 ? -y : y;
	}

	/**
	 * True when frame index of sequence seq holds part; out then gets where that part sits, (x, y)
	 * being the drawing point.
	 */
	final boolean collidesAt(int[] out, int seq, int index, int x, int y, int part) {
		int frame = frameOf(seq, index);
		if (frame < 0 || frame >= frames.length) {
			return false;
		}
		short[] f = frames[frame];
		for (int i = 0; i + 2 < f.length; i += 3) {
			// Only the first occurrence of part in the frame is reported.
			if (f[i] == part && part < partW.length) {
				out[0] = x + (f[i + 1] + partX[part]) * scale;
				out[1] = y + (f[i + 2] + partY[part]) * scale;
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------------------------- text

	private int charWidth(int c) {
		if (c >= 'a' && c <= 'z') {
			// Lower-case letters share the upper-case glyphs.
			c -= 32;
		}
		int p = c - 32;
		if (p < 0 || p >= partW.length) {
			return 0;
		}
		// A glyph with no width borrows part 0's, the space's.
		int w = partW[p] > 0 ? partW[p] : partW.length > 0 ? partW[0] : 0;
		// One unscaled pixel of gap after each glyph; letterSpacing is not scaled. Width 5 at
		// scale 2 takes 12.
		return (w + 1) * scale + letterSpacing;
	}

	private int lineHeight() {
		int h = 0;
		for (int i = 0; i < partH.length; i++) {
			h = Math.max(h, partH[i]);
		}
		// The tallest part of the whole font plus a 2-pixel gap, scaled.
		return (h + 2) * scale;
	}

	private int width(byte[] text, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			w += charWidth(text[i] & 0xFF);
		}
		// Drops the gap after the last character: two glyphs of width 5 at scale 1 give 12 - 1 =
		// 11.
		return w > 0 ? w - scale - letterSpacing : 0;
	}

	/** Puts the width of the widest line of text in {@link #textWidth}. */
	final void measure(byte[] text) {
		int w = 0;
		int start = 0;
		// The pass at i == text.length measures a last line with no trailing '\n'.
		for (int i = 0; i <= text.length; i++) {
			if (i == text.length || text[i] == '\n') {
				w = Math.max(w, width(text, start, i));
				start = i + 1;
			}
		}
		textWidth = w;
	}

	/**
	 * Breaks text into lines at '\n' and, between words, where a line would pass width pixels.
	 * Result: line count, then the start and end of each line.
	 */
	final short[] wrapLines(byte[] text, int width) {
		Vector ends = new Vector();
		int start = 0;
		// The <= makes a trailing '\n' yield an empty last line, and empty text one empty line.
		while (start <= text.length) {
			int end = start;
			int lastSpace = -1;
			while (end < text.length && text[end] != '\n') {
				if (text[end] == ' ') {
					lastSpace = end;
				}
				// Breaks only at a space after the line's start, so a single overlong word stays
				// on one line and overflows.
				if (width(text, start, end + 1) > width && lastSpace > start) {
					end = lastSpace;
					break;
				}
				end++;
			}
			ends.addElement(new int[] { start, end });
			// Skips the '\n' or the space the line broke at.
			start = end + 1;
		}
		short[] lines = new short[1 + ends.size() * 2];
		lines[0] = (short) ends.size();
		int widest = 0;
		for (int i = 0; i < ends.size(); i++) {
			int[] se = (int[]) ends.elementAt(i);
			lines[1 + i * 2] = (short) se[0];
			lines[2 + i * 2] = (short) se[1];
			widest = Math.max(widest, width(text, se[0], se[1]));
		}
		textWidth = widest;
		return lines;
	}

	/** Draws the lines wrapLines made, the block placed at (x, y) by the Graphics anchor. */
	final void drawLines(Graphics g, byte[] text, short[] lines, int x, int y, int anchor) {
		int lh = lineHeight();
		int n = lines[0];
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= n * lh;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			// Shift binds looser than multiply: 3 lines of 10 move y up 15.
			y -= n * lh >> 1;
		}
		for (int i = 0; i < n; i++) {
			drawLine(g, text, lines[1 + i * 2], lines[2 + i * 2], x, y + i * lh, anchor);
		}
	}

	private void drawLine(Graphics g, byte[] text, int start, int end, int x, int y, int anchor) {
		int w = width(text, start, end);
		// Each line is aligned on its own width.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		for (int i = start; i < end; i++) {
			int c = text[i] & 0xFF;
			if (c >= 'a' && c <= 'z') {
				c -= 32;
			}
			// Text is never mirrored; the folded code keeps the part index in step with charWidth.
			drawPart(g, c - 32, x, y, 0);
			x += charWidth(c);
		}
	}

	/** Draws a one-line string (the HUD's). */
	final void drawString(Graphics g, String s, int x, int y, int anchor) {
		// The default encoding may turn a non-ASCII character into several bytes, each looked up
		// as a glyph.
		byte[] text = s.getBytes();
		drawLines(g, text, new short[] { 1, 0, (short) text.length }, x, y, anchor);
	}
}
