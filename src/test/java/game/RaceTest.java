package game;

import static game.Race.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** The race jobs as a user reaches them: keys to the canvas, results from the game's fields. */
public class RaceTest {
	Race r;
	Device d;

	@After
	public void stop() throws Exception {
		r.exit();
	}

	void track0() throws Exception {
		r = Race.toTrack0();
		d = r.d;
	}

	/** Main menu with the unlock code (2-4-3-2-8: every track open, '0' wins), Play, single, car A. */
	void unlockedTrackSelect() throws Exception {
		d = Device.freshToMainMenu();
		r = new Race(d);
		d.press('2', '4', '3', '2', '8');
		assertEquals(1, d.i("unlockCodeEntered"));
		// The code is typed before the main menu rows are used.
		d.press(Device.DOWN, Device.FIRE).at(4).press(Device.FIRE).at(25).press(Device.FIRE).at(24);
	}

	/** '0' ends the race at once (unlock code); fire leaves it for the state given. */
	void winAtOnce(int next) {
		r.tick(1);
		d.press('0');
		r.until("won at once", () -> r.flag(0x20000));
		r.leave(next);
	}

	/** The tick and the clock (in tenths) at the end of the next frame. */
	int[] clock() {
		// Both are read after the same whole frame, so they agree.
		r.frame();
		return new int[] { r.tick(), r.clock() };
	}

	/**
	 * Job 1: each of the 13 tracks loads (advanceLoad steps 0..5, then 100), the red lights come on
	 * with their beep from tick -24, the keys do nothing until the green light at 0 (which plays its
	 * own sound), and accelerate newly pressed on tick -1 or 0 starts in high gear at 3072.
	 */
	@Test
	public void everyTrackLoadsAndStarts() throws Exception {
		unlockedTrackSelect();
		for (int track = 0; track < 13; track++) {
			r.tap(track > 0 ? Device.DOWN : 0, Device.FIRE);
			// Only the first race of the run shows the intro.
			if (track == 0)
				d.at(26).press(Device.FIRE);
			r.loaded();
			assertEquals(track, d.i("trackIndex"));
			assertEquals("load steps 0..5 done", 6, d.i("loadStep"));
			// The track is loaded before the first red light at -24.
			assertTrue(r.tick() < -24);
			// These keys are held through the countdown to show that they change nothing.
			r.keys(Device.LEFT, Device.UP);
			d.hold(Device.FIRE);
			r.tick(-23);
			assertEquals("first red light's beep", 4, d.i("playingTrack"));
			r.tick(-4);
			r.keys(0, 0);
			// Everything is released by -4, so the UP that turbo holds from -2 counts as new.
			d.release(Device.FIRE);
			assertEquals("locked until green", 1, d.i("controlsLocked"));
			assertEquals(0, r.car(SPEED));
			assertEquals(0, r.car(STEER));
			assertEquals("low gear", 0, d.i("highGear"));
			r.turbo();
			assertEquals(0, d.i("controlsLocked"));
			assertEquals("green light sound", 3, d.i("playingTrack"));
			assertEquals("turbo start", 1, d.i("highGear"));
			assertTrue(r.car(SPEED) >= 3000);
			winAtOnce(11);
			// Fire in name entry (11) keeps the name as it stands and returns to track select
			// (24).
			r.tap(Device.FIRE);
			d.at(24);
		}
	}

