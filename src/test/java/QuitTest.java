import static org.junit.Assert.*;

import org.junit.Test;

/** Quit on the main menu ends the MIDlet (its own JVM, since the MIDlet is gone after it). */
public class QuitTest {
	@Test
	public void quitEndsTheMidlet() throws Exception {
		Host.toMenu();
		assertSame(M.singleton, org.microemu.MIDletBridge.getCurrentMIDlet());
		// Item 6 is Quit.
		while (M.canvas.selectedMenuItem != 6)
			Host.key(Host.DOWN);
		// Only the press is sent: it ends the MIDlet, so no release follows.
		Host.onEventThread(() -> M.canvas.keyPressed(Host.FIRE));
		Host.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != M.singleton);
	}
}
