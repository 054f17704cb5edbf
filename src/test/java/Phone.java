import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Runs the game in MicroEmulator's headless mode, presses its keys and reads its state. */
class Phone {
	// key codes of the emulator's default device
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static String home;

	/* Starts the MIDlet and waits for the title screen. Record stores are files in a new folder for each JVM. */
	static void start() {
		if (home == null) {
			try { home = Files.createTempDirectory(Paths.get("target"), "phone").toAbsolutePath().toString(); }
			catch (IOException e) { throw new RuntimeException(e); }
			System.setProperty("user.home", home);
		}
		Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "Midlet" }));
		host.setDaemon(true);
		host.start();
		waitFor("the canvas", () -> Midlet.canvas != null);
		waitFor("the title screen", () -> FightCanvas.currentScreen == FightCanvas.STATE_TITLE);
	}

	/* Starts the MIDlet and opens the main menu */
	static void startToMenu() {
		start();
		press(FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_MENU);
	}

	/* Opens stage select from the main menu, starts the fight and waits for the end of its intro */
	static void startFight() {
		press(FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_STAGE_SELECT);
		press(FIRE, () -> FightCanvas.currentScreen == FightCanvas.STATE_FIGHT);
		waitFor("the round to begin", () -> get("phase") == 3);
	}

	/* Leaves the game with the right soft key of the main menu */
	static void exit() {
		press(RIGHT_SOFT, Phone::exited);
	}

	static boolean exited() {
		return MIDletBridge.getCurrentMIDlet() != Midlet.instance;
	}

	/* The record that the game keeps in record store "box" */
	static byte[] savedSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("box", false);
			try { return store.getRecord(1); }
			finally { store.closeRecordStore(); }
		}
		catch (RecordStoreException e) { throw new AssertionError("no settings stored", e); }
	}

	/* Holds a key for a few frames */
	static void press(int key) {
		Midlet.canvas.keyPressed(key);
		sleep(100);
		Midlet.canvas.keyReleased(key);
		sleep(50);
	}

	/* Presses a key until the game shows its effect: a press that lands as a frame ends is lost */
	static void press(int key, BooleanSupplier effect) {
		for (int i = 0; i < 3 && !effect.getAsBoolean(); i++) {
			press(key);
			waitFor(effect, 2000);
		}
		waitFor("the effect of key " + key, effect);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		if (!waitFor(condition, 10000)) throw new AssertionError("timed out waiting for " + what);
	}

	static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			sleep(20);
		}
		return true;
	}

	static void sleep(long millis) {
		try { Thread.sleep(millis); }
		catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	/* Reads one of FightCanvas's private statics */
	static int get(String name) {
		try { return ((Number) field(name).get(null)).intValue(); }
		catch (IllegalAccessException e) { throw new RuntimeException(e); }
	}

	/* Sets one of FightCanvas's private statics, as a saved game or a long round would */
	static void set(String name, int value) {
		try {
			Field f = field(name);
			if (f.getType() == byte.class) f.setByte(null, (byte) value);
			else if (f.getType() == long.class) f.setLong(null, value);
			else f.setInt(null, value);
		}
		catch (IllegalAccessException e) { throw new RuntimeException(e); }
	}

	private static Field field(String name) {
		try {
			Field f = FightCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}
		catch (NoSuchFieldException e) { throw new RuntimeException(e); }
	}

	/* Counts the dark pixels of the back buffer between two rows */
	static int darkPixels(int fromY, int toY) {
		int[] rgb = new int[176 * (toY - fromY)];
		Image buffer = FightCanvas.backBuffer;
		buffer.getRGB(rgb, 0, 176, 0, fromY, 176, toY - fromY);
		int dark = 0;
		for (int p : rgb) if (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff) < 200) dark++;
		return dark;
	}
}
