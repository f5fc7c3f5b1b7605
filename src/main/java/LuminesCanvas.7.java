import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fullscreen game canvas.
 */
public final class LuminesCanvas extends FullCanvas implements Runnable {

    // ========================================================================
    // Loop / Timing
    // ========================================================================
    public static boolean running = true;
    public static boolean paused = false;
    public static long elapsedTime = 0L;
    private static boolean finished;
    private static long clockTime;
    static boolean initialized;
    static String statusText;
    public static Graphics screenGraphics;
    public static int screenState = 0;
    public static int tickCount;
    private static int saveSlot;

    private static short[] boardData;
    private static short[] listData;
    private static short[] lineTable;
    private static short[] activePageData;
    private static short[] bonusTable;
    /** Per-stage layout bytes: 80 bytes of packed 4-bit cell types, then 3-byte piece entries. */
    private static byte[][] blockData = new byte[20][];
    private static byte[] byteBuffer;
    public static Element[] elements;
    public static int menuIndex;
    public static int difficulty;
    public static int itemLimit;
    public static Image screenImage;
    public static int gameMode;
    private static int mShift;
    private static boolean resumeScore;
    private static boolean enabled;
    private static boolean visible;
    private static int optionBits = 2;
    private static boolean ready;
    private static long playTime;
    private static long savedPlayTime;
    private static long startTime;
    private static long frameTime;
    private static long lastFrameTime;
    public static int frameDelta;
    private static int wallBreak;
    private static int surgeCap;
    private static int sweepCount;
    private static int comboCount;
    private static int clearCount;
    private static int clearedBlocks;
    private static long lastClearTime;
    private static int chainCount;
    private static boolean sweeping;
    private static int minSlopeGap;
    private static int slopeChance = 0;
    private static int hiPeakHalf = 0;
    private static int loPeakHalf = 0;
    private static int blinkDelay;
    private static int cellGap;
    private static boolean blocksFrozen;
    private static boolean clearPending;
    private static boolean canvasRedraw;
    private static boolean fireHeld;
    private static boolean holdDrop;
    private static boolean fallBarred;
    private static int newRecord;
    private static int extraCount;
    public static int stageIndex;
    public static int pieceCursor;
    private static int score;
    private static int lineScore;
    private static int hitTimer;
    private static int clearStreak;
    private static int savedScore;
    private static int mapLength;
    private static int savedLineScore;
    private static int savedExtraCount;
    private static int bonusTimer;
    private static int fadeStep;
    private static int savedTimer;
    private static int scrollOffsetX;
    private static int scrollOffsetY;

    // ========================================================================
    // Game data
    // ========================================================================
    public static Piece fallingPiece = new Piece();
    private static Piece mainBlock2 = new Piece();
    // The 12 cells of the queued pieces (three pieces of four cells).
    private static Block[] pieceCells = new Block[12];
    // The 4 cells of the second piece in mode 5.
    private static Block[] previewCells = new Block[4];
    // 16 columns x 10 rows grid.
    private static Block[] board;
    private static int bonusAccum;
    private static int bombAccum;
    private static int chanceAccum;
    private static int pauseCount;
    private static int scanOffset;
    private static int pointValue;
    private static int bonusStep;
    private static int messageValueA;
    private static int messageValueB;
    private static int randomSeed;
    private static int hitCount = 0;
    private static int keyHeld = 0;
    // (dx, dy) pairs of the eight neighbours of a cell.
    static final int[] dirOffsets = {-1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1};
    private static int edgeLeft;
    private static int edgeRight;
    static int colorSet = 0;
    private static int flashCounter = 0;
    private static int lastCol;
    private static int lastRow;
    private static int[] columnHeights = new int[36];
    private static boolean active;
    private static boolean softDrop;
    private static boolean hardDrop;
    private static int stuckOffset;
    private static int dropFactor;

    private static final int NO_BLOCK = 10;   // empty cell

    // ========================================================================
    // Helper methods
    // ========================================================================

