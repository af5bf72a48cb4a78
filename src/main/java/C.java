/*
 * Runs the whole game screen. It is a GameCanvas whose run loop ticks the level or repaints about
 * every 30 ms, while paint draws the screen chosen by the static mode field and the key and
 * pointer handlers change state. Screen changes go through setMode, which frees or loads resources
 * and fills the text and stats for the next screen. Most changes happen behind an elastic slide
 * that updateMenuAnimation advances one step per paint, ending in setMode(menuNextMode). The
 * particle, score-label and congratulation pools are parallel arrays whose free slots hold
 * Common.FREE. Sound and vibration settings are kept in a record store, and the class also paints
 * the high-score screens for ScorePosting.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that init can start run() on mainThread as the game loop, while paint and
 * the key and pointer callbacks run on the display thread. Because both sides read and write the
 * same fields (mode, menuState, level), paint is synchronized and setMode parks mode at 0 while it
 * prepares a new screen.
 */
class C extends GameCanvas implements Runnable, ScorePostingRendererInterface {
    static final Runtime runtime = Runtime.getRuntime();
    /**
     * Shared scratch buffer for building short strings. Score labels build their text here, and
     * the stats code reads it right after level.timeToStringBuffer, so that call's result arrives
     * through this buffer. Any caller must copy it out with toString before the next user calls
     * setLength(0).
     */
    static final StringBuffer stringBuffer = new StringBuffer();
    /**
     * Receives text loaded by Texts.loadTextResource. prepareHint splits it into hintLines, so a
     * text resource must be loaded before each prepareHint call.
     */
    static final StringBuffer sbTexts = new StringBuffer();

    /* Particles (used for various effects) */
    int[] partX = new int[300];
    /**
     * All part* arrays share one slot index. partX also marks whether a slot is free, so writing
     * Common.FREE there releases the whole slot. Position is in pixels, velocity in tenths of a
     * pixel per frame (paintParticles adds vel / 10), and acceleration is added to velocity once
     * per frame.
     */
    int[] partY = new int[300];
    int[] partY2 = new int[300];
    int[] partVelX = new int[300];
    int[] partVelY = new int[300];
    int[] partAccX = new int[300];
    int[] partAccY = new int[300];
    int[] partCol = new int[300];
    int[] partSize = new int[300];
    /**
     * Frames left before paintParticles frees the slot. createParticle does not set it, so each
     * caller that wants the particle to live writes it after creation.
     */
    int[] partLife = new int[300];
    /**
     * A non-null sprite is drawn at the particle position with partFrame. A null entry makes
     * paintParticles draw a filled square of partSize in partCol instead.
     */
    Sprite[] partSprite = new Sprite[300];
    int[] partFrame = new int[300];
    /**
     * Score label pool of five slots. The Y array is stored in quarter pixels (y << 2), so the
     * upward drift in paintScoreLabels can be finer than one pixel per frame.
     */
    int[] scoreLabelX = new int[ 5 ];
    int[] scoreLabelY = new int[ 5 ];
    int[] scoreLabelTim = new int[ 5 ];
    String[] scoreLabelStr = new String[ 5 ];
    /**
     * True draws the label with the yellow digit image and false with the red one.
     * correctScoreLabelPos also uses it to choose which image width to measure.
     */
    boolean[] scoreLabelPos = new boolean[ 5 ];
    /**
     * Count of live score labels. It goes up when a label is created and down when a label's timer
     * runs out.
     */
    int iActiveScoreLabels;
    /**
     * Congratulation pool with a single slot. createCongratLabel resets it first, so a new label
     * always replaces the one on screen.
     */
    int[] congratLabelX = new int[ 1 ];
    int[] congratLabelY = new int[ 1 ];
    int[] congratLabelTim = new int[ 1 ];
    Sprite[] congratLabelSpr = new Sprite[ 1 ];

    /* Main variables */
    static int mode;
    /**
     * Milliseconds the finished logo stays up. run lowers it by 30 per tick and switches to mode 2
     * when it reaches zero, so the 2000 set after loading lasts about 67 ticks.
     */
    static int modeDelay;
    /**
     * Time of the last loop tick. run skips work until 30 ms have passed since this value.
     */
    static long lLastRun = 0;
    /**
     * Tick counter that only grows. paint uses it as the phase for the logo wave, the bobbing
     * ending image and the rotating trophies.
     */
    static long lRunCounter = 0;
    Thread mainThread;

    /* Keys */
    static int gameKey = 9999;
    /**
     * Direction and fire bits, set in keyPressed and cleared in keyReleased. The bit values are
     * GameCanvas UP_PRESSED (2), LEFT_PRESSED (4), RIGHT_PRESSED (32), DOWN_PRESSED (64) and
     * FIRE_PRESSED (256).
     */
    static int keyStates = 0;
    /**
     * lastKeyStates holds keyStates as it was just before a release. actualKeyCode is the last
     * pressed code, and 9999 means none.
     */
    static int lastKeyStates = 0, actualKeyCode = 0;
    /**
     * Per-key flags rebuilt by updateKeys from the key code and gameKey. They are true only while
     * keyDown is set, so they read false after a release once updateKeys runs again.
     */
    static boolean keyDown = false,
                   key_fn1, key_fn2,
                   key_fire, key_left, key_right, key_up, key_down,
                   key_num1, key_num3, key_num7, key_num9;
    
    /**
     * Last pointer press position in screen pixels.
     */
    int iPointerX = 0, iPointerY = 0;
    /* Loading data */
    boolean bPaintComplete = true, bLoadingData = false;
    int iLoadingOffs = 0;
    /* Achievements */
    int iAchievementCntX,
        iAchievementCntY,
        iAchievementsWidth,
        iAchievementDelay = 0,
        iAchievementIdx;
    String sAchievementTitle;
    /* For logo anim */
    int iLogoXScan = 0;
    /* Ending */
    int[] iaRadiusTrophies = new int[ 12 ];
    /**
     * Score shown on the ending screen. It starts at the total minus every earned trophy's score
     * and goes up by each trophy's score as that trophy reaches the centre, so it ends at the
     * total.
     */
    int iEndingScore,
        /* Horse anim */
        horseState, horseBounce;
    /* Common menu variables */
    int menuTextHeight = 0, buttonTextHeight = 0, menuRectHeight = 0, buttonRectHeight = 0, menuXPos = 0,
        menuWidth = 0, menuTextDspy = 0, buttonTextDspy = 0, menuAnimOffs = 0, menuState = 1, menuNextMode = 0, 
        menuBounce = 0, menuConfirmationCode, menuModeConf;
    /* Elastic movement */
    final int[] iarrElasticMovement = new int[]{ -20, -10, 0, 10, 30, 50, 80, 105, 110, 120, 115, 95, 80, 95, 105, 100, 100 };
    /* Various */
    int iStatsLnWidthLeft = 0, iStatsLnWidthRight = 0;
    /**
     * Record store names. "A" holds the single settings record written by createSettings and
     * saveSettings.
     */
    static final String RS_SETTINGS = "A", RS_LOADSAVE = "B";
    /**
     * Settings store handle. Each settings method opens it and closes it again before returning.
     */
    static RecordStore rsobj_settings = null;
    /**
     * When false, vibrate returns without calling the display. The value is saved as the last
     * field of the settings record.
     */
    static boolean vibraOn;

    /* Large members */
    static ScorePosting scorePosting = null;
    /**
     * Created in the constructor before init, because defaultSettings and loadSettings write its
     * fields.
     */
    static Sounds sounds = null;
    /**
     * Null outside story and arcade play. destroyLevel clears it when returning to the main menu,
     * so menu handlers that need it create it again.
     */
    static Level level = null;

    /* Hint */
    CFont customFontClass = null;
    /**
     * Wrapped lines of the current text from prepareHint. The page count uses size() - 2 as the
     * number of text lines, and the paint code uses the same figure.
     */
    Vector hintLines;
    /**
     * Lines per page. A page starts at index hintPage * hintLinesOnPage in hintLines.
     */
    int hintLinesOnPage;
    String hintFile = "";
    /* Stats */
    Vector vecStatsLeft, vecStatsRight;
    /* Common variables for hint and stats screens */
    int hintLeft, hintTop, hintWidth, hintHeight,
    /* hintPage - current page, hintPages - total pages */
        hintPage, hintPages;

    /* Constants */
    int SPR_MENU_FRAME_TILE_WIDTH = 10;
    Thread thHint = null;
    /**
     * Usable screen height. It is set in the constructor and only raised in paint, never lowered.
     * All layout code uses it in place of getHeight, with a fixed width of 240.
     */
    static int HEIGHT_REAL;

    /* Menu items */
    private Vector menuItemsMain = null;
    private Vector menuItemsProfile = null;
    /**
     * Item counts cached when the menu vectors are built. The key and pointer handlers use them to
     * wrap the selection.
     */
    private int menuItemsMainSize;
    private int menuItemsProfileSize;

    /**
     * Marks every particle slot free by resetting partX and drops sprite references so they can be
     * collected. The other part* arrays keep stale values until createParticle overwrites them.
     */
    final void resetParticles() {
        Common.resetIntsArray( partX );
        Common.resetObjectsArray( partSprite );
        Common.garbageCollect();
    }

    final int createParticle( int x, int y, int velX, int velY, int accX, int accY, int size, int col ) {
        // The particle pool is 300 parallel arrays indexed by slot, and a slot is free when partX
        // holds Common.FREE. The scan starts from the top and returns the first free index, or -1
        // when all slots are live.
        for( int i = partX.length - 1; i >= 0; i-- ) {
            // Common.FREE is the free-slot marker, also used by the score and congratulation
            // label pools.
            if( partX[ i ] == Common.FREE ) {
                // The slot may have held an earlier particle, so the sprite and frame are cleared
                // here. The caller sets them again if it wants a sprite particle.
                partSprite[ i ] = null;
                partFrame[ i ] = 0;
                partX[ i ] = x;
                partY[ i ] = y;
                partVelX[ i ] = velX;
                partVelY[ i ] = velY;
                partAccX[ i ] = accX;
                partAccY[ i ] = accY;
                partSize[ i ] = size;
                partCol[ i ] = col;
                return i;
            }
        }
        // No free slot, so callers must check for -1 before writing per-slot fields such as
        // partSprite or partLife.
        return -1;
    }

    /**
     * Each call is one simulation step as well as a draw: it frees expired slots, moves each live
     * particle by a tenth of its velocity, then adds acceleration to velocity. Painting twice in a
     * frame would double the speed. The random flag is not read.
     */
    final void paintParticles( Graphics g, boolean random ) {
        int size, _x, _y;
        for( int i = partX.length - 1; i >= 0; i-- ) {
            if( partX[ i ] == Common.FREE )
                continue;
            // A particle whose life reached zero is freed here, one paint after its last frame, so
            // it is not drawn again.
            if( partLife[ i ] <= 0 ) {
                partX[ i ] = Common.FREE;
                continue;
            }
            partLife[ i ]--;
            // Integer division drops the remainder, so a velocity from -9 to 9 does not move the
            // particle that frame. It still changes as acceleration builds up.
            partX[ i ] += partVelX[ i ] / 10;
            partY[ i ] += partVelY[ i ] / 10;
            partVelX[ i ] += partAccX[ i ];
            partVelY[ i ] += partAccY[ i ];
            size = partSize[ i ] / 2;
            _x = partX[ i ];
            _y = partY[ i ];
            if( partSprite[ i ] != null ) {
                if( partSprite[ i ] == Resources.sprBubbles ) {
                    // Picks the bubble frame from the remaining life in fixed point. Life is 14 at
                    // creation and already lowered to 13 here, which gives (13 << 16) / 3584 =
                    // 237, then 237 * 768 >> 16 = 2. Life 5 gives 1 and life 4 gives 0, so the
                    // bubble goes through frames 2, 1 and 0 as it fades.
                    partFrame[ i ] = ( partLife[ i ] << 8 << 8 ) / 3584 * 768 >> 8 >> 8;
                }
                // A sprite's top-left is placed half a size right of and below the particle point.
                // A plain square is instead centred on the point.
                partSprite[ i ].setPosition( _x + size, _y + size );
                partSprite[ i ].setFrame( partFrame[ i ] );
                partSprite[ i ].paint( g );
            } else {
                g.setColor( partCol[ i ] );
                g.fillRect( _x - size, _y - size, partSize[ i ], partSize[ i ] );
            }
        }
    }

    final void paintParticles( Graphics g ) {
        paintParticles( g, false );
    }

    final int activeParticles() {
        return Common.intsInArray( partX );
    }

    /**
     * Bursts 10 bubble particles within half a pearl sprite's width around (x, y). Each gets a
     * small sideways drift and an upward speed that keeps growing.
     */
    void createPerlExplosion( int x, int y ) {
        int num = 10;
        int offs = Resources.sprPerlsWidth / 2;
        int distance;
        for( int i = 0; i < num; i++ ) {
            distance = Common.getRandomInt( 1 );
            // The vertical speed is minus an even number, so the bubble rises or stands still. The
            // acceleration set below is -1 whenever vely is zero or less, so the bubble keeps
            // speeding up.
            int vely = -Common.getRandomUInt( 4 ) * 2;
            int pindex = createParticle( x + Common.getRandomInt( offs ),
                          y + Common.getRandomInt( offs ),
                          distance,
                          vely, 0, ( vely <= 0 ? -1 : 1 ),
                          2 + Common.getRandomUInt( 4 ), 0xFFFFFF );
            if( pindex != -1 ) {
                partSprite[ pindex ] = Resources.sprBubbles;
                // 14 frames of life, which matches the bubble frame mapping in paintParticles.
                partLife[ pindex ] = 7 * 2;
            }
        }
    }

    /**
     * Throws up to 10 particles from a single point. The loop stops at the first -1, so a nearly
     * full pool gives a smaller burst. Only sprite particles get a life and a random frame from
     * spr.
     */
    final void createExplosion( int x, int y, Sprite spr ) {
        int i, distancex, distancey, pindex;
        for( i = 10 - 1; i >= 0; i-- ) {
            // Velocity is a random value times 5 in tenths of a pixel per frame. For example, 3 *
            // 5 = 15 moves one pixel on the first frame.
            distancex = Common.getRandomInt( 4 ) * 5;
            distancey = Common.getRandomInt( 4 ) * 5;

            // Each acceleration has the same sign as its velocity, so particles speed up away from
            // the centre instead of slowing down.
            pindex = createParticle( x, y, distancex, distancey, 
                                     ( distancex ) <= 0 ? -1 : 1,
                                     ( distancey ) <= 0 ? -1 : 1,
                                     2 + Common.getRandomUInt( 4 ), 0 );
            // A full pool gives no later slot either, so the loop stops here.
            if( pindex == -1 )
                break;
            if( spr != null ) {
                partSprite[ pindex ] = spr;
                partFrame[ pindex ] = Common.getRandomUInt( partSprite[ pindex ].getRawFrameCount() );
                partLife[ pindex ] = 5 * 2;
            }
        }
    }

    /**
     * Adds one bubble near (x, y), using Resources.sprPerlsWidth2 as the random offset. Other
     * settings are the same as createBubbles.
     */
    void createBubble( int x, int y ) {
        int distance, pindex;
        distance = Common.getRandomInt( 1 );
        int vely = -Common.getRandomUInt( 4 ) * 2;
        pindex = createParticle( x + Common.getRandomInt( Resources.sprPerlsWidth2 ),
                      y + Common.getRandomInt( Resources.sprPerlsWidth2 ), distance, vely, 0, ( vely <= 0 ? -1 : 1 ),
                      2 + Common.getRandomUInt( 4 ), 0xFFFFFF );

        if( pindex != -1 ) {
            partSprite[ pindex ] = Resources.sprBubbles;
            partLife[ pindex ] = 7 * 2;
        }
    }

    /**
     * Emits number bubbles within a random offset of up to 8 from (x, y). The logo intro uses it
     * with 5 bubbles per row and the two-argument form with 10.
     */
    void createBubbles( int x, int y, int number ) {
        int num = number;
        int offs = 8;
        int distance, pindex;

        for( int i = 0; i < num; i++ ) {
            distance = Common.getRandomInt( 1 );
            int vely = -Common.getRandomUInt( 4 ) * 2;
            pindex = createParticle( x + Common.getRandomInt( offs ),
                          y + Common.getRandomInt( offs ),
                          distance, vely, 0, ( vely <= 0 ? -1 : 1 ),
                          2 + Common.getRandomUInt( 4 ), 0xFFFFFF );
            if( pindex != -1 ) {
                partSprite[ pindex ] = Resources.sprBubbles;
                partLife[ pindex ] = 7 * 2;
            }
        }
    }

    void createBubbles( int x, int y ) {
        createBubbles( x, y, 10 );
    }

    /**
     * Frees every label slot by resetting scoreLabelX and zeroes the live-label count.
     */
    final void resetScoreLabels() {
        Common.resetIntsArray( scoreLabelX );
        iActiveScoreLabels = 0;
    }

    /**
     * Shows "before" and "after" joined by an 'x'. For before = 3 and after = 50 the label reads
     * "3x50".
     */
    final void createScoreLabel( int x, int y, int before, int after ) {
        for( int i = scoreLabelX.length - 1; i >= 0; i-- ) {
            if( scoreLabelX[ i ] == Common.FREE ) {
                scoreLabelX[ i ] = x;
                // Y is kept in quarter pixels. A label created at y = 100 starts at 400 and is
                // drawn at 400 >> 2 = 100.
                scoreLabelY[ i ] = y << 2;
                scoreLabelTim[ i ] = 30;
                // The label uses the yellow digit image.
                scoreLabelPos[ i ] = true;

                stringBuffer.setLength( 0 );
                stringBuffer.append( before );
                stringBuffer.append( 'x' );
                stringBuffer.append( after );
                scoreLabelStr[ i ] = stringBuffer.toString();
                // correctScoreLabelPos measures stringBuffer.length(), so it has to run while the
                // buffer still holds this label's text.
                correctScoreLabelPos( i );

                iActiveScoreLabels++;
                // Only one slot is filled. When no slot is free the loop ends without a label and
                // the counter does not change.
                break;
            }
        }
    }

    /**
     * Shows val. A negative value is prefixed with 'x' and drawn with the red digit image. A zero
     * or positive value is drawn in yellow.
     */
    final void createScoreLabel( int x, int y, int val ) {
        for( int i = scoreLabelX.length - 1; i >= 0; i-- ) {
            if( scoreLabelX[ i ] == Common.FREE ) {
                scoreLabelX[ i ] = x;
                scoreLabelY[ i ] = y << 2;
                scoreLabelTim[ i ] = 30;
                scoreLabelPos[ i ] = ( val >= 0 );
                stringBuffer.setLength( 0 );
                if( val < 0 )
                    stringBuffer.append( 'x' );
                stringBuffer.append( val );
                scoreLabelStr[ i ] = stringBuffer.toString();
                correctScoreLabelPos( i );
                iActiveScoreLabels++;
                break;
            }
        }
    }

    /**
     * Shows a multiplier as 'x' followed by mul, in yellow.
     */
    final void createScoreLabelMul( int x, int y, int mul ) {
        for( int i = scoreLabelX.length - 1; i >= 0; i-- ) {
            if( scoreLabelX[ i ] == Common.FREE ) {
                scoreLabelX[ i ] = x;
                scoreLabelY[ i ] = y << 2;
                scoreLabelTim[ i ] = 30;
                scoreLabelPos[ i ] = true;
                stringBuffer.setLength( 0 );
                stringBuffer.append( 'x' );
                stringBuffer.append( mul );
                scoreLabelStr[ i ] = stringBuffer.toString();
                correctScoreLabelPos( i );
                iActiveScoreLabels++;
                break;
            }
        }
    }

