/*
 * Draws and wraps text for four named fonts, each either as glyphs clipped out of a bitmap page
 * image or through a platform system font. loadFonts must run first: it reads each font's page
 * image and metrics file and builds a per-character table of page position, width, row top, row
 * height and vertical offset, which measureText and drawText read. isLatin picks the path for each
 * string from its first character and the encoding mode. layoutLines wraps text into the shared
 * stringLines buffer, which drawLines draws and wrapText copies out. findCharIndex leaves accent
 * state in static fields that its callers use and then reset.
 */
package com.renrolia.arabic;

import java.io.DataInputStream;

import com.renrolia.offroad.OffroadGame;

import port.platform.Device;
import port.platform.graphics.Font;
import port.platform.graphics.Graphics;
import port.platform.graphics.Image;

public final class BitmapFont
{	
	/**
	 * Top of the text block for the latest drawLines call, after vertical alignment.
	 */
	private static int						bitmapFont_Y;
	/**
	 * Map index of the accent to draw over the character just looked up; 0 means none.
	 * findCharIndex sets it, and measureText and drawText clear it after use.
	 */
	static int								bitmapFont_ACCENT;
	/**
	 * Pixels that accents are lifted over capital letters; it is one shared value, so it holds
	 * what the last font file read.
	 */
	static int								bitmapFont_ACCENT_RAISE;
	/**
	 * Lift for the pending accent: the raise for capitals, 0 for lower case.
	 */
	static int								bitmapFont_ACCENT_Y;
	/**
	 * Glyph height used for vertical alignment on the bitmap path; like the raise, the last font
	 * file read sets it for every font.
	 */
	static int								bitmapFont_Height;
	public static byte						lineCount;
	public static short						totalCharCount;
	private static final String[]			FONT_NAMES				=
								{
									"fontMenu",
									"fontGame",
									"fontSmall",
									"fontSmall2"

								};

	private static final byte				FONT_COUNT				= (byte)FONT_NAMES.length;
	
	private static Font[]					bitmapFont_Fonts		= new Font[FONT_COUNT];
	/**
	 * Per font: [0] index into SIZE, [1] index into STYLE, [2] text colour.
	 */
	private static int[][]					bitmapFont_FontSettings	= new int[FONT_COUNT][3];
	/**
	 * Per font: null for no outline, otherwise a one-element array holding the outline colour.
	 */
	private static int[][]					bitmapFont_Outlines		= new int[FONT_COUNT][];
	/**
	 * Per font: null for no shadow, otherwise colour, x offset and y offset.
	 */
	private static int[][]					bitmapFont_Shadows		= new int[FONT_COUNT][];
	
	private static final int[]				SIZE					=
					{
						8,
						0,
						16,
										
					};
	private static final int[] STYLE =
		{
			0,
			1,
			2
	};
	private static byte[]						bitmapFont_Ascents		= new byte[FONT_COUNT];
	private static byte[]					bitmapFont_Descents		= new byte[FONT_COUNT];	
	private static byte[]					bitmapFont_Heights		= new byte[FONT_COUNT];
	/**
	 * Per font and map index: x within its row of the page, width, top of its row in the page, row
	 * height, and vertical offset of the glyph from the drawing y.
	 */
	static short[][][]						bitmapFont_CharMetrics	= new short[FONT_COUNT][][];
	private static byte[][][]				bitmapFont_RowData		= new byte[FONT_COUNT][][];
	private static short[][][]				bitmapFont_CharOffsets	= new short[FONT_COUNT][][];
	/**
	 * Characters in page order; a character's position in this string is its row in the metrics
	 * table.
	 */
	private static String[]					bitmapFont_CharMaps		= new String[FONT_COUNT];
	private static byte[]					bitmapFont_FirstRowHeight	= new byte[FONT_COUNT];
	private static byte[]					bitmapFont_RowY			= new byte[FONT_COUNT];
	private static byte[]					bitmapFont_MaxRowHeight	= new byte[FONT_COUNT];
	public static byte[]						bitmapFont_CharSpacing	= new byte[FONT_COUNT];
	public static byte[]						bitmapFont_FontTop		= new byte[FONT_COUNT];
	public static byte[]						bitmapFont_FontBtm		= new byte[FONT_COUNT];
	/**
	 * Line height per font; after loadFonts it holds the tallest glyph row of the bitmap font.
	 */
	public static byte[]						bitmapFont_LineSize		= new byte[FONT_COUNT];
	/**
	 * Page images per font; loadFonts fills only slot 0.
	 */
	static Image[][]						bitmapFont_PageImages 	= new Image[FONT_COUNT][5];
	

