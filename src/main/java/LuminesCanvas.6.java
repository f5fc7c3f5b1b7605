import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas: drawing, input, audio and save data.
 */
public final class LuminesCanvas extends FullCanvas implements Runnable {

    public static boolean running = true;
    /** True while the canvas is hidden */
    public static boolean paused = false;
    private static long lastTime;
    static String statusText;
    /** Graphics context used for drawing */
    public static Graphics graphics;

    public static int screenState = 0;
    private static int menuX;
    public static int tick;
    public static boolean needsRedraw = false;

    private static int[] counters = new int[2];

    private static int currentTheme;
    private static short[] columns;
    private static short[] cellData;
    private static short[] heights;
    private static short[] widths;
    private static short[] rowData;
    private static short[] colData;
    private static short[] altData;
    private static short[][] backgroundColors;
    private static byte[][] blockData = new byte[20][];
    private static short[] lengths = new short[66];

    private static byte[][] levelData = new byte[0x3e][];
    public static SpriteSheet[] sprites;
    public static Image[] images;
    public static int animIndex;
    public static int cellCount = 1;
    public static int stageStep;
    public static int currentLevel;
    public static int bestScore3;

    private static int animPhase = 0;
    private static int prevState;
    private static int[] stageHistory = new int[11];
    private static int difficulty;
    private static int phase;
    private static int cursorCol;
    private static int count;
    private static int actionFlag;
    private static int clearAnimStep;
    private static boolean hasPending;
    private static int difficulty2 = 2;
    private static boolean isBoss;
    private static int pendingCount;
    private static int charSelect;
    /** Buffer for the player name */
    private static StringBuffer nameBuffer;
    public static int cameraY;
    private static int boardX;
    private static int boardY;
    private static int animStep;

    private static int score;
    /** Time after which the bonus bar starts to animate */
    private static long clearStartTime;
    private static boolean cleared = false;
    private static int bonusCount;
    private static boolean animating;
    private static int animCounter;

    private static int speedIndex = 105;
    /** Vertical scroll offset of the prompt text */
    private static int cursorIndex;
    /** 1 when music was stopped on hide, 2 once the canvas is shown again */
    static int pauseState = 0;
    public static int menuTarget;
    public static int menuIndex;

    /** Save data written to the record store */
    private static final byte[] packedData = new byte[0x162];

    /**
     * Input bitmasks. A is keys held, B keys pressed this tick, C keys released this tick, D keys
     * pressed and released in the same tick, E keys pressed during the last finished tick.
     */
    private static int animTickA = 0;
    private static int animTickB = 0;
    private static int animTickC = 0;
    private static int animTickD = 0;
    private static int animTickE = 0;
    private static int keyRepeat = 0;
    private static int cursorX;
    private static int colCount;
    /** MIDI player */
    private static Player player;
    private static String[] strings;
    private static int stringCount;
    private static boolean fireHeld;
    private static String codeText;
    private static int bonusLevel;
    private static int cursor = -1;
    private static int levelTypeCount = 4;

    private static Block[] blockPool;
    private static int animStep2;
    static int pendingFrame = 0;
    private static int hintCount;