    /**
     * Keeps the label inside the right edge. The digit image has 11 glyphs, matching the 11
     * characters of Texts.NUMBERS, so one glyph is width / 11. With 10-pixel glyphs, the
     * 4-character "x250" is 40 wide, and a label at x = 210 would end at 250 > 237, so x becomes
     * 237 - 40 = 197.
     */
    final void correctScoreLabelPos( int i ) {
        int width = ( scoreLabelPos[ i ] ? Resources.imgNumbersYellow.getWidth() : Resources.imgNumbersRed.getWidth() ) / 11;
        width *= stringBuffer.length();
        if( width + scoreLabelX[ i ] > 240 - 3 )
            scoreLabelX[ i ] = 240 - 3 - width;
    }

    final void paintScoreLabels( Graphics g ) {
        // Sets the glyph order that drawNumbers maps characters to. It has 11 entries, the same as
        // the divisor in correctScoreLabelPos.
        Texts.NUMBERS = "1234567890x";
        int _x, _y;
        for(int i = scoreLabelX.length - 1; i >= 0; i-- ) {
            if( scoreLabelX[ i ] == Common.FREE )
                continue;
            _x = scoreLabelX[ i ];
            _y = scoreLabelY[ i ];
            Texts.drawNumbers( g, scoreLabelPos[ i ] ? Resources.imgNumbersYellow : Resources.imgNumbersRed,
                               scoreLabelStr[ i ], _x, _y >> 2 );
            // Rises 2 quarter pixels (half a pixel) per frame. Over its 30 frames a label moves up
            // 15 pixels.
            scoreLabelY[ i ] -= 2;
            scoreLabelTim[ i ]--;
            // When the timer runs out the slot is freed and the live count goes down. The label
            // was still drawn this frame.
            if( scoreLabelTim[ i ] <= 0 ) {
                scoreLabelX[ i ] = Common.FREE;
                iActiveScoreLabels--;
            }
        }
    }

    final void resetCongratLabels() {
        Common.resetIntsArray( congratLabelX );
    }

    /**
     * The x and y arguments are replaced. The sprite is centred on the 240-wide screen, using all
     * its frames laid side by side as its width, and centred vertically on HEIGHT_REAL. The pool
     * is reset first, so the single slot is always free.
     */
    final void createCongratLabel( int x, int y, Sprite spr ) {
        resetCongratLabels();
        x = ( 240 - spr.getRawFrameCount() * spr.getWidth() ) / 2;
        y = ( HEIGHT_REAL - spr.getHeight() ) / 2;
        for( int i = congratLabelX.length - 1; i >= 0; i-- ) {
            if( congratLabelX[ i ] == Common.FREE ) {
                congratLabelX[ i ] = x;
                congratLabelY[ i ] = y;
                congratLabelTim[ i ] = 40;
                congratLabelSpr[ i ] = spr;
                break;
            }
        }
    }

    final void paintCongratLabels( Graphics g ) {
        // The clip is reset because earlier drawing may have left a narrower clip.
        g.setClip( 0, 0, 240, HEIGHT_REAL );
        for(int i = congratLabelX.length - 1; i >= 0; i-- ) {
            if( congratLabelX[ i ] == Common.FREE )
                continue;
            int _x = congratLabelX[ i ];
            int _y = congratLabelY[ i ];
            Sprite spr = congratLabelSpr[ i ];
            int rawframes = spr.getRawFrameCount();
            
            int interval = 5 * 10;
            // Phase from the remaining time in fixed point. With the timer at 40, (40 << 16) /
            // 10240 = 256, and 256 * 92160 >> 16 = 360, so the phase starts at 360 and falls by 9
            // per frame as the timer counts down.
            int offs = ( congratLabelTim[ i ] << 8 << 8 ) / 10240 * 92160 >> 8 >> 8;
            // Draws every frame of the sprite left to right, each one frame-width apart. Each
            // frame's phase is 50 ahead of the previous one, so the vertical offset
            // Common.SIN(offs) / 80 moves as a wave along the row.
            for( int l = 0; l < rawframes; l++ ) {
                spr.setFrame( l );
                spr.setPosition( _x, _y + Common.SIN( offs ) / 80 );
                spr.paint( g );
                _x += spr.getWidth();
                offs += interval;
            }

            congratLabelTim[ i ]--;
            if( congratLabelTim[ i ] <= 0 )
                congratLabelX[ i ] = Common.FREE;
        }
    }

    /**
     * Game loop. It keeps running while mainThread is the current thread, so replacing or clearing
     * mainThread stops it. Each tick is at least 30 ms apart and is skipped while this canvas is
     * not the current displayable.
     */
    public void run() {
        while( mainThread == Thread.currentThread() ) {
            Thread.yield();
            // yield and continue form a busy wait. lLastRun is only updated after a real tick, so
            // a tick runs once 30 ms have passed.
            if( System.currentTimeMillis() - lLastRun < 30 )
                continue;
            if( Display.getDisplay( M.singleton ).getCurrent() != this )
                continue;
            switch( mode ) {
                case 1: // Logo
                // iLogoXScan is advanced in paint. Only when the reveal has covered the logo width
                // does modeDelay count down, and then the sound setup screen (mode 2) follows.
                if( iLogoXScan >= Resources.imgBackground.getWidth() ) {
                    if( modeDelay > 0 )
                        modeDelay -= 30;
                    else
                        mode = 2;
                }
                repaint();
                break;

                case 20: // Game
                case 18: // Game
                // Both play modes advance the level once per tick. A pending achievement waits for
                // iAchievementDelay milliseconds, counted in steps of 30, before the achievement
                // screen (mode 24) opens.
                level.update();
                /* Delayed if achievement has been got */
                if( iAchievementDelay > 0 ) {
                    iAchievementDelay -= 30;
                    if( iAchievementDelay <= 0 ) {
                        setMode( 24 );
                        iAchievementDelay = 0;
                    }
                }
                repaint();
                break;

                case 25: // Loading
                // First tick after init. It loads the logo image and the start-up resources,
                // creates a Level and clears particles. A missing logo skips the intro and goes to
                // mode 2.
                Resources.imgBackground = Common.createImage( "/l.png" );
                Resources.loadLoadingSprite();
                Resources.loadInitialResources();
                level = new Level();
                resetParticles();
                if( Resources.imgBackground == null )
                    mode = 2;   // Skip the intro (logo couldn't be loaded)
                else {
                    mode = 1;   // Do intro
                    modeDelay = 1000 * 2;
                }
                // Paints at once instead of waiting, so the first logo frame or sound setup screen
                // shows without delay.
                repaintEx();
                break;

                default:
                repaint();
                break;
            }
            // Timing and the tick counter are updated only after a tick that did work. The early
            // continue statements above leave both unchanged.
            lLastRun = System.currentTimeMillis();
            lRunCounter++;
        }
    }

    /**
     * Rebuilds every key flag from a key code and the gameKey found in keyPressed. Each direction
     * accepts either its number key (2, 4, 5, 6 or 8, codes 50 to 56) or the matching Canvas game
     * action (UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8). The codes -6 and -7 become key_fn1
     * and key_fn2, comparing absolute values so +6 and +7 match too. Every flag needs keyDown.
     */
    static final void updateKeys( int code ) {
        key_fn1     =   keyDown && Math.abs( code ) == Math.abs( -6 );
        key_fn2     =   keyDown && Math.abs( code ) == Math.abs( -7 );
        key_fire    =   keyDown && ( code == 53 || gameKey == 8 );
        key_left    =   keyDown && ( code == 52 || gameKey == 2 );
        key_right   =   keyDown && ( code == 54 || gameKey == 5 );
        key_up      =   keyDown && ( code == 50 || gameKey == 1 );
        key_down    =   keyDown && ( code == 56 || gameKey == 6 );
        key_num1    =   keyDown && ( code == 49 );
        key_num3    =   keyDown && ( code == 51 );
        key_num7    =   keyDown && ( code == 55 );
        key_num9    =   keyDown && ( code == 57 );
    }

    /**
     * Sets the remembered codes back to 9999, which matches no key, and rebuilds the flags from
     * it, so every flag becomes false even while keyDown is still true.
     */
    static final void invalidateKeys() {
        actualKeyCode = gameKey = 9999;
        updateKeys( 9999 );
    }

    /**
     * Clears all key flags and repaints at once.
     */
    final void keyReleasedHandled() {
        invalidateKeys();
        repaintEx();
    }

    /**
     * Game-side key handling by mode. It reads the key_* flags that keyPressed_Menu has already
     * set through updateKeys, so it must run after that method in keyPressed. keyCode itself is
     * not read.
     */
    void keyPressed_Game( int keyCode ) {
        switch( mode ) {
            case 11: // Map (flag selection)
            if( key_fn1 )   setMode( 3 );    // Main menu
            if( key_left ) {
                if( level.iSelectedFlag > 0 )
                    level.iSelectedFlag--;
                else
                    level.iSelectedFlag = 3;
                level.iSelectedLevel = 0;
            }
            if( key_right ) {
                if( level.iSelectedFlag < 3 )
                    level.iSelectedFlag++;
                else
                    level.iSelectedFlag = 0;
                level.iSelectedLevel = 0;
            }
            // The grid opens only for a flag Level allows, and level info is refreshed for the
            // newly chosen flag.
            if( key_fire && level.flagCanBeSelected() ) {
                setMode( 12 );    // Level selection grid
                level.updateLevelInfo();
            }
            break;

            // Most branches here return at once, so only one key acts per press. Leaving back to
            // the map goes through the slide-out animation rather than a direct setMode.
            case 12: // Level selection grid
            if( key_fn1 ) {
                menuState = 2;
                menuAnimOffs = iarrElasticMovement.length-1;
                menuNextMode = 11;
                return;
            }
            if( key_fn2 ) {
                // The index flag * 10 + level picks one of the 10 levels of the selected flag.
                // Nothing happens unless that entry of baLevelLock is 0.
                if( level.baLevelLock[ level.iSelectedFlag * 10 + level.iSelectedLevel ] == 0 ) {
                    if( level.bStoryCompleted ) {
                        menuState = 2;
                        menuAnimOffs = iarrElasticMovement.length-1;
                        menuNextMode = 13;
                    } else {
                        if( level.baLevelLock[ level.iSelectedFlag * 10 + level.iSelectedLevel ] == 0 )
                            setMode( 14 );          // Hint screen
                    }
                }
                return;
            }
            if( key_left ) {
                // The level index wraps through 0 to 9. Level info is refreshed after each move.
                if( level.iSelectedLevel > 0 )
                    level.iSelectedLevel--;
                else
                    level.iSelectedLevel = 9;
                level.updateLevelInfo();
                return;
            }
            if( key_right ) {
                if( level.iSelectedLevel < 9 )
                    level.iSelectedLevel++;
                else
                    level.iSelectedLevel = 0;
                level.updateLevelInfo();
                return;
            }
            if( key_fire ) {
                // Once the story is complete, fire slides to mode 13 instead of the hint screen.
                // The hint screen is entered only when the baLevelLock entry is 0.
                if( level.bStoryCompleted ) {
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = 13;
                } else {
                    if( level.baLevelLock[ level.iSelectedFlag * 10 + level.iSelectedLevel ] == 0 )
                        setMode( 14 );  // Hint screen
                }
                return;
            }
            break;

            case 13: // Love message
            if( key_fire || key_fn1 ) {
                menuState = 2;
                menuAnimOffs = iarrElasticMovement.length-1;
                menuNextMode = 12;
            }
            break;

            case 14: // Hint screen
            case 16: // Hint screen (arcade)
            if( key_fire ) {
                menuState = 2;
                menuAnimOffs = iarrElasticMovement.length-1;
                // Fire leaves the story hint (14) for mode 15 and the arcade hint (16) for mode
                // 17. Both are the map-leaving animations that then enter play.
                menuNextMode = mode == 14 ? 15 : 17;
                return;
            }

            if( key_down ) {
                // Pages are limited to 0 to hintPages - 1, and the paint code adds the arrows at
                // the ends.
                if( hintPage < hintPages - 1 )
                    hintPage++;
            } else if( key_up ) {
                if( hintPage > 0 )
                    hintPage--;
            }
            break;

            case 18: // In game
            case 20: // In game
            if( key_fn1 || key_fn2 ) {
                setMode( 9 );    // Options menu
            }
            break;

            // The score goes to the name-entry screen (26) only if ScorePosting says it qualifies.
            // Otherwise the posting object is dropped before returning to the main menu.
            case 19: // Game over
            if( key_fn2 ) {
                createScorePosting();
                if( scorePosting.isScoreForTable( level.player.iScore ) ) {
                    scorePosting.prepareForGetNewName( level.player.iScore );
                    setMode( 26 );
                } else {
                    scorePosting = null;
                    Common.garbageCollect();
                    setMode( 3 );    // Main menu
                }
            }
            break;

            case 21: // Level finished screen
            case 22: // Another story
            if( key_fn2 ) {
                // After the last story level, all 40 medals of kind 0 together with achievement 11
                // passing testAchievement show the achievement screen first. Otherwise the ending
                // (30) comes next. Every other case restarts through the hint screen, and in mode
                // 22 onStoryRestart runs first.
                if( mode == 21 && level.bStoryCompleted ) {
                    if( level.getMedals( 0 ) == 40 && level.testAchievement( 11 ) )
                        setMode( 24 );
                    else
                        setMode( 30 );
                } else {
                    if( mode == 22 )
                        level.onStoryRestart( true );
                    setMode( 14 );  // Hint screen
                }
            }
            if( key_fn1 ) {
                // The back key returns to the map except on the finished screen after the story is
                // complete, where only the right key acts.
                if( mode != 21 || !level.bStoryCompleted )
                    setMode( 11 );
            }
            break;

            case 24: // Achievements detail menu
            if( key_up ) {
                if( hintPage > 0 ) {
                    hintPage--;
                    repaintEx();
                }
            }
            if( key_down ) {
                if( hintPage < hintPages - 1 ) {
                    hintPage++;
                    repaintEx();
                }
            }
            // Leaving the achievement screen goes to the ending if the story is complete,
            // otherwise back into play. In that case the status bar is flagged for a redraw
            // because the game screen was covered.
            if( key_fn1 ) {
                menuState = 2;
                menuAnimOffs = iarrElasticMovement.length-1;
                if( level.bStoryCompleted )
                    menuNextMode = 30;  // Ending
                else {
                    menuNextMode = 20;  // In game
                    level.bRefreshStatusBarOverride = true;
                }
            }
            break;

            case 30: // Ending menu
            if( key_fn2 ) {
                M.canvas.setMode( 31 );  // Your stats
            }
            break;

            // The story total is checked against table 1, while the game-over branch uses the
            // table ScorePosting starts with. A qualifying score opens mode 27 for name entry.
            case 31: // Your stats
            if( key_fn2 ) {
                createScorePosting();
                scorePosting.activeTable = 1;
                int score = level.totalScore();
                if( scorePosting.isScoreForTable( score ) ) {
                    scorePosting.prepareForGetNewName( score );
                    setMode( 27 );
                } else {
                    scorePosting = null;
                    Common.garbageCollect();
                    setMode( 3 );    // Main menu
                }
            }
            break;
        }
    }

    void keyReleased_Game( int keyCode ) {
        updateKeys( keyCode );
    }