	private final static char[][]			MAP_ACCENTS			=
	{
			{'`',(char)180,(char)710,(char)732,(char)168},	// Accent grave, acute, circumflex, tilde and umlaut
			{'`',(char)180,(char)710,(char)168}	// Accent grave, acute, circumflex and umlaut
	};
	
	static
	{
		// Result unused; only makes sure the screen size is loaded
		int minSide;
		
		if( ScreenSize.screenWidth < ScreenSize.screenHeight )
			minSide = ScreenSize.screenWidth;
		else
			minSide = ScreenSize.screenHeight;
	}
	
	/**
	 * True when a string with one more character renders to different pixels of the default font
	 * within a square of the font's height.
	 */
	public static final boolean arabicTatweelMatches = !glyphsMatch("\u0627\u0644\u0645\u0633\u062d", "\u0627\u0644\u0645\u0633");
	
	/**
	 * True when the default font gives these two characters different widths.
	 */
	public static final boolean arabicAlefDiffers = Font.getDefaultFont().stringWidth(String.valueOf('ا')) != Font.getDefaultFont().stringWidth(String.valueOf('ب'));
	
	public static final boolean bengaliRaDiffers = Font.getDefaultFont().stringWidth(String.valueOf('\u09f7')) != Font.getDefaultFont().stringWidth(String.valueOf('অ'));
	
	/**
	 * Compares a string's rendering with itself; this is true only if two renderings of it differ.
	 */
	public static final boolean arabicAlefUnknown = !glyphsMatch("ا", "ا");
	
	// 1 draws Latin text with the bitmap font
	private static int						ENCODING				= 1;
    /**
     * Shared output of layoutLines: it has room for 32 wrapped lines, and the first null slot
     * marks the end.
     */
    private static String[]                 stringLines             = new String[32];

    /**
     * Wraps each entry of textLines to maxWidth pixels in font f into stringLines and returns the
     * line count, which is also stored in lineCount. Breaks fall after a space or '/' and at each
     * '^', and width is measured only at those characters and at the end of the text. Example "ab
     * cd", where "ab " fits and "ab cd" does not: at the space wrapIndex becomes 3; at the last
     * character the full width is too wide, so "ab " is cut there and "cd" becomes the second
     * line.
     */
    private static byte layoutLines( String[] textLines, int maxWidth, int f )
	{
		totalCharCount = 0;
			
		// Cleared so that drawLines, which stops at the first null, never draws lines left from an
		// earlier, longer layout.
		for( int i = 0 ; i < stringLines.length ; i++ )
			stringLines[ i ] = null;


        // Wrap all lines
        byte count = 0;
		
		for( int ii = 0 ; ii < textLines.length ; ii++ )
		{
			int width = 0;
			
			String text = textLines[ii];
			
			// Shaped Arabic stands in visual order, each part beginning at its right end: it is
			// wrapped reversed, so from its beginning, and its lines are turned back below
			boolean rightToLeft = text != null && ArabicShaper.isArabic( text );
			if( rightToLeft )
				text = reverseParts( text );
			byte firstLine = count;
			
			int lastSpace = 0, beginIndex = 0;
			boolean space;
			
			// A null entry is skipped and adds no line.
			for( int i = 0 ; text != null && i < text.length() ; i++ )
			{
				space = ( text.charAt( i ) == ' ' || text.charAt( i ) == '/' );
				
				// A caret forces a line break
				if( text.charAt(i) == '^' )
				{
					// The caret itself is dropped; the line start moves past it.
					stringLines[ count ] = text.substring( beginIndex, i );
					beginIndex = i + 1;
					count++;
					lastSpace = i;
					width = 0;
					continue;
				}
				// Width in pixels of the string
				if( space || i + 1 == text.length() )
					width = beginIndex < i + 1 ? measureText( f, text.substring( beginIndex, i + 1 ) ) : 0;
				
				// Defaults to the last break found that still fit.
				int wrapIndex = lastSpace;
				
				// Get the current space
				if( ( space || i + 1 == text.length() ) && width < maxWidth )
					wrapIndex = i + 1;
				
				// Put a new line in
				if( ( space && width >= maxWidth ) || i + 1 == text.length() )
				{
					// A single word wider than maxWidth has no earlier break, so it is cut at the
					// current character instead of giving an empty line.
					if( beginIndex == wrapIndex ) 
						wrapIndex = i;
						
					stringLines[ count ] = text.substring( beginIndex, wrapIndex );
					
					totalCharCount += wrapIndex - beginIndex;
					
					count++;
					lastSpace = i + 1;
					beginIndex = wrapIndex;
				}
				else
					lastSpace = wrapIndex;

				// Add what is left at the end of the text
				if( i+1 >= text.length() && ( beginIndex < i + 1 ) )
				{
					// Covers the tail left after a cut on the last character, such as "cd" in the
					// example above.
					stringLines[ count ] = text.substring( beginIndex, i + 1 );
					
					totalCharCount += i + 1 - beginIndex;
					
					count++;
				}
			}

			// Turns each line of this entry back to visual order; firstLine keeps lines of earlier
			// entries from being reversed again.
			for( int l = firstLine ; rightToLeft && l < count ; l++ )
				stringLines[ l ] = reverseParts( stringLines[ l ] );
		}

		lineCount = count;

		return count;
	}

