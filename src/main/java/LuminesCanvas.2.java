import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class LuminesCanvas
  extends FullCanvas
  implements Runnable
{
  public static boolean isActive = true;
  public static boolean isPaused = false;
  public static long startTime = 0L;
  private static boolean hasPendingInput;
  private static long timerStart;
  public static long deltaTime;
  static boolean resourcesLoaded;
  static String resourceName;
  public static Graphics g;
  public static int state = 0;
  private static int pendingState;
  private static int menuCursor;
  public static int tick;
  private static int elapsed;
  private static int[] timers = new int[2];
  private static int frameCounter;
  private static int cellSize;
  private static int currentTheme;
  private static short[] pageTable;
  private static short[] animFrames;
  private static short[] layoutData;
  private static short[] frameData;
  private static short[] timingData;
  private static short[] scoreData;
  private static short[] missionData;
  private static short[] effectData;
  private static short[] textData;
  private static short[][] rowData;
  private static byte[] saveData;
  public static Sprite[] sprites;
  public static Image[] images;
  private static int bestLevel;
  private static int lastLevel;
  private static int hintLevel;
  private static boolean actionReady;
  public static int animIndex;
  public static int levelBase;
  public static int difficulty3 = 1;
  public static int frameDelta;
  public static int comboCount3;
  public static int currentLevel;
  public static int itemLimit;
  public static int bestScore3;
  public static int cursorColumn;
  public static int lastInput = -1;
  public static boolean isScrolling;
  private static boolean musicEnabled = false;
  private static int hiscoreSlot;
  private static int animPhase = 0;
  private static int[] cursorPositions = new int[11];
  public static int gameMode;
  private static int difficulty;
  private static int phase;
  private static int actionFlag;
  private static int pauseCounter;
  private static boolean oneStory;
  private static boolean blackout;
  private static boolean alertPending;
  private static int soundId;
  private static long animTime;
  private static long checkpointTime;
  private static int levelTimer;
  private static int bestRun;
  private static int waveCount;
  private static int pendingScore;
  private static int score;
  private static boolean soundOn;
  private static boolean vibrationOn;
  private static boolean lightOn;
  private static boolean demoMode;
  private static int timeOffset;
  private static int cursorX;
  private static boolean animating2;
  private static Player player;
  private static String[] strings;
  private static boolean continueAvailable;
  private static String codeText;
  private static int bonusLevel;
  private static int storedRecord;
  private static int cursor = -1;
  private static int lastType = -1;
  public static int rowIndex;
  private static int flashTimer;
  private static int savedScore;
  private static int roundBonus;
  private static int newBest;
  private static int effectTimer;
  private static int pointValue;
  static int nextColor = 0;
  private static int bufferTail;
  private static boolean musicLocked;
  
  private static void showStartPrompt()
  {
    drawBanner(100, 0);
    if (tick <= 30)
    {
      drawStagePanel(1, 1, strings[26] + "^" + strings[154] + 
        " " + strings[41 + currentTheme] + strings[156] + '!', 0, 0);
    }
    else
    {
      boolean lastTheme = false;
      String text = null;
      switch (currentTheme)
      {
      case 0: 
        text = strings[157] + strings[42] + strings[156] + '?';
        break;
      case 1: 
        text = strings[158];
        break;
      case 2: 
        text = strings[159];
        lastTheme = true;
      }
      drawStagePanel(0, 1, text, 0, 0);
      if (!lastTheme)
      {
        drawOutlinedText(7, 6, 232);
        if (isJustPressed(196640))
        {
          currentTheme += 1;
          loadFrame(currentTheme);
          writeByte(12, currentTheme);
          resetStage();
          currentLevel = 0;
          // Clamped to 11, the last of the 12 slots.
          itemLimit = bestScore3 < 12 ? bestScore3 : 11;
          gameMode = 0;
          cursorPositions[1] = currentTheme;
          if (bonusLevel >= 2)
          {
            menuCursor = 20;
            alertPending = true;
          }
          else
          {
            menuCursor = 24;
          }
          setScreen(17);
          return;
        }
        if (isJustPressed(262144))
        {
          animPhase = 1;
          setScreen(17);
        }
        return;
      }
      if (anyJustPressed())
      {
        animPhase = 0;
        cursorPositions[animPhase] = 0;
        setScreen(17);
      }
    }
    if (tick < 30) {
      return;
    }
    sprites[39].swapToFront(0);
    drawStringIndex(15, 0, 376, 0);
    if (!anyJustPressed()) {
      tick -= 1;
    }
  }
  
  private static void showWaitPrompt()
  {
    drawBanner(100, 0);
    drawStagePanel(1, 1, strings[155], 0, -1);
    if (tick < 30) {
      return;
    }
    sprites[39].swapToFront(0);
    drawStringIndex(15, 0, 376, 0);
    if (anyJustPressed())
    {
      animPhase = 2;
      cursorPositions[animPhase] = 2;
      setScreen(17);
    }
  }
  
  private static void showLevelChoice()
  {
    sprites[36].playNext(16, 0, 175, 201, false);
    sprites[36].playNext(14, 0, 58, 78, false);
    sprites[39].swapToFront(0);
    drawMultiline(strings[3] + " (" + strings[41 + currentTheme] + ")", 0, 86, 0);
    sprites[37].tryAnimate(cursor * 2, 1, 175, 372, true);
    drawMultiline(codeText, 0, 400, 0);
    sprites[39].swapToFront(1);
    if (!confirmPrompt(2))
    {
      // bonusLevel counts declines in a row; accepting resets it. It is stored in byte 11.
      if (actionReady) {
        bonusLevel = 0;
      } else {
        bonusLevel += 1;
      }
      writeByte(11, bonusLevel);
      alertPending = !actionReady;
      setScreen(20);
    }
  }
  
  private static void advanceFrame()
  {
    // frameDelta 1 picks the stage, 2 to 9 run loading steps 1 to 8 one per frame, and 10 starts
    // play; values below 1 only wait.
    frameDelta += 1;
    if (frameDelta < 1) {
      return;
    }
    if (frameDelta == 1)
    {
      selectNextStage();
      return;
    }
    if (frameDelta <= 9)
    {
      renderStageFrame(animIndex);
      
      String text1 = null;
      if ((currentLevel != 0) && ((gameMode != 5) || (itemLimit < 0)) && (gameMode != 0)) {
        if (gameMode != 5) {
          text1 = strings[95];
        }
      } else {
        text1 = strings[94];
      }
      int text2 = -1;
      if ((lastInput == 70) || (lastInput == 74)) {
        text2 = 152;
      } else if (lastInput == 71) {
        text2 = 153;
      }
      // The bar fills in sevenths of 352, e.g. frameDelta 5 gives 352*4/7 = 201 pixels.
      drawStagePanel(frameDelta - 1, 7, text1, lastInput, text2);
      return;
    }
    if (frameDelta <= 10)
    {
      if (actionFlag > 1)
      {
        actionFlag = 1;
        startLevel();
      }
      else
      {
        startTiming();
      }
      lastInput = -1;
      if ((gameMode != 0) && ((gameMode != 6) || (difficulty != 0) || (bonusLevel >= 2)) && ((gameMode != 5) || (currentLevel != 0) || (((itemLimit < 0) || (alertPending)) && ((itemLimit != -1) || (bonusLevel >= 2))))) {
        setScreen(11);
      }
      else
      {
        setTimer(120, timerStart);
        setScreen(21);
      }
      hiscoreSlot = 0;
    }
  }
  
  private static void updateLevelSelect()
  {
    sprites[36].playNext(16, 0, 175, 201, false);
    sprites[39].swapToFront(0);
    drawBanner(100, 0);
    drawOutlinedText(-1, 13, 382);
    drawStringIndex(138, 0, 32, 0);
    if (currentLevel < lastLevel - 2) {
      sprites[36].tryAnimate(8, 1, 175, 84, true);
    }
    if (currentLevel > bestLevel + 1) {
      sprites[36].tryAnimate(9, 1, 175, 332, true);
    }
    Sprite.setClip(0, 88, 352, 328);
    for (int offset = -4; offset <= 4; offset++) {
      if ((currentLevel + offset >= bestLevel) && (currentLevel + offset < lastLevel)) {
        drawStageSlot(currentLevel + offset, hintLevel - 80 * offset - 40);
      }
    }
    // hintLevel is the scroll offset and moves 20 toward zero per frame, so an 80-pixel step takes
    // 4 frames; input is ignored until it reaches zero.
    if (hintLevel > 0)
    {
      hintLevel -= 20;
      return;
    }
    if (hintLevel < 0)
    {
      hintLevel += 20;
      return;
    }
    if (isHeld(33024))
    {
      // currentLevel stays between bestLevel + 1 and lastLevel - 2.
      if (currentLevel <= bestLevel + 1) {
        return;
      }
      currentLevel -= 1;
      hintLevel = 80;
      return;
    }
    if (isHeld(16388))
    {
      if (currentLevel >= lastLevel - 2) {
        return;
      }
      currentLevel += 1;
      
      hintLevel = -80;
      return;
    }
    if (isJustPressed(196640))
    {
      if (lastType >= 0)
      {
        setScreen(12);
        return;
      }
      setScreen(2);
    }
  }
  
  private static void updateStageSelect()
  {
    if (hintLevel > 0)
    {
      hintLevel -= 20;
    }
    else if (hintLevel < 0)
    {
      hintLevel += 20;
    }
    else if (isJustPressed(196640))
    {
      oneStory = true;
      animIndex = currentLevel;
      storedRecord = readInt(83 + animIndex * 4);
      gameMode = 3;
      currentTheme = 1;
      loadFrame(currentTheme);
      setScreen(3);
      lastInput = 70 + animIndex;
    }
    else if (isJustPressed(262144))
    {
      setScreen(2);
    }
    else if (isHeld(33024))
    {
      if (currentLevel > 0)
      {
        currentLevel -= 1;
        hintLevel = 80;
      }
    }
    else if ((isHeld(16388)) && (currentLevel < difficulty3 - 1) && (currentLevel < 8))
    {
      // Limited to difficulty3 - 1 and to 8, the last slot drawStageSlot draws.
      currentLevel += 1;
      hintLevel = -80;
    }
    sprites[36].playNext(16, 0, 175, 201, false);
    sprites[36].playNext(0, 0, 58, 78, false);
    sprites[39].swapToFront(0);
    drawMultiline(strings[47], 90, 86, 0);
    if (currentLevel < difficulty3 - 2) {
      sprites[36].tryAnimate(8, 1, 175, 124, true);
    }
    if (currentLevel > 1) {
      sprites[36].tryAnimate(9, 1, 175, 372, true);
    }
    Sprite.setClip(0, 128, 352, 368);
    for (int offset = -4; offset <= 4; offset++) {
      if (currentLevel + offset < difficulty3) {
        drawStageSlot(currentLevel + offset, hintLevel - 80 * offset);
      }
    }
    Sprite.resetClip();
    sprites[39].swapToFront(1);
    drawOutlinedText(12, 10, 382);
  }
  
  private static void drawStageSlot(int levelID, int possum)
  {
    if ((levelID >= 9) || (levelID < 0)) {
      return;
    }
    int line;
    int dx;
    if (possum == 0)
    {
      // The selected slot (offset 0) switches between two colour pairs every 3 ticks.
      if (tick % 6 < 3)
      {
        line = 4718079;
        dx = 51927;
      }
      else
      {
        line = 16494429;
        dx = 15366656;
      }
      g.setColor(dx);
      g.drawRect(56, 228 + possum - 2, 239, 43);
      g.setColor(line);
      g.drawRect(57, 228 + possum - 1, 237, 41);
    }
    else
    {
      g.setColor(3355443);
      g.drawRect(56, 228 + possum - 2, 239, 43);
      g.setColor(4473924);
      g.drawRect(57, 228 + possum - 1, 237, 41);
    }
    int musicID = 36 + levelID;
    sprites[36].playNext(musicID, 0, 58, 228 + possum, false);
  }
  
  private static void updateBonusChoice()
  {
    updateTimer(continueAvailable);
    if (hintLevel > 0)
    {
      hintLevel -= 20;
    }
    else if (hintLevel < 0)
    {
      hintLevel += 20;
    }
    else if (isScrolling)
    {
      // The automatic advance ends at once if the next slot is already unlocked. Otherwise
      // itemLimit moves one slot at tick 10, and tick 30 records it in bestScore3.
      if ((tick < 10) && (bestScore3 > itemLimit))
      {
        isScrolling = false;
      }
      else if (tick == 30)
      {
        isScrolling = false;
        bestScore3 = itemLimit;
      }
      else if (tick == 10)
      {
        itemLimit += 1;
        if (itemLimit < 12) {
          hintLevel = -100;
        }
      }
    }
    else if (isJustPressed(196640))
    {
      oneStory = true;
      if (itemLimit % 3 == 2)
      {
        resetStage();
        currentLevel = (itemLimit / 3);
        gameMode = 5;
      }
      else
      {
        // Same slot-to-level mapping as drawBonusSlot, e.g. itemLimit 4 gives level 3.
        currentLevel = (itemLimit / 3 * 2 + itemLimit % 3);
        animIndex = (currentLevel - 1);
        rowIndex = indexOfRow(currentLevel) - 1;
        flashTimer = 0;
      }
      closePlayer();
      cursorColumn = -1;
      setScreen(7);
      writeByte(13 + currentTheme, itemLimit);
      storedRecord = readInt(237 + currentLevel * 4);
    }
    else if ((!isScrolling) && (isJustPressed(262144)))
    {
      setScreen(2);
      writeByte(13 + currentTheme, itemLimit);
    }
    else if (isHeld(33024))
    {
      if (itemLimit > 0)
      {
        itemLimit -= 1;
        hintLevel = 100;
      }
    }
    else if ((isHeld(16388)) && (itemLimit < bestScore3) && (itemLimit < 11))
    {
      itemLimit += 1;
      
      hintLevel = -100;
    }
    sprites[36].playNext(16, 0, 175, 201, false);
    sprites[39].swapToFront(0);
    drawMultiline(strings[44] + " (" + strings[41 + currentTheme] + ")", 0, 400, 0);
    sprites[39].swapToFront(1);
    Sprite.setClip(0, 74, 352, 376);
    for (int offset = -2; offset <= 2; offset++) {
      drawBonusSlot(itemLimit + offset, hintLevel - 100 * offset);
    }
    // Three copies 80 pixels apart, animated from tick 20 on.
    if ((isScrolling) && (tick >= 20))
    {
      int offset = -1;
      for (; offset <= 1; offset++) {
        sprites[34].playNext(18, tick - 20, 166 + offset * 80, 212, false);
      }
    }
    Sprite.resetClip();
    g.setClip(0, 0, 352, 416);
    if ((!isScrolling) && (state != 7)) {
      drawOutlinedText(isScrolling ? -1 : 12, 10, 382);
    }
  }
  
  private static void drawBonusSlot(int slotId, int possum)
  {
    if ((slotId >= 12) || (slotId < 0)) {
      return;
    }
    // Every third slot (slotId % 3 == 2) is a mission slot; the others map to consecutive levels,
    // e.g. slots 0,1,3,4,6,7 give 0,1,2,3,4,5.
    int lvlIndex = slotId / 3 * 2 + slotId % 3;
    if (possum == 0)
    {
      int line;
      int dx;
      if (tick % 6 < 3)
      {
        line = 4718079;
        dx = 51927;
      }
      else
      {
        line = 16494429;
        dx = 15366656;
      }
      g.setColor(dx);
      g.drawRect(56, 196 + possum - 2, 239, 43);
      g.setColor(line);
      g.drawRect(57, 196 + possum - 1, 237, 41);
    }
    else
    {
      g.setColor(3355443);
      g.drawRect(56, 196 + possum - 2, 239, 43);
      g.setColor(4473924);
      g.drawRect(57, 196 + possum - 1, 237, 41);
    }
    // Slots beyond bestScore3 are drawn greyed out as locked.
    if (slotId > bestScore3)
    {
      g.setColor(6710886);
      g.fillRect(58, 196 + possum, 236, 40);
      sprites[36].playNext(17, 0, 58, 196 + possum, false);
    }
    else if (slotId % 3 == 2)
    {
      int musicID = 45 + slotId / 3;
      sprites[36].playNext(musicID, 0, 58, 196 + possum, false);
      int ty = missionData[34 + slotId / 3 * 7];
      sprites[37].tryAnimate(ty * 2 + (possum == 0 ? 0 : 1), 1, 242, 216 + possum, true);
    }
    else
    {
      int musicID = 36 + lvlIndex;
      sprites[36].playNext(musicID, 0, 58, 196 + possum, false);
    }
    if (slotId % 3 == 2)
    {
      sprites[36].playNext(32 + slotId / 3, 0, 54, 244 + possum, false);
      return;
    }
    sprites[36].playNext(24 + lvlIndex, 0, 54, 244 + possum, false);
    int timeFrameID = tick % 40;
    int levelInd = indexOfRow(lvlIndex);
    int numFrames = indexOfRow(lvlIndex + 1) - levelInd;
    int list = numFrames - 1;
    // Entries are drawn 26 pixels apart, the first leftmost at 274 - (count-1)*26; drawing stops
    // early at an entry flagged as a row end.
    for (; list >= 0; list--)
    {
      // Each theme owns a 20-byte block starting at byte 19, indexed by table entry.
      byte eventType = readByte(19 + currentTheme * 20 + levelInd);
      sprites[36].playNext(19 + eventType, timeFrameID, 274 - list * 26, 244 + possum, true);
      if (pageTable[(levelInd * 19 + 2)] == 1) {
        return;
      }
      levelInd++;
    }
  }
  
  // Counts table entries up to the start of the given row; an entry flagged 1 ends a row.
  private static int indexOfRow(int row)
  {
    int list = 0;
    // row must not be negative, since counting stops only when it reaches zero; row 0 returns 0.
    // With end flags on entries 1 and 4, row 1 starts at 2 and row 2 at 5.
    for (int offset = 0; row != 0; offset++)
    {
      if (pageTable[(offset * 19 + 2)] == 1) {
        row--;
      }
      list++;
    }
    return list;
  }
  
  private static int positionOf(int listID)
  {
    byte value = readByte(16 + listID);
    // 12 is one past the last slot (0 to 11) and maps to a fixed position.
    if (value == 12) {
      return 24;
    }
    int rowStart = indexOfRow(value / 3 * 2 + value % 3);
    if (value % 3 != 2)
    {
      int rowCount = indexOfRow(value / 3 * 2 + value % 3 + 1) - rowStart;
      int list = rowCount - 1;
      // skip the entries of the row that are already set
      while ((list >= 0) && (readByte(19 + listID * 20 + rowStart) > 0))
      {
        rowStart++;
        list--;
      }
    }
    // Mission slots add value / 3 to the row start unchanged; other slots first move past the
    // entries already set.
    return rowStart + value / 3;
  }
  
  // Returns true while the prompt is still waiting for an answer.
  private static boolean confirmPrompt(int textId)
  {
    sprites[39].swapToFront(1);
    drawStagePanel(0, 1, strings[textId], 0, state == 23 ? 0 : -1);
    drawOutlinedText(7, 6, 232);
    actionReady = false;
    // The first key answers yes and the second no; with neither pressed the prompt keeps waiting
    // with phase 4.
    if (isJustPressed(196640))
    {
      actionReady = true;
    }
    else if (!isJustPressed(262144))
    {
      phase = 4;
      return true;
    }
    phase = 0;
    return false;
  }
  
  public static final void drawCurtain(int progress)
  {
    g.setClip(0, 0, 352, 416);
    
    g.setColor(0);
    // Three nested bands centred on the screen. For progress 296 the black band starts at y 60,
    // the white one (8 shorter) at 64 and the grey one (10 shorter) at 65.
    g.fillRect(0, 0 + (416 - progress) / 2, 352, progress);
    progress -= 8;
    
    g.setColor(16777215);
    g.fillRect(0, 0 + (416 - progress) / 2, 352, progress);
    
    progress -= 2;
    
    g.setColor(12632256);
    g.fillRect(0, 0 + (416 - progress) / 2, 352, progress);
  }
  
  private static void drawScoreBoard()
  {
    sprites[39].swapToFront(0);
    drawBanner(-20, 0);
    drawStatusRow(20);
    drawCurtain(296);
    
    g.setColor(7039339);
    g.fillRect(20, 94, 312, 28);
    g.fillRect(20, 214, 312, 28);
    g.fillRect(20, 280, 312, 28);
    
    g.setColor(0);
    g.drawRect(20, 94, 312, 186);
    g.drawRect(20, 122, 312, 186);
    g.drawRect(20, 214, 312, 28);
    
    drawStringIndex(16, 0, 104, 0);
    drawStringIndex(134, 0, 224, 0);
    drawStringIndex(23, 60, 290, 0);
    
    sprites[39].swapToFront(1);
    drawStringIndex(17, 60, 134, 0);
    drawStringIndex(18, 60, 154, 0);
    drawStringIndex(22, 60, 174, 0);
    drawStringIndex(19, 60, 194, 0);
    
    sprites[36].tryAnimate(19 + newBest, 1, 60, 246, true);
    
    drawDigitsSpaced(score, 292, 134, true, 27);
    // The difference is in milliseconds, so this prints whole seconds.
    drawTime((int)((animTime - checkpointTime) / 1000L), 292, 154, 27);
    // The returned x is the left edge of the printed value, so bestRun and the sprite between them
    // are placed to its left.
    int bx = drawDigitsSpaced(pointValue, 292, 174, false, 7);
    bx -= 2;
    sprites[22].playNext(5, 0, bx, 174, false);
    bx -= 14;
    drawDigitsSpaced(bestRun, bx, 174, true, 27);
    // This is the part of the total gain not shown on the other lines. For a gain of 500,
    // roundBonus 100, bestRun 3 and pointValue 50 it shows 250.
    drawDigitsSpaced(flashTimer - savedScore - roundBonus - bestRun * pointValue, 292, 194, true, 27);
    
    drawDigitsSpaced(roundBonus, 292, 254, true, 27);
    drawDigitsSpaced(flashTimer - savedScore, 292, 290, true, 27);
    sprites[39].swapToFront(0);
  }
  
  public static final void drawStagePanel(int frames, int panel, String header, int left, int right)
  {
    sprites[39].swapToFront(1);
    g.setClip(0, 0, 352, 416);
    
    g.setColor(0);
    g.fillRect(0, 160, 352, 4);
    g.fillRect(0, 258, 352, 4);
    
    g.setColor(16777215);
    g.drawLine(0, 164, 352, 164);
    g.drawLine(0, 256, 352, 256);
    
    g.setColor(12632256);
    g.fillRect(0, 166, 352, 90);
    // progress bar
    g.setColor(16763904);
    g.fillRect(0, 166, 352 * frames / panel, 90);
    
    int ty;
    if (left == -1) {
      ty = 203;
    } else if (right == -1) {
      ty = 188;
    } else {
      ty = 181;
    }
    drawMultiline(header, 0, ty, 0);
    
    if (header == null) {
      ty = 203;
    } else if (right == -1) {
      ty = 218;
    } else {
      ty = 203;
    }
    // 98 adds the level number counting from 1.
    if (left == 98) {
      drawMultiline(strings[98] + " " + (currentLevel + 1), 0, ty, 0);
    } else {
      drawStringIndex(left, 0, ty, 0);
    }
    if (right != -1) {
      drawStringIndex(right, 0, 225, 0);
    }
  }
  
  public static final void selectNextStage()
  {
    if ((gameMode != 3) && (gameMode != 4) && (gameMode != 6) && (gameMode != 7))
    {
      // Keep the old stage before releaseStage, which sets animIndex to -1; the next stage is then
      // picked from this saved value.
      int previousStage = animIndex;
      
      releaseStage();
      if (gameMode == 2)
      {
        do
        {
          // Redraws until the stage differs from the one just played.
          animIndex = randomInt(difficulty3);
        } while (previousStage == animIndex);
        lastInput = (70 + animIndex);
      }
      else if (gameMode == 5)
      {
        actionFlag = 2;
        animIndex = missionData[(30 + currentLevel * 7)];
        if (itemLimit >= 0) {
          lastInput = 98;
        } else if (currentLevel > 0) {
          lastInput = 96;
        }
      }
      else
      {
        // A set musicEnabled forces stage 0 once. Otherwise stages cycle, e.g. with cellSize 9
        // stage 8 is followed by 0, and -1 (nothing loaded) also gives 0.
        animIndex = (musicEnabled ? 0 : (previousStage + 1) % cellSize);
        lastInput = (70 + animIndex);
        musicEnabled = false;
      }
    }
    else if (currentLevel > 0)
    {
      // Setting 9 here means the next advanceFrame call reaches 10 and starts the stage at once,
      // skipping loading steps 1 to 8.
      frameDelta = 9;
    }
    saveCheckpoint();
  }
  
  private static void loadSpriteImages(int spriteID, int tid)
  {
    Image[] images = new Image[sprites[spriteID].imageCount];
    for (int i3 = 0; i3 < images.length; i3++) {
      if ((tid == -1) || (tid == i3))
      {
        // Images are cached by image id across sprites, so a shared image is created only once. A
        // failed load stays null and is tried again on the next call.
        if (LuminesCanvas.images[sprites[spriteID].imageIds[i3]] == null) {
          LuminesCanvas.images[sprites[spriteID].imageIds[i3]] = createSpriteImage(sprites[spriteID].imageIds[i3], false);
        }
        images[i3] = LuminesCanvas.images[sprites[spriteID].imageIds[i3]];
      }
    }
    // Loading a single index replaces just that image when the sprite already has images.
    // Otherwise the whole array is set, with every other entry null.
    if ((tid >= 0) && (sprites[spriteID].images != null)) {
      sprites[spriteID].setImage(tid, images[tid]);
    } else {
      sprites[spriteID].setImages(images);
    }
  }
  
  public static final void renderStageFrame(int s)
  {
    int step = frameDelta - 1;
    
    collectGarbage();
    // The steps depend on their order: step 1 sets levelBase, and steps 4 and 5 read animFrames
    // through it. Memory is collected before each step so the loads are spread over frames.
    if (step == 1)
    {
      sprites[36].setImage(1, null);
      sprites[36].setImage(2, null);
      
      levelBase = (animIndex * 20);
    }
    else if (step == 2)
    {
      if ((!blackout) || (gameMode == 6)) {
        loadSpriteImages(s, -1);
      }
    }
    else if (step == 3)
    {
      if ((blackout) && (gameMode != 6)) {
        s = 19;
      } else {
        s += 11;
      }
      loadSpriteImages(s, -1);
    }
    else if (step == 4)
    {
      nextColor = 0;
      effectTimer = animFrames[(levelBase + 4)];
      loadSong(effectTimer);
    }
    else if (step == 5)
    {
      comboCount3 = animFrames[(levelBase + 1)];
      loadSpriteImages(35, comboCount3);
      sprites[35].swapToFront(comboCount3);
      loadSpriteImages(35, sprites[35].imageCount - 1);
    }
    else if (step == 6)
    {
      loadSpriteImages(22, -1);
    }
    else if (step == 7)
    {
      if (s < 9) {
        loadSpriteImages(25 + s, -1);
      }
    }
    else if (step == 8)
    {
      if (gameMode == 5) {
        loadSpriteImages(24, -1);
      } else if (gameMode == 4) {
        loadSpriteImages(23, -1);
      }
      if (gameMode >= 4) {
        loadSpriteImages(38, -1);
      }
      sprites[34].resetCounters();
    }
  }
  
  public static final void enterStage()
  {
    if ((gameMode == 1) || (gameMode == 2)) {
      updateStage();
    }
    frameDelta = 0;
    
    closePlayer();
    // In mode 0 the level and screen are left unchanged.
    if (gameMode != 0)
    {
      currentLevel += 1;
      
      cursorColumn = -1;
      setScreen(7);
    }
  }
  
  public static final void releaseStage()
  {
    // -1 means no stage images are held, so a second call does nothing until a stage is loaded
    // again.
    if (animIndex == -1) {
      return;
    }
    closePlayer();
    
    sprites[38].setImages((Image[])null);
    sprites[22].setImages((Image[])null);
    sprites[23].setImages((Image[])null);
    sprites[24].setImages((Image[])null);
    sprites[35].setImages((Image[])null);
    if (animIndex < 9) {
      sprites[(25 + animIndex)].setImages((Image[])null);
    }
    // This must make the same blackout choice as step 3 of renderStageFrame, or the images loaded
    // there are never released.
    sprites[((blackout) && (gameMode != 6) ? 19 : 11 + animIndex)].setImages((Image[])null);
    sprites[animIndex].setImages((Image[])null);
    
    animIndex = -1;
    collectGarbage();
  }
  
  private static Image createSpriteImage(int id, boolean inlined)
  {
    Image image = null;
    try
    {
      String fileName;
      if (inlined) {
        // The id's high and low bytes become a two-character name, e.g. 0x4142 gives "/AB".
        fileName = "/" + (char)(id >> 8 & 0xFF) + (char)(id & 0xFF);
      } else {
        fileName = "/" + strings[(161 + id)];
      }
      image = Image.createImage(fileName);
    }
    catch (Exception e) {}
    // Any failure to load gives null rather than an exception.
    return image;
  }
  
  public static final void processFrame()
  {
    updateTimer(continueAvailable);
    // 400 is Player.STARTED; a player that is no longer started clears animating2, and the block
    // below then restarts playback.
    if ((musicLocked) && (cursorX != 0) && (player.getState() != 400)) {
      animating2 = false;
    }
    if ((!animating2) && (musicLocked))
    {
      rewindPlayer();
      if (!continueAvailable) {
        playMusic();
      }
      hasPendingInput = true;
      resumeTiming();
      animating2 = true;
      bufferTail = 0;
      pendingScore = 0;
      nextColor = 0;
    }
    updateGame();
    renderFrame();
  }
}
