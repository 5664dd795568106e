/*
 * Runs the game as a state machine keyed by sceneState. Each tick, updateScene turns key presses
 * into actions, updateLogic advances loading, timers and the level simulation, and drawScene
 * paints the current state, with a modal menu layered on top while menuOpen is set. changeScene
 * starts a staged load that loadNextResource completes one step per tick before enterState
 * switches to the target state, while setPendingScene switches state at once and loads nothing.
 * Most fields are static and shared with GameScreen, Actor, TileMap and HelpScreen, and several
 * (dayCounter, scrollPosY, arrowPhase, selectSubIndex) are reused by different screens, so each
 * screen resets them when it starts. Level goals are checked every tick against Actor.scoreCounters
 * and the requirement table, and progress is kept in one record written by saveProgress and read
 * back by loadProgress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance is built with the GameScreen. Almost everything it holds is static, so Actor,
 * TileMap and the static helpers below can read and change game state without a reference to the
 * instance.
 */
public class GameEngine {
	/**
	 * State id that selects the branch in updateScene, updateLogic and drawScene. It starts at -1,
	 * so the first changeScene never matches the previous state and always takes the full-load
	 * path.
	 */
	public static byte sceneState = -1;

	/**
	 * Kept static so static helpers such as showTrainingTip and refreshObjects can reach the
	 * platform without an instance.
	 */
	public static GameScreen platform;
	/**
	 * Shared drawing target for every helper. Most helpers first reset the clip to the full
	 * 240x320 screen, because several others leave a narrower clip behind.
	 */
	public static Graphics graphics;

	/**
	 * Level index. -1 is the level started from level-list row 0, and 0..14 index the rows of
	 * levelRequirements and levelGoals, because updateBriefingInput sets stage to the chosen row minus
	 * one.
	 */
	public static byte stage;
	public static byte levelType;
	/**
	 * Number of image groups in /addi.bin, set by GameScreen.loadAddi.
	 */
	public static byte addiCount;

	/**
	 * Previous state, recorded by changeScene. When the target equals it, releaseScene is skipped,
	 * and prepareLoad skips reloading images for every scene except 6.
	 */
	public static int lastSceneState = -2;
	/**
	 * State that loadNextResource enters once loadStep reaches loadTotal.
	 */
	public static int targetScene = -1;
	/**
	 * Number of image steps in the current load, taken from prepareLoad. Steps at or above it are
	 * level-loading steps.
	 */
	public static int imageCount;
	/**
	 * Total steps of the current load: the images plus extraLoadSteps. drawLoading divides by it,
	 * so it is checked for zero first.
	 */
	public static int loadTotal;
	/**
	 * Current load step. enterState resets it, and changeScene may move it past the image steps
	 * when the level is reloaded over itself.
	 */
	public static int loadStep;
	/**
	 * Extra non-image steps. Only scene 6 has any (5), and they are handed to loadSceneResource as
	 * frames 0 to 4.
	 */
	public static int extraLoadSteps;
	/**
	 * Tick counter reset on every state change and incremented once per logic tick.
	 */
	public static int frameCounter;

	/**
	 * Images of the scene being loaded, in the same order as sceneResources[targetScene].
	 * releaseScene drops them all. In the level state, index 0 is the sprite sheet used by
	 * drawAmmo, drawSpriteAt, drawAim and drawSmallIcon.
	 */
	public Image[] sceneImages = new Image[20];
	/**
	 * Widths of the images loaded into sceneImages, cached at load time so drawLogo can centre
	 * them without calling getWidth each frame.
	 */
	public static short[] imageWidths = new short[20];
	public static short[] imageHeights = new short[20];
	/**
	 * Sheet of small 10x10 marks and 6x10 arrows. The soft-key marks are picked by cell index
	 * times 10.
	 */
	public static Image signImage;
	public static Image holeImage;

	private Image avatarImage;
	private Image atImage = null;
	private Image levelImage = null;
	public Image z1Image = null;
	private Image z2Image = null;
	private Image lockImage;

	// images loaded for each scene while the loading bar runs
	public static final String[][] sceneResources = { { "/logo1.png", "/logo2.png" }, new String[0], { "/background.png", "/swat.png" }, new String[0],
			new String[0], new String[0], { "tubiao.png" }, new String[0], { "/cover.png" }, { "/smallmap.png", "mapsign.png" },
			{ "/smallmap.png", "mapsign.png" }, new String[0] };

	/**
	 * Time the current logo was first shown. drawLogo moves to the next logo once a second has
	 * passed.
	 */
	public static long lastLoadTime;
	/**
	 * Index of the logo being shown. When it reaches the last loaded image, the title load begins.
	 */
	public static int logoIndex;

	private Image uiImage;
	private Image arrowImage;
	private Image frameImage;
	private Image frame2Image;
	private Image arImage;
	private Image failImage;
	private Image auImage;
	/**
	 * Full-screen backdrop shared by the shop, result, brief and confirmation screens.
	 */
	public static Image backgroundImage;
	private Image goodsImage;

	/**
	 * Selects what the title state opens. 0 means the first entry after the logos, which triggers
	 * the sound question. 1 means the first-run sound and option prompts are in progress. 2 is the
	 * start menu and 3 is the level list.
	 */
	public static byte pendingMode;
	/**
	 * True while a modal dialog of kind actionType is shown. updateScene then routes keys only to
	 * that dialog, and in the level state updateLogic stops the simulation.
	 */
	public static boolean actionPending = false;
	public static boolean bomberAnnounced = false;
	public static int carrierCountdown = 9;
	/**
	 * True while the start menu shows the confirmation that a new game will wipe saved progress.
	 * Key 64 dismisses it and key 32 wipes progress and continues.
	 */
	private boolean showTip = false;
	/**
	 * Current help page, 0..3, wrapping in both directions.
	 */
	private int helpPage = 0;
	/**
	 * String ids of the help page headings, indexed by helpPage.
	 */
	private int[] helpHeadingIds = { 62, 63, 64, 200 };
	public static int menuDepth = 7;
	public static int countdown;
	public static int hostageTimer;
	/**
	 * Ticks until a placed charge goes off; 0 means no charge. performPadAction sets it to 40,
	 * detonateBomb fires at 1, and drawBombTimer shows the digits 3, 2 and 1 at 30, 20 and 10.
	 */
	public static int bombTimer = 0;
	private int deathOffset = 9;
	/**
	 * Cell index in signImage of the left mark drawn by drawSoftKeys; -1 hides it.
	 * updateSelectInput also clears it while a disabled row is selected.
	 */
	public static int topMarkIndex = -1;
	/**
	 * Cell index of the right mark; -1 hides it. While it is -1, updateSelectInput ignores the
	 * back key, which is how menus that must be answered block backing out.
	 */
	public static int bottomMarkIndex = -1;

	// menu row lists; the last entry is the title text id (-1 for none)
	private static final byte[] startMenuRows = { 6, 7, 9, 8, 10, 11, 12, -1 };
	/**
	 * Pause menu used during a level. Its first id, 13, resumes play, and the back key in this
	 * menu selects that same id.
	 */
	public static final byte[] selectRows = { 13, 14, 9, 10, 41, 15, 12, -1 };
	/**
	 * Options list. Row 1 (id 59) is disabled while a level runs; the last entry is the title id.
	 */
	public static final byte[] optionRows = { 19, 59, 20, 9 };
	/**
	 * Sound question. Id 16 turns sound on and id 17 turns it off; both lead on to vibrationRows
	 * during the first run, otherwise back to the options.
	 */
	public static final byte[] soundRows = { 16, 17, 19 };
	/**
	 * Second first-run question. Ids 22 and 23 set vibrationOn to true or false and close the
	 * first-run sequence at the start menu.
	 */
	public static final byte[] vibrationRows = { 22, 23, 20 };
	/**
	 * One row per level: row r plays stage r - 1, so row 0 is the level with stage -1. showMenu
	 * disables every row above unlockedLevel; the final entry is the title id.
	 */
	public static final byte[] levelRows = { 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 1 };
	/**
	 * Marker list with no selectable rows. While it is current, the menu shows full-screen
	 * crawling text instead of rows.
	 */
	public static final byte[] emptyRows = { 0 };
	/**
	 * Difficulty choice. Opened with arg 1, ids 60 and 61 set the normal or hard Actor.waitTimes
	 * values; opened with arg 0, either id just returns to the options. The last entry, 59, is the
	 * title.
	 */
	public static final byte[] difficultyRows = { 60, 61, 59 };

	/**
	 * Height of one menu row. With a 16-pixel font it is 18, and that value drives the layout
	 * examples below.
	 */
	public static final int rowHeight = GameScreen.fontHeight + 2;
	public static final int halfRowHeight = rowHeight >> 1;

	/**
	 * Index of the highlighted row in currentRows, always below rowCount.
	 */
	public static int selectedRow;
	/**
	 * 1 while the keys move the highlight, 2 once a row is confirmed. handleMenuSelection acts on
	 * phase 2 during the next menu draw and resets it.
	 */
	public static byte selectPhase;
	/**
	 * Id of the confirmed row with the disabled bit removed; handleMenuSelection switches on it.
	 */
	public static byte selectedItem;
	/**
	 * Number of selectable rows, which is the list length minus the trailing title id.
	 */
	public static int rowCount;
	public static int selectedTextWidth;
	/**
	 * List that is currently open. It is compared by identity with the static lists to pick layout
	 * and behaviour, so the lists must never be copied.
	 */
	public static byte[] currentRows;
	public static boolean showMenuBackground;
	public static boolean showMenuFrame;
	/**
	 * Menu rectangle. The start menu uses the right half of the screen, and the level list is
	 * pinned to y 30.
	 */
	public static int menuX;
	public static int menuY;
	public static int menuW;
	public static int menuH;
	/**
	 * Argument passed to showMenu. For soundRows, 1 hides the back mark; for difficultyRows, 1 means
	 * difficulty is being chosen for a new game.
	 */
	public static int menuArg;
	public static boolean menuOpen;
	/**
	 * Rows that fit on screen, at most rowCount; when it is smaller, the list scrolls and arrows
	 * are drawn.
	 */
	public static int visibleRows;
	public static int firstVisibleRow;
	public int menuTicks;
	/**
	 * Shared vertical text position. The crawl text and the ending start at 320, just below the
	 * screen, and move up; the shop ticker starts at 3 * fontHeight and wraps when the text has
	 * passed.
	 */
	private int scrollPosY = 320;
	/**
	 * Page counter of the crawl text. It is 0 on the first page, set to 1 when the first confirm
	 * loads the second page; the confirm after that opens the level list.
	 */
	private int crawlPage = 0;
	public int highlightWidth = 0;
	/**
	 * Toggles between 0 and 1 on each menu draw, making the scroll arrows bob by one pixel.
	 */
	public static int arrowBlink;
	public static boolean vibrationOn = false;

	public static final String[] objectiveLabels = { "\u89e3\u6551\u4eba\u8d28\uff1a \n", "\u5904\u7406\u6050\u6016\u4efd\u5b50\uff1a\n ",
			"\u4fd8\u864f\u654c\u4eba\uff1a\n", "\u6d3b\u6349\u654c\u4eba\u5934\u76ee\uff1a\n ", "\u83b7\u5f97\u8bc1\u636e\uff1a \n",
			"\u62c6\u89e3\u70b8\u5f39\uff1a \n", "\u7834\u89e3\u673a\u5173\uff1a \n" };

