import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** High-score tables, name entry, and sending to the score server (its stand-in). */
public class HighScoreTest {
	static ScoreServer server = new ScoreServer();
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 takes any free port; pointing the JVM's HTTP proxy at it sends the game's
		// requests there whatever host they name.
		port = server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void atMainMenu() throws Exception {
		Host.toMenu();
	}

	/** One row of store "HS0" or "HS1". */
	static class Row {
		int id, pos, score;
		String name, pass;
		boolean local, sent;
	}

	static Row[] table(int t) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Host.record("HS" + t)));
		// Each store holds nine rows, in exactly this field order.
		Row[] rows = new Row[9];
		for (int i = 0; i < 9; i++) {
			Row r = rows[i] = new Row();
			r.id = in.readInt();
			r.pos = in.readInt();
			r.name = in.readUTF();
			r.pass = in.readUTF();
			r.score = in.readInt();
			r.local = in.readBoolean();
			r.sent = in.readBoolean();
		}
		return rows;
	}

	static Row find(int t, String name) throws Exception {
		for (Row r : table(t))
			if (r.name.equals(name))
				return r;
		return null;
	}

	static void tap(int x, int y) throws Exception {
		Host.onEventThread(() -> M.canvas.pointerPressed(x, y));
		Host.onEventThread(() -> M.canvas.pointerReleased(x, y));
		// Lets the tap be handled before the next key or tap.
		Thread.sleep(100);
	}

	static void waitPosting(int mode) throws Exception {
		Host.waitFor("score posting mode " + mode, () -> M.canvas.scorePosting != null && M.canvas.scorePosting.getMode() == mode);
	}

	/** An arcade game over with the given score, then RSK: name entry. */
	static void gameOverWith(int score) throws Exception {
		Level level = ArcadeTest.play();
		Host.onEventThread(() -> level.player.incScore(score));
		level.perls.bFailed = true;
		Host.waitMode(19);
		Host.key(Host.RSK);
		Host.waitFor("name entry", () -> C.mode == 26);
		waitPosting(0);
	}

	/** RSK deletes the last char of the name that entry starts with (the last one entered). */
	static void clearName() throws Exception {
		// The count of entered chars is private, so it is read by reflection.
		java.lang.reflect.Field chars = ScorePosting.class.getDeclaredField("activeCharIndex");
		chars.setAccessible(true);
		for (int n = chars.getInt(M.canvas.scorePosting); n > 0; n--)
			Host.key(Host.RSK);
	}

	/** Presses keypad keys (a key pressed again at once takes its next letter), then waits so the next press starts a new letter. */
	static void typeKeys(int... keys) throws Exception {
		for (int k : keys) {
			Host.key(k);
		}
		// 600 ms with no key ends the multi-tap letter.
		Thread.sleep(600);
	}

	@Test
	public void tablesPageAndAQualifyingScoreIsNamedAndStored() throws Exception {
		MenuTest.choose(5, 10);
		ScorePosting sp = M.canvas.scorePosting;
		assertEquals(0, sp.activeTable);
		Host.key(Host.RIGHT);
		assertEquals(1, sp.activeTable);
		Host.key(Host.LEFT);
		assertEquals(0, sp.activeTable);
		Host.key(Host.LSK);
		Host.waitMode(3);

		gameOverWith(500);
		typeKeys(50, 50);                       // 2 2: B
		typeKeys(51);                           // 3: D
		// RSK deletes the D; 3 pressed at once after it types a D again, not the D's next letter.
		Host.key(Host.RSK);
		typeKeys(51);
		ScorePosting entry = M.canvas.scorePosting;
		// A tap on the on-screen keyboard types the key under it: Q is the first key of the top row.
		tap(entry.diffX + 5, entry.diffY + 5);
		// ... and M, the last of the third row.
		tap(entry.diffX + 11 + 7 * 22 + 5, entry.diffY + 2 * 22 + 5);
		// A, D, G, then 7 four times: S is the eighth letter. With the name full, 2 puts its A in
		// place of the last letter.
		typeKeys(50, 51, 52, 55, 55, 55, 55);
		typeKeys(50);
		Host.key(Host.LSK);                     // OK
		waitPosting(2);
		// Eight letters: the name is full, which is why the last 2 replaced the final letter.
		Row row = find(0, "BDQMADGA");
		assertNotNull(row);
		assertEquals(500, row.score);
		assertTrue(row.local);
		assertFalse(row.sent);
		Host.key(Host.LSK);
		Host.waitMode(3);
	}

	/** RSK on the unsent row, which asks for a password; types it with one keypad key, OK, and waits for the outcome. */
	static void sendWithPassword(int key, int outcome) throws Exception {
		Host.key(Host.RSK);
		waitPosting(4);
		Host.key(Host.FIRE);
		waitPosting(1);
		typeKeys(key);
		Host.key(Host.LSK);
		waitPosting(outcome);
	}

	@Test
	public void rowsAreSentWithAPasswordAndTheTableSynchronizes() throws Exception {
		server.answer("add,ZED,zz,BublexMania,900");
		// 115 beats only the last row of the table.
		gameOverWith(115);                      // beats only the last row
		clearName();
		typeKeys(50);                           // A
		Host.key(Host.LSK);
		waitPosting(2);

		// RSK on an unsent row: no password is known, so it asks for one, then verifies and adds.
		sendWithPassword(57, 2);                // W
		Row a = find(0, "A");
		assertTrue(a.sent);
		assertEquals("W", a.pass);
		assertTrue(a.id > 0);
		// The rank stays -1 until it is fetched on the next send.
		assertEquals(-1, a.pos);

		// RSK on a sent row: the server's table comes in and the rank is fetched.
		Host.key(Host.RSK);
		waitPosting(2);
		Host.waitFor("the synchronized table", () -> {
			try {
				return find(0, "ZED") != null;
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals(900, find(0, "ZED").score);
		// ZED at 900 now sits above A, so A ranks second.
		assertEquals(2, find(0, "A").pos);

		// A name the server knows with another password: "Wrong password".
		server.answer("valid,B,secret");
		Host.key(Host.LSK);
		Host.waitMode(3);
		gameOverWith(113);
		clearName();
		typeKeys(50, 50);                       // B
		Host.key(Host.LSK);
		waitPosting(2);
		// Outcome 7 is the wrong-password screen; FIRE dismisses it.
		sendWithPassword(51, 7);
		Host.key(Host.FIRE);
		waitPosting(2);
		assertFalse(find(0, "B").sent);

		// No server: "Cannot connect to the server".
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		closed.close();
		try {
			sendWithPassword(51, 6);
			Host.key(Host.FIRE);
			waitPosting(2);
		} finally {
			// Restored even on failure, so later tests reach the server.
			System.setProperty("http.proxyPort", "" + port);
		}
		Host.key(Host.LSK);
		Host.waitMode(3);
	}

	@Test
	public void tableRulesAndTheQueryEncoding() throws Exception {
		Host.onEventThread(() -> M.canvas.createScorePosting());
		ScorePosting sp = M.canvas.scorePosting;
		sp.activeTable = 1;
		// Any positive score makes the table while fewer than three rows are local.
		assertFalse(sp.isScoreForTable(0));
		for (int i = 0; i < 3; i++) {
			assertTrue(sp.isScoreForTable(1));
			sp.prepareForGetNewName(500 + i);
		}
		// Then only a score above the last row does: 290 to 210 were there, three new rows pushed
		// the last three out.
		assertFalse(sp.isScoreForTable(240));
		assertTrue(sp.isScoreForTable(241));

		// The query text is sent as hex of each char XOR the previous one, the first XOR the length.
		String text = "add,N,P,BublexMania2,250";
		String hex = sp.chars2Hex(sp.encodeString(text.toCharArray()));
		assertTrue(hex.startsWith("0x"));
		assertEquals(2 + 2 * text.length(), hex.length());
		// Decoding the hex gives back the exact text.
		assertEquals(text, ScoreServer.decode(hex.substring(2)));
		// Cleared so later tests start with no score posting.
		M.canvas.scorePosting = null;
	}
}
