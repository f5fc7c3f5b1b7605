import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LuminesCanvas extends FullCanvas implements Runnable {
    public static boolean running = true;
    public static boolean paused = false;
    public static long gameStartTime = 0L;
    private static long currentTime;
    public static long lastFrameTime;
    static boolean itemChosen;
    static String chosenItemName;
    public static Graphics graphics;
    public static int gameState = 0;
    public static int frameCount;
    private static short[] spriteOffsets;
    private static short[] frameData;
    private static short[] levelParams;
    private static short[] animData;
    private static short[] layoutData;
    public static SpriteSheet[] sprites;
    public static Image[] images;
    private static boolean initialized;
    public static int scoreValue;
    public static int stageIndex;
    public static Image menuImage;
    public static int gameMode;
    public static int frameDelta;
    private static int maxSweepClear;
    private static int sweepBase;
    private static int clearedTotal;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int shakeTimer = 0;
    private static int flashTimer = 0;
    private static int messageTimer;
    private static int messageId;
    private static int bonusTimer;
    private static int bonusType;
    private static int playerCharacter = -1;
    private static int splitColumn;
    private static int slideOffset;
    private static boolean leftSideActive;
    private static int splitAnimFrame;
    public static Piece playerPiece = new Piece();
    private static Piece opponentPiece = new Piece();
    private static Block[] queueBlocks = new Block[12];
    private static Block[] board;
    private static int practiceMode;
    private static int gemCount = 0;
    private static int gemDisplay;
    private static int specialAnim;
    private static int gemWriteIndex;
    // Flying gem particles: progress, start x, start y per entry
    private static int[] gemParticles = new int[36];
    private static boolean aiEnabled;
    private static boolean aiHasTarget;
    private static boolean aiCanDrop;
    private static int aiDropDelay;
    private static int aiThinkDelay;
    private static int aiDropTimer;
    private static int aiThinkTimer;
    private static int aiTargetColumn;
    private static int aiTargetRotation;
    private static int[] simBoard = new int[160];
    private static int[] columnTops = new int[16];
    // Column, rotation and score for every candidate move
    private static int[] moveScores = new int[192];
    // Column, row and kind for each of the four blocks of the simulated piece
    private static int[] simPiece = new int[12];
    private static int bestColumn;
    private static int bestRotation;
    private static int sweepPos;
    private static int sweepColumn;
    private static int sweepBonusFlag;
    private static int sweepClearCount;
    private static int beatIndex;
    private static long beatStart;
    private static long sweepStartTime;
    private static long sweepPeriod;
    private static boolean sweepRunning;
    private static boolean sweepWrapped;
    private static boolean confirming;
    private static int menuIndex;
    private static int blinkCounter = 0;

    private static void drawVersusBar() {
        SpriteSheet effects = sprites[34];
        SpriteSheet portraits = sprites[37];
        SpriteSheet.setClip(14, 0, 14 + splitColumn * 20, 416);
        if (splitAnimFrame >= 0 && leftSideActive) {
            // While the split effect plays, the active side alternates each frame between its
            // sprite and a solid bar.
            if (frameCount % 2 == 0) {
                sprites[24].drawFrame(1, 0, 175, 201, false);
            } else {
                graphics.setColor(15122110);
                graphics.fillRect(14, 368, 14 + splitColumn * 20 - 14, 14);
            }
        } else {
            sprites[24].drawFrame(1, 0, 175, 201, false);
        }
        SpriteSheet.setClip(18 + splitColumn * 20, 0, 338, 416);
        if (splitAnimFrame >= 0 && !leftSideActive) {
            if (frameCount % 2 == 0) {
                sprites[24].drawFrame(2, 0, 175, 201, false);
            } else {
                graphics.setColor(12570111);
                graphics.fillRect(18 + splitColumn * 20, 368, 324, 14);
            }
        } else {
            sprites[24].drawFrame(2, 0, 175, 201, false);
        }
        SpriteSheet.clearClip();
        int playerFrame = playerCharacter * 2;
        int opponentFrame = levelParams[34 + stageIndex * 7] * 2;
        // Each portrait is centred on its side of the bar. A frame index is character * 2.
        portraits.playAnimation(playerFrame, frameDelta, (14 + splitColumn * 20 + 14 >> 1) + (leftSideActive ? slideOffset : 0), 372, true);
        // The same animation is drawn twice; keep it from advancing twice per frame
        if (playerFrame == opponentFrame) {
            portraits.frameTimes[opponentFrame] -= frameDelta;
        }
        portraits.playAnimation(opponentFrame, frameDelta, (18 + splitColumn * 20 + 14 + 324 >> 1) - (leftSideActive ? 0 : slideOffset), 372, true);
        int effectX = splitColumn * 20 + 6;
        // The split effect advances one frame per draw. It becomes idle (-1) once the animation
        // ends and the slide has finished.
        if (splitAnimFrame >= 0 && !effects.drawFrame(18, splitAnimFrame++, effectX, 366, false) && slideOffset == 0) {
            splitAnimFrame = -1;
        }
        if (slideOffset != 0) {
            // Slides back 6 pixels per frame, clamped at 0.
            slideOffset -= 6;
            if (slideOffset <= 0) {
                slideOffset = 0;
            }
        }
    }

    private static void addGemParticle(Block block) {
        // Ring of 12 particles with 3 ints each. The index moves before writing, so -3 restarts at
        // slot 0, and a thirteenth gem overwrites the oldest.
        gemWriteIndex = (gemWriteIndex + 3) % 36;
        gemParticles[gemWriteIndex + 0] = 0;
        gemParticles[gemWriteIndex + 1] = block.x;
        gemParticles[gemWriteIndex + 2] = block.y;
    }

    private static void drawGems() {
        int gaugeY = 26;
        if (gameState == 21) {
            gaugeY = 170;
        }
        if (optionValue(10) == 0) {
            return;
        }
        sprites[22].drawFrame(1, 0, 280, gaugeY, false);
        if (gemDisplay >= 0) {
            if (gemDisplay >= 4) {
                gemDisplay = 3;
            }
            // Four gems turn into one special piece, but not while the queue head is already
            // special (kind 9).
            if (specialAnim == 0 && gemCount >= 4 && queueBlocks[0].kind != 9) {
                gemCount -= 4;
                specialAnim = 1;
            }
            sprites[35].playAnimation(302 + gemDisplay, 1, 280, gaugeY, true);
        }
        if (specialAnim > 0) {
            if (gameState == 21) {
                specialAnim = 7;
            }
            // In state 21 the counter is forced to 7 and becomes 8 here, so the icon stays parked
            // at the gauge. The ==8 test never fires and the conversion at 32 is never reached.
            if (specialAnim++ == 8) {
                gemDisplay = gemCount - 1;
            }
            if (specialAnim >= 8) {
                // From frame 8 to frame 32 the icon flies from (280, gaugeY) to (76, 26) in 24
                // steps. For example, step 12 puts it at x 178.
                int flyX = 280 + -204 * (specialAnim - 8) / 24;
                int flyY = gaugeY + (26 - gaugeY) * (specialAnim - 8) / 24;
                sprites[35].drawFrame(288, 0, flyX, flyY, false);
                if (specialAnim >= 32 && gameState != 21) {
                    queueBlocks[0].kind = 9;
                    queueBlocks[0].flags |= 0x8000;
                    queueBlocks[0].setPosition(0, 0);
                    queueBlocks[1].setPosition(20, 0);
                    queueBlocks[2].setPosition(0, 20);
                    queueBlocks[3].setPosition(20, 20);
                    specialAnim = 0;
                }
            }
        }
        if (gemWriteIndex < 0) {
            return;
        }
        for (int slot = 0; slot < 36; slot += 3) {
            if (gemParticles[slot + 0] >= 0) {
                if (gemParticles[slot + 0] <= 24) {
                    int startX;
                    // Straight-line flight from the block's position, offset by (16, 138), to the
                    // gauge at (290, gaugeY + 10) over 24 steps. For example, step 12 is halfway.
                    int particleX = (startX = 16 + gemParticles[slot + 1]) + (290 - startX) * gemParticles[slot + 0] / 24;
                    int startY;
                    int particleY = (startY = 138 + gemParticles[slot + 2]) + (gaugeY + 10 - startY) * gemParticles[slot + 0] / 24;
                    sprites[34].drawFrame(22, gemParticles[slot + 0], particleX, particleY, true);
                } else {
                    sprites[35].playAnimation(302 + (gemDisplay + 1 > 3 ? 3 : gemDisplay + 1), 1, 280, gaugeY, false);
                    // The 2x2 gauge slots are 10 pixels apart. For example, slot 3 sits at (+10,
                    // +10).
                    if (!sprites[34].drawFrame(18, gemParticles[slot + 0] - 24, 280 + (gemDisplay + 1) % 2 * 10, gaugeY + (gemDisplay + 1) / 2 * 10, false)) {
                        gemCount++;
                        gemDisplay++;
                        // Set to -2 so the increment below leaves it at -1, which marks the slot
                        // free.
                        gemParticles[slot + 0] = -2;
                        if (gemWriteIndex == slot) {
                            gemWriteIndex = -3;
                        }
                    }
                }
                gemParticles[slot + 0]++;
            }
        }
    }

    private static void setAiDelays(int thinkDelay, int dropDelay) {
        aiThinkDelay = thinkDelay;
        aiDropDelay = dropDelay;
    }

    public static final void resetAiThink(boolean skipWait, Piece piece) {
        if (!aiEnabled) {
            return;
        }
        // In mode 5 the player's piece is not AI-driven, so its resets are ignored.
        if (gameMode == 5 && piece == playerPiece) {
            return;
        }
        if (skipWait) {
            // The timer is set to the delay, so the next updateAi plans at once. Zero makes it
            // wait the full delay.
            aiThinkTimer = aiThinkDelay;
            return;
        }
        aiThinkTimer = 0;
    }

    private static void updateAi() {
        Piece piece;
        if (gameMode == 5) {
            piece = opponentPiece;
        } else {
            piece = playerPiece;
        }
        // The AI waits until the think timer reaches the delay. After that it does one rotate,
        // move or drop per frame.
        if (aiThinkTimer <= aiThinkDelay) {
            aiThinkTimer += frameDelta;
            if (aiThinkTimer >= aiThinkDelay) {
                planAiMove(piece);
            }
            return;
        }
        if (!aiHasTarget) {
            return;
        }
        int column = piece.column;
        // Target rotations 1 and 2 are that many counterclockwise turns, one per frame. Target 3
        // is done as a single clockwise turn, since (3 + 1) % 4 is 0.
        if (aiTargetRotation != 0) {
            if (aiTargetRotation <= 2) {
                aiTargetRotation--;
                piece.rotate(false);
                return;
            }
            aiTargetRotation = (aiTargetRotation + 1) % 4;
            piece.rotate(true);
            return;
        }
        if (aiTargetColumn < column) {
            piece.move(-1, 0);
            return;
        }
        if (aiTargetColumn > column) {
            piece.move(1, 0);
            return;
        }
        if (aiCanDrop) {
            aiDropTimer += frameDelta;
            // Only drop when the sweep line is not right next to the piece
            if (aiDropTimer >= aiDropDelay && (sweepGridColumn() - column > 1 || sweepGridColumn() - column < -1)) {
                piece.drop(true);
            }
        }
    }

    public static final void planAiMove(Piece piece) {
        int column = piece.column;
        int belowRow;
        if ((belowRow = piece.row + 1) > 9) {
            belowRow = 9;
        }
        int firstColumn;
        int lastColumn;
        if (gameMode == 5) {
            firstColumn = splitColumn;
            lastColumn = 15;
        } else {
            firstColumn = 0;
            lastColumn = 15;
        }
        if (belowRow >= 0) {
            int right;
            // Walks along the empty cells (kind 10) of the row below the piece to find which
            // columns it can reach.
            for (right = column; right <= 15 && board[right + belowRow * 16].kind == 10; right++) {}
            lastColumn = right - 1;
            int left;
            for (left = column; left >= firstColumn && board[left + belowRow * 16].kind == 10; left--) {}
            firstColumn = left + 1;
            // With a range of one column or less, no plan is made and aiHasTarget keeps its
            // earlier value.
            if (lastColumn <= firstColumn) {
                return;
            }
        }
        for (int cell = 0; cell < 160; cell++) {
            simBoard[cell] = board[cell].kind;
        }
        for (int col = 0; col < 16; col++) {
            int row;
            for (row = 0; row < 10 && simBoard[col + row * 16] == 10; row++) {}
            // Deepest empty row reachable from above; -1 means the column is full.
            columnTops[col] = row - 1;
        }
        evaluateMoves(firstColumn, lastColumn, piece);
        aiTargetColumn = bestColumn;
        aiTargetRotation = bestRotation;
        aiHasTarget = true;
        aiCanDrop = true;
    }

    private static void evaluateMoves(int firstColumn, int lastColumn, Piece piece) {
        for (int col = firstColumn; col <= lastColumn; col++) {
            for (int rotation = 0; rotation < 4; rotation++) {
                int score = 0;
                boolean blocked = false;
                for (int n = 0; n < 4; n++) {
                    int cellX = piece.blocks[n].gridX() + col;
                    simPiece[n * 3 + 0] = cellX;
                    simPiece[n * 3 + 1] = piece.blocks[n].gridY() + piece.row;
                    simPiece[n * 3 + 2] = piece.blocks[n].kind;
                    if (cellX < 0 || cellX > 15 || columnTops[cellX] < 0) {
                        blocked = true;
                        break;
                    }
                    // Keep the blocks ordered from the lowest row up
                    for (int prev = 0; prev < n; prev++) {
                        if (simPiece[n * 3 + 1] > simPiece[prev * 3 + 1]) {
                            int tempX = simPiece[n * 3 + 0];
                            simPiece[n * 3 + 0] = simPiece[prev * 3 + 0];
                            simPiece[prev * 3 + 0] = tempX;
                            int tempY = simPiece[n * 3 + 1];
                            simPiece[n * 3 + 1] = simPiece[prev * 3 + 1];
                            simPiece[prev * 3 + 1] = tempY;
                            int tempKind = simPiece[n * 3 + 2];
                            simPiece[n * 3 + 2] = simPiece[prev * 3 + 2];
                            simPiece[prev * 3 + 2] = tempKind;
                        }
                    }
                }
                // Each block lands on its column top, lowest first. Blocks in the same column
                // therefore stack, and one with no room (top -1) is left off the board.
                if (!blocked) {
                    for (int n = 0; n < 4; n++) {
                        int cellX = simPiece[n * 3 + 0];
                        int top = columnTops[cellX];
                        simPiece[n * 3 + 1] = top;
                        columnTops[cellX]--;
                        if (top >= 0) {
                            simBoard[cellX + top * 16] = simPiece[n * 3 + 2];
                        }
                    }
                    score = 0 + scorePlacement(firstColumn, lastColumn);
                    // Undoes the placement so the next candidate starts from the real board.
                    for (int n = 0; n < 4; n++) {
                        int cellX = simPiece[n * 3 + 0];
                        int cellY = simPiece[n * 3 + 1];
                        columnTops[cellX]++;
                        if (cellY >= 0) {
                            simBoard[cellX + cellY * 16] = 10;
                        }
                    }
                }
                int entry = (col * 4 + rotation) * 3;
                moveScores[entry + 0] = col;
                moveScores[entry + 1] = rotation;
                moveScores[entry + 2] = score;
                // Four turns per column leave the piece in the orientation it started in. Rotation
                // r in moveScores therefore means r counterclockwise turns.
                piece.rotate(false);
            }
        }
        int best = firstColumn * 4;
        for (int move = firstColumn * 4; move < (lastColumn + 1) * 4; move++) {
            // On equal scores the later move wins, because of >=.
            if (moveScores[move * 3 + 2] >= moveScores[best * 3 + 2]) {
                best = move;
            }
        }
        if (gameMode == 5) {
            // The versus opponent sometimes picks a neighbouring move instead of the best one
            short period = levelParams[31 + stageIndex * 7];
            // When the roll matches, the AI shifts to the neighbouring rotation in the same
            // column: rotations 0 and 1 go up, 2 and 3 go down. A larger per-stage period makes
            // this rarer.
            if (best % period == randomInt(period)) {
                if (best % 4 < 2) {
                    best++;
                } else {
                    best--;
                }
            }
        }
        bestColumn = moveScores[best * 3 + 0];
        bestRotation = moveScores[best * 3 + 1];
    }

    private static int scorePlacement(int firstColumn, int lastColumn) {
        int score = 0;
        for (int n = 0; n < 4; n++) {
            int cell;
            // Cells at row -1 come out negative and are skipped.
            if ((cell = simPiece[n * 3 + 0] + simPiece[n * 3 + 1] * 16) >= 0) {
                boolean sameAbove = simPiece[n * 3 + 1] > 0 && simBoard[cell] == simBoard[cell - 16];
                // Side neighbours count only inside the reachable column range.
                boolean sameLeft = simPiece[n * 3 + 0] > firstColumn && simBoard[cell] == simBoard[cell - 1];
                boolean sameBelow = simPiece[n * 3 + 1] < 9 && simBoard[cell] == simBoard[cell + 16];
                boolean sameRight = simPiece[n * 3 + 0] < lastColumn && simBoard[cell] == simBoard[cell + 1];
                if (sameAbove) {
                    if (sameLeft) {
                        // A matching diagonal completes a 2x2 square of one kind and scores 16.
                        // Two matching sides alone score 6, and one side scores 1.
                        if (simBoard[cell] == simBoard[cell - 16 - 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                    if (sameRight) {
                        if (simBoard[cell] == simBoard[cell - 16 + 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                } else {
                    if (sameLeft) {
                        score++;
                    }
                    if (sameRight) {
                        score++;
                    }
                }
                if (sameBelow) {
                    if (sameLeft) {
                        if (simBoard[cell] == simBoard[cell + 16 - 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                    if (sameRight) {
                        if (simBoard[cell] == simBoard[cell + 16 + 1]) {
                            score += 16;
                        } else {
                            score += 6;
                        }
                    } else {
                        score++;
                    }
                } else {
                    if (sameLeft) {
                        score++;
                    }
                    if (sameRight) {
                        score++;
                    }
                }
                // Larger row numbers sit lower, so lower landings score higher.
                score += simPiece[n * 3 + 1];
            }
        }
        return score;
    }

    private static void resetSweep() {
        sweepRunning = false;
        sweepColumn = -1;
        sweepBonusFlag = -1;
        beatIndex = 0;
        sweepPos = 0;
        sweepClearCount = 0;
        sweepStartTime = currentTime;
        sweepWrapped = true;
    }

    private static void startSweep() {
        sweepPos = 0;
        sweepClearCount = 0;
        sweepStartTime = currentTime;
        sweepRunning = true;
    }

    private static int sweepPixel() {
        return sweepPos >> 8;
    }

    private static int sweepGridColumn() {
        return (sweepPos >> 8) / 20;
    }

    private static long beatSubdivision() {
        long beatLength = sweepPeriod / 8L;
        // Returns 0 to 9, the tenth of one eighth of the sweep period elapsed since beatStart.
        return (currentTime - beatStart) * 10L / beatLength % 10L;
    }

    private static void setTempo(int bpm, long startTime) {
        // For example, 120 bpm gives a period of 8000. bpm must be above zero, and the period must
        // be at least 8, or beatSubdivision divides by zero.
        sweepPeriod = 960000 / bpm;
        beatStart = startTime;
        beatIndex = 0;
    }

    private static void updateSweep() {
        if (!sweepRunning) {
            return;
        }
        // Sweep position in 8.8 fixed point over the 320 pixel wide field
        sweepPos = (int) (81920L * (currentTime - sweepStartTime) / sweepPeriod);
        sweepWrapped = false;
        if (sweepPos >> 8 >= 320) {
            // A pass that cleared 10 or more raises the bonus flag.
            if (clearedTotal - sweepBase >= 10) {
                sweepBonusFlag = 0;
            }
            scoreSweep(sweepClearCount);
            // Advancing the start by exactly one period, rather than resetting it to currentTime,
            // keeps each pass locked to the tempo even when a frame arrives late.
            sweepStartTime += sweepPeriod;
            sweepPos = (int) (81920L * (currentTime - sweepStartTime) / sweepPeriod);
            sweepClearCount = 0;
            // Practice passes never set the record.
            if (clearedTotal - sweepBase > maxSweepClear && practiceMode == 0) {
                maxSweepClear = clearedTotal - sweepBase;
            }
            sweepBase = clearedTotal;
            sweepWrapped = true;
        }
        int targetColumn = (sweepPos >> 8) / 20 % 16;
        // Clears every column crossed since the last update, so a long frame never skips a column.
        // After resetSweep, sweepColumn is -1, so the first column cleared is 0. Modulo 16 carries
        // the loop from column 15 back to 0 across a wrap.
        while (targetColumn != sweepColumn) {
            sweepColumn = (sweepColumn + 1) % 16;
            int cleared = clearColumn(sweepColumn);
            sweepClearCount += cleared;
            if (gameMode != 0) {
                clearedTotal += cleared;
            }
        }
    }

    private static void drawSkinMenu() {
        try {
            sprites[39].useBank(0);
        } catch (Exception ignored) {}
        if (menuImage == null) {
            menuImage = loadImage(31354, true);
        }
        // Only the shown entry's image is kept loaded; entry 4 uses menuImage instead.
        if (menuIndex < 4 && sprites[36].images[3 + menuIndex] == null) {
            loadSpriteImage(36, 3 + menuIndex);
        }
        graphics.setClip(0, 0, 352, 416);
        int red = 255;
        for (int band = 0; band < 32; band++) {
            graphics.setColor(red << 16);
            // 32 bands mirrored about y 208. The red falls by 7 per band, from 255 to 38.
            graphics.fillRect(0, 208 + 208 * band / 32, 352, 14);
            graphics.fillRect(0, 208 - 208 * (band + 1) / 32, 352, 14);
            red -= 7;
        }
        if (menuIndex == 4) {
            graphics.drawImage(menuImage, 176, 6, 17);
        }
        sprites[36].playAnimation(50 + menuIndex, 1, 175, 201, true);
        sprites[39].useBank(0);
        drawText(142 + menuIndex, 0, menuIndex < 3 ? 360 : 160, 0);
        // blinkCounter advances only while the highlight applies, so it shows 5 of every 10 such
        // frames.
        if (!confirming && menuItemNames[menuIndex] != null && menuItemNames[menuIndex].length() > 1 && blinkCounter++ % 10 >= 5) {
            graphics.setColor(16711680);
            int offsetY = menuIndex >= 3 ? 166 : 0;
            graphics.fillRect(102, 166 + offsetY, 148, 38);
            drawText(menuIndex < 3 ? 149 : 147, 0, 170 + offsetY, 0);
        }
        drawSoftKeys(12, 11, 405);
    }

    private static void updateSkinMenu() {
        if (confirming) {
            setFrameDelay(100);
            sprites[39].useBank(1);
            drawText(148, 0, 178, 0);
            drawSoftKeys(7, 6, 240);
            if (isKeyPressed(196640)) {
                confirming = false;
                menuImage = null;
                itemChosen = true;
                // Stores the chosen entry's name before leaving for state 6.
                chosenItemName = menuItemNames[menuIndex];
                setGameState(6);
                return;
            }
            if (isKeyPressed(262144)) {
                confirming = false;
            }
            return;
        }
        if (isKeyPressed(4112)) {
            if (menuIndex < 4) {
                // Frees the current entry's image before moving. drawSkinMenu loads the new one in
                // the same frame.
                sprites[36].setImage(3 + menuIndex, null);
                collectGarbage();
            }
            // Adding 5 before subtracting keeps the index from going negative.
            menuIndex = (menuIndex + 5 - 1) % 5;
        } else if (isKeyPressed(8256)) {
            if (menuIndex < 4) {
                sprites[36].setImage(3 + menuIndex, null);
                collectGarbage();
            }
            menuIndex = (menuIndex + 1) % 5;
        } else if (isKeyPressed(262144)) {
            if (menuIndex < 4) {
                sprites[36].setImage(3 + menuIndex, null);
            }
            setGameState(2);
            collectGarbage();
        }
        drawSkinMenu();
        // An entry counts as available only when its name is longer than one character.
        if (isKeyPressed(327712) && menuItemNames[menuIndex] != null && menuItemNames[menuIndex].length() > 1) {
            menuImage = null;
            try {
                confirming = true;
            } catch (Exception ignored) {}
        }
        if (menuItemNames[menuIndex] != null && menuItemNames[menuIndex].length() > 1) {
            sprites[36].drawFrame(56, 0, 497, 201, true);
        }
    }
}
