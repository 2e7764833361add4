/*
 * Drives the game from a wiped store through its first screens by simulated key presses, checking
 * loaded parts, sound setting and title music on the way.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	Device d;

	@After
	public void stop() throws Exception {
		d.quit();
	}

	/** Loading, splash (1), language (17), sound question (21), title with music (2), main menu (3). */
	@Test
	public void startsAndReachesTheMainMenuByKeys() throws Exception {
		Device.wipe();
		d = Device.start();
		d.await(1, 30000);
		assertEquals("tracks, sprites and texts loaded", 7, d.i("loadedParts"));
		d.at(17).press(Device.FIRE);
		d.at(21).press(Device.FIRE);
		d.at(2);
		// FIRE on the sound question leaves sound on, read as 1.
		assertEquals(1, d.i("soundSetting"));
		assertEquals("title music", 0, d.i("playingTrack"));
		assertNotNull(d.get("musicPlayer"));
		d.press(Device.FIRE).at(3);
	}
}