    private static void drawProgressBar() {
        if (cleared) {
            // While cleared is set, the start time is kept one second ahead, so the bonus fill
            // begins 1000 ms after cleared goes false.
            clearStartTime = lastTime + 1000L;
            animating = false;
        } else if (bonusCount < score && !animating && clearStartTime <= lastTime) {
            animating = true;
        }
        // Filled width out of 296 pixels. Score 50 of boardX 200 gives 74. boardX must not be
        // zero.
        int coinAnimW = (score * 296) / boardX;
        if (coinAnimW > 296) coinAnimW = 296;

        SpriteSheet.setClipBounds(14 + coinAnimW, 0, 338, 416);
        sprites[22].playNext(4, 0, 175, 201, false);

        SpriteSheet.setClipBounds(14, 0, 14 + coinAnimW, 416);
        if (score < boardY) {
            sprites[22].playNext(3, 0, 175, 201, false);
            SpriteSheet.setClipBounds(14 + coinAnimW, 0, 338, 416);
            int remain = boardX - score;
            // '+' binds tighter than '>>', so this is (358 + coinAnimW) / 2. The 18, 12 or 6
            // pixels shift by digit count: for coinAnimW 74 and a two-digit remain, 14 + 216 + 12
            // = 242.
            int indicatorX = 14 + (324 + coinAnimW + 34 >> 1) + ((remain >= 100) ? 18 : (remain >= 10) ? 12 : 6);
            // The number is drawn only when it fits left of 338 and starts more than 50 pixels
            // right of the filled part.
            if (indicatorX < 338 && indicatorX - ((remain >= 100) ? 18 : (remain >= 10) ? 12 : 6) > 14 + coinAnimW + 34 + 16) {
                drawDigitsSpaced(remain, indicatorX, 361, true, 27);
            }
        } else if (coinAnimW < 296) {
            // Bit 2 of tick flips every 4 ticks, so the full bar flashes.
            if ((tick & 4) == 0) {
                graphics.setColor(16777088);
                graphics.fillRect(14, 359, coinAnimW, 14);
            } else {
                sprites[22].playNext(3, 0, 175, 201, false);
            }
        } else {
            SpriteSheet.setClipBounds(14, 0, 338, 416);
            if ((tick & 4) == 0) {
                graphics.setColor(16777088);
                graphics.fillRect(14, 359, 324, 14);
            } else {
                sprites[22].playNext(3, 0, 175, 201, false);
            }
        }
        int progressRight = 14 + coinAnimW;
        if (bonusCount < score) {
            int maxW = coinAnimW == 296 ? 324 : 296;
            int bonusW = (bonusCount * maxW) / boardX;
            if (bonusW > maxW) bonusW = maxW;
            SpriteSheet.setClipBounds(14 + bonusW, 0, coinAnimW == 296 ? 338 : progressRight, 416);
            graphics.setColor(((tick & 1) == 0) ? 16754494 : 16777215);
            graphics.fillRect(14 + bonusW, 359, progressRight - bonusW, 14);
            // The bonus part grows by 2 per frame once animating, and stops when it reaches score.
            if (animating && (bonusCount += 2) >= score) {
                animating = false;
            }
        } else if (bonusCount > score) {
            // A bonus count above score snaps down so the bar never shows more than score.
            bonusCount = score;
        }
        SpriteSheet.resetClip();

        if (screenState == 21) {
            sprites[39].swapToFront(1);
            drawStringIndex(151, 0, 362, 0);
        }
        if (animStep2 > 0) {
            graphics.setColor(0x666666);
            graphics.fillRect(14, 357, 16 + (animCounter + 1) * 20 - 14, 18);
        }
        sprites[37].tryAnimate(0 + cursor * 2, cameraY, progressRight + 16, 364, true);
    }

    private static void paintScene(Graphics g) {
        drawSprite(0 + animIndex, 0, cameraY);
    }

    private static void paintSolid(Graphics g) {
        g.setClip(0, 0, 352, 416);
        g.setColor(backgroundColors[animIndex][0], backgroundColors[animIndex][1], backgroundColors[animIndex][2]);
        g.fillRect(0, 0, 352, 416);
        drawSprite(9, difficulty, cameraY);
    }

    private static void paintShaded(Graphics g) {
        if (altData[animIndex] > 0) {
            g.setClip(0, 0, 352, 416);
            g.setColor(backgroundColors[animIndex][pendingFrame * 3], backgroundColors[animIndex][pendingFrame * 3 + 1], backgroundColors[animIndex][pendingFrame * 3 + 2]);
            g.fillRect(0, 0, 352, 416);
        }
        drawSprite(0 + animIndex, animStep, cameraY);
    }

    private static void paintTint(Graphics g) {
        if (altData[animIndex] > 0) {
            g.setClip(0, 0, 352, 416);
            g.setColor(backgroundColors[animIndex][pendingFrame * 3], backgroundColors[animIndex][pendingFrame * 3 + 1], backgroundColors[animIndex][pendingFrame * 3 + 2]);
            g.fillRect(0, 0, 352, 416);
        }
    }