	/**
	 * Job 2 on track 0 (its first block has walls right of -5120, so the car keeps left): steering
	 * turns the car and the scenery, low gear tops out near 1632, fire shifts up and the car goes
	 * faster, braking slows it, the road edge slows it, and the clock counts down a tenth a frame.
	 */
	@Test
	public void drivingMovesTheCar() throws Exception {
		track0();
		// Kept to show the scenery group changing once the car has gone on.
		int deco = d.i("decorationGroup");
		r.tick(1);
		r.keys(Device.LEFT, Device.UP);
		// -8000 lies well left of -5120, the side that is clear of the first block's walls.
		r.until("steered left", () -> r.car(LATERAL) < -8000);
		assertTrue(r.car(STEER) < 0);
		assertTrue("road offset moves with the car", d.i("sceneryScroll") > 0);
		r.keys(Device.RIGHT, Device.UP);
		r.until("steered right", () -> r.car(STEER) > 0);
		r.keys(0, Device.UP);
		r.until("straight", () -> r.car(STEER) == 0);
		int max = 0;
		// Ticks 20 to 27 are sampled, still in low gear since there was no turbo start.
		for (r.tick(20); r.tick() < 28;)
			max = Math.max(max, r.car(SPEED));
		assertTrue("low gear top speed " + max, max > 1500 && max < 1720);
		r.hold(Device.FIRE, "high gear", () -> d.i("highGear") == 1);
		r.until("faster than low gear", () -> r.car(SPEED) > 1800);
		r.keys(0, Device.DOWN);
		// 0x200 is the braking bit.
		r.until("braking", () -> r.flag(0x200));
		int speed = r.car(SPEED);
		r.tick(r.tick() + 3);
		assertTrue(r.car(SPEED) < speed);
		r.keys(Device.LEFT, Device.UP);
		// Flag bit 1 means the car is on the road edge.
		r.until("road edge", () -> r.flag(1));
		speed = r.car(SPEED);
		r.tick(r.tick() + 5);
		assertTrue("the edge slows the car", r.car(SPEED) < speed - 200);
		r.keys(0, 0);
		assertTrue("past the start line, racing on", r.car(DISTANCE) > d.i("trackLength") && !r.flag(0x20000));
		assertTrue("roadside scenery moved on", d.i("decorationGroup") != deco);
		int[] clock = clock();
		// 390 tenths less one for each tick since 0: tick 300 leaves 90.
		assertEquals("a tenth a frame from 39.0 s", 390 - clock[0], clock[1]);
	}

	/**
	 * Job 3 on track 0 from a turbo start: the start line's band is on screen; put before a ramp,
	 * a wall and water, the car jumps, is knocked aside at half speed, and is held to 592; the
	 * objects are drawn far to near (in the walls' odd block, the next block first); the checkpoint
	 * banner adds its bonus; the finish ends the race with the time and the ranking.
	 */
	@Test
	public void objectsActAndTheFinishEndsTheRace() throws Exception {
		track0();
		// Still in the countdown, with the start line on screen.
		r.tick(-30);
		assertTrue("start band rows", d.i("startLineTop") < d.i("startLineEnd"));
		r.turbo();
		r.placeBefore(101, 6000);
		r.until("jump", () -> r.flag(0x10));
		assertTrue(r.car(HEIGHT) > 0);
		int wall = r.place(102, 1000);
		int speed = r.car(SPEED);
		int x = r.car(LATERAL);
		r.resume();
		r.hits(wall);
		// 10240 to either side, with 1500 allowed for steering.
		assertEquals("knocked aside, turning", 10240, Math.abs(r.car(LATERAL) - x), 1500);
		assertEquals("half speed", speed / 2, r.car(SPEED), 150);
		int[] first = new int[1];
		r.driveUntil("an odd block, objects in both zones", () -> {
			r.frame();
			// An odd block of cameraZ, with slots 0 and 9 both filled, puts an object in each zone
			// of nine.
			boolean both = (d.i("cameraZ") >> 16) % 2 == 1 && d.i("objectState", 0) != Integer.MAX_VALUE
					&& d.i("objectState", 9) != Integer.MAX_VALUE;
			first[0] = both ? d.i("drawOrder", d.i("drawCount") - 1) : 0;
			return both;
		});
		assertTrue("far to near: the zone ahead (slots 0 to 8) is drawn first", first[0] < 18);
		int bonus = d.i("checkpoints", 1);
		int[] before = clock();
		// A rise in the clock marks the checkpoint's bonus.
		r.driveUntil("checkpoint", () -> r.clock() > before[1]);
		int[] after = clock();
		// The bonus less a tenth for each frame between. For example, bonus 15 and 4 frames give
		// 146.
		assertEquals(bonus * 10 - (after[0] - before[0]), after[1] - before[1]);
		r.placeBefore(103, 3000);
		// 0x20 is the water bit. The check allows 700 for the frames before the speed is held to
		// 592.
		r.until("water", () -> r.flag(0x20));
		assertTrue(r.car(SPEED) < 700);
		r.driveUntil("finish line ahead", () -> r.ahead(100, 0) >= 0);
		r.until("finish band", () -> d.i("startLineTop") < d.i("startLineEnd"));
		r.finish();
		assertEquals(r.tick() - 20, d.i("raceTimes", 0), 2);
		assertEquals("first place", 1, d.i("newRecord"));
		assertEquals(0, d.i("recordRank"));
	}