    /**
     * Allocates the cell pools on the first call; on later calls seeds the random
     * generator and resets the level state.
     */
    private static void startLevel() {
        randomSeed = (int) clockTime;

        // The first call only allocates the 160 board cells and the piece cell pools and returns.
        // The seed above is still taken, but no level state is reset until a later call.
        if (board == null) {
            board = new Block[160];
            for (int i = 0; i < 160; i++) {
                board[i] = new Block();
            }
            for (int i = 0; i < 12; i++) {
                pieceCells[i] = new Block();
            }
            for (int i = 0; i < 4; i++) {
                previewCells[i] = new Block();
            }
            return;
        }
        if (gameMode == 5) {
            active = true;
            hitTimer = 8;
            edgeLeft = 0;
            edgeRight = 0;
            generatePiece(mainBlock2.blocks, 0);
            generatePiece(previewCells, 0);
            mainBlock2.setBounds(hitTimer, 16);
            // Worked example for mode 5: the second piece is bounded to columns 8..16 and spawns
            // at (8 + 16) / 2 - 1 = 11.
            mainBlock2.spawn((hitTimer + 16) / 2 - 1, null);
            mainBlock2.activate();
        } else {
            active = false;
            hitTimer = 16;
        }

        // Saved scores are read at offset 342 with a stride of 4 per slot. resumeScore is cleared
        // right after, so only the next start restores the score.
        score = resumeScore ? loadRecord(342 + saveSlot * 4) : 0;
        resumeScore = false;
        lineScore = 0;
        playTime = 0L;
        if (gameMode == 5 && itemLimit == -1) {
            stageIndex = -1;
        }
        resetTiming();

        // Mode 0 does not build its board here; only the other modes do.
        if (gameMode != 0) setupBoard();
        fadeStep = -1;
        bonusAccum = 0;
        bombAccum = 0;
        chanceAccum = 0;
    }

    /**
     * Clears the board (in mode 0 loads the stage layout), generates the first
     * pieces and stores the checkpoint state.
     */
    public static final void setupBoard() {
        for (int i = 0; i < 160; i++) {
            board[i].reset();
        }

        if (gameMode == 0) {
            // Two cells per byte, high nibble first.
            for (int i = 0; i < 160; i++) {
                int type;
                // Even cells take the high nibble and odd cells the low nibble of byte i >> 1. For
                // example, cell 5 reads the low nibble of byte 2, and the 160 cells fill exactly
                // the 80 layout bytes.
                if (i % 2 == 0) type = (blockData[stageIndex][i >> 1] >> 4) & 0x0F;
                else type = blockData[stageIndex][i >> 1] & 0x0F;
                board[i].setType(type);
                // Cells are 20 pixels square, so cell 17 sits at (20, 20).
                board[i].setPosition((i % 16) * 20, (i / 16) * 20);
            }
            pieceCursor = 0;
            // Each scripted piece takes 3 bytes after the layout, so 98 bytes give 6 entries.
            // Trailing bytes that do not fill an entry are dropped by the division.
            mapLength = (blockData[stageIndex].length - 80) / 3;
            for (int i = 0; i < 36; i++) columnHeights[i] = -1;
            lastRow = -3;
            flashCounter = 0;
            lastCol = -1;
            scanOffset = 0;
        }

        wallBreak = levelParam(3);
        // The result is 90 percent of wallBreak, truncated: 50 gives 45 and 15 gives 13.
        surgeCap = (90 * wallBreak) / 100;
        blocksFrozen = false;
        clearPending = false;
        fireHeld = true;
        holdDrop = true;
        fallBarred = false;
        softDrop = false;
        hardDrop = false;
        stuckOffset = 0;
        dropFactor = 0;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        // The order matters in mode 0: generatePiece consumes scripted entries through
        // pieceCursor. The falling piece gets the first entry and the queue at offsets 0, 4 and 8
        // gets the next three.
        generatePiece(fallingPiece.blocks, 0);
        generatePiece(pieceCells, 0);
        generatePiece(pieceCells, 4);
        generatePiece(pieceCells, 8);
        fallingPiece.setBounds(0, hitTimer);
        // The spawn column is half the bound minus one: 7 with hitTimer 16, or 3 in mode 5 where
        // hitTimer is 8.
        fallingPiece.spawn(hitTimer / 2 - 1, null);
        fallingPiece.activate();
        initRound();

        clearCount = 0;
        clearedBlocks = 0;
        comboCount = 0;
        lastClearTime = 0L;
        chainCount = 0;
        sweeping = false;
        bonusTimer = 0;
        clearStreak = 0;
        colorSet = 0;
        // These saved values are what restoreCheckpoint later brings back.
        savedPlayTime = playTime;
        savedScore = score;
        savedLineScore = lineScore;
        savedExtraCount = extraCount;
        sweepCount = 0;
        savedTimer = -1;
        if (newRecord >= 999999) newRecord = 999999;
    }

