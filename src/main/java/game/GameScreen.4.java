package game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

//Main Game Screen - Game Canvas
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	public long startTime = 0L;
	public Graphics screenGraphics;
	public Graphics backGraphics;
	public int currentScene = 1;
	public byte[] tempBytes;
	public byte dialogFlag = 0;
	public int gravity = -45;
	public static int levelIndex, screenWidth = 176, screenHeight = 220;
	public int bonus;
	public Player musicPlayer;
	public byte stateFlag;
	public int drawFlags = 0;
	public int scrollOffset;
	public int[] animTable;
	public int[] resourceTable;
	public char[] inputCode;
	public byte mode3;
	public byte direction;
	public byte isFirstRun;
	public byte animState;
	public int[] bestTimes;
	public int bestLevel;
	public int count;
	public int columnCount;
	public int attempts;
	public int stateValue;

	public byte[] saveData;

	public void resetGame() {
		bestLevel = 0;
		count = 0;
		bonus = 0;
		columnCount = 0;
		attempts = 0;
		direction = 1;
		isFirstRun = 1;
		mode3 = 0;
		for (int i = 0; i < 39; i++) {
			bestTimes[i] = 99999;
		}
		for (int i = 0; i < 12; i++) {
			colorsB[i] = 99999;
		}
		int i = 27;
		int i1 = 0;
		// After index 27 the letter index shifts by 3, e.g. i2 = 28 reads (28 + 3) % 27 = 4.
		for (int i2 = 0; i2 < 117; i2++) {
			grid[i2] = charToIndex(sourceLetters[(i2 + i1) % i]);
			if (i2 == 27) {
				i1 += 3;
			}
		}
		for (int i2 = 0; i2 < 36; i2++) {
			gridB[i2] = charToIndex(sourceLetters[(i2 + i1) % i]);
			if (i2 == 27) {
				i1 += 3;
			}
		}
		for (int i2 = 0; i2 < 3; i2++) {
			codeBuf[i2] = 'A';
		}
	}

	/**
	 * Record layout: bytes 0-3 length header, 5-6 scene and dialog, 7-15 counters and code, 16-171
	 * bestTimes, 172-219 colorsB, 220-336 grid, 337-372 gridB, 373-375 flags.
	 */
	public void saveGame(int i) {
		if (i == 0) {
			saveData[5] = (byte) currentScene;
			saveData[6] = dialogFlag;
		} else if (i == 1) {
			saveData[7] = animState;
			// Counters are stored as one signed byte each, so values outside -128..127 wrap when
			// saved.
			saveData[8] = (byte) attempts;
			saveData[10] = (byte) count;
			saveData[9] = (byte) bestLevel;
			saveData[11] = (byte) bonus;
			saveData[12] = (byte) columnCount;
			for (int i1 = 0; i1 < 3; i1++) {
				saveData[13 + i1] = (byte) codeBuf[i1];
			}
			for (int i1 = 0; i1 < 117; i1++) {
				saveData[220 + i1] = (byte) grid[i1];
			}
			for (int i1 = 0; i1 < 36; i1++) {
				saveData[337 + i1] = (byte) gridB[i1];
			}
			for (int i1 = 0; i1 < 39; i1++) {
				// Four bytes per entry: 16 + 39 * 4 = 172, where colorsB begins.
				intToBytes(bestTimes[i1], saveData, 16 + i1 * 4);
			}
			for (int i1 = 0; i1 < 12; i1++) {
				intToBytes(colorsB[i1], saveData, 172 + i1 * 4);
			}
			saveData[373] = mode3;
			saveData[375] = 0;
			saveData[374] = isFirstRun;
		} else if (i == 2) {
			saveData[375] = 1;
		}
		// A header of 376 marks a complete record; loadSaveData rejects any other value.
		intToBytes(376, saveData, 0);
		StringBuffer buffer = new StringBuffer().append("S0");
		// If the full write does not report 376 bytes, a 4-byte record with a zero header is
		// written so the next load resets instead of reading partial data.
		if (writeRecord(buffer.toString(), 0, 376, saveData) != 376) {
			intToBytes(0, saveData, 0);
			writeRecord(buffer.toString(), 0, 4, saveData);
		}
	}

	public void loadGame(int i) {
		// Byte 375 equal to 0 means stored progress is restored; any other value falls back to
		// resetState.
		if (saveData[375] == 0) {
			mode3 = saveData[373];
			codeBuf = null;
			bestTimes = null;
			colorsB = null;
			grid = null;
			gridB = null;
			bestTimes = new int[39];
			colorsB = new int[12];
			grid = new char[117];
			gridB = new char[36];
			codeBuf = new char[3];
			animState = saveData[7];
			attempts = saveData[8];
			bestLevel = saveData[9];
			count = saveData[10];
			bonus = saveData[11];
			columnCount = saveData[12];
			for (int i1 = 0; i1 < 3; i1++) {
				codeBuf[i1] = (char) saveData[13 + i1];
			}
			for (int i1 = 0; i1 < 117; i1++) {
				grid[i1] = (char) saveData[220 + i1];
			}
			for (int i1 = 0; i1 < 36; i1++) {
				gridB[i1] = (char) saveData[337 + i1];
			}
			for (int i1 = 0; i1 < 39; i1++) {
				bestTimes[i1] = bytesToInt(saveData, 16 + i1 * 4);
			}
			for (int i1 = 0; i1 < 12; i1++) {
				colorsB[i1] = bytesToInt(saveData, 172 + i1 * 4);
			}
			mode3 = saveData[373];
			direction = saveData[375];
			isFirstRun = saveData[374];
		} else {
			resetState();
		}
	}

	public void loadSaveData() {
		byte[] bs = readRecord(new StringBuffer().append("S0").toString(), 0);
		// A missing record or wrong header starts fresh defaults and writes them back at once.
		if (bs == null || bytesToInt(bs, 0) != 376) {
			currentScene = 1;
			for (int i = 0; i < 376; i++) {
				saveData[i] = 0;
			}
			resetGame();
			saveData[375] = 1;
			saveGame(1);
		} else {
			currentScene = bs[5];
			dialogFlag = bs[6];
			for (int i = 0; i < 376; i++) {
				saveData[i] = bs[i];
			}
			loadGame(0);
		}
	}


	public Image backImage;

	public void init(GameScreen owner) {
		animTable = new int[29];
		backImage = null;
		// These buffers must exist before loadSaveData, which fills them through resetGame or
		// loadGame.
		saveData = new byte[376];
		bestTimes = null;
		colorsB = null;
		grid = null;
		gridB = null;
		codeBuf = null;
		bestTimes = new int[39];
		colorsB = new int[12];
		grid = new char[117];
		gridB = new char[36];
		codeBuf = new char[3];
		inputCode = new char[3];
		loadSaveData();
		acquireSlot(13);
		acquireSlot(0);
		resourceTable = new int[28];

		{
			InputStream input = openResource("D0");
			skipBytes(input, 0);
			{
				readInts(input, resourceTable, 0, 28);
			}
			closeQuietly(input);
		}


	}


	public void paintScreen(int i) {
		screenGraphics.setColor(15916390);
		screenGraphics.fillRect(0, 0, 176, i);
		if ((drawFlags & 4) == 0) {
			// Background tiles stay out of the bottom 16 pixels; the clip is widened again
			// afterwards.
			setClip(0, 0, screenWidth, screenHeight - 16);
			screenGraphics.setClip(0, 0, screenWidth, screenHeight - 16);
			// scrollOffset runs 0..128 and then wraps, one 128-pixel tile per cycle.
			if (scrollOffset < 128) {
				scrollOffset++;
			} else {
				scrollOffset = 0;
			}
			// Starting one tile left keeps the left edge covered while tiles shift right.
			for (int i1 = -128; i1 < screenWidth; i1 += 128) {
				for (int i2 = 0; i2 < screenHeight + 128; i2 += 128) {
					drawSprite(i1 + scrollOffset, i2 - scrollOffset, 1179648 + (i1 & 1), screenGraphics, backGraphics);
				}
			}
			setClip(0, 0, screenWidth, i);
			screenGraphics.setClip(0, 0, screenWidth, i);
		}
		if ((drawFlags & 0x4000) == 0) {
			// With height 220 this draws at y = (204 >> 1) - 48 = 54.
			drawSprite(screenWidth >> 1, (screenHeight - 16 >> 1) - 48, 1179649, screenGraphics, backGraphics);
		}


	}

	public long lastDrawTime;

	public int count2;
	public byte blinkFlag;
	public byte[] bytesE;
	public int[] enemyX;
	public char[] grid;
	public char[] gridB;
	public int[] colorsB;
	public char[] codeBuf;
	public char[] sourceLetters = new char[]{'N', 'I', 'C', 'S', 'T', 'E', 'R', 'O', 'M', 'C', 'A', 'R', 'O', 'L', 'I', 'P', 'H', 'I',
			'K', 'Y', 'R', 'M', 'A', 'X', 'T', 'H', 'I'};

}
