package SellaNia;

import game3.AppContext;
import game3.GameCanvas;
import game4.GameHost;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import game.sprite.GameBootstrap;

public class GloftGLMH extends MIDlet {

	/** The MIDlet itself, for the launcher's about page. */
	static GloftGLMH app;

	/** Language index: texts are chunks 2 * resourceBase and 2 * resourceBase + 1 of /d4. */
	static int resourceBase												= 0;

	/** The sound choice of the launcher's first prompt, read by the games too. */
	public static boolean soundEnabled;

	/** Set to 2 by a game that is leaving. */
	public static int gameState;

	/** Codes of the four games, as the application properties name them. */
	private static final String[] gameCodes								= {
			"ASP3", "BLB2", "POPC", "RF08"										};

	private Image screenImage;

	private Graphics graphics;

	private GameScreen screen;

	/** Index of the game that runs, or -1 while the launcher runs. */
	private int runningGame												= -1;

	public GloftGLMH() {
		app = this;
	}

	Graphics getGraphics() {
		return graphics;
	}

	Image getScreenImage() {
		return screenImage;
	}

	protected void startApp() {
		// The first call builds the 240 x 320 offscreen image and the launcher. Later calls resume
		// whichever is active, and the launcher screen is checked before any game.
		if( screenImage == null ) {
			screenImage = Image.createImage( 240, 320 );
			graphics = screenImage.getGraphics( );
			screen = new GameScreen( this );
		} else if( screen != null ) {
			screen.resume( );
		} else if( runningGame == 1 ) {
			GameBootstrap.resumeGame( );
		} else if( runningGame == 2 ) {
			GameHost.resume( );
		} else if( runningGame == 3 ) {
			GameCanvas.resumeGame( );
		}
	}

	protected void pauseApp() {
		if( screen != null ) {
			screen.pauseGame( );
		} else if( runningGame == 1 ) {
			GameBootstrap.pauseGame( );
		} else if( runningGame == 2 ) {
			GameHost.pause( );
		} else if( runningGame == 3 ) {
			GameCanvas.pauseGame( );
		}
	}

	protected void destroyApp( boolean unconditional ) {
		if( screen != null ) {
			screen.destroy( );
			screen = null;
		}
		if( runningGame == 1 ) {
			GameBootstrap.destroyGame( );
		} else if( runningGame == 3 ) {
			GameCanvas.destroyGame( );
		}
	}

	/** Ends the application. */
	void exitApp() {
		destroyApp( true );
		notifyDestroyed( );
	}

	/** Starts game i; the games without code here come back at once as ended. */
	void startLevel( int i ) {
		// Index 4 starts no game. It opens the address in the "URL-OPERATOR" property and ends the
		// application.
		if( i == 4 ) {
			openUrl( "URL-OPERATOR" );
			return;
		}
		if( screen != null ) {
			screen.destroy( );
			screen = null;
		}
		runningGame = i;
		// Cleared so that a 2 left by the previous game does not read as leaving.
		gameState = 0;
		switch( i ) {
			case 1:
				new GameBootstrap( this );
				break;
			case 2:
				new GameHost( this );
				break;
			case 3:
				AppContext.instance = this;
				GameCanvas canvas = new GameCanvas( );
				Display.getDisplay( this ).setCurrent( canvas );
				new Thread( canvas ).start( );
				break;
			// Index 0 and any index above 4 end at once and show the ended screen.
			default:
				exitGame( );
		}
	}

	/** A game has ended: the launcher shows its "game ended" screen for that game. */
	public void exitGame() {
		if( screen != null ) {
			screen.destroy( );
		}
		screen = new GameScreen( this );
		// The ended game's index becomes the menu position, and -1 (nothing running) maps to 0. It
		// must be read before runningGame is reset below.
		screen.menuIndex = runningGame < 0 ? 0 : runningGame;
		screen.state = 4;
		runningGame = -1;
	}

	/**
	 * Each of these four opens the full-version address of one code from gameCodes, in array
	 * order, and then ends the application.
	 */
	void openMainMenu() {
		openUrl( "Full-Version-URL-" + gameCodes[ 0 ] );
	}

	void openSettings() {
		openUrl( "Full-Version-URL-" + gameCodes[ 1 ] );
	}

	void openHelp() {
		openUrl( "Full-Version-URL-" + gameCodes[ 2 ] );
	}

	void openCredits() {
		openUrl( "Full-Version-URL-" + gameCodes[ 3 ] );
	}

	/** Asks the host to open the address that application property key holds, then ends the launcher. */
	private void openUrl( String key ) {
		String url = getAppProperty( key );
		// A missing property skips the request, and a failing request is ignored. The application
		// ends either way.
		try {
			if( url != null ) {
				platformRequest( url );
			}
		} catch( Exception e ) {}
		exitApp( );
	}
}