    /**
     * Menu-side key handling. It calls updateKeys first, which sets the flags both this method and
     * keyPressed_Game read. Most actions only set menuState 2, menuAnimOffs at the last elastic
     * step and menuNextMode, so the real setMode happens when updateMenuAnimation finishes the
     * slide-out.
     */
    void keyPressed_Menu( int keyCode ) {
        updateKeys( keyCode );
        switch( mode ) {
            case 2: // Sound setup
            if( key_fn1 ) {
                sounds.musicOn = true;
                // Choosing sound on keeps existing volumes and fills in 75 for music and 50 for
                // sounds only when a volume is zero.
                if( sounds.musicVol <= 0 )
                    sounds.musicVol = 75;
                sounds.soundsOn = true;
                if( sounds.soundsVol <= 0 )
                    sounds.soundsVol = 50;
            }
            if( key_fn2 ) {
                sounds.musicOn = false;
                sounds.musicVol = 0;
                sounds.soundsOn = false;
                sounds.soundsVol = 0;
            }
            // Settings are written on any key in this screen, even one that is not fn1 or fn2.
            saveSettings();
            if( key_fn1 || key_fn2 ) {
                menuState = 2;
                menuAnimOffs = iarrElasticMovement.length-1;
                menuNextMode = 3;    // Main menu
                // Drops the current background image and asks for collection before loading the
                // menu background, so both images are never held at once.
                Resources.imgBackground = null;
                System.gc();
                Resources.loadBackgroundImage( "/s.png" );
            }
            break;

            // The selection index follows the order of createMenuItems: 0 arcade, 1 story, 2
            // profile, 3 instructions, 4 options, 5 high score, 6 exit. Up and down wrap around.
            case 3: // Main menu
            if( key_up ) {
                if( selectedMenuItem > 0 ) selectedMenuItem--;
                else selectedMenuItem = menuItemsMainSize - 1;
            }
            if( key_down ) {
                if( selectedMenuItem < menuItemsMainSize - 1 ) selectedMenuItem++;
                else selectedMenuItem = 0;
            }
            if( key_fire ) {
                if( selectedMenuItem == 0 ) {
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    // With a saved "ARCADE" game the player picks new or continue (28). Without
                    // one the arcade hint screen (16) comes straight away.
                    menuNextMode = canLoadGame( "ARCADE" ) ? 28 :
                                   16;      // New/continue menu
                                            // Hint screen (arcade)
                }
                if( selectedMenuItem == 1 ) {
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    /* Create level class */
                    level = new Level();
                    level.init();                   // Get levels states
                    menuNextMode = level.getFinishedLevels() > 0 ? 32 :
                                   11;              // New/continue menu if some levels are finished,
                                                    // map otherwise
                }
                if( selectedMenuItem == 2 ) {
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = 4;               // Profile menu
                }
                if( selectedMenuItem == 3 ) {
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = 7;               // Instructions
                }
                if( selectedMenuItem == 4 ) {
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = 8;               // Options menu
                }
                if( selectedMenuItem == 5 ) {   // High score
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = 10;              // High score menu
                }
                if( selectedMenuItem == 6 ) {   // Exit
                    M.quitApp();
                }
            }
            break;

            case 4: // Profile menu
            if( key_up ) {
                if( selectedMenuItem > 0 ) selectedMenuItem--;
                else selectedMenuItem = menuItemsProfileSize - 1;
            }
            if( key_down ) {
                if( selectedMenuItem < menuItemsProfileSize - 1 ) selectedMenuItem++;
                else selectedMenuItem = 0;
            }

            if( key_fn1 ) {
                // Sets the selection to 2 before leaving, so the main menu opens with its Profile
                // entry, index 2, highlighted.
                selectedMenuItem = 2;
                menuState = 2;
                menuAnimOffs = iarrElasticMovement.length-1;
                menuNextMode = 3;    // Main menu
                break;
            }

            if( key_fire ) {
                switch( selectedMenuItem ) {
                    // Fills the two column vectors that paintStats reads pairwise, labels on the
                    // left and values on the right. calculateStatsWidths must run after filling so
                    // the box fits the longest entries.
                    case 0: // Arcade stats
                    selectedMenuItem = 2;
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = 6;
                    vecStatsLeft.removeAllElements();
                    vecStatsRight.removeAllElements();
                    vecStatsLeft.addElement( Texts.getHashedString( "13" ) );
                    vecStatsRight.addElement( "" + level.lArcadeTotalBubbles );
                    // timeToStringBuffer leaves its text in stringBuffer, which is read two lines
                    // later.
                    level.timeToStringBuffer( level.lArcadeTotalTime );
                    vecStatsLeft.addElement( Texts.getHashedString( "14" ) );
                    vecStatsRight.addElement( stringBuffer.toString() );
                    vecStatsLeft.addElement( Texts.getHashedString( "15" ) );
                    vecStatsRight.addElement( "" + level.iArcadePlayedTimes );
                    vecStatsLeft.addElement( Texts.getHashedString( "16" ) );
                    vecStatsRight.addElement( "" + level.iArcadeTopScore );
                    calculateStatsWidths();
                    break;
                    
                    case 1: // Story stats
                    selectedMenuItem = 2;
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = 6;
                    vecStatsLeft.removeAllElements();
                    vecStatsRight.removeAllElements();
                    vecStatsLeft.addElement( Texts.getHashedString( "13" ) );
                    vecStatsRight.addElement( "" + level.totalPerls() );
                    level.timeToStringBuffer( level.totalTime() );
                    vecStatsLeft.addElement( Texts.getHashedString( "14" ) );
                    vecStatsRight.addElement( stringBuffer.toString() );
                    // A "#m" label is not text: paintStatsLine draws medal sprites for it, and
                    // calcStatsHeight gives the line the medal height.
                    vecStatsLeft.addElement( "#m0" );
                    vecStatsRight.addElement( "x" + level.getMedals( 0 ) );
                    vecStatsLeft.addElement( "#m1" );
                    vecStatsRight.addElement( "x" + level.getMedals( 1 ) );
                    vecStatsLeft.addElement( "#m2" );
                    vecStatsRight.addElement( "x" + level.getMedals( 2 ) );
                    vecStatsLeft.addElement( Texts.getHashedString( "18" ) );
                    vecStatsRight.addElement( "" + level.totalScore() );
                    /* Level progress */
                    if( level.bStoryCompleted ) {
                        vecStatsLeft.addElement( Texts.getHashedString( "19" ) );
                        vecStatsRight.addElement( "100%" );
                    } else {
                        vecStatsLeft.addElement( Texts.getHashedString( "19" ) );
                        vecStatsRight.addElement( level.getCompletition() + "%" );
                    }
                    calculateStatsWidths();
                    break;

                    // Loads achievement 0's text because setMode(5) sets selectedMenuItem to 0, so
                    // the text and the highlighted trophy match. The hint box is sized to the
                    // trophy panel width minus its frame.
                    case 2: // Achievements
                    hintLeft = 0;
                    hintWidth = 240 - 2 * ( Resources.sprBtnBlue.getWidth() + hintLeft );
                    Texts.loadTextResource( "/tr0.d", sbTexts );
                    prepareHint( iAchievementsWidth - 2 * Resources.sprBtnBlue.getWidth(),  -1 );
                    hintTop = ( HEIGHT_REAL - ( hintHeight + 2 * Resources.sprBtnBlue.getHeight() ) ) / 2;
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = 5;               // Achievements menu
                    break;

                    // Confirmation code 4 makes onConfirmation delete the saved stats.
                    // menuModeConf remembers this screen so declining returns here.
                    case 3: // Reset stats
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = 23;      // Confirmation
                    menuConfirmationCode = 4;
                    menuModeConf = mode;
                    Texts.loadTextResource( "/cnf3.d", sbTexts );
                    break;
                }
            }
            break;

            case 5: // Achievements menu
            // Paging repaints at once so the arrows and text change without waiting for the next
            // tick.
            if( key_up ) {
                if( hintPage > 0 ) {
                    hintPage--;
                    repaintEx();
                }
            }
            if( key_down ) {
                if( hintPage < hintPages - 1 ) {
                    hintPage++;
                    repaintEx();
                }
            }
            // The trophy selection wraps through the 12 entries, 0 to 11. Each move loads that
            // achievement's text and re-wraps it.
            if( key_left ) {
                if( selectedMenuItem > 0 ) selectedMenuItem--;
                else selectedMenuItem = 11;
                Texts.loadTextResource( "/tr" + selectedMenuItem + ".d", sbTexts );
                prepareHint( iAchievementsWidth - 2 * Resources.sprBtnBlue.getWidth(),  -1 );
            }
            if( key_right ) {
                if( selectedMenuItem < 11 ) selectedMenuItem++;
                else selectedMenuItem = 0;
                Texts.loadTextResource( "/tr" + selectedMenuItem + ".d", sbTexts );
                prepareHint( iAchievementsWidth - 2 * Resources.sprBtnBlue.getWidth(),  -1 );
            }
            // Falls through to handle the back key

            case 6: // Achievements / stats
            if( key_fn1 ) {
                menuState = 2;
                menuAnimOffs = iarrElasticMovement.length-1;
                menuNextMode = 4;   // Profile menu
            }
            break;

            case 7: // Instructions
            if( key_down ) {
                if( hintPage < hintPages - 1 ) hintPage++;
            } else
            if( key_up ) {
                if( hintPage > 0 ) hintPage--;
            }
            if( key_fn1 ) {
                selectedMenuItem = 3;
                menuState = 2;
                menuAnimOffs = iarrElasticMovement.length-1;
                menuNextMode = 3;    // Main menu
            }
            break;

            // Items are numbered the same way paintOptions draws them. In game (9) there are
            // continue, save (story only) and quit before vibration, music and sounds. From the
            // main menu (8) there are only the last three. For example, in-game arcade has 5 items
            // with vibration at index 2.
            case 8: // Options menu from the main menu
            case 9: // Options menu from the game
            int cntMan = 0;
            int iSaveItem = -1,
                iQuitItem = -1,
                iContItem = -1,
                iVibraItem = -1,
                iMusicItem = -1,
                iSoundsItem = -1;
            if( mode == 9 ) {
                iContItem = cntMan++;
                if( !level.bArcadeMode ) iSaveItem = cntMan++;
                iQuitItem = cntMan++;
            }
            iVibraItem = cntMan++;
            iMusicItem = cntMan++;
            iSoundsItem = cntMan++;

            if( key_up ) {
                if( selectedMenuItem > 0 )
                    selectedMenuItem--;
                else
                    selectedMenuItem = cntMan - 1;
            }
            if( key_down ) {
                if( selectedMenuItem < cntMan - 1 )
                    selectedMenuItem++;
                else
                    selectedMenuItem = 0;
            }
            if( key_fire || key_right ) {
                // Continue, save and quit act only on fire. The right key only raises the value
                // items below.
                if( selectedMenuItem == iContItem  && key_fire ) {
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = 23;  // Confirmation
                    // Code 1 restarts arcade and code 0 restarts the story level. Both are
                    // confirmed on screen 23.
                    menuConfirmationCode = level.bArcadeMode ? 1 : 0;
                    menuModeConf = mode;
                    Texts.loadTextResource( "/cnf1.d", sbTexts );
                    break;
                }
                if( selectedMenuItem == iSaveItem && key_fire ) {
                    saveSettings();
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    menuNextMode = 23;  // Confirmation
                    menuConfirmationCode = 3;
                    menuModeConf = mode;
                    Texts.loadTextResource( "/cnf2.d", sbTexts );
                    break;
                }
                if( selectedMenuItem == iQuitItem && key_fire ) {
                    menuState = 2;
                    menuAnimOffs = iarrElasticMovement.length-1;
                    // Quitting arcade saves straight away and skips confirmation. A story quit
                    // asks first (code 5).
                    if( level.bArcadeMode ) {
                        selectedMenuItem = 0;
                        level.saveGame( "ARCADE", false );
                        menuNextMode = 3;   // Main menu
                    } else {
                        menuNextMode = 23;  // Confirmation
                        menuConfirmationCode = 5;
                        menuModeConf = mode;
                        Texts.loadTextResource( "/cnf2.d", sbTexts );
                    }
                    break;
                }
                if( selectedMenuItem == iVibraItem ) {
                    vibraOn = !vibraOn;
                    vibrate( 50 );
                }
                // Right or fire steps music volume 0, 25, 50, 75, 100 and back to 0. Reaching 0
                // also turns music off. setMusicVol applies the new value at once.
                if( selectedMenuItem == iMusicItem ) {
                    if( sounds.musicVol == 0 ) {
                        sounds.musicVol = 25;
                        sounds.musicOn = true;
                    } else
                    if( sounds.musicVol < 100 )
                    sounds.musicVol += 25;
                    else
                    if( sounds.musicVol == 100 ) {
                        sounds.musicVol = 0;
                        sounds.musicOn = false;
                    }
                    sounds.setMusicVol( sounds.musicVol );
                }
                if( selectedMenuItem == iSoundsItem ) {
                    if( sounds.soundsVol == 0 ) {
                        sounds.soundsVol = 25;
                        sounds.soundsOn = true;
                    } else
                    if( sounds.soundsVol < 100 )
                    sounds.soundsVol += 25;
                    else
                    if( sounds.soundsVol == 100 ) {
                        sounds.soundsVol = 0;
                        sounds.soundsOn = false;
                    }
                    // Plays a pop as a sample of the new sound level. Nothing plays when sounds
                    // were just switched off.
                    if( sounds.soundsOn ) sounds.playSound_Pop();
                }
            }
            // Back saves settings. From the in-game options it resumes play and asks for a status
            // bar redraw. From the main-menu options it returns with Options (index 4)
            // highlighted.
            if( key_fn1 ) {
                saveSettings();
                menuState = 2;
                menuAnimOffs = iarrElasticMovement.length-1;
                if( mode == 9 ) {
                    menuNextMode = 20;  // In game
                    level.bRefreshStatusBarOverride = true;
                }
                else {
                    selectedMenuItem = 4;
                    menuNextMode = 3;   // Main menu
                }
            }
            if( key_left ) {
                if( selectedMenuItem == iVibraItem ) {
                    vibraOn = !vibraOn;
                    vibrate( 50 );
                }
                if( selectedMenuItem == iMusicItem ) {
                    // Left lowers the volume by 25. At 25 or below it goes straight to 0 with the
                    // channel off.
                    if( sounds.musicVol > 25 )
                    sounds.musicVol -= 25;
                    else {
                    sounds.musicOn = false;
                    sounds.musicVol = 0;
                    }
                    sounds.setMusicVol( sounds.musicVol );
                }
                if( selectedMenuItem == iSoundsItem ) {
                    if( sounds.soundsVol > 25 )
                    sounds.soundsVol -= 25;
                    else {
                    sounds.soundsOn = false;
                    sounds.soundsVol = 0;
                    }
                    if( sounds.soundsOn ) sounds.playSound_Pop();
                }
            }
            break;

            case 10: // High score
            case 26: // High score get name
            case 27: // Your stats (get name)
            // On the high-score screens ScorePosting takes the raw key code itself, because name
            // entry needs more than the flags.
            scorePosting.keyPressed( keyCode );
            break;

            case 23: // Confirmation
            // fn2 declines and slides back to the screen in menuModeConf. fn1 runs the confirmed
            // action.
            if( key_fn2 ) {
                menuState = 2;
                menuAnimOffs = iarrElasticMovement.length-1;
                menuNextMode = menuModeConf;
                return;
            }
            if( key_fn1 ) {
                onConfirmation();
            }
            break;

            case 28: // New/continue menu (arcade)
            case 32: // New/continue menu (story)
            // Only two items, so up and down both toggle between 0 and 1.
            if( key_up || key_down ) {
                if( selectedMenuItem == 0 )
                    selectedMenuItem = 1;
                else
                    selectedMenuItem = 0;
            }
            if( key_fire ) {
                if( selectedMenuItem == 0 ) {
                /* Continue */
                menuState = 2;
                menuAnimOffs = iarrElasticMovement.length-1;
                // Continue opens the saved arcade game (29) or the story map (11). New game always
                // asks for confirmation, code 1 for arcade and 2 for story.
                menuNextMode = mode == 28 ? 29 : 11;
                return;
                }
                if( selectedMenuItem == 1 ) {
                menuState = 2;
                menuAnimOffs = iarrElasticMovement.length-1;
                menuNextMode = 23;  // Confirmation
                if( mode == 28 ) {
                    menuConfirmationCode = 1;
                    Texts.loadTextResource( "/cnf1.d", sbTexts );
                } else {
                    menuConfirmationCode = 2;
                    Texts.loadTextResource( "/cnf2.d", sbTexts );
                }
                menuModeConf = mode;
                }
            }
            if( key_fn1 ) {
                selectedMenuItem = 0;
                menuState = 2;
                menuAnimOffs = iarrElasticMovement.length-1;
                menuNextMode = 3;    // Main menu
            }
            break;
        }
    }

    /**
     * Runs the action for menuConfirmationCode and starts the slide to the screen that follows it.
     * Codes: 0 restarts the story level, 1 restarts arcade, 2 starts a new story, 3 and 5 quit the
     * level to the map or main menu, 4 deletes stats. Other codes do nothing.
     */
    final void onConfirmation() {
        if( menuConfirmationCode == 0 ) {  // Restart story level?
            menuState = 2;
            menuAnimOffs = iarrElasticMovement.length-1;
            menuNextMode = 14;          // Hint screen
            level.onStoryRestart( true );
            return;
        }
        if( menuConfirmationCode == 1 ) {  // Reset arcade?
            /* Reset arcade */
            menuState = 2;
            menuAnimOffs = iarrElasticMovement.length-1;
            menuNextMode = 16;          // Hint screen (arcade)
            // The arcade restart can be confirmed straight from the main menu flow, where level
            // may be null, so it is created and initialised here first.
            if( level == null ) {
                level = new Level();
                level.init();
            }
            level.onArcadeRestart();
            return;
        }
        if( menuConfirmationCode == 2 ) {  // Start new story?
            /* Start new story */
            menuState = 2;
            menuAnimOffs = iarrElasticMovement.length-1;
            menuNextMode = 11;          // Map
            level.resetStory();
            
            return;
        }

        if( menuConfirmationCode == 3 ) {  // Quit level to the map
            menuState = 2;
            menuAnimOffs = iarrElasticMovement.length-1;
            menuNextMode = 11;          // Map
            return;
        }

        if( menuConfirmationCode == 5 ) {  // Quit level to the main menu
            menuState = 2;
            menuAnimOffs = iarrElasticMovement.length-1;
            menuNextMode = 3;           // Main menu
            return;
        }

        if( menuConfirmationCode == 4 ) {  // Delete stats?
            /* Delete stats and exit */
            level.deleteSavedGame( "STATS" );   // Delete stats
            level.resetStats();                 // Reset stats in Level class
            menuState = 2;
            menuAnimOffs = iarrElasticMovement.length-1;
            menuNextMode = 3;           // Main menu
            return;
        }
    }

    /**
     * Records the press, updates keyStates and then dispatches. keyDown is set first because
     * updateKeys only sets flags while keyDown is true.
     */
    protected void keyPressed( int keyCode ) {
        keyDown = true;
        actualKeyCode = keyCode;
        gameKey = 9999;
        // The codes -6 and -7 are kept away from getGameAction, which in MIDP may throw
        // IllegalArgumentException for codes that are not valid keys. gameKey stays 9999 for them.
        if( Math.abs( actualKeyCode ) != Math.abs( -6 ) && Math.abs( actualKeyCode ) != Math.abs( -7 ) )
            gameKey = getGameAction( actualKeyCode );

        // The corner number keys set two direction bits and clear the opposite pair. For example,
        // 9 (code 57) sets DOWN and RIGHT and clears UP and LEFT, so one key gives a diagonal.
        if( keyCode == 57 /* NUM9 */ ) {
            keyStates |= 64 | 32;
            keyStates &= ~( 2 | 4 );
        } else if( keyCode == 51 /* NUM3 */ ) {
            keyStates |= 2 | 32;
            keyStates &= ~( 4 | 64 );
        } else if( keyCode == 55 /* NUM7 */ ) {
            keyStates |= 64 | 4;
            keyStates &= ~( 2 | 32 );
        } else if( keyCode == 49 /* NUM1 */ ) {
            keyStates |= 2 | 4;
            keyStates &= ~( 32 | 64 );
        } else
        if( keyCode == 56 || gameKey == Canvas.DOWN ) keyStates |= 64;
        else if( keyCode == 50 || gameKey == Canvas.UP ) keyStates |= 2;
        else if( keyCode == 52 || gameKey == Canvas.LEFT ) {
            keyStates |= 4;
            keyStates &= ~32;
        }
        else if( keyCode == 54 || gameKey == Canvas.RIGHT ) {
            keyStates |= 32;
            keyStates &= ~4;
        }
        else if( keyCode == 53 || gameKey == Canvas.FIRE ) {
            keyStates |= 256;
        }

        // The menu handler runs before the game handler because it is the one that calls
        // updateKeys.
        keyPressed_Menu( actualKeyCode );
        keyPressed_Game( actualKeyCode );
    }
    
    /**
     * Clears the bits of the released key or game action and always sets keyDown false, so the
     * next updateKeys reports no keys. The key_* flags are not rebuilt here and keep their values
     * until the next update.
     */
    protected void keyReleased( int keyCode ) {
        gameKey = 9999;
        // The bits as they were before this release, for code that needs the previous state.
        lastKeyStates = keyStates;
        if( Math.abs( keyCode ) != Math.abs( -6 ) && Math.abs( keyCode ) != Math.abs( -7 ) )
            gameKey = getGameAction( keyCode );
        
        if ( keyCode == 57 /* NUM9 */ ) {
        keyStates &= ~( 32 | 64 );
        keyDown = false;
        }
        else
            if ( keyCode == 51 /* NUM3 */ ) {
        keyStates &= ~( 2 | 32 );
        keyDown = false;
        }

        else
            if ( keyCode == 55 /* NUM7 */ ) {
        keyStates &= ~( 4 | 64 );
        keyDown = false;
        }
        
        else
            if ( keyCode == 49 /* NUM1 */ ) {
        keyStates &= ~( 2 | 4 );
        keyDown = false;
        }

        else if ( keyCode == 56 || gameKey == Canvas.DOWN ) {
            keyStates &= ~64;
            keyDown = false;
        }
        else if( keyCode == 50 || gameKey == Canvas.UP )    {
            keyStates &= ~2;
            keyDown = false;
        } else if( keyCode == 52 || gameKey == Canvas.LEFT )  {
            keyStates &= ~4;
            keyDown = false;
        } else if( keyCode == 54 || gameKey == Canvas.RIGHT ) {
            keyStates &= ~32;
            keyDown = false;
        }
        else if( keyCode == 53 || gameKey == Canvas.FIRE ) {
            keyStates &= ~256;
            keyDown = false;
        }
        else {
            keyDown = false;
        }

    }

