import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import java.io.IOException;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int[] layoutHeights = {
		279, 221, 259
	};

	private static int viewX;

	private static int viewY;

	private static int viewTargetX;

	private static int titleBarHeight;

	private static int frameTick = 0;

	private static int titleBarOffset = 0;

	private static Image bandImage;

	private static Image cup4BandImage;

	private static Image goalImage;

	private static Image ballImage;

	private static Image cup4RowBandImage;

	private static Image rowBandImage;

	private static Image altRowImage;

	private static Image iconImage;

	private static Image cup5BandImage;

	private static Image cup5RowBandImage;

	private static Image frameImageUnused;

	private static boolean tallScreen = false;

	private static int loadProgress;

	private static byte[] groupPairBase;

	// every ordering of the four values 0..3
	private static byte[] formationPattern;

	private static int maxVisibleRows;

	private static final int[][] radarAxes;

	private static final int[] panelLayout;

	public static final int[] palette;

	private static int paletteLength;

	private static int paletteSize;

	private static int paletteLimit;

	private static final int[] timeRecordValues;

	private static final String[] timeRecordNames;

	private static final int[] scoreRecordValues;

	private static final String[] scoreRecordNames;

	private static int[] controlsTexts;

	private static final int[] helpIconPages;

	private static final int[] helpTopicPages;

	private static final int[] boundsData;

	private static final int boundsCount;

	private static short[] cellData;

	private static int[] demoLockedItems;

	public static final int[] cursorState;

	private static short[][] menuLists;

	private static final int[] trophyNames;

	public static int keyMask;

	public static final int[] keyState;

	private static MIDlet midlet;

	public static Graphics graphics;

	public static boolean demoMode;

	private static String demoUrl;

	private static byte demoType;

	private static boolean upsellEnabled;

	private static String upsellUrl;

	private static Image dividerCornerImage;

	private static Image radarBackground;

	private static Image backImage;

	private static Image dotImage;

	private static Image teamIconStrip;

	private static Image buttonImage;

	private static Image splashImage;

	private static Image splashLogoImage;

	private static Image titlePicture;

	private static Image[] kitImages;

	private static Image dialogImage;

	private static Image netImage;

	private static Image backdropImage;

	private static Image scrollBarCapImage;

	private static Image leftCapImage;

	private static Image rightCapImage;

	private static Image scrollArrowImage;

	private static Image cursorTabImage;

	public static Image smallTeamIconStrip;

	public static Image[] teamIcons;

	private static Image cardImage;

	private static Image competitionPictures;

	private static Image cupImage;

	private static Image bracketCupImage;

	private static Image frameImage;

	private static InputStream resourceStream;

	private static int streamPosition;

	public static byte[] resourceBytes;

	public static byte[] decodedBytes;

	public static int[] slotValues;

	private static RecordStore recordStore;

	private static int unlockFlags;

	private static byte saveVersion;

	private static short trophyBits;

	private static int[][] trophyImageRanges;

	private static byte flagBits;

	public static byte stateByte;

	private static int cupSaveSize;

	private static int leagueSaveSize;

	private static int superCupSaveSize;

	private static int clSaveSize;

	private static String unlockMessage;

	// The start of each team list in the "/m" block at 1290: a count byte and that many "/o"
	// offsets, followed in lists 0-4 by the 16 more that a seeded draw reads (enterCompetitionDraw), so
	// the lists cannot be found by counting. List 11 is the custom team of the career ladder and
	// 12 the ladder's 32 steps (loadTeamData).
	private static int[] teamListOffsets = {0, 97, 170, 243, 316, 389, 422, 551, 584, 617, 650, 683, 686};

	public static int cupType;

	private static final int[] keyMapPairs;

	private static final int[] positionColors;

	private static final int[] bannerIds;

	public static int challengeLevel;

	private static byte unlockedLevel;

	public static int difficulty;

	private static int conditionIndex;

	private static int locationIndex;

	private static String currentLabel;

	private static boolean levelWon;

	private static int[] menuItems;

	public static String[] strings;

	private static String[] optionLabels;

	private static String[] helpLabels;

	private static AnimatedSprite currentFont;

	public static AnimatedSprite textFont;

	public static AnimatedSprite titleFont;

	private static byte[] charMap;

	public static final byte[] textCharMap;

	public static final byte[] titleCharMap;

	public static int lineHeight;

	private static int savedPaintCount;

	private static int playerTeam;

	public static int playerMatchIndex;

	private static int currentLevel;

	private static int roundCount;

	private static int groupRounds;

	private static int[] teamEntries;

	private static int teamCount;

	private static int stageSize;

	private static int tableTeams;

	private static short[] teamTallies;

	private static byte[] teamOrder;

	public static byte[] fixtures;

	private static byte[] matchResults;

	private static int fixtureCount;

	private static byte competitionFlags;

	private static boolean competitionOver;

	private static int depth;

	private static byte[] bracket;

	private static int[] pendingSlots;

	private static boolean hasLoaded;

	private static boolean finished;

	private static int[] scorerList;

	public static int countdown;

	private static int messageHeight;

	public static String statusText;

	public static int messageDetail;

	private static int messageType;

	private static int cacheCount;

	private static final Image[] cacheSources;

	private static final Image[] transformedImages;

	private static final int[] cacheTransforms;

	private static final boolean[] cacheKept;

	private static boolean cacheFailed;

	private static int menuItemCount;

	private static boolean compactList;

	private static short[] cellCodes;

	private static byte[] cellIndents;

	private static String[] pageLabels;

	private static int listTop;

	private static int cursorIndex;

	private static int anchorIndex;

	private static long lastTime;

	private static int previousScreen;

	public static int activeIndex;

	private static int nextScreen;

	private static int cursorDrawX;

	private static String screenText;

	public static short screenMode;

	public static short inputState;

	private static int menuSelection;

	private static int colWidth;

	private static String[] defaultLabels;

	private static int[] listTeamData;

	private static int listTeamCount;

	public static int playerIndex;

	private static int squadBase;

	public static int opponentIndex;

	private static int[] chosenTeams;

	private static int[] teamLists;

	public static int[][] teamData;

	private static String[] sideTeamNames;

	private static int choiceIndex;

	private static int hitState;

	private static int barWidth;

	private static int barHeight;

	private static int fadeLimit;

	private static int[] kitChoice;

	private static int loadedCount;

	private static int scrollStart;

	private static int scrollEnd;

	private static boolean isLoaded;

	private static int highlightColor;

	private static int activeSlot;

	public static int lastGoalTime;

	public static byte[] currentProfile;

	public static byte[] formationGroups;

	public static byte[] formationPositions;

	private static int[][] formationSlots;

	private static int softKey;

	// the y of the screen titles, here and in boxY: centred in the top band of drawBackground
	private static int titleY = 17;

	private static int boxY = 17;

	private static int delayTicks;

	private static int titleLabel;

	private static int animPhase;

	public static int breakTitle;

	public static int breakText;

	public static int backLabel;

	public static int confirmLabel;

	public static Car[] squads;

	private static String downloadUrl;

	private static int[] recordTable;

	private static int savedShotIndex;

	private static int savedAttempts;

	private static int savedTotalScore;

	private static short headerValue;

	private static short coinCount;

	private static short statTotal;

	private static int[] fixedPositions;

	private static String[] fixedNames;

	private static char[] charBuffer;

	private static byte[] nameChars;

	private static byte[] editStats;

	public static int paintCount;

	private static int frameRate;

	private static long lastFrameTime;

	public static int repaintFlag;

	// the 256-entry CRC table of loadCrcImage, built on first use
	public static int[] crcTable;

	static
	{
		String[] profilerLabels = {
			"Update", "Display", "U. Coach", "U. Steering", "U. Players", "D. Engine", "D. Elements",
			"D. Fx", "D. Interface"
		};
		groupPairBase = new byte[]{0, 9, 15};
		// These are 24 bytes, forming six orderings of 0 to 3 at four bytes each.
		formationPattern = new byte[]{1, 2, 3, 0, 0, 1, 2, 3, 2, 0, 1, 3, 0, 2, 3, 1, 2, 1, 0, 3, 1, 0, 3, 2};
		maxVisibleRows = 10;
		// Rows 1 and 4, and also rows 2 and 3, mirror each other: entries 1, 3, 5 and 7 flip sign,
		// and only entry 0 differs otherwise.
		radarAxes = new int[][]{{49, 0, -18, 0, -1, 0, -15, 0, -1}, {54, 18, -4, 7, -5, 15, -3, 5, -1},
				{50, 10, 17, 12, 1, 8, 14, 6, 8}, {52, -10, 17, -12, 1, -8, 14, -6, 8},
				{53, -18, -4, -7, -5, -15, -3, -5, -1}};
		panelLayout = new int[]{156, 0, 16};
		// The grey palette has four entries, so paletteSize is 1 + 4 + 1 = 6 and paletteLimit is
		// 109 + 6 + 10 = 125.
		paletteLength = (palette = new int[]{13421772, 15658734, 7829367, 11184810}).length;
		paletteSize = 1 + paletteLength + 1;
		paletteLimit = 109 + paletteSize + 10;
		timeRecordValues = new int[]{134, 243, 349, 507, 715};
		timeRecordNames = new String[]{"Kai", "Lia", "Milo", "Nora", "Otto"};
		scoreRecordValues = new int[]{21499, 15420, 13602, 10513, 8250};
		scoreRecordNames = new String[]{"Pia", "Quinn", "Rosa", "Sven", "Tia"};
		controlsTexts = new int[]{180, 180, 188, 188, 186, 185, 175, 175, 177, 176, 181, 181, 172, 172, 191, 173, 173, 306, 187,
				306, 172, 172, 190, 173, 189, 306, 179, 306, 192, 192, 178, 174, 174, 174, 184, 183};
		helpIconPages = new int[]{228, 1, 229, 3, 232, 1, 233, 3};
		helpTopicPages = new int[]{211, 1, 212, 1, 213, 1, 214, 1, 215, 1, 216, 1, 217, 1, 218, 1, 219, 2, 221, 1, 222, 2, 224, 2,
				226, 1};
		// The option table has ten ints, which makes five pairs, so boundsCount is 5.
		boundsCount = (boundsData = new int[]{-1, 0, 434, 0, 22, 0, 23, 0, 24, 1}).length >> 1;
		cellData = new short[]{162, -1, 384, 348, -1, 96, 144, -1, 120, 145, -1, 2488, 57, -1, 144, 150, -1, 4760, 310, -1,
				224, 171, -1, 256, 164, -1, 400, 0, -1, 368, 124, -1, 416, 252, -1, 2, 253, -1, 0, 142, 277, 1, 104,
				105, 33, 83, 84, 161, 435, 436, 161, 126, 252, 193, 352, 353, 225, 367, 369, 257, 314, -1, 112, 48, -1,
				720, 47, -1, 736, 272, -1, 80, 147, -1, 16824, 146, -1, 18872, 148, -1, 20920, 149, -1, 22968, 301, -1,
				432, 269, -1, 0, 297, -1, 684, 254, -1, 2716, 255, -1, 12972, 256, -1, 15020, 257, -1, 17068, 258, -1,
				19116, 55, -1, 2716, 297, -1, 528, 55, -1, 544, 95, -1, 4780, 94, -1, 6828, 431, -1, 8860, 432, -1,
				10908, 89, -1, 12972, 90, -1, 15020, 91, -1, 17068, 92, -1, 19116, 304, -1, 624, 339, -1, 512, 152, -1,
				10904, 153, -1, 15000, 309, -1, 321, 227, 250, 289, 239, 250, 129, 243, -1, 976, 271, -1, 928, 123, -1,
				944, 143, -1, 272, 83, -1, 304, 240, -1, 288, 144, -1, 320, 193, -1, 352, 236, -1, 336, 335, -1, 2, 332,
				-1, 1024, 127, -1, 752, 350, -1, 2, 272, -1, 816, 41, -1, 1200, 273, -1, 784, 167, -1, 800, 315, -1,
				112, 324, -1, 704, 401, -1, 208, 368, -1, 656, 305, -1, 592, 261, -1, 592, 275, -1, 832, -1, -1, 0, 244,
				-1, 8198, 84, -1, 20500, 85, -1, 20500, 251, -1, 12356, 250, -1, 12356, 351, 250, 97, 10, -1, 1072, 154,
				-1, -19816, 341, -1, 1088, 141, -1, 1216, 30, -1, 1168, 12, -1, -31584, 157, -1, 0, 155, -1, 25832, 326,
				-1, 1264, 155, -1, 1264, 304, -1, 1312, 111, -1, 353, 121, -1, 385, 113, -1, 417, 118, -1, 449, 120, -1,
				481, 114, -1, 513, 116, -1, 1296, 119, -1, 0, 157, -1, 2, -1, -1, -32768, -1, -1, 688, 155, -1, 1248,
				376, -1, 1328, 151, -1, 8408, 156, -1, 7496, -1, -1, 1360};
		// The built-in texts that no language file holds, placeholders naming their ids: state 0
		// lists the languages (26 to 31) with its confirm label (38), and the about screen 23 shows
		// rows 22 to 24 and the captions 44 to 61 beside the 18 optionLabels.
		helpLabels = new String[62];
		for (int i = 0; i < helpLabels.length; i++) {
			helpLabels[i] = "H" + i;
		}
		optionLabels = new String[18];
		for (int i = 0; i < optionLabels.length; i++) {
			optionLabels[i] = "C" + i;
		}
		demoLockedItems = new int[]{2, 24, 25, 26, 27, 5, 109, 13, 17, 18, 49, 50, 88, 56, 110, 92, 86, 90, 89};
		cursorState = new int[]{1, 3, 0, 3, 0, 6, 0, 2, 0, 2, 0, 2, 1, 2, 0, 5, 0, 2, 1, 2, 1, 12, 0, 16, 0, 16, 0, 16, 0, 16,
				0, 16, 0, 16};
		// A row that starts with -1 holds a count and a text id, not item ids. Row 0 takes its
		// count from cursorState[5], which is 6 here. That value is copied once at class setup,
		// so later changes to cursorState[5] do not reach it.
		menuLists = new short[][]{{-1, (short) cursorState[5], 79}, {80, 81}, {83, 82}, {1, 27, 108, 55, 6, 7, 10},
				{0, 1, 27, 108, 55, 6, 7, 10}, {1, 27, 8, 108, 55, 6, 7, 10}, {0, 1, 27, 8, 108, 55, 6, 7, 10},
				{2, 3, 4, 110, 92, 85}, {25, 24, 26}, {13, 14, 15, 17, 18}, {13, 14, 15, 19}, {20, 21, 22, 23},
				{14, 15, 51, 52}, {15}, {14, 15}, {13, 14, 84, 53, 15, 54, 56}, {11, 12},
				{63, 64, 65, 87, 6, 7, 67, 10}, {63, 6, 67, 10}, {63, 66, 6, 67, 10}, {63, 6, 67, 10},
				{63, 64, 91, 87, 6, 7, 68, 67, 10}, {63, 64, 65, 6, 7, 68, 67, 10}, {84, 53, 15}, {51, 52, 84, 53, 15},
				{84, 15}, {21, 22}, {63, 65, 69, 70, 67, 10}, {0, 63, 65, 69, 70, 67, 10}, {71, 69, 70, 23},
				{72, 74, 69, 70, 23}, {72, 74, 23}, {28, 29}, {37, 38}, {30, 38}, {30, 36}, {41, 42}, {39, 40},
				{43, 44, 45, 46}, {31, 32, 33, 34, 35}, {47, 48}, {76, 48, 23}, {75, 76, 48, 23}, {49, 50, 86},
				{73, 74, 89, 23}, {57, 58, 59, 9}, {57, 58, 59}, {-1, (short) (helpTopicPages.length >> 1), 60}, {-1, 18, 61},
				{-1, (short) (helpIconPages.length >> 1), 62}, {88, 89, 90}, {-1, 4, 93}, {94, 95},
				{96, 97, 98, 99, 100, 101, 103, 102, 104}, {-1, 8, 105}, {72, 107, 69, 70, 23}, {107, 69, 70, 23},
				{5, 109}, {-1, 5, 105}};
		trophyNames = new int[]{95, 94, 89, 90, 91, 92, 431, 432, 259, 254, 255, 256, 257, 258, 364, 362};
		keyState = new int[10];
		teamIcons = new Image[2];
		trophyImageRanges = new int[][]{{11125, 926}, {12051, 1088}, {13139, 1162}, {13139, 1162}, {13139, 1162}, {13139, 1162},
				{9001, 852}, {9853, 1272}, {5208, 1270}, {3768, 1440}, {7530, 1471}, {6478, 1052}, {6478, 1052},
				{6478, 1052}, {17397, 1251}, {18648, 1535}};
		cupType = -1;
		keyMapPairs = new int[]{0, 296, 1, 256, 2, 255, 3, 258, 4, 257, 5, 56};
		positionColors = new int[]{15654161, 3394781, 1162086, 16720435};
		bannerIds = new int[]{267, 268, 262, 266, 265, 263, 264};
		textCharMap = new byte[256];
		titleCharMap = new byte[256];
		cacheCount = 0;
		// These four arrays are parallel and share an index, with room for 500 entries. They must
		// keep the same length.
		cacheSources = new Image[500];
		transformedImages = new Image[500];
		cacheTransforms = new int[500];
		cacheKept = new boolean[500];
		cacheFailed = false;
		// A state of -1 means that no state is set.
		previousScreen = -1;
		activeIndex = -1;
		nextScreen = -1;
		// No team is chosen yet, and the player takes side 0 against side 1.
		chosenTeams = new int[]{-1, -1};
		opponentIndex = 1;
		teamLists = new int[2];
		teamData = new int[2][];
		sideTeamNames = new String[4];
		kitChoice = new int[2];
		activeSlot = -1;
		formationSlots = new int[2][];
		repaintFlag = -1;
	}

	// draws the image on every second line of the given height
	private static void drawInterlaced(Graphics g, Image image, int x, int y, int height)
	{
		// Only height / 2 lines are drawn, two pixels apart. A height of 7 draws at y, y + 2 and y
		// + 4, and the last odd row is left out.
		for (int line = 0; line < height / 2; line++)
		{
			g.drawImage(image, x, y + (line << 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawClipped(Graphics g, Image image, int x, int y, int width, int height, int offsetY)
	{
		g.setClip(x, y, width, height);
		// The image moves up by offsetY, so the clip window shows its rows from offsetY to offsetY
		// + height.
		g.drawImage(image, x, y - offsetY, Graphics.TOP | Graphics.LEFT);
		// The clip goes back to the full 176 by 208 area so that later drawing is not cut off.
		g.setClip(0, 0, 176, 208);
	}

	private static void storeKeyHistory()
	{
		// This copies the current values into slots 4 and 9 so the next frame can compare against
		// them.
		keyState[4] = keyState[3];
		keyState[9] = keyState[0];
	}

	public static final void clearPressedKeys()
	{
		keyState[2] = 0;
	}

	private static final int keyMask(int keyCode)
	{
		switch (keyCode)
		{
			// Three codes share bit 64. Releasing any one of them clears the bit even while
			// another of them is still held.
			case -666:
				return 64;
			case -11:
				return 64;
			case -7:
				return 64;
			case -6:
				return 32;
			case -5:
				return 16;
			case -4:
				return 8;
			case -3:
				return 4;
			case -2:
				return 2;
			case -1:
				return 1;
			case Canvas.KEY_POUND:
				return 131072;
			case Canvas.KEY_STAR:
				return 262144;
			case Canvas.KEY_NUM0:
				return 128;
			case Canvas.KEY_NUM1:
				return 256;
			case Canvas.KEY_NUM2:
				return 512;
			case Canvas.KEY_NUM3:
				return 1024;
			case Canvas.KEY_NUM4:
				return 2048;
			case Canvas.KEY_NUM5:
				return 4096;
			case Canvas.KEY_NUM6:
				return 8192;
			case Canvas.KEY_NUM7:
				return 16384;
			case Canvas.KEY_NUM8:
				return 32768;
			case Canvas.KEY_NUM9:
				return 65536;
			default:
				return 0;
		}
	}

	public final void keyPressed(int keyCode)
	{
		keyMask |= keyMask(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		keyMask &= ~keyMask(keyCode);
	}

	public GameCanvas(MIDlet app)
	{
		midlet = app;
		String demoProperty;
		// The demo needs both properties. Mode 2 keeps the URL and mode 1 drops it. Any other
		// value, or a parse failure, leaves demo mode off.
		if ((demoProperty = app.getAppProperty("ms-demoMode")) != null
				&& (demoUrl = midlet.getAppProperty("ms-demoUrl")) != null)
		{
			try
			{
				int mode;
				if ((mode = Integer.parseInt(demoProperty)) == 2)
				{
					demoMode = true;
				}
				else if (mode == 1)
				{
					demoMode = true;
					demoUrl = null;
				}
				String demoTypeProperty;
				// The demo type becomes 1 only when the property parses to exactly 1. Otherwise it
				// stays 0.
				if ((demoTypeProperty = midlet.getAppProperty("Glu-Demo-Type")) != null && Byte.parseByte(demoTypeProperty) == 1)
				{
					demoType = 1;
				}
			}
			catch (Throwable e)
			{
			}
		}
		if (demoMode)
		{
			int index = demoLockedItems.length;
			// This walks the locked items from the end down to index 0.
			while (index-- > 0)
			{
				setCellLocked(demoLockedItems[index], true);
			}
			switch (demoType)
			{
				case 0:
					// The Friendly item goes to the demo's info page 77 first.
					setCellLevel(3, 77);
					break;
				case 1:
					menuLists[29][0] = 0;
					cursorState[0] = 0;
					break;
				default:
					break;
			}
		}
		// The list is dropped after use, so only the first construction can lock the demo items.
		demoLockedItems = null;
		String upsellProperty;
		if ((upsellProperty = midlet.getAppProperty("ms-upSell")) != null
				&& (upsellUrl = midlet.getAppProperty("ms-upSellUrl")) != null)
		{
			try
			{
				int mode;
				if ((mode = Integer.parseInt(upsellProperty)) == 2)
				{
					upsellEnabled = true;
				}
				else if (mode == 1)
				{
					upsellEnabled = true;
					upsellUrl = null;
				}
			}
			catch (Throwable e)
			{
			}
		}
		keyMask = 0;
		keyState[0] = 0;
		keyState[1] = 0;
		keyState[2] = 0;
		// Slot 0 has just been set to 0, so this fills slot 3 with every bit set.
		keyState[3] = ~keyState[0];
		keyState[4] = 0;
		keyState[5] = 0;
		keyState[6] = 0;
		keyState[7] = 0;
		keyState[8] = 0;
		keyState[9] = 0;
		frameRate = 12;
		setNextState(66);
		setFullScreenMode(true);
	}

	// skips forward to the given offset of the open resource and reads the given number of bytes
	public static final byte[] readBytes(int offset, int length)
	{
		try
		{
			// Only forward moves work. A negative skip does not rewind the stream, so offsets must
			// not go down between reads on one open resource. The position grows by the bytes
			// actually skipped, not the bytes requested.
			streamPosition = (int) (streamPosition + resourceStream.skip(offset - streamPosition));
		}
		catch (Throwable e)
		{
		}
		byte[] bytes = new byte[length];
		int read = 0;
		// A single read may return fewer bytes than asked for, so this loops until the whole
		// length is in the array.
		while (read != length)
		{
			try
			{
				read += resourceStream.read(bytes, read, length - read);
			}
			catch (Throwable e)
			{
			}
		}
		// This keeps streamPosition in step with the stream, so the next call can work out its
		// skip distance from it.
		streamPosition += length;
		return bytes;
	}

	public static final void loadData(int offset, int length)
	{
		resourceBytes = null;
		// Nulling first makes the old buffer unreachable while the new one is allocated, so both
		// are never held at once.
		resourceBytes = readBytes(offset, length);
	}

	private static void loadExtraData(int offset, int length)
	{
		decodedBytes = null;
		// This follows the same pattern as loadData, dropping the old extra buffer before reading
		// the new one.
		decodedBytes = readBytes(offset, length);
	}

	public static final void releaseData()
	{
		// The stream is closed before the buffers are dropped, so the next openResource starts
		// again from position 0.
		closeResource();
		resourceBytes = null;
		decodedBytes = null;
		slotValues = null;
	}

	public static final void closeResource()
	{
		if (resourceStream != null)
		{
			try
			{
				resourceStream.close();
			}
			catch (Exception e)
			{
			}
		}
		resourceStream = null;
	}

	public static final Image createImage(int offset, int length)
	{
		return Image.createImage(resourceBytes, offset, length);
	}

	public static final void openResource(String path)
	{
		// This returns null when the path does not exist, and later reads would then fail on the
		// null stream.
		resourceStream = midlet.getClass().getResourceAsStream(path);
		streamPosition = 0;
	}

	private static final void loadPlayers(boolean bothTeams, boolean randomForm)
	{
		// In custom mode, the 16 players starting here take their skills and names from
		// fixedPositions and fixedNames.
		squadBase = 16 * playerIndex;
		// This sets flag 0x1000 on the player's team, and on the opponent too when both are
		// loaded.
		teamData[0][2] |= 0x1000;
		if (bothTeams)
		{
			teamData[1][2] |= 0x1000;
		}
		openResource("/o");
		// The whole "/o" file is read in one go and the stream is closed at once. From then on,
		// offsets are read from resourceBytes only.
		loadData(0, 23180);
		closeResource();
		int count = 16;
		if (bothTeams)
		{
			count = 32;
		}
		// offsets of each player's record in "/p"
		int[] recordOffsets = new int[count];
		int tableBase = 0;
		int tablePos = 0;
		for (int index = 0; index < count; index++)
		{
			if (index == 0)
			{
				tablePos = 0;
				tableBase = teamData[0][0] + 116;
			}
			else if (index == 16)
			{
				tablePos = 0;
				tableBase = teamData[1][0] + 116;
			}
			// Each player has a two-byte big-endian offset into "/p". The table starts 116 bytes
			// past the team's base value, and it restarts at slot 16 for the second team.
			recordOffsets[index] = (resourceBytes[tableBase + tablePos++] & 0xff) << 8 | resourceBytes[tableBase + tablePos++] & 0xff;
		}
		// This frees the "/o" buffer, so the offsets must already be copied into recordOffsets by
		// this point.
		releaseData();
		squads = new Car[count];
		int lowFormLeft = 0;
		int highFormLeft = 0;
		int team = 0;
		int listOffset = 0;
		openResource("/p");
		loadData(0, 32694);
		closeResource();
		for (int index = 0; index < count; index++)
		{
			if (randomForm && (index == 0 || index == 16))
			{
				// The two form quotas always add up to 8 per team and are redrawn at the start of
				// each team. Once a quota runs out, a roll that would pick it gives form 1
				// instead.
				lowFormLeft = 3 + FixedMath.random(3);
				highFormLeft = 8 - lowFormLeft;
			}
			if (index == 16)
			{
				team = 1;
				listOffset = 11;
			}
			// The number passed in is the slot within the team, 0 to 15. The overall index 0 to 31
			// is stored separately.
			squads[index] = new Car(index & 0xf);
			Car player = squads[index];
			int pos = recordOffsets[index];
			player.side = team;
			player.cellIndex = index;
			player.slot = listOffset;
			int packedSkills;
			if (screenMode == 4096 && index >= squadBase && index < squadBase + 16)
			{
				packedSkills = fixedPositions[index - squadBase];
				// Custom skills replace the three stored bytes, but the pointer still steps over
				// them so the fields after them stay aligned.
				pos += 3;
			}
			else
			{
				packedSkills = (resourceBytes[pos++] & 0xff) << 16 | (resourceBytes[pos++] & 0xff) << 8 | resourceBytes[pos++] & 0xff;
			}
			// six skills of four bits each
			int skill = 6;
			while (skill-- > 0)
			{
				// Skill n sits in bits 4n to 4n+3. For example, 0x123456 gives skills[0] = 6 and
				// skills[5] = 1.
				player.skills[skill] = (byte) (packedSkills >> (skill << 2) & 0xf);
			}
			// The high nibble picks a single role bit and the low nibble is the position. For
			// example, 0x32 gives roleMask 8 and position 2.
			player.roleMask = 1 << ((resourceBytes[pos] & 0xf0) >> 4);
			player.position = resourceBytes[pos++] & 0xf;
			player.number = resourceBytes[pos++];
			try
			{
				// The two-byte big-endian length prefix is counted in, because readUTF reads the
				// prefix itself before the bytes it announces.
				int nameLength = ((resourceBytes[pos] & 0xff) << 8 | resourceBytes[pos + 1] & 0xff) + 2;
				if (screenMode == 4096 && index >= squadBase && index < squadBase + 16 && fixedNames[index - squadBase] != null)
				{
					player.label = fixedNames[index - squadBase];
				}
				else
				{
					// If decoding fails, the exception is swallowed and the name keeps whatever
					// Car gave it.
					player.label = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, pos, nameLength)));
				}
			}
			catch (Throwable e)
			{
			}
			if (randomForm)
			{
				int roll = FixedMath.random(3);
				if (lowFormLeft > 0 && roll == 1)
				{
					player.form = 0;
					lowFormLeft--;
				}
				else if (highFormLeft > 0 && roll == 2)
				{
					player.form = 2;
					highFormLeft--;
				}
				else
				{
					player.form = 1;
				}
			}
			else
			{
				player.form = 1;
			}
		}
		releaseData();
	}

	private static final void loadCompetitionCup(boolean won) {
		int trophyBit=0;
		openResource("/k");
		if(1024==screenMode && finished) {
			if(!hasLoaded) cupImage=loadSprite(20183, 2316);
		} else switch(cupType) {
			default: break;
			case 0:
				if(256==screenMode) {
					loadCupImage(5208,1270,69,259,won);
					trophyBit=256;
				} else {
					loadCupImage(17397,1251,71,363,won);
					trophyBit=0x4000;
				}
			break;
			case 1:
				if(256==screenMode) {
					loadCupImage(3768,1440,64,254,won);
					trophyBit=512;
				} else {
					loadCupImage(18648,1535,70,361,won);
					trophyBit=0x8000;
				}
			break;
			case 2:
				trophyBit=1;
				loadCupImage(11125,926,63,95,won);
			break;
			case 3:
				trophyBit=2;
				loadCupImage(12051,1088,62,94,won);
			break;
			case 4:
				trophyBit=64;
				loadCupImage(9001,852,72,431,won);
			break;
			case 5:
				trophyBit=128;
				loadCupImage(9853,1272,73,432,won);
			break;
			case 6: {
				int cup=cupType-6;
				if(512==screenMode) {
					trophyBit=0x4<<cup;
					loadCupImage(13139,1162,cup+58,cup+89,won);
				} else {
					trophyBit=0x400<<cup;
					if(6==cupType) loadCupImage(7530,1471,cup+65,cup+255,won);
					else loadCupImage(6478,1052,cup+65,cup+255,won);
				}
			} break;
			case 7: {
				int cup=cupType-6;
				if(512==screenMode) {
					trophyBit=0x4<<cup;
					loadCupImage(13139,1162,cup+58,cup+89,won);
				} else {
					trophyBit=0x400<<cup;
					if(6==cupType) loadCupImage(7530,1471,cup+65,cup+255,won);
					else loadCupImage(6478,1052,cup+65,cup+255,won);
				}
			} break;
			case 8: {
				int cup=cupType-6;
				if(512==screenMode) {
					trophyBit=0x4<<cup;
					loadCupImage(13139,1162,cup+58,cup+89,won);
				} else {
					trophyBit=0x400<<cup;
					if(6==cupType) loadCupImage(7530,1471,cup+65,cup+255,won);
					else loadCupImage(6478,1052,cup+65,cup+255,won);
				}
			} break;
			case 9: {
				int cup=cupType-6;
				if(512==screenMode) {
					trophyBit=0x4<<cup;
					loadCupImage(13139,1162,cup+58,cup+89,won);
				} else {
					trophyBit=0x400<<cup;
					if(6==cupType) loadCupImage(7530,1471,cup+65,cup+255,won);
					else loadCupImage(6478,1052,cup+65,cup+255,won);
				}
			} break;
		}
		// Cups 6 to 9 give cup of 0 to 3, so cup 7 sets bit 0x8 or 0x800. The compound assignment
		// narrows to short, putting 0x8000 in the sign bit, and buildSaveData stores both bytes.
		if(won) trophyBits|=trophyBit;
		releaseData();
	}

	private static final void selectCompetitionTitle() {
		switch(screenMode) {
			case 256: titleLabel=147; return;
			case 512: titleLabel=146; return;
			case 1024: titleLabel=148; return;
			case 2048: titleLabel=149; return;
			// Modes not listed map to 275.
			default: titleLabel=275; return;
		}
	}

	private static final void setSideTeam(int dst, int src) {
            // A new array, so later edits to this tab leave listTeamData unchanged.
            teamData[dst]=new int[5];
            for(int k=0;k<5;k++) teamData[dst][k]=listTeamData[src*5+k];
            sideTeamNames[dst<<1]=defaultLabels[src<<1];
            sideTeamNames[(dst<<1)+1]=defaultLabels[(src<<1)+1];
            buildTeamIcon(dst);
	}
        
	private static void buildTeamIcon(int index) {
		if(null==teamIcons) teamIcons=new Image[2];
		// 17x11 leaves a 15x9 interior inside the one-pixel border, exactly one 9-pixel row of the
		// strip.
		teamIcons[index]=createBorderedImage(teamIconStrip,teamData[index][1],17,11,9);
	}
        
	public static final Image createBorderedImage(Image image, int row, int width, int height, int rowHeight) {
		Image img=Image.createImage(width,height);
		Graphics g=img.getGraphics();
		// Shifts the strip up so only the chosen row shows.
		g.drawImage(image,1,1+row*-rowHeight,Graphics.TOP|Graphics.LEFT);
		g.setColor(7829367);
		g.drawRect(0,0,width-1,height-1);
		return img;
	}

	public static final void loadFormations() {
		openResource("/r");
		loadData(0,808);
		closeResource();
		byte start=0;
		formationGroups=new byte[20];
		currentProfile=new byte[30];
		int pos=0;
		int part=0;
		int entry=0;
		// each of the 10 entries is three profile bytes followed by one weight byte
		while(entry<10) {
			if(part==0) {
				int profilePos=entry*3;
				currentProfile[profilePos++]=resourceBytes[pos++];
				currentProfile[profilePos++]=resourceBytes[pos++];
				currentProfile[profilePos]=resourceBytes[pos++];
				part=1;
				continue;
			}
			formationGroups[entry]=resourceBytes[pos++];
			// The upper half holds running start offsets, so weights 3 and 2 give offsets 0 and 3.
			// Each unit owns 32 bytes of formationPositions.
			formationGroups[entry+10]=start;
			start+=formationGroups[entry];
			entry++;
			part=0;
		}
		int length;
		formationPositions=new byte[length=start<<5];
		for(int i=0;i!=length;) formationPositions[i++]=resourceBytes[pos++];
		releaseData();
	}
	
	public static final int formationIndex(int tile) {
		// Tiles with bit 0x1000 keep their group in bits 8-11 and variant in bits 6-7; other tiles
		// use bits 2-5 and 0-1. The result is the group's start offset plus the variant, so tile 9
		// gives formationGroups[12]+1.
		if((tile&0x1000)!=0) return formationGroups[(tile>>8&0xf)+10]+(tile>>6&3);
		else return formationGroups[(tile>>2&0xf)+10]+(tile&3);
	}

	private static final int[] buildFormationSlots(int set) {
		// Three header values, then ten triples of x, y and a power-of-two flag. Only 30 bytes of
		// the 32-byte block are read.
		int[] frames=new int[33];
		int offset=formationIndex(teamData[set][2]);
		int pos=0;
		frames[pos++]=-34;
		frames[pos++]=0;
		frames[pos++]=1;
		offset<<=5;
		for(int i=1;i<11;i++) {
			// This is (b*37+64)>>7, a rounded scale, because the shift binds looser than the
			// addition. A byte of 10 becomes 3.
			frames[pos++]=formationPositions[offset++]*37+64>>7;
			frames[pos++]=formationPositions[offset++]*24+64>>7;
			frames[pos++]=1<<formationPositions[offset++];
		}
		return frames;
	}

	private static final void layoutMenuItem(int menuIndex, int textIndex, int top, int height, int textCount, boolean isTitle) {
		// Each item uses seven ints: text index, x, y, anchor, total text height, clip top and
		// clip height. drawWrappedText reads slot 1 as x.
		menuIndex*=7;
		menuItems[menuIndex]=textIndex;
		menuItems[menuIndex+4]=measureLines(strings[textIndex]);
		menuItems[menuIndex+5]=top+1;
		int layoutStyle;
		int textX;
		if(textIndex!=229&&textIndex!=233) {
			layoutStyle=Graphics.HCENTER;
			textX=88;
		} else {
			layoutStyle=Graphics.LEFT;
			textX=10;
		}
		if(textCount>1) {
			menuItems[menuIndex+1]=textX;
			for(int i=1;i<textCount;i++)
				menuItems[menuIndex+4]+=8+measureLines(strings[textIndex+i]);
			// Text taller than the box is top-aligned one pixel inside it and scrolls. Otherwise
			// it is centred in the box, which a title shrinks to text height plus 10.
			if(menuItems[menuIndex+4]>height) {
				animPhase=height;
				menuItems[menuIndex+2]=menuItems[menuIndex+5]+1;
			} else {
				if(isTitle) animPhase=menuItems[menuIndex+4]+10;
				else animPhase=height;
				menuItems[menuIndex+2]=menuItems[menuIndex+5]+(animPhase-menuItems[menuIndex+4]>>1);
			}
			menuItems[menuIndex+3]=Graphics.TOP|layoutStyle;
		} else {
			menuItems[menuIndex+1]=textX;
			if(menuItems[menuIndex+4]>height) {
				animPhase=height;
				menuItems[menuIndex+2]=menuItems[menuIndex+5]+1;
				menuItems[menuIndex+3]=Graphics.TOP|Graphics.HCENTER;
			} else {
				if(isTitle) animPhase=menuItems[menuIndex+4]+10;
				else animPhase=height;
				menuItems[menuIndex+2]=top+(animPhase>>1);
				menuItems[menuIndex+3]=Graphics.VCENTER|layoutStyle;
			}
		}
		menuItems[menuIndex+6]=animPhase-1;
		// Scrolling waits 30 calls, and this counter is shared by all items.
		delayTicks=30;
	}

	private static final void scrollMenuItem(int index) {
		index*=7;
		if(menuItems[index+4]>menuItems[index+6]) {
			if(0==delayTicks) {
				int textY=menuItems[index+2];
				textY--;
				// Text moves up one pixel per call. Once its bottom rises above the box top, it
				// restarts from the box bottom.
				if(textY+menuItems[index+4]<menuItems[index+5]+1) textY=menuItems[index+5]+menuItems[index+6];
				menuItems[index+2]=textY;
			} else delayTicks--;
		}
	}

	private static final void initPaths() {
		loadFormations();
		formationSlots[0]=buildFormationSlots(0);
		formationSlots[1]=buildFormationSlots(1);
	}

	private static final void loadTrophyImage() {
		openResource("/k");
		// Bit colWidth of trophyBits, as set by loadCompetitionCup, chooses this stage's image.
		// Without it a fixed default is used.
		if((trophyBits&1<<colWidth)!=0) cupImage=loadSprite(trophyImageRanges[colWidth][0],trophyImageRanges[colWidth][1]);
		else cupImage=loadSprite(22499,212);
		releaseData();
	}

	public static final boolean checkLevelEnd(boolean mode) {
		if(8==screenMode) {
			if(mode) {
				// Only the side whose index equals the low two bits of GameState.matchFlags can be moving.
				if(playerIndex==(GameState.matchFlags&3)) 
				switch(locationIndex) {
					default: levelWon=true; break;
					// Cases 1 to 3 need scores[0] of at least locationIndex+1. Case 4 needs a lead of
					// three.
					case 1: levelWon=locationIndex-1+2<=GameState.scores[0]; break;
					case 2: levelWon=locationIndex-1+2<=GameState.scores[0]; break;
					case 3: levelWon=locationIndex-1+2<=GameState.scores[0]; break;
					case 4: levelWon=3<=GameState.scores[0]-GameState.scores[1]; break;
				} else levelWon=false;
				setNextState(85);
				return true;
			}
			// At a period's end GameState.mode is the period to come: the level is lost once the
			// last period it allows (conditionIndex) is over.
			if(conditionIndex<GameState.mode) {
				levelWon=false;
				setNextState(85);
				return true;
		}	}
		return false;
	}
		
	private static final void loadCharMap(byte[] out, int bufferIndex, int length) {
		loadData(bufferIndex,length);
		for(int i=0;i<out.length;i++)out[i]=-1;
		// This builds an inverse table: each byte maps to its position and unlisted bytes to -1. A
		// repeated byte keeps its last position.
		for(int i=0;i<length;i++)out[resourceBytes[i]&0xFF]=(byte)i;
	}

	public static final void setFont(AnimatedSprite sprite, byte[] charMap) {
		currentFont=sprite;
		GameCanvas.charMap=charMap;
		lineHeight=sprite.getFirstFrameHeight(0,0);
	}

	public static final int getCharWidth(char c) {
		return currentFont.getFrameWidth(0,charMap[c]);
	}

	public static final int measureText(String string) {
		if(null==string) return 0;
		int length;
		if(0==(length=string.length())) return 0;
		char[] chars=new char[length];
		string.getChars(0,length,chars,0);
		int width=0;
		for(int i=length;i-->0;) {
			char c;
                        if(' '==(c=chars[i])||'|'==c) width+=4;
			else {
				byte glyph;
				if(-1==(glyph=charMap[c&0xFF])) glyph=charMap[90];
				width+=currentFont.getFrameWidth(0,glyph);
		}	}
		// Glyphs advance by their width minus one, so neighbours share a column, as in drawText.
		// Unmapped characters take the width of 'Z'.
		return width-(length-1);
	}

	private static final String[] loadStrings(char file, int length) {
		String[] strings=new String[length];
		DataInputStream is=new DataInputStream(MusicMidlet.canvas.getClass().getResourceAsStream("/"+file));
		int localize=0;
		for(int i=0;i<length;i++) {
			try {
				strings[i]=is.readUTF();
				if(i==165) localize=1;
			} catch(Throwable t){
				// Any read failure, including fewer than length entries, returns null rather than
				// a partial table.
				try { is.close(); } catch(Throwable e) {}
				return null;
		}	}
		try {
			is.close();
			if(localize==1) {
				// entry 165 is replaced by the localized text, wrapped to the screen width
				String langFile;
				// Unknown language indices fall back to English.
				switch(cursorState[4]) {
					case 0: langFile="gmg_en.txt"; break;
					case 1: langFile="gmg_fr.txt"; break;
					case 2: langFile="gmg_de.txt"; break;
					case 3: langFile="gmg_es.txt"; break;
					case 4: langFile="gmg_it.txt"; break;
					case 5: langFile="gmg_pt.txt"; break;
					default: langFile="gmg_en.txt"; break;
				}
				String text;
				DataInputStream langStream=new DataInputStream(MusicMidlet.canvas.getClass().getResourceAsStream("/"+langFile));
				measureText(text=langStream.readUTF());
				langStream.close();
				// The font is switched first so the wrap below measures with this font.
				setFont(textFont,textCharMap);
				String string=text.trim();
				if(string.indexOf('|',0)>-1) {
					// Source line breaks are dropped and the text is rewrapped.
					string=string.replace('|',' ');
				}
				int textLength=string.length();
				int lineWidth=0;
				String result="";
				int end;
				for(int start=0;start<textLength;start=end+1) {
					end=string.indexOf(' ',start);
					boolean last;
					if(end==-1) {
						last=true;
						end=textLength;
					} else {
						last=false;
					}
					String word="";
					if(start>=0&&end<=string.length()&&start<=end) {
						word=string.substring(start,end);
					}
					int wordWidth=measureText(word);
					if(lineWidth>0) {
						if(lineWidth+wordWidth+5<163) {
							result=result+" ";
							lineWidth+=5;
						} else {
							result=result+"|";
							lineWidth=0;
							// words too long for one line are split, the rest is read again
							if(wordWidth+5>=163) {
								// Only these listed words are split. Moving end back makes the
								// next pass start at the remainder, such as "schaft" after
								// "Weltmeister-".
								if(word.equals("Weltmeisterschaft")) {
									word="Weltmeister-";
									end-=7;
								}
								if(word.equals("Mittelfeldspielern")) {
									word="Mittelfeld-";
									end-=9;
								}
								if(word.equals("ausschlaggebender")) {
									word="ausschlagge-";
									end-=7;
								}
								if(word.equals("Au\u00c3\u0178enverteidigern")) {
									word="Au\u00c3\u0178envertei-";
									end-=7;
								}
							}
						}
					}
					result=result+word;
					if(last) {
						result=result+"|";
						lineWidth=0;
					} else {
						lineWidth+=wordWidth;
					}
				}
				// Drops the '|' that the last word appended.
				strings[165]=result.substring(0,result.length()-1);
			}
			return strings;
		} catch(Throwable t){
			return strings;
		}
	}

	private static final int countSegments(String string, char delimiter) {
		int count=0;
		int pos=0;
		do {
			// Only '|' is counted, whatever delimiter is passed. The result is separators plus
			// one, so an empty string is one line.
			pos=string.indexOf('|',pos);
			count++;
			if(pos!=-1) pos++;
		} while(pos!=-1);
		return count;
	}
	
	public static final int measureLines(String string) {
		// Lines are 4 pixels apart with no gap after the last: three lines of height 10 give
		// 3*14-4=38.
		return (countSegments(string,'|')*(lineHeight+4))-4;
	}

	private static final String wrapText(StringBuffer buffer, int maxwidth) {
		int length=buffer.length();
		int lineStart=0;
		int lastSpace=length;
		for(int i=1;length!=i;i++) {
			if(' '==buffer.charAt(i)) lastSpace=i;
			// Once the current line passes 158 pixels, the last space seen becomes '|'.
			if(158<measureText(buffer.toString().substring(lineStart,i+1))){
				buffer.setCharAt(lastSpace,'|');
				lineStart=lastSpace+1;
		}	}
		return buffer.toString();
	}
	
	private static final void layoutMenuEntry(int index) {
		int baseIndex=index*7;
		String text=strings[menuItems[baseIndex]];
		drawWrappedText(text,'|',menuItems[baseIndex+1],menuItems[baseIndex+2],menuItems[baseIndex+3],index);
	}

	public static final void drawWrappedText(String text, char delimiter, int x, int y, int anchor, int menuIndex) {
		int lines=countSegments(text,'|');
		int length=text.length();
		int start=0;
		// Vertical centring (VCENTER or BASELINE) or bottom anchoring applies to the whole block,
		// with 4 pixels between lines.
		if((anchor&(Graphics.VCENTER|Graphics.BASELINE))!=0) y-=lines*lineHeight+(lines-1<<2)>>1;
		else if((anchor&Graphics.BOTTOM)!=0) y-=lines*lineHeight+(lines-1<<2);
		// & binds before ^, so this clears the TOP, VCENTER and BOTTOM bits and keeps the
		// horizontal bits. Each line is then drawn top-anchored.
		int style=anchor^anchor&(Graphics.TOP|Graphics.VCENTER|Graphics.BOTTOM);
		int clipY;
		int clipH;
		if(menuIndex==-1) {
			clipY=0;
			clipH=208;
		} else {
			int base=menuIndex*7;
			clipY=menuItems[base+5];
			clipH=menuItems[base+6];
		}
		graphics.setClip(0,clipY,176,clipH);
		int end;
		for(;start<length&&y<clipY+clipH;start=end+1,y+=lineHeight+4) {
			if(-1==(end=text.indexOf('|',start)))end=length;
			// Lines above the clip are skipped but still advance y. The loop stops once y passes
			// the clip bottom.
			if(y+lineHeight>=clipY)
			drawText(text.substring(start,end),x,y,style|Graphics.TOP);
		}
		// Restore the full 176x208 clip so later drawing is not cut to this box.
		graphics.setClip(0,0,176,208);
	}

	public static final void drawText(String string, int x, int y, int style) {
		int length=string.length();
		char[] chars=new char[length];
		int[][] glyphs=new int[length][2];
		string.getChars(0,length,chars,0);
		int width=0;
		for(int i=0;i<length;i++)
			if(' '==chars[i]||'|'==chars[i]) {
				glyphs[i][0]=-1;
				glyphs[i][1]=4;
				width+=4;
			} else {
				if(-1==(glyphs[i][0]=charMap[chars[i]&0xFF])) glyphs[i][0]=charMap[90];
				glyphs[i][1]=currentFont.getFrameWidth(0,glyphs[i][0]);
				width+=glyphs[i][1];
			}
		int textWidth=width-(length-1);
		if(0!=(style&(Graphics.VCENTER|Graphics.BASELINE))) y-=lineHeight>>1;
		else if(0!=(style&Graphics.BOTTOM)) y-=lineHeight;
		if(0!=(style&Graphics.HCENTER)) x-=textWidth>>1;
		else if(0!=(style&Graphics.RIGHT)) x-=textWidth;
		for(int j=0;j<length;j++){
			if(-1!=glyphs[j][0]) {
				AnimatedSprite sprite=currentFont;
				sprite.frame=glyphs[j][0];
				sprite.entryOffset=sprite.baseOffset+sprite.frame*(4*sprite.layerCount);
				currentFont.draw(x,y,0,false);
			}
			x+=glyphs[j][1]-1;
		}
	}
        
	private static final byte[] buildSaveData() {
		// The first four bytes hold the hash of the MIDlet-Version property, big-endian.
		int versionHash=midlet.getAppProperty("MIDlet-Version").hashCode();
		byte[] result=new byte[21];
		result[0]=(byte)(versionHash>>24);
		result[1]=(byte)(versionHash>>16);
		result[2]=(byte)(versionHash>>8);
		result[3]=(byte)versionHash;
		result[4]=saveVersion;
		result[5]=(byte)cursorState[4];
		// Packs cursorState[10] into bit 0, [8] into bit 1, [2] into bits 2-3 and [0] from bit 4.
		// Values 1,0,2,1 give 25; wider values would overlap.
		result[6]=(byte)(cursorState[10]+(cursorState[8]<<1)+(cursorState[2]<<2)+(cursorState[0]<<4));
		result[7]=stateByte;
		result[8]=unlockedLevel;
		result[9]=(byte)unlockFlags;
		result[10]=flagBits;
		result[11]=(byte)(cupSaveSize>>8);
		result[12]=(byte)cupSaveSize;
		result[13]=(byte)(leagueSaveSize>>8);
		result[14]=(byte)leagueSaveSize;
		result[15]=(byte)(superCupSaveSize>>8);
		result[16]=(byte)superCupSaveSize;
		result[17]=(byte)(clSaveSize>>8);
		result[18]=(byte)clSaveSize;
		result[19]=(byte)(trophyBits>>8);
		result[20]=(byte)trophyBits;
		return result;
	}

	public static final void saveSettings() {
		saveRecordData("cnf",buildSaveData(),21);
	}

	private static final void savePlayerData() {
		byte[] data=new byte[262];
		data[0]=(byte)currentLevel;
		data[1]=(byte)(headerValue>>8);
		data[2]=(byte)headerValue;
		int pscore=teamData[playerIndex][3];
		// The score is stored as 24 bits big-endian, and higher bits are dropped.
		data[3]=(byte)(pscore>>16);
		data[4]=(byte)(pscore>>8);
		data[5]=(byte)pscore;
		int pos=6;
		// names follow the 16 three-byte positions, each prefixed by its length
		int off=54;
		for(int i=0;i<16;i++) {
			int position=fixedPositions[i];
			data[pos++]=(byte)(position>>16);
			data[pos++]=(byte)(position>>8);
			data[pos++]=(byte)position;
			int len;
			if(null!=fixedNames[i]) {
				byte[] bs=fixedNames[i].getBytes();
				len=bs.length;
				data[off++]=(byte)len;
				System.arraycopy(bs,0,data,off,len);
			} else {
				off++;
				len=0;
			}
			off+=len;
		}
		saveRecordData("et",data,262);
		// The flag is set only after the record is written, then persisted with the settings.
		flagBits|=0x20;
		saveSettings();
	}

	private static final void deleteSaveData() {
		flagBits&=~0x20;
		unlockFlags&=~0x4;
		try {
			RecordStore.deleteRecordStore("et");
		} catch(Throwable t) {}
		saveSettings();
	}
        
	private static final byte[] buildDefaultRecords(boolean times) {
		byte[] teams=new byte[5*5];
		openResource("/m");
		loadData(1290,911);
		closeResource();
		listTeamCount=resourceBytes[teamListOffsets[0]]&255;
		int curPos=teamListOffsets[0]+1;
		openResource("/o");
		loadExtraData(0,23180);
		closeResource();
		int[] teamOffsets=new int[5];
		int[] picks=new int[5];
		for(int i=0;i<5;i++) picks[i]=FixedMath.random(listTeamCount);
		int index=0;
		for(int i=0;i<listTeamCount;i++) {
			for(int pick=0;pick<5;pick++) {
				if(picks[pick]==i) {
					teamOffsets[index++]=((resourceBytes[curPos+2*i]&255)<<8)|(resourceBytes[curPos+2*i+1]&255);
		}	}	}
		releaseData();
		int pos=0;
		// Five records of five bytes: index, a 16-bit value, then a 16-bit threshold from
		// timeRecordValues or scoreRecordValues depending on times.
		for(int j=0;j<5;j++) {
			teams[pos]=(byte)j;
			teams[pos+1]=(byte)(teamOffsets[j]>>8);
			teams[pos+2]=(byte)teamOffsets[j];
			if(times){
				teams[pos+3]=(byte)(timeRecordValues[j]>>8);
				teams[pos+4]=(byte)timeRecordValues[j];
			} else {
				teams[pos+3]=(byte)(scoreRecordValues[j]>>8);
				teams[pos+4]=(byte)scoreRecordValues[j];
			}
			pos+=5;
		}
		return teams;
	}

// Tournament setup, saved tournament state and bracket drawing of the game canvas.
    /**
     * Reads five 5-byte records into 15 ints: a signed byte, then two big-endian unsigned 16-bit
     * values. The record must hold at least 25 bytes.
     */
    private static final void loadRecordTable(boolean times) {
        byte record[];
        if (times) record = loadRecordData("fgc");
        else record = loadRecordData("fkc");
        recordTable = new int[15];
        int slot = 0;
        int pos = 0;
        while (pos < 25) {
            recordTable[slot] = record[pos];
            recordTable[slot + 1] = ((record[pos + 1] & 0xff) << 8) + (record[pos + 2] & 0xff);
            recordTable[slot + 2] = ((record[pos + 3] & 0xff) << 8) + (record[pos + 4] & 0xff);
            slot += 3;
            pos += 5;
        }
    }

    /**
     * Sizes and resets the tables for the current screenMode and cupType. A savedFlags of -1 lets cupType choose
     * the flag byte; any other value replaces it, as when loadCompetitionSave reloads a saved one.
     */
    private static final void initCompetitionTables(byte savedFlags) {
        competitionOver = false;
        fixtureCount = 0;
        groupRounds = 0;
        stageSize = 0;
        competitionFlags = 0;
        scorerList = null;
        int entries;
        int tallySize;
        // 0xa00 covers screens 512 and 2048.
        if ((screenMode & 0xa00) != 0) {
            int rowSize;
            if (cupType < 6) {
                competitionFlags |= 1;
                switch (cupType) {
                    default:
                        entries = 32;
                        roundCount = 7;
                        depth = 3;
                        groupRounds = 3;
                        break;

                    case 3:
                        entries = 16;
                        roundCount = 6;
                        depth = 2;
                        groupRounds = 3;
                        break;

                    case 4:
                        entries = 32;
                        roundCount = 10;
                        depth = 1;
                        groupRounds = 6;
                        competitionFlags |= 6;
                        break;

                    case 5:
                        entries = 48;
                        roundCount = 11;
                        depth = 1;
                        groupRounds = 6;
                        competitionFlags |= 6;
                        stageSize = 8;
                        break;
                }
                if (savedFlags != -1) competitionFlags = savedFlags;
                if ((competitionFlags & 1) != 0) {
                    rowSize = 7;
                    teamCount = entries;
                    teamOrder = new byte[teamCount];
                    for (int slot = teamCount; slot-- > 0; ) teamOrder[slot] = (byte) slot;

                    // 18 bytes per group of four: one 3-byte record for each of its six pairs,
                    // indexed as in recordPairResult.
                    if ((competitionFlags & 2) != 0) bracket = new byte[(teamCount >> 2) * 18];
                    cursorState[12] = 0;
                } else {
                    rowSize = 3;
                    // The knockout takes half the group entries plus stageSize extras, e.g. cupType 5
                    // gives 48 / 2 + 8 = 32; stageSize is then cleared.
                    entries = (entries >> 1) + stageSize;
                    stageSize = 0;
                    if ((competitionFlags & 0x20) != 0) {
                        // With bit 0x20 the field halves each level past groupRounds, stopping at
                        // roundCount - 2. E.g. entries 16, groupRounds 3, roundCount 7: currentLevel 3 gives 16,
                        // level 4 gives 8, level 5 or higher gives 4.
                        if (currentLevel >= (roundCount - 2)) teamCount = entries >> ((roundCount - 2) - groupRounds);
                        else teamCount = entries >> (currentLevel - groupRounds);
                        teamOrder = new byte[teamCount];
                    } else {
                        teamCount = entries;
                    }
                    if ((competitionFlags & 4) == 0) cursorState[12] = 1;
                    else cursorState[12] = 0;
                }
            } else {
                rowSize = 3;
                entries = 16;
                teamCount = 16;
                roundCount = 4;
                depth = 3;
                cursorState[12] = 1;
            }
            tallySize = entries * rowSize;
        } else {
            if (screenMode == 1024) {
                entries = 16;
                tallySize = 112;
                roundCount = 15;
                hasLoaded = false;
                pendingSlots = new int[16];
                teamOrder = new byte[16];
                for (int slot = 16; slot-- > 0; ) teamOrder[slot] = (byte) slot;

                finished = false;
            } else {
                if (cupType >= 6) {
                    entries = 20;
                    roundCount = 38;
                    competitionFlags |= 4;
                } else {
                    entries = 16;
                    roundCount = 15;
                }
                tallySize = entries * 7;
                teamOrder = new byte[entries];
                for (int slot = entries; slot-- > 0; ) teamOrder[slot] = (byte) slot;

            }
            teamCount = entries;
            depth = 0;
            cursorState[12] = 0;
        }
        // teamEntries also covers stageSize extras while teamTallies keeps tallySize shorts, e.g. cupType
        // 5 in groups: 56 entries against 48 * 7 = 336 shorts.
        tableTeams = entries + stageSize;
        teamEntries = new int[tableTeams * 3];
        teamTallies = new short[tallySize];
    }

    /**
     * initCompetitionTables or setTableEntries must run before the tables are used again.
     */
    private static final void clearCompetitionTables() {
        teamEntries = null;
        teamTallies = null;
        teamOrder = null;
        fixtures = null;
        matchResults = null;
        bracket = null;
        pendingSlots = null;
        scorerList = null;
        competitionFlags = 0;
        finished = false;
        hasLoaded = false;
    }

    private static final int competitionTeamList() {
        switch (cupType) {
            default:
                return -1;

            case 0:
            case 2:
                return 0;

            case 3:
                return 8;

            case 6:
                return 2;

            case 7:
                return 1;

            case 8:
                return 4;

            case 9:
                return 3;
        }
    }

    /**
     * If entry is trackedEntry, playerTeam follows it to slot.
     */
    private static final void copyTableEntry(int entry, int slot, String names[], int entries[], int trackedEntry) {
        if (entry == trackedEntry) playerTeam = slot;
        names[slot] = defaultLabels[entry];
        int entryRow = entry * 3;
        int slotRow = slot * 3;
        entries[slotRow] = teamEntries[entryRow];
        entries[slotRow + 1] = teamEntries[entryRow + 1];
        entries[slotRow + 2] = teamEntries[entryRow + 2];
    }

    /**
     * Uses names and entries themselves, with three shorts per entry and no extras.
     */
    private static final void setTableEntries(int count, String names[], int entries[]) {
        teamCount = count;
        stageSize = 0;
        tableTeams = teamCount + stageSize;
        defaultLabels = names;
        teamEntries = entries;
        teamTallies = new short[count * 3];
    }

    /**
     * Skips the length-prefixed block 149 bytes past offset and reads the next with readUTF; the stream
     * range includes the 2-byte prefix, which readUTF reads itself. Any failure gives null.
     */
    private static final String readTeamName(int offset) {
        try {
            offset += 149;
            int length = (((resourceBytes[offset] & 0xff) << 8) | (resourceBytes[offset + 1] & 0xff)) + 2;
            offset += length;
            length = (((resourceBytes[offset] & 0xff) << 8) | (resourceBytes[offset + 1] & 0xff)) + 2;
            return new DataInputStream(new ByteArrayInputStream(resourceBytes, offset, length)).readUTF();
        } catch (Throwable e) {
            return null;
        }
    }

    private static final void ensureTeamNames() {
        if (defaultLabels != null) return;
        openResource("/o");
        loadData(0, 23180);
        closeResource();
        defaultLabels = new String[tableTeams];
        for (int i = 0; i < tableTeams; i++) {
            defaultLabels[i] = readTeamName(teamEntries[i * 3]);
        }
        releaseData();
    }

    /**
     * Weights each side by the five 4-bit fields of its packed value plus 5, e.g. 0x12345 gives 15
     * + 5 = 20. Goals add 1 each into goals[4..6] or goals[7..9], so goals needs 10 slots and is
     * accumulated, not cleared.
     */
    private static final void simulateMatch(int home, int away, int goals[]) {
        int homeValue = teamEntries[home * 3 + 2];
        int awayValue = teamEntries[away * 3 + 2];
        int homeWeight = 5;
        int awayWeight = 5;
        for (int field = 0; field < 5; field++) {
            homeWeight += homeValue >> (field << 2) & 0xf;
            awayWeight += awayValue >> (field << 2) & 0xf;
        }

        int bonus = 0;
        // One time in six, bonus widens the winner's score range.
        if (FixedMath.random(6) == 5) bonus = FixedMath.random(3);
        // The range is 1.5 times the total weight, e.g. 20 and 10 give 45: 0-19 wins for home, 20-29
        // for away, 30-44 a draw.
        int roll = FixedMath.random(homeWeight + awayWeight + ((homeWeight + awayWeight) >> 1));
        int homeGoals;
        int awayGoals;
        if (roll < homeWeight) {
            awayGoals = FixedMath.random(2);
            // The winner's score starts from one more than the loser's.
            homeGoals = 1 + awayGoals + FixedMath.random(3 - awayGoals + bonus);
        } else if (roll < (homeWeight + awayWeight)) {
            homeGoals = FixedMath.random(2);
            awayGoals = 1 + homeGoals + FixedMath.random(3 - homeGoals + bonus);
        } else {
            awayGoals = homeGoals = FixedMath.random(2);
        }
        goals[0] = homeGoals;
        goals[1] = awayGoals;
        int goal;
        if (homeGoals != 0) {
            for (goal = homeGoals; goal-- > 0; ) goals[4 + FixedMath.random(3)]++;

        }
        if (awayGoals != 0) {
            for (goal = awayGoals; goal-- > 0; ) goals[7 + FixedMath.random(3)]++;

        }
    }

    /**
     * Deletes the save of the current screen, or all four when allSaves is set, clearing its flagBits
     * bit and count. Deleting a missing store throws and is ignored.
     */
    private static final void deleteCompetitionSave(boolean allSaves) {
        if (screenMode == 512 || allSaves) {
            flagBits &= 0xfffffffd;
            cupSaveSize = 0;
            try {
                RecordStore.deleteRecordStore("cup");
            } catch (Throwable e) {
            }
        }
        if (screenMode == 256 || allSaves) {
            flagBits &= 0xfffffffe;
            leagueSaveSize = 0;
            try {
                RecordStore.deleteRecordStore("lg");
            } catch (Throwable e) {
            }
        }
        if (screenMode == 1024 || allSaves) {
            flagBits &= 0xfffffffb;
            superCupSaveSize = 0;
            try {
                RecordStore.deleteRecordStore("sc");
            } catch (Throwable e) {
            }
        }
        if (screenMode == 2048 || allSaves) {
            flagBits &= 0xfffffff7;
            clSaveSize = 0;
            try {
                RecordStore.deleteRecordStore("uefa");
            } catch (Throwable e) {
            }
        }
        saveSettings();
    }

    private static final String buildRoundLabel(int matchCount, int groupLevels, String levelLabel) {
        if ((competitionFlags & 1) != 0 && currentLevel < groupLevels)
            return (new StringBuffer()).append(strings[79]).
                    append(" - ").append(levelLabel).toString();
        if (matchCount == 1) return strings[74];
        String roundName = (new StringBuffer()).append("1/").append(String.
                valueOf(matchCount)).append(' ').append(strings[74]).toString();
        if ((competitionFlags & 4) != 0) {
            if ((competitionFlags & 8) != 0)
                return (new StringBuffer()).append(roundName).append(" - ").
                        append(strings[78]).toString();
            return (new StringBuffer()).append(roundName).append(" - ").
                    append(strings[77]).toString();
        }
        return roundName;
    }

    private static final void loadCompetitionSave() {
        byte record[] = null;

        int pos = 0;
        if (screenMode == 512) record = loadRecordData("cup");
        else if (screenMode == 256) record = loadRecordData("lg");
        else if (screenMode == 1024) record = loadRecordData("sc");
        else record = loadRecordData("uefa");
        // Byte 0 holds cupType in its high nibble and cursorState[2] in its low nibble; byte 1 is currentLevel, byte
        // 2 the flag byte.
        cupType = (record[pos] & 0xf0) >> 4;
        cursorState[2] = record[pos++] & 0xf;
        currentLevel = record[pos++] & 0xff;
        competitionFlags = record[pos++];
        // cupType, currentLevel and screenMode must already be set, as initCompetitionTables sizes every table from them.
        initCompetitionTables(competitionFlags);
        playerTeam = record[pos++] & 0xff;
        openResource("/o");
        loadData(0, 23180);
        closeResource();
        defaultLabels = new String[tableTeams];
        for (int entry = 0; tableTeams != entry; entry++) {
            // Each entry is a big-endian 2-byte offset into resourceBytes, which must already hold the
            // resource loaded above.
            int offset = ((record[pos++] & 0xff) << 8) | (record[pos++] & 0xff);
            int row = entry * 3;
            teamEntries[row] = offset;
            teamEntries[row + 1] = resourceBytes[offset] & 0xff;
            // The packed 24-bit value sits 113 bytes past the entry's offset; readTeamName gets the
            // original offset back.
            offset += 113;
            int value = (resourceBytes[offset] & 0xff) << 16;
            value |= (resourceBytes[offset + 1] & 0xff) << 8;
            value |= resourceBytes[offset + 2] & 0xff;
            teamEntries[row + 2] = value;
            defaultLabels[entry] = readTeamName(offset - 113);
        }

        releaseData();
        if ((screenMode & 0xa00) != 0) {
            if ((competitionFlags & 1) != 0) {
                if ((competitionFlags & 2) != 0) {
                    for (int index = 0; index < bracket.length; index++)
                        bracket[index] = record[pos++];

                }
                pos = unpackShorts(record, pos);
            } else {
                if ((competitionFlags & 0x20) != 0)
                    for (int index = 0; index < teamOrder.length; index++)
                        teamOrder[index] = record[pos++];

                for (int entry = 0; tableTeams != entry; entry++) {
                    int row = entry * 3;
                    teamTallies[row] = (short) (record[pos++] & 0xff);
                    teamTallies[row + 1] = (short) (record[pos++] & 0xff);
                    teamTallies[row + 2] = (short) (record[pos++] & 0xff);
                }

            }
        } else {
            if (screenMode != 256) {
                for (int team = 0; teamCount != team; team++) {
                    pendingSlots[team] = ((record[pos++] & 0xff) << 8) | (record[pos++] & 0xff);
                }

                if (record[pos++] == 15) hasLoaded = true;
            }
            pos = unpackShorts(record, pos);
        }
        int count = 0;
        // A count byte, then that many big-endian 4-byte ints; a zero count leaves scorerList
        // null.
        if ((count = record[pos++] & 0xff) != 0) {
            scorerList = new int[count];
            for (int index = 0; count != index; index++) {
                int value = (record[pos++] & 0xff) << 24;
                value |= (record[pos++] & 0xff) << 16;
                value |= (record[pos++] & 0xff) << 8;
                value |= record[pos++] & 0xff;
                scorerList[index] = value;
            }

        }
        // Standings are not stored; the order is rebuilt from the restored tallies, per group of
        // four with bit 1, else over the whole table.
        if ((competitionFlags & 1) != 0) {
            int groups = teamCount >> 2;
            for (int group = 0; groups != group; group++) {
                int first = group << 2;
                sortStandings(first, first + 4);
            }

        } else if ((screenMode & 0x500) != 0) {
            sortStandings(0, teamCount);
            // On screenMode 1024 at the last level, finished is set when playerTeam ranks in the top
            // two, or the bottom two when hasLoaded is set.
            if (screenMode == 1024 && currentLevel == roundCount
                    && (!hasLoaded && (teamOrder[0] == playerTeam || teamOrder[1] == playerTeam)
                    || hasLoaded && (teamOrder[15] == playerTeam || teamOrder[14] == playerTeam)))
                finished = true;
        }
        if (screenMode == 2048) {
            backdropImage = null;
            loadCupBackdrop();
        }
    }

    /**
     * anchor uses Graphics anchor bits: RIGHT and HCENTER shift x by the full or half 176 width, BOTTOM
     * and VCENTER shift y by the full or half 108 height.
     */
    private static final void drawStripedPanel(int x, int y, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) x -= 176;
        else if ((anchor & Graphics.HCENTER) != 0) x -= 88;
        if ((anchor & Graphics.BOTTOM) != 0) y -= 108;
        else if ((anchor & Graphics.VCENTER) != 0) y -= 54;
        graphics.setColor(0x3f3f3f);
        graphics.fillRect(x, y, 176, 108);
        graphics.setColor(0x585858);
        for (int line = 0; line < 106; line += 2)
            graphics.fillRect(x, y + line, 176, 1);

        graphics.setColor(0xddcccc);
        graphics.fillRect(x, y, 176, 2);
        graphics.fillRect(x, (y + 108) - 2, 176, 2);
    }

    private static final void advanceRound(boolean shuffleSurvivors) {
        // With bit 4 set, bit 8 flips on each call and level advances only when it was set, so a
        // level takes two calls.
        if ((competitionFlags & 4) == 0 || (competitionFlags & 8) != 0) currentLevel++;
        if (currentLevel == (roundCount - 1)) {
            competitionFlags &= 0x20;
            cursorState[12] = 1;
        }
        // Tested before bit 8 flips below. Exactly teamCount / 2 entries must have a first tally
        // equal to currentLevel - groupRounds to fill survivors.
        if (shuffleSurvivors && (competitionFlags & 0x18) == 24) {
            int half = teamCount >> 1;
            int found = 0;
            int survivors[] = new int[half];
            for (int slot = 0; slot < teamCount; slot++) {
                int entry = teamOrder[slot];
                if (teamTallies[entry * 3] == (currentLevel - groupRounds)) survivors[found++] = entry;
            }

            teamOrder = new byte[half];
            for (int slot = 0; slot < half; slot++) {
                int pick;
                do
                    pick = FixedMath.random(half);
                while (survivors[pick] == -1);
                int entry = survivors[pick];
                survivors[pick] = -1;
                teamOrder[slot] = (byte) entry;
            }

            teamCount = half;
        }
        if ((competitionFlags & 0x10) != 0 && currentLevel == (roundCount - 2)) competitionFlags &= 0xffffffef;
        if ((competitionFlags & 4) != 0) competitionFlags = (byte) (competitionFlags & 0xfffffff7 | (competitionFlags & 8) ^ 8);
        else competitionFlags &= 0xfffffff7;
    }

    private static final int teamBoxColor(int entry) {
        if (entry == playerTeam) return 0x99ddee;
        return 0xeeeeee;
    }

    /**
     * Draws in red the path of slot for each round won beyond the levels before the bracket.
     * Within levels each step goes 7 px sideways, then up or down by step per bit round of slot,
     * step doubling outward; later rounds draw a 29 px stroke. mirrored flips it for the right half.
     */
    private static final void drawWinnerPath(int x, int y, int step, int slot, int levels, boolean mirrored) {
        int entry = slot;
        if ((competitionFlags & 0x20) != 0) entry = teamOrder[entry];
        int rounds;
        if ((rounds = teamTallies[entry * 3] - (roundCount - groupRounds - (depth + 1))) > 0) {
            graphics.setColor(0xff0000);
            for (int round = 0; round < rounds; round++) {
                if (round >= levels) {
                    if (!mirrored) {
                        graphics.fillRect(x, y, 29, 1);
                        continue;
                    }
                    graphics.fillRect(x - 29, y, 29, 1);
                    continue;
                }
                if (mirrored) x -= 7;
                graphics.fillRect(x, y, 7, 1);
                if (!mirrored) x += 7;
                if ((slot & 1 << round) != 0) {
                    graphics.drawLine(x, y, x, y - step);
                    y -= step;
                } else {
                    graphics.drawLine(x, y, x, y + step);
                    y += step;
                }
                step <<= 1;
            }

        }
    }

    /**
     * A node at level spans 80 >> level pixels: children sit 40 px from the root, 20 px at the next depth.
     */
    private static final void drawBracket(int x, int y, int node, int level, int levels, boolean mirrored) {
        int span = 80 >> level;
        int topY = y - (span >> 1);
        int bottomY = y + (span >> 1);
        graphics.setColor(0x666666);
        graphics.drawLine(x, topY, x, bottomY);
        if (!mirrored) x -= 7;
        graphics.fillRect(x, topY, 7, 1);
        graphics.fillRect(x, bottomY, 7, 1);
        if (mirrored) x += 7;
        if (++level < levels) {
            drawBracket(x, topY, node << 1, level, levels, mirrored);
            drawBracket(x, bottomY, (node << 1) + 1, level, levels, mirrored);
            return;
        }
        int topSlot = node << 1;
        // The right half numbers its slots after the left's 1 << levels, e.g. levels 3 gives 0-7 and 8-15.
        if (mirrored) topSlot += 1 << levels;
        int bottomSlot = topSlot + 1;
        drawWinnerPath(x, topY, span >> 1, topSlot, levels, mirrored);
        drawWinnerPath(x, bottomY, span >> 1, bottomSlot, levels, mirrored);
        // 19 is the 18 px box plus one.
        if (!mirrored) x -= 19;
        int topBoxY = topY - 6;
        int bottomBoxY = bottomY - 6;
        if ((competitionFlags & 0x20) != 0) {
            topSlot = teamOrder[topSlot];
            bottomSlot = teamOrder[bottomSlot];
        }
        graphics.setColor(teamBoxColor(topSlot));
        graphics.drawRect(x, topBoxY, 18, 12);
        drawTeamIcon(x + 1, topBoxY + 1, teamEntries[topSlot * 3 + 1], 0);
        graphics.setColor(teamBoxColor(bottomSlot));
        graphics.drawRect(x, bottomBoxY, 18, 12);
        drawTeamIcon(x + 1, bottomBoxY + 1, teamEntries[bottomSlot * 3 + 1], 0);
    }

    /**
     * Adds one result to the pair record, from the lower index's side: +3 or -3 for a win or loss,
     * the score difference, and the second argument's score, negated when that argument is the
     * higher index.
     */
    private static final void recordPairResult(int home, int away, short homeScore, short awayScore) {
        short lowerScore;
        int lower;
        short higherScore;
        int awayGoals;
        if (home < away) {
            lower = home;
            lowerScore = homeScore;
            home = away;
            higherScore = awayScore;
            awayGoals = -awayScore;
        } else {
            lower = away;
            lowerScore = awayScore;
            higherScore = homeScore;
            awayGoals = awayScore;
        }
        // home now holds the higher index. Group is index >> 2; groupPairBase gives the lower
        // entry's base in the 18-byte block and (higher - lower - 1) * 3 picks the partner.
        int group = lower >> 2;
        int record = group * 18 + groupPairBase[lower - (group << 2)];
        record += (home - lower - 1) * 3;
        if (lowerScore > higherScore) {
            bracket[record] += 3;
        } else if (lowerScore < higherScore) {
            bracket[record] -= 3;
        }
        bracket[record + 1] += (byte) (lowerScore - higherScore);
        bracket[record + 2] += awayGoals;
    }

    public static final boolean decidesByAggregate() {
        if ((competitionFlags & 0xe) == 14) return true;
        return false;
    }

    /**
     * homeRow and awayRow are row offsets. Returns 0 or 1 for the side ahead on offsets 1 + 2 plus
     * goals[0] or goals[1], then 0x20 or 0x21 on offset 2 with goals[1] added to awayRow, else -1.
     * E.g. 1+2 against 2+1 ties on 3, then 2 against 1 gives 0x20.
     */
    public static final int compareAggregate(int homeRow, int awayRow, int goals[]) {
        int homeGoals = 0;
        int awayGoals = 0;
        if (goals != null) {
            homeGoals = goals[0];
            awayGoals = goals[1];
        }
        int aggregateDiff;
        int awayGoalsDiff;
        if ((aggregateDiff = teamTallies[homeRow + 1] + teamTallies[homeRow + 2] + homeGoals -
                (teamTallies[awayRow + 1] + teamTallies[awayRow + 2] + awayGoals)) > 0) return 0;
        if (aggregateDiff < 0) return 1;
        if ((awayGoalsDiff = teamTallies[homeRow + 2] - (teamTallies[awayRow + 2] + awayGoals)) > 0)
            return 0x20;
        if (awayGoalsDiff < 0) return 0x21;
        return -1;
    }

    /**
     * Fills teamOrder[first..end-1] by repeatedly taking the best unplaced entry: offset 0, then with
     * bit 2 at currentLevel groupRounds - 1 the pair record, then offset 6, then offset 4. placed holds one bit
     * per placed entry; full ties keep the lower index.
     */
    private static final void sortStandings(int first, int end) {
        int placed = 0;
        for (int slot = first; end != slot; slot++) {
            short bestPoints = -1;
            short bestDiff = -128;
            short bestScored = -1;
            int best = -1;
            for (int entry = first; end != entry; entry++)
                if ((placed & 1 << entry) == 0) {
                    int row = entry * 7;
                    short points = teamTallies[row];
                    short diff = teamTallies[row + 6];
                    short scored = teamTallies[row + 4];
                    if (points > bestPoints) {
                        bestDiff = diff;
                        bestPoints = points;
                        bestScored = scored;
                        best = entry;
                    } else if (points == bestPoints) {
                        int higher = entry;
                        int lower = best;
                        int mutual = 0;
                        // on equal points the mutual result decides
                        if ((competitionFlags & 2) != 0 &&
                                currentLevel == (groupRounds - 1)) {
                            int group = lower >> 2;
                            int record = group * 18 + groupPairBase[lower - (group << 2)];
                            record += (higher - lower - 1) * 3;
                            // lower is the lower index and its pair record counts from its side:
                            // the first of points, goal difference and away goals that differs
                            // decides, negative for higher.
                            mutual = bracket[record] != 0 ? bracket[record] : bracket[record + 1] != 0 ? bracket[record + 1] : bracket[record + 2];
                        }
                        if (mutual < 0 || mutual == 0 && diff > bestDiff) {
                            bestDiff = diff;
                            bestPoints = points;
                            bestScored = scored;
                            best = entry;
                            continue;
                        }
                        if (mutual == 0 && diff == bestDiff) {
                            bestDiff = diff;
                            if (scored > bestScored) {
                                bestScored = scored;
                                bestPoints = points;
                                best = entry;
                            }
                        }
                    }
                }

            teamOrder[slot] = (byte) best;
            placed |= 1 << best;
        }
    }

    /**
     * homeRow and awayRow are row offsets (entry * 7).
     */
    private static final void addResult(int homeRow, int awayRow, short homeScore, short awayScore) {
        teamTallies[homeRow + 4] += homeScore;
        teamTallies[homeRow + 5] += awayScore;
        teamTallies[homeRow + 6] += homeScore;
        teamTallies[homeRow + 6] -= awayScore;
        teamTallies[awayRow + 4] += awayScore;
        teamTallies[awayRow + 5] += homeScore;
        teamTallies[awayRow + 6] += awayScore;
        teamTallies[awayRow + 6] -= homeScore;
        if (homeScore > awayScore) {
            teamTallies[homeRow + 1]++;
            teamTallies[homeRow] += 3;
            teamTallies[awayRow + 3]++;
        } else if (awayScore > homeScore) {
            teamTallies[awayRow + 1]++;
            teamTallies[awayRow] += 3;
            teamTallies[homeRow + 3]++;
        } else {
            teamTallies[awayRow + 2]++;
            teamTallies[awayRow]++;
            teamTallies[homeRow + 2]++;
            teamTallies[homeRow]++;
        }
    }

    /**
     * Builds a permutation of 0..2*count-1 with 0 always in slot 0. The other values are taken in
     * turn from a sequence that runs 1..2*count-1 and wraps back to 1. The start of that sequence
     * is rotated by currentLevel, a full turn every 2*count-1 rounds. For count=2 and currentLevel=0, next starts at 4 and wraps to 1,
     * giving first={0,1} and second={3,2}, so the table is 0,3,1,2. next is a byte, so this holds
     * only while 2*count stays below 128.
     */
    private static final byte[] buildRoundRobinOrder(int count) {
        int doubled = count << 1;
        byte[] first = new byte[count];
        byte[] second = new byte[count];
        byte[] table = new byte[doubled];
        byte next = (byte) (doubled - currentLevel % (doubled - 1));

        first[0] = 0;
        for (int idx = 1; idx < count; idx++) {
            if (next == doubled) {
                next = 1;
            }
            byte value = next;
            next++;
            first[idx] = value;
        }

        int remaining = count;
        // second is filled from its last index down, so it gets the values in reverse order of
        // drawing.
        while (remaining-- > 0) {
            if (next == doubled) {
                next = 1;
            }
            byte value = next;
            next++;
            second[remaining] = value;
        }

        // Interleave both halves; bit 3 of competitionFlags decides which comes first.
        for (int k = 0; k < count; k++) {
            int pos = k << 1;
            if ((competitionFlags & 8) != 0) {
                table[pos] = second[k];
                table[pos + 1] = first[k];
            } else {
                table[pos] = first[k];
                table[pos + 1] = second[k];
            }
        }

        return table;
    }

    /**
     * Reads teamCount rows of 6 bytes each into 7 shorts per row and returns the position after the
     * last byte read. Slots 1, 2, 4 and 5 come from the data: two unsigned bytes and two
     * big-endian 16-bit words. Slots 0, 3 and 6 are derived. For won=2, drawn=1, goalsFor=0x0105
     * and goalsAgainst=5, slot 0 is 7 and slot 6 is 256. teamTallies must hold at least teamCount*7
     * entries.
     */
    private static final int unpackShorts(byte[] data, int pos) {
        for (int row = 0; teamCount != row; row++) {
            short won = (short) (data[pos++] & 0xff);
            short drawn = (short) (data[pos++] & 0xff);
            short goalsFor = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
            short goalsAgainst = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
            int base = row * 7;
            teamTallies[base + 1] = won;
            teamTallies[base + 2] = drawn;
            teamTallies[base + 4] = goalsFor;
            teamTallies[base + 5] = goalsAgainst;
            teamTallies[base + 3] = (short) (currentLevel - won - drawn);
            teamTallies[base] = (short) (won * 3 + drawn);
            teamTallies[base + 6] = (short) (goalsFor - goalsAgainst);
        }
        return pos;
    }

    /**
     * Writes only the four stored slots per row, as 6 bytes, in the order unpackShorts reads them.
     * The derived slots are rebuilt on load.
     */
    private static final int packShorts(byte[] data, int pos) {
        for (int row = 0; teamCount != row; row++) {
            int base = row * 7;
            data[pos++] = (byte) teamTallies[base + 1];
            data[pos++] = (byte) teamTallies[base + 2];
            short goalsFor = teamTallies[base + 4];
            data[pos++] = (byte) (goalsFor >> 8);
            data[pos++] = (byte) goalsFor;
            short goalsAgainst = teamTallies[base + 5];
            data[pos++] = (byte) (goalsAgainst >> 8);
            data[pos++] = (byte) goalsAgainst;
        }
        return pos;
    }

    // Entries keep a 20-bit key in the low bits; entries with nothing above the key are dropped.
    private static final void compactScorers(boolean clearFlags) {
        if (scorerList == null) {
            return;
        }
        int length = scorerList.length;
        int kept = 0;
        for (int idx = 0; idx < length; idx++) {
            int entry = scorerList[idx];
            byte flags;
            // Flags are kept when bit 4 is set or bits 1 and 2 are both set; all other flags are
            // cleared.
            if (clearFlags && ((flags = (byte) ((entry & 0x700000) >> 20)) & 4) != 4 && (flags & 3) != 3) {
                entry &= ~0x700000;
            }
            if ((entry & ~0xfffff) != 0) {
                scorerList[kept++] = entry;
            }
        }
        // The array is always replaced, even when nothing was dropped. It ends up empty, not null,
        // when every entry was dropped.
        int[] trimmed = new int[kept];
        System.arraycopy(scorerList, 0, trimmed, 0, kept);
        scorerList = trimmed;
    }

    /**
     * Merges the 16 board cells starting at squadBase, plus any units, into scorerList, keyed by
     * (base << 4) + squadIndex. A cell's entry has its flag bits (20-22) replaced. A unit adds 1
     * to the count that starts at bit 23. A key with no entry is appended, growing the array by
     * one.
     */
    private static final void mergeMatchScorers() {
        int leftBase = teamData[playerIndex][0];
        int rightBase = teamData[opponentIndex][0];
        int total;
        if (GameState.scorers[0] != null) {
            total = GameState.scores[0] + GameState.scores[1];
        } else {
            total = 0;
        }

        // Units are counted only when units[0] is present.
        for (int idx = 0; total + 16 != idx; idx++) {
            int key;
            int bits;
            if (idx < 16) {
                int cellMode;
                if ((cellMode = squads[squadBase + idx].mode) == 0) {
                    continue;
                }
                key = (leftBase << 4) + squads[squadBase + idx].squadIndex;
                int cellFlags;
                // Cells whose mode has bit 4 set, or bits 1 and 2 both set, store no flags.
                if ((cellMode & 4) != 4 && (cellMode & 3) != 3) {
                    if ((cellMode & 0x10) != 0) {
                        cellFlags = 4;
                    } else {
                        if ((cellMode & 1) != 0) {
                            cellMode |= 2;
                        }
                        if ((cellMode & 8) != 0) {
                            cellFlags = cellMode | 1;
                        } else {
                            cellFlags = cellMode & ~1;
                        }
                    }
                } else {
                    cellFlags = 0;
                }
                // Bits 3 and 4 of the mode are removed so they don't spill into the count field.
                bits = (cellFlags & ~0x18) << 20;
            } else {
                Car car;
                if ((car = GameState.scorers[idx - 16]).side == playerIndex) {
                    key = (leftBase << 4) + car.squadIndex;
                } else {
                    key = (rightBase << 4) + car.squadIndex;
                }
                // 1 << 23 is one step of the count field.
                bits = 8388608;
            }
            if (scorerList != null) {
                int length;
                int j = length = scorerList.length;
                while (j-- > 0) {
                    int existing = scorerList[j] & 0xfffff;
                    if (existing != key) {
                        continue;
                    }
                    if (idx < 16) {
                        scorerList[j] &= ~0x700000;
                        scorerList[j] |= bits;
                    } else {
                        scorerList[j] += bits;
                    }
                    break;
                }
                if (j < 0) {
                    int[] old = scorerList;
                    scorerList = new int[length + 1];
                    System.arraycopy(old, 0, scorerList, 0, length);
                    scorerList[length] = bits | key;
                }
                continue;
            }
            (scorerList = new int[1])[0] = bits | key;
        }
    }

    /**
     * Nothing changes when deltas[0] and deltas[1] are both zero. Otherwise deltas[4..6] go to
     * fromCell's row and deltas[7..9] to toCell's row, under keys ending in 10, 9 and 8. For
     * example, row 3 with k=1 gives key 57. Each delta is added to the count field at bit 23.
     */
    private static final void addSimulatedScorers(int[] deltas, int fromCell, int toCell) {
        if (deltas[0] == 0 && deltas[1] == 0) {
            return;
        }
        int count;
        if (scorerList == null) {
            count = 0;
        } else {
            count = scorerList.length;
        }
        int rowA = teamEntries[fromCell * 3];
        int rowB = teamEntries[toCell * 3];
        for (int k = 0; k < 6; k++) {
            int delta;
            if ((delta = deltas[k + 4]) != 0) {
                int spriteKey;
                if (k < 3) {
                    spriteKey = (rowA << 4) + 10 - k;
                } else {
                    spriteKey = (rowB << 4) + 10 - (k - 3);
                }
                int j;
                for (j = 0; j < count; j++) {
                    int key = scorerList[j] & 0xfffff;
                    if (key == spriteKey) {
                        scorerList[j] += delta << 23;
                        break;
                    }
                }
                // count grows with each append, so later keys in this call also find entries added
                // earlier in the call.
                if (j == count) {
                    int[] old = scorerList;
                    count++;
                    scorerList = new int[count];
                    if (j != 0) {
                        System.arraycopy(old, 0, scorerList, 0, j);
                    }
                    scorerList[j] = spriteKey | delta << 23;
                }
            }
        }
    }

    // Orders entries by the value stored from bit 23 upwards, largest first.
    private static final void sortScorers() {
        if (scorerList == null) {
            return;
        }
        int length = scorerList.length;
        // Each pass moves the smallest remaining value to the current end. Swaps happen on every
        // smaller value found, so the order of equal entries is not kept. The unsigned shift keeps
        // the top bit in the value rather than making it negative.
        while (length-- > 1) {
            int best = scorerList[length] >>> 23;
            int inner = length;
            while (inner-- > 0) {
                int other = scorerList[inner] >>> 23;
                if (best > other) {
                    best = other;
                    int tmp = scorerList[length];
                    scorerList[length] = scorerList[inner];
                    scorerList[inner] = tmp;
                }
            }
        }
    }

    public static final void setMessageType(int messageIndex, int type) {
        statusText = strings[messageIndex];
        messageType = type;
        // countdown is the total number of ticks the banner shows. messageHeight is its fully open
        // height in pixels.
        switch (type) {
            case 1:
                countdown = 22;
                messageHeight = 23;
                return;
            case 2:
                countdown = 22;
                messageHeight = 17;
                return;
            case 3:
                countdown = 49;
                messageHeight = 26;
                return;
            case 4:
                countdown = 22;
                // For type 4, the open height also makes room for the wrapped text's measured
                // height.
                messageHeight = 17 + measureLines(strings[messageDetail]) + 16;
                return;
            default:
                countdown = 33;
                messageHeight = 17;
                return;
        }
    }

    public static final void tickMessage(int ticks, boolean checkPaused) {
        if (0 == countdown) {
            return;
        }
        int offset;
        // offset moves the drawing window within the countdown. Type 3 stays hidden for its first
        // 5 ticks (49 down to 45). Type 4 stays hidden for 9 ticks, until countdown reaches 13.
        if (messageType == 3) {
            offset = 22;
        } else if (messageType == 4) {
            offset = -9;
        } else {
            offset = 0;
        }
        if (countdown - offset <= 22) {
            int height;
            // The banner opens over 3 ticks (0, half, then full messageHeight) and closes over the last
            // 2. It is centred on y=104.
            if (countdown - offset >= 20) {
                height = (22 - countdown + offset) * messageHeight / 2;
            } else if (2 < countdown) {
                height = messageHeight;
            } else {
                height = countdown * messageHeight / 2;
            }
            int top;
            int bottom = (top = 104 - (height >> 1)) + height;
            if (2 < countdown && countdown - offset < 20) {
                int fade;
                if (countdown - offset >= 17) {
                    // The stripes slide in over 3 ticks (0, 42, 85, 128 pixels) and out again from
                    // countdown 5 down to 2.
                    fade = (20 - countdown + offset << 7) / 3;
                } else if (5 < countdown) {
                    fade = 128;
                } else {
                    fade = (countdown - 2 << 7) / 3;
                }
                graphics.setColor(13421772);
                graphics.fillRect(176 - fade, top - 1, fade, 1);
                graphics.fillRect(176 - fade + 2, top - 3, fade, 1);
                graphics.fillRect(0, bottom, fade, 1);
                graphics.fillRect(0, bottom + 2, fade - 2, 1);
                graphics.setColor(16777215);
                graphics.fillRect(176 - fade + 1, top - 2, fade, 1);
                graphics.fillRect(0, bottom + 1, fade - 1, 1);
                // Content is drawn only while the stripes are fully extended.
                if (5 < countdown && countdown - offset < 17) {
                    switch (messageType) {
                        case 1:
                            graphics.drawImage(GameState.banner, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        case 3:
                            {
                                int leftY = top + (lineHeight | 1);
                                int rightY = bottom - 1 - lineHeight;
                                graphics.drawImage(teamIcons[0], 15, leftY, Graphics.HCENTER | Graphics.VCENTER);
                                graphics.drawImage(teamIcons[1], 161, rightY, Graphics.HCENTER | Graphics.VCENTER);
                                drawText(sideTeamNames[0], 30, leftY, Graphics.VCENTER | Graphics.LEFT);
                                drawText(sideTeamNames[2], 146, rightY, Graphics.VCENTER | Graphics.RIGHT);
                                break;
                            }
                        case 4:
                            {
                                setFont(titleFont, titleCharMap);
                                drawText(statusText, 88, top + 8, Graphics.TOP | Graphics.HCENTER);
                                int textY = top + 16 + lineHeight;
                                // The default renderer is restored because other drawing code
                                // expects it.
                                setFont(textFont, textCharMap);
                                drawWrappedText(strings[messageDetail], '|', 88, textY, Graphics.TOP | Graphics.HCENTER, -1);
                                break;
                            }
                        case 6:
                            graphics.setColor(GameState.highlightColor);
                            graphics.fillRect(84, 98, 8, 12);
                            graphics.setColor(0);
                            graphics.drawRect(83, 97, 9, 13);
                            break;
                        default:
                            setFont(titleFont, titleCharMap);
                            drawText(statusText, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                            setFont(textFont, textCharMap);
                            break;
                    }
                }
            }
        }
        // With checkPaused set and the game paused, the frame is still drawn but the countdown
        // does not advance.
        if (!checkPaused || !GameState.paused) {
            // This returns before the decrement, so on this path countdown stays at 6.
            if (4 == messageType && 6 == countdown && 0 == (keyState[4 + playerIndex] & 0x1030)) {
                confirmLabel = 303;
                backLabel = -1;
                drawSoftKeys();
                return;
            }
            if (4 == messageType && 6 == countdown) {
                MusicMidlet.playClip(2, false);
            }
            countdown--;
            if (16 == screenMode) {
                if (0 == countdown) {
                    if (4 == messageType) {
                        if (0 == GameState.levelIndex || 7 == GameState.levelIndex || 11 == GameState.levelIndex) {
                            GameState.nextLevel();
                            return;
                        }
                    } else if (strings[402] == statusText) {
                        GameState.levelMax = ++GameState.levelIndex;
                        GameState.levelBase = GameState.levelIndex;
                        if (7 < GameState.levelIndex) {
                            GameState.setPauseTimer();
                            return;
                        }
                        GameState.updateLevelLabel();
                        return;
                    }
                } else if (17 == countdown && strings[402] == statusText) {
                    MusicMidlet.playClip(9, false);
                }
            }
        }
    }

    /**
     * Drops every cached entry not marked as loaded. It also clears cacheFailed so caching can
     * resume after a failure.
     */
    private static void pruneImages() {
        int index = cacheCount;
        while (index-- > 0) {
            if (cacheSources[index] != null && !cacheKept[index]) {
                cacheSources[index] = null;
                transformedImages[index] = null;
                cacheCount--;
            }
        }
        cacheFailed = false;
    }

    // Returns the cache slot holding the image transformed as asked, or -1.
    private static int cacheTransformedImage(Image image, int transform, boolean flag) {
        // The same image object with the same transform reuses its slot. Otherwise the lowest
        // empty slot is used, or a new one up to 500.
        if (image != null && !cacheFailed) {
            int slot = cacheCount;
            int index = cacheCount;
            while (index-- > 0) {
                Image cached;
                if ((cached = cacheSources[index]) == image && cacheTransforms[index] == transform) {
                    return index;
                }
                if (cached == null) {
                    slot = index;
                }
            }
            if (slot == cacheCount) {
                if (cacheCount >= 500) {
                    return -1;
                }
                cacheCount++;
            }
            try {
                cacheSources[slot] = image;
                transformedImages[slot] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
                cacheTransforms[slot] = transform;
                cacheKept[slot] = false;
                return slot;
            } catch (Throwable e) {
                cacheSources[slot] = null;
                transformedImages[slot] = null;
                cacheTransforms[slot] = 0;
                cacheKept[slot] = false;
                cacheFailed = true;
                return -1;
            }
        }
        return -1;
    }

    /**
     * For transforms 1-7, this draws from a cached pre-transformed copy. The source rectangle is
     * remapped into that copy's coordinates, and width and height are swapped for the quarter-turn
     * transforms (4-7). For example, with transform 2 on a 20-wide image, a region at x=0 of width
     * 11 is read from x=9. With no transform or no cache slot, it falls back to drawRegion with
     * the transform.
     */
    public static final void drawRegionTransformed(Graphics graphics, Image image, int srcX, int srcY, int width,
                                              int height, int transform, int destX, int destY, int anchor) {
        int mirror;
        int cacheIndex;
        if ((mirror = transform & 7) > 0 && (cacheIndex = cacheTransformedImage(image, mirror, false)) != -1) {
            if (mirror == Sprite.TRANS_ROT90) {
                graphics.drawRegion(transformedImages[cacheIndex], image.getHeight() - srcY - height, srcX, height, width, 0,
                        destX, destY, anchor);
            } else if (mirror == Sprite.TRANS_ROT180) {
                graphics.drawRegion(transformedImages[cacheIndex], image.getWidth() - srcX - width,
                        image.getHeight() - srcY - height, width, height, 0, destX, destY, anchor);
            } else if (mirror == Sprite.TRANS_ROT270) {
                graphics.drawRegion(transformedImages[cacheIndex], srcY, image.getWidth() - srcX - width, height, width, 0,
                        destX, destY, anchor);
            } else if (mirror == Sprite.TRANS_MIRROR) {
                graphics.drawRegion(transformedImages[cacheIndex], image.getWidth() - srcX - width, srcY, width, height, 0,
                        destX, destY, anchor);
            } else if (mirror == Sprite.TRANS_MIRROR_ROT180) {
                graphics.drawRegion(transformedImages[cacheIndex], srcX, image.getHeight() - srcY - height, width, height, 0,
                        destX, destY, anchor);
            } else if (mirror == Sprite.TRANS_MIRROR_ROT90) {
                graphics.drawRegion(transformedImages[cacheIndex], image.getHeight() - srcY - height,
                        image.getWidth() - srcX - width, height, width, 0, destX, destY, anchor);
            } else if (mirror == Sprite.TRANS_MIRROR_ROT270) {
                graphics.drawRegion(transformedImages[cacheIndex], srcY, srcX, height, width, 0, destX, destY, anchor);
            }
            return;
        }
        graphics.drawRegion(image, srcX, srcY, width, height, mirror, destX, destY, anchor);
    }

    /**
     * boundsData holds two ints per item, and the second is compared here. The window ends at the
     * first item whose value is greater than that of newStart. newStart must be below boundsCount.
     */
    private static final void scrollWindowDown(int newStart) {
        scrollStart = newStart;
        int value = boundsData[(scrollStart << 1) + 1];
        for (int k = scrollStart; k < boundsCount; k++) {
            if (boundsData[(k << 1) + 1] > value) {
                scrollEnd = k;
                return;
            }
        }
        scrollEnd = boundsCount;
    }

    /**
     * Mirror of scrollWindowDown. The window starts just after the last item whose value is
     * smaller than that of item newEnd-1. newEnd must be at least 1.
     */
    private static final void scrollWindowUp(int newEnd) {
        scrollEnd = newEnd;
        int value = boundsData[(scrollEnd << 1) - 1];
        int k = scrollEnd;
        while (k-- > 0) {
            if (boundsData[(k << 1) + 1] < value) {
                scrollStart = k + 1;
                return;
            }
        }
        scrollStart = 0;
    }

    /**
     * Moves cursorIndex in a grid of step columns and count items. Left and right wrap within the
     * current row.
     */
    private static final void advanceCursor(int count, int step, int rows, boolean stopAtEnd) {
        if ((keyState[4] & 0x2008) != 0) {
            if (++cursorIndex % step == 0) {
                cursorIndex -= step;
                return;
            }
            if (cursorIndex >= count) {
                // Past the last item on a short final row, the cursor goes back to that row's
                // start. With count=7 and step=3, moving right from 6 returns to 6.
                cursorIndex -= count % step;
                return;
            }
        } else if ((keyState[4] & 0x804) != 0) {
            if (cursorIndex % step != 0) {
                cursorIndex--;
                return;
            }
            if ((cursorIndex += step - 1) >= count) {
                cursorIndex = count - 1;
                return;
            }
        } else if ((keyState[4] & 0x8203) != 0) {
            if ((keyState[4] & 0x201) != 0) {
                if (cursorIndex >= step) {
                    if ((cursorIndex -= step) < scrollStart) {
                        scrollStart -= step;
                    }
                } else {
                    // Up from the top row wraps to the same column in the bottom row. When that
                    // cell doesn't exist, the cursor either goes one row higher or is clamped to
                    // the last item.
                    if ((cursorIndex += step * (rows - 1)) >= count) {
                        if (!stopAtEnd && rows <= 3) {
                            cursorIndex -= step;
                        } else {
                            cursorIndex = count - 1;
                        }
                    }
                    if (rows > 3) {
                        scrollStart = (rows - 3) * step;
                    }
                }
            } else if ((cursorIndex += step) < count) {
                if (cursorIndex >= scrollEnd) {
                    scrollStart += step;
                }
            } else if (!stopAtEnd && rows <= 3 || cursorIndex >= rows * step) {
                cursorIndex %= step;
                scrollStart = 0;
            } else {
                cursorIndex = count - 1;
                if (rows > 3) {
                    scrollStart = (rows - 3) * step;
                }
            }
            // Three rows are visible at a time.
            scrollEnd = scrollStart + step * 3;
        }
    }

    private static final void drawScrollBar(int y, int width, boolean bothSides) {
        graphics.setColor(2236962);
        if (bothSides) {
            graphics.drawImage(scrollBarCapImage, 17, y, Graphics.TOP | Graphics.LEFT);
            graphics.fillRect(28, y + 2, width, 11);
            drawRegionTransformed(graphics, scrollBarCapImage, 0, 0, 11, 15, Sprite.TRANS_ROT180, width + 28, y, Graphics.TOP | Graphics.LEFT);
        }
        drawRegionTransformed(graphics, scrollBarCapImage, 0, 0, 11, 15, Sprite.TRANS_MIRROR, 148, y, Graphics.TOP | Graphics.LEFT);
        graphics.fillRect(148 - width, y + 2, width, 11);
        drawRegionTransformed(graphics, scrollBarCapImage, 0, 0, 11, 15, Sprite.TRANS_MIRROR_ROT180, 137 - width, y, Graphics.TOP | Graphics.LEFT);
    }

    private static final void drawSlider(int index, int x, int y, int leftWidth, int rightWidth, boolean mirrored) {
        Image leftCap = leftCapImage;
        Image rightCap = rightCapImage;
        int dark = 2236962;
        int mid = 11184810;
        int light = 13421772;
        int pale = 15658734;
        int shadow = 7829367;
        int totalWidth = leftWidth + rightWidth;
        int offsetRight = 0;
        int startX = x;
        if (mirrored) {
            offsetRight = rightWidth;
            startX -= totalWidth;
        }
        graphics.setColor(dark);
        graphics.fillRect(startX, y, totalWidth, 1);
        graphics.setColor(mid);
        graphics.fillRect(startX, y + 1, totalWidth, 8);
        graphics.setColor(light);
        graphics.fillRect(startX, y + 3, totalWidth, 5);
        graphics.setColor(pale);
        graphics.fillRect(startX, y + 4, totalWidth, 2);
        graphics.setColor(mid);
        graphics.fillRect(x - offsetRight, y + 5, rightWidth, 1);
        graphics.setColor(shadow);
        graphics.fillRect(x - offsetRight, y + 6, rightWidth, 5);
        graphics.fillRect(startX, y + 9, totalWidth, 2);
        graphics.setColor(dark);
        graphics.fillRect(startX, y + 11, totalWidth, 1);
        if (!mirrored) {
            graphics.drawImage(leftCap, startX + rightWidth, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(rightCap, startX + totalWidth, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        drawRegionTransformed(graphics, leftCap, 0, 0, 13, 12, Sprite.TRANS_MIRROR, x - 13 - rightWidth, y, Graphics.TOP | Graphics.LEFT);
        drawRegionTransformed(graphics, rightCap, 0, 0, 10, 12, Sprite.TRANS_MIRROR, startX - 10, y, Graphics.TOP | Graphics.LEFT);
    }

    private static final void drawScrollArrows(int total, int x, int upperY, int lowerY, int anchor) {
        if (scrollStart > 0) {
            drawRegionTransformed(graphics, scrollArrowImage, 0, 0, 9, 6, Sprite.TRANS_MIRROR_ROT180, x, upperY, Graphics.TOP | anchor);
        }
        if (scrollEnd < total) {
            graphics.drawImage(scrollArrowImage, x, lowerY, Graphics.TOP | anchor);
        }
    }

    /**
     * Draws only for the selected index. The tab's 8-pixel frame is chosen by cupType, except when
     * activeIndex is 29. The right-hand tab is a mirrored copy.
     */
    private static final void drawCursorTab(int index, int x, int destX, int y) {
        int selected = 0;
        if (index == cursorIndex) {
            selected = 1;
        }
        if (selected == 0) {
            return;
        }
        int tabOffset;
        if (cupType == 4 && activeIndex != 29) {
            tabOffset = 1;
        } else if (cupType == 5 && activeIndex != 29) {
            tabOffset = 2;
        } else {
            tabOffset = 0;
        }
        graphics.setClip(x, y, 8, 6);
        graphics.drawImage(cursorTabImage, x - (tabOffset << 3), y, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the full 176x208 screen.
        graphics.setClip(0, 0, 176, 208);
        drawRegionTransformed(graphics, cursorTabImage, tabOffset << 3, 0, 8, 6, Sprite.TRANS_MIRROR, destX, y, Graphics.TOP | Graphics.LEFT);
    }

    private static final void drawBackground(int index, int color) {
        if (backdropImage == null) {
            // Fade the given colour to black over the top and bottom 35 rows.
            int red = color >> 16 & 0xff;
            int green = color >> 8 & 0xff;
            int blue = color & 0xff;
            int negRed = 0 - red;
            int negGreen = 0 - green;
            int negBlue = 0 - blue;
            for (int row = 0; row < 35; row++) {
                int t;
                // t runs 0..248 over the 35 rows, taking each channel from its full value down to
                // near 0. For example, red 200 gives 200 at row 0 and 6 at row 34.
                int shade = ((t = (row << 8) / 35) * negRed >> 8) + red;
                graphics.setColor(shade, (t * negGreen >> 8) + green, (t * negBlue >> 8) + blue);
                graphics.fillRect(0, row, 176, 1);
                graphics.fillRect(0, 207 - row, 176, 1);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 35, 176, 138);
            return;
        }
        graphics.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static final void fillBackground(int y) {
        graphics.setColor(0);
        // Starts at 12 pixels per event plus 4. When y is above listTop, the fill is
        // extended by the difference.
        int height = menuItemCount * 12 + 4;
        graphics.setColor(6710886);
        if (y < listTop) {
            height += listTop - y;
        }
        graphics.fillRect(0, y, 176, height);
    }

    private static final void drawLabelPanel(int index, int y) {
        setFont(titleFont, titleCharMap);
        drawText(strings[index], 88, y, Graphics.HCENTER | Graphics.VCENTER);
        // The default renderer is restored for later drawing.
        setFont(textFont, textCharMap);
    }

    /**
     * Layout of the third short of each cellData entry: bit 15 locks the entry, bits 4..10 hold
     * the level, and bits 0..1 hold the mode. Bit 0 also marks a value row, which is drawn with a
     * value column and a 4 px indent instead of 20.
     */
    private static final int CELL_MASK_LOCK   = 0x8000;
    private static final int CELL_MASK_LEVEL  = 0x7f0;
    private static final int CELL_SHIFT_LEVEL = 4;
    private static final int CELL_MASK_MODE   = 0x3;

    private static void drawHeader(int textIndex) {
        int y = listTop - 15;
        // While animating, the header rises by animPhase plus 10 px. Otherwise it rises 3 px.
        y -= animPhase != 0 ? animPhase + 8 + 2 : 3;
        // The header uses the titleFont font, and textFont must be restored afterwards or later text
        // draws in the wrong font.
        setFont(titleFont, titleCharMap);
        drawText(strings[textIndex], 88, y + 7, Graphics.HCENTER | Graphics.VCENTER);
        setFont(textFont, textCharMap);
    }

    private static void setLayoutMode(int mode) {
        // Index 239 is the flag short of entry 79 (79 * 3 + 2). mode is not masked, so it must be
        // 0..3 or it spills into the other flag bits.
        cellData[239] = (short) ((cellData[239] & ~CELL_MASK_MODE) | mode);
    }

    private static void setCellLevel(int index, int level) {
        int i = index * 3 + 2;
        // level is not masked before shifting, so it must be 0..127. For example, level 5 stores
        // 0x50, while 128 would reach the lock bit.
        cellData[i] = (short) ((cellData[i] & ~CELL_MASK_LEVEL) | level << CELL_SHIFT_LEVEL);
    }

    private static void setCellValue(int index, int value) {
        cellData[index * 3] = (short) value;
    }

    private static void setCellLocked(int index, boolean lock) {
        int i = index * 3 + 2;
        if (lock) {
            cellData[i] |= CELL_MASK_LOCK;
        } else {
            cellData[i] &= ~CELL_MASK_LOCK;
        }
    }

    private static void setCellIcon(int index, byte mask, int iconBase) {
        if ((flagBits & mask) == 0) {
            setCellLevel(index, iconBase);
        } else {
            // A set flag bit forces level 28 whatever iconBase is.
            setCellLevel(index, 28);
        }
    }

    private static void initVisibleRows(int y) {
        short fill;
        if (cellCodes[0] == -1) {
            // Compact form: row count and one entry id repeated for every row
            compactList = true;
            menuItemCount = cellCodes[1];
            fill = cellCodes[2];
            // cellCodes is replaced by the expanded array. A later call sees ordinary entry ids,
            // unless the fill id itself is -1.
            cellCodes = new short[menuItemCount];
            for (int i = 0; i < menuItemCount; ++i) {
                cellCodes[i] = fill;
            }
        } else {
            compactList = false;
            menuItemCount = cellCodes.length;
        }
        cellIndents = new byte[menuItemCount];
        cursorIndex = 0;
        int bar = 0;
        // Puts the cursor on the first unlocked row by pushing cursorIndex past each locked row in
        // turn. If every row is locked, cursorIndex ends equal to menuItemCount.
        while (bar < menuItemCount) {
            int base = cellCodes[bar] * 3;
            if (cursorIndex == bar) {
                if ((cellData[base + 2] & CELL_MASK_LOCK) == 0) {
                    if ((cellData[base + 2] & 1) != 0) {
                        // The starting cursor row begins already at its full indent, so it does
                        // not slide in on the first frame. All other rows start at 0.
                        cellIndents[bar] = (byte) 4;
                    } else {
                        cellIndents[bar] = (byte) 20;
                    }
                    ++bar;
                    continue;
                }
                cursorIndex += 1;
            }
            cellIndents[bar] = 0;
            ++bar;
        }
        // An error is raised only when an unlocked row exists and its mode bits are not 1. With no
        // unlocked row, confirmLabel is -1.
        if (cursorIndex < menuItemCount && (cellData[cellCodes[cursorIndex] * 3 + 2] & CELL_MASK_MODE) != 1) {
            confirmLabel = 303;
        } else {
            confirmLabel = -1;
        }
        scrollStart = 0;
        maxVisibleRows = activeIndex == 80 ? 7 : 10;
        // Visible height in rows: min(menuItemCount, maxVisibleRows). scrollEnd is set as a side
        // effect, so this line fixes the window to rows 0..rows-1.
        int rows = menuItemCount > maxVisibleRows ? (scrollEnd = scrollStart + maxVisibleRows) - scrollStart : (scrollEnd = menuItemCount) - scrollStart;
        if (y == -1) {
            // A y of -1 centres the list on the 208-pixel screen at 12 px per row, e.g. 10 rows
            // give (208 - 120) >> 1 = 44.
            listTop = ((208 - rows * 12) >> 1);
        } else {
            listTop = y;
        }
    }

    private static void drawHint() {
        if (demoMode) {
            drawText(strings[140], 164, 37, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    private static void drawList(String[] strItems) {
        String[] strings;
        if (strItems == null) {
            strings = GameCanvas.strings;
        } else {
            strings = strItems;
        }
        int y = listTop;
        int i = scrollStart;
        while (i < scrollEnd) {
            int base = cellCodes[i] * 3;
            int cursorW;
            int mark = cellIndents[i];
            if ((cellData[base + 2] & 1) != 0) {
                cursorW = 4;
            } else {
                cursorW = 20;
            }
            // Slide the label towards its indent when selected, back when not
            if ((cellData[base + 2] & CELL_MASK_LOCK) == 0) {
                if (i == cursorIndex) {
                    if (mark < cursorW) {
                        // Eases about 39% of the remaining distance per frame. From 0 towards 20
                        // the steps are 7, 12, 15, 16, 17, 18. At a gap of 2 the step rounds to 0,
                        // so the mark settles at 18, not 20.
                        mark += ((cursorW - mark) * 100) >> 8;
                    }
                } else if (mark > 0) {
                    // Rows leaving the cursor slide back 2 px per frame. Locked rows keep their
                    // mark.
                    mark -= 2;
                }
            }
            if (i == cursorIndex) {
                Image img;
                if (cupType == 4 && activeIndex != 29) {
                    img = cup4BandImage;
                } else if (cupType == 5 && activeIndex != 29) {
                    img = cup5BandImage;
                } else {
                    img = bandImage;
                }
                GameCanvas.drawInterlaced(graphics, img, 0, y + 12 - titleBarOffset, titleBarHeight);
            }
            int textIndex = 0;
            if (strItems == null) {
                // A caller-supplied array is indexed by 0 (plus the row number in the compact
                // form) rather than by the entry's text id.
                textIndex = cellData[base];
            }
            if (compactList) {
                textIndex += i;
            }
            drawText(strings[textIndex], mark + 12, y + 6, Graphics.VCENTER | Graphics.LEFT);
            if ((cellData[base + 2] & 1) != 0) {
                drawCursorTab(i, 77, 157, y + 3);
                String strValue = "";
                int level = (cellData[base + 2] >> CELL_SHIFT_LEVEL) & 0x7f;
                if (cellData[base + 1] != -1) {
                    // A base other than -1 turns the value into an offset into the shared strings.
                    // Otherwise the number itself is printed.
                    strValue = GameCanvas.strings[cellData[base + 1] + cursorState[level]];
                } else {
                    strValue = Integer.toString(cursorState[level]);
                }
                drawText(strValue, 121, y + 6, Graphics.HCENTER | Graphics.VCENTER);
            }
            // Storing the mark keeps the slide animation going across frames.
            cellIndents[i] = (byte) mark;
            y += 12;
            ++i;
        }
        maxVisibleRows = activeIndex == 80 ? 7 : 10;
        if (menuItemCount > maxVisibleRows) {
            drawScrollArrows(menuItemCount, 166, listTop - 6, y, Graphics.LEFT);
        }
    }

    private static void drawDivider(int height, int arrowY, byte hasBorder) {
        graphics.setColor(15658734);
        graphics.fillRect(0, height - 3, 176, 1);
        graphics.fillRect(0, arrowY + 2, 176, 1);
        graphics.setColor(13421772);
        graphics.fillRect(0, height - 2, 176, 2);
        graphics.fillRect(0, arrowY, 176, 2);
        // Bit 1 draws the corner image under the lower line, and bit 2 draws a region at the right
        // of the upper line.
        if ((hasBorder & 1) != 0) {
            graphics.drawImage(dividerCornerImage, 0, arrowY + 3, Graphics.BOTTOM | Graphics.LEFT);
        }
        if ((hasBorder & 2) != 0) {
            drawRegionTransformed(graphics, dividerCornerImage, 0, 0, 12, 12, Sprite.TRANS_ROT180, 164, height - 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawTeamIcon(int x, int y, int row, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, 16, 10);
        // The gauge image is a strip of 9-pixel frames. row selects the frame and the clip shows
        // only that one. The clip is reset to the full 176 x 208 screen afterwards.
        graphics.setClip(x + 1, y + 1, 15, 9);
        graphics.drawImage(teamIconStrip, x + 1, y + 1 - row * 9, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawStatBox(int index, int y, int selectedRow, boolean showStats, boolean history) {
        int boxX;
        int textX;
        int textColor;
        int textAnchor;
        // Left-hand or right-hand layout
        if ((selectedRow == -1 && index == 0) || selectedRow == 4) {
            boxX = 10;
            textX = 32;
            textColor = 13369361;
            textAnchor = Graphics.LEFT;
        } else {
            boxX = 149;
            textX = 144;
            textColor = 2285055;
            textAnchor = Graphics.RIGHT;
        }
        String label;
        int packed;
        if (showStats) {
            drawTeamIcon(boxX, y, listTeamData[cursorIndex * 5 + 1], 7829367);
            label = defaultLabels[(cursorIndex << 1) + 1];
            packed = listTeamData[cursorIndex * 5 + 3];
        } else {
            graphics.drawImage(teamIcons[index], boxX, y, Graphics.TOP | Graphics.LEFT);
            label = sideTeamNames[(index << 1) + 1];
            packed = teamData[index][3];
        }
        drawText(label, textX, y + 5, Graphics.VCENTER | textAnchor);
        if (history) {
            // Five 4-bit values packed into one int, drawn as a closed outline
            graphics.setColor(textColor);
            // Each nibble v gives a radius 3 * v + 19, from 19 to 64. The >> 6 makes radius 64
            // reach the full table offset, e.g. v = 15 gives the whole vector.
            int radarScaled = 3 * ((packed >> 16) & 0xf) + 19;
            // Starting at vertex 4 makes the first line close the outline back to vertex 0.
            int endX = 88 + ((radarScaled * GameCanvas.radarAxes[4][1]) >> 6);
            int endY = 81 + ((radarScaled * GameCanvas.radarAxes[4][2]) >> 6);
            for (int i = 0; i < 5; ++i) {
                radarScaled = 3 * ((packed >> (i << 2)) & 0xf) + 19;
                int startX = 88 + ((radarScaled * GameCanvas.radarAxes[i][1]) >> 6);
                int startY = 81 + ((radarScaled * GameCanvas.radarAxes[i][2]) >> 6);
                graphics.drawLine(endX, endY, startX, startY);
                endX = startX;
                endY = startY;
            }
        }
    }

    private static void drawStatDelta(int y, int oldVal, int newVal) {
        GameCanvas.drawText("-", 88, y + 6, Graphics.HCENTER | Graphics.VCENTER);
        GameCanvas.drawText(String.valueOf(oldVal), 81, y + 6, Graphics.VCENTER | Graphics.RIGHT);
        GameCanvas.drawText(String.valueOf(newVal), 95, y + 6, Graphics.VCENTER | Graphics.LEFT);
    }

    // Border + shadow around a panel rect
    private static void drawPanelBox(int x, int y, int w, int h) {
        graphics.setColor(4473924);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(15658734);
        graphics.drawRect(x - 2, y - 3, w + 3, h + 5);
        graphics.setColor(8952200);
        graphics.drawRect(x - 1, y - 2, w + 1, h + 3);
        graphics.fillRect(x - 1, y - 1, w + 1, 1);
        graphics.fillRect(x - 1, y + h, w + 1, 1);
    }

    private static void drawRadarGrid() {
        graphics.drawImage(radarBackground, 88, 81, Graphics.HCENTER | Graphics.VCENTER);
        for (int i = 0; i < 5; ++i) {
            GameCanvas.drawText(strings[GameCanvas.radarAxes[i][0]], 88 + GameCanvas.radarAxes[i][1] + GameCanvas.radarAxes[i][3], 81 + GameCanvas.radarAxes[i][2] + GameCanvas.radarAxes[i][4], Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private static boolean isAvailable(Car a) {
        // Available when cellIndex is 0, or when cellIndex is at least 11 and speed2 is 1.
        if (a.cellIndex != 0 && (a.cellIndex < 11 || a.speed2 != 1)) {
            return false;
        }
        return true;
    }

    private static void drawRadarChart(byte[] values, byte[] ghost, int page, boolean hybrid) {
        int ox;
        int oy;
        if (page == 1) {
            ox = 88;
            oy = 66;
            graphics.drawImage(radarBackground, 88, 66, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            ox = 145;
            oy = 93;
            graphics.drawImage(backImage, 145, 93, Graphics.HCENTER | Graphics.VCENTER);
        }
        for (int i = 0; i < 5; ++i) {
            int label = i == 2 && hybrid ? 51 : GameCanvas.radarAxes[i][0];
            // page picks the columns: page and page + 1 scale the axis vectors, and page + 2 and
            // page + 3 offset the labels. Every radarAxes row needs at least page + 4 entries.
            GameCanvas.drawText(strings[label], ox + GameCanvas.radarAxes[i][page] + GameCanvas.radarAxes[i][page + 2], oy + GameCanvas.radarAxes[i][page + 1] + GameCanvas.radarAxes[i][page + 3], Graphics.BOTTOM | Graphics.HCENTER);
        }
        byte[] outline = values;
        graphics.setColor(14483473);
        byte[] ghostOutline = ghost;
        // Draw the first outline, then the second one in the highlight colour
        while (true) {
            int radius = 3 * outline[4] + 19;
            int x = ox + ((radius * GameCanvas.radarAxes[4][page]) >> 6);
            int y = oy + ((radius * GameCanvas.radarAxes[4][page + 1]) >> 6);
            for (int i = 0; i < 5; ++i) {
                // Hybrid charts take axis 2 from the sixth byte, so values then needs 6 entries,
                // otherwise 5.
                byte raw = i == 2 && hybrid ? outline[5] : outline[i];
                radius = raw * 3 + 19;
                int nx = ox + ((radius * GameCanvas.radarAxes[i][page]) >> 6);
                int ny = oy + ((radius * GameCanvas.radarAxes[i][page + 1]) >> 6);
                graphics.drawLine(x, y, nx, ny);
                x = nx;
                y = ny;
            }
            // Ends after one pass when there is no ghost or the ghost is the same array as values.
            if (outline == ghostOutline || ghostOutline == null) break;
            outline = ghostOutline;
            graphics.setColor(highlightColor);
        }
    }

    private static void drawSlotGrid(int index, int x, int y, int mask, boolean facedown) {
        int[] stats = formationSlots[index];
        int offset = index << 4;
        GameCanvas.drawRegionTransformed(graphics, cardImage, 0, 0, 38, 25, Sprite.TRANS_NONE, x + 1, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
        GameCanvas.drawRegionTransformed(graphics, cardImage, 0, 0, 38, 25, Sprite.TRANS_MIRROR, x, y + 1, Graphics.BOTTOM | Graphics.LEFT);
        GameCanvas.drawRegionTransformed(graphics, cardImage, 0, 0, 38, 25, Sprite.TRANS_MIRROR_ROT180, x + 1, y, Graphics.TOP | Graphics.RIGHT);
        GameCanvas.drawRegionTransformed(graphics, cardImage, 0, 0, 38, 25, Sprite.TRANS_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
        int statPos = 0;
        for (int i = 0; i < 11; ++i) {
            int markerFrame;
            // Three ints per marker: x, y, and a value mapped to a frame. A facedown card mirrors
            // x.
            int px = facedown ? x - 3 - stats[statPos++] : x - 3 + stats[statPos++];
            int py = y - 3 - stats[statPos++];
            // Markers in mask use frame 4 while paintCount bit 2 is clear, giving a blink.
            if ((paintCount & 4) == 0 && (mask & (1 << i)) != 0) {
                markerFrame = 4;
            } else {
                markerFrame = directionOf(stats[statPos]);
            }
            statPos++;
            graphics.setClip(px, py, 7, 7);
            graphics.drawImage(frameImage, px - markerFrame * 7, py, Graphics.TOP | Graphics.LEFT);
            // Marker i belongs to cell index * 16 + i.
            if (squads[offset + i].finished) {
                graphics.setColor(0);
                graphics.drawLine(px, py, px + 7, py + 7);
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawLevelBar(int level, int x, int y) {
        graphics.setColor(3359795);
        graphics.fillRect(x, y, 22, 12);
        graphics.setColor(GameCanvas.positionColors[GameCanvas.directionOf(level)]);
        graphics.fillRect(x, y + 10, 22, 2);
        // level must be a single bit 1..128. Any other value shows strings[0].
        int stringId = 1 == level ? 319 : (2 == level ? 316 : (4 == level ? 321 : (8 == level ? 318 : (16 == level ? 322 : (32 == level ? 320 : (128 == level ? 323 : (64 == level ? 317 : 0)))))));
        GameCanvas.drawText(strings[stringId], x + 11, y + 6, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void handleKey() {
        if ((keyState[4] & 0x201) != 0) {
            // Scroll up — go back one row, wrap to the end if needed
            cursorIndex -= 1;
            if (cursorIndex < scrollStart) {
                if (scrollStart > 0) {
                    scrollStart -= 1;
                    scrollEnd -= 1;
                } else {
                    // Wrap-around assumes a fixed 16-row list with a 9-row window. Going up from
                    // the top shows rows 7..15 with the cursor on row 15. Going down from the
                    // bottom resets to rows 0..8.
                    scrollEnd = 16;
                    scrollStart = 7;
                    cursorIndex = scrollEnd - 1;
                }
            }
        } else if ((keyState[4] & 0x8002) != 0) {
            // Scroll down — advance one row, wrap to the start if past the last row
            cursorIndex += 1;
            if (cursorIndex >= scrollEnd) {
                if (scrollEnd < 16) {
                    scrollStart += 1;
                    scrollEnd += 1;
                } else {
                    scrollStart = 0;
                    scrollEnd = 9;
                    cursorIndex = 0;
                }
            }
        } else if ((keyState[4] & 10252) != 0) {
            // Any key in this mask switches the level column between level bars and scale bars.
            isLoaded = !isLoaded;
        }
    }

    private static void drawDetailPanel(byte mode) {
        int cursorCell = cursorIndex + squadBase;
        // With repaintFlag at 0 only the state markers are drawn, but the row loop and ty still
        // advance.
        if (repaintFlag != 0) {
            // Header: counter with label, or the player's stat box
            if ((mode & 4) != 0) {
                drawScrollBar(18, 42, false);
                drawText(new StringBuffer().append(String.valueOf(coinCount)).append(' ').append(strings[27]).toString(), 145, 25, Graphics.VCENTER | Graphics.RIGHT);
            } else {
                drawScrollBar(18, 23, false);
                drawStatBox(playerIndex, 20, 8, false, false);
            }
            drawScrollArrows(16, 110, 79, 195, Graphics.RIGHT);
            if ((mode & 2) != 0 && activeSlot != -1) {
                // In comparison mode, the active slot is the main outline and the cursor row is
                // drawn over it in the highlight colour. The hybrid axis is used if either car
                // qualifies.
                drawRadarChart(squads[squadBase + activeSlot].skills, squads[cursorCell].skills, 5, isAvailable(squads[squadBase + activeSlot]) || isAvailable(squads[cursorCell]));
            } else {
                drawRadarChart(squads[cursorCell].skills, null, 5, isAvailable(squads[cursorCell]));
            }
            // Level bar and up to three flag slots below it
            int y = 137;
            drawLevelBar(squads[cursorCell].speed2, 133, 137);
            int bit = 0;
            int slots = 0;
            // Fills exactly three slots: one level bar per set bit of ammoType (bits 0..7), then
            // empty grey boxes once the bits run out.
            while (slots < 3) {
                if (bit >= 8) {
                    y += 15;
                    graphics.setColor(15658734);
                    graphics.drawRect(132, y - 1, 23, 13);
                    graphics.setColor(7829367);
                    graphics.fillRect(133, y, 22, 12);
                    ++slots;
                } else {
                    int ammoFlag = squads[cursorCell].ammoType & (1 << bit);
                    if (ammoFlag != 0) {
                        y += 15;
                        drawLevelBar(ammoFlag, 133, y);
                        ++slots;
                    }
                    graphics.setColor(15658734);
                    graphics.drawRect(132, y - 1, 23, 13);
                }
                ++bit;
            }
        }
        int tx = (mode & 4) != 0 ? 4 : 16;
        int lx = tx + 23;
        int tcx = tx + 26;
        int ty = 86;
        for (int i = scrollStart; i < scrollEnd; ++i) {
            int realIdx = squadBase + i;
            if (repaintFlag != 0) {
                // Row colours: selection, comparison slot, then alternating shades
                int rowBase = 7829367;
                if ((i & 1) != 0) {
                    rowBase = 4473924;
                }
                int rowBg;
                if (cursorIndex != i) {
                    if ((mode & 2) != 0 && activeSlot == i) {
                        rowBg = 14483473;
                    } else if ((i & 1) != 0) {
                        rowBg = i < 11 ? 7829367 : 6719590;
                    } else {
                        rowBg = i < 11 ? 13421772 : 10083720;
                    }
                } else {
                    rowBg = highlightColor;
                    Car attacker;
                    if ((mode & 2) != 0 && (attacker = squads[cursorCell].substitutionPartner) != null) {
                        graphics.setColor(15658734);
                        graphics.fillRect(79, 47, 95, 14);
                        drawLevelBar(attacker.speed2, 80, 48);
                        graphics.setColor(cursorIndex < 11 ? 10083720 : 13421772);
                        graphics.fillRect(103, 48, 70, 12);
                        drawText(attacker.label, 138, 54, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                graphics.setColor(rowBase);
                if ((mode & 4) != 0) {
                    graphics.fillRect(102, ty, 11, 12);
                    int rel = 0;
                    for (int j = 6; j-- > 0;) {
                        // Sums all six status bytes for the counter column.
                        rel += squads[realIdx].skills[j];
                    }
                    drawText(String.valueOf(rel), 107, ty + 6, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.setClip(5, ty + 1, 9, 9);
                    graphics.drawImage(dotImage, 5 - squads[realIdx].form * 9, ty + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 176, 208);
                }
                if (isLoaded) {
                    graphics.setColor(3355443);
                    graphics.fillRect(tx, ty, 22, 12);
                    graphics.setColor(12303291);
                    graphics.fillRect(tx, ty + 2, 22, 7);
                    if (squads[realIdx].stamina < 32768) {
                        graphics.setColor(13378082);
                    } else {
                        graphics.setColor(3381555);
                    }
                    // stamina is a 16.16 fraction of the bar width, e.g. 49152 (0.75) gives (22 *
                    // 49152) >> 16 = 16 px. Values below 32768 (one half) use the first colour.
                    graphics.fillRect(tx, ty + 2, (22 * squads[realIdx].stamina) >> 16, 7);
                    graphics.setColor(15658734);
                    graphics.drawRect(tx, ty + 2, 22, 7);
                } else if (i < 11) {
                    // The first 11 rows take their level from the player's marker triples in
                    // formationSlots, using the same x, y, level layout that drawSlotGrid reads.
                    drawLevelBar(formationSlots[playerIndex][(i * 3) + 2], tx, ty);
                } else {
                    drawLevelBar(squads[realIdx].speed2, tx, ty);
                }
                if (cursorIndex != i) {
                    if ((mode & 2) != 0 && activeSlot == i) {
                        graphics.setColor(14483473);
                        graphics.fillRect(lx, ty, 74, 12);
                    } else if (rowBg == 6719590 || rowBg == 10083720) {
                        drawInterlaced(graphics, altRowImage, lx, ty, 12);
                    }
                } else {
                    Image img;
                    if (cupType == 4) {
                        img = cup4RowBandImage;
                    } else if (cupType == 5) {
                        img = cup5RowBandImage;
                    } else {
                        img = rowBandImage;
                    }
                    drawInterlaced(graphics, img, lx, ty, 12);
                }
                drawText(squads[realIdx].label, tcx, ty + 6, Graphics.VCENTER | Graphics.LEFT);
            }
            if ((mode & 1) != 0) {
                byte state = squads[realIdx].mode;
                // State to marker code, tested in priority order: bit 16 gives 2, bit 4 gives 3,
                // no low bits gives 4, bit 8 gives 21, both low bits give 29, otherwise 5. Bits
                // 1/2 of the code select the first marker and bit 4 the second. An odd code makes
                // the first marker blink, and bit 8 makes the second blink. For example, 21 blinks
                // the first marker and shows the second steadily.
                int abit = state != 0 ? ((state & 16) != 0 ? 2 : ((state & 4) != 0 ? 3 : ((state & 3) == 0 ? 4 : ((state & 8) != 0 ? 21 : ((state & 3) == 3 ? 29 : 5))))) : 0;
                // Blinking markers are drawn only on frames where paintCount has bit 1 or 2 set.
                if ((abit & 6) != 0 && ((abit & 1) == 0 || (paintCount & 6) != 0)) {
                    if ((abit & 2) != 0) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(16768256);
                    }
                    // Centres a marker of lineHeight pixels in the 12-pixel row, e.g. lineHeight 8
                    // gives an offset of 2. The subtraction binds before the shift.
                    graphics.fillRect(105, ty + (12 - lineHeight >> 1), 6, lineHeight);
                    graphics.setColor(0);
                    graphics.drawRect(105, ty + (12 - lineHeight >> 1), 5, lineHeight - 1);
                }
                if ((abit & 16) != 0 && ((abit & 8) == 0 || (paintCount & 6) != 0)) {
                    graphics.setColor(16768256);
                    graphics.fillRect(103, ty + (12 - lineHeight >> 1) + 2, 6, lineHeight);
                    graphics.setColor(0);
                    graphics.drawRect(103, ty + (12 - lineHeight >> 1) + 2, 5, lineHeight - 1);
                }
            }
            ty += 12;
        }
    }

    private static void drawSummary() {
        drawScrollBar(34, 23, true);
        drawStatBox(0, 36, -1, false, false);
        drawStatBox(1, 36, -1, false, false);
        drawText("-", 88, 41, Graphics.HCENTER | Graphics.VCENTER);
        // Scores use the titleFont font. The default renderer is restored at once.
        setFont(titleFont, titleCharMap);
        drawText(String.valueOf(GameState.scores[0]), 83, 41, Graphics.VCENTER | Graphics.RIGHT);
        drawText(String.valueOf(GameState.scores[1]), 93, 41, Graphics.VCENTER | Graphics.LEFT);
        setFont(textFont, textCharMap);
    }

    private static void drawCenteredText(String text, int y) {
        // '|' is passed as the break character. Text drops by half of animPhase while animating.
        drawWrappedText(text, '|', 88, y + (animPhase >> 1), Graphics.HCENTER | Graphics.VCENTER, -1);
    }

    private static int drawLabelRow(int y, int count, int color, String buttons, String action) {
        GameCanvas.drawText(new StringBuffer().append(count).append(" .").toString(), 19, y + 6, Graphics.VCENTER | Graphics.RIGHT);
        // The count colour argument selects the gauge frame. The outline is always black.
        GameCanvas.drawTeamIcon(24, y + 1, color, 0);
        GameCanvas.drawText(buttons, 49, y + 6, Graphics.VCENTER | Graphics.LEFT);
        GameCanvas.drawText(action, 153, y + 6, Graphics.HCENTER | Graphics.VCENTER);
        // Returns the y of the next row, 13 px below, and leaves the graphics colour set for the
        // caller.
        y += 13;
        graphics.setColor(2236962);
        return y;
    }

    private static final void loadSavedGame() {
        screenText = null;

        // Nothing is loaded while softKey is nonzero, but screenText is cleared in every case.
        if (softKey != 0) {
            return;
        }

        if (screenMode == 32) {
            if (cellCodes[cursorIndex] == 28) {
                return;
            } else {
                String recordName = "fkcp";
                byte[] record = loadRecordData(recordName);
                // In record "fkcp", byte 4 is the team list, bytes 5 and 6 a big-endian player
                // offset, byte 7 the saved choice and byte 8 goes to cursorState[2].
                teamLists[playerIndex] = (record[4] & 0xFF);
                int playerOffset = ((record[5] & 0xFF) << 8) + (record[6] & 0xFF);
                int savedChoice = (record[7] & 0xFF);
                openResource("/m");
                loadData(1290, 911);

                // The +1 skips the table's count byte, so this reads the first 16-bit entry of
                // table 7.
                int entryOffset = teamListOffsets[7] + 1;
                int opponentOffset = ((resourceBytes[entryOffset] & 0xFF) << 8) | (resourceBytes[entryOffset + 1] & 0xFF);
                // The opponent offset is read from the "/m" data before "/o" is loaded. Both slots
                // are parsed afterwards because their offsets index the "/o" data.
                releaseData();
                openResource("/o");
                loadData(0, 23180);
                closeResource();

                readTeam(playerIndex, playerOffset);
                readTeam(opponentIndex, opponentOffset);
                releaseData();
                initPaths();
                buildTeamIcon(playerIndex); buildTeamIcon(opponentIndex);

                if (savedChoice >= 11) {
                    // x ^ -1 is ~x, so this matches savedChoice 11 exactly. 11 maps to slot 0 and
                    // anything higher to slot 10, and the choice is swapped into that slot.
                    if ((savedChoice ^ 0xFFFFFFFF) == -12) {
                        activeSlot = 0;
                    } else {
                        activeSlot = 10;
                    }
                    // The squads, so that the substitute who shot comes on again; the loader
                    // keeps them
                    loadPlayers(true, true);
                    swapPlayers(activeSlot, savedChoice);
                    GameState.takerIndex = activeSlot;
                } else {
                    GameState.takerIndex = savedChoice;
                }
                GameState.shotIndex = savedShotIndex;
                GameState.attempts = savedAttempts;
                GameState.totalScore = savedTotalScore;
                cursorState[2] = (record[8] & 0xFF);
            }
        } else if (screenMode == 4096) {
            if (cellCodes[cursorIndex] == 28) {
                deleteSaveData();
                initStateStack();
            } else {
                byte[] record = loadRecordData("et");
                currentLevel = record[0];
                headerValue = ((short) (((record[1] & 0xFF) << 8) + (record[2] & 0xFF)));
                teamData[playerIndex][3] = ((record[3] & 0xFF) << 16) | ((record[4] & 0xFF) << 8) | (record[5] & 0xFF);
                fixedPositions = new int[16];
                fixedNames = new String[16];
                int offset = 6;
                // The 16 positions take 3 bytes each from offset 6, so the names start at 6 + 48 =
                // 54.
                int nameIndex = 54;
                // 16 packed 24-bit positions, followed by 16 length-prefixed names
                for (int i = 0; i < 16; i++) {
                    fixedPositions[i] = ((record[offset++] & 0xFF) << 16) | ((record[offset++] & 0xFF) << 8) | (record[offset++] & 0xFF);
                    byte len = record[nameIndex++];
                    // A zero length leaves that name null.
                    if (len > 0) {
                        fixedNames[i] = new String(record, nameIndex, len);
                    }
                    nameIndex += len;
                }
            }
        } else if (cellCodes[cursorIndex] == 28) {
            deleteCompetitionSave(false);
            initStateStack();
        } else {
            loadCompetitionSave();
            // The competition goes on from its table, its groups or its bracket, as after the draw;
            // a season of mode 1024 saved at its end goes on to the next (55).
            if (currentLevel == roundCount) {
                nextScreen = 55;
            } else if ((screenMode & 0x500) != 0) {
                nextScreen = 37;
            } else if ((competitionFlags & 1) != 0) {
                nextScreen = 38;
            } else {
                nextScreen = 36;
            }
        }
    }

    private static final void drawCompetitionVariants() {
        handleKeyInput();
        updateCursor(true);

        // Bit 0 alone does not trigger a redraw here; any higher bit does.
        if ((repaintFlag & 0xFFFFFFFE) != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(titleLabel, titleY);

            if (screenMode == 2048) {
                // cursorDrawX animates the panel. It grows by 12 while the cursor stays on the
                // anchor's code, stopping once it reaches 69 or more. When the code differs it
                // shrinks by 25 (72, 47, 22, -3), and at zero or below the anchor moves to the
                // cursor.
                if (cellCodes[cursorIndex] == cellCodes[anchorIndex]) {
                    if (cursorDrawX < 0x45) {
                        cursorDrawX = cursorDrawX + 12;
                    }
                } else if (((cursorDrawX > 0)) && (((cursorDrawX ^ 0xFFFFFFFF) != -1))) {
                    cursorDrawX = cursorDrawX - 25;
                } else {
                    anchorIndex = cursorIndex;
                }

                if ((cursorDrawX >= 0x45)) {
                    // Frames are stacked 70 pixels apart in competitionPictures, each 69 wide.
                    drawRegionTransformed(graphics, competitionPictures, 0, anchorIndex * 70, 69, 70, Sprite.TRANS_NONE, 88, 12 * 15, Graphics.BOTTOM | Graphics.HCENTER);
                } else if (((cursorDrawX > 0)) && (((cursorDrawX ^ 0xFFFFFFFF) != -1))) {
                    // This centres the squeezed image on y 88. For example, cursorDrawX 24 gives
                    // top 76 and source columns 0, 2, 5 and so on up to 66.
                    int top = ((16 * 11) - cursorDrawX) >> 1;

                    // draw the image one column at a time to squeeze it vertically
                    for (int column = cursorDrawX; column-- > 0;) {
                        drawRegionTransformed(graphics, competitionPictures, column * 69 / cursorDrawX, anchorIndex * 70, 1, 70, Sprite.TRANS_NONE, top + column, 12 * 15, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }
        }

        drawList((String[]) null);
        drawSoftKeys();
    }

    private static final void drawSubVariants() {
        handleKeyInput();
        updateCursor(true);

        // Unlike the other panels, any set bit triggers a redraw, bit 0 included.
        if ((repaintFlag) != 0) {
            drawBackground(0, 6715272);

            if (screenMode == 512) {
                drawLabelPanel(0x154, titleY);
            } else {
                drawLabelPanel(0x156, titleY);
            }
        }

        drawList((String[]) null);
        drawSoftKeys();
    }

    private static final void enterCompetitionDraw() {
        confirmLabel = 349;
        backLabel = 3;
        loadCompetitionCup(false);
        setMessageType((titleLabel), 2);
        initCompetitionTables((byte) 0xFFFFFFFF);
        // The player's slot is random in [0, teamCount). Its row copies fields 0, 1 and 3 of the
        // player's teamData.
        int tableIndex = FixedMath.random(teamCount);
        playerTeam = tableIndex;
        tableIndex = playerTeam * 3;
        teamEntries[tableIndex] = teamData[playerIndex][0];
        teamEntries[tableIndex + 1] = teamData[playerIndex][1];
        teamEntries[tableIndex + 2] = teamData[playerIndex][3];
        defaultLabels = new String[tableTeams];
        defaultLabels[playerTeam] = sideTeamNames[(playerIndex << 1) + 1];
        // This equals teamData[playerIndex][0]; entries equal to it are never chosen for other
        // slots.
        int playerEntry = teamEntries[playerTeam * 3];
        openResource("/m");
        loadData(1290, 911);
        closeResource();
        int table;

        // x ^ -1 == 0 holds only for x == -1, so a table of -1 falls back to table 6.
        if (((table = competitionTeamList()) ^ 0xFFFFFFFF) == 0) {
            table = 6;
        }

        int readPos = teamListOffsets[table] + 1;
        int candidateCount;
        int[] candidates;

        if ((cursorState[16] == 0)) {
            // Each table is a count byte at teamListOffsets[table] followed by that many big-endian
            // 16-bit entries.
            candidates = new int[candidateCount = resourceBytes[teamListOffsets[table]] & 0xFF];

            for (int i = 0; i < candidateCount; i++) {
                candidates[i] = ((resourceBytes[readPos++] & 0xFF) << 8) | (resourceBytes[readPos++] & 0xFF);
            }

            if ((screenMode == 0x400)) {
                for (int slot = teamCount; slot-- > 0;) {
                    int pick;
                    int entry;

                    // Used candidates are marked -1. The table must hold at least teamCount
                    // entries other than the player's, or this loop never ends.
                    do {
                        pick = FixedMath.random(candidateCount);
                    } while (((entry = candidates[pick]) == -1) || (entry == playerEntry));

                    pendingSlots[slot] = entry;
                    candidates[pick] = 0xFFFFFFFF;
                }
            }
        } else {
            int storedCount = resourceBytes[teamListOffsets[table]] & 0xFF;
            int needed;

            if ((screenMode == 0x400)) {
                needed = teamCount << 1;
            } else {
                needed = tableTeams;
            }

            candidates = new int[candidateCount = tableTeams - 1];

            // (table ^ -1) != -7 means table != 6. When the table holds more than needed,
            // readPos jumps past all storedCount entries, 2 bytes each, to the data stored after
            // them.
            if (((storedCount > needed) && ((table ^ 0xFFFFFFFF) != -7))) {
                readPos += storedCount << 1;
            }

            // Reads needed - 1 entries, skipping the player's. In mode 0x400 the first teamCount
            // fill pendingSlots and the rest become candidates.
            for (int i = 0; i < (needed - 1); i++) {
                int entry;
                // skip the player's own entry
                while ((entry = ((resourceBytes[readPos++] & 0xFF) << 8) | (resourceBytes[readPos++] & 0xFF)) == playerEntry) {}

                if ((screenMode != 0x400)) {
                    candidates[i] = entry;
                } else if ((i < teamCount)) {
                    pendingSlots[i] = entry;
                } else {
                    candidates[i - teamCount] = entry;
                }
            }
        }

        // The candidate list is complete before "/o" is loaded, because the rows below read the
        // "/o" data.
        openResource("/o");
        loadData(0, 23180);
        closeResource();

        // Every slot but the player's gets a distinct candidate, so candidates must hold at least
        // tableTeams - 1 usable entries.
        for (int slot = tableTeams; slot-- > 0;) {
            if ((slot != playerTeam)) {
                int entry;
                int pick;

                do {
                    pick = FixedMath.random(candidateCount);
                } while (((entry = candidates[pick]) == -1) || (entry == playerEntry));

                int base = slot * 3;
                teamEntries[base] = entry;
                // Each row holds the entry offset, the byte at that offset and a big-endian 24-bit
                // value at entry + 0x71.
                teamEntries[base + 1] = resourceBytes[entry] & 0xFF;
                teamEntries[base + 2] = ((resourceBytes[entry + 0x71] & 0xFF) << 16) | ((resourceBytes[entry + 0x71 + 1] & 0xFF) << 8) | (resourceBytes[entry + 0x71 + 2] & 0xFF);
                defaultLabels[slot] = readTeamName(entry);
                candidates[pick] = 0xFFFFFFFF;
            }
        }

        releaseData();
    }

    private static final void drawCompetitionDraw() {
        // Once countdown runs out, the screen moves on as if softKey were 0.
        if (countdown > 0) {
            handleKeyInput();
        } else {
            softKey = 0;
        }

        if (((softKey ^ 0xFFFFFFFF) == -2)) {
            clearCompetitionTables();
            setNextState(-1);
        } else if ((softKey == 0)) {
            if ((((screenMode & 0x400) != 0)
                || ((screenMode & 0x100) != 0))) {
                setNextState(37);
            } else if (((competitionFlags & 1) != 0)) {
                setNextState(38);
            } else {
                setNextState(36);
            }
        }

        if ((repaintFlag != 0)) {
            drawBackground(0, 6715272);
        }

        drawStripedPanel(0, 104, Graphics.VCENTER | Graphics.LEFT);
        graphics.drawImage(cupImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        // The message is drawn with titleFont and titleCharMap, and textFont with textCharMap is
        // restored before drawSoftKeys.
        setFont(titleFont, titleCharMap);
        tickMessage(104, false);
        setFont(textFont, textCharMap);
        drawSoftKeys();
    }

    private static final void drawKnockoutBracket() {
        handleKeyInput();

        if (((softKey ^ 0xFFFFFFFF) == -2)) {
            setNextState(-1);
        } else if ((softKey == 0)) {
            if (((scorerList == null)) || (competitionOver)) {
                setNextState(39);
            } else {
                setNextState(31);
            }
        }

        if ((repaintFlag != 0)) {
            drawBackground(0, 6715272);
            drawLabelPanel(0x5d, boxY);
            // For example, depth 3 gives a 142 by 157 box (17 + 80 + 40 + 20), centred on (88,
            // 104).
            int boxWidth = depth * 14 + 100;
            int boxHeight = 17;

            for (int level = 0; level < depth; level++) {
                boxHeight += 80 >> level;
            }

            int boxLeft = 88 - (boxWidth >> 1);
            int boxTop = 104 - (boxHeight >> 1);
            drawPanelBox(boxLeft, boxTop, boxWidth, boxHeight);
            graphics.setColor(2236962);
            graphics.fillRect(boxLeft, boxTop, boxWidth, boxHeight);
            graphics.setColor(6710886);
            // This joins the two brackets drawn from x 59 and x 117.
            graphics.fillRect(0x3b, 104, 58, 1);
            drawBracket(0x3b, 104, 0, 0, depth, false);
            drawBracket(0x75, 104, 0, 0, depth, true);
            // bracketCupImage holds 44-pixel-tall frames stacked vertically; the clip shows the one chosen
            // from cupType.
            graphics.setClip(0x44, 82, 39, 44);

            int frame;

            switch ((cupType)) {
            case 2:
                frame = 2;
                break;
            case 3:
                frame = 3;
                break;
            case 4:
                frame = 0;
                break;
            case 5:
                frame = 1;
                break;
            default:
                frame = 4;
            }

            graphics.drawImage(bracketCupImage, 88, 82 - frame * 44, Graphics.TOP | Graphics.HCENTER);
            // The clip is reset to the full 176 by 208 area before the HUD is drawn.
            graphics.setClip(0, 0, 176, 208);
        }

        drawSoftKeys();
    }

    private static final void centerScrollPosition() {
        // cursorDrawX serves here as the number of visible rows.
        cursorDrawX = 5;
        int selected = 0;

        // If playerTeam is not found, the window starts at the top.
        for (int i = 0; i < teamCount; i++) {
            if (teamOrder[i] == playerTeam) {
                selected = i;
                break;
            }
        }

        scrollStart = 0;
        // An odd row count keeps the selection in the middle. With 16 cells, selected 7 gives rows
        // 5 to 9 and selected 13 pins the window at 11 to 15. teamCount must be at least
        // cursorDrawX or scrollStart goes negative.
        int half = cursorDrawX >> 1;

        if (((cursorDrawX & 1) == 0)) {
            half--;
        }

        if ((selected >= half)) {
            if ((selected < teamCount - 1 - half)) {
                scrollStart = selected - half;
            } else {
                scrollStart = teamCount - cursorDrawX;
            }
        }

        scrollEnd = scrollStart + cursorDrawX;
        backLabel = 3;

        if ((currentLevel == roundCount) && ((matchResults == null))) {
            confirmLabel = 0xFFFFFFFF;
        } else {
            confirmLabel = 303;
        }

        ensureTeamNames();
    }

    private static final void drawLeagueTable() {
        handleKeyInput();

        if (((softKey ^ 0xFFFFFFFF) == -2)) {
            setNextState(-1);
        } else if ((softKey == 0)) {
            // scorerList[0] >>> 23 is the 9-bit score. No queue, a zero score or currentLevel at
            // or past roundCount all lead to state 39.
            if (((scorerList == null)) || (((((scorerList[0] & 0xFFFFFFFF) >>> 23) ^ 0xFFFFFFFF) == -1)) || (currentLevel >= roundCount)) {
                setNextState(39);
            } else {
                setNextState(31);
            }
        } else if (((keyState[4] & 0x201) != 0) && ((scrollStart > 0))) {
            scrollEnd = --scrollStart + cursorDrawX;
        } else if (((keyState[4] & 0x8002) != 0) && ((scrollEnd < teamCount))) {
            scrollEnd = ++scrollStart + cursorDrawX;
        }

        if (((repaintFlag & 0xFFFFFFFE) != 0)) {
            drawBackground(0, 6715272);
            drawLabelPanel(0x105, titleY);
            int tableTop;
            int arrowTop;
            int arrowBottom;

            // Mode 0x400 adds a title strip, so the table and the arrows move down 13 pixels.
            if ((screenMode == 0x400)) {
                String title = new StringBuffer().append(strings[109]).append(' ').toString();

                if (hasLoaded) {
                    title = new StringBuffer().append(title).append(String.valueOf(1)).toString();
                } else {
                    title = new StringBuffer().append(title).append(String.valueOf(2)).toString();
                }

                drawInterlaced(graphics, bandImage, 0, 41, titleBarHeight);
                drawText(title, 88, 41 - titleBarHeight, Graphics.HCENTER | Graphics.VCENTER);
                tableTop = 48;
                arrowTop = 42;
                arrowBottom = 184;
            } else {
                tableTop = 35;
                arrowTop = 29;
                arrowBottom = 171;
            }

            drawScoreTable(cursorDrawX, tableTop);
            drawScrollArrows(teamCount, 168, arrowTop, arrowBottom, Graphics.HCENTER);
        }

        drawSoftKeys();
    }

    private static final void drawGroupTables() {
        // Cells are grouped by four, and scrollStart is the first cell of the shown group.
        int groupCount = teamCount >> 2;
        handleKeyInput();

        if (((softKey ^ 0xFFFFFFFF) == -2)) {
            setNextState(-1);
        } else if ((softKey == 0)) {
            if (currentLevel != groupRounds) {
                if (scorerList != null && !competitionOver) {
                    setNextState(31);
                } else {
                    setNextState(39);
                }
            } else {
                if (!competitionOver) {
                    int entryCount;

                    if (((competitionFlags & 2) != 0)) {
                        entryCount = (teamCount >> 1) + stageSize;
                        int groups = teamCount >> 2;
                        int halfCount;
                        // halfCount equals groups + stageSize / 2 only when teamCount is a multiple
                        // of 4 and stageSize is even. For example, 32 cells and no extra give 8
                        // groups, 16 entries and 8 picks per list.
                        int[] firstPicks = new int[halfCount = entryCount >> 1];
                        int[] secondPicks = new int[halfCount];

                        for (int group = 0; group < groups; group++) {
                            // Cells 0 and 1 of each group of four are carried on, into separate
                            // lists.
                            firstPicks[group] = teamOrder[group << 2];
                            secondPicks[group] = teamOrder[(group << 2) + 1];
                        }

                        for (int extraIndex = 0; extraIndex < stageSize >> 1; extraIndex++) {
                            // Extra entries are numbered from teamCount upward and split
                            // alternately between the two lists.
                            firstPicks[groups + extraIndex] = teamCount + (extraIndex << 1);
                            secondPicks[groups + extraIndex] = teamCount + (extraIndex << 1) + 1;
                        }

                        int pairTotal = entryCount >> 1;
                        String[] names = new String[entryCount];
                        int[] entries = new int[entryCount * 3];
                        teamOrder = new byte[entryCount];
                        int ownCell = playerTeam;
                        FixedMath.setSeed((long) playerTeam);

                        // Only pairTotal - 2 pairs are drawn at random. If the last two were drawn
                        // the same way, a first and a second of equal index could be the only
                        // picks left, and the retry loop below would never end.
                        for (int pair = 0; pair < pairTotal - 2; pair++) {
                            int slot = pair << 1;
                            int firstIndex;
                            int first;

                            do {
                                firstIndex = FixedMath.random(halfCount);
                            } while ((first = firstPicks[firstIndex]) == -1);

                            firstPicks[firstIndex] = 0xFFFFFFFF;
                            int secondIndex;
                            int second;

                            do {
                                secondIndex = FixedMath.random(halfCount);
                            } while (((second = secondPicks[secondIndex]) == -1) || (firstIndex == secondIndex));

                            secondPicks[secondIndex] = 0xFFFFFFFF;
                            teamOrder[slot] = (byte) slot;
                            copyTableEntry(first, slot, names, entries, ownCell);
                            teamOrder[slot + 1] = (byte) (slot + 1);
                            copyTableEntry(second, slot + 1, names, entries, ownCell);
                        }

                        // the last two pairs are made from whatever picks remain
                        int[] lastFirsts = new int[]{-1, -1};
                        int firstCount = 0;
                        int[] lastSeconds = new int[]{-1, -1};
                        int secondCount = 0;

                        for (int i = 0; i < pairTotal; i++) {
                            if (firstPicks[i] != -1) {
                                lastFirsts[firstCount] = firstPicks[i];
                                firstPicks[i] = 0xFFFFFFFF;

                                if (secondPicks[i] != -1) {
                                    // When the first and the second at one index both remain, the
                                    // second goes into the other pair's slot, so the two are not
                                    // paired with each other.
                                    if (lastSeconds[1 - firstCount] == -1) {
                                        secondCount = firstCount;
                                    } else {
                                        lastSeconds[firstCount] = lastSeconds[1 - firstCount];
                                    }

                                    lastSeconds[1 - firstCount] = secondPicks[i];
                                    secondPicks[i] = 0xFFFFFFFF;
                                }

                                firstCount++;
                            } else if (secondPicks[i] != -1) {
                                lastSeconds[secondCount++] = secondPicks[i];
                                secondPicks[i] = 0xFFFFFFFF;
                            }
                        }

                        int lastIndex = 0;

                        for (int pair = pairTotal - 2; pair < pairTotal; pair++) {
                            int slot = pair << 1;
                            teamOrder[slot] = (byte) slot;
                            copyTableEntry(lastFirsts[lastIndex], slot, names, entries, ownCell);
                            teamOrder[slot + 1] = (byte) (slot + 1);
                            copyTableEntry(lastSeconds[lastIndex++], slot + 1, names, entries, ownCell);
                        }

                        setTableEntries(entryCount, names, entries);
                        bracket = null;
                        // Clears bits 1 and 8 and sets bits 16 and 32; bit 16 then selects state
                        // 30 below.
                        competitionFlags = (byte) (competitionFlags & 0xFFFFFFF6 | 16 | 32);
                    } else {
                        cursorState[12] = 1;
                        int[] order = new int[entryCount = (teamCount >> 1) + stageSize];
                        int target = 0;

                        // Each block of 8 cells sends cells 0 and 5 to the first half and cells 1
                        // and 4 to the second half. With 16 cells the order is c0, c5, c8, c13,
                        // c1, c4, c9, c12, so teamCount must be a multiple of 8.
                        for (int source = 0; source < teamCount; source += 8) {
                            order[target] = teamOrder[source];
                            order[target + 1] = teamOrder[source + 5];
                            order[target + (entryCount >> 1)] = teamOrder[source + 1];
                            order[target + (entryCount >> 1) + 1] = teamOrder[source + 4];
                            target += 2;
                        }

                        String[] names = new String[entryCount];
                        int[] entries = new int[entryCount * 3];
                        int ownCell = playerTeam;

                        for (int i = 0; i < entryCount; i++) {
                            copyTableEntry(order[i], i, names, entries, ownCell);
                        }

                        setTableEntries(entryCount, names, entries);
                        teamOrder = null;
                        // Clears bits 1 and 8 only, so bit 16 keeps its value for the test below.
                        competitionFlags &= 0xFFFFFFF6;
                    }

                    if (((competitionFlags & 16) != 0)) {
                        setNextState(30);
                    } else {
                        setNextState(36);
                    }

                    compactScorers(true);
                    initStateStack();
                    return;
                }

                setNextState(39);
            }
        } else if (((keyState[4] & 0x804) != 0)) {
            if (((scrollStart -= 4) < 0)) {
                // Shift binds looser than minus, so this is (groupCount - 1) * 4, the first cell
                // of the last group; with 32 cells it is 28.
                scrollStart = groupCount - 1 << 2;
            }
        } else if (((keyState[4] & 0x2008) != 0)
            && (((scrollStart += 4) > (groupCount - 1 << 2)))) {
            scrollStart = 0;
        }

        // This is the same as (repaintFlag & ~1) != 0.
        if ((((repaintFlag & 0xFFFFFFFE) ^ 0xFFFFFFFF) != -1)) {
            drawBackground(0, 6715272);
            drawLabelPanel(0x5d, titleY);

            Image titleImage;

            if (cupType == 4) {
                titleImage = cup4BandImage;
            } else if (cupType == 5) {
                titleImage = cup5BandImage;
            } else {
                titleImage = bandImage;
            }

            drawInterlaced(graphics, titleImage, 0, 51, titleBarHeight);
            int tabOffset = 0;
            // For example, scrollStart 8 shows group 'C'.
            int groupLetter = 65 + (scrollStart >> 2);
            drawText(new StringBuffer().append(strings[169]).append(' ').append((char) groupLetter).toString(), 88, 51 - titleBarHeight, Graphics.HCENTER | Graphics.VCENTER);
            drawCursorTab(0, 50, 118, 48 - titleBarHeight);
            drawScoreTable(4, 58);
        }

        drawSoftKeys();
    }

    private static final void drawTimedMessage() {
        if ((repaintFlag != 0)) {
            drawBackground(0, 6715272);
            drawStripedPanel(0, 104, Graphics.VCENTER | Graphics.LEFT);
            drawText(strings[110], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Counts down one tick per call; at zero the state changes and the state stack is reset.
        if ((delayTicks != 0)) {
            --delayTicks;
        } else {
            if (((competitionFlags & 16) != 0)) {
                setNextState(31);
            } else {
                setNextState(36);
            }

            initStateStack();
        }
    }

    private static final void drawCompetitionMenu() {
        handleKeyInput();
        updateCursor(true);

        if ((((repaintFlag & 0xFFFFFFFE) ^ 0xFFFFFFFF) != -1)) {
            drawBackground(0, 6715272);
            drawLabelPanel(titleLabel, titleY);
        }

        drawList((String[]) null);
        drawSoftKeys();
    }

    private static final void drawTopScorers() {
        handleKeyInput();

        // The screen is still drawn this frame after state -1 is requested.
        if (((softKey ^ 0xFFFFFFFF) == -2)) {
            setNextState(-1);
        }

        if ((repaintFlag != 0)) {
            drawBackground(0, 6715272);
            drawLabelPanel(0x153, titleY);
            int rowY = 50;
            int rowCount;

            // scorerList must be non-null here, and at most five rows are shown.
            if ((scorerList.length > 5)) {
                rowCount = 5;
            } else {
                rowCount = scorerList.length;
            }

            int entry;

            // entries with a zero score in the top 9 bits end the list
            for (int row = 0; row < rowCount && ((entry = scorerList[row]) & ~0x7FFFFF) >>> 23 != 0; row++) {
                // Bits 4 to 19 give an item offset, and bits 0 to 3 pick one of 16 two-byte name
                // refs at itemOffset + 0x74. For example, offset 0x120 with index 3 reads the ref
                // at 0x19A.
                int itemOffset = (entry & 0xFFFF0) >> 4;
                int nameRef = itemOffset + 0x74 + ((entry & 15) << 1);
                int textOffset = (((resourceBytes[nameRef] & 0xFF) << 8) | (resourceBytes[nameRef + 1] & 0xFF)) + 5;

                // A row that fails to decode is dropped, and rowY is not advanced.
                try {
                    // readUTF expects a 2-byte length prefix, so the stream covers that prefix
                    // plus the text.
                    int textLength = (((decodedBytes[textOffset] & 0xFF) << 8) | (decodedBytes[textOffset + 1] & 0xFF)) + 2;
                    String name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(decodedBytes, textOffset, textLength)));
                    rowY = drawLabelRow(rowY, row + 1, resourceBytes[itemOffset] & 0xFF, name, Integer.toString((entry & ~0x7FFFFF) >>> 23));
                } catch (Throwable e) {
                }
            }
        }

        drawSoftKeys();
    }

/**
 * Every field is static, so all screens share one set of state. Several fields are reused with
 * different meanings per screen: cursorDrawX is a list bottom, a label id or a line count, and
 * animPhase is a row height.
 */
	private static final void enterFixtures() {
		int step;
		int groupSize;

		if (currentLevel == roundCount || competitionOver) {
			confirmLabel = -1;
		} else {
			confirmLabel = 0x12f;
		}

		if (lastTime != 0) {
			if (fixtures == null) {
				if ((screenMode & (0x0800 | 0x0200)) != 0) {
					groupSize = -1;

					if ((competitionFlags & 17) != 0) {
						// In this branch every entry is paired, so there are half as many pairs as
						// entries and groupSize stays -1.
						fixtureCount = teamCount >> 1;
					} else {
						// Each level closer to roundCount halves the group size. For example,
						// teamCount 16 with two levels left gives groups of 4 and 16 / 8 = 2
						// pairs.
						groupSize = (teamCount >> (roundCount - currentLevel));
						fixtureCount = (byte) (teamCount / (groupSize << 1));
					}
					step = groupSize;

					if ((competitionFlags & 1) != 0) {
						int groups = (teamCount >> 2);
						// fixtures holds two bytes per pair, so fixtureCount << 1 equals teamCount
						// here. The loop fills teamCount >> 2 groups of four, each group being the
						// wave shifted by its base index. For example, with wave {0,3,1,2}, group
						// 1 becomes {4,7,5,6}.
						byte pairs[] = new byte[(fixtureCount << 1)];
						fixtures = pairs;
						int group = 0, base, slot;
						byte wave[] = null;
						if ((competitionFlags & 2) != 0) {
							base = (currentLevel << 2);
							wave = new byte[] { formationPattern[base], formationPattern[base + 1], formationPattern[base + 2], formationPattern[base + 3] };
						} else {
							wave = buildRoundRobinOrder(2);
						}
						while (groups != group) {
							base = (group << 2);

							for (slot = 0; 4 != slot; ++slot) {
								pairs[base + slot] = (byte) (wave[slot] + base);
							}
							++group;
						}
					} else if ((competitionFlags & 16) != 0) {
						fixtures = new byte[(fixtureCount << 1)];
						for (int i = 0; i < fixtureCount; ++i) {
							int j = (i << 1);
							if ((competitionFlags & 8) != 0) {
								fixtures[j] = teamOrder[j + 1];
								fixtures[j + 1] = teamOrder[j];
							} else {
								fixtures[j] = teamOrder[j];
								fixtures[j + 1] = teamOrder[j + 1];
							}
						}
					} else {
						int groupStart = 0;
						int member, filled, entry;
						filled = 0;
						fixtures = new byte[(fixtureCount << 1)];
						// Each group of step entries contributes its first entry that reaches the threshold
						while (fixtures.length != filled) {
							member = 0;
							while (member != step) {
								if ((competitionFlags & 32) != 0) {
									entry = teamOrder[groupStart + member];
								} else {
									entry = (groupStart + member);
								}
								if (teamTallies[(entry * 3)] >= (currentLevel - groupRounds)) {
									// When flag 8 is set, every second entry is written before its
									// partner, which reverses the order inside each pair.
									if ((competitionFlags & 8) != 0 && (filled & 1) != 0) {
										fixtures[filled] = fixtures[filled - 1];
										fixtures[filled - 1] = (byte) entry;
									} else {
										fixtures[filled] = (byte) entry;
									}
									++filled;
									break;
								}
								++member;
							}
							groupStart += step;
						}
					}
				} else {
					if (screenMode == 0x0100) {
						if (cupType >= 6) {
							fixtureCount = 10;
						} else {
							fixtureCount = 8;
						}
					} else {
						fixtureCount = 8;
					}
					fixtures = buildRoundRobinOrder(fixtureCount);
				}
				// playerMatchIndex becomes the first pair containing playerTeam. If no pair contains
				// it, the previous value is kept.
				for (int i = 0; i < fixtureCount; ++i) {
					if (fixtures[(i << 1)] == playerTeam || fixtures[(i << 1) + 1] == playerTeam) {
						playerMatchIndex = i;
						break;
					}
				}
			}

			// backLabel is set to 3 even when an existing buffer was kept rather than rebuilt.
			backLabel = 3;
		} else {
			backLabel = -1;
		}

		int rowCount;
		int rowPitch, visibleRows;

		// visibleRows is how many rows fit and rowPitch is the row height in pixels. A plain row is 19 px and
		// each extra detail line drawn in drawFixtures adds 14, so 33 means one extra line and
		// 47 means two.
		if (matchResults != null && matchResults[0] != -1) {
			if ((competitionFlags & 2) != 0) {
				visibleRows = 3;
				rowPitch = 47;
			} else {
				visibleRows = 4;
				rowPitch = 33;
			}
		} else if (matchResults == null && (competitionFlags & 14) == 14) {
			visibleRows = 4;
			rowPitch = 33;
		} else {
			visibleRows = 7;
			rowPitch = 19;
		}

		scrollStart = 0;
		if (fixtureCount > visibleRows) {
			rowCount = visibleRows;

			// The window keeps playerMatchIndex near its middle and is pinned at either end. For
			// example, visibleRows 4 and 10 pairs give margin = 1: playerMatchIndex 5 shows rows 4..7, and
			// playerMatchIndex 9 shows rows 6..9.
			int margin = (visibleRows >> 1);
			if ((visibleRows & 1) == 0) {
				margin--;
			}
			if (playerMatchIndex >= margin) {
				if (playerMatchIndex < (fixtureCount - 1 - margin)) {
					scrollStart = (playerMatchIndex - margin);
				} else {
					scrollStart = (fixtureCount - visibleRows);
				}
			}
		} else {
			rowCount = fixtureCount;
		}
		scrollEnd = scrollStart + rowCount;
		// This centres the block of rowCount rows around y = 114, with the 6 trailing pixels left out.
		// The shift binds after the subtraction. For example, rowCount = 4 and rowPitch = 33 give (132 - 6)
		// >> 1 = 63, so the top is 51 and the bottom (cursorDrawX) is 177.
		listTop = 114 - (rowCount * rowPitch - 6 >> 1);
		cursorDrawX = listTop + rowCount * rowPitch - 6;

		// This builds the level label, shown 1-based.
		String customStr = strings[99] + ' ' + (currentLevel + 1);

		switch (screenMode) {
		case 0x0200:
		case 0x0800:
			screenText = buildRoundLabel(fixtureCount, groupRounds, customStr);
			break;

		case 0x0400:
			screenText = (strings[109]) + ' ';
			if (hasLoaded) {
				screenText += String.valueOf(1);
			} else {
				screenText += String.valueOf(2);
			}
			screenText += (" - " + customStr);
			break;
		default:
			screenText = customStr;
			break;
		}
		ensureTeamNames();
	}

	private static final void drawFixtures() {
		int pair, y;

		int visibleCount = scrollEnd - scrollStart;

		handleKeyInput();

		if (softKey == 1) {
			setNextState(-1);
		} else if (softKey == 0) {
			if (lastTime == 0) {
				if ((screenMode & (0x0400 | 0x0100)) != 0) {
					setNextState(37);
					currentLevel++;
				} else if ((competitionFlags & 1) != 0) {
					setNextState(38);
					currentLevel++;
				} else {
					if ((competitionFlags & 16) != 0) {
						if ((competitionFlags & 8) != 0) {
							setNextState(30);
						} else {
							setNextState(31);
						}
					} else {
						setNextState(36);
					}
					advanceRound(false);
				}

				// Both are cleared because enterFixtures only rebuilds the pair table while
				// fixtures is null.
				fixtures = null;
				matchResults = null;
				initStateStack();
				return;
			}

			// playerIndex is the side of the chosen pair that holds playerTeam, and opponentIndex is
			// the other side, so the two are always 0 and 1 in some order.
			int row = (playerMatchIndex << 1);
			playerIndex = 0;
			if (fixtures[row + 1] == playerTeam) {
				playerIndex = 1;
			}
			opponentIndex = 1 - playerIndex;

			chosenTeams[playerIndex] = fixtures[row + playerIndex];
			chosenTeams[opponentIndex] = fixtures[row + opponentIndex];

			// Both slots are parsed after the load and before releaseData.
			openResource("/o");
			loadData(0, 23180);
			closeResource();
			readTeam(playerIndex, teamEntries[playerTeam * 3]);
			readTeam(opponentIndex, teamEntries[chosenTeams[opponentIndex] * 3]);
			releaseData();

			buildTeamIcon(playerIndex);
			buildTeamIcon(opponentIndex);
			setNextState(43);
			return;
		} else if ((keyState[4] & 0x8203) != 0) {
			// Scrolling moves only the visible window. The selection stays put, and the window
			// size stays visibleCount.
			if ((keyState[4] & 0x201) != 0 && scrollStart > 0) {
				--scrollStart;
			} else if ((keyState[4] & 0x8002) != 0 && scrollEnd < fixtureCount) {
				++scrollStart;
			}
			scrollEnd = scrollStart + visibleCount;
		}

		// Drawing happens only when some bit other than bit 0 is set.
		if ((repaintFlag & ~0x1) != 0) {
			drawBackground(0, 0x667788);
			drawLabelPanel(274, titleY);

			drawInterlaced(graphics, cupType == 4 ? cup4BandImage : (cupType == 5 ? cup5BandImage : bandImage), 0, listTop - 15, titleBarHeight);

			drawText(screenText, 88, listTop - 15 - titleBarHeight, Graphics.HCENTER | Graphics.VCENTER);

			drawScrollArrows(fixtureCount, 88, listTop - 6, cursorDrawX, Graphics.HCENTER);

			y = listTop;
			for (int iter = 0; iter < visibleCount; ++iter) {
				pair = iter + scrollStart;
				// matchResults stores 8 bytes per row. Byte 0 is a label index or -1, byte 1 is a mode, and
				// bytes 2..7 are three value pairs for drawStatDelta.
				int resultBase = (pair << 3);
				byte home = fixtures[(pair << 1)];
				byte away = fixtures[(pair << 1) + 1];
				if (pair == playerMatchIndex) {
					graphics.setColor(0x99DDEE);
					drawInterlaced(graphics, rowBandImage, 0, y, 13);
				} else if ((matchResults != null && matchResults[0] != -1) || (competitionFlags & 14) == 14) {
					graphics.setColor(0x777777);
				} else {
					graphics.setColor(0xCCCCCC);
				}

				drawTeamIcon(23, y + 1, teamEntries[3 * home + 1], 0);
				drawText(defaultLabels[home], 44, y + 6, Graphics.VCENTER | Graphics.LEFT);

				drawTeamIcon(136, y + 1, teamEntries[3 * away + 1], 0);
				drawText(defaultLabels[away], 132, y + 6, Graphics.VCENTER | Graphics.RIGHT);

				if (matchResults != null) {
					drawStatDelta(y, matchResults[resultBase + 2], matchResults[resultBase + 3]);

					// The extra lines are skipped when there is only one pair.
					if (matchResults[resultBase] != -1 && fixtureCount != 1) {
						graphics.setColor(0xCCCCCC);

						if ((competitionFlags & 2) != 0) {
							y += 14;
							drawText(strings[1], 58, y + 6, Graphics.VCENTER | Graphics.RIGHT);
							drawStatDelta(y, matchResults[resultBase + 6], matchResults[resultBase + 7]);
						}

						y += 14;
						String text = (defaultLabels[matchResults[resultBase]]) + " (Q)";

						if (matchResults[resultBase + 1] != 0) {
							if (matchResults[resultBase + 1] == 0x10) {
								drawText(text, 58, y + 6, Graphics.VCENTER | Graphics.RIGHT);
								drawText(strings[331], 118, y + 6, Graphics.VCENTER | Graphics.LEFT);
								drawStatDelta(y, matchResults[resultBase + 4], matchResults[resultBase + 5]);
							} else {
								drawText("-", 0x58, y + 6, Graphics.HCENTER | Graphics.VCENTER);
								drawText(text, 73, y + 6, Graphics.VCENTER | Graphics.RIGHT);
								drawText(strings[2], 103, y + 6, Graphics.VCENTER | Graphics.LEFT);
							}
						} else {
							drawText(text, 0x58, y + 6, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				} else {
					drawText("-", 0x58, y + 6, Graphics.HCENTER | Graphics.VCENTER);
					if ((competitionFlags & 14) == 14) {
						y += 14;
						graphics.setColor(0xCCCCCC);
						drawText(strings[1], 58, y + 6, Graphics.VCENTER | Graphics.RIGHT);
						drawStatDelta(y, (teamTallies[(home * 3) + 2]), teamTallies[(away * 3) + 1]);
					}
				}
				y += 19;
			}
		}

		drawSoftKeys();
	}

	private static final void drawTrainingMenu() {
		handleKeyInput();
		updateCursor(true);

		drawBackground(0, 0x667788);
		drawLabelPanel(376, titleY);

		drawHint();

		drawList(null);
		drawSoftKeys();
	}

	private static final void drawMatchSetup() {
		handleKeyInput();
		if (softKey == 0) {
			// Mode 0x0020 resets the three GameState bonus values before leaving.
			if (screenMode == 0x0020) {
				GameState.shotIndex = 0;
				GameState.attempts = 1;
				GameState.totalScore = 0;
			}
			setNextState(7);
		} else {
			updateCursor(false);
		}

		if ((repaintFlag & ~0x1) != 0) {
			drawBackground(0, 0x667788);
			drawLabelPanel(158, titleY);
		}

		drawList(null);
		drawSoftKeys();
	}

	private static final void showOptionsScreen() {
		handleKeyInput();
		updateCursor(true);

		if ((repaintFlag & ~0x1) != 0) {
			if (screenMode == 0) {
				drawBackground(0, 0x667788);
				drawLabelPanel(310, titleY);
				drawHint();
			} else {
				GameState.drawFrame();
				drawHeader(310);
				fillBackground(listTop);
			}
		}

		drawList(null);
		drawSoftKeys();
	}

	private static final void enterHelpList() {
		if (activeIndex == 19) {
			cellCodes = menuLists[48];
			cursorDrawX = 83;
		} else if (activeIndex == 17) {
			cellCodes = menuLists[47];
			cursorDrawX = 143;
		} else {
			cellCodes = menuLists[49];
			cursorDrawX = 240;
		}

		// cursorDrawX carries the label id that drawHelpList passes to drawLabelPanel.
		initVisibleRows(50);

		backLabel = 3;
	}

	private static final void drawHelpList() {
		handleKeyInput();
		updateCursor(true);

		if ((repaintFlag & ~0x1) != 0) {
			drawBackground(0, 0x667788);
			drawLabelPanel(cursorDrawX, titleY);
			drawHint();
		}

		drawList(null);
		drawSoftKeys();
	}

	private static final void enterControlsPage() {
		menuItems = new int[14];
		int i = (cursorIndex << 1);
		layoutMenuItem(0, controlsTexts[i], 36, 62, 0, false);
		layoutMenuItem(1, controlsTexts[i + 1], 125, 62, 0, false);

		confirmLabel = -1;
		backLabel = 3;
	}

	private static final void drawControlsPage() {
		handleKeyInput();

		if (softKey == 1) {
			setNextState(-1);
		} else if ((keyState[4] & 0x280c) != 0) {
			if ((keyState[4] & 0x2008) != 0) {
				// Left and right wrap around the ends. menuItemCount must be positive for the modulo.
				cursorIndex = (++cursorIndex % menuItemCount);
			} else if (--cursorIndex < 0) {
				cursorIndex = (menuItemCount - 1);
			}

			int i = (cursorIndex << 1);
			layoutMenuItem(0, controlsTexts[i], 36, 62, 0, false);
			layoutMenuItem(1, controlsTexts[i + 1], 125, 62, 0, false);
		} else {
			scrollMenuItem(0);
			scrollMenuItem(1);
		}

		if (repaintFlag != 0) {
			drawBackground(0, 0x667788);

			drawInterlaced(graphics, cupType == 4 ? cup4BandImage : (cupType == 5 ? cup5BandImage : bandImage), 0, (12 + titleBarHeight) - titleBarOffset, titleBarHeight);

			drawText(strings[193 + cursorIndex], 88, 12 - titleBarOffset, Graphics.HCENTER | Graphics.VCENTER);

			drawCursorTab(cursorIndex, 16, 152, 9 - (titleBarOffset));

			drawSlider(0, 0, 21, 131, 0, false);

			drawText(strings[85], 12, 27, Graphics.VCENTER | Graphics.LEFT);

			drawSlider(0, 0, 110, 131, 0, false);
			drawText(strings[84], 12, 116, Graphics.VCENTER | Graphics.LEFT);
		}

		layoutMenuEntry(0);
		layoutMenuEntry(1);
		drawSoftKeys();
	}

	private static final void enterHelpMenu() {
		if (previousScreen == 62) {
			restoreMenuImages(false);
		}

		if (helpLabels != null && optionLabels != null) {
			cellCodes = menuLists[45];
		} else {
			cellCodes = menuLists[46];
		}
		initVisibleRows(50);
		backLabel = 3;
	}

	private static final void drawHelpMenu() {
		handleKeyInput();
		updateCursor(true);

		if ((repaintFlag & ~0x1) != 0) {
			drawBackground(0, 0x667788);
			drawLabelPanel(171, titleY);

			drawHint();
		}

		drawList(null);
		drawSoftKeys();
	}

	private static final void enterHelpPage() {
		menuItems = new int[7];

		if (activeIndex == 21) {
			// Entries come in pairs of first string id and line count, and the count is kept in
			// cursorDrawX for drawing.
			cursorDrawX = helpIconPages[(cursorIndex << 1) + 1];
			layoutMenuItem(0, helpIconPages[cursorIndex << 1], 48, 115, cursorDrawX, true);
			// titleLabel is the first string id of the per-entry titles.
			titleLabel = 236;
		} else {
			cursorDrawX = helpTopicPages[(cursorIndex << 1) + 1];
			layoutMenuItem(0, helpTopicPages[cursorIndex << 1], 48, 115, cursorDrawX, true);
			titleLabel = 144;
		}

		confirmLabel = -1;
		backLabel = 3;
	}

	private static final void drawHelpPage() {
		int i, textId;
		handleKeyInput();

		if (softKey == 1) {
			setNextState(-1);
		} else if ((keyState[4] & 0x280c) != 0) {
			if ((keyState[4] & 0x2008) != 0) {
				cursorIndex = (++cursorIndex % menuItemCount);
			} else if (--cursorIndex < 0) {
				cursorIndex = (menuItemCount - 1);
			}

			if (activeIndex == 21) {
				cursorDrawX = helpIconPages[(cursorIndex << 1) + 1];
				layoutMenuItem(0, helpIconPages[cursorIndex << 1], 48, 115, cursorDrawX, true);
			} else {
				cursorDrawX = helpTopicPages[(cursorIndex << 1) + 1];
				layoutMenuItem(0, helpTopicPages[cursorIndex << 1], 48, 115, cursorDrawX, true);
			}
		} else {
			scrollMenuItem(0);
		}

		if (repaintFlag != 0) {
			drawBackground(0, 0x667788);
			if (cupType == 4) {
				i = 0;
			} else if (cupType == 5) {
				i = 1;
			} else {
				i = 2;
			}

			drawInterlaced(graphics, i == 0 ? cup4BandImage : (i == 1 ? cup5BandImage : bandImage), 0, 36, titleBarHeight);
			drawText(strings[titleLabel + cursorIndex], 88, 36 - titleBarHeight, Graphics.HCENTER | Graphics.VCENTER);
			drawCursorTab(cursorIndex, 30, 138, 33 - titleBarHeight);
		}

		// An entry spanning several lines is drawn line by line from string id firstText. Ids
		// 229–231, 234 and 235 get an icon, and their text is indented to x = 25.
		if (cursorDrawX > 1) {
			int firstText = menuItems[0];
			int y = menuItems[2];
			for (i = 0; i < cursorDrawX; ++i) {
				int x = menuItems[1];

				switch ((textId = firstText + i)) {
				case 229:
				case 231:
				case 230:
					graphics.setClip(0, menuItems[5], 176, menuItems[6]);
					graphics.clipRect(x, y, 8, 5);
					// The clip is an 8x5 window onto the cursor strip. Shifting the image up 5 px
					// per loop step selects a band by position in the list, not by string id.
					graphics.drawImage(GameState.cursorImage, x, y - (i * 5), Graphics.TOP | Graphics.LEFT);
					x = 25;
					break;

				case 234:
					graphics.setClip(0, menuItems[5], 176, menuItems[6]);
					GameState.drawMarker(x + 2, y + 2);
					x = 25;
					break;

				case 235:
					graphics.setClip(0, menuItems[5], 176, menuItems[6]);
					GameState.drawCursor(x + 2, y + 2, 0);
					x = 25;
					break;
				}

				drawWrappedText(strings[textId], '|', x, y, menuItems[3], 0);
				// Here x and y are horizontal and vertical positions. The next line starts 8 px
				// below the wrapped height of this one.
				y += 8 + measureLines(strings[textId]);
			}
		} else {
			layoutMenuEntry(0);
		}

		drawSoftKeys();
	}

	private static final void drawAboutPages() {
		int i, textId;
		int y;

		handleKeyInput();

		if (softKey == 1) {
			setNextState(-1);
		} else if ((keyState[4] & 0x804) != 0) {
			// colWidth selects the page: 0 is the about list, 1 is the option pairs, and any other
			// value is the single text page. Moving past either end of a page goes to the
			// neighbouring page, wrapping from the first to the last.
			switch (colWidth) {
			case 0:
				if (scrollStart == 0) {
					colWidth = 2;
				} else {
					scrollWindowUp(scrollStart);
				}
				break;
			case 1:
				if (scrollStart == 0) {
					colWidth = 0;
					scrollWindowUp(boundsCount);
				} else {
					// On page 1, scrollStart counts pairs and steps by two, so each screen shows
					// two pairs.
					scrollStart -= 2;
				}
				break;
			default:
				colWidth = 1;
				scrollStart = 17;
				scrollStart = 16;
				break;
			}
		} else if ((keyState[4] & 0x2008) != 0) {
			switch (colWidth) {
			case 0:
				if (scrollEnd >= boundsCount) {
					colWidth = 1;
					scrollStart = 0;
				} else {
					scrollWindowDown(scrollEnd);
				}
				break;
			case 1:
				if (scrollStart >= 16) {
					colWidth = 2;
				} else {
					scrollStart += 2;
				}
				break;

			default:
				colWidth = 0;
				scrollWindowDown(0);
				break;
			}
		} else if (softKey == 1) {
			setNextState(-1);
		}

		if (repaintFlag != 0) {
			drawBackground(0, 0x667788);
			drawLabelPanel(0, titleY);

			drawInterlaced(graphics, bandImage, 0, 31 + frameTick, titleBarHeight);

			drawCursorTab(0, 40, 128, 31 - titleBarHeight);
			graphics.setColor(0x777777);
			y = 0x2c;

			switch (colWidth) {
			case 0:
				drawText(strings[240], 88, 34 - titleBarHeight, Graphics.HCENTER | Graphics.VCENTER);

				// Each row advances by its wrapped height plus a 10 px gap.
				for (i = scrollStart; i < scrollEnd; ++i) {
					String text = "";
					// Row 0 shows the MIDlet name. String 434 gets the version appended, plus the
					// build property when that property exists.
					if (i == 0) {
						text = midlet.getAppProperty("MIDlet-Name");
					} else if ((textId = boundsData[(i << 1)]) == 434) {
						text = (text + strings[textId] + ' ' + midlet.getAppProperty("MIDlet-Version"));
						String versionLabel;
						if ((versionLabel = midlet.getAppProperty("MIDlet-Build")) != null) {
							text = (text + " - " + strings[9] + ' ' + versionLabel);
						}
					} else {
						text = helpLabels[textId];
					}

					animPhase = measureLines(text) + 10;
					drawWrappedText(text, '|', 8, y + (animPhase >> 1), Graphics.VCENTER | Graphics.LEFT, -1);

					y += animPhase;
				}
				break;

			case 1:
				int pairsLeft;
				drawText(strings[88], 88, 34 - titleBarHeight, Graphics.HCENTER | Graphics.VCENTER);
				// Even i reads a helpLabels caption and odd i reads its optionLabels value, with
				// pairsLeft allowing two pairs. Starting at scrollStart 16 shows pairs 16 and 17, the last
				// below i < 36.
				for (pairsLeft = 2, i = (scrollStart << 1); i < 36; ++i) {
					String text;
					if ((i & 1) != 0) {
						text = optionLabels[i >> 1];
					} else {
						if (pairsLeft-- <= 0) {
							break;
						}
						text = helpLabels[44 + (i >> 1)];
					}

					animPhase = measureLines(text) + 8;

					if ((i & 1) != 0) {
						drawWrappedText(text, '|', 88, y + (animPhase >> 1), Graphics.HCENTER | Graphics.VCENTER, -1);
						y += animPhase + 8;
					} else {
						drawWrappedText(text, '|', 8, y + (animPhase >> 1), Graphics.VCENTER | Graphics.LEFT, -1);
						y += animPhase;
					}
				}
				break;

			default:
				drawText(strings[88], 88, 34 - titleBarHeight, Graphics.HCENTER | Graphics.VCENTER);

				animPhase = measureLines(strings[100]) + 32;
				drawWrappedText(strings[100], '|', 88, y + (animPhase >> 1), Graphics.HCENTER | Graphics.VCENTER, -1);
				break;
			}
		}

		drawSoftKeys();
	}

	private static final void prepareDownloadPrompt() {
		int prompt;
		menuItemCount = 0;
		menuItems = new int[7];

		if (activeIndex == 25) {
			// The upsell URL is copied so openDownloadLink can send it.
			if ((downloadUrl = upsellUrl) != null) {
				prompt = 159;
				confirmLabel = 253;
				backLabel = 252;
			} else {
				prompt = 165;
				confirmLabel = -1;
				backLabel = 3;
			}
		} else {
			if ((lastTime & 0x7F) == previousScreen) {
				if (demoUrl == null) {
					prompt = 163;
					confirmLabel = -1;
					backLabel = 3;
				} else {
					prompt = 159;
					confirmLabel = 253;
					backLabel = 252;
					// The demo URL is copied so openDownloadLink can send it.
					downloadUrl = demoUrl;
				}
			} else {
				confirmLabel = 303;

				if (demoUrl == null) {
					prompt = 163;
					backLabel = -1;
				} else {
					prompt = 161;
					if (previousScreen == 26) {
						backLabel = 124;
					} else {
						backLabel = 349;
					}
					confirmLabel = 253;
					backLabel = 252;
					downloadUrl = demoUrl;
				}
			}
		}

		// The prompt's x is 88 - 38 = 50.
		layoutMenuItem(0, prompt, (176 >> 1) - 38, 130, 0, true);
	}

	private static final void openDownloadLink() {
		handleKeyInput();
		// -1 means no choice yet, so the prompt keeps scrolling.
		if (softKey == -1) {
			scrollMenuItem(0);
		} else if (softKey == 0 && downloadUrl != null) {
			String url = downloadUrl;
			try {
				// Playback is stopped before handing the URL to the platform. Any Throwable is
				// dropped, so state 65 follows either way.
				MusicMidlet.stopPlayback();
				midlet.platformRequest(url);
			} catch (Throwable e) {
			}
			setNextState(65);
		} else {
			setNextState(-1);
		}

		if (repaintFlag != 0) {
			drawBackground(0, 0x667788);

			if (activeIndex == 25) {
				drawLabelPanel(164, titleY);
			} else {
				drawLabelPanel(162, titleY);
			}

			graphics.setColor(0x777777);
			graphics.fillRect(0, 50, 176, animPhase);

			layoutMenuEntry(0);
			drawDivider(50, 50 + animPhase, (byte) 1);
		}

		drawSoftKeys();
	}

	    private static final void enterQuitQuestion()
	    {
	        cellCodes = menuLists[16];
	        int labelIndex;
	        if (activeIndex == 26)
	        {
	            setCellLevel(12, 65);
	            titleLabel = 124;
	            if (screenMode == 32)
	                labelIndex = 24;
	            else
	                labelIndex = 125;
	        }
	        else
	        {
	            setCellLevel(12, 5);
	            titleLabel = 272;
	            if (screenMode == 32)
	                labelIndex = 29;
	            else
	                labelIndex = 338;
	        }
	        if (screenMode == 32)
	            screenText = strings[labelIndex];
	        else
	        {
	            // Labels hold segments separated by '*'. The first branch drops the last segment
	            // and joins the rest with spaces; the last branch keeps only the first segment. In
	            // these two paths the label needs at least one '*', since indexOf or lastIndexOf
	            // returning -1 makes substring throw.
	            if (screenMode != 0 && (screenMode & 148) == 0 && !demoMode)
	            {
	                if ((screenMode & 4107) != 0)
	                    screenText = strings[labelIndex].substring(0, strings[labelIndex].lastIndexOf('*')).replace('*',
	                            ' ');
	                else
	                    screenText = strings[labelIndex].replace('*', ' ');
	            }
	            else
	                screenText = strings[labelIndex].substring(0, strings[labelIndex].indexOf('*'));
	        }
	        // Example: a measured text height of 20 gives animPhase 30, and in the other layout
	        // listTop moves down by (30 + 8) / 2 = 19.
	        animPhase = measureLines(screenText) + 10;
	        if (previousScreen != 62)
	            initVisibleRows(50 + animPhase + 8);
	        else
	        {
	            initVisibleRows(-1);
	            listTop += animPhase + 8 >> 1;
	        }
	        backLabel = 3;
	    }

	    private static final void drawQuitQuestion()
	    {
	        handleKeyInput();
	        updateCursor(true);
	        // Unlike the other screens, bit 0 of repaintFlag alone does not redraw the
	        // background here.
	        if ((repaintFlag & ~1) != 0)
	        {
	            if (previousScreen != 62)
	            {
	                drawBackground(0, 6715272);
	                drawLabelPanel(titleLabel, titleY);
	                drawCenteredText(screenText, 53);
	            }
	            else
	            {
	                GameState.drawFrame();
	                drawHeader(titleLabel);
	                fillBackground(listTop - animPhase - 5);
	                drawCenteredText(screenText, listTop - animPhase - 5);
	            }
	        }
	        drawList((String[]) null);
	        drawSoftKeys();
	    }

	    private static final void enterTeamGroups()
	    {
	        // barHeight is a bitmask of enabled slots. Its set-bit count must equal hitState, or
	        // the drawing loop never reaches hitState. 62 enables bits 1 to 5 (five slots), 63
	        // enables bits 0 to 5 (six).
	        if ((screenMode & 3840) != 0)
	        {
	            fadeLimit = 3;
	            hitState = 5;
	            barHeight = 62;
	            barWidth = 33;
	        }
	        else
	        {
	            fadeLimit = 3;
	            hitState = 6;
	            barHeight = 63;
	            barWidth = 33;
	        }
	        // Rows round up: 5 slots at 3 per row give 2 rows, and 6 slots also give 2.
	        choiceIndex = hitState / fadeLimit;
	        if (hitState % fadeLimit != 0)
	            ++choiceIndex;
	        backLabel = 3;
	        confirmLabel = 303;
	        cursorDrawX = 0;
	        cursorIndex = 0;
	        // With lastTime zero, both sides' selections are cleared (-1 or null) and the state
	        // stack is rebuilt.
	        if (lastTime == 0L)
	        {
	            teamData[0] = null;
	            teamData[1] = null;
	            teamLists[0] = -1;
	            teamLists[1] = -1;
	            chosenTeams[0] = -1;
	            chosenTeams[1] = -1;
	            initStateStack();
	            if (screenMode == 2)
	                pushState(27);
	            else
	            {
	                if ((screenMode & 224) != 0)
	                    pushState(67);
	            }
	        }
	        else if (teamLists[playerIndex] != -1)
	        {
	            int slotId;
	            if (teamLists[opponentIndex] != -1)
	            {
	                slotId = teamLists[opponentIndex];
	                teamLists[opponentIndex] = -1;
	            }
	            else if (teamData[playerIndex] == null)
	            {
	                slotId = teamLists[playerIndex];
	                teamLists[playerIndex] = -1;
	            }
	            else
	                slotId = -1;
	            if (!demoMode && slotId > -1)
	            {
	                int bit = 0;
	                // keyMapPairs must contain slotId at an even index, or the scan runs off the
	                // array. cursorIndex ends as the number of enabled bits below the match, which
	                // is the match's position in the grid.
	                while (slotId != keyMapPairs[bit << 1])
	                {
	                    if ((barHeight & 1 << bit) != 0)
	                    {
	                        cursorDrawX = bit;
	                        ++cursorIndex;
	                    }
	                    ++bit;
	                }
	            }
	        }
	        if (teamLists[playerIndex] != -1)
	            titleLabel = 343;
	        else if (screenMode == 256)
	            titleLabel = 342;
	        else
	            titleLabel = 344;
	    }

	    private static final void drawTeamGroups()
	    {
	        handleKeyInput();
	        if (softKey == 1)
	            setNextState(-1);
	        else if (softKey == 0)
	            setNextState(42);
	        else if (!demoMode)
	            advanceCursor(hitState, fadeLimit, choiceIndex, true);
	        if (repaintFlag != 0)
	        {
	            drawBackground(0, 6715272);
	            drawLabelPanel(titleLabel, titleY);
	            if (teamData[playerIndex] != null)
	            {
	                drawScrollBar(33, 23, true);
	                drawStatBox(playerIndex, 35, -1, false, false);
	            }
	            drawDivider(80, choiceIndex * 42 + 80, (byte) 3);
	            int cellX = barWidth;
	            int cellY = 85;
	            int bit = 0;
	            int count = 0;
	            while (count < hitState)
	            {
	                if ((barHeight & 1 << bit) != 0)
	                {
	                    if (cursorIndex == count)
	                    {
	                        cursorDrawX = bit;
	                        graphics.setColor(15658734);
	                        graphics.drawRect(cellX - 3, cellY - 3, 35, 37);
	                        graphics.setColor(13369361);
	                        graphics.drawRect(cellX - 2, cellY - 2, 33, 35);
	                    }
	                    int bitIdx = bit;
	                    int rowY = cellY;
	                    int colX = cellX;
	                    graphics.setColor(6715238);
	                    graphics.setClip(colX, rowY, 30, 32);
	                    // dialogImage is a vertical strip of 32-pixel frames. The offset selects
	                    // frame number bit, and the 30x32 clip hides its neighbours.
	                    graphics.drawImage(dialogImage, colX, rowY - (bitIdx << 5), Graphics.TOP | Graphics.LEFT);
	                    if (demoMode && bitIdx != 0)
	                    {
	                        int ty = rowY;
	                        do
	                        {
	                            graphics.drawImage(buttonImage, colX, ty, Graphics.TOP | Graphics.LEFT);
	                            ty += 10;
	                        } while (ty < rowY + 32);
	                    }
	                    // The clip is restored to the full 176x208 area after every clipped draw,
	                    // so later drawing is not cut off.
	                    graphics.setClip(0, 0, 176, 208);
	                    ++count;
	                    if (count % fadeLimit != 0)
	                        cellX += 40;
	                    else
	                    {
	                        cellX = barWidth;
	                        if (hitState - count < fadeLimit)
	                            cellX += 20;
	                        cellY += 42;
	                    }
	                }
	                ++bit;
	            }
	            Image themeImage;
	            if (cupType == 4)
	                themeImage = cup4BandImage;
	            else if (cupType == 5)
	                themeImage = cup5BandImage;
	            else
	                themeImage = bandImage;
	            drawInterlaced(graphics, themeImage, 0, 70, titleBarHeight);
	            drawCursorTab(cursorIndex, 30, 138, 67 - titleBarHeight);
	            // keyMapPairs holds (slot id, string index) pairs; the odd entry is the label.
	            int labelId = keyMapPairs[(cursorDrawX << 1) + 1];
	            drawText(strings[labelId], 88, 70 - titleBarHeight, Graphics.HCENTER | Graphics.VCENTER);
	        }
	        drawSoftKeys();
	    }

	    private static final void enterTeamChoice()
	    {
	        confirmLabel = 303;
	        backLabel = 3;
	        if (chosenTeams[opponentIndex] != -1)
	        {
	            if ((screenMode & 20) != 0)
	            {
	                cursorIndex = chosenTeams[playerIndex];
	                chosenTeams[playerIndex] = -1;
	                teamData[playerIndex] = null;
	                teamIcons = null;
	            }
	            else
	            {
	                cursorIndex = chosenTeams[opponentIndex];
	                teamIcons[opponentIndex] = null;
	            }
	            chosenTeams[opponentIndex] = -1;
	            teamData[opponentIndex] = null;
	        }
	        else if (chosenTeams[playerIndex] != -1 && teamLists[opponentIndex] == -1)
	        {
	            cursorIndex = chosenTeams[playerIndex];
	            chosenTeams[playerIndex] = -1;
	            teamData[playerIndex] = null;
	            teamIcons = null;
	        }
	        else
	            cursorIndex = 0;
	        if (chosenTeams[playerIndex] == -1)
	        {
	            titleLabel = 344;
	            loadTeamList(teamLists[playerIndex]);
	        }
	        else
	        {
	            titleLabel = 343;
	            loadTeamList(teamLists[opponentIndex]);
	        }
	        // Items are laid out 8 per row. choiceIndex is the row count rounded up, so 17 items
	        // give 3 rows.
	        choiceIndex = listTeamCount / 8;
	        if (listTeamCount % 8 != 0)
	            ++choiceIndex;
	        int visibleRows;
	        if (!demoMode)
	            visibleRows = choiceIndex;
	        else
	            visibleRows = 1;
	        if (visibleRows > 3)
	        {
	            // The window shows 3 rows of 8 and starts on the cursor's row. If that passes the
	            // end, it is pinned to the last three rows. For example, 40 items (5 rows) with
	            // the cursor at 35: the row start is 32, 32+24 > 40, so the window becomes 16 to
	            // 40.
	            if ((scrollStart = cursorIndex / 8 << 3) + 24 > listTeamCount)
	                scrollStart = visibleRows - 3 << 3;
	        }
	        else
	            scrollStart = 0;
	        // scrollEnd is clamped so a short list never indexes past listTeamCount.
	        if ((scrollEnd = scrollStart + 24) > listTeamCount)
	            scrollEnd = listTeamCount;
	    }

	    private static final void drawTeamChoice()
	    {
	        handleKeyInput();
	        if (softKey == 1)
	            setNextState(-1);
	        else
	        {
	            if (softKey == 0)
	            {
	                if (teamData[playerIndex] == null)
	                {
	                    chosenTeams[playerIndex] = cursorIndex;
	                    setSideTeam(playerIndex, chosenTeams[playerIndex]);
	                    if ((screenMode & 3840) != 0)
	                        setNextState(35);
	                    else if ((screenMode & 20) != 0)
	                    {
	                        chosenTeams[opponentIndex] = chosenTeams[playerIndex];
	                        setSideTeam(opponentIndex, chosenTeams[opponentIndex]);
	                        setNextState(13);
	                    }
	                    else
	                    {
	                        if ((screenMode & 96) != 0)
	                        {
	                            chosenTeams[opponentIndex] = 0;
	                            openResource("/m");
	                            loadData(1290, 911);
	                            int offset = teamListOffsets[7] + 1;
	                            // Big-endian unsigned 16-bit read: bytes 0x01 0x2C give 300. The
	                            // value is taken from the "/m" data before "/o" is opened and is
	                            // only used by readTeam afterwards.
	                            int value = (resourceBytes[offset] & 0xFF) << 8
	                                    | resourceBytes[offset + 1] & 0xFF;
	                            releaseData();
	                            openResource("/o");
	                            loadData(0, 23180);
	                            readTeam(opponentIndex, value);
	                            releaseData();
	                            buildTeamIcon(opponentIndex);
	                            if (screenMode == 32)
	                                setNextState(68);
	                            else
	                                setNextState(44);
	                        }
	                        else
	                            setNextState(41);
	                    }
	                }
	                else
	                {
	                    chosenTeams[opponentIndex] = cursorIndex;
	                    setSideTeam(opponentIndex, chosenTeams[opponentIndex]);
	                    setNextState(43);
	                }
	                listTeamData = null;
	                return;
	            }
	            if (!demoMode)
	                advanceCursor(listTeamCount, 8, choiceIndex, false);
	            else
	            {
	                if (demoType != 1)
	                    advanceCursor(7, 8, 1, false);
	                else
	                    advanceCursor(2, 8, 1, false);
	            }
	        }
	        if (repaintFlag != 0)
	        {
	            drawBackground(0, 6715272);
	            drawLabelPanel(titleLabel, titleY);
	            drawScrollBar(33, 23, true);
	            drawRadarGrid();
	            if (teamData[playerIndex] == null)
	                drawStatBox(playerIndex, 35, -1, true, true);
	            else
	            {
	                drawStatBox(playerIndex, 35, -1, false, true);
	                drawStatBox(opponentIndex, 35, -1, true, true);
	            }
	            Image themeImage;
	            if (cupType == 4)
	                themeImage = cup4BandImage;
	            else if (cupType == 5)
	                themeImage = cup5BandImage;
	            else
	                themeImage = bandImage;
	            drawInterlaced(graphics, themeImage, 0, 113, titleBarHeight);
	            // defaultLabels holds two entries per item; the even one is shown here.
	            drawText(defaultLabels[cursorIndex << 1], 88, 113 - titleBarHeight, Graphics.HCENTER | Graphics.VCENTER);
	            drawCursorTab(cursorIndex, 26, 142, 110 - titleBarHeight);
	            int gridHeight;
	            // Grid height is capped at three 17-pixel rows.
	            if (choiceIndex > 3)
	                gridHeight = 51;
	            else
	                gridHeight = 17 * choiceIndex;
	            for (int i2 = 0; i2 + scrollStart < listTeamCount && i2 + scrollStart < scrollEnd; ++i2)
	            {
	                int idx = i2 + scrollStart;
	                // Cells are 22 pixels wide and 17 tall from (2, 126), positioned relative to
	                // the window start.
	                int x = 2 + 22 * (i2 % 8);
	                int y = 126 + 17 * (i2 / 8);
	                // Marks side 0's pick only when both sides use the same team list, so the
	                // same list is on screen.
	                if (chosenTeams[0] == idx && teamLists[0] == teamLists[1])
	                {
	                    graphics.setColor(15658734);
	                    graphics.drawRect(x - 3, y - 3, 22, 16);
	                    graphics.setColor(13369361);
	                    graphics.drawRect(x - 2, y - 2, 20, 14);
	                    graphics.setColor(6684672);
	                    graphics.drawRect(x - 1, y - 1, 18, 12);
	                }
	                if (cursorIndex == idx)
	                {
	                    graphics.setColor(13421772);
	                    graphics.drawRect(x - 2, y - 2, 20, 14);
	                }
	                // listTeamData holds 5 ints per item; field 1 picks the drawn image.
	                drawTeamIcon(x, y, listTeamData[idx * 5 + 1], 0);
	                // In demo mode, items beyond the first 7, or the first 2 for demoType 1, are
	                // drawn covered. This matches the cursor limits set above.
	                if (demoMode
	                        && (demoType != 1 && i2 >= 7 || demoType == 1 && i2 >= 2))
	                {
	                    graphics.setClip(x + 1, y + 1, 15, 9);
	                    graphics.drawImage(buttonImage, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
	                    graphics.setClip(0, 0, 176, 208);
	                }
	            }
	            drawScrollArrows(listTeamCount, 166, 114, gridHeight + 123 + 3, Graphics.LEFT);
	        }
	        drawSoftKeys();
	    }

	    private static final void enterKitChoice()
	    {
	        if (squads == null)
	        {
	            loadedCount = 1;
	            kitChoice[0] = 0;
	            kitChoice[1] = 1;
	        }
	        if (kitImages == null)
	        {
	            openResource("/o");
	            kitImages = new Image[8];
	            decodedBytes = new byte[132];
	            // Each side's resource index is teamData[side][0] plus one.
	            int lenA = teamData[0][0] + 1;
	            int lenB = teamData[1][0] + 1;
	            // Reads always happen in ascending index order, and equal indices are read once
	            // and copied. The first 66 bytes belong to side 0 and the second 66 to side 1.
	            if (lenA >= lenB)
	            {
	                System.arraycopy(readBytes(lenB, 66), 0, decodedBytes, 66, 66);
	                if (lenB == lenA)
	                    System.arraycopy(decodedBytes, 66, decodedBytes, 0, 66);
	                else
	                    System.arraycopy(readBytes(lenA, 66), 0, decodedBytes, 0, 66);
	            }
	            else
	            {
	                System.arraycopy(readBytes(lenA, 66), 0, decodedBytes, 0, 66);
	                System.arraycopy(readBytes(lenB, 66), 0, decodedBytes, 66, 66);
	            }
	            closeResource();
	            openResource("/q");
	            loadData(0, 632);
	            // Side 0 uses indices 0 to 3 and side 1 uses 4 to 7. Within each group a
	            // kitChoice value of 0 or 1 picks one of a pair.
	            kitImages[0] = loadCrcImage(56, 0, 33);
	            kitImages[1] = loadCrcImage(56, 33, 33);
	            kitImages[4] = loadCrcImage(56, 66, 33);
	            kitImages[5] = loadCrcImage(56, 99, 33);
	            loadData(632, 222);
	            kitImages[2] = loadCrcImage(50, 0, 27);
	            kitImages[3] = loadCrcImage(50, 33, 27);
	            kitImages[6] = loadCrcImage(50, 66, 27);
	            kitImages[7] = loadCrcImage(50, 99, 27);
	            releaseData();
	        }
	        backLabel = 3;
	        confirmLabel = 303;
	    }

	    private static final void drawKitChoice()
	    {
	        handleKeyInput();
	        if (softKey == 1)
	        {
	            // Dropping the images and squads makes enterKitChoice and loadPlayers rebuild them
	            // on the next visit.
	            kitImages = null;
	            squads = null;
	            if (screenMode > 128)
	            {
	                teamData[opponentIndex] = null;
	                teamIcons[opponentIndex] = null;
	                chosenTeams[opponentIndex] = -1;
	            }
	            setNextState(-1);
	            return;
	        }
	        if (softKey == 0)
	        {
	            if (screenMode == 128)
	                setNextState(13);
	            else
	                setNextState(44);
	        }
	        else if ((keyState[4] & 10252) != 0)
	        {
	            // 10252 is the union of the two masks tested below.
	            if ((keyState[4] & 8200) != 0)
	                --loadedCount;
	            else if ((keyState[4] & 2052) != 0)
	                ++loadedCount;
	            // The two flags step through a two-bit Gray cycle of period 4: count 0 gives
	            // (0,0), 1 gives (0,1), 2 gives (1,1), 3 gives (1,0). Arithmetic shift keeps
	            // negative counts on the same cycle, for example -1 gives (1,0) like 3.
	            kitChoice[0] = loadedCount >> 1 & 1;
	            kitChoice[1] = loadedCount + 1 >> 1 & 1;
	        }
	        if (paintCount % 2 == 0)
	            cursorDrawX = ++cursorDrawX % 6;
	        if (repaintFlag != 0)
	        {
	            drawBackground(0, 6715272);
	            drawLabelPanel(345, titleY);
	            drawScrollBar(33, 23, true);
	            drawRadarGrid();
	            drawStatBox(0, 35, -1, false, true);
	            drawStatBox(1, 35, -1, false, true);
	            Image themeImage;
	            if (cupType == 4)
	                themeImage = cup4BandImage;
	            else if (cupType == 5)
	                themeImage = cup5BandImage;
	            else
	                themeImage = bandImage;
	            drawInterlaced(graphics, themeImage, 0, 113, titleBarHeight);
	            drawText(strings[433], 88, 113 - titleBarHeight, Graphics.HCENTER | Graphics.VCENTER);
	            drawCursorTab(cursorIndex, 26, 142, 110 - titleBarHeight);
	            drawDivider(123, 169, (byte) 3);
	        }
	        drawText(strings[365 + kitChoice[0]], 32, 133, Graphics.TOP | Graphics.RIGHT);
	        drawText(strings[365 + kitChoice[1]], 144, 133, Graphics.TOP | Graphics.LEFT);
	        graphics.drawImage(kitImages[2 + kitChoice[0]], 26, 143, Graphics.TOP | Graphics.HCENTER);
	        drawRegionTransformed(graphics, kitImages[6 + kitChoice[1]], 0, 0, 15, 22, Sprite.TRANS_MIRROR, 150,
	                143, Graphics.TOP | Graphics.HCENTER);
	        graphics.setClip(48, 132, 18, 28);
	        graphics.drawImage(kitImages[0 + kitChoice[0]], 48, 132 - cursorDrawX * 28, Graphics.TOP | Graphics.LEFT);
	        graphics.setClip(110, 132, 18, 28);
	        graphics.drawImage(kitImages[4 + kitChoice[1]], 110, 132 - cursorDrawX * 28, Graphics.TOP | Graphics.LEFT);
	        graphics.setClip(0, 0, 176, 208);
	        drawSoftKeys();
	    }

	    private static final void enterPreMatchMenu()
	    {
	        if (lastTime == 0L)
	        {
	            initStateStack();
	            if (screenMode == 4096)
	            {
	                pushState(78);
	                pushState(82);
	                pushState(43);
	            }
	            else
	            {
	                if (screenMode == 64)
	                    pushState(67);
	                else
	                    pushState(27);
	                pushState(41);
	                pushState(42);
	                if (screenMode != 64)
	                {
	                    pushState(41);
	                    pushState(42);
	                    pushState(43);
	                }
	            }
	        }
	        if (squads == null)
	            loadPlayers(true, true);
	        // the formation tables and both teams' formations, for the line-up (45) and formation
	        // (46) screens
	        initPaths();
	        setCellLevel(20, 7);
	        // cellCodes shares the array in menuLists[11], so the write to cellCodes[0] below
	        // stays in menuLists.
	        cellCodes = menuLists[11];
	        int hasFree;
	        if ((screenMode & 3840) != 0)
	        {
	            int count = 0;
	            int k = 11;
	            while (k-- > 0)
	            {
	                if (!squads[squadBase + k].finished)
	                    ++count;
	            }
	            // Passes when at least 7 of the 11 squads entries from squadBase are not finished.
	            hasFree = count >= 7 ? 1 : 0;
	        }
	        else
	            hasFree = 1;
	        if (hasFree != 0)
	            cellCodes[0] = 20;
	        else
	            cellCodes[0] = 77;
	        initVisibleRows(50);
	        backLabel = 3;
	    }

	    private static final void drawPreMatchMenu()
	    {
	        handleKeyInput();
	        if (screenMode == 64 && (keyState[4] & 64) != 0)
	        {
	            clearOpponent();
	            setNextState(-1);
	            return;
	        }
	        updateCursor(true);
	        if ((repaintFlag & ~1) != 0)
	        {
	            drawBackground(0, 6715272);
	            drawLabelPanel(276, titleY);
	            drawHint();
	        }
	        drawList((String[]) null);
	        drawSoftKeys();
	    }

	    // Back to the own team's list (42) past the opponent that 42 fixed for the shooting and
	    // timed challenges: the opponent is unset and the squads are dropped, as 43's back does.
	    private static final void clearOpponent()
	    {
	        squads = null;
	        chosenTeams[opponentIndex] = -1;
	    }

	    private static final void resetSelection()
	    {
	        cursorIndex = 0;
	        confirmLabel = -1;
	        backLabel = 3;
	        scrollStart = 0;
	        scrollEnd = 9;
	        // -1 means no slot is held; the highlight colour goes back with it.
	        activeSlot = -1;
	        highlightColor = 14483473;
	        isLoaded = false;
	    }

	    private static final void drawLineUp()
	    {
	        handleKeyInput();
	        if ((keyState[4] & 64) != 0)
	            setNextState(-1);
	        else if ((keyState[4] & 4112) != 0)
	        {
	            // activeSlot -1 means nothing is held. The first press holds a slot and the second
	            // acts on the pair.
	            if (activeSlot == -1)
	            {
	                activeSlot = cursorIndex;
	                highlightColor = 8960972;
	            }
	            else
	            {
	                if (activeSlot != cursorIndex)
	                {
	                    int secondSlot = cursorIndex + squadBase;
	                    int firstSlot = activeSlot + squadBase;
	                    // slots on different sides of index 11 are swapped, slots on the same side are paired
	                    if (((activeSlot < 11 ? 1 : 0) ^ (cursorIndex >= 11 ? 1 : 0)) != 0)
	                        swapPlayers(firstSlot, secondSlot);
	                    else
	                    {
	                        // Reached only when exactly one of the two slots is below 11. The xor
	                        // is zero for mixed sides, so same-side picks are swapped above. first
	                        // is always the slot below 11.
	                        Car first;
	                        Car second;
	                        if (activeSlot < 11)
	                        {
	                            first = squads[firstSlot];
	                            second = squads[secondSlot];
	                        }
	                        else
	                        {
	                            first = squads[secondSlot];
	                            second = squads[firstSlot];
	                        }
	                        if (second.substitutionRole == 2)
	                            return;
	                        if (first.finished || second.finished)
	                            return;
	                        if (GameState.allUnits == null)
	                            swapPlayers(firstSlot, secondSlot);
	                        else if (first.substitutionPartner != null)
	                        {
	                            // Unlinking only happens when the pair is linked to each other;
	                            // both sides then go back to substitutionRole 0 and the count drops by
	                            // one.
	                            if (second.substitutionPartner != first)
	                                return;
	                            first.substitutionRole = 0;
	                            first.substitutionPartner = null;
	                            second.substitutionRole = 0;
	                            second.substitutionPartner = null;
	                            --lastGoalTime;
	                        }
	                        else
	                        {
	                            // Linking marks first with substitutionRole 2 and second with 1, points
	                            // each at the other, and counts the link in lastGoalTime, which
	                            // never exceeds 3.
	                            if (second.substitutionPartner != null || lastGoalTime >= 3)
	                                return;
	                            first.substitutionRole = 2;
	                            first.substitutionPartner = second;
	                            second.substitutionRole = 1;
	                            second.substitutionPartner = first;
	                            ++lastGoalTime;
	                        }
	                    }
	                }
	                activeSlot = -1;
	                highlightColor = 14483473;
	            }
	        }
	        else
	            handleKey();
	        if (repaintFlag != 0)
	        {
	            drawBackground(0, 6715272);
	            drawLabelPanel(48, boxY);
	        }
	        drawDetailPanel((byte) 3);
	        // With activeSlot at -1, Java masks the shift count to 5 bits, so 1 << -1 sets bit 31
	        // instead of adding nothing.
	        drawSlotGrid(playerIndex, 40, 59, 1 << cursorIndex | 1 << activeSlot, false);
	        drawSoftKeys();
	    }

	    private static final void enterFormation()
	    {
	        int rowValue;
	        int tier;
	        // rowValue bit layout: bit 12 selects the form. If set, the tier is bits 8-11 and the
	        // cursor starts at 0. Otherwise the tier is bits 2-5 and the cursor starts at tier+1.
	        // Bits 6-7 and 0-1 feed the fields below.
	        if (((rowValue = teamData[playerIndex][2]) & 4096) != 0)
	        {
	            tier = rowValue >> 8 & 15;
	            cursorIndex = 0;
	        }
	        else
	            cursorIndex = (tier = rowValue >> 2 & 15) + 1;
	        // 11 records of 5 shorts: a header record followed by one record per row for 10 rows.
	        cellCodes = new short[55];
	        cellCodes[0] = 101;
	        cellCodes[1] = (short) (rowValue >> 8 & 15);
	        cellCodes[2] = 1;
	        cellCodes[3] = (short) (rowValue >> 6 & 3);
	        cellCodes[4] = 0;
	        for (int row = 0; row < 10; ++row)
	        {
	            int base = (row + 1) * 5;
	            cellCodes[base] = -1;
	            cellCodes[base + 1] = (short) row;
	            cellCodes[base + 2] = (short) formationGroups[row];
	            // Only the row under the cursor carries the low two bits of rowValue; the other
	            // rows get 0.
	            if (cursorIndex == row + 1)
	                cellCodes[base + 3] = (short) (rowValue & 3);
	            else
	                cellCodes[base + 3] = 0;
	            cellCodes[base + 4] = 0;
	        }
	        // A 7-row window that ends on the cursor row. For example, cursorIndex 9 gives rows 3
	        // to 10.
	        scrollEnd = (scrollStart = FixedMath.max(0, cursorIndex - 6)) + 7;
	        (menuItems = new int[7])[0] = tier + 128;
	        menuItems[1] = 91;
	        menuItems[2] = 122;
	        menuItems[3] = 20;
	        menuItems[4] = measureLines(strings[menuItems[0]]);
	        menuItems[5] = 122;
	        menuItems[6] = 58;
	        delayTicks = 30;
	        confirmLabel = -1;
	        backLabel = 3;
	    }

    private static final void drawStageResult()
    {
    handleKeyInput();
    if (softKey == 0)
        {
        if (GameState.shotIndex >= GameState.stageCount - 1)
            {
            endRound(true);
            loadRecordTable(false);
            setNextState(73);
            // A distance larger than the fifth record qualifies. The current next screen and 57
            // are pushed before 71 becomes the next screen.
            if (GameState.totalScore > recordTable[14])
                {
                pushState(nextScreen);
                pushState(57);
                nextScreen = 71;
                }

            // The table is only needed for this check and is released afterwards.
            recordTable = null;
            }
        else
            {
            setNextState(-1);
            }
        }

    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(17, titleY);
        int messageTop = 16 + lineHeight * 3;
        drawInterlaced(graphics, bandImage, 0, 31 + titleBarHeight, titleBarHeight);
        drawText(strings[152], 10, 31, Graphics.VCENTER | Graphics.LEFT);
        // shotIndex counts from 0, so the first stage reads 1/N.
        drawText((new StringBuffer()).append(Integer.toString(GameState.shotIndex + 1)).append('/')
            .append(Integer.toString(GameState.stageCount)).toString(), 125,
            31, Graphics.VCENTER | Graphics.RIGHT);
        drawText(strings[23], 10, 47, Graphics.TOP | Graphics.LEFT);
        // goalDistance carries 8 fraction bits and only the whole part is shown, so 640 shows 2.
        drawText((new StringBuffer()).append(Integer.toString(GameState.goalDistance >> 8)).append(strings[25])
                            .toString(), 70, 47, Graphics.TOP | Graphics.LEFT);
        drawText(Integer.toString(GameState.baseScore), 150, 47, Graphics.TOP | Graphics.RIGHT);
        int rowY = 47 + lineHeight + 4;
        drawText(strings[15], 10, rowY, Graphics.TOP | Graphics.LEFT);
        // Tilt 0..64 maps to 90..0 degrees, so tilt 32 shows 45.
        drawText((new StringBuffer()).append(Integer.toString(90 - GameState.angleOffset * 90 / 64)).append('\u00b0')
                            .toString(), 70, rowY, Graphics.TOP | Graphics.LEFT);
        drawText(Integer.toString(GameState.angleBonus), 150, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += lineHeight + 4;
        drawText(strings[45], 10, rowY, Graphics.TOP | Graphics.LEFT);
        drawText(GameState.formatClock(), 70, rowY, Graphics.TOP | Graphics.LEFT);
        drawText(Integer.toString(GameState.timeBonus), 150, rowY, Graphics.TOP | Graphics.RIGHT);
        messageTop += 49;
        drawSlider(0, 176, messageTop, 151, 0, true);
        drawText(strings[32], 40, messageTop + 6, Graphics.VCENTER | Graphics.LEFT);
        drawText(Integer.toString(GameState.totalBonus), 150, messageTop + 6, Graphics.VCENTER | Graphics.RIGHT);
        drawText((new StringBuffer()).append(' ').append(strings[27]).toString(), 150,
                            messageTop + 6, Graphics.VCENTER | Graphics.LEFT);
        messageTop += 18;
        messageTop += 4;
        drawText(strings[35], 10, messageTop, Graphics.TOP | Graphics.LEFT);
        drawText((new StringBuffer()).append('#').append(Integer.toString(GameState.attempts)).toString(),
                            70, messageTop, Graphics.TOP | Graphics.LEFT);
        drawText((new StringBuffer()).append("/ ").append(Integer.toString(GameState.attempts)).toString(),
                            110, messageTop, Graphics.TOP | Graphics.LEFT);
        drawText(Integer.toString(GameState.averageScore), 150, messageTop, Graphics.TOP | Graphics.RIGHT);
        rowY = messageTop + (4 + lineHeight);
        int upperLabel;
        int lowerLabel;
        String multiplierText;
        // SHOT_SETUPS[shotIndex][3] and [2] pick both labels and the multiplier. Both set gives x
        // 1.0 and neither gives x 0.3.
        if (GameState.SHOT_SETUPS[GameState.shotIndex][3] == 1 && GameState.SHOT_SETUPS[GameState.shotIndex][2] == 1)
            {
            upperLabel = 38;
            lowerLabel = 38;
            multiplierText = "x 1.0";
            }
        else if (GameState.SHOT_SETUPS[GameState.shotIndex][3] == 1 && GameState.SHOT_SETUPS[GameState.shotIndex][2] == 0)
            {
            upperLabel = 38;
            lowerLabel = 39;
            multiplierText = "x 0.7";
            }
        else if (GameState.SHOT_SETUPS[GameState.shotIndex][3] == 0 && GameState.SHOT_SETUPS[GameState.shotIndex][2] == 1)
            {
            upperLabel = 39;
            lowerLabel = 38;
            multiplierText = "x 0.5";
            }
        else
            {
            upperLabel = 39;
            lowerLabel = 39;
            multiplierText = "x 0.3";
            }

        drawText(strings[51], 10, rowY, Graphics.TOP | Graphics.LEFT);
        drawText(strings[upperLabel], 70, rowY, Graphics.TOP | Graphics.LEFT);
        // Half-line steps place the multiplier between the two label rows.
        rowY += (lineHeight + 4) >> 1;
        drawText(multiplierText, 110, rowY, Graphics.TOP | Graphics.LEFT);
        drawText(Integer.toString(GameState.adjustedScore), 150, rowY, Graphics.TOP | Graphics.RIGHT);
        rowY += (lineHeight + 4) >> 1;
        drawText(strings[36], 10, rowY, Graphics.TOP | Graphics.LEFT);
        drawText(strings[lowerLabel], 70, rowY, Graphics.TOP | Graphics.LEFT);
        rowY += 4 + lineHeight;
        String speedText;
        // Values above 2 all show x 1.4, while the label below reads strings[19 + cursorState[2]]
        // with the raw value.
        switch (cursorState[2])
            {
            case 0:
            speedText = "x 0.8";
            break;

            case 1:
            speedText = "x 1.0";
            break;

            case 2:
            speedText = "x 1.2";
            break;

            default:
            speedText = "x 1.4";
            break;
            }

        drawText(strings[18], 10, rowY, Graphics.TOP | Graphics.LEFT);
        drawText(strings[19 + cursorState[2]], 70, rowY, Graphics.TOP | Graphics.LEFT);
        drawText(speedText, 110, rowY, Graphics.TOP | Graphics.LEFT);
        drawText(Integer.toString(GameState.difficultyScore), 150, rowY, Graphics.TOP | Graphics.RIGHT);
        int totalTop = rowY + (lineHeight + 10);
        drawSlider(0, 176, totalTop, 151, 0, true);
        drawText(strings[33], 40, totalTop + 6, Graphics.VCENTER | Graphics.LEFT);
        drawText(Integer.toString(GameState.difficultyScore), 150, totalTop + 6, Graphics.VCENTER | Graphics.RIGHT);
        drawText((new StringBuffer()).append(' ').append(strings[27]).toString(), 150,
                            totalTop + 6, Graphics.VCENTER | Graphics.LEFT);
        totalTop += 15;
        drawInterlaced(graphics, bandImage, 0, totalTop + 6 + titleBarHeight, titleBarHeight);
        totalTop += 6;
        drawText(strings[34], 40, totalTop, Graphics.VCENTER | Graphics.LEFT);
        drawText(Integer.toString(GameState.totalScore), 150, totalTop, Graphics.VCENTER | Graphics.RIGHT);
        drawText((new StringBuffer()).append(' ').append(strings[27]).toString(), 150, totalTop,
                            Graphics.VCENTER | Graphics.LEFT);
        }

    drawSoftKeys();
    }

	private static final void endChallenge()
	{
	endRound(true);
	confirmLabel = 303;
	backLabel = -1;
	restoreImagesAfterChallenge();
	}

    private static final void drawChallengeResult()
    {
    handleKeyInput();
    if (softKey == 0)
        {
        if (GameState.scores[playerIndex] == 0)
            {
            setNextState(72);
            }
        else
            {
            setNextState(74);
            loadRecordTable(true);
            // Here a smaller time beats the fifth record, matching the ascending order of the time
            // table.
            if (GameState.elapsedTicks < recordTable[14])
                {
                pushState(nextScreen);
                pushState(57);
                nextScreen = 71;
                }

            recordTable = null;
            }
        }

    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawStripedPanel(0, 104, Graphics.VCENTER | Graphics.LEFT);
        drawLabelPanel(154, titleY);
        if (GameState.scores[playerIndex] == 0)
            {
            setFont(titleFont, titleCharMap);
            drawText(strings[13], 88, 99, Graphics.BOTTOM | Graphics.HCENTER);
            setFont(textFont, textCharMap);
            drawWrappedText(strings[11], '|', 88, 103, Graphics.TOP | Graphics.HCENTER, -1);
            }
        else
            {
            setFont(titleFont, titleCharMap);
            drawText(strings[439], 88, 99, Graphics.BOTTOM | Graphics.HCENTER);
            setFont(textFont, textCharMap);
            drawText(GameState.formatClock(), 88, 103, Graphics.TOP | Graphics.HCENTER);
            }
        }
    drawSoftKeys();
    }

    private static final void insertStageRecord()
    {
    int row;
    int result;
    int k;
    if (screenMode == 64)
        {
        loadRecordTable(true);
        result = GameState.elapsedTicks;
        }
    else
        {
        loadRecordTable(false);
        result = GameState.totalScore;
        }

    // Shift weaker records down to make room for the new result
    for (row = 9; row >= 0; row -= 3)
        {
        // Records are three ints each: marker, resource index and value. Mode 64 keeps values
        // ascending, so a smaller time ranks higher. Mode 32 keeps them descending, so a larger
        // distance ranks higher.
        k = recordTable[row + 2];
        if (screenMode == 64 && result > k || screenMode == 32 && result < k)
            {
            break;
            }

        recordTable[row + 3] = recordTable[row];
        recordTable[row + 3 + 1] = recordTable[row + 1];
        recordTable[row + 3 + 2] = k;
        }

    // When the loop runs out, row is -3 and the new result goes into the first record. The fifth
    // record (entries 12 to 14) is always the one dropped. Marker 5 is what the slot list shows as
    // the player's own row.
    recordTable[row + 3] = 5;
    recordTable[row + 3 + 1] = teamData[playerIndex][0];
    recordTable[row + 3 + 2] = result;
    // Each record packs into 5 bytes: the first int as one byte, the other two as big-endian
    // 16-bit pairs, e.g. value 1000 becomes 0x03, 0xE8. Five records fill the 25 bytes exactly,
    // and wider values are truncated.
    byte[] record = new byte[25];
    int pos = 0;
    k = 0;
    do
        {
        if (k >= 15)
            {
            break;
            }

        record[pos] = (byte) recordTable[k++];
        record[pos + 1] = (byte) (recordTable[k] >> 8);
        record[pos + 2] = (byte) recordTable[k++];
        record[pos + 3] = (byte) (recordTable[k] >> 8);
        record[pos + 4] = (byte) recordTable[k++];
        pos += 5;
        }
    while (true);
    if (screenMode == 64)
        {
        saveRecordData("fgc", record, 25);
        cursorDrawX = 154;
        }
    else
        {
        saveRecordData("fkc", record, 25);
        cursorDrawX = 28;
        }

    recordTable = null;
    confirmLabel = 303;
    backLabel = -1;
    restoreImagesAfterChallenge();
    }

    private static final void paintNameEntry()
    {
    handleKeyInput();
    if (softKey == 0)
        {
        setNextState(-1);
        }

    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(cursorDrawX, titleY);
        drawStripedPanel(0, 104, Graphics.VCENTER | Graphics.LEFT);
        setFont(titleFont, titleCharMap);
        drawText(strings[81], 88, 99, Graphics.BOTTOM | Graphics.HCENTER);
        setFont(textFont, textCharMap);
        String message = (new StringBuffer()).append(strings[26]).append('|').toString();
        if (screenMode == 64)
            {
            message = (new StringBuffer()).append(message).append(GameState.formatClock()).toString();
            }
        else
            {
            message = (new StringBuffer()).append(message).append(Integer.toString(GameState.totalScore)).append(' ').append(strings[27])
                .toString();
            }

        drawWrappedText(message, '|', 88, 103, Graphics.TOP | Graphics.HCENTER, -1);
        }

    drawSoftKeys();
    }

	private static final void enterChallengeMenu()
	{
	cellCodes = menuLists[44];
	if (screenMode == 32)
	{
	setCellLevel(73, 13);
	// cellCodes is the array held in menuLists[44] itself, so this write changes the shared table
	// entry.
	cellCodes[2] = 89;
	cursorDrawX = 120 + 32;
	}
	else
	{
	setCellLevel(73, 44);
	cellCodes[2] = 90;
	cursorDrawX = 154;
	}

	initVisibleRows(50);
	backLabel = -1;
	}

    private static final void drawChallengeMenu()
    {
    handleKeyInput();
    updateCursor(true);
    // With only bit 0 set, the background is skipped, but the list is redrawn on every call.
    if ((repaintFlag & -2) != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(cursorDrawX, titleY);
        }

    drawList(null);
    drawSoftKeys();
    }

	private static final void enterRecordTable()
	{
	// State 74 shows the time table at x 154, and any other state shows the distance table at x
	// 30.
	if (activeIndex == 74)
	{
	cursorDrawX = 120 + 34;
	loadRecordTable(true);
	}
	else
	{
	cursorDrawX = 30;
	loadRecordTable(false);
	}

	// Coming from 58 or 72 selects mode -1 and state 3 instead of the usual 303.
	if (previousScreen == 58 || previousScreen == 72)
	{
	confirmLabel = -1;
	backLabel = 3;
	}
	else
	{
	confirmLabel = 303;
	backLabel = -1;
	}

	openResource("/o");
	loadData(0, 23180);
	closeResource();
	}

    private static final void drawRecordTable()
    {
    handleKeyInput();
    if (softKey == 0)
        {
        setNextState(72);
        }
    else if (softKey == 1)
        {
        setNextState(-1);
        }
    else
        {
        if (repaintFlag != 0)
            {
            drawBackground(0, 6715272);
            drawLabelPanel(cursorDrawX, titleY);
            int y = 50;
            for (int rank = 0; rank < 5; rank++)
                {
                String name;
                String result;
                int row = rank * 3;
                int marker;
                // Marker 5 is the player's own entry. Other markers index the name list of the
                // table being shown.
                if ((marker = recordTable[row]) == 5)
                    {
                    name = strings[46];
                    }
                else if (activeIndex == 74)
                    {
                    name = timeRecordNames[marker];
                    }
                else
                    {
                    name = scoreRecordNames[marker];
                    }
                if (activeIndex == 74)
                    {
                    result = GameState.formatElapsed(recordTable[row + 2]);
                    }
                else
                    {
                    result = (new StringBuffer()).append(Integer.toString(recordTable[row + 2])).append(' ').append(strings[27])
                        .toString();
                    }

                // The middle field indexes resourceBytes and is read as 0..255.
                y = drawLabelRow(y, rank + 1, resourceBytes[recordTable[row + 1]] & 0xff, name, result);
                }

            }

        drawSoftKeys();
        }
    }

    private static final void enterRestartQuestion()
    {
    cellCodes = menuLists[16];
    if (screenMode == 32)
        {
        setCellLevel(12, 13);
        }
    else
        {
        setCellLevel(12, 44);
        }

    animPhase = measureLines(strings[42]) + 10;
    initVisibleRows(-1);
    // The menu moves right by half the title width plus 8, and the title is drawn at listTop -
    // animPhase - 5.
    listTop += animPhase + 8 >> 1;
    backLabel = 3;
    }

    private static final void drawRestartQuestion()
    {
    handleKeyInput();
    updateCursor(true);
    if ((repaintFlag & -2) != 0)
        {
        GameState.drawFrame();
        fillBackground(listTop - animPhase - 5);
        drawHeader(43);
        drawCenteredText(strings[42], listTop - animPhase - 5);
        }

    drawList(null);
    drawSoftKeys();
    }

    private static final void enterLadderStart()
    {
    if (lastTime == 0L)
        {
        initStateStack();
        }

    activeSlot = 0;
    squads = null;
    defaultLabels = null;
    // Without bit 32 of flagBits, the lineup arrays are rebuilt empty and currentLevel restarts at
    // 0.
    if ((flagBits & 32) != 0)
        {
        cellCodes = menuLists[52];
        }
    else
        {
        currentLevel = 0;
        fixedPositions = new int[16];
        fixedNames = new String[16];
        cellCodes = menuLists[51];
        }
    initVisibleRows(50);
    backLabel = 3;
    }

    private static final void drawLadderStart()
    {
    handleKeyInput();
    updateCursor(true);
    if (softKey == 0 && cellCodes[cursorIndex] != 95)
        {
        openResource("/m");
        if (cellCodes[cursorIndex] == 93)
            {
            if (cursorIndex == 3)
                {
                headerValue = 540;
                }
            else
                {
                loadData(2201, 219);
                // Past the 75 threshold bytes come 48-byte lineups of 16 three-byte entries. Index
                // 2 reads bytes 171 to 218, the last of the 219 loaded. Index 3 loads none and
                // leaves fixedPositions as they were.
                int pos = 75 + cursorIndex * 48;
                for (int j = 0; j < 16; j++)
                    {
                    // Each entry is a 24-bit big-endian value.
                    fixedPositions[j] = (resourceBytes[pos++] & 0xff) << 16 | (resourceBytes[pos++] & 0xff) << 8 | resourceBytes[pos++] & 0xff;
                    }

                headerValue = 0;
                }
            }
        loadData(2420, 56);
        charBuffer = new char[56];
        for (int k = 0; k < 56; k++)
            {
            // The 56 bytes become the character set for name editing, each byte mapped to the char
            // with the same code from 0 to 255.
            charBuffer[k] = (char) (resourceBytes[k] & 0xff);
            }

        releaseData();
        // headerValue is only set for code 93, so other codes reuse whatever value was left from
        // before.
        coinCount = headerValue;
        loadPlayers(false, false);
        // A match drops the formation tables, so they are read again for the squad's formation
        loadFormations();
        formationSlots[0] = buildFormationSlots(0);
        }
    if ((repaintFlag & -2) != 0)
        {
        drawBackground(0, 6715272);
        if ((flagBits & 32) != 0)
            {
            drawLabelPanel(120 + 35, titleY);
            }
        else
            {
            drawLabelPanel(300 + 25, titleY);
            }
        }
    drawList(null);
    drawSoftKeys();
    }

    private static final void enterSquadEditor()
    {
    cursorIndex = activeSlot;
    // This keeps a nine-row window over 16 entries, with the cursor four rows down where possible.
    // Slot 10 gives rows 6..15. Slot 14 would end at 19, so it is pinned to 7..16. Slot 2 is
    // pinned to 0..9.
    scrollStart = cursorIndex - 4;
    scrollEnd = scrollStart + 9;
    if (scrollStart < 0)
        {
        scrollStart = 0;
        scrollEnd = 9;
        }
    else if (scrollEnd > 16)
        {
        scrollEnd = 16;
        scrollStart = 7;
        }

    highlightColor = 14483473;
    isLoaded = false;
    confirmLabel = 303;
    backLabel = 3;
    }

    private static final void drawSquadEditor()
    {
    handleKeyInput();
    if ((keyState[4] & 0x40) != 0)
        {
        setNextState(-1);
        }
    else if ((keyState[4] & 0x20) != 0)
        {
        headerValue = coinCount;
        for (int i = 0; i < 16; i++)
            {
            byte[] stats = squads[squadBase + i].skills;
            int packedStats = 0;
            for (int k = 0; k < 6; k++)
                {
                // Six stats at four bits each make a 24-bit value, so stats {1,2,3,4,5,6} pack to
                // 0x654321. Bits above the low four of a stat are dropped.
                packedStats |= (stats[k] & 0xf) << (k << 2);
                }

            fixedPositions[i] = packedStats;
            fixedNames[i] = squads[squadBase + i].label;
            }

        openResource("/m");
        loadData(2201, 219);
        closeResource();
        int offset = 0;
        int packed = 0;
        // Rank each team stat against its thresholds, four bits per stat
        for (int stat = 0; 5 != stat; stat++)
            {
            int total = 0;
            for (int k = 0; 16 != k; k++)
                {
                total += squads[squadBase + k].skills[stat];
                }

            int count = 0;
            // The loop advances offset itself, so after each stat it points at the next block of
            // 15 thresholds. Five stats read bytes 0 to 74 of the loaded block, the same 75 bytes
            // that drawLadderStart skips.
            for (int k = offset + 15; k != offset; offset++)
                {
                if ((resourceBytes[offset] & 0xff) <= total)
                    {
                    count++;
                    }
                }

            // count runs from 0 to 15 and fits four bits, so stat 0 lands in bits 0-3 and stat 4
            // in bits 16-19. Only the first five of the six stats are ranked.
            packed |= count << (stat << 2);
            }

        teamData[playerIndex][3] = packed;
        releaseData();
        savePlayerData();
        setNextState(-1);
        pushState(nextScreen);
        nextScreen = 57;
        }
    else if ((keyState[4] & 0x1010) != 0)
        {
        activeSlot = cursorIndex;
        setNextState(80);
        }
    else
        {
        handleKey();
        }
    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(120 + 35, boxY);
        }
    drawDetailPanel((byte) 4);
    // The selected row is passed as a single-bit mask.
    drawSlotGrid(playerIndex, 38 + 2, 59, 1 << cursorIndex, false);
    drawSoftKeys();
    }

    private static final void enterStatEditor()
    {
    cursorIndex = 0;
    highlightColor = 8960972;
    // editStats persists between visits, so coming back from the name screen keeps edits in
    // progress. It is only rebuilt when null.
    if (editStats == null)
        {
        cursorDrawX = 0;
        statTotal = 0;
        screenText = squads[activeSlot].label;
        editStats = new byte[6];
        System.arraycopy(squads[activeSlot].skills, 0, editStats, 0, 6);
        for (int i = 0; i < 6; i++)
            {
            byte value = editStats[i];
            // From 22 on, even slots of cursorState hold each stat's value and odd slots its
            // bound. The bound is value plus coins plus one, capped at 16 so a stat stays within
            // four bits. Value 5 with 3 coins gives 9.
            cursorState[22 + (i << 1)] = value;
            // statTotal is the sum of the stats on entry, and the points taken off later are measured
            // against it.
            statTotal += value;
            if (value + coinCount < 15)
                {
                cursorState[22 + (i << 1) + 1] = value + coinCount + 1;
                }
            else
                {
                cursorState[22 + (i << 1) + 1] = 16;
                }
            }
        }
    cellCodes = menuLists[53];
    initVisibleRows(95);
    confirmLabel = -1;
    backLabel = 3;
    }

    private static final void drawStatEditor()
    {
    handleKeyInput();
    if (cellCodes[cursorIndex] == 103 && softKey == 0)
        {
        // Reset frees every point: all six stats go to 0 and cursorDrawX gets the whole original
        // sum.
        cursorDrawX = statTotal;
        for (int i = 0; i < 6; i++)
            {
            cursorState[22 + (i << 1)] = 0;
            editStats[i] = 0;
            if (coinCount + cursorDrawX < 15)
                {
                cursorState[22 + (i << 1) + 1] = coinCount + cursorDrawX + 1;
                }
            else
                {
                cursorState[22 + (i << 1) + 1] = 16;
                }
            }

        // Setting softKey to -1 keeps the same confirm from also being handled in the branch
        // below.
        softKey = -1;
        }
    else
        {
        if (softKey == 0 && cellCodes[cursorIndex] == 104)
            {
            // Commit banks the freed points into coinCount and writes the stats and name back to
            // the roster entry.
            coinCount += cursorDrawX;
            cursorDrawX = 0;
            System.arraycopy(editStats, 0, squads[activeSlot].skills, 0, 6);
            squads[activeSlot].label = screenText;
            }
        updateCursor(true);
        if (cellCodes[cursorIndex] >= 96 && cellCodes[cursorIndex] <= 101 && (keyState[4] & 0x280c) != 0)
            {
            // cursorIndex doubles as the stat index, so the six stat rows (codes 96 to 101) must
            // be the first six menu entries.
            editStats[cursorIndex] = (byte) cursorState[22 + (cursorIndex << 1)];
            int statSum = 0;
            for (int stat = 0; stat < 6; stat++)
                {
                statSum += editStats[stat];
                }

            // cursorDrawX is the points freed, the original sum minus the current sum. All six
            // bounds are then recomputed from it.
            cursorDrawX = statTotal - statSum;
            for (int stat = 0; stat < 6; stat++)
                {
                int value;
                if ((value = cursorState[22 + (stat << 1)]) + coinCount + cursorDrawX < 15)
                    {
                    cursorState[22 + (stat << 1) + 1] = value + coinCount + cursorDrawX + 1;
                    }
                else
                    {
                    cursorState[22 + (stat << 1) + 1] = 16;
                    }
                }

            }
        }
    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(96 + 21, boxY);
        drawScrollBar(18, 42, false);
        drawText(screenText, 20, 25, Graphics.VCENTER | Graphics.LEFT);

        // The shown budget is banked coins plus the points freed in this edit.
        drawText((new StringBuffer()).append(String.valueOf(coinCount + cursorDrawX)).append(' ').append(strings[27])
                        .toString(), 145, 25, Graphics.VCENTER | Graphics.RIGHT);
        drawRadarChart(squads[activeSlot].skills, editStats, 1, cellCodes[cursorIndex] == 101);
        }

    drawList(null);
    drawSoftKeys();
    }

    private static final void initNameChars()
    {
    cursorIndex = 0;
    confirmLabel = 303;
    backLabel = 3;
    int length;
    char[] chars = new char[length = screenText.length()];
    screenText.getChars(0, length, chars, 0);
    nameChars = new byte[12];
    // Store each character of the name as its index in the character set
    for (int k = 0; k < 12 && k < length; k++)
        {
        int charIndex = 0;
        // The search stops only on a match, so each of the first 12 characters of the name must
        // occur in charBuffer. Positions past the name's length stay at index 0.
        while (charBuffer[charIndex++] != chars[k])
            ;
        nameChars[k] = (byte) (charIndex - 1);
        }

    }

    private static final void handleNameInput()
    {
    handleKeyInput();
    if (softKey != -1)
        {
        setNextState(-1);
        if (softKey == 0)
            {
            String name;
            int i;
            for (name = "", i = 0; i < 12;)
                {
                name = (new StringBuffer()).append(name).append(charBuffer[nameChars[i++]]).toString();
                }

            // A name that is blank after trimming leaves the previous name in place.
            if ((name = name.trim()).length() > 0)
                {
                screenText = name;
                }
            }

        return;
        }
    if ((keyState[4] & 0x2008) != 0)
        {
        // The cursor wraps over the 12 positions. The character index below wraps over the 56
        // entries of charBuffer.
        cursorIndex = (cursorIndex + 1) % 12;
        }
    else if ((keyState[4] & 0x804) != 0)
        {
        if (cursorIndex == 0)
            {
            cursorIndex = 12;
            }
        cursorIndex--;
        }
    else if ((keyState[4] & 0x8203) != 0)
        {
        int charIndex = nameChars[cursorIndex];
        if ((keyState[4] & 0x8002) != 0)
            {
            charIndex = (charIndex + 1) % 56;
            }
        else
            {
            if (charIndex == 0)
                {
                charIndex = 56;
                }
            charIndex--;
            }
        nameChars[cursorIndex] = (byte) charIndex;
        }

    if ((repaintFlag & -2) != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(52 + 64, boxY);
        }
    if (repaintFlag != 0)
        {
        graphics.setColor(7829367);
        graphics.fillRect(0, 72, 176, 65);
        drawDivider(72, 137, (byte) 3);
        graphics.setColor(10066329);
        setFont(titleFont, titleCharMap);
        // Twelve 13-pixel slots starting at x=11 end at 167, inside the 176-pixel width.
        for (int k = 11, l = 0; l < 12; l++)
            {
            drawText(String.valueOf(charBuffer[nameChars[l]]), k + 5, 92 + 5 + 12, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.fillRect(k, 92 + 5 + 5 + 9, 11, 2);
            if (cursorIndex == l)
                {
                drawRegionTransformed(graphics, scrollArrowImage, 0, 0, 9, 6, Sprite.TRANS_MIRROR_ROT180, k + 1, 86, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(scrollArrowImage, k + 1, 138 - 23, Graphics.TOP | Graphics.LEFT);
                }

            k += 13;
            }

        setFont(textFont, textCharMap);
        }

    drawSoftKeys();
    }

    private static final void enterLadderOpponent()
    {
    // Entries come in groups of eight, so currentLevel 19 gives group 2.
    colWidth = currentLevel / 8;
    cellCodes = menuLists[54];
    initVisibleRows(50);
    if (defaultLabels == null)
        {
        openResource("/o");
        loadData(0, 23180);
        closeResource();
        defaultLabels = new String[32];
        int i = 32;
        while (i-- > 0)
            {
            int offset = teamEntries[i];
            try
                {
                offset += 149;
                // Each label is a two-byte big-endian length followed by its bytes, the layout
                // readUTF expects. The +2 makes the stream cover the length prefix as well. A
                // label that fails to read stays null.
                int length = ((resourceBytes[offset] & 0xff) << 8 | resourceBytes[offset + 1] & 0xff) + 2;
                defaultLabels[i] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, offset, length)));
                }
            catch (Throwable ignored)
                {
                }
            }
        }
    releaseData();
    pageLabels = new String[8];
    loadOptionLines(8, 106);
    backLabel = 3;
    }

    private static final void drawLadderOpponent()
    {
    handleKeyInput();
    if (isKeyPressed(4))
        {
        loadOptionLines(8, 106);
        }
    else
        {
        updateCursor(true);
        if (softKey == 0)
            {
            // The status screen turns this same cursorState[2] into its x 0.8 to x 1.4 multiplier.
            cursorState[2] = colWidth;
            // With playerIndex 0 or 1, this picks the other side.
            opponentIndex = 1 - playerIndex;
            // Group 2 with cursor 3 selects teamEntries entry 19.
            int entry = (colWidth << 3) + cursorIndex;
            chosenTeams[opponentIndex] = entry;
            openResource("/o");
            loadData(0, 23180);
            closeResource();
            readTeam(opponentIndex, teamEntries[entry]);
            releaseData();
            buildTeamIcon(opponentIndex);
            }
        }
    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(100 + 15, titleY);
        drawInterlaced(graphics, bandImage, 0, 18 + 30, titleBarHeight);
        drawText(strings[105 + colWidth], 88, 48 - titleBarHeight, Graphics.HCENTER | Graphics.VCENTER);
        drawCursorTab(cursorIndex, 30, 93 + 45, 45 - titleBarHeight);
        }

    drawList(pageLabels);
    drawSoftKeys();
    }

// Main game canvas; screens are driven by a stack of 7-bit state codes
    private static final void enterLevelScreen() {
        if (lastTime == 0L) {
            initStateStack();
        }
        // Clears match data left over from a previous game before the level list is built.
        GameState.scorers = null;
        GameState.goalEntries = null;
        GameState.replayFrames = null;
        GameState.statusText = null;
        currentLabel = null;
        resetScreen();
        // five sublevels per difficulty
        colWidth = (currentLevel = unlockedLevel) / 5;
        cellCodes = menuLists[58];
        initVisibleRows(50);
        // The "Level N" labels are built once and numbered from 1.
        if (defaultLabels == null) {
            defaultLabels = new String[20];
            for (int i = 0; i < 20; i++) {
                defaultLabels[i] = strings[280] + " " + (i + 1);
            }
        }
        pageLabels = new String[20];
        loadOptionLines(5, 111);
        backLabel = 3;
    }

    private static final void drawLevelScreen() {

        handleKeyInput();
        if (isKeyPressed(4)) {
            loadOptionLines(5, 111);
        } else {

            updateCursor(true);
            if (softKey == 0) {
                int level;
                // For example, cursor row 3 in group 2 gives level 13.
                challengeLevel = level = cursorIndex + colWidth * 5;
                openResource("/m");
                // The level data is read into memory and the resource is released before "/o" is
                // opened.
                byte tmpData[] = readBytes(2476, 198);
                releaseData();
                int pos = 0;
                // skip the records of the preceding levels
                for (; 0 != level; level--) {
                    pos += 7;
                    pos += tmpData[pos] << 1;
                    pos++;
                }
                openResource("/o");
                loadData(0, 23180);
                closeResource();
                // The slot id is a big-endian 16-bit value, read high byte first.
                readTeam(0, (tmpData[pos++] & 0xff) << 8 | tmpData[pos++] & 0xff);
                chosenTeams[0] = teamData[0][1];
                buildTeamIcon(0);
                readTeam(1, (tmpData[pos++] & 0xff) << 8 | tmpData[pos++] & 0xff);
                chosenTeams[1] = teamData[1][1];
                buildTeamIcon(1);
                initPaths();
                // The two squads, which the level's goal entries and the team sheets of screen 85 use
                loadPlayers(true, true);
                // The player plays side 0: the objectives count its goals in scores[0]
                playerIndex = 0;
                opponentIndex = 1;
                kitChoice[0] = 0;
                kitChoice[1] = 1;
                GameState.scorers = new Car[5];
                GameState.goalEntries = new byte[10];
                GameState.scores[0] = 0;
                GameState.scores[1] = 0;
                GameState.scores[2] = 0;
                GameState.scores[3] = 0;
                GameState.scores[4] = 5;
                GameState.scores[5] = 5;
                difficulty = (tmpData[pos++]);
                conditionIndex = (tmpData[pos++]);
                locationIndex = (tmpData[pos++]);
                for (int count = tmpData[pos++]; 0 != count; count--) {
                    byte idx = tmpData[pos++];
                    Car player;
                    (player = squads[idx]).side = idx / 16;
                    GameState.addGoal(player.side, player, tmpData[pos++]);
                }
                releaseData();

                setFont(textFont, textCharMap);
                currentLabel = "";
                StringBuffer string_buffer = new StringBuffer();
                if (0 != difficulty) {
                    string_buffer.append(strings[280 + difficulty].replace('|', ' '));
                    string_buffer.append(' ');
                    if (GameState.scores[0] < GameState.scores[1]) {
                        string_buffer.append(strings[294].replace('|', ' '));
                    } else {
                        string_buffer.append(strings[295].replace('|', ' '));
                    }
                    currentLabel += wrapText(string_buffer, 158) + "||";
                    string_buffer.delete(0, string_buffer.length());
                }
                string_buffer.append(strings[289 + locationIndex].replace('|', ' '));
                string_buffer.append(' ');
                // Condition codes are paired, so 2 and 3 both show strings[287].
                string_buffer.append(strings[286 + (conditionIndex >> 1)].replace('|', ' '));
                currentLabel += wrapText(string_buffer, 158);
            }
        }
        if (repaintFlag != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(280, titleY);
            drawInterlaced(graphics, bandImage, 0, 0x30, titleBarHeight);
            drawText(strings[105 + colWidth], 88, 0x30 - titleBarHeight, Graphics.HCENTER | Graphics.VCENTER);
            drawCursorTab(cursorIndex, 30, 138, 45 - titleBarHeight);
        }
        drawList(pageLabels);
        drawSoftKeys();
    }

    private static final void enterLevelResult() {
        if (softKey == -1) {
            lastTime = 0L;
            restoreMenuImages(true);
            backLabel = -1;
            if (levelWon) {
                screenText = strings[285];
                // unlock next sublevel
                if (unlockedLevel < 19 && challengeLevel == unlockedLevel) {
                    unlockedLevel++;
                    saveSettings();
                }
                MusicMidlet.playMusic(12);
            } else {
                screenText = strings[284];
                MusicMidlet.playMusic(13);
            }
        } else {
            backLabel = 3;
        }
        setFont(titleFont, titleCharMap);
        int labelWidth = measureText(strings[280]);
        setFont(textFont, textCharMap);
        // Centres a block of label + 6 + 22 px on the 176 px screen and places the number box just
        // after the label. For example, a label width of 40 gives 88 - 34 + 43 = 97.
        cursorDrawX = 88 - (labelWidth + 6 + 22 >> 1) + labelWidth + 3;
        menuItems = new int[7];
        menuItems[0] = -1;
        menuItems[1] = 9;
        menuItems[4] = measureLines(currentLabel);
        menuItems[5] = 127;
        menuItems[6] = 61;
        // A short wrapped label gets a different anchor and position than one that reaches the
        // limit in menuItems[6].
        if (menuItems[4] < menuItems[6]) {
            menuItems[2] = 157;
            menuItems[3] = 6;
        } else {
            menuItems[2] = 127;
            menuItems[3] = 20;
        }
        delayTicks = 30;
        confirmLabel = 303;
    }


    private static final void drawLevelResult() {

        handleKeyInput();
        if (softKey == 1) {
            setNextState(-1);
            return;
        }
        if (softKey == 0) {
            // An empty state stack means there is no screen to return to, so screen 84 is pushed
            // as the return target before screen 57 is shown.
            if (lastTime == 0L) {
                pushState(84);
                nextScreen = 57;
                return;
            }
            setNextState(7);
            return;
        }
        scrollMenuItem(0);
        // Bit 0 of repaintFlag alone does not trigger the full redraw; only the list and HUD are
        // refreshed.
        if ((repaintFlag & ~01) != 0) {
            drawBackground(0, 0x667788);
            graphics.setColor(0xeeeeee);
            graphics.fillRect(cursorDrawX + 3, titleY - 8, 22, 16);
            graphics.setColor(0x777777);
            graphics.fillRect(cursorDrawX + 4, titleY - 7, 20, 14);
            graphics.setColor(0xcccccc);
            graphics.fillRect(cursorDrawX + 5, titleY - 6, 18, 6);
            graphics.setColor(0xaaaaaa);
            graphics.fillRect(cursorDrawX + 5, titleY, 18, 6);
            setFont(titleFont, titleCharMap);
            drawText(strings[280], cursorDrawX - 3, titleY, Graphics.VCENTER | Graphics.RIGHT);
            drawText(String.valueOf(challengeLevel + 1), cursorDrawX + 14, titleY, Graphics.HCENTER | Graphics.VCENTER);
            setFont(textFont, textCharMap);
            drawSummary();
            drawScores();
            if (0 == lastTime) {
                setFont(titleFont, titleCharMap);
                drawText(screenText, 88, 81, Graphics.HCENTER | Graphics.VCENTER);
                setFont(textFont, textCharMap);
            } else {
                graphics.setColor(0x777777);
                graphics.fillRect(0, 0x34, 176, 53);
                drawDivider(52, 105, (byte) 0);
                drawSlotGrid(0, 0x2c, 0x4e, 0, false);
                drawSlotGrid(1, 0x84, 0x4e, 0, true);
            }
            drawInterlaced(graphics, bandImage, 0, 116, titleBarHeight);
            drawText(strings[103], 88, 116 - titleBarHeight, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawWrappedText(currentLabel, '|', menuItems[1], menuItems[2], menuItems[3], 0x000000);
        drawSoftKeys();
    }

    private static final void enterPauseMenu() {
        // Records the tick count when state 63 was left for this one in mode 0x40.
        if (screenMode == 0x40 && previousScreen == 63) {
            savedPaintCount = paintCount;
        }

        animPhase = 0;
        if (screenMode == 0x10) {
            if (inputState == -1) {
                cellCodes = menuLists[20];
            } else {
                cellCodes = menuLists[19];
            }
        } else if ((screenMode & 0x84) != 0) {
            cellCodes = menuLists[18];
        } else {
            if (screenMode == 0x20) {
                cellCodes = menuLists[21];
                setCellLocked(87, GameState.attempts > 2);
            } else if (screenMode == 0x40) {
                cellCodes = menuLists[22];
            } else {
                cellCodes = menuLists[17];
                // Command 87 stays locked unless this player's team has a ball holder in action or
                // event 3, 7 or 8, and the AI counter for this player is not positive.
                setCellLocked(87, GameState.side != playerIndex
                        || GameState.setPieceTaker == null
                        || (GameState.setPieceTaker.action != 8 && GameState.setPieceTaker.pendingAction != 8
                        && GameState.setPieceTaker.action != 3
                        && GameState.setPieceTaker.pendingAction != 3 && GameState.setPieceTaker.action != 7
                        && GameState.setPieceTaker.pendingAction != 7) || Car.controlState[3 + playerIndex] > 0);
            }


            // Command 64 is enabled only when replay data has been recorded.
            if (GameState.recordedCount > 0 && GameState.replayFrames != null) {
                setCellLocked(64, false);
            } else {
                setCellLocked(64, true);
            }
        }

        // The resume row's text; 224 covers modes 0x20, 0x40 and 0x80.
        if ((screenMode & 224) != 0) {
            setCellValue(63, 44);
        } else if (screenMode == 0x04) {
            setCellValue(63, 336);
        } else if (screenMode == 0x10) {
            setCellValue(63, 337);
        } else {
            setCellValue(63, 335);
        }
        initVisibleRows(-1);
        backLabel = 3;
        frameRate = 12;
        delayTicks = 0;
    }

    private static final void drawPauseMenuScreen() {

        if (screenMode == 0x20) {
            // In mode 0x20, state 3 is queued once the delay has run out.
            if (delayTicks > 0) {
                delayTicks--;
            } else {
                backLabel = 3;
            }
        }

        if (delayTicks == 0) {
            handleKeyInput();
            if (softKey == 0 && cellCodes[cursorIndex] == 91) {
                // The 16 ticks of delay keep the confirmation overlay on screen and block input
                // until they run out.
                delayTicks = 16;
                softKey = -1;
                backLabel = -1;
                confirmLabel = -1;
                // Saved record layout: stage, attempts, total score as 16 bits big-endian, key
                // binding, board value as 16 bits, ball holder rate and one setting. Values wider
                // than their bytes are truncated. GameState.setPieceTaker must be non-null here.
                byte[] tmpData = new byte[9];
                tmpData[0] = (byte) GameState.shotIndex;
                tmpData[1] = (byte) GameState.attempts;
                tmpData[2] = (byte) (GameState.totalScore >> 8);
                tmpData[3] = (byte) (GameState.totalScore);
                tmpData[4] = (byte) teamLists[playerIndex];
                tmpData[5] = (byte) (teamData[playerIndex][0] >> 8);
                tmpData[6] = (byte) (teamData[playerIndex][0]);
                tmpData[7] = (byte) GameState.setPieceTaker.squadIndex;
                tmpData[8] = (byte) cursorState[2];
                saveRecordData("fkcp", tmpData, tmpData.length);
                // Flag 0x10 in the settings records that a saved match exists.
                flagBits |= 0x10;
                saveSettings();
            } else {
                updateCursor(true);
            }
        }

        if ((repaintFlag & ~01) != 0) {
            GameState.drawFrame();
            drawHeader(311);
            fillBackground(listTop);
        }
        drawList((String[]) null);
        if (delayTicks > 0) {
            graphics.setColor(0x777777);
            graphics.fillRect(0, 0x59, 176, 30);
            drawDivider(0x59, 119, (byte) 0);
            drawWrappedText(strings[98], '|', 88, 104, Graphics.HCENTER | Graphics.VCENTER, -1);
        }
        drawSoftKeys();
    }

    private static final void enterMatchPlay() {
        pruneImages();
        lastTime = 0L;
        frameRate = 11;
        GameState.paused = false;
        // A hide during the loading pauses the match at once; the flag is handled once.
        GameState.paused = GameState.hiddenWhileLoading;
        GameState.hiddenWhileLoading = false;
        GameState.extended = cursorState[10] == 0;

        // Music is chosen only when screenMode has none of the bits 0x80, 0x10 and 0x04.
        if ((screenMode & 0x94) == 0) {
            if (GameState.actionState == 0 || GameState.actionState == 16) {
                MusicMidlet.playClip(9, true);
            } else if (GameState.actionState == 3) {
                if (0 != (GameState.inputFlags & 0xc)) {
                    MusicMidlet.playClip(9, false);
                }
            }
        }
        pruneImages();
    }

    private static final void playMatchFrame() {
        // A replay that has started (a goal's) goes to the replay screen before a pause opens the
        // pause menu. The match still advances in both cases.
        if (GameState.replaying) {
            setNextState(64);
        } else if (GameState.paused) {
            setNextState(62);
        }
        GameState.updateFrame();
        GameState.drawFrame();

    }

    /**
     * Loads the font and the disclaimer text, wrapping the text into lines separated by '|'
     */
    private static final void loadDisclaimer() {
        openResource("/0");
        loadCharMap(textCharMap, 17058, 0x7f);
        (textFont = new AnimatedSprite(1, GameState.loadBytes(17185, 508), null)).setImage(0, GameState.loadImage(17693, 1056));
        textFont.regionData[0] = GameState.loadBytes(18749, 456);
        textFont.updateOffset(0);
        setFont(textFont, textCharMap);
        releaseData();


        {
            screenText = null;
            openResource("/disclaimer");

            if (resourceStream != null) {
                try {
                    byte data[] = new byte[resourceStream.available()];
                    resourceStream.read(data);
                    screenText = new String(data);
                } catch (IOException e) {

                }
            }
            releaseData();

            // Without a disclaimer resource, the screen is skipped and state 3 follows.
            if (screenText == null) {
                setNextState(3);
                return;
            }

            int idx = 0;
            int pos = 0;
            int len = screenText.length();

            for (int i = 0; i < len; ++i) {

                // Carriage returns are dropped so that a CR LF pair yields a single line break.
                // len is recomputed because the string got shorter.
                if (screenText.indexOf(13, i) == i) {
                    screenText = screenText.substring(0, i)
                            + screenText.substring(i + 1, len);
                    len = screenText.length();
                }

                // Line feeds become '|', the separator drawWrappedText splits on, and pos marks
                // the start of the new line. The line's last word is measured first, as a space
                // would have it.
                if (screenText.indexOf(10, i) == i) {
                    screenText = screenText.substring(0, i) + '|'
                            + screenText.substring(i + 1, len);
                    len = screenText.length();
                    if (measureText(screenText.substring(pos, i)) > 165) {
                        screenText = screenText.substring(0, idx) + '|'
                                + screenText.substring(idx + 1, len);
                    }
                    pos = i;
                    idx = i;
                } else {
                    if (screenText.charAt(i) == ' '
                            || screenText.charAt(i) == '|') {
                        int sp = screenText.indexOf(' ', idx + 1);
                        String word = screenText.substring(pos, sp);

                        // When the text from the line start to the next space is wider than 165
                        // px, the previous space at idx becomes a line break.
                        if (measureText(word) > 165) {
                            pos = idx;
                            screenText = screenText.substring(0, pos) + '|'
                                    + screenText.substring(pos + 1, len);
                        }

                        idx = sp;
                        i = sp;
                    }
                }
            }
            // The text's last word, which no space follows, is measured too.
            if (measureText(screenText.substring(pos)) > 165) {
                screenText = screenText.substring(0, idx) + '|'
                        + screenText.substring(idx + 1, len);
            }
        }

        // The disclaimer stays up for 36 ticks.
        delayTicks = 12 * 3;
    }

    private static final void drawDisclaimer() {

        // A white screen is drawn while the state change queued by loadDisclaimer takes effect.
        if (screenText == null) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
            return;
        }

        if (repaintFlag != 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 176, 208);
            drawWrappedText(screenText, '|', 88, 104, Graphics.HCENTER | Graphics.VCENTER, -1);
        }

        // Advances to state 3 once the 36 ticks have elapsed.
        if (--delayTicks < 0) {
            setNextState(3);
        }
    }

    private static final void drawInfoPage() {
        handleKeyInput();
        if (softKey == 0) {
            setNextState(27);
            // Discards the entry setNextState just pushed, so screen 27 does not return to this
            // one.
            popState();
        } else if (softKey == 1) {
            setNextState(-1);
        }
        if (repaintFlag != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(140, titleY);
            drawCenteredText(strings[102], 104 - (animPhase >> 1));
        }
        drawSoftKeys();
    }

    /**
     * Set next state (screen).
     *
     * @param state State to show, or -1 to return to the previous one
     */
    public final static void setNextState(int state) {
        if (state == -1) {
            nextScreen = popState();
            return;
        }
        nextScreen = state;
        // The current screen is pushed so that a later setNextState(-1) returns to it.
        pushState(activeIndex);
    }

    private static final void pushState(int state) {
        // Entries are ORed in unmasked, so a state above 127 would bleed into the entry below it.
        // A long holds nine 7-bit entries; a tenth push shifts the oldest out of the top.
        lastTime = ((lastTime << 7) | state);
    }

    private final static int popState() {
        // Takes the low 7 bits, which is the most recent push. On an empty stack this returns 0
        // and leaves lastTime at 0, so lastTime == 0 elsewhere means "nothing to go back to".
        int state = (int) (lastTime & ((1 << 7) - 1));
        lastTime >>>= 7;
        return state;
    }

    private static final void initStateStack() {
        lastTime = 0L;
        // State 5 sits at the bottom of the stack, so it is the last screen reached by going back.
        pushState(5);
        if ((screenMode & 6123) != 0) {
            pushState(6);
        }
        loadCupBackdrop();
    }

    /**
     * Repaints and sleeps to hold the frame rate.
     */
    public final void run() {
        ((Canvas) this).repaint();
        // frameRate must be positive. For example, 12 gives a budget of 83 ms per frame after the
        // previous frame's end.
        long targetFrameTime = lastFrameTime + (1000 / frameRate);
        try {
            long sleepTime = (targetFrameTime - System.currentTimeMillis());
            // Always sleeps at least 2 ms, even when the frame ran over budget, so other threads
            // get time.
            if (sleepTime < 2L) {
                sleepTime = 2;
            }
            Thread.sleep(sleepTime);
        } catch (Exception exception) {
        }

        // The timestamp is taken after sleeping, so the next budget counts from the end of this
        // frame.
        lastFrameTime = System.currentTimeMillis();
    }

/**
 * Canvas whose paint() drives a static state machine. Each call samples keys, runs the old state's
 * exit handler and the new state's entry handler when nextScreen changed, runs the current state's
 * frame handler, then queues run(). Every field is static, so all instances share it.
 */
    public final void paint(Graphics g) {
        graphics = g;
        // Counts painted frames; the exit from state 62 can overwrite it with savedPaintCount.
        paintCount++;
        // key edge detection: pressed, released and repeat slots
        keyState[0] = keyMask;
        // [3] is the inverse of the current mask. [4] keeps only latched bits that are still held,
        // and [9] only bits that are still up. A latched key therefore drops out of [4] on the
        // frame it is released.
        keyState[3] = ~keyState[0];
        keyState[4] &= keyState[0];
        keyState[9] &= keyState[3];
        keyState[5] = 0;
        keyState[6] = 0;
        // [7] remembers the last latched key set, and [8] counts frames since [4] went empty.
        // While the same set stays latched, or is latched again after one or two empty frames, [6]
        // reports it each frame. After exactly three empty frames, [5] reports it once. Both are
        // cleared above, so each lasts a single frame.
        if (keyState[4] != 0) {
            if (keyState[4] != keyState[7]) {
                keyState[7] = keyState[4];
            } else if (keyState[8] < 3) {
                keyState[6] = keyState[7];
            }
            keyState[8] = 0;
        } else {
            keyState[8]++;
            if (keyState[8] == 3) {
                keyState[5] = keyState[7];
            }
        }
        int held;
        // Bits of 0x1ef0f held now go to [1], and [2] is reloaded to 8. After release [1] keeps
        // the last value for eight more frames: a key let go on frame 10 is still in [1] through
        // frame 17 and is cleared on frame 18.
        if ((held = keyState[0] & 0x1ef0f) != 0) {
            keyState[1] = held;
            keyState[2] = 8;
        } else if (keyState[2] != 0) {
            keyState[2]--;
        } else {
            keyState[1] = 0;
        }
        // A transition runs only when nextScreen differs from the active state. Exit handlers that
        // reassign nextScreen redirect the entry switch below to the new value.
        if (nextScreen != activeIndex) {
            new StringBuffer().append("Exit state: ").append(activeIndex).toString();
            // leave the current state
            switch (activeIndex) {
                case 0:
                    // Character '1' plus the language index in cursorState[4] names the string
                    // bundle, so index 2 loads '3'.
                    strings = loadStrings((char) (49 + cursorState[4]), 440);
                    setCellValue(79, 244);
                    setLayoutMode(2);
                    setCellLevel(79, 0);
                    break;
                case 2:
                    saveVersion = 1;
                    saveSettings();
                    break;
                case 3:
                    splashImage = null;
                    splashLogoImage = null;
                    finishIntro();
                    prepareMenus(true);
                    break;
                case 4:
                    titlePicture = null;
                    break;
                case 6:
                    loadTeamData();
                    break;
                case 7:
                    screenText = null;
                    keyMask = 0;
                    break;
                case 14:
                    saveSettings();
                    break;
                case 16:
                    // Images are released only on the way to state 62.
                    if (nextScreen == 62) {
                        releaseAllImages();
                    }
                    break;
                case 20:
                case 21:
                    menuItems = null;
                    break;
                case 22:
                    menuItems = null;
                    break;
                case 26:
                case 51:
                    screenText = null;
                    // This runs only when softKey is 0 and the previous state was not 5. In demo
                    // mode other than type 2, the intended target is pushed and state 24 is
                    // entered first.
                    if (softKey == 0 && previousScreen != 5) {
                        resetGame(true);
                        if (demoMode && demoType != 2) {
                            pushState(nextScreen);
                            nextScreen = 24;
                        }
                    }
                    break;
                case 27:
                    saveSettings();
                    if ((screenMode & 0xf00) == 0) {
                        competitionPictures = null;
                    }
                    break;
                case 28:
                    loadSavedGame();
                    break;
                case 29:
                    if (softKey == 0) {
                        // cupType 0 only clears the binding and skips the bonus image reload
                        // below.
                        if (cupType == 0) {
                            teamLists[playerIndex] = 0;
                            break;
                        }
                        if (screenMode == 2048) {
                            if (4 == cupType) {
                                // The 350 ms pause delays track 11. An interrupted sleep is
                                // ignored and the track still plays.
                                try {
                                    Thread.sleep(350L);
                                } catch (Exception ignored) {}
                                MusicMidlet.playMusic(11);
                            }
                            backdropImage = null;
                            loadCupBackdrop();
                        }
                    }
                    break;
                case 32:
                    releaseData();
                    break;
                case 33:
                case 34:
                    if (softKey == 0) {
                        // cellData has three shorts per cell code, and the first becomes titleLabel.
                        titleLabel = cellData[cellCodes[cursorIndex] * 3];
                        teamLists[playerIndex] = currentTeamSelection();
                        currentLevel = 0;
                    }
                    break;
                case 35:
                    if (softKey == 0) {
                        initStateStack();
                    }
                    cupImage = null;
                    break;
                case 36:
                    bracketCupImage = null;
                    break;
                case 41:
                    if (softKey == 0) {
                        int binding;
                        // keyMapPairs holds pairs, and cursorDrawX selects the first value of a
                        // pair. Demo mode replaces it with 9 or 10 depending on demoType. The
                        // binding goes to playerIndex when that player has no teamData entry,
                        // otherwise to the opponentIndex slot.
                        if (!demoMode) {
                            binding = keyMapPairs[cursorDrawX << 1];
                        } else if (demoType != 1) {
                            binding = 9;
                        } else {
                            binding = 10;
                        }
                        if (teamData[playerIndex] == null) {
                            teamLists[playerIndex] = binding;
                            break;
                        }
                        teamLists[opponentIndex] = binding;
                    }
                    break;
                case 44:
                    if (softKey == 0 && cellCodes[cursorIndex] == 77) {
                        GameState.resetGame(3);
                    }
                    break;
                case 46:
                    menuItems = null;
                    break;
                case 47:
                    if (nextScreen == 62) {
                        releaseAllImages();
                    }
                    break;
                case 48:
                    setCellLocked(63, false);
                    if (softKey == 1) {
                        GameState.syncStatus(true);
                        releaseAllImages();
                    }
                    break;
                case 52:
                    {
                        short selectedCode;
                        // Codes 69, 70 and 0 leave without recording results, unlocks or calling
                        // resetGame.
                        if ((selectedCode = cellCodes[cursorIndex]) != 69 && selectedCode != 70 && selectedCode != 0) {
                            lastTime = 0L;
                            if (demoMode && demoType != 2) {
                                pushState(nextScreen);
                                nextScreen = 24;
                            }
                            // Mode 4096 is a ladder. Each win over the opponent whose
                            // chosenTeams entry equals currentLevel climbs one step, up to 31.
                            // A win at step 31 sets unlock bit 4 instead, which blocks further
                            // climbing. Every qualifying win adds 5 bonus points. 53 is entered
                            // next, with 57 and the original target pushed behind it.
                            if (screenMode == 4096) {
                                if ((unlockFlags & 4) == 0 && (GameState.matchFlags & 1) == playerIndex
                                        && chosenTeams[opponentIndex] == currentLevel) {
                                    if (currentLevel < 31) {
                                        currentLevel++;
                                    } else {
                                        unlockFlags |= 4;
                                    }
                                    headerValue += 5;
                                    saveLadderStep();
                                    pushState(nextScreen);
                                    pushState(57);
                                    nextScreen = 53;
                                }
                            } else if ((screenMode & 0xf00) != 0) {
                                int savedLevel = currentLevel;
                                byte savedFlags = 0;
                                int outcome;
                                // This branch runs when neither the 0x100 nor the 0x400 bit of
                                // screenMode is set and group play (flag 1) is off. Both branches
                                // yield the same outcome codes: 0 carries on, 1 means the player
                                // is out, 2 means the player won the competition.
                                if ((screenMode & 0x500) == 0 && (competitionFlags & 1) == 0) {
                                    // round played as a table: simulate every other fixture
                                    savedFlags = competitionFlags;
                                    int result = 0;
                                    // Each fixture takes eight bytes. [0] is the winning team or
                                    // -1, [1] holds the 0x30 result bits (0x10 marks a shootout),
                                    // and [2]/[3] are home and away goals. [4]/[5] hold the second
                                    // score pair, which is the shootout for simulated ties.
                                    // [6]/[7] are each side's goal total for the tie.
                                    matchResults = new byte[fixtureCount << 3];
                                    for (int match = 0; fixtureCount != match; match++) {
                                        int base = match << 3;
                                        byte home = fixtures[match << 1];
                                        byte away = fixtures[(match << 1) + 1];
                                        int winner = -1;
                                        if (playerMatchIndex == match) {
                                            byte opponent = fixtures[(playerMatchIndex << 1) + opponentIndex];
                                            int playerRow = playerTeam * 3;
                                            int opponentRow = opponent * 3;
                                            matchResults[base + 2 + playerIndex] = (byte) GameState.scores[playerIndex];
                                            matchResults[base + 4 + playerIndex] = (byte) ((GameState.scores[2 + playerIndex] & 0xff)
                                                    + GameState.scores[4 + playerIndex]);
                                            // In knockout play teamTallies has three shorts per team:
                                            // ties won, goals scored as home side and goals scored
                                            // as away side. The player's goals go to column 1 or 2
                                            // by the player's side, matching how simulated ties
                                            // credit home goals to column 1 and away goals to
                                            // column 2.
                                            teamTallies[playerRow + 1 + playerIndex] += (short) GameState.scores[playerIndex];
                                            matchResults[base + 2 + opponentIndex] = (byte) GameState.scores[opponentIndex];
                                            matchResults[base + 4 + opponentIndex] = (byte) ((GameState.scores[2 + opponentIndex] & 0xff)
                                                    + GameState.scores[4 + opponentIndex]);
                                            teamTallies[opponentRow + 1 + opponentIndex] += (short) GameState.scores[opponentIndex];
                                            // The player's tie is settled only when ties are
                                            // single-leg (flag 4 clear) or this is the second leg
                                            // (flag 8 set). Otherwise winner stays -1 and both
                                            // goal columns carry over to the return match.
                                            if ((competitionFlags & 4) == 0 || (competitionFlags & 8) != 0) {
                                                int winnerRow;
                                                if ((GameState.matchFlags & 1) == playerIndex) {
                                                    winnerRow = playerRow;
                                                    winner = playerTeam;
                                                } else {
                                                    winnerRow = opponentRow;
                                                    winner = opponent;
                                                    result = 1;
                                                }
                                                matchResults[base + 1] = (byte) (GameState.matchFlags & 0x30);
                                                matchResults[base + 6 + playerIndex] = (byte) (teamTallies[playerRow + 1]
                                                        + teamTallies[playerRow + 2]);
                                                matchResults[base + 6 + opponentIndex] = (byte) (teamTallies[opponentRow + 1]
                                                        + teamTallies[opponentRow + 2]);
                                                // The winner's tie count goes up and its goal
                                                // columns are zeroed for its next tie. The loser's
                                                // row is left as it is.
                                                teamTallies[winnerRow]++;
                                                teamTallies[winnerRow + 1] = 0;
                                                teamTallies[winnerRow + 2] = 0;
                                            }
                                            mergeMatchScorers();
                                        } else {
                                            int[] goals = new int[10];
                                            int homeRow = home * 3;
                                            int awayRow = away * 3;
                                            simulateMatch(home, away, goals);
                                            matchResults[base + 2] = (byte) goals[0];
                                            teamTallies[homeRow + 1] += (short) goals[0];
                                            matchResults[base + 3] = (byte) goals[1];
                                            teamTallies[awayRow + 2] += (short) goals[1];
                                            // Ties decided on aggregate use compareAggregate, and
                                            // its -1 (level on aggregate) is handled as a draw. A
                                            // first leg (flag 4 set, no aggregate decision) keeps
                                            // winner at -1.
                                            if (decidesByAggregate()) {
                                                if ((winner = compareAggregate(homeRow, awayRow, null)) == -1) {
                                                    winner = 2;
                                                }
                                            } else if ((competitionFlags & 4) == 0) {
                                                if (goals[0] > goals[1]) {
                                                    winner = 0;
                                                } else if (goals[0] < goals[1]) {
                                                    winner = 1;
                                                } else {
                                                    winner = 2;
                                                }
                                            }
                                            if (winner == 2) {
                                                // draw: penalty shootout weighted by team strength
                                                int[] shootout = goals;
                                                byte awayTeam = away;
                                                // Each side's weight is 5 plus the five low nibbles
                                                // of its third teamEntries value. A strength of
                                                // 0x12345 has nibbles 5, 4, 3, 2 and 1, which gives
                                                // 5 + 15 = 20. Home wins when the roll falls below
                                                // its weight. Both weights are at least 5, so
                                                // neither side is ever certain to win.
                                                int homeStrength = teamEntries[home * 3 + 2];
                                                int awayStrength = teamEntries[awayTeam * 3 + 2];
                                                int homeWeight = 5;
                                                int awayWeight = 5;
                                                for (int nibble = 0; nibble < 5; nibble++) {
                                                    homeWeight += homeStrength >> (nibble << 2) & 0xf;
                                                    awayWeight += awayStrength >> (nibble << 2) & 0xf;
                                                }
                                                int roll = FixedMath.random(homeWeight + awayWeight);
                                                int loserScore;
                                                // The winner always scores one more than the loser.
                                                // When the loser has under 4, the winner also gets
                                                // FixedMath.random(2) extra. A loser on 3 gives 4 or 5
                                                // and a loser on 6 gives exactly 7, so the shootout
                                                // never ends level.
                                                int winnerScore = (loserScore = FixedMath.random(8)) + 1;
                                                if (loserScore < 4) {
                                                    winnerScore += FixedMath.random(2);
                                                }
                                                if (roll < homeWeight) {
                                                    shootout[3] = loserScore;
                                                    shootout[2] = winnerScore;
                                                } else {
                                                    shootout[2] = loserScore;
                                                    shootout[3] = winnerScore;
                                                }
                                                matchResults[base + 4] = (byte) goals[2];
                                                matchResults[base + 5] = (byte) goals[3];
                                                // 16 and 17 keep bit 4 as the shootout mark that
                                                // lands in byte [1]. Bit 0 still selects home (0) or
                                                // away (1) for the team lookup below.
                                                if (goals[2] > goals[3]) {
                                                    winner = 16;
                                                } else {
                                                    winner = 17;
                                                }
                                            }
                                            // Only decided ties write totals and advance a team.
                                            // An undecided first leg leaves both rows untouched.
                                            if (winner != -1) {
                                                matchResults[base + 6] = (byte) (teamTallies[homeRow + 1] + teamTallies[homeRow + 2]);
                                                matchResults[base + 7] = (byte) (teamTallies[awayRow + 1] + teamTallies[awayRow + 2]);
                                                matchResults[base + 1] = (byte) (winner & 0x30);
                                                int winnerRow;
                                                if ((winner & 1) == 0) {
                                                    winner = home;
                                                    winnerRow = homeRow;
                                                } else {
                                                    winner = away;
                                                    winnerRow = awayRow;
                                                }
                                                teamTallies[winnerRow]++;
                                                teamTallies[winnerRow + 1] = 0;
                                                teamTallies[winnerRow + 2] = 0;
                                            }
                                            addSimulatedScorers(goals, home, away);
                                        }
                                        // [0] holds a team id after the lookup above, or -1
                                        // (stored as 0xFF) when nothing was decided.
                                        matchResults[base] = (byte) winner;
                                    }
                                    // The round advances only when the player did not lose.
                                    // Reaching roundCount after advancing means the player has
                                    // won.
                                    if (result == 0) {
                                        advanceRound(true);
                                        if (currentLevel == roundCount) {
                                            result = 2;
                                        }
                                    }
                                    sortScorers();
                                    compactScorers(false);
                                    outcome = result;
                                } else {
                                    matchResults = new byte[fixtureCount << 3];
                                    for (int match = 0; fixtureCount != match; match++) {
                                        int base = match << 3;
                                        byte home = fixtures[match << 1];
                                        byte away = fixtures[(match << 1) + 1];
                                        // Table play has no tie winner, so [0] is always -1 here.
                                        matchResults[base] = -1;
                                        if (playerMatchIndex == match) {
                                            matchResults[base + 2] = (byte) GameState.scores[0];
                                            matchResults[base + 3] = (byte) GameState.scores[1];
                                            // addResult takes each team's start in a table of
                                            // seven values per team.
                                            addResult(home * 7, away * 7, (short) GameState.scores[0], (short) GameState.scores[1]);
                                            mergeMatchScorers();
                                            if ((competitionFlags & 2) != 0) {
                                                recordPairResult(home, away, (short) GameState.scores[0], (short) GameState.scores[1]);
                                            }
                                        } else {
                                            int[] goals = new int[10];
                                            simulateMatch(home, away, goals);
                                            matchResults[base + 2] = (byte) goals[0];
                                            matchResults[base + 3] = (byte) goals[1];
                                            addResult(home * 7, away * 7, (short) goals[0], (short) goals[1]);
                                            addSimulatedScorers(goals, home, away);
                                            if ((competitionFlags & 2) != 0) {
                                                recordPairResult(home, away, (short) goals[0], (short) goals[1]);
                                            }
                                        }
                                    }
                                    int result = 0;
                                    if ((competitionFlags & 1) != 0) {
                                        // Groups are four consecutive teams, and sortStandings orders
                                        // each group inside teamOrder. On the last group round, a
                                        // player outside its group's top two is out. Team 9 is in
                                        // group 8..11 and must sit at teamOrder[8] or
                                        // teamOrder[9].
                                        int groupCount = teamCount >> 2;
                                        for (int group = 0; groupCount != group; group++) {
                                            int first = group << 2;
                                            int skipped = 0;
                                            sortStandings(first, first + 4);
                                        }
                                        int groupStart = playerTeam >> 2 << 2;
                                        if (currentLevel == groupRounds - 1 && teamOrder[groupStart] != playerTeam
                                                && teamOrder[groupStart + 1] != playerTeam) {
                                            result = 1;
                                        }
                                    } else {
                                        sortStandings(0, teamCount);
                                    }
                                    if (result == 0) {
                                        if ((screenMode & 0x100) != 0 && (competitionFlags & 4) != 0) {
                                            // Flips bit 8 only, so two-leg rounds alternate
                                            // between first and second leg.
                                            competitionFlags = (byte) (competitionFlags & ~8 | competitionFlags & 8 ^ 8);
                                        }
                                        // On the last round, first place wins. Mode 1024 counts
                                        // first place only in its second phase (hasLoaded). In
                                        // mode 1024, a top-two finish in the first phase, or a
                                        // finish in places 14 or 15 of the second, sets finished
                                        // instead of ending anything. Every other mode treats a
                                        // finish below first as out.
                                        if (++currentLevel == roundCount) {
                                            if (teamOrder[0] == playerTeam && (screenMode != 1024 || hasLoaded)) {
                                                result = 2;
                                            } else if (screenMode == 1024) {
                                                if (!hasLoaded && (teamOrder[0] == playerTeam || teamOrder[1] == playerTeam)
                                                        || hasLoaded && (teamOrder[15] == playerTeam || teamOrder[14] == playerTeam)) {
                                                    finished = true;
                                                }
                                            } else {
                                                result = 1;
                                            }
                                        }
                                    }
                                    sortScorers();
                                    compactScorers(false);
                                    outcome = result;
                                }
                                // Any decided outcome ends the competition and stores the profile.
                                // Outcome 1 enters 57 now, with 55 pushed behind it.
                                if (outcome != 0) {
                                    competitionOver = true;
                                    deleteCompetitionSave(false);
                                }
                                if (outcome == 1) {
                                    nextScreen = 55;
                                }
                                pushState(nextScreen);
                                nextScreen = 57;
                                // Only outcome 0 writes a save. Outcome 2 enters 53, with 57
                                // pushed behind it.
                                if (outcome != 1) {
                                    if (outcome == 0) {
                                        // save the running competition
                                        int eventCount;
                                        if (scorerList == null) {
                                            eventCount = 0;
                                        } else {
                                            eventCount = scorerList.length;
                                        }
                                        // The record is a 4-byte header, two bytes per teamEntries
                                        // entry, the mode body, one count byte and four bytes per
                                        // queued event. With 16 table teams and 2 events, the
                                        // fixed part is 4 + 32 + 1 + 8 = 45 bytes.
                                        int headerSize = 4 + (tableTeams << 1) + 1 + (eventCount << 2);
                                        int recordSize;
                                        int saveBit;
                                        String recordName;
                                        if (screenMode == 256) {
                                            // Each size must equal what the writes below produce,
                                            // or data overflows or keeps unused bytes. The league
                                            // body is six bytes per team. Mode 1024 adds two bytes
                                            // per team from pendingSlots plus a phase byte. Group
                                            // cups add the bracket when flag 2 is set. Knockout
                                            // cups add teamOrder when flag 0x20 is set, plus three
                                            // teamTallies bytes per table team.
                                            recordSize = headerSize + teamCount * 6;
                                            saveBit = 1;
                                            recordName = "lg";
                                        } else if (screenMode == 1024) {
                                            recordSize = headerSize + ((teamCount << 3) + 1);
                                            saveBit = 4;
                                            recordName = "sc";
                                        } else {
                                            if ((competitionFlags & 1) != 0) {
                                                if ((competitionFlags & 2) != 0) {
                                                    headerSize += bracket.length;
                                                }
                                                recordSize = headerSize + teamCount * 6;
                                            } else {
                                                if ((competitionFlags & 0x20) != 0) {
                                                    headerSize += teamOrder.length;
                                                }
                                                recordSize = headerSize + tableTeams * 3;
                                            }
                                            if (screenMode == 512) {
                                                saveBit = 2;
                                                recordName = "cup";
                                            } else {
                                                saveBit = 8;
                                                recordName = "uefa";
                                            }
                                        }
                                        byte[] data = new byte[recordSize];
                                        int pos = 0;
                                        pos++;
                                        // The high nibble holds the low four bits of cupType and
                                        // the low nibble holds cursorState[2]. cupType 4 with
                                        // cursorState[2] 2 gives 0x42, so cursorState[2] must stay
                                        // below 16.
                                        data[0] = (byte) (((cupType & 0xf) << 4) + cursorState[2]);
                                        pos++;
                                        data[1] = (byte) currentLevel;
                                        pos++;
                                        data[2] = competitionFlags;
                                        pos++;
                                        data[3] = (byte) playerTeam;
                                        for (int team = 0; tableTeams != team; team++) {
                                            int row = team * 3;
                                            // Entries are written as 16-bit big-endian values, so
                                            // bits above 0xFFFF are not kept.
                                            data[pos++] = (byte) (teamEntries[row] >> 8);
                                            data[pos++] = (byte) teamEntries[row];
                                        }
                                        int end;
                                        if (screenMode == 256) {
                                            end = packShorts(data, pos);
                                            leagueSaveSize = recordSize;
                                        } else if (screenMode == 1024) {
                                            int cursor = pos;
                                            byte[] out = data;
                                            for (int team = 0; teamCount != team; team++) {
                                                out[cursor++] = (byte) (pendingSlots[team] >> 8);
                                                out[cursor++] = (byte) pendingSlots[team];
                                            }
                                            if (hasLoaded) {
                                                // 15 marks the second phase (hasLoaded), 0 the
                                                // first.
                                                out[cursor++] = 15;
                                            } else {
                                                out[cursor++] = 0;
                                            }
                                            end = packShorts(out, cursor);
                                            superCupSaveSize = recordSize;
                                        } else {
                                            int cursor = pos;
                                            byte[] out = data;
                                            int tableEnd;
                                            if ((competitionFlags & 1) != 0) {
                                                if ((competitionFlags & 3) == 3) {
                                                    for (int index = 0; index < bracket.length; index++) {
                                                        out[cursor++] = bracket[index];
                                                    }
                                                }
                                                tableEnd = packShorts(out, cursor);
                                            } else {
                                                if ((competitionFlags & 0x20) != 0) {
                                                    for (int index = 0; index < teamOrder.length; index++) {
                                                        out[cursor++] = teamOrder[index];
                                                    }
                                                }
                                                for (int team = 0; tableTeams != team; team++) {
                                                    int row = team * 3;
                                                    // Tie counts and goal columns are stored as single
                                                    // bytes.
                                                    out[cursor++] = (byte) teamTallies[row];
                                                    out[cursor++] = (byte) teamTallies[row + 1];
                                                    out[cursor++] = (byte) teamTallies[row + 2];
                                                }
                                                tableEnd = cursor;
                                            }
                                            end = tableEnd;
                                            if (screenMode == 512) {
                                                cupSaveSize = recordSize;
                                            } else {
                                                clSaveSize = recordSize;
                                            }
                                        }
                                        // The event count takes a single byte, and each event
                                        // follows as four bytes, most significant first.
                                        data[end++] = (byte) eventCount;
                                        for (int event = 0; eventCount != event; event++) {
                                            data[end++] = (byte) (scorerList[event] >> 24);
                                            data[end++] = (byte) (scorerList[event] >> 16);
                                            data[end++] = (byte) (scorerList[event] >> 8);
                                            data[end++] = (byte) scorerList[event];
                                        }
                                        // Bits 1, 2, 4 and 8 mark a saved "lg", "cup", "sc" or
                                        // "uefa" record. saveSettings must come after the size
                                        // fields are set, because state 3 reads those sizes back
                                        // from bytes 11 to 18 of the settings record.
                                        flagBits |= saveBit;
                                        saveRecordData(recordName, data, recordSize);
                                        saveSettings();
                                        // The record keeps the flags and level as they stand after
                                        // the round. In memory they return to the values captured
                                        // before it, except that mode 1024 keeps the advanced
                                        // level once it reaches roundCount.
                                        if ((screenMode & 0xa00) != 0 && (competitionFlags & 1) == 0) {
                                            competitionFlags = savedFlags;
                                        }
                                        if (screenMode != 1024 || currentLevel < roundCount) {
                                            currentLevel = savedLevel;
                                        }
                                    } else {
                                        pushState(nextScreen);
                                        nextScreen = 53;
                                    }
                                    int previousFlags = unlockFlags;
                                    String message = "";
                                    if (competitionOver) {
                                        int won;
                                        if ((screenMode & 0x500) != 0) {
                                            won = teamOrder[0] == playerTeam ? 1 : 0;
                                        } else {
                                            // Outside modes 256 and 1024, winning means having won
                                            // every knockout tie. With roundCount 7 and
                                            // groupRounds 3, that takes 4 ties.
                                            won = teamTallies[playerTeam * 3] == roundCount - groupRounds ? 1 : 0;
                                        }
                                        if (won != 0) {
                                            // Unlock bit 1 is granted once and only when
                                            // cursorState[2] is 2. State 3 sets cursorState[3] to
                                            // 4 again whenever this bit is loaded.
                                            if ((unlockFlags & 1) == 0 && cursorState[2] == 2) {
                                                unlockFlags |= 1;
                                                cursorState[3] = 4;
                                                message = new StringBuffer().append(message).append(strings[8]).append('|')
                                                        .toString();
                                            }
                                            titleLabel = 81;
                                        }
                                    } else if (screenMode == 1024 && finished) {
                                        if (!hasLoaded) {
                                            titleLabel = 81;
                                        } else {
                                            titleLabel = 401;
                                        }
                                        pushState(nextScreen);
                                        nextScreen = 53;
                                    }
                                    // unlockMessage is strings[6] followed by each newly unlocked
                                    // line, with '|' after every part.
                                    if (unlockFlags != previousFlags) {
                                        unlockMessage = new StringBuffer().append(strings[6]).append('|').append(message)
                                                .toString();
                                    }
                                }
                            } else if (!demoMode) {
                                int previousFlags = unlockFlags;
                                String message = "";
                                // The first won single match sets unlock bit 2 and hides items 86
                                // and 90. These are the same items state 3 hides when it loads
                                // this bit.
                                if ((unlockFlags & 2) == 0 && GameState.scores[playerIndex] > GameState.scores[opponentIndex]) {
                                    unlockFlags |= 2;
                                    message = new StringBuffer().append(message).append(strings[7]).append('|').toString();
                                    setCellLocked(86, false);
                                    setCellLocked(90, false);
                                }
                                if (unlockFlags != previousFlags) {
                                    // A message already waiting is extended rather than pushing 54
                                    // again. Otherwise 54 is entered now, with 57 pushed behind it
                                    // when lastTime is 0.
                                    if (unlockMessage == null) {
                                        if (lastTime == 0L) {
                                            pushState(nextScreen);
                                            nextScreen = 57;
                                        }
                                        pushState(nextScreen);
                                        nextScreen = 54;
                                        titleLabel = 81;
                                        unlockMessage = new StringBuffer().append(strings[6]).append('|').toString();
                                    }
                                    unlockMessage = new StringBuffer().append(unlockMessage).append(message).toString();
                                }
                            }
                            resetGame(false);
                        }
                        break;
                    }
                case 53:
                    cupImage = null;
                    unlockMessage = null;
                    break;
                case 54:
                    unlockMessage = null;
                    break;
                case 55:
                    // Starts the next phase of mode 1024. The two teams at teamOrder[0..1] (first
                    // phase) or [14..15] (second phase) are read before finished flips hasLoaded.
                    if (cellCodes[cursorIndex] == 75) {
                        initStateStack();
                        int slotBase;
                        if (hasLoaded) {
                            slotBase = 14;
                        } else {
                            slotBase = 0;
                        }
                        byte firstSlot = teamOrder[slotBase];
                        byte secondSlot = teamOrder[slotBase + 1];
                        if (finished) {
                            hasLoaded = !hasLoaded;
                        }
                        openResource("/o");
                        loadData(0, 23180);
                        closeResource();
                        int row = 0;
                        for (int team = 0; team < teamCount; team++) {
                            int oldEntry = teamEntries[row];
                            // With finished set, every team except those two swaps its teamEntries
                            // row with its pendingSlots entry; without it, only those two swap.
                            // pendingSlots receives the replaced entry, so a later swap can
                            // restore it.
                            if (finished ^ (firstSlot == team || secondSlot == team)) {
                                int entry = pendingSlots[team];
                                teamEntries[row++] = entry;
                                // Each row holds a resource offset, the byte at that offset, and a
                                // 24-bit big-endian value starting 113 bytes later. resourceBytes
                                // must already hold "/o", so the load comes before this loop.
                                teamEntries[row++] = resourceBytes[entry] & 0xff;
                                teamEntries[row++] = (resourceBytes[entry + 113] & 0xff) << 16
                                        | (resourceBytes[entry + 113 + 1] & 0xff) << 8
                                        | resourceBytes[entry + 113 + 2] & 0xff;
                                defaultLabels[team] = readTeamName(entry);
                                pendingSlots[team] = oldEntry;
                            } else {
                                row += 3;
                            }
                            // Standings restart in team order, together with level, goal table and
                            // events below.
                            teamOrder[team] = (byte) team;
                        }
                        releaseData();
                        currentLevel = 0;
                        teamTallies = new short[112];
                        finished = false;
                        scorerList = null;
                        // the fixtures of the first round are drawn anew (39)
                        fixtures = null;
                        matchResults = null;
                    }
                    break;
                case 61:
                    // Strings are reloaded and settings saved only when cursorState[4] no longer
                    // matches cursorDrawX.
                    if (cursorDrawX != cursorState[4]) {
                        strings = loadStrings((char) (49 + cursorState[4]), 440);
                        saveSettings();
                    }
                    break;
                case 62:
                    if (softKey == 1) {
                        if (screenMode == 32 && GameState.running) {
                            GameState.setState(11);
                            GameState.running = false;
                            break;
                        }
                        if (screenMode == 64) {
                            paintCount = savedPaintCount;
                            break;
                        }
                        if (screenMode == 4) {
                            GameState.restoreUnits(false, true);
                            break;
                        }
                        if (screenMode == 16) {
                            GameState.extended = cursorState[10] == 0;
                            GameState.updateLevelLabel();
                        }
                        break;
                    }
                    if (cellCodes[cursorIndex] == 64) {
                        GameState.beginPlayback(false);
                    }
                    break;
                case 63:
                    keyState[4] = 0;
                    MusicMidlet.stopPlayback();
                    break;
                case 66:
                    screenText = null;
                    break;
                case 67:
                    screenText = null;
                    break;
                case 68:
                    if (GameState.actionState != -1) {
                        releaseAllImages();
                    }
                    break;
                case 69:
                    if (GameState.shotIndex < GameState.stageCount - 1) {
                        releaseAllImages();
                    }
                    break;
                case 72:
                    if (cellCodes[cursorIndex] != 73 && cellCodes[cursorIndex] != 74) {
                        break;
                    }
                    lastTime = 0L;
                    break;
                case 73:
                case 74:
                    releaseData();
                    recordTable = null;
                    break;
                case 75:
                    if (softKey == 0) {
                        resetGame(true);
                        lastTime = 0L;
                    }
                    break;
                case 76:
                    cupImage = null;
                    break;
                case 80:
                    if (softKey == 1) {
                        editStats = null;
                    }
                    break;
                case 81:
                    nameChars = null;
                    break;
                case 82:
                    pageLabels = null;
                    break;
                case 84:
                    pageLabels = null;
                    break;
                case 85:
                    if (backLabel == -1) {
                        resetGame(false);
                    }
                    break;
                default:
                    break;
            }
            // Set before the entry switch, so entry and later exit handlers see the state that was
            // left.
            previousScreen = activeIndex;
            new StringBuffer().append("Enter state: ").append(nextScreen).toString();
            // enter the new state
            switch (activeIndex = nextScreen) {
                case 0:
                    strings = helpLabels;
                    cellCodes = menuLists[0];
                    setCellValue(79, 26);
                    setLayoutMode(0);
                    setCellLevel(79, 2);
                    initVisibleRows(-1);
                    confirmLabel = 38;
                    backLabel = -1;
                    break;
                case 1:
                    lastTime = 0L;
                    cellCodes = menuLists[2];
                    initVisibleRows(-1);
                    cursorIndex = 0;
                    backLabel = -1;
                    break;
                case 2:
                    lastTime = 0L;
                    cellCodes = menuLists[1];
                    initVisibleRows(-1);
                    backLabel = -1;
                    break;
                case 3:
                    {
                        openResource("/0");
                        splashImage = loadSprite(0, 221);
                        splashLogoImage = loadSprite(221, 426);
                        releaseData();
                        byte[] settingsData;
                        // stored settings are only trusted when written by the same MIDlet version
                        if (midlet.getAppProperty("MIDlet-Version").hashCode() != (((settingsData = loadRecordData("cnf"))[0]
                                & 0xff) << 24) + ((settingsData[1] & 0xff) << 16) + ((settingsData[2] & 0xff) << 8)
                                + (settingsData[3] & 0xff)) {
                            // On a version mismatch, bit 0x10 of flagBits is cleared, both stores
                            // are deleted and a fresh profile is stored. Delete failures,
                            // including a store that does not exist, are ignored.
                            flagBits &= ~0x10;
                            String storeName = "fgc";
                            try {
                                RecordStore.deleteRecordStore(storeName);
                            } catch (Throwable ignored) {}
                            String otherStoreName = "fkc";
                            try {
                                RecordStore.deleteRecordStore(otherStoreName);
                            } catch (Throwable ignored) {}
                            deleteCompetitionSave(true);
                        } else {
                            saveVersion = settingsData[4];
                            cursorState[4] = settingsData[5];
                            // Byte 6 is packed: bit 0 goes to [10], bit 1 to [8], bits 2-3 to [2]
                            // and bits 4-5 to [0]. 0x2D gives 1, 0, 3 and 2.
                            cursorState[10] = settingsData[6] & 1;
                            cursorState[8] = settingsData[6] >> 1 & 1;
                            cursorState[2] = settingsData[6] >> 2 & 3;
                            cursorState[0] = settingsData[6] >> 4 & 3;
                            stateByte = settingsData[7];
                            unlockedLevel = settingsData[8];
                            unlockFlags = settingsData[9] & 0xff;
                            flagBits = settingsData[10];
                            // Four 16-bit big-endian record sizes follow, then the checksum in
                            // bytes 19 and 20.
                            cupSaveSize = ((settingsData[11] & 0xff) << 8) + (settingsData[12] & 0xff);
                            leagueSaveSize = ((settingsData[13] & 0xff) << 8) + (settingsData[14] & 0xff);
                            superCupSaveSize = ((settingsData[15] & 0xff) << 8) + (settingsData[16] & 0xff);
                            clSaveSize = ((settingsData[17] & 0xff) << 8) + (settingsData[18] & 0xff);
                            trophyBits = (short) (((settingsData[19] & 0xff) << 8) + (settingsData[20] & 0xff));
                            // Demo mode loads the unlock bits but does not apply their effects.
                            if (!demoMode) {
                                if ((unlockFlags & 1) != 0) {
                                    cursorState[3] = 4;
                                }
                                if ((unlockFlags & 2) != 0) {
                                    setCellLocked(86, false);
                                    setCellLocked(90, false);
                                }
                            }
                        }
                        delayTicks = -1;
                        // With layoutHeights[1] at its initial 221, 472 - 221 = 251 exceeds 208,
                        // so tallScreen is set.
                        paletteLength = layoutHeights[1];
                        if (472 - paletteLength > 208) {
                            tallScreen = true;
                            break;
                        }
                        tallScreen = false;
                        break;
                    }
                case 4:
                    MusicMidlet.playMusic(10);
                    break;
                case 5:
                    if (4 == cupType) {
                        MusicMidlet.stopPlayback();
                    }
                    lastTime = 0L;
                    if (upsellEnabled) {
                        if (demoMode) {
                            cellCodes = menuLists[6];
                        } else {
                            cellCodes = menuLists[5];
                        }
                    } else if (demoMode && demoType != 2) {
                        cellCodes = menuLists[4];
                    } else {
                        cellCodes = menuLists[3];
                    }
                    initVisibleRows(50);
                    setCellIcon(27, (byte) 8, 27);
                    backLabel = -1;
                    resetSession();
                    break;
                case 6:
                    resetSession();
                    setCellIcon(24, (byte) 1, 27);
                    setCellIcon(25, (byte) 2, 27);
                    setCellIcon(26, (byte) 4, 27);
                    setCellIcon(92, (byte) 32, 78);
                    cellCodes = menuLists[7];
                    initVisibleRows(50);
                    if (cursorIndex < menuItemCount && (cellCodes[cursorIndex] == 92 || cellCodes[cursorIndex] == 110)) {
                        if (cellCodes[cursorIndex] == 92) {
                            screenText = strings[helpTopicPages[22]];
                        } else {
                            screenText = strings[helpTopicPages[24]];
                        }
                        animPhase = measureLines(screenText) + 10;
                    } else {
                        screenText = null;
                    }
                    backLabel = 3;
                    break;
                case 7:
                    menuSelection = -1;
                    if (MusicMidlet.getCurrentClip() >= 10) {
                        MusicMidlet.stopPlayback();
                    }
                    lastTime = 0L;
                    pushState(63);
                    if (1 == screenMode) {
                        screenText = new StringBuffer().append(strings[104]).append(' ').append(strings[105 + cursorState[2]])
                                .append('|').append(strings[142]).append(' ').append(strings[277 + cursorState[0]])
                                .toString();
                    } else {
                        screenText = null;
                    }
                    // Except in demo type 2, demo mode always switches to mode 16, and so do modes
                    // with a 0x1f0b bit while stateByte is below 3. The earlier mode is kept in
                    // inputState. stateByte comes back from the settings record, so outside demo
                    // mode this happens on three loads only.
                    if (demoType != 2 && (demoMode || (screenMode & 0x1f0b) != 0 && stateByte < 3)) {
                        inputState = screenMode;
                        screenMode = 16;
                        stateByte++;
                        saveSettings();
                    }
                    backdropImage = null;
                    break;
                case 9:
                    cellCodes = menuLists[8];
                    initVisibleRows(50);
                    confirmLabel = -1;
                    backLabel = 3;
                    break;
                case 13:
                    if ((screenMode & 4) != 0) {
                        cellCodes = menuLists[12];
                    } else if ((screenMode & 0x10) != 0) {
                        cellCodes = menuLists[13];
                        // The tutorial of the training menu comes with no team chosen: the first
                        // team of list 0 takes both sides, as a training team does
                        if (teamData[playerIndex] == null) {
                            loadTeamList(0);
                            setSideTeam(playerIndex, 0);
                            setSideTeam(opponentIndex, 0);
                            listTeamData = null;
                        }
                    } else {
                        // When lastTime is 0, the stack is rebuilt: 67, then 41 and 42, then 68
                        // for mode 32, or a second 41, 42 and 43 otherwise.
                        if (lastTime == 0L) {
                            initStateStack();
                            pushState(67);
                            pushState(41);
                            pushState(42);
                            if (screenMode == 32) {
                                pushState(68);
                            } else {
                                pushState(41);
                                pushState(42);
                                pushState(43);
                            }
                            initPaths();
                        }
                        cellCodes = menuLists[14];
                    }
                    initVisibleRows(50);
                    confirmLabel = 303;
                    backLabel = 3;
                    break;
                case 14:
                    if (screenMode == 0) {
                        cellCodes = menuLists[15];
                        initVisibleRows(50);
                    } else {
                        if (screenMode == 4) {
                            cellCodes = menuLists[24];
                        } else if (screenMode == 128) {
                            cellCodes = menuLists[25];
                        } else {
                            cellCodes = menuLists[23];
                        }
                        initVisibleRows(-1);
                    }
                    backLabel = 3;
                    break;
                case 16:
                    enterHelpMenu();
                    break;
                case 17:
                case 18:
                case 19:
                    enterHelpList();
                    break;
                case 20:
                case 21:
                    enterHelpPage();
                    break;
                case 22:
                    enterControlsPage();
                    break;
                case 23:
                    colWidth = 0;
                    cursorIndex = 0;
                    confirmLabel = -1;
                    backLabel = 3;
                    scrollWindowDown(0);
                    break;
                case 24:
                case 25:
                    prepareDownloadPrompt();
                    break;
                case 26:
                case 51:
                    enterQuitQuestion();
                    break;
                case 27:
                    if (screenMode > 128) {
                        cellCodes = menuLists[10];
                    } else {
                        cellCodes = menuLists[9];
                    }
                    // Loaded in every mode: the exit keeps them for the competitions, whose variants
                    // (29) show them
                    openResource("/k");
                    competitionPictures = loadSprite(0, 3495);
                    releaseData();
                    initVisibleRows(50);
                    backLabel = 3;
                    confirmLabel = 303;
                    break;
                case 28:
                    enterContinueMenu();
                    break;
                case 29:
                    if (4 == cupType) {
                        MusicMidlet.stopPlayback();
                    }
                    currentLevel = 0;
                    if (screenMode == 2048) {
                        backdropImage = null;
                    }
                    cupType = -1;
                    loadCupBackdrop();
                    selectCompetitionTitle();
                    // -1 marks that no team has been chosen; the exit handlers of 33/34 and 41
                    // fill the slot in.
                    teamLists[playerIndex] = -1;
                    switch (screenMode) {
                        case 256:
                            cellCodes = menuLists[34];
                            break;
                        case 512:
                            cellCodes = menuLists[33];
                            break;
                        case 1024:
                            cellCodes = menuLists[35];
                            break;
                        case 2048:
                            cellCodes = menuLists[36];
                            cursorDrawX = 0;
                            break;
                        default:
                            break;
                    }
                    initVisibleRows(50);
                    anchorIndex = cursorIndex;
                    backLabel = 3;
                    break;
                case 30:
                    delayTicks = 16;
                    break;
                case 31:
                    selectCompetitionTitle();
                    cellCodes = menuLists[40];
                    initVisibleRows(50);
                    backLabel = 3;
                    break;
                case 32:
                    confirmLabel = -1;
                    backLabel = 3;
                    openResource("/o");
                    loadData(0, 23180);
                    closeResource();
                    openResource("/p");
                    loadExtraData(0, 32694);
                    closeResource();
                    break;
                case 33:
                case 34:
                    teamLists[playerIndex] = -1;
                    if (activeIndex == 34) {
                        if (screenMode == 512) {
                            cellCodes = menuLists[38];
                        } else {
                            cellCodes = menuLists[39];
                        }
                    } else {
                        cellCodes = menuLists[37];
                    }
                    initVisibleRows(50);
                    backLabel = 3;
                    cursorDrawX = 0;
                    break;
                case 35:
                    enterCompetitionDraw();
                    break;
                case 36:
                    confirmLabel = 303;
                    backLabel = 3;
                    openResource("/k");
                    bracketCupImage = loadSprite(14301, 1840);
                    releaseData();
                    break;
                case 37:
                    centerScrollPosition();
                    break;
                case 38:
                    cursorIndex = 0;
                    scrollStart = playerTeam >> 2 << 2;
                    confirmLabel = 303;
                    backLabel = 3;
                    ensureTeamNames();
                    break;
                case 39:
                    enterFixtures();
                    break;
                case 41:
                    enterTeamGroups();
                    break;
                case 42:
                    enterTeamChoice();
                    break;
                case 43:
                    enterKitChoice();
                    break;
                case 44:
                    enterPreMatchMenu();
                    break;
                case 45:
                    resetSelection();
                    break;
                case 46:
                    enterFormation();
                    break;
                case 47:
                    enterTeamMenu();
                    break;
                case 48:
                    enterBreakMenu();
                    break;
                case 49:
                    enterMatchStats();
                    break;
                case 50:
                    enterGoalsScreen();
                    break;
                case 52:
                    enterMatchResult();
                    break;
                case 53:
                    enterCompetitionPicture();
                    break;
                case 54:
                    enterUnlockMessage();
                    break;
                case 55:
                    enterClosingMenu();
                    break;
                case 57:
                    delayTicks = 16;
                    loadCupBackdrop();
                    break;
                case 58:
                    enterRecordsMenu();
                    break;
                case 59:
                    showOptionsStart();
                    break;
                case 60:
                    resetGameState();
                    break;
                case 61:
                    enterLanguageList();
                    break;
                case 62:
                    enterPauseMenu();
                    break;
                case 63:
                    enterMatchPlay();
                    break;
                case 64:
                    frameRate = 11;
                    break;
                case 65:
                    saveSettings();
                    break;
                case 66:
                    loadDisclaimer();
                    break;
                case 67:
                    enterMiniGamesMenu();
                    break;
                case 68:
                    enterPlayerChoice();
                    break;
                case 69:
                    enterStageResult();
                    break;
                case 70:
                    enterChallengeResult();
                    break;
                case 71:
                    insertStageRecord();
                    break;
                case 72:
                    enterChallengeMenu();
                    break;
                case 73:
                case 74:
                    enterRecordTable();
                    break;
                case 75:
                    enterRestartQuestion();
                    break;
                case 76:
                    enterTrophyCabinet();
                    break;
                case 77:
                    animPhase = measureLines(strings[102]) + 10;
                    confirmLabel = 303;
                    backLabel = 3;
                    break;
                case 78:
                    enterLadderStart();
                    break;
                case 79:
                    enterSquadEditor();
                    break;
                case 80:
                    enterStatEditor();
                    break;
                case 81:
                    initNameChars();
                    break;
                case 82:
                    enterLadderOpponent();
                    break;
                case 83:
                    cellCodes = menuLists[57];
                    initVisibleRows(50);
                    confirmLabel = -1;
                    backLabel = 3;
                    break;
                case 84:
                    enterLevelScreen();
                    break;
                case 85:
                    enterLevelResult();
                    break;
                default:
                    break;
            }
            // softKey is cleared after every transition, so a value set during one state cannot
            // reach another state's exit handler.
            softKey = -1;
        }
        // per-frame update of the current state
        switch (activeIndex) {
            case 0:
                drawLanguageMenu();
                break;
            case 1:
                drawSoundQuestion();
                break;
            case 2:
                drawControlsChoice();
                break;
            case 3:
                drawSplash();
                break;
            case 4:
                drawTitleScreen();
                break;
            case 5:
                drawMainMenu();
                break;
            case 6:
                drawPlayMenu();
                break;
            case 7:
                runLoadingSteps();
                break;
            case 9:
                drawCompetitionsMenu();
                break;
            case 13:
                drawMatchSetup();
                break;
            case 14:
                showOptionsScreen();
                break;
            case 16:
                drawHelpMenu();
                break;
            case 17:
            case 18:
            case 19:
                drawHelpList();
                break;
            case 20:
            case 21:
                drawHelpPage();
                break;
            case 22:
                drawControlsPage();
                break;
            case 23:
                drawAboutPages();
                break;
            case 24:
            case 25:
                openDownloadLink();
                break;
            case 26:
            case 51:
                drawQuitQuestion();
                break;
            case 27:
                drawMatchSettings();
                break;
            case 28:
                drawContinueMenu();
                break;
            case 29:
                drawCompetitionVariants();
                break;
            case 30:
                drawTimedMessage();
                break;
            case 31:
                drawCompetitionMenu();
                break;
            case 32:
                drawTopScorers();
                break;
            case 33:
            case 34:
                drawSubVariants();
                break;
            case 35:
                drawCompetitionDraw();
                break;
            case 36:
                drawKnockoutBracket();
                break;
            case 37:
                drawLeagueTable();
                break;
            case 38:
                drawGroupTables();
                break;
            case 39:
                drawFixtures();
                break;
            case 41:
                drawTeamGroups();
                break;
            case 42:
                drawTeamChoice();
                break;
            case 43:
                drawKitChoice();
                break;
            case 44:
                drawPreMatchMenu();
                break;
            case 45:
                drawLineUp();
                break;
            case 46:
                drawFormation();
                break;
            case 47:
                drawTeamMenu();
                break;
            case 48:
                drawBreakMenu();
                break;
            case 49:
                drawMatchStats();
                break;
            case 50:
                drawGoalsScreen();
                break;
            case 52:
                drawMatchResult();
                break;
            case 53:
                drawCompetitionPicture();
                break;
            case 54:
                drawUnlockMessage();
                break;
            case 55:
                drawClosingMenu();
                break;
            case 57:
                drawBackgroundPause();
                break;
            case 58:
                drawRecordsMenu();
                break;
            case 59:
                drawOptionsStart();
                break;
            case 60:
                drawErrorScreen();
                break;
            case 61:
                drawLanguageList();
                break;
            case 62:
                drawPauseMenuScreen();
                break;
            case 63:
                playMatchFrame();
                break;
            case 64:
                drawReplay();
                break;
            case 65:
                MusicMidlet.stopPlayback();
                // notifyDestroyed does not call destroyApp, so nothing is saved here.
                midlet.notifyDestroyed();
                break;
            case 66:
                drawDisclaimer();
                break;
            case 67:
                drawMiniGamesMenu();
                break;
            case 68:
                drawPlayerChoice();
                break;
            case 69:
                drawStageResult();
                break;
            case 70:
                drawChallengeResult();
                break;
            case 71:
                paintNameEntry();
                break;
            case 72:
                drawChallengeMenu();
                break;
            case 73:
            case 74:
                drawRecordTable();
                break;
            case 75:
                drawRestartQuestion();
                break;
            case 76:
                drawTrophyCabinet();
                break;
            case 77:
                drawInfoPage();
                break;
            case 78:
                drawLadderStart();
                break;
            case 79:
                drawSquadEditor();
                break;
            case 80:
                drawStatEditor();
                break;
            case 81:
                handleNameInput();
                break;
            case 82:
                drawLadderOpponent();
                break;
            case 83:
                drawTrainingMenu();
                break;
            case 84:
                drawLevelScreen();
                break;
            case 85:
                drawLevelResult();
                break;
            default:
                break;
        }
        storeKeyHistory();
        // callSerially runs this canvas's run() after the current paint returns. That queued call
        // keeps frames coming.
        MusicMidlet.display.callSerially(this);
    }

    public final void hideNotify() {
        MusicMidlet.stopPlayback();
        // Music stops while hidden. States 7 and 63 also raise flags in GameState so the interruption
        // is known there.
        if (activeIndex == 7) {
            GameState.hiddenWhileLoading = true;
        }
        if (activeIndex == 63) {
            GameState.paused = true;
        }
    }

    public final void showNotify() {
        // Clears keys held while hidden so they do not count as pressed, then paints at once. On the
        // first show the display may not have made this canvas current yet: then the repaint waits.
        keyMask = 0;
        repaint();
        if (isShown()) {
            serviceRepaints();
        }
    }

/**
 * Menu and list helpers: the soft keys and their labels, the list cursor with
 * what its rows do, the paged lists of levels and opponents, the league table, the goal lines of a
 * result and the resets on entering the menus.
 */
    public static final void drawSoftKeys() {
        // Soft-key labels: confirmLabel belongs to the left (confirm) key and backLabel to the right
        // (back) key; -1 shows nothing. Drawn with the current font, which callers leave at textFont.
        if (confirmLabel != -1) {
            drawText(strings[confirmLabel], 3, 206, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (backLabel != -1) {
            drawText(strings[backLabel], 173, 206, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static void handleKeyInput() {
        softKey = -1;
        // keyState[4] holds the keys pressed since the last frame. Fire, '5' and the left soft key
        // confirm, the right soft key goes back, each only while its label is shown.
        if ((keyState[4] & 0x1030) != 0 && confirmLabel != -1) {
            softKey = 0;
        } else if ((keyState[4] & 0x40) != 0 && backLabel != -1) {
            softKey = 1;
        }
    }

    /**
     * Moves the cursor of the list that initVisibleRows set up and does what a confirmed row asks.
     * With labels set, the confirm label follows the row under the cursor; screens whose confirm
     * does not depend on the row (13) keep their own.
     */
    private static void updateCursor(boolean labels) {
        if (softKey == 1) {
            setNextState(-1);
            return;
        }
        if (cursorIndex >= menuItemCount) {
            // Every row is locked, so there is nothing to move to or confirm
            if (labels) {
                confirmLabel = -1;
            }
            return;
        }
        int flags = cellData[cellCodes[cursorIndex] * 3 + 2];
        if (softKey == 0 && (flags & 1) == 0) {
            // Bits 2-3 say what the row sets before it is left, from the value in bits 11-14: a
            // setting (the row number), the screen mode or the cup.
            int value = flags >> 11 & 0xf;
            switch (flags >> 2 & 3) {
                case 1:
                    cursorState[value] = cursorIndex;
                    break;
                case 2:
                    screenMode = (short) (1 << value);
                    break;
                case 3:
                    cupType = value;
                    break;
            }
            if ((flags & 3) == 2) {
                // A back row leaves as the back key does, so the exit handlers see softKey 1
                softKey = 1;
                setNextState(-1);
            } else {
                // Any other row goes to the state in its level bits
                setNextState(flags >> 4 & 0x7f);
            }
            return;
        }
        if ((keyState[4] & 0x8203) != 0) {
            // Up or down to the next unlocked row, round the ends of the list
            int step = (keyState[4] & 0x201) != 0 ? menuItemCount - 1 : 1;
            int row = cursorIndex;
            do {
                row = (row + step) % menuItemCount;
            } while (row != cursorIndex && (cellData[cellCodes[row] * 3 + 2] & CELL_MASK_LOCK) != 0);
            cursorIndex = row;
            // The window keeps its height and scrolls just enough to show the cursor
            int shown = scrollEnd - scrollStart;
            if (cursorIndex < scrollStart) {
                scrollStart = cursorIndex;
            } else if (cursorIndex >= scrollEnd) {
                scrollStart = cursorIndex - shown + 1;
            }
            scrollEnd = scrollStart + shown;
            flags = cellData[cellCodes[cursorIndex] * 3 + 2];
        } else if ((keyState[4] & 0x280c) != 0 && (flags & 1) != 0) {
            // Left or right steps a value row's setting round its bound, which follows it in
            // cursorState
            int level = flags >> 4 & 0x7f;
            int bound = cursorState[level + 1];
            if ((keyState[4] & 0x2008) != 0) {
                cursorState[level] = (cursorState[level] + 1) % bound;
            } else {
                cursorState[level] = (cursorState[level] + bound - 1) % bound;
            }
        }
        if (labels) {
            // Value rows change with left and right and have nothing to confirm
            confirmLabel = (flags & 1) != 0 ? -1 : 303;
        }
    }

    // Left and right turn the page colWidth over the given number of pages, round the ends;
    // true when the page changed.
    private static boolean isKeyPressed(int pages) {
        if ((keyState[4] & 0x804) != 0) {
            colWidth = (colWidth + pages - 1) % pages;
        } else if ((keyState[4] & 0x2008) != 0) {
            colWidth = (colWidth + 1) % pages;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Fills the rows of page colWidth: item colWidth * rows + i of defaultLabels for row i, as the
     * given entry when the item is at most currentLevel (the highest level or ladder step reached),
     * otherwise as the locked blank entry 105 that initVisibleRows filled the list with.
     */
    private static void loadOptionLines(int rows, int entry) {
        int first = colWidth * rows;
        for (int i = 0; i < rows; ++i) {
            pageLabels[i] = defaultLabels[first + i];
            cellCodes[i] = (short) (first + i <= currentLevel ? entry : 105);
            cellIndents[i] = 0;
        }
        // Reached items come first, so the cursor starts on row 0 unless the page is all locked
        if (first <= currentLevel) {
            cursorIndex = 0;
            confirmLabel = 303;
        } else {
            cursorIndex = rows;
            confirmLabel = -1;
        }
    }

    // Line of a one-bit position: 0 keeper (bit 0), 1 defence (bits 1-2), 2 midfield (bits 3-5),
    // 3 attack (bits 6-7), the groups the player code tests.
    private static int directionOf(int position) {
        if ((position & 6) != 0) {
            return 1;
        }
        if ((position & 0x38) != 0) {
            return 2;
        }
        if ((position & 0xc0) != 0) {
            return 3;
        }
        return 0;
    }

    /**
     * Draws the teams at places scrollStart to scrollStart + rows - 1 of the table (teamOrder),
     * 27 px each from y: place, badge, name and points, then won, drawn, lost and goals, from the 7
     * shorts per team of teamTallies. The player's team is highlighted.
     */
    private static void drawScoreTable(int rows, int y) {
        for (int i = scrollStart; i < scrollStart + rows; ++i) {
            int team = teamOrder[i];
            int base = team * 7;
            if (team == playerTeam) {
                drawInterlaced(graphics, rowBandImage, 0, y, 26);
            }
            // Group tables count the places within each group of four
            int place = (competitionFlags & 1) != 0 ? (i & 3) + 1 : i + 1;
            drawText(place + " .", 19, y + 6, Graphics.VCENTER | Graphics.RIGHT);
            drawTeamIcon(24, y + 1, teamEntries[team * 3 + 1], 0);
            drawText(defaultLabels[team], 49, y + 6, Graphics.VCENTER | Graphics.LEFT);
            drawText(String.valueOf(teamTallies[base]), 166, y + 6, Graphics.VCENTER | Graphics.RIGHT);
            drawText(String.valueOf(teamTallies[base + 1]), 60, y + 19, Graphics.HCENTER | Graphics.VCENTER);
            drawText(String.valueOf(teamTallies[base + 2]), 80, y + 19, Graphics.HCENTER | Graphics.VCENTER);
            drawText(String.valueOf(teamTallies[base + 3]), 100, y + 19, Graphics.HCENTER | Graphics.VCENTER);
            drawText(teamTallies[base + 4] + ":" + teamTallies[base + 5], 140, y + 19, Graphics.HCENTER | Graphics.VCENTER);
            y += 27;
        }
    }

    private static void resetSession() {
        // Back in the main menus no mode is chosen, none is held back for after the tutorial, no
        // team, and no cup, so its own backdrop goes too.
        screenMode = 0;
        inputState = -1;
        teamData[0] = null;
        teamData[1] = null;
        chosenTeams[0] = -1;
        chosenTeams[1] = -1;
        cupType = -1;
        backdropImage = null;
    }

    // The team list of the competition just chosen (cupType); -1 leaves the choice to the list
    // screen 41.
    private static int currentTeamSelection() {
        return competitionTeamList();
    }

    /**
     * Draws one line per goal of the result under the side it counts for, in the order scored:
     * scorer, minute ("+" in added time) and the own-goal mark, as GameState.addGoal shows them.
     */
    private static void drawScores() {
        int leftY = 52;
        int rightY = 52;
        for (int i = 0; i < GameState.scores[0] + GameState.scores[1] && GameState.scorers[i] != null; ++i) {
            Car scorer = GameState.scorers[i];
            int time = GameState.goalEntries[i << 1];
            int team = GameState.goalEntries[(i << 1) + 1];
            String line = scorer.label + ' ' + (time & 127) + " '";
            if ((time & 128) != 0) {
                line = line + " +";
            }
            if (team != scorer.side) {
                line = line + " (" + strings[168] + ')';
            }
            if (team == 0) {
                drawText(line, 10, leftY, Graphics.TOP | Graphics.LEFT);
                leftY += lineHeight + 2;
            } else {
                drawText(line, 166, rightY, Graphics.TOP | Graphics.RIGHT);
                rightY += lineHeight + 2;
            }
        }
    }

    // Ends the match of a challenge that is over. The team stays chosen, so "play again" can use
    // it; the flag, true at both calls, changes nothing.
    private static void endRound(boolean over) {
        GameState.releaseResources();
        squads = null;
    }

    // Brings the menu images back for the screens that follow a challenge.
    private static void restoreImagesAfterChallenge() {
        restoreMenuImages(true);
    }

    /**
     * Brings back the menu images that releaseAllImages dropped for the match: for a screen shown
     * during a pause (false) or once the match is over (true), when the cup's backdrop returns
     * too.
     */
    private static void restoreMenuImages(boolean afterMatch) {
        prepareMenus(false);
        if (afterMatch) {
            loadCupBackdrop();
        }
    }

    private static void resetScreen() {
        // Drops the text and layout that the result screen 85 of the last level built
        screenText = null;
        menuItems = null;
    }

/**
 * Resource, record and team-data helpers: images from the open resource, the
 * RMS records, team slots from "/o", and the loading and release of the menu images.
 */
    // reads the given range of the open resource and decodes it as one image
    public static final Image loadSprite(int offset, int length) {
        return Image.createImage(readBytes(offset, length), 0, length);
    }

    /**
     * Reads record 1 of the named record store. A missing store gives the first-run contents:
     * 21 zero bytes for "cnf", so the version check of state 3 fails and takes its first-run path,
     * and the default tables of buildDefaultRecords for "fgc" (times) and "fkc" (distances), saved at
     * once so that their randomly drawn holders stay. Any other missing store gives null; its
     * callers read it only when a flagBits bit says it was saved.
     */
    private static final byte[] loadRecordData(String name) {
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            data = recordStore.getRecord(1);
        } catch (Throwable e) {
        }
        try {
            recordStore.closeRecordStore();
        } catch (Throwable e) {
        }
        recordStore = null;
        if (data == null) {
            if (name.equals("cnf")) {
                data = new byte[21];
            } else if (name.equals("fgc")) {
                saveRecordData(name, data = buildDefaultRecords(true), 25);
            } else if (name.equals("fkc")) {
                saveRecordData(name, data = buildDefaultRecords(false), 25);
            }
        }
        return data;
    }

    /**
     * Writes the first length bytes of data as record 1 of the named store, creating the store
     * and the record when they do not exist yet. A failed write is ignored.
     */
    private static final void saveRecordData(String name, byte[] data, int length) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, length);
            } else {
                recordStore.setRecord(1, data, 0, length);
            }
        } catch (Throwable e) {
        }
        try {
            recordStore.closeRecordStore();
        } catch (Throwable e) {
        }
        recordStore = null;
    }

    /**
     * Copies length palette bytes from decodedBytes at src into the PNG that fills resourceBytes,
     * length bytes from patchPos, and rewrites the CRC of that chunk, which follows the copied
     * bytes. The chunk is the one right after IHDR, so its type field starts at byte 37 and the CRC
     * covers bytes 37 to patchPos + length - 1. With a 16-colour PLTE, patchPos 56 and length 33
     * replace colours 5 to 15 and the CRC sits at 89.
     */
    private static final Image loadCrcImage(int patchPos, int src, int length) {
        System.arraycopy(decodedBytes, src, resourceBytes, patchPos, length);
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n != 256; n++) {
                int value = n;
                for (int bit = 8; bit != 0; bit--) {
                    if ((value & 1) == 0) {
                        value >>>= 1;
                    } else {
                        value = 0xedb88320 ^ value >>> 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        int crcPos = patchPos + length;
        int crc = -1;
        for (int pos = 37; pos != crcPos; pos++) {
            crc = crcTable[(crc ^ resourceBytes[pos]) & 0xff] ^ crc >>> 8;
        }
        crc = ~crc;
        resourceBytes[crcPos] = (byte) (crc >> 24);
        resourceBytes[crcPos + 1] = (byte) (crc >> 16);
        resourceBytes[crcPos + 2] = (byte) (crc >> 8);
        resourceBytes[crcPos + 3] = (byte) crc;
        return createImage(0, resourceBytes.length);
    }

    /**
     * Fills side's team from the "/o" record at offset, which resourceBytes must hold: teamData
     * gets the offset, the flag row at offset, the formation word, the 24-bit strength at offset +
     * 113 and a last int, and sideTeamNames gets the two names that follow offset + 149. No visible
     * code reads the formation word or the last int from "/o", so both start at 0; a formation word
     * of 0 picks formation block 0.
     */
    private static final void readTeam(int side, int offset) {
        int[] slot = teamData[side] = new int[5];
        slot[0] = offset;
        slot[1] = resourceBytes[offset] & 0xff;
        slot[3] = (resourceBytes[offset + 113] & 0xff) << 16 | (resourceBytes[offset + 114] & 0xff) << 8
                | resourceBytes[offset + 115] & 0xff;
        String name = null;
        try {
            int pos = offset + 149;
            // The length prefix is counted in, because readUTF reads it itself.
            name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, pos,
                    ((resourceBytes[pos] & 0xff) << 8 | resourceBytes[pos + 1] & 0xff) + 2)));
        } catch (Throwable e) {
        }
        sideTeamNames[side << 1] = name;
        sideTeamNames[(side << 1) + 1] = readTeamName(offset);
    }

    /**
     * Swaps two roster entries. cellIndex holds a player's place in squads, as loadPlayers set it, so
     * both players get their new place.
     */
    public static final void swapPlayers(int first, int second) {
        Car player = squads[first];
        (squads[first] = squads[second]).cellIndex = first;
        (squads[second] = player).cellIndex = second;
    }

    /**
     * Ends the match just played: the match objects, the roster and the kit images go, so the next
     * match loads its own, and the menu images come back. With all set, the competition tables and
     * the cached team lists go as well. The chosen teams stay: a restart (75) plays them again.
     */
    public static final void resetGame(boolean all) {
        GameState.releaseResources();
        squads = null;
        kitImages = null;
        if (all) {
            clearCompetitionTables();
            defaultLabels = null;
            listTeamData = null;
        }
        prepareMenus(false);
    }

    /**
     * Loads the picture of a cup from the open "/k" into cupImage. label is the text of the
     * trophy and msg the name of the competition; titleLabel takes the trophy text once the cup is won
     * and the competition name before, which enterCompetitionDraw then shows in the banner.
     */
    private static final void loadCupImage(int offset, int length, int label, int msg, boolean won) {
        cupImage = loadSprite(offset, length);
        if (won) {
            titleLabel = label;
        } else {
            titleLabel = msg;
        }
    }

    /**
     * Loads the team list table of the "/m" block at 1290 into listTeamCount, listTeamData (five ints per
     * team, laid out like teamData in readTeam) and defaultLabels (the two names of each team).
     * A table is a count byte and that many big-endian offsets into "/o".
     */
    private static final void loadTeamList(int table) {
        openResource("/m");
        loadData(1290, 911);
        closeResource();
        int pos = teamListOffsets[table];
        listTeamCount = resourceBytes[pos++] & 0xff;
        int[] offsets = new int[listTeamCount];
        for (int i = 0; i < listTeamCount; i++) {
            offsets[i] = (resourceBytes[pos++] & 0xff) << 8 | resourceBytes[pos++] & 0xff;
        }
        openResource("/o");
        loadData(0, 23180);
        closeResource();
        listTeamData = new int[listTeamCount * 5];
        defaultLabels = new String[listTeamCount << 1];
        for (int i = 0; i < listTeamCount; i++) {
            int offset = offsets[i];
            int base = i * 5;
            listTeamData[base] = offset;
            listTeamData[base + 1] = resourceBytes[offset] & 0xff;
            listTeamData[base + 3] = (resourceBytes[offset + 113] & 0xff) << 16 | (resourceBytes[offset + 114] & 0xff) << 8
                    | resourceBytes[offset + 115] & 0xff;
            try {
                pos = offset + 149;
                defaultLabels[i << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes,
                        pos, ((resourceBytes[pos] & 0xff) << 8 | resourceBytes[pos + 1] & 0xff) + 2)));
            } catch (Throwable e) {
            }
            defaultLabels[(i << 1) + 1] = readTeamName(offset);
        }
        releaseData();
    }

    /**
     * Drops the menu images of prepareMenus and loadCupBackdrop that only the full-screen menus
     * draw, before the match takes the screen again. The list highlights, cursor tabs and scroll
     * arrows stay for the pause menu, and smallTeamIconStrip for the loading of the next match.
     */
    private static final void releaseAllImages() {
        cup4RowBandImage = null;
        rowBandImage = null;
        altRowImage = null;
        cup5RowBandImage = null;
        dividerCornerImage = null;
        radarBackground = null;
        backImage = null;
        dotImage = null;
        teamIconStrip = null;
        buttonImage = null;
        titlePicture = null;
        dialogImage = null;
        scrollBarCapImage = null;
        leftCapImage = null;
        rightCapImage = null;
        cardImage = null;
        frameImage = null;
        backdropImage = null;
    }

    /**
     * Finishes the start-up loading once the splash is gone: the strings of the stored language
     * (state 0 replaces them on a first run), the second font and the sound clips.
     */
    private static final void finishIntro() {
        strings = loadStrings((char) (49 + cursorState[4]), 440);
        // The second font follows the first one in "/0" and is laid out like it: 127 characters,
        // 127 glyph entries, the sheet, then 114 regions up to the first clip, which come next.
        openResource("/0");
        loadCharMap(titleCharMap, 19205, 0x7f);
        (titleFont = new AnimatedSprite(1, readBytes(19332, 508), null)).setImage(0, loadSprite(19840, 335));
        titleFont.regionData[0] = readBytes(20175, 456);
        titleFont.updateOffset(0);
        MusicMidlet.preparePlayers();
        releaseData();
        // The marker arrows drawn over the footballers and on the help pages
        openResource("/v");
        GameState.cursorImage = loadSprite(2830, 200);
        releaseData();
    }

    /**
     * Loads the menu images. They are one image chunk (a 16-bit count, 16-bit offsets from the
     * chunk start, then the PNGs, as GameState.loadImages reads it) filling "/0" from the end of
     * the splash pictures at 647 to the font at 17058, in the order assigned below. The title
     * picture of state 4 is kept only when withTitle is set.
     */
    private static final void prepareMenus(boolean withTitle) {
        openResource("/0");
        Image[] images = GameState.loadImages(647, 16411);
        releaseData();
        bandImage = images[0];
        cup4BandImage = images[1];
        cup4RowBandImage = images[2];
        rowBandImage = images[3];
        altRowImage = images[4];
        cup5BandImage = images[5];
        cup5RowBandImage = images[6];
        dividerCornerImage = images[7];
        radarBackground = images[8];
        backImage = images[9];
        dotImage = images[10];
        teamIconStrip = images[11];
        buttonImage = images[12];
        if (withTitle) {
            titlePicture = images[13];
        }
        dialogImage = images[14];
        scrollBarCapImage = images[15];
        leftCapImage = images[16];
        rightCapImage = images[17];
        scrollArrowImage = images[18];
        cursorTabImage = images[19];
        smallTeamIconStrip = images[20];
        cardImage = images[21];
        frameImage = images[22];
    }

    /**
     * Sets up a quick match, the only entry of this menu (2) that goes straight to the match:
     * two different random teams of list 0 (the demo's list in demo mode), the player on side 0.
     * The career ladder (92) gets its custom team (list 11) on side 0 and its 32 steps (list 12)
     * as a flat list of "/o" offsets in teamEntries, which its opponent screen (82) reads.
     */
    private static final void loadTeamData() {
        if (softKey == 0 && cellCodes[cursorIndex] == 92) {
            openResource("/m");
            loadData(1290, 911);
            closeResource();
            int custom = teamListOffsets[11] + 1;
            custom = (resourceBytes[custom] & 0xff) << 8 | resourceBytes[custom + 1] & 0xff;
            teamEntries = new int[32];
            for (int i = 0, pos = teamListOffsets[12] + 1; i < 32; i++, pos += 2) {
                teamEntries[i] = (resourceBytes[pos] & 0xff) << 8 | resourceBytes[pos + 1] & 0xff;
            }
            openResource("/o");
            loadData(0, 23180);
            closeResource();
            playerIndex = 0;
            opponentIndex = 1;
            readTeam(0, custom);
            releaseData();
            buildTeamIcon(0);
            return;
        }
        if (softKey != 0 || cellCodes[cursorIndex] != 2) {
            return;
        }
        int table;
        if (!demoMode) {
            table = 0;
        } else if (demoType != 1) {
            table = 9;
        } else {
            table = 10;
        }
        openResource("/m");
        loadData(1290, 911);
        closeResource();
        int pos = teamListOffsets[table];
        int count = resourceBytes[pos++] & 0xff;
        int first = FixedMath.random(count);
        int second;
        do {
            second = FixedMath.random(count);
        } while (second == first);
        int firstOffset = (resourceBytes[pos + (first << 1)] & 0xff) << 8 | resourceBytes[pos + (first << 1) + 1] & 0xff;
        int secondOffset = (resourceBytes[pos + (second << 1)] & 0xff) << 8 | resourceBytes[pos + (second << 1) + 1] & 0xff;
        openResource("/o");
        loadData(0, 23180);
        closeResource();
        playerIndex = 0;
        opponentIndex = 1;
        readTeam(0, firstOffset);
        readTeam(1, secondOffset);
        releaseData();
        teamLists[0] = table;
        teamLists[1] = table;
        chosenTeams[0] = first;
        chosenTeams[1] = second;
        buildTeamIcon(0);
        buildTeamIcon(1);
        initPaths();
        kitChoice[0] = 0;
        kitChoice[1] = 1;
    }

    /**
     * Loads the backdrop of the two cups with their own look, cupType 4 and 5 of mode 2048, from
     * the two ranges of "/k" that nothing else reads. Without one, drawBackground draws its
     * gradient. Callers that change cup clear backdropImage first; the others only restore it after
     * a match dropped it.
     */
    private static final void loadCupBackdrop() {
        if (backdropImage != null || screenMode != 2048 || cupType != 4 && cupType != 5) {
            return;
        }
        openResource("/k");
        if (cupType == 4) {
            backdropImage = loadSprite(3495, 273);
        } else {
            backdropImage = loadSprite(16141, 1256);
        }
        releaseData();
    }

    /**
     * Saves the ladder after a won step: coinCount follows the new headerValue, and the "et"
     * record keeps the step, the points and the squad.
     */
    private static final void saveLadderStep() {
        coinCount = headerValue;
        savePlayerData();
    }

/**
 * Screen handlers of paint(), an entry and a frame method per state. State 60 does nothing on
 * entry or per frame.
 */
    // State 0
    private static void drawLanguageMenu() {
        handleKeyInput();
        // The rows are the languages, from helpLabels as strings is until the exit, so the confirm
        // label stays its own (38).
        updateCursor(false);
        if ((repaintFlag & ~0x1) != 0) {
            drawBackground(0, 0x667788);
        }
        drawList(null);
        drawSoftKeys();
    }

    // State 1
    private static void drawSoundQuestion() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~0x1) != 0) {
            drawBackground(0, 0x667788);
            // The sound setting, as the settings list names it
            drawLabelPanel(351, titleY);
        }
        drawList(null);
        drawSoftKeys();
    }

    // State 2
    private static void drawControlsChoice() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~0x1) != 0) {
            drawBackground(0, 0x667788);
            // The controls setting, as the settings list names it
            drawLabelPanel(83, titleY);
        }
        drawList(null);
        drawSoftKeys();
    }

    // State 3
    private static void drawSplash() {
        // The splash stays 36 frames, as the disclaimer does. Then a first run, with no settings
        // saved by state 2 yet, asks for the language and the controls; every run asks for the
        // sound.
        if (++delayTicks == 36) {
            setNextState(saveVersion == 0 ? 0 : 1);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(splashLogoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    // State 4
    private static void drawTitleScreen() {
        // The title picture stays, with its music, until a key is pressed.
        if (keyState[4] != 0) {
            setNextState(5);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(titlePicture, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    // State 5
    private static void drawMainMenu() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~0x1) != 0) {
            drawBackground(0, 0x667788);
            drawHint();
        }
        drawList(null);
        drawSoftKeys();
    }

    // State 6
    private static void drawPlayMenu() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(348, titleY);
        }
        drawList((String[]) null);
        drawSoftKeys();
    }

    // State 7
    /**
     * Sets the match up, one step a frame (menuSelection, -1 on entry, counts them), then leaves
     * for the match screen 63 that the entry pushed. "/v" holds the path and keeper tables, the
     * footballers' images and their animation tables, which Car.initSprite reads from the open
     * stream on the first outfield player and the first keeper: the cars are set up from the last
     * one down, so an outfield player comes first and the reads stay in rising order.
     */
    private static void runLoadingSteps() {
        switch (++menuSelection) {
            case 0:
                releaseAllImages();
                if (squads == null) {
                    loadPlayers(true, true);
                }
                break;
            case 1:
                GameState.initLevel();
                GameState.initTables();
                GameState.allocateArrays();
                GameState.buildZoneValues();
                GameState.initLayoutBuffers();
                GameState.initHudLayout();
                GameState.initFrameTables();
                GameState.setDefaultTimings();
                GameState.loadIcons();
                break;
            case 2:
                GameState.loadImages(false);
                GameState.initAssets();
                RaceCourse.initBall();
                new TileMapRenderer();
                break;
            case 3:
                // The shirt colours of the kit each side wears (kitChoice) from "/o", 33 bytes a
                // side
                openResource("/o");
                loadData(0, 23180);
                closeResource();
                decodedBytes = new byte[66];
                for (int side = 0; side < 2; side++) {
                    System.arraycopy(resourceBytes, teamData[side][0] + 1 + kitChoice[side] * 33, decodedBytes, side * 33, 33);
                }
                openResource("/v");
                GameState.initUnits();
                // Kit chunk: the keepers keep its own colours, then each side's are patched in
                loadData(1622, 600);
                GameState.iconImages = new Image[3][];
                GameState.iconImages[2] = GameState.loadPatchedImages(56, 0, 0, 33);
                GameState.iconImages[0] = GameState.loadPatchedImages(56, 0, 33, 33);
                GameState.iconImages[1] = GameState.loadPatchedImages(56, 33, 33, 33);
                GameState.iconBytes = new byte[3][];
                GameState.iconBytes[0] = GameState.iconBytes[1] = GameState.iconBytes[2] = readBytes(2222, 4);
                Image[] heads = GameState.loadImages(2226, 400);
                GameState.digitImages = new Image[heads.length][];
                for (int n = heads.length; n-- > 0;) {
                    GameState.digitImages[n] = new Image[] {heads[n]};
                }
                GameState.digitBytes = readBytes(2626, 2);
                GameState.frameImages = new Image[][] {GameState.loadImages(2628, 200)};
                GameState.frameBytes = readBytes(2828, 2);
                for (int n = GameState.allUnits.length; n-- > 0;) {
                    GameState.allUnits[n].setLineupSlot(n);
                }
                releaseData();
                break;
            case 4:
                // One (x, y) pair a footballer for the formation places, from the formation tables
                Car.formationBytes = new byte[44];
                loadFormations();
                GameState.loadSprites();
                break;
            case 5:
                GameState.resetGame(0);
                GameState.resetPhysics();
                GameState.advanceScreen();
                GameState.initReplay();
                break;
            default:
                setNextState(-1);
                break;
        }
        if (repaintFlag != 0) {
            drawBackground(0, 0x667788);
            if (screenText != null) {
                drawWrappedText(screenText, '|', 88, 80, Graphics.HCENTER | Graphics.VCENTER, -1);
            }
            // One sixth of the bar a step done
            graphics.setColor(0xcccccc);
            graphics.drawRect(27, 150, 121, 7);
            graphics.fillRect(29, 152, menuSelection * 19, 4);
        }
    }

    // State 9
    private static void drawCompetitionsMenu() {
        // The competitions: each row sets its screen mode and goes to the settings (27), or to 28
        // when a save of it exists.
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(57, titleY);
        }
        drawList(null);
        drawSoftKeys();
    }

    // State 27
    private static void drawMatchSettings() {
        handleKeyInput();
        // Every row is a setting, so confirm goes on: to the teams of a friendly, or to the
        // variants of a competition
        if (softKey == 0) {
            if (screenMode > 128) {
                setNextState(29);
            } else {
                setNextState(41);
            }
        } else {
            updateCursor(false);
        }
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(158, titleY);
            drawHint();
            if (screenMode <= 128) {
                // competitionPictures holds a 69 x 70 picture per row, stacked; the cursor's is shown below
                // the list
                drawRegionTransformed(graphics, competitionPictures, 0, cursorIndex * 70, 69, 70, Sprite.TRANS_NONE, 88, 122, Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawList(null);
        drawSoftKeys();
    }

    // State 28
    private static void enterContinueMenu() {
        // A save of this mode exists: continue it, or start anew. New deletes the save on the way
        // out (loadSavedGame) and goes where the mode starts.
        selectCompetitionTitle();
        if (screenMode == 4096) {
            setCellLevel(28, 78);
        } else if (screenMode == 32) {
            setCellLevel(28, 41);
            // The saved shooting challenge: its stage, attempts and total, which the exit of 28
            // hands to the match
            byte[] record = loadRecordData("fkcp");
            savedShotIndex = record[0];
            savedAttempts = record[1];
            savedTotalScore = (record[2] & 0xff) << 8 | record[3] & 0xff;
        } else {
            setCellLevel(28, 27);
        }
        cellCodes = menuLists[32];
        initVisibleRows(50);
        backLabel = 3;
    }

    // State 28
    private static void drawContinueMenu() {
        handleKeyInput();
        if (softKey == 0 && cellCodes[cursorIndex] == 29) {
            // Continue: the exit loads the save (loadSavedGame); a competition then goes on from the
            // screen of its stage, which loadSavedGame chooses. The shooting challenge loads its match
            // at once, since its set-up (13) would start it again from the first stage.
            if (screenMode == 4096) {
                setNextState(78);
            } else if (screenMode == 32) {
                setNextState(7);
            } else {
                setNextState(31);
            }
        } else {
            updateCursor(true);
        }
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(titleLabel, titleY);
            if (screenMode == 32) {
                // the saved stage and total, as the match and the stage result show them
                drawText(strings[14] + ' ' + (savedShotIndex + 1) + '/' + GameState.stageCount, 88, 100, Graphics.HCENTER | Graphics.VCENTER);
                drawText(savedTotalScore + " " + strings[27], 88, 116, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        drawList(null);
        drawSoftKeys();
    }

    /**
     * State 46. The rows of enterFormation are the team's own formation and the ten formation
     * groups of "/r", five shorts each: text or -1, group, variant count, variant, 0. The row
     * under the cursor is the formation the team plays: up and down change the group, left and
     * right its variant, and the back key leaves. The text of the formation (128 + group) scrolls
     * in the box of menuItems beside the team drawn in it.
     */
    private static void drawFormation() {
        handleKeyInput();
        if (softKey == 1) {
            setNextState(-1);
            return;
        }
        int row;
        if ((keyState[4] & 0x8203) != 0) {
            // Up or down to the next row, round the ends; the 7-row window follows the cursor
            cursorIndex = (cursorIndex + ((keyState[4] & 0x201) != 0 ? 10 : 1)) % 11;
            if (cursorIndex < scrollStart) {
                scrollStart = cursorIndex;
            } else if (cursorIndex >= scrollStart + 7) {
                scrollStart = cursorIndex - 6;
            }
            scrollEnd = scrollStart + 7;
        } else if ((keyState[4] & 0x280c) != 0) {
            // Left or right steps the variant round the group's count
            row = cursorIndex * 5;
            int count = cellCodes[row + 2];
            cellCodes[row + 3] = (short) ((cellCodes[row + 3] + ((keyState[4] & 0x2008) != 0 ? 1 : count - 1)) % count);
        }
        if ((keyState[4] & 0xaa0f) != 0) {
            row = cursorIndex * 5;
            // The team's own formation stays in bits 6-11; bit 12 plays it, otherwise bits 2-5
            // give the group and bits 0-1 the variant, as formationIndex reads them.
            int word = cellCodes[1] << 8 | cellCodes[3] << 6;
            if (cursorIndex == 0) {
                word |= 0x1000;
            } else {
                word |= cellCodes[row + 1] << 2 | cellCodes[row + 3];
            }
            teamData[playerIndex][2] = word;
            formationSlots[playerIndex] = buildFormationSlots(playerIndex);
            // The new formation's text starts again at the top of its box
            menuItems[0] = cellCodes[row + 1] + 128;
            menuItems[2] = menuItems[5];
            menuItems[4] = measureLines(strings[menuItems[0]]);
            delayTicks = 30;
        }
        scrollMenuItem(0);
        if (repaintFlag != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(47, boxY);
        }
        int y = 30;
        for (int i = scrollStart; i < scrollEnd; ++i) {
            row = i * 5;
            int indent = 0;
            if (i == cursorIndex) {
                indent = 20;
                drawInterlaced(graphics, bandImage, 0, y + 12 - titleBarOffset, titleBarHeight);
            }
            drawText(strings[cellCodes[row] != -1 ? cellCodes[row] : cellCodes[row + 1] + 128], indent + 12, y + 6, Graphics.VCENTER | Graphics.LEFT);
            if (cellCodes[row + 2] > 1) {
                drawCursorTab(i, 77, 157, y + 3);
                drawText(String.valueOf(cellCodes[row + 3] + 1), 121, y + 6, Graphics.HCENTER | Graphics.VCENTER);
            }
            y += 12;
        }
        drawScrollArrows(11, 166, 24, y, Graphics.LEFT);
        drawSlotGrid(playerIndex, 44, 151, 0, false);
        layoutMenuEntry(0);
        drawSoftKeys();
    }

    /**
     * State 47, the team menu of a match: line-up (45) and formation (46). Like help (16), it
     * brings back the menu images when it comes from the pause menu; the formation screen needs the
     * tables of "/r" as well, which the match let go.
     */
    private static void enterTeamMenu() {
        if (previousScreen == 62) {
            restoreMenuImages(false);
        }
        loadFormations();
        cellCodes = menuLists[26];
        initVisibleRows(50);
        backLabel = 3;
    }

    // State 47
    private static void drawTeamMenu() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(127, titleY);
        }
        drawList(null);
        drawSoftKeys();
    }

    // State 48
    /**
     * The break between periods (half time, before extra time and before the shoot-out), titled
     * breakTitle with the text breakText as GameState set them. The match images make room for the menu's,
     * which the exit drops again. The demo ends its match here: only its Buy row goes on.
     */
    private static void enterBreakMenu() {
        GameState.releaseImages();
        restoreMenuImages(false);
        // The formation tables that the opponent's change of tactics on leaving reads
        loadFormations();
        if (demoMode && demoType != 2) {
            cellCodes = menuLists[28];
            setCellLocked(63, true);
        } else {
            cellCodes = menuLists[27];
        }
        initVisibleRows(100);
        backLabel = -1;
    }

    // State 48
    private static void drawBreakMenu() {
        handleKeyInput();
        updateCursor(true);
        if (softKey == 1) {
            // Back to the match, with its images
            GameState.loadImages(true);
        }
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(breakTitle, titleY);
            drawSummary();
            drawWrappedText(strings[breakText], '|', 88, 72, Graphics.HCENTER | Graphics.VCENTER, -1);
        }
        drawList((String[]) null);
        drawSoftKeys();
    }

    // State 49
    /**
     * The match statistics: each row of GameState.matchStats, the two sides' counts under the name
     * in its third entry, possession in per cent. Reached from the menus of 48 and 52, and at the
     * final whistle straight from the match, when the result 52 follows it.
     */
    private static void enterMatchStats() {
        if (previousScreen == 63) {
            lastTime = 0L;
            pushState(52);
            GameState.releaseImages();
            restoreMenuImages(true);
        }
        confirmLabel = -1;
        backLabel = 3;
    }

    // State 49
    private static void drawMatchStats() {
        handleKeyInput();
        if (softKey == 1) {
            setNextState(-1);
        }
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(273, titleY);
            drawSummary();
            int[] stats = GameState.matchStats;
            int possession = stats[0] + stats[1];
            int y = 66;
            for (int i = 0; i < 18; i += 3) {
                int left = stats[i];
                int right = stats[i + 1];
                if (i == 0 && possession != 0) {
                    left = left * 100 / possession;
                    right = 100 - left;
                }
                drawText(strings[stats[i + 2]], 88, y, Graphics.HCENTER | Graphics.VCENTER);
                drawText(String.valueOf(left), 10, y, Graphics.VCENTER | Graphics.LEFT);
                drawText(String.valueOf(right), 166, y, Graphics.VCENTER | Graphics.RIGHT);
                y += lineHeight + 8;
            }
        }
        drawSoftKeys();
    }

    // State 50
    private static void enterGoalsScreen() {
        // The goals of the match, from the half-time and result menus, which the back key
        // returns to.
        confirmLabel = -1;
        backLabel = 3;
    }

    // State 50
    private static void drawGoalsScreen() {
        handleKeyInput();
        if (softKey == 1) {
            setNextState(-1);
        }
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(167, titleY);
            drawSummary();
            drawScores();
        }
        drawSoftKeys();
    }

    // State 52
    /**
     * The result of the match: the score, the scorers and what next (rematch, new teams, the
     * statistics, the main menu). Leaving it records the result and ends the match (exit of 52).
     */
    private static void enterMatchResult() {
        if (previousScreen == 63) {
            GameState.releaseImages();
            restoreMenuImages(true);
        }
        selectCompetitionTitle();
        if ((screenMode & 0xf00) != 0) {
            // In a competition, continue goes to the round's results (39), or after the last round
            // to the closing menu (55). The exit records the round before either.
            cellCodes = menuLists[29];
            if (currentLevel == roundCount - 1) {
                setCellLevel(71, 55);
            } else {
                setCellLevel(71, 39);
            }
        } else if (screenMode == 4096) {
            // The career ladder goes back to its start (row 107, state 78); after a win there is no
            // rematch.
            if ((GameState.matchFlags & 1) == playerIndex) {
                cellCodes = menuLists[56];
            } else {
                cellCodes = menuLists[55];
            }
        } else {
            setCellLevel(71, 7);
            cellCodes = menuLists[30];
        }
        initVisibleRows(118);
        backLabel = -1;
    }

    // State 52
    private static void drawMatchResult() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(titleLabel, titleY);
            drawSummary();
            drawScores();
        }
        drawList(null);
        drawSoftKeys();
    }

    // State 53
    private static void enterCompetitionPicture() {
        // The cup won, or the picture of the phase reached in mode 1024, with its text as the
        // banner. The trophy bit that loadCompetitionCup sets is saved at once.
        if ((screenMode & 0xf00) != 0) {
            loadCompetitionCup(true);
            saveSettings();
        }
        setMessageType(titleLabel, 2);
        confirmLabel = 303;
        backLabel = -1;
    }

    // State 53
    private static void drawCompetitionPicture() {
        handleKeyInput();
        // Back to what the result screen pushed: 57, then its choice
        if (softKey != -1) {
            setNextState(-1);
        }
        if (repaintFlag != 0) {
            drawBackground(0, 6715272);
            drawStripedPanel(0, 104, Graphics.VCENTER | Graphics.LEFT);
            if (cupImage != null) {
                graphics.drawImage(cupImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (unlockMessage != null) {
                drawWrappedText(unlockMessage, '|', 88, 166, Graphics.TOP | Graphics.HCENTER, -1);
            }
        }
        setFont(titleFont, titleCharMap);
        tickMessage(104, false);
        setFont(textFont, textCharMap);
        drawSoftKeys();
    }

    // State 54
    private static void enterUnlockMessage() {
        confirmLabel = 303;
        backLabel = -1;
    }

    // State 54
    private static void drawUnlockMessage() {
        handleKeyInput();
        if (softKey != -1) {
            setNextState(-1);
        }
        if (repaintFlag != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(titleLabel, titleY);
            drawWrappedText(unlockMessage, '|', 88, 104, Graphics.HCENTER | Graphics.VCENTER, -1);
        }
        drawSoftKeys();
    }

    // State 55
    private static void enterClosingMenu() {
        // The competition is over, or in mode 1024 its season, which can go on to the next phase
        // (75). The table row shows the stage's own table: the league, the groups or the bracket.
        selectCompetitionTitle();
        if (screenMode == 1024) {
            cellCodes = menuLists[42];
        } else {
            cellCodes = menuLists[41];
        }
        if ((screenMode & 0x500) != 0) {
            setCellLevel(76, 37);
        } else if ((competitionFlags & 1) != 0) {
            setCellLevel(76, 38);
        } else {
            setCellLevel(76, 36);
        }
        initVisibleRows(50);
        backLabel = -1;
    }

    // State 55
    private static void drawClosingMenu() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(titleLabel, titleY);
        }
        drawList(null);
        drawSoftKeys();
    }

    // State 57
    private static void drawBackgroundPause() {
        // A pause on the background (the cup's own, that the entry loaded) between two screens
        if (repaintFlag != 0) {
            drawBackground(0, 0x667788);
        }
        // Counts down one tick per call; at zero the screen pushed under this one follows.
        if (delayTicks != 0) {
            --delayTicks;
        } else {
            setNextState(-1);
        }
    }

    // State 58: the records menu of main-menu item 55: the trophies (76), the shooting records (73)
    // and the timed records (74), locked until the timed challenge is.
    private static void enterRecordsMenu() {
        cellCodes = menuLists[50];
        initVisibleRows(50);
        backLabel = 3;
    }

    // State 58
    private static void drawRecordsMenu() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 0x667788);
            // titled with the text of its main-menu item 55
            drawLabelPanel(271, titleY);
            drawHint();
        }
        drawList(null);
        drawSoftKeys();
    }

    // State 59: the page of options item 56, its title and the way back
    private static void showOptionsStart() {
        confirmLabel = -1;
        backLabel = 3;
    }

    // State 59
    private static void drawOptionsStart() {
        handleKeyInput();
        if (softKey == 1) {
            setNextState(-1);
        }
        if ((repaintFlag & ~0x1) != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(123, titleY);
        }
        drawSoftKeys();
    }

    // State 60
    private static void resetGameState() {
    }

    // State 60
    private static void drawErrorScreen() {
    }

    // State 61: the language list of state 0 in the loaded strings (texts 244 on); its rows set
    // cursorState[4] and go back. cursorDrawX keeps the language in use for the exit's comparison.
    private static void enterLanguageList() {
        cellCodes = menuLists[0];
        initVisibleRows(50);
        cursorDrawX = cursorState[4];
        backLabel = 3;
    }

    // State 61
    private static void drawLanguageList() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~0x1) != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(243, titleY);
            drawHint();
        }
        drawList(null);
        drawSoftKeys();
    }

    // State 64
    private static void drawReplay() {
        // The replay plays until it ends or is left, then the screen it came from returns.
        if (GameState.replaying) {
            GameState.drawFrame();
        } else {
            setNextState(-1);
        }
    }

    // State 67
    private static void enterMiniGamesMenu() {
        // The mini-games menu. A saved shooting challenge (flag 0x10, "fkcp") sends its item to the
        // continue-or-new screen 28, as the play menu does for the other saves.
        setCellIcon(49, (byte) 16, 41);
        cellCodes = menuLists[43];
        initVisibleRows(50);
        backLabel = 3;
    }

    // State 67
    private static void drawMiniGamesMenu() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 0x667788);
            // titled with the text of its play-menu item 85
            drawLabelPanel(10, titleY);
            drawHint();
        }
        drawList(null);
        drawSoftKeys();
    }

    /**
     * State 68: the player who takes the kick, from the squad list of the line-up screen. From the
     * pause menu (item 87, the team's own corner, free kick or penalty) it brings back the menu
     * images, as help (16) does.
     */
    private static void enterPlayerChoice() {
        if (previousScreen == 62) {
            restoreMenuImages(false);
        }
        // Before a shooting challenge the squads are not loaded yet, as at the pre-match menu (44)
        if (squads == null) {
            loadPlayers(true, true);
            initPaths();
        }
        resetSelection();
        confirmLabel = 303;
    }

    /**
     * State 68. In a match the chosen player, one still on the pitch, takes the set piece in place
     * of the one the match picked: the set-up of the corner (action 3), the penalty (7) or the free
     * kick (8) runs again with him, and the back key returns to the pause menu. Before a shooting
     * challenge (mode 32) he is the shooter; a substitute takes the place of the keeper (11) or of
     * player 10, as loadSavedGame restores a saved choice, and the set-up (13) follows; the back key
     * returns to the own team's list (42) without the opponent, as from the timed challenge's 44.
     */
    private static void drawPlayerChoice() {
        handleKeyInput();
        if (softKey == 1) {
            setNextState(-1);
            if (GameState.allUnits == null) {
                clearOpponent();
                return;
            }
        } else if (softKey == 0) {
            Car chosen = squads[squadBase + cursorIndex];
            if (GameState.allUnits == null) {
                int slot = cursorIndex;
                if (slot >= 11) {
                    slot = slot == 11 ? 0 : 10;
                    swapPlayers(squadBase + slot, squadBase + cursorIndex);
                }
                GameState.takerIndex = slot;
                setNextState(13);
            } else if (cursorIndex < 11 && !chosen.finished) {
                if (screenMode == 32) {
                    GameState.takerIndex = cursorIndex;
                    GameState.setPieceTaker = chosen;
                } else if (GameState.setPieceTaker.action == 3 || GameState.setPieceTaker.pendingAction == 3) {
                    GameState.setupCorner(chosen);
                } else if (GameState.setPieceTaker.action == 7 || GameState.setPieceTaker.pendingAction == 7) {
                    GameState.setupPenalty(chosen);
                } else {
                    GameState.setupFreeKick(chosen);
                }
                setNextState(-1);
            }
        } else {
            handleKey();
        }
        if (repaintFlag != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(341, boxY);
        }
        drawDetailPanel((byte) 1);
        drawSlotGrid(playerIndex, 40, 59, 1 << cursorIndex, false);
        drawSoftKeys();
    }

    // State 69
    private static void enterStageResult() {
        // The stage result is shown over a paused match: the shot is scored and added to the
        // total, the menu images come back, and leaving for the next stage drops them again. Only
        // confirm leaves.
        GameState.computeShotScore();
        restoreMenuImages(false);
        confirmLabel = 303;
        backLabel = -1;
    }

    // State 70
    private static void enterChallengeResult() {
        // The timed challenge is over: the match ends, the menu images come back and only confirm
        // leaves.
        endChallenge();
    }

    /**
     * State 76: the trophy cabinet of records item 88, a page for each of the 16 trophies of
     * trophyImageRanges, named by trophyNames: the trophy when its bit of trophyBits is set (a competition
     * won, saved in "cnf"), the empty place otherwise. Left and right turn the pages.
     */
    private static void enterTrophyCabinet() {
        colWidth = 0;
        loadTrophyImage();
        confirmLabel = -1;
        backLabel = 3;
    }

    // State 76
    private static void drawTrophyCabinet() {
        handleKeyInput();
        if (softKey == 1) {
            setNextState(-1);
        } else if (isKeyPressed(16)) {
            loadTrophyImage();
        }
        if (repaintFlag != 0) {
            drawBackground(0, 6715272);
            // titled with the text of its records item 88
            drawLabelPanel(141, titleY);
            drawStripedPanel(0, 104, Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(cupImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            drawText(strings[trophyNames[colWidth]], 88, 166, Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftKeys();
    }
}
