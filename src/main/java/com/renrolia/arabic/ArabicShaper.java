package com.renrolia.arabic;

import java.util.Vector;

/**
 * Turns logical-order Arabic and Persian text into presentation-form glyphs in visual
 * left-to-right order, for renderers that neither shape nor reorder. Every call reuses the static
 * buffers below, so calls must not overlap.
 */
public final class ArabicShaper {

	// lam + alef glyph pairs and the lam-alef ligatures that replace them
	private static final String lamAlefPair =
            String.valueOf((char)0xfedf) + String.valueOf((char)0xfe8e);
    /**
     * Medial lam (0xfee0) followed by final alef (0xfe8e) is the shaped form of a lam-alef whose
     * lam joins a previous letter.
     */
    private static final String lamMedialAlefPair = String.valueOf((char)0xfee0) + String.valueOf((char)0xfe8e);
    private static final String lamAlefIsolated = String.valueOf((char)0xfefb);
    private static final String lamAlefFinal = String.valueOf((char)0xfefc);

    // this table will hold the info about the letters glyph forms
    static LetterForms[] glyphTable = {
                                          new LetterForms((char)0x0630, (char)0xfeac, (char)0xfeab, (char)0xfeac, (char)0xfeab), // dhal ذ
                                          new LetterForms((char)0x062f, (char)0xfeaa, (char)0xfea9, (char)0xfeaa, (char)0xfea9), // dal  د
                                          new LetterForms((char)0x062c, (char)0xfe9e, (char)0xfe9f, (char)0xfea0, (char)0xfe9d), // jeem ج
                                          new LetterForms((char)0x062d, (char)0xfea2, (char)0xfea3, (char)0xfea4, (char)0xfea1), // hhaa ح
                                          new LetterForms((char)0x062e, (char)0xfea6, (char)0xfea7, (char)0xfea8, (char)0xfea5), // khhaa خ
                                          new LetterForms((char)0x0647, (char)0xfeea, (char)0xfeeb, (char)0xfeec, (char)0xfee9), // Ha (end) ه
                                          new LetterForms((char)0x0639, (char)0xfeca, (char)0xfecb, (char)0xfecc, (char)0xfec9), // 3ein ع
                                          new LetterForms((char)0x063a, (char)0xfece, (char)0xfecf, (char)0xfed0, (char)0xfecd), // ghein غ
                                          new LetterForms((char)0x0641, (char)0xfed2, (char)0xfed3, (char)0xfed4, (char)0xfed1), // fa' ف
                                          new LetterForms((char)0x0642, (char)0xfed6, (char)0xfed7, (char)0xfed8, (char)0xfed5), // qaf ق
                                          new LetterForms((char)0x062b, (char)0xfe9a, (char)0xfe9b, (char)0xfe9c, (char)0xfe99), // tha ث
                                          new LetterForms((char)0x0635, (char)0xfeba, (char)0xfebb, (char)0xfebc, (char)0xfeb9), // saad ص
                                          new LetterForms((char)0x0636, (char)0xfebe, (char)0xfebf, (char)0xfec0, (char)0xfebd), // ddaad ض
                                          new LetterForms((char)0x0637, (char)0xfec2, (char)0xfec3, (char)0xfec4, (char)0xfec1), // ta: ط
                                          new LetterForms((char)0x0643, (char)0xfeda, (char)0xfedb, (char)0xfedc, (char)0xfed9), // kaf ك
                                          new LetterForms((char)0x0645, (char)0xfee2, (char)0xfee3, (char)0xfee4, (char)0xfee1), // mim م
                                          new LetterForms((char)0x0646, (char)0xfee6, (char)0xfee7, (char)0xfee8, (char)0xfee5), // noon ن
                                          new LetterForms((char)0x062a, (char)0xfe96, (char)0xfe97, (char)0xfe98, (char)0xfe95), // ta (2 dots) ت
                                          new LetterForms((char)0x0627, (char)0xfe8e, (char)0xfe8d, (char)0xfe8e, (char)0xfe8d), // alef ا
                                          new LetterForms((char)0x0644, (char)0xfede, (char)0xfedf, (char)0xfee0, (char)0xfedd), // lam ل
                                          new LetterForms((char)0x0628, (char)0xfe90, (char)0xfe91, (char)0xfe92, (char)0xfe8f), // ba: ب
                                          new LetterForms((char)0x064a, (char)0xfef2, (char)0xfef3, (char)0xfef4, (char)0xfef1), // ya: ي
                                          new LetterForms((char)0x0633, (char)0xfeb2, (char)0xfeb3, (char)0xfeb4, (char)0xfeb1), // seen س
                                          new LetterForms((char)0x0634, (char)0xfeb6, (char)0xfeb7, (char)0xfeb8, (char)0xfeb5), // sheen ش
                                          new LetterForms((char)0x0638, (char)0xfec6, (char)0xfec7, (char)0xfec8, (char)0xfec5), // dha ظ
                                          new LetterForms((char)0x0632, (char)0xfeb0, (char)0xfeaf, (char)0xfeb0, (char)0xfeaf), // zein ز
                                          new LetterForms((char)0x0648, (char)0xfeee, (char)0xfeed, (char)0xfeee, (char)0xfeed), // waw و
                                          new LetterForms((char)0x0629, (char)0xfe94, (char)0xfe93, (char)0xfe94, (char)0xfe93), // Ta MarbooTa ة
                                          new LetterForms((char)0x0649, (char)0xfef0, (char)0xfeef, (char)0xfef0, (char)0xfeef), // AlefMaksoora ى
                                          new LetterForms((char)0x0631, (char)0xfeae, (char)0xfead, (char)0xfeae, (char)0xfead), // araa ر
                                          new LetterForms((char)0x0624, (char)0xfe86, (char)0xfe85, (char)0xfe86, (char)0xfe85), // waw+hamza ؤ
                                          new LetterForms((char)0x0621, (char)0xfe80, (char)0xfe80, (char)0xfe80, (char)0xfe80), // hamza ء
                                          new LetterForms((char)0x0626, (char)0xfe8a, (char)0xfe8b, (char)0xfe8c, (char)0xfe89), // ya+hamza  ئ
                                          new LetterForms((char)0x0623, (char)0xfe84, (char)0xfe83, (char)0xfe84, (char)0xfe83), // alef+hamza2 أ
                                          new LetterForms((char)0x0622, (char)0xfe82, (char)0xfe81, (char)0xfe82, (char)0xfe81), // alef+madda آ
                                          new LetterForms((char)0x0625, (char)0xfe88, (char)0xfe87, (char)0xfe88, (char)0xfe87), // alef+hamza3 إ
                                          new LetterForms((char)0x067e, (char)0xfb57, (char)0xfb58, (char)0xfb59, (char)0xfb56), // pa' پ
                                          new LetterForms((char)0x0686, (char)0xfb7b, (char)0xfb7c, (char)0xfb7d, (char)0xfb7a), // che چ
                                          new LetterForms((char)0x0698, (char)0xfb8b, (char)0xfb8a, (char)0xfb8b, (char)0xfb8a), // Zhe ژ
                                          new LetterForms((char)0x06a9, (char)0xfb8f, (char)0xfb90, (char)0xfb91, (char)0xfb8e), // ke ک
                                          new LetterForms((char)0x06af, (char)0xfb93, (char)0xfb94, (char)0xfb95, (char)0xfb92), // gaf گ
                                          new LetterForms((char)0x06cc, (char)0xfbfd, (char)0xfef3, (char)0xfef4, (char)0xfbfc), // farsi ye ی
                                          new LetterForms((char)0x06c0, (char)0xfba5, (char)0xfba4, (char)0xfba5, (char)0xfba4), // he with ya above ۀ
                                      };

