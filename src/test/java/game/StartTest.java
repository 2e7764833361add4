package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	/** Loading, splash (1), language (17), sound question (21), title (2), main menu (3). */
	@Test
	public void startsAndReachesTheMainMenuByKeys() throws Exception {
		Device.wipe();
		Device d = Device.start();
		d.await(1, 30000);
		assertEquals(7, d.i("cursorX"));
		d.at(17).press(Device.FIRE);
		d.at(21).press(Device.FIRE);
		d.at(2);
		assertEquals(1, d.i("currentScene"));
		d.press(Device.FIRE);
		d.at(3);
	}
}
