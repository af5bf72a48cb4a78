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
        // The display is made here, before the canvas starts its thread, which asks for it too.
        Display display = Display.getDisplay(singleton);
        // The canvas is built only once, so resuming after a pause keeps the game state.
        if(canvas == null) {
            canvas = new C();
            canvas.init();
        }
	display.setCurrent(canvas);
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
