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
import AR2.AR2_2;
import AR2.LcgRandom;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	public static int screenWidth = 176, screenHeight = 220;

	public long frameDelay, startTime, elapsed = 0;
	public boolean isHidden = false;
	public int pendingOverlay = 0;
	public char[] rightFooterText = null, leftFooterText = null;
	public int frameCount = 0;
	public Graphics screenGraphics;
	public Graphics backGraphics;
	public int loadedParts = 0, loadProgress = 0;
	public AR2_2 app;
	public boolean resumedFromHide = false;
	public int hideCount = 0;

	public int soundSetting = 1;
	public byte currentSound;
	public byte groupCount;
	public byte[] groupTable;
	public byte entryCount;
	public byte[] streamTypes;
	public StringBuffer[] mimeTypes;
	public short[] streamOffsetsAndLengths;
	public int loadedTrackCount = 0;
	public Player musicPlayer;
	public ByteArrayInputStream[] streams;
	public int playingTrack;
	public int streamCount = 0;

	public static Font textFont;
	public static int textWidth;
	public static char[][] stringTable;
	public static Graphics sharedGraphics;
	public static int charWidth;

	public static int textEnd;
	public static int textStartIndex;
	public static int maxLineWidth;
	public static int wrapHeight;
	public static int clipWidth;
	public static int secondTextColor;
	public static int textColor;
	public static int lineHeight;

	public static char[] lineChars = new char[64];
	public static char[] wordChars = new char[64];
	public static int textLimit = 0;
	public static int imageWidth, imageHeight;

	public int inputReadIndex, inputWriteIndex, inputState, replayedHeldKeys;
	public int[] pressQueue, releaseQueue;

	public int heldKeys, keysPrevious, newlyPressedKeys, lastKey, lastKeyTick, charIndex;
	public int[] activeKeyMap;
	public LcgRandom sceneryRandom;
	public LcgRandom effectsRandom;
	public LcgRandom trackRandom;
	public int cameraX;
	public int itemCount;
	public int cameraZ;
	public int cameraTrackPosition;
	public int sceneryScroll;
	public int roundCount;
	public int lives;
	public int farColor;
	public int energy;
	public int ammo;
	public int lastTimerTick;
	public boolean paused = false;
	public int[] carRecord, enemyY, raceTimes;
	public int steerFrameGroup, bulletX, bulletY;
	public int framesSinceLaunch;
	public int gameMode;
	public int steerFrameOffset;
	public int carLean;
	public int rowValue;
	public int checkpointBonusTicks;
	public int checkpointBonusTime;
	public byte recordRank;
	public byte newRecord;
	public byte timeOverFrames;
	public byte raceFinished;
	public int startAnimationFrame;
	public int[] steeringRates, accelerationBySpeed;
	public int sideHitTimer;
	public int gravity = -45;
	public int scrollOffset;
	public int scrollX;
	public int titleImageTop;
	public int titleImageHeight;

	public byte splashIndex = 0;
	public byte rebuildTitle = 0;
	public int titlePageStart = 0;
	public int titleNextPageStart = 0;

	public long splashStartTime;

	public int currentState = 1;
	public int lastLevel = 0;
	public int nextState = 1;
	public int prevState;

	public int livesLeft = 1;
	public int coinCount = 0;
	public byte stateStage = 0;
	public byte dialogStep = 0;
	public byte languageChoice = 0;
	public int framesInState = 0;
	public int messageId = 0;
	public int inputResult = 0;
	public int lastSel = 0;
	public byte flashState = 0;
	public byte flag = 0;
	public int carChoice = 0;
	public int errorCode = 0;
	public int stateAfterConfirm = 0;
	public int pickupCount = 0;
	public int cursor = 0;
	public int lastFrameCursor = 0;
	public int menuEntryCount = 0;

	public Image titleImage;
	public int titleHeight;
	public int[] savedCursors;
	public int animIndex = 0, titlePlacement = -1, cursorFrame = 0, cursorSpeed = 3;

	public int[] unlockCodeKeys = { 50, 52, 51, 50, 56 };

	public int unlockCodeIndex, unlockCodeEntered, drawFlags = 0;
	public int[] stateDrawFlags;

	public int editPosition;
	public char[] inputText;

	public int lastEditFrame, lastDigit;
	public int[] savedKeyMap;
	public int alphaLevel = 0, zoom = 0;
	public byte focusState = 0;

	public int restartCarChoice, hudY, sceneIndex, trackIndex, cupBeingRaced, playMode;
	public char[] measureBuffer;
	public Image flagImage = null;

	public char[] raceRecordNames;
	public char[] cupRecordNames;

	public byte subMode, direction, nameEntryPending, introShown;
	public int[] bestTimes, cupBestTimes;
	public int highestUnlockedCup, championshipCup, championshipRace, savedCarChoice;
	public char[] championshipName;
	public int bonusStageOpen;

	public char[] dictionary = new char[] { 'N', 'I', 'C', 'S', 'T', 'E', 'R', 'O', 'M', 'C', 'A', 'R', 'O', 'L', 'I', 'P',
			'H', 'I', 'K', 'Y', 'R', 'M', 'A', 'X', 'T', 'H', 'I' };

	public int menuX, menuY, cameraHeight, sampleHeight, horizonRow, colWidth;
	public byte[] letterBytes, data;
	public int bottomLimit, packedPos;
	public byte[] noiseMap;
	public int[] rowLeft;
	public int[] rowWidth;
	public int[] rowDepth;
	public int cellWidth, cellHeight, cellOffset, cellIndex;
	public int centerY, horizonY, angle, waterTopRow, waterBottomRow, waterColor;
	public int startLineTop, startLineEnd, levelSeed, exitCode;
	public int[] itemIds;
	public int frameCounter;
	public byte[] itemData;
	public int[] itemHeights, itemX, itemY;
	public int finishSegment;
	public byte controlsLocked, timeOverStopped;
	public int totalItems, totalBonus;
	public int[] particleTable;
	public int inputCount;
	public int[] raceKeyMap, doorY, doorHeight;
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
	public int raceStage = 0;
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
	public int[] menuKeyMap;
	public int[] textKeyMap;
	public byte[] sheetSlots;
	public short[][] slotX, slotY, slotW, slotH, slotOffsetX, slotOffsetY;
	public Image[] slotImages;
	public int clipX, clipTopY, clipW, clipH;
	public int nextSheetToLoad = 0;
	public byte loadedLanguage;
	public byte[] textTableSlots;
	public char[][][] charTable;
	public int charCursor = 0;
	public byte[] glyphData;
	public byte glyphWidth, glyphHeight;
	public int[][] menuLists;

	public void run() {
		setFullScreenMode(true);
		Graphics graphics = getGraphics();
		while (app.state != 0) {
			if (isShown()) {
				startTime = System.currentTimeMillis();
				update();
				drawFrame(graphics);
				updateSound();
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

	public void setTextBuffers(char[] leftText, char[] rightText) {
		pendingOverlay = 1;
		this.leftFooterText = leftText;
		this.rightFooterText = rightText;
	}

	public synchronized void playerUpdate(Player player, String event, Object obj) {
		if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
			releasePlayer(0);
		}
	}

	public GameScreen listener;

	/** Attaches the screen to the player it plays on, so that playerUpdate hears the end of a track. */
	public void attach(GameScreen screen) {
		listener = screen;
		if (musicPlayer != null)
			musicPlayer.addPlayerListener(screen);
	}

	public int getTrackCount() {
		if (currentSound == -1)
			return 0;
		int offset = (groupTable[currentSound << 1] & 0xff) + (groupTable[(currentSound << 1) + 1] << 8);
		return groupTable[offset];
	}

	public boolean loadNextTrack() {
		if (currentSound == -1)
			return true;
		int offset = (groupTable[currentSound << 1] & 0xff) + (groupTable[(currentSound << 1) + 1] << 8);
		byte streamId = groupTable[offset + 1 + loadedTrackCount];

		try {
			InputStream input = getClass().getResourceAsStream("S0");
			input.skip(streamOffsetsAndLengths[streamId << 1]);
			createPlayer(streamId, input, streamOffsetsAndLengths[1 + (streamId << 1)]);
			closeQuietly(input);
			loadedTrackCount++;
		} catch (Exception e) {
		}
		return loadedTrackCount == getTrackCount();
	}

	public void playGroup(int groupIndex) {
		if (currentSound == groupIndex)
			return;
		if (groupIndex >= groupCount)
			return;
		if (currentSound != -1)
			stopGroup(false);

		int offset = (groupTable[groupIndex << 1] & 0xff) + (groupTable[(groupIndex << 1) + 1] << 8);
		try {
			int count = groupTable[offset++];

			while (count > 0) {

				byte sid = groupTable[offset++];

				InputStream input = getClass().getResourceAsStream("S0");
				input.skip(streamOffsetsAndLengths[sid << 1]);

				createPlayer(sid, input, streamOffsetsAndLengths[1 + (sid << 1)]);
				closeQuietly(input);
				count--;

			}
		} catch (Exception e) {
		}
		currentSound = (byte) groupIndex;
	}

	public void stopGroup(boolean keepGroup) {
		if (currentSound == -1)
			return;
		setVolume(0, 0);
		releasePlayer(0);
		int offset = (groupTable[currentSound << 1] & 0xff) + (groupTable[(currentSound << 1) + 1] << 8);
		int count = groupTable[offset++];
		while (count != 0) {
			byte sid = groupTable[offset++];
			closeStream(sid);
			count--;

		}
		if (!keepGroup)
			currentSound = -1;
		else
			loadedTrackCount = 0;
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
		if (musicPlayer != null)
			musicPlayer.close();
		musicPlayer = Manager.createPlayer(streams[index],
				mimeTypes[this.streamTypes[index]].toString());
		attach(listener);
	}

	public void playTrack(int index, int soundChannel, int volume, int loop) {
		if (musicPlayer == null)
			return;
		if (volume == 0)
			return;
		if (index >= streamCount)
			return;
		if (streams[index] == null)
			return;

		try {
			if (index != playingTrack) {
				releasePlayer(soundChannel);
				musicPlayer.close();
				streams[index].reset();
				musicPlayer = Manager.createPlayer(streams[index],
						this.mimeTypes[this.streamTypes[index]].toString());
				attach(listener);
				musicPlayer.realize();
				while (musicPlayer.getState() != Player.REALIZED) {
					Thread.yield();
				}
				musicPlayer.prefetch();
			} else
				musicPlayer.stop();

			while (musicPlayer.getState() != Player.PREFETCHED) {
				Thread.yield();
			}
			musicPlayer.setLoopCount(loop);
			musicPlayer.start();

			while (musicPlayer.getState() != Player.STARTED) {
				Thread.yield();
			}
			playingTrack = index;
		} catch (Exception ex) {
			playingTrack = -1;
			return;
		}

		setVolume(soundChannel, volume * 80);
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

	public void releasePlayer(int playerChannel) {
		if (musicPlayer == null)
			return;
		try {
			if (musicPlayer.getState() == Player.STARTED) {
				musicPlayer.stop();
				while (musicPlayer.getState() != Player.PREFETCHED) {
					Thread.yield();
				}
			}

			if (musicPlayer.getState() == Player.PREFETCHED) {
				musicPlayer.deallocate();
				while (musicPlayer.getState() != Player.REALIZED) {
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
			v = input.read();
			v |= input.read() << 8;
			v |= input.read() << 16;
			v |= input.read() << 24;
		} catch (Exception ex) {
		}

		return v;
	}

	public static void readBytes(InputStream input, byte[] buffer, int offset, int length) {
		try {
			int i = 0;
			while (i < length) {
				buffer[offset++] = readByte(input);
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
				recordStore.closeRecordStore();
				return null;
			}

			// read value
			bytes = recordStore.getRecord(recordId);
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			bytes = null;
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		return bytes;
	}

	public static void applyFont(Graphics g, int face, int style, int size) {
		textFont = Font.getFont(face, style, size);
		if (g != null) {
			g.setFont(textFont);
		}

		charWidth = textFont.charWidth(' ') + 0;
		sharedGraphics = g;
	}

	public static void setTextParams(int lineHeight, int color, int secondColor, int clipWidth, int maxLineWidth, int wrapHeight,
			int pageStart) {
		GameScreen.lineHeight = lineHeight;
		GameScreen.textColor = color;
		GameScreen.secondTextColor = secondColor;
		GameScreen.clipWidth = clipWidth;
		GameScreen.maxLineWidth = maxLineWidth;
		GameScreen.wrapHeight = wrapHeight;
		GameScreen.textStartIndex = pageStart;
	}

	public static int getTextEnd() {
		return textEnd;
	}

	public int drawText(char[] text, int x, int y, int align, int flags) {
		int length = text.length;
		char[] textChars = text;
		int readIndex = 0;
		if (textStartIndex != 0) {
			readIndex = textStartIndex;
		}
		int consumedIndex = readIndex;
		int wordLength = 0;
		int linePixelWidth = 0;
		int lineCharCount = 0;
		int textHeight = 0;
		int breakFlags = 0;
		textWidth = 0;
		// control codes: 0 ends a word, 1 is a fixed space, 2 ends the page,
		// 3 breaks the line, 4 inserts an entry of the string table
		do {
			if ((breakFlags & 7) == 0) {
				char c = textChars[readIndex++];
				if (c == '\0') {
					breakFlags = breakFlags | 1;
				} else if (c == '\u0001') {
					wordChars[wordLength++] = '\u0000';
				} else if (c == '\u0002') {
					breakFlags = breakFlags | 7;
				} else if (c == '\u0003') {
					breakFlags = breakFlags | 3;
				} else if (c == '\u0004') {
					int entryIndex = textChars[readIndex++] - 7;
					int insertedLength = stringTable[entryIndex].length;
					System.arraycopy(stringTable[entryIndex], 0, wordChars, wordLength, insertedLength);
					wordLength += insertedLength;
					consumedIndex = readIndex;
				} else {
					wordChars[wordLength++] = c;
				}
				if (readIndex >= length) {
					breakFlags = breakFlags | 3;
				}
			}
			if ((breakFlags & 1) != 0) {
				if (wordLength != 0) {
					int wordWidth = measureText(wordChars, wordLength);
					if (linePixelWidth + wordWidth >= maxLineWidth) {
						breakFlags = breakFlags | 2;
					} else {
						if (lineCharCount != 0) {
							lineChars[lineCharCount++] = 0;
							linePixelWidth += 4;
						}
						if ((flags & 34) == 0 && sharedGraphics != null) {
							System.arraycopy(wordChars, 0, lineChars, lineCharCount, wordLength);
						}
						consumedIndex = readIndex;
						linePixelWidth += wordWidth;
						lineCharCount += wordLength;
						wordLength = 0;
						breakFlags &= -2;
						if (readIndex == length) {
							breakFlags = breakFlags | 2;
						}
					}
				} else {
					consumedIndex = readIndex;
					breakFlags &= -2;
				}
			}
			if ((breakFlags & 6) != 0) {
				if (linePixelWidth > textWidth) {
					textWidth = linePixelWidth;
				}
				if (sharedGraphics != null && (flags & 16) == 0 && lineCharCount != 0 && (flags & 34) == 0) {
					int offsetX = 0;
					if ((align & 1) != 0) {
						offsetX = linePixelWidth >> 1;
					} else if ((align & 8) != 0) {
						offsetX = linePixelWidth;
					}
					int offsetY = 0;
					if ((align & 32) != 0) {
						offsetY = lineHeight;
					}
					drawText(x - offsetX, y - offsetY, lineChars, lineCharCount, sharedGraphics);
				}
				lineCharCount = 0;
				linePixelWidth = 0;
				y += lineHeight;
				textHeight += lineHeight;
				breakFlags = breakFlags & -3;
				if ((flags & 4) != 0
						&& (textHeight + lineHeight > wrapHeight || breakFlags == 4)) {
					break;
				}
			}
		} while (consumedIndex < length || breakFlags != 0);
		// the first pass only measured; draw again from the adjusted start height
		if ((flags & 34) != 0) {
			int nextY;
			int startY = y - (textHeight << 1);
			if ((flags & 2) != 0) {
				nextY = startY + (textHeight >> 1);
			} else {
				nextY = startY + lineHeight;
			}
			return drawText(text, x, nextY, align, flags & -35);
		}
		if ((flags & 4) != 0) {
			if (consumedIndex >= length) {
				textEnd = 0;
			} else {
				textEnd = consumedIndex;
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
		int fillWidth = (progress * barW) / total;

		// Draw progress fill
		g.setColor(fillColor);
		g.fillRect(x + pad, y + pad, fillWidth, h - (pad << 1));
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
		recordRelease(activeKeyMap[this.toGameKey(keycode)]);
	}

	public void keyPressed(int keycode) {
		lastKeyTick = frameCount;
		if (lastKey == keycode) {
			charIndex++;
		} else {
			charIndex = 1;
		}
		lastKey = keycode;
		recordInput(activeKeyMap[toGameKey(keycode)]);
	}










    // ring buffers of the keys pressed and released, read back one slot per frame







    public int framesSinceLanding;
    public int highGear;

    public byte stateFlag;
    public byte optionFlag;

    public int roadWidth;
    public byte curves[];
    public byte sineTable[];

    public int trackLength;
    public int checkpoints[];
    public int counters[];

    public int objects[];
    public byte checkpointIndex;
    public int blockIndex = -1;
    public int drawOrder[];
    public int drawCount;

    public void recordInput(int input) {
        inputState |= input;
        pressQueue[inputWriteIndex++] |= input;
        // Presses and releases share one write index wrapping at 16, so pressQueue and releaseQueue
        // must both hold 16 slots.
        inputWriteIndex &= 0xF;
    }

    public void recordRelease(int input) {
        // -1 - input equals ~input, so this clears exactly the released bits.
        inputState &= (-1 - input);
        releaseQueue[inputWriteIndex++] |= input;
        inputWriteIndex &= 0xF;
    }

    public void updateKeyState() {
        heldKeys = inputState;
        // Keeps only bits newly set since the last call. For example, previous 0b0101 and now
        // 0b0110 give 0b0011 & 0b0110 = 0b0010.
        newlyPressedKeys = ((heldKeys) ^ (keysPrevious)) & (heldKeys);
        keysPrevious = heldKeys;
    }



    public void advanceInputFrame() {
        // Releases are cleared before presses are applied, so a bit found in both queues of one
        // slot ends up set.
        replayedHeldKeys &= (-1 - releaseQueue[inputReadIndex]);
        replayedHeldKeys |= pressQueue[inputReadIndex];
        // The slot is emptied once read so it can be reused after the write index wraps.
        releaseQueue[inputReadIndex] = pressQueue[inputReadIndex] = 0;

        // The read index only moves while it is behind the write index. Keys buffered faster than
        // frames arrive one slot per frame, and once it catches up it stays on the slot it just
        // cleared.
        if (inputReadIndex != inputWriteIndex) {
            inputReadIndex = (inputReadIndex + 1) & 0xF;
        }

        heldKeys = replayedHeldKeys;
        newlyPressedKeys = ((heldKeys) ^ (keysPrevious)) & (heldKeys);
        keysPrevious = heldKeys;
    }

    public void resetInput() {
        for (inputReadIndex = 0; inputReadIndex < 16; pressQueue[inputReadIndex] = releaseQueue[inputReadIndex] = 0, inputReadIndex++) {
        }

        charIndex = 0;
        lastKeyTick = lastKey = newlyPressedKeys = keysPrevious = heldKeys = replayedHeldKeys = inputState = inputWriteIndex = 0;
        // The read index starts one behind write index 0. The first advance consumes the empty
        // slot 15 and then moves to slot 0.
        inputReadIndex = 15;
    }

    /**
     * Angles run 0..511 for a full turn; the 256-entry table covers half a turn and the second
     * half is negated. Cosine is sine shifted by 128, a quarter turn. Multiplying by 655 maps a
     * table entry of 100 to 65500, just under 1 << 16, and callers shift the product right by 16.
     */
    public int cosValue(int offset) {
        int retValue = sineTable[(128 + offset) & 0xff];
        if (offset > 128 && offset < 384)
            retValue = -retValue;

        return retValue * 655;
    }

    public int sinValue(int offset) {
        int retValue = sineTable[offset & 0xff];
        // An offset of exactly 256 reads index 0 and is not negated.
        if (offset > 256)
            retValue = -retValue;

        return retValue * 655;
    }

    /**
     * sineTable must already hold 256 bytes, since it is filled here, not allocated. The resource
     * is opened a second time because the sine table sits at an absolute offset earlier than where
     * the first read stops.
     */
    public void initTrack(int spawnX, int spawnY) {
        steeringRates = new int[8];
        accelerationBySpeed = new int[64];
        InputStream fstream = openResource("D3");
        skipBytes(fstream, 8206);
        readInts(fstream, steeringRates,0,8);
        readInts(fstream, accelerationBySpeed,0,64);
        closeQuietly(fstream);

        // One car record of 19 ints. enemyY has one entry to match.
        carRecord = new int[19 * 1];
        enemyY = new int[1];

        fstream = openResource("D3");
        skipBytes(fstream, 8498);
        readBytes(fstream, sineTable, 0, 256);
        closeQuietly(fstream);

        int lateralOffset = 0;


        int carRecordIndex = 0;

        for (int count = 0; count < 1; count++) {
            this.carRecord[carRecordIndex * 19 + 0] = -1;
            this.carRecord[carRecordIndex * 19 + 1] = -1;
            this.carRecord[carRecordIndex * 19 + 2] = -1;
            this.carRecord[carRecordIndex * 19 + 3] = -1;
            this.carRecord[carRecordIndex * 19 + 4] = -1;
            this.carRecord[carRecordIndex * 19 + 5] = -1;
            this.carRecord[carRecordIndex * 19 + 6] = -1;
            this.carRecord[carRecordIndex * 19 + 7] = -1;
            this.carRecord[carRecordIndex * 19 + 8] = -1;
            this.carRecord[carRecordIndex * 19 + 9] = -1;
            this.carRecord[carRecordIndex * 19 + 10] = -1;
            this.carRecord[carRecordIndex * 19 + 11] = -1;
            this.carRecord[carRecordIndex * 19 + 12] = -1;
            this.carRecord[carRecordIndex * 19 + 13] = -1;
            this.carRecord[carRecordIndex * 19 + 16] = -1;
            // Bit 0x8000 in word 15 enables the object collision pass in updatePhysics.
            this.carRecord[carRecordIndex * 19 + 15] = 0x8000;
            this.carRecord[carRecordIndex * 19 + 5] = -1;
            this.carRecord[carRecordIndex * 19 + 4] = -1;


            carRecordIndex += 1;
        }
        carRecordIndex = 0;

        // The car starts 768 units past cameraTrackPosition, wrapped by trackLength, so trackLength must
        // not be 0.
        int spawnDistance = (cameraTrackPosition + 768) % trackLength;

        for (int count = 0; count < 1; count++) {
            this.enemyY[carRecordIndex] = 0 - (carRecordIndex);

            this.carRecord[carRecordIndex * 19 + 0] = spawnX;
            this.carRecord[carRecordIndex * 19 + 1] = spawnY;

            this.carRecord[carRecordIndex * 19 + 2] = (lateralOffset) << 8;


            this.carRecord[carRecordIndex * 19 + 5] = spawnDistance;
            // Word 4 is word 5 wrapped into [0, curves.length << 16). Its upper 16 bits index
            // curves, and adding the length first keeps distances down to minus one length
            // non-negative.
            this.carRecord[carRecordIndex * 19 + 4] = (this.carRecord[carRecordIndex * 19 + 5] + (curves.length << 16)) % (curves.length << 16);

            lateralOffset += roadWidth / 2;

            if (lateralOffset > roadWidth / 2) {
                lateralOffset = -roadWidth / 4;
                spawnDistance += 0x1000;
            }

            spawnX++;
            spawnX = spawnX % 4;

            spawnY++;
            spawnY = spawnY % 4;

            carRecordIndex++;
        }


        sideHitTimer = 0;
        acquireSlot(1);
        if (carChoice == 0)
            acquireSlot(3);
        else
            acquireSlot(2);

    }

    /**
     * Each particle uses 7 ints of particleTable: 0-1 position, 2 depth, 3-4 current screen point,
     * 5-6 previous screen point. 40 particles need 280 ints. Below a speed of 50 in carRecord[9]
     * particles move flat; above it they are projected by dividing by depth.
     */
    public void drawParticles(int centreX) {
        screenGraphics.setColor(0xffffff);
        int particleBase;
        int streakOffset, verticalMove;

        for (int i = 0; i < 40; i++) {
            particleBase = 7 * i;

            if (carRecord[9] < 50) {
                if (particleTable[particleBase + 2] > 20)
                    particleTable[particleBase + 2] = 20;

                particleTable[particleBase + 5] = particleTable[particleBase + 0] + centreX;
                particleTable[particleBase + 6] = particleTable[particleBase + 1];
            } else {
                if (particleTable[particleBase + 2] <= 0)
                    particleTable[particleBase + 2] = 1;

                particleTable[particleBase + 5] = ((particleTable[particleBase + 0] << 8) / (particleTable[particleBase + 2])) + centreX;
                particleTable[particleBase + 6] = (particleTable[particleBase + 1] << 8) / (particleTable[particleBase + 2]);
            }

            if (carRecord[9] < 50) {
                if (sceneIndex == 2)
                    particleTable[particleBase + 1] += 10;
                else
                    particleTable[particleBase + 1] += 40;
            } else {

                if (sceneIndex == 2)
                    particleTable[particleBase + 1] += 2;
                else
                    particleTable[particleBase + 1] += 10;
                // Depth shrinks by speed / 64 each frame, so particles close in faster at higher
                // speed.
                particleTable[particleBase + 2] -= (carRecord[9] >> 6);
            }

            // Depth is kept at 1 or more so the projection below never divides by zero.
            if (particleTable[2 + particleBase] <= 0)
                particleTable[2 + particleBase] = 1;

            if (carRecord[9] < 50) {
                particleTable[3 + particleBase] = particleTable[5 + particleBase];
                particleTable[4 + particleBase] = particleTable[6 + particleBase] + particleTable[2 + particleBase];
            } else {
                particleTable[3 + particleBase] = ((particleTable[0 + particleBase] << 8) / (particleTable[2 + particleBase])) + centreX;
                particleTable[4 + particleBase] = (particleTable[1 + particleBase] << 8) / (particleTable[2 + particleBase]);
            }

            // A particle that leaves the screen or enters the bottom 16 rows is respawned.
            if (particleTable[3 + particleBase] <= screenWidth && particleTable[4 + particleBase] <= screenHeight - 16 && particleTable[3 + particleBase] >= 0 && particleTable[4 + particleBase] >= 0) {
                if (particleTable[2 + particleBase] > 0) {
                    if (sceneIndex == 2)
                        drawSprite(particleTable[5 + particleBase], particleTable[6 + particleBase], 524294 + (particleTable[2 + particleBase]) % 3, screenGraphics, backGraphics);
                    else {
                        // streak length depends on how far the particle moved
                        verticalMove = (particleTable[4 + particleBase]) - (particleTable[6 + particleBase]);

                        if (verticalMove > 20 && verticalMove < 40)
                            streakOffset = -20;
                        else if (verticalMove >= 40)
                            streakOffset = -35;
                        else
                            streakOffset = -10;
                        screenGraphics.drawLine(particleTable[5 + particleBase], particleTable[6 + particleBase], particleTable[3 + particleBase], particleTable[4 + particleBase] + streakOffset);
                    }
                }

            } else {
                resetParticle(i, 0, 0, particleTable);
            }

        }
    }

    public void resetParticle(int particleIndex, int b, int c, int targetTable[]) {
        int previousRange = 1;
        int positionXIndex = 7 * particleIndex + 0;
        int positionYIndex = 7 * particleIndex + 1;
        int previousXIndex = 7 * particleIndex + 5;
        int previousYIndex = 7 * particleIndex + 6;
        int depthIndex = 7 * particleIndex + 2;

        if (targetTable == particleTable) {
            previousRange = 1;
        }

        positionXIndex = 7 * particleIndex + 0;
        positionYIndex = 7 * particleIndex + 1;
        previousXIndex = 7 * particleIndex + 5;
        previousYIndex = 7 * particleIndex + 6;
        depthIndex = 7 * particleIndex + 2;

        if (targetTable == particleTable) {
            // Positions spread across the screen around its centre. With a width of 176, abs(r %
            // 177) - 88 gives -88..88.
            targetTable[positionXIndex] = Math.abs(effectsRandom.next() % (screenWidth + 1)) - (screenWidth >> 1);
            targetTable[positionYIndex] = Math.abs(effectsRandom.next() % (screenHeight + 1)) - (screenHeight >> 1);
            if (carRecord[9] < 50)
                targetTable[depthIndex] = Math.abs(sceneryRandom.next() % 20);
        }

        // With previousRange at 1, words 5 and 6 always become 0.
        targetTable[previousXIndex] = effectsRandom.next() % previousRange;
        targetTable[previousYIndex] = effectsRandom.next() % previousRange;
        if (carRecord[9] >= 50)
            targetTable[depthIndex] = 255;

    }

    /**
     * Words of the car record used here: 2 lateral position, 3 height, 4 and 5 track distance, 6
     * lateral speed, 7 vertical speed, 8 forward speed, 9 speed, 12 steering, 13 heading, 15
     * flags, 16 last object hit. Absolute indices such as carRecord[9] address record 0, so they
     * agree with the per-class form only when carIndex is 0.
     */
    public void updatePhysics(int carIndex) {
        int carOffset = carIndex * 19;
        int carWindowAhead;
        int objectWindowBehind = 0;
        int objectWindowAhead;
        int carWindowBehind;

        // 0x20000 is the finished flag set below as 0x0008 << 14. The car slows by 48 per frame
        // until it stops.
        if ((this.carRecord[15] & 0x20000) != 0) {
            if (carRecord[9] > 0)
                carRecord[9] -= 48;
            else
                carRecord[9] -= 12;
            if (counters[0] == 0) {
                drawSprite(98, 110, 786472, screenGraphics, backGraphics);
                drawSprite(78, 110, 786473, screenGraphics, backGraphics);
            }
            if (carRecord[9] < 0) {
                carRecord[9] = 0;
                if (counters[0] == 1) {
                    messageId = 65589;
                    timeOverStopped = 1;
                } else
                    controlsLocked = 1;
            }
        }

        if (timeOverStopped == 1) {
            if (timeOverFrames < 10)
                timeOverFrames += 1;
            else {
                currentState = 26;
                nextState = 26;
                newlyPressedKeys = 0;
            }
        }

        // 0x20D is 0x200 | 0x8 | 0x4 | 0x1. These per-frame flags are cleared here and re-derived
        // later in this frame.
        carRecord[carOffset + 15] &= ~0x0000020D;
        framesSinceLaunch++;
        if (framesSinceLanding >= 0)
            framesSinceLanding++;

        if ((carRecord[carOffset + 15] & 0x8000) != 0) {
            int reachAhead, lateralReachMinus, reachBehind, lateralReachPlus;

            // The car's window runs from 768 behind to 768 ahead on the wrapped track. The ahead
            // bound is pulled back by 512 when forward speed exceeds 3584.
            carWindowAhead = (carRecord[carOffset + 5] + 768) % trackLength;

            if (carRecord[carOffset + 8] > 3584)
                carWindowAhead = carWindowAhead - 512;
            carWindowBehind = (carRecord[carOffset + 5] - 768 + trackLength) % trackLength;

            for (int i = 0; i < drawCount; i++) {
                // Bits 16-23 of an object's second word give its type. The top byte, shifted
                // arithmetically and so signed, is its lateral position, and << 8 puts it in car
                // lateral units.
                int objectTypeCode = ((objects[drawOrder[i] + 1] & 0xff0000) >> 16);

                // reachAhead/reachBehind: reach along the track, lateralReachPlus/lateralReachMinus: reach across it
                if (objectTypeCode == 0x65) {
                    reachAhead = reachBehind = 0x400;
                    lateralReachPlus = lateralReachMinus = 0x1600;
                } else if (objectTypeCode == 0x66) {
                    reachAhead = reachBehind = 0x400;
                    lateralReachPlus = lateralReachMinus = 0x1400;
                } else if (objectTypeCode == 0x67) {
                    reachAhead = -0x300;
                    reachBehind = 0x900;
                    lateralReachPlus = lateralReachMinus = 0;
                } else if (objectTypeCode != 0x69 && objectTypeCode != 0x64) {
                    reachAhead = reachBehind = 0x400;
                    lateralReachPlus = lateralReachMinus = 0x2800;
                } else {
                    reachAhead = reachBehind = 0x400;
                    lateralReachPlus = lateralReachMinus = 0xF000;
                }


                objectWindowAhead = (objects[drawOrder[i]] + reachAhead) % trackLength;
                objectWindowBehind = (objects[drawOrder[i]] - reachBehind + trackLength) % trackLength;
                if (objectTypeCode == 0x67)
                    objectWindowBehind = (objects[drawOrder[i]] - 0x300 - reachBehind + trackLength) % trackLength;
                // Four cases cover the car's window and the object's window when either one wraps
                // past the end of the track. The car is inside when the two distance ranges
                // overlap modulo trackLength.
                if ((objectWindowBehind < objectWindowAhead && carWindowBehind < carWindowAhead && carWindowAhead > objectWindowBehind && carWindowBehind < objectWindowAhead) ||
                        (objectWindowBehind > objectWindowAhead && carWindowBehind < carWindowAhead && carWindowAhead > objectWindowBehind && carWindowBehind > objectWindowAhead) ||

                        (objectWindowBehind > objectWindowAhead && carWindowBehind > carWindowAhead && carWindowAhead < objectWindowBehind && carWindowBehind > objectWindowAhead) ||
                        (objectWindowBehind < objectWindowAhead && carWindowBehind > carWindowAhead && carWindowAhead > objectWindowBehind && carWindowBehind > objectWindowAhead)) {

                    // 5120 is the car's lateral half-width. Type 0x67 is never matched by this
                    // test.
                    if (carRecord[carOffset + 2] - 5120 < ((objects[drawOrder[i] + 1] >> 24) << 8) + lateralReachPlus && carRecord[carOffset + 2] + 5120 > ((objects[drawOrder[i] + 1] >> 24) << 8) - lateralReachMinus && objectTypeCode != 0x67) {
                        carRecord[15] |= 0x0008;

                        // carRecord[16] holds the last object triggered, so an object acts once while
                        // the car overlaps it. It goes back to -1 when nothing is hit.
                        if (carRecord[16] != drawOrder[i]) {
                            if (objectTypeCode != 0x67)
                                carRecord[16] = drawOrder[i];
                            if (objectTypeCode == 0x65) {
                                // A boost only applies on the ground (0x10 clear). It adds 384 up
                                // to a cap of 1536, or 3072 in high gear, and launches with
                                // vertical speed 6400.
                                if ((carRecord[carOffset + 15] & 0x0010) == 0x0000) {
                                    if (highGear == 0) {
                                        if (carRecord[9] < 1536)
                                            carRecord[9] += 384;
                                    } else {
                                        if (carRecord[9] < 3072)
                                            carRecord[9] += 384;
                                    }

                                    carRecord[carOffset + 7] = 6400;

                                    carRecord[carOffset + 15] |= 0x0010;
                                    framesSinceLaunch = 0;
                                    framesSinceLanding = -1;
                                }
                            } else if (objectTypeCode == 0x66) {
                                if ((carRecord[carOffset + 15] & 0x0010) == 0x0000) {
                                    if (carRecord[carOffset + 2] > ((objects[drawOrder[i] + 1] >> 24) << 8))
                                        carRecord[carOffset + 15] |= 0x80000;
                                    else
                                        carRecord[carOffset + 15] |= 0x40000;

                                    // The car is knocked 10240 away on the side it was on, and its
                                    // speed is halved.
                                    if ((carRecord[carOffset + 15] & 0x80000) != 0) {
                                        carRecord[6] = 5120;
                                        carRecord[2] += 5120 * 2;
                                        carRecord[12] -= carRecord[8];
                                        sideHitTimer = 3;
                                    } else {
                                        carRecord[6] = -5120;
                                        carRecord[2] -= 5120 * 2;
                                        carRecord[12] += carRecord[8];
                                        sideHitTimer = 3;
                                    }
                                    carRecord[carOffset + 9] = carRecord[carOffset + 9] >> 1;
                                }
                            } else if (objectTypeCode == 0x69) {
                                if (messageId != 65589) {
                                    playTrack(1, 0, soundSetting, 1);
                                    counters[2] += checkpoints[checkpointIndex + 1] * 10;
                                    checkpointBonusTime = checkpoints[checkpointIndex + 1];
                                    counters[3] = checkpoints[checkpointIndex + 1] * 10;
                                    checkpoints[checkpointIndex + 1] = 0;

                                    checkpointBonusTicks = 20;
                                    counters[0] = 0;
                                    carRecord[15] &= ~(0x0008 << 14);
                                    setTextBuffers(null, getCharRow(0));
                                }
                            } else if (objectTypeCode == 0x64 && messageId != 65589 && blockIndex > 4) {
                                counters[0] = 0;
                                raceTimes[trackIndex % 3] = elapsedTicks - 20;
                                if (playMode == 0) {
                                    raceFinished = 1;
                                    for (int n = 0; n < 3; n++) {
                                        if (raceTimes[trackIndex % 3] < bestTimes[trackIndex * 3 + n]) {

                                            recordRank = (byte) n;
                                            newRecord = 1;
                                            break;
                                        } else
                                            newRecord = 0;
                                    }
                                } else {
                                    raceFinished = 1;
                                    // In playMode 1 only the third run (championshipRace == 2) compares the sum
                                    // of the three times, and it stores that sum.
                                    if (championshipRace == 2) {
                                        int totalTime = 0;
                                        for (int n = 0; n < 3; n++)
                                            totalTime += raceTimes[n];
                                        for (int n = 0; n < 3; n++) {
                                            if (totalTime < cupBestTimes[cupBeingRaced * 3 + n]) {
                                                cupBestTimes[cupBeingRaced * 3 + n] = totalTime;

                                                recordRank = (byte) n;
                                                newRecord = 1;
                                                break;
                                            } else
                                                newRecord = 0;
                                        }
                                    } else
                                        newRecord = 0;

                                    championshipRace++;
                                }
                                carRecord[15] |= 0x0008 << 14;

                                playTrack(2, 0, soundSetting, 1);
                            }
                        }
                        // Only the first object the car overlaps is handled each frame.
                        break;
                    } else if (objectTypeCode == 0x67 && carRecord[carOffset + 3] == 0) {

                        // Type 0x67 acts only at height 0 and caps speed at 592.
                        if ((carRecord[carOffset + 15] & 0x8000) != 0 && waterTopRow != screenHeight - 16 && waterBottomRow != -1) {
                            if (carRecord[9] > 592)
                                carRecord[9] = 592;
                            carRecord[15] |= 0x0020 | 0x0040;
                        }
                    }
                }
            }
            if ((carRecord[carOffset + 15] & 0x0008) == 0x0000)
                carRecord[carOffset + 16] = -1;
        }



        if (bulletX == 1)
            steerFrameGroup = 0;
        else
            steerFrameGroup = 9;

        if ((carRecord[15] & 0x0080) == 0x0000) {
            if (lastKey == 48 && unlockCodeEntered == 1) {
                recordRank = (byte) 0;
                newRecord = 1;

                carRecord[15] |= 0x0008 << 14;

                if (playMode != 0) {
                    if (championshipRace == 2)
                        newRecord = 1;
                    else
                        newRecord = 0;
                    championshipRace++;
                }
                lastKey = 0;
            }

            if ((heldKeys & 4) != 0 && controlsLocked == 0) {
                carRecord[15] |= 0x0400;
                bulletX = 0;
            } else if ((heldKeys & 8) != 0) {
                carRecord[15] |= 0x0200;
            }

            if ((heldKeys & 1) != 0 && controlsLocked == 0) {
                steerFrameGroup = 18;
                if (steerFrameOffset < 4)
                    steerFrameOffset++;
                carRecord[15] |= 0x0400;

                // steeringRates holds a pair per value of word 1 (0..3), so it needs 8 entries. The
                // second value applies only while steering back across the centre, and steering is
                // clamped to ±28672.
                carRecord[12] -= (steeringRates[carRecord[1] << 1]);

                if (carRecord[12] > 0) {
                    carRecord[12] -= (steeringRates[(carRecord[1] << 1) + 1]);
                }

                if (carRecord[12] < -28672)
                    carRecord[12] = -28672;

            } else if ((heldKeys & 2) != 0 && controlsLocked == 0) {

                if (steerFrameOffset > -4)
                    steerFrameOffset--;
                steerFrameGroup = 18;
                carRecord[15] |= 0x0400;

                carRecord[12] += (steeringRates[carRecord[1] << 1]);

                if (carRecord[12] < 0) {
                    carRecord[12] += (steeringRates[(carRecord[1] << 1) + 1]);
                }

                if (carRecord[12] > 28672)
                    carRecord[12] = 28672;
            } else {
                // A carLean of ±5 holds steerFrameOffset where it is.
                if (carLean != 5 && carLean != -5) {
                    if (steerFrameOffset < carLean)
                        steerFrameOffset++;
                    if (steerFrameOffset > carLean)
                        steerFrameOffset--;
                }

                // With no steering key, word 12 returns toward 0 and stops there without
                // overshooting.
                if (carRecord[12] > 0) {
                    carRecord[12] -= (steeringRates[carRecord[1] << 1]);
                    if (carRecord[12] < 0)
                        carRecord[12] = 0;
                } else if (carRecord[12] < 0) {
                    carRecord[12] += (steeringRates[carRecord[1] << 1]);
                    if (carRecord[12] > 0)
                        carRecord[12] = 0;
                }
            }

            // newlyPressedKeys holds only newly pressed keys, so holding the key toggles the gear once.
            if ((newlyPressedKeys & 16) != 0 && controlsLocked == 0) {

                if (highGear == 1)
                    highGear = 0;
                else
                    highGear = 1;
            }

        }


        if ((carRecord[15] & 0x20000) != 0) {
            carRecord[carOffset + 15] &= ~0x0400;
        }

        if (highGear == 1) {
            if (carRecord[carOffset + 9] > 3072)
                carRecord[carOffset + 9] -= 48;

            // Dropping below 1536 in high gear arms counters[8], which delays the next brake step
            // by a tick.
            if (carRecord[carOffset + 9] < 3072 / 2 && counters[8] == 0)
                counters[8] = elapsedTicks + 1;
            else
                carRecord[carOffset + 15] |= 0x0400;
        } else {
            if (carRecord[carOffset + 9] > 1632) {
                carRecord[carOffset + 15] &= ~0x0400;
                carRecord[carOffset + 9] -= 48;
            }
        }
        if (carRecord[carOffset + 10] != 0) {
            carRecord[carOffset + 10]--;
        }
        int n = carRecord[carOffset + 3];

        // Gravity removes 1536 from vertical speed each frame.
        int jumpGravity = 1024 + 512;
        carRecord[carOffset + 7] -= jumpGravity;
        carRecord[carOffset + 3] += carRecord[carOffset + 7];


        if (carRecord[carOffset + 3] < 0) {
            carRecord[carOffset + 3] = 0;
            // bounce back with about 40% of the vertical speed
            carRecord[carOffset + 7] = -(carRecord[carOffset + 7] * 100) >> 8;

            // A bounce under 1536 stops. Landing at -4000 gives 400000 >> 8 = 1562 and bounces
            // again, while -3000 gives 1171 and stops.
            if (carRecord[carOffset + 7] < 1536) {
                carRecord[carOffset + 7] = 0;
                if (framesSinceLanding < 0)
                    framesSinceLanding = 0;
                carRecord[carOffset + 15] &= ~0x0010;
            } else {
                framesSinceLanding = 1;
            }

            // n holds the height before this frame, so the landing flag 0x4 is set only when the
            // car was in the air.
            if (n != 0) {
                carRecord[carOffset + 15] |= 0x0004;
            }
        }


        if (carRecord[3] > 0) {


            carRecord[carOffset + 15] |= 0x0010;

        }

        if (carRecord[carOffset + 3] <= 0) {

            int speedChange = 0;

            if ((carRecord[carOffset + 15] & 0x0200) != 0) {
                // Braking takes away 1024 / (speed / 256 + 1). At speed 3072 that is 1024 / 13 =
                // 78.
                speedChange = -1024 / ((carRecord[carOffset + 9] >> 8) + 1);
            } else if ((carRecord[15] & 0x20000) != 0) {
                speedChange = -1024 / ((carRecord[carOffset + 9] >> 5) + 1);
            } else if ((carRecord[carOffset + 15] & 0x0400) != 0) {

                // accelerationBySpeed is indexed by forward speed / 64, minus 16 in high gear, so forward
                // speeds up to 4095 stay inside its 64 entries.
                n = carRecord[8] >> 6;
                if (highGear == 1 && n - 16 > 0)
                    n -= 16;

                if (counters[8] > 0) {
                    if (elapsedTicks > counters[8]) {
                        speedChange = accelerationBySpeed[n];
                        counters[8] = 0;
                    }
                } else {
                    speedChange = accelerationBySpeed[n];
                }
            }

            carRecord[carOffset + 11] = speedChange;
            carRecord[carOffset + 9] += speedChange;

            if (carRecord[carOffset + 9] < 0) {
                carRecord[carOffset + 9] = carRecord[carOffset + 11] = 0;
                carRecord[carOffset + 15] &= ~0x0400;
            }
        }


        carRecord[carOffset + 15] &= ~0x1000;

        // This sets word 13 equal to word 12, so the heading takes the steering value in the same
        // frame.
        carRecord[carOffset + 13] -= (carRecord[carOffset + 13] - carRecord[carOffset + 12]);
        carRecord[carOffset + 6] = ((((carRecord[carOffset + 9]) * (sinValue(((carRecord[carOffset + 13]) >> 8) & 511)))) >> 16);
        carRecord[carOffset + 8] = ((((carRecord[carOffset + 9]) * (cosValue(((carRecord[carOffset + 13]) >> 8) & 511)))) >> 16);

        // the road curve pushes the car sideways in proportion to its forward speed
        int curvePush = curves[(carRecord[carOffset + 4] >> 16) % (curves.length)];
        // The curve entry times forward speed, divided by 16, is the sideways push.
        curvePush = curvePush * ((carRecord[carOffset + 8]));
        curvePush = curvePush / 16;
        carRecord[carOffset + 2] -= (curvePush);

        carRecord[carOffset + 2] += ((carRecord[carOffset + 6] << 2));

        carRecord[carOffset + 5] += (carRecord[carOffset + 8]);
        carRecord[carOffset + 4] = (carRecord[carOffset + 5] + (curves.length << 16)) % (curves.length << 16);

        // The lateral limit is (roadWidth << 7) + 9472. With roadWidth 176 that gives 22528 + 9472 =
        // 32000.
        if (carRecord[carOffset + 2] > (roadWidth << 7) + 9472) {
            carRecord[carOffset + 2] = (roadWidth << 7) + 9472;
            if (carRecord[carOffset + 6] > 0)
                carRecord[carOffset + 6] = 0;
        } else if (carRecord[carOffset + 2] < -((roadWidth << 7) + 9472)) {
            carRecord[carOffset + 2] = -((roadWidth << 7) + 9472);
            if (carRecord[carOffset + 6] < 0)
                carRecord[carOffset + 6] = 0;
        }

        // Within 5120 of that limit, flag 0x1 is set and speeds above 896 lose 336/3072 of
        // themselves. At speed 3072 that is 336.
        if ((Math.abs(carRecord[carOffset + 2])) > (roadWidth << 7) - 5120) {
            carRecord[carOffset + 15] |= 1;

            int bumpForce = 336 * carRecord[carOffset + 9] / 3072;
            if (carRecord[carOffset + 9] > 896)
                carRecord[carOffset + 9] -= bumpForce;
        }

    }


    public int textLength;


    public int projectedTop;
    public byte[] rawData;

    public int projectedX;
    public int projectedGroundY;
    public int slowMoving;
    public int steadyFrame;
    public int projectedScale;

    public void drawObject(int index) {
        // Each object occupies 19 consecutive ints in carRecord. Offsets 2 to 4 go to projectPoint as
        // a point, and offset 15 is a flag word. Reads of carRecord[3], [8], [9] and [15] without
        // recordOffset use object 0's values.
        int recordOffset = index * 19; // Precalculate index * 19

        // projectPoint leaves its result in projectedX and projectedTop. projectedX is copied to farX here because
        // the second projection below overwrites it. Nothing is drawn when this far point fails
        // to project.
        if (projectPoint(carRecord[recordOffset + 2] + (carRecord[recordOffset + 12] >> 3), carRecord[recordOffset + 3], carRecord[recordOffset + 4] + 2048)) {
            int farX = projectedX;

            // Adding the modulus before % keeps the wrapped coordinate non-negative for inputs
            // down to minus one modulus. With curves.length 4 the modulus is 262144, and -1000 wraps
            // to 261144.
            projectPoint(carRecord[recordOffset + 2], carRecord[recordOffset + 3], (carRecord[recordOffset + 4] + 0 + (curves.length << 16)) % (curves.length << 16));
            int nearX = projectedX;
            int spriteY = projectedGroundY;

            int brakePartY = projectedTop;
            int bodyY = projectedTop;
            int carSheetPartY = projectedTop;
            int tailY = projectedTop;
            int lockY = projectedTop;
            int blinkingPartY1 = projectedTop;
            int blinkingPartY2 = projectedTop;
            int rightLegY1 = projectedTop;
            int leftLegY1 = projectedTop;

            // Clamps the far point to within 24 px of the near one, since the lean ladder below
            // tops out at 22.
            if (farX > nearX + 24) {
                farX = nearX + 24;
            } else if (farX < nearX - 24) {
                farX = nearX - 24;
            }

            // Clamped to 0..15. A projectedScale of 0 gives 55188 / 2864 = 19, which is clamped to 15.
            int sizeFrame = (55188 - projectedScale) / 2864;
            if (sizeFrame < 0) {

                sizeFrame = 0;
            } else if (sizeFrame >= 16) {

                sizeFrame = 15;
            }

            // Lean of the sprite from the horizontal offset between the two projected points
            carLean = 0;
            // The far point is held within 24 px above, so |dx| is at most 24 and the ladder
            // yields -4..4. A dx of 13 gives 2, and a dx of 0 falls to the else branch and gives
            // 0.
            int dx = nearX - farX;
            if (dx > 0) {
                if (dx >= 22) {
                    carLean = 4;
                } else if (dx >= 18) {
                    carLean = 3;
                } else if (dx >= 12) {
                    carLean = 2;
                } else if (dx >= 6) {
                    carLean = 1;
                }
            } else {
                dx = farX - nearX;
                if (dx >= 22) {
                    carLean = -4;
                } else if (dx >= 18) {
                    carLean = -3;
                } else if (dx >= 12) {
                    carLean = -2;
                } else if (dx >= 6) {
                    carLean = -1;
                }
            }

            if (carLean > 4) {
                carLean = 4;
            }

            if (carLean < -4) {
                carLean = -4;
            }

            // Flags 0x40000 and 0x80000 override the lean with -5 or 5. These values pick fixed
            // side sprites below and clip one light each to its full height. They stay set while
            // sideHitTimer runs and are cleared once it reaches 0.
            if ((carRecord[recordOffset + 15] & 0x40000) != 0) {
                carLean = -5;
            } else if ((carRecord[recordOffset + 15] & 0x80000) != 0) {
                carLean = 5;
            }

            // Part base ids are 11 apart, matching the 11 lean values -5..5, so adding carLean
            // never reaches the next part's frames.
            drawSprite(nearX, spriteY, 65541 + carLean, screenGraphics, backGraphics);

            slowMoving = 1;
            steadyFrame = 1;
            int speedStep = carRecord[recordOffset + 9] >> 9;
            if (speedStep > 2) {
                slowMoving = 0;
            } else {
                slowMoving = 1;
            }

            if (carRecord[recordOffset + 3] > 0) {
                if (framesSinceLaunch == 0) {
                    blinkingPartY1++;
                    blinkingPartY2++;
                    carSheetPartY += 2;
                    tailY += 2;
                    lockY += 2;
                    brakePartY += 2;
                } else if (framesSinceLaunch == 1) {
                    blinkingPartY1 += 2;
                    blinkingPartY2 += 2;
                    carSheetPartY += 3;
                    tailY += 3;
                    lockY += 3;
                    brakePartY += 3;
                } else if (framesSinceLaunch == 2) {
                    // carSheetPartY and tailY net +2 in this phase, the -2 and +4 combined. Phase 3
                    // and above keep only the -2.
                    blinkingPartY1 += 3;
                    blinkingPartY2 += 3;

                    carSheetPartY -= 2;
                    tailY -= 2;

                    carSheetPartY += 4;
                    tailY += 4;
                    lockY += 4;
                    brakePartY += 4;
                } else if (framesSinceLaunch >= 3) {
                    blinkingPartY1 += 3;
                    blinkingPartY2 += 3;

                    carSheetPartY -= 2;
                    tailY -= 2;
                }
            } else {
                if (framesSinceLanding >= 0 && framesSinceLanding < 5) {

                    if (framesSinceLanding == 0) {
                        tailY++;
                        carSheetPartY++;
                        lockY++;
                        brakePartY++;
                        slowMoving = 1;
                    } else if (framesSinceLanding == 1) {
                        tailY += 2;
                        carSheetPartY++;

                        lockY += 2;
                        brakePartY += 2;
                    } else if (framesSinceLanding == 2) {
                        tailY += 4;
                        carSheetPartY += 2;

                        lockY += 4;
                        brakePartY += 4;
                    }
                } else {
                    if (speedStep > 2) {
                        steadyFrame = 0;
                        // This is nonzero unless bits 0 and 2 are both clear. A fast object
                        // therefore jitters on about one call in four when the random bits are
                        // evenly spread.
                        if ((effectsRandom.next() & 5) != 0) {
                            steadyFrame = 1;
                        }
                    } else {
                        steadyFrame = 1;
                    }

                    if (steadyFrame == 0) {
                        tailY++;
                        lockY++;
                        brakePartY++;
                        carSheetPartY--;
                    }

                    if (speedStep > 0 && (carRecord[15] & 0x200) != 0) {
                        tailY++;
                        brakePartY--;
                        lockY--;
                    }

                    if (speedStep > 3) {
                        blinkingPartY1 -= 1 * (effectsRandom.next() % 2);
                        blinkingPartY2 -= 1 * (effectsRandom.next() % 2);
                    } else if (speedStep > 1) {
                        blinkingPartY1 -= 1 * (effectsRandom.next() & 1);
                        blinkingPartY2 -= 1 * (effectsRandom.next() & 1);
                    } else {
                        // Here speedStep is at most 1, so each shift is 0 or speedStep per random bit.
                        blinkingPartY1 -= speedStep * (effectsRandom.next() & 1);
                        blinkingPartY2 -= speedStep * (effectsRandom.next() & 1);
                    }
                }
            }

            drawSprite(nearX, bodyY, 65552 + carLean, screenGraphics, backGraphics);

            drawSprite(nearX, leftLegY1, 65563 + carLean, screenGraphics, backGraphics);

            drawSprite(nearX, tailY, 65574 + carLean, screenGraphics, backGraphics);

            // Lean ±5 uses fixed frames. Otherwise a negative elapsedTicks selects the startAnimationFrame
            // sequence, and a non-negative one selects by steerFrameGroup + steerFrameOffset. carChoice 1
            // and the other values use separate id ranges.
            if (carLean != 5 && carLean != -5) {
                if (elapsedTicks < 0) {
                    if (carChoice == 1) {
                        drawSprite(nearX, carSheetPartY, 131099 + startAnimationFrame, screenGraphics, backGraphics);
                    } else {
                        drawSprite(nearX, carSheetPartY, 196635 + startAnimationFrame, screenGraphics, backGraphics);
                    }
                }

                if (elapsedTicks >= 0) {
                    if (carChoice == 1) {
                        drawSprite(nearX, carSheetPartY, 131076 + steerFrameGroup + steerFrameOffset, screenGraphics, backGraphics);
                    } else {
                        drawSprite(nearX, carSheetPartY, 196612 + steerFrameGroup + steerFrameOffset, screenGraphics, backGraphics);
                    }
                }
            } else {
                if (carChoice == 1) {
                    if (carLean == -5) {
                        drawSprite(nearX, carSheetPartY, 131110, screenGraphics, backGraphics);
                    } else {
                        drawSprite(nearX, carSheetPartY, 131111, screenGraphics, backGraphics);
                    }
                } else {
                    if (carLean == -5) {
                        drawSprite(nearX, carSheetPartY, 196646, screenGraphics, backGraphics);
                    } else {
                        drawSprite(nearX, carSheetPartY, 196647, screenGraphics, backGraphics);
                    }
                }
            }

            if (carChoice == 0) {
                if (carLean == -5 || carLean == 5) {
                    if (carLean == -5) {
                        if (carRecord[9] > 0) {
                            drawSprite(nearX, carSheetPartY, 196713 + (frameCount & 1), screenGraphics, backGraphics);
                        } else {
                            drawSprite(nearX, carSheetPartY, 196713, screenGraphics, backGraphics);
                        }
                    } else {
                        if (carRecord[9] > 0) {
                            drawSprite(nearX, carSheetPartY, 196715 + (frameCount & 1), screenGraphics, backGraphics);
                        } else {
                            drawSprite(nearX, carSheetPartY, 196715, screenGraphics, backGraphics);
                        }
                    }

                } else {
                    if (elapsedTicks < 0) {
                        drawSprite(nearX, carSheetPartY, 196702 + startAnimationFrame, screenGraphics, backGraphics);
                    } else if (carRecord[9] > 0) {
                        // While carRecord[9] is positive, odd frames add 9 to switch to a second set
                        // of frames.
                        drawSprite(nearX, carSheetPartY, 196652 + (frameCount & 1) * 9 + (steerFrameGroup << 1) + steerFrameOffset, screenGraphics, backGraphics);
                    } else {
                        drawSprite(nearX, carSheetPartY, 196652 + (steerFrameGroup << 1) + steerFrameOffset, screenGraphics, backGraphics);
                    }
                }
            }

            // Advances on odd frames only and stops at 10, so the sequence shows frames 0..10 at
            // half the frame rate.
            if (elapsedTicks < 0 && startAnimationFrame < 10) {
                if ((frameCount & 1) != 0) {
                    startAnimationFrame++;
                }
            }

            drawSprite(nearX, rightLegY1, 65585 + carLean, screenGraphics, backGraphics);

            drawSprite(nearX, lockY, 65596 + carLean, screenGraphics, backGraphics);

            if ((carRecord[15] & 0x200) != 0) {
                drawSprite(nearX, brakePartY, 65607 + carLean, screenGraphics, backGraphics);
            }

            // Speed from offset 9 becomes a blink mask: 1 gives 4, 2 gives 2, and 3 or more gives
            // 1, while 0 stays 0. With mask 0 the test below always holds, so a still object never
            // alternates. Offset 9 = 256 gives mask 2, which switches every two frames.
            int blinkMask = carRecord[recordOffset + 9] >> 7;
            if (blinkMask > 3) {
                blinkMask = 3;
            }

            if (blinkMask != 0) {
                blinkMask = (1 << (3 - (blinkMask)));
            }

            if ((frameCount & blinkMask) == blinkMask) {
                drawSprite(nearX, blinkingPartY2, 65618 + carLean, screenGraphics, backGraphics);
                drawSprite(nearX, blinkingPartY1, 65640 + carLean, screenGraphics, backGraphics);
            } else {
                drawSprite(nearX, blinkingPartY2, 65629 + carLean, screenGraphics, backGraphics);
                drawSprite(nearX, blinkingPartY1, 65651 + carLean, screenGraphics, backGraphics);
            }

            int lightClip1 = 0;
            int lightClip2 = 0;
            int bodyLightY = 0;
            int frontLightY1 = 0;
            int frontLightY2 = 0;
            int bodyLightX = 0;
            int frontLightX1 = 0;
            int frontLightX2 = 0;
            int lightSprite1 = 65657;
            int lightSprite2 = 65657;
            // Light positions are taken from the sprites drawn above
            if (elapsedTicks >= 0) {
                int spriteIndex = 65618 + carLean;
                if (carLean >= 0) {
                    frontLightX2 = nearX - getOffsetX(spriteIndex);
                } else {
                    frontLightX2 = nearX - getOffsetX(spriteIndex) + getWidth(spriteIndex);
                }
                frontLightY2 = blinkingPartY2 - getOffsetY(spriteIndex) + getHeight(spriteIndex);

                spriteIndex = 65640 + carLean;
                if (carLean >= 0) {
                    frontLightX1 = nearX - getOffsetX(spriteIndex) + getWidth(spriteIndex);
                } else {
                    frontLightX1 = nearX - getOffsetX(spriteIndex);
                }
                frontLightY1 = blinkingPartY1 - getOffsetY(spriteIndex) + getHeight(spriteIndex);

                spriteIndex = 65552 + carLean;
                if (carLean >= 0) {
                    bodyLightX = nearX - getOffsetX(spriteIndex);
                } else {
                    bodyLightX = nearX - getOffsetX(spriteIndex) + getWidth(spriteIndex);
                }
                bodyLightY = bodyY - getOffsetY(spriteIndex) + getHeight(spriteIndex);

                spriteIndex = 65563 + carLean;
                if (carLean >= 0) {
                    int leftLightX = nearX - getOffsetX(spriteIndex);
                } else {
                    int leftLightX = nearX - getOffsetX(spriteIndex) + getWidth(spriteIndex);
                }
                int leftLightY = leftLegY1 - getOffsetY(spriteIndex) + getHeight(spriteIndex);

                // Flag 0x20, and 0x40 for the other side, swaps in another light pair. With
                // carRecord[9] at 0 the clip equals the full sprite height.
                if ((carRecord[recordOffset + 15] & 0x20) != 0) {
                    lightSprite2 = 65667 + (frameCount & 1);
                    if (carRecord[9] == 0) {
                        lightClip2 = getHeight(lightSprite2);
                    } else {
                        lightClip2 = 0;
                    }
                } else {
                    if (sceneIndex == 2) {
                        lightSprite2 = 65662 + (frameCount & 1);
                    } else {
                        lightSprite2 = 65657 + (frameCount & 1);
                    }
                    // The clip shrinks as carRecord[8] grows, in steps of 64. A 12-px sprite with
                    // carRecord[8] = 320 gets clip 12 - 5 = 7. Negative results are raised to 0
                    // below.
                    lightClip2 = getHeight(lightSprite2) - (carRecord[8] >> 6);
                }

                if ((carRecord[recordOffset + 15] & 0x40) != 0) {
                    lightSprite1 = 65667 + (frameCount & 1);
                    if (carRecord[9] == 0) {
                        lightClip1 = getHeight(lightSprite1);
                    } else {
                        lightClip1 = 0;
                    }
                } else {
                    if (sceneIndex == 2) {
                        lightSprite1 = 65662 + (frameCount & 1);
                    } else {
                        lightSprite1 = 65657 + (frameCount & 1);
                    }
                    lightClip1 = getHeight(lightSprite1) - (carRecord[8] >> 6);
                }

                if ((carRecord[recordOffset + 15] & 0x40000) != 0) {
                    lightClip1 = getHeight(lightSprite1);
                }
                if ((carRecord[recordOffset + 15] & 0x80000) != 0) {
                    lightClip2 = getHeight(lightSprite2);
                }

                if (lightClip1 < 0) {
                    lightClip1 = 0;
                }
                if (lightClip2 < 0) {
                    lightClip2 = 0;
                }

            }

            // Each light is drawn lowered by its clip amount, and the same amount is passed as a
            // clip offset. When the lean is negative the two sides swap sprites. With lean 0 no
            // body light is drawn.
            if (elapsedTicks >= 0 && carRecord[3] <= 0) {
                if (carLean >= 0) {
                    drawSpriteClipped(frontLightX1, frontLightY1 + lightClip1, lightSprite1 + 2, screenGraphics, backGraphics, 0, lightClip1, 255, 255);
                } else {
                    drawSpriteClipped(frontLightX1, frontLightY1 + lightClip2, lightSprite2, screenGraphics, backGraphics, 0, lightClip2, 255, 255);
                }

                if (carLean >= 0) {
                    drawSpriteClipped(frontLightX2, frontLightY2 + lightClip2, lightSprite2, screenGraphics, backGraphics, 0, lightClip2, 255, 255);
                } else {
                    drawSpriteClipped(frontLightX2, frontLightY2 + lightClip1, lightSprite1 + 2, screenGraphics, backGraphics, 0, lightClip1, 255, 255);
                }

                if (carLean > 0) {
                    drawSpriteClipped(bodyLightX, bodyLightY + lightClip2, lightSprite2, screenGraphics, backGraphics, 0, lightClip2, 255, 255);
                } else if (carLean < 0) {
                    drawSpriteClipped(bodyLightX, bodyLightY + lightClip1, lightSprite1 + 2, screenGraphics, backGraphics, 0, lightClip1, 255, 255);
                }
            }

            // sideHitTimer counts down once per drawn object, and the override flags are cleared
            // only on a call that finds it at 0.
            if (sideHitTimer > 0) {
                sideHitTimer--;
            } else {
                carRecord[recordOffset + 15] &= ~0xc0000;
            }
        }

        // Clears bits 0x20 and 0x40 in index 15, the flag word of object 0, on every call, even
        // when nothing was projected. Those light flags therefore last only until the next draw.
        carRecord[15] &= ~0x60;
    }

    /**
     * With titleImage null, drawTitle skips the image and centres on titleHeight alone.
     */
    public void releaseImage() {
        titleImage = null;
        System.gc();
    }

    // Handles text input. string is the text to edit, maxLength its length.
    // Returns 0 while text editing, 1 when fire ends the input, 128 otherwise
    public int handleTextInput(char[] string, int maxLength) {
        char currentChar;
        String letterRow = null;

        // Priming runs only while framesInState and stateStage are both 0, and string must hold at least
        // maxLength chars. The identity check stops a repeat priming from saving textKeyMap over
        // the table that fire restores.
        if (framesInState == 0 && stateStage == 0) {
            // On first time in, prime the state
            lastEditFrame = 0;
            editPosition = 0;
            // Copy the string into the input string
            inputText = new char[maxLength];
            System.arraycopy(string, 0, inputText, 0, maxLength);
            // Switch to the text entry table, keeping the previous one
            if (activeKeyMap != textKeyMap) {
                resetInput();
                savedKeyMap = activeKeyMap;
                activeKeyMap = textKeyMap;
            }
            return 0;
        }

        // Was a key pressed last cycle?
        if (newlyPressedKeys != 0) {
            // Remember this tick
            lastEditFrame = framesInState;
            // If number pressed, find what alpha character it maps to

            if (lastKey >= 48 && lastKey <= 57) {
                // Load the alpha string
                letterRow = new String(getCharRow(lastKey - 48 + 65544));

                if (lastDigit != lastKey) {
                    if (lastDigit != 0) {
                        // Advance to next character if not first
                        if (editPosition < maxLength - 1) {
                            editPosition++;
                        }
                    }
                    charIndex = 0; // New number pad selection
                    lastDigit = lastKey;
                }

                // Update the character currently pointed to
                inputText[editPosition] = letterRow.charAt(charIndex % letterRow.length());
                return 0;
            } else {
                lastDigit = 0;
            }

            // Fire ends the input
            if ((newlyPressedKeys & 0x10) != 0) {
                resetInput(); // Reset the input
                activeKeyMap = savedKeyMap;
                return 1;
            }

            // Adjust position left
            if (editPosition > 0
                    && (newlyPressedKeys & 1) != 0) {
                editPosition--;
            }
            // Adjust position right
            if (editPosition < (maxLength - 1)
                    && (newlyPressedKeys & 2) != 0) {
                editPosition++;
            }

            // Now check for up/down
            if ((newlyPressedKeys & 0xc) != 0) {
                letterRow = new String(getCharRow(65543));
                currentChar = inputText[editPosition]; // Current character being updated

                // Find the index of the character on the current line
                int index = letterRow.indexOf(currentChar);
                // Increment it to the next character
                index++;
                // Step backwards instead
                if (newlyPressedKeys == 4) {
                    index = index - 2;
                }

                // Wrap if needed
                if (index >= letterRow.length()) {
                    index = 0; // Wrap around
                }
                // Handle wrap the other way
                if (index < 0) {
                    index = letterRow.length() - 1;
                }

                // Update the character currently pointed to
                inputText[editPosition] = letterRow.charAt(index);

                return 0;
            }
        } else {
            // Check and see if timing in or not
            if ((framesInState - lastEditFrame) > 15) {
                if (editPosition < maxLength - 1) {
                    if (lastDigit != 0) {
                        // advance on 'timeout'
                        lastDigit = 0;
                        charIndex = 0;
                        editPosition++;
                    }
                }
            }
        }
        // 128 is returned both after a left/right move and when no key was pressed.
        return 128;
    }

    /**
     * time counts tenths of a second. Glyphs are drawn right to left from x, 8 px apart, with a
     * 4-px step before glyph 851981. Digit glyphs are 851968 plus the digit, so 754 shows tenths
     * 4, seconds 15 and minutes 1.
     */
    public void drawTime(int x, int digitsY, int time) {
        int rest = time;
        int tenths = rest % 10;
        rest = rest / 10;
        if (tenths > 10) {
            tenths = tenths / 10;
        }

        int secTens = rest % 60;
        int secUnits = secTens % 10;
        secTens = secTens / 10;
        rest = rest / 60;
        int minUnits = rest % 10;
        rest = rest / 10;
        // From 100 minutes up, every digit is set to 9.
        if (rest / 10 != 0) {
            rest = minUnits = secUnits = secTens = tenths = 9;
        }

        x -= 8;
        drawSprite(x, digitsY, 851968, screenGraphics, backGraphics);
        x -= 8;
        drawSprite(x, digitsY, 851968 + tenths, screenGraphics, backGraphics);
        x -= 8;
        drawSprite(x, digitsY, 851980, screenGraphics, backGraphics);
        x -= 8;
        drawSprite(x, digitsY, 851968 + secUnits, screenGraphics, backGraphics);
        x -= 8;
        drawSprite(x, digitsY, 851968 + secTens, screenGraphics, backGraphics);
        x -= 4;
        drawSprite(x, digitsY, 851981, screenGraphics, backGraphics);
        x -= 8;
        drawSprite(x, digitsY, 851968 + minUnits, screenGraphics, backGraphics);
        x -= 8;
        drawSprite(x, digitsY, 851968 + rest, screenGraphics, backGraphics);
    }

    // Measures the text, then renders it centred into an off-screen image
    public void buildTitleImage(int textId, int width, int maxTextHeight) {
        // The first drawText, after applyFont(null, ...), is used for its returned height. A
        // height of 30 gives a 34-px image with the text drawn at y 17.
        applyFont(null, 0, 0, 0);
        setTextParams(16, 12105950, 3223920, 0, width - 3 - 2, maxTextHeight, titlePageStart);
        int flags = 4 | 1;
        int height = drawText(getCharRow(textId), 0, 0, 17, flags);
        height += 4;
        titleImage = Image.createImage(width, height);
        Graphics g = titleImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int drawFlags = flags | 2;
        int textY = height >> 1;
        applyFont(g, 0, 0, 0);
        drawText(getCharRow(textId), width >> 1, textY, 17, drawFlags);
        titleNextPageStart = getTextEnd();
        // titleHeight holds the image height, which drawTitle uses to centre and to place the
        // markers.
        titleHeight = height;
        rebuildTitle = 0;
    }

    public void drawTitle() {
        int top;
        if (titleImage != null) {
            int boxHeight = titleImage.getHeight() + 14;
            // titlePlacement -1 centres in screenHeight - 16, and -2 and -4 place the box at the
            // bottom. -3 places it at the top, and any value of 0 or more is used as top directly.
            if (titlePlacement == -1) {
                top = (screenHeight - 16 - titleHeight) >> 1;
            } else if (titlePlacement == -2) {
                top = screenHeight - 16 - boxHeight;
            } else if (titlePlacement == -3) {
                top = 0;
            } else if (titlePlacement == -4) {
                top = screenHeight - 16 - boxHeight;
            } else {
                top = titlePlacement;
            }

            // Centred on a 176-px width.
            int left = (screenWidth - titleImage.getWidth()) >> 1;
            screenGraphics.drawImage(titleImage, left, top, 0);
            titleImageTop = top;
            titleImageHeight = titleImage.getHeight();
        } else {
            top = (screenHeight - 16 - titleHeight) >> 1;
        }

        // Markers above and below the text, moving every 4 ticks
        if (currentState != 23 && stateStage == 1 && currentState != 25 && menuEntryCount > 1) {
            // x 88 is the middle of 176. framesInState >> 2 & 1 flips every 4 ticks, moving both
            // markers outward by 1 px.
            drawSprite(88, top - (framesInState >> 2 & 1), 983042, screenGraphics, backGraphics);
            drawSprite(88, top + titleHeight + (framesInState >> 2 & 1), 983043, screenGraphics, backGraphics);
        }
    }

    public int handleMenuInput(Graphics g, int[] entryTextIds, int startIndex, int numEntries) {
        // cursor is restored from savedCursors[currentState] on the first call only.
        if (framesInState == 0 && stateStage == 0) {
            // On first time in, restore the cursor of this state
            cursor = savedCursors[currentState];
        }

        // rebuildTitle 1 rebuilds the title image for the highlighted entry and places it at the
        // bottom, using titlePlacement -2.
        if (rebuildTitle == 1) {
            titlePlacement = -2;
            buildTitleImage(entryTextIds[cursor + startIndex], screenWidth, 0);
            titlePageStart = 0;
            rebuildTitle = 0;
        }

        menuEntryCount = numEntries;
        // State 25 steps with keys 1/2, the other menus with 8/4
        if (stateStage == 1) {
            if (currentState == 25) {
                if ((newlyPressedKeys & 0x80) != 0) {
                    return -1;
                }
                if ((newlyPressedKeys & 1) != 0) {
                    cursor++;
                    rebuildTitle = 0;
                } else if ((newlyPressedKeys & 2) != 0) {
                    cursor--;
                    rebuildTitle = 0;
                } else if ((newlyPressedKeys & 0x10) != 0) {
                    return cursor + startIndex;
                }
            } else {
                if ((newlyPressedKeys & 0x80) != 0) {
                    return -1;
                }
                if ((newlyPressedKeys & 8) != 0) {
                    cursor++;
                    rebuildTitle = 0;
                } else if ((newlyPressedKeys & 4) != 0) {
                    cursor--;
                    rebuildTitle = 0;
                } else if ((newlyPressedKeys & 0x10) != 0) {
                    return cursor + startIndex;
                }
            }

            // Wrapping handles only one step past either end, so cursor must start within
            // 0..numEntries-1. Returns -1 for 0x80, the entry index for 0x10 and 128 otherwise.
            if (cursor < 0) {
                cursor = menuEntryCount - 1;
            }
            if (cursor == menuEntryCount) {
                cursor = 0;
            }
        }
        return 128;
    }

    public void createFlagImage(int language) {
        int width = 64;
        int height = 48;
        // The 64x48 image is kept across calls and redrawn. A language value outside 0..4 leaves the
        // old pattern and redraws only the border.
        if (flagImage == null) {
            flagImage = Image.createImage(width, height);
        }

        Graphics g = flagImage.getGraphics();
        if (language == 0) {
            g.setColor(255);
            g.fillRect(0, 0, width, height);
            g.setColor(16777215);
            int step;
            for (step = 8;
                    step > 0;
                    step--) {
                g.drawLine(0, step, width - step, height);
            }

            for (step = 0;
                    step < 8;
                    step++) {
                g.drawLine(step, 0, width, height - step);
            }

            for (step = 8;
                    step > 0;
                    step--) {
                g.drawLine(width - step, 0, 0, height - step);
            }

            for (step = 0;
                    step < 8;
                    step++) {
                g.drawLine(width, step, step, height);
            }

            // The 3-px lines go over the 8-px white ones, leaving a white edge on each side.
            g.setColor(16711680);
            for (step = 3;
                    step > 0;
                    step--) {
                g.drawLine(0, step, width - step, height);
            }

            for (step = 0;
                    step < 3;
                    step++) {
                g.drawLine(step, 0, width, height - step);
            }

            for (step = 3;
                    step > 0;
                    step--) {
                g.drawLine(width - step, 0, 0, height - step);
            }

            for (step = 0;
                    step < 3;
                    step++) {
                g.drawLine(width, step, step, height);
            }

            g.setColor(16777215);
            g.fillRect(0, (height >> 1) - (height >> 3), width, height >> 2);
            g.fillRect((width >> 1) - (width >> 3), 0, width >> 2, height);
            g.setColor(16711680);
            g.fillRect(0, (height >> 1) - (height >> 4), width, height >> 3);
            g.fillRect((width >> 1) - (width >> 4), 0, width >> 3, height);
        } else if (language == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.setColor(255);
            g.fillRect(0, 0, width / 3, height);
            g.setColor(16711680);
            // A width of width >> 1 runs past the right edge, and drawing is clipped to the image.
            g.fillRect(width - width / 3, 0, width >> 1, height);
        } else if (language == 2) {
            g.setColor(16711680);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height / 3);
            g.setColor(16776960);
            g.fillRect(0, height - height / 3, width, height / 3);
        } else if (language == 3) {
            g.setColor(16776960);
            g.fillRect(0, 0, width, height);
            g.setColor(16711680);
            g.fillRect(0, 0, width, height >> 2);
            g.fillRect(0, height - (height >> 2), width, height >> 2);
            drawSprite(width / 3, height >> 1, 1441792, g, backGraphics);
        } else if (language == 4) {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.setColor(3184406);
            g.fillRect(0, 0, width / 3, height);
            g.setColor(16711680);
            g.fillRect(width - width / 3, 0, width >> 1, height);
        }

        g.setColor(0);
        g.drawRect(0, 0, width - 1, height - 1);
        language = 0;
        System.gc();
    }

    // Initialize to first run
    public void resetState() {
        championshipCup = 0;
        championshipRace = 0;
        introShown = 0;
        direction = 1;
        nameEntryPending = 1;
    }

    // Maps a character (capital letter, digit or '.') to its glyph index
    public char charToIndex(char c) {

        if (('A' <= c) && (c <= 'Z')) {
            c = (char) (c - 'A' + 16);
        } else if (('0' <= c) && (c <= '9')) {
            c = (char) (c - '0' + 6);
        } else if (c == '.') {
            c = 5;
        } else {
            c = 0;
        }
        return c;
    }

	public byte[] tempBytes;
	public static int levelIndex;
	public byte mode3;
	public int stateValue;


	public void resetGame() {
		highestUnlockedCup = 0;
		championshipCup = 0;
		championshipRace = 0;
		savedCarChoice = 0;
		bonusStageOpen = 0;
		direction = 1;
		nameEntryPending = 1;
		mode3 = 0;
		for (int letterCount = 0; letterCount < 39; letterCount++) {
			bestTimes[letterCount] = 99999;
		}
		for (int letterCount = 0; letterCount < 12; letterCount++) {
			cupBestTimes[letterCount] = 99999;
		}
		int letterCount = 27;
		int letterShift = 0;
		// After index 27 the letter index shifts by 3, e.g. i2 = 28 reads (28 + 3) % 27 = 4.
		for (int i2 = 0; i2 < 117; i2++) {
			raceRecordNames[i2] = charToIndex(dictionary[(i2 + letterShift) % letterCount]);
			if (i2 == 27) {
				letterShift += 3;
			}
		}
		for (int i2 = 0; i2 < 36; i2++) {
			cupRecordNames[i2] = charToIndex(dictionary[(i2 + letterShift) % letterCount]);
			if (i2 == 27) {
				letterShift += 3;
			}
		}
		for (int i2 = 0; i2 < 3; i2++) {
			championshipName[i2] = 'A';
		}
	}

	/**
	 * Record layout: bytes 0-3 length header, 5-6 scene and dialog, 7-15 counters and code, 16-171
	 * bestTimes, 172-219 cupBestTimes, 220-336 raceRecordNames, 337-372 cupRecordNames, 373-375 flags.
	 */
	public void saveGame(int saveSection) {
		if (saveSection == 0) {
			saveData[5] = (byte) soundSetting;
			saveData[6] = languageChoice;
		} else if (saveSection == 1) {
			saveData[7] = introShown;
			// Counters are stored as one signed byte each, so values outside -128..127 wrap when
			// saved.
			saveData[8] = (byte) bonusStageOpen;
			saveData[10] = (byte) championshipCup;
			saveData[9] = (byte) highestUnlockedCup;
			saveData[11] = (byte) championshipRace;
			saveData[12] = (byte) savedCarChoice;
			for (int i1 = 0; i1 < 3; i1++) {
				saveData[13 + i1] = (byte) championshipName[i1];
			}
			for (int i1 = 0; i1 < 117; i1++) {
				saveData[220 + i1] = (byte) raceRecordNames[i1];
			}
			for (int i1 = 0; i1 < 36; i1++) {
				saveData[337 + i1] = (byte) cupRecordNames[i1];
			}
			for (int i1 = 0; i1 < 39; i1++) {
				// Four bytes per entry: 16 + 39 * 4 = 172, where cupBestTimes begins.
				intToBytes(bestTimes[i1], saveData, 16 + i1 * 4);
			}
			for (int i1 = 0; i1 < 12; i1++) {
				intToBytes(cupBestTimes[i1], saveData, 172 + i1 * 4);
			}
			saveData[373] = mode3;
			saveData[375] = 0;
			saveData[374] = nameEntryPending;
		} else if (saveSection == 2) {
			saveData[375] = 1;
		}
		// A header of 376 marks a complete record; loadSaveData rejects any other value.
		intToBytes(376, saveData, 0);
		// If the full write does not report 376 bytes, a 4-byte record with a zero header is
		// written so the next load resets instead of reading partial data.
		if (writeRecord("S0", 0, 376, saveData) != 376) {
			intToBytes(0, saveData, 0);
			writeRecord("S0", 0, 4, saveData);
		}
	}

	public void loadGame(int i) {
		// Byte 375 equal to 0 means stored progress is restored; any other value falls back to
		// resetState.
		if (saveData[375] == 0) {
			mode3 = saveData[373];
			championshipName = null;
			bestTimes = null;
			cupBestTimes = null;
			raceRecordNames = null;
			cupRecordNames = null;
			bestTimes = new int[39];
			cupBestTimes = new int[12];
			raceRecordNames = new char[117];
			cupRecordNames = new char[36];
			championshipName = new char[3];
			introShown = saveData[7];
			bonusStageOpen = saveData[8];
			highestUnlockedCup = saveData[9];
			championshipCup = saveData[10];
			championshipRace = saveData[11];
			savedCarChoice = saveData[12];
			for (int i1 = 0; i1 < 3; i1++) {
				championshipName[i1] = (char) saveData[13 + i1];
			}
			for (int i1 = 0; i1 < 117; i1++) {
				raceRecordNames[i1] = (char) saveData[220 + i1];
			}
			for (int i1 = 0; i1 < 36; i1++) {
				cupRecordNames[i1] = (char) saveData[337 + i1];
			}
			for (int i1 = 0; i1 < 39; i1++) {
				bestTimes[i1] = bytesToInt(saveData, 16 + i1 * 4);
			}
			for (int i1 = 0; i1 < 12; i1++) {
				cupBestTimes[i1] = bytesToInt(saveData, 172 + i1 * 4);
			}
			mode3 = saveData[373];
			direction = saveData[375];
			nameEntryPending = saveData[374];
		} else {
			resetState();
		}
	}

	public void loadSaveData() {
		byte[] storedRecord = readRecord("S0", 0);
		// A missing record or wrong header starts fresh defaults and writes them back at once.
		if (storedRecord == null || bytesToInt(storedRecord, 0) != 376) {
			soundSetting = 1;
			for (int i = 0; i < 376; i++) {
				saveData[i] = 0;
			}
			resetGame();
			saveData[375] = 1;
			saveGame(1);
		} else {
			soundSetting = storedRecord[5];
			languageChoice = storedRecord[6];
			for (int i = 0; i < 376; i++) {
				saveData[i] = storedRecord[i];
			}
			loadGame(0);
		}
	}



	public void init(GameScreen owner) {
		savedCursors = new int[29];
		titleImage = null;
		// These buffers must exist before loadSaveData, which fills them through resetGame or
		// loadGame.
		saveData = new byte[376];
		bestTimes = null;
		cupBestTimes = null;
		raceRecordNames = null;
		cupRecordNames = null;
		championshipName = null;
		bestTimes = new int[39];
		cupBestTimes = new int[12];
		raceRecordNames = new char[117];
		cupRecordNames = new char[36];
		championshipName = new char[3];
		measureBuffer = new char[3];
		loadSaveData();
		acquireSlot(13);
		acquireSlot(0);
		stateDrawFlags = new int[28];

		{
			InputStream input = openResource("D0");
			skipBytes(input, 0);
			{
				readInts(input, stateDrawFlags, 0, 28);
			}
			closeQuietly(input);
		}


	}


	public void paintScreen(int fillHeight) {
		screenGraphics.setColor(15916390);
		screenGraphics.fillRect(0, 0, screenWidth, fillHeight);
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
			for (int tileX = -128; tileX < screenWidth; tileX += 128) {
				for (int tileY = 0; tileY < screenHeight + 128; tileY += 128) {
					drawSprite(tileX + scrollOffset, tileY - scrollOffset, 1179648 + (tileX & 1), screenGraphics, backGraphics);
				}
			}
			setClip(0, 0, screenWidth, fillHeight);
			screenGraphics.setClip(0, 0, screenWidth, fillHeight);
		}
		if ((drawFlags & 0x4000) == 0) {
			// With height 220 this draws at y = (204 >> 1) - 48 = 54.
			drawSprite(screenWidth >> 1, (screenHeight - 16 >> 1) - 48, 1179649, screenGraphics, backGraphics);
		}


	}


	public int count2;
	public byte[] bytesE;


        /**
         * Set to 0 or 1 in states 20 and 21, to the chosen row in state 18, and passed to
         * playTrack.
         */
        public byte[] byteData;
        public int extraState = 0;




        public int auxCounter;

        public int lives2 = 1;
        /**
         * Frames spent in the current state; 0 on the entry frame, and -1 briefly while a change
         * or a rebuild is being set up.
         */

        /**
         * Indexed by state number; holds the cursor row saved when that state was left.
         */


        /**
         * Index into unlockCodeKeys of the next key expected, 0-4.
         */





        /**
         * Runs one frame of the menu state machine. framesInState counts frames since entering
         * currentState. A change is requested by setting nextState and committed at the end of a
         * later frame.
         */
        public void updateFrame() {
            // 83 ms per frame is about 12 frames per second.
            frameDelay = 83L;
            int init = 0;

            if(this.frameCount == 0) {
                this.framesInState = 0;
                this.stateStage = 0;
            }
            // init is 1 only on the first frame of a state. framesInState counts frames since entry,
            // and stateStage stays 0 until the second frame.
            if(framesInState == 0 && stateStage == 0) {
                init = 1;
            }
            // Frame 0 of a state loads its draw flags and asks for a redraw. Frame 1 clears
            // buffered input and makes the state active, so a key held across the switch is not
            // taken as a choice in the new state. While leaving (stateStage 2), keys are dropped.
            if(this.stateStage == 0) {
                if(this.framesInState == 0) {
                    this.rebuildTitle = 1;
                    drawFlags = stateDrawFlags[this.currentState];
                }

                if(this.framesInState == 1) {
                    resetInput();
                    this.stateStage = 1;
                    this.newlyPressedKeys = 0;
                }
            } else if(this.stateStage == 2) {
                this.newlyPressedKeys = 0;
            }

            // This must stay after the stateDrawFlags load above. On the init frame drawFlags has
            // just been reloaded, and clearing these bits any earlier would be overwritten.
            if(init == 1 && (currentState == 22 || currentState == 15)) {
                acquireSlot(18);
                drawFlags &= ~0x0004;
                drawFlags &= ~0x4000;
            }

            int clipHeight = screenHeight;

            // Unless bit 0x200 is set, the bottom 16 pixels are left out of the clip, giving a
            // drawable height of 204 at 220. Many layouts below use screenHeight - 16 to match.
            if((drawFlags & 0x200) == 0) {
                clipHeight = screenHeight - 16;
            }
            setClip(0, 0, screenWidth, clipHeight);
            this.screenGraphics.setClip(0, 0, screenWidth, clipHeight);
            paintScreen(clipHeight);
            if(this.currentState != 17 && (drawFlags & 1) != 0) {
                drawSprite(screenWidth >> 1, 10, 1179650, this.screenGraphics, backGraphics);
            }
            if(this.currentState == 1) {
                if(init == 1) {
                    acquireSlot(19);
                    splashStartTime = System.currentTimeMillis();
                }
                this.screenGraphics.setColor(16777215);
                this.screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                // Each splash image (splashIndex 0, then 1) stays for at least 2000 ms. At splashIndex
                // 2, slots 15 and 18 are taken and the state moves to 17.
                if (splashIndex == 2) {
                    acquireSlot(15);
                    acquireSlot(18);
                    splashIndex = 0;
                    nextState = 17;
                } else if (framesInState > 0 && System.currentTimeMillis() - splashStartTime >= 2000) {
                    splashIndex++;
                    framesInState = 0;
                    splashStartTime = System.currentTimeMillis();
                } else if (stateStage != 2){
                    drawSprite(88, 110, 1245184 + splashIndex, screenGraphics, backGraphics);
                }
            } else if(this.currentState == 2) {
                if(init == 1) {
                    freeSlot(19);
                    acquireSlot(17);
                    setTextBuffers(getCharRow(1), null);
                    dialogStep = 1;
                }

                if(init == 1) {
                    playGroup(0);
                    playTrack(0, 0, this.soundSetting, 1);
                }

                // The side strips are tiled every 32 pixels down both edges, to screenHeight + 32,
                // so the last tile reaches the bottom.
                for(int y = 0; y < screenHeight + 32; y += 32) {
                    drawSprite(0, y, 1114114, this.screenGraphics, backGraphics);
                }
                for(int y = 0; y < screenHeight + 32; y += 32) {
                    drawSprite(screenWidth - 32, y, 1114115, this.screenGraphics, backGraphics);
                }
                // Subtraction binds tighter than the shift, so this is (220 - 16) / 2 = 102.
                drawSprite(screenWidth >> 1, screenHeight - 16 >> 1, 1114112, this.screenGraphics, backGraphics);
                drawSprite(screenWidth >> 1, screenHeight - 16 >> 1, 1179649, this.screenGraphics, backGraphics);
                drawSprite(screenWidth >> 1, screenHeight - 16 >> 1, 1114113, this.screenGraphics, backGraphics);

                // The stateStage check ignores fire on the entry frame.
                if((this.newlyPressedKeys & 16) != 0 && this.stateStage == 1) {
                    stopGroup(false);
                    lives2 = 1;
                    this.nextState = 3;
                }
            } else if(this.currentState == 17) {
                if(stateStage == 0 && framesInState == 0) {
                    cursor = languageChoice;
                    acquireSlot(22);
                    setTextBuffers(getCharRow(3), null);
                }

                if(framesInState == 0) {
                    createFlagImage(cursor);
                    menuEntryCount = 5;
                    titleImage = flagImage;
                    titleHeight = 48;
                }

                if(this.stateStage == 1) {
                    if(this.newlyPressedKeys == 4) {
                        // There are five choices, and they wrap: up from 0 goes to 4, down from 4
                        // goes to 0.
                        this.cursor = this.cursor - 1;
                        if(this.cursor < 0) {
                            this.cursor = 4;
                        }

                        // Setting framesInState to -1 makes it 0 after the end-of-frame increment.
                        // The block above then rebuilds the button image for the new cursor on the
                        // next frame, without re-running init, because stateStage is already 1.
                        this.framesInState = -1;
                    } else if(this.newlyPressedKeys == 8) {
                        this.cursor = this.cursor + 1;
                        if(this.cursor == 5) {
                            this.cursor = 0;
                        }

                        this.framesInState = -1;
                    } else if((this.newlyPressedKeys & 16) != 0) {
                        flagImage = null;
                        this.languageChoice = (byte)this.cursor;
                        setLanguage(this.languageChoice);
                        saveGame(0);
                        nextState = 21;
                        freeSlot(22);

                        // Entered from the options menu (5), this returns there; otherwise it
                        // continues to 21.
                        if(prevState == 5) {
                            this.nextState = 5;
                        }
                    }
                }
            } else if(this.currentState != 20 && this.currentState != 21) {

                if (this.currentState == 3) {
                    int menuId = 0;
                    if(init == 1) {
                        freeSlot(17);
                        setTextBuffers(getCharRow(3), null);
                    }
                    inputResult = handleMenuInput(this.screenGraphics, getMenuList(menuId), 0, getMenuList(menuId).length);

                    // 依次按下unlockCodeKeys中的按键后解除关卡限制
                    if(this.newlyPressedKeys != 0) {
                        // Each key equal to the next entry of unlockCodeKeys advances unlockCodeIndex, and
                        // any other key restarts it. After all five, championshipCup becomes 3 and unlockCodeEntered
                        // becomes 1, which turns off level locking in state 24.
                        if(this.lastKey == unlockCodeKeys[unlockCodeIndex]) {
                            ++unlockCodeIndex;
                            if(unlockCodeIndex == 5) {
                                championshipCup = 3;
                                unlockCodeEntered = 1;
                                unlockCodeIndex = 0;
                                this.screenGraphics.setColor(16777215);
                                this.screenGraphics.fillRect(0, 0, screenWidth, screenHeight - 16);
                            }
                        } else {
                            unlockCodeIndex = 0;
                        }
                    }

                    if(menuId == 0) {
                        if(inputResult == 0) {
                            this.nextState = 4;
                            loadGame(0);
                        } else if(inputResult == 2) {
                            this.nextState = 6;
                        } else if(this.inputResult == 1) {
                            this.nextState = 5;
                        } else if(this.inputResult == 3) {
                            this.messageId = 65593;
                            this.nextState = 15;
                            this.stateAfterConfirm = 27;
                        }
                    }
                } else if(this.currentState == 4) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(3), getCharRow(4));
                    }

                    this.inputResult = handleMenuInput(this.screenGraphics, getMenuList(2), 0, getMenuList(2).length);
                    if(this.inputResult == -1) {
                        this.errorCode = this.inputResult;
                        this.nextState = 3;
                    } else if(this.inputResult == 1) {
                        playMode = 1;
                        loadGame(0);

                        // nameEntryPending is cleared only after code entry in state 10. Until then,
                        // playMode 1 goes through states 25 and 10.
                        if(this.nameEntryPending == 1) {
                            this.nextState = 25;
                        } else {
                            this.nextState = 12;
                        }
                    } else if(this.inputResult == 0) {
                        playMode = 0;
                        this.nextState = 25;
                    } else if(this.inputResult == 2) {
                        nextState = 7;
                    }
                } else if(this.currentState == 12) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(3), getCharRow(4));
                    }

                    this.inputResult = handleMenuInput(this.screenGraphics, getMenuList(8), 0, getMenuList(8).length);
                    if(this.inputResult == -1) {
                        nextState = 4;
                    } else if(this.inputResult == 0) {
                        loadGame(0);
                        this.nextState = 23;
                    } else if(this.inputResult == 1) {
                        nextState = 13;
                    }
                } else if(this.currentState == 13) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(5), getCharRow(6));
                    }

                    buildTitleImage(65582, screenWidth - 0, screenHeight - 16 - 16);
                    if((this.newlyPressedKeys & 128) != 0) {
                        this.nextState = 12;
                    }

                    if((this.newlyPressedKeys & 16) != 0) {
                        resetState();
                        this.nextState = 25;
                    }
                } else if(this.currentState == 15) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(5), getCharRow(6));
                        savedCursors[this.currentState] = 0;
                    }

                    if(this.rebuildTitle == 1) {
                        buildTitleImage(this.messageId, screenWidth - 0, screenHeight - 16 - 16);
                    }

                    if((this.newlyPressedKeys & 128) != 0) {
                        this.nextState = this.prevState;
                    } else if((this.newlyPressedKeys & 16) != 0) {
                        if(this.prevState == 22) {
                            setTextBuffers(null, null);
                        }

                        if(stateAfterConfirm == 27) {
                            // Setting currentState directly skips the leaving frame. nextState
                            // then equals currentState, so no transition starts and state 27 runs
                            // on the next frame.
                            this.nextState = 27;
                            this.currentState = 27;
                        } else {
                            if(stateAfterConfirm == 3) {
                                releaseResources();
                            }
                            this.nextState = stateAfterConfirm;
                        }
                    }
                } else if(this.currentState == 28) {
                    ;
                } else if(this.currentState == 27) {
                    app.state = 0;
                } else if(this.currentState == 26) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(3), null);
                        this.titlePageStart = 0;
                        this.titleNextPageStart = 0;
                        if(messageId == 65589) {
                            releaseResources();
                        }
                    }

                    if(this.rebuildTitle == 1) {
                        buildTitleImage(this.messageId, screenWidth - 0, screenHeight - 16 - 16);
                    }

                    // A nonzero titleNextPageStart makes fire request a redraw instead of returning to
                    // prevState. The messageId checks below override nextState on every fire press.
                    if((this.newlyPressedKeys & 16) != 0) {
                        this.titlePageStart = titleNextPageStart;
                        if(this.titlePageStart != 0) {
                            this.rebuildTitle = 1;
                        } else {
                            this.nextState = this.prevState;
                        }

                        if(messageId == 65589) {
                            if(this.playMode == 0) {
                                this.nextState = 24;
                            } else {
                                this.nextState = 23;
                            }
                        }

                        if(messageId == 65580) {
                            this.nextState = 3;
                        }

                        // This runs only when no redraw is pending. With messageId 65575 reached
                        // from state 23 or 24, the screen leads into play and frees slots 16 and
                        // 0.
                        if(this.rebuildTitle == 0) {
                            if(messageId == 65575 && (this.prevState == 23 || this.prevState == 24)) {
                                this.nextState = 0;
                                freeSlot(16);
                                freeSlot(0);
                            }
                        }
                    }
                } else if(this.currentState == 22) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(3), null);
                        this.stateAfterConfirm = 0;
                        savedCursors[currentState] = 0;
                        acquireSlot(15);
                        acquireSlot(0);
                    }

                    this.titlePageStart = 0;
                    this.inputResult = handleMenuInput(this.screenGraphics, getMenuList(19), 0, getMenuList(19).length);
                    // Resume keeps the level as it is. Restart passes trackIndex, restartCarChoice, hudY and
                    // sceneIndex back to restartLevel.
                    if(this.inputResult == 0) {
                        activeKeyMap = raceKeyMap;
                        this.nextState = 0;
                        setTextBuffers(null, getCharRow(0));
                    } else if(this.inputResult == 1) {
                        releaseResources();
                        restartLevel(this.trackIndex, this.restartCarChoice, this.hudY, this.sceneIndex);
                        this.nextState = 0;
                    } else if(this.inputResult == 2) {
                        this.messageId = 65592;
                        this.nextState = 15;
                        this.stateAfterConfirm = 3;
                    } else if(this.inputResult == 3) {
                        this.messageId = 65593;
                        this.nextState = 15;
                        this.stateAfterConfirm = 27;
                    }
                } else if(this.currentState == 5) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(3), getCharRow(4));
                    }

                    int length = getMenuList(9).length;
                    this.inputResult = handleMenuInput(this.screenGraphics, getMenuList(9), 0, length);
                    if(this.inputResult == -1) {
                        this.errorCode = this.inputResult;
                        this.nextState = 3;
                    } else if(this.inputResult == 0) {
                        this.nextState = 17;
                    } else if(this.inputResult == 1) {
                        this.nextState = 20;
                    }
                } else if(this.currentState == 6) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(3), getCharRow(4));
                    }

                    this.inputResult = handleMenuInput(this.screenGraphics, getMenuList(4), 0, getMenuList(4).length);
                    if(this.inputResult == -1) {
                        this.errorCode = this.inputResult;
                        this.nextState = 3;
                    } else if(this.inputResult == 0) {
                        this.messageId = 65575;
                        this.nextState = 26;
                    } else if(this.inputResult == 1) {
                        this.messageId = 65557;
                        this.nextState = 26;
                    } else if(this.inputResult == 2) {
                        this.messageId = 65583;
                        // Dropping the old array and running System.gc() before building the new
                        // one lets the old text be reclaimed first, which lowers peak heap use.
                        stringTable[0] = null;
                        System.gc();
                        stringTable[0] = toCharCodes(new StringBuffer().append("1.2.3"));
                        this.nextState = 26;
                    }
                } else if(this.currentState == 18) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(3), getCharRow(4));
                        this.savedCursors[18] = this.soundSetting;
                    }

                    this.inputResult = handleMenuInput(this.screenGraphics, getMenuList(20), 0, getMenuList(20).length);
                    if(this.inputResult == -1) {
                        this.errorCode = this.inputResult;
                        this.nextState = 5;
                    } else if((this.inputResult & 128) == 0) {
                        this.soundSetting = this.cursor;
                        this.nextState = 5;
                        saveGame(0);
                    }
                } else if(this.currentState != 16 && this.currentState != 19) {

                    if(this.currentState == 23) {
                        if(init == 1) {
                            saveGame(1);
                            setTextBuffers(getCharRow(3), getCharRow(4));
                            this.lastSel = -1;
                            this.cursor = this.savedCursors[this.currentState];
                            acquireSlot(16);
                            this.carChoice = this.savedCarChoice;
                        }

                        // The label is rebuilt only when cursor changes; lastSel -1 on entry
                        // forces it once.
                        if(this.cursor != this.lastSel) {
                            stringTable[0] = toCharCodes(new StringBuffer().append(this.championshipRace + 1));
                            this.lastSel = this.cursor;
                        }

                        int iconY = (screenHeight - 16 >> 1) + 11;
                        drawSprite(screenWidth >> 1, iconY, 1048576 + this.championshipCup, this.screenGraphics, backGraphics);
                        drawSprite(screenWidth >> 1, iconY, 1048576 + this.championshipCup, this.screenGraphics, backGraphics);
                        this.titlePlacement = -2;
                        // The title comes from the list at index championshipCup*3 + championshipRace;
                        // championshipCup 2 with championshipRace 1 reads entry 7. The same sum becomes trackIndex when fire is pressed
                        // below.
                        buildTitleImage(this.getMenuList(5)[this.championshipCup * 3 + this.championshipRace + 0], screenWidth, 0);
                        if((this.newlyPressedKeys & 128) != 0) {
                            nextState = 4;
                            freeSlot(16);
                        } else if((this.newlyPressedKeys & 16) != 0) {
                            // The first start shows the 65575 screen through state 26 and saves
                            // introShown 1. Because prevState is then 23, state 26 goes on to play.
                            // Later starts go straight to state 0.
                            if(this.introShown == 1) {
                                this.nextState = 0;
                                setTextBuffers(null, null);
                                freeSlot(16);
                                freeSlot(0);
                            } else {
                                this.introShown = 1;
                                this.messageId = 65575;
                                this.nextState = 26;
                                saveGame(1);
                            }

                            this.loadStep = 0;
                            this.raceStage = 0;
                            this.trackIndex = this.championshipCup * 3 + this.championshipRace;
                            this.sceneIndex = this.championshipCup;
                            this.cupBeingRaced = this.sceneIndex;
                        }
                    } else if(this.currentState == 24) {
                        if(init == 1) {
                            this.setTextBuffers(this.getCharRow(3), this.getCharRow(4));
                            this.lastSel = -1;
                            this.cursor = this.savedCursors[this.currentState];
                            this.acquireSlot(16);
                            this.carChoice = this.savedCarChoice;
                        }

                        int locked = 0;//如果列道此关没开放,则为1
                        if(this.cursor != this.lastSel) {
                            stringTable[0] = this.toCharCodes(new StringBuffer().append(this.cursor % 3 + 1));
                            this.lastSel = this.cursor;
                        }

                        int iconY = (screenHeight - 16 >> 1) + 11;
                        // Rows 0-11 use one of four group sprites (cursor / 3). Rows 12 and up all
                        // use the group-1 sprite.
                        if(this.cursor < 12) {
                            this.drawSprite(screenWidth >> 1, iconY, 1048576 + this.cursor / 3, this.screenGraphics, backGraphics);
                        } else {
                            this.drawSprite(screenWidth >> 1, iconY, 1048577, this.screenGraphics, backGraphics);
                        }

                        // With unlockCodeEntered 0, a row is locked while its group (cursor / 3) is above
                        // highestUnlockedCup and bonusStageOpen is 0. For example, highestUnlockedCup 1 locks cursor 7,
                        // which is group 2. Once unlockCodeEntered is set, bonusStageOpen becomes 1 instead,
                        // which also shows the last list entry.
                        if(this.unlockCodeEntered == 0) {
                            if(this.highestUnlockedCup < this.cursor / 3 && this.bonusStageOpen == 0) {
                                locked = 1;
                                this.drawSprite(screenWidth >> 1, iconY, 1048580, this.screenGraphics, backGraphics);
                            }
                        }
                        else bonusStageOpen = 1;
                        int length;
                        // With bonusStageOpen 0, the last entry of the list is left out.
                        if (bonusStageOpen == 1)
                            length = getMenuList(5).length;
                        else
                            length = getMenuList(5).length-1;
                        inputResult = handleMenuInput(this.screenGraphics, getMenuList(5), 0, length);

                        if (inputResult == -1) {
                            nextState = 4;
                            freeSlot(16);
                        }
                        else if ((inputResult != 128) && locked == 0) {
                            loadStep = 0;
                            raceStage = 0;

                            if (introShown == 1)
                            {
                                nextState = 0;
                                this.setTextBuffers(null,null);
                            }
                            else
                            {
                                introShown = 1;
                                this.messageId = 65575;
                                nextState = 26;
                                saveGame(1);
                            }

                            // trackIndex always takes the row. For rows 12 and up, sceneIndex is fixed
                            // at 1.
                            if (cursor < 12) {
                                trackIndex = cursor;
                                sceneIndex = cursor / 3;
                            } else {
                                trackIndex = cursor;
                                sceneIndex = 1;
                            }

                            freeSlot(16);
                            freeSlot(0);
                        }
                    } else if (currentState == 25) {
                        if (init == 1) {
                            setTextBuffers(getCharRow(3), getCharRow(4));

                            cursor = savedCursors[currentState];
                            acquireSlot(21);
                            carChoice = cursor;
                        }

                        // The two choices sit at a quarter and three quarters of the width, 44 and
                        // 132 at 176. cursor must stay 0 or 1 to index this array.
                        int[] choiceX = {
                            (screenWidth>>1) - (screenWidth>>2), (screenWidth>>1) + (screenWidth>>2)
                        };
                        if(stateStage != 2)
                        {
                            drawSprite(choiceX[0], (screenHeight-16) >> 1, 1376256, screenGraphics, backGraphics);
                            drawSprite(choiceX[1], (screenHeight-16) >> 1, 1376257, screenGraphics, backGraphics);
                            drawSprite((screenWidth>>1)-10, (screenHeight-16) >> 1, 983044, screenGraphics, backGraphics);
                            drawSprite((screenWidth>>1)+10, (screenHeight-16) >> 1, 983045, screenGraphics, backGraphics);
                            drawSprite(choiceX[cursor], (screenHeight-16) >> 1, 1376258 + cursor, screenGraphics, backGraphics);
                        }

                        carChoice = cursor;

                        inputResult = handleMenuInput(this.screenGraphics, getMenuList(7), 0, getMenuList(7).length);
                        if (inputResult == -1) {
                            nextState = 4;
                            freeSlot(21);
                        } else if (inputResult != 128) {
                            loadStep = 0;
                            raceStage = 0;
                            // playMode 0 goes on to level select (24) and playMode 1 to code entry (10).
                            // Both keep the choice in savedCarChoice and restartCarChoice.
                            if (playMode == 0) {
                                savedCarChoice = cursor;
                                nextState = 24;
                            } else {
                                savedCarChoice = cursor;
                                nextState = 10;
                            }
                            setTextBuffers(null, null);

                            restartCarChoice = cursor;
                            freeSlot(21);
                        }

                    } else if (currentState == 10) {

                        if (init == 1) {
                            setTextBuffers(getCharRow(3), getCharRow(4));
                            championshipName[0] = 'A';
                            championshipName[1] = 'A';
                            championshipName[2] = 'A';
                        }
                        this.titlePageStart = 0;
                        this.titlePlacement = -2;
                        buildTitleImage(65579, screenWidth - 0, screenHeight - 16 - 16);
                        char[] codeChars = toCharCodes(
                                new StringBuffer().append(championshipName));
                        inputResult = handleTextInput(codeChars, 3);
                        applyFont(this.screenGraphics, 0, 0, 0);
                        setTextParams(16, 16777215, 0, 0, screenWidth, 0, 0);
                        int lineY = (screenHeight - 16) >> 1;
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(0, lineY - 16,
                                screenWidth, 32);
                        for (int stripX = 0; stripX < screenWidth + 18; stripX += 18) {
                            drawSprite(stripX + scrollX, lineY - 16, 983040,
                                    this.screenGraphics, backGraphics);
                            drawSprite(stripX - scrollX, lineY + 16, 983041,
                                    this.screenGraphics, backGraphics);
                        }
                        drawText(inputText, screenWidth >> 1, lineY + 8,
                                1 | 0x20, 0);
                        // 闪烁显示当前输入字符下方的光标
                        if ((framesInState & 2) == 2) {
                            for (int idx = 0; idx < this.editPosition; idx++) {
                                measureBuffer[idx] = inputText[idx];
                            }
                            // The underline starts where the centred text begins, plus the width
                            // of the chars before the edit position. With total 30 and prefix 10
                            // at width 176, x = 10 + 88 - 15 = 83. measureBuffer is scratch: its
                            // first editPosition chars are measured, then char 0 is overwritten to
                            // measure the current char alone.
                            int totalWidth = measureText(inputText, 3);
                            int prefixWidth = measureText(measureBuffer, this.editPosition);
                            measureBuffer[0] = inputText[this.editPosition];
                            int charWidth = measureText(measureBuffer, 1);
                            int underlineX = prefixWidth
                                    + ((screenWidth >> 1) - (totalWidth >> 1));
                            this.screenGraphics.setColor(16711680);
                            this.screenGraphics.fillRect(underlineX - 1, lineY + 8,
                                    charWidth + 2, 2);
                        }
                        if ((newlyPressedKeys & 128) != 0) {
                            nextState = 4;
                        } else if (inputResult == 1) {

                            for (int idx = 0; idx < 3; idx++) {
                                championshipName[idx] = inputText[idx];
                            }
                            this.nameEntryPending = 0;
                            saveGame(1);
                            nextState = 23;
                        }

                    } else if (currentState == 7) {
                        if (init == 1) {
                            this.setTextBuffers(null, getCharRow(4));
                            lastSel = -1;
                            this.cursor = this.savedCursors[this.currentState];
                            stringTable[1] = new char[3];
                            stringTable[2] = new char[3];
                            stringTable[3] = new char[3];
                        }
                        // This is rebuilt only when the cursor moves, and lastSel -1 on entry
                        // forces the first build. Each level owns 9 chars: three 3-char names,
                        // copied into stringTable[1..3].
                        if (this.cursor != this.lastSel) {
                            int offset;
                            // Cursor 0-11 reads raceRecordNames at cursor*9. Cursor 12-15 reads cupRecordNames at
                            // (cursor-12)*9. Cursor 16 and up reads raceRecordNames again at (cursor-4)*9, so
                            // cursor 16 shows offset 108, the same data as cursor 12 would in
                            // raceRecordNames.
                            if (this.cursor < 12) {
                                offset = this.cursor * 3 * 3;
                                stringTable[0] = this
                                        .toCharCodes(new StringBuffer()
                                                .append(this.cursor % 3 + 1));
                                stringTable[1][0] = this.raceRecordNames[0 + offset];
                                stringTable[1][1] = this.raceRecordNames[1 + offset];
                                stringTable[1][2] = this.raceRecordNames[2 + offset];
                                stringTable[2][0] = this.raceRecordNames[3 + offset];
                                stringTable[2][1] = this.raceRecordNames[4 + offset];
                                stringTable[2][2] = this.raceRecordNames[5 + offset];
                                stringTable[3][0] = this.raceRecordNames[6 + offset];
                                stringTable[3][1] = this.raceRecordNames[7 + offset];
                                stringTable[3][2] = this.raceRecordNames[8 + offset];
                            } else if (this.cursor >= 12 && this.cursor < 16) {
                                offset = (this.cursor - 12) * 3 * 3;
                                stringTable[0] = this
                                        .toCharCodes(new StringBuffer().append(""));
                                stringTable[1][0] = this.cupRecordNames[0 + offset];
                                stringTable[1][1] = this.cupRecordNames[1 + offset];
                                stringTable[1][2] = this.cupRecordNames[2 + offset];
                                stringTable[2][0] = this.cupRecordNames[3 + offset];
                                stringTable[2][1] = this.cupRecordNames[4 + offset];
                                stringTable[2][2] = this.cupRecordNames[5 + offset];
                                stringTable[3][0] = this.cupRecordNames[6 + offset];
                                stringTable[3][1] = this.cupRecordNames[7 + offset];
                                stringTable[3][2] = this.cupRecordNames[8 + offset];
                            } else {
                                offset = (this.cursor - 4) * 3 * 3;
                                stringTable[0] = this
                                        .toCharCodes(new StringBuffer().append(""));
                                stringTable[1][0] = this.raceRecordNames[0 + offset];
                                stringTable[1][1] = this.raceRecordNames[1 + offset];
                                stringTable[1][2] = this.raceRecordNames[2 + offset];
                                stringTable[2][0] = this.raceRecordNames[3 + offset];
                                stringTable[2][1] = this.raceRecordNames[4 + offset];
                                stringTable[2][2] = this.raceRecordNames[5 + offset];
                                stringTable[3][0] = this.raceRecordNames[6 + offset];
                                stringTable[3][1] = this.raceRecordNames[7 + offset];
                                stringTable[3][2] = this.raceRecordNames[8 + offset];
                            }
                            this.lastSel = this.cursor;
                        }
                        int top = 55;
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(0, top, screenWidth, 48);

                        for (int stripX = 0; stripX < screenWidth + 18; stripX += 18) {
                            drawSprite(stripX + this.scrollX, top - 1, 983040,
                                    this.screenGraphics, backGraphics);
                            drawSprite(stripX - this.scrollX, top + 48, 983041,
                                    this.screenGraphics, backGraphics);
                        }
                        // Times follow the same ranges with 3 per level. Cursor 13, row 1 reads
                        // cupBestTimes[1 + 39 - 36] = cupBestTimes[4]. Cursor 16, row 0 reads bestTimes[36].
                        for (int row = 0; row < 3; row++) {
                            if (this.cursor < 12) {
                                this.drawTime(screenWidth - 15, top + 1 + 16 * row,
                                        this.bestTimes[row + this.cursor * 3]);
                            } else if (this.cursor >= 12 && this.cursor < 16) {
                                this.drawTime(screenWidth - 15, top + 1 + 16 * row,
                                        this.cupBestTimes[row + (this.cursor * 3 - 36)]);
                            } else {
                                this.drawTime(screenWidth - 15, top + 1 + 16 * row,
                                        this.bestTimes[row + (this.cursor - 4) * 3]);
                            }
                        }
                        applyFont(this.screenGraphics, 0, 0, 0);
                        setTextParams(16, 16777215, 0, 0, screenWidth, 0, 0);
                        for (int row = 0; row < 3; row++) {
                            this.drawText(getCharRow(65564 + row),
                                    (screenWidth >> 3) + 6,
                                    top + 16 + 16 * row, 1 | 0x20, 0);
                        }
                        int length;

                        if (bonusStageOpen == 1)
                            length = getMenuList(6).length;
                        else
                            length = getMenuList(6).length-1;
                        this.inputResult = handleMenuInput(this.screenGraphics, getMenuList(6), 0, length);

                        if ((newlyPressedKeys & 0x80) != 0) {
                            this.nextState = this.prevState;
                        }

                    } else if (currentState == 8) {
                        if (init == 1) {
                            this.setTextBuffers(this.getCharRow(3), null);
                        }
                        titlePlacement = -2;
                        buildTitleImage(65591, screenWidth - 0, screenHeight - 16 - 16);

                        int lineY = (screenHeight - 16) >> 1;
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(0, lineY - 16, screenWidth, 32);
                        for (int stripX = 0; stripX < screenWidth + 18; stripX += 18) {
                            drawSprite(stripX + scrollX, lineY - 16, 983040, this.screenGraphics, backGraphics);
                            drawSprite(stripX - scrollX, lineY + 16, 983041, this.screenGraphics, backGraphics);
                        }

                        applyFont(this.screenGraphics, 0, 0, 0);
                        setTextParams(16, 16777215, 0, 0, screenWidth, 0, 0);
                        drawText(championshipName, (screenWidth>>3)+6, lineY + 8, 1 | 0x20, 0);
                        drawTime(screenWidth-15, lineY - 8 + 2, this.cupBestTimes[this.cupBeingRaced * 3 + this.recordRank]);

                        if((this.newlyPressedKeys & 16) != 0) {
                            for(int idx = 0; idx < 3; idx++) {
                                // This stores the name in cupRecordNames at cupBeingRaced*9 + recordRank*3.
                                // cupBeingRaced 2 with recordRank 1 writes indices 21-23.
                                this.cupRecordNames[this.cupBeingRaced * 3 * 3 + 3 * this.recordRank + idx] = this.championshipName[idx];
                            }

                            // The screen advances only when championshipRace is above 2. championshipRace wraps to 0 and
                            // championshipCup moves on. Reaching championshipCup 4 goes to state 14 with championshipRace 2;
                            // otherwise it goes to state 9. With championshipRace 2 or less, the state stays
                            // 8.
                            if(this.championshipRace > 2) {
                                this.championshipRace = 0;
                                this.championshipCup = this.championshipCup + 1;
                                if(this.championshipCup == 4) {
                                    this.nextState = 14;
                                    this.championshipRace = 2;
                                } else {
                                    this.nextState = 9;
                                }
                            }
                        }
                    } else if (currentState == 11) {
                        if (init == 1) {
                            this.setTextBuffers(getCharRow(3), null);
                            championshipName[0] = 'A';
                            championshipName[1] = 'A';
                            championshipName[2] = 'A';
                        }

                        titlePlacement = -2;
                        textStartIndex = 0;
                        this.titlePageStart = 0;
                        buildTitleImage(65579, screenWidth - 0, screenHeight - 16 - 16);

                        char[] codeChars = toCharCodes(new StringBuffer().append(championshipName));
                        inputResult = handleTextInput(codeChars, 3);
                        applyFont(this.screenGraphics, 0, 0, 0);
                        setTextParams(16, 16777215, 0, 0,screenWidth, 0, 0);
                        int lineY = (screenHeight - 16) >> 1;
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(0, lineY - 8,
                                screenWidth, 32);
                        for (int stripX = 0; stripX < screenWidth + 18; stripX += 18) {
                            drawSprite(stripX + scrollX, lineY - 8,
                                    983040, this.screenGraphics,
                                    backGraphics);
                            drawSprite(stripX - scrollX, lineY + 16+ 8, 983041,
                                    this.screenGraphics, backGraphics);
                        }

                        drawTime(screenWidth-15, lineY +2, this.raceTimes[trackIndex % 3]);

                        drawText(inputText,  (screenWidth>>3)+6, lineY + 16, 1 | 0x20, 0);
                        // 闪烁显示当前输入字符下方的光标
                        if((framesInState & 2) == 2) {
                            // Font.getFont(0, 0, 0) is the system face, plain style, medium size.
                            // It is set on screenGraphics before the widths below are measured.
                            textFont = Font.getFont(0, 0, 0);
                            this.screenGraphics.setFont(textFont);

                            for(int idx = 0; idx < editPosition; ++idx) {
                                this.measureBuffer[idx] = this.inputText[idx];
                            }

                            int totalWidth = this.measureText(this.inputText, 3);
                            int prefixWidth = this.measureText(this.measureBuffer, this.editPosition);
                            this.measureBuffer[0] = this.inputText[this.editPosition];
                            int charWidth = this.measureText(this.measureBuffer, 1);
                            // This uses the same measure as state 10, but centred on screenWidth/8
                            // + 6, which is 28 at width 176.
                            int underlineX = prefixWidth + ((screenWidth >> 3) + 6 - (totalWidth >> 1));
                            this.screenGraphics.setColor(16711680);
                            this.screenGraphics.fillRect(underlineX - 1, lineY + 16, charWidth + 2, 2);
                        }
                        if (inputResult == 1) {
                            // This records the time and name for slot recordRank of level trackIndex.
                            // trackIndex 4 with recordRank 2 writes bestTimes[14] and raceRecordNames[42..44].
                            this.bestTimes[trackIndex * 3 + recordRank] = raceTimes[trackIndex % 3];
                            for (int idx = 0; idx < 3; idx++) {
                                this.raceRecordNames[trackIndex * 3 * 3 + 3
                                        * recordRank + idx] = this.inputText[idx];
                            }
                            saveGame(1);
                            nextState = 24;
                        }

                    } else if (currentState == 9) {
                        if (init == 1) {
                            this.setTextBuffers(this.getCharRow(3), null);
                            // flag ends up 1 on both branches, so the 65576 title is shown after
                            // init here.
                            if (this.highestUnlockedCup < this.championshipCup) {
                                this.highestUnlockedCup = this.championshipCup;
                                this.flag = 1;
                            } else {
                                this.flag = 1;
                            }
                            saveGame(1);
                        }
                        if (this.flag == 1) {
                            buildTitleImage(65576, screenWidth - 0, screenHeight - 16 - 16);
                        } else {
                            buildTitleImage(65598, screenWidth - 0, screenHeight - 16 - 16);
                        }
                        if ((this.newlyPressedKeys & 16) != 0) {
                            nextState = 23;
                        }
                    } else if (currentState == 14) {
                        if (init == 1) {
                            this.setTextBuffers(this.getCharRow(3), null);
                            acquireSlot(20);
                        }
                        this.screenGraphics.setColor(9634283);
                        this.screenGraphics.fillRect(
                                0, 0, screenWidth, screenHeight - 16);
                        titlePlacement = -2;
                        drawSprite(screenWidth >> 1, titleImageTop- 84, 1310720, this.screenGraphics,backGraphics);
                        buildTitleImage(65577, screenWidth - 0, screenHeight - 16 - 16);
                        // This acts only when championshipCup is 4, and championshipCup is lowered to 3 first. The
                        // first time (bonusStageOpen 0), it goes via the 65580 screen, which state 26
                        // sends to the main menu, and saves bonusStageOpen 1. Later times go to state 2
                        // with championshipRace 2.
                        if((this.newlyPressedKeys & 16) != 0 && this.championshipCup == 4) {
                            freeSlot(20);
                            this.championshipCup = 3;
                            if(this.bonusStageOpen == 0) {
                                this.messageId = 65580;
                                this.nextState = 26;
                                this.bonusStageOpen = 1;
                                saveGame(1);
                            } else {
                                this.championshipRace = 2;
                                this.nextState = 2;
                                saveGame(1);
                            }
                        }

                    }

                } else {
                    // This is the shared handler for states 16, 19 and any state not matched
                    // above, using a one-row list from getMenuList(messageId). messageId 13 waits for
                    // inputResult 1 and goes to 26. Others leave on back: to the main menu from 19, to
                    // prevState otherwise.
                    if (init == 1) {
                        if (messageId == 13) {
                            setTextBuffers(getCharRow(3), null);
                        } else {
                            setTextBuffers(null, getCharRow(4));
                        }
                        this.savedCursors[currentState] = -1;
                    }
                    if (messageId == 12) {
                        stringTable[0] = toCharCodes(new StringBuffer().append("1.2.3"));
                    }
                    inputResult = handleMenuInput(this.screenGraphics, getMenuList(messageId), 0, 1);

                    if (messageId == 13) {
                        if (inputResult == 1) {
                            nextState = 26;
                        }
                    } else if (inputResult == -1) {
                        errorCode = inputResult;
                        if (currentState == 19) {
                            nextState = 3;
                        } else {
                            nextState = this.prevState;
                        }
                    }
                }
            } else {
                if (this.framesInState == 0 && this.stateStage == 0) {
                    this.setTextBuffers(this.getCharRow(5), this.getCharRow(6));
                }
                this.inputResult = this.handleMenuInput(this.screenGraphics, this.getMenuList(20), 0, this.getMenuList(20).length);
                // 144 is 128 | 16. Back stores soundSetting 0 and fire stores 1. State 20 returns
                // to options, and state 21 continues to state 2.
                if ((newlyPressedKeys & 144) != 0) {
                    if ((newlyPressedKeys & 128) != 0) {
                        this.soundSetting = 0;
                    } else {
                        this.soundSetting = 1;
                    }

                    if (this.currentState == 20) {
                        this.nextState = 5;
                    } else if (this.currentState == 21) {
                        this.nextState = 2;
                    }
                    saveGame(0);
                }
            }

            drawTitle();

            if (this.currentState != 17 && titleImage != null) {

                // scrollX cycles 0 to 18 inclusive, matching the 18-pixel strip tiles. The loops
                // run to screenWidth + 18 so tiles shifted by up to 18 pixels still cover both
                // edges. The top strip moves right and the bottom strip moves left.
                if (scrollX < 18) {
                    scrollX++;
                } else {
                    scrollX = 0;
                }
                for (int stripX = 0; stripX < screenWidth + 18; stripX += 18) {
                    drawSprite(stripX + scrollX, titleImageTop, 983040, screenGraphics, backGraphics);
                    drawSprite(stripX - scrollX, titleImageTop + titleImageHeight, 983041,screenGraphics, backGraphics);
                }
            }

            // This commits a pending change. framesInState is set to -1 so the increment below
            // leaves it at 0. With stateStage also 0, the next frame becomes the new state's init
            // frame.
            if (stateStage == 2) {
                prevState = currentState;
                currentState = nextState;
                framesInState = -1;
                stateStage = 0;
                menuEntryCount = 0;
                titleImage = null;
                titlePlacement = -1;
            }

            framesInState++;
            // This runs on every frame that ends in state 0. It frees the slots taken for the
            // menus, restores the full-screen clip narrowed above, starts music group 1, and
            // resets the frame counter and input.
            if (currentState == 0) {
                freeSlot(18);
                freeSlot(15);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                setClip(0, 0, screenWidth, screenHeight);
                releaseImage();
                playGroup(1);
                framesInState = 0;
                initDone = 1;
                resetInput();
            } else {
                // Leaving a state takes two steps. The first frame with a new nextState saves the
                // cursor and sets stateStage to 2. The real switch happens at the end of the next
                // frame, so every state gets exactly one frame with input cleared before it is
                // replaced.
                if (nextState != currentState) {
                    // This stores the row for each state. States 7, 23, 24 and 25 read it back
                    // into cursor on entry, so returning to them reopens the same row.
                    savedCursors[currentState] = cursor;
                    if (stateStage != 2) {
                        stateStage = 2;
                        framesInState = 0;
                    }
                } else if (cursor != lastFrameCursor) {
                    lastFrameCursor = cursor;
                    rebuildTitle = 1;
                }
            }
        }

    public byte[] m_buf;
    public Player m_player;
    public static Font g_font0;
    public static char[][] strings;
    public static Graphics g_gGame;
    public static char[] lineBuffer = new char[64];
    public static char[] numberBuffer = new char[64];
    public int camY;
    public int skyColor;
    public int roadColor;
    public int roadsideColor;
    public int curveOffset;
    public int curveSpeed;
    public int[] markers;
    public int score;
    public int combo;
    public int bonusIndex;
    public int hits;
    public int[] g_isDif = {50, 52, 51, 50, 56};
    public int roadWidthScaled;
    public int clipDepth;
    public byte[] hills;
    public int clipHeight;
    public int segmentRemain;
    public int curveSlope;
    public int level;
    public int[] segmentKinds;
    public int progress;
    public byte[] tileTypes;
    public int[] generatorParameters;
    public int variant;
    public int particleCount;
    public int loadStep;
    public int[] extraX;
    public int[] extraY;
    public int markerX;
    public int markerY;
    public int sceneBase;
    public int skyGapAboveGround;
    public int[] decoZ;
    public int[] decoX;
    public int[] decoType;
    public int decorationGroup;
    public int[] objectState;
    public int[] objectTimer;
    public int blockBase;
    public byte obstacleDrawn;
    public int[] pending;
    public int extraCount;
    public int lastZone;
    public int zone = 0;
    public int objectCursor = 0;
    public int objectLimit = 0;

    // projects a track point to the screen; false when it lies too far ahead
    public boolean projectPoint(int x, int y, int z) {
        int px = x * 256 >> 8;
        int py = y * 256 >> 8;
        // The z axis is a ring of curves.length blocks of 65536 units each. zIndex picks the block
        // whose curve and hill values apply, and z >> 8 & 0xff picks the row inside that block.
        int zIndex = (z >> 16) % curves.length;
        int roadHeight = (sineTable[z >> 8 & 0xff] * hills[zIndex] >> 4) + cameraHeight;
        int depth = (z >> 8) - (cameraZ >> 8);

        // A point 16 or more rows behind is moved one full ring ahead (512 rows with two blocks).
        // This lets a point just across the seam count as ahead, and it keeps depth + 16 positive
        // in the divisions below.
        if (depth <= -16) {
            depth += curves.length << 8;
        }
        if (depth >= 96) {
            return false;
        }

        // At depth 0 projectedGroundY is 205, one row below the 204-row play area. At depth 16 the road line
        // sits roadHeight/2 higher.
        projectedGroundY = 1 + (screenHeight - 16) - depth * roadHeight / (depth + 16);
        projectedTop = screenHeight - 16 - depth * (roadHeight - (py >> 8)) / (depth + 16) - (py >> 8);

        // curveSum is the curvature summed row by row: c times the triangular number of depth. For
        // example, depth 4 and curve 3 give 5 * 12 >> 1 = 30. Past segmentRemain a new sum starts,
        // continuing from curveOffset and curveSlope.
        int curveSum;
        if (depth < segmentRemain) {
            curveSum = (depth + 1) * (depth * curves[zIndex]) >> 1;
        } else {
            curveSum = ((depth + 1 - segmentRemain) * ((depth - segmentRemain) * curves[zIndex]) >> 1)
                    + curveOffset + curveSlope * (depth - segmentRemain);
        }
        // 88 is half of the 176-pixel width. The lateral offset shrinks by 16 / (depth + 16), so x
        // = 40 << 8 lands 40 pixels from centre at depth 0 and 20 pixels at depth 16.
        projectedX = 88 + ((curveSum >> 10) - (cameraX >> 8) + (px * 16 >> 8) / (depth + 16));
        // This gives 65536 at depth 0 and 9446 at depth 95. drawTrackItem turns it into a frame
        // number.
        projectedScale = 1048576 / (depth + 16);
        return true;
    }

    public void restartLevel(int track, int car, int steeringRow, int scene) {
        loadStep = 0;
        raceStage = 0;
        advanceLoad(track, car, steeringRow, scene);
    }

    // loads the level one step per call; returns 100 when done
    public int advanceLoad(int track, int car, int steeringRow, int scene) {
        // These resets run on every call, not only the first.
        score = 0;
        lives = 5;
        timeOverFrames = 0;
        timeOverStopped = 0;
        newRecord = 0;
        hits = 0;
        checkpointIndex = 0;
        controlsLocked = 1;
        highGear = 0;
        messageId = 0;
        raceFinished = 0;
        startAnimationFrame = 0;
        freeSlot(0);

        if (trackIndex != 7 && trackIndex != 8) {
            variant = 0;
        } else {
            variant = 1;
        }

        drawProgressBar(0, screenHeight - 16, screenWidth, 16, loadStep, 5, 0, 16769109, screenGraphics);

        // Steps must run in order. Step 1 shifts trackLength, and setScene needs the arrays,
        // generatorParameters and checkpoints from step 0. A call at step 6 or later returns 100; restartLevel
        // goes back to step 0.
        if (loadStep == 0) {
            raceKeyMap = new int[35];
            InputStream stream = openResource("D3");
            skipBytes(stream, 8754);
            readInts(stream, raceKeyMap, 0, 35);
            closeQuietly(stream);
            progress = 0;
            elapsedTicks = -32;
            markerY = -32;
            // One entry per scanline, 0..204.
            rowLeft = new int[screenHeight - 16 + 1];
            rowWidth = new int[screenHeight - 16 + 1];
            rowDepth = new int[screenHeight - 16 + 1];
            tileTypes = new byte[128];
            // scatter tile kinds 1, 2 and 3 over free random slots
            for (int n = 0; n < 38; n++) {
                int slot;
                // Only 89 of the 128 slots get filled, so a free slot always exists and this loop
                // ends.
                for (slot = effectsRandom.next() & 0x7f; tileTypes[slot] != 0; slot = effectsRandom.next() & 0x7f) {}
                tileTypes[slot] = 1;
            }
            for (int n = 0; n < 32; n++) {
                int slot;
                for (slot = effectsRandom.next() & 0x7f; tileTypes[slot] != 0; slot = effectsRandom.next() & 0x7f) {}
                tileTypes[slot] = 2;
            }
            for (int n = 0; n < 19; n++) {
                int slot;
                for (slot = effectsRandom.next() & 0x7f; tileTypes[slot] != 0; slot = effectsRandom.next() & 0x7f) {}
                tileTypes[slot] = 3;
            }
            sineTable = new byte[256];
            curves = new byte[2];
            hills = new byte[2];
            decorationGroup = -1;
            decoZ = new int[24];
            decoX = new int[24];
            decoType = new int[24];
            objectState = new int[18];
            objectTimer = new int[18];
            objects = new int[36];
            pending = new int[1];
            drawOrder = new int[18];
            generatorParameters = new int[46];
            counters = new int[12];
            for (int n = 0; n < 18; n++) {
                objectState[n] = 0;
            }
            this.level = track;
            bonusIndex = 0;
            segmentKinds = new int[360];
            InputStream stream1 = openResource("D4");
            // skip the records of the preceding levels, each ends with 255
            for (int n = 0; n < track; n++) {
                // The first byte is read outside the loop, so a leading 255 does not end the
                // record.
                readByte(stream1);
                for (int value = 0; value != 255; value = readUByte(stream1)) {}
            }
            // Each track always starts from the same seed.
            trackRandom.setSeed((track << 7) + 151293);
            int n = 0;
            while (n < segmentKinds.length) {
                // % binds before <<, so this is a value in -4..4 placed in the top byte.
                segmentKinds[n++] = trackRandom.next() % 5 << 24;
            }
            trackLength = 0;
            // Record order: width, 14 params, 26 params, a counter, the pair count, the pairs,
            // then the finish block.
            roadWidth = readByte(stream1) << 1;
            roadWidthScaled = roadWidth * 256 >> 8;
            for (int k = 0; k <= 13; k++) {
                generatorParameters[k] = readByte(stream1);
            }
            for (int k = 0; k <= 25; k++) {
                generatorParameters[14 + k] = readByte(stream1);
            }
            counters[2] = readByte(stream1);
            counters[2] *= 10;
            checkpoints = new int[readByte(stream1) * 2];
            for (int k = 0; k < checkpoints.length; k++) {
                checkpoints[k] = readByte(stream1);
            }
            finishSegment = readByte(stream1);
            counters[0] = 0;
            counters[9] = 0;
            generatorParameters[40] = 0;
            counters[6] = 0;
            // This is 512 blocks; step 1 shifts it to 33554432.
            trackLength = 512;
            closeQuietly(stream1);
            return ++loadStep;
        }

        if (loadStep == 1) {
            trackLength <<= 16;
            cameraX = 0;
            camY = 0;
            // Play starts 6144 units before the seam: cameraTrackPosition is 33548288, and cameraZ is 124928
            // because trackLength is a multiple of 131072.
            cameraTrackPosition = (-6144 + trackLength) % trackLength;
            cameraZ = cameraTrackPosition % (curves.length << 16);
            setScene(scene);
            return ++loadStep;
        }

        if (loadStep == 2) {
            initTrack(car, steeringRow);
            return ++loadStep;
        }

        if (loadStep == 3) {
            acquireSlot(12);
            acquireSlot(14);
            return ++loadStep;
        }

        if (loadStep == 4) {
            return ++loadStep;
        }

        if (loadStep == 5) {
            this.carRecord[3] = 0;
            System.gc();
            return ++loadStep;
        }

        // 40 particleTable of 7 ints each.
        particleTable = new int[280];
        for (int n = 0; n < 40; n++) {
            resetParticle(n, 0, 0, particleTable);
        }
        particleCount = 0;
        return 100;
    }

    public void releaseResources() {
        extraX = null;
        extraY = null;
        raceKeyMap = null;
        accelerationBySpeed = null;
        steeringRates = null;
        particleTable = null;
        rowLeft = null;
        rowWidth = null;
        rowDepth = null;
        sineTable = null;
        curves = null;
        hills = null;
        carRecord = null;
        decoZ = null;
        decoX = null;
        decoType = null;
        objectState = null;
        objectTimer = null;
        objects = null;
        pending = null;
        drawOrder = null;
        segmentKinds = null;
        enemyY = null;

        freeSlot(1);
        if (carChoice == 0) {
            freeSlot(3);
        } else {
            freeSlot(2);
        }
        // sceneBase >> 16 is twice the scene number, so this frees the pair setScene took: slots 4
        // and 5 for scene 0, up to 10 and 11 for scene 3.
        freeSlot(4 + (sceneBase >> 16));
        freeSlot(5 + (sceneBase >> 16));
        freeSlot(12);
        freeSlot(14);
        stopGroup(false);

        tileTypes = null;
        System.gc();
        System.gc();

        acquireSlot(18);
        acquireSlot(0);
    }

    /**
     * Only scenes 0..3 take slots and set colors. Any other value keeps the old colors but still
     * sets sceneBase.
     */
    public void setScene(int scene) {
        if (scene == 1) {

            acquireSlot(6);
            acquireSlot(7);

            skyColor = 8699901;
            roadColor = 11768922;
            roadsideColor = 12821328;
            skyGapAboveGround = 11;

        } else if (scene == 2) {

            acquireSlot(8);
            acquireSlot(9);

            if (variant == 1) {
                skyColor = 11386591;
            } else {
                skyColor = 10671615;
            }

            roadColor = 12501707;
            roadsideColor = 13619151;
            skyGapAboveGround = 11;

        } else if (scene == 0) {

            acquireSlot(4);
            acquireSlot(5);

            skyColor = 9015946;
            roadColor = 13282643;
            roadsideColor = 11966525;
            skyGapAboveGround = 11;

        } else if (scene == 3) {

            acquireSlot(10);
            acquireSlot(11);

            skyColor = 11057345;
            roadColor = 13419160;
            roadsideColor = 13610584;
            skyGapAboveGround = 11;

        }

        sceneBase = scene << 17;
        sceneryScroll = 0;
        lastZone = -1;
        curveOffset = 0;
        curveSpeed = 0;
        counters[11] = 0;

        // This fills the camera's zone and the next one. lastZone -1 forces the first, and the
        // second always differs from it.
        fillZone((cameraZ >> 16) % 2, cameraTrackPosition % trackLength);
        fillZone(((cameraZ >> 16) + 1) % 2, (cameraTrackPosition + 65536) % trackLength);
        drawCount = 1;
    }

    // places a block of objects at a track position
    public int spawnWall(int wallRow) {
        int pos = wallRow + Math.abs(trackRandom.next() % 9);

        // When generatorParameters[39] is 1, a block is skipped once right after a run that set generatorParameters[40].
        if (generatorParameters[40] == 1 && generatorParameters[39] == 1) {
            generatorParameters[40] = 0;
            return wallRow;
        }

        if (Math.abs(trackRandom.next() % 100) < generatorParameters[19] && hills[zone] < 7) {
            pos = spawnRun(pos, generatorParameters[22], generatorParameters[23]);
        }

        // generatorParameters[18] - generatorParameters[17] + 1 must not be zero, or the modulus throws ArithmeticException.
        int wallSize = Math.abs(trackRandom.next() % (generatorParameters[18] - generatorParameters[17] + 1)) + generatorParameters[17];

        // The offset may be negative and lies within ±roadWidth/2. roadWidth must be at least 2,
        // and the offset must fit a signed byte.
        int wallOffset = trackRandom.next() % (roadWidth / 2);
        // The loop stops when the zone's 9 slots are full, so a wall can end up shorter than
        // wallSize.
        for (int i = 0; i < wallSize && objectCursor < objectLimit; i++) {

            // 6684672 is type 102.
            objects[objectCursor + 1] = 6684672;
            objects[objectCursor] = (pos << 8) + blockBase;
            objects[objectCursor + 1] |= wallOffset << 24;
            objectState[objectCursor / 2] = 0;

            if ((trackRandom.next() & 1) == 1) {
                wallOffset += (i + 1) * getWidth(917520);
            } else {
                wallOffset -= (i + 1) * getWidth(917520);
            }

            // A step that leaves the road wraps back in from the other side.
            if (wallOffset <= -roadWidth / 2) {
                wallOffset += roadWidth;
            } else if (wallOffset >= roadWidth / 2) {
                wallOffset -= roadWidth;
            }

            int wallGapLimit = getHeight(917520);
            if ((trackRandom.next() & 1) == 1) {
                wallGapLimit >>= 1;
            }

            // bph must still be above 0 after halving, or the modulus throws.
            pos += Math.abs(trackRandom.next() % wallGapLimit);

            objectCursor += 2;
        }

        return wallRow;
    }

    public int spawnWaterJump(int jumpStartRow) {

        int end = spawnRun(jumpStartRow, generatorParameters[32], generatorParameters[33]);

        if (objectCursor < objectLimit) {

            // This flattens the zone's hill and places type 103 eight rows past the run.
            hills[zone] = 0;
            objects[objectCursor + 1] = 6750208;
            objects[objectCursor] = (end + 8 << 8) + blockBase;
            objects[objectCursor + 1] |= 0;
            objectState[objectCursor >> 1] = 0;

            objectCursor += 2;
        }
        return jumpStartRow;
    }

    // places a random row of objects; returns the position after it
    public int spawnRun(int runRow, int min, int max) {
        int rampOffset = trackRandom.next() % (roadWidth >> 1);
        int wallSize = Math.abs(trackRandom.next() % (max - min + 1)) + min;
        for (int i = 0; i < wallSize && objectCursor < objectLimit; i++) {

            // Rows must stay below 256; a row of 256 would shift word 0 into the next block.
            if (runRow > 255) {
                runRow -= 255;
            }

            // Slot layout: word 0 is the absolute position, blockBase + row << 8. Word 1 holds
            // type << 16 (6619136 is 101), height in bits 8..15 and a signed lateral offset in the
            // top byte.
            objects[objectCursor + 1] = 6619136;
            objects[objectCursor] = (runRow << 8) + blockBase;
            objects[objectCursor + 1] |= rampOffset << 24;
            objectState[objectCursor / 2] = 0;

            if ((trackRandom.next() & 1) == 1) {
                rampOffset += (i + 1) * 51;
            } else {
                rampOffset -= (i + 1) * 51;
            }

            if (rampOffset <= -roadWidth / 2) {
                rampOffset += roadWidth;
            } else if (rampOffset >= roadWidth / 2) {
                rampOffset -= roadWidth;
            }

            int rampGapLimit = 11;

            if ((trackRandom.next() & 1) == 1) {
                rampGapLimit >>= 1;
            }

            runRow += Math.abs(trackRandom.next() % rampGapLimit);

            objectCursor += 2;
        }

        // Even a run cut short by full slots sets the flag; only a wallSize of 0 clears it.
        generatorParameters[40] = wallSize != 0 ? 1 : 0;

        runRow += 11;

        return runRow;
    }

    // fills the object slots of one track zone
    public void fillZone(int zoneIndex, int trackPosition) {
        this.zone = zoneIndex;
        // Each zone owns 18 ints of objects (9 slots) and the matching objectState entries; zone 1
        // uses objects 18..35.
        this.objectCursor = this.zone * 18;
        objectLimit = this.objectCursor + 18;
        blockBase = trackPosition & ~0xffff;

        // A zone's contents are generated only when the zone changes. setScene sets lastZone to -1
        // to force this.
        if (zoneIndex != lastZone) {

            blockIndex = ((trackPosition & ~0xffff) >> 16) - 1;

            // Math.abs comes after %, so the roll is always 0..99. Because of <=, a chance of 0
            // still passes when the roll is 0.
            if (Math.abs(trackRandom.next() % 100) <= generatorParameters[0]) {
                int newCurve = trackRandom.next() % generatorParameters[1];
                // There is no Math.abs here, so curvature may be negative. generatorParameters[1] must not be
                // zero.
                curves[this.zone] = (byte) newCurve;
            }

            if (Math.abs(trackRandom.next() % 100) <= generatorParameters[7]) {
                int newHill = Math.abs(trackRandom.next() % generatorParameters[8]);
                hills[this.zone] = (byte) newHill;
            }

            int spawnRow = 1;

            int i = 0;
            // checkpoints holds pairs, and only the even entries are compared. At most one
            // checkpoint is placed per block, and none on finishSegment.
            while (i < checkpoints.length) {
                if (checkpoints[i] != blockIndex || blockIndex == finishSegment) {
                    i += 2;
                    continue;
                }
                checkpointIndex = (byte) i;
                objects[this.objectCursor + 1] = 6881280;
                objects[this.objectCursor] = blockBase;
                objectState[this.objectCursor >> 1] = 0;
                this.objectCursor += 2;
                // dep moves in quarters of 64 rows. A checkpoint or type-100 object uses up one
                // quarter of the spawn points.
                spawnRow += 64;
                break;
            }

            if (blockIndex < 0 || blockIndex == finishSegment - 1) {
                objects[this.objectCursor + 1] = 6553600;
                objects[this.objectCursor] = blockBase;
                objectState[this.objectCursor >> 1] = 0;
                this.objectCursor += 2;
                spawnRow += 64;
            }

            int curveBelowLimit = curves[this.zone] < generatorParameters[6] ? 1 : 0;

            // Block 0 and blocks from finishSegment - 1 onward get no random objects.
            if (blockIndex != 0 && blockIndex < finishSegment - 1) {

                int waterJumpsPlaced = 0;
                // Spawn points are at rows 1, 65, 129 and 193. A block needs curvature below
                // generatorParameters[6]. When generatorParameters[13] is 1, blocks stay out of rows 129 and up if the hill
                // is 4 or more.
                for (; spawnRow < 256; spawnRow += 64) {

                    int chance = generatorParameters[14] * curveBelowLimit;
                    if (generatorParameters[13] == 1 && hills[this.zone] >= 4 && spawnRow >= 129) {
                        chance = 0;
                    }

                    if (Math.abs(trackRandom.next() % 100) < chance) {

                        spawnWall(spawnRow);

                    } else {
                        int waterJumpChance = generatorParameters[34];
                        if (blockIndex > 1) {
                            // At most one spawnWaterJump per zone, and never in blocks 0 or 1.
                            if (waterJumpsPlaced < 1 && Math.abs(trackRandom.next() % 100) < waterJumpChance) {
                                spawnWaterJump(spawnRow);
                                waterJumpsPlaced++;
                            } else if (curveBelowLimit == 0) {
                                int rampRunChance = generatorParameters[24];

                                if (Math.abs(trackRandom.next() % 100) < rampRunChance) {
                                    spawnRun(spawnRow + Math.abs(trackRandom.next() % 31), generatorParameters[27], generatorParameters[28]);
                                }
                            }
                        }
                    }
                }
            }

            // mark the remaining slots of the zone as empty
            for (int remainingSlot = this.objectCursor; remainingSlot < objectLimit; remainingSlot += 2) {
                // MAX_VALUE marks a slot as empty; renderScene skips these.
                objectState[remainingSlot >> 1] = Integer.MAX_VALUE;
                objects[remainingSlot + 1] = 6619136;
                objects[remainingSlot] = this.zone * 256 + 255;
            }

            // The difficulty ramp runs once per new zone: each value moves by its step until it
            // reaches its bound, and can pass the bound by up to one step. generatorParameters[19] and
            // generatorParameters[29] fall; the rest rise.
            if (generatorParameters[14] < generatorParameters[16]) {
                generatorParameters[14] += generatorParameters[15];
            }

            if (generatorParameters[19] > generatorParameters[21]) {
                generatorParameters[19] -= generatorParameters[20];
            }

            if (generatorParameters[24] < generatorParameters[26]) {
                generatorParameters[24] += generatorParameters[25];
            }

            if (generatorParameters[29] > generatorParameters[31]) {
                generatorParameters[29] -= generatorParameters[30];
            }

            if (generatorParameters[34] < generatorParameters[36]) {
                generatorParameters[34] += generatorParameters[35];
            }

            if (generatorParameters[8] < generatorParameters[12]) {
                generatorParameters[8] += generatorParameters[11];
            }

            if (generatorParameters[7] < generatorParameters[10]) {
                generatorParameters[7] += generatorParameters[9];
            }

            if (generatorParameters[1] < generatorParameters[5]) {
                generatorParameters[1] += generatorParameters[4];
            }

            if (generatorParameters[0] < generatorParameters[3]) {
                generatorParameters[0] += generatorParameters[2];
            }

            lastZone = zoneIndex;
        }
    }

    public void drawTrackItem(int lateralPosition, int heightAboveRoad, int trackZ, int itemType) {

        // Only types 0..3 and types 100 and up are drawn; types 4..99 are skipped.
        if ((itemType < 4 || itemType >= 100) && projectPoint(lateralPosition, heightAboveRoad, trackZ)) {

            // This picks one of 16 frames per sprite, with 0 the nearest. projectedScale 65536 gives a
            // negative value, clamped to 0; 9446 gives 15.
            int sizeFrame = (55188 - projectedScale) / 2864;
            if (sizeFrame < 0) {
                sizeFrame = 0;
            } else if (sizeFrame >= 16) {
                sizeFrame = 15;
            }

            int spriteBase;

            // Types 100 and 103 draw nothing here. Types 102 and 103 set obstacleDrawn for the
            // sprite drawn after the scene.
            if (itemType == 101) {
                spriteBase = 917504;
            } else if (itemType == 102) {
                spriteBase = 917520;
                obstacleDrawn = 1;
            } else {
                if (itemType == 100 || itemType == 103) {
                    if (itemType == 103) {
                        obstacleDrawn = 1;
                    }
                    return;
                }
                if (itemType == 105) {
                    // chequered banner across the road
                    if (projectPoint(-((roadWidth << 7) + 5888), 30720, trackZ % (curves.length << 16))) {
                        int left = projectedX;
                        int top = this.projectedTop;
                        if (projectPoint((roadWidth << 7) + 5888, 24576, trackZ % (curves.length << 16))) {
                            int width = projectedX - left;
                            int height = this.projectedTop - top;

                            screenGraphics.setColor(16777215);
                            screenGraphics.fillRect(left, top, width, height);
                            screenGraphics.setColor(0);
                            screenGraphics.drawLine(left, projectedGroundY, left, top);
                            screenGraphics.drawLine(projectedX, projectedGroundY, projectedX, top);
                            // This keeps the banner's bottom edge from going past row 204.
                            if (height + top >= screenHeight - 16) {
                                height -= height + top - (screenHeight - 16);
                            }
                            screenGraphics.setClip(left, top, width, height);
                            // The square width is in 16.16 fixed point, about a twelfth of the
                            // banner. Each pass draws one square in the top half and the next
                            // square along in the bottom half.
                            int squareWidth = (width + 6 << 16) / 12;
                            for (int squareX = left << 16; squareX < projectedX << 16; squareX += squareWidth << 1) {
                                screenGraphics.fillRect(squareX >> 16, top, squareWidth >> 16, height / 2);
                                screenGraphics.fillRect(squareX + squareWidth >> 16, top + height / 2, squareWidth >> 16, height / 2 + 1);
                            }

                            screenGraphics.setClip(0, 0, screenWidth, screenHeight - 16);
                            return;
                        }
                    }
                    return;
                }
                // sceneBase (scene << 17) gives each scene its own sprite range, with 16 frames
                // per type.
                spriteBase = 327680 + itemType * 16 + sceneBase;
            }

            if (itemType != 105) {
                drawSprite(projectedX, this.projectedTop, spriteBase + sizeFrame, screenGraphics, backGraphics);
            }
        }
    }

    public void renderScene() {

        // draws the striped rows
        for (int dep = this.startLineTop; dep < startLineEnd; dep++) {
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(rowLeft[dep], dep, rowLeft[dep] + rowWidth[dep], dep);
            screenGraphics.setColor(0);
            // The start parity flips every 3 depth units, so the eighth-wide dashes alternate from
            // row to row.
            for (int i = rowDepth[dep] / 3 & 1; i < 8; i += 2) {
                screenGraphics.drawLine(rowLeft[dep] + (rowWidth[dep] * i >> 3), dep, rowLeft[dep] + (rowWidth[dep] * (i + 1) >> 3), dep);
            }
        }

        int groupRows = 8;
        // Decorations come in groups of 8 rows (2048 units), giving 16384 groups around the track.
        int decorationGroupIndex = (cameraTrackPosition >> 8) / groupRows % ((trackLength >> 8) / groupRows);

        // regenerates the roadside decorations when a new block comes into view
        if (decorationGroupIndex != decorationGroup) {

            decorationGroup = decorationGroupIndex;

            for (int i = 0; i < 24; i += 2) {

                // Reseeding from level and group gives a group the same decorations every time it
                // comes back into view. Each pass places one decoration per side and moves on,
                // covering 12 groups.
                sceneryRandom.setSeed((level << 11) + decorationGroupIndex);
                int decorationRow = decorationGroupIndex * groupRows + (groupRows >> 1) + Math.abs(sceneryRandom.next() >> 11) % (groupRows >> 1);
                decoZ[i + 0] = (decorationRow << 8) % trackLength;
                int offset = Math.abs(sceneryRandom.next() >> 17) % 192;
                // + binds before <<, so the whole sum becomes 8.8 fixed point.
                decoX[i + 0] = offset + ((roadWidth >> 1) + 60) << 8;
                int type = sceneryRandom.next() >> 23 & 0x7f & 3;
                decoType[i + 0] = type;

                decorationRow = decorationGroupIndex * groupRows + (groupRows >> 1) + Math.abs(sceneryRandom.next() >> 11) % (groupRows >> 1);
                decoZ[i + 1] = (decorationRow << 8) % trackLength;
                offset = Math.abs(sceneryRandom.next() >> 17) % 192;
                decoX[i + 1] = -offset - ((roadWidth >> 1) + 60) << 8;
                type = sceneryRandom.next() >> 23 & 0x7f & 3;
                decoType[i + 1] = type;

                decorationGroupIndex = (decorationGroupIndex + 1) % ((trackLength >> 8) / groupRows);
            }
        }

        int drawWindowBehind = (cameraTrackPosition - 4096 + trackLength) % trackLength;
        int drawWindowAhead = (cameraTrackPosition + 24576) % trackLength;

        extraCount = 0;
        drawCount = 0;

        // The camera's zone is listed first, so the zone ahead ends the list and is drawn first.
        for (int dep = 0; dep < 18; dep++) {
            int slot = (dep + (cameraZ >> 16) % 2 * 9) % 18;
            if (objectState[slot] != Integer.MAX_VALUE) {
                drawOrder[drawCount++] = slot << 1;
            }
        }

        int objectListIndex = drawCount - 1;
        int extraListIndex = extraCount - 1;
        clipState = 0;
        obstacleDrawn = 0;

        int decorationIndex = 23;

        // draws decorations and objects from back to front
        while (decorationIndex >= 0 || objectListIndex >= 0 || extraListIndex >= 0) {
            int source = 0;
            int decoPos;
            if (decorationIndex >= 0) {
                decoPos = decoZ[decorationIndex];
                // Positions more than 4096 units behind are moved one lap ahead, so they sort as
                // far away.
                if (decoPos < (cameraTrackPosition - 4096 + trackLength) % trackLength) {
                    decoPos += trackLength;
                }
            } else {
                decoPos = Integer.MIN_VALUE;
            }
            if (objectListIndex >= 0) {
                int objectPos = objects[drawOrder[objectListIndex]] % trackLength;
                if (objectPos < (cameraTrackPosition - 4096 + trackLength) % trackLength) {
                    objectPos += trackLength;
                }
                // The farther candidate is drawn first; on a tie the decoration goes first.
                if (objectPos > decoPos) {
                    source = 1;
                }
            }

            int x;
            int y;
            int z;
            int type;
            if (source == 0) {
                x = decoX[decorationIndex];
                y = 0;
                z = decoZ[decorationIndex] % (curves.length << 16);
                type = decoType[decorationIndex];
                decorationIndex--;
            } else if (source == 1) {
                x = objects[drawOrder[objectListIndex] + 1] >> 24 << 8;
                y = (objects[drawOrder[objectListIndex] + 1] >> 8 & 0xff) << 8;
                z = objects[drawOrder[objectListIndex]] % (curves.length << 16);
                type = objects[drawOrder[objectListIndex] + 1] >> 16 & 0xff;
                objectListIndex--;
            } else {
                x = 0;
                y = 0;
                z = 0;
                type = 0;
                extraListIndex--;
            }

            int clipZ = (clipDepth << 8) + cameraZ;
            int aheadZ = z;
            if (aheadZ < cameraZ) {
                aheadZ += curves.length << 16;
            }

            // Items beyond clipDepth rows ahead are clipped to clipHeight. clipState only moves
            // from 0 to 1 to 2, because items arrive from far to near.
            if (aheadZ > clipZ && clipTopY != clipHeight) {
                if (clipState == 0) {
                    setClip(0, 0, screenWidth, clipHeight);
                    screenGraphics.setClip(0, 0, screenWidth, clipHeight);
                    clipState = 1;
                }
            } else if (clipTopY != screenHeight - 16 && (clipState == 1 || clipState == 0)) {
                setClip(0, 0, screenWidth, screenHeight - 16);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight - 16);
                clipState = 2;
            }

            if (source != 0 && source != 1) {
                continue;
            }
            drawTrackItem(x, y, z, type);
        }

        // draw finish line
        if (clipState == 2 && obstacleDrawn == 1) {
            // Drawn at x 88, y (204 >> 3) + 2 = 27.
            drawSprite(screenWidth >> 1, (screenHeight - 16 >> 3) + 2, 786474, screenGraphics, backGraphics);
        }

        setClip(0, 0, screenWidth, screenHeight - 16);

        drawObject(0);
    }

  public long musicStartTick;















































  public int textTableIndex = 0;






  public void idle()
  {
  }

  /**
   * sheetSlots is left as it was, so after clearing, loadNextSheet reloads each sheet into the slot it
   * held before.
   */
  public void clearSlots()
  {
    nextSheetToLoad = 0;
    for (int i = 0; i < 23; i++)
    {
      slotImages[i] = null;
      slotX[i] = 
        (this.slotY[i] = 
        this.slotW[i] = 
        this.slotH[i] = 
        this.slotOffsetX[
        i] = 
        this.slotOffsetY[
        i] = null);
    }

    System.gc();
  }

  public int getSlotCount()
  {
    return 23;
  }

  /**
   * One sheet per call, so loading spreads over several frames. Sheets with no slot (-1) are
   * skipped, and the result is true after sheet 22.
   */
  public boolean loadNextSheet()
  {
    if (sheetSlots[nextSheetToLoad] >= 0)
    {
      loadSlot(nextSheetToLoad, sheetSlots[nextSheetToLoad]);
    }

    nextSheetToLoad += 1;
    return nextSheetToLoad == 23;
  }

  /**
   * Empties the sheet's slot so acquireSlot can hand it out again; a sheet that is not loaded is
   * left alone.
   */
  public void freeSlot(int sheet)
  {
    int slot = sheetSlots[sheet];
    if (slot >= 0)
    {
      slotImages[slot] = null;
      slotX[slot] = 
        (this.slotY[slot] = 
        this.slotW[slot] = 
        this.slotH[slot] = 
        this.slotOffsetX[
        slot] = 
        this.slotOffsetY[
        slot] = null);
      sheetSlots[sheet] = -1;
      System.gc();
    }
  }

  public int acquireSlot(int sheet)
  {
    // A sheet already in slots 1 to 22 is returned as it is.
    if (sheetSlots[sheet] > 0)
    {
      return sheetSlots[sheet];
    }
    for (int slot = 1; slot < 23; slot++)
    {
      if (slotImages[slot] == null)
      {
        return loadSlot(sheet, slot);
      }

    }

    // Every slot from 1 to 22 is taken, so slot 0 is overwritten, evicting whatever sheet it
    // holds.
    return loadSlot(sheet, 0);
  }

  public int loadSlot(int sheet, int slot)
  {
    // Reading is skipped only when the sheet is mapped here and its image is still present; after
    // clearSlots the map survives but the image does not.
    if ((sheetSlots[sheet] == (byte)slot) && 
      (slotImages[slot] != null))
    {
      return slot;
    }
    // Any other sheet still mapped to this slot is unmapped first, so it cannot keep pointing at
    // the frames about to be replaced.
    for (int k = 0; k < 23; k++)
    {
      if (sheetSlots[k] == slot)
      {
        sheetSlots[k] = -1;
      }

    }

    slotImages[slot] = null;
    slotX[slot] = 
      (this.slotY[slot] = 
      this.slotW[slot] = 
      this.slotH[slot] = 
      this.slotOffsetX[
      slot] = 
      this.slotOffsetY[
      slot] = null);
    System.gc();
    InputStream inputstream = openResource("D3");
    skipBytes(inputstream, 0);
    // The header holds one frame count per sheet; frames before this sheet give its offset
    int offset = 0;
    for (int n = 0; n < sheet; n++)
    {
      offset += readShort(inputstream);
    }

    short count = readShort(inputstream);
    // Skips the rest of the 23-entry header, two bytes per entry. For sheet 5, five shorts are
    // summed, one is read as the count, and 17 * 2 = 34 bytes are skipped.
    for (int n = 0; n < (23 - sheet - 1) * 2; n++)
    {
      readUByte(inputstream);
    }

    // each frame is stored as six shorts
    skipBytes(inputstream, offset * 12);
    slotX[slot] = new short[count];
    this.slotY[slot] = new short[count];
    this.slotW[slot] = new short[count];
    this.slotH[slot] = new short[count];
    this.slotOffsetX[slot] = new short[count];
    this.slotOffsetY[slot] = new short[count];
    for (int frame = 0; frame < count; frame++)
    {
      slotX[slot][frame] = 
        readShort(inputstream);
      this.slotY[slot][frame] = 
        readShort(inputstream);
      this.slotW[slot][frame] = 
        readShort(inputstream);
      this.slotH[slot][frame] = 
        readShort(inputstream);
      this.slotOffsetX[slot][frame] = 
        readShort(inputstream);
      this.slotOffsetY[slot][frame] = 
        readShort(inputstream);
    }

    closeQuietly(inputstream);
    slotImages[slot] = loadImage(
      new StringBuffer().append("BS").append(sheet).append(".png").toString());
    sheetSlots[sheet] = (byte)slot;
    return slot;
  }

  // Sprite ids hold the sheet in the high 16 bits and the frame in the low 16 bits
  public int getOffsetX(int id)
  {
    int sheet = id >> 16;
    int frame = id & 0xFFFF;
    int slot = sheetSlots[sheet];
    // An unloaded sheet is loaded into slot 0, evicting whatever sheet held it.
    if (slot < 0)
    {
      slot = loadSlot(sheet, 0);
    }
    return slotOffsetX[slot][frame];
  }

  public int getOffsetY(int id)
  {
    int sheet = id >> 16;
    int frame = id & 0xFFFF;
    int slot = sheetSlots[sheet];
    if (slot < 0)
    {
      slot = loadSlot(sheet, 0);
    }
    return slotOffsetY[slot][frame];
  }

  public int getWidth(int id)
  {
    int sheet = id >> 16;
    int frame = id & 0xFFFF;
    int slot = sheetSlots[sheet];
    if (slot < 0)
    {
      slot = loadSlot(sheet, 0);
    }
    return slotW[slot][frame] & 0x7FFF;
  }

  public int getHeight(int id)
  {
    int sheet = id >> 16;
    int frame = id & 0xFFFF;
    int slot = sheetSlots[sheet];
    if (slot < 0)
    {
      slot = loadSlot(sheet, 0);
    }
    return slotH[slot][frame] & 0x7FFF;
  }

  public void setClip(int x, int y, int w, int h)
  {
    clipX = x;
    clipTopY = y;
    clipW = w;
    clipH = h;
  }

  public void drawSpriteClipped(int x, int y, int id, Graphics g, Graphics g2, 
    int cropX, int cropY, int maxW, int maxH)
  {
    int sheet = id >> 16;
    int frame = id & 0xFFFF;
    int slot = sheetSlots[sheet];
    if (slot < 0)
    {
      slot = loadSlot(sheet, 0);
    }
    if (cropX < 0)
    {
      cropX = 0;
    }
    if (cropY < 0)
    {
      cropY = 0;
    }
    // Width and height are restored from these copies, while x and y have the crop subtracted back
    // after drawing.
    short savedW = slotW[slot][frame];
    short savedH = this.slotH[slot][frame];
    // Temporarily narrow the frame, keeping its mirror bit, then restore it after drawing
    slotX[slot][frame] = 
      ((short)(slotX[slot][frame] + cropX));
    this.slotY[slot][frame] = 
      ((short)(this.slotY[slot][frame] + cropY));
    this.slotW[slot][frame] = 
      ((short)(this.slotW[slot][frame] & 0x8000 | (this.slotW[slot][frame] & 
      0x7FFF) - 
      cropX));
    this.slotH[slot][frame] = 
      ((short)(this.slotH[slot][frame] & 0x8000 | (this.slotH[slot][frame] & 
      0x7FFF) - 
      cropY));
    if ((this.slotW[slot][frame] & 0x7FFF) > maxW)
    {
      this.slotW[slot][frame] = 
        ((short)(this.slotW[slot][frame] & 0x8000 | maxW));
    }
    if ((this.slotH[slot][frame] & 0x7FFF) > maxH)
    {
      this.slotH[slot][frame] = 
        ((short)(this.slotH[slot][frame] & 0x8000 | maxH));
    }
    drawSprite(x, y, id, g, g2);
    slotX[slot][frame] -= cropX;
    this.slotY[slot][frame] -= cropY;
    this.slotW[slot][frame] = savedW;
    this.slotH[slot][frame] = savedH;
  }

  public void drawSprite(int x, int y, int id, Graphics g, Graphics g2)
  {
    int sheet = id >> 16;
    int frame = id & 0xFFFF;
    int slot = sheetSlots[sheet];
    if (slot < 0)
    {
      slot = loadSlot(sheet, 0);
    }
    int srcX = slotX[slot][frame];
    int srcY = this.slotY[slot][frame];
    int transform = 0;
    // bit 15 of the width marks a mirrored frame
    if ((this.slotW[slot][frame] & 0x8000) != 0)
    {
      // 2 is Sprite.TRANS_MIRROR, a horizontal flip.
      transform = 2;
    }
    int left = x - slotOffsetX[slot][frame];
    int top = y - this.slotOffsetY[slot][frame];
    int destX = left;
    int destY = top;
    int w = slotW[slot][frame] & 0x7FFF;
    int h = this.slotH[slot][frame] & 0x7FFF;
    // clipTopY serves as the top edge of the clip here. The frame is trimmed to the clip
    // rectangle and nothing is drawn when either side ends up empty.
    if (destX + w > clipX + clipW)
    {
      w = clipX + clipW - destX;
    }
    if (destY + h > clipTopY + clipH)
    {
      h = clipTopY + clipH - destY;
    }
    if (destX < clipX)
    {
      w -= clipX - destX;
      destX = clipX;
    }
    if (destY < clipTopY)
    {
      h -= clipTopY - destY;
      destY = clipTopY;
    }
    if ((w <= 0) || (h <= 0))
    {
      return;
    }
    if (transform != 0)
    {
      // For a mirrored frame the clipped-off columns come from the opposite end of the source, so
      // srcX gains the full width minus the left cut minus the drawn width. A 20-wide frame cut by
      // 5 on the left draws 15 columns from srcX + 0; cut by 4 on the right it draws 16 columns
      // from srcX + 4.
      srcX += (slotW[slot][frame] & 0x7FFF) - destX + left - 
        w;
    }
    else
    {
      srcX += destX - left;
    }

    srcY += destY - top;
    g.drawRegion(slotImages[slot], srcX, srcY, w, h, transform, destX, destY, 0);
  }

  public void loadGlyphData()
  {
    // D1 holds a short byte count, the glyph height and width, then five bytes per glyph.
    InputStream inputstream = openResource("D1");
    int size = readShort(inputstream);
    glyphHeight = readByte(inputstream);
    glyphWidth = readByte(inputstream);
    glyphData = new byte[size];
    readBytes(inputstream, glyphData, 0, size);
    closeQuietly(inputstream);
  }

  // Maps A-Z, 0-9 and '.' to glyph indices; any other character becomes glyph 0
  public char[] toCharCodes(StringBuffer sourceText)
  {
    int length = sourceText.length();
    char[] chars = new char[length];
    int glyphCount = glyphData.length / 5;
    sourceText.getChars(0, length, chars, 0);
    for (int k = 0; k < length; k++)
    {
      int code = chars[k];
      if ((65 <= code) && (code <= 90))
      {
        // 'A' becomes 16 and 'Z' 41.
        code -= 65;
        code += 16;
      }
      else if ((48 <= code) && (code <= 57))
      {
        // '0' becomes 6 and '9' 15.
        code -= 48;
        code += 6;
      }
      else if (code == 46)
      {
        code = 5;
      }
      else
      {
        code = 0;
      }
      chars[k] = (char)code;
    }

    return chars;
  }

  public int measureText(char[] chars, int count)
  {
    int width = 0;
    for (int k = 0; k < count; k++)
    {
      width++;
      // Must stay in step with drawGlyph's advance: glyphs of width 4 and 2 measure 4 + 1 + 2 + 1
      // = 8.
      width += glyphData[chars[k] * 5 + 2];
      if (chars[k] == 0)
      {
        width += 3;
      }
    }

    return width;
  }

  // Each glyph takes five bytes: source x, source y, width, height and a vertical offset
  public int drawGlyph(int x, int y, int glyph, Graphics graphics)
  {
    int base = glyph * 5;
    int srcX = glyphData[base + 0];
    int srcY = glyphData[base + 1];
    // Java bytes are signed, so source positions above 127 are stored negative and adding 256
    // restores the 0 to 255 range. Width, height and offset stay signed.
    if (srcX < 0)
    {
      srcX += 256;
    }
    if (srcY < 0)
    {
      srcY += 256;
    }
    int width = glyphData[base + 2];
    int height = glyphData[base + 3];
    int yOffset = glyphData[base + 4];
    // Every glyph is cut out of sprite id 0, sheet 0 frame 0, using the glyph's source rectangle
    // as the crop.
    drawSpriteClipped(x, y - yOffset, 0, graphics, backGraphics, srcX, srcY, width, height);
    int advance = width;
    // Glyph 0 is three pixels wider and every glyph gets one pixel of spacing, matching
    // measureText.
    if (glyph == 0)
    {
      advance += 3;
    }
    return advance + 1;
  }

  public void drawText(int x, int y, char[] chars, int count, Graphics graphics)
  {
    int offset = 0;
    for (int k = 0; k < count; k++)
    {
      offset += drawGlyph(x + offset, y, chars[k], graphics);
    }

  }

  public void setLanguage(int languageIndex)
  {
    // Only a change of style drops and reloads the tables, since each table's file and offset
    // depend on loadedLanguage.
    if (loadedLanguage != languageIndex)
    {
      releaseTables();
      loadedLanguage = (byte)languageIndex;
      reloadTables();
    }
  }

  public int getTextTableCount()
  {
    return 3;
  }

  public boolean stepLoad()
  {
    // One text table per call; returns true once all three entries are done.
    if (textTableSlots[textTableIndex] != -1)
    {
      loadTable(textTableIndex, textTableSlots[textTableIndex]);
    }
    if ((textTableIndex == 0) && (textTableSlots[0] == -2))
    {
      loadFallbackTable();
    }
    textTableIndex += 1;
    return textTableIndex == 3;
  }

  public void releaseTables()
  {
    if (charTable == null)
    {
      return;
    }
    for (int i = 0; i < 3; i++)
    {
      if (charTable[i] != null)
      {
        for (int j = 0; j < charTable[i].length; j++)
        {
          charTable[i][j] = null;
        }
        charTable[i] = null;
      }
    }
    charTable = null;
    System.gc();
  }

  public void reloadTables()
  {
    for (int i = 0; i < 3; i++)
    {
      if (textTableSlots[i] != -1)
      {
        loadTable(i, textTableSlots[i]);
      }
    }
    if (textTableSlots[0] == -2)
    {
      loadFallbackTable();
    }
  }

  public int loadFallbackTable()
  {
    loadTable(-2, 0);
    return 5;
  }

  public char[] getCharRow(int id)
  {
    int table = id >> 16;
    int slot = textTableSlots[table];
    if (slot < 0)
    {
      slot = loadTable(table, 0);
    }
    return charTable[slot][id & 0xFFFF];
  }

  public String charsToString(char[] chars)
  {
    return new String(chars);
  }

  public int loadTable(int table, int slot)
  {
    if (charTable == null)
    {
      charTable = new char[3][][];
    }
    for (int k = 0; k < 3; k++)
    {
      if (textTableSlots[k] == slot)
      {
        textTableSlots[k] = -1;
      }
    }

    if (charTable[slot] != null)
    {
      for (int l = 0; l < charTable[slot].length; l++)
      {
        charTable[slot][l] = null;
      }
      charTable[slot] = null;
      System.gc();
    }
    short offset = 0;
    int file = 0;
    int rows = 5;
    InputStream inputstream = openResource("D2");
    skipBytes(inputstream, 5308);
    if (table != -2)
    {
      readUByte(inputstream);
      // Each table record is a row-count byte followed by five entries of a file byte and an
      // offset short, one per style, 16 bytes in all. Records before the requested table are read
      // and discarded; in the last pass the entry for loadedLanguage is kept and the rest skipped.
      // loadedLanguage must stay within 0 to 4.
      for (int n = 0; n <= table; n++)
      {
        rows = readUByte(inputstream);
        int style;
        for (style = 0; style <= loadedLanguage; style++)
        {
          file = readUByte(inputstream);
          offset = readShort(inputstream);
        }

        for (; style < 5; style++)
        {
          readUByte(inputstream);
          readShort(inputstream);
        }

      }

    }
    else
    {
      // The fallback table takes only a file number; it is read from offset 0 with the default of
      // five rows.
      file = readUByte(inputstream);
    }
    closeQuietly(inputstream);
    inputstream = openResource(
      new StringBuffer().append("D").append(Integer.toString(file)).toString());
    skipBytes(inputstream, offset);
    charTable[slot] = new char[rows][];
    for (int row = 0; row < rows; row++)
    {
      // row length: up to three bytes, seven bits each, low bits first
      int value = readUByte(inputstream);
      int length = value & 0x7F;
      if ((value & 0x80) != 0)
      {
        value = readUByte(inputstream);
        length |= (value & 0x7F) << 7;
        if ((value & 0x80) != 0)
        {
          value = readUByte(inputstream);
          // The third byte is used whole, with no continuation bit. Bytes 0x85 0x02 give a length
          // of 5 | 2 << 7 = 261.
          length |= value << 14;
        }
      }
      byte[] bytes = new byte[length];
      charTable[slot][row] = new char[length];
      readBytes(inputstream, bytes, 0, length);
      for (int n = 0; n < length; n++)
      {
        // A signed byte widens with its sign, so bytes 0x80 to 0xFF become chars U+FF80 to U+FFFF.
        charTable[slot][row][n] = (char)bytes[n];
      }

      bytes = null;
    }

    closeQuietly(inputstream);
    // The fallback table (-2) is never recorded in textTableSlots, so getCharRow cannot find it by
    // table id.
    if (table >= 0)
    {
      textTableSlots[table] = (byte)slot;
    }
    return slot;
  }

  public int[] getMenuList(int listIndex)
  {
    // Read once on first use; all 23 lists come from D2 at byte 5341 and stay cached.
    if (menuLists == null)
    {
      menuLists = new int[23][];
      InputStream inputstream = openResource("D2");
      skipBytes(inputstream, 5341);
      for (int j = 0; j < 23; j++)
      {
        short count = readShort(inputstream);
        menuLists[j] = new int[count];
        for (int k = 0; k < count; k++)
        {
          // The 0xFC00 mask also drops the sign extension of a negative short. Packed 0x0C05
          // becomes 3 << 16 | 5 = 0x30005.
          short packed = readShort(inputstream);
          // moves bits 10-15 up to bits 16-21 and keeps the low ten bits
          menuLists[j][k] = 
            ((packed & 0xFC00) << 6 | packed & 0x3FF);
        }

      }

      closeQuietly(inputstream);
    }
    return menuLists[listIndex];
  }

  public GameScreen(AR2_2 application)
  {
    super(false);
    app = application;
  }

  public void hideNotify()
  {
    // Sprite images and tracks are dropped and their done bits cleared so update reloads them;
    // text tables and bit 4 stay.
    isHidden = true;
    clearSlots();
    loadedParts &= ~2;
    stopGroup(true);
    loadedParts &= ~1;
    loadProgress = 0;
    resumedFromHide = true;
    frameCount = 0;
    // Lets update tell that a hide happened while it was running.
    hideCount += 1;
  }

  public void showNotify()
  {
    loadedParts &= ~2;
    nextSheetToLoad = 0;
    loadedParts &= ~1;
    loadedTrackCount = 0;
    loadProgress = 0;
    frameCount = 0;
    isHidden = false;
  }

  /**
   * SB layout is a format byte, a short size and that many bytes, an entry count with one byte and
   * two shorts per entry, then a count of zero-terminated type strings. Any read failure is
   * swallowed, leaving the fields set up to that point.
   */
  public void loadResources()
  {
    currentSound = -1;
    try
    {
      InputStream inputstream = getClass().getResourceAsStream("SB");
      groupCount = (byte)inputstream.read();
      short size = readShort(inputstream);
      groupTable = new byte[size];
      readBytes(inputstream, groupTable, 0, size);
      entryCount = (byte)inputstream.read();
      streamTypes = new byte[entryCount];
      readBytes(inputstream, streamTypes, 0, entryCount);
      streamOffsetsAndLengths = new short[entryCount << 1];
      readShorts(inputstream, streamOffsetsAndLengths, 0, entryCount << 1);
      int mimeTypeCount;
      mimeTypes = new StringBuffer[mimeTypeCount = inputstream.read()];
      for (int j = 0; j < mimeTypeCount; j++)
      {
        mimeTypes[j] = new StringBuffer();
        int typeChar;
        for (typeChar = inputstream.read(); typeChar != 0; typeChar = inputstream.read())
        {
          mimeTypes[j].append((char)typeChar);
        }

      }

      inputstream.close();
    }
    catch (Exception exception)
    {
    }
    allocateStreams(2, entryCount);
    pressQueue = new int[16];
    releaseQueue = new int[16];
    resetInput();
    setClip(0, 0, screenWidth, screenHeight);
    sheetSlots = new byte[23];
    slotX = new short[23][];
    slotY = new short[23][];
    slotW = new short[23][];
    slotH = new short[23][];
    slotOffsetX = new short[23][];
    slotOffsetY = new short[23][];
    slotImages = new Image[23];
    for (int l = 0; l < 23; l++)
    {
      // -1 marks a sheet with no slot.
      sheetSlots[l] = -1;
    }

    textTableSlots = new byte[3];
    loadedLanguage = 0;
    for (int n = 0; n < 3; n++)
    {
      textTableSlots[n] = -1;
    }

    loadGlyphData();
    stringTable = new char[20][];
    lastLevel = (currentState - 1);
    sceneryRandom = new LcgRandom();
    effectsRandom = new LcgRandom();
    trackRandom = new LcgRandom();
    raceTimes = new int[3];
    attach(this);
    menuKeyMap = new int[35];
    textKeyMap = new int[35];
    InputStream inputstream1 = openResource("D4");
    // D4 from byte 719 holds 35 delay ints followed by 35 frame ints.
    skipBytes(inputstream1, 719);
    readInts(inputstream1, menuKeyMap, 0, 35);
    readInts(inputstream1, textKeyMap, 0, 35);
    closeQuietly(inputstream1);
    // activeKeyMap and menuKeyMap refer to the same array.
    activeKeyMap = menuKeyMap;
  }

  public void update()
  {
    // bits 1, 2 and 4 of loadedParts mark the track, sprite and text loading steps as done
    if (loadedParts == 7)
    {
      // hideCount changes when hideNotify runs during this step; resumedFromHide is then left set so the
      // next step still sees it.
      int hideCountAtStart = hideCount;
      try
      {
        if (resumedFromHide)
        {
          if (currentState == 0)
          {
            paused = false;
            activeKeyMap = menuKeyMap;
            currentState = 22;
            nextState = 22;
          }
        }
        if (currentState == 0)
        {
          updateKeyState();
        }
        else
        {
          advanceInputFrame();
        }
      }
      catch (Exception exception)
      {
        System.out.println("************* Exception during run!!! *****************");
        exception.printStackTrace();
        app.state = 0;
      }
      if (hideCountAtStart == hideCount)
      {
        resumedFromHide = false;
      }
    }
    else
    {
      startTime = 0L;
      // totalLoadSteps counts every loading step. loadProgress tracks progress across tracks, then sprite sheets,
      // then text tables, and ends at totalLoadSteps - 1.
      int totalLoadSteps = getSlotCount() + getTextTableCount() + getTrackCount();
      if ((loadedParts & 1) == 0)
      {
        if (loadNextTrack())
        {
          loadProgress = getTrackCount() - 1;
          loadedParts |= 1;
        }
      }
      else if ((loadedParts & 2) == 0)
      {
        if (loadProgress < getTrackCount())
        {
          loadProgress = getTrackCount();
        }
        if (loadNextSheet())
        {
          loadProgress = getSlotCount() - 1;
          loadProgress += getTrackCount();
          loadedParts |= 2;
        }
      }
      else if ((loadedParts & 4) == 0)
      {
        if (loadProgress < getTrackCount() + getSlotCount())
        {
          loadProgress = getTrackCount() + getSlotCount();
        }
        if (stepLoad())
        {
          loadedParts |= 4;
        }
      }
      if (loadedParts == 7)
      {
        loadProgress = totalLoadSteps - 1;
        frameCount = 0;
      }
    }
  }

  public void updateSound()
  {
    if (loadedParts == 7)
    {
      if ((soundSetting != 1) || (bannerIndex == -1) || (pendingAction == 1) || 
        (busyFlag != 0) || 
        (bannerIndex != bannerTimer))
      {
        if (dotIndex == 400)
        {
          releasePlayer(0);
        }
        // When the play conditions fail, the current banner is recorded, so after a banner change
        // the first press only records it and a later press plays the track.
        bannerTimer = bannerIndex;
      }
      else if (dotIndex != 400)
      {
        playTrack(bannerIndex, 0, soundSetting, 1);
      }
    }
  }

	public boolean ready = false;
	public short[] shortData;
	public int minRow;
	public int flashCountdown;
	public int clipBottom2;

	public void drawFrame(Graphics screen) {
		screenGraphics = screen;
		backGraphics = screen;
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		// Any loadedParts other than 7 shows only the loading bar.
		if(loadedParts != 7) {
			if(frameCount == 0) {
				screenGraphics.setColor(-1);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			// The bar fills as loadProgress, advanced once per frame, nears the combined slot, panel
			// and track count.
			int total = getSlotCount() + getTextTableCount() + getTrackCount();
			loadProgress++;
			drawProgressBar(0, screenHeight - 10, screenWidth, 10, loadProgress, total, 0, 0, screenGraphics);
		} else {
			if(resumedFromHide) {
				screenGraphics.setColor(-1);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				resetInput();
				frameCount = 0;
			}
			try {
				if(currentState == 0) {
					if(resumedFromHide) {
						paused = true;
					}
					frameDelay = 33;
					if(raceStage != 0) {
						if(frameCount == 0) {
							if((carRecord[15] & 0x20000) == 0) {
								setTextBuffers(null, getCharRow(0));
								activeKeyMap = raceKeyMap;
							} else {
								setTextBuffers(getCharRow(3), null);
								activeKeyMap = menuKeyMap;
							}
						}
						// For the first two frames the clip excludes the 16-pixel footer.
						if(frameCount == 0 || frameCount == 1) {
							activeKeyMap = raceKeyMap;
							screenGraphics.setClip(0, 0, screenWidth, screenHeight - 16);
							setClip(0, 0, screenWidth, screenHeight - 16);
						}
						// && binds tighter: a pending pause always leaves the race. Key bit 128
						// leaves it only while the finish flag 0x20000 is clear.
						if(paused || (newlyPressedKeys & 128) != 0 && (carRecord[15] & 0x20000) == 0) {
							paused = false;
							activeKeyMap = menuKeyMap;
							currentState = 22;
							nextState = 22;
						}
						frameDelay = 100;
						elapsedTicks++;
						sceneryScroll -= carRecord[6];
						int nearStep = 1;
						int midStep = 2;
						int farStep = 3;
						int farthestStep = 4;
						int row = 0;
						// Zero width marks a row that no sample reached; the gap-filling pass
						// below relies on this. The clear must happen before projection.
						do {
							if(row >= screenHeight - 16) {
								break;
							}
							rowWidth[row++] = 0;
						} while(true);
						// Starts one row below the playfield so the first on-screen sample always
						// passes the horizonRow test.
						horizonRow = screenHeight - 16 + 1;
						clipDepth = 106;
						minRow = clipHeight = horizonRow;
						cameraHeight = 90 - (sineTable[cameraZ >> 8 & 255] * hills[(cameraZ >> 16) % curves.length] >> 4);
						int segment = cameraZ >> 8;
						// Depth units left before the next 256-unit segment. E.g. segment 0x1234
						// gives 256 - 0x34 = 204.
						segmentRemain = 256 - (segment & 255);
						curveSlope = segmentRemain * curves[(segment >> 8) % curves.length];
						// The curve grows as a triangular sum within a segment. For segmentRemain
						// 4 and a segment value of 3, curveSlope is 12 and curveOffset is 5*12>>1
						// = 30, the curve reached at the boundary. Past the boundary, curveSlope
						// carries that slope on.
						curveOffset = (segmentRemain + 1) * (segmentRemain * curves[(segment >> 8) % curves.length]) >> 1;
						// project the track into screen rows, sampling more coarsely with distance
						int depth = 0;
						// The four depth loops share one body and differ only in range and step:
						// 0-23 by 1, 24-35 by 2, 36-47 by 3, 48-95 by 4. A change to one body must
						// be copied to all four and to the final depth-95 sample.
						for(; depth < 24; depth += nearStep) {
							int segmentIndex = (depth + segment >> 8) % curves.length;
							sampleHeight = (sineTable[depth + segment & 255] * hills[segmentIndex] >> 4) + cameraHeight;
							// Perspective divide, e.g. with screenHeight 220, depth 16 and height
							// 90: 204 - 16*90/32 = 159.
							int screenRow = screenHeight - 16 - depth * sampleHeight / (depth + 16);
							// minRow tracks the highest row reached so far. Once a sample drops
							// back below it, a crest hides what follows, and -10000 stops later
							// samples from moving clipHeight and clipDepth. So those two keep the
							// crest seen before the first dip.
							if(screenRow < minRow) {
								minRow = screenRow;
								clipHeight = screenRow;
								clipDepth = depth;
							} else
							if(screenRow > minRow) {
								minRow = -10000;
							}
							// horizonRow only moves up, so a row is written only by the nearest
							// sample that reaches it. Samples behind a hill, or above the screen,
							// leave their rows untouched.
							if(screenRow >= 0 && horizonRow > screenRow) {
								int curve;
								if(depth < segmentRemain) {
									curve = (depth + 1) * (depth * curves[segmentIndex]) >> 1;
								} else {
									curve =
											((depth + 1 - segmentRemain) * ((depth - segmentRemain) * curves[segmentIndex]) >> 1) + curveOffset +
													curveSlope * (depth - segmentRemain);
								}
								horizonRow = screenRow;
								// Width halves at depth 16 (roadWidth*16/32) and is full at depth
								// 0.
								rowWidth[screenRow] = roadWidth * 16 / (depth + 16);
								// 88 is the centre of the 176-wide view. Subtracting half the
								// width centres a straight road.
								rowLeft[screenRow] = 88 + ((curve >> 10) - (cameraX >> 8) -
										(rowWidth[screenRow] >> 1));
								// Absolute track position of the row. Shading, stripes, run
								// splitting and object bands all read it later.
								rowDepth[screenRow] = depth + segment;
							}
						}

						for(; depth < 36; depth += midStep) {
							int segmentIndex = (depth + segment >> 8) % curves.length;
							sampleHeight = (sineTable[depth + segment & 255] * hills[segmentIndex] >> 4) + cameraHeight;
							int screenRow = screenHeight - 16 - depth * sampleHeight / (depth + 16);
							if(screenRow < minRow) {
								minRow = screenRow;
								clipHeight = screenRow;
								clipDepth = depth;
							} else
							if(screenRow > minRow) {
								minRow = -10000;
							}
							if(screenRow >= 0 && horizonRow > screenRow) {
								int curve;
								if(depth < segmentRemain) {
									curve = (depth + 1) * (depth * curves[segmentIndex]) >> 1;
								} else {
									curve =
											((depth + 1 - segmentRemain) * ((depth - segmentRemain) * curves[segmentIndex]) >> 1) + curveOffset +
													curveSlope * (depth - segmentRemain);
								}
								horizonRow = screenRow;
								rowWidth[screenRow] = roadWidth * 16 / (depth + 16);
								rowLeft[screenRow] = 88 + ((curve >> 10) - (cameraX >> 8) -
										(rowWidth[screenRow] >> 1));
								rowDepth[screenRow] = depth + segment;
							}
						}

						for(; depth < 48; depth += farStep) {
							int segmentIndex = (depth + segment >> 8) % curves.length;
							sampleHeight = (sineTable[depth + segment & 255] * hills[segmentIndex] >> 4) + cameraHeight;
							int screenRow = screenHeight - 16 - depth * sampleHeight / (depth + 16);
							if(screenRow < minRow) {
								minRow = screenRow;
								clipHeight = screenRow;
								clipDepth = depth;
							} else
							if(screenRow > minRow) {
								minRow = -10000;
							}
							if(screenRow >= 0 && horizonRow > screenRow) {
								int curve;
								if(depth < segmentRemain) {
									curve = (depth + 1) * (depth * curves[segmentIndex]) >> 1;
								} else {
									curve =
											((depth + 1 - segmentRemain) * ((depth - segmentRemain) * curves[segmentIndex]) >> 1) + curveOffset +
													curveSlope * (depth - segmentRemain);
								}
								horizonRow = screenRow;
								rowWidth[screenRow] = roadWidth * 16 / (depth + 16);
								rowLeft[screenRow] = 88 + ((curve >> 10) - (cameraX >> 8) -
										(rowWidth[screenRow] >> 1));
								rowDepth[screenRow] = depth + segment;
							}
						}

						for(; depth < 96; depth += farthestStep) {
							int segmentIndex = (depth + segment >> 8) % curves.length;
							sampleHeight = (sineTable[depth + segment & 255] * hills[segmentIndex] >> 4) + cameraHeight;
							int screenRow = screenHeight - 16 - depth * sampleHeight / (depth + 16);
							if(screenRow < minRow) {
								minRow = screenRow;
								clipHeight = screenRow;
								clipDepth = depth;
							} else
							if(screenRow > minRow) {
								minRow = -10000;
							}
							if(screenRow >= 0 && horizonRow > screenRow) {
								int curve;
								if(depth < segmentRemain) {
									curve = (depth + 1) * (depth * curves[segmentIndex]) >> 1;
								} else {
									curve =
											((depth + 1 - segmentRemain) * ((depth - segmentRemain) * curves[segmentIndex]) >> 1) + curveOffset +
													curveSlope * (depth - segmentRemain);
								}
								horizonRow = screenRow;
								rowWidth[screenRow] = roadWidth * 16 / (depth + 16);
								rowLeft[screenRow] = 88 + ((curve >> 10) - (cameraX >> 8) -
										(rowWidth[screenRow] >> 1));
								rowDepth[screenRow] = depth + segment;
							}
						}

						// The last loop stops at depth 92, so one extra sample is taken at 95.
						// groundRow takes its row even when a hill hides it.
						int lastDepth = 95;
						int lastSegment = (lastDepth + segment >> 8) % curves.length;
						sampleHeight = (sineTable[lastDepth + segment & 255] * hills[lastSegment] >> 4) + cameraHeight;
						int lastRow = screenHeight - 16 - lastDepth * sampleHeight / (lastDepth + 16);
						if(lastRow < minRow) {
							minRow = lastRow;
							clipHeight = lastRow;
							clipDepth = lastDepth;
						} else
						if(lastRow > minRow) {
							minRow = -10000;
						}
						if(lastRow >= 0 && horizonRow > lastRow) {
							int lastCurve;
							if(lastDepth < segmentRemain) {
								lastCurve = (lastDepth + 1) * (lastDepth * curves[lastSegment]) >> 1;
							} else {
								lastCurve =
										((lastDepth + 1 - segmentRemain) * ((lastDepth - segmentRemain) * curves[lastSegment]) >> 1) + curveOffset +
												curveSlope * (lastDepth - segmentRemain);
							}
							horizonRow = lastRow;
							rowWidth[lastRow] = roadWidth * 16 / (lastDepth + 16);
							rowLeft[lastRow] = 88 + ((lastCurve >> 10) - (cameraX >> 8) -
									(rowWidth[lastRow] >> 1));
							rowDepth[lastRow] = lastDepth + segment;
						}
						int groundRow = lastRow;

						// fill rows that were skipped by interpolating between their neighbours
						for(int y = horizonRow; y < screenHeight - 16; y++) {
							if(rowWidth[y] != 0) {
								continue;
							}
							int next;
							for(next = y + 1; next < screenHeight - 16 && rowWidth[next] == 0; next++) {
							}
							// span is the distance between the two known rows y-1 and next. E.g.
							// widths 40 at row 100 and 46 at row 103 give rows 101 and 102 widths
							// 42 and 44.
							int span = next - y + 1;
							int widthDelta = rowWidth[next] - rowWidth[y - 1];
							int widthStart = rowWidth[y - 1];
							int leftDelta = rowLeft[next] - rowLeft[y - 1];
							int depthDelta = rowDepth[next] - rowDepth[y - 1];
							int leftStart = rowLeft[y - 1];
							int depthStart = rowDepth[y - 1];
							int step = 1;
							int fill = y;
							while(fill < next) {
								rowDepth[fill] = depthStart + depthDelta * step / span;
								rowLeft[fill] = leftStart + leftDelta * step / span;
								rowWidth[fill] = widthStart + widthDelta * step / span;
								fill++;
								step++;
							}

							// Jumps past the filled gap; the loop's y++ then resumes after it.
							y = fill - 1;
						}

						// -1 in waterBottomRow and startLineEnd means no band of that type is on screen
						// this frame.
						clipTop = clipBottom2 = screenHeight - 16;
						waterTopRow = screenHeight - 16;
						waterBottomRow = -1;
						startLineTop = screenHeight - 16;
						startLineEnd = -1;
						for(int objIndex = 0; objIndex < drawCount; objIndex++) {
							// The object type sits in bits 16-23 of the record's second word. Only
							// types 100 and 103 mark row bands.
							int type = objects[drawOrder[objIndex] + 1] >> 16 & 0xff;
							if(type == 103 || type == 100) {
								int start;
								int length;
								if(type == 103) {
									// Position is wrapped modulo the track length in 16.16 units,
									// then shifted >>8 to match the rowDepth units.
									start = (objects[drawOrder[objIndex]] - 0xc00) % (curves.length << 16) >> 8;
									length = 12;
									waterColor = 8042191;
								} else {
									start = (objects[drawOrder[objIndex]] - 3584) % (curves.length << 16) >> 8;
									length = 14;
								}
								if(start < rowDepth[horizonRow] && start + length > rowDepth[screenHeight - 16 - 2]) {
									int y;
									for(y = horizonRow; y < screenHeight - 16 - 1 && rowDepth[y] > start + length;
									    y++) {
									}
									if(type == 100) {
										startLineTop = y;
									} else {
										waterTopRow = y;
									}
									for(; y < screenHeight - 16 && rowDepth[y] >= start; y++) {
									}
									if(type == 100) {
										startLineEnd = y;
									} else {
										waterBottomRow = y;
									}
								} else
								if(start + (curves.length << 8) < rowDepth[horizonRow] && start + length + (curves.length << 8) > rowDepth[screenHeight - 16 - 1]) {
									int y;
									for(y = horizonRow; y < screenHeight - 16 && rowDepth[y] > start + length + (curves.length << 8);
									    y++) {
									}
									if(type == 100) {
										startLineTop = y;
									} else {
										waterTopRow = y;
									}
									for(; y < screenHeight - 16 && rowDepth[y] >= start + (curves.length << 8); y++) {
									}
									if(type == 100) {
										startLineEnd = y;
									} else {
										waterBottomRow = y;
									}
								}
								// Rows inside the type-103 band are painted here as full-width
								// lines. The road pass below skips rows from waterTopRow through
								// waterBottomRow.
								if(type == 103 && waterBottomRow != -1) {
									screenGraphics.setClip(0, 0, screenWidth, screenHeight - 16);
									for(int bandRow = waterTopRow; bandRow <= waterBottomRow; bandRow++) {
										int shade = rowDepth[bandRow] - (cameraZ >> 8);
										// Half the distance from the camera is added to each of
										// the three colour bytes, so farther rows get lighter.
										screenGraphics.setColor(waterColor + (shade >> 1 << 16 | shade >> 1 << 8 | shade >> 1));
										screenGraphics.drawLine(0, bandRow, screenWidth, bandRow);
									}

								}
							}
						}

						int offsetY = 0;
						screenGraphics.setColor(skyColor);
						screenGraphics.fillRect(0, 0, screenWidth, groundRow - skyGapAboveGround + offsetY);
						if(variant == 1) {
							// Each layer is tiled four times at 176-pixel spacing starting at
							// -176. This covers the view for any remainder from -175 to 175, since
							// sceneryScroll falls and Java % keeps the sign. The shifts >>10, >>9,
							// >>8, >>7 make each layer scroll twice as fast as the one behind.
							drawSprite(-176 + (sceneryScroll >> 10) % 176, groundRow + offsetY, 0x80004, screenGraphics, backGraphics);
							drawSprite((sceneryScroll >> 10) % 176, groundRow + offsetY, 0x80004, screenGraphics, backGraphics);
							drawSprite(176 + (sceneryScroll >> 10) % 176, groundRow + offsetY, 0x80004, screenGraphics, backGraphics);
							drawSprite(352 + (sceneryScroll >> 10) % 176, groundRow + offsetY, 0x80004, screenGraphics, backGraphics);
							drawSprite(-176 + (sceneryScroll >> 9) % 176, groundRow, 0x80005, screenGraphics, backGraphics);
							drawSprite((sceneryScroll >> 9) % 176, groundRow, 0x80005, screenGraphics, backGraphics);
							drawSprite(176 + (sceneryScroll >> 9) % 176, groundRow, 0x80005, screenGraphics, backGraphics);
							drawSprite(352 + (sceneryScroll >> 9) % 176, groundRow, 0x80005, screenGraphics, backGraphics);
						} else {
							drawSprite(-176 + (sceneryScroll >> 10) % 176, groundRow + offsetY, 0x40000 + sceneBase, screenGraphics, backGraphics);
							drawSprite((sceneryScroll >> 10) % 176, groundRow + offsetY, 0x40000 + sceneBase, screenGraphics, backGraphics);
							drawSprite(176 + (sceneryScroll >> 10) % 176, groundRow + offsetY, 0x40000 + sceneBase, screenGraphics, backGraphics);
							drawSprite(352 + (sceneryScroll >> 10) % 176, groundRow + offsetY, 0x40000 + sceneBase, screenGraphics, backGraphics);
							drawSprite(-176 + (sceneryScroll >> 9) % 176, groundRow, 0x40001 + sceneBase, screenGraphics, backGraphics);
							drawSprite((sceneryScroll >> 9) % 176, groundRow, 0x40001 + sceneBase, screenGraphics, backGraphics);
							drawSprite(176 + (sceneryScroll >> 9) % 176, groundRow, 0x40001 + sceneBase, screenGraphics, backGraphics);
							drawSprite(352 + (sceneryScroll >> 9) % 176, groundRow, 0x40001 + sceneBase, screenGraphics, backGraphics);
						}
						drawSprite(-176 + (sceneryScroll >> 8) % 176, groundRow, 0x40002 + sceneBase, screenGraphics, backGraphics);
						drawSprite((sceneryScroll >> 8) % 176, groundRow, 0x40002 + sceneBase, screenGraphics, backGraphics);
						drawSprite(176 + (sceneryScroll >> 8) % 176, groundRow, 0x40002 + sceneBase, screenGraphics, backGraphics);
						drawSprite(352 + (sceneryScroll >> 8) % 176, groundRow, 0x40002 + sceneBase, screenGraphics, backGraphics);
						drawSprite(-176 + (sceneryScroll >> 7) % 176, groundRow + offsetY, 0x40003 + sceneBase, screenGraphics, backGraphics);
						drawSprite((sceneryScroll >> 7) % 176, groundRow + offsetY, 0x40003 + sceneBase, screenGraphics, backGraphics);
						drawSprite(176 + (sceneryScroll >> 7) % 176, groundRow + offsetY, 0x40003 + sceneBase, screenGraphics, backGraphics);
						drawSprite(352 + (sceneryScroll >> 7) % 176, groundRow + offsetY, 0x40003 + sceneBase, screenGraphics, backGraphics);
						if(sceneIndex == 0) {
							if(flashCountdown == 0) {
								// A roll under 3 (3%) sets 3, and 3 to 6 (4%) sets 1. Odd values
								// draw the layer. So 3 flashes, skips a frame, flashes again,
								// while 1 flashes once; a new roll happens only at 0.
								int roll = Math.abs(sceneryRandom.next() % 100);
								if(roll < 3) {
									flashCountdown = 3;
								}
								if(roll >= 3 && roll < 7) {
									flashCountdown = 1;
								}
							}
							if((flashCountdown & 1) != 0) {
								drawSprite(-176 + (sceneryScroll >> 8) % 176, groundRow, 0x40004, screenGraphics, backGraphics);
								drawSprite((sceneryScroll >> 8) % 176, groundRow, 0x40004, screenGraphics, backGraphics);
								drawSprite(176 + (sceneryScroll >> 8) % 176, groundRow, 0x40004, screenGraphics, backGraphics);
								drawSprite(352 + (sceneryScroll >> 8) % 176, groundRow, 0x40004, screenGraphics, backGraphics);
							}
							if(flashCountdown > 0) {
								flashCountdown--;
							}
						}

						// draw the road in runs of rows that share the same track segment
						int segmentBase = rowDepth[horizonRow] & -256;
						int runStart = horizonRow;
						int done = 0;
						int scanRow = horizonRow;
						while(done == 0) {
							// At the bottom, scanRow backs up one and done becomes 1, so the bound
							// scanRow + done still includes the last playfield row.
							if(scanRow >= screenHeight - 16) {
								scanRow--;
								done = 1;
							}
							if(done != 0 || segmentBase != (rowDepth[scanRow] & -256)) {
								for(int line = runStart; line < scanRow + done; line++) {
									if(line < waterTopRow || line > waterBottomRow) {
										// Reseeding from track position ties jitter and stripes to
										// the road, so they scroll with it instead of changing
										// every frame. roadWidth must not be zero.
										sceneryRandom.setSeed(rowDepth[line] / 2);
										int jitter = sceneryRandom.next() % 10 * rowWidth[line] / roadWidth;
										int shadeBase = rowDepth[line] - (cameraZ >> 8);
										int shade = shadeBase >> 1 << 16 | shadeBase >> 1 << 8 | shadeBase >> 1;
										int left = rowLeft[line] + jitter;
										int width = rowWidth[line];
										screenGraphics.setColor(roadColor + shade);
										screenGraphics.drawLine(left, line, left + width, line);
										screenGraphics.setColor(roadsideColor + shade);
										screenGraphics.drawLine(0, line, left, line);
										screenGraphics.drawLine(left + width, line, screenWidth, line);
										// Stripes appear only where bit 2 of the position is
										// clear, giving alternating 4-unit bands.
										if((rowDepth[line] & 4) == 0) {
											// Subtracting 0x202020 darkens each colour channel by
											// 32.
											screenGraphics.setColor(roadColor + shade - 2105376);
											int stripe = Math.abs(sceneryRandom.next()) % roadWidth * width / roadWidth;
											screenGraphics.drawLine(left + stripe, line, left + stripe + (width >> 6),
													line);
										}
									}
								}

								segmentBase = rowDepth[scanRow] & -256;
								runStart = scanRow;
							}
							scanRow++;
						}

						renderScene();
						// elapsedTicks counts up one per frame from a negative start. Sounds play
						// at -24, -16 and -8 as lights come on, and a different track plays at 0.
						// The lights stay drawn until tick 10.
						if(elapsedTicks < 10) {
							drawSprite(88, 110, 0xc0002, screenGraphics, backGraphics);
							int light1;
							int light2;
							int light3;
							if(elapsedTicks < -24) {
								light1 = 0;
								light2 = 0;
								light3 = 0;
							} else if(elapsedTicks == -24) {
								light1 = 2;
								light2 = 0;
								light3 = 0;
								playTrack(4, 0, soundSetting, 1);
							} else if(elapsedTicks < -16) {
								light1 = 2;
								light2 = 0;
								light3 = 0;
							} else if(elapsedTicks == -16) {
								light1 = 2;
								light2 = 2;
								light3 = 0;
								playTrack(4, 0, soundSetting, 1);
							} else if(elapsedTicks < -8) {
								light1 = 2;
								light2 = 2;
								light3 = 0;
							} else if(elapsedTicks == -8) {
								light1 = 2;
								light2 = 2;
								light3 = 2;
								playTrack(4, 0, soundSetting, 1);
							} else if(elapsedTicks >= 0) {
								light1 = 1;
								light2 = 1;
								light3 = 1;
								if(elapsedTicks == 0) {
									playTrack(3, 0, soundSetting, 1);
								}
							} else {
								light1 = 2;
								light2 = 2;
								light3 = 2;
							}
							// Holding key bit 4 on tick -1 or 0 sets highGear 1 and carRecord[9] to
							// 3072.
							if(elapsedTicks == -1 || elapsedTicks == 0) {
								if((newlyPressedKeys & 4) != 0) {
									highGear = 1;
									carRecord[9] = 3072;
								}
							}
							if(light1 == 2) {
								drawSprite(88, 110, 0xc0003, screenGraphics, backGraphics);
							}
							if(light2 == 2) {
								drawSprite(88, 110, 0xc0004, screenGraphics, backGraphics);
							}
							if(light3 == 2) {
								drawSprite(88, 110, 0xc0005, screenGraphics, backGraphics);
							}
							if(light1 == 1 && light2 == 1 && light3 == 1) {
								drawSprite(88, 110, 0xc0006, screenGraphics, backGraphics);
								drawSprite(88, 110, 0xc0007, screenGraphics, backGraphics);
								drawSprite(88, 110, 0xc0008, screenGraphics, backGraphics);
								controlsLocked = 0;
							}
						}
						int barCount = 0;
						if(raceFinished == 0) {
							drawSprite(2, 0, 0xc0009, screenGraphics, backGraphics);
							// In highGear 0 at 1536 or more, the gauge is drawn only on even frames,
							// so it blinks.
							if(highGear != 0 || carRecord[9] < 1536) {
								drawSprite(2, 0, 0xc000a + highGear, screenGraphics, backGraphics);
							} else if((frameCount & 1) == 0) {
								drawSprite(2, 0, 0xc000a + highGear, screenGraphics, backGraphics);
							}
							if(highGear == 0) {
								// Bar count, e.g. carRecord[9] 1540 in highGear 0 gives 14. In highGear 1
								// the bars start above 1632, 100 per bar. Both are clamped to
								// 0-14, matching the 14 bar sprites per highGear used below.
								barCount = carRecord[9] / 110;
							} else if(carRecord[9] - 1632 > 0) {
								barCount = (carRecord[9] - 1632) / 100;
							}
							if(barCount < 0) {
								barCount = 0;
							}
							if(barCount >= 14 && highGear == 0) {
								barCount = 14;
							}
							if(barCount >= 14 && highGear == 1) {
								barCount = 14;
							}
							if(highGear != 0 || carRecord[9] < 1536) {
								for(int bar = 0; bar < barCount; bar++) {
									drawSprite(2, 0, 0xc000c + highGear * 14 + bar, screenGraphics, backGraphics);
								}
							} else if((frameCount & 1) == 0) {
								for(int bar = 0; bar < barCount; bar++) {
									drawSprite(2, 0, 0xc000c + highGear * 14 + bar, screenGraphics, backGraphics);
								}
							}
						} else {
							activeKeyMap = menuKeyMap;
							setTextBuffers(getCharRow(3), null);
						}
						int hudY = 45;
						if(checkpointBonusTicks > 0) {
							// Drawn on even ticks only. The two digits assume checkpointBonusTime is
							// 0-99.
							if((checkpointBonusTicks & 1) == 0) {
								int tens = checkpointBonusTime / 10;
								int ones = checkpointBonusTime - tens * 10;
								drawSprite(screenWidth - 16 - 8, hudY + 13 + 2, 0xd000e, screenGraphics, backGraphics);
								drawSprite(screenWidth - 16, hudY + 13 + 2, 0xd0000 + tens, screenGraphics, backGraphics);
								drawSprite(screenWidth - 16 + 8, hudY + 13 + 2, 0xd0000 + ones, screenGraphics, backGraphics);
							}
							checkpointBonusTicks--;
						}
						drawSprite(screenWidth, 0, 0xc0000 + carChoice, screenGraphics, backGraphics);
						int timerX;
						if((carRecord[15] & 0x20000) == 0) {
							timerX = screenWidth;
						} else if(counters[0] == 0) {
							timerX = (screenWidth >> 1) + 8 + 4 + 8 + 8;
							counters[2] = raceTimes[trackIndex % 3];
						} else {
							timerX = screenWidth;
						}
						if(elapsedTicks > 0) {
							// counters[2] is in tenths of a second, e.g. 754 shows 1:15.4. From
							// 100 minutes up every digit shows 9.
							int time = counters[2];
							int tenths = time % 10;
							int totalSeconds = time / 10;
							if(tenths > 10) {
								tenths /= 10;
							}
							int seconds = totalSeconds % 60;
							int secondUnits = seconds % 10;
							int secondTens = seconds / 10;
							int minutes = totalSeconds / 60;
							int minuteUnits = minutes % 10;
							int minuteTens = minutes / 10;
							if(minutes / 100 != 0) {
								minuteTens = minuteUnits = secondTens = secondUnits = tenths = 9;
							}
							boolean showTimer;
							if(counters[2] < 40) {
								if((elapsedTicks & 1) != 0) {
									showTimer = false;
								} else {
									showTimer = true;
								}
							} else {
								showTimer = true;
							}
							if(showTimer) {
								// Digits are placed right to left from timerX, in 8-pixel steps,
								// except the 4-pixel step before the 0xd000d separator.
								timerX -= 8;
								drawSprite(timerX, hudY, 0xd0000, screenGraphics, backGraphics);
								timerX -= 8;
								drawSprite(timerX, hudY, 0xd0000 + tenths, screenGraphics, backGraphics);
								timerX -= 8;
								drawSprite(timerX, hudY, 0xd000c, screenGraphics, backGraphics);
								timerX -= 8;
								drawSprite(timerX, hudY, 0xd0000 + secondUnits, screenGraphics, backGraphics);
								timerX -= 8;
								drawSprite(timerX, hudY, 0xd0000 + secondTens, screenGraphics, backGraphics);
								timerX -= 4;
								drawSprite(timerX, hudY, 0xd000d, screenGraphics, backGraphics);
								timerX -= 8;
								drawSprite(timerX, hudY, 0xd0000 + minuteUnits, screenGraphics, backGraphics);
								timerX -= 8;
								drawSprite(timerX, hudY, 0xd0000 + minuteTens, screenGraphics, backGraphics);
							}
							int tick = elapsedTicks % 60;
							// tick changes every frame while elapsedTicks climbs, so the time
							// drops by one each frame. At zero it sets counters[0] and the finish
							// flag 0x20000 instead.
							if((carRecord[15] & 0x20000) == 0 && tick != lastTimerTick) {
								if(counters[2] > 0) {
									counters[2]--;
								} else {
									counters[0] = 1;
									carRecord[15] |= 131072;
								}
								lastTimerTick = tick;
							}
						}
						updatePhysics(0);
						if(sceneIndex == 0 || sceneIndex == 2 && variant == 1) {
							drawParticles(screenWidth >> 1);
						}
						cameraX = carRecord[2] >> 1;
						// Angle difference wrapped by trackLength. A jump above 3072 is eased: 7168
						// advances by 3072 + 1024 = 4096.
						int delta = (carRecord[5] - 768 + trackLength) % trackLength - cameraTrackPosition;
						if(delta < -29184) {
							delta += trackLength;
						}
						if(delta > 3072) {
							cameraTrackPosition += 3072 + (delta - 3072 >> 2);
						} else {
							cameraTrackPosition += delta;
						}
						// Adding trackLength first keeps the result non-negative for any value above
						// -trackLength.
						cameraTrackPosition = (cameraTrackPosition + trackLength) % trackLength;
						cameraZ = cameraTrackPosition % (curves.length << 16);
						fillZone(((cameraZ >> 16) + 1) % 2, (cameraTrackPosition + 0x10000) % trackLength);
						if((carRecord[15] & 0x20000) != 0 && raceStage == 1) {
							raceStage++;
						} else if((carRecord[15] & 0x20000) != 0 && currentState == 26) {
							releaseResources();
							activeKeyMap = menuKeyMap;
						} else if((carRecord[15] & 0x20000) != 0 && (newlyPressedKeys & 16) != 0) {
							releaseResources();
							activeKeyMap = menuKeyMap;
							if(playMode == 0) {
								if(newRecord == 0) {
									currentState = 24;
									nextState = 24;
								} else {
									currentState = 11;
									nextState = 11;
								}
							} else if(newRecord == 0) {
								if(championshipRace > 2) {
									currentState = 9;
									nextState = 9;
									championshipRace = 0;
									championshipCup++;
									if(championshipCup == 4) {
										currentState = 14;
										nextState = 14;
									}
								} else {
									currentState = 23;
									nextState = 23;
								}
							} else {
								currentState = 8;
								nextState = 8;
							}
						}
					} else {
						int fade = frameCount & 0xf;
						if((frameCount & 0x10) == 0) {
							int fadeColor = (fade << 4) + 15 << 16 | (fade << 4) + 15;
						} else {
							int fadeColor = (15 - fade << 4) + 15 << 16 | (15 - fade << 4) + 15;
						}
						// The race starts once advanceLoad reports 100 or more.
						if(advanceLoad(trackIndex, 0, 0, sceneIndex) >= 100) {
							raceStage = 1;
							activeKeyMap = raceKeyMap;
							setTextBuffers(null, getCharRow(0));
						}
						// -1 never equals a tick, so the first race frame always counts down.
						lastTimerTick = -1;
					}
				} else {
					updateFrame();
				}
			} catch(Exception exception) {
				exception.printStackTrace();
				app.state = 0;
			}
		}
		// Runs only when no busyFlag is set. It blanks the 16-pixel footer, then draws rightFooterText
		// right-aligned and leftFooterText left-aligned, each 2 pixels in.
		if(pendingOverlay == 1 && busyFlag == 0) {
			pendingOverlay = 0;
			screenGraphics.setClip(0, screenHeight - 16, screenWidth, 16);
			Image image = Image.createImage(screenWidth, 16);
			Graphics graphics = image.getGraphics();
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, 16);
			screenGraphics.drawImage(image, 0, screenHeight - 16, 0);
			image = null;
			System.gc();
			screenGraphics.setColor(0);
			textFont = Font.getFont(0, 0, 0);
			screenGraphics.setFont(textFont);
			setClip(0, 0, screenWidth, screenHeight);
			if(rightFooterText != null) {
				drawText(screenWidth - measureText(charsToString(rightFooterText).toCharArray(), charsToString(rightFooterText).length()) - 2, screenHeight - 16 + 2, charsToString(rightFooterText).toCharArray(), charsToString(rightFooterText).length(), screenGraphics);
			}
			if(leftFooterText != null) {
				drawText(2, screenHeight - 16 + 2, charsToString(leftFooterText).toCharArray(), charsToString(leftFooterText).length(), screenGraphics);
			}
		}
		// The references are dropped so nothing draws with this frame's Graphics after the call.
		screenGraphics = null;
		backGraphics = null;
		frameCount++;
		try {
			// frameCount is already advanced, so an interrupted sleep only skips the pause.
			Thread.sleep(30);
		} catch(Exception e) {
			return;
		}
	}
}
