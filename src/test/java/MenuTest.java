/*
 * Drives the menus through the emulator host as a player would. Each test starts at the main menu,
 * presses keys with Host.key and waits for the mode each screen sets. It then checks canvas
 * fields, the texts in C.sbTexts and the records stored behind them. choose walks selectedMenuItem
 * down to an item and confirms it, and the arcade tests use it too.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** Instructions, options, profile stats, achievements and reset, from the main menu. */
public class MenuTest {
	@Before
	public void atMainMenu() throws Exception {
		Host.toMenu();
	}

	/** Picks the main menu item at index, or the profile item, and waits for the screen. */
	static void choose(int item, int mode) throws Exception {
		while (M.canvas.selectedMenuItem != item)
			Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		Host.waitMode(mode);
	}

	@Test
	public void instructionsPageAndGoBack() throws Exception {
		choose(3, 7);
		assertTrue(C.sbTexts.toString().startsWith("Aim the shooter"));
		assertTrue(M.canvas.hintPages > 1);
		Host.key(Host.DOWN);
		assertEquals(1, M.canvas.hintPage);
		Host.key(Host.UP);
		assertEquals(0, M.canvas.hintPage);
		Host.key(Host.LSK);
		Host.waitMode(3);
	}

	@Test
	public void optionsStepAndAreSavedInA() throws Exception {
		choose(4, 8);
		Host.key(Host.FIRE);               // vibration off
		assertFalse(C.vibraOn);
		Host.key(Host.DOWN);
		// FIRE on the music row steps the volume by one notch of 25 and switches music on with it.
		Host.key(Host.FIRE);               // music 0 -> 25, on
		assertTrue(C.sounds.musicOn);
		assertEquals(25, C.sounds.musicVol);
		Host.key(Host.DOWN);
		Host.key(Host.LEFT);               // sounds 0 stays off
		assertFalse(C.sounds.soundsOn);
		// Two FIREs step sounds from 0 to 25 to 50.
		Host.key(Host.FIRE);
		Host.key(Host.FIRE);
		assertEquals(50, C.sounds.soundsVol);
		Host.key(Host.LSK);
		Host.waitMode(3);
		// The record follows the order given in Host.settings: soundsOn, soundsVol, musicOn,
		// musicVol, vibraOn, so this reads true, 50, true, 25, false.
		DataInputStream a = Host.settings();
		assertTrue(a.readBoolean());
		assertEquals(50, a.readByte());
		assertTrue(a.readBoolean());
		assertEquals(25, a.readByte());
		assertFalse(a.readBoolean());
		Host.waitFor("the menu music", Sounds::musicPlaying);

		// The steps wrap: 100 goes to 0 (off), and LEFT at 25 turns it off.
		choose(4, 8);
		Host.key(Host.DOWN);
		// Three RIGHTs from 25 give 50, 75 and 100.
		for (int i = 0; i < 3; i++)
			Host.key(Host.RIGHT);
		assertEquals(100, C.sounds.musicVol);
		Host.key(Host.RIGHT);
		assertEquals(0, C.sounds.musicVol);
		assertFalse(C.sounds.musicOn);
		// RIGHT takes 0 to 25 and LEFT takes it back to 0, which leaves music off again.
		Host.key(Host.RIGHT);
		Host.key(Host.LEFT);
		assertFalse(C.sounds.musicOn);
		assertEquals(0, C.sounds.musicVol);
		Host.key(Host.UP);
		Host.key(Host.FIRE);               // vibration back on
		Host.key(Host.LSK);
		Host.waitMode(3);
	}

	@Test
	public void profileShowsArcadeAndStoryStats() throws Exception {
		choose(2, 4);
		// The top score is set on the live level before the arcade stats screen is built, so it
		// shows in row 3.
		M.canvas.level.iArcadeTopScore = 1234;
		Host.key(Host.FIRE);
		Host.waitMode(6);
		assertEquals("Top score", M.canvas.vecStatsLeft.elementAt(3));
		assertEquals("1234", M.canvas.vecStatsRight.elementAt(3));
		Host.key(Host.LSK);
		Host.waitMode(4);
		// Back on the profile screen, the selection is put at 0 so that choose walks down to the
		// story item from the top.
		M.canvas.selectedMenuItem = 0;
		choose(1, 6);
		assertEquals("Completed", M.canvas.vecStatsLeft.lastElement());
		assertEquals("0%", M.canvas.vecStatsRight.lastElement());
		Host.key(Host.LSK);
		Host.waitMode(4);
		Host.key(Host.LSK);
		Host.waitMode(3);
	}

