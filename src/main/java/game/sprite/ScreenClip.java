package game.sprite;

import javax.microedition.lcdui.Graphics;

/**
 * Resets the clip to the whole screen.
 */
public final class ScreenClip {

	static {
		String[] URLS = new String[] { "URL-WN", "URL-BS", "URL" };
	}

	/**
	 * Covers the whole 240 by 304 screen, undoing narrower clips such as the play area.
	 */
	public static void setScreenClip(Graphics g) {
		g.setClip(0, 0, 240, 304);
	}
}
