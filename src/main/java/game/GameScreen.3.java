package game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public static int screenHeight = 220;
    public byte actionCode = 0;
    public int menuIndex = 0;
    public int delayCounter = 0;
    public int lineSpacing = 0;
    public int currentState = 1;
    public byte active = 0;
    public int soundVolume = 0;
    public int difficulty = 0;
    public int textLength;
    public int cursor = 0;
    public char[] textBuffer = null;
    public int frameCount = 0;
    public int anim = 0;
    // Canvas and Graphics
    public Graphics screenGraphics;
    public Graphics backGraphics;
    public Image backImage;

    public Cache leftState;

    public int centerY;
    public byte[] data;
    public byte[] rawData;
    public Cache gameScene;

    public int cellIndex;
    public int enemyX[];
    public int enemyY[];
    public int[] activeItems;
    public int[] messageTable;
    public int[] colorIndices = {50, 52, 51, 50, 56};
    public int[] enemyState;
    public byte direction;
    public int keyState; // current state of key press bit map
    public int lastKey; // last key pressed
    public int count;
    public byte animState;
    public int baseY;
    public int baseY2;
    public boolean running = false;
    public long startTime;
    public long frameDelay;
    public int mode2;
    public int animPhase;
    public int slowMoving;
    public int steadyFrame;
    public int steerTimer;
    public int viewDepth;
    public char[] inputText;
    public int drawState = -1;
    public int bonus;
    public int cameraY;
    public int charIndex;
    public int lastTick;
    public int lastDigit;
    public byte isFirstRun;
    public int maxHitPoints;
    public int animFrame;
    public Image logo = null;
    public int bufLen;
    public int animLimit;
    public int[] animTable;
    public int menuIndex2 = 0;
    public int elapsedTicks;
    public int bulletCount;
    public int baseOffset;
    public int[] animFrames;
    public static char[] alphabet = new char[64];
    public static Font smallFont;
    public static int pageIndex;

    public void drawObject(int index) {
        // Each object occupies 19 consecutive ints in enemyX. Offsets 2 to 4 go to projectPoint as
        // a point, and offset 15 is a flag word. Reads of enemyX[3], [8], [9] and [15] without
        // index19 use object 0's values.
        int index19 = index * 19; // Precalculate index * 19

        int lockDist = 0;
        // projectPoint leaves its result in cellIndex and centerY. They are copied to tempx/tempy
        // here because the second projection below overwrites them. Nothing is drawn when this far
        // point fails to project.
        if (projectPoint(enemyX[index19 + 2] + (enemyX[index19 + 12] >> 3), enemyX[index19 + 3], enemyX[index19 + 4] + 2048)) {
            int tempx = cellIndex;
            int tempy = centerY;

            // Adding the modulus before % keeps the wrapped coordinate non-negative for inputs
            // down to minus one modulus. With data.length 4 the modulus is 262144, and -1000 wraps
            // to 261144.
            projectPoint(enemyX[index19 + 2], enemyX[index19 + 3], (enemyX[index19 + 4] + 0 + (data.length << 16)) % (data.length << 16));
            int lockx = cellIndex;
            int lock = centerY;
            int spriteY = baseY2;

            int headY = centerY;
            int bodyY = centerY;
            int backLegsY = centerY;
            int tailY = centerY;
            int lockY = centerY;
            int frontLegY1 = centerY;
            int frontLegY2 = centerY;
            int rightLegY1 = centerY;
            int leftLegY1 = centerY;

            // Clamps the far point to within 24 px of the near one, since the lean ladder below
            // tops out at 22.
            if (tempx > lockx + 24) {
                tempx = lockx + 24;
            } else if (tempx < lockx - 24) {
                tempx = lockx - 24;
            }

            // Clamped to 0..15. A viewDepth of 0 gives 55188 / 2864 = 19, which is clamped to 15.
            int tvlock = (55188 - viewDepth) / 2864;
            if (tvlock < 0) {

                tvlock = 0;
            } else if (tvlock >= 16) {

                tvlock = 15;
            }

            int frame = 0;
            int frame2 = 0;

            // Lean of the sprite from the horizontal offset between the two projected points
            cameraY = 0;
            // The far point is held within 24 px above, so |dx| is at most 24 and the ladder
            // yields -4..4. A dx of 13 gives 2, and a dx of 0 falls to the else branch and gives
            // 0.
            int dx = lockx - tempx;
            if (dx > 0) {
                if (dx >= 22) {
                    cameraY = 4;
                } else if (dx >= 18) {
                    cameraY = 3;
                } else if (dx >= 12) {
                    cameraY = 2;
                } else if (dx >= 6) {
                    cameraY = 1;
                }
            } else {
                dx = tempx - lockx;
                if (dx >= 22) {
                    cameraY = -4;
                } else if (dx >= 18) {
                    cameraY = -3;
                } else if (dx >= 12) {
                    cameraY = -2;
                } else if (dx >= 6) {
                    cameraY = -1;
                }
            }

            if (cameraY > 4) {
                cameraY = 4;
            }

            if (cameraY < -4) {
                cameraY = -4;
            }

            // Flags 0x40000 and 0x80000 override the lean with -5 or 5. These values pick fixed
            // side sprites below and clip one light each to its full height. They stay set while
            // steerTimer runs and are cleared once it reaches 0.
            if ((enemyX[index19 + 15] & 0x40000) != 0) {
                cameraY = -5;
            } else if ((enemyX[index19 + 15] & 0x80000) != 0) {
                cameraY = 5;
            }

            // Part base ids are 11 apart, matching the 11 lean values -5..5, so adding cameraY
            // never reaches the next part's frames.
            drawSprite(lockx, spriteY, 65541 + cameraY, screenGraphics, backGraphics);

            slowMoving = 1;
            steadyFrame = 1;
            int avx = enemyX[index19 + 9] >> 9;
            if (avx > 2) {
                slowMoving = 0;
            } else {
                slowMoving = 1;
            }

            if (enemyX[index19 + 3] > 0) {
                if (animPhase == 0) {
                    frontLegY1++;
                    frontLegY2++;
                    backLegsY += 2;
                    tailY += 2;
                    lockY += 2;
                    headY += 2;
                } else if (animPhase == 1) {
                    frontLegY1 += 2;
                    frontLegY2 += 2;
                    backLegsY += 3;
                    tailY += 3;
                    lockY += 3;
                    headY += 3;
                } else if (animPhase == 2) {
                    // backLegsY and tailY net +2 in this phase, the -2 and +4 combined. Phase 3
                    // and above keep only the -2.
                    frontLegY1 += 3;
                    frontLegY2 += 3;

                    backLegsY -= 2;
                    tailY -= 2;

                    backLegsY += 4;
                    tailY += 4;
                    lockY += 4;
                    headY += 4;
                } else if (animPhase >= 3) {
                    frontLegY1 += 3;
                    frontLegY2 += 3;

                    backLegsY -= 2;
                    tailY -= 2;
                }
            } else {
                if (mode2 >= 0 && mode2 < 5) {

                    if (mode2 == 0) {
                        tailY++;
                        backLegsY++;
                        lockY++;
                        headY++;
                        slowMoving = 1;
                    } else if (mode2 == 1) {
                        tailY += 2;
                        backLegsY++;

                        lockY += 2;
                        headY += 2;
                    } else if (mode2 == 2) {
                        tailY += 4;
                        backLegsY += 2;

                        lockY += 4;
                        headY += 4;
                    }
                } else {
                    if (avx > 2) {
                        steadyFrame = 0;
                        // This is nonzero unless bits 0 and 2 are both clear. A fast object
                        // therefore jitters on about one call in four when the random bits are
                        // evenly spread.
                        if ((gameScene.nextRandom() & 5) != 0) {
                            steadyFrame = 1;
                        }
                    } else {
                        steadyFrame = 1;
                    }

                    if (steadyFrame == 0) {
                        tailY++;
                        lockY++;
                        headY++;
                        backLegsY--;
                    }

                    if (avx > 0 && (enemyX[15] & 0x200) != 0) {
                        tailY++;
                        headY--;
                        lockY--;
                    }

                    if (avx > 3) {
                        frontLegY1 -= 1 * (gameScene.nextRandom() % 2);
                        frontLegY2 -= 1 * (gameScene.nextRandom() % 2);
                    } else if (avx > 1) {
                        frontLegY1 -= 1 * (gameScene.nextRandom() & 1);
                        frontLegY2 -= 1 * (gameScene.nextRandom() & 1);
                    } else {
                        // Here avx is at most 1, so each shift is 0 or avx per random bit.
                        frontLegY1 -= avx * (gameScene.nextRandom() & 1);
                        frontLegY2 -= avx * (gameScene.nextRandom() & 1);
                    }
                }
            }

            drawSprite(lockx, bodyY, 65552 + cameraY, screenGraphics, backGraphics);

            drawSprite(lockx, leftLegY1, 65563 + cameraY, screenGraphics, backGraphics);

            drawSprite(lockx, tailY, 65574 + cameraY, screenGraphics, backGraphics);

            // Lean ±5 uses fixed frames. Otherwise a negative elapsedTicks selects the animFrame
            // sequence, and a non-negative one selects by bulletCount + baseOffset. difficulty 1
            // and the other values use separate id ranges.
            if (cameraY != 5 && cameraY != -5) {
                if (elapsedTicks < 0) {
                    if (difficulty == 1) {
                        drawSprite(lockx, backLegsY, 131099 + animFrame, screenGraphics, backGraphics);
                    } else {
                        drawSprite(lockx, backLegsY, 196635 + animFrame, screenGraphics, backGraphics);
                    }
                }

                if (elapsedTicks >= 0) {
                    if (difficulty == 1) {
                        drawSprite(lockx, backLegsY, 131076 + bulletCount + baseOffset, screenGraphics, backGraphics);
                    } else {
                        drawSprite(lockx, backLegsY, 196612 + bulletCount + baseOffset, screenGraphics, backGraphics);
                    }
                }
            } else {
                if (difficulty == 1) {
                    if (cameraY == -5) {
                        drawSprite(lockx, backLegsY, 131110, screenGraphics, backGraphics);
                    } else {
                        drawSprite(lockx, backLegsY, 131111, screenGraphics, backGraphics);
                    }
                } else {
                    if (cameraY == -5) {
                        drawSprite(lockx, backLegsY, 196646, screenGraphics, backGraphics);
                    } else {
                        drawSprite(lockx, backLegsY, 196647, screenGraphics, backGraphics);
                    }
                }
            }

            if (difficulty == 0) {
                if (cameraY == -5 || cameraY == 5) {
                    if (cameraY == -5) {
                        if (enemyX[9] > 0) {
                            drawSprite(lockx, backLegsY, 196713 + (frameCount & 1), screenGraphics, backGraphics);
                        } else {
                            drawSprite(lockx, backLegsY, 196713, screenGraphics, backGraphics);
                        }
                    } else {
                        if (enemyX[9] > 0) {
                            drawSprite(lockx, backLegsY, 196715 + (frameCount & 1), screenGraphics, backGraphics);
                        } else {
                            drawSprite(lockx, backLegsY, 196715, screenGraphics, backGraphics);
                        }
                    }

                } else {
                    if (elapsedTicks < 0) {
                        drawSprite(lockx, backLegsY, 196702 + animFrame, screenGraphics, backGraphics);
                    } else if (enemyX[9] > 0) {
                        // While enemyX[9] is positive, odd frames add 9 to switch to a second set
                        // of frames.
                        drawSprite(lockx, backLegsY, 196652 + (frameCount & 1) * 9 + (bulletCount << 1) + baseOffset, screenGraphics, backGraphics);
                    } else {
                        drawSprite(lockx, backLegsY, 196652 + (bulletCount << 1) + baseOffset, screenGraphics, backGraphics);
                    }
                }
            }

            // Advances on odd frames only and stops at 10, so the sequence shows frames 0..10 at
            // half the frame rate.
            if (elapsedTicks < 0 && animFrame < 10) {
                if ((frameCount & 1) != 0) {
                    animFrame++;
                }
            }

            drawSprite(lockx, rightLegY1, 65585 + cameraY, screenGraphics, backGraphics);

            drawSprite(lockx, lockY, 65596 + cameraY, screenGraphics, backGraphics);

            if ((enemyX[15] & 0x200) != 0) {
                drawSprite(lockx, headY, 65607 + cameraY, screenGraphics, backGraphics);
            }

            // Speed from offset 9 becomes a blink mask: 1 gives 4, 2 gives 2, and 3 or more gives
            // 1, while 0 stays 0. With mask 0 the test below always holds, so a still object never
            // alternates. Offset 9 = 256 gives mask 2, which switches every two frames.
            int lightFreq = enemyX[index19 + 9] >> 7;
            if (lightFreq > 3) {
                lightFreq = 3;
            }

            if (lightFreq != 0) {
                lightFreq = (1 << (3 - (lightFreq)));
            }

            if ((frameCount & lightFreq) == lightFreq) {
                drawSprite(lockx, frontLegY2, 65618 + cameraY, screenGraphics, backGraphics);
                drawSprite(lockx, frontLegY1, 65640 + cameraY, screenGraphics, backGraphics);
            } else {
                drawSprite(lockx, frontLegY2, 65629 + cameraY, screenGraphics, backGraphics);
                drawSprite(lockx, frontLegY1, 65651 + cameraY, screenGraphics, backGraphics);
            }

            int lightClip1 = 0;
            int lightClip2 = 0;
            int ztop2 = 0;
            int zheight2 = 0;
            int zbottom2 = 0;
            int bodyLightY = 0;
            int frontLightY1 = 0;
            int frontLightY2 = 0;
            int zpiv2x = 0;
            int bodyLightX = 0;
            int frontLightX1 = 0;
            int frontLightX2 = 0;
            int lightSprite1 = 65657;
            int lightSprite2 = 65657;
            // Light positions are taken from the sprites drawn above
            if (elapsedTicks >= 0) {
                int spriteIndex = 65618 + cameraY;
                if (cameraY >= 0) {
                    frontLightX2 = lockx - getOffsetX(spriteIndex);
                } else {
                    frontLightX2 = lockx - getOffsetX(spriteIndex) + getWidth(spriteIndex);
                }
                frontLightY2 = frontLegY2 - getOffsetY(spriteIndex) + getHeight(spriteIndex);

                spriteIndex = 65640 + cameraY;
                if (cameraY >= 0) {
                    frontLightX1 = lockx - getOffsetX(spriteIndex) + getWidth(spriteIndex);
                } else {
                    frontLightX1 = lockx - getOffsetX(spriteIndex);
                }
                frontLightY1 = frontLegY1 - getOffsetY(spriteIndex) + getHeight(spriteIndex);

                spriteIndex = 65552 + cameraY;
                if (cameraY >= 0) {
                    bodyLightX = lockx - getOffsetX(spriteIndex);
                } else {
                    bodyLightX = lockx - getOffsetX(spriteIndex) + getWidth(spriteIndex);
                }
                bodyLightY = bodyY - getOffsetY(spriteIndex) + getHeight(spriteIndex);

                spriteIndex = 65563 + cameraY;
                if (cameraY >= 0) {
                    int leftLightX = lockx - getOffsetX(spriteIndex);
                } else {
                    int leftLightX = lockx - getOffsetX(spriteIndex) + getWidth(spriteIndex);
                }
                int leftLightY = leftLegY1 - getOffsetY(spriteIndex) + getHeight(spriteIndex);

                // Flag 0x20, and 0x40 for the other side, swaps in another light pair. With
                // enemyX[9] at 0 the clip equals the full sprite height.
                if ((enemyX[index19 + 15] & 0x20) != 0) {
                    lightSprite2 = 65667 + (frameCount & 1);
                    if (enemyX[9] == 0) {
                        lightClip2 = getHeight(lightSprite2);
                    } else {
                        lightClip2 = 0;
                    }
                } else {
                    if (menuIndex2 == 2) {
                        lightSprite2 = 65662 + (frameCount & 1);
                    } else {
                        lightSprite2 = 65657 + (frameCount & 1);
                    }
                    // The clip shrinks as enemyX[8] grows, in steps of 64. A 12-px sprite with
                    // enemyX[8] = 320 gets clip 12 - 5 = 7. Negative results are raised to 0
                    // below.
                    lightClip2 = getHeight(lightSprite2) - (enemyX[8] >> 6);
                }

                if ((enemyX[index19 + 15] & 0x40) != 0) {
                    lightSprite1 = 65667 + (frameCount & 1);
                    if (enemyX[9] == 0) {
                        lightClip1 = getHeight(lightSprite1);
                    } else {
                        lightClip1 = 0;
                    }
                } else {
                    if (menuIndex2 == 2) {
                        lightSprite1 = 65662 + (frameCount & 1);
                    } else {
                        lightSprite1 = 65657 + (frameCount & 1);
                    }
                    lightClip1 = getHeight(lightSprite1) - (enemyX[8] >> 6);
                }

                if ((enemyX[index19 + 15] & 0x40000) != 0) {
                    lightClip1 = getHeight(lightSprite1);
                }
                if ((enemyX[index19 + 15] & 0x80000) != 0) {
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
            if (elapsedTicks >= 0 && enemyX[3] <= 0) {
                if (cameraY >= 0) {
                    drawSpriteClipped(frontLightX1, frontLightY1 + lightClip1, lightSprite1 + 2, screenGraphics, backGraphics, 0, lightClip1, 255, 255);
                } else {
                    drawSpriteClipped(frontLightX1, frontLightY1 + lightClip2, lightSprite2, screenGraphics, backGraphics, 0, lightClip2, 255, 255);
                }

                if (cameraY >= 0) {
                    drawSpriteClipped(frontLightX2, frontLightY2 + lightClip2, lightSprite2, screenGraphics, backGraphics, 0, lightClip2, 255, 255);
                } else {
                    drawSpriteClipped(frontLightX2, frontLightY2 + lightClip1, lightSprite1 + 2, screenGraphics, backGraphics, 0, lightClip1, 255, 255);
                }

                if (cameraY > 0) {
                    drawSpriteClipped(bodyLightX, bodyLightY + lightClip2, lightSprite2, screenGraphics, backGraphics, 0, lightClip2, 255, 255);
                } else if (cameraY < 0) {
                    drawSpriteClipped(bodyLightX, bodyLightY + lightClip1, lightSprite1 + 2, screenGraphics, backGraphics, 0, lightClip1, 255, 255);
                }
            }

            // steerTimer counts down once per drawn object, and the override flags are cleared
            // only on a call that finds it at 0.
            if (steerTimer > 0) {
                steerTimer--;
            } else {
                enemyX[index19 + 15] &= ~0xc0000;
            }
        }

        // Clears bits 0x20 and 0x40 in index 15, the flag word of object 0, on every call, even
        // when nothing was projected. Those light flags therefore last only until the next draw.
        enemyX[15] &= ~0x60;
    }

    /**
     * With backImage null, drawTitle skips the image and centres on animLimit alone.
     */
    public void releaseImage() {
        backImage = null;
        System.gc();
    }

    // Handles text input. string is the text to edit, nLinesMax its length.
    // Returns 0 while text editing, 1 when fire ends the input, 128 otherwise
    public int handleTextInput(char[] string, int nLinesMax) {
        char chNew;
        String sStr = null;

        // Priming runs only while soundVolume and active are both 0, and string must hold at least
        // nLinesMax chars. The identity check stops a repeat priming from saving animFrames over
        // the table that fire restores.
        if (soundVolume == 0 && active == 0) {
            // On first time in, prime the state
            lastTick = 0;
            bufLen = 0;
            // Copy the string into the input string
            inputText = new char[nLinesMax];
            System.arraycopy(string, 0, inputText, 0, nLinesMax);
            // Switch to the text entry table, keeping the previous one
            if (activeItems != animFrames) {
                resetInput();
                messageTable = activeItems;
                activeItems = animFrames;
            }
            return 0;
        }

        // Was a key pressed last cycle?
        if (keyState != 0) {
            // Remember this tick
            lastTick = soundVolume;
            // If number pressed, find what alpha character it maps to

            if (lastKey >= 48 && lastKey <= 57) {
                // Load the alpha string
                sStr = new String(getCharRow(lastKey - 48 + 65544));

                if (lastDigit != lastKey) {
                    if (lastDigit != 0) {
                        // Advance to next character if not first
                        if (bufLen < nLinesMax - 1) {
                            bufLen++;
                        }
                    }
                    charIndex = 0; // New number pad selection
                    lastDigit = lastKey;
                }

                // Update the character currently pointed to
                inputText[bufLen] = (char) sStr.charAt(charIndex % sStr.length());
                return 0;
            } else {
                lastDigit = 0;
            }

            // Fire ends the input
            if ((keyState & 0x10) != 0) {
                resetInput(); // Reset the input
                activeItems = messageTable;
                return 1;
            }

            // Adjust position left
            if (bufLen > 0
                    && (keyState & 1) != 0) {
                bufLen--;
            }
            // Adjust position right
            if (bufLen < (nLinesMax - 1)
                    && (keyState & 2) != 0) {
                bufLen++;
            }

            // Now check for up/down
            if ((keyState & 0xc) != 0) {
                sStr = new String(getCharRow(65543));
                chNew = inputText[bufLen]; // Current character being updated

                // Find the index of the character on the current line
                int index = sStr.indexOf(chNew);
                // Increment it to the next character
                index++;
                // Step backwards instead
                if (keyState == 4) {
                    index = index - 2;
                }

                // Wrap if needed
                if (index >= sStr.length()) {
                    index = 0; // Wrap around
                }
                // Handle wrap the other way
                if (index < 0) {
                    index = sStr.length() - 1;
                }

                // Update the character currently pointed to
                inputText[bufLen] = (char) sStr.charAt(index);

                return 0;
            }
        } else {
            // Check and see if timing in or not
            if ((soundVolume - lastTick) > 15) {
                if (bufLen < nLinesMax - 1) {
                    if (lastDigit != 0) {
                        // advance on 'timeout'
                        lastDigit = 0;
                        charIndex = 0;
                        bufLen++;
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
    public void drawTime(int x, int stringWidth, int time) {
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
        drawSprite(x, stringWidth, 851968, screenGraphics, backGraphics);
        x -= 8;
        drawSprite(x, stringWidth, 851968 + tenths, screenGraphics, backGraphics);
        x -= 8;
        drawSprite(x, stringWidth, 851980, screenGraphics, backGraphics);
        x -= 8;
        drawSprite(x, stringWidth, 851968 + secUnits, screenGraphics, backGraphics);
        x -= 8;
        drawSprite(x, stringWidth, 851968 + secTens, screenGraphics, backGraphics);
        x -= 4;
        drawSprite(x, stringWidth, 851981, screenGraphics, backGraphics);
        x -= 8;
        drawSprite(x, stringWidth, 851968 + minUnits, screenGraphics, backGraphics);
        x -= 8;
        drawSprite(x, stringWidth, 851968 + rest, screenGraphics, backGraphics);
    }

    // Measures the text, then renders it centred into an off-screen image
    public void buildTitleImage(int textId, int width, int top) {
        // The first drawText, after applyFont(null, ...), is used for its returned height. A
        // height of 30 gives a 34-px image with the text drawn at y 17.
        applyFont(null, 0, 0, 0);
        setTextParams(16, 12105950, 3223920, 0, width - 3 - 2, top, menuIndex);
        int unusedFlags = 0;
        int flags = 4 | 1;
        int height = drawText(getCharRow(textId), 0, 0, 17, flags);
        height += 4;
        backImage = Image.createImage(width, height);
        Graphics g = backImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int margin = 4;
        int drawFlags = flags | 2;
        int stepWidth = height >> 1;
        applyFont(g, 0, 0, 0);
        drawText(getCharRow(textId), width >> 1, stepWidth, 17, drawFlags);
        lineSpacing = getTextEnd();
        // animLimit holds the image height, which drawTitle uses to centre and to place the
        // markers.
        animLimit = height;
        actionCode = 0;
    }

    public void drawTitle() {
        int i = 0;
        int top;
        if (backImage != null) {
            int boxHeight = backImage.getHeight() + 14;
            // drawState -1 centres in screenHeight - 16, and -2 and -4 place the box at the
            // bottom. -3 places it at the top, and any value of 0 or more is used as top directly.
            if (drawState == -1) {
                top = (screenHeight - 16 - animLimit) >> 1;
            } else if (drawState == -2) {
                top = screenHeight - 16 - boxHeight;
            } else if (drawState == -3) {
                top = 0;
            } else if (drawState == -4) {
                top = screenHeight - 16 - boxHeight;
            } else {
                top = drawState;
            }

            // Centred on a 176-px width.
            int left = (176 - backImage.getWidth()) >> 1;
            screenGraphics.drawImage(backImage, left, top, 0);
            baseY = top;
            maxHitPoints = backImage.getHeight();
        } else {
            top = (screenHeight - 16 - animLimit) >> 1;
        }

        // Markers above and below the text, moving every 4 ticks
        if (currentState != 23 && active == 1 && currentState != 25 && anim > 1) {
            // x 88 is the middle of 176. soundVolume >> 2 & 1 flips every 4 ticks, moving both
            // markers outward by 1 px.
            drawSprite(88, top - (soundVolume >> 2 & 1), 983042, screenGraphics, backGraphics);
            drawSprite(88, top + animLimit + (soundVolume >> 2 & 1), 983043, screenGraphics, backGraphics);
        }
    }

    public int handleMenuInput(Graphics g, int[] msg, int startIndex, int numEntries) {
        // cursor is restored from animTable[currentState] on the first call only.
        if (soundVolume == 0 && active == 0) {
            // On first time in, restore the cursor of this state
            cursor = animTable[currentState];
        }

        // actionCode 1 rebuilds the title image for the highlighted entry and places it at the
        // bottom, using drawState -2.
        if (actionCode == 1) {
            drawState = -2;
            buildTitleImage(msg[cursor + startIndex], 176, 0);
            menuIndex = 0;
            actionCode = 0;
        }

        anim = numEntries;
        // State 25 steps with keys 1/2, the other menus with 8/4
        if (active == 1) {
            if (currentState == 25) {
                if ((keyState & 0x80) != 0) {
                    return -1;
                }
                if ((keyState & 1) != 0) {
                    cursor++;
                    actionCode = 0;
                } else if ((keyState & 2) != 0) {
                    cursor--;
                    actionCode = 0;
                } else if ((keyState & 0x10) != 0) {
                    return cursor + startIndex;
                }
            } else {
                if ((keyState & 0x80) != 0) {
                    return -1;
                }
                if ((keyState & 8) != 0) {
                    cursor++;
                    actionCode = 0;
                } else if ((keyState & 4) != 0) {
                    cursor--;
                    actionCode = 0;
                } else if ((keyState & 0x10) != 0) {
                    return cursor + startIndex;
                }
            }

            // Wrapping handles only one step past either end, so cursor must start within
            // 0..numEntries-1. Returns -1 for 0x80, the entry index for 0x10 and 128 otherwise.
            if (cursor < 0) {
                cursor = anim - 1;
            }
            if (cursor == anim) {
                cursor = 0;
            }
        }
        return 128;
    }

    public void createButtonImage(int colors) {
        int width = 64;
        int height = 48;
        // The 64x48 image is kept across calls and redrawn. A colors value outside 0..4 leaves the
        // old pattern and redraws only the border.
        if (logo == null) {
            logo = Image.createImage(width, height);
        }

        Graphics g = logo.getGraphics();
        if (colors == 0) {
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
        } else if (colors == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.setColor(255);
            g.fillRect(0, 0, width / 3, height);
            g.setColor(16711680);
            // A width of width >> 1 runs past the right edge, and drawing is clipped to the image.
            g.fillRect(width - width / 3, 0, width >> 1, height);
        } else if (colors == 2) {
            g.setColor(16711680);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height / 3);
            g.setColor(16776960);
            g.fillRect(0, height - height / 3, width, height / 3);
        } else if (colors == 3) {
            g.setColor(16776960);
            g.fillRect(0, 0, width, height);
            g.setColor(16711680);
            g.fillRect(0, 0, width, height >> 2);
            g.fillRect(0, height - (height >> 2), width, height >> 2);
            drawSprite(width / 3, height >> 1, 1441792, g, backGraphics);
        } else if (colors == 4) {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.setColor(3184406);
            g.fillRect(0, 0, width / 3, height);
            g.setColor(16711680);
            g.fillRect(width - width / 3, 0, width >> 1, height);
        }

        g.setColor(0);
        g.drawRect(0, 0, width - 1, height - 1);
        colors = 0;
        System.gc();
    }

    // Initialize to first run
    public void resetState() {
        count = 0;
        bonus = 0;
        animState = 0;
        direction = 1;
        isFirstRun = 1;
    }

    // Maps a character (capital letter, digit or '.') to its glyph index
    public char charToIndex(char c) {

        if (('A' <= c) && (c <= 'Z')) {
            c = (char) ((char) (c - 'A') + 16);
        } else if (('0' <= c) && (c <= '9')) {
            c = (char) ((char) (c - '0') + 6);
        } else if (c == '.') {
            c = 5;
        } else {
            c = 0;
        }
        return c;
    }
} // GameScreen class end
