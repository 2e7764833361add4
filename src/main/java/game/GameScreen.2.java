package game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static int screenWidth = 176;
    public static int screenHeight = 220;

    public long frameDelay;
    public long startTime;

    public boolean running = false;

    public long elapsed = 0;

    public Graphics screenGraphics;
    public Graphics backGraphics;

    public int currentScene = 1;

    public byte format;
    public byte data[];
    public Player musicPlayer;

    public int inputReadIndex, inputWriteIndex;
    public int inputState;
    public int inputStateAll;

    // ring buffers of the keys pressed and released, read back one slot per frame
    public int colors[];
    public int releaseQueue[];

    public int dataOffset;

    public int keysPrevious;

    public int keyState;

    public int lastKey;
    public int lastKeyTick;
    public int charIndex;

    public MenuState secondaryRandom;
    public MenuState random;

    public int startDistance;
    public int enemyX[];
    public int enemyY[];
    public int enemyState[];
    public int bulletCount;
    public int bulletX;

    public int animPhase;
    public int mode2;
    public int baseOffset;
    public int cameraY;
    public int highGear;
    public int countdownTicks;
    public int countdownValue;
    public byte moveDirX;
    public byte lastOutcome;
    public byte jumpState;
    public byte baseIndex;
    public int accelTable[];
    public int brakeTable[];
    public int delayCounter;
    public int baseY;
    public int currentState = 1;
    public int nextState = 1;
    public int menuCode = 0;
    public int difficulty = 0;
    public int colCount;
    public int hudWidth;
    public int cellIdx;

    public int levelRow;
    public int mode;
    public byte stateFlag;
    public byte optionFlag;
    public int bestTimes[];
    public int colorsB[];

    public int bonus;
    public int menuX;
    public byte trackCurve[];
    public byte sineTable[];

    public int leftEdge;
    public int musicPlaying;
    public int trackLength;
    public int bonusData[];
    public int counters[];
    public byte blinkFlag;
    public byte levelFlag;

    public int levelTable[];
    public int elapsedTicks;
    public int objectData[];
    public byte lastSegment;
    public int currentSegment = -1;
    public int hitIndices[];
    public int hitCount;

    public void recordInput(int input) {
        inputState |= input;
        colors[inputWriteIndex++] |= input;
        // Presses and releases share one write index wrapping at 16, so colors and releaseQueue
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
        dataOffset = inputState;
        // Keeps only bits newly set since the last call. For example, previous 0b0101 and now
        // 0b0110 give 0b0011 & 0b0110 = 0b0010.
        keyState = ((dataOffset) ^ (keysPrevious)) & (dataOffset);
        keysPrevious = dataOffset;
    }



    public void advanceInputFrame() {
        // Releases are cleared before presses are applied, so a bit found in both queues of one
        // slot ends up set.
        inputStateAll &= (-1 - releaseQueue[inputReadIndex]);
        inputStateAll |= colors[inputReadIndex];
        // The slot is emptied once read so it can be reused after the write index wraps.
        releaseQueue[inputReadIndex] = colors[inputReadIndex] = 0;

        // The read index only moves while it is behind the write index. Keys buffered faster than
        // frames arrive one slot per frame, and once it catches up it stays on the slot it just
        // cleared.
        if (inputReadIndex != inputWriteIndex) {
            inputReadIndex = (inputReadIndex + 1) & 0xF;
        }

        dataOffset = inputStateAll;
        keyState = ((dataOffset) ^ (keysPrevious)) & (dataOffset);
        keysPrevious = dataOffset;
    }

    public void resetInput() {
        for (inputReadIndex = 0; inputReadIndex < 16; colors[inputReadIndex] = releaseQueue[inputReadIndex] = 0, inputReadIndex++) {
        }

        charIndex = 0;
        lastKeyTick = lastKey = keyState = keysPrevious = dataOffset = inputStateAll = inputState = inputWriteIndex = 0;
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
        int index = 128 + (offset);
        int index_a = (index) & 0xff;
        int retValue = sineTable[index_a];
        if ((offset) > 128 && (offset) < 384)
            retValue = -retValue;

        return retValue * 655;
    }

    public int sinValue(int offset) {
        int index = (offset);
        int index_a = (index) & 0xff;
        int retValue = sineTable[index_a];
        // An offset of exactly 256 reads index 0 and is not negated.
        if ((offset) > 256)
            retValue = -retValue;

        return retValue * 655;
    }

    /**
     * sineTable must already hold 256 bytes, since it is filled here, not allocated. The resource
     * is opened a second time because the sine table sits at an absolute offset earlier than where
     * the first read stops.
     */
    public void initTrack(int spawnX, int spawnY) {
        accelTable = new int[8];
        brakeTable = new int[64];
        InputStream fstream = openResource("D3");
        skipBytes(fstream, 8206);
        readInts(fstream, accelTable,0,8);
        readInts(fstream, brakeTable,0,65);
        closeQuietly(fstream);

        // One car record of 19 ints. enemyY has one entry to match.
        enemyX = new int[19 * 1];
        enemyY = new int[1];

        fstream = openResource("D3");
        skipBytes(fstream, 8498);
        readBytes(fstream, sineTable, 0, 256);
        closeQuietly(fstream);

        int offset = 0;


        int ClassNo = 0;

        for (int count = 0; count < 1; count++) {
            this.enemyX[ClassNo * 19 + 0] = -1;
            this.enemyX[ClassNo * 19 + 1] = -1;
            this.enemyX[ClassNo * 19 + 2] = -1;
            this.enemyX[ClassNo * 19 + 3] = -1;
            this.enemyX[ClassNo * 19 + 4] = -1;
            this.enemyX[ClassNo * 19 + 5] = -1;
            this.enemyX[ClassNo * 19 + 6] = -1;
            this.enemyX[ClassNo * 19 + 7] = -1;
            this.enemyX[ClassNo * 19 + 8] = -1;
            this.enemyX[ClassNo * 19 + 9] = -1;
            this.enemyX[ClassNo * 19 + 10] = -1;
            this.enemyX[ClassNo * 19 + 11] = -1;
            this.enemyX[ClassNo * 19 + 12] = -1;
            this.enemyX[ClassNo * 19 + 13] = -1;
            this.enemyX[ClassNo * 19 + 16] = -1;
            // Bit 0x8000 in word 15 enables the object collision pass in updatePhysics.
            this.enemyX[ClassNo * 19 + 15] = 0x8000;
            this.enemyX[ClassNo * 19 + 5] = -1;
            this.enemyX[ClassNo * 19 + 4] = -1;


            ClassNo += 1;
        }
        ClassNo = 0;

        // The car starts 768 units past startDistance, wrapped by trackLength, so trackLength must
        // not be 0.
        int trackDistB = (startDistance + 768) % trackLength;

        for (int count = 0; count < 1; count++) {
            this.enemyY[ClassNo] = 0 - (ClassNo);

            this.enemyX[ClassNo * 19 + 0] = spawnX;
            this.enemyX[ClassNo * 19 + 1] = spawnY;

            this.enemyX[ClassNo * 19 + 2] = (offset) << 8;


            this.enemyX[ClassNo * 19 + 5] = trackDistB;
            // Word 4 is word 5 wrapped into [0, trackCurve.length << 16). Its upper 16 bits index
            // trackCurve, and adding the length first keeps distances down to minus one length
            // non-negative.
            this.enemyX[ClassNo * 19 + 4] = (this.enemyX[ClassNo * 19 + 5] + (trackCurve.length << 16)) % (trackCurve.length << 16);

            offset += menuX / 2;

            if (offset > menuX / 2) {
                offset = -menuX / 4;
                trackDistB += 0x1000;
            }

            spawnX++;
            spawnX = spawnX % 4;

            spawnY++;
            spawnY = spawnY % 4;

            ClassNo++;
        }


        delayCounter = 0;
        acquireSlot(1);
        if (difficulty == 0)
            acquireSlot(3);
        else
            acquireSlot(2);

    }

    /**
     * Each particle uses 7 ints of levelTable: 0-1 position, 2 depth, 3-4 current screen point,
     * 5-6 previous screen point. 40 particles need 280 ints. Below a speed of 50 in enemyX[9]
     * particles move flat; above it they are projected by dividing by depth.
     */
    public void drawParticles(int b) {
        screenGraphics.setColor(0xffffff);
        int n;
        int c, d;

        for (int i = 0; i < 40; i++) {
            n = 7 * i;

            if (enemyX[9] < 50) {
                if (levelTable[n + 2] > 20)
                    levelTable[n + 2] = 20;

                levelTable[n + 5] = levelTable[n + 0] + b;
                levelTable[n + 6] = levelTable[n + 1];
            } else {
                if (levelTable[n + 2] <= 0)
                    levelTable[n + 2] = 1;

                levelTable[n + 5] = ((levelTable[n + 0] << 8) / (levelTable[n + 2])) + b;
                levelTable[n + 6] = (levelTable[n + 1] << 8) / (levelTable[n + 2]);
            }

            if (enemyX[9] < 50) {
                if (hudWidth == 2)
                    levelTable[n + 1] += 10;
                else
                    levelTable[n + 1] += 40;
            } else {

                if (hudWidth == 2)
                    levelTable[n + 1] += 2;
                else
                    levelTable[n + 1] += 10;
                // Depth shrinks by speed / 64 each frame, so particles close in faster at higher
                // speed.
                levelTable[n + 2] -= (enemyX[9] >> 6);
            }

            // Depth is kept at 1 or more so the projection below never divides by zero.
            if (levelTable[2 + n] <= 0)
                levelTable[2 + n] = 1;

            if (enemyX[9] < 50) {
                levelTable[3 + n] = levelTable[5 + n];
                levelTable[4 + n] = levelTable[6 + n] + levelTable[2 + n];
            } else {
                levelTable[3 + n] = ((levelTable[0 + n] << 8) / (levelTable[2 + n])) + b;
                levelTable[4 + n] = (levelTable[1 + n] << 8) / (levelTable[2 + n]);
            }

            // A particle that leaves the screen or enters the bottom 16 rows is respawned.
            if (levelTable[3 + n] <= screenWidth && levelTable[4 + n] <= screenHeight - 16 && levelTable[3 + n] >= 0 && levelTable[4 + n] >= 0) {
                if (levelTable[2 + n] > 0) {
                    if (hudWidth == 2)
                        drawSprite(levelTable[5 + n], levelTable[6 + n], 524294 + (levelTable[2 + n]) % 3, screenGraphics, backGraphics);
                    else {
                        // streak length depends on how far the particle moved
                        d = (levelTable[4 + n]) - (levelTable[6 + n]);

                        if (d > 20 && d < 40)
                            c = -20;
                        else if (d >= 40)
                            c = -35;
                        else
                            c = -10;
                        screenGraphics.drawLine(levelTable[5 + n], levelTable[6 + n], levelTable[3 + n], levelTable[4 + n] + c);
                    }
                }

            } else {
                resetParticle(i, 0, 0, levelTable);
            }

        }
    }

    public void resetParticle(int i, int b, int c, int g[]) {
        int a1 = 1;
        int k = 7 * i + 0;
        int l = 7 * i + 1;
        int m = 7 * i + 5;
        int n = 7 * i + 6;
        int o = 7 * i + 2;

        if (g == levelTable) {
            a1 = 1;
        }

        k = 7 * i + 0;
        l = 7 * i + 1;
        m = 7 * i + 5;
        n = 7 * i + 6;
        o = 7 * i + 2;

        if (g == levelTable) {
            // Positions spread across the screen around its centre. With a width of 176, abs(r %
            // 177) - 88 gives -88..88.
            g[k] = Math.abs(random.nextValue() % (screenWidth + 1)) - (screenWidth >> 1);
            g[l] = Math.abs(random.nextValue() % (screenHeight + 1)) - (screenHeight >> 1);
            if (enemyX[9] < 50)
                g[o] = Math.abs(secondaryRandom.nextValue() % 20);
        }

        // With a1 at 1, words 5 and 6 always become 0.
        g[m] = random.nextValue() % a1;
        g[n] = random.nextValue() % a1;
        if (enemyX[9] >= 50)
            g[o] = 255;

    }

    /**
     * Words of the car record used here: 2 lateral position, 3 height, 4 and 5 track distance, 6
     * lateral speed, 7 vertical speed, 8 forward speed, 9 speed, 12 steering, 13 heading, 15
     * flags, 16 last object hit. Absolute indices such as enemyX[9] address record 0, so they
     * agree with the per-class form only when ClassNo is 0.
     */
    public void updatePhysics(int ClassNo) {
        int thisClass = ClassNo * 19;
        int trackDistB;
        int trackMaxDist = 0;
        int trackDistBRight;
        int trackDistBLeft;

        // 0x20000 is the finished flag set below as 0x0008 << 14. The car slows by 48 per frame
        // until it stops.
        if ((this.enemyX[15] & 0x20000) != 0) {
            if (enemyX[9] > 0)
                enemyX[9] -= 48;
            else
                enemyX[9] -= 12;
            if (counters[0] == 0) {
                drawSprite(98, 110, 786472, screenGraphics, backGraphics);
                drawSprite(78, 110, 786473, screenGraphics, backGraphics);
            }
            if (enemyX[9] < 0) {
                enemyX[9] = 0;
                if (counters[0] == 1) {
                    menuCode = 65589;
                    levelFlag = 1;
                } else
                    blinkFlag = 1;
            }
        }

        if (levelFlag == 1) {
            if (jumpState < 10)
                jumpState += 1;
            else {
                currentState = 26;
                nextState = 26;
                keyState = 0;
            }
        }

        // 0x20D is 0x200 | 0x8 | 0x4 | 0x1. These per-frame flags are cleared here and re-derived
        // later in this frame.
        enemyX[thisClass + 15] &= ~0x0000020D;
        animPhase++;
        if (mode2 >= 0)
            mode2++;

        if ((enemyX[thisClass + 15] & 0x8000) != 0) {
            int yneg, yneg2, xneg2, xneg;

            // The car's window runs from 768 behind to 768 ahead on the wrapped track. The ahead
            // bound is pulled back by 512 when forward speed exceeds 3584.
            trackDistB = (enemyX[thisClass + 5] + 768) % trackLength;

            if (enemyX[thisClass + 8] > 3584)
                trackDistB = trackDistB - 512;
            trackDistBLeft = (enemyX[thisClass + 5] - 768 + trackLength) % trackLength;

            for (int i = 0; i < hitCount; i++) {
                // Bits 16-23 of an object's second word give its type. The top byte, shifted
                // arithmetically and so signed, is its lateral position, and << 8 puts it in car
                // lateral units.
                int rampOff = ((objectData[hitIndices[i] + 1] & 0xff0000) >> 16);

                // yneg/xneg2: reach along the track, xneg/yneg2: reach across it
                if (rampOff == 0x65) {
                    yneg = xneg2 = 0x400;
                    xneg = yneg2 = 0x1600;
                } else if (rampOff == 0x66) {
                    yneg = xneg2 = 0x400;
                    xneg = yneg2 = 0x1400;
                } else if (rampOff == 0x67) {
                    yneg = -0x300;
                    xneg2 = 0x900;
                    xneg = yneg2 = 0;
                } else if (rampOff != 0x69 && rampOff != 0x64) {
                    yneg = xneg2 = 0x400;
                    xneg = yneg2 = 0x2800;
                } else {
                    yneg = xneg2 = 0x400;
                    xneg = yneg2 = 0xF000;
                }


                trackDistBRight = (objectData[hitIndices[i]] + yneg) % trackLength;
                trackMaxDist = (objectData[hitIndices[i]] - xneg2 + trackLength) % trackLength;
                if (rampOff == 0x67)
                    trackMaxDist = (objectData[hitIndices[i]] - 0x300 - xneg2 + trackLength) % trackLength;
                // Four cases cover the car's window and the object's window when either one wraps
                // past the end of the track. The car is inside when the two distance ranges
                // overlap modulo trackLength.
                if ((trackMaxDist < trackDistBRight && trackDistBLeft < trackDistB && trackDistB > trackMaxDist && trackDistBLeft < trackDistBRight) ||
                        (trackMaxDist > trackDistBRight && trackDistBLeft < trackDistB && trackDistB > trackMaxDist && trackDistBLeft > trackDistBRight) ||

                        (trackMaxDist > trackDistBRight && trackDistBLeft > trackDistB && trackDistB < trackMaxDist && trackDistBLeft > trackDistBRight) ||
                        (trackMaxDist < trackDistBRight && trackDistBLeft > trackDistB && trackDistB > trackMaxDist && trackDistBLeft > trackDistBRight)) {

                    // 5120 is the car's lateral half-width. Type 0x67 is never matched by this
                    // test.
                    if (enemyX[thisClass + 2] - 5120 < ((objectData[hitIndices[i] + 1] >> 24) << 8) + xneg && enemyX[thisClass + 2] + 5120 > ((objectData[hitIndices[i] + 1] >> 24) << 8) - yneg2 && rampOff != 0x67) {
                        enemyX[15] |= 0x0008;

                        // enemyX[16] holds the last object triggered, so an object acts once while
                        // the car overlaps it. It goes back to -1 when nothing is hit.
                        if (enemyX[16] != hitIndices[i]) {
                            if (rampOff != 0x67)
                                enemyX[16] = hitIndices[i];
                            if (rampOff == 0x65) {
                                // A boost only applies on the ground (0x10 clear). It adds 384 up
                                // to a cap of 1536, or 3072 in high gear, and launches with
                                // vertical speed 6400.
                                if ((enemyX[thisClass + 15] & 0x0010) == 0x0000) {
                                    if (highGear == 0) {
                                        if (enemyX[9] < 1536)
                                            enemyX[9] += 384;
                                    } else {
                                        if (enemyX[9] < 3072)
                                            enemyX[9] += 384;
                                    }

                                    enemyX[thisClass + 7] = 6400;

                                    enemyX[thisClass + 15] |= 0x0010;
                                    animPhase = 0;
                                    mode2 = -1;
                                }
                            } else if (rampOff == 0x66) {
                                if ((enemyX[thisClass + 15] & 0x0010) == 0x0000) {
                                    if (enemyX[thisClass + 2] > ((objectData[hitIndices[i] + 1] >> 24) << 8))
                                        enemyX[thisClass + 15] |= 0x80000;
                                    else
                                        enemyX[thisClass + 15] |= 0x40000;

                                    // The car is knocked 10240 away on the side it was on, and its
                                    // speed is halved.
                                    if ((enemyX[thisClass + 15] & 0x80000) != 0) {
                                        enemyX[6] = 5120;
                                        enemyX[2] += 5120 * 2;
                                        enemyX[12] -= enemyX[8];
                                        delayCounter = 3;
                                    } else {
                                        enemyX[6] = -5120;
                                        enemyX[2] -= 5120 * 2;
                                        enemyX[12] += enemyX[8];
                                        delayCounter = 3;
                                    }
                                    enemyX[thisClass + 9] = enemyX[thisClass + 9] >> 1;
                                }
                            } else if (rampOff == 0x69) {
                                if (menuCode != 65589) {
                                    playTrack(1, 0, currentScene, 1);
                                    counters[2] += bonusData[lastSegment + 1] * 10;
                                    countdownValue = bonusData[lastSegment + 1];
                                    counters[3] = bonusData[lastSegment + 1] * 10;
                                    bonusData[lastSegment + 1] = 0;

                                    countdownTicks = 20;
                                    counters[0] = 0;
                                    enemyX[15] &= ~(0x0008 << 14);
                                    setTextBuffers(null, getCharRow(0));
                                }
                            } else if (rampOff == 0x64 && menuCode != 65589 && currentSegment > 4) {
                                counters[0] = 0;
                                enemyState[cellIdx % 3] = elapsedTicks - 20;
                                if (mode == 0) {
                                    baseIndex = 1;
                                    for (int n = 0; n < 3; n++) {
                                        if (enemyState[cellIdx % 3] < bestTimes[cellIdx * 3 + n]) {

                                            moveDirX = (byte) n;
                                            lastOutcome = 1;
                                            break;
                                        } else
                                            lastOutcome = 0;
                                    }
                                } else {
                                    baseIndex = 1;
                                    // In mode 1 only the third run (bonus == 2) compares the sum
                                    // of the three times, and it stores that sum.
                                    if (bonus == 2) {
                                        int a = 0;
                                        for (int n = 0; n < 3; n++)
                                            a += enemyState[n];
                                        for (int n = 0; n < 3; n++) {
                                            if (a < colorsB[levelRow * 3 + n]) {
                                                colorsB[levelRow * 3 + n] = a;

                                                moveDirX = (byte) n;
                                                lastOutcome = 1;
                                                break;
                                            } else
                                                lastOutcome = 0;
                                        }
                                    } else
                                        lastOutcome = 0;

                                    bonus++;
                                }
                                enemyX[15] |= 0x0008 << 14;

                                playTrack(2, 0, currentScene, 1);
                            }
                        }
                        // Only the first object the car overlaps is handled each frame.
                        break;
                    } else if (rampOff == 0x67 && enemyX[thisClass + 3] == 0) {

                        // Type 0x67 acts only at height 0 and caps speed at 592.
                        if ((enemyX[thisClass + 15] & 0x8000) != 0 && leftEdge != screenHeight - 16 && musicPlaying != -1) {
                            if (enemyX[9] > 592)
                                enemyX[9] = 592;
                            enemyX[15] |= 0x0020 | 0x0040;
                        }
                    }
                }
            }
            if ((enemyX[thisClass + 15] & 0x0008) == 0x0000)
                enemyX[thisClass + 16] = -1;
        }



        if (bulletX == 1)
            bulletCount = 0;
        else
            bulletCount = 9;

        if ((enemyX[15] & 0x0080) == 0x0000) {
            if (lastKey == 48 && colCount == 1) {
                moveDirX = (byte) 0;
                lastOutcome = 1;

                enemyX[15] |= 0x0008 << 14;

                if (mode != 0) {
                    if (bonus == 2)
                        lastOutcome = 1;
                    else
                        lastOutcome = 0;
                    bonus++;
                }
                lastKey = 0;
            }

            if ((dataOffset & 4) != 0 && blinkFlag == 0) {
                enemyX[15] |= 0x0400;
                bulletX = 0;
            } else if ((dataOffset & 8) != 0) {
                enemyX[15] |= 0x0200;
            }

            if ((dataOffset & 1) != 0 && blinkFlag == 0) {
                bulletCount = 18;
                if (baseOffset < 4)
                    baseOffset++;
                enemyX[15] |= 0x0400;

                // accelTable holds a pair per value of word 1 (0..3), so it needs 8 entries. The
                // second value applies only while steering back across the centre, and steering is
                // clamped to ±28672.
                enemyX[12] -= (accelTable[enemyX[1] << 1]);

                if (enemyX[12] > 0) {
                    enemyX[12] -= (accelTable[(enemyX[1] << 1) + 1]);
                }

                if (enemyX[12] < -28672)
                    enemyX[12] = -28672;

            } else if ((dataOffset & 2) != 0 && blinkFlag == 0) {

                if (baseOffset > -4)
                    baseOffset--;
                bulletCount = 18;
                enemyX[15] |= 0x0400;

                enemyX[12] += (accelTable[enemyX[1] << 1]);

                if (enemyX[12] < 0) {
                    enemyX[12] += (accelTable[(enemyX[1] << 1) + 1]);
                }

                if (enemyX[12] > 28672)
                    enemyX[12] = 28672;
            } else {
                // A cameraY of ±5 holds baseOffset where it is.
                if (cameraY != 5 && cameraY != -5) {
                    if (baseOffset < cameraY)
                        baseOffset++;
                    if (baseOffset > cameraY)
                        baseOffset--;
                }

                // With no steering key, word 12 returns toward 0 and stops there without
                // overshooting.
                if (enemyX[12] > 0) {
                    enemyX[12] -= (accelTable[enemyX[1] << 1]);
                    if (enemyX[12] < 0)
                        enemyX[12] = 0;
                } else if (enemyX[12] < 0) {
                    enemyX[12] += (accelTable[enemyX[1] << 1]);
                    if (enemyX[12] > 0)
                        enemyX[12] = 0;
                }
            }

            // keyState holds only newly pressed keys, so holding the key toggles the gear once.
            if ((keyState & 16) != 0 && blinkFlag == 0) {

                if (highGear == 1)
                    highGear = 0;
                else
                    highGear = 1;
            }

        }


        if ((enemyX[15] & 0x20000) != 0) {
            enemyX[thisClass + 15] &= ~0x0400;
        }

        if (highGear == 1) {
            if (enemyX[thisClass + 9] > 3072)
                enemyX[thisClass + 9] -= 48;

            // Dropping below 1536 in high gear arms counters[8], which delays the next brake step
            // by a tick.
            if (enemyX[thisClass + 9] < 3072 / 2 && counters[8] == 0)
                counters[8] = elapsedTicks + 1;
            else
                enemyX[thisClass + 15] |= 0x0400;
        } else {
            if (enemyX[thisClass + 9] > 1632) {
                enemyX[thisClass + 15] &= ~0x0400;
                enemyX[thisClass + 9] -= 48;
            }
        }
        if (enemyX[thisClass + 10] != 0) {
            enemyX[thisClass + 10]--;
        }
        int n = enemyX[thisClass + 3];

        // Gravity removes 1536 from vertical speed each frame.
        int jumpGravity = 1024 + 512;
        enemyX[thisClass + 7] -= jumpGravity;
        enemyX[thisClass + 3] += enemyX[thisClass + 7];


        if (enemyX[thisClass + 3] < 0) {
            enemyX[thisClass + 3] = 0;
            // bounce back with about 40% of the vertical speed
            enemyX[thisClass + 7] = -(enemyX[thisClass + 7] * 100) >> 8;

            // A bounce under 1536 stops. Landing at -4000 gives 400000 >> 8 = 1562 and bounces
            // again, while -3000 gives 1171 and stops.
            if (enemyX[thisClass + 7] < 1536) {
                enemyX[thisClass + 7] = 0;
                if (mode2 < 0)
                    mode2 = 0;
                enemyX[thisClass + 15] &= ~0x0010;
            } else {
                mode2 = 1;
            }

            // n holds the height before this frame, so the landing flag 0x4 is set only when the
            // car was in the air.
            if (n != 0) {
                enemyX[thisClass + 15] |= 0x0004;
            }
        }


        if (enemyX[3] > 0) {


            enemyX[thisClass + 15] |= 0x0010;

        }

        if (enemyX[thisClass + 3] <= 0) {

            int tempdec = 0;

            if ((enemyX[thisClass + 15] & 0x0200) != 0) {
                // Braking takes away 1024 / (speed / 256 + 1). At speed 3072 that is 1024 / 13 =
                // 78.
                tempdec = -1024 / ((enemyX[thisClass + 9] >> 8) + 1);
            } else if ((enemyX[15] & 0x20000) != 0) {
                tempdec = -1024 / ((enemyX[thisClass + 9] >> 5) + 1);
            } else if ((enemyX[thisClass + 15] & 0x0400) != 0) {

                // brakeTable is indexed by forward speed / 64, minus 16 in high gear, so forward
                // speeds up to 4095 stay inside its 64 entries.
                n = enemyX[8] >> 6;
                if (highGear == 1 && n - 16 > 0)
                    n -= 16;

                if (counters[8] > 0) {
                    if (elapsedTicks > counters[8]) {
                        tempdec = brakeTable[n];
                        counters[8] = 0;
                    }
                } else {
                    tempdec = brakeTable[n];
                }
            }

            enemyX[thisClass + 11] = tempdec;
            enemyX[thisClass + 9] += tempdec;

            if (enemyX[thisClass + 9] < 0) {
                enemyX[thisClass + 9] = enemyX[thisClass + 11] = 0;
                enemyX[thisClass + 15] &= ~0x0400;
            }
        }


        enemyX[thisClass + 15] &= ~0x1000;

        // This sets word 13 equal to word 12, so the heading takes the steering value in the same
        // frame.
        enemyX[thisClass + 13] -= (enemyX[thisClass + 13] - enemyX[thisClass + 12]);
        enemyX[thisClass + 6] = ((((enemyX[thisClass + 9]) * (sinValue(((enemyX[thisClass + 13]) >> 8) & 511)))) >> 16);
        enemyX[thisClass + 8] = ((((enemyX[thisClass + 9]) * (cosValue(((enemyX[thisClass + 13]) >> 8) & 511)))) >> 16);

        // the road curve pushes the car sideways in proportion to its forward speed
        int trackDistTotal = trackCurve[(enemyX[thisClass + 4] >> 16) % (trackCurve.length)];
        // The curve entry times forward speed, divided by 16, is the sideways push.
        trackDistTotal = trackDistTotal * ((enemyX[thisClass + 8]));
        trackDistTotal = trackDistTotal / 16;
        enemyX[thisClass + 2] -= (trackDistTotal);

        enemyX[thisClass + 2] += ((enemyX[thisClass + 6] << 2));

        enemyX[thisClass + 5] += (enemyX[thisClass + 8]);
        enemyX[thisClass + 4] = (enemyX[thisClass + 5] + (trackCurve.length << 16)) % (trackCurve.length << 16);

        // The lateral limit is (menuX << 7) + 9472. With menuX 176 that gives 22528 + 9472 =
        // 32000.
        if (enemyX[thisClass + 2] > (menuX << 7) + 9472) {
            enemyX[thisClass + 2] = (menuX << 7) + 9472;
            if (enemyX[thisClass + 6] > 0)
                enemyX[thisClass + 6] = 0;
        } else if (enemyX[thisClass + 2] < -((menuX << 7) + 9472)) {
            enemyX[thisClass + 2] = -((menuX << 7) + 9472);
            if (enemyX[thisClass + 6] < 0)
                enemyX[thisClass + 6] = 0;
        }

        // Within 5120 of that limit, flag 0x1 is set and speeds above 896 lose 336/3072 of
        // themselves. At speed 3072 that is 336.
        if ((Math.abs(enemyX[thisClass + 2])) > (menuX << 7) - 5120) {
            enemyX[thisClass + 15] |= 1;

            int bumpForce = 336 * enemyX[thisClass + 9] / 3072;
            if (enemyX[thisClass + 9] > 896)
                enemyX[thisClass + 9] -= bumpForce;
        }

    }
}
