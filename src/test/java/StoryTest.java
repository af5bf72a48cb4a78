import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Story map, levels, level end, new story, leaving, achievements, ending; and the rules under them. */
public class StoryTest {
	@Before
	public void atMainMenu() throws Exception {
		Host.toMenu();
	}

	/** Stores a story with the given levels done, then Story -> (Continue ->) map. */
	static Level map(int done) throws Exception {
		Level stored = new Level();
		stored.resetStory();
		for (int i = 0; i < done; i++)
			stored.baLevelPlayed[i] = 1;
		// Locks are recomputed before saving, so the stored record opens exactly what the done
		// levels allow.
		stored.updateLevelLocks();
		stored.saveGame("STATS", true);
		// A story with done levels passes the Continue screen (mode 32) before the map (mode 11).
		// An empty one opens the map directly.
		MenuTest.choose(1, done > 0 ? 32 : 11);
		if (done > 0) {
			Host.key(Host.FIRE);
			Host.waitMode(11);
		}
		return M.canvas.level;
	}

	/** From the level grid: Play -> hint -> FIRE -> play. */
	static void play(Level level) throws Exception {
		Host.key(Host.RSK);
		Host.waitMode(14);
		// The hint screen must have text before FIRE starts the level.
		assertTrue(C.sbTexts.length() > 0);
		Host.key(Host.FIRE);
		// Play can settle in either mode 18 or mode 20, so both count as started.
		Host.waitFor("play", () -> C.mode == 18 || C.mode == 20);
	}

	/** A throw of colour 0 landing under the top row's first cell, on the event thread as a landed throw does. */
	static void popTopRow(Level level, int[] top) throws Exception {
		ArcadeTest.board(top);
		Host.onEventThread(() -> level.perls.placePerl(1, 0, 0, 0, 0));
	}

	static void leaveToMenu() throws Exception {
		Host.key(Host.LSK);
		Host.waitMode(9);
		// Item 2 of the pause menu (mode 9) leaves. LSK then confirms the question in mode 23.
		M.canvas.selectedMenuItem = 2;
		Host.key(Host.FIRE);
		Host.waitMode(23);
		Host.key(Host.LSK);
		Host.waitMode(3);
	}

	@Test
	public void mapAndLevelGridKeepLocksAndLeadToPlay() throws Exception {
		Level level = map(0);
		Host.key(Host.RIGHT);
		assertEquals(1, level.iSelectedFlag);
		Host.key(Host.FIRE);
		// A refused choice changes no mode, so there is nothing to wait for. The check runs after
		// a pause instead.
		Thread.sleep(300);
		assertEquals("a locked flag can't be chosen", 11, C.mode);
		Host.key(Host.LEFT);
		Host.key(Host.FIRE);
		Host.waitMode(12);
		assertEquals("Not played", M.canvas.vecStatsLeft.elementAt(0));
		// With nothing done, the fourth level of flag 1 is still locked.
		for (int i = 0; i < 3; i++)
			Host.key(Host.RIGHT);
		assertEquals(1, level.baLevelLock[3]);
		Host.key(Host.FIRE);
		Thread.sleep(300);
		assertEquals("a locked level can't be played", 12, C.mode);
		Host.key(Host.LEFT);
		play(level);
		// The selected level is the third, so the 0-based number is 2.
		assertEquals(2, level.iLevelNum);
		assertTrue(C.sbTexts.toString().startsWith("Clear the board"));
		leaveToMenu();
	}