    // glyph codes of a legacy 8-bit font; several letters reuse the glyphs of similar letters
static LetterForms[] legacyGlyphTable = {
    new LetterForms((char)0x0630, (char)0x00b5, (char)0x0082, (char)0x00b5, (char)0x0082 ), // Dhal ذ
    new LetterForms((char)0x062f, (char)0x00b4, (char)0x0081, (char)0x00b4, (char)0x0081 ), // Dal  د
    
    new LetterForms((char)0x062c, (char)0x009b, (char)0x00b1, (char)0x00f9, (char)0x00bf ), // jeem ج
    new LetterForms((char)0x062d, (char)0x009c, (char)0x00b2, (char)0x00fa, (char)0x00c0 ), // hhaa ح
    new LetterForms((char)0x062e, (char)0x009d, (char)0x00b3, (char)0x00fe, (char)0x00c1 ), // khhaa خ
    
    new LetterForms((char)0x0647, (char)0x00ac, (char)0x00e4, (char)0x0093, (char)0x00d5 ), // Ha (end) ه
    
    new LetterForms((char)0x0639, (char)0x00c9, (char)0x00d3, (char)0x008b, (char)0x00a4 ), // 3ein ع
    new LetterForms((char)0x063a, (char)0x00ca, (char)0x00dd, (char)0x008c, (char)0x00a5 ), // ghein غ
    
    new LetterForms((char)0x0641, (char)0x00a6, (char)0x00de, (char)0x008d, (char)0x00cc ), // fa' ف
    new LetterForms((char)0x0642, (char)0x00a7, (char)0x00df, (char)0x008e, (char)0x00ce ), // qaf ق
    new LetterForms((char)0x062b, (char)0x00bd, (char)0x00af, (char)0x00ea, (char)0x0099 ), // tha ث
    new LetterForms((char)0x0635, (char)0x00c4, (char)0x00c8, (char)0x0087, (char)0x00a0 ), // saad
    new LetterForms((char)0x0636, (char)0x00c5, (char)0x00cb, (char)0x0088, (char)0x00a1 ), // ddaad ض
    new LetterForms((char)0x0637, (char)0x00c6, (char)0x00cd, (char)0x00cd, (char)0x00a2 ), // ta: ط

    new LetterForms((char)0x0643, (char)0x00cf, (char)0x00e0, (char)0x008f, (char)0x00a8 ), // kaf ك

    new LetterForms((char)0x0645, (char)0x00d2, (char)0x00e2, (char)0x0091, (char)0x00aa  ), // mim م
    new LetterForms((char)0x0646, (char)0x00d4, (char)0x00e3, (char)0x0092, (char)0x00ab  ), // noon ن

    new LetterForms((char)0x062a, (char)0x00bd, (char)0x00af, (char)0x00ea, (char)0x0099 ), // ta (2 dots)    

    new LetterForms((char)0x0627, (char)0x00bb, (char)0x0080, (char)0x00bb, (char)0x0080 ), // alef     
    new LetterForms((char)0x0644, (char)0x00d1, (char)0x00e1, (char)0x0090, (char)0x00a9 ), // lam ل
    new LetterForms((char)0x0628, (char)0x00bc, (char)0x00ae, (char)0x00e9, (char)0x0098 ), // ba: ب

    new LetterForms((char)0x064a, (char)0x00dc, (char)0x00e6, (char)0x0095, (char)0x00dc ), // ya (2 dots)
    new LetterForms((char)0x0633, (char)0x00c2, (char)0x00b8, (char)0x00b8, (char)0x009e ), // seen س
    
    new LetterForms((char)0x0634, (char)0x00c3, (char)0x00b9, (char)0x00b9, (char)0x009f ), // sheen ش
    
    new LetterForms((char)0x0638, (char)0x00c7, (char)0x00cd, (char)0x00cd, (char)0x00c7 ), // dha ظ
    
    new LetterForms((char)0x0632, (char)0x00b7, (char)0x00b7, (char)0x00b7, (char)0x00b7 ), // zein ز
    
    new LetterForms((char)0x0648, (char)0x0094, (char)0x0094, (char)0x0094, (char)0x0094 ), // waw و
    new LetterForms((char)0x0629, (char)0x00da, (char)0x00da, (char)0x00da, (char)0x00da ), // Ta MarbooTa ة
    
    new LetterForms((char)0x0649, (char)0x00dc, (char)0x00e6, (char)0x0095, (char)0x00dc ), // AlefMaksoora ى
    new LetterForms((char)0x0631, (char)0x00b6, (char)0x00b6, (char)0x00b6, (char)0x00b6 ), // araa ر
    
    new LetterForms((char)0x0624, (char)0x00e7, (char)0x00e7, (char)0x00e7, (char)0x00e7 ), // waw+hamza ؤ
    new LetterForms((char)0x0621, (char)0x00ba, (char)0x00ba, (char)0x00ba, (char)0x00ba ), // hamza ء
    
    new LetterForms((char)0x0626, (char)0x00d7, (char)0x00e8, (char)0x0097, (char)0x00d7 ), // ya+hamza  ئ
    
    new LetterForms((char)0x0623, (char)0x0080, (char)0x0080, (char)0x0080, (char)0x0080 ), // alef+hamza2 أ
    new LetterForms((char)0x0622, (char)0x0080, (char)0x0080, (char)0x0080, (char)0x0080 ), // alef+madda آ
    new LetterForms((char)0x0625, (char)0x0080, (char)0x0080, (char)0x0080, (char)0x0080 ), // alef+hamza3 إ
    
    new LetterForms((char)0x067e, (char)0x00bc, (char)0x00ae, (char)0x00e9, (char)0x0098 ), // pa' پ, uses the ba glyphs
    
    new LetterForms((char)0x0686, (char)0x009b, (char)0x00b1, (char)0x00f9, (char)0x00bf ), // che چ, uses the jeem glyphs
    
    new LetterForms((char)0x0698, (char)0x00b7, (char)0x00b7, (char)0x00b7, (char)0x00b7 ), // Zhe ژ, uses the zein glyphs
    
    new LetterForms((char)0x06a9, (char)0x00cf, (char)0x00e0, (char)0x008f, (char)0x00a8 ), // ke ک, uses the kaf glyphs
    
    new LetterForms((char)0x06af, (char)0x00cf, (char)0x00e0, (char)0x008f, (char)0x00a8 ), // gaf گ, uses the kaf glyphs
    
    new LetterForms((char)0x06cc, (char)0x00dc, (char)0x00e6, (char)0x0095, (char)0x00dc ), // farsi ye ی, uses the ya glyphs
    
    new LetterForms((char)0x06c0, (char)0x00ac, (char)0x00e4, (char)0x0093, (char)0x00d5 ), // he with ya above, uses the ha glyphs
};

