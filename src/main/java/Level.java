/*
 * Runs one game session of a perl-shooting board in either story or arcade mode, and keeps the
 * player's saved progress for 40 story levels and 12 achievements. update() is the per-tick step:
 * it checks for failure first and completion second, and otherwise advances the player, the perls,
 * the figures, the timed board actions and the level clock, each tick counting as 30 ms. The 25
 * figure slots are shared by updateFigures, testFigureHit and the two paint passes. The paint
 * passes also write animation counters, fish columns (figRes3) and left edges (figRes8), which the
 * update and hit code read later. Progress sits in per-level arrays kept in the STATS record
 * store, loaded by the constructor and saved after each result. A level must be set up by
 * prepareLevel or prepareArcade before update and paintGame run, because those set the level
 * number, timers and figures.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * One instance holds both the live board and the saved progress. destroy() saves the stats and
 * then drops the arrays, so any later call that touches them would throw NullPointerException.
 */
class Level {

	//general info
	boolean bArcadeMode;
	/**
	 * In story mode this is flag × 10 + level, from 0 to 39, and indexes the per-level arrays. In
	 * arcade it starts at 0 and only goes up on each level-up, and the per-level arrays are
	 * indexed with it only on story paths.
	 */
	int iLevelNum; //index of level in levels array
	/**
	 * Level clock in milliseconds, moved by 30 per update. Countdown levels start from the limit
	 * set in initTime and finish at 0. All other levels and arcade count up from 0. On completion
	 * the value is stored in iaLevelTime.
	 */
	int iLevelTimer;
	/**
	 * Milliseconds left until the next board action (a row-adding fish, a scroll cycle or a
	 * shrimp). updateActions lowers it by 30 per tick and acts once it is below zero and the shot
	 * perl has stopped.
	 */
	int iTimeToAction;
	/**
	 * The value iTimeToAction was last reset to. incTimeToAction caps at it, and
	 * paintStatusBarTime divides by it to size the timer bar. Any value above 0 makes the status
	 * bar use the time panel.
	 */
	int iTimeToActionInit;
	/**
	 * Freeze time in milliseconds. While it is above zero, updateActions only counts it down and
	 * the time panel is drawn solid green. setTimeToAction clears it.
	 */
	int iTimeToActionDelay;
	/**
	 * Set by reset() to ask paintStatusBar for a full redraw with background. The score and perls
	 * panels also have their own flags for partial redraws.
	 */
	boolean bRefreshStatusBar;
	boolean bRefreshStatusScore;
	boolean bRefreshStatusPerls;
	Player player;
	Perls perls;
	/**
	 * Perl sprite width copied in reset(), with its half in iPerlWidth2. Hit boxes, columns and
	 * row heights are all measured in these two units.
	 */
	int iPerlWidth;
	int iPerlWidth2;
	/**
	 * Kinds by case label: 2 octopus, 4 star, 5 shrimp, 6 and 7 row-adding fish, 13 and 23
	 * hedgehogs, 16 and 17 swimming fish. figRes1 is an animation counter. figRes2 is a horizontal
	 * offset from -100 to 100. figRes3 and figRes4 are a column and a row. figRes5 is a y position
	 * or counter. figRes6 is an angle or carried perl. figRes7 is a step. figRes8 is the left edge
	 * saved by painting.
	 */
	int[] figType = new int[25];
	byte[] figState;
	byte[] figRes1;
	byte[] figRes2;
	byte[] figRes3;
	byte[] figRes4;
	int[] figRes5;
	int[] figRes6;
	int[] figRes7;
	int[] figRes8;
	/**
	 * Slots of single figures. initFigures sets the star and the octopus. addPerlRowOnTop sets the
	 * row-adding fish, and updateFigures clears idx_fish again when that fish leaves.
	 */
	int idx_star;
	int idx_hedgegog;
	int idx_octopus;
	int idx_fish;
	
	//story mode
	int iSelectedFlag;
	/**
	 * Level within the selected flag, 0 to 9. Together with iSelectedFlag (0 to 3) it forms the
	 * level index, flag × 10 + level.
	 */
	int iSelectedLevel;
	/**
	 * Per-level records for the 40 story levels, reset by resetStory and saved in STATS. They hold
	 * the score including bonuses, the bonus part of it, the time in ms (-1 after a reset) and the
	 * perls popped.
	 */
	int[] iaLevelScore = null;
	int[] iaLevelBonus = null;
	int[] iaLevelTime = null;
	int[] iaLevelPerls = null;
	/**
	 * 0 means the level can be started. Any nonzero value greys its button and hides the start
	 * button. updateLevelLocks recomputes these from baLevelPlayed.
	 */
	byte[] baLevelLock = null;
	/**
	 * -1 means no medal. Otherwise the value is the code 0, 1 or 2 returned by getMedal.
	 */
	byte[] baLevelMedal = null;
	/**
	 * 0 means never finished. Values 1 to 99 count as finished wherever finished levels are
	 * counted. onStoryRestart(true) writes 100, and the next completion turns that back into 1.
	 */
	byte[] baLevelPlayed = null;
	/**
	 * One byte per achievement, set to 1 once earned by testAchievement. totalScore turns the
	 * earned ones into trophy points.
	 */
	byte[] baAchievements = null;
	/**
	 * Copy of perls.iTop taken by setTimeToAction. Scrolling levels 10 to 13 move the board down
	 * from this base by up to one perl width per cycle.
	 */
	int iLastPerlsTop;
	/**
	 * Makes the row-adding fish alternate between red and blue on levels above 37. prepareLevel
	 * and prepareArcade reset it to false.
	 */
	boolean bFinaleNextRow;
	//arcade mode
	long lArcadeTotalTime;
	/**
	 * Perl count for the current arcade run, cleared by init(). Unlike the totals around it, it is
	 * not written to STATS.
	 */
	long lArcadeBubbles;
	long lArcadeTotalBubbles;
	int iArcadePlayedTimes;
	int iArcadeTopScore;
	//story mode
	long lStoryTotalTime;
	boolean bStoryCompleted;
	/**
	 * Shrimp hits in the current level, reset by prepareLevel and prepareArcade. The fifth hit
	 * tries achievement 6.
	 */
	int iShrimpHits;
	/**
	 * Perls still to pop before the next arcade level, checked in updateActions. The quota starts
	 * at 50 and is refilled to 50 + 10 × level on each level-up.
	 */
	int iArcadePerlsLeft;
	int iArcadeLevel;

	//temp
	Vector vecStatsLeft;
	Vector vecStatsRight;

	/**
	 * Used only by loadGame. saveGame declares its own local store of the same name.
	 */
	RecordStore rsobj_loadsave = null;

	//status bar colors
	int iStatusColor1;
	int iStatusColor2;
	int iStatusColor3;
	int iStatusColor4;
	/**
	 * Timer-bar colours that paintStatusBarTime indexes 0 to 2, from least to most time left.
	 */
	int[] iaTimeBarColors = {0xDD6930, 0xF37941, 0xF9966F};
	/**
	 * Lets the first paintStatusBar call draw even on a frame it would otherwise skip. The method
	 * clears it after that call.
	 */
	boolean bRefreshStatusBarOverride = true;

	//map positions of flags and buoys
	int[] mapX = {120, 154, 161, 172, 177, 190, 173, 147, 123, 105, 87, 74, 55, 38, 19, 4};
	int[] mapY = {2, 39, 64, 84, 116, 114, 144, 154, 167, 200, 219, 219, 190, 161, 135, 84};
	/**
	 * Bobbing counter running from -120 to 120. While it is negative, the selection frames on the
	 * map and in the level box are shown, which makes them blink.
	 */
	int buoyDepth = 0;

	/**
	 * The arrays are allocated before loading because loadGame fills them in place. If the STATS
	 * store is missing or unreadable, resetStats zeroes the arrays and writes a fresh record. The
	 * locks are then recomputed from the play counters, so saved lock bytes are replaced.
	 */
	Level() {
		iaLevelScore = new int[40];
		iaLevelBonus = new int[40];
		iaLevelTime = new int[40];
		iaLevelPerls = new int[40];
		baLevelLock = new byte[40];
		baLevelMedal = new byte[40];
		baLevelPlayed = new byte[40];
		baAchievements = new byte[12];

		// These vectors are the same objects M.canvas holds, so updateLevelInfo fills the very
		// lists the canvas lays out.
		vecStatsLeft = M.canvas.vecStatsLeft;
		vecStatsRight = M.canvas.vecStatsRight;

		createObjects();
		bArcadeMode = false;
		loadGame("STATS", true); //load stats
		updateLevelLocks();
	}
	
	/**
	 * Board figures live in 25 parallel slots. figType[i] == Common.FREE marks a free slot, and
	 * the figRes arrays hold per-type data for the same index.
	 */
	void createObjects() {
		// The constructor calls this before loadGame, so the figure arrays exist when an arcade
		// board is read into them.
		player = new Player();
		perls = new Perls();
		
		//board figures
		figType = new int[25];
		figState = new byte[25];
		figRes1 = new byte[25];
		figRes2 = new byte[25];
		figRes3 = new byte[25];
		figRes4 = new byte[25];
		figRes5 = new int[25];
		figRes6 = new int[25];
		figRes7 = new int[25];
		figRes8 = new int[25];
	}
	
	/**
	 * Clears story progress, leaves the arcade totals alone, and saves. Because locks are
	 * recomputed after the play counters are zeroed, only levels 0–2, 10–13, 20–22, 30 and 31 stay
	 * open.
	 */
	void resetStory() {
		iSelectedFlag = 0;
		iSelectedLevel = 0;
		for (int idx = iaLevelScore.length - 1; idx >= 0; --idx) {
			iaLevelScore[idx] = 0;
			iaLevelBonus[idx] = 0;
			// -1 marks a level with no recorded time. prepareLevel replaces it with 0 when the
			// level starts.
			iaLevelTime[idx] = -1;
			iaLevelPerls[idx] = 0;
			baLevelLock[idx] = 0;
			baLevelMedal[idx] = -1; //none
			baLevelPlayed[idx] = 0;
		}
		for (int idx = baAchievements.length - 1; idx >= 0; --idx)
			baAchievements[idx] = 0;
		updateLevelLocks();
		lStoryTotalTime = 0;
		bStoryCompleted = false;
		saveGame("STATS", true); //save stats
	}
	
	/**
	 * Resets both modes. resetStory already saves once, and this second save also stores the
	 * cleared arcade totals.
	 */
	void resetStats() {
		resetStory();
		lArcadeBubbles = 0;
		lArcadeTotalBubbles = 0;
		lArcadeTotalTime = 0;
		iArcadePlayedTimes = 0;
		iArcadeTopScore = 0;
		saveGame("STATS", true); //save stats
	}
	
	/**
	 * Each flag holds ten levels and unlocks its later levels by how many of its own levels count
	 * as finished. A play counter from 1 to 99 counts, while 0 and 100 do not. The first levels of
	 * each flag (0–2, 10–13, 20–22, 30–31) are never touched here. Example: flag 1 with counters
	 * 1, 2, 100, 0, 3 and five zeros has three finished levels, which opens levels 3–7. Levels 8
	 * and 9 still need eight.
	 */
	void updateLevelLocks() {
		int doneLevels;
		//flag 1
		doneLevels = 0;
		for (int idx = 0; idx < 10; ++idx) {
			if (baLevelPlayed[idx] > 0 && baLevelPlayed[idx] < 100)
				doneLevels++;
		}
		for (int idx = 7; idx >= 3; --idx)
			baLevelLock[idx] = doneLevels >= 3 ? 0 : (byte)1;
		for (int idx = 9; idx >= 8; --idx)
			baLevelLock[idx] = doneLevels >= 8 ? 0 : (byte)1;
		//flag 2
		doneLevels = 0;
		for (int idx = 0; idx < 10; ++idx) {
			if (baLevelPlayed[idx + 10] > 0 && baLevelPlayed[idx + 10] < 100)
				doneLevels++;
		}
		// Flag 2 opens 14–15 at four finished levels, 16–17 at six and 18–19 at eight.
		for (int idx = 5; idx >= 4; --idx)
			baLevelLock[idx + 10] = doneLevels >= 4 ? 0 : (byte)1;
		for (int idx = 7; idx >= 6; --idx)
			baLevelLock[idx + 10] = doneLevels >= 6 ? 0 : (byte)1;
		for (int idx = 9; idx >= 8; --idx)
			baLevelLock[idx + 10] = doneLevels >= 8 ? 0 : (byte)1;
		//flag 3
		doneLevels = 0;
		for (int idx = 0; idx < 10; ++idx) {
			if (baLevelPlayed[idx + 20] > 0 && baLevelPlayed[idx + 20] < 100)
				doneLevels++;
		}
		// Flag 3 opens 23–25 at three finished levels and 26–29 at six.
		for (int idx = 5; idx >= 3; --idx)
			baLevelLock[idx + 20] = doneLevels >= 3 ? 0 : (byte)1;
		for (int idx = 9; idx >= 6; --idx)
			baLevelLock[idx + 20] = doneLevels >= 6 ? 0 : (byte)1;
		//flag 4
		doneLevels = 0;
		for (int idx = 0; idx < 10; ++idx) {
			if (baLevelPlayed[idx + 30] > 0 && baLevelPlayed[idx + 30] < 100)
				doneLevels++;
		}
		// Flag 4 opens in steps: level 32 at two finished levels, 33–35 at three, 36 at six, 37 at
		// seven, and 38–39 at eight.
		baLevelLock[32] = doneLevels >= 2 ? 0 : (byte)1;
		for (int idx = 5; idx >= 3; --idx)
			baLevelLock[idx + 30] = doneLevels >= 3 ? 0 : (byte)1;
		baLevelLock[36] = doneLevels >= 6 ? 0 : (byte)1;
		baLevelLock[37] = doneLevels >= 7 ? 0 : (byte)1;
		for (int idx = 9; idx >= 8; --idx)
			baLevelLock[idx + 30] = doneLevels >= 8 ? 0 : (byte)1;
	}
	
