package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The launcher's sprite and bitmap font, read from one chunk of a resource pack.
 *
 * Chunk layout (little-endian): u16 frame count n; n frames of six s16 (sx, sy, w, h, dx, dy):
 * the frame's rectangle in the sheet and where it is drawn from the given point; u8 palette
 * count p; p u32 ARGB colours; then the sheet as PNG bytes, or nothing when the sheet comes in
 * {@link #image} and {@link #init()} reads it. As a font, frame c - 32 is the glyph of character c.
 */
final class Sprite {

	/** Width of the text last given to {@link #setText(String)} or drawn. */
	static int lastTextWidth;

	/** Sheet bytes (PNG) given apart from the frame data; read by init(). */
	byte[] image;

	private short[] frames;

	private int frameCount;

	private int[] paletteColors;

	private Image sheet;

	private Image[] paletteSheets;

	private int style;

	private int lineHeight;

	Sprite() {
	}

	/** Reads the frame table, the palettes and, if the data holds it, the sheet. */
	void setText( byte[] data, int offset ) {
		if( data == null ) {
			return;
		}
		int p = offset;
		frameCount = ( data[ p++ ] & 0xFF ) | ( data[ p++ ] & 0xFF ) << 8;
		frames = new short[ frameCount * 6 ];
		lineHeight = 0;
		for( int i = 0; i < frames.length; i++ ) {
			frames[ i ] = ( short )( ( data[ p++ ] & 0xFF ) | ( data[ p++ ] & 0xFF ) << 8 );
			// Index 3 of each six is the frame height. The tallest plus 1 becomes the line height,
			// so 11 gives 12.
			if( i % 6 == 3 && frames[ i ] > lineHeight ) {
				lineHeight = frames[ i ];
			}
		}
		lineHeight++ ;
		paletteColors = new int[ data[ p++ ] & 0xFF ];
		paletteSheets = new Image[ paletteColors.length ];
		for( int i = 0; i < paletteColors.length; i++ ) {
			paletteColors[ i ] = ( data[ p ] & 0xFF ) | ( data[ p + 1 ] & 0xFF ) << 8
					| ( data[ p + 2 ] & 0xFF ) << 16 | ( data[ p + 3 ] & 0xFF ) << 24;
			p += 4;
		}
		// The sheet is read only when bytes follow the palettes; otherwise the one set by init()
		// is kept.
		if( p < data.length ) {
			sheet = Image.createImage( data, p, data.length - p );
		}
	}

	/** Measures a text: its width goes to lastTextWidth. */
	void setText( String text ) {
		lastTextWidth = textWidth( text );
	}

	/** Reads the sheet given in image. */
	void init() {
		if( image != null ) {
			sheet = Image.createImage( image, 0, image.length );
			// Dropped once decoded, so a second init() call keeps the current sheet.
			image = null;
		}
	}

	/**
	 * Builds palette p of the frames first to last (-1: to the last frame): their pixels take
	 * the palette's colour and keep their alpha.
	 */
	void setBounds( int p, int first, int last, int unused ) {
		if( sheet == null || p < 0 || p >= paletteColors.length ) {
			return;
		}
		int w = sheet.getWidth( );
		int h = sheet.getHeight( );
		int[] argb = new int[ w * h ];
		sheet.getRGB( argb, 0, w, 0, 0, w, h );
		if( last < 0 ) {
			last = frameCount - 1;
		}
		// The palette's alpha byte is dropped, and frames outside first..last keep their sheet
		// colours.
		int color = paletteColors[ p ] & 0xFFFFFF;
		for( int f = first; f <= last; f++ ) {
			int fx = frames[ f * 6 ], fy = frames[ f * 6 + 1 ];
			for( int y = fy; y < fy + frames[ f * 6 + 3 ] && y < h; y++ ) {
				for( int x = fx; x < fx + frames[ f * 6 + 2 ] && x < w; x++ ) {
					argb[ y * w + x ] = ( argb[ y * w + x ] & 0xFF000000 ) | color;
				}
			}
		}
		paletteSheets[ p ] = Image.createRGBImage( argb, w, h, true );
	}

	/** Chooses the palette text is drawn in: 0 for plain text, 1 for titles. */
	void setStyle( int s ) {
		style = s;
	}

	void drawFrame( Graphics g, int frame, int x, int y, int flags, int palette ) {
		drawFrameIn( g, sheetFor( palette ), frame, x, y, flags );
	}

	void drawIcon( Graphics g, int idx, int x, int y, int flags ) {
		drawFrame( g, idx, x, y, flags, 0 );
	}

	/** Draws one line of text at the anchor (LEFT, HCENTER, RIGHT with TOP, VCENTER, BOTTOM). */
	void drawText( Graphics g, String text, int x, int y, int anchor ) {
		int w = textWidth( text );
		lastTextWidth = w;
		if( ( anchor & Graphics.HCENTER ) != 0 ) {
			x -= w >> 1;
		} else if( ( anchor & Graphics.RIGHT ) != 0 ) {
			x -= w;
		}
		if( ( anchor & Graphics.VCENTER ) != 0 ) {
			y -= lineHeight >> 1;
		} else if( ( anchor & Graphics.BOTTOM ) != 0 ) {
			y -= lineHeight;
		}
		Image s = sheetFor( style );
		for( int i = 0; i < text.length( ); i++ ) {
			// Characters below space or past the frame table are skipped and add no width.
			int f = text.charAt( i ) - 32;
			if( f >= 0 && f < frameCount ) {
				drawFrameIn( g, s, f, x, y, 0 );
				// Each glyph advances by its width plus a 1 px gap. textWidth drops the last gap,
				// so glyphs 5 and 6 wide measure 12.
				x += frames[ f * 6 + 2 ] + 1;
			}
		}
	}

	/**
	 * Draws text broken at "\n" and wrapped at the width the anchor leaves on the 240-pixel
	 * screen; VCENTER centres the block on y, else its top is at y.
	 */
	void drawWrapped( Graphics g, String text, int x, int y, int anchor ) {
		int width;
		if( ( anchor & Graphics.HCENTER ) != 0 ) {
			// Centred text may reach equally far to both sides: x = 100 gives 200 px, or 192 after
			// the 8 px margin.
			width = 2 * Math.min( x, 240 - x );
		} else if( ( anchor & Graphics.RIGHT ) != 0 ) {
			width = x;
		} else {
			width = 240 - x;
		}
		width -= 8;
		java.util.Vector lines = wrap( text, width );
		if( ( anchor & Graphics.VCENTER ) != 0 ) {
			// Multiplication binds before the shift, so the whole block height is halved: 3 lines
			// of 12 px move y up by 18.
			y -= lines.size( ) * lineHeight >> 1;
		}
		int lineAnchor = ( anchor & ( Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT ) ) | Graphics.TOP;
		for( int i = 0; i < lines.size( ); i++ ) {
			drawText( g, ( String )lines.elementAt( i ), x, y + i * lineHeight, lineAnchor );
		}
	}

	/** Splits text into lines at "\n" and, between words, where a line would pass width. */
	java.util.Vector wrap( String text, int width ) {
		java.util.Vector lines = new java.util.Vector( );
		int start = 0;
		// The test is <=, so empty text gives one empty line, and a trailing "\n" adds an empty
		// last line.
		while( start <= text.length( ) ) {
			int end = text.indexOf( '\n', start );
			if( end < 0 ) {
				end = text.length( );
			}
			String line = "";
			int p = start;
			while( p < end ) {
				int space = text.indexOf( ' ', p );
				if( space < 0 || space > end ) {
					space = end;
				}
				String word = text.substring( p, space );
				// A word wider than width is never split; it goes on a line by itself.
				if( line.length( ) > 0 && textWidth( line + " " + word ) > width ) {
					lines.addElement( line );
					line = word;
				} else {
					line = line.length( ) > 0 ? line + " " + word : word;
				}
				p = space + 1;
			}
			lines.addElement( line );
			start = end + 1;
		}
		return lines;
	}

	private int textWidth( String text ) {
		int w = 0;
		for( int i = 0; i < text.length( ); i++ ) {
			int f = text.charAt( i ) - 32;
			if( f >= 0 && f < frameCount ) {
				w += frames[ f * 6 + 2 ] + 1;
			}
		}
		return w > 0 ? w - 1 : 0;
	}

	/** The sheet in palette p once setBounds has built it, else the sheet's own colours. */
	private Image sheetFor( int p ) {
		if( paletteSheets != null && p >= 0 && p < paletteSheets.length && paletteSheets[ p ] != null ) {
			return paletteSheets[ p ];
		}
		return sheet;
	}

	private void drawFrameIn( Graphics g, Image s, int frame, int x, int y, int flags ) {
		if( s == null || frame < 0 || frame >= frameCount ) {
			return;
		}
		int f = frame * 6;
		if( frames[ f + 2 ] <= 0 || frames[ f + 3 ] <= 0 ) {
			return;
		}
		g.drawRegion( s, frames[ f ], frames[ f + 1 ], frames[ f + 2 ], frames[ f + 3 ],
				( flags & 1 ) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
				x + frames[ f + 4 ], y + frames[ f + 5 ], Graphics.TOP | Graphics.LEFT );
	}
}