    // ==============================
    // Drawing Primitives (Digit / Text / Gauge)
    // ==============================

    /** Draw a sprite frame at the given canvas position. */
    public static final void drawSprite(int spriteId, int flip, int yOffset) {
        if (sprites == null) {
            return;
        }
        sprites[spriteId].tryAnimate(flip, yOffset, 175, 201, true);
    }

    /** Draw a number from right to left with a fixed 12-pixel step.
     * @param value number to render
     * @param x X position of the last digit
     * @param y Y position
     * @param digits minimum digit count (zero-padded)
     * @param offset index offset for sprite
     * @return X position left of the drawn number */
    public static final int drawDigits(int value, int x, int y, int digits, int offset) {
        SpriteSheet sheet = sprites[22];
        int count = 0;
        do {
            int digit = value % 10;
            sheet.playNext(digit + offset, 0, x, y, false);
            value /= 10;
            x -= 12;
        } while (++count < digits || value != 0);
        return x;
    }

    /** Draw a number from right to left.
     * @param value number to render
     * @param x X position of the last digit
     * @param y Y position
     * @param woffset step by each glyph's width instead of a fixed 12 pixels
     * @param offset index offset for sprite
     * @return X position left of the drawn number */
    public static final int drawDigitsSpaced(int value, int x, int y, boolean woffset, int offset) {
        SpriteSheet sheet = sprites[22];
        do {
            int digit = value % 10;
            sprites[22].playNext(digit + offset, 0, x, y, false);
            x -= woffset ? sheet.getFrameWidth(digit + offset) - 1 : 12;
            value /= 10;
        } while (value > 0);
        return x;
    }

    /** Draw a number from right to left using a specific sprite with a fixed X step.
     * @param value number to render
     * @param x X position of the last digit
     * @param y Y position
     * @param offset_y X step between digits
     * @param offset index offset for sprite
     * @param sheet target sprite to use
     * @return X position left of the drawn number */
    public static final int drawDigitsWith(int value, int x, int y, int offset_y, int offset, SpriteSheet sheet) {
        do {
            sheet.playNext(value % 10 + offset, 0, x, y, false);
            x -= offset_y;
        } while ((value /= 10) > 0);
        return x;
    }

    /** Draw time in "MM:SS" format.
     * @param seconds total elapsed seconds
     * @param x X position of the last digit
     * @param y Y position
     * @param offset sprite index offset */
    public static final void drawTime(int seconds, int x, int y, int offset) {
        // 125 seconds draws "02:05". The ':' frame sits at the X drawDigits returned. Minutes of
        // 100 or more get extra digits.
        x = drawDigits(seconds % 60, x, y, 2, offset);
        sprites[22].playNext(6, 0, x, y, false);
        drawDigits(seconds / 60, x - 12, y, 2, offset);
    }

    /** Draw a duration as seconds followed by three millisecond digits.
     * @param millis total elapsed milliseconds
     * @param x X position of the last seconds digit
     * @param y Y position */
    public static final void drawDuration(long millis, int x, int y) {
        if (millis < 0L) {
            millis = 0L;
        }
        // 12345 ms draws 12 with a 32-pixel step, then "345" 44 pixels right and 12 lower.
        drawDigitsWith((int) millis / 1000, x, y, 32, 17, sprites[22]);
        drawDigits((int) millis % 1000, x + 44, y + 12, 3, 7);
    }

    // ==============================
    // Drawing Primitives (Text)
    // ==============================

    /** Draw one of the first 161 strings as multi-line text.
     * @param index index into the strings array
     * @param x alignment, as in drawTextLine
     * @param y Y position
     * @param splitFlag extra X offset */
    public static final void drawStringIndex(int index, int x, int y, int splitFlag) {
        // Indices 161 and up are not drawn.
        if (index >= 0 && index < 161) {
            drawMultiline(strings[index], x, y, splitFlag);
            return;
        }
    }

