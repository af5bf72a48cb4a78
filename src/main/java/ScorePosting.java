/*
 * Runs an on-device high-score screen for a J2ME game. Each table holds nine rows, kept in memory
 * as parallel arrays, saved as one RMS record per table, drawn through a
 * ScorePostingRendererInterface and synchronized with an HTTP score service. The host forwards
 * paint, key and pointer events to paintX, keyPressed, pointerPressed and pointerReleased, and the
 * integer mode chooses what each of them does. A new score enters name entry (mode 0) through
 * prepareForGetNewName. Posting and syncing run on background threads that pass through progress
 * modes 3, 5 and 8 and message modes 4, 6 and 7 before returning to the table view, mode 2, or to
 * password entry, mode 1. Requests are plain-text commands, XOR-chained by encodeString and
 * hex-formatted by chars2Hex, then appended to the service address.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ScorePosting {

	//Außenansicht
	public final String RMS_SCORE = "S";
	private Graphics scoreCanvas = null;
	public Font font = null;

	//Componentenanzeige
	private Vector dlgStrings = null;

	//ScorePostingRenderer
	private ScorePostingRendererInterface renderer = null;

	//Name und Passwort
	private StringBuffer name = new StringBuffer();
	private StringBuffer pass = new StringBuffer();
	/**
	 * Cursor blink counter, stepped once per paint in modes 0 and 1 and cycling 1, 0, -1, -2, 2.
	 * The name cursor shows while it is above 0 and the password cursor while it is 0 or above.
	 */
	private int iBlink = 2;

	//Wird gesetzt, falls der Dialog nicht auf den Bildschirm passt
	private boolean scrollDialog = false;

	//Eingabezeichen
	private String chars = null;

	//Spielname, Anzahl Tabellen und aktuelle Tabelle
	private String gameName = null;
	/**
	 * Which field takes input in modes 0 and 1: 0 for name, 1 for password. It is the component
	 * number passed to setCharToComponent and removeCharFromComponent.
	 */
	public int activeEdit = 0;
	public int activeTable = 0;
	/**
	 * Length of the focused field's text, used as the cursor position. setEditComponents resets it
	 * when focus or content changes, and setCharToComponent stops adding at 8.
	 */
	private int activeCharIndex = 0;
	private int activeItem = 0;
	private int buttonBoxHeight = 0;
	/**
	 * Index into chars of the letter currently shown for a multi-tap key. It wraps to 0 after the
	 * last letter of the group.
	 */
	private int charOffsetIndex = 0;
	private int countOfTables = 0;
	private int fnKeyLeft = 0, fnKeyRight = 0;

	//Eingabebox Name
	public int editBoxHeight = 0;
	public int editNameTextY = 0;
	public int editNameTextX = 0;
	public int editNameColor = 0;
	public int editNameBoxY = 0;
	public int editNameBoxX = 0;
	public int editNameBoxWidth = 0;
	public int editNameMaxChar = 0;

	//Eingabebox Passwort
	public int editPassTextY = 0;
	public int editPassTextX = 0;
	public int editPassColor = 0;
	public int editPassBoxY = 0;
	public int editPassBoxX = 0;
	public int editPassBoxWidth = 0;
	public int editPassMaxChar = 0;

	//Modus : 0 - Name eingeben, 1 - Name und Passwort eingeben, 2 - Tabelle
	//3,5,8 - Kommunikation mit Fortschrittsbalken, 4,6,7 - Meldung
	public int mode = 0;

	//Bildschirm
	public int screenWidth = 0, screenHeight = 0;

	//Scrolloffset
	private int scrollOffset = 0;
	public int scrollBarX = 0;
	public int scrollBarY = 0;
	public int scrollBarWidth = 0;
	public int scrollBarColor = 0xffffff;
	/**
	 * Side length of one progress-bar block, computed as tableWidth/50*5 in integer steps, so a
	 * 200 px table gives 4*5 = 20 px.
	 */
	private int sizeScrollBox = 0;
	private int stringPos = 0;
	private int tableOffsetY = 5;
	private int tableX = 0;
	private int tableY = 0;
	private int tableWidth = 0;
	private int tableHeight = 0;

	//Menü
	private int stringIdLeftKey = 0;
	/**
	 * Time of the last key press in modes 0 and 1. A digit key repeated within 500 ms cycles
	 * letters instead of adding one, and setChar zeroes this value when a different key is
	 * pressed.
	 */
	private long lastKeyPressTime = 0;

	//Datenhaltung
	private int tableId[][] = null;
	/**
	 * Parallel arrays indexed [table][row], nine rows per table, row 0 holding the best score.
	 * tablePos is the rank shown or -1 for an unranked row, and tableId is the server id or -1.
	 * tableIsLocal marks rows entered on this device and tableIsSent marks rows already accepted
	 * by the server.
	 */
	private int tablePos[][] = null;
	private boolean tableIsLocal[][] = null;
	private boolean tableIsSent[][] = null;
	private String tableName[][] = null;
	private String tablePass[][] = null;
	private int tableScore[][] = null;
	/**
	 * Name of the last row edited or posted. It is proposed as the default name for the next new
	 * score and saved with every table's record.
	 */
	private String lastEditedName = "";

	/**
	 * On-screen keyboard letters in row order: indices 0-9 fill row one, 10-18 row two, 19-25 row
	 * three, and 26 is the space bar.
	 */
	private String alphabet[] = {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "A", "S", "D", "F", "G", "H", "J", "K", "L", "Z", "X", "C", "V", "B", "N", "M"," " };
	private int boxSize;
	private int keyboardY;
	private int row;
	
	/**
	 * diffX and diffY are the keyboard's top-left corner. charCnt is the alphabet index of the key
	 * under a pointer press, with -99 meaning none.
	 */
	int diffX,diffY,charCnt = -99;
	
	/**
	 * Set by paintScoreTable when the selected row is drawn as the "..." gap row, so the right
	 * button then shows string 11 rather than string 4.
	 */
	boolean noSentButton = false;

	/**
	 * Starts in table mode 2 and fills each table with nine default rows, which are then
	 * overwritten from RMS where records exist. Afterwards it derives the dialog and keyboard
	 * layout from the font and the renderer's border sizes.
	 */
	public ScorePosting(String gameName, 
			ScorePostingRendererInterface renderer, Font font, int fnKeyLeft, int fnKeyRight,
			int countOfTables, int tableX, int tableY,
			int tableWidth, int tableHeight) {
		super();		
		this.gameName = gameName;
		this.renderer = renderer;
		this.font = font;		
		this.mode = 2;
		this.countOfTables = countOfTables;
		this.tableX = tableX;
		this.tableY = tableY;
		this.tableWidth = tableWidth;
		this.tableHeight = tableHeight;
		this.stringIdLeftKey = 10;
		this.fnKeyLeft = fnKeyLeft;
		this.fnKeyRight = fnKeyRight;
		this.chars = "";

		//Scoreboard Setup
		this.sizeScrollBox = tableWidth/50*5;

		//Load Hiscore Table
		RMSId = new int[countOfTables];
		// Every table gets exactly nine rows; the other methods loop over 0..8 and treat row 8 as
		// the last.
		tableId = new int[countOfTables][9];
		tablePos = new int[countOfTables][9];
		tableIsLocal = new boolean[countOfTables][9];
		tableIsSent = new boolean[countOfTables][9];
		tableName = new String[countOfTables][9];
		tablePass = new String[countOfTables][9];
		tableScore = new int[countOfTables][9];
		for ( int i=0; i<countOfTables; i++ ) {
			RMSId[i] = -1;
			for ( int j=0; j<9; j++ ) {
				tableId[i][j] = -1;
				tablePos[i][j] = j+1;
				tableName[i][j] = "PLAYER";
				tablePass[i][j] = "";
				// Default scores fall by 10 per row and rise by 100 per table: table 0 runs from
				// 190 down to 110, table 1 from 290 down to 210.
				tableScore[i][j] = (9-j) * 10 + (i+1) * 100;
				tableIsLocal[i][j] = false;
				tableIsSent[i][j] = true;
			}
		}

		// loadRMS works only on activeTable, so activeTable is stepped through every table and
		// reset to 0 afterwards.
		loadRMS();
		for ( int i=1; i<countOfTables; i++ ) {
			activeTable = i;
			loadRMS();
		}
		activeTable = 0;
	
		screenWidth = 240;
		screenHeight = C.HEIGHT_REAL;
		
		//Dialog Setup
		editBoxHeight = font.getHeight() + (renderer.getBorderEditSize() << 1);
		buttonBoxHeight = font.getHeight() + (renderer.getBorderButtonSize() << 1);

		setNameTextX(10);
		setNameTextY(0);
		
		setPassTextX(10);
		// The password label sits 3 px below the bottom edge of the name box.
		setPassTextY(editNameBoxY + (renderer.getBorderEditSize() << 1) + font.getHeight() + 3);

		// If the password box ends above the button strip, the name field moves down one button
		// height and the password field two. Otherwise the dialog is flagged to scroll and keeps
		// its positions.
		if ( editPassBoxY + (renderer.getBorderEditSize() << 1) + font.getHeight() < 
				screenHeight - buttonBoxHeight ) {
			setNameTextY(buttonBoxHeight);
			setPassTextY(editPassTextY + (buttonBoxHeight<<1));
		}
		else {
			scrollDialog = true;
		}
		editNameColor = 0x012D31;
		editNameBoxWidth = screenWidth - 20;
		editPassColor = 0x012D31;
		editPassBoxWidth = screenWidth - 20;

		//Scrollbar Setup
		scrollBarX = sizeScrollBox + 2;
		// The progress bar shares the name box's top edge and spans the screen minus one block and
		// 2 px on each side.
		scrollBarY = editNameBoxY;
		scrollBarWidth = screenWidth - (sizeScrollBox<<1) - 4;
		boxSize = 22;
		keyboardY = 6*boxSize;
		// Shift binds looser than subtraction, so this is (240 - 220) >> 1 = 10, centring ten 22
		// px keys on a 240 px wide area.
		diffX = 240-(boxSize*10)>>1;
		// The keyboard's top edge lies 132 px, six key heights, above C.HEIGHT_REAL.
		diffY = C.HEIGHT_REAL - keyboardY;
	}

	/**
	 * Only a qualifying score opens name entry. It inserts a local, unsent row with the last used
	 * name and an empty password, loads that row into the edit buffers and switches the left
	 * button label to string 2. insertScoreToTable leaves activeItem on the row where the score
	 * landed, which is the row read here.
	 */
	public void prepareForGetNewName(int score) {
		if( isScoreForTable(score) ) {			
			setMode(0);
			insertScoreToTable(-1, lastEditedName, "", score, true, false);
			setEditComponents(tableName[activeTable][activeItem], tablePass[activeTable][activeItem], 0);
			stringIdLeftKey = 2;
		}
	}

	/**
	 * Counts the rows of the active table entered on this device.
	 */
	private int getLocalCount() {
		int result = 0;
		for ( int i=8; i>=0; i-- ) {
			if ( tableIsLocal[activeTable][i] ) {
				result++;
			}
		}
		return result;
	}

	/**
	 * A score qualifies when it is positive and either beats the last row or the table holds fewer
	 * than three local rows. With a last score of 110, a score of 120 qualifies, while 100
	 * qualifies only while local rows number under three.
	 */
	public boolean isScoreForTable(int score) {
		return ((tableScore[activeTable][8] < score) || (getLocalCount() < 3)) && (score > 0);
	}

	public void repaintX () {		
		M.canvas.repaint();
	}
	/**
	 * Draws three letter rows and a space bar. Each key is a filled box with a dark outline and a
	 * 3 px dark bar beneath it, and the key whose index equals charCnt is filled in the highlight
	 * colour. Row two is indented half a key, row three one and a half keys, and the unlabelled
	 * space bar spans five keys.
	 */
	private void paintKeyboard(Graphics g) {
		int yDiff = (boxSize-font.getHeight())>>1;
		int xDiff = (boxSize-font.stringWidth("X"))>>1;
		
		for (int i = 0; i < 10; i++) {
			if(i!=charCnt)
				g.setColor(0xFFFFFF);
			else
				g.setColor(0x3D676B);
			g.fillRect(0+i*boxSize+diffX, 0+diffY, boxSize, boxSize);
			g.setColor(0x012D31);
			g.drawRect(0+i*boxSize+diffX, 0+diffY, boxSize, boxSize);
			
			g.fillRect(0+i*boxSize+diffX, diffY+boxSize, boxSize, 3);
			g.drawString(alphabet[i], i*boxSize+diffX+xDiff, diffY+yDiff, Graphics.TOP | Graphics.LEFT);
			}
		
		for (int i = 0; i < 9; i++) {
			if(i+10!=charCnt)
				g.setColor(0xFFFFFF);
			else
				g.setColor(0x3D676B);
			g.fillRect((boxSize>>1)+i*boxSize+diffX, diffY+1*boxSize, boxSize, boxSize);
			g.setColor(0x012D31);
			g.drawRect((boxSize>>1)+i*boxSize+diffX, diffY+1*boxSize, boxSize, boxSize);
			
			g.fillRect((boxSize>>1)+i*boxSize+diffX, diffY+2*boxSize, boxSize, 3);
			g.drawString(alphabet[i+10], (boxSize>>1)+i*boxSize+diffX+xDiff, diffY+1*boxSize+yDiff, Graphics.TOP | Graphics.LEFT);
			}
		
		for (int i = 0; i < 7; i++) {
          if(i+19!=charCnt)
				g.setColor(0xFFFFFF);
			else
				g.setColor(0x3D676B);
			g.fillRect((boxSize>>1)+boxSize+i*boxSize+diffX, diffY+2*boxSize, boxSize, boxSize);
			g.setColor(0x012D31);
			g.drawRect((boxSize>>1)+boxSize+i*boxSize+diffX, diffY+2*boxSize, boxSize, boxSize);
			
			g.fillRect((boxSize>>1)+boxSize+i*boxSize+diffX, diffY+2*boxSize+boxSize, boxSize, 3);
			g.drawString(alphabet[i+19], (boxSize>>1)+boxSize+i*boxSize+diffX+xDiff, diffY+2*boxSize+yDiff, Graphics.TOP | Graphics.LEFT);
			}
		
		  //Leertaste
		  if(26!=charCnt)
				g.setColor(0xFFFFFF);
			else
				g.setColor(0x3D676B);
		
			g.fillRect((boxSize>>1)+2*boxSize+diffX, diffY+2*boxSize+boxSize, boxSize*5, boxSize);
			g.setColor(0x012D31);
			g.drawRect((boxSize>>1)+2*boxSize+diffX, diffY+2*boxSize+boxSize, boxSize*5, boxSize);
			
			g.fillRect((boxSize>>1)+2*boxSize+diffX, diffY+4*boxSize, boxSize*5, 3);
	}

	public void paintX (Graphics g) {

		// Each mode draws over the renderer's background. Modes outside these cases, such as the
		// -1 set while a name is saved, draw nothing.
		switch (mode) {
		case 3:	case 5: case 8:
			renderer.paintScoreBackground(g, this);
			paintDlgText(g, editPassTextY);
			// The clip keeps the striped progress bar inside its strip; blocks alternate filled
			// and empty, shifted by scrollOffset.
			g.setClip(scrollBarX, scrollBarY, scrollBarWidth, sizeScrollBox);

			boolean left = true;
			g.setColor(scrollBarColor);
			for (int i = 0; i <= screenWidth / sizeScrollBox; i++) {
				if (left) {
					g.fillRect(i * sizeScrollBox + scrollOffset, scrollBarY, sizeScrollBox, sizeScrollBox);
				}
				left = !left;
			}
			break;
			
		case 0: case 1:
			if(iBlink>-2) iBlink--;
			else iBlink = 2;
			
			renderer.paintScoreBackground(g, this);
			if ( renderer.canPaintTable() ) {
				g.setFont(font);
				paintEnterNameComponent(g, (activeEdit == 0));
				if (mode == 1) {
					g.setFont(font);
					paintEnterPassComponent(g, (activeEdit == 1));
				}
				paintKeyboard(g);
			}
			
			paintLeftButton(g, renderer.getString(2));
          	// Shows string 3 while the focused field has text and string 10 when it is empty. This
          	// matches keyPressed, where the right soft key deletes a character or, on an empty
          	// field, returns to the table.
          	paintRightButton(g, (activeCharIndex != 0) ? renderer.getString(3) : renderer.getString(10));
			break;

		case 6: case 7: case 4:
			renderer.paintScoreBackground(g, this);
			if ( renderer.canPaintTable() ) {
				paintDlgText(g, editPassTextY);
				
			}
			break;
		case 2:
			renderer.paintScoreBackground(g, this);
			if (renderer.canPaintTable()) {
				paintScoreTable(g);
			}
			// Resets the clip that paintScoreTable narrowed, so the buttons can be drawn anywhere.
			g.setClip(0, 0, screenWidth, screenHeight);
			paintLeftButton(g, renderer.getString(stringIdLeftKey));
			paintRightButton(g, 
					(tableIsSent[activeTable][activeItem] || noSentButton) ? 
							renderer.getString(11) : renderer.getString(4));
			break;
		}
	}

	/**
	 * Draws the active table's nine rows at tableX/tableY, scrolled so the selected row stays
	 * visible. With 20 px rows, a 100 px table and activeItem 6, the rows end at 140 px. The
	 * offset is then -40, and the clip starts 40 px down so the visible window stays in place.
	 */
	private void paintScoreTable(Graphics g) {

		int width = this.tableWidth;
		int itemHeight = font.getHeight() + (renderer.getBorderScoreItemSize() << 1);
		int colPos = renderer.getBorderScoreItemSize() + font.stringWidth("999") + 3;

		//Offset
		int offset = 0;

		if (itemHeight * (activeItem + 1) > tableHeight) {
			offset += tableHeight - itemHeight * (activeItem + 1);
		}

		g.translate(tableX, tableY + offset);

		//Tabellendaten setzen
		g.setFont(font);
		g.setClip(0,-offset,this.tableWidth,tableHeight);
		boolean endlessFound = false;
		noSentButton = false;
		for (int i= 0; i<9; i++) {
			// The first of rows 0-7 whose successor is unranked, or more than one rank further
			// down, is drawn as "..." in place of its data to show a gap in the ranking. Only one
			// such row is drawn per table.
			if ((!endlessFound) && (i<8) && ((tablePos[activeTable][i+1] == -1) || (tablePos[activeTable][i+1] > tablePos[activeTable][i] + 1)) )  {
				renderer.paintBorderScoreItem(g, 0, itemHeight * i,
						width, itemHeight, i, false, (i == activeItem), this);
				g.drawString("...", colPos, i*itemHeight + renderer.getBorderScoreItemSize(),
						Graphics.TOP |Graphics.LEFT);
				endlessFound = true;
				noSentButton = i == activeItem;
			}
			else {
				renderer.paintBorderScoreItem(g, 0, itemHeight * i,
						width, itemHeight, i, tableIsLocal[activeTable][i], (i == activeItem), this);
				// Unranked rows (-1) are drawn without a rank number.
				if ( tablePos[activeTable][i] != -1 ) {
					g.drawString(String.valueOf(tablePos[activeTable][i]), colPos-3, i*itemHeight + renderer.getBorderScoreItemSize(),
							Graphics.TOP |Graphics.RIGHT);
				}
				g.drawString(tableName[activeTable][i], colPos, i*itemHeight + renderer.getBorderScoreItemSize(),
						Graphics.TOP |Graphics.LEFT);
				g.drawString(String.valueOf(tableScore[activeTable][i]), this.tableWidth-renderer.getBorderScoreItemSize()-3, i*itemHeight + renderer.getBorderScoreItemSize(),
						Graphics.TOP |Graphics.RIGHT);
			}
		}
		// Undoes the translation so later drawing uses screen coordinates again.
		g.translate(-tableX, -tableY - offset);
	}

	/**
	 * Draws dlgStrings centred on the screen, one font height apart, starting at y. setMode fills
	 * dlgStrings for modes 3 to 8.
	 */
	private void paintDlgText(Graphics g, int y) {
		g.setFont(font);
		for (int i = 0; i < dlgStrings.size(); i++) {
			g.drawString((String) dlgStrings.elementAt(i),
					screenWidth >> 1, y,
					Graphics.TOP | Graphics.HCENTER);
			y += font.getHeight();
		}
	}

	private void paintLeftButton(Graphics g, String text) {
		//Left
		renderer.paintLeftButton(g, text, this);
	}

	private void paintRightButton(Graphics g,String text) {
		//Right
		renderer.paintRightButton(g, text, this);
	}

	private void paintEnterNameComponent(Graphics g, boolean focused) {
		//Label
		g.setColor(editNameColor);
		g.drawString(renderer.getString(0),
				editNameTextX + renderer.getBorderEditSize(), editNameTextY, 
				Graphics.TOP | Graphics.LEFT);

		//Edit
		renderer.paintBorderEdit(g, editNameBoxX, editNameBoxY, 
				editNameBoxWidth, this.editBoxHeight, this);
		g.drawString(name.toString(), editNameBoxX + renderer.getBorderEditSize(),
				editNameBoxY + renderer.getBorderEditSize(), Graphics.TOP | Graphics.LEFT);
		if (focused && iBlink>0) {
			g.fillRect(editNameBoxX + renderer.getBorderEditSize() + font.stringWidth(name.toString()), 
					editNameBoxY + renderer.getBorderEditSize(), 2, 
					font.getHeight());
		}
	}

	private void paintEnterPassComponent(Graphics g, boolean focused) {
		//Label
		g.setColor(editPassColor);
		g.drawString(renderer.getString(1),
				editPassTextX + renderer.getBorderEditSize(), editPassTextY, 
				Graphics.TOP | Graphics.LEFT);

		//Edit
		renderer.paintBorderEdit(g, editPassBoxX, editPassBoxY, 
				editPassBoxWidth, this.editBoxHeight, this);
		
		g.drawString(pass.toString(), editPassBoxX + renderer.getBorderEditSize(), 
				editPassBoxY + renderer.getBorderEditSize(), Graphics.TOP | Graphics.LEFT);
		if ((focused) && (iBlink>=0))	{
			g.fillRect(editPassBoxX + renderer.getBorderEditSize() + font.stringWidth(pass.toString()), 
					editPassBoxY  + renderer.getBorderEditSize(), 2, 
					font.getHeight());
		}
	}

	/**
	 * The edit box sits one font height below its label, so setting the label's Y also moves the
	 * box.
	 */
	public void setNameTextY(int y) {
		this.editNameTextY = y;
		this.editNameBoxY = this.editNameTextY + font.getHeight();
	}

	/**
	 * Label and box share the same X.
	 */
	public void setNameTextX(int x) {
		this.editNameBoxX = x;
		this.editNameTextX = this.editNameBoxX;
	}

	public void setPassTextY(int y) {
		this.editPassTextY = y;
		this.editPassBoxY = this.editPassTextY + font.getHeight(); 
	}

	public void setPassTextX(int x) {
		this.editPassBoxX = x;
		this.editPassTextX = this.editPassBoxX;
	}

	//Softtasten: -6 links, -7 rechts
	protected void keyPressed(int keyCode) {

		// In modes 0 and 1 the left soft key (-6) confirms and the right soft key (-7) deletes.
		// Both are compared by absolute value, so positive codes of the same magnitude act alike.
		switch (mode) {
		case 0: case 1:
			
			// A digit key sets chars to its letter group. A different key from the last one also
			// clears lastKeyPressTime, so the 500 ms test below passes and a fresh letter is
			// added.
			boolean setAlphabet = setChar(keyCode);
			
			// Every non-digit key lands here too, because setChar zeroes lastKeyPressTime for
			// those keys.
			if( lastKeyPressTime+500 < System.currentTimeMillis()) {
				if(setAlphabet)
					setCharToComponent(activeEdit, true);
				else{
					int keyIndex = 9999;
					// Soft keys are kept out of getGameAction, leaving keyIndex at 9999 so they
					// match no arrow.
					if(Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) 
						keyIndex = M.canvas.getGameAction(keyCode);
				
				// Right soft key on an empty field leaves entry and returns to the table. The row
				// inserted by prepareForGetNewName stays in memory.
				if(activeCharIndex==0 && Math.abs(keyCode) == Math.abs(-7)){
					setMode(2);
					repaintX();
				}
				else if(keyIndex == Canvas.LEFT || Math.abs(keyCode) == Math.abs(-7)){
					removeCharFromComponent(activeEdit);
				}
				else if( keyIndex == Canvas.DOWN ) {
					if( mode == 1 && activeEdit == 0 ) {
						setEditComponents(name.toString(), pass.toString(), 1);
					}
				}
				else if( keyIndex == Canvas.UP ) {
					if( mode == 1 && activeEdit == 1 ) {
						setEditComponents(name.toString(), pass.toString(), 0);
					}
				}
					
				else if( Math.abs(keyCode) == Math.abs(-6) ) {
					// In mode 1 the name and password are verified and posted on a background
					// thread. In mode 0 the name is written into the selected row and saved. Mode
					// is set to -1 in between, so a repaint during the save draws nothing.
					if ( mode == 1 ) {
						lastEditedName = tableName[activeTable][activeItem];
						sendScore();
					}
					else {
						mode = -1;
						tableName[activeTable][activeItem] = name.toString();
						lastEditedName = tableName[activeTable][activeItem];
						saveRMS();
						setMode(2);
						repaintX();
					}
				}
			}
		
			}
			else {					
				//Gleiche Taste innerhalb von 500 ms: naechstes Zeichen der Taste
				charOffsetIndex++;
				if( charOffsetIndex == chars.length() ) {
					charOffsetIndex = 0;
				}
				setCharToComponent(activeEdit, false);
			}
			repaintX();
			lastKeyPressTime = System.currentTimeMillis();
			break;
		case 2:
			int keyIndex = 9999;
			if(Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) 
				keyIndex = M.canvas.getGameAction(keyCode);

			// Right soft key syncs the table with the server on a background thread (mode 8) and
			// then saves, if the selected row is already sent or is the last ranked row before an
			// unranked one. Any other row is posted instead.
			if( Math.abs(keyCode) == Math.abs(-7) ) {
				//Absenden, aber nur, wenn Name nicht letztes gepostetes Ergebnis
				boolean appropriateLastName = false;
				if ( (activeItem < 8) && (tablePos[activeTable][activeItem] != -1) &&
						(tablePos[activeTable][activeItem+1] == -1) ) {
					appropriateLastName = true;
				}

				if ( (tableIsSent[activeTable][activeItem]) ||
					 (appropriateLastName) ) {
					setMode(8);
					Thread t = new Thread() {
						public void run() {
							synchronize();
							saveRMS();
							setMode(2);
							repaintX();
						}
					};
					t.start();
				}
				else {
					//Nicht gesendeter Eintrag: Passwort ermitteln, sonst nachfragen
					if ( tablePass[activeTable][activeItem].equals("") ) {
						String pass = getPasswordForUser(tableName[activeTable][activeItem]);
						if ( ( pass == null ) || ( pass.equals(""))	) {
							setMode(4);
							repaintX();
							return;
						}
						else {
							tablePass[activeTable][activeItem] = pass;
						}
					}
					// The edit buffers carry the credentials to sendScore's thread.
					name = new StringBuffer(tableName[activeTable][activeItem]);
					pass = new StringBuffer(tablePass[activeTable][activeItem]);
					sendScore();
				}				
			}
			else if( Math.abs(keyCode) == Math.abs(-6) ){
				// Left soft key leaves the score screen through the renderer.
				renderer.hideScorePosting();
			}
			else if( keyIndex == Canvas.DOWN ) {
				if ( activeItem < 8 ) {
					activeItem++;
					repaintX();
				}
			}
			else if( keyIndex == Canvas.UP ) {
				if ( activeItem > 0 ) {
					activeItem--;
					repaintX();
				}
			}
			else if( keyIndex == Canvas.LEFT ) {
				if ( activeTable > 0 ) {
					activeTable--;
					repaintX();
				}
			}
			else if( keyIndex == Canvas.RIGHT ) {
				if ( activeTable < countOfTables - 1 ) {
					activeTable++;
					repaintX();
				}
			}
			break;
		// Any key dismisses the password message and opens mode 1 with the password field focused
		// and prefilled from the row.
		case 4:
			setMode(1);
			setEditComponents(tableName[activeTable][activeItem], tablePass[activeTable][activeItem], 1);
			repaintX();
			break;
		case 6:
			setMode(2);
			repaintX();
			break;
		case 7:
			setMode(2);
			repaintX();
			break;
		}
	}

	/**
	 * Replaces both buffers and puts the cursor at the end of the focused one. charOffsetIndex is
	 * reset so the next digit key starts at the first letter of its group.
	 */
	private void setEditComponents(String name, String pass, int activeEdit) {
		this.name = new StringBuffer(name);
		this.pass = new StringBuffer(pass);
		this.activeEdit = activeEdit;
		charOffsetIndex = 0;
		if( this.activeEdit == 0 ) {
			activeCharIndex = this.name.length();
		}
		else {
			activeCharIndex = this.pass.length();
		}
	}

	/**
	 * Runs verification and posting off the UI thread: mode 3 while verifying, mode 5 while
	 * sending, then 2 on success, 7 when the server rejects (a result above 0) and 6 on a network
	 * error. Once verification passes, the row takes the entered name and password and is saved,
	 * even if the send then fails.
	 */
	private void sendScore() {
		Thread t = new Thread() {
			public void run() {
				setMode(3);
				int res = verify(name.toString(), pass.toString());
				if ( res == 0 ) {
					setMode(5);
					tableName[activeTable][activeItem] = name.toString();
					tablePass[activeTable][activeItem] = pass.toString();
					res = send(activeItem);
					if ( res == 0) {
						tableIsSent[activeTable][activeItem] = true;
					}
					saveRMS();
					if ( res == 0 ) {
						setMode(2);
					}
				}
				if ( res > 0 ) {
					setMode(7);
				}
				else if ( res < 0 ) {
					setMode(6);
				}
				repaintX();
			}
		};
		t.start();
	}

	/**
	 * Returns true only for the ten digit keys. Any other key clears chars and the timing, so no
	 * multi-tap follows.
	 */
	private boolean setChar(int keyCode) {
		boolean result = true;
		String oldChars = chars;
		switch (keyCode) {
		case Canvas.KEY_NUM0: chars = "0"; break;
		case Canvas.KEY_NUM1: chars = "1"; break;
		case Canvas.KEY_NUM2: chars = "ABC2"; break;
		case Canvas.KEY_NUM3: chars = "DEF3"; break;
		case Canvas.KEY_NUM4: chars = "GHI4"; break;
		case Canvas.KEY_NUM5: chars = "JKL5"; break;
		case Canvas.KEY_NUM6: chars = "MNO6"; break;
		case Canvas.KEY_NUM7: chars = "PQRS7"; break;
		case Canvas.KEY_NUM8: chars = "TUV8"; break;
		case Canvas.KEY_NUM9: chars = "WXYZ9"; break;		
		default: 
			result = false;
			chars = "";
			lastKeyPressTime = 0;
			break;
		}
		if ( !oldChars.equals(chars) ) {
			lastKeyPressTime = 0;
			charOffsetIndex = 0;
		}
		return result;
	}

	/**
	 * With add, appends the current letter while the field has fewer than 8 characters. Otherwise,
	 * including on a full field, it overwrites the last character, so a ninth letter replaces the
	 * eighth.
	 */
	private void setCharToComponent(int comp, boolean add) {

		if ( (add) && (activeCharIndex < 8) ) {
			activeCharIndex++;
			charOffsetIndex=0;
		}
		else {
			add = false;
		}
		switch(comp) {
		case 0:
			if (add) {
				name.append(chars.charAt(charOffsetIndex));
			}
			else {
				name.setCharAt(activeCharIndex-1, chars.charAt(charOffsetIndex));
			}
			break;
		case 1:
			if (add) {
				pass.append(chars.charAt(charOffsetIndex));
			}
			else {
				pass.setCharAt(activeCharIndex-1, chars.charAt(charOffsetIndex));
			}
			break;
		}
	}

	/**
	 * Deletes the character before the cursor in the given field; an empty field is left
	 * unchanged.
	 */
	private void removeCharFromComponent(int comp) {
		switch(comp) {
		case 0:
			if ( activeCharIndex > 0 ) {
				activeCharIndex--;
				name.deleteCharAt(activeCharIndex);
			}
			break;
		case 1:
			if ( activeCharIndex > 0 ) {
				activeCharIndex--;
				pass.deleteCharAt(activeCharIndex);
			}
			break;
		}
	}

	/**
	 * Looks through the active table's local rows with this name and a non-empty password. Returns
	 * that password when all such rows agree, or null when there are none or two differ.
	 */
	private String getPasswordForUser( String name ) {
		String result = null;
		for ( int i = 0; i<9; i++ ) {
			if ( (tableIsLocal[activeTable][i]) && (tableName[activeTable][i].equals(name)) && 
					(!tablePass[activeTable][i].equals(""))) {
				if ( (result == null) || (result.equals(tablePass[activeTable][i])) ) {
					result = tablePass[activeTable][i];
				}
				else {
					return null;
				}
			}
		}
		return result;
	}

	/**
	 * @param activeTable the activeTable to set
	 */
	public void setActiveTable(int activeTable) {
		// Out-of-range indices are ignored.
		if ( (activeTable >= 0) && (activeTable < countOfTables) ) {
			this.activeTable = activeTable;
		}
	}

	/**
	 * @return the activeTable
	 */
	public int getActiveTable() {
		return activeTable;
	}

	/**
	 * @return the mode
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Modes 3 to 7 word-wrap their renderer string to the screen width minus 20 into dlgStrings,
	 * and mode 8 uses its string as a single line. Modes 0 to 2 leave dlgStrings as it was.
	 */
	private void setMode(int mode) {
		this.mode = mode;
		//Bei den einzelnen Modien Strings holen
		switch (this.mode) {
		case 3:
			dlgStrings = separateText(renderer.getString(6).toCharArray(), font, screenWidth-20);
			break;
		case 4:
			dlgStrings = separateText(renderer.getString(5).toCharArray(), font, screenWidth-20);
			break;
		case 5:
			dlgStrings = separateText(renderer.getString(9).toCharArray(), font, screenWidth-20);
			break;
		case 6:
			dlgStrings = separateText(renderer.getString(7).toCharArray(), font, screenWidth-20);
			break;
		case 7:
			dlgStrings = separateText(renderer.getString(8).toCharArray(), font, screenWidth-20);
			break;
		case 8:
			dlgStrings = new Vector();
			dlgStrings.addElement(renderer.getString(12));
			break;
		}
	}

	/**
	 * Word-wraps text into lines narrower than widthAllowed, breaking only at spaces and at every
	 * newline. At each space or newline it measures the text since the line began: if it fits, the
	 * position is remembered as a break point; if not, the line is cut at the last remembered
	 * space. With 10 px per character and 55 px allowed, "AA BB CC" keeps "AA BB" (50 px) and puts
	 * "CC" on the next line.
	 */
	public final Vector separateText(char[] text, Font font, int widthAllowed) {
		Vector vLine = new Vector();
		int length = text.length;
		int linebegin = 0;
		int lastSpace = 0;

		for (int index = 0; index < length; index++) {
			if ((text[index] == ' ') || (text[index] == '\n')) {
				if (font.charsWidth(text, linebegin, index - linebegin) < widthAllowed) {
					if (text[index] == '\n') {
						vLine.addElement(new String(text, linebegin, index - linebegin));
						linebegin = index + 1;
						lastSpace = linebegin;
					} else {
						lastSpace = index;
					}
				} else {
					//Zeile am letzten Leerzeichen umbrechen
					vLine.addElement(new String(text, linebegin, lastSpace - linebegin));
					linebegin = lastSpace + 1;
					lastSpace = linebegin;
					if (text[index] == '\n') {
						// Steps back so the newline is examined again against the new, shorter
						// line.
						index--;
					}
				}
			}
		}
		// The text after the last break becomes one line if it fits; otherwise it is split once
		// more at the last space.
		if (linebegin < length) {
			if (font.charsWidth(text, linebegin, text.length - linebegin) < widthAllowed) {
				vLine.addElement(new String(text, linebegin, length - linebegin));
			} else {
				vLine.addElement(new String(text, linebegin, lastSpace - linebegin));
				vLine.addElement(new String(text, lastSpace + 1, text.length - lastSpace - 1));				
			}
		}
		return vLine;
	}

	/**
	 * Methode fuer die Serverseitige Ueberpruefung des Nickname/Passwort.
	 * 
	 * @return int Rueckgabewert: 0: alles ok, 1: abgelehnt, -1: Netzwerkfehler
	 */
	private int verify(String name, String pass) {
		String httpQuery=null;
		int returnValue;

		//Verbindung aufbauen
		String tx ="valid";
		// The query is "valid,name,pass", encoded and hex-formatted. Only the first five
		// characters of the reply are kept, which is the length of SERVICE_RESULT_OK.
		tx = tx.concat(","+name+","+pass);
		httpQuery = SERVICE_URL + chars2Hex(encodeString(tx.toCharArray()));
		String res = doComm(httpQuery, false);
		if (res == null) 
			returnValue = -1;
		else {
			if (res.toString().equals(SERVICE_RESULT_OK))
				returnValue = 0;
			else
				returnValue = 1;
		}
		return returnValue;
	}

	/** URL des Webservices. */
	private String SERVICE_URL = "http://scores.example/scoreservice.php?a=";

	/** Result der erfolgreichen Operation. */
	private String SERVICE_RESULT_OK = "ss:OK";
	/** Fehlgeschlagene Operation. */
	private String SERVICE_RESULT_NO = "ss:NO";
	/** Fehler. */
	private String SERVICE_RESULT_ER = "ss:ER";

	/** Praefix der RecordStores, gefolgt von der Tabellennummer. */
	private final String HISCORE_STORE = "HS";
	/**
	 * Record id of each table's stored record, -1 until one is loaded or added.
	 */
	private int[] RMSId = null;

	int iPointerX = 0, iPointerY = 0;

	/**
	 * Send-Befehl. Sendet eine Eintrag mit bestimmten Index.
	 * 
	 * @param row int Index der Zeile, die gesendet werden soll.
	 * @return int Rueckgabewert: 0: alles ok, 1: Score nicht akzeptiert, -1: Fehler
	 */
	private int send(int row) {
		String httpQuery=null;
		int returnValue;
		// The command is "add,name,password,game,score" for the given row. A reply starting with
		// SERVICE_RESULT_OK carries the server id after its five-character prefix; the id is
		// stored for activeItem, and an unparsable id is skipped while still counting as success.
		// SERVICE_RESULT_ER or no reply gives -1, and any other reply gives 1.
		String tx ="add";
		String pom = String.valueOf(tableScore[activeTable][row]); 
		tx = tx.concat(","+tableName[activeTable][row]+","+tablePass[activeTable][row]+","+getGameName()+","
				+pom);
		httpQuery = SERVICE_URL + chars2Hex(encodeString(tx.toCharArray()));
		String res = doComm(httpQuery, true);
		if (res == null) 
			returnValue = -1;
		else {
			if (res.startsWith(SERVICE_RESULT_ER))
				returnValue = -1;
			else {
				if (res.startsWith(SERVICE_RESULT_OK)) {
					returnValue = 0;
					try {
						tableId[activeTable][activeItem] = Integer.parseInt(res.substring(SERVICE_RESULT_OK.length()));
					}
					catch (Exception e) {};
				}
				else
					returnValue = 1;
			}
		}
		return returnValue;
	}

	/**
	 * Synchronisation mit dem Server
	 */
	private int synchronize() {
		// Requests this game's list as "synchronize,,,game". After the OK prefix, the reply is
		// split at '|' into "id,name,score" entries and cut to the number of non-local rows; each
		// id not yet in the table is inserted as a non-local, sent row. A second "getpos" request
		// lists the ids of rows that have an id but no rank, from row 8 upwards. The
		// comma-separated answer is applied in that order, positive ranks only. The method returns
		// -1 only when the first request gets no reply.
		String httpQuery = null;
		int returnValue = -1;
		String tx = "synchronize";
		tx = tx.concat(",,,"+getGameName());
		httpQuery = SERVICE_URL + chars2Hex(encodeString(tx.toCharArray()));
		String res = doComm(httpQuery, true);
		if ( res == null ) {
			returnValue = -1;
		}
		else {
			if ( res.startsWith(SERVICE_RESULT_OK) ) {
				returnValue = 1;
				Vector synchLines = parse(res.substring(SERVICE_RESULT_OK.length()), '|');
				if ( synchLines.size() == 0 ) {
					return returnValue;
				}
				int countOfDeletedItems = 9 - getLocalCount();
				while ( synchLines.size() > countOfDeletedItems ) {
					synchLines.removeElementAt(synchLines.size()-1);
				}
				int originalActiveItem = activeItem;
				//Synchronisationspunkte eintragen
				for ( int k = 0; k<synchLines.size(); k++ ) {
					Vector s = parse((String) synchLines.elementAt(k), ',');
					int id = Integer.parseInt((String) s.elementAt(0));
					String name = (String) s.elementAt(1);
					int score = Integer.parseInt((String) s.elementAt(2));
					if ( checkItemById(id) == -1  ) {
						insertScoreToTable(id, name, "", score, false, true);
					}
				}
				//Rang abfragen
				String query = "getpos";
				Vector positionRequested = new Vector();
				for ( int k=8; k>=0; k-- ) {
					if ( ( tablePos[activeTable][k] == -1) && (tableId[activeTable][k] != -1) ) {
						query = query.concat(","+tableId[activeTable][k]);
						positionRequested.addElement(new Integer(k));
					}
				}
				query = SERVICE_URL + chars2Hex(encodeString(query.toCharArray()));
				String positions = doComm(query, true);
				if ( positions != null && positions.startsWith(SERVICE_RESULT_OK) ) {
					Vector v = parse(positions.substring(SERVICE_RESULT_OK.length()), ',');
					int offset = 0;
					for ( int k=0; k<v.size(); k++ ) {
						if ( k < positionRequested.size() ) {
							int pos = Integer.parseInt((String) v.elementAt(k));
							if ( pos > 0 ) {
								tablePos[activeTable][((Integer) positionRequested.elementAt(k)).intValue()] = pos;
							}
						}
					}
				}
			}
			else {
				returnValue = 1;
			}
		}
		return returnValue;
	}

	/**
	 * Returns the row of the active table holding this server id, or -1.
	 */
	private int checkItemById(int id) {
		int result = -1;
		for ( int i = 0; i<9; i++ ) {
			if ( tableId[activeTable][i] == id ) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Inserts a row into the active table in score order and sets activeItem to it. Room is made
	 * first for a local row while there are fewer than three locals, or for a server row while
	 * there are at most three. The lowest non-local row is removed by shifting the rows below it
	 * up one, and row 8's score is set to 0 so any positive score finds a place.
	 */
	private void insertScoreToTable(int id, String name, String pass, int score, boolean local, boolean sent) {
		int pos = getPositionForScore(score);
		int countOfLocal = getLocalCount();
		if ( ((local) && (countOfLocal < 3)) ||
			 ((!local) && (countOfLocal <= 3)) ) {
			int k=8;
			while ( tableIsLocal[activeTable][k] ) {
				k--;
			}
			// The rows moved up lose their rank (-1) until the renumbering below.
			for ( int l = k; l<8; l++ ) {
				tableId[activeTable][l] = tableId[activeTable][l+1];
				tablePos[activeTable][l] = -1;
				tableName[activeTable][l] = tableName[activeTable][l+1];
				tablePass[activeTable][l] = tablePass[activeTable][l+1];
				tableScore[activeTable][l] = tableScore[activeTable][l+1];
				tableIsLocal[activeTable][l] = tableIsLocal[activeTable][l+1];
				tableIsSent[activeTable][l] = tableIsSent[activeTable][l+1];
			}
			tableScore[activeTable][8] = 0;
			pos = getPositionForScore(score);
		}
		// If no row has a lower score, the new row is not inserted.
		if ( pos != -1 ) {
			// Rows from pos downwards move one place down, and row 8 drops out.
			for (int i = 7; i>= pos; i--) {
				tableId[activeTable][i+1] = tableId[activeTable][i];
				tablePos[activeTable][i+1] = tablePos[activeTable][i];
				tableName[activeTable][i+1] = tableName[activeTable][i];
				tablePass[activeTable][i+1] = tablePass[activeTable][i];
				tableScore[activeTable][i+1] = tableScore[activeTable][i];
				tableIsLocal[activeTable][i+1] = tableIsLocal[activeTable][i];
				tableIsSent[activeTable][i+1] = tableIsSent[activeTable][i];
			}
			tableId[activeTable][pos] = id;
			tablePos[activeTable][pos] = pos+1;
			tableName[activeTable][pos] = name;
			tablePass[activeTable][pos] = pass;
			tableScore[activeTable][pos] = score;		
			tableIsLocal[activeTable][pos] = local;	
			tableIsSent[activeTable][pos] = sent;	
			activeItem = pos;
			//Gültige Platzierung setzen
			boolean afterInvalid = false;
			// Ranks are renumbered from the bottom: local rows among rows 6-8 with no server row
			// below them get -1, and all others get i+1. With local rows at 7 and 8 and a server
			// row at 6, rows 8 and 7 become unranked and row 6 shows rank 7.
			for ( int i = 8; i>=0; i-- ) {
				if ( (i >= 6) && (!afterInvalid) && (tableIsLocal[activeTable][i]) ) {
					tablePos[activeTable][i] = -1;
				}
				else {
					tablePos[activeTable][i] = i+1;
				}
				if ( !tableIsLocal[activeTable][i]) {
					afterInvalid = true;
				}
			}
		}
	}

	//Jedes Zeichen mit dem vorherigen (anfangs der Laenge) XOR-verknuepfen
	final char[] encodeString( char[] s )
	{
		// For "ab" the result is 'a' XOR 2 followed by 'b' XOR 'a'. The array is changed in place
		// and returned.
		char lastchar = (char) s.length;
		for( int v = 0; v < s.length; v++ )
		{
			char nextchar = s[ v ];
			s[ v ] = ( char ) ( nextchar ^ lastchar );
			lastchar = nextchar;
		}
		return s;
	}

	/**
	 * Writes "0x" followed by two upper-case hex digits for each character, taken from its low
	 * eight bits. 'A' (65) becomes "41", so "AB" gives "0x4142".
	 */
	final String chars2Hex(char[] tmpFile) {
		String base = "0x";
		for (int i=0; i<tmpFile.length; i++) {
			byte b1 = (byte)(tmpFile[i]>>4&0xf);
			if (b1<10) base = base + (char)('0'+b1);
			else base = base + (char)('A'+(b1-10));
			byte b2 = (byte)((tmpFile[i])&0xf);
			if (b2<10) base = base + (char)('0'+b2);
			else base = base + (char)('A'+(b2-10));
		}
		return base;
	}

	private String getGameName() {
		// Table 0 uses the plain game name and table i the name followed by i+1, so tables 0, 1
		// and 2 of "G" post as "G", "G2" and "G3".
		return gameName + ((activeTable>0)?String.valueOf(activeTable+1):"");
	}

	/**
	 * Returns the first row with a lower score, so an equal score goes below the existing one; -1
	 * means no row is lower. With table 0's defaults, a score of 155 lands at row 4, which holds
	 * 150.
	 */
	private int getPositionForScore(int score) {
		int result = -1;
		for ( int i = 0; i< 9; i++ ) {
			if ( score > tableScore[activeTable][i] ) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Splits at every delimiter, keeping empty fields between delimiters but not a trailing one:
	 * "1,,2," gives "1", "" and "2".
	 */
	public Vector parse(String tx, char delimiter) {
		int begin = 0;
		Vector result = new Vector();
		char[] chars = tx.toCharArray();
		for ( int i = 0; i<chars.length; i++ ) {
			if ( chars[i] == delimiter ) {
				String res = new String(chars, begin, i-begin);
				begin = i+1;
				result.addElement(res);
			}
		}
		if ( begin < chars.length ) {
			String res = new String(chars, begin, chars.length - begin);
			result.addElement(res);
		}
		return result;
	}

	/**
	 * Sends a GET request and returns the reply body as text, one char per byte read, or null on
	 * any exception. Without wait only the first five characters are kept, though the stream is
	 * still read to its end. The input stream and the connection are closed in either case.
	 */
	private String doComm(String httpQuery, boolean wait) {
		HttpConnection httpConn = null;
		InputStream is = null;
		int ch;
		StringBuffer b = new StringBuffer();

		try {
			httpConn = (HttpConnection) Connector.open(httpQuery);
			if (httpConn == null) new Exception();
			httpConn.setRequestMethod(HttpConnection.GET);
			is = httpConn.openInputStream();
			while ((ch = is.read()) != -1) {
				//Ohne wait nur die ersten 5 Zeichen behalten
				if ((b.length() >= 5) && (!wait))
					continue;
				b.append((char)ch);
			}
			Thread.yield();
		} catch (Exception e) {
			//Connection error;
			return null;
		}
		finally {
			try {
				if (is != null) is.close();
				if (httpConn != null) httpConn.close();
			} catch (IOException ioe) {
			}
		}
		return b.toString();
	}

	/**
	 * Reads the active table from record store "HS" plus its index, without creating the store,
	 * taking the first record enumerated. Fields are read in the order saveRMS writes them, nine
	 * rows then lastEditedName, so the last table the constructor loads decides that name. Any
	 * failure, such as a missing store, writes the current rows through saveRMS, which creates the
	 * store.
	 */
	private void loadRMS() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(HISCORE_STORE + activeTable, false);			
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			RMSId[activeTable] = enumeration.nextRecordId();
			byte[] data = store.getRecord(RMSId[activeTable]);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			for ( int i=0; i<9; i++ ) {
				tableId[activeTable][i] = dis.readInt();
				tablePos[activeTable][i] = dis.readInt();
				tableName[activeTable][i] = dis.readUTF();
				tablePass[activeTable][i] = dis.readUTF();
				tableScore[activeTable][i] = dis.readInt();
				tableIsLocal[activeTable][i] = dis.readBoolean();
				tableIsSent[activeTable][i] = dis.readBoolean();
			}
			lastEditedName = dis.readUTF();
			store.closeRecordStore();
		}
		catch (Exception re) {
			saveRMS();
		}
		finally {
			try {
				store.closeRecordStore();
			}
			catch (Throwable t) {
			}
		}
	}

	/**
	 * Writes the active table's nine rows field by field, then lastEditedName. The first save adds
	 * a record and keeps its id in RMSId, and later saves overwrite that record. Errors are
	 * ignored.
	 */
	public void saveRMS() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(HISCORE_STORE + activeTable, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for ( int i=0; i<9; i++ ) {
				dos.writeInt(tableId[activeTable][i]);
				dos.writeInt(tablePos[activeTable][i]);
				dos.writeUTF(tableName[activeTable][i]);
				dos.writeUTF(tablePass[activeTable][i]);
				dos.writeInt(tableScore[activeTable][i]);
				dos.writeBoolean(tableIsLocal[activeTable][i]);
				dos.writeBoolean(tableIsSent[activeTable][i]);
			}
			dos.writeUTF(lastEditedName);
			if (RMSId[activeTable] == -1) {
				RMSId[activeTable] = store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			}
			else {
				store.setRecord(RMSId[activeTable], baos.toByteArray(), 0, baos.toByteArray().length);
			}
			store.closeRecordStore();
			}
		catch (Exception re) {
		}
		finally {
			try {
				store.closeRecordStore();
			}
			catch (Throwable t) {
			}
		}
	}

	/**
	 * Touch input. In modes 0 and 1, a tap on an edit box focuses it, and a tap on the keyboard
	 * records the key in charCnt for pointerReleased to type. In mode 2 the screen acts as keys:
	 * the top third as 2, the bottom third above the menu strip as 8, and the middle band as 4
	 * left of x 80 and as 6 from x 160. In modes 4, 6 and 7 any tap acts as a key press and
	 * dismisses the message.
	 */
	protected void pointerPressed(int x, int y) {
		
		switch (mode) {
		case 0: case 1:
		
			if((x >= editNameBoxX) && (x < editNameBoxX + editNameBoxWidth)) {
				if ((y >= editNameBoxY) && (y < editNameBoxY + this.editBoxHeight)) {
					setEditComponents(name.toString(), pass.toString(), 0);
				}
			
				if ((y >= editPassBoxY) && (y < editPassBoxY + this.editBoxHeight)) {
					setEditComponents(name.toString(), pass.toString(), 1);
				}
			}
			if(y>C.HEIGHT_REAL - keyboardY && y<C.HEIGHT_REAL - boxSize){
				// The key row under the tap, 22 px per row. With diffX 10, a tap at x 60 in row 0
				// gives (60-10)/22 = 2, the key "E".
				row = (y - (C.HEIGHT_REAL - keyboardY))/boxSize;
				
				if(row==0 && x>diffX && x < diffX+10*boxSize){
					  charCnt = (x-diffX) / boxSize;
				}
				if(row==1 && x > diffX+(boxSize>>1) && x < diffX+(boxSize>>1)+9*boxSize){
					charCnt = (x-(diffX+(boxSize>>1))) / boxSize + 10 ;
				}
				if(row==2 && x>diffX+boxSize+(boxSize>>1) && x < diffX+boxSize+(boxSize>>1) + 7*boxSize){
					 charCnt = (x-diffX-boxSize-(boxSize>>1)) / boxSize + 19;
				}
				if(row==3 && x>diffX+(boxSize<<1)+(boxSize>>1) && x < diffX+(boxSize<<1)+(boxSize>>1) + 7*boxSize){
					 charCnt = 26;
				}
			}
			break;
			
		case 2:
			int partScr = C.HEIGHT_REAL/3;
			int menuRectHeight = M.canvas.menuRectHeight;
			if(y<partScr)
				keyPressed(Canvas.KEY_NUM2);
			if(y>=C.HEIGHT_REAL-partScr && y<C.HEIGHT_REAL-menuRectHeight)
				keyPressed(Canvas.KEY_NUM8);
			if(y>=partScr && y<2*partScr){
				int partScrX = 80;
				if(x<partScrX)
					keyPressed(Canvas.KEY_NUM4);
				if(x>=partScrX*2)
					keyPressed(Canvas.KEY_NUM6);
			}
			break;
			
		case 4:case 6:case 7: 
			keyPressed(Canvas.KEY_NUM5);
			break;
		}
	}
	
	/**
	 * Types the key chosen by pointerPressed as a new character, using a one-letter group so no
	 * multi-tap follows, then clears the selection.
	 */
	protected void pointerReleased(int x, int y) {
		if(charCnt!=-99)
		{
			chars = alphabet[charCnt];
			charOffsetIndex = 0;
			setCharToComponent(activeEdit, true);
			charCnt=-99;
		}
	}
	
}