    /**
     * Turns touch into key presses by hit-testing the layout of the current screen. Each hit calls
     * keyPressed with a key code, usually 53 for fire after setting selectedMenuItem. Presses in
     * the bottom button strip become -6 or -7 at the end of the method.
     */
    protected void pointerPressed( int x, int y ) {
        iPointerX = x;
        iPointerY = y;
        // Paints once right away so the layout fields set during painting, such as menuRectHeight
        // from calculateMenuVars, are current before the tests below read them.
        repaint();
        serviceRepaints();
        if( mode == 3 ) {  // Main menu
            int cntMan = menuItemsMainSize;
            int iVSpace = 3;
            // Uses the same centring formula as paintMainMenu so rows line up with what is drawn.
            // The method returns here, so the bottom-strip check at the end never runs in this
            // mode.
            int startY = ( HEIGHT_REAL - cntMan * ( menuRectHeight + iVSpace ) ) / 2;
            for( int i = 0; i < cntMan; i++ ) {
                int ypos = startY + i * ( menuRectHeight + iVSpace );
                if( y >= ypos && y <= ypos + menuRectHeight && x >= menuXPos && x <= 240 - menuXPos ) {
                    selectedMenuItem = i;
                    keyPressed( 53 );
                    return;
                }
            }
            return;
        }
        // Inside the box width, the top half of the hint box pages up and the bottom half pages
        // down, but only when a next page exists. A tap anywhere else, including outside the
        // width, acts as fire.
        if( mode == 14 || mode == 16 || mode == 29 ) {  // Hint screens
            if( x >= hintLeft && x < 240 - hintLeft )
            if( y >= HEIGHT_REAL - hintHeight && y < HEIGHT_REAL - hintHeight / 2 ) {
                keyPressed( 50 );   // UP (page up)
            } else
            if( y >= HEIGHT_REAL - hintHeight / 2 && y < HEIGHT_REAL ) {
                /* Down pressed */
                if( hintPage < hintPages - 1 )
                keyPressed( 56 );   // DOWN (page down)
            }
            else     // FIRE
                keyPressed( 53 );
            else     // FIRE
                keyPressed( 53 );
        }

        // Counts items the same way paintOptions does: 2 in game plus save when not arcade, then
        // vibration, music and sounds. The rows are then tested in drawing order.
        if( ( mode == 8 || mode == 9 ) ) {  // Options menu
            int cntMan = 0;
            if( mode == 9 ) {
                cntMan = 2;
                if( !level.bArcadeMode )  cntMan++;
            }
            cntMan++;
            cntMan++;
            cntMan++;
            int iVSpace = 3;
            int startY = ( HEIGHT_REAL - cntMan * ( menuRectHeight + iVSpace ) ) / 2;
            int menuXPos = this.menuXPos;
            int menuSpace = menuRectHeight + iVSpace;
            Sprite sprBtn = Resources.sprBtnRed;

            // Taps above the list or outside the menu width fall out of the mode tests. Like other
            // misses, they do not reach the bottom button check.
            if( y < startY )
                return;
            if( x < this.menuXPos )
                return;
            if( x > 240 - this.menuXPos )
                return;

            int optionIndex = 0;
            int offset = startY;
            if( mode == 9 ) {   // Options from the game
                if( y >= offset && y < offset + menuRectHeight ) {
                    selectedMenuItem = optionIndex;
                    keyPressed( 53 );
                    return;
                }
                offset += menuSpace;
                optionIndex++;

                if( !level.bArcadeMode ) {
                    if( y >= offset && y < offset + menuRectHeight ) {
                        selectedMenuItem = optionIndex;
                        keyPressed( 53 );
                        return;
                    }
                    offset += menuSpace;
                    optionIndex++;
                }

                if( y >= offset && y < offset + menuRectHeight ) {
                    selectedMenuItem = optionIndex;
                    keyPressed( 53 );
                    return;
                }
                offset += menuSpace;
                optionIndex++;
            }
            {
                if( y >= offset && y < offset + menuRectHeight ) {   // Vibration
                    selectedMenuItem = optionIndex;
                    keyPressed( 53 );
                    return;
                }
                offset += menuSpace;
                optionIndex++;

                if( y >= offset && y < offset + menuRectHeight ) {   // Music
                    selectedMenuItem = optionIndex;
                    keyPressed( 53 );
                    return;
                }
                offset += menuSpace;
                optionIndex++;

                if( y >= offset && y < offset + menuRectHeight ) {   // Sounds
                    selectedMenuItem = optionIndex;
                    keyPressed( 53 );
                    return;
                }
                offset += menuSpace;
                optionIndex++;
            }
        } else
        if( mode == 4 ) {  // Profile menu
            int cntMan = menuItemsProfileSize;
            int iVSpace = 3;
            int startY = ( HEIGHT_REAL - cntMan * ( menuRectHeight + iVSpace ) ) / 2;
            if( y < startY )
                return;
            if( x < menuXPos )
                return;
            if( x > 240 - menuXPos )
                return;
            for( int i = 0; i < cntMan; i++ ) {
                int ypos = startY + i * ( menuRectHeight + iVSpace );
                if( y >= ypos && y < ypos + menuRectHeight ) {
                    selectedMenuItem = i;
                    keyPressed( 53 );
                }
            }
        } else
        if( mode == 5 /* Achievements */ ) {
            // Rebuilds the trophy grid position exactly as paintAchievements does, so a tap on a
            // trophy selects it and loads its text without any key event.
            int iBottomSpace = 2 * Resources.sprBtnRed.getHeight(); // Must be the same as in paintAchievements()

            int iTrophiesHeight = Resources.sprTrophiesHeight;
            int iStatsHeight = iBottomSpace + iTrophiesHeight * iAchievementCntY;
            int iStatusWidth = iAchievementsWidth;
            int iStatusX = ( 240 - iStatusWidth ) / 2;
            int iStatusY = HEIGHT_REAL / 2 - iStatsHeight;

            if( y < iStatusY ) return;
            if( x < iStatusX ) return;
            if( x > 240 - iStatusX ) return;

            int x_off = iStatusX + Resources.sprBtnRed.getWidth();
            int y_off = iStatusY + Resources.sprBtnRed.getHeight();
            int cnt = 12;
            Sprite spr = Resources.sprTrophies;
            for(int l = 0; l < iAchievementCntY && cnt > 0; l++ ) {
                // cnt counts down from 12 so the last row stops after the twelfth trophy even when
                // the grid has empty cells.
                for( int c = 0; c < iAchievementCntX && cnt > 0; --cnt, c++ ) {
                    int indexAchievement = l * iAchievementCntX + c;
                    if( y >= y_off && y < y_off + iTrophiesHeight &&
                        x >= x_off && x < x_off + Resources.sprTrophiesWidth ) {
                        selectedMenuItem = indexAchievement;
                        Texts.loadTextResource( "/tr" + selectedMenuItem + ".d", sbTexts );
                        prepareHint( iAchievementsWidth - 2 * Resources.sprBtnBlue.getWidth(),  -1 );
                    }
                    x_off += Resources.sprTrophiesWidth;
                }
                x_off = iStatusX + Resources.sprBtnRed.getWidth();
                y_off += iTrophiesHeight;
            }
            
        } else
        if( mode == 7 /* "Instructions" */ ) {
            // The top strip one menu row high pages up, and the row above the bottom button pages
            // down.
            int y2_off = HEIGHT_REAL - menuRectHeight;
            int iBottomSpace = 0;
            if( y < menuRectHeight )
                keyPressed( 50 );
            if( y >= HEIGHT_REAL - 2 * menuRectHeight && y < HEIGHT_REAL - menuRectHeight )
                keyPressed( 56 );
        } else
        if( ( mode == 28 || mode == 32 ) /* New/continue menus */ ) {
            // Two rows, continue at index 0 and new game at 1, centred like paintNewCont.
            int cntMan = 2;
            int iVSpace = 3;
            int startY = ( HEIGHT_REAL - cntMan * ( menuRectHeight + iVSpace ) ) / 2;
            int offset = startY;
            int iIndexMan = 0;

            if( y < startY )
                return;
            if( x < menuXPos )
                return;
            if( x > 240 - menuXPos )
                return;

            if( y >= offset && y < offset + menuRectHeight ) {   // Continue
                selectedMenuItem = iIndexMan;
                keyPressed( 53 );
            }
            offset += menuRectHeight + iVSpace;
            iIndexMan++;

            if( y >= offset && y < offset + menuRectHeight ) {   // New game
                selectedMenuItem = iIndexMan;
                keyPressed( 53 );
            }
            offset += menuRectHeight + iVSpace;
            iIndexMan++;

        }
        else
        if( mode == 12 /* Level selection grid */ ) {
            // Two rows of five squares with 3-pixel gaps inside a frame. The top row selects
            // levels 0 to 4 and the bottom row 5 to 9. A tap only selects and refreshes the level
            // info, and starting still needs fire or the buttons.
            int iVSpace = 3;
            int iBetweenSpace = Texts.iFontHeight + 2;
            int iLeftSpace = Resources.sprBtnRed.getWidth();
            int iTopSpace = Resources.sprBtnRed.getWidth();
            int iBottomSpace = 2;
            int iSqrSpace = 3;
            int iTilesWidth = 5*Resources.imgBtnSqrWidth + 6*iSqrSpace + 2*iLeftSpace;
            int iTilesHeight = 2*Resources.imgBtnSqrWidth + 2*iTopSpace + 3*iBottomSpace;
            int iTilesX = ( 240 - iTilesWidth ) / 2;
            // The top margin is the same as the centred left margin.
            int iTilesY = iTilesX;
            
            int l_level = level.iSelectedFlag*10;
            int _y = iTilesY;
            int _x = iTilesX;
            int _w = 240 - 2*_x;

            if( y < iTilesY )
                return;
            if( x < iTilesX )
                return;
            if( x > 240 - iTilesX )
                return;

            _y += iTopSpace + iSqrSpace;
            _x += iLeftSpace + iSqrSpace;
            if(y >= _y && y < _y + Resources.imgBtnSqrWidth ) {
                for(int l = 0; l < 5; l++ ) {
                    if( x >= _x && x < _x + Resources.imgBtnSqrWidth ) {
                        level.iSelectedLevel = l;
                        level.updateLevelInfo();
                    }
                    _x += Resources.imgBtnSqrWidth + iSqrSpace;
                }
            }
            _y += Resources.imgBtnSqrWidth + iSqrSpace;
            _x = iTilesX + iLeftSpace + iSqrSpace;
            if(y >= _y && y < _y + Resources.imgBtnSqrWidth ) {
                for(int l = 0; l < 5; l++ ) {
                    if( x >= _x && x < _x + Resources.imgBtnSqrWidth ) {
                        level.iSelectedLevel = 5 + l;
                        level.updateLevelInfo();
                    }
                    _x += Resources.imgBtnSqrWidth + iSqrSpace;
                }
            }
        } else
            if( mode == 11 /* Map */ ) {
            // Each flag is hit-tested at map points 0, 5, 10 and 15, which select flags 0 to 3,
            // followed by a fire press.
            int wf = Resources.sprFlags.getWidth(),
                hf = Resources.sprFlags.getHeight();

            if( x >= level.mapX[ 0 ] && x < level.mapX[ 0 ] + wf
            && y >= level.mapY[ 0 ] && y < level.mapY[ 0 ] + hf ) {
            level.iSelectedFlag = 0;
            keyPressed( 53 );
            }

            if( x >= level.mapX[ 5 ] && x < level.mapX[ 5 ] + wf
            && y >= level.mapY[ 5 ] && y < level.mapY[ 5 ] + hf ) {
            level.iSelectedFlag = 1;
            keyPressed( 53 );
            }

            if( x >= level.mapX[ 10 ] && x < level.mapX[ 10 ] + wf
            && y >= level.mapY[ 10 ] && y < level.mapY[ 10 ] + hf ) {
            level.iSelectedFlag = 2;
            keyPressed( 53 );
            }

            if( x >= level.mapX[ 15 ] && x < level.mapX[ 15 ] + wf
            && y >= level.mapY[ 15 ] && y < level.mapY[ 15 ] + hf ) {
            level.iSelectedFlag = 3;
            keyPressed( 53 );
            }

        } else
        if( mode == 10 /* High score */
        ||  mode == 26 /* High score get name */
        ||  mode == 27 /* "Your stats (get name)" */ ) {
            scorePosting.pointerPressed( x, y );
        }
        // The bottom strip is split at 120, half the 240 width. The left half sends -6 and the
        // right half -7, matching the left and right buttons.
        int tmpw = 120;
        int tmph = menuRectHeight;
        if( y > HEIGHT_REAL - tmph ) {
            if( x <= tmpw )     // Left pressed
            keyPressed( -6 );
            else
            if( x >= 240 - tmpw )    // Right pressed
            keyPressed( -7 );
        }
    }

    /**
     * Mirrors the press handling for the bottom buttons and hint screens with release events. It
     * finally clears all key flags so no flag stays set after the finger lifts.
     */
    public void pointerReleased( int x, int y ) {
        int tmpw = 120;
        int tmph = menuRectHeight;
        if( y > HEIGHT_REAL - tmph ) {
            if( x <= tmpw )     // Left pressed
            keyReleased( -6 );
            else
            if( x >= 240 - tmpw )    // Right pressed
            keyReleased( -7 );
        }
        if( mode == 14 || mode == 16 || mode == 29 ) {  // Hint screens
            if( x >= hintLeft && x < 240 - hintLeft )
            if( y >= HEIGHT_REAL - hintHeight && y < HEIGHT_REAL - hintHeight / 2 ) {
                /* Up pressed */
                keyReleased( 50 );
            } else
            if( y >= HEIGHT_REAL - hintHeight / 2 && y < HEIGHT_REAL ) {
                /* Down pressed */
                if( hintPage < hintPages - 1 )
                keyReleased( 56 );
            }
            else     // FIRE
                keyReleased( 53 );
            else     // FIRE
                keyReleased( 53 );
        }
        if( mode == 10 /* High score */
        ||  mode == 26 /* High score get name */
        ||  mode == 27 /* "Your stats (get name)" */ ) {
            scorePosting.pointerReleased( x, y );
        }
        invalidateKeys();
    }