    // shared buffers reused between calls
	static final StringBuffer scratchBuffer = new StringBuffer();
    static final StringBuffer outputBuffer = new StringBuffer();
	/**
	 * Used by reverseString, fixPunctuation and the segment loop in shapeArabic. Each use copies
	 * its result out (toString or insert) before the next use resets it, and any new use must do
	 * the same.
	 */
	private static final StringBuffer workBuffer = new StringBuffer();

	/**
	 * fixPunctuation tests exactly indices 0 to 3, so a fifth entry would be ignored.
	 */
	private static char[] punctuation = { '!', '.', ',', '?' };


	///////////////////////////////////////////////////////////////////////////////

	/**
	 * True when s holds a letter of the Arabic script, as typed or already shaped.
	 */
	public static boolean isArabic( String s )
	{
		return s.matches( ".*\\p{IsArabic}.*" );
	}

	///////////////////////////////////////////////////////////////////////////////
	
	static public final String shapeArabic(String input)
	{
		// Null gives an empty string; an empty input also comes back empty.
		if (input == null)
			return "";

		String str;
		str = input;
		char[] chrs = str.toCharArray();
		// chrs keeps the unshaped letters for the whole loop, so neighbour tests always see base
		// letters, never glyphs already written to ret. There is one output char per input char
		// here; lam-alef merging shortens the text later.
		char[] ret = new char[chrs.length];

		for(int i=0;i<input.length();i++)
		{
			// Only the Arabic block up to 0x064a plus seven Persian letters are shaped; every
			// other char, diacritics included, is copied unchanged.
			if((chrs[i] >= 0x0621 && chrs[i] <= 0x064a)
				|| chrs[i] == 0x067e || chrs[i] == 0x0686 || chrs[i] == 0x0698 ||
						 chrs[i] == 0x06a9 || chrs[i] == 0x06af || chrs[i] == 0x06cc ||
						 chrs[i] == 0x06c0
			)
			{
				int glyphIndex;
				// A letter in range with no entry ends with glyphIndex past the table and is
				// copied as is.
				for(glyphIndex=0;glyphIndex<glyphTable.length;glyphIndex++)
					if(glyphTable[glyphIndex].letter == chrs[i])
						break;

				boolean forward = true;

				if ( i == input.length() -1 )
					forward = false;
				else
				{
					// Forward joining needs a dual-joining next letter or one from the exception
					// list. Those letters join only to the previous letter, so the current letter
					// still takes a connecting form. Any other next char (space, digit, ZWNJ,
					// Latin) ends the join.
					if ( !isConnecting(chrs[i+1]) ) 
					{
						char[] exceptions = { (char)0x0627, (char)0x0623, (char)0x0625, (char)0x0622, (char)0x062f, (char)0x0630, (char)0x0631, (char)0x0632, (char)0x0648, (char)0x0624, (char)0x0629, (char)0x0649, (char)0x0698, (char)0x06c0 };
                        forward = false;
  						for(int b=0; b<exceptions.length; b++)
                        {
                            if ( chrs[i+1] == exceptions[b] )
                            {
                                forward = true;
                                break;
                            }
                        }
                    }
                }

				boolean backward = true;

				// Backward joining depends only on whether the previous letter is dual-joining, so
				// a letter that joins only backward never passes a join on.
				if ( i == 0 )
					backward = false;
				else
					backward = isConnecting(chrs[i-1]);

				// For letters that never join forward, the table repeats forms so the forward flag
				// leaves them unchanged. For example, alef has initial equal to isolated (0xfe8d)
				// and medial equal to final (0xfe8e).
				if(glyphIndex < glyphTable.length)
				{
					if(backward && forward)
					{
						ret[i] = glyphTable[glyphIndex].medialForm ;
					}
					if(backward && !forward)
					{
						ret[i] = glyphTable[glyphIndex].finalForm ;
					}
					if(!backward && forward)
					{
						ret[i] = glyphTable[glyphIndex].initialForm ;
					}
					if(!backward && !forward)
					{
						ret[i] = glyphTable[glyphIndex].isolatedForm ;
					}
				}
				else ret[i] = chrs[i];	                
			}
			else
					ret[i] = chrs[i];

        }

        str = String.valueOf( ret );
        // After this, each Arabic run is back in logical order while the runs and the chars
        // between them are reversed. The ligature matching below relies on lam preceding alef.
        str = reverseRtlRuns( str );
        // ZWNJ already stopped joining during shaping, since isConnecting rejects it; here it
        // becomes a plain space.
        str = replaceAllOccurrences( str, String.valueOf( (char)0x200C ), " " );
        // now handle the lam-alef
		str = replaceAllOccurrences( str, lamAlefPair, lamAlefIsolated );
        str = replaceAllOccurrences( str, lamMedialAlefPair, lamAlefFinal );

        StringBuffer out = new StringBuffer();
        StringBuffer tmp = new StringBuffer();

        // Mode 0 collects Arabic (>= 0x0621) and mode 1 collects Latin letters and digits. Spaces
        // and other symbols stay with the current segment. Each finished segment is prepended to
        // out, so segment order reverses.
        int mode = 0;
        chrs = str.toCharArray();

        for(int i=0;i<chrs.length;i++)
        {
			// The range 'A' to 'z' also takes in [ \ ] ^ _ and the backquote.
			boolean latin = chrs[i] <= 'z' & chrs[i] >= 'A';
			boolean digit =	Character.isDigit( chrs[i] );
			boolean unicode = chrs[i] >= 0x0621;

			if( ( latin | digit ) && mode != 1 )
            {
                // For a finished Arabic segment, its space-separated words are prepended in
                // reverse order, each followed by a space, reversing the word order once more.
                String[] sp = splitBy( tmp.toString(), " " );
				workBuffer.ensureCapacity( tmp.length() );
				workBuffer.setLength( 0 );
				for(int k=sp.length;k-->0;)
                {
					workBuffer.append( sp[k] );
					workBuffer.append( " " );
                }
				out.insert( 0, workBuffer );

                tmp.setLength( 0 );
                tmp.append( chrs[i] );
				mode = 1;
			}
			else if ( unicode && mode != 0 )
			{
				out.insert( 0, tmp );
                tmp.setLength( 0 );
                tmp.append( chrs[i] );
				mode = 0;
            }
            else tmp.append( chrs[i] );
        }

        // The last segment is flushed the same way. In mode 0 this leaves a trailing space even
        // when tmp is empty, so out is never empty and fixPunctuation can read its last char.
        if ( mode == 0 ) // fix the last part
        {
	        String sp[] = splitBy( tmp.toString(), " " );
  			StringBuffer t = new StringBuffer( tmp.length() );
			for(int k=sp.length;k-->0;)
            {
				t.append( sp[k] );
				t.append( " " );
            }
            out.insert( 0, t );
        }
        else out.insert( 0, tmp );
		// The final reverse yields visual left-to-right order. Example: two Arabic words shaped as
		// glyphs a b and c d come out as d c, space, b a.
		str = reverseString( fixPunctuation( out.toString() ) );
        return str;
	}
	///////////////////////////////////////////////////////////////////////////////
	