    /** Draw multi-line text, starting a new line at each '^'.
     * @param text string to display
     * @param x alignment, as in drawTextLine
     * @param y Y position
     * @param splitFlag extra X offset */
    public static final void drawMultiline(String text, int x, int y, int splitFlag) {
        if (text == null) {
            return;
        }
        int length = text.length();
        int lineY = y;
        int startIdx = 0;
        int idx = 0;
        while (idx < length) {
            char ch = text.charAt(idx);
            // Subtracting 33 maps '^' (94) onto '=' (61), so this test finds the '^' line
            // separators. Each one ends a line and moves the next down 18 pixels.
            ch -= (char) 33;
            if (ch == '=') {
                drawTextLine(text, startIdx, idx, x, lineY, splitFlag);
                lineY += 18;
                startIdx = idx + 1;
            }
            idx++;
        }
        drawTextLine(text, startIdx, idx, x, lineY, splitFlag);
    }

    /** Draw a single line of text with bitmap glyphs.
     * @param lineBuffer text source
     * @param start start index of the line
     * @param end end index of the line
     * @param needsUpdate alignment: positive is left, zero centred, negative right-aligned; also added to X
     * @param y Y position
     * @param separator extra X offset */
    public static final void drawTextLine(String lineBuffer, int start, int end, int needsUpdate, int y, int separator) {
        int lineWidth = measureText(lineBuffer, start, end);
        // Positive alignment starts at 0, zero centres in the 352-pixel width, negative
        // right-aligns. needsUpdate is then added too, so a negative value moves right-aligned
        // text left.
        int x = (needsUpdate > 0) ? 0 : ((needsUpdate == 0) ? (352 - lineWidth) / 2 : (352 - lineWidth));
        x = x + needsUpdate + separator;
        for (int idx = start; idx < end; idx++) {
            int glyphIndex;
            char chr = lineBuffer.charAt(idx);
            // '!'..'f' map to glyphs 0..69, '¡' to 70, and '¿' and above to 71 onward. Any other
            // character, space included, only advances 4 pixels. measureText must use the same
            // mapping.
            if (chr >= '!' && chr <= 'f') {
                glyphIndex = chr - 33;
            } else if (chr == '\u00a1') {
                glyphIndex = 70;
            } else if (chr >= '\u00bf') {
                glyphIndex = 71 + chr - 191;
            } else {
                x += 4;
                continue;
            }
            sprites[39].playNext(glyphIndex, 0, x, y, false);
            x += sprites[39].getFrameWidth(glyphIndex) + 1;
        }
    }

    /** Measure the pixel width of text (no drawing).
     * @param lineBuffer text source
     * @param start start index of the line
     * @param end end index of the line
     * @return total pixel width */
    public static final int measureText(String lineBuffer, int start, int end) {
        int x;
        x = 0;
        for (int idx = start; idx < end; idx++) {
            int glyphIndex;
            char chr = lineBuffer.charAt(idx);
            if (chr >= '!' && chr <= 'f') {
                glyphIndex = chr - 33;
            } else if (chr == '\u00a1') {
                glyphIndex = 70;
            } else if (chr >= '\u00bf') {
                glyphIndex = 71 + chr - 191;
            } else {
                x += 4;
                continue;
            }
            x += sprites[39].getFrameWidth(glyphIndex) + 1;
        }
        // Drops the 1-pixel gap after the last glyph. An empty range returns -1.
        return x - 1;
    }

