/*
 * Runs the app's front end on a fixed 240x320 canvas as a state machine driven by the int field
 * state. A background thread repaints about every 66 ms, and each paint reads the key masks,
 * advances the current state, draws into the midlet's off-screen image and then copies that image
 * to the screen. The states cover the intro stripes and logo, the splash images, the sound prompt,
 * staged asset loading, the main menu, the per-entry screens, the pause menus, the about screen
 * and the loading bars. Sprites and the string table come from packed resource files read by
 * loadResource and readChunk, and getText serves strings from that table. States 2, 3, 4 and 9
 * store their own number in previousState each frame, so the pause and about screens can return to
 * them.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class GameScreen extends Canvas implements Runnable {
	
	/**
	 * Set by hideNotify and pauseGame and cleared by showNotify and resume; while it is true, run
	 * skips repainting.
	 */
	private boolean paused;
	
	/**
	 * Stops the run loop and makes paint return at once; set by destroy and by the launch branch
	 * of state 8.
	 */
	boolean exiting														= false;

	private Graphics graphics;

	private Image screenImage;

	private long lastFrameTime												= System.currentTimeMillis( );

	private GloftGLMH midlet;

	/**
	 * Starts at 1, the intro sequence. Each case in paint's switch is one screen, and a screen
	 * moves on by assigning a new value here.
	 */
	int state																= 1;

	private Random random												= new Random( );

	/**
	 * Per-state counter whose meaning differs by state: a load step in state 6, a blink phase in
	 * the menus, and a flag that a full redraw was done in the pause menus.
	 */
	private int frame														= 0;

	private Sprite logoSprite												= null;

	private Sprite menuSprite												= null;

	private Sprite characterSprite											= null;

	private Sprite arrowSprite												= null;
	
	private Sprite iconSprite											= null;

	private Sprite[] characterSprites										= null;

	private Sprite backgroundSprite											= null;

	private Image brandImage												= null;

	private Image logoImage													= null;

	/**
	 * Counts paints inside showSplash and showBrand; each of them finishes after 50 paints, about
	 * 3.3 s at 66 ms per frame.
	 */
	private int splashTimer													= -1;

	/**
	 * One player slot and one MIDI stream slot: state 6 fills the stream, and state 3 rewinds it
	 * and builds a new player from it each time an entry is confirmed.
	 */
	private Player[] players												= new Player[1];

	private ByteArrayInputStream[] midiStreams								= new ByteArrayInputStream[1];

	/**
	 * True while the pause menus show the confirmation labels from drawSubMenuLabels in place of
	 * their normal entries.
	 */
	private boolean inSubMenu												= false;

	private int subSelection;

	/**
	 * 1337 means no key release is waiting; any other value is a key code whose release is
	 * replayed after the next paint.
	 */
	private int pendingKey													= 1337;

	/**
	 * Holds the screen to return to from the pause and about states; each of states 2, 3, 4 and 9
	 * writes its own number here on every paint.
	 */
	private int previousState;

	/**
	 * Suffixes appended to the property name Full-Version-URL- when showUrl looks up a property,
	 * indexed through localeIndexMap.
	 */
	private static String[] localeCodes										= {
			"ASP3", "BLB2", "POPC", "RF08"                      };

	/**
	 * Maps position i to an entry slot; the constructor builds localeIndexMap as its inverse, so
	 * with the order 0..3 each index maps to itself.
	 */
	private static int[] localeOrder										= new int[] {
			0, 1, 2, 3										};

	private int[] localeIndexMap											= new int[ 4 ];

	private static int[] zeroIndex											= new int[] {
			0												};

	private int[] scratchInts												= new int[ 1 ];

	static {
		( new String[ 1 ] )[ 0 ] = "PORTUGU\u00caS BR";
		( new String[ 1 ] )[ 0 ] = "SELECIONE IDIOMA";
		( new String[ 1 ] )[ 0 ] = "SELECIONE";
	}
	
	/**
	 * Toggles between 0 and 1 on the about screen (state 12) and selects which of its two texts is
	 * shown.
	 */
	private int confirmSelection 										= 0;
	
	/**
	 * Starts at -1 and is incremented once per intro paint, so the first intro paint sees 0 and
	 * the logo appears when it reaches 19.
	 */
	private int introTimer 													= -1;
	
	/**
	 * One color per stripe band: drawBands uses entries 0 to height-1, with height at most 8, so
	 * only these eight entries are read.
	 */
	private int[] bandColors												= new int[] {
			0x333300,
			0x663300,
			0xCC6600,
			0xFF6633,
			0xFFFFFF,
			0xFFFFFF,
			0xFFFFFF,
			0xFFFFFF														};
	
	/**
	 * Eight bands of 20 rows with two line ends per row, 8*20*2 = 320 entries, filled when the
	 * intro timer reaches 10.
	 */
	private int[] bandOffsets												= new int[ 320 ];
	
	/**
	 * 
	 * Resource pack currently being read:
	 * 
	 */
	
	private int resourceCount;
	/**
	 * Next chunk position on the open stream; readChunk only uses it when the chunks were not
	 * preloaded, and it refuses positions behind it.
	 */
	private int resourceIndex;
	/**
	 * Byte offset of each entry in the pack; chunk i spans offsets[i] to offsets[i+1], so a pack
	 * with n entries holds n-1 chunks.
	 */
	private int[] resourceOffsets;
	private byte[][] resourceChunks;
	private InputStream resourceStream;
	
	
	/**
	 * 
	 * Text data and string end offsets:
	 * 
	 */

	private byte[] textData;
	/**
	 * Entry k is the offset just past the zero byte that ends string k, so string k starts at
	 * entry k-1, or at 0 for k = 0.
	 */
	private short[] textOffsets;

	/**
	 * 
	 * Key bit masks:
	 * 
	 */

	private int prevKeys, pressedKeys, heldKeys, pendingReleases;
	
	/**
	 * Selected entry, 0 to 4: 0 to 3 are the four entries backed by characterSprites, and 4 is the
	 * extra entry drawn with the background.
	 */
	int menuIndex =0 ;

	/**
	 * Requests a full redraw of the current screen; without it most states repaint only the
	 * regions that change, such as arrows, labels or highlights.
	 */
	private boolean needsRedraw												= true;

	/**
	 * Milliseconds added up by run across frames; state 0 resets it to zero when it leaves.
	 */
	private int elapsedMillis;

	/**
	 * State 3 sets one of these to 1 on a left or right key, and drawMenu counts it down and moves
	 * menuIndex when it reaches 0.
	 */
	private int leftTimer, rightTimer;
	
	/**
	 * Highlighted option on screen 9, 0 or 1; left and right keys flip it with XOR.
	 */
	private int subOption 													= 0;
	
	/**
	 * Slot of the playing MIDI player, or -1 when none; stopMidi returns early while it is
	 * negative.
	 */
	private int currentPlayerIndex 											= -1;

	/**
	 * Until run calls loadIntroResources, screenImage is null, so any paint that arrives earlier
	 * returns without drawing.
	 */
	GameScreen(GloftGLMH midlet) {
		super();
      
		setFullScreenMode(true);
		
		this.midlet = midlet;

		graphics = midlet.getGraphics( );

		// Builds the inverse of localeOrder: if localeOrder were {2,0,1,3}, localeIndexMap would
		// be {1,2,0,3}.
		for( int i = 0; i < 4; i++ ) {
			localeIndexMap[ localeOrder[ i ] ] = i;
		}

		for( int i = 0; i < 1; i++ ) {
			scratchInts[ zeroIndex[ 0 ] ] = 0;
		}

		// The canvas is made current before its thread starts, so the first repaint calls from run
		// reach a displayed canvas.
		Display.getDisplay( midlet ).setCurrent( this );

		( new Thread( this ) ).start( );
	}
	
	public final void resume( ) {
        if ( paused ) {
            paused = false;
            // A canvas that is still current shows again by itself; setting it again would
            // queue its hideNotify after the showNotify and pause it once more.
            if ( Display.getDisplay( midlet ).getCurrent( ) == this ) {
            	return;
            }
            // The current displayable is cleared and then this canvas is set again, and any
            // exception from the null call is ignored.
            try {
            	Display.getDisplay( midlet ).setCurrent( null );
            } catch ( Exception localException ) {}
            Display.getDisplay( midlet ).setCurrent( this );
        }
    }
	
	/**
	 * Runs when the canvas leaves the screen: it marks the canvas paused and moves an active menu
	 * state to its pause screen.
	 */
	protected final void hideNotify()
    {
        paused = true;
        pauseGame();
    }

    /**
     * Clears paused so that run's loop repaints again once the canvas is visible.
     */
    protected final void showNotify()
    {
        paused = false;
        resume();
    }
    
	/**
	 * Sends states 2, 3 and 9 to the pause menu (11) and state 4 to the pause sub-menu (10); any
	 * other state keeps its value.
	 */
	public final void pauseGame() {

		paused = true;

		if( state == 3 || state == 9 || state == 2 ) {
			state = 11;
		} else if( state == 4 ) {
			state = 10;
		}

		if( state == 10 || state == 11 ) {
			frame = 0;

			needsRedraw = true;

			// A pending quit confirmation stays open, with the highlight moved to its first
			// selectable row for the state the game ended up in.
			if( inSubMenu ) {
				subSelection = 0;
				if( state == 11 ) {
					subSelection = 1;
				}
			}
		}

		// Key masks are cleared so that a key still held when the screen was hidden does not
		// register as a fresh press on return.
		prevKeys = pressedKeys = heldKeys = 0;
	}
	
	/**
	 * Drops the sprite and band references and stops any playing MIDI before the players array is
	 * discarded; the menus call it just before midlet.exitApp.
	 */
	public final void destroy( ) {
        exiting = true;
        logoSprite = null;
        characterSprite = null;
        arrowSprite = null;
        characterSprites = null;
        backgroundSprite = null;
        bandOffsets = null;
        bandColors = null;
        if ( players != null ) {
        	stopMidi( currentPlayerIndex );
        }
        players = null;
        midiStreams = null;
         
        System.gc( );
        System.gc( );
    }
	
	
	   /**
	    * Synchronized with paint, so the screen image and graphics are not swapped in the middle
	    * of a frame. It leaves /d1 loaded, and loadMenuSprites later reads chunks 1 to 3 from it.
	    */
	   private synchronized void loadIntroResources() {
		   
		   screenImage = midlet.getScreenImage( );

			graphics = midlet.getGraphics( );
		
	        loadResource( "/d1",true);
	        logoSprite = new Sprite();
	        logoSprite.setText(readChunk(0,false), 0);
	    }
	    
	    /**
	     * Must run after loadMenuSprites, because loadResource here closes the /d1 pack first.
	     * Chunk resourceBase*2 holds the text bytes and the next chunk an optional offset table;
	     * getText needs textOffsets built here before any state draws text.
	     */
	    private void loadText()
	    {
	        loadResource( "/d4",true);
	        textData = readChunk(GloftGLMH.resourceBase << 1, false);
	        byte offsetTable[] = readChunk((GloftGLMH.resourceBase << 1) + 1, false);

	        if(offsetTable!=null)
	        {
	            int count;
	            // The table starts with a little-endian 16-bit count followed by that many
	            // little-endian 16-bit end offsets: bytes 02 00 05 00 09 00 give count 2 and
	            // offsets 5 and 9.
	            textOffsets = new short[count = offsetTable[0] & 0xff | (offsetTable[1] & 0xff) << 8];
	            int pos = 2;
	            for(int k = 0; k < count; k++)
	                textOffsets[k] = (short)((offsetTable[pos++] & 0xff) + ((offsetTable[pos++] & 0xff) << 8));

	        } else
	        {
	            // Without a table, every zero byte ends a string: for "AB\0CDE\0" the zeros sit at
	            // 2 and 6, which gives offsets 3 and 7.
	            int zeroCount = 0;
	            for(int index = 0; index < textData.length; index++)
	                if(textData[index] == 0)
	                    zeroCount++;

	            textOffsets = new short[zeroCount];
	            int next = 0;
	            for(int index = 0; index < textData.length; index++)
	                if(textData[index] == 0)
	                    textOffsets[next++] = (short)(index + 1);

	        }
	        // The text chunk stays referenced through textData, so releasing the pack's slots and
	        // closing it keeps the strings.
	        releaseChunk(GloftGLMH.resourceBase << 1);
	        releaseChunk((GloftGLMH.resourceBase << 1) + 1);
	        closeResource();
	    }
	    
	    /**
	     * Reads chunks 1 to 3 of whichever pack is open, /d1 in every caller that loads one first,
	     * and then closes that pack.
	     */
	    private void loadMenuSprites() {
			menuSprite = new Sprite( );
			
			menuSprite.image = readChunk( 1, false );
			
			menuSprite.setText( readChunk( 2, false ),0 );
			menuSprite.init( );
			menuSprite.setBounds( 1, 0, -1, -1 );
			menuSprite.setBounds( 0, 0, -1, -1 );
			
			backgroundSprite = new Sprite( );
			backgroundSprite.setText(readChunk(3, false), 0);
			
			closeResource( );
		}
	    
	    /**
	     * Loads the screen image before the first repaint. Each loop runs paint synchronously
	     * through serviceRepaints, then yields until 66 ms have passed since the last frame; a
	     * frame that took longer starts the next one without waiting.
	     */
	    public final void run( ) {
	    	loadIntroResources();
			while( !exiting ) {
				if ( !paused ) {
					repaint( );
					serviceRepaints( );
				}
				try {
					
					while( System.currentTimeMillis( ) - lastFrameTime < 66 ) {
						Thread.yield( );
					}
				} catch( Exception exception ) {}

				elapsedMillis += System.currentTimeMillis( ) - lastFrameTime;
				
				lastFrameTime = System.currentTimeMillis( );

			}
		}
	    
	    /**
	     * Keys are sampled once per frame, so every state sees the same pressed mask during one
	     * paint.
	     */
	    protected final synchronized void paint( Graphics g ) {

			if( screenImage == null || graphics == null || exiting) {
				return;
			}
			
			// Keeps only keys held now but not in the last frame: prev 0x20 and held 0x24 give
			// pressed 0x4.
			pressedKeys = heldKeys & ( prevKeys ^ 0xFFFFFFFF );

			prevKeys = heldKeys;
			
			
	switch( state ) {

			case 0:
				
				graphics.setColor( 0x000000 );
				graphics.fillRect( 0, 0, 240, 320 );

				menuSprite.setStyle( 0 );
				menuSprite.drawText( graphics, getText( 3 ), 120, 160,
						Graphics.TOP | Graphics.HCENTER );

				menuSprite.setStyle( 0 );
				menuSprite.drawText( graphics, getText( 35 ), 5, 315,
						Graphics.BOTTOM | Graphics.LEFT );
				menuSprite.drawText( graphics, getText( 36 ), 235, 315,
						Graphics.BOTTOM | Graphics.RIGHT );

				// Masks 0x8000, 0x10000 and 0x400000 come from mapKey for codes 7, 6 and -11;
				// codes 6 and -11 (mask 0x410000) turn sound on, and code 7 turns it off.
				if( ( pressedKeys & 0x8000 ) != 0
						|| ( pressedKeys & 0x10000 ) != 0
						|| ( pressedKeys & 0x400000 ) != 0 ) {
					GloftGLMH.soundEnabled = ( pressedKeys & 0x410000 ) != 0;
	
					elapsedMillis = 0;
                    state = 6;
                    frame = 0;
				}
	            
	            break;
	
			case 1:

				// Tested before the increment, so the reload runs on the paint where the timer
				// goes from 10 to 11, and the black fill below runs on the paint where it reaches
				// 10.
				if( introTimer == 10 || frame == 0 ) {
					loadIntroResources( );
				}

				introTimer++ ;
				// Show black screen
				if( introTimer == 10 || frame == 0 ) {
					graphics.setColor( 0x000000 );
					graphics.fillRect( 0, 0, 240, 320 );
					frame++ ;
				}

				// Randomize starting positions for horizontal stripes
				if( introTimer == 10 ) {
					// Each row j of band i stores two insets: i*20 + (j-10)^2 + a random 0..49.
					// Row 0 of band 1 gets 20 + 100 + r, so rows far from the middle start further
					// in and the stripes form a lens shape.
					int k = 0;
					for( int i = 0; i < 8; i++ ) {
						for( int j = 0; j < 20; j++ ) {
							int a = j - 10;
							if( a < 0 ) {
								a = -a;
							}
							a = a * a;
							bandOffsets[ k ] = i * 20 + a + Math.abs( random.nextInt( ) % 50 );
							k++ ;
							bandOffsets[ k ] = i * 20 + a + Math.abs( random.nextInt( ) % 50 );

							k++ ;
						}
					}
				}
				boolean load = false;
				// The strip from y 140 to 180 is cleared on every stripe frame, so each step draws
				// over a blank area.
				if( introTimer >= 11 && introTimer <= 19 ) {
					graphics.setColor( 0x000000 );
					graphics.fillRect( 0, 140, 240, 40 );
				}

				// Horizontal stripes enter
				if( introTimer >= 11 && introTimer <= 14 ) {
					// Timers 11 to 14 draw 2, 4, 6 and 8 bands, pulled apart by 14, 10, 6 and 2
					// tens of pixels, so the lines grow towards their full length.
					int i = ( introTimer - 10 ) * 2;
					drawBands( i, 2 * ( 9 - i ) );

				}

				// Horizontal stripes leave
				if( introTimer >= 15 && introTimer <= 18 ) {
					// Timers 15 to 18 spread the 2, 4, 6 and 8 bands apart again by 2 to 8 tens of
					// pixels, so the lines shrink and vanish.
					int i = ( introTimer - 14 ) * 2;
					drawBands( i, i );

				}

				if( introTimer == 19 ) {
					if( logoSprite != null ) {						
						logoSprite.drawFrame( graphics, 0, 120, 160, 0, 0 );						
					}

				}

				// after logo show and fade
				if( introTimer == 77 ) {
					// Timer 77 comes 58 paints after the logo frame, about 3.8 s; menu sprites
					// must load before the text because loadText closes the /d1 pack.
					load = true;
                    loadMenuSprites();
                    loadText();
				}

				if( load ) {
					state = 15;
					frame = 0;
					splashTimer = 0;
				}

				break;

			case 2:
				previousState = state;

				drawMainMenu( );

				break;

			case 3:
				previousState = state;
			
				drawMenu( true );
			
				if( menuIndex == 4 ) {
					showUrl( );
				}
							
				// Mask 0x1414 covers codes 1 and 3 and number keys 2 and 4, and mask 0x2940 covers
				// codes 2 and 4 and number keys 6 and 8, all as mapped by mapKey.
				if( ( pressedKeys & 0x1414 ) != 0 ) {
					leftTimer = 1;
					rightTimer = 0;
				} else if( ( pressedKeys & 0x2940 ) != 0 ) {
					leftTimer = 0;
					rightTimer = 1;
								}
		
				frame++ ;
		
				// Keeps frame in 0..7, the blink cycle drawMenu uses for its labels and arrows.
				frame &= 7;					
						
				// Code 6 (0x10000) is tested first, because mask 0x14020 also contains that bit.
				if( ( pressedKeys & 0x10000 ) != 0 ) {
					needsRedraw = true;
					frame = 0;
					state = 11;				
				} else if( menuIndex == 4 && ( pressedKeys & 0x14020 ) != 0 ) {
					state = 14;
					needsRedraw = true;
					frame = 0;				
				} else if( ( pressedKeys & 0x14020 ) != 0 ) {
					if( GloftGLMH.soundEnabled ) {					

						try {
							stopMidi( currentPlayerIndex );
							// reset input stream
							midiStreams[ 0 ].reset( );
		
							players[ 0 ] = Manager.createPlayer( midiStreams[ 0 ], "audio/midi" );

						players[ 0 ].realize( );
						players[ 0 ].prefetch( );
						VolumeControl volCon = ( VolumeControl )( ( Controllable )players[ 0 ] ).getControl( "VolumeControl" );
						volCon.setLevel( 100 );
						players[ 0 ].start( );

						currentPlayerIndex = 0;
					}
					catch ( Exception e )
					{
						System.out.println( "NR=" + 0 + "EXCEPTION " + e );
					}
				}
				state = 9;
				needsRedraw = true;
				subOption = 0;
			}
			break;
	
			case 4:
				previousState = state;
				
				if( menuSprite == null ) {
					loadResource( "/d1", true );
					
					loadMenuSprites( );
					
					loadText( );
				}
	
				menuSprite.setText( getText( 4 ) );
				// The wider of texts 4 and 16 sets the width of the label box, so both lines fit
				// inside it.
				int labelWidth = Sprite.lastTextWidth;
	
				menuSprite.setText( getText( 16 ) );
				if( labelWidth < Sprite.lastTextWidth ) {
					labelWidth = Sprite.lastTextWidth;
				}
				
				
		
				if( needsRedraw ) {
					frame = 0;
					needsRedraw = false;
				}
	
				if( frame == 0 ) {
					graphics.setClip( 0, 0, 240, 320 );
					
					drawBackground( );
					
					backgroundSprite.drawFrame(graphics, 0, 120, 0, 0, 0);
					
					menuSprite.setStyle( 0 );
					menuSprite.drawWrapped( graphics, getText( 50 ), 120, 220,
							Graphics.HCENTER | Graphics.VCENTER );
					
					
					// Text 51 must contain the marker %s, which is replaced by entry text 58+5k:
					// "by %s!" becomes "by " + name + "!".
					String credits = getText( 51 ).substring(0, getText(51).indexOf("%s") ) ;
					credits += getText( 58 + 5*localeIndexMap[menuIndex] );
					credits += getText( 51 ).substring( getText( 51 ).indexOf("%s") +2 );					

					menuSprite.drawWrapped( graphics, credits, 120,
							114, Graphics.HCENTER | Graphics.VCENTER );					
				}
				
				
				if (frame == 1)
				{
					// Frame 1 repaints only the label box area with the background, erasing the
					// box drawn at frame 5, so the label blinks over the 8-frame cycle.
					graphics.setClip(120 - (labelWidth>>1) - 3 - 1, 264, labelWidth+3*2+2, 35);
					drawBackground();									
				}
				
				if (frame == 5)
				{
					graphics.setClip(120 - (labelWidth>>1) - 3 - 1, 264, labelWidth+3*2+2, 35);
					graphics.setColor( 0xDB0606 );
					graphics.fillRect( 120 - (labelWidth>>1) - 3, 265, labelWidth+3*2, 33 );
					
					graphics.setColor( 0xFFFFFF );
					graphics.drawRect(120 - (labelWidth>>1) - 3 - 1, 264, labelWidth + 3*2+1, 34);														
						
					menuSprite.setStyle( 0 );
					menuSprite.drawText( graphics, getText( 4 ), 120, 267,
							Graphics.TOP | Graphics.HCENTER );
					
					menuSprite.drawText( graphics, getText( 16 ), 120, 282,
							Graphics.TOP | Graphics.HCENTER );					
				}
						
					frame++;
					frame &= 7;
				
	
				menuSprite.drawText( graphics, getText( 38 ), 5, 315,
						Graphics.BOTTOM | Graphics.LEFT );
				menuSprite.drawText( graphics, getText( 39 ), 235, 315,
						Graphics.BOTTOM | Graphics.RIGHT );
				
				showUrl();
	
				// Code 7 quits from this screen, while confirm or code 6 starts the game through
				// state 14.
				if( ( pressedKeys & 0x8000 ) != 0 ) {
					destroy( );
					midlet.exitApp( );//quit
				} else if( ( pressedKeys & 0x14020 ) != 0 || ( ( pressedKeys & 0x10000 ) != 0 ) ) {
					state = 14;
					needsRedraw = true;
					frame = 0;
				}
				

				break;
	
			case 5:
	
				// Passes the value before the increment, so the bar is drawn for frames 0 to 5,
				// and state 8 follows on the sixth paint.
				drawLoading( ( frame++ ) );
	
				if( frame > 5 ) {
					state = 8;
				}
	
				break;
	
			case 6:
	
				{
					// Draws over the whole screen in the current color until the character sprite
					// exists; after that it shows a progress bar.
					if( characterSprite == null ) {
						graphics.setClip(0,0,240,320);
						graphics.fillRect( 0, 0, 240, 320 );
					
					} else {
						if( needsRedraw ) {
							needsRedraw = false;
							
	
						}
	
						if( menuSprite != null && frame <= 10 ) {
							menuSprite.setStyle( 0 );
							menuSprite.drawText( graphics, getText( 12 ), 120,
									270, Graphics.TOP | Graphics.HCENTER );
	
							graphics.setColor( 0x005CFE );
							graphics.fillRect( 97, 288, 46, 5 );
							graphics.setColor( 0xFFFFFF );
							// The fill grows with the step: at frame 5 the width is 46*5/11 = 20
							// pixels of the 46.
							graphics.fillRect( 98, 289, 46 * frame / 11, 3 );
	
						}
					}
	
					// Performs one load step per paint, so the bar above updates between steps;
					// frames 9 and 11 do nothing, and the state leaves after frame 11.
					switch( frame++ ) {

						case 0:
							loadResource( "/d2", true );
							break;
	
						case 1:
							characterSprite = new Sprite( );
							characterSprite.setText(readChunk( 0, false ), 0 );
							break;

						case 2:
						
							arrowSprite = new Sprite( );
							arrowSprite.setText(readChunk( 1, false ), 0 );							
							
							iconSprite = new Sprite( );
							iconSprite.setText(readChunk( 2, false ), 0 );
							break;
	
						case 3:
							for( int i = 0; i < 1; i++ ) {
								// Chunk 3 of /d2 holds the MIDI data, wrapped in a stream that
								// state 3 later rewinds with reset.
								midiStreams[ i ] = new ByteArrayInputStream( readChunk( i + 3, false ) );
								
							}
							break;

						case 4:
							closeResource( );
							break;

						case 5:
							loadResource( "/d3", true );
							break;
	
						case 6:
							characterSprites = new Sprite[ 4 ];
	
							for( int i = 0; i < 4; i++ ) {
								// The four entry sprites sit in the even chunks 0, 2, 4 and 6 of
								// /d3.
								characterSprites[ localeOrder[ i ] ] = new Sprite( );

								characterSprites[ localeOrder[ i ] ].setText(
										readChunk( i << 1, false ), 0 );
							}
							break;

						case 7:
							closeResource( );
							break;

						case 8:
							System.gc( );

							break;

						case 10:
							needsRedraw = true;
							break;

					}
	
					if( frame > 11 ) {
						state = 2;
						needsRedraw = true;
					}
	
				}
	
				break;
	
			case 8:

				try {
					// Blocks the paint thread for two seconds before the loading bar is drawn and
					// the screen changes.
					Thread.sleep( 2000 );
				} catch( Exception e ) {
					e.printStackTrace( );
				}					

				drawLoading( frame );

				// Values 0 to 3 open the midlet's own screens; any other value ends the run loop
				// and starts a level.
				switch( menuIndex ) {
					case 0:
						midlet.openMainMenu( );
						break;
					case 1:
						midlet.openSettings( );
						break;
					case 2:
						midlet.openHelp( );
						break;
					case 3:
						midlet.openCredits( );
						break;
					default:
						exiting = true;
						midlet.startLevel( localeIndexMap[ menuIndex ] );
				}
				break;

			case 9:
				previousState = state;
					
				if( menuSprite == null ) {
					loadMenuSprites( );
	
					loadText( );
				}
				
				if( needsRedraw ) {
					frame = 0;
					needsRedraw = false;
				}

				if( frame == 0 ) {
					graphics.setClip(0, 0, 240, 320);
					drawGradient( );
		
					drawArrow( );
		
					logoSprite.drawFrame( graphics, 0, 120, 25, 0, 0 );
					
					menuSprite.setStyle( 1 );
					String s = getText( 1 );					
					
					// A '#' after position 0 is replaced with entry text 62+5k: "Play #" with that
					// text "Two" becomes "Play Two".
					if ( s.indexOf( '#' ) > 0 )
					{
						String s1 = s.substring( 0, s.indexOf( '#' ) );
						s1 += getText( 62 + 5 * localeIndexMap[ menuIndex ] );
						s1 += s.substring( s.indexOf( '#' ) + 1, s.length() );
						s = s1;
					}
					menuSprite.drawWrapped( graphics, s + "\n" + getText(
							58 + 5 * localeIndexMap[ menuIndex ] ), 120, 160,
							Graphics.HCENTER | Graphics.VCENTER );
				}

				// Frame stays 1 after the first draw, so later paints redraw only the two option
				// rows and their highlight.
				frame = 1;

				if( subOption == 1 ) {
					graphics.setColor( 0xA6C4E4 );
					graphics.fillRect( 22, 238, 196, 17 );
	
					graphics.setColor( 0xFFFFFF );
					graphics.drawRect( 22, 238, 196, 17 );
				} else {
					graphics.setColor( 0xA6C4E4 );
					graphics.fillRect( 22, 267, 196, 17 );
	
					graphics.setColor( 0xFFFFFF );
					graphics.drawRect( 22, 267, 196, 17 );
				}
		
				menuSprite.setStyle( 0 );
		
				menuSprite.drawText( graphics, getText( 7 ), 120, 245,
						Graphics.HCENTER | Graphics.VCENTER );
				menuSprite.drawText( graphics, getText( 8 ), 120, 274,
						Graphics.HCENTER | Graphics.VCENTER );
				
				showUrl( );
				
				if( ( pressedKeys & 0x10000 ) != 0 ) {
					needsRedraw = true;
					state = 11;
				} else if( ( pressedKeys & 0x4020 ) != 0 )
				{
					needsRedraw = true;
		
					if( subOption == 1 ) {
						state = 5;
		
					} else {
						state = 14;
						needsRedraw = true;
						frame = 0;				
					}
					
					logoSprite = null;
					System.gc();
				} else if( ( pressedKeys & 0x1414 ) != 0 || ( pressedKeys & 0x2940 ) != 0 ) {
					needsRedraw = true;
					subOption ^= 1;
				} else if( ( pressedKeys & 0x400000 ) != 0 ) {
					needsRedraw = true;
					state = 3;
				}
	
				break;
	
			case 10: { // pause sub menu

					if( previousState == 3 ) {
						if( needsRedraw ) {
							drawMenu( true );
		
							subSelection = 0;
						}
		
						// Entries 0 to 3 use the gradient behind the panel, and entry 4 uses the
						// light background, matching what drawMenu drew.
						if( menuIndex < 4 ) {
							graphics.setClip( 0, 160 - ( 68 >> 1 ), 240, 68 );
							drawGradient( );
						} else {
							graphics.setClip( 0, 160 - ( 68 >> 1 ), 240, 80 + 34 + 60 + 10 );
							drawBackground( );
						}
					}

					frame = 1;
					graphics.setClip( 0, 160 - ( 68 >> 1 ), 240, 68 );

					graphics.setColor( 0x000000 );
					graphics.fillRect( 0, 160 - ( 68 >> 1 ), 240, 68 );
		
					graphics.setColor( 0xFFFFFF );
					graphics.drawLine( 0, 160 - ( 68 >> 1 ), 240, 160 - ( 68 >> 1 ) );
		
					graphics.drawLine( 0, 160 + ( 68 >> 1 ) - 1, 240, 160 + ( 68 >> 1 ) - 1 );
	
					int selY = 0;
		
					// Highlight y per row: 138 and 167 for the two pause entries, and 151 and 170
					// for the confirmation rows.
					if( subSelection == 0 ) {
						if( inSubMenu ) {
							selY = 151;
						} else {
							selY = 138;
						}
					} else if( subSelection == 1 ) {
						if( inSubMenu ) {
							selY = 170;	
						} else {
							selY = 167;	
						}
					}
		
					graphics.setColor( 0xA6C4E4 );
					graphics.fillRect( 22, selY, 196, 17 );
		
					graphics.setColor( 0xFFFFFF );
					graphics.drawRect( 22, selY, 196, 17 );
		
					menuSprite.setStyle( 0 );
	
					if( inSubMenu ) {
						drawSubMenuLabels( );
					} else {

						menuSprite.drawText( graphics, getText( 40 ), 120,
								147, Graphics.HCENTER | Graphics.VCENTER );
						menuSprite.drawText( graphics, getText( 43 ), 120,
								176, Graphics.HCENTER | Graphics.VCENTER );
					}
	
					// Mask 0xD04 covers codes 1 and 2 and number keys 2 and 8; with two rows, XOR
					// flips between them.
					if( ( pressedKeys & 0xD04 ) != 0 ) {
						subSelection ^= 1;
					}

					if( ( pressedKeys & 0x4020 ) != 0 ) {
	
						if( subSelection == 0 ) {
							// unpause & resume
							frame = 0;
							needsRedraw = true;
		
							inSubMenu = false;
		
							state = previousState;

						} else if( inSubMenu ) {
							// quit
							destroy( );
							midlet.exitApp( );//quit
						} else {
							// ask for confirmation
		
							subSelection = 0;
							inSubMenu = true;
		
						}
					}
		
					if( ( pressedKeys & 0x10000 ) != 0   || ( pressedKeys & 0x400000 ) != 0) {
						// back
						needsRedraw = true;
						state = previousState;
					}

				}
				break;
	
			case 11: { // pause menu
		
				// The panel is 68 px high, or 83 px when paused from state 3, which has a fourth
				// entry.
				int panelHeight = 68;
		
				int offset = 0;
				if( previousState == 3 ) {
					panelHeight = 83;
				}

				if( previousState == 3 ) {
					if( needsRedraw ) {
						drawMenu( true );
					}
		
					if( menuIndex < 4 ) {
		
						if( previousState == 3 ) {
							graphics.setClip( 0, 160 - ( panelHeight >> 1 ) + 10, 240, panelHeight );
						} else {
							graphics.setClip( 0, 160 - ( panelHeight >> 1 ), 240, panelHeight );
						}

						drawGradient( );
		
					} else {
						graphics.setClip( 0, 160 - ( panelHeight >> 1 ), 240, 160 + ( panelHeight >> 1 ) - 10 );
						drawBackground( );
					}
				} else if( previousState == 4 ) {
					graphics.setClip( 0, 264, 240, 45 );
					drawBackground( );
				} else if( previousState == 9 ) {
					if( needsRedraw ) {
						graphics.setClip( 0, 160 - ( panelHeight >> 1 ), 240, panelHeight );
						drawGradient( );
					}
				}
				frame = 1;	

				if( previousState == 3 ) {
					graphics.setClip( 0, 160 - ( panelHeight >> 1 ) + 7, 240, panelHeight + 3 );

					graphics.setColor( 0x000000 );
					graphics.fillRect( 0, 160 - ( panelHeight >> 1 ) + 7, 240, panelHeight + 3 );

					graphics.setColor( 0xFFFFFF );
					graphics.drawLine( 0, 160 - ( panelHeight >> 1 ) + 7, 240, 160 - ( panelHeight >> 1 ) + 7 );
					graphics.drawLine( 0, 160 + ( panelHeight >> 1 ) + 10, 240, 160 + ( panelHeight >> 1 ) + 10 );
				} else {
					graphics.setClip( 0, 160 - ( panelHeight >> 1 ), 240, panelHeight );

					graphics.setColor( 0x000000 );
					graphics.fillRect( 0, 160 - ( panelHeight >> 1 ), 240, panelHeight );

					graphics.setColor( 0xFFFFFF );
					graphics.drawLine( 0, 160 - ( panelHeight >> 1 ), 240, 160 - ( panelHeight >> 1 ) );
					graphics.drawLine( 0, 160 + ( panelHeight >> 1 ) - 1, 240, 160 + ( panelHeight >> 1 ) - 1 );
				}
		
				int numMenuItems = 3;
				
				int selY = 0;

				if( subSelection == 0 ) {
					// Rows sit at y 132 (24+84+52-28), 151, 170 and 187 for selections 0 to 3.
					selY = 24 + 84 + 52 - 28;
				} else if( subSelection == 1 ) {
					selY = 151;
				} else if( subSelection == 2 ) {
					selY = 170;
				} else if( subSelection == 3 ) {
					selY = 187;
				}
		
				graphics.setColor( 0xA6C4E4 );
				graphics.fillRect( 22, selY, 196, 17 );
	
				graphics.setColor( 0xFFFFFF );
				graphics.drawRect( 22, selY, 196, 17 );

				menuSprite.setStyle( 0 );
	
				// In the confirmation view, row 0 holds text 23 and cannot be selected; offset 1
				// makes the wrapping below start at row 1.
				if( inSubMenu ) {
					drawSubMenuLabels( );
					offset = 1;
				} else {
					menuSprite.drawText( graphics, getText( 40 ), 120, 139,
							Graphics.HCENTER | Graphics.VCENTER );					
					
					if( previousState == 9 ) {					
						menuSprite.drawText( graphics, getText( 41 ), 120, 158,
								Graphics.HCENTER | Graphics.VCENTER );					
					} else {
						menuSprite.drawText( graphics, getText( 42 ), 120, 158,
											Graphics.HCENTER | Graphics.VCENTER );						
					}
					
					if( previousState == 3 ) {						
						menuSprite.drawText( graphics, getText( 41 ), 120, 177,
								Graphics.HCENTER | Graphics.VCENTER );
						
						menuSprite.drawText( graphics, getText( 43 ), 120, 194,
								Graphics.HCENTER | Graphics.VCENTER );
					} else {
						menuSprite.drawText( graphics, getText( 43 ), 120, 177,
								Graphics.HCENTER | Graphics.VCENTER );
					}
				}
		
				// Mask 0x900 covers code 2 and key 8 (down). From state 3 the rows wrap after row
				// numMenuItems, and elsewhere after numMenuItems-1, so 4 or 3 rows, and 2 in the
				// confirmation view.
				if( ( pressedKeys & 0x900 ) != 0 ) {
					if( previousState == 3 ) {
						if( inSubMenu ) {
							if( subSelection == numMenuItems - 1 ) {
								subSelection = offset;
							} else {
								subSelection++ ;
							}
						} else {
							if( subSelection == numMenuItems ) {
								subSelection = offset;
							} else {
								subSelection++ ;
							}
						}
					} else if( subSelection == numMenuItems - 1 ) {
						subSelection = offset;
					} else {
						subSelection++ ;
					}
				}
	
				// Mask 0x404 covers code 1 and key 2 (up), and wraps to the last row with the same
				// row counts as the down key.
				if( ( pressedKeys & 0x404 ) != 0 ) {

					if( previousState == 3 ) {
						if( inSubMenu ) {
							if( subSelection == offset ) {
								subSelection = numMenuItems - 1;
							} else {
								subSelection-- ;
							}
						} else {
							if( subSelection == offset ) {								
								subSelection = numMenuItems;
							} else {
								subSelection-- ;
							}
						}
					} else if( subSelection == offset ) {
						subSelection = numMenuItems - 1;
					} else {
						subSelection-- ;
					}
				}
	
				if( ( pressedKeys & 0x4020 ) != 0 ) {
	
					// Outside the confirmation view offset is 0, so row 0 resumes the previous
					// screen.
					if( subSelection == offset && !inSubMenu ) {
						// unpause & resume
						frame = 0;
		
						subSelection = offset;

						needsRedraw = true;
		
						state = previousState;

					} else if( subSelection == 1 ) {
						if( inSubMenu ) {
							// back
							inSubMenu = false;
		
							frame = 0;
							needsRedraw = true;
		
							subSelection = 0;
							state = previousState;
		
						} else if( previousState == 9 ) {
							// main menu
							frame = 0;
							subSelection = offset;
							needsRedraw = true;
							state = 2;

						} else {
							// credits
							frame = 0;
							subSelection = offset;
							needsRedraw = true;

							state = 12;

						}
					} else if( subSelection == 2 ) {
						if( inSubMenu ) {
							// quit
							destroy( );
							midlet.exitApp( );//quit
						} else if( previousState == 3 ) {
							// main menu
							frame = 0;
							subSelection = offset;
							needsRedraw = true;
							state = 2;
						} else {
							// ask for confirmation
		
							inSubMenu = true;
							subSelection = 1;
		
						}
					} else if( subSelection == 3 ) {
						if( inSubMenu ) {
							// quit
							destroy( );
							midlet.exitApp( );//quit
						} else {
							// ask for confirmation
		
							inSubMenu = true;
							subSelection = 1;
		
						}
					}
				}
	
				// Code 6 or code -11 leaves the confirmation view and returns to the paused
				// screen.
				if( ( pressedKeys & 0x10000 ) != 0   || ( pressedKeys & 0x400000 ) != 0) {
					// back
					inSubMenu = false;
					needsRedraw = true;
					state = previousState;
				}
			}
			break;
	
			case 12: { // credits
	
				if( needsRedraw ) {
					needsRedraw = false;
	
					graphics.setColor( 0xA6C4E4 );
	
					graphics.setClip( 0, 0, 240, 320 );
					graphics.fillRect( 0, 0, 240, 320 );
		
					menuSprite.setStyle( 0 );
		
					menuSprite.drawText( graphics, getText( 37 ), 235, 315,
							Graphics.BOTTOM | Graphics.RIGHT );
		
					menuSprite.setStyle( 0 );
		
					if( confirmSelection == 0 ) {
						// Selection 0 shows text 58, text 24 and the MIDlet-Version property;
						// selection 1 shows text 25.
						menuSprite.drawWrapped( graphics, getText( 58 ) + getText( 24 )
								+ GloftGLMH.app.getAppProperty( "MIDlet-Version" ), 120, 160,
								Graphics.HCENTER | Graphics.VCENTER );
					} else {
						menuSprite.drawWrapped( graphics, getText( 25 ), 120, 160,
								Graphics.HCENTER | Graphics.VCENTER );
					}
					frame = 0;
				}
				// The arrow inset over frames 0 to 5 is |3-frame|+2: 5, 4, 3, 2, 3, 4, so the
				// arrows sway in and out.
				int step = 3 - frame;
				if( step < 0 ) {
					step = -step;
				}
				step += 2;
				// Fills the two side strips before the arrows are redrawn, clearing the arrows of
				// the last frame.
				graphics.setClip( 0, 142, 29, 37 );
				graphics.fillRect( 0, 142, 29, 37 );
				
				graphics.setClip( 211, 142, 29, 37 );
				graphics.fillRect( 211, 142, 29, 37 );
	
				graphics.setClip( 0, 0, 240, 320 );
	
				arrowSprite.drawFrame( graphics, 0, step, 160, 0, 0 );
				arrowSprite.drawFrame( graphics, 1, 217 - step, 160, 0, 0 );
	
				frame = ( frame + 1 ) % 6;			
				
				if( ( pressedKeys & 0x2940 ) != 0 ) {
					confirmSelection++ ;
					confirmSelection %= 2;
					needsRedraw = true;
				} else if( ( pressedKeys & 0x1414 ) != 0 ) {
					confirmSelection-- ;
					if( confirmSelection < 0 ) {
						confirmSelection = 1;
					}
					needsRedraw = true;
	
				} else if( ( pressedKeys & 0x8000 ) != 0 || ( pressedKeys & 0x400000 ) != 0) {
					confirmSelection = 0;
					needsRedraw = true;
					frame = 0;
					state = previousState;
				}
			}
			break;
	
			case 14: // go direct to game
	
				if( menuSprite == null ) {
					loadResource( "/d1", true );
					loadMenuSprites( );
					loadText( );
				}
	
				drawLoading( frame );
	
				// Frame stops at 7, so startLevel is called once, at frame 6, after six bar steps.
				if( frame == 6 ) {
	
					if( menuIndex < 4 ) {
						midlet.startLevel( localeIndexMap[ menuIndex ] );
					} else {
						midlet.startLevel( menuIndex );
					}
	
				}
	
				if( frame < 7 ) {
					frame++ ;
				}
	
				break;
	
			case 15: // Show logo
	
				if( showSplash( ) ) {
					state = 16;
					frame = 0;
					splashTimer = 0;
				}
				break;
	
			case 16: // Show OEM logo
	
				if( showBrand( ) ) {
					state = 0;
					frame = 0;
				}
				break;
			}

			if( screenImage != null && graphics != null ) {
				g.drawImage( screenImage, 0, 0, Graphics.LEFT | Graphics.TOP );
				// A release deferred by keyReleased is replayed after this paint, so a key pressed
				// and released within one frame was still seen as pressed.
				if ( pendingKey != 1337 ) {
					keyReleased(pendingKey);
					pendingKey = 1337;
				}
			}
		}

		/**
		 * Draws rows y 150 to 169 for bands 0 to height-1. Each band uses its own 40 offsets, and
		 * a row is skipped once its ends cross: offsets 50 and 60 with offset 2 draw from x 30 to
		 * 200.
		 */
		private void drawBands( int height, int offset ) {
		// Horizontal stripes

		int k = 0;
		for( int i = 0; i < height; i++ ) {
			graphics.setColor( bandColors[ i ] );
			for( int j = 0; j < 20; j++ ) {
				int beginA = bandOffsets[ k ] - offset * 10;
				k++ ;
				int beginB = 240 - bandOffsets[ k ] + offset * 10;
				k++ ;
				if( beginA < beginB ) {
					graphics.drawLine( beginA, 150 + j, beginB, 150 + j );
				}
			}
		}
	}
	
	/**
	 * Draws the logo image on each paint while needsRedraw is set, and falls back to
	 * backgroundSprite on a light blue fill if the image fails to load.
	 */
	private boolean showSplash() {
		splashTimer++ ;

		if( needsRedraw ) {
			try {
				if( logoImage == null ) {
					logoImage = Image.createImage( "/logo_big.png" );
				}
	
				graphics.setClip( 0, 0, 240, 320 );
	
				graphics.setColor( 0xFFFFFF );
				graphics.fillRect( 0, 0, 240, 320 );
	
				graphics.drawImage( logoImage, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER );
	
			} catch( Exception e ) {
				try {
					graphics.setClip( 0, 0, 240, 320 );
	
					graphics.setColor( 0xA6C4E4 );
					graphics.fillRect( 0, 0, 240, 320 );
		
					backgroundSprite.drawFrame( graphics, 0, 240 / 2, 320 / 2, 0, 0 );
					
				} catch( Exception ie ) {
				}
			}
		}

		// Finishes after 50 calls and drops the image reference.
		if( splashTimer < 50 ) {
			return false;
		}
		logoImage = null;
		return true;
	}
	
	/**
	 * Draws the brand image the same way as showSplash does, with no fallback, and finishes after
	 * 50 calls.
	 */
	private boolean showBrand() {
		splashTimer++ ;

		if( needsRedraw ) {
			try {
				if( brandImage == null ) {
					brandImage = Image.createImage( "/logo_brand.png" );
				}

				graphics.setClip( 0, 0, 240, 320 );

				graphics.setColor( 0xFFFFFF );
				graphics.fillRect( 0, 0, 240, 320 );

				graphics.drawImage( brandImage, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER );

			} catch( Exception e ) {
				e.printStackTrace( );
			}
		}

		if( splashTimer < 50 ) {
			return false;
		}
		brandImage = null;
		return true;
	}
	
	/**
	 * Format: a little-endian 16-bit entry count, then a little-endian 32-bit offset per entry,
	 * then the chunk bytes in order. Count 3 with offsets 0, 10, 25 gives a 10-byte chunk 0 and a
	 * 15-byte chunk 1. All chunks are read at once; any exception is swallowed and leaves what was
	 * read so far.
	 */
	private void loadResource( String resName, boolean immediate ) {

		closeResource( );

		try {

			resourceStream = "a".getClass( ).getResourceAsStream( resName );

			resourceCount = resourceStream.read( ) & 0xff;
			resourceCount += ( resourceStream.read( ) & 0xff ) << 8;

			resourceOffsets = new int[ resourceCount ];

			for( int i = 0; i < resourceCount; i++ ) {
				resourceOffsets[ i ] = resourceStream.read( ) & 0xff;
				resourceOffsets[ i ] += ( resourceStream.read( ) & 0xff ) << 8;
				resourceOffsets[ i ] += ( resourceStream.read( ) & 0xff ) << 16;
				resourceOffsets[ i ] += ( resourceStream.read( ) & 0xff ) << 24;
			}

			resourceChunks = new byte[ resourceCount ][ ];

			int length;
			for( int i = 0; i < resourceCount - 1; i++ ) {

				if( ( length = resourceOffsets[ i + 1 ] - resourceOffsets[ i ] ) > 0 ) {
					resourceChunks[ i ] = new byte[ length ];
					int filled = 0;
					// One read call may return fewer bytes than asked for, so reading loops until
					// the chunk is full or the stream ends.
					while( filled < length ) {
						int n = resourceStream.read( resourceChunks[ i ], filled, length - filled );
						if( n < 0 ) {
							break;
						}
						filled += n;
					}
					
				}
			}
			resourceStream.close( );
			resourceStream = null;
			System.gc( );

		} catch( Exception e1 ) {
		
		}
		System.gc( );
		
	}
	
	/**
	 * After this, resourceCount is 0, so readChunk and releaseChunk return at once until another
	 * pack is loaded.
	 */
	private void closeResource() {
		if( resourceStream != null ) {
			try {
				resourceStream.close( );
				resourceStream = null;
			} catch( Exception e ) {}
		}

		resourceOffsets = null;
		resourceChunks = null;

		resourceCount = 0;
		System.gc( );
	}
	
	/**
	 * Nulls a slot so that its array can be collected; the reference returned earlier by readChunk
	 * stays valid.
	 */
	private void releaseChunk( int resourceId ) {
		if( resourceId < 0 || resourceId >= resourceCount - 1 ) {
			return;
		}
		
		if( resourceChunks == null ) {
			return;
		}

		resourceChunks[ resourceId ] = null;
	}
	
	/**
	 * Returns null for a position outside the n-1 chunks or for an empty chunk. Preloaded chunks
	 * are returned as the stored array itself, so callers share it with the pack. The stream path
	 * reads only forwards from resourceIndex.
	 */
	private byte[] readChunk( int pos, boolean log ) {

		int size;

		if( pos < 0 || pos >= resourceCount - 1 ) {
			return null;
		}

		if( ( size = resourceOffsets[ pos + 1 ] - resourceOffsets[ pos ] ) == 0 ) {
			return null;
		}

		if( resourceChunks != null ) {
			return resourceChunks[ pos ];
		}

		byte[] chunk = null;
		try {
			if( pos < resourceIndex ) {
				return null;
			}
			int skipSize = resourceOffsets[ pos ] - resourceOffsets[ resourceIndex ];

			if( skipSize > 0 ) {
				resourceStream.skip( skipSize );
			}

			chunk = new byte[ size ];

			resourceStream.read( chunk );

			resourceIndex = pos + 1;

		} catch( Exception localException ) {}
		System.gc( );
		return chunk;
	}
	
	/**
	 * The length drops the zero terminator: with offsets 3 and 7, id 0 gives offset 0 and length
	 * 2, and id 1 gives offset 3 and length 3.
	 */
	private String getText( int id ) {
		if( id < 0 || id >= textOffsets.length ) {
			return "";
		}
		int offset = ( id == 0 ) ? 0 : ( textOffsets[ id - 1 ] & 0xFFFF );

		int len = ( textOffsets[ id ] & 0xFFFF ) - offset - 1;

		if( len == 0 ) {
			return "";
		}

		try {
			return new String( textData, offset, len, "ISO-8859-1" );
		} catch( Exception e ) {}
		return "00";
	}
	
	protected final void keyPressed( int keyCode ) {
		// Only one key is tracked: each press replaces the whole held mask with the new key's bit.
		heldKeys = mapKey( keyCode );
	}

	protected final void keyRepeated( int keyCode ) {
		heldKeys = mapKey( keyCode );
	}

	protected final void keyReleased( int keyCode ) {
		int mappedKey = mapKey( keyCode );
		// The first release is only recorded; paint replays it after drawing, so the press stays
		// visible for one whole frame.
		if ( pendingKey == 1337 ) {
			pendingKey = keyCode;
			return;
		}
		
		// A key already seen in the last frame is cleared from the held mask; otherwise its bit is
		// added to pendingReleases.
		if ( ( prevKeys & mappedKey ) != 0 ) {
			heldKeys &= ~mappedKey;
		} else {
			pendingReleases |= mappedKey;
		}		
	}

	/**
	 * Maps a key code to its bit mask; codes other than -11 are taken as absolute values.
	 */
	private static int mapKey(int keyCode) {
		// Negative codes are folded to positive ones, so -5 and 5 both give 0x4000; only -11 keeps
		// its sign.
		if( keyCode != -11 ) {
			keyCode = Math.abs( keyCode );
		}
		switch( keyCode ) {
			case Canvas.KEY_NUM0:
				return 0x1;
			case Canvas.KEY_NUM1:
				return 0x2;
			case Canvas.KEY_NUM2:
				return 0x4;
			case Canvas.KEY_NUM3:
				return 0x8;
			case Canvas.KEY_NUM4:
				return 0x10;
			case Canvas.KEY_NUM5:
				return 0x20;
			case Canvas.KEY_NUM6:
				return 0x40;
			case Canvas.KEY_NUM7:
				return 0x80;
			case Canvas.KEY_NUM8:
				return 0x100;
			case Canvas.KEY_NUM9:
				return 0x200;
			case Canvas.KEY_POUND:
				return 0x80000;
			case Canvas.KEY_STAR:
				return 0x40000;
			case -1000:
				return 0x20000;
			case -11:
				return 0x400000;
			case 1:
				return 0x400;
			case 2:
				return 0x800;
			case 3:
				return 0x1000;
			case 4:
				return 0x2000;
			case 5:
				return 0x4000;
			case 6:
				return 0x10000;
			case 7:
				return 0x8000;
			default:
				break;
		}

		return 0;

	}
	
	/**
	 * Draws the small red triangle, with a black outline, in the bottom-left corner.
	 */
	private void drawArrow() {
		graphics.setColor( 0 );
		graphics.fillTriangle( 3, 311, 3 + 12, 311, 3 + 6, 317 );
		graphics.setColor( 0xFF0000 );
		graphics.fillTriangle( 5, 312, 5 + 8, 312, 5 + 4, 316 );
	}
	
	/**
	 * A pending left or right move is applied here, one call after the key, wrapping from 0 to 4
	 * and from 4 to 0. After a move or an outside request it redraws everything; otherwise it
	 * repaints only the 37-pixel band at y 132 and the changing labels.
	 */
	private void drawMenu( boolean drawFrame ) {
		int offset = 132;
		if( leftTimer > 0 ) {
			leftTimer-- ;
			if( leftTimer == 0 ) {
				menuIndex-- ;
				if( menuIndex < 0 ) {
					menuIndex = 4;
				}
				needsRedraw = true;
			}
		}

		if( rightTimer > 0 ) {
			rightTimer-- ;
			if( rightTimer == 0 ) {
				menuIndex++ ;
				if( menuIndex >= 5 ) {
					menuIndex = 0;
				}

				needsRedraw = true;
			}
		}

		if( needsRedraw ) {

			graphics.setClip( 0, 0, 240, 320 );
			frame = 0;

			if( menuIndex < 4 ) {
				drawGradient( );
			} else {
				drawBackground( );
			}
		} else if( menuIndex < 4 ) {
			graphics.setClip( 0, offset, 240, 36 + 1 );
			drawGradient( );
		} else {
			// For entry 4 the partial redraw repaints the two side strips and the lower area,
			// leaving the centre text as it was.
			graphics.setClip( 0, offset, 29, 36 + 1 );
			drawBackground( );

			graphics.setClip( 211, offset, 29, 36 + 1 );
			drawBackground( );

			graphics.setClip( 0, 271, 240, 167 );
			drawBackground( );
			
		}
		graphics.setClip( 0, 0, 240, 320 );

		if( menuIndex == 4  ) {

			if( needsRedraw ) {
				backgroundSprite.drawFrame(graphics, 0, 120, 0, 0, 0);	
			}
			

			// In the 8-frame cycle of state 3 the label box for entry 4 is drawn for frames 0 to
			// 3, so it blinks.
			if( frame < 4 ) {
				menuSprite.setText( getText( 4 ) );
				int w = Sprite.lastTextWidth;

				menuSprite.setText( getText( 14 ) );
				if( w < Sprite.lastTextWidth ) {
					w = Sprite.lastTextWidth;
				}

				graphics.setColor( 0xDB0606 );
				graphics.fillRect( 120 - ( w >> 1 ) - 3, 272, w + 3 * 2, 33 );
				
				graphics.setColor( 0xFFFFFF );
				graphics.drawRect( 120 - ( w >> 1 ) - 3 - 1, 271, w + 3 * 2 + 1, 34 );
				
				menuSprite.setStyle( 0 );

				menuSprite.drawText( graphics, getText( 4 ), 120, 274,
						Graphics.TOP | Graphics.HCENTER );
								
				menuSprite.drawText( graphics, getText( 14 ), 120, 289,
						Graphics.TOP | Graphics.HCENTER );
			}

			if( needsRedraw ) {
				menuSprite.setStyle( 0 );
				menuSprite.drawWrapped( graphics, getText( 49 ), 120, 160,
						Graphics.HCENTER | Graphics.VCENTER );
			}
		} else {

			if( needsRedraw ) {
				characterSprites[ menuIndex ].drawFrame( graphics, 0, 120, 160, 0, 0 );

				menuSprite.setStyle( 1 );
				// Each entry owns five text ids from 58+5k; id +1 is the line drawn under the
				// sprite.
				menuSprite.drawWrapped( graphics, getText( 58 + 5 * localeIndexMap[ menuIndex ] + 1 ), 120, 295,
						Graphics.HCENTER | Graphics.VCENTER );
			} else {

			
					characterSprites[ menuIndex ].drawFrame( graphics, 1, 120, 160, 0, 0 );



					if( frame >= 4 ) {
						
						
	
						menuSprite.setText( getText( 4 ) );
						int w = Sprite.lastTextWidth;

						// In state 4 the second label is text 16, and elsewhere text 6.
						menuSprite.setText( getText( state == 4 ? 16 : 6 ) );
						if( w < Sprite.lastTextWidth ) {
							w = Sprite.lastTextWidth;
						}

						graphics.setColor( 0xDB0606 );
						graphics.fillRect( 120 - ( w >> 1 ) - 3, offset + 1, w + 3 * 2, 33 );

						menuSprite.setStyle( 0 );

					
							menuSprite.drawText( graphics, getText( 4 ), 120, offset + 3, Graphics.TOP | Graphics.HCENTER );
							
							menuSprite.drawText( graphics, getText( state == 4 ? 16 : 6 ), 120, offset + 3 + 15, Graphics.TOP | Graphics.HCENTER );						

					}

			}
		}

		// The side arrows sway with inset |3-frame|+2 but are left out in state 4.
		if( state != 4 ) {
			int step = 3 - frame;
			if( step < 0 ) {
				step = -step;
			}
			step += 2;
			arrowSprite.drawFrame( graphics, 0, step, 150, 0, 0 );
			arrowSprite.drawFrame( graphics, 1, 240 - 23 - step, 150, 0, 0 );

		}

		drawArrow( );

		if( needsRedraw ) {
			needsRedraw = false;
		}
	}
	
	/**
	 * A full redraw puts the cursor back on row 0. Five rows are drawn at y 110+40i: rows 0 to 3
	 * use entry text 58+5k and row 4 text 34. The red highlight shows for frames 0 to 3 of a
	 * 9-frame cycle.
	 */
	private void drawMainMenu() {
		final int width = 240;
		final int entries = 4;
		final int textSpacing = 40;

		if( needsRedraw ) {
			graphics.setClip( 0, 0, 240, 320 );
			frame = 0;
			menuIndex = 0;
			
			drawGradient( );
			
			needsRedraw = false;
			logoSprite.drawFrame( graphics, 0, width >> 1, 25, 0, 0 );
			
			menuSprite.setStyle( 1 );
			menuSprite.drawWrapped( graphics, getText( 0 ), width >> 1, 60,
					Graphics.HCENTER );			
		}
		
		
		for( int i = 0; i <= entries; i++ ) {
			if( i != 4) {				
				menuSprite.drawWrapped( graphics, getText( 58 + localeIndexMap[ i ] * 5 ), 33, 110 + i * textSpacing, Graphics.TOP | Graphics.LEFT );
			} else {				
				menuSprite.drawWrapped( graphics, getText( 34 ), 33, 110 + i * textSpacing, Graphics.TOP | Graphics.LEFT );
			}
		}
		
		graphics.setClip( 0, 0, 240, 320 );
		for( int i  = 0; i <= entries; i++ ) {
			iconSprite.drawIcon( graphics, i, 13, 110 + i * textSpacing , 0 );
			graphics.setColor( 0xFFFFFF );
			graphics.drawRect( 9, 106 + i * textSpacing, 221, 22 );
		}
		
		
		 
		if( frame < 4 ) {		
			graphics.setColor( 0xFF0000 );
			graphics.drawRect( 9, 106 + menuIndex * textSpacing, 221, 22 );
		}

		// Up (0x404) and down (0x900) wrap the cursor through 0..4.
		if( ( pressedKeys & 0x404 ) != 0 ) {
			menuIndex-- ;
			if( menuIndex < 0 ) {
				menuIndex = entries;
			}
		} else if( ( pressedKeys & 0x900 ) != 0 ) {
			
			menuIndex++ ;
			if( menuIndex >= entries + 1 ) {
				menuIndex = 0;
			}
			
		} 

		if( ( pressedKeys & 0x10000 ) != 0 ) {
			needsRedraw = true;
			frame = 0;
			state = 11;
			return;
		}
		// Confirm goes to the entry screen (state 3); code 6, tested first, opens the pause menu.
		if( ( pressedKeys & 0x14020 ) != 0 ) {
			state = 3;
			needsRedraw = true;
			return;
		}

		frame++ ;
		if( frame > 8 ) {
			frame = 0;
		}

		drawArrow( );
	}
	
	/**
	 * Helper function, draws sub menu labels
	 */

	private void drawSubMenuLabels() {
		menuSprite.drawText( graphics, getText( 23 ), 120, 139,
				Graphics.HCENTER | Graphics.VCENTER );

		menuSprite.drawText( graphics, getText( 36 ), 120, 158,
				Graphics.HCENTER | Graphics.VCENTER );
		menuSprite.drawText( graphics, getText( 35 ), 120, 177,
				Graphics.HCENTER | Graphics.VCENTER );
	}
	
	private void drawGradient() {

		int color;
		int grayLevel;
		int yBegin = 0;

		// 64 bands of 5 pixels, brightening towards the middle
		for( int i = 0; i < 64; i++ ) {

			// Color rises from 0 to 31 and falls back to 0, giving green = color and blue =
			// color*4: band 31 is 0x1F7C.
			color = i;
			if( i > 31 ) {
				color = 64 - i - 1;
			}

			grayLevel = 0;

			grayLevel += color << 2;

			graphics.setColor( 0xFF << 24 | color << 8 | grayLevel );

			// Java masks an int shift count to five bits, so >> 32 leaves the value unchanged;
			// band i starts at y 5*i and is 6 px tall, overlapping the next by one row.
			graphics.fillRect( 0, yBegin >> 32, 240, ( ( yBegin + 5 ) >> 32 ) - ( yBegin >> 32 ) + 1 );
			yBegin += 5;
		}
	}
	
	private void drawBackground() {

		graphics.setColor( 0xA6C4E4 );
		graphics.fillRect( 0, 0, 240, 320 );

		graphics.setColor( 0xFFFFFF );
		// A 360-degree arc fills the whole ellipse centred at (120, 0), so only its lower half
		// shows as a white dome at the top.
		graphics.fillArc( -46, -85, 332, 170, 180, 360 );
	}
	
	/**
	 * The parameter shadows the frame field and is clamped to 7; the white line grows by
	 * frame*82/7, so frame 3 gives 35 px and frame 7 the full 82 px inside the 84-px box.
	 */
	private void drawLoading( int frame ) {
		if( needsRedraw ) {

			graphics.setClip( 0, 0, 240, 320 );
			drawGradient( );
			needsRedraw = false;
		}
		if( frame > 7 ) {
			frame = 7;
		}

		graphics.setColor( 0x0052DE );
		graphics.drawRect( 78, 170, 84, 2 );

		graphics.setColor( 0xFFFFFF );
		graphics.drawLine( 78 + 1, 170 + 1, 78 + 1 + frame * 82 / 7, 171 );

		if( menuSprite != null ) {
			menuSprite.setStyle( 0 );

			// State 14 shows text 12 above the bar and other states text 21; text 22 always sits
			// below it.
			if( state == 14 ) {
				menuSprite.drawWrapped( graphics, getText( 12 ), 120, 150,
						Graphics.HCENTER | Graphics.VCENTER );
			} else {
				menuSprite.drawWrapped( graphics, getText( 21 ), 120, 150,
						Graphics.HCENTER | Graphics.VCENTER );
				
			}

			menuSprite.drawWrapped( graphics, getText( 22 ), 120, 200,
					Graphics.HCENTER | Graphics.VCENTER );
			
		}
	}
	/**
	 * Helper function, stops given midi index
	 */
	private void stopMidi( int i ) {
		try {
			// Returns while no player is recorded, so a second call after a stop does nothing.
			if( players == null || currentPlayerIndex < 0 || i < 0 ) {
				return;
			}

			// stop leaves a started player prefetched, so a playing player passes both checks and
			// is stopped and then deallocated before it is closed.
			if( players[ i ].getState( ) == Player.STARTED ) {
				players[ i ].stop( );
			}
			
			if( players[ i ].getState( ) == Player.PREFETCHED ) {
				players[ i ].deallocate( );
			}			
			
			currentPlayerIndex = -1;

			players[ i ].close( );
			
			players[ i ] = null;

		} catch( Exception localException ) {
			System.out.println( "Stop Sound Exception" + localException );
		}
	}
	

	/**
	 * The masks are number keys 4, 8, 3, 7 and 8, as mapped by mapKey.
	 */
	private int[] cheatSequence = { 0x10, 0x100, 0x8, 0x80, 0x100 };
	/**
	 * Counts how many keys of the sequence have matched so far.
	 */
	private int cheatProgress = 0;

	/**
	 * Called each frame by states 3, 4 and 9. A wrong key resets progress without counting itself:
	 * 4, 8, 4 leaves progress at 0. Once complete, the next key press restarts matching.
	 */
	private void showUrl( ) {

		if( pressedKeys != 0 && cheatProgress >= cheatSequence.length ) {
			cheatProgress = 0;
		}

		if( cheatProgress < cheatSequence.length ) {
			if( ( pressedKeys & cheatSequence[ cheatProgress ] ) != 0 ) {
				cheatProgress++ ;
			} else if( pressedKeys != 0 ) {
				cheatProgress = 0;
			}
		}

		if( cheatProgress == cheatSequence.length ) {
			String urlLabel;
			// Entries 0 to 3 show their Full-Version-URL property, and entry 4 shows URL-OPERATOR.
			if( menuIndex < 4 ) {
				urlLabel = "Full-Version-URL-" + localeCodes[ localeIndexMap[ menuIndex ] ] + ": "
                        + midlet.getAppProperty( "Full-Version-URL-"
                                + localeCodes[ localeIndexMap[ menuIndex ] ] );
			} else {
				urlLabel = "URL-OPERATOR: " + midlet.getAppProperty( "URL-OPERATOR" );
			}
            graphics.setClip( 0, 0, 240, 120 );
            graphics.setColor( 0x000000 );
            graphics.fillRect( 0, 0, 240, 120 );

            int textY = 3;
            while( urlLabel.length( ) > 0 ) {
                String line = urlLabel.substring( 0, urlLabel.length( ) > 30 ? 30 : urlLabel.length( ) );
                urlLabel = urlLabel.length( ) > 30 ? urlLabel.substring( 30 ) : "";

                menuSprite.drawText( graphics, line.toUpperCase( ), 3, textY, Graphics.LEFT | Graphics.TOP );

                textY += 15;
            }
        }

	}
	
}