	/**
	 * Job 4, single race: a new top-three time goes to name entry (11), the name typed there and the
	 * time go into the saved records, and the game returns to track select (24). Championship (with
	 * the unlock code's '0'): the first runs of a group return to the stage screen (23), the third
	 * shows the championship record (8) and the stage cleared (9, next group open); clearing the last
	 * group (reached by setting the group) wins the championship (14).
	 */
	@Test
	public void resultsLeadOn() throws Exception {
		unlockedTrackSelect();
		r.tap(Device.FIRE);
		d.at(26).press(Device.FIRE);
		r.loaded().nearFinish().turbo().finish();
		int time = d.i("raceTimes", 0);
		r.leave(11);
		r.tap(Device.DOWN, Device.RIGHT, Device.DOWN, Device.DOWN, Device.FIRE);
		d.at(24);
		byte[] saved = Device.savedRecord();
		assertEquals(time, GameScreen.bytesToInt(saved, 16));
		// Record 0 of track 0 takes bytes 16 to 19 and its name bytes 220 to 222.
		assertEquals("name BCA", "17 18 16", saved[220] + " " + saved[221] + " " + saved[222]);
		d.press(Device.SOFT_RIGHT).at(4).press(Device.DOWN, Device.FIRE).at(25).press(Device.FIRE).at(10);
		d.press(Device.FIRE).at(23);
		for (int run = 0; run < 4; run++) {
			if (run == 3) {
				// Group 3, third run: the win ends the championship.
				d.set("championshipCup", 3);
				d.set("championshipRace", 2);
			}
			r.tap(Device.FIRE);
			r.loaded();
			// The track is group x 3 + run, so group 3's third run is 3 x 3 + 2 = 11.
			assertEquals(run < 3 ? run : 11, d.i("trackIndex"));
			// The first two runs of a group return to the stage screen (23), and the third to the
			// record (8).
			winAtOnce(run < 2 ? 23 : 8);
			if (run == 2) {
				d.press(Device.FIRE).at(9);
				assertEquals("group B open", 1, d.i("highestUnlockedCup"));
				d.press(Device.FIRE).at(23);
				assertEquals(1, d.i("championshipCup"));
			}
		}
		d.press(Device.FIRE).at(14);
	}

	/**
	 * Job 5 with the clock set to half a second: when it runs out the car coasts to a stop, the
	 * time-over screen (26) shows and fire returns to track select (24); in the championship to 23.
	 */
	@Test
	public void timeOverEndsTheRace() throws Exception {
		track0();
		timeOver(24);
		d.press(Device.SOFT_RIGHT).at(4).press(Device.DOWN, Device.FIRE).at(25).press(Device.FIRE).at(10);
		d.press(Device.FIRE).at(23).press(Device.FIRE);
		r.loaded();
		timeOver(23);
	}

	void timeOver(int next) {
		r.tick(1);
		r.keys(0, Device.UP);
		r.tick(20);
		r.pause();
		// 5 tenths is half a second.
		d.setElement("counters", 2, 5);
		r.resume();
		r.until("time over", () -> r.flag(0x20000));
		assertEquals(1, d.i("counters", 0));
		int speed = r.car(SPEED);
		r.until("stopped", () -> r.car(SPEED) == 0);
		// The car was still moving when the time ran out, so it reached 0 by coasting.
		assertTrue(speed > 0 && r.flag(0x20000));
		d.at(26);
		assertEquals("time over text", 65589, d.i("messageId"));
		r.keys(0, 0);
		d.press(Device.FIRE).at(next);
	}

