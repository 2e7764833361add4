package game;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

    //游戏屏幕
    public class GameScreen extends GameCanvas implements Runnable, PlayerListener
    {
        public GameData app;
        public long startTime;
        public boolean running = false;
        public long elapsed = 0L;
        public char[] textBuffer = null;
        public int frameCount = 0;
        public long frameDelay;
        public Graphics screenGraphics;
        public Graphics backGraphics;
        public static int screenWidth = 176;
        public static int screenHeight = 220;
        /**
         * Set to 0 or 1 in states 20 and 21, to the chosen row in state 18, and passed to
         * playTrack.
         */
        public int currentScene = 1;
        public byte[] byteData;
        public byte[] bytesE;
        public short[] entryShorts;
        public int extraState = 0;

        public static Font smallFont;

        public static char[][] stringTable;		//（游戏）字符串指针表

        public static int pageIndex;

        public int keyState, lastKey;          //当前按键，上一次按键
        public int[] activeItems;
        public int auxCounter;
        public int[] enemyState;
        public byte moveDirX;
        public int scrollX;                    //左右滚动偏移量
        public int baseY;
        public int maxHitPoints;
        public byte fadeLevel = 0;
        public byte actionCode = 0;
        public int menuIndex = 0;
        public int lineSpacing = 0;
        public long lastDrawTime;
        public int currentState = 1;			//当前状态
        public int nextState = 1;				//准备跳转的状态
        public int prevState;				//上一个状态

        public int lives2 = 1;
        public byte active = 0;                //0:初始, 1:活动, 2:跳出
        public byte dialogStep = 0;
        public byte dialogFlag = 0;
        /**
         * Frames spent in the current state; 0 on the entry frame, and -1 briefly while a change
         * or a rebuild is being set up.
         */
        public int soundVolume = 0;
        public int menuCode = 0;
        public int phase = 0;
        public int lastSel = 0;
        public byte flag = 0;
        public int difficulty = 0;
        public int errorCode = 0;
        public int nextMenuCode = 0;
        public int cursor = 0;//当前状态下用户的选项
        public int lastY = 0;	//上一个cursor
        public int layerCount = 0;
        public Image backImage;					//背景图

        public int animLimit;
        /**
         * Indexed by state number; holds the cursor row saved when that state was left.
         */
        public int[] animTable;

        public int drawState = -1;
        public int[] colorIndices = {50, 52, 51, 50, 56};	//依次按下这些按键码后解除关卡限制

        /**
         * Index into colorIndices of the next key expected, 0-4.
         */
        public int pinPos;
        public int colCount;

        public int drawFlags = 0;
        public int[] resourceTable;

        public int bufLen;
        public char[] inputText;
        public int hudX;
        public int hudY;
        public int hudWidth;

        public int cellIdx;
        public int levelRow;
        public int mode;
        public char[] dialogText;
        public Image logo = null;
        public char[] grid;      //每个关3*3=九个字符
        public char[] gridB;
        public byte isFirstRun;
        public byte animState;
        public int[] bestTimes;              //存储游戏中关卡通关时间
        public int[] colorsB;
        public int bestLevel;
        public int count;
        public int bonus;
        public int columnCount;
        public char[] codeBuf;
        public int attempts;
        public byte blinkFlag;
        public int inputCount;
        public int[] doorX;

        public int inputLen = 0;
        public int initDone = 1;

        /**
         * Runs one frame of the menu state machine. soundVolume counts frames since entering
         * currentState. A change is requested by setting nextState and committed at the end of a
         * later frame.
         */
        public void updateFrame() {
            // 83 ms per frame is about 12 frames per second.
            frameDelay = 83L;
            int init = 0;

            if(this.frameCount == 0) {
                this.soundVolume = 0;
                this.active = 0;
            }
            // init is 1 only on the first frame of a state. soundVolume counts frames since entry,
            // and active stays 0 until the second frame.
            if(soundVolume == 0 && active == 0) {
                init = 1;
            }
            // Frame 0 of a state loads its draw flags and asks for a redraw. Frame 1 clears
            // buffered input and makes the state active, so a key held across the switch is not
            // taken as a choice in the new state. While leaving (active 2), keys are dropped.
            if(this.active == 0) {
                if(this.soundVolume == 0) {
                    this.actionCode = 1;
                    drawFlags = resourceTable[this.currentState];
                }

                if(this.soundVolume == 1) {
                    resetInput();
                    this.active = 1;
                    this.keyState = 0;
                }
            } else if(this.active == 2) {
                this.keyState = 0;
            }

            // This must stay after the resourceTable load above. On the init frame drawFlags has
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
                    lastDrawTime = System.currentTimeMillis();
                }
                this.screenGraphics.setColor(16777215);
                this.screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                // Each splash image (fadeLevel 0, then 1) stays for at least 2000 ms. At fadeLevel
                // 2, slots 15 and 18 are taken and the state moves to 17.
                if (fadeLevel == 2) {
                    acquireSlot(15);
                    acquireSlot(18);
                    fadeLevel = 0;
                    nextState = 17;
                } else if (soundVolume > 0 && System.currentTimeMillis() - lastDrawTime >= 2000) {
                    fadeLevel++;
                    soundVolume = 0;
                    lastDrawTime = System.currentTimeMillis();
                } else if (active != 2){
                    drawSprite(88, 110, 1245184 + fadeLevel, screenGraphics, backGraphics);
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
                    playTrack(0, 0, this.currentScene, 1);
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

                // The active check ignores fire on the entry frame.
                if((this.keyState & 16) != 0 && this.active == 1) {
                    stopGroup(false);
                    lives2 = 1;
                    this.nextState = 3;
                }
            } else if(this.currentState == 17) {
                if(active == 0 && soundVolume == 0) {
                    cursor = dialogFlag;
                    acquireSlot(22);
                    setTextBuffers(getCharRow(3), null);
                }

                if(soundVolume == 0) {
                    createButtonImage(cursor);
                    layerCount = 5;
                    backImage = logo;
                    animLimit = 48;
                }

                if(this.active == 1) {
                    if(this.keyState == 4) {
                        // There are five choices, and they wrap: up from 0 goes to 4, down from 4
                        // goes to 0.
                        this.cursor = this.cursor - 1;
                        if(this.cursor < 0) {
                            this.cursor = 4;
                        }

                        // Setting soundVolume to -1 makes it 0 after the end-of-frame increment.
                        // The block above then rebuilds the button image for the new cursor on the
                        // next frame, without re-running init, because active is already 1.
                        this.soundVolume = -1;
                    } else if(this.keyState == 8) {
                        this.cursor = this.cursor + 1;
                        if(this.cursor == 5) {
                            this.cursor = 0;
                        }

                        this.soundVolume = -1;
                    } else if((this.keyState & 16) != 0) {
                        logo = null;
                        this.dialogFlag = (byte)this.cursor;
                        setStyle(this.dialogFlag);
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
                    phase = handleMenuInput(this.screenGraphics, getCoords(menuId), 0, getCoords(menuId).length);

                    // 依次按下colorIndices中的按键后解除关卡限制
                    if(this.keyState != 0) {
                        // Each key equal to the next entry of colorIndices advances pinPos, and
                        // any other key restarts it. After all five, count becomes 3 and colCount
                        // becomes 1, which turns off level locking in state 24.
                        if(this.lastKey == colorIndices[pinPos]) {
                            ++pinPos;
                            if(pinPos == 5) {
                                count = 3;
                                colCount = 1;
                                pinPos = 0;
                                this.screenGraphics.setColor(16777215);
                                this.screenGraphics.fillRect(0, 0, screenWidth, screenHeight - 16);
                            }
                        } else {
                            pinPos = 0;
                        }
                    }

                    if(menuId == 0) {
                        if(phase == 0) {
                            this.nextState = 4;
                            loadGame(0);
                        } else if(phase == 2) {
                            this.nextState = 6;
                        } else if(this.phase == 1) {
                            this.nextState = 5;
                        } else if(this.phase == 3) {
                            this.menuCode = 65593;
                            this.nextState = 15;
                            this.nextMenuCode = 27;
                        }
                    }
                } else if(this.currentState == 4) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(3), getCharRow(4));
                    }

                    this.phase = handleMenuInput(this.screenGraphics, getCoords(2), 0, getCoords(2).length);
                    if(this.phase == -1) {
                        this.errorCode = this.phase;
                        this.nextState = 3;
                    } else if(this.phase == 1) {
                        mode = 1;
                        loadGame(0);

                        // isFirstRun is cleared only after code entry in state 10. Until then,
                        // mode 1 goes through states 25 and 10.
                        if(this.isFirstRun == 1) {
                            this.nextState = 25;
                        } else {
                            this.nextState = 12;
                        }
                    } else if(this.phase == 0) {
                        mode = 0;
                        this.nextState = 25;
                    } else if(this.phase == 2) {
                        nextState = 7;
                    }
                } else if(this.currentState == 12) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(3), getCharRow(4));
                    }

                    this.phase = handleMenuInput(this.screenGraphics, getCoords(8), 0, getCoords(8).length);
                    if(this.phase == -1) {
                        nextState = 4;
                    } else if(this.phase == 0) {
                        loadGame(0);
                        this.nextState = 23;
                    } else if(this.phase == 1) {
                        nextState = 13;
                    }
                } else if(this.currentState == 13) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(5), getCharRow(6));
                    }

                    buildTitleImage(65582, screenWidth - 0, screenHeight - 16 - 16);
                    if((this.keyState & 128) != 0) {
                        this.nextState = 12;
                    }

                    if((this.keyState & 16) != 0) {
                        resetState();
                        this.nextState = 25;
                    }
                } else if(this.currentState == 15) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(5), getCharRow(6));
                        animTable[this.currentState] = 0;
                    }

                    if(this.actionCode == 1) {
                        buildTitleImage(this.menuCode, screenWidth - 0, screenHeight - 16 - 16);
                    }

                    if((this.keyState & 128) != 0) {
                        this.nextState = this.prevState;
                    } else if((this.keyState & 16) != 0) {
                        if(this.prevState == 22) {
                            setTextBuffers(null, null);
                        }

                        if(nextMenuCode == 27) {
                            // Setting currentState directly skips the leaving frame. nextState
                            // then equals currentState, so no transition starts and state 27 runs
                            // on the next frame.
                            this.nextState = 27;
                            this.currentState = 27;
                        } else {
                            if(nextMenuCode == 3) {
                                releaseResources();
                            }
                            this.nextState = nextMenuCode;
                        }
                    }
                } else if(this.currentState == 28) {
                    ;
                } else if(this.currentState == 27) {
                    app.runState = 0;
                } else if(this.currentState == 26) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(3), null);
                        this.menuIndex = 0;
                        this.lineSpacing = 0;
                        if(menuCode == 65589) {
                            releaseResources();
                        }
                    }

                    if(this.actionCode == 1) {
                        buildTitleImage(this.menuCode, screenWidth - 0, screenHeight - 16 - 16);
                    }

                    // A nonzero lineSpacing makes fire request a redraw instead of returning to
                    // prevState. The menuCode checks below override nextState on every fire press.
                    if((this.keyState & 16) != 0) {
                        this.menuIndex = lineSpacing;
                        if(this.menuIndex != 0) {
                            this.actionCode = 1;
                        } else {
                            this.nextState = this.prevState;
                        }

                        if(menuCode == 65589) {
                            if(this.mode == 0) {
                                this.nextState = 24;
                            } else {
                                this.nextState = 23;
                            }
                        }

                        if(menuCode == 65580) {
                            this.nextState = 3;
                        }

                        // This runs only when no redraw is pending. With menuCode 65575 reached
                        // from state 23 or 24, the screen leads into play and frees slots 16 and
                        // 0.
                        if(this.actionCode == 0) {
                            if(menuCode == 65575 && (this.prevState == 23 || this.prevState == 24)) {
                                this.nextState = 0;
                                freeSlot(16);
                                freeSlot(0);
                            }
                        }
                    }
                } else if(this.currentState == 22) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(3), null);
                        this.nextMenuCode = 0;
                        animTable[currentState] = 0;
                        acquireSlot(15);
                        acquireSlot(0);
                    }

                    this.menuIndex = 0;
                    this.phase = handleMenuInput(this.screenGraphics, getCoords(19), 0, getCoords(19).length);
                    // Resume keeps the level as it is. Restart passes cellIdx, hudX, hudY and
                    // hudWidth back to restartLevel.
                    if(this.phase == 0) {
                        activeItems = doorX;
                        this.nextState = 0;
                        setTextBuffers(null, getCharRow(0));
                    } else if(this.phase == 1) {
                        releaseResources();
                        restartLevel(this.cellIdx, this.hudX, this.hudY, this.hudWidth);
                        this.nextState = 0;
                    } else if(this.phase == 2) {
                        this.menuCode = 65592;
                        this.nextState = 15;
                        this.nextMenuCode = 3;
                    } else if(this.phase == 3) {
                        this.menuCode = 65593;
                        this.nextState = 15;
                        this.nextMenuCode = 27;
                    }
                } else if(this.currentState == 5) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(3), getCharRow(4));
                    }

                    int length = getCoords(9).length;
                    this.phase = handleMenuInput(this.screenGraphics, getCoords(9), 0, length);
                    if(this.phase == -1) {
                        this.errorCode = this.phase;
                        this.nextState = 3;
                    } else if(this.phase == 0) {
                        this.nextState = 17;
                    } else if(this.phase == 1) {
                        this.nextState = 20;
                    }
                } else if(this.currentState == 6) {
                    if(init == 1) {
                        setTextBuffers(getCharRow(3), getCharRow(4));
                    }

                    this.phase = handleMenuInput(this.screenGraphics, getCoords(4), 0, getCoords(4).length);
                    if(this.phase == -1) {
                        this.errorCode = this.phase;
                        this.nextState = 3;
                    } else if(this.phase == 0) {
                        this.menuCode = 65575;
                        this.nextState = 26;
                    } else if(this.phase == 1) {
                        this.menuCode = 65557;
                        this.nextState = 26;
                    } else if(this.phase == 2) {
                        this.menuCode = 65583;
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
                        this.animTable[18] = this.currentScene;
                    }

                    this.phase = handleMenuInput(this.screenGraphics, getCoords(20), 0, getCoords(20).length);
                    if(this.phase == -1) {
                        this.errorCode = this.phase;
                        this.nextState = 5;
                    } else if((this.phase & 128) == 0) {
                        this.currentScene = this.cursor;
                        this.nextState = 5;
                        saveGame(0);
                    }
                } else if(this.currentState != 16 && this.currentState != 19) {

                    if(this.currentState == 23) {
                        if(init == 1) {
                            saveGame(1);
                            setTextBuffers(getCharRow(3), getCharRow(4));
                            this.lastSel = -1;
                            this.cursor = this.animTable[this.currentState];
                            acquireSlot(16);
                            this.difficulty = this.columnCount;
                        }

                        // The label is rebuilt only when cursor changes; lastSel -1 on entry
                        // forces it once.
                        if(this.cursor != this.lastSel) {
                            stringTable[0] = toCharCodes(new StringBuffer().append(this.bonus + 1));
                            this.lastSel = this.cursor;
                        }

                        int iconY = (screenHeight - 16 >> 1) + 11;
                        drawSprite(screenWidth >> 1, iconY, 1048576 + this.count, this.screenGraphics, backGraphics);
                        drawSprite(screenWidth >> 1, iconY, 1048576 + this.count, this.screenGraphics, backGraphics);
                        this.drawState = -2;
                        // The title comes from the list at index count*3 + bonus; count 2 with
                        // bonus 1 reads entry 7. The same sum becomes cellIdx when fire is pressed
                        // below.
                        buildTitleImage(this.getCoords(5)[this.count * 3 + this.bonus + 0], 176, 0);
                        if((this.keyState & 128) != 0) {
                            nextState = 4;
                            freeSlot(16);
                        } else if((this.keyState & 16) != 0) {
                            // The first start shows the 65575 screen through state 26 and saves
                            // animState 1. Because prevState is then 23, state 26 goes on to play.
                            // Later starts go straight to state 0.
                            if(this.animState == 1) {
                                this.nextState = 0;
                                setTextBuffers(null, null);
                                freeSlot(16);
                                freeSlot(0);
                            } else {
                                this.animState = 1;
                                this.menuCode = 65575;
                                this.nextState = 26;
                                saveGame(1);
                            }

                            this.inputCount = 0;
                            this.inputLen = 0;
                            this.cellIdx = this.count * 3 + this.bonus;
                            this.hudWidth = this.count;
                            this.levelRow = this.hudWidth;
                        }
                    } else if(this.currentState == 24) {
                        if(init == 1) {
                            this.setTextBuffers(this.getCharRow(3), this.getCharRow(4));
                            this.lastSel = -1;
                            this.cursor = this.animTable[this.currentState];
                            this.acquireSlot(16);
                            this.difficulty = this.columnCount;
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

                        // With colCount 0, a row is locked while its group (cursor / 3) is above
                        // bestLevel and attempts is 0. For example, bestLevel 1 locks cursor 7,
                        // which is group 2. Once colCount is set, attempts becomes 1 instead,
                        // which also shows the last list entry.
                        if(this.colCount == 0) {
                            if(this.bestLevel < this.cursor / 3 && this.attempts == 0) {
                                locked = 1;
                                this.drawSprite(screenWidth >> 1, iconY, 1048580, this.screenGraphics, backGraphics);
                            }
                        }
                        else attempts = 1;
                        int length;
                        // With attempts 0, the last entry of the list is left out.
                        if (attempts == 1)
                            length = getCoords(5).length;
                        else
                            length = getCoords(5).length-1;
                        phase = handleMenuInput(this.screenGraphics, getCoords(5), 0, length);

                        if (phase == -1) {
                            nextState = 4;
                            freeSlot(16);
                        }
                        else if ((phase != 128) && locked == 0) {
                            inputCount = 0;
                            inputLen = 0;

                            if (animState == 1)
                            {
                                nextState = 0;
                                this.setTextBuffers(null,null);
                            }
                            else
                            {
                                animState = 1;
                                this.menuCode = 65575;
                                nextState = 26;
                                saveGame(1);
                            }

                            // cellIdx always takes the row. For rows 12 and up, hudWidth is fixed
                            // at 1.
                            if (cursor < 12) {
                                cellIdx = cursor;
                                hudWidth = cursor / 3;
                            } else {
                                cellIdx = cursor;
                                hudWidth = 1;
                            }

                            freeSlot(16);
                            freeSlot(0);
                        }
                    } else if (currentState == 25) {
                        if (init == 1) {
                            setTextBuffers(getCharRow(3), getCharRow(4));

                            cursor = animTable[currentState];
                            acquireSlot(21);
                            difficulty = cursor;
                        }

                        // The two choices sit at a quarter and three quarters of the width, 44 and
                        // 132 at 176. cursor must stay 0 or 1 to index this array.
                        int[] coord_x = {
                            (screenWidth>>1) - (screenWidth>>2), (screenWidth>>1) + (screenWidth>>2)
                        };
                        if(active != 2)
                        {
                            drawSprite(coord_x[0], (screenHeight-16) >> 1, 1376256, screenGraphics, backGraphics);
                            drawSprite(coord_x[1], (screenHeight-16) >> 1, 1376257, screenGraphics, backGraphics);
                            drawSprite((screenWidth>>1)-10, (screenHeight-16) >> 1, 983044, screenGraphics, backGraphics);
                            drawSprite((screenWidth>>1)+10, (screenHeight-16) >> 1, 983045, screenGraphics, backGraphics);
                            drawSprite(coord_x[cursor], (screenHeight-16) >> 1, 1376258 + cursor, screenGraphics, backGraphics);
                        }

                        difficulty = cursor;

                        phase = handleMenuInput(this.screenGraphics, getCoords(7), 0, getCoords(7).length);
                        if (phase == -1) {
                            nextState = 4;
                            freeSlot(21);
                        } else if (phase != 128) {
                            inputCount = 0;
                            inputLen = 0;
                            // Mode 0 goes on to level select (24) and mode 1 to code entry (10).
                            // Both keep the choice in columnCount and hudX.
                            if (mode == 0) {
                                columnCount = cursor;
                                nextState = 24;
                            } else {
                                columnCount = cursor;
                                nextState = 10;
                            }
                            setTextBuffers(null, null);

                            hudX = cursor;
                            freeSlot(21);
                        }

                    } else if (currentState == 10) {

                        if (init == 1) {
                            setTextBuffers(getCharRow(3), getCharRow(4));
                            codeBuf[0] = 'A';
                            codeBuf[1] = 'A';
                            codeBuf[2] = 'A';
                        }
                        this.menuIndex = 0;
                        this.drawState = -2;
                        buildTitleImage(65579, screenWidth - 0, screenHeight - 16 - 16);
                        char[] codeChars = toCharCodes(
                                new StringBuffer().append(codeBuf));
                        phase = handleTextInput(codeChars, 3);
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
                        if ((soundVolume & 2) == 2) {
                            for (int idx = 0; idx < this.bufLen; idx++) {
                                dialogText[idx] = inputText[idx];
                            }
                            // The underline starts where the centred text begins, plus the width
                            // of the chars before the edit position. With total 30 and prefix 10
                            // at width 176, x = 10 + 88 - 15 = 83. dialogText is scratch: its
                            // first bufLen chars are measured, then char 0 is overwritten to
                            // measure the current char alone.
                            int totalWidth = measureText(inputText, 3);
                            int prefixWidth = measureText(dialogText, this.bufLen);
                            dialogText[0] = inputText[this.bufLen];
                            int charWidth = measureText(dialogText, 1);
                            int underlineX = prefixWidth
                                    + ((screenWidth >> 1) - (totalWidth >> 1));
                            this.screenGraphics.setColor(16711680);
                            this.screenGraphics.fillRect(underlineX - 1, lineY + 8,
                                    charWidth + 2, 2);
                        }
                        if ((keyState & 128) != 0) {
                            nextState = 4;
                        } else if (phase == 1) {

                            for (int idx = 0; idx < 3; idx++) {
                                codeBuf[idx] = inputText[idx];
                            }
                            this.isFirstRun = 0;
                            saveGame(1);
                            nextState = 23;
                        }

                    } else if (currentState == 7) {
                        if (init == 1) {
                            this.setTextBuffers(null, getCharRow(4));
                            lastSel = -1;
                            this.cursor = this.animTable[this.currentState];
                            stringTable[1] = new char[3];
                            stringTable[2] = new char[3];
                            stringTable[3] = new char[3];
                        }
                        // This is rebuilt only when the cursor moves, and lastSel -1 on entry
                        // forces the first build. Each level owns 9 chars: three 3-char names,
                        // copied into stringTable[1..3].
                        if (this.cursor != this.lastSel) {
                            int offset;
                            // Cursor 0-11 reads grid at cursor*9. Cursor 12-15 reads gridB at
                            // (cursor-12)*9. Cursor 16 and up reads grid again at (cursor-4)*9, so
                            // cursor 16 shows offset 108, the same data as cursor 12 would in
                            // grid.
                            if (this.cursor < 12) {
                                offset = this.cursor * 3 * 3;
                                stringTable[0] = this
                                        .toCharCodes(new StringBuffer()
                                                .append(this.cursor % 3 + 1));
                                stringTable[1][0] = this.grid[0 + offset];
                                stringTable[1][1] = this.grid[1 + offset];
                                stringTable[1][2] = this.grid[2 + offset];
                                stringTable[2][0] = this.grid[3 + offset];
                                stringTable[2][1] = this.grid[4 + offset];
                                stringTable[2][2] = this.grid[5 + offset];
                                stringTable[3][0] = this.grid[6 + offset];
                                stringTable[3][1] = this.grid[7 + offset];
                                stringTable[3][2] = this.grid[8 + offset];
                            } else if (this.cursor >= 12 && this.cursor < 16) {
                                offset = (this.cursor - 12) * 3 * 3;
                                stringTable[0] = this
                                        .toCharCodes(new StringBuffer().append(""));
                                stringTable[1][0] = this.gridB[0 + offset];
                                stringTable[1][1] = this.gridB[1 + offset];
                                stringTable[1][2] = this.gridB[2 + offset];
                                stringTable[2][0] = this.gridB[3 + offset];
                                stringTable[2][1] = this.gridB[4 + offset];
                                stringTable[2][2] = this.gridB[5 + offset];
                                stringTable[3][0] = this.gridB[6 + offset];
                                stringTable[3][1] = this.gridB[7 + offset];
                                stringTable[3][2] = this.gridB[8 + offset];
                            } else {
                                offset = (this.cursor - 4) * 3 * 3;
                                stringTable[0] = this
                                        .toCharCodes(new StringBuffer().append(""));
                                stringTable[1][0] = this.grid[0 + offset];
                                stringTable[1][1] = this.grid[1 + offset];
                                stringTable[1][2] = this.grid[2 + offset];
                                stringTable[2][0] = this.grid[3 + offset];
                                stringTable[2][1] = this.grid[4 + offset];
                                stringTable[2][2] = this.grid[5 + offset];
                                stringTable[3][0] = this.grid[6 + offset];
                                stringTable[3][1] = this.grid[7 + offset];
                                stringTable[3][2] = this.grid[8 + offset];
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
                        // colorsB[1 + 39 - 36] = colorsB[4]. Cursor 16, row 0 reads bestTimes[36].
                        for (int row = 0; row < 3; row++) {
                            if (this.cursor < 12) {
                                this.drawTime(screenWidth - 15, top + 1 + 16 * row,
                                        this.bestTimes[row + this.cursor * 3]);
                            } else if (this.cursor >= 12 && this.cursor < 16) {
                                this.drawTime(screenWidth - 15, top + 1 + 16 * row,
                                        this.colorsB[row + (this.cursor * 3 - 36)]);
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

                        if (attempts == 1)
                            length = getCoords(6).length;
                        else
                            length = getCoords(6).length-1;
                        this.phase = handleMenuInput(this.screenGraphics, getCoords(6), 0, length);

                        if ((keyState & 0x80) != 0) {
                            this.nextState = this.prevState;
                        }

                    } else if (currentState == 8) {
                        if (init == 1) {
                            this.setTextBuffers(this.getCharRow(3), null);
                        }
                        drawState = -2;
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
                        drawText(codeBuf, (screenWidth>>3)+6, lineY + 8, 1 | 0x20, 0);
                        drawTime(screenWidth-15, lineY - 8 + 2, this.colorsB[this.levelRow * 3 + this.moveDirX]);

                        if((this.keyState & 16) != 0) {
                            for(int idx = 0; idx < 3; idx++) {
                                // This stores the name in gridB at levelRow*9 + moveDirX*3.
                                // levelRow 2 with moveDirX 1 writes indices 21-23.
                                this.gridB[this.levelRow * 3 * 3 + 3 * this.moveDirX + idx] = this.codeBuf[idx];
                            }

                            // The screen advances only when bonus is above 2. bonus wraps to 0 and
                            // count moves on. Reaching count 4 goes to state 14 with bonus 2;
                            // otherwise it goes to state 9. With bonus 2 or less, the state stays
                            // 8.
                            if(this.bonus > 2) {
                                this.bonus = 0;
                                this.count = this.count + 1;
                                if(this.count == 4) {
                                    this.nextState = 14;
                                    this.bonus = 2;
                                } else {
                                    this.nextState = 9;
                                }
                            }
                        }
                    } else if (currentState == 11) {
                        if (init == 1) {
                            this.setTextBuffers(getCharRow(3), null);
                            codeBuf[0] = 'A';
                            codeBuf[1] = 'A';
                            codeBuf[2] = 'A';
                        }

                        drawState = -2;
                        pageIndex = 0;
                        this.menuIndex = 0;
                        buildTitleImage(65579, screenWidth - 0, screenHeight - 16 - 16);

                        char[] codeChars = toCharCodes(new StringBuffer().append(codeBuf));
                        phase = handleTextInput(codeChars, 3);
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

                        drawTime(screenWidth-15, lineY +2, this.enemyState[cellIdx % 3]);

                        drawText(inputText,  (screenWidth>>3)+6, lineY + 16, 1 | 0x20, 0);
                        // 闪烁显示当前输入字符下方的光标
                        if((soundVolume & 2) == 2) {
                            // Font.getFont(0, 0, 0) is the system face, plain style, medium size.
                            // It is set on screenGraphics before the widths below are measured.
                            smallFont = Font.getFont(0, 0, 0);
                            this.screenGraphics.setFont(smallFont);

                            for(int idx = 0; idx < bufLen; ++idx) {
                                this.dialogText[idx] = this.inputText[idx];
                            }

                            int totalWidth = this.measureText(this.inputText, 3);
                            int prefixWidth = this.measureText(this.dialogText, this.bufLen);
                            this.dialogText[0] = this.inputText[this.bufLen];
                            int charWidth = this.measureText(this.dialogText, 1);
                            // This uses the same measure as state 10, but centred on screenWidth/8
                            // + 6, which is 28 at width 176.
                            int underlineX = prefixWidth + ((screenWidth >> 3) + 6 - (totalWidth >> 1));
                            this.screenGraphics.setColor(16711680);
                            this.screenGraphics.fillRect(underlineX - 1, lineY + 16, charWidth + 2, 2);
                        }
                        if (phase == 1) {
                            // This records the time and name for slot moveDirX of level cellIdx.
                            // cellIdx 4 with moveDirX 2 writes bestTimes[14] and grid[42..44].
                            this.bestTimes[cellIdx * 3 + moveDirX] = enemyState[cellIdx % 3];
                            for (int idx = 0; idx < 3; idx++) {
                                this.grid[cellIdx * 3 * 3 + 3
                                        * moveDirX + idx] = this.inputText[idx];
                            }
                            saveGame(1);
                            nextState = 24;
                        }

                    } else if (currentState == 9) {
                        if (init == 1) {
                            this.setTextBuffers(this.getCharRow(3), null);
                            // flag ends up 1 on both branches, so the 65576 title is shown after
                            // init here.
                            if (this.bestLevel < this.count) {
                                this.bestLevel = this.count;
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
                        if ((this.keyState & 16) != 0) {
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
                        drawState = -2;
                        drawSprite(screenWidth >> 1, baseY- 84, 1310720, this.screenGraphics,backGraphics);
                        buildTitleImage(65577, screenWidth - 0, screenHeight - 16 - 16);
                        // This acts only when count is 4, and count is lowered to 3 first. The
                        // first time (attempts 0), it goes via the 65580 screen, which state 26
                        // sends to the main menu, and saves attempts 1. Later times go to state 2
                        // with bonus 2.
                        if((this.keyState & 16) != 0 && this.count == 4) {
                            freeSlot(20);
                            this.count = 3;
                            if(this.attempts == 0) {
                                this.menuCode = 65580;
                                this.nextState = 26;
                                this.attempts = 1;
                                saveGame(1);
                            } else {
                                this.bonus = 2;
                                this.nextState = 2;
                                saveGame(1);
                            }
                        }

                    }

                } else {
                    // This is the shared handler for states 16, 19 and any state not matched
                    // above, using a one-row list from getCoords(menuCode). menuCode 13 waits for
                    // phase 1 and goes to 26. Others leave on back: to the main menu from 19, to
                    // prevState otherwise.
                    if (init == 1) {
                        if (menuCode == 13) {
                            setTextBuffers(getCharRow(3), null);
                        } else {
                            setTextBuffers(null, getCharRow(4));
                        }
                        this.animTable[currentState] = -1;
                    }
                    if (menuCode == 12) {
                        stringTable[0] = toCharCodes(new StringBuffer().append("1.2.3"));
                    }
                    phase = handleMenuInput(this.screenGraphics, getCoords(menuCode), 0, 1);

                    if (menuCode == 13) {
                        if (phase == 1) {
                            nextState = 26;
                        }
                    } else if (phase == -1) {
                        errorCode = phase;
                        if (currentState == 19) {
                            nextState = 3;
                        } else {
                            nextState = this.prevState;
                        }
                    }
                }
            } else {
                if (this.soundVolume == 0 && this.active == 0) {
                    this.setTextBuffers(this.getCharRow(5), this.getCharRow(6));
                }
                this.phase = this.handleMenuInput(this.screenGraphics, this.getCoords(20), 0, this.getCoords(20).length);
                // 144 is 128 | 16. Back stores currentScene 0 and fire stores 1. State 20 returns
                // to options, and state 21 continues to state 2.
                if ((keyState & 144) != 0) {
                    if ((keyState & 128) != 0) {
                        this.currentScene = 0;
                    } else {
                        this.currentScene = 1;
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

            if (this.currentState != 17 && backImage != null) {

                // scrollX cycles 0 to 18 inclusive, matching the 18-pixel strip tiles. The loops
                // run to screenWidth + 18 so tiles shifted by up to 18 pixels still cover both
                // edges. The top strip moves right and the bottom strip moves left.
                if (scrollX < 18) {
                    scrollX++;
                } else {
                    scrollX = 0;
                }
                for (int stripX = 0; stripX < screenWidth + 18; stripX += 18) {
                    drawSprite(stripX + scrollX, baseY, 983040, screenGraphics, backGraphics);
                    drawSprite(stripX - scrollX, baseY + maxHitPoints, 983041,screenGraphics, backGraphics);
                }
            }

            // This commits a pending change. soundVolume is set to -1 so the increment below
            // leaves it at 0. With active also 0, the next frame becomes the new state's init
            // frame.
            if (active == 2) {
                prevState = currentState;
                currentState = nextState;
                soundVolume = -1;
                active = 0;
                layerCount = 0;
                backImage = null;
                drawState = -1;
            }

            soundVolume++;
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
                soundVolume = 0;
                initDone = 1;
                resetInput();
            } else {
                // Leaving a state takes two steps. The first frame with a new nextState saves the
                // cursor and sets active to 2. The real switch happens at the end of the next
                // frame, so every state gets exactly one frame with input cleared before it is
                // replaced.
                if (nextState != currentState) {
                    // This stores the row for each state. States 7, 23, 24 and 25 read it back
                    // into cursor on entry, so returning to them reopens the same row.
                    animTable[currentState] = cursor;
                    if (active != 2) {
                        active = 2;
                        soundVolume = 0;
                    }
                } else if (cursor != lastY) {
                    lastY = cursor;
                    actionCode = 1;
                }
            }
        }
    }
