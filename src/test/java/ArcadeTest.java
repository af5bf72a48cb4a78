import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

/** Arcade play to game over, save and continue, in-game options; and the play rules under them. */
public class ArcadeTest {
	/**
	 * Cell value of an empty board position, used to build rows.
	 */
	static final int E = Perls.EMPTY_PERL;

	@Before
	public void atMainMenu() throws Exception {
		Host.toMenu();
	}

	/** Main menu -> Arcade (-> New game -> yes, when a save exists) -> hint -> FIRE -> play. */
	static Level play() throws Exception {
		boolean saved = M.canvas.canLoadGame("ARCADE");
		// With a save, Arcade opens a choice (28) where DOWN picks New game; that asks first (23),
		// and LSK is yes, leading to the hint (16).
		MenuTest.choose(0, saved ? 28 : 16);
		if (saved) {
			Host.key(Host.DOWN);
			Host.key(Host.FIRE);
			Host.waitMode(23);
			Host.key(Host.LSK);
			Host.waitMode(16);
		}
		Host.key(Host.FIRE);
		// FIRE on the hint starts play in mode 18; resuming from the options comes back in mode 20
		// instead.
		Host.waitFor("play", () -> C.mode == 18);
		return M.canvas.level;
	}

	@Test
	public void arcadeGamePopsScoresAndEndsWithGameOverStats() throws Exception {
		Level level = play();
		assertTrue(level.bArcadeMode);
		int played = level.iArcadePlayedTimes;

		// Aiming: LEFT turns the shooter by 2 degrees a frame while held.
		int angle = level.player.playerAngle;
		M.canvas.keyPressed(Host.LEFT);
		// Held for 200 ms so that several frames turn the shooter.
		Thread.sleep(200);
		M.canvas.keyReleased(Host.LEFT);
		assertTrue(level.player.playerAngle < angle);

		// FIRE pressed twice with no release between (a menu tap leaves it so) still reads as FIRE.
		Host.onEventThread(() -> {
			M.canvas.keyPressed(Host.FIRE);
			M.canvas.keyPressed(Host.FIRE);
		});
		// Two presses must leave just the FIRE bit, 256, set, not toggle it off.
		assertEquals(256, C.keyStates);
		Host.onEventThread(() -> M.canvas.keyReleased(Host.FIRE));

		// Paused, a perl that hits a fish just below a row of the board is spent on the fish.
		board(full(1));
		Host.key(Host.LSK);
		Host.waitMode(9);
		int[] fish = new int[1];
		Host.onEventThread(() -> {
			Perls p = level.perls;
			Player pl = level.player;
			// x is in column 5 of the board and y one pixel below the bottom of its first row.
			int x = p.iInnerLeft + 5 * p.iPerlWidth + p.iPerlWidth2, y = p.iTop + p.iPerlHeight + 1;
			fish[0] = Common.addIntToArray(level.figType, 16);
			// The fish sprite is centred on that point.
			level.figRes8[fish[0]] = x - Resources.sprFishBlueWidth / 2;
			level.figRes5[fish[0]] = y - Resources.sprFishBlueHeight / 2;
			pl.perlType = 0;
			pl.perlSpd = 1;
			pl.perlSpdX = 0;
			// Positions are kept shifted left by 4; the start is one speed step of 192 below y, so
			// this single update reaches the fish.
			pl.perlSpdY = -192;
			pl.perlX = x << 4;
			pl.perlY = (y << 4) + 192;
			pl.updatePerlMovement();
		});
		// The fish is gone and the board took nothing: the spent perl was not placed, so it kept
		// its speed.
		assertEquals(Common.FREE, level.figType[fish[0]]);
		assertEquals(1, level.player.perlSpd);
		Host.key(Host.LSK);
		Host.waitFor("play", () -> C.mode == 20);

		// A throw into a row of its colour pops the group and scores.
		int score = level.player.iScore;
		long bubbles = level.lArcadeBubbles;
		board(full(0));
		throwUp();
		Host.waitFor("the pop", () -> level.player.iScore > score);
		// Three is the least a group can pop, so at least three bubbles are counted.
		assertTrue(level.lArcadeBubbles >= bubbles + 3);

		// A throw that stops past the last row ends the game.
		int[][] rows = new int[10][];
		// Colours repeat 1, 2, 3 along each row, and the thrown perl is colour 0, so nothing can
		// pop and it stops past the tenth row.
		for (int r = 0; r < 10; r++)
			rows[r] = row(1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2);
		board(rows);
		throwUp();
		Host.waitMode(19);
		assertEquals("Game over", M.canvas.vecStatsLeft.elementAt(0));
		assertEquals("" + level.player.iScore, M.canvas.vecStatsRight.elementAt(1));
		assertEquals("Bubbles", M.canvas.vecStatsLeft.elementAt(2));
		assertEquals("Time", M.canvas.vecStatsLeft.elementAt(3));
		// A new Level reads the stats back from the store: one more game played, the top score
		// kept, and the save dropped.
		Level saved = new Level();
		assertEquals(played + 1, saved.iArcadePlayedTimes);
		assertTrue(saved.iArcadeTopScore >= level.player.iScore);
		assertFalse(M.canvas.canLoadGame("ARCADE"));
		Host.key(Host.RSK);
		// RSK leads to name entry (26) when the score makes a table, else to the menu.
		Host.waitFor("the menu or name entry", () -> C.mode == 3 || C.mode == 26);
	}