    /** Draw the fill animation for the given progress and start the block effects of the newest row.
     * @param progress progress percentage (0-100) */
    public static final void drawGauge(int progress) {
        SpriteSheet sheet = sprites[34];
        int front;
        // Draws at most 8 rows, from front down to front - 7, and only those inside 0..15. With
        // progress 50, front is 8; row 8 gets col 0 and row 1 gets col (50 - 6) / 2 = 22.
        for (int row = front = progress * 16 / 100; row > front - 8; row--) {
            if (row < 0 || row >= 16) {
                continue;
            }
            int col = (progress - row * 100 / 16) / 2;
            int cellX = 16 + row * 20;
            int cellY = 238 - row * 10 % 7 * 12;
            // Up to col 12, frame 17 moves Y from 357 toward cellY; at col 12 it is halfway. Past
            // that, frame 18 plays at cellY with its own frame count starting at 0.
            if (col <= 12) {
                sheet.playNext(17, col, cellX, 357 + (cellY - 357) * col / 24, false);
                continue;
            }
            sheet.playNext(18, col - 12, cellX, cellY, false);
        }
        // animCounter moves one row per call toward front, or back to 0 if it is past front. So
        // each row between is reached in turn, one per frame.
        if (front >= 0 && front < 16 && animCounter != front) {
            if (animCounter < front) {
                animCounter++;
            } else {
                animCounter = 0;
            }
            for (int i = 0; i < 10; i++) {
                // blockPool is read as 10 groups of 16 entries, so it must hold at least 160
                // blocks. Blocks already of type 10 are skipped so their effect starts only once.
                Block dbl = blockPool[i * 16 + animCounter];
                if (dbl.type == 10) {
                    continue;
                }
                dbl.type = 10;
                dbl.flags = 1;
                dbl.startEffect(7);
            }
        }
    }

    public static final void drawPrompt(int wrap) {
        sprites[36].playNext(16, 0, 175, 201, false);
        boolean usedPivot = drawWrappedText(strings[speedIndex], 134, 354, wrap);
        sprites[36].playNext(14, 0, 58, 78, false);
        sprites[39].swapToFront(0);
        int id;
        if (speedIndex == 105) {
            id = 36;
        } else {
            // Keeps the first line at or above 140 before the next draw, including after
            // drawWrappedText reset it to 354.
            if (cursorIndex >= 140) {
                cursorIndex = 140;
            } else {
                sprites[36].tryAnimate(8, 1, 175, 130, true);
            }
            // Adding wrap back undoes the scroll drawWrappedText just applied. This holds the text
            // still once its last line is in view.
            if (usedPivot && wrap >= 0) {
                cursorIndex += wrap;
            } else {
                sprites[36].tryAnimate(9, 1, 175, 364, true);
            }
            id = (speedIndex == 102) ? 38 : 39;
        }
        drawStringIndex(id, 0, 86, 0);
        sprites[39].swapToFront(1);
        drawOutlinedText(12, -1, 382);
    }

    /** Draw the visible lines of scrolled text between y0 and y1, then scroll by wrap.
     * Returns true when the last line is visible. */
    private static boolean drawWrappedText(String text, int y0, int y1, int wrap) {
        boolean usedPivot = false;
        SpriteSheet.setClipBounds(0, y0, 352, y1);
        int length = text.length();
        int lineY = cursorIndex;
        int startIdx = 0;
        int lineCount = 0;
        int idx = 0;
        while (idx < length) {
            char ch = text.charAt(idx);
            // Same '^' test as drawMultiline. Lines start at cursorIndex and step 18 pixels, but
            // only lines at or below y0 are drawn.
            ch -= (char) 33;
            if (ch == '=') {
                if (lineY >= y0) {
                    drawTextLine(text, startIdx, idx, 0, lineY, 0);
                    lineCount++;
                }
                startIdx = idx + 1;
                lineY += 18;
            }
            if (lineY >= y1) break;
            idx++;
        }
        if (lineY >= y0 && lineY < y1) {
            drawTextLine(text, startIdx, idx, 0, lineY, 0);
            lineCount++;
            // True only when the last line sits more than 10 pixels above the bottom edge.
            usedPivot = lineY < y1 - 10;
        }
        // When no line fell inside the window, the text is reset to start at the bottom edge y1.
        if (lineCount == 0) {
            cursorIndex = y1;
        }
        // Scrolls up by wrap pixels per call, and down when wrap is negative.
        cursorIndex -= wrap;
        SpriteSheet.resetClip();
        return usedPivot;
    }

