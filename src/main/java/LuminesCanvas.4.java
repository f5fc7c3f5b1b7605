import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the menu logic and drawing code share one set of fields and every
 * per-frame method reads and writes them directly.
 */
public final class LuminesCanvas extends FullCanvas implements Runnable {

    public static boolean running = true;

    public static boolean paused = false;

    private static boolean stateFlag;

    static String statusText;
    public static Graphics graphics;
    public static int screenState = 0;
    private static int prevState;

    public static int tick;
    private static int currentTheme;
    private static short[] boardData;
    private static short[] listData;
    private static short[] clearTable;
    private static short[] altPageData;
    private static short[] lineTable;
    private static short[] activePageData;
    private static short[] bonusTable;
    private static short[] animFrames;
    private static byte[] byteBuffer;

    public static SpriteSheet[] sprites;
    private static int animCount;
    private static int bestLevel;
    private static boolean actionReady;
    /**
     * Used as a selector only for menus 4, 5 and 6. Menu 6 stores the chosen row here, and modes 4
     * and 6 set it to 10 and 9.
     */
    public static int animIndex;
    public static int difficulty3 = 1;
    public static int currentLevel;
    public static int itemLimit;
    public static int bestScore3;
    public static int cursorColumn;
    public static boolean gameFinished;
    public static Image backgroundImage;
    private static int hiscoreSlot;

    // Per menu: item count (0..10), first text index (11..21), title text index (22..32)
    private static final int[] KEY_MAP = new int[]{8, 3, 7, 6, 4, 9, 11, 6, 1, 2, 2, 30, 41, 44, 51, 57, 61, 70, 79, 85, 38, 140, 53, 40, 31, 29, 48, 49, 47, 33, 79, 34, 0};

    private static int animPhase = 0;
    private static int returnPhase;

    /**
     * One saved cursor row per menu. The array is indexed by animPhase, which holds the current
     * menu number, 0..10.
     */
    private static int[] cursorPositions = new int[11];

    public static int gameMode;
    private static int selectedOption;
    /**
     * Transition style for the current menu action. 0 is none, 1 is the slide drawn by
     * drawMainLayer, 2 is a four-frame highlight flash and 3 is a two-frame flash.
     */
    private static int phase;
    private static int cursorCol;
    /**
     * Small state machine advanced by drawMainLayer. 0 waits for keys. A transition bumps 1 to 2,
     * which runs the selection. It bumps -2 to -1, which goes back a menu, and 3 to 4, which
     * toggles flagFour.
     */
    private static int menuAction;
    private static int retryState;
    private static int menuLevels;
    private static boolean introActive;
    private static boolean cycleBackward;
    private static boolean modeSelectShown;
    private static boolean blackout;
    private static boolean introRequested;
    public static boolean replayFlag;
    private static int frameCounter;
    private static int idleTimer;
    public static int softkeyFrame;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int fadeLevel;
    private static int fadeStep;
    private static int textScreenId = 105;
    private static int cursorX;
    private static int activeCursorX;
    private static boolean skinLoaded;
    private static String[] texts;
    private static int menuScroll;
    private static boolean pauseRequested;
    private static boolean stageConfirmed;
    private static boolean continueAvailable;
    private static boolean flagFour;
    private static String footerText;
    private static int bonusLevel;
    private static int selectedValue;
    private static int optionValue;
    private static int unlockedStage;
    private static int softkeySet = -1;
    public static int retryCount;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int difficulty;
    private static int boardPhase;
    private static int boardCount;
    private static boolean newBadgeSeen;

