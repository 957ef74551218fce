/*
 * Exercises the launcher's GameScreen and its Sprite text code directly, without keys.
 * GameScreen's private methods are reached by name through Emulator.call, on one screen started
 * once in startStopped and shared by every test. The pack test loads a resource pack, reads chunks
 * by index and checks which indexes give null. The text test loads the text table and reads
 * entries by index. The wrap test builds a font in memory so that character widths are known, then
 * checks measured widths and the lines wrap returns.
 */
package SellaNia;

import static emu.Emulator.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the launcher rests on: its packs, its texts and the wrapping of its font. */
public class LauncherRulesTest {

	/**
	 * Set once in startStopped and read by every test in the class.
	 */
	static Object screen;

	/** A GameScreen loaded the way the host loads it, with its own loop stopped. */
	@BeforeClass
	public static void startStopped() throws Exception {
		start("SellaNia.GloftGLMH");
		screen = current();
		set(screen, "exiting", Boolean.TRUE);
		// Leaves the screen's loop time to see exiting and stop before the tests call into the
		// screen.
		sleep(500);
	}

	static byte[] chunk(int i) throws Exception {
		// call picks a method by name and argument count only, so the two boxed arguments select
		// the two-argument readChunk.
		return (byte[]) call(screen, "readChunk", Integer.valueOf(i), Boolean.FALSE);
	}

	@Test
	public void packChunksEmptyMissingAndClosed() throws Exception {
		call(screen, "loadResource", "/d3", Boolean.TRUE);
		assertNotNull(chunk(0));
		assertNull("an empty chunk", chunk(1));
		// Chunk 6 is present while chunk 8 is past the end, so the pack's chunk indexes stop
		// between these two.
		assertNotNull(chunk(6));
		assertNull("past the last chunk", chunk(8));
		assertNull(chunk(-1));
		call(screen, "closeResource");
		assertNull("a closed pack", chunk(0));
		call(screen, "loadResource", "/no-such-pack", Boolean.TRUE);
		assertNull("a missing pack", chunk(0));
	}

	@Test
	public void textsFoundByScanningTheirEnds() throws Exception {
		call(screen, "loadText");
		assertEquals("YES", call(screen, "getText", Integer.valueOf(35)));
		assertEquals("NO", call(screen, "getText", Integer.valueOf(36)));
		assertTrue(((String) call(screen, "getText", Integer.valueOf(51))).indexOf("%s") >= 0);
		assertEquals("GAME 3", call(screen, "getText", Integer.valueOf(68)));
		assertEquals("an empty text", "", call(screen, "getText", Integer.valueOf(2)));
		// An index past the table gives "" rather than an exception, the same as an empty entry.
		assertEquals("past the last text", "", call(screen, "getText", Integer.valueOf(78)));
	}

	/** A font of 224 glyphs, each 5 pixels wide: a character and its gap take 6. */
	static Sprite font() {
		// Two header bytes, then 12 bytes for each of the 224 glyphs, then one more byte. Byte 0
		// holds the glyph count, and each glyph's byte 4 holds its width of 5.
		byte[] data = new byte[2 + 224 * 12 + 1];
		data[0] = (byte) 224;
		for (int i = 0; i < 224; i++) {
			data[2 + i * 12 + 4] = 5;
			data[2 + i * 12 + 6] = 8;
		}
		Sprite s = new Sprite();
		s.setText(data, 0);
		return s;
	}

	@Test
	public void wrapsAtNewlinesAndBetweenWords() {
		Sprite s = font();
		s.setText("ABC DE");
		// Six characters at 6 pixels each come to 36, less the gap after the last character,
		// giving 35.
		assertEquals(35, Sprite.lastTextWidth);
		assertEquals(java.util.Arrays.asList("AB", "CD"), s.wrap("AB\nCD", 200));
		// "AAA BBB" measures 7 × 6 − 1 = 41, which fits in 47. Adding " CCC" brings it to 65, so
		// CCC moves to a new line.
		assertEquals(java.util.Arrays.asList("AAA BBB", "CCC"), s.wrap("AAA BBB CCC", 47));
		assertEquals("a word wider than the line stays whole", java.util.Arrays.asList("AAAAAAAAAA"),
				s.wrap("AAAAAAAAAA", 20));
		// Two newlines in a row give an empty line between A and B.
		assertEquals(java.util.Arrays.asList("A", "", "B"), s.wrap("A\n\nB", 200));
	}
}