    /** Restarts the play clock from zero. */
    public static final void resumeGame() {
        playTime = 0L;
        savedPlayTime = 0L;
        // tick computes playTime as clockTime - startTime, so this restarts the play clock at
        // zero.
        startTime = clockTime;
        startTiming();
        canvasRedraw = false;
        clearKeys();
    }

    public static final void startIfNeeded() {
        if (!canvasRedraw) {
            stopPlayer();
            canvasRedraw = true;
            frameDelta = 0;
        }
    }

    private static void requestReset() {
        finished = true;
        canvasRedraw = false;
        updateTimer(true);
    }

    /** Samples the clock; the frame delta is kept in the range 0..9. */
    private static void updateTimer(boolean reset) {
        lastFrameTime = frameTime;
        frameTime = readClock();
        if (reset) {
            frameDelta = 0;
            return;
        }
        // Only the gap modulo 10 survives: a gap of 23 gives 3 and a gap of 10 gives 0.
        frameDelta = (int) ((frameTime - lastFrameTime + 10L) % 10L);
    }

    /** Linear congruential generator; returns a value in 0..bound-1 (0 for a bound of 0). */
    private static int nextRandom(int bound) {
        if (bound != 0) {
            // The multiply can overflow int and the seed can go negative. A bound of 0 skips the
            // step, so such calls do not advance the sequence.
            randomSeed = (randomSeed * 59051 + 177149) % 14348907;
            // Java's % keeps the dividend's sign, so a negative remainder is negated to land in
            // 0..bound-1.
            if ((bound = randomSeed % bound) < 0) {
                bound = -bound;
            }
        }
        return bound;
    }

