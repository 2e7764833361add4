package game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	public static int screenWidth = 176;
	public static int screenHeight = 220;
	public long frameDelay;
	public long startTime;
	public boolean ready = false;
	public int pendingOverlay = 0;
	public char[] textBuffer = null;
	public char[] footerText = null;
	public int frameCount = 0;
	public Graphics screenGraphics;
	public Graphics backGraphics;
	public int cursorX = 0;
	public int cursorY = 0;
	public int currentScene = 1;
	public byte[] byteData;
	public byte[] bytesE;
	public short[] shortData;
	public static Font smallFont;
	public static char[][] stringTable;
	public static char[] charBuffer = new char[64];
	public int keyState;
	public int[] activeItems;
	public Randomizer leftState;
	public int cameraX;
	public int cameraAngle;
	public int angleAccum;
	public int roadOffset;
	public int skyColor;
	public int lives;
	public int farColor;
	public int healthBar;
	public boolean paused = false;
	public int[] playerData;
	public int[] timeLimits;
	public int gear;
	public int countdownTicks;
	public int countdownValue;
	public byte lastOutcome;
	public byte hudHidden;
	public byte actionCode = 0;
	public long lastDrawTime;
	public int currentState = 1;
	public int nextState = 1;
	public int difficulty = 0;
	public int hudWidth;
	public int cellIdx;
	public int mode;
	public byte menuIndex;
	public int count;
	public int bonus;
	public int menuX;
	public int roadWidth;
	public int animState;
	public int menuHeight;
	public int horizonRow;
	public int colWidth;
	public byte[] data;
	public byte[] hillScale;
	public int baseIndex;
	public int minRow;
	public byte[] sineTable;
	public int[] columnLeft;
	public int[] colorTable;
	public int[] columnColors;
	public int segmentRemain;
	public int curveSlope;
	public int curveOffset;
	public int leftEdge;
	public int musicPlaying;
	public int loopCount;
	public int drawStart;
	public int drawEnd;
	public int exitCode;
	public int[] counters;
	public byte blinkFlag;
	public int weather;
	public int dirtyFlag;
	public int[] doorX;
	public int elapsedTicks;
	public int sceneryOffset;
	public int blockHeight;
	public int[] objectData;
	public int clipTop;
	public int clipBottom2;
	public int[] hitIndices;
	public int hitCount;
	public int inputLen = 0;
	public int busyFlag = 0;
	public int[] animDelays;
	public GameData app;
	public boolean appStarted = false;

	public void drawFrame(Graphics screen) {
		screenGraphics = screen;
		backGraphics = screen;
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		// Any cursorX other than 7 shows only the loading bar.
		if(cursorX != 7) {
			if(frameCount == 0) {
				screenGraphics.setColor(-1);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			// The bar fills as cursorY, advanced once per frame, nears the combined slot, panel
			// and track count.
			int total = getSlotCount() + getPanelCount() + getTrackCount();
			cursorY++;
			drawProgressBar(0, screenHeight - 10, screenWidth, 10, cursorY, total, 0, 0, screenGraphics);
		} else {
			if(appStarted) {
				screenGraphics.setColor(-1);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				resetInput();
				frameCount = 0;
			}
			try {
				if(currentState == 0) {
					if(appStarted) {
						paused = true;
					}
					frameDelay = 33;
					if(inputLen != 0) {
						if(frameCount == 0) {
							if((playerData[15] & 0x20000) == 0) {
								setTextBuffers(null, getCharRow(0));
								activeItems = doorX;
							} else {
								setTextBuffers(getCharRow(3), null);
								activeItems = animDelays;
							}
						}
						// For the first two frames the clip excludes the 16-pixel footer.
						if(frameCount == 0 || frameCount == 1) {
							activeItems = doorX;
							screenGraphics.setClip(0, 0, 176, screenHeight - 16);
							setClip(0, 0, 176, screenHeight - 16);
						}
						// && binds tighter: a pending pause always leaves the race. Key bit 128
						// leaves it only while the finish flag 0x20000 is clear.
						if(paused || (keyState & 128) != 0 && (playerData[15] & 0x20000) == 0) {
							paused = false;
							activeItems = animDelays;
							currentState = 22;
							nextState = 22;
						}
						frameDelay = 100;
						elapsedTicks++;
						roadOffset -= playerData[6];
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
							colorTable[row++] = 0;
						} while(true);
						// Starts one row below the playfield so the first on-screen sample always
						// passes the horizonRow test.
						horizonRow = screenHeight - 16 + 1;
						colWidth = 106;
						minRow = baseIndex = horizonRow;
						animState = 90 - (sineTable[cameraAngle >> 8 & 255] * hillScale[(cameraAngle >> 16) % data.length] >> 4);
						int segment = cameraAngle >> 8;
						// Depth units left before the next 256-unit segment. E.g. segment 0x1234
						// gives 256 - 0x34 = 204.
						segmentRemain = 256 - (segment & 255);
						curveSlope = segmentRemain * data[(segment >> 8) % data.length];
						// The curve grows as a triangular sum within a segment. For segmentRemain
						// 4 and a segment value of 3, curveSlope is 12 and curveOffset is 5*12>>1
						// = 30, the curve reached at the boundary. Past the boundary, curveSlope
						// carries that slope on.
						curveOffset = (segmentRemain + 1) * (segmentRemain * data[(segment >> 8) % data.length]) >> 1;
						// project the track into screen rows, sampling more coarsely with distance
						int depth = 0;
						// The four depth loops share one body and differ only in range and step:
						// 0-23 by 1, 24-35 by 2, 36-47 by 3, 48-95 by 4. A change to one body must
						// be copied to all four and to the final depth-95 sample.
						for(; depth < 24; depth += nearStep) {
							int segmentIndex = (depth + segment >> 8) % data.length;
							menuHeight = (sineTable[depth + segment & 255] * hillScale[segmentIndex] >> 4) + animState;
							// Perspective divide, e.g. with screenHeight 220, depth 16 and height
							// 90: 204 - 16*90/32 = 159.
							int screenRow = screenHeight - 16 - depth * menuHeight / (depth + 16);
							// minRow tracks the highest row reached so far. Once a sample drops
							// back below it, a crest hides what follows, and -10000 stops later
							// samples from moving baseIndex and colWidth. So those two keep the
							// crest seen before the first dip.
							if(screenRow < minRow) {
								minRow = screenRow;
								baseIndex = screenRow;
								colWidth = depth;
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
									curve = (depth + 1) * (depth * data[segmentIndex]) >> 1;
								} else {
									curve =
											((depth + 1 - segmentRemain) * ((depth - segmentRemain) * data[segmentIndex]) >> 1) + curveOffset +
													curveSlope * (depth - segmentRemain);
								}
								horizonRow = screenRow;
								// Width halves at depth 16 (roadWidth*16/32) and is full at depth
								// 0.
								colorTable[screenRow] = roadWidth * 16 / (depth + 16);
								// 88 is the centre of the 176-wide view. Subtracting half the
								// width centres a straight road.
								columnLeft[screenRow] = 88 + ((curve >> 10) - (cameraX >> 8) -
										(colorTable[screenRow] >> 1));
								// Absolute track position of the row. Shading, stripes, run
								// splitting and object bands all read it later.
								columnColors[screenRow] = depth + segment;
							}
						}

						for(; depth < 36; depth += midStep) {
							int segmentIndex = (depth + segment >> 8) % data.length;
							menuHeight = (sineTable[depth + segment & 255] * hillScale[segmentIndex] >> 4) + animState;
							int screenRow = screenHeight - 16 - depth * menuHeight / (depth + 16);
							if(screenRow < minRow) {
								minRow = screenRow;
								baseIndex = screenRow;
								colWidth = depth;
							} else
							if(screenRow > minRow) {
								minRow = -10000;
							}
							if(screenRow >= 0 && horizonRow > screenRow) {
								int curve;
								if(depth < segmentRemain) {
									curve = (depth + 1) * (depth * data[segmentIndex]) >> 1;
								} else {
									curve =
											((depth + 1 - segmentRemain) * ((depth - segmentRemain) * data[segmentIndex]) >> 1) + curveOffset +
													curveSlope * (depth - segmentRemain);
								}
								horizonRow = screenRow;
								colorTable[screenRow] = roadWidth * 16 / (depth + 16);
								columnLeft[screenRow] = 88 + ((curve >> 10) - (cameraX >> 8) -
										(colorTable[screenRow] >> 1));
								columnColors[screenRow] = depth + segment;
							}
						}

						for(; depth < 48; depth += farStep) {
							int segmentIndex = (depth + segment >> 8) % data.length;
							menuHeight = (sineTable[depth + segment & 255] * hillScale[segmentIndex] >> 4) + animState;
							int screenRow = screenHeight - 16 - depth * menuHeight / (depth + 16);
							if(screenRow < minRow) {
								minRow = screenRow;
								baseIndex = screenRow;
								colWidth = depth;
							} else
							if(screenRow > minRow) {
								minRow = -10000;
							}
							if(screenRow >= 0 && horizonRow > screenRow) {
								int curve;
								if(depth < segmentRemain) {
									curve = (depth + 1) * (depth * data[segmentIndex]) >> 1;
								} else {
									curve =
											((depth + 1 - segmentRemain) * ((depth - segmentRemain) * data[segmentIndex]) >> 1) + curveOffset +
													curveSlope * (depth - segmentRemain);
								}
								horizonRow = screenRow;
								colorTable[screenRow] = roadWidth * 16 / (depth + 16);
								columnLeft[screenRow] = 88 + ((curve >> 10) - (cameraX >> 8) -
										(colorTable[screenRow] >> 1));
								columnColors[screenRow] = depth + segment;
							}
						}

						for(; depth < 96; depth += farthestStep) {
							int segmentIndex = (depth + segment >> 8) % data.length;
							menuHeight = (sineTable[depth + segment & 255] * hillScale[segmentIndex] >> 4) + animState;
							int screenRow = screenHeight - 16 - depth * menuHeight / (depth + 16);
							if(screenRow < minRow) {
								minRow = screenRow;
								baseIndex = screenRow;
								colWidth = depth;
							} else
							if(screenRow > minRow) {
								minRow = -10000;
							}
							if(screenRow >= 0 && horizonRow > screenRow) {
								int curve;
								if(depth < segmentRemain) {
									curve = (depth + 1) * (depth * data[segmentIndex]) >> 1;
								} else {
									curve =
											((depth + 1 - segmentRemain) * ((depth - segmentRemain) * data[segmentIndex]) >> 1) + curveOffset +
													curveSlope * (depth - segmentRemain);
								}
								horizonRow = screenRow;
								colorTable[screenRow] = roadWidth * 16 / (depth + 16);
								columnLeft[screenRow] = 88 + ((curve >> 10) - (cameraX >> 8) -
										(colorTable[screenRow] >> 1));
								columnColors[screenRow] = depth + segment;
							}
						}

						// The last loop stops at depth 92, so one extra sample is taken at 95.
						// groundRow takes its row even when a hill hides it.
						int lastDepth = 95;
						int lastSegment = (lastDepth + segment >> 8) % data.length;
						menuHeight = (sineTable[lastDepth + segment & 255] * hillScale[lastSegment] >> 4) + animState;
						int lastRow = screenHeight - 16 - lastDepth * menuHeight / (lastDepth + 16);
						if(lastRow < minRow) {
							minRow = lastRow;
							baseIndex = lastRow;
							colWidth = lastDepth;
						} else
						if(lastRow > minRow) {
							minRow = -10000;
						}
						if(lastRow >= 0 && horizonRow > lastRow) {
							int lastCurve;
							if(lastDepth < segmentRemain) {
								lastCurve = (lastDepth + 1) * (lastDepth * data[lastSegment]) >> 1;
							} else {
								lastCurve =
										((lastDepth + 1 - segmentRemain) * ((lastDepth - segmentRemain) * data[lastSegment]) >> 1) + curveOffset +
												curveSlope * (lastDepth - segmentRemain);
							}
							horizonRow = lastRow;
							colorTable[lastRow] = roadWidth * 16 / (lastDepth + 16);
							columnLeft[lastRow] = 88 + ((lastCurve >> 10) - (cameraX >> 8) -
									(colorTable[lastRow] >> 1));
							columnColors[lastRow] = lastDepth + segment;
						}
						int groundRow = lastRow;

						// fill rows that were skipped by interpolating between their neighbours
						for(int y = horizonRow; y < screenHeight - 16; y++) {
							if(colorTable[y] != 0) {
								continue;
							}
							int next;
							for(next = y + 1; next < screenHeight - 16 && colorTable[next] == 0; next++) {
							}
							// span is the distance between the two known rows y-1 and next. E.g.
							// widths 40 at row 100 and 46 at row 103 give rows 101 and 102 widths
							// 42 and 44.
							int span = next - y + 1;
							int widthDelta = colorTable[next] - colorTable[y - 1];
							int widthStart = colorTable[y - 1];
							int leftDelta = columnLeft[next] - columnLeft[y - 1];
							int depthDelta = columnColors[next] - columnColors[y - 1];
							int leftStart = columnLeft[y - 1];
							int depthStart = columnColors[y - 1];
							int step = 1;
							int fill = y;
							while(fill < next) {
								columnColors[fill] = depthStart + depthDelta * step / span;
								columnLeft[fill] = leftStart + leftDelta * step / span;
								colorTable[fill] = widthStart + widthDelta * step / span;
								fill++;
								step++;
							}

							// Jumps past the filled gap; the loop's y++ then resumes after it.
							y = fill - 1;
						}

						// -1 in musicPlaying and drawEnd means no band of that type is on screen
						// this frame.
						clipTop = clipBottom2 = screenHeight - 16;
						leftEdge = screenHeight - 16;
						musicPlaying = -1;
						drawStart = screenHeight - 16;
						drawEnd = -1;
						for(int objIndex = 0; objIndex < hitCount; objIndex++) {
							// The object type sits in bits 16-23 of the record's second word. Only
							// types 100 and 103 mark row bands.
							int type = objectData[hitIndices[objIndex] + 1] >> 16 & 0xff;
							if(type == 103 || type == 100) {
								int start;
								int length;
								if(type == 103) {
									// Position is wrapped modulo the track length in 16.16 units,
									// then shifted >>8 to match the columnColors units.
									start = (objectData[hitIndices[objIndex]] - 0xc00) % (data.length << 16) >> 8;
									length = 12;
									loopCount = 8042191;
								} else {
									start = (objectData[hitIndices[objIndex]] - 3584) % (data.length << 16) >> 8;
									length = 14;
								}
								if(start < columnColors[horizonRow] && start + length > columnColors[screenHeight - 16 - 2]) {
									int y;
									for(y = horizonRow; y < screenHeight - 16 - 1 && columnColors[y] > start + length;
									    y++) {
									}
									if(type == 100) {
										drawStart = y;
									} else {
										leftEdge = y;
									}
									for(; y < screenHeight - 16 && columnColors[y] >= start; y++) {
									}
									if(type == 100) {
										drawEnd = y;
									} else {
										musicPlaying = y;
									}
								} else
								if(start + (data.length << 8) < columnColors[horizonRow] && start + length + (data.length << 8) > columnColors[screenHeight - 16 - 1]) {
									int y;
									for(y = horizonRow; y < screenHeight - 16 && columnColors[y] > start + length + (data.length << 8);
									    y++) {
									}
									if(type == 100) {
										drawStart = y;
									} else {
										leftEdge = y;
									}
									for(; y < screenHeight - 16 && columnColors[y] >= start + (data.length << 8); y++) {
									}
									if(type == 100) {
										drawEnd = y;
									} else {
										musicPlaying = y;
									}
								}
								// Rows inside the type-103 band are painted here as full-width
								// lines. The road pass below skips rows from leftEdge through
								// musicPlaying.
								if(type == 103 && musicPlaying != -1) {
									screenGraphics.setClip(0, 0, 176, screenHeight - 16);
									for(objIndex = leftEdge; objIndex <= musicPlaying; objIndex++) {
										int shade = columnColors[objIndex] - (cameraAngle >> 8);
										// Half the distance from the camera is added to each of
										// the three colour bytes, so farther rows get lighter.
										screenGraphics.setColor(loopCount + (shade >> 1 << 16 | shade >> 1 << 8 | shade >> 1));
										screenGraphics.drawLine(0, objIndex, screenWidth, objIndex);
									}

								}
							}
						}

						int offsetY = 0;
						screenGraphics.setColor(skyColor);
						screenGraphics.fillRect(0, 0, screenWidth, groundRow - blockHeight + offsetY);
						if(weather == 1) {
							// Each layer is tiled four times at 176-pixel spacing starting at
							// -176. This covers the view for any remainder from -175 to 175, since
							// roadOffset falls and Java % keeps the sign. The shifts >>10, >>9,
							// >>8, >>7 make each layer scroll twice as fast as the one behind.
							drawSprite(-176 + (roadOffset >> 10) % 176, groundRow + offsetY, 0x80004, screenGraphics, backGraphics);
							drawSprite((roadOffset >> 10) % 176, groundRow + offsetY, 0x80004, screenGraphics, backGraphics);
							drawSprite(176 + (roadOffset >> 10) % 176, groundRow + offsetY, 0x80004, screenGraphics, backGraphics);
							drawSprite(352 + (roadOffset >> 10) % 176, groundRow + offsetY, 0x80004, screenGraphics, backGraphics);
							drawSprite(-176 + (roadOffset >> 9) % 176, groundRow, 0x80005, screenGraphics, backGraphics);
							drawSprite((roadOffset >> 9) % 176, groundRow, 0x80005, screenGraphics, backGraphics);
							drawSprite(176 + (roadOffset >> 9) % 176, groundRow, 0x80005, screenGraphics, backGraphics);
							drawSprite(352 + (roadOffset >> 9) % 176, groundRow, 0x80005, screenGraphics, backGraphics);
						} else {
							drawSprite(-176 + (roadOffset >> 10) % 176, groundRow + offsetY, 0x40000 + sceneryOffset, screenGraphics, backGraphics);
							drawSprite((roadOffset >> 10) % 176, groundRow + offsetY, 0x40000 + sceneryOffset, screenGraphics, backGraphics);
							drawSprite(176 + (roadOffset >> 10) % 176, groundRow + offsetY, 0x40000 + sceneryOffset, screenGraphics, backGraphics);
							drawSprite(352 + (roadOffset >> 10) % 176, groundRow + offsetY, 0x40000 + sceneryOffset, screenGraphics, backGraphics);
							drawSprite(-176 + (roadOffset >> 9) % 176, groundRow, 0x40001 + sceneryOffset, screenGraphics, backGraphics);
							drawSprite((roadOffset >> 9) % 176, groundRow, 0x40001 + sceneryOffset, screenGraphics, backGraphics);
							drawSprite(176 + (roadOffset >> 9) % 176, groundRow, 0x40001 + sceneryOffset, screenGraphics, backGraphics);
							drawSprite(352 + (roadOffset >> 9) % 176, groundRow, 0x40001 + sceneryOffset, screenGraphics, backGraphics);
						}
						drawSprite(-176 + (roadOffset >> 8) % 176, groundRow, 0x40002 + sceneryOffset, screenGraphics, backGraphics);
						drawSprite((roadOffset >> 8) % 176, groundRow, 0x40002 + sceneryOffset, screenGraphics, backGraphics);
						drawSprite(176 + (roadOffset >> 8) % 176, groundRow, 0x40002 + sceneryOffset, screenGraphics, backGraphics);
						drawSprite(352 + (roadOffset >> 8) % 176, groundRow, 0x40002 + sceneryOffset, screenGraphics, backGraphics);
						drawSprite(-176 + (roadOffset >> 7) % 176, groundRow + offsetY, 0x40003 + sceneryOffset, screenGraphics, backGraphics);
						drawSprite((roadOffset >> 7) % 176, groundRow + offsetY, 0x40003 + sceneryOffset, screenGraphics, backGraphics);
						drawSprite(176 + (roadOffset >> 7) % 176, groundRow + offsetY, 0x40003 + sceneryOffset, screenGraphics, backGraphics);
						drawSprite(352 + (roadOffset >> 7) % 176, groundRow + offsetY, 0x40003 + sceneryOffset, screenGraphics, backGraphics);
						if(hudWidth == 0) {
							if(dirtyFlag == 0) {
								// A roll under 3 (3%) sets 3, and 3 to 6 (4%) sets 1. Odd values
								// draw the layer. So 3 flashes, skips a frame, flashes again,
								// while 1 flashes once; a new roll happens only at 0.
								int roll = Math.abs(leftState.nextInt() % 100);
								if(roll < 3) {
									dirtyFlag = 3;
								}
								if(roll >= 3 && roll < 7) {
									dirtyFlag = 1;
								}
							}
							if((dirtyFlag & 1) != 0) {
								drawSprite(-176 + (roadOffset >> 8) % 176, groundRow, 0x40004, screenGraphics, backGraphics);
								drawSprite((roadOffset >> 8) % 176, groundRow, 0x40004, screenGraphics, backGraphics);
								drawSprite(176 + (roadOffset >> 8) % 176, groundRow, 0x40004, screenGraphics, backGraphics);
								drawSprite(352 + (roadOffset >> 8) % 176, groundRow, 0x40004, screenGraphics, backGraphics);
							}
							if(dirtyFlag > 0) {
								dirtyFlag--;
							}
						}

						// draw the road in runs of rows that share the same track segment
						int segmentBase = columnColors[horizonRow] & -256;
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
							if(done != 0 || segmentBase != (columnColors[scanRow] & -256)) {
								for(int line = runStart; line < scanRow + done; line++) {
									if(line < leftEdge || line > musicPlaying) {
										// Reseeding from track position ties jitter and stripes to
										// the road, so they scroll with it instead of changing
										// every frame. menuX must not be zero.
										leftState.setSeed(columnColors[line] / 2);
										int jitter = leftState.nextInt() % 10 * colorTable[line] / menuX;
										int shadeBase = columnColors[line] - (cameraAngle >> 8);
										int shade = shadeBase >> 1 << 16 | shadeBase >> 1 << 8 | shadeBase >> 1;
										int left = columnLeft[line] + jitter;
										int width = colorTable[line];
										screenGraphics.setColor(lives + shade);
										screenGraphics.drawLine(left, line, left + width, line);
										screenGraphics.setColor(farColor + shade);
										screenGraphics.drawLine(0, line, left, line);
										screenGraphics.drawLine(left + width, line, screenWidth, line);
										// Stripes appear only where bit 2 of the position is
										// clear, giving alternating 4-unit bands.
										if((columnColors[line] & 4) == 0) {
											// Subtracting 0x202020 darkens each colour channel by
											// 32.
											screenGraphics.setColor(lives + shade - 2105376);
											int stripe = Math.abs(leftState.nextInt()) % menuX * width / menuX;
											screenGraphics.drawLine(left + stripe, line, left + stripe + (width >> 6),
													line);
										}
									}
								}

								segmentBase = columnColors[scanRow] & -256;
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
								playTrack(4, 0, currentScene, 1);
							} else if(elapsedTicks < -16) {
								light1 = 2;
								light2 = 0;
								light3 = 0;
							} else if(elapsedTicks == -16) {
								light1 = 2;
								light2 = 2;
								light3 = 0;
								playTrack(4, 0, currentScene, 1);
							} else if(elapsedTicks < -8) {
								light1 = 2;
								light2 = 2;
								light3 = 0;
							} else if(elapsedTicks == -8) {
								light1 = 2;
								light2 = 2;
								light3 = 2;
								playTrack(4, 0, currentScene, 1);
							} else if(elapsedTicks >= 0) {
								light1 = 1;
								light2 = 1;
								light3 = 1;
								if(elapsedTicks == 0) {
									playTrack(3, 0, currentScene, 1);
								}
							} else {
								light1 = 2;
								light2 = 2;
								light3 = 2;
							}
							// Holding key bit 4 on tick -1 or 0 sets gear 1 and playerData[9] to
							// 3072.
							if(elapsedTicks == -1 || elapsedTicks == 0) {
								if((keyState & 4) != 0) {
									gear = 1;
									playerData[9] = 3072;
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
								blinkFlag = 0;
							}
						}
						int barCount = 0;
						int barHeight = 13;
						if(hudHidden == 0) {
							drawSprite(2, 0, 0xc0009, screenGraphics, backGraphics);
							// In gear 0 at 1536 or more, the gauge is drawn only on even frames,
							// so it blinks.
							if(gear != 0 || playerData[9] < 1536) {
								drawSprite(2, 0, 0xc000a + gear, screenGraphics, backGraphics);
							} else if((frameCount & 1) == 0) {
								drawSprite(2, 0, 0xc000a + gear, screenGraphics, backGraphics);
							}
							if(gear == 0) {
								// Bar count, e.g. playerData[9] 1540 in gear 0 gives 14. In gear 1
								// the bars start above 1632, 100 per bar. Both are clamped to
								// 0-14, matching the 14 bar sprites per gear used below.
								barCount = playerData[9] / 110;
							} else if(playerData[9] - 1632 > 0) {
								barCount = (playerData[9] - 1632) / 100;
							}
							if(barCount < 0) {
								barCount = 0;
							}
							if(barCount >= 14 && gear == 0) {
								barCount = 14;
							}
							if(barCount >= 14 && gear == 1) {
								barCount = 14;
							}
							if(gear != 0 || playerData[9] < 1536) {
								for(int bar = 0; bar < barCount; bar++) {
									drawSprite(2, 0, 0xc000c + gear * 14 + bar, screenGraphics, backGraphics);
								}
							} else if((frameCount & 1) == 0) {
								for(int bar = 0; bar < barCount; bar++) {
									drawSprite(2, 0, 0xc000c + gear * 14 + bar, screenGraphics, backGraphics);
								}
							}
						} else {
							activeItems = animDelays;
							setTextBuffers(getCharRow(3), null);
						}
						int hudY = 45;
						if(countdownTicks > 0) {
							// Drawn on even ticks only. The two digits assume countdownValue is
							// 0-99.
							if((countdownTicks & 1) == 0) {
								int tens = countdownValue / 10;
								int ones = countdownValue - tens * 10;
								drawSprite(screenWidth - 16 - 8, hudY + 13 + 2, 0xd000e, screenGraphics, backGraphics);
								drawSprite(screenWidth - 16, hudY + 13 + 2, 0xd0000 + tens, screenGraphics, backGraphics);
								drawSprite(screenWidth - 16 + 8, hudY + 13 + 2, 0xd0000 + ones, screenGraphics, backGraphics);
							}
							countdownTicks--;
						}
						drawSprite(screenWidth, 0, 0xc0000 + difficulty, screenGraphics, backGraphics);
						int timerX;
						if((playerData[15] & 0x20000) == 0) {
							timerX = screenWidth;
						} else if(counters[0] == 0) {
							timerX = (screenWidth >> 1) + 8 + 4 + 8 + 8;
							counters[2] = timeLimits[cellIdx % 3];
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
							int seconds_1 = seconds % 10;
							int seconds_10 = seconds / 10;
							int minutes = totalSeconds / 60;
							int minutes_1 = minutes % 10;
							int minutes_10 = minutes / 10;
							if(minutes / 100 != 0) {
								minutes_10 = minutes_1 = seconds_10 = seconds_1 = tenths = 9;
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
								drawSprite(timerX, hudY, 0xd0000 + seconds_1, screenGraphics, backGraphics);
								timerX -= 8;
								drawSprite(timerX, hudY, 0xd0000 + seconds_10, screenGraphics, backGraphics);
								timerX -= 4;
								drawSprite(timerX, hudY, 0xd000d, screenGraphics, backGraphics);
								timerX -= 8;
								drawSprite(timerX, hudY, 0xd0000 + minutes_1, screenGraphics, backGraphics);
								timerX -= 8;
								drawSprite(timerX, hudY, 0xd0000 + minutes_10, screenGraphics, backGraphics);
							}
							int tick = elapsedTicks % 60;
							// tick changes every frame while elapsedTicks climbs, so the time
							// drops by one each frame. At zero it sets counters[0] and the finish
							// flag 0x20000 instead.
							if((playerData[15] & 0x20000) == 0 && tick != healthBar) {
								if(counters[2] > 0) {
									counters[2]--;
								} else {
									counters[0] = 1;
									playerData[15] |= 131072;
								}
								healthBar = tick;
							}
						}
						updatePhysics(0);
						if(hudWidth == 0 || hudWidth == 2 && weather == 1) {
							drawParticles(screenWidth >> 1);
						}
						cameraX = playerData[2] >> 1;
						// Angle difference wrapped by exitCode. A jump above 3072 is eased: 7168
						// advances by 3072 + 1024 = 4096.
						int delta = (playerData[5] - 768 + exitCode) % exitCode - angleAccum;
						if(delta < -29184) {
							delta += exitCode;
						}
						if(delta > 3072) {
							angleAccum += 3072 + (delta - 3072 >> 2);
						} else {
							angleAccum += delta;
						}
						// Adding exitCode first keeps the result non-negative for any value above
						// -exitCode.
						angleAccum = (angleAccum + exitCode) % exitCode;
						cameraAngle = angleAccum % (data.length << 16);
						fillColumn(((cameraAngle >> 16) + 1) % 2, (angleAccum + 0x10000) % exitCode);
						if((playerData[15] & 0x20000) != 0 && inputLen == 1) {
							inputLen++;
						} else if((playerData[15] & 0x20000) != 0 && currentState == 26) {
							releaseResources();
							activeItems = animDelays;
						} else if((playerData[15] & 0x20000) != 0 && (keyState & 16) != 0) {
							releaseResources();
							activeItems = animDelays;
							if(mode == 0) {
								if(lastOutcome == 0) {
									currentState = 24;
									nextState = 24;
								} else {
									currentState = 11;
									nextState = 11;
								}
							} else if(lastOutcome == 0) {
								if(bonus > 2) {
									currentState = 9;
									nextState = 9;
									bonus = 0;
									count++;
									if(count == 4) {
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
						if(advanceLoad(cellIdx, 0, 0, hudWidth) >= 100) {
							inputLen = 1;
							activeItems = doorX;
							setTextBuffers(null, getCharRow(0));
						}
						// -1 never equals a tick, so the first race frame always counts down.
						healthBar = -1;
					}
				} else {
					updateFrame();
				}
			} catch(Exception exception) {
				exception.printStackTrace();
				app.state = 0;
			}
		}
		// Runs only when no busyFlag is set. It blanks the 16-pixel footer, then draws textBuffer
		// right-aligned and footerText left-aligned, each 2 pixels in.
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
			smallFont = Font.getFont(0, 0, 0);
			screenGraphics.setFont(smallFont);
			setClip(0, 0, screenWidth, screenHeight);
			if(textBuffer != null) {
				drawText(screenWidth - measureText(charsToString(textBuffer).toCharArray(), charsToString(textBuffer).length()) - 2, screenHeight - 16 + 2, charsToString(textBuffer).toCharArray(), charsToString(textBuffer).length(), screenGraphics);
			}
			if(footerText != null) {
				drawText(2, screenHeight - 16 + 2, charsToString(footerText).toCharArray(), charsToString(footerText).length(), screenGraphics);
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