	@Test
	public void levelEndShowsStatsAndFailedThenCompletedCountsAsDone() throws Exception {
		Level level = map(0);
		Host.key(Host.FIRE);
		Host.waitMode(12);
		play(level);
		popTopRow(level, ArcadeTest.row(0, 0, 0));
		Host.waitMode(21);
		assertEquals("Level completed", M.canvas.vecStatsLeft.elementAt(0));
		assertTrue(M.canvas.vecStatsLeft.contains("First-time bonus"));
		assertTrue(M.canvas.vecStatsLeft.contains("Time bonus"));
		assertEquals("" + level.totalScore(), M.canvas.vecStatsRight.lastElement());
		// A fresh Level reads the stored record, which marks a completed level with 1.
		assertEquals(1, new Level().baLevelPlayed[0]);

		// RSK: the next level.
		Host.key(Host.RSK);
		Host.waitMode(14);
		Host.key(Host.FIRE);
		Host.waitFor("play", () -> C.mode == 18 || C.mode == 20);
		// RSK moved on to the second level, number 1.
		assertEquals(1, level.iLevelNum);

		// A failed level, restarted with RSK and then completed, counts as done.
		level.perls.bFailed = true;
		Host.waitMode(22);
		assertEquals(100, new Level().baLevelPlayed[1]);
		Host.key(Host.RSK);
		Host.waitMode(14);
		Host.key(Host.FIRE);
		Host.waitFor("play", () -> C.mode == 18 || C.mode == 20);
		popTopRow(level, ArcadeTest.row(0, 0, 0));
		Host.waitMode(21);
		assertTrue(M.canvas.vecStatsLeft.contains("First-time bonus"));
		assertEquals(1, level.baLevelPlayed[1]);
		// Both completed levels count, including the one that failed first.
		assertEquals(2, level.getFinishedLevels());

		// LSK: the map.
		Host.key(Host.LSK);
		Host.waitMode(11);
		Host.key(Host.LSK);
		Host.waitMode(3);
	}

	@Test
	public void newStoryAsksAndResetsProgress() throws Exception {
		map(2);
		Host.key(Host.LSK);
		Host.waitMode(3);
		MenuTest.choose(1, 32);
		// The second item on the Continue screen starts a new story. It asks before throwing
		// progress away.
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		Host.waitMode(23);
		assertTrue(C.sbTexts.toString().startsWith("Leave the story"));
		// RSK declines and returns to the Continue screen.
		Host.key(Host.RSK);
		Host.waitMode(32);
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		Host.waitMode(23);
		Host.key(Host.LSK);
		Host.waitMode(11);
		assertEquals(0, M.canvas.level.getFinishedLevels());
		// The reset is stored, not only held in memory.
		assertEquals(0, new Level().getFinishedLevels());
		Host.key(Host.LSK);
		Host.waitMode(3);
	}

	@Test
	public void leavingALevelAsksFirst() throws Exception {
		Level level = map(0);
		Host.key(Host.FIRE);
		Host.waitMode(12);
		play(level);
		Host.key(Host.LSK);
		Host.waitMode(9);
		M.canvas.selectedMenuItem = 1;          // Map
		Host.key(Host.FIRE);
		Host.waitMode(23);
		assertTrue(C.sbTexts.toString().startsWith("Leave the story"));
		Host.key(Host.RSK);                     // no: stay
		Host.waitMode(9);
		M.canvas.selectedMenuItem = 1;
		Host.key(Host.FIRE);
		Host.waitMode(23);
		Host.key(Host.LSK);                     // yes: the map
		Host.waitMode(11);
		Host.key(Host.FIRE);
		Host.waitMode(12);
		play(level);
		leaveToMenu();
	}

	@Test
	public void aFeatInPlayShowsItsAchievement() throws Exception {
		Level level = map(0);
		Host.key(Host.FIRE);
		Host.waitMode(12);
		play(level);
		int[] top = ArcadeTest.full(0);
		top[10] = 1;
		popTopRow(level, top);                  // 11 of a colour pop: "Big pop"
		Host.waitMode(24);
		assertTrue(C.sbTexts.toString().startsWith("Big pop"));
		// The achievement is stored as soon as it is shown.
		assertEquals(1, new Level().baAchievements[7]);
		Host.key(Host.LSK);
		Host.waitFor("play", () -> C.mode == 18 || C.mode == 20);
		leaveToMenu();
	}

