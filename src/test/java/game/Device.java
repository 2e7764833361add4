package game;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator headless, from the build's classes, with a record-store
 * folder of its own (target/test-home), sends keys to the canvas through the device and reads the
 * game's fields. MicroEmulator loads the MIDlet through its own class loader, so fields are read by
 * name.
 */
public class Device {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

	public static final File HOME = new File("target/test-home");

	public MIDlet midlet;
	public Object screen;

	/** Starts the MIDlet on the saved progress that the record-store folder holds. */
	public static Device start() throws Exception {
		HOME.mkdirs();
		// MicroEmulator keeps its files, the record store among them, under user.home. Setting it
		// here puts them in HOME, where wipe deletes them.
		System.setProperty("user.home", HOME.getAbsolutePath());
		// The earlier MIDlet is remembered so that one still registered from a previous start is
		// not taken for the new one.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		// With "--rms file" records are kept in files, so saved progress lasts until the next
		// start().
		Headless.main(new String[] { "--rms", "file", "AR2.AR2_2" });
		Device device = new Device();
		long end = System.currentTimeMillis() + 20000;
		while (device.screen == null) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			Thread.sleep(50);
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != before && m.getClass().getName().equals("AR2.AR2_2")) {
				device.midlet = m;
				// The field is read by reflection because the canvas class comes from
				// MicroEmulator's class loader and cannot be cast here.
				device.screen = m.getClass().getField("gameCanvas").get(m);
			}
		}
		return device;
	}

	/** Starts from the defaults and goes to the main menu as a user does: English, sound on. */
	public static Device freshToMainMenu() throws Exception {
		wipe();
		return start().toMainMenu();
	}

	/** From the start: splash (1), language (17), sound question (21), title (2), main menu (3). */
	public Device toMainMenu() {
		await(1, 30000);
		at(17).press(FIRE);
		at(21).press(FIRE);
		at(2).press(FIRE);
		return at(3);
	}

	/** Waits until the MIDlet has ended and MicroEmulator has let it go. */
	public void awaitExit() {
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == midlet) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not end; app state " + appState());
			pause(20);
		}
	}

	/** The saved progress: record 1 of the record store S0, or null. */
	public static byte[] savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("S0", false);
		try {
			// Record ids start at 1. With false, openRecordStore throws on a missing store instead
			// of creating one.
			return store.getNumRecords() < 1 ? null : store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/** Deletes the saved progress, so that the next start begins from the defaults. */
	public static void wipe() {
		delete(new File(HOME, ".microemulator"));
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		file.delete();
	}

	public Object get(String name) {
		try {
			return field(name).get(screen);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public int i(String name) {
		return ((Number) get(name)).intValue();
	}

	public int i(String name, int index) {
		return ((Number) Array.get(get(name), index)).intValue();
	}

	public void set(String name, Object value) {
		try {
			Field f = field(name);
			if (f.getType() == byte.class)
				value = Byte.valueOf(((Number) value).byteValue());
			f.set(screen, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public void setElement(String name, int index, int value) {
		Object array = get(name);
		// Array.setInt does not narrow into a byte[] either.
		if (array instanceof byte[])
			Array.setByte(array, index, (byte) value);
		else
			Array.setInt(array, index, value);
	}

	private Field field(String name) throws NoSuchFieldException {
		return screen.getClass().getField(name);
	}

	/** The MIDlet's own state: 0 once it has been told to exit. */
	public int appState() {
		try {
			return ((Number) midlet.getClass().getField("state").get(midlet)).intValue();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until a menu state is shown and takes keys (the state's second frame has run). */
	public Device at(int state) {
		return await(state, 30000);
	}

	public Device await(int state, long millis) {
		long end = System.currentTimeMillis() + millis;
		// All three must hold: the state is current, no switch is pending, and its second frame
		// has run.
		while (!(i("currentState") == state && i("nextState") == state && i("stateStage") == 1)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("state " + state + " not reached; at " + i("currentState") + " -> "
						+ i("nextState") + ", stage " + i("stateStage") + ", app " + appState());
			pause(20);
		}
		// This gives the state one more frame before keys arrive.
		pause(100);
		return this;
	}

	/** Presses and releases a key, as a user does, and lets the game take it. */
	public Device press(int keycode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keycode);
		// The key is held for 150 ms, longer than one 100 ms game frame, so the game sees it down.
		pause(150);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keycode);
		pause(250);
		return this;
	}

	public Device press(int... keycodes) {
		for (int k : keycodes)
			press(k);
		return this;
	}

	/** Holds a key down until release(). */
	public void hold(int keycode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keycode);
	}

	public void release(int keycode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keycode);
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until a field of the screen holds a value, such as currentState 0 (the race). */
	public Device until(String name, int value) {
		long end = System.currentTimeMillis() + 30000;
		while (i(name) != value) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError(name + " is " + i(name) + ", not " + value);
			pause(20);
		}
		return this;
	}

	/**
	 * Ends the MIDlet through the game's own exit, if it still runs: app state 0, after which run
	 * calls destroyApp and notifyDestroyed. (Ending it through MicroEmulator's destroyApp instead,
	 * the game's own notifyDestroyed comes late and can end the next MIDlet started in this JVM.)
	 */
	public void quit() throws Exception {
		// state is a byte field, so it needs setByte.
		midlet.getClass().getField("state").setByte(midlet, (byte) 0);
		awaitExit();
	}

	/** In a menu, moves the cursor down to a row and presses fire there. */
	public Device choose(int row) {
		// After at most 20 presses, fire goes to whatever row the cursor is on, even if the wanted
		// row was never reached.
		for (int k = 0; k < 20 && i("cursor") != row; k++)
			press(DOWN);
		return press(FIRE);
	}
}