	@Test
	public void achievementsShowEachTrophysText() throws Exception {
		choose(2, 4);
		choose(2, 5);
		assertTrue(C.sbTexts.toString().startsWith("Chain reaction"));
		Host.key(Host.RIGHT);
		assertEquals(1, M.canvas.selectedMenuItem);
		assertTrue(C.sbTexts.toString().startsWith("Combo master"));
		Host.key(Host.LEFT);
		Host.key(Host.LEFT);
		// LEFT from item 0 wraps to item 11, the last trophy here.
		assertEquals(11, M.canvas.selectedMenuItem);
		assertTrue(C.sbTexts.toString().startsWith("Perfect story"));
		Host.key(Host.LSK);
		Host.waitMode(4);
		Host.key(Host.LSK);
		Host.waitMode(3);
	}

	@Test
	public void resetStatsAsksAndClearsStats() throws Exception {
		choose(2, 4);
		M.canvas.level.iArcadeTopScore = 99;
		M.canvas.level.saveGame("STATS", true);
		// Item 3 of the profile screen asks for confirmation in mode 23.
		choose(3, 23);
		assertTrue(C.sbTexts.toString().startsWith("Reset all stats"));
		// RSK answers no: the screen returns to the profile menu, and the saved top score of 99
		// survives when read back through a fresh Level.
		Host.key(Host.RSK);
		Host.waitMode(4);
		assertEquals(99, new Level().iArcadeTopScore);
		M.canvas.selectedMenuItem = 0;
		choose(3, 23);
		// LSK answers yes, which clears the stats and returns to the main menu.
		Host.key(Host.LSK);
		Host.waitMode(3);
		assertEquals(0, new Level().iArcadeTopScore);
	}

	@Test
	public void hintPagesRoundUpOverTheTextLines() throws Exception {
		int[] pages = new int[2];
		Host.onEventThread(() -> {
			int line = javax.microedition.lcdui.Font.getFont(0, 0, javax.microedition.lcdui.Font.SIZE_SMALL).getHeight();
			C.sbTexts.setLength(0);
			C.sbTexts.append("one \n two \n three \n four \n five \n six");
			// A page height of three lines plus one pixel holds three lines, so six lines make 2
			// pages and seven make 3, rounded up.
			M.canvas.prepareHint(200, 3 * line + 1);
			pages[0] = M.canvas.hintPages;
			C.sbTexts.append(" \n seven");
			M.canvas.prepareHint(200, 3 * line + 1);
			pages[1] = M.canvas.hintPages;
		});
		assertEquals(3, M.canvas.hintLinesOnPage);
		assertEquals(2, pages[0]);
		assertEquals(3, pages[1]);
	}

	@Test
	public void textsAndFontsLayOutPicturesAndGiveBackTheClip() throws Exception {
		// An id missing from /s.b gives null, and asking again does too.
		assertNull(Texts.getHashedString("999"));
		assertNull(Texts.getHashedString("999"));

		// Wrapping by characters puts a ~p picture on its own line, then blank rows for its
		// height (none while the picture is not loaded), then the text after it.
		CFont f = new CFont();
		f.setFont(javax.microedition.lcdui.Font.getFont(0, 0, javax.microedition.lcdui.Font.SIZE_SMALL));
		f.imgTempPic = new javax.microedition.lcdui.Image[1];
		java.util.Vector lines = f.preprocessChina("ab~p(000)cd", 200);
		assertEquals("[ab, ~p(000), cd, , ]", lines.toString());
		// A picture two font lines tall adds two blank rows after its line.
		f.imgTempPic[0] = javax.microedition.lcdui.Image.createImage(4, 2 * f.fntActiveFont.getHeight());
		lines = f.preprocessChina("ab~p(000)cd", 200);
		assertEquals("[ab, ~p(000),  ,  , cd, , ]", lines.toString());

		// A bitmap font clips each glyph, then gives the clip back.
		f.setFont(javax.microedition.lcdui.Image.createImage(40, 10), "ABCD", 1);
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(100, 50).getGraphics();
		f.drawFont(0, 0, "AB", 0, g);
		// After drawing, the clip covers the whole 100 x 50 image again.
		assertEquals(100, g.getClipWidth());
		assertEquals(50, g.getClipHeight());
	}
}