    // ==============================
    // Lifecycle
    // ==============================

    /** Called when the canvas is hidden. Stops playing music and pauses the current screen. */
    protected final void hideNotify() {
        paused = true;
        if (isPlaying()) {
            stopPlayer();
            pauseState = 1;
        }
        // Only screen 11, or screen 4 while fireHeld, goes to screen 5. The old screen and
        // animPhase are kept in menuX and prevState.
        if (screenState == 11 || (screenState == 4 && fireHeld)) {
            prevState = animPhase;
            animPhase = 3;
            startIfNeeded();
            menuX = screenState;
            setScreen(5);
        }
        if (screenState == 21) {
            startIfNeeded();
        }
        if (animPhase == 3 && phase != 4) {
            stageHistory[3] = 0;
            count = 0;
            phase = 0;
            cursorCol = 0;
        }
        if (screenState == 23) {
            // Clears frame images 3..6 of sprite 36 before collecting garbage, one per hintCount
            // below 4.
            if (hintCount < 4) {
                sprites[36].setFrameImage(3 + hintCount, null);
            }
            collectGarbage();
        }
        stageHistory[10] = 0;
    }

    /** Called when the canvas is shown. Takes state-specific action. */
    protected final void showNotify() {
        if (screenState == 7 || screenState == 17) {
            menuTarget = screenState;
            menuIndex = tick;
            clearKeys();
            setScreen(30);
        }
        paused = false;
        if (screenState != 5 && screenState != 0
                && screenState != 7 && screenState != 21
                && screenState != 19
                && pauseState == 1) {
            // Set only after a hide that stopped music, and not on the listed screens.
            pauseState = 2;
        }
        clearKeys();
        if (screenState == 21) {
            requestReset();
        }
    }

    // ==============================
    // Packed Data Helpers
    // ==============================

    /** Store a byte value at the given index into packedData[]. */
    private static void writeByte(int index, int value) {
        packedData[index] = (byte) value;
    }

    private static byte readByte(int index) {
        return packedData[index];
    }

    private static void writeInt(int index, int value) {
        packedData[index] = (byte) (value & 0xff);
        packedData[index + 1] = (byte) ((value >> 8) & 0xff);
        packedData[index + 2] = (byte) ((value >> 16) & 0xff);
        packedData[index + 3] = (byte) ((value >> 24) & 0xff);
    }

    private static int readInt(int index) {
        return (packedData[index] & 0xff) + ((packedData[index + 1] & 0xff) << 8)
                + ((packedData[index + 2] & 0xff) << 16) + ((packedData[index + 3] & 0xff) << 24);
    }

    /** Write up to 6 characters at the given index, one byte each, offset by 32; unused bytes are zero. */
    private static void writeString(int index, String value) {
        for (int i = 0; i < 6; i++, ++index) {
            if (i >= value.length()) {
                writeByte(index, 0);
            } else {
                // A space is stored as 0, and readString stops at the first 0, so a name reads
                // back only up to its first space.
                writeByte(index, value.charAt(i) - 0x20);
            }
        }
    }

    private static String readString(int index) {
        String result = "";
        for (int i = 0; i < 6; i++, ++index) {
            if (readByte(index) == 0) {
                return result;
            }
            result = new StringBuffer().append(result).append((char) (readByte(index) + 0x20)).toString();
        }
        return result;
    }

    // ==============================
    // High-Score Insertion & Persistence
    // ==============================

    /** Insert a score into the ten-entry table (ascending scores at 137..173, names from 177),
     * moving lower entries down.
     * @return rank (1 = best) if inserted, -1 otherwise */
    private static int insertHighScore(int value) {
        int rank = -1;
        int nameIdx = 177;
        int slot = 137;
        // Scores ascend from slot 137 (rank 10) to 173 (rank 1). The value climbs while it beats
        // the slot's score. Each step moves the beaten entry down one slot and its name down 6
        // bytes, so the old lowest entry is overwritten. A tie never moves the value past an equal
        // score.
        while (slot <= 173 && value > readInt(slot)) {
            if (slot != 137) {
                writeInt(slot - 4, readInt(slot));
                writeString(nameIdx - 6, readString(nameIdx));
            }
            writeInt(slot, value);
            writeString(nameIdx, codeText);
            // Slot 137 gives rank 10 and slot 173 gives rank 1. A value that beats only the three
            // lowest entries stops at slot 145, rank 8.
            rank = 10 - (slot - 137) / 4;
            slot += 4;
            nameIdx += 6;
        }
        return rank;
    }