    /**
     * Asks for a repaint and waits for it to finish, so state changes show before the caller goes
     * on.
     */
    public void repaintEx() {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws one frame of the current mode. Several menu screens also call updateMenuAnimation
     * here, so the slide animation advances once per paint, not once per tick.
     */
    public synchronized void paint( Graphics g ) {
        int height;
        height = getHeight();
        // Raises HEIGHT_REAL if the canvas has grown, for example after full-screen mode takes
        // effect. It is never lowered.
        if( height > HEIGHT_REAL ) {
            HEIGHT_REAL = height;
        }
        if( mode == 25 ) {
            /* Clear screen */
            g.setColor( 0 );
            g.fillRect( 0, 0, 240, HEIGHT_REAL );
        }

        // While data loads, only the spinner in the bottom-right corner is drawn, cycling frames 0
        // to 3 on each paint. The rest of the screen keeps whatever was drawn before.
        if( bLoadingData ) {
            Sprite spr;
            spr = Resources.sprLoading;
            if( spr == null ) {
                bPaintComplete = true;
                return;
            }
            if( iLoadingOffs < 3 )
                iLoadingOffs++;
            else
                iLoadingOffs = 0;
            spr.setFrame( iLoadingOffs );
            spr.setPosition( ( 240-5 ) - Resources.sprLoadingWidth, ( HEIGHT_REAL-5 ) - Resources.sprLoadingHeight );
            g.setClip( 0, 0, 240, HEIGHT_REAL );
            spr.paint( g );
            bPaintComplete = true;
            return;
        }

        // Skips the frame while a previous paint is still inside the switch below.
        if( !bPaintComplete )
            return;
        bPaintComplete = false;

        int iOffX = 0;
        switch( mode )
        {
            /* Logo */
            case 1:
            g.setColor( 0 );
            g.fillRect( 0, 0, 240, HEIGHT_REAL );
            if( Resources.imgBackground != null ) {
                int iX = ( 240 - Resources.imgBackground.getWidth() ) / 2;
                int iY = ( HEIGHT_REAL - Resources.imgBackground.getHeight() ) / 2;
                // The clip opens from the left as iLogoXScan grows, 5 pixels per paint, so the
                // logo is revealed left to right.
                g.setClip( iX - 5, iY, iLogoXScan + 10, HEIGHT_REAL );

                for(int i = 0; i < Resources.imgBackground.getHeight(); i++ ) {
                    // Each image row is drawn shifted sideways by a sine of row and tick, making a
                    // wave. With a Common.SIN value of 255, (255 << 16) / 65280 = 256 and 256 *
                    // 768 >> 16 = 3, so the shift is 3 pixels.
                    int iOff = ( Common.SIN( i * 2 + lRunCounter * 4 ) << 8 << 8 ) / 65280 * 768 >> 8 >> 8;
                    g.drawRegion( Resources.imgBackground, 0, i, Resources.imgBackground.getWidth(),
                                  1, 0, iX + iOff, iY + i, 20 );
                }
                g.setClip( 0, 0, 240, HEIGHT_REAL );
                // Every 10 pixels of reveal, bubbles are spawned down the reveal edge, one burst
                // of 5 every 13 rows.
                if( iLogoXScan % 10 == 0
                && iLogoXScan < Resources.imgBackground.getWidth() ) {
                    for(int i = 0; i < Resources.imgBackground.getHeight(); i += 13 )
                        createBubbles( iX + iLogoXScan, iY + i + Common.getRandomInt( 2 ), 5 );
                }
                if( iLogoXScan < Resources.imgBackground.getWidth() )
                    iLogoXScan += 5;

                paintParticles( g );
            }
            break;

            /* Sound setup */
            case 2: {
            paintSoundSetup( g );
            updateMenuAnimation();
            }
            break;

            case 3: /* Main menu */
            paintMainMenu( g );
            updateMenuAnimation();
            break;

            case 4: {
            paintProfileMenu( g );
            updateMenuAnimation();
            }
            break;

            case 5: {
            paintAchievements( g );
            updateMenuAnimation();
            }
            break;

            case 6: {
            paintStats( g );
            updateMenuAnimation();
            paintLeftButton( g, Resources.sprBtnRed, Texts.getHashedString( "44" ) );
            }
            break;

            case 7: {
            paintInstructions( g );
            updateMenuAnimation();
            }
            break;

            case 8:
            case 9: {
            paintOptions( g );
            updateMenuAnimation();
            }
            break;

            case 10: // High score menu
            case 26: // High score menu (get name)
            case 27: // "Your stats" (get name)
            // ScorePosting draws the table. When it is in mode 2 and this screen is at rest, an
            // arrow points to the other table, right from table 0 and left from table 1.
            scorePosting.paintX( g );
            if( menuState == 0 && scorePosting.mode == 2 ) {
                g.setClip( 0, 0, 240, HEIGHT_REAL );
                Sprite spr = Resources.sprArrowsG;
                int sprY = ( HEIGHT_REAL - menuRectHeight - spr.getHeight() ) / 2;
                if( scorePosting.activeTable == 0 ) {
                    spr.setFrame( 1 );
                    spr.setPosition( 240 - spr.getWidth(), sprY );
                    spr.paint( g );
                } else {
                    spr.setFrame( 0 );
                    spr.setPosition( 0, sprY );
                    spr.paint( g );
                }
            }
            updateMenuAnimation();
            break;

            case 11: // Map
            case 12: // Level selection grid
            case 13: // Love message
            level.paint( g );
            break;

            case 14: // Hint screen
            case 16: // Hint screen (arcade)
            case 29: // Hint screen (continue)
            {
            level.paint( g );
            g.setClip( 0, 0, 240, HEIGHT_REAL );
            // On hint screens the horse is drawn over the level, and the text box starts to its
            // right at hintLeft.
            paintHorse( g, 0 );
            int iBPh = Resources.sprBtnBlue.getHeight();
            int iRH = hintHeight;

            if( menuState != 0 )
            {
                // During the slide the box is offset from the right by the elastic percentage of
                // 240 - hintLeft. At step value 100 the offset is 0, and at step value 0 the box
                // sits fully off screen at x = 240.
                iOffX = ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( ( 240 - hintLeft ) << 8 ) >> 8 >> 8;
                iOffX = 240 - hintLeft - iOffX;
            }
            g.setColor( 0xE8E4D2 );
            paintGuiRect( g, Resources.sprBtnYellow, hintLeft + iOffX, HEIGHT_REAL - iRH - 2 * iBPh, 240 - hintLeft, iRH + 2 * iBPh );
            if( menuState == 0 ) {
                int iBSpace = Resources.sprBtnBlue.getWidth();

                /* Draw pagers */
                if( hintPages > 1 ) {
                    Sprite spr = Resources.sprArrowsY;
                    if( hintPage > 0 ) {
                        spr.setFrame( 0 );
                        spr.setPosition( hintLeft + iBSpace + ( hintWidth - spr.getWidth() ) / 2, HEIGHT_REAL - iRH - 2 * iBPh );
                        spr.paint( g );
                    }
                    if( hintPage < hintPages - 1 ) {
                        spr.setFrame( 1 );
                        spr.setPosition( hintLeft + iBSpace + ( hintWidth - spr.getWidth() ) / 2, HEIGHT_REAL - spr.getHeight() );
                        spr.paint( g );
                    }
                }
                g.setColor( 0x504A46 );
                int page_off = hintPage * hintLinesOnPage;
                customFontClass.drawLineSeparatedText( hintLines, page_off, hintLeft + iBSpace, HEIGHT_REAL - iRH - iBPh, hintWidth, iRH, g );
            }
            updateMenuAnimation();
            }
            break;

            case 15: // Map (leaving to game)
            case 17: // Map (leaving to game - arcade)
            {
            level.paint( g );
            int iOffAnim = ( menuAnimOffs << 8 << 8 ) / ( ( iarrElasticMovement.length - 1 ) << 8 ) * 1536 >> 8 >> 8;
            int sprwh = iarrElasticMovement.length/4;
            g.setClip( 0, 0, 240, HEIGHT_REAL );          
            int hstate = 0;
            if( menuAnimOffs <= iarrElasticMovement.length - 3 * sprwh ) {
                horseState = 5;
                // The horse animation uses the last steps of the slide. With 17 steps the
                // threshold is 17 - 3 * 4 = 5. From menuAnimOffs 5 down to 0 the fixed-point value
                // becomes 5, 3, 2, 1, 0, 0, and |v - 3| capped at 2 gives frames 2, 0, 1, 2, 2, 2.
                hstate = ( menuAnimOffs << 8 << 8 ) / ( ( iarrElasticMovement.length - 3 * sprwh ) << 8 ) * 1280 >> 8 >> 8;
                hstate = Math.abs( hstate - 3 );
                if( hstate > 2 ) hstate = 2;
            }
            paintHorse( g, hstate );
            updateMenuAnimation();
            }
            break;

            case 18: // In game
            case 20: // In game
            level.paint( g );
            // Play always uses the bouncing horse sprite, not the leaving one.
            horseState = 0;
            g.setClip( 0, 0, 240, HEIGHT_REAL );          
            paintHorse( g, 0 );
            break;

            /* Game over */
            case 19: {
            paintMenuBackground( g );
            paintStats( g );
            paintRightButton( g, Resources.sprBtnYellow, Texts.getString( "24" ) );
            updateMenuAnimation();
            }
            break;

            /* Level finished */
            case 21: {
            paintMenuBackground( g );
            paintStats( g );
            updateMenuAnimation();
            if( !level.bStoryCompleted )
                paintLeftButton( g, Resources.sprBtnYellow, Texts.getHashedString( "23" ) );
            paintRightButton( g, Resources.sprBtnYellow, Texts.getHashedString( "24" ) );
            }
            break;

            /* Another story */
            case 22: {
            paintMenuBackground( g );
            paintCenteredText( g, Resources.sprBtnYellow, Texts.getHashedString( "52" ) );
            paintLeftButton( g, Resources.sprBtnYellow, Texts.getHashedString( "23" ) );
            paintRightButton( g, Resources.sprBtnYellow, Texts.getHashedString( "29" ) );
            updateMenuAnimation();
            }
            break;

            /* Confirmation screen */
            case 23: {
            paintMenuBackground( g );
            paintSimpleText( g, Resources.sprBtnYellow );
            paintLeftButton( g, Resources.sprBtnGreen, Texts.getHashedString( "56" ) );
            paintRightButton( g, Resources.sprBtnRed, Texts.getHashedString( "57" ) );
            updateMenuAnimation();
            }
            break;

            /* Achievement alert */
            case 24: {
            paintAchievementDetail( g );
            updateMenuAnimation();
            paintLeftButton( g, Resources.sprBtnRed, Texts.getHashedString( "44" ) );
            }
            break;

            case 28: // New/continue menu
            case 32: // New/continue menu
            paintNewCont( g );
            updateMenuAnimation();
            break;
            
            case 30: {// Congratulations (ending menu)
            int centerX = 120, centerY = 45;
            paintMenuBackground( g );
            if( Resources.imgEndingStar != null )
                g.drawImage( Resources.imgEndingStar, 118, 159, Graphics.TOP | Graphics.LEFT );
            if( Resources.imgEndingOct != null )
                g.drawImage( Resources.imgEndingOct, 30, 198, Graphics.TOP | Graphics.LEFT );
            if( Resources.imgEndingSas != null )
                g.drawImage( Resources.imgEndingSas, 78, 104 + Math.abs( ( -12 + (int)( lRunCounter % ( 2 * 12 ) ) ) / 6 ), Graphics.TOP | Graphics.LEFT );
            g.drawImage( Resources.imgEndingRing, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER );
            g.drawImage( Resources.imgEndingRibbon, centerX, centerY + Resources.imgEndingRing.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER );
            
            stringBuffer.setLength( 0 );
            stringBuffer.append( iEndingScore );
            Texts.drawNumbers( g, Resources.imgScoreFont, stringBuffer.toString(), centerX - stringBuffer.length() * Resources.imgScoreFontWidth / 2, centerY + Resources.imgEndingRing.getHeight() / 2 );
            
            /* Rotating trophies */
            g.setClip( 0, 0, 240, HEIGHT_REAL );
            int cnt_trophies = 12;
            int degree = 360 / cnt_trophies;
            // The trophy ring turns 4 degrees per tick and repeats every 90 ticks (360 degrees).
            // Each trophy is 360 / 12 = 30 degrees after the previous one.
            int offs = (int)( lRunCounter % ( 30*3 ) ) * 4;
            Sprite spr = Resources.sprTrophies;
            int alive = 0;
            int x, y, radius;
            for( int i = 0; i < cnt_trophies; i++ ) {
                // Trophies not earned, or already absorbed, have radius 0 or less. They are
                // skipped but still advance the angle so the others keep their places.
                if( iaRadiusTrophies[ i ] <= 0 ) {
                    offs += degree;
                    continue;
                }
                radius = iaRadiusTrophies[ i ];
                // Trophies start further out but are drawn at radius 45 at most, so they wait on
                // the ring until their radius falls below 45.
                if( radius > 45 )
                    radius = 45;
                x = centerX + ( Common.COS( offs ) * radius >> 8 );
                y = centerY + ( Common.SIN( offs ) * radius >> 8 );
                spr.setPosition( x - Resources.sprTrophiesWidth / 2, y - Resources.sprTrophiesHeight / 2 );
                spr.setFrame( i );
                spr.paint( g );
                offs += degree;
                // Each paint pulls the trophy 2 pixels inward. The first trophy, starting at 45,
                // reaches 0 or below after 23 paints.
                iaRadiusTrophies[ i ] -= 2;
                // When a trophy reaches the centre, its score is added back to the displayed
                // total, shown as a label and marked with two star bursts.
                if( iaRadiusTrophies[ i ] <= 0 ) {
                    int scoreBonus = level.getTrophyScore( i );
                    iEndingScore += scoreBonus;
                    /* Create score label */
                    createScoreLabel( centerX + 10 * Common.getRandomInt( 2 ),
                                      centerY, scoreBonus );
                    createExplosion( centerX + Common.getRandomInt( 2 ),
                                     centerY + Common.getRandomInt( 2 ), Resources.sprStars );
                    createExplosion( centerX + Common.getRandomInt( 2 ),
                                     centerY + Common.getRandomInt( 2 ), Resources.sprStars );

                }
                alive++;
            }

            /* Particles */
            paintParticles( g );
            /* Score counter */
            paintScoreLabels( g );

            // The slide-in animation advances only once at most one trophy is still drawn, so the
            // right button stays hidden behind the animation until then.
            if( alive <= 1 ) updateMenuAnimation();

            paintRightButton( g, Resources.sprBtnYellow, Texts.getHashedString( "24" ) );
            } break;

            case 31: // Your stats
            paintMenuBackground( g );
            paintStats( g );
            updateMenuAnimation();
            paintRightButton( g, Resources.sprBtnYellow, Texts.getHashedString( "24" ) );
            break;
        }
        // Set back only when the switch finishes normally. The early returns above set it
        // themselves.
        bPaintComplete = true;
    }

    /**
     * Draws the horse at the bottom left. The leaving sprite is used with hstate when horseState
     * is 5 and that sprite exists. Otherwise the bouncing sprite counts horseBounce from -9 to 9
     * and back, giving frame |b / 5| (0 or 1) and a downward offset |b / 4| of 0 to 2 pixels.
     */
    final void paintHorse( Graphics g, int hstate ) {
        g.setColor( 0xFF0000 );

        Sprite sprHar = Resources.sprHor1;
        if( horseState == 5 && Resources.sprHor2 != null ) {
            sprHar = Resources.sprHor2;
            sprHar.setFrame( hstate );
        }
        else {
            if( horseBounce < 9 )
                horseBounce++;
            else
                horseBounce = -9;
            sprHar.setFrame( Math.abs( horseBounce / 5 ) );
        }
        sprHar.setPosition( -6, 209 + Math.abs( horseBounce / 4 ) );
        sprHar.paint( g );
    }

    /**
     * Layout values for menus, buttons and the trophy grid. The first call with a non-zero font
     * height sets menuTextHeight, and later calls return at once, so these values are computed
     * once.
     */
    final void calculateMenuVars( Graphics g ) {
        if( menuTextHeight != 0 ) return;
        Texts.setFontSize( 8 );
        int iTextH = Texts.iFontHeight;
        menuTextHeight = iTextH;
        menuRectHeight = menuTextHeight + Resources.sprBtnYellow.getHeight() * 2;
        menuRectHeight -= 3;
        menuXPos = 30;
        menuWidth = 240 - 2 * menuXPos;
        // Text baseline inside a row: the row height minus half the spare space. For a 20-pixel
        // row and 14-pixel text, 20 - 3 = 17.
        menuTextDspy = menuRectHeight - ( menuRectHeight - menuTextHeight ) / 2;
        /* Calculate achievement variables (columns, rows and width) */
        iAchievementCntX = ( 240 - 2 * Resources.sprBtnRed.getWidth() ) / Resources.sprTrophiesWidth;
        // Rows needed for 12 trophies, rounded up. With 5 per row, 12 / 5 = 2 plus 1 for the
        // remainder gives 3 rows.
        iAchievementCntY = 12 / iAchievementCntX + ( 12 % iAchievementCntX > 0 ? 1 : 0 );
        iAchievementsWidth = iAchievementCntX * Resources.sprTrophiesWidth + 2 * Resources.sprBtnRed.getWidth();

        Texts.setFontSize( 8 );
        buttonTextHeight = Texts.iFontHeight;
        buttonRectHeight = buttonTextHeight + Resources.sprBtnYellow.getHeight() * 2;
        buttonRectHeight -= 3;
        buttonTextDspy = buttonRectHeight - ( buttonRectHeight - buttonTextHeight ) / 2;
    }

    /**
     * Draws a framed panel from a 3-by-3 tile sprite. Frames 0, 2, 6 and 8 are the corners, 1 and
     * 7 the top and bottom edges, 3 and 5 the sides. The fill uses whatever colour the caller set.
     * The clip is left at the panel bounds, so callers reset it before drawing elsewhere.
     */
    final void paintGuiRect( Graphics g, Sprite spr, int x, int y, int w, int h ) {
        int wSpr = spr.getWidth(), hSpr = spr.getHeight();
        // The fill and horizontal edges are clipped to the area between the corner columns,
        // widened by a few pixels so the tiles overlap the corners without a gap.
        g.setClip( x + wSpr - 3, y, w - 2*wSpr + 7, h );
        g.fillRect( x, y, w, h );
        /* Top/bottom */
        for(int l = x + wSpr; l <= x + w - wSpr; l += wSpr ) {
            spr.setFrame( 1 );
            spr.setPosition( l, y );
            spr.paint( g );
            spr.setFrame( 7 );
            spr.setPosition( l, y + h - hSpr );
            spr.paint( g );
        }

        // Side tiles are clipped to the height between the corner rows, so the last tile does not
        // spill into the bottom corners.
        g.setClip( x, y + hSpr, w, h - 2*hSpr );
        for(int l = y + hSpr; l <= y + h - hSpr; l += hSpr ) {
            /* Left/right */
            spr.setFrame( 3 );
            spr.setPosition( x, l );
            spr.paint( g );
            spr.setFrame( 5 );
            spr.setPosition( x + w - wSpr, l );
            spr.paint( g );
        }

        g.setClip( x, y, w, h );
        /* 1 top-left */
        spr.setFrame( 0 );
        spr.setPosition( x, y );
        spr.paint( g );
        /* 2 top-right */
        spr.setFrame( 2 );
        spr.setPosition( x + w - wSpr, y );
        spr.paint( g );
        /* 3 top-left */
        spr.setFrame( 0 );
        spr.setPosition( x, y );
        spr.paint( g );
        /* 4 bottom-left */
        spr.setFrame( 6 );
        spr.setPosition( x, y + h - hSpr );
        spr.paint( g );
        /* 5 bottom-right */
        spr.setFrame( 8 );
        spr.setPosition( x + w - wSpr, y + h - hSpr );
        spr.paint( g );
    }

    /**
     * Bottom-left half-width button. While animating it slides in from the left by the elastic
     * percentage, and its text is drawn only at rest.
     */
    final void paintLeftButton( Graphics g, Sprite spr, String text ) {
        int ww = 240/2;
        int xx = 0, y = HEIGHT_REAL - menuRectHeight;
        if( menuState != 0 ) {
            // The offset is ww times the elastic percent. Step value 0 puts the button at -120,
            // fully off screen, 100 puts it at 0, and the overshoot value 120 puts it at about
            // +23.
            xx -= ww - ( ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( ww << 8 ) >> 8 >> 8 );
        }

        g.setColor( 0xE8E4D2 );
        paintGuiRect( g, spr, xx, y, ww, buttonRectHeight );
        if( menuState != 0 ) return;
        /* Draw button text */
        int iBSpace = spr.getWidth();
        // The text is clipped to the inside of the left half, and drawCenterString then centres it
        // against that clip.
        g.setClip( iBSpace, 0, ww - 2*iBSpace, HEIGHT_REAL );
        g.setColor( 0x012D31 );
        Texts.setFontSize( 8 );
        Texts.drawCenterString( text, y + buttonTextDspy, g, this );
    }

    /**
     * A box sized to the text plus four tile widths, centred on screen. While animating it drops
     * in from the top, its y growing from the elastic percentage of the final y.
     */
    final void paintCenteredText( Graphics g, Sprite spr, String text ) {
        int ww = Texts.strWidth( text ) + 4 * spr.getWidth();
        int xx = ( 240-ww )/2, y = ( HEIGHT_REAL - menuRectHeight )/2;

        if( menuState != 0 ) {
            y -= y - ( ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( y << 8 ) >> 8 >> 8 );
        }

        g.setColor( 0xE8E4D2 );
        paintGuiRect( g, spr, xx, y, ww, menuRectHeight );
        if( menuState != 0 ) return;
        /* Draw button text */
        int iBSpace = spr.getWidth();
        g.setClip( 0, 0, 240, HEIGHT_REAL );
        g.setColor( 0x012D31 );
        Texts.setFontSize( 8 );
        Texts.drawCenterString( text, y + menuTextDspy, g, this );
    }

    /**
     * Mirror of paintLeftButton. The button slides in from the right edge, and its text is clipped
     * to the right half.
     */
    final void paintRightButton( Graphics g, Sprite spr, String text ) {
        int ww = 240/2;
        int xx = 240 - ww, y = HEIGHT_REAL - menuRectHeight;
        if( menuState != 0 )
        {
            xx += ww - ( ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( ww << 8 ) >> 8 >> 8 );
        }

        g.setColor( 0xE8E4D2 );
        paintGuiRect( g, spr, xx, y, ww, buttonRectHeight );
        if( menuState != 0 ) return;
        /* Draw button text */
        int iBSpace = spr.getWidth();
        g.setClip( 240/2 + iBSpace, 0, ww - 2*iBSpace, HEIGHT_REAL );
        g.setColor( 0x012D31 );
        Texts.setFontSize( 8 );
        Texts.drawCenterString( text, y + buttonTextDspy, g, this );
    }

    /**
     * Draws the current background image, or black when none is loaded, such as during the sound
     * setup screen that frees it.
     */
    final void paintMenuBackground( Graphics g ) {
        if( Resources.imgBackground != null ) {
            g.drawImage( Resources.imgBackground, 0, 0, 20 );
        } else {
            g.setColor( 0 );
            g.fillRect( 0, 0, 240, HEIGHT_REAL );
        }
    }

    /**
     * Steps the highlight pulse through -10 to 10 and then back to -10. Only the absolute value is
     * used, so the size grows and shrinks.
     */
    final void updateMenuBounce() {
        if( menuBounce < 10 )
            menuBounce++;
        else
            menuBounce = -10;
    }

    /**
     * One menu row. While animating, even rows slide in from the right and odd rows from the left.
     * At rest the selected row pulses: it moves left by |bounce / 2| and grows by |bounce|, so at
     * bounce 10 it shifts 5 pixels and is 10 wider, staying nearly centred, and is drawn in a
     * lighter colour.
     */
    final void paintMenuRect( Graphics g, int xx, int y, Sprite spr, String text, int indexman ) {
        int textWidth = this.menuWidth;

        g.setColor( 0xE8E4D2 );
        if( menuState != 0 ) {
            if( indexman % 2 == 0 )
            xx += textWidth - ( ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( this.menuWidth << 8 ) >> 8 >> 8 );
            else
            xx -= textWidth - ( ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( this.menuWidth << 8 ) >> 8 >> 8 );
        } else
        if( indexman == selectedMenuItem ) {
            // Only the selected row advances the pulse, so it moves one step per paint.
            updateMenuBounce();
            xx -= Math.abs( menuBounce / 2 );
            textWidth += Math.abs( menuBounce );
            g.setColor( 0xFEFBEC );
        }
        
        paintGuiRect( g, spr, xx, y, textWidth, menuRectHeight );
        if( menuState != 0 ) return;
        /* Draw button text */
        g.setColor( 0x012D31 );
        int iBSpace = Resources.sprBtnYellow.getWidth();
        // The text is clipped to the row's inner width and centred on screen.
        g.setClip( menuXPos + iBSpace, 0, 240 - 2*( menuXPos + iBSpace ), HEIGHT_REAL );
        Texts.setFontSize( 8 );
        Texts.drawCenterString( text, y + menuTextDspy, g, this );
    }

    /**
     * Draws the confirmation or message box at hintTop, sliding in from the right like the hint
     * screen, with the current page of hintLines once at rest.
     */
    final void paintSimpleText( Graphics g, Sprite spr ) {
        int iOffX = 0;
        if( menuState != 0 )
        {
            iOffX = ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( ( 240 - hintLeft ) << 8 ) >> 8 >> 8;
            iOffX = 240 - hintLeft - iOffX;
        }

        g.setColor( 0xE8E4D2 );
        paintGuiRect( g, spr, hintLeft + iOffX, hintTop, 240 - hintLeft, hintHeight );
        if( menuState != 0 ) return;
        /* Draw simple text */
        int iBW = spr.getWidth(), iBH = spr.getHeight();

        g.setColor( 0x504A46 );
        int page_off = hintPage * hintLinesOnPage;
        customFontClass.drawLineSeparatedText( hintLines, page_off, hintLeft + iBW, hintTop + iBH, hintWidth, hintHeight, g );
    }

    /* Draw main menu */
    final void paintMainMenu( Graphics g ) {
        // Rows are coloured by index, so the colours follow the order set in createMenuItems.
        paintMenuBackground( g );

        calculateMenuVars( g );
        g.setColor( 0xFF0000 );
        int cntMan = menuItemsMainSize;
        Sprite spr = Resources.sprBtnYellow;
        int iVSpace = 3;
        // Centres the list vertically. For example, 7 items with 20-pixel rows and 3-pixel gaps on
        // a 320-pixel screen start at (320 - 161) / 2 = 79.
        int startY = ( HEIGHT_REAL - cntMan * ( menuRectHeight + iVSpace) ) / 2;
        for(int i = 0; i < cntMan; i++ ) {
            switch( i ) {
                case 0: spr = Resources.sprBtnPurple; break;
                case 1: spr = Resources.sprBtnPink; break;
                case 2: spr = Resources.sprBtnYellow; break;
                case 3: spr = Resources.sprBtnBlue; break;
                case 4: spr = Resources.sprBtnRed; break;
                case 5: spr = Resources.sprBtnGreen; break;
                case 6: spr = Resources.sprBtnPurple; break;
            }
            int ypos = startY + i * ( menuRectHeight + iVSpace );
            paintMenuRect( g, menuXPos, ypos, spr, menuItemsMain.elementAt( i ).toString(), i );
        }
    }

    /**
     * Background for one stats line: a tan box with a white outline. When bStat is set, a lighter
     * area covers the width minus lw, leaving the right value column lw wide in the darker colour.
     * The text colour is set last so the caller can draw text right away.
     */
    final void paintGuiTextLine( Graphics g, int x, int y, int width, 
                                 int height, int lw, boolean bStat ) {
        int text_border = 2;
        int text_rect_col = 0xD7CB96;
        int text_rect_statbg = 0xF4EAC0;
        int text_rect_border = 0xFFFFFF;
        int text_col = 0x000000;

        g.setColor( text_rect_col );
        g.fillRect( x, y, width, height );
        if( bStat ) {
            g.setColor( text_rect_statbg );
            g.fillRect( x + text_border, y + text_border, width - lw, height - 3 );
        }
        g.setColor( text_rect_border );
        g.drawRect( x, y, width, height );
        g.setColor( text_col );
    }

    final void paintNewCont( Graphics g ) {
        paintMenuBackground( g );
        g.setColor( 0xFF0000 );
        int cntMan = 2;
        Sprite spr = Resources.sprBtnYellow;
        int iVSpace = 3;
        int startY = ( HEIGHT_REAL - cntMan * ( menuRectHeight + iVSpace ) ) / 2;
        int i = 0;
        int ypos = startY + i * ( menuRectHeight + iVSpace );
        // After a completed story the first row shows a different label. It still has index 0 and
        // leads to the same continue action.
        if( mode == 32 && level.bStoryCompleted )   // New story
            paintMenuRect( g, menuXPos, ypos, spr, Texts.getHashedString( "31" ), i ); 
        else                                        // Continue
            paintMenuRect( g, menuXPos, ypos, spr, Texts.getHashedString( "24" ), i );
        i++;
        ypos = startY + i * ( menuRectHeight + iVSpace );
        paintMenuRect( g, menuXPos, ypos, spr, Texts.getHashedString( "22" ), i );
        paintLeftButton( g, Resources.sprBtnRed, Texts.getHashedString( "44" ) );
    }

    /* Draw profile menu */
    final void paintProfileMenu( Graphics g ) {
        paintMenuBackground( g );

        g.setColor( 0xFF0000 );
        int cntMan = menuItemsProfileSize;
        Sprite spr = Resources.sprBtnYellow;
        int iVSpace = 3;
        int startY = ( HEIGHT_REAL - cntMan * ( menuRectHeight + iVSpace ) ) / 2;
        for(int i = 0; i < cntMan; i++ ) {
            int ypos = startY + i * ( menuRectHeight + iVSpace );
            paintMenuRect( g, menuXPos, ypos, spr, menuItemsProfile.elementAt( i ).toString(), i );
        }

        paintLeftButton( g, Resources.sprBtnRed, Texts.getHashedString( "44" ) );
    }

    /**
     * Achievement detail box: a title strip, the trophy and its text. When all the text lines do
     * not fit above the bottom button, the page size is cut until they do, and hintLinesOnPage and
     * hintPages are reset from it.
     */
    final void paintAchievementDetail( Graphics g ) {
        paintMenuBackground( g );
        int iBottomSpace = Resources.sprBtnRed.getHeight() * 2;
        int iTitlePad = Texts.iFontHeight + 2;
        int iStatsHeight = iBottomSpace + iTitlePad + ( Resources.sprTrophiesHeight + 4 );
        int iLineH = customFontClass.fntActiveFont.getHeight() + customFontClass.iLineSpacing;
        int iLineHeightAct = iLineH * ( hintLines.size() - 2 );
        int iL_onp = hintLines.size() - 2;
        // For example, 10 lines of 14 pixels with 60 pixels of frame, title and trophy on a
        // 200-pixel space are too tall. The loop lowers the line count until 60 + 14 * n fits,
        // ending at n = 10, then 9, ..., 8 when 172 ≤ 200, and hintPages becomes ceil(10 / 8) = 2.
        if( iStatsHeight + iLineHeightAct > HEIGHT_REAL - buttonRectHeight ) {
            do {
                iLineHeightAct = iStatsHeight + iLineH * ( --iL_onp );
            } while( iLineHeightAct > HEIGHT_REAL - buttonRectHeight );
            iStatsHeight = iLineHeightAct;
            /* Recalculate hintLinesOnPage */
            hintLinesOnPage = iL_onp;
            hintPages = ( hintLines.size() - 2 ) / hintLinesOnPage + ( ( hintLines.size()-2 ) % hintLinesOnPage > 0 ? 1 : 0 );
        }
        else iStatsHeight += iLineH * ( hintLines.size() - 2 );

        int _x = 10;
        int _w = 240 - 2*_x;
        int _y = ( HEIGHT_REAL - buttonRectHeight - iStatsHeight ) / 2;
        int iOffY = 0;
        if( menuState != 0 )
        {
            iOffY = _y + iStatsHeight;
            // While animating, the panel is raised by its bottom edge times (100 - percent) / 100,
            // so at step value 0 it sits just above the screen and at 100 in place.
            iOffY = ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( iOffY << 8 ) >> 8 >> 8;
            iOffY = -( _y + iStatsHeight ) + iOffY;
        }
        g.setColor( 0xE6D89F );
        paintGuiRect( g, Resources.sprBtnRed, _x, _y + iOffY, _w, iStatsHeight );
        if( menuState != 0 ) return;
        int _yTop = _y;
        int iSpW = Resources.sprBtnRed.getWidth(), iSpH = Resources.sprBtnRed.getHeight();
        g.setColor( 0xE9EFA8 );
        g.fillRect( _x + iSpW, _y + iSpH, _w - 2*iSpW, iTitlePad );
        g.setColor( 0xFFFFFF );
        g.drawRect( _x + iSpW, _y + iSpH, _w - 2*iSpW, iTitlePad );
        g.setColor( 0x000000 );
        Texts.drawCenterString( sAchievementTitle, _y + iSpH + iTitlePad - 1, g, this );
        _y += iSpH + iTitlePad;
        
        g.setColor( 0xFFF6CF );
        int iTsHc4 = Resources.sprTrophiesHeight  / 4;
        g.fillRoundRect( ( 240 - Resources.sprTrophiesWidth ) / 2, _y + iTsHc4 + 2,
                        Resources.sprTrophiesWidth, 3*iTsHc4, 4, 4 );

        Sprite spri = Resources.sprTrophies;
        spri.setFrame( iAchievementIdx );
        spri.setPosition( ( 240 - Resources.sprTrophiesWidth ) / 2, _y + 2 );
        spri.paint( g );

        _y += Resources.sprTrophiesHeight + 4;
        g.setColor( 0x504A46 );
        int page_off = hintPage * hintLinesOnPage;
        customFontClass.drawLineSeparatedText( hintLines, page_off, _x + iSpW, _y, hintWidth, iLineH * hintLinesOnPage, g );

        /* Draw pagers */
        if( hintPages > 1 ) {
            Sprite spr = Resources.sprArrowsY;
            if( hintPage > 0 ) {
                spr.setFrame( 0 );
                spr.setPosition( _x + iSpW + ( hintWidth - spr.getWidth() ) / 2, _yTop + iOffY );
                spr.paint( g );
            }
            if( hintPage < hintPages - 1 ) {
                spr.setFrame( 1 );
                spr.setPosition( _x + iSpW + ( hintWidth - spr.getWidth() ) / 2, _yTop + iStatsHeight + iOffY - spr.getHeight() );
                spr.paint( g );
            }
        }

    }

    /**
     * Total stats panel height: the top and bottom frame tiles plus, per line, the font height + 2
     * or the medal height + 2 when the line holds a "#m" marker, plus a 2-pixel gap. paintStats
     * steps lines with the same sizes.
     */
    final int calcStatsHeight() {
        Texts.setFontSize( 8 );
        int iLines = vecStatsLeft.size();
        int iTotalHeight = 2 * Resources.sprBtnRed.getHeight();
        int iSpace = 2;
        int iOneLineH = Texts.iFontHeight + 2;
        int sprh = Resources.sprMedalsHeight + 2;
        /* Medal lines are taller in a case sprMedals are bigger than font height */
        int iMedalLineH = sprh < iOneLineH ? iOneLineH : sprh;
        for( int l = 0; l < iLines; l++ ) {
            if( vecStatsLeft.elementAt( l ).toString().indexOf( "#m" ) > -1 ||
                vecStatsRight.elementAt( l ).toString().indexOf( "#m" ) > -1 )
                iTotalHeight += iMedalLineH + iSpace;
            else
                iTotalHeight += iOneLineH + iSpace;
        }
        return iTotalHeight;
    }

    /**
     * Widest left label and widest right value over all lines. The left column gets one extra "M"
     * width and the right one and a half, which is the spacing paintStats uses to size the panel.
     */
    final void calculateStatsWidths() {
        Texts.setFontSize( 8 );
        iStatsLnWidthLeft = iStatsLnWidthRight = 0;
        int iLines = vecStatsLeft.size();
        for( int l = 0; l < iLines; l++ ) {
            int lw = Texts.strWidth( vecStatsLeft.elementAt( l ).toString() );
            int rw = Texts.strWidth( vecStatsRight.elementAt( l ).toString() );
            if( iStatsLnWidthLeft < lw ) iStatsLnWidthLeft = lw;
            if( iStatsLnWidthRight < rw ) iStatsLnWidthRight = rw;
        }
        /* Add 1 whole character width */
        int mw = Texts.strWidth( "M" );
        iStatsLnWidthLeft += mw;
        iStatsLnWidthRight += mw + mw / 2;
    }

    /**
     * Draws one stats row and returns its height, which grows to the medal height when either side
     * has a "#m" marker. A left marker draws three overlapping medals of that kind in place of
     * text. A right marker draws one medal centred in the right column.
     */
    final int paintStatsLine( Graphics g, String left, String right,
                               int _x, int _y, int _w, int _h ) {
        
        Sprite spr = Resources.sprMedals;
        boolean bLeftMedal = false, bRightMedal = false;
        int iSpace = 2;
        int sprh = Resources.sprMedalsHeight + 2;
        
        if( left.indexOf( "#m" ) > -1 ) {
            _h = sprh > _h ? sprh : _h;
            bLeftMedal = true;
        }
        if( right.indexOf( "#m" ) > -1 ) {
            _h = sprh > _h ? sprh : _h;
            bRightMedal = true;
        }
        
        // The lighter label area is only drawn when there is a right-hand value. A header line
        // with an empty value is drawn plain and centred below.
        paintGuiTextLine( g, _x, _y, _w, _h, iStatsLnWidthRight, right.length() > 0 );

        if( bLeftMedal ) {
            if( left.compareTo( "#m0" ) == 0 ) spr.setFrame( 0 );
            else
            if( left.compareTo( "#m1" ) == 0 ) spr.setFrame( 1 );
            else
            if( left.compareTo( "#m2" ) == 0 ) spr.setFrame( 2 );
            // Each of the three medals is placed half a medal width after the previous one, so
            // they overlap.
            int _mx = _x + spr.getWidth() / 2;
            for(int l = 0; l < 3; l++ ) {
                spr.setPosition( _mx, _y + ( _h - spr.getHeight() ) / 2 );
                spr.paint( g );
                _mx += Resources.sprMedalsWidth / 2;
            }
            
        }

        if( bRightMedal ) {
            spr.setFrame( 0 );
            if( right.compareTo( "#m0" ) == 0 ) spr.setFrame( 0 );
            else if( right.compareTo( "#m1" ) == 0 ) spr.setFrame( 1 );
            else if( right.compareTo( "#m2" ) == 0 ) spr.setFrame( 2 );

            int iSpaceFr = Resources.sprBtnRed.getWidth();
            int space = ( _w - 2*iSpaceFr - ( _w - 2*iSpaceFr )/6*4 )/2;
            spr.setPosition( _x + _w - iStatsLnWidthRight + ( iStatsLnWidthRight - spr.getWidth() ) / 2, _y + ( _h - spr.getHeight() ) / 2 );
            spr.paint( g );
        }

        Texts.setFontSize( 8 );
        g.setClip( _x, _y, _w, _h );
        // Text is drawn at the baseline one font height + 2 below the row top, clipped to the row.
        _y += Texts.iFontHeight + 2;
        if( !bLeftMedal ) {
            if( right.length() > 0 )
                Texts.drawLeftString( left, _y, g, M.canvas );
            else
                Texts.drawCenterString( left, _y, g, M.canvas );
        }
        if( !bRightMedal )
        Texts.drawRightString( right, _y, g, M.canvas );
        g.setClip( 0, 0, 240, HEIGHT_REAL );
        return _h;
    }

    /**
     * Stats panel, as wide as the two measured columns plus the frame and centred on screen. While
     * animating it drops from above and is drawn empty. At rest the lines are stacked using the
     * heights paintStatsLine returns.
     */
    final void paintStats( Graphics g ) {
        paintMenuBackground( g );
        int iOff = 0;
        g.setColor( 0xE6D89F );
        Texts.setFontSize( 8 );
        int iOneLineH = Texts.iFontHeight + 2;
        int iSpace = 2;
        int _x, iSpW = Resources.sprBtnRed.getWidth(), iSpH = Resources.sprBtnRed.getHeight();
        int _w = 2 * iSpW + iStatsLnWidthLeft + iStatsLnWidthRight;
        _x = ( 240 - _w ) / 2;
        int iStatsHeight = calcStatsHeight();
        int _y = ( HEIGHT_REAL - iStatsHeight ) / 2;
        int iOffY = 0;
        if( menuState != 0 )
        {
            iOffY = _y + iStatsHeight;
            iOffY = ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( iOffY << 8 ) >> 8 >> 8;
            iOffY = -( _y + iStatsHeight ) + iOffY;
        }
        paintGuiRect( g, Resources.sprBtnRed, _x, _y + iOffY, _w, iStatsHeight );
        if( menuState != 0 ) return;
        _x += iSpW;
        int _y2 = _y + iSpH;
        int iLines = vecStatsLeft.size();
        for( int l = 0; l < iLines; l++ ) {
            int ln = paintStatsLine( g, vecStatsLeft.elementAt( l ).toString(), vecStatsRight.elementAt( l ).toString(), _x, _y2, _w - 2*iSpW, iOneLineH );
            _y2 += ln + iSpace;
        }
    }

    /**
     * Trophy grid panel in the upper half, with earned trophies shown as their sprite frame,
     * others as grey squares and the selected one framed. Below it is either a "not earned" row or
     * the paged description of the selected achievement, cut to fit above the bottom button the
     * same way as paintAchievementDetail.
     */
    final void paintAchievements( Graphics g ) {
        paintMenuBackground( g );
        int iBottomSpace = 2 * Resources.sprBtnRed.getHeight();

        int iTrophiesHeight = Resources.sprTrophiesHeight;
        int iStatsHeight = iBottomSpace + iTrophiesHeight * iAchievementCntY;
        int iStatusWidth = iAchievementsWidth;
        int iStatusX = ( 240 - iStatusWidth ) / 2;
        // The panel ends at the screen's vertical middle: its top is half the height minus its own
        // height. pointerPressed uses the same position.
        int iStatusY = HEIGHT_REAL / 2 - iStatsHeight;
        int _x = iStatusX;
        int _y = iStatusY;
        int _w = iStatusWidth;
        int _h = iStatsHeight;

        g.setColor( 0xE8E4D2 );
        int iOffY = 0;
        if( menuState != 0 ) {
            iOffY = _y + _h;
            iOffY = ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( iOffY << 8 ) >> 8 >> 8;
            iOffY = -( _y + _h ) + iOffY;
        }
        paintGuiRect( g, Resources.sprBtnRed, _x, _y + iOffY, _w, _h );

        /* Now draw achievements */
        if( menuState == 0 ) {
            int x_off = iStatusX + Resources.sprBtnRed.getWidth();
            int y_off = iStatusY + Resources.sprBtnRed.getHeight();
            int cnt = 12;
            Sprite spr = Resources.sprTrophies;
            for(int l = 0; l < iAchievementCntY && cnt > 0; l++ ) {
                for( int c = 0; c < iAchievementCntX && cnt > 0; --cnt, c++ ) {
                    int indexAchievement = l * iAchievementCntX + c;
                    // A baAchievements value above 0 counts as earned and shows that trophy's
                    // frame.
                    if( level.baAchievements[ indexAchievement ] > 0 ) {
                        spr.setFrame( indexAchievement );
                        spr.setPosition( x_off, y_off );
                        spr.paint( g );
                    }
                    else {
                        g.drawImage( Resources.imgBtnSqrGr, x_off, y_off, 20 );
                    }

                    if( selectedMenuItem == indexAchievement )
                        g.drawImage( Resources.imgBtnSqrFr, x_off, y_off, 20 );

                    x_off += Resources.sprTrophiesWidth;
                }
                x_off = iStatusX + Resources.sprBtnRed.getWidth();
                y_off += iTrophiesHeight;
            }
        }

        _y += iStatsHeight + 5;
        _x = iStatusX;
        _w = iStatusWidth;
        int iOffY2 = 0;
        int iL_onp = hintLines.size() - 2;
        iStatsHeight = iBottomSpace;
        int iLineHeightAct = ( customFontClass.fntActiveFont.getHeight() + customFontClass.iLineSpacing ) * ( hintLines.size() - 2 );
        int iHintBoxH;

        int _y2 = _y;
        /* Check if there's no enough space for all the text */
        if( iStatsHeight + iLineHeightAct > HEIGHT_REAL - buttonRectHeight - _y2 ) {
            do {
                iLineHeightAct = iStatsHeight + ( customFontClass.fntActiveFont.getHeight() + customFontClass.iLineSpacing ) * ( --iL_onp );
            } while( iLineHeightAct > HEIGHT_REAL - buttonRectHeight - _y2 );
            iHintBoxH = iLineHeightAct;
            /* Recalculate hintLinesOnPage */
            hintLinesOnPage = iL_onp;
            hintPages = ( hintLines.size() - 2 ) / hintLinesOnPage + ( ( hintLines.size()-2 ) % hintLinesOnPage > 0 ? 1 : 0 );
        }
        else iHintBoxH = iStatsHeight + ( customFontClass.fntActiveFont.getHeight() + customFontClass.iLineSpacing ) * ( hintLines.size() - 2 );
            
        
        // The lower box slides by hintHeight from prepareHint, not by the box height computed
        // above.
        if( menuState != 0 ) {
            iOffY2 = _y2 + hintHeight;
            iOffY2 = ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( iOffY2 << 8 ) >> 8 >> 8;
            iOffY2 = -( _y2 + hintHeight ) + iOffY2;
        }

        g.setColor( 0xE8E4D2 );
        // An achievement that is not earned shows a single row with a fixed text instead of its
        // description.
        if( level.baAchievements[ selectedMenuItem ] == 0 ) {
            paintGuiRect( g, Resources.sprBtnRed, _x, _y - iOffY2, _w, menuRectHeight );
            /* Draw button text */
            if( menuState == 0 ) {
                g.setColor( 0x012D31 );
                int iBSpace = _x + Resources.sprBtnRed.getWidth();
                g.setClip( iBSpace, 0, 240 - 2*( iBSpace ), HEIGHT_REAL );
                Texts.setFontSize( 8 );
                Texts.drawCenterString( Texts.getHashedString( "20" ), _y - iOffY2 + menuTextDspy, g, this );
            }
        } else {
            paintGuiRect( g, Resources.sprBtnRed, _x, _y - iOffY2, _w, iHintBoxH );
        }
        if( menuState == 0 && level.baAchievements[ selectedMenuItem ] > 0 ) {
            int iBSpaceclc = Resources.sprBtnBlue.getWidth();
            int iBSpaceclr = Resources.sprBtnBlue.getHeight();
            g.setColor( 0x504A46 );
            int page_off = hintPage * hintLinesOnPage;
            customFontClass.drawLineSeparatedText( hintLines, page_off, _x + iBSpaceclc, _y2 + iBSpaceclr, _w - 2*iBSpaceclc, hintLinesOnPage * ( customFontClass.fntActiveFont.getHeight() + customFontClass.iLineSpacing ), g );

            /* Draw pagers */
            if( hintPages > 1 ) {
                int iBSpace = Resources.sprBtnRed.getWidth();
                Sprite spr2 = Resources.sprArrowsY;
                if( hintPage > 0 ) {
                    spr2.setFrame( 0 );
                    spr2.setPosition( _x + iBSpace + ( hintWidth - spr2.getWidth() ) / 2, _y2 );
                    spr2.paint( g );
                }
                if( hintPage < hintPages - 1 ) {
                    spr2.setFrame( 1 );
                    spr2.setPosition( _x + iBSpace + ( hintWidth - spr2.getWidth() ) / 2, _y2 + iHintBoxH - spr2.getHeight() );
                    spr2.paint( g );
                }
            }
            
        }
        paintLeftButton( g, Resources.sprBtnRed, Texts.getHashedString( "44" ) );

    }

    /**
     * Advances the elastic slide by one step per call. iarrElasticMovement holds 17 percentages
     * that start below 0, overshoot to 120 and settle at 100. With menuState 1 the step climbs
     * from 0 to 16 and then rests at state 0. With menuState 2 it falls back to 0 and then calls
     * setMode(menuNextMode). Screens that never call this stay in their animation.
     */
    final void updateMenuAnimation() {
        if( menuState == 1 ) {  // Menu comes from left or right
            if( menuAnimOffs < iarrElasticMovement.length-1 )
            menuAnimOffs++;
            else {
            menuAnimOffs = 0;
            menuState = 0;
            }
        } else
            if( menuState == 2 ) {  // Menu gets out from left or right
            if( menuAnimOffs > 0 )
            menuAnimOffs--;
            else
            setMode( menuNextMode );
            }
    }

    /**
     * Full-height instruction panel that drops in from the top, with the back button below and the
     * current text page plus page arrows once at rest.
     */
    final void paintInstructions( Graphics g ) {
        paintMenuBackground( g );
        calculateMenuVars( g );

        int iOffY = 0;
        int h = HEIGHT_REAL - menuRectHeight;

        if( menuState != 0 ) {
            iOffY -= h - ( ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( h << 8 ) >> 8 >> 8 );
        }
        g.setColor( 0xE8E4D2 );
        paintGuiRect( g, Resources.sprBtnBlue, 0, iOffY, 240, h );
        paintLeftButton( g, Resources.sprBtnBlue, Texts.getHashedString( "44" ) );

        g.setClip( 0, 0, 240, HEIGHT_REAL );
        if( menuState != 0 ) return;
        /* Draw instructions text */
        int iBSpaceclc = Resources.sprBtnBlue.getWidth();
        int iBSpaceclr = Resources.sprBtnBlue.getHeight();
        int l_onp = hintLinesOnPage;
        int page_off = hintPage * l_onp;
        customFontClass.drawLineSeparatedText( hintLines, page_off, iBSpaceclc, iBSpaceclr, hintWidth, hintHeight, g );

        /* Draw pagers */
        if( hintPages > 1 ) {
            Sprite spr = Resources.sprArrowsB;
            if( hintPage > 0 ) {
                spr.setFrame( 0 );
                spr.setPosition( ( 240 - spr.getWidth() ) / 2, 0 );
                spr.paint( g );
            }
            if( hintPage < hintPages - 1 ) {
                spr.setFrame( 1 );
                spr.setPosition( ( 240 - spr.getWidth() ) / 2, h - spr.getHeight() );
                spr.paint( g );
            }
        }
    }

    /**
     * Options row with a label on the left and its value on the right. It animates like
     * paintMenuRect, but the selected row is 4 pixels wider still.
     */
    void paintOptionsRect( Graphics g, int xx, int y, Sprite spr,
                           String text1, String text2, int indexman ) {
        int textWidth = this.menuWidth;

        g.setColor( 0xE8E4D2 );
        if( menuState != 0 ) {
            if( indexman % 2 == 0 )
            xx += textWidth - ( ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( this.menuWidth << 8 ) >> 8 >> 8 );
            else
            xx -= textWidth - ( ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( this.menuWidth << 8 ) >> 8 >> 8 );
        } else
        if( indexman == selectedMenuItem ) {
            updateMenuBounce();
            xx -= Math.abs( menuBounce / 2 );
            textWidth += Math.abs( menuBounce );
            int iBT = 4;
            xx -= iBT/2;
            textWidth += iBT;
            g.setColor( 0xFEFBEC );
        }
        
        paintGuiRect( g, spr, xx, y, textWidth, menuRectHeight );
        if( menuState != 0 ) return;
        /* Draw button text */
        g.setColor( 0x012D31 );
        int iBSpace = Resources.sprBtnRed.getWidth();
        g.setClip( menuXPos + iBSpace, 0, 240 - 2*( menuXPos + iBSpace ), HEIGHT_REAL );
        Texts.drawLeftString( text1, y + menuTextDspy, g, this );
        Texts.drawRightString( text2, y + menuTextDspy, g, this );
    }

    /**
     * First-run sound question on a black screen. The left button, fn1 in keyPressed_Menu, turns
     * sound on and the right button, fn2, turns it off.
     */
    void paintSoundSetup( Graphics g ) {
        calculateMenuVars( g );
        g.setColor( 0 );
        g.fillRect( 0, 0, 240, HEIGHT_REAL );

        /* draw text */
        g.setColor( 0xE8E4D2 );
        paintCenteredText( g, Resources.sprBtnYellow, Texts.getHashedString( "55" ) );

        g.setColor( 0xE8E4D2 );
        paintLeftButton( g, Resources.sprBtnGreen, Texts.getHashedString( "56" ) );
        paintRightButton( g, Resources.sprBtnRed, Texts.getHashedString( "57" ) );
    }

    /**
     * Draws the options list in the order keyPressed_Menu and pointerPressed number it: in game,
     * continue, save (story only) and quit, then vibration, music and sounds for both modes. Music
     * and sounds show their volume or the "off" text.
     */
    void paintOptions( Graphics g ) {
        paintMenuBackground( g );
        calculateMenuVars( g );

        int cntMan = 0;
        if( mode == 9 ) {
            cntMan = 2;
            if( !level.bArcadeMode )  cntMan++;
        }
        cntMan++;
        cntMan++;
        cntMan++;
        Sprite spr = Resources.sprBtnRed;
        int iVSpace = 3;
        int startY = ( HEIGHT_REAL - cntMan * ( menuRectHeight + iVSpace ) ) / 2;
        int offset = startY;
        int menuXPos = this.menuXPos;
        int menuSpace = menuRectHeight + iVSpace;
        int iIndexMan = 0;

        if( mode == 9 ) {   // Options from the game
            paintMenuRect( g, menuXPos, offset, spr, Texts.getHashedString( "29" ), iIndexMan++ );
            offset += menuSpace;
            if( !level.bArcadeMode ) {  // Not needed in arcade mode
                paintMenuRect( g, menuXPos, offset, spr, Texts.getHashedString( "23" ), iIndexMan++ );
                offset += menuSpace;
            }
            paintMenuRect( g, menuXPos, offset, spr, Texts.getHashedString( "0" ), iIndexMan++ );
            offset += menuSpace;
        }
        {
            paintOptionsRect( g, menuXPos, offset, spr, Texts.getHashedString( "38" ), vibraOn ? Texts.getHashedString( "45" ) : Texts.getHashedString( "46" ), iIndexMan++ );
            offset += menuSpace;
            paintOptionsRect( g, menuXPos, offset, spr, Texts.getHashedString( "39" ), sounds.musicOn ? sounds.musicVol + "%" : Texts.getHashedString( "46" ), iIndexMan++ );
            offset += menuSpace;
            paintOptionsRect( g, menuXPos, offset, spr, Texts.getHashedString( "41" ), sounds.soundsOn ? sounds.soundsVol + "%" : Texts.getHashedString( "46" ), iIndexMan++ );
            offset += menuSpace;
        }
        paintLeftButton( g, Resources.sprBtnRed, Texts.getHashedString( "44" ) );
    }

    /* ScorePostingRendererInterface implementation */
    public int getBorderEditSize() { return 3; }

    public int getBorderButtonSize() { return 3; }

    public int getBorderScoreItemSize() { return 3; }

    /**
     * Texts for ScorePosting by index, 0 to 12, looked up in the text table. Any other index
     * returns null.
     */
    public String getString( int index ) {
        switch( index ) {
            case 0: return Texts.getHashedString( "61" );
            case 1: return Texts.getHashedString( "60" );
            case 2: return Texts.getHashedString( "62" );
            case 3: return Texts.getHashedString( "63" );
            case 4: return Texts.getHashedString( "59" );
            case 5: return Texts.getHashedString( "64" );
            case 6: return Texts.getHashedString( "65" );
            case 7: return Texts.getHashedString( "66" );
            case 8: return Texts.getHashedString( "67" );
            case 9: return Texts.getHashedString( "68" );
            case 10: return Texts.getHashedString( "44" );
            case 11: return Texts.getHashedString( "69" );
            case 12: return Texts.getHashedString( "70" );
        }
        return null;
    }

    /**
     * Called by ScorePosting to close the high-score screen. It starts the slide-out to the main
     * menu instead of switching at once.
     */
    public void hideScorePosting() {
        menuState = 2;
        menuAnimOffs = iarrElasticMovement.length-1;
        menuNextMode = 3;   // Main menu
    }
    /* End of ScorePostingRendererInterface implementation */

    public C()
    {
        // GameCanvas(false) keeps key events coming to keyPressed and keyReleased, which the game
        // relies on instead of polling.
        super( false );
        setFullScreenMode( true );
        // The first height reading. paint raises it later if full-screen mode gives more room.
        HEIGHT_REAL = getHeight();
        
        Texts.initFont();
        sounds = new Sounds();
        Common._class = getClass();

        createMenuItems();
    }
    
    /* User defined generic methods */
    public void createMenuItems() {
        // Builds the menu text vectors once. Their order fixes the indexes the key and pointer
        // handlers act on and the row colours in paintMainMenu.
        selectedMenuItem = 0;
        prevSelectedMenuItem = 1;
        selectedOptionsMenuItem = 0;

        vecStatsLeft = new Vector();
        vecStatsRight = new Vector();

        menuItemsMain = new Vector();
        menuItemsMain.addElement( Texts.getString( "36" ) );  // Arcade
        menuItemsMain.addElement( Texts.getString( "35" ) );  // Story
        menuItemsMain.addElement( Texts.getString( "37" ) );  // Profile
        menuItemsMain.addElement( Texts.getString( "26" ) );  // Instructions
        menuItemsMain.addElement( Texts.getString( "25" ) );  // Options
        menuItemsMain.addElement( Texts.getString( "27" ) );  // High score
        menuItemsMain.addElement( Texts.getString( "28" ) );  // Exit
        menuItemsMainSize = menuItemsMain.size();

        menuItemsProfile = new Vector();
        menuItemsProfile.addElement( Texts.getString( "30" ) );   // Arcade stats
        menuItemsProfile.addElement( Texts.getString( "31" ) );   // Story stats
        menuItemsProfile.addElement( Texts.getString( "33" ) );   // Achievements
        menuItemsProfile.addElement( Texts.getString( "32" ) );   // Reset stats
        menuItemsProfileSize = menuItemsProfile.size();
    }

    /**
     * Loads settings before starting the loop: defaults first, then any saved record over them.
     * Mode 25 makes the first tick of run load resources.
     */
    public void init() {
        defaultSettings();
        /* Load non-saveable settings */
        loadSettings();
        mode = 25;
        mainThread = new Thread( this );
        mainThread.start();
    }

    /* Static variables */
    static int selectedMenuItem, prevSelectedMenuItem, selectedOptionsMenuItem;

    /**
     * Frees the level and clears the static reference. Code that needs a level afterwards creates
     * a new one.
     */
    final void destroyLevel() {
        if( level != null ) {
            level.destroy();
            level = null;
        }
        Common.garbageCollect();
    }

    /**
     * Switches screens. A negative target only stops the slide animation. The same mode is
     * ignored. Resources are released or kept based on the old and new modes, then the new
     * screen's data is prepared and mode is finally set to the target.
     */
    final void setMode( int toMode ) {
        if( toMode < 0 ) {
            menuAnimOffs = 0;
            menuState = 0;
            return;
        }
        if( toMode == mode )
            return;

        // Leaving the high-score table drops the ScorePosting object. Name entry modes 26 and 27
        // leave it in place.
        if( mode == 10 ) {  // Unactivate scoreposting
            scorePosting = null;
            Common.garbageCollect();
        }

        /* Return to main menu? */
        if( toMode == 3 ) {
            // Any return to the main menu stops music, frees map resources and drops the level.
            sounds.stopMusic();
            Resources.releaseMapResources();
            destroyLevel();
        }
        /* Destroy level instance (in case if we go out of the level menu) */
        if( ( mode == 19 || mode == 23 || mode == 9 ) && toMode == 3/* Main menu */ ) {
            Resources.releaseGameResources();
            destroyLevel();
        }
        /* Free game resources when going back to the map */
        if( ( mode == 21 || mode == 23 ) && toMode == 11/* Map */ ) {
            Resources.releaseGameResources();
        }

        // Records whether the previous screen was already using game resources, so the hint
        // screens load them only when coming from elsewhere.
        boolean needGameResources = false;
        if( mode == 14 || mode == 15 || mode == 16 || mode == 17 || mode == 20 ||
            mode == 18  || mode == 21 || mode == 22 || mode == 9 || ( mode == 23 && menuConfirmationCode == 0 ) ) needGameResources = true;
        int prev_mode = mode;
        // While the new screen is being prepared, mode is 0, so run only repaints and paint draws
        // nothing instead of acting on a half-built screen.
        mode = 0;

        switch( toMode )
        {
            /* Sound setup */
            case 2:
            Resources.imgBackground = null;
            Common.garbageCollect();
            break;

            /* Main menu */
            case 3:
            menuAnimOffs = 0;
            menuState = 1;
            Resources.loadMenuResources();
            sounds.playMusic_MainMenu();
            break;

            case 4: /* Profile menu */
            if( level == null )
                level = new Level();
            // Falls through to the level stats

            /* Level finished */
            case 21: {
            // Builds the level result rows from the level indexes in iLevelNum. The score row
            // subtracts the level bonus, and the middle row shows pearls or time as statItemToShow
            // picks.
            int iLevelNum = level.iLevelNum;
            vecStatsLeft.removeAllElements();
            vecStatsRight.removeAllElements();
            vecStatsLeft.addElement( Texts.getHashedString( "2" ) );
            vecStatsRight.addElement( "" );
            vecStatsLeft.addElement( Texts.getHashedString( "1" ) );
            vecStatsRight.addElement( "" + ( level.iaLevelScore[ iLevelNum ] - level.iaLevelBonus[ iLevelNum ] ) );
            int st_show_item = level.statItemToShow( iLevelNum );
            if( st_show_item == 0 ) {
                vecStatsLeft.addElement( Texts.getHashedString( "3" ) );
                vecStatsRight.addElement( "" + level.iaLevelPerls[ iLevelNum ] );
            } else
            if( st_show_item == 2 ) {
                vecStatsLeft.addElement( Texts.getHashedString( "4" ) );
                vecStatsRight.addElement( "" + level.iaLevelPerls[ iLevelNum ] );
            } else {
                level.timeToStringBuffer( level.iaLevelTime[ iLevelNum ] );
                vecStatsLeft.addElement( Texts.getHashedString( "5" ) );
                vecStatsRight.addElement( stringBuffer.toString() );
            }
            vecStatsLeft.addElement( Texts.getHashedString( "6" ) );
            // The medal row uses a "#m" marker with the level's medal number, which paintStatsLine
            // draws as a sprite.
            vecStatsRight.addElement( "#m" + level.baLevelMedal[ iLevelNum ] );

            if( level.baLevelPlayed[ iLevelNum ] == 1 ) {
                vecStatsLeft.addElement( Texts.getHashedString( "8" ) );
                vecStatsRight.addElement( "+100" );
            }
            if( level.timeBonus( iLevelNum ) > 0 ) {
                vecStatsLeft.addElement( Texts.getHashedString( "9" ) );
                vecStatsRight.addElement( "+150" );
            }

            vecStatsLeft.addElement( Texts.getHashedString( "7" ) );
            vecStatsRight.addElement( "" + level.totalScore() );

            calculateStatsWidths();
            selectedMenuItem = 0;
            menuAnimOffs = 0;
            menuState = 1;
            }
            break;

            case 5:     // Achievements menu
            case 6:     // Stats
            case 8:     // Options menu
            case 9:     // Options menu (in game)
            case 12:    // Level selection grid
            case 22:    // "Another Story?" menu
            case 26:    // High score menu (get name)
            case 27:    // High score menu (get name - your stats)
            case 28:    // New/continue menu
            case 32:    // New/continue menu
            selectedMenuItem = 0;
            menuAnimOffs = 0;
            menuState = 1;
            break;

            case 7: // Instructions menu
            {
            menuAnimOffs = 0;
            menuState = 1;
            // Instructions fill the panel above the bottom button, inside the tile frame, so
            // prepareHint gets a fixed height and splits the text into pages.
            Texts.loadTextResource( "/ins.d", sbTexts );
            prepareHint( 240 - 2 * Resources.sprBtnBlue.getWidth(), HEIGHT_REAL - menuRectHeight - 2 * Resources.sprBtnBlue.getHeight() );
            }
            break;

            case 10: // High score menu
            menuAnimOffs = 0;
            menuState = 1;
            createScorePosting();
            break;

            case 11: // Map
            Resources.releaseMenuResources();

            menuAnimOffs = 0;
            menuState = 1;
            if( level == null ) {
            /* Create level class */
            level = new Level();
            level.init();   // Get levels states
            }
            // Map resources are loaded after menu resources are freed. The level is created and
            // initialised only if none survived.
            Resources.loadMapResources();
            level.updateLevelInfo();
            sounds.playMusic_LevelSelection();
            break;

            case 13: // Love message
            {
            selectedMenuItem = 0;
            menuAnimOffs = 0;
            menuState = 1;
            Texts.loadTextResource( "/to.d", sbTexts );
            hintLeft = 0;
            hintWidth = 240 - 2 * Resources.sprBtnBlue.getWidth();
            prepareHint( hintWidth, -1 );
            hintTop = ( HEIGHT_REAL - ( hintHeight + 2 * Resources.sprBtnBlue.getHeight() ) ) / 2;
            }
            break;

            case 14: // Story hint screen
            {
            // Prepares the story level behind its hint text. hintLeft starts the box just right of
            // the horse sprite, which is drawn at x = -6.
            sounds.stopMusic();                     // Stop looping music
            if( !needGameResources ) Resources.loadGameResources();
            level.reset();
            level.prepareLevel();
            hintTop = HEIGHT_REAL / 3;
            hintLeft = -6 + Resources.sprHor1.getWidth() + 5;
            Texts.loadTextResource( "/" + level.iLevelNum + ".d", sbTexts );
            prepareHint( 240 - 2 * Resources.sprBtnBlue.getWidth() - hintLeft, HEIGHT_REAL - hintTop - 2 * Resources.sprBtnBlue.getHeight() );
            // When the text fits on one page the box shrinks to exactly the text lines (size() -
            // 2) instead of the full height.
            if( hintPages == 1 ) {
            int iLineH = customFontClass.fntActiveFont.getHeight() + customFontClass.iLineSpacing;
            int lph = hintLines.size() - 2;
            hintLinesOnPage = lph;
            hintHeight = iLineH * lph;
            }

            menuState = 1;
            horseState = 0;
            break;
            }

            /* Enter the game */
            case 15: // Enter the map
            case 17: // Enter the map (arcade mode)
            // These modes are only passing stages: the slide-out starts at once and its end enters
            // play in mode 20 for the story or 18 for arcade.
            menuState = 2;
            menuAnimOffs = iarrElasticMovement.length-1;
            menuNextMode = toMode == 15 ? 20 : 18;
            sounds.playMusic_LevelStart();
            break;

            case 16: // Hint screen (arcade)
            {
            sounds.stopMusic();                     // Stop looping music
            if( !needGameResources ) Resources.loadGameResources();
            if( level == null ) {
                level = new Level();
                level.init();           // Get levels states
            }
            level.reset();
            level.bArcadeMode = true;
            level.prepareArcade();
            hintTop = HEIGHT_REAL / 3;
            hintLeft = -6 + Resources.sprHor1.getWidth() + 5;
            Texts.loadTextResource( "/arc.d", sbTexts );
            prepareHint( 240 - 2 * Resources.sprBtnBlue.getWidth() - hintLeft, HEIGHT_REAL - hintTop - 2 * Resources.sprBtnBlue.getHeight() );
            if( hintPages == 1 ) {
            int iLineH = customFontClass.fntActiveFont.getHeight() + customFontClass.iLineSpacing;
            int lph = hintLines.size() - 2;
            hintLinesOnPage = lph;
            hintHeight = iLineH * lph;
            }

            menuState = 1;
            horseState = 0;
            break;
            }

            case 19: // Game over
            {
            vecStatsLeft.removeAllElements();
            vecStatsRight.removeAllElements();
            vecStatsLeft.addElement( Texts.getHashedString( "53" ) );
            vecStatsRight.addElement( "" );
            vecStatsLeft.addElement( Texts.getHashedString( "10" ) );
            vecStatsRight.addElement( "" + level.player.iScore );
            vecStatsLeft.addElement( Texts.getHashedString( "11" ) );
            vecStatsRight.addElement( "" + level.lArcadeBubbles );
            level.timeToStringBuffer( level.iLevelTimer );
            vecStatsLeft.addElement( Texts.getHashedString( "12" ) );
            vecStatsRight.addElement( stringBuffer.toString() );
            calculateStatsWidths();
            selectedMenuItem = 0;
            menuAnimOffs = 0;
            menuState = 1;
            }
            break;

            case 20: // In game
            // Level music restarts unless play resumes from the in-game options or the achievement
            // screen.
            if( prev_mode != 9 /* Options menu */ && prev_mode != 24 /* Achievement menu */ )
                sounds.playMusic_LevelStart();
            break;

            case 23: // Confirmation menu
            // The confirmation text must be in sbTexts before this point, and the key handlers
            // load it. The box is then sized to the text and centred.
            hintLeft = 0;
            hintWidth = 240 - 2 * Resources.sprBtnBlue.getWidth();
            prepareHint( hintWidth, -1 );
            hintTop = ( HEIGHT_REAL - ( hintHeight + 2 * Resources.sprBtnBlue.getHeight() ) ) / 2;

            selectedMenuItem = 0;
            menuAnimOffs = 0;
            menuState = 1;
            break;

            case 24: // Achievement detail screen
            {
            sounds.playMusic_Achievement();
            // Loads the text of the achievement in iAchievementIdx, which the code that sets
            // iAchievementDelay must have set.
            Texts.loadTextResource( "/tr" + iAchievementIdx + ".d", sbTexts );
            hintLeft = 10;
            hintWidth = 240 - 2 * ( Resources.sprBtnBlue.getWidth() + hintLeft );
            prepareHint( hintWidth, -1 );

            selectedMenuItem = 0;
            menuAnimOffs = 0;
            menuState = 1;
            break;
            }

            case 29: // Continue arcade
            /* Load everything from file and enter the game */
            sounds.stopMusic();                     // Stop looping music
            if( !needGameResources ) Resources.loadGameResources();
            if( level == null ) {
            /* Create level class */
            level = new Level();
            level.init();           // Get levels states
            }
            level.reset();
            level.bArcadeMode = true;
            level.prepareArcade();
            // The saved arcade state is loaded after the arcade is prepared, so the loaded values
            // replace the fresh ones.
            level.loadGame( "ARCADE", false );
            // Goes straight into play. It returns before the final mode assignment and skips any
            // animation.
            mode = 18;
            return;

            case 30: // "Congratulations" screen
            {
            menuAnimOffs = 0;
            menuState = 1;
            Resources.loadEndingResources();
            // Earned trophies get radii 45, 85, 125 and so on, in order, so they arrive at the
            // centre one after another. Their scores are taken off the starting total and added
            // back as each one arrives.
            int cnt_tropies = 0;
            int trophies = iaRadiusTrophies.length;
            iEndingScore = level.totalScore();
            for( int i = 0; i < trophies; i++ ) {
            iaRadiusTrophies[ i ] = 0;
            if( level.baAchievements[ i ] == 1 ) {
                iaRadiusTrophies[ i ] = 45 + cnt_tropies * 40;
                iEndingScore -= level.getTrophyScore( i );
                cnt_tropies++;
            }
            }
            }
            break;

            case 31: // Your stats
            vecStatsLeft.removeAllElements();
            vecStatsRight.removeAllElements();
            vecStatsLeft.addElement( Texts.getHashedString( "13" ) );
            vecStatsRight.addElement( "" + level.totalPerls() );
            level.timeToStringBuffer( level.totalTime() );
            vecStatsLeft.addElement( Texts.getHashedString( "14" ) );
            vecStatsRight.addElement( stringBuffer.toString() );
            vecStatsLeft.addElement( "#m0" );
            vecStatsRight.addElement( "x" + level.getMedals( 0 ) );
            vecStatsLeft.addElement( "#m1" );
            vecStatsRight.addElement( "x" + level.getMedals( 1 ) );
            vecStatsLeft.addElement( "#m2" );
            vecStatsRight.addElement( "x" + level.getMedals( 2 ) );

            vecStatsLeft.addElement( Texts.getHashedString( "16" ) );
            vecStatsRight.addElement( "" + level.totalScore() );

            calculateStatsWidths();

            selectedMenuItem = 0;
            menuAnimOffs = 0;
            menuState = 1;
            break;

        }
        mode = toMode;
    }

    /**
     * Wraps sbTexts into hintLines at wanted_width and computes the page layout. A negative
     * hintHeight_max makes one page tall enough for all lines. Otherwise the height is rounded
     * down to whole lines. An empty sbTexts returns right after the font reset, leaving hintLines
     * null and the old page fields unchanged.
     */
    final void prepareHint( int wanted_width, int hintHeight_max ) {
        hintLines = null;
        Common.garbageCollect();
        customFontClass = new CFont();
        customFontClass.setFont( Font.getFont( 0, 0, Font.SIZE_SMALL ) );
        customFontClass.iMaxSpaces = 2;
        customFontClass.reset();
        // Returns before wrapping, so callers that paint hintLines need text loaded first.
        if( sbTexts.length() == 0 ) return;
        int iLinesOnPage, lpg;
        int iOneLineH = customFontClass.fntActiveFont.getHeight() + customFontClass.iLineSpacing;
        int w = 240 - wanted_width;
        hintWidth = wanted_width;
        hintLines = customFontClass.preprocessText( sbTexts.toString(), wanted_width );
        hintLines = customFontClass.addSpaces( hintLines, wanted_width );
        if( hintHeight_max < 0 ) {
            // With no height limit, the page holds size() - 1 lines, so every text line (size() -
            // 2) is on one page.
            lpg = iOneLineH * ( hintLines.size() - 1 );
            hintHeight = lpg;
            hintLinesOnPage = hintHeight / iOneLineH;
        }
        else {
            lpg = hintHeight_max;
            // For example, a 200-pixel limit with 14-pixel lines gives 14 lines per page and a
            // height of 196.
            iLinesOnPage = lpg / iOneLineH;
            hintLinesOnPage = iLinesOnPage;
            lpg = iLinesOnPage * iOneLineH;
            hintHeight = lpg;
        }
        // Pages are the ceiling of text lines over lines per page. For example, 12 entries give 10
        // text lines, and with 4 per page that is 2 pages plus 1 for the remaining 2 lines, so 3
        // pages.
        hintPages = ( hintLines.size() - 2 ) / hintLinesOnPage + ( ( hintLines.size() - 2 ) % hintLinesOnPage > 0 ? 1 : 0 );
        hintPage = 0;
    }

    /**
     * Drops the wrapping font object and asks for a collection. prepareHint creates a new one each
     * time it runs.
     */
    public void closeHint() {
        if( customFontClass != null ) {
            customFontClass.reset();
            customFontClass = null;
            System.gc();
        }
    }

    protected void showNotify() {
        // Only asks for a repaint: the host calls this before the canvas is current, when
        // serviceRepaints would fail.
        repaint();
    }

    /**
     * When the canvas is hidden during play, the game switches to the in-game options menu, so
     * play is paused on return.
     */
    protected void hideNotify() {
        if( mode == 18 || mode == 20 ) {
            setMode( 9 );    // Options menu
        }
    }
    
    /**
     * Sound on at 50, music on at 75 and vibration on. These values are used when no settings
     * record can be read.
     */
    private final void defaultSettings() {
        sounds.soundsOn = true;
        sounds.soundsVol = 50;
        sounds.musicOn = true;
        sounds.musicVol = 75;
        
        vibraOn = true;
    }
    
    /**
     * Creates the settings store and writes one record only if the store is empty. The field order
     * (sounds on, sounds volume, music on, music volume, vibration) must match loadSettings and
     * saveSettings. Errors are ignored, so settings then simply are not saved.
     */
    private final void createSettings() {
        try{
            rsobj_settings = RecordStore.openRecordStore( RS_SETTINGS, true );
            /* Add records if don't exist... */
            if( rsobj_settings.getNumRecords() == 0 ) {
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                DataOutputStream writer = new DataOutputStream( bas );
                writer.writeBoolean( sounds.soundsOn );
                writer.writeByte( sounds.soundsVol );
                writer.writeBoolean( sounds.musicOn );
                writer.writeByte( sounds.musicVol );
                writer.writeBoolean( vibraOn );
                // In a new store the first record gets ID 1, which is the ID saveSettings
                // overwrites.
                rsobj_settings.addRecord( bas.toByteArray(), 0, bas.toByteArray().length );
            }
            rsobj_settings.closeRecordStore();
        } catch(Throwable e) {}
    }

    /**
     * Reads the first record of the settings store. Any failure, such as a missing store, sets the
     * defaults again, because a read may stop after a few fields, and then creates the store with
     * them.
     */
    final void loadSettings() {
        boolean created = true;
        try{
            rsobj_settings = RecordStore.openRecordStore( RS_SETTINGS, false );
            RecordEnumeration prodList = rsobj_settings.enumerateRecords( null, null, false );
            int id = prodList.nextRecordId();
            byte[] save = rsobj_settings.getRecord( id );
            DataInputStream reader = new DataInputStream( new ByteArrayInputStream( save ) );
            sounds.soundsOn = reader.readBoolean();
            // Volumes are saved as single bytes. The 0 to 100 range fits a signed byte, so
            // readByte gives the same value back.
            sounds.soundsVol = reader.readByte();
            sounds.musicOn = reader.readBoolean();
            sounds.musicVol = reader.readByte();
            vibraOn = reader.readBoolean();
            rsobj_settings.closeRecordStore();
        } catch( Throwable e ) {
            created = false;
        }
        if( !created ) {
            defaultSettings();
            createSettings();
        }
    }

    /**
     * Overwrites record 1 with the current settings in the same field order. Without a store,
     * openRecordStore with create false throws and the save is skipped.
     */
    final static void saveSettings() {
        try{
            rsobj_settings = RecordStore.openRecordStore( RS_SETTINGS, false );
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream( bas );
            writer.writeBoolean( sounds.soundsOn );
            writer.writeByte( sounds.soundsVol );
            writer.writeBoolean( sounds.musicOn );
            writer.writeByte( sounds.musicVol );
            writer.writeBoolean( vibraOn );
            rsobj_settings.setRecord( 1, bas.toByteArray(), 0, bas.toByteArray().length );
            rsobj_settings.closeRecordStore();
            bas = null;
            writer = null;
        } catch(Throwable e) {}
    }

    /**
     * True only if the named store exists and has at least one record. Any exception counts as no
     * saved game.
     */
    public boolean canLoadGame( String name ) {
        boolean can = true;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore( name, false);
            RecordEnumeration enumeration = rs.enumerateRecords( null, null, false );
            int len = enumeration.numRecords();
            can = len > 0;
            rs.closeRecordStore();
            rs = null;
            Common.garbageCollect();
        } catch( Exception e ) {
            can = false;
        }
        if( rs != null ) {
            try {
                rs.closeRecordStore();
            } catch( Exception e ) {}
        }
        rs = null;
        Common.garbageCollect();
        return can;
    }

