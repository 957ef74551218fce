package game.sprite;

import SellaNia.GloftGLMH;

public final class GameBootstrap {
	/** Owning application. */
	public static GloftGLMH display;

	/** Game world / sprite engine instance. */
	public static GameWorld engine;

	public GameBootstrap(GloftGLMH display) {
		GameBootstrap.display = display;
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
		display.exitGame();
		display = null;
		System.gc();
	}

}
