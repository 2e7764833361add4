package game;

import static org.junit.Assert.assertTrue;

/**
 * Race helpers over a Device: reaching a race by keys, waits on the race fields (the race is state 0,
 * which Device.at does not wait for), the car record (carRecord) and a steering driver.
 */
class Race {
	/**
	 * Word indexes into carRecord. Words 4, 6, 7 and 13 are used by number.
	 */
	static final int LATERAL = 2, HEIGHT = 3, DISTANCE = 5, SPEED = 9, STEER = 12, FLAGS = 15,
			HIT = 16;

	final Device d;
	/**
	 * These are the race keys held now, 0 for none; swap keeps them in step with the device.
	 */
	int steering, throttle;

	Race(Device d) {
		this.d = d;
	}

	/** Fresh start, Play, single race, car A, track 0, the first-race intro (26), until loaded. */
	static Race toTrack0() throws Exception {
		Device d = Device.freshToMainMenu();
		d.press(Device.FIRE).at(4).press(Device.FIRE).at(25).press(Device.FIRE).at(24).press(Device.FIRE);
		d.at(26).press(Device.FIRE);
		return new Race(d).loaded();
	}

	/** Lets go of the race keys and ends the MIDlet through the game's own exit. */
	void exit() throws Exception {
		keys(0, 0);
		d.quit();
	}

	/** Holds a key until the condition holds: race frames read keys held, not buffered presses. */
	void hold(int key, String what, Check check) {
		d.hold(key);
		until(what, check);
		d.release(key);
	}

	/** Quick presses for a menu that is taking keys: menus buffer presses, one a frame. */
	Race tap(int... keys) {
		for (int k : keys) {
			// 0 stands for no key, so a caller can leave a press out, as in track > 0 ? DOWN : 0.
			if (k == 0)
				continue;
			d.hold(k);
			// Each key is held 30 ms and released 30 ms, so each press falls into its own frame.
			Device.pause(30);
			d.release(k);
			Device.pause(30);
		}
		return this;
	}

	/** Pauses the race with the right soft key: the pause menu (22). */
	void pause() {
		// Steering and pedal are let go first, so that they are not held on through the pause
		// menu.
		keys(0, 0);
		hold(Device.SOFT_RIGHT, "pause menu", () -> d.i("currentState") == 22);
		d.at(22);
	}

	/** Picks row 0 (resume) of the pause menu and waits for the race to run again. */
	void resume() {
		tap(Device.FIRE);
		until("resumed", () -> d.i("currentState") == 0);
	}

	/** Holds accelerate from tick -2 to 1, so that it is newly pressed on tick -1 or 0: turbo start. */
	Race turbo() {
		tick(-2);
		// The hold starts after frame -2 has ended, so frame -1 is the first to see UP as newly
		// pressed.
		hold(Device.UP, "green light", () -> tick() >= 1);
		return this;
	}

	/**
	 * In the pause menu during the countdown, puts the car and the camera 1000 units into block
	 * finishSegment - 2 (the car stands still until the green light), so that the finish line is two
	 * blocks ahead; then resumes.
	 */
	Race nearFinish() {
		pause();
		// The block number goes in the upper 16 bits. With finishSegment 10: (8 << 16) + 1000 =
		// 525288.
		int at = (d.i("finishSegment") - 2 << 16) + 1000;
		// Word 4 takes the place within a two-block span: 525288 % 131072 = 1000.
		setCar(4, at % (2 << 16));
		setCar(DISTANCE, at);
		// The camera follows 768 units behind the car.
		d.set("cameraTrackPosition", at - 768);
		resume();
		return this;
	}

	/** Drives on until the race is over (finished flag 0x20000), then lets the keys go. */
	Race finish() {
		driveUntil("the finish", () -> flag(0x20000));
		keys(0, 0);
		return this;
	}

	/** Fire after the end of the race, held until the race leaves for the result state given. */
	void leave(int next) {
		// Fire is held, because the race reads keys held, not presses.
		hold(Device.FIRE, "result " + next, () -> d.i("currentState") != 0);
		d.at(next);
	}

	/** Waits until advanceLoad has reported 100 (raceStage 1) in state 0. */
	Race loaded() {
		until("race loaded", () -> d.i("currentState") == 0 && d.i("raceStage") == 1);
		return this;
	}

	Race tick(int t) {
		until("tick " + t, () -> d.i("elapsedTicks") >= t);
		return this;
	}

	int tick() {
		return d.i("elapsedTicks");
	}

	int car(int word) {
		return d.i("carRecord", word);
	}

	void setCar(int word, int value) {
		d.setElement("carRecord", word, value);
	}

	boolean flag(int bit) {
		return (car(FLAGS) & bit) != 0;
	}

	int clock() {
		return d.i("counters", 2);
	}

	/** Holds the steering key (LEFT, RIGHT or 0) and the pedal (UP, DOWN or 0), releasing others. */
	void keys(int steer, int pedal) {
		steering = swap(steering, steer);
		throttle = swap(throttle, pedal);
	}