    /* Make the phone vibrate */
    static void vibrate( int millis ) {
        // Does nothing when vibration is off. Any display error is ignored so gameplay goes on.
        if( !vibraOn )
            return;
        try{
            Display.getDisplay( M.singleton ).vibrate( millis );
        }catch( Throwable j ) {}
    }

    /* High score */
    final void createScorePosting() {
        // Sets up the high-score component inside the panel frame, with its list starting below
        // the title strip. The keys -6 and -7 are passed as its left and right key codes. The name
        // edit box and its text are then moved 10 pixels down, and the next text line goes below
        // the box.
        int __h = Texts.iFontHeight + 2;  // 2 for the edit rect
        int __w = Resources.sprBtnGreen.getWidth();
        int __y = Resources.sprBtnGreen.getHeight() + __h + 2;
        int availableHeight = ( HEIGHT_REAL - buttonRectHeight - __y - 4 );
        // Rounds the list height down to whole font lines. For example, 250 pixels with a 14-pixel
        // font becomes 17 * 14 = 238.
        availableHeight = availableHeight / Texts.iFontHeight * Texts.iFontHeight;
        scorePosting = new ScorePosting( "BublexMania", this, Texts.font, -6, -7, 2, __w, __y, 240 - 2*__w, availableHeight );
        int _offUp = 10;
        scorePosting.editNameTextY += _offUp;
        scorePosting.editNameBoxY += _offUp;
        scorePosting.setPassTextY( scorePosting.editNameBoxY + getBorderEditSize() * 2 + Texts.font.getHeight() );
    }