    /**
     * Fills four cells starting at offset with a new piece: in mode 0 from the
     * stage's scripted entries while they last, otherwise at random by the level's
     * chances.
     */
    private static void generatePiece(Block[] cells, int offset) {
        boolean specialPlaced = false;
        int shape = 0;
        int[] types = new int[4];
        if (gameMode == 0) {
            if (pieceCursor < mapLength) {
                // Each entry is three bytes. The low nibble of the first byte is the shape, and
                // the next two bytes hold the four cell types, high nibble first. Entry 2 reads
                // bytes 86..88. Scripted pieces return early, so they never receive a bonus cell.
                int scriptedShape = blockData[stageIndex][80 + pieceCursor * 3] & 0xf;
                byte top = blockData[stageIndex][80 + pieceCursor * 3 + 1];
                cells[offset].setType((top & 0xf0) >> 4);
                cells[offset + 1].setType(top & 0xf);
                byte bottom = blockData[stageIndex][80 + pieceCursor * 3 + 2];
                cells[offset + 2].setType((bottom & 0xf0) >> 4);
                cells[offset + 3].setType(bottom & 0xf);
                setShape(scriptedShape, cells, offset);
                pieceCursor++;
                return;
            }
            int roll;
            // Parameters 11 and 12 are cumulative percentages. With 50 and 80, a piece is square
            // half the time, shape 6 30 percent of the time and skewed 20 percent. If parameter 12
            // is not above parameter 11, shape 6 is never chosen.
            if ((roll = nextRandom(100)) < levelParam(11)) {
                shape = 0;
            } else if (roll < levelParam(12)) {
                shape = 6;
            } else {
                shape = 1;
            }
            // The two colours are always 0 and 1 in some order. With option bit 0 set, variant 1
            // shifts them to 1 and 2, and variant 2 doubles them to 0 and 2, so the pair comes
            // from three colours.
            int mainColor = nextRandom(2);
            int otherColor = 1 - mainColor;
            if ((optionBits & 1) != 0) {
                int variant;
                if ((variant = nextRandom(3)) == 1) {
                    mainColor++;
                    otherColor++;
                } else if (variant == 2) {
                    mainColor *= 2;
                    otherColor *= 2;
                }
            }
            // Parameters 13, 14 and 15 are cumulative thresholds. Below 13 the piece is one
            // colour; below 14 one random cell differs; below 15 it splits two and two; otherwise
            // cells 1 and 3 differ.
            int pattern = nextRandom(100);
            for (int k = 0; k < 4; k++) {
                types[k] = mainColor;
            }
            if (pattern >= levelParam(13)) {
                if (pattern < levelParam(14)) {
                    types[nextRandom(4)] = otherColor;
                } else if (pattern < levelParam(15)) {
                    // Start is already 0..3, so first equals start. With start 3, cells 3 and 0
                    // keep the main colour and cells 1 and 2 take the other.
                    int start = nextRandom(4);
                    int first = start % 4;
                    types[(start + 1) % 4] = mainColor;
                    types[first] = mainColor;
                    int third = (start + 2) % 4;
                    types[(start + 3) % 4] = otherColor;
                    types[third] = otherColor;
                } else {
                    // In the square layout cells 1 and 3 are the top-right and bottom-left
                    // corners, so this split is diagonal.
                    types[3] = otherColor;
                    types[1] = otherColor;
                }
            }
            int bombRange;
            if ((bombRange = levelParam(9)) != 0) {
                bombAccum++;
                // The odds grow with every piece that passes without a special. With range 20 and
                // an accumulator of 5, the draw wins on 20..24 out of 0..24, which is 5 in 25.
                if (nextRandom(bombAccum + bombRange) >= bombRange) {
                    // A win subtracts the full range, so the accumulator can go negative and lower
                    // the next odds.
                    bombAccum -= bombRange;
                    int kind = nextRandom(bombRange);
                    int slot = nextRandom(4);
                    if (kind < levelParam(6)) {
                        types[slot] = 3;
                    } else if (kind < levelParam(7)) {
                        types[slot] = 4;
                    } else if (kind < levelParam(8)) {
                        types[slot] = 5;
                    } else {
                        types[slot] = 6;
                    }
                    specialPlaced = true;
                }
            }
            int chanceRange;
            if ((chanceRange = levelParam(10)) != 0) {
                chanceAccum++;
                // The chance accumulator still grows when a special already took this piece.
                if (!specialPlaced && nextRandom(chanceAccum + chanceRange) >= chanceRange) {
                    chanceAccum -= chanceRange;
                    types[nextRandom(4)] = 7;
                    specialPlaced = true;
                }
            }
        } else {
            if (gameMode == 5) {
                int roll;
                // Mode 5 keeps 7 entries per difficulty; difficulty 2 reads entries 49 and 50.
                if ((roll = nextRandom(100)) < activePageData[35 + difficulty * 7]) {
                    shape = 0;
                } else if (roll < activePageData[36 + difficulty * 7]) {
                    shape = 6;
                } else {
                    shape = 1;
                }
            }
            for (int k = 0; k < 4; k++) {
                // Outside mode 0, cells are plain colours 0 or 1, with no specials.
                types[k] = nextRandom(2);
            }
        }
        int bonusRange;
        if (gameMode != 6 && (bonusRange = levelParam(4)) != 0) {
            bonusAccum++;
            // Strict > gives one less winning value than the other rolls: range 20 with an
            // accumulator of 5 wins on 21..24, which is 4 in 25. Mode 6 never gets this roll.
            if (!specialPlaced && nextRandom(bonusAccum + bonusRange) > bonusRange) {
                bonusAccum -= bonusRange;
                types[nextRandom(4)] += 12;
            }
        }
        for (int k = 0; k < 4; k++) {
            cells[offset + k].setType(types[k]);
        }
        setShape(shape, cells, offset);
    }

