import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class LuminesCanvas extends FullCanvas implements Runnable {

    public static boolean running = true;
    public static boolean paused = false;

    public static long elapsedTime = 0L;
    private static long accumulatedTime;

    // tick
    public static long tickCount;

    static boolean hasSave;

    static String statusText;

    public static Graphics graphics;

	public static int screenState = 0;              // screen ID
    private static int menuCursor;

	// ticking
	public static int tick;

	private static int tempoIndex;

	private static short[] boardData;

	private static short[] blockShapes;

	private static short[] heights;

	private static short[] stageMap;

	private static short[] colData;

	private static short[] altData;

	private static short[][] backgroundColors;

	private static byte[] byteBuffer;

	private static byte[][] pieceBytes;

	public static SpriteSheet[] sprites;

	private static boolean actionReady;

	public static int animIndex;

	public static int levelBase;

	public static int comboCount3;

	public static int currentLevel;

	public static int itemLimit;
	public static int cursorColumn;
	private static int hiscoreSlot;

    private static byte[] settings;

	private static int animPhase = 0;
	private static int prevState;

    private static int[] cursorPositions = new int[11];

    public static int gameMode;
    private static int difficulty;

    private static boolean gameOver2;

    private static int difficulty2 = 2;

    private static long animTime;
    private static long checkpointTime;

    public static int cameraY;

    private static int timeValue;
    private static int resultTime;

    private static int bestRun;
    private static int bonusValue;

    private static int animStep;

    private static int coinValue;

    private static boolean cleared = false;

    private static int bonusCount;

    private static int animCounter;

    private static int speedIndex = 105;

    private static int cursorIndex;

    private static int animTickA = 0;
    private static int animTickB = 0;
    private static int animTickC = 0;
    private static int animTickD = 0;

    private static int keyRepeat = 0;

    private static boolean animating2;

    private static String[] strings;

    private static boolean boardChanged;

    private static boolean clearPending;
    private static boolean busy;

    private static boolean confirmedExit;

    private static boolean fireHeld;

    // flags
    private static boolean canMove;

    private static boolean flagThree;
    private static boolean flagFour;

    private static int bestScore;
    private static int bestLines;
    public static int stageNumber;
    private static int flashTimer;

    private static int totalLines;

    private static int blinkTimer;

    private static int comboBonus;
    private static int roundBonus;
    private static int newBest;

    private static int sweepCount;
    private static int fadeStep;
    private static int comboCount;
    private static boolean autoPlay;

    private static int cooldown;

    private static int demoStep;
    private static int demoIndex;

    public static Piece mainBoard = new Piece();

	private static Piece confirmCommand = new Piece();
	private static Block[]    activeBlocks = new Block[12];
	private static Block[]    nextCells           = new Block[4];
	private static Block emptyTile         = new Block(11);
	private static Block[]    blockPool;

	private static int comboCount2;
    private static int animStep2;
    public static int nextPiece;

    private static int pointValue;
    private static int bonusStep;
    private static int messageValueA;
    private static int messageValueB;

    private static int baseUnit;

    private static int messageTimerB = 0;
    private static int messageTimerA = 0;

    private static int chainLength;
    private static int centerCount;

    static int colorSet = 0; // shape/color index
    private static int animFrame;

    private static boolean active;

    private static int dropTimer;
    private static int moveTimer;
    private static int blinkTimer2;

    private static int bufferMark;
    private static int bufferTail;

    private static boolean flagLocked;

    /**
     * Scans all 160 cells (16 columns by 10 rows). Returns 10 when every cell is type 10, the one
     * shared type when only one other type appears, and 11 for a mix.
     */
    private static int gridColor() {
		int c = 10;
		for (int j = 159; j >= 0; j--) {
			int type = blockPool[j].type;
			if (type != 10) {
				if (c == 10) {
					c = type;
				} else if (c != type) {
					// more than one colour on the board
					return 11;
				}
			}
		}
		return c;
	}

    private static void handleInput() {
		// The pause check comes before the active test, so it works even while input is otherwise
		// blocked. The current animPhase is saved so it can be restored.
		if (isJustPressed(0x00020000)) {
			suspendGame();
            prevState = animPhase;
            animPhase = 3;
            cursorPositions[animPhase] = 0;
            menuCursor = screenState;
            setScreen(5);
		}
		// While active, moves are accepted only in mode 5.
		if (active && gameMode != 5) return;
		if (isHeld(0x8100)) {
			addScore(mainBoard.pressCount(isJustPressed(0x8100)));
		} else if (isHeld(0x00001092)) { // l
			// The first tick uses the single-step move, the second does nothing, the third moves
			// one column, and each later tick moves two.
			keyRepeat++;
			if (isJustPressed(0x00001092)) {
				mainBoard.moveLeft();
			} else if (keyRepeat == 3) {
				mainBoard.move(-1, 0);
			} else if (keyRepeat > 3) {
				mainBoard.move(-2, 0);
			}
		} else if (isHeld(0x00002248)) { // r
			keyRepeat++;
			if (isJustPressed(0x00002248)) {
				mainBoard.moveRight();
			} else if (keyRepeat == 3) {
				mainBoard.move(1, 0);
			} else if (keyRepeat > 3) {
				mainBoard.move(2, 0);
			}
		} else if (isJustPressed(0x00010020)) { // top

			Block block = mainBoard.blocks[0];
			// No rotation while bit 0x8000 of the first block is set. flagFour swaps the direction
			// of both rotate keys.
			if ((block.flags & 0x8000) == 0) {
				mainBoard.rotate(!flagFour);
				// The column range must be refreshed after each rotation, as it is after a spawn.
				mainBoard.computeColumnRange();
			}
		} else if (isJustPressed(0x00004004)) { // bottom

			Block block = mainBoard.blocks[0];
			if ((block.flags & 0x8000) == 0) {
				mainBoard.rotate(flagFour);
				mainBoard.computeColumnRange();
			}

		}
	}

    private static void loadDifficulty() {
    	difficulty2 = getLevelValue(5);
	}

    private static void updateStage2() {

    	stageNumber++;

        cursorColumn++;
        // Modes 1, 2 and 3 carry their coin and bonus counters into the next stage; all other
        // modes reset them.
        if (gameMode == 1 || gameMode == 3 || gameMode == 2) {

		} else {
			coinValue = 0;
            bonusValue = 0;
            bonusCount = 0;
		}
        if (gameMode == 5) {
            final int i = stageNumber;
            // Stages past 5 reuse stage 5's entries. For any stage of 5 or more, entries 28 and 27
            // are the drop speed and 29 is the threshold.
            final int stageIndex = ((i < 6) ? i : 5);
            confirmCommand.setDropSpeed(stageMap[13 + stageIndex * 3], stageMap[12 + stageIndex * 3]);
            mainBoard.setDropSpeed(stageMap[13 + stageIndex * 3], stageMap[12 + stageIndex * 3]);
            comboCount2 = 0;
        } else if (gameMode == 4) {
            mainBoard.setDropSpeed(colData[5], colData[4]);
        }
        else {
            if (gameMode == 0) {
                setupBoard();
                loadDifficulty();
                comboCount2 = -21;
            } else {
                timeValue = getLevelValue(3);
                // 90 percent of the limit, using integer division: 200 gives 180, and 15 gives 13.
                resultTime = 90 * timeValue / 100;
                comboCount2 = 0;
            }
            mainBoard.setDropSpeed(getLevelValue(1), getLevelValue(0));
        }

		if (gameMode == 0) {
			setStepInterval(120, accumulatedTime);
            setScreen(21);
			hiscoreSlot = 0;
		}
    }

    private static void resetRound() {

    	// reset timers
    	setStepInterval(blockShapes[levelBase + 5 + (((gameMode != 0) && ((gameMode != 5) || (itemLimit < 0))) ? 2 : tempoIndex)], accumulatedTime);
        if (gameMode == 5) {
            // Duel levels take 7 stageMap entries each, starting at 32. Entries 32 and 33 are the
            // drop target, and entry 35 turns effects on only when it is exactly 100.
            setDropTarget(stageMap[32 + currentLevel * 7], stageMap[33 + currentLevel * 7]);
        } else {
            setDropTarget(0, blockShapes[levelBase + 5 + tempoIndex] / 280);
        }
        fireHeld = true;
        confirmedExit = false;
        if (gameMode == 0) {
            mainBoard.showEffect = (confirmCommand.showEffect = getLevelValue(11) == 100);
            animFrame = 0;
        } else if (gameMode == 5) {
            mainBoard.showEffect = (confirmCommand.showEffect = (stageMap[35 + currentLevel * 7] == 100));
        } else {
            final Piece piece = mainBoard;
            confirmCommand.showEffect = true;
            piece.showEffect = true;
        }
        if (gameMode != 1 && gameMode != 2) {
            bonusValue = 0;
            coinValue = 0;
        }
    }

    private static void addLines(final int lines) {

        totalLines += lines;
        ++bufferTail;
        if (bestLines <= totalLines) {
            bestLines = totalLines;
        }

        // long chains turn some of the next blocks into treasure blocks
        if (gameMode == 0 && (coinValue - bonusValue) >= 10 && stageNumber > 0 && activeBlocks[0].type != 9) {
            if (coinValue - bonusValue < 16) {
                fadeStep = 0;

            } else if (coinValue - bonusValue < 22) {
                fadeStep = 1;

            } else if (coinValue - bonusValue < 30) {
                fadeStep = 2;

            } else {
                fadeStep = 3;

            }
            // Converts up to fadeStep + 1 queued blocks whose flags are 0. A chain of 24 turns up
            // to three of them into type 8. fadeStep is left at -1 only if all of them were
            // placed, and paintGame reads it as an index while it is 0 or more.
            for (int i = 0; i < 12 && fadeStep >= 0; i++) {

                if (activeBlocks[i].flags == 0) {
                    activeBlocks[i].type = 8;
                    activeBlocks[i].flags = 32;
                    fadeStep--;

                }

            }

        }
        // The animation step runs before checkSpawn, because checkSpawn can start a new stage.
        advanceAnimation();

        if (screenState != 21) {
            checkSpawn();

        }

        // duel: shift the divider between both players' fields
        if (gameMode == 5) {

            final int oldBlinkTimer = blinkTimer;
            // blinkTimer is the divider column, held between 4 and 12. Each call moves it one
            // column toward the player who cleared more. At 12, comboCount is (12*20 >> 1) - 16 =
            // 104.
            if (chainLength > centerCount) {
                blinkTimer++;
                if (blinkTimer > 12) {
                     blinkTimer = 12;

                }
                comboCount = (blinkTimer * 20 >> 1) - 16;
                autoPlay = true;

                if (chainLength >= 10) {
                    cooldown = 0;

                }

            } else if (chainLength < centerCount) {
                blinkTimer--;
                if (blinkTimer < 4) {
                     blinkTimer = 4;

                }
                comboCount = ((16 - blinkTimer) * 20 >> 1) - 16;
                autoPlay = false;

                if (centerCount >= 10) {
                    cooldown = 0;

                }

            }
            // mainBoard keeps columns 0..blinkTimer and confirmCommand keeps blinkTimer..16, so
            // both fields always meet at the divider.
            mainBoard.clampAndMove(0, blinkTimer);
            confirmCommand.clampAndMove(blinkTimer, 16);
            // Both per-player counts restart after each comparison, so every call weighs only the
            // lines since the previous one.
            chainLength = 0;
            centerCount = 0;
            // Pieces are re-placed only when the divider actually moved.
            if (oldBlinkTimer != blinkTimer) {
                setPieceMove(true, null);

            }

        }
    }

    private static void advanceAnimation() {

        // Uses group 2 for every mode except 0, and for mode 5 while itemLimit is negative.
        // Otherwise it uses tempoIndex. resetRound picks the step interval the same way.
        final int slot = 4 * ((gameMode != 0 && (gameMode != 5 || itemLimit < 0)) ? 2 : tempoIndex);
        // Fires when the line count hits the phase stored for animStep within a period. With a
        // period of 8 and a stored phase of 3, it fires at bufferTail 3, 11, 19 and so on.
        if ((bufferTail - 1) % blockShapes[levelBase + 11 + slot] == blockShapes[levelBase + 8 + slot + animStep] - 1) {

            sprites[11 + animIndex].resetCounters();
            animStep++;
            // animStep wraps to 0 after blockShapes[levelBase + 2] steps.
            if (animStep >= blockShapes[levelBase + 2]) {
                animStep = 0;
                animating2 = false;
            }
            // A zero entry means no colour cycling; the guard also keeps the modulo from dividing
            // by zero.
            if (altData[animIndex] != 0) {
                colorSet = (colorSet + 1) % altData[animIndex];
            }
        }

    }

    private static void checkSpawn() {

    	if (gameMode == 5) {
            final int i = stageNumber;
            final int stageIndex = ((i < 6) ? i : 5);

            // The duel stage threshold is the third of the three stageMap entries per stage,
            // capped at stage index 5.
            if (coinValue >= stageMap[14 + stageIndex * 3]) {
                updateStage2();
            }
            return;
        }
        if (gameMode != 4 && gameMode != 6 && gameMode != 7 && coinValue >= getLevelValue(3)) {
            // Mode 0 only raises flagThree once and keeps the coins. Other modes subtract the
            // threshold and carry the rest: with 46 coins and a threshold of 40, 6 carry over.
            if (gameMode == 0) {
                if (!flagThree) {
                    comboCount2 = 1;
                    flagThree = true;
                }
            } else {
                coinValue -= getLevelValue(3);
                bonusCount = coinValue;
                if (gameMode == 3) {
                    stageNumber++;
                    cursorColumn++;
                    timeValue = getLevelValue(3);
                    resultTime = 90 * timeValue / 100;
                } else {
                    finishRound();
                }
            }
        }
    }

    private static void markMatches() {

    	final int stage = difficulty;
    	// While busy, the 0x82 marks from the previous scan are cleared first, so only matches
    	// that still hold stay marked.
    	if (busy) {
    		for (int i = 0; i < 160; i++) {
    			blockPool[i].flags &= ~0x82;
    		}
    	}
    	int found = 0;
        // y is passed to getTile as the column and x as the row, so y's range is bounded by the
        // board width 16 and x's by the height 10. Both start at -1 because off-board reads return
        // emptyTile instead of failing.
        for (int y = 16 - byteBuffer[9 + stage * 2] + 1; y >= -1; y--) {
        	for (int x = 10 - byteBuffer[9 + stage * 2 + 1] + 1; x >= -1; x--) {
    			Block cell;
    			int color = 10;
    			boolean matched = true;
    			// first patern must be uniform color
    			for (int i = byteBuffer[27 + stage * 2] - 1; i >= 0; i--) {

    				cell = getTile(y + pieceBytes[stage][i * 2], x + pieceBytes[stage][i * 2 + 1]);
    				if (cell.type == 10) {
    					matched = false;
    					break;
    				}
    				if (color == 10) {
    					color = cell.type;
    				} else if (color != cell.type) {
    					matched = false;
    					break;
    				}

    			}
    			if (matched) {
                	// no cell of the second pattern may have that color
                	for (int i = byteBuffer[27 + stage * 2 + 1] - 1; i >= 0; i--) {

                		if (color == (cell = getTile(y + pieceBytes[stage + 9][i * 2], x + pieceBytes[stage + 9][i * 2 + 1])).type) {
                			matched = false;
        					break;
        				}


                	}
                	if (matched) {
                		for (int i = byteBuffer[27 + stage * 2] - 1; i >= 0; i--) {
                			cell = getTile(y + pieceBytes[stage][i * 2], x + pieceBytes[stage][i * 2 + 1]);
                			cell.flags |= 0x82;
                    	}
                		found = 1;
                	}
                }

    		}

    	}
    	// busy is dropped only after a full scan finds no match.
    	if (found == 0) {
    		if (busy) {
    			busy = false;
    		}
    	}

    }

    public static final boolean clearRow(final int x, int y, final boolean b) {
        // y is shifted by 2 for clearing and restored before the tail. Only columns x-1 to x+2,
        // clamped to 0–15, are cleared.
        y += 2;
        if (y < 10) {
            int i = x - 1;
            int k = x + 2;
            if (i < 0) {
                i = 0;
            }
            if (k >= 16) {
                k = 15;
            }
            int points = 0;
            for (int j = i; j <= k; j++) {

                final Block cell;
                if ((cell = blockPool[y * 16 + j]).type != 10) {

                	points += pointValue;
                    if (cell.type >= 3) {

                    	if (cell.type >= 3 && cell.type <= 6) {
                            collectItem(j, y);
                        } else if (cell.type == 7) {
                            queueEffect(cell);
                        } else if (cell.type == 8) {
                            // points is a running total, so a type 8 cell shows the sum collected
                            // up to and including itself.
                            points += bonusStep;
                            cell.effectFrame = points;
                            cell.startEffect(32);
                        }
                        cell.startEffect(1);

                    }

                    coinValue++;
                    cleared = true;
                    cell.type = 10;
                    cell.flags = 1;
                    cell.startEffect(7);

                }

            }
            addScore(points);

        }
        y -= 2;
        if (b) {
            blockPool[y * 16 + x].startEffect(1);
            setupPlayer(mainBoard);
            boardChanged = true;
            // Returns false when the player is respawned, and true otherwise.
            return false;
        }
        return true;
    }

    private static int clearColumn( final int column) {

    	if (!canMove) {
    		return 0;
    	}
    	int count = 0;
    	int chains = 0;

        // Items in marked cells are collected in a separate pass before any cell of the column is
        // cleared.
        for (int row = 0; row < 10; row++) {

        	Block cell;
        	if ((cell = blockPool[row * 16 + column]).type >= 3 && cell.type < 10) {
        		if ((cell.flags & 0x280) != 0) {
	        		if (cell.type <= 6) {

	                    collectItem(column, row);

	                } else if (cell.type == 7) {

	                    queueEffect(cell);
	                }

        		}
        	}

        }

        for (int row = 0; row < 10; row++) {
        	Block cell;
        	if ((cell = blockPool[row * 16 + column]).type != 10) {
        		// In mode 6, cells carrying flag 2 are swept as well, and this sets busy.
        		if (gameMode == 6) {
        			if ((cell.flags & 2) != 0) {
        				cell.flags |= 0x1000;
        				busy = true;
                    	sweepCount++;
                    	count++;
        			}

        		}
        		if ((cell.flags & 0x280) != 0) {
					cell.flags |= 0x1000;
					sweepCount++;
					count++;
					explodeCell(column, row);
					// For a square corner, counts the marked type 8 cells in the 2×2 block that
					// reaches one column right and one row down. One to four such cells pay 10,
					// 30, 60 or 100 times baseUnit.
					if ((cell.flags & 0x800) != 0) {
						chains++;
						final Block cell2 = getTile(column + 1, row);
						final Block cell3 = getTile(column, row + 1);
						final Block cell4 = getTile(column + 1, row + 1);
						int count2 = 0;
						if (cell3.type == 8 && (cell3.flags & 0x280) != 0) {
							count2++;
						}
						if (cell4.type == 8 && (cell4.flags & 0x280) != 0) {
							count2++;
						}
						if (cell2.type == 8 && (cell2.flags & 0x280) != 0) {
							count2++;
						}
						if (cell.type == 8 && (cell.flags & 0x280) != 0) {
							count2++;
						}
						int value = 0;
						if (count2 == 1) {
							value = 10 * baseUnit;
						} else if (count2 == 2) {
							value = 30 * baseUnit;
						} else if (count2 == 3) {
							value = 60 * baseUnit;
						} else if (count2 == 4) {
							value = 100 * baseUnit;
						}
						if (value == 0) {
							cell.startEffect(16);
						} else {
							cell.startEffect(32);
						}
						addScore(value);
						// comboBonus grows by pointValue per square and is never reset here.
						// Starting from zero, the third square adds 3 × pointValue.
						comboBonus += pointValue;
						value += comboBonus;
						addScore(comboBonus);
						cell.effectFrame += value;
						cell.flags |= 0x1000;
						cell.startEffect(1);
					} else if ((cell.flags & 0x80) != 0) {
						addScore(pointValue);
					}
	        	}
        	}

        }
        if (gameMode == 0) {
        	coinValue += count;
        }
        cleared = (count > 0);


        // The sweep ends on an empty column or at the last column, but only if something was
        // swept. While busy, sweepCount survives until confirmedExit is handled below.
        if ((count == 0 || column == 15) && sweepCount != 0) {
        	clearPending = true;
        	if (busy) {
        		confirmedExit = true;
        	} else {
        		sweepCount = 0;
        	}
        }
        if (confirmedExit) {
        	if (screenState == 4) {
        		confirmedExit = false;
        		busy = false;
        		refillBoard(true, null);
        		sweepCount = 0;
        	} else
        	if (screenState == 21) {
        		confirmedExit = false;
        		settings[49] = 0;
        		canMove = false;
        		flagLocked = false;

        		settings[45] = 16;

        		sweepCount = 0;
        	}

        }
        return chains;
    }

    /**
     * Out-of-range reads and writes all go to the one shared emptyTile.
     */
    public static final Block getTile(final int column, final int row) {
        if (column >= 0 && column < 16 && row >= 0 && row < 10) {
            return blockPool[row * 16 + column];
        }
        return emptyTile;
    }

    public static final void placeTile(final int col, final int row, final Block source) {
        // Empty source cells are skipped, so placing a piece never blanks board cells.
        if (source.type == 10) return;

        final Block target = getTile(col, row);
        target.copyFrom(source);
        // Cells are 20 pixels apart.
        target.setPosition(col * 20, row * 20);
        boardChanged = true;
    }

    public static final void setupPlayer(final Piece piece) {
    	if (piece == confirmCommand) {
    		// Each player spawns near the middle of its own side. With the divider at 8, mainBoard
    		// spawns at column 3 and confirmCommand at column 11.
    		confirmCommand.spawn((blinkTimer + 16) / 2 - 1, nextCells);
    		fillBlocks(nextCells, 0);
    		dropTimer = 0;
            moveTimer = 0;
    	} else {
    		// activeBlocks holds three groups of four. spawn is handed the queue before the groups
    		// move down one slot and group 2 is refilled.
    		mainBoard.spawn(blinkTimer / 2 - 1, activeBlocks);
    		mainBoard.computeColumnRange();
			for (int i = 0; i < 4; i++) {
				activeBlocks[i].copyFrom(activeBlocks[4 + i]);
				activeBlocks[4 + i].copyFrom(activeBlocks[8 + i]);
			}
			fillBlocks(activeBlocks, 8);

    		if (gameMode != 0 && gameMode != 5) {
    			demoStep = -56;
                demoIndex = 0;
    		}
    		if (gameMode == 0) {
    			if (flagThree) {
            		if (screenState != 21) {
            			sprites[40].resetCounters();
            			animCounter = -1;
            			animStep2 = 1;
            			fireHeld = false;
                        canMove = false;
                        blinkTimer2 = 0;
            			// Whole seconds since the checkpoint. The grade is 4, 3 or 2 when the time
            			// is at or under getLevelValue(16), (17) or (18) in turn, and 1 otherwise.
            			final int time = (int)((animTime - checkpointTime) / 1000L);
                        newBest = 1;
                        for (int j = 0; j < 3; j++) {
                            if (time <= getLevelValue(16 + j)) {
                                newBest = 4 - j;
                                break;
                            }
                        }
                        // A grade of 4, 3, 2 or 1 pays 100, 50, 10 or 1 times baseUnit.
                        if (newBest == 4) {
                        	roundBonus = 100 * baseUnit;
                        } else if (newBest == 3) {
                        	roundBonus = 50 * baseUnit;
                        } else if (newBest == 2) {
                        	roundBonus = 10 * baseUnit;
                        } else {
                        	roundBonus = 1 * baseUnit;
                        }
                        addScore(roundBonus);
                        addScore(bestRun * pointValue);
            		}
            	}

    		}


    	}
        // The moveTimer value from before setPieceMove is added to what the call leaves. For
        // confirmCommand it was zeroed above, so only the new value counts.
        final int bg1 = moveTimer;
        setPieceMove(false, piece);
        moveTimer = bg1 + moveTimer;
    }

	private static void paintGame(final Graphics g) {
		final SpriteSheet atlas = sprites[35];
        final SpriteSheet effectFx = sprites[34];
        atlas.drawBoard(blockPool);
        // Effects advance after the board is drawn, so a frame shows the state from before the
        // update.
        for (int i = 0; i < 160; i++) {
            if (blockPool[i].animState > 0) {
                blockPool[i].updateEffect();
            }
        }
        if (screenState != 21) {
			if (gameMode == 0) paintShaded();

            final boolean showBoard = gameMode == 0 || gameMode == 5;
            if (gameMode == 0 && demoStep == 0) {
               	sprites[22].playNext(39, 0, 175, 201, false);
            }
			// draw boards
            final int y = showBoard ? 32 : 26;
            final int x = showBoard ? 30 : 26;
            final int x4 = 0;
            final int xOffset = 0;
            final int xOff = 106 + (showBoard ? 18 : 42);
            final int cropTopHeight = 6;
            final int cropBottomHeight = 88;
            final int cropWidth = xOff + (showBoard ? 0 : 42);
            final int cropLeftHeight = -20;
            SpriteSheet.setClipBounds(cropLeftHeight, cropTopHeight, cropWidth, cropBottomHeight);
            // demoStep and demoIndex shift all preview groups, which are 56 pixels apart. While
            // demoStep is not 0, the current piece is drawn at the preview position too.
            int offsetX = x + x4 + demoStep;
            int offsetY = y + xOffset + demoIndex;

            // one preview group in modes 0 and 5, three queued groups otherwise
            for (int l = showBoard ? 0 : 2; l >= 0; l--) {
    			if (showBoard) {

    				if ((activeBlocks[0].flags & 0x8000) != 0) {
    					sprites[35].drawSprite(295, offsetX, offsetY);
					} else {
						for (int k = 0; k < 4; k++) {
			                activeBlocks[k].drawGhost(atlas, offsetX, offsetY);
			            }
					}
    				if (fadeStep >= 0 && !effectFx.tryAnimate(21, 1, offsetX + activeBlocks[fadeStep].pixelX, offsetY + activeBlocks[fadeStep].pixelY, true)) {
                    	effectFx.resetCounters();
                    	fadeStep = -1;
                    }


    			} else {
    				atlas.drawBlockGroup(offsetX, offsetY, activeBlocks, l * 4);
    			}
    			offsetX += 56;
    			offsetY += xOffset;
    		}

            if (demoStep != 0) {
    			mainBoard.drawAtOffset(atlas, offsetX, offsetY, 0);
    		}

    		SpriteSheet.resetClip();
        }

        if (canMove) {
           	final int cY = sweepLineX();

           	sprites[34].tryAnimate(2, cameraY, 16 + cY, screenState != 21 ? 201 : 261, true);
           	if (gameMode == 5) {
           		drawDigitsWith((chainLength + centerCount), (12 + cY), screenState != 21 ? 124 : 184, 12, 6, sprites[34]);
           	}
           	else {
           		drawDigitsWith( (gameMode == 0 ? (coinValue - bonusValue) : bufferMark), (12 + cY), screenState != 21 ? 124 : 184, 12, 6, sprites[34]);
           	}

        }

        if (screenState != 21) {
            if (fireHeld) {
                mainBoard.drawEffect(effectFx);

                mainBoard.drawAt(atlas, 1);

                if (nextPiece > 0) {
                	// 26 and 28 are swapped to match flagFour. Cases 26–28 fall through to drawing
                	// only while the piece is above row 7.
                	if (nextPiece == 26 && flagFour) {
                		nextPiece = 28;
                	}
                	if (nextPiece == 28 && !flagFour) {
                		nextPiece = 26;
                	}
                	switch (nextPiece) {
                	case 26:
                	case 27:
                	case 28:
                		if (mainBoard.row >= 7) {
                			break;
                		}
                	default:
                		effectFx.tryAnimate(nextPiece, cameraY, 16 + mainBoard.column * 20, 138 + mainBoard.row * 20, true);
                	}
                }

            }

            if (gameMode == 5) {
                confirmCommand.drawEffect(effectFx);
                confirmCommand.drawAt(atlas, 2);
            }

        }
        final SpriteSheet spr;
        if (gameMode < 4 && blinkTimer2 >= 0) {
           	spr = sprites[25 + animIndex];
            if (!spr.playNext(0, blinkTimer2++, 175, 201, false)) {
                blinkTimer2 = -1;
            }
        }
		if (screenState == 21) {

			if (stageNumber == 0 && hiscoreSlot == 2 && coinValue >= getLevelValue(3)) {
				sprites[40].tryAnimate(0, 1, 175, 201, false);
			} else if (stageNumber == 4 && hiscoreSlot == 1) {
				paintShaded();
			}

			SpriteSheet.resetClip();
			return;
		}

        sprites[39].swapToFront(0);
        if (gameMode == 5) {
            paintDuelHud();
            drawMultiline(String.valueOf(chainLength), -278, 6, 0);
            drawMultiline(String.valueOf(centerCount), -6, 6, 0);

            SpriteSheet.setClipBounds(0, 0, 352, 416);
            sprites[24].playNext(3, 0, 16 + blinkTimer * 20, 138, false);
            SpriteSheet.resetClip();

            drawTime((int)(animTime - (itemLimit >= 0 ? checkpointTime : 0L)) / 1000, 224, 6, 7);

        }
        else if (gameMode == 4) {
            final long remaining = colData[0 + difficulty] * 1000 - animTime;
            // with 10 seconds or less left, the time shows on 3 of every 5 ticks
            if (remaining > 10000L || tick % 5 < 3) {
                drawDuration(remaining, 282, 24);
            }
            drawDigitsSpaced(totalLines, 150, 344, false, 7);
            drawDigitsSpaced(bestLines, 336, 344, false, 7);
        }
        else if (gameMode == 6) {
            final long remaining = byteBuffer[0 + difficulty] * 1000 - animTime;

            drawDuration(remaining, 282, 24);

            sprites[39].swapToFront(1);
            drawStringIndex(61 + difficulty, 10, 4, 0);
            drawStringIndex(90, 215, 4, 0);


		}
		else {
            if (gameMode == 0) {
            	drawDigitsSpaced(currentLevel + 1, 138, 388, false, 7);
                sprites[22].playNext(38, 0, 154, 388, false);
                drawDigitsSpaced(cursorColumn + 1, 170, 388, false, 7);
            }
            else {
            	drawDigitsSpaced(stageNumber + 1, 148, 388, false, 7);
            }

            drawTime((int)(animTime - (gameMode == 0 ? checkpointTime : 0L)) / 1000, 314, 388, 7);
            drawDigits(flashTimer, 156, 5, 6, 7);
            drawDigits(bestScore, 338, 5, 6, 7);
        }

        sprites[39].swapToFront(0);
        // Message A takes priority over B. Each one counts down one frame at a time, and only
        // while flashTimer is above 0.
        if (messageTimerA > 0 && flashTimer > 0) {
        	messageTimerA--;
        	final String string;
            drawMultiline(string = new StringBuffer().append(strings[91]).append(messageValueA).append(strings[93]).toString(), 0, 228, 0);

        } else if (messageTimerB > 0 && flashTimer > 0) {
        	messageTimerB--;
        	final String string;
            drawMultiline(string = new StringBuffer().append(strings[92]).append(messageValueB).append(strings[93]).toString(), 0, 228, 0);

        }

	}



}
