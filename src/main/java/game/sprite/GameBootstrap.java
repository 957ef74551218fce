package game.sprite;

import SellaNia.GloftGLMH;

public final class GameBootstrap {
	/** Owning application. */
	public static GloftGLMH midlet;

	/** Game world / sprite engine instance. */
	public static GameWorld engine;

	public GameBootstrap(GloftGLMH midlet) {
		GameBootstrap.midlet = midlet;
		engine = new GameWorld();
	}

	public GameBootstrap() {
		engine = new GameWorld();
	}

	/**
	 * Releases the game world and shuts the application down.
	 */
	public static void shutdown() {
		GameWorld.release();
		GloftGLMH.gameState = 2;
		midlet.exitGame();
		midlet = null;
		System.gc();
	}

	/** The MIDlet is paused: the game pauses (a key resumes it). */
	public static void pauseGame() {
		GameWorld.pauseGame();
	}

	/** The MIDlet is resumed: the game's canvas shows again. */
	public static void resumeGame() {
		GameWorld.resumeGame();
	}

	/** The MIDlet is destroyed: the game's thread and sound stop. */
	public static void destroyGame() {
		GameWorld.release();
	}

}
