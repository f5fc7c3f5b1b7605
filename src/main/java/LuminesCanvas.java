import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class LuminesCanvas extends FullCanvas  implements Runnable
{
    // ========================================================================
    // Loop / Timing
    // ========================================================================
	// Main thread
	public static boolean running = true;
    /** True while the canvas is hidden */
	public static boolean paused = false;
	public static long elapsedTime = 0L;
	
	private static boolean resetDelta;
	private static long lastFrameTime;
	private static long currentFrameTime;
	private static long accumulatedTime;
    // tick
	public static long deltaTime;
	
	static boolean openLinkOnExit;
	static String pendingUrl;
    /** Graphics context used for drawing */
	public static Graphics graphics;
 // Graphics context for rendering
	public static int screenState = 0;
              // screen ID
	private static int pausedScreen;
	private static int nextScreen;
	// ticking
	public static int tick;
	public static boolean menuMusicStarted = false;
	private	static int stageParamRows;
	private static int[] menuSongs = new int[2];
	private static int menuBpm;
	private static int skinCount;
	private static int skinCycleLength;
	static int currentTheme;
	
	private static short[] stageParams;
	private static short[] scoreTable;
	private static short[] stageTable;
	private static short[] skinTable;
	private static short[] freeDuelTable;
	private static short[] missionTable1;
	private static short[] missionTable0;
	private static short[] missionTable2;
	private static short[] duelTable;
	private static short[] timeAttackTable;
	private static short[] colorCounts;
	private static short[][] backgroundColors;
	
    /** Per-stage layout bytes: 80 bytes of packed 4-bit cell types, then 3-byte piece entries. */
	/**
	 * One slot for each of config sections 74..93.
	 */
	private static byte[][] stageLayouts = new byte[20][];
	private static byte[] puzzleTable;
	private static byte[][] puzzlePatterns;
	
	/**
	 * One entry for each short read from config section 11.
	 */
	private static short[] pageTexts = new short[66];
	
	/**
	 * One slot for each of config sections 12..73.
	 */
	private static byte[][] pageScripts = new byte[62][];
	
	// Images
	public static SpriteSheet[] sprites;
	public static Image[] images;
	private static int sheetCount;
	private static int skinsAtStart;
	private static int skinsAtEnd;
	private static int listScroll;
	
	private static boolean answeredYes;
	
    /**
     * The skin in play, -1 while none is loaded. Menu 6 stores the chosen row here, and modes 4
     * and 6 set it to 10 and 9.
     */
	public static int currentSkin;
	public static int skinBase;
	public static int unlockedSkins = 1;
	public static int loadStep;
	public static int blockImage;
	public static int currentLevel;
	public static int currentSlot;
	public static int slotsCleared;
	public static int cursorColumn;
	public static int loadingLabelId = -1;
	
	public static boolean autoAdvancing;
	public static boolean gameFinished;
	
	public static Image backgroundImage;
	
	private static boolean forceFirstStage = false;
	private static int currentPage;
	private static boolean reloadPageScript = true;
	private static byte[] pageScript;
	private static Piece demoPiece = new Piece();
    // Per menu: item count (0..10), first text index (11..21), title text index (22..32)
	private static final int[] MENU_LAYOUT = {8, 3, 7, 6, 4, 9, 11, 6, 1, 2, 2, 30, 41, 44, 51, 57, 61, 70, 79, 85, 38, 140, 53,
			40, 31, 29, 48, 49, 47, 33, 79, 34, 0};
	private static int currentMenu = 0;
	private static int returnMenu;
    /**
     * One saved cursor row per menu. The array is indexed by currentMenu, which holds the current
     * menu number, 0..10.
     */
	private static int[] cursorPositions = new int[11];
	public static int gameMode;
	private static int modeOption;
    /**
     * Transition style for the current menu action. 0 is none, 1 is the slide drawn by
     * drawMenu, 2 is a four-frame highlight flash and 3 is a two-frame flash.
     */
	private static int transitionStyle;
	private static int transitionFrame;
    /**
     * Small state machine advanced by drawMenu. 0 waits for keys. A transition bumps 1 to 2,
     * which runs the selection. It bumps -2 to -1, which goes back a menu, and 3 to 4, which
     * toggles rotationB.
     */
	private static int menuAction;
	private static int pendingStart;
	private static int continueState;
	private static boolean restoreScore;
	private static boolean cycleBackward;
	private static boolean succeeded;
	private static boolean skipSoftKeys;
	private static int pieceOptions = 2;
	private static boolean blackout;
	private static boolean tutorialSkipped;
	public static int recordsPage;
	public static boolean newHighScore;
	private static int nameLength;
	private static int avatarCursor;
    /** Buffer for the player name */
	private static StringBuffer nameBuffer;
	
	// Score
	private static long playTime;
	private static long checkpointTime;
	private static long startTime;
	private static long beatPhase;
	private static long lastBeatPhase;
	private static long stateStartTime;
	public static int beatDelta;
	private static int clearTarget;
	private static int nearTarget;
	private static int bestSweep;
	private static int clearedBeforePass;
	private static int backgroundStep;
	private static int clearedBlocks;
    /** Time after which the bonus bar starts to animate */
	private static long clearStartTime;
	private static boolean cleared = false;
	private static int shownCleared;
	private static boolean askingRetry;
	private static boolean avatarUnlocked;
	private static boolean resultAnimating;
	private static boolean animating;
	private static int gaugeColumn;
	private static int helpTextId = 105;
    /** Vertical scroll offset of the prompt text */
	private static int textScrollY;
    /** 1 when music was stopped on hide, 2 once the canvas is shown again */
	static int pauseState = 0;
	public static int resumeScreen;
	public static int returnTick;
    /** Save data written to the record store */
	private static final byte[] saveData = new byte[354];
    /**
     * Input bitmasks: keys held, keys pressed this tick, keys released this tick, keys pressed and
     * released in the same tick, and keys pressed during the last finished tick.
     */
	private static int heldKeys = 0;
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	private static int tappedKeys = 0;
	private static int lastPressedKeys = 0;
	private static int keyRepeat = 0;
	private static int musicVolume;
	private static int appliedVolume;
	private static boolean musicStarted;
    /** MIDI player */
	private static Player player;
	private static String[] strings;
	private static int stringCount;
	private static boolean boardChanged;
	private static boolean clearPending;
	private static boolean patternSwept;
	private static boolean patternSweepDone;
	private static boolean continueAvailable;
	private static boolean pieceActive;
    // flags
	private static boolean sweepEnabled;
	private static boolean targetReached;
	private static boolean rotationB;
	private static String playerName;
	private static boolean setupRequired;
	private static int tutorialDeclines;
	private static int bestScore;
	private static int bestLines;
	private static int solvedPuzzles;
	private static int avatar = -1;
	private static int unlockedAvatars = 4;
	private static int newScoreRow = -1;
	public static int currentStage;
	public static int pieceCursor;
	private static int gameScore;
	private static int totalLines;
	private static int dividerColumn;
	private static int comboBonus;
	private static int checkpointScore;
	private static int effectType;
	private static int stageGrade;
	private static int messageY;
	private static int scriptedPieces;
	private static int savedTotalLines;
	private static int savedBestLines;
	private static int bonusTimer;
	private static int treasureLeft;
	private static int slideOffset;
	private static boolean playerAhead;
	private static int splitAnimFrame;
	private static int scrollOffsetX;
	private static int queueOffsetY;
    // ========================================================================
    // Game data
    // ========================================================================
	public static Piece playerPiece = new Piece();
	private static Piece cpuPiece = new Piece();
    // The 12 cells of the queued pieces (three pieces of four cells).
	private static Block[] pieceQueue = new Block[12];
    // The 4 cells of the second piece in mode 5.
	private static Block[] cpuNextCells = new Block[4];
	private static Block offBoardTile = new Block(11);
    // 16 columns x 10 rows grid.
	private static Block[] board;
	private static int chainAccum;
	private static int bombAccum;
	private static int gemAccum;
	private static int bannerOffset;
	private static int gaugeProgress;
	public static int hintAnim;
	/**
	 * These are read once at class load, so LuminesMIDlet.instance must already be set.
	 * getAppProperty returns null for any property that is not defined.
	 */
	private static final String[] linkUrls = {LuminesMIDlet.instance.getAppProperty("URL-BBRK"),
			LuminesMIDlet.instance.getAppProperty("URL-MDPL"),
			LuminesMIDlet.instance.getAppProperty("URL-ASP2"),
			LuminesMIDlet.instance.getAppProperty("URL-ARCADE"),
			LuminesMIDlet.instance.getAppProperty("URL-OPERATOR")};
	private static int blockPoints;
	private static int bonusCellPoints;
	private static int singleColorBonus;
	private static int allClearBonus;
	private static int baseUnit;
	private static int randomSeed;
	private static int allClearTimer = 0;
	private static int singleColorTimer = 0;
    // (dx, dy) pairs of the eight neighbours of a cell.
	// Offsets (x, y) of the eight neighbouring cells
	static final int[] dirOffsets = {-1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1};
	private static int playerClears;
	private static int cpuClears;
	static int colorIndex = 0;
	private static int gemCount = 0;
	private static int gemDisplay;
 // shape/color index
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
	private static int clearAnimFrame;
	private static int sweepClearCount;
	private static int sweepPassCount;
	private static long beatStart;
	private static long sweepStartTime;
	private static long sweepPeriod;
	private static boolean sweepRunning;
	private static boolean sweepWrapped;
	private static boolean confirming;
	private static boolean newBadgeSeen;
	private static int linkIndex;
	private static int blinkCounter = 0;
  private static int roundBonus;
  private static int stageSong;

    private static final int NO_BLOCK = 10;

    private static int sweepCount;
    private static short[] spriteOffsets;
    private static short[] frameData;
    public static int scoreValue;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int shakeTimer = 0;
    private static int messageId;
    private static int bonusType;
	
	public LuminesCanvas()
	{
		loadSong( 13178 );
		
		syncRecordStore( false );
	}
	
	// Application mainloop
	public final void run()
	{
		while( running )
		{
			if( paused )
			{
				Thread.yield();
				continue;
			}
			
			lastFrameTime = currentFrameTime;
			currentFrameTime = System.currentTimeMillis();
			
			deltaTime = currentFrameTime - lastFrameTime;
			
			// A negative delta (clock moved back), a gap over one second (resume or stall) or a
			// flagged restart is replaced by one nominal 60 ms frame, so timers never jump. The
			// flag is cleared here and so affects one frame only.
			if( deltaTime < 0L || deltaTime > 1000L || resetDelta )
			{
				resetDelta = false;
				deltaTime = 60L;
			}
			
			// Play time only accumulates while continueAvailable is false.
			if( !continueAvailable )
			{
				accumulatedTime += deltaTime;
			}
			
			// Each frame is budgeted at 60 ms from its start; repaint and serviceRepaints run
			// inside that budget.
			long frameEnd = currentFrameTime + 60L;
			
			repaint();
			serviceRepaints();
			
			try
			{
				long waitMs = frameEnd - System.currentTimeMillis();
				// The sleep is never shorter than 1 ms, even when painting overran the frame.
				if( waitMs < 1L )
				{
					waitMs = 1L;
				}
				Thread.sleep( waitMs );
			}
			catch( Exception ex )
			{
			}
			
			// Busy-wait for the rest of the frame
			while( System.currentTimeMillis() < frameEnd && System.currentTimeMillis() - currentFrameTime >= 0L )
			{
			}
			
			elapsedTime += 1L;
		}
		
		// Resources are released and the record store saved before the platform request and
		// destroyApp. After destroyApp the MIDlet instance is cleared.
		releaseResources();
		
		if( openLinkOnExit )
		{		
			try
			{
				LuminesMIDlet.instance.platformRequest( pendingUrl );
			}
			catch( Exception ex )
			{
			}
		}
		
		LuminesMIDlet.instance.destroyApp( true );
		LuminesMIDlet.instance = null;
	}
	
	public static final void setScreen(int screen)
	{		
		// The garbage collector runs before entering screens 19 and 9.
		if( screen == 19 || screen == 9 )
		{
			collectGarbage();
		}
		
		tick = 0;
		
		if( screen == 2 )
		{
			continueAvailable = false;
			releaseStage();
		}
		else if( screen == 16 )
		{
			// 354 is the bottom of the text window.
			textScrollY = 354;
		}
		else if( screen == 17 )
		{
			// Phase 3 is temporary and is undone by restoring returnMenu on entry to the loading
			// screen.
			if( currentMenu == 3 )
			{
				currentMenu = returnMenu;
			}
			
			if( screenState != 1 && screenState != 30 )
			{
				drawBanner( 100, 0 );
			}
		}
		
		screenState = screen;
	}
	
	// Runs the garbage collector and yields until free memory changes
	public static final void collectGarbage()
	{
		long freeMemory = Runtime.getRuntime().freeMemory();
		System.gc();
		for( int i = 0; i < 10; i++ )
		{
			Thread.yield();
			if( Runtime.getRuntime().freeMemory() < freeMemory )
			{
				return;
			}
		}
	}
	
	protected final void paint(Graphics g)
	{
		graphics = g;
		Piece.graphics = g;
		SpriteSheet.graphics = g;
		
		SpriteSheet.resetClip();
		
		// A pending pause is completed on any screen except 21 and 5. Those screens are left to
		// deal with it.
		if( pauseState == 2 && screenState != 21 && screenState != 5 )
		{
			resumePlayer();
			pauseState = 0;
		}
		
		switch( screenState )
		{
		// Splash
		case 0:
		{
			if( tick == 0 )
			{
				break;
			}
			if( tick == 1 )
			{
				loadStrings();
				backgroundImage = createSpriteImage( 31354, true );
				break;
			}
			if( tick <= 49 )
			{
				graphics.setColor( 0 );
				graphics.fillRect( 0, 0, 352, 416 );
				
				graphics.drawImage( backgroundImage, 175, 201, 3 );
				
				graphics.fillRect( 0, 216, 352, 217 );
				break;
			}
			
			backgroundImage = null;
			
			collectGarbage();
			
			loadAnimations();
			loadSpriteImages( 39, -1 );
			
			setScreen( 15 );
			break;
		}
		
		// Main menu
		case 1:
		{
			graphics.drawImage( backgroundImage, 0, 0, 20 );
			
			if( tick == 1 )
			{
				break;
			}
			if( tick == 2 )
			{
				collectGarbage();
				
				if( player == null )
				{
					loadSong( menuSongs[0] );
				}
				
				playMusic();
				
				menuMusicStarted = true;
				break;
			}
			if( tick >= 16 )
			{
				backgroundImage = null;
				
				collectGarbage();
				
				setupRequired = true;
				
				// An empty playerName sends the player to name entry. An avatar value of 9 sends the
				// player to the enter screen. Anything else goes straight to screen 2 with no
				// prompt.
				if( playerName.length() == 0 )
				{
					nextScreen = 13;
					
					nameLength = 0;
				}
				else if( avatar == 9 )
				{
					nextScreen = 14;
					
					avatarCursor = 0;
				}
				else
				{
					setupRequired = false;
					nextScreen = 2;
				}
				
				setScreen( 17 );
				break;
			}
			if( anyJustPressed() )
			{
				// After the end-of-paint increment tick is 16, so the next frame leaves the menu.
				tick = 15;
				break;
			}
			
			// Keeps tick cycling within 3..15. For example, 15 maps to 2 and the increment then
			// makes it 3, so the tick == 2 setup branch never runs again. The prompt is shown for
			// ticks 3..9, which is 7 of every 13 frames.
			tick = ( tick - 2 ) % 13 + 2;
			
			// Blink the prompt
			if( tick < 10 )
			{
				sprites[39].swapToFront( 1 );
				drawStringIndex( 15, 0, 327, 0 );
			}
			break;
		}
		case 2:
		{
			updateMenu();
			break;
		}
		case 3:
		{
			closePlayer();
			resetStage();
			
			currentLevel = 0;
			cursorColumn = -1;
			
			setScreen( 7 );
			break;
		}
		case 4:
		{
			processFrame();
			break;
		}
		case 5:
		{
			renderFrame();
			drawBanner( 100, 0 );
			updateMenu();
			break;
		}
		// Application exit
		case 6:
		{
			running = false;
			break;
		}
		case 7:
		{
			advanceLoading();
			break;
		}
		case 8:
		{
			if( backgroundImage == null )
			{
				backgroundImage = createSpriteImage( 31353, true );
			}
			
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, 352, 416 );
			
			drawStringIndex( 1, 0, 188, 0 );
			drawSoftKeys( 7, 6, 405 );
			
			// A press of 262144 resets musicVolume to 0. A press of 131072 sets it to 2 only if it was
			// 0 and keeps any other value. appliedVolume then copies the result.
			boolean pressedA = isJustPressed( 262144 );
			boolean pressedB = isJustPressed( 131072 );
			
			if( !pressedA && !pressedB )
			{
				break;
			}
			
			drawSoftKeys( -1, -1, 382 );
			
			if( pressedA )
			{
				musicVolume = 0;
			}
			else if( musicVolume == 0 )
			{
				musicVolume = 2;
			}
			
			appliedVolume = musicVolume;
			
			setScreen( 1 );
			break;
		}
		case 9:
		{
			updateResult();
			break;
		}
		case 11:
		{
			updateRoundIntro();
			break;
		}
		case 12:
		{
			drawScoreTable();
			break;
		}
		case 13:
		{
			updateNameEntry();
			break;
		}
		case 14:
		{
			updateAvatarSelect();
			break;
		}
		case 15:
		{
			if( tick == 1 )
			{
				graphics.setColor( 0 );
				graphics.fillRect( 0, 0, 352, 416 );
				
				drawStringIndex( 104, 0, 60, 0 );
				break;
			}
			if( tick > 30 )
			{
				initGame();
				setScreen( 8 );
			}
			break;
		}
		// Scrolling text
		case 16:
		{
			if( isJustPressed( 262144 ) )
			{
				setScreen( 2 );
				break;
			}
			// When helpTextId is 105 the text scrolls by itself: 2 every other frame, or 4 per
			// frame while any key is held. Otherwise the keys scroll it by 18 either way.
			if( helpTextId == 105 )
			{
				if( anyHeld() )
				{
					drawPrompt( 4 );
					break;
				}
				if( tick % 2 == 0 )
				{
					drawPrompt( 2 );
				}
				break;
			}
			if( isHeld( 33024 ) )
			{
				drawPrompt( 18 );
				break;
			}
			if( isHeld( 16388 ) )
			{
				drawPrompt( -18 );
				break;
			}
			drawPrompt( 0 );
			break;
		}
		// Loading step by step before switching to nextScreen
		case 17:
		{
			drawStagePanel( tick, 6, strings[94], -1, -1 );
			
			if( tick == 1 )
			{
				releaseStage();
				break;
			}
			if( tick == 2 )
			{
				collectGarbage();
				break;
			}
			if( tick == 3 )
			{
				if( sprites[36].images[1] == null )
				{
					loadSpriteImages( 36, 1 );
					loadSpriteImages( 36, 2 );
				}
				
				loadSpriteImages( 22, -1 );
				loadSpriteImages( 22, -1 );
				break;
			}
			if( tick == 4 )
			{
				collectGarbage();
				break;
			}
			if( tick == 5 )
			{
				// menuMusicStarted is true when the menu has already started music. In that case the
				// song is kept, and the flag is cleared so the next pass picks a random one.
				if( !menuMusicStarted )
				{
					loadSong( menuSongs[nextRandom( 2 )] );
					playMusic();
				}
				menuMusicStarted = false;
				break;
			}
			
			// Reached from tick 6 on, after the five load steps. nextScreen falls back to 2 once
			// it has been used.
			setTempo( menuBpm, accumulatedTime );
			setScreen( nextScreen );
			nextScreen = 2;
			break;
		}
		case 19:
		{
			drawScoreBoard();
			
			if( transitionStyle == 4 )
			{
				// Waits for key 113 to be released before continuing, so a held key does not
				// trigger the next screen straight away.
				if( !confirmPrompt( 113 ) && answeredYes )
				{
					endGame( false, null );
					rewindPlayer();
					currentMenu = 0;
					
					setScreen( 17 );
				}
				break;
			}
			
			if( tick >= 2 )
			{
				if( tick == 2 )
				{
					// The record store is written once, on the first tick this screen is drawn.
					syncRecordStore( true );
				}
				
				sprites[39].swapToFront( 0 );
				
				drawSoftKeys( getLevelValue( 2 ) == 1 ? -1 : 12, 13, 404 );
				
				if( isJustPressed( 196640 ) )
				{
					if( getLevelValue( 2 ) == 1 )
					{
						enterStage();
						gameScore = 0;
						
						nextScreen = 20;
						
						// unlockedSkins only ever rises, and is capped so it never goes above 9.
						if( unlockedSkins <= currentSkin && unlockedSkins < 9 )
						{
							unlockedSkins = currentSkin + 1;
							
							setScreen( 22 );
							
							break;
						}
						
						setScreen( 17 );
						break;
					}
					
					musicStarted = false;
					
					setScreen( 4 );
					
					advanceStage();
					break;
				}
				
				if( isJustPressed( 262144 ) && getLevelValue( 2 ) != 1 )
				{
					transitionStyle = 4;
				}
			}
			break;
		}
		case 20:
		{
			if( continueState == 2 )
			{
				continueState = 1;
				
				// currentSlot packs three entries per group. Remainder 2 selects the group-wide
				// mode. Otherwise the level is group*2 + remainder, so currentSlot 7 gives level 5
				// and currentSlot 8 gives mode 5 on level 2.
				if( currentSlot % 3 == 2 )
				{
					resetStage();
					currentLevel = currentSlot / 3;
					gameMode = 5;
				}
				else
				{
					currentLevel = currentSlot / 3 * 2 + currentSlot % 3;
					
					currentSkin = currentLevel - 1;
					
					currentStage = indexOfRow( currentLevel ) - 1;
					
					cursorColumn = -1;
					
					// Advance past the entries already filled in for this level
					for( int remaining = indexOfRow( currentLevel + 1 ) - currentStage - 1; remaining > 0 && readByte( 19 + currentTheme * 20 + currentStage + 1 ) != 0; remaining-- )
					{
						currentStage++;
						cursorColumn++;
					}
					
					restoreScore = true;
				}
				
				closePlayer();
				
				setScreen( 7 );
				break;
			}
			
			updateChallengeChoice();
			break;
		}
		case 21:
		{
			updateStagePages();
			break;
		}
		case 22:
		{
			drawBanner( -20, 0 );
			
			drawStatusRow( 20 );
			
			drawCurtain( 296 );
			
			drawStagePanel( 1, 1, strings[138], 70 + currentSkin % skinCycleLength, -1 );
			
			if( tick >= 2 )
			{
				sprites[39].swapToFront( 0 );
				drawStringIndex( 15, 0, 376, 0 );
				
				if( anyJustPressed() )
				{
					// Reaching 4 unlocked skins diverts once to the finish text on screen 29 instead
					// of loading.
					if( unlockedSkins == 4 )
					{
						gameFinished = true;
						setScreen( 29 );
						break;
					}
					
					setScreen( 17 );
				}
			}
			break;
		}
		case 23:
		{
			updateLinkMenu();
			break;
		}
		case 24:
		{
			askTutorial();
			break;
		}
		case 25:
		{
			updateStageSelect();
			break;
		}
		case 26:
		{
			showStartPrompt();
			break;
		}
		case 27:
		{
			showUnlockedSkins();
			break;
		}
		case 28:
		{
			showWaitPrompt();
			break;
		}
		case 29:
		{
			drawStagePanel( 1, 1, strings[160], 0, -1 );
			
			if( tick >= 2 )
			{
				sprites[39].swapToFront( 0 );
				drawStringIndex( 15, 0, 376, 0 );
				
				if( anyJustPressed() )
				{
					setScreen( 17 );
				}
			}
			break;
		}
		// System pause dialog
		case 30:
		{
			drawStagePanel( 0, 1, strings[29], 15, -1 );
			
			if( anyJustPressed() )
			{
				setScreen( resumeScreen );
				
				// The increment at the end of paint brings tick back to exactly returnTick.
				tick = returnTick - 1;
			}
			break;
		}
		default:
			break;
		}
		
		// Every screen sees tick 0 on its first paint after setScreen, because setScreen zeroes
		// tick and this increment runs after the switch.
		tick++;
		endFrame();
	}
	
	public static final void drawSoftKeys(int rightText, int leftText, int y)
	{
		// skipSoftKeys suppresses exactly one call and is cleared by it.
		if( skipSoftKeys )
		{
			skipSoftKeys = false;
			return;
		}
		
		// The left label is drawn at x 6 and the right one at x -6.
		drawStringIndex( leftText, 6, y, 0 );
		
		drawStringIndex( rightText, -6, y, 0 );
	}
	
	public static final void initGame()
	{
		// The garbage collector runs between each large load to keep peak heap use low on small
		// devices.
		collectGarbage();
		
		loadConfig();
		
		collectGarbage();
		
		loadSpriteImages( 36, 0 );
		
		collectGarbage();
		loadSpriteImages( 37, -1 );
		
		collectGarbage();
		loadSpriteImages( 40, -1 );
		
		collectGarbage();
		loadSpriteImages( 34, -1 );
		
		collectGarbage();
		
		currentTheme = 0;
		
		rotationB = readByte( 6 ) > 0;
		
		avatar = readByte( 9 );
		
		unlockedAvatars = readByte( 10 );
		
		tutorialDeclines = readByte( 11 );
		
		newBadgeSeen = readByte( 7 ) > 0;
		
		// Fewer than four level types are raised to four.
		if( unlockedAvatars < 4 )
		{
			unlockedAvatars = 4;
		}
		
		playerName = readString( 0 );
		
		musicVolume = readByte( 8 );
		
		nameBuffer = new StringBuffer( playerName );
		
		blackout = readByte( 341 ) > 0;
		
		collectGarbage();
		
		newScoreRow = -1;
		
		currentSkin = -1;
		
		startLevel();
		
		pieceOptions = 0;
	}
	
	public static final void resetStage()
	{
		currentStage = -1;
		// Reads a per-theme byte at offset 16 + currentTheme.
		slotsCleared = readByte( 16 + currentTheme );
		loadStep = 0;
		pendingStart = 2;
	}
	
	public static final void releaseResources()
	{
		syncRecordStore( true );
		
		closePlayer();
		
		releaseStage();
		
		// Images on sprite 39 are cleared before the sheets are freed in reverse order.
		sprites[39].setImages( null );
		
		for( int i = sheetCount - 1; i >= 0; i-- )
		{
			sprites[i].clear();
			sprites[i] = null;
		}
		
		sprites = null;
		
		for( int i = stringCount - 1; i >= 0; i-- )
		{
			strings[i] = null;
		}
		
		images = null;
		strings = null;
	}
	
	///////////////////////////////////////////////////////////////////////
	////////////////////////////// CONFIG.BIN /////////////////////////////
	///////////////////////////////////////////////////////////////////////
	
	private static void loadConfig()
	{
		try
		{
			// The layout is a count, then one cumulative end offset per section, then the section
			// bodies in index order. Any exception stops parsing silently and leaves later tables
			// unset.
			DataInputStream stream = new DataInputStream( "/config.bin".getClass().getResourceAsStream( "/config.bin" ) );
			
			int shapeIndex = 0;
			
			short sectionCount = stream.readShort();
			int[] offsets = new int[sectionCount];
			
			for( int section = 0; section < sectionCount; section++ )
			{
				offsets[section] = stream.readShort();
			}
			
			for( int section = 0; section < sectionCount; section++ )
			{
				// Section 0 must come first, because it sizes the block tables that later sections
				// fill.
				if( section == 0 )
				{
					skinCount = stream.readShort();
					skinCycleLength = 9;
					
					skinTable = new short[skinCount * 20];
					
					colorCounts = new short[skinCount];
					
					backgroundColors = new short[skinCount][];
					
					menuSongs[0] = stream.readShort();
					menuSongs[1] = stream.readShort();
					
					menuBpm = stream.readShort();
				}
				else if( section == 1 )
				{
					freeDuelTable = new short[65];
					for( int a = 0; a < 65; a++ )
					{
						freeDuelTable[a] = stream.readShort();
					}
				}
				else if( section == 2 )
				{
					missionTable0 = new short[58];
					for( int a = 0; a < 58; a++ )
					{
						missionTable0[a] = stream.readShort();
					}
				}
				else if( section == 3 )
				{
					missionTable1 = new short[58];
					for( int a = 0; a < 58; a++ )
					{
						missionTable1[a] = stream.readShort();
					}
				}
				else if( section == 4 )
				{
					missionTable2 = new short[58];
					for( int a = 0; a < 58; a++ )
					{
						missionTable2[a] = stream.readShort();
					}
				}
				else if( section == 5 )
				{
					timeAttackTable = new short[6];
					for( int a = 0; a < 6; a++ )
					{
						timeAttackTable[a] = stream.readShort();
					}
				}
				else if( section == 6 )
				{
					puzzleTable = new byte[45];
					
					stream.readFully( puzzleTable );
				}
				else if( section == 7 )
				{
					puzzlePatterns = new byte[18][];
					
					// Bytes 27..44 of puzzleTable hold 18 lengths as 9 pairs. The first of each
					// pair sizes pieces 0..8 and the second sizes pieces 9..17, each at two bytes
					// per unit.
					for( int a = 0; a < 9; a++ )
					{
						byte length = puzzleTable[27 + a * 2];
						
						puzzlePatterns[a] = new byte[length * 2];
						
						stream.readFully( puzzlePatterns[a] );
					}
					
					for( int a = 0; a < 9; a++ )
					{
						byte length = puzzleTable[27 + a * 2 + 1];
						
						puzzlePatterns[a + 9] = new byte[length * 2];
						
						stream.readFully( puzzlePatterns[a + 9] );
					}
				}
				else if( section == 8 )
				{
					// Sizes come from the offset difference halved into shorts. A 100-byte section
					// holds 50 shorts and gives stageParamRows 10, at 5 shorts per entry.
					int size = ( offsets[section] - offsets[section - 1] ) / 2;
					stageParamRows = size / 5;
					stageParams = new short[size];
					for( int index = 0; index < size; index++ )
					{
						stageParams[index] = stream.readShort();
					}
				}
				else if( section == 9 )
				{
					int size = ( offsets[section] - offsets[section - 1] ) / 2;
					scoreTable = new short[size];
					
					for( int index = 0; index < size; index++ )
					{
						scoreTable[index] = stream.readShort();
					}
				}
				else if( section == 10 )
				{
					int size = ( offsets[section] - offsets[section - 1] ) / 2;
					stageTable = new short[size];
					
					for( int index = 0; index < size; index++ )
					{
						stageTable[index] = stream.readShort();
					}
				}
				else if( section == 11 )
				{
					// Exactly 66 shorts are read, to match the size of pageTexts.
					for( int index = 0; index < 66; index++ )
					{
						pageTexts[index] = stream.readShort();
					}
				}
				else if( section < 74 )
				{
					int size = offsets[section] - offsets[section - 1];
					
					pageScripts[section - 12] = new byte[size];
					
					stream.readFully( pageScripts[section - 12] );
				}
				else if( section < 94 )
				{
					int size = offsets[section] - offsets[section - 1];
					
					stageLayouts[section - 74] = new byte[size];
					
					stream.readFully( stageLayouts[section - 74] );
				}
				else if( section < 94 + skinCount )
				{
					// Each of the skinCount shape sections holds 20 shorts, filled one after
					// another into skinTable.
					for( int a = 0; a < 20; a++ )
					{
						skinTable[shapeIndex++] = stream.readShort();
					}
				}
				else if( section < 105 + skinCount )
				{
					int index = section - 105;
					
					colorCounts[index] = stream.readShort();
					// Each frame stores three shorts.
					backgroundColors[index] = new short[colorCounts[index] * 3];
					for( int frame = 0; frame < colorCounts[index]; frame++ )
					{
						backgroundColors[index][frame * 3 + 0] = stream.readShort();
						backgroundColors[index][frame * 3 + 1] = stream.readShort();
						backgroundColors[index][frame * 3 + 2] = stream.readShort();
					}
				}
			}
			
			stream.close();
		}
		catch( Exception ex )
		{
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	///////////////////////////// ANIM.BIN ////////////////////////////////
	///////////////////////////////////////////////////////////////////////
	
	private static void loadAnimations()
	{
		try
		{
			// The first short is the sheet count. Each SpriteSheet then reads its own data from
			// the same stream in order.
			DataInputStream stream = new DataInputStream( "/anim.bin".getClass().getResourceAsStream( "/anim.bin" ) );
			sheetCount = stream.readShort();
			sprites = new SpriteSheet[sheetCount];
			for( int a = 0; a < sheetCount; a++ )
			{
				sprites[a] = new SpriteSheet();
				sprites[a].load( stream );
			}
			stream.close();
		}
		catch( Exception exc )
		{
		}
	}
  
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
        drawSoftKeys(7, 6, 232);
        if (isJustPressed(196640))
        {
          currentTheme += 1;
          loadScoreValues(currentTheme);
          writeByte(12, currentTheme);
          resetStage();
          currentLevel = 0;
          // Clamped to 11, the last of the 12 slots.
          currentSlot = slotsCleared < 12 ? slotsCleared : 11;
          gameMode = 0;
          cursorPositions[1] = currentTheme;
          if (tutorialDeclines >= 2)
          {
            nextScreen = 20;
            tutorialSkipped = true;
          }
          else
          {
            nextScreen = 24;
          }
          setScreen(17);
          return;
        }
        if (isJustPressed(262144))
        {
          currentMenu = 1;
          setScreen(17);
        }
        return;
      }
      if (anyJustPressed())
      {
        currentMenu = 0;
        cursorPositions[currentMenu] = 0;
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
      currentMenu = 2;
      cursorPositions[currentMenu] = 2;
      setScreen(17);
    }
  }
  
  private static void askTutorial()
  {
    sprites[36].playNext(16, 0, 175, 201, false);
    sprites[36].playNext(14, 0, 58, 78, false);
    sprites[39].swapToFront(0);
    drawMultiline(strings[3] + " (" + strings[41 + currentTheme] + ")", 0, 86, 0);
    sprites[37].tryAnimate(avatar * 2, 1, 175, 372, true);
    drawMultiline(playerName, 0, 400, 0);
    sprites[39].swapToFront(1);
    if (!confirmPrompt(2))
    {
      // tutorialDeclines counts declines in a row; accepting resets it. It is stored in byte 11.
      if (answeredYes) {
        tutorialDeclines = 0;
      } else {
        tutorialDeclines += 1;
      }
      writeByte(11, tutorialDeclines);
      tutorialSkipped = !answeredYes;
      setScreen(20);
    }
  }
  
  private static void advanceLoading()
  {
    // loadStep 1 picks the stage, 2 to 9 run loading steps 1 to 8 one per frame, and 10 starts
    // play; values below 1 only wait.
    loadStep += 1;
    if (loadStep < 1) {
      return;
    }
    if (loadStep == 1)
    {
      selectNextStage();
      return;
    }
    if (loadStep <= 9)
    {
      loadStageStep(currentSkin);
      
      String text1 = null;
      if (currentLevel != 0 && (gameMode != 5 || currentSlot < 0) && gameMode != 0) {
        if (gameMode != 5) {
          text1 = strings[95];
        }
      } else {
        text1 = strings[94];
      }
      int text2 = -1;
      if (loadingLabelId == 70 || loadingLabelId == 74) {
        text2 = 152;
      } else if (loadingLabelId == 71) {
        text2 = 153;
      }
      // The bar fills in sevenths of 352, e.g. loadStep 5 gives 352*4/7 = 201 pixels.
      drawStagePanel(loadStep - 1, 7, text1, loadingLabelId, text2);
      return;
    }
    if (loadStep <= 10)
    {
      if (pendingStart > 1)
      {
        pendingStart = 1;
        startLevel();
      }
      else
      {
        startSweep();
      }
      loadingLabelId = -1;
      if (gameMode != 0 && (gameMode != 6 || modeOption != 0 || tutorialDeclines >= 2) && (gameMode != 5 || currentLevel != 0 || ((currentSlot < 0 || tutorialSkipped) && (currentSlot != -1 || tutorialDeclines >= 2)))) {
        setScreen(11);
      }
      else if (gameMode == 0)
      {
        // The stage index starts one before the first stage: this steps to it and builds its board.
        advanceStage();
      }
      else
      {
        setTempo(120, accumulatedTime);
        setScreen(21);
      }
      currentPage = 0;
    }
  }
  
  private static void showUnlockedSkins()
  {
    sprites[36].playNext(16, 0, 175, 201, false);
    sprites[39].swapToFront(0);
    drawBanner(100, 0);
    drawSoftKeys(-1, 13, 382);
    drawStringIndex(138, 0, 32, 0);
    if (currentLevel < skinsAtEnd - 2) {
      sprites[36].tryAnimate(8, 1, 175, 84, true);
    }
    if (currentLevel > skinsAtStart + 1) {
      sprites[36].tryAnimate(9, 1, 175, 332, true);
    }
    SpriteSheet.setClipBounds(0, 88, 352, 328);
    for (int offset = -4; offset <= 4; offset++) {
      if (currentLevel + offset >= skinsAtStart && currentLevel + offset < skinsAtEnd) {
        drawStageSlot(currentLevel + offset, listScroll - 80 * offset - 40);
      }
    }
    // listScroll is the scroll offset and moves 20 toward zero per frame, so an 80-pixel step takes
    // 4 frames; input is ignored until it reaches zero.
    if (listScroll > 0)
    {
      listScroll -= 20;
      return;
    }
    if (listScroll < 0)
    {
      listScroll += 20;
      return;
    }
    if (isHeld(33024))
    {
      // currentLevel stays between skinsAtStart + 1 and skinsAtEnd - 2.
      if (currentLevel <= skinsAtStart + 1) {
        return;
      }
      currentLevel -= 1;
      listScroll = 80;
      return;
    }
    if (isHeld(16388))
    {
      if (currentLevel >= skinsAtEnd - 2) {
        return;
      }
      currentLevel += 1;
      
      listScroll = -80;
      return;
    }
    if (isJustPressed(196640))
    {
      if (newScoreRow >= 0)
      {
        setScreen(12);
        return;
      }
      setScreen(2);
    }
  }
  
  private static void updateStageSelect()
  {
    if (listScroll > 0)
    {
      listScroll -= 20;
    }
    else if (listScroll < 0)
    {
      listScroll += 20;
    }
    else if (isJustPressed(196640))
    {
      restoreScore = true;
      currentSkin = currentLevel;
      bestScore = readInt(83 + currentSkin * 4);
      gameMode = 3;
      currentTheme = 1;
      loadScoreValues(currentTheme);
      setScreen(3);
      loadingLabelId = 70 + currentSkin;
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
        listScroll = 80;
      }
    }
    else if (isHeld(16388) && currentLevel < unlockedSkins - 1 && currentLevel < 8)
    {
      // Limited to unlockedSkins - 1 and to 8, the last slot drawStageSlot draws.
      currentLevel += 1;
      listScroll = -80;
    }
    sprites[36].playNext(16, 0, 175, 201, false);
    sprites[36].playNext(0, 0, 58, 78, false);
    sprites[39].swapToFront(0);
    drawMultiline(strings[47], 90, 86, 0);
    if (currentLevel < unlockedSkins - 2) {
      sprites[36].tryAnimate(8, 1, 175, 124, true);
    }
    if (currentLevel > 1) {
      sprites[36].tryAnimate(9, 1, 175, 372, true);
    }
    SpriteSheet.setClipBounds(0, 128, 352, 368);
    for (int offset = -4; offset <= 4; offset++) {
      if (currentLevel + offset < unlockedSkins) {
        drawStageSlot(currentLevel + offset, listScroll - 80 * offset);
      }
    }
    SpriteSheet.resetClip();
    sprites[39].swapToFront(1);
    drawSoftKeys(12, 10, 382);
  }
  
  private static void drawStageSlot(int skinIndex, int slotY)
  {
    if (skinIndex >= 9 || skinIndex < 0) {
      return;
    }
    int line;
    int dx;
    if (slotY == 0)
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
      graphics.setColor(dx);
      graphics.drawRect(56, 228 + slotY - 2, 239, 43);
      graphics.setColor(line);
      graphics.drawRect(57, 228 + slotY - 1, 237, 41);
    }
    else
    {
      graphics.setColor(3355443);
      graphics.drawRect(56, 228 + slotY - 2, 239, 43);
      graphics.setColor(4473924);
      graphics.drawRect(57, 228 + slotY - 1, 237, 41);
    }
    int musicID = 36 + skinIndex;
    sprites[36].playNext(musicID, 0, 58, 228 + slotY, false);
  }
  
  private static void updateChallengeChoice()
  {
    updateTimer(continueAvailable);
    if (listScroll > 0)
    {
      listScroll -= 20;
    }
    else if (listScroll < 0)
    {
      listScroll += 20;
    }
    else if (autoAdvancing)
    {
      // The automatic advance ends at once if the next slot is already unlocked. Otherwise
      // currentSlot moves one slot at tick 10, and tick 30 records it in slotsCleared.
      if (tick < 10 && slotsCleared > currentSlot)
      {
        autoAdvancing = false;
      }
      else if (tick == 30)
      {
        autoAdvancing = false;
        slotsCleared = currentSlot;
      }
      else if (tick == 10)
      {
        currentSlot += 1;
        if (currentSlot < 12) {
          listScroll = -100;
        }
      }
    }
    else if (isJustPressed(196640))
    {
      restoreScore = true;
      if (currentSlot % 3 == 2)
      {
        resetStage();
        currentLevel = (currentSlot / 3);
        gameMode = 5;
      }
      else
      {
        // Same slot-to-level mapping as drawChallengeSlot, e.g. currentSlot 4 gives level 3.
        currentLevel = (currentSlot / 3 * 2 + currentSlot % 3);
        currentSkin = (currentLevel - 1);
        currentStage = indexOfRow(currentLevel) - 1;
        gameScore = 0;
      }
      closePlayer();
      cursorColumn = -1;
      setScreen(7);
      writeByte(13 + currentTheme, currentSlot);
      bestScore = readInt(237 + currentLevel * 4);
    }
    else if (!autoAdvancing && isJustPressed(262144))
    {
      setScreen(2);
      writeByte(13 + currentTheme, currentSlot);
    }
    else if (isHeld(33024))
    {
      if (currentSlot > 0)
      {
        currentSlot -= 1;
        listScroll = 100;
      }
    }
    else if (isHeld(16388) && currentSlot < slotsCleared && currentSlot < 11)
    {
      currentSlot += 1;
      
      listScroll = -100;
    }
    sprites[36].playNext(16, 0, 175, 201, false);
    sprites[39].swapToFront(0);
    drawMultiline(strings[44] + " (" + strings[41 + currentTheme] + ")", 0, 400, 0);
    sprites[39].swapToFront(1);
    SpriteSheet.setClipBounds(0, 74, 352, 376);
    for (int offset = -2; offset <= 2; offset++) {
      drawChallengeSlot(currentSlot + offset, listScroll - 100 * offset);
    }
    // Three copies 80 pixels apart, animated from tick 20 on.
    if (autoAdvancing && tick >= 20)
    {
      int offset = -1;
      for (; offset <= 1; offset++) {
        sprites[34].playNext(18, tick - 20, 166 + offset * 80, 212, false);
      }
    }
    SpriteSheet.resetClip();
    graphics.setClip(0, 0, 352, 416);
    if (!autoAdvancing && screenState != 7) {
      drawSoftKeys(autoAdvancing ? -1 : 12, 10, 382);
    }
  }
  
  private static void drawChallengeSlot(int slotId, int slotY)
  {
    if (slotId >= 12 || slotId < 0) {
      return;
    }
    // Every third slot (slotId % 3 == 2) is a mission slot; the others map to consecutive levels,
    // e.g. slots 0,1,3,4,6,7 give 0,1,2,3,4,5.
    int lvlIndex = slotId / 3 * 2 + slotId % 3;
    if (slotY == 0)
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
      graphics.setColor(dx);
      graphics.drawRect(56, 196 + slotY - 2, 239, 43);
      graphics.setColor(line);
      graphics.drawRect(57, 196 + slotY - 1, 237, 41);
    }
    else
    {
      graphics.setColor(3355443);
      graphics.drawRect(56, 196 + slotY - 2, 239, 43);
      graphics.setColor(4473924);
      graphics.drawRect(57, 196 + slotY - 1, 237, 41);
    }
    // Slots beyond slotsCleared are drawn greyed out as locked.
    if (slotId > slotsCleared)
    {
      graphics.setColor(6710886);
      graphics.fillRect(58, 196 + slotY, 236, 40);
      sprites[36].playNext(17, 0, 58, 196 + slotY, false);
    }
    else if (slotId % 3 == 2)
    {
      int musicID = 45 + slotId / 3;
      sprites[36].playNext(musicID, 0, 58, 196 + slotY, false);
      int ty = duelTable[34 + slotId / 3 * 7];
      sprites[37].tryAnimate(ty * 2 + (slotY == 0 ? 0 : 1), 1, 242, 216 + slotY, true);
    }
    else
    {
      int musicID = 36 + lvlIndex;
      sprites[36].playNext(musicID, 0, 58, 196 + slotY, false);
    }
    if (slotId % 3 == 2)
    {
      sprites[36].playNext(32 + slotId / 3, 0, 54, 244 + slotY, false);
      return;
    }
    sprites[36].playNext(24 + lvlIndex, 0, 54, 244 + slotY, false);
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
      sprites[36].playNext(19 + eventType, timeFrameID, 274 - list * 26, 244 + slotY, true);
      if (stageTable[levelInd * 19 + 2] == 1) {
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
      if (stageTable[offset * 19 + 2] == 1) {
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
      while (list >= 0 && readByte(19 + listID * 20 + rowStart) > 0)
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
    drawStagePanel(0, 1, strings[textId], 0, screenState == 23 ? 0 : -1);
    drawSoftKeys(7, 6, 232);
    answeredYes = false;
    // The first key answers yes and the second no; with neither pressed the prompt keeps waiting
    // with transitionStyle 4.
    if (isJustPressed(196640))
    {
      answeredYes = true;
    }
    else if (!isJustPressed(262144))
    {
      transitionStyle = 4;
      return true;
    }
    transitionStyle = 0;
    return false;
  }
  
  public static final void drawCurtain(int progress)
  {
    graphics.setClip(0, 0, 352, 416);
    
    graphics.setColor(0);
    // Three nested bands centred on the screen. For progress 296 the black band starts at y 60,
    // the white one (8 shorter) at 64 and the grey one (10 shorter) at 65.
    graphics.fillRect(0, (416 - progress) / 2, 352, progress);
    progress -= 8;
    
    graphics.setColor(16777215);
    graphics.fillRect(0, (416 - progress) / 2, 352, progress);
    
    progress -= 2;
    
    graphics.setColor(12632256);
    graphics.fillRect(0, (416 - progress) / 2, 352, progress);
  }
  
  private static void drawScoreBoard()
  {
    sprites[39].swapToFront(0);
    drawBanner(-20, 0);
    drawStatusRow(20);
    drawCurtain(296);
    
    graphics.setColor(7039339);
    graphics.fillRect(20, 94, 312, 28);
    graphics.fillRect(20, 214, 312, 28);
    graphics.fillRect(20, 280, 312, 28);
    
    graphics.setColor(0);
    graphics.drawRect(20, 94, 312, 186);
    graphics.drawRect(20, 122, 312, 186);
    graphics.drawRect(20, 214, 312, 28);
    
    drawStringIndex(16, 0, 104, 0);
    drawStringIndex(134, 0, 224, 0);
    drawStringIndex(23, 60, 290, 0);
    
    sprites[39].swapToFront(1);
    drawStringIndex(17, 60, 134, 0);
    drawStringIndex(18, 60, 154, 0);
    drawStringIndex(22, 60, 174, 0);
    drawStringIndex(19, 60, 194, 0);
    
    sprites[36].tryAnimate(19 + stageGrade, 1, 60, 246, true);
    
    drawDigitsSpaced(clearedBlocks, 292, 134, true, 27);
    // The difference is in milliseconds, so this prints whole seconds.
    drawTime((int)((playTime - checkpointTime) / 1000L), 292, 154, 27);
    // The returned x is the left edge of the printed value, so bestSweep and the sprite between them
    // are placed to its left.
    int bx = drawDigitsSpaced(blockPoints, 292, 174, false, 7);
    bx -= 2;
    sprites[22].playNext(5, 0, bx, 174, false);
    bx -= 14;
    drawDigitsSpaced(bestSweep, bx, 174, true, 27);
    // This is the part of the total gain not shown on the other lines. For a gain of 500,
    // roundBonus 100, bestSweep 3 and blockPoints 50 it shows 250.
    drawDigitsSpaced(gameScore - checkpointScore - roundBonus - bestSweep * blockPoints, 292, 194, true, 27);
    
    drawDigitsSpaced(roundBonus, 292, 254, true, 27);
    drawDigitsSpaced(gameScore - checkpointScore, 292, 290, true, 27);
    sprites[39].swapToFront(0);
  }
  
  public static final void drawStagePanel(int frames, int panel, String header, int left, int right)
  {
    sprites[39].swapToFront(1);
    graphics.setClip(0, 0, 352, 416);
    
    graphics.setColor(0);
    graphics.fillRect(0, 160, 352, 4);
    graphics.fillRect(0, 258, 352, 4);
    
    graphics.setColor(16777215);
    graphics.drawLine(0, 164, 352, 164);
    graphics.drawLine(0, 256, 352, 256);
    
    graphics.setColor(12632256);
    graphics.fillRect(0, 166, 352, 90);
    // progress bar
    graphics.setColor(16763904);
    graphics.fillRect(0, 166, 352 * frames / panel, 90);
    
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
    if (gameMode != 3 && gameMode != 4 && gameMode != 6 && gameMode != 7)
    {
      // Keep the old stage before releaseStage, which sets currentSkin to -1; the next stage is then
      // picked from this saved value.
      int previousStage = currentSkin;
      
      releaseStage();
      if (gameMode == 2)
      {
        do
        {
          // Redraws until the stage differs from the one just played.
          currentSkin = nextRandom(unlockedSkins);
        } while (previousStage == currentSkin);
        loadingLabelId = (70 + currentSkin);
      }
      else if (gameMode == 5)
      {
        pendingStart = 2;
        currentSkin = duelTable[30 + currentLevel * 7];
        if (currentSlot >= 0) {
          loadingLabelId = 98;
        } else if (currentLevel > 0) {
          loadingLabelId = 96;
        }
      }
      else
      {
        // A set forceFirstStage forces stage 0 once. Otherwise stages cycle, e.g. with skinCycleLength 9
        // stage 8 is followed by 0, and -1 (nothing loaded) also gives 0.
        currentSkin = (forceFirstStage ? 0 : (previousStage + 1) % skinCycleLength);
        loadingLabelId = (70 + currentSkin);
        forceFirstStage = false;
      }
    }
    else if (currentLevel > 0)
    {
      // Setting 9 here means the next advanceLoading call reaches 10 and starts the stage at once,
      // skipping loading steps 1 to 8.
      loadStep = 9;
    }
    saveCheckpoint();
  }
  
  private static void loadSpriteImages(int spriteID, int imageIndex)
  {
    Image[] images = new Image[sprites[spriteID].imageCount];
    for (int i = 0; i < images.length; i++) {
      if (imageIndex == -1 || imageIndex == i)
      {
        // Images are cached by image id across sprites, so a shared image is created only once. A
        // failed load stays null and is tried again on the next call.
        if (LuminesCanvas.images[sprites[spriteID].imageIds[i]] == null) {
          LuminesCanvas.images[sprites[spriteID].imageIds[i]] = createSpriteImage(sprites[spriteID].imageIds[i], false);
        }
        images[i] = LuminesCanvas.images[sprites[spriteID].imageIds[i]];
      }
    }
    // Loading a single index replaces just that image when the sprite already has images.
    // Otherwise the whole array is set, with every other entry null.
    if (imageIndex >= 0 && sprites[spriteID].images != null) {
      sprites[spriteID].setImage(imageIndex, images[imageIndex]);
    } else {
      sprites[spriteID].setImages(images);
    }
  }
  
  public static final void loadStageStep(int s)
  {
    int step = loadStep - 1;
    
    collectGarbage();
    // The steps depend on their order: step 1 sets skinBase, and steps 4 and 5 read skinTable
    // through it. Memory is collected before each step so the loads are spread over frames.
    if (step == 1)
    {
      sprites[36].setImage(1, null);
      sprites[36].setImage(2, null);
      
      skinBase = (currentSkin * 20);
    }
    else if (step == 2)
    {
      if (!blackout || gameMode == 6) {
        loadSpriteImages(s, -1);
      }
    }
    else if (step == 3)
    {
      if (blackout && gameMode != 6) {
        s = 19;
      } else {
        s += 11;
      }
      loadSpriteImages(s, -1);
    }
    else if (step == 4)
    {
      colorIndex = 0;
      stageSong = skinTable[skinBase + 4];
      loadSong(stageSong);
    }
    else if (step == 5)
    {
      blockImage = skinTable[skinBase + 1];
      loadSpriteImages(35, blockImage);
      sprites[35].swapToFront(blockImage);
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
    if (gameMode == 1 || gameMode == 2) {
      advanceStage();
    }
    loadStep = 0;
    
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
    if (currentSkin == -1) {
      return;
    }
    closePlayer();
    
    sprites[38].setImages(null);
    sprites[22].setImages(null);
    sprites[23].setImages(null);
    sprites[24].setImages(null);
    sprites[35].setImages(null);
    if (currentSkin < 9) {
      sprites[25 + currentSkin].setImages(null);
    }
    // This must make the same blackout choice as step 3 of loadStageStep, or the images loaded
    // there are never released.
    sprites[blackout && gameMode != 6 ? 19 : 11 + currentSkin].setImages(null);
    sprites[currentSkin].setImages(null);
    
    currentSkin = -1;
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
        fileName = "/" + strings[161 + id];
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
    // A player that is no longer started clears musicStarted, and the block
    // below then restarts playback.
    if (sweepRunning && musicVolume != 0 && player.getState() != Player.STARTED) {
      musicStarted = false;
    }
    if (!musicStarted && sweepRunning)
    {
      rewindPlayer();
      if (!continueAvailable) {
        playMusic();
      }
      resetDelta = true;
      startSweep();
      musicStarted = true;
      sweepPassCount = 0;
      backgroundStep = 0;
      colorIndex = 0;
    }
    updateBoard();
    renderFrame();
  }

	private static void updateRoundIntro()
	{
		// Setup runs only on the first tick of this screen. Modes 1 and 2 keep playTime and
		// checkpointTime.
		if(tick == 1)
		{
			if(gameMode != 1 && gameMode != 2)
			{
				playTime = 0L;
				checkpointTime = 0L;
			}
			requestReset();
			setTempo(144, accumulatedTime);
			sprites[38].resetCounters();
			sprites[37].resetCounters();
			if (gameMode == 4) {
				sprites[21].resetCounters();
			} else {
				sprites[11 + currentSkin].resetCounters();
			}
		}
		updateTimer(false);
		// The previous beatDelta drives this frame's animation, and beatDelta is cleared for the next
		// one.
		int prevCameraY = beatDelta;
		beatDelta = 0;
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
				drawMultiline(playerName, 0, 295, -78);
				drawStringIndex(101, 0, 295, 82);
			}
			handled = sprites[38].tryAnimate(1, prevCameraY, 175, 201, false);
        }
		if(!handled)
		{
			musicStarted = false;
            if(pendingStart > 0)
			{
				pendingStart = 0;
				resumeGame();
            } else
			if(gameMode != 1 && gameMode != 2)
			{
				startTime = accumulatedTime;
				playTime = 0L;
				checkpointTime = 0L;
				// A tutorial script or a retry's startLevel leaves the sweep stopped, and processFrame
				// only re-syncs a running one.
				startSweep();
            }
            resetRound();
            setScreen(4);
        }
		if(isJustPressed(131072))
		{
			startIfNeeded();
			// The current menu and screen are saved so screen 5 can return to them.
			returnMenu = currentMenu;
			currentMenu = 3;
			cursorPositions[currentMenu] = 0;
            pausedScreen = screenState;
			setScreen(5);
        }
    }

    private static void updateStagePages()
	{
        updateTimer(false);
        int sectionIndex;
        switch(gameMode)
		{
        case 5:
            sectionIndex = 20;
            break;

        case 6:
            sectionIndex = 21;
            if(pendingStart > 0)
			{
                pendingStart = 0;
                resumeGame();
            }
            break;

        default:
            sectionIndex = currentStage;
            break;
        }
        if(tutorialSkipped && (gameMode == 0 || gameMode == 5 && currentSlot >= 0))
		{
            if(pendingStart > 0)
			{
                pendingStart = 0;
                resumeGame();
            }
            // Skips to the first slot whose entry is negative, stopping at slot 3.
            while(pageTexts[currentPage + sectionIndex * 3] >= 0 && currentPage < 3)
			{
                currentPage++;
            }
        }
        // spare is 1 once all three slots are used or the current entry is negative. It selects
        // the short header layout: the band ends at 138 and the body starts at 136, instead of 160
        // and 158.
        int spare = currentPage == 3 || pageTexts[currentPage + sectionIndex * 3] < 0 ? 1 : 0;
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
					drawTime(getLevelValue(16 + slot), 220, 200 + slot * 38, 7);
                }
            }

        } else
		{
			graphics.translate(0, 0);
			runPageScript();
			graphics.translate(0, 0);
			SpriteSheet.resetClip();
            if(gameMode == 6 && (pageScript[45] & 0xf0) >> 4 == 1)
			{
                drawStagePanel(0, 1, strings[28], -1, -1);
            }
        }
		SpriteSheet.setClipBounds(0, 0, 352, 416);
		drawBanner(100, 0);
		graphics.setColor(0xffffff);
		graphics.drawRect(0, 64, 351, 276);
		graphics.drawLine(0, spare != 0 ? 136 : 158, 352, spare != 0 ? 136 : 158);
        if(gameMode == 5)
		{
            drawVersusBar();
        }
        if(spare == 0)
		{
			sprites[39].swapToFront(0);
			drawStringIndex(pageTexts[currentPage + sectionIndex * 3], 0, 82, 0);
			sprites[40].playNext(10, 0, 175, 20, false);
        } else
		{
			drawStatusRow(20);
        }
        if(gameMode == 0 && currentStage == 0 && currentPage == 2)
		{
            drawProgressBar();
        }
        if(gameMode == 5)
		{
			SpriteSheet.setClipBounds(0, 158, 352, 392);
			sprites[24].playNext(3, 0, 16 + dividerColumn * 20, 194, false);
			SpriteSheet.resetClip();
        }
        if(gameMode == 6 && (pageScript[45] & 0xf0) >> 4 == 1)
		{
            drawStagePanel(0, 1, strings[28], -1, -1);
        }
		SpriteSheet.resetClip();
		sprites[39].swapToFront(0);

        drawSoftKeys(gameMode == 0 && currentPage > 0 && !tutorialSkipped ? 12 : -1, spare == 0 && gameMode == 0 ? 13 : 10, 404);
        if(isJustPressed(196640))
		{
            if(spare == 0 && gameMode == 0)
			{
                // Moving to the next slot sets reloadPageScript so runPageScript reloads that slot's
                // script.
                currentPage++;
                reloadPageScript = true;
            } else
			{
				restoreCheckpoint();
				setupBoard();
				loadDifficulty();
                reloadPageScript = true;
                // reloadPageScript is already set, so runPageScript rebuilds pageScript before reading it
                // again.
                pageScript = null;
                if(gameMode == 5)
				{
                    dividerColumn = 8;
					playerPiece.setBounds(0, dividerColumn);
					cpuPiece.setBounds(dividerColumn, 16);
                }
                slideOffset = 0;
                playerClears = 0;
                cpuClears = 0;
				if(!tutorialSkipped)
				{
					targetReached = false;
                }
                allClearTimer = 0;
                singleColorTimer = 0;
                if(gameMode == 6)
				{
                    patternSwept = false;
                }
                setScreen(11);
            }
        } else
		if(isJustPressed(262144) && currentPage > 0)
		{
			currentPage--;
			reloadPageScript = true;
            return;
        }
    }

    private static void runPageScript()
	{
        try
		{
            int cmdIndex;
            int colPos;
			int rowPos;
            if(reloadPageScript)
			{
                int dataIndex;
                if(gameMode == 0)
				{
                    // The entry is chosen as three per column in mode 0 (currentStage 2, slot 1 gives
                    // 7). Mode 6 uses entry 61, and other modes use 60 plus the slot.
                    dataIndex = currentStage * 3 + currentPage;
				} else
				if(gameMode == 6)
				{
                    dataIndex = 61;
                    patternSwept = false;
				} else
				{
                    dataIndex = 60 + currentPage;
                }
				// The script is copied because its countdown bytes are changed in place. pageScripts
				// must stay untouched so a reload starts from the original counts.
				pageScript = new byte[pageScripts[dataIndex].length];
				System.arraycopy(pageScripts[dataIndex], 0, pageScript, 0, pageScript.length);
                for(int blockIndex = 0; blockIndex < 160; blockIndex++)
				{
					board[blockIndex].reset();
				}
				demoPiece.setBounds(0, 16);
				reloadPageScript = false;
				sweepEnabled = false;
				sweepRunning = false;
				pieceActive = false;
				clearTarget = getLevelValue(3);
				// clearedBlocks, shownCleared and clearedBeforePass all start 10 below level value 3. A cmd 2 entry
				// resets clearedBlocks to clearedBeforePass.
				clearedBlocks = getLevelValue(3) - 10;
				shownCleared = clearedBlocks;
				askingRetry = false;
				clearedBeforePass = clearedBlocks;
                if(gameMode == 5)
				{
                    dividerColumn = 8;
                }
				resetSweep();
				sprites[40].resetCounters();
                for(int blockIndex2 = 0; blockIndex2 < 36; blockIndex2++)
				{
					gemParticles[blockIndex2] = -1;
                }
                gemWriteIndex = 3;
				specialAnim = 0;
				gemCount = 2;
				gemDisplay = 1;
				loadDifficulty();
				sprites[35].resetCounters();
            }
			// An empty script skips both the board update and painting.
			if(pageScript.length == 0) return;

            // The stage script is a list of 5-byte entries; the high nibble of the first byte is the entry type.
            int dataLength = pageScript.length;
            int pos = 0;
            int cmd;
            do
			{
				if(pos >= dataLength)
					break;

                // A type 1 entry with a positive count is a pure wait. Byte 4 counts down by
                // beatDelta, is clamped at 0, and blocks the entries after it. When the last entry
                // reaches 0, reloadPageScript makes the next pass reload and replay the whole script.
                if((cmd = (pageScript[pos] & 0xf0) >> 4) == 1 && pageScript[pos + 4] > 0)
				{
                    // On column 0, slot 2 the wait only runs while not animating and shownCleared is
                    // at least clearedBlocks. Elsewhere it always runs.
                    if(currentStage == 0 && currentPage == 2)
					{
                        if(!askingRetry && shownCleared >= clearedBlocks)
						{
							pageScript[pos + 4] -= beatDelta;
                        }
                    } else
					{
                        pageScript[pos + 4] -= beatDelta;
				}
				if(pageScript[pos+4] < 0)
				{
					pageScript[pos+4] = 0;
				}
                if(pos == dataLength - 5 && pageScript[pos + 4] == 0)
				{
                        reloadPageScript = true;
                    }
                    break;
                }
                if(cmd == 0 || cmd >= 3)
				{
					cmdIndex = pageScript[pos] & 0xf;
					colPos = (pageScript[pos + 3] & 0xf0) >> 4;
                    rowPos = pageScript[pos + 3] & 0xf;
                    // Bytes 1 and 2 hold four 4-bit block types, high nibble first. For example,
                    // 0x3A gives types 3 and 10.
                    for(int j = 0; j < 4; j++)
					{
						demoPiece.blocks[j].flags = 0;
                        int byteIdx = j / 2 + 1;
                        if(j % 2 == 0)
						{
							demoPiece.blocks[j].setType((pageScript[pos + byteIdx] & 0xf0) >> 4);
                        } else
						{
							demoPiece.blocks[j].setType(pageScript[pos + byteIdx] & 0xf);
                        }
                        if(j == 4)
						{
							demoPiece.blocks[j].reset();
                        }
                    }
                    demoPiece.setPosition(colPos, rowPos);
                    if(cmdIndex <= 6)
					{
						setShape(cmdIndex, demoPiece.blocks, 0);
                    }
                    // The high nibble of byte 4 picks the action. E0 and D0 only rotate and leave
                    // the entry active. C0 is the special type 9 block. F0 draws every pass and
                    // never retires.
                    if((pageScript[pos + 4] & 0xf0) == 224)
					{
						demoPiece.rotate(false);
                    } else
					if((pageScript[pos + 4] & 0xf0) == 208)
					{
						demoPiece.rotate(true);
                    } else
					if((pageScript[pos + 4] & 0xf0) == 192)
					{
						demoPiece.blocks[0].flags |= 0x8000;
						demoPiece.blocks[0].type = 9;
						// A low nibble of 15 makes the block fall one row per pass until row 7 or
						// lower, where it clears its row. Any other value is a countdown.
						if((pageScript[pos + 4] & 0xf) == 15)
						{
							if(demoPiece.row >= 7)
							{
								clearRow(demoPiece.column, demoPiece.row, false);
								pageScript[pos] = 16;
								pageScript[pos + 4] = 0;
                            } else
							{
								demoPiece.tryMove(0, 1);
								pageScript[pos+3]++;
                            }
                        } else
						if((pageScript[pos + 4] & 0xf) <= beatDelta)
						{
							pageScript[pos] = 16;
							pageScript[pos + 4] = 0;
                        } else
						{
							pageScript[pos + 4] -= beatDelta;
                        }
						demoPiece.drawAt(sprites[35], 0);
                            break;
                    } else
                    if((pageScript[pos + 4] & 0xf0) == 240)
					{
						demoPiece.drawAt(sprites[35], 0);
                    } else
					{
                        if((pageScript[pos + 4] & 0xf) > 0)
						{
                            if((pageScript[pos + 4] & 0xf) <= beatDelta)
							{
								// Only the countdown nibble is cleared, so the piece still shows
								// this frame. On the next pass it locks, unless the high nibble is
								// B0, which retires it without locking.
								pageScript[pos + 4] &= 0xfffffff0;
                            } else
							{
								pageScript[pos + 4] -= beatDelta;
                            }
                            if(cmd >= 3)
							{
                                int spriteIndex;
                                // cmd 3 to 6 map to tiles 23 to 26. With rotationB, cmd 6 uses tile
                                // 28 instead.
                                if((spriteIndex = 23 + cmd - 3) == 26 && rotationB)
								{
                                    if(cmdIndex == 7)
									{
										demoPiece.rotate(false);
										demoPiece.rotate(false);
                                    }
                                    spriteIndex = 28;
                                }
								// Cells are 20 pixels on a grid starting at (16, 138). Column 5,
								// row 2 lands at (116, 178).
								sprites[34].tryAnimate(spriteIndex, 1, 16 + colPos * 20, 138 + rowPos * 20, true);
                            }
                            demoPiece.drawAt(sprites[35], 0);
                            if(cmd >= 3 && cmdIndex == 7 && rotationB)
							{
								demoPiece.rotate(false);
								demoPiece.rotate(false);
                            }
                            break;
                        }
                        if((pageScript[pos + 4] & 0xf0) != 176)
						{
							demoPiece.lock();
							boardChanged = true;
                        }
                            pageScript[pos] = 16;
                            pageScript[pos + 4] = 0;
                    }
                } else
				if(cmd == 2)
				{
                    if(!sweepRunning)
					{
                        sweepEnabled = true;
						resumeGame();
                        int amount = (pageScript[pos + 3] & 0xf0) >> 4;
						setTempo(200, accumulatedTime);
						// amount is in sixteenths of sweepPeriod. For example, amount 8 takes
						// half a step off both distances.
						beatStart -= (sweepPeriod * amount) / 16L;
						sweepStartTime -= (sweepPeriod * amount) / 16L;
                        clearedBlocks = clearedBeforePass;
                    }
                    // This countdown uses the whole byte (0 to 255), unlike the 4-bit counts of
                    // other entries.
                    if((pageScript[pos + 4] & 0xff) <= beatDelta)
					{
                        pageScript[pos + 4] = 0;
						sweepEnabled = false;
						sweepRunning = false;
                        pageScript[pos] = 16;
                    } else
					{
                        pageScript[pos + 4] -= beatDelta;
                    }
                    break;
                }
                pos += 5;
            } while(true);
            // Byte 45 is the type of the tenth entry. In mode 6, a type 1 entry there stops the
            // board from updating, and it also shows the caption in updateStagePages.
            if(gameMode != 6 || (pageScript[45] & 0xf0) >> 4 != 1)
			{
                updateBoard();
            }
            paintGame(graphics);
        }
        catch(Exception ex)
		{
            ex.printStackTrace();
        }
    }


	private static void drawBanner(int offset, int mode)
	{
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

    /**
     * Runs once per frame. Input is read only while menuAction is 0, so keys pressed during a
     * transition are ignored.
     */
    private static void updateMenu() {
        if (menuAction == 0) {
            if (isJustPressed(196640)) {
                menuAction = 1;
                transitionFrame = 0;
                int selection = cursorPositions[currentMenu];
                switch (currentMenu) {
                    case 0:
                        if (selection == 0) {
                            transitionStyle = 2;
                            // With no saved slot, score or byte 19, the slide transition is used
                            // instead of the flash. Line 289 checks the same condition.
                            byte slot = readByte(12);
                            slotsCleared = readByte(16 + slot);
                            if (slot == 0 && slotsCleared == 0 && readByte(19) == 0) {
                                transitionStyle = 1;
                            }
                            restoreScore = false;
                            break;
                        }
                        if (selection == 1) {
                            continueState = 0;
                            transitionStyle = 1;
                            restoreScore = false;
                            break;
                        }
                        if (selection == 3) {
                            transitionStyle = 1;
                            break;
                        }
                        if (selection == 4) {
                            transitionStyle = 1;
                            break;
                        }
                        if (selection == 2) {
                            transitionStyle = 2;
                            break;
                        }
                        if (selection == 5) {
                            transitionStyle = 2;
                            break;
                        }
                        if (selection == 6) {
                            transitionStyle = 2;
                            break;
                        }
                        if (selection == 7) {
                            transitionStyle = 2;
                        }
                        // Menu 0 rows not matched above keep whatever transitionStyle they already had.
                        break;
                    case 1:
                        transitionStyle = 2;
                        break;
                    case 2:
                        if (selection == 0) {
                            transitionStyle = 1;
                            break;
                        }
                        if (selection == 2) {
                            transitionStyle = 2;
                            break;
                        }
                        if (selection == 1) {
                            transitionStyle = 2;
                            break;
                        }
                        if (selection == 3) {
                            transitionStyle = 2;
                            break;
                        }
                        if (selection == 4) {
                            transitionStyle = 1;
                            break;
                        }
                        if (selection == 5) {
                            transitionStyle = 1;
                            break;
                        }
                        if (selection == 6) {
                            transitionStyle = 2;
                        }
                        break;
                    case 3:
                        if (selection == 0) {
                            transitionStyle = 2;
                            break;
                        }
                        if (selection == 1) {
                            transitionStyle = 3;
                            break;
                        }
                        if (selection == 2) {
                            transitionStyle = 3;
                            break;
                        }
                        if (selection == 3) {
                            transitionStyle = 1;
                            break;
                        }
                        if (selection == 4) {
                            transitionStyle = 3;
                            cycleBackward = false;
                            break;
                        }
                        if (selection == 5) {
                            transitionStyle = 3;
                        }
                        break;
                    case 4:
                        transitionStyle = 2;
                        break;
                    case 5:
                        transitionStyle = 2;
                        break;
                    case 6:
                        transitionStyle = 2;
                        break;
                    case 7:
                        if (selection == 0) {
                            transitionStyle = 2;
                            menuAction = 1;
                            cursorPositions[currentMenu] = 0;
                            break;
                        }
                        if (selection == 1) {
                            transitionStyle = 3;
                            cycleBackward = false;
                            break;
                        }
                        if (selection == 2) {
                            transitionStyle = 1;
                            break;
                        }
                        // Rows 3 and up in menu 7 use the short flash.
                        transitionStyle = 3;
                        break;
                    case 8:
                        transitionStyle = 3;
                        break;
                    case 9:
                        if (selection == 0) {
                            transitionStyle = 2;
                            break;
                        }
                        transitionStyle = 2;
                        break;
                    case 10:
                        // Menu 10 skips the transition. menuAction 2 is handled later in this same
                        // call.
                        transitionStyle = 0;
                        menuAction = 2;
                        break;
                    default:
                        break;
                }
            } else if (isJustPressed(262144)) {
                // Menu 0 ignores this key. In the pause menu (3) it selects row 0, so it resumes
                // the game exactly as choosing that row would.
                if (currentMenu == 3) {
                    transitionStyle = 2;
                    menuAction = 1;
                    cursorPositions[currentMenu] = 0;
                } else if (currentMenu == 10) {
                    setScreen(23);
                } else if (currentMenu != 0) {
                    if (currentMenu == 7) {
                        cursorPositions[currentMenu] = 0;
                    }
                    menuAction = -2;
                    transitionFrame = 0;
                    transitionStyle = 1;
                }
            } else if (!isJustPressed(4242) && !isJustPressed(8776)) {
                moveCursor(getMenuItemCount());
            } else {
                // Sideways keys change the value of the selected option in place
                int selection = cursorPositions[currentMenu];
                // Only a few rows react to sideways keys. Menu 8 row 0 goes through menuAction 3,
                // which becomes 4 and toggles rotationB. The other listed rows run their confirm
                // action, with cycleBackward giving the direction.
                if (currentMenu == 8 && selection == 0) {
                    menuAction = 3;
                    transitionFrame = 0;
                    transitionStyle = 3;
                } else if (currentMenu == 7 && selection == 1 || currentMenu == 3 && selection == 4 || currentMenu == 7 && selection == 4 || currentMenu == 7 && selection == 5) {
                    menuAction = 1;
                    transitionFrame = 0;
                    transitionStyle = 3;
                    cycleBackward = isJustPressed(4242);
                }
            }
        }
        // Drawing advances the transition counters and can bump menuAction, so the checks below
        // see the result in the same frame.
        drawMenu();
        if (menuAction == 2) {
            menuAction = 0;
            int selection = cursorPositions[currentMenu];
            // Menu 0 row 0 rewrites currentMenu and selection, so the switch below runs as if a
            // choice had been made in menu 1 or 2. Normally it starts the game with the saved
            // theme in slot byte 12.
            if (currentMenu == 0 && selection == 0) {
                skipSoftKeys = true;
                currentMenu = 1;
                selection = readByte(12);
                slotsCleared = readByte(16 + selection);
                // continueState 1 makes back from menus 1 and 2 return straight to menu 0.
                continueState = slotsCleared < 12 ? 2 : 1;
                // With nothing saved, this falls through to menu 2 row 0, which opens the theme
                // menu instead.
                if (selection == 0 && slotsCleared == 0 && readByte(19) == 0) {
                    continueState = 1;
                    currentMenu = 2;
                    selection = 0;
                    skipSoftKeys = false;
                }
                if (readByte(18) == 12) {
                    continueState = 1;
                    currentMenu = 2;
                    selection = 1;
                }
                cursorPositions[2] = 0;
            }
            switch (currentMenu) {
                case 0:
                    if (selection == 1) {
                        currentMenu = 2;
                        // Clamped to at least 1 because it is the item count of menu 6. A value of
                        // 4 or more also unhides the last row of menu 2.
                        unlockedSkins = readByte(135);
                        if (unlockedSkins < 1) {
                            unlockedSkins = 1;
                        }
                        gameFinished = unlockedSkins >= 4;
                        break;
                    }
                    if (selection == 3) {
                        currentMenu = 7;
                        break;
                    }
                    if (selection == 4) {
                        currentMenu = 9;
                        break;
                    }
                    if (selection == 2) {
                        setScreen(23);
                        newBadgeSeen = true;
                        writeByte(7, 1);
                        break;
                    }
                    if (selection == 5) {
                        newHighScore = false;
                        setScreen(12);
                        break;
                    }
                    if (selection == 6) {
                        helpTextId = 105;
                        setScreen(16);
                        break;
                    }
                    if (selection == 7) {
                        // While confirmPrompt returns true, menuAction stays 2, so this branch runs
                        // again next frame. The action itself runs only when answeredYes is set.
                        if (confirmPrompt(111)) {
                            menuAction = 2;
                            return;
                        }
                        if (answeredYes) {
                            setScreen(6);
                        }
                        return;
                    }
                    break;
                case 1:
                    currentTheme = selection;
                    writeByte(12, currentTheme);
                    // Page data depends on theme. Theme 0 uses missionTable0, theme 2 uses
                    // missionTable2, and any other value uses missionTable1.
                    if (currentTheme == 0) {
                        duelTable = missionTable0;
                    } else if (currentTheme == 2) {
                        duelTable = missionTable2;
                    } else {
                        duelTable = missionTable1;
                    }
                    loadScoreValues(currentTheme);
                    gameMode = 0;
                    resetStage();
                    currentLevel = 0;
                    // A slotsCleared of 12 switches to the per-theme limit stored at bytes 13..15.
                    if (slotsCleared == 12) {
                        currentSlot = readByte(13 + currentTheme);
                    } else {
                        currentSlot = slotsCleared;
                    }
                    // Any tutorialDeclines of 2 or more routes through screen 20 before play.
                    if (tutorialDeclines >= 2) {
                        tutorialSkipped = true;
                        setScreen(20);
                        break;
                    }
                    setScreen(24);
                    break;
                case 2:
                    if (selection == 0) {
                        currentMenu = 1;
                    } else if (selection == 2) {
                        gameMode = 5;
                        currentSlot = -1;
                        duelTable = freeDuelTable;
                        setScreen(3);
                    } else if (selection == 1) {
                        if (continueState == 1) {
                            currentMenu = 0;
                        }
                        skinsAtStart = unlockedSkins;
                        gameMode = 1;
                        bestScore = readInt(173);
                        setScreen(3);
                    } else if (selection == 3) {
                        setScreen(25);
                        currentLevel = 0;
                    } else if (selection == 4) {
                        currentMenu = 4;
                    } else if (selection == 5) {
                        currentMenu = 5;
                        solvedPuzzles = readByte(136);
                        patternSweepDone = false;
                    } else if (selection == 6) {
                        gameMode = 2;
                        bestScore = readInt(79);
                        setScreen(3);
                    }
                    // Runs after every menu 2 choice, including those that only change menus.
                    loadScoreValues(1);
                    break;
                case 3:
                    {
                        int resumed = 0;
                        if (selection == 0) {
                            setScreen(pausedScreen);
                            requestReset();
                            currentMenu = returnMenu;
                            resumed = 1;
                        } else {
                            if (selection == 1) {
                                if (confirmPrompt(112)) {
                                    menuAction = 2;
                                    return;
                                }
                                if (answeredYes) {
                                    if (gameMode == 0) {
                                        cursorColumn--;
                                        currentStage--;
                                        restoreCheckpoint();
                                        advanceStage();
                                        pendingStart = 1;
                                        setScreen(11);
                                    } else if (gameMode != 1 && gameMode != 2) {
                                        resetStage();
                                        resetGemGauge();
                                        patternSwept = false;
                                        startLevel();
                                        setScreen(11);
                                    } else {
                                        endGame(false, null);
                                        prepareMode();
                                        setScreen(3);
                                    }
                                    // Cleared on all three retry paths.
                                    patternSwept = false;
                                    currentMenu = returnMenu;
                                }
                                return;
                            }
                            if (selection == 2) {
                                if (confirmPrompt(113)) {
                                    menuAction = 2;
                                    return;
                                }
                                if (answeredYes) {
                                    // A failed save is ignored so that quitting still ends the
                                    // game.
                                    try {
                                        saveGame();
                                    } catch (Exception e) {}
                                    endGame(false, null);
                                    currentMenu = 0;
                                    patternSwept = false;
                                    if (gameMode != 1) {
                                        setScreen(17);
                                    }
                                    patternSwept = false;
                                }
                                return;
                            }
                            if (selection == 3) {
                                currentMenu = 8;
                            } else if (selection == 4) {
                                if (cycleBackward) {
                                    // Adding 4 before % keeps the result in 0..3, because Java's %
                                    // keeps the sign of the dividend. For example, 0 steps back to
                                    // 3.
                                    musicVolume = (musicVolume - 1 + 4) % 4;
                                } else {
                                    musicVolume = (musicVolume + 1) % 4;
                                }
                                writeByte(8, musicVolume);
                                syncRecordStore(true);
                            } else if (selection == 5) {
                                if (confirmPrompt(111)) {
                                    menuAction = 2;
                                    return;
                                }
                                if (answeredYes) {
                                    endGame(false, null);
                                    setScreen(6);
                                    currentMenu = returnMenu;
                                }
                                return;
                            }
                        }
                        // If musicVolume changed while paused, the volume is applied again. An
                        // appliedVolume of 0 means the song was never started, so starting it is
                        // deferred by clearing musicStarted.
                        if (resumed != 0) {
                            if (screenState == 4) {
                                if (appliedVolume != musicVolume) {
                                    if (appliedVolume == 0) {
                                        musicStarted = false;
                                        appliedVolume = musicVolume;
                                    } else {
                                        resumePlayer();
                                        applyVolume();
                                    }
                                } else {
                                    resumePlayer();
                                }
                            }
                            appliedVolume = musicVolume;
                        }
                        break;
                    }
                case 4:
                    modeOption = selection;
                    // Four-byte values are stored back to back. Option 2 reads offset 119 + 8 =
                    // 127.
                    bestLines = readInt(119 + modeOption * 4);
                    currentSkin = 10;
                    gameMode = 4;
                    setScreen(3);
                    break;
                case 5:
                    modeOption = selection;
                    currentSkin = 9;
                    gameMode = 6;
                    setScreen(3);
                    break;
                case 6:
                    currentSkin = selection;
                    // Same 4-byte stride from offset 83. Row 3 reads offset 95.
                    bestScore = readInt(83 + currentSkin * 4);
                    gameMode = 3;
                    setScreen(3);
                    break;
                case 7:
                    if (selection == 0) {
                        currentMenu = 8;
                        break;
                    }
                    if (selection == 1) {
                        if (cycleBackward) {
                            musicVolume = (musicVolume - 1 + 4) % 4;
                        } else {
                            musicVolume = (musicVolume + 1) % 4;
                        }
                        writeByte(8, musicVolume);
                        syncRecordStore(true);
                        // An appliedVolume of 0 means the song was never started, so it is started
                        // before the volume is applied.
                        if (appliedVolume == 0) {
                            playMusic();
                        }
                        applyVolume();
                        break;
                    }
                    if (selection == 2) {
                        initNameEntry();
                        setScreen(13);
                        break;
                    }
                    if (selection == 3) {
                        if (confirmPrompt(114)) {
                            menuAction = 2;
                            return;
                        }
                        if (answeredYes) {
                            resetGame();
                        }
                        return;
                    }
                    if (selection == 4) {
                        blackout = !blackout;
                        writeByte(341, blackout ? 1 : 0);
                        syncRecordStore(true);
                        break;
                    }
                    if (selection == 5) {
                        // Toggles between 0 and 2. Anywhere else, any value of 2 or more counts as
                        // set.
                        if (tutorialDeclines >= 2) {
                            tutorialDeclines = 0;
                        } else {
                            tutorialDeclines = 2;
                        }
                        writeByte(11, tutorialDeclines);
                        syncRecordStore(true);
                    }
                    break;
                case 8:
                    // rotationB is saved only on confirm. Going back reloads it from
                    // byte 6, which discards sideways changes.
                    writeByte(6, rotationB ? 1 : 0);
                    // Menu 8 returns to the pause menu during a game and to menu 7 otherwise.
                    currentMenu = continueAvailable ? 3 : 7;
                    break;
                case 9:
                    if (selection == 0) {
                        helpTextId = 102;
                        setScreen(16);
                        break;
                    }
                    helpTextId = 103;
                    setScreen(16);
                    break;
                case 10:
                    if (selection == 0) {
                        setScreen(23);
                        break;
                    }
                    if (selection == 1) {
                        backgroundImage = null;
                        currentMenu = 0;
                    }
                    break;
                default:
                    break;
            }
        } else if (menuAction == 4) {
            rotationB = !rotationB;
            menuAction = 0;
        } else if (menuAction == -1) {
            // Back: return to the parent menu
            menuAction = 0;
            // Menus 1, 4, 5 and 6 return to menu 2, except menu 1 under continueState 1. Every other
            // menu returns to the pause menu during a game and to menu 0 otherwise.
            if (currentMenu != 6 && currentMenu != 1 && currentMenu != 4 && currentMenu != 5) {
                if (currentMenu == 8) {
                    rotationB = readByte(6) > 0;
                    currentMenu = continueAvailable ? 3 : 7;
                } else if (continueAvailable) {
                    currentMenu = 3;
                } else {
                    currentMenu = 0;
                }
            } else if (continueState == 1 && currentMenu == 1) {
                currentMenu = 0;
            } else {
                currentMenu = 2;
            }
        }
        // Dialog menus 3, 10 and 8 draw their own softkeys and return early, so no footer is drawn
        // under them.
        if (currentMenu == 3) {
            sprites[39].swapToFront(0);
            drawSoftKeys(12, 11, 404);
            return;
        }
        if (currentMenu == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 380, 352, 36);
            sprites[39].swapToFront(0);
            drawSoftKeys(12, 11, 394);
            return;
        }
        if (currentMenu == 8) {
            if (continueAvailable) {
                sprites[39].swapToFront(0);
                drawSoftKeys(4, 5, 404);
                return;
            }
            sprites[39].swapToFront(1);
            drawSoftKeys(4, 5, 382);
            return;
        }
        if (screenState != 5 && screenState != 4 && screenState != 9 && screenState != 11) {
            if (screenState != 3) {
                sprites[37].tryAnimate(avatar * 2, beatDelta, 175, 372, true);
            }
            sprites[39].swapToFront(0);
            drawMultiline(playerName, 0, 400, 0);
            if (screenState != 3) {
                sprites[39].swapToFront(1);
                drawSoftKeys(currentMenu == 0 ? -1 : 12, 11, 382);
            }
        }
    }

    /**
     * Must stay above 0 whenever a cursor key is handled. moveCursor returns early on 0, and
     * drawMenu then draws no rows.
     */
    private static int getMenuItemCount() {
        if (currentMenu == 6) {
            return unlockedSkins;
        } else if (currentMenu == 5) {
            // The stage list shows one row past the unlocked stage, capped at 9. For example,
            // solvedPuzzles 3 gives 4 rows.
            if (solvedPuzzles == 9) {
                return solvedPuzzles;
            } else {
                return solvedPuzzles + 1;
            }
        } else if (currentMenu == 1) {
            return readByte(17) == 12 ? 3 : 2;
        } else if (currentMenu == 2) {
            // Menu 2 lists 7 rows only when unlockedSkins is 4 or more. Otherwise it lists 6, hiding
            // the last row.
            return MENU_LAYOUT[currentMenu] - (unlockedSkins >= 4 ? 0 : 1);
        } else {
            return MENU_LAYOUT[currentMenu];
        }
    }

    private static void moveCursor(int itemCount) {
        if (itemCount <= 0) {
            return;
        }

        if (isJustPressed(16388)) {
            // Adding itemCount - 1 instead of subtracting 1 keeps the modulo non-negative. With 6
            // items, row 0 wraps to row 5.
            cursorPositions[currentMenu] += itemCount - 1;
        } else {
            if (!isJustPressed(33024)) {
                return;
            }

            ++cursorPositions[currentMenu];
        }

        cursorPositions[currentMenu] %= itemCount;
    }

    /**
     * scoreTable holds rows of 5 shorts. Index 2 reads entries 10..14.
     */
    private static void loadScoreValues(int index) {
        blockPoints = scoreTable[index * 5 + 0];
        bonusCellPoints = scoreTable[index * 5 + 1];
        singleColorBonus = scoreTable[index * 5 + 2];
        allClearBonus = scoreTable[index * 5 + 3];
        baseUnit = scoreTable[index * 5 + 4];
    }

    private static void drawMenu() {
        updateTimer(continueAvailable);
        if (currentMenu == 3 || currentMenu == 10) {
            // This writes back to the shared tick, so it stays at 5 while these menus are open.
            if (tick > 5) {
                tick = 5;
            }

            if (currentMenu == 10) {
                drawExitBackdrop();
            }

            // Dialog box grows over the first five ticks
            int halfHeight = (currentMenu == 3 ? 150 : 60) * tick / 5;
            int halfWidth = (currentMenu == 3 ? 140 : 176) * tick / 5;
            int left = 175 - halfWidth;
            int top = (currentMenu == 3 ? 201 : 160) - halfHeight;
            int width = halfWidth * 2;
            int height = halfHeight * 2;
            graphics.setColor(9474192);
            graphics.setClip(0, 0, 352, 416);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(0);
            graphics.drawRect(left, top, width, height);
            if (currentMenu == 10) {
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

        if (transitionStyle == 1) {
            sprites[36].playNext(1, transitionFrame, 58, 78, false);
        } else if (currentMenu != 10) {
            sprites[36].playNext(0, 0, 58, 78, false);
        }

        int animType = transitionStyle;
        int first = 0;
        int last = getMenuItemCount();
        int row = 0;
        // More than six items show a five-row window with the cursor on the third row. For 8 items
        // with the cursor on row 6, first is clamped from 4 to 3 and rows 3..7 show with only the
        // up arrow.
        if (last > 6) {
            // Scroll so that at most five rows are visible around the cursor
            first = cursorPositions[currentMenu] - 2;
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

        sprites[39].swapToFront(0);

        for (int item = first; item < last; ++item) {
            row = item - first;
            if (animType == 1) {
                sprites[36].playNext(3, transitionFrame, 58, 140 - 10 + 36 * row, false);
            } else {
                sprites[36].playNext(2, 0, 58, 140 - 10 + 36 * row, false);
            }

            // In a flash, transitionFrame counts frames and alternates the colour. The flash ends after
            // 4 frames for style 2 or 2 for style 3, bumping menuAction once.
            if (animType != 1 && cursorPositions[currentMenu] == item) {
                graphics.setColor(16739840);
                if (animType == 2 || animType == 3) {
                    if (transitionFrame++ % 2 == 0) {
                        graphics.setColor(14916452);
                    }

                    // && binds tighter than ||, so style 2 always ends at 4 frames.
                    if (animType == 3 && transitionFrame >= 2 || transitionFrame >= 4) {
                        transitionFrame = 0;
                        transitionStyle = 0;
                        ++menuAction;
                    }
                }

                graphics.fillRect(70, 140 - 6 + 36 * row, 212, 18);
                if (animType != 2) {
                    sprites[36].tryAnimate(4, 1, 58, 140 - 10 + 36 * row, true);
                }

                if (!continueAvailable && currentMenu != 10) {
                    sprites[36].playNext(7, 0, 58, 140 - 10 + 36 * row, false);
                }
            }

            // Menu 0 row 2 keeps its own background and shows a badge until it has been chosen
            // once.
            if (currentMenu == 0 && item == 2 && animType != 1) {
                if (cursorPositions[currentMenu] != item) {
                    graphics.setColor(24523);
                    graphics.fillRect(70, 140 - 6 + 36 * row, 212, 18);
                }

                if (!newBadgeSeen) {
                    sprites[36].tryAnimate(49, 1, 300, 140 - 10 + 36 * row, true);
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
            ++transitionFrame;
            if (transitionFrame == frames / 2) {
                ++menuAction;
            } else if (transitionFrame == frames) {
                transitionStyle = 0;
                transitionFrame = 0;
            }

            if (transitionFrame <= frames / 2) {
                lineLength /= transitionFrame + 1;
            } else {
                lineLength /= frames - transitionFrame + 1;
            }
        } else {
            sprites[39].swapToFront(0);
            // Title is texts[MENU_LAYOUT[menu + 22]] and rows are texts[MENU_LAYOUT[menu + 11] + item].
            // For menu 2, the title is texts[31] and the rows are texts[44..50].
            drawMultiline(strings[MENU_LAYOUT[currentMenu + 11 + 11]], currentMenu == 8 ? 0 : 90, 86, 0);
            int textBase = MENU_LAYOUT[currentMenu + 11];
            sprites[39].swapToFront(1);

            for (int item = first; item < last; ++item) {
                int rowIndex = item - first;
                String label;
                if (currentMenu == 6) {
                    label = strings[item + textBase];
                } else {
                    label = strings[item + textBase];
                }

                if (cursorPositions[currentMenu] == item || currentMenu == 0 && item == 2) {
                    sprites[39].swapToFront(0);
                } else {
                    sprites[39].swapToFront(1);
                }

                drawMultiline(label, 74, 143 - 6 + 36 * rowIndex, 0);
                int percent;
                int digitX;
                int digits;
                if (currentMenu == 2 && item == 0) {
                    // Three tracks of 24 add up to 72. Progress of 24, 12 and 0 shows 50. A third
                    // digit shifts the figure 12 pixels right.
                    percent = (positionOf(0) + positionOf(1) + positionOf(2)) * 100 / 72;
                    digits = percent >= 100 ? 3 : 2;
                    digitX = 286 + digits * 12 + 8;
                    drawDigits(percent, digitX - 6, 137 + 36 * rowIndex, digits, 7);
                    sprites[22].playNext(40, 0, digitX + 12, 137 + 36 * rowIndex, false);
                } else if (currentMenu == 1) {
                    percent = 0;
                    switch (item) {
                        case 0:
                            // Each track is out of 24, so 18 shows 75.
                            percent = positionOf(0) * 100 / 24;
                            break;
                        case 1:
                            percent = positionOf(1) * 100 / 24;
                            break;
                        case 2:
                            percent = positionOf(2) * 100 / 24;
                            break;
                        default:
                            break;
                    }

                    drawDigits(percent, 252, 137 + 36 * rowIndex, percent >= 100 ? 3 : 2, 7);
                    sprites[22].playNext(40, 0, 270, 137 + 36 * rowIndex, false);
                }

                if (currentMenu == 3 && item == 4 || currentMenu == 7 && item == 1) {
                    // musicVolume is kept in 0..3, so this reads texts 86..89.
                    drawMultiline(strings[86 + musicVolume], 0, 137 + 36 * rowIndex, 49);
                    if (cursorPositions[currentMenu] == item) {
                        sprites[36].playNext(15, 0, 224, 137 + 36 * rowIndex, true);
                    }
                }

                if (currentMenu == 7 && item == 5) {
                    drawMultiline(strings[tutorialDeclines >= 2 ? 9 : 8], 0, 137 + 36 * rowIndex, 49);
                    if (cursorPositions[currentMenu] == item) {
                        sprites[36].playNext(15, 0, 224, 137 + 36 * rowIndex, true);
                    }
                }

                if (currentMenu == 7 && item == 4) {
                    drawMultiline(strings[blackout ? 9 : 8], 0, 137 + 36 * rowIndex, 49);
                    if (cursorPositions[currentMenu] == item) {
                        sprites[36].playNext(15, 0, 224, 137 + 36 * rowIndex, true);
                    }
                }

                if (currentMenu == 8) {
                    // Shows 'A', or 'B' when rotationB is set.
                    int letter = 65;
                    if (rotationB) {
                        letter = 66;
                    }

                    drawMultiline("" + (char) letter, 0, 137 + 36 * rowIndex, 49);
                    sprites[36].playNext(15, 0, 224, 137 + 36 * rowIndex, true);
                    sprites[39].swapToFront(1);
                    drawStringIndex(rotationB ? 107 : 106, 0, 185, 0);
                }
            }
        }

        graphics.setClip(0, 0, 352, 416);
        graphics.setColor(4934475);
        if (first != last && currentMenu != 10) {
            graphics.drawLine(58, 108, 58, 108 + lineLength);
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

	private static void drawScoreTable() {
		sprites[36].playNext(16, 0, 175, 201, false);
		sprites[36].playNext(14, 0, 58, 78, false);
		int backgroundId;
		if (recordsPage == 0) {
			backgroundId = 136;
		} else if (recordsPage == 1) {
			backgroundId = 137;
		} else {
			backgroundId = 48;
		}
		sprites[39].swapToFront(0);
		drawStringIndex(backgroundId, 0, 86, 0);
		if (recordsPage == 1) {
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
					// Skipping the draw on one tick in three makes the row at newScoreRow blink.
					// newScoreRow of -1 blinks nothing.
					if (row == newScoreRow && tick % 3 == 0) {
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
		} else if (recordsPage == 0) {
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
					drawMultiline(Integer.toString(timeAttackTable[row - 1]), 0, 136 + row * 18, -93);
					// Table 2 holds four ints from 119 and names from 317, matching the writes in
					// endGame case 4 for modeOption 0..3.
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
		// While a new entry is shown, left/right are ignored and only confirm leaves. newScoreRow is
		// cleared so the blink does not carry over.
		if (newHighScore) {
			if (isJustPressed(196640)) {
				setScreen(2);
				newScoreRow = -1;
			}
			drawSoftKeys(-1, 13, 382);
			return;
		}
		sprites[36].tryAnimate(6, 1, 175, 201, true);
		if (isJustPressed(8776)) {
			recordsPage = (recordsPage + 1) % 3;
		} else if (isJustPressed(4242)) {
			// Adding 3 before subtracting keeps the result non-negative, so 0 wraps to 2.
			recordsPage = (recordsPage + 3 - 1) % 3;
		} else if (isJustPressed(262144)) {
			setScreen(2);
			newScoreRow = -1;
		}
		drawSoftKeys(12, -1, 382);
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
			drawMultiline("" + nameBuffer.charAt(index), 0, 156, 76 + index * 40 - 175);
		}
		sprites[36].playNext(12, 0, 76 + avatarCursor % 9 * 22, 196 + avatarCursor / 9 * 24, true);
		drawSoftKeys(setupRequired ? -1 : 12, 13, 382);
		if (isJustPressed(33024)) {
			// The picker is 9 columns by 5 rows (45 cells). Cells 26 and 39..43 are empty and get
			// skipped by a second step. For example, 30 down lands on 39, which is empty, so it
			// moves on to 3.
			avatarCursor = (avatarCursor + 9) % 45;
			if (avatarCursor > 38 && avatarCursor < 44 || avatarCursor == 26) {
				avatarCursor = (avatarCursor + 9) % 45;
				return;
			}
		} else if (isJustPressed(16388)) {
			avatarCursor = (avatarCursor - 9 + 45) % 45;
			if (avatarCursor > 38 && avatarCursor < 44 || avatarCursor == 26) {
				avatarCursor = (avatarCursor - 9 + 45) % 45;
				return;
			}
		} else if (isJustPressed(4242)) {
			avatarCursor = (avatarCursor - 1 + 45) % 45;
			// Moving left off the empty block jumps to the nearest live cell: 43 goes to 38 and 26
			// goes to 25.
			if (avatarCursor > 38 && avatarCursor < 44) {
				avatarCursor = 38;
				return;
			} else if (avatarCursor == 26) {
				avatarCursor = 25;
				return;
			}
		} else if (isJustPressed(8776)) {
			avatarCursor = (avatarCursor + 1) % 45;
			// Moving right over the empty block jumps to 44, the delete cell, and 26 goes to 27.
			if (avatarCursor > 38 && avatarCursor < 44) {
				avatarCursor = 44;
				return;
			} else if (avatarCursor == 26) {
				avatarCursor = 27;
				return;
			}
		} else {
			if (isJustPressed(131072)) {
				confirmName();
				return;
			}
			// Backing out restores the stored name; this is only allowed before a name has been
			// entered.
			if (isJustPressed(262144) && !setupRequired) {
				nameBuffer = new StringBuffer(readString(0));
				setScreen(2);
				return;
			}
			if (isJustPressed(196640)) {
				if (avatarCursor == 44) {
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
					if (avatarCursor <= 25) {
						nameBuffer.setCharAt(nameLength, (char) (65 + avatarCursor));
					} else if (avatarCursor <= 36) {
						nameBuffer.setCharAt(nameLength, (char) (48 + (avatarCursor - 27)));
					} else if (avatarCursor == 37) {
						nameBuffer.setCharAt(nameLength, '_');
					} else if (avatarCursor == 38) {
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
		nameLength = playerName.length();
		avatarCursor = 0;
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

		// Reading the name back keeps playerName equal to what slot 0 holds.
		playerName = readString(0);
		System.out.println("am ajuns pana aici2");
		avatarCursor = avatar < 9 ? avatar : 0;
		setScreen(14);
		System.out.println("am ajuns pana aici3");
	}

	private static void updateAvatarSelect() {
		updateTimer(continueAvailable);
		graphics.setClip(0, 0, 352, 416);
		sprites[36].playNext(16, 0, 175, 201, false);
		sprites[36].playNext(14, 0, 58, 78, false);
		sprites[39].swapToFront(0);
		drawStringIndex(99, 0, 86, 0);
		drawMultiline(playerName, 0, 400, 0);
		graphics.setClip(0, 0, 352, 416);
		graphics.setColor(11908781);
		graphics.fillRect(94, 158, 166, 166);
		for (int slot = 0; slot < 9; slot++) {
			graphics.setColor(16711935);
			graphics.fillRect(94 + slot % 3 * 54, 158 + slot / 3 * 54, 54, 54);
			if (slot == avatarCursor) {
				sprites[37].tryAnimate(avatarCursor * 2, beatDelta, 124 + slot % 3 * 54, 188 + slot / 3 * 54, true);
			} else {
				sprites[37].playNext(slot < unlockedAvatars ? 1 + slot * 2 : 18, 0, 124 + slot % 3 * 54, 188 + slot / 3 * 54, true);
			}
			graphics.setClip(0, 0, 352, 416);
		}
		graphics.setColor(16711935);
		for (int line = 0; line < 4; line++) {
			graphics.fillRect(94, 158 + line * 54, 166, 4);
			graphics.fillRect(94 + line * 54, 158, 4, 166);
		}
		sprites[36].playNext(13, 0, 94 + avatarCursor % 3 * 54, 158 + avatarCursor / 3 * 54, true);
		sprites[39].swapToFront(1);
		drawSoftKeys(12, 11, 382);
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
				// below unlockedAvatars.
				avatarCursor += direction * stepSize + 9;
				avatarCursor %= 9;
			} while (avatarCursor >= unlockedAvatars);
			return;
		}
		if (isJustPressed(196640)) {
			avatar = avatarCursor;
			writeByte(9, avatar);
			setScreen(2);
			setupRequired = false;
			syncRecordStore(true);
			return;
		}
		if (isJustPressed(262144)) {
			initNameEntry();
			setScreen(13);
		}
	}

	private static int getFrameCount(int index) {
		// Assumes skinTable[skinBase + 2] is non-zero.
		return sprites[11 + index].getAnimCount() / skinTable[skinBase + 2];
	}

	private static int getLevelValue(int column) {
		if (gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 5) {
			if (column < 5) {
				int slotIndex = currentStage;
				if (gameMode == 5) {
					slotIndex = currentLevel;
				}
				// The index is clamped to the last slot. Each slot has 5 values, so slot 3, column
				// 2 is columns[17].
				if (slotIndex >= stageParamRows) {
					slotIndex = stageParamRows - 1;
				}
				return stageParams[slotIndex * 5 + column];
			}
		}
		// This clamp also changes currentStage itself. stageTable holds 20 stages of 19 values per
		// theme, so theme 1, stage 2, column 2 is index 420.
		if (currentStage >= 20) {
			currentStage = 19;
		}
		return stageTable[currentTheme * 19 * 20 + currentStage * 19 + column];
	}

	public static final void endGame(boolean success, Piece stuckPiece) {
		stopPlayer();
		succeeded = success;
		resultAnimating = false;
		avatarUnlocked = false;
		switch (gameMode) {
		case 0:
			recordsPage = 0;
			if (!succeeded) {
				resultAnimating = true;
			}
			break;
		case 1:
			newScoreRow = -1;
			recordsPage = 1;
			// Offset 137 is the score slot that row 10 of table 1 reads (173 - 4 * 9), the last
			// row. Only a gameScore above it gets inserted.
			if (gameScore > readInt(137)) {
				newScoreRow = insertHighScore(gameScore);
				newHighScore = true;
			}
			// currentLevel is capped at 9 before it is stored in byte 135.
			if (unlockedSkins < currentLevel) {
				if (currentLevel > 9) {
					currentLevel = 9;
				}
				unlockedSkins = currentLevel;
				writeByte(135, unlockedSkins);
			}
			break;
		case 2:
			writeInt(79, bestScore);
			break;
		case 3:
			writeInt(83 + currentSkin * 4, bestScore);
			break;
		case 4:
			recordsPage = 2;
			// Using <= means a tie still rewrites the name.
			if (bestLines <= totalLines) {
				bestLines = totalLines;
				writeInt(119 + modeOption * 4, bestLines);
				writeString(317 + modeOption * 6, playerName);
			}
			break;
		case 5:
			// This is a reference comparison, so only the shared cpuPiece instance counts as
			// a clear.
			if (stuckPiece == cpuPiece) {
				succeeded = true;
				// Clearing raises the unlocked slot count to currentLevel + 5 and stores it in
				// byte 10. avatarUnlocked triggers the unlock message.
				if (unlockedAvatars <= currentLevel + 4) {
					unlockedAvatars = currentLevel + 4 + 1;
					writeByte(10, unlockedAvatars);
					avatarUnlocked = true;
				}
				sprites[40].resetCounters();
				if (currentLevel < 4) {
					if (slotsCleared == 11 && currentSlot == 11) {
						writeByte(16 + currentTheme, 12);
						writeByte(11, tutorialDeclines);
					} else if (currentSlot >= 0) {
						currentSlot = currentLevel * 3 + 2;
						if (currentSlot >= slotsCleared) {
							autoAdvancing = true;
							writeByte(16 + currentTheme, currentSlot + 1);
						}
					}
				}
			}
			resultAnimating = true;
			break;
		case 6:
			if (!succeeded) {
				resultAnimating = true;
				break;
			}
			if (solvedPuzzles <= modeOption && solvedPuzzles < 9) {
				writeByte(136, modeOption + 1);
			}
			break;
		default:
			break;
		}
		// Resetting stateStartTime restarts the result sequence in updateResult.
		setScreen(9);
		stateStartTime = 0L;
	}

	private static void updateResult() {
		String label;
		beatDelta = 0;
		renderFrame();

		if (gameMode == 5) {
			if (avatarUnlocked) {
				label = "";
			} else if (succeeded) {
				label = strings[26];
			} else {
				label = strings[27];
			}
		} else if (gameMode == 4) {
			if (succeeded) {
				label = strings[150] + totalLines;
			} else {
				label = strings[24];
			}
		} else if (gameMode == 6) {
			if (succeeded) {
				label = strings[28];
			} else {
				label = strings[24];
			}
		} else {
			label = strings[19] + " " + gameScore;
		}
		drawBanner(100, 0);
		// The result animation runs until tryAnimate returns false. Only a non-game-over ending
		// then sets askingRetry to continue or leave.
		if (resultAnimating) {
			if (succeeded) {
				if (!sprites[40].tryAnimate(12, 1, 175, 201, false)) {
					resultAnimating = false;
					return;
				}
			} else if (!sprites[40].tryAnimate(11, 1, 175, 201, false)) {
				resultAnimating = false;
				askingRetry = true;
				return;
			}
		} else if (askingRetry) {
			// Nothing happens until the fade finishes.
			if (confirmPrompt(112)) {
				return;
			}
			if (answeredYes) {
				if (gameMode == 0) {
					cursorColumn--;
					currentStage--;
					restoreCheckpoint();
					advanceStage();
					pendingStart = 1;
				} else {
					saveCheckpoint();
					startLevel();
				}
				setScreen(11);
			} else {
				if (gameMode == 0 || gameMode == 5 && currentSlot >= 0) {
					enterStage();
					aiEnabled = false;
					dividerColumn = 16;
					gameMode = 0;
					nextScreen = 20;
				}
				setScreen(17);
			}
			askingRetry = false;
			sprites[40].resetCounters();
			return;
		} else {
			sprites[39].swapToFront(1);
			if (gameMode == 6 && modeOption == 8 && succeeded && solvedPuzzles <= modeOption) {
				drawStagePanel(0, 1, strings[26], 139, -1);
			} else {
				drawStagePanel(0, 1, label, -1, -1);
			}
			if (avatarUnlocked && stateStartTime > 1L) {
				if (!sprites[34].tryAnimate(1, 1, 283, 187, false)) {
					sprites[37].tryAnimate(duelTable[34 + currentLevel * 7] * 2, 1, 300, 204, true);
				}
				drawMultiline(strings[25], 0, 203, -28);
			}
			// stateStartTime is both a timestamp and a state: 0 on entry from endGame, 1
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
					if (gameMode == 5 && succeeded) {
						if (currentLevel < 4) {
							if (slotsCleared == 11 && currentSlot == 11) {
								slotsCleared = 12;
								setScreen(26);
								return;
							} else if (currentSlot >= 0) {
								aiEnabled = false;
								dividerColumn = 16;
								gameMode = 0;
								nextScreen = 20;
								setScreen(17);
							}
							enterStage();
							return;
						}
						setScreen(28);
						return;
					} else if (gameMode == 4) {
						setScreen(17);
						return;
					} else if (gameMode == 3) {
						currentLevel = currentSkin;
						nextScreen = 25;
						setScreen(17);
						return;
					} else if (gameMode == 6) {
						if (solvedPuzzles <= modeOption && solvedPuzzles < 9) {
							solvedPuzzles = modeOption + 1;
						}
						setScreen(17);
						return;
					} else if (gameMode == 1 && unlockedSkins > skinsAtStart) {
						skinsAtEnd = unlockedSkins;
						currentLevel = skinsAtStart + 1;
						if (currentLevel >= skinsAtEnd) {
							currentLevel = skinsAtStart;
						}
						nextScreen = 27;
					} else if (newScoreRow >= 0) {
						nextScreen = 12;
					}
					if (!gameFinished && unlockedSkins >= 4) {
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
			if ((style = skinTable[skinBase + 3]) == 0) {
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
				// playTime is long, so the product is computed in long and cannot overflow int.
				// progress reaches delay when playTime equals timeAttackTable[modeOption] * 1000. For
				// example, 30000 * 2000 / 60 / 1000 = 1000, half of a 2000 delay.
				int progress = (int) (playTime * delay / timeAttackTable[modeOption] / 1000L);
				sprites[21].playNext(0, progress, 175, 201, false);
				int frameCount = getFrameCount(currentSkin);
				for (int frame = 1; frame < frameCount; frame++) {
					drawSprite(21, frame, beatDelta);
				}
			} else {
				int frameCount = getFrameCount(currentSkin);
				int firstFrame = backgroundStep * frameCount;
				for (int frame = 0; frame < frameCount; frame++) {
					drawSprite(11 + currentSkin, firstFrame + frame, beatDelta);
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
		if (bannerOffset > 0) {
			// A positive bannerOffset grows by 2 until it reaches 120, and only on screen 4. A
			// negative one counts up to 0.
			if (screenState == 4 && bannerOffset < 120) {
				bannerOffset += 2;
			}
			drawBanner(bannerOffset, gaugeProgress > 0 ? 1 : 0);
		} else if (bannerOffset < 0) {
			bannerOffset++;
			drawBanner(bannerOffset, 2);
		}
		if (gameMode != 5 && gameMode != 6 && gameMode != 4 && screenState != 5) {
			drawProgressBar();
		}
		if (screenState == 4 && gaugeProgress > 0) {
			// The gauge grows by 4 per frame. After it passes 120, records are saved and both
			// counters reset to 0, so this block runs once per clear.
			gaugeProgress += 4;
			drawGauge(gaugeProgress);
			if (gaugeProgress > 120) {
				setScreen(19);
				// Each theme has 20 stage bytes starting at 19. The currentStage < 19 guard keeps the
				// +1 lookup of the next stage inside the theme.
				if (gameMode != 5 && currentStage < 19 && readByte(19 + currentTheme * 20 + currentStage + 1) == 0) {
					writeInt(342 + currentTheme * 4, getLevelValue(2) == 1 ? 0 : gameScore);
				} else if (gameMode != 5 && currentStage == 19) {
					writeInt(342 + currentTheme * 4, 0);
				}
				if (bestScore > readInt(237 + currentLevel * 4)) {
					writeInt(237 + currentLevel * 4, bestScore);
					writeString(269 + currentLevel * 6, playerName);
				}
				if (stageGrade > readByte(19 + currentTheme * 20 + currentStage)) {
					writeByte(19 + currentTheme * 20 + currentStage, stageGrade);
				}
				if (getLevelValue(2) == 1) {
					if (currentSlot >= slotsCleared) {
						autoAdvancing = true;
						writeByte(16 + currentTheme, currentSlot + 1);
					}
					if (unlockedSkins <= currentSkin && unlockedSkins < 9) {
						writeByte(135, currentSkin + 1);
					}
				}
				rewindPlayer();
				bannerOffset = 0;
				gaugeProgress = 0;
			}
		}
		// The bar is drawn only while no gauge is showing.
		if ((screenState == 11||screenState==4) && gaugeProgress == 0) {
			sprites[22].playNext(2, 0, -148, 215, false);
		}
	}


    private static void drawProgressBar() {
        if (cleared) {
            // While cleared is set, the start time is kept one second ahead, so the bonus fill
            // begins 1000 ms after cleared goes false.
            clearStartTime = currentFrameTime + 1000L;
            animating = false;
        } else if (shownCleared < clearedBlocks && !animating && clearStartTime <= currentFrameTime) {
            animating = true;
        }
        // Filled width out of 296 pixels. Score 50 of clearTarget 200 gives 74. clearTarget must not be
        // zero.
        int coinAnimW = (clearedBlocks * 296) / clearTarget;
        if (coinAnimW > 296) coinAnimW = 296;

        SpriteSheet.setClipBounds(14 + coinAnimW, 0, 338, 416);
        sprites[22].playNext(4, 0, 175, 201, false);

        SpriteSheet.setClipBounds(14, 0, 14 + coinAnimW, 416);
        if (clearedBlocks < nearTarget) {
            sprites[22].playNext(3, 0, 175, 201, false);
            SpriteSheet.setClipBounds(14 + coinAnimW, 0, 338, 416);
            int remain = clearTarget - clearedBlocks;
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
        if (shownCleared < clearedBlocks) {
            int maxW = coinAnimW == 296 ? 324 : 296;
            int bonusW = (shownCleared * maxW) / clearTarget;
            if (bonusW > maxW) bonusW = maxW;
            SpriteSheet.setClipBounds(14 + bonusW, 0, coinAnimW == 296 ? 338 : progressRight, 416);
            graphics.setColor(((tick & 1) == 0) ? 16754494 : 16777215);
            graphics.fillRect(14 + bonusW, 359, progressRight - bonusW, 14);
            // The bonus part grows by 2 per frame once animating, and stops when it reaches clearedBlocks.
            if (animating && (shownCleared += 2) >= clearedBlocks) {
                animating = false;
            }
        } else if (shownCleared > clearedBlocks) {
            // A bonus count above clearedBlocks snaps down so the bar never shows more than clearedBlocks.
            shownCleared = clearedBlocks;
        }
        SpriteSheet.resetClip();

        if (screenState == 21) {
            sprites[39].swapToFront(1);
            drawStringIndex(151, 0, 362, 0);
        }
        if (gaugeProgress > 0) {
            graphics.setColor(0x666666);
            graphics.fillRect(14, 357, 16 + (gaugeColumn + 1) * 20 - 14, 18);
        }
        sprites[37].tryAnimate(avatar * 2, beatDelta, progressRight + 16, 364, true);
    }

    private static void paintScene(Graphics g) {
        drawSprite(currentSkin, 0, beatDelta);
    }

    private static void paintSolid(Graphics g) {
        g.setClip(0, 0, 352, 416);
        g.setColor(backgroundColors[currentSkin][0], backgroundColors[currentSkin][1], backgroundColors[currentSkin][2]);
        g.fillRect(0, 0, 352, 416);
        drawSprite(9, modeOption, beatDelta);
    }

    private static void paintShaded(Graphics g) {
        if (colorCounts[currentSkin] > 0) {
            g.setClip(0, 0, 352, 416);
            g.setColor(backgroundColors[currentSkin][colorIndex * 3], backgroundColors[currentSkin][colorIndex * 3 + 1], backgroundColors[currentSkin][colorIndex * 3 + 2]);
            g.fillRect(0, 0, 352, 416);
        }
        drawSprite(currentSkin, backgroundStep, beatDelta);
    }

    private static void paintTint(Graphics g) {
        if (colorCounts[currentSkin] > 0) {
            g.setClip(0, 0, 352, 416);
            g.setColor(backgroundColors[currentSkin][colorIndex * 3], backgroundColors[currentSkin][colorIndex * 3 + 1], backgroundColors[currentSkin][colorIndex * 3 + 2]);
            g.fillRect(0, 0, 352, 416);
        }
    }

    // ==============================
    // Drawing Primitives (Digit / Text / Gauge)
    // ==============================

    /** Play an animation of a sheet at (175, 201), advanced by delta. */
    public static final void drawSprite(int spriteId, int animIndex, int delta) {
        if (sprites == null) {
            return;
        }
        sprites[spriteId].tryAnimate(animIndex, delta, 175, 201, true);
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
     * @param useGlyphWidth step by each glyph's width instead of a fixed 12 pixels
     * @param offset index offset for sprite
     * @return X position left of the drawn number */
    public static final int drawDigitsSpaced(int value, int x, int y, boolean useGlyphWidth, int offset) {
        SpriteSheet sheet = sprites[22];
        do {
            int digit = value % 10;
            sprites[22].playNext(digit + offset, 0, x, y, false);
            x -= useGlyphWidth ? sheet.getFrameWidth(digit + offset) - 1 : 12;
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
            ch -= 33;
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
     * @param align alignment: positive is left, zero centred, negative right-aligned; also added to X
     * @param y Y position
     * @param separator extra X offset */
    public static final void drawTextLine(String lineBuffer, int start, int end, int align, int y, int separator) {
        int lineWidth = measureText(lineBuffer, start, end);
        // Positive alignment starts at 0, zero centres in the 352-pixel width, negative
        // right-aligns. align is then added too, so a negative value moves right-aligned
        // text left.
        int x = (align > 0) ? 0 : ((align == 0) ? (352 - lineWidth) / 2 : (352 - lineWidth));
        x = x + align + separator;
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
        int x = 0;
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
        // gaugeColumn moves one row per call toward front, or back to 0 if it is past front. So
        // each row between is reached in turn, one per frame.
        if (front >= 0 && front < 16 && gaugeColumn != front) {
            if (gaugeColumn < front) {
                gaugeColumn++;
            } else {
                gaugeColumn = 0;
            }
            for (int i = 0; i < 10; i++) {
                // board is read as 10 groups of 16 entries, so it must hold at least 160
                // blocks. Blocks already of type 10 are skipped so their effect starts only once.
                Block dbl = board[i * 16 + gaugeColumn];
                if (dbl.type == NO_BLOCK) {
                    continue;
                }
                dbl.type = NO_BLOCK;
                dbl.flags = 1;
                dbl.startEffect(7);
            }
        }
    }

    public static final void drawPrompt(int wrap) {
        sprites[36].playNext(16, 0, 175, 201, false);
        boolean usedPivot = drawWrappedText(strings[helpTextId], 134, 354, wrap);
        sprites[36].playNext(14, 0, 58, 78, false);
        sprites[39].swapToFront(0);
        int id;
        if (helpTextId == 105) {
            id = 36;
        } else {
            // Keeps the first line at or above 140 before the next draw, including after
            // drawWrappedText reset it to 354.
            if (textScrollY >= 140) {
                textScrollY = 140;
            } else {
                sprites[36].tryAnimate(8, 1, 175, 130, true);
            }
            // Adding wrap back undoes the scroll drawWrappedText just applied. This holds the text
            // still once its last line is in view.
            if (usedPivot && wrap >= 0) {
                textScrollY += wrap;
            } else {
                sprites[36].tryAnimate(9, 1, 175, 364, true);
            }
            id = (helpTextId == 102) ? 38 : 39;
        }
        drawStringIndex(id, 0, 86, 0);
        sprites[39].swapToFront(1);
        drawSoftKeys(12, -1, 382);
    }

    /** Draw the visible lines of scrolled text between y0 and y1, then scroll by wrap.
     * Returns true when the last line is visible. */
    private static boolean drawWrappedText(String text, int y0, int y1, int wrap) {
        boolean usedPivot = false;
        SpriteSheet.setClipBounds(0, y0, 352, y1);
        int length = text.length();
        int lineY = textScrollY;
        int startIdx = 0;
        int lineCount = 0;
        int idx = 0;
        while (idx < length) {
            char ch = text.charAt(idx);
            // Same '^' test as drawMultiline. Lines start at textScrollY and step 18 pixels, but
            // only lines at or below y0 are drawn.
            ch -= 33;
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
            textScrollY = y1;
        }
        // Scrolls up by wrap pixels per call, and down when wrap is negative.
        textScrollY -= wrap;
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
        // Only screen 11, or screen 4 while pieceActive, goes to screen 5. The old screen and
        // currentMenu are kept in pausedScreen and returnMenu.
        if (screenState == 11 || (screenState == 4 && pieceActive)) {
            returnMenu = currentMenu;
            currentMenu = 3;
            startIfNeeded();
            pausedScreen = screenState;
            setScreen(5);
        }
        if (screenState == 21) {
            startIfNeeded();
        }
        if (currentMenu == 3 && transitionStyle != 4) {
            cursorPositions[3] = 0;
            menuAction = 0;
            transitionStyle = 0;
            transitionFrame = 0;
        }
        if (screenState == 23) {
            // Clears frame images 3..6 of sprite 36 before collecting garbage, one per linkIndex
            // below 4.
            if (linkIndex < 4) {
                sprites[36].setImage(3 + linkIndex, null);
            }
            collectGarbage();
        }
        cursorPositions[10] = 0;
    }

    /** Called when the canvas is shown. Takes state-specific action. */
    protected final void showNotify() {
        if (screenState == 7 || screenState == 17) {
            resumeScreen = screenState;
            returnTick = tick;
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

    /** Store a byte value at the given index into saveData[]. */
    private static void writeByte(int index, int value) {
        saveData[index] = (byte) value;
    }

    private static byte readByte(int index) {
        return saveData[index];
    }

    private static void writeInt(int index, int value) {
        saveData[index] = (byte) (value & 0xff);
        saveData[index + 1] = (byte) ((value >> 8) & 0xff);
        saveData[index + 2] = (byte) ((value >> 16) & 0xff);
        saveData[index + 3] = (byte) ((value >> 24) & 0xff);
    }

    private static int readInt(int index) {
        return (saveData[index] & 0xff) + ((saveData[index + 1] & 0xff) << 8)
                + ((saveData[index + 2] & 0xff) << 16) + ((saveData[index + 3] & 0xff) << 24);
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
            result = result + (char) (readByte(index) + 0x20);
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
            writeString(nameIdx, playerName);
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
            saveData[i] = 0;
        }
        for (int i = 0; i < 11; i++) {
            cursorPositions[i] = 0;
        }
        avatar = 0;
        writeByte(9, avatar);
        unlockedAvatars = 4;
        writeByte(10, unlockedAvatars);
        nameBuffer.setLength(0);
        nameBuffer.append(strings[100]);
        // Name bytes 0..5 hold at most 6 characters. playerName is reread so it matches what was
        // stored.
        writeString(0, nameBuffer.toString().trim());
        playerName = readString(0);
        tutorialDeclines = 0;
        currentLevel = 0;
        slotsCleared = 0;
        unlockedSkins = 1;
        currentTheme = 0;
        loadScoreValues(currentTheme);
        restoreScore = false;
        writeByte(11, tutorialDeclines);
        writeByte(341, 0);
        syncRecordStore(true);
        cursorPositions[2] = 0;
    }

    /** Open the record store and write (write == true) or read saveData.
     * Returns false only when reading and no record exists. */
    public static final boolean syncRecordStore(boolean write) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("/lumines.sav", true);
            // Save data is always record 1, added when the store is empty. A read from an empty
            // store returns false. Any exception is ignored and still returns true.
            if (store.getNumRecords() <= 0) {
                if (!write) {
                    store.closeRecordStore();
                    return false;
                }
                store.addRecord(saveData, 0, 0x162);
            } else {
                if (write) {
                    store.setRecord(1, saveData, 0, 0x162);
                } else {
                    store.getRecord(1, saveData, 0);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failed write or read still closes the store it opened.
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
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
        // one extra tick. Then record this tick's ones in tappedKeys, clear released keys, and put
        // tappedKeys back so a quick tap still reads as held for one tick.
        heldKeys &= ~tappedKeys;
        tappedKeys = pressedKeys & releasedKeys;
        heldKeys &= ~releasedKeys;
        heldKeys |= tappedKeys;
        // Copy this tick's presses before pressedKeys is cleared, so isJustPressed reports exactly
        // the keys pressed during the tick just ended.
        lastPressedKeys = pressedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    protected final void keyPressed(int keyCode) {
        pressedKeys |= keyToMask(keyCode);
        heldKeys |= pressedKeys;
    }

    protected final void keyReleased(int keyCode) {
        releasedKeys |= keyToMask(keyCode);
        keyRepeat = 0;
    }

    /** Returns true if key is currently held down. */
    public static final boolean isHeld(int mask) {
        if ((heldKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /** Returns true if key was just pressed this frame. */
    public static final boolean isJustPressed(int mask) {
        if ((lastPressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /** Returns true if any key below the soft keys is held. */
    public static final boolean anyHeld() {
        // 0x1ffff covers bits 0..16, so codes -6 and -7 (bits 17 and 18) do not count.
        if ((heldKeys & 0x1ffff) != 0) {
            return true;
        }
        return false;
    }

    /** Returns true if any key was just pressed. */
    public static final boolean anyJustPressed() {
        if (lastPressedKeys != 0) {
            return true;
        }
        return false;
    }

    /** Clear all input states (call on screen transitions to avoid stuck keys). */
    public static final void clearKeys() {
        lastPressedKeys = tappedKeys = releasedKeys = pressedKeys = heldKeys = 0;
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
            case KEY_POUND:  return 1024;
            case KEY_STAR:  return 2048;
            case KEY_NUM0:  return 1;
            case KEY_NUM1:  return 2;
            case KEY_NUM2:  return 4;
            case KEY_NUM3:  return 8;
            case KEY_NUM4:  return 16;
            case KEY_NUM5:  return 32;
            case KEY_NUM6:  return 64;
            case KEY_NUM7:  return 128;
            case KEY_NUM8:  return 256;
            case KEY_NUM9:  return 512;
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
            String name = "/" + (char) ((soundId >> 8) & 0xff) + (char) (soundId & 0xff);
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
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(musicVolume * 33);
            if (musicVolume == 0) {
                rewindPlayer();
            }
            appliedVolume = musicVolume;
        }
    }

    /** Start playing the loaded music. */
    public static final void playMusic() {
        if (player == null || musicVolume == 0) {
            return;
        }
        try {
            applyVolume();
            player.start();
            Thread.sleep(50L);
        } catch (Exception e) {
        }
    }

    /** Returns true if the player is started. */
    public static final boolean isPlaying() {
        if (player != null && player.getState() == Player.STARTED) {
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
        if (player == null || musicVolume == 0) {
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
            strings[105] = strings[105].substring(0, verIdx)
                    + LuminesMIDlet.instance.getAppProperty("MIDlet-Version")
                    + strings[105].substring(verIdx + 1);
            in.close();
        } catch (Exception e) {
        }
    }
   // empty cell

    // ========================================================================
    // Helper methods
    // ========================================================================

    /**
     * Allocates the cell pools on the first call; on later calls seeds the random
     * generator and resets the level state.
     */
    private static void startLevel() {
        randomSeed = (int) accumulatedTime;

        // The first call only allocates the 160 board cells and the piece cell pools and returns.
        // The seed above is still taken, but no level state is reset until a later call.
        if (board == null) {
            board = new Block[160];
            for (int i = 0; i < 160; i++) {
                board[i] = new Block();
            }
            for (int i = 0; i < 12; i++) {
                pieceQueue[i] = new Block();
            }
            for (int i = 0; i < 4; i++) {
                cpuNextCells[i] = new Block();
            }
            return;
        }
        if (gameMode == 5) {
            aiEnabled = true;
            dividerColumn = 8;
            playerClears = 0;
            cpuClears = 0;
            generatePiece(cpuPiece.blocks, 0);
            generatePiece(cpuNextCells, 0);
            cpuPiece.setBounds(dividerColumn, 16);
            // Worked example for mode 5: the second piece is bounded to columns 8..16 and spawns
            // at (8 + 16) / 2 - 1 = 11.
            cpuPiece.spawn((dividerColumn + 16) / 2 - 1, null);
            cpuPiece.computeColumnRange();
        } else {
            aiEnabled = false;
            dividerColumn = 16;
        }

        // Saved scores are read at offset 342 with a stride of 4 per slot. restoreScore is cleared
        // right after, so only the next start restores the score.
        gameScore = restoreScore ? readInt(342 + currentTheme * 4) : 0;
        restoreScore = false;
        totalLines = 0;
        playTime = 0L;
        if (gameMode == 5 && currentSlot == -1) {
            currentStage = -1;
        }
        resetSweep();
        // A run of any mode but 0 starts its stage index at -1 (resetStage, and just above for a
        // duel): this steps it to the first stage, whose target and drop speeds the board then uses.
        if (gameMode != 0 && currentStage < 0) advanceStage();

        // Mode 0 does not build its board here; only the other modes do.
        if (gameMode != 0) setupBoard();
        treasureLeft = -1;
        chainAccum = 0;
        bombAccum = 0;
        gemAccum = 0;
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
                if (i % 2 == 0) type = (stageLayouts[currentStage][i >> 1] >> 4) & 0x0F;
                else type = stageLayouts[currentStage][i >> 1] & 0x0F;
                board[i].setType(type);
                // Cells are 20 pixels square, so cell 17 sits at (20, 20).
                board[i].setPosition((i % 16) * 20, (i / 16) * 20);
            }
            pieceCursor = 0;
            // Each scripted piece takes 3 bytes after the layout, so 98 bytes give 6 entries.
            // Trailing bytes that do not fill an entry are dropped by the division.
            scriptedPieces = (stageLayouts[currentStage].length - 80) / 3;
            for (int i = 0; i < 36; i++) gemParticles[i] = -1;
            gemWriteIndex = -3;
            gemCount = 0;
            gemDisplay = -1;
            gaugeProgress = 0;
        }

        clearTarget = getLevelValue(3);
        // The result is 90 percent of clearTarget, truncated: 50 gives 45 and 15 gives 13.
        nearTarget = (90 * clearTarget) / 100;
        boardChanged = false;
        clearPending = false;
        pieceActive = true;
        sweepEnabled = true;
        targetReached = false;
        aiHasTarget = false;
        aiCanDrop = false;
        aiDropTimer = 0;
        aiThinkTimer = 0;
        scrollOffsetX = 0;
        queueOffsetY = 0;
        // The order matters in mode 0: generatePiece consumes scripted entries through
        // pieceCursor. The falling piece gets the first entry and the queue at offsets 0, 4 and 8
        // gets the next three.
        generatePiece(playerPiece.blocks, 0);
        generatePiece(pieceQueue, 0);
        generatePiece(pieceQueue, 4);
        generatePiece(pieceQueue, 8);
        playerPiece.setBounds(0, dividerColumn);
        // The spawn column is half the bound minus one: 7 with dividerColumn 16, or 3 in mode 5 where
        // dividerColumn is 8.
        playerPiece.spawn(dividerColumn / 2 - 1, null);
        playerPiece.computeColumnRange();
        resetGemGauge();

        backgroundStep = 0;
        clearedBlocks = 0;
        clearedBeforePass = 0;
        clearStartTime = 0L;
        shownCleared = 0;
        animating = false;
        bonusTimer = 0;
        comboBonus = 0;
        colorIndex = 0;
        // These saved values are what restoreCheckpoint later brings back.
        checkpointTime = playTime;
        checkpointScore = gameScore;
        savedTotalLines = totalLines;
        savedBestLines = bestLines;
        bestSweep = 0;
        splitAnimFrame = -1;
        if (bestScore >= 999999) bestScore = 999999;
    }

    /** Restarts the play clock from zero. */
    public static final void resumeGame() {
        playTime = 0L;
        checkpointTime = 0L;
        // tick computes playTime as accumulatedTime - startTime, so this restarts the play clock at
        // zero.
        startTime = accumulatedTime;
        startSweep();
        continueAvailable = false;
        clearKeys();
    }

    public static final void startIfNeeded() {
        if (!continueAvailable) {
            stopPlayer();
            continueAvailable = true;
            beatDelta = 0;
        }
    }

    private static void requestReset() {
        resetDelta = true;
        continueAvailable = false;
        updateTimer(true);
    }

    /** Samples the clock; the frame delta is kept in the range 0..9. */
    private static void updateTimer(boolean reset) {
        lastBeatPhase = beatPhase;
        beatPhase = beatSubdivision();
        if (reset) {
            beatDelta = 0;
            return;
        }
        // Only the gap modulo 10 survives: a gap of 23 gives 3 and a gap of 10 gives 0.
        beatDelta = (int) ((beatPhase - lastBeatPhase + 10L) % 10L);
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
            if (pieceCursor < scriptedPieces) {
                // Each entry is three bytes. The low nibble of the first byte is the shape, and
                // the next two bytes hold the four cell types, high nibble first. Entry 2 reads
                // bytes 86..88. Scripted pieces return early, so they never receive a bonus cell.
                int scriptedShape = stageLayouts[currentStage][80 + pieceCursor * 3] & 0xf;
                byte top = stageLayouts[currentStage][80 + pieceCursor * 3 + 1];
                cells[offset].setType((top & 0xf0) >> 4);
                cells[offset + 1].setType(top & 0xf);
                byte bottom = stageLayouts[currentStage][80 + pieceCursor * 3 + 2];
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
            if ((roll = nextRandom(100)) < getLevelValue(11)) {
                shape = 0;
            } else if (roll < getLevelValue(12)) {
                shape = 6;
            } else {
                shape = 1;
            }
            // The two colours are always 0 and 1 in some order. With option bit 0 set, variant 1
            // shifts them to 1 and 2, and variant 2 doubles them to 0 and 2, so the pair comes
            // from three colours.
            int mainColor = nextRandom(2);
            int otherColor = 1 - mainColor;
            if ((pieceOptions & 1) != 0) {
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
            if (pattern >= getLevelValue(13)) {
                if (pattern < getLevelValue(14)) {
                    types[nextRandom(4)] = otherColor;
                } else if (pattern < getLevelValue(15)) {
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
            if ((bombRange = getLevelValue(9)) != 0) {
                bombAccum++;
                // The odds grow with every piece that passes without a special. With range 20 and
                // an accumulator of 5, the draw wins on 20..24 out of 0..24, which is 5 in 25.
                if (nextRandom(bombAccum + bombRange) >= bombRange) {
                    // A win subtracts the full range, so the accumulator can go negative and lower
                    // the next odds.
                    bombAccum -= bombRange;
                    int kind = nextRandom(bombRange);
                    int slot = nextRandom(4);
                    if (kind < getLevelValue(6)) {
                        types[slot] = 3;
                    } else if (kind < getLevelValue(7)) {
                        types[slot] = 4;
                    } else if (kind < getLevelValue(8)) {
                        types[slot] = 5;
                    } else {
                        types[slot] = 6;
                    }
                    specialPlaced = true;
                }
            }
            int chanceRange;
            if ((chanceRange = getLevelValue(10)) != 0) {
                gemAccum++;
                // The chance accumulator still grows when a special already took this piece.
                if (!specialPlaced && nextRandom(gemAccum + chanceRange) >= chanceRange) {
                    gemAccum -= chanceRange;
                    types[nextRandom(4)] = 7;
                    specialPlaced = true;
                }
            }
        } else {
            if (gameMode == 5) {
                int roll;
                // Mode 5 keeps 7 entries per opponent; opponent 2 reads entries 49 and 50.
                if ((roll = nextRandom(100)) < duelTable[35 + currentLevel * 7]) {
                    shape = 0;
                } else if (roll < duelTable[36 + currentLevel * 7]) {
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
        if (gameMode != 6 && (bonusRange = getLevelValue(4)) != 0) {
            chainAccum++;
            // Strict > gives one less winning value than the other rolls: range 20 with an
            // accumulator of 5 wins on 21..24, which is 4 in 25. Mode 6 never gets this roll.
            if (!specialPlaced && nextRandom(chainAccum + bonusRange) > bonusRange) {
                chainAccum -= bonusRange;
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
        backgroundStep = 0;
        checkpointScore = gameScore;
        checkpointTime = playTime;
    }

    /** Restores the checkpoint state and reloads the record for the current level. */
    private static void restoreCheckpoint() {
        gameScore = checkpointScore;
        totalLines = savedTotalLines;
        bestLines = savedBestLines;
        bestScore = readInt(237 + currentLevel * 4);
    }

    /**
     * Add points to the current score, saturating at 999999, and raise the
     * record to match.
     */
    public static final void addScore(int amount) {
        // Clamping the score first keeps the record at or below 999999 too.
        gameScore += amount;
        if (gameScore >= 999999) gameScore = 999999;
        if (bestScore >= 999999) bestScore = 999999;
        if (gameScore >= bestScore) bestScore = gameScore;
    }

    public static final void countSideClear(int col, int row) {
        if (gameMode == 5) {
            // With dividerColumn 8, a value of 7 counts toward both playerClears and cpuClears.
            if (getTile(col, row).getColumn() < dividerColumn) playerClears++;
            if (getTile(col, row).getColumn() > dividerColumn - 2) cpuClears++;
        }
    }

    /**
     * One game update: input and piece handling, time limits, falling cells,
     * and — once the board changed — the landing and 2x2 match scan.
     */
    private static void updateBoard() {
        if (screenState != 21) {
            if (aiEnabled) updateAi();
            if (pieceActive) {
                handleInput();
            }
        }

        // While bannerOffset is nonzero, playTime stays frozen.
        if (bannerOffset == 0) playTime = accumulatedTime - startTime;
        if (clearPending) {
            clearPending = false;
            finishRound();
            resetAiThink(true, null);
        }
        // The time limits compare playTime with the table value times 1000.
        if (gameMode == 4 && playTime >= timeAttackTable[modeOption] * 1000) {
            endGame(true, null);
        }
        if (gameMode == 6 && playTime >= puzzleTable[modeOption] * 1000) {
            endGame(false, null);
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
                    boardChanged = true;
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

        if (pieceActive) {
            if (gameMode == 5) cpuPiece.tickFall();
            playerPiece.tickFall();
        }
        updateSweep();

        // The settle and match pass runs only after a cell landed or was removed.
        if (!boardChanged) return;
        boardChanged = false;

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
                int index = row * 16 + col;
                Block right = board[index + 1];
                Block below = board[index + 16];
                Block downRight = board[index + 16 + 1];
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
                boardChanged = true;
            }
        }
        comboBonus = 0;

        if (gameMode != 4 && gameMode != 5 && gameMode != 6 && gameMode != 7) {
            // A result of NO_BLOCK pays allClearBonus, 11 pays nothing, and any other value pays
            // singleColorBonus.
            int result = gridColor();
            if (result == NO_BLOCK) {
                addScore(allClearBonus);
                allClearTimer = 20;
                return;
            }
            if (result != 11) {
                addScore(singleColorBonus);
                singleColorTimer = 20;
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
                    int points = blockPoints;
                    if (cell.type == 8) {
                        points += bonusCellPoints;
                        cell.effectFrame = points;
                        cell.startEffect(0x20);
                    }
                    if (cell.type == 7) {
                        addGemParticle(cell);
                    }
                    addScore(points);
                    countSideClear(col + offsets[j * 2], row + offsets[j * 2 + 1]);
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
                    int points = blockPoints;
                    if (cell.type == 8) {
                        points += bonusCellPoints;
                        cell.effectFrame = points;
                        cell.startEffect(0x20);
                    }
                    if (cell.type == 7) {
                        addGemParticle(cell);
                    }
                    addScore(points);
                    countSideClear(col2, row);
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
                    int points = blockPoints;
                    if (cell.type == 8) {
                        points += bonusCellPoints;
                        cell.effectFrame = points;
                        cell.startEffect(0x20);
                    }
                    if (cell.type == 7) {
                        addGemParticle(cell);
                    }
                    addScore(points);
                    countSideClear(col, row2);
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
        addScore(blockPoints);
        countSideClear(col, row);
        boardChanged = true;
    }

    /**
     * Scans all 160 cells (16 columns by 10 rows). Returns 10 when every cell is type 10, the one
     * shared type when only one other type appears, and 11 for a mix.
     */
    private static int gridColor() {
		int c = NO_BLOCK;
		for (int j = 159; j >= 0; j--) {
			int type = board[j].type;
			if (type != NO_BLOCK) {
				if (c == NO_BLOCK) {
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
		// The pause check comes before the aiEnabled test, so it works even while input is otherwise
		// blocked. The current menu is saved so it can be restored.
		if (isJustPressed(0x00020000)) {
			startIfNeeded();
            returnMenu = currentMenu;
            currentMenu = 3;
            cursorPositions[currentMenu] = 0;
            pausedScreen = screenState;
            setScreen(5);
		}
		// While aiEnabled, moves are accepted only in mode 5.
		if (aiEnabled && gameMode != 5) return;
		if (isHeld(0x8100)) {
			addScore(playerPiece.dropSteps(isJustPressed(0x8100)));
		} else if (isHeld(0x00001092)) { // l
			// The first tick uses the single-step move, the second does nothing, the third moves
			// one column, and each later tick moves two.
			keyRepeat++;
			if (isJustPressed(0x00001092)) {
				playerPiece.moveLeft();
			} else if (keyRepeat == 3) {
				playerPiece.move(-1, 0);
			} else if (keyRepeat > 3) {
				playerPiece.move(-2, 0);
			}
		} else if (isHeld(0x00002248)) { // r
			keyRepeat++;
			if (isJustPressed(0x00002248)) {
				playerPiece.moveRight();
			} else if (keyRepeat == 3) {
				playerPiece.move(1, 0);
			} else if (keyRepeat > 3) {
				playerPiece.move(2, 0);
			}
		} else if (isJustPressed(0x00010020)) { // top

			// No rotation while bit 0x8000 of the first block is set. rotationB swaps the direction
			// of both rotate keys.
			if ((playerPiece.blocks[0].flags & 0x8000) == 0) {
				playerPiece.rotate(!rotationB);
				// The column range must be refreshed after each rotation, as it is after a spawn.
				playerPiece.computeColumnRange();
			}
		} else if (isJustPressed(0x00004004)) { // bottom

			if ((playerPiece.blocks[0].flags & 0x8000) == 0) {
				playerPiece.rotate(rotationB);
				playerPiece.computeColumnRange();
			}

		}
	}

    private static void loadDifficulty() {
    	pieceOptions = getLevelValue(5);
	}

    private static void advanceStage() {

    	currentStage++;

        cursorColumn++;
        // Modes 1, 2 and 3 carry their coin and bonus counters into the next stage; all other
        // modes reset them.
        if (gameMode != 1 && gameMode != 3 && gameMode != 2) {
			clearedBlocks = 0;
            clearedBeforePass = 0;
            shownCleared = 0;
		}
        if (gameMode == 5) {
            // Stages past 5 reuse stage 5's entries. For any stage of 5 or more, entries 28 and 27
            // are the drop speed and 29 is the threshold.
            final int stageIndex = currentStage < 6 ? currentStage : 5;
            cpuPiece.setDropSpeed(duelTable[13 + stageIndex * 3], duelTable[12 + stageIndex * 3]);
            playerPiece.setDropSpeed(duelTable[13 + stageIndex * 3], duelTable[12 + stageIndex * 3]);
            bannerOffset = 0;
        } else if (gameMode == 4) {
            playerPiece.setDropSpeed(timeAttackTable[5], timeAttackTable[4]);
        }
        else {
            if (gameMode == 0) {
                setupBoard();
                loadDifficulty();
                bannerOffset = -21;
            } else {
                clearTarget = getLevelValue(3);
                // 90 percent of the limit, using integer division: 200 gives 180, and 15 gives 13.
                nearTarget = 90 * clearTarget / 100;
                bannerOffset = 0;
            }
            playerPiece.setDropSpeed(getLevelValue(1), getLevelValue(0));
        }

		if (gameMode == 0) {
			setTempo(120, accumulatedTime);
            setScreen(21);
			currentPage = 0;
		}
    }

    private static void resetRound() {

    	// reset timers
    	setTempo(skinTable[skinBase + 5 + (((gameMode != 0) && ((gameMode != 5) || (currentSlot < 0))) ? 2 : currentTheme)], accumulatedTime);
        if (gameMode == 5) {
            // Duel levels take 7 duelTable entries each, starting at 32. Entries 32 and 33 are the
            // drop target, and entry 35 turns effects on only when it is exactly 100.
            setAiDelays(duelTable[32 + currentLevel * 7], duelTable[33 + currentLevel * 7]);
        } else {
            setAiDelays(0, skinTable[skinBase + 5 + currentTheme] / 280);
        }
        pieceActive = true;
        patternSweepDone = false;
        if (gameMode == 0) {
            playerPiece.showEffect = (cpuPiece.showEffect = getLevelValue(11) == 100);
            specialAnim = 0;
        } else if (gameMode == 5) {
            playerPiece.showEffect = (cpuPiece.showEffect = (duelTable[35 + currentLevel * 7] == 100));
        } else {
            cpuPiece.showEffect = true;
            playerPiece.showEffect = true;
        }
        if (gameMode != 1 && gameMode != 2) {
            clearedBeforePass = 0;
            clearedBlocks = 0;
        }
    }

    private static void addLines(final int lines) {

        totalLines += lines;
        ++sweepPassCount;
        if (bestLines <= totalLines) {
            bestLines = totalLines;
        }

        // long chains turn some of the next blocks into treasure blocks
        if (gameMode == 0 && (clearedBlocks - clearedBeforePass) >= 10 && currentStage > 0 && pieceQueue[0].type != 9) {
            if (clearedBlocks - clearedBeforePass < 16) {
                treasureLeft = 0;

            } else if (clearedBlocks - clearedBeforePass < 22) {
                treasureLeft = 1;

            } else if (clearedBlocks - clearedBeforePass < 30) {
                treasureLeft = 2;

            } else {
                treasureLeft = 3;

            }
            // Converts up to treasureLeft + 1 queued blocks whose flags are 0. A chain of 24 turns up
            // to three of them into type 8. treasureLeft is left at -1 only if all of them were
            // placed, and paintGame reads it as an index while it is 0 or more.
            for (int i = 0; i < 12 && treasureLeft >= 0; i++) {

                if (pieceQueue[i].flags == 0) {
                    pieceQueue[i].type = 8;
                    pieceQueue[i].flags = 32;
                    treasureLeft--;

                }

            }

        }
        // The animation step runs before checkStageTarget, because checkStageTarget can start a new stage.
        advanceAnimation();

        if (screenState != 21) {
            checkStageTarget();

        }

        // duel: shift the divider between both players' fields
        if (gameMode == 5) {

            final int oldBlinkTimer = dividerColumn;
            // dividerColumn is the divider column, held between 4 and 12. Each call moves it one
            // column toward the player who cleared more. At 12, slideOffset is (12*20 >> 1) - 16 =
            // 104.
            if (playerClears > cpuClears) {
                dividerColumn++;
                if (dividerColumn > 12) {
                     dividerColumn = 12;

                }
                slideOffset = (dividerColumn * 20 >> 1) - 16;
                playerAhead = true;

                if (playerClears >= 10) {
                    splitAnimFrame = 0;

                }

            } else if (playerClears < cpuClears) {
                dividerColumn--;
                if (dividerColumn < 4) {
                     dividerColumn = 4;

                }
                slideOffset = ((16 - dividerColumn) * 20 >> 1) - 16;
                playerAhead = false;

                if (cpuClears >= 10) {
                    splitAnimFrame = 0;

                }

            }
            // playerPiece keeps columns 0..dividerColumn and cpuPiece keeps dividerColumn..16, so
            // both fields always meet at the divider.
            playerPiece.clampAndMove(0, dividerColumn);
            cpuPiece.clampAndMove(dividerColumn, 16);
            // Both per-player counts restart after each comparison, so every call weighs only the
            // lines since the previous one.
            playerClears = 0;
            cpuClears = 0;
            // Pieces are re-placed only when the divider actually moved.
            if (oldBlinkTimer != dividerColumn) {
                resetAiThink(true, null);

            }

        }
    }

    private static void advanceAnimation() {

        // Uses group 2 for every mode except 0, and for mode 5 while currentSlot is negative.
        // Otherwise it uses currentTheme. resetRound picks the step interval the same way.
        final int slot = 4 * ((gameMode != 0 && (gameMode != 5 || currentSlot < 0)) ? 2 : currentTheme);
        // Fires when the line count hits the phase stored for backgroundStep within a period. With a
        // period of 8 and a stored phase of 3, it fires at sweepPassCount 3, 11, 19 and so on.
        if ((sweepPassCount - 1) % skinTable[skinBase + 11 + slot] == skinTable[skinBase + 8 + slot + backgroundStep] - 1) {

            sprites[11 + currentSkin].resetCounters();
            backgroundStep++;
            // backgroundStep wraps to 0 after skinTable[skinBase + 2] steps.
            if (backgroundStep >= skinTable[skinBase + 2]) {
                backgroundStep = 0;
                musicStarted = false;
            }
            // A zero entry means no colour cycling; the guard also keeps the modulo from dividing
            // by zero.
            if (colorCounts[currentSkin] != 0) {
                colorIndex = (colorIndex + 1) % colorCounts[currentSkin];
            }
        }

    }

    private static void checkStageTarget() {

    	if (gameMode == 5) {
            final int stageIndex = currentStage < 6 ? currentStage : 5;

            // The duel stage threshold is the third of the three duelTable entries per stage,
            // capped at stage index 5.
            if (clearedBlocks >= duelTable[14 + stageIndex * 3]) {
                advanceStage();
            }
            return;
        }
        if (gameMode != 4 && gameMode != 6 && gameMode != 7 && clearedBlocks >= getLevelValue(3)) {
            // Mode 0 only raises targetReached once and keeps the coins. Other modes subtract the
            // threshold and carry the rest: with 46 coins and a threshold of 40, 6 carry over.
            if (gameMode == 0) {
                if (!targetReached) {
                    bannerOffset = 1;
                    targetReached = true;
                }
            } else {
                clearedBlocks -= getLevelValue(3);
                shownCleared = clearedBlocks;
                if (gameMode == 3) {
                    currentStage++;
                    cursorColumn++;
                    clearTarget = getLevelValue(3);
                    nearTarget = 90 * clearTarget / 100;
                } else {
                    enterStage();
                }
            }
        }
    }

    private static void markMatches() {

    	final int stage = modeOption;
    	// While patternSwept, the 0x82 marks from the previous scan are cleared first, so only matches
    	// that still hold stay marked.
    	if (patternSwept) {
    		for (int i = 0; i < 160; i++) {
    			board[i].flags &= ~0x82;
    		}
    	}
    	int found = 0;
        // y is passed to getTile as the column and x as the row, so y's range is bounded by the
        // board width 16 and x's by the height 10. Both start at -1 because off-board reads return
        // offBoardTile instead of failing.
        for (int y = 16 - puzzleTable[9 + stage * 2] + 1; y >= -1; y--) {
        	for (int x = 10 - puzzleTable[9 + stage * 2 + 1] + 1; x >= -1; x--) {
    			Block cell;
    			int color = NO_BLOCK;
    			boolean matched = true;
    			// first patern must be uniform color
    			for (int i = puzzleTable[27 + stage * 2] - 1; i >= 0; i--) {

    				cell = getTile(y + puzzlePatterns[stage][i * 2], x + puzzlePatterns[stage][i * 2 + 1]);
    				if (cell.type == NO_BLOCK) {
    					matched = false;
    					break;
    				}
    				if (color == NO_BLOCK) {
    					color = cell.type;
    				} else if (color != cell.type) {
    					matched = false;
    					break;
    				}

    			}
    			if (matched) {
                	// no cell of the second pattern may have that color
                	for (int i = puzzleTable[27 + stage * 2 + 1] - 1; i >= 0; i--) {

                		if (color == (cell = getTile(y + puzzlePatterns[stage + 9][i * 2], x + puzzlePatterns[stage + 9][i * 2 + 1])).type) {
                			matched = false;
        					break;
        				}


                	}
                	if (matched) {
                		for (int i = puzzleTable[27 + stage * 2] - 1; i >= 0; i--) {
                			cell = getTile(y + puzzlePatterns[stage][i * 2], x + puzzlePatterns[stage][i * 2 + 1]);
                			cell.flags |= 0x82;
                    	}
                		found = 1;
                	}
                }

    		}

    	}
    	// patternSwept is dropped only after a full scan finds no match.
    	if (found == 0) {
    		if (patternSwept) {
    			patternSwept = false;
    		}
    	}

    }

    public static final boolean clearRow(final int x, int y, final boolean atBottom) {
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
                if ((cell = board[y * 16 + j]).type != NO_BLOCK) {

                	points += blockPoints;
                    if (cell.type >= 3) {

                    	if (cell.type >= 3 && cell.type <= 6) {
                            explodeCell(j, y);
                        } else if (cell.type == 7) {
                            addGemParticle(cell);
                        } else if (cell.type == 8) {
                            // points is a running total, so a type 8 cell shows the sum collected
                            // up to and including itself.
                            points += bonusCellPoints;
                            cell.effectFrame = points;
                            cell.startEffect(32);
                        }
                        cell.startEffect(1);

                    }

                    clearedBlocks++;
                    cleared = true;
                    cell.type = NO_BLOCK;
                    cell.flags = 1;
                    cell.startEffect(7);

                }

            }
            addScore(points);

        }
        y -= 2;
        if (atBottom) {
            board[y * 16 + x].startEffect(1);
            spawnNextPiece(playerPiece);
            boardChanged = true;
            // Returns false when the player is respawned, and true otherwise.
            return false;
        }
        return true;
    }

    private static int clearColumn( final int column) {

    	if (!sweepEnabled) {
    		return 0;
    	}
    	int count = 0;
    	int chains = 0;

        // Items in marked cells are collected in a separate pass before any cell of the column is
        // cleared.
        for (int row = 0; row < 10; row++) {

        	Block cell;
        	if ((cell = board[row * 16 + column]).type >= 3 && cell.type < NO_BLOCK) {
        		if ((cell.flags & 0x280) != 0) {
	        		if (cell.type <= 6) {

	                    explodeCell(column, row);

	                } else if (cell.type == 7) {

	                    addGemParticle(cell);
	                }

        		}
        	}

        }

        for (int row = 0; row < 10; row++) {
        	Block cell;
        	if ((cell = board[row * 16 + column]).type != NO_BLOCK) {
        		// In mode 6, cells carrying flag 2 are swept as well, and this sets patternSwept.
        		if (gameMode == 6) {
        			if ((cell.flags & 2) != 0) {
        				cell.flags |= 0x1000;
        				patternSwept = true;
                    	sweepCount++;
                    	count++;
        			}

        		}
        		if ((cell.flags & 0x280) != 0) {
					cell.flags |= 0x1000;
					sweepCount++;
					count++;
					countSideClear(column, row);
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
						// comboBonus grows by blockPoints per square and is never reset here.
						// Starting from zero, the third square adds 3 × blockPoints.
						comboBonus += blockPoints;
						value += comboBonus;
						addScore(comboBonus);
						cell.effectFrame += value;
						cell.flags |= 0x1000;
						cell.startEffect(1);
					} else if ((cell.flags & 0x80) != 0) {
						addScore(blockPoints);
					}
	        	}
        	}

        }
        if (gameMode == 0) {
        	clearedBlocks += count;
        }
        cleared = (count > 0);


        // The sweep ends on an empty column or at the last column, but only if something was
        // swept. While patternSwept, sweepCount survives until patternSweepDone is handled below.
        if ((count == 0 || column == 15) && sweepCount != 0) {
        	clearPending = true;
        	if (patternSwept) {
        		patternSweepDone = true;
        	} else {
        		sweepCount = 0;
        	}
        }
        if (patternSweepDone) {
        	if (screenState == 4) {
        		patternSweepDone = false;
        		patternSwept = false;
        		endGame(true, null);
        		sweepCount = 0;
        	} else
        	if (screenState == 21) {
        		patternSweepDone = false;
        		pageScript[49] = 0;
        		sweepEnabled = false;
        		sweepRunning = false;

        		pageScript[45] = 16;

        		sweepCount = 0;
        	}

        }
        return chains;
    }

    /**
     * Out-of-range reads and writes all go to the one shared offBoardTile.
     */
    public static final Block getTile(final int column, final int row) {
        if (column >= 0 && column < 16 && row >= 0 && row < 10) {
            return board[row * 16 + column];
        }
        return offBoardTile;
    }

    public static final void placeTile(final int col, final int row, final Block source) {
        // Empty source cells are skipped, so placing a piece never blanks board cells.
        if (source.type == NO_BLOCK) return;

        final Block target = getTile(col, row);
        target.copyFrom(source);
        // Cells are 20 pixels apart.
        target.setPosition(col * 20, row * 20);
        boardChanged = true;
    }

    public static final void spawnNextPiece(final Piece piece) {
    	if (piece == cpuPiece) {
    		// Each player spawns near the middle of its own side. With the divider at 8, playerPiece
    		// spawns at column 3 and cpuPiece at column 11.
    		cpuPiece.spawn((dividerColumn + 16) / 2 - 1, cpuNextCells);
    		generatePiece(cpuNextCells, 0);
    		aiDropTimer = 0;
            aiThinkTimer = 0;
    	} else {
    		// pieceQueue holds three groups of four. spawn is handed the queue before the groups
    		// move down one slot and group 2 is refilled.
    		playerPiece.spawn(dividerColumn / 2 - 1, pieceQueue);
    		playerPiece.computeColumnRange();
			for (int i = 0; i < 4; i++) {
				pieceQueue[i].copyFrom(pieceQueue[4 + i]);
				pieceQueue[4 + i].copyFrom(pieceQueue[8 + i]);
			}
			generatePiece(pieceQueue, 8);

    		if (gameMode != 0 && gameMode != 5) {
    			scrollOffsetX = -56;
                queueOffsetY = 0;
    		}
    		if (gameMode == 0) {
    			if (targetReached) {
            		if (screenState != 21) {
            			sprites[40].resetCounters();
            			gaugeColumn = -1;
            			gaugeProgress = 1;
            			pieceActive = false;
                        sweepEnabled = false;
                        clearAnimFrame = 0;
            			// Whole seconds since the checkpoint. The grade is 4, 3 or 2 when the time
            			// is at or under getLevelValue(16), (17) or (18) in turn, and 1 otherwise.
            			final int time = (int)((playTime - checkpointTime) / 1000L);
                        stageGrade = 1;
                        for (int j = 0; j < 3; j++) {
                            if (time <= getLevelValue(16 + j)) {
                                stageGrade = 4 - j;
                                break;
                            }
                        }
                        // A grade of 4, 3, 2 or 1 pays 100, 50, 10 or 1 times baseUnit.
                        if (stageGrade == 4) {
                        	roundBonus = 100 * baseUnit;
                        } else if (stageGrade == 3) {
                        	roundBonus = 50 * baseUnit;
                        } else if (stageGrade == 2) {
                        	roundBonus = 10 * baseUnit;
                        } else {
                        	roundBonus = 1 * baseUnit;
                        }
                        addScore(roundBonus);
                        addScore(bestSweep * blockPoints);
            		}
            	}

    		}


    	}
        // The aiThinkTimer value from before resetAiThink is added to what the call leaves. For
        // cpuPiece it was zeroed above, so only the new value counts.
        final int bg1 = aiThinkTimer;
        resetAiThink(false, piece);
        aiThinkTimer = bg1 + aiThinkTimer;
    }

	private static void paintGame(final Graphics g) {
		final SpriteSheet atlas = sprites[35];
        final SpriteSheet effectFx = sprites[34];
        atlas.drawBoard(board);
        // Effects advance after the board is drawn, so a frame shows the state from before the
        // update.
        for (int i = 0; i < 160; i++) {
            if (board[i].animState > 0) {
                board[i].updateEffect();
            }
        }
        if (screenState != 21) {
			if (gameMode == 0) drawGems();

            final boolean showBoard = gameMode == 0 || gameMode == 5;
            if (gameMode == 0 && scrollOffsetX == 0) {
               	sprites[22].playNext(39, 0, 175, 201, false);
            }
			// draw boards
            final int y = showBoard ? 32 : 26;
            final int x = showBoard ? 30 : 26;
            final int xOff = 106 + (showBoard ? 18 : 42);
            final int cropWidth = xOff + (showBoard ? 0 : 42);
            SpriteSheet.setClipBounds(-20, 6, cropWidth, 88);
            // scrollOffsetX and queueOffsetY shift all preview groups, which are 56 pixels apart. While
            // scrollOffsetX is not 0, the current piece is drawn at the preview position too.
            int offsetX = x + scrollOffsetX;
            int offsetY = y + queueOffsetY;

            // one preview group in modes 0 and 5, three queued groups otherwise
            for (int l = showBoard ? 0 : 2; l >= 0; l--) {
    			if (showBoard) {

    				if ((pieceQueue[0].flags & 0x8000) != 0) {
    					sprites[35].drawSprite(295, offsetX, offsetY);
					} else {
						for (int k = 0; k < 4; k++) {
			                pieceQueue[k].drawGhost(atlas, offsetX, offsetY);
			            }
					}
    				if (treasureLeft >= 0 && !effectFx.tryAnimate(21, 1, offsetX + pieceQueue[treasureLeft].pixelX, offsetY + pieceQueue[treasureLeft].pixelY, true)) {
                    	effectFx.resetCounters();
                    	treasureLeft = -1;
                    }


    			} else {
    				atlas.drawBlockGroup(offsetX, offsetY, pieceQueue, l * 4);
    			}
    			offsetX += 56;
    		}

            if (scrollOffsetX != 0) {
    			playerPiece.draw(atlas, offsetX, offsetY, 0);
    		}

    		SpriteSheet.resetClip();
        }

        if (sweepEnabled) {
           	final int cY = sweepPixel();

           	sprites[34].tryAnimate(2, beatDelta, 16 + cY, screenState != 21 ? 201 : 261, true);
           	if (gameMode == 5) {
           		drawDigitsWith((playerClears + cpuClears), (12 + cY), screenState != 21 ? 124 : 184, 12, 6, sprites[34]);
           	}
           	else {
           		drawDigitsWith( (gameMode == 0 ? (clearedBlocks - clearedBeforePass) : sweepClearCount), (12 + cY), screenState != 21 ? 124 : 184, 12, 6, sprites[34]);
           	}

        }

        if (screenState != 21) {
            if (pieceActive) {
                playerPiece.drawEffect(effectFx);

                playerPiece.drawAt(atlas, 1);

                if (hintAnim > 0) {
                	// 26 and 28 are swapped to match rotationB. Cases 26–28 fall through to drawing
                	// only while the piece is above row 7.
                	if (hintAnim == 26 && rotationB) {
                		hintAnim = 28;
                	}
                	if (hintAnim == 28 && !rotationB) {
                		hintAnim = 26;
                	}
                	switch (hintAnim) {
                	case 26:
                	case 27:
                	case 28:
                		if (playerPiece.row >= 7) {
                			break;
                		}
                	default:
                		effectFx.tryAnimate(hintAnim, beatDelta, 16 + playerPiece.column * 20, 138 + playerPiece.row * 20, true);
                	}
                }

            }

            if (gameMode == 5) {
                cpuPiece.drawEffect(effectFx);
                cpuPiece.drawAt(atlas, 2);
            }

        }
        if (gameMode < 4 && clearAnimFrame >= 0) {
            if (!sprites[25 + currentSkin].playNext(0, clearAnimFrame++, 175, 201, false)) {
                clearAnimFrame = -1;
            }
        }
		if (screenState == 21) {

			if (currentStage == 0 && currentPage == 2 && clearedBlocks >= getLevelValue(3)) {
				sprites[40].tryAnimate(0, 1, 175, 201, false);
			} else if (currentStage == 4 && currentPage == 1) {
				drawGems();
			}

			SpriteSheet.resetClip();
			return;
		}

        sprites[39].swapToFront(0);
        if (gameMode == 5) {
            drawVersusBar();
            drawMultiline(String.valueOf(playerClears), -278, 6, 0);
            drawMultiline(String.valueOf(cpuClears), -6, 6, 0);

            SpriteSheet.setClipBounds(0, 0, 352, 416);
            sprites[24].playNext(3, 0, 16 + dividerColumn * 20, 138, false);
            SpriteSheet.resetClip();

            drawTime((int)(playTime - (currentSlot >= 0 ? checkpointTime : 0L)) / 1000, 224, 6, 7);

        }
        else if (gameMode == 4) {
            final long remaining = timeAttackTable[modeOption] * 1000 - playTime;
            // with 10 seconds or less left, the time shows on 3 of every 5 ticks
            if (remaining > 10000L || tick % 5 < 3) {
                drawDuration(remaining, 282, 24);
            }
            drawDigitsSpaced(totalLines, 150, 344, false, 7);
            drawDigitsSpaced(bestLines, 336, 344, false, 7);
        }
        else if (gameMode == 6) {
            final long remaining = puzzleTable[modeOption] * 1000 - playTime;

            drawDuration(remaining, 282, 24);

            sprites[39].swapToFront(1);
            drawStringIndex(61 + modeOption, 10, 4, 0);
            drawStringIndex(90, 215, 4, 0);


		}
		else {
            if (gameMode == 0) {
            	drawDigitsSpaced(currentLevel + 1, 138, 388, false, 7);
                sprites[22].playNext(38, 0, 154, 388, false);
                drawDigitsSpaced(cursorColumn + 1, 170, 388, false, 7);
            }
            else {
            	drawDigitsSpaced(currentStage + 1, 148, 388, false, 7);
            }

            drawTime((int)(playTime - (gameMode == 0 ? checkpointTime : 0L)) / 1000, 314, 388, 7);
            drawDigits(gameScore, 156, 5, 6, 7);
            drawDigits(bestScore, 338, 5, 6, 7);
        }

        sprites[39].swapToFront(0);
        // Message A takes priority over B. Each one counts down one frame at a time, and only
        // while gameScore is above 0.
        if (singleColorTimer > 0 && gameScore > 0) {
        	singleColorTimer--;
            drawMultiline(strings[91] + singleColorBonus + strings[93], 0, 228, 0);

        } else if (allClearTimer > 0 && gameScore > 0) {
        	allClearTimer--;
            drawMultiline(strings[92] + allClearBonus + strings[93], 0, 228, 0);

        }

	}

    private static void drawVersusBar() {
        SpriteSheet effects = sprites[34];
        SpriteSheet portraits = sprites[37];
        SpriteSheet.setClipBounds(14, 0, 14 + dividerColumn * 20, 416);
        if (splitAnimFrame >= 0 && playerAhead) {
            // While the split effect plays, the active side alternates each frame between its
            // sprite and a solid bar.
            if (tick % 2 == 0) {
                sprites[24].playNext(1, 0, 175, 201, false);
            } else {
                graphics.setColor(15122110);
                graphics.fillRect(14, 368, 14 + dividerColumn * 20 - 14, 14);
            }
        } else {
            sprites[24].playNext(1, 0, 175, 201, false);
        }
        SpriteSheet.setClipBounds(18 + dividerColumn * 20, 0, 338, 416);
        if (splitAnimFrame >= 0 && !playerAhead) {
            if (tick % 2 == 0) {
                sprites[24].playNext(2, 0, 175, 201, false);
            } else {
                graphics.setColor(12570111);
                graphics.fillRect(18 + dividerColumn * 20, 368, 324, 14);
            }
        } else {
            sprites[24].playNext(2, 0, 175, 201, false);
        }
        SpriteSheet.resetClip();
        int playerFrame = avatar * 2;
        int opponentFrame = duelTable[34 + currentLevel * 7] * 2;
        // Each portrait is centred on its side of the bar. A frame index is character * 2.
        portraits.tryAnimate(playerFrame, beatDelta, (14 + dividerColumn * 20 + 14 >> 1) + (playerAhead ? slideOffset : 0), 372, true);
        // The same animation is drawn twice; keep it from advancing twice per frame
        if (playerFrame == opponentFrame) {
            portraits.animCounters[opponentFrame] -= beatDelta;
        }
        portraits.tryAnimate(opponentFrame, beatDelta, (18 + dividerColumn * 20 + 14 + 324 >> 1) - (playerAhead ? 0 : slideOffset), 372, true);
        // The split effect advances one frame per draw. It becomes idle (-1) once the animation
        // ends and the slide has finished.
        if (splitAnimFrame >= 0 && !effects.playNext(18, splitAnimFrame++, dividerColumn * 20 + 6, 366, false) && slideOffset == 0) {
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
        gemParticles[gemWriteIndex + 1] = block.pixelX;
        gemParticles[gemWriteIndex + 2] = block.pixelY;
    }

    private static void drawGems() {
        int gaugeY = 26;
        if (screenState == 21) {
            gaugeY = 170;
        }
        if (getLevelValue(10) == 0) {
            return;
        }
        sprites[22].playNext(1, 0, 280, gaugeY, false);
        if (gemDisplay >= 0) {
            if (gemDisplay >= 4) {
                gemDisplay = 3;
            }
            // Four gems turn into one special piece, but not while the queue head is already
            // special (kind 9).
            if (specialAnim == 0 && gemCount >= 4 && pieceQueue[0].type != 9) {
                gemCount -= 4;
                specialAnim = 1;
            }
            sprites[35].tryAnimate(302 + gemDisplay, 1, 280, gaugeY, true);
        }
        if (specialAnim > 0) {
            if (screenState == 21) {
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
                int flyX = 280 - 204 * (specialAnim - 8) / 24;
                int flyY = gaugeY + (26 - gaugeY) * (specialAnim - 8) / 24;
                sprites[35].playNext(288, 0, flyX, flyY, false);
                if (specialAnim >= 32 && screenState != 21) {
                    pieceQueue[0].type = 9;
                    pieceQueue[0].flags |= 0x8000;
                    pieceQueue[0].setPosition(0, 0);
                    pieceQueue[1].setPosition(20, 0);
                    pieceQueue[2].setPosition(0, 20);
                    pieceQueue[3].setPosition(20, 20);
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
                    // Straight-line flight from the block's position, offset by (16, 138), to the
                    // gauge at (290, gaugeY + 10) over 24 steps. For example, step 12 is halfway.
                    int startX = 16 + gemParticles[slot + 1];
                    int particleX = startX + (290 - startX) * gemParticles[slot + 0] / 24;
                    int startY = 138 + gemParticles[slot + 2];
                    int particleY = startY + (gaugeY + 10 - startY) * gemParticles[slot + 0] / 24;
                    sprites[34].playNext(22, gemParticles[slot + 0], particleX, particleY, true);
                } else {
                    sprites[35].tryAnimate(302 + (gemDisplay + 1 > 3 ? 3 : gemDisplay + 1), 1, 280, gaugeY, false);
                    // The 2x2 gauge slots are 10 pixels apart. For example, slot 3 sits at (+10,
                    // +10).
                    if (!sprites[34].playNext(18, gemParticles[slot + 0] - 24, 280 + (gemDisplay + 1) % 2 * 10, gaugeY + (gemDisplay + 1) / 2 * 10, false)) {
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
            piece = cpuPiece;
        } else {
            piece = playerPiece;
        }
        // The AI waits until the think timer reaches the delay. After that it does one rotate,
        // move or drop per frame.
        if (aiThinkTimer <= aiThinkDelay) {
            aiThinkTimer += beatDelta;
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
            aiDropTimer += beatDelta;
            // Only drop when the sweep line is not right next to the piece
            if (aiDropTimer >= aiDropDelay && (sweepGridColumn() - column > 1 || sweepGridColumn() - column < -1)) {
                piece.dropSteps(true);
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
            firstColumn = dividerColumn;
            lastColumn = 15;
        } else {
            firstColumn = 0;
            lastColumn = 15;
        }
        if (belowRow >= 0) {
            int right;
            // Walks along the empty cells (kind 10) of the row below the piece to find which
            // columns it can reach.
            for (right = column; right <= 15 && board[right + belowRow * 16].type == NO_BLOCK; right++) {}
            lastColumn = right - 1;
            int left;
            for (left = column; left >= firstColumn && board[left + belowRow * 16].type == NO_BLOCK; left--) {}
            firstColumn = left + 1;
            // With a range of one column or less, no plan is made and aiHasTarget keeps its
            // earlier value.
            if (lastColumn <= firstColumn) {
                return;
            }
        }
        for (int cell = 0; cell < 160; cell++) {
            simBoard[cell] = board[cell].type;
        }
        for (int col = 0; col < 16; col++) {
            int row;
            for (row = 0; row < 10 && simBoard[col + row * 16] == NO_BLOCK; row++) {}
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
                    int cellX = piece.blocks[n].getColumn() + col;
                    simPiece[n * 3 + 0] = cellX;
                    simPiece[n * 3 + 1] = piece.blocks[n].getRow() + piece.row;
                    simPiece[n * 3 + 2] = piece.blocks[n].type;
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
                    score = scorePlacement(firstColumn, lastColumn);
                    // Undoes the placement so the next candidate starts from the real board.
                    for (int n = 0; n < 4; n++) {
                        int cellX = simPiece[n * 3 + 0];
                        int cellY = simPiece[n * 3 + 1];
                        columnTops[cellX]++;
                        if (cellY >= 0) {
                            simBoard[cellX + cellY * 16] = NO_BLOCK;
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
            short period = duelTable[31 + currentLevel * 7];
            // When the roll matches, the AI shifts to the neighbouring rotation in the same
            // column: rotations 0 and 1 go up, 2 and 3 go down. A larger per-stage period makes
            // this rarer.
            if (best % period == nextRandom(period)) {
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
        clearAnimFrame = -1;
        sweepPassCount = 0;
        sweepPos = 0;
        sweepClearCount = 0;
        sweepStartTime = accumulatedTime;
        sweepWrapped = true;
    }

    private static void startSweep() {
        sweepPos = 0;
        sweepClearCount = 0;
        sweepStartTime = accumulatedTime;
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
        return (accumulatedTime - beatStart) * 10L / beatLength % 10L;
    }

    private static void setTempo(int bpm, long startTime) {
        // For example, 120 bpm gives a period of 8000. bpm must be above zero, and the period must
        // be at least 8, or beatSubdivision divides by zero.
        sweepPeriod = 960000 / bpm;
        beatStart = startTime;
        sweepPassCount = 0;
    }

    private static void updateSweep() {
        if (!sweepRunning) {
            return;
        }
        // Sweep position in 8.8 fixed point over the 320 pixel wide field
        sweepPos = (int) (81920L * (accumulatedTime - sweepStartTime) / sweepPeriod);
        sweepWrapped = false;
        if (sweepPos >> 8 >= 320) {
            // A pass that cleared 10 or more raises the bonus flag.
            if (clearedBlocks - clearedBeforePass >= 10) {
                clearAnimFrame = 0;
            }
            addLines(sweepClearCount);
            // Advancing the start by exactly one period, rather than resetting it to accumulatedTime,
            // keeps each pass locked to the tempo even when a frame arrives late.
            sweepStartTime += sweepPeriod;
            sweepPos = (int) (81920L * (accumulatedTime - sweepStartTime) / sweepPeriod);
            sweepClearCount = 0;
            // Practice passes never set the record.
            if (clearedBlocks - clearedBeforePass > bestSweep && bannerOffset == 0) {
                bestSweep = clearedBlocks - clearedBeforePass;
            }
            clearedBeforePass = clearedBlocks;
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
                clearedBlocks += cleared;
            }
        }
    }

    private static void drawLinkMenu() {
        try {
            sprites[39].swapToFront(0);
        } catch (Exception ignored) {}
        if (backgroundImage == null) {
            backgroundImage = createSpriteImage(31354, true);
        }
        // Only the shown entry's image is kept loaded; entry 4 uses backgroundImage instead.
        if (linkIndex < 4 && sprites[36].images[3 + linkIndex] == null) {
            loadSpriteImages(36, 3 + linkIndex);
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
        if (linkIndex == 4) {
            graphics.drawImage(backgroundImage, 176, 6, 17);
        }
        sprites[36].tryAnimate(50 + linkIndex, 1, 175, 201, true);
        sprites[39].swapToFront(0);
        drawStringIndex(142 + linkIndex, 0, linkIndex < 3 ? 360 : 160, 0);
        // blinkCounter advances only while the highlight applies, so it shows 5 of every 10 such
        // frames.
        if (!confirming && linkUrls[linkIndex] != null && linkUrls[linkIndex].length() > 1 && blinkCounter++ % 10 >= 5) {
            graphics.setColor(16711680);
            int offsetY = linkIndex >= 3 ? 166 : 0;
            graphics.fillRect(102, 166 + offsetY, 148, 38);
            drawStringIndex(linkIndex < 3 ? 149 : 147, 0, 170 + offsetY, 0);
        }
        drawSoftKeys(12, 11, 405);
    }

    private static void updateLinkMenu() {
        if (confirming) {
            drawCurtain(100);
            sprites[39].swapToFront(1);
            drawStringIndex(148, 0, 178, 0);
            drawSoftKeys(7, 6, 240);
            if (isJustPressed(196640)) {
                confirming = false;
                backgroundImage = null;
                openLinkOnExit = true;
                // Stores the chosen entry's name before leaving for state 6.
                pendingUrl = linkUrls[linkIndex];
                setScreen(6);
                return;
            }
            if (isJustPressed(262144)) {
                confirming = false;
            }
            return;
        }
        if (isJustPressed(4112)) {
            if (linkIndex < 4) {
                // Frees the current entry's image before moving. drawLinkMenu loads the new one in
                // the same frame.
                sprites[36].setImage(3 + linkIndex, null);
                collectGarbage();
            }
            // Adding 5 before subtracting keeps the index from going negative.
            linkIndex = (linkIndex + 5 - 1) % 5;
        } else if (isJustPressed(8256)) {
            if (linkIndex < 4) {
                sprites[36].setImage(3 + linkIndex, null);
                collectGarbage();
            }
            linkIndex = (linkIndex + 1) % 5;
        } else if (isJustPressed(262144)) {
            if (linkIndex < 4) {
                sprites[36].setImage(3 + linkIndex, null);
            }
            setScreen(2);
            collectGarbage();
        }
        drawLinkMenu();
        // An entry counts as available only when its name is longer than one character.
        if (isJustPressed(327712) && linkUrls[linkIndex] != null && linkUrls[linkIndex].length() > 1) {
            backgroundImage = null;
            try {
                confirming = true;
            } catch (Exception ignored) {}
        }
        if (linkUrls[linkIndex] != null && linkUrls[linkIndex].length() > 1) {
            sprites[36].playNext(56, 0, 497, 201, true);
        }
    }	
	// Clears the gem gauge and the gems still flying to it, for a new round.
	private static void resetGemGauge()
	{
		for( int i = 0; i < 36; i++ )
		{
			gemParticles[i] = -1;
		}
		gemWriteIndex = -3;
		gemCount = 0;
		gemDisplay = -1;
		specialAnim = 0;
	}
	
	// A retried mode 1 or 2 run starts as the modes menu starts it: with the best result shown.
	private static void prepareMode()
	{
		if( gameMode == 1 )
		{
			skinsAtStart = unlockedSkins;
			bestScore = readInt( 173 );
		}
		else
		{
			bestScore = readInt( 79 );
		}
	}
	
	private static void saveGame()
	{
		syncRecordStore( true );
	}
	
	// The player's new piece starts without the sideways auto-repeat of the last one.
	public static final void resetKeyRepeat()
	{
		keyRepeat = 0;
	}
	
	private static void drawExitBackdrop()
	{
		if( backgroundImage != null )
		{
			graphics.drawImage( backgroundImage, 175, 201, 3 );
		}
	}
	
	// Called by the MIDlet's destroyApp: ends the main loop, and saves when asked to.
	public static final void shutdown( boolean save )
	{
		running = false;
		if( save )
		{
			syncRecordStore( true );
		}
	}

}
