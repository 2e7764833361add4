package game;

import static game.Race.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the race rests on, on track 0: the car is put just before an object, or the clock or
 * the records are set, through the fields in the pause menu; then the game's own frames run.
 */
public class RaceRulesTest {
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

	/**
	 * Ramps launch from the ground only, adding 384 to the speed below the gear's cap (1536 in low
	 * gear); water under a car in the air leaves its speed alone; walls knock the car to the side it
	 * is on, and only on the ground. (Track 0 has water just after its first ramp; the clock is set
	 * to 99 s, as the teleports skip its checkpoint.)
	 */
	@Test
	public void objectHitsDependOnGroundSideAndGear() throws Exception {
		track0();
		// Past the green light, so that place can drive the car up to the ramp.
		r.tick(1);
		r.place(101, 1000);
		// 990 tenths is 99 s.
		d.setElement("counters", 2, 990);
		r.setCar(SPEED, 1000);
		// The pause menu runs no race frames, so the ticks after this all count frames after the
		// resume.
		int paused = r.tick();
		r.resume();
		r.until("jump", () -> r.flag(0x10));
		// 1000 + 384 = 1384.
		assertEquals("ramp below the cap", 1384, r.car(SPEED));
		// For example, two frames after the pause give 6400 - 2 x 1536 = 3328.
		assertEquals("launched at 6400, less gravity", 6400 - 1536 * (r.tick() - paused), r.car(7));
		int water = r.ahead(103, 0);
		// Once the car is past the water, the distance to it wraps to nearly the whole track,
		// above 1 << 20.
		r.until("over the water", () -> r.toward(d.i("objects", water)) > 1 << 20);
		assertEquals("not slowed in the air", 1384, r.car(SPEED));
		int wall = r.place(102, 1000);
		// The car sits 2000 right of the wall's line, so the knock goes right.
		int x = r.car(LATERAL) + 2000;
		r.setCar(LATERAL, x);
		r.resume();
		r.hits(wall);
		assertTrue("knocked right", r.flag(0x80000));
		assertEquals("turning as it is knocked", x + 10240, r.car(LATERAL), 1500);
		int high = r.place(102, 1000);
		r.lift();
		x = r.car(LATERAL);
		r.resume();
		r.hits(high);
		assertEquals("not knocked in the air", x, r.car(LATERAL), 600);
		r.place(101, 1000);
		// 1600 is above low gear's cap of 1536, so the ramp adds nothing.
		r.setCar(SPEED, 1600);
		r.resume();
		r.until("jump", () -> r.flag(0x10));
		assertEquals("no gain at the cap", 1600, r.car(SPEED));
		int ramp = r.place(101, 1000);
		r.lift();
		r.resume();
		r.hits(ramp);
		// Word 7 below 0 means the car is still falling, with no second launch.
		assertTrue("no second launch in the air", r.car(7) < 0);
	}

	/**
	 * A checkpoint reached while the car coasts after the clock ran out adds its bonus (tenths =
	 * seconds x 10), clears the time-over flag and the race goes on; its bonus is then spent.
	 */
	@Test
	public void checkpointRevivesACoastingCar() throws Exception {
		track0();
		r.turbo();
		// Placed 6000 units before the checkpoint, so that the clock, set to 0, runs out before
		// the car gets there.
		r.place(105, 6000);
		d.setElement("counters", 2, 0);
		int bonus = d.i("checkpoints", 1);
		r.resume();
		r.until("time over", () -> r.flag(0x20000));
		r.until("checkpoint", () -> !r.flag(0x20000));
		assertEquals(0, d.i("counters", 0));
		// For example, a bonus of 20 puts the clock at 200 tenths.
		assertEquals(bonus * 10, r.clock());
		assertEquals("bonus shown", bonus, d.i("checkpointBonusTime"));
		assertEquals("bonus spent", 0, d.i("checkpoints", 1));
		r.tick(r.tick() + 10);
		assertTrue("racing on", r.clock() < bonus * 10 - 5 && r.car(SPEED) > 0);
	}