	/**
	 * Reverses each part of s between '^' breaks, keeping the parts in their order.
	 */
	private static String reverseParts( String s )
	{
		// The -1 limit keeps empty parts, so adjacent or trailing carets survive the round trip
		// through join.
		String[] parts = s.split( "\\^", -1 );
		for( int p = 0 ; p < parts.length ; p++ )
			parts[ p ] = new StringBuffer( parts[ p ] ).reverse().toString();
		return String.join( "^", parts );
	}
	
	public static int getLineHeight( int f )
	{
		return bitmapFont_LineSize[ f ];
	}

	/**
	 * Returns the map index of c in font f, falling back to the last map character when c is
	 * missing. For Latin-1 letters with a grave, acute, circumflex, tilde or umlaut it returns the
	 * base letter and stores the accent's index in bitmapFont_ACCENT; capitals also set the accent
	 * lift. Example: 233 maps to 'e' with MAP_ACCENTS[1][1], the acute. The accent fields are not
	 * cleared for other characters, so callers reset them after each use.
	 */
	private static int findCharIndex( int f, int c )
	{
		int i = -1;

		// Accented Latin-1 characters are drawn as a base letter plus an accent
        if( c >= 192 && c <= 196 )
        {
            i = bitmapFont_CharMaps[ f ].indexOf( "A" );
            bitmapFont_ACCENT = bitmapFont_CharMaps[ f ].indexOf( MAP_ACCENTS[0][ c - 192 ] );
            bitmapFont_ACCENT_Y = bitmapFont_ACCENT_RAISE;
        }
        else if( c >= 200 && c <= 203 )
        {
            i = bitmapFont_CharMaps[ f ].indexOf( "E" );
            bitmapFont_ACCENT = bitmapFont_CharMaps[ f ].indexOf( MAP_ACCENTS[1][ c - 200 ] );
            bitmapFont_ACCENT_Y = bitmapFont_ACCENT_RAISE;
        }
        else if( c >= 204 && c <= 207 )
        {
            i = bitmapFont_CharMaps[ f ].indexOf( "I" );
            bitmapFont_ACCENT = bitmapFont_CharMaps[ f ].indexOf( MAP_ACCENTS[1][ c - 204 ] );
            bitmapFont_ACCENT_Y = bitmapFont_ACCENT_RAISE;
        }
        else if( c >= 210 && c <= 214 )
        {
            i = bitmapFont_CharMaps[ f ].indexOf( "O" );
            bitmapFont_ACCENT = bitmapFont_CharMaps[ f ].indexOf( MAP_ACCENTS[0][ c - 210 ] );
            bitmapFont_ACCENT_Y = bitmapFont_ACCENT_RAISE;
        }
        else if( c >= 217 && c <= 220 )
        {
            i = bitmapFont_CharMaps[ f ].indexOf( "U" );
            bitmapFont_ACCENT = bitmapFont_CharMaps[ f ].indexOf( MAP_ACCENTS[1][ c - 217 ] );
            bitmapFont_ACCENT_Y = bitmapFont_ACCENT_RAISE;
        }
        else if( c >= 224 && c <= 228 )
        {
            i = bitmapFont_CharMaps[ f ].indexOf( "a" );
            bitmapFont_ACCENT = bitmapFont_CharMaps[ f ].indexOf( MAP_ACCENTS[0][ c - 224 ] );
        }
        else if( c >= 232 && c <= 235 )
        {
            i = bitmapFont_CharMaps[ f ].indexOf( "e" );
            bitmapFont_ACCENT = bitmapFont_CharMaps[ f ].indexOf( MAP_ACCENTS[1][ c - 232 ] );
        }
        else if( c >= 236 && c <= 239 )
        {
            // The base letter here is U+0131, the dotless i.
            i = bitmapFont_CharMaps[ f ].indexOf( 0x0131 );
            bitmapFont_ACCENT = bitmapFont_CharMaps[ f ].indexOf( MAP_ACCENTS[1][ c - 236 ] );
        }       
        else if( c >= 242 && c <= 246 )
        {
            i = bitmapFont_CharMaps[ f ].indexOf( "o" );
            bitmapFont_ACCENT = bitmapFont_CharMaps[ f ].indexOf( MAP_ACCENTS[0][ c - 242 ] );
        }
        else if( c >= 249 && c <= 252 )
        {
            i = bitmapFont_CharMaps[ f ].indexOf( "u" );
            bitmapFont_ACCENT = bitmapFont_CharMaps[ f ].indexOf( MAP_ACCENTS[1][ c - 249 ] );
        }
        else i = bitmapFont_CharMaps[ f ].indexOf( c );

        // An unknown character is drawn as the map's last glyph.
        if( i == -1 )
            i = ( bitmapFont_CharMaps[ f ].length() - 1 );

        // An accent missing from the map is not drawn
        if( bitmapFont_ACCENT == -1 )
            bitmapFont_ACCENT = bitmapFont_ACCENT_Y = 0;


		return i;
	}

