/*
 * Holds and drives a bubble-shooter playfield: a 10-row by 11-column grid of encoded cell values,
 * a 99-cell chain for one level type, and four grid rows reused as falling-item slots for another.
 * prepareLevel or prepareArcade fills the field. testPerl is called with each shot's position and
 * speed in 1/16 pixels to find a hit and place or score it. update advances timers, column shifts,
 * freezing and chain movement once per tick, while paint draws the field and also finishes the
 * pops and fall-offs queued in iaStackedPerls and iaFallingPerls. A cell value packs a colour or
 * special kind with extra state in its hundreds or thousands, which getPerlVal decodes, and init
 * must run first because it allocates every array the other methods index.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

class Perls
{
	// Perl values
	static final int EMPTY_PERL = -1979;
	/**
	 * Special kinds are numbered after the colours 0..6. loadLevel lifts a rock to 308 and a shell
	 * to 209, and damageRock takes 100 per hit, emptying the cell below 100, so a rock takes three
	 * hits and a shell two. EMPTY_PERL is the empty-cell sentinel in the grid, the chain and the
	 * drop slots.
	 */
	static final int PERL_ROCK = 8;
	static final int PERL_SHELL = 9;
	static final int PERL_BOUNCE = 10;
	static final int PERL_X2 = 11;
	static final int PERL_BOMB = 14;
	static final int PERL_X3 = 15;

	// Level types
	static final int LEVEL_TYPE_CLASSIC = 1;
	/**
	 * The level type selects the hit test in testPerl, the per-tick work in update and the painter
	 * in paint. CLASSIC, BIRDS and ANCHOR share the hexagonal grid code, ZUMA uses iaZumaPerls,
	 * and DROP reuses grid rows 0..3.
	 */
	static final int LEVEL_TYPE_ZUMA = 3;
	static final int LEVEL_TYPE_BIRDS = 4;
	static final int LEVEL_TYPE_ANCHOR = 5;
	static final int LEVEL_TYPE_DROP = 6;

	// Perls
	int iPerlWidth = 0;
	/**
	 * Pixel metrics copied from the perl sprite in reset; the *2 fields are halves, used for the
	 * half-cell offset of even rows and for centring effects.
	 */
	int iPerlWidth2 = 0;
	int iPerlHeight = 0;
	int iPerlHeight2 = 0;
	/**
	 * iTopInit is the fixed grid top and iTop is the top used for hit tests and painting; for
	 * anchor levels, updateDangerousState measures the gap left between the two.
	 */
	int iTopInit = 0;
	int iTop = 0;
	/**
	 * iInnerLeft is the x of column 0 on odd rows; even rows are drawn and hit-tested half a perl
	 * further left.
	 */
	int iInnerLeft = 0;
	int iLeft = 0;
	int iRight = 0;
	int iLastPerlXPos, iLastPerlYPos;
	
	// Perls array
	int iaPerls[][] = null;
	/**
	 * Grid cells are addressed as iaPerls[row][col] with row 0 at the top; elsewhere cells are
	 * flattened to row * iPerlsInLine + col, so row 3, column 4 is 37.
	 */
	int iPerlsInLine = 0;
	int iTotalLines = 0;
	
	// Action arrays
	int iaStackedPerls[] = null;
	/**
	 * Work lists of flattened cell indexes: iaStackedPerls holds cells queued to pop, with 1000
	 * added once a pop is confirmed; iaTestedPerls is scratch for flood fills and the shake pass;
	 * iaGroupedPerls collects one connected group; iaFallingPerls holds the cells dropping off.
	 */
	int iaTestedPerls[] = null;
	int iaFallingPerls[] = null;
	int iaGroupedPerls[] = null;
	/**
	 * iaPerlsOnStart lists the colours the level began with and feeds new top-row perls;
	 * iaPerlsInGame lists the colours still on the field and feeds the shooter. Each has seven
	 * slots, one per colour.
	 */
	int iaPerlsOnStart[] = null;
	int iaPerlsInGame[] = null;
	int iActivePerlsCount;
	int iStackedPerlsCount;
	int iZumaPerlsCount;
	/**
	 * Per-column drop animation offset in pixels: addPerlOnTop sets it to half a perl height,
	 * paintClassicLevel lowers it, and getDspY draws the column raised by it.
	 */
	int iaColumnsShifts[] = null;
	/**
	 * Frame counter of the fall-off animation, 0..15, advanced in paintClassicLevel.
	 */
	int iFallOffs = 0;
	
	// Flags
	boolean bUseWaves;
	boolean bBirdStealing;
	boolean bFloatingStones;
	boolean bDangerousState;
	boolean bArcadeMode;
	boolean bShakePerlsNeeded;
	/**
	 * bNextPerlReady tells the caller that the shot has ended and the next perl can be loaded;
	 * testPerl clears it and the placing, popping and shaking paths set it again.
	 */
	boolean bNextPerlReady;
	int iPreparedPerl;
	/**
	 * iNextBonusInXShots counts shots before prepareNextPerl offers a bonus perl. iNextBonus
	 * counts new top-row perls before one becomes a level bonus, and -1 means no bonus is pending.
	 */
	int iNextBonusInXShots;
	int iNextBonus;
	int iLastAddedCol;
	/**
	 * Flattened index of the bomb just placed, kept so explodePerls can tell a chained bomb from
	 * the one that started the blast.
	 */
	int iBombPerl;
	int iLevelNum;
	int iLevelType;
	
	// Snow
	boolean bFrozenLevel;
	/**
	 * iFreezeSpeed is the ice added to a frozen cell per update; frozenRowLast and frozenColLast
	 * hold the last cell unfrozePerls visited.
	 */
	int iFreezeSpeed;
	int frozenRowLast;
	int frozenColLast;
	
	// ZUMA
	int iZumaMoveTime = 65;
	/**
	 * Ticks left before the chain advances one cell. The value 65 is also the full step period
	 * that getDspX and the painters animate over.
	 */
	int iZumaMoveTimeBack = 65;
	/**
	 * iZumaEnd is the chain index where the crab is drawn; update compares the cell there with
	 * EMPTY_PERL to decide whether to pull the chain back.
	 */
	int iZumaEnd;
	int[] iaZumaPerls = null;
	/**
	 * Index of the last gap closed by removeZumaHoles, rechecked for a run once no gap remains; -1
	 * when none.
	 */
	int iZumaLastMovedIdx;
	
	// Paint
	int iLastDspX;
	
	// Multiplier
	int iPerlsToPop;
	/**
	 * iPerlsToPop is the size of the current pop, scored when its last cell goes. iPerlsOnStart
	 * counts every perl placed since the level began. iPerlsLeft and iRocksInPlay are recounted by
	 * updatePerlsInGameArray.
	 */
	int iPerlsOnStart;
	int iPerlsLeft;
	int iRocksInPlay;
	/**
	 * incMultiplier raises iMultiplierVal and refills iMultiplierTime; update lowers the time by
	 * 30 per tick and resets the value to zero when the time runs out.
	 */
	int iMultiplierTime;
	int iMultiplierVal;
	
	/**
	 * Countdown to the next falling perl on the drop level; update lowers it by 30 per tick and
	 * refills it to 2000.
	 */
	int iDropDownTimer;
	
	// Bird
	int iBirdSpeed;
	/**
	 * iBirdTimer counts ticks up to iBirdSpeed. On the birds level each full period shifts every
	 * column one step in iBirdDirection; on stealing levels the last ticks of each period show the
	 * bird taking a perl.
	 */
	int iBirdTimer;
	int iBirdDirection = 1;
	/**
	 * iBirdRow is -1 while no target is chosen; setPerlToSteal fills both the row and the column.
	 */
	int iBirdRow;
	int iBirdCol;
	int iBirdHeight;
	int iBirdHeight4;
	int iBirdWidth;
	int iBirdWidth2;
	
	// Player
	int iPlayerRow;
	/**
	 * Cell the shot is in during testPerl; the Last pair keeps the previous free cell, used when
	 * the shot has already entered an occupied one.
	 */
	int iPlayerCol;
	int iPlayerRowLast;
	int iPlayerColLast;
	
	// State
	boolean bFailed;
	/**
	 * bFailed is set when the stack passes the bottom row or the chain reaches its end, and only
	 * prepareLevel or prepareArcade clears it. bNoScoreForShakenPerls suppresses one fall-off
	 * score and is re-enabled when that fall finishes.
	 */
	boolean bNoScoreForShakenPerls;

	// fixed point scale: iVal * iMax / iRange
	static int GetScaleInt_fix(int iVal, int iMax, int iRange)
	{
		// Each operand is shifted into fixed point so the integer division keeps 8 fractional
		// bits; iVal << 16 overflows once iVal reaches 32768. Example with iVal 30, iMax 20,
		// iRange 65: 1966080 / 16640 = 118, times 5120 = 604160, and >> 16 gives 9, against 9.23
		// exact.
		return (iVal << 8 << 8) / (iRange << 8) * (iMax << 8) >> 8 >> 8;
	}

	/**
	 * Allocates every buffer for an 11 by 10 grid, empties the grid, then lets reset compute the
	 * layout. It must run before any other method, because reset and all later code index these
	 * arrays.
	 */
	void init()
	{
		iPerlsInLine = 11;
		iTotalLines = 10;

		iaColumnsShifts = new int[iPerlsInLine];

 		iaStackedPerls = new int[iPerlsInLine * iTotalLines];
		iaTestedPerls = new int[iPerlsInLine * iTotalLines];
		iaFallingPerls = new int[iPerlsInLine * iTotalLines];
		iaGroupedPerls = new int[iPerlsInLine * iTotalLines];
		// The chain has one row fewer than the grid: 9 rows of 11, 99 cells.
		iaZumaPerls = new int[iPerlsInLine * (iTotalLines - 1)];

		iaPerlsInGame = new int[7];
		iaPerlsOnStart = new int[7];

		iaPerls = new int[iTotalLines][];
		for(int iTmpLine = 0; iTmpLine < iTotalLines; iTmpLine++)
		{
			iaPerls[iTmpLine] = new int[iPerlsInLine];
			for(int iTmpPerl = 0; iTmpPerl < iPerlsInLine; iTmpPerl++)
				iaPerls[iTmpLine][iTmpPerl] = EMPTY_PERL;
		}

		reset();
	}

	/**
	 * Recomputes the pixel layout from the loaded sprites, skipping it while they are absent, then
	 * clears the column shifts, work lists, grid and per-shot flags. The level type, counters and
	 * multiplier are kept.
	 */
	void reset()
	{
		// params
		if(Resources.sprPerls != null)
		{
			iPerlWidth = Resources.sprPerlsWidth;
			iPerlWidth2 = iPerlWidth / 2;

			iPerlHeight = Resources.sprPerls.getHeight();
			iPerlHeight2 = iPerlHeight / 2;

 			// Leaves room above the grid for two lines of score font plus padding: a 10 pixel font
 			// gives (10 + 6) * 2 = 32.
 			iTopInit = (Resources.imgScoreFont.getHeight() + 6) * 2;
			iTop = iTopInit;

			// Centres 11 columns in the 240 pixel screen and moves a quarter perl right, so even
			// rows, drawn half a width further left, stay on screen. With 20 pixel perls: (240 -
			// 220) / 2 + 5 = 15, so iLeft is 5 and iRight is 235.
			iInnerLeft = (240 - iPerlsInLine * iPerlWidth) / 2 + iPerlWidth2 / 2;
			iLeft = iInnerLeft - iPerlWidth2;
			iRight = iInnerLeft + iPerlsInLine * iPerlWidth;
		}

		// resets
		for(int iTmp = iaColumnsShifts.length - 1; iTmp >= 0; iTmp--)
			iaColumnsShifts[iTmp] = 0;

		Common.resetIntsArray(iaStackedPerls);
		Common.resetIntsArray(iaTestedPerls);
		Common.resetIntsArray(iaFallingPerls);
		Common.resetIntsArray(iaGroupedPerls);
		Common.resetIntsArray(iaZumaPerls);

		resetPerls();

		bShakePerlsNeeded = false;
		bNoScoreForShakenPerls = false;
		iLastAddedCol = -1;
		iPerlsToPop = 0;
		iZumaLastMovedIdx = -1;
	}
	
	/**
	 * Drops every array reference; any method that indexes them afterwards fails until init runs
	 * again.
	 */
	void destroy()
	{
		iaColumnsShifts = null;
		iaStackedPerls = null;
		iaTestedPerls = null;
		iaFallingPerls = null;
		iaGroupedPerls = null;
		iaZumaPerls = null;
		iaPerlsInGame = null;
		iaPerlsOnStart = null;

		for(int iTmpLine = 0; iTmpLine < iTotalLines; iTmpLine++)
			iaPerls[iTmpLine] = null;
		iaPerls = null;

		Common.garbageCollect();
	}

	void resetPerls()
	{
		for(int iTmpLine = 0; iTmpLine < iTotalLines; iTmpLine++)
			for(int iTmpPerl = 0; iTmpPerl < iPerlsInLine; iTmpPerl++)
				iaPerls[iTmpLine][iTmpPerl] = EMPTY_PERL;
	}

	/**
	 * Writes the grid row by row, then counters, flags and work lists. load reads the same fields
	 * in the same order, so the two lists must be changed together. Any exception stops writing
	 * silently and leaves a partial record.
	 */
	void save(DataOutputStream out)
	{
		int i = 0;

		try
		{
			// Perls
			for(int iTmpLine = 0; iTmpLine < iTotalLines; iTmpLine++)
				for(int iTmpPerl = 0; iTmpPerl < iPerlsInLine; iTmpPerl++)
					out.writeInt(iaPerls[iTmpLine][iTmpPerl]);

			// counts
			out.writeInt(iActivePerlsCount);
			out.writeInt(iStackedPerlsCount);
			for(i = 0; i < iPerlsInLine; i++)
				out.writeInt(iaColumnsShifts[i]);
			out.writeInt(iFallOffs);

			// preps
			out.writeBoolean(bShakePerlsNeeded);
			out.writeBoolean(bNextPerlReady);
			out.writeInt(iPreparedPerl);
			out.writeInt(iNextBonusInXShots);
			out.writeInt(iNextBonus);
			out.writeInt(iLastAddedCol);
			out.writeInt(iBombPerl);
			out.writeInt(iLevelNum);
			out.writeInt(iPerlsToPop);
			out.writeInt(iPerlsOnStart);
			out.writeInt(iPerlsLeft);
			out.writeInt(iMultiplierTime);
			out.writeInt(iMultiplierVal);

			// arrays
			Common.saveIntArrayValues(iaStackedPerls, out);
			Common.saveIntArrayValues(iaTestedPerls, out);
			Common.saveIntArrayValues(iaFallingPerls, out);
			Common.saveIntArrayValues(iaGroupedPerls, out);
			Common.saveIntArrayValues(iaPerlsOnStart, out);
			Common.saveIntArrayValues(iaPerlsInGame, out);		
		}
		catch(Throwable e) {}
	}
	
	void load(DataInputStream in)
	{
		// A restored game is treated as arcade, which changes the cleared-field reward in
		// activePerls and the bonus choices.
		bArcadeMode = true;

		int i = 0;

		try
		{
			// Perls
			for(int iTmpLine = 0; iTmpLine < iTotalLines; iTmpLine++)
				for(int iTmpPerl = 0; iTmpPerl < iPerlsInLine; iTmpPerl++)
					iaPerls[iTmpLine][iTmpPerl] = in.readInt();

			// counts
			iActivePerlsCount = in.readInt();
			iStackedPerlsCount = in.readInt();
			for(i = 0; i < iPerlsInLine; i++)
				iaColumnsShifts[i] = in.readInt();
			iFallOffs = in.readInt();

			// preps
			bShakePerlsNeeded = in.readBoolean();
			bNextPerlReady = in.readBoolean();
			iPreparedPerl = in.readInt();
			iNextBonusInXShots = in.readInt();
			iNextBonus = in.readInt();
			iLastAddedCol = in.readInt();
			iBombPerl = in.readInt();
			iLevelNum = in.readInt();
			iPerlsToPop = in.readInt();
			iPerlsOnStart = in.readInt();
			iPerlsLeft = in.readInt();
			iMultiplierTime = in.readInt();
			iMultiplierVal = in.readInt();

			// arrays
			Common.loadIntArrayValues(iaStackedPerls, in);
			Common.loadIntArrayValues(iaTestedPerls, in);
			Common.loadIntArrayValues(iaFallingPerls, in);
			Common.loadIntArrayValues(iaGroupedPerls, in);
			Common.loadIntArrayValues(iaPerlsOnStart, in);
			Common.loadIntArrayValues(iaPerlsInGame, in);
		}
		catch(Throwable e) {}
		
		// The danger state is recomputed from the restored grid rather than saved.
		updateDangerousState();
	}
	
	/**
	 * Counts coloured cells, those whose decoded value is 0..6, so rocks, shells and raw specials
	 * are not counted. At zero in arcade mode it awards 100 points with a label and a sound. On a
	 * normal level it tests achievement 9 when the level shows no stat item, the player has not
	 * failed and the level is not a drop level. updatePerlsInGameArray calls it after every
	 * recount.
	 */
	int activePerls()
	{
		int iActive = 0;

		for(int j = 0; j < iTotalLines; j++)
		{
			for(int i = 0; i < iPerlsInLine; i++)
			{
				// is not empty
				if(iaPerls[j][i] != EMPTY_PERL && getPerlVal(j, i) < 7)
					iActive++;
			}
		}


		if(bArcadeMode)
		{
			// all perls popped
			if(iActive == 0 && !bFailed)
			{
				// show label
				M.canvas.createCongratLabel(0, 0, Resources.sprLabelBrilliant);
				C.sounds.playSound(2, 6, 10);

				// octopus
				C.level.figState[C.level.idx_octopus] = 1;
				C.level.figRes5[C.level.idx_octopus] = 100;

				// score
				C.level.player.incScore(100);
				M.canvas.createScoreLabel(iLastPerlXPos, iLastPerlYPos, 100);
			}
		}
		else
		{
			// level complete
			if(iActive == 0 && M.canvas.level.statItemToShow(iLevelNum) == 0 && !bFailed && iLevelType != LEVEL_TYPE_DROP)
				M.canvas.level.testAchievement(9);
		}

		return iActive;
	}

	// get level bonus
	int getNextBonus()
	{
		// Gap before the next bonus: one or two full rows plus part of a row. Random draws of 1
		// and 4 give (1 + 1) * 11 + 4 = 26.
		return (1 + Common.getRandomUInt(2)) * iPerlsInLine + Common.getRandomUInt(iPerlsInLine);
	}
	/**
	 * Returns the given colour lifted by 600, 700 or 800. The range is chosen by level number, or
	 * by random draws in arcade, and anything unmatched falls through to +600. getPerlVal still
	 * reads the colour from the last two digits.
	 */
	int getLevelBonus(int oldPerlVal)
	{
		// is level in arcade mode
		if(!bArcadeMode)
		{
			// offer magic for special levels
			switch(iLevelNum)
			{
				// With no break, an odd draw on these levels continues into the 38/39 case, which
				// then returns +600 or +800.
				case 10: case 11: case 12: case 14:
					if(Common.getRandomUInt(100) % 2 == 0)
						return oldPerlVal + 800;
				case 38: case 39:
					if(Common.getRandomUInt(100) % 2 == 0)
						return oldPerlVal + 600;
					else
						return oldPerlVal + 800;
				case 5: case 6: case 7:
					// On levels 5..7 a third of the draws give +700 and a third +800; the rest
					// break out to the general +600.
					int iRandVal = Common.getRandomUInt(100) % 3;
					if(iRandVal == 0)
						return oldPerlVal + 700;
					else if(iRandVal == 1)
						return oldPerlVal + 800;
					break;
				case 8: case 9:
					if(Common.getRandomUInt(100) % 2 == 0)
						return oldPerlVal + 700;
					break;
			}
		}
		else
		{
			// in arcade mode
			if(Common.getRandomUInt(100) % 3 == 0)
				return oldPerlVal + 700;
			else if(Common.getRandomUInt(100) % 5 == 0)
				return oldPerlVal + 800;
		}


		// general bonus
		return oldPerlVal + 600;
	}

	// load level
	void loadLevel(int iLevNum)
	{
		// Reads the resource "/" + level + ".l" as one byte per cell in row order, 110 in all, and
		// converts each byte to a cell value. Errors are swallowed, which leaves the grid partly
		// filled, and the colour lists are rebuilt either way.
		InputStream levelIS;
		DataInputStream levelDIS;
		try
		{
			String path = "/" + iLevNum + ".l";
			levelIS = Common._class.getResourceAsStream(path);
			levelDIS = new DataInputStream(levelIS);

			for(int j = 0; j < iTotalLines; j++)
			{
				for(int i = 0; i < iPerlsInLine; i++)
				{
					int iPerlVal = levelDIS.readByte();

					// readByte is signed, so stored values above 127 come back negative. -1 is
					// reserved for an empty cell; other negatives are shifted back up by 256.
					if(iPerlVal < -1)
						iPerlVal += 256;

					if(iPerlVal == -1)
					{
 						iaPerls[j][i] = EMPTY_PERL;
					}
					else
					{
						// calculate count of perl on start
						iPerlsOnStart++;

						// set perl to empty place
						if(iPerlVal == PERL_ROCK)
						{
							iaPerls[j][i] = iPerlVal + 300;
						}
						else if(iPerlVal == PERL_SHELL)
						{
							iaPerls[j][i] = iPerlVal + 200;
						}
						else if(iPerlVal == PERL_BOUNCE)
						{
							iaPerls[j][i] = iPerlVal;
						}
						else 
						{
							// The units digit is kept as the colour and the tens digit moves to
							// the hundreds: byte 53 becomes 3 + 500 = 503.
							iaPerls[j][i] = iPerlVal % 10 + iPerlVal / 10 * 100;
						}
					}
				}
			}

			// clear
			levelDIS.close();
			levelDIS = null;
			levelIS.close();
			levelIS = null;
			System.gc();
		}
		catch(Exception e) {}

		// Builds the in-game colour list from the loaded grid and copies it to the start list,
		// from which addPerlOnTop later draws new top perls.
		updatePerlsInGameArray();

		// set level perls list
		Common.resetIntsArray(iaPerlsOnStart);
		Common.addIntsToArray(iaPerlsOnStart, iaPerlsInGame);
	}

	// make random level
	void createRandomPerls(int iCountOfRows, int iTypesCount, int iCountOfBonuses)
	{
		// Fills the first iCountOfRows rows with random colours below iTypesCount. Each time the
		// gap from getNextBonus runs out, one cell becomes a level bonus, until iCountOfBonuses
		// are placed. Bonuses still unplaced arm iNextBonus, so that addPerlOnTop places them
		// later in new top perls.
		int iNextBonusCount = getNextBonus();

		// fill
		for(int j = 0; j < iCountOfRows; j++)
		{
			for(int i = 0; i < iPerlsInLine; i++)
			{
				// set
				iPerlsOnStart++;
				iaPerls[j][i] = Common.getRandomUInt(iTypesCount);

				// bonus
				if(iCountOfBonuses > 0)
				{
					// get gap count
					if(iNextBonusCount > 0)
					{
						iNextBonusCount--;
					}
					// swap
					else
					{
						iCountOfBonuses--;
						iNextBonusCount = getNextBonus();

						iaPerls[j][i] = getLevelBonus(iaPerls[j][i]);
					}
				}
			}
		}

		if(iCountOfBonuses > 0)
			iNextBonus = getNextBonus();

		// create array of perls in game
		updatePerlsInGameArray();

		Common.printIntArray(iaPerlsInGame);

		// set level perls list
		Common.resetIntsArray(iaPerlsOnStart);
		Common.addIntsToArray(iaPerlsOnStart, iaPerlsInGame);

 		Common.printIntArray(iaPerlsOnStart);
	}

	// prepare level
	void prepareLevel(int iLevNum)
	{
 		// Resets the per-level flags and counters, then builds the field for level iLevNum: file
 		// levels through loadLevel, random classic levels through createRandomPerls, chain levels
 		// from a generated sequence, and the drop level with nothing. It then sets the bonus gap,
 		// updates the danger state and picks the first perl to shoot. A level number not listed
 		// leaves the grid and level type as they were.
 		iLevelNum = iLevNum;

		// multiplier
		iMultiplierVal = 0;
		iMultiplierTime = 0;
	
		// flags
		bArcadeMode = false;
		bFailed = false;
		bUseWaves = false;
		bFloatingStones = false;
		bBirdStealing = false;
		bFrozenLevel = false;
		frozenRowLast = -1;
		frozenColLast = -1;
		iNextBonus = -1;
		iPerlsOnStart = 0;
		iPerlsLeft = 0;

		switch(iLevNum)
		{
			case 39:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;
				createRandomPerls(6, 7, 5);
				break;
			}

			case 38:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;
				createRandomPerls(6, 5, 5);
				break;
			}

			case 37:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;
				loadLevel(iLevNum);
				break;
			}

			// drop mode
			case 36:
			{
				iLevelType = LEVEL_TYPE_DROP;

				// The drop level keeps no grid; createDropdownPerl uses rows 0..3 of iaPerls as
				// colour, x, y and speed slots.
				iDropDownTimer = 2000;
				break;
			}

			// ZUMA
			case 35: case 34: case 33:
			{
				iLevelType = LEVEL_TYPE_ZUMA;

				// set up
				int iPerlValLast = -1;
				int iRepeatCount = 0;
				int iRandomCount, iRandPerlVal;
				iZumaEnd = 0;

				// get count of perls
				iRandomCount = 60;
				
				if(iLevNum == 35)
					iRandomCount = 50;

				// fill
				for(int i = 0; i < iRandomCount; i++)
				{
					// set
					iRandPerlVal = iaZumaPerls[i] = Common.getRandomUInt(iLevNum - 30);

					// check last for equal
					if(iPerlValLast == iRandPerlVal)
					{
						iRepeatCount++;

						if(iRepeatCount > 1)
						{
							// swap
							do
							{
								iRandPerlVal = iaZumaPerls[i] = Common.getRandomUInt(iLevNum - 30);
							}
							while(iPerlValLast == iRandPerlVal);
							iRepeatCount = 0;
							iPerlValLast = iRandPerlVal;
						}
					}
					else
					{
						iRepeatCount = 0;
						iPerlValLast = iRandPerlVal;
					}
				}

				iZumaPerlsCount = iRandomCount;

				// create array of perls in game
				updatePerlsInGameArray();

				iLastDspX = -240;

				break;
			}

			// Snow mode
			case 32:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;

				// Ice grows by 3 per update on the snow levels; see freezePerls.
				iFreezeSpeed = 3;
				bFrozenLevel = true;

				loadLevel(iLevNum);
				break;
			}

			case 31:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;

				iFreezeSpeed = 3;
				bFrozenLevel = true;

				loadLevel(iLevNum);
				break;
			}

			case 30:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;

				iFreezeSpeed = 3;
				bFrozenLevel = true;

				loadLevel(iLevNum);
				break;
			}

			// floating stones
			case 29:			
			case 28:			
			case 27:
			case 26:
			{
				bFloatingStones = true;

				iLevelType = LEVEL_TYPE_CLASSIC;
				loadLevel(iLevNum);
 				break;
			}

			case 25:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;
				loadLevel(iLevNum);
				break;
			}

			case 24:		
			case 23:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;
				break;
			}

			case 22:
			case 21:
			case 20:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;
				loadLevel(iLevNum);

				break;
			}

			// Birds
			case 19:
			case 18:
			{
				iLevelType = LEVEL_TYPE_BIRDS;
				loadLevel(iLevNum);
				initBirdStealing();

				// initBirdStealing drew a random period; the birds level replaces it with 70, so
				// the columns shift about every 70 ticks.
				iBirdSpeed = 70;

				// The bird starts over column 5, the middle of 11, and update moves it with each
				// shift.
				iBirdCol = 5;

				iBirdHeight = Resources.imgBird.getHeight();
				iBirdHeight4 = iBirdHeight / 4;

				iBirdWidth = Resources.imgBird.getWidth();
				iBirdWidth2 = iBirdWidth / 2;
				break;
			}

			// levels, where bird stealing perls
			case 17:
			case 16:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;
				loadLevel(iLevNum);
				bBirdStealing = true;
				initBirdStealing();

				break;
			}

			case 15:
			case 14:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;
				loadLevel(iLevNum);

				break;
			}

			// anchor
			case 13:
			case 12:
			case 11:
			case 10:
 			{
				iLevelType = LEVEL_TYPE_ANCHOR;
				loadLevel(iLevNum);

				break;
			}

			case 9:
			case 8:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;
				loadLevel(iLevNum);

				break;
			}

			// classic
			case 7:
			case 6:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;
				// Levels 6 and 7 use as many colours as the level number and place 3 or 4 bonuses
				// in the rows.
				createRandomPerls(6, iLevNum, iLevNum - 3);

				// This gap replaces any gap set by createRandomPerls, so new top perls keep
				// receiving bonuses on these levels.
				iNextBonus = (1 + Common.getRandomUInt(2)) * iPerlsInLine + Common.getRandomUInt(iPerlsInLine);

				break;
			}

			case 5:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;
				createRandomPerls(6, iLevNum, 0);

				iNextBonus = (1 + Common.getRandomUInt(2)) * iPerlsInLine + Common.getRandomUInt(iPerlsInLine);

				break;
			}

			case 4:
			case 3:
			{
				iLevelType = LEVEL_TYPE_CLASSIC;
				createRandomPerls(5, iLevNum, 0);

				iNextBonus = (2 + Common.getRandomUInt(2)) * iPerlsInLine + Common.getRandomUInt(iPerlsInLine);

				break;
			}

			case 2:
			case 1:
			case 0:
 			{
				iLevelType = LEVEL_TYPE_CLASSIC;
				loadLevel(iLevNum);

				break;
			}
		}

		// The first bonus perl is offered after 6 shots plus a random extra.
		setShotsBetweenBonuses();

		updateDangerousState();
		prepareNextPerl();
	}

	void prepareArcade()
	{
		iLevelNum = 0;

		// multiplier
		iMultiplierVal = 0;
		iMultiplierTime = 0;
	
		// flags
		bArcadeMode = true;
		bFailed = false;
		bUseWaves = false;
		bFloatingStones = false;
		bBirdStealing = false;
		bFrozenLevel = false;
		frozenRowLast = -1;
		frozenColLast = -1;
		iNextBonus = -1;
 		iPerlsOnStart = 0;
		iPerlsLeft = 0;

		// classic
 		iLevelType = LEVEL_TYPE_CLASSIC;
 		createRandomPerls(5, 4, 0);

		iNextBonus = (2 + Common.getRandomUInt(2)) * iPerlsInLine + Common.getRandomUInt(iPerlsInLine);

		setShotsBetweenBonuses();

		updateDangerousState();
		prepareNextPerl();
	}

	/**
	 * Restarts the steal period: the timer goes to 0, the new length is (2 + r) * 65 ticks for a
	 * draw r (r = 1 gives 195), and no target is chosen yet.
	 */
	void initBirdStealing()
	{
		// clear
		iBirdTimer = 0;

		// speed
		iBirdSpeed = (2 + Common.getRandomUInt(4)) * 65;

		// init
		iBirdRow = -1;
	}

	/**
	 * Picks one target per period. It counts the occupied cells in rows 2 and below, draws a
	 * number under that count, and walks the same cells to the one reached. Draws of 0 and 1 both
	 * land on the first occupied cell. With no occupied cell, the row stays -1 and the next call
	 * tries again.
	 */
	void setPerlToSteal()
	{
		// exit if not empty
		if(iBirdRow != -1)
			return;

        // reset col
        iBirdCol = -1;

        // get list of used
        int iUsedPerls = 0;
        for(int j = 2; j < iTotalLines; j++)
            for(int i = 0; i < iPerlsInLine; i++)
                if(iaPerls[j][i] == EMPTY_PERL)
                    continue;
                else
                    iUsedPerls++;

        // get random from list
        int iRandom = Common.getRandomUInt(iUsedPerls);

        // get purpouse
        for(int j = 2; j < iTotalLines; j++)
            for(int i = 0; i < iPerlsInLine; i++)
            {
                // is perl
                if(iaPerls[j][i] != EMPTY_PERL)
                {
                    iRandom--;
                    if(iRandom <= 0)
                    {
                        iBirdRow = j;
                        iBirdCol = i;

                        return;
                    }
                }
            }
	}

	// ----------------------------------------------------------------------------
	// Game functions
	// ----------------------------------------------------------------------------
	int getBottom()
	{
		// Pixel y just below the last grid row, measured from the fixed top rather than the moving
		// one.
		return iTopInit + iTotalLines * iPerlHeight;
	}

	void resetPerlAdd()
 	{
		iLastAddedCol = -1;
	}

	/**
	 * Pushes column iCol down one cell and puts a start colour in row 0, which becomes a level
	 * bonus when the iNextBonus gap runs out. Out-of-range columns are ignored, as is the same
	 * column twice in a row until resetPerlAdd. Setting the shift first makes the column paint
	 * raised and slide into place.
	 */
	void addPerlOnTop(int iCol)
	{
		if(iCol < 0)
			return;
		if(iCol > iPerlsInLine - 1)
			return;
		if(iLastAddedCol == iCol)
			return;

		// set shift
		iaColumnsShifts[iCol] = iPerlHeight2;

 		// move current column down
		shiftColDown(iCol);

		// get random peral
		iaPerls[0][iCol] = Common.intInArray(iaPerlsOnStart, Common.getRandomUInt(Common.intsInArray(iaPerlsOnStart)));

		// if next event created
		if(iNextBonus != -1)
		{
			// get gap count
			if(iNextBonus > 0)
			{
				iNextBonus--;
			}
			// swap
			else
			{
				iNextBonus = getNextBonus();

				iaPerls[0][iCol] = getLevelBonus(iaPerls[0][iCol]);
			}
		}

		Common.printIntArray(iaPerlsOnStart);

		// increase count of perls on start
		iPerlsOnStart++;

		iLastAddedCol = iCol;

		// create bubbles
		M.canvas.createBubbles(iInnerLeft + iCol * iPerlWidth + iPerlWidth2, iTop);

		updateDangerousState();
	}

	boolean canAddPerl(int iRow, int iCol)
	{
		// Tells whether a perl in row iRow, column iCol would hang from the row above: from the
		// cell directly above, or from the diagonal given by the hex offset (left for even rows,
		// right for odd ones). Row 0 gives false. A row past the bottom marks the level failed and
		// returns true.
		if(iRow > iTotalLines - 1)
		{
			bFailed = true;
			return true;
		}

		if(iRow > 0)
		{
			int iLine = iRow - 1;

			// top
			if(iaPerls[iLine][iCol] != EMPTY_PERL)
				return true;
			else
			{
				// horisontal
				if(iRow % 2 == 0)
				{
					// right
					if(iCol > 0 && iaPerls[iLine][iCol - 1] != EMPTY_PERL)
						return true;
				}
				else
				{
					// left
					if(iCol < iPerlsInLine - 2 && iaPerls[iLine][iCol + 1] != EMPTY_PERL)
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Places a perl in an empty cell, lifting a shell to 209 as loadLevel does; an occupied cell
	 * is left alone. A row past the bottom fails the level instead.
	 */
	void addPerl(int iRow, int iCol, int iPerlVal)
	{
		// dont add if not above line
		if(iRow > iTotalLines - 1)
		{
			bFailed = true;
			return;
		}
		// dont insert if not empty
		if(iaPerls[iRow][iCol] != EMPTY_PERL)
			return;

		if(iPerlVal == PERL_SHELL)
			iPerlVal += 200;

		// insert
		iaPerls[iRow][iCol] = iPerlVal;
		iPerlsOnStart++;

		// create bubbles
		M.canvas.createBubbles(iInnerLeft + iCol * iPerlWidth + iPerlWidth2, iTop + iRow * iPerlHeight + iPerlHeight2);

		updateDangerousState();
	}

	/**
	 * Lowest row holding any perl, or -1 when the grid is empty.
	 */
	int getLastRowForAdd()
	{
		for(int j = iTotalLines - 1; j >= 0; j--)
			for(int i = 0; i < iPerlsInLine; i++)
				if(iaPerls[j][i] != EMPTY_PERL)
					return j;
		return -1;
	}

	/**
	 * Picks a random occupied cell in iLine by counting down from the row count minus a draw: 4
	 * perls and a draw of 1 give the third occupied column. A row with no occupied cell returns
	 * -1.
	 */
	int getColForAdd(int iLine)
	{
		int iCountInLine = getPerlsInRow(iLine);
		int iRand = iCountInLine - Common.getRandomUInt(iCountInLine);
		for(int i = 0; i < iPerlsInLine; i++)
		{
			if(iaPerls[iLine][i] != EMPTY_PERL)
			{
				if(--iRand == 0)
					return i;
			}
		}

		return -1;
	}

	int getPerlsInRow(int iLine)
	{
		int iCount = 0;
		for(int i = 0; i < iPerlsInLine; i++)
			if(iaPerls[iLine][i] != EMPTY_PERL)
				iCount++;

		return iCount;
	}

	int getPerlsInCol(int iCol)
	{
		int iCount = 0;
		for(int j = 0; j < iTotalLines; j++)
			if(iaPerls[j][iCol] != EMPTY_PERL)
				iCount++;

		return iCount;
	}

	/**
	 * Moves every cell of iCol one row down; the bottom value is lost, and if it held a perl the
	 * level fails. Queued pops in the column are re-indexed with the move, so paintClassicLevel
	 * still clears the right cells: entry 1037 at row 3, column 4 becomes 1048. Row 0 keeps its
	 * old value for the caller to overwrite.
	 */
	void shiftColDown(int iCol)
	{
		if(iaPerls[iTotalLines - 1][iCol] != EMPTY_PERL)
			bFailed = true;

		for(int j = iTotalLines - 1; j >= 1; j--)
		{
			// shift perl
			iaPerls[j][iCol] = iaPerls[j - 1][iCol];

			// shift stacked bubbles
			if(iStackedPerlsCount > 0)
			{
				int iCur2DPerl;
				int iCol2D;
				int iRow2D;
				for(int iSt = 0; iSt < iStackedPerlsCount; iSt++)
				{
					iCur2DPerl = iaStackedPerls[iSt] % 1000;
					iCol2D = iCur2DPerl % iPerlsInLine;
					// is in this col
					if(iCol2D == iCol)
					{
						iRow2D = iCur2DPerl / iPerlsInLine;

						// is in prev line
						if(iRow2D == j - 1)
						{
							// swap it to new line
							iaStackedPerls[iSt] -= iCur2DPerl;
							iaStackedPerls[iSt] += (iRow2D + 1) * iPerlsInLine + iCol2D;
						}
					}
				}
			}
		}

		updateDangerousState();
	}

	/**
	 * Copies each column into the one on its left and empties the last column, overwriting the old
	 * column 0. Returns true when the new column 0 is empty; update turns the bird around when it
	 * is not.
	 */
	boolean shiftColsLeft()
	{
		for(int i = 1; i < iPerlsInLine; i++)
		{
			for(int j = iTotalLines - 1; j >= 0; j--)
			{
				iaPerls[j][i - 1] = iaPerls[j][i];
				iaPerls[j][i] = EMPTY_PERL;
			}
		}

		return getPerlsInCol(0) == 0;
	}

	/**
	 * Mirror of shiftColsLeft: copies each column one step right, empties column 0, and reports
	 * whether the new last column is empty.
	 */
	boolean shiftColsRight()
	{
		for(int i = iPerlsInLine - 2; i >= 0; i--)
		{
			for(int j = iTotalLines - 1; j >= 0; j--)
			{
				iaPerls[j][i + 1] = iaPerls[j][i];
				iaPerls[j][i] = EMPTY_PERL;
			}
		}

		return getPerlsInCol(iPerlsInLine - 1) == 0;
	}

	/**
	 * Sets bDangerousState, which makes the painters draw the warning line; on chain and anchor
	 * levels it may also set bFailed, which it never clears.
	 */
	void updateDangerousState()
	{
		// set the state
		if(iLevelType == LEVEL_TYPE_ZUMA)
		{
			// The chain is in danger once it fills the cell 11 before its end, index 87, and fails
			// when it reaches the last cell, 98.
			bDangerousState = iaZumaPerls[iaZumaPerls.length - 1 - iPerlsInLine] != EMPTY_PERL;
			bFailed |= iaZumaPerls[iaZumaPerls.length - 1] != EMPTY_PERL;
		}
		else if(iLevelType == LEVEL_TYPE_ANCHOR)
		{
			int iRow = getLastRowForAdd();
			// Gap between the field bottom and the bottom of the lowest occupied row. With 20
			// pixel perls, iTopInit and iTop both 40, and the lowest row 8: 240 - 220 = 20. That
			// is danger when the sprite is wider than 10, and failure once the gap reaches 0.
			int iSpace = (iTopInit + iPerlHeight * iTotalLines) - (iTop + iPerlHeight * (iRow + 1));
			bDangerousState = iSpace < 2 * Resources.sprPerlsWidth;
			bFailed |= iSpace <= 0;
		}
		else
		{
			// Other levels are in danger as soon as any cell of the second-to-last row is
			// occupied.
			for(int i = iPerlsInLine - 1; i >= 0; i--)
			{
				if(iaPerls[iTotalLines - 2][i] != EMPTY_PERL)
				{
					bDangerousState = true;
					return;
				}
			}

			bDangerousState = false;
		}
	}

	// update count of perls in game
	void updatePerlsInGameArray()
	{
		// Recounts the field: distinct colours into iaPerlsInGame, coloured cells into iPerlsLeft,
		// and rocks and shells by decoded value into iRocksInPlay. Grid levels read decoded
		// values, so frozen and bonus cells count as their colour; the chain reads raw values. It
		// ends by refreshing iActivePerlsCount through activePerls.
		iRocksInPlay = 0;
		iPerlsLeft = 0;

		// reset
		Common.resetIntsArray(iaPerlsInGame);

		// classic level or bird
		if(iLevelType == LEVEL_TYPE_CLASSIC || iLevelType == LEVEL_TYPE_BIRDS || iLevelType == LEVEL_TYPE_ANCHOR)
		{
			int iPerl;
			for(int j = iTotalLines - 1; j >= 0; j--)
			{
				for(int i = 0; i < iPerlsInLine; i++)
				{
					// filter
					if((iPerl = getPerlVal(j, i)) == EMPTY_PERL)
						continue;
					if(iPerl < 7)
					{
						iPerlsLeft++;

						// add to list
						if(!Common.arrayContainsInt(iaPerlsInGame, iPerl))
							Common.addIntToArray(iaPerlsInGame, iPerl);
					}
					else if(iPerl == PERL_ROCK || iPerl == PERL_SHELL)
						iRocksInPlay++;
				}
			}
		}

		// Zuma
		if(iLevelType == LEVEL_TYPE_ZUMA)
		{
			for(int i = iaZumaPerls.length - 1; i >= 0; i--)
			{
				// filter
				int iPerl = iaZumaPerls[i];
				if(iPerl == EMPTY_PERL)
					continue;
				if(iPerl < 7)
				{
					// add to list
					if(!Common.arrayContainsInt(iaPerlsInGame, iPerl))
						Common.addIntToArray(iaPerlsInGame, iPerl);
				}
			}
		}

		// update other stuff
		iActivePerlsCount = activePerls();
	}

	// get bonus
	int getBonusPerlType()
	{
		// Chooses the bonus kind offered to the shooter. Arcade gives a bomb on one draw in three
		// past level 5, and X2 otherwise. Listed levels use fixed mixes, some of which return
		// EMPTY_PERL for no bonus, and unlisted levels always get EMPTY_PERL.
		int iBonusType = EMPTY_PERL;

		if(bArcadeMode)
		{
			int iRandom = Common.getRandomUInt(200);
			if(M.canvas.level.iLevelNum > 5 && iRandom % 3 == 0)
				iBonusType = PERL_BOMB;
			else
				iBonusType = PERL_X2;
		}
		else
		{
			switch(iLevelNum)
			{
				case 19: case 13: case 12: case 11:
				{
					iBonusType = (Common.getRandomUInt(100) % 2 == 0) ? PERL_X2 : EMPTY_PERL;
					break;
				}
				case 32:
				{
					// A draw below 300 splits into three bands of 100: the first gives X2, the
					// second X3, the third a bomb.
					switch(Common.getRandomUInt(300) / 100)
					{
						case 1: // X3
							iBonusType = PERL_X3;
							break;
						case 2: // Bomb
							iBonusType = PERL_BOMB;
							break;
						case 0:
						default: // X2
							iBonusType = PERL_X2;
							break;
					}

					break;
				}
				case 31:
				{
					// X3 or none
					iBonusType = Common.getRandomUInt(100) % 2 == 0 ? PERL_X3 : EMPTY_PERL;
					break;
				}
				case 17: case 16: case 15: case 9: case 8: case 7: case 6:
				{
					switch(Common.getRandomUInt(300) / 100)
					{
						case 1: // Bomb
							iBonusType = PERL_BOMB;
							break;
						case 2: // none
							iBonusType = EMPTY_PERL;
							break;
						case 0:
						default: // X2
							iBonusType = PERL_X2;
							break;
					}

					break;
				}
				case 39: case 38: case 37:
				{
					// X2 or Bomb
					iBonusType = Common.getRandomUInt(100) % 2 == 0 ? PERL_X2 : PERL_BOMB;
					break;
				}
			}
		}

		return iBonusType;
	}

	void setShotsBetweenBonuses()
	{
		// Shots until the next bonus: 6 plus a random extra.
		iNextBonusInXShots = 6 + Common.getRandomUInt(4);
	}

	/**
	 * Recolours every cell in 500..599 with a random colour still in play, keeping the 500 offset,
	 * so 503 may become 501, and shows two bubble bursts per changed cell. prepareNextPerl calls
	 * it on its normal path.
	 */
	void changeSwitchPerls()
	{
		if(iLevelType != LEVEL_TYPE_ZUMA)
		for(int j = 0; j < iTotalLines; j++)
			for(int i = 0; i < iPerlsInLine; i++)
			{
				int iPerlVal = iaPerls[j][i];
				if(iPerlVal >= 500 && iPerlVal < 600)
				{
					// get new value
					iaPerls[j][i] = 500 + Common.intInArray(iaPerlsInGame, Common.getRandomUInt(Common.intsInArray(iaPerlsInGame)));

					// create bubbles
					M.canvas.createBubbles(
						iInnerLeft +            getDspX(i) +  i * iPerlWidth,
						iTop +       getDspY(i) + j * iPerlHeight + iPerlHeight2);
					M.canvas.createBubbles(
						iInnerLeft +            getDspX(i) +  i * iPerlWidth,
						iTop +       getDspY(i) + j * iPerlHeight + iPerlHeight2);
				}
			}
	}

	/**
	 * After a pop removes colours, replaces the prepared perl and the player's loaded perl with a
	 * colour still in play if theirs has gone. Specials above 6, an empty colour list, and an
	 * empty or moving player perl are left alone.
	 */
	void updatePreparedPerl()
	{
		// dont if empty array
		if(Common.intsInArray(iaPerlsInGame) == 0)
			return;

		// if is an option
		if(iPreparedPerl > 6)
			return;

 		// if not in list
		if(!Common.arrayContainsInt(iaPerlsInGame, iPreparedPerl))
			iPreparedPerl = Common.intInArray(iaPerlsInGame, Common.getRandomUInt(Common.intsInArray(iaPerlsInGame)));

		// if player prepared perl is option
		if(M.canvas.level.player.perlType == EMPTY_PERL)
			return;
		if(M.canvas.level.player.perlSpd != 0)
			return;
		if(M.canvas.level.player.perlType > 6)
			return;

		// if not in list
		if(!Common.arrayContainsInt(iaPerlsInGame, M.canvas.level.player.perlType))
			M.canvas.level.player.perlType = Common.intInArray(iaPerlsInGame, Common.getRandomUInt(Common.intsInArray(iaPerlsInGame)));
	}

	/**
	 * Chooses the next perl. It gives a bomb when rocks and shells are at least half the coloured
	 * perls (4 rocks against 7 colours: 4 >= 3), a random colour when no colour is left, and
	 * otherwise a colour from play, swapped for a bonus kind when the shot countdown runs out. The
	 * two early returns skip changeSwitchPerls.
	 */
	void prepareNextPerl()
	{
		updatePerlsInGameArray();

		// too many rocks left, give a bomb
		if(iRocksInPlay > 0 && iRocksInPlay >= iPerlsLeft / 2)
		{
			iPreparedPerl = PERL_BOMB;
			bNextPerlReady = true;
			return;
		}
		else
		{
			// if no perls on start
			if(Common.intsInArray(iaPerlsInGame) == 0)
			{
				// get random perl
				iPreparedPerl = Common.getRandomUInt(7);

				bNextPerlReady = true;
				return;
			}

			iPreparedPerl = Common.intInArray(iaPerlsInGame, Common.getRandomUInt(Common.intsInArray(iaPerlsInGame)));
			
			// create bonus
			if(iNextBonusInXShots > 0)
			{
				iNextBonusInXShots--;
			}
			else
			{
				setShotsBetweenBonuses();

				int iPerlVal = getBonusPerlType();
				if(iPerlVal != EMPTY_PERL)
					iPreparedPerl = iPerlVal;
			}

			bNextPerlReady = true;
		}

		changeSwitchPerls();
	}

	/**
	 * The window shrinks as the multiplier grows. At 0 it is 2500 + 2500 = 5000; at 4 the scaled
	 * part is 1494, giving 3994; from 10 on it is 2500. update spends 30 per tick, so 5000 lasts
	 * about 167 ticks.
	 */
	int getMultiplierTime()
	{
		// time decreasing for each next multiplier
		return 2500 + GetScaleInt_fix(10 - (iMultiplierVal < 10 ? iMultiplierVal : 10), 2500, 10);
	}

	void incMultiplier()
	{
		iMultiplierTime = getMultiplierTime();
		iMultiplierVal++;

		// ACHIEVEMENTS
		if(iMultiplierVal == 15)
			M.canvas.level.testAchievement(1);
	}

	/**
	 * Settles a shot in cell (iLineLast, iPointerCol) beside the struck cell (iPerlRow, iPerlCol)
	 * and resolves it. X2 joins neighbouring groups, a bomb marks cells within four steps, and any
	 * other perl marks its same-colour group. Three or more marked cells, or any bomb, are queued
	 * with 1000 added for paintClassicLevel to pop; otherwise the perl stays. Returns false only
	 * for an X3 on a frozen level, which does its work in unfrozePerls.
	 */
	boolean placePerl(int iLineLast, int iPointerCol, int iPerlRow, int iPerlCol, int iPerlVal)
	{
		// Bomb
		iBombPerl = EMPTY_PERL;

		// frozen level
		if(bFrozenLevel)
		{
			// detect if need to break ice
			unfrozePerls(iaStackedPerls, iPerlRow, iPerlCol, iPerlVal, iPerlVal == PERL_X3 ? 4 : 3);
			// On frozen levels the shot first thaws cells around the struck one, one step further
			// for X3; the visited list is then cleared so that thawed cells are not popped.
			Common.resetIntsArray(iaStackedPerls);
			iStackedPerlsCount = 0;

			// in case of X3 we already have done placing
			if(iPerlVal == PERL_X3)
				return false;
		}

		// reset
		Common.resetIntsArray(iaStackedPerls);

		// show perl
		iaPerls[iLineLast][iPointerCol] = iPerlVal;

		// update danger line
		updateDangerousState();

		// rainbow bubble
		if(iPerlVal == PERL_X2)
		{
			// create bubbles
			M.canvas.createBubbles(iInnerLeft + iPointerCol * iPerlWidth + iPerlWidth2, iTop + iLineLast * iPerlHeight + iPerlHeight2);

			// markPerlsRainbow repaints this cell with each neighbour's colour as it tests it, so
			// the X2 cell joins every matching group.
			markPerlsRainbow(iaStackedPerls, iLineLast, iPointerCol);
		}
		// bomb
		else if(iPerlVal == PERL_BOMB)
		{
			// Remember the bomb's index, so that a chained bomb reached by explodePerls can be
			// told apart from it.
			iBombPerl = iLineLast * iPerlsInLine + iPointerCol;
			explodePerls(iaStackedPerls, iLineLast, iPointerCol, 4);
		}
		// get others
		else
		{
			markPerls(iaStackedPerls, iLineLast, iPointerCol);
		}

		iStackedPerlsCount = Common.intsInArray(iaStackedPerls);

		// if 3 and more
		if(iStackedPerlsCount >= 3 || iPerlVal == PERL_BOMB)
		{
			// ACHIEVEMENTS
			if(iStackedPerlsCount >= 25)
				M.canvas.level.testAchievement(8);
			else if(iStackedPerlsCount >= 10)
				M.canvas.level.testAchievement(7);

			// ACHIEVEMENTS
			if(M.canvas.level.player.playerBounces == 2)
				M.canvas.level.testAchievement(4);
			if(M.canvas.level.player.playerBounces > 2)
				M.canvas.level.testAchievement(5);

			// test multiplined method
			boolean bAll6Mult = false;
			boolean bAll7Mult = false;
			boolean bAll8Mult = false;
			int iCur2DPerl;
			int iCurPerl;
			int iRow = 0;
			int iCol = 0;
			// Scans the queued cells by raw value. Any cell in 600..699 adds 10 to playerPointer,
			// any in 700..799 sets off a further explosion, and any in 800..899 sets
			// iTimeToActionDelay to 15000. iRow and iCol end on the entry at index 0, where the
			// extra explosion starts.
			for(int i = iStackedPerlsCount - 1; i >= 0; i--) 
			{
				if(iaStackedPerls[i] != EMPTY_PERL)
				{
					// get perl
					iCurPerl = val2perlAbs(iaStackedPerls[i]);

					// test
					bAll6Mult = bAll6Mult || (iCurPerl >= 600 && iCurPerl < 700);
					bAll7Mult = bAll7Mult || (iCurPerl >= 700 && iCurPerl < 800);
					bAll8Mult = bAll8Mult || (iCurPerl >= 800 && iCurPerl < 900);

					// set random pos
					iCur2DPerl = iaStackedPerls[i];
					iRow = iCur2DPerl / iPerlsInLine;
					iCol = iCur2DPerl % iPerlsInLine;
				}
 			}

			// bomb
			if(bAll7Mult)
			{
				Common.resetIntsArray(iaTestedPerls);
				// The extra blast goes into iaTestedPerls and is merged without duplicates, so
				// cells already queued are not counted twice.
				explodePerls(iaTestedPerls, iRow, iCol, 4);
				Common.addUniqueIntsToArray(iaStackedPerls, iaTestedPerls);

				// get count from list
				iStackedPerlsCount = Common.intsInArray(iaStackedPerls);
			}
			// up score for each bubble
			if(bAll6Mult)
			{
				// update score
				C.level.player.playerPointer += 10;
			}
			// increase time to action
			if(bAll8Mult)
			{
				// increase time to action
				C.level.iTimeToActionDelay = 15000;
			}

			// make method
			for(int i = iStackedPerlsCount - 1; i >= 0; i--) 
			{
				// Adding 1000 confirms the pop. paintClassicLevel reads (1000 + index) / 500 = 2
				// as two explosion frames to show before it clears the cell.
				if(iaStackedPerls[i] != EMPTY_PERL)
					iaStackedPerls[i] += 1000;
			}

			iPerlsToPop = iStackedPerlsCount;

			// multiplier
			incMultiplier();

			// show congratulations
 			if(iMultiplierVal == 3)
			{
				// show congratulations !nice
				M.canvas.createCongratLabel(0, 0, Resources.sprLabelNice);
				C.sounds.playSound(2, 4, 10);

				// octopus
				C.level.figState[C.level.idx_octopus] = 1;
				C.level.figRes5[C.level.idx_octopus] = 100;
			}
			// Labels and the octopus figure mark the 3rd, 6th and 10th pop within the multiplier
			// window.
			if(iMultiplierVal == 6)
			{
				// show congratulations !perfect
				M.canvas.createCongratLabel(0, 0, Resources.sprLabelPerfect);
				C.sounds.playSound(2, 5, 10);

				// octopus
				C.level.figState[C.level.idx_octopus] = 1;
				C.level.figRes5[C.level.idx_octopus] = 100;
			}
			if(iMultiplierVal == 10)
			{
				// show congratulations !brilliant
				M.canvas.createCongratLabel(0, 0, Resources.sprLabelBrilliant);
				C.sounds.playSound(2, 6, 10);

				// octopus
				C.level.figState[C.level.idx_octopus] = 1;
				C.level.figRes5[C.level.idx_octopus] = 100;
			}
		}
		else
		{
			// An X2 that formed no group takes the colour of the cell it struck, instead of the
			// last neighbour colour left by markPerlsRainbow.
			if(iPerlVal == PERL_X2)
				iaPerls[iLineLast][iPointerCol] = getPerlVal(iPerlRow, iPerlCol);
			
			// dont have stacked perls
			iStackedPerlsCount = 0;
			Common.resetIntsArray(iaStackedPerls);

			// get prepared perl
			bNextPerlReady = true;
		}

		return true;
	}

	/**
	 * Horizontal draw offset. Classic and anchor levels have none. Birds slide the field by a
	 * share of one perl as the timer runs: timer 35 of 70 with 20 pixel perls gives 10 pixels in
	 * the bird's direction. For the chain, callers pass the row direction, +1 or -1, and the
	 * offset moves from half a perl behind to half a perl ahead as iZumaMoveTime falls from 65 to
	 * 0.
	 */
	int getDspX(int iRow)
	{
		if(iLevelType == LEVEL_TYPE_CLASSIC || iLevelType == LEVEL_TYPE_ANCHOR)
		{
			return 0;
		}
		else if(iLevelType == LEVEL_TYPE_BIRDS)
		{
			return GetScaleInt_fix(iBirdTimer, iPerlWidth, iBirdSpeed) * iBirdDirection;
		}
		else if(iLevelType == LEVEL_TYPE_ZUMA)
		{
			// get shift X
			return iRow * -1 * iPerlWidth2 + GetScaleInt_fix(65 - iZumaMoveTime, iPerlWidth, 65) * iRow;
		}

		return 0;
	}

	/**
	 * Raises a column by its remaining drop shift, on classic and anchor levels only.
	 */
	int getDspY(int iPerlCol)
	{
		if(iLevelType == LEVEL_TYPE_CLASSIC || iLevelType == LEVEL_TYPE_ANCHOR)
		{
			return -iaColumnsShifts[iPerlCol];
		}
		return 0;
	}

	/**
	 * Takes 100 from a rock or shell cell and shows pieces matching its kind; 308 goes to 208,
	 * then 108, then empties. Emptying lowers the rock count and iArcadePerlsLeft and requests a
	 * shake, so perls hanging from the cell fall. iDspX arrives in 1/16 pixels.
	 */
	void damageRock(int iPerlRow, int iPerlCol, int iDspX)
	{
		// get current strength
		int iPerlVal = iaPerls[iPerlRow][iPerlCol] -= 100;

		// create particles
		M.canvas.createExplosion(iPerlCol * iPerlWidth + (iDspX >> 4), iPerlRow * iPerlWidth + iTop, iPerlVal % 100 == PERL_ROCK ? Resources.sprPcsRock : Resources.sprPcsShell);

		// if empty
		if(iPerlVal < 100)
		{
			iaPerls[iPerlRow][iPerlCol] = EMPTY_PERL;

 			iRocksInPlay--;
			C.level.iArcadePerlsLeft--;
			C.level.bRefreshStatusPerls = true;

			bShakePerlsNeeded = true;
		}

		M.canvas.createBubbles(M.canvas.level.player.perlXPx, M.canvas.level.player.perlYPx);
	}

	/**
	 * Advances one step of a flying shot, with position and speed in 1/16 pixels, and returns true
	 * on most ways the shot ends and false while it flies or bounces. The grid row comes from y:
	 * with 20 pixel rows and top 40, y 1600 gives (1600 - 640) / 20 = 48, and 48 >> 4 = 3.
	 * bNextPerlReady is cleared here and set again by the paths that end the shot.
	 */
	boolean testPerl(int iPerlX, int iPerlY, int iPerlSpdX, int iPerlSpdY, int iPerlVal)
	{
		// dont pass next perl
		bNextPerlReady = false;

		// for classic, bird and anchor type of level
		if(iLevelType == LEVEL_TYPE_CLASSIC || iLevelType == LEVEL_TYPE_BIRDS || iLevelType == LEVEL_TYPE_ANCHOR)
		{
			// get visible perls type
			int iCount = iaPerls.length;

			// get top
			int iTopTmp = iTop << 4;

			// get line of hit
			iPlayerRow = (iPerlY - iTopTmp) / iPerlHeight >> 4;

			// get next line of hit
			int iLineNext = (iPerlY + iPerlSpdY - iTopTmp) / iPerlHeight >> 4;

			// line 
			if(iPlayerRow > iTotalLines - 1)
			{
				// check next for interact
				if(iLineNext < iTotalLines)
				{
					// get horisontal position of hit
					int iColHit = (iPerlX + iPerlSpdX - (iInnerLeft + getDspX(iLineNext) - (iLineNext % 2 == 0 ? iPerlWidth2 : 0) << 4)) / iPerlWidth >> 4;

					// detect if stack reaches end of screen
					if(iColHit >= 0 && iColHit < iPerlsInLine)
					{
						// A shot still below the grid that is about to enter the last row over an
						// occupied cell means the stack has reached the shooter, so the level
						// fails.
						if(iaPerls[iLineNext][iColHit] != EMPTY_PERL)
						{
							bFailed = true;
							M.canvas.createBubbles(M.canvas.level.player.perlXPx, M.canvas.level.player.perlYPx);
						}
					}
				}

				// save
				iPlayerRowLast = iPlayerRow;

				return false;
			}
			else if(iLineNext >= iTotalLines)
			{
				// save
				iPlayerRowLast = iPlayerRow;

				return false;
			}

			// reached the top of anchor level
			boolean bOverTop = false;

			// horisontal
			if(iLevelType == LEVEL_TYPE_ANCHOR)
			{
				// if go up from limit
				if(iPlayerRow < 0)
				{
					// Anchor levels let the shot pass above row 0 and settle in row 0; other
					// levels skip the test until the shot is inside the grid.
					iPlayerRow = 0;

					bOverTop = true;
				}
			}
			else if(iPlayerRow < 0)
			{
				return false;
			}

			// The column comes from x after shifting even rows half a perl left and adding any
			// bird slide: inner left 15, 20 pixel perls and an odd row turn x 1200 into (1200 -
			// 240) / 20 = 48, and 48 >> 4 = 3.
			iPlayerCol = (iPerlX - (iInnerLeft + getDspX(iPlayerRow) - (iPlayerRow % 2 == 0 ? iPerlWidth2 : 0) << 4)) / iPerlWidth >> 4;

			// horisontal
 			if(iPlayerCol < 0)
			{
				return false;
			}
			else if(iPlayerCol > iPerlsInLine - 1)
			{
				return false;
			}

			// recalc
			iPerlX = iPerlX + iPerlSpdX;
			// From here the test looks one step ahead, at the cell the shot will enter next.
			iPerlY = iPerlY + iPerlSpdY;

			// vertical
			if(iLevelType == LEVEL_TYPE_ANCHOR)
			{
				// if go up from limit
				if(iLineNext < 0)
				{
					iLineNext = 0;

					bOverTop = true;
				}
			}
			else if(iLineNext < 0)
			{
				return false;
			}

			// left of next line
			int iLeftTmp = iInnerLeft + getDspX(iLineNext) - (iLineNext % 2 == 0 ? iPerlWidth2 : 0) << 4;

			// horisontal
			int iColNext = (iPerlX - iLeftTmp) / iPerlWidth >> 4;
			
			// horisontal
 			if(iColNext < 0)
			{
				return false;
			}
			else if(iColNext > iPerlsInLine - 1)
			{
				return false;
			}

			// get current perl
			int iPerl = iaPerls[iLineNext][iColNext];

			// if we are in limit
			if(bOverTop)
				return placePerl(iPlayerRow, iPlayerCol, iLineNext, iColNext, iPerlVal);

			// if next place is rock or shell
			if(iPerl >= 100 && iPerl < 500 && iPerlVal != PERL_BOMB)
			{
				// A rock or shell ahead takes a hit. Ordinary shots end there, while X3 continues
				// through the rest of the test; bombs skip this step.
				damageRock(iLineNext, iColNext, iLeftTmp);

				if(iPerlVal != PERL_X3)
				{
					// get prepared perl
					bNextPerlReady = true;

					return true;
				}
			}

			// if not empty
			if(iPerl != EMPTY_PERL)
			{
				// we are failed if smth over limit
				if(iPlayerRow > iTotalLines - 1)
				{
					bFailed = true;

					M.canvas.createBubbles(M.canvas.level.player.perlXPx, M.canvas.level.player.perlYPx);

					return true;
				}

				// reflect from bounce perl
				if(iaPerls[iPlayerRow][iPlayerCol] != EMPTY_PERL && iPerlVal != PERL_X3 && iaPerls[iPlayerRow][iPlayerCol] == PERL_BOUNCE)
				{
					// test Y for reflect
					if(((iPerlY + iPerlSpdY - iTopTmp) / iPerlHeight >> 4) == iPlayerRow)
					{
						// Inside a bounce cell, the vertical speed flips if the next step stays in
						// the same row; the shot keeps flying either way.
						M.canvas.level.player.perlSpdY *= -1;
						M.canvas.createExplosion(M.canvas.level.player.perlXPx, M.canvas.level.player.perlYPx, Resources.sprStars);
					}

					return false;
				}

				// hit bounce perl
				if(iPerl == PERL_BOUNCE)
				{
 					// back
					int iColBack = (iPerlX + iPerlSpdX - iLeftTmp) / iPerlWidth >> 4;
					// The horizontal speed flips only when the bounce cell lies beside the shot in
					// its direction of travel; the vertical speed always flips.
					if(iPerlSpdX >= 0)
					{
						if(iPlayerCol == iColBack + 1)
						{
							M.canvas.level.player.perlSpdX *= -1;
							M.canvas.createExplosion(M.canvas.level.player.perlXPx, M.canvas.level.player.perlYPx, Resources.sprStars);
						}
					}
					else
					{
						if(iPlayerCol == iColBack - 1)
						{
							M.canvas.level.player.perlSpdX *= -1;
							M.canvas.createExplosion(M.canvas.level.player.perlXPx, M.canvas.level.player.perlYPx, Resources.sprStars);
						}
					}

					M.canvas.level.player.perlSpdY *= -1;
					return false;
				}

				// own place is busy, get back to last free one
				if(iaPerls[iPlayerRow][iPlayerCol] != EMPTY_PERL)
				{
					// The shot's own cell is taken, so it settles in the last free cell it passed.
					iPlayerRow = iPlayerRowLast;
					iPlayerCol = iPlayerColLast;

					if(iPlayerRow > iTotalLines - 1)
					{
						bFailed = true;

						M.canvas.createBubbles(M.canvas.level.player.perlXPx, M.canvas.level.player.perlYPx);

						return false;
					}
				}

				return placePerl(iPlayerRow, iPlayerCol, iLineNext, iColNext, iPerlVal);
			}

			// The cell ahead is empty: remember this free cell for the fallback above.
			iPlayerRowLast = iPlayerRow;
			iPlayerColLast = iPlayerCol;

			return false;
		}
		else if(iLevelType == LEVEL_TYPE_ZUMA)
		{
			int iCount = iaZumaPerls.length;
			
			// get top
			int iTopTmp = iTop;
			
			// get left
			int iInnerLeftTmp = iInnerLeft;
		
			// set dir
			int iDir = 1;

			// The chain hit test uses the same layout as paintZumaLevel. Row spacing depends on
			// screen height, rows alternate direction, and row-end cells are offset by the step
			// animation.
			int iPerlWidthTmp = iPerlWidth + 2;
			if(M.canvas.HEIGHT_REAL <= 130)
				iPerlWidthTmp = iPerlWidth - 1;
			else if(M.canvas.HEIGHT_REAL <= 160)
				iPerlWidthTmp = iPerlWidth;

			// get Y pointers
			int iPerlHeight2Tmp = iPerlWidthTmp / 2;
			int iMoveY = 0;

			for(int i = 0; i < iCount; i++) 
			{
				// get Y move direction
				iMoveY = 0;

				// if arrow on end
				if(i % iPerlsInLine == iPerlsInLine - 1 && iDir == 1)
				{
					// show arrow
					iMoveY = iPerlHeight2Tmp - GetScaleInt_fix(iZumaMoveTime, iPerlHeight2Tmp, 65);
				}
				// The first cell of a row rises from half a row above into place as iZumaMoveTime
				// falls, and the last cell sinks by up to half a row, matching the painter.
				if(i % iPerlsInLine ==  0 && iDir == 1)
				{
					// show arrow
					iMoveY = -GetScaleInt_fix(iZumaMoveTime, iPerlHeight2Tmp, 65);
				}
				if(i % iPerlsInLine == iPerlsInLine - 1 && iDir == -1)
				{
					// show arrow
					iMoveY = iPerlHeight2Tmp - GetScaleInt_fix(iZumaMoveTime, iPerlHeight2Tmp, 65);
				}
				if(i % iPerlsInLine ==  0 && iDir == -1)
				{
					// show arrow
					iMoveY = -GetScaleInt_fix(iZumaMoveTime, iPerlHeight2Tmp, 65);
				}

				// if go to new line
				if(i > 0 && i % iPerlsInLine == 0)
				{
					// Each new chain row starts one spacing lower and reverses direction, and the
					// left edge moves one cell, so the snake turns back.
					iTopTmp += iPerlWidthTmp;
					iDir *= -1;
					iInnerLeftTmp += iPerlWidth * iDir;
				}

				// if empty there
				if(iaZumaPerls[i] == EMPTY_PERL)
				{
					iInnerLeftTmp += iPerlWidth * iDir;
					continue;
				}
				
				// get X shift
				int iDspX = getDspX(iDir);
				if(iDir == -1)
					iDspX += iPerlWidth;

				// get shifted
				int iDistX = Math.abs(((iInnerLeftTmp + iDspX) << 4) - (iPerlX + iPerlSpdX));
				int iDistY = Math.abs(((iTopTmp + iMoveY) << 4) - (iPerlY + iPerlSpdY));
				
				// decrease for the next one
				iInnerLeftTmp += iPerlWidth * iDir;
				
				// test proximity
				if(iDistX <= iPerlWidth << 4 && iDistY <= iPerlWidth << 4)
				{
					// create bubbles
					M.canvas.createBubbles(M.canvas.level.player.perlXPx, M.canvas.level.player.perlYPx);

					// The chain shifts forward from i to make room, the shot takes cell i, and the
					// multiplier restarts before checking for a run of three or more.
					movePerlsZuma(i);

					// set perl to cell
					iaZumaPerls[i] = iPerlVal;

					// increase count
					iZumaPerlsCount++;

					// decrease end
					iZumaEnd--;

					// clear multiplier
					iMultiplierVal = 0;
					
					// check popped
					makeZumaPopping(i);

					return true;
				}
			}
		}
		else if(iLevelType == LEVEL_TYPE_DROP)
		{
			// On the drop level the shot is compared with each falling perl, whose x is in pixels
			// and y in quarter pixels, and the first one within one perl size pops.
			int iPerlXPx = iPerlX >> 4;
			int iPerlYPx = iPerlY >> 4;

			for(int i = iPerlsInLine - 1; i >= 0; i--)
			{
				if(iaPerls[0][i] != EMPTY_PERL)
				{
					// no x
					if(Math.abs(iaPerls[1][i] - iPerlXPx) > iPerlWidth)
						continue;

					// no y
					if(Math.abs((iaPerls[2][i] >> 2) - iPerlYPx) > iPerlHeight)
						continue;
					
					// add
					incMultiplier();

					M.canvas.createBubbles(iaPerls[1][i] + iPerlWidth2, (iaPerls[2][i] >> 2) + iPerlHeight2);
					M.canvas.createBubbles(iaPerls[1][i] + iPerlWidth2, (iaPerls[2][i] >> 2) + iPerlHeight2);

					// score
					int iAdd = 10;

					// if similar
					if(iaPerls[0][i] == iPerlVal)
					{
						// A matching colour scores 50 instead of 10. The score is multiplied by 1
						// + bounces and then by the multiplier, already raised above: same colour,
						// one bounce and multiplier 2 give 50 * 2 * 2 = 200.
						iAdd = 50;

						// show congratulations !nice
						M.canvas.createCongratLabel(0, 0, Resources.sprLabelNice);
					}

					// mutiply if bounced
					iAdd *= M.canvas.level.player.playerBounces > 0 ? 1 + M.canvas.level.player.playerBounces : 1;

					// corect by multiplier
					int iTmpScore = iAdd * (iMultiplierVal > 1 ? iMultiplierVal : 1);

					M.canvas.level.player.incScore(iMultiplierVal * iAdd);
					if(iMultiplierVal > 1)
						M.canvas.createScoreLabel(iaPerls[1][i] + iPerlWidth2, (iaPerls[2][i] >> 2) + iPerlHeight2, iMultiplierVal, iAdd);
					else
						M.canvas.createScoreLabel(iaPerls[1][i] + iPerlWidth2, (iaPerls[2][i] >> 2) + iPerlHeight2, iAdd);

					// pop
					iaPerls[0][i] = EMPTY_PERL;
					// Only the colour slot is cleared; the x, y and speed rows keep their values
					// until createDropdownPerl reuses the slot.
					M.canvas.level.incPoppedBubbles(1);

					// vibra
					C.vibrate(30);

					C.sounds.playSound_Pop();

					// next perl
					bNextPerlReady = true;

					return true;
				}
			}
		}

		// Nothing was hit on this step.
		return false;
	}

	/**
	 * Marks the run of equal colours through chain index i. Runs under three are dropped; longer
	 * ones get 1000 added and are popped by paintZumaLevel. Either way the next perl may be
	 * loaded.
	 */
	void makeZumaPopping(int i)
	{
		// clear
		Common.resetIntsArray(iaStackedPerls);

		// check popped
		markPerlsZuma(iaStackedPerls, i);

		// get stacked count
		iStackedPerlsCount = Common.intsInArray(iaStackedPerls);
		if(iStackedPerlsCount < 3)
		{
			// clear count
			iStackedPerlsCount = 0;

			// clear array
			Common.resetIntsArray(iaStackedPerls);
	
			// not have stacked
			bNextPerlReady = true;
		}
		else
		{
			// Chain pops raise the multiplier directly, without a timed window. testPerl resets it
			// on each hit, so only pops after gaps close build it past 1.
			iMultiplierVal++;

 			// make method
			for(int i0 = iStackedPerlsCount - 1; i0 >= 0; i0--) 
				if(iaStackedPerls[i0] != EMPTY_PERL)
					iaStackedPerls[i0] += 1000;

			iPerlsToPop = iStackedPerlsCount;

			bNextPerlReady = true;
		}
	}

	/**
	 * Finds detached perls. It loads every occupied cell into iaTestedPerls, takes connected
	 * groups out one at a time with groupPerls, and moves each group touching neither row 0 nor a
	 * platform into iaFallingPerls. Falling cells leave the grid at once, and paintClassicLevel
	 * animates and scores them over 16 frames.
	 */
	void shakePerls()
	{
		// reset
		Common.resetIntsArray(iaTestedPerls);

		// fill value
		for(int j = 0; j < iTotalLines; j++)
		{
			for(int i = 0; i < iPerlsInLine; i++)
			{
				if(iaPerls[j][i] != EMPTY_PERL)
					Common.addIntToArray(iaTestedPerls, j * iPerlsInLine + i);
			}
		}

		// reset delay
		iFallOffs = 0;

		// clear
		Common.resetIntsArray(iaFallingPerls);

		int iTmpPerl, iTestedCount;
		// Repeats until the tested list is empty, since groupPerls removes each cell it visits.
		do
		{
			// get count
			iTestedCount = iaTestedPerls.length;

			for(int i = 0; i < iTestedCount; i++)
			{
				if((iTmpPerl = iaTestedPerls[i]) != EMPTY_PERL)
				{
					// reset
					Common.resetIntsArray(iaGroupedPerls);

					// get tested groups
					groupPerls(iTmpPerl);

					// shake perls for group
					makeFallingPerls();
				}
			}
		}
		while(Common.intsInArray(iaTestedPerls) > 0);

		// remove falling perls from the field
		if(Common.intsInArray(iaFallingPerls) > 0)
		{
			// achievements
			int iCount = Common.intsInArray(iaFallingPerls);
			// Large fall-offs test achievements 2 and 3.
			if(iCount >= 20)
				M.canvas.level.testAchievement(3);
			else if(iCount >= 10)
				M.canvas.level.testAchievement(2);

			int iRow, iCol;

			// remove all
			for(int i = 0; i < iCount; i++)
			{
				iTmpPerl = Common.intInArray(iaFallingPerls, i);
				iRow = iTmpPerl / iPerlsInLine;
				iCol = iTmpPerl % iPerlsInLine;
				iaPerls[iRow][iCol] = EMPTY_PERL;
			}

			updateDangerousState();
		}

		// clear flags
		bShakePerlsNeeded = false;
		bNextPerlReady = true;
	}

	// get perls by groups
	void groupPerls(int iPerlVal)
	{
		// add to arrays
		Common.addUniqueIntToArray(iaGroupedPerls, iPerlVal);
		Common.removeIntFromArray(iaTestedPerls, iPerlVal);

		// get current perl values
		int iCol = iPerlVal % iPerlsInLine;
		int iRow = iPerlVal / iPerlsInLine;
		int iCurPerl = iPerlVal;

		// left
		if(iCol > 0)
		{
			iCurPerl = iRow * iPerlsInLine + iCol - 1;
			if(Common.arrayContainsInt(iaTestedPerls, iCurPerl))
				groupPerls(iCurPerl);
		}
		// right
		if(iCol < iPerlsInLine - 1)
		{
			iCurPerl = iRow * iPerlsInLine + iCol + 1;
			if(Common.arrayContainsInt(iaTestedPerls, iCurPerl))
				groupPerls(iCurPerl);
		}
		// top
		if(iRow > 0)
		{
			iCurPerl = (iRow - 1);

			// horisontal
			if(iRow % 2 == 0)
			{
				// left
				if(iCol > 0)
				{
					iCurPerl = iCurPerl * iPerlsInLine + iCol - 1;
					if(Common.arrayContainsInt(iaTestedPerls, iCurPerl))
						groupPerls(iCurPerl);
				}
			}
			else
			{
				// right
				if(iCol < iPerlsInLine - 2)
				{
					iCurPerl = iCurPerl * iPerlsInLine + iCol + 1;
					if(Common.arrayContainsInt(iaTestedPerls, iCurPerl))
						groupPerls(iCurPerl);
				}
			}
		}
		// bottom
		if(iRow < iTotalLines - 1)
		{
			iCurPerl = (iRow + 1);

			// horisontal
			if(iRow % 2 == 0)
			{
				// right			
				if(iCol > 0)
				{
					iCurPerl = iCurPerl * iPerlsInLine + iCol - 1;
					if(Common.arrayContainsInt(iaTestedPerls, iCurPerl))
						groupPerls(iCurPerl);
				}
			}
			else
			{
				// left
				if(iCol < iPerlsInLine - 2)
				{
					iCurPerl = iCurPerl * iPerlsInLine + iCol + 1;
					if(Common.arrayContainsInt(iaTestedPerls, iCurPerl))
						groupPerls(iCurPerl);
				}
			}

			// bottom
			iCurPerl = (iRow + 1) * iPerlsInLine + iCol;
			if(Common.arrayContainsInt(iaTestedPerls, iCurPerl))
				groupPerls(iCurPerl);
		}
	}

	/**
	 * Grouping for the chain layout: a cell at a row end links to column 0 of the row above or
	 * below, then the left and right neighbours are followed through groupPerls.
	 */
	void groupPerlsZuma(int iPerlVal)
	{
		// add to arrays
		Common.addUniqueIntToArray(iaGroupedPerls, iPerlVal);
		Common.removeIntFromArray(iaTestedPerls, iPerlVal);

		// get current perl values
		int iCol = iPerlVal % iPerlsInLine;
		int iRow = iPerlVal / iPerlsInLine;
		int iCurPerl = iPerlVal;

		// first column
		if(iCol == 0)
		{
			// horisontal
			if(iRow % 2 == 0)
			{
				// top
				if(iRow > 0)
				{
					iCurPerl = (iRow - 1) * iPerlsInLine + 0;
					if(Common.arrayContainsInt(iaTestedPerls, iCurPerl))
						groupPerlsZuma(iCurPerl);
				}
			}
			// bottom
			else
			{
				// bottom
				if(iRow < iTotalLines - 1)
				{
					iCurPerl = (iRow + 1) * iPerlsInLine + 0;
					if(Common.arrayContainsInt(iaTestedPerls, iCurPerl))
						groupPerlsZuma(iCurPerl);
				}
			}
		}
		// last column
		if(iCol == iPerlsInLine - 1)
		{
			// horisontal
			if(iRow % 2 == 0)
			{
				// bottom			
				if(iRow < iTotalLines - 1)
				{
					iCurPerl = (iRow + 1) * iPerlsInLine + 0;
					if(Common.arrayContainsInt(iaTestedPerls, iCurPerl))
						groupPerlsZuma(iCurPerl);
				}
			}
			else
			{
				// top
				if(iRow > 0)
				{
					iCurPerl = (iRow - 1) * iPerlsInLine + 0;
					if(Common.arrayContainsInt(iaTestedPerls, iCurPerl))
						groupPerlsZuma(iCurPerl);
				}
			}
		}

		// left
		if(iCol > 0)
		{
			iCurPerl = iRow * iPerlsInLine + iCol - 1;
			if(Common.arrayContainsInt(iaTestedPerls, iCurPerl))
				groupPerls(iCurPerl);
		}
		// right
		if(iCol < iPerlsInLine - 1)
		{
			iCurPerl = iRow * iPerlsInLine + iCol + 1;
			if(Common.arrayContainsInt(iaTestedPerls, iCurPerl))
				groupPerls(iCurPerl);
		}
	}

	/**
	 * Decoded value at a flattened index; val2perlAbs returns the raw stored value instead.
	 */
	int val2perl(int iPerlVal)
	{
		return getPerlVal(iPerlVal / iPerlsInLine, iPerlVal % iPerlsInLine);
	}

	int val2perlAbs(int iPerlVal)
	{
		return iaPerls[iPerlVal / iPerlsInLine][iPerlVal % iPerlsInLine];
	}

	// is on platform
	boolean isOnPlatform(int iLine, int iCol)
	{
		// exit
		if(!bFloatingStones)
			return false;

		// if not last
		if(iLine < iTotalLines - 1)
		{
			// if bottom is plarform
			int iPerlValNear = getPerlVal(iLine + 1, iCol);
			// On floating-stone levels a cell rests on a platform when the cell below, or its hex
			// diagonal below, decodes to 7 or more, which covers rocks, shells, bounce and other
			// specials. The last row never does.
			if(iPerlValNear >= 7)
				return true;

			// horisontal
			if(iLine % 2 == 0)
			{
				// from left
				if(iCol > 0 && (iPerlValNear = getPerlVal(iLine + 1, iCol - 1)) >= 7)
					return true;
			}
			else
			{
				// from right
				if(iCol < iPerlsInLine - 1 && (iPerlValNear = getPerlVal(iLine + 1, iCol + 1)) >= 7)
					return true;
			}
		}

		return false;
	}

	// make falling perls
	void makeFallingPerls()
	{
		// Decides one group: it falls unless some cell is in row 0 or on a platform. A group whose
		// first cell is itself 7 or above falls unless it reaches row 0, so stones resting on
		// stones still drop.
		int iGroupedCount = Common.intsInArray(iaGroupedPerls);
		int iTmpPerl;
		
		// test top element in group
		boolean bOnTop = false;
		boolean bOnPlatform = false;
		boolean bTopPlatform = val2perl(Common.intInArray(iaGroupedPerls, 0)) >= 7 && bFloatingStones;

		// test for top contact
		for(int i = 0; i < iGroupedCount && !bOnTop && !bOnPlatform; i++)
		{
			iTmpPerl = Common.intInArray(iaGroupedPerls, i);
			
			// if top line
			if(iTmpPerl < iPerlsInLine)
				bOnTop = true;
			
			if(bTopPlatform && val2perl(Common.intInArray(iaGroupedPerls, 0)) < 7)
				bTopPlatform = false;

			// platform
			bOnPlatform = bOnPlatform || isOnPlatform(iTmpPerl / iPerlsInLine, iTmpPerl % iPerlsInLine);
		}

		// if not connected
		if(!bOnTop && !bOnPlatform || bTopPlatform && !bOnTop)
		{
	 		// create falling
			for(int i = 0; i < iGroupedCount; i++)
			{
				iTmpPerl = Common.intInArray(iaGroupedPerls, i);
				Common.addIntToArray(iaFallingPerls, iTmpPerl);
			}
		}

		// clear
		Common.resetIntsArray(iaGroupedPerls);
	}

	// test for marked perl
	boolean markedPerl(int iaMarkedPerls[], int iRow, int iCol)
	{
		// Membership test by row and column, or by flattened index in the overload below.
		return Common.arrayContainsInt(iaMarkedPerls, iRow * iPerlsInLine + iCol);
	}
	boolean markedPerl(int iaMarkedPerls[], int i2D)
	{
		return Common.arrayContainsInt(iaMarkedPerls, i2D);
	}

	int getPerlVal(int iLastTargetPerlVal)
	{
		// Decodes a cell value. Values 100..900 keep the last two digits, so 308 gives 8 and 503
		// gives 3. Values of 1000 and above are frozen colours with the ice life in the last three
		// digits, so 3450 gives colour 2. Anything else, including colours, raw specials and
		// EMPTY_PERL, is returned as stored.
		if(iLastTargetPerlVal >= 100 && iLastTargetPerlVal <= 900)
			return iLastTargetPerlVal % 100;
		else if(iLastTargetPerlVal >= 1000)
			return (iLastTargetPerlVal / 1000) - 1;

		return iLastTargetPerlVal;
	}
	int getPerlVal(int iRow, int iCol)
	{
		return getPerlVal(iaPerls[iRow][iCol]);
	}

 	/**
 	 * Flood fill of the same decoded value from (iRow, iCol) into iaMarkedPerls over the six hex
 	 * neighbours; an empty start marks nothing. A frozen colour matches the same unfrozen colour
 	 * because both decode alike.
 	 */
 	void markPerls(int iaMarkedPerls[], int iRow, int iCol)
	{
		// get perl value
		int iMarkedPerlVal = getPerlVal(iRow, iCol);

		// if empty
		if(iMarkedPerlVal == EMPTY_PERL)
			return;

		Common.addUniqueIntToArray(iaMarkedPerls, iRow * iPerlsInLine + iCol);

		// test toplevel
		if(iRow > 0)
		{
			// top
			if(getPerlVal(iRow - 1, iCol) == iMarkedPerlVal && !markedPerl(iaMarkedPerls, iRow - 1, iCol))
				markPerls(iaMarkedPerls, iRow - 1, iCol);

			// horisontal
			if(iRow % 2 == 0)
			{
				// right
				if(iCol > 0 && getPerlVal(iRow - 1, iCol - 1) == iMarkedPerlVal && !markedPerl(iaMarkedPerls, iRow - 1, iCol - 1))
					markPerls(iaMarkedPerls, iRow - 1, iCol - 1);
			}
			else
			{
				// left
				if(iCol < iPerlsInLine - 1 && getPerlVal(iRow - 1, iCol + 1) == iMarkedPerlVal && !markedPerl(iaMarkedPerls, iRow - 1, iCol + 1))
					markPerls(iaMarkedPerls, iRow - 1, iCol + 1);
			}
		}
		// test bottomlevel
		if(iRow < iTotalLines - 1)
		{
			// bottom
			if(getPerlVal(iRow + 1, iCol) == iMarkedPerlVal && !markedPerl(iaMarkedPerls, iRow + 1, iCol))
				markPerls(iaMarkedPerls, iRow + 1, iCol);

			// horisontal
			if(iRow % 2 == 0)
			{
				// right			
				if(iCol > 0 && getPerlVal(iRow + 1, iCol - 1) == iMarkedPerlVal && !markedPerl(iaMarkedPerls, iRow + 1, iCol - 1))
					markPerls(iaMarkedPerls, iRow + 1, iCol - 1);
			}
			else
			{
				// left
				if(iCol < iPerlsInLine - 1 && getPerlVal(iRow + 1, iCol + 1) == iMarkedPerlVal && !markedPerl(iaMarkedPerls, iRow + 1, iCol + 1))
					markPerls(iaMarkedPerls, iRow + 1, iCol + 1);
			}
		}

		// left
		if(iCol > 0 && getPerlVal(iRow, iCol - 1) == iMarkedPerlVal && !markedPerl(iaMarkedPerls, iRow, iCol - 1))
			markPerls(iaMarkedPerls, iRow, iCol - 1);
		// right
		if(iCol < iPerlsInLine - 1 && getPerlVal(iRow, iCol + 1) == iMarkedPerlVal && !markedPerl(iaMarkedPerls, iRow, iCol + 1))
			markPerls(iaMarkedPerls, iRow, iCol + 1);
	}

 	/**
 	 * For each neighbour in turn, the X2 cell takes that neighbour's colour; the neighbour's
 	 * group, now including the X2 cell, is flood-filled into iaTestedPerls and kept if it has
 	 * three or more. Two reds beside the X2 thus make a group of three and pop. The cell ends with
 	 * whatever value the last neighbour tested had.
 	 */
 	void markPerlsRainbow(int iaMarkedPerls[], int iRow, int iCol)
	{
		// reset tested
		Common.resetIntsArray(iaTestedPerls);

		// test toplevel
		if(iRow > 0)
		{
			// change self type
			iaPerls[iRow][iCol] = getPerlVal(iRow - 1, iCol);

			// top
			if(!markedPerl(iaStackedPerls, iRow - 1, iCol))
			{
				// test
				markPerls(iaTestedPerls, iRow - 1, iCol);
				if(Common.intsInArray(iaTestedPerls) >= 3)
					Common.addIntsToArray(iaMarkedPerls, iaTestedPerls);

				// reset
				Common.resetIntsArray(iaTestedPerls);
			}

			// horisontal
			if(iRow % 2 == 0)
			{
				// right
				if(iCol > 0)
				{
					// change self type
					iaPerls[iRow][iCol] = getPerlVal(iRow - 1, iCol - 1);

					if(!markedPerl(iaMarkedPerls, iRow - 1, iCol - 1))
					{
						// test
						markPerls(iaTestedPerls, iRow - 1, iCol - 1);
						if(Common.intsInArray(iaTestedPerls) >= 3)
							Common.addIntsToArray(iaMarkedPerls, iaTestedPerls);

						// reset
						Common.resetIntsArray(iaTestedPerls);
					}
				}
			}
			else
			{
				// left
				if(iCol < iPerlsInLine - 1)
				{
					// change self type
					iaPerls[iRow][iCol] = getPerlVal(iRow - 1, iCol + 1);

					if(!markedPerl(iaMarkedPerls, iRow - 1, iCol + 1))
					{
						// test
						markPerls(iaTestedPerls, iRow - 1, iCol + 1);
						if(Common.intsInArray(iaTestedPerls) >= 3)
							Common.addIntsToArray(iaMarkedPerls, iaTestedPerls);

						// reset
						Common.resetIntsArray(iaTestedPerls);
					}
				}
			}
		}
		// test bottomlevel
		if(iRow < iTotalLines - 1)
		{
			// change self type
			iaPerls[iRow][iCol] = getPerlVal(iRow + 1, iCol);

			// bottom
			if(!markedPerl(iaMarkedPerls, iRow + 1, iCol))
			{
				// test
				markPerls(iaTestedPerls, iRow + 1, iCol);
				if(Common.intsInArray(iaTestedPerls) >= 3)
					Common.addIntsToArray(iaMarkedPerls, iaTestedPerls);

				// reset
				Common.resetIntsArray(iaTestedPerls);
			}

			// horisontal
			if(iRow % 2 == 0)
			{
				// right			
				if(iCol > 0)
				{
					// change self type
					iaPerls[iRow][iCol] = getPerlVal(iRow + 1, iCol - 1);

					if(!markedPerl(iaMarkedPerls, iRow + 1, iCol - 1))
					{
						// test
						markPerls(iaTestedPerls, iRow + 1, iCol - 1);
						if(Common.intsInArray(iaTestedPerls) >= 3)
							Common.addIntsToArray(iaMarkedPerls, iaTestedPerls);

						// reset
						Common.resetIntsArray(iaTestedPerls);
					}
				}
			}
			else
			{
				// left
				if(iCol < iPerlsInLine - 1)
				{
					// change self type
					iaPerls[iRow][iCol] = getPerlVal(iRow + 1, iCol + 1);

					if(!markedPerl(iaMarkedPerls, iRow + 1, iCol + 1))
					{
						// test
						markPerls(iaTestedPerls, iRow + 1, iCol + 1);
						if(Common.intsInArray(iaTestedPerls) >= 3)
							Common.addIntsToArray(iaMarkedPerls, iaTestedPerls);

						// reset
						Common.resetIntsArray(iaTestedPerls);
					}
				}
			}
		}

		// left
		if(iCol > 0)
		{
			// change self type
			iaPerls[iRow][iCol] = getPerlVal(iRow, iCol - 1);

			if(!markedPerl(iaMarkedPerls, iRow, iCol - 1))
			{
				// test
				markPerls(iaTestedPerls, iRow, iCol - 1);
				if(Common.intsInArray(iaTestedPerls) >= 3)
					Common.addIntsToArray(iaMarkedPerls, iaTestedPerls);

				// reset
				Common.resetIntsArray(iaTestedPerls);
			}
		}
		// right
		if(iCol < iPerlsInLine - 1)
		{
			// change self type
			iaPerls[iRow][iCol] = getPerlVal(iRow, iCol + 1);

			if(!markedPerl(iaMarkedPerls, iRow, iCol + 1))
			{
				// test
				markPerls(iaTestedPerls, iRow, iCol + 1);
				if(Common.intsInArray(iaTestedPerls) >= 3)
					Common.addIntsToArray(iaMarkedPerls, iaTestedPerls);

				// reset
				Common.resetIntsArray(iaTestedPerls);
			}
		}
	}

	/**
	 * Marks every occupied cell within iDepth hex steps; an empty cell stops the walk. A cell in
	 * 700..799 restarts the depth at 4, chaining the blast, and tests achievement 0 unless it is
	 * the bomb that started it.
	 */
	void explodePerls(int iaMarkedPerls[], int iRow, int iCol, int iDepth)
	{
		// dont interact if end of life
		if(iDepth == 0)
			return;

		// if no sence to proceed
		if(iaPerls[iRow][iCol] == EMPTY_PERL)
			return;

		// get perl value
		int i2D = iRow * iPerlsInLine + iCol;

		// add my sign
		Common.addUniqueIntToArray(iaMarkedPerls, i2D);

		// a bomb perl in range restarts the explosion depth
		int iVerify = iaPerls[iRow][iCol];
		if(iVerify >= 700 && iVerify < 800)
		{
			if(iBombPerl != EMPTY_PERL && iBombPerl != i2D)
				M.canvas.level.testAchievement(0);

			iDepth = 4;
		}

		// test toplevel
		if(iRow > 0)
		{
			// top
			if(!markedPerl(iaMarkedPerls, iRow - 1, iCol))
				explodePerls(iaMarkedPerls, iRow - 1, iCol, iDepth - 1);

			// horisontal
			if(iRow % 2 == 0)
			{
				// right
				if(iCol > 0 && !markedPerl(iaMarkedPerls, iRow - 1, iCol - 1))
					explodePerls(iaMarkedPerls, iRow - 1, iCol - 1, iDepth - 1);
			}
			else
			{
				// left
				if(iCol < iPerlsInLine - 1 && !markedPerl(iaMarkedPerls, iRow - 1, iCol + 1))
					explodePerls(iaMarkedPerls, iRow - 1, iCol + 1, iDepth - 1);
			}
		}
		// test bottomlevel
		if(iRow < iTotalLines - 1)
		{
			// bottom
			if(!markedPerl(iaMarkedPerls, iRow + 1, iCol))
				explodePerls(iaMarkedPerls, iRow + 1, iCol, iDepth - 1);

			// horisontal
			if(iRow % 2 == 0)
			{
				// right			
				if(iCol > 0 && !markedPerl(iaMarkedPerls, iRow + 1, iCol - 1))
					explodePerls(iaMarkedPerls, iRow + 1, iCol - 1, iDepth - 1);
			}
			else
			{
				// left
				if(iCol < iPerlsInLine - 1 && !markedPerl(iaMarkedPerls, iRow + 1, iCol + 1))
					explodePerls(iaMarkedPerls, iRow + 1, iCol + 1, iDepth - 1);
			}
		}

		// left
		if(iCol > 0 && !markedPerl(iaMarkedPerls, iRow, iCol - 1))
			explodePerls(iaMarkedPerls, iRow, iCol - 1, iDepth - 1);
		// right
		if(iCol < iPerlsInLine - 1 && !markedPerl(iaMarkedPerls, iRow, iCol + 1))
			explodePerls(iaMarkedPerls, iRow, iCol + 1, iDepth - 1);

		// update
		updateDangerousState();
	}

	/**
	 * Queues every cell with the same decoded value as (iRow, iCol) into iaStackedPerls, however
	 * far apart they are.
	 */
	void explodeColorMatch(int iRow, int iCol)
	{
		// get needed perl val
		int iMatch = getPerlVal(iRow, iCol);

		// test all buubles on colors
		for(int j = 0; j < iTotalLines; j++)
			for(int i = 0; i < iPerlsInLine; i++)
				if(getPerlVal(j, i) == iMatch)
					Common.addIntToArray(iaStackedPerls, j * iPerlsInLine + i);
	}

	/**
	 * Thaws frozen cells within iDepth steps of the struck cell, recording visited occupied cells
	 * in iaMarkedPerls for the caller to clear. The ice life drops by 600 at depth 1 and by 900 at
	 * depth 2 or more, floored at 0, so 3700 at depth 3 becomes 3000. X3 also damages the rocks
	 * and shells it reaches, and skips a start cell equal to the last one visited.
	 */
	void unfrozePerls(int iaMarkedPerls[], int iRow, int iCol, int iPerlVal, int iDepth)
	{
		int iDecrease = 0;

		// skip the same cell as last time
		if(iPerlVal == PERL_X3)
		{
			if(frozenRowLast == iRow && frozenColLast == iCol)
				return;
		}

		// if no sence to proceed
		if(iDepth == 0)
			return;

		// frozen perl
		if(iaPerls[iRow][iCol] >= 1000)
		{
			// get real perl val
			int iVal = iaPerls[iRow][iCol] % 1000;

			// get decrease value
			iDecrease = 300;
			// Any depth reaching this point is at least 1, so the cut is 600 or 900.
			if(iDepth >= 1)
				iDecrease += 300;
			if(iDepth >= 2)
				iDecrease += 300;

			iVal -= iDecrease;

			// cut
			if(iVal < 0)
				iVal = 0;
	
			// get real time
			iaPerls[iRow][iCol] = iaPerls[iRow][iCol] / 1000 * 1000 + iVal;
		}
		// we destroy rock
		else if(iaPerls[iRow][iCol] >= 100 && iaPerls[iRow][iCol] < 500 && iPerlVal == PERL_X3)
			damageRock(iRow, iCol, getDspX(iCol));

		// get perl value
		if(iaPerls[iRow][iCol] != EMPTY_PERL)
			Common.addUniqueIntToArray(iaMarkedPerls, iRow * iPerlsInLine + iCol);

		// test toplevel
		if(iRow > 1)
		{
			// top
			if(!markedPerl(iaMarkedPerls, iRow - 1, iCol))
 				unfrozePerls(iaMarkedPerls, iRow - 1, iCol, iPerlVal, iDepth - 1);

			// horisontal
			if(iRow % 2 == 0)
			{
				// right
				if(iCol > 1 && !markedPerl(iaMarkedPerls, iRow - 1, iCol - 1))
					unfrozePerls(iaMarkedPerls, iRow - 1, iCol - 1, iPerlVal, iDepth - 1);
			}
			else
			{
				// left
				if(iCol < iPerlsInLine - 2 && !markedPerl(iaMarkedPerls, iRow - 1, iCol + 1))
					unfrozePerls(iaMarkedPerls, iRow - 1, iCol + 1, iPerlVal, iDepth - 1);
			}
		}
		// test bottomlevel
		if(iRow < iTotalLines - 2)
		{
			// bottom
			if(!markedPerl(iaMarkedPerls, iRow + 1, iCol))
				unfrozePerls(iaMarkedPerls, iRow + 1, iCol, iPerlVal, iDepth - 1);

			// horisontal
			if(iRow % 2 == 0)
			{
				// right			
				if(iCol > 1 && !markedPerl(iaMarkedPerls, iRow + 1, iCol - 1))
					unfrozePerls(iaMarkedPerls, iRow + 1, iCol - 1, iPerlVal, iDepth - 1);
			}
			else
			{
				// left
				if(iCol < iPerlsInLine - 2 && !markedPerl(iaMarkedPerls, iRow + 1, iCol + 1))
					unfrozePerls(iaMarkedPerls, iRow + 1, iCol + 1, iPerlVal, iDepth - 1);
			}
		}

		// left
		if(iCol > 0 && !markedPerl(iaMarkedPerls, iRow, iCol - 1))
			unfrozePerls(iaMarkedPerls, iRow, iCol - 1, iPerlVal, iDepth - 1);
		// right
		if(iCol < iPerlsInLine - 1 && !markedPerl(iaMarkedPerls, iRow, iCol + 1))
			unfrozePerls(iaMarkedPerls, iRow, iCol + 1, iPerlVal, iDepth - 1);

		// save last
		frozenRowLast = iRow;
		frozenColLast = iCol;
	}

	/**
	 * Collects the run of equal raw colours through chain index i, walking left and right in index
	 * order, which follows the snake round the row ends.
	 */
	void markPerlsZuma(int iaMarkedPerls[], int i)
	{
		// get perl value
		int iMarkedPerlVal = iaZumaPerls[i];

		// if empty
		if(iMarkedPerlVal == EMPTY_PERL)
			return;

		Common.addUniqueIntToArray(iaMarkedPerls, i);

		// left
		if(i > 0 && iaZumaPerls[i - 1] == iMarkedPerlVal && !markedPerl(iaMarkedPerls, i - 1))
			markPerlsZuma(iaMarkedPerls, i - 1);
		// right
		if(i < iaZumaPerls.length - 2 && iaZumaPerls[i + 1] == iMarkedPerlVal && !markedPerl(iaMarkedPerls, i + 1))
			markPerlsZuma(iaMarkedPerls, i + 1);
	}

	/**
	 * Runs each update on snow levels. Raw colours 0..6 freeze to (colour + 1) * 1000 with no ice,
	 * and frozen cells gain iFreezeSpeed of ice up to 900: colour 2 becomes 3000, then 3003, and
	 * reaches 3900 after 300 updates at speed 3. Specials and cells in 100..999 never freeze.
	 */
	void freezePerls()
	{
		int iVal;
		int iFreez;

		// go
		for(int j = 0; j < iTotalLines; j++)
			for(int i = 0; i < iPerlsInLine; i++)
			{
				// if not empty
				if(iaPerls[j][i] != EMPTY_PERL)
				{
					// if busy
					if(iaPerls[j][i] >= 1000)
					{
						// get current
						iVal = iaPerls[j][i] % 1000;
	
						// The cap keeps the last three digits at 900 or below, so the colour digit
						// is never changed.
						if(iVal < 900)
						{
							iFreez = iFreezeSpeed;
							if(iVal + iFreezeSpeed > 900)
								iFreez = 900 - iVal;

							// freez peral
							iaPerls[j][i] = iaPerls[j][i] + iFreez;
						}
					}
					// is perl
					else if(iaPerls[j][i] < 7)
					{
						// freez perl
						iaPerls[j][i] = (iaPerls[j][i] + 1) * 1000;
					}
				}
			}
	}

	// get below perls count
	int perlsBelow(int iRow, int iCol)
	{
		// Occupied cells in column iCol from iRow down to the bottom.
		int iCount = 0;

		for(int j = iRow; j < iTotalLines; j++)
		{
			// if not empty
			if(iaPerls[j][iCol] != EMPTY_PERL)
			{
				iCount++;
			}
		}

		return iCount;
	}

	/**
	 * Shifts the chain one cell towards its end from iPerlPos, dropping the last cell's value and
	 * emptying iPerlPos, and moves the end marker on. It does nothing while a pop is queued, so
	 * the queued indexes stay valid.
	 */
	void movePerlsZuma(int iPerlPos)
	{
		// dont move if something is stacked
		if(Common.intsInArray(iaStackedPerls) > 0)
			return;

		int iZumaPerlsLength = iaZumaPerls.length;

		// move
		for(int i = iZumaPerlsLength - 2; i >= iPerlPos; i--)
		{
			iaZumaPerls[i + 1] = iaZumaPerls[i];
			iaZumaPerls[i] = EMPTY_PERL;
		}

		// increase end
		iZumaEnd++;
	}

	/**
	 * Shifts everything after iPerlPos back one cell, overwriting iPerlPos and emptying the last
	 * cell; it is also paused while a pop is queued.
	 */
	void movePerlsZumaBack(int iPerlPos)
	{
		// dont back if something is stacked
		if(Common.intsInArray(iaStackedPerls) > 0)
			return;

		int iZumaPerlsLength = iaZumaPerls.length;

		// move
		for(int i = iPerlPos; i < iZumaPerlsLength - 1; i++)
		{
			iaZumaPerls[i] = iaZumaPerls[i + 1];
			iaZumaPerls[i + 1] = EMPTY_PERL;
		}
	}

	/**
	 * Closes one gap per call. The first empty cell after the chain has started, with perls still
	 * beyond it, is filled by pulling the tail back, and true is returned so update does nothing
	 * more that tick. With no gap left, the last closed position is checked for a new run and
	 * false is returned.
	 */
	boolean removeZumaHoles()
	{
		// dont back if something is stacked
		if(Common.intsInArray(iaStackedPerls) > 0)
			return false;

		// get perls count
		int iPerlsLeft = 0;
		for(int i = iaZumaPerls.length - 1; i >= 0; i--)
			if(iaZumaPerls[i] != EMPTY_PERL)
				iPerlsLeft++;

		// cycle
		int iEmptyInARow = 0;
		int iZumaPerlsLength = iaZumaPerls.length;

		boolean bPerlGap = false;

		// move
		for(int i = 0; i < iZumaPerlsLength - 1; i++)
		{
			// test empty
			if(iaZumaPerls[i] != EMPTY_PERL)
			{
				// enable gaps
				if(!bPerlGap)
					bPerlGap = true;

				iPerlsLeft--;
				continue;
			}
			else if(bPerlGap && iPerlsLeft > 0)
			{
				// close the gap
				movePerlsZumaBack(i);
				iZumaLastMovedIdx = i;

				// space comes
				return true;
			}
		}

		// check for popping
		if(iEmptyInARow == 0 && iZumaLastMovedIdx != -1)
		{
			makeZumaPopping(iZumaLastMovedIdx);
			iZumaLastMovedIdx = -1;
		}

		return false;
	}

	// drop
	int activeDropdownPerls()
	{
		// Number of falling perls, counted from the colour slot row.
		int iCount = 0;
		for(int i = iPerlsInLine - 1; i >= 0; i--)
			if(iaPerls[0][i] != EMPTY_PERL)
				iCount++;

		return iCount;
	}

	/**
	 * Starts a falling perl in the first free slot from column 10 down, unless all 11 slots are
	 * used. The slot rows hold the colour, x in pixels inside the side margins, y times 4 starting
	 * above the top, and a speed in quarter pixels per tick. With top 40, 20 pixel perls and a
	 * draw of 1: -(40 + 2 * 20) << 2 = -320, or 80 pixels above the screen.
	 */
	void createDropdownPerl()
	{
		// check that we have no any place for drop
		if(activeDropdownPerls() == iPerlsInLine)
			return;

		// search for clear place
		for(int i = iPerlsInLine - 1; i >= 0; i--)
		{
			// and place for the one
			if(iaPerls[0][i] == EMPTY_PERL)
			{
				// set some random color
				iaPerls[0][i] = Common.getRandomUInt(7);

				// set pos
				iaPerls[1][i] = iInnerLeft + Common.getRandomUInt(240 - iInnerLeft * 2);

				// set start height
				iaPerls[2][i] = -(iTop + (1 + Common.getRandomUInt(3)) * iPerlHeight) << 2;

				// set speed
				iaPerls[3][i] = 4 + Common.getRandomUInt(3);

				return;
			}
		}
	}
	
	/**
	 * Advances one tick. On grid levels: after a failure, once every column has finished its drop,
	 * all perls fly off; the multiplier window runs down; a pending pop requests a shake that runs
	 * once the pop finishes; and the bird timers advance. Chain levels move the chain, drop levels
	 * move the falling perls, and snow levels grow ice.
	 */
	void update()
	{	
		// default cases
		if(iLevelType == LEVEL_TYPE_CLASSIC || iLevelType == LEVEL_TYPE_ANCHOR || iLevelType == LEVEL_TYPE_BIRDS || iLevelType == LEVEL_TYPE_DROP)
		{
			// if fail
			if(bFailed)
			{
				// wait for up level
				boolean bUpShaked = true;
				for(int i = iPerlsInLine - 1; i >= 0 && bUpShaked; i--)
					bUpShaked = iaColumnsShifts[i] == 0;

				if(bUpShaked)
					dropAllPerls();
			}

			if(iMultiplierTime > 0)
			{
				iMultiplierTime -= 30;
				if(iMultiplierTime <= 0)
				{
					iMultiplierTime = 0;
					iMultiplierVal = 0;
				}
			}

			// The shake waits until paintClassicLevel has cleared every queued cell, so loose
			// perls are found against the final grid.
			if(iStackedPerlsCount > 0)
				bShakePerlsNeeded = true;

			if(bShakePerlsNeeded && iStackedPerlsCount == 0)
				shakePerls();

			if(bBirdStealing)
			{
				if(iBirdTimer < iBirdSpeed)
				{
					// The steal period counts up to iBirdSpeed, and a new one then starts; once
					// fewer than a third of the placed perls remain, update returns early instead,
					// skipping the rest of the tick, including freezing.
					iBirdTimer++;
				}
				else
				{
					// do not replace last perl
					if(iPerlsLeft < iPerlsOnStart / 3)
						return;

					// init
					initBirdStealing();
				}
			}
			
			// Bird level
			if(iLevelType == LEVEL_TYPE_BIRDS)
			{
				// store
				if(iBirdTimer < iBirdSpeed)
					iBirdTimer++;
				else
				{
					// On the birds level each full period slides every column one step with the
					// bird, and the direction flips when the edge column it moves towards is not
					// empty after the shift.
					iBirdTimer = 0;

					// back
					if(iBirdDirection < 0)
					{
						iBirdCol--;
 						if(!shiftColsLeft())
							iBirdDirection = 1;
					}
					else
					{
						iBirdCol++;
						if(!shiftColsRight())
							iBirdDirection = -1;
					}
				}
			}
		}
		// ZUMA Level
		if(iLevelType == LEVEL_TYPE_ZUMA)
		{
 			// do not proceed
			if(bFailed)
			{
				// After a failure the chain finishes its countdown, then pushes forward every
				// second tick, because the time is set to 1 and counted back to 0 before each
				// push.
				if(iZumaMoveTime > 0)
				{
					iZumaMoveTime--;
					
					return;
				}
				else
				{
					iZumaMoveTime = 1;
				}

				// move forward
				movePerlsZuma(0);

				return;
			}	
			
			// movies
			if(removeZumaHoles())
			{
				return;
			}

			// If the crab's cell is empty the chain is pulled back into it; otherwise the chain
			// waits 65 ticks and advances one cell.
			if(iaZumaPerls[iZumaEnd] == EMPTY_PERL)
			{
				movePerlsZumaBack(iZumaEnd);
			}
			else
			{
				// movies
				if(iZumaMoveTime > 0)
				{
					iZumaMoveTime--;
					
					return;
				}
				else
				{
					iZumaMoveTime = 65;
				}
				
				// move forward
				movePerlsZuma(0);
			}
				
			updateDangerousState();
		}
		// drop
		if(iLevelType == LEVEL_TYPE_DROP)
		{
			// A new falling perl about every 2000 / 30, roughly 67 ticks.
			if(iDropDownTimer > 0)
				iDropDownTimer -= 30;
			else
			{
				// store number
				iDropDownTimer = 2000;

				// create new one
				createDropdownPerl();
			}

			// do action
			for(int i = iPerlsInLine - 1; i >= 0; i--)
			{
				if(iaPerls[0][i] != EMPTY_PERL)
				{
					// Falling perls move by their speed in quarter pixels and burst once they pass
					// the bottom limit: screen height minus sprStar1Height minus one perl.
					iaPerls[2][i] += iaPerls[3][i];
					if(iaPerls[2][i] >> 2 > M.canvas.HEIGHT_REAL - Resources.sprStar1Height - iPerlHeight)
					{
						iaPerls[0][i] = EMPTY_PERL;
						M.canvas.createBubbles(iaPerls[1][i] + iPerlWidth2, (iaPerls[2][i] >> 2) + iPerlWidth2);
						M.canvas.createBubbles(iaPerls[1][i] + iPerlWidth2, (iaPerls[2][i] >> 2) + iPerlWidth2);
					}
				}
			}
		}

		// Frozen level
		if(bFrozenLevel)
			freezePerls();
	}

	/**
	 * Per-perl score factor: doubled for fall-offs, doubled again above 6 perls, and times the
	 * multiplier while its window is open. Eight perls falling with multiplier 3 active give 1 * 2
	 * * 2 * 3 = 12 each, 96 in all.
	 */
	int getScoreBase(int iPopped)
	{
 		return getScoreBase(iPopped, false);
	}

	int getScoreBase(int iPopped, boolean bLowerPopped)
	{
		int iScoreTmp = 1;
		if(bLowerPopped)
			iScoreTmp *= 2;
		if(iPopped > 6)
			iScoreTmp *= 2;
		if(iMultiplierTime > 0)
			iScoreTmp *= iMultiplierVal;
		return iScoreTmp;
	}

	/**
	 * Clears the whole grid, launching each perl as an upward particle of its colour with random
	 * spread and lowering iArcadePerlsLeft once per perl.
	 */
	void dropAllPerls()
	{
		int iRows = iaPerls.length;
		int y = iTop;
		for(int j = 0; j < iRows; j++)
		{
			int iLinShift = getDspX(j);
			int x = iInnerLeft - (j % 2 == 0 ? iPerlWidth2 : 0);

			for(int i = 0; i < iPerlsInLine; i++)
			{
				if(iaPerls[j][i] != EMPTY_PERL)
				{
					int iSrX = Common.getRandomInt(4) * 4;
					int iSrY = -(2 + Common.getRandomUInt(4)) * 5;

					// create particle
					int idx = M.canvas.createParticle(x, y, iSrX, iSrY,
						0, 2 + Common.getRandomUInt(4), 0, 0);

					if(idx != -1)
					{
						M.canvas.partSprite[idx] = Resources.sprPerls;
						M.canvas.partFrame[idx] = getPerlVal(j, i);
						M.canvas.partLife[idx] = 30 + Common.getRandomUInt(4) * 10;
					}

					iaPerls[j][i] = EMPTY_PERL;

					C.level.iArcadePerlsLeft--;
					C.level.bRefreshStatusPerls = true;
				}

				x += iPerlWidth;
			}

			y += iPerlHeight;
		}

		bDangerousState = false;
	}

	/**
	 * Draws the grid and also advances animation state, so it must run once per frame. It lowers
	 * column shifts, completes the pop at the head of the queue, moves fall-offs down one pixel
	 * per call and scores them at the end, and draws the danger line while bDangerousState holds.
	 */
	void paintClassicLevel(Graphics g)
	{
		Sprite sprPerl = Resources.sprPerls;
		int x,
			y = iTop,
			i, j,
			linear,
			shakeVal,
			iPointerCol;

		// set clip
		g.setClip(0, Resources.iStatusHeight + 1, 240, M.canvas.HEIGHT_REAL - (Resources.iStatusHeight + 1));

		// show anim
		for(j = 0; j < iTotalLines; j++)
		{
			// get linear shift
			linear = getDspX(j);

			// Even rows start half a perl further left, matching the hit test.
			x = iInnerLeft - (j % 2 == 0 ? iPerlWidth2 : 0);

			for(i = 0; i < iPerlsInLine; 
				// get next pointer
				x += iPerlWidth, i++)
			{
				// The column shift is read for drawing, then lowered by one for every row painted,
				// including empty cells.
				iPointerCol = iaPerls[j][i];
					
				// get shake dy
				shakeVal = getDspY(i);
				
				// get shift for drop
				if(iaColumnsShifts[i] > 0)
					iaColumnsShifts[i]--;
								
				if(iPointerCol == EMPTY_PERL)
					continue;
				
				// get perl value
				boolean bIsFrozen = iPointerCol >= 1000;
				// A frozen cell splits into ice life (last three digits) and colour: 3450 gives
				// life 450 and colour 2.
				int iFrozenLife = 0;

				// get perl value
				if(bIsFrozen)
				{
					iFrozenLife = iPointerCol % 1000;
					iPointerCol = iPointerCol / 1000 - 1;
				}

				// The hundreds range selects an overlay. Rocks and shells also switch to their own
				// sprite with frame hundreds - 1, so 308, 208 and 108 show frames 2, 1 and 0.
				boolean bRockPerl = iPointerCol >= 100 && iPointerCol < 500;
				boolean bSwitchPerl = iPointerCol >= 500 && iPointerCol < 600;
				boolean bLightnPerl = iPointerCol >= 600 && iPointerCol < 700;
				boolean bRainbwPerl = iPointerCol >= 700 && iPointerCol < 800;
				boolean bDiscorPerl = iPointerCol >= 800 && iPointerCol < 900;

				// set another sprite
				if(bRockPerl)
				{
					sprPerl = iPointerCol % 100 == PERL_ROCK ? Resources.sprRock : Resources.sprShell;
					iPointerCol = iPointerCol / 100 - 1;
				}

				// get real val
				if(bSwitchPerl)
					iPointerCol -= 500;
				if(bLightnPerl)
					iPointerCol -= 600;
				if(bRainbwPerl)
					iPointerCol -= 700;
				if(bDiscorPerl)
					iPointerCol -= 800;

				// show perl
				sprPerl.setPosition(x + linear, y + shakeVal);
				sprPerl.setFrame(iPointerCol);
				sprPerl.paint(g);

				// Paint freezing ice
				if(bIsFrozen && iFrozenLife > 300)
				{
					// Ice shows once the life passes 300, and the remaining 0..600 maps to frames
					// 0..4: life 600 gives GetScaleInt_fix(300, 4, 600) = 2.
					Sprite sprFrozen = Resources.sprFrozen;

					// set perl position
					sprFrozen.setPosition(x + linear, y + shakeVal);

					// get iFrozen time frame
					iFrozenLife -= 300;

					// set frame
					sprFrozen.setFrame(GetScaleInt_fix(iFrozenLife, 4, 600));

					// draw
					sprFrozen.paint(g);
				}

				// reset perl if was rock
				if(bRockPerl)
					sprPerl = Resources.sprPerls;

				// Switch and 600-range overlays cycle through frames 0..2, from lRunCounter % 12 /
				// 4.
				if(bSwitchPerl)
				{
					// create anim sprite
					Sprite sprPerl2 = Resources.sprSwitch;

					// set perl position
					sprPerl2.setPosition(x + linear, y + shakeVal);

					// set anim frame
					sprPerl2.setFrame(Math.abs((int)(C.lRunCounter % 12) / 4));

					// paint
					sprPerl2.paint(g);
				}

				if(bRainbwPerl)
				{
					// create anim sprite
					sprPerl.setPosition(x + linear, y + shakeVal);

					// set anim frame
					sprPerl.setFrame(14);

					// paint
					sprPerl.paint(g);
				}

				if(bLightnPerl)
				{
					// create anim sprite
					Sprite sprPerl2 = Resources.sprPtr;

					// set perl position
					sprPerl2.setPosition(x + linear, y + shakeVal);

					// set anim frame
					sprPerl2.setFrame(Math.abs((int)(C.lRunCounter % 12) / 4));

					// paint
					sprPerl2.paint(g);
				}

				if(bDiscorPerl)
				{
					// create anim sprite
					sprPerl.setPosition(x + linear, y + shakeVal);

					// set anim frame
					sprPerl.setFrame(12);

					// paint
					sprPerl.paint(g);
				}
			}

			y += iPerlHeight;
		}

		// paint stacked perl
		Sprite sprExplode;
		int iActionOnPointer;
		int iActionDelay = 3;
		int iTmpArrayVal;
		int iRow, iCol;
		// Three steps on the queue head: value / 500 is the number of explosion frames left and
		// value % 500 is the cell. 1048 paints frame 1 and becomes 548, then paints frame 0 and
		// becomes 48, then cell 48 is cleared and removed, so one cell pops per call.
		for(i = 0; i < iActionDelay; i++)
		{
			// set explode sprite
			if(iStackedPerlsCount > 0)
			{
				sprExplode = Resources.sprExplosion;

				iTmpArrayVal = Common.intInArray(iaStackedPerls, 0);
				iActionOnPointer = iTmpArrayVal % 500;

				iTmpArrayVal /= 500;

				iRow = iActionOnPointer / iPerlsInLine;
				iCol = iActionOnPointer % iPerlsInLine;

				x = iCol * iPerlWidth + iPerlWidth2;
				y = iRow * iPerlHeight + iTop;

				// if have to add perl
				if(iTmpArrayVal == 0)
				{
					// replace to empty
					if(iaPerls[iRow][iCol] != EMPTY_PERL)
					{
						iaPerls[iRow][iCol] = EMPTY_PERL;
						M.canvas.level.incPoppedBubbles(1);

						// vibra
						C.vibrate(30);

						// clear count
						C.level.iArcadePerlsLeft--;

						// refresh status bar
						C.level.bRefreshStatusPerls = true;

						// sound
						C.sounds.playSound_Pop();
					}

					// create explosion
					M.canvas.createPerlExplosion(x, y);

					// decrease
					Common.removeIntFromArray(iaStackedPerls, iTmpArrayVal * 500 + iActionOnPointer);
					iStackedPerlsCount--;

					// if last element
					if(iStackedPerlsCount == 0)
					{
						// When the last queued cell pops, the whole pop is scored at once:
						// iPerlsToPop times the base factor times 1 + bounces. Colours, the danger
						// state and the prepared perl are then refreshed.
						int iScore = getScoreBase(iPerlsToPop) * (M.canvas.level.player.playerBounces > 0 ? 1 + M.canvas.level.player.playerBounces : 1);

						// increase score
						M.canvas.level.player.incScore(iPerlsToPop * iScore);

						// increase time with number of recreated perls
						M.canvas.level.incTimeToAction(iPerlsToPop * 200);

						// save for anther purposes
						iLastPerlXPos = x;
						iLastPerlYPos = y;
						
						updatePerlsInGameArray();

						M.canvas.createScoreLabel(x, y, iPerlsToPop, iScore);

						updateDangerousState();
						
						// set prepared perl
						updatePreparedPerl();
					}
				}
				else
				{
					// paint anim
					sprExplode.setPosition(x - Resources.sprExplosionWidth / 2, y - Resources.sprExplosionHeight / 2);
					sprExplode.setFrame(iTmpArrayVal - 1);
					sprExplode.paint(g);

					iTmpArrayVal--;
					Common.changeIntInArray(iaStackedPerls, 0, iTmpArrayVal * 500 + iActionOnPointer);
				}
			}
		}

		// get perl value
		int iFallingPerlsCount = Common.intsInArray(iaFallingPerls);

		// paint falling perls
		sprPerl = Resources.sprPerls;
		sprPerl.setFrame(0x10);
		// Falling perls all use one fixed frame, offset down by iFallOffs. On frame 15 they burst,
		// and the last one carries the fall-off score unless it is suppressed.
		if(iFallingPerlsCount > 0)
		{
			sprPerl.setFrame(0x10);

			for(int i0 = 0; i0 < iFallingPerlsCount; i0++)
			{
				// get column
				int iTmpFallingIter = Common.intInArray(iaFallingPerls, i0);

				// get perl pos
				iRow = iTmpFallingIter / iPerlsInLine;
				iCol = iTmpFallingIter % iPerlsInLine;

				// get pos
				y = iTop + iRow * iPerlHeight;
				x = iInnerLeft - (iRow % 2 == 0 ? iPerlWidth2 : 0) + iCol * iPerlWidth;

				// get linear shift
				linear = getDspX(iRow);

				// get dx
				shakeVal = 0;

				sprPerl.setPosition(x + linear, y + shakeVal + iFallOffs);
				sprPerl.paint(g);

				if(iFallOffs == 15)
				{
					// create particles
					M.canvas.createPerlExplosion(x + linear, y + shakeVal);

					// add score
					if(i0 == iFallingPerlsCount - 1 && !bNoScoreForShakenPerls)
					{
						// increase score
						int iScore = getScoreBase(iFallingPerlsCount, true);
						C.level.player.incScore(iFallingPerlsCount * iScore);

						// create label
						M.canvas.createScoreLabel(x, y, iFallingPerlsCount, iScore);
					}
				}
			}

			// paint and clear out
			if(iFallOffs < 15)
				iFallOffs++;
			else
			{
				// enable for next time
				bNoScoreForShakenPerls = false;

				// clear
				Common.resetIntsArray(iaFallingPerls);

				// empty perls in game
				updatePerlsInGameArray();
			}
		}

 		// show danger line
		if(bDangerousState && !bFailed)
		{
			// get y from last line
			int iY = iTopInit + iPerlHeight * iTotalLines;

			// Danger line at the grid bottom: bubbles on every second lRunCounter value and a
			// white line on every fourth.
			if(C.lRunCounter % 2 == 0)
				for(int i0 = 0; i0 < 240; i0 += Resources.sprPerlsWidth)
					M.canvas.createBubble(i0, iY);

			if(C.lRunCounter % 4 == 0)
			{
				g.setColor(0xffffff);
				g.fillRect(0, iY, 240, 1);
			}
		}
	}

 	/**
 	 * Draws the chain as a snake of 11-cell rows alternating direction, with the same layout as
 	 * the chain hit test. Each call pops the queue head when its cell is drawn, and the last pop
 	 * of a run scores it and shows a label for multipliers 2 to 4. The crab is drawn at iZumaEnd,
 	 * facing along its row.
 	 */
 	void paintZumaLevel(Graphics g)
	{
		// get perls count
		Sprite sprPerl = Resources.sprPerls;
		int iCount = iaZumaPerls.length;

		// show anim
		int x, y, linear;
		
		// get top
		int iTopTmp = iTop;
		
		// get left
		int iInnerLeftTmp = iInnerLeft;
		
		// set dir
		int iDir = 1;

		// Row spacing shrinks on short screens: one perl width minus 1 at height 130 or less,
		// exactly one width up to 160, and width + 2 above that.
		int iPerlWidthTmp = iPerlWidth + 2;
		if(M.canvas.HEIGHT_REAL <= 130)
			iPerlWidthTmp = iPerlWidth - 1;
		else if(M.canvas.HEIGHT_REAL <= 160)
			iPerlWidthTmp = iPerlWidth;

		// get Y pointers
		int iPerlHeight2Tmp = iPerlWidthTmp / 2;
		int iMoveY = 0;

		g.setClip(0, Resources.iStatusHeight + 1, 240, M.canvas.HEIGHT_REAL);

		for(int i = 0; i < iCount; i++) 
		{
			// get Y move direction
			iMoveY = 0;

			// if arrow on end
			if(i % iPerlsInLine == iPerlsInLine - 1 && iDir == 1)
			{
				// show arrow
				iMoveY = iPerlHeight2Tmp - GetScaleInt_fix(iZumaMoveTime, iPerlHeight2Tmp, 65);
			}
			// The last cell of a row sinks from 0 to half a row as iZumaMoveTime falls from 65 to
			// 0, and the first cell rises from half a row above into place, so perls appear to
			// move round the turns.
			if(i % iPerlsInLine ==  0 && iDir == 1)
			{
				// show arrow
				iMoveY = -GetScaleInt_fix(iZumaMoveTime, iPerlHeight2Tmp, 65);
			}
			if(i % iPerlsInLine == iPerlsInLine - 1 && iDir == -1)
			{
				// show arrow
				iMoveY = iPerlHeight2Tmp - GetScaleInt_fix(iZumaMoveTime, iPerlHeight2Tmp, 65);
			}
			if(i % iPerlsInLine ==  0 && iDir == -1)
			{
				// show arrow
				iMoveY = -GetScaleInt_fix(iZumaMoveTime, iPerlHeight2Tmp, 65);
			}
			
			// if go to new line
			if(i > 0 && i % iPerlsInLine == 0)
			{
				iTopTmp += iPerlWidthTmp;
				iDir *= -1;
				iInnerLeftTmp += iPerlWidth * iDir;
			}

			// if empty there
			if(iaZumaPerls[i] == EMPTY_PERL)
			{
				iInnerLeftTmp += iPerlWidth * iDir;
				continue;
			}
			
			// get X shift
			linear = getDspX(iDir);

			// get shifted
			x = iInnerLeftTmp + linear;
			y = iTopTmp + iMoveY;
			
			// set frame
			sprPerl.setPosition(x, y);
			sprPerl.setFrame(iaZumaPerls[i]);
			sprPerl.paint(g);

			if(iStackedPerlsCount > 0)
			{
				int iTmpVal = Common.intInArray(iaStackedPerls, 0);
				int	iActionOnPointer = iTmpVal % 500;

				iTmpVal /= 500;

				if(iActionOnPointer == i)
				{
					C.sounds.playSound_Pop();

					// create explosion
					M.canvas.createPerlExplosion(x, y);

					// decrease
					Common.removeIntFromArray(iaStackedPerls, iTmpVal * 500 + iActionOnPointer);
					iStackedPerlsCount--;
					iZumaPerlsCount--;
					iaZumaPerls[i] = EMPTY_PERL;

					M.canvas.level.incPoppedBubbles(1);

					// vibra
					C.vibrate(30);

				 	// if last element
					if(iStackedPerlsCount == 0)
					{
						int iScore = getScoreBase(iPerlsToPop) * (M.canvas.level.player.playerBounces > 0 ? 1 + M.canvas.level.player.playerBounces : 1);

						// Chain scores are scaled again by the multiplier when it is 2 or more:
						// base 1 with multiplier 3 and 4 perls gives 3 * 4 = 12.
						int iScoreTmp = iScore * (iMultiplierVal < 2 ? 1 : iMultiplierVal);

						// increase score
						M.canvas.level.player.incScore(iScoreTmp * iPerlsToPop);
						
 						M.canvas.createScoreLabel(x, y, iPerlsToPop, iScoreTmp);

						updatePerlsInGameArray();
					}
				}

				// paint popping labels
				if(iStackedPerlsCount == 0)
				{
					if(iMultiplierVal == 2)
					{
						M.canvas.createCongratLabel(x, y, Resources.sprLabelNice);
						C.sounds.playSound(2, 4, 10);
					}
					if(iMultiplierVal == 3)
						M.canvas.createCongratLabel(x, y, Resources.sprLabelPerfect);
					if(iMultiplierVal == 4)
						M.canvas.createCongratLabel(x, y, Resources.sprLabelBrilliant);
				}
			}

			// paint crab
			if(i == iZumaEnd)
			{
				// paint crab
				Resources.sprCrab.setPosition(x + iPerlWidth2 - (iDir == 1 ? Resources.sprCrab.getWidth() : 0), y);
				// The crab frame alternates every 3 ticks of iZumaMoveTime, and it puffs bubbles
				// every 6.
				Resources.sprCrab.setFrame(iZumaMoveTime % 6 / 3);
				Resources.sprCrab.setTransform(iDir == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
				Resources.sprCrab.paint(g);

				if(iZumaMoveTime % 6 == 0)
				{
					M.canvas.createBubbles(x + Resources.sprCrab.getWidth() * (iDir == 1 ? -1 : 1), y);
				}
			}

			// move in this dir
			iInnerLeftTmp += iPerlWidth * iDir;
		}

 		// show danger line
		if(bDangerousState && !bFailed)
		{
 			g.setClip(0, 0, 240, M.canvas.HEIGHT_REAL);

			// Uses the same spacing as above, so the line sits just below the ninth and last chain
			// row.
			iPerlWidthTmp = iPerlWidth + 2;
			if(M.canvas.HEIGHT_REAL <= 130)
				iPerlWidthTmp = iPerlWidth - 1;
			else if(M.canvas.HEIGHT_REAL <= 160)
				iPerlWidthTmp = iPerlWidth;

			// get y from last line
			int iY = iTopInit + iPerlWidthTmp * (iTotalLines - 1);

			if(C.lRunCounter % 2 == 0)
				for(int i0 = 0; i0 < 240; i0 += Resources.sprPerlsWidth)
					M.canvas.createBubble(i0, iY);

			if(C.lRunCounter % 4 == 0)
			{
				g.setColor(0xffffff);
				g.fillRect(0, iY, 240, 1);
			}
		}
	}

	/**
	 * Draws the anchor above iAnchorY: as many whole tiles as fit across 240, centred, with end
	 * frames 0 and 3 and middle frame 1, a frame 2 joint at the centre, then frame 4 repeated
	 * upward past the top of the screen.
	 */
	void paintAnchor(Graphics g, int iAnchorY)
	{
		// set clip
		g.setClip(0, Resources.iStatusHeight + 1, 240, M.canvas.HEIGHT_REAL);

		// paint anchor
		int iCount = 240 / Resources.sprAnchorWidth;
		int x = (240 - iCount * Resources.sprAnchorWidth) / 2;
		int y = iAnchorY - Resources.sprAnchorHeight;

		Sprite sprAnchor = Resources.sprAnchor;

		// border
		sprAnchor.setFrame(0);
		sprAnchor.setPosition(x, y);
		sprAnchor.paint(g);

		// top
		sprAnchor.setFrame(1);
		x += Resources.sprAnchorWidth;
		for(int i = 1; i < iCount - 1; i++)
		{
			sprAnchor.setPosition(x, y);
			sprAnchor.paint(g);
			x += Resources.sprAnchorWidth;
		}

		// border
		sprAnchor.setFrame(3);
		sprAnchor.setPosition(x, y);
		sprAnchor.paint(g);

		// function to paint tube which goes to seabed
		x = (240 - Resources.sprAnchorWidth) / 2;
		sprAnchor.setFrame(2);
		sprAnchor.setPosition(x, y);
		sprAnchor.paint(g);

		// paint drop
		sprAnchor.setFrame(4);
		for(y -= Resources.sprAnchorHeight; y > -Resources.sprAnchorHeight; y -= Resources.sprAnchorHeight)
		{
			sprAnchor.setPosition(x, y);
			sprAnchor.paint(g);
		}

		// reset clip
		g.setClip(0, 0, 240, M.canvas.HEIGHT_REAL);
	}

	/**
	 * Dispatches by level type. Bird stealing, the plants and the bird of the birds level are
	 * drawn here, and stealing also changes the grid.
	 */
	void paint(Graphics g)
	{
		if(iLevelType == LEVEL_TYPE_ZUMA)
			paintZumaLevel(g);
		
		if(iLevelType == LEVEL_TYPE_CLASSIC)
		{
			paintClassicLevel(g);

			if(bBirdStealing)
			{
				// In the last 46 ticks of the steal period the bird dives to its target and back.
				// Its height follows |dist - 23|, so it reaches the perl at dist 23, when the perl
				// becomes a 308 rock.
				int dist = iBirdSpeed - iBirdTimer;
				if(dist < 46)
				{
					setPerlToSteal();
					
					// A target in row 0 or column 0 is neither drawn nor taken.
					if(iBirdCol > 0 && iBirdRow > 0)
					{
						int dimY = Resources.imgBird.getHeight();
						int dimY2 = Resources.imgBird.getWidth() / 2;
						dimY = -(GetScaleInt_fix(Math.abs(dist - 23), dimY, 23) + (Resources.imgBird.getHeight() - (iTop + iBirdRow * iPerlHeight + iPerlHeight2)));

						g.drawImage(Resources.imgBird, iInnerLeft + iBirdCol * iPerlWidth - dimY2, dimY, Graphics.TOP | Graphics.LEFT);

						if(dist == 23)
						{
							// replace with rock
							int iRandVal = Common.getRandomUInt(100) % 3;
							iaPerls[iBirdRow][iBirdCol] = PERL_ROCK + 300;
									
							// create bubbles
							M.canvas.createBubbles(iInnerLeft + iBirdCol * iPerlWidth + iPerlWidth2, iTop + iBirdRow * iPerlHeight + iPerlHeight2);
							M.canvas.createBubbles(iInnerLeft + iBirdCol * iPerlWidth + iPerlWidth2, iTop + iBirdRow * iPerlHeight + iPerlHeight2);
						}
					}
				}
			}
		}
		
		if(iLevelType == LEVEL_TYPE_BIRDS)
		{
			int iPlantW = Resources.imgPlant.getWidth();
			int iPlantH2 = Resources.imgPlant.getHeight() / 2;

			int iStatusBar = Resources.iStatusHeight + 1;
			g.setClip(0, iStatusBar, 240, M.canvas.HEIGHT_REAL - iStatusBar);

			// The plants tile across the width with an offset from the bird column and slide, so
			// they scroll with the field.
			for(int x1 = 240 + iPlantW + (iBirdCol * iPerlWidth + getDspX(0)) % iPlantW; x1 >= -(iPlantW); x1 -= iPlantW)
				g.drawImage(Resources.imgPlant, x1, iTop - iPlantH2, Graphics.TOP | Graphics.LEFT);

 			paintClassicLevel(g);
			g.drawImage(Resources.imgBird, iInnerLeft + iBirdCol * iPerlWidth + getDspX(0) - iBirdWidth2,
				-iBirdHeight + (iBirdHeight4), Graphics.TOP | Graphics.LEFT);
		}

		if(iLevelType == LEVEL_TYPE_ANCHOR)
		{
 			paintClassicLevel(g);
			paintAnchor(g, iTop);
		}

		if(iLevelType == LEVEL_TYPE_DROP)
		{
			// set clip
			int iStatusBar = Resources.iStatusHeight + 1;
			g.setClip(0, iStatusBar, 240, M.canvas.HEIGHT_REAL - iStatusBar);
    			
			Sprite sprPerl = Resources.sprPerls;
 			// Falling perls paint at x and y / 4, using their colour as the frame.
 			for(int i = iPerlsInLine - 1; i >= 0; i--)
			{
				if(iaPerls[0][i] != EMPTY_PERL)
				{
					// paint
					sprPerl.setPosition(iaPerls[1][i], iaPerls[2][i] >> 2);
					sprPerl.setFrame(iaPerls[0][i]);
					sprPerl.paint(g);
				}
			}
		}
	}
}
