package game;

import static game.Device.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The main menu, records, options, info and exit, each reached by keys from the main menu. */
public class MenuTest {
	/**
	 * Set by each test; stop ends the MIDlet after every test, whether it passed or failed.
	 */
	Device d;

	@After
	public void stop() throws Exception {
		d.quit();
	}

	/** Up/down move and wrap; fire opens Play, Options, Info and Exit; the key code unlocks. */
	@Test
	public void mainMenu() throws Exception {
		d = Device.freshToMainMenu();
		assertEquals(0, d.i("cursor"));
		d.press(UP);
		assertEquals("up from the first row wraps", 3, d.i("cursor"));
		d.press(DOWN);
		assertEquals(0, d.i("cursor"));
		// These are the states that fire opens from rows 0 to 3 of the main menu. The right soft
		// key leads back from each to the main menu (3).
		int[] opens = { 4, 5, 6, 15 };
		for (int row = 0; row < 4; row++)
			d.choose(row).at(opens[row]).press(SOFT_RIGHT).at(3);
		assertEquals(0, d.i("unlockCodeEntered"));
		// The fifth key, 4, breaks the code. The full code typed after it still unlocks, so the
		// count starts again from the next key.
		d.press('2', '4', '3', '2', '4', '8');
		assertEquals("a wrong key restarts the code", 0, d.i("unlockCodeEntered"));
		d.press('2', '4', '3', '2', '8');
		assertEquals("2-4-3-2-8 unlocks every track", 1, d.i("unlockCodeEntered"));
	}

	/** Records (7): the three names of each track from raceRecordNames and of each cup from cupRecordNames. */
	@Test
	public void records() throws Exception {
		// Play (4) comes first; row 2 of its menu opens the records (7).
		d = Device.freshToMainMenu().choose(0).at(4).choose(2).at(7);
		char[] grid = (char[]) d.get("raceRecordNames"), gridB = (char[]) d.get("cupRecordNames");
		assertNames(grid, 0);
		d.press(DOWN);
		// Track 1's names start at 9, because each track takes three names of three glyphs (3 x 3
		// = 9).
		assertNames(grid, 9);
		d.press(UP, UP);
		assertEquals("up from track 0 wraps to cup D (bonus stage still locked)", 15, d.i("cursor"));
		// Cup D is the fourth group, so its names start at 3 x 9 = 27 in cupRecordNames.
		assertNames(gridB, 27);
		d.press(SOFT_RIGHT).at(4);
	}

	/**
	 * Row 0 of stringTable is left aside. Rows 1 to 3 hold the three names, glyph c of name row at
	 * names[from + row * 3 + c]; for track 1 that is 9 to 17.
	 */
	void assertNames(char[] names, int from) {
		char[][] shown = (char[][]) d.get("stringTable");
		for (int row = 0; row < 3; row++)
			for (int c = 0; c < 3; c++)
				assertEquals(names[from + row * 3 + c], shown[row + 1][c]);
	}

	/** Options (5): language (17) reloads the texts and is saved; sound (20) is saved. */
	@Test
	public void options() throws Exception {
		d = Device.freshToMainMenu().choose(1).at(5).choose(0).at(17);
		// Kept so that a language choice can be shown, by identity, to load a new table.
		Object texts = d.get("charTable");
		d.press(DOWN, DOWN);
		assertEquals(2, d.i("cursor"));
		d.press(UP, UP, UP);
		assertEquals("up from 0 wraps to the fifth language", 4, d.i("cursor"));
		d.press(FIRE).at(5);
		assertEquals(4, d.i("languageChoice"));
		assertEquals(4, d.i("loadedLanguage"));
		assertNotSame("texts reloaded", texts, d.get("charTable"));
		// Byte 6 of the saved record holds the language and byte 5 the sound setting.
		assertEquals(4, savedRecord()[6]);
		// Back on the sound question (20) turns the sound off; fire turns it on. Both return to
		// Options (5).
		d.choose(1).at(20).press(SOFT_RIGHT).at(5);
		assertEquals(0, d.i("soundSetting"));
		assertEquals(0, savedRecord()[5]);
		d.choose(1).at(20).press(FIRE).at(5);
		assertEquals(1, d.i("soundSetting"));
		assertEquals(1, savedRecord()[5]);
		d.press(SOFT_RIGHT).at(3);
	}

	/** Sound off (back) at the start's question: the title screen plays no track. */
	@Test
	public void soundOffPlaysNoTrack() throws Exception {
		// With the store wiped, the start asks the language (17) and then the sound (21)
		// questions.
		wipe();
		d = start();
		d.at(17).press(FIRE);
		d.at(21).press(SOFT_RIGHT);
		d.at(2);
		assertEquals(0, d.i("soundSetting"));
		// -1 means that no track is playing.
		assertEquals(-1, d.i("playingTrack"));
	}

	/** Info (6): help, controls (two pages) and about (version 1.2.3), each back to 6. */
	@Test
	public void info() throws Exception {
		d = Device.freshToMainMenu().choose(2).at(6).choose(0).at(26);
		assertEquals(65575, d.i("messageId"));
		d.press(FIRE).at(6).choose(1).at(26);
		assertEquals(65557, d.i("messageId"));
		// This is where the second page starts, so it is above 0 only when the text runs past one
		// page.
		int next = d.i("titleNextPageStart");
		assertTrue("the controls run past a page", next > 0);
		d.press(FIRE);
		assertEquals("fire turns the page", 26, d.i("nextState"));
		assertEquals(next, d.i("titlePageStart"));
		d.press(FIRE).at(6).choose(2).at(26);
		assertEquals(65583, d.i("messageId"));
		assertArrayEquals("1.2.3 in glyph codes", new char[] { 7, 5, 8, 5, 9 }, ((char[][]) d.get("stringTable"))[0]);
		d.press(FIRE).at(6).press(SOFT_RIGHT).at(3);
	}

	/** Exit: back on the question returns; fire ends the MIDlet through state 27. */
	@Test
	public void exit() throws Exception {
		d = Device.freshToMainMenu().choose(3).at(15);
		assertEquals(65593, d.i("messageId"));
		d.press(SOFT_RIGHT).at(3).choose(3).at(15).press(FIRE);
		// currentState is read only after the exit has finished.
		d.awaitExit();
		assertEquals(27, d.i("currentState"));
		assertEquals(0, d.appState());
	}
}