	/**
	 * Width in pixels: on the bitmap path it is the sum of each glyph's width plus the font's
	 * spacing, trailing spacing included; otherwise it is the system font's stringWidth. Example:
	 * three glyphs 6 wide with spacing 1 give 21.
	 */
	private static int measureText( int f, String s ) 
	{
		int width = 0;

		if( isLatin( s ) )
		{
			int length = s.length();

			if( length != 0) 
			{
			    for( int i = 0 ; i < length ; i++ ) 
			    {
					char c = s.charAt(i);

					width += bitmapFont_CharMetrics[ f ][ findCharIndex( f, c ) & 0xff ][1] + bitmapFont_CharSpacing[ f ];
			    }
			    
				// Clears the accent state that findCharIndex left, so a following drawText does
				// not draw a stale accent.
				bitmapFont_ACCENT = 0;
				bitmapFont_ACCENT_Y = 0;
			}
		} 
		else 
			width = bitmapFont_Fonts[ f ].stringWidth( s );

		return width;
	}

	/**
	 * Loads all four fonts in FONT_NAMES order, each from a PNG page image and a .dat metrics
	 * file, then creates the matching system font. A read error silently ends reading that file
	 * and keeps whatever was read so far. Row and offset arrays are released at the end, so the
	 * metrics table is the only lasting result of the file.
	 */
	public static void loadFonts() 
	{
		for( int f = 0  ; f < FONT_COUNT ; f++ )
		{	
			DataInputStream dis = null;

			try
			{
				// Load the font page image
				bitmapFont_PageImages[ f ][0] = Image.load( "/" + FONT_NAMES[ f ] + ".png" );
				
				System.gc();
				
				dis = new DataInputStream( OffroadGame.instance.getClass().getResourceAsStream( "/" + Device.resourceRoot + "/" + FONT_NAMES[ f ] + ".dat" ) );

				// The font name is read only to move past it.
				byte strSize = dis.readByte();
				String strText = "";

				// Read font name
				for( int i = 0 ; i < strSize ; i++ )
				{
					strText += dis.readChar();
				}

				bitmapFont_CharMaps[ f ] = "";
				
				// Read char map
				short mapSize = dis.readShort();

				for( int i = 0 ; i < mapSize ; i++ )
					bitmapFont_CharMaps[ f ] += String.valueOf( dis.readChar() );


				// Read the character position offsets			
				short rows = dis.readShort();

				bitmapFont_CharOffsets[ f ] = new short[ rows ][];
	
				for( int i = 0 ; i < rows ; i++ )
				{
					short cols = dis.readShort();

					bitmapFont_CharOffsets[ f ][ i ] = new short[ cols ];						

					for( int j = 0 ; j < cols ; j++ )
					{
						bitmapFont_CharOffsets[ f ][ i ][ j ] = dis.readShort();
					}
				}

				// Read the row data
				rows = dis.readShort();

				bitmapFont_RowData[ f ] = new byte[ rows ][];					

				for( int i = 0 ; i < rows ; i++ )
				{
					// Get the columns
					short cols = dis.readShort();

					bitmapFont_RowData[ f ][ i ] = new byte[ cols ];						

					for( int j = 0 ; j < cols ; j++ )
						bitmapFont_RowData[ f ][ i ][ j ] = dis.readByte();
				}

				bitmapFont_CharSpacing[ f ] = dis.readByte();
				// These two go into shared fields, so the last font read sets them for every font.
				bitmapFont_ACCENT_RAISE = dis.readByte();
				bitmapFont_Height = dis.readByte();
				
				short fontSize = dis.readShort();
				
				// Picks a SIZE index from the file's size divided by an eighth of the screen
				// height, capped at 2. Example: a height of 320 gives 40, so size 50 gives index
				// 1, and size 130 gives 3, which is capped to 2.
				bitmapFont_FontSettings[ f ][ 0 ] = Math.min( 2, fontSize / (ScreenSize.screenHeight/8) );
				bitmapFont_FontSettings[ f ][ 1 ] = dis.readByte();
				bitmapFont_FontSettings[ f ][ 2 ] = dis.readInt();

				byte outlineOn = dis.readByte();
				byte shadowX = dis.readByte();
				byte shadowY = dis.readByte();
				
				int outlineColor = dis.readInt();
				int shadowColor = dis.readInt();
			
				if( outlineOn > 0 )
				{
					bitmapFont_Outlines[ f ] = new int[ 1 ];
					bitmapFont_Outlines[ f ][ 0 ] = outlineColor;
				}
				
				// A shadow needs both offsets non-zero; an offset on one axis alone leaves the
				// shadow off.
				if( shadowX != 0 && shadowY != 0 )
				{
					bitmapFont_Shadows[ f ] = new int[ 3 ];
					
					bitmapFont_Shadows[ f ][ 0 ] = shadowColor;
					bitmapFont_Shadows[ f ][ 1 ] = shadowX;
					bitmapFont_Shadows[ f ][ 2 ] = shadowY;
				}
				
				dis.close();
			}
			catch( Exception e )
			{ }
			
			// Create the system font used for text the bitmap font can't draw
			bitmapFont_Fonts[ f ]	= Font.createFont( STYLE[ bitmapFont_FontSettings[ f ][ 1 ] ], SIZE[ bitmapFont_FontSettings[ f ][ 0 ] ] );
			bitmapFont_Heights[ f ]	= (byte)bitmapFont_Fonts[ f ].getHeight();
			bitmapFont_Ascents[ f ] = (byte)( bitmapFont_Fonts[ f ].getHeight() );
			bitmapFont_Descents[ f ] = (byte)( bitmapFont_Fonts[ f ].getDescent() );
			
			// Copy the system font metrics to the generalised values
			System.arraycopy( bitmapFont_Ascents, 0, bitmapFont_FontTop, 0, bitmapFont_Ascents.length );
			System.arraycopy( bitmapFont_Descents, 0, bitmapFont_FontBtm, 0, bitmapFont_Descents.length );			
			System.arraycopy( bitmapFont_Heights, 0, bitmapFont_LineSize, 0, bitmapFont_Heights.length);
			
			// Each row entry holds the row's height at [0] and its y reference at [1].
			bitmapFont_FirstRowHeight[ f ] = bitmapFont_RowData[ f ][ 0 ][ 0 ]; 					
			bitmapFont_RowY[ f ] = bitmapFont_RowData[ f ][ 0 ][ 1 ];
			bitmapFont_MaxRowHeight[ f ] = 0;     									
			
			// Get the tallest row
			for( int i = 0  ; i < bitmapFont_RowData[ f ].length ; i++ )
			{
				if( bitmapFont_RowData[ f ][i][0] > bitmapFont_MaxRowHeight[ f ] )
					bitmapFont_MaxRowHeight[ f ] = bitmapFont_RowData[ f ][i][0];
			}	

			// Copy values to generalised values
			System.arraycopy( bitmapFont_FirstRowHeight, 0, bitmapFont_FontTop, 0, bitmapFont_FontTop.length );
			// These copies replace the system font values copied above, so FontTop, FontBtm and
			// LineSize end with the first row's height, the first row's y and the tallest row of
			// the bitmap font. Each copy spans every font, including fonts not loaded yet.
			System.arraycopy( bitmapFont_RowY, 0, bitmapFont_FontBtm, 0, bitmapFont_FontBtm.length );
			System.arraycopy( bitmapFont_MaxRowHeight, 0, bitmapFont_LineSize, 0, bitmapFont_LineSize.length );			
			
			// Configure character metrics
			try
			{
				// 255 rows, of which only the first map-length rows are filled.
				bitmapFont_CharMetrics[ f ]	= new short[ 255 ][ 5 ];


				for( int c = 0  ; c < bitmapFont_CharMaps[ f ].length() ; c++ )
				{
					int i = 0, j = 0, k = 0;
					
					// Each offset row lists the start positions plus one end position, so it holds
					// length - 1 glyphs. The loop skips whole rows, adding their heights to k,
					// until c falls in row i. Example: with offset rows of 4 and 3 entries, c = 3
					// skips row 0 (glyphs 0 to 2) and lands on the first glyph of row 1, with k
					// equal to row 0's height.
					while( i < bitmapFont_CharOffsets[ f ].length && ( c >= j + bitmapFont_CharOffsets[ f ][ i ].length - 1 ) )
					{					
						j += bitmapFont_CharOffsets[ f ][ i ].length - 1;
						k += bitmapFont_RowData[ f ][ i ][ 0 ];
	
						i++;
					}							

					bitmapFont_CharMetrics[ f ][ c ][ 0 ] = bitmapFont_CharOffsets[ f ][ i ][ c - j ];
					bitmapFont_CharMetrics[ f ][ c ][ 1 ] = (short)( bitmapFont_CharOffsets[ f ][ i ][ c - j + 1 ] - bitmapFont_CharOffsets[ f ][ i ][ c - j ] );
					bitmapFont_CharMetrics[ f ][ c ][ 2 ] = (short)k;
					bitmapFont_CharMetrics[ f ][ c ][ 3 ] = bitmapFont_RowData[ f ][ i ][ 0 ];
					// drawText clips and draws the glyph at y plus this offset: the first row's y
					// reference minus this row's.
					bitmapFont_CharMetrics[ f ][ c ][ 4 ] = (short)( bitmapFont_RowY[ f ] - bitmapFont_RowData[ f ][ i ][ 1 ] );
				}
			}
			catch( Exception e )
			{
			}

			// FREE-UP MEMORY
			bitmapFont_RowData[ f ] = null;
			bitmapFont_CharOffsets[ f ] = null;
		}
	}
	