    /**
     * Places four cells: shape 0 is a 2x2 square, shape 1 a skewed piece, any
     * other shape a row of three with the fourth cell cleared.
     */
    private static void setShape(int shape, Block[] cells, int offset) {
        switch (shape) {
            case 0:
                // The square's cells go clockwise from the top-left. The pattern split in
                // generatePiece relies on this order.
                cells[offset + 0].setPosition(0, 0);
                cells[offset + 1].setPosition(20, 0);
                cells[offset + 2].setPosition(20, 20);
                cells[offset + 3].setPosition(0, 20);
                return;
            case 1:
                cells[offset + 0].setPosition(0, 20);
                cells[offset + 1].setPosition(20, 20);
                cells[offset + 2].setPosition(20, 0);
                cells[offset + 3].setPosition(40, 0);
                return;
            default:
                cells[offset + 0].setPosition(0, 20);
                cells[offset + 1].setPosition(20, 20);
                cells[offset + 2].setPosition(40, 20);
                // The fourth cell is reset and stacked on the middle cell, so only three cells
                // show.
                cells[offset + 3].reset();
                cells[offset + 3].setPosition(20, 20);
                return;
        }
    }

    /** Stores the current score and play time as the checkpoint. */
    public static final void saveCheckpoint() {
        // Line score and extra count are not saved here; they keep the values stored by
        // setupBoard.
        clearCount = 0;
        savedScore = score;
        savedPlayTime = playTime;
    }

    /** Restores the checkpoint state and reloads the record for the current difficulty. */
    private static void restoreCheckpoint() {
        score = savedScore;
        lineScore = savedLineScore;
        extraCount = savedExtraCount;
        newRecord = loadRecord(237 + difficulty * 4);
    }

    /**
     * Add points to the current score, saturating at 999999, and raise the
     * record to match.
     */
    public static final void addScore(int amount) {
        // Clamping the score first keeps the record at or below 999999 too.
        score += amount;
        if (score >= 999999) score = 999999;
        if (newRecord >= 999999) newRecord = 999999;
        if (score >= newRecord) newRecord = score;
    }

    public static final void countEdgeHits(int col, int row) {
        if (gameMode == 5) {
            // With hitTimer 8, a value of 7 counts toward both edgeLeft and edgeRight.
            if (getTile(col, row).getColumn() < hitTimer) edgeLeft++;
            if (getTile(col, row).getColumn() > hitTimer - 2) edgeRight++;
        }
    }