	/**
	 * Stats are saved first, while the arrays that saveGameStats reads still exist. After this
	 * method the instance cannot play or save again.
	 */
	void destroy() {
		//save stats
		saveGame("STATS", true);
		
		//free
		figType = null;
		figState = null;
		figRes1 = null;
		figRes2 = null;
		figRes3 = null;
		figRes4 = null;
		figRes5 = null;
		figRes6 = null;
		figRes7 = null;
		figRes8 = null;
		
		iaLevelScore = null;
		iaLevelBonus = null;
		iaLevelTime = null;
		iaLevelPerls = null;
		baLevelLock = null;
		baLevelMedal = null;
		baLevelPlayed = null;
		baAchievements = null;
		
		player = null;
		
		perls.destroy();
		perls = null;
		
		System.gc();        
	}
	
	//Increase popped bubbles counter
	void incPoppedBubbles(int amount) {
		// Arcade adds one to both the run counter and the lifetime counter on each call, whatever
		// amount is. Story mode adds amount to the current level's perl count.
		if (bArcadeMode) {
			lArcadeBubbles++;
			lArcadeTotalBubbles++;
		}
		else
			iaLevelPerls[iLevelNum] += amount;
	}
	
	/**
	 * Writes the STATS record in a fixed order that loadGameStats reads back field for field.
	 * First come 41 bytes of header values, then 19 bytes per level for all 40 levels from index
	 * 39 down, then the 12 achievement bytes from index 11 down: 813 bytes in all. Any field added
	 * here must be added to loadGameStats at the same position.
	 */
	void saveGameStats(DataOutputStream os) {
		try {
			os.writeLong(lArcadeTotalTime);
			os.writeLong(lArcadeTotalBubbles);
			os.writeInt(iArcadePlayedTimes);
			os.writeInt(iArcadeTopScore);
			//story mode
			os.writeLong(lStoryTotalTime);
			os.writeBoolean(bStoryCompleted);
			os.writeInt(iSelectedFlag);
			os.writeInt(iSelectedLevel);
			for (int idx = iaLevelScore.length - 1; idx >= 0; --idx) {
				System.out.println(idx + " : " + iaLevelScore[idx]);
				os.writeInt(iaLevelScore[idx]);
				os.writeInt(iaLevelBonus[idx]);
				os.writeInt(iaLevelTime[idx]);
				os.writeInt(iaLevelPerls[idx]);
				os.writeByte(baLevelLock[idx]);
				os.writeByte(baLevelMedal[idx]);
				os.writeByte(baLevelPlayed[idx]);
			}
			for (int idx = baAchievements.length - 1; idx >= 0; --idx)
				os.writeByte(baAchievements[idx]);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Writes the arcade board: five timer ints, then 25 bytes per slot for all 25 slots (625
	 * bytes), then six more ints, then the perls and player data. 669 bytes come before
	 * perls.save. loadGameArcade reads the same sequence.
	 */
	void saveGameArcade(DataOutputStream os) {
		try {
			os.writeInt(iLevelNum);
			os.writeInt(iLevelTimer);
			os.writeInt(iTimeToActionInit);
			os.writeInt(iTimeToAction); //timer
			os.writeInt(iTimeToActionDelay); //timer
			for (int i = 0; i < 25; i++) {
				os.writeInt(figType[i]);
				os.writeByte(figState[i]);
				os.writeByte(figRes1[i]);
				os.writeByte(figRes2[i]);
				os.writeByte(figRes3[i]);
				os.writeByte(figRes4[i]);
				os.writeInt(figRes5[i]);
				os.writeInt(figRes6[i]);
				os.writeInt(figRes7[i]);
				os.writeInt(figRes8[i]);
			}
			os.writeInt(idx_star);
			os.writeInt(idx_hedgegog);
			os.writeInt(idx_octopus);
			os.writeInt(idx_fish);
			os.writeInt(iLastPerlsTop);
			os.writeInt(iShrimpHits);
			//board
			perls.save(os);
			player.save(os);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Reads what saveGameArcade wrote back into the existing figure arrays, so createObjects must
	 * already have run. Any failure, such as a record that ends early, calls resetStats. That
	 * wipes both story and arcade progress and saves the empty STATS.
	 */
	void loadGameArcade(DataInputStream is) {
		try {
			iLevelNum = is.readInt();
			iLevelTimer = is.readInt();
			iTimeToActionInit = is.readInt();
			iTimeToAction = is.readInt(); //timer
			iTimeToActionDelay = is.readInt(); //timer
			for (int i = 0; i < 25; i++) {
				figType[i] = is.readInt();
				figState[i] = is.readByte();
				figRes1[i] = is.readByte();
				figRes2[i] = is.readByte();
				figRes3[i] = is.readByte();
				figRes4[i] = is.readByte();
				figRes5[i] = is.readInt();
				figRes6[i] = is.readInt();
				figRes7[i] = is.readInt();
				figRes8[i] = is.readInt();
			}
			idx_star = is.readInt();
			idx_hedgegog = is.readInt();
			idx_octopus = is.readInt();
			idx_fish = is.readInt();
			iLastPerlsTop = is.readInt();
			iShrimpHits = is.readInt();
			//board
			perls.load(is);
			player.load(is);
		} catch (Throwable e) {
			resetStats();
		}
	}
	
	/**
	 * Mirror of saveGameStats. If reading fails partway, the fields already read are kept only
	 * until resetStats overwrites all of them with the reset values.
	 */
	void loadGameStats(DataInputStream is) {
		try {
			lArcadeTotalTime = is.readLong();
			lArcadeTotalBubbles = is.readLong();
			iArcadePlayedTimes = is.readInt();
			iArcadeTopScore = is.readInt();
			//story mode
			lStoryTotalTime = is.readLong();
			bStoryCompleted = is.readBoolean();
			iSelectedFlag = is.readInt();
			iSelectedLevel = is.readInt();
			for (int idx = iaLevelScore.length - 1; idx >= 0; --idx) {
				iaLevelScore[idx] = is.readInt();
				iaLevelBonus[idx] = is.readInt();
				iaLevelTime[idx] = is.readInt();
				iaLevelPerls[idx] = is.readInt();
				baLevelLock[idx] = is.readByte();
				baLevelMedal[idx] = is.readByte();
				baLevelPlayed[idx] = is.readByte();
			}
			for (int idx = baAchievements.length - 1; idx >= 0; --idx)
				baAchievements[idx] = is.readByte();
		} catch (Throwable e) {
			resetStats();
		}
	}
	
	/**
	 * Replaces the named store with one holding a single record. When stats is true it writes
	 * saveGameStats, otherwise saveGameArcade. Deleting the old store first is what lets loadGame
	 * read just the first record id. If an RMS call fails, the store is deleted again.
	 */
	public void saveGame(String save_name, boolean stats) {
		// A store of its own, so a save nested in loadGame leaves the store being loaded alone.
		RecordStore rsobj_loadsave = null;
		deleteSavedGame(save_name);
		try {
			rsobj_loadsave = RecordStore.openRecordStore(save_name, true);
			ByteArrayOutputStream outbstream = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(outbstream);
			if (stats)
				saveGameStats(os);
			else
				saveGameArcade(os);
			rsobj_loadsave.addRecord(outbstream.toByteArray(), 0, outbstream.toByteArray().length);
			rsobj_loadsave.closeRecordStore();
		} catch (Exception ignored) {
			deleteSavedGame(save_name);
		} finally {
			// This close covers the failure path. On success the store was already closed in the
			// try block, and any exception from closing it a second time is ignored.
			if (rsobj_loadsave != null)
				try {
					rsobj_loadsave.closeRecordStore();
				} catch (Exception ignored) {
				}
		}
	}
	
	/**
	 * Deleting a store that does not exist throws, and that is ignored here. saveGame relies on
	 * this when it clears the name before writing.
	 */
	public static void deleteSavedGame(String record_name) {
		try {
			RecordStore.deleteRecordStore(record_name);
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * Opens the store without creating it. The loader for the record kind then reads the first
	 * record. Decoding errors are handled inside loadGameStats and loadGameArcade, so this
	 * method's catch only sees record-store failures.
	 */
	public boolean loadGame(String save_name, boolean stats) {
		boolean result = false;
		try {
			//open an existing recordStore
			rsobj_loadsave = RecordStore.openRecordStore(save_name, false);
			
			// saveGame recreates the store with one record each time, so the first enumerated id
			// is that record.
			RecordEnumeration enum_records = rsobj_loadsave.enumerateRecords(null, null, false);
			int recId = enum_records.nextRecordId();
			
			//read the record
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(rsobj_loadsave.getRecord(recId)));
			if (stats)
				loadGameStats(is);
			else
				loadGameArcade(is);
			
			//close the recordStore
			rsobj_loadsave.closeRecordStore();
		} catch (Exception e) {
			// A missing store lands here, which is how the first start gets default stats written.
			// This also happens when stats is false, so a missing arcade save resets the STATS
			// data too.
			resetStats();
		} finally {
			if (rsobj_loadsave != null)
				try {
					rsobj_loadsave.closeRecordStore();
				} catch (Exception ignored) {
				}
			// The field is cleared so that a later load starts with no stale store.
			rsobj_loadsave = null;
			System.gc();        
		}
		
		return result;
	}
		
	//Return score of trophy
	int getTrophyScore(int i) {
		// Fixed trophy points for achievement indexes 0 to 11, summing to 4050 over all twelve.
		// Any other index gives 0.
		switch (i) {
			case 0: return 100;
			case 1: return 500;
			case 2: return 100;
			case 3: return 200;
			case 4: return 100;
			case 5: return 200;
			case 6: return 500;
			case 7: return 100;
			case 8: return 250;
			case 9: return 500;
			case 10: return 500;
			case 11: return 1000;
			default: return 0;
		}
	}

	//Calculate global score
	int totalScore() {
		// Sums the 40 stored level scores. Trophy points are added only once bStoryCompleted is
		// set, for each index below M.canvas.iaRadiusTrophies.length whose achievement byte is 1.
		// Example: achievements 0, 1 and 11 add 100 + 500 + 1000 = 1600.
		int total = 0;
		for (int idx = 39; idx >= 0; --idx)
			total += iaLevelScore[idx];
		//bonus
		if (bStoryCompleted) {
			int max = M.canvas.iaRadiusTrophies.length;
			for (int idx = 0; idx < max; ++idx) {
				if (baAchievements[idx] == 1)
					total += getTrophyScore(idx);
			}
		}
		return total;
	}
	//Calculate global time
	int totalTime() {
		// Adds all 40 stored times in ms, including the -1 that resetStory puts into every level.
		int total = 0;
		for (int idx = 39; idx >= 0; --idx)
			total += iaLevelTime[idx];
		return total;
	}
	//Calculate total perls
	int totalPerls() {
		int total = 0;
		for (int idx = 39; idx >= 0; --idx)
			total += iaLevelPerls[idx];
		return total;
	}
	//Return count of levels with given medal
	int getMedals(int count) {
		// count is a medal code: 0, 1 or 2 from getMedal, or -1 for none. The result is how many
		// levels hold that code.
		int total = 0;
		for (int idx = 39; idx >= 0; --idx) {
			if (baLevelMedal[idx] == count)
				total++;
		}
		return total;
	}
	//Return number of finished levels
	int getFinishedLevels() {
		int total = 0;
		for (int idx = 39; idx >= 0; --idx) {
			if (baLevelPlayed[idx] > 0 && baLevelPlayed[idx] < 100)
				total++;
		}
		return total;
	}
	//Return completition in percents
	int getCompletition() {
		// Percentage of the 40 levels with a score above zero, each worth 2.5. Integer division
		// rounds down, so 13 levels give 130 / 4 = 32.
		int total = 0;
		for (int idx = 39; idx >= 0; --idx) {
			if (iaLevelScore[idx] > 0)
				total++;
		}
		return total * 10 / 4;
	}

	/**
	 * Grants an achievement only in story mode and only once. It marks the achievement, saves
	 * STATS at once, and passes the index and title to M.canvas for display. It returns true only
	 * on that first grant.
	 */
	boolean testAchievement(int iAchievementIdx) {
		if (bArcadeMode)
			return false;
		if (baAchievements[iAchievementIdx] != 1) {
			baAchievements[iAchievementIdx] = 1;
			//save
			saveGame("STATS", true);
			//Information
			M.canvas.iAchievementDelay = 1000;
			M.canvas.iAchievementIdx = iAchievementIdx;
			M.canvas.sAchievementTitle = Texts.getString("34");
			return true; //get new achievement
		}
		return false;
	}
	
	//initialize level
	void init() {
		// Clears the arcade run counter and the action cycle length. perls.init runs before
		// reset(), which then resets the perls and the player again.
		lArcadeBubbles = 0;
		iTimeToActionInit = 0;
		perls.init();
		reset();
	}
	
	//set init level parameters
	void reset() {
		// Resets perls and player, then caches the perl width (a width of 20 gives a half of 10).
		// It clears score labels and particles and asks for a full status-bar redraw.
		perls.reset();
		player.reset();
		
		//sizes
		iPerlWidth = Resources.sprPerlsWidth;
		iPerlWidth2 = Resources.sprPerlsWidth / 2;

		//screen
		M.canvas.resetScoreLabels();
		M.canvas.resetParticles();
		
		bRefreshStatusBar = true;
	}
	
	//Initialize time for level
	void initTime() {
		// Arcade counts up from 0 and gets its first action delay from getTimeToAction. Story sets
		// the clock per level: levels 10–13 and the default count up from 0, and the listed levels
		// count down from 30 s, 60 s, 90 s, 3 min or 4 min. The default branch sets no action
		// time, so iTimeToActionInit keeps the 1000 set below.
		if (bArcadeMode) {
			iLevelTimer = 0;
			setTimeToAction(getTimeToAction());
			return;
		}
		
		iTimeToActionInit = 1000;
		switch (iLevelNum) {
			case 3:
			case 4:
				iLevelTimer = 1000 * 60; //60s
				setTimeToAction(getTimeToAction());
				break;
			case 5:
			case 6:
			case 7:
				iLevelTimer = 1000 * 90; //90s
				setTimeToAction(getTimeToAction());
				break;
			
			case 10:
			case 11:
			case 12:
			case 13:
				iLevelTimer = 0;
				setTimeToAction(getTimeToAction());
				break;
			
			case 20:
			case 21:
			case 22:
				iLevelTimer = 1000 * 60; //60s
				setTimeToAction(getTimeToAction());
				break;
			
			case 23:
			case 24:
			case 36:
				iLevelTimer = 1000 * 30; //30s
				setTimeToAction(getTimeToAction());
				break;
			
			case 38:
				iLevelTimer = 1000 * 60 * 3; //3min
				setTimeToAction(1000 * 5); //5s
				break;
			case 39:
				iLevelTimer = 1000 * 60 * 4; //4min
				setTimeToAction(1000 * 7); //7s
				break;

			//Default
			default:
				iLevelTimer = 0;
				break;
		}
	}

	//Add figures depending on iLevelNum
	void initFigures() {
		// Rebuilds the slots for iLevelNum. Every level gets the star and the octopus first.
		// Levels 23 and 24 add lanes of swimming fish, level 24 also adds hedgehogs, and level 25
		// adds four circling hedgehogs. The return value of Common.addIntToArray is used as the
		// slot index the next lines fill.
		Common.resetIntsArray(figType);
		// Common.FREE is the "no special fish" marker that addPerlRowOnTop replaces.
		idx_fish = Common.FREE;
		idx_star = Common.addIntToArray(figType, 4);
		idx_octopus = Common.addIntToArray(figType, 2);
		figRes6[idx_star] = 0;
		figRes1[idx_star] = 0;
		figState[idx_star] = 0; //waiting for next perl
		figState[idx_octopus] = 0;
		figRes1[idx_octopus] = 0;
		
		// Fish are spaced by step units within the -100 to 100 offset range. Example: a blue fish
		// 40 pixels wide gives fishWidth 48, fishCount 480 / 48 = 10 and step 200 / 10 = 20. i
		// then runs -100, -80 … 80, so level 23 gets ten blue and ten red fish.
		if (iLevelNum > 22 && iLevelNum < 25) {
			int fishWidth = Resources.sprFishBlueWidth + Resources.sprFishBlueWidth / 5;
			int fishCount = 480 / fishWidth;
			int step = 200 / fishCount;
			int stepFish2 = step / 2;
			for (int i = -100; i < 100; i += step) {
				int idx1 = Common.addIntToArray(figType, 16); //blue fish
				// i stays between -100 and 99, so the cast to byte keeps its value.
				figRes2[idx1] = (byte)i;
				figRes5[idx1] = 10;
				figRes7[idx1] = 2; //step
				figRes1[idx1] = 0; //no jump
				
				int idx2 = Common.addIntToArray(figType, 17); //red fish
				figRes2[idx2] = (byte)i;
				// The red lane sits one and a half blue-fish heights lower and moves at half the
				// blue step.
				figRes5[idx2] = 10 + Resources.sprFishBlueHeight * 3/2;
				figRes7[idx2] = 1; //step
				figRes1[idx2] = 0; //no jump

				if (iLevelNum == 24) {
					int idx3 = Common.addIntToArray(figType, 13); //hed
					figRes1[idx3] = 0; //no jump
					figRes2[idx3] = (byte)i;
					figRes5[idx3] = 10 + Resources.sprFishBlueHeight * 4;
					figRes7[idx3] = -1; //step
				}
			}
		}
		
		if (iLevelNum == 25) {
			// Four hedgehogs 90 degrees apart. Their position comes from the angle in figRes6
			// alone.
			for (int angle = 0; angle < 360; angle += 90) {
				int idx3 = Common.addIntToArray(figType, 23); //hed
				figRes2[idx3] = (byte)angle; //box offset
				figRes6[idx3] = angle; //angle, changes next
				figRes7[idx3] = 1; //step
				figRes1[idx3] = 0; //no jump
			}
		}
	}
	
	/**
	 * Flags 0 to 3 pick the status-bar colours and background image. Any other value keeps the
	 * previous ones.
	 */
	void prepareBackround(int iFlagNum) {
		switch (iFlagNum) {
			case 0:
				iStatusColor1 = 0x97DB04;
				iStatusColor2 = 0x8FB500;
				iStatusColor3 = 0x598200;
				iStatusColor4 = 0xFEFBFB;
				Resources.loadBackgroundImage("/b1.png");
				break;
			case 1:
				iStatusColor1 = 0xFCDB24;
				iStatusColor2 = 0xFCB324;
				iStatusColor3 = 0xE08E19;
				iStatusColor4 = 0xFCFAFA;
				Resources.loadBackgroundImage("/b2.png");
				break;
			case 2:
				iStatusColor1 = 0xFC798E;
				iStatusColor2 = 0xE65A71;
				iStatusColor3 = 0xCC5064;
				iStatusColor4 = 0xFCFAFA;
				Resources.loadBackgroundImage("/b3.png");
				break;
			case 3:
				iStatusColor1 = 0xFC8353;
				iStatusColor2 = 0xF85F33;
				iStatusColor3 = 0xCF3F17;
				iStatusColor4 = 0xFCFAFA;
				Resources.loadBackgroundImage("/b4.png");
				break;
		}
	}

	//Only for story mode
	void prepareLevel() {
		// Example: flag 2, level 3 gives level 23. perls.prepareLevel must run before initTime,
		// because getTimeToAction reads the perls level type and rows, and setTimeToAction copies
		// perls.iTop. The stored score, bonus, time and medal for this level are cleared below, so
		// starting a level drops its previous record.
		iLevelNum = iSelectedFlag * 10 + iSelectedLevel;
		iShrimpHits = 0;
		bFinaleNextRow = false;
		
		prepareBackround(iLevelNum / 10);
		perls.prepareLevel(iLevelNum);
		initTime();
		initFigures();
		
		//Screen init
		M.canvas.resetScoreLabels();
		M.canvas.resetCongratLabels();
		//Reset all scores
		iaLevelScore[iLevelNum] = 0;
		iaLevelBonus[iLevelNum] = 0;
		iaLevelTime[iLevelNum] = 0;
		iaLevelPerls[iLevelNum] = 0;
		baLevelMedal[iLevelNum] = -1; //none
	}
	
	//Prepare level for arcade
	void prepareArcade() {
		// Arcade starts at level 0 with a quota of 50 perls and the first flag's background.
		// Progress arrays are not touched.
		iLevelNum = 0;
		iShrimpHits = 0;
		bFinaleNextRow = false;
		iArcadePerlsLeft = 50; //how much perls shoot for new level
		iArcadeLevel = 0;
		
		prepareBackround(0);
		perls.prepareArcade();
		initTime();
		initFigures();

		//Screen init
		M.canvas.resetScoreLabels();
		M.canvas.resetCongratLabels();
	}

	//Return time to form new row of perls
	int getTimeToAction() {
		// In arcade, fewer perls left than iAvailableCols full lines, with room above, returns 100
		// ms for a fast refill. Otherwise the delay drops 300 per ten levels and 150 per level
		// within them. Example: level 12 gives 2 + 13 / 2 = 8 columns, a gap of max(2, 4 - 13 / 5)
		// = 2, and a normal delay of 15000 - 300 - 300 = 14400.
		if (bArcadeMode) {
			int iAvailableCols = 2 + (iLevelNum + 1) / 2;
			int iRowsGap = 4 - (iLevelNum + 1) / 5;
			if (iRowsGap < 2) iRowsGap = 2;
			
			if (perls.iPerlsLeft < iAvailableCols * perls.iPerlsInLine && perls.getLastRowForAdd() < perls.iTotalLines - iRowsGap)
				return 100;
			
			return 15000 - iLevelNum / 10 * 300 - iLevelNum % 10 * 150;
		}
		
		// The anchor level type overrides the per-level table below.
		if (perls.iLevelType == Perls.LEVEL_TYPE_ANCHOR)
			return 1000 * 18;
		
		// Story delays per level. Levels 38 and 39 give 20 s after a failure. They give 200 ms
		// while the board is low and rows remain, and 12 s or 18 s otherwise. Example for 38 with
		// 12 lines of 8 perls: the fast path needs fewer than 12 / 6 × 5 × 8 = 80 perls left.
		switch (iLevelNum) {
			case 3:
				return 1000 * 10;
			case 4:
				return 1000 * 15;
			case 5:
			case 6:
				return 1000 * 25;
			
			case 10:
			case 11:
				return 1000 * 15;
			case 12:
			case 13:
				return 1000 * 25;
				
			case 38:
				if (perls.bFailed)
					return 1000 * 20;
				if (perls.getLastRowForAdd() < perls.iTotalLines - 3 && perls.iPerlsLeft < perls.iTotalLines / 6 * 5 * perls.iPerlsInLine)
					return 200;
				else
					return 1000 * 12;
			case 39:
				if (perls.bFailed)
					return 1000 * 20;
				if (perls.getLastRowForAdd() < perls.iTotalLines - 2 && perls.iPerlsLeft < perls.iTotalLines / 5 * 4 * perls.iPerlsInLine)
					return 200;
				else
					return 1000 * 18;
				
			default:
				return 1000 * 20;
		}
	}
	
	/**
	 * Starts a new action cycle. The countdown and its full length become equal, the current board
	 * top becomes the scroll base, and any freeze ends.
	 */
	void setTimeToAction(int iTimeToAction) {
		this.iTimeToAction = iTimeToAction;
		iTimeToActionInit = this.iTimeToAction;
		iLastPerlsTop = perls.iTop;
		iTimeToActionDelay = 0;
	}
	
	/**
	 * Gives time back without exceeding the cycle length. Example: 14000 + 3000 with a length of
	 * 15000 leaves 15000.
	 */
	void incTimeToAction(int iTime) {
		iTimeToAction += iTime;
		if (iTimeToAction > iTimeToActionInit)
			iTimeToAction = iTimeToActionInit;
	}
	
	/**
	 * Advances the figure state once per update. Slots holding Common.FREE are skipped.
	 */
	void updateFigures() {
		// Movement and board effects happen here, scanning slots from 24 down. Blink, ink, star
		// and swim animation counters are advanced in the paint methods instead.
		for (int idx = 24; idx >= 0; --idx) {
			if (figType[idx] == Common.FREE) continue;
			//common
			switch (figType[idx]) {
				case 2: //octopus
					// Addressed through idx_octopus. When the board turns dangerous, the octopus
					// inks once: it plays a sound and sets state 2 with a counter of 1000 that
					// paintFiguresBackground counts down. It returns to idle when the danger ends.
					if (perls.bDangerousState) {
						if (figState[idx_octopus] == 0) {
							C.sounds.playSound(1, 7, 10);
							figState[idx_octopus] = 2; //ink
							figRes5[idx_octopus] = 1000;
						}
					} else if (figState[idx_octopus] == 2) {
						figState[idx_octopus] = 0;
					}
					break;
				case 5: //shrimp
					// Offset 125 maps to x 300, past the screen, and frees the slot. Shrimp steps
					// are 1 or 3, so the byte peaks at 127.
					if (figRes2[idx] < 100 + 25) {
						figRes2[idx] += figRes7[idx]; //box offset
					} else {
						figType[idx] = Common.FREE;
					}
					break;
				case 6: //special blue fish
					// While the board has not failed, the fish adds perls in column figRes3 on
					// every update, twice on levels above 37. figRes3 is -1 until
					// paintFiguresForeground has drawn the fish.
					if (!perls.bFailed) {
						perls.addPerlOnTop(figRes3[idx]);
						//one more
						if (iLevelNum > 37)
							perls.addPerlOnTop(figRes3[idx]);
					}
					// At 3 per update the offset runs 0, 3 … 99, 102, so the fish leaves on the
					// 35th update. The board is then shaken with no score for shaken perls, and
					// clearing the slot lets addPerlRowOnTop send the next fish.
					if (figRes2[idx] < 100) {
						figRes2[idx] += 3; //box offset
					} else {
						perls.bNoScoreForShakenPerls = true; //for achievement
						perls.shakePerls();
						figType[idx] = Common.FREE;
						idx_fish = Common.FREE;
					}
					break;
				case 7: //special red fish
					if (!perls.bFailed) {
						perls.addPerlOnTop(figRes3[idx]);
						//one more
						if (iLevelNum > 37)
							perls.addPerlOnTop(figRes3[idx]);
					}
					if (figRes2[idx] < 100) {
						figRes2[idx] += 3; //box offset
					} else {
						perls.bNoScoreForShakenPerls = true; //for achievement
						perls.shakePerls();
						figType[idx] = Common.FREE;
						idx_fish = Common.FREE;
					}
					break;
				case 13: //hedgehog2
					// Level 24 hedgehogs step -1, moving toward -100, and wrap back to 100.
					if (figRes2[idx] > -100) {
						figRes2[idx] += figRes7[idx]; //step
					} else {
						figRes2[idx] = 100;
					}
					break;
				case 16: //blue fish
				case 17: //red fish
					// Swimming fish wrap from 100 back to -100 and keep looping until hit.
					if (figRes2[idx] < 100) {
						figRes2[idx] += figRes7[idx]; //step
					} else {
						figRes2[idx] = -100;
					}
					break;
				case 23: //hedgehog3
					// The angle in degrees grows by the step and wraps to 0 at 360.
					if (figRes6[idx] < 360) {
						figRes6[idx] += figRes7[idx]; //step
					} else {
						figRes6[idx] = 0;
					}
					break;
			}
		}
	}
	
	/**
	 * Draws the octopus and advances its counters, so blink, ink and idle animation run at paint
	 * rate. Idle makes figRes1 cycle from -14 to 14, giving frames |figRes1 / 5| of 0 to 2 and a
	 * bob of up to 2 pixels.
	 */
	void paintFiguresBackground(Graphics g) {
		Sprite sprSprite = null;
		for (int idx = 24; idx >= 0; --idx) {
			if (figType[idx] == Common.FREE) continue;
			//common
			switch (figType[idx]) {
				case 2: //octopus
					sprSprite = Resources.sprOct1;
					// Blink and ink count figRes5 down to 0 and then go back to idle. Their frames
					// are (n % 19) / 5, from 0 to 3, and (n % 14) / 5, from 0 to 2.
					if (figState[idx] == 1) { //blink
						sprSprite = Resources.sprOct2;
						sprSprite.setFrame(Math.abs((figRes5[idx] % 19) / 5));
						if (figRes5[idx] > 0)
							figRes5[idx]--;
						else
							figState[idx] = 0;
					} else if (figState[idx] == 2 && Resources.sprOct3 != null) { //ink
						sprSprite = Resources.sprOct3;
						sprSprite.setFrame(Math.abs((figRes5[idx] % 14) / 5));
						if (figRes5[idx] > 0)
							figRes5[idx]--;
						else
							figState[idx] = 0;
					} else {
						// Also reached in state 2 when sprOct3 is null. In that case the ink
						// counter is not lowered and the state stays until updateFigures ends it.
						sprSprite.setFrame(Math.abs(figRes1[idx] / 5));
						if (figRes1[idx] < 28 / 2)
							figRes1[idx]++;
						else
							figRes1[idx] = -28 / 2;
					}
					sprSprite.setPosition(41, 233 + Math.abs(figRes1[idx] / 5));
					sprSprite.paint(g);
					break;
			}
		}
	}
	
	/**
	 * Scans slots from 24 down and applies the score and effects of the first figure hit at posX,
	 * posY, returning its slot or -1. Fish and level-24 hedgehog boxes use the left edge figRes8
	 * saved by paintFiguresForeground, so a figure can only be hit where it was last drawn.
	 */
	int testFigureHit(int posX, int posY) {
		int idx, offsetX, offsetY;
		int iFigWidth, iFigHeight;
		for (idx = 24; idx >= 0; --idx) {
			if (figType[idx] == Common.FREE) continue;
			//common
			switch (figType[idx]) {
				case 5: //shrimp
					iFigWidth = Resources.sprShrimpWidth;
					iFigHeight = Resources.sprShrimpHeight;
					// Fixed-point map of the offset v from the -100..100 range to x in -240..240.
					// (v << 16) / 25600 is v × 2.56 in 1/256 units; that is multiplied by 240 << 8
					// and shifted back by 16. Example: v = 50 gives 3276800 / 25600 = 128, × 61440
					// = 7864320, and >> 16 = 120.
					offsetX = ((((figRes2[idx] << 8) << 8) / 25600 * (240 << 8)) >> 8) >> 8;
					int iTmpX = offsetX - iPerlWidth2;
					// Position relative to the shrimp sprite's left edge, which lies w minus three
					// quarters of a perl left of the mapped x. A hit needs half a perl of margin
					// inside both edges, and the same applies vertically from figRes5.
					offsetX = posX - (offsetX - (iFigWidth - iPerlWidth / 4 * 3));
					if (offsetX < iPerlWidth2 || offsetX > iFigWidth - iPerlWidth2) break;
					offsetY = posY - (figRes5[idx]);
					if (offsetY < iPerlWidth2 || offsetY > iFigHeight - iPerlWidth2) break;
					//------------- Shrimp hit detected --------------
					int iAddScore = 10 * 2; //pts for hit
					// A hit scores 20, or 40 if the shrimp still carried a perl. The shrimp loses
					// that perl here, so it is never placed. The hit also speeds the shrimp to 3
					// per update.
					if (figRes6[idx] != Perls.EMPTY_PERL) {
						//bubbles
						M.canvas.createBubbles(iTmpX, posY);
						M.canvas.createBubbles(iTmpX, posY);
						figRes6[idx] = Perls.EMPTY_PERL;
						//particle
						int idx2 = M.canvas.createParticle(iTmpX, posY, 0, 2 * 2, 1 * 0, 1, 0, 0);
						if (idx2 != -1) {
							M.canvas.partSprite[idx2] = Resources.sprPerls;
							M.canvas.partFrame[idx2] = 16;
							M.canvas.partLife[idx2] = 14;
						}
						//x2
						iAddScore *= 2;
					}
					//count hits
					if (++iShrimpHits == 5) { //achievement
						// Only the fifth hit in a level tries achievement 6, so later hits do not
						// repeat it.
						testAchievement(6);
					}
					//speed up
					figRes7[idx] = 3;
					C.sounds.playSound(1, 8, 10);
					player.incScore(iAddScore);
					M.canvas.createScoreLabel(posX, posY, iAddScore);
					return idx;
				case 6: //special blue fish
				case 7: //special red fish
				case 13: //hedgehog2
				case 16: //blue fish
				case 17: //red fish
					//fish or hedgehog
					boolean bBlue = figType[idx] == 6 || figType[idx] == 16;
					offsetY = figRes5[idx]; //default height
					if (figType[idx] == 13) {
						offsetY += Math.abs(figRes1[idx] / 3); //hedgegog jump
					}
					//find height and width of figure
					iFigHeight = Resources.sprFishBlueHeight;
					iFigWidth = Resources.sprFishBlueWidth;
					if (figType[idx] == 13) {
						iFigWidth = Resources.sprHed1Width;
						iFigHeight = Resources.sprHed1Height;
					}
					// A hit needs posY within half a perl of the figure's vertical centre and posX
					// within half its width of the centre taken from figRes8.
					offsetY = posY - (offsetY + iFigHeight / 2);
					if (offsetY > iPerlWidth2 || offsetY < -iPerlWidth2) break;
					offsetX = posX - (figRes8[idx] + iFigWidth / 2);
					if (offsetX > iFigWidth / 2 || offsetX < -iFigWidth / 2) break;
					//------------- Fish hit detected --------------
					M.canvas.createBubbles(posX, posY);
					// The level-24 hedgehog costs 5 points and stays. Fish are destroyed below.
					if (figType[idx] == 13) { //hedgegog
						M.canvas.vibrate(60);
						player.incScore(-5);
						M.canvas.createScoreLabel(posX, posY, -5);
					} else {
						incPoppedBubbles(1);
						//Vibrate
						M.canvas.vibrate(30);
						//Increase multiplier
						perls.incMultiplier();
						//Destroy fish
						for (int i = 0; i < iFigWidth; i += 4)
							M.canvas.createBubbles(posX + i, posY + Common.getRandomInt(4));
						//add score
						iAddScore = 2;
						// Base score is 2 for red and 5 for blue, shown as multiplier × base and
						// then multiplied. Example: a blue fish at multiplier 3 adds 15.
						if (figType[idx] == 6 || figType[idx] == 16) { //blue fish
							iAddScore = 5;
						}
						if (perls.iMultiplierVal > 1) {
							M.canvas.createScoreLabel(posX, posY, perls.iMultiplierVal, iAddScore);
						} else {
							M.canvas.createScoreLabel(posX, posY, iAddScore);
						}
						iAddScore *= perls.iMultiplierVal;
						player.incScore(iAddScore);
						//game
						figType[idx] = Common.FREE;
						//find remaining fish
						offsetX = 0;
						// offsetX is reused as a counter. The scan stops at the first swimming
						// fish (16 or 17), and achievement 10 is tried only when none is left.
						for (int i = figType.length - 1; i >= 0; --i) {
							if (offsetX > 0) break;
							if (figType[i] == Common.FREE) continue;
							if (figType[i] == 17 || figType[i] == 16) //check for remaining fish
								offsetX++;
						}
						//Achievement only if no more fish
						if (offsetX == 0)
							testAchievement(10);
					}
					return idx;
				case 23: //hedgehog3
					iFigWidth = Resources.sprHed1Width;
					iFigHeight = Resources.sprHed1Height;
					// Uses the same formula as the type-23 drawing code, so the hit box matches
					// the drawn hedgehog. The box check then works like the shrimp's, with half a
					// perl of margin.
					offsetX = 120 + ((Common.COS(figRes6[idx]) * ((240 - Resources.sprHed1Width) / 2)) >> 8) - Resources.sprHed1Width / 2;
					offsetY = ((Common.SIN(figRes6[idx]) * 120) >> 8);
					offsetX = posX - offsetX;
					if (offsetX < iPerlWidth2 || offsetX > iFigWidth - iPerlWidth2) break;
					offsetY = posY - offsetY;
					if (offsetY < iPerlWidth2 || offsetY > iFigHeight - iPerlWidth2) break;
					//hedgehog: hit detected
					M.canvas.createBubbles(posX, posY);
					player.incScore(-5);
					M.canvas.createScoreLabel(posX, posY, -5);
					M.canvas.vibrate(60);
					return idx;
				default:
					break;
			}
		}
		return -1;
	}
	
	/**
	 * Draws star, shrimp, fish and hedgehogs in slot order and advances the state that depends on
	 * drawing. This covers the star's reload animation, the shrimp's perl drop, and the fish
	 * columns and left edges that updateFigures and testFigureHit use.
	 */
	void paintFiguresForeground(Graphics g) {
		Sprite sprSprite = null;
		Sprite sprSprite2 = null;
		int offsetX, offsetY;
		for (int idx = 24; idx >= 0; --idx) {
			if (figType[idx] == Common.FREE) continue;
			//common
			switch (figType[idx]) {
				case 4: //star
					// figRes1 runs from 0 to 11, giving star frames 0 to 5. Each frame has its own
					// next-perl offset in the switch below.
					int iStarFrame = figRes1[idx] / 2;
					int iStarX = 240 - Resources.sprStar1Width;
					int iStarY = C.HEIGHT_REAL - Resources.sprStar1Height + 20;
					
					sprSprite = Resources.sprStar1;
					sprSprite.setPosition(iStarX, iStarY);
					sprSprite.setFrame(iStarFrame);
					sprSprite.paint(g);
					
					//next perl
					int iNextPerlX, iNextPerlY;
					
					perls.updatePreparedPerl();

					//Paint next perl
					sprSprite = Resources.sprPerls;
					// Prepared perl values from 600 to 699, 700 to 799 and 800 to 899 get an
					// overlay. The first draws an animated sprPtr frame (lRunCounter % 12 / 4, so
					// 0 to 2); the other two draw perl frame 14 or 12 on top.
					boolean bBigGems = perls.iPreparedPerl >= 600 && perls.iPreparedPerl < 700;
					boolean bBigMagnet = perls.iPreparedPerl >= 700 && perls.iPreparedPerl < 800;
					boolean bBigFire = perls.iPreparedPerl >= 800 && perls.iPreparedPerl < 900;
					
					sprSprite.setFrame(perls.getPerlVal(perls.iPreparedPerl));
					// States 0 and 3 keep the perl on the star. State 3 comes from nextPerl:
					// figRes1 counts from 0 to 11 while bubbles rise, then the star moves to state
					// 4.
					if (figState[idx] == 0 || figState[idx] == 3) {
						iNextPerlX = iStarX;
						iNextPerlY = iStarY;
						switch (iStarFrame) {
							case 0: iNextPerlX += 54; iNextPerlY -= 9; break;
							case 1: iNextPerlX += 54; iNextPerlY -= 9; break;
							case 2: iNextPerlX += 32 + 6; iNextPerlY += 3; break;
							case 3: iNextPerlX += 21 + 4; iNextPerlY += 16 + 4; break;
							case 4: iNextPerlX += 14 + 4; iNextPerlY += 29 + 4; break;
							case 5: iNextPerlX += 2; iNextPerlY += 35 + 4; break;
						}
						sprSprite.setPosition(iNextPerlX, iNextPerlY);
						sprSprite.paint(g);
						
						if (bBigGems) {
							sprSprite2 = Resources.sprPtr;
							sprSprite2.setPosition(iNextPerlX, iNextPerlY);
							sprSprite2.setFrame(Math.abs((int)(M.canvas.lRunCounter % (3 * 4)) / 4));
							sprSprite2.paint(g);
						}
						
						if (bBigMagnet) {
							sprSprite.setFrame(14);
							sprSprite.paint(g);
						}

						if (bBigFire) {
							sprSprite.setFrame(12);
							sprSprite.paint(g);
						}

						//new perl is waiting to be thrown
						if (figState[idx] == 3) {
							M.canvas.createBubbles(iNextPerlX + iPerlWidth2, iNextPerlY + iPerlWidth2);
							if (figRes1[idx] < 5 * 11 / 5) {
								figRes1[idx]++;
							} else {
								figState[idx] = 4; //return to base
							}
						}
					} else if (figState[idx] == 4) { //return to base
						// The perl travels an arc around (170, 249) with radii 67 and 45, starting
						// at 105 degrees and moving 20 per paint. It is drawn at 105, 125, 145,
						// 165 and 185. At 185 the star resets and the player gets the prepared
						// perl before perls.prepareNextPerl replaces it.
						iNextPerlX = 170 + (Common.COS(figRes6[idx]) * 67 >> 8);
						iNextPerlY = 249 + (Common.SIN(figRes6[idx]) * 45 >> 8);
						sprSprite.setPosition(iNextPerlX, iNextPerlY);
						sprSprite.paint(g);
						
						M.canvas.createBubbles(iNextPerlX + iPerlWidth2, iNextPerlY + iPerlWidth2);
						if (figRes6[idx] < 90 + 90) {
							figRes6[idx] += 20;
						} else {
							figRes1[idx] = 0;
							figState[idx] = 0; //ready to throw new
							player.initPerl(perls.iPreparedPerl);
							perls.prepareNextPerl();
						}
					}
					break;
				case 5: //shrimp
					// Same offset-to-x map as testFigureHit; an offset of 50 gives x 120.
					offsetX = ((((figRes2[idx] << 8) << 8) / 25600 * (240 << 8)) >> 8) >> 8;
					// When the shrimp reaches its target column it drops the perl one row below
					// figRes4, if that cell is free. Perls.EMPTY_PERL marks the perl as delivered.
					if ((offsetX - (perls.iLeft - iPerlWidth2)) / iPerlWidth == figRes3[idx]) {
						//collide with shrimp
						if (figRes6[idx] != Perls.EMPTY_PERL) {
							g.setColor(0xff0000);
							//find cell
							if (perls.canAddPerl(figRes4[idx] + 1, figRes3[idx])) {
								perls.addPerl(figRes4[idx] + 1, figRes3[idx], figRes6[idx]);
								figRes6[idx] = Perls.EMPTY_PERL;
							}
						}
					}
					// figRes1 cycles from -7 to 7, giving frames |figRes1 / 2| of 0 to 3. Bubbles
					// trail on every fourth offset.
					Sprite sprShrimp = Resources.sprShrimp;
					sprShrimp.setFrame(Math.abs(figRes1[idx] / 2));
					sprShrimp.setPosition(offsetX - Resources.sprShrimpWidth + iPerlWidth / 4 * 3, figRes5[idx]);
					sprShrimp.paint(g);
					if ((figRes2[idx]) % 4 == 0) M.canvas.createBubbles(offsetX - Resources.sprShrimpWidth / 2, figRes5[idx] + 30);
					//perl in the mouth of shrimp
					if (figRes6[idx] != Perls.EMPTY_PERL) {
						sprSprite = Resources.sprPerls;
						sprSprite.setFrame(figRes6[idx]);
						sprSprite.setPosition(offsetX - iPerlWidth2, figRes5[idx]);
						sprSprite.paint(g);
					}
					//animation
					if (figRes1[idx] < 7)
						figRes1[idx]++;
					else
						figRes1[idx] = -7;
					break;
				case 6: //special blue fish
				case 7: //special red fish
				case 13: //hedgehog2
				case 16: //blue fish
				case 17: //red fish
					//fish or hedgehog
					boolean bBlue = figType[idx] == 6 || figType[idx] == 16;
					//calculate position
					offsetX = ((((figRes2[idx] << 8) << 8) / 25600 * (240 << 8)) >> 8) >> 8;
					offsetY = figRes5[idx]; //default height
					// Blue fish mirror the mapped x as 240 - x, so they move the opposite way to
					// red fish at the same offset.
					if (bBlue) offsetX = 240 - offsetX;
					//find first cell where fish is
					int iFirstX = perls.iLeft - iPerlWidth2;
					// Column under the fish, counted from half a perl left of perls.iLeft.
					// Example: x 120, iLeft 20 and width 20 give (120 - 10) / 20 = 5.
					// updateFigures adds perls in this column for the row-adding fish.
					figRes3[idx] = (byte)((offsetX - iFirstX) / iPerlWidth);
					if (figType[idx] == 13) {
						sprSprite = Resources.sprHed1;
						sprSprite.setFrame(0);
						offsetY += Math.abs(figRes1[idx] / 3); //hedgegog jump
					} else {
						sprSprite = bBlue ? Resources.sprFishBlue : Resources.sprFishRed;
						sprSprite.setFrame(Math.abs(figRes1[idx] / 3));
					}
					//find left edge of fish
					offsetX -= bBlue ? Resources.sprFishBlueWidth : 0;
					//save position for hit function
					figRes8[idx] = offsetX;
					//paint fish
					sprSprite.setPosition(offsetX, offsetY);
					sprSprite.paint(g);
					//animation
					if (figRes1[idx] < 15 / 3)
						figRes1[idx]++;
					else
						figRes1[idx] = -(15 / 3);
					break;
				case 23: //hedgehog3
					sprSprite = Resources.sprHed1;
					offsetX = 120 + ((Common.COS(figRes6[idx]) * ((240 - Resources.sprHed1Width) / 2)) >> 8) - Resources.sprHed1Width / 2;
					offsetY = ((Common.SIN(figRes6[idx]) * 120) >> 8);
					sprSprite.setPosition(offsetX, offsetY);
					sprSprite.paint(g);
					break;
				default:
					break;
			}
		}
	}
	
	//Return stats item to show (0: perls, 1: time (default), 2: perls)
	int statItemToShow(int levelIdx) {
		// Picks the second stats row for a level. 0 shows the perls count under one label and 2
		// under another. All other levels return 1, which shows the time.
		switch (levelIdx) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 36:
			case 38:
			case 39:
				return 0; //perls

			case 23:
			case 24:
				return 2; //perls
		}
		return 1; //time
	}
	
	//Return true if level is completed
	boolean objectiveCompleted() {
		// Arcade never completes here; it ends only by failure. Levels that clear the board also
		// wait until no score label is active and the board has not failed.
		if (bArcadeMode)
			return false;
		switch (iLevelNum) {
			case 0:
			case 1:
			case 2:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 37:
				return perls.iActivePerlsCount == 0 && perls.iStackedPerlsCount == 0 && M.canvas.iActiveScoreLabels == 0 && perls.bFailed == false;
				
			//time out
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 36:
			case 38:
			case 39:
				return iLevelTimer <= 0;
				
			//no fish or time out
			case 23:
			// Completes on time-out or when no swimming fish (16 or 17) is left. The loop returns
			// as soon as it counts one fish, and then iCount == 0 is false, so only the timer can
			// end the level.
			case 24:
				{
					int idx, iCount = 0;
					for (idx = figType.length - 1; idx >= 0; --idx) {
						if (iCount > 0) return iLevelTimer <= 0 || iCount == 0;
						if (figType[idx] == Common.FREE) continue;
						if (figType[idx] == 17 || figType[idx] == 16) //check for remaining fish
							iCount++;
					}
					return iLevelTimer <= 0 || iCount == 0;
				}
				
			case 33:
			case 34:
			case 35:
				// Chain levels finish when their chain perls and stacked perls are gone and no
				// score label is active.
				return perls.iZumaPerlsCount == 0 && perls.iStackedPerlsCount == 0 && M.canvas.iActiveScoreLabels == 0;
		}
		
		return false;
	}
	
	/**
	 * A failed board is reported only once every particle has gone, so falling perls finish before
	 * update switches screens.
	 */
	boolean objectiveFailed() {
		if (perls.bFailed)
			return M.canvas.activeParticles() == 0; //wait for perls to fall out of screen
		return false;
	}
	
	//Update times and counters
	void updateTime() {
		// Each update counts as 30 ms. The countdown levels listed match the limits in initTime;
		// for example, 30 s lasts 1000 updates.
		if (bArcadeMode) {
			iLevelTimer += 1 * 30;
			return;
		}
		switch (iLevelNum) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 23:
			case 24:
			case 36:
			case 38:
			case 39:
				iLevelTimer -= 1 * 30;
				break;
			default:
				iLevelTimer += 1 * 30;
				break;
		}
	}
	
	//Update table animations depending of level number and arcade mode
	void updateActions() {
		// A freeze pauses all timed board actions, including the arcade level-up check below.
		if (iTimeToActionDelay > 0) {
			iTimeToActionDelay -= 1 * 30;
			return;
		}
		if (bArcadeMode) {
			iTimeToAction -= 1 * 30;
			// The new cycle waits while player.perlSpd is nonzero, so no row is added while the
			// shot perl moves. Meanwhile the countdown keeps going further below zero.
			if (iTimeToAction < 0 && player.perlSpd == 0) { //wait until active perl stops
				setTimeToAction(getTimeToAction());
				addPerlRowOnTop();
			}
			//check if current level is completed
			if (iArcadePerlsLeft <= 0 && !perls.bFailed) {
				// The new quota is 50 + 10 × the level just finished, so finishing level 3 gives
				// 80. The perl kinds in play then become 0 … maxOfType - 1, with maxOfType = 4 +
				// (level % 10) / 3. That gives 4 kinds at level 1, 5 at level 3, 7 at level 9 and
				// 4 again at level 10.
				iArcadePerlsLeft = 50 + iLevelNum * 10;
				M.canvas.createCongratLabel(0, 0, Resources.sprLabelLevelUp);
				iLevelNum++;
				bRefreshStatusPerls = true;
				int maxOfType = 4 + iLevelNum % 10 / 3;
				Common.resetIntsArray(perls.iaPerlsInGame);
				Common.resetIntsArray(perls.iaPerlsOnStart);
				for (int idx = 0; idx < maxOfType; ++idx) {
					Common.addIntToArray(perls.iaPerlsInGame, idx);
					Common.addIntToArray(perls.iaPerlsOnStart, idx);
				}
			}
			return;
		}
		
		// Story actions by level: 3–7, 38 and 39 send a row-adding fish; 10–13 scroll; 20–22 and
		// 37 send a shrimp from below.
		switch (iLevelNum) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 38:
			case 39:
				iTimeToAction -= 1 * 30;
				if (iTimeToAction < 0 && player.perlSpd == 0) { //wait until active perl stops
					setTimeToAction(getTimeToAction());
					addPerlRowOnTop();
				}
				break;
			case 10:
			case 11:
			case 12:
			case 13:
				// The scroll moves the board down in proportion to elapsed cycle time, one perl
				// width per full cycle. Example: cycle 15000, 7500 ms left and width 20 give (7500
				// << 16) / (15000 << 8) = 128, then × (20 << 8) >> 16 = +10 pixels. Cycles here
				// last at most 25000 ms, which keeps the shifted value inside int range.
				iTimeToAction -= 1 * 30;
				if (iTimeToAction < 0 && player.perlSpd == 0) { //wait until active perl stops
					setTimeToAction(getTimeToAction());
				} else {
					//move
					perls.iTop = iLastPerlsTop + ((((getTimeToAction() - iTimeToAction) << 8) << 8) / ((getTimeToAction()) << 8) * (perls.iPerlWidth << 8) >> 8 >> 8);
					if (M.canvas.lRunCounter % 3 == 0)
						perls.updateDangerousState();
				}
				break;
			case 20:
			case 21:
			case 22:
			case 37:
				iTimeToAction -= 1 * 30;
				if (iTimeToAction < 0 && player.perlSpd == 0) { //wait until active perl stops
					setTimeToAction(getTimeToAction());
					addPerlOnBottom();
				}
				break;
		}
	}
	
	//Find medal for specified level, based on score
	byte getMedal(int levelIdx) {
		// Uses the level's stored score: 0 at or above the first threshold, 1 at or above the
		// second, 2 below both. update calls this before adding the completion and time bonuses,
		// so they do not change the medal. Example: level 0 with 700 is under 750 but reaches 600,
		// so it gets 1.
		switch (levelIdx) {
			case 0:
				if (iaLevelScore[levelIdx] >= 1500 / 2) return 0; //gold
				if (iaLevelScore[levelIdx] >= 1200 / 2) return 1; //silver
				return 2; //bronze
			case 1:
				if (iaLevelScore[levelIdx] >= 1300 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 800 / 2) return 1;
				return 2;
			case 2:
				if (iaLevelScore[levelIdx] >= 1400 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 1200 / 2) return 1;
				return 2;
			case 3:
				if (iaLevelScore[levelIdx] >= 1600 / 2) return 0; //gold
				if (iaLevelScore[levelIdx] >= 1200 / 2) return 1; //silver
				return 2; //bronze
			case 4:
				if (iaLevelScore[levelIdx] >= 1200 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 800 / 2) return 1;
				return 2;
			case 5:
				if (iaLevelScore[levelIdx] >= 700 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 500 / 2) return 1;
				return 2;
			case 6:
				if (iaLevelScore[levelIdx] >= 1000 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 800 / 2) return 1;
				return 2;
			case 7:
				if (iaLevelScore[levelIdx] >= 1100 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 700 / 2) return 1;
				return 2;
			
			case 8:
				if (iaLevelScore[levelIdx] >= 1400 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 1000 / 2) return 1;
				return 2;
			case 9:
				if (iaLevelScore[levelIdx] >= 1800 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 1400 / 2) return 1;
				return 2;
			
			case 10:
				if (iaLevelScore[levelIdx] >= 1000 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 700 / 2) return 1;
				return 2;
			case 11:
				if (iaLevelScore[levelIdx] >= 1200 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 800 / 2) return 1;
				return 2;
			case 12:
				if (iaLevelScore[levelIdx] >= 1000 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 700 / 2) return 1;
				return 2;
			case 13:
				if (iaLevelScore[levelIdx] >= 800 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 600 / 2) return 1;
				return 2;
			case 14:
				if (iaLevelScore[levelIdx] >= 1300 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 1000 / 2) return 1;
				return 2;
			case 15:
				if (iaLevelScore[levelIdx] >= 1400 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 1000 / 2) return 1;
				return 2;
			
			case 16:
				if (iaLevelScore[levelIdx] >= 1200 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 900 / 2) return 1;
				return 2;
			case 17:
				if (iaLevelScore[levelIdx] >= 1100 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 700 / 2) return 1;
				return 2;
			case 18:
				if (iaLevelScore[levelIdx] >= 1000 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 700 / 2) return 1;
				return 2;
			case 19:
				if (iaLevelScore[levelIdx] >= 440 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 360 / 2) return 1;
				return 2;
			case 20:
				if (iaLevelScore[levelIdx] >= 1200 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 800 / 2) return 1;
				return 2;
			case 21:
				if (iaLevelScore[levelIdx] >= 860 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 740 / 2) return 1;
				return 2;
			case 22:
				if (iaLevelScore[levelIdx] >= 900 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 740 / 2) return 1;
				return 2;
			
			case 23:
				if (iaLevelScore[levelIdx] >= 280 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 220 / 2) return 1;
				return 2;
			case 24:
				if (iaLevelScore[levelIdx] >= 300 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 230 / 2) return 1;
				return 2;
			
			case 25:
				if (iaLevelScore[levelIdx] >= 500 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 400 / 2) return 1;
				return 2;
			case 26:
				if (iaLevelScore[levelIdx] >= 440 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 360 / 2) return 1;
				return 2;
			case 27:
				if (iaLevelScore[levelIdx] >= 600 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 500 / 2) return 1;
				return 2;
			case 28:
				if (iaLevelScore[levelIdx] >= 580 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 480 / 2) return 1;
				return 2;
			case 29:
				if (iaLevelScore[levelIdx] >= 500 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 400 / 2) return 1;
				return 2;
			case 30:
				if (iaLevelScore[levelIdx] >= 1000 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 800 / 2) return 1;
				return 2;
			case 31:
				if (iaLevelScore[levelIdx] >= 1000 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 760 / 2) return 1;
				return 2;
			case 32:
				if (iaLevelScore[levelIdx] >= 900 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 700 / 2) return 1;
				return 2;
			
			case 33:
				if (iaLevelScore[levelIdx] >= 440 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 360 / 2) return 1;
				return 2;
			case 34:
				if (iaLevelScore[levelIdx] >= 440 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 280 / 2) return 1;
				return 2;
			case 35:
				if (iaLevelScore[levelIdx] >= 440 / 2) return 0;
				if (iaLevelScore[levelIdx] >= 280 / 2) return 1;
				return 2;
			
			case 36:
				if (iaLevelScore[levelIdx] >= 1800 / 2) return 0; //gold
				if (iaLevelScore[levelIdx] >= 1200 / 2) return 1; //silver
				return 2; //bronze
			
			case 37:
				if (iaLevelScore[levelIdx] >= 1400 / 2) return 0; //gold
				if (iaLevelScore[levelIdx] >= 1000 / 2) return 1; //silver
				return 2; //bronze
			
			case 38:
			   if (iaLevelScore[levelIdx] >= 2000 / 2) return 0; //gold
			   if (iaLevelScore[levelIdx] >= 1400 / 2) return 1; //silver
			   return 2; //bronze

			case 39:
			   if (iaLevelScore[levelIdx] >= 1600 / 2) return 0; //gold
			   if (iaLevelScore[levelIdx] >= 1200 / 2) return 1; //silver
			   return 2; //bronze
		}
		
		return 2; //bronze
	}
	
	//Calculate added score depending on level time
	int timeBonus(int levelIdx) {
		//is time condition is accomplished?
		switch (levelIdx) {
			// 150 bonus points when the stored time is under the level's limit, otherwise 0.
			// Levels with no case (3–7, 24, 36, 38, 39) never get a bonus. Example: level 0
			// finished in 45000 ms is under 50000 and gets 150.
			case 0:
				if (iaLevelTime[levelIdx] < 1000 * 50) return 150;
				break;
			case 1:
				if (iaLevelTime[levelIdx] < 1000 * 80) return 150;
				break;
			case 2:
				if (iaLevelTime[levelIdx] < 1000 * 80) return 150;
				break;
			case 8:
				if (iaLevelTime[levelIdx] < 1000 * 55) return 150;
				break;
			case 9:
				if (iaLevelTime[levelIdx] < 1000 * 65) return 150;
				break;
			case 10:
				if (iaLevelTime[levelIdx] < 1000 * 60) return 150;
				break;
			case 11:
				if (iaLevelTime[levelIdx] < 1000 * 60) return 150;
				break;
			case 12:
				if (iaLevelTime[levelIdx] < 1000 * 120) return 150;
				break;
			case 13:
				if (iaLevelTime[levelIdx] < 1000 * 90) return 150;
				break;
			case 14:
				if (iaLevelTime[levelIdx] < 1000 * 90) return 150;
				break;
			case 15:
				if (iaLevelTime[levelIdx] < 1000 * 60) return 150;
				break;
			case 16:
				if (iaLevelTime[levelIdx] < 1000 * 65) return 150;
				break;
			case 17:
				if (iaLevelTime[levelIdx] < 1000 * 70) return 150;
				break;
			case 18:
				if (iaLevelTime[levelIdx] < 1000 * 60) return 150;
				break;
			case 19:
				if (iaLevelTime[levelIdx] < 1000 * 50) return 150;
				break;
			case 20:
				if (iaLevelTime[levelIdx] < 1000 * 200) return 150;
				break;
			case 21:
				if (iaLevelTime[levelIdx] < 1000 * 120) return 150;
				break;
			case 22:
				if (iaLevelTime[levelIdx] < 1000 * 120) return 150;
				break;
			case 23:
				if (iaLevelTime[levelIdx] < 1000 * 50) return 150;
				break;
			case 25:
				if (iaLevelTime[levelIdx] < 1000 * 100) return 150;
				break;
			case 26:
				if (iaLevelTime[levelIdx] < 1000 * 60) return 150;
				break;
			case 27:
				if (iaLevelTime[levelIdx] < 1000 * 50) return 150;
				break;
			case 28:
				if (iaLevelTime[levelIdx] < 1000 * 50) return 150;
				break;
			case 29:
				if (iaLevelTime[levelIdx] < 1000 * 50) return 150;
				break;
			case 30:
				if (iaLevelTime[levelIdx] < 1000 * 60) return 150;
				break;
			case 31:
				if (iaLevelTime[levelIdx] < 1000 * 140) return 150;
				break;
			case 32:
				if (iaLevelTime[levelIdx] < 1000 * 110) return 150;
				break;
			case 33:
				if (iaLevelTime[levelIdx] < 1000 * 90) return 150;
				break;
			case 34:
				if (iaLevelTime[levelIdx] < 1000 * 120) return 150;
				break;
			case 35:
				if (iaLevelTime[levelIdx] < 1000 * 120) return 150;
				break;
			case 37:
				if (iaLevelTime[levelIdx] < 1000 * 50) return 150;
				break;
		}
		return 0;
	}

	//Save and show statistics after Arcade mode restart
	void onArcadeRestart() {
		// Adds the run's clock and one play to the lifetime totals, saves STATS, and deletes the
		// ARCADE store.
		lArcadeTotalTime += iLevelTimer; //cumulative game time
		iArcadePlayedTimes++; //cumulative times played
		//save
		saveGame("STATS", true);
		//erase saved game
		deleteSavedGame("ARCADE");
	}
	
	//Save and show statistics after Story mode restart
	void onStoryRestart(boolean bFailed) {
		//Reset score and perls
		iaLevelPerls[iLevelNum] = 0;
		// A restart without failure turns 100 into 2 and otherwise adds one. An unfailed restart
		// of a level with counter 0 therefore makes it count as finished for locks and flags.
		iaLevelScore[iLevelNum] = 0;
		//played counter, 100 marks a failed level
		if (bFailed)
			baLevelPlayed[iLevelNum] = 100; //failed
		else if (baLevelPlayed[iLevelNum] == 100)
			baLevelPlayed[iLevelNum] = 2;
		else
			baLevelPlayed[iLevelNum]++;
		//save
		saveGame("STATS", true);
	}
	
	//Game update step
	void update() {
		// Failure is checked before completion, so a failed board never records a level score.
		// Arcade keeps the best score and ends the run. Story marks the level and shows mode 22.
		if (objectiveFailed()) {
			if (bArcadeMode) {
				//Best score
				if (player.iScore > iArcadeTopScore)
					iArcadeTopScore = player.iScore;
				onArcadeRestart();
				M.canvas.setMode(19);
				return;
			} else {
				onStoryRestart(true);
			}
			M.canvas.setMode(22);
			return;
		}
		// Completion stores the score and time, sets the medal from that score, then adds the
		// bonuses to both score and bonus. Example: a score of 700 finished for the first time
		// within the limit becomes 700 + 100 + 150 = 950, with a bonus of 250.
		if (objectiveCompleted()) {
			//Score
			iaLevelBonus[iLevelNum] = 0;
			iaLevelScore[iLevelNum] = player.iScore;
			iaLevelTime[iLevelNum] = iLevelTimer;
			baLevelMedal[iLevelNum] = getMedal(iLevelNum);

			int iTimeBonus;
			//First complition
			// A level failed before (100) counts as completed for the first time.
			if (baLevelPlayed[iLevelNum] == 100)
				baLevelPlayed[iLevelNum] = 0;
			baLevelPlayed[iLevelNum]++;
			if (baLevelPlayed[iLevelNum] == 1) {
				iaLevelScore[iLevelNum] += 100;
				iaLevelBonus[iLevelNum] += 100;
			}
			//Time bonus
			iTimeBonus = timeBonus(iLevelNum);
			if (iTimeBonus > 0) {
				iaLevelScore[iLevelNum] += iTimeBonus;
				iaLevelBonus[iLevelNum] += iTimeBonus;
			}
			
			//Next level
			updateLevelLocks();
			// The selection moves to the next level and wraps to the next flag after level 9. Past
			// the last flag it stays on flag 3 with level 0 and sets bStoryCompleted.
			iSelectedLevel++;
			if (iSelectedLevel > 9) {
				iSelectedLevel = 0;
				iSelectedFlag++;
				if (iSelectedFlag > 3) {
					iSelectedFlag = 3;
					bStoryCompleted = true;
				}
			}
			saveGame("STATS", true);
			//Show statistics
			M.canvas.setMode(21);
			return;
		}
		//common actions
		player.update();
		// Per-tick order is player, perls, figures, board actions, then the clock.
		perls.update();
		updateFigures();
		updateActions();
		updateTime();
	}
	
	//Star prepared for next throw
	void nextPerl() {
		// Starts the star's reload. State 3 begins at frame 0, with the arc angle preset to 105
		// degrees for state 4.
		player.playerBounces = 0;
		figRes6[idx_star] = 90 + 15;
		figState[idx_star] = 3; //waiting
		figRes1[idx_star] = 0;
		M.canvas.level.perls.bNextPerlReady = false;
	}
	
	/**
	 * Sends a row-adding fish only if none of type 6 or 7 is already present. Above level 37 the
	 * colours alternate, red first because bFinaleNextRow starts false. Other levels pick one at
	 * random. figRes3 stays -1 until the fish is first drawn.
	 */
	void addPerlRowOnTop() {
		for (int idx = 24; idx >= 0; --idx) {
			if (figType[idx] == Common.FREE) continue;
			if (figType[idx] == 6) return; //only one fish can perform
			if (figType[idx] == 7) return; //only one fish can perform
		}
		
		if (iLevelNum > 37) {
			if (bFinaleNextRow)
				idx_fish = Common.addIntToArray(figType, 6); //special blue fish
			else
				idx_fish = Common.addIntToArray(figType, 7); //special red fish
			bFinaleNextRow = !bFinaleNextRow;
		} else {
			idx_fish = Common.addIntToArray(figType, Common.getRandomUInt(100) % 2 == 0 ? 6 : 7); //blue or red fish
		}
		figRes2[idx_fish] = 0; //box offset
		figRes3[idx_fish] = -1;
		figRes1[idx_fish] = 0; //no jump
		figRes5[idx_fish] = Resources.sprFishBlueHeight / 4; //height
		M.canvas.level.perls.resetPerlAdd();
	}
	
	//Add shrimp carrying a perl
	void addPerlOnBottom() {
		// Sends one shrimp carrying a random in-game perl toward the row from
		// perls.getLastRowForAdd. A negative row means there is no room, and the slot is released
		// at once.
		int i;
		for (i = 24; i >= 0; --i) {
			if (figType[i] == Common.FREE) continue;
			if (figType[i] == 5) return; //only one shrimp can perform
		}
		i = Common.addIntToArray(figType, 5); //shrimp
		figRes1[i] = 0; //animation
		figRes2[i] = 0; //box offset
		
		figRes4[i] = (byte)M.canvas.level.perls.getLastRowForAdd();
		if (figRes4[i] < 0) {
			figType[i] = Common.FREE;
			return;
		} 
		figRes5[i] = (((figRes4[i] + 1) * iPerlWidth)) + M.canvas.level.perls.iTop;
		figRes3[i] = (byte)M.canvas.level.perls.getColForAdd(figRes4[i]);
		// The y is one row below the target. Example: row 4, width 20 and iTop 30 give 130. The
		// perl is the entry of perls.iaPerlsInGame at a random index below Common.intsInArray of
		// it.
		figRes6[i] = Common.intInArray(perls.iaPerlsInGame, Common.getRandomUInt(Common.intsInArray(perls.iaPerlsInGame)));
		
		// On level 37, 60 of every 100 possible random draws replace the pick with perl value 9.
		if (iLevelNum == 37) {
			//60% random only
			if (Common.getRandomUInt(100) < 60)
				figRes6[i] = 9;
		}
		
		figRes7[i] = 1; //step
	}
	
	//Paint numbers buffer
	int paintStatusBarNumbers(Graphics g, int offsetX, boolean bAlignRight) {
		// Draws C.stringBuffer as a framed panel and returns its width, so callers must fill the
		// buffer first. With bAlignRight, offsetX is the right edge. The width is (characters + 2)
		// × font width - 2, leaving one character of padding per side; six characters at width 8
		// give 62.
		int length = (C.stringBuffer.length() + 2) * Resources.imgScoreFontWidth - 2;
		
		//align to right
		if (bAlignRight)
			offsetX -= length;
		
        g.setClip(0, 0, 240, C.HEIGHT_REAL);
		g.setColor(0xFFFBED);
		g.fillRect(offsetX, 1, length, Resources.imgScoreFontHeight + 1);
		g.setColor(iStatusColor3);
		g.drawRect(offsetX, 1, 1, Resources.imgScoreFontHeight + 1);
		g.drawRect(offsetX + length - 1, 1, 1, Resources.imgScoreFontHeight + 1);
		
		Texts.drawNumbers(g, Resources.imgScoreFont, C.stringBuffer.toString(), offsetX + Resources.imgScoreFontWidth, 2);
		
		return length;
	}
	
	//Paint time panel
	int paintStatusBarTime(Graphics g, int offsetX, boolean bAlignRight) {
		// Works like paintStatusBarNumbers, but the background shows the action countdown. It is
		// solid green during a freeze; on classic levels a bar shows iTimeToAction /
		// iTimeToActionInit of the width. Example: 6000 of 15000 over 54 pixels gives ratio
		// 102/256 and a 21-pixel bar, with colour index 0.8 rounded down to 0. The colour changes
		// only on cycles over 3000 ms.
		int length = (C.stringBuffer.length() + 2) * Resources.imgScoreFontWidth - 2;
		
		//align to right
		if (bAlignRight)
			offsetX -= length;
		
        g.setClip(0, 0, 240, C.HEIGHT_REAL);
		g.setColor(0xFFFBED);
		g.fillRect(offsetX, 1, length, Resources.imgScoreFontHeight + 1);
		
		if (iTimeToActionDelay > 0) { //freeze indicator
			g.setColor(0x00FF00);
			g.fillRect(offsetX, 1, length, Resources.imgScoreFontHeight + 1);
		} else if (perls.iLevelType == Perls.LEVEL_TYPE_CLASSIC) { //paint timer bar
			if (iTimeToActionInit > 3000) { //color by remaining time
				int iColorIdx = ((((iTimeToAction) << 8) << 8) / ((iTimeToActionInit) << 8) * (2 << 8)) >> 8 >> 8;
				if (iColorIdx < 0) iColorIdx = 0;
				if (iColorIdx > 2) iColorIdx = 2;
				g.setColor(iaTimeBarColors[iColorIdx]);
			}
			g.fillRect(offsetX, 1, ((((iTimeToAction) << 8) << 8) / ((iTimeToActionInit) << 8) * ((length) << 8)) >> 8 >> 8, Resources.imgScoreFontHeight + 1);
		}
		g.setColor(iStatusColor3);
		g.drawRect(offsetX, 1, 1, Resources.imgScoreFontHeight + 1);
		g.drawRect(offsetX + length - 1, 1, 1, Resources.imgScoreFontHeight + 1);
		
		Texts.drawNumbers(g, Resources.imgScoreFont, C.stringBuffer.toString(), offsetX + Resources.imgScoreFontWidth, 2);
		
		return length;
	}
	
	//Convert time in milliseconds to string
	void timeToStringBuffer(long iTime) {
		// Formats milliseconds as mm:ss in C.stringBuffer, padding both parts to two digits. 65000
		// gives 01:05. Minutes have no cap, so 100 minutes give 100:00.
		long iSeconds, iMinutes;
		iSeconds = iTime / 1000;
		iMinutes = iSeconds / 60;
		iSeconds = iSeconds % 60;
		
		//Draw timer
		C.stringBuffer.setLength(0);
		C.stringBuffer.append(iSeconds);
		if (C.stringBuffer.length() < 2)
			C.stringBuffer.insert(0, '0');
		C.stringBuffer.insert(0, ':');
		C.stringBuffer.insert(0, iMinutes);
		if (iMinutes < 10)
			C.stringBuffer.insert(0, '0');
	}

	//Return true if flag is accessible (10 finished levels per flag)
	boolean flagCanBeSelected() {
		// Flag n opens after 10 × n finished levels; flag 2, for example, needs 20.
		return getFinishedLevels() >= iSelectedFlag * 10;
	}
	
	//Paint status bar above perls (Arcade and Story mode)
	void paintStatusBar(Graphics g) {
		//Avoid flickering
		if (!bRefreshStatusBarOverride && M.canvas.lRunCounter % 3 != 0 && (M.canvas.mode == 18 || M.canvas.mode == 20)) return;
		// In modes 18 and 20, calls without the override draw only on every third run count. Any
		// call that gets this far uses up the override.
		bRefreshStatusBarOverride = false;
		
		final int iMargin = 4;
		final int iBorderWidth = 1;
		final int iPanelHeight = Resources.imgScoreFontHeight;
		
		int iCurrentOffSet;
		//Background
		if (bRefreshStatusBar) {
			iCurrentOffSet = 0;
			//main background
			g.setColor(iStatusColor1);
			g.fillRect(0, 0, 240, Resources.iStatusHeight);
			g.setColor(iStatusColor2);
			g.fillRect(0, Resources.iStatusHeight32, 240, Resources.iStatusHeight3);
			
			g.setColor(iStatusColor4); //line above panel
			g.fillRect(0, 3, 240, 1);

			g.setColor(iStatusColor3); //border
			g.drawRect(0, 0, 240, Resources.iStatusHeight);
		}
		
		//Panel offset
		iCurrentOffSet = 0;
		
		//Score
		if (bRefreshStatusScore || bRefreshStatusBar) {
			// Redrawn only when its flag or a full refresh asks. The score is left-padded with 'O'
			// to six characters, so 1234 becomes OO1234.
			C.stringBuffer.setLength(0);
			C.stringBuffer.append(player.iScore);
			//Prepend zeros
			while (C.stringBuffer.length() < 6)
				C.stringBuffer.insert(0, 'O');
			Texts.NUMBERS = "0123456789:O";
			iCurrentOffSet += iMargin + paintStatusBarNumbers(g, 4 + iCurrentOffSet, false);
			bRefreshStatusScore = false;
		}
		
		//Time
		if (bRefreshStatusBar || M.canvas.lRunCounter % 5 == 0) {
			//Prepare buffer
			timeToStringBuffer(iLevelTimer);
			//Show freeze indicator
			if (iTimeToActionInit > 0) {
				// The timer-bar panel is used whenever an action cycle length is set. Otherwise a
				// plain number panel is drawn.
				iCurrentOffSet += iMargin + paintStatusBarTime(g, iCurrentOffSet + iMargin, false);
			} else {
				iCurrentOffSet += iMargin + paintStatusBarNumbers(g, iCurrentOffSet + iMargin, false);
			}
		}
		
		//Perls Left
		if (bArcadeMode && (bRefreshStatusPerls || bRefreshStatusBar)) {
			// Arcade shows the perls left, padded to five characters, and the level number plus
			// one, padded to two, side by side.
			int iPos1;
			C.stringBuffer.setLength(0);
			C.stringBuffer.append(iArcadePerlsLeft);
			//Prepend zeros
			while (C.stringBuffer.length() < 5)
				C.stringBuffer.insert(0, 'O');
			Texts.NUMBERS = "0123456789:O";
			iPos1 = iCurrentOffSet + iMargin + paintStatusBarNumbers(g, iCurrentOffSet + iMargin, false);

			C.stringBuffer.setLength(0);
			C.stringBuffer.append(iLevelNum + 1);
			//Prepend zeros
			while (C.stringBuffer.length() < 2)
				C.stringBuffer.insert(0, 'O');
			Texts.NUMBERS = "0123456789:O";
			iCurrentOffSet = iPos1 + (iMargin + paintStatusBarNumbers(g, iPos1 + iMargin, false));
			bRefreshStatusPerls = false;
		}
		
		//Multiplier
		iCurrentOffSet = 4 + iCurrentOffSet;
		// The multiplier is right-aligned at the screen edge and padded with '0' to two digits.
		// iPos1 is the end of the free space to its left.
		C.stringBuffer.setLength(0);
		C.stringBuffer.append(perls.iMultiplierVal);
		if (C.stringBuffer.length() < 2)
			C.stringBuffer.insert(0, '0');
		int iPos1 = 240 - 2 * iMargin - paintStatusBarNumbers(g, 240 - iMargin, true);
		int iMaskWidth;
		
		//Multiplier bar
		if (perls.iLevelType != Perls.LEVEL_TYPE_ZUMA) {
			//Mask
			g.setClip(0, 0, 240, C.HEIGHT_REAL);
			// The bar fills the gap between the left panels and the multiplier, up to
			// iMultiplierTime / getMultiplierTime of its width. Half the time over 100 pixels
			// fills 50. Chain levels skip the bar.
			iMaskWidth = iPos1 - 0 - iCurrentOffSet;
			int iMaskX = iPos1 - iMaskWidth;
			g.setColor(0x00695D);
			g.fillRect(iMaskX, iBorderWidth + 1, iMaskWidth, iPanelHeight);
			//Multiplier bar
			int iBarWidth = (((perls.iMultiplierTime << 8) << 8) / ((perls.getMultiplierTime()) << 8) * ((iMaskWidth) << 8)) >> 8 >> 8;
			g.setColor(0x6DFFE7);
			g.fillRect(iMaskX, iBorderWidth + 1, iBarWidth, iPanelHeight);
			//Bubbles shine
			g.setColor(0xFEFBEC);
			g.fillRect(iMaskX, iBorderWidth + 1 + 2, iBarWidth, iPanelHeight - 2);
			
			//Border
			g.setColor(iStatusColor3);
			g.drawRect(iMaskX, iBorderWidth + 1, iMaskWidth, iPanelHeight - 1); //without bottom pixel
		}
	}
	
	/**
	 * Paints one frame back to front inside the area below the status bar. The status bar comes
	 * last and sets its own clip.
	 */
	void paintGame(Graphics g) {
		final int iTopMargin = Resources.iStatusHeight + 1, iBottomMargin = C.HEIGHT_REAL;
		//clip for whole world
		g.setClip(0, iTopMargin, 240, iBottomMargin - iTopMargin);

		//Background
		if (Resources.imgBackground != null) {
			g.drawImage(Resources.imgBackground, 240 / 2, C.HEIGHT_REAL, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			int iBottomY = 230 + Resources.sprSas1Height / 3;
			g.setColor(Resources.iBackColor);
			g.fillRect(0, iBottomY, 240, C.HEIGHT_REAL - iBottomY);
		}
		paintBorders(g);
		//elements
		paintFiguresBackground(g);
		//first ready
		player.paint(g);
		//other perls and royal
		perls.paint(g);
		//next perl
		player.paintPerl(g);
		//figures
		paintFiguresForeground(g);
		//Paint particles
		M.canvas.paintParticles(g);
		//paint labels
		M.canvas.paintScoreLabels(g);
		M.canvas.paintCongratLabels(g);
		//Paint bars
		paintStatusBar(g);
	}
	
	//Paint map with flags and buoys
	void paintLevelSelection(Graphics g) {
		//Background
		if (Resources.imgMap != null) {
			g.drawImage(Resources.imgMap, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0x6DFDE7);
			g.fillRect(0, 0, 240, C.HEIGHT_REAL);
		}
		
		Sprite sprFlags = Resources.sprFlags;
		Sprite sprBuoys = Resources.sprBuoys;
		
		//paint flags and buoys
		int offsetY;
		// Four flags and twelve buoys. buoyDepth moves once per point, 16 steps per paint, and
		// wraps from 120 to -120.
		int iMax = mapX.length;
		int iFinished = getFinishedLevels();
		for (int idx = 0; idx < iMax; ++idx) {
			// Flag n is lit with frame n + 1 once 10 × n levels are finished, the same rule
			// flagCanBeSelected uses.
			if (idx % 5 == 0) {
				//flags
				if (iFinished < (idx / 5) * 10) {
					sprFlags.setFrame(0); //no
				} else {
					sprFlags.setFrame((idx / 5) + 1); //yes
				}
				sprFlags.setPosition(mapX[idx], mapY[idx]);
				sprFlags.paint(g);
				//flag selection
				if (idx / 5 == iSelectedFlag && buoyDepth < 0)
					g.drawImage(Resources.imgFlagFr, mapX[idx] - 2, mapY[idx] - 2, Graphics.TOP | Graphics.LEFT);
			} else {
				//buoys
				if (iFinished < idx) {
					sprBuoys.setFrame(0); //no
					offsetY = 0;
				} else {
					if (idx < 10) {
						sprBuoys.setFrame(2);
					} else {
						sprBuoys.setFrame(1);
					}
					// Buoy idx is lit once idx levels are finished. Lit buoys bob by |buoyDepth /
					// 40| pixels, up to 3, with even and odd buoys moving opposite ways. At
					// buoyDepth 80, even buoys sit 2 lower and odd ones 2 higher.
					offsetY = Math.abs(buoyDepth / 40) * (idx % 2 == 0 ? 1 : -1);
				}
				sprBuoys.setPosition(mapX[idx], mapY[idx] + offsetY);
				sprBuoys.paint(g);
			}
			//animation
			if (buoyDepth < 120) {
				buoyDepth++;
			} else {
				buoyDepth = -120;
			}
		}
	}
	
	//Update level lines, depending on score and time
	void updateLevelInfo() {
		// Fills the shared stats vectors for the selected level. A failed attempt shows one text
		// row. A finished level shows its score, the perls or time row from statItemToShow and,
		// with a positive score, the medal as #m plus its code. An unplayed level shows one text
		// row. The total score comes last, then M.canvas recomputes the widths.
		int offset = iSelectedFlag * 10 + iSelectedLevel;
		vecStatsLeft.removeAllElements();
		vecStatsRight.removeAllElements();
		
		if (baLevelPlayed[offset] == 100) {
			vecStatsLeft.addElement(Texts.getString("52"));
			vecStatsRight.addElement("");
		} else if (baLevelPlayed[offset] > 0) {
			vecStatsLeft.addElement(Texts.getString("1"));
			vecStatsRight.addElement("" + iaLevelScore[offset]);
			//Perls/Time card
			switch (statItemToShow(offset)) {
				case 0: //perls
					vecStatsLeft.addElement(Texts.getString("3"));
					vecStatsRight.addElement("" + iaLevelPerls[offset]);
					break;
				case 1: //time
					timeToStringBuffer(iaLevelTime[offset]);
					vecStatsLeft.addElement(Texts.getString("5"));
					vecStatsRight.addElement(C.stringBuffer.toString());
					break;
				case 2: //perls
					vecStatsLeft.addElement(Texts.getString("4"));
					vecStatsRight.addElement("" + iaLevelPerls[offset]);
					break;
			}
			if (iaLevelScore[offset] > 0) {
				//Medal
				vecStatsLeft.addElement(Texts.getString("6"));
				vecStatsRight.addElement("#m" + baLevelMedal[offset]);
			}
		} else {
			vecStatsLeft.addElement(Texts.getString("21"));
			vecStatsRight.addElement("");
		}
		vecStatsLeft.addElement(Texts.getString("17"));
		vecStatsRight.addElement("" + totalScore());
		
		M.canvas.calculateStatsWidths();
	}
	
	//Paint level buttons and stats
	void paintLevelDetails(Graphics g) {
		// Draws two rows of five buttons for the selected flag and the stats box under them;
		// locked levels get the grey button and no icon. While menuState is not 0,
		// iarrElasticMovement[menuAnimOffs] is read as a percentage from 0 to 100. At 0 the button
		// box sits at y = -iBoxHeight and at 100 it rests at iTop. Stats rows are drawn only once
		// the menu has settled.
		Texts.setFontSize(8);
		
		final int iMargin = 3;
		final int iItemHeight = Texts.iFontHeight + 2;
		final int iSprWidth = Resources.sprBtnRed.getWidth(), iSprHeight = Resources.sprBtnRed.getHeight();
		final int iTableXGap = 2;
		final int iTableYGap = 3;
		final int iMargin2 = 3;
		final int iBoxWidth = Resources.imgBtnSqrWidth * 5 + iMargin2 * 6 + 2 * iSprWidth;
		final int iBoxHeight = Resources.imgBtnSqrWidth * 2 + iSprHeight * 2 + iTableXGap * 3;
		// The box is centred, and the same margin is used as its top. Example: 36-pixel buttons, a
		// margin of 3 and 8-pixel corners give 180 + 18 + 16 = 214 wide and an offset of 13.
		final int iMyOffset = (240 - iBoxWidth) / 2;
		final int iTop = iMyOffset;
		int iTmpY, iTmpX;
		int iPos1;
		int idx;
		int iCordY2;
		int iOffset;
		int iMax;
		int iPos2 = iSelectedFlag * 10; //first level index of flag
		
		//box trans effect
		boolean bTest = M.canvas.menuState == 0;
		iCordY2 = iTop;
		if (!bTest) {
			// (p << 16) / 25600 × (h << 8) >> 16 computes p / 100 × h in fixed point.
			iCordY2 -= iTop + iBoxHeight - (((((M.canvas.iarrElasticMovement[M.canvas.menuAnimOffs] << 8) << 8) / (25600) * ((iTop + iBoxHeight) << 8)) >> 8) >> 8);
		}
		//box smooth animation
		g.setColor(0xE6D89F);
		M.canvas.paintGuiRect(g, Resources.sprBtnRed, iMyOffset, iCordY2, iBoxWidth, iBoxHeight);
		g.setClip(0, 0, 240, C.HEIGHT_REAL);
		iTmpY = iCordY2 + iSprHeight + iTableYGap;
		iTmpX = iMyOffset + iSprWidth + iMargin2;
		//elements
		for (idx = 0; idx < 5; ++idx) {
			if (baLevelLock[idx + iPos2] != 0) {
				g.drawImage(Resources.imgBtnSqrGr, iTmpX, iTmpY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(Resources.imgBtnSqr, iTmpX, iTmpY, Graphics.TOP | Graphics.LEFT);
				paintLevelIcon(g, iTmpX, iTmpY, idx + iPos2);
			}
			if (idx == iSelectedLevel && buoyDepth < 0)
				g.drawImage(Resources.imgBtnSqrFr, iTmpX - 1, iTmpY - 1, Graphics.TOP | Graphics.LEFT);
			iTmpX += Resources.imgBtnSqrWidth + iMargin2;
		}
		iTmpY += Resources.imgBtnSqrWidth + iMargin2;
		iTmpX = iMyOffset + iSprWidth + iMargin2;
		for (idx = 0; idx < 5; ++idx) {
			if (baLevelLock[idx + 5 + iPos2] != 0) {
				g.drawImage(Resources.imgBtnSqrGr, iTmpX, iTmpY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(Resources.imgBtnSqr, iTmpX, iTmpY, Graphics.TOP | Graphics.LEFT);
				paintLevelIcon(g, iTmpX, iTmpY, idx + 5 + iPos2);
			}
			if (idx + 5 == iSelectedLevel && buoyDepth < 0)
				g.drawImage(Resources.imgBtnSqrFr, iTmpX - 1, iTmpY - 1, Graphics.TOP | Graphics.LEFT);
			iTmpX += Resources.imgBtnSqrWidth + iMargin2;
		} //end for

		iPos1 = iMyOffset + iBoxHeight + iMargin;
		int iBoxHeight2 = M.canvas.calcStatsHeight();
		
		//stats rect
		iCordY2 = iPos1;
		if (!bTest) {
			// The stats box starts iBoxHeight2 lower and rises to iPos1 as the percentage reaches
			// 100.
			iCordY2 += iBoxHeight2 - (((((M.canvas.iarrElasticMovement[M.canvas.menuAnimOffs] << 8) << 8) / (25600) * (iBoxHeight2 << 8)) >> 8) >> 8);
		}
		g.setColor(0xE6D89F);
		M.canvas.paintGuiRect(g, Resources.sprBtnRed, iMyOffset, iCordY2, iBoxWidth, iBoxHeight2);
		iOffset = iMyOffset + Resources.sprBtnRed.getWidth();

		if (M.canvas.menuState == 0) {
			//elements
			iPos1 += Resources.sprBtnRed.getHeight();
			iMax = vecStatsLeft.size();
			for (idx = 0; idx < iMax; ++idx) {
				iPos1 += M.canvas.paintStatsLine(g, (String)vecStatsLeft.elementAt(idx), (String)vecStatsRight.elementAt(idx), iOffset, iPos1, iBoxWidth - iSprWidth * 2, iItemHeight) + iTableXGap;
			}
		}
	}
	
	//Paint icons of level button
	void paintLevelIcon(Graphics g, int iOffsetX, int iOffsetY, int levelNum) {
		// Builds a button icon from one background frame and small overlay frames. smlX and smlY
		// centre an overlay, and xR and yR place it at the right or bottom edge of the square. A
		// level with no case in a switch gets nothing from that switch.
		int bgX = (Resources.imgBtnSqrWidth - Resources.sprBtnIcnsBgWidth) / 2;
		int bgY = (Resources.imgBtnSqrWidth - Resources.sprBtnIcnsBgHeight) / 2;
		int smlX = (Resources.imgBtnSqrWidth - Resources.sprBtnIcnsSmlWidth) / 2;
		int smlY = (Resources.imgBtnSqrWidth - Resources.sprBtnIcnsSmlHeight) / 2;
		int xR = Resources.imgBtnSqrWidth - Resources.sprBtnIcnsSmlWidth;
		int yR = Resources.imgBtnSqrWidth - Resources.sprBtnIcnsSmlHeight;
		Sprite sprite = Resources.sprBtnIcnsBg;
		Sprite sprite2 = Resources.sprBtnIcnsSml;

		//background
		switch (levelNum) {
			case 0:
			case 1:
			case 2:
			case 8:
			case 9:
				sprite.setFrame(1);
				sprite.setPosition(iOffsetX + bgX, iOffsetY + bgY);
				sprite.paint(g);
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				sprite.setFrame(0);
				sprite.setPosition(iOffsetX + bgX, iOffsetY + bgY);
				sprite.paint(g);
				break;
			case 10:
			case 11:
			case 12:
			case 13:
				sprite.setFrame(3);
				sprite.setPosition(iOffsetX + bgX, iOffsetY + bgY);
				sprite.paint(g);
				break;
			case 14:
			case 15:
				sprite2.setFrame(2);
				sprite2.setPosition(iOffsetX + smlX, iOffsetY + smlY);
				sprite2.paint(g);
				break;
			case 16:
			case 17:
				sprite.setFrame(6);
				sprite.setPosition(iOffsetX + bgX, iOffsetY + bgY);
				sprite.paint(g);
				break;
			case 18:
			case 19:
				sprite.setFrame(7);
				sprite.setPosition(iOffsetX + bgX, iOffsetY + bgY);
				sprite.paint(g);
				break;
			case 20:
			case 21:
			case 22:
			case 37:
				sprite.setFrame(4);
				sprite.setPosition(iOffsetX + bgX, iOffsetY + bgY);
				sprite.paint(g);
				break;
			case 23:
			case 24:
				sprite.setFrame(9);
				sprite.setPosition(iOffsetX + bgX, iOffsetY + bgY);
				sprite.paint(g);
				break;
			case 26:
			case 27:
			case 28:
			case 29:
				sprite.setFrame(10);
				sprite.setPosition(iOffsetX + bgX, iOffsetY + bgY);
				sprite.paint(g);
				break;
			case 30:
			case 31:
			case 32:
				sprite.setFrame(2);
				sprite.setPosition(iOffsetX + bgX, iOffsetY + bgY);
				sprite.paint(g);
				break;
			case 33:
			case 34:
			case 35:
				sprite.setFrame(5);
				sprite.setPosition(iOffsetX + bgX, iOffsetY + bgY);
				sprite.paint(g);
				break;
			case 38:
			case 39:
				sprite.setFrame(8);
				sprite.setPosition(iOffsetX + bgX, iOffsetY + bgY);
				sprite.paint(g);
				break;
		}
		
		//big icons
		switch (levelNum) {
			case 26:
			case 27:
				sprite2.setFrame(4);
				sprite2.setPosition(iOffsetX + smlX, iOffsetY + yR);
				sprite2.paint(g);
				break;
			case 28:
				sprite2.setFrame(4);
				sprite2.setPosition(iOffsetX + smlX, iOffsetY + smlY);
				sprite2.paint(g);
				break;
			case 36:
				sprite2.setFrame(4);
				sprite2.setPosition(iOffsetX, iOffsetY + Resources.sprBtnIcnsSmlHeight / 3);
				sprite2.paint(g);
				sprite2.setPosition(iOffsetX + xR, iOffsetY);
				sprite2.paint(g);
				break;
		}

		//small icons
		switch (levelNum) {
			case 1:
			case 2:
			case 4:
			case 5:
			case 15:
			case 17:
			case 19:
			case 27:
			case 28:
			case 31:
			case 35:
			case 39:
				sprite2.setFrame(0);
				sprite2.setPosition(iOffsetX + yR, iOffsetY + yR);
				sprite2.paint(g);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 24:
				sprite2.setFrame(1);
				sprite2.setPosition(iOffsetX + yR, iOffsetY + yR);
				sprite2.paint(g);
				break;
			case 10:
			case 36:
				sprite2.setFrame(5);
				sprite2.setPosition(iOffsetX + smlY, iOffsetY + yR);
				sprite2.paint(g);
				break;
			case 11:
				sprite2.setFrame(5);
				sprite2.setPosition(iOffsetX + smlY, iOffsetY + yR);
				sprite2.paint(g);
				sprite2.setFrame(0);
				sprite2.setPosition(iOffsetX + yR, iOffsetY + yR);
				sprite2.paint(g);
				break;
			case 12:
				sprite2.setFrame(7);
				sprite2.setPosition(iOffsetX + smlY, iOffsetY + yR);
				sprite2.paint(g);
				break;
			case 13:
				sprite2.setFrame(9);
				sprite2.setPosition(iOffsetX + smlY, iOffsetY + yR);
				sprite2.paint(g);
				break;
			case 32:
				sprite2.setFrame(8);
				sprite2.setPosition(iOffsetX + smlY, iOffsetY + yR);
				sprite2.paint(g);
				break;
			case 21:
			case 29:
			case 37:
				sprite2.setFrame(3);
				sprite2.setPosition(iOffsetX + yR, iOffsetY + yR);
				sprite2.paint(g);
				break;
			case 22:
				sprite2.setFrame(2);
				sprite2.setPosition(iOffsetX + yR, iOffsetY + yR);
				sprite2.paint(g);
				break;
			case 34:
				sprite2.setFrame(6);
				sprite2.setPosition(iOffsetX + yR, iOffsetY + yR);
				sprite2.paint(g);
				break;
		}
		//icons
		switch (levelNum) {
			case 2:
			case 5:
			case 7:
			case 9:
			case 28:
			case 29:
				sprite2.setFrame(0);
				sprite2.setPosition(iOffsetX, iOffsetY + yR);
				sprite2.paint(g);
				break;
			case 25:
				sprite2.setFrame(4);
				sprite2.setPosition(iOffsetX + smlX, iOffsetY + smlY);
				sprite2.paint(g);
				sprite2.setFrame(1);
				sprite2.setPosition(iOffsetX + smlY, iOffsetY);
				sprite2.paint(g);
				sprite2.setPosition(iOffsetX + yR, iOffsetY + yR);
				sprite2.paint(g);
				sprite2.setPosition(iOffsetX, iOffsetY + yR);
				sprite2.paint(g);
				break;
		}
	}

	/**
	 * Tiles border frames 0 and 1 down both sides from y 0 past the screen height. A side that
	 * would leave a gap is moved out to the screen edge. Example: iLeft 30 with a 16-pixel sprite
	 * puts the left border at x 0 instead of 14.
	 */
	void paintBorders(Graphics g) {
		final int iTopMargin = Resources.iStatusHeight + 1, iBottomMargin = C.HEIGHT_REAL;
		//clip for whole world
		g.setClip(0, iTopMargin, 240, iBottomMargin - iTopMargin);
		
		int iOffsetY;
		Sprite sprSprite = Resources.sprBorders;
        int iWidth = sprSprite.getWidth();
        int iHeight = sprSprite.getHeight();
		int iLeft = perls.iLeft - iWidth;
		if (iLeft > 0) iLeft = 0;
		int iRight = perls.iRight;
		if (iRight + iWidth < 240) iRight = 240 - iWidth;
		
		iOffsetY = 0;
		do {
			sprSprite.setFrame(0);
			sprSprite.setPosition(iLeft, iOffsetY);
			sprSprite.paint(g);
			sprSprite.setFrame(1);
			sprSprite.setPosition(iRight, iOffsetY);
			sprSprite.paint(g);
			iOffsetY += iHeight;
		} while (iOffsetY < C.HEIGHT_REAL);
	}
	
	//Paint level
	void paint(Graphics g) {
		// Dispatches on C.mode. Mode 11 draws the map; mode 12 adds the level box and shows the
		// start button only when the selected level is unlocked; mode 13 draws the map with text.
		// Modes 14–18 and 20 call paintGame.
		switch (C.mode) {
			case 11: //Level selection
				//Levels
				paintLevelSelection(g);
				M.canvas.updateMenuAnimation();
				//Commands
				M.canvas.paintLeftButton(g, Resources.sprBtnRed, Texts.getHashedString("0"));
				break;
			case 12: //Level details
				//Levels
				paintLevelSelection(g);
				paintLevelDetails(g);
				M.canvas.updateMenuAnimation();
				//Commands
				M.canvas.paintLeftButton(g, Resources.sprBtnRed, Texts.getHashedString("44"));
				if (baLevelLock[iSelectedFlag * 10 + iSelectedLevel] == 0)
					M.canvas.paintRightButton(g, Resources.sprBtnRed, Texts.getHashedString("58"));
				break;
			case 13:
				//Text and commands
				paintLevelSelection(g);
				M.canvas.paintSimpleText(g, Resources.sprBtnRed);
				M.canvas.updateMenuAnimation();
				M.canvas.paintLeftButton(g, Resources.sprBtnRed, Texts.getHashedString("44"));
				break;
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 20:
				//Game elements
				paintGame(g);
				break;
		}
	}
}