	/** Releases the key held (or 0) and holds the one wanted (or 0) instead, if they differ. */
	int swap(int held, int wanted) {
		if (held != wanted) {
			if (held != 0)
				d.release(held);
			if (wanted != 0)
				d.hold(wanted);
		}
		return wanted;
	}

	/** Accelerates and steers toward the road's middle until the condition holds or the race ends. */
	void driveUntil(String what, Check check) {
		// Two minutes at most. The assert also fails as soon as the race leaves state 0.
		long end = System.currentTimeMillis() + 120000;
		while (!check.ok()) {
			assertTrue(what + "; race left at state " + d.i("currentState"), d.i("currentState") == 0
					&& System.currentTimeMillis() < end);
			int x = car(LATERAL);
			// Once the car is more than 2500 off the middle it steers back; otherwise it goes
			// straight.
			keys(x > 2500 ? Device.LEFT : x < -2500 ? Device.RIGHT : 0, Device.UP);
			Device.pause(10);
		}
	}

	/**
	 * Finds an object of the type in the zone ahead, at least min units ahead of the car and clear of
	 * the road edges (which slow the car); -1 if none.
	 * Objects are (track position, type << 16 | lateral << 24) pairs; objectState MAX_VALUE is empty.
	 */
	int ahead(int type, int min) {
		// There are 18 object slots, slot k at objects[2k] and objects[2k + 1].
		for (int k = 0; k < 18; k++)
			if (d.i("objectState", k) != Integer.MAX_VALUE && (d.i("objects", 2 * k + 1) >> 16 & 0xff) == type
					&& toward(d.i("objects", 2 * k)) > min && toward(d.i("objects", 2 * k)) < 3 << 16
					&& Math.abs(d.i("objects", 2 * k + 1) >> 24 << 8) <= 12000)
				return 2 * k;
		return -1;
	}

	/** Track units from the car to a position ahead; the car's distance grows past the lap seam. */
	int toward(int position) {
		// floorMod keeps the result in 0 to trackLength - 1 once the car has passed a lap. For
		// example, length 1000, position 100 and distance 1900 give 200.
		return Math.floorMod(position - car(DISTANCE), d.i("trackLength"));
	}

	/**
	 * Drives until an object of the type lies ahead, then in the pause menu puts the car (and the
	 * camera that follows it) gap units before it, on its line, on the road heading straight, and
	 * resumes.
	 */
	int placeBefore(int type, int gap) {
		int o = place(type, gap);
		resume();
		return o;
	}

	/** As placeBefore, but stays in the pause menu, where the test may set more of the car. */
	int place(int type, int gap) {
		// A one-element array, so that the lambda can hand the slot found back out.
		int[] found = new int[1];
		// 12000 units ahead leaves room to place the car before the object.
		driveUntil("an object of type " + type + " ahead", () -> (found[0] = ahead(type, 12000)) >= 0);
		pause();
		int o = found[0];
		// Adding to the car's own distance keeps its lap count, so at runs past the seam as
		// DISTANCE does.
		int at = car(DISTANCE) + toward(d.i("objects", o)) - gap;
		setCar(LATERAL, d.i("objects", o + 1) >> 24 << 8);
		setCar(4, at % (2 << 16));
		setCar(DISTANCE, at);
		// Height, words 6 and 7, steering and word 13 are cleared, so the car runs level and
		// straight.
		for (int w : new int[] { HEIGHT, 6, 7, 12, 13 })
			setCar(w, 0);
		setCar(FLAGS, car(FLAGS) & ~0x10);
		// floorMod keeps the camera position at 0 or more when the car is within 768 units of the
		// seam.
		d.set("cameraTrackPosition", Math.floorMod(at - 768, d.i("trackLength")));
		return o;
	}

	/** Waits until the car has run into the object (word 16 holds the last object hit). */
	void hits(int object) {
		until("object " + object + " hit", () -> car(HIT) == object);
	}

	/** Lifts the car (in the pause menu) 20000 above the road, flagged airborne. */
	void lift() {
		setCar(HEIGHT, 20000);
		setCar(FLAGS, car(FLAGS) | 0x10);
	}

	interface Check {
		boolean ok();
	}

	/**
	 * Waits, frame by frame, until the condition holds. It is tested just after a frame ends (the
	 * frame count moves on last), so the fields it reads come from one whole frame.
	 */
	void until(String what, Check check) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			frame();
			if (check.ok())
				return;
			assertTrue(what + "; at state " + d.i("currentState"), System.currentTimeMillis() < end);
		}
	}

	/** Waits for the end of the next frame, or half a second while no frames run (hidden canvas). */
	void frame() {
		int n = d.i("frameCount");
		long end = System.currentTimeMillis() + 500;
		// The frame count is polled every 2 ms.
		while (d.i("frameCount") == n && System.currentTimeMillis() < end)
			Device.pause(2);
	}
}