    /**
     * One game update: input and piece handling, time limits, falling cells,
     * and — once the board changed — the landing and 2x2 match scan.
     */
    private static void tick() {
        if (screenState != 21) {
            if (active) updatePiece();
            if (fireHeld) {
                handleInput();
            }
        }

        // While pauseCount is nonzero, playTime stays frozen.
        if (pauseCount == 0) playTime = clockTime - startTime;
        if (clearPending) {
            clearPending = false;
            finishRound();
            setPieceMove(true, null);
        }
        // The time limits compare playTime with the table value times 1000.
        if (gameMode == 4 && playTime >= bonusTable[0 + mShift] * 1000) {
            onCommandAction(true, null);
        }
        if (gameMode == 6 && playTime >= byteBuffer[0 + mShift] * 1000) {
            onCommandAction(false, null);
        }

        // Move falling cells down one row.
        for (int col = 0; col < 16; col++) {
            // Rows are walked bottom-up, so whatever lay below has already moved. The slot under a
            // falling cell then holds the empty cell that was swapped up.
            for (int row = 9; row >= 0; row--) {
                Block cell = board[row * 16 + col];
                if (!cell.frozen) continue;
                int idx = row * 16 + col;
                // This is a swap, not a copy; the cell that comes up keeps its old position.
                board[idx] = board[idx + 16];
                idx += 16;
                board[idx] = cell;
                cell.setPosition(col * 20, (row + 1) * 20);
                // The cell keeps falling while a row below exists and that cell is empty or
                // falling. Otherwise it has landed, and the settle pass below must run.
                if (idx + 16 < 160 && (board[idx + 16].type == NO_BLOCK || board[idx + 16].frozen)) {
                    cell.frozen = true;
                } else {
                    blocksFrozen = true;
                }
            }
        }

        // The offset eases toward zero by 10 per tick and snaps to zero on overshoot: 25, 15, 5,
        // then 0.
        if (scrollOffsetX != 0) {
            int step = 10;
            if (scrollOffsetX > 0) {
                step = -10;
            }
            scrollOffsetX += step;
            if (scrollOffsetX * step > 0) {
                scrollOffsetX = 0;
            }
        }

        if (fireHeld) {
            if (gameMode == 5) mainBlock2.tickFall();
            fallingPiece.tickFall();
        }
        updateTiming();

        // The settle and match pass runs only after a cell landed or was removed.
        if (!blocksFrozen) return;
        blocksFrozen = false;

        // Cells on the floor stay put; cells above an empty or falling cell start falling.
        for (int i = 159; i >= 144; i--) {
            if (board[i].type != NO_BLOCK) board[i].flags &= ~0xf82;
        }
        for (int i = 143; i >= 0; i--) {
            if (board[i].type != NO_BLOCK) {
                if (board[i + 16].type == NO_BLOCK || board[i + 16].frozen) {
                    board[i].frozen = true;
                    board[i].flags &= ~0xf82;
                } else {
                    // Resting cells keep 0x800, so a square already marked does not restart its
                    // effect below.
                    board[i].flags &= ~0x782;
                }
            }
        }
        if (gameMode == 6) {
            markMatches();
        }
        // Mark every 2x2 square of matching cells.
        for (int col = 0; col < 15; col++) {
            for (int row = 8; row >= 0; row--) {
                Block cur = board[row * 16 + col];
                if (cur.type >= NO_BLOCK || cur.frozen) continue;

                boolean triNE = false;
                int i4 = row * 16 + col;
                Block right = board[i4 + 1];
                Block below = board[i4 + 16];
                Block downRight = board[i4 + 16 + 1];
                // A special cell has no colour of its own. The square's colour comes from the
                // first plain cell among right and below, and if both are special any non-empty
                // down-right completes it.
                if (cur.type >= 3) {
                    if (right.type >= 3 && right.type <= 8) {
                        if (below.type >= 3 && below.type <= 8) {
                            if (downRight.type < NO_BLOCK) triNE = true;
                        } else if (below.type < NO_BLOCK && downRight.accepts(below.type)) {
                            triNE = true;
                        }
                    } else if (right.type < NO_BLOCK && below.accepts(right.type) && downRight.accepts(right.type)) {
                        triNE = true;
                    }
                } else {
                    if (right.accepts(cur.type) && below.accepts(cur.type) && downRight.accepts(cur.type)) triNE = true;
                }
                if (triNE) {
                    if ((cur.flags & 0x800) == 0) cur.startEffect(0x02);
                    // The top-left corner gets 0x800 | 0x200, the right cell 0x400 | 0x200, and
                    // the lower two 0x200.
                    cur.flags |= 2560;
                    right.flags |= 1536;
                    below.flags |= 512;
                    downRight.flags |= 512;
                } else if ((cur.flags & 2049) == 2048) {
                    cur.flags &= -2049;
                    cur.clearEffect();
                    right.flags &= -1025;
                }
            }
        }

        for (int i = 0; i < 160; i++) {
            Block cur = board[i];
            // This selects cells with 0x200 and 0x40 set and 0x1 clear. Empty cells carry flags of
            // 1, so they never match.
            if ((cur.flags & 577) == 576) {
                markConnected(i % 16, i / 16);
            }
            // Same test with 0x20 in place of 0x40, limited to types up to 6.
            if ((cur.flags & 545) == 544 && cur.type <= 6) {
                markLinked(i % 16, i / 16, cur.type);
            }
        }
    }

