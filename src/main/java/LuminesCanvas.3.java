import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class LuminesCanvas extends FullCanvas implements Runnable
{
	public static boolean running = true;
	public static boolean paused = false;
	public static long elapsedTime = 0L;
	private static long accumulatedTime;
	public static long frameDelta;
	static String statusText;
	public static Graphics graphics;
	public static int screenState = 0;
	private static int menuCursor;
	public static int tick;
	private static int blockCount;
	private static int cellSize;
	private static int currentTheme;
	private static short[] bonusTable;
	private static byte[] byteBuffer;
	private static short[] lengths = new short[66];
	private static byte[][] levelData = new byte[62][];
	public static SpriteSheet[] sprites;
	public static int animIndex;
	public static int itemLimit;
	private static int hiscoreSlot;
	private static boolean needsRedraw = true;
	private static byte[] settings;
	private static Piece inputState = new Piece();
	private static int animPhase = 0;
	private static int prevState;
	private static int[] cursorPositions = new int[11];
	public static int gameMode;
	private static int phase;
	private static int cursorCol;
	private static int actionFlag;
	private static boolean dropEnabled;
	private static boolean gameOver2;
	private static boolean alertPending;
	private static long animTime;
	private static long checkpointTime;
	private static long bestScore2;
	public static int cameraY;
	private static int boardX;
	private static int boardY;
	private static int bestRun;
	private static int baseOffset;
	private static int score;
	private static int bonusCount;
	private static boolean animating;
	private static int speedIndex = 105;
	private static int animTickC = 0;
	private static int keyRepeat = 0;
	private static boolean animating2;
	private static String[] strings;
	private static boolean boardChanged;
	private static boolean busy;
	private static boolean fireHeld;
	private static boolean canMove;
	private static boolean flagThree;
	private static boolean flagFour;
	private static String codeText;
	public static int cursorX2;
	private static int blinkTimer;
	private static int comboCount;
	public static Piece mainBoard = new Piece();
	private static Piece confirmCommand = new Piece();
	private static Block[] blockPool;
	private static int hitCount = 0;
	private static int keyHeld = 0;
	private static int chainLength;
	private static int centerCount;
	private static int flashCounter = 0;
	private static int lastCol;
	private static int animFrame;
	private static int lastRow;
	private static int[] columnHeights = new int[36];
	private static long distanceA;
	private static long distanceB;
	private static long distanceStep;
	private static boolean flagLocked;

	private static void updateDialog()
	{
		// Setup runs only on the first tick of this screen. Modes 1 and 2 keep animTime and
		// checkpointTime.
		if(tick == 1)
		{
			if(gameMode != 1 && gameMode != 2)
			{
				animTime = 0L;
				checkpointTime = 0L;
			}
			requestReset();
			setStepInterval(144, accumulatedTime);
			sprites[38].resetCounters();
			sprites[37].resetCounters();
			if (gameMode == 4) {
				sprites[21].resetCounters();
			} else {
				sprites[11 + animIndex].resetCounters();
			}
		}
		updateTimer(false);
		// The previous cameraY drives this frame's animation, and cameraY is cleared for the next
		// one.
		int prevCameraY = cameraY;
		cameraY = 0;
		boolean handled = false;
		// Below mode 4 handled stays false, so the screen leaves for screen 4 at once. Otherwise
		// it leaves once animation 1 of sprite 38 returns false.
		if(gameMode >= 4)
		{
			renderFrame();
			sprites[38].tryAnimate(0, prevCameraY, 175, 201, false);
            if(gameMode == 5)
			{
				sprites[38].tryAnimate(2, prevCameraY, 175, 201, true);
				graphics.setColor(15728640);
				graphics.fillRect(56, 278, 80, 40);
				graphics.setColor(29424);
				graphics.fillRect(216, 278, 80, 40);
				graphics.setColor(0);
				graphics.drawRect(56, 278, 80, 40);
				graphics.drawRect(216, 278, 80, 40);
				drawMultiline(codeText, 0, 295, -78);
				drawStringIndex(101, 0, 295, 82);
			}
			handled = sprites[38].tryAnimate(1, prevCameraY, 175, 201, false);
        }
		if(!handled)
		{
			animating2 = false;
            if(actionFlag > 0)
			{
				actionFlag = 0;
				resumeGame();
            } else
			if(gameMode != 1 && gameMode != 2)
			{
				bestScore2 = accumulatedTime;
				animTime = 0L;
				checkpointTime = 0L;
            }
            resetRound();
            setScreen(4);
        }
		if(isJustPressed(131072))
		{
			startIfNeeded();
			// The current phase and screen are saved so screen 5 can return to them.
			prevState = animPhase;
			animPhase = 3;
			cursorPositions[animPhase] = 0;
            menuCursor = screenState;
			setScreen(5);
        }
    }

    private static void renderMenu()
	{
        updateTimer(false);
		int hasNoEntry = 0;
        int sectionIndex;
        switch(gameMode)
		{
        case 5: // '\005'
            sectionIndex = 20;
            break;

        case 6: // '\006'
            sectionIndex = 21;
            if(actionFlag > 0)
			{
                actionFlag = 0;
                resumeGame();
            }
            break;

        default:
            sectionIndex = cursorX2;
            break;
        }
        if(alertPending && (gameMode == 0 || gameMode == 5 && itemLimit >= 0))
		{
            if(actionFlag > 0)
			{
                actionFlag = 0;
                resumeGame();
            }
            // Skips to the first slot whose entry is negative, stopping at slot 3.
            while(lengths[hiscoreSlot + sectionIndex * 3] >= 0 && hiscoreSlot < 3)
			{
                hiscoreSlot++;
            }
        }
        // spare is 1 once all three slots are used or the current entry is negative. It selects
        // the short header layout: the band ends at 138 and the body starts at 136, instead of 160
        // and 158.
        int spare = hiscoreSlot == 3 || lengths[hiscoreSlot + sectionIndex * 3] < 0 ? 1 : 0;
        graphics.setClip(0, 0, 352, 416);
		graphics.setColor(6908265);
		graphics.fillRect(0, 64, 352, spare != 0 ? 74 : 96);
        graphics.setColor(0xb0b0b0);
		graphics.fillRect(0, spare != 0 ? 136 : 158, 352, spare != 0 ? 204 : 182);
        if(gameMode == 0 && spare != 0)
		{
            sprites[39].swapToFront(1);
			drawStringIndex(134, 0, 160, 0);
			sprites[39].swapToFront(0);
			sprites[40].playNext(24, 0, 175, 201, false);
            drawMultiline(strings[135], 0, 112, 0);
            int levelValue = getLevelValue(3);
			int digitX = 223;
            // The x position depends on the digit count. Values up to 99 start at 207, 100 to 199
            // at 218, and larger values at 223.
            if(levelValue <= 99)
			{
                digitX = 207;
            } else
            if(levelValue < 200)
			{
                digitX = 218;
            }
			drawDigitsWith(levelValue, digitX, 102, 32, 14, sprites[40]);
            for(int slot = 0; slot < 4; slot++)
			{
				sprites[36].tryAnimate(23 - slot, 1, 104, 192 + slot * 38, true);
				if(slot == 3)
				{
					sprites[22].playNext(37, 0, 220, 200 + slot * 38, false);
				} else
				{
					int timeValue;
					drawTime(timeValue = getLevelValue(16 + slot), 220, 200 + slot * 38, 7);
                }
            }

        } else
		{
			graphics.translate(0, 0);
			updateStage();
			graphics.translate(0, 0);
			SpriteSheet.resetClip();
            if(gameMode == 6 && (settings[45] & 0xf0) >> 4 == 1)
			{
                drawCaption(0, 1, strings[28], -1, -1);
            }
        }
		SpriteSheet.setClipBounds(0, 0, 352, 416);
		drawBanner(100, 0);
		graphics.setColor(0xffffff);
		graphics.drawRect(0, 64, 351, 276);
		graphics.drawLine(0, spare != 0 ? 136 : 158, 352, spare != 0 ? 136 : 158);
        if(gameMode == 5)
		{
            drawProgressBar2();
        }
        if(spare == 0)
		{
			sprites[39].swapToFront(0);
			drawStringIndex(lengths[hiscoreSlot + sectionIndex * 3], 0, 82, 0);
			sprites[40].playNext(10, 0, 175, 20, false);
        } else
		{
			drawStatusRow(20);
        }
        if(gameMode == 0 && cursorX2 == 0 && hiscoreSlot == 2)
		{
            drawProgressBar();
        }
        if(gameMode == 5)
		{
			SpriteSheet.setClipBounds(0, 158, 352, 392);
			sprites[24].playNext(3, 0, 16 + blinkTimer * 20, 194, false);
			SpriteSheet.resetClip();
        }
        if(gameMode == 6 && (settings[45] & 0xf0) >> 4 == 1)
		{
            drawCaption(0, 1, strings[28], -1, -1);
        }
		SpriteSheet.resetClip();
		sprites[39].swapToFront(0);

        drawOutlinedText(gameMode == 0 && hiscoreSlot > 0 && !alertPending ? 12 : -1, spare == 0 && gameMode == 0 ? 13 : 10, 404);
        if(isJustPressed(196640))
		{
            if(spare == 0 && gameMode == 0)
			{
                // Moving to the next slot sets needsRedraw so updateStage reloads that slot's
                // script.
                hiscoreSlot++;
                needsRedraw = true;
            } else
			{
				restoreCheckpoint();
				setupBoard();
				loadDifficulty();
                needsRedraw = true;
                // needsRedraw is already set, so updateStage rebuilds settings before reading it
                // again.
                settings = null;
                if(gameMode == 5)
				{
                    blinkTimer = 8;
					mainBoard.setBounds(0, blinkTimer);
					confirmCommand.setBounds(blinkTimer, 16);
                }
                comboCount = 0;
                chainLength = 0;
                centerCount = 0;
				if(!alertPending)
				{
					flagThree = false;
                }
                hitCount = 0;
                keyHeld = 0;
                if(gameMode == 6)
				{
                    busy = false;
                }
                setScreen(11);
            }
        } else
		if(isJustPressed(262144) && hiscoreSlot > 0)
		{
			hiscoreSlot--;
			needsRedraw = true;
            return;
        }
    }

    private static void updateStage()
	{
        try
		{
            int cmdIndex;
            int colPos;
			int rowPos;
            if(needsRedraw)
			{
                int dataIndex;
                if(gameMode == 0)
				{
                    // The entry is chosen as three per column in mode 0 (cursorX2 2, slot 1 gives
                    // 7). Mode 6 uses entry 61, and other modes use 60 plus the slot.
                    dataIndex = cursorX2 * 3 + hiscoreSlot;
				} else
				if(gameMode == 6)
				{
                    dataIndex = 61;
                    busy = false;
				} else
				{
                    dataIndex = 60 + hiscoreSlot;
                }
				// The script is copied because its countdown bytes are changed in place. levelData
				// must stay untouched so a reload starts from the original counts.
				settings = new byte[levelData[dataIndex].length];
				System.arraycopy(levelData[dataIndex], 0, settings, 0, settings.length);
                for(int blockIndex = 0; blockIndex < 160; blockIndex++)
				{
					blockPool[blockIndex].reset();
				}
				inputState.setBounds(0, 16);
				needsRedraw = false;
				canMove = false;
				flagLocked = false;
				fireHeld = false;
				boardX = getLevelValue(3);
				// score, bonusCount and baseOffset all start 10 below level value 3. A cmd 2 entry
				// resets score to baseOffset.
				score = getLevelValue(3) - 10;
				bonusCount = score;
				animating = false;
				baseOffset = score;
                if(gameMode == 5)
				{
                    blinkTimer = 8;
                }
				resetTiming();
				sprites[40].resetCounters();
                for(int blockIndex2 = 0; blockIndex2 < 36; blockIndex2++)
				{
					columnHeights[blockIndex2] = -1;
                }
                lastRow = 3;
				animFrame = 0;
				flashCounter = 2;
				lastCol = 1;
				loadDifficulty();
				sprites[35].resetCounters();
            }
			// An empty script skips both the board update and painting.
			if(settings.length == 0) return;

            // The stage script is a list of 5-byte entries; the high nibble of the first byte is the entry type.
            int dataLength = settings.length;
            int pos = 0;
            int cmd;
            do
			{
				if(pos >= dataLength)
					break;

                // A type 1 entry with a positive count is a pure wait. Byte 4 counts down by
                // cameraY, is clamped at 0, and blocks the entries after it. When the last entry
                // reaches 0, needsRedraw makes the next pass reload and replay the whole script.
                if((cmd = (settings[pos] & 0xf0) >> 4) == 1 && settings[pos + 4] > 0)
				{
                    // On column 0, slot 2 the wait only runs while not animating and bonusCount is
                    // at least score. Elsewhere it always runs.
                    if(cursorX2 == 0 && hiscoreSlot == 2)
					{
                        if(!animating && bonusCount >= score)
						{
							settings[pos + 4] -= cameraY;
                        }
                    } else
					{
                        settings[pos + 4] -= cameraY;
				}
				if(settings[pos+4] < 0)
				{
					settings[pos+4] = 0;
				}
                if(pos == dataLength - 5 && settings[pos + 4] == 0)
				{
                        needsRedraw = true;
                    }
                    break;
                }
                if(cmd == 0 || cmd >= 3)
				{
					cmdIndex = settings[pos] & 0xf;
					colPos = (settings[pos + 3] & 0xf0) >> 4;
                    rowPos = settings[pos + 3] & 0xf;
                    // Bytes 1 and 2 hold four 4-bit block types, high nibble first. For example,
                    // 0x3A gives types 3 and 10.
                    for(int j = 0; j < 4; j++)
					{
						inputState.blocks[j].flags = 0;
                        int byteIdx = j / 2 + 1;
                        if(j % 2 == 0)
						{
							inputState.blocks[j].setType((settings[pos + byteIdx] & 0xf0) >> 4);
                        } else
						{
							inputState.blocks[j].setType(settings[pos + byteIdx] & 0xf);
                        }
                        if(j == 4)
						{
							inputState.blocks[j].reset();
                        }
                    }
                    inputState.setPosition(colPos, rowPos);
                    if(cmdIndex <= 6)
					{
						setCellPattern(cmdIndex, inputState.blocks, 0);
                    }
                    // The high nibble of byte 4 picks the action. E0 and D0 only rotate and leave
                    // the entry active. C0 is the special type 9 block. F0 draws every pass and
                    // never retires.
                    if((settings[pos + 4] & 0xf0) == 224)
					{
						inputState.rotate(false);
                    } else
					if((settings[pos + 4] & 0xf0) == 208)
					{
						inputState.rotate(true);
                    } else
					if((settings[pos + 4] & 0xf0) == 192)
					{
						inputState.blocks[0].flags |= 0x8000;
						inputState.blocks[0].type = 9;
						// A low nibble of 15 makes the block fall one row per pass until row 7 or
						// lower, where it clears its row. Any other value is a countdown.
						if((settings[pos + 4] & 0xf) == 15)
						{
							if(inputState.row >= 7)
							{
								clearRow(inputState.column, inputState.row, false);
								settings[pos] = 16;
								settings[pos + 4] = 0;
                            } else
							{
								inputState.tryMove(0, 1);
								settings[pos+3]++;
                            }
                        } else
						if((settings[pos + 4] & 0xf) <= cameraY)
						{
							settings[pos] = 16;
							settings[pos + 4] = 0;
                        } else
						{
							settings[pos + 4] -= cameraY;
                        }
						inputState.drawAt(sprites[35], 0);
                            break;
                    } else
                    if((settings[pos + 4] & 0xf0) == 240)
					{
						inputState.drawAt(sprites[35], 0);
                    } else
					{
                        if((settings[pos + 4] & 0xf) > 0)
						{
                            if((settings[pos + 4] & 0xf) <= cameraY)
							{
								// Only the countdown nibble is cleared, so the piece still shows
								// this frame. On the next pass it locks, unless the high nibble is
								// B0, which retires it without locking.
								settings[pos + 4] &= 0xfffffff0;
                            } else
							{
								settings[pos + 4] -= cameraY;
                            }
                            if(cmd >= 3)
							{
                                int spriteIndex;
                                // cmd 3 to 6 map to tiles 23 to 26. With flagFour, cmd 6 uses tile
                                // 28 instead.
                                if((spriteIndex = 23 + cmd - 3) == 26 && flagFour)
								{
                                    if(cmdIndex == 7)
									{
										inputState.rotate(false);
										inputState.rotate(false);
                                    }
                                    spriteIndex = 28;
                                }
								// Cells are 20 pixels on a grid starting at (16, 138). Column 5,
								// row 2 lands at (116, 178).
								sprites[34].tryAnimate(spriteIndex, 1, 16 + colPos * 20, 138 + rowPos * 20, true);
                            }
                            inputState.drawAt(sprites[35], 0);
                            if(cmd >= 3 && cmdIndex == 7 && flagFour)
							{
								inputState.rotate(false);
								inputState.rotate(false);
                            }
                            break;
                        }
                        if((settings[pos + 4] & 0xf0) != 176)
						{
							inputState.lock();
							boardChanged = true;
                        }
                            settings[pos] = 16;
                            settings[pos + 4] = 0;
                    }
                } else
				if(cmd == 2)
				{
                    if(!flagLocked)
					{
                        canMove = true;
						resumeGame();
                        int amount = (settings[pos + 3] & 0xf0) >> 4;
						setStepInterval(200, accumulatedTime);
						// amount is in sixteenths of distanceStep. For example, amount 8 takes
						// half a step off both distances.
						distanceA -= (distanceStep * amount) / 16L;
						distanceB -= (distanceStep * amount) / 16L;
                        score = baseOffset;
                    }
                    // This countdown uses the whole byte (0 to 255), unlike the 4-bit counts of
                    // other entries.
                    if((settings[pos + 4] & 0xff) <= cameraY)
					{
                        settings[pos + 4] = 0;
						canMove = false;
						flagLocked = false;
                        settings[pos] = 16;
                    } else
					{
                        settings[pos + 4] -= cameraY;
                    }
                    break;
                }
                pos += 5;
            } while(true);
            // Byte 45 is the type of the tenth entry. In mode 6, a type 1 entry there stops the
            // board from updating, and it also shows the caption in renderMenu.
            if(gameMode != 6 || (settings[45] & 0xf0) >> 4 != 1)
			{
                updateBoard();
            }
            paintGame(graphics);
        }
        catch(Exception ex)
		{
            Exception err = ex;
            ex.printStackTrace();
        }
    }


	private static void drawBanner(int offset, int mode)
	{
        int unusedOffset = 0;
		int shift = 0;
		if (offset < 0)
		{
			if (offset > -20) {
				// shift slides both bars off screen as offset nears 0 from either side. Offsets 10
				// and -10 give 37, 0 gives 74, and 20 or more in size gives 0. At 74 the 68-pixel
				// top bar and the bottom bar, which then starts at 420, are both out of the
				// 416-pixel screen.
				shift = (20 + offset) * 74 / 20;
			}
		} else if (offset < 20) {
			shift = (20 - offset) * 74 / 20;
		}
		graphics.setClip(0, 0, 352, 416);
		graphics.setColor(0x3C3C3C);
		graphics.fillRect(0, 0 - shift, 352, 64);
		graphics.fillRect(0, 346 + shift, 352, 70);
		graphics.setColor(0);
		graphics.fillRect(0, 64 - shift, 352, 4);
		graphics.fillRect(0, 346 + shift - 4, 352, 4);
			if(mode == 1)
			{
			sprites[40].tryAnimate(0, 1, 175, 201, false);
        } else
		if(mode == 2)
		{
			drawDigitsWith(getLevelValue(3), 119, 200, 32, 14, sprites[40]);
			sprites[40].playNext(13, -1, 175, 201, false);
			drawStatusRow(30 - shift);
        }
    }

}
