import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Runs the real LuminesMIDlet in MicroEmulator's Headless mode inside the test JVM (the system class
 * loader is shared, so the test sees the game's own classes) and drives it through the canvas with
 * the phone's key codes, reading the canvas's state between frames.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Phone() {
	}

	/** Starts the MIDlet suite with its jad properties and waits for the game loop to run. */
	static void start() {
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "target/jad/suite.jad",
				"--resizableDevice", "352", "416", "LuminesMIDlet"});
		long end = System.currentTimeMillis() + 10000;
		while (LuminesMIDlet.canvas == null || LuminesCanvas.elapsedTime < 2) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			sleep(10);
		}
	}

	/** Reads a static field of the canvas by its name. */
	static Object get(String name) {
		try {
			Field f = LuminesCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(String name) {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) {
		try {
			Field f = LuminesCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int screen() {
		return LuminesCanvas.screenState;
	}

	/** Waits for the given number of game frames. */
	static void frames(int n) {
		long target = LuminesCanvas.elapsedTime + n;
		long end = System.currentTimeMillis() + 60L * n + 10000;
		while (LuminesCanvas.elapsedTime < target) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game loop stopped on screen " + screen());
			}
			sleep(2);
		}
	}

	/** Presses a key for two frames, then releases it and lets two frames pass. */
	static void press(int keyCode) {
		LuminesMIDlet.canvas.keyPressed(keyCode);
		frames(2);
		LuminesMIDlet.canvas.keyReleased(keyCode);
		frames(2);
	}

	/** Waits until the game shows the given screen. */
	static void waitScreen(int screen, int maxFrames) {
		long end = LuminesCanvas.elapsedTime + maxFrames;
		while (screen() != screen) {
			if (LuminesCanvas.elapsedTime > end) {
				throw new AssertionError("screen " + screen + " not reached; still on " + screen());
			}
			frames(1);
		}
	}

	/** Holds a key for the given number of frames. */
	static void hold(int keyCode, int n) {
		LuminesMIDlet.canvas.keyPressed(keyCode);
		frames(n);
		LuminesMIDlet.canvas.keyReleased(keyCode);
		frames(2);
	}

	/** Presses fire until the game leaves the given screen. */
	static void fireThrough(int screen, int maxPresses) {
		for (int i = 0; screen() == screen; i++) {
			if (i == maxPresses) {
				throw new AssertionError("still on screen " + screen);
			}
			press(FIRE);
			frames(10);
		}
	}

	/** A first run with the default name and avatar, up to the main menu. */
	static void toMainMenu() {
		StartupTest.toNameEntry();
		press(SOFT_LEFT);
		waitScreen(14, 10);
		press(FIRE);
		waitScreen(2, 10);
		frames(20);
	}

	/** Soft-drops the player's piece until it locks and the next one enters. */
	static void dropPiece() {
		Piece piece = (Piece) get("mainBoard");
		LuminesMIDlet.canvas.keyPressed(DOWN);
		for (int i = 0; i < 100 && piece.row >= 0 || i < 3; i++) {
			frames(1);
		}
		LuminesMIDlet.canvas.keyReleased(DOWN);
		frames(2);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