    /**
     * Flood-marks the group of cells connected to the given cell, triggering the
     * special cells (types 3 to 6) it contains.
     */
    private static void markConnected(int col, int row) {
        Block cell = board[row * 16 + col];
        Block cur = cell;
        cell.flags |= 0x80;         // mark as checked
        if (cur.type >= 3 && cur.type <= 6) {
            markLinked(col, row, cur.type);
        }
        // Recursion can reach 160 frames. It ends only if canAccept rejects cells already carrying
        // 0x80.
        if (row + 1 < 10 && board[(row + 1) * 16 + col].canAccept(cur.type)) markConnected(col, row + 1);
        if (row - 1 >= 0 && board[(row - 1) * 16 + col].canAccept(cur.type)) markConnected(col, row - 1);
        if (col + 1 < 16 && board[  (row) * 16 + col + 1].canAccept(cur.type)) markConnected(col + 1, row);
        if (col - 1 >= 0 && board[  (row) * 16 + col - 1].canAccept(cur.type)) markConnected(col - 1, row);
    }

    /**
     * Line-mark the eight neighbours of a marked bomb and the full row/column of a
     * marked flash/wipe, recursing through further marked hits.
     */
    private static void markLinked(int col, int row, int type) {
        Block target = getTile(col, row);

        if (target.type >= NO_BLOCK) return;                            // empty cell — nothing to mark
        // The target is marked first so that chained calls never revisit it.
        target.flags |= 0x100;
        if (type == 3) {
            for (int j = 0; j < 8; j++) {
                Block cur = getTile(col + dirOffsets[j * 2], row + dirOffsets[j * 2 + 1]);
                if (cur.type < NO_BLOCK && (cur.flags & 0x100) == 0) {
                    cur.flags |= 0x100;
                    // Bomb neighbours chain when 0x20 is set and 0x1 clear. Row and column hits
                    // below also require 0x200.
                    if ((cur.flags & 0x21) == 32 && !cur.frozen && cur.type <= 6) markLinked(col + dirOffsets[j * 2], row + dirOffsets[j * 2 + 1], cur.type);
                }
            }
        }
        if (type == 4 || type == 6) {
            for (int col2 = 0; col2 < 16; col2++) {
                Block cur = getTile(col2, row);
                if (cur.type < NO_BLOCK && (cur.flags & 0x100) == 0) {
                    cur.flags |= 0x100;
                    if ((cur.flags & 0x221) == 544 && !cur.frozen && cur.type <= 6) markLinked(col2, row, cur.type);
                }
            }
        }
        if (type == 5 || type == 6) {
            for (int row2 = 0; row2 < 10; row2++) {
                Block cur = getTile(col, row2);
                if (cur.type < NO_BLOCK && (cur.flags & 0x100) == 0) {
                    cur.flags |= 0x100;
                    if ((cur.flags & 0x221) == 544 && !cur.frozen && cur.type <= 6) markLinked(col, row2, cur.type);
                }
            }
        }
    }

    /**
     * Removes the cells marked for clearing and, outside modes 4 to 7, awards the
     * board bonus.
     */
    private static void finishRound() {
        // Mark hit cells as empty and reset flags
        for (int i = 159; i >= 0; i--) {
            // This selects cells with 0x1000 set and 0x1 clear. Setting flags to 1 keeps the new
            // empty cell out of every masked test.
            if ((board[i].flags & 0x1001) == 0x1000) {
                board[i].type = NO_BLOCK;
                board[i].flags = 1;
                blocksFrozen = true;
            }
        }
        clearStreak = 0;

        if (gameMode != 4 && gameMode != 5 && gameMode != 6 && gameMode != 7) {
            // A result of NO_BLOCK pays messageValueB, 11 pays nothing, and any other value pays
            // messageValueA.
            int result = gridColor();
            if (result == NO_BLOCK) {
                addScore(messageValueB);
                hitCount = 20;
                return;
            }
            if (result != 11) {
                addScore(messageValueA);
                keyHeld = 20;
            }
        }
    }

