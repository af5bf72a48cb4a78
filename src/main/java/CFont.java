/*
 * Lays out and draws multi-line text on a MIDP Graphics, using either a system Font or a bitmap
 * font sheet cut into a grid of glyph cells. A preprocess method wraps a string to a pixel width
 * and returns a Vector of lines followed by two strings that list, per line, the number of word
 * gaps and the pixel width taken by markup. addSpaces can then justify those lines, and
 * drawLineSeparatedText draws a window of them. Markup is '~' plus a letter: b, u, l, c and d
 * change style or colour, while i and p place pictures from imgTempPic, and p pictures also get
 * blank rows reserved below them. Output vectors only grow until reset() clears them, and the
 * colour at the end of each drawn line is remembered per line index so it carries into the next
 * line.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout state lives in instance fields between calls, while sb and iAditionalSpacing are static
 * and shared by every instance.
 */
public class CFont {

	/**
	 * fntActiveFont measures and draws text; when it is null, stringWidth falls back to the bitmap
	 * sheet.
	 */
	public Font				fntActiveFont, fntDefFont, fntBoldFont;
	/**
	 * Replaced with a bold small system font each time drawTagText meets a ~b tag.
	 */
	public Font				fntDefaultF;
	/**
	 * The bitmap sheet and the string whose character order gives each glyph's cell in it;
	 * setFont(Image, String, int) sets both together.
	 */
	public Image			imgActiveFontImage			= null;
	public String			sActiveFontCharMap			= null;
	/**
	 * Grid geometry derived in setFont(Image, String, int): glyph count, glyphs per row and cell
	 * height.
	 */
	public int				iLengthOfAlphabet, iCharsInLine, iCharHeight;
	/**
	 * iStepX is the cell width, iCharGap the extra pen advance drawFont adds after each glyph, and
	 * iMaxSpaces caps the spaces addSpaces adds to one gap (4 from the constructor).
	 */
	public int				iCharGap, iNbRows, iStepX, iMaxSpaces;

	/**
	 * Filled by preprocessTextSL, preprocessText and preprocessTextCh: one entry per wrapped line,
	 * then a string of per-line gap counts and a string of per-line markup widths, each written as
	 * " n" pairs so getIntFromString can read them by index.
	 */
	public Vector			vecLineSepStr;
	public String			sHlpString;
	/**
	 * sbStr holds the candidate line while wrapping; sbSpaces and sbTags collect the " n" lists
	 * that become the last two entries of vecLineSepStr.
	 */
	public StringBuffer		sbStr					= new StringBuffer();
	public StringBuffer		sbSpaces				= new StringBuffer();
	public StringBuffer		sbTags					= new StringBuffer();
	/**
	 * Output buffer of deleteTags and deleteTagsP.
	 */
	public StringBuffer		fixedSB					= new StringBuffer();
	/**
	 * Static and shared by all instances; the constructor replaces it, and both addSpaces and
	 * nbOfReplacementRepleace build strings in it.
	 */
	public static StringBuffer	sb							;
	/**
	 * Justified lines built by addSpaces, closed by two "0" entries.
	 */
	public Vector			linesAddSpaces;
	public int				nbOfLinesOnScreen;
	public int				iLinesOnScreen , FONT_HEIGHT;
	public int				iExitColor;
	/**
	 * screenWidth is the wrap width from the last preprocess call and is used to centre ~p
	 * pictures; dilatationY is an extra y offset added only where drawLineSeparatedText draws
	 * tagged lines in its first branch.
	 */
	public int				screenWidth, dilatationY;
	/**
	 * Colour in effect at the start of each line index, as a decimal string; drawTagText fills it
	 * in line order so that a ~c colour runs on into later lines.
	 */
	public Vector		vecDefColor;
	public boolean			bAddedSpaces			= false;
	/**
	 * When true, drawLineSeparatedText interprets ~ markup; deleteTags sets it false so that lines
	 * are drawn as plain strings.
	 */
	public boolean			bTags					= true;
	public int				iLineSpacing;
	public boolean			bCentering;

	/**
	 * Pictures picked by the three-digit index inside ~i and ~p tags; a null slot makes
	 * drawTagText skip that tag.
	 */
	public Image[]			imgTempPic;
	/**
	 * One entry per emitted text line from preprocessText and preprocessTextCh: the ~p picture
	 * height or "0", and "1" or "0" for whether the line carries a picture.
	 */
	public Vector			vecImageH;
	public Vector			vecIsImage;
	/**
	 * Set while scanning a ~p tag whose picture exists, so that the next emitted line is followed
	 * by blank rows for it.
	 */
	public boolean			bImgInLine				= false;
	/**
	 * Vertical offset built up by ~i pictures during one drawLineSeparatedText pass, which pushes
	 * the following lines down.
	 */
	public static int				iAditionalSpacing			= 0;