	@Test
	public void menuSavesTheGameAndContinueResumesIt() throws Exception {
		Level level = play();
		// A small board and a known score, so the resumed game can be compared cell by cell.
		board(row(0, 1, 2, 3), row(3, 2));
		Host.onEventThread(() -> level.player.incScore(321));
		saveToMenu();
		assertTrue(M.canvas.canLoadGame("ARCADE"));

		MenuTest.choose(0, 28);
		Host.key(Host.FIRE);                    // Continue
		Host.waitFor("play", () -> C.mode == 18);
		Level resumed = M.canvas.level;
		assertEquals(321, resumed.player.iScore);
		assertArrayEquals(row(0, 1, 2, 3), resumed.perls.iaPerls[0]);
		assertArrayEquals(row(3, 2), resumed.perls.iaPerls[1]);

		// New game asks /cnf1.d first; no goes back to the choice.
		saveToMenu();
		MenuTest.choose(0, 28);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		Host.waitMode(23);
		assertTrue(C.sbTexts.toString().startsWith("Restart this game"));
		Host.key(Host.RSK);
		Host.waitMode(28);
		Host.key(Host.LSK);
		Host.waitMode(3);
	}

	@Test
	public void inGameOptionsPauseChangeSettingsAndRestart() throws Exception {
		Level level = play();
		Host.key(Host.RSK);
		Host.waitMode(9);
		int timer = level.iLevelTimer;
		Thread.sleep(300);
		// An unchanged timer after 300 ms shows the options pause the game.
		assertEquals("paused", timer, level.iLevelTimer);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);                    // vibration off
		Host.key(Host.DOWN);
		Host.key(Host.RIGHT);                   // music 0 -> 25
		assertFalse(C.vibraOn);
		assertEquals(25, C.sounds.musicVol);

		// Restart asks; no returns to the options.
		M.canvas.selectedMenuItem = 0;
		Host.key(Host.FIRE);
		Host.waitMode(23);
		assertTrue(C.sbTexts.toString().startsWith("Restart this game"));
		Host.key(Host.RSK);
		Host.waitMode(9);

		// LSK resumes the same game and saves the settings.
		Host.key(Host.LSK);
		Host.waitFor("play", () -> C.mode == 20);
		assertSame(level, M.canvas.level);
		DataInputStream a = Host.settings();
		// Skips soundsOn and soundsVol to reach musicOn, musicVol and vibraOn.
		a.skipBytes(2);
		assertTrue(a.readBoolean());
		assertEquals(25, a.readByte());
		assertFalse(a.readBoolean());

		// Restart, yes: a new game from the arcade hint.
		Host.onEventThread(() -> level.player.incScore(50));
		Host.key(Host.LSK);
		Host.waitMode(9);
		M.canvas.selectedMenuItem = 0;
		Host.key(Host.FIRE);
		Host.waitMode(23);
		Host.key(Host.LSK);
		Host.waitMode(16);
		// A confirmed restart clears the score before the hint is shown.
		assertEquals(0, M.canvas.level.player.iScore);
		Host.key(Host.FIRE);
		Host.waitFor("play", () -> C.mode == 18);

