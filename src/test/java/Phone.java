import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

/**
 * Runs the real LuminesMIDlet in MicroEmulator's Headless mode inside the test JVM (the system class
 * loader is shared, so the test sees the game's own classes) and drives it through the canvas with
 * the phone's key codes, reading the canvas's state between frames.
 */
final class Phone {
	/**
	 * Negative key codes as keyPressed and keyReleased take them; press and hold pass these
	 * straight to the canvas.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Phone() {
	}

	/** The emulator's home, where its record stores are kept as files. */
	static File home;

	/**
	 * Starts the MIDlet suite with its jad properties and waits for the game loop to run. The record
	 * store starts empty, unless the property phone.home names the home of an earlier run.
	 */
	static void start() {
		try {
			// A child JVM started by restart() gets phone.home, so it opens the record store of
			// this run instead of an empty one.
			home = System.getProperty("phone.home") != null ? new File(System.getProperty("phone.home"))
					: Files.createTempDirectory("phone").toFile();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		// Set before Headless.main, so the emulator, started with --rms file, keeps its record
		// stores under home.
		System.setProperty("user.home", home.getPath());
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad",
				"target/jad/suite.jad", "--resizableDevice", "352", "416", "LuminesMIDlet"});
		long end = System.currentTimeMillis() + 10000;
		// Waits for the canvas and for two counted frames, so the game loop is running and not
		// only built; gives up after 10 s.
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
		// Allows 60 ms per frame plus 10 s before calling the loop stopped; for 20 frames that is
		// 11.2 s.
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
		// The key stays down over two frames and up over two more, so the loop can see each state
		// before the next press.
		frames(2);
		LuminesMIDlet.canvas.keyReleased(keyCode);
		frames(2);
	}

	/** Waits until the game shows the given screen. */
	static void waitScreen(int screen, int maxFrames) {
		long end = LuminesCanvas.elapsedTime + maxFrames;
		while (screen() != screen) {
			// The limit counts game frames, not wall time; a stalled loop is caught inside
			// frames(1) instead.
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
		// Each press is followed by ten frames, so the screen can change before it is checked
		// again.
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

	/** From the main menu into play on the first stage of the first theme. */
	static void toPlay() {
		press(FIRE); // challenge
		frames(20);
		press(FIRE); // theme 0
		waitScreen(24, 60);
		press(FIRE); // play the tutorial
		waitScreen(20, 60);
		press(FIRE); // slot 0
		waitScreen(21, 30);
		fireThrough(21, 10);
		waitScreen(4, 200);
	}

	/** Soft-drops the player's piece until it locks and the next one enters. */
	static void dropPiece() {
		Piece piece = (Piece) get("playerPiece");
		LuminesMIDlet.canvas.keyPressed(DOWN);
		// && binds before ||, so this runs at least three frames, then while the piece's row is
		// not negative, at most 100 frames.
		for (int i = 0; i < 100 && piece.row >= 0 || i < 3; i++) {
			frames(1);
		}
		LuminesMIDlet.canvas.keyReleased(DOWN);
		frames(2);
	}

	/** Drops pieces until the pile reaches the top, and waits for the result screen. */
	static void dropToGameOver() {
		// Stops at 40 drops or as soon as play (screen 4) ends.
		for (int i = 0; i < 40 && screen() == 4; i++) {
			dropPiece();
		}
		waitScreen(9, 100);
	}

	/**
	 * Starts the game a second time, as the phone does: in a new JVM on the same record store, up to
	 * its main menu, and returns the values of the named fields there.
	 */
	static List<String> restart(String... fields) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// Passes on this JVM's own options, so the child runs with the same agents and settings.
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.add("-Dphone.home=" + home.getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		// Runs main of this class in the child, with the field names as its arguments.
		cmd.add("Phone");
		for (String f : fields) {
			cmd.add(f);
		}
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			List<String> values = new ArrayList<String>();
			// Reads the output to its end before waitFor, so a full pipe cannot block the child;
			// only lines marked "value: " count.
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("value: ")) {
					values.add(line.substring(7));
				}
			}
			p.waitFor();
			// Values come in the order of the fields; a child that fails before printing gives a
			// shorter list.
			return values;
		} catch (IOException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The second start of restart(): from the splash screen to the main menu, keeping the sound. */
	public static void main(String[] fields) {
		start();
		waitScreen(8, 300);
		// As in StartupTest.toNameEntry, the left soft key at the prompt turns the sound on.
		press(SOFT_LEFT);
		waitScreen(1, 10);
		frames(5);
		press(FIRE);
		waitScreen(2, 50);
		for (String f : fields) {
			Object v = get(f);
			// Byte arrays print their contents, other values their toString, which is what the
			// caller compares.
			System.out.println("value: " + (v instanceof byte[] ? java.util.Arrays.toString((byte[]) v) : v));
		}
		// Ends the child even while the emulator's threads still run.
		System.exit(0);
	}

	/** A byte of the save data, as the game keeps it for its record store. */
	static int readByte(int index) {
		// The byte is signed, so a stored value over 127 comes back negative.
		return ((byte[]) get("saveData"))[index];
	}

	/** A four-byte value of the save data, low byte first. */
	static int readInt(int index) {
		byte[] data = (byte[]) get("saveData");
		// For example, bytes 0x2C, 0x01, 0, 0 give 300.
		return (data[index] & 0xff) | (data[index + 1] & 0xff) << 8 | (data[index + 2] & 0xff) << 16
				| (data[index + 3] & 0xff) << 24;
	}

	/** A six-character name of the save data. */
	static String readName(int index) {
		byte[] data = (byte[]) get("saveData");
		StringBuilder name = new StringBuilder();
		for (int i = index; i < index + 6 && data[i] != 0; i++) {
			// Names are kept as the character minus 0x20 ('A', 0x41, as 0x21); a 0 byte ends a
			// name shorter than six.
			name.append((char) (data[i] + 0x20));
		}
		return name.toString();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
