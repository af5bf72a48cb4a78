import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** Loading, logo, the sound question, the main menu and store "A". */
public class StartTest {
	@Test
	public void startsThroughLogoToSoundQuestionAndMenuAndSavesSettings() throws Exception {
		Host.start();
		Host.waitFor("the logo", () -> C.mode == 1);
		assertNotNull(Resources.imgBackground);
		Host.waitMode(2);
		assertEquals("Music and sounds on?", Texts.getHashedString("55"));
		Host.key(Host.LSK);
		Host.waitMode(3);
		// The settings record holds two flag-and-volume pairs. The last byte is the music volume
		// that loadSettings restores below.
		DataInputStream a = Host.settings();
		assertTrue(a.readBoolean());
		assertEquals(50, a.readByte());
		assertTrue(a.readBoolean());
		assertEquals(75, a.readByte());

		// A second start reads "A" back.
		C.sounds.musicVol = 0;
		M.canvas.loadSettings();
		assertEquals(75, C.sounds.musicVol);
	}
}
