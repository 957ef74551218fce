/*
 * Connects a GloftGLMH host to the game: constructors create an Engine, pause and resume forward
 * to it, destroy sets gameState to 2 and drops the host, and resourcePath roots assets under
 * /POPC.
 */
package game4;

import SellaNia.GloftGLMH;


public final class GameHost {
	public static GloftGLMH gl;

	public GameHost(GloftGLMH gl) {
		GameHost.gl = gl;
		new Engine();
	}

	public GameHost() {
		new Engine();
	}

	public static void resume() {
		if (Engine.host != null)
			Engine.host.resumeGame();
	}

	public static void pause() {
		if (Engine.host != null)
			Engine.pauseEngine();
		gl.notifyPaused();
	}

	public static void destroy() {
		GloftGLMH.gameState = 2;
		gl.exitGame();
		gl = null;
		System.gc();
	}

	public static String resourcePath(String path) {
		// Both "a.png" and "/a.png" become "/POPC/a.png".
		if (path.indexOf("/") == 0)
			return new StringBuffer().append("/POPC").append(path).toString();
		else
			return new StringBuffer().append("/POPC/").append(path).toString();
	}
}
