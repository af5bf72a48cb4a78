import javax.microedition.rms.RecordStore;

/**
 * Test helper: starts the MIDlet M in MicroEmulator in this JVM (once), and plays keys on its canvas.
 */
class Host {
	/** The soft keys, and the arrows and select as the emulator sends them. */
	static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * Synchronized with a null check, so the emulator starts once per JVM; later calls only wait
	 * for the canvas.
	 */
	static synchronized void start() throws Exception {
		if (M.canvas == null) {
			System.setProperty("java.awt.headless", "true");
			// In-memory stores start empty in each JVM; the resizable device is 240 by 320.
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
					"--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "M" });
		}
		waitFor("the canvas", () -> M.canvas != null);
	}

	/** Starts the game and answers the sound question with RSK (silent), leaving it at the main menu. */
	static void toMenu() throws Exception {
		start();
		// Only the first start asks about sound (mode 2); later tests find the menu already
		// showing.
		if (C.mode != 3) {
			waitMode(2);
			key(RSK);
		}
		waitMode(3);
	}

	static void waitMode(int mode) throws Exception {
		// menuState 0 as well, so a screen change in progress does not count as arrived.
		waitFor("mode " + mode + " (now " + C.mode + ")", () -> C.mode == mode && M.canvas.menuState == 0);
	}

	static void waitFor(String what, java.util.function.BooleanSupplier test) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!test.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " in mode " + C.mode + ", current " + javax.microedition.lcdui.Display.getDisplay(M.singleton).getCurrent());
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key on the host's event thread, as the emulator does, then lets a few frames pass. */
	static void key(int code) throws Exception {
		onEventThread(() -> M.canvas.keyPressed(code));
		Thread.sleep(40);
		onEventThread(() -> M.canvas.keyReleased(code));
		Thread.sleep(100);
	}

	static void onEventThread(Runnable r) throws Exception {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		// Runs on the event thread and blocks until done, so the test sees its effects; the latch
		// is released even when r throws.
		javax.microedition.lcdui.Display.getDisplay(M.singleton).callSerially(() -> {
			try {
				r.run();
			} finally {
				done.countDown();
			}
		});
		if (!done.await(20, java.util.concurrent.TimeUnit.SECONDS))
			throw new AssertionError("the event thread is stuck");
	}

	/** Store "A": soundsOn, soundsVol, musicOn, musicVol, vibraOn. */
	static java.io.DataInputStream settings() throws Exception {
		return new java.io.DataInputStream(new java.io.ByteArrayInputStream(record("A")));
	}

	static byte[] record(String store) throws Exception {
		// false: the store must exist, else this throws.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}
}