		saveToMenu();
	}

	@Test
	public void groupsPopFromThreeAndUnattachedPerlsFall() throws Exception {
		Level level = play();
		Perls p = level.perls;
		// Far off, so no new row arrives while the board is set by hand.
		level.iTimeToAction = 1000000;

		// A group of two stays.
		board(row(0, 1, 1));
		// A colour-0 perl below the top-left 0 makes a group of two, too small to stack for a pop.
		Host.onEventThread(() -> p.placePerl(1, 0, 0, 0, 0));
		assertEquals(0, p.iStackedPerlsCount);
		assertEquals(0, p.iaPerls[1][0]);
		assertEquals(0, p.iaPerls[0][0]);

		// Four of a colour pop and score; a perl that hung only from them falls, one hanging from
		// a perl that stays does not.
		int[] top = row(0, 0, 0, E, E, E, E, E, 6);
		// The 5 hangs only from the 0s above it; the 6 below hangs from the 6 in the top row.
		int[] second = row(E, 5, E, E, E, E, E, E, 6);
		board(top, second);
		int score = level.player.iScore;
		Host.onEventThread(() -> p.placePerl(0, 3, 0, 3, 0));
		// Three 0s in the row plus the placed one make four.
		assertEquals(4, p.iStackedPerlsCount);
		Host.waitFor("the pop and the fall", () -> p.iaPerls[0][0] == E && p.iaPerls[1][1] == E && p.iStackedPerlsCount == 0);
		assertTrue(level.player.iScore > score);
		assertEquals(6, p.iaPerls[0][8]);
		assertEquals(6, p.iaPerls[1][8]);

		// The timer brings a new row (a fish carries it in), and the popped count brings a level up.
		level.iTimeToAction = 0;
		Host.waitFor("the row fish", () -> Common.arrayContainsInt(level.figType, 6) || Common.arrayContainsInt(level.figType, 7));
		level.iArcadePerlsLeft = 0;
		Host.waitFor("the level up", () -> level.iLevelNum == 1);
		// A level up refills the count to 50.
		assertEquals(50, level.iArcadePerlsLeft);

		saveToMenu();
	}

	/** In play: LSK -> in-game options -> Menu, which saves "ARCADE" and returns to the main menu. */
	static void saveToMenu() throws Exception {
		Host.key(Host.LSK);
		Host.waitMode(9);
		M.canvas.selectedMenuItem = 1;          // Restart, Menu, ...
		Host.key(Host.FIRE);
		Host.waitMode(3);
	}

	/** Fills the board on the event thread: rows given top first, the rest empty. */
	static void board(int[]... rows) throws Exception {
		Host.onEventThread(() -> {
			Perls p = M.canvas.level.perls;
			for (int r = 0; r < p.iTotalLines; r++)
				for (int c = 0; c < p.iPerlsInLine; c++)
					p.iaPerls[r][c] = r < rows.length ? rows[r][c] : E;
			// Cells were written directly, so the derived counts and danger state are rebuilt from
			// them.
			p.updatePerlsInGameArray();
			p.updateDangerousState();
		});
	}

	static int[] row(int... cells) {
		// Rows are 11 cells wide; the board reads no more than iPerlsInLine of them.
		int[] r = new int[11];
		java.util.Arrays.fill(r, E);
		System.arraycopy(cells, 0, r, 0, cells.length);
		return r;
	}

	static int[] full(int colour) {
		int[] r = new int[11];
		java.util.Arrays.fill(r, colour);
		return r;
	}

	/** Waits until the player holds a perl, makes it colour 0 and throws it straight up with FIRE. */
	static void throwUp() throws Exception {
		Player pl = M.canvas.level.player;
		// Throws only once a perl is held, not moving, and the player is idle, or FIRE would be
		// lost.
		Host.waitFor("a perl to throw", () -> pl.perlType != E && pl.perlSpd == 0 && pl.playerMode == 0);
		Host.onEventThread(() -> {
			pl.perlType = 0;
			pl.playerAngle = 90;
		});
		Host.key(Host.FIRE);
	}
}