	/**
	 * Starts with no active font; stringWidth returns -1 until one of the setFont overloads has
	 * been called.
	 */
	public CFont() {

		imgActiveFontImage = null;
		sActiveFontCharMap = null;
		fntActiveFont = null;

		bTags = true;
		vecLineSepStr = new Vector();
		linesAddSpaces = new Vector();
		vecDefColor = new Vector();
		iMaxSpaces = 4;
		vecImageH = new Vector();
		vecIsImage = new Vector();
		// Because sb is static, assigning it here also replaces the buffer seen by every existing
		// instance.
		sb=new StringBuffer();
		fntBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);

	}

	/**
	 * Clearing the sheet makes stringWidth measure with this font; fntDefFont keeps a copy of it.
	 */
	public void setFont( Font fntNewFont ) {

		imgActiveFontImage = null;
		fntActiveFont = fntNewFont;
		fntDefFont = fntNewFont;

	}
	public void setFontHeight( int newheight ) {

		FONT_HEIGHT = newheight;

	}

	/**
	 * Derives the glyph grid from the sheet. For example, a 60-character alphabet in 3 rows gives
	 * 20 glyphs per row, and a 160x36 sheet then gives cells 8 pixels wide and 12 high. A row
	 * count of zero throws ArithmeticException, and an alphabet that does not divide evenly is
	 * truncated to whole rows.
	 */
	public void setFont( Image imgNewFontImage , String sNewFontAlphabet ,
			int iNewNbRows ) {

		// With no system font, stringWidth takes the fixed-width bitmap path.
		fntActiveFont = null;

		imgActiveFontImage = imgNewFontImage;
		sActiveFontCharMap = sNewFontAlphabet;
		iNbRows = iNewNbRows;

		iLengthOfAlphabet = sActiveFontCharMap.length();
		iCharsInLine = iLengthOfAlphabet / iNbRows;

		iStepX = imgActiveFontImage.getWidth() / iCharsInLine;
		iCharHeight = imgActiveFontImage.getHeight() / iNbRows;

	}

	/**
	 * System font widths are proportional. Bitmap widths are length times cell width and ignore
	 * iCharGap, so "abc" with 8-pixel cells measures 24. The method returns -1 when no font of
	 * either kind is set.
	 */
	public int stringWidth( String sStr1 ) {

		if ( fntActiveFont != null )
			return fntActiveFont.stringWidth( sStr1 );
		else if ( imgActiveFontImage != null )
			return sStr1.length() * iStepX;
		else
			return -1;

	}
	/**
	 * Clears every accumulated output vector, the colour history and the scratch buffers.
	 * vecLineSepStr, linesAddSpaces and vecDefColor are only appended to elsewhere, so new text
	 * needs this call first.
	 */
	public void reset(){
		sb.setLength(0);
		
		vecDefColor.setSize(0);
		vecLineSepStr.setSize(0);
		linesAddSpaces.setSize(0);
		sbStr.setLength(0);
		sbSpaces.setLength(0);
		sbTags.setLength(0);
		fixedSB.setLength(0);
		vecIsImage.setSize(0);
		vecImageH.setSize(0);
		
		// This is a shared static, so the offset is also cleared for other instances.
		iAditionalSpacing = 0;
	}

	/**
	 * Reads the iStep-th integer, counting from zero, from a list written as " n" pairs. For " 3 2
	 * 0" with iStep 1, the loop ends with spaces at 2 and 4, which gives "2". For iStep 2, the
	 * second search finds no space, so the rest of the string, "0", is read. A string with no
	 * spaces, such as "0", yields its whole value for every iStep.
	 */
	public int getIntFromString( String string , int iStep ) {

		int iIndex1 = 0, iIndex2 = 0, i = 0, iResult = 0;

		while ( i <= iStep ) {

			iIndex1 = string.indexOf( " " , iIndex2 );
			iIndex2 = string.indexOf( " " , iIndex1 + 1 );
			i++;

		}

		if ( iIndex2 != -1 )
			iResult = Integer.parseInt( string.substring( iIndex1 + 1 ,
					iIndex2 ) );
		else
			iResult = Integer.parseInt( string.substring( iIndex1 + 1 , string
					.length() ) );

		return iResult;

	}

	/**
	 * Replaces the first iReplNb occurrences of strOld from left to right, resuming the search
	 * right after each inserted strNew. For example, 2 with "a b c", " " and two spaces gives "a
	 * b  c". The input comes back unchanged when strOld does not occur.
	 */
	public String nbOfReplacementRepleace( int iReplNb , String string ,
			String strOld , String strNew ) {

		String strResult = string;
		int iNewStrLength, iOldStrLength, iPosition = 0;

		iNewStrLength = strNew.length();
		iOldStrLength = strOld.length();

		iPosition = string.indexOf( strOld );
		// A space at index 0 is skipped so leading indentation is not widened. The test compares
		// references, which holds for the literal " " that addSpaces passes.
		if ( iPosition == 0 && strOld == " ")
			iPosition = string.indexOf( strOld , iPosition + 1);
		
		// Works in the shared static sb, so a caller must take anything it built there as a String
		// before calling.
		sb.setLength(0);
		if ( iPosition != -1 ) {

			for ( int i = 0 ; i < iReplNb ; ++i ) {

				String tempString1 = strResult.substring( 0 , iPosition );
				String tempString2 = strResult.substring( iPosition
						+ iOldStrLength , strResult.length() );
				strResult = sb.append( tempString1 ).append( strNew ).append(
						tempString2 ).toString();
				iPosition = strResult.indexOf( strOld , iPosition
						+ iNewStrLength );
				sb.setLength(0);
				
			}

	}

	return strResult;

}

	/**
	 * iDivisor sets the height of the drawn line: 1 puts it one font height below iActYVector1,
	 * under the text, and 2 puts it halfway down through the text. With a 14-pixel font these are
	 * 14 and 7 pixels down.
	 */
	private void drawUnderlineText( String sHlpString , int iX1 ,
			int iActYVector1 , int iDivisor , Graphics g ) {

		drawString( sHlpString , iX1 , iActYVector1 , g );

		g.drawLine( iX1 , ( iActYVector1 + fntActiveFont.getHeight()
				/ iDivisor ) , iX1 + stringWidth( sHlpString ) , ( iActYVector1
				+ fntActiveFont.getHeight() / iDivisor ) );

	}

	/**
	 * Every string is anchored at its top-left corner.
	 */
	public void drawString( String sHlpString , int iX1 , int iActYVector1 ,
			Graphics g ) {

		g.drawString( sHlpString , iX1 , iActYVector1 , Graphics.TOP
				| Graphics.LEFT );

	}

	/**
	 * Strips ~ markup so text can be drawn plainly. A ~c tag removes ten characters, the "~c" and
	 * the eight after it, while any other tag removes only its two. Output is appended to fixedSB
	 * without clearing it first, so text from an earlier call stays in front unless reset() ran.
	 * The method also sets bTags false, which switches drawLineSeparatedText to plain drawing.
	 */
	public String deleteTags( String sHlpString ) {

		int iIndexTag1 = 0, iIndexTag2 = 0;
		int iOffset = 0;

		while ( true ) {
			if ( sHlpString.indexOf( '~' , iIndexTag2 ) != -1 ) {

				iIndexTag1 = sHlpString.indexOf( '~' , iIndexTag2 );
				iIndexTag2 = iIndexTag1 + 1;

				switch ( sHlpString.charAt( iIndexTag1 + 1 ) ) {

					case 'c':

						fixedSB.append( sHlpString.substring(
								iOffset, iIndexTag1 ) );
						iOffset = iIndexTag1 + 10;
						break;

					default:

						fixedSB.append( sHlpString.substring(
								iOffset, iIndexTag1 ) );
						iOffset = iIndexTag1 + 2;
						break;

				}

			} else
				break;

		}

		if ( iOffset < sHlpString.length() )
			fixedSB.append( sHlpString.substring( iOffset ,
					sHlpString.length() ) );

		bTags = false;
		return fixedSB.toString();
	}

	/**
	 * Removes only ~p tags, seven characters each, and leaves all other markup in place; fixedSB
	 * is cleared first.
	 */
	public String deleteTagsP( String sHlpString ) {

		int iIndexTag1 = 0, iIndexTag2 = 0;
		int iOffset = 0;
		fixedSB.setLength(0);
		while ( true ) {
			if ( sHlpString.indexOf( '~' , iIndexTag2 ) != -1 ) {

				iIndexTag1 = sHlpString.indexOf( '~' , iIndexTag2 );
				iIndexTag2 = iIndexTag1 + 1;

				switch ( sHlpString.charAt( iIndexTag1 + 1 ) ) {

					case 'p':

						fixedSB.append( sHlpString.substring(
								iOffset, iIndexTag1 ) );
						iOffset = iIndexTag1 + 7;
						break;

					default:

						// Other tags leave iOffset unchanged, so their characters are copied
						// together with the next chunk.
						break;

				}

			} else
				break;

		}

		if ( iOffset < sHlpString.length() )
			fixedSB.append( sHlpString.substring( iOffset ,
					sHlpString.length() ) );

		return fixedSB.toString();
	}

	/**
	 * Word-wraps sText to iMaxWidth pixels without interpreting markup, so every markup-width
	 * entry is 0. Each pass moves the next word, up to and including its space or newline, into
	 * sbStr. A line that still fits is remembered in sHlpString together with its gap count, and a
	 * newline emits it at once. A line that no longer fits causes the remembered line to be
	 * emitted, and the scan rewinds to just after the last fitting word so the overflowing word
	 * starts the next line. Results are appended to vecLineSepStr, ending with the two lists.
	 */
	public Vector preprocessTextSL( String sText , int iMaxWidth ) {

		int	iTextLength, iAddedLength = 0;
		int iStart = 0, iEnd = 0, iLastEnd = 0;
		int iTagWidthAdd = 0, iSpaces = 0;
		int iHlpSpaces = 0 , iTagWidth = 0;

		boolean bEnter = false;

		int iIndexTag1 = 0, iIndexTag2 = 0;

		iTextLength = sText.length();

		if ( iTextLength != 0 ) {
			while ( iAddedLength < iTextLength ) {

				iIndexTag1 = sText.indexOf( '\n' , iAddedLength );
				iIndexTag2 = sText.indexOf( ' ' , iAddedLength );

				// No delimiter is left, so the rest of the text is the final word and the loop
				// ends after this pass.
				if ( iIndexTag1 == -1 && iIndexTag2 == -1 ) {
					iAddedLength = iTextLength;
					iEnd = iTextLength;
				} else if ( iIndexTag1 != -1 && iIndexTag2 != -1 ) {
					// The nearer delimiter ends the word; a space also counts one more gap on the
					// current line.
					if ( iIndexTag1 < iIndexTag2 ) {
						iEnd = iIndexTag1;
						bEnter = true;
					}

					if ( iIndexTag1 > iIndexTag2 ) {
						iEnd = iIndexTag2;
						iSpaces++;
					}
				}

				if ( iIndexTag1 != -1 && iIndexTag2 == -1 ) {
					iEnd = iIndexTag1;
					bEnter = true;
				}

				if ( iIndexTag1 == -1 && iIndexTag2 != -1 ) {
					iEnd = iIndexTag2;
					iSpaces++;
				}

				// The final word has no delimiter to include, so the substring stops at the end of
				// the text.
				if ( iIndexTag1 == -1 && iIndexTag2 == -1 )
					sbStr.append( sText.substring( iStart, iEnd ) );
				else
					sbStr.append( sText.substring( iStart, iEnd + 1 ) );

				// A single word wider than the line cannot be split, so it is emitted on its own
				// line even though it overflows. A trailing space is not an inner gap, which is
				// why the count drops by one before the test.
				if ( iSpaces == 0 || iSpaces == 1 ) {

					if ( stringWidth( sbStr.toString() ) > iMaxWidth ) {
						if ( sbStr.toString().charAt(
								sbStr.toString().length() - 1 ) == ' ' )
							iSpaces--;

						if ( iSpaces == 0 ) {
							iAddedLength++;
							iStart = ( iStart + 1 );
							vecLineSepStr
									.addElement( sbStr.toString() );
							sbSpaces.append( " " ).append(
									Integer.toString( iHlpSpaces ) );
							sbTags.append( " " ).append(
									Integer.toString( iTagWidthAdd ) );
							sbStr.setLength( 0 );
							iSpaces = 0;
						}

					}

				}

				// The line fits, so it is kept as the best line so far. Leading and trailing
				// spaces are taken out of the gap count because justification only widens inner
				// gaps.
				if ( stringWidth( sbStr.toString() ) <= iMaxWidth ) {

					sHlpString = sbStr.toString();
					iHlpSpaces = iSpaces;
					iTagWidthAdd = iTagWidth;

					if ( sHlpString.length() > 1
							&& sHlpString.charAt( 0 ) == ' ' ) {
						sHlpString = sHlpString.substring( 1, sHlpString
								.length() );
						iHlpSpaces--;
					}

					if ( sHlpString.length() != 0 ) {
						if ( sHlpString.charAt( sHlpString.length() - 1 ) == ' ' ) {
							iHlpSpaces--;
						}

					}

					// A newline ends the line here and its last character, the newline itself, is
					// cut off. A line holding only that character first becomes " ", so the cut
					// leaves an empty line.
					if ( bEnter ) {

						if ( sHlpString.length() - 1 == 0 )
							sHlpString = " ";

						sHlpString = sHlpString.substring( 0, sHlpString
								.length() - 1 );

						vecLineSepStr.addElement( sHlpString );
						sbSpaces.append( " " ).append(
								Integer.toString( iHlpSpaces ) );
						sbTags.append( " " ).append(
								Integer.toString( iTagWidthAdd ) );
						bEnter = false;

						sbStr.setLength( 0 );
						iSpaces = 0;
					}

					// The next word starts after this delimiter; iLastEnd marks where to rewind to
					// if the next word overflows.
					iLastEnd = iEnd;
					iStart = iEnd + 1;
					iAddedLength = iEnd + 1;

				}

				else {

					// Overflow after at least one fitting word: the last fitting line is emitted
					// and the scan rewinds so the overflowing word begins the next line.
					vecLineSepStr.addElement( sHlpString );

					sbSpaces.append( " " ).append(
							Integer.toString( iHlpSpaces ) );
					sbTags.append( " " ).append(
							Integer.toString( iTagWidthAdd ) );
					sbStr.setLength( 0 );
					iSpaces = 0;
					iStart = iLastEnd + 1;
					iAddedLength = iLastEnd + 1;
				}

			}
			// Flushes the last remembered line, whose gap count is iSpaces less one for a trailing
			// space.
			if ( sHlpString.length() > 0 ) {

				vecLineSepStr.addElement( sHlpString );

				if ( sHlpString.length() != 0 ) {
					if ( sHlpString.charAt( sHlpString.length() - 1 ) == ' ' )
						iSpaces--;
				}

				sbSpaces
						.append( " " ).append( Integer.toString( iSpaces ) );
				sbTags.append( " " ).append( Integer.toString( iTagWidth ) );
				sbStr.setLength( 0 );

			}

			// The two lists are stored after the lines, so readers take size() - 2 as the line
			// count.
			vecLineSepStr.addElement( sbSpaces.toString() );
			vecLineSepStr.addElement( sbTags.toString() );
	 	}

		return vecLineSepStr;

	}

	/**
	 * Wraps in the same way as preprocessTextSL, but measures drawn width: markup width is
	 * subtracted and the width of a ~i picture is added. A ~p tag whose picture exists forces a
	 * line end and reserves blank rows below that line. After each emitted text line, one entry is
	 * added to both vecIsImage and vecImageH. The method reads fntActiveFont's height, so a system
	 * font must be set, and imgTempPic must exist for any ~i or ~p tag. Every resulting entry is
	 * printed to standard output.
	 */
	public Vector preprocessText( String sText , int iMaxWidth ) {

		int	iTextLength, iAddedLength = 0;
		int iStart = 0, iEnd = 0, iLastEnd = 0;
		int iTagWidthAdd = 0, iSpaces = 0;
		int iHlpSpaces = 0 , iTagWidth = 0;
		int	iHeight=fntActiveFont.getHeight();
		int	lineCount=0;
		int	iHeightAdd=0;

		boolean bEnter = false;

		int iIndexTag1 = 0, iIndexTag2 = 0;

		int iDefBtagW, iDefUtagW, iDefDtagW, iDefLtagW, iDefCtagW, iDefItagW;

		// Markup widths are measured once per call with the current font.
		iDefBtagW = stringWidth( "~b" );
		iDefUtagW = stringWidth( "~u" );
		iDefDtagW = stringWidth( "~d" );
		iDefLtagW = stringWidth( "~l" );
		iDefCtagW = stringWidth( "~c" );
		iDefItagW = stringWidth( "~i" );


		iTextLength = sText.length();

		sbStr.setLength( 0 );

		// Stored for drawTagText, which centres ~p pictures within this width.
		this.screenWidth = iMaxWidth;

		if ( iTextLength != 0 ) {
			while ( iAddedLength < iTextLength ) {

				iIndexTag1 = sText.indexOf( '\n' , iAddedLength );
				iIndexTag2 = sText.indexOf( ' ' , iAddedLength );

				if ( iIndexTag1 == -1 && iIndexTag2 == -1 ) {
					iAddedLength = iTextLength;
					iEnd = iTextLength;
				} else if ( iIndexTag1 != -1 && iIndexTag2 != -1 ) {
					if ( iIndexTag1 < iIndexTag2 ) {
						iEnd = iIndexTag1;
						bEnter = true;
					}

					if ( iIndexTag1 > iIndexTag2 ) {
						iEnd = iIndexTag2;
						iSpaces++;
					}
				}

				if ( iIndexTag1 != -1 && iIndexTag2 == -1 ) {
					iEnd = iIndexTag1;
					bEnter = true;
				}

				if ( iIndexTag1 == -1 && iIndexTag2 != -1 ) {
					iEnd = iIndexTag2;
					iSpaces++;
				}
				
				

				if ( iIndexTag1 == -1 && iIndexTag2 == -1 )
					sbStr.append( sText.substring( iStart, iEnd ) );
				else
					sbStr.append( sText.substring( iStart, iEnd + 1 ) );

				// TAGS: width taken by tag markup, which is not drawn as text
				iTagWidth = 0;
				int iTagSearch = 0;
				int iImageW = 0;
				// The whole candidate line is rescanned on each pass, so iTagWidth covers every
				// tag on the line, not only those in the newest word.
				while ( sbStr.toString().indexOf( "~" , iTagSearch ) != -1 ) {
					int iTagIndex = sbStr.toString().indexOf( "~" , iTagSearch );
					char chTag = sbStr.toString().charAt( iTagIndex + 1 );
					switch ( chTag ) {
						case 'b':
							iTagWidth += iDefBtagW;
							break;
						// A ~c tag is "~c" plus eight characters, for example "~c(FF0000)", and
						// all ten count as markup; the text after it stays visible.
						case 'c':
							iTagWidth += iDefCtagW
									+ stringWidth( sbStr.toString().substring( iTagIndex + 2 , iTagIndex + 10 ) );
							break;
						case 'd':
							iTagWidth += iDefDtagW;
							break;
						// For ~i, the digits at offsets 3 to 5 index imgTempPic; "~i" and the five
						// characters after it count as markup, and the picture's width counts
						// toward the line.
						case 'i': {
							int iPic = Integer.parseInt( sbStr.toString()
									.substring( iTagIndex + 3 , iTagIndex + 6 ) );
							if ( imgTempPic[ iPic ] != null )
								iImageW = imgTempPic[ iPic ].getWidth();
							iTagWidth += iDefItagW
									+ stringWidth( sbStr.toString().substring( iTagIndex + 2 , iTagIndex + 7 ) );
							break;
						}
						case 'l':
							iTagWidth += iDefLtagW;
							break;
						// For ~p, a 45-pixel picture with a 15-pixel font reserves 3 blank rows
						// when the tag starts the line, and 4 when it comes later, because
						// drawTagText then draws the picture one font height lower. If the picture
						// is missing, all ~p tags are stripped from the line instead.
						case 'p': {
							bEnter = false;
							bImgInLine = false;
							int iPic = Integer.parseInt( sbStr.toString()
									.substring( iTagIndex + 3 , iTagIndex + 6 ) );
							if ( imgTempPic[ iPic ] != null ) {
								iHeightAdd = imgTempPic[ iPic ].getHeight();
								if ( iHeightAdd <= 0 )
									iHeightAdd = 1;
								if ( iTagIndex == 0 )
									lineCount = iHeightAdd / iHeight;
								if ( iTagIndex > 1 )
									lineCount = iHeightAdd / iHeight + 1;
								bEnter = true;
								bImgInLine = true;
							} else {
								String sNoPic = deleteTagsP( sbStr.toString() );
								sbStr.setLength( 0 );
								sbStr.append( sNoPic );
							}
							break;
						}
						case 'u':
							iTagWidth += iDefUtagW;
							break;
						default:
							break;
					}
					iTagSearch = iTagIndex + 1;
				}

				// A single word too wide for the line, as in preprocessTextSL, now judged by drawn
				// width.
				if ( stringWidth( sbStr.toString() ) - iTagWidth + iImageW > iMaxWidth
						&& ( iSpaces == 0 || iSpaces == 1 ) ) {
					if ( sbStr.toString().charAt(
							sbStr.toString().length() - 1 ) == ' ' )
						iSpaces--;

					if ( iSpaces == 0 ) {
						iAddedLength++;
						iStart = ( iStart + 1 );
						vecLineSepStr.addElement( sbStr.toString() );
						sbSpaces.append( " " )
								.append( Integer.toString( iHlpSpaces ) );
						sbTags.append( " " ).append(
								Integer.toString( iTagWidthAdd ) );
						// A picture line is followed by lineCount empty rows, each with zero gaps
						// and zero markup width, so that the text lines after it start below the
						// picture.
						if( bImgInLine ){
							
							vecIsImage.addElement( Integer.toString( 1 ) );
							vecImageH.addElement( Integer.toString( iHeightAdd ) );
							for( int h=0; h<lineCount; ++h ){
								vecLineSepStr.addElement( "" );
								sbSpaces.append( " " ).append( Integer.toString( 0 ) );
								sbTags.append( " " ).append( Integer.toString( 0 ) );
							}
						}else{
							vecIsImage.addElement( Integer.toString( 0 ) );
							vecImageH.addElement( Integer.toString( 0 ) );
						}
						bImgInLine = false;
						iHeightAdd=0;
						sbStr.setLength( 0 );
						iSpaces = 0;
					}

				}

				// iTagWidthAdd subtracts the ~i picture width so that, in drawLineSeparatedText,
				// string width minus markup width counts the picture as drawn width.
				if ( (stringWidth( sbStr.toString() ) - iTagWidth + iImageW) <= iMaxWidth) {

					sHlpString = sbStr.toString();
					iHlpSpaces = iSpaces;
					iTagWidthAdd = iTagWidth - iImageW;

					if ( sHlpString.length() > 1
							&& sHlpString.charAt( 0 ) == ' ' ) {
						sHlpString = sHlpString.substring( 1, sHlpString
								.length() );
						iHlpSpaces--;
					}

					if ( sHlpString.length() != 0 ) {
						if ( sHlpString.charAt( sHlpString.length() - 1 ) == ' ' ) {
							iHlpSpaces--;
						}

					}

					// The line ended at a newline or a ~p tag; its gap entry is 0, so addSpaces
					// leaves it unjustified.
					if ( bEnter ) {

						if ( sHlpString.length() - 1 == 0 )
							sHlpString = " ";

						sHlpString = sHlpString.substring( 0, sHlpString
								.length() - 1 );

						vecLineSepStr.addElement( sHlpString );
						
						if( bImgInLine ){
							
							vecIsImage.addElement( Integer.toString( 1 ) );
							vecImageH.addElement( Integer.toString( iHeightAdd ) );
							for( int h=0; h<lineCount; ++h ){
								vecLineSepStr.addElement( "" );
								sbSpaces.append( " " ).append( Integer.toString( 0 ) );
								sbTags.append( " " ).append( Integer.toString( 0 ) );
							}
						}else{
							vecIsImage.addElement( Integer.toString( 0 ) );
							vecImageH.addElement( Integer.toString( 0 ) );
						}
						bImgInLine = false;
						iHeightAdd=0;
						sbSpaces.append( " " )
							.append( Integer.toString( 0 ) );
						sbTags.append( " " ).append(
								Integer.toString( iTagWidthAdd ) );
						
						
						
						bEnter = false;

						sbStr.setLength( 0 );
						iSpaces = 0;
					}
					
					iLastEnd = iEnd;
					iStart = iEnd + 1;
					iAddedLength = iEnd + 1;

				} else {

					// Overflow: the last fitting line is emitted with its recorded gaps, and the
					// scan rewinds to the word after iLastEnd.
					vecLineSepStr.addElement( sHlpString );

					sbSpaces.append( " " ).append(
							Integer.toString( iHlpSpaces ) );
					sbTags.append( " " ).append(
							Integer.toString( iTagWidthAdd ) );
					if( bImgInLine ){
						
						vecIsImage.addElement( Integer.toString( 1 ) );
						vecImageH.addElement( Integer.toString( iHeightAdd ) );
						for( int h=0; h<lineCount; ++h ){
							vecLineSepStr.addElement( "" );
							sbSpaces.append( " " ).append( Integer.toString( 0 ) );
							sbTags.append( " " ).append( Integer.toString( 0 ) );
						}
					}else{
						vecIsImage.addElement( Integer.toString( 0 ) );
						vecImageH.addElement( Integer.toString( 0 ) );
					}
					bImgInLine = false;
					iHeightAdd=0;

					sbStr.setLength( 0 );
					iSpaces = 0;
					iStart = iLastEnd + 1;
					iAddedLength = iLastEnd + 1;
				}

			}
			// The final line; the blank rows for a trailing ~p picture reuse this line's gap and
			// markup values.
			if ( sHlpString.length() > 0 ) {

				vecLineSepStr.addElement( sHlpString );

				if( bImgInLine ){
					for( int h=0; h<lineCount; ++h ){
						vecLineSepStr.addElement( "" );
						sbSpaces.append( " " ).append( Integer.toString( iHlpSpaces ) );
						sbTags.append( " " ).append( Integer.toString( iTagWidthAdd ) );
					}
					vecIsImage.addElement( Integer.toString( 1 ) );
					vecImageH.addElement( Integer.toString( iHeightAdd ) );
				}else{
					vecIsImage.addElement( Integer.toString( 0 ) );
					vecImageH.addElement( Integer.toString( 0 ) );
				}
				bImgInLine=false;
				lineCount=0;
				if ( sHlpString.length() != 0 ) {
					if ( sHlpString.charAt( sHlpString.length() - 1 ) == ' ' )
						iSpaces--;
				}

				sbSpaces
						.append( " " ).append( Integer.toString( iSpaces ) );
				sbTags.append( " " ).append( Integer.toString( iTagWidth ) );
				sbStr.setLength( 0 );

			}
				vecLineSepStr.addElement( sbSpaces.toString() );
				vecLineSepStr.addElement( sbTags.toString() );
	 	}
		// Writes each entry with its index to standard output.
		for (int j=0; j<vecLineSepStr.size(); j++){
			System.out.println(j + " " + vecLineSepStr.elementAt(j).toString());
		}
		return vecLineSepStr;

	}
	/**
	 * Wraps character by character rather than at spaces, and returns a new Vector instead of
	 * filling vecLineSepStr. tempb holds the raw characters, markup included, and is measured less
	 * the accumulated tagWidth. tempb2 holds what is stored, with newlines turned into spaces.
	 * Every gap entry is 0, so addSpaces leaves these lines unjustified. A ~p tag flushes the
	 * current text, then stores the seven-character tag as a line of its own, followed by one " "
	 * row per font height of picture. The method reads fntActiveFont, so a system font must be
	 * set.
	 */
	public Vector preprocessChina( String sText , int iMaxWidth ){
		int iHeight=fntActiveFont.getHeight();
		int	len=sText.length();
		int iX=0;
		int tagWidth=0;
		boolean bIsLine=false;
		this.screenWidth = iMaxWidth;
		
		Vector vecLines = new Vector();
		String sSpaces="";
		String sTags="";
		StringBuffer tempb= new StringBuffer(),
					tempb2 = new StringBuffer();
		while(iX<len){
			char chLine = sText.charAt(iX);
			if ( chLine == '~') {
				// Markup characters stay in the line text but their width is subtracted; ~c is
				// always counted at the width of a full ten-character colour tag.
				if (sText.charAt(iX + 1) == 'c')
					tagWidth += stringWidth( "~c(000000)" );

				if (sText.charAt(iX + 1) == 'd')
					tagWidth += stringWidth( "~d" );

				if (sText.charAt(iX + 1) == 'u')
					tagWidth += stringWidth( "~u" );

				if (sText.charAt(iX + 1) == 'l')
					tagWidth += stringWidth( "~l" );

				if (sText.charAt(iX + 1) == 'b')
					tagWidth += stringWidth( "~b" );

				if (sText.charAt(iX + 1) == 'p') {
					int h=Integer.parseInt( sText.substring( iX+3, iX+6 ) );
					// A 45-pixel picture with a 15-pixel font reserves 3 rows; a missing picture
					// reserves none.
					int picLines=imgTempPic[h] == null ? 0 : imgTempPic[h].getHeight() / iHeight;
					if( tempb2.toString().length() != 0 ){
						vecLines.addElement( tempb2.toString() );
						tempb2.setLength( 0 );
					}
					vecLines.addElement( sText.substring( iX, iX+7 ) );
					for( int q=0; q<picLines; ++q )
						vecLines.addElement( " " );
					iX+=7;
					continue;
					
				}
			}
			iX++;
			tempb.append( chLine );
			
			// A newline marks the line to be ended once that character has been placed.
			if( chLine == '\n' )
				bIsLine=true;

			// A character that fits is kept; a newline is stored as a space and ends the line
			// unless that line is blank.
			if (stringWidth(tempb.toString()) - tagWidth <= iMaxWidth ) {
				if ( chLine == '\n' ) 
					chLine = ' ';
				tempb2.append( chLine );
				if( bIsLine ){
					if( tempb2.toString().trim().length() == 0 ){
						tempb.setLength( 0 );
						tempb2.setLength( 0 );
						bIsLine=false;
						continue;
					}
					vecLines.addElement( tempb2.toString() );
					sSpaces += " 0";
					sTags += " " + tagWidth;
					tagWidth=0;
					tempb.setLength( 0 );
					tempb2.setLength( 0 );
					bIsLine=false;
				}
				continue;
			}
			// The character did not fit, so the line is stored without it and iX steps back so
			// that the character starts the next line.
			vecLines.addElement(tempb2.toString());
			sSpaces += " 0";
			sTags += " " +tagWidth;
			tagWidth=0;
			tempb.setLength( 0 );
			tempb2.setLength( 0 );
			iX--;
		}
		// The unfinished last line and the two lists close the vector, keeping the shape of lines
		// followed by two lists.
		vecLines.addElement(tempb2.toString());
		vecLines.addElement(sSpaces);
		vecLines.addElement(sTags);
	
		
		for (int j=0; j<vecLines.size(); j++)
			System.out.println(vecLines.elementAt(j).toString());
		
		return vecLines;
}
	/**
	 * Wraps in the same way as preprocessText, but a ~i tag counts no markup width and picture
	 * widths never enter the fit test. ~p pictures still force a line end, reserve blank rows and
	 * fill vecIsImage and vecImageH. Nothing is printed.
	 */
	public Vector preprocessTextCh( String sText , int iMaxWidth ) {

		int	iTextLength, iAddedLength = 0;
		int iStart = 0, iEnd = 0, iLastEnd = 0;
		int iTagWidthAdd = 0, iSpaces = 0;
		int iHlpSpaces = 0 , iTagWidth = 0;
		int	iHeight=fntActiveFont.getHeight();
		int	lineCount=0;
		int	iHeightAdd=0;

		boolean bEnter = false;

		int iIndexTag1 = 0, iIndexTag2 = 0;

		int iDefBtagW, iDefUtagW, iDefDtagW, iDefLtagW, iDefCtagW;

		iDefBtagW = stringWidth( "~b" );
		iDefUtagW = stringWidth( "~u" );
		iDefDtagW = stringWidth( "~d" );
		iDefLtagW = stringWidth( "~l" );
		iDefCtagW = stringWidth( "~c" );


		iTextLength = sText.length();

		sbStr.setLength( 0 );

		this.screenWidth = iMaxWidth;

		if ( iTextLength != 0 ) {
			while ( iAddedLength < iTextLength ) {

				iIndexTag1 = sText.indexOf( '\n' , iAddedLength );
				iIndexTag2 = sText.indexOf( ' ' , iAddedLength );

				if ( iIndexTag1 == -1 && iIndexTag2 == -1 ) {
					iAddedLength = iTextLength;
					iEnd = iTextLength;
				} else if ( iIndexTag1 != -1 && iIndexTag2 != -1 ) {
					if ( iIndexTag1 < iIndexTag2 ) {
						iEnd = iIndexTag1;
						bEnter = true;
					}

					if ( iIndexTag1 > iIndexTag2 ) {
						iEnd = iIndexTag2;
						iSpaces++;
					}
				}

				if ( iIndexTag1 != -1 && iIndexTag2 == -1 ) {
					iEnd = iIndexTag1;
					bEnter = true;
				}

				if ( iIndexTag1 == -1 && iIndexTag2 != -1 ) {
					iEnd = iIndexTag2;
					iSpaces++;
				}
				
				

				if ( iIndexTag1 == -1 && iIndexTag2 == -1 )
					sbStr.append( sText.substring( iStart, iEnd ) );
				else
					sbStr.append( sText.substring( iStart, iEnd + 1 ) );

				// TAGS: width taken by tag markup, which is not drawn as text
				iTagWidth = 0;
				int iTagSearch = 0;
				while ( sbStr.toString().indexOf( "~" , iTagSearch ) != -1 ) {
					int iTagIndex = sbStr.toString().indexOf( "~" , iTagSearch );
					char chTag = sbStr.toString().charAt( iTagIndex + 1 );
					switch ( chTag ) {
						case 'b':
							iTagWidth += iDefBtagW;
							break;
						case 'c':
							iTagWidth += iDefCtagW
									+ stringWidth( sbStr.toString().substring( iTagIndex + 2 , iTagIndex + 10 ) );
							break;
						case 'd':
							iTagWidth += iDefDtagW;
							break;
						case 'l':
							iTagWidth += iDefLtagW;
							break;
						case 'p': {
							bEnter = false;
							bImgInLine = false;
							int iPic = Integer.parseInt( sbStr.toString()
									.substring( iTagIndex + 3 , iTagIndex + 6 ) );
							if ( imgTempPic[ iPic ] != null ) {
								iHeightAdd = imgTempPic[ iPic ].getHeight();
								if ( iHeightAdd <= 0 )
									iHeightAdd = 1;
								if ( iTagIndex == 0 )
									lineCount = iHeightAdd / iHeight;
								if ( iTagIndex > 1 )
									lineCount = iHeightAdd / iHeight + 1;
								bEnter = true;
								bImgInLine = true;
							} else {
								String sNoPic = deleteTagsP( sbStr.toString() );
								sbStr.setLength( 0 );
								sbStr.append( sNoPic );
							}
							break;
						}
						case 'u':
							iTagWidth += iDefUtagW;
							break;
						default:
							break;
					}
					iTagSearch = iTagIndex + 1;
				}

				// The fit test uses text width minus markup width only.
				if ( stringWidth( sbStr.toString() ) - iTagWidth > iMaxWidth
						&& ( iSpaces == 0 || iSpaces == 1 ) ) {
					if ( sbStr.toString().charAt(
							sbStr.toString().length() - 1 ) == ' ' )
						iSpaces--;

					if ( iSpaces == 0 ) {
						iAddedLength++;
						iStart = ( iStart + 1 );
						vecLineSepStr.addElement( sbStr.toString() );
						sbSpaces.append( " " )
								.append( Integer.toString( iHlpSpaces ) );
						sbTags.append( " " ).append(
								Integer.toString( iTagWidthAdd ) );
						if( bImgInLine ){
							
							vecIsImage.addElement( Integer.toString( 1 ) );
							vecImageH.addElement( Integer.toString( iHeightAdd ) );
							for( int h=0; h<lineCount; ++h ){
								vecLineSepStr.addElement( "" );
								sbSpaces.append( " " ).append( Integer.toString( 0 ) );
								sbTags.append( " " ).append( Integer.toString( 0 ) );
							}
						}else{
							vecIsImage.addElement( Integer.toString( 0 ) );
							vecImageH.addElement( Integer.toString( 0 ) );
						}
						bImgInLine = false;
						iHeightAdd=0;
						sbStr.setLength( 0 );
						iSpaces = 0;
					}

				}

				if ( (stringWidth( sbStr.toString() ) - iTagWidth) <= iMaxWidth) {

					sHlpString = sbStr.toString();
					iHlpSpaces = iSpaces;
					// Markup width is stored unchanged, since no picture width enters this
					// method's line widths.
					iTagWidthAdd = iTagWidth;

					if ( sHlpString.length() > 1
							&& sHlpString.charAt( 0 ) == ' ' ) {
						sHlpString = sHlpString.substring( 1, sHlpString
								.length() );
						iHlpSpaces--;
					}

					if ( sHlpString.length() != 0 ) {
						if ( sHlpString.charAt( sHlpString.length() - 1 ) == ' ' ) {
							iHlpSpaces--;
						}

					}

					if ( bEnter ) {

						if ( sHlpString.length() - 1 == 0 )
							sHlpString = " ";

						sHlpString = sHlpString.substring( 0, sHlpString
								.length() - 1 );

						vecLineSepStr.addElement( sHlpString );
						
						if( bImgInLine ){
							
							vecIsImage.addElement( Integer.toString( 1 ) );
							vecImageH.addElement( Integer.toString( iHeightAdd ) );
							for( int h=0; h<lineCount; ++h ){
								vecLineSepStr.addElement( "" );
								sbSpaces.append( " " ).append( Integer.toString( 0 ) );
								sbTags.append( " " ).append( Integer.toString( 0 ) );
							}
						}else{
							vecIsImage.addElement( Integer.toString( 0 ) );
							vecImageH.addElement( Integer.toString( 0 ) );
						}
						bImgInLine = false;
						iHeightAdd=0;
						sbSpaces.append( " " )
							.append( Integer.toString( 0 ) );
						sbTags.append( " " ).append(
								Integer.toString( iTagWidthAdd ) );
						
						
						
						bEnter = false;

						sbStr.setLength( 0 );
						iSpaces = 0;
					}
					
					iLastEnd = iEnd;
					iStart = iEnd + 1;
					iAddedLength = iEnd + 1;

				} else {

					vecLineSepStr.addElement( sHlpString );

					sbSpaces.append( " " ).append(
							Integer.toString( iHlpSpaces ) );
					sbTags.append( " " ).append(
							Integer.toString( iTagWidthAdd ) );
					if( bImgInLine ){
						
						vecIsImage.addElement( Integer.toString( 1 ) );
						vecImageH.addElement( Integer.toString( iHeightAdd ) );
						for( int h=0; h<lineCount; ++h ){
							vecLineSepStr.addElement( "" );
							sbSpaces.append( " " ).append( Integer.toString( 0 ) );
							sbTags.append( " " ).append( Integer.toString( 0 ) );
						}
					}else{
						vecIsImage.addElement( Integer.toString( 0 ) );
						vecImageH.addElement( Integer.toString( 0 ) );
					}
					bImgInLine = false;
					iHeightAdd=0;

					sbStr.setLength( 0 );
					iSpaces = 0;
					iStart = iLastEnd + 1;
					iAddedLength = iLastEnd + 1;
				}

			}
			if ( sHlpString.length() > 0 ) {

				vecLineSepStr.addElement( sHlpString );

				if( bImgInLine ){
					for( int h=0; h<lineCount; ++h ){
						vecLineSepStr.addElement( "" );
						sbSpaces.append( " " ).append( Integer.toString( iHlpSpaces ) );
						sbTags.append( " " ).append( Integer.toString( iTagWidthAdd ) );
					}
					vecIsImage.addElement( Integer.toString( 1 ) );
					vecImageH.addElement( Integer.toString( iHeightAdd ) );
				}else{
					vecIsImage.addElement( Integer.toString( 0 ) );
					vecImageH.addElement( Integer.toString( 0 ) );
				}
				bImgInLine=false;
				lineCount=0;
				if ( sHlpString.length() != 0 ) {
					if ( sHlpString.charAt( sHlpString.length() - 1 ) == ' ' )
						iSpaces--;
				}

				sbSpaces
						.append( " " ).append( Integer.toString( iSpaces ) );
				sbTags.append( " " ).append( Integer.toString( iTagWidth ) );
				sbStr.setLength( 0 );

			}
				vecLineSepStr.addElement( sbSpaces.toString() );
				vecLineSepStr.addElement( sbTags.toString() );
	 	}

		return vecLineSepStr;

	}

	/**
	 * Justifies each line to iXOfFirst pixels by widening its inner gaps, using the gap and
	 * markup-width lists at the end of vecString. A line's free width is turned into whole spaces
	 * and spread evenly over its gaps, with the remainder giving one extra space to each of the
	 * leftmost gaps; both amounts are capped at iMaxSpaces. For example, 100 pixels wide, 70
	 * drawn, 4-pixel spaces and 3 gaps give 7 spaces, 2 per gap plus 1 on the first, so the gaps
	 * become 4, 3 and 3 spaces. Lines with 0 gaps are copied unchanged.
	 */
	public Vector addSpaces( Vector vecString , int iXOfFirst ) {

		int iStringsNb = vecString.size() - 2 ;
		int iSpaceW = stringWidth( " " );
		int iGaps = 0, iAddSpaces = 0, iNbAddSpaces = 0, iStartSpaces = 0;
		int iTagDist = 0;

		String sGaps ;
		String sTags ;
		bAddedSpaces = true;

		sGaps = vecString.elementAt( iStringsNb ).toString();
		sTags = vecString.elementAt( iStringsNb + 1 ).toString();

		for( int i = 0; i < iStringsNb; ++i ) {

			sHlpString = vecString.elementAt( i ).toString();

			iGaps = iXOfFirst
					- ( stringWidth( sHlpString ) - getIntFromString( sTags ,
							i ) );
			// Whole spaces that fit in the free width; integer division drops the leftover pixels.
			iNbAddSpaces = iGaps / iSpaceW;

			iStartSpaces = getIntFromString( sGaps , i );

			if ( iStartSpaces == 0 ) {

				linesAddSpaces.addElement( sHlpString );

			} else {
				// A negative gap count adds nothing.
				if ( iStartSpaces >= 0 )
					iAddSpaces = iNbAddSpaces / iStartSpaces;
				else
					iAddSpaces = 0;

				if ( iAddSpaces > iMaxSpaces )
					iAddSpaces = iMaxSpaces;

				if ( iStartSpaces >= 0 )
					iTagDist = iNbAddSpaces % iStartSpaces;
				else
					iTagDist = 0;

				if ( iTagDist > iMaxSpaces )
					iTagDist = iMaxSpaces;

				// sGap begins as the original single space, to which iAddSpaces more are added.
				sb.append( " " );

				if ( iAddSpaces != 0 ) {

					for ( int q = 0 ; q < iAddSpaces ; ++q )
						sb.append( " " );
					// Taken as a String before nbOfReplacementRepleace runs, because that method
					// clears the shared sb.
					String sGap = sb.toString();
					sHlpString = nbOfReplacementRepleace( iStartSpaces ,
							sHlpString , " " , sGap );
					sHlpString = nbOfReplacementRepleace( iTagDist ,
							sHlpString , sGap , sGap + " " );
					linesAddSpaces.addElement( sHlpString );

				}

				// There are fewer spare spaces than gaps, so only the leftmost iTagDist gaps get
				// one extra space each.
				if ( iTagDist != 0 && iAddSpaces == 0 ) {

					sHlpString = nbOfReplacementRepleace( iTagDist ,
							sHlpString , " " , "  " );
					linesAddSpaces.addElement( sHlpString );

				}

				if ( iAddSpaces == 0 && iTagDist == 0 ){
					linesAddSpaces.addElement( sHlpString );
					}
				
				sb.setLength( 0 );

			}

		}
		// These placeholders keep the lines-then-two-lists shape. getIntFromString reads "0" as 0
		// at any index, so every line of this result gets zero markup width when drawn.
		linesAddSpaces.addElement( "0" );
		linesAddSpaces.addElement( "0" );

		return linesAddSpaces;

	}

	/**
	 * Draws sHlpString with the bitmap sheet. Each glyph's cell is found from its position in the
	 * char map, the clip is narrowed to that one cell at the pen position, and the whole sheet is
	 * drawn shifted so only the cell shows. The pen then moves by the cell width plus iDistance,
	 * which is also stored in iCharGap, and the caller's clip is restored at the end.
	 */
	public void drawFont( int iX , int iY , String sHlpString , int iDistance ,
			Graphics g ) {

		int iStrLength = sHlpString.length() , iCharIndex = 0;
		iCharGap = iDistance;

		int iCurrX = iX, iCurrY = iY;
		int iCharStep = iStepX + iCharGap;
		int iClipX = g.getClipX(), iClipY = g.getClipY(), iClipW = g.getClipWidth(), iClipH = g.getClipHeight();

		for( int i = 0; i < iStrLength; ++i ) {

			char chHlp = sHlpString.charAt( i );

			int iImgX = 0 , iImgY = 0;

			iCharIndex = sActiveFontCharMap.indexOf( chHlp );
			// For example, with 20 glyphs per row, map index 23 is column 3 and row 1, so the
			// sheet is drawn 3 cell widths left and 1 cell height up.
			iImgX = iCharIndex % iCharsInLine;
			iImgY = iCharIndex / iCharsInLine;

			g.setClip( iCurrX , iCurrY , iStepX , iCharHeight );
			g.drawImage( imgActiveFontImage ,
					( iCurrX - iImgX * iStepX ) , ( iCurrY - iImgY
							* iCharHeight ) , ( Graphics.TOP | Graphics.LEFT ) );
			iCurrX = iCurrX + iCharStep;

		}
		g.setClip( iClipX , iClipY , iClipW , iClipH );

	}

	/**
	 * Draws one line, reading ~ markup from left to right. Text before the first tag is drawn in
	 * the line's start colour, then each tag's segment up to the next '~' is drawn in that tag's
	 * style, and x advances by each drawn width. The start colour comes from vecDefColor at index
	 * iStringOrder2 + iBreaks. It is recorded there from iExitColor, the colour left by the last
	 * ~c or ~d, but only once every earlier index already has an entry.
	 */
	public void drawTagText( String sHlpString , int iX1 , int iYofString ,
			int iStringOrder , int iStringOrder2 , int iLinesOnScrn ,
			int iBreaks , Graphics g ) {

		int	iCurrTagWidth	= 0, iIndexTag1, iIndexTag2;
		char cSelectedTag = ' ';
		// The colour the graphics had on entry; ~d and the end of the method both return to it.
		int	iDefColor = g.getColor();

		String sxx;
		
		this.sHlpString = sHlpString;

		if ( sHlpString.length() != 0 ) {
			iIndexTag1 = this.sHlpString.indexOf( "~" );
			iIndexTag2 = this.sHlpString.indexOf( "~" , iIndexTag1 + 1 );
			// colour carried over from the previous line is stored per line index
			int iColorIndex = iStringOrder2 + iBreaks;

			if ( vecDefColor.size() == 0 ) {

				vecDefColor.addElement( Integer.toString( iDefColor ) );
				iExitColor = iDefColor;

			}

			if ( vecDefColor.size() == iColorIndex )
				vecDefColor.addElement( Integer.toString( iExitColor ) );

			// If earlier indexes have no recorded colour yet, the current graphics colour is kept.
			if ( vecDefColor.size() >= iColorIndex )
				g.setColor( Integer.parseInt( vecDefColor
						.elementAt( iColorIndex ).toString() ) );

			// Setting iIndexTag1 to 0 sends the loop below through one pass that matches no case,
			// because the tag is ' ', and the loop then ends since no '~' follows.
			if ( iIndexTag1 == -1 ) {

				iIndexTag1 = 0;
				drawString( sHlpString , iX1 , iYofString , g );

			}
			else {

				if ( iIndexTag2 == -1 )
					iIndexTag2 = this.sHlpString.length();

				// Text before the first tag; its width sets where the tag segments start.
				sxx = this.sHlpString.substring( 0, iIndexTag1 );

				cSelectedTag = this.sHlpString.charAt( iIndexTag1 + 1 );
				iCurrTagWidth = stringWidth( sxx );
				drawString( sxx , iX1 , iYofString , g );

			}
			while ( iIndexTag1 != -1 ) {

				switch( cSelectedTag ){ 

					// For ~i, the digits at offsets 3 to 5 pick the picture, and the text from
					// offset 7 up to the next tag is drawn after it. The gap between picture
					// height and line pitch is added to iAditionalSpacing: for example, a 30-pixel
					// picture with a 14-pixel font and spacing 2 adds 14.
					case 'i':{
						String	imgString = this.sHlpString
							.substring( iIndexTag1 + 7 ,
									iIndexTag2 );
						int h=Integer.parseInt( this.sHlpString.substring( iIndexTag1+3, iIndexTag1+6 ) );
						
						if( imgTempPic[h] == null )
							break;
						iAditionalSpacing+=Math.abs( imgTempPic[h].getHeight() - (fntActiveFont.getHeight()+ iLineSpacing ) );
						g.drawImage( imgTempPic[ h ], iX1 + iCurrTagWidth, iYofString, 0 );
						iCurrTagWidth += imgTempPic[h].getWidth();
						drawString( imgString, iX1 + iCurrTagWidth, iYofString, g);
						iCurrTagWidth += stringWidth(imgString);
						break;
					}
					// For ~p, the picture is centred on screenWidth relative to iX1: with
					// screenWidth 176, a 40-pixel picture is drawn 68 pixels in. It sits on this
					// row when the tag starts the line, and otherwise one font height lower, below
					// the text.
					case 'p':{
						int h=Integer.parseInt( this.sHlpString.substring( iIndexTag1+3, iIndexTag1+6 ) );
						if( imgTempPic[h] == null )
							break;
						if( iIndexTag1==0){
							int	x = screenWidth/2;
							x=x-imgTempPic[h].getWidth()/2;
							
							g.drawImage( imgTempPic[ h ], iX1 + x, iYofString, 0 );
						}else{
							int	x = screenWidth/2;
							x=x-imgTempPic[h].getWidth()/2;
							g.drawImage( imgTempPic[ h ], iX1  + x, iYofString+fntActiveFont.getHeight(), 0 );
						}
						break;
					}
					// Switches the graphics to a bold small system font, which stays in effect for
					// later segments until a ~d; widths are still measured with fntActiveFont.
					case 'b':{
						int	hhh=iIndexTag2;

						String bString = this.sHlpString
								.substring( iIndexTag1 + 2 ,
										hhh );

						fntDefaultF = Font
								.getFont( Font.FACE_SYSTEM , Font.STYLE_BOLD ,
										Font.SIZE_SMALL );
						g.setFont( fntDefaultF );

						drawString( bString , iX1 + iCurrTagWidth , iYofString , g );

						iCurrTagWidth += stringWidth( bString );

						break;

					}

					// ~l draws its segment with a line through the middle, using divisor 2.
					case 'l': {

						int hhh = iIndexTag2;

						String uString = this.sHlpString
								.substring( iIndexTag1 + 2 ,
										hhh );

						drawUnderlineText( uString , iX1 + iCurrTagWidth ,
								iYofString , 2 , g );

						iCurrTagWidth += stringWidth( uString );

						break;

					}

					// ~u draws its segment with a line one font height down, using divisor 1.
					case 'u': {

						int hhh = iIndexTag2;

						String uString = this.sHlpString
								.substring( iIndexTag1 + 2 ,
										hhh );

						drawUnderlineText( uString , iX1 + iCurrTagWidth ,
								iYofString , 1 , g );

						iCurrTagWidth += stringWidth( uString );

						break;

					}

					// For "~c(FF0000)Hi", the six hex digits after the bracket give 0xFF0000 and
					// "Hi" is drawn in that colour; iExitColor keeps the colour for later segments
					// and the next line.
					case 'c': {

						int hhh = iIndexTag2;

						iExitColor = Integer.parseInt( this.sHlpString
								.substring( iIndexTag1 + 2 ,
										hhh )
								.substring( 1 , 7 ) , 16 );

						String cString = this.sHlpString
								.substring( iIndexTag1 + 10 ,
										hhh );

						g.setColor( iExitColor );
						drawString( cString , iX1 + iCurrTagWidth , iYofString , g );
						iCurrTagWidth += stringWidth( cString );
						break;

					}
					// ~d restores the entry colour and the active font, ending the effects of ~c
					// and ~b.
					case 'd': {

						int hhh = iIndexTag2;

						String dString = this.sHlpString.substring(
								iIndexTag1 + 2 , hhh );

						g.setColor( iDefColor );
						g.setFont( fntActiveFont );

						drawString( dString , iX1 + iCurrTagWidth , iYofString , g );

						iCurrTagWidth += stringWidth( dString );
						iExitColor = iDefColor;
						
						break;

					}
	
				}

				// Moves to the next tag. When none remains, iIndexTag1 is -1 and charAt reads
				// index 0, which exists because the line is non-empty, and the loop then ends.
				iIndexTag1 = this.sHlpString.indexOf( "~" , iIndexTag1 + 1 );
				cSelectedTag = this.sHlpString.charAt( iIndexTag1 + 1 );
				iIndexTag2 = ( this.sHlpString.indexOf( "~" ,
						iIndexTag1 + 1 ) );

				if ( iIndexTag2 == -1 )
					iIndexTag2 = ( this.sHlpString.length() );

			}

			// Returning to the entry colour keeps markup colour out of later drawing; the line's
			// end colour lives on in iExitColor.
			g.setColor( iDefColor );

		}

		// An empty line still records the carried colour, so later line indexes keep their colour
		// entries.
		if ( vecDefColor.size() == ( iStringOrder2 + iBreaks ) )

			vecDefColor.addElement( Integer.toString( iExitColor ) );

	}

	/**
	 * Draws the lines of a preprocess or addSpaces result, starting at iStartLine, with one line
	 * per pitch of font height plus iLineSpacing and as many lines as fit in iHeight. With bTags,
	 * each line goes through drawTagText; otherwise it is drawn plainly. With bCentering, each
	 * line is shifted right by half of iWidth minus its drawn width, where drawn width is string
	 * width less markup width.
	 */
	public void drawLineSeparatedText( Vector vecText , int iStartLine , int iX, int iY, int iWidth , int iHeight , Graphics g){
		
		// For example, a 14-pixel font with iLineSpacing 2 gives a 16-pixel pitch, so a
		// 100-pixel-high box holds 6 lines.
		int	iHeight1 = fntActiveFont.getHeight()+iLineSpacing , iCentering = 0;

		iLinesOnScreen = iHeight / iHeight1;

		int iNbOfLines = vecText.size() - 2;
		String sTags = vecText.elementAt( vecText.size() - 1 ).toString();
		// ~i pictures add to this offset while the lines are drawn, so it restarts at 0 on each
		// pass.
		iAditionalSpacing = 0;
		g.setFont( fntActiveFont );
		// When there are at least as many lines as fit, at most iLinesOnScreen lines are drawn and
		// the loop stops early at the end of the text; otherwise every line from iStartLine on is drawn.
		if ( iNbOfLines >= iLinesOnScreen ) {

			for ( int i = 0 ; i < iLinesOnScreen ; ++i ) {
				
				if( i + iStartLine >= iNbOfLines )
					break;

				if ( bCentering ) iCentering = iWidth - stringWidth( vecText
						.elementAt( iStartLine + i ).toString() )
						+ getIntFromString( sTags , iStartLine + i );
				else
					iCentering = 0;

				if ( bTags ){
					// Passing i and iStartLine makes drawTagText use colour index i + iStartLine,
					// which is the line's position in the whole text.
					drawTagText( vecText.elementAt(
							i + iStartLine ).toString(), (iX + iCentering / 2), iY + dilatationY +  iAditionalSpacing, (i - iStartLine), i, iLinesOnScreen, iStartLine, g);
				}else if ( !bTags ){
					drawString( vecText.elementAt(
							iStartLine + i ).toString() , (iX + iCentering / 2),
							iY + iAditionalSpacing, g );}

				iY += iHeight1;

			}

		} else {
			
			// Fewer lines than fit: every line from iStartLine to the end is drawn.
			for ( int i = 0 ; i < iNbOfLines - iStartLine ; ++i ) {
				if ( bCentering ) iCentering = iWidth - stringWidth( vecText
						.elementAt( iStartLine + i ).toString() )
						+ getIntFromString( sTags , iStartLine + i );
				else
					iCentering = 0;
				
				if ( bTags ){
					drawTagText( vecText.elementAt(
							iStartLine + i ).toString(), (iX + iCentering / 2),
							iY + iAditionalSpacing, (i - iStartLine), i,
							iLinesOnScreen , iStartLine , g );
				}
				else if ( !bTags )
					drawString( vecText.elementAt(
							i + iStartLine ).toString() , (iX + iCentering / 2),
							iY+iAditionalSpacing, g );

				iY += iHeight1;
				
			}
		}

		
		// Puts the active font back, since a ~b may have left the bold font on the graphics.
		g.setFont( fntActiveFont );

	}

}