    /**
     * Detonates a special cell: type 3 clears its eight neighbours, type 4 its
     * row, type 5 its column and type 6 both, chaining into other special cells.
     */
    private static void explodeCell(int col, int row) {
        Block origin = getTile(col, row);
        Block cur = origin;
        // Setting 0x2000 first stops chained explosions from re-entering this cell.
        cur.flags |= 0x2000;
        if (cur.type == 4) cur.startEffect(0x4);
        else if (cur.type == 5) cur.startEffect(0x5);
        else if (cur.type == 6) cur.startEffect(0x6);
        if (cur.type == 3) {
            int offsets[] = {-1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1};
            for (int j = 0; j < 8; j++) {
                Block cell = getTile(col + offsets[j * 2], row + offsets[j * 2 + 1]);
                // A special neighbour explodes first and ends as NO_BLOCK. The check below then
                // skips it, so it is scored only once.
                if (cell.type >= 3 && cell.type <= 6 && (cell.flags & 0x2000) == 0) {
                    explodeCell(col + offsets[j * 2], row + offsets[j * 2 + 1]);
                }
                if (cell.type < NO_BLOCK) {
                    int points = pointValue;
                    if (cell.type == 8) {
                        points += bonusStep;
                        cell.effectFrame = points;
                        cell.startEffect(0x20);
                    }
                    if (cell.type == 7) {
                        queueEffect(cell);
                    }
                    addScore(points);
                    countEdgeHits(col + offsets[j * 2], row + offsets[j * 2 + 1]);
                    // Cells already carrying 0x1000 are not counted again.
                    if ((cell.flags & 0x1000) == 0) clearedBlocks++;
                    cell.type = NO_BLOCK;
                    cell.flags = 1;
                    cell.startEffect(0x7);
                }
            }
        }
        if (cur.type == 4 || cur.type == 6) {
            for (int col2 = 0; col2 < 16; col2++) {
                Block cell = getTile(col2, row);
                if (cell.type >= 3 && cell.type <= 6 && (cell.flags & 0x2000) == 0) {
                    explodeCell(col2, row);
                }
                // The origin is skipped here and scored once at the end. Type 6 runs both the row
                // and column sweeps.
                if (cell.type < NO_BLOCK && col2 != col) {
                    int points = pointValue;
                    if (cell.type == 8) {
                        points += bonusStep;
                        cell.effectFrame = points;
                        cell.startEffect(0x20);
                    }
                    if (cell.type == 7) {
                        queueEffect(cell);
                    }
                    addScore(points);
                    countEdgeHits(col2, row);
                    if ((cell.flags & 0x1000) == 0) clearedBlocks++;
                    cell.type = NO_BLOCK;
                    cell.flags = 1;
                    cell.startEffect(0x7);
                }
            }
        }
        if (cur.type == 5 || cur.type == 6) {
            for (int row2 = 0; row2 < 10; row2++) {
                Block cell = getTile(col, row2);
                if (cell.type >= 3 && cell.type <= 6 && (cell.flags & 0x2000) == 0) {
                    explodeCell(col, row2);
                }
                if (cell.type < NO_BLOCK && row2 != row) {
                    int points = pointValue;
                    if (cell.type == 8) {
                        points += bonusStep;
                        cell.effectFrame = points;
                        cell.startEffect(0x20);
                    }
                    if (cell.type == 7) {
                        queueEffect(cell);
                    }
                    addScore(points);
                    countEdgeHits(col, row2);
                    if ((cell.flags & 0x1000) == 0) clearedBlocks++;
                    cell.type = NO_BLOCK;
                    cell.flags = 1;
                    cell.startEffect(0x7);
                }
            }
        }
        // The origin is cleared last because both type checks above read its type.
        origin.type = NO_BLOCK;
        origin.flags = 1;
        clearedBlocks++;
        addScore(pointValue);
        countEdgeHits(col, row);
        blocksFrozen = true;
    }

}