	/**
	 * Job 6, the pause menu (22) from the right soft key: resume goes on with the same race; restart
	 * loads the track again and races from a standing start in low gear (after a turbo start); main
	 * menu asks (15; the right soft key says no) and goes to the main menu (3); exit asks and ends
	 * the MIDlet.
	 */
	@Test
	public void pauseMenuResumesRestartsAndLeaves() throws Exception {
		track0();
		r.turbo().keys(0, Device.UP);
		r.tick(10);
		r.pause();
		int tick = r.tick();
		int distance = r.car(DISTANCE);
		// Half a second without a tick shows that the pause menu stops the race frames.
		Device.pause(500);
		assertEquals("no race frames in the pause menu", tick, r.tick());
		r.resume();
		r.tick(tick + 5);
		assertTrue("same race on", r.car(DISTANCE) > distance);
		r.pause();
		// Row 1 of the pause menu restarts the track.
		d.press(Device.DOWN, Device.FIRE);
		r.loaded();
		assertEquals(0, d.i("trackIndex"));
		assertTrue("the countdown again", r.tick() < -24);
		r.tick(-2);
		assertEquals("a standing start in low gear", 0, d.i("highGear") + r.car(SPEED));
		r.tick(5);
		r.keys(0, 0);
		r.pause();
		// Row 2 asks first (15). Back returns to the pause menu (22).
		d.press(Device.DOWN, Device.DOWN, Device.FIRE).at(15).press(Device.SOFT_RIGHT).at(22);
		d.press(Device.DOWN, Device.DOWN, Device.FIRE).at(15).press(Device.FIRE).at(3);
		d.press(Device.FIRE).at(4).press(Device.FIRE).at(25).press(Device.FIRE).at(24).press(Device.FIRE);
		r.loaded().tick(1);
		r.pause();
		// Up from row 0 wraps to the last row, exit.
		d.press(Device.UP, Device.FIRE).at(15).press(Device.FIRE);
		d.awaitExit();
		assertEquals(0, d.appState());
	}

	/**
	 * Job 7: the canvas hidden during a race (another screen made current, as a call does) drops
	 * its sprites and sounds; shown again, it reloads them and stands in the pause menu, from which
	 * the same race resumes.
	 */
	@Test
	public void interruptionPausesTheRace() throws Exception {
		track0();
		r.tick(1);
		r.keys(0, Device.UP);
		r.tick(10);
		r.keys(0, 0);
		Display display = Display.getDisplay(d.midlet);
		// Any other screen made current hides the canvas, as a call would.
		display.setCurrent(new Form("call"));
		// 4 parts are left loaded once the sprites and sounds are dropped, and all 7 once they are
		// back.
		r.until("hidden", () -> d.i("loadedParts") == 4);
		assertNull("sprites dropped", ((Object[]) d.get("slotImages"))[d.i("sheetSlots", 12)]);
		assertNull("sounds dropped", ((Object[]) d.get("streams"))[1]);
		int tick = r.tick();
		// Shown again, the canvas stands in the pause menu (22), not in the race.
		display.setCurrent((Displayable) d.screen);
		d.at(22);
		assertEquals("sprites, sounds and texts loaded", 7, d.i("loadedParts"));
		assertNotNull("HUD sheet", ((Object[]) d.get("slotImages"))[d.i("sheetSlots", 12)]);
		assertEquals("race sounds", 1, d.i("currentSound"));
		for (int k = 1; k < 5; k++)
			assertNotNull(((Object[]) d.get("streams"))[k]);
		r.resume();
		r.tick(tick + 5);
		assertEquals(0, d.i("trackIndex"));
		assertTrue(r.car(SPEED) > 0);
	}
}
