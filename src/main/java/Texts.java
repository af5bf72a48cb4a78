/*
 * Supplies the text layer of a MIDP canvas game: it picks a system font, draws strings aligned
 * left, centred or right within the clip, draws digits from a strip image, wraps text by pixel
 * width and reads strings from resources. initFont must run before any drawing or width call,
 * because font stays null until setFontSize assigns it. getHashedString puts a cache in front of
 * getString, which rescans the "/s.b" resource from its start on every call. loadTextResource
 * reads a whole resource and then re-decodes it as UTF-8 through fromUTF8.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Texts
{
	/**
	 * Current font used by every drawing and width method here; only setFontSize assigns it.
	 */
	static Font font = null;
	static Font fontMedium = null;
	static Font fontSmall = null;
	/**
	 * Height of the current font, refreshed by setFontSize and used to place the soft-key labels
	 * above the bottom edge.
	 */
	static int iFontHeight;

	/**
	 * Order of the glyph cells in the strip image given to drawNumbers; a character's index in
	 * this string selects its cell.
	 */
	static String NUMBERS = "0123456789:O";

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//                                         IDs
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	static final String IDS_MENU 				= "0";
	/**
	 * Each ID value is the key that getString compares with the ids stored in "/s.b".
	 */
	static final String IDS_LSCORE 				= "1";
	static final String IDS_LCOMPLETED 			= "2";
	static final String IDS_LBUBBLES 			= "3";
	static final String IDS_LFISHES 			= "4";
	static final String IDS_LTIME 				= "5";
	static final String IDS_LMEDAL 				= "6";
	static final String IDS_TOTAL_SCORE 		= "7";
	static final String IDS_BONUS_FT 			= "8";
	static final String IDS_BONUS_TIME 			= "9";
	static final String IDS_PSCORE 				= "10";
	static final String IDS_BUBBLES 			= "11";
	static final String IDS_PTIME 				= "12";
	static final String IDS_TBUBBLES 			= "13";
	static final String IDS_TTIME 				= "14";
	static final String IDS_GAMES_PLAYED		= "15";
	static final String IDS_TSCORE				= "16";
	static final String IDS_TOTSCORE 			= "17";
	static final String IDS_ASCORE 				= "18";
	static final String IDS_COMPLETED_AT		= "19";
	static final String IDS_AC_LOCKED			= "20";
	static final String IDS_NOT_PLAYED			= "21";
	static final String IDS_NEW_GAME			= "22";
	static final String IDS_MAP					= "23";
	static final String IDS_CONTINUE			= "24";
	static final String IDS_OPTIONS				= "25";
	static final String IDS_INSTRUCTIONS		= "26";
	static final String IDS_HIGHSCORE			= "27";
	static final String IDS_QUIT				= "28";
	static final String IDS_RESTART				= "29";
	static final String IDS_STATS_ARCADE		= "30";
	static final String IDS_STATS_STORY			= "31";
	static final String IDS_RESET				= "32";
	static final String IDS_ACHIEVEMENTS		= "33";
	static final String IDS_AC_UNLOCKED			= "34";
	static final String IDS_STORY_MODE			= "35";
	static final String IDS_ARCADE_MODE			= "36";
	static final String IDS_PROFILE				= "37";
	static final String IDS_VIBRATION			= "38";
	static final String IDS_MUSIC				= "39";
	static final String IDS_MUSIC_VOL			= "40";
	static final String IDS_SOUNDS				= "41";
	static final String IDS_SOUNDS_VOL			= "42";
	static final String IDS_SAVE				= "43";
	static final String IDS_BACK				= "44";
	static final String IDS_OPT_ON				= "45";
	static final String IDS_OPT_OFF				= "46";
	static final String IDS_TOPSCORE			= "47";
	static final String IDS_SEND				= "48";
	static final String IDS_SENDING				= "49";
	static final String IDS_ENTERNAME			= "50";
	static final String IDS_LEVELCOMPL			= "51";
	static final String IDS_LEVELFAILED			= "52";
	static final String IDS_GAMEOVER			= "53";
	static final String IDS_GAMECOMPLETED		= "54";
	static final String IDS_ASKMUSIC			= "55";
	static final String IDS_YES					= "56";
	static final String IDS_NO					= "57";
	static final String IDS_PLAY				= "58";
	static final String IDS_SC_SEND				= "59";
	static final String IDS_SC_ENTERPASS		= "60";
	static final String IDS_SC_ENTERNAME		= "61";
	static final String IDS_SC_OK				= "62";
	static final String IDS_SC_CLEAR			= "63";
	static final String IDS_SC_ENTER_PASS_FOR_USERNAME			= "64";
	static final String IDS_SC_VERIFYING_USER_PASS				= "65";
	static final String IDS_SC_CANNOT_CONNECT_TO_SRV			= "66";
	static final String IDS_SC_WRONG_PASSWORD					= "67";
	static final String IDS_SC_SENDING_SCORE					= "68";
	static final String IDS_SC_SYNCHRONIZE						= "69";
	static final String IDS_SC_SYNCHRONIZING					= "70";

	/**
	 * Maps an id to its trimmed string; only non-null lookups are stored, so an id that is not
	 * found is searched for again on each request.
	 */
	static final Hashtable hashedStrings = new Hashtable();

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//                                     METHODES
	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	static final void initFont()
	{
		fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Assigns font; without this call font stays null and the println calls below would throw
		// a NullPointerException.
		setFontSize(Font.SIZE_SMALL);
		System.out.println("font.getHeight() = " + font.getHeight());
		System.out.println("font.getBaselinePosition() = " + font.getBaselinePosition());
	}

	static final void setFontSize(int nSize)
	{
		// Only SIZE_MEDIUM and SIZE_SMALL change the font; any other value keeps the previous one.
		switch(nSize)
		{
			case Font.SIZE_MEDIUM:
			{
				font = fontMedium;
				break;
			}
			case Font.SIZE_SMALL:
			{
				font = fontSmall;
				break;
			}
		}
		iFontHeight = font.getHeight();
	}

	static final int strWidth(String sTitle)
	{
		return font.stringWidth(sTitle);
	}

	static final void drawStr(String sTitle, int x, int y, Graphics g)
	{
		g.setFont(font);
		g.drawString(sTitle, x, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	static final void drawCenterString(String sTitle, int y, Graphics g, Canvas canvas)
	{
		// Centres within the clip: with clip x 0, clip width 240 and string width 100, x is 70.
		drawStr(sTitle, g.getClipX() + ((g.getClipWidth() - strWidth(sTitle))) / 2, y, g);
	}
	static final void drawCenterString2(String sTitle, int y, Graphics g, Canvas canvas)
	{
		// Uses the canvas width and also halves the clip x: with clip x 20, canvas width 240 and
		// string width 100, x is (20+240-100)/2 = 80.
		drawStr(sTitle, (g.getClipX() + canvas.getWidth() - strWidth(sTitle))/2, y, g);
	}

	static final void drawLeftString(String sTitle, int y, Graphics g, Canvas canvas)
	{
		drawStr(sTitle, g.getClipX() + 3, y, g);
	}

	static final void drawLeftButton(String sTitle, Graphics g, Canvas canvas)
	{
		// Bottom-anchored, so the label's bottom edge sits iFontHeight+1 pixels above
		// C.HEIGHT_REAL.
		drawLeftString(sTitle, C.HEIGHT_REAL - iFontHeight - 1, g, canvas);
	}

	static final void drawRightString(String sTitle, int y, Graphics g, Canvas canvas)
	{
		// Mirrors drawLeftString by leaving a 3-pixel margin at the right edge of the clip.
		drawStr(sTitle, g.getClipX() + (g.getClipWidth() - strWidth(sTitle) - 3), y, g);
	}

	static final void drawRightButton(String sTitle, Graphics g, Canvas canvas)
	{
		drawRightString(sTitle, C.HEIGHT_REAL - iFontHeight - 1, g, canvas);
	}

	static final void drawNumbers(Graphics g, Image imgFont, String sGivenNumber, int x, int y)
	{
		// The strip is split into equal cells, one per NUMBERS character, so a 120-pixel image
		// gives 10-pixel cells.
		int nFontw = imgFont.getWidth() / NUMBERS.length();
		final int nFonth = imgFont.getHeight();
		int n;
		for (int nSNLi = sGivenNumber.length(), nLastSL = sGivenNumber.length() - 1, i = 0; i < nSNLi; i ++)
		{
			// A character not in NUMBERS gives -1, which puts the image one cell to the right of
			// the clip, so nothing is drawn there, but x still advances.
			n = NUMBERS.indexOf(sGivenNumber.charAt(i));
			// Replaces the caller's clip; after the loop it is left as the last cell, so callers
			// must reset it.
			g.setClip(x, y, nFontw, nFonth);
			g.drawImage(imgFont, x - n * nFontw, y, Graphics.LEFT | Graphics.TOP);
			// Adds a 1-pixel gap after every digit except the last.
			x += nFontw + ((i != nLastSL)? 1 : 0);
		}
	}

	static String fromUTF8(byte[] jbArry)
	{
		int nLen = jbArry.length;
        // Each char uses at least one byte, so the byte count is an upper bound on the output
        // length.
        char[] jcArry = new char[nLen];
		int nIndx = 0, nChar = 0;
        for (int nJBAi = jbArry.length, i = 0; i < nJBAi; i ++)
        {
			// Masks to 0..255 so that lead bytes of 0x80 and above are not negative.
			nChar = jbArry[i] & 0xff;
			if (nChar < 0x80)
            {
				jcArry[nIndx++] = (char)nChar;
			} 
            else if (nChar < 0xe0)
            {
                // Two-byte sequence: 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
                jcArry[nIndx++] = (char)(((nChar & 0x1f) << 6) | (jbArry[++i] & 0x3f));
			} 
            else 
            {
                // Three-byte sequence, combining 4+6+6 bits into one char.
                nChar = ((nChar & 0xf) << 12) | ((jbArry[++i] & 0x3f) << 6) | (jbArry[++i] & 0x3f);
                // skip the byte order mark
                if (nChar != 0xfeff) jcArry[nIndx++] = (char)nChar;
            }
		}
        return new String(jcArry, 0, nIndx);
    }

	static Vector separateText(String sTitle, int nLineWidth)
	{
		int nStartIndex = 0, nEndIndex, nStartLine = 0, nCurrentLineWidth = 0, nWordWisth;
		String sCurrent;
		Vector vLines = new Vector();

		// The trailing space lets indexOf find the last word as well.
		sTitle = sTitle.concat(" ");

		while((nEndIndex = sTitle.indexOf(" ", nStartIndex)) != - 1)
		{
			sCurrent = sTitle.substring(nStartIndex, nEndIndex);
			nWordWisth = strWidth(sCurrent);

			// Breaks when the next word would overflow, or when the token is a "\n" that has
			// spaces on both sides.
			if (nCurrentLineWidth + nWordWisth > nLineWidth || sCurrent.equals("\n"))
			{
				// Lines that are blank are dropped; kept lines include their trailing space.
				if (!sTitle.substring(nStartLine, nStartIndex).trim().equals(""))
				{
					vLines.addElement(sTitle.substring(nStartLine, nStartIndex));
				}

				if (sCurrent.equals("\n"))
				{
					// After a newline token the next line starts at the space that follows it, so
					// the "\n" itself is left out; otherwise the overflowing word opens the new
					// line.
					nStartLine = nEndIndex;
				}
				else
				{
					nStartLine = nStartIndex;
				}

				nCurrentLineWidth = 0;
			}
			nStartIndex = nEndIndex + 1;
			// Adds a fixed 7-pixel gap per word: with width 100 and words of 40 and 50, the sum is
			// 47 and then 97+7 = 104, so the third word breaks.
			nCurrentLineWidth += nWordWisth + 7;
		}

		// Flushes whatever text is left after the last break.
		if (!sTitle.substring(nStartLine, nStartIndex).trim().equals(""))
		{
			vLines.addElement(sTitle.substring(nStartLine, nStartIndex));
		}

		return vLines;
	}

	static final boolean loadTextResource(String sRes, StringBuffer sb)
	{
		boolean bSuccess = false;

		// Cleared first, so on failure bSuccess stays false and sb holds only what was read before
		// the error.
		sb.setLength(0);
		InputStream is = null;
		
		try
		{
			is = Common._class.getResourceAsStream(sRes);
			InputStreamReader isreader = new InputStreamReader(is);

            int buffer = isreader.read();

            while (buffer != -1)
            {
                sb.append((char)buffer);
                buffer = isreader.read();
            }

            isreader.close();
            is = null;
            isreader = null;

            bSuccess = true;

			Common.garbageCollect();
		}
		catch (Throwable t)
		{
		}
		finally
		{
			if (is != null)
			{
				try {
					is.close();
				} catch (Throwable t) {
				}
			}
		}

        // Runs even on failure; the chars are re-encoded with the platform default encoding and
        // then decoded by fromUTF8.
        String tmp = fromUTF8(sb.toString().getBytes());
        sb.setLength(0);
        sb.append(tmp);
        tmp = null;
        Common.garbageCollect();

		return bSuccess;
	}

	static final String getString(String n)
	{
		InputStream is = null;
		try
		{
			is = Common._class.getResourceAsStream("/s.b");
			DataInputStream dis = new DataInputStream(is);

			// Layout is an int count followed by pairs of UTF strings, each an id and then its
			// text.
			int n_num = dis.readInt();

			// Linear scan that returns the first matching id's text, trimmed.
			while(n_num > 0)
			{
				String sid = dis.readUTF();
				String s = dis.readUTF();

				if (sid.equals(n))
				{
					return s.trim();
				}
				n_num --;
			}
		}
		catch(Throwable t)
		{
		}
		finally
		{
			if (is != null)
			{
				try {
					is.close();
				} catch (Throwable t) {
				}
			}
		}

		// Reached when the id is absent, the resource is missing or a read fails.
		return null;
	}

	static final String getHashedString(String n)
	{
		// A cache hit avoids reopening and rescanning the resource.
		if (hashedStrings.containsKey(n))
		{
			return (String) hashedStrings.get(n);
		}
		else
		{
			String gotString = getString(n);
			if (gotString != null)
				hashedStrings.put(n, gotString);
			return gotString;
		}
	}
}