	/**
	 * Per-stage goal table, one row of twelve columns per stage, where -1 means the goal is
	 * absent. showObjectives reads it only to print progress; the win and fail checks read
	 * levelRequirements, which holds the same values.
	 */
	private static int[][] levelGoals = { { 1, 2, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { 1, 3, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ 2, 4, -1, 2, 3, -1, -1, -1, -1, -1, -1, -1 }, { -1, -1, 8, -1, -1, -1, 1, -1, -1, -1, -1, -1 },
			{ -1, -1, 12, -1, -1, -1, -1, 1, 1, 1, -1, -1 }, { -1, -1, 9, -1, -1, 4, -1, -1, -1, -1, 3, -1 },
			{ 3, 5, 13, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { -1, -1, 11, 4, 4, -1, -1, -1, -1, -1, -1, -1 },
			{ 6, 7, 13, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { 6, 8, 10, -1, -1, -1, -1, -1, -1, -1, 5, -1 },
			{ -1, -1, 13, 1, 1, -1, -1, -1, -1, -1, -1, 1 }, { 6, 6, 12, -1, -1, -1, 1, -1, -1, -1, -1, -1 },
			{ 4, 4, 13, -1, -1, -1, -1, 3, 3, -1, -1, -1 }, { 6, 6, 12, -1, -1, -1, -1, 1, 1, -1, -1, -1 },
			{ 6, 6, 21, 3, 3, -1, 1, 1, 1, -1, -1, -1 } };

	/**
	 * Bit 2 set means a music request is waiting for flushSound.
	 */
	private static int pendingSoundFlags;
	private static int pendingSoundId;
	private static int pendingSoundLoop;

	public static boolean soundOn = false;
	/**
	 * Ids returned by SoundManager.loadMidi for the four tracks, or -1 before loading.
	 */
	public static int[] resourceIds;

	/**
	 * Input mode of the level. 3 is free movement. 1 and 2 show the four-slot action pad with
	 * different icon sets, and 4 shows a two-choice pad. Whenever it is not 3, updateScene sends
	 * keys to updatePadInput.
	 */
	public static int playerMode = 3;
	/**
	 * Highlighted pad slot: 0 centre, 1 up, 2 down, 3 left, 4 right. In mode 4 it is a 0/1 choice,
	 * and on the skill screen it is the selected card, 0..3.
	 */
	public static int selectSubIndex = 0;
	/**
	 * Counts down in updateLogic from 20. At 1 the tiles at targetCol/targetRow are refreshed
	 * again and the counter clears; level input is ignored while it is positive.
	 */
	public int delayTimer = 0;

	/**
	 * Object chosen through setSelectedSprite that the pad actions remove or arm. It is cleared
	 * when the object is removed or detonated.
	 */
	public static Actor selectedSprite;
	private static int targetCol;
	private static int targetRow;
	/**
	 * Index values handed to Actor.storeFrameValue by disarmTripwire.
	 */
	public static int padEmitterSlot = 0;
	public static int padBoxSlot = 0;
	/**
	 * Slot of the control box of the tripwire in view, written by its emitter and used when the
	 * wire is crossed.
	 */
	public static int wireBoxSlot = 0;

	/**
	 * Source rectangles in uiImage as {srcX, srcY, width, height}. When a pad slot or action icon
	 * is selected, the draw code subtracts one from its index, so the rectangle just before each
	 * icon is its selected look.
	 */
	public static final int[][] spriteRects = { { 0, 0, 62, 44 }, { 62, 0, 62, 44 }, { 0, 44, 44, 62 }, { 44, 44, 44, 62 }, { 125, 0, 24, 24 }, { 149, 0, 24, 24 },
			{ 91, 64, 16, 20 }, { 177, 22, 14, 18 }, { 112, 71, 20, 22 }, { 117, 46, 17, 20 }, { 152, 71, 17, 21 }, { 135, 48, 15, 19 }, { 152, 23, 22, 23 },
			{ 131, 73, 20, 21 }, { 173, 0, 23, 21 }, { 177, 47, 22, 18 }, { 128, 25, 19, 18 }, { 154, 47, 19, 19 }, { 91, 86, 21, 20 }, { 91, 45, 19, 18 } };

	// moving arrow / blink offset
	private int arrowPhase = 0;

	/**
	 * Three sets of column headers for the shop. drawShopPage picks one set from the GameScreen
	 * flags and draws no headers when none of its conditions hold; the third set is English.
	 */
	public final String[] shopHeaders = new String[] { "物品", "售价", "名称" };
	public final String[] shopHeadersAlt = new String[] { "物品", "售價", "名稱" };
	public final String[] shopHeadersEn = new String[] { "Goods", "Price", "Item" };
	/**
	 * Centre x of each shop column, filled in on every drawShopPage call.
	 */
	public final int[] shopColumnX = new int[3];
	/**
	 * Selected shop item, 0..4, wrapping in both directions.
	 */
	private int shopCursor = 0;
	/**
	 * Item pictures in goodsImage as {width, height, srcX, srcY}.
	 */
	public final int[][] shopItemRects = new int[][] { { 15, 13, 1, 1 }, { 17, 20, 18, 1 }, { 16, 19, 37, 1 }, { 11, 17, 55, 3 }, { 17, 19, 68, 1 } };
	/**
	 * Item prices in units of Actor.money, which is the balance drawShopPage shows.
	 */
	public final int[] shopPrices = new int[] { 100, 60, 40, 60, 150 };
	public final int[] shopNameIds = new int[] { 137, 138, 139, 141, 140 };
	/**
	 * String ids of the item descriptions handed to platform.layoutText when the cursor lands on an
	 * item; the ticker then scrolls them.
	 */
	public final int[] shopDescriptionIds = new int[] { 142, 143, 144, 146, 145 };
	/**
	 * Set by canBuyItem to 1 when the selected item is refused because it is already at its cap
	 * rather than too expensive.
	 */
	private int shopBlockReason = 0;

	public static byte pendingScene = 0;
	public static int promptTextId = 0;
	/**
	 * True while the purchase confirmation overlay is up; confirming it charges the price.
	 */
	private boolean showDialog = false;
	/**
	 * False while the cannot-buy notice is shown; key 32 dismisses the notice.
	 */
	private boolean buyReady = true;

	public final int baseSize;
	/**
	 * Level preview rectangles in atImage as {width, height, srcX, srcY}.
	 */
	public final int[][] cardRects;
	/**
	 * Maps each level-list row (0..15) to its entry in cardRects, so rows can share a preview.
	 */
	public final int[] cardIndexMap;

	/**
	 * General tick counter reused by several features, each of which resets it: the hint delay
	 * after a level starts (up to 12), the two-press level brief (0 or 1), the countdown of dialog
	 * type 2, the pause before the cleared dialog and the pacing of the defuse game.
	 */
	public static int dayCounter = 0;
	/**
	 * Checked together with purchaseCounts by the warning pager of dialog type 7; resetLevelState
	 * zeroes it.
	 */
	public static int levelCounter = 0;
	/**
	 * Pager state for dialog type 7: [0] counts the pages shown and [1] is the page count; both
	 * reset per level.
	 */
	public static int[] purchaseCounts = new int[2];
	/**
	 * Makes the level-image screen appear at most once per level entry; changeScene(6) clears it.
	 */
	public static boolean levelPreviewShown = false;
	/**
	 * Object pictures in sceneImages[0] as {srcX, srcY, width, height}, indexed by kind in
	 * drawSpriteAt.
	 */
	public final int[][] targetRects;
	/**
	 * HP given to each team member by shop item 0, indexed by member, and used by first aid
	 * through the member's stats[4].
	 */
	public static int[] fullHp = new int[3];
	/**
	 * Two world points of the red line drawn by drawTripwire. The line shows only while both y
	 * values are non-zero, so zeroing a y hides it.
	 */
	public static int[][] linePoints = new int[2][2];
	public static int miscCounter = 0;

	/**
	 * Unit steps for eight directions, in the order down, down-left, left, up-left, up, up-right,
	 * right, down-right, with y growing downward.
	 */
	private static final byte dirX[] = { 0, -1, -1, -1, 0, 1, 1, 1 };
	private static final byte dirY[] = { 1, 1, 0, -1, -1, -1, 0, 1 };

	/**
	 * Rise of the floating label in pixels. showFloatingText sets it to 0, and drawFloatingText
	 * lowers it by one per frame until -15, when the label is dropped. A value of -15 therefore
	 * means no label, and checkFailure and checkNoHp wait for it.
	 */
	public static int titleOffset = -15;
	public static int titleX;
	public static int titleY;
	public static String titleText = null;

	public static int spareScore = 0;
	/**
	 * Unspent skill points; the skill card screen turns them into bar levels. The value is saved.
	 */
	public static int skillPoints = 0;
	/**
	 * Points added to skillPoints when the result screen is confirmed. A positive value routes
	 * that screen to the skill cards.
	 */
	public static int earnedPoints = 0;

	/**
	 * Height of one skill card: the larger of 43 and 3 * fontHeight, computed on first draw.
	 */
	private int cardHeight;
	/**
	 * True while the two bars of the selected card are being edited with left and right.
	 */
	private boolean cardActive;
	/**
	 * Eight skill bars, one per card side at index card * 2 + side. Only column side is used,
	 * which equals the index parity and is exactly what saveProgress writes; values stay within
	 * 0..6.
	 */
	public static int[][] skillLevels = new int[8][2];
	/**
	 * True while asking whether to leave the skill screen with points unspent.
	 */
	private boolean cardPrompt;
	/**
	 * Bar being edited within the selected card, 0 or 1.
	 */
	private int cardSide;
	/**
	 * Avatar picture of each card in avatarImage as {width, height, srcX, srcY}.
	 */
	private int[][] cardIcons;
	private int cardScrollY;
	/**
	 * Points placed on each bar during this visit. Left may only take back these points, so levels
	 * bought on earlier visits cannot be refunded.
	 */
	private int[] cardCounts;

	/**
	 * True while the aim lines are shown and the throw key has not been pressed yet.
	 */
	public static boolean throwAiming = false;
	/**
	 * End of the fixed 40-pixel aim line relative to the thrower; y is subtracted when drawing, so
	 * positive values point up the screen.
	 */
	private static int aimX = 0;
	private static int aimY = 0;
	/**
	 * End of the swinging line, whose length swingLength oscillates. Its distance from the aim end
	 * sets how far a throw goes.
	 */
	private static int swingX = 0;
	private static int swingY = 0;
	/**
	 * Aim angle in degrees, moved in 6-degree steps and wrapping between 0 and 360.
	 */
	public static int angleDeg = 0;
	/**
	 * Aim angle converted to fixed-point radians for FixedMath.cos and sin.
	 */
	private static int aimAngle = 0;
	/**
	 * Per-tick movement of the thrown object along the aim angle, taken from pathSteps.
	 */
	private static int stepX = 0;
	private int stepY;
	/**
	 * Length of the swinging line, moving between 0 and 40 two pixels per frame.
	 */
	private static int swingLength = 0;
	private boolean swingUp;
	/**
	 * True while a thrown object is in flight. Turning the aim and cancelling are blocked until it
	 * lands.
	 */
	public static boolean throwInFlight = false;
	/**
	 * Thrower position captured at release; the flight is stored as an offset from it.
	 */
	private int[] moveOrigin;
	public static int flashCount = 0;
	/**
	 * Offset of the thrown object from moveOrigin. moveSign flips an axis to make it bounce.
	 */
	public int[] moveOffset;
	public int[] moveSign;
	/**
	 * Distance covered per tick of flight, decreasing from 8 to 0. startThrow() starts part-way into the
	 * table, so weaker throws use only the slower tail.
	 */
	public static final int pathSteps[] = { 8, 8, 8, 8, 8, 8, 6, 6, 6, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 0, 0 };
	/**
	 * Height of the object above its shadow for each path index, rising and then falling to 0. It
	 * has 33 entries for the 32 path indexes.
	 */
	public final int[] arcHeights;
	/**
	 * Current position in pathSteps; the object lands when it reaches the last index, 31.
	 */
	public int pathIndex;
	/**
	 * True while the throw mode is active, from the start of aiming until the object lands or
	 * aiming is cancelled.
	 */
	public static boolean throwActive = false;
	/**
	 * When set, a landing only spawns an effect instead of triggering the grenade, and no skill
	 * charge is used.
	 */
	public static boolean enemyBombThrown = false;
	/**
	 * World point where the last throw landed.
	 */
	public static int[] lastPos = new int[2];
	public static int ranks[] = new int[8];

	/**
	 * Level outcome: 0 still running, 1 goals met, 2 failed. The result and failure screens draw
	 * and read keys according to it.
	 */
	public static int levelOutcome = 0;
	/**
	 * Requirement rows read by the checkCondition and check methods. For stage 0, row {1, 2, 9,
	 * ...} needs scoreCounters[2] >= 1, fails once hostagesLost > 2 - 1 = 1, needs scoreCounters[0] +
	 * scoreCounters[1] + extraKills - bossesCaptured to equal 9 exactly, and fails when scoreCounters[0] +
	 * extraKills > 9 - (-1) = 10.
	 */
	public final int[][] levelRequirements;
	public static int extraKills = 0;
	public static int bossesCaptured = 0;
	/**
	 * Counted against columns 0 and 1 of the requirement row by checkHostagesLost.
	 */
	public static int hostagesLost = 0;
	/**
	 * Checked instead of scoreCounters[2] for stage 4 by checkHostagesRescued and printed for that stage
	 * by showObjectives.
	 */
	public static int rescueCount = 0;
	/**
	 * Tripwires disarmed this level, incremented by disarmTripwire and required by stage 10 through column
	 * 11.
	 */
	public static int tripwiresDisarmed = 0;
	/**
	 * Set once when the team leader's HP reaches 0. The failure screen then shows failImage and
	 * checkFailure skips its own message.
	 */
	private boolean wanted;
	public static boolean hardMode = false;
	/**
	 * Selects the minigame in scene 18: 0 first aid, 1 defuse, 2 the pipe board.
	 */
	public static int modeIndex = 0;

	private static PipeBoard pipeBoard;
	/**
	 * [0] is the left half of the first-aid backdrop, drawn again mirrored for the right half; [1]
	 * holds the cursor frames.
	 */
	private Image[] firstAidImages;
	// cursor x, y and moving direction
	private static int[] cursorState = { 120, 160, 1 };
	private final int cursorStep;
	/**
	 * Cursor animation frames in firstAidImages[1] as {srcX, srcY, width, height}; frame 0 is also
	 * the shot icon in the corner.
	 */
	private int[][] cursorFrames;
	private static int cursorFrame = 0;
	/**
	 * First index of the consecutive run of spawnPoints used as wounds this round.
	 */
	public static int spawnStart = 0;
	/**
	 * Screen positions of the possible wounds in the first-aid game.
	 */
	public static final int[][] spawnPoints = new int[][] { { 145, 134 }, { 111, 36 }, { 55, 114 }, { 43, 232 }, { 191, 174 }, { 77, 280 }, { 159, 254 },
			{ 139, 182 }, { 91, 198 }, { 149, 92 } };
	/**
	 * spawnPoints index claimed in each slot, or -1 for an empty slot; there is one slot per
	 * wound.
	 */
	public static int[] hitSlots;
	public static int targetCount = 4;
	/**
	 * Minigame outcome: 0 running, 1 won, 2 lost.
	 */
	public static int miniGameResult = 0;
	public static int shotsLeft = 4;
	public static boolean shotFired = false;
	/**
	 * Team index healed by first aid. The defuse game passes the same value to
	 * Actor.readFrameValue and storeFrameValue.
	 */
	public static int patientIndex;
	/**
	 * Index into spinOffsets. A missed shot sets it to 7 and it counts down each tick, jittering
	 * the backdrop by one pixel on some frames.
	 */
	public static int shakeFrame = 0;
	private int[][] spinOffsets;
	// hit effect: x, y, radius change, phase
	public static int[] claimedSlots = { 0, 0, 0, 0 };

	/**
	 * Display fields filled by setTimer and updateTimer and printed by drawTimer.
	 */
	public static int timerMinutes;
	public static int timerSeconds;
	public static int timerCentis;
	/**
	 * Minigame clock in milliseconds. It goes negative when time runs out, which the tick methods
	 * treat as a loss.
	 */
	public static long timeLeftMs = 60000L;
	/**
	 * Level clock, used only by stage 5, which is given 600 seconds; a negative value fails the
	 * level.
	 */
	public static long levelTimeMs = 60000L;
	public final int defaultTime;

	private Image defuseImage;
	/**
	 * Parts of the defuse picture in defuseImage as {srcX, srcY, width, height}.
	 */
	public final int[][] defuseRects;
	/**
	 * [0] is the digit lit on the keypad and [1] the ticks its light remains on. New input is
	 * accepted only once [1] is back to 0.
	 */
	public static int[] numberState = { 0, 0 };
	/**
	 * Code the player must repeat, generated by startDefuse; only the first codeLength entries are
	 * used.
	 */
	public static int[] codeSequence = new int[8];
	/**
	 * Code length (6, or 8 after stage 7) and ticks each digit is shown during the replay (6, or 5
	 * after stage 7).
	 */
	public static int codeLength = 6;
	public static int codeDelay = 6;
	/**
	 * Defuse phase: 0 intro pause, 1 replaying the code, 2 player entry.
	 */
	public static int codePhase = 0;
	/**
	 * Digit being replayed in phase 1, or digit being entered in phase 2.
	 */
	private static int codeIndex = 0;
	public static int[] codeInput;
	/**
	 * True while a minigame's instruction box is up. The clocks do not run and drawTimer prints
	 * 00:00:00.
	 */
	public static boolean showingIntro = false;
	/**
	 * X offsets of the four digit highlights over the defuse picture.
	 */
	public final int[] keyLightX;

	/**
	 * Bombs set off this level, by a failed defuse or a crossed laser. checkBombsLost fails the level when it exceeds column 4 minus column
	 * 3.
	 */
	public static int bombsLost = 0;
	public static int blastX;
	public static int blastY;
	/**
	 * Small object pictures in sceneImages[0] as {width, height, srcX, srcY}.
	 */
	public static final int[][] smallRects = { { 5, 12, 43, 0 }, { 11, 13, 48, 0 } };
	/**
	 * Kind of modal dialog: 1 level cleared, 2 timed message with progress bar, 3 objectives, 4
	 * restart confirmation, 5 return-to-title confirmation, 6 exit confirmation, 7 paged warnings,
	 * 8 information box.
	 */
	public static int actionType = 0;
	/**
	 * Countdown of the red screen border started by hurtFlash.
	 */
	private int borderFlash;
	public static boolean hurtFlash = false;
	/**
	 * Highest level-list row that is open. It rises by one only when the stage just finished
	 * equals unlockedLevel - 1, so replaying an older level does not skip ahead. It is saved first
	 * in the record.
	 */
	public static int unlockedLevel = 1;
	public static long recordStamp;

	/**
	 * Fills the fixed tables, loads every image shared across scenes, starts the logo load with
	 * changeScene(0) and then restores saved progress.
	 */
	public GameEngine(GameScreen platform) {
		baseSize = 90;
		cardRects = new int[][] { { 123, 41, 0, 0 }, { 131, 39, 123, 0 }, { 104, 57, 0, 41 }, { 99, 57, 103, 41 }, { 91, 55, 201, 37 }, { 128, 56, 0, 98 },
				{ 150, 56, 128, 97 }, { 164, 64, 0, 155 }, { 58, 53, 163, 153 }, { 58, 56, 219, 153 } };
		cardIndexMap = new int[] { 0, 2, 3, 5, 4, 9, 8, 4, 1, 6, 7, 2, 0, 1, 5, 9 };
		targetRects = new int[][] { { 36, 5, 7, 5 }, { 44, 15, 7, 5 }, { 36, 10, 7, 5 }, { 36, 0, 7, 5 }, { 36, 15, 7, 5 } };
		cardHeight = 0;
		cardActive = false;
		cardPrompt = false;
		cardSide = 0;
		cardIcons = new int[][] { { 46, 43, 0, 43 }, { 46, 43, 46, 0 }, { 46, 43, 46, 43 }, { 46, 43, 0, 0 } };
		cardScrollY = 0;
		cardCounts = new int[8];
		stepY = 0;
		swingUp = true;
		moveOrigin = new int[2];
		moveOffset = new int[2];
		moveSign = new int[] { 1, 1 };
		arcHeights = new int[] { 9, 11, 12, 14, 16, 16, 14, 14, 13, 13, 13, 12, 12, 11, 11, 11, 10, 10, 9, 8, 7, 6, 6, 5, 4, 4, 3, 2, 2, 1, 1, 1, 0 };
		pathIndex = 0;
		levelRequirements = new int[][] { { 1, 2, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { 1, 3, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
				{ 2, 4, -1, 2, 3, -1, -1, -1, -1, -1, -1, -1 }, { -1, -1, 8, -1, -1, -1, 1, -1, -1, -1, -1, -1 },
				{ -1, -1, 12, -1, -1, -1, -1, 1, 1, 1, -1, -1 }, { -1, -1, 9, -1, -1, 4, -1, -1, -1, -1, 3, -1 },
				{ 3, 5, 13, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { -1, -1, 11, 4, 4, -1, -1, -1, -1, -1, -1, -1 },
				{ 6, 7, 13, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { 6, 8, 10, -1, -1, -1, -1, -1, -1, -1, 5, -1 },
				{ -1, -1, 13, 1, 1, -1, -1, -1, -1, -1, -1, 1 }, { 6, 6, 12, -1, -1, -1, 1, -1, -1, -1, -1, -1 },
				{ 4, 4, 13, -1, -1, -1, -1, 3, 3, -1, -1, -1 }, { 6, 6, 12, -1, -1, -1, -1, 1, 1, -1, -1, -1 },
				{ 6, 6, 21, 3, 3, -1, 1, 1, 1, -1, -1, -1 } };
		wanted = false;
		firstAidImages = new Image[2];
		cursorStep = 10;
		cursorFrames = new int[][] { { 2, 3, 16, 16 }, { 2, 3, 16, 16 }, { 20, 3, 14, 14 }, { 20, 3, 14, 14 } };
		spinOffsets = new int[][] { { 0, 0 }, { -1, -1 }, { 0, 0 }, { -1, -1 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
		defaultTime = 60;
		defuseRects = new int[][] { { 0, 0, 159, 85 }, { 159, 0, 8, 47 }, { 193, 63, 4, 33 }, { 167, 0, 6, 62 }, { 55, 84, 130, 11 }, { 173, 0, 29, 29 },
				{ 0, 84, 14, 14 }, { 168, 73, 5, 8 } };
		keyLightX = new int[] { 27, 54, 84, 111 };
		borderFlash = 0;
		// Stored before any loading, because the load and menu code below reaches the platform
		// through this static field.
		GameEngine.platform = platform;
		loadMusic();
		uiImage = GameScreen.loadImage("/UI.png");
		arrowImage = GameScreen.loadImage("/jiantou.png");
		signImage = GameScreen.loadImage("/sign.png");
		holeImage = GameScreen.loadImage("/hole.png");
		frameImage = GameScreen.loadImage("/kuang1.png");
		frame2Image = GameScreen.loadImage("/kuang2.png");
		arImage = GameScreen.loadImage("/ar.png");
		avatarImage = GameScreen.loadImage("/touxiang.png");
		goodsImage = GameScreen.loadImage("/goods.png");
		atImage = GameScreen.loadImage("/at.png");
		z1Image = GameScreen.loadImage("/z1.png");
		z2Image = GameScreen.loadImage("/z2.png");
		lockImage = GameScreen.loadImage("/lock.png");
		auImage = GameScreen.loadImage("/au.png");
		backgroundImage = GameScreen.loadImage("/background.png");
		// Loads both first-aid images into firstAidImages.
		loadFirstAidImages();
		loadChaidanImage();
		// Queues the two logo images; loading runs one step per tick from updateLogic.
		changeScene(0);
		// Restores unlocked level, upgrades, balance and skill points from the saved record, if
		// there is one.
		loadProgress();
	}

	private static void refreshObjects() {
		platform.updateObjects();
	}

	/**
	 * Runs one level-loading step, numbered by frame: 0 strings, 1 mask followed by a 300 ms
	 * pause, 2 map, 3 scene objects and stat adjustment. Other frames do nothing. Exceptions are
	 * only logged, so the loading bar still completes when a step fails.
	 */
	public void loadSceneResource(int level, int frame) {
		try {
			switch (frame) {
			case 0:
				platform.loadStrings(level);
				break;
			case 1:
				platform.applyMask(level);
				delay(300);
				break;
			case 2:
				platform.loadMap(level);
				break;
			case 3:
				platform.loadScene(level);
				// Runs right after the objects exist, so the adjustment applies to the freshly
				// loaded scene.
				GameScreen.adjustObjectStats();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			GameScreen.logError("GamePlay loadSceneResource error!  frame: " + frame);
			e.printStackTrace();
		}
	}

	/**
	 * Resumes a paused level: closes the menu, unpauses and shows the mark in cell 3 on the right,
	 * as enterState(6) does.
	 */
	private void resumeLevel() {
		menuOpen = false;
		unpause();
		topMarkIndex = -1;
		bottomMarkIndex = 3;
	}

	/**
	 * Reads the keys for one frame. An open menu takes all input; otherwise sceneState picks a
	 * handler. In most dialogs here, mask 32 confirms and mask 64 backs out.
	 */
	public void updateScene() {
		if (menuOpen) {
			// A normal list: move the highlight, unless the overwrite confirmation is showing.
			if (currentRows != emptyRows) {
				if (!showTip) {
					updateSelectInput();
				} else {
					if (GameScreen.isPressed(64)) {
						showTip = false;
					}
					// Confirming the overwrite wipes and saves empty progress, then goes on to the
					// difficulty choice in new-game mode.
					if (GameScreen.isPressed(32)) {
						menuOpen = false;
						showTip = false;
						resetProgress();
						showMenu(difficultyRows, 1);
					}
				}
			} else {
				// Crawl text: the first confirm restarts the crawl with the second text,
				// strings[192]; the next confirm opens the level list.
				if (GameScreen.isPressed(32)) {
					if (crawlPage == 1) {
						showMenu(levelRows, 0);
					} else {
						scrollPosY = 320;
						crawlPage = 1;
						platform.layoutText(GraphicsUtil.textStrings[192], 210, 1500, null);
					}
				}
				if (GameScreen.isPressed(64)) {
					returnToMenu();
				}
				// Manual scrolling by one font line. The lower limit stops when the text's bottom
				// edge is about 10 pixels above the screen bottom, the same point where drawMenu
				// stops auto-scrolling.
				if (GameScreen.isUpHeld() && scrollPosY < 320) {
					scrollPosY += GameScreen.fontHeight;
				}
				if (GameScreen.isDownHeld() && scrollPosY > 320 - platform.textHeight - 10) {
					scrollPosY -= GameScreen.fontHeight;
				}
				updateScrollBar();
			}
			// The menu consumes the frame's input, so the state handlers below do not also react.
			return;
		}

		try {
			switch (sceneState) {
			case 2:
				// On the title state only the exit confirmation reads keys here. Key 64 goes back
				// to the start menu and sets pendingMode to 2 so re-entering the state shows the
				// same menu.
				if (actionPending && actionType == 6) {
					if (GameScreen.isPressed(32)) {
						actionPending = false;
						GameScreen.exitRequested = true;
					}
					if (GameScreen.isPressed(64)) {
						actionPending = false;
						showMenu(startMenuRows, 0);
						pendingMode = 2;
						return;
					}
				}
				return;
			case 3:
				updateHelpPage();
				return;
			case 4:
				if (GameScreen.isPressed(64)) {
					HelpScreen.exitScreen();
				}
				return;
			case 6:
				// Level input is ignored while a delayed tile refresh is pending.
				if (delayTimer > 0) {
					return;
				}
				// A dialog is up: each actionType handles its own keys, and all other level input
				// is skipped for this frame.
				if (actionPending) {
					// Level cleared: reset the actors, show the result screen and add the reward,
					// computeScore() + 50, to money.
					if (actionType == 1 && GameScreen.isPressed(32)) {
						Actor.buildScoreText();
						setPendingScene(9);
						levelOutcome = 0;
						Actor.money = Actor.money + Actor.computeScore() + 50;
						actionPending = false;
					}
					// Timed message: key 32 sets carrierCountdown to 1 and key 64 sets it to 9 and
					// refocuses the view on the leader; both close the dialog.
					if (actionType == 2) {
						if (GameScreen.isPressed(32)) {
							carrierCountdown = 1;
							actionPending = false;
						}
						if (GameScreen.isPressed(64)) {
							carrierCountdown = 9;
							actionPending = false;
							TileMap.setFocus(Actor.team[0], true);
						}
						updateScrollBar();
					}
					if (actionType == 3 && GameScreen.isPressed(32)) {
						actionPending = false;
					}
					// Restart confirmation: reset level state and reload scene 6 over itself,
					// which keeps the loaded sprite sheet.
					if (actionType == 4) {
						if (GameScreen.isPressed(32)) {
							resetLevelState();
							changeScene(6);
							actionPending = false;
						}
						if (GameScreen.isPressed(64)) {
							actionPending = false;
						}
					}
					if (actionType == 5) {
						if (GameScreen.isPressed(32)) {
							actionPending = false;
							changeScene(2);
							showMenu(startMenuRows, 0);
							resetLevelState();
						}
						if (GameScreen.isPressed(64)) {
							actionPending = false;
						}
					}
					if (actionType == 6) {
						if (GameScreen.isPressed(32)) {
							actionPending = false;
							GameScreen.exitRequested = true;
						}
						if (GameScreen.isPressed(64)) {
							actionPending = false;
						}
					}
					// Warning pager: each confirm shows page levelCounter - 1 + purchaseCounts[0]
					// until all purchaseCounts[1] pages are shown. With levelCounter 20 and two
					// pages shown, confirm saves progress and leaves to the level list.
					if (actionType == 7) {
						if (GameScreen.isPressed(32)) {
							if (levelCounter == 20 && purchaseCounts[0] == 2) {
								actionPending = false;
								saveProgress();
								pendingMode = 3;
								changeScene(2);
								showMenu(levelRows, 0);
								resetLevelState();
							}
							if (purchaseCounts[0] < purchaseCounts[1]) {
								showTrainingTip(levelCounter - 1 + purchaseCounts[0]);
								purchaseCounts[0]++;
							} else {
								actionPending = false;
							}
						}
						if (GameScreen.isPressed(64) && levelCounter == 20 && purchaseCounts[0] == 2) {
							actionPending = false;
						}
						updateScrollBar();
					}
					if (actionType == 8 && GameScreen.isPressed(32)) {
						actionPending = false;
					}
					return;
				}
				// No dialog: in free movement with no throw aimed, key 32 opens the pause menu,
				// and key 64 opens the action pad if team[0].stats[10] is 0.
				if (GameScreen.isPressed(32) && playerMode == 3 && !throwActive) {
					showMenu(selectRows, 0);
					return;
				}
				if (GameScreen.isPressed(64) && playerMode == 3 && !throwActive && Actor.team[0].stats[10] == 0) {
					setPlayerMode(2);
					return;
				}
				// Any pad mode takes the keys, and the leader does not move meanwhile.
				if (playerMode != 3) {
					updatePadInput();
					return;
				}
				// The leader only moves while no throw is waiting for release.
				if (playerMode == 3 && !throwAiming && Actor.team[0].stats[10] == 0) {
					Actor.team[0].handleInput();
				}
				// While aiming, key 64 cancels if nothing is in flight. The break leaves the
				// switch, so the remaining key checks are skipped this frame.
				if (throwActive) {
					if (GameScreen.isPressed(64) && !throwInFlight) {
						throwAiming = false;
						throwActive = false;
						break;
					}
					updateAimInput();
				}
				if (GameScreen.isPressed(128)) {
				}
				if (playerMode == 3 && !actionPending && !throwActive) {
					// Mask 262144 starts aiming when skill charges remain, with the aim turned to
					// the leader's current facing.
					if (GameScreen.isPressed(262144) && !throwInFlight && Actor.flashBangs > 0 && Actor.team[0].stats[10] <= 0) {
						setAimDirection(Actor.team[0].stats[3]);
						throwAiming = true;
						throwActive = true;
					}
					if (GameScreen.isPressed(131072) && Actor.team[0].stats[10] <= 0) {
						Actor.team[0].stats[5] = 0;
						Actor.team[0].stats[6] = 1;
						Actor.team[1].stats[5] = 0;
						Actor.team[1].stats[6] = 1;
						Actor.team[2].stats[5] = 0;
						Actor.team[2].stats[6] = 1;
					}
					// Mask 128 toggles guard mode, but only while the bomb is armed and team
					// member 1 still has HP.
					if (GameScreen.isPressed(128) && Actor.team[0].stats[10] <= 0 && Actor.taserReady && Actor.team[1].stats[0] > 0) {
						Actor.taserMode = !Actor.taserMode;
						return;
					}
				}
				return;
			case 7:
				if (GameScreen.isUpHeld()) {
					HelpScreen.scrollUp();
				} else if (GameScreen.isDownHeld()) {
					HelpScreen.scrollDown();
				}
				if (GameScreen.isPressed(64)) {
					HelpScreen.exitScreen();
				}
				return;
			case 9:
				updateResultInput();
				return;
			case 11:
				updateShopInput();
				return;
			case 13:
				updateCardMenu();
				return;
			case 14:
				updateBuyConfirm();
				return;
			case 15:
				updateBriefingInput();
				return;
			case 16:
				updateLevelPreviewInput();
				return;
			case 17:
				updateFailureInput();
				return;
			case 18:
				updateMiniGameInput();
				return;
			case 19:
				updateEnding();
				return;
			default:
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the pipe game (modeIndex 2) with a 15-second clock. The instruction box stays
	 * up until key 32 clears showingIntro.
	 */
	private void startPipeGame() {
		setTimer(15, 0);
		modeIndex = 2;
		initPipeGame();
		setPendingScene(18);
		showingIntro = true;
		platform.layoutText(GraphicsUtil.textStrings[199], 170, 5 * GameScreen.fontHeight, null);
	}

	/**
	 * Switches to state right away and runs its entry work. State 0 starts the logo clock; state 2
	 * opens the menu chosen by pendingMode and queues music 0; state 6 refreshes objects, sets the
	 * right mark to cell 3 and queues music by stage (1 below 5, 2 for 5..9, 3 from 10). Keys are
	 * cleared last so a press from the previous state does not act in the new one.
	 */
	public static void enterState(int state) {
		sceneState = (byte) state;
		frameCounter = 0;
		loadStep = 0;
		switch (state) {
		case 0:
			lastLoadTime = System.currentTimeMillis();
			break;
		case 1:
			if (targetScene != 0) {
			}
			break;
		case 2:
			if (pendingMode == 1) {
				showMenu(soundRows, 0);
			} else if (pendingMode == 2) {
				showMenu(startMenuRows, 0);
			} else if (pendingMode == 3) {
				showMenu(levelRows, 0);
			}
			queueSound(0, -1);
			break;
		case 6:
			refreshObjects();
			clearSoftKeys();
			bottomMarkIndex = 3;
			if (stage < 5) {
				queueSound(1, -1);
			}
			if (stage >= 5 && stage < 10) {
				queueSound(2, -1);
			}
			if (stage >= 10) {
				queueSound(3, -1);
			}
			break;
		default:
			break;
		}
		GameScreen.clearKeys();
	}

	/**
	 * Starts a load towards scene. prepareLoad counts the image steps, state 1 shows the loading
	 * bar, and the previous scene is released unless it is the same scene. Callers that must keep
	 * the sprite sheet while restarting a level first set state 6 with setPendingScene, so this
	 * call takes the same-scene path.
	 */
	public void changeScene(int scene) {
		lastSceneState = sceneState;
		targetScene = scene;
		imageCount = prepareLoad(scene);
		enterState(1);
		// A different scene frees the old objects, map and images. When the scene is the same,
		// they stay.
		if (lastSceneState != scene) {
			releaseScene(lastSceneState);
		} else if (scene == 6) {
			// Reloading the level over itself: only the objects are cleared. enterState(1) just
			// reset loadStep, so it is moved past the single image step here and only the five
			// level steps run.
			platform.resetState();
			loadStep = sceneResources[6].length;
		}
		clearSoftKeys();
		// Entering a level drops the preview sheet (only menus use it), loads the level image,
		// re-arms the start hint and gives stage 5 a 600-second level clock.
		if (scene == 6) {
			releaseAtImage();
			loadLevelImage();
			dayCounter = 0;
			levelPreviewShown = false;
			if (stage == 5) {
				setTimer(600, 1);
			}
			// Re-reads the saved record so upgrades bought in the shop and saved are in effect for
			// this level.
			loadProgress();
		}
		if (scene == 2) {
			// The title and level list need atImage for the level previews, which was dropped on
			// level entry.
			loadAtImage();
		}
	}

	/**
	 * Returns the number of image steps for scene and sets loadTotal to that number plus the extra
	 * steps. A repeated scene other than 6, or an id outside the table, returns 0 and leaves
	 * loadTotal as it was. Example: scene 6 has one image and five extra steps, so loadTotal is 6.
	 */
	private static int prepareLoad(int scene) {
		if (scene >= 0 && scene < sceneResources.length) {
			if (scene == lastSceneState && scene != 6) {
				return 0;
			}
			int length = sceneResources[scene].length;
			extraLoadSteps = 0;
			if (scene == 6) {
				extraLoadSteps = 5;
			}
			loadTotal = length + extraLoadSteps;
			return length;
		}
		return 0;
	}

	/**
	 * Draws a five-line loading bar whose width is loadStep * 240 / loadTotal. With loadTotal 6
	 * and loadStep 3 it is 120 pixels wide. A total of 0 returns early to avoid dividing by zero.
	 */
	private void drawLoading() {
		if (loadTotal <= 0) {
			return;
		}
		int barHeight = 1;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(153);
		graphics.fillRect(0, 290, loadStep * 240 / loadTotal, barHeight);
		graphics.fillRect(0, 290 + barHeight * 4, loadStep * 240 / loadTotal, barHeight);
		graphics.setColor(26367);
		graphics.fillRect(0, 290 + barHeight, loadStep * 240 / loadTotal, barHeight);
		graphics.fillRect(0, 290 + barHeight * 3, loadStep * 240 / loadTotal, barHeight);
		graphics.setColor(13421772);
		graphics.fillRect(0, 290 + barHeight * 2, loadStep * 240 / loadTotal, barHeight);
		GraphicsUtil.drawText(GraphicsUtil.getString(201), graphics, 120, 272, 16777215, 17);
	}

	/**
	 * Advances loading by one step per tick. Steps below imageCount load an image and cache its
	 * size; later steps pass frame loadStep - imageCount to loadSceneResource; when loadStep
	 * reaches loadTotal the target state is entered. For scene 6 (1 image, total 6): step 0 loads
	 * the image, steps 1..4 run frames 0..3, and step 6 runs an empty frame and enters state 6.
	 */
	private void loadNextResource() {
		if (loadStep < imageCount) {
			sceneImages[loadStep] = GameScreen.loadImage(sceneResources[targetScene][loadStep]);
			imageWidths[loadStep] = (short) sceneImages[loadStep].getWidth();
			imageHeights[loadStep] = (short) sceneImages[loadStep].getHeight();
		} else if (imageCount < loadTotal) {
			loadSceneResource(stage + 1, loadStep - imageCount);
		}
		if (loadStep >= loadTotal) {
			enterState(targetScene);
		}
		// Also runs after enterState has reset loadStep, which leaves it at 1 in the new state;
		// only the loading state reads it.
		loadStep++;
	}

	/**
	 * Frees scene memory: level-like states clear their objects and map, every scene image slot is
	 * emptied, then delay(500) runs System.gc and blocks for half a second.
	 */
	private void releaseScene(int scene) {
		switch (scene) {
		case 6:
		case 9:
		case 13:
		case 17:
		case 19:
			platform.resetState();
			platform.unloadAllImages();
			break;
		default:
			break;
		}
		for (int i = 0; i < 20; i++) {
			sceneImages[i] = null;
		}
		delay(500);
	}

	/**
	 * Shows each loaded logo, centred on white, for at least one second. After the last one it
	 * loads the font and starts the title load with pendingMode 0. With two logos, logo 0 shows
	 * from entry, logo 1 after one second, and the title load starts after another second.
	 */
	private void drawLogo() {
		if (System.currentTimeMillis() - lastLoadTime > 1000L) {
			if (logoIndex >= imageCount - 1) {
				GraphicsUtil.loadStrings("/font.bin");
				changeScene(2);
				pendingMode = 0;
				return;
			}
			lastLoadTime = System.currentTimeMillis();
			logoIndex++;
		}
		short width = imageWidths[logoIndex];
		short height = imageHeights[logoIndex];
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, 320);
		GraphicsUtil.drawClippedImage(240 - width >> 1, 320 - height >> 1, width, height, 0, 0, sceneImages[logoIndex], graphics);
	}

	/**
	 * Paints one frame for sceneState, then any open menu and its title bar, and finally the
	 * soft-key marks so they sit above everything else.
	 */
	public void drawScene() {
		graphics.setFont(GameScreen.font);
		switch (sceneState) {
		case 0:
			drawLogo();
			break;
		case 1:
			// While the logos themselves are loading, the screen is plain white instead of showing
			// a loading bar.
			if (targetScene == 0) {
				GraphicsUtil.fillScreen(graphics, 16777215);
				break;
			}
			drawLoading();
			break;
		case 2:
			if (showMenuBackground) {
				drawMenuBackground();
			}
			if (showMenuFrame) {
				drawPanel(menuX, menuY, menuW, menuH, true);
			}
			if (actionPending) {
				drawActionDialog();
			}
			break;
		case 3:
			drawHelpPage();
			break;
		case 4:
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(sceneImages[0], 0, 0, 0);
			HelpScreen.paintCredits(graphics);
			break;
		case 5:
			HelpScreen.paintEmpty(graphics);
			break;
		case 6:
			platform.tileMap.render(graphics);
			drawTripwire();
			platform.drawObjects();
			drawAmmo();
			drawAimedPropMarker();
			drawFloatingText();
			drawAimedActorMarker();
			drawBombTimer();
			drawHurtBorder();
			// The first targeter gets converging arrows, or the arImage marker in guard mode.
			if (Actor.targeters[0] != null) {
				if (!Actor.taserMode) {
					drawTargetArrows(Actor.targeters[0].x, Actor.targeters[0].y);
				} else {
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(arImage, Actor.targeters[0].x - TileMap.viewX - 22, Actor.targeters[0].y - TileMap.viewY - 44, 0);
				}
			}
			// The action pad is drawn over the level whenever the player is not in free movement;
			// mode 4 has its own two-choice pad.
			if (playerMode != 3 && playerMode != 22) {
				if (playerMode == 4) {
					drawDefuseMenu();
				} else {
					drawActionMenu();
				}
			}
			// Three independent random lines are drawn per frame, so the effect flickers.
			if (Actor.targeters[0] != null && Actor.team[1].stats[8] > 0 && Actor.taserMode) {
				drawTaserBolt();
				drawTaserBolt();
				drawTaserBolt();
			}
			// stats[8] of team member 1 drives guard mode. At 3 one taserCharges charge is used
			// and the value moves to 2; at 1 guard mode and the armed bomb both end.
			if (Actor.targeters[0] != null && Actor.taserMode && Actor.team[1].stats[8] > 0) {
				if (Actor.team[1].stats[8] == 3) {
					Actor.taserCharges--;
					Actor.team[1].stats[8] = 2;
				}
				if (Actor.team[1].stats[8] == 1) {
					Actor.taserMode = false;
					Actor.taserReady = false;
				}
			}
			drawTargetMarker();
			// The aim is updated from the draw pass, and only while the level is unpaused and no
			// menu is open, so the swing freezes under the pause menu.
			if (throwActive) {
				drawAim();
				if (playerMode == 3 && !menuOpen && !GameScreen.paused) {
					updateAim();
				}
			}
			// While flashCount is between 3 and 8 the whole screen is white; at 2 and 1 the grid
			// pattern is drawn. It counts down only within that range.
			if (flashCount > 0 && flashCount < 9) {
				if (flashCount > 2) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 240, 320);
				} else {
					drawFlashGrid();
				}
				flashCount--;
			}
			// Runs every frame of the level, so the start hint appears 10 frames after entry.
			updateHintTimer();
			if (stage == 5) {
				drawTimer(195, 6, 2);
			}
			if (actionPending) {
				drawActionDialog();
			}
			break;
		case 7:
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(sceneImages[0], 0, 0, 0);
			HelpScreen.paintHelp(graphics);
			break;
		case 9:
			drawResultScreen();
			drawTitleBar(GraphicsUtil.textStrings[151]);
			drawBottomButtons(GraphicsUtil.textStrings[48], "", "");
			break;
		case 11:
			graphics.drawImage(backgroundImage, 0, 0, 0);
			drawShopPage();
			// Purchase confirmation overlay; the cannot-buy notice below shows only when the
			// overlay is closed.
			if (showDialog) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(20, (320 - 3 * GameScreen.fontHeight) / 2, 200, 3 * GameScreen.fontHeight);
				drawPanel(20, (320 - 3 * GameScreen.fontHeight) / 2, 200, 3 * GameScreen.fontHeight, false);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16711680);
				graphics.drawString(GraphicsUtil.textStrings[149], 120, (320 - 3 * GameScreen.fontHeight) / 2 + 16, 17);
				drawBottomButtons(GraphicsUtil.textStrings[2], "", GraphicsUtil.textStrings[3]);
				break;
			}
			if (!buyReady) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(20, (320 - 3 * GameScreen.fontHeight) / 2, 200, 3 * GameScreen.fontHeight);
				drawPanel(20, (320 - 3 * GameScreen.fontHeight) / 2, 200, 3 * GameScreen.fontHeight, false);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16711680);
				graphics.drawString(GraphicsUtil.getString(223), 120, (320 - 3 * GameScreen.fontHeight) / 2 + 16, 17);
				drawBottomButtons(GraphicsUtil.textStrings[2], "", "");
				break;
			}
			graphics.setClip(0, 0, 240, 320);
			drawBottomButtons(GraphicsUtil.getString(224), "", GraphicsUtil.textStrings[4]);
			break;
		case 13:
			drawSkillCards();
			drawTitleBar(GraphicsUtil.getString(225));
			// Leaving with unspent points shows the loaded text over the cards with confirm and
			// cancel buttons.
			if (cardPrompt) {
				graphics.setColor(0);
				graphics.fillRect(20, (320 - 3 * GameScreen.fontHeight) / 2 - 10, 200, 5 * GameScreen.fontHeight);
				drawPanel(20, (320 - 3 * GameScreen.fontHeight) / 2 - 10, 200, 5 * GameScreen.fontHeight, false);
				graphics.setClip(0, 0, 240, 320);
				platform.drawText(graphics, 120, (320 - 3 * GameScreen.fontHeight) / 2 + 15, null, true);
				drawBottomButtons(GraphicsUtil.textStrings[2], "", GraphicsUtil.textStrings[3]);
				break;
			}
			drawBottomButtons(GraphicsUtil.textStrings[48], "", "");
			break;
		case 14:
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(backgroundImage, 0, 0, 0);
			drawDialogBoxFrame(20, (320 - 3 * GameScreen.fontHeight) / 2 + 10, 200, 3 * GameScreen.fontHeight);
			graphics.setColor(16777215);
			graphics.drawString(GraphicsUtil.textStrings[promptTextId], 120, (320 - 3 * GameScreen.fontHeight) / 2 + 16, 17);
			drawBottomButtons(GraphicsUtil.textStrings[2], "", GraphicsUtil.textStrings[3]);
			break;
		case 15:
			drawBriefing();
			break;
		case 16:
			drawLevelPreview();
			break;
		case 17:
			drawFailureScreen();
			break;
		case 18:
			drawMiniGame();
			drawFloatingText();
			break;
		case 19:
			drawEnding();
			break;
		default:
			break;
		}
		// The last entry of the list is its title id unless it is -1; the crawl list has no title.
		// The disabled bit is stripped before lookup because showMenu may set it on the title
		// entry of the level list.
		if (menuOpen) {
			drawMenu();
			if (currentRows != emptyRows && currentRows[currentRows.length - 1] != -1) {
				drawTitleBar(GraphicsUtil.getString(clearSelectFlag(currentRows[currentRows.length - 1])));
			}
		}
		drawSoftKeys();
	}

	/**
	 * Draws a help page: the fixed heading, the page's own heading from helpHeadingIds, the loaded body
	 * text and a "page/4" counter flanked by two small triangles built from five lines each.
	 */
	private void drawHelpPage() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString(GraphicsUtil.getString(203), 120, 5, 17);
		graphics.drawString(GraphicsUtil.textStrings[helpHeadingIds[helpPage]], 10, 5 + GameScreen.fontHeight + 2, 20);
		platform.drawText(graphics, 120, 10 + 2 * GameScreen.fontHeight, null, true);
		graphics.drawString(" " + (1 + helpPage) + "/" + "4" + " ", 120, 320, 33);
		for (int i = 0; i < 5; i++) {
			graphics.drawLine(100 + i, 318 - GameScreen.fontHeight / 2 - i, 100 + i, 319 - GameScreen.fontHeight / 2 + i);
			graphics.drawLine(140 - i, 318 - GameScreen.fontHeight / 2 - i, 140 - i, 319 - GameScreen.fontHeight / 2 + i);
		}
	}

	/**
	 * Left and right cycle the four pages with wrap-around and load page text strings[195 + page].
	 * Either dialog key leaves through HelpScreen.exitScreen.
	 */
	private void updateHelpPage() {
		if (GameScreen.isLeftPressed()) {
			if (helpPage > 0) {
				helpPage--;
			} else {
				helpPage = 3;
			}
			platform.layoutText(GraphicsUtil.textStrings[195 + helpPage], 210, 250, null);
		}
		if (GameScreen.isRightPressed()) {
			if (helpPage < 3) {
				helpPage++;
			} else {
				helpPage = 0;
			}
			platform.layoutText(GraphicsUtil.textStrings[195 + helpPage], 210, 250, null);
		}
		if (GameScreen.isPressed(64) || GameScreen.isPressed(32)) {
			HelpScreen.exitScreen();
		}
		updateScrollBar();
	}

	/**
	 * Scrolls the ending text up 3 pixels per frame from y 320 until its bottom edge reaches about
	 * y 20, then finishes exactly as updateEnding does. The clip stops at y 302, and that strip is
	 * repainted black so the button stays readable.
	 */
	private void drawEnding() {
		graphics.setClip(0, 0, 240, 302);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		platform.drawText(graphics, 120, scrollPosY, null, true);
		if (scrollPosY > 320 - platform.textHeight - 300) {
			scrollPosY -= 3;
		} else {
			pendingMode = 3;
			changeScene(2);
			// Finishing the newest open level unlocks one more; replaying an older level leaves
			// unlockedLevel unchanged.
			if (stage == unlockedLevel - 1) {
				unlockedLevel++;
			}
			saveProgress();
			showMenu(levelRows, 0);
			resetLevelState();
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 302, 240, 18);
		graphics.setColor(16777215);
		drawBottomButtons(GraphicsUtil.textStrings[2], "", "");
	}

	/**
	 * Lets key 32 skip the ending and finish straight away.
	 */
	private void updateEnding() {
		if (GameScreen.isPressed(32)) {
			pendingMode = 3;
			changeScene(2);
			if (stage == unlockedLevel - 1) {
				unlockedLevel++;
			}
			saveProgress();
			showMenu(levelRows, 0);
			resetLevelState();
		}
	}

	/**
	 * Pauses the level when the canvas is hidden or shown again: the level stays frozen under the
	 * menu rows until a row resumes or leaves it.
	 */
	public static void pauseWithMenu(byte[] rows, int arg) {
		GameScreen.paused = true;
		showMenu(rows, arg);
	}

	/**
	 * Clears the GameScreen pause flag.
	 */
	public static void unpause() {
		if (!GameScreen.paused) {
			return;
		}
		GameScreen.paused = false;
	}

	/**
	 * One logic tick. The queued music request is flushed first. A paused level keeps its pause
	 * menu open (showMenu returns at once when it is already showing). Otherwise the state
	 * advances loading, the title counters, the level simulation or the minigame. The counters at
	 * the end run for every state except the title, which increments them itself and returns.
	 */
	public void updateLogic() {
		flushSound();
		if (GameScreen.paused) {
			if (sceneState == 6) {
				showMenu(selectRows, 0);
			}
			return;
		}
		switch (sceneState) {
		case 1:
			loadNextResource();
			break;
		case 2:
			// pendingMode 0 means the first arrival at the title, so the sound question opens with
			// arg 1, which hides the back mark.
			switch (pendingMode) {
			case 0:
				showMenu(soundRows, 1);
				pendingMode = 1;
				frameCounter++;
				countdown--;
				hostageTimer--;
				return;
			default:
				frameCounter++;
				countdown--;
				hostageTimer--;
				return;
			}
		case 6:
			// Counts the delayed tile refresh down to 1 and then performs it with the opposite
			// flag from the immediate refresh in performPadAction.
			if (delayTimer > 1) {
				delayTimer--;
			}
			if (delayTimer == 1) {
				TileMap.refreshTiles(false, (byte) targetCol, (byte) targetRow);
				delayTimer = 0;
			}
			// The simulation is frozen under a dialog. A timed message (type 2) counts dayCounter
			// down and closes itself at 12.
			if (actionPending) {
				if (actionType == 2 && dayCounter > 0) {
					dayCounter--;
					if (dayCounter == 12) {
						carrierCountdown = 9;
						actionPending = false;
						TileMap.setFocus(Actor.team[0], true);
					}
				}
				break;
			}
			// Order within a tick: level clock, charge, objects, goal check, then failure check. A
			// tick that both meets the goals and fails ends with levelOutcome 2, because the failure
			// check runs last.
			updateTimer(1);
			detonateBomb();
			platform.updateObjects();
			checkSuccess();
			checkFailure();
			break;
		case 18:
			tickMiniGame();
			break;
		default:
			break;
		}
		frameCounter++;
		countdown--;
		hostageTimer--;
	}

	/**
	 * Fires when bombTimer is 1 and an object is selected: its tile is refreshed, an explosion
	 * effect spawns 6 pixels below it and it is removed.
	 */
	private void detonateBomb() {
		if (bombTimer == 1 && selectedSprite != null) {
			TileMap.clearKind(targetCol, targetRow);
			Actor.spawnEffect(selectedSprite.x, selectedSprite.y + 6, 3);
			selectedSprite.dead = true;
			selectedSprite = null;
		}
	}

	/**
	 * Blinks a 5-pixel red square on the charge, one bit of the fixed mask per tick, and floats
	 * the whole seconds left: at 30, 20 and 10 it shows 3, 2 and 1. Nothing is drawn at 32 and
	 * above, so the first ticks after placement at 40 are blank.
	 */
	private void drawBombTimer() {
		if (bombTimer == 0) {
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16711680);
		// blink pattern of the bomb light, one bit per tick
		if (bombTimer < 32 && (1 << bombTimer & 0x81042255) != 0) {
			graphics.fillRect(selectedSprite.x - TileMap.viewX, selectedSprite.y - TileMap.viewY, 5, 5);
		}
		graphics.setColor(16777215);
		if (bombTimer % 10 == 0 && bombTimer < 32) {
			showFloatingText("" + bombTimer / 10, selectedSprite.x + 5, selectedSprite.y);
		}
	}

	/**
	 * Hides both soft-key marks.
	 */
	public static void clearSoftKeys() {
		topMarkIndex = -1;
		bottomMarkIndex = -1;
	}

	/**
	 * Draws the left mark at x 2 and the right mark at x 228, each taken from the 10-pixel cell of
	 * signImage at index * 10.
	 */
	private static void drawSoftKeys() {
		if (topMarkIndex != -1) {
			GraphicsUtil.drawClippedImage(2, 308, 10, 10, 10 * topMarkIndex, 0, signImage, graphics);
		}
		if (bottomMarkIndex != -1) {
			GraphicsUtil.drawClippedImage(228, 308, 10, 10, 10 * bottomMarkIndex, 0, signImage, graphics);
		}
	}

	/**
	 * Up arrow from signImage at source x 40, drawn above a scrolling list.
	 */
	public static void drawUpArrow(int x, int y) {
		GraphicsUtil.drawClippedImage(x, y, 6, 10, 40, 0, signImage, graphics);
	}

	/**
	 * Second arrow from signImage at source x 46, drawn below a scrolling list.
	 */
	public static void drawDownArrow(int x, int y) {
		GraphicsUtil.drawClippedImage(x, y, 6, 10, 46, 0, signImage, graphics);
	}

	/**
	 * Opens rows as the modal menu, doing nothing if that list is already open. The disabled bits
	 * are cleared and then set again per list, so which rows are enabled depends only on the
	 * current state. Each list can override the centred default layout, the preselected row and
	 * the soft-key marks.
	 */
	public static void showMenu(byte[] rows, int arg) {
		if (menuOpen && rows == currentRows) {
			return;
		}
		if (!GameScreen.menuLocked) {
			GameScreen.menuLocked = true;
		}
		GameScreen.clearKeys();
		menuArg = arg;
		rowCount = rows.length - 1;
		// Fits at most half the screen. With rowHeight 18, 160 / 18 - 1 = 7, so the 16 level rows
		// show 7 at a time.
		visibleRows = Math.min(160 / rowHeight - 1, rowCount);
		menuX = 0;
		// Centres the window on y 160. With 7 visible rows of height 18 it starts at 160 - 3 * 18
		// = 106.
		menuY = 160 - (visibleRows >> 1) * rowHeight;
		menuW = 240;
		menuH = visibleRows * rowHeight + 35;
		showMenuBackground = true;
		showMenuFrame = false;
		topMarkIndex = 0;
		bottomMarkIndex = 2;
		// bit 0x80 of a row id marks the row as disabled
		for (int i = 0; i < rows.length - 1; i++) {
			rows[i] &= ~0x80;
		}
		selectedRow = 0;
		// The start menu sits on the right half and has no back mark. Row 1 (level list) is
		// preselected once a level beyond the first is open, and disabled otherwise.
		if (rows == startMenuRows) {
			menuX = 120;
			menuY = 160;
			menuW = 120;
			topMarkIndex = 0;
			if (unlockedLevel > 1) {
				selectedRow = 1;
			} else {
				rows[1] |= 0x80;
			}
			pendingMode = 2;
			bottomMarkIndex = -1;
		} else if (rows == selectRows) {
			showMenuBackground = false;
			showMenuFrame = true;
		} else if (rows == optionRows) {
			if (sceneState == 6) {
				rows[1] |= 0x80;
			}
		} else if (rows == soundRows) {
			if (menuArg == 1) {
				bottomMarkIndex = -1;
			}
		} else if (rows == levelRows) {
			menuY = 30;
			for (int i = rowCount; i > unlockedLevel; i--) {
				rows[i] |= 0x80;
			}
			selectedRow = unlockedLevel == 16 ? 15 : unlockedLevel;
		}
		// Recomputed after choosing selectedRow so the preselected row is inside the window.
		firstVisibleRow = computeFirstVisible();
		selectPhase = 1;
		menuOpen = true;
		currentRows = rows;
		updateSelectWidth();
	}

	/**
	 * Returns the row id without the disabled bit, 0x80.
	 */
	public static byte clearSelectFlag(byte row) {
		return (byte) (row & ~0x80);
	}

	/**
	 * A row is enabled when bit 0x80 is clear.
	 */
	public static boolean isEnabled(byte row) {
		return (row & 0x80) == 0;
	}

	/**
	 * Caches the label width of the selected row and scrolls the window to keep it visible; call
	 * it after every change to selectedRow.
	 */
	public static void updateSelectWidth() {
		selectedTextWidth = GameScreen.font.stringWidth(GraphicsUtil.getString(clearSelectFlag(currentRows[selectedRow])));
		firstVisibleRow = computeFirstVisible();
	}

	/**
	 * Back target: the start menu on the title state, the pause menu anywhere else.
	 */
	public static void returnToMenu() {
		showMenu(sceneState == 2 ? startMenuRows : selectRows, 0);
	}

	/**
	 * Keeps the selected row centred in the window and clamps at both ends. With 16 rows and 7
	 * visible: row 2 gives 0, row 10 gives 10 - 3 = 7, and row 14 gives 16 - 7 = 9 because 14 + 3
	 * reaches the end.
	 */
	private static int computeFirstVisible() {
		return visibleRows >= rowCount ? 0
				: selectedRow - (visibleRows >> 1) <= 0 ? 0 : selectedRow + (visibleRows >> 1) >= rowCount ? rowCount - visibleRows : selectedRow - (visibleRows >> 1);
	}

	/**
	 * Draws the open menu: the crawl text for emptyRows, otherwise optional artwork, a backing
	 * panel, a highlight box sized to the selected label, the visible rows with disabled ones
	 * greyed (and locked in the level list), scroll arrows and the level preview.
	 * handleMenuSelection runs at the end, so a confirmed row takes effect in the draw pass after
	 * the key was read.
	 */
	private void drawMenu() {
		graphics.setClip(0, 0, 240, 320);
		if (currentRows == emptyRows) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			platform.drawText(graphics, 120, scrollPosY, null, true);
			handleMenuSelection();
			// The crawl scrolls itself 3 pixels per frame and stops at the same limit as manual
			// scrolling.
			if (scrollPosY > 320 - platform.textHeight - 10) {
				scrollPosY -= 3;
			}
			return;
		}
		// The sound and toggle artwork is drawn only until auImage is dropped by the toggle
		// answer; afterwards these lists show plain text.
		if (currentRows == soundRows && sceneState != 6 && auImage != null) {
			GraphicsUtil.drawClippedImage(69, 80, 101, 62, 0, 0, auImage, graphics);
		}
		if (currentRows == vibrationRows && sceneState != 6 && auImage != null) {
			GraphicsUtil.drawClippedImage(89, 80, 88, 62, 101, 0, auImage, graphics);
		}
		if (currentRows == selectRows || currentRows == optionRows || sceneState == 6) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(2, menuY + 5, 236, visibleRows * rowHeight + 15);
			drawPanel(2, menuY + 5, 236, visibleRows * rowHeight + 15, false);
		}
		highlightWidth = GameScreen.font.stringWidth(GraphicsUtil.getString(clearSelectFlag(currentRows[selectedRow])));
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		// The highlight box is 30 pixels wider than the selected label and sits at the row's
		// offset inside the visible window.
		graphics.fillRect(menuX + (menuW >> 1) - highlightWidth / 2 - 15, menuY + 10 + (selectedRow - firstVisibleRow) * rowHeight, highlightWidth + 30,
				GameScreen.fontHeight + 10);
		drawPanel(menuX + (menuW >> 1) - highlightWidth / 2 - 15, menuY + 10 + (selectedRow - firstVisibleRow) * rowHeight, highlightWidth + 30,
				GameScreen.fontHeight + 10, false);
		int first = computeFirstVisible();
		for (int i = first; i < first + visibleRows; i++) {
			GraphicsUtil.drawShadowedText(GraphicsUtil.getString(clearSelectFlag(currentRows[i])), graphics, menuX + (menuW >> 1), menuY + 15 + (i - first) * rowHeight,
					isEnabled(currentRows[i]) ? 16777215 : 8947848, 2556673, 17);
			// Disabled level rows get a lock drawn 15 pixels left of their centred label.
			if (currentRows == levelRows && !isEnabled(currentRows[i])) {
				graphics.setClip(0, 0, 240, 320);
				int textWidth = GameScreen.font.stringWidth(GraphicsUtil.getString(clearSelectFlag(currentRows[i])));
				graphics.drawImage(lockImage, 120 - textWidth / 2 - 15, menuY + 15 + (i - first) * rowHeight, 0);
			}
		}
		menuTicks++;
		arrowBlink = (arrowBlink + 1) % 2;
		// Arrows are shown only when the list is longer than the window, and not in the frame
		// where a row was just confirmed.
		if (visibleRows < rowCount && selectPhase != 2) {
			drawUpArrow(menuX + (menuW >> 1) - 3, menuY + 6 + arrowBlink);
			drawDownArrow(menuX + (menuW >> 1) - 3, menuY + menuH - 10 - 15 - arrowBlink);
		}
		if (currentRows == levelRows) {
			drawDialogBoxFrame(20, 215, 200, 81);
			// The preview for the selected level row is centred in a 200x81 frame under the list.
			drawLevelCard(120 - cardRects[cardIndexMap[selectedRow]][0] / 2, 200 + (81 - cardRects[cardIndexMap[selectedRow]][1]) / 2 + 15, selectedRow);
		}
		// The overwrite confirmation blacks out the menu behind it.
		if (showTip) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			drawConfirmDialog();
		}
		handleMenuSelection();
	}

	/**
	 * Acts once on selectedItem after a confirm (selectPhase 2). menuOpen is cleared first, so
	 * each case either reopens a list through showMenu, opens a dialog through actionPending, or
	 * leaves the menu closed.
	 */
	private void handleMenuSelection() {
		switch (selectPhase) {
		case 2:
			menuOpen = false;
			switch (selectedItem) {
			case 6:
				// A new game over existing progress first asks for confirmation; with nothing
				// unlocked it goes straight to the difficulty choice in new-game mode.
				if (unlockedLevel > 1) {
					// Reopens the menu at once so the confirmation is drawn over it and
					// updateScene reads its keys.
					showTip = true;
					menuOpen = true;
					selectPhase = 1;
					platform.layoutText(GraphicsUtil.textStrings[43], 230, 50, null);
					break;
				}
				showMenu(difficultyRows, 1);
				break;
			case 7:
				showMenu(levelRows, 0);
				break;
			case 8:
				HelpScreen.enterMode(sceneState, 7);
				clearSoftKeys();
				bottomMarkIndex = 2;
				break;
			case 9:
				showMenu(optionRows, 0);
				break;
			case 10:
				HelpScreen.enterMode(sceneState, 3);
				clearSoftKeys();
				topMarkIndex = 0;
				bottomMarkIndex = 2;
				helpPage = 0;
				platform.layoutText(GraphicsUtil.textStrings[195], 210, 250, null);
				break;
			case 11:
				HelpScreen.enterMode(sceneState, 4);
				clearSoftKeys();
				bottomMarkIndex = 2;
				break;
			case 12:
				platform.layoutText(GraphicsUtil.textStrings[18], 230, 50, null);
				actionPending = true;
				actionType = 6;
				break;
			case 13:
				resumeLevel();
				break;
			case 14:
				// With stage -1 the objectives come from strings[190]; actionType is then set to
				// 3, overriding the 8 that showObjectives sets.
				if (stage == -1) {
					platform.layoutText(GraphicsUtil.textStrings[190], 230, 50, null);
				} else {
					showObjectives(GraphicsUtil.getString(226) + GraphicsUtil.textStrings[93 + stage] + "\n" + "\n" + GraphicsUtil.getString(227));
				}
				actionPending = true;
				actionType = 3;
				break;
			case 15:
				platform.layoutText(GraphicsUtil.textStrings[191], 230, 50, null);
				actionPending = true;
				actionType = 5;
				break;
			// Sound on: during the first run the toggle question follows, otherwise the options
			// list returns. Music 0 is queued right away.
			case 16:
				soundOn = true;
				SoundManager.setSoundEnabled(soundOn);
				if (pendingMode == 1) {
					showMenu(vibrationRows, 0);
				} else {
					showMenu(optionRows, 0);
				}
				queueSound(0, -1);
				break;
			case 17:
				soundOn = false;
				SoundManager.setSoundEnabled(soundOn);
				if (pendingMode == 1) {
					showMenu(vibrationRows, 0);
					break;
				}
				showMenu(optionRows, 0);
				break;
			case 19:
				showMenu(soundRows, 0);
				break;
			case 20:
				showMenu(vibrationRows, 0);
				break;
			// Toggle answer: during the first run it ends at the start menu with saved progress
			// loaded; auImage is dropped because its artwork is only shown on these two questions.
			case 22:
				if (pendingMode == 1) {
					showMenu(startMenuRows, 0);
					pendingMode = 2;
					loadProgress();
				} else {
					showMenu(optionRows, 0);
				}
				vibrationOn = true;
				auImage = null;
				break;
			case 23:
				if (pendingMode == 1) {
					showMenu(startMenuRows, 0);
					pendingMode = 2;
					loadProgress();
				} else {
					showMenu(optionRows, 0);
				}
				vibrationOn = false;
				auImage = null;
				break;
			// Row 0 opens the brief screen with its own text; dayCounter 0 makes the first confirm
			// there load the second text.
			case 25:
				setPendingScene(15);
				platform.layoutText(GraphicsUtil.textStrings[189], 210, 90, null);
				dayCounter = 0;
				break;
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
				// Brief text for rows 1..15 is strings[78 + selectedRow - 1], so row 3 uses
				// strings[80].
				setPendingScene(15);
				platform.layoutText(GraphicsUtil.textStrings[78 + selectedRow - 1], 210, 90, null);
				dayCounter = 0;
				break;
			case 41:
				platform.layoutText(GraphicsUtil.textStrings[42], 230, 50, null);
				actionPending = true;
				actionType = 4;
				break;
			case 59:
				showMenu(difficultyRows, 0);
				break;
			case 60:
			case 61:
				// From the options (arg 0) these rows only go back. In new-game mode (arg 1) they
				// set the six difficulty values and start the crawl text.
				if (menuArg == 0) {
					showMenu(optionRows, 0);
					break;
				}
				// Normal difficulty values; hard mode lowers each of the six by one.
				if (selectedItem == 60) {
					hardMode = false;
					Actor.waitTimes[0] = 4;
					Actor.waitTimes[1] = 3;
					Actor.waitTimes[2] = 6;
					Actor.waitTimes[3] = 3;
					Actor.waitTimes[4] = 4;
					Actor.waitTimes[5] = 5;
				} else {
					hardMode = true;
					Actor.waitTimes[0] = 3;
					Actor.waitTimes[1] = 2;
					Actor.waitTimes[2] = 5;
					Actor.waitTimes[3] = 2;
					Actor.waitTimes[4] = 3;
					Actor.waitTimes[5] = 4;
				}
				showMenu(emptyRows, 0);
				scrollPosY = 320;
				crawlPage = 0;
				platform.layoutText(GraphicsUtil.textStrings[0], 210, 1000, null);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the objectives text: one progress line per goal present in levelGoals[stage], each
	 * shown capped at its target, so 11 of 9 reads 9/9. The text and a 120x200 box go to
	 * platform.layoutText, and actionType 8 is set. The stage -1 level shows a fixed text instead.
	 */
	private void showObjectives(String text) {
		if (stage == -1) {
			String message = GraphicsUtil.getString(235);
			platform.layoutText(message, 120, 200, null);
			actionPending = true;
			actionType = 8;
			return;
		}
		if (levelGoals[stage][0] != -1) {
			text = text + GraphicsUtil.getString(228) + (Actor.scoreCounters[2] <= levelGoals[stage][0] ? Actor.scoreCounters[2] : levelGoals[stage][0]) + "/"
					+ levelGoals[stage][0] + "\n";
		}
		// Stage 9 has no count line, matching checkTerroristsSubdued, which always passes for it.
		if (levelGoals[stage][2] != -1 && stage != 9) {
			int count = Actor.scoreCounters[0] + Actor.scoreCounters[1] + extraKills - bossesCaptured;
			text = text + GraphicsUtil.getString(229) + (count <= levelGoals[stage][2] ? count : levelGoals[stage][2]) + "/" + levelGoals[stage][2] + "\n";
		}
		if (levelGoals[stage][10] != -1) {
			int count = Actor.scoreCounters[1] - bossesCaptured;
			text = text + GraphicsUtil.getString(230) + (count <= levelGoals[stage][10] ? count : levelGoals[stage][10]) + "/" + levelGoals[stage][10] + "\n";
		}
		if (levelGoals[stage][6] != -1) {
			int count = bossesCaptured;
			// This goal is a single flag, so it reads at most 1/1.
			text = text + GraphicsUtil.getString(231) + (count <= 1 ? count : 1) + "/" + 1 + "\n";
		}
		if (levelGoals[stage][8] != -1) {
			int count = Actor.scoreCounters[3];
			text = text + GraphicsUtil.getString(232) + (count <= levelGoals[stage][8] ? count : levelGoals[stage][8]) + "/" + levelGoals[stage][8] + "\n";
		}
		// Shown when column 4 is present, but the target printed is column 3, the same column
		// checkBombsDefused compares scoreCounters[7] against.
		if (levelGoals[stage][4] != -1) {
			int count = Actor.scoreCounters[7];
			text = text + GraphicsUtil.getString(233) + (count <= levelGoals[stage][3] ? count : levelGoals[stage][3]) + "/" + levelGoals[stage][3] + "\n";
		}
		if (levelGoals[stage][11] != -1) {
			int count = tripwiresDisarmed;
			text = text + GraphicsUtil.getString(234) + (count <= levelGoals[stage][11] ? count : levelGoals[stage][11]) + "/" + levelGoals[stage][11] + "\n";
		}
		// Stage 4 also lists its single rescue, which checkHostagesRescued uses for that stage.
		if (stage == 4) {
			text = text + GraphicsUtil.getString(236) + rescueCount + "/" + 1;
		}
		platform.layoutText(text, 120, 200, null);
		actionPending = true;
		actionType = 8;
	}

	/**
	 * Moves the highlight with wrap-around and shows the left mark only on enabled rows. Mask 48
	 * (bits 32 and 16) confirms an enabled row; key 64 backs out unless the right mark is hidden.
	 */
	private void updateSelectInput() {
		if (selectPhase != 1) {
			return;
		}
		if (GameScreen.isUpPressed()) {
			selectedRow = selectedRow == 0 ? rowCount - 1 : selectedRow - 1;
			updateSelectWidth();
			topMarkIndex = isEnabled(currentRows[selectedRow]) ? 0 : -1;
		} else if (GameScreen.isDownPressed()) {
			selectedRow = selectedRow == rowCount - 1 ? 0 : selectedRow + 1;
			updateSelectWidth();
			topMarkIndex = isEnabled(currentRows[selectedRow]) ? 0 : -1;
		}
		if (GameScreen.isPressed(48) && isEnabled(currentRows[selectedRow])) {
			clearSoftKeys();
			selectPhase = 2;
			selectedItem = clearSelectFlag(currentRows[selectedRow]);
		}
		if (GameScreen.isPressed(64)) {
			if (bottomMarkIndex == -1) {
				return;
			}
			clearSoftKeys();
			// Back in the pause menu acts like the resume row.
			if (currentRows == selectRows) {
				selectPhase = 2;
				selectedItem = 13;
			} else if (currentRows == levelRows) {
				// Back from the level list returns to the start menu and forces the title state
				// directly, without loading.
				showMenu(startMenuRows, 0);
				sceneState = 2;
				targetScene = 2;
			} else {
				returnToMenu();
			}
		}
	}

	/**
	 * Runs System.gc and then blocks the calling thread for millis milliseconds; an interruption
	 * is only logged.
	 */
	public static void delay(int millis) {
		System.gc();
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			GameScreen.logError("releasePage  sleep error");
			e.printStackTrace();
		}
	}

	/**
	 * Records only the latest request. flushSound plays it at the start of the next logic tick and
	 * clears the flag, so several requests in one tick collapse to the last one.
	 */
	public static void queueSound(int soundId, int loop) {
		pendingSoundFlags |= 2;
		pendingSoundId = soundId;
		pendingSoundLoop = loop;
	}

	public static void flushSound() {
		if ((pendingSoundFlags & 2) != 0) {
			SoundManager.playMidi(pendingSoundId, pendingSoundLoop);
		}
		pendingSoundFlags = 0;
	}

	/**
	 * Applies the sound setting and loads the four music tracks the first time. Later calls reuse
	 * the stored ids as long as resourceIds[0] is not negative.
	 */
	public static void loadMusic() {
		SoundManager.setSoundEnabled(soundOn);
		if (resourceIds == null) {
			resourceIds = new int[4];
			for (int i = 0; i < 4; i++) {
				resourceIds[i] = -1;
			}
		}
		if (resourceIds[0] < 0) {
			resourceIds[0] = SoundManager.loadMidi("caidan");
			resourceIds[1] = SoundManager.loadMidi("gaming");
			resourceIds[2] = SoundManager.loadMidi("gaming2");
			resourceIds[3] = SoundManager.loadMidi("gaming3");
		}
	}

	/**
	 * Remembers the object and tile that the next pad action will act on.
	 */
	public static void setSelectedSprite(Actor sprite, int col, int row) {
		selectedSprite = sprite;
		targetCol = col;
		targetRow = row;
	}

	/**
	 * Moves the pad highlight and fires the chosen action. Key 64 returns to free movement. Mode 4
	 * has two slots toggled by up or down. The other modes use slot 1 up, 2 down, 3 left, 4 right,
	 * and refuse moves into slots 2 and 3 under the same conditions that drawActionMenu greys them
	 * for.
	 */
	private void updatePadInput() {
		if (GameScreen.isPressed(64)) {
			setPlayerMode(3);
			return;
		}
		if (playerMode == 4) {
			if (GameScreen.isPressed(512) || GameScreen.isUpPressed() || GameScreen.isPressed(32768) || GameScreen.isDownPressed()) {
				selectSubIndex = selectSubIndex == 0 ? 1 : 0;
			}
			// Mode 4: slot 0 just closes the pad, and slot 1 starts the pipe game before
			// closing it.
			if (GameScreen.isPressed(32) || GameScreen.isPressed(16) || GameScreen.isPressed(4096)) {
				if (selectSubIndex == 0) {
					setPlayerMode(3);
				}
				if (selectSubIndex == 1) {
					startPipeGame();
					setPlayerMode(3);
				}
			}
			return;
		}
		if (selectSubIndex == 0) {
			if (GameScreen.isPressed(512) || GameScreen.isUpPressed()) {
				selectSubIndex = 1;
			}
			// The down slot needs a skill charge, nothing in flight and no fog block.
			if ((GameScreen.isPressed(32768) || GameScreen.isDownPressed()) && Actor.flashBangs > 0 && !throwInFlight && !checkBlockedByFog()) {
				selectSubIndex = 2;
			}
			// The left slot is refused in mode 2 without an armed bomb, when team member 1 has no
			// HP, or when blocked by fog.
			if (GameScreen.isPressed(2048) || GameScreen.isLeftPressed()) {
				if (playerMode == 2 && !Actor.taserReady) {
					return;
				}
				if (Actor.team[1].stats[0] <= 0) {
					return;
				}
				if (checkBlockedByFog()) {
					return;
				}
				selectSubIndex = 3;
			}
			if (GameScreen.isPressed(8192) || GameScreen.isRightPressed()) {
				selectSubIndex = 4;
			}
		}
		if (selectSubIndex == 1) {
			if (GameScreen.isPressed(32768) || GameScreen.isDownPressed()) {
				selectSubIndex = 0;
			}
			// From the up or down slot, left additionally needs a taserCharges charge.
			if (GameScreen.isLeftPressed() && Actor.taserCharges > 0) {
				if (playerMode == 2 && !Actor.taserReady) {
					return;
				}
				if (Actor.team[1].stats[0] <= 0) {
					return;
				}
				if (checkBlockedByFog()) {
					return;
				}
				selectSubIndex = 3;
			}
			if (GameScreen.isRightPressed()) {
				selectSubIndex = 4;
			}
		}
		if (selectSubIndex == 2) {
			if (GameScreen.isPressed(512) || GameScreen.isUpPressed()) {
				selectSubIndex = 0;
			}
			if (GameScreen.isLeftPressed() && Actor.taserCharges > 0) {
				if (playerMode == 2 && !Actor.taserReady) {
					return;
				}
				if (Actor.team[1].stats[0] <= 0) {
					return;
				}
				if (checkBlockedByFog()) {
					return;
				}
				selectSubIndex = 3;
			}
			if (GameScreen.isRightPressed()) {
				selectSubIndex = 4;
			}
		}
		if (selectSubIndex == 3) {
			if (GameScreen.isPressed(8192) || GameScreen.isRightPressed()) {
				selectSubIndex = 0;
			}
			if (GameScreen.isUpPressed()) {
				selectSubIndex = 1;
			}
			if (GameScreen.isDownPressed() && Actor.flashBangs > 0 && !throwInFlight && !checkBlockedByFog()) {
				selectSubIndex = 2;
			}
		}
		if (selectSubIndex == 4) {
			if (GameScreen.isPressed(2048) || GameScreen.isLeftPressed()) {
				selectSubIndex = 0;
			}
			if (GameScreen.isUpPressed()) {
				selectSubIndex = 1;
			}
			if (GameScreen.isDownPressed() && Actor.flashBangs > 0 && !throwInFlight && !checkBlockedByFog()) {
				selectSubIndex = 2;
			}
		}
		// Masks 32, 16 and 4096 all perform the highlighted action.
		if (GameScreen.isPressed(32) || GameScreen.isPressed(16) || GameScreen.isPressed(4096)) {
			performPadAction(selectSubIndex);
		}
	}

	/**
	 * Records a capture: returns to free movement, writes two frame values through padEmitterSlot and
	 * padBoxSlot, hides the red line by zeroing both y values and counts the capture for stage 10's
	 * goal.
	 */
	public static void disarmTripwire() {
		setPlayerMode(3);
		Actor.storeFrameValue(padEmitterSlot, 18, (byte) -1);
		Actor.storeFrameValue(padBoxSlot, 3, (byte) 4);
		linePoints[1][1] = 0;
		linePoints[0][1] = 0;
		Actor.scoreCounters[8]++;
		tripwiresDisarmed++;
		showFloatingText(GraphicsUtil.getString(237), Actor.team[0].x, Actor.team[0].y);
	}

	/**
	 * Performs the pad action in slot action. In mode 2 the slots are team commands: shop, aim,
	 * guard toggle and wait toggle. In the other modes they act on selectedSprite: remove, remove
	 * and aim, timed tile refresh, and place a charge. Slot 0 only closes the pad.
	 */
	private void performPadAction(int action) {
		switch (action) {
		case 0:
			setPlayerMode(3);
			break;
		case 1:
			if (playerMode == 2) {
				setPendingScene(11);
				shopCursor = 0;
				// The shop ticker restarts below its box and is given the first item's
				// description.
				scrollPosY = 3 * GameScreen.fontHeight;
				platform.layoutText(GraphicsUtil.textStrings[shopDescriptionIds[shopCursor]], 190, 3 * GameScreen.fontHeight, null);
				break;
			}
			TileMap.clearKind(targetCol, targetRow);
			setPlayerMode(3);
			// On stages 9, 11 and 14 the removed object's stats[2] picks a sound; here only values
			// 1..19 play one.
			if ((stage == 9 || stage == 14 || stage == 11) && selectedSprite.stats[2] > 0 && selectedSprite.stats[2] < 20) {
				Actor.showLevelPreviewOnce(selectedSprite.stats[2]);
			}
			selectedSprite.dead = true;
			selectedSprite = null;
			platform.updateObjects();
			break;
		case 2:
			// A second throw cannot start while one is in flight.
			if (throwInFlight) {
				break;
			}
			if (playerMode == 2) {
				throwAiming = true;
				throwActive = true;
				setPlayerMode(3);
				break;
			}
			TileMap.clearKind(targetCol, targetRow);
			setPlayerMode(3);
			if ((stage == 9 || stage == 14 || stage == 11) && selectedSprite.stats[2] > 0) {
				Actor.showLevelPreviewOnce(selectedSprite.stats[2]);
			}
			selectedSprite.dead = true;
			selectedSprite = null;
			throwAiming = true;
			throwActive = true;
			platform.updateObjects();
			break;
		case 3:
			if (playerMode == 2) {
				if (Actor.taserReady) {
					Actor.taserMode = !Actor.taserMode;
					setPlayerMode(3);
				}
				break;
			}
			// Refreshes the tiles now, and again 20 ticks later through delayTimer with the flag
			// false.
			TileMap.refreshTiles(true, (byte) targetCol, (byte) targetRow);
			delayTimer = 20;
			setPlayerMode(3);
			platform.updateObjects();
			break;
		case 4:
			if (playerMode == 2) {
				// Toggles the team wait flag and lets all three members react immediately.
				Actor.mirrored = !Actor.mirrored;
				setPlayerMode(3);
				Actor.team[0].refreshIdlePose();
				Actor.team[1].refreshIdlePose();
				Actor.team[2].refreshIdlePose();
				break;
			}
			setPlayerMode(3);
			// The charge goes off when bombTimer, starting at 40, reaches 1 in detonateBomb; the
			// object is flagged so it can be told apart meanwhile.
			bombTimer = 40;
			deathOffset = 9;
			if ((stage == 9 || stage == 14 || stage == 11) && selectedSprite.stats[2] > 0) {
				Actor.showLevelPreviewOnce(selectedSprite.stats[2]);
			}
			selectedSprite.flagArray[3] = true;
			showFloatingText(GraphicsUtil.textStrings[166], Actor.team[0].x, Actor.team[0].y);
			break;
		default:
			break;
		}
	}

	/**
	 * Changes the input mode and resets the highlighted slot. A switch from mode 1 to mode 2, and
	 * any change while paused, is refused. The aim angle is also re-derived from the leader's
	 * facing.
	 */
	public static void setPlayerMode(int mode) {
		if (playerMode == 1 && mode == 2 || GameScreen.paused) {
			return;
		}
		setAimDirection(Actor.team[0].stats[3]);
		playerMode = mode;
		selectSubIndex = 0;
	}

	/**
	 * Draws the pad and then the four action icons of the set for playerMode (1 or 2), using the
	 * selected-look rectangle for the highlighted slot. It adds the taserCharges and flashBangs
	 * counts and grey covers over slots whose action is currently refused.
	 */
	private void drawActionMenu() {
		drawDirectionPad();
		// The icon table is built on each call, so the decrement for the selected slot never
		// carries over to the next frame.
		int[][] icons = { { 19, 9, 13, 15 }, { 17, 9, 11, 7 } };
		int size = 140;
		int[][] positions = { { (240 - size) / 2 + 60, (320 - size) / 2 + 11 }, { (240 - size) / 2 + 56, (320 - size) / 2 + 106 }, { (240 - size) / 2 + 12, 148 },
				{ (240 - size) / 2 + 110, 150 } };
		if (selectSubIndex > 0) {
			// selectSubIndex 1..4 maps to icon positions 0..3: up, down, left, right.
			icons[playerMode - 1][selectSubIndex - 1] = icons[playerMode - 1][selectSubIndex - 1] - 1;
		}
		for (int i = 0; i < 4; i++) {
			graphics.setClip(0, 0, 240, 320);
			GraphicsUtil.drawClippedImage(positions[i][0], positions[i][1], spriteRects[icons[playerMode - 1][i]][2], spriteRects[icons[playerMode - 1][i]][3],
					spriteRects[icons[playerMode - 1][i]][0], spriteRects[icons[playerMode - 1][i]][1], uiImage, graphics);
			if (i == 2 && playerMode != 1) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.drawString("x" + Actor.taserCharges, (240 - size) / 2 + 27, 154, 0);
			}
			if (i == 1 && Actor.flashBangs == 0) {
				GraphicsUtil.drawClippedImage((240 - size) / 2 + 54, (320 - size) / 2 + 103, 32, 32, 170, 67, uiImage, graphics);
			}
			if (i == 1) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.drawString("x" + Actor.flashBangs, (240 - size) / 2 + 72, (320 - size) / 2 + 115, 0);
			}
		}
		// Same conditions that updatePadInput uses to refuse the left slot.
		if (!Actor.taserReady && playerMode != 1 || Actor.team[1].stats[0] <= 0 || checkBlockedByFog()) {
			graphics.setClip(0, 0, 240, 320);
			GraphicsUtil.drawClippedImage((240 - size) / 2 + 7, 144, 32, 32, 170, 67, uiImage, graphics);
		}
		if (throwInFlight || checkBlockedByFog()) {
			graphics.setClip(0, 0, 240, 320);
			GraphicsUtil.drawClippedImage((240 - size) / 2 + 54, (320 - size) / 2 + 104, 32, 32, 170, 67, uiImage, graphics);
		}
	}

	/**
	 * True only in mode 1 when Actor.retreating is set and the leader does not stand on a solid
	 * tile; it blocks the aim and left actions.
	 */
	private boolean checkBlockedByFog() {
		if (playerMode == 1 && Actor.retreating && !TileMap.isSolidAt(Actor.team[0].x, Actor.team[0].y)) {
			return true;
		}
		return false;
	}

	/**
	 * Mode 4 pad: the top choice is drawn in one of two looks depending on which of the two
	 * choices is selected.
	 */
	private void drawDefuseMenu() {
		drawDirectionPad();
		int size = 140;
		graphics.setClip(0, 0, 240, 320);
		if (selectSubIndex == 0) {
			GraphicsUtil.drawClippedImage((240 - size) / 2 + 48 + 13, (320 - size) / 2 + 14, 20, 16, 0, 42, sceneImages[0], graphics);
		} else {
			GraphicsUtil.drawClippedImage((240 - size) / 2 + 48 + 13, (320 - size) / 2 + 14, 20, 16, 20, 43, sceneImages[0], graphics);
		}
	}

	/**
	 * Draws the five pad pieces. padSlot maps selectSubIndex to a piece, whose frame is lowered by
	 * one to show it selected. Mode 4 draws only the centre and top pieces.
	 */
	private void drawDirectionPad() {
		graphics.setClip(0, 0, 240, 320);
		int size = 140;
		int[][] positions = { { (240 - size) / 2 + 58, (320 - size) / 2 + 58 }, { (240 - size) / 2, 138 }, { (240 - size) / 2 + 78, 138 },
				{ (240 - size) / 2 + 48, (320 - size) / 2 }, { (240 - size) / 2 + 48, (320 - size) / 2 + 79 } };
		int[] transforms = { 0, 0, 1, 0, 2 };
		int[] frames = { 5, 1, 1, 3, 3 };
		int[] padSlot = { 0, 3, 4, 1, 2 };
		frames[padSlot[selectSubIndex]] = frames[padSlot[selectSubIndex]] - 1;
		for (int i = 0; i < 5; i++) {
			if (playerMode != 4 || i == 0 || i == 3) {
				GraphicsUtil.drawTransformedImage(positions[i][0], positions[i][1], spriteRects[frames[i]][2], spriteRects[frames[i]][3], spriteRects[frames[i]][0],
						spriteRects[frames[i]][1], uiImage, graphics, transforms[i]);
			}
		}
	}

	/**
	 * Draws four arrows around a world point. arrowPhase counts 10 down to 0 and then jumps back
	 * to 10, so the arrows close in one pixel per frame and then reset.
	 */
	public void drawTargetArrows(int worldX, int worldY) {
		int screenX = worldX - TileMap.viewX - 5;
		int screenY = worldY - TileMap.viewY - 23;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		int[][] rects = { { 0, 0, 5, 8 }, { 5, 1, 8, 5 } };
		int[] rectIndex = { 0, 0, 1, 1 };
		int[] transforms = { 2, 0, 1, 0 };
		int[][] positions = { { screenX + 2, screenY - 7 - arrowPhase }, { screenX + 2, screenY + 5 + arrowPhase }, { screenX - 5 - arrowPhase, screenY },
				{ screenX + 6 + arrowPhase, screenY } };
		for (int i = 0; i < 4; i++) {
			GraphicsUtil.drawTransformedImage(positions[i][0], positions[i][1], rects[rectIndex[i]][2], rects[rectIndex[i]][3], rects[rectIndex[i]][0],
					rects[rectIndex[i]][1], arrowImage, graphics, transforms[i]);
		}
		if (arrowPhase > 0) {
			arrowPhase--;
		} else {
			arrowPhase = 10;
		}
	}

	/**
	 * The start menu uses scene image 1 as its background; the other title menus use image 0.
	 */
	private void drawMenuBackground() {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(currentRows == startMenuRows ? sceneImages[1] : sceneImages[0], 0, 0, 0);
	}

	/**
	 * Draws a framed panel whose top-left corner is (centerX, centerY). Edges are tiled in
	 * 16-pixel pieces, then the four corners and the middle pieces of each side are added; widths
	 * that are not a multiple of 16 are closed by the edge drawn at width - 8. drawBg fills the
	 * area with black first.
	 */
	public void drawPanel(int centerX, int centerY, int width, int height, boolean drawBg) {
		graphics.setClip(0, 0, 240, 320);
		if (drawBg) {
			graphics.setColor(0);
			graphics.fillRect(centerX, centerY, width, height);
		}
		int colCount = width / 16;
		for (int idx = 0; idx < colCount; idx++) {
			GraphicsUtil.drawClippedImage(centerX + idx * 16, centerY, 16, 8, 0, 16, frameImage, graphics);
			GraphicsUtil.drawTransformedImage(centerX + idx * 16, centerY + height - 8, 16, 8, 0, 16, frameImage, graphics, 2);
		}
		int rowCount = height / 16;
		for (int idx = 0; idx < rowCount; idx++) {
			GraphicsUtil.drawClippedImage(centerX, centerY + idx * 16, 8, 16, 16, 16, frameImage, graphics);
			GraphicsUtil.drawTransformedImage(centerX + width - 8, centerY + idx * 16, 8, 16, 16, 16, frameImage, graphics, 1);
		}
		GraphicsUtil.drawClippedImage(centerX, centerY, 16, 16, 0, 0, frameImage, graphics);
		GraphicsUtil.drawTransformedImage(centerX + width - 16, centerY, 16, 16, 0, 0, frameImage, graphics, 1);
		GraphicsUtil.drawTransformedImage(centerX, centerY + height - 16, 16, 16, 0, 0, frameImage, graphics, 2);
		GraphicsUtil.drawTransformedImage(centerX + width - 16, centerY + height - 16, 16, 16, 0, 0, frameImage, graphics, 4);
		int midX = centerX + (width >> 1) - 8;
		GraphicsUtil.drawClippedImage(midX, centerY, 16, 8, 0, 24, frameImage, graphics);
		GraphicsUtil.drawTransformedImage(midX, centerY + height - 8, 16, 8, 0, 24, frameImage, graphics, 2);
		int midY = centerY + (height >> 1) - 8;
		GraphicsUtil.drawClippedImage(centerX, midY, 8, 16, 16, 32, frameImage, graphics);
		GraphicsUtil.drawTransformedImage(centerX + width - 8, midY, 8, 16, 16, 32, frameImage, graphics, 1);
	}

	/**
	 * Tiles the 32-pixel top bar across the width, adds a 108-pixel centre plate from two mirrored
	 * halves and draws the title centred on it.
	 */
	private void drawTitleBar(String title) {
		for (int i = 0; i < 8; i++) {
			GraphicsUtil.drawClippedImage(i * 32, 0, 32, 24, 0, 0, frame2Image, graphics);
		}
		int left = 66;
		GraphicsUtil.drawClippedImage(left, 0, 54, 24, 1, 24, frame2Image, graphics);
		GraphicsUtil.drawTransformedImage(left + 54, 0, 54, 24, 1, 24, frame2Image, graphics, 1);
		GraphicsUtil.drawOutlinedText(title, graphics, 120, 4, 16777215, 15552027, 15552027, 17);
	}

	/**
	 * Draws the shop: the balance, three item rows starting at shopFirstRow, the cursor (its
	 * corners animate only when the item can be bought), gauges for the two capped items and the
	 * description ticker.
	 */
	public void drawShopPage() {
		// arrowPhase cycles 0..3 here to animate the cursor corners; drawTargetArrows uses the same
		// field with its own range.
		if (arrowPhase < 3) {
			arrowPhase++;
		} else {
			arrowPhase = 0;
		}
		int panelH = 132;
		int panelW = 230;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString(GraphicsUtil.getString(241) + (Actor.money < 0 ? 0 : Actor.money), 10, 2, 20);
		drawPanel(5, (320 - panelH) / 2 - 20, panelW, panelH, false);
		drawDialogBoxFrame(15, (320 - panelH) / 2 + GameScreen.fontHeight + 6 - 20, panelW - 20, panelH - GameScreen.fontHeight - 20);
		shopColumnX[0] = 38;
		shopColumnX[1] = 85;
		shopColumnX[2] = 135;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		for (int i = 0; i < shopHeaders.length; i++) {
			if (!GameScreen.otherLanguage) {
				graphics.drawString(shopHeaders[i], shopColumnX[i], (320 - panelH) / 2 + 8 - 20, 17);
			} else if (GameScreen.traditionalChinese) {
				graphics.drawString(shopHeadersAlt[i], shopColumnX[i], (320 - panelH) / 2 + 8 - 20, 17);
			} else if (GameScreen.english) {
				graphics.drawString(shopHeadersEn[i], shopColumnX[i], (320 - panelH) / 2 + 8 - 20, 17);
			}
		}
		// Clipped so item pictures never spill outside the list box.
		graphics.setClip(15, (320 - panelH) / 2 + GameScreen.fontHeight + 20 - 20, panelW - 20, panelH - GameScreen.fontHeight - 20);
		for (int row = shopFirstRow(); row < 3 + shopFirstRow(); row++) {
			GraphicsUtil.drawClippedImage(28, (320 - panelH) / 2 + GameScreen.fontHeight + 20 + (row - shopFirstRow()) * 28 - 20, shopItemRects[row][0],
					shopItemRects[row][1], shopItemRects[row][2], shopItemRects[row][3], goodsImage, graphics);
			graphics.setClip(0, 0, 240, 320);
			graphics.drawString("" + shopPrices[row], shopColumnX[1], (320 - panelH) / 2 + GameScreen.fontHeight + 20 + (row - shopFirstRow()) * 28 - 20, 17);
			GraphicsUtil.drawScrollingText(GraphicsUtil.textStrings[shopNameIds[row]], graphics, shopColumnX[2],
					(320 - panelH) / 2 + GameScreen.fontHeight + 20 + (row - shopFirstRow()) * 28 - 20, GameScreen.font.stringWidth("字符长度"), 16777215, true, 17);
			if (row == 3) {
				// The magazineSize gauge shows (magazineSize - 5) / 2 of 5 cells: 5 shows 0
				// cells, and the cap of 15 shows 5.
				drawCellGauge(60, (320 - panelH) / 2 + GameScreen.fontHeight + 18 + (row - shopFirstRow()) * 28 - 20, 5, 5, 5, (Actor.magazineSize - 5) / 2);
			}
			if (row == 4) {
				drawCellGauge(60, (320 - panelH) / 2 + GameScreen.fontHeight + 19 + (row - shopFirstRow()) * 28 - 20, 5, 5, 3, Actor.damageBonus);
			}
		}
		// Items 3 and 4 are drawn one and two rows below the top row, because the list stops
		// scrolling at first row 2.
		if (shopCursor > 2) {
			drawCursorCorners(20, (320 - panelH) / 2 + GameScreen.fontHeight + 13 + (shopCursor - 2) * 28 - 20, panelW - 35, GameScreen.fontHeight + 3, canBuyItem(),
					arrowPhase);
		} else {
			drawCursorCorners(20, (320 - panelH) / 2 + GameScreen.fontHeight + 13 - 20, panelW - 35, GameScreen.fontHeight + 3, canBuyItem(), arrowPhase);
		}
		graphics.setClip(0, 0, 240, 320);
		drawDialogBoxFrame(15, (320 - panelH) / 2 - 20 + panelH, panelW - 20, 3 * GameScreen.fontHeight);
		graphics.setClip(15, (320 - panelH) / 2 - 20 + panelH, panelW - 20, 3 * GameScreen.fontHeight);
		platform.drawTextClipped(graphics, 18, (320 - panelH) / 2 - 20 + panelH + scrollPosY, null, false, 3 * GameScreen.fontHeight, (320 - panelH) / 2 - 20 + panelH);
		// The ticker moves up one pixel per frame and restarts 3 lines down once the whole text
		// has passed.
		if (scrollPosY > -platform.textHeight) {
			scrollPosY--;
		} else {
			scrollPosY = 3 * GameScreen.fontHeight;
		}
	}

	/**
	 * Items 0..2 need only the price. Item 3 also needs magazineSize below 15, and item 4 needs
	 * damageBonus below 3. Example: a balance of 120 buys item 0 (100) but not item 4 (150).
	 */
	private boolean canBuyItem() {
		shopBlockReason = 0;
		if (Actor.money - shopPrices[shopCursor] >= 0) {
			if (shopCursor == 4 && Actor.damageBonus < 3 || shopCursor == 3 && Actor.magazineSize < 15) {
				return true;
			}
			if (shopCursor < 3) {
				return true;
			}
		}
		if (shopCursor == 4 && Actor.damageBonus >= 3 || shopCursor == 3 && Actor.magazineSize >= 15) {
			shopBlockReason = 1;
		}
		return false;
	}

	/**
	 * Draws total stacked cells and fills the bottom filled of them: with total 5, filled 2 and
	 * height 5, the fill starts 15 pixels down and is 10 pixels tall.
	 */
	private void drawCellGauge(int x, int y, int width, int height, int total, int filled) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(65280);
		graphics.fillRect(x, y + (total - filled) * height, width, height * filled);
		graphics.setColor(16777215);
		for (int i = 0; i < total; i++) {
			graphics.drawRect(x, y + i * height, width, height);
		}
		graphics.setColor(16777215);
	}

	/**
	 * First visible shop row: the cursor itself for items 0 and 1, and 2 from then on, so items
	 * 2..4 share one page.
	 */
	private int shopFirstRow() {
		if (shopCursor == 0) {
			return 0;
		}
		if (shopCursor == 1) {
			return 1;
		}
		return 2;
	}

	/**
	 * Shop keys in layers: the purchase confirmation first, then the cannot-buy notice, then
	 * browsing. Back returns to the level without reloading; confirming opens the confirmation or
	 * the notice depending on canBuyItem.
	 */
	private void updateShopInput() {
		if (showDialog) {
			if (GameScreen.isPressed(64)) {
				showDialog = false;
			}
			if (GameScreen.isPressed(32)) {
				showDialog = false;
				// Charges the price, applies the item and saves at once, so the purchase survives
				// the loadProgress that runs on the next level entry.
				Actor.money -= shopPrices[shopCursor];
				applyShopPurchase();
				saveProgress();
			}
			return;
		}
		if (!buyReady) {
			if (GameScreen.isPressed(32)) {
				buyReady = true;
			}
			return;
		}
		if (GameScreen.isPressed(64)) {
			setPendingScene(6);
			return;
		}
		if (GameScreen.isDownPressed()) {
			if (shopCursor < 4) {
				shopCursor++;
			} else {
				shopCursor = 0;
			}
			scrollPosY = 3 * GameScreen.fontHeight;
			platform.layoutText(GraphicsUtil.textStrings[shopDescriptionIds[shopCursor]], 190, 3 * GameScreen.fontHeight, null);
			return;
		}
		if (GameScreen.isUpPressed()) {
			if (shopCursor > 0) {
				shopCursor--;
			} else {
				shopCursor = 4;
			}
			scrollPosY = 3 * GameScreen.fontHeight;
			platform.layoutText(GraphicsUtil.textStrings[shopDescriptionIds[shopCursor]], 190, 3 * GameScreen.fontHeight, null);
			return;
		}
		if (!GameScreen.isPressed(32) && !GameScreen.isPressed(16)) {
			return;
		}
		if (canBuyItem()) {
			showDialog = true;
		} else {
			buyReady = false;
		}
	}

	/**
	 * Generic confirmation screen. Back or confirm returns to pendingScene, and only pendingScene
	 * 11 charges and applies the selected shop item.
	 */
	private void updateBuyConfirm() {
		if (GameScreen.isPressed(64)) {
			setPendingScene(pendingScene);
			return;
		}
		if (GameScreen.isPressed(32) || GameScreen.isPressed(16)) {
			switch (pendingScene) {
			case 11:
				setPendingScene(pendingScene);
				Actor.money -= shopPrices[shopCursor];
				applyShopPurchase();
				saveProgress();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Applies the item under the cursor. Item 0 sets each member's HP from fullHp, items 1 and
	 * 2 add one charge, item 3 raises magazineSize by 2 and copies it to the leader's stats[5]
	 * (the count drawAmmo draws), and item 4 adds a damageBonus point.
	 */
	private void applyShopPurchase() {
		switch (shopCursor) {
		case 0:
			Actor.team[0].stats[0] = (byte) fullHp[0];
			Actor.team[1].stats[0] = (byte) fullHp[1];
			Actor.team[2].stats[0] = (byte) fullHp[2];
			break;
		case 1:
			Actor.flashBangs++;
			break;
		case 2:
			Actor.taserCharges++;
			break;
		case 3:
			Actor.magazineSize += 2;
			Actor.team[0].stats[5] = Actor.magazineSize;
			break;
		case 4:
			Actor.damageBonus++;
			break;
		default:
			break;
		}
	}

	/**
	 * Level brief screen: the level label, its preview picture and the loaded text. The extra
	 * label at y 153 appears after the first confirm.
	 */
	private void drawBriefing() {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(backgroundImage, 0, 0, 0);
		drawTitleBar(GraphicsUtil.textStrings[44]);
		drawBottomButtons(GraphicsUtil.textStrings[48], "", "");
		graphics.setColor(16777215);
		if (dayCounter == 1) {
			graphics.drawString(GraphicsUtil.textStrings[14] + ":", 20, 153, 20);
		}
		graphics.drawString(GraphicsUtil.getString(clearSelectFlag(currentRows[selectedRow])), 20, 40, 20);
		graphics.drawRect(5, 30, 230, 260);
		drawDialogBoxFrame(20, 60, 200, 91);
		drawLevelCard(120 - cardRects[cardIndexMap[selectedRow]][0] / 2, 63 + (91 - cardRects[cardIndexMap[selectedRow]][1]) / 2, selectedRow);
		platform.drawText(graphics, 120, 170, null, true);
	}

	/**
	 * The first confirm loads the level's brief text (strings[190] for row 0, otherwise strings[93
	 * + row - 1]). The second sets stage to row - 1 and loads the level, so row 0 starts stage -1.
	 */
	private void updateBriefingInput() {
		if (GameScreen.isPressed(32)) {
			if (dayCounter == 0) {
				if (selectedRow == 0) {
					platform.layoutText(GraphicsUtil.textStrings[190], 120, 3 * GameScreen.fontHeight, null);
				} else {
					platform.layoutText(GraphicsUtil.textStrings[93 + selectedRow - 1], 120, 3 * GameScreen.fontHeight, null);
				}
				dayCounter = 1;
			} else {
				stage = (byte) (selectedRow - 1);
				changeScene(6);
			}
		}
		updateScrollBar();
	}

	/**
	 * Loads "/<stage + 1>.png" for each stage except 10 and 13. Those stages and stage -1 are left
	 * with no level image.
	 */
	private void loadLevelImage() {
		levelImage = null;
		if (stage == -1) {
			return;
		}
		if (stage != 10 && stage != 13) {
			levelImage = GameScreen.loadImage("/" + (stage + 1) + ".png");
		}
	}

	/**
	 * Draws the preview of level row index from atImage through cardIndexMap. Without atImage the
	 * whole screen is blacked out instead.
	 */
	private void drawLevelCard(int x, int y, int index) {
		graphics.setClip(0, 0, 240, 320);
		if (atImage != null) {
			GraphicsUtil.drawTransformedImage(x, y, cardRects[cardIndexMap[index]][0], cardRects[cardIndexMap[index]][1], cardRects[cardIndexMap[index]][2],
					cardRects[cardIndexMap[index]][3], atImage, graphics, 0);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
		}
	}

	/**
	 * Level image screen: the picture centred near the top with the loaded text below it.
	 */
	private void drawLevelPreview() {
		int top = 40;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (stage != -1) {
			graphics.drawImage(levelImage, (240 - levelImage.getWidth()) / 2, top, 0);
			drawBottomButtons(GraphicsUtil.textStrings[2], "", "");
			platform.drawText(graphics, 120, top + levelImage.getHeight() + 10, null, true);
		}
	}

	/**
	 * Stage 7 reaches this screen when its goals are met, so confirm pays the reward and opens the
	 * result screen; other stages return to the running level without reloading.
	 */
	private void updateLevelPreviewInput() {
		if (GameScreen.isPressed(32)) {
			if (stage == 7) {
				Actor.buildScoreText();
				setPendingScene(9);
				levelOutcome = 0;
				Actor.money = Actor.money + Actor.computeScore() + 50;
				actionPending = false;
				dayCounter = 0;
			} else {
				setPendingScene(6);
			}
		}
	}

	// shows the item hint shortly after a level starts
	private void updateHintTimer() {
		if (dayCounter < 12) {
			dayCounter++;
			// Tick 10 after level entry: stage -1 opens warning page 0, and stages 0, 6, 8 and 12
			// show their level image screen once per entry.
			if (dayCounter == 10) {
				switch (stage) {
				case -1:
					showTrainingTip(0);
					break;
				case 0:
				case 6:
				case 8:
				case 12:
					if (!levelPreviewShown) {
						openLevelPreview(stage);
						levelPreviewShown = true;
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Opens the warning dialog (type 7) with page strings[168 + index] and the z1Image portrait.
	 */
	public static void showTrainingTip(int index) {
		platform.layoutText(GraphicsUtil.textStrings[168 + index], 210, 5 * GameScreen.fontHeight, platform.gameState.z1Image);
		actionPending = true;
		actionType = 7;
	}

	/**
	 * Opens the level image screen with text strings[108 + index].
	 */
	public static void openLevelPreview(int index) {
		setPendingScene(16);
		platform.layoutText(GraphicsUtil.textStrings[108 + index], 190, 170, null);
	}

	/**
	 * levelOutcome 1 shows a plain result box. levelOutcome 2 shows the defeat picture with its text
	 * when the leader died, or a text box otherwise, with retry and leave buttons.
	 */
	private void drawFailureScreen() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (levelOutcome == 1) {
			graphics.setColor(16777215);
			graphics.drawRect(20, 53, 200, 80);
			graphics.drawString(GraphicsUtil.textStrings[150], 120, 63, 17);
			drawBottomButtons(GraphicsUtil.textStrings[49], "", "");
		}
		if (levelOutcome == 2) {
			if (wanted) {
				if (failImage != null) {
					graphics.drawImage(failImage, (240 - failImage.getWidth()) / 2, 63, 0);
					graphics.setColor(16777215);
					platform.drawText(graphics, 120, 63 + failImage.getHeight() + 3, null, true);
				}
			} else {
				graphics.setColor(16777215);
				graphics.drawRect(10, 53, 220, 80);
				platform.drawText(graphics, 120, 56, null, true);
			}
			drawBottomButtons(GraphicsUtil.textStrings[147], "", GraphicsUtil.textStrings[148]);
		}
	}

	/**
	 * levelOutcome 1: confirm pays the reward and opens the result screen. levelOutcome 2: key 64
	 * returns to the level list and key 32 retries. The retry sets state 6 before changeScene(6)
	 * so the same-scene path keeps the sprite sheet.
	 */
	private void updateFailureInput() {
		if (levelOutcome == 1 && GameScreen.isPressed(32)) {
			Actor.buildScoreText();
			setPendingScene(9);
			levelOutcome = 0;
			Actor.money = Actor.money + Actor.computeScore() + 50;
		}
		if (levelOutcome == 2) {
			if (GameScreen.isPressed(64)) {
				resetLevelState();
				pendingMode = 3;
				changeScene(2);
				showMenu(levelRows, 0);
				levelOutcome = 0;
				failImage = null;
			}
			if (GameScreen.isPressed(32)) {
				resetLevelState();
				setPendingScene(6);
				changeScene(6);
				levelOutcome = 0;
				failImage = null;
			}
		}
	}

	/**
	 * Draws four corner pieces around a box; when animate is true, offset pulls them inward by
	 * that many pixels, otherwise they sit on the edge.
	 */
	private void drawCursorCorners(int x, int y, int width, int height, boolean animate, int offset) {
		if (!animate) {
			offset = 0;
		}
		graphics.setClip(0, 0, 240, 320);
		GraphicsUtil.drawTransformedImage(x + offset, y + offset, 7, 7, 28, 0, arrowImage, graphics, 0);
		GraphicsUtil.drawTransformedImage(x + width - offset, y + offset, 7, 7, 28, 0, arrowImage, graphics, 1);
		GraphicsUtil.drawTransformedImage(x + offset, y + height - offset, 7, 7, 35, 1, arrowImage, graphics, 1);
		GraphicsUtil.drawTransformedImage(x + width - offset, y + height - offset, 7, 7, 35, 1, arrowImage, graphics, 0);
	}

	/**
	 * Draws up to three framed labels along the bottom edge: left-aligned at x 10, centred at x
	 * 120 and right-aligned at x 230. Empty strings are skipped.
	 */
	private void drawBottomButtons(String left, String center, String right) {
		int leftX = 10;
		graphics.setClip(0, 0, 240, 320);
		if (left.length() != 0) {
			int textWidth = GameScreen.font.stringWidth(left);
			drawPanel(leftX - 8, 320 - GameScreen.fontHeight - 9, textWidth + 16, GameScreen.fontHeight + 11, true);
			graphics.setClip(0, 0, 240, 320);
			GraphicsUtil.drawText(left, graphics, leftX, 315, 16777215, 36);
		}
		int centerX = 120;
		if (center.length() != 0) {
			int textWidth = GameScreen.font.stringWidth(center);
			drawPanel(centerX - textWidth / 2 - 8, 320 - GameScreen.fontHeight - 9, textWidth + 16, GameScreen.fontHeight + 11, true);
			graphics.setClip(0, 0, 240, 320);
			GraphicsUtil.drawText(center, graphics, centerX, 315, 16777215, 33);
		}
		int rightX = 230;
		if (right.length() != 0) {
			int textWidth = GameScreen.font.stringWidth(right);
			drawPanel(rightX - textWidth - 8, 320 - GameScreen.fontHeight - 9, textWidth + 16, GameScreen.fontHeight + 11, true);
			graphics.setClip(0, 0, 240, 320);
			GraphicsUtil.drawText(right, graphics, rightX, 315, 16777215, 40);
		}
	}

	/**
	 * Grid-filled box with an inner outline and short green corner ticks; the same corner loop
	 * appears in drawAimedPropMarker and drawAimedActorMarker.
	 */
	public void drawDialogBoxFrame(int x, int y, int width, int height) {
		drawGridFill(x, y, width, height);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(32, 61, 1);
		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
		graphics.setColor(65280);
		for (int i = 0; i < 4; i++) {
			// i = 0..3 walks the corners top-left, top-right, bottom-left, bottom-right. Each
			// corner gets a 4-pixel vertical tick and a 4-pixel horizontal tick pointing into the
			// box.
			graphics.drawLine(x + i % 2 * width, y + i / 2 * height, x + i % 2 * width, y + i / 2 * height + (i / 2 == 1 ? -4 : 4));
			graphics.drawLine(x + i % 2 * width, y + i / 2 * height, x + i % 2 * width + (i % 2 == 0 ? 4 : -4), y + i / 2 * height);
		}
	}

	/**
	 * Fills the inside of the box and rules a grid every 8 pixels, clipped to the box so no line
	 * crosses the border.
	 */
	private void drawGridFill(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		// background fill
		graphics.setColor(1, 26, 61);
		graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
		int regionWidth = width - 4;
		int regionHeight = height - 4;
		// grid lines every 8 pixels
		graphics.setColor(0, 53, 98);
		for (int i = 1; i < regionWidth / 8 + 1; i++) {
			graphics.drawLine(x + 2 + i * 8, y + 2, x + 2 + i * 8, y + regionHeight);
		}
		for (int i = 1; i < regionHeight / 8 + 1; i++) {
			graphics.drawLine(x + 2, y + 2 + i * 8, x + regionWidth, y + 2 + i * 8);
		}
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws an object picture at a world point; kind 5 uses its own rectangle, centred 7 pixels
	 * left and 5 up.
	 */
	public void drawSpriteAt(int worldX, int worldY, int kind) {
		graphics.setClip(0, 0, 240, 320);
		if (kind == 5) {
			GraphicsUtil.drawClippedImage(worldX - TileMap.viewX - 7, worldY - TileMap.viewY - 5, 13, 12, 22, 0, sceneImages[0], graphics);
		} else {
			GraphicsUtil.drawClippedImage(worldX - TileMap.viewX, worldY - TileMap.viewY, targetRects[kind][2], targetRects[kind][3], targetRects[kind][0],
					targetRects[kind][1], sceneImages[0], graphics);
		}
	}

	/**
	 * Draws a black disc over the leader with a green sector of progress * 6 degrees, so 60 fills
	 * the circle.
	 */
	public static void drawCaptureProgress(int x, int y, int progress) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillArc(Actor.team[0].x - TileMap.viewX - 8, Actor.team[0].y - TileMap.viewY - 60, 21, 20, 0, 360);
		graphics.setColor(65280);
		graphics.fillArc(Actor.team[0].x - TileMap.viewX - 5, Actor.team[0].y - TileMap.viewY - 58, 15, 15, 0, progress * 6);
	}

	/**
	 * Red line between the two linePoints, drawn only while both y values are non-zero.
	 */
	private void drawTripwire() {
		if (linePoints[0][1] != 0 && linePoints[1][1] != 0) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16711680);
			graphics.drawLine(linePoints[0][0] - TileMap.viewX, linePoints[0][1] - TileMap.viewY, linePoints[1][0] - TileMap.viewX, linePoints[1][1] - TileMap.viewY);
		}
	}

	/**
	 * Draws one jagged line from team member 1 to the first targeter. Three segments each step
	 * 7..28 pixels in the leader's facing direction with up to 5 pixels of jitter, and the fourth
	 * snaps to the target. directionByFacing turns the facing value into a dirX/dirY index;
	 * facings not listed map to index 0, pointing down.
	 */
	public static final void drawTaserBolt() {
		int endX = Actor.targeters[0].x - TileMap.viewX;
		int endY = Actor.targeters[0].y - TileMap.viewY - 15;
		int startX = Actor.team[1].x - TileMap.viewX;
		int startY = Actor.team[1].y - TileMap.viewY - 33;
		int segment = 0;
		int x = startX;
		int y = startY;
		graphics.setColor(9498256);
		int[] directionByFacing = { 0, 0, 6, 4, 2, 0, 5, 0, 0, 0, 7, 0, 3, 0, 0, 0, 0, 0, 0, 0, 1 };
		// jagged line of four segments ending at the target
		while (segment != 4) {
			int prevX = x;
			int prevY = y;
			int dx = MathUtil.randomInRange(-5, 5) + MathUtil.randomInRange(7, 28) * dirX[directionByFacing[Actor.team[0].stats[3]]];
			int dy = MathUtil.randomInRange(-5, 5) + MathUtil.randomInRange(7, 28) * dirY[directionByFacing[Actor.team[0].stats[3]]];
			x += dx;
			y += dy;
			if (++segment == 4) {
				x = endX;
				y = endY;
			}
			graphics.setClip(0, 0, 240, 320);
			graphics.drawLine(prevX, prevY, x, y);
		}
	}

	/**
	 * Moves the floating label up one pixel per frame for 15 frames and then drops it. The label
	 * is anchored at a world point, so it follows the camera.
	 */
	private static void drawFloatingText() {
		if (titleOffset > -15) {
			titleOffset--;
		} else {
			titleText = null;
		}
		if (titleText == null) {
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString(titleText, titleX - TileMap.viewX - 5, titleY - TileMap.viewY - 30 + titleOffset, 17);
	}

	/**
	 * Draws bright corner brackets around the current medic target, with the box size and offset
	 * chosen by its typeId.
	 */
	private void drawAimedPropMarker() {
		if (Actor.medicTarget != null) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(224, 245, 33);
			int rectH = 0;
			int rectW = 0;
			int rectY = 0;
			int rectX = 0;
			switch (Actor.medicTarget.typeId) {
			case 10:
				rectX = Actor.medicTarget.x - 20 - TileMap.viewX - 25;
				rectY = Actor.medicTarget.y - 25 - TileMap.viewY + 1;
				rectW = 83;
				rectH = 51;
				break;
			case 15:
				rectX = Actor.medicTarget.x - 20 - TileMap.viewX;
				rectY = Actor.medicTarget.y - 25 - TileMap.viewY;
				rectW = 38;
				rectH = 20;
				break;
			case 28:
				rectX = Actor.medicTarget.x - 20 - TileMap.viewX + 5;
				rectY = Actor.medicTarget.y - 25 - TileMap.viewY;
				rectW = 28;
				rectH = 40;
				break;
			case 29:
				rectX = Actor.medicTarget.x - 20 - TileMap.viewX;
				rectY = Actor.medicTarget.y - 25 - TileMap.viewY;
				rectW = 38;
				rectH = 20;
				break;
			case 32:
				rectX = Actor.medicTarget.x - 20 - TileMap.viewX;
				rectY = Actor.medicTarget.y - 25 - TileMap.viewY;
				rectW = 38;
				rectH = 20;
				break;
			case 34:
				rectX = Actor.medicTarget.x - 20 - TileMap.viewX - 8;
				rectY = Actor.medicTarget.y - 25 - TileMap.viewY - 23;
				rectW = 57;
				rectH = 50;
				break;
			default:
				break;
			}
			for (int i = 0; i < 4; i++) {
				graphics.drawLine(rectX + i % 2 * rectW, rectY + i / 2 * rectH, rectX + i % 2 * rectW, rectY + i / 2 * rectH + (i / 2 == 1 ? -4 : 4));
				graphics.drawLine(rectX + i % 2 * rectW, rectY + i / 2 * rectH, rectX + i % 2 * rectW + (i % 2 == 0 ? 4 : -4), rectY + i / 2 * rectH);
			}
		}
	}

	/**
	 * Draws yellow brackets around the actor seeking the player, 18 pixels lower for typeId 13.
	 * Nothing is drawn while a boss type is recovering, or when its stats[12] is 8.
	 */
	private void drawAimedActorMarker() {
		if (Actor.seekingPlayer != null && Actor.captureInProgress && Actor.isEnemyType(Actor.seekingPlayer.typeId)) {
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		if (Actor.seekingPlayer != null && Actor.seekingPlayer.stats[12] != 8) {
			int top;
			if (Actor.seekingPlayer.typeId == 13) {
				top = Actor.seekingPlayer.y - 49 - TileMap.viewY + 18;
			} else {
				top = Actor.seekingPlayer.y - 49 - TileMap.viewY;
			}
			int left = Actor.seekingPlayer.x - 14 - TileMap.viewX;
			int rectW = 28;
			int rectH = 40;
			graphics.setColor(16776960);
			for (int i = 0; i < 4; i++) {
				graphics.drawLine(left + i % 2 * rectW, top + i / 2 * rectH, left + i % 2 * rectW, top + i / 2 * rectH + (i / 2 == 1 ? -4 : 4));
				graphics.drawLine(left + i % 2 * rectW, top + i / 2 * rectH, left + i % 2 * rectW + (i % 2 == 0 ? 4 : -4), top + i / 2 * rectH);
			}
		}
	}

	/**
	 * Draws a 30-pixel bar 50 pixels above a world point. It is green above two thirds, yellow
	 * above one third and red above 0. Example: 50 of 100 is yellow and 50 * 30 / 100 - 2 = 13
	 * pixels wide. A max of 0 or less returns early to avoid dividing by zero.
	 */
	public static void drawHealthBar(int worldX, int worldY, int current, int max) {
		if (max <= 0) {
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		int left = worldX - TileMap.viewX - 15;
		int top = worldY - TileMap.viewY - 50;
		int width = 30;
		graphics.drawRect(left, top, width, 6);
		if (current > max * 2 / 3) {
			graphics.setColor(65280);
		} else if (current > max / 3) {
			graphics.setColor(16776960);
		} else if (current > 0) {
			graphics.setColor(16711680);
		}
		graphics.fillRect(left + 1, top + 1, current * width / max - 2, 5);
	}

	/**
	 * Clears everything a level run changes (targets, charges, counters, dialogs, throw state) and
	 * restores three charges each of taserCharges and flashBangs. It runs before every return to the
	 * menus and before restarts.
	 */
	private void resetLevelState() {
		Actor.targeters[2] = null;
		Actor.targeters[1] = null;
		Actor.targeters[0] = null;
		titleOffset = -15;
		titleText = null;
		Actor.taserMode = false;
		Actor.taserCharges = 3;
		Actor.flashBangs = 3;
		linePoints[0][1] = 0;
		linePoints[1][1] = 0;
		Actor.medicTarget = null;
		Actor.scoreCounters = new int[9];
		extraKills = 0;
		bossesCaptured = 0;
		hostagesLost = 0;
		throwAiming = false;
		throwInFlight = false;
		throwActive = false;
		Actor.seekingPlayer = null;
		Actor.mirrored = false;
		Actor.team[2].stats[10] = 0;
		Actor.team[1].stats[10] = 0;
		Actor.team[0].stats[10] = 0;
		bombTimer = 0;
		hurtFlash = false;
		borderFlash = 0;
		actionPending = false;
		actionType = 0;
		bomberAnnounced = false;
		carrierCountdown = 9;
		wanted = false;
		bombsLost = 0;
		rescueCount = 0;
		lastPos[0] = 0;
		lastPos[1] = 0;
		enemyBombThrown = false;
		tripwiresDisarmed = 0;
		levelCounter = 0;
		purchaseCounts[1] = 0;
		purchaseCounts[0] = 0;
		unpause();
	}

	private void drawTargetMarker() {
		graphics.setColor(16777215);
		graphics.setClip(0, 0, 240, 320);
		int score = 0;
		for (int i = 0; i < 9; i++) {
			score += Actor.scoreCounters[i] * Actor.scoreWeights[i];
		}
	}

	/**
	 * Result screen: the loaded text over the shared backdrop.
	 */
	private void drawResultScreen() {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(backgroundImage, 0, 0, 0);
		graphics.setColor(16777215);
		platform.drawText(graphics, 120, 50, null, true);
	}

	/**
	 * Result screen confirm: stage 14 goes on to the ending, earned points open the skill cards,
	 * and otherwise the level list opens with the next level unlocked if this was the newest.
	 */
	private void updateResultInput() {
		if (GameScreen.isPressed(32)) {
			if (stage == 14) {
				scrollPosY = 320;
				setPendingScene(19);
				platform.layoutText(GraphicsUtil.textStrings[24], 210, 1500, null);
			} else if (earnedPoints > 0) {
				setPendingScene(13);
				skillPoints += earnedPoints;
				cardPrompt = false;
				cardCounts = new int[8];
			} else {
				pendingMode = 3;
				changeScene(2);
				if (stage == unlockedLevel - 1) {
					unlockedLevel++;
				}
				saveProgress();
				showMenu(levelRows, 0);
				resetLevelState();
			}
		}
		updateScrollBar();
	}

	/**
	 * Held up or down scrolls the shared text box by 10 pixels per frame, clamped between 0 and
	 * textHeight - textViewHeight.
	 */
	private void updateScrollBar() {
		if (GameScreen.isUpHeld()) {
			platform.scrollOffset -= 10;
			if (platform.scrollOffset < 0) {
				platform.scrollOffset = 0;
			}
		} else if (GameScreen.isDownHeld()) {
			platform.scrollOffset += 10;
			if (platform.scrollOffset > platform.textHeight - platform.visibleHeight) {
				platform.scrollOffset = platform.textHeight - platform.visibleHeight;
			}
		}
	}

	/**
	 * Switches state without loading and without entry work, so the target must not need new
	 * images.
	 */
	public static void setPendingScene(int scene) {
		sceneState = (byte) scene;
	}

	public static void drawReloadBar(int x, int y, int value) {
		// The bar's maximum is Actor.magazineSize, so upgrades from shop item 3 lengthen it.
		GameScreen.drawBar(graphics, value, Actor.magazineSize, x + 12, y - 15, 4, 20, false);
	}

	/**
	 * One 5x14 mark per unit of the leader's stats[5], spaced 7 pixels apart.
	 */
	private void drawAmmo() {
		graphics.setClip(0, 0, 240, 320);
		for (int i = 0; i < Actor.team[0].stats[5]; i++) {
			GraphicsUtil.drawClippedImage(7 + i * 7, 10, 5, 14, 3, 23, sceneImages[0], graphics);
		}
	}

	/**
	 * Draws four skill cards. Each has two rows of six cells for bars 2 * card and 2 * card + 1,
	 * green up to the bar level and grey beyond it on the bar being edited. A red box marks the
	 * next cell to fill, or the last cell once the bar is full at 6.
	 */
	private void drawSkillCards() {
		int left = 59;
		int cellW = 16;
		int cellH = 12;
		if (cardHeight == 0) {
			cardHeight = 43 > 3 * GameScreen.fontHeight ? 43 : 3 * GameScreen.fontHeight;
		}
		graphics.drawImage(backgroundImage, 0, 0, 0);
		for (int card = 0; card < 4; card++) {
			graphics.setClip(0, 0, 240, 320);
			if (selectSubIndex == card) {
				graphics.setColor(82, 82, 132);
			} else {
				graphics.setColor(49, 49, 82);
			}
			graphics.fillRect(0, 50 + card * (cardHeight + 4) + cardScrollY, 240, cardHeight);
			for (int col = 0; col < 6; col++) {
				for (int side = 0; side < 2; side++) {
					graphics.setColor(0);
					if (col < skillLevels[2 * card + side][side]) {
						if (skillLevels[2 * card + side][side] == 6 && col == 5 && cardActive && cardSide + selectSubIndex * 2 == 2 * card + side) {
							graphics.setColor(16711680);
							graphics.drawRect(left + col * (cellW + 2), 38 + 2 * GameScreen.fontHeight + card * (cardHeight + 4) + side * (cellH + 2) + cardScrollY, cellW,
									cellH);
						}
						graphics.setColor(65280);
					} else if (cardActive && cardSide + selectSubIndex * 2 == 2 * card + side) {
						if (col == skillLevels[2 * card + side][side]) {
							graphics.setColor(16711680);
							graphics.drawRect(left + col * (cellW + 2), 38 + 2 * GameScreen.fontHeight + card * (cardHeight + 4) + side * (cellH + 2) + cardScrollY, cellW,
									cellH);
						}
						graphics.setColor(107, 107, 107);
					}
					graphics.fillRect(left + 1 + col * (cellW + 2), 39 + 2 * GameScreen.fontHeight + card * (cardHeight + 4) + side * (cellH + 2) + cardScrollY, cellW - 2,
							cellH - 2);
					graphics.setColor(0);
					graphics.drawRect(left + 1 + col * (cellW + 2), 39 + 2 * GameScreen.fontHeight + card * (cardHeight + 4) + side * (cellH + 2) + cardScrollY, cellW - 2,
							cellH - 2);
					graphics.setColor(16777215);
				}
			}
			GraphicsUtil.drawClippedImage(3, 50 + card * (cardHeight + 4) + 6 + cardScrollY, cardIcons[card][0], cardIcons[card][1], cardIcons[card][2],
					cardIcons[card][3], avatarImage, graphics);
			graphics.setColor(16777215);
			graphics.setClip(0, 0, 240, 320);
			if (card != 0) {
				graphics.drawString(GraphicsUtil.textStrings[73], 234, cardScrollY + 50 + GameScreen.fontHeight + card * (cardHeight + 4), 24);
				graphics.drawString(GraphicsUtil.textStrings[74], 234, cardScrollY + 50 + 2 * GameScreen.fontHeight + card * (cardHeight + 4), 24);
			} else {
				graphics.drawString(GraphicsUtil.textStrings[70], 234, cardScrollY + 50 + GameScreen.fontHeight + card * (cardHeight + 4), 24);
				graphics.drawString(GraphicsUtil.textStrings[71], 234, cardScrollY + 50 + 2 * GameScreen.fontHeight + card * (cardHeight + 4), 24);
			}
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 30, 240, GameScreen.fontHeight + 2);
		graphics.setColor(16777215);
		graphics.setFont(GameScreen.font);
		graphics.drawString(GraphicsUtil.textStrings[68] + skillPoints, 5, 30, 0);
	}

	/**
	 * Without editing, up and down pick a card with wrap-around, and mask 16 starts editing its
	 * two bars. While editing, up and down swap bars, right spends a point and left refunds one.
	 * Key 32 leaves: with points left it asks first; otherwise it applies the cooldown, unlocks
	 * the next level if this was the newest, saves and opens the level list.
	 */
	private void updateCardMenu() {
		if (cardPrompt) {
			if (GameScreen.isPressed(32)) {
				// Cooldown is 5 minus half of bar 1's level, so level 6 gives 2 and level 3 gives
				// 4.
				Actor.reloadPeriod = 5;
				Actor.reloadPeriod -= skillLevels[1][1] / 2;
				if (stage == unlockedLevel - 1) {
					unlockedLevel++;
				}
				saveProgress();
				resetLevelState();
				pendingMode = 3;
				changeScene(2);
				showMenu(levelRows, 0);
				cardActive = false;
				cardPrompt = false;
			}
			if (GameScreen.isPressed(64)) {
				cardPrompt = false;
			}
			return;
		}
		if (GameScreen.isDownPressed()) {
			if (!cardActive) {
				if (selectSubIndex < 3) {
					selectSubIndex++;
					if (selectSubIndex == 3) {
					}
				} else {
					selectSubIndex = 0;
				}
			} else {
				cardSide = cardSide == 0 ? 1 : 0;
			}
		}
		if (GameScreen.isUpPressed()) {
			if (!cardActive) {
				if (selectSubIndex > 0) {
					selectSubIndex--;
					if (selectSubIndex == 0) {
					}
				} else {
					selectSubIndex = 3;
				}
			} else {
				cardSide = cardSide == 0 ? 1 : 0;
			}
		}
		if (GameScreen.isPressed(16) && !cardActive) {
			cardActive = true;
			cardSide = 0;
		}
		if (cardActive) {
			// A refund is allowed only for points placed on this bar during this visit.
			if (GameScreen.isLeftPressed() && skillLevels[2 * selectSubIndex + cardSide][cardSide] > 0 && cardCounts[2 * selectSubIndex + cardSide] > 0) {
				skillLevels[2 * selectSubIndex + cardSide][cardSide]--;
				skillPoints++;
				cardCounts[2 * selectSubIndex + cardSide]--;
			}
			if (GameScreen.isRightPressed() && skillPoints > 0 && skillLevels[2 * selectSubIndex + cardSide][cardSide] < 6) {
				skillLevels[2 * selectSubIndex + cardSide][cardSide]++;
				skillPoints--;
				cardCounts[2 * selectSubIndex + cardSide]++;
			}
		}
		if (GameScreen.isPressed(64) && cardActive) {
			cardActive = false;
		}
		if (GameScreen.isPressed(32)) {
			if (skillPoints > 0) {
				cardPrompt = true;
				platform.layoutText(GraphicsUtil.textStrings[77], 180, 3 * GameScreen.fontHeight, null);
			} else {
				Actor.reloadPeriod = 5;
				Actor.reloadPeriod -= skillLevels[1][1] / 2;
				if (stage == unlockedLevel - 1) {
					unlockedLevel++;
				}
				saveProgress();
				resetLevelState();
				pendingMode = 3;
				changeScene(2);
				showMenu(levelRows, 0);
				cardActive = false;
			}
		}
	}

	/**
	 * Held left and right turn the aim 6 degrees per frame, wrapping between 0 and 360, but not
	 * while something is in flight. Mask 16 throws.
	 */
	private void updateAimInput() {
		if (GameScreen.isLeftHeld() && !throwInFlight) {
			if (angleDeg > 0) {
				angleDeg -= 6;
			} else {
				angleDeg = 360;
			}
		}
		if (GameScreen.isRightHeld() && !throwInFlight) {
			if (angleDeg < 360) {
				angleDeg += 6;
			} else {
				angleDeg = 0;
			}
		}
		if (GameScreen.isPressed(16) && throwAiming) {
			startThrow(Actor.team[0]);
			enemyBombThrown = false;
		}
	}

	/**
	 * Locks the throw and chooses where in pathSteps the flight starts, using the distance between
	 * the swinging tip and the aim tip: pathIndex = distance * 32 / 40. A full swing (both tips at
	 * 40) gives 0 and the whole path; no swing gives 32, clamped to 31, so the object lands at
	 * once.
	 */
	public void startThrow(Actor actor) {
		pathIndex = 0;
		throwInFlight = true;
		moveSign[1] = 1;
		moveSign[0] = 1;
		moveOffset[1] = 0;
		moveOffset[0] = 0;
		stepY = 0;
		stepX = 0;
		moveOrigin[0] = actor.x;
		moveOrigin[1] = actor.y;
		// throw length follows the current swing of the aim line
		pathIndex = MathUtil.chebyshevDistance(actor.x + 2 + swingX - TileMap.viewX, actor.y - swingY - TileMap.viewY, actor.x + 2 + aimX - TileMap.viewX,
				actor.y - aimY - TileMap.viewY) * pathSteps.length / 40;
		if (pathIndex > pathSteps.length - 1) {
			pathIndex = pathSteps.length - 1;
		}
		throwAiming = false;
	}

	/**
	 * Facing values 2..5 turn the aim to 0, 90, 180 or 270 degrees; other facings keep the current
	 * angle. The vectors are then recomputed. At 90 degrees aimX is 0 and aimY 40, so the line
	 * points straight up, because drawAim subtracts aimY.
	 */
	public static void setAimDirection(int facing) {
		switch (facing) {
		case 2:
			angleDeg = 0;
			break;
		case 3:
			angleDeg = 90;
			break;
		case 4:
			angleDeg = 180;
			break;
		case 5:
			angleDeg = 270;
			break;
		default:
			break;
		}
		// Degrees to fixed-point radians: angle * PI / 180.
		aimAngle = FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(angleDeg), FixedMath.PI), FixedMath.toFixed(180));
		aimX = FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(40), FixedMath.cos(aimAngle)));
		aimY = FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(40), FixedMath.sin(aimAngle)));
		swingX = FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(swingLength), FixedMath.cos(aimAngle)));
		swingY = FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(swingLength), FixedMath.sin(aimAngle)));
	}

	/**
	 * Before release: a green 40-pixel aim line and the red swinging line, both starting 20 pixels
	 * above the leader. In flight: the object raised arcHeights[pathIndex] above a shadow placed
	 * 2 * pathSteps[pathIndex] below it.
	 */
	private void drawAim() {
		graphics.setColor(65280);
		graphics.setClip(0, 0, 240, 320);
		if (!throwInFlight) {
			graphics.drawLine(Actor.team[0].x + 2 - TileMap.viewX, Actor.team[0].y - 20 - TileMap.viewY, Actor.team[0].x + 2 + aimX - TileMap.viewX,
					Actor.team[0].y - 20 - aimY - TileMap.viewY);
			graphics.setColor(16711680);
			graphics.drawLine(Actor.team[0].x + 2 - TileMap.viewX, Actor.team[0].y - 20 - TileMap.viewY, Actor.team[0].x + 2 + swingX - TileMap.viewX,
					Actor.team[0].y - 20 - swingY - TileMap.viewY);
		} else {
			GraphicsUtil.drawClippedImage(moveOrigin[0] + 2 - TileMap.viewX + moveOffset[0], moveOrigin[1] - 20 - TileMap.viewY + moveOffset[1] - arcHeights[pathIndex], 8,
					6, 51, 14, sceneImages[0], graphics);
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(41, 41, 41);
			graphics.fillRoundRect(moveOrigin[0] + 2 - TileMap.viewX + moveOffset[0], moveOrigin[1] - 20 - TileMap.viewY + moveOffset[1] + 2 * pathSteps[pathIndex], 6, 6,
					6, 6);
		}
	}

	/**
	 * Runs from the draw pass each frame. It recomputes the aim vectors and swings the red line
	 * between 0 and 40, two pixels per frame. While in flight it moves the object by pathSteps
	 * along the angle and flips an axis whenever the next step would enter a wall tile, an actor
	 * or an obstacle. At the last index the object lands: the grenade fires (only an effect when
	 * enemyBombThrown), aiming ends and one skill charge is used.
	 */
	private void updateAim() {
		if (actionPending) {
			return;
		}
		aimAngle = FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(angleDeg), FixedMath.PI), FixedMath.toFixed(180));
		aimX = FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(40), FixedMath.cos(aimAngle)));
		aimY = FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(40), FixedMath.sin(aimAngle)));
		swingX = FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(swingLength), FixedMath.cos(aimAngle)));
		swingY = FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(swingLength), FixedMath.sin(aimAngle)));
		if (swingUp) {
			// Growing 2 pixels per frame from 0 to 40 and shrinking back takes about 20 frames
			// each way.
			if (swingLength < 40) {
				swingLength += 2;
			} else {
				swingUp = false;
			}
		} else if (swingLength > 0) {
			swingLength -= 2;
		} else {
			swingUp = true;
		}
		if (throwInFlight) {
			stepX = FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(pathSteps[pathIndex]), FixedMath.cos(aimAngle)));
			stepY = FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(pathSteps[pathIndex]), FixedMath.sin(aimAngle)));
			if (pathIndex < pathSteps.length - 1) {
				pathIndex++;
			} else {
				lastPos[0] = moveOrigin[0] + 2 + moveOffset[0];
				lastPos[1] = moveOrigin[1] + moveOffset[1];
				if (!enemyBombThrown) {
					Actor.flashBangEffect.x = lastPos[0];
					Actor.flashBangEffect.y = lastPos[1];
					Actor.flashBangEffect.moveToState(1, true);
					flashCount = 11;
				} else {
					Actor.spawnEffect(lastPos[0], lastPos[1], 2);
				}
				throwActive = false;
				throwInFlight = false;
				if (Actor.flashBangs > 0 && !enemyBombThrown) {
					Actor.flashBangs--;
				}
			}
			// bounce off walls and actors
			if (TileMap.getBlockFlag(moveOrigin[0] + 2 + moveOffset[0] + stepX, moveOrigin[1] + moveOffset[1]) > 0
					|| Actor.isTileBlocked(moveOrigin[0] + 2 + moveOffset[0] + stepX, moveOrigin[1] + moveOffset[1])
					|| Actor.isHostileTile(moveOrigin[0] + 2 + moveOffset[0] + stepX, moveOrigin[1] + moveOffset[1])) {
				moveSign[0] = -moveSign[0];
			}
			if (TileMap.getBlockFlag(moveOrigin[0] + 2 + moveOffset[0], moveOrigin[1] + moveOffset[1] - stepY) > 0
					|| Actor.isTileBlocked(moveOrigin[0] + 2 + moveOffset[0], moveOrigin[1] + moveOffset[1] - stepY)
					|| Actor.isHostileTile(moveOrigin[0] + 2 + moveOffset[0], moveOrigin[1] + moveOffset[1] - stepY)) {
				// y is subtracted below because screen y grows downward while the angle's sine
				// points up.
				moveSign[1] = -moveSign[1];
			}
		}
		moveOffset[0] = moveOffset[0] + stepX * moveSign[0];
		moveOffset[1] = moveOffset[1] - stepY * moveSign[1];
	}

	/**
	 * Covers the screen with white lines every second pixel in both directions, leaving a dotted
	 * pattern.
	 */
	private void drawFlashGrid() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		for (int i = 0; i < 240; i += 2) {
			graphics.drawLine(i, 0, i, 320);
		}
		for (int i = 0; i < 320; i += 2) {
			graphics.drawLine(0, i, 240, i);
		}
	}

	/**
	 * Starts a floating label at a world point; it rises for 15 frames in drawFloatingText.
	 */
	public static void showFloatingText(String text, int x, int y) {
		titleText = text;
		titleOffset = 0;
		titleX = x;
		titleY = y;
	}

	/**
	 * Marks the level won when all eight goal checks pass while nothing is decided yet. After 16
	 * more ticks it hands strings[150] to platform.layoutText and opens the cleared dialog (type 1).
	 * Stage 7 shows its level image screen once instead.
	 */
	private void checkSuccess() {
		if (stage == -1) {
			return;
		}
		if (checkHostagesRescued() && checkTerroristsSubdued() && checkBombsDefused() && checkTrapsSolved() && checkBossCaptured() && checkEvidenceGained() && checkTerroristsCaptured()
				&& checkTripwiresDisarmed() && levelOutcome == 0) {
			levelOutcome = 1;
			dayCounter = 0;
			showFloatingText(GraphicsUtil.textStrings[50], Actor.team[0].x, Actor.team[0].y);
		}
		if (levelOutcome == 1) {
			if (stage == 7) {
				if (!levelPreviewShown) {
					openLevelPreview(stage);
					levelPreviewShown = true;
				}
			} else {
				dayCounter++;
				if (dayCounter > 15) {
					platform.layoutText(GraphicsUtil.textStrings[150], 80, 3 * GameScreen.fontHeight, null);
					actionType = 1;
					actionPending = true;
					dayCounter = 0;
				}
			}
		}
	}

	/**
	 * Stage 4 needs exactly one rescue; other stages need scoreCounters[2] to reach column 0 unless
	 * column 0 is -1.
	 */
	private boolean checkHostagesRescued() {
		if (stage == 4) {
			if (rescueCount == 1) {
				return true;
			}
		} else if (Actor.scoreCounters[2] >= levelRequirements[stage][0] || levelRequirements[stage][0] == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Needs an exact count: scoreCounters[0] + scoreCounters[1] + extraKills - bossesCaptured must equal
	 * column 2, so overshooting also blocks the win. Stage 9 is exempt.
	 */
	private boolean checkTerroristsSubdued() {
		if (stage == 9) {
			return true;
		}
		if (Actor.scoreCounters[0] + Actor.scoreCounters[1] + extraKills - bossesCaptured != levelRequirements[stage][2] && levelRequirements[stage][2] != -1) {
			return false;
		}
		return true;
	}

	/**
	 * Needs scoreCounters[7], the successful defuses, to reach column 3.
	 */
	private boolean checkBombsDefused() {
		if (Actor.scoreCounters[7] < levelRequirements[stage][3] && levelRequirements[stage][3] != -1) {
			return false;
		}
		return true;
	}

	/**
	 * Only stage 5 checks column 5 against scoreCounters[8].
	 */
	private boolean checkTrapsSolved() {
		if (stage != 5) {
			return true;
		}
		if (Actor.scoreCounters[8] >= levelRequirements[stage][5]) {
			return true;
		}
		return false;
	}

	/**
	 * When column 6 is present, bossesCaptured must be exactly 1.
	 */
	private boolean checkBossCaptured() {
		if (levelRequirements[stage][6] != -1 && bossesCaptured != 1) {
			return false;
		}
		return true;
	}

	/**
	 * When column 7 is present, scoreCounters[3] must reach it.
	 */
	private boolean checkEvidenceGained() {
		if (levelRequirements[stage][7] != -1 && Actor.scoreCounters[3] < levelRequirements[stage][7]) {
			return false;
		}
		return true;
	}

	/**
	 * When column 10 is present, scoreCounters[1] must reach it.
	 */
	private boolean checkTerroristsCaptured() {
		if (Actor.scoreCounters[1] < levelRequirements[stage][10] && levelRequirements[stage][10] != -1) {
			return false;
		}
		return true;
	}

	/**
	 * Only stage 10 checks tripwiresDisarmed against column 11.
	 */
	private boolean checkTripwiresDisarmed() {
		if (stage != 10) {
			return true;
		}
		if (tripwiresDisarmed >= levelRequirements[stage][11]) {
			return true;
		}
		return false;
	}

	/**
	 * Sets levelOutcome 2 when stage 5's level clock runs out or any fail check trips. It switches
	 * to the failure scene once no floating label is showing, so the last label finishes first.
	 * The failure text is loaded only if the leader did not die, since checkNoHp loads its own.
	 */
	private void checkFailure() {
		if (stage == -1) {
			return;
		}
		if (stage == 5 && levelTimeMs < 0L) {
			levelOutcome = 2;
		}
		if (checkHostagesLost() || checkTooManyKilled() || checkNoHp() || checkBombsLost()) {
			levelOutcome = 2;
		}
		if (levelOutcome == 2 && titleOffset == -15) {
			setPendingScene(17);
			if (!wanted) {
				platform.layoutText(GraphicsUtil.textStrings[58], 210, 80, null);
			}
		}
	}

	/**
	 * Fails once hostagesLost exceeds column 1 minus column 0: for stage 0, more than 2 - 1 = 1. The
	 * label appears only while levelOutcome is still 0.
	 */
	private boolean checkHostagesLost() {
		if (levelRequirements[stage][0] == -1) {
			return false;
		}
		if (hostagesLost > levelRequirements[stage][1] - levelRequirements[stage][0]) {
			if (levelOutcome == 0) {
				showFloatingText(GraphicsUtil.textStrings[193], Actor.team[0].x + 5, Actor.team[0].y);
			}
			return true;
		}
		return false;
	}

	/**
	 * Fails when scoreCounters[0] + extraKills exceeds column 2 minus column 10. For stage 9 (13 and
	 * 5) that is above 8.
	 */
	private boolean checkTooManyKilled() {
		if (levelRequirements[stage][2] == -1) {
			return false;
		}
		if (Actor.scoreCounters[0] + extraKills > levelRequirements[stage][2] - levelRequirements[stage][10]) {
			return true;
		}
		return false;
	}

	/**
	 * Trips once per level when the leader's HP reaches 0 and no label is showing. It loads the
	 * defeat text and picture and sets wanted so it does not repeat.
	 */
	private boolean checkNoHp() {
		if (Actor.team[0].stats[0] <= 0 && titleOffset == -15 && !wanted) {
			wanted = true;
			platform.layoutText(GraphicsUtil.textStrings[157], 230, 3 * GameScreen.fontHeight, null);
			loadFailImage();
			return true;
		}
		return false;
	}

	/**
	 * Only stages 2, 7, 10 and 14 limit failed defuses. Stage 2 (3 and 2) fails at the second,
	 * since bombsLost > 3 - 2 = 1.
	 */
	private boolean checkBombsLost() {
		if (stage != 7 && stage != 2 && stage != 14 && stage != 10) {
			return false;
		}
		if (bombsLost > levelRequirements[stage][4] - levelRequirements[stage][3]) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the picture shown on the failure screen after the leader died.
	 */
	private void loadFailImage() {
		failImage = GameScreen.loadImage("/m.png");
	}

	/**
	 * Draws the minigame chosen by modeIndex.
	 */
	private void drawMiniGame() {
		switch (modeIndex) {
		case 0:
			drawFirstAid();
			break;
		case 1:
			drawDefuse();
			break;
		case 2:
			drawPipeGame();
			break;
		default:
			break;
		}
	}

	private void updateMiniGameInput() {
		switch (modeIndex) {
		case 0:
			updateFirstAidInput();
			break;
		case 1:
			updateDefuseInput();
			break;
		case 2:
			updatePipeGameInput();
			break;
		default:
			break;
		}
	}

	/**
	 * Advances the minigame chosen by modeIndex and runs the minigame clock. For the pipe
	 * board the clock stops once it reports finished.
	 */
	private void tickMiniGame() {
		switch (modeIndex) {
		case 0:
			tickFirstAid();
			updateTimer(0);
			break;
		case 1:
			tickDefuse();
			updateTimer(0);
			break;
		case 2:
			tickPipeGame();
			if (!pipeBoard.leaking) {
				updateTimer(0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Gives the pipe game a 15-second clock and a fresh PipeBoard.
	 */
	public static void initPipeGame() {
		setTimer(15, 0);
		pipeBoard = new PipeBoard(platform);
	}

	/**
	 * Draws the pipe board with its clock centred at the top and the instruction box on top until it
	 * is dismissed.
	 */
	private void drawPipeGame() {
		pipeBoard.paint(graphics);
		drawTimer(115, 0, 0);
		int boxHeight = platform.visibleHeight + 15;
		if (showingIntro) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(20, (320 - boxHeight) / 2 + 10, 200, boxHeight);
			drawPanel(20, (320 - boxHeight) / 2 + 10, 200, boxHeight, false);
			platform.drawText(graphics, (240 - platform.textWidth) / 2, (320 - boxHeight) / 2 + 16, null, false);
			drawBottomButtons(GraphicsUtil.textStrings[2], "", "");
		}
	}

	/**
	 * Key 32 closes the instructions, which also starts the clock.
	 */
	private void updatePipeGameInput() {
		if (GameScreen.isPressed(32)) {
			showingIntro = false;
		}
		updateScrollBar();
	}

	private void tickPipeGame() {
		pipeBoard.step();
	}

	private void loadFirstAidImages() {
		firstAidImages[0] = GameScreen.loadImage("/jijiu-1.png");
		firstAidImages[1] = GameScreen.loadImage("/jijiu-2.png");
	}

	/**
	 * Sets up first aid: 4 wounds through stage 7 and 8 after, taken as consecutive spawnPoints
	 * from a random start, two spare shots, a 30-second clock and the cursor centred and moving
	 * left.
	 */
	public static void startFirstAid() {
		if (stage > 7) {
			targetCount = 8;
		} else {
			targetCount = 4;
		}
		spawnStart = MathUtil.randomBelow(spawnPoints.length - 1 - targetCount);
		hitSlots = new int[targetCount];
		for (int i = 0; i < targetCount; i++) {
			hitSlots[i] = -1;
		}
		shotsLeft = targetCount + 2;
		miniGameResult = 0;
		claimedSlots = new int[4];
		cursorFrame = 0;
		cursorState[0] = 120;
		cursorState[1] = 160;
		cursorState[2] = 1;
		shakeFrame = 0;
		setTimer(30, 0);
	}

	/**
	 * Draws the left half of the backdrop and its mirror on the right, both shifted by the shake
	 * offset, then the open wounds, the hit ring, the cursor, the shots left and the clock.
	 */
	private void drawFirstAid() {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(firstAidImages[0], spinOffsets[shakeFrame][0], spinOffsets[shakeFrame][1], 0);
		GraphicsUtil.drawTransformedImage(120 + spinOffsets[shakeFrame][0], spinOffsets[shakeFrame][1], 120, firstAidImages[0].getHeight(), 0, 0, firstAidImages[0],
				graphics, 1);
		drawWounds();
		drawHitEffect();
		GraphicsUtil.drawClippedImage(cursorState[0], cursorState[1], cursorFrames[cursorFrame][2], cursorFrames[cursorFrame][3], cursorFrames[cursorFrame][0],
				cursorFrames[cursorFrame][1], firstAidImages[1], graphics);
		GraphicsUtil.drawClippedImage(195, 5, cursorFrames[0][2], cursorFrames[0][3], cursorFrames[0][0], cursorFrames[0][1], firstAidImages[1], graphics);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString("x" + shotsLeft, 217, 5, 20);
		drawTimer(5, 5, 1);
		int boxHeight = platform.visibleHeight + 15;
		if (showingIntro) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(20, (320 - boxHeight) / 2 + 10, 200, boxHeight);
			drawPanel(20, (320 - boxHeight) / 2 + 10, 200, boxHeight, false);
			platform.drawText(graphics, (240 - platform.textWidth) / 2, (320 - boxHeight) / 2 + 16, null, false);
			drawBottomButtons(GraphicsUtil.textStrings[2], "", "");
		}
	}

	/**
	 * Draws a red disc of radius 15 on every wound not yet claimed.
	 */
	private void drawWounds() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16711680);
		for (int i = 0; i < targetCount; i++) {
			if (isWoundOpen(spawnStart + i)) {
				graphics.fillArc(spawnPoints[spawnStart + i][0] - 15 + spinOffsets[shakeFrame][0], spawnPoints[spawnStart + i][1] - 15 + spinOffsets[shakeFrame][1], 30, 30,
						0, 360);
			}
		}
	}

	/**
	 * A wound is open while no hit slot holds its spawnPoints index.
	 */
	private boolean isWoundOpen(int point) {
		for (int i = 0; i < targetCount; i++) {
			if (hitSlots[i] == point) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves the cursor 10 pixels per tick in its direction, wrapping to the far side once it is
	 * fully off-screen. Directions 10..40 are the paused shot states and match no case. After a
	 * shot the cursor frames play once, then the direction is divided by 10 to resume. A result is
	 * applied only after the hit ring has finished, when claimedSlots[2] is back to 0.
	 */
	private void tickFirstAid() {
		if (showingIntro) {
			updateScrollBar();
			return;
		}
		if (shakeFrame > 0) {
			shakeFrame--;
		}
		switch (cursorState[2]) {
		case 1:
			if (cursorState[0] + 16 > 0) {
				cursorState[0] = cursorState[0] - 10;
				break;
			}
			cursorState[0] = 256;
			break;
		case 2:
			if (cursorState[0] < 240) {
				cursorState[0] = cursorState[0] + 10;
				break;
			}
			cursorState[0] = -16;
			break;
		case 3:
			if (cursorState[1] > -16) {
				cursorState[1] = cursorState[1] - 10;
				break;
			}
			cursorState[1] = 320;
			break;
		case 4:
			if (cursorState[1] < 320) {
				cursorState[1] = cursorState[1] + 10;
				break;
			}
			cursorState[1] = -16;
			break;
		default:
			break;
		}
		if (shotFired) {
			if (cursorFrame < cursorFrames.length - 1) {
				cursorFrame++;
			} else {
				cursorFrame = 0;
				cursorState[2] = cursorState[2] / 10;
				shotFired = false;
			}
		}
		if ((miniGameResult == 1 || miniGameResult == 2) && claimedSlots[2] == 0) {
			if (miniGameResult == 1) {
				if (stage == -1) {
					Actor.team[patientIndex].stats[0] = 100;
				} else {
					// A won game restores the patient's HP: 100 on stage -1, otherwise fullHp
					// for the patient's stats[4].
					Actor.team[patientIndex].stats[0] = (byte) fullHp[Actor.team[patientIndex].stats[4]];
				}
				Actor.scoreCounters[4]++;
			}
			setPendingScene(6);
			showFloatingText(GraphicsUtil.textStrings[152 + miniGameResult - 1], Actor.team[0].x, Actor.team[0].y);
		}
		// Running out of time loses.
		if (timeLeftMs < 0L) {
			miniGameResult = 2;
		}
	}

	/**
	 * The instruction box waits for key 32, which restarts the 30-second clock. Afterwards the
	 * arrows set the direction unless a shot is animating. Mask 16 spends a shot, claims the first
	 * open wound within 15 pixels and judges: lost once the open wounds outnumber the shots left,
	 * won once all are claimed. With 4 wounds and 6 shots, three misses leave 3 shots for 4
	 * wounds, which loses.
	 */
	private void updateFirstAidInput() {
		if (showingIntro) {
			if (GameScreen.isPressed(32)) {
				setTimer(30, 0);
				showingIntro = false;
				showFloatingText(GraphicsUtil.textStrings[161], 120 + TileMap.viewX, 160 + TileMap.viewY);
			}
			return;
		}
		if (!shotFired) {
			if (GameScreen.isLeftPressed()) {
				cursorState[2] = 1;
			}
			if (GameScreen.isRightPressed()) {
				cursorState[2] = 2;
			}
			if (GameScreen.isUpPressed()) {
				cursorState[2] = 3;
			}
			if (GameScreen.isDownPressed()) {
				cursorState[2] = 4;
			}
		}
		if (GameScreen.isPressed(16) && !shotFired && shotsLeft > 0) {
			shotsLeft--;
			// a direction times ten means the cursor is paused while the shot animates
			cursorState[2] = cursorState[2] * 10;
			for (int i = 0; i < targetCount; i++) {
				// Every checked wound starts the shake; a hit resets it to 0 before leaving the
				// loop, so only misses shake.
				shakeFrame = spinOffsets.length - 1;
				if (MathUtil.chebyshevDistance(cursorState[0], cursorState[1], spawnPoints[spawnStart + i][0], spawnPoints[spawnStart + i][1]) < 15 && isSlotFree(spawnStart + i)) {
					int slot = 0;
					while (slot < targetCount) {
						if (hitSlots[slot] != -1) {
							slot++;
							continue;
						}
						hitSlots[slot] = spawnStart + i;
						claimedSlots[3] = 1;
						claimedSlots[0] = spawnPoints[spawnStart + i][0];
						claimedSlots[1] = spawnPoints[spawnStart + i][1];
						break;
					}
					shakeFrame = 0;
					break;
				}
			}
			int hits = 0;
			for (int slot = 0; slot < targetCount; slot++) {
				if (hitSlots[slot] != -1) {
					hits++;
				}
			}
			if (targetCount - hits > shotsLeft) {
				miniGameResult = 2;
			}
			if (hits == targetCount) {
				miniGameResult = 1;
			}
			shotFired = true;
		}
	}

	/**
	 * Same test as isWoundOpen, but over the whole hitSlots array.
	 */
	private boolean isSlotFree(int point) {
		for (int i = 0; i < hitSlots.length; i++) {
			if (hitSlots[i] == point) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Grows a red ring 2 pixels per frame to an extra radius of 6, then turns green and shrinks 4
	 * pixels per frame until below -15, then clears. claimedSlots[3] is the phase (0 none, 1 grow,
	 * 2 shrink) and claimedSlots[2] the change to the base radius of 15.
	 */
	private void drawHitEffect() {
		if (claimedSlots[3] == 0) {
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		if (claimedSlots[3] == 1) {
			graphics.setColor(16711680);
			if (claimedSlots[2] < 6) {
				claimedSlots[2] = claimedSlots[2] + 2;
			} else {
				claimedSlots[3] = 2;
			}
		} else {
			graphics.setColor(65280);
			if (claimedSlots[2] > -15) {
				claimedSlots[2] = claimedSlots[2] - 4;
			} else {
				claimedSlots[3] = 0;
				claimedSlots[2] = 0;
			}
		}
		graphics.fillArc(claimedSlots[0] - 15 - claimedSlots[2], claimedSlots[1] - 15 - claimedSlots[2], 30 + claimedSlots[2] * 2, 30 + claimedSlots[2] * 2, 0, 360);
	}

	/**
	 * Prints the last computed time as mm:ss:cc with zero padding, centred (0), left-aligned (1)
	 * or right-aligned (2) at the top of the given point; 00:00:00 while instructions are up.
	 */
	public void drawTimer(int x, int y, int anchorMode) {
		graphics.setClip(0, 0, 240, 320);
		String minutes = timerMinutes < 10 ? "0" + timerMinutes : "" + timerMinutes;
		String seconds = timerSeconds < 10 ? "0" + timerSeconds : "" + timerSeconds;
		String centis = timerCentis < 10 ? "0" + timerCentis : "" + timerCentis;
		String text = minutes + ":" + seconds + ":" + centis;
		if (showingIntro) {
			text = "00:00:00";
		}
		graphics.setColor(16711680);
		if (anchorMode == 0) {
			graphics.drawString(text, x, y, 17);
		} else if (anchorMode == 1) {
			graphics.drawString(text, x, y, 20);
		} else if (anchorMode == 2) {
			graphics.drawString(text, x, y, 24);
		}
		if (!showingIntro && !Actor.isPlayHalted()) {
			return;
		}
	}

	/**
	 * Subtracts the time since GameScreen.frameStart, at least 80 ms per call, from the
	 * minigame clock (which 0) or the level clock (any other value). Nothing runs while
	 * instructions are up or Actor pauses the clock. Example: 29950 ms shows 00:29:95.
	 */
	public void updateTimer(int which) {
		if (!showingIntro && !Actor.isPlayHalted()) {
			long elapsed = Math.max(System.currentTimeMillis() - GameScreen.frameStart, 80L);
			if (which == 0) {
				timeLeftMs -= elapsed;
				timerMinutes = (int) timeLeftMs / 60000;
				timerSeconds = (int) (timeLeftMs % 60000L / 1000L);
				timerCentis = (int) timeLeftMs % 1000 / 10;
			} else {
				levelTimeMs -= elapsed;
				timerMinutes = (int) levelTimeMs / 60000;
				timerSeconds = (int) (levelTimeMs % 60000L / 1000L);
				timerCentis = (int) levelTimeMs % 1000 / 10;
			}
		}
	}

	/**
	 * Sets the minigame clock (which 0) or the level clock and its display from whole seconds: 600
	 * gives 600000 ms, shown as 10:00:00.
	 */
	public static void setTimer(int seconds, int which) {
		int millis = seconds * 1000;
		timerMinutes = millis / 60000;
		timerSeconds = millis % 60000 / 1000;
		timerCentis = millis % 1000 / 10;
		if (which == 0) {
			timeLeftMs = millis;
		} else {
			levelTimeMs = millis;
		}
	}

	private void loadChaidanImage() {
		defuseImage = GameScreen.loadImage("/chaidan.png");
	}

	/**
	 * Starts the defuse game with a 30-second clock and a new code. After stage 7 the code has 8
	 * digits shown 5 ticks each instead of 6 digits at 6 ticks.
	 */
	public static void startDefuse() {
		modeIndex = 1;
		setTimer(30, 0);
		numberState[1] = 0;
		numberState[0] = 0;
		if (stage > 7) {
			codeLength = 8;
			codeDelay = 5;
		} else {
			codeLength = 6;
			codeDelay = 6;
		}
		for (int i = 0; i < codeLength; i++) {
			codeSequence[i] = MathUtil.randomBelow(4);
		}
		dayCounter = 0;
		codeIndex = 0;
		codePhase = 0;
		codeInput = new int[codeLength];
		miniGameResult = 0;
	}

	/**
	 * Draws the device, its four coloured wires, the keypad with the lit digit and its labels, the
	 * clock and the digit highlight, with the instruction box on top until it is dismissed.
	 */
	private void drawDefuse() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		GraphicsUtil.drawClippedImage((240 - defuseRects[0][2]) / 2, 53, defuseRects[0][2], defuseRects[0][3], defuseRects[0][0], defuseRects[0][1], defuseImage, graphics);
		for (int i = 0; i < 4; i++) {
			GraphicsUtil.drawClippedImage((240 - defuseRects[0][2]) / 2 + 55 + i * ((defuseRects[0][2] - 110) / 3), 53 + defuseRects[0][3], defuseRects[1][2],
					defuseRects[1][3], defuseRects[1][0], defuseRects[1][1], defuseImage, graphics);
			GraphicsUtil.drawClippedImage((240 - defuseRects[0][2]) / 2 + 55 + i * ((defuseRects[0][2] - 110) / 3) + 2, 58 + defuseRects[0][3], defuseRects[2][2],
					defuseRects[2][3], defuseRects[2][0] + i * defuseRects[2][2], defuseRects[2][1], defuseImage, graphics);
		}
		drawDefuseFrame((240 - defuseRects[4][2]) / 2, 53 + defuseRects[0][3] + defuseRects[1][3]);
		for (int i = 0; i < 4; i++) {
			if (i == numberState[0] && numberState[1] > 1 && codePhase != 1) {
				GraphicsUtil.drawClippedImage((240 - defuseRects[4][2]) / 2 + 11 + i * (defuseRects[4][2] - 16) / 4, 53 + defuseRects[0][3] + defuseRects[1][3] + 15,
						defuseRects[5][2], defuseRects[5][3], defuseRects[5][0], defuseRects[5][1] + 29, defuseImage, graphics);
			} else {
				GraphicsUtil.drawClippedImage((240 - defuseRects[4][2]) / 2 + 11 + i * (defuseRects[4][2] - 16) / 4, 53 + defuseRects[0][3] + defuseRects[1][3] + 15,
						defuseRects[5][2], defuseRects[5][3], defuseRects[5][0], defuseRects[5][1], defuseImage, graphics);
			}
			if (codePhase == 1 && numberState[1] > 1) {
				GraphicsUtil.drawClippedImage((240 - defuseRects[4][2]) / 2 + 11 + codeSequence[codeIndex] * (defuseRects[4][2] - 16) / 4,
						53 + defuseRects[0][3] + defuseRects[1][3] + 15, defuseRects[5][2], defuseRects[5][3], defuseRects[5][0], defuseRects[5][1] + 29, defuseImage,
						graphics);
			}
			GraphicsUtil.drawClippedImage((240 - defuseRects[4][2]) / 2 + 9 + i * (defuseRects[4][2] - 16) / 4 + defuseRects[5][2] / 2,
					53 + defuseRects[0][3] + defuseRects[1][3] + 10 + defuseRects[5][2] / 2, defuseRects[7][2], defuseRects[7][3],
					defuseRects[7][0] + i * defuseRects[7][2], defuseRects[7][1], defuseImage, graphics);
		}
		drawTimer(115, 80, 0);
		drawDefuseHighlight();
		if (showingIntro) {
			int boxHeight = platform.visibleHeight + 15;
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(20, (320 - boxHeight) / 2 + 10, 200, boxHeight);
			drawPanel(20, (320 - boxHeight) / 2 + 10, 200, boxHeight, false);
			platform.drawText(graphics, (240 - platform.textWidth) / 2, (320 - boxHeight) / 2 + 16, null, false);
			drawBottomButtons(GraphicsUtil.textStrings[2], "", "");
		}
	}

	/**
	 * During the replay it lights the code digit being shown; during entry it lights the digit
	 * just pressed. Either way only while numberState[1] is positive.
	 */
	private void drawDefuseHighlight() {
		graphics.setClip(0, 0, 240, 320);
		if (codePhase == 1) {
			if (numberState[1] > 0) {
				GraphicsUtil.drawClippedImage((240 - defuseRects[0][2]) / 2 + keyLightX[codeSequence[codeIndex]], 98, defuseRects[6][2], defuseRects[6][3],
						defuseRects[6][0] + codeSequence[codeIndex] * defuseRects[6][2], defuseRects[6][1], defuseImage, graphics);
			}
		} else if (numberState[1] > 0) {
			GraphicsUtil.drawClippedImage((240 - defuseRects[0][2]) / 2 + keyLightX[numberState[0]], 98, defuseRects[6][2], defuseRects[6][3],
					defuseRects[6][0] + numberState[0] * defuseRects[6][2], defuseRects[6][1], defuseImage, graphics);
		}
	}

	/**
	 * Draws the keypad frame: a grey fill, the top edge and its flipped copy at the bottom, and
	 * the side piece on the left with its mirror on the right.
	 */
	private void drawDefuseFrame(int x, int y) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(60, 60, 60);
		graphics.fillRect(x, y, defuseRects[4][2], defuseRects[3][3]);
		GraphicsUtil.drawClippedImage(x, y, defuseRects[4][2], defuseRects[4][3], defuseRects[4][0], defuseRects[4][1], defuseImage, graphics);
		GraphicsUtil.drawTransformedImage(x, y + defuseRects[3][3] - defuseRects[4][3], defuseRects[4][2], defuseRects[4][3], defuseRects[4][0], defuseRects[4][1],
				defuseImage, graphics, 2);
		GraphicsUtil.drawClippedImage(x, y, defuseRects[3][2], defuseRects[3][3], defuseRects[3][0], defuseRects[3][1], defuseImage, graphics);
		GraphicsUtil.drawTransformedImage(x + defuseRects[4][2], y, defuseRects[3][2], defuseRects[3][3], defuseRects[3][0], defuseRects[3][1], defuseImage, graphics, 1);
	}

	/**
	 * After the instructions, keys count only in the entry phase and only once the previous light
	 * has gone out. Masks 256, 512, 1024 and 2048 enter digits 0..3 and light them for 2 ticks.
	 */
	private void updateDefuseInput() {
		if (showingIntro) {
			if (GameScreen.isPressed(32)) {
				showingIntro = false;
				setTimer(30, 0);
			}
			return;
		}
		if (codePhase != 2) {
			return;
		}
		if (GameScreen.isPressed(256) && numberState[1] == 0) {
			numberState[0] = 0;
			numberState[1] = 2;
			enterCodeDigit(0);
		}
		if (GameScreen.isPressed(512) && numberState[1] == 0) {
			numberState[0] = 1;
			numberState[1] = 2;
			enterCodeDigit(1);
		}
		if (GameScreen.isPressed(1024) && numberState[1] == 0) {
			numberState[0] = 2;
			numberState[1] = 2;
			enterCodeDigit(2);
		}
		if (GameScreen.isPressed(2048) && numberState[1] == 0) {
			numberState[0] = 3;
			numberState[1] = 2;
			enterCodeDigit(3);
		}
	}

	/**
	 * Stores the digit. Once all are entered, the first mismatch sets the result to 2 (lost) and
	 * returns, so 1 (won) stays only if every digit matched.
	 */
	private void enterCodeDigit(int digit) {
		if (codeIndex < codeLength) {
			codeInput[codeIndex] = digit;
			codeIndex++;
		}
		if (codeIndex == codeLength) {
			for (int i = 0; i < codeLength; i++) {
				if (codeInput[i] != codeSequence[i]) {
					miniGameResult = 2;
					return;
				}
				miniGameResult = 1;
			}
		}
	}

	/**
	 * Runs the defuse phases: a 20-tick intro with a prompt at tick 2, a replay of each digit for
	 * codeDelay ticks, then entry. A result returns to the level. Success counts toward
	 * scoreCounters[7]. Failure takes 50 HP from every member within 56 pixels of the stored blast
	 * point, clamped at 0, and counts a failed defuse. Both clear frame value 4 of the target.
	 */
	private void tickDefuse() {
		if (showingIntro) {
			updateScrollBar();
			return;
		}
		if (numberState[1] > 0) {
			numberState[1]--;
		}
		dayCounter++;
		if (dayCounter == 2 && codePhase == 0) {
			showFloatingText(GraphicsUtil.textStrings[164], 120 + TileMap.viewX, 160 + TileMap.viewY);
		}
		if (dayCounter == 20 && codePhase == 0) {
			codePhase = 1;
			dayCounter = 0;
			numberState[1] = 2;
		}
		// replay the code one digit at a time, then let the player enter it
		if (codePhase == 1 && dayCounter == codeDelay) {
			dayCounter = 0;
			if (codeIndex < codeLength - 1) {
				codeIndex++;
				numberState[1] = 2;
			} else {
				codePhase = 2;
				dayCounter = 0;
				codeIndex = 0;
				showFloatingText(GraphicsUtil.textStrings[160], 120 + TileMap.viewX, 160 + TileMap.viewY);
			}
		}
		if (miniGameResult != 0) {
			setPendingScene(6);
			if (miniGameResult == 1) {
				Actor.scoreCounters[7]++;
				Actor.storeFrameValue(patientIndex, 4, (byte) 0);
				showFloatingText(GraphicsUtil.textStrings[154], Actor.team[0].x, Actor.team[0].y);
			}
			if (miniGameResult == 2) {
				blastX = Actor.lookupFrameValue(patientIndex, 6, 2);
				blastY = Actor.lookupFrameValue(patientIndex, 8, 2);
				showFloatingText(GraphicsUtil.textStrings[155], Actor.team[0].x, Actor.team[0].y);
				Actor.spawnEffect(blastX, blastY, 2);
				for (int i = 0; i < 3; i++) {
					if (MathUtil.chebyshevDistance(Actor.team[i].x, Actor.team[i].y, blastX, blastY) < 56) {
						Actor.team[i].stats[0] = (byte) (Actor.team[i].stats[0] - 50);
						if (Actor.team[i].stats[0] < 0) {
							Actor.team[i].stats[0] = 0;
						}
					}
				}
				Actor.storeFrameValue(patientIndex, 4, (byte) 0);
				bombsLost++;
			}
		}
		if (timeLeftMs < 0L) {
			miniGameResult = 2;
		}
	}

	/**
	 * Draws one of the two small pictures at a world point.
	 */
	public void drawSmallIcon(int worldX, int worldY, int index) {
		GraphicsUtil.drawClippedImage(worldX - TileMap.viewX, worldY - TileMap.viewY, smallRects[index][0], smallRects[index][1], smallRects[index][2],
				smallRects[index][3], sceneImages[0], graphics);
	}

	/**
	 * Draws the open dialog by actionType: portrait boxes for types 1 and 2, the shared
	 * confirmation box for types 4 to 6, the tall warning box for type 7 and a box sized to the
	 * text, at most 200 pixels, for type 3. Types 1 and 3 also scroll their text.
	 */
	private void drawActionDialog() {
		graphics.setClip(0, 0, 240, 320);
		int textTop = 15;
		if (actionType == 1) {
			graphics.setColor(0);
			graphics.fillRect(20, (320 - 3 * GameScreen.fontHeight) / 2, 200, 5 * GameScreen.fontHeight);
			drawPanel(20, (320 - 3 * GameScreen.fontHeight) / 2, 200, 5 * GameScreen.fontHeight, false);
			graphics.setClip(0, 0, 240, 320);
			GraphicsUtil.drawClippedImage(30, (320 - 3 * GameScreen.fontHeight) / 2 + 15, 56, 55, 0, 0, z1Image, graphics);
			platform.drawText(graphics, 120, (320 - 3 * GameScreen.fontHeight) / 2 + textTop, null, true);
			graphics.setColor(16777215);
			drawBottomButtons(GraphicsUtil.textStrings[2], "", "");
			updateScrollBar();
		}
		if (actionType == 2) {
			drawDialogBoxFrame(20, (320 - 3 * GameScreen.fontHeight) / 2 + 10, 200, 5 * GameScreen.fontHeight);
			GraphicsUtil.drawClippedImage(21, (320 - 3 * GameScreen.fontHeight) / 2 + 11, 56, 55, 0, 0, z2Image, graphics);
			platform.drawText(graphics, 120, (320 - 3 * GameScreen.fontHeight) / 2 + textTop, null, true);
			graphics.setColor(16777215);
			drawBottomButtons(GraphicsUtil.textStrings[2], "", GraphicsUtil.textStrings[3]);
			graphics.setColor(0);
			graphics.drawRect(20, (320 - 3 * GameScreen.fontHeight) / 2 + 10 + 5 * GameScreen.fontHeight, 200, 10);
			graphics.setColor(65280);
			// The bar for the timed message shrinks as dayCounter counts down to 12: at 50 it is
			// 200 pixels wide, at 31 it is 100.
			graphics.fillRect(21, (320 - 3 * GameScreen.fontHeight) / 2 + 11 + 5 * GameScreen.fontHeight, (dayCounter - 12) * 200 / 38, 9);
		}
		if (actionType == 4) {
			drawConfirmDialog();
		}
		if (actionType == 5) {
			drawReturnDialog();
		}
		if (actionType == 6) {
			drawExitDialog();
		}
		if (actionType == 7) {
			graphics.setColor(0);
			graphics.fillRect(3, (320 - 7 * GameScreen.fontHeight) / 2, 234, 8 * GameScreen.fontHeight);
			drawPanel(3, (320 - 7 * GameScreen.fontHeight) / 2, 234, 8 * GameScreen.fontHeight, false);
			graphics.setClip(0, 0, 240, 320);
			platform.drawText(graphics, 15, (320 - 5 * GameScreen.fontHeight) / 2 + 5, z1Image, false);
			graphics.setColor(16777215);
			drawBottomButtons(GraphicsUtil.textStrings[2], "", "");
			// Once the pager has shown its final page, the right-hand button is added as well.
			if (levelCounter == 20 && purchaseCounts[0] == 2) {
				drawBottomButtons("", "", GraphicsUtil.textStrings[3]);
			}
		}
		if (actionType == 3) {
			int boxHeight = MathUtil.minValue(200, platform.textHeight) + 15;
			drawPanel(3, (320 - boxHeight) / 2, 234, boxHeight, true);
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			platform.drawText(graphics, 120, (320 - boxHeight) / 2 + 8, null, true);
			drawBottomButtons(GraphicsUtil.textStrings[2], "", "");
			updateScrollBar();
		}
	}

	/**
	 * hurtFlash starts a 10-frame countdown. The red double border shows when the counter is 9, 6
	 * or 3, and hurtFlash clears when it reaches 0.
	 */
	private void drawHurtBorder() {
		if (hurtFlash && borderFlash == 0) {
			borderFlash = 10;
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16711680);
		if (borderFlash > 0 && borderFlash % 3 == 0) {
			graphics.drawRect(0, 0, 240, 320);
			graphics.drawRect(1, 1, 238, 318);
		}
		if (hurtFlash) {
			borderFlash--;
			if (borderFlash == 0) {
				hurtFlash = false;
			}
		}
	}

	/**
	 * Shared 60-pixel confirmation box with the loaded text and confirm and cancel buttons.
	 */
	private void drawConfirmDialog() {
		int boxHeight = 60;
		drawPanel(3, (320 - boxHeight) / 2, 234, boxHeight, true);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		platform.drawText(graphics, 120, (320 - boxHeight) / 2 + 20, null, true);
		drawBottomButtons(GraphicsUtil.textStrings[2], "", GraphicsUtil.textStrings[3]);
	}

	private void drawReturnDialog() {
		drawConfirmDialog();
	}

	private void drawExitDialog() {
		drawConfirmDialog();
	}

	/**
	 * Drops the preview sheet while a level runs; loadAtImage brings it back for the menus.
	 */
	private void releaseAtImage() {
		atImage = null;
	}

	private void loadAtImage() {
		if (atImage == null) {
			atImage = GameScreen.loadImage("/at.png");
		}
	}

	/**
	 * Writes the record "counter4" as 14 ints (unlockedLevel, damageBonus, magazineSize,
	 * reloadPeriod, the eight skill bars, money, skillPoints), then recordStamp and
	 * HelpScreen's own data. Errors are only printed.
	 */
	public static void saveProgress() {
		try {
			int[] values = new int[14];
			values[0] = unlockedLevel;
			values[1] = Actor.damageBonus;
			values[2] = Actor.magazineSize;
			values[3] = Actor.reloadPeriod;
			for (int i = 0; i < skillLevels.length; i++) {
				// Bar i is stored from column i % 2, the only column the skill screen uses for
				// that bar.
				values[4 + i] = skillLevels[i][i % 2];
			}
			values[12] = Actor.money;
			values[13] = skillPoints;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			for (int i = 0; i < 14; i++) {
				out.writeInt(values[i]);
			}
			out.writeLong(recordStamp);
			HelpScreen.writeHighScores(out);
			GameScreen.writeRecord("counter4", stream.toByteArray());
		} catch (Exception e) {
			System.out.println("recordLevel:" + e);
		}
	}

	/**
	 * Reads the record in the same order as saveProgress, narrowing the stat values to bytes. A
	 * read error replaces the record with defaults. Without a record, HelpScreen.load receives
	 * null.
	 */
	public static void loadProgress() {
		byte[] data = GameScreen.readRecord("counter4");
		if (data != null) {
			try {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				unlockedLevel = stream.readInt();
				Actor.damageBonus = (byte) stream.readInt();
				Actor.magazineSize = (byte) stream.readInt();
				Actor.reloadPeriod = (byte) stream.readInt();
				for (int i = 0; i < skillLevels.length; i++) {
					skillLevels[i][i % 2] = (byte) stream.readInt();
				}
				Actor.money = stream.readInt();
				skillPoints = stream.readInt();
				recordStamp = stream.readLong();
				HelpScreen.readHighScores(stream);
				// resetProgress stores 0, so a freshly reset record reads back as 1.
				if (unlockedLevel == 0) {
					unlockedLevel = 1;
				}
			} catch (Exception e) {
				resetProgress();
				System.out.println("Game.readRMS has error: " + e);
				GameScreen.logMessage("Game.readRMS has error: " + e);
			}
		} else {
			HelpScreen.readHighScores(null);
		}
	}

	/**
	 * Restores the starting values (magazineSize and reloadPeriod 5, everything else 0) and saves
	 * them at once, overwriting the record.
	 */
	private static void resetProgress() {
		unlockedLevel = 0;
		Actor.damageBonus = 0;
		Actor.magazineSize = 5;
		Actor.reloadPeriod = 5;
		skillLevels = new int[8][2];
		Actor.money = 0;
		skillPoints = 0;
		recordStamp = 0L;
		HelpScreen.readHighScores(null);
		saveProgress();
	}
}