	/**
	 * Draws s in font f at x, y. A style value of 1 centres on x and 8 right-aligns, both from the
	 * full string width even when lengthLimit cuts the string. A negative lengthLimit draws the
	 * whole string; otherwise at most lengthLimit characters are drawn. An empty string draws
	 * nothing.
	 */
	public static void drawText( Graphics g, int f, String s, int x, int y, int style, int lengthLimit )
	{
		if( s.length() != 0 )
		{
			if( isLatin( s ) )
			{
				// Style bits above the low byte pick the page image; loadFonts fills only page 0.
				int page = style >> 8;
	
				int z = 0;
	
				int length = lengthLimit >= 0 ? Math.min( lengthLimit, s.length() ) : s.length();
	
				// Get X Offset
				if( ( style & 1 ) != 0 )
					x -= measureText( f, s ) >> 1;
				else if( ( style & 8 ) != 0 )
					x -= measureText( f, s );
	
				// Get Y Offset
				if( ( style & 0x40 ) != 0 )
					y -= bitmapFont_Height;
	            else if( ( style & 2 ) != 0 )
	                y -= bitmapFont_Height >> 1;

				// Iterate through the string
				while( z < length )
				{
					// Get the character's index
					char c = s.charAt( z );
					// Each glyph is drawn by clipping to its cell and drawing the whole page image
					// shifted so the glyph lands at x.
					int i = findCharIndex( f, c ) & 0xff;
	
					// Restrict the clip region
					g.setClip( x, y + bitmapFont_CharMetrics[ f ][ i ][ 4 ], bitmapFont_CharMetrics[ f ][ i ][ 1 ], bitmapFont_CharMetrics[ f ][ i ][ 3 ] );
	
					g.drawImage( bitmapFont_PageImages[ f ][ page ], x - bitmapFont_CharMetrics[ f ][ i ][ 0 ], y - bitmapFont_CharMetrics[ f ][ i ][ 2 ] + bitmapFont_CharMetrics[ f ][ i ][ 4 ], 0x14 );
					
					// Check if there is an accent
	        		if( bitmapFont_ACCENT != 0 )
	        		{
	        	        // Draw the accent centred over the character
	        			int xAdj = x + ( bitmapFont_CharMetrics[f][i][1] >> 1 ) - ( bitmapFont_CharMetrics[f][bitmapFont_ACCENT][1] >> 1 );
	        			
	        			// Example: a glyph 8 wide and an accent 4 wide put xAdj at x + 2; the clip
	        			// and the image are both lifted by bitmapFont_ACCENT_Y.
	        			g.setClip( xAdj, y - bitmapFont_ACCENT_Y + bitmapFont_CharMetrics[ f ][ bitmapFont_ACCENT ][ 4 ], bitmapFont_CharMetrics[ f ][ bitmapFont_ACCENT ][ 1 ], bitmapFont_CharMetrics[ f ][ bitmapFont_ACCENT ][ 3 ] );
	        			
	        			g.drawImage( bitmapFont_PageImages[ f ][ page ], xAdj - bitmapFont_CharMetrics[ f ][ bitmapFont_ACCENT ][ 0 ], y - bitmapFont_CharMetrics[ f ][ bitmapFont_ACCENT ][ 2 ] + bitmapFont_CharMetrics[ f ][ bitmapFont_ACCENT ][ 4 ] - bitmapFont_ACCENT_Y, 0x14 );
	        			
	        			// Reset the accent and accent offset
	        			bitmapFont_ACCENT = 0;
	        			bitmapFont_ACCENT_Y = 0;
	        		}
	
					// Increment the x offset by the width of the sprite		
					x += bitmapFont_CharMetrics[ f ][ i ][ 1 ] + bitmapFont_CharSpacing[ f ];
	
					z++;
				}
	
				// Reset clip 
				g.setClip( 0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight );
			}
			else
			{
				int length = lengthLimit >= 0 ? Math.min( lengthLimit, s.length() ) : s.length();
				
				// Set font
				g.setFont( bitmapFont_Fonts[ f ] );

				// Get X Offset
				if( ( style & 1 ) != 0 )
					x -= bitmapFont_Fonts[ f ].stringWidth( s ) >> 1;
				else if( ( style & 8 ) != 0 )
					x -= bitmapFont_Fonts[ f ].stringWidth( s );

	            // Get Y Offset
	            if( ( style & 2 ) != 0 )
	    			y -= bitmapFont_Ascents[ f ] >> 1;
				
				// Unlike the bitmap path, 2 and 0x40 are tested separately here and can both
				// apply, shifting by half the stored ascent and by the descent.
				if( ( style & 0x40 ) != 0 )
	    			y -= bitmapFont_Descents[ f ];	               
				
				// Shadow first, then the outline one pixel right and down, then the text in its
				// own colour, so each later draw covers the earlier ones.
				if( bitmapFont_Shadows[ f ] != null )
					g.setColor( bitmapFont_Shadows[ f ][ 0 ] );	
	
				// Draw shadow
				if( bitmapFont_Shadows[ f ] != null )
					g.drawString( s.substring( 0, length ), x + bitmapFont_Shadows[ f ][ 1 ], y + bitmapFont_Shadows[ f ][ 2 ] );
	
				// Draw outline
				if( bitmapFont_Outlines[ f ] != null )
				{
					g.setColor( bitmapFont_Outlines[ f ][ 0 ] );	
	
					g.drawString( s.substring( 0, length ), x + 1, y + 1 );
				}
	
				// Draw string
				g.setColor( bitmapFont_FontSettings[ f ][ 2 ] );	
	
				g.drawString( s.substring( 0, length ), x, y );
			}
		}
	}
	
