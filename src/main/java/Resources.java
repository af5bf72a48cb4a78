/*
 * Holds the game's images and sprites in static fields, along with frame sizes and layout numbers
 * derived from them, so drawing code reads them directly. Loading is grouped by screen: initial
 * GUI, menu, map, game and ending. Each group except the initial one has a release method that
 * nulls its references so the images can be reclaimed. The initial, menu, map, game and ending
 * loaders set M.canvas.bLoadingData to true before their first image, call M.canvas.repaintEx
 * between batches, and clear the flag at the end. Size fields are copied from the sprites right
 * after loading and keep their values after a release.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class Resources {
    // common resources

    public static Sprite sprBtnYellow = null;
    public static Sprite sprBtnRed = null;
    public static Sprite sprBtnPink = null;
    public static Sprite sprBtnGreen = null;
    public static Sprite sprBtnBlue = null;
    public static Sprite sprBtnPurple = null;
    public static Sprite sprTrophies = null;
    public static Sprite sprArrowsY = null;
    public static Sprite sprArrowsG = null;
    public static Sprite sprArrowsB = null;
    public static Sprite sprMedals = null;
    /**
     * Filled by loadInitialResources right after the sprite is created; Sprite.getWidth and
     * getHeight give the size of one frame, not of the whole image strip.
     */
    public static int sprTrophiesWidth;
    public static int sprTrophiesHeight;
    public static int sprMedalsWidth;
    public static int sprMedalsHeight;
    public static Sprite sprPerls = null;
    public static int sprPerlsWidth;
    /**
     * Half of one bead frame's width, rounded down by integer division: a 25-pixel frame gives 12.
     */
    public static int sprPerlsWidth2;
    public static Sprite sprRock;
    public static Sprite sprShell;
    public static Sprite sprPointer = null;
    public static int sprPointerWidth;
    public static Sprite sprSwitch = null;
    public static Sprite sprPtr = null;
    public static Sprite sprFrozen = null;
    public static Sprite sprBubbles = null;
    public static int sprBubblesWidth;
    public static int sprBubblesHeight;
    public static Sprite sprExplosion = null;
    public static int sprExplosionWidth;
    public static int sprExplosionHeight;
    public static Sprite sprPcsRock;
    public static Sprite sprPcsShell;
    public static Sprite sprSas1 = null;
    public static int sprSas1Width;
    public static int sprSas1Height;
    public static Sprite sprStar1 = null;
    public static int sprStar1Width;
    public static int sprStar1Height;
    public static Sprite sprHed1 = null;
    public static int sprHed1Width;
    public static int sprHed1Height;
    public static Sprite sprOct1 = null;
    public static int sprOct1Width;
    public static int sprOct1Height;
    public static Sprite sprOct2 = null;
    public static int sprOct2Width;
    public static int sprOct2Height;
    public static Sprite sprOct3 = null;
    public static int sprOct3Width;
    public static int sprOct3Height;
    public static Sprite sprHor1 = null;
    public static int sprHor1Width;
    public static int sprHor1Height;
    public static Sprite sprHor2 = null;
    public static Sprite sprFishBlue;
    public static int sprFishBlueWidth;
    public static int sprFishBlueHeight;
    public static Sprite sprFishRed;
    public static Sprite sprShrimp;
    public static int sprShrimpWidth;
    public static int sprShrimpHeight;
    public static Sprite sprCrab;
    public static int sprCrabWidth;
    public static int sprCrabHeight;
    public static Sprite sprAnchor;
    public static int sprAnchorWidth;
    public static int sprAnchorHeight;
    public static Image imgBird = null;
    public static Image imgPlant = null;
    public static Image imgScoreFont;
    public static int imgScoreFontWidth;
    public static int imgScoreFontHeight;
    public static Image imgNumbersYellow;
    public static Image imgNumbersRed;
    public static Sprite sprLabelPerfect;
    public static Sprite sprLabelBrilliant;
    public static Sprite sprLabelNice;
    public static Sprite sprLabelLevelUp;
    public static Sprite sprStars;
    public static Sprite sprLoading;
    public static int sprLoadingWidth;
    public static int sprLoadingHeight;
    public static Image imgEndingSas;
    public static Image imgEndingOct;
    public static Image imgEndingStar;
    public static Image imgEndingRibbon;
    public static Image imgEndingRing;
    /* Common resources info
     * sprBtnYellow, sprBtnRed, sprBtnPink, sprBtnGreen, sprBtnBlue, sprBtnPurple are basic
     * color buttons that contain various sprite frames in them
     * sprTrophies - trophies
     * sprArrowsY, sprArrowsB, sprArrowsG - arrows
     * sprMedals - medals
     * sprPerls - beads
     * sprRock, sprShell - rock and shell
     * sprPointer - holes in the wall
     * sprSwitch - holes switcher
     * sprPtr - moving particles in water (decoration)
     * sprFrozen - ice sheet
     * sprBubbles - bubbles going to the surface
     * sprExplosion - explosion, used with rocks and shells
     * sprPcsRock, sprPcsShell - rock and shell pieces, they fly away on explosion
     * sprSas1, sprStar1, sprHed1, sprOct1, sprOct2, sprOct3, sprHor1, sprHor2 - bead shapes
     * sprFishBlue - fish
     * sprFishRed - another fish
     * sprShrimp - shrimp
     * sprCrab - crab
     * sprAnchor - anchor
     * imgBird - bird
     * imgPlant - plant on the bottom of the sea
     * imgScoreFont - font that shows the score
     * imgNumbersYellow, imgNumbersRed - fonts that show numbers on the screen
     * sprLabelPerfect, sprLabelBrilliant, sprLabelNice, sprLabelLevelUp, sprStars - labels
     * sprLoading - loading animation
     * imgEndingSas, imgEndingOct, imgEndingStar, imgEndingRibbon, imgEndingRing - ending images
     */
    // Background resources
    public static String strActiveBackground = "null";
    /**
     * Replaced only when loadBackgroundImage gets a name different from strActiveBackground, so
     * repeating a name reuses the image already held.
     */
    public static Image imgBackground = null;
    public static Sprite sprBorders = null;
    /* Background resources info
     * strActiveBackground used to check which background is currently stored
     * imgBackground - big image that is used as current background
     * sprBorders - game borders
     */
    // Map resources
    public static Image imgMap = null;
    public static Sprite sprBuoys = null;
    public static Sprite sprFlags = null;
    public static Image imgFlagFr = null;
    public static Image imgBtnSqr = null;
    public static Image imgBtnSqrGr = null;
    public static int imgBtnSqrWidth;
    public static Image imgBtnSqrFr = null;
    public static Sprite sprBtnIcnsBg = null;
    public static int sprBtnIcnsBgWidth;
    public static int sprBtnIcnsBgHeight;
    public static Sprite sprBtnIcnsSml = null;
    public static int sprBtnIcnsSmlWidth;
    public static int sprBtnIcnsSmlHeight;

    /* Map resources info
     * imgMap - map background
     * sprBuoys - buoys
     * sprFlags - flags
     * imgFlagFr - flag frame
     * imgBtnSqr - square buttons
     * imgBtnSqrFr - square frame
     * sprBtnIcnsBg - big button icons
     * sprBtnIcnsSml - small button icons
     */
    // Game resources
    public static int iStatusHeight;
    /**
     * Both thirds use integer division on iStatusHeight, so they can fall short of an exact third:
     * a height of 17 gives 5 and 10.
     */
    public static int iStatusHeight3;
    public static int iStatusHeight32;
    /* Game resources info
     * iStatusHeight - status bar height
     * iStatusHeight3 - 1/3 of status bar height
     * iStatusHeight32 - 2/3 status bar height
     */
    /*
     * iBackColor - color for the background fill
     */
    public static int iBackColor;

    /**
     * Reloads imgBackground only when the name differs from the cached strActiveBackground.
     * strActiveBackground starts as the text "null" rather than a null reference, so the compareTo
     * can run on the first call. The border and fill blocks below run on every call, whatever the
     * cache check found. Calling again with an unchanged name therefore restores sprBorders after
     * releaseGameResources has cleared it. Names other than the four listed change only the image.
     */
    public static void loadBackgroundImage(String strFileName) {
        if (strActiveBackground.compareTo(strFileName) != 0) {
            strActiveBackground = strFileName;
            imgBackground = Common.createImage(strActiveBackground);
        }
        if (strFileName.compareTo("/b1.png") == 0) {
            // Dropping the old borders first means the previous sprite is no longer referenced
            // while the new one is being built.
            sprBorders = null;
            sprBorders = Common.createSprite("/obj/bor1.png", 2, 1);
            iBackColor = 13550204;
        }
        if (strFileName.compareTo("/b2.png") == 0) {
            sprBorders = null;
            sprBorders = Common.createSprite("/obj/bor2.png", 2, 1);
            iBackColor = 11509920;
        }
        if (strFileName.compareTo("/b3.png") == 0) {
            sprBorders = null;
            // The third background reuses the first borders image but with its own fill value.
            sprBorders = Common.createSprite("/obj/bor1.png", 2, 1);
            iBackColor = 13610033;
        }
        if (strFileName.compareTo("/b4.png") == 0) {
            sprBorders = null;
            sprBorders = Common.createSprite("/obj/bor3.png", 2, 1);
            iBackColor = 495050;
        }
    }

    /**
     * Loads only the loading sprite and its frame size; unlike the screen loaders it leaves
     * bLoadingData alone, and no release method here clears it.
     */
    public static void loadLoadingSprite() {
        sprLoading = Common.createSprite("/gui/sl.png", 4, 1);
        sprLoadingWidth = sprLoading.getWidth();
        sprLoadingHeight = sprLoading.getHeight();
    }

    /*
     * Loads the default background and the common GUI sprites
     */
    public static void loadInitialResources() {
        M.canvas.bLoadingData = true;
        M.canvas.repaintEx();

        // The default background is loaded only when none is held yet; /s.png is not one of the
        // four bordered names, so sprBorders and iBackColor stay as they were.
        if (imgBackground == null) {
            loadBackgroundImage("/s.png");
            M.canvas.repaintEx();
        }
        sprBtnYellow = Common.createSprite("/gui/btny.png", 3, 3);
        sprBtnRed = Common.createSprite("/gui/btnr.png", 3, 3);
        M.canvas.repaintEx();
        sprBtnPink = Common.createSprite("/gui/btnp.png", 3, 3);
        sprBtnGreen = Common.createSprite("/gui/btng.png", 3, 3);
        M.canvas.repaintEx();
        sprBtnBlue = Common.createSprite("/gui/btnb.png", 3, 3);
        sprBtnPurple = Common.createSprite("/gui/btnpu.png", 3, 3);
        M.canvas.repaintEx();
        sprTrophies = Common.createSprite("/gui/trphs.png", 12, 1);
        sprTrophiesWidth = sprTrophies.getWidth();
        sprTrophiesHeight = sprTrophies.getHeight();
        M.canvas.repaintEx();

        // Loaded only here, and no release method nulls it, so this image stays for the rest of
        // the run.
        imgBtnSqrGr = Common.createImage("/gui/btnsqrgr.png");

        sprArrowsY = Common.createSprite("/gui/sarwsy.png", 1, 2);
        sprArrowsB = Common.createSprite("/gui/sarwsb.png", 1, 2);
        sprArrowsG = Common.createSprite("/gui/sarwsg.png", 2, 1);
        M.canvas.repaintEx();
        // Bubbles are loaded again by loadGameResources and nulled by releaseGameResources, so
        // after a game they stay null until the next game load.
        sprBubbles = Common.createSprite("/obj/bub.png", 3, 1);
        M.canvas.bLoadingData = false;
        M.canvas.repaintEx();
    }

    /**
     * imgBtnSqrFr is also loaded by loadMapResources, and releaseMapResources nulls it, so it is
     * absent after leaving the map until this method or the map loader runs again.
     */
    public static void loadMenuResources() {
        M.canvas.bLoadingData = true;
        M.canvas.repaintEx();
        sprMedals = Common.createSprite("/gui/mdls.png", 3, 1);
        sprMedalsWidth = sprMedals.getWidth();
        sprMedalsHeight = sprMedals.getHeight();
        imgBtnSqrFr = Common.createImage("/gui/btnsqrfr.png");
        M.canvas.bLoadingData = false;
        M.canvas.repaintEx();
    }

    public static void releaseMenuResources() {
        // Medals and the frame image keep their references; the call only asks the VM to collect
        // garbage.
        System.gc();
    }

    public static void loadMapResources() {
        // imgMap serves as the marker for the whole map group. A second call before
        // releaseMapResources returns here without touching bLoadingData or reloading anything.
        if (imgMap != null) {
            // map resources are already loaded
            return;
        }
        M.canvas.bLoadingData = true;
        M.canvas.repaintEx();
        imgMap = Common.createImage("/m.png");
        M.canvas.repaintEx();
        sprBuoys = Common.createSprite("/gui/buoys.png", 3, 1);
        sprFlags = Common.createSprite("/gui/flags.png", 5, 1);
        M.canvas.repaintEx();
        imgFlagFr = Common.createImage("/gui/flagfr.png");
        imgBtnSqr = Common.createImage("/gui/btnsqr.png");
        imgBtnSqrFr = Common.createImage("/gui/btnsqrfr.png");
        M.canvas.repaintEx();
        sprBtnIcnsBg = Common.createSprite("/gui/btnicnsbg.png", 11, 1);
        sprBtnIcnsSml = Common.createSprite("/gui/btnicnssml.png", 10, 1);
        M.canvas.repaintEx();
        // Sizes are read only after every map image exists. imgBtnSqrWidth is the full image
        // width, while the icon widths and heights are those of one sprite frame.
        imgBtnSqrWidth = imgBtnSqr.getWidth();
        sprBtnIcnsBgWidth = sprBtnIcnsBg.getWidth();
        sprBtnIcnsBgHeight = sprBtnIcnsBg.getHeight();
        sprBtnIcnsSmlWidth = sprBtnIcnsSml.getWidth();
        sprBtnIcnsSmlHeight = sprBtnIcnsSml.getHeight();
        M.canvas.repaintEx();
        M.canvas.bLoadingData = false;
        M.canvas.repaintEx();
    }

    public static void releaseMapResources() {
        // Nulling imgMap re-arms the guard in loadMapResources, so the next call reloads the whole
        // group, including imgBtnSqrFr that the menu also uses.
        imgMap = null;
        sprBuoys = null;
        sprFlags = null;
        imgFlagFr = null;
        imgBtnSqr = null;
        imgBtnSqrFr = null;
        sprBtnIcnsBg = null;
        sprBtnIcnsSml = null;
        System.gc();
    }

    /**
     * Creates every game sprite first and derives the cached sizes afterwards, because each size
     * read needs its sprite already in place. The int size fields keep their values after
     * releaseGameResources nulls the sprites.
     */
    public static void loadGameResources() {
        M.canvas.bLoadingData = true;
        M.canvas.repaintEx();
        sprPerls = Common.createSprite("/obj/perls.png", 17, 1);
        sprPerlsWidth = sprPerls.getWidth();
        sprPerlsWidth2 = sprPerlsWidth / 2;
        sprRock = Common.createSprite("/obj/rock.png", 3, 1);
        sprShell = Common.createSprite("/obj/shell.png", 2, 1);
        sprPointer = Common.createSprite("/obj/ptr.png", 8, 1);
        sprSwitch = Common.createSprite("/obj/sw.png", 3, 1);
        sprPtr = Common.createSprite("/obj/pt.png", 3, 1);
        sprFrozen = Common.createSprite("/obj/frozen.png", 5, 1);
        M.canvas.repaintEx();
        sprBubbles = Common.createSprite("/obj/bub.png", 3, 1);
        sprExplosion = Common.createSprite("/obj/expl.png", 2, 1);
        sprPcsRock = Common.createSprite("/obj/pcsr.png", 4, 1);
        sprPcsShell = Common.createSprite("/obj/pcss.png", 4, 1);
        M.canvas.repaintEx();
        sprSas1 = Common.createSprite("/fig/sas1.png", 5, 1);
        sprStar1 = Common.createSprite("/fig/star1.png", 6, 1);
        sprHed1 = Common.createSprite("/fig/hed1.png", 1, 1);
        sprOct1 = Common.createSprite("/fig/oct1.png", 3, 1);
        sprOct2 = Common.createSprite("/fig/oct2.png", 4, 1);
        sprOct3 = Common.createSprite("/fig/oct3.png", 3, 1);
        sprHor1 = Common.createSprite("/fig/hor1.png", 2, 1);
        sprHor2 = Common.createSprite("/fig/hor2.png", 3, 1);
        M.canvas.repaintEx();
        sprFishBlue = Common.createSprite("/fig/fi_blue.png", 2, 1);
        sprFishRed = Common.createSprite("/fig/fi_red.png", 2, 1);
        sprShrimp = Common.createSprite("/fig/shr.png", 4, 1);
        sprCrab = Common.createSprite("/fig/crab.png", 2, 1);
        M.canvas.repaintEx();
        sprAnchor = Common.createSprite("/obj/anchor.png", 5, 1);
        imgBird = Common.createImage("/fig/bird.png");
        imgPlant = Common.createImage("/obj/plant.png");
        M.canvas.repaintEx();
        imgScoreFont = Common.createImage("/gui/sf.png");
        // Status bar height is the score font height plus four pixels; for example, a 14-pixel
        // font gives 18, then thirds of 6 and 12.
        iStatusHeight = imgScoreFont.getHeight() + 4;
        iStatusHeight3 = iStatusHeight / 3;
        iStatusHeight32 = iStatusHeight3 * 2;
        imgNumbersRed = Common.createImage("/gui/nmsr.png");
        imgNumbersYellow = Common.createImage("/gui/nmsy.png");
        M.canvas.repaintEx();
        sprLabelPerfect = Common.createSprite("/gui/slp.png", 7, 1);
        sprLabelBrilliant = Common.createSprite("/gui/slb.png", 9, 1);
        sprLabelNice = Common.createSprite("/gui/sln.png", 4, 1);
        sprLabelLevelUp = Common.createSprite("/gui/sllu.png", 7, 1);
        sprStars = Common.createSprite("/gui/ss.png", 2, 1);
        M.canvas.repaintEx();
        // Each width and height below is one frame of its sprite, as Sprite reports frame size,
        // not the size of the whole strip.
        sprPointerWidth = sprPointer.getWidth();
        sprBubblesWidth = sprBubbles.getWidth();
        sprBubblesHeight = sprBubbles.getHeight();
        sprExplosionWidth = sprExplosion.getWidth();
        sprExplosionHeight = sprExplosion.getHeight();
        M.canvas.repaintEx();
        sprSas1Width = sprSas1.getWidth();
        sprSas1Height = sprSas1.getHeight();
        sprStar1Width = sprStar1.getWidth();
        sprStar1Height = sprStar1.getHeight();
        sprHed1Width = sprHed1.getWidth();
        sprHed1Height = sprHed1.getHeight();
        sprOct1Width = sprOct1.getWidth();
        sprOct1Height = sprOct1.getHeight();
        if (sprOct3 != null) {
            sprOct3Width = sprOct3.getWidth();
            sprOct3Height = sprOct3.getHeight();
        }
        sprHor1Width = sprHor1.getWidth();
        sprHor1Height = sprHor1.getHeight();
        M.canvas.repaintEx();
        sprFishBlueWidth = sprFishBlue.getWidth();
        sprFishBlueHeight = sprFishBlue.getHeight();
        sprShrimpWidth = sprShrimp.getWidth();
        sprShrimpHeight = sprShrimp.getHeight();
        sprCrabWidth = sprCrab.getWidth();
        sprCrabHeight = sprCrab.getHeight();
        M.canvas.repaintEx();
        sprAnchorWidth = sprAnchor.getWidth();
        sprAnchorHeight = sprAnchor.getHeight();
        M.canvas.repaintEx();
        // Takes the font image width divided by 12 and adds one, truncating first: both a
        // 120-pixel and a 126-pixel image give 11.
        imgScoreFontWidth = (imgScoreFont.getWidth() / 12) + 1;
        imgScoreFontHeight = imgScoreFont.getHeight();
        M.canvas.bLoadingData = false;
        M.canvas.repaintEx();
    }

    /**
     * Also drops sprBorders, which belongs to the background; because loadBackgroundImage sets
     * borders on every call, calling it again restores them even with an unchanged name.
     */
    public static void releaseGameResources() {
        sprBorders = null;
        sprPerls = null;
        sprRock = null;
        sprShell = null;
        sprPointer = null;
        sprSwitch = null;
        sprPtr = null;
        sprFrozen = null;
        sprBubbles = null;
        sprExplosion = null;
        sprPcsRock = null;
        sprPcsShell = null;
        sprSas1 = null;
        sprStar1 = null;
        sprHed1 = null;
        sprOct1 = null;
        sprOct2 = null;
        sprOct3 = null;
        sprHor1 = null;
        sprHor2 = null;
        sprFishBlue = null;
        sprFishRed = null;
        sprShrimp = null;
        sprCrab = null;
        sprAnchor = null;
        imgBird = null;
        imgScoreFont = null;
        imgNumbersYellow = null;
        imgNumbersRed = null;
        sprLabelPerfect = null;
        sprLabelBrilliant = null;
        sprLabelNice = null;
        sprStars = null;
        Common.garbageCollect();
    }

    /**
     * Nothing here is cached or guarded, so each call reloads all five ending images;
     * releaseEndingResources nulls the same five.
     */
    public static void loadEndingResources() {
        M.canvas.bLoadingData = true;
        M.canvas.repaintEx();
        imgEndingSas = Common.createImage("/fig/e_sas.png");
        imgEndingOct = Common.createImage("/fig/e_oct.png");
        M.canvas.repaintEx();
        imgEndingStar = Common.createImage("/fig/e_star.png");
        imgEndingRibbon = Common.createImage("/obj/ribbon.png");
        M.canvas.repaintEx();
        imgEndingRing = Common.createImage("/obj/ring.png");
        M.canvas.bLoadingData = false;
        M.canvas.repaintEx();
    }

    public static void releaseEndingResources() {
        imgEndingSas = null;
        imgEndingOct = null;
        imgEndingStar = null;
        imgEndingRibbon = null;
        imgEndingRing = null;
        Common.garbageCollect();
    }
}
