package game;

import static game.Device.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Single race, championship and continue: from the main menu by keys to the race (state 0). */
public class PlayTest {
	Device d;

	@After
	public void stop() throws Exception {
		d.quit();
	}

	/** Play, single race, car B, track 2; the intro text shows before the first race only. */
	@Test
	public void singleRace() throws Exception {
		// Back from car select (25) returns to Play (4), and fire opens car select again.
		d = Device.freshToMainMenu().press(FIRE).at(4).press(FIRE).at(25);
		d.press(SOFT_RIGHT).at(4).press(FIRE).at(25);
		// Starting from car 0, left lands on car 1, the last of the two.
		d.press(LEFT);
		assertEquals(1, d.i("cursor"));
		d.press(LEFT);
		assertEquals("two cars: left wraps", 0, d.i("cursor"));
		d.press(RIGHT, FIRE).at(24);
		assertEquals("car B", 1, d.i("savedCarChoice"));
		// Down and fire pick track 1. As the first race, it opens the intro (26) on its way to the
		// race.
		d.press(SOFT_RIGHT).at(4).press(FIRE).at(25).press(FIRE).at(24).press(DOWN, FIRE).at(26);
		assertEquals(65575, d.i("messageId"));
		d.press(FIRE).until("currentState", 0);
		assertEquals(1, d.i("trackIndex"));
		// Byte 7 of the saved record marks the intro as seen.
		assertEquals("intro seen, saved", 1, savedRecord()[7]);
		d.quit();
		// After a restart on the same store, the saved flag keeps the intro (26) out of the way.
		d = start().toMainMenu().press(FIRE).at(4).press(FIRE).at(25).press(FIRE).at(24).press(FIRE);
		d.until("currentState", 0);
		assertEquals("no intro the second time: straight from 24", 24, d.i("prevState"));
	}

	/** Track select (24): tracks above the reached group are locked until the main menu code. */
	@Test
	public void lockedTracks() throws Exception {
		d = Device.freshToMainMenu().press(FIRE).at(4).press(FIRE).at(25).press(FIRE).at(24);
		d.press(UP);
		// Up from the first track wraps to the last, index 11.
		assertEquals("12 tracks listed", 11, d.i("cursor"));
		d.press(FIRE, DOWN);
		// The fire on locked track 11 leaves the screen at 24, and the down after it wraps the
		// cursor to 0.
		assertEquals("fire on a locked track is taken but starts nothing", 0, d.i("cursor"));
		assertEquals(24, d.i("nextState"));
		// The code is typed in the main menu (3).
		d.press(SOFT_RIGHT).at(4).press(SOFT_RIGHT).at(3).press('2', '4', '3', '2', '8');
		d.choose(0).at(4).press(FIRE).at(25).press(FIRE).at(24).press(UP);
		// Once unlocked, the list grows to 13, so up from 0 now wraps to 12.
		assertEquals("the bonus stage is listed", 12, d.i("cursor"));
		d.press(FIRE).at(26);
		assertEquals(12, d.i("trackIndex"));
	}

	/** Championship: car, code entry (10), stage screen (23), intro, race; the code is saved. */
	@Test
	public void championship() throws Exception {
		d = Device.freshToMainMenu().press(FIRE).at(4).choose(1).at(25).press(FIRE).at(10);
		d.press(SOFT_RIGHT).at(4).choose(1).at(25).press(FIRE).at(10);
		d.press('2', '2', '3', RIGHT, UP, UP, DOWN, LEFT, DOWN);
		char[] code = { 17, 20, 15 };
		assertArrayEquals("B E 9 in glyph codes", code, (char[]) d.get("inputText"));
		d.press(FIRE).at(23);
		assertArrayEquals(code, (char[]) d.get("championshipName"));
		assertEquals(0, d.i("nameEntryPending"));
		byte[] saved = savedRecord();
		// Bytes 13 to 15 of the saved record hold the championship name, and byte 374 stays 0.
		assertArrayEquals(new byte[] { 17, 20, 15, 0 }, new byte[] { saved[13], saved[14], saved[15], saved[374] });
		d.press(FIRE).at(26).press(FIRE).until("currentState", 0);
		assertEquals(1, d.i("playMode"));
		assertEquals(0, d.i("trackIndex"));
	}

	/** With a championship under way, Play - Championship offers continue or a new one. */
	@Test
	public void continueOrNew() throws Exception {
		d = Device.freshToMainMenu().press(FIRE).at(4).choose(1).at(25).press(FIRE).at(10).press(FIRE).at(23);
		// With a championship saved, row 1 goes to 12. There, continue (row 0) goes back to the
		// stage screen (23), and new (row 1) asks first (13).
		d.press(SOFT_RIGHT).at(4).choose(1).at(12).choose(0).at(23);
		d.press(SOFT_RIGHT).at(4).choose(1).at(12).choose(1).at(13).press(SOFT_RIGHT).at(12);
		d.choose(1).at(13).press(FIRE).at(25);
		assertEquals("starts over", 1, d.i("nameEntryPending"));
		d.press(FIRE).at(10);
	}
}