    /**
     * Background for ScorePosting: a full panel that drops in like the instructions, and at rest a
     * title strip naming table 0 or table 1. ScorePosting's font is then set to the current Texts
     * font.
     */
    public void paintScoreBackground( Graphics g, ScorePosting res ) {
        paintMenuBackground( g );

        int h = HEIGHT_REAL - menuRectHeight;
        int ypos = 0;
        if( menuState != 0 ) {
            ypos -= h - ( ( iarrElasticMovement[ menuAnimOffs ] << 8 << 8 ) / 25600 * ( h << 8 ) >> 8 >> 8 );
        }
        g.setColor( 0xE8E4D2 );
        paintGuiRect( g, Resources.sprBtnGreen, 0, ypos, 240, h );
        g.setColor( 0x012D31 );
        if( menuState == 0 ) {
            Texts.setFontSize( 8 );
            int _h = Texts.iFontHeight + 2;
            int _y = Resources.sprBtnGreen.getHeight() + _h;
            // Paint title rect
            g.setColor( 0xE8E4D2 );
            int iBSpace = Resources.sprBtnGreen.getWidth();
            g.fillRect( iBSpace, Resources.sprBtnGreen.getHeight(), 240 - 2*iBSpace, _h );
            // Paint text
            g.setColor( 0x012D31 );

            Texts.drawCenterString( ( scorePosting.activeTable == 0 ? Texts.getHashedString( "36" )
            : Texts.getHashedString( "35" ) ), _y, g, this );
        }

        Texts.setFontSize( 8 );
        scorePosting.font = Texts.font;
    }