	/**
	 * Single races rank the finish time against the track's three records: beating only the second
	 * goes to name entry for place 2 and saves it; beating none goes back to track select. In the
	 * championship the third run ranks the sum of the group's times against its records (8), a sum
	 * beating none goes straight on to the stage cleared (9).
	 */
	@Test
	public void finishRanksAgainstTheRecords() throws Exception {
		track0();
		r.nearFinish();
		// A best time of 1 cannot be beaten, so this finish can place second at best.
		d.setElement("bestTimes", 0, 1);
		r.turbo().finish();
		assertEquals(1, d.i("newRecord"));
		assertEquals("second place", 1, d.i("recordRank"));
		int time = d.i("raceTimes", 0);
		r.leave(11);
		d.press(Device.FIRE).at(24);
		assertEquals(time, d.i("bestTimes", 1));
		// Records are 4-byte ints, record 0 of track 0 at 16 and record 1 at 20.
		assertEquals(time, GameScreen.bytesToInt(Device.savedRecord(), 20));
		r.tap(Device.FIRE);
		r.loaded().nearFinish();
		for (int n = 0; n < 3; n++)
			d.setElement("bestTimes", n, 1);
		r.turbo().finish();
		assertEquals("no place", 0, d.i("newRecord"));
		r.leave(24);
		d.press(Device.SOFT_RIGHT).at(4).press(Device.DOWN, Device.FIRE).at(25).press(Device.FIRE).at(10);
		d.press(Device.FIRE).at(23);
		for (int group = 0; group < 2; group++) {
			// Setting championshipRace to 2 makes this run the group's third, so its finish ranks
			// the sum.
			d.set("championshipRace", 2);
			for (int n = 0; n < 3; n++)
				d.setElement("cupBestTimes", group * 3 + n, n == 0 || group == 1 ? 1 : 99999);
			r.tap(Device.FIRE);
			r.loaded().nearFinish().turbo().finish();
			int sum = d.i("raceTimes", 0) + d.i("raceTimes", 1) + d.i("raceTimes", 2);
			assertEquals(1 - group, d.i("newRecord"));
			if (group == 0) {
				assertEquals(1, d.i("recordRank"));
				assertEquals("sum of the group's times", sum, d.i("cupBestTimes", 1));
				r.leave(8);
				d.press(Device.FIRE);
			} else
				r.leave(9);
			d.at(9).press(Device.FIRE).at(23);
			assertEquals(group + 1, d.i("championshipCup"));
		}
	}

	/**
	 * High gear tops out near 3072: a ramp's 384 takes it above, and above 3072 it loses 48 a frame
	 * (in the air, with no acceleration, exactly that); shifted down to low gear, the car loses 48 a
	 * frame, unpowered, down to 1632.
	 */
	@Test
	public void gearsLimitTheSpeed() throws Exception {
		track0();
		r.turbo();
		r.keys(0, Device.UP);
		int max = 0;
		// The first 15 ticks after a turbo start give the top speed in high gear.
		while (r.tick() < 15) {
			r.frame();
			max = Math.max(max, r.car(SPEED));
		}
		assertTrue("high gear top " + max, max > 3000 && max <= 3072 + 80);
		r.place(101, 1000);
		r.setCar(SPEED, 3000);
		int paused = r.tick();
		r.resume();
		r.until("jump", () -> r.flag(0x10));
		// For example, 3 frames since the pause give 3384 - 144 = 3240.
		assertEquals("ramp's 384, then 48 a frame in the air", 3384 - 48 * (r.tick() - paused), r.car(SPEED));
		r.until("landed", () -> !r.flag(0x10));
		r.keys(0, Device.UP);
		// Fire is held until the gear changes down.
		r.hold(Device.FIRE, "low gear", () -> d.i("highGear") == 0);
		int speed = r.car(SPEED);
		int tick = r.tick();
		r.frame();
		r.frame();
		assertEquals("48 a frame in low gear", speed - 48 * (r.tick() - tick), r.car(SPEED));
		r.until("low gear top", () -> r.car(SPEED) <= 1632);
		r.tick(r.tick() + 10);
		assertEquals(1632, r.car(SPEED), 80);
	}
}
