/*
 * Runs a scrolling tile game on a phone canvas. A worker thread (run) calls synchWithPaint(null)
 * to advance one tick in gameRunExecution, asks for a repaint and then sleeps 66 ms. The repaint
 * reaches the same synchronized method with a real Graphics and draws through paintFrame, so a
 * tick and a paint cannot interleave on the shared player, enemy, map and camera state. Set-up
 * goes in order: the constructor loads sounds, completeBSCanvasSetup allocates image arrays and
 * loadGameData parses the animation and collision tables the levels use; startGame, loadGame or
 * nextLevel then fill a level or a conversation and tell the command listener to show the canvas.
 * Odd level numbers are played and even ones show a two-speaker conversation. Images are cut from
 * packed sheets and rebuilt as PNG bytes at run time, and positions count 64 units per pixel and
 * 1024 per 16-pixel tile.
 */
import com.jalderia.bsmenu2lite.nokiaseries60.BSCanvas;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Takes from the menu canvas base class the language texts and fonts, the pause flag, the score
 * field, cheat matching, the option-key layout constants and the command listener that receives
 * DISPLAY_CANVAS, LEVEL_ENDED and GAME_ENDED.
 */
public class SharkTaleCanvas extends BSCanvas implements Runnable
	{
	// GRAPHICS
	private int[] graphicsNumbers = new int[]
		{4, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		 1, 1, 4, 4, 4, 4, 1, 1, 1, 1,
		 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		 1, 1, 1, 1, 1, 1, 1, 4, 1, 1,
		 1, 1, 1, 1, 1, 1};

	// DEBUGGING	
	private static final boolean DEBUG_MODE = false;
	private static final boolean ANIMATION_ON = true;
	private static final boolean FOREGROUND_ON = true;
	private static final boolean CAMERA_MOVEMENT = true;

	// GENERIC
	private boolean[] KeysPressed = new boolean[7];
	/**
	 * Loop condition of run(): showNotify sets it before starting or reusing the thread,
	 * hideNotify clears it, and run clears it itself once a conversation has ended.
	 */
	private boolean ThreadRunning;
	private Thread EnvironmentThread;
	/**
	 * Chooses the pause at the top of run(): 0 waits in 100 ms steps until KeyPressed is set, 1
	 * sleeps BSG_LEVELTRANSITION_SLEEP once. startGame, loadGame and nextLevel all set 1.
	 */
	private int PreThread;
	/**
	 * Set by every keyPressed call and cleared by clearKeyPressed from showNotify; run() reads it
	 * only when PreThread is 0.
	 */
	private boolean KeyPressed;

	// LEVEL MAP
	private byte[] levelMap;
	/**
	 * Number of animation slots in FrameDisplayData for the level loaded last;
	 * prepareFrameDisplayData sets it from the startup list.
	 */
	private static int NUM_FRAMES_DISPLAY_DATA;
	/**
	 * Three bytes per slot: type, current frame and last frame. Byte 2 of each levelMap cell holds
	 * a slot index or -1, and the marked ticks in gameRunExecution advance the current frames.
	 */
	private byte[] FrameDisplayData;
	/**
	 * Holds one copied four-byte animation definition per slot while loadLevel reads the cells;
	 * prepareFrameDisplayData flattens it into FrameDisplayData and drops it, and
	 * generateFrameData creates a fresh one for the next level.
	 */
	private Vector FrameDisplayDataStartup;
	/**
	 * Background images by index, loaded on first use from /bg<n>.png by loadLevel and kept for
	 * later levels.
	 */
	private Image[] BackGrounds;
	/**
	 * 0 means levelBackgroundData is a fill colour, 1 means it is an index into BackGrounds;
	 * paintFrame draws no background for other values.
	 */
	private byte levelBackgroundType;
	private int levelBackgroundData;
	/**
	 * Pixel position of the repeating background image, worked out by setCameraLocation from the
	 * camera.
	 */
	private int BackGroundX;
	private int BackGroundY;
	/**
	 * Level size in position units (tiles times 1024), used to keep the player inside the map.
	 */
	private int LevelWidth;
	private int LevelHeight;
	private int BGScreenWidthDiff;
	private int BGScreenHeightDiff;

	// CHARACTERS AND CO
	private BSG_Game_Item shotList;

	// CAMERA LOCATION
	private int cameraX = 0;
	/**
	 * Camera centre in position units; setCameraLocation clamps it so the view stays within the
	 * level.
	 */
	private int cameraY = 0;
	
	// GAME ENGINE
	private int userUnitSpeed;
	private boolean monstersPaused;
	private boolean platformsPaused;
	/**
	 * Half the screen in pixels; paintFrame adds these to put the camera centre mid-screen, and
	 * conversations split the screen at halfHeight.
	 */
	private int halfWidth;
	private int halfHeight;
	/**
	 * Tick counter that wraps from BSG_CYCLES_PERSECOND - 1 back to 0; it indexes BSG_Frame_Timer.
	 */
	private int BSG_CLOCK_TIMER = 0;
	/**
	 * One flag per tick of a second; the constructor marks BSG_FRAMES_PERSECOND of them, and tile,
	 * bolt, enemy and walk animations advance only on marked ticks.
	 */
	private boolean[] BSG_Frame_Timer;
	
	// STATUS BAR
	private Image optionsImage;
	/**
	 * Taken from the height of the options image, so the status bar follows that graphic's size.
	 */
	private int BSG_STATUSBAR_HEIGHT;
	
	
	// GRAPHICS
	private Image[] numbersBar;
	/**
	 * Indexed by the graphic byte of a map cell, then by animation frame; row lengths come from
	 * graphicsNumbers.
	 */
	private Image[][] tileGraphics;
	/**
	 * Row 0 holds the player sprites, nine per selectable character; rows 1 to 5 hold enemy types
	 * 0 to 4, looked up as type + 1.
	 */
	private Image[][] characterGraphics;
	/**
	 * Gradient image built once in loadGeneralGraphics; paintFrame clips it to the share of health
	 * left.
	 */
	private Image healthBar;
	
	// KEYS PRESSED INDICES
	/*
	0 = Up
	1 = Right
	2 = Down
	3 = Left
	4 = Fire (attack)
	6 = Swap character
	*/	
	
	// SETTINGS
	private int CameraWidthLimit;
	/**
	 * Largest camera centre allowed by setCameraLocation, set per level in loadLevel.
	 */
	private int CameraHeightLimit;
	/**
	 * X of the options button, chosen from the base class layout in setupStatusBar.
	 */
	private int OptionsButtonOffset;
	private int StatusBarOffset;
	/**
	 * Width of one digit image plus a one-pixel gap.
	 */
	private int NUMBER_WIDTH;
	/**
	 * Y of the top of the status bar.
	 */
	private int BSG_STATUSBAR_HEIGHT_OFFSET;
	/**
	 * Space left for the health bar after six score digits, a 5-pixel gap, the lives digit and the
	 * heart icon.
	 */
	private int GAME_STATUSBAR_HEALTHWIDTH;
	/**
	 * Full health for the chosen difficulty, from healthLevels; respawns refill to it and health
	 * pickups are capped at it.
	 */
	private int TOTAL_HEALTH;
	
	// DOBJ CONTAINER
	private BSG_Game_Item player;
	/**
	 * Slot 0 is the player; slot 1 is the head of a doubly linked enemy list, null when no enemies
	 * remain.
	 */
	private BSG_Game_Item[] characterList;
	private static int LEVEL_MAP_HEIGHT;
	private static int LEVEL_MAP_WIDTH;
	// Note: LEVEL_MAP_HEIGHT and LEVEL_MAP_WIDTH are actually received this way round.
	private static int BSG_DATA_PER_CELL = 5;
	
	
	// CONSTANTS	
	
	private static final int BSG_CYCLES_PERSECOND = 15;
	private static final int BSG_FRAMES_PERSECOND = 10;
	
	/**
	 * Milliseconds slept between ticks; 66 ms gives close to 15 ticks a second, the rate
	 * BSG_CYCLES_PERSECOND counts in, before the cost of the tick itself.
	 */
	private static final int BSG_THREAD_SLEEPER = 66;
	private static final int BSG_USER_SPEEDPERSECOND = 3840; // in FP
	
	private static final int BSG_STATUSBAR_COLOUR = 0x000000;
	private static final int BSG_LEVELTRANSITION_SLEEP = 1000; // milliseconds	
	/**
	 * One tile is 16 pixels and BSG_STANDARD_TILE_UNIT units, so 64 units make a pixel.
	 */
	private static final int BSG_STANDARD_TILE_PIXELS = 16;
	private static final int BSG_STANDARD_TILE_UNIT = BSG_STANDARD_TILE_PIXELS * 64; // Size of a tile in BSG units
	/**
	 * Hit box of the current character in position units; loadGame, nextLevel and the swap in
	 * gameRunExecution switch it between 2048 x 1856 (32 x 29 pixels) for character 0 and 1472 x
	 * 768 (23 x 12 pixels) for character 1.
	 */
	private static int BSG_CHARACTER_WIDTH = 2048;
	private static int BSG_CHARACTER_HEIGHT = 1856;
	/**
	 * In position units per tick, so 256 is 4 pixels a tick.
	 */
	private static final int BSG_GAME_SPEED_LIMIT = 256; // Max player speed
	/**
	 * Dividing a position by 64 gives pixels, since 1024 units span a 16-pixel tile.
	 */
	private static final int BSG_WIDTH_OF_PIX = 64;
	private static final int BSG_GRAPHICS_SETTING = 1;
	/**
	 * Each selectable character owns nine frames in characterGraphics[0], so that row holds 18.
	 */
	private static final int BSG_GAME_NUMBEROFCHARACTERTYPES = 2;
	
	/**
	 * Half the screen width in position units, width / 2 * 64: a 176-pixel screen gives 5632.
	 * getWidth is read when the field is initialised.
	 */
	private int BSG_BSGUNIT_HALFWIDTH = (this.getWidth() / 2 * BSG_STANDARD_TILE_PIXELS * 64) / BSG_STANDARD_TILE_PIXELS;
	private int BSG_BSGUNIT_HALFHEIGHT = (this.getHeight() / 2 * BSG_STANDARD_TILE_PIXELS * 64) / BSG_STANDARD_TILE_PIXELS;
	
	private int BSG_GRAVITY = 16;
	/**
	 * Speed lost each tick on each axis outside a charge; a held key adds 32, so the net gain is
	 * 16 a tick and the 256 limit is reached after 16 ticks.
	 */
	private int BSG_RESISTANCE = 16;
	
	/**
	 * Number of tile graphic slots; graphicsNumbers has one entry per slot.
	 */
	private static final int BSG_NUMGRAPHICS = 46;
	/**
	 * First dimension of both collision tables, so the type byte of a map cell must be 0 to 6 when
	 * the player touches it.
	 */
	private static final int BSG_NUMDATATYPES = 7;
	private static final int BSG_NUM_ADDITIONAL_ACTIONS = 4;
	
	// HERO GRAPHICS ID OFFSET FOR DRAWING
	private static final int DrawPlayerXOffset = 0;
	private static final int DrawPlayerYOffset = 0;
	
	// SCORE DATA STORAGES
	private static final int SCORE_DISPLAY_PLACES = 6;
	/**
	 * Score split into decimal digits, most significant first, by readyScoreForDisplay.
	 */
	private int[] scoreDisplay = new int[SCORE_DISPLAY_PLACES];
	
	// COLLISION DATA
	private static int NUMBER_OF_COLLISIONPOINTS = 0;
	/**
	 * Both counts are set by loadGameData from the game data text.
	 */
	private static int NUMBER_OF_ANIMATIONS = 0;
	/**
	 * generateFrameData matches the id byte of each entry against a cell's graphic byte to find
	 * its animation.
	 */
	private byte[] AnimationDefinitions; // Four bytes per animation
	/**
	 * Pairs of x, y offsets from the player's top-left corner in position units; each movement
	 * slice tests every point against the map.
	 */
	private int[] CollisionPoints;
	/**
	 * Indexed [cell type][collision point][n] to give {code, value} pairs, null where a type and
	 * point have none. It always refers to the table of the character in play; the other table
	 * waits in TileCollisionData2.
	 */
	private int[][][][] TileCollisionData; // Four dimensions, first tile, then collision point, then list of collision data
	
	/**
	 * Odd values are played levels reading map file Level(n / 2).map; even values are
	 * conversations using langTexts[n / 2]. After the conversation at level 12, run() reports
	 * GAME_ENDED.
	 */
	private byte LevelNumber;
	
	// GAME HEALTH DATA STORAGE
	private int[] healthLevels = {10, 8, 4};
	
	// TILE COLLISION DATA 2
	private int[][][][] TileCollisionData2;	
	
	// OVERRIDED DATA
	private int SelectedCharacter;
	/**
	 * 0 is normal play, 1 slides the player out to the left, 2 slides the new character back to
	 * changeOverModeTargetX/Y.
	 */
	private int changeOverMode;
	/**
	 * Position where the swap began, which mode 2 returns to.
	 */
	private int changeOverModeTargetX;
	private int changeOverModeTargetY;
	/**
	 * 0 faces right and 1 left; it selects the four-frame sprite block, bolt and charge direction
	 * and the side of the camera lead.
	 */
	private int characterDirection;
	/**
	 * True while a character-0 charge runs; input and normal resistance are suspended and contact
	 * with an enemy ahead damages the enemy instead of the player.
	 */
	private boolean chargeAttack;
	
	// THE BOLT DATA
	private Image[] bolt;
	/**
	 * Alternates 0 and 1 on marked ticks to pick the bolt image.
	 */
	private int boltFrame;
	/**
	 * Bolt top-left corner in position units.
	 */
	private int BoltX;
	private int BoltY;
	/**
	 * Ticks left before the bolt expires, starting from BoltTimerLimit.
	 */
	private int BoltTimer;
	/**
	 * True while the one bolt is in flight; no second bolt starts until it clears.
	 */
	private boolean boltAttack;
	private boolean keyBeingHeldForMovement = false;
	/**
	 * Units per tick, 8 pixels.
	 */
	private static final int boltMoveSpeed = 512;
	private int boltMoveSpeedUsage;
	/**
	 * Ticks needed to cross one screen width at bolt speed, plus one: a 176-pixel screen gives 176
	 * * 1024 / 16 / 512 + 1 = 23.
	 */
	private int BoltTimerLimit = this.getWidth() * BSG_STANDARD_TILE_UNIT / BSG_STANDARD_TILE_PIXELS / boltMoveSpeed + 1;
	/**
	 * The bolt's hit box is one tile square.
	 */
	private static final int boltWidth = BSG_STANDARD_TILE_UNIT;
	private static final int boltHeight = BSG_STANDARD_TILE_UNIT;
	
	// CONVERSATION DATA
	private boolean conversationMode;
	/**
	 * Size of each portrait cell in the portrait sheet, where cells sit side by side.
	 */
	private static final int PortraitWidth = 24;
	private static final int PortraitHeight = 64;
	/**
	 * Group index shown in the top half (slot 0) and bottom half (slot 1), -1 while that half is
	 * empty.
	 */
	private int[] ConversationGroup = new int[2];
	/**
	 * Half, 0 top or 1 bottom, whose group is being revealed.
	 */
	private int DisplayGroup;
	private Image[] Portraits;
	/**
	 * Built by prepareConversation as [group][line]; each group fits in one half of the screen.
	 */
	private String[][] conversation;
	/**
	 * Portrait index for each group.
	 */
	private byte[] groupSpeakers;
	private Font conversationFont;
	/**
	 * Index of the group being revealed, -1 before the first one.
	 */
	private int conversationPosition;
	/**
	 * Pixels left for text beside a portrait, set in loadPortraitGraphics and used for word
	 * wrapping.
	 */
	private int conversationWidth;
	/**
	 * Counted across all lines of the group; it equals getConversationLength when the group is
	 * fully shown.
	 */
	private int paintChars; // number of characters to show from start
	private boolean conversationEnded;
	
	// MULTIPLE MOVEMENT DATA STORER
	private static final int BSG_MOVE_SLICE = 4;
	
	// LEVEL INFO DATA
	
	private int levelWidthPix;
	private int levelHeightPix;
	
	// PLAYER AND LEVEL STATE
	private int playerInvulnerable;
	/**
	 * Countdown set to 31 when the level is completed; at 1 it reports LEVEL_ENDED, and play is
	 * frozen while it runs.
	 */
	private int LevelCleared;
	/**
	 * Same pattern for game over, reporting GAME_ENDED at 1.
	 */
	private int GameOver;
	/**
	 * Ticks the level banner stays up with play frozen; nextLevel sets 30.
	 */
	private int LevelStart;
	/**
	 * Level start point from the map file, where the player respawns after a death.
	 */
	private int StoredStartX;
	private int StoredStartY;
	
	// HEART
	private Image HeartIcon;
	
	// ATTACK COOLDOWN
	private int AttackCooldown;
	
	// STAR TO ANIMATE MONSTERS
	private Image StarImage;
	
	// A THIRD OF THE SCREEN WIDTH IN BSG UNITS
	private int ScreenWidthUnitThird;
	
	// CAMERA MOVING
	private int CameraMoving = 0;
	
	// MONSTER DAMAGES
	private int[] monsterDamages = new int[] {1, 2, 3, 4, 0};
	
	// MONSTER WIDTHS
	private static final int[] monsterWidth = new int[] {BSG_STANDARD_TILE_UNIT, BSG_STANDARD_TILE_UNIT * 2, BSG_STANDARD_TILE_UNIT * 3, BSG_STANDARD_TILE_UNIT * 2, BSG_STANDARD_TILE_UNIT * 2};
	
	// MONSTER HEIGHTS
	private static final int[] monsterHeight = new int[] {BSG_STANDARD_TILE_UNIT * 2, BSG_STANDARD_TILE_UNIT * 2, BSG_STANDARD_TILE_UNIT * 2, BSG_STANDARD_TILE_UNIT * 2, BSG_STANDARD_TILE_UNIT * 2};
	
	// MONSTER SCORES
	private static final int[] monsterScores = new int[] {250, 500, 1000, 10000};
	
	/**
	 * Six tone sounds from /sounds; gameRunExecution plays 0 on a score pickup, 1 on a death, 2 on
	 * a lives pickup, 3 on a health pickup and 5 on level completion.
	 */
	public Sound[] Sounds;
	
	// DIFFICULTY
	private byte difficulty;
	
	// SMALL HORSE
	private Image horseIcon;
	/**
	 * Ticks horseIcon stays up: nextLevel sets 225 for level 5, and it is cleared once the player
	 * passes 200/256 of the level width.
	 */
	private int showHorse;
	
	// GAME EVENTS
	
	private int playerDead = 0;
	/**
	 * Cheat toggle under which any hit that lowers an enemy's health also kills it.
	 */
	private boolean easyKillMode = false;
	
	/**
	 * showNotify sets 60; paintFrame draws the button steadily above 30 and on odd counts below
	 * that, so it blinks and then vanishes at 0.
	 */
	private int OptionsButtonShown; // in frames
	
    //Flags defining the sprite transformations. (Java ME) The values can come in play together for certain transformations eg. IMAGE_FLIP|IMAGE_ROTATE_90.
	public static final int IMAGE_MIRROR = 0x01;
    public static final int IMAGE_FLIP = 0x02;
    public static final int IMAGE_ROTATE_90 = 0x04;
    public static final int IMAGE_ROTATE_180 = 0x08;
    public static final int IMAGE_ROTATE_270 = 0x10;
    public static final int IMAGE_ROTATE_CLOCKWISE = 0;
    /**
     * IMAGE_ROTATE_CLOCKWISE is 0 and adds nothing when combined; adding the counter-clockwise
     * flag to a 90 or 270 rotation makes transformImage apply a further 180-degree turn.
     */
    public static final int IMAGE_ROTATE_COUNTER_CLOCKWISE = 0x20;
	
	/**
	 * Loads sounds, creates the player item, builds the frame timer and registers nine cheat
	 * words; level data and images are loaded later by other calls.
	 */
	public SharkTaleCanvas()
		{
		// SOUNDS
		try
			{
			// The resource holds six records, each a big-endian short length followed by that many
			// bytes of tone data. Any read error is swallowed and leaves the unread entries null.
			DataInputStream f = new DataInputStream(this.getClass().getResourceAsStream("/sounds"));
			Sounds = new Sound[6];
			for (int i = 0; i < Sounds.length; i++)
				{
				byte[] b = new byte[f.readShort()];
				for (int j = 0; j < b.length; j++)
					{
					b[j] = f.readByte();
					}
				Sounds[i] = new Sound(b, Sound.FORMAT_TONE);
				b = null;
				}
			f.close();
			f = null;
			}
		catch (Exception e)
			{
			}					
			
		// INITIALISE CHARACTER LIST
		characterList = new BSG_Game_Item[BSG_GAME_NUMBEROFCHARACTERTYPES];
				
		// CHARACTER 0 IS HERO
		// Player slots: 0 and 1 are the position, 2 and 3 the velocity, 4 health, 5 lives, 6
		// score, 7 the characterGraphics row, 8 the animation frame.
		characterList[0] = new BSG_Game_Item(new int[10]);	
		
		// The player is reachable both as characterList[0] and through this field; the two names
		// refer to one item.
		player = characterList[0];
		
		// Set game running and stuff
		userUnitSpeed = BSG_GAME_SPEED_LIMIT;
		
		// INITIALISE FRAME TIMER METHOD
		BSG_Frame_Timer = new boolean[BSG_CYCLES_PERSECOND];
		for (int i = 0; i < BSG_CYCLES_PERSECOND; i++)
			{
			BSG_Frame_Timer[i] = false;
			}
		for (int i = 0; i < BSG_FRAMES_PERSECOND; i++)
			{
			// Marks ticks i * 15 / 10, which are 0, 1, 3, 4, 6, 7, 9, 10, 12 and 13, leaving 2, 5,
			// 8, 11 and 14 unmarked, so animations step ten times in every fifteen ticks.
			BSG_Frame_Timer[i * BSG_CYCLES_PERSECOND / BSG_FRAMES_PERSECOND] = true;
			}				
			
		halfWidth = this.getWidth() / 2;
		halfHeight = this.getHeight() / 2;
		// A third of the screen width in position units, the largest lead the camera keeps ahead
		// of the player: 176 pixels give 58 * 64 = 3712.
		ScreenWidthUnitThird = this.getWidth() / 3 * BSG_STANDARD_TILE_PIXELS * 64 / BSG_STANDARD_TILE_PIXELS; 
									
		// While paused, keyPressed handles the getCheat values 0 to 8, one case for each of the
		// nine words registered here.
		addCheat("conficio");
		addCheat("immortalis");
		addCheat("circumsilio");
		addCheat("retroago");
		addCheat("integritas");
		addCheat("consanesco");
		addCheat("letum");
		addCheat("excessus");
		addCheat("dedoleo");								
									
		}
					
	/**
	 * Allocates the image and map arrays once the base class has its translations. The load
	 * methods fill image slots only while they are null, so later levels reuse images. The map
	 * buffer has room for 1100 cells of BSG_DATA_PER_CELL bytes, which bounds a level's width
	 * times height.
	 */
	public void completeBSCanvasSetup(Gauge g)
		{	
		// Done after translation loaded so set here ...
		// (Set the credits ...
		super.bsMenu.creditsString = super.langTexts[11];
		
		// LOAD THE PORTRAITS
		Portraits = new Image[4];
		
		// LOAD THE TILE GRAPHICS
		tileGraphics = new Image[BSG_NUMGRAPHICS][];
		for (int i = 0; i < tileGraphics.length; i++)
			{
			// Each tile slot gets as many frame images as graphicsNumbers lists for it: 4 for
			// animated slots and 1 for the rest.
			tileGraphics[i] = new Image[graphicsNumbers[i]];
			}		
		
		bolt = new Image[2];
	
		// LOAD THE NUMBER GRAPHICS
		numbersBar = new Image[10];
		
		// LOAD THE CHARACTER GRAPHICS
		characterGraphics = new Image[6][];
		// Rows 1 to 4 match what loadGeneralGraphics fills: five images for enemy type 0, then
		// eight walk frames plus a death frame for types 1 to 3, and eight frames for type 4 in
		// row 5.
		characterGraphics[0] = new Image[9 * BSG_GAME_NUMBEROFCHARACTERTYPES];
		characterGraphics[1] = new Image[5];
		characterGraphics[2] = new Image[9];
		characterGraphics[3] = new Image[9];
		characterGraphics[4] = new Image[9];
		characterGraphics[5] = new Image[8];
		
		// Do the backgrounds ...
		BackGrounds = new Image[3];	
		
		// LEVEL MAP STORAGE
		levelMap = new byte[1100 * BSG_DATA_PER_CELL];		
		}
										
	/**
	 * Parses the game-wide animation and collision tables from a text resource: four hex digits
	 * give the byte length of the body, which is read as one hex string and consumed two, four or
	 * six characters at a time. Only the read is inside the try, so an unreadable resource leaves
	 * str empty and the first substring call throws. loadLevel's cells and gameRunExecution's
	 * collisions use what this builds.
	 */
	public void loadGameData(String dataFile)
		{		
		String str = "";
		try
			{
			DataInputStream f = new DataInputStream(this.getClass().getResourceAsStream(dataFile));
			byte[] b = new byte[4];
			
			// Length of the data as four hex characters
			for (int j = 0; j < 4; j++)
				{
				b[j] = f.readByte();
				}
							
			// The four ASCII characters are read as hex, so "01A0" gives a 416-byte body.
			b = new byte[Integer.parseInt(new String(b), 16)];
			
			for (int j = 0; j < b.length; j++)
				{
				b[j] = f.readByte();
				}
			
			str = new String(b);
			
			b = null;
			
			f.close();
			}
		catch (Exception e)
			{
			}
			
		// strIndex walks the string; every field is fixed width, so the order of reads must match
		// the file exactly.
		int strIndex = 0;
			
		// ANIMATIONS
		NUMBER_OF_ANIMATIONS = Integer.parseInt(str.substring(strIndex, strIndex + 2), 16);
		AnimationDefinitions = new byte[NUMBER_OF_ANIMATIONS * 4]; // Id, Type, Current frame, Last frame
		strIndex += 2;
		
		// Each animation takes six hex characters, for id, type and last frame; the current frame
		// always starts at 0.
		for (int i = 0; i < NUMBER_OF_ANIMATIONS; i++)
			{
			AnimationDefinitions[i * 4] = (byte) (Integer.parseInt(str.substring(strIndex, strIndex + 2), 16));
			strIndex += 2;
			AnimationDefinitions[i * 4 + 1] = (byte)(Integer.parseInt(str.substring(strIndex, strIndex + 2), 16));
			strIndex += 2;
			AnimationDefinitions[i * 4 + 2] = 0;
			AnimationDefinitions[i * 4 + 3] = (byte)(Integer.parseInt(str.substring(strIndex, strIndex + 2), 16));
			strIndex += 2;
			}		
		
		// COLLISION DATA
		NUMBER_OF_COLLISIONPOINTS = Integer.parseInt(str.substring(strIndex, strIndex + 2), 16);
		// Two ints per collision point, x then y.
		CollisionPoints = new int[2 * NUMBER_OF_COLLISIONPOINTS];
		strIndex += 2;
		
		// X and Y offsets
		for (int i = 0; i < NUMBER_OF_COLLISIONPOINTS; i++)
			{
			// Six hex digits hold 0 to 16777215; subtracting 524288 shifts them so negative
			// offsets can be stored: "080400" (525312) becomes 1024, one tile.
			CollisionPoints[i * 2] = Integer.parseInt(str.substring(strIndex, strIndex + 6), 16) - 524288;
			strIndex += 6;
			CollisionPoints[i * 2 + 1] = Integer.parseInt(str.substring(strIndex, strIndex + 6), 16) - 524288;
			strIndex += 6;
			}
			
		// TILE COLLISION DEFINITIONS FROM ID
		int[][] TileCollisionDefinitions = new int[Integer.parseInt(str.substring(strIndex, strIndex + 2), 16)][2];
		strIndex += 2;
		
		for (int i = 0; i < TileCollisionDefinitions.length; i++)
			{
			// Subtracting 4 turns file codes 0 to 3 into the special codes -4 to -1 that
			// gameRunExecution handles as empty the cell, level complete, vertical stop and
			// horizontal stop. Codes of 4 and above become indexes into player.data, so file code
			// 10 adds the value to score slot 6.
			TileCollisionDefinitions[i][0] = Integer.parseInt(str.substring(strIndex, strIndex + 2), 16) - 4;
			strIndex += 2;
			TileCollisionDefinitions[i][1] = Integer.parseInt(str.substring(strIndex, strIndex + 6), 16) - 524288;
			strIndex += 6;
			}
		
		// ASSOCIATE TILES TO COLLISION DEFINITIONS
		TileCollisionData = new int[BSG_NUMDATATYPES][CollisionPoints.length][][];
		
		// Each association names a cell type, a collision point and a definition index, two hex
		// digits each, after a four-digit count; the table is filled as [cell type][point] lists
		// of definitions.
		int tileCollisionDefinitionsLength = Integer.parseInt(str.substring(strIndex, strIndex + 4), 16);
		strIndex += 4;
		
		for (int i = 0; i < tileCollisionDefinitionsLength; i++)
			{		
			int tileType = Integer.parseInt(str.substring(strIndex, strIndex + 2), 16);
			strIndex += 2;
			int pointIndex = Integer.parseInt(str.substring(strIndex, strIndex + 2), 16);
			strIndex += 2;
			int definitionIndex = Integer.parseInt(str.substring(strIndex, strIndex + 2), 16);
			strIndex += 2;
						
			// A list grows by one per association: a copy one entry longer is made and the new
			// definition goes last, so definitions keep file order, which is the order
			// gameRunExecution applies them in.
			if (TileCollisionData[tileType][pointIndex] != null)
				{
				int[][] newCollisionData = new int[TileCollisionData[tileType][pointIndex].length + 1][];
				for (int j = 0; j < TileCollisionData[tileType][pointIndex].length; j++)
					{
					newCollisionData[j] = TileCollisionData[tileType][pointIndex][j];
					}
						
				TileCollisionData[tileType][pointIndex] = newCollisionData;
				}
			else
				{
				TileCollisionData[tileType][pointIndex] = new int[1][];
				}
			
			// Definitions are stored by reference, so one pair can sit in many lists and in both
			// tables.
			TileCollisionData[tileType][pointIndex][TileCollisionData[tileType][pointIndex].length - 1] = TileCollisionDefinitions[definitionIndex];
			}
				
		// ASSOCIATE TILES TO COLLISION DEFINITIONS 2
		TileCollisionData2 = new int[BSG_NUMDATATYPES][CollisionPoints.length][][];
		
		// A second list of associations in the same format builds the table for the other
		// character; loadGame, nextLevel and the swap in gameRunExecution exchange the two
		// references so TileCollisionData belongs to the character in play.
		tileCollisionDefinitionsLength = Integer.parseInt(str.substring(strIndex, strIndex + 4), 16);
		strIndex += 4;
		
		for (int i = 0; i < tileCollisionDefinitionsLength; i++)
			{		
			int tileType = Integer.parseInt(str.substring(strIndex, strIndex + 2), 16);
			strIndex += 2;
			int pointIndex = Integer.parseInt(str.substring(strIndex, strIndex + 2), 16);
			strIndex += 2;
			int definitionIndex = Integer.parseInt(str.substring(strIndex, strIndex + 2), 16);
			strIndex += 2;
						
			if (TileCollisionData2[tileType][pointIndex] != null)
				{
				int[][] newCollisionData = new int[TileCollisionData2[tileType][pointIndex].length + 1][];
				for (int j = 0; j < TileCollisionData2[tileType][pointIndex].length; j++)
					{
					newCollisionData[j] = TileCollisionData2[tileType][pointIndex][j];
					}
						
				TileCollisionData2[tileType][pointIndex] = newCollisionData;
				}
			else
				{
				TileCollisionData2[tileType][pointIndex] = new int[1][];
				}
			
			TileCollisionData2[tileType][pointIndex][TileCollisionData2[tileType][pointIndex].length - 1] = TileCollisionDefinitions[definitionIndex];
			}		
		
		// NULL THE LOT
		for (int i = 0; i < TileCollisionDefinitions.length; i++)
			{
			TileCollisionDefinitions[i] = null;
			}
		TileCollisionDefinitions = null;
		
		str = null;
		}
		
	/**
	 * Places the options button at the left or right edge according to the base class layout; it
	 * reads optionsImage, so loadGeneralGraphics must run first, as it does in both callers. Any
	 * other layout value leaves the previous offset.
	 */
	public void setupStatusBar()
		{
		StatusBarOffset = 0;						
		
		if (super.KEY_OPTIONS == super.BSG_OPTIONS_LAYOUT_LEFT)
			{
			OptionsButtonOffset = 0;
			}
		else if (super.KEY_OPTIONS == super.BSG_OPTIONS_LAYOUT_RIGHT)
			{
			OptionsButtonOffset = this.getWidth() - optionsImage.getWidth();
			}				
		}
		
	/**
	 * Cuts four 24 x 64 portraits from one sheet that starts with an int length; slots already
	 * filled are kept. Errors are swallowed, leaving conversationWidth at its previous value.
	 */
	public void loadPortraitGraphics()
		{		
		try
			{
			DataInputStream f = new DataInputStream(this.getClass().getResourceAsStream("/PortraitSheet"));
			
			byte[] portraitSheet = new byte[f.readInt()];
			f.readFully(portraitSheet);
			
			for (int i = 0; i < Portraits.length; i++)
				{					
				if (Portraits[i] == null)
					{
					Portraits[i] = createPNG(chopOutImage(portraitSheet, PortraitWidth * i, 0, PortraitWidth, PortraitHeight));
					}
				}
			
			portraitSheet = null;	
			
			f.close();
			f = null;							
					
			System.gc();
			
			// Leaves 12 pixels of margins besides the portrait: a 176-pixel screen gives 176 - 24
			// - 12 = 140 pixels for text.
			conversationWidth = this.getWidth() - Portraits[0].getWidth() - 12;
			}
		catch (Exception e)
			{
			
			}	
		}					
		
	/**
	 * Loads the shared sprites and status bar images and moves the gauge from 5 to 49. Each
	 * resource starts with an int byte count followed by a packed image sheet; only null slots are
	 * cut again, though every stream is still read on each call. The status bar sizes are derived
	 * at the end, so drawing the status bar needs this method to have run. Errors are swallowed
	 * and leave later images unloaded.
	 */
	public void loadGeneralGraphics(Gauge g)
		{
		try
			{
			System.gc();
						
			// BOLTS		
			g.setValue(5);
						
			DataInputStream f = new DataInputStream(this.getClass().getResourceAsStream("/TileSet0"));
											
			byte[] tileSheet = new byte[f.readInt()];
			f.readFully(tileSheet);
			
			if (bolt[0] == null)
				{
				// The two bolt frames are the 16-pixel cells at x 96 and x 112 of tile sheet 0.
				bolt[0] = createPNG(chopOutImage(tileSheet, 96, 0, 16, 16));
				}
				
			if (bolt[1] == null)
				{
				bolt[1] = createPNG(chopOutImage(tileSheet, 112, 0, 16, 16));
				}
			
			tileSheet = null;	
			
			f.close();
			f = null;							
					
			System.gc();			
			
			// GAME AND PLAYER INFORMATION		
			
			g.setValue(10);			
						
			f = new DataInputStream(this.getClass().getResourceAsStream("/misc.bsi"));
			
			byte[] miscSheet = new byte[f.readInt()];
			f.readFully(miscSheet);
			
			// Layout of the misc sheet along one row: heart at x 0, the 54-pixel options button at
			// 14, ten 6 x 10 digits from 68 to 127, horseIcon at 134 and the star at 148.
			if (HeartIcon == null)
				{
				HeartIcon = createPNG(chopOutImage(miscSheet, 0, 0, 14, 14)); 
				}
				
			if (optionsImage == null)
				{
				optionsImage = createPNG(chopOutImage(miscSheet, 14, 0, 54, 14));
				}
			
			// NUMBERS
			for (int i = 0; i < numbersBar.length; i++)
				{	
				if (numbersBar[i] == null)
					{			
					numbersBar[i] = createPNG(chopOutImage(miscSheet, 68 + 6 * i, 0, 6, 10));
					}
				}
			
			if (StarImage == null)
				{
				StarImage = createPNG(chopOutImage(miscSheet, 148, 0, 14, 14));
				}
			
			if (horseIcon == null)
				{
				horseIcon = createPNG(chopOutImage(miscSheet, 134, 0, 14, 14));	
				}
					
			miscSheet = null;
			
			System.gc();
			
			g.setValue(15);
								
			f.close();
			f = null;										
				
			System.gc();
			
			// C0	
			
			System.gc();
												
			f = new DataInputStream(this.getClass().getResourceAsStream("/C0"));
				
			byte[] c0Sheet = new byte[f.readInt()];
			f.readFully(c0Sheet);
					
			// Character 0 walk frames: sheet cells 0 to 3 fill slots 0 to 3 and slots 4 to 7 are
			// mirrored copies, so paintFrame can pick direction * 4 + frame. Slot 8 is the frame
			// drawn while dead.
			for (int i = 0; i < 8; i++)
				{
				if (characterGraphics[0][i] == null)
					{
					if (i < 4)
						{
						characterGraphics[0][i] = createPNG(chopOutImage(c0Sheet, i * 32, 0, 32, 32));			
						}
					else
						{
						characterGraphics[0][i] = createPNG(transformImage(chopOutImage(c0Sheet, (i - 4) * 32, 0, 32, 32), new int[] {IMAGE_MIRROR}));
						}
					}
				}
				
			g.setValue(20);
					
			if (characterGraphics[0][8] == null)
				{
				characterGraphics[0][8] = createPNG(chopOutImage(c0Sheet, 128, 0, 32, 32));				
				}

			// Character 1 uses slots 9 to 17. Its 24 x 12 cells sit in two rows from x 160, frame
			// i at column i / 2 and row i % 2, so frames 0 to 3 come from (160,0), (160,12),
			// (184,0) and (184,12); slots 13 to 16 are mirrored copies.
			for (int i = 0; i < 8; i++)
				{
				if (characterGraphics[0][i + 9] == null)
					{
					if (i < 4)
						{
						characterGraphics[0][i + 9] = createPNG(chopOutImage(c0Sheet, 160 + (i / 2) * 24, (i % 2) * 12, 24, 12));			
						}
					else
						{
						characterGraphics[0][i + 9] = createPNG(transformImage(chopOutImage(c0Sheet, 160 + ((i - 4) / 2) * 24, (i % 2) * 12, 24, 12), new int[] {IMAGE_MIRROR}));
						}
					}
				}
				
			g.setValue(25);
				
			// Slot 17 is 9 + 8, character 1's dead frame, matching SelectedCharacter * 9 + 8 in
			// paintFrame.
			if (characterGraphics[0][17] == null)
				{
				characterGraphics[0][17] = createPNG(chopOutImage(c0Sheet, 208, 0, 24, 12));
				}			
				
			c0Sheet = null;	
			
			f.close();
			f = null;							
					
			System.gc();
			
			// C1
						
			f = new DataInputStream(this.getClass().getResourceAsStream("/C1"));
			
			byte[] c1Sheet = new byte[f.readInt()];
			f.readFully(c1Sheet);
						
			// Enemy type 0 sprites: four 16 x 32 walk frames plus frame 4, which paintFrame shows
			// while the enemy dies.
			for (int i = 0; i < 5; i++)
				{													
				if (characterGraphics[1][i] == null)
					{
					characterGraphics[1][i] = createPNG(chopOutImage(c1Sheet, i * 16, 0, 16, 32));
					}
				}
				
			c1Sheet = null;
			
			f.close();
			f = null;							
					
			System.gc();			
			
			// Frame widths and heights of sheets C2 to C4
			int[] frameWidths = new int[] {32, 48, 32};
			int[] frameHeights = new int[] {32, 32, 32};
			
			for (int i = 2; i < 5; i++)
				{
				// The gauge moves to 25, 30 and 35 for the three sheets.
				g.setValue(25 + (i - 2) * 5);
				
				f = new DataInputStream(this.getClass().getResourceAsStream("/C" + i));
				
				byte[] cSheet = new byte[f.readInt()];
				f.readFully(cSheet);
				
				// Slots 0 to 2 come from the sheet and slot 3 repeats slot 1, so the four-step
				// walk shows cells 0, 1, 2, 1; slots 4 to 7 are the mirrored set built the same
				// way, with slot 7 repeating slot 5.
				for (int k = 0; k < 8; k++)
					{
					if (k < 4)
						{
						if (k == 3)
							{
							if (characterGraphics[i][3] == null)
								{
								characterGraphics[i][3] = characterGraphics[i][1];
								}
							}
						else
							{
							if (characterGraphics[i][k] == null)
								{
								characterGraphics[i][k] = createPNG(chopOutImage(cSheet, k * frameWidths[i - 2], 0, frameWidths[i - 2], frameHeights[i - 2]));
								}
							}
						}
					else
						{
						if (k == 7)
							{
							if (characterGraphics[i][7] == null)
								{
								characterGraphics[i][7] = characterGraphics[i][5];
								}
							}
						else
							{
							if (characterGraphics[i][k] == null)
								{
								characterGraphics[i][k] = createPNG(transformImage(chopOutImage(cSheet, (k - 4) * frameWidths[i - 2], 0, frameWidths[i - 2], frameHeights[i - 2]), new int[] {IMAGE_MIRROR}));
								}
							}
						}
					}
				
				// Slot 8, the death frame, is the fourth sheet cell, unmirrored.
				if (characterGraphics[i][8] == null)
					{
					characterGraphics[i][8] = createPNG(chopOutImage(cSheet, 3 * frameWidths[i - 2], 0, frameWidths[i - 2], frameHeights[i - 2]));					
					}
				
				cSheet = null;
				
				f.close();
				f = null;							
						
				System.gc();
					
				}
			
			f = null;
				
			f = new DataInputStream(this.getClass().getResourceAsStream("/C5"));
			
			byte[] c5Sheet = new byte[f.readInt()];
			f.readFully(c5Sheet);
					
			g.setValue(43);
					
			// Enemy type 4 uses three cells with slot 3 repeating slot 1; slots 4 to 7 copy 0 to 3
			// unmirrored, so both facings show the same images.
			for (int i = 0; i < 3; i++)
				{
				if (characterGraphics[5][i] == null)
					{
					characterGraphics[5][i] = createPNG(chopOutImage(c5Sheet, i * 32, 0, 32, 32));			
					}
				}
				
			if (characterGraphics[5][3] == null)
				{
				characterGraphics[5][3] = characterGraphics[5][1];		
				}
				
			c5Sheet = null;	
			
			f.close();
			f = null;							
					
			System.gc();
			
			if (characterGraphics[5][4] == null)
				{
				for (int i = 0; i < 4; i++)
					{
					characterGraphics[5][4 + i] = characterGraphics[5][i];
					}
				}		
				
			
			System.gc();
			
			// Setup even more variables than usual
			
			BSG_STATUSBAR_HEIGHT = optionsImage.getHeight();
			BSG_STATUSBAR_HEIGHT_OFFSET = this.getHeight() - BSG_STATUSBAR_HEIGHT;
			
			NUMBER_WIDTH = numbersBar[0].getWidth() + 1;
			
			// With 6-pixel digits and a 14-pixel heart on a 176-pixel screen: 176 - (6 * 7 + 5 + 6
			// + 14) = 109 pixels for health.
			GAME_STATUSBAR_HEALTHWIDTH = this.getWidth() - (SCORE_DISPLAY_PLACES * NUMBER_WIDTH + 5 + numbersBar[0].getWidth() + HeartIcon.getWidth());
			
								
			g.setValue(45);		
			
			
			// Generate health bar
			if (healthBar == null)
				{
				// Each column of the bar gets one colour: across the first two thirds green rises
				// from 0 to 216 with red at 216, then red falls from 216 to 0 with green at 216.
				// The finished mutable image is copied into an immutable one.
				Image imHealth = Image.createImage(GAME_STATUSBAR_HEALTHWIDTH, BSG_STATUSBAR_HEIGHT - 2);
				Graphics gi = imHealth.getGraphics();
				
				for (int i = 0; i < imHealth.getWidth(); i++)
					{
					if (i < imHealth.getWidth() * 2 / 3)
						{
						gi.setColor(216, 216 * i / (imHealth.getWidth() * 2 / 3), 0);
						}
					else
						{
						gi.setColor(216 - 216 * (i - imHealth.getWidth() * 2 / 3) / (imHealth.getWidth() / 3), 216, 0);
						}
											
					gi.drawLine(i, 0, i, imHealth.getHeight());
					}
				healthBar = Image.createImage(imHealth);
				imHealth = null;
				gi = null;
				}
				
			System.gc();	
			
			g.setValue(49);
				
			}
		catch (Exception e)
			{
			
			}
		
		}							
		
	/**
	 * Restores a game written by saveGame. Difficulty and level number come first so loadLevel can
	 * rebuild the map and enemies from the level file; the saved fields then replace that fresh
	 * state in exactly the order saveGame wrote them. Read errors are swallowed, but full health
	 * and the score digits are still set afterwards.
	 */
	public void loadGame(byte[] data, Gauge g)
		{
		easyKillMode = false;
		
		// Load general graphics and default settings with apropriate loading bar indications
		loadGeneralGraphics(g);
		
		// Setup status bar options
		setupStatusBar();
			
		// Prethread to which we sleep
		PreThread = 1;
		
		// Load the game itself
		try
			{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dais = new DataInputStream(bais);
			
			// Reading order must stay identical to the writing order in saveGame.
			difficulty = dais.readByte();
			
			LevelNumber = dais.readByte();
			
			loadLevel(g);
			
			showHorse = dais.readShort();
			CameraMoving = dais.readShort();
			AttackCooldown = dais.readShort();
			playerInvulnerable = dais.readShort();
			BoltX = dais.readInt();
			BoltY = dais.readInt();
			BoltTimer = dais.readInt();
			
			int oldSelectedCharacter = SelectedCharacter;
			
			SelectedCharacter = dais.readByte();
			
			// The collision tables are exchanged only when the saved character differs from the
			// one in play, keeping TileCollisionData tied to the active character.
			if (SelectedCharacter != oldSelectedCharacter)
				{
				int[][][][] temp = TileCollisionData2;
				TileCollisionData2 = TileCollisionData;
				TileCollisionData = temp;
				temp = null;
				}
				
			if (SelectedCharacter == 0)
				{
				BSG_CHARACTER_HEIGHT = 1856;
				BSG_CHARACTER_WIDTH = 2048;
				}
			else
				{
				BSG_CHARACTER_HEIGHT = 768;
				BSG_CHARACTER_WIDTH = 1472;
				}
			
			changeOverMode = dais.readByte();
			changeOverModeTargetX = dais.readInt();
			changeOverModeTargetY = dais.readInt();
			characterDirection = dais.readByte();
			
			g.setValue(20);
			
			// Load in the player data items
			for (int i = 0; i < player.data.length; i++)
				{
				// Ten ints, the whole player array: position, velocity, health, lives, score,
				// sprite row and walk frame.
				player.data[i] = dais.readInt();
				}				
			
			g.setValue(25);
			
			// Clear the existing doubly linked list
			BSG_Game_Item tempItem = characterList[1];
			BSG_Game_Item temp;
			
			while (tempItem != null)
				{
				tempItem.data = null;
				tempItem.prev = null;
				temp = tempItem.next;
				tempItem.next = null;
				tempItem = temp;				
				} 
			
			characterList[1] = null;
			
			int enemyCount = dais.readByte();
			
			g.setValue(30);
			
			tempItem = characterList[1];
			
			for (int i = 0; i < enemyCount; i++)
				{
				if (tempItem == null)
					{
					// Saved enemies are rebuilt in saved order, 19 ints each.
					characterList[1] = new BSG_Game_Item(new int[19]);
					tempItem = characterList[1];
					}
				else
					{
					tempItem.next = new BSG_Game_Item(new int[19]);
					tempItem.next.prev = tempItem;
					tempItem = tempItem.next;
					}
					
				for (int j = 0; j < tempItem.data.length; j++)
					{
					tempItem.data[j] = dais.readInt();
					}
				}
			
			g.setValue(50);			
				
			int cellCount = dais.readShort();
						
			for (int i = 0; i < LEVEL_MAP_HEIGHT; i++)
				{
				for (int j = 0; j < LEVEL_MAP_WIDTH; j++)
					{
					// saveGame writes only cells whose type is 4 or more, so every such cell of
					// the fresh map is emptied first and only the saved ones come back; a cell
					// emptied during play therefore stays empty.
					if (levelMap[i * LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL + j * BSG_DATA_PER_CELL + 0] >= 4)
						{
						levelMap[i * LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL + j * BSG_DATA_PER_CELL + 1] = -1;
						levelMap[i * LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL + j * BSG_DATA_PER_CELL + 0] = 0;						
						}						
					}
				}
			
			for (int i = 0; i < cellCount; i++)
				{
				short y = dais.readShort();
				short x = dais.readShort();
				
				byte type = dais.readByte();
				
				short graphic = dais.readShort();
				
				// The graphic was saved as a short and goes back into a byte slot; the cell's
				// animation slot and pixel offsets stay as loadLevel set them.
				levelMap[y * LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL + x * BSG_DATA_PER_CELL + 1] = (byte) graphic;	
				levelMap[y * LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL + x * BSG_DATA_PER_CELL + 0] = (byte) type;				
				}
			
			g.setValue(90);			
			
			// Camera lead: CameraMoving runs from -3 to 3 (BSG_CYCLES_PERSECOND / 4 is 3), so at 3
			// the camera sits a full third of a screen ahead in the facing direction.
			int deltaCameraX = (CameraMoving * ScreenWidthUnitThird) / (BSG_CYCLES_PERSECOND / 4);
			
			if (characterDirection == 0)
				{
				setCameraLocation(player.data[0] + BSG_CHARACTER_WIDTH/2 + deltaCameraX, player.data[1] + BSG_CHARACTER_HEIGHT/2);
				}
			else
				{
				setCameraLocation(player.data[0] + BSG_CHARACTER_WIDTH/2 - deltaCameraX, player.data[1] + BSG_CHARACTER_HEIGHT/2);
				}			
			
			dais.close();			
			
			g.setValue(100);
			}
		catch (Exception e)
			{
			
			}	
			
			// Runs even when reading failed above.
			TOTAL_HEALTH = healthLevels[difficulty];
			
			readyScoreForDisplay();
			
			// BSCanvas shows the canvas once loadGame returns.
		}
		
	/**
	 * Advances the level number: a running conversation is released first, then either a played
	 * level (odd number) is loaded with character 1 and full health, or the next conversation
	 * (even number) is prepared. Finally the listener is told to show the canvas.
	 */
	public void nextLevel(Gauge g)
		{
		if (conversationMode)
			{
			conversationMode = false;
			
			groupSpeakers = null;
			conversationFont = null;
				
			for (int i = 0; i < conversation.length; i++)
				{
				for (int j = 0; j < conversation[i].length; j++)
					{
					conversation[i][j] = null;
					}
				conversation[i] = null;
				}
			conversation = null;			
				
			System.gc();
			}
		
		LevelNumber ++;
		
		// Prethread to which we sleep
		PreThread = 1;
		
		g.setValue(10);	
		
		// Odd numbers are gameplay levels, even numbers conversations
		if (LevelNumber % 2 == 1)
			{			
			// Start the level as character 1, swapping the collision data if needed
			if (SelectedCharacter == 0)
				{
				int[][][][] temp = TileCollisionData2;
				TileCollisionData2 = TileCollisionData;
				TileCollisionData = temp;
				temp = null;
				}
			SelectedCharacter = 1;
			BSG_CHARACTER_HEIGHT = 768;
			BSG_CHARACTER_WIDTH = 1472;
			
			if (LevelNumber == 5)
				{
				// Fifteen seconds of ticks, 225.
				showHorse = 15 * BSG_CYCLES_PERSECOND;
				}
			else
				{
				showHorse = 0;
				}
			
			loadLevel(g);
			
			readyScoreForDisplay();
			
			// Lives and score carry over; only health is refilled.
			player.data[4] = TOTAL_HEALTH;			
			
			changeOverMode = 0;
			chargeAttack = false;
			
			// Shows the level banner and freezes play for 30 ticks.
			LevelStart = BSG_CYCLES_PERSECOND * 2;
			}
		else
			{
			conversationMode = true;
			conversationEnded = false; 
			
			// Conversation
			loadPortraitGraphics();

			g.setValue(35);	

			// Conversation level n uses langTexts[n / 2] and its font, so levels 0 to 12 use texts
			// 0 to 6.
			prepareConversation(super.langTexts[LevelNumber / 2], getFont(super.langFonts[LevelNumber / 2]));
			
			g.setValue(75);	

			// Setting position 0 puts the first group in the top half straight away.
			paintChars = 0;
			conversationPosition = 0;
			ConversationGroup[DisplayGroup] = conversationPosition;			
			}
		
		g.setValue(100);
		
		commandListener.commandAction(super.DISPLAY_CANVAS, this);	
		}
		
	/**
	 * Serialises the game: difficulty, level, timers, bolt, character, swap state, direction, the
	 * ten player ints, a byte enemy count with 19 ints per enemy, then every map cell of type 4 or
	 * more as row, column, type and graphic. Returns null if writing fails.
	 */
	public byte[] saveGame(Gauge g)
		{
		try
			{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream doos = new DataOutputStream(baos);
			
			doos.writeByte(difficulty);
			
			doos.writeByte(LevelNumber);
			doos.writeShort(showHorse);
			doos.writeShort(CameraMoving);
			doos.writeShort(AttackCooldown);
			doos.writeShort(playerInvulnerable);
			doos.writeInt(BoltX);
			doos.writeInt(BoltY);
			doos.writeInt(BoltTimer);
			doos.writeByte(SelectedCharacter);
			doos.writeByte(changeOverMode);
			doos.writeInt(changeOverModeTargetX);
			doos.writeInt(changeOverModeTargetY);
			doos.writeByte(characterDirection);
			
			g.setValue(20);
			
			for (int i = 0; i < player.data.length; i++)
				{
				doos.writeInt(player.data[i]);
				}				
			
			g.setValue(25);
			
			// The list is walked twice, first to count, so the count can precede the records.
			int enemyCount = 0;
			
			BSG_Game_Item tempItem = characterList[1];
			while (tempItem != null)
				{
				enemyCount ++;
				tempItem = tempItem.next;
				}
			
			doos.writeByte(enemyCount);
			
			g.setValue(30);
			
			tempItem = characterList[1];
			
			while (tempItem != null)
				{
				for (int j = 0; j < tempItem.data.length; j++)
					{
					doos.writeInt(tempItem.data[j]);
					}
				
				tempItem = tempItem.next;					
				}
			
			g.setValue(50);			
				
			// Counted before writing for the same reason: loadGame reads the count first.
			int cellCount = 0;
						
			for (int i = 0; i < LEVEL_MAP_HEIGHT; i++)
				{
				for (int j = 0; j < LEVEL_MAP_WIDTH; j++)
					{
					if (levelMap[i * LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL + j * BSG_DATA_PER_CELL + 0] >= 4)
						{
						cellCount ++;
						}
					}
				}
				
			doos.writeShort(cellCount);
			
			for (int i = 0; i < LEVEL_MAP_HEIGHT; i++)
				{
				for (int j = 0; j < LEVEL_MAP_WIDTH; j++)
					{
					if (levelMap[i * LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL + j * BSG_DATA_PER_CELL + 0] >= 4)
						{
						doos.writeShort(i);
						doos.writeShort(j);					
						doos.writeByte(levelMap[i * LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL + j * BSG_DATA_PER_CELL + 0]);
						// The signed graphic byte is widened to a short, so an empty cell's -1 is
						// written as -1.
						doos.writeShort(levelMap[i * LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL + j * BSG_DATA_PER_CELL + 1]);
						}						
					}
				}
				
			g.setValue(90);
			
			doos.flush();			
			
			doos.close();
			
			g.setValue(100);
			
			return baos.toByteArray();
			}
		catch (Exception e)
			{
			return null;
			}
		}
		
	/**
	 * Starts a new game at level 0, the opening conversation: sets difficulty, health, three lives
	 * and zero score, prepares the conversation and tells the listener to show the canvas. The
	 * selected character and collision tables are left as they are; nextLevel picks character 1
	 * when play begins.
	 */
	public void startGame(int difficultyLevel, Gauge g)
		{
		easyKillMode = false;
		difficulty = (byte) difficultyLevel;
	
		LevelNumber = 0;
		
		// General loading of graphics
		loadGeneralGraphics(g);
		
		// Setup status bar options
		setupStatusBar();
				
		// GAME INITIALISATION		
		showHorse = 0;
		
		// PRETHREAD
		PreThread = 1;
			
		// PLAYER HERO
		player.data[4] = healthLevels[difficulty];
		player.data[5] = 3;
		player.data[6] = 0;
		playerInvulnerable = 0;
		playerDead = 0;
						
		AttackCooldown = 0;
		
		TOTAL_HEALTH = healthLevels[difficulty];
		
		// GAME ACTION
		changeOverMode = 0;
		chargeAttack = false;
		
		// GAUGE
		g.setValue(50);					
			
		// CONVERSATION MODE
		conversationMode = true;
		conversationEnded = false;
			
		// Conversation
		loadPortraitGraphics();
		
		// LevelNumber is 0 here, so this reads langTexts[0].
		prepareConversation(super.langTexts[LevelNumber / 2], getFont(super.langFonts[LevelNumber / 2]));
		
		g.setValue(70);	

		paintChars = 0;
		conversationPosition = 0;
		ConversationGroup[DisplayGroup] = conversationPosition;
			
		g.setValue(90);
					
		// Finish the loading process
		commandListener.commandAction(super.DISPLAY_CANVAS, this);
		}				
		
	/**
	 * Reads map file Level(n / 2).map for the current level number, so level 1 uses Level0 and
	 * level 3 Level1. The file holds tile set ids, background settings, the start point, the map
	 * size, five values per cell and the enemies; the listed tile sets are loaded afterwards.
	 * Errors are swallowed and leave whatever was read so far.
	 */
	public void loadLevel(Gauge g)
		{					
		LevelCleared = 0;
		GameOver = 0;
		LevelStart = 0;
		
		// The previous enemy list is unlinked before new enemies are read.
		if (characterList[1] != null)
			{
			BSG_Game_Item tempItem = characterList[1];
			
			while (tempItem != null)
				{
				tempItem.data = null;
				if (tempItem.prev != null)
					{
					tempItem.prev.next = null;
					}
				tempItem.prev = null;
				tempItem = tempItem.next;				
				} 
			characterList[1] = null;
			}	
				
		System.gc();
				
		try
			{			
			DataInputStream f = new DataInputStream(this.getClass().getResourceAsStream("/Level" + (LevelNumber / 2) + ".map")); 
			
			System.gc();			
			
			// Count and ids of the tile sets this level draws from, each loaded further down.
			byte tileSetCount = f.readByte();
			
			byte[] tileSets = new byte[tileSetCount];
			
			for (int i = 0; i < tileSetCount; i++)
				{
				tileSets[i] = f.readByte();
				}
			
			levelBackgroundType = f.readByte();
			levelBackgroundData = f.readInt();
			BGScreenWidthDiff = 0;
			BGScreenHeightDiff = 0;
						
			// The start point is stored in whole tiles; toFP turns it into position units, and a
			// copy is kept for respawning.
			player.data[0] = toFP(f.readInt());
			player.data[1] = toFP(f.readInt());			
			StoredStartX = player.data[0];
			StoredStartY = player.data[1];
			// An int that is read and discarded.
			f.readInt();			
			player.data[2] = 0;
			player.data[3] = 0;
						
			LEVEL_MAP_HEIGHT = f.readShort();			
			LEVEL_MAP_WIDTH = f.readShort();						
						
			levelWidthPix = LEVEL_MAP_WIDTH * BSG_STANDARD_TILE_PIXELS;
			levelHeightPix = LEVEL_MAP_HEIGHT * BSG_STANDARD_TILE_PIXELS;
			
			LevelHeight = LEVEL_MAP_HEIGHT * BSG_STANDARD_TILE_UNIT;
			LevelWidth = LEVEL_MAP_WIDTH * BSG_STANDARD_TILE_UNIT;
			
			// The camera centre may move right until half a screen from the level's right edge,
			// and down until one tile past the same rule for the bottom.
			CameraWidthLimit = (LEVEL_MAP_WIDTH * BSG_STANDARD_TILE_UNIT) - BSG_BSGUNIT_HALFWIDTH;
			CameraHeightLimit = (LEVEL_MAP_HEIGHT * BSG_STANDARD_TILE_UNIT) - BSG_BSGUNIT_HALFHEIGHT + BSG_STANDARD_TILE_UNIT;			
			
			for (int i = 0; i < LEVEL_MAP_HEIGHT; i++)
				{
				int rowStart = i * LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL;
				for (int j = 0; j < LEVEL_MAP_WIDTH; j++)
					{
					int cellStart = j * BSG_DATA_PER_CELL;
					// Cells are row-major, five bytes each: type, graphic, animation slot, x
					// offset and y offset.
					levelMap[rowStart + cellStart + 0] = f.readByte(); // Type
					levelMap[rowStart + cellStart + 1] = f.readByte(); // Data
					// generateFrameData hands out slots in the order cells are read.
					levelMap[rowStart + cellStart + 2] = generateFrameData(levelMap[rowStart + cellStart + 1]); // Frame - ID
					// File offsets are in position units; * 16 >> 10 turns them into pixels, so
					// 512 becomes 8. Stored in a byte, an offset must lie between -128 and 127
					// pixels.
					levelMap[rowStart + cellStart + 3] = (byte)(f.readInt() * BSG_STANDARD_TILE_PIXELS >> 10); // X offset in pixels
					levelMap[rowStart + cellStart + 4] = (byte)(f.readInt() * BSG_STANDARD_TILE_PIXELS >> 10); // Y offset in pixels
					}	
				}				
				
			g.setValue(10);	
				
			f.readByte(); // Unused
			f.readShort(); // Unused
			// Enemy count, read as one byte.
			int itemCount = f.readByte(); // Number of game items	
			BSG_Game_Item temp = null;
			
			for (int i = 0; i < itemCount; i++)
				{						
				if (temp == null)
					{
					// Create a new representation of the node
					characterList[1] = new BSG_Game_Item(new int[19]);																							
										
					// Set prev
					temp = characterList[1];
					}
				else
					{
					// Create a new representation of the node
					temp.next = new BSG_Game_Item(new int[19]);	
										
					// Set prev
					temp.next.prev = temp;
										
					// Temp for next loops
					temp = temp.next;
									
					}
					
				// Enemy record: 0-1 position, 2-3 velocity, 4-5 step, 6-7 upper limits, 8-9 lower
				// limits, 10 health, 11-12 movement mode per axis, 13 type. The rest is runtime
				// state: 14 hit freeze, 15 animation frame, 16 facing, 17 death countdown, 18 star
				// flash.
				temp.data[0] = f.readInt();
				temp.data[1] = f.readInt();
				temp.data[2] = f.readShort();
				temp.data[3] = f.readShort();
				temp.data[4] = f.readShort();
				temp.data[5] = f.readShort();
				temp.data[6] = f.readInt();
				temp.data[7] = f.readInt();
				temp.data[8] = f.readInt();
				temp.data[9] = f.readInt();
				temp.data[10] = f.readByte();
				temp.data[11] = f.readByte();
				temp.data[12] = f.readByte();
				temp.data[13] = f.readByte();
				temp.data[14] = 0;
				temp.data[15] = getRandom(4);
				if (temp.data[13] == 3) // Type 3 starts on frame 0
					{
					temp.data[15] = 0;
					}
				
				temp.data[16] = 0;
				temp.data[17] = 0;
				temp.data[18] = 0;
				}
				
			temp = null;		
			
			g.setValue(20);
				
			// Must follow the cell loop, since it freezes the slot list generateFrameData built
			// up.
			prepareFrameDisplayData();
			
			g.setValue(30);	
			
			// CONTINUED					
			f.close();
			f = null;
			
			System.gc();
	
	
			// Each tile set fills its slots once; a null check on one of its slots skips the
			// cutting when the images remain from an earlier level. A tile set resource can hold
			// several sheets in a row, each with its own int length.
			for (int index = 0; index < tileSets.length; index++)
				{
				// Tileset CHANGE
				
				int tileSet = tileSets[index];				
				f = new DataInputStream(this.getClass().getResourceAsStream("/TileSet" + tileSet));
											
				System.gc();
				
				// Tile set 0 fills slots 0 to 2 from consecutive 16-pixel cells: slot 0 has four
				// frames (cells 0 to 3), slot 1 takes cell 4 and slot 2 cell 5.
				if (tileSet == 0)
					{
					byte[] tileSheet = new byte[f.readInt()];
					f.readFully(tileSheet);
					
					if (tileGraphics[0][0] == null)
						{
						int tileNumber = 0;
						// Tileset 0
						for (int j = 0; j < 3; j++)
							{
							for (int i = 0; i < tileGraphics[j].length; i++)
								{
								tileGraphics[j][i] = createPNG(chopOutImage(tileSheet, tileNumber * BSG_STANDARD_TILE_PIXELS, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS));
								tileNumber ++;
								}
							}
						}
						
					tileSheet = null;									
					
					System.gc();										
					}
				else if (tileSet == 1)
					{
					byte[] tileSheet = new byte[f.readInt()];
					f.readFully(tileSheet);
					
					if (tileGraphics[3][0] == null)
						{
						// Tile set 1, first sheet: slots 3 and 4 are cell 0 plain and turned 90
						// degrees, 5 and 6 cell 1 plain and flipped, 7 cell 2, and 8 to 11 cell 3
						// in four rotations.
						tileGraphics[3][0] = createPNG(chopOutImage(tileSheet, 0, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS));
						tileGraphics[4][0] = createPNG(transformImage(chopOutImage(tileSheet, 0, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS), new int[] {IMAGE_ROTATE_90}));
						
						System.gc();
						
						tileGraphics[5][0] = createPNG(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS));
						tileGraphics[6][0] = createPNG(transformImage(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS), new int[] {IMAGE_FLIP}));
						
						System.gc();
						
						tileGraphics[7][0] = createPNG(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 2, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS));
						
						System.gc();
						
						tileGraphics[8][0] = createPNG(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 3, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS));
						
						System.gc();
						
						tileGraphics[9][0] = createPNG(transformImage(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 3, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS), new int[] {IMAGE_ROTATE_90}));
						
						System.gc();
						
						tileGraphics[10][0] = createPNG(transformImage(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 3, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS), new int[] {IMAGE_ROTATE_180}));
						
						System.gc();
						
						tileGraphics[11][0] = createPNG(transformImage(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 3, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS), new int[] {IMAGE_ROTATE_270}));
						
						System.gc();
						
						// Four animated tiles in four orientations
						for (int j = 0; j < 4; j++)
							{
							for (int i = 0; i < 4; i++)
								{
								// Slot 12 + j takes cells 4 to 7 as its four frames, turned by j
								// times 90 degrees.
								if (j == 0)
									{
									tileGraphics[12 + j][i] = createPNG(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 4 + BSG_STANDARD_TILE_PIXELS * i, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS));
									}
								else if (j == 1)
									{
									tileGraphics[12 + j][i] = createPNG(transformImage(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 4 + BSG_STANDARD_TILE_PIXELS * i, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS), new int[] {IMAGE_ROTATE_90}));
									}
								else if (j == 2)
									{
									tileGraphics[12 + j][i] = createPNG(transformImage(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 4 + BSG_STANDARD_TILE_PIXELS * i, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS), new int[] {IMAGE_ROTATE_180}));
									}
								else if (j == 3)
									{
									tileGraphics[12 + j][i] = createPNG(transformImage(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 4 + BSG_STANDARD_TILE_PIXELS * i, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS), new int[] {IMAGE_ROTATE_270}));
									}
									
								System.gc();
								}
							}
						
						// Single cells 9, 10 and 11 fill slots 17, 20 and 24.
						tileGraphics[17][0] = createPNG(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 9, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS));
						
						System.gc();
						
						tileGraphics[20][0] = createPNG(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 10, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS));
						
						System.gc();
						
						tileGraphics[24][0] = createPNG(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 11, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS));
						
						tileSheet = null;		
												
						System.gc();
						
						// Second sheet: two 32 x 16 images for slots 18 and 21; the third sheet
						// gives two 48 x 16 images for slots 19 and 22; the fourth becomes slot 23
						// whole.
						tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);
						
						tileGraphics[18][0] = createPNG(chopOutImage(tileSheet, 0, 0, BSG_STANDARD_TILE_PIXELS * 2, BSG_STANDARD_TILE_PIXELS));			
						tileGraphics[21][0] = createPNG(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 2, 0, BSG_STANDARD_TILE_PIXELS * 2, BSG_STANDARD_TILE_PIXELS));
						
						tileSheet = null;		
												
						System.gc();
						
						tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);
						
						tileGraphics[19][0] = createPNG(chopOutImage(tileSheet, 0, 0, BSG_STANDARD_TILE_PIXELS * 3, BSG_STANDARD_TILE_PIXELS));
						tileGraphics[22][0] = createPNG(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS * 3, 0, BSG_STANDARD_TILE_PIXELS * 3, BSG_STANDARD_TILE_PIXELS));
						
						tileSheet = null;		
												
						System.gc();
						
						tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);
						
						tileGraphics[23][0] = createPNG(tileSheet);								
						}
															
					tileSheet = null;									
					
					System.gc();								
					}
				else if (tileSet == 2)
					{
					// Tile set 2 reads its sheets only while not yet loaded; the stream is closed
					// below either way.
					if (tileGraphics[26][0] == null)
						{
						byte[] tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);						
	
						// Slot 26 and slots 33 to 36 come from five 16-pixel cells, then two 48 x
						// 48 images fill 29 and 30, 48 x 16 images fill 28, 31 and 32, and whole
						// sheets fill 25, 27, 38, 39 and 45.
						tileGraphics[26][0] = createPNG(chopOutImage(tileSheet, 0, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS));	
						
						for (int i = 0; i < 4; i++)
							{
							tileGraphics[33 + i][0] = createPNG(chopOutImage(tileSheet, BSG_STANDARD_TILE_PIXELS + BSG_STANDARD_TILE_PIXELS * i, 0, BSG_STANDARD_TILE_PIXELS, BSG_STANDARD_TILE_PIXELS));
							}
							
						tileSheet = null;						
						
						System.gc();
						
						tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);
										
						for (int i = 0; i < 2; i++)
							{
							tileGraphics[29 + i][0] = createPNG(chopOutImage(tileSheet, 48 * i, 0, 48, 48));	
							}
							
						tileSheet = null;						
						
						System.gc();
						
						tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);							

						tileGraphics[28][0] = createPNG(chopOutImage(tileSheet, 0, 0, 48, 16));					
						for (int i = 0; i < 2; i++)
							{
							tileGraphics[31 + i][0] = createPNG(chopOutImage(tileSheet, 48 + 48 * i, 0, 48, 16));
							}
							
						tileSheet = null;
						
						System.gc();
						
						// Shares the C5 character frames
						for (int k = 0; k < 4; k++)
							{
							// Slot 37 reuses the four enemy type 4 images, so it relies on
							// loadGeneralGraphics having filled characterGraphics[5].
							tileGraphics[37][k] = characterGraphics[5][k];
							}						
						
						tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);						
						
						tileGraphics[25][0] = createPNG(tileSheet);					
						tileSheet = null;		
												
						System.gc();		
						
						tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);						
						
						tileGraphics[27][0] = createPNG(tileSheet);					
						tileSheet = null;		
												
						System.gc();										
						
						tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);						
						
						tileGraphics[38][0] = createPNG(tileSheet);					
						tileSheet = null;		
												
						System.gc();										
						
						tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);						
						
						tileGraphics[39][0] = createPNG(tileSheet);					
						tileSheet = null;		
												
						System.gc();										
						
						tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);						
						
						tileGraphics[45][0] = createPNG(tileSheet);					
						tileSheet = null;		
												
						System.gc();										
						}
					}
				else if (tileSet == 3)
					{
					if (tileGraphics[40][0] == null)
						{						
						byte[] tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);											
												
						for (int i = 0; i < 2; i++)
							{
							// Tile set 3: two 47 x 80 images for slots 40 and 41, then whole
							// sheets for 42, 43 and 44.
							tileGraphics[40 + i][0] = createPNG(chopOutImage(tileSheet, 47 * i, 0, 47, 80));
							}
							
						tileSheet = null;						
						
						System.gc();
						
						tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);	
						
						tileGraphics[42][0] = createPNG(tileSheet);
						
						tileSheet = null;						
						
						System.gc();
						
						tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);	
						
						tileGraphics[43][0] = createPNG(tileSheet);
						
						tileSheet = null;						
						
						System.gc();
						
						tileSheet = new byte[f.readInt()];
						f.readFully(tileSheet);	
						
						tileGraphics[44][0] = createPNG(tileSheet);								
						
						tileSheet = null;						
						
						System.gc();
												
						}
					}
							
				f.close();
				f = null;
				
				System.gc();
				}
							
					
			tileSets = null;
			
			if (levelBackgroundType == 1)
				{
				// Each background image is loaded once and kept across levels.
				if (BackGrounds[levelBackgroundData] == null)
					{
					BackGrounds[levelBackgroundData] = Image.createImage("/bg" + levelBackgroundData + ".png");
					}
						
				}
				
			// Set camera location
			setCameraLocation(player.data[0] + BSG_CHARACTER_WIDTH/2, player.data[1] + BSG_CHARACTER_HEIGHT/2);
			}
		catch (Exception e)
			{
			
			}
										
		}
			
	/**
	 * Returns the animation slot for a cell whose graphic byte is id, or -1 when no animation uses
	 * that id. Type 0 animations are shared: every cell with that id gets the first slot made for
	 * it, so they move in step. Other types get a new slot per cell. Example: two cells of a
	 * type-0 id both get slot 0; two cells of a type-1 id then get slots 1 and 2. Slot indexes are
	 * bytes.
	 */
	private byte generateFrameData(int id)									
		{
		if (FrameDisplayDataStartup == null)
			{
			FrameDisplayDataStartup = new Vector();
			}
		
		for (byte i = 0; i < NUMBER_OF_ANIMATIONS; i++)
			{
			if (AnimationDefinitions[i * 4] == id)
				{
				if (AnimationDefinitions[i * 4 + 1] == 0) // Constant animation, shared by all tiles of this id
					{
					for (byte j = 0; j < FrameDisplayDataStartup.size(); j++)
						{
						if (((byte[])FrameDisplayDataStartup.elementAt(j))[0] == id)
							{
							return j;
							}
						}
					}
						
				// The definition's current-frame byte is copied too, so each new slot starts at
				// frame 0.
				FrameDisplayDataStartup.addElement(new byte[] {AnimationDefinitions[i * 4], AnimationDefinitions[i * 4 + 1], AnimationDefinitions[i * 4 + 2], AnimationDefinitions[i * 4 + 3]});
				
				return (byte)(FrameDisplayDataStartup.size() - 1);
				}
			}
				
		return -1;
		}
	
	/**
	 * Flattens the startup list into three bytes per slot, dropping the id, then releases the
	 * list.
	 */
	private void prepareFrameDisplayData()
		{
		if (FrameDisplayDataStartup != null)
			{
			NUM_FRAMES_DISPLAY_DATA = FrameDisplayDataStartup.size();
			FrameDisplayData = new byte[NUM_FRAMES_DISPLAY_DATA * 3]; // 0 = Animation type, 1 = Current Frame, 2 = Last available frame
			
			for (int i = 0; i < NUM_FRAMES_DISPLAY_DATA; i++)
				{
				byte[] data = (byte[]) FrameDisplayDataStartup.elementAt(i);
				FrameDisplayData[i * 3] = data[1];
				FrameDisplayData[i * 3 + 1] = data[2];
				FrameDisplayData[i * 3 + 2] = data[3];
				}
				
			
			}
		
		FrameDisplayDataStartup.removeAllElements();
		FrameDisplayDataStartup = null;
		System.gc();
		}
		
	/**
	 * True only in normal play; conversations, the death animation and the three banner countdowns
	 * all hide the options button.
	 */
	public boolean allowOptionsButton()
		{
		if (!conversationMode 
			&& playerDead <= 0
			&& LevelStart <= 0
			&& LevelCleared <= 0
			&& GameOver <= 0)
			{
			return true;
			}
		
		return false;		
		}
	
	/**
	 * In a conversation keys advance the text, while paused they go to cheat matching, and in play
	 * the mapped keys set flags in KeysPressed for the next tick to read.
	 */
	public void keyPressed(int keyCode)
		{
		super.keyPressed(keyCode);
		
		// Assume a key was pressed
		KeyPressed = true;
		
		if (this.conversationMode)
			{
			// Fire ends the whole conversation; run() sees conversationEnded and reports the end.
			if (this.getGameAction(keyCode) == this.FIRE)
				{
				// End
				conversationEnded = true;
				}
			else
				{
				// Other keys step through groups: with nothing shown yet group 0 appears, a press
				// on the last fully shown group ends the conversation, a press on another fully
				// shown group moves to the next, and a press mid-group reveals it fully. Each
				// conversation tick fills paintChars at once, so presses usually advance.
				if (conversationPosition == -1)
					{
					paintChars = 0;
					conversationPosition = 0;
					
					ConversationGroup[DisplayGroup] = conversationPosition;
					}
				else if (conversationPosition == conversation.length - 1
					&& paintChars == getConversationLength(conversationPosition))
					{
					conversationEnded = true;
					}
				else
					{
					if (paintChars == getConversationLength(conversationPosition))
						{
						paintChars = 0;
						conversationPosition ++;
						
						// Just check if we need to switch the display position
						if (groupSpeakers[ConversationGroup[DisplayGroup]] != groupSpeakers[conversationPosition])
							{
							DisplayGroup ++;
							if (DisplayGroup == 2)
								{
								DisplayGroup = 0;
								}
							}
						
						ConversationGroup[DisplayGroup] = conversationPosition;
						}
					else
						{
						paintChars = getConversationLength(conversationPosition);
						}
					}
				}		
			}
		else if (super.paused)
			{
			// Cheats while paused: 0 ends the level, 1 gives 45 seconds of invulnerability, 2 and
			// 3 move the player 16 tiles right or left at 3 tiles down, 4 sets nine lives, 5
			// refills health, 6 toggles easy kills, 7 sets lives to 0 and health to 1, 8 sets
			// level 9 before ending it.
			switch (getCheat(keyCode))
				{
				case 0:
					commandListener.commandAction(super.LEVEL_ENDED, this);
					return; // Skip level
				case 1:
					playerInvulnerable = 45 * BSG_CYCLES_PERSECOND;
				break; // Invulnerability
				case 2:
					player.data[0] += 16384;
					player.data[1] = 3072;
				break; // Forward
				case 3:	
					player.data[0] -= 16384;
					player.data[1] = 3072;
				break; // Backward
				case 4:
					player.data[5] = 9;
				break; // Extra lives
				case 5:	
					player.data[4] = TOTAL_HEALTH;
				break; // Full health
				case 6:
					if (easyKillMode)
						{
						easyKillMode = false;
						}
					else
						{
						easyKillMode = true;
						}
				break; // Easy kill mode
				case 7:
					player.data[5] = 0;
					player.data[4] = 1;
				break;// Very low life
				case 8:
					LevelNumber = 9;
					commandListener.commandAction(super.LEVEL_ENDED, this);							
					return; // Jump ahead to level 10
				default:
				break; // NA
				}
			}
		else
			{
			// Only flags are set; gameRunExecution applies them on its next tick. The keypad 0 key
			// sets the character swap flag.
			int keyCodeChecking = this.getGameAction(keyCode);
		
			if (keyCodeChecking == this.LEFT)
				{
				KeysPressed[3] = true;
				}
			else if (keyCodeChecking == this.RIGHT)
				{
				KeysPressed[1] = true;
				}
			else if (keyCodeChecking == this.UP)
				{
				KeysPressed[0] = true;
				}
			else if (keyCodeChecking == this.DOWN)
				{
				KeysPressed[2] = true;
				}
			else if (keyCodeChecking == this.FIRE)
				{
				KeysPressed[4] = true;
				}		
			else if (keyCode == KEY_NUM0)
				{
				KeysPressed[6] = true;
				}		
			}		
		}
		
	/**
	 * Clears the flag for the released key; keypad 4, 6, 2, 8 and 5 clear the same flags as the
	 * left, right, up, down and fire game actions.
	 */
	protected void keyReleased(int keyCode)
		{
		int keyCodeChecking = this.getGameAction(keyCode);

		if (keyCodeChecking == this.LEFT ||
			keyCode == KEY_NUM4)
			{
			KeysPressed[3] = false;
			}
		else if (keyCodeChecking == this.RIGHT ||
			keyCode == KEY_NUM6)
			{
			KeysPressed[1] = false;
			}
		else if (keyCodeChecking == this.UP ||
			keyCode == KEY_NUM2)
			{
			KeysPressed[0] = false;
			}
		else if (keyCodeChecking == this.DOWN ||
			keyCode == KEY_NUM8)
			{
			KeysPressed[2] = false;
			}
		else if (keyCodeChecking == this.FIRE ||
			keyCode == KEY_NUM5)
			{
			KeysPressed[4] = false;
			}		
		else if (keyCode == KEY_NUM0)
			{
			KeysPressed[6] = false;
			}
		}
	
	/**
	 * Draws one frame. In play the layers are background, tiles other than type 1, player, bolt,
	 * enemies, type 1 tiles on top, status bar, banners, horseIcon and the options button. In a
	 * conversation it draws two framed halves, each with a portrait and the text of its group.
	 */
	private void paintFrame(Graphics gNow)
		{		
		if (!conversationMode)
			{			
			if (levelBackgroundType == 0)
				{
				gNow.setColor(levelBackgroundData);
				gNow.fillRect(0, 0, this.getWidth(), this.getHeight());
				}
			else if (levelBackgroundType == 1)
				{
				gNow.drawImage(BackGrounds[levelBackgroundData], BackGroundX, BackGroundY, Graphics.LEFT | Graphics.TOP);				
				  
				// When an offset is negative the first copy leaves a gap at the right or bottom,
				// which up to three further copies fill.
				if (BackGroundX < 0)
					{
					gNow.drawImage(BackGrounds[levelBackgroundData], (BackGroundX + BackGrounds[levelBackgroundData].getWidth()), BackGroundY, Graphics.LEFT | Graphics.TOP);
					}
					
				if (BackGroundY < 0)
					{
					gNow.drawImage(BackGrounds[levelBackgroundData], (BackGroundX), (BackGroundY + BackGrounds[levelBackgroundData].getHeight()), Graphics.LEFT | Graphics.TOP);
					}
				
				if (BackGroundY < 0 && BackGroundX < 0)
					{
					gNow.drawImage(BackGrounds[levelBackgroundData], (BackGroundX + BackGrounds[levelBackgroundData].getWidth()), (BackGroundY + BackGrounds[levelBackgroundData].getHeight()), Graphics.LEFT | Graphics.TOP);
					}	
				} 		
			
			// Just convert to pixels first
			int cameraPixelX = (cameraX * BSG_STANDARD_TILE_PIXELS) >> 10;
			int cameraPixelY = (cameraY * BSG_STANDARD_TILE_PIXELS) >> 10;
			
			int playerTileX = player.data[0] / BSG_STANDARD_TILE_UNIT;
			int playerTileY = player.data[1] / BSG_STANDARD_TILE_UNIT;
						
			// GENERAL GRAPHICS
			int deltaFrameX = -cameraPixelX + halfWidth;
			int deltaFrameY = -cameraPixelY + halfHeight;
			// The scan reaches two columns left and three right of the view, so cells whose images
			// are wider than a tile or offset still appear when they start off screen. Example:
			// camera at pixel 200 with halfWidth 88 gives columns 5 to 20.
			int startColumn = (cameraPixelX - halfWidth) / BSG_STANDARD_TILE_PIXELS - 2;
			int startRow = (cameraPixelY - halfHeight) / BSG_STANDARD_TILE_PIXELS;
			
			if (startColumn < 0) {startColumn = 0;};
			if (startRow < 0) {startRow = 0;};
			
			int endColumn = (cameraPixelX + halfWidth) / BSG_STANDARD_TILE_PIXELS + 3;
			int endRow = (cameraPixelY + halfHeight) / BSG_STANDARD_TILE_PIXELS + 1;
			
			if (endRow > LEVEL_MAP_HEIGHT) {endRow = LEVEL_MAP_HEIGHT;}
			if (endColumn > LEVEL_MAP_WIDTH) {endColumn = LEVEL_MAP_WIDTH;}
			
			int rowStart;
			int cellStart;
			
			// Background tiles (everything except type 1)
			for (int i = startRow; i < endRow; i++)
				{
				rowStart = i * LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL;
				for (int j = startColumn; j < endColumn; j++)
					{
					cellStart = j * BSG_DATA_PER_CELL;
					
					// A graphic of -1 marks an empty cell; type 1 cells wait for the pass after
					// the sprites.
					if (levelMap[rowStart + cellStart + 1] != -1 && levelMap[rowStart + cellStart + 0] != 1)
						{
						// Cells without an animation slot show frame 0; others show their slot's
						// current frame.
						if (levelMap[rowStart + cellStart + 2] == -1)
							{
							gNow.drawImage(tileGraphics[levelMap[rowStart + cellStart + 1]][0], deltaFrameX + j * BSG_STANDARD_TILE_PIXELS + levelMap[rowStart + cellStart + 3], deltaFrameY + i * BSG_STANDARD_TILE_PIXELS + levelMap[rowStart + cellStart + 4], Graphics.TOP | Graphics.LEFT);									
							}
						else
							{
							gNow.drawImage(tileGraphics[levelMap[rowStart + cellStart + 1]][FrameDisplayData[levelMap[rowStart + cellStart + 2] * 3 + 1]], deltaFrameX + j * BSG_STANDARD_TILE_PIXELS + levelMap[rowStart + cellStart + 3], deltaFrameY + i * BSG_STANDARD_TILE_PIXELS + levelMap[rowStart + cellStart + 4], Graphics.TOP | Graphics.LEFT);	
							}
						}
					}
				}
				
			rowStart = 0;
			cellStart = 0;
						
			// While dead the player blinks, drawn on even countdown values; while invulnerable it
			// flickers the same way, hidden on odd values.
			if (playerDead > 0)
				{
				if (playerDead % 2 == 0)
					{
					gNow.drawImage(characterGraphics[player.data[7]][SelectedCharacter * 9 + 8], deltaFrameX + (DrawPlayerXOffset + player.data[0]) / BSG_WIDTH_OF_PIX, deltaFrameY + (DrawPlayerYOffset + player.data[1]) / BSG_WIDTH_OF_PIX, Graphics.TOP | Graphics.LEFT);
					}
				}
			else
				{
				if (playerInvulnerable % 2 == 0)
					{
					// Frame index: character block SelectedCharacter * 9, direction block * 4,
					// walk frame 0 to 3; character 1 facing left on frame 2 uses 9 + 4 + 2 = 15.
					gNow.drawImage(characterGraphics[player.data[7]][SelectedCharacter * 9 + characterDirection * 4 + player.data[8]], deltaFrameX + (DrawPlayerXOffset + player.data[0]) / BSG_WIDTH_OF_PIX, deltaFrameY + (DrawPlayerYOffset + player.data[1]) / BSG_WIDTH_OF_PIX, Graphics.TOP | Graphics.LEFT);	
					}
				}				
			
			if (boltAttack)
				{
				gNow.drawImage(bolt[boltFrame], deltaFrameX + BoltX / BSG_WIDTH_OF_PIX, deltaFrameY + BoltY / BSG_WIDTH_OF_PIX, Graphics.TOP | Graphics.LEFT);				
				}
			
			BSG_Game_Item tempEnemyList = characterList[1];	
			
			while (tempEnemyList != null)
				{				
				int X = deltaFrameX + (tempEnemyList.data[0] / BSG_WIDTH_OF_PIX);
				int Y = deltaFrameY + (tempEnemyList.data[1] / BSG_WIDTH_OF_PIX);
				
				// A dying enemy blinks with its death frame: slot 4 of row 1 for type 0 and slot 8
				// of its row for the other types.
				if (tempEnemyList.data[17] > 0)
					{
					if (tempEnemyList.data[17] % 2 == 0)
						{
						if (tempEnemyList.data[13] == 0)
							{
							gNow.drawImage(characterGraphics[1][4], X, Y, Graphics.TOP | Graphics.LEFT);						
							}
						else
							{
							gNow.drawImage(characterGraphics[tempEnemyList.data[13] + 1][8], X, Y, Graphics.TOP | Graphics.LEFT);						
							}								
						}
					}
				else
					{
					// Living enemies use facing * 4 + animation frame.
					gNow.drawImage(characterGraphics[tempEnemyList.data[13] + 1][tempEnemyList.data[16] * 4 + tempEnemyList.data[15]], X, Y, Graphics.TOP | Graphics.LEFT);
					}
				
				if (tempEnemyList.data[18] > 0)
					{
					if (tempEnemyList.data[18] % 2 == 0)
						{
						// Centres the star on the enemy box: a type 1 enemy is 32 pixels wide, so
						// a 14-pixel star sits 9 pixels in.
						gNow.drawImage(StarImage, X + (monsterWidth[tempEnemyList.data[13]] / BSG_WIDTH_OF_PIX - StarImage.getWidth()) / 2, Y + (monsterHeight[tempEnemyList.data[13]] / BSG_WIDTH_OF_PIX - StarImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
						}					
					}
				
				X = 0;
				Y = 0;						
								
				tempEnemyList = tempEnemyList.next;
				}
					
			tempEnemyList = null;
			
			// Foreground tiles (type 1)
			for (int i = startRow; i < endRow; i++)
				{
				rowStart = i * LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL;
				for (int j = startColumn; j < endColumn; j++)
					{
					cellStart = j * BSG_DATA_PER_CELL;
					
					if (levelMap[rowStart + cellStart + 1] != -1 && levelMap[rowStart + cellStart + 0] == 1)
						{
						if (levelMap[rowStart + cellStart + 2] == -1)
							{
							gNow.drawImage(tileGraphics[levelMap[rowStart + cellStart + 1]][0], deltaFrameX + j * BSG_STANDARD_TILE_PIXELS + levelMap[rowStart + cellStart + 3], deltaFrameY + i * BSG_STANDARD_TILE_PIXELS + levelMap[rowStart + cellStart + 4], Graphics.TOP | Graphics.LEFT);									
							}
						else
							{
							gNow.drawImage(tileGraphics[levelMap[rowStart + cellStart + 1]][FrameDisplayData[levelMap[rowStart + cellStart + 2] * 3 + 1]], deltaFrameX + j * BSG_STANDARD_TILE_PIXELS + levelMap[rowStart + cellStart + 3], deltaFrameY + i * BSG_STANDARD_TILE_PIXELS + levelMap[rowStart + cellStart + 4], Graphics.TOP | Graphics.LEFT);	
							}
						}
					}
				}												
					
			gNow.setColor(BSG_STATUSBAR_COLOUR);
			gNow.fillRect(0, this.getHeight() - BSG_STATUSBAR_HEIGHT, this.getWidth(), BSG_STATUSBAR_HEIGHT);													
									
			// HEALTH BAR
			gNow.setClip(StatusBarOffset + (SCORE_DISPLAY_PLACES * NUMBER_WIDTH + 5 + HeartIcon.getWidth() + numbersBar[0].getWidth()), BSG_STATUSBAR_HEIGHT_OFFSET + 1, (player.data[4] * healthBar.getWidth()) / TOTAL_HEALTH, BSG_STATUSBAR_HEIGHT - 2);				
			gNow.drawImage(healthBar, StatusBarOffset + (SCORE_DISPLAY_PLACES * NUMBER_WIDTH + 5 + HeartIcon.getWidth() + numbersBar[0].getWidth()), BSG_STATUSBAR_HEIGHT_OFFSET + 1, Graphics.LEFT | Graphics.TOP);
			gNow.setClip(0, 0, this.getWidth(), this.getHeight());
			
			for (int i = 0; i < SCORE_DISPLAY_PLACES; i++)
				{
				// Digits sit 7 pixels apart, one NUMBER_WIDTH for 6-pixel digits, so six digits
				// end at 42, where the heart is drawn.
				gNow.drawImage(numbersBar[scoreDisplay[i]], StatusBarOffset + (i * 7), this.getHeight() - BSG_STATUSBAR_HEIGHT + 1, Graphics.LEFT | Graphics.TOP);
				}
			
			gNow.drawImage(HeartIcon, StatusBarOffset + 42, this.getHeight() - BSG_STATUSBAR_HEIGHT, Graphics.LEFT | Graphics.TOP);
			
			// Lives show as one digit and are skipped below zero; pickups and the cheat keep them
			// at 9 or less.
			if (player.data[5] >= 0)
				{
				gNow.drawImage(numbersBar[player.data[5]], StatusBarOffset + 42 + HeartIcon.getWidth(), 1 + this.getHeight() - BSG_STATUSBAR_HEIGHT, Graphics.LEFT | Graphics.TOP);
				}
								
			// Draw detail strings ....
			if (LevelStart > 0)
				{
				// Texts 10, 8 and 9 are the level start, level cleared and game over banners, at
				// most one at a time; text 7 marks the pause on top.
				drawText(gNow, 10, 0xff0000, 0xffffff, halfWidth);	
				}
			else if (LevelCleared > 0)
				{
				drawText(gNow, 8, 0xff0000, 0xffffff, halfWidth);	
				}
			else if (GameOver > 0)
				{
				drawText(gNow, 9, 0xff0000, 0xffffff, halfWidth);	
				}	
				
			// If to be paused draw it ...
			if (super.paused)
				{
				drawText(gNow, 7, 0xff0000, 0xffffff, halfWidth);					
				}
							
			if (showHorse > 0)
				{
				gNow.drawImage(horseIcon, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			
			// Drawn steadily above 30 ticks, then only on odd values, as described at
			// OptionsButtonShown.
			if (OptionsButtonShown > BSG_CYCLES_PERSECOND * 2 || OptionsButtonShown % 2 == 1)
				{
				gNow.drawImage(optionsImage, OptionsButtonOffset, this.getHeight() - BSG_STATUSBAR_HEIGHT, Graphics.TOP | Graphics.LEFT);
				}
			}
		else
			{
			// Draw conversation dialog
			gNow.setColor(0xd4f2ff);
			gNow.fillRect(0, 0, this.getWidth(), this.getHeight());					
				
			gNow.setColor(0x000000); // Black	
				
			// Two black rounded panels with white insides divide the screen into top and bottom
			// halves.
			gNow.fillRoundRect(2, 2, this.getWidth() - 4, halfHeight - 4, 8, 8);
			gNow.fillRoundRect(2, halfHeight + 2, this.getWidth() - 4, halfHeight - 4, 8, 8);
		
			gNow.setColor(0xffffff); // White	
		
			gNow.fillRoundRect(3, 3, this.getWidth() - 7, halfHeight - 7, 8, 8);
			gNow.fillRoundRect(3, halfHeight + 3, this.getWidth() - 7, halfHeight - 7, 8, 8);
		
			// The top group's portrait sits at the left of the top half and the bottom group's at
			// the right of the bottom half.
			if (ConversationGroup[0] > -1)
				{
				gNow.drawImage(Portraits[groupSpeakers[ConversationGroup[0]]], 4, 4 + (halfHeight - 7 - 4 - Portraits[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				}
			
			if (ConversationGroup[1] > -1)
				{
				gNow.drawImage(Portraits[groupSpeakers[ConversationGroup[1]]], (this.getWidth() - 5 - PortraitWidth + 1), halfHeight + 4 + (halfHeight - 7 - 4 - Portraits[0].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				}
		
			gNow.setColor(0x000000); // Black
			
			gNow.setFont(conversationFont);
			
			if (conversationPosition != -1)
				{
				if (DisplayGroup == 0)
					{
					// Reveals paintChars characters across the group's lines: whole lines are
					// drawn and subtracted while the count exceeds a line's length, then the rest
					// is cut from the next line. Example: lines of 5 and 5 characters with
					// paintChars 7 draw the first line and "th" of "there".
					int lineNumber = 0;
					int paintCharsThisLine = paintChars;
					while (paintCharsThisLine > conversation[ConversationGroup[0]][lineNumber].length())
						{
						paintCharsThisLine -= conversation[ConversationGroup[0]][lineNumber].length();
						gNow.drawString(conversation[ConversationGroup[0]][lineNumber], PortraitWidth + 7, 3 + 4 + lineNumber * (conversationFont.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
						lineNumber ++;
						}					
					
					gNow.drawString(conversation[ConversationGroup[0]][lineNumber].substring(0, paintCharsThisLine), PortraitWidth + 7, 3 + 4 + lineNumber * (conversationFont.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
					}
				else
					{
					// The half not being revealed shows its group in full.
					if (ConversationGroup[0] != -1)
						{
						for (int i = 0; i < conversation[ConversationGroup[0]].length; i++)
							{
							gNow.drawString(conversation[ConversationGroup[0]][i], PortraitWidth + 7, 3 + 4 + (i * (conversationFont.getHeight() + 3)), Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					
				// Bottom-half text is drawn the same way starting at x 6, leaving the right side
				// for the portrait.
				if (DisplayGroup == 1)
					{					
					int lineNumber = 0;
					int paintCharsThisLine = paintChars;
					while (paintCharsThisLine > conversation[ConversationGroup[1]][lineNumber].length())
						{
						paintCharsThisLine -= conversation[ConversationGroup[1]][lineNumber].length();
						gNow.drawString(conversation[ConversationGroup[1]][lineNumber], PortraitWidth + 7 - PortraitWidth - 1, halfHeight + 3 + 4 + lineNumber * (conversationFont.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
						lineNumber ++;
						}
					
					gNow.drawString(conversation[ConversationGroup[1]][lineNumber].substring(0, paintCharsThisLine), PortraitWidth + 7 - PortraitWidth - 1, halfHeight + 3 + 4 + lineNumber * (conversationFont.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
					}
				else
					{
					if (ConversationGroup[1] != -1)
						{					
						for (int i = 0; i < conversation[ConversationGroup[1]].length; i++)
							{
							gNow.drawString(conversation[ConversationGroup[1]][i], PortraitWidth + 7 - PortraitWidth - 1, halfHeight + 3 + 4 + i * (conversationFont.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}				
			
			
			}	
		}
		
	/**
	 * Draws a word-wrapped langTexts message in a bordered rounded box centred horizontally, with
	 * center as the vertical middle. Text 10 gets the played level's ordinal appended: level 3
	 * shows 3 / 2 + 1 = 2.
	 */
	private void drawText(Graphics gNow, int text, int border, int inner, int center)
		{
		Font f = getFont(langFonts[text]);
		
		String[] msg;
		
		if (text == 10)
			{
			msg = wordWrap(langTexts[text] + (LevelNumber / 2 + 1), f, this.getWidth() - 20);
			}
		else
			{
			msg = wordWrap(langTexts[text], f, this.getWidth() - 20);
			}
            
        // The box is sized from the line count and the widest wrapped line.
        int textHeight = f.getHeight() * msg.length;
        
        int maxWidth = 0;
        
        for (int i = 0; i < msg.length; i++)
	        {
	        if (f.stringWidth(msg[i]) > maxWidth)
		        {
		        maxWidth = f.stringWidth(msg[i]);
		        }
	        }
               		
		gNow.setColor(border);
		gNow.fillRoundRect(halfWidth - (maxWidth / 2) - 2, center - (textHeight / 2) - 2, (maxWidth + 5), (textHeight + 2 * 3), 6, 6);
		gNow.setColor(inner);		
		gNow.fillRoundRect(halfWidth - (maxWidth / 2) - 1, center - (textHeight / 2) - 1, (maxWidth + 3), (textHeight + 4), 6, 6);
		gNow.setColor(border);
		gNow.setFont(f);
		// Write multiple lines here
		for (int i = 0; i < msg.length; i++)
			{
			gNow.drawString(msg[i], halfWidth + 1, center - (textHeight / 2) + (f.getHeight() * i) + 2, Graphics.HCENTER | Graphics.TOP);
			msg[i] = null;
			}				
			
		msg = null;
		}		
		
	/**
	 * Sets the camera centre and clamps it so the view stays in the level; lower limits are
	 * applied first, so in a level smaller than the screen the upper limits win. For an image
	 * background it also works out where the repeating image is drawn.
	 */
	private void setCameraLocation(int x, int y)
		{
		// The camera has to be between 0 and MAX
		// Set camera and if more (>/<) set back to limit
		
		cameraY = y;
		cameraX = x;
		
		// In FP
		if (cameraY - BSG_BSGUNIT_HALFHEIGHT < 0)
			{
			cameraY = BSG_BSGUNIT_HALFHEIGHT;
			}
		
		// In FP
		if (cameraX - BSG_BSGUNIT_HALFWIDTH < 0)
			{
			cameraX = BSG_BSGUNIT_HALFWIDTH;
			}
		
		// In FP
		if (cameraY > CameraHeightLimit)
			{
			cameraY = CameraHeightLimit;
			}
			
		// In FP
		if (cameraX > CameraWidthLimit)
			{
			cameraX = CameraWidthLimit;
			}		
		
		if (levelBackgroundType == 1)
			{
			// The view's top-left in pixels, taken modulo the image size and negated so the image
			// starts at or left of the screen edge: a left edge at pixel 300 over a 256-pixel
			// image gives -44.
			int bgCameraX = ((cameraX - BSG_BSGUNIT_HALFWIDTH) * BSG_STANDARD_TILE_PIXELS / BSG_STANDARD_TILE_UNIT);
			int bgCameraY = ((cameraY - BSG_BSGUNIT_HALFHEIGHT) * BSG_STANDARD_TILE_PIXELS / BSG_STANDARD_TILE_UNIT);
					
			BackGroundX = bgCameraX % BackGrounds[levelBackgroundData].getWidth();
			BackGroundY = bgCameraY % BackGrounds[levelBackgroundData].getHeight();
			
			if (BackGroundX > 0)
				{
				BackGroundX = -BackGroundX;
				}
			
			if (BackGroundY > 0)
				{
				BackGroundY = -BackGroundY;
				}	
			
			// Slight kludge :-)
			BackGroundY += 2;
			// This shift happens after the offsets are computed, moving the camera up 128 units,
			// two pixels, and the background down two pixels.
			cameraY -= 2 * BSG_WIDTH_OF_PIX;
			}
		}
		
	/**
	 * Advances the game one tick: first the death countdown or respawn, then the attack cooldown
	 * and camera lead. In play, a running banner countdown freezes everything else; otherwise come
	 * input or the swap, velocity limits, the bolt, movement in four slices with tile and enemy
	 * collisions, enemy movement, the camera, animation frames and the death check. Level
	 * completion returns early and skips the rest.
	 */
	private void gameRunExecution()
		{		
		// Respawn at the stored start point once the death animation is over
		if (playerDead > 0)
			{
			// Respawning costs a life and puts the player back at the stored start with full
			// health.
			if (playerDead == 1)
				{
				player.data[5] --;
				player.data[0] = StoredStartX;
				player.data[1] = StoredStartY;
				player.data[4] = TOTAL_HEALTH;
				playerDead = 0;
				}
			else
				{
				playerDead --;
				}
			}
		else
			{			
			if (AttackCooldown > 0)
				{
				AttackCooldown --;	
				}
				
			// The camera lead grows one step a tick up to 3, but not during a swap.
			if (CameraMoving < BSG_CYCLES_PERSECOND / 4 && changeOverMode == 0)
				{
				CameraMoving ++;
				}
			
			if (this.conversationMode)
				{
				// Text is revealed in full on the next tick, so keyPressed mostly just advances
				// groups.
				if (paintChars > -1 && conversationPosition > -1 && paintChars < getConversationLength(conversationPosition))
					{
					paintChars = getConversationLength(conversationPosition);
					}
				}
			else
				{
				// Each banner freezes play while it counts down; LevelCleared and GameOver report
				// to the listener on reaching 1, 30 ticks after being set to 31.
				if (LevelStart > 0)
					{
					LevelStart --;
					}				
				else if (LevelCleared > 0)
					{
					LevelCleared --;
					if (LevelCleared == 1)
						{
						commandListener.commandAction(super.LEVEL_ENDED, this);							
						}
					}
				else if (GameOver > 0)
					{
					GameOver --;
					if (GameOver == 1)
						{
						commandListener.commandAction(super.GAME_ENDED, this);							
						}
					}
				else
					{				
					if (OptionsButtonShown > 0)
						{
						OptionsButtonShown --;
						}
						
					BSG_Game_Item tempEnemyList;
					BSG_Game_Item temp;					
					
					// Graphics Timing
					
					keyBeingHeldForMovement = false;
				
					BSG_CLOCK_TIMER ++;
					if (BSG_CLOCK_TIMER == BSG_CYCLES_PERSECOND)
						{
						BSG_CLOCK_TIMER = 0;
						}	
					
					// The swap key is used up whether or not the swap is allowed, so holding it
					// does not retry every tick.
					if (KeysPressed[6] && changeOverMode == 0)
						{
						if (playerAllowedToSwapCharacters())
							{
							changeOverMode = 1;
							changeOverModeTargetX = player.data[0];
							changeOverModeTargetY = player.data[1];
							playerInvulnerable = 0;
							}
						 
						KeysPressed[6] = false;
						}
					
					if (changeOverMode != 0)
						{
						if (changeOverMode == 1)
							{
							// xDiff is half the screen width in units and each step is a seventh
							// of it (BSG_CYCLES_PERSECOND / 2 is 7): on a 176-pixel screen 5632 /
							// 7 gives 804 units left and 402 down per tick. Once the player's
							// right edge passes the left edge of the view, the character, its size
							// and the collision tables switch.
							int xDiff = (this.getWidth() * BSG_STANDARD_TILE_UNIT / BSG_STANDARD_TILE_PIXELS) / 2;
							int move = xDiff / (BSG_CYCLES_PERSECOND / 2);
							
							player.data[0] -= move;
							player.data[1] += move / 2;
							
							if (player.data[0] + BSG_CHARACTER_WIDTH < cameraX - xDiff)
								{
								changeOverMode = 2;
								
								if (SelectedCharacter == 0)
									{
									SelectedCharacter = 1;
									BSG_CHARACTER_HEIGHT = 768;
									BSG_CHARACTER_WIDTH = 1472;																	
									}
								else
									{
									SelectedCharacter = 0;
									BSG_CHARACTER_HEIGHT = 1856;
									BSG_CHARACTER_WIDTH = 2048;	
									}								
									
								int[][][][] tempCollisionData = TileCollisionData2;
								TileCollisionData2 = TileCollisionData;
								TileCollisionData = tempCollisionData;
								tempCollisionData = null;									
								}
							}
						else if (changeOverMode == 2)
							{
							int xDiff = (this.getWidth() * BSG_STANDARD_TILE_UNIT / BSG_STANDARD_TILE_PIXELS) / 2;
							int move = xDiff / (BSG_CYCLES_PERSECOND / 2);
							
							// Mode 2 moves back by the same step until within one step of the
							// starting point, then snaps there and play resumes.
							if (Math.abs(changeOverModeTargetX - player.data[0]) <= move)
								{
								player.data[0] = changeOverModeTargetX;
								player.data[1] = changeOverModeTargetY;
								
								changeOverMode = 0;
								}
							else
								{
								player.data[0] += move;
								player.data[1] -= move / 2;
								}
							}
						}
					else
						{					
						// SPEED DECREMENT
						if (!chargeAttack)
							{
							int direction = this.characterDirection;
							
							// Each held direction adds 32 to velocity per tick, against the 16 of
							// resistance applied below.
							if (KeysPressed[3]) 
								{																						
								player.data[2] -= 32;
								keyBeingHeldForMovement = true;
								this.characterDirection = 1;
								}
							if (KeysPressed[1]) 
								{																							
								player.data[2] += 32;
								keyBeingHeldForMovement = true;
								this.characterDirection = 0;
								} 
							if (KeysPressed[0]) 
								{																					
								player.data[3] -= 32;
								keyBeingHeldForMovement = true;
								} 
							if (KeysPressed[2]) 
								{							
								player.data[3] += 32;
								keyBeingHeldForMovement = true;
								}					
							
							if (KeysPressed[4])
								{
								// Character 0 charges: velocity is set to just under one tile a
								// tick in the facing direction, with a 30-tick cooldown and walk
								// frame 1. The fire flag is used up even while the cooldown runs.
								if (SelectedCharacter == 0)
									{
									if (AttackCooldown == 0)
										{
										if (this.characterDirection == 0)
											{
											player.data[2] = 1023; // almost 1 
											}
										else
											{
											player.data[2] = -1023;						
											}
																						
										AttackCooldown = BSG_CYCLES_PERSECOND * 2;
										chargeAttack = true;
										
										// CHARGE ATTACK FRAME
										player.data[8] = 1;
										}
									
									KeysPressed[4] = false;
									}
								else
									{	
									// Character 1 fires a bolt from its front edge, half
									// overlapping it, with a 15-tick cooldown. The fire flag
									// clears only when no bolt is in flight, so a press during a
									// flight waits and is used up once the bolt ends, firing only
									// if the cooldown is over.
									if (!boltAttack)
										{
										if (AttackCooldown == 0)
											{									
											boltAttack = true;
											BoltTimer = BoltTimerLimit;
											
											BoltY = player.data[1];
											
											if (characterDirection == 0)
												{
												BoltX = player.data[0] + BSG_CHARACTER_WIDTH - (boltWidth / 2);
												boltMoveSpeedUsage = boltMoveSpeed;
												}
											else
												{
												BoltX = player.data[0] - boltWidth + (boltWidth / 2);
												boltMoveSpeedUsage = -boltMoveSpeed;
												}
											
											AttackCooldown = BSG_CYCLES_PERSECOND;
											}
										KeysPressed[4] = false;
										}
									}
								}
							
							// Turning round negates the lead, so the camera swings across over six
							// ticks, from -3 back to 3.
							if (direction != this.characterDirection)
								{
								CameraMoving = -CameraMoving;
								}							
							}
							
						if (!chargeAttack)
							{
							// Left and Right
							if (Math.abs(player.data[2]) < BSG_RESISTANCE)
								{
								player.data[2] = 0;
								}
							else if (player.data[2] < 0)
								{
								// Add resistance
								player.data[2] += BSG_RESISTANCE;
								}
							else if (player.data[2] > 0)
								{
								// Subtract resistance
								player.data[2] -= BSG_RESISTANCE;
								}
								
							// Up and Down
							if (Math.abs(player.data[3]) < BSG_RESISTANCE)
								{
								player.data[3] = 0;
								}
							else if (player.data[3] < 0)
								{
								// Add resistance
								player.data[3] += BSG_RESISTANCE;
								}
							else if (player.data[3] > 0)
								{
								// Subtract resistance
								player.data[3] -= BSG_RESISTANCE;
								}
								
							// The speed limit applies only outside a charge.
							if (player.data[2] > BSG_GAME_SPEED_LIMIT)
								{
								player.data[2] = BSG_GAME_SPEED_LIMIT;
								}
							else if (player.data[2] < -BSG_GAME_SPEED_LIMIT)
								{					
								player.data[2] = -BSG_GAME_SPEED_LIMIT;
								}
								
							if (player.data[3] > BSG_GAME_SPEED_LIMIT)
								{
								player.data[3] = BSG_GAME_SPEED_LIMIT;
								}
							else if (player.data[3] < -BSG_GAME_SPEED_LIMIT)
								{					
								player.data[3] = -BSG_GAME_SPEED_LIMIT;
								}
							}
						else	
							{
							// A charge loses 112 a tick and ends below 112: from 1023 nine steps
							// reach 15, and the tenth tick stops it.
							if (Math.abs(player.data[2]) < 112)
								{
								player.data[2] = 0;
								chargeAttack = false;
								}
							else if (player.data[2] < 0)
								{
								// Add resistance
								player.data[2] += 112;
								}
							else if (player.data[2] > 0)
								{
								// Subtract resistance
								player.data[2] -= 112;
								}
							
							if (Math.abs(player.data[3]) < 112)
								{
								player.data[3] = 0;
								}
							else if (player.data[3] < 0)
								{
								// Add resistance
								player.data[3] += 112;
								}
							else if (player.data[3] > 0)
								{
								// Subtract resistance
								player.data[3] -= 112;
								}								
							}
							
						// Keeps the player inside the level before moving.
						if (player.data[1] < 0)
							{
							player.data[1] = 0;
							}
							
						else if (player.data[1] > LevelHeight - BSG_CHARACTER_HEIGHT)
							{
							player.data[1] = LevelHeight - BSG_CHARACTER_HEIGHT;
							}
							
						if (player.data[0] < 0)
							{
							player.data[0] = 0;
							}
							
						else if (player.data[0] > LevelWidth - BSG_CHARACTER_WIDTH)
							{
							player.data[0] = LevelWidth - BSG_CHARACTER_WIDTH;
							}				
								
						int proposedMovementX;
						int proposedMovementY;
						
						// MOVEMENT ALGORITHM
						int xTile; // Tile Arrays point here
							
						int yTile;
							
						boolean Tile; // Collision tile?
							
						// Do the bolt movement first ...
						if (boltAttack)
							{
							// The bolt stops on a type 2 cell, outside the map, or when its timer
							// reaches 0.
							BoltX += boltMoveSpeedUsage;
							
							xTile = BoltX / BSG_STANDARD_TILE_UNIT;
							yTile = BoltY / BSG_STANDARD_TILE_UNIT;
								
							if (yTile >  -1 && yTile < LEVEL_MAP_HEIGHT && xTile > -1 && xTile < LEVEL_MAP_WIDTH)
								{
								Tile = (levelMap[yTile * (LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL) + xTile * BSG_DATA_PER_CELL + 0] == 2);
								
								if (Tile)
									{
									boltAttack = false;
									}
								}
							else
								{
								boltAttack = false;
								}
								
							BoltTimer --;
								
							if (BoltTimer == 0)
								{
								boltAttack = false;
								}
							}
							
						if (playerInvulnerable > 0)
							{
							playerInvulnerable --;
							}						
							
						int baseX = player.data[0];
						int baseY = player.data[1];
							
						int baseSliceX = 0; // Update pos clicker
							
						int baseSliceY = 0;
							
						if (showHorse > 0)
							{
							// horseIcon goes once the player is past 200/256 of the level: in a
							// 40-tile level, past x 32000.
							if (player.data[0] > (LevelWidth * 200) >> 8)
								{
								showHorse = 0;
								}								
							}
							
						// Moving in four slices tests every collision point at quarter steps: at a
						// velocity of 256 the player is tested at +64, +128, +192 and +256.
						for (int slice = 0; slice < BSG_MOVE_SLICE; slice++)
							{
							// Each slice's position is measured from baseX, baseY. After a snap, the
							// base becomes the snapped position and baseSliceX, baseSliceY restart
							// the fraction count.
							player.data[0] = baseX + player.data[2] * (slice + 1 - baseSliceX) / BSG_MOVE_SLICE;
							// Example: after a bounce sets velocity 512 in slice 1, slice 2 places
							// the player 512 * (2 + 1 - 1) / 4 = 256 past the bounce point.
							player.data[1] = baseY + player.data[3] * (slice + 1 - baseSliceY) / BSG_MOVE_SLICE;
						
							for (int i = 0; i < NUMBER_OF_COLLISIONPOINTS; i++)
								{
								proposedMovementX = player.data[0] + CollisionPoints[i * 2];
								proposedMovementY = player.data[1] + CollisionPoints[i * 2 + 1];
								
								xTile = proposedMovementX / BSG_STANDARD_TILE_UNIT;
								yTile = proposedMovementY / BSG_STANDARD_TILE_UNIT;
								
								int[][] tilePointCol = null;
								
								// Ensure that we're not picking up any weird errors regarding levelmap boundaries
								if (yTile > -1 && yTile < LEVEL_MAP_HEIGHT && xTile > -1 && xTile < LEVEL_MAP_WIDTH)
									{
									// The cell's type picks the definitions for this collision
									// point; points outside the map have none.
									tilePointCol = TileCollisionData[levelMap[yTile * (LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL) + xTile * BSG_DATA_PER_CELL + 0]][i];								
									}																		
								
								// DETERMINE IF THIS COINCIDES WITH A COLLISION TILE	
								Tile = (tilePointCol != null);
								
								if (Tile)
									{
									// The whole list runs even after a -4 empties the cell,
									// because tilePointCol was fetched first. The same effects
									// repeat on every slice and tick while the point stays in the
									// cell, unless a -4 in the list empties it.
									for (int I = 0; I < tilePointCol.length; I++)
										{
										if (tilePointCol[I][0] == -4) // Remove this tile
											{
											levelMap[yTile * (LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL) + xTile * BSG_DATA_PER_CELL + 1] = -1;	
											levelMap[yTile * (LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL) + xTile * BSG_DATA_PER_CELL + 0] = 0;
											}	
										else if (tilePointCol[I][0] == -3) // Level complete
											{
											// Completion ends the tick at once.
											LevelCleared = BSG_CYCLES_PERSECOND * 2 + 1;
											playSound(Sounds[5]);
											
											return;
											}
										else if (tilePointCol[I][0] == -2) // Y collision (BSG_CHARACTER_HEIGHT)
											{
											// Value -1 sets the player's bottom on the tile's top,
											// so tile row 5 with height 768 gives y 4352;
											// otherwise the player's top goes against the tile's
											// bottom, 192 units higher for character 0.
											if (tilePointCol[I][1] == -1)
												{
												player.data[1] = yTile * BSG_STANDARD_TILE_UNIT - BSG_CHARACTER_HEIGHT;
												}
											else
												{
												player.data[1] = (yTile + 1) * BSG_STANDARD_TILE_UNIT;
												if (BSG_CHARACTER_HEIGHT == 1856)
													{
													player.data[1] -= 192;
													}												
												}
												
											// Cancel the charge attack
											chargeAttack = false;
												
											player.data[3] = 0;									
												
											baseY = player.data[1];
											baseSliceY = slice;
											}
										else if (tilePointCol[I][0] == -1) // X collision (BSG_CHARACTER_WIDTH)
											{
											// The horizontal rule matches: -1 puts the right edge
											// against the tile's left side, otherwise the left
											// edge against its right side.
											player.data[2] = 0;
											
											if (tilePointCol[I][1] == -1)
												{
												player.data[0] = xTile * BSG_STANDARD_TILE_UNIT - BSG_CHARACTER_WIDTH;
												}
											else
												{
												player.data[0] = (xTile + 1) * BSG_STANDARD_TILE_UNIT;
												}
												
											// Cancel the charge attack
											chargeAttack = false;
												
											baseX = player.data[0];
											baseSliceX = slice;
											}
										else	// General increase
											{
											// Other codes add the value to that player slot. Score
											// (slot 6) is reapplied times difficulty + 1, so 100
											// at difficulty 2 gives 300. Lives (slot 5) are capped
											// at 9. Health (slot 4) also gains half of
											// TOTAL_HEALTH, capped at TOTAL_HEALTH.
											player.data[tilePointCol[I][0]] += tilePointCol[I][1];
											
											if (tilePointCol[I][0] == 6)
												{
												player.data[6] -= tilePointCol[I][1];
												
												player.data[6] += tilePointCol[I][1] * (difficulty + 1);
												
												readyScoreForDisplay();
												
												playSound(Sounds[0]);
												}
											else if (tilePointCol[I][0] == 5)
												{
												playSound(Sounds[2]);
												
												if (player.data[5] > 9)
													{
													player.data[5] = 9;	
													}
												}
											else if (tilePointCol[I][0] == 4)
												{
												playSound(Sounds[3]);
												
												player.data[4] += TOTAL_HEALTH / 2;
												if (player.data[4] > TOTAL_HEALTH)
													{
													player.data[4] = TOTAL_HEALTH;	
													}
												}
											}
										}
									}	
									
								// Release
								tilePointCol = null;
								Tile = false;
								
								xTile = 0;
								yTile = 0;													
								}
								
							tempEnemyList = characterList[1];		
							
							while (tempEnemyList != null)
								{	
								int enemyType = tempEnemyList.data[13];
								
								// Only living enemies take part, and only while the player is not
								// invulnerable.
								if (tempEnemyList.data[17] == 0 && isIntersectingRect(player.data[0], player.data[1], BSG_CHARACTER_WIDTH, BSG_CHARACTER_HEIGHT, tempEnemyList.data[0], tempEnemyList.data[1], monsterWidth[enemyType], monsterHeight[enemyType]) && playerInvulnerable == 0)
									{
									// Boxes intersect, compare the horizontal centres
									int midX1 = tempEnemyList.data[0] + monsterWidth[enemyType] / 2;
									int midX2 = player.data[0] + BSG_CHARACTER_WIDTH / 2;
									
									// Touching type 4 ends the level
									if (enemyType == 4)
										{
										// Level complete!
										LevelCleared = BSG_CYCLES_PERSECOND * 2 + 1;
										playSound(Sounds[5]);
										return;
										}
									
									// ATTACK OR KILLED? 
									if (chargeAttack)
										{
										// A charge damages an enemy only when its centre lies
										// ahead of the player's in the facing direction: the enemy
										// loses 3 health, flashes the star and freezes for 7 ticks
										// each, and the player bounces back at 512. An enemy
										// behind pushes the player forward instead and hurts if
										// not frozen.
										if (this.characterDirection == 0)
											{
											if (midX1 > midX2)
												{
												// Enemy hit
												tempEnemyList.data[10] -= 3;
													
												tempEnemyList.data[18] = BSG_CYCLES_PERSECOND / 2;
																									
												if (tempEnemyList.data[10] <= 0 || easyKillMode)
													{
													tempEnemyList.data[17] = BSG_CYCLES_PERSECOND;
													
													// Score is monsterScores[type] * (difficulty + 1):
													// type 1 at difficulty 1 gives 1000. Type 4 never
													// gets here, since touching it returns above and
													// bolts skip it.
													player.data[6] += monsterScores[tempEnemyList.data[13]] * (difficulty + 1);
													readyScoreForDisplay();
													}
												
												// A frozen enemy neither moves nor hurts until
												// data[14] counts back to 0.
												tempEnemyList.data[14] = 7;
												
												// Get bounce effect
												player.data[2] = -512;
												
												baseX = player.data[0];
												baseSliceX = slice;
												}
											else
												{
												// Can be hurt and bash into them :-)
												player.data[2] = 512;
												
												baseX = player.data[0];
												baseSliceX = slice;
												
												if (tempEnemyList.data[14] == 0)
													{
													// Take damage and invulnerability
													player.data[4] -= monsterDamages[tempEnemyList.data[13]];
													
													playerInvulnerable = BSG_CYCLES_PERSECOND;
													}
												
												tempEnemyList.data[14] = 7;									
												}
											}
										else
											{
											if (midX1 < midX2)
												{
												// Enemy hit
												tempEnemyList.data[10] -= 3;
													
												tempEnemyList.data[18] = BSG_CYCLES_PERSECOND / 2;
													
												if (tempEnemyList.data[10] <= 0 || easyKillMode)
													{
													tempEnemyList.data[17] = BSG_CYCLES_PERSECOND;
													
													player.data[6] += monsterScores[tempEnemyList.data[13]] * (difficulty + 1);
													readyScoreForDisplay();
													}
													
												tempEnemyList.data[14] = 7;
												
												// Get bounce effect
												player.data[2] = 512;
												
												baseX = player.data[0];
												baseSliceX = slice;
												}
											else
												{
												// Can be hurt and bash into them :-)
												player.data[2] = -512;
												
												baseX = player.data[0];
												baseSliceX = slice;
												
												if (tempEnemyList.data[14] == 0)
													{
													// Take damage and invulnerability
													player.data[4] -= monsterDamages[tempEnemyList.data[13]];
													
													playerInvulnerable = BSG_CYCLES_PERSECOND;
													}
												
												tempEnemyList.data[14] = 7;									
												}
											}										
										
										// Cancel the charge attack
										chargeAttack = false;
										}
									else
										{	
										// Without a charge, touching an unfrozen enemy costs
										// monsterDamages[type] health and gives 15 ticks of
										// invulnerability; the player is knocked away from the
										// enemy's centre.
										if (tempEnemyList.data[14] == 0 && playerInvulnerable == 0)
											{
											// Take damage and invulnerability
											player.data[4] -= monsterDamages[tempEnemyList.data[13]];
											
											playerInvulnerable = BSG_CYCLES_PERSECOND;
											}
										
										tempEnemyList.data[14] = 7;
										
										if (midX1 > midX2)
											{
											player.data[2] = -512;
											}
										else
											{
											player.data[2] = 512;
											}
										
										baseX = player.data[0];
										baseSliceX = slice;
										}
									}							
								
								tempEnemyList = tempEnemyList.next;
								}	
							}							
							
						// END OF MOVEMENT ALGORITHM
							
						if (!monstersPaused)
							{
							// MOVE MONSTER LOGIC
							tempEnemyList = characterList[1];
							
							while (tempEnemyList != null)
								{
								// A dying enemy counts down 15 ticks and is unlinked at 1; its
								// data is nulled so the walk below notices the removal.
								if (tempEnemyList.data[17] > 0)
									{
									if (tempEnemyList.data[17] == 1)
										{
										if (tempEnemyList.prev == null)
											{
											characterList[1] = tempEnemyList.next;
											}
										else
											{
											tempEnemyList.prev.next = tempEnemyList.next;
											}
											
										if (tempEnemyList.next != null)
											{
											tempEnemyList.next.prev = tempEnemyList.prev;
											}
										
										tempEnemyList.data = null;									
										}
									else
										{
										tempEnemyList.data[17] --;
										}
									}
								else if (tempEnemyList.data[14] <= 0)
									{
									// Per axis i (0 x, 1 y) by mode: 0 moves by the step until
									// reaching the upper limit, then turns to 1; 1 moves back by
									// the step until the lower limit, then turns to 0; 2 and 3
									// move by the current velocity while speeding it up or slowing
									// it down by the step until it reaches the upper or lower
									// limit.
									for (int i = 0; i < 2; i++)
										{								
										switch (tempEnemyList.data[11 + i])
											{						
											case 0:
												tempEnemyList.data[0 + i] += tempEnemyList.data[2 + i];
												if (tempEnemyList.data[0 + i] >= tempEnemyList.data[6 + i])
													{
													tempEnemyList.data[11 + i] = 1;
													}
												else
													{
													tempEnemyList.data[2 + i] = tempEnemyList.data[4 + i];	
													}
											break;
											case 1:
												tempEnemyList.data[0 + i] += tempEnemyList.data[2 + i];
												if (tempEnemyList.data[0 + i] <= tempEnemyList.data[8 + i])
													{
													tempEnemyList.data[11 + i] = 0;
													}
												else
													{
													tempEnemyList.data[2 + i] = -tempEnemyList.data[4 + i];	
													}
											break;
											case 2:
												tempEnemyList.data[0 + i] += tempEnemyList.data[2 + i];
												if (tempEnemyList.data[2 + i] >= tempEnemyList.data[6 + i])
													{
													tempEnemyList.data[11 + i] = 3;
													}
												else
													{
													tempEnemyList.data[2 + i] += tempEnemyList.data[4 + i];	
													}
											break;
											case 3:
												tempEnemyList.data[0 + i] += tempEnemyList.data[2 + i];
												if (tempEnemyList.data[2 + i] <= tempEnemyList.data[8 + i])
													{
													tempEnemyList.data[11 + i] = 2;
													}
												else
													{
													tempEnemyList.data[2 + i] -= tempEnemyList.data[4 + i];	
													}
											break;								
											}
										}
											
									// Types other than 0 face by x velocity: 0 while moving right,
									// 1 otherwise.
									if (tempEnemyList.data[13] != 0)
										{
										if (tempEnemyList.data[2] > 0)
											{
											tempEnemyList.data[16] = 0;
											}
										else
											{
											tempEnemyList.data[16] = 1;
											}
										}									
									
									// A bolt removes one health and is used up; type 4 is immune.
									if (boltAttack && tempEnemyList.data[13] != 4 && isIntersectingRect(BoltX, BoltY, boltWidth, boltHeight, tempEnemyList.data[0], tempEnemyList.data[1], monsterWidth[tempEnemyList.data[13]], monsterHeight[tempEnemyList.data[13]]))
										{
										tempEnemyList.data[18] = BSG_CYCLES_PERSECOND / 2;
										
										boltAttack = false;																					
										tempEnemyList.data[10] --;
										
										if (tempEnemyList.data[10] <= 0 || easyKillMode)
											{
											// DEAD
											tempEnemyList.data[17] = BSG_CYCLES_PERSECOND;
											
											player.data[6] += monsterScores[tempEnemyList.data[13]] * (difficulty + 1);
											readyScoreForDisplay();
											}
										}						
										
									// Enemy walk frames cycle 0 to 3 on marked ticks.
									if (BSG_Frame_Timer[BSG_CLOCK_TIMER])		
										{
										tempEnemyList.data[15] ++;
										if (tempEnemyList.data[15] > 3)
											{
											tempEnemyList.data[15] = 0;
											}
										}
									}
								else
									{
									// A frozen enemy only counts down its freeze.
									tempEnemyList.data[14] --;	
									}
									
								// For a removed node, next is read before its links are cleared.
								if (tempEnemyList.data == null)
									{
									tempEnemyList.prev = null;							
									temp = tempEnemyList;
									
									tempEnemyList = tempEnemyList.next;
									temp.next = null;
									temp = null;
									}
								else
									{
									if (tempEnemyList.data[18] > 0)
										{
										tempEnemyList.data[18] --;
										}
									
									tempEnemyList = tempEnemyList.next;
									}
								}
								
							tempEnemyList = null;										
							}		
							
						// The camera follows one tile right of the player's left edge, plus the
						// lead in the facing direction.
						int deltaCameraX = (CameraMoving * ScreenWidthUnitThird) / (BSG_CYCLES_PERSECOND / 4);
							
						if (characterDirection == 0)
							{
							setCameraLocation(player.data[0] + (BSG_STANDARD_TILE_UNIT * 2 / 2) + deltaCameraX, player.data[1] + BSG_CHARACTER_HEIGHT / 2);
							}
						else
							{
							setCameraLocation(player.data[0] + (BSG_STANDARD_TILE_UNIT * 2 / 2) - deltaCameraX, player.data[1] + BSG_CHARACTER_HEIGHT / 2);
							}																						
							
						// Frame timer checks etc ...	
						if (BSG_Frame_Timer[BSG_CLOCK_TIMER])
							{															
							int animationType, lastFrame;									
							
							for (int i = 0; i < NUM_FRAMES_DISPLAY_DATA; i++)
								{
								animationType = FrameDisplayData[i * 3 + 0]; // Type
								lastFrame = FrameDisplayData[i * 3 + 2]; // Frames
								
								// Type 0 loops; type 1 plays once and then becomes type 2, which
								// stays on frame 0.
								if (animationType == 0) // Constant animation
									{
									FrameDisplayData[i * 3 + 1] ++;
									
									if (FrameDisplayData[i * 3 + 1] > lastFrame)
										{
										FrameDisplayData[i * 3 + 1] = 0;
										}
									}
								else if (animationType == 1) // One-time that dies at end
									{
									FrameDisplayData[i * 3 + 1] ++;
									
									if (FrameDisplayData[i * 3 + 1] > lastFrame)
										{
										FrameDisplayData[i * 3 + 1] = 0;
										FrameDisplayData[i * 3 + 0] = 2;
										}
									}
								}
								
							animationType = 0;
							lastFrame = 0;
							
							// The bolt image and the walk frame also advance only on marked ticks.
							if (boltFrame == 1)
								{
								boltFrame = 0;
								}
							else
								{
								boltFrame ++;																
								}
								
							// The walk frame moves only while a direction key is held.
							if (keyBeingHeldForMovement)
								{
								player.data[8] ++;
								if (player.data[8] > 3)
									{
									player.data[8] = 0;								
									}
								}														
							}
							
						// DEAD
						if (player.data[4] <= 0)
							{
							playerInvulnerable = 0;
								
							// Lose a life
							if (player.data[5] > 1) // Death allowed
								{
								// Set back to start of game
								playerDead = BSG_CYCLES_PERSECOND + 1;
								}
							else
								{
								// Game over
								player.data[5] --;
								GameOver = BSG_CYCLES_PERSECOND * 2 + 1;
								}									
							
							playSound(Sounds[1]);							
							}
						}					
					}
				}
			}
		}
	
	/**
	 * Runs when the canvas becomes visible: clears held keys, sets the options button counter to
	 * 60 and, unless paused, starts a worker thread or lets a still-running one carry on.
	 */
	public void showNotify()
		{
		clearKeyPressed();
		OptionsButtonShown = BSG_CYCLES_PERSECOND * 4;
		
		if (!super.paused)
			{
			if (!ThreadRunning)
				{
				if (EnvironmentThread == null)
					{
					ThreadRunning = true;
					EnvironmentThread = new Thread(this);
					EnvironmentThread.start();
					}
				else if (EnvironmentThread.isAlive())
					{
					ThreadRunning = true;
					}
				else
					{	
					ThreadRunning = true;
					EnvironmentThread = new Thread(this);
					EnvironmentThread.start();
					}
				}
			}		
		}
		
	/**
	 * run() stops after its current sleep once this flag is false.
	 */
	protected void hideNotify()
		{
		ThreadRunning = false;
		}
		
	private void clearKeyPressed()
		{
		KeyPressed = false;
		for (int i = 0; i < KeysPressed.length; i++)
			{
			KeysPressed[i] = false;
			}
		}		
		
	/**
	 * Painting goes through the same lock as the game tick.
	 */
	public void paint(Graphics g)
		{
		synchWithPaint(g);
		}
		
	/**
	 * Ticks (g is null, from run) and drawing (from paint) both pass through this synchronized
	 * method, so one cannot run while the other is in progress.
	 */
	private synchronized void synchWithPaint(Graphics g)
		{
		if (g == null)
			{
			gameRunExecution();
			}
		else
			{
			paintFrame(g);
			}
		}		
											
	/**
	 * Waits as PreThread says, then repeats tick, repaint and a 66 ms sleep while ThreadRunning.
	 * Once a conversation has ended the thread stops and reports GAME_ENDED after level 12,
	 * LEVEL_ENDED otherwise.
	 */
	public void run()
		{
		// Pause before the game loop starts
		if (PreThread == 0)	
			{
			while (!KeyPressed)
				{
				try
					{
					EnvironmentThread.sleep(100);
					}
				catch (Exception e)
					{
									
					}
				}
			}
		else if (PreThread == 1)
			{
			try
				{
				EnvironmentThread.sleep(BSG_LEVELTRANSITION_SLEEP);
				}
			catch (Exception e)
				{
									
				}
			}
		
		while (ThreadRunning)
			{
			if (this.conversationMode)
				{
				if (this.conversationEnded)
					{
					ThreadRunning = false;
					if (LevelNumber == 12) // Last level number in game
						{
						commandListener.commandAction(super.GAME_ENDED, this);							
						}
					else
						{
						commandListener.commandAction(super.LEVEL_ENDED, this);							
						}
						
					return;
					}
				}											
			
			// Update the canvas image
			synchWithPaint(null);
			this.repaint();
			
			try
				{
				EnvironmentThread.sleep(BSG_THREAD_SLEEPER);
				}
			catch (Exception e)
				{
							
				}
			}		
		}	
	
	/**
	 * Copies the player's score to the base class and splits it into six digits, most significant
	 * first: 12345 gives 0, 1, 2, 3, 4, 5. Larger scores show their last six digits.
	 */
	private void readyScoreForDisplay()
		{
		super.score = player.data[6];	
		
		int divisor = 10;													
		
		scoreDisplay[SCORE_DISPLAY_PLACES - 1] = score % 10;
		for (int i = SCORE_DISPLAY_PLACES - 2; i > -1; i--)
			{
			scoreDisplay[i] = score / divisor % 10;
			divisor *= 10;
			}		
		}
		
	// Fixed point maths with 10 fractional bits
	public static int toFP(int num)
		{
		// 1024 is 1.0, so toFP(3) is 3072.
		return num << 10;
		}

	public static int toInt(int numfp)
		{
		// Arithmetic shift, so negative values round down: toInt(-1) is -1.
		return numfp >> 10;
		}	
		
	/**
	 * Multiplies the magnitudes in 64 bits and restores the sign: mul(1536, 2048) is 3072, or 1.5
	 * times 2.
	 */
	public static int mul(int numfpa, int numfpb)
		{
		boolean numfpNegative = false;
		if (numfpa < 0 && numfpb > 0|| numfpa > 0 && numfpb < 0)
			{
			numfpNegative = true;
			}
		if (numfpa < 0)
			{
			numfpa = -numfpa;
			}
		if (numfpb < 0)
			{
			numfpb = -numfpb;
			}
		
		return numfpNegative ? (int) (-((long)numfpa * (long)numfpb) >> 10) : (int) ((long)numfpa * (long)numfpb >> 10);			
		}

	/**
	 * Shifts the dividend up 10 bits before dividing: div(1024, 2048) is 512, or 0.5.
	 */
	public static int div(int numfpa, int numfpb)
		{
		boolean numfpNegative = false;
		if (numfpa < 0 && numfpb > 0|| numfpa > 0 && numfpb < 0)
			{
			numfpNegative = true;
			}
		if (numfpa < 0)
			{
			numfpa = -numfpa;
			}
		if (numfpb < 0)
			{
			numfpb = -numfpb;
			}
			
		return numfpNegative ? -(int) (((long)numfpa<<10)/numfpb) : (int) (((long)numfpa<<10)/numfpb);
		}	
	
	/**
	 * Newton's method on fixed-point values, up to ten steps or until the guess stops changing,
	 * starting from (a + 1.0) / 2. sqrt(4096) goes 2560, 2099, 2048 and ends at 2048, so the root
	 * of 4.0 is 2.0.
	 */
	public static int sqrt(int a)
		{
		if (a == 0)
			{
			return 0;
			}			
		
		int k = 0;
		int j = (a + 1024) >> 1;
		int i = 0;
		
		while (i < 10 && k != j)
			{
			k = j;
			j = (j + div(a, j)) >> 1;
			i ++;
			}
			
		return j;			
		}
						
	/**
	 * Takes fixed-point radians; multiplying by 1024 * 180 / 3217 gives degrees times 1024, so
	 * 3217 maps to 180 degrees. The angle is folded into -90 to 90 degrees and divided by 90 to
	 * -1024..1024 before an odd polynomial is applied. sin(1608) comes out at 1023, about 1.0.
	 */
	public static int sin(int x)
		{
		// Normalise the angle
	    x = mul(x, div(1024*180, 3217)) % (1024*360);
	    if (x < 0)
	        {
	        x = 1024*360 + x;
	        }
	    if(x >= 1024*90 && x < 1024*270)
	    	{
	        x = (1024*180) - x;
	    	}
	    else if(x >= 1024*270 && x < 1024*360)
	    	{
	    	x = -(1024*360 - x);
	    	}
	    
	    int x2 = x/90;	 
	    int xSquared = mul(x2, x2);
	    
	    // Polynomial approximation. Its coefficients are scaled by 65536, so dividing by 64 returns to 1024.
		return mul(mul(mul(mul(-286, xSquared) + 5209, xSquared) - 42331, xSquared) + 102943, x2) / 64;		
		}

	/**
	 * Returns fixed-point radians with 1608 as the quarter turn: 1608 minus sqrt(1 - x) times a
	 * polynomial, negated for negative x. Inputs belong in -1024 to 1024.
	 */
	public static int asin(int x)
		{
		// Flip polarity to deal with negative numbers		
		boolean neg = x < 0;	
		
		x = neg ? -x : x;
		
		// The polynomial's coefficients are scaled by 65536, so dividing by 64 returns to 1024.
		return (neg) ? -(1608 - (mul(sqrt(1024 - x), mul(mul(mul(mul(566, x) - 2343, x) + 5548, x) - 14032, x) + 102943) / 64)) : 1608 - (mul(sqrt(1024 - x), mul(mul(mul(mul(566, x) - 2343, x) + 5548, x) - 14032, x) + 102943) / 64);
		}
		
	public static int cos(int x)
		{
		// cos(x) is sin(quarter turn - x), with 1608 as the quarter turn.
		return sin(1608-x);
		}

	public static int acos(int x)
		{
		return 1608-asin(x);
		}
		
	public static int tan(int x)
		{
		return div(sin(x), cos(x));
		}
		
	/**
	 * atan(x) is asin(x / sqrt(1 + x * x)).
	 */
	public static int atan(int x)
		{
		return asin(div(x, sqrt(1024 + mul(x, x))));
		}
	
	/**
	 * Edges are inclusive, so boxes that only touch count as intersecting.
	 */
	public static final boolean isIntersectingRect(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2)
		{
		if ((y2 + height2) >= y1 && y2 <= (y1 + height1) && (x2 + width2) >= x1 && x2 <= (x1 + width1))
			{
			return true;
			}
			
		return false;									
		}
		
	/**
	 * Splits text of the form <speaker>text<speaker>text into groups: each section is word-wrapped
	 * to conversationWidth and cut into groups that fit half the screen, each keeping its speaker.
	 * Text before the first tag is skipped, and a tag that is not a number throws. Both halves and
	 * the position reset to -1; callers set position 0 afterwards, and loadPortraitGraphics sets
	 * conversationWidth before each call.
	 */
	private void prepareConversation(String conversation, Font font)
		{
		DisplayGroup = 0;
		conversationPosition = -1;
		ConversationGroup[0] = -1;
		ConversationGroup[1] = -1;
		
		conversationFont = font;
		
		// Lines per half: halfHeight 104 with a 14-pixel font gives 104 / 18 = 5, so a 12-line
		// section becomes groups of 5, 5 and 2 lines for one speaker.
		int numLinesPerGroup = halfHeight / (font.getHeight() + 4);
		
		Vector list = new Vector();
		
		int index = conversation.indexOf("<", 0);
		
		while (index != -1)
			{
			String speakerTag = conversation.substring(index, conversation.indexOf(">", index) + 1);				
									
			// Ok we got it - carry on processing
			index = conversation.indexOf(">", index) + 1;
			
			// Perform the initial rounding off text section
			Object[] data = new Object[2];
			
			int speaker = Integer.parseInt(speakerTag.substring(1, speakerTag.length() - 1));									
			
			data[0] = new Integer(speaker);
									
			String section = null;									
		
			if (conversation.indexOf("<", index) == -1)
				{
				section = conversation.substring(index);
				}
			else
				{
				section = conversation.substring(index, conversation.indexOf("<", index));
				}
				
			String[] lines = wordWrap(section, font, conversationWidth);
			
			section = null;
		
			// Split the lines into groups that fit in one half of the screen
			Vector groupLines = new Vector();
				
			for (int i = 0; i < lines.length; i++)
				{
				if (groupLines.size() < numLinesPerGroup)
					{
					groupLines.addElement(lines[i]);
					}
				else
					{
					data[1] = groupLines;
										
					list.addElement(data);
				
					data = null;
					
					data = new Object[2];
					data[0] = new Integer(speaker);
				
					groupLines = new Vector();
					groupLines.addElement(lines[i]);
					}
													
				lines[i] = null;
				}

			lines = null;

			if (groupLines.size() > 0)
				{
				data[1] = groupLines;
															
				list.addElement(data);
		
				data = null;
				groupLines = null;
				}								
			
			index = conversation.indexOf("<", index);
			}
		
		conversation = null;
		
		this.conversation = new String[list.size()][];
		groupSpeakers = new byte[list.size()];
				
		for (int i = 0; i < list.size(); i++)
			{
			Object[] group = (Object[]) list.elementAt(i);
			
			groupSpeakers[i] = (byte) ((Integer) group[0]).intValue();
			
         	Vector groupLines = (Vector) group[1];
			
			this.conversation[i] = new String[groupLines.size()];
			for (int j = 0; j < groupLines.size(); j++)
				{
                this.conversation[i][j] = (String) groupLines.elementAt(j);
				}
            
            groupLines.removeAllElements();
            groupLines = null;
            
            group[0] = null;
            group[1] = null;
			}
			
		list.removeAllElements();
		list = null;
		
		System.gc();                      
		}
		
	/**
	 * Total characters in a group, or 0 past the last one; keyPressed compares paintChars against
	 * it to tell whether a group is fully shown.
	 */
	private int getConversationLength(int position)
		{
		if (position >= conversation.length)
			{
			return 0;
			}
		
		int count = 0;
		for (int i = 0; i < conversation[position].length; i++)
			{
			count += conversation[position][i].length();
			}
			
		return count;		
		}
		
	/**
	 * Swapping to character 0 makes the player taller. The swap is refused if any of five points
	 * along the row where character 0's feet would be lies on a type 2 tile or outside the level.
	 */
	private boolean playerAllowedToSwapCharacters()
		{
		if (SelectedCharacter == 0)
			{
			return true;
			}
		else
			{
			// Check the row at the bottom of the taller character 0 (height 1856) for blocking tiles
			
			int x = player.data[0];
			// Feet row of the taller character: 1856 - 64 units below the top, one pixel above its
			// bottom.
			int y = player.data[1] + (1856-64);
			int cell;
			
			// Points at x, x + 512 and so on to x + 2048 span character 0's full 2048-unit width;
			// >> 10 turns units into tile indexes.
			for (int i = 0; i < 5; i++)
				{
				cell = (y >> 10) * (LEVEL_MAP_WIDTH * BSG_DATA_PER_CELL) + (x >> 10) *  BSG_DATA_PER_CELL + 0;
				
				if ((x >> 10) >= LEVEL_MAP_WIDTH || (y >> 10) >= LEVEL_MAP_HEIGHT || levelMap[cell] == 2)
					{
					return false;
					}
					
				x += 512;
				}	
			
			return true;			
			}
		}
		
              /**
               * Cuts a rectangle out of a packed sheet into a new sheet of the same format: the
               * header, whose length is read from bytes 0-1 and includes the palette, is copied,
               * bytes 2 to 5 get the new big-endian width and height, and pixels are copied one
               * byte each, row by row. Example: chopping (96, 0, 16, 16) copies bytes 96 to 111 of
               * each of the first 16 source rows.
               */
              public static byte[] chopOutImage(byte[] original, int x, int y, int width, int height)
              {
    // assumes original image maxes out at 255 and won't beat a short
              int headerLength = ((original[0] & 0xFF) << 8) | ((original[1] & 0xFF) + 2);

              byte[] tileSheet = new byte[headerLength + width * height];
              System.arraycopy(original, 0, tileSheet, 0, headerLength);

              tileSheet[2] = (byte) ((width >> 8) & 0xFF);
              tileSheet[3] = (byte) (width & 0xFF);

              tileSheet[4] = (byte) ((height >> 8) & 0xFF);
              tileSheet[5] = (byte) (height & 0xFF);

              int originalWidth = ((original[2] & 0xFF) << 8) | (original[3] & 0xFF);

              // just copy the data
              for(int yLoop = 0; yLoop < height; yLoop ++)
              for(int xLoop = 0; xLoop < width; xLoop ++)
              {
                      tileSheet[headerLength + yLoop * width + xLoop] = original[headerLength + (y + yLoop) * originalWidth + (x + xLoop)];
              }            

              return tileSheet;
              }

              /**
               * Applies transforms in place to a packed sheet and returns the same array with
               * updated size bytes. Within one entry mirror, flip, 90 and 270 are exclusive, first
               * match wins; then 180 or the counter-clockwise flag reverses the pixel order.
               * Between entries the result is copied back so the next one works on it.
               */
              public static byte[] transformImage(byte[] original, int[] transforms) // each element of transforms is a combination of the IMAGE_ flags
              {
    // assumes original image maxes out at 255 and won't beat a short
              int headerLength = ((original[0] & 0xFF) << 8) | ((original[1] & 0xFF) + 2);
              int width = ((original[2] & 0xFF) << 8) | (original[3] & 0xFF);
              int height = ((original[4] & 0xFF) << 8) | (original[5] & 0xFF);

              if (transforms != null)
              {
                      // create transform target
                      byte[] target = new byte[width * height];
              
                      for(int transform = 0; transform < transforms.length; transform ++)
                      {
                              int lastX = width - 1;
                              int lastY = height - 1;
                      
                              // Flip Horizontal
                              if (((transforms[transform] & IMAGE_MIRROR) == IMAGE_MIRROR))
                              {
                                      // just copy the data
                                      for(int yLoop = 0; yLoop < height; yLoop ++)
                                      for(int xLoop = 0; xLoop < width; xLoop ++)
                                      {
                                              // Output column x takes source column lastX - x of
                                              // the same row.
                                              target[yLoop * width + xLoop] = original[headerLength + yLoop * width + (lastX - xLoop)];
                                      }
                              }
                              // Flip Vertical
                              else if (((transforms[transform] & IMAGE_FLIP) == IMAGE_FLIP))
                              {
                                      for(int yLoop = 0; yLoop < height; yLoop ++)
                                      for(int xLoop = 0; xLoop < width; xLoop ++)
                                      {
                                              target[yLoop * width + xLoop] = original[headerLength + (lastY - yLoop) * width + xLoop];
                                      }
                              }
                              // Rotate 90
                              else if (((transforms[transform] & IMAGE_ROTATE_90) == IMAGE_ROTATE_90))
                              {
                                      for(int yLoop = 0; yLoop < height; yLoop ++)
                                      for(int xLoop = 0; xLoop < width; xLoop ++)
                                      {
                                              // Walks output positions by linear index P, treating
                                              // output rows as height pixels long. For a 16 x 16
                                              // tile, output (x, y) takes the source pixel at
                                              // column y, row 15 - x.
                                              int P = (yLoop * width + xLoop);

                                              int X = P / height;
                                              int Y = P % height;
                                              
                                              target[yLoop * width + xLoop] = original[headerLength + (lastY - Y) * width + X];
                                      }
                              }
                              // Rotate 270
                              else if (((transforms[transform] & IMAGE_ROTATE_270) == IMAGE_ROTATE_270))
                              {
                                      for(int yLoop = 0; yLoop < height; yLoop ++)
                                      for(int xLoop = 0; xLoop < width; xLoop ++)
                                      {
                                              // For a 16 x 16 tile, output (x, y) takes the source
                                              // pixel at column 15 - y, row x.
                                              int P = (yLoop * width + xLoop);

                                              int X = P / height;
                                              int Y = P % height;
                                              
                                              target[yLoop * width + xLoop] = original[headerLength + Y * width + (lastX - X)];
                                      }
                              }
                              // Rotate 180
                              if (((transforms[transform] & IMAGE_ROTATE_180) == IMAGE_ROTATE_180) ||
                                  ((transforms[transform] & IMAGE_ROTATE_COUNTER_CLOCKWISE) == IMAGE_ROTATE_COUNTER_CLOCKWISE))
                              {
                                      // copy the result so far back into the original first
                                      if (((transforms[transform] & IMAGE_ROTATE_COUNTER_CLOCKWISE) == IMAGE_ROTATE_COUNTER_CLOCKWISE))
                                      {
                                              // With the counter-clockwise flag the 90 or 270
                                              // result is copied back first, so the reversal turns
                                              // that result and gives the opposite quarter turn.
                                              System.arraycopy(target, 0, original, headerLength, target.length);
                                      }

                                      for(int yLoop = 0; yLoop < height; yLoop ++)
                                      for(int xLoop = 0; xLoop < width; xLoop ++)
                                      {
                                              // Reversing the whole pixel array turns the image
                                              // 180 degrees.
                                              target[yLoop * width + xLoop] = original[headerLength + target.length - 1 - (yLoop * width + xLoop)];
                                      }
                              }

                              if (transform < transforms.length - 1) // not the last transform ?
                              {
                                      // copy back to early copy unless the end
                                      System.arraycopy(target, 0, original, headerLength, target.length);
                              }
                      
                              // Quarter turns swap the width and height written into the header.
                              if ((transforms[transform] & IMAGE_ROTATE_90) == IMAGE_ROTATE_90 ||
                                  (transforms[transform] & IMAGE_ROTATE_270) == IMAGE_ROTATE_270)
                              { // swap rotated size if rotating 90 or 270 since that changes the bounds
                                      int temp = width;
                                      width = height;
                                      height = temp;
                              }
                      }

                      // The final result goes back into the input array.
                      System.arraycopy(target, 0, original, headerLength, target.length);
              }

              // write the width and height
              original[2] = (byte) ((width >> 8) & 0xFF);
              original[3] = (byte) (width & 0xFF);

              original[4] = (byte) ((height >> 8) & 0xFF);
              original[5] = (byte) (height & 0xFF);

              return original;
              }

              /**
               * Builds a complete PNG file in memory from a packed sheet and decodes it with
               * Image.createImage. Sheet layout used: size at bytes 2-5, a flags byte at 6 (bit
               * depth in bits 3-6, colour type in bits 0-2, bit 7 for transparency), palette count
               * at 7, palette from byte 8, then one byte per pixel. Pixels go into one
               * uncompressed deflate block, with CRC-32 per chunk and Adler-32 over the zlib data.
               */
              public static Image createPNG(byte[] original)
              {
	              // bytes 2 to 5 hold the size, 7th is colour mode, 8th is the palette length
              	  int width = ((original[2] & 0xFF) << 8) | (original[3] & 0xFF);
              	  int height = ((original[4] & 0xFF) << 8) | (original[5] & 0xFF);
              
                  // we already have the image size
                  // plus we need scanline filter chars
                  int targetImageSize = height * width;
                  // Equals height, one filter byte per row, so encodedSize is height * (width +
                  // 1); a stored deflate block records its length in 16 bits, so that must stay at
                  // or below 65535.
                  int lineFilter = targetImageSize / width; // one filter byte per line
                  int encodedSize = targetImageSize + lineFilter;

              	  // Total size: 8 signature plus 25 IHDR plus 12 + 3n PLTE (the 41 + 3n + 4), 13
              	  // for optional tRNS, 12 + 11 + encodedSize for IDAT (2 zlib header, 5 block
              	  // header, 4 Adler-32) and 12 for IEND.
              	  int dataSize = 41 + ((original[7] & 0xFF) * 3) + 4 + ((original[6] & 0x80) > 0 ? 13 : 0) + 12 + (11 + encodedSize) + 12;

                  byte[] image = new byte[dataSize]; // just use this as permanent storage since imgcreate(buffer...) wants one

                  // Leading 8 bytes (magic)
                  int arrayLocation = 0;

                  image[arrayLocation++] = (byte) 0x89;	image[arrayLocation++] = 'P';	image[arrayLocation++] = 'N';	image[arrayLocation++] = 'G';
                  image[arrayLocation++] = (byte) 0x0d;	image[arrayLocation++] = (byte) 0x0a;	image[arrayLocation++] = (byte) 0x1a;	image[arrayLocation++] = (byte) 0x0a;

                  // Start of the chunk type, where the CRC begins
                  int offset1 = 12;
                  // offset1 marks where a chunk's CRC starts, at its type field, 12 bytes in after
                  // the signature and length; offset2 will mark where the pixels begin in the
                  // source.
                  int offset2 = 0;

                  // IHDR CHUNK 25 bytes
                  // Chunk length ( == 25 - 12)
                  image[arrayLocation++] = (byte) 0x00; image[arrayLocation++] = (byte) 0x00; image[arrayLocation++] = (byte) 0x00; image[arrayLocation++] = (byte) 0x0d;

                  image[arrayLocation++] = 'I'; image[arrayLocation++] = 'H'; image[arrayLocation++] = 'D'; image[arrayLocation++] = 'R';

                  // Width
                  image[arrayLocation++] = (byte) (width >> 24); image[arrayLocation++] = (byte) (width >> 16); image[arrayLocation++] = (byte) (width >> 8); image[arrayLocation++] = (byte) width;

                  // Height
                  image[arrayLocation++] = (byte) (height >> 24); image[arrayLocation++] = (byte) (height >> 16); image[arrayLocation++] = (byte) (height >> 8); image[arrayLocation++] = (byte) height;

                  // Bit Depth, Colour Type
                  image[arrayLocation++] = (byte) ((original[6] >> 3) & 0x0F); image[arrayLocation++] = (byte) (original[6] & 0x07);

                  // Three bytes to skip
                  arrayLocation += 3;

                  // Compression, filter and interlace stay 0 from the fresh array; the CRC covers
                  // the type and data.
                  int checksum = crc(image, offset1, arrayLocation);
                  image[arrayLocation++] = (byte) (checksum >> 24); image[arrayLocation++] = (byte) (checksum >> 16); image[arrayLocation++] = (byte) (checksum >> 8); image[arrayLocation++] = (byte) checksum;

                  // IHDR takes 25 bytes (4 length, 4 type, 13 data, 4 CRC), so the next type field
                  // is 25 further on.
                  offset1 += 25; // next significant chunk

                  // PLTE
                  int paletteLength = original[7]; if (paletteLength < 0) {paletteLength += 256;} // remove unsigned mess
                  // Chunk length
                  image[arrayLocation++] = (byte) ((paletteLength * 3) >> 24); image[arrayLocation++] = (byte) ((paletteLength * 3) >> 16); image[arrayLocation++] = (byte) ((paletteLength * 3) >> 8); image[arrayLocation++] = (byte) (paletteLength * 3);

                  image[arrayLocation++] = 'P'; image[arrayLocation++] = 'L'; image[arrayLocation++] = 'T'; image[arrayLocation++] = 'E';

                  // copy from 0 to palettelength * 3
                  System.arraycopy(original, 8, image, arrayLocation, paletteLength * 3);

                  // Do the CRC calc etc
                  checksum = crc(image, offset1, arrayLocation += paletteLength * 3);
                  image[arrayLocation++] = (byte) (checksum >> 24); image[arrayLocation++] = (byte) (checksum >> 16); image[arrayLocation++] = (byte) (checksum >> 8); image[arrayLocation++] = (byte) checksum;

                  // PLTE likewise takes 12 bytes of framing plus three per entry; the source
                  // pixels start right after its palette at byte 8 + 3n.
                  offset1 += 12 + (paletteLength * 3);
                  offset2 = 8 + (paletteLength * 3); // start of the pixel data in the original
                  
                  // tRNS
                  if ((original[6] & 0x80) > 0)
                  {
                          // Chunk length
                          image[arrayLocation++] = 0x00; image[arrayLocation++] = 0x00; image[arrayLocation++] = 0x00; image[arrayLocation++] = 0x01;

                          image[arrayLocation++] = 't'; image[arrayLocation++] = 'R'; image[arrayLocation++] = 'N'; image[arrayLocation++] = 'S';

                          // 1 byte data, palette entry 0 fully transparent
                          arrayLocation++;

                          checksum = crc(image, offset1, arrayLocation);
                          image[arrayLocation++] = (byte) (checksum >> 24); image[arrayLocation++] = (byte) (checksum >> 16); image[arrayLocation++] = (byte) (checksum >> 8); image[arrayLocation++] = (byte) checksum;

                          offset1 += 13;
                  }

                  // Data Chunk Length
                  image[arrayLocation++] = (byte) ((11 + encodedSize) >> 24); image[arrayLocation++] = (byte) ((11 + encodedSize) >> 16); image[arrayLocation++] = (byte) ((11 + encodedSize) >> 8); image[arrayLocation++] = (byte) (11 + encodedSize);
                  image[arrayLocation++] = 'I'; image[arrayLocation++] = 'D'; image[arrayLocation++] = 'A'; image[arrayLocation++] = 'T';

                  // Zlib header
                  image[arrayLocation++] = (byte) 0x78;
                  image[arrayLocation++] = (byte) 0xda;
                  // Stored (uncompressed) final block
                  image[arrayLocation++] = 0x01;

                  // Block length and its complement
                  image[arrayLocation++] = (byte) (encodedSize & 0xff);
                  // Length low byte first, then its ones' complement, as deflate's stored block
                  // requires.
                  image[arrayLocation++] = (byte) ((encodedSize >> 8) & 0xff);
                  image[arrayLocation++] = (byte) ((encodedSize ^ 0xff) & 0xff);
                  image[arrayLocation++] = (byte) (((encodedSize >> 8) ^ 0xff) & 0xff);

                  arrayLocation ++; // filter byte of the first line

                  for(int h = 0; h < height; h ++)
                  {
                       System.arraycopy(original, offset2 + (h * width), image, arrayLocation, width);
                       // Each row is followed by the next row's filter byte, left at 0, the
                       // no-filter type.
                       arrayLocation += width + 1; // skip the filter byte of the next line
                  }
                  
                  arrayLocation --; // we've done a line loop and got one too far

                  // Adler-32 of the uncompressed data
                  int adler32a = 1, adler32b = 0, ss = (arrayLocation - encodedSize);

                  // Adler-32 runs over the encodedSize bytes just written, filter bytes included.
                  for(;ss < arrayLocation; ss ++)
                  {
                      adler32a = (adler32a + (image[ss] & 0xFF)) % 65521;
                      adler32b = (adler32b + adler32a) % 65521;
                  }

                  int checkvalue = (adler32b << 16) + adler32a;
                  image[arrayLocation++] = (byte) ((checkvalue >> 24) & 0xFF);
                  image[arrayLocation++] = (byte) ((checkvalue >> 16) & 0xFF);
                  image[arrayLocation++] = (byte) ((checkvalue >> 8) & 0xFF);
                  image[arrayLocation++] = (byte) (checkvalue & 0xFF);

                  checksum = crc(image, offset1, arrayLocation);
                  image[arrayLocation++] = (byte) (checksum >> 24); image[arrayLocation++] = (byte) (checksum >> 16); image[arrayLocation++] = (byte) (checksum >> 8); image[arrayLocation++] = (byte) checksum;

                  // That should be the lot
                  arrayLocation += 4;
                  // The four bytes skipped before this are IEND's zero length.
                  image[arrayLocation++] = 'I'; image[arrayLocation++] = 'E'; image[arrayLocation++] = 'N'; image[arrayLocation++] = 'D';

                  // YES THE LAST CHECKSUM IS ALWAYS 0xAE426082.
                  image[arrayLocation++] = (byte) 0xAE; image[arrayLocation++] = (byte) 0x42; image[arrayLocation++] = (byte) 0x60; image[arrayLocation++] = (byte) 0x82;

                  return Image.createImage(image, 0, image.length);
              }

              /**
               * Shared CRC-32 lookup table, built on first use by either crc method.
               */
              private static long[] crcTable = null;

              /**
               * CRC-32 from offset to the end of the buffer.
               */
              private static int crc(byte[] buffer, int offset)
              {
                  // Do initial calc here 
                  if (crcTable == null)
                  {
                      crcTable = new long[256];
                      for (int i = 0; i < 256; i ++)
                      {
                          long c = i;
                          for (int n = 0; n < 8; n ++)
                          {
                              if ((c & 1l) == 1l)
                              {
                                  c = (0xEDB88320l ^ (c >> 1));
                              } else
                              {
                                  c = (c >> 1);
                              }
                          }
                          crcTable[i] = c;
                      }
                  }

                  long c = 0xffffffffl;
                  for (int n = offset; n < buffer.length; n ++)
                  {
                      c = crcTable[(int) ((c ^ buffer[n]) & 0xFF)] ^ (c >> 8);
                  }
                  
                  return (int) (c ^ 0xffffffffl);
              }

              /**
               * CRC-32 over buffer[offset] up to buffer[target - 1]; createPNG uses this form for
               * each chunk.
               */
              private static int crc(byte[] buffer, int offset, int target)
              {
                  // Do initial calc here 
                  if (crcTable == null)
                  {
                      crcTable = new long[256];
                      for (int i = 0; i < 256; i ++)
                      {
                          long c = i;
                          for (int n = 0; n < 8; n ++)
                          {
                              if ((c & 1l) == 1l)
                              {
                                  c = (0xEDB88320l ^ (c >> 1));
                              } else
                              {
                                  c = (c >> 1);
                              }
                          }
                          crcTable[i] = c;
                      }
                  }

                  long c = 0xffffffffl;
                  for (int n = offset; n < target; n ++)
                  {                 
                      c = crcTable[(int) ((c ^ buffer[n]) & 0xFF)] ^ (c >> 8);
                  }
                  
                  return (int) (c ^ 0xffffffffl);
              }

	/**
	 * Node of the doubly linked enemy list, also used unlinked for the player; data holds the int
	 * record whose layout loadLevel fills.
	 */
	private class BSG_Game_Item
		{
		public int[] data;
		public BSG_Game_Item next;
		public BSG_Game_Item prev;
		
		public BSG_Game_Item(int[] data)
			{			
			this.data = data;
			}
		}
	}