    /**
     * Fills the edit box inside a 1-pixel outline and leaves the text colour set for ScorePosting.
     */
    public void paintBorderEdit( Graphics g, int x, int y, int w, int h, ScorePosting res ) {
        g.setColor( 0xEEDBCA );
        g.fillRect( x + 2, y + 2, w - 3, h - 3 );
        g.setColor( 0x504A46 );
        g.drawRect( x + 1, y + 1, w - 2, h - 2 );
        g.setColor( 0x012D31 );
    }
    
    
    /**
     * Bridges ScorePosting's button calls to the green canvas buttons. The clip is reset first
     * because the component may leave a narrower one.
     */
    public void paintLeftButton( Graphics g, String string, ScorePosting res ) {
        g.setClip( 0, 0, 240, HEIGHT_REAL );
        paintLeftButton( g, Resources.sprBtnGreen, string );
        Texts.setFontSize( 8 );
    }

    public void paintRightButton( Graphics g, String string, ScorePosting res ) {
        // An empty label means no right button, so nothing is drawn.
        if( string.length() <= 0 ) return;
        paintRightButton( g, Resources.sprBtnGreen, string );
        Texts.setFontSize( 8 );
    }

    /**
     * The table is drawn only when no slide animation is running.
     */
    public boolean canPaintTable() { return menuState == 0; }

    /**
     * Row background for the table. even is checked before selected, so an even row keeps its
     * colour when selected. The colour left set is red for the selected row and dark grey
     * otherwise, for ScorePosting's next drawing.
     */
    public void paintBorderScoreItem(Graphics g, int x, int y, int width, int height, int index, boolean selected, boolean even, ScorePosting res ) {
        if( even )
            g.setColor( 0xCDEC78 );
        else if( selected )
            g.setColor( 0xEEDBCA );
        else
            g.setColor( 0xFEFBEC );
        g.fillRect( x + 2, y + 2, width - 4, height - 4 );

        if( selected )
            g.setColor( 0xFF0000 );
        else
            g.setColor( 0x504A46 );
    }
}
