import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class LuminesCanvas extends FullCanvas implements Runnable {

	public static boolean running = true;
	public static boolean paused = false;
	private static long currentFrameTime, accumulatedTime;
	static String statusText;
	public static Graphics graphics; // Graphics context for rendering
	public static int screenState = 0;
	private static int nextScreen;
	public static int tick;
	public static boolean needsRedraw = false;
	private static int levelCount;
	private static int[] counters = new int[2];
	private static int currentTheme;
	private static short[] columns, pageTable, blockShapes, listData, clearTable, altPageData, activePageData, bonusTable;
	private static byte[] byteBuffer;
	public static SpriteSheet[] sprites;
	private static int bestLevel, lastLevel, hintLevel;
	private static boolean actionReady;
	public static int animIndex;
	private static int animPhase = 0;
	public static int levelBase, difficulty3 = 1, currentLevel;
	public static int itemLimit, bestScore3, cursorColumn;
	public static boolean levelCleared, gameFinished;
	private static int hiscoreSlot, prevState;
	public static int gameMode;
	private static int difficulty, phase, cursorCol, actionFlag, clearAnimStep;
	private static boolean gameOver;
	private static int difficulty2 = 2;
	private static boolean blackout;
	public static int linesCleared;
	public static boolean autoRepeat;
	private static int nameLength;
	private static int charSelect;
	private static StringBuffer nameBuffer;
	private static long animTime, stateStartTime;
	public static int cameraY;
	private static int boardX, bestRun, animStep;
	private static boolean flagT, flagU, flagV;
	private static int animCounter;
	private static String[] strings;
	private static boolean continueAvailable;
	private static String hintText;
	private static boolean nameEntered;
	private static int bonusLevel, bestScore, bestLines, progressStep;
	private static int cursor = -1;
	private static int levelTypeCount = 4, lastType = -1;
	public static int cursorX2;
	private static int flashTimer, totalLines, blinkTimer, newBest;
	private static Piece confirmCommand = new Piece();
	private static int comboCount2, animStep2;
	private static boolean active;

	private static void drawScoreTable() {
		sprites[36].playNext(16, 0, 175, 201, false);
		sprites[36].playNext(14, 0, 58, 78, false);
		int backgroundId;
		if (linesCleared == 0) {
			backgroundId = 136;
		} else if (linesCleared == 1) {
			backgroundId = 137;
		} else {
			backgroundId = 48;
		}
		sprites[39].swapToFront(0);
		drawStringIndex(backgroundId, 0, 86, 0);
		if (linesCleared == 1) {
			for (int row = 0; row < 11; row++) {
				if (row == 0) {
					graphics.setColor(7566195);
				} else {
					if (row % 2 == 1) {
						graphics.setColor(11119017);
					} else {
						graphics.setColor(13092807);
					}
				}
				graphics.fillRect(46, 132 + row * 18, 254, 18);
				if (row == 0) {
					drawStringIndex(108, 0, 136, -93);
					drawStringIndex(21, 0, 136, -3);
					drawStringIndex(110, 0, 136, 85);
				} else {
					// Skipping the draw on one tick in three makes the row at lastType blink.
					// lastType of -1 blinks nothing.
					if (row == lastType && tick % 3 == 0) {
						// the new entry's row blinks
					} else {
						sprites[39].swapToFront(1);
						drawMultiline(Integer.toString(row), 0, 136 + row * 18, -93);
						// Table 1 reads ten ints downward from 173 and names downward from 231.
						// Row 1 uses 173/231 and row 10 uses 137/177.
						if (readInt(173 - 4 * (row - 1)) > 0) {
							drawMultiline(Integer.toString(readInt(173 - 4 * (row - 1))), -148, 136 + row * 18, 0);
							drawMultiline(readString(231 - 6 * (row - 1)), 0, 136 + row * 18, 82);
						} else {
							drawMultiline("------", -148, 136 + row * 18, 0);
						}
					}
				}
				graphics.setColor(4934475);
				graphics.fillRect(46, 132 + (row + 1) * 18 - 1, 254, 1);
			}
			graphics.drawRect(46, 128, 254, 204);
			graphics.drawRect(47, 129, 252, 202);
			graphics.drawLine(120, 128, 120, 332);
			graphics.drawLine(216, 128, 216, 332);
		} else if (linesCleared == 0) {
			int total = 0;
			for (int row = 0; row < 10; row++) {
				if (row == 0) {
					graphics.setColor(7566195);
				} else {
					if (row % 2 == 1) {
						graphics.setColor(11119017);
					} else {
						graphics.setColor(13092807);
					}
				}
				graphics.fillRect(46, 132 + row * 18, 254, 18);
				if (row == 0) {
					drawStringIndex(109, 0, 136, -89);
					drawStringIndex(21, 0, 136, -3);
					drawStringIndex(110, 0, 136, 85);
				} else {
					int rowScore;
					if (row < 9) {
						sprites[39].swapToFront(1);
						drawMultiline(Integer.toString(row), 0, 136 + row * 18, -93);
						// Table 0 holds eight ints from 237 and names from 269; renderFrame writes
						// slot 237 + currentLevel * 4. Row 9 shows the sum of the positive scores
						// above it.
						if ((rowScore = readInt(237 + (row - 1) * 4)) > 0) {
							total += rowScore;
							drawMultiline(Integer.toString(rowScore), -148, 136 + row * 18, 0);
							drawMultiline(readString(269 + 6 * (row - 1)), 0, 136 + row * 18, 82);
						} else {
							drawMultiline("------", -148, 136 + row * 18, 0);
						}
					} else {
						drawStringIndex(23, 0, 136 + row * 18, -91);
						drawMultiline(Integer.toString(total), -148, 136 + row * 18, 0);
					}
				}
				graphics.setColor(4934475);
				graphics.fillRect(46, 132 + (row + 1) * 18 - 1, 254, 1);
			}
			graphics.drawRect(46, 128, 254, 186);
			graphics.drawRect(47, 129, 252, 184);
			graphics.drawLine(120, 128, 120, 314);
			graphics.drawLine(216, 128, 216, 314);
		} else {
			for (int row = 0; row < 5; row++) {
				graphics.setClip(0, 0, 352, 416);
				if (row == 0) {
					graphics.setColor(7566195);
				} else {
					if (row % 2 == 1) {
						graphics.setColor(11119017);
					} else {
						graphics.setColor(13092807);
					}
				}
				if (row == 0) {
					graphics.fillRect(46, 132 + row * 18, 254, 18);
					drawStringIndex(18, 0, 136, -89);
					drawStringIndex(20, 0, 136, -3);
					drawStringIndex(110, 0, 136, 85);
				} else {
					sprites[39].swapToFront(1);
					graphics.fillRect(46, 150 + (row - 1) * 18, 254, 18);
					drawMultiline(Integer.toString(bonusTable[0 + row - 1]), 0, 136 + row * 18, -93);
					// Table 2 holds four ints from 119 and names from 317, matching the writes in
					// onCommandAction case 4 for difficulty 0..3.
					if (readInt(119 + (row - 1) * 4) > 0) {
						drawMultiline(Integer.toString(readInt(119 + (row - 1) * 4)), -166, 136 + row * 18, 0);
						drawMultiline(readString(317 + 6 * (row - 1)), 0, 136 + row * 18, 82);
					} else {
						drawMultiline("---", -166, 136 + row * 18, 0);
					}
				}
				graphics.setClip(0, 0, 352, 416);
				graphics.setColor(4934475);
				graphics.fillRect(46, 150 + row * 18 - 1, 254, 1);
				graphics.drawRect(46, 128, 254, 96);
				graphics.drawRect(47, 129, 252, 94);
				graphics.drawLine(120, 128, 120, 224);
				graphics.drawLine(216, 128, 216, 224);
			}
		}
		// While a new entry is shown, left/right are ignored and only confirm leaves. lastType is
		// cleared so the blink does not carry over.
		if (autoRepeat) {
			if (isJustPressed(196640)) {
				setScreen(2);
				lastType = -1;
			}
			drawOutlinedText(-1, 13, 382);
			return;
		}
		sprites[36].tryAnimate(6, 1, 175, 201, true);
		if (isJustPressed(8776)) {
			linesCleared = (linesCleared + 1) % 3;
		} else if (isJustPressed(4242)) {
			// Adding 3 before subtracting keeps the result non-negative, so 0 wraps to 2.
			linesCleared = (linesCleared + 3 - 1) % 3;
		} else if (isJustPressed(262144)) {
			setScreen(2);
			lastType = -1;
		}
		drawOutlinedText(12, -1, 382);
	}

	private static void updateNameEntry() {
		// Padding to six characters keeps charAt(0..5) below in range.
		if (nameBuffer.length() < 6) {
			nameBuffer.setLength(6);
		}
		sprites[36].playNext(16, 0, 175, 201, false);
		graphics.setClip(0, 0, 352, 416);
		graphics.setColor(11908781);
		graphics.fillRect(66, 190, 220, 132);
		graphics.setColor(4868434);
		graphics.fillRect(66, 190, 4, 132);
		graphics.fillRect(66, 190, 220, 4);
		graphics.fillRect(66, 318, 220, 4);
		graphics.fillRect(282, 190, 4, 132);
		sprites[36].playNext(14, 0, 58, 78, false);
		sprites[36].playNext(10, 0, 175, 201, true);
		// The cursor stays on the last cell once all six characters are filled. For example,
		// nameLength 6 gives x = 76 + 5 * 40 = 276.
		sprites[36].tryAnimate(11, 1, 76 + (nameLength - (nameLength < 6 ? 0 : 1)) * 40, 132, true);
		sprites[39].swapToFront(0);
		drawStringIndex(97, 0, 86, 0);
		sprites[39].swapToFront(1);
		sprites[39].playNext(101, 0, 175, 201, true);
		for (int index = 0; index < 6; index++) {
			drawMultiline(new StringBuffer().append("").append(nameBuffer.charAt(index)).toString(), 0, 156, 76 + index * 40 - 175);
		}
		sprites[36].playNext(12, 0, 76 + charSelect % 9 * 22, 196 + charSelect / 9 * 24, true);
		drawOutlinedText(nameEntered ? -1 : 12, 13, 382);
		if (isJustPressed(33024)) {
			// The picker is 9 columns by 5 rows (45 cells). Cells 26 and 39..43 are empty and get
			// skipped by a second step. For example, 30 down lands on 39, which is empty, so it
			// moves on to 3.
			charSelect = (charSelect + 9) % 45;
			if (charSelect > 38 && charSelect < 44 || charSelect == 26) {
				charSelect = (charSelect + 9) % 45;
				return;
			}
		} else if (isJustPressed(16388)) {
			charSelect = (charSelect - 9 + 45) % 45;
			if (charSelect > 38 && charSelect < 44 || charSelect == 26) {
				charSelect = (charSelect - 9 + 45) % 45;
				return;
			}
		} else if (isJustPressed(4242)) {
			charSelect = (charSelect - 1 + 45) % 45;
			// Moving left off the empty block jumps to the nearest live cell: 43 goes to 38 and 26
			// goes to 25.
			if (charSelect > 38 && charSelect < 44) {
				charSelect = 38;
				return;
			} else if (charSelect == 26) {
				charSelect = 25;
				return;
			}
		} else if (isJustPressed(8776)) {
			charSelect = (charSelect + 1) % 45;
			// Moving right over the empty block jumps to 44, the delete cell, and 26 goes to 27.
			if (charSelect > 38 && charSelect < 44) {
				charSelect = 44;
				return;
			} else if (charSelect == 26) {
				charSelect = 27;
				return;
			}
		} else {
			if (isJustPressed(131072)) {
				confirmName();
				return;
			}
			// Backing out restores the stored name; this is only allowed before a name has been
			// entered.
			if (isJustPressed(262144) && !nameEntered) {
				nameBuffer = new StringBuffer(readString(0));
				setScreen(2);
				return;
			}
			if (isJustPressed(196640)) {
				if (charSelect == 44) {
					if (nameLength > 0) {
						nameBuffer.setCharAt(--nameLength, ' ');
						return;
					}
				} else {
					// With all six cells full, a new character overwrites the last one, and the
					// increment brings nameLength back to 6.
					if (nameLength >= 6) {
						nameLength = 5;
					}
					// Cells 0..25 map to 'A'..'Z', 27..36 map to '0'..'9', 37 is '_' and 38 is
					// '.'.
					if (charSelect <= 25) {
						nameBuffer.setCharAt(nameLength, (char) (65 + charSelect));
					} else if (charSelect <= 36) {
						nameBuffer.setCharAt(nameLength, (char) (48 + (charSelect - 27)));
					} else if (charSelect == 37) {
						nameBuffer.setCharAt(nameLength, '_');
					} else if (charSelect == 38) {
						nameBuffer.setCharAt(nameLength, '.');
					}
					nameLength++;
				}
			}
		}
	}

	private static void initNameEntry() {
		if (nameBuffer.length() < 6) {
			nameBuffer.setLength(6);
		}
		// Entry resumes after the current name, so new characters are appended to it.
		nameLength = hintText.length();
		charSelect = 0;
	}

	private static void confirmName() {
		// A blank name is replaced by strings[100] so slot 0 is never stored empty.
		if (nameBuffer.toString().trim().compareTo("") == 0) {
			nameBuffer.setLength(0);
			nameBuffer.append(strings[100]);
		}
		System.out.println("am ajuns pana aici");
		writeString(0, nameBuffer.toString().trim());
		System.out.println("am ajuns pana aici1");

		// Reading the name back keeps hintText equal to what slot 0 holds.
		hintText = readString(0);
		System.out.println("am ajuns pana aici2");
		charSelect = cursor < 9 ? cursor : 0;
		setScreen(14);
		System.out.println("am ajuns pana aici3");
	}

	private static void updateLevelSelect() {
		boolean w = continueAvailable;
		updateTimer(w);
		graphics.setClip(0, 0, 352, 416);
		sprites[36].playNext(16, 0, 175, 201, false);
		sprites[36].playNext(14, 0, 58, 78, false);
		sprites[39].swapToFront(0);
		drawStringIndex(99, 0, 86, 0);
		drawMultiline(hintText, 0, 400, 0);
		graphics.setClip(0, 0, 352, 416);
		graphics.setColor(11908781);
		graphics.fillRect(94, 158, 166, 166);
		for (int slot = 0; slot < 9; slot++) {
			graphics.setColor(16711935);
			graphics.fillRect(94 + slot % 3 * 54, 158 + slot / 3 * 54, 54, 54);
			if (slot == charSelect) {
				sprites[37].tryAnimate(0 + charSelect * 2, cameraY, 124 + slot % 3 * 54, 188 + slot / 3 * 54, true);
			} else {
				sprites[37].playNext(slot < levelTypeCount ? 1 + slot * 2 : 18, 0, 124 + slot % 3 * 54, 188 + slot / 3 * 54, true);
			}
			graphics.setClip(0, 0, 352, 416);
		}
		graphics.setColor(16711935);
		for (int line = 0; line < 4; line++) {
			graphics.fillRect(94, 158 + line * 54, 166, 4);
			graphics.fillRect(94 + line * 54, 158, 4, 166);
		}
		sprites[36].playNext(13, 0, 94 + charSelect % 3 * 54, 158 + charSelect / 3 * 54, true);
		sprites[39].swapToFront(1);
		drawOutlinedText(12, 11, 382);
		if (isJustPressed(62430)) {
			int direction=1	,stepSize=1;
			if (isJustPressed(49412)) {
				stepSize = 6;
			}
			if (isJustPressed(20630)) {
				direction = -1;
			}
			do {
				// Adding 9 before % 9 keeps the sum non-negative when direction is -1. A step of 6
				// forward equals 3 back modulo 9, so the vertical keys move one row of the 3x3
				// grid. The loop skips locked slots and ends only if the cycle reaches a slot
				// below levelTypeCount.
				charSelect += direction * stepSize + 9;
				charSelect %= 9;
			} while (charSelect >= levelTypeCount);
			return;
		}
		if (isJustPressed(196640)) {
			cursor = charSelect;
			writeByte(9, cursor);
			setScreen(2);
			nameEntered = false;
			syncRecordStore(true);
			return;
		}
		if (isJustPressed(262144)) {
			initNameEntry();
			setScreen(13);
		}
	}

	private static int getFrameCount(int index) {
		// Assumes blockShapes[levelBase + 2] is non-zero.
		return sprites[11 + index].getAnimCount() / blockShapes[levelBase + 2];
	}

	private static int getLevelValue(int column) {
		if (gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 5) {
			if (column < 5) {
				int slotIndex = cursorX2;
				if (gameMode == 5) {
					slotIndex = currentLevel;
				}
				// The index is clamped to the last slot. Each slot has 5 values, so slot 3, column
				// 2 is columns[17].
				if (slotIndex >= levelCount) {
					slotIndex = levelCount - 1;
				}
				return columns[slotIndex * 5 + column];
			}
		}
		// This clamp also changes cursorX2 itself. pageTable holds 20 stages of 19 values per
		// theme, so theme 1, stage 2, column 2 is index 420.
		if (cursorX2 >= 20) {
			cursorX2 = 19;
		}
		return pageTable[currentTheme * 19 * 20 + cursorX2 * 19 + column];
	}

	public static final void onCommandAction(boolean over, Piece command) {
		stopPlayer();
		gameOver = over;
		flagV = false;
		flagU = false;
		switch (gameMode) {
		case 0:
			linesCleared = 0;
			if (!gameOver) {
				flagV = true;
			}
			break;
		case 1:
			lastType = -1;
			linesCleared = 1;
			// Offset 137 is the score slot that row 10 of table 1 reads (173 - 4 * 9), the last
			// row. Only a flashTimer above it gets inserted.
			if (flashTimer > readInt(137)) {
				lastType = insertHighScore(flashTimer);
				autoRepeat = true;
			}
			// currentLevel is capped at 9 before it is stored in byte 135.
			if (difficulty3 < currentLevel) {
				if (currentLevel > 9) {
					currentLevel = 9;
				}
				difficulty3 = currentLevel;
				writeByte(135, difficulty3);
			}
			break;
		case 2:
			writeInt(79, bestScore);
			break;
		case 3:
			writeInt(83 + animIndex * 4, bestScore);
			break;
		case 4:
			linesCleared = 2;
			// Using <= means a tie still rewrites the name.
			if (bestLines <= totalLines) {
				bestLines = totalLines;
				writeInt(119 + difficulty * 4, bestLines);
				writeString(317 + difficulty * 6, hintText);
			}
			break;
		case 5:
			// This is a reference comparison, so only the shared confirmCommand instance counts as
			// a clear.
			if (command == confirmCommand) {
				gameOver = true;
				// Clearing raises the unlocked slot count to currentLevel + 5 and stores it in
				// byte 10. flagU triggers the unlock message.
				if (levelTypeCount <= currentLevel + 4) {
					levelTypeCount = currentLevel + 4 + 1;
					writeByte(10, levelTypeCount);
					flagU = true;
				}
				sprites[40].resetCounters();
				if (currentLevel < 4) {
					if (bestScore3 == 11 && itemLimit == 11) {
						writeByte(16 + currentTheme, 12);
						writeByte(11, bonusLevel);
					} else if (itemLimit >= 0) {
						itemLimit = currentLevel * 3 + 2;
						if (itemLimit >= bestScore3) {
							levelCleared = true;
							writeByte(16 + currentTheme, itemLimit + 1);
						}
					}
				}
			}
			flagV = true;
			break;
		case 6:
			if (!gameOver) {
				flagV = true;
				break;
			}
			if (progressStep <= difficulty && progressStep < 9) {
				writeByte(136, difficulty + 1);
			}
			break;
		default:
			break;
		}
		// Resetting stateStartTime restarts the result sequence in updateGame.
		setScreen(9);
		stateStartTime = 0L;
	}

	private static void updateGame() {
		String label;
		cameraY = 0;
		renderFrame();

		if (gameMode == 5) {
			if (flagU) {
				label = "";
			} else if (gameOver) {
				label = strings[26];
			} else {
				label = strings[27];
			}
		} else if (gameMode == 4) {
			if (gameOver) {
				label = new StringBuffer().append(strings[150]).append(totalLines).toString();
			} else {
				label = strings[24];
			}
		} else if (gameMode == 6) {
			if (gameOver) {
				label = strings[28];
			} else {
				label = strings[24];
			}
		} else {
			label = new StringBuffer().append(strings[19]).append(" ").append(flashTimer).toString();
		}
		drawBanner(100, 0);
		// The result animation runs until tryAnimate returns false. Only a non-game-over ending
		// then sets flagT to continue or leave.
		if (flagV) {
			if (gameOver) {
				if (!sprites[40].tryAnimate(12, 1, 175, 201, false)) {
					flagV = false;
					return;
				}
			} else if (!sprites[40].tryAnimate(11, 1, 175, 201, false)) {
				flagV = false;
				flagT = true;
				return;
			}
		} else if (flagT) {
			// Nothing happens until the fade finishes.
			if (isFading(112)) {
				return;
			}
			if (actionReady) {
				if (gameMode == 0) {
					cursorColumn--;
					cursorX2--;
					restoreCheckpoint();
					updateStage2();
					actionFlag = 1;
				} else {
					saveCheckpoint();
					startLevel();
				}
				setScreen(11);
			} else {
				if (gameMode == 0 || gameMode == 5 && itemLimit >= 0) {
					resetGame();
					active = false;
					blinkTimer = 16;
					gameMode = 0;
					nextScreen = 20;
				}
				setScreen(17);
			}
			flagT = false;
			sprites[40].resetCounters();
			return;
		} else {
			sprites[39].swapToFront(1);
			if (gameMode == 6 && difficulty == 8 && gameOver && progressStep <= difficulty) {
				drawMessage(0, 1, strings[26], 139, -1);
			} else {
				drawMessage(0, 1, label, -1, -1);
			}
			if (flagU && stateStartTime > 1L) {
				if (!sprites[34].tryAnimate(1, 1, 283, 187, false)) {
					sprites[37].tryAnimate(activePageData[34 + currentLevel * 7] * 2, 1, 300, 204, true);
				}
				drawMultiline(strings[25], 0, 203, -28);
			}
			// stateStartTime is both a timestamp and a state: 0 on entry from onCommandAction, 1
			// after the first frame, then the real start time. So the player closes and records
			// sync exactly once, one frame after the result screen appears.
			if (stateStartTime == 0L) {
				stateStartTime = 1L;
				return;
			}
			if (stateStartTime == 1L) {
				closePlayer();
				stateStartTime = currentFrameTime;
				syncRecordStore(true);
				return;
			}
			// The earlier-than-start test lets the prompt still appear if the clock goes
			// backwards. Otherwise input waits 1000 ms.
			if (currentFrameTime - stateStartTime > 1000L || currentFrameTime < stateStartTime) {
				sprites[39].swapToFront(0);
				drawStringIndex(15, 0, 376, 0);
				if (anyJustPressed()) {
					drawBanner(100, 0);
					if (gameMode == 5 && gameOver) {
						if (currentLevel < 4) {
							if (bestScore3 == 11 && itemLimit == 11) {
								bestScore3 = 12;
								setScreen(26);
								return;
							} else if (itemLimit >= 0) {
								active = false;
								blinkTimer = 16;
								gameMode = 0;
								nextScreen = 20;
								setScreen(17);
							}
							resetGame();
							return;
						}
						setScreen(28);
						return;
					} else if (gameMode == 4) {
						setScreen(17);
						return;
					} else if (gameMode == 3) {
						currentLevel = animIndex;
						nextScreen = 25;
						setScreen(17);
						return;
					} else if (gameMode == 6) {
						if (progressStep <= difficulty && progressStep < 9) {
							progressStep = difficulty + 1;
						}
						setScreen(17);
						return;
					} else if (gameMode == 1 && difficulty3 > bestLevel) {
						lastLevel = difficulty3;
						currentLevel = bestLevel + 1;
						if (currentLevel >= lastLevel) {
							currentLevel = bestLevel;
						}
						nextScreen = 27;
					} else if (lastType >= 0) {
						nextScreen = 12;
					}
					if (!gameFinished && difficulty3 >= 4) {
						gameFinished = true;
						setScreen(29);
						return;
					}
					setScreen(17);
				}
			}
		}
	}

	private static void renderFrame() {
		if (blackout && gameMode != 6) {
			graphics.setClip(0, 0, 352, 416);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 352, 416);
			drawSprite(19, 1, 0);
		} else {
			short style;
			if ((style = blockShapes[levelBase + 3]) == 0) {
				paintShaded(graphics);
			} else if (style == 1) {
				paintTint(graphics);
			} else if (style == 2) {
				paintSolid(graphics);
			} else {
				paintScene(graphics);
			}
			if (gameMode == 4) {
				int delay = sprites[21].totalDelay(0);
				// animTime is long, so the product is computed in long and cannot overflow int.
				// progress reaches delay when animTime equals bonusTable[difficulty] * 1000. For
				// example, 30000 * 2000 / 60 / 1000 = 1000, half of a 2000 delay.
				int progress = (int) (animTime * delay / bonusTable[0 + difficulty] / 1000L);
				sprites[21].playNext(0, progress, 175, 201, false);
				int frameCount = getFrameCount(animIndex);
				for (int frame = 1; frame < frameCount; frame++) {
					drawSprite(21, frame, cameraY);
				}
			} else {
				int frameCount = getFrameCount(animIndex);
				int firstFrame = animStep * frameCount;
				for (int frame = 0; frame < frameCount; frame++) {
					drawSprite(11 + animIndex, firstFrame + frame, cameraY);
				}
			}
			SpriteSheet.resetClip();
		}
		if (gameMode == 5) {
			drawSprite(24, 0, 0);
		} else if (gameMode == 4) {
			drawSprite(23, 0, 0);
		} else if (gameMode != 6) {
			drawSprite(22, 0, 0);
		}
		paintGame(graphics);
		if (comboCount2 > 0) {
			// A positive comboCount2 grows by 2 until it reaches 120, and only on screen 4. A
			// negative one counts up to 0.
			if (screenState == 4 && comboCount2 < 120) {
				comboCount2 += 2;
			}
			drawBanner(comboCount2, animStep2 > 0 ? 1 : 0);
		} else if (comboCount2 < 0) {
			comboCount2++;
			drawBanner(comboCount2, 2);
		}
		if (gameMode != 5 && gameMode != 6 && gameMode != 4 && screenState != 5) {
			drawProgressBar();
		}
		if (screenState == 4 && animStep2 > 0) {
			// The gauge grows by 4 per frame. After it passes 120, records are saved and both
			// counters reset to 0, so this block runs once per clear.
			animStep2 += 4;
			drawGauge(animStep2);
			if (animStep2 > 120) {
				setScreen(19);
				// Each theme has 20 stage bytes starting at 19. The cursorX2 < 19 guard keeps the
				// +1 lookup of the next stage inside the theme.
				if (gameMode != 5 && cursorX2 < 19 && readByte(19 + currentTheme * 20 + cursorX2 + 1) == 0) {
					writeInt(342 + currentTheme * 4, getLevelValue(2) == 1 ? 0 : flashTimer);
				} else if (gameMode != 5 && cursorX2 == 19) {
					writeInt(342 + currentTheme * 4, 0);
				}
				if (bestScore > readInt(237 + currentLevel * 4)) {
					writeInt(237 + currentLevel * 4, bestScore);
					writeString(269 + currentLevel * 6, hintText);
				}
				if (newBest > readByte(19 + currentTheme * 20 + cursorX2)) {
					writeByte(19 + currentTheme * 20 + cursorX2, newBest);
				}
				if (getLevelValue(2) == 1) {
					if (itemLimit >= bestScore3) {
						levelCleared = true;
						writeByte(16 + currentTheme, itemLimit + 1);
					}
					if (difficulty3 <= animIndex && difficulty3 < 9) {
						writeByte(135, animIndex + 1);
					}
				}
				rewindPlayer();
				comboCount2 = 0;
				animStep2 = 0;
			}
		}
		// The bar is drawn only while no gauge is showing.
		if ((screenState == 11||screenState==4) && animStep2 == 0) {
			sprites[22].playNext(2, 0, -148, 215, false);
		}
	}
}