    /**
     * Runs once per frame. Input is read only while menuAction is 0, so keys pressed during a
     * transition are ignored.
     */
    private static void updateMenu() {
        if (menuAction == 0) {
            if (isJustPressed(196640)) {
                menuAction = 1;
                cursorCol = 0;
                int selection = cursorPositions[animPhase];
                switch (animPhase) {
                    case 0:
                        if (selection == 0) {
                            phase = 2;
                            // With no saved slot, score or byte 19, the slide transition is used
                            // instead of the flash. Line 289 checks the same condition.
                            byte slot = readByte(12);
                            bestScore3 = readByte(16 + slot);
                            if (slot == 0 && bestScore3 == 0 && readByte(19) == 0) {
                                phase = 1;
                            }
                            introActive = false;
                            break;
                        }
                        if (selection == 1) {
                            menuLevels = 0;
                            phase = 1;
                            introActive = false;
                            break;
                        }
                        if (selection == 3) {
                            phase = 1;
                            break;
                        }
                        if (selection == 4) {
                            phase = 1;
                            break;
                        }
                        if (selection == 2) {
                            phase = 2;
                            break;
                        }
                        if (selection == 5) {
                            phase = 2;
                            break;
                        }
                        if (selection == 6) {
                            phase = 2;
                            break;
                        }
                        if (selection == 7) {
                            phase = 2;
                        }
                        // Menu 0 rows not matched above keep whatever phase they already had.
                        break;
                    case 1:
                        phase = 2;
                        break;
                    case 2:
                        if (selection == 0) {
                            phase = 1;
                            break;
                        }
                        if (selection == 2) {
                            phase = 2;
                            break;
                        }
                        if (selection == 1) {
                            phase = 2;
                            break;
                        }
                        if (selection == 3) {
                            phase = 2;
                            break;
                        }
                        if (selection == 4) {
                            phase = 1;
                            break;
                        }
                        if (selection == 5) {
                            phase = 1;
                            break;
                        }
                        if (selection == 6) {
                            phase = 2;
                        }
                        break;
                    case 3:
                        if (selection == 0) {
                            phase = 2;
                            break;
                        }
                        if (selection == 1) {
                            phase = 3;
                            break;
                        }
                        if (selection == 2) {
                            phase = 3;
                            break;
                        }
                        if (selection == 3) {
                            phase = 1;
                            break;
                        }
                        if (selection == 4) {
                            phase = 3;
                            cycleBackward = false;
                            break;
                        }
                        if (selection == 5) {
                            phase = 3;
                        }
                        break;
                    case 4:
                        phase = 2;
                        break;
                    case 5:
                        phase = 2;
                        break;
                    case 6:
                        phase = 2;
                        break;
                    case 7:
                        if (selection == 0) {
                            phase = 2;
                            menuAction = 1;
                            cursorPositions[animPhase] = 0;
                            break;
                        }
                        if (selection == 1) {
                            phase = 3;
                            cycleBackward = false;
                            break;
                        }
                        if (selection == 2) {
                            phase = 1;
                            break;
                        }
                        // Rows 3 and up in menu 7 use the short flash.
                        phase = 3;
                        break;
                    case 8:
                        phase = 3;
                        break;
                    case 9:
                        if (selection == 0) {
                            phase = 2;
                            break;
                        }
                        phase = 2;
                        break;
                    case 10:
                        // Menu 10 skips the transition. menuAction 2 is handled later in this same
                        // call.
                        phase = 0;
                        menuAction = 2;
                        break;
                    default:
                        break;
                }
            } else if (isJustPressed(262144)) {
                // Menu 0 ignores this key. In the pause menu (3) it selects row 0, so it resumes
                // the game exactly as choosing that row would.
                if (animPhase == 3) {
                    phase = 2;
                    menuAction = 1;
                    cursorPositions[animPhase] = 0;
                } else if (animPhase == 10) {
                    setScreen(23);
                } else if (animPhase != 0) {
                    if (animPhase == 7) {
                        cursorPositions[animPhase] = 0;
                    }
                    menuAction = -2;
                    cursorCol = 0;
                    phase = 1;
                }
            } else if (!isJustPressed(4242) && !isJustPressed(8776)) {
                moveCursor(getMenuItemCount());
            } else {
                // Sideways keys change the value of the selected option in place
                int selection = cursorPositions[animPhase];
                // Only a few rows react to sideways keys. Menu 8 row 0 goes through menuAction 3,
                // which becomes 4 and toggles flagFour. The other listed rows run their confirm
                // action, with cycleBackward giving the direction.
                if (animPhase == 8 && selection == 0) {
                    menuAction = 3;
                    cursorCol = 0;
                    phase = 3;
                } else if (animPhase == 7 && selection == 1 || animPhase == 3 && selection == 4 || animPhase == 7 && selection == 4 || animPhase == 7 && selection == 5) {
                    menuAction = 1;
                    cursorCol = 0;
                    phase = 3;
                    cycleBackward = isJustPressed(4242);
                }
            }
        }
        // Drawing advances the transition counters and can bump menuAction, so the checks below
        // see the result in the same frame.
        drawMainLayer();
        if (menuAction == 2) {
            menuAction = 0;
            int selection = cursorPositions[animPhase];
            // Menu 0 row 0 rewrites animPhase and selection, so the switch below runs as if a
            // choice had been made in menu 1 or 2. Normally it starts the game with the saved
            // theme in slot byte 12.
            if (animPhase == 0 && selection == 0) {
                modeSelectShown = true;
                animPhase = 1;
                selection = readByte(12);
                bestScore3 = readByte(16 + selection);
                // menuLevels 1 makes back from menus 1 and 2 return straight to menu 0 (lines 383
                // and 614).
                menuLevels = bestScore3 < 12 ? 2 : 1;
                // With nothing saved, this falls through to menu 2 row 0, which opens the theme
                // menu instead.
                if (selection == 0 && bestScore3 == 0 && readByte(19) == 0) {
                    menuLevels = 1;
                    animPhase = 2;
                    selection = 0;
                    modeSelectShown = false;
                }
                if (readByte(18) == 12) {
                    menuLevels = 1;
                    animPhase = 2;
                    selection = 1;
                }
                cursorPositions[2] = 0;
            }
            switch (animPhase) {
                case 0:
                    if (selection == 1) {
                        animPhase = 2;
                        // Clamped to at least 1 because it is the item count of menu 6. A value of
                        // 4 or more also unhides the last row of menu 2.
                        difficulty3 = readByte(135);
                        if (difficulty3 < 1) {
                            difficulty3 = 1;
                        }
                        gameFinished = difficulty3 >= 4;
                        break;
                    }
                    if (selection == 3) {
                        animPhase = 7;
                        break;
                    }
                    if (selection == 4) {
                        animPhase = 9;
                        break;
                    }
                    if (selection == 2) {
                        setScreen(23);
                        newBadgeSeen = true;
                        saveSetting(7, 1);
                        break;
                    }
                    if (selection == 5) {
                        replayFlag = false;
                        setScreen(12);
                        break;
                    }
                    if (selection == 6) {
                        textScreenId = 105;
                        setScreen(16);
                        break;
                    }
                    if (selection == 7) {
                        // While showConfirm returns true, menuAction stays 2, so this branch runs
                        // again next frame. The action itself runs only when actionReady is set.
                        if (showConfirm(111)) {
                            menuAction = 2;
                            return;
                        }
                        if (actionReady) {
                            setScreen(6);
                        }
                        return;
                    }
                    break;
                case 1:
                    currentTheme = selection;
                    saveSetting(12, currentTheme);
                    // Page data depends on theme. Theme 0 uses altPageData, theme 2 uses
                    // lineTable, and any other value uses clearTable.
                    if (currentTheme == 0) {
                        activePageData = altPageData;
                    } else if (currentTheme == 2) {
                        activePageData = lineTable;
                    } else {
                        activePageData = clearTable;
                    }
                    loadFrame(currentTheme);
                    gameMode = 0;
                    resetBoard();
                    currentLevel = 0;
                    // A bestScore3 of 12 switches to the per-theme limit stored at bytes 13..15.
                    if (bestScore3 == 12) {
                        itemLimit = readByte(13 + currentTheme);
                    } else {
                        itemLimit = bestScore3;
                    }
                    // Any bonusLevel of 2 or more routes through screen 20 before play.
                    if (bonusLevel >= 2) {
                        introRequested = true;
                        setScreen(20);
                        break;
                    }
                    setScreen(24);
                    break;
                case 2:
                    if (selection == 0) {
                        animPhase = 1;
                    } else if (selection == 2) {
                        gameMode = 5;
                        itemLimit = -1;
                        activePageData = listData;
                        setScreen(3);
                    } else if (selection == 1) {
                        if (menuLevels == 1) {
                            animPhase = 0;
                        }
                        bestLevel = difficulty3;
                        gameMode = 1;
                        selectedValue = readInt(173);
                        setScreen(3);
                    } else if (selection == 3) {
                        setScreen(25);
                        currentLevel = 0;
                    } else if (selection == 4) {
                        animPhase = 4;
                    } else if (selection == 5) {
                        animPhase = 5;
                        unlockedStage = readByte(136);
                        stageConfirmed = false;
                    } else if (selection == 6) {
                        gameMode = 2;
                        selectedValue = readInt(79);
                        setScreen(3);
                    }
                    // Runs after every menu 2 choice, including those that only change menus.
                    loadFrame(1);
                    break;
                case 3:
                    {
                        int resumed = 0;
                        if (selection == 0) {
                            setScreen(prevState);
                            resumeAudio();
                            animPhase = returnPhase;
                            resumed = 1;
                        } else {
                            if (selection == 1) {
                                if (showConfirm(112)) {
                                    menuAction = 2;
                                    return;
                                }
                                if (actionReady) {
                                    if (gameMode == 0) {
                                        cursorColumn--;
                                        retryCount--;
                                        resetLevel();
                                        restartStage();
                                        retryState = 1;
                                        setScreen(11);
                                    } else if (gameMode != 1 && gameMode != 2) {
                                        resetBoard();
                                        initRound();
                                        pauseRequested = false;
                                        restartMode();
                                        setScreen(11);
                                    } else {
                                        endGame(false, null);
                                        prepareMode();
                                        setScreen(3);
                                    }
                                    // Cleared on all three retry paths.
                                    pauseRequested = false;
                                    animPhase = returnPhase;
                                }
                                return;
                            }
                            if (selection == 2) {
                                if (showConfirm(113)) {
                                    menuAction = 2;
                                    return;
                                }
                                if (actionReady) {
                                    // A failed save is ignored so that quitting still ends the
                                    // game.
                                    try {
                                        saveGame();
                                    } catch (Exception e) {}
                                    endGame(false, null);
                                    animPhase = 0;
                                    pauseRequested = false;
                                    if (gameMode != 1) {
                                        setScreen(17);
                                    }
                                    pauseRequested = false;
                                }
                                return;
                            }
                            if (selection == 3) {
                                animPhase = 8;
                            } else if (selection == 4) {
                                if (cycleBackward) {
                                    // Adding 4 before % keeps the result in 0..3, because Java's %
                                    // keeps the sign of the dividend. For example, 0 steps back to
                                    // 3.
                                    cursorX = (cursorX - 1 + 4) % 4;
                                } else {
                                    cursorX = (cursorX + 1) % 4;
                                }
                                saveSetting(8, cursorX);
                                commitSettings(true);
                            } else if (selection == 5) {
                                if (showConfirm(111)) {
                                    menuAction = 2;
                                    return;
                                }
                                if (actionReady) {
                                    endGame(false, null);
                                    setScreen(6);
                                    animPhase = returnPhase;
                                }
                                return;
                            }
                        }
                        // If cursorX changed while paused, the skin is reapplied. An activeCursorX
                        // of 0 means no skin was loaded, so loading is deferred by clearing
                        // skinLoaded.
                        if (resumed != 0) {
                            if (screenState == 4) {
                                if (activeCursorX != cursorX) {
                                    if (activeCursorX == 0) {
                                        skinLoaded = false;
                                        activeCursorX = cursorX;
                                    } else {
                                        restoreSkin();
                                        applySkin();
                                    }
                                } else {
                                    restoreSkin();
                                }
                            }
                            activeCursorX = cursorX;
                        }
                        break;
                    }
                case 4:
                    selectedOption = selection;
                    // Four-byte values are stored back to back. Option 2 reads offset 119 + 8 =
                    // 127.
                    optionValue = readInt(119 + selectedOption * 4);
                    animIndex = 10;
                    gameMode = 4;
                    setScreen(3);
                    break;
                case 5:
                    selectedOption = selection;
                    animIndex = 9;
                    gameMode = 6;
                    setScreen(3);
                    break;
                case 6:
                    animIndex = selection;
                    // Same 4-byte stride from offset 83. Row 3 reads offset 95.
                    selectedValue = readInt(83 + animIndex * 4);
                    gameMode = 3;
                    setScreen(3);
                    break;
                case 7:
                    if (selection == 0) {
                        animPhase = 8;
                        break;
                    }
                    if (selection == 1) {
                        if (cycleBackward) {
                            cursorX = (cursorX - 1 + 4) % 4;
                        } else {
                            cursorX = (cursorX + 1) % 4;
                        }
                        saveSetting(8, cursorX);
                        commitSettings(true);
                        // An activeCursorX of 0 means the skin was never loaded, so it must be
                        // loaded before it is applied.
                        if (activeCursorX == 0) {
                            loadSkin();
                        }
                        applySkin();
                        break;
                    }
                    if (selection == 2) {
                        prepareHighscores();
                        setScreen(13);
                        break;
                    }
                    if (selection == 3) {
                        if (showConfirm(114)) {
                            menuAction = 2;
                            return;
                        }
                        if (actionReady) {
                            eraseRecords();
                        }
                        return;
                    }
                    if (selection == 4) {
                        blackout = !blackout;
                        saveSetting(341, blackout ? 1 : 0);
                        commitSettings(true);
                        break;
                    }
                    if (selection == 5) {
                        // Toggles between 0 and 2. Anywhere else, any value of 2 or more counts as
                        // set.
                        if (bonusLevel >= 2) {
                            bonusLevel = 0;
                        } else {
                            bonusLevel = 2;
                        }
                        saveSetting(11, bonusLevel);
                        commitSettings(true);
                    }
                    break;
                case 8:
                    // flagFour is saved only on confirm. Going back (line 607) reloads it from
                    // byte 6, which discards sideways changes.
                    saveSetting(6, flagFour ? 1 : 0);
                    // Menu 8 returns to the pause menu during a game and to menu 7 otherwise.
                    animPhase = continueAvailable ? 3 : 7;
                    break;
                case 9:
                    if (selection == 0) {
                        textScreenId = 102;
                        setScreen(16);
                        break;
                    }
                    textScreenId = 103;
                    setScreen(16);
                    break;
                case 10:
                    if (selection == 0) {
                        setScreen(23);
                        break;
                    }
                    if (selection == 1) {
                        backgroundImage = null;
                        animPhase = 0;
                    }
                    break;
                default:
                    break;
            }
        } else if (menuAction == 4) {
            flagFour = !flagFour;
            menuAction = 0;
        } else if (menuAction == -1) {
            // Back: return to the parent menu
            menuAction = 0;
            // Menus 1, 4, 5 and 6 return to menu 2, except menu 1 under menuLevels 1. Every other
            // menu returns to the pause menu during a game and to menu 0 otherwise.
            if (animPhase != 6 && animPhase != 1 && animPhase != 4 && animPhase != 5) {
                if (animPhase == 8) {
                    flagFour = readByte(6) > 0;
                    animPhase = continueAvailable ? 3 : 7;
                } else if (continueAvailable) {
                    animPhase = 3;
                } else {
                    animPhase = 0;
                }
            } else if (menuLevels == 1 && animPhase == 1) {
                animPhase = 0;
            } else {
                animPhase = 2;
            }
        }
        // Dialog menus 3, 10 and 8 draw their own softkeys and return early, so no footer is drawn
        // under them.
        if (animPhase == 3) {
            sprites[39].selectPalette(0);
            drawSoftkeys(12, 11, 404);
            return;
        }
        if (animPhase == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 380, 352, 36);
            sprites[39].selectPalette(0);
            drawSoftkeys(12, 11, 394);
            return;
        }
        if (animPhase == 8) {
            if (continueAvailable) {
                sprites[39].selectPalette(0);
                drawSoftkeys(4, 5, 404);
                return;
            }
            sprites[39].selectPalette(1);
            drawSoftkeys(4, 5, 382);
            return;
        }
        if (screenState != 5 && screenState != 4 && screenState != 9 && screenState != 11) {
            if (screenState != 3) {
                sprites[37].tryAnimate(0 + softkeySet * 2, softkeyFrame, 175, 372, true);
            }
            sprites[39].selectPalette(0);
            drawMultiline(footerText, 0, 400, 0);
            if (screenState != 3) {
                sprites[39].selectPalette(1);
                drawSoftkeys(animPhase == 0 ? -1 : 12, 11, 382);
            }
        }
    }

    /**
     * Must stay above 0 whenever a cursor key is handled. moveCursor returns early on 0, and
     * drawMainLayer then draws no rows.
     */
    private static int getMenuItemCount() {
        if (animPhase == 6) {
            return difficulty3;
        } else if (animPhase == 5) {
            // The stage list shows one row past the unlocked stage, capped at 9. For example,
            // unlockedStage 3 gives 4 rows.
            if (unlockedStage == 9) {
                return unlockedStage;
            } else {
                return unlockedStage + 1;
            }
        } else if (animPhase == 1) {
            return readByte(17) == 12 ? 3 : 2;
        } else if (animPhase == 2) {
            // Menu 2 lists 7 rows only when difficulty3 is 4 or more. Otherwise it lists 6, hiding
            // the last row.
            return KEY_MAP[animPhase] - (difficulty3 >= 4 ? 0 : 1);
        } else {
            return KEY_MAP[animPhase];
        }
    }

    private static void moveCursor(int itemCount) {
        if (itemCount <= 0) {
            return;
        }

        if (isJustPressed(16388)) {
            // Adding itemCount - 1 instead of subtracting 1 keeps the modulo non-negative. With 6
            // items, row 0 wraps to row 5.
            cursorPositions[animPhase] += itemCount - 1;
        } else {
            if (!isJustPressed(33024)) {
                return;
            }

            ++cursorPositions[animPhase];
        }

        cursorPositions[animPhase] %= itemCount;
    }

    /**
     * boardData holds rows of 5 shorts. Index 2 reads entries 10..14.
     */
    private static void loadFrame(int index) {
        boardOriginX = boardData[index * 5 + 0];
        boardOriginY = boardData[index * 5 + 1];
        difficulty = boardData[index * 5 + 2];
        boardPhase = boardData[index * 5 + 3];
        boardCount = boardData[index * 5 + 4];
    }

    private static void drawMainLayer() {
        drawBackground(continueAvailable);
        if (animPhase == 3 || animPhase == 10) {
            // This writes back to the shared tick, so it stays at 5 while these menus are open.
            if (tick > 5) {
                tick = 5;
            }

            if (animPhase == 10) {
                drawExitBackdrop();
            }

            // Dialog box grows over the first five ticks
            int halfHeight = (animPhase == 3 ? 150 : 60) * tick / 5;
            int halfWidth = (animPhase == 3 ? 140 : 176) * tick / 5;
            int left = 175 - halfWidth;
            int top = (animPhase == 3 ? 201 : 160) - halfHeight;
            int width = halfWidth * 2;
            int height = halfHeight * 2;
            graphics.setColor(9474192);
            graphics.setClip(0, 0, 352, 416);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(0);
            graphics.drawRect(left, top, width, height);
            if (animPhase == 10) {
                graphics.setColor(0);
                graphics.fillRect(0, 708, 352, -292);
            }

            if (tick < 5) {
                return;
            }
        } else if (sprites[36].images[1] != null) {
            sprites[36].playNext(16, 0, 175, 201, false);
        } else {
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(9474192);
            graphics.fillRect(20, 48, 304, 320);
            graphics.setColor(0);
            graphics.drawRect(20, 48, 304, 320);
        }

        if (phase == 1) {
            sprites[36].playNext(1, cursorCol, 58, 78, false);
        } else if (animPhase != 10) {
            sprites[36].playNext(0, 0, 58, 78, false);
        }

        int animType = phase;
        int first = 0;
        int last = getMenuItemCount();
        int row = 0;
        // More than six items show a five-row window with the cursor on the third row. For 8 items
        // with the cursor on row 6, first is clamped from 4 to 3 and rows 3..7 show with only the
        // up arrow.
        if (last > 6) {
            // Scroll so that at most five rows are visible around the cursor
            first = cursorPositions[animPhase] - 2;
            int arrowFrames = sprites[36].totalDelay(8);
            if (first > last - 5) {
                first = last - 5;
            }

            if (first <= 0) {
                first = 0;
            } else {
                // totalDelay(8) must not be 0, or the modulo divides by zero.
                sprites[36].playNext(8, tick % arrowFrames, 175, 124, false);
            }

            if (last > first + 5) {
                last = first + 5;
                sprites[36].playNext(9, tick % arrowFrames, 175, 304, false);
            }
        }

        sprites[39].selectPalette(0);

        for (int item = first; item < last; ++item) {
            row = item - first;
            if (animType == 1) {
                sprites[36].playNext(3, cursorCol, 58, 140 - 10 + 36 * row, false);
            } else {
                sprites[36].playNext(2, 0, 58, 140 - 10 + 36 * row, false);
            }

            // In a flash, cursorCol counts frames and alternates the colour. The flash ends after
            // 4 frames for phase 2 or 2 for phase 3, bumping menuAction once.
            if (animType != 1 && cursorPositions[animPhase] == item) {
                graphics.setColor(16739840);
                if (animType == 2 || animType == 3) {
                    if (cursorCol++ % 2 == 0) {
                        graphics.setColor(14916452);
                    }

                    // && binds tighter than ||, so phase 2 always ends at 4 frames.
                    if (animType == 3 && cursorCol >= 2 || cursorCol >= 4) {
                        cursorCol = 0;
                        phase = 0;
                        ++menuAction;
                    }
                }

                graphics.fillRect(70, 140 - 6 + 36 * row, 212, 18);
                if (animType != 2) {
                    sprites[36].tryAnimate(4, 1, 58, 140 - 10 + 36 * row, true);
                }

                if (!continueAvailable && animPhase != 10) {
                    sprites[36].playNext(7, 0, 58, 140 - 10 + 36 * row, false);
                }
            }

            // Menu 0 row 2 keeps its own background and shows a badge until it has been chosen
            // once (line 323).
            if (animPhase == 0 && item == 2 && animType != 1) {
                if (cursorPositions[animPhase] != item) {
                    graphics.setColor(24523);
                    graphics.fillRect(70, 140 - 6 + 36 * row, 212, 18);
                }

                if (!newBadgeSeen) {
                    sprites[36].tryAnimate(49, 1, 300, 140 - 10 + 36 * row + 0, true);
                }
            }
        }

        // Equals 34 + 36 * row, where row is the last drawn row. Five rows give 178.
        int lineLength = 150 - 8 + 36 * row - 108;
        // In the slide, menuAction is bumped at the halfway frame, and the transition ends at the
        // last frame. The divider line shrinks and then grows back. With 10 frames, the divisor is
        // 6 at frame 5 and 3 at frame 8.
        if (animType == 1) {
            int frames = sprites[36].totalDelay(3);
            ++cursorCol;
            if (cursorCol == frames / 2) {
                ++menuAction;
            } else if (cursorCol == frames) {
                phase = 0;
                cursorCol = 0;
            }

            if (cursorCol <= frames / 2) {
                lineLength /= cursorCol + 1;
            } else {
                lineLength /= frames - cursorCol + 1;
            }
        } else {
            sprites[39].selectPalette(0);
            // Title is texts[KEY_MAP[menu + 22]] and rows are texts[KEY_MAP[menu + 11] + item].
            // For menu 2, the title is texts[31] and the rows are texts[44..50].
            drawMultiline(texts[KEY_MAP[animPhase + 11 + 11]], animPhase == 8 ? 0 : 90, 86, 0);
            int textBase = KEY_MAP[animPhase + 11];
            sprites[39].selectPalette(1);

            for (int item = first; item < last; ++item) {
                int rowIndex = item - first;
                String label;
                if (animPhase == 6) {
                    label = texts[item + textBase];
                } else {
                    label = texts[item + textBase];
                }

                if (cursorPositions[animPhase] == item || animPhase == 0 && item == 2) {
                    sprites[39].selectPalette(0);
                } else {
                    sprites[39].selectPalette(1);
                }

                drawMultiline(label, 74, 143 - 6 + 36 * rowIndex, 0);
                int percent;
                int digitX;
                int digits;
                if (animPhase == 2 && item == 0) {
                    // Three tracks of 24 add up to 72. Progress of 24, 12 and 0 shows 50. A third
                    // digit shifts the figure 12 pixels right.
                    percent = (getProgress(0) + getProgress(1) + getProgress(2)) * 100 / 72;
                    digits = percent >= 100 ? 3 : 2;
                    digitX = 286 + digits * 12 + 8;
                    drawDigits(percent, digitX - 6, 137 + 36 * rowIndex + 0, digits, 7);
                    sprites[22].playNext(40, 0, digitX + 12, 137 + 36 * rowIndex + 0, false);
                } else if (animPhase == 1) {
                    percent = 0;
                    switch (item) {
                        case 0:
                            // Each track is out of 24, so 18 shows 75.
                            percent = getProgress(0) * 100 / 24;
                            break;
                        case 1:
                            percent = getProgress(1) * 100 / 24;
                            break;
                        case 2:
                            percent = getProgress(2) * 100 / 24;
                            break;
                        default:
                            break;
                    }

                    drawDigits(percent, 252 + 0, 137 + 36 * rowIndex + 0, percent >= 100 ? 3 : 2, 7);
                    sprites[22].playNext(40, 0, 270 + 0, 137 + 36 * rowIndex + 0, false);
                }

                if (animPhase == 3 && item == 4 || animPhase == 7 && item == 1) {
                    // cursorX is kept in 0..3, so this reads texts 86..89.
                    drawMultiline(texts[86 + cursorX], 0, 137 + 36 * rowIndex, 49);
                    if (cursorPositions[animPhase] == item) {
                        sprites[36].playNext(15, 0, 224, 137 + 36 * rowIndex, true);
                    }
                }

                if (animPhase == 7 && item == 5) {
                    drawMultiline(texts[bonusLevel >= 2 ? 9 : 8], 0, 137 + 36 * rowIndex, 49);
                    if (cursorPositions[animPhase] == item) {
                        sprites[36].playNext(15, 0, 224, 137 + 36 * rowIndex, true);
                    }
                }

                if (animPhase == 7 && item == 4) {
                    drawMultiline(texts[blackout ? 9 : 8], 0, 137 + 36 * rowIndex, 49);
                    if (cursorPositions[animPhase] == item) {
                        sprites[36].playNext(15, 0, 224, 137 + 36 * rowIndex, true);
                    }
                }

                if (animPhase == 8) {
                    // Shows 'A', or 'B' when flagFour is set.
                    int letter = 65;
                    if (flagFour) {
                        letter = 66;
                    }

                    drawMultiline("" + (char) letter, 0, 137 + 36 * rowIndex, 49);
                    sprites[36].playNext(15, 0, 224, 137 + 36 * rowIndex, true);
                    sprites[39].selectPalette(1);
                    drawStringIndex(flagFour ? 107 : 106, 0, 185, 0);
                }
            }
        }

        graphics.setClip(0, 0, 352, 416);
        graphics.setColor(4934475);
        if (first != last && animPhase != 10) {
            graphics.drawLine(58, 108 + 0, 58, 108 + 0 + lineLength);
        }
    }

    /**
     * Both values are offset by 1 to skip frame 0, which is not used by either value. The second
     * value is drawn 76 pixels to the right.
     */
    private static void drawStatusRow(int y) {
        sprites[40].playNext(9, 0, 175, y, false);
        sprites[40].playNext(1 + currentLevel, 0, 175, y, false);
        sprites[40].playNext(1 + cursorColumn, 0, 175 + 76, y, false);
    }
}
