package game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	public static int screenWidth = 176, screenHeight = 220;

	public long frameDelay, startTime, elapsed = 0;
	public boolean running = false;
	public int pendingOverlay = 0;
	public char[] textBuffer = null, footerText = null;
	public int frameCount = 0;
	public Graphics screenGraphics;
	public Graphics backGraphics;
	public int cursorX = 0, cursorY = 0;
	public GameData app;
	public boolean appStarted = false;
	public int appTick = 0;

	public int currentScene = 1;
	public byte currentSound;
	public byte format;
	public byte[] buffer;
	public byte entryCount;
	public byte[] streamTypes;
	public StringBuffer[] mimeTypes;
	public short[] entryShorts;
	public int subState = 0;
	public Player musicPlayer;
	public ByteArrayInputStream[] streams;
	public int playingTrack;
	public int streamCount = 0;

	public static Font smallFont;
	public static int textWidth;
	public static char[][] stringTable;
	public static Graphics sharedGraphics;
	public static int charWidth;

	public static int textEnd;
	public static int pageIndex;
	public static int maxLineWidth;
	public static int wrapHeight;
	public static int clipWidth;
	public static int clipY;
	public static int clipLeft;
	public static int lineHeight;

	public static char[] charBuffer = new char[64];
	public static char[] alphabet = new char[64];
	public static int textLimit = 0;
	public static int imageWidth, imageHeight;

	public int inputReadIndex, inputWriteIndex, inputState, inputStateAll;
	public int[] colors, releaseQueue;

	public int dataOffset, keysPrevious, keyState, lastKey, lastKeyTick, charIndex;
	public int[] activeItems;
	public Cache leftState;
	public Cache gameScene;
	public Cache frameCache;
	public int cameraX;
	public int itemCount;
	public int cameraAngle;
	public int angleAccum;
	public int roadOffset;
	public int roundCount;
	public int lives;
	public int farColor;
	public int energy;
	public int ammo;
	public int healthBar;
	public boolean paused = false;
	public int[] enemyX, enemyY, enemyState;
	public int bulletCount, bulletX, bulletY;
	public int animPhase;
	public int gameMode;
	public int baseOffset;
	public int cameraY;
	public int rowValue;
	public int countdownTicks;
	public int countdownValue;
	public byte moveDirX;
	public byte lastOutcome;
	public byte jumpState;
	public byte baseIndex;
	public int animFrame;
	public int[] accelTable, brakeTable;
	public int delayCounter;
	public int gravity = -45;
	public int scrollOffset;
	public int scrollX;
	public int baseY;
	public int maxHitPoints;

	public byte fadeLevel = 0;
	public byte actionCode = 0;
	public int menuIndex = 0;
	public int lineSpacing = 0;

	public long lastDrawTime;

	public int currentState = 1;
	public int lastLevel = 0;
	public int nextState = 1;
	public int prevState;

	public int livesLeft = 1;
	public int coinCount = 0;
	public byte active = 0;
	public byte dialogStep = 0;
	public byte dialogFlag = 0;
	public int soundVolume = 0;
	public int menuCode = 0;
	public int phase = 0;
	public int lastSel = 0;
	public byte flashState = 0;
	public byte flag = 0;
	public int difficulty = 0;
	public int errorCode = 0;
	public int nextMenuCode = 0;
	public int pickupCount = 0;
	public int cursor = 0;
	public int lastY = 0;
	public int anim = 0;

	public Image backImage;
	public int animLimit;
	public int[] animTable;
	public int animIndex = 0, drawState = -1, cursorFrame = 0, cursorSpeed = 3;

	public int[] colorIndices = { 50, 52, 51, 50, 56 };

	public int pinPos, colCount, drawFlags = 0;
	public int[] resourceTable;

	public int bufLen;
	public char[] inputText;

	public int lastTick, lastDigit;
	public int[] messageTable;
	public int alphaLevel = 0, zoom = 0;
	public byte focusState = 0;

	public int hudX, hudY, hudWidth, cellIdx, levelRow, mode;
	public char[] dialogText;
	public Image logo = null;

	public char[] grid;
	public char[] gridB;

	public byte subMode, direction, isFirstRun, animState;
	public int[] bestTimes, colorsB;
	public int bestLevel, count, bonus, columnCount;
	public char[] codeBuf;
	public int attempts;

	public char[] dictionary = new char[] { 'N', 'I', 'C', 'S', 'T', 'E', 'R', 'O', 'M', 'C', 'A', 'R', 'O', 'L', 'I', 'P',
			'H', 'I', 'K', 'Y', 'R', 'M', 'A', 'X', 'T', 'H', 'I' };

	public int menuX, menuY, baseHeight, menuHeight, horizonRow, colWidth;
	public byte[] letterBytes, data;
	public int bottomLimit, packedPos;
	public byte[] noiseMap;
	public int[] columnLeft;
	public int[] colorTable;
	public int[] columnColors;
	public int cellWidth, cellHeight, cellOffset, cellIndex;
	public int centerY, horizonY, angle, leftEdge, musicPlaying, loopCount;
	public int drawStart, drawEnd, levelSeed, exitCode;
	public int[] itemIds;
	public int frameCounter;
	public byte[] itemData;
	public int[] itemHeights, itemX, itemY;
	public int finishSegment;
	public byte blinkFlag, levelFlag;
	public int totalItems, totalBonus;
	public int[] levelTable;
	public int inputCount;
	public int[] doorX, doorY, doorHeight;
	public int maxAlpha = 100, minAlpha = 100;
	public int elapsedTicks, startOffset, levelOffset, blockHeight;
	public int[] objectX, objectY, objectType;
	public int hintIndex;
	public int[] objectData;
	public int[] hintY, hintFrame;
	public int hintTimer;
	public byte clipState, finishFlag, lastSegment;
	public int currentSegment = -1, clipLow, clipTop;
	public int[] scoreValues;
	public int scoreCount;
	public int[] hitIndices;
	public int hitCount;
	public int cachedSegment;
	public int currentColumn = 0, fadeTimer = 0, objectWrite = 0, objectEnd = 0;

	public byte[] saveData;
	public int inputLen = 0;
	public int initDone = 1;
	public int loadState = 0;
	public int loadTimer = 0;
	public int busyFlag = 0;
	public int bannerIndex = -1;
	public int bannerTimer = -1;
	public int pendingAction = 0;
	public int quitFlag = 0;
	public StringBuffer[] dotFrames = new StringBuffer[] { new StringBuffer(""), new StringBuffer("."),
			new StringBuffer(".."), new StringBuffer("...") };
	public int dotIndex;
	public int[] animDelays;
	public int[] animFrames;
	public byte[] animData;
	public short[][] slotX, slotY, slotW, slotH, slotOffsetX, slotOffsetY;
	public Image[] imageList;
	public int clipX, clipBottom, clipW, clipH;
	public int imageFlag = 0;
	public byte paletteId;
	public byte[] paletteData;
	public char[][][] charTable;
	public int charCursor = 0;
	public byte[] glyphData;
	public byte glyphWidth, glyphHeight;
	public int[][] coordTable;

	public void run() {
		Thread.currentThread();

		removeCommand(null);
		setFullScreenMode(true);
		Graphics graphics = getGraphics();
		while (app.appState != 0) {
			if (isShown()) {
				startTime = System.currentTimeMillis();
				update();
				drawFrame(graphics);
				handlePress();
				flushGraphics();
				while (true) {
					elapsed = (System.currentTimeMillis() - startTime);
					if (elapsed <= frameDelay)
						Thread.yield();
					else {
						elapsed = (System.currentTimeMillis() - startTime);
						break;
					}
				}
			}
			Thread.yield();
		}

		stopAllSound();
		app.destroyApp(false);
		app.notifyDestroyed();
		idle();
	}

	public void setTextBuffers(char[] footer, char[] text) {
		pendingOverlay = 1;
		this.footerText = footer;
		this.textBuffer = text;
	}

	public synchronized void playerUpdate(Player player, String event, Object obj) {
		if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
			releasePlayer(0);
		}
	}

	public int getTrackCount() {
		if (currentSound == -1)
			return 0;
		int offset = (int) (buffer[currentSound << 1] + (buffer[(currentSound << 1) + 1] << 8));
		return buffer[offset];
	}

	public boolean loadNextTrack() {
		if (currentSound == -1)
			return true;
		int offset = (int) (buffer[currentSound << 1] + (buffer[(currentSound << 1) + 1] << 8));
		byte streamId = buffer[offset + 1 + subState];

		try {
			InputStream input = getClass().getResourceAsStream("S0");
			input.skip((int) entryShorts[streamId << 1]);
			createPlayer(streamId, input, (int) entryShorts[1 + (streamId << 1)]);
			subState++;
		} catch (Exception e) {
		}
		return subState == getTrackCount();
	}

	public void playGroup(int t) {
		if (currentSound == t)
			return;
		if (t >= format)
			return;
		if (currentSound != -1)
			stopGroup(false);

		int offset = (int) (buffer[t << 1] + (buffer[(t << 1) + 1] << 8));
		try {
			int count = buffer[offset++];

			while (count > 0) {

				byte sid = buffer[offset++];

				InputStream input = getClass().getResourceAsStream("S0");
				input.skip((int) entryShorts[sid << 1]);

				createPlayer(sid, input, (int) entryShorts[1 + (sid << 1)]);
				count--;

			}
		} catch (Exception e) {
		}
		currentSound = (byte) t;
	}

	public void stopGroup(boolean c) {
		if (currentSound == -1)
			return;
		setVolume(0, 0);
		releasePlayer(0);
		int offset = (int) (buffer[currentSound << 1] + (buffer[(currentSound << 1) + 1] << 8));
		int count = buffer[offset++];
		while (count != 0) {
			byte sid = buffer[offset++];
			closeStream(sid);
			count--;

		}
		if (!c)
			currentSound = -1;
		else
			subState = 0;
	}

	public void allocateStreams(int id, int n) {
		if (n <= 0)
			return;
		streams = new ByteArrayInputStream[n];
		this.streamCount = n;
		playingTrack = -1;
		for (int i = 0; i < this.streamCount; i++) {
			streams[i] = null;
		}
	}

	public void createPlayer(int index, InputStream stream, int length) throws Exception {
		if (streams[index] != null)
			return;

		// Read the audio data from the InputStream into a byte array
		byte[] data = new byte[length];
		stream.read(data, 0, length);

		// Create a ByteArrayInputStream from the byte array

		streams[index] = new ByteArrayInputStream(data);
		musicPlayer = Manager.createPlayer(streams[index],
				(String) mimeTypes[(int) this.streamTypes[index]].toString());
	}

	public void playTrack(int index, int nll, int volume, int loop) {
		if (musicPlayer == null)
			return;
		if (volume == 0)
			return;
		if (index > streamCount)
			return;
		if (streams[index] == null)
			return;

		try {
			if (index != playingTrack) {
				releasePlayer(nll);
				musicPlayer.close();
				streams[index].reset();
				musicPlayer = Manager.createPlayer(streams[index],
						(String) this.mimeTypes[(int) this.streamTypes[index]].toString());
				musicPlayer.realize();
				while (musicPlayer.getState() != Player.REALIZED) {
					Thread.currentThread();
					Thread.yield();
				}
				musicPlayer.prefetch();
			} else
				musicPlayer.stop();

			while (musicPlayer.getState() != Player.PREFETCHED) {
				Thread.currentThread();
				Thread.yield();
			}
			musicPlayer.setLoopCount(loop);
			musicPlayer.start();

			while (musicPlayer.getState() != Player.STARTED) {
				Thread.currentThread();
				Thread.yield();
			}
			playingTrack = index;
		} catch (Exception ex) {
			playingTrack = -1;
			return;
		}

		setVolume(nll, volume * 80);
	}

	public void setVolume(int channel, int v) {
		if (musicPlayer == null)
			return;
		if (playingTrack == -1)
			return;
		try {
			VolumeControl vc;

			vc = (VolumeControl) musicPlayer.getControl("VolumeControl");
			if (v == 0)
				vc.setMute(true);
			else
				vc.setMute(false);
			vc.setLevel(v);
		} catch (Exception e) {
		}
	}

	public void closeStream(int index) {
		if (streams[index] != null) {
			musicPlayer.close();
			try {
				streams[index].close();
			} catch (Exception ex) {
			}
			streams[index] = null;
		}

	}

	public void releasePlayer(int nll) {
		if (musicPlayer == null)
			return;
		try {
			if (musicPlayer.getState() == Player.STARTED) {
				musicPlayer.stop();
				while (musicPlayer.getState() != Player.PREFETCHED) {
					Thread.currentThread();
					Thread.yield();
				}
			}

			if (musicPlayer.getState() == Player.PREFETCHED) {
				musicPlayer.deallocate();
				while (musicPlayer.getState() != Player.REALIZED) {
					Thread.currentThread();
					Thread.yield();
				}
			}
		} catch (Exception e) {
		}
		playingTrack = -1;
	}

	public void stopAllSound() {
		setVolume(0, 0);
		releasePlayer(0);
	}

	public static int bytesToInt(byte[] arr, int offset) {
		return 0 | ((255 & (arr[offset++] + 256 & 255)) | ((255 & (arr[offset++] + 256 & 255)) << 8)
				| ((255 & (arr[offset++] + 256 & 255)) << 16) | (arr[offset] << 24));
	}

	public static int intToBytes(int value, byte[] arr, int offset) {
		arr[offset++] = (byte) (value & 255);
		arr[offset++] = (byte) (value >> 8 & 255);
		arr[offset++] = (byte) (value >> 16 & 255);
		arr[offset++] = (byte) (value >> 24 & 255);

		return offset;
	}

	public InputStream openResource(String name) {
		return getClass().getResourceAsStream(name);
	}

	public static int readUByte(InputStream input) {
		try {
			return (input.read());
		} catch (Exception ex) {
			return -1;
		}
	}

	public static byte readByte(InputStream input) {
		try {
			return (byte) input.read();
		} catch (Exception ex) {
			return -1;
		}
	}

	public static short readShort(InputStream input) {
		short v = 0;
		try {
			v = (short) input.read();
			v |= (short) (input.read() << 8);
		} catch (Exception ex) {
		}

		return v;
	}

	public static int readInt(InputStream input) {
		int v = 0;
		try {
			v = (int) input.read();
			v |= (int) (input.read() << 8);
			v |= (int) (input.read() << 16);
			v |= (int) (input.read() << 24);
		} catch (Exception ex) {
		}

		return v;
	}

	public static void readBytes(InputStream input, byte[] buffer, int offset, int length) {
		try {
			int i = 0;
			while (i < length) {
				buffer[offset++] = (byte) readByte(input);
				i++;
			}
		} catch (Exception ex) {
		}
	}

	public static void readShorts(InputStream in, short[] buff, int offset, int len) {
		try {
			int i = 0;
			while (i < len) {
				buff[offset++] = readShort(in);
				i++;
			}
		} catch (Exception e) {
		}
	}

	public static void readInts(InputStream in, int[] buff, int offset, int len) {
		try {
			int i = 0;
			while (i < len) {
				buff[offset++] = readInt(in);
				i++;
			}
		} catch (Exception e) {
		}
	}

	public static int skipBytes(InputStream input, int count) {
		try {
			return (int) (input.skip(count));
		} catch (Exception ex) {
		}
		return -1;
	}

	public static void closeQuietly(InputStream input) {
		try {
			input.close();
		} catch (Exception ex) {
		}
	}

	public static int writeRecord(String recordName, int recordId, int recordLength, byte[] bytes) {
		++recordId;
		RecordStore recordStore = null;
		int v = 0;
		try {
			// try to open record store
			recordStore = RecordStore.openRecordStore(recordName, true);
			int n = recordStore.getNumRecords();
			for (int i = n; i < recordId; ++i) {
				recordStore.addRecord(null, 0, 0);
			}

			// check size
			int available = recordStore.getSizeAvailable();
			int size = recordStore.getRecordSize(recordId);
			if (available + size < recordLength) {
				recordStore.closeRecordStore();
				return -1;
			}
			// write value
			recordStore.setRecord(recordId, bytes, 0, recordLength);
			v = recordLength;
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			v = -1;
		}
		return v;
	}

	public static byte[] readRecord(String recordName, int recordId) {
		byte[] bytes = null;
		++recordId;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, false);
			if (recordStore.getNumRecords() < recordId) {
				return null;
			}

			// read value
			bytes = recordStore.getRecord(recordId);
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			bytes = null;
		}
		return bytes;
	}

	public static void applyFont(Graphics g, int face, int style, int size) {
		smallFont = Font.getFont(face, style, size);
		if (g != null) {
			g.setFont(smallFont);
		}

		charWidth = smallFont.charWidth(' ') + 0;
		sharedGraphics = g;
	}

	public static void setTextParams(int lineHeight2, int x, int y, int clipWidth2, int maxLineWidth2, int wrapHeight2,
			int j) {
		GameScreen.lineHeight = lineHeight2;
		GameScreen.clipLeft = x;
		GameScreen.clipY = y;
		GameScreen.clipWidth = clipWidth2;
		GameScreen.maxLineWidth = maxLineWidth2;
		GameScreen.wrapHeight = wrapHeight2;
		GameScreen.pageIndex = j;
	}

	public static int getTextEnd() {
		return textEnd;
	}

	public int drawText(char[] text, int x, int y, int align, int flags) {
		int length = text.length;
		int start = 0;
		char[] dictionaryIndex = text;
		int readIndex = start;
		if (pageIndex != 0) {
			readIndex = pageIndex;
		}
		int triggerIndex = readIndex;
		int entryLength = 0;
		int fillIndex = 0;
		int tempFillIndex = 0;
		int textWidth2 = 0;
		int bufferIndex = 0;
		textWidth = 0;
		// control codes: 0 ends a word, 1 is a fixed space, 2 ends the page,
		// 3 breaks the line, 4 inserts an entry of the string table
		do {
			if ((bufferIndex & 7) == 0) {
				char c = dictionaryIndex[readIndex++];
				if (c == '\0') {
					bufferIndex = bufferIndex | 1;
				} else if (c == '\u0001') {
					alphabet[entryLength++] = '\u0000';
				} else if (c == '\u0002') {
					bufferIndex = bufferIndex | 7;
				} else if (c == '\u0003') {
					bufferIndex = bufferIndex | 3;
				} else if (c == '\u0004') {
					int entryIndex = dictionaryIndex[readIndex++] - 7;
					int stringsLength2 = stringTable[entryIndex].length;
					System.arraycopy((Object) stringTable[(int) entryIndex], 0, (Object) alphabet, (int) entryLength,
							(int) stringsLength2);
					entryLength += stringsLength2;
					triggerIndex = readIndex;
				} else {
					alphabet[entryLength++] = c;
				}
				if (readIndex >= length) {
					bufferIndex = bufferIndex | 3;
				}
			}
			if ((bufferIndex & 1) != 0) {
				if (entryLength != 0) {
					int textWidth = measureText((char[]) alphabet, (int) entryLength);
					if (fillIndex + textWidth >= maxLineWidth) {
						bufferIndex = bufferIndex | 2;
					} else {
						if (tempFillIndex != 0) {
							charBuffer[tempFillIndex++] = 0;
							fillIndex += 4;
						}
						if ((flags & 34) == 0 && sharedGraphics != null) {
							System.arraycopy((Object) alphabet, 0, (Object) charBuffer, (int) tempFillIndex,
									(int) entryLength);
						}
						triggerIndex = readIndex;
						fillIndex += textWidth;
						tempFillIndex += entryLength;
						entryLength = 0;
						bufferIndex &= -2;
						if (readIndex == length) {
							bufferIndex = bufferIndex | 2;
						}
					}
				} else {
					triggerIndex = readIndex;
					bufferIndex &= -2;
				}
			}
			if ((bufferIndex & 6) != 0) {
				if (fillIndex > textWidth) {
					textWidth = fillIndex;
				}
				if (sharedGraphics != null && (flags & 16) == 0 && tempFillIndex != 0 && (flags & 34) == 0) {
					int offsetX = 0;
					if ((align & 1) != 0) {
						offsetX = fillIndex >> 1;
					} else if ((align & 8) != 0) {
						offsetX = fillIndex;
					}
					int offsetY = 0;
					if ((align & 32) != 0) {
						offsetY = lineHeight;
					}
					drawChars(x - offsetX, y - offsetY, (char[]) charBuffer, (int) tempFillIndex, sharedGraphics);
				}
				tempFillIndex = 0;
				fillIndex = 0;
				y += lineHeight;
				textWidth2 += lineHeight;
				bufferIndex = bufferIndex & -3;
				if ((flags & 4) != 0
						&& (textWidth2 + lineHeight > wrapHeight || bufferIndex == 4)) {
					break;
				}
			}
		} while (triggerIndex < length || bufferIndex != 0);
		// the first pass only measured; draw again from the adjusted start height
		if ((flags & 34) != 0) {
			int nextY;
			int startY = y - (textWidth2 << 1);
			if ((flags & 2) != 0) {
				nextY = startY + (textWidth2 >> 1);
			} else {
				nextY = startY + lineHeight;
			}
			return drawText(text, x, nextY, align, flags & -35);
		}
		if ((flags & 4) != 0) {
			if (triggerIndex >= length) {
				textEnd = 0;
			} else {
				textEnd = triggerIndex;
			}
		} else {
			textEnd = 0;
		}
		return y;
	}

	public static Image loadImage(String filename) {
		filename = "/AR2/" + filename;
		try {
			Image srcImage = Image.createImage(filename);
			imageWidth = srcImage.getWidth();
			imageHeight = srcImage.getHeight();
			return srcImage;
		} catch (Exception ex) {
		}
		return null;
	}

	public static void drawProgressBar(int x, int y, int w, int h, int progress, int total, int borderColor,
			int fillColor, Graphics g) {
		int pad = 2;
		int barW = w - (pad << 1);

		// Draw background
		g.setColor(16777215);
		g.fillRect(x, y, w, h);

		// Draw border
		g.setColor(borderColor);
		g.drawRect(x, y, w - 1, h - 1);

		// Calculate fill width
		int lenDraw = (progress * barW) / total;

		// Draw progress fill
		g.setColor(fillColor);
		g.fillRect(x + pad, y + pad, lenDraw, h - (pad << 1));
	}

	public int toGameKey(int keycode) {
		if (keycode == '0') {
			return 0;
		}
		if (keycode == '1') {
			return 1;
		}
		if (keycode == '2') {
			return 2;
		}
		if (keycode == '3') {
			return 3;
		}
		if (keycode == '4') {
			return 4;
		}
		if (keycode == '5') {
			return 5;
		}
		if (keycode == '6') {
			return 6;
		}
		if (keycode == '7') {
			return 7;
		}
		if (keycode == '8') {
			return 8;
		}
		if (keycode == '9') {
			return 9;
		}
		if (keycode == '*') {
			return 10;
		}
		if (keycode == '#') {
			return 11;
		}
		if (keycode == 32768) {
			return 32;
		}
		if (keycode == 32769) {
			return 33;
		}
		if (keycode == -3) {
			return 20;
		}
		if (keycode == -4) {
			return 21;
		}
		if (keycode == -1) {
			return 18;
		}
		if (keycode == -2) {
			return 19;
		}
		if (keycode == -6) {
			return 15;
		}
		if (keycode == -7) {
			return 16;
		}
		if (keycode == -8) {
			return 14;
		}
		int gameKey = getGameAction(keycode);
		if (gameKey == UP) {
			return 23;
		}
		if (gameKey == DOWN) {
			return 24;
		}
		if (gameKey == LEFT) {
			return 25;
		}
		if (gameKey == RIGHT) {
			return 26;
		}
		if (gameKey == FIRE) {
			return 27;
		}
		if (gameKey == GAME_A) {
			return 28;
		}
		if (gameKey == GAME_B) {
			return 29;
		}
		if (gameKey == GAME_C) {
			return 30;
		}
		if (gameKey == GAME_D) {
			return 31;
		}
		return 34;
	}


	public void keyReleased(int keycode) {
		recordRelease(activeItems[this.toGameKey(keycode)]);
	}

	public void keyPressed(int keycode) {
		lastKeyTick = frameCount;
		if (lastKey == keycode) {
			charIndex++;
		} else {
			charIndex = 1;
		}
		lastKey = keycode;
		recordInput(activeItems[toGameKey(keycode)]);
	}

}
