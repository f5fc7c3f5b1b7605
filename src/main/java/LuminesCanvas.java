import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class LuminesCanvas extends FullCanvas  implements Runnable
{
	// Main thread
	public static boolean running = true;
	public static boolean paused = false;
	public static long elapsedTime = 0L;
	
	private static boolean finished;
	private static long lastFrameTime;
	private static long currentFrameTime;
	private static long accumulatedTime;
	public static long frameDelta;
	
	static boolean dirty;
	static String statusText;
	public static Graphics graphics;
	public static int screenState = 0;
	private static int menuSelection;
	private static int nextScreen;
	public static int tick;
	public static boolean needsRedraw = false;
	private	static int levelSum;
	private static int[] counters = new int[2];
	private static int stageCount;
	private static int blockCount;
	private static int cellSize;
	private static int currentTheme;
	
	private static short[] difficulty4;
	private static short[] activePageData;
	private static short[] pageTable;
	private static short[] blockShapes;
	private static short[] listData;
	private static short[] clearTable;
	private static short[] altPageData;
	private static short[] lineTable;
	private static short[] rowTable;
	private static short[] bonusTable;
	private static short[] animFrames;
	private static short[][] backgroundColors;
	
	/**
	 * One slot for each of config sections 74..93.
	 */
	private static byte[][] blockData = new byte[20][];
	private static byte[] byteBuffer;
	private static byte[][] pieceBytes;
	
	/**
	 * One entry for each short read from config section 11.
	 */
	private static short[] lengths = new short[66];
	
	/**
	 * One slot for each of config sections 12..73.
	 */
	private static byte[][] levelData = new byte[62][];
	
	// Images
	public static SpriteSheet[] sprites;
	public static Image[] images;
	private static int animCount;
	private static int loadStep;
	private static int loadTarget;
	private static int loadTotal;
	
	private static boolean actionReady;
	
	public static int animIndex;
	public static int currentStage;
	public static int difficulty3 = 1;
	public static int currentSong;
	public static int totalScore;
	public static int currentLevel;
	public static int itemLimit;
	public static int bestScore3;
	public static int cursorColumn;
	public static int selectedMode = -1;
	
	public static boolean levelCleared;
	public static boolean gameFinished;
	
	public static Image backgroundImage;
	
	private static boolean soundMuted = false;
	private static int frameCounter;
	private static boolean firstRun = true;
	private static byte[] settings;
	private static Piece sparePiece = new Piece();
	private static final int[] levelParams = {8, 3, 7, 6, 4, 9, 11, 6, 1, 2, 2, 30, 41, 44, 51, 57, 61, 70, 79, 85, 38, 140, 53,
			40, 31, 29, 48, 49, 47, 33, 79, 34, 0};
	private static int animPhase = 0;
	private static int prevState;
	private static int[] cursorPositions = new int[11];
	public static int gameMode;
	private static int menuCursor;
	private static int phase;
	private static int menuTop;
	private static int menuCount;
	private static int stageState;
	private static int clearAnimStep;
	private static boolean isPaused;
	private static boolean menuChanged;
	private static boolean menuLocked;
	private static boolean gameOver2;
	private static int difficulty2 = 2;
	private static boolean blackout;
	private static boolean soundEnabled;
	public static int score;
	public static boolean gameOver;
	private static int menuIndex;
	private static int entryIndex;
	private static StringBuffer nameBuffer;
	
	// Score
	private static long bestTime;
	private static long lastScoreTime;
	private static long playTime;
	private static long startTime;
	private static long pauseTime;
	private static long bonusTime;
	public static int lineCount;
	private static int comboCount;
	private static int chainCount;
	private static int bestCombo;
	private static int sweepPosition;
	private static int sweepSpeed;
	private static int sweepTimer;
	private static long sweepStartTime;
	private static boolean sweepActive = false;
	private static int clearedCount;
	private static boolean inputLeft;
	private static boolean inputRight;
	private static boolean inputRotate;
	private static boolean inputDrop;
	private static int dropTimer;
	private static int scrollSource = 105;
	private static int cursorIndex;
	static int pauseState = 0;
	public static int menuTarget;
	public static int returnTick;
	private static final byte[] recordData = new byte[354];
	private static int scrollOffset = 0;
	private static int scrollTarget = 0;
	private static int scrollSpeed = 0;
	private static int scrollLine = 0;
	private static int scrollDelay = 0;
	private static int scrollCount = 0;
	private static int cursorX;
	private static int colCount;
	private static boolean animating2;
	private static Player player;
	private static String[] strings;
	private static int stringCount;
	private static boolean vibrationEnabled;
	private static boolean lightEnabled;
	private static boolean hintShown;
	private static boolean demoMode;
	private static boolean continueAvailable;
	private static boolean levelLoaded;
	private static boolean stringsLoaded;
	private static boolean soundLoaded;
	private static boolean flagFour;
	private static String codeText;
	private static boolean showPrompt;
	private static int bonusLevel;
	private static int bonusCount;
	private static int bonusIndex;
	private static int bonusTimer;
	private static int cursor = -1;
	private static int levelTypeCount = 4;
	private static int lastType = -1;
	public static int cursorX2;
	public static int cursorY2;
	private static int flashTimer;
	private static int effectX;
	private static int effectY;
	private static int effectFrame;
	private static int effectTimer;
	private static int effectType;
	private static int messageX;
	private static int messageY;
	private static int messageTimer;
	private static int messageIndex;
	private static int bannerX;
	private static int bannerY;
	private static int bannerTimer;
	private static int bannerIndex;
	private static boolean bannerVisible;
	private static int pieceX;
	private static int pieceY;
	private static int pieceRotation;
	public static Piece currentPiece = new Piece();
	private static Piece nextPiece = new Piece();
	private static Actor[] actors = new Actor[12];
	private static Actor[] effectActors = new Actor[4];
	private static Actor cursorActor = new Actor(11);
	private static Actor[] particleActors;
	private static int gridLeft;
	private static int gridTop;
	private static int gridWidth;
	private static int gridHeight;
	private static int gridCellSize;
	public static int fallSpeed;
	/**
	 * These are read once at class load, so LuminesMIDlet.instance must already be set.
	 * getAppProperty returns null for any property that is not defined.
	 */
	private static final String[] urls = {LuminesMIDlet.instance.getAppProperty("URL-BBRK"),
			LuminesMIDlet.instance.getAppProperty("URL-MDPL"),
			LuminesMIDlet.instance.getAppProperty("URL-ASP2"),
			LuminesMIDlet.instance.getAppProperty("URL-ARCADE"),
			LuminesMIDlet.instance.getAppProperty("URL-OPERATOR")};
	private static int fallTimer;
	private static int fallDelay;
	private static int lockTimer;
	private static int lockDelay;
	private static int moveTimer;
	private static int moveDelay;
	private static int shakeX = 0;
	private static int shakeY = 0;
	// Offsets (x, y) of the eight neighbouring cells
	static final int[] neighborOffsets = {-1, -1, -1, 0, -1, 1, 0, -1, 0, 1, 1, -1, 1, 0, 1, 1};
	private static int checkX;
	private static int checkY;
	static int clearCount = 0;
	private static int sweepColumn = 0;
	private static int markedCount;
	private static int markedColumn;
	private static int markedRow;
	private static int[] markedCells = new int[36];
	private static boolean boardChanged;
	private static boolean sweepPassed;
	private static boolean chainActive;
	private static int boardX;
	private static int boardY;
	private static int boardWidth;
	private static int boardHeight;
	private static int boardCols;
	private static int boardRows;
	private static int[] boardCells = new int[160];
	private static int[] columnFill = new int[16];
	private static int[] clearMarks = new int[192];
	private static int[] rowFill = new int[12];
	private static int particleCount;
	private static int particleTimer;
	private static int particleX;
	private static int particleY;
	private static int particleSpeed;
	private static int particleLife;
	private static int particleType;
	private static long demoTime;
	private static long idleTime;
	private static long messageTime;
	private static boolean demoActive;
	private static boolean idleActive;
	private static boolean messageActive;
	private static boolean hintLocked;
	private static int demoStep;
	private static int demoIndex = 0;
	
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
			
			frameDelta = currentFrameTime - lastFrameTime;
			
			// A negative delta (clock moved back), a gap over one second (resume or stall) or a
			// flagged restart is replaced by one nominal 60 ms frame, so timers never jump. The
			// flag is cleared here and so affects one frame only.
			if( frameDelta < 0L || frameDelta > 1000L || finished )
			{
				finished = false;
				frameDelta = 60L;
			}
			
			// Play time only accumulates while continueAvailable is false.
			if( !continueAvailable )
			{
				accumulatedTime += frameDelta;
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
		
		if( dirty )
		{		
			try
			{
				LuminesMIDlet.instance.platformRequest( statusText );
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
			startGame();
		}
		else if( screen == 16 )
		{
			// 354 is the length of recordData.
			cursorIndex = 354;
		}
		else if( screen == 17 )
		{
			// Phase 3 is temporary and is undone by restoring prevState on entry to the loading
			// screen.
			if( animPhase == 3 )
			{
				animPhase = prevState;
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
			finishPause();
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
				backgroundImage = loadImage( 31354, true );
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
			loadSprite( 39, -1 );
			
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
					loadSong( counters[0] );
				}
				
				playMusic();
				
				needsRedraw = true;
				break;
			}
			if( tick >= 16 )
			{
				backgroundImage = null;
				
				collectGarbage();
				
				showPrompt = true;
				
				// An empty codeText sends the player to name entry. A cursor value of 9 sends the
				// player to the enter screen. Anything else goes straight to screen 2 with no
				// prompt.
				if( codeText.length() == 0 )
				{
					nextScreen = 13;
					
					menuIndex = 0;
				}
				else if( cursor == 9 )
				{
					nextScreen = 14;
					
					entryIndex = 0;
				}
				else
				{
					showPrompt = false;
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
			updateHelp();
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
			updatePause();
			break;
		}
		case 5:
		{
			updateExit();
			drawBanner( 100, 0 );
			updateHelp();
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
			updateLoading();
			break;
		}
		case 8:
		{
			if( backgroundImage == null )
			{
				backgroundImage = loadImage( 31353, true );
			}
			
			graphics.setColor( 0 );
			graphics.fillRect( 0, 0, 352, 416 );
			
			drawStringIndex( 1, 0, 188, 0 );
			drawOutlinedText( 7, 6, 405 );
			
			// A press of 262144 resets cursorX to 0. A press of 131072 sets it to 2 only if it was
			// 0 and keeps any other value. colCount then copies the result.
			boolean pressedA = isJustPressed( 262144 );
			boolean pressedB = isJustPressed( 131072 );
			
			if( !pressedA && !pressedB )
			{
				break;
			}
			
			drawOutlinedText( -1, -1, 382 );
			
			if( pressedA )
			{
				cursorX = 0;
			}
			else if( cursorX == 0 )
			{
				cursorX = 2;
			}
			
			colCount = cursorX;
			
			setScreen( 1 );
			break;
		}
		case 9:
		{
			updateOptions();
			break;
		}
		case 11:
		{
			updateSelect();
			break;
		}
		case 12:
		{
			updateScores();
			break;
		}
		case 13:
		{
			updateNameEntry();
			break;
		}
		case 14:
		{
			updateEnter();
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
				loadLevel();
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
			// When scrollSource is 105 the text scrolls by itself: 2 every other frame, or 4 per
			// frame while any key is held. Otherwise the keys scroll it by 18 either way.
			if( scrollSource == 105 )
			{
				if( anyKeyDown() )
				{
					scrollText( 4 );
					break;
				}
				if( tick % 2 == 0 )
				{
					scrollText( 2 );
				}
				break;
			}
			if( isKeyDown( 33024 ) )
			{
				scrollText( 18 );
				break;
			}
			if( isKeyDown( 16388 ) )
			{
				scrollText( -18 );
				break;
			}
			scrollText( 0 );
			break;
		}
		// Loading step by step before switching to nextScreen
		case 17:
		{
			drawTextLine( tick, 6, strings[94], -1, -1 );
			
			if( tick == 1 )
			{
				startGame();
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
					loadSprite( 36, 1 );
					loadSprite( 36, 2 );
				}
				
				loadSprite( 22, -1 );
				loadSprite( 22, -1 );
				break;
			}
			if( tick == 4 )
			{
				collectGarbage();
				break;
			}
			if( tick == 5 )
			{
				// needsRedraw is true when the menu has already started music. In that case the
				// song is kept, and the flag is cleared so the next pass picks a random one.
				if( !needsRedraw )
				{
					loadSong( counters[randomInt( 2 )] );
					playMusic();
				}
				needsRedraw = false;
				break;
			}
			
			// Reached from tick 6 on, after the five load steps. nextScreen falls back to 2 once
			// it has been used.
			setStepInterval( stageCount, accumulatedTime );
			setScreen( nextScreen );
			nextScreen = 2;
			break;
		}
		case 19:
		{
			updateConfirm();
			
			if( phase == 4 )
			{
				// Waits for key 113 to be released before continuing, so a held key does not
				// trigger the next screen straight away.
				if( !isActionKey( 113 ) && actionReady )
				{
					onCommandAction( false, null );
					rewindPlayer();
					animPhase = 0;
					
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
				
				drawOutlinedText( getLevelValue( 2 ) == 1 ? -1 : 12, 13, 404 );
				
				if( isJustPressed( 196640 ) )
				{
					if( getLevelValue( 2 ) == 1 )
					{
						saveProgress();
						flashTimer = 0;
						
						nextScreen = 20;
						
						// difficulty3 only ever rises, and is capped so it never goes above 9.
						if( difficulty3 <= animIndex && difficulty3 < 9 )
						{
							difficulty3 = animIndex + 1;
							
							setScreen( 22 );
							
							break;
						}
						
						setScreen( 17 );
						break;
					}
					
					animating2 = false;
					
					setScreen( 4 );
					
					updateStage2();
					break;
				}
				
				if( isJustPressed( 262144 ) && getLevelValue( 2 ) != 1 )
				{
					phase = 4;
				}
			}
			break;
		}
		case 20:
		{
			if( clearAnimStep == 2 )
			{
				clearAnimStep = 1;
				
				// itemLimit packs three entries per group. Remainder 2 selects the group-wide
				// mode. Otherwise the level is group*2 + remainder, so itemLimit 7 gives level 5
				// and itemLimit 8 gives mode 5 on level 2.
				if( itemLimit % 3 == 2 )
				{
					resetStage();
					currentLevel = itemLimit / 3;
					gameMode = 5;
				}
				else
				{
					currentLevel = itemLimit / 3 * 2 + itemLimit % 3;
					
					animIndex = currentLevel - 1;
					
					cursorX2 = levelOffset( currentLevel ) - 1;
					
					cursorColumn = -1;
					
					// Advance past the entries already filled in for this level
					for( int remaining = levelOffset( currentLevel + 1 ) - cursorX2 - 1; remaining >= 0 && readByte( 19 + currentTheme * 20 + cursorX2 + 1 ) != 0; remaining-- )
					{
						cursorX2++;
						cursorColumn++;
					}
					
					isPaused = true;
				}
				
				closePlayer();
				
				setScreen( 7 );
				break;
			}
			
			updateCountdown();
			break;
		}
		case 21:
		{
			updateResults();
			break;
		}
		case 22:
		{
			drawBanner( -20, 0 );
			
			drawStatusRow( 20 );
			
			playEffect( 296 );
			
			drawTextLine( 1, 1, strings[138], 70 + animIndex % cellSize, -1 );
			
			if( tick >= 2 )
			{
				sprites[39].swapToFront( 0 );
				drawStringIndex( 15, 0, 376, 0 );
				
				if( anyJustPressed() )
				{
					// Reaching difficulty 4 diverts once to the finish text on screen 29 instead
					// of loading.
					if( difficulty3 == 4 )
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
			updateSaveScreen();
			break;
		}
		case 24:
		{
			updateMenu();
			break;
		}
		case 25:
		{
			updateCredits();
			break;
		}
		case 26:
		{
			updateIntro();
			break;
		}
		case 27:
		{
			updateFinish();
			break;
		}
		case 28:
		{
			updateNotice();
			break;
		}
		case 29:
		{
			drawTextLine( 1, 1, strings[160], 0, -1 );
			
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
			drawTextLine( 0, 1, strings[29], 15, -1 );
			
			if( anyJustPressed() )
			{
				setScreen( menuTarget );
				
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
	
	public static final void drawOutlinedText(int color2, int color1, int index)
	{
		// gameOver2 suppresses exactly one call and is cleared by it.
		if( gameOver2 )
		{
			gameOver2 = false;
			return;
		}
		
		// The same string is drawn twice, first in color1 with 6 and then in color2 with -6.
		drawStringIndex( color1, 6, index, 0 );
		
		drawStringIndex( color2, -6, index, 0 );
	}
	
	public static final void loadLevel()
	{
		// The garbage collector runs between each large load to keep peak heap use low on small
		// devices.
		collectGarbage();
		
		loadConfig();
		
		collectGarbage();
		
		loadSprite( 36, 0 );
		
		collectGarbage();
		loadSprite( 37, -1 );
		
		collectGarbage();
		loadSprite( 40, -1 );
		
		collectGarbage();
		loadSprite( 34, -1 );
		
		collectGarbage();
		
		currentTheme = 0;
		
		flagFour = readByte( 6 ) > 0;
		
		cursor = readByte( 9 );
		
		levelTypeCount = readByte( 10 );
		
		bonusLevel = readByte( 11 );
		
		hintLocked = readByte( 7 ) > 0;
		
		// Fewer than four level types are raised to four.
		if( levelTypeCount < 4 )
		{
			levelTypeCount = 4;
		}
		
		codeText = readString( 0 );
		
		cursorX = readByte( 8 );
		
		nameBuffer = new StringBuffer( codeText );
		
		blackout = readByte( 341 ) > 0;
		
		collectGarbage();
		
		lastType = -1;
		
		animIndex = -1;
		
		startLevel();
		
		difficulty2 = 0;
	}
	
	public static final void resetStage()
	{
		cursorX2 = -1;
		// Reads a per-theme byte at offset 16 + currentTheme.
		bestScore3 = readByte( 16 + currentTheme );
		currentSong = 0;
		stageState = 2;
	}
	
	public static final void releaseResources()
	{
		syncRecordStore( true );
		
		closePlayer();
		
		startGame();
		
		// Images on sprite 39 are cleared before the sheets are freed in reverse order.
		sprites[39].setImages( ( Image[] ) null );
		
		for( int i = animCount - 1; i >= 0; i-- )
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
					blockCount = stream.readShort();
					cellSize = 9;
					
					blockShapes = new short[blockCount * 20];
					
					animFrames = new short[blockCount];
					
					backgroundColors = new short[blockCount][];
					
					counters[0] = stream.readShort();
					counters[1] = stream.readShort();
					
					stageCount = stream.readShort();
				}
				else if( section == 1 )
				{
					listData = new short[65];
					for( int a = 0; a < 65; a++ )
					{
						listData[a] = stream.readShort();
					}
				}
				else if( section == 2 )
				{
					altPageData = new short[58];
					for( int a = 0; a < 58; a++ )
					{
						altPageData[a] = stream.readShort();
					}
				}
				else if( section == 3 )
				{
					clearTable = new short[58];
					for( int a = 0; a < 58; a++ )
					{
						clearTable[a] = stream.readShort();
					}
				}
				else if( section == 4 )
				{
					lineTable = new short[58];
					for( int a = 0; a < 58; a++ )
					{
						lineTable[a] = stream.readShort();
					}
				}
				else if( section == 5 )
				{
					bonusTable = new short[6];
					for( int a = 0; a < 6; a++ )
					{
						bonusTable[a] = stream.readShort();
					}
				}
				else if( section == 6 )
				{
					byteBuffer = new byte[45];
					
					stream.read( byteBuffer );
				}
				else if( section == 7 )
				{
					pieceBytes = new byte[18][];
					
					// Bytes 27..44 of byteBuffer hold 18 lengths as 9 pairs. The first of each
					// pair sizes pieces 0..8 and the second sizes pieces 9..17, each at two bytes
					// per unit.
					for( int a = 0; a < 9; a++ )
					{
						byte length = byteBuffer[27 + a * 2];
						
						pieceBytes[a] = new byte[length * 2];
						
						stream.read( pieceBytes[a] );
					}
					
					for( int a = 0; a < 9; a++ )
					{
						byte length = byteBuffer[27 + a * 2 + 1];
						
						pieceBytes[a + 9] = new byte[length * 2];
						
						stream.read( pieceBytes[a + 9] );
					}
				}
				else if( section == 8 )
				{
					// Sizes come from the offset difference halved into shorts. A 100-byte section
					// holds 50 shorts and gives levelSum 10, at 5 shorts per entry.
					int size = ( offsets[section] - offsets[section - 1] ) / 2;
					levelSum = size / 5;
					difficulty4 = new short[size];
					for( int index = 0; index < size; index++ )
					{
						difficulty4[index] = stream.readShort();
					}
				}
				else if( section == 9 )
				{
					int size = ( offsets[section] - offsets[section - 1] ) / 2;
					activePageData = new short[size];
					
					for( int index = 0; index < size; index++ )
					{
						activePageData[index] = stream.readShort();
					}
				}
				else if( section == 10 )
				{
					int size = ( offsets[section] - offsets[section - 1] ) / 2;
					pageTable = new short[size];
					
					for( int index = 0; index < size; index++ )
					{
						pageTable[index] = stream.readShort();
					}
				}
				else if( section == 11 )
				{
					// Exactly 66 shorts are read, to match the size of lengths.
					for( int index = 0; index < 66; index++ )
					{
						lengths[index] = stream.readShort();
					}
				}
				else if( section < 74 )
				{
					int size = offsets[section] - offsets[section - 1];
					
					levelData[section - 12] = new byte[size];
					
					stream.read( levelData[section - 12] );
				}
				else if( section < 94 )
				{
					int size = offsets[section] - offsets[section - 1];
					
					blockData[section - 74] = new byte[size];
					
					stream.read( blockData[section - 74] );
				}
				else if( section < 94 + blockCount )
				{
					// Each of the blockCount shape sections holds 20 shorts, filled one after
					// another into blockShapes.
					for( int a = 0; a < 20; a++ )
					{
						blockShapes[shapeIndex++] = stream.readShort();
					}
				}
				else if( section < 105 + blockCount )
				{
					int index = section - 105;
					
					animFrames[index] = stream.readShort();
					// Each frame stores three shorts.
					backgroundColors[index] = new short[animFrames[index] * 3];
					for( int frame = 0; frame < animFrames[index]; frame++ )
					{
						backgroundColors[index][frame * 3 + 0] = stream.readShort();
						backgroundColors[index][frame * 3 + 1] = stream.readShort();
						backgroundColors[index][frame * 3 + 2] = stream.readShort();
					}
				}
			}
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
			DataInputStream stream;
			// The first short is the sheet count. Each SpriteSheet then reads its own data from
			// the same stream in order.
			animCount = ( stream = new DataInputStream( "/anim.bin".getClass().getResourceAsStream( "/anim.bin" ) ) ).readShort();
			sprites = new SpriteSheet[animCount];
			for( int a = 0; a < animCount; a++ )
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
}