	private static String replaceAllOccurrences( String haystack, String needle, String newNeedle )
	{
		// The needle must be non-empty (charAt(0)), and newNeedle must not contain needle, because
		// every replacement restarts the scan near the start.
		for(int i = 0; i < haystack.length(); i++)
		{
			if( haystack.charAt( i ) != needle.charAt( 0 ) ) continue;
			String tmp = haystack.substring( i );
			if( tmp.startsWith( needle ) )
			{
				haystack = haystack.substring( 0, i ) + newNeedle
					+ haystack.substring( i + needle.length() );
				i = 0;
			}
		}
		return haystack;
	}
	///////////////////////////////////////////////////////////////////////////////
	
	private static final boolean isConnecting(char n)
	{
		char[] connectList = {
			(char)0x062c,(char)0x062d,(char)0x062e,(char)0x0647,(char)0x0639,(char)0x063a,(char)0x0641,
				(char)0x0642,(char)0x062b,(char)0x0635,(char)0x0636,(char)0x0637,(char)0x0643,(char)0x0645,
				(char)0x0646,(char)0x062a,(char)0x0644,(char)0x0628,(char)0x064a,(char)0x0633,(char)0x0634,
				(char)0x0638,									   (char)0x067e, (char)0x0686, (char)0x06a9, (char)0x06af, (char)0x06cc,
				(char)0x0626 
				};
			boolean connecting = false;
			// Only dual-joining letters are listed here; letters that join only backward go
			// through the exception list in shapeArabic.
			for(int f=0;f<connectList.length;f++)
				if(n==connectList[f]) { connecting = true; break; }

		return connecting;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	

	private static String[] splitBy(String str, String delimiter)
	{
		// Empty pieces are kept: "a  b " gives a, "", b, "". An empty string gives one empty
		// piece. The delimiter must be non-empty, or indexOf keeps returning 0 and the loop never
		// ends.
		Vector vec = new Vector();
		int start = str.indexOf( delimiter );

		while( start >= 0 )
		{
			vec.addElement( str.substring( 0, start ) );
			str = str.substring( start + delimiter.length() );
			start = str.indexOf( delimiter );
		}
		vec.addElement( str );

		String[] ret = new String[vec.size()];
		vec.copyInto( ret );
		return ret;
	}


	///////////////////////////////////////////////////////////////////////////////
	

	// reverses the whole text, then flips every run of Arabic characters
	// (and '/') back, so RTL text can be drawn by a left-to-right renderer
	private static final String reverseRtlRuns(String in)
	{
        try
        {
			scratchBuffer.setLength( 0 );
			outputBuffer.setLength( 0 );
			outputBuffer.ensureCapacity( in.length() );
	        in = reverseString( in );

            char[] chrs= in.toCharArray();

			int i=0;
			while( i<in.length() )
            {
				// The threshold is 1000 decimal. It covers the Arabic block, the presentation
				// forms and ZWNJ, and excludes ASCII and Latin-1.
				if( chrs[i] >= 1000 ) // this is an Arabicish letter, start dealing with it
                {
					scratchBuffer.setLength( 0 );

				    // '/' can extend a run but never start one, so a slash right after Arabic
				    // chars stays inside that run.
				    while( i<in.length() && ((chrs[i] >= 1000) || (chrs[ i ] == '/')) )
					{
						scratchBuffer.append( chrs[i] );
 						i++;
	                }

					outputBuffer.append( scratchBuffer.reverse() );
                }
                else
                {
                    outputBuffer.append( chrs[i] );
					i++;
                }
            }
            in =  outputBuffer.toString();
        }
        catch(Exception e)
        {
            // keep the text as far as it was processed
        }
        return in;
	}
	///////////////////////////////////////////////////////////////////////////////
	
	private static final String reverseString(String in)
	{
		workBuffer.setLength( 0 );
		workBuffer.append( in );
		return workBuffer.reverse().toString();
	}
	///////////////////////////////////////////////////////////////////////////////                            


	// fix a common punctuation problem: the punctuation symbol should be at the end (right) of the
	// word; in its current layout it's in the front (left), which is not correct
	// returns the original string if everything is in order/correct
	private static String fixPunctuation( String source )
	{
        // Drops the single trailing space that the final mode-0 flush in shapeArabic adds. source
        // must be non-empty here.
        if ( source.substring( source.length() - 1 ).equals( " " ) )
            source = source.substring( 0, source.length() - 1 );
		// Empty pieces survive the split, and rejoining with single spaces restores runs of spaces
		// unchanged.
		String[] sp = splitBy( source, " " );
		workBuffer.ensureCapacity( source.length() );
		workBuffer.setLength( 0 );

		for(int i=0;i<sp.length;i++)
		{	
			// Only words longer than one char that start with one of the four marks are changed.
			// For example, "?!ab" becomes "ab?!", while a word made only of marks stays as it is.
			if( !sp[ i ].equals( "" ) &&
			    sp[ i ].length() > 1  &&
			    (
					( sp[ i ].charAt( 0 ) == punctuation[ 0 ] ) ||
					( sp[ i ].charAt( 0 ) == punctuation[ 1 ] ) || 
					( sp[ i ].charAt( 0 ) == punctuation[ 2 ] ) ||
					( sp[ i ].charAt( 0 ) == punctuation[ 3 ] )
				)
			  )
            {
                int count = 0;
                for( int k = 0; k < sp[ i ].length(); k++ )
				{
					if( sp[ i ].charAt( k ) == punctuation[ 0 ] ||
						sp[ i ].charAt( k ) == punctuation[ 1 ] ||
						sp[ i ].charAt( k ) == punctuation[ 2 ] ||
						sp[ i ].charAt( k ) == punctuation[ 3 ] )
						count++;
					else
						break;
				}

				if( sp[ i ].length() > count )
					workBuffer.append( sp[ i ].substring( count ) );
				workBuffer.append( sp[ i ].substring( 0, count ) );
			}
			else
			workBuffer.append( sp[ i ] );
			if( i < sp.length - 1 ) workBuffer.append( " " );
		}
		return workBuffer.toString();
	}
}