    /** Clear save data to defaults for a new game, then persist. */
    private static void resetGame() {
        // Bytes 0..9 (name and byte 9) are skipped here. The name and byte 9 are rewritten below.
        for (int i = 10; i < 0x162; i++) {
            packedData[i] = 0;
        }
        for (int i = 0; i < 11; i++) {
            stageHistory[i] = 0;
        }
        cursor = 0;
        writeByte(9, cursor);
        levelTypeCount = 4;
        writeByte(10, levelTypeCount);
        nameBuffer.setLength(0);
        nameBuffer.append(strings[100]);
        // Name bytes 0..5 hold at most 6 characters. codeText is reread so it matches what was
        // stored.
        writeString(0, nameBuffer.toString().trim());
        codeText = readString(0);
        bonusLevel = 0;
        currentLevel = 0;
        bestScore3 = 0;
        cellCount = 1;
        currentTheme = 0;
        loadFrame(currentTheme);
        hasPending = false;
        writeByte(11, bonusLevel);
        writeByte(341, 0);
        syncRecordStore(true);
        stageHistory[2] = 0;
    }

    /** Open the record store and write (writeByte == true) or read packedData.
     * Returns false only when reading and no record exists. */
    public static final boolean syncRecordStore(boolean writeByte) {
        try {
            RecordStore store = RecordStore.openRecordStore("/lumines.sav", true);
            // Save data is always record 1, added when the store is empty. A read from an empty
            // store returns false. Any exception is ignored and still returns true.
            if (store.getNumRecords() <= 0) {
                if (!writeByte) {
                    store.closeRecordStore();
                    return false;
                }
                store.addRecord(packedData, 0, 0x162);
            } else {
                if (writeByte) {
                    store.setRecord(1, packedData, 0, 0x162);
                } else {
                    store.getRecord(1, packedData, 0);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return true;
    }

    // ==============================
    // Input Abstraction
    // ==============================

    /** Call at the end of each game loop tick. Keys pressed and released within one tick
     * stay held for one more tick. */
    public static final void endFrame() {
        // The order matters. First drop last tick's press-and-release keys, which were held for
        // one extra tick. Then record this tick's ones in animTickD, clear released keys, and put
        // animTickD back so a quick tap still reads as held for one tick.
        animTickA &= ~animTickD;
        animTickD = animTickB & animTickC;
        animTickA &= ~animTickC;
        animTickA |= animTickD;
        // Copy this tick's presses before animTickB is cleared, so isJustPressed reports exactly
        // the keys pressed during the tick just ended.
        animTickE = animTickB;
        animTickB = 0;
        animTickC = 0;
    }

    protected final void keyPressed(int keyCode) {
        animTickB |= keyToMask(keyCode);
        animTickA |= animTickB;
    }

    protected final void keyReleased(int keyCode) {
        animTickC |= keyToMask(keyCode);
        keyRepeat = 0;
    }

    /** Returns true if key is currently held down. */
    public static final boolean isHeld(int mask) {
        if ((animTickA & mask) != 0) {
            return true;
        }
        return false;
    }

    /** Returns true if key was just pressed this frame. */
    public static final boolean isJustPressed(int mask) {
        if ((animTickE & mask) != 0) {
            return true;
        }
        return false;
    }

    /** Returns true if any key below the soft keys is held. */
    public static final boolean anyHeld() {
        // 0x1ffff covers bits 0..16, so codes -6 and -7 (bits 17 and 18) do not count.
        if ((animTickA & 0x1ffff) != 0) {
            return true;
        }
        return false;
    }

    /** Returns true if any key was just pressed. */
    public static final boolean anyJustPressed() {
        if (animTickE != 0) {
            return true;
        }
        return false;
    }

    /** Clear all input states (call on screen transitions to avoid stuck keys). */
    public static final void clearKeys() {
        animTickE = animTickD = animTickC = animTickB = animTickA = 0;
    }

    /** Returns the input mask for a raw key code, or 0 if not recognized. */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            // -1 to -7 map to bits 14, 15, 12, 13, 16, 17 and 18. Digits '0'..'9' take bits 0..9,
            // '#' bit 10 and '*' bit 11.
            case -7:  return 262144;
            case -6:  return 131072;
            case -5:  return 65536;
            case -4:  return 8192;
            case -3:  return 4096;
            case -2:  return 32768;
            case -1:  return 16384;
            case 35:  return 1024; // #
            case 42:  return 2048; // *
            case 48:  return 1;
            case 49:  return 2;
            case 50:  return 4;
            case 51:  return 8;
            case 52:  return 16;
            case 53:  return 32;
            case 54:  return 64;
            case 55:  return 128;
            case 56:  return 256;
            case 57:  return 512;
            default:  return 0;
        }
    }

    // ==============================
    // Audio Control
    // ==============================

    /** Load a MIDI player from the resource named "/" plus the two characters packed in soundId. */
    public static final void loadSong(int soundId) {
        try {
            // The high byte is the first character. 0x4142 loads resource "/AB".
            String name = new StringBuffer().append("/").append((char) ((soundId >> 8) & 0xff))
                    .append((char) (soundId & 0xff)).toString();
            // The string only provides a Class for getResourceAsStream; the absolute name resolves
            // from the root.
            DataInputStream in = new DataInputStream("/sound.bin".getClass().getResourceAsStream(name));
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            in.close();
        } catch (Exception e) {
        }
    }

    private static void applyVolume() {
        if (player != null) {
            ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(cursorX * 33);
            if (cursorX == 0) {
                rewindPlayer();
            }
            colCount = cursorX;
        }
    }

    /** Start playing the loaded music. */
    public static final void playMusic() {
        if (player == null || cursorX == 0) {
            return;
        }
        try {
            applyVolume();
            player.start();
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    /** Returns true if the player is started (state 400). */
    public static final boolean isPlaying() {
        // 400 is Player.STARTED.
        if (player != null && player.getState() == 400) {
            return true;
        }
        return false;
    }

    /** Stop and reset the player to beginning (does not close). */
    private static void rewindPlayer() {
        try {
            if (player != null) {
                player.stop();
                player.setMediaTime(0L);
            }
        } catch (Exception e) {
        }
    }

    /** Stop the player. */
    private static void stopPlayer() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    /** Resume the player if the volume is above zero. */
    private static void resumePlayer() {
        if (player == null || cursorX == 0) {
            return;
        }
        try {
            player.start();
            Thread.sleep(150L);
        } catch (Exception e) {
        }
    }

    /** Stop and close the player. */
    private static void closePlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }


    // ==============================
    // String Loading
    // ==============================

    /** Load all strings; the '~' in string 105 is replaced by the MIDlet version. */
    public static final void loadStrings() {
        try {
            DataInputStream in = new DataInputStream("/string.bin".getClass().getResourceAsStream("/string.bin"));
            stringCount = in.readShort();
            strings = new String[stringCount];
            for (int i = 0; i < stringCount; i++) {
                strings[i] = in.readUTF();
            }
            // One image slot for each string past the first 161.
            images = new Image[stringCount - 161];
            // 126 is '~'; it is replaced by the MIDlet-Version property.
            int verIdx = strings[105].indexOf(126);
            strings[105] = new StringBuffer().append(strings[105].substring(0, verIdx))
                    .append(((MIDlet) LuminesMIDlet.instance).getAppProperty("MIDlet-Version"))
                    .append(strings[105].substring(verIdx + 1)).toString();
            in.close();
        } catch (Exception e) {
        }
    }
}