	/**
	 * Wraps textLines into stringLines and draws them hGap pixels apart, each centred on x. A
	 * style of 0x40 moves the block up by lineCount * hGap, and 2 moves it up by half of that. At
	 * most 999 characters are drawn.
	 */
	public static void drawLines( Graphics g, int f, String[] textLines, int x, int y, int maxWidth, int hGap, int style )
	{
		drawnChars = 0;			
		// Initialise the top of the menu position
		bitmapFont_Y = y;			
		// Get the wrapped strings
		lineCount = layoutLines( textLines, maxWidth, f );				

		// Set the yOffset for the menu		
		if( ( style & 0x40 ) != 0 )
		{
			bitmapFont_Y -= lineCount * hGap;
		}						
		else if( ( style & 2 ) != 0 )
		{
			bitmapFont_Y -= ( lineCount * hGap ) >> 1;	
		}
                
		// Run through the lines to draw (draw non-null lines only)
		if( stringLines != null )
		{ 	
                    int lineY = bitmapFont_Y;
                    
                    for( int i = 0  ; i < stringLines.length ; i++ )
                    { 
                        if( stringLines[ i ] == null )
                            return;

                        // Each line counts as its length minus one.
                        drawnChars += ( stringLines[ i ].length() - 1 );

                        // Stop drawing once 999 characters have been drawn
                        if( 999 >= drawnChars )    
                        {                                
                            
                            // Style 17 includes 1, so each line is centred on x; an empty line
                            // draws nothing but still takes a row.
                            if(!stringLines[i].equals("")) { drawText( g, f, stringLines[ i ], x, lineY, 17, -1 ); }
                            lineY += hGap;                                                                                                       
                        }
                        else
                        {
                            // The limit keeps only the characters up to the 999 cap. Example: if
                            // the count reaches 1005 on a line of 10, the limit is 10 - 1 - 6 = 3.
                            if(!stringLines[i].equals("")) { drawText( g, f, stringLines[ i ], x, lineY, 17, stringLines[ i ].length() - 1 - ( drawnChars - 999 ) ); }
                            break; 
                        }
                    }
		}
	}