	@Test
	public void theLastLevelEndsTheStoryThenLevelsShowTheMessage() throws Exception {
		// With 39 levels done, only the last one (number 39) is left.
		Level level = map(39);
		level.baAchievements[4] = level.baAchievements[5] = 1;
		for (int i = 0; i < 3; i++)
			Host.key(Host.RIGHT);
		Host.key(Host.FIRE);
		Host.waitMode(12);
		Host.key(Host.LEFT);                    // level 10 of flag 4
		play(level);
		assertEquals(39, level.iLevelNum);
		level.iLevelTimer = 0;                  // the four minutes are over
		Host.waitMode(21);
		assertTrue(level.bStoryCompleted);
		Host.key(Host.RSK);
		Host.waitMode(30);
		Host.waitFor("the trophies to land", () -> M.canvas.iaRadiusTrophies[5] <= 0);
		Thread.sleep(100);                      // the bonus is added after the radius runs out
		assertEquals(level.totalScore(), M.canvas.iEndingScore);
		Host.key(Host.RSK);
		Host.waitMode(31);
		assertEquals("" + level.totalScore(), M.canvas.vecStatsRight.lastElement());
		Host.key(Host.RSK);
		// Name entry (mode 27) may or may not appear, so either screen is accepted.
		Host.waitFor("name entry or the menu", () -> C.mode == 27 || C.mode == 3);
		if (C.mode == 27) {
			Host.key(Host.LSK);                 // OK: the table
			Host.key(Host.LSK);                 // back
			Host.waitMode(3);
		}

		// With the story completed, choosing a level shows the message.
		MenuTest.choose(1, 32);
		Host.key(Host.FIRE);
		Host.waitMode(11);
		Host.key(Host.FIRE);
		Host.waitMode(12);
		Host.key(Host.FIRE);
		// Mode 13 shows the completed-story message instead of the hint.
		Host.waitMode(13);
		assertTrue(C.sbTexts.toString().startsWith("You have completed the story"));
		Host.key(Host.FIRE);
		Host.waitMode(12);
		Host.key(Host.LSK);
		Host.waitMode(11);
		Host.key(Host.LSK);
		Host.waitMode(3);
	}

	@Test
	public void unlocksMedalsBonusesAndTheStatsRecordFollowTheRules() throws Exception {
		Level l = new Level();
		l.resetStory();
		// Flag 1: three done levels open 3-7, eight open 8-9; a failed level (100) is not done.
		l.baLevelPlayed[0] = 1;
		// A value of 2 also counts as done. Only 100, a failed level, does not.
		l.baLevelPlayed[1] = 2;
		l.baLevelPlayed[2] = 100;
		l.updateLevelLocks();
		assertEquals(1, l.baLevelLock[3]);
		l.baLevelPlayed[2] = 1;
		l.updateLevelLocks();
		assertEquals(0, l.baLevelLock[3]);
		assertEquals(0, l.baLevelLock[7]);
		assertEquals(1, l.baLevelLock[8]);
		// Flag 2 has nothing done, yet its first three levels are open. Index 12 is the third.
		assertEquals(0, l.baLevelLock[12]);
		assertEquals(1, l.baLevelLock[14]);
		// Flag 4 climbs finer: two done open 32, three open 33-35.
		l.baLevelPlayed[30] = 1;
		l.updateLevelLocks();
		assertEquals(1, l.baLevelLock[32]);
		l.baLevelPlayed[31] = 1;
		l.updateLevelLocks();
		assertEquals(0, l.baLevelLock[32]);
		assertEquals(1, l.baLevelLock[33]);
		// A flag opens after ten done levels per flag before it.
		l.iSelectedFlag = 1;
		// Flag 1 has only three done levels, short of the ten that open flag 2.
		assertFalse(l.flagCanBeSelected());

		// Level 1's medals: 750 gold, 600 silver, else bronze; its time bonus under 50 seconds.
		l.iaLevelScore[0] = 750;
		assertEquals(0, l.getMedal(0));
		l.iaLevelScore[0] = 749;
		assertEquals(1, l.getMedal(0));
		l.iaLevelScore[0] = 599;
		assertEquals(2, l.getMedal(0));
		// Times are in milliseconds, so 49999 is just under the 50 seconds and earns 150.
		l.iaLevelTime[0] = 49999;
		assertEquals(150, l.timeBonus(0));
		l.iaLevelTime[0] = 50000;
		assertEquals(0, l.timeBonus(0));

		// The "STATS" record keeps the story and arcade stats.
		l.iaLevelScore[5] = 1234;
		l.baLevelMedal[5] = 1;
		l.baAchievements[3] = 1;
		l.iArcadeTopScore = 77;
		l.bStoryCompleted = true;
		l.saveGame("STATS", true);
		Level back = new Level();
		assertEquals(1234, back.iaLevelScore[5]);
		assertEquals(1, back.baLevelMedal[5]);
		assertEquals(1, back.baAchievements[3]);
		assertEquals(77, back.iArcadeTopScore);
		assertTrue(back.bStoryCompleted);
		// Five levels are done: 0, 1, 2, 30 and 31.
		assertEquals(5, back.getFinishedLevels());
		// Clearing the record keeps these stats out of later tests.
		l.resetStats();
	}
}
