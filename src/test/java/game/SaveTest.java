package game;

import static game.Device.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Saved progress: the record S0 is written as the game goes and read back at the next start. */
public class SaveTest {
	Device d;

	@After
	public void stop() throws Exception {
		d.quit();
	}

	/** Settings, championship state and code, records and the reached group, across a restart. */
	@Test
	public void progressIsReadBackAtTheNextStart() throws Exception {
		wipe();
		d = start();
		// Three downs move to language 3, which is saved at byte 6 and comes back as the cursor.
		d.at(17).press(DOWN, DOWN, DOWN, FIRE);
		// SOFT_RIGHT answers the sound question with off, so byte 5 holds 0.
		d.at(21).press(SOFT_RIGHT);
		d.at(2).press(FIRE).at(3).press(FIRE).at(4).choose(1).at(25).press(FIRE).at(10).press('3', FIRE).at(23);
		byte[] saved = savedRecord();
		assertEquals("sound off", 0, saved[5]);
		assertEquals("language", 3, saved[6]);
		saved[9] = 1; // reached group 1
		saved[220] = 20; // first names of track 0 and cup A begin with E and F
		saved[337] = 21;
		le(saved).putInt(16, 1234).putInt(172, 5678); // best times of track 0 and cup A
		// Written before the quit, so the next start reads these values.
		write(saved);
		d.quit();
		d = start().await(17, 30000);
		assertEquals(3, d.i("cursor"));
		assertEquals(0, d.i("soundSetting"));
		assertEquals(0, d.i("nameEntryPending"));
		assertEquals("D", 19, ((char[]) d.get("championshipName"))[0]);
		assertEquals(1, d.i("highestUnlockedCup"));
		assertEquals(20, ((char[]) d.get("raceRecordNames"))[0]);
		assertEquals(21, ((char[]) d.get("cupRecordNames"))[0]);
		assertEquals(1234, d.i("bestTimes", 0));
		assertEquals(5678, d.i("cupBestTimes", 0));
		d.press(FIRE).at(21).press(FIRE).at(2).press(FIRE).at(3).press(FIRE).at(4).choose(1).at(12);
	}

	/** A missing record, or one with a wrong header, starts from the defaults and writes them. */
	@Test
	public void missingOrDamagedRecordStartsFromTheDefaults() throws Exception {
		wipe();
		for (int run = 0; run < 2; run++) {
			d = start().await(17, 30000);
			byte[] saved = savedRecord();
			assertEquals(376, le(saved).getInt(0));
			assertEquals(99999, le(saved).getInt(16));
			assertEquals(65, saved[13]);
			assertEquals(1, saved[374]);
			assertEquals(1, d.i("nameEntryPending"));
			assertEquals(0, d.i("highestUnlockedCup"));
			// On the second pass, an all-5 record reads 84215045 at offset 0 instead of 376, so
			// the start must again write the defaults.
			saved = new byte[376];
			Arrays.fill(saved, (byte) 5);
			write(saved);
			d.quit();
		}
	}

	static ByteBuffer le(byte[] record) {
		return ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
	}

	static void write(byte[] record) throws Exception {
		RecordStore store = RecordStore.openRecordStore("S0", false);
		// S0 holds one record with id 1; passing false needs the store the game already made.
		store.setRecord(1, record, 0, record.length);
		store.closeRecordStore();
	}
}
