import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the single instance in a static so the static quitApp can reach it.
 */
public class M extends MIDlet {
    static M singleton = null;
    static C canvas = null;

    public M() {
        super();
        singleton = this;
    }

    public void startApp() {
        // The canvas is built only once, so resuming after a pause keeps the game state.
        if(canvas == null) {
            canvas = new C();
            canvas.init();
        }
	Display.getDisplay(singleton).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    static void quitApp() {
        singleton.destroyApp(true);
        singleton.notifyDestroyed();
    }
}