	/**
	 * Only the first character is tested, so a string that starts with a Latin-1 character goes to
	 * the bitmap path as a whole; the string must not be empty.
	 */
	private static boolean isLatin( String s )
	{
		return ENCODING == 1 && s.charAt( 0 ) < 256;
	}

    /**
     * Draws each string with the default font into its own square image, as wide as the font is
     * tall, and compares the two pixel by pixel; nothing past the square's edge is compared.
     */
    private static boolean glyphsMatch( String test1, String test2 )
	{
		boolean glyphsMatch = false;

        Image image1 = Image.create( Font.getDefaultFont().getHeight(), Font.getDefaultFont().getHeight() );
		Image image2 = Image.create( Font.getDefaultFont().getHeight(), Font.getDefaultFont().getHeight() );

		image1.getGraphics().drawString( test1, 0, 0 );
		image2.getGraphics().drawString( test2, 0, 0 );

		int[] image1Pixels = new int[ image1.getWidth() * image1.getHeight() ];
		int[] image2Pixels = new int[ image2.getWidth() * image2.getHeight() ];
		
		image1.getRGB( image1Pixels, image1.getWidth(), image1.getWidth(), image1.getHeight() );
		image2.getRGB( image2Pixels, image2.getWidth(), image2.getWidth(), image2.getHeight() );

		glyphsMatch = true;

		for( int i = 0 ; i < image1Pixels.length ; i++ )
		{
			if( image1Pixels[i] != image2Pixels[i] )
			{
				glyphsMatch = false;
                break;
			}
		}

		return glyphsMatch;
	}

	/**
	 * Characters counted by the latest drawLines call toward its 999 limit.
	 */
	private static int drawnChars;
    
    /**
     * Wraps with font 3 and returns a copy sized to the line count, so the result stays valid
     * after later layouts reuse the buffer.
     */
    public static String[] wrapText( String[] textLines, int lineWidth )
	{
        
        byte lines = layoutLines( textLines, lineWidth, 3 );
        
        String[] wrappedText = new String[lines];
        
        for( int i = 0 ; i < lines ; i++ )
            wrappedText[i] = stringLines[i];
            
        return wrappedText;
    }
    
	/**
	 * 1 sends strings that start below 256 to the bitmap font; any other value sends every string
	 * to the system font.
	 */
	public static void setEncodingMode( int encoding )
	{
		ENCODING = encoding;
	}
}
